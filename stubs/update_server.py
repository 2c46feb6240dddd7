#!/usr/bin/env python3
"""Stand-in for the vendor's firmware update server (www.vendor.example).

It is not the vendor's server. The app's start command and its tests use it
in place of that server, which can't be reached from here. It is written for
the requests FirmwareUpdateFragment makes (System menu -> update firmware).
Python 3 standard library only; openssl and keytool make the certificate.

Requests it answers (HTTPS):
  GET /    the app's check that the Internet is there (the app only
           connects and shakes hands; a request that does arrive gets a
           small page).
  GET /voltbot_update/check_updates.php?h=HARDWARE&f=FIRMWARE&id=SERIAL
           the newest image in the firmware folder for hardware code h.
           f and id are only logged: the app compares nothing; it shows
           "Newest Version" beside "Current Version" and the user decides.
  Anything else gets 404.

Firmware folder: one file per image, named
    <h>-<MAJOR>-<MINOR>.bin
  <h>      the hardware code exactly as the app sends it in h= (no case
           folding)
  <MAJOR>  exactly 8 hex digits, at most 7fffffff (the app wants at least 8
           characters and reads it with Integer.parseInt(s, 16))
  <MINOR>  1 to 8 hex digits, at most 7fffffff (read the same way)
  e.g. 0000002a-00010203-0004.bin. Other files are ignored. The newest
  image for h is the one with the highest MAJOR, then the highest MINOR, as
  numbers. The folder is read at every request.

Page for an image (HTTP 200, Content-Length set, ASCII, one request per
connection):
    <!DOCTYPE html>
    <html>
    <head>
    <title>VoltBot Update</title>
    </head>
    <body>
    <span>BASE64</span>
    </body>
    </html>
  BASE64 is standard Base64 (padded, one line) of
    MAJOR "-" MINOR  0x00  image bytes
  i.e. the version text as in the file name, one separator byte below '-'
  (NUL), then the file's bytes unchanged. The app joins the lines, looks for
  the title, takes the text between the first "<span>" and the first
  "</span>", decodes it, cuts at the first byte below '-' and takes the rest
  as the image.

No image for h: the same page without a <span> (HTTP 200). The app has no
"up to date" state; it reads this as "Response: Unmatched" after its second
try, with a Retry button.

Certificate: at each start openssl makes a self-signed certificate for
www.vendor.example (CN and subjectAltName DNS:www.vendor.example) into
STATE_DIR/cert.pem and STATE_DIR/key.pem, and keytool imports it into
STATE_DIR/truststore.jks (JKS, store password changeit); a JVM reads the
truststore once, so start the server before the app. STATE_DIR/hosts maps
www.vendor.example (and localhost) to 127.0.0.1. Nothing of this belongs in
git.

Run (443 needs root):
    python3 stubs/update_server.py --firmware-dir DIR \
        [--host 127.0.0.1] [--port 443] [--state-dir target/update-server]
The JVM that runs the app then needs:
    -Djdk.net.hosts.file=STATE_DIR/hosts
    -Djavax.net.ssl.trustStore=STATE_DIR/truststore.jks
    -Djavax.net.ssl.trustStorePassword=changeit
The app's address has no port, so it reaches the server only on 443.
"""

import argparse
import base64
import html
import os
import re
import ssl
import subprocess
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HOST_NAME = "www.vendor.example"
STORE_PASSWORD = "changeit"
CHECK_PATH = "/voltbot_update/check_updates.php"
SEPARATOR = b"\x00"
IMAGE_NAME = re.compile(r"^(.+)-([0-9A-Fa-f]{8})-([0-9A-Fa-f]{1,8})\.bin$")


def make_certificate(state_dir):
    """Make cert.pem, key.pem, truststore.jks and hosts in state_dir."""
    os.makedirs(state_dir, exist_ok=True)
    cert = os.path.join(state_dir, "cert.pem")
    key = os.path.join(state_dir, "key.pem")
    store = os.path.join(state_dir, "truststore.jks")
    hosts = os.path.join(state_dir, "hosts")

    if os.path.exists(store):
        os.remove(store)
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes",
                    "-keyout", key, "-out", cert, "-days", "3650",
                    "-subj", "/CN=" + HOST_NAME,
                    "-addext", "subjectAltName=DNS:" + HOST_NAME],
                   check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", HOST_NAME,
                    "-file", cert, "-keystore", store, "-storetype", "JKS",
                    "-storepass", STORE_PASSWORD],
                   check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)

    with open(hosts, "w") as f:
        f.write("127.0.0.1 " + HOST_NAME + "\n")
        f.write("127.0.0.1 localhost\n")
    return cert, key, store, hosts


def newest_image(firmware_dir, hardware):
    """Return (path, major, minor) of the newest image for hardware, or None."""
    best = None
    best_key = None
    for name in os.listdir(firmware_dir):
        m = IMAGE_NAME.match(name)
        if m is None or m.group(1) != hardware:
            continue
        path = os.path.join(firmware_dir, name)
        if not os.path.isfile(path):
            continue
        key = (int(m.group(2), 16), int(m.group(3), 16))
        if best_key is None or key > best_key:
            best_key = key
            best = (path, m.group(2), m.group(3))
    return best


def page(body):
    return ("<!DOCTYPE html>\n"
            "<html>\n"
            "<head>\n"
            "<title>VoltBot Update</title>\n"
            "</head>\n"
            "<body>\n"
            + body +
            "</body>\n"
            "</html>\n").encode("ascii")


class Handler(BaseHTTPRequestHandler):
    # One request per connection (HTTP/1.0); idle connections, such as the
    # app's connectivity check that never sends a request, end after this.
    timeout = 30
    firmware_dir = None

    def setup(self):
        super().setup()
        self.connection.do_handshake()

    def send_body(self, code, data):
        self.send_response(code)
        self.send_header("Content-Type", "text/html; charset=us-ascii")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        if url.path == "/":
            self.send_body(200, ("<!DOCTYPE html>\n<html>\n<head>\n<title>" + HOST_NAME
                                 + "</title>\n</head>\n<body>\n</body>\n</html>\n").encode("ascii"))
            return
        if url.path != CHECK_PATH:
            self.send_body(404, b"Not Found\n")
            return

        query = urllib.parse.parse_qs(url.query, keep_blank_values=True)
        hardware = query.get("h", [""])[0]
        firmware = query.get("f", [""])[0]
        serial = query.get("id", [""])[0]

        found = newest_image(self.firmware_dir, hardware)
        if found is None:
            self.log_message("h=%s f=%s id=%s: no image", hardware, firmware, serial)
            self.send_body(200, page("<p>No firmware for hardware "
                                     + html.escape(hardware) + ".</p>\n"))
            return

        path, major, minor = found
        with open(path, "rb") as f:
            image = f.read()
        data = (major + "-" + minor).encode("ascii") + SEPARATOR + image
        self.log_message("h=%s f=%s id=%s: %s (%s-%s, %d bytes)", hardware, firmware, serial,
                         os.path.basename(path), major, minor, len(image))
        self.send_body(200, page("<span>" + base64.b64encode(data).decode("ascii") + "</span>\n"))

    def log_message(self, format, *args):
        print("update server: %s %s" % (self.address_string(), format % args), flush=True)


class Server(ThreadingHTTPServer):

    def handle_error(self, request, client_address):
        print("update server: %s: %s" % (client_address[0], sys.exc_info()[1]), flush=True)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the vendor's firmware update server.")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--firmware-dir", required=True)
    parser.add_argument("--state-dir", default="target/update-server")
    args = parser.parse_args()

    state_dir = os.path.abspath(args.state_dir)
    cert, key, store, hosts = make_certificate(state_dir)

    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)

    Handler.firmware_dir = os.path.abspath(args.firmware_dir)
    server = Server((args.host, args.port), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True,
                                        do_handshake_on_connect=False)

    print("update server: firmware dir " + Handler.firmware_dir, flush=True)
    print("update server: certificate " + cert, flush=True)
    print("update server: truststore " + store + " (JKS, password " + STORE_PASSWORD + ")", flush=True)
    print("update server: hosts file " + hosts, flush=True)
    print("update server: app JVM -Djdk.net.hosts.file=" + hosts
          + " -Djavax.net.ssl.trustStore=" + store
          + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD, flush=True)
    print("update server: listening on https://%s:%d/ as %s" % (args.host, args.port, HOST_NAME), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
