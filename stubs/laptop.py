#!/usr/bin/env python3
"""Stand-in for the Chipper program on the laptop, which can't be had here.

It serves the HTTP JSON API the phone app calls, from its own state and a data folder the user
fills (clips.json with media files beside it, and so on). It does no video work: a job it is asked
to start only records what was asked and shows it in /api/state.

    python3 stubs/laptop.py --port 8765 --password secret --data /tmp/chipper-data \
        [--ntfy http://127.0.0.1:8766 --topic my-topic]

With --ntfy and --topic it publishes "Chipper is online" with its link on that topic at start,
as the real program does through ntfy. Python 3 standard library only.
"""
import argparse
import email.parser
import email.policy
import json
import os
import re
import secrets
import threading
import time
import urllib.parse
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROUTES = []          # (method, compiled path pattern, handler, needs a session)


def route(method, pattern, auth=True):
    def deco(fn):
        ROUTES.append((method, re.compile(pattern + "$"), fn, auth))
        return fn
    return deco


class Laptop:
    """What the laptop program keeps: sessions, the sign-in lock and its working state."""

    def __init__(self, password, data, topic="", ntfy=""):
        self.password, self.data, self.topic, self.ntfy = password, data, topic, ntfy
        self.sessions = set()
        self.wrong = 0
        self.locked_until = 0.0
        self.lock = threading.RLock()
        os.makedirs(data, exist_ok=True)
        self.state = self.load("state.json", {"jobs": [], "vod": {"state": "idle"},
                                              "watch": {"enabled": False, "channels": [],
                                                        "checking": "", "queue": []},
                                              "queue": 0})

    def path(self, name):
        return os.path.join(self.data, name)

    def load(self, name, default):
        try:
            with open(self.path(name)) as f:
                return json.load(f)
        except (OSError, ValueError):
            return default

    def save(self, name, obj):
        with open(self.path(name), "w") as f:
            json.dump(obj, f, indent=1)

    def save_state(self):
        self.save("state.json", self.state)


class Handler(BaseHTTPRequestHandler):
    laptop: Laptop = None
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    # ── answers ──────────────────────────────────────────────────────────
    def send(self, code, body=b"", ctype="application/json", headers=()):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        elif isinstance(body, str):
            body = body.encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def ok(self, **fields):
        self.send(200, dict(ok=True, **fields))

    def fail(self, error, code=400):
        self.send(code, {"ok": False, "error": error})

    def file(self, path, ctype="application/octet-stream"):
        if not os.path.isfile(path):
            return self.fail("not found", 404)
        with open(path, "rb") as f:
            self.send(200, f.read(), ctype)

    # ── requests ─────────────────────────────────────────────────────────
    def raw(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def json(self):
        try:
            return json.loads(self.raw() or b"{}")
        except ValueError:
            return {}

    def form(self):
        return {k: v[0] for k, v in urllib.parse.parse_qs(self.raw().decode()).items()}

    def query(self):
        return {k: v[0] for k, v in urllib.parse.parse_qs(urllib.parse.urlsplit(self.path).query).items()}

    def session(self):
        for part in (self.headers.get("Cookie") or "").split(";"):
            k, _, v = part.strip().partition("=")
            if k == "chipper_auth" and v in self.laptop.sessions:
                return v
        return None

    def dispatch(self):
        path = urllib.parse.unquote(urllib.parse.urlsplit(self.path).path)
        for method, pattern, fn, auth in ROUTES:
            m = pattern.match(path)
            if m and method == self.command:
                if auth and not self.session():
                    return self.fail("signed out", 401)
                with self.laptop.lock:
                    return fn(self, *m.groups())
        if path.startswith("/api/") and not self.session():
            return self.fail("signed out", 401)
        self.fail("no such endpoint", 404)

    do_GET = do_POST = do_DELETE = do_HEAD = dispatch


# ── Reachability and sign-in ─────────────────────────────────────────────

@route("GET", "/healthz", auth=False)
def healthz(h):
    h.send(200, "ok", "text/plain")


@route("POST", "/login", auth=False)
def login(h):
    lap = h.laptop
    if time.time() < lap.locked_until:
        return h.fail("locked", 429)
    if h.form().get("password") != lap.password:
        lap.wrong += 1
        if lap.wrong >= 5:
            lap.wrong, lap.locked_until = 0, time.time() + 15 * 60
            return h.fail("locked", 429)
        return h.fail("wrong password", 401)
    lap.wrong = 0
    token = secrets.token_hex(16)
    lap.sessions.add(token)
    h.send(302, "", "text/plain", [("Location", "/"),
                                   ("Set-Cookie", f"chipper_auth={token}; Path=/; HttpOnly")])


@route("GET", "/api/app/info")
def app_info(h):
    h.ok(ntfy_topic=h.laptop.topic, ntfy_server=h.laptop.ntfy)


# ── Work in progress ─────────────────────────────────────────────────────

@route("GET", "/api/state")
def state(h):
    h.ok(**h.laptop.state)


# ── Uploaded files ───────────────────────────────────────────────────────

def multipart(h):
    """The parts of a multipart/form-data body, as (field name, file name, bytes)."""
    msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + h.headers["Content-Type"].encode() + b"\r\n\r\n" + h.raw())
    return [(p.get_param("name", header="content-disposition"), p.get_filename(), p.get_payload(decode=True))
            for p in msg.iter_parts()]


@route("POST", "/api/upload")
def upload(h):
    kind = h.query().get("kind", "other")
    if not re.fullmatch(r"[a-z]+", kind):
        return h.fail("bad kind")
    for field, name, data in multipart(h):
        if field == "file" and name:
            name = os.path.basename(name)
            folder = h.laptop.path(os.path.join("uploads", kind))
            os.makedirs(folder, exist_ok=True)
            with open(os.path.join(folder, name), "wb") as f:
                f.write(data)
            return h.ok(file=name, kind=kind)
    h.fail("no file")


# ── Clips grid and clip view (issue 4) ────────────────────────────────────


# ── Create: live, video, auto-clip, watched channels (issue 5) ────────────


# ── Discover: YouTube feed and campaigns (issue 6) ────────────────────────


# ── Settings, accounts, restart, uploads (issue 7) ────────────────────────


# ── Editor trays: sounds, music, layouts, style, fonts (issue 8) ──────────

import mimetypes  # noqa: E402 (this section's own import)

AUDIO = re.compile(r"\.(mp3|m4a|aac|ogg|oga|opus|wav|flac)$", re.I)
# The stand-in machine's only system font: every family the data folder's fonts/ lacks gets it.
SYSTEM_FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"


def listing(lap, folder, pattern=None):
    """Sorted names of the files in a folder of the data folder (none when it is missing)."""
    try:
        names = os.listdir(lap.path(folder))
    except OSError:
        return []
    return sorted(n for n in names if os.path.isfile(lap.path(os.path.join(folder, n)))
                  and (pattern is None or pattern.search(n)))


def media(h, *paths):
    """Sends the first of these data-folder files that exists, typed by its name."""
    for p in paths:
        if os.path.isfile(h.laptop.path(p)):
            return h.file(h.laptop.path(p), mimetypes.guess_type(p)[0] or "application/octet-stream")
    h.fail("not found", 404)


@route("GET", "/api/config")
def config(h):
    """The laptop's config.json (other sections keep their keys there), with the sound effects of
    sfx/*.wav (key: label) and the sounds uploaded to uploads/fx."""
    lap = h.laptop
    cfg = lap.load("config.json", {})
    cfg["sfx"] = {n[:-4]: n[:-4].replace("_", " ").capitalize() for n in listing(lap, "sfx") if n.endswith(".wav")}
    cfg["sounds"] = listing(lap, os.path.join("uploads", "fx"), AUDIO)
    h.ok(**cfg)


@route("GET", "/api/music")
def music(h):
    """Music tracks: the audio files of assets/ and of uploads/audio (both served under /assets/)."""
    lap = h.laptop
    h.ok(files=sorted(set(listing(lap, "assets", AUDIO) + listing(lap, os.path.join("uploads", "audio"), AUDIO))))


@route("GET", r"/sfx/([^/]+)\.wav")
def sfx_file(h, key):
    media(h, os.path.join("sfx", key + ".wav"))


@route("GET", r"/sounds/([^/]+)")
def sound_file(h, name):
    media(h, os.path.join("uploads", "fx", name))


@route("GET", r"/assets/([^/]+)")
def asset_file(h, name):
    media(h, os.path.join("assets", name), os.path.join("uploads", "audio", name))


@route("GET", "/api/layouts")
def layouts(h):
    h.ok(layouts=h.laptop.load("layouts.json", []))


@route("POST", "/api/layouts")
def save_layout(h):
    """Saves a scene as a named layout (replacing one of the same name) in layouts.json."""
    body = h.json()
    name = str(body.get("name", "")).strip()
    if not name:
        return h.fail("Name the layout")
    kept = [x for x in h.laptop.load("layouts.json", []) if x.get("name") != name]
    kept.append({"name": name, "scene": body.get("scene", {})})
    h.laptop.save("layouts.json", kept)
    h.ok(layouts=kept)


@route("POST", "/api/style")
def style(h):
    """The look new clips get: {scene, on} saves it and switches it on, {on} switches it (style.json)."""
    body = h.json()
    st = h.laptop.load("style.json", {"on": False})
    if "scene" in body:
        st["scene"] = body["scene"]
    if "on" in body:
        st["on"] = bool(body["on"])
    h.laptop.save("style.json", st)
    h.ok(on=st["on"])


@route("GET", "/api/fonts/file")
def font_file(h):
    """A font family's file: fonts/<family>.ttf or .otf of the data folder, else the system font."""
    fam = os.path.basename(h.query().get("family", ""))
    media(h, *[os.path.join("fonts", fam + ext) for ext in (".ttf", ".otf") if fam], SYSTEM_FONT)



# ── Clip editor: load, save, source video (issue 9) ───────────────────────


# ── Cover editor (issue 10) ───────────────────────────────────────────────


# ── Web editor page (issue 11) ────────────────────────────────────────────


def publish(server, topic, title, message, click=""):
    """Posts a message to an ntfy topic, as ntfy takes it: text body, title and click headers."""
    req = urllib.request.Request(f"{server.rstrip('/')}/{topic}", data=message.encode(), method="POST",
                                 headers={"Title": title, "Click": click} if click else {"Title": title})
    urllib.request.urlopen(req, timeout=10).close()


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--password", required=True)
    ap.add_argument("--data", required=True, help="the data folder")
    ap.add_argument("--ntfy", default="", help="ntfy server to announce on, e.g. http://127.0.0.1:8766")
    ap.add_argument("--topic", default="", help="ntfy topic")
    a = ap.parse_args()
    Handler.laptop = Laptop(a.password, a.data, a.topic, a.ntfy)
    srv = ThreadingHTTPServer((a.host, a.port), Handler)
    srv.daemon_threads = True
    link = f"http://{a.host}:{srv.server_address[1]}"
    if a.ntfy and a.topic:
        publish(a.ntfy, a.topic, "Chipper is online", f"Your laptop is reachable at {link}", link)
    print(f"laptop stand-in on {link}", flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
