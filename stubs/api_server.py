#!/usr/bin/env python3
"""Stand-in for LorveTro's website API, which this machine does not have.

Serves on 127.0.0.1, under /api, the three endpoints that ApiClient calls, and the website's read
of one access code's rows (what its map page shows):
  GET  /api/ping                 {"success": true}
  POST /api/rows                 {"rows": [{TripID, UserSession, DateTimeTaken, Latitude, Longitude}]}
                                 keeps each row under its UserSession
  POST /api/sessions/delete      ["CODE", ...]: removes those sessions' rows
  GET  /api/rows?session=CODE    {"success": true, "rows": [...]}
Answers {"success": true} or {"success": false, "error": "..."} (HTTP 400 for a malformed body or
row, 404 for another path). Rows live in memory while it runs; each request is logged on stdout.
Usage: python3 stubs/api_server.py PORT   (0 takes a free port; the first line printed names the URL)
"""
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

FIELDS = {"TripID": int, "UserSession": str, "DateTimeTaken": str, "Latitude": (int, float), "Longitude": (int, float)}
sessions = {}
lock = threading.Lock()


def row_error(row):
    if not isinstance(row, dict):
        return "not an object"
    for name, kind in FIELDS.items():
        if not isinstance(row.get(name), kind) or isinstance(row.get(name), bool):
            return f"{name} is missing or of the wrong type"
    if not row["UserSession"] or not row["DateTimeTaken"]:
        return "UserSession and DateTimeTaken must not be empty"
    if not (-90 <= row["Latitude"] <= 90 and -180 <= row["Longitude"] <= 180):
        return "coordinates out of range"
    return None


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def fail(self, status, error):
        self.answer(status, {"success": False, "error": error})

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/api/ping":
            return self.answer(200, {"success": True})
        if url.path == "/api/rows":
            code = parse_qs(url.query).get("session", [""])[0]
            with lock:
                rows = list(sessions.get(code, []))
            return self.answer(200, {"success": True, "rows": rows})
        self.fail(404, f"no such endpoint: {url.path}")

    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"null")
        except ValueError:
            return self.fail(400, "the body is not JSON")
        if self.path == "/api/rows":
            rows = body.get("rows") if isinstance(body, dict) else None
            if not isinstance(rows, list):
                return self.fail(400, 'the body must be {"rows": [...]}')
            for i, row in enumerate(rows):
                error = row_error(row)
                if error:
                    return self.fail(400, f"row {i}: {error}")
            with lock:
                for row in rows:
                    sessions.setdefault(row["UserSession"], []).append(row)
            return self.answer(200, {"success": True})
        if self.path == "/api/sessions/delete":
            if not isinstance(body, list) or not all(isinstance(code, str) for code in body):
                return self.fail(400, "the body must be a JSON array of access codes")
            with lock:
                for code in body:
                    sessions.pop(code, None)
            return self.answer(200, {"success": True})
        self.fail(404, f"no such endpoint: {self.path}")

    def log_message(self, fmt, *args):
        print(fmt % args, flush=True)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(f"LorveTro API stand-in listening on http://127.0.0.1:{server.server_port}/api", flush=True)
    server.serve_forever()
