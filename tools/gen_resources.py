#!/usr/bin/env python3
"""Writes the binary resources under src/main/resources: blank placeholder images (plain shapes)
and tiny MIDI files. Run from the repository root: python3 tools/gen_resources.py"""
import math, os, struct, subprocess, zlib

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




def font(path, chars, cell=7, height=13):
    """/font.dat for BitmapFont.load, type 1: each glyph as runs of lit pixels, one run a row segment."""
    chars = sorted(set(chars) - {" "})
    cmd = ["convert", "-size", "%dx%d" % (cell * len(chars), height), "xc:black", "+antialias",
           "-font", "DejaVu-Sans-Mono-Bold", "-pointsize", "11", "-fill", "white"]
    for i, c in enumerate(chars):
        cmd += ["-annotate", "+%d+10" % (i * cell), c.replace("%", "%%").replace("\\", "\\\\")]
    pixels = subprocess.run(cmd + ["-depth", "8", "gray:-"], capture_output=True, check=True).stdout
    width = cell * len(chars)
    out = struct.pack(">BH", 1, len(chars)) + b"".join(struct.pack(">H", ord(c)) for c in chars)
    out += struct.pack(">hhi", 0, height, 0xFFFFFF) + bytes([cell]) * len(chars) + b"\x00"
    for i in range(len(chars)):
        runs = []
        for y in range(height):
            x = 0
            while x < cell:
                if pixels[y * width + i * cell + x] > 110:
                    start = x
                    while x < cell and pixels[y * width + i * cell + x] > 110:
                        x += 1
                    runs.append((y * cell + start, x - start))
                else:
                    x += 1
        out += bytes([len(runs)]) + b"".join(bytes([o, n]) for o, n in runs)
    write(path, out)


def ints(values):
    """An int array as ArrayReader.readIntArray reads it after its count: s16 n, n x s32."""
    return struct.pack(">h", len(values)) + b"".join(struct.pack(">i", v) for v in values)


def ints2d(rows):
    return struct.pack(">h", len(rows)) + b"".join(ints(r) if r else struct.pack(">h", 0) for r in rows)


def ints3d(tables):
    return struct.pack(">h", len(tables)) + b"".join(ints2d(t) if t else struct.pack(">h", 0) for t in tables)


def sprite(path, frames=340):
    """Sprite.loadData: 3 modules of 24x16 stacked in a 24x48 image; every frame draws the three as one
    figure standing on its anchor; sequence i shows frame i for 4 ticks; no variants."""
    out = b"\x00" + struct.pack(">H", 3) + struct.pack(">3h", 0, 0, 0) + struct.pack(">3h", 0, 16, 32) \
        + struct.pack(">3h", 24, 24, 24) + struct.pack(">3h", 16, 16, 16)
    out += struct.pack(">H", frames) + bytes([3]) * frames
    n = 3 * frames
    out += struct.pack(">H", n) + struct.pack(">%dh" % n, *([-12] * n)) \
        + struct.pack(">%dh" % n, *([-48, -32, -16] * frames)) + bytes([0, 1, 2] * frames) + bytes(n)
    out += struct.pack(">H", frames) + bytes([1]) * frames
    out += struct.pack(">H", frames) + bytes(frames) + bytes(frames) \
        + struct.pack(">%dh" % frames, *range(frames)) + bytes([4]) * frames + bytes(frames)
    out += struct.pack(">H", 0)
    write(path, out)


class Sheet:
    """A sprite in the layout Sprite.loadData reads, with its own image: each module is a plain rectangle
    (a fill colour, None for a see-through one, and an optional darker bottom row or frame); a frame is a
    list of parts (dx, dy, w, h, fill[, edge]) placed from the anchor; sequence i shows frame i for 4 ticks
    unless set otherwise. Every size and place in the image is even, so map type 2 can halve it."""

    def __init__(self, frames=340):
        self.modules = []
        self.frames = [[] for _ in range(frames)]
        self.seqs = [[(i, 4)] for i in range(frames)]

    def module(self, w, h, fill, edge=None):
        key = (w, h, fill, edge)
        if key not in self.modules:
            self.modules.append(key)
        return self.modules.index(key)

    def frame(self, i, parts):
        self.frames[i] = [(dx, dy, self.module(w, h, fill, *edge)) for dx, dy, w, h, fill, *edge in parts]

    def write(self, data_res, image_res):
        width = max(64, max(w for w, _, _, _ in self.modules))
        places, x, y, row = [], 0, 0, 0
        for w, h, _, _ in self.modules:
            if x + w > width:
                x, y, row = 0, y + row, 0
            places.append((x, y))
            x += w + (w & 1)
            row = max(row, h + (h & 1))
        height = y + row
        pixels = [[0] * width for _ in range(height)]
        for (w, h, fill, edge), (mx, my) in zip(self.modules, places):
            for yy in range(h):
                for xx in range(w):
                    c = fill
                    if edge is not None and (yy == h - 1 or (edge[0] == "frame" and (xx in (0, w - 1) or yy == 0))):
                        c = edge[1]
                    pixels[my + yy][mx + xx] = 0 if c is None else 0xFF000000 | c
        png_pixels("/res/%d" % image_res, width, height, pixels)
        n = len(self.modules)
        out = b"\x00" + struct.pack(">H", n) + struct.pack(">%dh" % n, *[p[0] for p in places]) \
            + struct.pack(">%dh" % n, *[p[1] for p in places]) + struct.pack(">%dh" % n, *[m[0] for m in self.modules]) \
            + struct.pack(">%dh" % n, *[m[1] for m in self.modules])
        parts = [p for f in self.frames for p in f]
        out += struct.pack(">H", len(self.frames)) + bytes(len(f) for f in self.frames)
        out += struct.pack(">H", len(parts)) + b"".join(struct.pack(">h", p[0]) for p in parts) \
            + b"".join(struct.pack(">h", p[1]) for p in parts) + bytes(p[2] for p in parts) + bytes(len(parts))
        entries = [e for q in self.seqs for e in q]
        out += struct.pack(">H", len(self.seqs)) + bytes(len(q) for q in self.seqs)
        out += struct.pack(">H", len(entries)) + bytes(2 * len(entries)) \
            + b"".join(struct.pack(">h", f) for f, _ in entries) + bytes(t for _, t in entries) + bytes(len(entries))
        out += struct.pack(">H", 0)
        write("/res/%d" % data_res, out)


def png_pixels(path, w, h, pixels):
    """A w x h RGBA picture from rows of 0xAARRGGBB values."""
    rows = b"".join(b"\x00" + b"".join(bytes([(c >> 16) & 255, (c >> 8) & 255, c & 255, (c >> 24) & 255])
                                       for c in r) for r in pixels)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    write(path, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


DIR_X = [0, 1, 1, 1, 0, -1, -1, -1]     # facing 0 up, then clockwise
DIR_Y = [-1, -1, 0, 1, 1, 1, 0, -1]
DARK = 0x212121

# Sequences of the figure sheets (sprites 0, 3 and 4), by facing f: the figure standing 8+f, crouching 16+f;
# the see-through upper layer (it only gives the code the head, body and leg heights and the muzzle)
# idle 24+f, firing with a muzzle flash 32+f, crouched firing 40+f, reloading with an ammo box above the
# head 48+f, crouched reloading 56+f; falling 64+f (then lying, frame 72).
STAND, CROUCH, UPPER, FIRE, CROUCH_FIRE, RELOAD, CROUCH_RELOAD, FALL = 8, 16, 24, 32, 40, 48, 56, 64
# res 13, in the order advanceLevel step 3 reads it (None: read and dropped)
ANIMATION_TABLES = [
    STAND, STAND, STAND, STAND, STAND, STAND, CROUCH, CROUCH, CROUCH,   # dash attack hit idle walk run crouchRun crouchIdle crouchWalk
    UPPER, UPPER, RELOAD, CROUCH_RELOAD, UPPER, None, UPPER,          # default stand reload crouchReload shoot - guard
    FIRE, CROUCH_FIRE, UPPER, FIRE, CROUCH_FIRE, RELOAD, CROUCH_RELOAD,  # slot crouchSlot slotRun crouchSlotRun crouchSlotAlt reloadSlot crouchReloadSlot
    UPPER, None, FIRE, CROUCH_FIRE, RELOAD, CROUCH_RELOAD, UPPER, None,  # slotWalk - slotAim slotAimAlt aimReload crouchAimReload slotAltWalk -
    FIRE, CROUCH_FIRE, FALL, FALL, UPPER, None,                       # slotAimWalk crouchAimWalk loot lootCrouch death -
    "effect", STAND, STAND, STAND, CROUCH, "rally",                   # effect gather hurt stun throw (up to cover) rally
    FALL, STAND, STAND, STAND]                                        # carry die gather collect


def figure_sheet(body, legs, head):
    """A soldier in three colours; the standing figure lists legs, body, head, gun (the code reads the legs'
    height first), the crouching one head, body, legs, gun."""
    sheet = Sheet()
    for f in range(8):
        gun = (-3 + 12 * DIR_X[f], -29 + 10 * DIR_Y[f], 6, 6, DARK)
        stand = [(-8, -10, 16, 10, legs), (-10, -34, 20, 24, body, ("under", DARK)), (-5, -46, 10, 12, head), gun]
        crouch = [(-5, -32, 10, 12, head), (-10, -20, 20, 14, body, ("under", DARK)), (-10, -6, 20, 6, legs),
                  (gun[0], -17 + 6 * DIR_Y[f], 6, 6, DARK)]
        clear = [(-5, -46, 10, 12, None), (-10, -34, 20, 24, None), (-8, -10, 16, 10, None)]
        flash = (-3 + 20 * DIR_X[f], -29 + 16 * DIR_Y[f], 6, 6, 0xFFEB3B)
        sheet.frame(STAND + f, stand)
        sheet.frame(CROUCH + f, crouch)
        sheet.frame(UPPER + f, clear + [gun[:4] + (None,)])
        sheet.frame(FIRE + f, clear + [flash])
        sheet.frame(CROUCH_FIRE + f, clear + [(flash[0], -17 + 12 * DIR_Y[f], 6, 6, 0xFFEB3B)])
        sheet.frame(RELOAD + f, clear + [(-4, -58, 8, 6, 0xFFC107, ("frame", DARK))])
        sheet.frame(CROUCH_RELOAD + f, clear + [(-4, -44, 8, 6, 0xFFC107, ("frame", DARK))])
        sheet.seqs[FALL + f] = [(CROUCH + f, 4), (72, 8)]
    sheet.frame(72, [(-22, -10, 12, 10, head), (-10, -12, 24, 12, body), (14, -10, 10, 8, legs)])
    sheet.frame(297, [(-22, -10, 12, 10, 0x757575), (-10, -12, 24, 12, 0x616161), (14, -10, 10, 8, 0x757575)])
    sheet.frames[0] = list(sheet.frames[STAND + 4])
    sheet.frames[268] = sheet.frames[269] = list(sheet.frames[STAND + 4])
    sheet.frame(335, [(-2, -14, 4, 10, 0xFFEB3B), (-2, -2, 4, 4, 0xFFEB3B)])      # alarmed: "!"
    sheet.frame(336, [(-4, -12, 8, 8, 0xFFFFFF, ("frame", DARK))])                 # suspicious
    return sheet


def hud_sheet():
    """Sprite 7: the on-foot HUD at the bottom left (panel, ammunition column, weapon buttons, the other
    weapons' marks), the soft key marks, and the marks of the menus."""
    sheet = Sheet()
    panel, edge = 0x263238, ("frame", 0x90A4AE)
    button = lambda colour: [(2, 18, 24, 12, colour, ("frame", DARK))]
    sheet.frame(0, [(0, 0, 28, 32, panel, edge)])
    sheet.frame(1, [(0, 0, 4, 10, 0xFFFFFF), (6, 0, 4, 10, 0xFFFFFF)])                  # right soft: pause
    sheet.frame(2, [(0, 0, 20, 3, 0xFFD54F, ("under", 0x5D4037))])                        # a round left
    sheet.frame(3, button(0xC8A165))                                                    # rifle
    sheet.frame(10, button(0x9E9D24))                                                   # machine gun
    sheet.frame(12, [(8, 18, 12, 12, 0x558B2F, ("frame", DARK))])                      # grenades
    sheet.frame(11, button(0x9E9E9E))
    sheet.frame(17, button(0x78909C))                                                   # manning a gun
    sheet.frame(28, [(8, 18, 12, 12, 0xFFFFFF, ("frame", DARK))])                      # unarmed / close fight
    sheet.frame(8, [(0, 0, 28, 3, 0x37474F, ("under", 0x263238))])                      # an empty slot of the column
    sheet.frame(9, [(0, 0, 28, 2, 0x90A4AE)])
    sheet.frame(14, [(0, 0, 8, 3, 0x558B2F, ("under", DARK))])
    sheet.frame(15, [(0, 0, 10, 6, 0x9E9E9E)])
    for frame, colour in ((13, 0xC8A165), (4, 0x9E9D24), (6, 0x558B2F), (5, 0x9E9E9E), (16, 0x78909C)):
        sheet.frame(frame, [(0, 0, 16, 8, colour, ("frame", DARK))])                    # the weapons not in hand
    sheet.frame(7, [(0, 0, 8, 2, 0xFFFFFF), (0, 4, 8, 2, 0xFFFFFF)])                    # left soft switches
    sheet.frame(18, [(0, 0, 10, 10, 0x66BB6A, ("frame", DARK))])                       # left soft: act
    sheet.frame(19, [(0, 0, 10, 8, 0xFFFFFF)])                                          # message: press 5
    for frame, colour in ((37, 0x66BB6A), (38, 0x66BB6A), (39, 0xEF5350), (40, 0xEF5350)):
        sheet.frame(frame, [(-6, -6, 12, 12, colour, ("frame", DARK))])                # menu soft keys
    sheet.frame(43, [(-4, -4, 8, 8, 0xFFFFFF)])
    sheet.frame(44, [(-4, -4, 8, 8, 0xFFFFFF)])
    sheet.frame(45, [(0, 0, 10, 10, 0x42A5F5)])                                         # saved
    sheet.frame(46, [(-8, -16, 16, 16, 0x78909C, ("frame", DARK))])                    # a gun post
    return sheet


def marker_sheet():
    """Sprite 5: the aim cross (white on the body, red on the head), the target brackets (their box is also
    the scope's head and body zones), the air strike's cursor, reticle and target marks."""
    sheet = Sheet()
    cross = lambda c, r: [(-r, -1, 2 * r, 2, c), (-1, -r, 2, 2 * r, c)]
    corners = lambda c: [(-16, -48, 8, 2, c), (-16, -48, 2, 8, c), (8, -48, 8, 2, c), (14, -48, 2, 8, c),
                         (-16, -2, 8, 2, c), (-16, -8, 2, 8, c), (8, -2, 8, 2, c), (14, -8, 2, 8, c)]
    sheet.frame(0, cross(0xFFFFFF, 6))
    sheet.frame(26, cross(0xFF1744, 6))
    sheet.frame(1, [(-4, -4, 8, 8, 0xFFEB3B, ("frame", DARK))])
    sheet.frame(14, corners(0x76FF03))
    sheet.frame(15, corners(0xB0BEC5))
    sheet.frame(21, [(-6, 0, 12, 8, 0xFFC107, ("frame", DARK))])                        # empty: reload
    sheet.frame(22, [(-8, -8, 16, 2, 0xFFEB3B), (-8, 6, 16, 2, 0xFFEB3B), (-8, -6, 2, 12, 0xFFEB3B), (6, -6, 2, 12, 0xFFEB3B)])
    sheet.frame(23, [(-6, -6, 12, 12, 0xFF1744, ("frame", 0xFFFFFF))])
    sheet.frame(24, [(-40, -1, 28, 2, 0xFFFFFF), (12, -1, 28, 2, 0xFFFFFF), (-1, -40, 2, 28, 0xFFFFFF), (-1, 12, 2, 28, 0xFFFFFF)])
    sheet.frame(25, [(-10, -10, 20, 2, 0xFF1744), (-10, 8, 20, 2, 0xFF1744), (-10, -8, 2, 16, 0xFF1744),
                     (8, -8, 2, 16, 0xFF1744), (-2, -2, 4, 4, 0xFF1744)])
    for frame in (28, 29, 30, 31):
        sheet.frame(frame, [(-4, -4, 8, 8, 0xFFEB3B)])
    return sheet


def effect_sheet():
    """Sprite 8: hit marks (sequence 16 a hit, 17 a hard hit, 0 a shot into the ground) and the arrow under
    the player towards the current objective (frames 40-55, by the sixteen directions; 34 none)."""
    sheet = Sheet()
    sheet.frame(60, [(-3, -3, 6, 6, 0xB0BEC5)])
    sheet.frame(61, [(-2, -2, 4, 4, 0x9E9E9E)])
    sheet.frame(62, [(-4, -4, 8, 8, 0xE53935)])
    sheet.frame(63, [(-2, -2, 4, 4, 0xB71C1C)])
    sheet.frame(64, [(-6, -6, 12, 12, 0xE53935, ("frame", 0xFFEB3B))])
    sheet.seqs[0] = [(60, 3), (61, 3)]
    sheet.seqs[16] = [(62, 3), (63, 3)]
    sheet.seqs[17] = [(64, 3), (62, 3)]
    for d in range(16):
        a = math.pi * d / 8
        x, y = int(round(24 * math.sin(a))) & ~1, int(round(-14 * math.cos(a))) & ~1
        sheet.frame(40 + d, [(x - 3, y - 3, 6, 6, 0xFFEB3B, ("frame", DARK))])
    sheet.frame(34, [])
    return sheet


def explosion_sheet():
    """Sprite 9: an explosion (sequences 0 and 1): a flash, a fireball, smoke."""
    sheet = Sheet()
    sheet.frame(60, [(-8, -16, 16, 16, 0xFFEB3B)])
    sheet.frame(61, [(-18, -30, 36, 32, 0xFF6F00, ("frame", 0xFFEB3B))])
    sheet.frame(62, [(-20, -34, 40, 36, 0x616161)])
    sheet.seqs[0] = sheet.seqs[1] = [(60, 2), (61, 4), (62, 4)]
    return sheet


def scope_sheet():
    """Sprite 11: the sniper scope over the screen: black around a 120 x 120 window, a cross in it."""
    sheet = Sheet()
    sheet.frame(0, [(-120, -160, 240, 100, 0x000000), (-120, 60, 240, 100, 0x000000),
                    (-120, -60, 60, 120, 0x000000), (60, -60, 60, 120, 0x000000),
                    (-60, -1, 52, 2, 0x000000), (8, -1, 52, 2, 0x000000),
                    (-1, -60, 2, 52, 0x000000), (-1, 8, 2, 52, 0x000000)])
    return sheet


def portrait_sheet():
    """Sprite 15: the radio portrait of the message boxes (sequence 3) and the mark over a speaker in the
    world during a dialogue (sequence 0)."""
    sheet = Sheet()
    sheet.frame(3, [(-24, -24, 48, 48, 0x33691E, ("frame", 0xC5E1A5)), (-8, -16, 16, 16, 0xFFCC80),
                    (-14, 2, 28, 18, 0x558B2F), (-12, -20, 24, 6, 0x1B5E20)])
    sheet.frame(0, [(-10, -74, 20, 14, 0xFFFFFF, ("frame", DARK)), (-2, -60, 4, 4, 0xFFFFFF)])
    return sheet


def panel_sheet():
    """Sprite 10: the marks of the menus, the message boxes and the scope's health plate; the hit direction
    around the player (frames 50-57)."""
    sheet = Sheet()
    sheet.frame(0, [(0, 0, 200, 2, 0xFFFFFF)])
    sheet.frame(2, [(-120, -2, 240, 4, 0x607D8B)])
    sheet.frame(3, [(-5, -5, 10, 10, 0x66BB6A, ("frame", DARK))])                      # objective done
    sheet.frame(4, [(-5, -5, 10, 10, 0x455A64, ("frame", 0xB0BEC5))])                  # objective open
    sheet.frame(5, [(-6, 0, 12, 12, 0xFFD54F, ("frame", DARK))])                       # achievement won
    sheet.frame(6, [(-6, 0, 12, 12, 0x455A64, ("frame", 0xB0BEC5))])
    sheet.frame(15, [(-4, -3, 8, 6, 0xFFFFFF)])
    sheet.frame(17, [(-4, -3, 8, 6, 0xFFFFFF)])
    sheet.frame(19, [(-12, 2, 6, 8, 0xFFFFFF)])
    sheet.frame(31, [(-3, -5, 6, 10, 0x90A4AE)])
    sheet.frame(32, [(-4, -3, 8, 6, 0xFFFFFF)])
    sheet.frame(33, [(-4, -4, 8, 8, 0x66BB6A)])
    sheet.frame(42, [(6, 2, 20, 20, 0x66BB6A, ("frame", DARK))])
    sheet.frame(43, [(6, 2, 20, 20, 0x455A64, ("frame", DARK))])
    sheet.frame(23, [(-26, -26, 52, 52, 0x263238, ("frame", 0x90A4AE))])
    sheet.frame(24, [(-26, -26, 52, 52, 0x263238, ("frame", 0x90A4AE))])
    sheet.frame(30, [(0, 0, 84, 12, 0x263238, ("frame", 0x90A4AE))])                   # escort health plate
    for f in range(8):
        sheet.frame(50 + f, [(-3 + 18 * DIR_X[f], -27 + 18 * DIR_Y[f], 6, 6, 0xFF1744)])
    return sheet


def object_sheet():
    """Sprite 2: map objects: 0 a fuel drum, 1 a crate, 2 sandbags, 3 a truck, 4 a tent, 5 a tank."""
    sheet = Sheet()
    sheet.frame(0, [(-7, -18, 14, 18, 0xB71C1C, ("frame", DARK))])
    sheet.frame(1, [(-10, -16, 20, 16, 0x8D6E63, ("frame", 0x4E342E))])
    sheet.frame(2, [(-16, -10, 32, 10, 0xBCAAA4, ("frame", 0x6D4C41))])
    sheet.frame(3, [(-20, -24, 40, 24, 0x827717, ("frame", DARK)), (10, -30, 10, 8, 0x9E9D24)])
    sheet.frame(4, [(-18, -20, 36, 20, 0x689F38, ("frame", DARK))])
    sheet.frame(5, [(-22, -26, 44, 26, 0x33691E, ("frame", DARK)), (-8, -34, 16, 10, 0x558B2F), (8, -30, 18, 4, DARK)])
    return sheet


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


# Texts by id, [English, French]; '|' breaks a line, %s takes the version (205).
TEXTS = {
    1: ["Language", "Langue"],
    5: ["Quit", "Quitter"],
    # main menu entries: at most 13 characters, or the selected one (pushed left) runs into the marker
    6: ["New game", "Nouveau jeu"],
    7: ["More games", "Plus de jeux"],
    8: ["Paused", "Pause"],
    9: ["Mission failed", "Mission ratée"],
    10: ["Loading", "Chargement"],
    12: ["Continue", "Continuer"],
    14: ["Options", "Options"],
    16: ["Sound", "Son"],
    18: ["Objectives", "Objectifs"],
    28: ["First blood", "Premier sang"],
    29: ["Sharpshooter", "Tireur d'élite"],
    30: ["Two at once", "Deux d'un coup"],
    31: ["Three at once", "Trois d'un coup"],
    32: ["Demolition", "Démolition"],
    33: ["Untouched", "Intouchable"],
    34: ["Headhunter", "Chasseur de têtes"],
    35: ["Bombardier", "Bombardier"],
    36: ["Guardian angel", "Ange gardien"],
    37: ["Ghost", "Fantôme"],
    38: ["Survivor", "Survivant"],
    39: ["Veteran", "Vétéran"],
    40: ["Hero", "Héros"],
    41: ["Marksman", "Fine gâchette"],
    42: ["Saboteur", "Saboteur"],
    43: ["Commander", "Commandant"],
    44: ["Close call", "De justesse"],
    45: ["Quick hands", "Mains rapides"],
    46: ["Eagle eye", "Oeil de lynx"],
    47: ["Achievements", "Succès"],
    48: ["Achievement unlocked", "Succès débloqué"],
    61: ["Remaining", "Restants"],
    63: ["Enable sound?", "Activer le son ?"],
    64: ["Yes", "Oui"],
    65: ["No", "Non"],
    67: ["Press 5 to start", "Appuyez sur 5"],
    68: ["On", "Oui"],
    69: ["Off", "Non"],
    71: ["Markers", "Repères"],
    80: ["New objective", "Nouvel objectif"],
    81: ["Objective complete", "Objectif atteint"],
    82: ["Objective failed", "Objectif manqué"],
    84: ["Great shot!", "Beau tir !"], 85: ["Excellent!", "Excellent !"], 86: ["Perfect!", "Parfait !"],
    87: ["Good shot", "Bon tir"], 88: ["Nice", "Bien"], 89: ["Hit", "Touché"],
    90: ["Hit", "Touché"], 91: ["Grazed", "Éraflé"], 92: ["Barely", "De peu"],
    93: ["Rage!", "Rage !"], 94: ["Fury!", "Furie !"], 95: ["Unstoppable!", "Inarrêtable !"],
    96: ["Missed", "Raté"], 97: ["Wide", "À côté"], 98: ["Headshot!", "En pleine|tête !"],
    120: ["Level select", "Niveaux"],
    138: ["New game? Progress is lost.", "Tout recommencer ?"],
    139: ["Exit the game?", "Quitter le jeu ?"],
    179: ["Enemy north", "Ennemi au nord"],
    180: ["Enemy east", "Ennemi à l'est"],
    181: ["Enemy south", "Ennemi au sud"],
    182: ["Enemy west", "Ennemi à l'ouest"],
    183: ["Cover the convoy", "Couvrez le convoi"],
    203: ["About", "À propos"],
    204: ["Help", "Aide"],
    205: ["War game|Version %s", "Jeu de guerre|Version %s"],
    # help: lines fit the page (220 pixels), a page holds 14 lines; the scope starts page 2
    206: ["Arrows or 2 4 6 8: move.|1 3 7 9: move diagonally.|5 or fire: shoot, act.|"
          "Left soft key: switch|weapon or take cover.|0: reload.|Right soft key: pause.||"
          "Air strike: move the|crosshair and fire to|drop a marker.||||Scope: pan with the|"
          "arrows, 9 zooms, 0 finds|your unit, fire shoots|when zoomed.",
          "Flèches, 2 4 6 8 : bouger.|1 3 7 9 : en diagonale.|5 ou feu : tirer, agir.|"
          "Touche gauche : changer|d'arme ou se mettre à|couvert.|0 : recharger.|Touche droite : pause.||"
          "Frappe aérienne : visez|et tirez pour poser un|repère.|||Lunette : les flèches|"
          "visent, 9 zoome, 0 trouve|votre unité, feu tire en|zoom."],
    217: ["Mission complete", "Mission réussie"],
    218: ["Completed|", "Terminé|"],
    271: ["Game saved.|The left soft|key sends your|score at the|next message.", "Partie sauvée.|La touche gauche|envoie votre|score au prochain|message."],
    329: ["Send your score|now?", "Envoyer votre|score ?"],
    330: ["Send your score|(three sends)?", "Envoyer votre|score (trois|envois) ?"],
    272: ["Thank you!", "Merci !"],
    291: ["Top score", "Meilleur score"],
    314: ["Quit to the main menu?", "Retour au menu ?"],
    315: ["Play level? Progress lost.", "Jouer ? Progrès perdu."],
    316: ["Restart the level?", "Recommencer le niveau ?"],
    317: ["Restart", "Recommencer"],
    320: ["Game saved", "Partie sauvée"],
    331: ["Score sent.", "Score envoyé."],
    332: ["Sending failed.", "Échec de l'envoi."],
    333: ["Send", "Envoyer"],
    334: ["Back", "Retour"],
    335: ["Retry", "Réessayer"],
    336: ["Sent, 1 left", "Envoyé, reste 1"],
    337: ["Sent, 2 left", "Envoyé, reste 2"],
    338: ["Open link and quit?", "Ouvrir et quitter ?"],
}
LANGUAGES = [["English", "Language", "Select"], ["Français", "Langue", "Choisir"]]
TEXT_RESOURCE = 1000


def texts():
    """/hdr and one text resource a language, as Backend reads them."""
    hdr = bytes([len(LANGUAGES)])
    for lang, names in enumerate(LANGUAGES):
        hdr += struct.pack(">h", TEXT_RESOURCE + lang) + b"".join(utf(n) for n in names)
        count = max(TEXTS) + 1
        write("/res/%d" % (TEXT_RESOURCE + lang),
              struct.pack(">h", count) + b"".join(utf(TEXTS[i][lang] if i in TEXTS else "") for i in range(count)))
    write("/hdr", hdr)
    chars = set("".join(n for names in LANGUAGES for n in names))
    for pair in TEXTS.values():
        chars |= set("".join(pair))
    font("/font.dat", chars | set("0123456789:%/-+.,!?'\""))


# Resource numbers of level l: collision map 40+l, tile map 50+l, objects 60+l; texts 250+2l (name), 251+2l (briefing).
LEVELS = []          # per level: dict(map_type, flags, listed, scripts, collision, tiles, objects)
SPRITE_DATA = 16     # the one sprite layout every sprite id uses
SPRITE_IMAGE = 100   # + sprite id: its image
SHEET_DATA = 120     # + sprite id: the data of a sprite drawn by a sheet of its own
SPRITE_COLOURS = [0x2E7D32, 0x8D6E63, 0xFFEB3B, 0x9E9E9E, 0xC62828, 0xEF6C00, 0x6D4C41, 0xFFFFFF,
                  0x00BCD4, 0xAB47BC, 0xFFC107, 0x795548, 0x607D8B, 0x37474F, 0x90A4AE, 0x1565C0,
                  0x558B2F, 0x4E342E, 0xFF7043, 0x26A69A]
LEVEL_SPRITES = [0, 1, 2, 3, 4, 5, 6, 8, 9, 11, 12, 14, 16, 17, 18, 19]


def tables():
    # 12: main menu, pause menu, options (the last option is not shown)
    write("/res/12", ints([6, 12, 120, 14, 204, 203, 18, 47, 7]) + ints([12, 14, 18, 204, 47, 317, 5])
          + ints([1, 71, 16, 0]))
    # 13: the animation tables of PlayerUnit and Tile: sequences of the figure sheets by facing (the
    # leftover entries of a table repeat its first eight), sprite 10 frames by hit direction, sprite 8
    # frames by the sixteen directions
    tables13 = []
    for t in ANIMATION_TABLES:
        if t == "effect":
            tables13.append(ints([50 + f % 8 for f in range(32)]))
        elif t == "rally":
            tables13.append(ints([40 + d % 16 for d in range(32)]))
        else:
            tables13.append(ints([(t or STAND) + f % 8 for f in range(32)]))
    write("/res/13", b"".join(tables13))
    # 14: decorations, level scripts, levels, directions
    spawns = [[[30]]] + [[[s] for s in lv["scripts"]] for lv in LEVELS]
    rows = [[40 + l, 50 + l, 60 + l, lv["map_type"], 250 + 2 * l, 251 + 2 * l, lv["flags"], lv["listed"]]
            for l, lv in enumerate(LEVELS)]
    write("/res/14", ints([255, 255, 0, 0]) + ints3d(spawns) + ints2d(rows) + ints(list(range(8)))
          + ints([4, 5, 6, 7, 0, 1, 2, 3]) + ints([0, 3, 4, 3, 0, -3, -4, -3] * 2)
          + ints([-4, -3, 0, 3, 4, 3, 0, -3] * 2) + ints([0])
          + ints([0, 1, 1, 1, 0, -1, -1, -1]) + ints([-1, -1, 0, 1, 1, 1, 0, -1]))
    # 15: per sprite id: data, image, colour map, greyscale weights; bank types of sprite 0; sprites per map type
    # (the sheets below have their own data, 120 + id; enemies draw from a second bank, colour map 22)
    sheets = {0: figure_sheet(0x1E88E5, 0x0D47A1, 0xFFCC80), 2: object_sheet(), 3: figure_sheet(0xFFB300, 0x6D4C41, 0xFFCC80),
              4: figure_sheet(0xD32F2F, 0x4E342E, 0xFFAB91), 5: marker_sheet(), 7: hud_sheet(), 8: effect_sheet(),
              9: explosion_sheet(), 10: panel_sheet(), 11: scope_sheet(), 15: portrait_sheet()}
    write("/res/15", ints2d([[SHEET_DATA + i if i in sheets else SPRITE_DATA, SPRITE_IMAGE + i, 22 if i in (3, 4) else 0,
                              0x1E3B0B] for i in range(20)]) + ints([-1])
          + ints2d([[7, 10, 13, 15], LEVEL_SPRITES, LEVEL_SPRITES, LEVEL_SPRITES]))
    sprite("/res/%d" % SPRITE_DATA)
    for i, c in enumerate(SPRITE_COLOURS):
        if i in sheets:
            sheets[i].write(SHEET_DATA + i, SPRITE_IMAGE + i)
        else:
            png("/res/%d" % (SPRITE_IMAGE + i), 24, 48, 0xFF000000 | c, 0xFF000000)
    # resources 1 and 2: the menu background sprite 13
    sprite("/res/1")
    png("/res/2", 24, 48, 0xFF37474F)
    # colour maps of the level banks (22, 23 sprite 1; 35, 36 sprite 6; 26 sprite 16): none
    for res in (22, 23, 26, 35, 36):
        write("/res/%d" % res, ints([]))
    # sounds 6 to 11
    for sound in range(6, 12):
        midi("/res/%d" % sound, 60 + sound)
    # the image fonts 280 (metrics: height, first char, advances) and 281; their colour is what the
    # registered BitmapFont takes: 281 white, its variant 282 yellow (the highlight)
    write("/res/280", bytes([13, 32, 5]))
    png("/res/281", 1, 1, 0xFFFFFFFF)
    write("/res/282", ints([0xFFFFFF, 0xFFFF00]))
    # the main menu's image fonts 3 (metrics) and 4: the selected entry takes 4 itself, yellow (the
    # highlight), the others its variant 5, white
    write("/res/3", bytes([13, 32, 5]))
    png("/res/4", 1, 1, 0xFFFFFF00)
    write("/res/5", ints([0xFFFF00, 0xFFFFFF]))
    # /moregames: no page
    write("/moregames", b"\x00\x00")


def level_maps(l, rows):
    """Collision and tile maps of level l from rows of characters: '#' solid, '=' low cover,
    '%' destructible, anything else open. The tile layer shows the cell kind as a plain colour."""
    cells = {"#": 0, "=": 1, "%": 3}
    tiles = {"#": 6, "=": 7, "%": 9}
    w, h = len(rows[0]), len(rows)
    write("/res/%d" % (40 + l), struct.pack(">HH", w, h) + bytes(cells.get(c, 15) for r in rows for c in r))
    write("/res/%d" % (50 + l), struct.pack(">HHHH", w, h, 0xFFFF, 0xFFFF)
          + bytes(tiles.get(c, 0) for r in rows for c in r))


def h(*values):
    """Big-endian s16 values."""
    return struct.pack(">%dh" % len(values), *values)


def weapon(mode, kind, damage, auto_damage, clip, reach):
    return bytes([9, mode, kind, damage, auto_damage, 0, clip]) + h(reach)


def enemy_class(mode, hp, sprite_id, damage, speed, attack, sight):
    return bytes([3, mode, 1, 0xF8, 0xF8, 16, 16]) + h(hp) + bytes([sprite_id, damage, 10]) + h(0) + bytes([speed]) \
        + h(0, attack, attack + 30, sight, 50) + bytes([10, 10]) + h(100)


def unit(tag, health, speed, sprite_id, weapons):
    """The payload PlayerUnit.decode reads: tag, circle of 16, health, no regeneration, speed, sprite,
    no variants, three weapon slots (id, ammo), the aim sweep speeds."""
    slots = b"".join(bytes([w]) + h(ammo) for w, ammo in weapons + [(0xFF, 0)] * (3 - len(weapons)))
    return bytes([tag, 1, 0xF8, 0xF8, 16, 16]) + h(health) + bytes([0, 1, speed, sprite_id, 0xFF, 0xFF, 0xFF, 0xFF]) \
        + slots + h(256, 512, 256, 512)


def header(x, y, shots=6, facing=0, blast=40):
    """Record 5: start point, bank set 0, blast radius and strength of the air strike, markers + 1, facing."""
    return bytes([5, 0]) + h(x, y) + bytes([0]) + h(blast, 100) + bytes([shots, facing, 0]) + h(0)


def soldier(tag, x, y, kind, facing, flags, accuracy=50, flee=50, death_script=-1):
    """Record 4: an enemy of class kind; flags 1 awake (chases when it sees the player), 4 a threat to the
    escorted unit, 32 shows what it noticed over its head; accuracy, no grenades, never looks for cover, flee chance."""
    return bytes([4]) + h(tag, x, y) + bytes([kind, facing, flags, 0xFF, accuracy, 0, 0, flee]) + h(death_script) + b"\x00"


def objective(oid, kind, text, done_text, script_id, x, y, targets, fail_text=-1, fail_script=-1):
    return bytes([18]) + h(oid) + bytes([kind]) + h(text, done_text, fail_text, -1, script_id, fail_script, x, y) \
        + bytes([len(targets)]) + h(*targets)


def camera_path(points):
    """Record 20: waypoints (x, y, speed, script); the first waypoint's script starts with the level."""
    return bytes([20, len(points)]) + b"".join(h(*p) for p in points)


def decoration(x, y, sprite_id, frame):
    """Record 1: a map object drawn from a sprite frame."""
    return bytes([1]) + h(0, x, y) + bytes([sprite_id, frame, 0, 0])


def targets(points):
    """Record 22: the air strike's targets."""
    return bytes([22, len(points)]) + b"".join(h(*p) for p in points)


def escort(tag, x, y, health, sprite_id, points, death_script):
    """Record 16: a friendly unit that holds its fire and walks through points (x, y), running the
    given script when it dies."""
    return bytes([16]) + unit(tag, health, 1, sprite_id, [(0, 99)]) + bytes([0, 1, 20, 50, 10, death_script & 255]) \
        + h(x, y) + bytes([len(points)]) + b"".join(h(px, py, 0) + b"\x00" for px, py in points)


def op(fn, *args):
    """Native call fn with inline operands (an int is an s16, ('b', n) a byte); its results (1 + operands)
    are popped."""
    code = [25, fn]
    for a in args:
        code += [a[1] & 255] if isinstance(a, tuple) else list(h(a))
    return code + [8] * (1 + len(args))


def wait(ticks):
    """Waits; scripts run only in play, so one tick lasts until a message or dialogue is closed."""
    return [2] + list(struct.pack(">H", ticks)) + [45]


def grid(w, rows, features):
    """A map of w x rows cells walled round, with features (char, col, row, cols, rows) drawn in."""
    cells = [["#"] * w] + [["#"] + ["."] * (w - 2) + ["#"] for _ in range(rows - 2)] + [["#"] * w]
    for c, x, y, cw, ch in features:
        for yy in range(y, y + ch):
            for xx in range(x, x + cw):
                cells[yy][xx] = c
    return ["".join(r) for r in cells]


MISSION_COMPLETE = op(24, 10)       # game mode 10: level complete, then results and achievements
MISSION_FAILED = op(40)             # game mode 2: mission failed


def levels():
    """Level 0 on foot (map type 1), level 1 air strike (map type 2), level 2 sniper scope (map type 3)."""
    # shared by every level: the machine gun (id 1) and the rifle (id 0), the enemy soldier (class 0)
    write("/res/239", weapon(1, 1, 8, 8, 30, 120) + weapon(0, 0, 20, 20, 5, 150)
          + enemy_class(0, 40, 4, 5, 1, 150, 220))

    # level 0, on foot: two awake soldiers up the road, low walls to take cover behind; the rifle first
    # (the player starts on the second slot), 20 rounds in clips of 5; the machine gun's 10 never run out
    level_maps(0, grid(20, 40, [("=", 7, 11, 5, 1), ("#", 2, 14, 4, 4), ("=", 6, 21, 5, 1), ("=", 4, 25, 5, 1),
                                 ("=", 11, 25, 5, 1)]))
    # map objects along the walls, off the road up the middle: crate and sandbags at the top, a drum,
    # a tent, the truck by the start
    write("/res/60", bytes([2]) + unit(0, 100, 2, 0, [(1, 10), (0, 20)]) + header(120, 560)
          + decoration(40, 130, 2, 1) + decoration(270, 100, 2, 2) + decoration(285, 260, 2, 0)
          + decoration(55, 470, 2, 4) + decoration(265, 560, 2, 3)
          + soldier(0, 150, 290, 0, 4, 33, death_script=4) + soldier(1, 150, 160, 0, 4, 33)
          + objective(1, 1, 256, 257, 2, 150, 290, [0, 1]) + camera_path([(320, 1120, 1, 1)]))
    script(70, 1, op(15, 260, 150, 290) + wait(1) + op(10, 261, 262, ("b", 6)) + wait(1) + op(11, 1))
    script(71, 2, MISSION_COMPLETE)
    # the first soldier down: the game is saved, then the message that offers to send the score
    script(72, 4, op(41) + op(10, 261, 271, ("b", 6)) + wait(1))

    # level 1, air strike: the camera flies up the map; a vehicle at each target, a soldier beside it;
    # positions at twice the scale (the level halves them); five markers
    level_maps(1, grid(30, 100, [("=", 6, 60, 6, 1), ("#", 20, 30, 4, 4), ("=", 3, 20, 8, 1)]))
    write("/res/61", bytes([2]) + unit(0, 100, 2, 0, [(0, 99)]) + header(240, 1500, 6)
          + decoration(140, 1000, 2, 3) + decoration(340, 700, 2, 5) + decoration(220, 420, 2, 4)
          + soldier(0, 170, 1010, 0, 4, 0) + soldier(1, 370, 720, 0, 4, 0) + soldier(2, 250, 440, 0, 4, 0)
          + targets([(140, 990), (340, 690), (220, 410)])
          + objective(1, 5, 258, 257, 2, 240, 700, [], 263, 3)
          + camera_path([(240, 1260, 2, 1), (240, 800, 2, -1), (240, 360, 2, -1)]))
    script(80, 1, op(10, 261, 264, ("b", 6)) + wait(1) + op(11, 1))
    script(81, 2, MISSION_COMPLETE)
    script(82, 3, MISSION_FAILED)

    # level 2, sniper scope: the escorted unit walks up the map; enemies by its road (class 1 counts
    # them as a threat to it within 100 px); if it dies the mission fails; map objects by the walls, off its road
    level_maps(2, grid(30, 40, [("=", 8, 20, 5, 1), ("#", 18, 10, 4, 3), ("=", 20, 28, 4, 1)]))
    write("/res/62", bytes([2]) + unit(0, 100, 2, 0, [(0, 99)]) + header(200, 400)
          + bytes([3, 1, 1, 0xF8, 0xF8, 100, 16]) + h(40) + bytes([4, 4, 10]) + h(0) + bytes([1])
          + h(0, 140, 170, 220, 50) + bytes([10, 20]) + h(100)
          + decoration(50, 80, 2, 1) + decoration(60, 280, 2, 3) + decoration(430, 330, 2, 4)
          + decoration(420, 580, 2, 5)
          + escort(5, 120, 560, 100, 3, [(120, 400), (240, 260), (360, 120)], 3)
          + soldier(0, 230, 420, 1, 6, 4, death_script=5) + soldier(1, 180, 240, 1, 2, 5) + soldier(2, 340, 220, 1, 6, 5)
          + objective(1, 1, 259, 257, 2, 230, 420, [0, 1, 2]) + camera_path([(240, 1120, 1, 1)]))
    script(90, 1, op(15, 267, 230, 420) + wait(1) + op(10, 261, 266, ("b", 6)) + wait(1) + op(11, 1))
    script(91, 2, MISSION_COMPLETE)
    script(92, 3, MISSION_FAILED)
    # the first enemy down: the player goes down the hill and finishes on foot (map type 1)
    script(93, 5, op(16, 1))

    for l, map_type in enumerate([1, 2, 3]):
        LEVELS.append(dict(map_type=map_type, flags=0, listed=1, scripts=[70 + 10 * l + k for k in range(3 + (l > 1))]))
    TEXTS.update({
        250: ["Patrol", "Patrouille"],
        251: ["Two enemy soldiers guard|the road north of the|village. They are awake|and come for you when|they see you.||Move with the arrows or|1 to 9. Fire with 5: the|sight sweeps over the|target, shoot when it is|red for a head shot.||Crouch behind the low|walls when they shoot|back: walk up to a wall.|0 reloads; the left soft|key switches weapons.",
              "Deux soldats ennemis|gardent la route au nord|du village. En alerte,|ils vous chargent dès|qu'ils vous voient.||Bougez avec les flèches|ou 1 à 9. Tirez avec 5 :|le viseur balaie la|cible ; tirez quand il|est rouge pour la tête.||Abritez-vous derrière|les murets quand ils|ripostent : marchez|jusqu'au muret. 0|recharge ; la touche|gauche change d'arme."],
        252: ["Air strike", "Frappe aérienne"],
        253: ["The bombers follow your|camera up the valley.|Move the crosshair onto|each vehicle and press 5|to drop a marker: the|bombs fall on it. You|have five markers.",
              "Les bombardiers suivent|votre caméra dans la|vallée. Placez le viseur|sur chaque véhicule et|appuyez sur 5 pour poser|un repère : les bombes|tombent dessus. Vous|avez cinq repères."],
        254: ["Overwatch", "Couverture"],
        255: ["Our unit crosses the|valley. Cover it from|the hill with the sniper|rifle.||Arrows pan, 9 zooms, 5|fires when zoomed, 0|finds the unit. Aim at|the head.",
              "Notre unité traverse la|vallée. Couvrez-la|depuis la colline au|fusil de précision.||Les flèches visent, 9|zoome, 5 tire en zoom, 0|trouve l'unité. Visez la|tête."],
        256: ["Eliminate the|patrol.", "Éliminez la|patrouille."],
        257: ["Well done.", "Bien joué."],
        258: ["Mark every|vehicle.", "Marquez chaque|véhicule."],
        259: ["Shoot the|enemies.", "Abattez les|ennemis."],
        260: ["Enemy soldier|by the road.|Stay low.", "Soldat ennemi|près de la route.|Restez à l'abri."],
        261: ["Tip", "Conseil"],
        262: ["Walk up to a low|wall to take|cover. 0 reloads.", "Marchez jusqu'à|un muret pour|vous abriter.|0 recharge."],
        263: ["Targets missed.", "Cibles manquées."],
        264: ["Put the cross on|a vehicle and|press 5.", "Visez un véhicule|et appuyez sur 5."],
        266: ["9 zooms, 5 fires.|0 finds the unit.", "9 zoome, 5 tire.|0 trouve l'unité."],
        267: ["Enemies wait|by the road.", "Des ennemis|guettent|la route."],
    })


def script(res, script_id, code, locals_=0, args=0, stack=8):
    """A ScriptVm script: s16 id, s16 stack size, u8 argument count, u8 local count, then its code."""
    write("/res/%d" % res, struct.pack(">hhBB", script_id, stack, args, locals_) + bytes(code))


def main():
    png("/gameLogo.png", 240, 320, 0xFF203060, 0xFFFFFFFF)
    png("/soundAsk.png", 240, 60, 0xFF606060, 0xFFFFFF00)
    png("/xlogo2.png", 120, 60, 0xFFC03030, 0xFFFFFFFF)
    png("/xlogo3.png", 120, 60, 0xFF30C030, 0xFFFFFFFF)
    png("/xlogo4.png", 120, 60, 0xFF3030C0, 0xFFFFFFFF)
    midi("/sound1.mid", 60)
    script(30, 100, [29])
    levels()
    tables()
    texts()


if __name__ == "__main__":
    main()
