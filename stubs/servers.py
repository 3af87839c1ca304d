#!/usr/bin/env python3
"""Starts the replacement servers for the app's outside services on this machine, on port 80 of
127.0.0.1 (the app's URLs name no port): YouTube (youtube.py) for gdata.youtube.com,
www.youtube.com and i.ytimg.com, and the Ralretro REST API (ralretro_api.py) for api.pre.example.
A request goes to one or the other by its Host header; stubs/hosts points those names here for the
JVM. Runs until killed."""
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import ralretro_api  # noqa: E402
import youtube  # noqa: E402


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def dispatch(self):
        host = (self.headers.get('Host') or '').split(':')[0]
        if host == ralretro_api.HOST:
            ralretro_api.handle(self)
        elif host in youtube.HOSTS:
            youtube.handle(self)
        else:
            self.reply(404, b'unknown host', 'text/plain')

    do_GET = do_POST = do_PUT = dispatch

    def body(self):
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def reply(self, status, body, content_type):
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 80
    ThreadingHTTPServer.allow_reuse_address = True
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
