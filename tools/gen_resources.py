#!/usr/bin/env python3
"""Writes the binary resources under src/main/resources: blank placeholder images (plain shapes)
and tiny MIDI files. Run from the repository root: python3 tools/gen_resources.py"""
import os, struct, subprocess, zlib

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


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


# Texts by id, [English, French]; '|' breaks a line, %s takes the version (205).
TEXTS = {
    1: ["Language", "Langue"],
    5: ["Quit", "Quitter"],
    6: ["New game", "Nouvelle partie"],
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
    96: ["Missed", "Raté"], 97: ["Wide", "À côté"], 98: ["Headshot!", "En pleine tête !"],
    120: ["Level select", "Choix du niveau"],
    138: ["Start a new game?|Your progress|will be lost.", "Nouvelle partie ?|Votre progression|sera perdue."],
    139: ["Exit the game?", "Quitter le jeu ?"],
    179: ["Enemy north", "Ennemi au nord"],
    180: ["Enemy east", "Ennemi à l'est"],
    181: ["Enemy south", "Ennemi au sud"],
    182: ["Enemy west", "Ennemi à l'ouest"],
    183: ["Cover the convoy", "Couvrez le convoi"],
    203: ["About", "À propos"],
    204: ["Help", "Aide"],
    205: ["War game|Version %s", "Jeu de guerre|Version %s"],
    206: ["Arrows or 2 4 6 8: move.|1 3 7 9: move diagonally.|5 or fire: shoot, act.|"
          "Left soft key: switch weapon|or take cover.|0: reload.|Right soft key: pause.||"
          "Air strike: move the crosshair|and fire to drop a marker.||Scope: pan with the arrows,|"
          "9 zooms, 0 finds your unit,|fire shoots when zoomed.",
          "Flèches ou 2 4 6 8 : bouger.|1 3 7 9 : en diagonale.|5 ou feu : tirer, agir.|"
          "Touche gauche : changer d'arme|ou se mettre à couvert.|0 : recharger.|Touche droite : pause.||"
          "Frappe aérienne : visez et|tirez pour poser un repère.||Lunette : les flèches visent,|"
          "9 zoome, 0 trouve votre unité,|feu tire en zoom."],
    217: ["Mission complete", "Mission réussie"],
    218: ["Completed", "Terminé"],
    271: ["Send your score?", "Envoyer votre score ?"],
    272: ["Thank you!", "Merci !"],
    291: ["Top score", "Meilleur score"],
    314: ["Quit to the main menu?", "Retour au menu ?"],
    315: ["Start this level?|Your progress|will be lost.", "Jouer ce niveau ?|Votre progression|sera perdue."],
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
    338: ["Open the link?|The game will close.", "Ouvrir le lien ?|Le jeu va se fermer."],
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
SPRITE_IMAGE = 100   # + sprite id: its 24x48 image
SPRITE_COLOURS = [0x2E7D32, 0x8D6E63, 0xFFEB3B, 0x9E9E9E, 0xC62828, 0xEF6C00, 0x6D4C41, 0xFFFFFF,
                  0x00BCD4, 0xAB47BC, 0xFFC107, 0x795548, 0x607D8B, 0x37474F, 0x90A4AE, 0x1565C0,
                  0x558B2F, 0x4E342E, 0xFF7043, 0x26A69A]
LEVEL_SPRITES = [0, 1, 2, 3, 4, 5, 6, 8, 9, 11, 12, 14, 16, 17, 18, 19]


def tables():
    # 12: main menu, pause menu, options (the last option is not shown)
    write("/res/12", ints([6, 12, 120, 14, 204, 203, 18, 47, 7]) + ints([12, 14, 18, 204, 47, 317, 5])
          + ints([1, 71, 16, 0]))
    # 13: the animation tables of PlayerUnit and Tile, all showing sequence 0
    write("/res/13", b"".join(ints([0] * 32) for _ in range(47)))
    # 14: decorations, level scripts, levels, directions
    spawns = [[[30]]] + [[[s] for s in lv["scripts"]] for lv in LEVELS]
    rows = [[40 + l, 50 + l, 60 + l, lv["map_type"], 250 + 2 * l, 251 + 2 * l, lv["flags"], lv["listed"]]
            for l, lv in enumerate(LEVELS)]
    write("/res/14", ints([255, 255, 0, 0]) + ints3d(spawns) + ints2d(rows) + ints(list(range(8)))
          + ints([4, 5, 6, 7, 0, 1, 2, 3]) + ints([0, 3, 4, 3, 0, -3, -4, -3] * 2)
          + ints([-4, -3, 0, 3, 4, 3, 0, -3] * 2) + ints([0])
          + ints([0, 1, 1, 1, 0, -1, -1, -1]) + ints([-1, -1, 0, 1, 1, 1, 0, -1]))
    # 15: per sprite id: data, image, colour map, greyscale weights; bank types of sprite 0; sprites per map type
    write("/res/15", ints2d([[SPRITE_DATA, SPRITE_IMAGE + i, 0, 0x1E3B0B] for i in range(20)]) + ints([-1])
          + ints2d([[7, 10, 13, 15], LEVEL_SPRITES, LEVEL_SPRITES, LEVEL_SPRITES]))
    sprite("/res/%d" % SPRITE_DATA)
    for i, c in enumerate(SPRITE_COLOURS):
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


def header(x, y, shots=6, facing=0):
    return bytes([5, 0]) + h(x, y) + bytes([0]) + h(40, 100) + bytes([shots, facing, 0]) + h(0)


def soldier(tag, x, y, kind, facing, flags, accuracy=50, death_script=-1):
    return bytes([4]) + h(tag, x, y) + bytes([kind, facing, flags, 0xFF, accuracy, 0, 0, 0]) + h(death_script) + b"\x00"


def objective(oid, kind, text, done_text, script_id, x, y, targets):
    return bytes([18]) + h(oid) + bytes([kind]) + h(text, done_text, -1, -1, script_id, -1, x, y) \
        + bytes([len(targets)]) + h(*targets)


def camera_path(points):
    """Record 20: waypoints (x, y, speed, script); the first waypoint's script starts with the level."""
    return bytes([20, len(points)]) + b"".join(h(*p) for p in points)


def op(fn, *shorts):
    """Native call fn with inline s16 operands; its pushed results (1 + operands) are popped."""
    return [25, fn] + list(h(*shorts)) + [8] * (1 + len(shorts))


def levels():
    """Level 0 on foot (map type 1), level 1 air strike (map type 2), level 2 sniper scope (map type 3)."""
    # shared by every level: two weapons (0 rifle, 1 machine gun) and two enemy classes
    write("/res/239", weapon(0, 0, 20, 20, 10, 150) + weapon(1, 1, 8, 8, 30, 120)
          + enemy_class(0, 40, 4, 5, 1, 110, 160) + enemy_class(1, 40, 4, 5, 1, 110, 160))
    script(31, 1, op(11, 1))                  # level start: the objective
    script(32, 2, op(24, 10))                 # objective done: mission complete

    # level 0: on foot
    level_maps(0, ["#" * 20] + ["#" + "." * 18 + "#"] * 4 + ["#...====......====.#"] + ["#" + "." * 18 + "#"] * 6
               + ["#.....%%%%%%.......#"] + ["#" + "." * 18 + "#"] * 8 + ["#....====...........#"[:19] + "#"]
               + ["#" + "." * 18 + "#"] * 7 + ["#" * 20])
    write("/res/60", bytes([2]) + unit(0, 100, 2, 0, [(0, 99), (1, 90)]) + header(160, 400)
          + soldier(0, 100, 120, 0, 4, 1) + soldier(1, 220, 140, 0, 4, 1)
          + objective(1, 1, 256, 257, 2, 160, 130, [0, 1]) + camera_path([(320, 800, 1, 1)]))
    # level 1: air strike; positions are given at twice the scale, the level halves them
    level_maps(1, ["#" * 60] + ["#" + "." * 58 + "#"] * 78 + ["#" * 60])
    write("/res/61", bytes([2]) + unit(0, 100, 2, 0, [(0, 99)]) + header(480, 1200, 6)
          + soldier(0, 480, 560, 0, 4, 0) + soldier(1, 520, 600, 0, 4, 0)
          + objective(1, 1, 258, 257, 2, 250, 290, [0, 1])
          + camera_path([(480, 1120, 1, 1), (480, 640, 1, -1), (480, 400, 1, -1)]))
    # level 2: sniper scope, covering the escorted unit
    level_maps(2, ["#" * 30] + ["#" + "." * 28 + "#"] * 38 + ["#" * 30])
    write("/res/62", bytes([2]) + unit(0, 100, 2, 0, [(0, 99)]) + header(240, 560)
          + bytes([16]) + unit(5, 100, 1, 3, [(0, 99)]) + bytes([0, 1, 20, 50, 10, 0xFF]) + h(240, 500) + b"\x00"
          + soldier(0, 200, 300, 0, 4, 0) + soldier(1, 280, 320, 0, 4, 0)
          + objective(1, 1, 259, 257, 2, 240, 310, [0, 1]) + camera_path([(480, 1000, 1, 1)]))
    for l, map_type in enumerate([1, 2, 3]):
        LEVELS.append(dict(map_type=map_type, flags=0, listed=1, scripts=[31, 32]))
    TEXTS.update({
        250: ["Patrol", "Patrouille"],
        251: ["Two enemy soldiers guard|the road ahead.|Eliminate them both.",
              "Deux soldats ennemis gardent|la route.|Éliminez-les."],
        252: ["Air strike", "Frappe aérienne"],
        253: ["Mark the enemy positions|for the bombers.", "Marquez les positions|ennemies pour les bombardiers."],
        254: ["Overwatch", "Couverture"],
        255: ["Cover our unit from|the hill with the|sniper rifle.", "Couvrez notre unité|depuis la colline|au fusil de précision."],
        256: ["Eliminate the patrol.", "Éliminez la patrouille."],
        257: ["Well done.", "Bien joué."],
        258: ["Bomb the enemy positions.", "Bombardez les positions ennemies."],
        259: ["Shoot the enemies.", "Abattez les ennemis."],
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
