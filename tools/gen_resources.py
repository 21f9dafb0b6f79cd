#!/usr/bin/env python3
"""Writes the binary resources under src/main/resources: blank placeholder images (plain shapes)
and tiny MIDI files. Run from the repository root: python3 tools/gen_resources.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(path, w, h, fill, border=None, alpha=True):
    """A w x h RGBA picture of one colour, with an optional 2-pixel frame of another."""
    rows = []
    for y in range(h):
        row = bytearray([0])
        for x in range(w):
            c = fill
            if border is not None and (x < 2 or y < 2 or x >= w - 2 or y >= h - 2):
                c = border
            row += bytes([(c >> 16) & 255, (c >> 8) & 255, c & 255, (c >> 24) & 255 if alpha else 255])
        rows.append(bytes(row))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0)) \
        + chunk(b"IDAT", zlib.compress(b"".join(rows))) + chunk(b"IEND", b"")
    write(path, data)


def midi(path, note):
    """A one-track MIDI file playing one short note."""
    track = bytes([0x00, 0x90, note, 0x60, 0x30, 0x80, note, 0x40, 0x00, 0xFF, 0x2F, 0x00])
    write(path, b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)


def write(path, data):
    path = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


# splash screens
png("/gameLogo.png", 240, 320, 0xFF203060, 0xFFFFFFFF)
png("/soundAsk.png", 240, 60, 0xFF606060, 0xFFFFFF00)
png("/xlogo2.png", 120, 60, 0xFFC03030, 0xFFFFFFFF)
png("/xlogo3.png", 120, 60, 0xFF30C030, 0xFFFFFFFF)
png("/xlogo4.png", 120, 60, 0xFF3030C0, 0xFFFFFFFF)
midi("/sound1.mid", 60)
