#!/usr/bin/env python3
# A small stand-in for the CRM server, for running and testing the app on this machine.
# HTTPS on 127.0.0.1; the snapshot is built from an in-memory copy of data.json, and the widget
# actions and seen reports change that copy (nothing is written back). Each handled request is printed.
#   python3 stubs/crm.py --port 0 --cert target/tls.pem --data stubs/data.json
import argparse
import datetime
import json
import os
import re
import ssl
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

WEEKDAYS = ["poniedziałek", "wtorek", "środa", "czwartek", "piątek", "sobota", "niedziela"]
MONTHS = ["stycznia", "lutego", "marca", "kwietnia", "maja", "czerwca", "lipca",
          "sierpnia", "września", "października", "listopada", "grudnia"]
RECORD_OPS = {"native_notices", "native_reminders", "claude_questions", "push_token"}

DATA = {}             # the in-memory state, a copy of the data file
LOCK = threading.Lock()


def base_url(server):
    return "https://localhost:%d" % server.server_address[1]


def snapshot(base):
    """The widget snapshot, built from the current data."""
    today = datetime.date.today()
    tasks = {"today": [], "overdue": []}
    for t in DATA.get("tasks", []):
        task = {k: v for k, v in t.items() if k != "day"}
        tasks.setdefault(t.get("day"), []).append(task)
    snap = {
        "baseUrl": base,
        "weekday": WEEKDAYS[today.weekday()],
        "dateLabel": "%d %s %d" % (today.day, MONTHS[today.month - 1], today.year),
        "modules": DATA.get("modules", []),
        "links": DATA.get("links", {}),
        "notifications": DATA.get("notifications", {"unread": 0, "items": []}),
        "finance": DATA.get("finance", {}),
        "agenda": {"today": tasks["today"], "overdue": tasks["overdue"],
                   "todayCount": len(tasks["today"]), "overdueCount": len(tasks["overdue"])},
        "panels": DATA.get("panels", {}),
        "plan": {"reminders": DATA.get("plan", {}).get("reminders", [])},
    }
    if "addOptions" in DATA:  # without it the widget uses its own + list
        snap["addOptions"] = DATA["addOptions"]
    return snap


def action(body):
    """Applies one widget action; returns (status, answer)."""
    op = body.get("op") if isinstance(body, dict) else None
    tasks = DATA.setdefault("tasks", [])
    if op == "done":
        left = [t for t in tasks if str(t.get("id")) != str(body.get("id"))]
        if body.get("id") is None or len(left) == len(tasks):
            return 404, {"error": "not found"}
        DATA["tasks"] = left
        plan = DATA.get("plan", {})
        plan["reminders"] = [r for r in plan.get("reminders", [])
                             if not (r.get("kind") == "task" and str(r.get("id")) == str(body.get("id")))]
    elif op == "move_overdue":
        for t in tasks:
            if t.get("day") == "overdue":
                t["day"] = "today"
                hm = re.search(r"\b\d{1,2}:\d{2}\b", str(t.get("when", "")))
                t["when"] = hm.group(0) if hm else "dziś"
    elif op == "poll_mail":
        mail = DATA.setdefault("panels", {}).setdefault("mail", {})
        for key, n in DATA.get("incomingMail", {}).items():
            mail[key] = mail.get(key, 0) + n
        DATA["incomingMail"] = {}
    elif op == "seen":
        notes = DATA.setdefault("notifications", {"unread": 0, "items": []})
        for item in notes.get("items", []):
            if item.get("id") == body.get("id") and item.get("source") == body.get("source") \
                    and not item.get("read"):
                item["read"] = True
                notes["unread"] = max(0, notes.get("unread", 0) - 1)
    elif op not in RECORD_OPS:  # reports and push tokens are recorded by the printed line
        return 400, {"error": "unknown op"}
    return 200, {"ok": True}


class Handler(BaseHTTPRequestHandler):
    body_text = ""  # the request body, for the printed line

    def log_message(self, fmt, *args):  # quiet the default logging
        pass

    def answer(self, status, payload, ctype="application/json; charset=utf-8"):
        """Sends a JSON answer (or raw bytes) and prints the request line."""
        data = payload if isinstance(payload, bytes) else \
            json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        line = " ".join(self.body_text.split())
        with LOCK:  # one whole line per request, also when two are answered at once
            print(("%s %s %d %s" % (self.command, self.path, status, line)).rstrip(), flush=True)

    def read_body(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n > 0 else b""
        self.body_text = raw.decode("utf-8", "replace")

    def authorized(self):
        auth = self.headers.get("Authorization", "")
        token = auth[len("Bearer "):].strip() if auth.startswith("Bearer ") else ""
        return token in DATA.get("tokens", [])

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        base = base_url(self.server)
        if path.startswith("/api/widget/") and not self.authorized():
            return self.answer(401, {"error": "unauthorized"})
        update = DATA.get("update", {})
        if path == "/api/widget/state":
            with LOCK:
                snap = json.dumps(snapshot(base), ensure_ascii=False).encode("utf-8")
            return self.answer(200, snap)
        if path == "/api/app/version":
            return self.answer(200, {"version": update.get("version"), "name": update.get("name"),
                                     "url": "%s/download/%s" % (base, update.get("file"))})
        if path == "/download/" + str(update.get("file")):
            return self.answer(200, b"PK\x03\x04 placeholder package of the stand-in\n",
                               "application/vnd.android.package-archive")
        self.answer(404, {"error": "not found"})

    def do_POST(self):
        self.read_body()
        path = self.path.split("?", 1)[0]
        if path.startswith("/api/widget/") and not self.authorized():
            return self.answer(401, {"error": "unauthorized"})
        if path == "/api/widget/action":
            try:
                body = json.loads(self.body_text or "null")
            except ValueError:
                return self.answer(400, {"error": "bad json"})
            with LOCK:
                status, payload = action(body)
            return self.answer(status, payload)
        for prefix in ("/api/claude/answer/", "/api/claude/reply/", "/api/notice/"):
            if path.startswith(prefix) and len(path) > len(prefix):  # recorded by the printed line
                return self.answer(200, {"ok": True})
        self.answer(404, {"error": "not found"})


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):  # e.g. a client that rejects the cert
        print("error from %s: %s" % (client_address[0], sys.exc_info()[1]), file=sys.stderr, flush=True)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in for the CRM server (HTTPS, in-memory data).")
    ap.add_argument("--port", type=int, default=0, help="port on 127.0.0.1, 0 = any free port")
    ap.add_argument("--cert", required=True, help="PEM file with the certificate and its unencrypted key")
    ap.add_argument("--data", default=os.path.join(here, "data.json"), help="data file (JSON)")
    args = ap.parse_args()
    with open(args.data, encoding="utf-8") as f:
        DATA.update(json.load(f))
    now_ms = int(time.time() * 1000)
    for r in DATA.get("plan", {}).get("reminders", []):  # each reminder's time is fixed at start
        r["at"] = now_ms + int(r.pop("inMinutes", 0)) * 60000
    try:
        sys.stdout.reconfigure(encoding="utf-8")
    except AttributeError:
        pass
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(args.cert)
    server = Server(("127.0.0.1", args.port), Handler)
    # The handshake runs on the first read, in the request's own thread.
    server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print("listening " + base_url(server), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
