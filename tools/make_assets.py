#!/usr/bin/env python3
"""Writes the game's resources that Archive, ResourceLoader, Sound and SoundManager read into src/main/resources/res/<id> (no extension).
Standard library only. Run from anywhere: python3 tools/make_assets.py [more-image-lines.txt ...]
Inputs (optional): tools/strings.txt (texts), res/77 (road widths, written by tools/make_data.py: run that
first), tools/image-sets.txt and the files named on the command line (image lines overriding the table below):
    <id> set <frames> <WxH | W1xH1,W2xH2,...> <anchor> [points=x,y/x,y...] [rgb=RRGGBB]   (image-bank set)
    <id> png 1 <WxH> tl [rgb=RRGGBB]                                                    (plain PNG)
  anchor: tl, tc, c, bc, bl, br (top-left ... bottom-right); points: frame 0's attachment points relative to
  the anchor, scaled with the other frames.

Formats (all big-endian; UTF = Java DataOutput.writeUTF: u16 length + modified UTF-8):
  88, 89-91   font record (ResourceLoader.createFont): s8 face (0 system, 32 monospace, 64 proportional),
              s8 style (bit 1 bold, 2 italic, 4 underlined), s8 size (0 medium, 8 small, 16 large),
              s8 extra line spacing. Fonts: 0 title (89), 1 body (90), 2 small (91); 88 = start-up font.
  92-94       font colour record: u8 r, g, b of the text, then u8 r, g, b of a 1-pixel shadow.
  300         palette (Sound.setColor): u8 count; count x {u8 r, g, b}.
  301         language header: u8 languages; per language: u8 n; n x UTF (texts 0..n-1, text 0 = its name).
  302+2L+s-1  string section s (1 texts, 2 text files) of language L: s16 count; count x {s16 id; UTF text}.
  320         image sets Sound.loadCommon loads: u8 count; count x s16 set id.
  321-324     sounds (KeyMap.soundIds): 321 menu music (standard MIDI file, format 0), 322 select,
              323 back, 324 move (WAV, PCM 8-bit mono 8000 Hz).
  image set   (Sound.load): s16 frameCount; frameCount x {s16 x, y, w, h (rectangle in the PNG);
              s16 ox, oy (draw offset); u8 p; p x {s16 px, py} (attachment points)}; then PNG bytes.
              Frames sit side by side in one RGBA PNG strip.
  plain image (Archive.loadImage): PNG bytes only.

strings.txt: `id<TAB>text[<TAB>language 1 text ...]`; '|' = line break; '#' and blank lines skipped;
`F<n><TAB>...` = text file n (section 2). A missing column takes language 0's text.
"""
import os, re, struct, sys, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(HERE)
OUT = os.path.join(ROOT, 'src', 'main', 'resources', 'res')
STRINGS = os.path.join(HERE, 'strings.txt')
REQUESTS = [os.path.join(HERE, 'image-sets.txt')]

# ---------------------------------------------------------------- ids (keep in step with the Java side)
FONT_START = 88
FONT_RECORDS = [89, 90, 91]         # LookupTables.fileIds
FONT_COLOURS = [92, 93, 94]         # LookupTables.resourceIds
PALETTE_ID = 300                    # Sound.PALETTE_ID
HEADER_ID = 301                     # ResourceLoader.HEADER_ID
SECTION_BASE = 302                  # ResourceLoader.SECTION_BASE, 2 sections per language
COMMON_ID = 320                     # Sound.COMMON_ID
SOUND_IDS = [321, 322, 323, 324]    # KeyMap.soundIds
MAX_LANGUAGES = 5                   # language page items 18-22

# sets that GameCanvas.preloadTable loads through Sound.load (the rest go in the common list)
PRELOADED = {44, 45, 38, 6, 8, 3, 5, 10, 12, 13, 15, 9, 7, 4, 11, 14, 52, 16, 67, 40, 47, 39}

# depth frames: cars (flag-1 cells, 13 frames, GameScreen3 depthFrame) and props (8 frames)
CAR_SCALES = [1.0, 0.80, 0.62, 0.46, 0.35, 0.25, 0.16, 0.11, 0.085, 0.067, 0.05, 0.04, 0.03]
PROP_SCALES = [1.0, 0.84, 0.66, 0.48, 0.34, 0.22, 0.12, 0.06]


def depth_sizes(w, h, scales):
    return [(max(1, int(round(w * s))), max(1, int(round(h * s)))) for s in scales]


# ---------------------------------------------------------------- image table
# id -> dict(kind 'set'|'png', sizes [(w,h)...], anchor, points [(x,y)...] for frame 0 at full size, rgb, art)
SETS = {}


def put(i, kind, sizes, anchor='tl', points=(), rgb=0x808080, art='box'):
    SETS[i] = dict(kind=kind, sizes=list(sizes), anchor=anchor, points=list(points), rgb=rgb, art=art)


# HUD (GameScreen3, GameScreen)
put(61, 'set', [(14, 10)], 'tl', rgb=0x33CC33)                  # mode 2 bonus icon
put(62, 'set', [(12, 10)] * 2, 'c', rgb=0xFFCC00)               # mode 3 target icon, blinking
put(121, 'set', [(16, 14)], 'bc', rgb=0x202020, art='label')     # race position label under the number
put(123, 'set', [(18, 18)] * 2, 'tl', rgb=0x0066FF)             # nitro icon: 0 idle, 1 lit
put(143, 'set', [(12, 10)], 'tl', rgb=0xDDDDDD)                 # race progress flag
put(144, 'set', [(9, 5)] * 2, 'c', rgb=0xFFFFFF, art='arrows')   # scroll arrows: 0 up, 1 down
put(147, 'set', [(14, 10)], 'tl', rgb=0xFF6600)                 # speed trap icon
put(148, 'set', [(16, 12)], 'tl', rgb=0x66CCFF)                 # clock icon
put(152, 'set', [(24, 16)] * 2, 'bl', rgb=0x3366FF)             # pursuit meter icon: 0 calm, 1 alarm
put(153, 'set', [(8, 8)] * 2, 'tl', rgb=0xCCCCCC)               # ranking row icon
# race effects drawn by the animations (res/17); frame counts and sizes come from tools/image-sets.txt
put(160, 'set', [(24, 24)] * 6, 'c', rgb=0xFFEE00, art='star')     # impact / hint star
put(161, 'set', [(20, 14)] * 4, 'bc', rgb=0xBBBBBB, art='puff')    # tyre smoke / dust
put(162, 'set', [(12, 10)] * 3, 'c', rgb=0xFF7700, art='flame')    # exhaust / nitro flame
put(163, 'set', [(40, 20)] * 4, 'bc', rgb=0x99CCFF, art='puff')    # slipstream burst
put(164, 'set', [(40, 24)] * 8, 'bc', rgb=0xFFFFAA, art='beam')    # headlight beams
put(166, 'set', [(10, 8)] * 2, 'bc', rgb=0xFF3333, art='marker')   # target marker
# car models (preload bits 20-39): 13 depth frames, bottom-centre; points 0 rear, 1 middle, 2 roof
CAR_COLOURS = [0xCC0000, 0x0044CC, 0xEEEEEE, 0x222222, 0xFFCC00, 0x00AA44, 0xFF6600, 0x8800AA,
               0x00AACC, 0xAAAAAA, 0x884400, 0xCC0066, 0x446688, 0x66AA00, 0x0000FF, 0xFF0000, 0x999900]
for n, i in enumerate([3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 39, 45, 52]):
    put(i, 'set', depth_sizes(64, 34, CAR_SCALES), 'bc', [(0, -8), (0, -17), (0, -34)], CAR_COLOURS[n], 'car')
# race sets with no known drawing call yet (preload masks 1 and 4): small multi-frame placeholders
for i, rgb in ((38, 0x999999), (44, 0x777777), (67, 0x666699), (40, 0x996666), (47, 0x669966)):
    put(i, 'set', [(32, 32)] * 4, 'c', rgb=rgb)
# roadside props (propRows types): 8 depth frames or frame 0 scaled; bottom-centre
for i in range(125, 142):
    if i in (125, 139):
        size, rgb, art = (96, 48), 0xFFFFFF, 'gate'            # checkpoint / start-finish gate
    elif i == 140:
        size, rgb, art = (16, 40), 0x555555, 'post'            # speed trap camera
    elif i in (126, 127, 128, 129, 130, 134, 137, 138):
        size, rgb, art = (40, 24), 0xDDDD00, 'chevron'         # flat (tilted) road-side curve signs
    else:
        size, rgb, art = (40, 64), 0x228833, 'tree'            # trees, buildings
    put(i, 'set', depth_sizes(size[0], size[1], PROP_SCALES), 'bc', rgb=rgb, art=art)
# plain images: race backdrops by theme (GameScreen3 backgroundImage, drawn bottom-left above the horizon)
THEMES = {75: 0x335577, 70: 0x886644, 72: 0x446633, 74: 0x555566, 71: 0x775544, 69: 0x224466, 73: 0x663355}
for i, rgb in THEMES.items():
    put(i, 'png', [(256, 40)], 'tl', rgb=rgb, art='skyline')
# 79 road strip: made from the road widths in res/77 (see road_strip)
# FrameScript images (GameCanvas.screenTable): sizes from the layouts via image-sets.txt
for i in (1, 41, 50, 51):
    put(i, 'png', [(32, 32)], 'tl', rgb=0x404040)


def read_requests(path):
    if not os.path.exists(path):
        return
    for line in open(path, encoding='utf-8'):
        line = line.split('#', 1)[0].strip()
        if not line:
            continue
        f = line.split()
        try:
            i, kind, count = int(f[0]), f[1], int(f[2])
            sizes = [tuple(int(v) for v in s.split('x')) for s in f[3].split(',')]
            if len(sizes) == 1:
                sizes = sizes * count
            anchor = f[4] if len(f) > 4 and '=' not in f[4] else 'tl'
            points, rgb = [], SETS.get(i, {}).get('rgb', 0x808080)
            for opt in f[4:]:
                if opt.startswith('points='):
                    points = [tuple(int(v) for v in p.split(',')) for p in opt[7:].split('/') if p]
                elif opt.startswith('rgb='):
                    rgb = int(opt[4:], 16)
            put(i, kind, sizes[:count], anchor, points, rgb, SETS.get(i, {}).get('art', 'box'))
        except (ValueError, IndexError):
            print('%s: skipped line: %s' % (path, line))


# ---------------------------------------------------------------- PNG and drawing
class Canvas:
    def __init__(self, w, h):
        self.w, self.h = w, h
        self.px = bytearray(w * h * 4)      # RGBA, transparent

    def fill(self, x, y, w, h, rgb, a=255):
        for yy in range(max(0, y), min(self.h, y + h)):
            for xx in range(max(0, x), min(self.w, x + w)):
                o = (yy * self.w + xx) * 4
                self.px[o:o + 4] = bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, a))

    def png(self):
        raw = b''.join(b'\0' + bytes(self.px[y * self.w * 4:(y + 1) * self.w * 4]) for y in range(self.h))

        def chunk(t, d):
            return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def shade(rgb, f):
    return (min(255, int(((rgb >> 16) & 255) * f)) << 16 | min(255, int(((rgb >> 8) & 255) * f)) << 8
            | min(255, int((rgb & 255) * f)))


def draw_frame(c, x0, w, h, rgb, art, frame):
    """Placeholder art for one frame at column x0 of strip c. Odd frames of animation sets are lighter or
    darker, so blinking shows (depth-frame sets pass frame 0 for every frame: they all look alike)."""
    if frame % 2 == 1 and art not in ('arrows', 'car', 'puff'):
        rgb = shade(rgb, 1.4) if rgb < 0x808080 else shade(rgb, 0.6)
    dark = shade(rgb, 0.5)
    if art == 'arrows':
        for row in range(h):
            d = row if frame == 0 else h - 1 - row        # distance from the tip: frame 0 up, 1 down
            span = (w // 2) * d // max(1, h - 1)
            c.fill(x0 + w // 2 - span, row, 2 * span + 1, 1, rgb)
        return
    if art == 'beam':                                   # translucent cone, wide at the top
        for row in range(h):
            span = w // 6 + (w // 2 - w // 6) * (h - 1 - row) // max(1, h - 1)
            c.fill(x0 + w // 2 - span, row, 2 * span, 1, rgb, 70)
        return
    if art == 'puff':                                   # translucent disc, growing and fading by frame
        r = max(1, min(w, 2 * h) // 2 * (2 + frame) // 5)
        for row in range(h):
            dy = (row - (h - 1) / 2.0) * w / float(2 * h)
            span = int((r * r - dy * dy) ** 0.5) if dy * dy < r * r else -1
            if span >= 0:
                c.fill(x0 + w // 2 - span, row, 2 * span + 1, 1, rgb, max(30, 150 - 30 * frame))
        return
    if art in ('star', 'flame'):                        # diamond, pulsing by frame
        for row in range(h):
            span = (w // 2) * (h // 2 - abs(row - h // 2)) // max(1, h // 2)
            c.fill(x0 + w // 2 - span, row, 2 * span + 1, 1, rgb)
        if w > 4 and h > 4:
            c.fill(x0 + w // 2 - 1, h // 2 - 1, 3, 3, 0xFFFFFF)
        return
    if art == 'chevron':                                # yellow board with black arrows pointing right
        c.fill(x0, 0, w, h, 0x222222)
        if w > 2 and h > 2:
            c.fill(x0 + 1, 1, w - 2, h - 2, rgb)
        step = max(3, w // 4)
        for k in range(1, w // step):
            for row in range(1, h - 1):
                dx = abs(row - h // 2) * step // max(1, h)
                c.fill(x0 + k * step - dx - step // 3, row, max(1, step // 3), 1, 0x222222)
        return
    if art == 'marker':                                 # triangle pointing down at the car
        for row in range(h):
            span = (w // 2) * (h - 1 - row) // max(1, h - 1)
            c.fill(x0 + w // 2 - span, row, 2 * span + 1, 1, rgb)
        return
    if art == 'car':
        c.fill(x0 + w // 8, h - h * 3 // 4, w - w // 4, h // 2, rgb)           # cabin
        c.fill(x0, h - h // 2, w, h // 2 - max(1, h // 8), rgb)                # body
        c.fill(x0 + w // 8, h - max(1, h // 6), max(1, w // 5), max(1, h // 6), 0x111111)
        c.fill(x0 + w - w // 8 - max(1, w // 5), h - max(1, h // 6), max(1, w // 5), max(1, h // 6), 0x111111)
        c.fill(x0 + w // 6, h - h // 2, max(1, w // 8), max(1, h // 10), 0xFF2222)   # rear lights
        c.fill(x0 + w - w // 6 - max(1, w // 8), h - h // 2, max(1, w // 8), max(1, h // 10), 0xFF2222)
        return
    if art == 'tree':
        c.fill(x0 + w // 2 - max(1, w // 10), h - h // 3, max(1, w // 5), h // 3, 0x664422)
        c.fill(x0 + w // 8, 0, w - w // 4, h - h // 3, rgb)
        return
    if art == 'post':
        c.fill(x0 + w // 2 - max(1, w // 6), h // 3, max(1, w // 3), h - h // 3, dark)
        c.fill(x0, 0, w, h // 3, rgb)
        return
    if art == 'gate':
        post = max(1, w // 12)
        c.fill(x0, 0, post, h, 0xCCCCCC)
        c.fill(x0 + w - post, 0, post, h, 0xCCCCCC)
        c.fill(x0, 0, w, max(1, h // 4), 0xCC0000 if frame % 2 == 0 else 0x0000CC)
        return
    c.fill(x0, 0, w, h, dark)
    if w > 2 and h > 2:
        c.fill(x0 + 1, 1, w - 2, h - 2, rgb)


def offset(anchor, w, h):
    ox = {'tl': 0, 'bl': 0, 'tc': -(w // 2), 'c': -(w // 2), 'bc': -(w // 2), 'br': -w}[anchor]
    oy = {'tl': 0, 'tc': 0, 'c': -(h // 2), 'bc': -h, 'bl': -h, 'br': -h}[anchor]
    return ox, oy


def image_set(spec):
    sizes = spec['sizes']
    strip = Canvas(sum(w for w, h in sizes), max(h for w, h in sizes))
    head = struct.pack('>h', len(sizes))
    x = 0
    w0, h0 = sizes[0]
    for n, (w, h) in enumerate(sizes):
        sub = Canvas(w, h)
        same = all(size == sizes[0] for size in sizes)
        draw_frame(sub, 0, w, h, spec['rgb'], spec['art'], n if same else 0)
        for row in range(h):
            strip.px[(row * strip.w + x) * 4:(row * strip.w + x + w) * 4] = sub.px[row * w * 4:(row + 1) * w * 4]
        ox, oy = offset(spec['anchor'], w, h)
        pts = [(px * w // w0, py * h // h0) for px, py in spec['points']]
        head += struct.pack('>hhhhhhB', x, 0, w, h, ox, oy, len(pts))
        for px, py in pts:
            head += struct.pack('>hh', px, py)
        x += w
    return head + strip.png()


def plain_image(spec):
    w, h = spec['sizes'][0]
    c = Canvas(w, h)
    if spec['art'] == 'skyline':
        rgb = spec['rgb']
        x, n = 0, 0
        while x < w:                                    # buildings / hills of varying height
            bw = 12 + (n * 7) % 20
            bh = h // 3 + (n * 13) % (h - h // 3)
            c.fill(x, h - bh, bw, bh, shade(rgb, 0.8 + 0.1 * (n % 3)))
            x += bw
            n += 1
    else:
        draw_frame(c, 0, w, h, spec['rgb'], spec['art'], 0)
    return c.png()


def road_strip():
    """Resource 79: 90 rows (far .. near). Row q holds the road's left half for width w[q] at column 0
    (red kerb) and, from column w[q]//2, the left half for width w[89-q] (white kerb): GameScreen3
    drawSlice alternates the two to show motion. Widths from res/77 table 0."""
    widths = None
    p = os.path.join(OUT, '77')
    if os.path.exists(p):
        d = open(p, 'rb').read()
        if len(d) >= 1 + 180 and d[0] >= 1:
            widths = list(struct.unpack('>90h', d[1:181]))
    if not widths:
        widths = [int(24 + (456 - 24) * r / 89) for r in range(90)]
    widths = [max(2, v) for v in widths]
    W = max(widths[q] // 2 + widths[89 - q] // 2 for q in range(90)) + 2
    c = Canvas(W, 90)

    def half(x0, row, w, kerb):
        hw = w // 2
        c.fill(x0, row, hw + 1, 1, 0x555555)                      # asphalt
        k = max(1, w // 20)
        c.fill(x0, row, k, 1, kerb)                               # kerb at the road edge
        line = max(1, w // 60)
        c.fill(x0 + hw // 2, row, line, 1, 0xBBBBBB)              # lane line
        c.fill(x0 + hw - line, row, line, 1, 0xFFFFFF)            # centre line (mirrored half meets it)
    for q in range(90):
        half(0, q, widths[q], 0xCC0000)
        half(widths[q] // 2, q, widths[89 - q], 0xFFFFFF)
    return c.png()


# ---------------------------------------------------------------- text
def java_utf(s):
    out = bytearray()
    b = s.encode('utf-16-be')
    for (unit,) in struct.iter_unpack('>H', b):
        if 1 <= unit <= 0x7F:
            out.append(unit)
        elif unit <= 0x7FF:
            out += bytes((0xC0 | unit >> 6, 0x80 | unit & 0x3F))
        else:
            out += bytes((0xE0 | unit >> 12, 0x80 | unit >> 6 & 0x3F, 0x80 | unit & 0x3F))
    if len(out) > 65535:
        raise ValueError('text too long')
    return struct.pack('>H', len(out)) + bytes(out)


def read_strings():
    texts, files = {}, {}
    if os.path.exists(STRINGS):
        for n, line in enumerate(open(STRINGS, encoding='utf-8')):
            line = line.rstrip('\r\n')
            if not line.strip() or line.lstrip().startswith('#'):
                continue
            cols = line.split('\t')
            key = cols[0].strip()
            m = re.match(r'^(F?)(\d+)$', key)
            if not m or len(cols) < 2:
                print('strings.txt line %d skipped: %r' % (n + 1, line[:60]))
                continue
            (files if m.group(1) else texts)[int(m.group(2))] = cols[1:]
    else:
        print('tools/strings.txt missing: English language header only')
    languages = max([len(v) for v in list(texts.values()) + list(files.values())] + [1])
    languages = min(languages, MAX_LANGUAGES)
    if 0 not in texts:
        texts[0] = ['English']

    def text(cols, lang):
        if lang < len(cols) and cols[lang] != '':
            return cols[lang]
        return cols[0] if cols else ''
    return texts, files, languages, text


def strings_resources(res):
    texts, files, languages, text = read_strings()
    head = struct.pack('>B', languages)
    for lang in range(languages):
        own = [text(texts.get(i, []), lang) or ('Language %d' % lang if i == 0 else '') for i in (0, 1)]
        head += struct.pack('>B', 2) + b''.join(java_utf(t) for t in own)
    res[HEADER_ID] = head
    for lang in range(languages):
        for s, table in ((1, {k: v for k, v in texts.items() if k >= 2}), (2, files)):
            body = struct.pack('>h', len(table))
            for i in sorted(table):
                body += struct.pack('>h', i) + java_utf(text(table[i], lang))
            res[SECTION_BASE + lang * 2 + s - 1] = body
    print('strings: %d texts, %d text files, %d language(s)' % (len(texts), len(files), languages))


# ---------------------------------------------------------------- fonts, palette
def fonts(res):
    res[FONT_START] = bytes((0, 0, 0, 0))
    res[FONT_RECORDS[0]] = bytes((64, 1, 16, 0))       # title: proportional bold large
    res[FONT_RECORDS[1]] = bytes((64, 0, 0, 0))        # body: proportional medium
    res[FONT_RECORDS[2]] = bytes((64, 0, 8, 0))        # small
    res[FONT_COLOURS[0]] = bytes((0xFF, 0xCC, 0x00, 0, 0, 0))
    res[FONT_COLOURS[1]] = bytes((0xFF, 0xFF, 0xFF, 0, 0, 0))
    res[FONT_COLOURS[2]] = bytes((0xFF, 0xFF, 0xFF, 0, 0, 0))


def palette(res):
    base = [0x000000, 0xFFFFFF, 0xFF0000, 0x00CC00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF,
            0x808080, 0xC0C0C0, 0x800000, 0x008000, 0x000080, 0x808000, 0x008080, 0x800080]
    cols = base + [shade(0xFFCC66, (i + 1) / 48.0) for i in range(48)]   # 16-63: warm ramp
    cols[44] = 0x000000     # GameCanvas: screen fill before the layout
    cols[51] = 0xFFFFFF     # GameScreen3: race map line and markers
    res[PALETTE_ID] = struct.pack('>B', len(cols)) + b''.join(struct.pack('>BBB', c >> 16, c >> 8 & 255, c & 255) for c in cols)


# ---------------------------------------------------------------- sounds
def wav(freqs, ms, rate=8000, volume=40):
    data = bytearray()
    for f in freqs:
        n = rate * ms // 1000
        for i in range(n):
            env = min(1.0, (n - i) / (n * 0.3))                # short fade-out
            v = volume if (i * f * 2 // rate) % 2 == 0 else -volume
            data.append(128 + int(v * env))
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    return (b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + len(data)) + b'WAVE'
            + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(data)) + bytes(data))


def midi(notes, tempo_us=500000, program=81):
    """Format-0 MIDI file: notes = [(note, ticks)], 96 ticks per quarter; note 0 = rest."""
    def vlq(v):
        out = [v & 0x7F]
        v >>= 7
        while v:
            out.insert(0, 0x80 | (v & 0x7F))
            v >>= 7
        return bytes(out)
    ev = b'\x00\xFF\x51\x03' + struct.pack('>I', tempo_us)[1:] + b'\x00' + bytes((0xC0, program))
    rest = 0
    for note, ticks in notes:
        if note == 0:
            rest += ticks
            continue
        ev += vlq(rest) + bytes((0x90, note, 90)) + vlq(ticks) + bytes((0x80, note, 0))
        rest = 0
    ev += vlq(rest) + b'\xFF\x2F\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def sounds(res):
    theme = [(57, 48), (60, 48), (64, 48), (69, 96), (67, 48), (64, 48), (62, 96),
             (57, 48), (60, 48), (64, 48), (62, 96), (60, 48), (59, 48), (57, 192)]
    res[SOUND_IDS[0]] = midi(theme)
    res[SOUND_IDS[1]] = wav([880, 1320], 50)
    res[SOUND_IDS[2]] = wav([660, 440], 50)
    res[SOUND_IDS[3]] = wav([990], 30)


# ---------------------------------------------------------------- main
def main():
    os.makedirs(OUT, exist_ok=True)
    for path in REQUESTS + sys.argv[1:]:
        read_requests(path)
    res = {}
    fonts(res)
    palette(res)
    strings_resources(res)
    sounds(res)
    common = []
    for i in sorted(SETS):
        spec = SETS[i]
        if spec['kind'] == 'set':
            res[i] = image_set(spec)
            if i not in PRELOADED:
                common.append(i)
        else:
            res[i] = plain_image(spec)
    res[79] = road_strip()
    res[COMMON_ID] = struct.pack('>B', len(common)) + b''.join(struct.pack('>h', i) for i in common)
    for i, data in sorted(res.items()):
        with open(os.path.join(OUT, str(i)), 'wb') as f:
            f.write(data)
    print('wrote %d resources to %s' % (len(res), OUT))


if __name__ == '__main__':
    main()
