"""Replacement for the Ralretro REST API (api.pre.example), answering every call of the app's
ClientAPI from what it was sent and what it keeps in memory.

Sign-in: 1.0/user/auth_google_callback?code=C logs in the Google account that the code stands for
(the code is taken as the sign-in service's answer) with new tokens; 1.0/user/auth trades a refresh
token it issued for a new token. Every other 1.0 call needs a live token in X-SZN-Authority and
gets the JSON body {"code":405} for an expired or unknown one. A session takes its YouTube export
flag, imported YouTube videos (named by their YouTube id) and uploads (a ticket names a video_id
and a blob end point on this server, where a PUT with x-ms-blob-type: BlockBlob stores the body and
answers 201); its script is accepted when each input names one of its videos and every upload
named is completed. Other refusals are plain text with a 4xx status.

For tests and runs: _stub/state shows what is kept, _stub/expire_tokens expires every token."""
import json
import secrets
import threading
from urllib.parse import parse_qs, urlsplit

HOST = 'api.pre.example'
lock = threading.Lock()
users = {}           # username -> {'gcm_id', 'gcm_posts'}
tokens = {}          # live token -> username
refresh_tokens = {}  # refresh token -> username
sessions = {}        # session id -> {'owner', 'title', 'description', 'public', 'youtube', 'script'}
uploads = {}         # video_id -> {'session', 'key', 'size', 'completed', 'failed'}


class Refused(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def handle(h):
    url = urlsplit(h.path)
    query = {k: v[0] for k, v in parse_qs(url.query).items()}
    body = h.body()
    with lock:
        try:
            status, answer = 200, route(h.command, url.path.strip('/').split('/'), query, body, h.headers)
            if isinstance(answer, tuple):
                status, answer = answer
        except Refused as e:
            status, answer = e.status, str(e)
    if isinstance(answer, dict):
        h.reply(status, json.dumps(answer).encode(), 'application/json; charset=UTF-8')
    else:
        h.reply(status, answer.encode(), 'text/plain')


def route(method, path, query, body, headers):
    if path[:1] == ['_stub']:
        if path[1:] == ['expire_tokens']:
            tokens.clear()
        return {'users': users, 'sessions': sessions, 'uploads': {k: dict(v, key=None) for k, v in uploads.items()}}
    if method == 'PUT' and path[:1] == ['blob'] and len(path) == 2:
        return put_blob(path[1], query, body, headers)
    if path[:1] != ['1.0']:
        raise Refused(404, 'not found')
    call = (method, path[1:])
    if call == ('GET', ['user', 'auth_google_callback']):
        return login(query.get('code', ''))
    if call == ('POST', ['user', 'auth']):
        user = refresh_tokens.get(json_body(body).get('refreshToken'))
        if user is None:
            raise Refused(401, 'refresh token not issued here')
        return {'token': new_token(user)}
    user = tokens.get(headers.get('X-SZN-Authority'))
    if user is None:
        return 405, {'code': 405, 'message': 'token expired or unknown'}
    if call == ('POST', ['user', 'GCM_ID']):
        users[user]['gcm_id'] = json_body(body).get('GCM_ID')
        users[user]['gcm_posts'] += 1
        return {'GCM_ID': users[user]['gcm_id']}
    if call == ('PUT', ['session']):
        sent = json_body(body)
        session_id = str(len(sessions) + 1)
        sessions[session_id] = {'owner': user, 'title': sent.get('title'), 'description': sent.get('description'),
                                'public': None, 'youtube': [], 'script': None}
        return {'id': session_id}
    session_id, rest = (path[2], path[3:]) if path[1:2] == ['session'] and len(path) > 3 else (None, None)
    session = sessions.get(session_id)
    if session is None or session['owner'] != user:
        raise Refused(404, 'no such session')
    if (method, rest) == ('GET', ['youtube_export']):
        session['public'] = query.get('public') == 'true'
        return {'id': session_id, 'public': session['public']}
    if (method, rest) == ('GET', ['video', 'youtube', 'import']):
        if not query.get('youtube_id'):
            raise Refused(400, 'youtube_id missing')
        session['youtube'].append(query['youtube_id'])
        return {'id': query['youtube_id']}
    if (method, rest) == ('GET', ['video', 'upload', 'get_ticket']):
        video_id = 'v' + str(len(uploads) + 1)
        uploads[video_id] = {'session': session_id, 'key': secrets.token_hex(8), 'size': None,
                             'completed': False, 'failed': False}
        return {'video_id': video_id,
                'end_point': 'http://%s/blob/%s?key=%s' % (HOST, video_id, uploads[video_id]['key'])}
    if method == 'GET' and len(rest) == 4 and rest[0] == 'video' and rest[2:] == ['upload', 'completed']:
        upload = uploads.get(rest[1])
        if upload is None or upload['session'] != session_id:
            raise Refused(404, 'no such upload')
        if query.get('failed') == 'true':
            upload['failed'] = True
        elif upload['size'] is None:
            raise Refused(409, 'nothing was uploaded')
        else:
            upload['completed'] = True
        return {'id': rest[1], 'completed': upload['completed']}
    if (method, rest) == ('PUT', ['script']):
        script = json_body(body).get('script')
        inputs = script.get('input') if isinstance(script, dict) else None
        if not inputs:
            raise Refused(400, 'script has no input')
        for entry in inputs:
            video_id = (entry.get('video') or {}).get('id')
            upload = uploads.get(video_id)
            if video_id not in session['youtube'] and not (upload and upload['session'] == session_id):
                raise Refused(400, 'input %s is not a video of this session' % video_id)
            if upload and not upload['completed']:
                raise Refused(409, 'upload %s is not completed' % video_id)
        session['script'] = script
        return {'id': session_id, 'status': 'processing'}
    raise Refused(404, 'not found')


def login(code):
    if not code:
        raise Refused(400, 'code missing')
    user = 'google-' + code
    users.setdefault(user, {'gcm_id': None, 'gcm_posts': 0})
    refresh = secrets.token_hex(16)
    refresh_tokens[refresh] = user
    return {'token': new_token(user), 'refreshToken': refresh, 'username': user,
            'googleAccessToken': 'google-access-' + secrets.token_hex(8),
            'googleRefreshToken': 'google-refresh-' + secrets.token_hex(8)}


def new_token(user):
    token = secrets.token_hex(16)
    tokens[token] = user
    return token


def put_blob(video_id, query, body, headers):
    upload = uploads.get(video_id)
    if upload is None or query.get('key') != upload['key']:
        raise Refused(403, 'no such blob')
    if headers.get('x-ms-blob-type') != 'BlockBlob':
        raise Refused(400, 'x-ms-blob-type must be BlockBlob')
    upload['size'] = len(body)
    return 201, 'Created'


def json_body(body):
    try:
        sent = json.loads(body or b'{}')
    except ValueError:
        raise Refused(400, 'body is not JSON')
    if not isinstance(sent, dict):
        raise Refused(400, 'body is not a JSON object')
    return sent
