#!/usr/bin/env python3
"""Writes the game's data and blank placeholder art to src/main/resources/res.

Each format is the one the code that reads it fixes: SpriteCanvas.loadLayer (tile art),
MapCanvas.loadMapSection (smap0.bin), GameWorld.loadStrings, loadStatics, loadLevel and
loadEffect. Run from the repository root: python3 tools/make_res.py
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "res")


def u8(v):
    return struct.pack(">B", v & 0xFF)


def s16(v):
    return struct.pack(">h", v)


def u16(v):
    return struct.pack(">H", v)


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def table(entries, width):
    """A table of skips (u16 or int), each counted from just after itself, then the entries."""
    pack = u16 if width == 2 else lambda v: struct.pack(">i", v)
    out = b""
    pos = len(entries) * width
    for i, e in enumerate(entries):
        out += pack(pos - (i + 1) * width)
        pos += len(e)
    return out + b"".join(entries)


# Art: 4 header bytes, then each tile as big-endian 4444 ARGB shorts, one flat colour per file.
def tiles(count, pixels, colour, first=None):
    out = b"\0\0\0\0"
    for i in range(count):
        c = first if i == 0 and first is not None else colour
        out += struct.pack(">H", c) * pixels
    return out


def gif(w, h, grey):
    """A blank w x h GIF: one colour; each pixel follows a clear code, so the codes stay 3 bits."""
    codes = []
    for _ in range(w * h):
        codes += [4, 0]
    codes.append(5)
    bits = "".join(format(c, "03b")[::-1] for c in codes)
    bits += "0" * (-len(bits) % 8)
    data = bytes(int(bits[i:i + 8][::-1], 2) for i in range(0, len(bits), 8))
    blocks = b"".join(u8(len(data[i:i + 255])) + data[i:i + 255] for i in range(0, len(data), 255))
    return (b"GIF89a" + struct.pack("<HH", w, h) + b"\x81\0\0" + bytes([grey] * 3) + b"\0" * 9
            + b"," + struct.pack("<HHHH", 0, 0, w, h) + b"\0\x02" + blocks + b"\0;")


# Strings, indexed as menuLayouts, lookupKeyBytes, run and loadHiScores use them. Lines that the
# code fills by text-sprite index keep the lengths noted.
STRINGS = [
    "Main menu", "New game", "Settings", "Records", "Quit",          # 0-4; [2] 8, [3] 7
    "Vibrate     ", "Sound       ", "Keys",                          # 5-7; 12, 12, 4
    "Left        ", "Right       ", "Jump        ", "Swing       ",  # 8-11; 12 each
    "Cleared!", "Coins", " ", "Score:",                              # 12-15; 8+5, 1, 6
    "Paused", "Resume", "Get ready!", "Game over!",                  # 16-19; [18], [19] 10
    "Great score!", "Your name", "AAA", "OK",                        # 20-23; 12+9, 3
    "Press a key", "  On", " Off",                                   # 24-26; values 4
    "Down", "Up", "Left", "Right", "Send", "Pound", "Star",          # 27-33: key names
    "LSoft", "RSoft", "Select",                                      # 34-36
    "ACE", "BOB", "CAT", "DAN", "EVE", "FOX",                        # 37-42: default names
    "Find the three", "lost parts", "and reach the", "exit. Take",  # 43-48: attract page 1
    "coins, stars", "and weapons.",
    "Pause       ", "Screen      ", "Port", "Land",                  # 49-52; 12, 12, 4, 4
    "Back", "Main menu", "Continue",                                 # 53-55
    "Well done!", "The stage is", "cleared.",                        # 56-58: ending
    "Time up!",                                                      # 59
    "Bonus level for", "your stars: 00", "00 seconds to",            # 60-64: bonus screen
    "take what you", "can!",
    "Arrows move,", "up jumps,", "select swings,",                   # 65-69: attract page 2
    "right soft key", "pauses.",
    "Long ago the", "parts were lost",                               # 70-71: intro
    "Far and wide", "they lie now.", "Find all three", "to open each", "exit.",  # 72-76
    "Go and bring", "them home!",                                    # 77-78
]
assert len(STRINGS) == 79


def strings():
    out = s16(len(STRINGS))
    for s in STRINGS:
        out += u8(len(s)) + s.encode("ascii")
    return out


# statics.bin: start stage and level, counter kinds (start value, touch damage), path shapes of
# (x, y, duration) and animation sequences of (frame, flags, duration).
KINDS = [(2, 1), (1, 1)]
SHAPES = [[(0, 0, 120), (32, 0, 120)], [(0, 0, 100), (0, -24, 100)]]
ANIMS = [[(20, 0, 30), (21, 0, 30)], [(13, 0, 20), (13, 0x2000, 20)]]


def statics():
    out = u8(0) + u8(0) + u8(len(KINDS))
    for start, damage in KINDS:
        out += u8(start) + u8(damage)
    out += u8(len(SHAPES))
    for shape in SHAPES:
        out += u8(len(shape)) + b"".join(s16(x) + s16(y) + s16(d) for x, y, d in shape)
    out += u8(len(ANIMS))
    for anim in ANIMS:
        out += u8(len(anim)) + b"".join(u8(f) + s16(fl) + s16(d) for f, fl, d in anim)
    return out


# Tile classes as isBlocked reads them.
OPEN, SOLID, SPIKE, ONEWAY, WATER = 0x00, 0xA2, 0x38, 0x9E, 0x7A


def grid(w, h, ground=24):
    rows = [[OPEN] * w for _ in range(h)]
    for y in range(ground, h):
        rows[y] = [SOLID] * w
    return rows


def section(rows):
    return s16(len(rows[0])) + s16(len(rows)) + bytes(b for row in rows for b in row)


def start_map():
    rows = grid(80, 28)
    for y in (22, 23):
        rows[y][22] = rows[y][23] = SOLID     # a step to climb
    for x in range(30, 36):
        rows[19][x] = ONEWAY                  # a ledge to jump through from below
    for x in range(46, 50):
        rows[24][x] = rows[25][x] = WATER     # a pool
    rows[23][55] = rows[23][56] = SPIKE       # spikes on the ground
    return rows


# Objects: (type, x, y, size, frame, counter, path group, motion group). Ground top is y 192.
def obj(kind, x, size, frame, counter=-1, path=-1, motion=-1, y=None):
    if y is None:
        y = 192 - size
    return (kind, x, y, size, frame, counter, path, motion)


START_OBJECTS = [
    obj(4, 40, 8, 23), obj(4, 56, 8, 23), obj(4, 64, 8, 23, path=0, y=150),
    obj(7, 88, 16, 11), obj(8, 112, 16, 12), obj(6, 136, 16, 13, motion=1), obj(17, 160, 16, 17),
    obj(19, 208, 16, 20, counter=0, motion=0), obj(10, 232, 8, 25), obj(5, 256, 8, 24, y=144),
    obj(4, 264, 8, 23), obj(20, 288, 16, 20, counter=1, motion=0), obj(11, 312, 8, 26),
    obj(21, 336, 16, 20, counter=2, motion=0), obj(15, 408, 16, 15), obj(16, 424, 16, 16),
    obj(12, 472, 8, 27), obj(22, 496, 16, 20, counter=3, motion=0), obj(18, 520, 16, 18),
    obj(23, 544, 16, 22, counter=4), obj(14, 568, 16, 14), obj(13, 584, 16, 19),
    obj(26, 600, 8, 28), obj(2, 608, 16, 3), obj(9, 624, 16, 9),
]
START_COUNTERS = [0, 0, 0, 0, 1]
LAST_OBJECTS = [
    obj(4, 40, 8, 23), obj(4, 56, 8, 23), obj(10, 80, 8, 25), obj(11, 112, 8, 26),
    obj(12, 144, 8, 27), obj(6, 176, 16, 13), obj(9, 272, 16, 9),
]
COUNTDOWN_OBJECTS = [obj(4, 32 + 24 * i, 8, 23) for i in range(10)] + [obj(5, 280, 8, 24, y=150)]


def level(timer, title, overlay, mapsec, nxt, objects, counters=(), paths=(), anims=()):
    out = u16(timer) + u8(len(title)) + title.encode("ascii") + u8(overlay) + u8(mapsec)
    out += s16(16) + s16(176) + u8(0) + u8(nxt[0]) + u8(nxt[1])
    out += u8(len(objects))
    for kind, x, y, size, frame, counter, path, motion in objects:
        out += s16(x) + s16(y) + u8(frame) + s16(0) + u8(size) + u8(kind) + u8(counter) + u8(path) + u8(motion)
    out += u8(len(counters)) + b"".join(u8(k) for k in counters)
    out += u8(len(paths))
    for scale_x, scale_y, speed, shape, members in paths:
        out += s16(scale_x) + s16(scale_y) + s16(speed) + u8(shape) + u8(len(members)) + bytes(members)
    out += u8(len(anims))
    for speed, anim, members in anims:
        out += s16(speed) + u8(anim) + u8(len(members)) + bytes(members)
    return out


def members(objects, group, index):
    return [i for i, o in enumerate(objects) if o[index] == group]


def levels():
    """Five stages share one plan: 0 the start level, 1 the stage's last level (levelTimer 2),
    2 the countdown level that the bonus screen starts, then the next stage; 3 and 4 repeat 0 and
    1 for the attract show."""
    stages = []
    for s in range(5):
        start = level(0, "Level %d-1" % (s + 1), 1, 4, (s, 1), START_OBJECTS, START_COUNTERS,
                      [(384, 384, 200, 0, members(START_OBJECTS, 0, 6))],
                      [(100, 0, members(START_OBJECTS, 0, 7)), (100, 1, members(START_OBJECTS, 1, 7))])
        last = level(2, "Level %d-2" % (s + 1), 1, 5, (s, 2), LAST_OBJECTS)
        countdown = level(1, "Bonus %d" % (s + 1), 1, 5, ((s + 1) % 5, 0), COUNTDOWN_OBJECTS)
        text = "Stage %d" % (s + 1)
        stages.append(u8(len(text)) + text.encode("ascii") + table([start, last, countdown, start, last], 2))
    return table(stages, 2)


def maps():
    blank = [[OPEN] * 2 for _ in range(2)]
    menu = [[OPEN] * 24 for _ in range(28)]
    scene = grid(48, 28, ground=22)
    last = grid(40, 28)
    return table([section(menu), section(blank), section(scene), section(blank),
                  section(start_map()), section(last)], 4)


def main():
    os.makedirs(OUT, exist_ok=True)
    write("pp.gif", gif(64, 32, 0x80))
    write("stiles.bin", tiles(255, 64, 0xF864))
    write("sprites8.bin", tiles(49, 64, 0xFFC0))
    write("sprites.bin", tiles(27, 256, 0xF4C4))
    write("font.bin", tiles(57, 64, 0xFFFF, first=0x0000))
    write("effects.bin", table([s16(0)] * 15, 2))
    write("stringsen.bin", strings())
    write("statics.bin", statics())
    write("levels.bin", levels())
    write("smap0.bin", maps())


if __name__ == "__main__":
    main()
