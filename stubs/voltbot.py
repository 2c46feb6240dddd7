#!/usr/bin/env python3
"""Stand-in for the VoltBot power unit.

The power unit is a device: it is not rebuilt. This plain stand-in takes its
place for the app's start command and its tests, so that the project's code
(VoltBot_UDP_Service and the screens) can run. It is written from what the
app's code sends and parses. Python 3 standard library only.

    python3 stubs/voltbot.py [--host 127.0.0.1] [--port 3358] [--hardware 0x80c0]
                             [--firmware 0x00010000] [--serial 1,2,3]
                             [--date 20220304] [--on 1,3]

Frames (both ways): 0xAA, code, payload length (2 bytes, low first),
payload, checksum (low 8 bits of the payload's byte sum), 0x0E. Values in
replies are 32-bit little-endian integers. Channels are 0..3 on the wire.

Handshake: the n-th empty datagram of a client (address and port) is answered
with code n (0..3): 0 "VoltRobot-" + protocol date, 1 hardware code,
2 firmware version, 3 serial (three integers). The count starts again at 0
when no empty datagram came from that client for a second.

Commands (payload bytes -> reply payload):
  40 ch, on(1)/off(0), 0, 0                      -> empty; switches the channel
  41 ch, mode, [V lo, V hi, [I lo, I hi]]        -> empty; mode 1 sets the voltage,
                                                    mode 2 voltage and current limit
  43 ch, charger type (0 USB, 1 QC, 2 PD), 0, 0  -> empty; the quick-charge flag
  53 ip\\0 netmask\\0 gateway\\0, or 4 zeros (DHCP) -> empty
  54 ssid\\0 [password\\0]                         -> empty; "joins": the IP becomes
                                                    the static IP, else --host
  b5 0,0,0,0        -> switch states[4]
  b6 0,0,0,0        -> modes[4], quick-charge[4], set voltages[4] (1/100 V),
                       current limits[4] (1/100 A)
  b0 4,0,0,0        -> currents[4] (1/100 A), voltages[4] (1/100 V)
  b1 ch, type (0 voltage, else current), timeType (0..3), 0
                    -> ch, type, timeType, 0, count, count samples (oldest first)
  b8 0,0,0,0        -> the IP text it holds (empty until a join)
  45 0 (enter update state) / 1 (leave), 0, 0, 0  -> transfer status
  a0 major, minor, packet count, packet size (4 x int32) -> transfer status
  a1 0,0,0,0        -> transfer status: byte 0 = 0 when ready (update state and
                       announced), bytes 1-3 = packets received (from 0 on)
  a2 index, announced length (2 x int32), data     -> transfer status
  anything else (42, 44, 46, 47, 48, 4a, 4b, 4c, 51, 52, 8b, 91 ...)
                    -> empty; the payload is remembered
Start state: each channel off (unless named by --on), mode 2, 5.00 V,
3.00 A (the app's default entries), quick-charge flag 0.
Readings: a channel that is on reads its set voltage and 2/5 of its current
limit; off reads 0. Curve samples are taken from the readings every 0.1 s,
1 s, 1 min and 10 min (timeType 0..3), the last 60, 60, 60 and 144 kept (the
charts' point counts); they start filled with the readings of the start state.

One line per datagram goes to stdout: code, payload in hex (the first 16
bytes of one longer than 64), what changed.
"""
import argparse
import hashlib
import socket
import struct
import time
from collections import deque

PERIODS = (0.1, 1.0, 60.0, 600.0)   # seconds per curve sample, by timeType
LENGTHS = (60, 60, 60, 144)         # samples kept, by timeType
CHANNELS = 4


def frame(code, payload=b""):
    n = len(payload)
    return bytes([0xAA, code, n & 0xFF, n >> 8]) + payload + bytes([sum(payload) & 0xFF, 0x0E])


def unframe(data):
    """(code, payload) of a well-formed frame, else None."""
    if len(data) < 6 or data[0] != 0xAA or data[-1] != 0x0E:
        return None
    n = data[2] | data[3] << 8
    if len(data) != n + 6 or data[4 + n] != sum(data[4:4 + n]) & 0xFF:
        return None
    return data[1], data[4:4 + n]


def ints(*values):
    return struct.pack("<%dI" % len(values), *values)


def hundredths(v):
    return "%d.%02d" % (v // 100, v % 100)


class Unit:
    def __init__(self, args):
        self.args = args
        self.on = [0] * CHANNELS
        for c in args.on:
            self.on[c - 1] = 1
        self.modes = [2] * CHANNELS        # 2: voltage and current limit
        self.quick = [0] * CHANNELS
        self.volts = [500] * CHANNELS      # 5.00 V, the app's default entry
        self.limits = [300] * CHANNELS     # 3.00 A, the app's default entry
        self.remembered = {}               # code -> last payload
        self.static_ip = ""
        self.ip = ""
        self.update = False
        self.announce = None               # (major, minor, packets, size)
        self.packets = {}
        self.image = b""                   # the received firmware image, once complete
        self.t0 = time.monotonic()
        self.ticks = [0] * len(PERIODS)
        # curves[ch][timeType] = (voltages, currents)
        self.curves = [[(deque(maxlen=n), deque(maxlen=n)) for n in LENGTHS] for _ in range(CHANNELS)]
        for ch in range(CHANNELS):
            for k, n in enumerate(LENGTHS):
                self.sample(ch, k, n)

    def reading(self, ch):
        """(current, voltage) of a channel in hundredths."""
        if not self.on[ch]:
            return 0, 0
        return self.limits[ch] * 2 // 5, self.volts[ch]

    def sample(self, ch, k, count):
        current, voltage = self.reading(ch)
        vs, cs = self.curves[ch][k]
        for _ in range(count):
            vs.append(voltage)
            cs.append(current)

    def advance(self):
        """Adds the curve samples due since the last call."""
        elapsed = time.monotonic() - self.t0
        for k, period in enumerate(PERIODS):
            tick = int(elapsed / period)
            count = min(tick - self.ticks[k], LENGTHS[k])
            self.ticks[k] = tick
            if count > 0:
                for ch in range(CHANNELS):
                    self.sample(ch, k, count)

    def received(self):
        n = 0
        while n in self.packets:
            n += 1
        return n

    def status(self):
        ready = 0 if self.update and self.announce else 1
        return bytes([ready]) + self.received().to_bytes(3, "little")

    def handle(self, code, p):
        """Applies one command; returns (reply payload, note)."""
        q = p + bytes(12)   # fixed fields of a short payload read as 0
        ch = q[0]
        if code == 0x40:
            self.on[ch] = 1 if q[1] else 0
            return b"", "channel %d %s" % (ch + 1, "on" if self.on[ch] else "off")
        if code == 0x41:
            self.modes[ch] = q[1]
            if q[1] in (1, 2):
                self.volts[ch] = q[2] | q[3] << 8
            if q[1] == 2:
                self.limits[ch] = q[4] | q[5] << 8
            return b"", "channel %d mode %d, set %s V, limit %s A" % (
                ch + 1, q[1], hundredths(self.volts[ch]), hundredths(self.limits[ch]))
        if code == 0x43:
            self.quick[ch] = q[1]
            return b"", "channel %d charger type %d" % (ch + 1, q[1])
        if code == 0x53:
            fields = p.split(b"\0")
            self.static_ip = fields[0].decode("ascii", "replace") if len(fields) >= 3 else ""
            self.remembered[code] = p
            return b"", "static IP %s" % (self.static_ip or "off (DHCP)")
        if code == 0x54:
            fields = p.split(b"\0")
            self.remembered[code] = p
            self.ip = self.static_ip or self.args.host
            return b"", "join network %r (password %d bytes), IP now %s" % (
                fields[0].decode("utf-8", "replace"), len(fields[1]) if len(fields) > 2 else 0, self.ip)
        if code == 0xb5:
            return ints(*self.on), "switch states %s" % self.on
        if code == 0xb6:
            return (ints(*self.modes, *self.quick, *self.volts, *self.limits),
                    "modes %s quick %s volts %s limits %s" % (self.modes, self.quick, self.volts, self.limits))
        if code == 0xb0:
            readings = [self.reading(c) for c in range(CHANNELS)]
            currents = [r[0] for r in readings]
            voltages = [r[1] for r in readings]
            return ints(*currents, *voltages), "currents %s voltages %s" % (currents, voltages)
        if code == 0xb1:
            kind, time_type = q[1], q[2]
            samples = []
            if ch < CHANNELS and time_type < len(PERIODS):
                samples = list(self.curves[ch][time_type][0 if kind == 0 else 1])
            return (bytes([ch, kind, time_type, 0]) + ints(len(samples), *samples),
                    "curve channel %d %s timeType %d: %d samples, last %s" % (
                        ch + 1, "voltage" if kind == 0 else "current", time_type, len(samples),
                        hundredths(samples[-1]) if samples else "-"))
        if code == 0xb8:
            return self.ip.encode("ascii"), "IP %r" % self.ip
        if code == 0x45:
            self.update = q[0] == 0
            return self.status(), "update state %s" % ("entered" if self.update else "left")
        if code == 0xa0:
            self.announce = struct.unpack("<4I", q[:16])
            self.packets = {}
            return self.status(), "announce major %08x minor %08x, %d packets of %d bytes" % self.announce
        if code == 0xa1:
            return self.status(), "status ready=%d, %d packets received" % (self.status()[0], self.received())
        if code == 0xa2:
            index, length = struct.unpack("<2I", q[:8])
            self.packets[index] = p[8:]
            note = "packet %d, announced %d, %d data bytes; %d received" % (
                index, length, len(p) - 8, self.received())
            if self.announce and self.received() == self.announce[2]:
                self.image = b"".join(self.packets[i] for i in range(self.announce[2]))
                note += "; image complete: packets 0-%d, %d bytes, sha256 %s" % (
                    self.announce[2] - 1, len(self.image), hashlib.sha256(self.image).hexdigest())
            return self.status(), note
        self.remembered[code] = p
        return b"", "remembered"


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the VoltBot power unit (UDP).")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=3358)
    parser.add_argument("--hardware", type=lambda s: int(s, 0), default=0x80c0,
                        help="hardware code, e.g. 0x8080, 0x80a0, 0x80c0")
    parser.add_argument("--firmware", type=lambda s: int(s, 0), default=0x00010000,
                        help="firmware version (one 32-bit integer)")
    parser.add_argument("--serial", type=lambda s: [int(x, 0) for x in s.split(",")], default=[1, 2, 3],
                        help="serial number: three integers, e.g. 1,2,3")
    parser.add_argument("--date", default="20220304", help="protocol date, up to eight digits")
    parser.add_argument("--on", type=lambda s: [int(x) for x in s.split(",") if x], default=[],
                        help="channels (1-4) switched on at the start, e.g. 1,3")
    args = parser.parse_args()
    if len(args.serial) != 3 or len(args.date) > 8 or not args.date.isdigit():
        parser.error("--serial takes three integers, --date up to eight digits")

    hello = [b"VoltRobot-" + args.date.encode("ascii"), ints(args.hardware),
             ints(args.firmware), ints(*args.serial)]
    unit = Unit(args)
    clients = {}   # address -> (empty datagrams answered, time of the last one)
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind((args.host, args.port))
    sock.settimeout(0.05)
    print("voltbot stand-in on %s:%d, hardware %08x, firmware %08x, serial %s"
          % (args.host, args.port, args.hardware, args.firmware,
             " ".join("%08x" % s for s in args.serial)), flush=True)
    while True:
        try:
            data, addr = sock.recvfrom(65535)
        except socket.timeout:
            unit.advance()
            continue
        unit.advance()
        now = time.monotonic()
        if not data:
            count, last = clients.get(addr, (0, 0.0))
            if now - last > 1.0:
                count = 0
            clients[addr] = (count + 1, now)
            sock.sendto(frame(count % 4, hello[count % 4]), addr)
            print("-- empty datagram %d from %s:%d -> reply code %d %s"
                  % (count + 1, addr[0], addr[1], count % 4, hello[count % 4].hex()), flush=True)
            continue
        parsed = unframe(data)
        if parsed is None:
            print("?? not a frame from %s:%d: %s" % (addr[0], addr[1], data.hex()), flush=True)
            continue
        code, payload = parsed
        try:
            reply, note = unit.handle(code, payload)
        except (IndexError, struct.error) as e:
            reply, note = b"", "not understood (%s)" % e
        sock.sendto(frame(code, reply), addr)
        shown = payload.hex() if len(payload) <= 64 else payload[:16].hex() + "...(%d bytes)" % len(payload)
        print("%02x %s  %s" % (code, shown, note), flush=True)


if __name__ == "__main__":
    try:
        main()
    except KeyboardInterrupt:
        pass
