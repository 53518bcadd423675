#!/usr/bin/env python3
"""make_data.py - writes the game's data tables into src/main/resources/res/<id> (stdlib only).

Run from anywhere: python3 tools/make_data.py.  All numbers are big-endian (DataInputStream);
16.16 fixed point where marked "fx".  Writes:
  2    car table       (GameCanvas.loadSpriteTable)   14 cars (8 used by the events, 5 = police)
  42   event table     (GameCanvas.loadTrackTable)    7 group headers (0-6) + 14 members (7-20)
  68   track table     (GameCanvas.loadLevelTable)    per track: s16 track resource id, s8 theme,
                                                      s16 music (-1), s32 lap length fx
  76   road models     (GameCanvas.loadMapTable)      6 road pieces: box fx, points fx (y 0) + heading deg
  77   road rows       (GameScreen3.loadTables)       2 x 90 s16: road width px per row, half width
  78   track names     (GameCanvas.loadItemTable)     per track: s8 index, s16 name text id,
                                                      s8 track flags (bit 0 circuit, bit 1 point-to-point), s32 lap length fx
  240+t  track files   (GameScreen3 loader)          7 tracks, t = event field "alt" = track index;
         per piece: x, z fx, angle deg, flags 0, model, road height fx (1.0 flat; not a distance)
  43   page table      (SpriteState.load)             pages 0-48, list id == page id
  49   layout script   (FrameScript.readData)         frame of page p = 50 + p; 10 slider icon, 19/20 backdrops,
                                                      30/18/46 race message banners (blocks 34/13/47), 41 empty, 101
Event fields : type = game mode 0-7, alt = track index, kind = theme = group,
cost = career % to open, rate = coins, limit = distance target fx (modes 3/6/7), cap = count target,
tier = laps, grade = traffic 0-3, rank = AI level, flags = track flags, timer = ms (mode 2),
spanC = link mode, groupSize, spanA/spanB = opponents' first/last start distance fx, mode = car choice,
prerequisite event, owner group; opponents {sub-kind (10-12 mode-1 targets, else 3), car, speed class, delay}; allowed cars; choices
(mode 2: start time ms, then the bonus ms of each checkpoint); reward cars {car, icon 0-4}; items {frame, id, spare}
(mode 6: one, the target that GameScreen3 spawns 60.0 past the start at the right edge and arms after the takedowns).
Car gears: line = acceleration fx per second in that gear, speed = gear top speed in km/h (the reader
shifts it << 12).  Texts: car names 300-313, track names 330-336, UI words 400+ (tools/strings.txt).
"""
import math
import os
import struct

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, "src", "main", "resources", "res")
FX = 65536


def fx(v):
    return int(round(v * FX))


class Out:
    def __init__(self):
        self.b = bytearray()

    def s8(self, v):
        self.b += struct.pack(">b", v)
        return self

    def u8(self, v):
        self.b += struct.pack(">B", v)
        return self

    def s16(self, v):
        self.b += struct.pack(">h", v)
        return self

    def s32(self, v):
        self.b += struct.pack(">i", v)
        return self


def save(rid, out):
    with open(os.path.join(RES, str(rid)), "wb") as f:
        f.write(bytes(out.b))


# ---------------------------------------------------------------- cars (2)
# car k: name text, model images (rearImageIds seen from behind, frontImageIds from the front; both preloadTable sets,
# GameCanvas.getCarPreloadMask(k) preloads rearImageIds' entry), upgrade (start, max) per category 0-4, gear top speeds km/h.
# Cars 2, 3, 6, 10, 11 reuse the sets of 0, 1, 4, 8, 9 and are not collectible; 0-3 are the starter garage
# (GameScreen2 page 11 hard-codes it) and drivable in every event; 6, 10, 11 are in no event.
# Car 5 is the police car (Cell draws police with model 5; preloaded when the event's limit > 0).
CARS = [
    (300, 8, 6, [(1, 3), (1, 3), (1, 3), (1, 3), (1, 3)], [55, 95, 130, 160, 180]),
    (301, 7, 6, [(1, 4), (1, 3), (1, 4), (2, 4), (1, 3)], [60, 100, 135, 165, 190]),
    (302, 8, 6, [(1, 3), (1, 3), (1, 3), (1, 3), (1, 3)], [55, 95, 130, 160, 175]),
    (303, 7, 6, [(1, 3), (1, 3), (1, 3), (1, 3), (1, 3)], [55, 95, 130, 160, 175]),
    (304, 5, 3, [(2, 4), (2, 4), (1, 4), (1, 4), (2, 4)], [60, 105, 140, 175, 200]),
    (305, 4, 3, [(3, 5), (3, 5), (3, 5), (3, 5), (3, 5)], [65, 110, 150, 190, 225]),     # police car
    (306, 5, 3, [(1, 3), (1, 3), (1, 3), (1, 3), (1, 3)], [55, 95, 130, 160, 175]),
    (307, 9, 9, [(2, 5), (2, 5), (2, 5), (2, 5), (2, 5)], [60, 100, 140, 180, 205]),
    (308, 15, 13, [(2, 5), (3, 5), (2, 5), (3, 5), (2, 5)], [55, 95, 135, 170, 200, 225]),
    (309, 14, 13, [(3, 5), (3, 5), (3, 5), (2, 5), (3, 5)], [60, 100, 140, 180, 215, 240]),
    (310, 15, 13, [(1, 3), (1, 3), (1, 3), (1, 3), (1, 3)], [55, 95, 130, 160, 175]),
    (311, 14, 13, [(1, 3), (1, 3), (1, 3), (1, 3), (1, 3)], [55, 95, 130, 160, 175]),
    (312, 12, 10, [(3, 5), (4, 5), (3, 5), (3, 5), (3, 5)], [65, 110, 150, 190, 225, 255]),
    (313, 11, 10, [(4, 5), (4, 5), (4, 5), (4, 5), (4, 5)], [70, 115, 160, 200, 240, 270]),
]
USED = [0, 1, 4, 7, 8, 9, 12, 13]      # collectible cars (opponents, random car), weakest first


def write_cars():
    o = Out().u8(len(CARS))
    for i, (name, fa, fb, ups, speeds) in enumerate(CARS):
        o.s16(i).s16(name)
        o.s32(2).s32(4)                      # xFix, yFix (size units)
        o.s16(fa).s16(fb)                    # rearImageIds, frontImageIds: model image ids
        for k in range(11):                  # poseAnimIds: the 11 pose animation ids (tools/make_anims.py)
            o.s16(160 + 11 * i + k)
        o.s16(i).s16(0)                      # type id, rate (not kept)
        o.s32(8 if i in USED else 0)         # flags: bit 3 = collectible (reshuffle)
        for v in (-0.2, -0.6, 0.2, 0.6):     # collision box minX, minZ, maxX, maxZ fx
            o.s32(fx(v))
        for s, m in ups:                     # valueA/B .. valueI/J
            o.s32(s).s32(m)
        o.s32(0).s32(0).s32(0)               # two dropped values, ghost value
        n = len(speeds)
        o.s8(n)
        for g, sp in enumerate(speeds):
            o.s32(fx(12.0 - 8.0 * g / (n - 1))).s32(sp)
    save(2, o)


# ---------------------------------------------------------------- road models (76) and tracks
ROAD = 8.0  # half width of a model's footprint box


def straight(length):
    pts = []
    for k in range(int(length // 10)):
        pts.append((0.0, 0.0, 10.0 * k, 0))
    return dict(pts=pts, length=length, end=(0.0, length, 0),
                box=(-ROAD, 0.0, ROAD, length))


def curve(deg, radius, sign):
    arc = radius * math.radians(deg)
    n = int(round(arc / 10))
    pts = []
    for k in range(n):
        t = math.radians(deg * k / n)
        pts.append((sign * radius * (1 - math.cos(t)), 0.0, radius * math.sin(t), sign * int(round(deg * k / n))))
    ex = sign * radius * (1 - math.cos(math.radians(deg)))
    ez = radius * math.sin(math.radians(deg))
    xs = [0.0, ex]
    return dict(pts=pts, length=arc, end=(ex, ez, sign * deg),
                box=(min(xs) - ROAD, -ROAD, max(xs) + ROAD, ez + ROAD))


# model index = Mapping.ids[file id]; Mapping.ids is the identity
MODELS = [straight(200), curve(90, 60, 1), curve(90, 60, -1), curve(45, 60, 1), curve(45, 60, -1),
          straight(100)]
# piece letter -> (model, road height value at the piece start: 1.0 flat, more = crest, less = dip;
# the race interpolates it to the next piece's value, so "H" rises towards its start and falls after it)
PIECE = {"S": (0, 1.0), "R": (1, 1.0), "L": (2, 1.0), "r": (3, 1.0), "l": (4, 1.0), "H": (0, 1.35),
         "D": (0, 0.7), "s": (5, 1.0)}
STRAIGHTS = (0, 5)


def write_models():
    o = Out().s8(len(MODELS))
    for m in MODELS:
        for v in m["box"]:
            o.s32(fx(v))
        o.s8(len(m["pts"]))
        for x, y, z, h in m["pts"]:
            o.s32(fx(x)).s32(fx(y)).s32(fx(z)).s8(h)
    save(76, o)


# name text, flags (bit 0 lapped circuit, bit 1 point-to-point), pieces, objects (piece index, local z, type)
# object types: 17 speed trap, 18 checkpoint, 23 start, 24 finish; objects stand on straight pieces
TRACKS = [
    (330, 1, "SSRRSSRR", [(0, 120, 17), (1, 100, 18), (4, 60, 18), (4, 140, 17), (5, 100, 18)]),
    (331, 1, "SHRRSDRR", [(0, 120, 17), (1, 100, 18), (4, 60, 18), (4, 140, 17), (5, 100, 18)]),
    (332, 1, "SSSRRSSSRR", [(1, 100, 17), (2, 100, 18), (5, 100, 18), (6, 100, 17), (7, 100, 18)]),
    (333, 2, "SSrSlSHLSRDSS", [(0, 40, 23), (1, 100, 17), (3, 100, 18), (6, 100, 18), (8, 100, 17),
                              (11, 100, 18), (12, 120, 24)]),
    (334, 1, "SSSRSSRSSSRSSR", [(1, 100, 17), (2, 100, 18), (5, 100, 18), (8, 100, 17), (9, 100, 18)]),
    (335, 2, "SHSLSDRSSrSlSS", [(0, 40, 23), (2, 100, 17), (4, 100, 18), (7, 100, 18), (10, 100, 17),
                               (12, 100, 18), (13, 120, 24)]),
    (336, 1, "SHLLSDLL", [(0, 120, 17), (1, 100, 18), (4, 60, 18), (4, 140, 17), (5, 100, 18)]),
]
TRACK_BASE = 240


def build_track(pieces):
    x = z = 0.0
    a = 0
    dist = 0.0
    segs = []
    for c in pieces:
        m, height = PIECE[c]
        segs.append((x, z, a, m, dist, height))
        ex, ez, dh = MODELS[m]["end"]
        r = math.radians(a)
        x += ex * math.cos(r) + ez * math.sin(r)
        z += -ex * math.sin(r) + ez * math.cos(r)
        a += dh
        dist += MODELS[m]["length"]
    return segs, (x, z, a), dist


def write_tracks():
    info = []
    for t, (name, flags, pieces, objs) in enumerate(TRACKS):
        segs, end, length = build_track(pieces)
        if flags & 1:
            assert abs(end[0]) < 0.01 and abs(end[1]) < 0.01 and end[2] % 360 == 0, (t, end)
        o = Out().s8(len(segs))
        for x, z, a, m, d, h in segs:
            o.s32(fx(x)).s32(fx(z)).s16(a % 360).s8(0).s16(m).s32(fx(h))
        o.s16(len(objs))
        lap = length
        marks = {}
        for p, lz, typ in objs:
            x, z, a, m, d, h = segs[p]
            assert m in STRAIGHTS
            r = math.radians(a)
            o.s32(fx(x + lz * math.sin(r))).s32(fx(z + lz * math.cos(r))).s16(typ)
            marks[typ] = d + lz
        start = 0.0
        if flags & 2:
            start = marks[23]
            lap = marks[24] - start
        save(TRACK_BASE + t, o)
        info.append((name, flags, lap, start))
    o78 = Out().s8(len(info))
    o68 = Out().s8(len(info))
    for t, (name, flags, lap, start) in enumerate(info):
        o78.s8(t).s16(name).s8(flags).s32(fx(lap))
        o68.s16(TRACK_BASE + t).s8(t).s16(-1).s32(fx(lap))
    save(78, o78)
    save(68, o68)
    return info


def write_rows():
    o = Out().s8(2)
    w0, w89 = 10, 300
    widths = [w0 + (w89 - w0) * r // 89 for r in range(90)]
    for w in widths:
        o.s16(w)
    for w in widths:
        o.s16(w // 2)
    save(77, o)


# ---------------------------------------------------------------- events (42)
# group g: (header mode, member modes); theme (event kind) = g; the header runs on track g,
# member k on track (g + 1 + 2k) % 7, so the career map rows (track names) differ
GROUPS = [(0, [0, 1]), (2, [0, 3]), (4, [1, 2]), (3, [0, 7]), (6, [2, 5]), (0, [7, 1]), (4, [3, 6])]


def write_events(tracks):
    events = [None] * 21
    for g, (hmode, members) in enumerate(GROUPS):
        # a tour's header opens after the previous header (and its career % cost); its members one after another
        events[g] = dict(mode=hmode, group=g, header=True, track=g, pre=g - 1)
        for k, mm in enumerate(members):
            idx = 7 + 2 * g + k
            events[idx] = dict(mode=mm, group=g, header=False, track=(g + 1 + 2 * k) % 7, pre=idx - 1 if k else g)
    o = Out().s8(len(events))
    for i, e in enumerate(events):
        g, mode = e["group"], e["mode"]
        t = e["track"]
        flags = TRACKS[t][1]
        lap = tracks[t][2]
        laps = 1 if flags & 2 else 3
        o.s8(mode).s16(t).s8(g)
        o.s32(4 * g)                                          # cost: career % to open
        o.s32(2 if e["header"] else 1)                        # rate: coins
        o.s32(fx(lap * laps) if mode in (3, 6, 7) else 0)     # limit: distance target
        o.s32(3 if mode in (3, 6, 7) else 0)                  # cap: count target
        o.s8(laps).s8(1 + g % 3).s8(30 + 10 * g).s8(flags)   # tier, grade, rank, flags
        o.s32(40000 if mode == 2 else 0)                      # timer ms
        o.s32(1 if mode in (6, 7) else 0)                     # spanC: link mode
        o.s32(len(GROUPS[i][1]) if i < 7 else 0)              # groupSize
        start = tracks[t][3]
        o.s32(fx(start + 3.0)).s32(fx(start + 12.0))          # spanA, spanB: opponents 3-12 ahead of the start
        o.u8(0)                                               # car choice: fixed list
        o.s16(e["pre"]).s16(g)
        if mode in (0, 1, 2):
            opp = [USED[(g + 1 + k) % len(USED)] for k in range(3)]
        elif mode in (4, 5):
            opp = [USED[(g + 2) % len(USED)]]
        else:
            opp = []
        o.s8(len(opp))
        for k, car in enumerate(opp):                       # flags = Cell sub-kind: 10-12 mode-1 targets, else 3
            o.s8(10 + k if mode == 1 else 3).s16(car).s8(1 + (g + k) // 3).s8(0)
        cars = [0, 1, 2, 3] + USED[2:2 + g]                 # starters + the cars won so far
        o.s8(len(cars))
        for c in cars:
            o.s16(c)
        choices = [40000, 30000, 30000, 30000] if mode == 2 else []      # start ms, then bonus per checkpoint
        o.s8(len(choices))
        for c in choices:
            o.s32(c)
        rewards = [(USED[min(g + 2, 7)], 0)] if e["header"] else []  # header g: car 4, 7, 8, 9, 12, 13, 13
        if not e["header"]:                                   # member: upgrade {car, category} (GameScreen3 runCommand 36)
            rewards = [((i - 7) % 4, (i - 7) % 5)]
        o.s8(len(rewards))
        for car, icon in rewards:
            o.s16(car).u8(icon)
        items = [(0, 0, 0)] if mode == 6 else []             # mode 6: the target {frame, id, spare}, armed after the takedowns
        o.s8(len(items))
        for frame, iid, spare in items:
            o.s8(frame).s16(iid).s8(spare)
    save(42, o)
    return events


# ---------------------------------------------------------------- layout script (49)
PALETTE = [(0, 0, 0), (40, 40, 56), (222, 120, 8), (255, 255, 255), (200, 0, 0), (16, 24, 64)]
BLACK, PANEL, ORANGE, WHITE, RED, BLUE = range(6)
TOP_CENTER, TOP_LEFT, TOP_RIGHT = 17, 20, 24
FONT_TITLE, FONT = 0, 1
OPERANDS = {0: "B", 1: "B", 2: "B", 3: "h", 4: "hhh", 5: "hhh", 6: "hhhbb", 11: "hB"}
TWO_POINTS = (0, 1, 6, 7, 9, 11)


class Frame:
    def __init__(self):
        self.marks, self.points, self.keys, self.cmds = [], [], [], []

    def op(self, code, pts, *args):
        assert len(pts) == (2 if code in TWO_POINTS else 1)
        first = len(self.points)
        self.points += pts
        self.cmds.append((code, args))
        return first

    def fill(self, color, a, b):
        return self.op(0, [a, b], color)

    def text(self, tid, p, anchor=TOP_CENTER, font=FONT):
        return self.op(4, [p], tid, anchor, font)

    def block(self, bid, p, anchor=TOP_CENTER, font=FONT):
        return self.op(5, [p], bid, anchor, font)

    def para(self, bid, a, b, font=FONT):
        return self.op(6, [a, b], bid, TOP_LEFT, font, 2, 0)

    def label(self, lid, p):
        return self.op(2, [p], lid)

    def box(self, bid, a, b):
        return self.op(1, [a, b], bid)

    def nest(self, fid, rows, a, b):
        return self.op(11, [a, b], fid, rows)


def P(x, y, rx=0, ry=0):
    return (x, y, rx, ry)


FULL = (P(0, 0), P(0, 0, 255, 255))
ROW = 18
LIST_Y = 64  # list top, in 1/255 of the screen height


def softkeys(f, left=433, right=434):
    if left:
        f.text(left, P(3, -16, 0, 255), TOP_LEFT)
    if right:
        f.text(right, P(-3, -16, 255, 255), TOP_RIGHT)


def screen(title=None, title_block=None, color=BLACK):
    f = Frame()
    f.fill(color, *FULL)
    f.fill(PANEL, P(0, 0), P(0, 24, 255, 0))
    if title is not None:
        f.text(title, P(0, 4, 128, 0), font=FONT_TITLE)
    if title_block is not None:
        f.block(title_block, P(0, 4, 128, 0), font=FONT_TITLE)
    return f


def menu(f, items, ry=LIST_Y, x=0, rx=128, anchor=TOP_CENTER, left=0, right=255):
    """items: list of (text id or None, block id or None); adds highlight, markers, keyframes."""
    hl = f.fill(ORANGE, P(8, 0, left, ry), P(-8, ROW - 2, right, ry))
    for i in range(len(items)):
        f.marks.append((10 * i, 0, 0))
        f.keys.append((4 * hl + 1, 0, 10 * i, ROW * i))
    for i in range(len(items)):
        f.keys.append((4 * (hl + 1) + 1, 0, 10 * i, ROW * i + ROW - 2))
    for i, (tid, bid) in enumerate(items):
        y = ROW * i + 1
        if tid is not None and bid is not None:
            f.text(tid, P(-4, y, 128, ry), TOP_RIGHT)
            f.block(bid, P(4, y, 128, ry), TOP_LEFT)
        elif tid is not None:
            f.text(tid, P(x, y, rx, ry), anchor)
        else:
            f.block(bid, P(x, y, rx, ry), anchor)
    return f


def panel(title):
    f = Frame()
    f.fill(PANEL, P(0, 0, 24, 40), P(0, 0, 231, 220))
    f.fill(ORANGE, P(0, 0, 24, 40), P(0, 22, 231, 40))
    f.text(title, P(0, 2, 128, 40), font=FONT_TITLE)
    return f


def car_page(title):
    f = screen(title)
    f.marks.append((0, 0, 0))                # one-item list (GameScreen2 resets its cursor)
    # the next/previous car slides in (GameScreen2.commitPending: segment 10 after RIGHT, 8 after LEFT); stop markers at
    # 0 (no entry animation) and at each segment's end; the list cursor then sets the page time back to 0
    f.marks += [(0, 2, 0), (1, 1, 10), (300, 2, 0), (301, 1, 8), (600, 2, 0)]
    f.text(422, P(6, 0, 0, 48), TOP_LEFT)
    name = f.block(17, P(0, 0, 128, 48))
    f.keys += [(4 * name, 0, 1, 120), (4 * name, 1, 300, 0), (4 * name, 0, 301, -120), (4 * name, 1, 600, 0)]
    f.text(423, P(-6, 0, 255, 48), TOP_RIGHT)
    f.text(429, P(6, 0, 0, 80), TOP_LEFT)
    f.block(35, P(-6, 0, 255, 80), TOP_RIGHT)
    for k, (tid, lid) in enumerate([(425, 9), (426, 10), (427, 11), (428, 12)]):
        f.text(tid, P(6, ROW * k, 0, 104), TOP_LEFT)
        f.label(lid, P(-40, ROW * k + 4, 255, 104))
    softkeys(f)
    return f


def race_view(f):
    f.label(1, P(0, 0))
    return f


def build_frames():
    fr = {}
    # special frames drawn by the code
    f = Frame()
    f.fill(ORANGE, P(4, 4), P(20, 20))
    f.text(435, P(12, 5), TOP_CENTER)
    fr[10] = f                                               # slider "press a key" icon
    for fid, block, ry in ((30, 34, 60), (18, 13, 84), (46, 47, 108)):
        f = Frame()                                          # race message banners (frame time = ms left)
        f.fill(PANEL, P(0, 0, 0, ry), P(0, 16, 255, ry))
        f.block(block, P(0, 2, 128, ry))
        fr[fid] = f
    f = Frame()
    f.fill(BLACK, *FULL)
    fr[19] = f                                               # front-end backdrop
    f = Frame()
    f.fill(BLACK, *FULL)
    fr[20] = f                                               # race backdrop
    fr[41] = Frame()                                         # fog (nothing)
    fr[46] = Frame()                                         # dim (nothing)
    f = Frame()
    f.text(62, P(0, 0, 128, 0))
    fr[101] = f                                              # "press OK" under the loading bar

    pg = {}
    # ---- front end
    pg[0] = menu(screen(400), [(None, 18)])
    pg[1] = menu(screen(401), [(402, None), (403, None)])
    f = screen(None)
    f.text(404, P(0, 0, 128, 90), font=FONT_TITLE)
    f.text(405, P(0, 0, 128, 130))
    f.marks.append((1500, 2, 0))
    pg[2] = f
    for p in (5, 6):
        f = screen(None)
        f.text(8, P(0, 0, 128, 100))
        f.block(5, P(0, 0, 128, 130))
        pg[p] = f
    main = [(406, None), (407, None), (408, None), (409, None), (410, None), (411, None), (412, None)]
    pg[7] = menu(screen(404), main, ry=48)
    softkeys(pg[7], right=None)
    pg[9] = menu(screen(404), main, ry=48)
    softkeys(pg[9], right=None)
    pg[8] = menu(screen(406), [(413, None), (414, None), (415, None)])
    softkeys(pg[8])
    f = menu(screen(407), [(430, 37), (431, 38), (432, 17), (416, None)], ry=56)
    f.text(436, P(0, -34, 128, 255))
    softkeys(f)
    pg[10] = f
    pg[11] = car_page(408)
    f = menu(screen(409), [(437, 1), (438, None), (439, None), (440, None)])
    f.text(441, P(-4, 0, 128, 40), TOP_RIGHT)
    f.block(2, P(4, 0, 128, 40), TOP_LEFT)
    softkeys(f)
    pg[12] = f
    f = menu(screen(414), [(402, None), (403, None)], ry=140)
    for k, tid in enumerate((442, 457, 458)):
        f.text(tid, P(0, 60 + 18 * k, 128))
    pg[15] = f
    for p, title, count_block in ((14, 66, 4), (13, 69, 69)):
        f = screen(title)
        if p == 14:
            f.block(64, P(0, 26, 128, 0))
            f.para(65, P(6, 44), P(-6, -38, 255, 255))
        else:
            f.para(66, P(6, 30), P(-6, -38, 255, 255))
        f.text(422, P(30, -34, 0, 255), TOP_LEFT)
        f.block(count_block, P(0, -34, 128, 255))
        f.text(423, P(-30, -34, 255, 255), TOP_RIGHT)
        softkeys(f, left=None)
        pg[p] = f
    f = screen(None)
    f.text(443, P(0, 0, 128, 110))
    pg[20] = f
    f = screen(444)
    f.para(445, P(8, 0, 0, 60), P(-8, 0, 255, 200))
    softkeys(f, right=None)
    pg[21] = f
    pg[22] = car_page(424)
    pg[22].block(6, P(0, 0, 128, 190))                       # the chosen event's type (GameCanvas label 6)
    for p in (23, 25):
        f = screen(None)
        f.block(8, P(0, 4, 128, 0), font=FONT_TITLE)
        pg[p] = f
    f = screen(None)
    f.block(9, P(0, 3, 128, 0))
    f.text(422, P(4, 22), TOP_LEFT)
    f.block(8, P(0, 22, 128, 0), font=FONT_TITLE)
    f.text(423, P(-4, 22, 255, 0), TOP_RIGHT)
    f.block(45, P(-4, 3, 255, 0), TOP_RIGHT)
    for k in range(5):
        f.label(35 + k, P(8, 44 + ROW * k))
        f.block(55 + k, P(-8, 46 + ROW * k, 255, 0), TOP_RIGHT)   # the row's stars (GameCanvas label 55-59)
    f.label(7, P(0, 44 + ROW * 5, 128, 0))
    f.para(24, P(6, -58, 0, 255), P(-6, -20, 255, 255))
    softkeys(f)
    # unlock message: GameScreen2.loadSelection plays segment 15 when a new tour has opened (the map then shows that
    # tour): "New event unlocked!" (text 459) on a bar for 1.5 s. Stop markers at 0 (no entry animation) and at 1500;
    # a one-item list (pages[24]) whose cursor sets the page time to 1, the segment start, when the page is ready and
    # after the segment (so no replay on exit); the bar shows at times 2..1400
    f.marks += [(1, 0, 0), (0, 2, 0), (1, 1, 15), (1500, 2, 0)]
    bar = f.fill(ORANGE, P(0, -400, 0, 128), P(0, -380, 255, 128))
    msg = f.text(459, P(0, -398, 128, 128), font=FONT_TITLE)
    for pt, on in ((bar, -10), (bar + 1, 10), (msg, -8)):
        f.keys += [(4 * pt + 1, 0, 2, on), (4 * pt + 1, 0, 1400, on), (4 * pt + 1, 0, 1401, -400)]
    pg[24] = f
    f = screen(446)
    f.para(447, P(8, 0, 0, 60), P(-8, 0, 255, 200))
    softkeys(f, right=None)
    pg[48] = f
    # ---- race
    f = Frame()
    f.fill(BLACK, *FULL)
    f.block(61, P(0, 0, 128, 60), font=FONT_TITLE)
    f.block(67, P(0, 0, 128, 100))
    f.block(5, P(0, 0, 128, 120))
    f.nest(101, 2, P(0, 0, 0, 150), P(0, 20, 255, 150))
    pg[26] = f
    for p in (27, 29, 39):
        f = Frame()
        f.fill(BLACK, *FULL)
        f.text(8, P(0, 0, 128, 110))
        pg[p] = f
    f = race_view(Frame())
    f.block(61, P(0, 0, 128, 70), font=FONT_TITLE)
    f.block(60, P(0, 0, 128, 100))
    pg[28] = f
    f = race_view(Frame())
    f.label(18, P(4, 4))
    f.label(19, P(4, 22))
    f.label(21, P(4, 40))
    f.label(16, P(4, 58))
    f.label(17, P(-74, 4, 255, 0))
    f.label(6, P(-60, -24, 255, 255))
    f.label(5, P(-6, -18, 255, 255))
    f.label(20, P(34, -34, 0, 255))
    f.label(13, P(0, 0))
    f.box(1, P(12, -8, 0, 255), P(-12, -6, 255, 255))
    f.label(34, P(0, 0))
    pg[30] = f
    for p in (31, 32, 33):
        f = race_view(Frame())
        f.block(33, P(0, 0, 128, 90), font=FONT_TITLE)
        pg[p] = f
    f = screen(448)
    f.block(61, P(0, 0, 128, 40))
    f.block(33, P(0, 0, 128, 70), font=FONT_TITLE)
    f.text(449, P(-4, 0, 128, 110), TOP_RIGHT)
    f.block(28, P(4, 0, 128, 110), TOP_LEFT)
    f.text(456, P(-4, 0, 128, 130), TOP_RIGHT)
    f.block(12, P(4, 0, 128, 130), TOP_LEFT)
    softkeys(f, right=None)
    pg[35] = f
    f = screen(450)
    f.block(43, P(0, 0, 128, 50))
    f.block(42, P(0, 0, 128, 50))                            # a tour opener's win: 42 and 51, the others blank
    f.block(52, P(0, 0, 128, 75), font=FONT_TITLE)
    f.block(51, P(0, 0, 128, 75), font=FONT_TITLE)
    f.block(39, P(0, 0, 128, 100))
    f.block(44, P(0, 0, 128, 130))
    f.block(53, P(0, 0, 128, 155))
    f.block(40, P(0, 0, 128, 180))
    softkeys(f, right=None)
    pg[36] = f
    f = screen(448)
    f.block(61, P(0, 0, 128, 36))
    f.block(33, P(0, 0, 128, 60), font=FONT_TITLE)
    f.block(32, P(0, 0, 128, 85))
    f.text(449, P(-4, 0, 128, 110), TOP_RIGHT)
    f.block(28, P(4, 0, 128, 110), TOP_LEFT)
    f.text(456, P(-4, 0, 128, 128), TOP_RIGHT)
    f.block(12, P(4, 0, 128, 128), TOP_LEFT)
    f.block(62, P(0, 0, 128, 150))
    f.block(60, P(0, 0, 128, 170))
    softkeys(f, right=None)
    pg[37] = f
    pg[40] = menu(panel(451), [(452, None), (453, None), (410, None), (441, 2), (454, None)], ry=72, left=24, right=231)
    f = Frame()
    f.fill(BLACK, *FULL)
    f.block(64, P(0, 4, 128, 0), font=FONT_TITLE)
    f.para(65, P(6, 24), P(-6, -38, 255, 255))
    f.text(422, P(30, -34, 0, 255), TOP_LEFT)
    f.block(4, P(0, -34, 128, 255))
    f.text(423, P(-30, -34, 255, 255), TOP_RIGHT)
    softkeys(f, left=None)
    pg[41] = f
    pg[42] = menu(panel(409), [(441, 2)], ry=80, left=24, right=231)
    for p in (43, 44, 45):
        f = panel(455)
        f.para(15, P(4, 26, 24, 40), P(-4, 0, 231, 120))
        f.para(16, P(4, 0, 24, 120), P(-4, 0, 231, 160))
        pg[p] = menu(f, [(402, None), (403, None)], ry=164, left=24, right=231)
    for p, f in pg.items():
        fr[50 + p] = f
    return fr, pg


def write_frames(frames):
    count = max(frames) + 1
    cmds = vals = keys = ents = 0
    body = Out()
    for fid in range(count):
        f = frames.get(fid, Frame())
        assert len(f.cmds) < 128 and len(f.points) < 128 and len(f.marks) < 128
        body.s8(len(f.cmds)).s8(len(f.marks))
        for value, typ, arg in f.marks:
            body.s16(value).s8(typ).s8(arg)
        body.s8(len(f.points))
        for x, y, rx, ry in f.points:
            body.s16(x).s16(y).u8(rx).u8(ry)
        body.s16(len(f.keys))
        for idx, mode, time, value in f.keys:
            body.s16(idx).s8(mode).s16(time).s16(value)
        for code, args in f.cmds:
            body.s8(code)
            for kind, a in zip(OPERANDS[code], args):
                {"B": body.u8, "b": body.s8, "h": body.s16}[kind](a)
            cmds += 1 + len(args)
        vals += 4 * len(f.points)
        keys += 3 * len(f.keys)
        ents += 3 * len(f.marks)
    o = Out().s8(count).s8(len(PALETTE))
    for rgb in PALETTE:
        for c in rgb:
            o.u8(c)
    o.s8(0)                                     # no images
    o.s16(cmds).s16(vals).s16(keys).s16(ents)
    o.b += body.b
    save(49, o)


# ---------------------------------------------------------------- page table (43)
LEFT, RIGHT, UP, DOWN, FIRE, BACK, FOCUS, DONE = 1, 2, 3, 4, 5, 6, 7, 8
GO, PUSH, POP, SWAP = 1, 2, 3, 4      # queueGoTo (new root), queuePush (push), pop, queueReplace (replace)


def E(kind, sub, value=0):
    return (kind, sub, value)


def build_pages(page_frames):
    pages = {}   # id -> (effects, list items or None); list item = (item id, effects)
    main = [(100, [E(FIRE, GO, 8)]), (101, [E(FIRE, GO, 10)]), (102, [E(FIRE, 21)]),
            (103, [E(FIRE, PUSH, 12)]), (104, [E(FIRE, PUSH, 14)]), (105, [E(FIRE, PUSH, 13)]),
            (106, [E(FIRE, GO, 20)])]
    yes_no = lambda yes: [(1, [yes]), (2, [E(FIRE, POP)])]
    pages[0] = ([], [(18, [E(FIRE, 15, 0)])])
    pages[1] = ([], [(1, [E(FIRE, 5, 0)]), (2, [E(FIRE, 5, 1)])])
    pages[2] = ([E(DONE, GO, 5)], None)
    pages[10] = ([E(BACK, 9)], [(21, [E(LEFT, 34), E(RIGHT, 35), E(FIRE, 25)]),
                               (22, [E(LEFT, 36), E(RIGHT, 37), E(FIRE, 25)]),
                               (23, [E(LEFT, 17), E(RIGHT, 16), E(FIRE, 25)]),
                               (24, [E(FIRE, 25)])])
    pages[5] = ([], None)
    pages[6] = ([], None)
    pages[7] = ([], main)
    pages[8] = ([E(BACK, 9)], [(110, [E(FIRE, 20)]), (111, [E(FIRE, PUSH, 15)]), (112, [E(FIRE, 9)])])
    pages[9] = ([], main)
    pages[11] = ([E(BACK, 9)], [(50, [E(LEFT, 17), E(RIGHT, 16), E(FIRE, GO, 10)])])
    pages[12] = ([E(BACK, POP)], [(120, [E(FIRE, 14), E(LEFT, 14), E(RIGHT, 14)]), (121, [E(FIRE, 12)]),
                                  (122, [E(FIRE, 13)]), (123, [E(FIRE, PUSH, 0)])])
    pages[15] = ([E(BACK, POP)], yes_no(E(FIRE, 10)))
    pages[14] = ([E(LEFT, 8), E(RIGHT, 7), E(BACK, POP), E(FIRE, POP)], None)
    pages[13] = ([E(LEFT, 40), E(RIGHT, 39), E(BACK, POP), E(FIRE, POP)], None)
    pages[20] = ([], None)
    pages[21] = ([E(FIRE, 9), E(BACK, 9)], None)
    pages[22] = ([E(BACK, GO, 24)], [(51, [E(LEFT, 17), E(RIGHT, 16), E(FIRE, 18)])])
    pages[23] = ([], None)
    pages[24] = ([E(UP, 29), E(DOWN, 30), E(LEFT, 31), E(RIGHT, 32), E(FIRE, 33), E(BACK, 9)], [(0, [])])
    pages[25] = ([], None)
    pages[48] = ([E(FIRE, 9), E(BACK, 9)], None)
    for p in (26, 27, 28, 29, 31, 32, 33, 39):
        pages[p] = ([], None)
    pages[30] = ([E(BACK, PUSH, 40)], None)
    pages[35] = ([E(FIRE, GO, 39)], None)
    pages[36] = ([E(FIRE, GO, 39)], None)
    pages[37] = ([E(FIRE, 27)], None)   # GameScreen3 runCommand 27 (continue): rewards page 36 when earned, else exit
    pages[40] = ([E(BACK, POP)], [(1, [E(FIRE, POP)]), (2, [E(FIRE, PUSH, 43)]), (3, [E(FIRE, PUSH, 41)]),
                                  (4, [E(FIRE, 14)]), (5, [E(FIRE, PUSH, 44)])])
    pages[41] = ([E(LEFT, 8), E(RIGHT, 7), E(BACK, POP), E(FIRE, POP)], None)
    pages[42] = ([E(BACK, POP)], [(1, [E(FIRE, 14)])])
    pages[43] = ([E(BACK, POP)], yes_no(E(FIRE, 26)))
    pages[44] = ([E(BACK, POP)], yes_no(E(FIRE, 28)))
    pages[45] = ([E(BACK, POP)], yes_no(E(FIRE, 28)))
    count = max(pages) + 1
    o = Out().s8(count)
    for p in range(count):
        effects, items = pages.get(p, ([], None))
        has_frame = p in pages and p in page_frames
        o.s16(50 + p if has_frame else -1).s16(p if items else -1)
        assert len(effects) <= 6
        o.s8(len(effects))
        for k, s, v in effects:
            o.s8(k).s8(s).s16(v)
    o.s8(count)
    for p in range(count):
        effects, items = pages.get(p, ([], None))
        items = items or []
        o.s8(2).s8(len(items))
        for iid, effs in items:
            assert len(effs) <= 3
            o.s16(iid).s8(len(effs))
            for k, s, v in effs:
                o.s8(k).s8(s).s16(v)
    save(43, o)
    return pages


def write_java():
    src = os.path.join(ROOT, "src", "main", "java", "unnamed")
    ids = ", ".join(str(i) for i in range(25))
    with open(os.path.join(src, "Mapping.java"), "w") as f:
        f.write("package unnamed;\n\n"
                "/**\n * Track file ids -> road model index (table 76) for segments and object type for objects\n"
                " * (4/6 collectable, 17 speed trap, 18 checkpoint, 23 start, 24 finish). Written by tools/make_data.py.\n */\n"
                "public interface Mapping {\n\n\tpublic static final short[] ids = { %s };\n}\n" % ids)
    music = ", ".join("-1, -1" for _ in TRACKS)
    with open(os.path.join(src, "TrackTable.java"), "w") as f:
        f.write("package unnamed;\n\n"
                "/**\n * Per track t: musicIds[2t] the message script (Effects) started on page 27 (-1 none), musicIds[2t + 1] spare.\n"
                " * Written by tools/make_data.py.\n */\n"
                "public interface TrackTable {\n\n\tpublic static final int[] musicIds = { %s };\n}\n" % music)


def main():
    os.makedirs(RES, exist_ok=True)
    write_cars()
    write_models()
    tracks = write_tracks()
    write_rows()
    write_events(tracks)
    frames, page_frames = build_frames()
    write_frames(frames)
    build_pages(page_frames)
    write_java()


if __name__ == "__main__":
    main()
