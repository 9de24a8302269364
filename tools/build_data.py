#!/usr/bin/env python3
"""Builds all game data of Stranded into src/main/resources, then reads every file back the way the Java code does.

    python3 tools/build_data.py

Sources: tools/texts.txt (texts 0..263) and tools/chapters/chapterN.txt (scripts and dialogue 264..647).
Everything else is made here. The art is placeholder: one flat colour per image (cl.png is a black mask with
clear circles, font.png a 5x8 pixel font). The formats are those of the Java readers named below.
"""
import colorsys, os, struct, sys, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TOOLS, OUT = os.path.join(ROOT, 'tools'), os.path.join(ROOT, 'src', 'main', 'resources')


def pack(fmt, *v): return struct.pack('>%d%s' % (len(v), fmt), *v)
def s8(*v): return pack('b', *v)
def s16(*v): return pack('h', *v)
def i32(*v): return pack('i', *v)
def i64(*v): return pack('q', *v)
def utf(s): return s16(len(s)) + s.encode('ascii')          # DataOutput.writeUTF for ASCII text


class Fail(Exception): pass


def need(ok, msg):
    if not ok: raise Fail(msg)


# ---------------------------------------------------------------- images (PNG written with zlib)
def png(w, h, rows, ctype=3, plte=b'', trns=b''):
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, ctype, 0, 0, 0))
            + (chunk(b'PLTE', plte) if plte else b'') + (chunk(b'tRNS', trns) if trns else b'')
            + chunk(b'IDAT', zlib.compress(b''.join(b'\0' + r for r in rows), 9)) + chunk(b'IEND', b''))

hue = [0]
def flat(w, h, rgb=None):
    """One flat colour; without rgb the next of a sequence of distinct colours."""
    if rgb is None:
        hue[0] += 1
        rgb = [int(255 * c) for c in colorsys.hsv_to_rgb(hue[0] * 0.618034 % 1, 0.45 + hue[0] % 3 * 0.2, 0.95)]
    return png(w, h, [bytes(w)] * h, 3, bytes(rgb))

def light_circles():      # cl.png: 2 frames of 120x120, opaque black with a clear round middle (radius 54 and 40)
    rows = []
    for y in range(120):
        row = bytearray()
        for x in range(240):
            r, cx = (54, 60) if x < 120 else (40, 180)
            d = ((x - cx + .5) ** 2 + (y - 60 + .5) ** 2) ** .5
            row += bytes([0, 0, 0, max(0, min(255, int((d - r + 8) * 32)))])
        rows.append(bytes(row))
    return png(240, 120, rows, 6)

# 5x8 font, ASCII 32..126: 5 columns per glyph, bit 0 = top row, bit 7 = descender row.
FONT = """0000000000 00005F0000 0007000700 147F147F14 242A7F2A12 2313086462 3649552250 0005030000
001C224100 0041221C00 082A1C2A08 08083E0808 0050300000 0808080808 0060600000 2010080402
3E5149453E 00427F4000 4261514946 2141454B31 1814127F10 2745454539 3C4A494930 0171090503
3649494936 064949291E 0036360000 0056360000 0814224100 1414141414 0041221408 0201510906
3249794136 7E1111117E 7F49494936 3E41414122 7F4141221C 7F49494941 7F09090901 3E4149497A
7F0808087F 00417F4100 2040413F01 7F08142241 7F40404040 7F020C027F 7F0408107F 3E4141413E
7F09090906 3E4151215E 7F09192946 4649494931 01017F0101 3F4040403F 1F2040201F 3F4038403F
6314081463 0708700807 6151494543 007F414100 0204081020 0041417F00 0402010204 4040404040
0001020400 2054545478 7F48444438 3844444420 384444487F 3854545418 087E090102 18A4A4A47C
7F08040478 00447D4000 4080847D00 7F10284400 00417F4000 7C04180478 7C08040478 3844444438
FC24242418 18242418FC 7C08040408 4854545420 043F444020 3C4040207C 1C2040201C 3C4030403C
4428102844 1CA0A0A07C 4464544C44 0008364100 00007F0000 0041360800 0804081008""".split()
FONT_H = 10                 # glyph rows 1..8 of a 10 pixel line

def font():
    """font.dat for GameMidlet.loadFont and font.png (white glyphs on transparent, in one row)."""
    cols, widths = [], []
    for i, g in enumerate(FONT):
        c = [int(g[k:k + 2], 16) for k in range(0, 10, 2)]
        while c and not c[0]: c.pop(0)
        while c and not c[-1]: c.pop()
        c = c + [0] if c else [0, 0, 0]          # one blank column after each glyph; space is 3 wide
        cols += c
        widths.append(len(c))
    rows = [bytes((c >> (y - 1)) & 1 if 1 <= y <= 8 else 0 for c in cols) for y in range(FONT_H)]
    image = png(len(cols), FONT_H, rows, 3, bytes([0, 0, 0, 255, 255, 255]), b'\0')
    x, regions = 0, b''
    for w in widths:
        regions += s16(x, 0)
        x += w
    chars = ''.join(map(chr, range(32, 127)))
    # charGap 0: stringWidth() does not count the gap, so the blank column is part of each glyph
    return s8(0, 6, FONT_H, len(chars)) + utf(chars) + s8(*widths) + regions, image


# ---------------------------------------------------------------- animations (GameMidlet.loadAnimation)
def anim(w, h, n, blocks, rgbs=None):
    """version 1, bits 1|8: n inline PNGs of w x h, then blocks = [(loopMode, [(duration, image, transform)])]."""
    images = [flat(w, h, rgbs[i] if rgbs else None) for i in range(n)]
    return (s8(1, 0, 9, n) + s16(w, h, 0) + b''.join(i32(len(p)) + p for p in images) + s8(len(blocks))
            + b''.join(s8(len(st), mode) + b''.join(s8(*s) for s in st) for mode, st in blocks))

def still(n=1): return [(1, [(0, 0, 0)])] * n                     # n frozen blocks showing image 0
def each(n): return [(1, [(0, i, 0)]) for i in range(n)]          # block i shows image i
def steps(n, dur=0, mode=1): return [(mode, [(dur, i, 0) for i in range(n)])]   # block 0 with one step per image
WALK = still(4) + [(1, [(4, 0, 0), (4, 1, 0)])] * 4               # 0-3 facing up/down/left/right, 4-7 walking
UPPER = still(4) + [(1, [(0, 1, 0)])] * 12                        # 0-3 facing, 4-15 action poses (record 29)

SPRITES = {   # label: (width, height, images, blocks); GameEngine.labels, loaded as slot index+1
    'bird': (16, 12, 3, WALK + [(1, [(0, 2, 0)])]), 'boar': (24, 20, 3, WALK + [(1, [(0, 2, 0)])]),
    'bonfire_smoke': (8, 8, 3, steps(3, 6, 2)), 'crate': (12, 12, 1, still()), 'crosshair': (8, 8, 1, still(4)),
    'debris': (4, 4, 2, steps(2)), 'driftwood': (20, 8, 1, still()),
    'dude': (16, 36, 3, WALK + still() + [(1, [(0, 2, 0)])] * 4), 'dude_dying': (36, 16, 1, still()),
    'dude_upper': (16, 24, 2, UPPER), 'dude_upper_chopping': (16, 24, 2, UPPER),
    'emily_lyingdown': (36, 16, 1, still()), 'fish': (12, 6, 1, still()), 'fishingthing': (6, 6, 3, each(3)),
    'fish_shadow': (12, 6, 4, steps(4)), 'fruits': (8, 8, 6, steps(6)), 'hit': (12, 12, 2, steps(2, 3, 2)),
    'icons': (12, 12, 4, each(4)), 'leafs': (8, 8, 2, steps(2, 15, 2)), 'plants': (12, 12, 5, steps(5)),
    'raft_rudder': (36, 36, 1, still()), 'raft_sail': (12, 70, 1, still()), 'ruby': (8, 8, 1, still()),
    'shell': (8, 8, 1, still()), 'smoke': (8, 8, 3, steps(3, 6, 2)), 'snake_dead': (24, 8, 1, still()),
    'snake_h': (24, 8, 1, still(2)), 'snake_v': (8, 24, 1, still(2)), 'splash': (10, 6, 3, steps(3, 3, 2)),
    'tree_crown': (40, 32, 1, still()), 'tree_crownb': (40, 32, 1, still()), 'tree_shadow': (24, 8, 1, still()),
    'tree_log': (20, 10, 1, still()), 'water_ripple': (12, 6, 3, steps(3, 4, 2)), 'woodchips': (4, 4, 2, steps(2)),
}
for npc in ('emily', 'ian', 'isabelle', 'mike', 'stephie', 'tribal_kid', 'tribal_man', 'tribal_woman'):
    SPRITES[npc] = (16, 36, 2, WALK)
LABELS = ("bird boar bonfire_smoke crate crosshair debris driftwood dude dude_dying dude_upper dude_upper_chopping "
          "emily emily_lyingdown fish fishingthing fish_shadow fruits hit ian icons isabelle leafs mike plants "
          "raft_rudder raft_sail ruby shell - - - - smoke snake_dead snake_h snake_v splash stephie tree_crown "
          "tree_crownb tree_log tree_shadow tribal_kid tribal_man tribal_woman water_ripple woodchips").split()

UI = [('as.png', 24, 12), ('cl.png', 240, 120), ('ha.png', 160, 16), ('hb.png', 60, 8), ('hu.png', 48, 24),
      ('lb.png', 176, 8), ('lt.png', 28, 16), ('lti.png', 96, 12), ('map.png', 384, 24), ('mi.png', 30, 6),
      ('po.png', 288, 32), ('sa.png', 16, 8), ('sh.png', 6, 10), ('sha.png', 16, 6), ('she.png', 10, 10),
      ('ts2.png', 16, 24), ('ts2b.png', 16, 24), ('ts3.png', 40, 40), ('ts3b.png', 40, 40), ('tt.png', 32, 16)]
MENUS = [('mb.png', 176, 206), ('ar.png', 32, 8), ('sk.png', 48, 16), ('lo.png', 160, 32), ('pi.png', 176, 206)]
DARK = {'mb.png': (16, 32, 56), 'lb.png': (24, 40, 72), 'lt.png': (48, 64, 104), 'hu.png': (40, 40, 48),
        'hb.png': (64, 200, 64), 'pi.png': (8, 56, 88), 'lo.png': (232, 176, 64)}
SPLITS = {'as.png': 2, 'cl.png': 2, 'ha.png': 10, 'lti.png': 8, 'map.png': 16, 'mi.png': 5, 'po.png': 9, 'tt.png': 2}


# ---------------------------------------------------------------- arrays.bin (GameEngine.loadArrays)
# Frame types 0..45: (ints, int-rows, longs, strings, string-rows, bools), from the highest index the code uses.
FRAME = {2: (3, 0, 0, 0, 0, 0), 5: (2, 1, 0, 0, 1, 0), 11: (5, 2, 0, 0, 0, 1), 12: (6, 0, 0, 0, 0, 2),
         14: (8, 0, 0, 0, 0, 2), 16: (0, 4, 0, 0, 0, 0), 17: (3, 0, 0, 0, 0, 1), 20: (1, 0, 1, 0, 0, 0),
         21: (5, 0, 1, 0, 0, 0), 22: (1, 0, 0, 0, 0, 0), 23: (6, 0, 0, 0, 0, 1), 25: (2, 0, 0, 0, 0, 0),
         27: (2, 0, 0, 0, 0, 0), 30: (2, 0, 0, 0, 0, 0), 34: (2, 0, 0, 0, 0, 0), 35: (0, 2, 0, 0, 0, 0),
         36: (0, 2, 0, 0, 0, 0), 38: (2, 0, 0, 0, 0, 0)}
FRAME.update({t: (1, 0, 0, 0, 0, 0) for t in (28, 31, 32, 33, 39)})
def frame_counts(t): return FRAME.get(t, (0,) * 6)

def grade(c): return 0 if c % 10 < 4 else 1 if c % 10 < 7 else 2       # creature 0..39 -> grade 0/1/2

HUT, CAVE = (11, 7, 7), (6, 8, 7)        # outdoor room, row, col of the hut door (10) and the cave entrance (64)
ACTIONS = [[1, 4, 5, 6, 7], [0, 9, 10, 11, 12], [1, 8, 9, 10, 11], [1, 12, 13, 14, 15],     # fish dig throw chop
           [0, 9, 10, 11, 12], [1, 0, 1, 2, 3], [1, 0, 1, 2, 3], [1, 0, 1, 2, 3]]            # plant craft interact -

def arrays():
    cost = [0] * 78
    for codes, v in (((0, 2), 30), ((3, 4), 15), ((12, 14), 40), ((13, 15), 80), ((6, 11, 54, 55, 57), 1),
                     (range(16, 21), 3), (range(21, 26), 8), (range(26, 32), 4), (range(32, 38), 25),
                     ((56,), 2), ((58,), 10), ((59,), 12)):
        for c in codes: cost[c] = v
    for c in range(38, 48): cost[c] = 2 + 2 * grade(c - 38)
    kind = 'BRBLBLRBBLLBBBBL'                   # per outdoor room: beach, land (forest) or rocks
    day = [{'B': [10, 50, 11, 30], 'L': [20, 40, 21, 30, 10, 10], 'R': [30, 40, 31, 30, 11, 10]}[k] for k in kind]
    night = [{'B': [20, 30, 30, 30], 'L': [20, 50, 31, 30], 'R': [30, 50, 31, 30, 21, 10]}[k] for k in kind]
    fish_day = [[0, 40, 1, 30, 2, 15, 4, 10, 7, 5]] * 23
    fish_night = [[0, 30, 1, 20, 3, 20, 5, 15, 6, 10, 9, 5]] * 23
    (hr, hc), (cr, cc) = HUT[1:], CAVE[1:]
    warps = ([[HUT[0], hr, hc, 16, 10, 6, 2]] + [[r, 11, 6, HUT[0], hr + 1, hc, 4] for r in (16, 17, 18)]
             + [[CAVE[0], cr, cc, 19, 9, 5, 2]] + [[r, 11, 5, CAVE[0], cr + 1, cc, 4] for r in (19, 20, 21, 22)])
    kinds = [4 + (c >= 5) for c in range(10)] + [2 * (c // 10) + 4 + c % 2 for c in range(10, 40)]  # texts 97+
    # speed, wander, -, min idle ms, max idle ms, sight px, engage %, reaction ms, hit points, chase (1), damage
    bird = sum(([384, 48, 0, 1000, 3000, 40, 50, 500, 1, 0, 0], [512, 64, 0, 800, 2500, 48, 60, 400, 2, 0, 0],
                 [640, 80, 0, 600, 2000, 56, 70, 300, 3, 0, 0]), [])
    boar = sum(([256, 32, 0, 1500, 4000, 48, 60, 600, 2, 1, 2], [320, 40, 0, 1200, 3500, 56, 70, 500, 3, 1, 3],
                 [384, 48, 0, 1000, 3000, 64, 80, 400, 4, 1, 5]), [])
    snake = sum(([192, 24, 0, 2000, 5000, 32, 50, 700, 1, 1, 3], [256, 32, 0, 1800, 4500, 40, 60, 600, 2, 1, 4],
                  [320, 40, 0, 1500, 4000, 48, 70, 500, 3, 1, 6]), [])
    B = lambda v: ('b', list(v))
    recs = [('s', cost), ('t', day), ('t', night), ('t', fish_day), ('t', fish_night), ('t', warps),    # 1-6
            B([10, 11]), B([20, 21]), B([30, 31]), B([]),                                          # 7-10
            B(grade(c) for c in range(40)), B(kinds), B(c * 4 % 9 for c in range(40))]             # 11-13
    recs += [B([n] * 23) for n in (32, 0, 0, 3, 1, 2)]                                                # 14-19
    recs += [B(frame_counts(t)[k] for t in range(46)) for k in range(6)]                              # 20-25
    recs += [('s', bird), ('s', boar), ('s', snake), ('t', ACTIONS),                                 # 26-29
             B(v for c in range(10) for v in (c, 38 + c)),                                          # 30 itemPool
             ('t', [[56, 1, 56, 2, 56, 3], [57, 5, 57, 10, 57, 20], [54, 2, 54, 4, 54, 6]]),     # 31 rewards
             B([]), B([0, 2, 3, 4, 12, 13, 14, 15, 57, 58, 69, 70, 71]),                            # 32, 33
             B([72, 0, 73, 1, 74, 2, 75, 3, 76, 4, 77, 9]), B(range(16, 26)), B(range(38, 48)),     # 34-36
             B([59]), B([4, 0, 14, 1, 15, 2, 3, 0, 12, 1, 13, 2]),                                   # 37, 38
             B([16, 20, 17, 20, 18, 20, 19, 15, 20, 15, 21, 3, 22, 3, 23, 2, 24, 1, 25, 1]),          # 39
             B([1]), B([0] * 16 + [1] * 3 + [2] * 4),                                                # 40, 41
             B([0, 4, 0, 2, 0, 2, 4, 0, 0, 6, 2, 0, 0, 0, 0, 2, 3, 3, 3, 1, 1, 1, 1])]              # 42 music
    assert len(recs) == 42
    out = b''
    for kind, v in recs:
        out += (s16(len(v), *v) if kind == 's' else s8(len(v), *v) if kind == 'b'
                else s8(len(v)) + b''.join(s8(len(r), *r) for r in v))
    return out


# ---------------------------------------------------------------- scenes L0..L17 (GameMidlet.loadScene)
SCENE_OBJS = ['tiles', 'tree', 'treeb', 'altar', 'wreck']       # the same list in every scene, objIds = identity
OBJ_SPRITE = {30: (1, 16, 24), 32: (2, 16, 24), 31: (3, 24, 32), 29: (4, 70, 50)}   # type: (scene obj, w, h)
GRASS, SAND, SOIL, ROCK, BUSH, EXIT1, EXIT2, DOOR, SHALLOW, DEEP = 0, 1, 2, 3, 4, 5, 6, 10, 22, 23
SPARKLE, FIRE, CAVE_IN, BENCH, HUT_FLOOR, CAVE_FLOOR = 57, 61, 64, 72, 20, 21
# tile index -> (collision mask, next tile of an animation or -1, delay)
MASK = {2: 9, 3: 0, 4: 0, 7: 9, 8: 17, 10: 0, 22: 65, 23: 4, 61: 128, 62: 128, 64: 0, 72: 128}   # others: 1
MASK.update({t: 65 if t < 36 else 4 for t in range(24, 48)})        # water edges: shallow 24..35, deep 36..47
ANIMATED = {57: (58, 3), 58: (57, 3), 61: (62, 5), 62: (61, 5)}
# tileset images (flat colours) and which one each tile index 0..77 shows
TILE_RGB = [(72, 160, 64), (232, 208, 136), (136, 96, 56), (112, 112, 112), (32, 96, 40), (96, 88, 80),
            (96, 176, 224), (24, 64, 152), (96, 56, 24), (248, 128, 24), (208, 48, 24), (152, 104, 200),
            (255, 255, 208), (64, 56, 52), (176, 136, 88), (104, 72, 40), (88, 136, 48), (28, 20, 20)]
TILE_IMG = [0] * 78
for img, tiles in ((1, (1, 19, 58)), (2, (2,)), (3, (3,)), (4, (4,)), (5, (5, 6)), (6, [22] + list(range(24, 36))),
                   (7, [23] + list(range(36, 48))), (8, (10,)), (9, (61,)), (10, (62,)), (11, (72,)), (12, (57,)),
                   (13, (21,)), (14, (20,)), (15, (7, 8)), (16, (9,)), (17, (64,))):
    for t in tiles: TILE_IMG[t] = img

# features of the outdoor rooms: (room, row0, col0, row1, col1, tile), local cells; blocking ones keep off the seams
FEATURES = [(1, 6, 3, 8, 12, ROCK), (2, 4, 2, 6, 13, SAND), (4, 2, 4, 13, 6, SAND), (7, 2, 9, 13, 13, SAND),
            (6, 3, 3, 8, 12, ROCK), (6, 8, 7, 8, 7, CAVE_IN), (8, 2, 3, 13, 7, SAND), (8, 5, 4, 5, 4, SPARKLE),
            (8, 11, 6, 11, 6, SPARKLE), (9, 4, 4, 6, 9, SOIL), (10, 2, 2, 8, 9, SHALLOW), (10, 3, 3, 7, 8, DEEP),
            (11, 4, 5, 7, 9, ROCK), (11, 7, 7, 7, 7, DOOR), (12, 9, 2, 13, 13, SAND), (13, 10, 2, 13, 13, SAND),
            (14, 10, 2, 13, 13, SAND), (14, 11, 6, 11, 6, SPARKLE), (15, 4, 3, 5, 6, SOIL),
            (15, 9, 11, 9, 11, FIRE), (15, 8, 7, 8, 7, BENCH)]
FEATURES += [(r, y, x, y, x, BUSH) for r, y, x in ((0, 7, 7), (0, 10, 11), (3, 6, 9), (3, 11, 5), (4, 9, 10),
                                                   (5, 3, 12), (9, 11, 3), (12, 6, 8), (13, 5, 5), (14, 5, 10))]
ALTARS, WRECK = [(5, 8, 4), (5, 8, 8), (5, 8, 12), (3, 8, 5)], (8, 8, 5)

def island():
    """64x64 tiles cut into the 4x4 rooms: deep water on the outer 3 rings, shallow, sand, grass inside."""
    g = [[[DEEP, DEEP, DEEP, SHALLOW, SAND][min(r, c, 63 - r, 63 - c)] if min(r, c, 63 - r, 63 - c) < 5 else GRASS
          for c in range(64)] for r in range(64)]
    rooms = [[row[16 * (k % 4):16 * (k % 4) + 16] for row in g[16 * (k // 4):16 * (k // 4) + 16]] for k in range(16)]
    for k, r0, c0, r1, c1, t in FEATURES:
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1): rooms[k][r][c] = t
    return rooms

def objects(room, grid):
    """Object layer of an outdoor room: trees (type 30/32, fruit link or -1), altars (31), the wreck (29).
    x, y is the top-left of the sprite; the engine subtracts the draw offset to get the unit's anchor."""
    objs, fruit = [], room
    for k, r, c in ALTARS:
        if k == room: objs.append((c * 24, r * 24 - 8, 31, 0))
    if room == WRECK[0]: objs.append((WRECK[2] * 24 + 12 - 35, WRECK[1] * 24 + 12 - 48, 29, 0))
    keep_free = ALTARS + [WRECK, (15, 11, 10), (HUT[0], HUT[1] + 1, HUT[2]), (CAVE[0], CAVE[1] + 1, CAVE[2])]
    taken = {(r, c) for k, r, c in keep_free if k == room}     # also the respawn point and where warps arrive
    for r in range(2, 14):
        for c in range(2, 14):
            near = [grid[y][x] for y in range(r - 1, r + 2) for x in range(c - 1, c + 2)]
            if ((r * 7 + c * 11 + room * 5) % 13 == 0 and near == [GRASS] * 9 and len(objs) < 4
                    and not any(abs(r - y) < 3 and abs(c - x) < 3 for y, x in taken)):
                fruit = (fruit + 1) % 7
                objs.append((c * 24 + 4, r * 24, 30 if (r + c) % 2 else 32, fruit - 1))
                taken.add((r, c))
    return objs

def interior(kind):
    """L16: a hut (door 10 in the bottom wall, a hearth), L17: a dark cave (exits 5/6 at the bottom edge)."""
    floor = HUT_FLOOR if kind == 'hut' else CAVE_FLOOR
    g = [[ROCK if r in (0, 11) or c in (0, 11) else floor for c in range(12)] for r in range(12)]
    if kind == 'hut':
        g[11][6], g[2][2] = DOOR, FIRE
    else:
        g[11][5], g[11][6] = EXIT1, EXIT2
        for r, c in ((3, 3), (3, 8), (6, 6), (7, 2)): g[r][c] = ROCK
    return g

def scene(grid, objs):
    n = len(grid)
    attrs = s8(4) + b''.join(s16(MASK.get(t, 1)) + s8(*ANIMATED.get(t, (-1, 0))) for t in range(78))
    def entry(kind, flags, data): return s8(0) + s16(0, 0, 0, 0, 0, 0, flags) + s8(kind) + s16(len(data)) + data
    data = bytes(v & 255 for o in objs for v in o[2:4])
    layer = (s8(0, len(objs)) + b''.join(s16(x, y, OBJ_SPRITE[t][0], 0) for x, y, t, _ in objs)
             + s16(2 * len(objs) + len(data)) + s16(*range(0, 2 * len(objs), 2)) + data)
    labels = b''.join(s8(i) + utf(label) for i, label in enumerate(SCENE_OBJS))
    return (s8(4, 0) + s16(1, 0, 24, 0) + s8(len(SCENE_OBJS)) + labels
            + s16(1) + i32(len(attrs), 0) + attrs + s8(3, 4, 0, 2, 0, 1) + s16(0)
            + entry(1, 1, s8(0, n, n, 0, 1, 0) + bytes(t for row in grid for t in row))
            + entry(1, 1, s8(0, n, n, 0, 1, 0) + b'\xff' * (n * n)) + entry(3, 0, layer))


# ---------------------------------------------------------------- texts and chapters
# texts of each chapter (GameEngine.levelTextRanges); loadText drops those of the other chapters
KEY_RANGES = [(264, 277), (278, 345), (346, 403), (404, 486), (487, 552), (553, 583), (584, 618), (619, 647)]

def read_texts():
    texts = {}
    for line in open(os.path.join(TOOLS, 'texts.txt')):
        if line.strip() and not line.startswith('#'):
            i, t = line.rstrip('\n').split('\t', 1)
            need(int(i) not in texts, 'texts.txt: id %s twice' % i)
            texts[int(i)] = t.replace('\\n', '\n')
    need(sorted(texts) == list(range(264)), 'texts.txt must define ids 0..263')
    return texts

def frame_bytes(t, ints=(), rows=(), longs=(), bools=()):
    need(0 <= t < 46, 'frame types are 0..45')
    n = frame_counts(t)
    for got, k, what in ((ints, 0, 'ints'), (rows, 1, 'rows'), (longs, 2, 'longs'), (bools, 5, 'bools')):
        need(len(got) <= n[k], 'frame %d takes %d %s, got %d' % (t, n[k], what, len(got)))
    rows = list(rows) + [[]] * (n[1] - len(rows))
    return (i32(t) + i32(*ints, *[0] * (n[0] - len(ints))) + b''.join(s8(len(r)) + i32(*r) for r in rows)
            + i64(*longs, *[0] * (n[2] - len(longs))) + utf('') * n[3] + s8(0) * n[4]
            + s8(*bools, *[0] * (n[5] - len(bools))) + s16(-1, -1))

def node_bytes(nid, room, actor, then, kind, frame, children, loop, repeat, active):
    return (s16(nid) + s8(room, actor, len(then)) + s16(*then) + s8(kind) + s16(-1, -1)
            + (s8(1) + s16(len(frame)) + frame if frame else s8(0))
            + s16(len(children)) + b''.join(s16(len(c)) + c for c in children) + s8(loop, repeat, active, 0))

def compile_chapter(n, texts):
    """chapterN.txt -> chapterN.dat (GameEngine.loadChapterData: s16 count, count x {s8 triggers, s16 len, Node}).
      text ID words...                      dialogue text ID (in the chapter's range of levelTextRanges)
      node ID [room=R] [actor=A] [then=ID,ID] [triggers=T] [active] [flipped]
        step KIND [frame TYPE] [ints a,b] [rows a,b|c,d] [longs a] [bools 0,1] [repeat N] [loop]
      end
    '#' starts a comment. Missing values are 0 (rows empty); repeat defaults to -1, triggers to 1."""
    path = os.path.join(TOOLS, 'chapters', 'chapter%d.txt' % n)
    nodes, node = [], None
    for no, raw in enumerate(open(path), 1):
        line = raw.split('#', 1)[0].strip()
        words = line.split()
        if not words: continue
        try:
            if words[0] == 'text':
                tid, text = int(words[1]), line.split(None, 2)[2].replace('\\n', '\n')
                lo, hi = KEY_RANGES[n]
                need(lo <= tid <= hi, 'text %d is outside the range %d..%d of chapter %d' % (tid, lo, hi, n))
                need(tid not in texts, 'text %d is defined twice' % tid)
                texts[tid] = text
            elif words[0] == 'node':
                need(node is None, 'node inside a node')
                node = dict(id=int(words[1]), room=-1, actor=-1, then=[], triggers=1, active=0, steps=[])
                need(0 <= node['id'] < 10000, 'script node ids are 0..9999')
                for w in words[2:]:
                    k, _, v = w.partition('=')
                    if k == 'then': node[k] = [int(x) for x in v.split(',')]
                    elif k in ('room', 'actor', 'triggers'): node[k] = int(v)
                    elif k == 'active': node[k] = 1
                    elif k == 'flipped': print('warning: %s:%d: "flipped" is not part of the Node format; ignored'
                                               % (path, no), file=sys.stderr)
                    else: raise Fail('unknown node option ' + w)
            elif words[0] == 'step':
                need(node is not None, 'step outside a node')
                s, i = dict(kind=int(words[1]), frame=None, ints=[], rows=[], longs=[], bools=[], repeat=-1, loop=0), 2
                while i < len(words):
                    k = words[i]
                    if k == 'loop': s['loop'], i = 1, i + 1
                    elif k in ('frame', 'repeat'): s[k], i = int(words[i + 1]), i + 2
                    elif k == 'rows':
                        s[k], i = [[int(x) for x in r.split(',') if x] for r in words[i + 1].split('|')], i + 2
                    elif k in ('ints', 'longs', 'bools'): s[k], i = [int(x) for x in words[i + 1].split(',')], i + 2
                    else: raise Fail('unknown step word ' + k)
                f = s['frame'] is not None and frame_bytes(s['frame'], s['ints'], s['rows'], s['longs'], s['bools'])
                node['steps'].append(node_bytes(node['id'], -1, -1, [], s['kind'], f, [], s['loop'], s['repeat'], 0))
            elif words[0] == 'end':
                need(node is not None and node['steps'], 'a node needs at least one step')
                need(-1 <= node['room'] < 23 and -1 <= node['actor'] < 11, 'room is -1..22, actor -1..10')
                need(node['triggers'] >= 1, 'triggers must be at least 1')
                body = node_bytes(node['id'], node['room'], node['actor'], node['then'], 0, None, node['steps'], 0, -1,
                                  node['active'])
                nodes.append(s8(node['triggers']) + s16(len(body)) + body)
                node = None
            else: raise Fail('unknown line')
        except (Fail, ValueError, IndexError, struct.error) as e:
            raise Fail('%s:%d: %s' % (path, no, e))
    need(node is None, path + ': missing end')
    return s16(len(nodes)) + b''.join(nodes)


# ---------------------------------------------------------------- music, paks
def midi(notes, program):
    ev = s8(0) + bytes([0xFF, 0x51, 3, 7, 0xA1, 0x20, 0, 0xC0, program])
    for n in notes: ev += bytes([0, 0x90, n, 80, 96, 0x80, n, 0])
    ev += bytes([0, 0xFF, 0x2F, 0])
    return b'MThd' + i32(6) + s16(0, 1, 96) + b'MTrk' + i32(len(ev)) + ev

MUSIC = {'beach': ([60, 64, 67, 64], 24), 'cave': ([45, 48, 44, 45], 48), 'forest': ([62, 65, 69, 67], 73),
         'heart': ([67, 66, 64, 62], 0), 'mountain': ([50, 57, 55, 53], 60), 'title': ([60, 67, 72, 67], 48),
         'tribal': ([57, 57, 60, 57], 116)}

def pak(files):
    """GameMidlet.openResourceIndex: s16 headerSize (= the exact header length), s16 count,
    count x {UTF name, i32 offset after the header, i32 size}, then the blobs."""
    index, off = b'', 0
    for name, data in files:
        index += utf(name) + i32(off, len(data))
        off += len(data)
    return s16(4 + len(index), len(files)) + index + b''.join(d for _, d in files)


def build():
    texts = read_texts()
    chapters = [('chapter%d.dat' % n, compile_chapter(n, texts)) for n in range(8)]
    with open(os.path.join(OUT, 'texts.bin'), 'wb') as f:
        f.write(i32(648) + b''.join(utf(texts.get(i, '')) for i in range(648)))
    metrics, glyphs = font()
    res0 = [('font.dat', metrics), ('font.png', glyphs)] + [(n, flat(w, h, DARK.get(n))) for n, w, h in MENUS]
    res0 += [('arrays.bin', arrays())]
    res0 += [(n, light_circles() if n == 'cl.png' else flat(w, h, DARK.get(n))) for n, w, h in UI]
    res0 += [(l + '.dat', anim(*SPRITES[l])) for l in LABELS if l != '-'] + chapters
    rooms = island()
    scenes = [('L%d' % k, scene(rooms[k], objects(k, rooms[k]))) for k in range(16)]
    scenes += [('L16', scene(interior('hut'), [])), ('L17', scene(interior('cave'), []))]
    res1 = scenes + [('tiles', anim(24, 24, len(TILE_RGB), [(1, [(0, TILE_IMG[t], 0) for t in range(78)])], TILE_RGB))]
    res1 += [(SCENE_OBJS[o], anim(w, h, 1, still())) for o, w, h in sorted(OBJ_SPRITE.values())]
    for name, files in (('res_0.pak', res0), ('res_1.pak', res1)):
        with open(os.path.join(OUT, name), 'wb') as f: f.write(pak(files))
    for name, (notes, program) in MUSIC.items():
        with open(os.path.join(OUT, name + '.mid'), 'wb') as f: f.write(midi(notes, program))


# ================================================================ read-back checks, mirroring the Java readers
class R:
    def __init__(s, data, what): s.d, s.p, s.what = data, 0, what
    def take(s, n):
        need(s.p + n <= len(s.d), s.what + ': reads past the end')
        s.p += n
        return s.d[s.p - n:s.p]
    def s8(s): return struct.unpack('>b', s.take(1))[0]
    def s16(s): return struct.unpack('>h', s.take(2))[0]
    def i32(s): return struct.unpack('>i', s.take(4))[0]
    def utf(s): return s.take(s.s16()).decode('utf-8')
    def done(s): need(s.p == len(s.d), '%s: %d bytes left over' % (s.what, len(s.d) - s.p))

def read_png(data, what):
    """Chunks, CRCs and the zlib stream of a PNG; returns (width, height, colour type)."""
    r = R(data, what)
    need(r.take(8) == b'\x89PNG\r\n\x1a\n', what + ': not a PNG')
    w = h = ctype = None
    idat = b''
    while True:
        n, t = struct.unpack('>I4s', r.take(8))
        d = r.take(n)
        need(struct.unpack('>I', r.take(4))[0] == zlib.crc32(t + d), what + ': bad CRC')
        if t == b'IHDR': w, h, depth, ctype = struct.unpack('>IIBB', d[:10])
        if t == b'IDAT': idat += d
        if t == b'IEND': break
    r.done()
    need(len(zlib.decompress(idat)) == h * (1 + w * {3: 1, 2: 3, 6: 4}[ctype]), what + ': bad image data')
    return w, h, ctype

def read_pak(path):
    data = open(path, 'rb').read()
    r = R(data, path)
    size, count = r.s16(), r.s16()
    files = [(r.utf(), r.i32(), r.i32()) for _ in range(count)]
    need(size == r.p, '%s: headerSize %d but the header is %d bytes' % (path, size, r.p))
    end = 0
    for name, off, n in files:
        need(off == end, path + ': gap or overlap at ' + name)
        end += n
    need(size + end == len(data), path + ': blobs do not fill the file')
    return {name: data[size + off:size + off + n] for name, off, n in files}

def read_anim(data, what):
    r = R(data, what)
    need(r.s8() == 1, what + ': version must be 1')
    r.s8()
    bits, n, w, h, size = r.s8(), r.s8(), r.s16(), r.s16(), r.s16()
    need(bits & 7 == 1 and bits & 8, what + ': bits must be 1|8')
    r.take(size * n)
    for i in range(n):
        need(read_png(r.take(r.i32()), what)[:2] == (w, h), what + ': image size differs from the frame size')
    blocks = []
    for b in range(r.s8()):
        count, mode = r.s8(), r.s8()
        st = [(r.s8(), r.s8(), r.s8()) for _ in range(count)]
        need(count > 0 and all(0 <= i < n and d >= 0 for d, i, t in st), '%s: block %d bad step' % (what, b))
        need(all(d == 0 for d, i, t in st) or mode in (1, 2, 3) and not (mode == 3 and count == 1),
             '%s: block %d loop mode %d cannot run' % (what, b, mode))
        blocks.append((mode, st))
    r.done()
    return w, h, n, blocks

def read_arrays(data):
    r = R(data, 'arrays.bin')
    B = lambda: [r.s8() for _ in range(r.s8())]
    T = lambda: [B() for _ in range(r.s8())]
    S = lambda: [r.s16() for _ in range(r.s16())]
    a = [S(), T(), T(), T(), T(), T(), B(), B(), B(), B(), B(), B(), B()] + [B() for _ in range(12)]
    a += [S(), S(), S(), T(), B(), T(), B(), B(), B(), B(), B(), B(), B(), B(), B(), B(), B()]
    r.done()
    a = [None] + a                                         # a[k] = record k as numbered in the spec
    need(len(a[1]) == 78 and [len(a[k]) for k in (2, 3, 4, 5)] == [16, 16, 23, 23], 'arrays: table sizes')
    need(all(len(a[k]) == 40 for k in (11, 12, 13)) and set(a[11]) <= {0, 1, 2}, 'arrays: creature tables')
    need(all(len(a[k]) == 23 for k in range(14, 20)) and all(len(a[k]) == 46 for k in range(20, 26)), 'arrays: counts')
    need(all(len(a[k]) == 33 for k in (26, 27, 28)), 'arrays: 3 x 11 stats per animal class')
    need(len(a[29]) == 8 and all(len(x) == 5 for x in a[29]), 'arrays: 8 action rows of 5')
    need(all(sum(row[1::2]) == 100 for k in (4, 5) for row in a[k]), 'arrays: fishing weights must sum to 100')
    animals = set(a[7] + a[8] + a[9])
    need(all(sum(row[1::2]) <= 100 and set(row[::2]) <= animals for k in (2, 3) for row in a[k]), 'arrays: spawns')
    need(sum(a[39][1::2]) == 100, 'arrays: plant weights (39) must sum to 100')
    need(len(a[41]) == len(a[42]) == 23 and set(a[42]) <= set(range(7)), 'arrays: 23 room groups and tracks 0..6')
    need(all(s[4] > s[3] for k in (26, 27, 28) for s in (a[k][0:11], a[k][11:22], a[k][22:33])), 'arrays: idle times')
    return a

def read_scene(data, what, tileset_steps):
    r = R(data, what)
    need(r.s8() == 4, what + ': header version')
    r.s8()
    need(r.s16() == 1, what + ': mapVer must be 1')
    r.take(r.s16()), r.s16(), r.s16()
    objs = [(r.s8(), r.utf()) for _ in range(r.s8())]
    need(objs == list(enumerate(SCENE_OBJS)), what + ': scene objects must be ' + ' '.join(SCENE_OBJS))
    nframes = r.s16()
    flen = r.i32()
    offs = [r.i32() for _ in range(nframes)]
    fd = r.take(flen)
    nent = r.s8()
    maps = [r.s8() for _ in range(r.s8())]
    need(len(maps) >= 4 and maps[1] >= 2 and maps[3] >= 1, what + ': numMaps/counts')
    r.take(r.s16())
    ents = []
    for e in range(nent):
        r.s8()
        sh = [r.s16() for _ in range(7)]
        kind = r.s8()
        ents.append((kind, sh, r.take(r.s16())))
    r.done()
    need([e[0] for e in ents[:3]] == [1, 1, 3] and all(e[1][2:4] == [0, 0] for e in ents), what + ': layers')
    step = fd[offs[0]]
    attr = lambda t: (struct.unpack('>h', fd[offs[0] + 1 + t * step:][:2])[0], fd[offs[0] + 3 + t * step])
    need(step == 4 and len(fd) >= offs[0] + 1 + 78 * step, what + ': attribute block must cover tiles 0..77')
    grids = []
    for kind, sh, p in ents[:2]:
        cols, rows, obj, bpp = p[1], p[2], p[3], p[4]
        need(bpp == 1 and obj == 0 and len(p) == 6 + cols * rows, what + ': tile layer size')
        grids.append([[struct.unpack('b', p[6 + y * cols + x:][:1])[0] for x in range(cols)] for y in range(rows)])
    ground, upper = grids
    need(len(ground) == len(ground[0]) == len(upper) == len(upper[0]), what + ': square maps, layers of one size')
    need(all(0 <= t < min(78, tileset_steps) for row in ground for t in row), what + ': ground tiles out of range')
    need(all(t == -1 for row in upper for t in row), what + ': upper layer must be empty')
    p = ents[2][2]
    count = p[1]
    obj = [struct.unpack('>4h', p[2 + 8 * i:10 + 8 * i]) for i in range(count)]
    blen = struct.unpack('>h', p[2 + 8 * count:4 + 8 * count])[0]
    blob = p[4 + 8 * count:]
    need(len(blob) == blen, what + ': object layer length')
    items = []
    for i, (x, y, o, _) in enumerate(obj):
        at = struct.unpack('>h', blob[2 * i:2 * i + 2])[0] + 2 * count
        t, link = struct.unpack('bb', blob[at:at + 2])
        need(t in OBJ_SPRITE and OBJ_SPRITE[t][0] == o and -1 <= link < 6, what + ': bad object %d' % i)
        items.append((x, y, t, link))
    mask = [[attr(t)[0] for t in row] for row in ground]
    return ground, mask, items, attr

def check():
    texts_raw = open(os.path.join(OUT, 'texts.bin'), 'rb').read()
    r = R(texts_raw, 'texts.bin')
    texts = [r.utf() for _ in range(r.i32())]
    r.done()
    need(len(texts) == 648, 'texts.bin must hold 648 texts')
    menu = [texts[i] for i in (1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 20, 21, 42)]
    need(len(set(menu)) == len(menu), 'menu texts must differ')
    need(texts[95].count('%U') == 11 and '%U' in texts[15], 'texts 95 and 15 need their %U')
    p0, p1 = read_pak(os.path.join(OUT, 'res_0.pak')), read_pak(os.path.join(OUT, 'res_1.pak'))
    # font (GameMidlet.loadFont)
    r = R(p0['font.dat'], 'font.dat')
    gap, spacing, fh, nch = r.s8(), r.s8(), r.s8(), r.s8()
    chars = r.utf()
    widths = [r.s8() for _ in range(nch)]
    regions = [(r.s16(), r.s16()) for _ in range(nch)]
    r.done()
    fw, fhh, _ = read_png(p0['font.png'], 'font.png')
    need(len(chars) == nch <= 127 and all(0 <= x and x + w <= fw and 0 <= y and y + fh <= fhh
                                          for w, (x, y) in zip(widths, regions)), 'font: glyphs outside the image')
    bad = {c for t in texts for c in t if c not in chars and c != '\n'}
    need(not bad, 'texts use characters the font lacks: %r' % bad)
    # images
    for n, w, h in UI + MENUS:
        need(read_png(p0[n], n)[:2] == (w, h) and w % SPLITS.get(n, 1) == 0, n + ': size')
    need(read_png(p0['cl.png'], 'cl.png')[2] == 6, 'cl.png must be RGBA')
    # arrays.bin and animations
    a = read_arrays(p0['arrays.bin'])
    counts = list(zip(*a[20:26]))
    sprites = {l: read_anim(p0[l + '.dat'], l + '.dat') for l in LABELS if l != '-'}
    req = {'bird': 9, 'boar': 9, 'crosshair': 4, 'icons': 4, 'fishingthing': 3, 'snake_h': 2, 'snake_v': 2}
    req.update({l: 8 for l in 'emily ian isabelle mike stephie tribal_kid tribal_man tribal_woman'.split()})
    req['dude'] = max(13, 1 + max(max(row[1:]) for row in a[29] if row[0] == 0))
    req['dude_upper'] = req['dude_upper_chopping'] = 1 + max(max(row[1:]) for row in a[29] if row[0] == 1)
    steps0 = {'fish_shadow': 4, 'fruits': 6, 'plants': 5}
    steps0.update({l: sprites[l][2] for l in ('debris', 'woodchips')})      # a random step < numImages is shown
    for l, (w, h, n, blocks) in sprites.items():
        need(len(blocks) >= req.get(l, 1), '%s: needs %d blocks' % (l, req.get(l, 1)))
        need(len(blocks[0][1]) >= steps0.get(l, 1), '%s: block 0 needs %d steps' % (l, steps0.get(l, 1)))
        if l in ('splash', 'water_ripple', 'hit', 'smoke', 'bonfire_smoke', 'leafs'):
            need(blocks[0][0] == 2 and blocks[0][1][0][0] > 0, l + ': one-shot effects need loop mode 2')
        if l in ('dude', 'emily', 'bird'):
            need(all(len(blocks[b][1]) > 1 for b in range(4, 8)), l + ': walk blocks')
    need(sprites['fishingthing'][2] <= 4, 'fishingthing: at most 4 images')
    # chapters (GameEngine.loadChapterData, Node(byte[]), Frame(byte[]))
    def frame(data, what):
        r = R(data, what)
        t = r.i32()
        need(0 <= t < len(counts), what + ': frame type %d' % t)
        ni, nr, nl, ns, nsr, nb = counts[t]
        f = dict(type=t, ints=[r.i32() for _ in range(ni)], rows=[[r.i32() for _ in range(r.s8())] for _ in range(nr)])
        r.take(8 * nl), [r.utf() for _ in range(ns)], [[r.utf() for _ in range(r.s8())] for _ in range(nsr)]
        r.take(nb), r.s16(), r.s16()
        r.done()
        return f
    def node(data, what):
        r = R(data, what)
        d = dict(id=r.s16(), room=r.s8(), actor=r.s8())
        n = r.s8()
        d['then'], d['kind'] = [r.s16() for _ in range(n)], (r.s8(), r.s16(), r.s16())[0]
        d['frame'] = frame(r.take(r.s16()), what) if r.s8() else None
        n = r.s16()
        d['steps'] = [node(r.take(r.s16()), what) for _ in range(n)]
        r.s8(), r.s8(), r.s8(), r.s8()
        r.done()
        return d
    for ch in range(8):
        name = 'chapter%d.dat' % ch
        r = R(p0[name], name)
        nodes = []
        for _ in range(r.s16()):
            trig = r.s8()
            nodes.append(node(r.take(r.s16()), name))
            need(trig >= 1, name + ': triggers must be >= 1')
        r.done()
        ids = [d['id'] for d in nodes]
        need(ch * 1000 in ids and len(set(ids)) == len(ids), name + ': needs node %d, unique ids' % (ch * 1000))
        for d in nodes:
            need(d['steps'] and set(d['then']) <= set(ids), '%s: node %d: no steps or unknown then' % (name, d['id']))
            need(-1 <= d['room'] < 23 and -1 <= d['actor'] < 11, '%s: node %d: room/actor' % (name, d['id']))
            for s in d['steps']:
                f = s['frame'] or dict(type=-1, ints=[0] * 8)
                need(f['type'] != 5 or -1 <= f['ints'][1] < 12, '%s: node %d: speaker 0..11 or -1' % (name, d['id']))
                need(f['type'] != 14 or 0 <= f['ints'][7] < 12, '%s: node %d: actor 0..11' % (name, d['id']))
                need(f['type'] != 25 or 0 <= f['ints'][0] < 23, '%s: node %d: room 0..22' % (name, d['id']))
                if f['type'] == 5:
                    tid = s['frame']['ints'][0]
                    ok = tid < 264 or KEY_RANGES[ch][0] <= tid <= KEY_RANGES[ch][1] or ch == 6 and tid <= 277
                    need(ok and texts[tid], '%s: node %d: text %d is empty or not loaded in this chapter'
                         % (name, d['id'], tid))
    # scenes
    tiles = read_anim(p1['tiles'], 'tiles')
    need(tiles[:2] == (24, 24) and len(tiles[3][0][1]) >= 78, 'tiles: 24x24 frames, block 0 with 78 steps')
    for o in SCENE_OBJS[1:]: read_anim(p1[o], o)
    rooms = {k: read_scene(p1['L%d' % k], 'L%d' % k, len(tiles[3][0][1])) for k in range(18)}
    walk = lambda k, y, x: 0 <= y < len(rooms[k][1]) and 0 <= x < len(rooms[k][1]) and rooms[k][1][y][x] & 1
    need(all(len(rooms[k][0]) == 16 for k in range(16)) and len(rooms[16][0]) >= 11 <= len(rooms[17][0]), 'room sizes')
    room_of = lambda r, c: (r // 16 * 4 + c // 16, r % 16, c % 16)          # the 4x4 outdoor rooms as one 64x64 map
    need(all(rooms[room_of(r, c)[0]][0][r % 16][c % 16] == DEEP for r in range(64) for c in range(64)
             if min(r, c, 63 - r, 63 - c) < 2), 'the outer border of the island must be deep water')
    need(all(walk(*room_of(r, c)) == walk(*room_of(r, c + 1)) and walk(*room_of(c, r)) == walk(*room_of(c + 1, r))
             for r in range(64) for c in (15, 31, 47)), 'walkable cells must match across the edges between rooms')
    near = ((0, 1), (1, 0), (0, -1), (-1, 0))
    for k in range(16):      # GameEngine.spawnSprites loops until it finds such a cell in rows and cols 5..10
        need(any(walk(k, y, x) and any(walk(k, y + dy, x + dx) for dy, dx in near)
                 for y in range(5, 11) for x in range(5, 11)), 'L%d: animals need land in rows/cols 5..10' % k)
    need(walk(15, 11, 10), 'L15: col 10, row 11 (the respawn point) must be walkable')
    scene_of = lambda room: room if room < 16 else 16 if room < 19 else 17       # GameEngine.offsetCodes
    for src, sy, sx, dst, dy, dx, face in a[6]:
        g = rooms[scene_of(src)][0]
        need(g[sy][sx] in (DOOR, CAVE_IN) or g[sy][sx] in (EXIT1, EXIT2) and sy == len(g) - 1, 'warp %d: no door' % src)
        need(walk(scene_of(dst), dy, dx) and face in (2, 4, 8, 16), 'warp to %d: lands on a wall' % dst)
    for name in MUSIC:
        r = R(open(os.path.join(OUT, name + '.mid'), 'rb').read(), name + '.mid')
        need(r.take(4) == b'MThd' and r.i32() == 6 and (r.s16(), r.s16()) == (0, 1), name + '.mid: header')
        r.s16()
        need(r.take(4) == b'MTrk', name + '.mid: track')
        track = r.take(r.i32())
        r.done()
        need(track.endswith(b'\xff\x2f\x00'), name + '.mid: end of track')
    return p0, p1


def main():
    try:
        build()
        p0, p1 = check()
    except Fail as e:
        sys.exit('error: %s' % e)
    for name in sorted(os.listdir(OUT)):
        print('%8d  src/main/resources/%s' % (os.path.getsize(os.path.join(OUT, name)), name))
    print('res_0.pak: %d files, res_1.pak: %d files; all read back' % (len(p0), len(p1)))


if __name__ == '__main__':
    main()
