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
import hashlib
import io
import json
import mimetypes
import os
import re
import secrets
import sys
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
        # Written aside, then moved in place, so a reader never sees a half-written file.
        with open(self.path(name) + ".tmp", "w") as f:
            json.dump(obj, f, indent=1)
        os.replace(self.path(name) + ".tmp", self.path(name))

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
        # Read once, so a handler may read it again, and the connection is left at the next request.
        if not hasattr(self, "body"):
            n = int(self.headers.get("Content-Length") or 0)
            self.body = self.rfile.read(n) if n else b""
        return self.body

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
        self.__dict__.pop("body", None)
        self.raw()
        path = urllib.parse.unquote(urllib.parse.urlsplit(self.path).path)
        for method, pattern, fn, auth in ROUTES:
            m = pattern.match(path)
            if m and method == self.command:
                if auth and not self.session():
                    return self.fail("signed out", 401)
                # The answer is made under the lock but sent after it, so a slow reader holds up
                # no one else; a handler's fault answers 500.
                out, self.wfile = self.wfile, io.BytesIO()
                try:
                    with self.laptop.lock:
                        fn(self, *m.groups())
                except Exception as e:
                    self.wfile = io.BytesIO()
                    self.fail(f"{type(e).__name__}: {e}", 500)
                answer, self.wfile = self.wfile, out
                return self.wfile.write(answer.getvalue())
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


# ── Clips grid and clip view ─────────────────────────────────────────────
# The clips live in <data>/clips.json, a list of clip objects as /api/clips gives them; a clip's
# video is media/<name>.mp4 and its cover covers/<name>__cover.jpg.

def read_clips(lap):
    """The clip list of clips.json (empty when there is none)."""
    return lap.load("clips.json", [])


def write_clips(lap, clips):
    lap.save("clips.json", clips)


def clip_file(lap, kind, name):
    return lap.path(os.path.join("media", name + ".mp4") if kind == "media"
                    else os.path.join("covers", name + "__cover.jpg"))


def remove_clip(lap, name, purge):
    """Deletes a clip: its video goes; a posted clip stays as archived (cover and post stats kept)
    unless it is purged or already archived, and then its entry and cover go too."""
    clips = read_clips(lap)
    c = next((c for c in clips if c.get("name") == name), None)
    if c is None:
        return False
    if os.path.isfile(clip_file(lap, "media", name)):
        os.remove(clip_file(lap, "media", name))
    posted = any(p.get("status") == "posted" for p in (c.get("posts") or {}).values())
    if posted and not purge and not c.get("archived"):
        c["archived"] = True
    else:
        clips.remove(c)
        if os.path.isfile(clip_file(lap, "cover", name)):
            os.remove(clip_file(lap, "cover", name))
    write_clips(lap, clips)
    return True


@route("GET", "/api/clips")
def clips_list(h):
    h.ok(clips=read_clips(h.laptop))


@route("POST", "/api/delete")
def clips_delete(h):
    b = h.json()
    if not remove_clip(h.laptop, b.get("name", ""), bool(b.get("purge"))):
        return h.fail("No such clip", 404)
    h.ok()


@route("DELETE", "/api/clips/(.+)")
def clip_delete(h, name):
    if not remove_clip(h.laptop, name, True):
        return h.fail("No such clip", 404)
    h.ok()


@route("POST", "/api/post/save")
def post_save(h):
    b = h.json()
    clips = read_clips(h.laptop)
    c = next((c for c in clips if c.get("name") == b.get("name")), None)
    if c is None:
        return h.fail("No such clip", 404)
    c.update({k: b[k] for k in ("yt_title", "caption", "hashtags") if k in b})
    write_clips(h.laptop, clips)
    h.ok(clip=c)


@route("GET", "/cover/(.+)__cover\\.jpg")
def cover(h, name):
    h.file(clip_file(h.laptop, "cover", name), "image/jpeg")


@route("GET", "/media/(.+)\\.mp4")
def media(h, name):
    h.file(clip_file(h.laptop, "media", name), "video/mp4")


# ── Create: live, video, auto-clip, watched channels ─────────────────────

# Clips made by a video job go into clips.json (read_clips/write_clips of the clips section).
# A video job walks through these stages, VOD_STEP seconds each, and then writes its clips.
VOD_STAGES = ["downloading", "analyzing", "picking", "rendering"]
VOD_STEP = 1.5
WATCH_EVERY = 15 * 60            # seconds between two checks of the watched channels
PLATFORMS = {"youtube.com": "youtube", "youtu.be": "youtube", "twitch.tv": "twitch", "tiktok.com": "tiktok"}


def last_part(url):
    """The last part of a link's path (its host when it has none), e.g. a channel handle."""
    u = urllib.parse.urlsplit(url)
    return ([p for p in u.path.split("/") if p] or [u.netloc])[-1].lstrip("@")


@route("GET", "/api/templates")
def templates(h):
    h.ok(templates=h.laptop.load("templates.json", []))


@route("POST", "/api/start")
def start_live(h):
    b, lap = h.json(), h.laptop
    url = str(b.get("url", "")).strip()
    if not url.startswith("http"):
        return h.fail("That is not a link")
    slot = int(b.get("slot", 1))
    jobs = [j for j in lap.state["jobs"] if j.get("slot", 1) != slot]
    jobs.append({"slot": slot, "name": last_part(url), "state": "recording", "clips": 0,
                 "url": url, "template": b.get("template", ""), "msg": ""})
    lap.state["jobs"] = sorted(jobs, key=lambda j: j.get("slot", 1))
    lap.save_state()
    h.ok()


@route("POST", "/api/stop")
def stop_live(h):
    slot = int(h.json().get("slot", 1))
    for j in h.laptop.state["jobs"]:
        if j.get("slot", 1) == slot:
            j["state"] = "stopped"
    h.laptop.save_state()
    h.ok()


def run_vod(lap, vod, clips, template, length):
    """Walks the video job through its stages, then writes its clips to clips.json."""
    for i, stage in enumerate(VOD_STAGES):
        with lap.lock:
            if lap.state["vod"] is not vod:
                return
            vod.update(state=stage, msg=stage.capitalize() + "\u2026", pct=100 * i // len(VOD_STAGES))
            lap.save_state()
        time.sleep(VOD_STEP)
    with lap.lock:
        if lap.state["vod"] is not vod:
            return
        made = [{"name": f"{vod['title']}_{n + 1}", "status": "done", "source": vod["source"],
                 "yt_title": f"{vod['title']} #{n + 1}", "hook": "", "channel": "", "score": None,
                 "duration": int(re.match(r"\d*", str(length)).group() or 30), "template": template, "rendered": int(time.time()),
                 "caption": "", "hashtags": [], "posts": {}, "archived": False} for n in range(clips)]
        write_clips(lap, [c for c in read_clips(lap) if c.get("name") not in {m["name"] for m in made}] + made)
        vod.update(state="done", msg=f"Made {clips} clips", pct=100, made=[m["name"] for m in made])
        lap.save_state()


@route("POST", "/api/vod/start")
def start_vod(h):
    b, lap = h.json(), h.laptop
    url = str(b.get("url", "")).strip()
    if not url.startswith("http"):
        return h.fail("That is not a link")
    # A job left busy in state.json by an earlier run has no thread any more, and doesn't count.
    if getattr(lap, "vod_job", None) and lap.vod_job.is_alive():
        return h.fail("A video is already being clipped")
    vod = {"state": "starting", "msg": "", "title": last_part(url), "source": url, "pct": 0, "made": []}
    lap.state["vod"] = vod
    lap.save_state()
    lap.vod_job = threading.Thread(target=run_vod, daemon=True, args=(
        lap, vod, max(1, min(20, int(b.get("clips", 5)))), b.get("template", ""), b.get("length", "")))
    lap.vod_job.start()
    h.ok()


# The watch state lives in Laptop.state["watch"]; every POST answers with it. channel_videos.json in the
# data folder lists each channel's videos, newest first: {"<channel link>": [{"title", "url"}]}.

def watch_reply(h):
    lap = h.laptop
    lap.save_state()
    h.ok(**lap.state["watch"])


def channel(h, cid):
    return next((c for c in h.laptop.state["watch"]["channels"] if c["id"] == cid), None)


def queue_video(w, ch, video):
    if all(q["url"] != video["url"] for q in w["queue"]):
        w["queue"].append({"name": ch["name"], "title": video["title"], "url": video["url"]})


@route("GET", "/api/watch")
def watch(h):
    h.ok(**h.laptop.state["watch"])


@route("POST", "/api/watch")
def watch_switch(h):
    w = h.laptop.state["watch"]
    w["enabled"] = bool(h.json().get("enabled"))
    w["next_check"] = time.time() + WATCH_EVERY if w["enabled"] else 0
    watch_reply(h)


@route("POST", "/api/watch/check")
def watch_check(h):
    """Checks every channel against channel_videos.json: new videos of channels clipping uploads queue."""
    lap = h.laptop
    w, uploads = lap.state["watch"], lap.load("channel_videos.json", {})
    for ch in w["channels"]:
        videos, seen = uploads.get(ch["url"], []), ch.setdefault("seen", [])
        ch["status"], ch["last_upload"] = "offline", videos[0]["title"] if videos else ""
        for v in (v for v in videos if v["url"] not in seen):
            seen.append(v["url"])
            if ch.get("uploads"):
                queue_video(w, ch, v)
    w["next_check"] = time.time() + WATCH_EVERY
    watch_reply(h)


@route("POST", "/api/watch/add")
def watch_add(h):
    w, link = h.laptop.state["watch"], str(h.json().get("channel", "")).strip()
    host = urllib.parse.urlsplit(link).netloc.lower().removeprefix("www.").removeprefix("m.")
    if host not in PLATFORMS:
        return h.fail("That is not a YouTube, Twitch or TikTok channel link")
    platform, name = PLATFORMS[host], last_part(link)
    if channel(h, f"{platform}:{name.lower()}"):
        return h.fail("You already watch that channel")
    w["channels"].append({"id": f"{platform}:{name.lower()}", "name": name, "title": "", "url": link,
                          "platform": platform, "status": "new", "live_now": "", "error": "",
                          "last_upload": "", "live": True, "uploads": platform == "youtube",
                          "min_len": 0, "clips": 5, "template": "", "genre": "auto"})
    watch_reply(h)


@route("POST", "/api/watch/update")
def watch_update(h):
    b = h.json()
    ch = channel(h, b.get("id"))
    if ch is None:
        return h.fail("No such channel")
    ch.update({k: v for k, v in b.items() if k in ("live", "uploads", "min_len", "clips", "template", "genre")})
    watch_reply(h)


@route("POST", "/api/watch/remove")
def watch_remove(h):
    w, cid = h.laptop.state["watch"], h.json().get("id")
    w["channels"] = [c for c in w["channels"] if c["id"] != cid]
    watch_reply(h)


@route("POST", "/api/watch/unqueue")
def watch_unqueue(h):
    w, url = h.laptop.state["watch"], h.json().get("url")
    w["queue"] = [q for q in w["queue"] if q["url"] != url]
    watch_reply(h)


@route("POST", "/api/watch/latest")
def watch_latest(h):
    ch = channel(h, h.json().get("id"))
    videos = h.laptop.load("channel_videos.json", {}).get(ch["url"], []) if ch else []
    if not videos:
        return h.fail("No videos found for that channel")
    queue_video(h.laptop.state["watch"], ch, videos[0])
    watch_reply(h)



# ── Discover: YouTube feed and campaigns ─────────────────────────────────
# youtube.json is the feed of the watched YouTube channels as /api/youtube gives it: {"live": [{id,
# title, channel}], "videos": [{id, title, channel, views, per_day, published, thumbnail,
# description}], "checked": <epoch s of the last refresh>}. A refresh runs REFRESH_STEP seconds.
REFRESH_STEP = 1.5
CLIP_STEP = 1.5                  # seconds a clip job renders before its clip is done


def youtube_feed(lap):
    feed = lap.load("youtube.json", {})
    return dict(live=feed.get("live", []), videos=feed.get("videos", []), checked=feed.get("checked", 0),
                refreshing=getattr(lap, "yt_refreshing", False))


def run_youtube_refresh(lap):
    time.sleep(REFRESH_STEP)
    with lap.lock:
        feed = lap.load("youtube.json", {})
        feed["checked"] = time.time()
        lap.save("youtube.json", feed)
        lap.yt_refreshing = False


@route("GET", "/api/youtube")
def youtube(h):
    h.ok(**youtube_feed(h.laptop))


@route("POST", "/api/youtube/refresh")
def youtube_refresh(h):
    lap = h.laptop
    if not getattr(lap, "yt_refreshing", False):
        lap.yt_refreshing = True
        threading.Thread(target=run_youtube_refresh, daemon=True, args=(lap,)).start()
    h.ok(**youtube_feed(lap))


def run_clip(lap, name):
    """Renders the clip job's clip: after CLIP_STEP its entry in clips.json is done."""
    time.sleep(CLIP_STEP)
    with lap.lock:
        clips = read_clips(lap)
        for c in (c for c in clips if c.get("name") == name):
            c.update(status="done", rendered=int(time.time()))
        write_clips(lap, clips)


@route("POST", "/api/clip")
def clip(h):
    """Clips a YouTube video or live stream: its clip enters clips.json as rendering; answers the
    path of the clip's video."""
    b, lap = h.json(), h.laptop
    url = str(b.get("url", "")).strip()
    vid = b.get("video_id") or urllib.parse.parse_qs(urllib.parse.urlsplit(url).query).get("v", [""])[0]
    if not url.startswith("http") or not vid:
        return h.fail("That is not a YouTube video link")
    clips = read_clips(lap)
    names, n = {c.get("name") for c in clips}, 1
    while f"{vid}_{n}" in names:
        n += 1
    name = f"{vid}_{n}"
    clips.append({"name": name, "status": "rendering", "source": url, "yt_title": b.get("title", ""), "hook": "",
                  "channel": b.get("uploader", ""), "score": None, "duration": 30, "rendered": 0,
                  "caption": b.get("description", ""), "hashtags": [], "posts": {}, "archived": False})
    write_clips(lap, clips)
    threading.Thread(target=run_clip, daemon=True, args=(lap, name)).start()
    h.ok(path=clip_file(lap, "media", name))


# campaigns.json holds my campaigns and the board as the last refresh found it: {"mine": [{id, name,
# rate, length, url, brief, ends}], "board": {"rows": [...], "platforms": [...], "error": ""}}.
# campaign_sites.json is what the campaign sites list now, {"rows": [{url, title, poster, kind,
# amount, organizer, gaming, brief}], "platforms": [{name, pays, url}]}; a refresh (busy for
# REFRESH_STEP seconds) takes it onto the board.

def campaigns_answer(h):
    lap = h.laptop
    data = lap.load("campaigns.json", {})
    board = data.get("board", {})
    h.ok(mine=data.get("mine", []), board=dict(rows=board.get("rows", []), platforms=board.get("platforms", []),
                                               error=board.get("error", ""), busy=getattr(lap, "campaigns_busy", False)))


def run_campaigns_refresh(lap):
    time.sleep(REFRESH_STEP)
    with lap.lock:
        data, sites = lap.load("campaigns.json", {}), lap.load("campaign_sites.json", None)
        board = data.setdefault("board", {})
        if sites is None:
            board["error"] = "No campaign site answered"
        else:
            board.update(rows=sites.get("rows", []), platforms=sites.get("platforms", []), error="")
        lap.save("campaigns.json", data)
        lap.campaigns_busy = False


def save_campaign(lap, fields):
    """Adds a campaign to mine, or changes the one with the fields' id; gives False for an unknown id."""
    data = lap.load("campaigns.json", {})
    mine = data.setdefault("mine", [])
    fields = {k: v for k, v in fields.items() if k in ("id", "name", "rate", "length", "url", "brief", "ends")}
    if not fields.get("id"):
        mine.append(dict(fields, id="c" + secrets.token_hex(4)))
    else:
        c = next((c for c in mine if c.get("id") == fields["id"]), None)
        if c is None:
            return False
        c.update(fields)
    lap.save("campaigns.json", data)
    return True


@route("GET", "/api/campaigns")
def campaigns(h):
    campaigns_answer(h)


@route("POST", "/api/campaigns/refresh")
def campaigns_refresh(h):
    lap = h.laptop
    if not getattr(lap, "campaigns_busy", False):
        lap.campaigns_busy = True
        threading.Thread(target=run_campaigns_refresh, daemon=True, args=(lap,)).start()
    campaigns_answer(h)


@route("POST", "/api/campaigns")
def campaigns_post(h):
    """Saves a campaign (changes it when it has an id), or with {delete: id} drops one of mine."""
    b, lap = h.json(), h.laptop
    if "delete" in b:
        data = lap.load("campaigns.json", {})
        data["mine"] = [c for c in data.get("mine", []) if c.get("id") != b["delete"]]
        lap.save("campaigns.json", data)
    elif not save_campaign(lap, b):
        return h.fail("No such campaign", 404)
    campaigns_answer(h)


@route("POST", "/api/campaigns/save")
def campaigns_save(h):
    if not save_campaign(h.laptop, h.json()):
        return h.fail("No such campaign", 404)
    campaigns_answer(h)


# ── Settings, accounts, restart, uploads ─────────────────────────────────

# data/config.json holds the laptop's config as {"settings": {...}} (GET /api/config, in the editor
# trays' section, serves it with the sounds); data/accounts.json the
# connected accounts as /api/accounts answers them ({"youtube": {"channels": [...]}, ...}).

@route("POST", "/api/settings")
def settings(h):
    cfg = h.laptop.load("config.json", {})
    cfg.setdefault("settings", {}).update(h.json())
    h.laptop.save("config.json", cfg)
    h.ok()


@route("GET", "/api/accounts")
def accounts(h):
    h.ok(accounts=h.laptop.load("accounts.json", {}))


@route("POST", "/api/restart")
def restart(h):
    h.laptop.state["restarted"] = time.time()
    h.laptop.save_state()
    h.ok()


UPLOAD_GROUPS = ("images", "audio", "fx", "other", "older")


def upload_dir(lap, kind):
    """uploads/<group>/ for the upload groups; the editor's older files live in assets/."""
    return lap.path("assets" if kind == "older" else os.path.join("uploads", kind))


def upload_files(lap):
    """Every uploaded file as (group, name, full path), each group newest first; copies (same
    content as an older file anywhere) flagged."""
    out = []
    for kind in UPLOAD_GROUPS:
        d = upload_dir(lap, kind)
        names = [n for n in os.listdir(d) if os.path.isfile(os.path.join(d, n))] if os.path.isdir(d) else []
        out += [(kind, n, os.path.join(d, n)) for n in sorted(names, key=lambda n: -os.path.getmtime(os.path.join(d, n)))]
    seen, dupes = set(), set()
    for kind, n, p in sorted(out, key=lambda f: (os.path.getmtime(f[2]), f[2])):
        with open(p, "rb") as fh:
            digest = hashlib.sha256(fh.read()).hexdigest()
        if digest in seen:
            dupes.add(p)
        seen.add(digest)
    return [(kind, n, p, p in dupes) for kind, n, p in out]


def uploads_answer(h, **extra):
    files = upload_files(h.laptop)
    h.ok(dupes=sum(d for *_, d in files), **extra,
         folders={k: [{"file": n, "size": os.path.getsize(p), "dupe": d} for kind, n, p, d in files if kind == k]
                  for k in UPLOAD_GROUPS})


@route("GET", "/api/uploads")
def uploads(h):
    uploads_answer(h)


@route("POST", "/api/uploads/delete")
def uploads_delete(h):
    for f in h.json().get("files", []):
        if f.get("kind") in UPLOAD_GROUPS:
            p = os.path.join(upload_dir(h.laptop, f["kind"]), os.path.basename(f.get("file", "")))
            if os.path.isfile(p):
                os.remove(p)
    uploads_answer(h)


@route("POST", "/api/uploads/dedupe")
def uploads_dedupe(h):
    copies = [p for *_, p, d in upload_files(h.laptop) if d]
    for p in copies:
        os.remove(p)
    uploads_answer(h, removed=len(copies))


@route("GET", "/uploads/([a-z]+)/([^/]+)")
def uploaded_file(h, kind, name):
    h.file(os.path.join(upload_dir(h.laptop, kind), name), mimetypes.guess_type(name)[0] or "application/octet-stream")



# ── Editor trays: sounds, music, layouts, style, fonts ───────────────────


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


def send_first(h, *paths):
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
    send_first(h, os.path.join("sfx", key + ".wav"))


@route("GET", r"/sounds/([^/]+)")
def sound_file(h, name):
    send_first(h, os.path.join("uploads", "fx", name))


@route("GET", r"/assets/([^/]+)")
def asset_file(h, name):
    send_first(h, os.path.join("assets", name), os.path.join("uploads", "audio", name))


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
    send_first(h, *[os.path.join("fonts", fam + ext) for ext in (".ttf", ".otf") if fam], SYSTEM_FONT)



# ── Clip editor: load, save, source video ────────────────────────────────

# The editor opens a clip of clips.json (read_clips/write_clips of the clips section) with the
# caption styles of styles.json ({key: style}) and the editor config ("defaults", "hook_looks") of
# config.json; Render stores the edit in the clip. A clip's source video is sources/<name>.mp4.

# The style captions fall back to; styles.json may give its own.
TIKTOK = {"label": "TikTok", "font": "Arial Black", "color": "#ffffff", "hi": "#ffe11a", "size": 90,
          "words": 3, "upper": True, "outline": 7, "box": False, "mode": "plain"}
EDIT_KEYS = ("scene", "trim_start", "trim_end", "hook", "cuts", "words")


@route("GET", "/api/edit/([^/]+)")
def edit_load(h, name):
    clip = next((c for c in read_clips(h.laptop) if c.get("name") == name), None)
    if clip is None:
        return h.fail("No such clip", 404)
    cfg = h.laptop.load("config.json", {})
    h.ok(clip=clip, styles={"tiktok": TIKTOK, **h.laptop.load("styles.json", {})},
         cfg={k: cfg[k] for k in ("defaults", "hook_looks") if k in cfg},
         style_on=bool(h.laptop.load("style.json", {}).get("on")))


@route("POST", "/api/edit/([^/]+)")
def edit_save(h, name):
    body = h.json()
    clips = read_clips(h.laptop)
    clip = next((c for c in clips if c.get("name") == name), None)
    if clip is None:
        return h.fail("No such clip", 404)
    clip.update({k: body[k] for k in EDIT_KEYS if k in body})
    write_clips(h.laptop, clips)
    h.ok()


@route("GET", "/api/edit/([^/]+)/source")
def edit_source(h, name):
    h.file(h.laptop.path(os.path.join("sources", os.path.basename(name) + ".mp4")), "video/mp4")


# ── Cover editor ─────────────────────────────────────────────────────────

def cover_clip(h, name):
    """The clip of that name in clips.json, or None."""
    return next((c for c in read_clips(h.laptop) if c.get("name") == name), None)


def cover_path(h, name, ext):
    """covers/<name>__cover.<ext> in the data folder (the JPEG is what GET /cover/... serves)."""
    os.makedirs(h.laptop.path("covers"), exist_ok=True)
    return h.laptop.path(os.path.join("covers", os.path.basename(name) + "__cover." + ext))


@route("GET", "/api/cover/([^/]+)")
def cover_get(h, name):
    clip = cover_clip(h, name)
    if clip is None:
        return h.fail("no such clip", 404)
    try:
        with open(cover_path(h, name, "json")) as f:
            doc = json.load(f)
    except (OSError, ValueError):
        doc = None
    h.ok(cover=doc, hook=clip.get("hook", ""), duration=clip.get("duration", 0))


@route("POST", "/api/cover/([^/]+)")
def cover_save(h, name):
    doc = h.json().get("cover")
    if cover_clip(h, name) is None:
        return h.fail("no such clip", 404)
    if not isinstance(doc, dict):
        return h.fail("no cover")
    h.laptop.save(os.path.relpath(cover_path(h, name, "json"), h.laptop.data), doc)
    h.ok()


@route("POST", "/api/cover/([^/]+)/jpg")
def cover_jpg(h, name):
    parts = multipart(h)
    if cover_clip(h, name) is None:
        return h.fail("no such clip", 404)
    for field, _, data in parts:
        if field == "file" and data[:2] == b"\xff\xd8":
            with open(cover_path(h, name, "jpg"), "wb") as f:
                f.write(data)
            return h.ok(file=name + "__cover.jpg")
    h.fail("no JPEG")



# ── Web editor page ──────────────────────────────────────────────────────

# The laptop's web editor can't be had: this plain page names the clip from the link's hash
# (#app-edit=<name> or #app-cover=<name>) and hands control back to the app.
EDITOR_PAGE = """<!doctype html>
<html><head><meta name="viewport" content="width=device-width"><title>Chipper editor</title></head>
<body style="font-family: sans-serif; background: #101117; color: #edeef3">
<h1>Chipper editor</h1>
<p id="what"></p>
<button id="done" onclick="window.ChipperApp && ChipperApp.close()">Done</button>
<script>
var m = location.hash.match(/^#app-(edit|cover)=(.*)$/);
document.getElementById("what").textContent = m
    ? (m[1] == "cover" ? "Cover of " : "Editing ") + decodeURIComponent(m[2]) : "No clip chosen";
</script>
</body></html>
"""


@route("GET", "/", auth=False)
def editor_page(h):
    h.send(200, EDITOR_PAGE, "text/html; charset=utf-8")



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
        try:
            publish(a.ntfy, a.topic, "Chipper is online", f"Your laptop is reachable at {link}", link)
        except OSError as e:
            print(f"could not announce on {a.ntfy}: {e}", file=sys.stderr)
    print(f"laptop stand-in on {link}", flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
