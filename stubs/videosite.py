#!/usr/bin/env python3
"""A stand-in for the video site (www.youtube.com and i.ytimg.com) for local runs of DraneFen TV.

Serves, from a folder of channels (one JSON file per channel), what TvStore reads:
  /@<handle>                              the channel's page, holding "externalId":"<channel id>"
  /channel/<id>                           the same page by id
  /feeds/videos.xml?channel_id=<id>       the channel's Atom feed (shorts link under /shorts/)
  /vi/<video id>/<name>.jpg               a plain placeholder thumbnail (a small solid PNG)
Anything unknown gets 404. A channel file:
  {"handle": "mathsfun", "id": "UC + 22 letters/digits/-/_", "title": "Maths Fun",
   "videos": [{"id": "abc123", "title": "Counting", "published": "2024-05-01T10:00:00+00:00", "short": false}]}
Run:  python3 stubs/videosite.py [--port 8765] [--channels stubs/channels]
then point the app at it: -Ddranefen.tv.site=http://127.0.0.1:8765 -Ddranefen.tv.thumbs=http://127.0.0.1:8765
"""
import argparse, glob, json, os, struct, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, unquote
from xml.sax.saxutils import escape, quoteattr


def load(folder):
    chans = [json.load(open(f, encoding="utf-8")) for f in sorted(glob.glob(os.path.join(folder, "*.json")))]
    return {c["handle"].lstrip("@").lower(): c for c in chans}, {c["id"]: c for c in chans}


def png(w, h, rgb):
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def page(c, base):
    return (f'<!doctype html><html><head><title>{escape(c["title"])} - YouTube</title>'
            f'<link rel="canonical" href="{base}/channel/{c["id"]}"></head><body>'
            f'<script>var ytInitialData = {{"metadata":{{"channelMetadataRenderer":{{"title":{json.dumps(c["title"])},'
            f'"externalId":"{c["id"]}"}}}}}};</script></body></html>')


def feed(c, base):
    out = ['<?xml version="1.0" encoding="UTF-8"?>',
           '<feed xmlns:yt="http://www.youtube.com/xml/schemas/2015" xmlns:media="http://search.yahoo.com/mrss/" xmlns="http://www.w3.org/2005/Atom">',
           f' <link rel="self" href="{base}/feeds/videos.xml?channel_id={c["id"]}"/>',
           f' <id>yt:channel:{c["id"]}</id>', f' <yt:channelId>{c["id"]}</yt:channelId>',
           f' <title>{escape(c["title"])}</title>', f' <link rel="alternate" href="{base}/channel/{c["id"]}"/>',
           f' <author><name>{escape(c["title"])}</name><uri>{base}/channel/{c["id"]}</uri></author>']
    for v in c.get("videos", []):
        link = f'{base}/shorts/{v["id"]}' if v.get("short") else f'{base}/watch?v={v["id"]}'
        out += [' <entry>', f'  <id>yt:video:{v["id"]}</id>', f'  <yt:videoId>{v["id"]}</yt:videoId>',
                f'  <yt:channelId>{c["id"]}</yt:channelId>', f'  <title>{escape(v["title"])}</title>',
                f'  <link rel="alternate" href={quoteattr(link)}/>',
                f'  <author><name>{escape(c["title"])}</name></author>',
                f'  <published>{v["published"]}</published>', f'  <updated>{v["published"]}</updated>',
                f'  <media:group><media:title>{escape(v["title"])}</media:title>'
                f'<media:thumbnail url="{base}/vi/{v["id"]}/hqdefault.jpg" width="480" height="360"/></media:group>',
                ' </entry>']
    return "\n".join(out + ['</feed>'])


class Site(BaseHTTPRequestHandler):
    def do_GET(self):
        by_handle, by_id = load(self.server.folder)
        u = urlsplit(self.path); parts = [unquote(p) for p in u.path.split("/") if p]
        base = f"http://{self.headers.get('Host') or '127.0.0.1:%d' % self.server.server_port}"
        body, kind = None, "text/html; charset=utf-8"
        if parts and parts[0].startswith("@") and parts[0][1:].lower() in by_handle:
            body = page(by_handle[parts[0][1:].lower()], base)
        elif len(parts) >= 2 and parts[0] == "channel" and parts[1] in by_id:
            body = page(by_id[parts[1]], base)
        elif parts == ["feeds", "videos.xml"] and parse_qs(u.query).get("channel_id", [""])[0] in by_id:
            body, kind = feed(by_id[parse_qs(u.query)["channel_id"][0]], base), "application/atom+xml; charset=utf-8"
        elif len(parts) == 3 and parts[0] == "vi" and any(v["id"] == parts[1] for c in by_id.values() for v in c.get("videos", [])):
            h = zlib.crc32(parts[1].encode())
            body, kind = png(320, 180, (64 + h % 160, 64 + (h >> 8) % 160, 64 + (h >> 16) % 160)), "image/png"
        if body is None:
            self.send_error(404, "Not found")
            return
        data = body.encode("utf-8") if isinstance(body, str) else body
        self.send_response(200)
        self.send_header("Content-Type", kind); self.send_header("Content-Length", str(len(data)))
        self.end_headers(); self.wfile.write(data)


if __name__ == "__main__":
    ap = argparse.ArgumentParser(description="Stand-in for the video site for local runs of DraneFen TV")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--channels", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "channels"))
    a = ap.parse_args()
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Site); srv.folder = a.channels
    print(f"video site stand-in on http://127.0.0.1:{srv.server_port} serving {a.channels}", flush=True)
    srv.serve_forever()
