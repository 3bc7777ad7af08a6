#!/usr/bin/env python3
# Stand-in for the real ad server, which can't be had here: a tiny local server for
# running the example and trying the SDK locally. Serves canned ads from ads.json,
# accepts events, and serves placeholder media from media/.
# Usage: python3 stubs/ad_server.py [port]   (default 8080, binds 127.0.0.1)
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
MEDIA_DIR = os.path.join(HERE, "media")
MEDIA_TYPES = {".png": "image/png", ".mp4": "video/mp4"}
ADS = {}


def load_ads(port):
    with open(os.path.join(HERE, "ads.json"), encoding="utf-8") as f:
        text = f.read().replace("{base}", "http://127.0.0.1:%d" % port)
    return json.loads(text)["ads"]


def to_limit(value):
    try:
        return max(int(str(value)), 0)
    except (TypeError, ValueError):
        return None


def select_ads(units, limit):
    units = [u for u in (units or []) if u] or list(ADS)
    n = to_limit(limit)
    return {"ads": {u: ADS[u][:n] if n is not None else ADS[u] for u in units if u in ADS}}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):  # silence default http.server logging
        pass

    def send_json(self, obj, code=200):
        data = json.dumps(obj).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_request_line(self, body=""):
        query = unquote(self.url.query.replace("+", " "))
        line = "%s %s%s" % (self.command, self.url.path, "?" + query if query else "")
        sys.stdout.write(line + ("  body: " + body if body else "") + "\n")
        sys.stdout.flush()

    def do_GET(self):
        self.url = urlsplit(self.path)
        self.log_request_line()
        q = parse_qs(self.url.query, keep_blank_values=True)
        path = self.url.path
        if path in ("/v2/bsda", "/v2/bsda/pt"):
            self.send_json(select_ads(q.get("au[]"), (q.get("pcnt_au") or [None])[0]))
        elif path == "/sda":
            self.send_json(select_ads(q.get("au[]"), (q.get("pcnt") or [None])[0]))
        elif path.startswith("/media/"):
            self.serve_media(unquote(path[len("/media/"):]))
        else:
            self.send_json({"error": "not found"}, 404)

    def do_POST(self):
        self.url = urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8", "replace") if length else ""
        self.log_request_line(body)
        path = self.url.path
        if path == "/sda/v1":
            try:
                data = json.loads(body) if body else {}
            except ValueError:
                return self.send_json({"error": "invalid JSON body"}, 400)
            data = data if isinstance(data, dict) else {}
            units = data.get("au") or data.get("au[]")
            units = [units] if isinstance(units, str) else units
            self.send_json(select_ads(units, data.get("pcnt")))
        elif path in ("/events", "/aclick"):
            self.send_json({"status": "ok"})
        else:
            self.send_json({"error": "not found"}, 404)

    def serve_media(self, name):
        ctype = MEDIA_TYPES.get(os.path.splitext(name)[1].lower())
        full = os.path.realpath(os.path.join(MEDIA_DIR, name))
        if (not ctype or "/" in name or "\\" in name or os.path.dirname(full) != os.path.realpath(MEDIA_DIR)
                or not os.path.isfile(full)):
            return self.send_json({"error": "not found"}, 404)
        with open(full, "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    global ADS
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    ADS = load_ads(port)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("stand-in ad server on http://127.0.0.1:%d (units: %s)" % (port, ", ".join(ADS)), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
