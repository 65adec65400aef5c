#!/usr/bin/env python3
"""Stand-in for the language-model provider: an OpenAI-compatible chat-completions server.

No model server can be had here, so this one stands in for it. It is not
a model: it answers the two prompts the demo studio sends by reading them, with no canned
replies.

- The demo-script prompt (ModelScriptWriter): one scene per line of the "Description of the
  flow", its id from the line's words, its voice the line itself, its screen empty.
- The reconcile prompt with scenes (ModelScriptReconciler, scripted): every scene marked
  DIFFERS gets a voice built from its "Asked for: ... — done" and "Also done, not asked for:"
  lines.
- The reconcile prompt without scenes (unscripted): one scene per recorded step, covering
  that step.

Any other prompt is refused with HTTP 400.

Usage:  python3 stubs/model_server.py PORT [--text-only]
  PORT 0 takes any free port. The server listens on 127.0.0.1 only and prints the port it
  bound, alone on the first line of stdout. With --text-only it refuses requests that carry
  pictures, the way a provider without vision does.
Point AiSettings(baseUrl = "http://127.0.0.1:PORT/v1") at it; any model name and key do.
"""

import json
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

TEXT_ONLY = False

BULLET = re.compile(r"^\s*(?:[-*•]|\d+[.)])\s+")
NOT_ID = re.compile(r"[^a-z0-9]+")


def slug(text, words=4):
    """A short id from the first words of text."""
    return "-".join(NOT_ID.sub(" ", text.lower()).split()[:words])


def sentence(text):
    text = text.strip()
    return text if not text or text[-1] in ".!?" else text + "."


def parts(message):
    """The text and the number of pictures in one chat message."""
    content = message.get("content")
    if isinstance(content, str):
        return content, 0
    texts, pictures = [], 0
    for part in content or []:
        if part.get("type") == "text":
            texts.append(part.get("text", ""))
        elif part.get("type") in ("image_url", "image"):
            pictures += 1
    return "\n".join(texts), pictures


def script(text):
    """The demo-script prompt: one scene per line of the description."""
    lines = text.splitlines()
    title = next((l[len("Title: "):].strip() for l in lines if l.startswith("Title: ")), "")
    start = lines.index("Description of the flow:") + 1
    scenes = []
    for line in lines[start:]:
        if line.startswith("The script as it is now:"):
            break
        said = BULLET.sub("", line).strip()
        if said:
            scenes.append({"id": slug(said) or "scene-%d" % (len(scenes) + 1), "screen": [], "voice": said})
    return {"title": title or (scenes[0]["voice"] if scenes else "Demo"), "scenes": scenes}


def scripted(text):
    """The reconcile prompt with scenes: a new line for every scene marked DIFFERS."""
    scenes, current = [], None
    for line in text.splitlines():
        head = re.match(r"^Scene (.+?)( — DIFFERS)?$", line)
        if head:
            current = {"id": head.group(1), "differs": bool(head.group(2)), "line": "", "done": [], "skipped": [], "also": []}
            scenes.append(current)
        elif current is None:
            continue
        elif line.startswith("Line: "):
            current["line"] = line[len("Line: "):].strip()
        elif line.startswith("Asked for: ") and " — " in line:
            step, state = line[len("Asked for: "):].rsplit(" — ", 1)
            (current["done"] if state.strip() == "done" else current["skipped"]).append(step.strip())
        elif line.startswith("Also done, not asked for: "):
            current["also"].append(line[len("Also done, not asked for: "):].strip())
    written = []
    for scene in scenes:
        if not scene["differs"]:
            continue
        done = scene["done"] + scene["also"]
        voice = " ".join(sentence(s) for s in done) or scene["line"]
        why = "; ".join(
            x for x in (
                "not done: " + ", ".join(scene["skipped"]) if scene["skipped"] else "",
                "also done: " + ", ".join(scene["also"]) if scene["also"] else "",
            ) if x
        ) or "differs from the script"
        written.append({"id": scene["id"], "voice": voice, "why": why})
    return {"scenes": written}


def unscripted(text):
    """The reconcile prompt without scenes: one scene per recorded step."""
    lines = text.splitlines()
    start = next(i for i, l in enumerate(lines) if l.startswith("Recorded steps, in order.")) + 1
    written = []
    for line in lines[start:]:
        step = re.match(r'^(\d+): (.*?)(?: \(on ".*"\))?$', line)
        if not step:
            continue
        said = step.group(2).strip()
        written.append({"id": slug(said) or "step-%s" % step.group(1), "steps": [int(step.group(1))], "voice": sentence(said)})
    return {"scenes": written}


def answer(request):
    """The reply text for a chat request, or None when the prompt is not one this stand-in knows."""
    text, pictures = "", 0
    for message in request.get("messages", []):
        if message.get("role") == "user":
            t, p = parts(message)
            text += t + "\n"
            pictures += p
    if pictures and TEXT_ONLY:
        raise PermissionError("This model does not support image input.")
    if "\nDescription of the flow:\n" in "\n" + text:
        body = script(text)
    elif "Recorded steps, in order." in text and not re.search(r"^Scene ", text, re.M):
        body = unscripted(text)
    elif re.search(r"^Scene .+", text, re.M):
        body = scripted(text)
    else:
        return None
    return "```json\n" + json.dumps(body, ensure_ascii=False, indent=2) + "\n```"


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path.rstrip("/") not in ("/v1/chat/completions", "/chat/completions"):
            return self.send(404, error("No such endpoint: " + self.path, "not_found"))
        try:
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return self.send(400, error("The body is not JSON.", "invalid_request_error"))
        if request.get("stream"):
            return self.send(400, error("This stand-in does not stream.", "invalid_request_error"))
        try:
            reply = answer(request)
        except PermissionError as refused:
            return self.send(400, error(str(refused), "invalid_request_error"))
        if reply is None:
            return self.send(400, error("This stand-in answers only the demo-script and reconcile prompts.", "invalid_request_error"))
        self.send(200, {
            "id": "chatcmpl-stub-%d" % time.time_ns(),
            "object": "chat.completion",
            "created": int(time.time()),
            "model": request.get("model") or "stub",
            "choices": [{"index": 0, "message": {"role": "assistant", "content": reply}, "finish_reason": "stop"}],
            "usage": {"prompt_tokens": 0, "completion_tokens": 0, "total_tokens": 0},
        })

    def send(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


def error(message, kind):
    return {"error": {"message": message, "type": kind, "code": None}}


def main():
    global TEXT_ONLY
    args = sys.argv[1:]
    TEXT_ONLY = "--text-only" in args
    ports = [a for a in args if a != "--text-only"]
    if len(ports) != 1 or not ports[0].isdigit():
        sys.exit("usage: model_server.py PORT [--text-only]   (PORT 0 = any free port)")
    server = ThreadingHTTPServer(("127.0.0.1", int(ports[0])), Handler)
    print(server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
