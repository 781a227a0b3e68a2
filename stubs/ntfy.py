#!/usr/bin/env python3
"""Stand-in for an ntfy server (publish and subscribe over HTTP), which can't be had here.

    python3 stubs/ntfy.py --port 8766

POST /<topic> publishes a message: the body is its text, the Title and Click headers (or X-Title,
X-Click, t) its title and click link. GET /<topic>/json?poll=1&since=7d lists the topic's messages
as NDJSON events; GET /<topic>/json without poll streams new ones as they come.
Python 3 standard library only; messages live in memory.
"""
import argparse
import json
import re
import secrets
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

messages = []                     # every published event, oldest first
cond = threading.Condition()


def since_time(since):
    """Seconds since the epoch from ntfy's since: all, a duration like 7d/12h/30m/45s, or a time."""
    if not since or since == "all":
        return 0
    m = re.fullmatch(r"(\d+)([smhd])", since)
    if m:
        return time.time() - int(m.group(1)) * {"s": 1, "m": 60, "h": 3600, "d": 86400}[m.group(2)]
    return int(since) if since.isdigit() else 0


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def do_POST(self):
        topic = urllib.parse.urlsplit(self.path).path.strip("/")
        n = int(self.headers.get("Content-Length") or 0)
        h = self.headers
        ev = {"id": secrets.token_hex(6), "time": int(time.time()), "event": "message", "topic": topic,
              "message": self.rfile.read(n).decode()}
        title = h.get("Title") or h.get("X-Title") or h.get("t")
        click = h.get("Click") or h.get("X-Click")
        if title:
            ev["title"] = title
        if click:
            ev["click"] = click
        with cond:
            messages.append(ev)
            cond.notify_all()
        body = json.dumps(ev).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        u = urllib.parse.urlsplit(self.path)
        m = re.fullmatch(r"/([^/]+)/json", u.path)
        if not m:
            self.send_response(404)
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        topic = m.group(1)
        q = {k: v[0] for k, v in urllib.parse.parse_qs(u.query).items()}
        with cond:
            old = [e for e in messages if e["topic"] == topic and e["time"] >= since_time(q.get("since", ""))]
            seen = len(messages)
        if q.get("poll") == "1":
            body = "".join(json.dumps(e) + "\n" for e in old).encode()
            self.send_response(200)
            self.send_header("Content-Type", "application/x-ndjson")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)
            return
        # Streaming: an open event, the asked-for old messages, then each new one as it comes.
        self.send_response(200)
        self.send_header("Content-Type", "application/x-ndjson")
        self.send_header("Connection", "close")
        self.end_headers()
        self.close_connection = True
        try:
            self.wfile.write((json.dumps({"event": "open", "topic": topic, "time": int(time.time())}) + "\n").encode())
            for e in old if "since" in q else []:
                self.wfile.write((json.dumps(e) + "\n").encode())
            self.wfile.flush()
            while True:
                with cond:
                    cond.wait_for(lambda: len(messages) > seen, timeout=25)
                    new, seen = messages[seen:], len(messages)
                out = [e for e in new if e["topic"] == topic] or \
                    [{"event": "keepalive", "topic": topic, "time": int(time.time())}]
                for e in out:
                    self.wfile.write((json.dumps(e) + "\n").encode())
                self.wfile.flush()
        except (BrokenPipeError, ConnectionResetError):
            pass


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8766)
    a = ap.parse_args()
    srv = ThreadingHTTPServer((a.host, a.port), Handler)
    srv.daemon_threads = True
    print(f"ntfy stand-in on http://{a.host}:{srv.server_address[1]}", flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
