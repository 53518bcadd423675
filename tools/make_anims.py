#!/usr/bin/env python3
"""make_anims.py - writes the animation table and the message scripts (stdlib only).

Run from anywhere: python3 tools/make_anims.py   (after tools/make_data.py: it reads the car table, res/2).
All numbers big-endian (Java DataInputStream).

res/17   animations (AnimData.load, Sprite):
           u16 count; count x { u16 animation id; u16 image set (Sound image bank id); s8 dx, s8 dy (added to
           the draw position); u8 n; n x { u8 image frame; u8 ticks } }.
           A frame stays `ticks` steps of the rate the sprite plays at (Sprite.setAnimation(id, fps)).
res/180  message scripts (Effects):
           u8 count; count x { u8 script id; u16 length; length bytes of messages }.
           Message: u8 type, u8 size, `size` bytes of fields:
             0 end                    (no fields)
             1 wait                   s32 ms
             2 lock keys (menus)      s8 1 locked / 0 free                (GameScreen2.handleMessage)
             3 text bar               s16 text id, s8 speaker, s8 unused, s8 side, s8 kind, s32 ms
                                      speaker 1-12 -> label text 147-152 (Crew, Rival, Boss, Police, Radio, Tip);
                                      side 0/1 = slides from the left/right; kind 0 key-dismissed, 1 key-dismissed
                                      and modal, 2 timed (ms), 3 timed and modal, 4 forced modal
             4 slider state           s8 slider index (slides it out)
Image sets this table needs are asked for in tools/image-sets.txt.
"""
import os
import struct

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, "src", "main", "resources", "res")

ANIM_ID = 17
SCRIPT_ID = 180

# ---------------------------------------------------------------- image sets (ids < 256, see image-sets.txt)
STAR = 160      # impact star, 6 frames, centre
DUST = 161      # tyre smoke / dust puff, 4 frames, bottom-centre
FLAME = 162     # exhaust / nitro flame, 3 frames, centre
BURST = 163     # slipstream boost burst, 4 frames, bottom-centre
BEAM = 164      # headlight beam, 8 frames: theme k uses frames 2k, 2k+1
SIREN = 165     # police light over an AI car, 20 frames: anim 24 + k uses frames 2k, 2k+1 (k 9 = nearest, biggest)
MARKER = 166    # target marker above a car, 2 frames, bottom-centre
CAR_FALLBACK = 6

# poses 0-10 (5 = straight; 0-4 turning left, 6-10 right) -> animation ids, as GameScreen3's pose tables hold them
FLAME_POSES = [116, 116, 115, 114, 113, 111, 117, 118, 119, 120, 120]          # flamePoses (brake light / boost flame)
BEAM_POSES = [                                                                  # beamPoses0, 1, 3, 2 (by theme kind)
    [88, 88, 84, 80, 76, 108, 92, 96, 100, 104, 104],
    [87, 87, 83, 79, 75, 107, 91, 95, 99, 103, 103],
    [89, 89, 85, 81, 77, 109, 93, 97, 101, 105, 105],
    [90, 90, 86, 82, 78, 110, 94, 98, 102, 106, 106],
]
DUST_POSES = [68, 68, 67, 66, 65, 73, 69, 70, 71, 72, 72]                      # smokePoses (tyre smoke)


def u8(v):
    return struct.pack(">B", v)


def s8(v):
    return struct.pack(">b", v)


def s16(v):
    return struct.pack(">h", v)


def u16(v):
    return struct.pack(">H", v)


def s32(v):
    return struct.pack(">i", v)


# ---------------------------------------------------------------- animations
ANIMS = {}


def anim(aid, image, frames, dx=0, dy=0, ticks=1):
    """frames: list of image frames, or (frame, ticks) pairs."""
    seq = [f if isinstance(f, tuple) else (f, ticks) for f in frames]
    if aid in ANIMS:
        return
    ANIMS[aid] = (image, dx, dy, seq)


def car_poses():
    """Animation ids of the player car per pose come from the car table (res/2, poseAnimIds, 11 per car,
    GameCanvas.getPoseAnimIds); each shows the car's model set (rearImageIds) at full size (frame 0)."""
    path = os.path.join(RES, "2")
    rows = []
    if os.path.exists(path):
        b = open(path, "rb").read()
        n = b[0]
        at = 1
        try:
            for i in range(n):
                _, _name, _xf, _yf, frame_a, _frame_b = struct.unpack_from(">hhiihh", b, at)
                at += 16
                poses = list(struct.unpack_from(">11h", b, at))
                at += 22
                at += 2 + 2 + 4 + 16 + 40 + 12            # type, rate, flags, box, values A-J, 3 ints
                gears = struct.unpack_from(">b", b, at)[0]
                at += 1 + 8 * gears
                rows.append((frame_a, poses))
        except struct.error:
            pass
    used = {}
    clashes = []
    for i, (frame_a, poses) in enumerate(rows):
        for p, aid in enumerate(poses):
            if aid in ANIMS and used.get(aid) != frame_a:
                clashes.append(i)
                continue
            used[aid] = frame_a
            anim(aid, frame_a, [0])
    if clashes:
        print("make_anims: cars %s reuse pose animation ids of other cars or effects (res/2 poseAnimIds should be "
              "160 + 11 * car + pose)" % sorted(set(clashes)))
    return len(rows)


def build_anims():
    anim(74, STAR, [0, 1, 2, 3, 4, 5])                                   # collision / hint star 
    for p, aid in enumerate(DUST_POSES):                                 # 65-73 tyre smoke (73 also the dust)
        anim(aid, DUST, [0, 1, 2, 3], dx=(5 - p) * 3, dy=-1)
    for p, aid in enumerate(FLAME_POSES):                                # 111, 113-120 exhaust flame
        anim(aid, FLAME, [0, 1, 2], dx=(5 - p) * 2, dy=-6)
    anim(112, BURST, [0, 1, 2, 3], dy=-2)                                # slipstream boost burst
    for k, table in enumerate(BEAM_POSES):                               # 75-110 headlight beams
        for p, aid in enumerate(table):
            anim(aid, BEAM, [2 * k, 2 * k + 1], dx=(p - 5) * 4, dy=-30)
    for k in range(10):                                                  # 24-33 police lights by depth
        anim(24 + k, SIREN, [2 * k, 2 * k + 1])
    anim(142, MARKER, [0, 1])                                            # target marker
    cars = car_poses()
    out = bytearray(u16(len(ANIMS)))
    for aid in sorted(ANIMS):
        image, dx, dy, seq = ANIMS[aid]
        out += u16(aid) + u16(image) + s8(dx) + s8(dy) + u8(len(seq))
        for frame, ticks in seq:
            out += u8(frame) + u8(ticks)
    save(ANIM_ID, out)
    return cars


# ---------------------------------------------------------------- scripts
CREW, RIVAL, POLICE, TIP = 1, 3, 7, 11
KEY, KEY_MODAL, TIMED, TIMED_MODAL, FORCED = 0, 1, 2, 3, 4


def msg(kind, fields=b""):
    return u8(kind) + u8(len(fields)) + fields


def wait(ms):
    return msg(1, s32(ms))


def lock(on):
    return msg(2, s8(1 if on else 0))


def bar(text, speaker=TIP, kind=TIMED, ms=3000, side=0):
    return msg(3, s16(text) + s8(speaker) + s8(0) + s8(side) + s8(kind) + s32(ms))


def slide_out(index=0):
    return msg(4, s8(index))


def race_bar(text, speaker=TIP, ms=3000):
    """A timed bar in the race; the script waits while it shows."""
    return bar(text, speaker, TIMED, ms) + wait(ms)


def menu_hint(text):
    """Menus: keys locked while a modal bar waits for OK, then freed (GameScreen2 pages 23-25 wait for that)."""
    return lock(True) + bar(text, TIP, KEY_MODAL) + wait(300) + lock(False)


# texts 500-536 are new (their words: tools/strings.txt)
SCRIPTS = {
    # mode intros at the countdown (page 28: Effects.play(GameCanvas.getModeIntroEffect(mode)), ids 0..6)
    0: race_bar(500),                       # mode 0 position race
    1: race_bar(501),                       # mode 2 checkpoints
    2: race_bar(502),                       # mode 1 speed traps
    3: race_bar(503, POLICE),               # mode 3 escape the police
    5: race_bar(505, RIVAL),                # mode 4 duel, first leg
    6: race_bar(506, RIVAL),                # mode 5 duel, second leg
    # race end (pages 31 and 32; page 31 plays 7/8 for gold, 9 silver, 10 bronze)
    7: race_bar(510, CREW),
    8: race_bar(508, CREW),
    9: race_bar(509, CREW),
    10: race_bar(507, CREW),
    11: race_bar(511, CREW),
    12: race_bar(512, CREW),
    13: race_bar(513, CREW),
    # race events: 14 takedown, 15 player wrecked (notifyEvent(5)/(7)), 19 the boss flees (onKnockout)
    14: race_bar(514, CREW, 2000),
    15: race_bar(515, CREW),
    19: race_bar(519, RIVAL),
    # race start controls (GameScreen3 initDefaults)
    21: race_bar(521, TIP, 3500) + race_bar(522, TIP, 3500) + race_bar(523, TIP, 3500),
    # mode 6 stages (GameScreen3 applyState 1 / 2)
    23: race_bar(524, POLICE, 5000),
    24: race_bar(525, CREW),
    # menus (GameScreen2 page 23; LookupTables.slotMap by event group)
    25: menu_hint(530),
    26: menu_hint(531),
    27: menu_hint(532),
    29: menu_hint(533),
    30: menu_hint(534),
    32: menu_hint(535),
    33: menu_hint(536),
}


def build_scripts():
    out = bytearray(u8(len(SCRIPTS)))
    for sid in sorted(SCRIPTS):
        body = SCRIPTS[sid] + msg(0)
        out += u8(sid) + u16(len(body)) + body
    save(SCRIPT_ID, out)


def save(rid, data):
    os.makedirs(RES, exist_ok=True)
    with open(os.path.join(RES, str(rid)), "wb") as f:
        f.write(bytes(data))


def main():
    cars = build_anims()
    build_scripts()
    print("make_anims: res/%d %d animations (%d cars), res/%d %d scripts"
          % (ANIM_ID, len(ANIMS), cars, SCRIPT_ID, len(SCRIPTS)))


if __name__ == "__main__":
    main()
