#!/usr/bin/env python3
"""A stand-in for the app's server, which can't be had here.

It answers the calls the app makes (sign-in token exchange, the account document, the plan
config) and keeps the analytics events that the app's analytics client posts to it, so that
runs and tests work on this machine alone. Python 3 standard library only; all state is kept
in memory and lost when it stops. It binds 127.0.0.1 only.

    python3 stubs/server.py --port 8787     (0 = any free port)

The first line on stdout is the port it listens on. Plans and admin run profiles come from
config.json beside this file; the config always names the free (unpaid) plan as the current one.

Endpoints (paths are relative to the base address the app is pointed at):
    GET    auth/config                 {googleClientId}
    POST   auth/google                 {id_token, app, device} -> {token, user:{email, name}}
    DELETE auth/token                  revokes the bearer token
    GET    nodemores/me?device=D       {account:{updatedMs, callingPhone, data}}
    PUT    nodemores/me                {device, data, baseMs} -> {account}, or 409 {account}
    GET    nodemores/config?device=D   the plan config
    POST   batch, capture              analytics events (kept)
    GET    stub/events                 {events: [...]}, the events kept so far (stub only)
"""
import argparse
import base64
import gzip
import json
import os
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "config.json")

lock = threading.Lock()
tokens = {}    # bearer token -> email
accounts = {}  # email -> {"updatedMs", "data", "device"}
events = []    # analytics events, oldest first


def email_of(id_token):
    """The email in the id token's JWT payload, when it has one."""
    parts = id_token.split(".")
    if len(parts) == 3:
        try:
            payload = parts[1] + "=" * (-len(parts[1]) % 4)
            return json.loads(base64.urlsafe_b64decode(payload)).get("email") or ""
        except ValueError:
            pass
    return ""


def view(account, device):
    # The first device that reached the account is the one that places the calls.
    return {
        "updatedMs": account["updatedMs"],
        "callingPhone": account["device"] == device,
        "data": account["data"],
    }


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def answer(self, code, obj=None):
        body = b"" if obj is None else json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.headers.get("Content-Encoding") == "gzip":
            raw = gzip.decompress(raw)
        return json.loads(raw) if raw else {}

    def user(self):
        auth = self.headers.get("Authorization") or ""
        return tokens.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None

    def route(self, method):
        url = urlsplit(self.path)
        path = url.path.strip("/")
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        with lock:
            if method == "GET" and path == "auth/config":
                return self.answer(200, {"googleClientId": "stub-client.apps.local"})
            if method == "POST" and path == "auth/google":
                id_token = self.body().get("id_token") or ""
                if not id_token:
                    return self.answer(401, {"error": "no id token"})
                email = email_of(id_token) or "someone@localhost"
                token = secrets.token_hex(16)
                tokens[token] = email
                return self.answer(200, {"token": token, "user": {"email": email, "name": email.split("@")[0]}})
            if method == "GET" and path == "nodemores/config":
                return self.answer(200, self.config())
            if method == "POST" and path in ("batch", "capture", "e", "i/v0/e"):
                doc = self.body()
                events.extend(doc.get("batch") or [doc])
                return self.answer(200, {"status": 1})
            if method == "GET" and path == "stub/events":
                return self.answer(200, {"events": events})
            email = self.user()
            if path in ("auth/token", "nodemores/me") and email is None:
                return self.answer(401, {"error": "not signed in"})
            if method == "DELETE" and path == "auth/token":
                tokens.pop(self.headers["Authorization"][len("Bearer "):], None)
                return self.answer(200, {})
            if path == "nodemores/me":
                account = accounts.setdefault(email, {"updatedMs": 0, "data": {}, "device": None})
                if method == "GET":
                    device = query.get("device")
                    account["device"] = account["device"] or device
                    return self.answer(200, {"account": view(account, device)})
                if method == "PUT":
                    doc = self.body()
                    device = doc.get("device")
                    account["device"] = account["device"] or device
                    # A push from an older copy than the stored one is refused with the stored one.
                    if account["data"] and doc.get("baseMs") != account["updatedMs"]:
                        return self.answer(409, {"account": view(account, device)})
                    account["data"] = doc.get("data") or {}
                    account["updatedMs"] = max(int(time.time() * 1000), account["updatedMs"] + 1)
                    return self.answer(200, {"account": view(account, device)})
            return self.answer(404, {"error": "no such endpoint"})

    def config(self):
        with open(DATA) as f:
            data = json.load(f)
        # Billing can't be had here: the current plan is always the free one.
        plan = next(p for p in data["plans"] if not p.get("paid"))
        analytics = dict(data.get("analytics") or {})
        # Analytics events come back to this stub.
        analytics["posthogHost"] = "http://%s" % self.headers.get("Host")
        return {
            "plan": plan,
            "plans": [{"name": p["name"], "numbers": p["numbers"]} for p in data["plans"]],
            "analytics": analytics,
            "runProfiles": data.get("runProfiles") or [],
        }

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PUT(self):
        self.route("PUT")

    def do_DELETE(self):
        self.route("DELETE")


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the app's server (127.0.0.1 only).")
    parser.add_argument("--port", type=int, default=8787, help="port to listen on; 0 = any free port")
    server = ThreadingHTTPServer(("127.0.0.1", parser.parse_args().port), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
