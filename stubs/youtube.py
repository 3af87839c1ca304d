"""Replacement for YouTube's servers, from the catalogue youtube_catalogue.json: the JSON-C search
feed (gdata.youtube.com/feeds/api/videos?q=...&v=2&alt=jsonc; a video matches when every word of
the query is a word of its title), each video's thumbnail (i.ytimg.com, a solid-colour PNG) and its
file at its watch URL (www.youtube.com/watch?v=ID; 404 for an id not in the catalogue)."""
import json
import os
import re
import struct
import zlib
from urllib.parse import parse_qs, urlsplit

HOSTS = ('gdata.youtube.com', 'www.youtube.com', 'i.ytimg.com')
CATALOGUE = {v['id']: v for v in json.load(open(os.path.join(os.path.dirname(__file__), 'youtube_catalogue.json')))}
THUMBNAIL = re.compile(r'^/vi/([\w-]+)/default\.png$')


def handle(h):
    url = urlsplit(h.path)
    query = {k: v[0] for k, v in parse_qs(url.query).items()}
    thumbnail = THUMBNAIL.match(url.path)
    if url.path == '/feeds/api/videos':
        h.reply(200, json.dumps(search(query.get('q', ''))).encode(), 'application/json; charset=UTF-8')
    elif url.path == '/watch' and query.get('v') in CATALOGUE:
        h.reply(200, video_file(CATALOGUE[query['v']]), 'video/mp4')
    elif thumbnail and thumbnail.group(1) in CATALOGUE:
        h.reply(200, png(CATALOGUE[thumbnail.group(1)]['colour']), 'image/png')
    else:
        h.reply(404, b'not found', 'text/plain')


def search(q):
    words = re.findall(r'\w+', q.lower())
    items = [{'id': v['id'], 'title': v['title'], 'uploader': v['uploader'], 'viewCount': v['viewCount'],
              'duration': v['duration'],
              'thumbnail': {'sqDefault': 'http://i.ytimg.com/vi/%s/default.png' % v['id']}}
             for v in CATALOGUE.values()
             if words and set(words) <= set(re.findall(r'\w+', v['title'].lower()))]
    data = {'totalItems': len(items), 'startIndex': 1, 'itemsPerPage': 25}
    if items:
        data['items'] = items
    return {'apiVersion': '2.1', 'data': data}


def video_file(video):
    """The video's bytes: its id repeated up to its size."""
    seed = video['id'].encode()
    return (seed * (video['size'] // len(seed) + 1))[:video['size']]


def png(colour, width=120, height=90):
    row = b'\0' + bytes.fromhex(colour) * width
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))
