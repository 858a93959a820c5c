#!/usr/bin/env python3
"""Makes the placeholder game data under src/main/resources/res/ (Python 3, standard library only).

Run from anywhere: python3 tools/make_res.py
Every layout follows the Java reader named next to its writer below. Art is placeholder: plain
single-colour blocks at the sizes the code draws.
All text is written here for this sample story.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


# ---------------------------------------------------------------- byte helpers
def be16(v): return struct.pack('>h', v)
def beu16(v): return struct.pack('>H', v & 0xFFFF)
def be32(v): return struct.pack('>i', v)
def le16(v): return struct.pack('<h', v)
def u8(v): return struct.pack('B', v & 0xFF)
def utf(s): b = s.encode('utf-8'); return beu16(len(b)) + b          # DataInput.readUTF
def lestr(s): b = s.encode('utf-16-le'); return le16(len(b)) + b     # game.basic.puzzle.StreamReader.readString


def pack(entries):
    """ResourceUtils/StreamReader pack: BE int count, BE int offsets from the end of the table, data.
    A sentinel offset (total length) follows the last entry so ResourceUtils.readBytes gets its length."""
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    return be32(len(offs)) + b''.join(be32(o) for o in offs) + b''.join(entries)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
    MADE.append(name)


MADE = []


# ---------------------------------------------------------------- PNG (RGBA, filter 0)
def png(w, h, rects=(), bg=None):
    """rects: (x, y, w, h, rgb). bg None = transparent."""
    px = [[bg + (255,) if bg is not None else (0, 0, 0, 0)] * w for _ in range(h)]
    for (x, y, rw, rh, c) in rects:
        for j in range(max(0, y), min(h, y + rh)):
            for i in range(max(0, x), min(w, x + rw)):
                px[j][i] = c + (255,)
    raw = b''.join(b'\0' + bytes(v for p in row for v in p) for row in px)

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


PALETTE = [(200, 80, 80), (80, 160, 90), (70, 110, 200), (210, 170, 60), (150, 90, 180), (60, 170, 170),
           (220, 120, 40), (120, 120, 120), (180, 200, 90), (230, 110, 160), (90, 70, 50), (150, 180, 230)]


def colour(n): return PALETTE[n % len(PALETTE)]


def block_png(w, h, rgb):
    return png(w, h, [(0, 0, w, h, rgb)])


# ---------------------------------------------------------------- sprite sheets (spt.bin, sptpng*.bin)
SHEETS = {}   # id -> (regions [(x, y, w, h)], png bytes)


def sheet(sid, sizes, colours=None):
    """Packs the regions (w, h) left to right into rows (shelf packing); each region is one block."""
    rows_w, x, y, rowh, regs = 256, 0, 0, 0, []
    rows_w = max(rows_w, max(w for w, h in sizes))
    for (w, h) in sizes:
        if x + w > rows_w:
            x, y, rowh = 0, y + rowh, 0
        regs.append((x, y, w, h))
        x, rowh = x + w, max(rowh, h)
    iw, ih = max(r[0] + r[2] for r in regs), y + rowh
    rects = []
    for n, (rx, ry, w, h) in enumerate(regs):
        c = colours[n] if colours else colour(sid * 5 + n)
        rects.append((rx, ry, w, h, c))
    SHEETS[sid] = (regs, png(iw, ih, rects))


def spt_record(regs):
    """module.ekernel.sptset.midp2image.Sprite: skipped byte, short header, short regionCount,
    regions (short x, short y, ubyte w, ubyte h), byte frameCount (1: no chunk fields follow)."""
    b = u8(0) + be16(0) + be16(len(regs))
    for (x, y, w, h) in regs:
        b += be16(x) + be16(y) + u8(w) + u8(h)
    return b + u8(1)


def write_sheets():
    top = max(SHEETS)
    write('spt.bin', pack([spt_record(SHEETS[i][0]) if i in SHEETS else b'' for i in range(top + 1)]))
    for k in range(top // 10 + 1):
        ids = range(k * 10, k * 10 + 10)
        if any(i in SHEETS for i in ids):
            write('sptpng%d.bin' % k, pack([SHEETS[i][1] if i in SHEETS else b'' for i in ids]))


# ---------------------------------------------------------------- animations (ani.bin)
ANIS = {}


def ani(aid, actions, owner=-1, box=None, bounds=None):
    """module.ekernel.animation.Animation record. actions: list of (frames, minY, maxY) where frames is
    a list of part lists [(region, dx, dy)]. bounds: per-action (l, t, r, b) or None. Sheet aid must exist."""
    regs = SHEETS[aid][0]
    if box is None:
        xs = [(dx, dx + regs[r][2]) for fr, a, b in actions for parts in fr for (r, dx, dy) in parts]
        ys = [(dy, dy + regs[r][3]) for fr, a, b in actions for parts in fr for (r, dx, dy) in parts]
        box = (min([a for a, b in xs] or [0]), min([a for a, b in ys] or [0]),
               max([b for a, b in xs] or [0]), max([b for a, b in ys] or [0]))
    out = be16(owner) + b''.join(be16(v) for v in box) + u8(1 if bounds else 0) + u8(0) + be16(len(actions))
    for n, (frames, miny, maxy) in enumerate(actions):
        out += be16(len(frames)) + be16(miny) + be16(maxy)
        if bounds:
            out += b''.join(be16(v) for v in bounds[n])
        for parts in frames:
            out += u8(len(parts)) + b''.join(beu16(r) + be16(dx) + be16(dy) for (r, dx, dy) in parts)
    ANIS[aid] = out


def simple_ani(aid, nact, nframes=1, anchor='bottom', blink=False, owner=-1, bounds=None, regmap=None, bob=False):
    """Action a shows region regmap(a) (default a % regions) for nframes frames. anchor: 'bottom' (part
    centred above the anchor), 'center', 'topleft', 'bottomleft'. blink: second half of frames empty."""
    regs = SHEETS[aid][0]
    acts = []
    for a in range(nact):
        r = regmap(a) if regmap else a % len(regs)
        w, h = regs[r][2], regs[r][3]
        dx, dy = {'bottom': (-(w // 2), -h), 'center': (-(w // 2), -(h // 2)), 'topleft': (0, 0),
                  'bottomleft': (0, -h)}[anchor]
        frames = []
        for f in range(nframes):
            if blink and f >= nframes // 2:
                frames.append([])
            else:
                frames.append([(r, dx, dy - (f % 2 if bob else 0))])
        acts.append((frames, dy, dy + h))
    ani(aid, acts, owner=owner, bounds=[bounds] * nact if bounds else None)


def write_anis():
    top = max(ANIS)
    write('ani.bin', pack([ANIS.get(i, b'') for i in range(top + 1)]))


# ---------------------------------------------------------------- start-up art
def startup_art():
    # GameScreen.musicFiles / pzg.extend.glogo.LogoScreen / GameScreen.loadAssets / DialogScene
    logo = [
        block_png(170, 50, (60, 90, 150)),                          # 0 title, drawn at (75,30)
        png(320, 40, [(0, 0, 320, 40, (30, 30, 30)), (4, 6, 70, 28, (60, 150, 70)), (246, 6, 70, 28, (170, 60, 60))]),
                                                                    # 1 sound prompt: yes (left), no (right)
        block_png(200, 30, (90, 60, 120)),                          # 2 top banner
        png(1, 1), png(1, 1),                                       # 3, 4 unused
    ]
    logo += [png(40, 56, [(0, 0, 40, 56, colour(i + 2))]) for i in range(6)]   # 5..10 figures
    logo += [png(40, 56, [(0, 0, 40, 56, (230, 230, 230))]),                 # 11 card front
             png(40, 56, [(0, 0, 40, 56, (250, 250, 150))]),                 # 12 card back
             block_png(140, 60, (70, 70, 110))]                              # 13 footer (quit/about)
    write('logoPng.bin', pack(logo))
    write('w1.png', png(320, 240, [(0, 0, 320, 240, (20, 30, 50)), (0, 150, 320, 90, (30, 45, 70))]))  # title backdrop
    write('w2.png', png(90, 60, [(0, 0, 90, 60, (120, 80, 60))]))        # title side image
    write('w3.png', png(70, 90, [(0, 0, 70, 90, (60, 100, 120))]))       # title side image
    write('w4.png', png(120, 200, [(0, 0, 120, 200, (80, 60, 100))]))   # title figure
    write('lmap.png', png(320, 160, [(0, 0, 320, 160, (60, 110, 70)), (20, 20, 280, 120, (90, 140, 90))]))
    # DialogScene (opening cut-scene): backgrounds, sparks, portraits, logo
    sizes = {0: (320, 200), 1: (24, 24), 2: (24, 24), 3: (320, 160), 4: (90, 120), 5: (90, 120), 6: (90, 120),
             7: (24, 24), 8: (120, 60), 9: (320, 120), 10: (200, 100), 11: (320, 240), 12: (90, 120)}
    for n, (w, h) in sizes.items():
        write('l%d.png' % n, png(w, h, [(0, 0, w, h, colour(n + 20))]))


def startup_sheets():
    # 73: the UI sheet (cursor, bars, frames, icons); GameScreen.cursorSprite (also the HUD sheet)
    ui = [(12, 12)] * 96
    for r in (7, 39): ui[r] = (16, 20)
    ui[15] = (24, 20)
    for r in (21, 22, 25, 26): ui[r] = (16, 16)
    for r in (5, 48, 66): ui[r] = (10, 10)
    for r in (35, 54, 58, 59, 62, 63, 12): ui[r] = (16, 16)
    ui[1] = (40, 24)
    for r in (76, 77, 78, 79, 80): ui[r] = (8, 8)
    for r in (81, 82, 83, 84, 85, 86, 87, 88, 10, 16): ui[r] = (16, 16)
    ui[89] = (24, 24)
    for r in (40, 50, 68, 69): ui[r] = (10, 10)
    ui[6] = (12, 22)
    sheet(73, ui)
    sheet(80, [(16, 40)])                        # loading arrow
    sheet(81, [(240, 20)])                       # loading bar frame
    # 91: main-menu labels, frames 0..7 (menu entry n shows frame {6,7,5,3,0,1,2}[n]), 8/9 arrows
    sheet(91, [(100, 24)] * 8 + [(10, 16), (10, 16)])
    sheet(29, [(20, 6), (24, 6)], colours=[(40, 40, 40), (40, 40, 40)])          # shadow
    sheet(48, [(16, 16)] * 3, colours=[(200, 200, 200), (240, 200, 40), (90, 90, 90)])   # map pins
    for i in range(50, 56):                      # portraits / speaker figures: 4 expressions each
        sheet(i, [(60, 90)] * 4)
    for i in range(56, 65):                      # small icons (ability files etc.)
        sheet(i, [(32, 32)] * 4)
    sheet(71, [(36, 40)] * 16)                   # clue icons (itemSpriteA) and banner pictures
    sheet(72, [(28, 28)] * 15)                   # item icons (itemSpriteB), code n = region n
    sheet(74, [(170, 130)] + [(40, 40)] * 7)     # item-grid board and its items
    sheet(75, [(40, 40), (60, 60)])              # splash
    sheet(76, [(24, 24)] * 4)                    # emotion
    sheet(77, [(24, 24)] * 4)                    # mark
    sheet(78, [(16, 16)])
    sheet(79, [(10, 10)] * 3, colours=[(0, 0, 0), (230, 40, 40), (250, 250, 250)])      # head bubble
    sheet(83, [(12, 8)], colours=[(250, 250, 250)])                                   # "next" hint


def startup_anis():
    simple_ani(29, 2, anchor='center')
    simple_ani(48, 3, anchor='center')
    for i in range(50, 56):
        simple_ani(i, 4, anchor='bottom')
    for i in range(56, 65):
        simple_ani(i, 4, anchor='center')
    simple_ani(71, 16, anchor='bottomleft')
    simple_ani(72, 15, anchor='center')
    ani(74, [([[(0, -85, -130)]], -130, 0)])
    simple_ani(75, 1, nframes=8, anchor='center', regmap=lambda a: 0)
    simple_ani(76, 4, nframes=6, anchor='center', blink=True)
    simple_ani(77, 4, nframes=6, anchor='center', blink=True)
    simple_ani(78, 1, anchor='center')
    # 79 head bubble: action 0 is an empty frame (no bubble), 1 alert, 2 talking
    ani(79, [([[]] * 4, 0, 0), ([[(1, -5, -12)]] * 2 + [[]] * 2, -12, -2), ([[(2, -5, -12)]] * 2 + [[]] * 2, -12, -2)],
        box=(-5, -12, 5, 0))
    simple_ani(83, 1, nframes=8, anchor='topleft', blink=True)


# ---------------------------------------------------------------- MIDI (GameScreen.musicFiles)
def midi(notes, program=0, tempo=500000):
    """Standard MIDI file, format 0, one track, 96 ticks per quarter note; notes: (pitch, ticks)."""
    ev = b'\x00\xff\x51\x03' + tempo.to_bytes(3, 'big') + b'\x00' + bytes([0xC0, program])
    for p, t in notes:
        ev += b'\x00' + bytes([0x90, p, 80]) + vlq(t) + bytes([0x80, p, 0])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def vlq(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.insert(0, (n & 0x7F) | 0x80)
        n >>= 7
    return bytes(out)


def music():
    tunes = [
        [(60, 96), (64, 96), (67, 96), (72, 192)],
        [(62, 96), (65, 96), (69, 96), (65, 96), (62, 192)],
        [(57, 144), (60, 48), (64, 96), (60, 96), (57, 192)],
        [(64, 48), (64, 48), (64, 48), (60, 144), (67, 192)],
        [(55, 96), (59, 96), (62, 96), (67, 192)],
        [(72, 96), (71, 96), (69, 96), (67, 192)],
        [(60, 192), (67, 96), (65, 96), (64, 96), (62, 96), (60, 192)],
    ]
    for n, t in enumerate(tunes):
        write('%d.mid' % n, midi(t, program=[0, 11, 48, 19, 24, 40, 0][n]))
    write('sound1.mid', midi([(72, 48), (76, 48), (79, 96)], program=9))


# ---------------------------------------------------------------- string.bin (DrawUtil.pharsePointString)
HELP = [
    '【按键】',
    '方向键或2/4/6/8：走动',
    '5键：调查、对话、确认',
    '右软键：打开线索与道具菜单',
    '左软键：系统菜单（存档等）',
    '1键：切换快走与慢走',
    '',
    '【对话】',
    '5键：翻页或关闭对话',
    '询问时按9键：出示线索',
    '询问时按7键：暂不追问',
    '出现推理提示时按9键',
    '进入推理画面',
    '',
    '【信心】',
    '答错或被人发现会减少信心',
    '信心用完时可以重试',
    '',
    '【小提示】',
    '靠近人物或门口按5键',
    '门口可以去别的地方',
]
ABOUT = [
    '少年名侦探',
    '一个校园侦探冒险游戏。',
    '在校园里走动、调查、',
    '和同学老师对话，',
    '收集线索，出示证据，',
    '最后推理出真相。',
    '',
    '本数据为示例故事：',
    '「白色的脚印」。',
    '画面与声音都是占位用的',
    '简单色块和短音乐。',
    '',
    '按右软键返回。',
]


def string_entry(lines, per_page, y, spacing):
    text = '\r\n'.join(lines).encode('utf-16-le')
    return le16(len(lines)) + u8(per_page) + u8(0) + u8(y) + u8(spacing) + le16(len(text)) + text


def strings():
    write('string.bin', pack([string_entry(HELP, 8, 55, 18), string_entry(ABOUT, 8, 55, 18)]))


# ---------------------------------------------------------------- p.bin (PuzzleData2, PuzzleCatalog, TextTable)
def level(i, score, cost, name, text, pos=None):
    """game.basic.puzzle.PuzzleLevel: short id, byte score, byte cost, str name, str text, byte kind,
    [byte pos0, byte pos1 when kind is not 0], byte lock (1 = unlocked)."""
    p = u8(1) + u8(pos[0]) + u8(pos[1]) if pos else u8(0)
    return le16(i) + u8(score) + u8(cost) + lestr(name) + lestr(text) + p + u8(1)


def section(levels):
    return le16(len(levels)) + b''.join(levels) + le16(0)


# clues, section 0: id = list index; cost = icon (frame cost-1 of sprite 71, 0 none)
CLUES = {
    6: ('粉笔灰', '讲台边的地上有一层粉笔灰。'),
    7: ('白色脚印', '从后门一直走到讲台的白色脚印。'),
    8: ('后门的脚印', '后门外也有同样的白色脚印。'),
    9: ('一小袋面粉', '化学老师办公室里找到的一小袋面粉。'),
    10: ('王老师的证词', '王老师承认早上去过我们教室。'),
    11: ('值日表', '黑板上的值日表，今天轮到小林。'),
    12: ('推理：面粉', '脚印上的白粉就是面粉，来自化学老师的办公室。'),
    13: ('楼东的纸条', '教学楼东边捡到的纸条，写着“接待室”。'),
    14: ('从后门进出的人', '跟踪那个人，他进了新教学楼。'),
    25: ('警报器说明', '接待室的警报器，钥匙可以关掉它。'),
    27: ('钥匙扣', '一个挂着小铃铛的钥匙扣。'),
}
# clues 50+ are reasoning entries: adding one (增减线索) puts its name and pairing value (pos1) on the
# reasoning screen; two entries with the same value make a pair that marks clue <value> (here 12).
REASONING = {50: ('白色的脚印', 12), 51: ('化学室的面粉', 12), 52: ('今天的值日生', 13)}
ITEMS = [  # section 1: list index i has item code i+1 (ani 72 action / icon); codes 3,8,9,10,12 can be equipped
    ('旧钥匙', '一把生锈的旧钥匙。'),
    ('粉笔盒', '后门口捡到的粉笔盒，沾着白粉。'),
    ('手电筒', '可以装备的手电筒。'),
    ('放大镜', '用来看清细小的东西。'),
]
ABILITIES = [('观察', '仔细看周围的东西。'), ('追问', '对可疑的说法继续追问。')]   # section 2
INFOS = [('脚印的记录', '早上七点，教室里出现了白色脚印。'), ('化学办公室', '化学老师的办公室在教学楼三楼。')]  # section 3


def pbin():
    clues = [level(i, 0, (i % 16) + 1 if i in CLUES else 0, *CLUES.get(i, ('线索%d' % i, '示例故事没有用到这条线索。')))
             for i in range(50)]
    clues += [level(i, 0, 0, n, '推理用的记录。', (0, v)) for i, (n, v) in sorted(REASONING.items())]
    items = [level(i, 0, i + 1, n, t) for i, (n, t) in enumerate(ITEMS)]
    abil = [level(i, i, 60, n, t) for i, (n, t) in enumerate(ABILITIES)]
    infos = [level(i, 0, 0, n, t) for i, (n, t) in enumerate(INFOS)]
    write('p.bin', pack([section(clues), section(items), section(abil), section(infos)]))


# ---------------------------------------------------------------- r.bin (PuzzleSet: StageInfo, NameEntry)
# (actor type, name, portrait animation id, slot, conversation entry points [(group, scene, line)])
STAGES = [
    (-1, '旁白', -1, -1, []),
    (0, '我', 50, 1, []),
    (5, '小林', 51, 2, [(0, 1, 0), (0, 2, 0)]),
    (6, '王老师', 52, 3, [(1, 0, 0), (1, 4, 0), (1, 7, 0)]),
]
NAMES = [('小林', '早上值日时，教室里已经有白色脚印了。'), ('黑板', '今天的值日生是小林。'),
         ('后门', '后门早上是开着的。')]   # 获得资料 kind 0: message-log entries (title, text)


def rbin():
    b = le16(len(STAGES))
    for (actor, name, portrait, slot, pos) in STAGES:
        b += le16(actor) + lestr(name) + le16(portrait) + le16(slot) + le16(len(pos))
        b += b''.join(le16(0) + le16(g) + le16(s) + le16(l) for (g, s, l) in pos)
    b += le16(len(NAMES)) + b''.join(le16(i) + lestr(t) + lestr(v) for i, (t, v) in enumerate(NAMES))
    write('r.bin', pack([b]))


# ---------------------------------------------------------------- scripts (Adjudgment*.xaz, DataTable/LevelEntry)
def L(cmd, *args):
    return cmd + '\uff1a' + '\uff0c'.join(str(a) for a in args)


def say(speaker, frame, mode, text):       # 显示对话: speaker stage, portrait frame, 0 still / 1 left / 2 right
    return L('显示对话', 1, speaker, frame, mode, text)


def header(q=None):
    """PuzzleHeader: 7 shorts (required id, success scene/line, fail scene/line, cancel scene/line),
    two equal flag bytes (single choice), hasExtra 0."""
    v = q or (0, 0, 0, 0, 0, 0, 0)
    return b''.join(le16(x) for x in v) + u8(0) + u8(0) + u8(0)


def scene_entry(lines, kind=0, q=None):
    """LevelEntry: short id, byte kind, short, short, short nHeaders, headers, short nLines, lines.
    One header per line (prepareEvent reads the header of every line). A banner (显示信息) finishes in its
    close callback, after the end-of-scene test, so a scene never ends on one; and a still portrait stays on
    screen while a dialog is the current command: so a wait line follows a closing banner or dialog."""
    if lines[-1].startswith('显示信息') or lines[-1].startswith('显示对话'):
        lines = lines + FILLER
    return (le16(0) + u8(kind) + le16(0) + le16(0) + le16(len(lines))
            + b''.join(header(q) for _ in lines) + le16(len(lines)) + b''.join(lestr(s) for s in lines))


FILLER = [L('等待', 0)]


def xaz(group, scenes):
    """scenes: dict index -> (lines, kind, q); gaps up to the highest index are one-line fillers."""
    top = max(scenes) if scenes else 0
    body = b''.join(scene_entry(*scenes.get(i, (FILLER,))) for i in range(top + 1))
    write('Adjudgment%d.xaz' % group, le16(top + 1) + body)


IF_STORY_EQ0 = L('IF语句', 1, 1, 0, *([0] * 21))          # storyValue == 0, else the script ends
IF_NO_CLUE27 = L('IF语句', *([0] * 14 + [1, 3, 27] + [0] * 7))   # clue 27 not held yet
IF_STORY_GT200 = L('IF语句', 1, 0, 200, *([0] * 21))      # storyValue > 200
BAR_ON = L('生成动画', 3, 0, 0, 0, 0, 0)                  # confidence bar on (emotion sequence 2)
BAR_OFF = L('生成动画', 4, 0, 0, 0, 0, 0)                 # confidence bar off
NAR = lambda t: L('显示对话', 0, 0, 0, 0, t)              # narrator (stage 0, no portrait)
GO = lambda scene, x, y, act=1, mirror=0: L('场景转换', scene, x, y, 0, 0, 0, 0, act, mirror)
CHAPTER = ('第一章　白色的脚印。　星期一的早上，二年五班的教室里出现了一串奇怪的白色脚印。'
           '脚印从后门一直走到讲台，又从讲台走回后门。值日生说他来的时候脚印就已经在那里了。'
           '白色的粉末摸起来很细，不像粉笔灰。是谁在天亮以前来过教室？他又为什么要来？'
           '作为班上的小侦探，我决定把这件事查个清楚。先和同学们谈谈，再到学校各处去调查吧。'
           '记住：每一条线索都可能很重要，每一句话都可能藏着破绽。'
           '走到人物身边按5键可以和他说话，走到门口按5键可以去学校的其他地方。'
           '调查中得到的线索和道具，都可以在菜单里随时查看。那么，开始调查吧。')


def scripts():
    g0 = {
        0: ([IF_STORY_EQ0,                                                     # scene 1, start area
             L('等待', 0),          # the loading tip shares the text scroll: the chapter starts after it
             L('显示文字', 0, CHAPTER),
             say(1, 0, 0, '放学后的教室里，地上多了一串白色的脚印。'),
             say(1, 1, 0, '这可不是普通的灰尘。先找人问问，再到处调查一下吧。'),
             L('显示信息', 71, 0, '靠近人物或物品按5键调查。走到门口按5键可以去别的地方。'),
             L('剧情值操作', 1, 1)],),
        1: ([say(2, 0, 1, '你也发现那些白色脚印了？'),                        # talk to Xiaolin (slot 2, 1st)
             say(2, 1, 1, '我早上来值日的时候就有了。脚印从后门一直走到讲台，又从讲台走回了后门，'
                          '一步也没有乱。值日表上写着我的名字，所以大家都以为是我弄的，可我来的时候门已经开了。'
                          '我问了门卫，他说昨晚八点以后就没有人进过教学楼，钥匙也一直挂在保安室里。'),   # two pages or more
             say(1, 0, 2, '脚印上的白粉，摸起来很细。'),
             L('显示选项', 1, '问他看到了什么', 1, 4, 1, '先不问了', 1, 12, 0, '无', 1, 0, 0, '无', 1, 0),
             say(2, 2, 1, '我只看到后门开着，还在门口捡到了这两样东西。'),
             L('增减道具', 0, 1),
             L('增减道具', 1, 1),
             L('增减线索', 6, 1),
             L('增减线索', 7, 1),
             L('显示信息', 71, 1, '获得两条线索和两件道具。按右软键可以查看。'),
             L('变更对话', 2, 1),
             L('GOTO语句', 1, 13),
             say(2, 3, 1, '那我先去打扫了，有事再叫我。'),
             FILLER[0]],),
        2: ([L('声音播放', 3, 0),                                                 # Xiaolin (slot 2, 2nd): music change
             say(2, 0, 0, '后门那边好像也有脚印，我带你去看。'),
             L('焦点移动', 0, 2, 0, 0, 0, 0, 0, 0),
             L('角色移动', 2, 15, 14, 1),
             say(2, 1, 0, '你看，这里也有！'),
             L('增减线索', 8, 1),
             L('焦点移动', 0, 1, 0, 0, 0, 0, 0, 0),
             L('角色移动', 2, 10, 10, 1),
             say(2, 0, 0, '脚印好像是从化学老师办公室那边来的。')],),
        3: ([L('显示信息', 71, 2, '黑板上写着今天的值日生是小林。'),          # blackboard
             L('增减线索', 11, 1),
             L('获得资料', 0, 0),            # message log (r.bin names)
             L('获得资料', 0, 1),
             L('获得资料', 1, 0),            # archive (p.bin section 3)
             L('获得资料', 1, 1),
             L('获得资料', 3, 0),            # ability files (p.bin section 2)
             L('获得资料', 3, 1),
             L('显示信息', 0, 0, '新的记录已经加入菜单和存档记录。')],),
        4: ([L('操作动画', 0, 3, 1, 1, 0, 0),                                  # cabinet (type-78 prop, id 3)
             say(1, 0, 0, '柜子里有一只手电筒，可以装备起来。'),
             L('增减道具', 2, 1)],),
        5: ([L('显示选项', 1, '化学教师办公室', 5, 1, 1, '新教学楼花园', 5, 2, 1, '教学楼1楼东', 5, 3, 1, '留在这里', 5, 4),
             GO(12, 3, 10), GO(25, 2, 2), GO(50, 2, 16), FILLER[0]],),          # east door
        6: ([L('显示选项', 1, '学生会仓库', 6, 1, 1, '教学楼下', 6, 2, 1, '接待室', 6, 3, 1, '留在这里', 6, 4),
             GO(56, 2, 10), GO(20, 3, 10), GO(18, 3, 10), FILLER[0]],),         # west door
        7: ([IF_NO_CLUE27,                                                      # scene 20 hotspot
             say(1, 0, 0, '地上有一串脚印，一直通到保安室……'),
             L('剧情值操作', 1, 42)],),
        8: ([GO(1, 26, 10, 1, 1)],),                                            # any door back to scene 1
        9: ([L('显示信息', 71, 5, '在草丛里捡到一张纸条。'), L('增减线索', 13, 1)],),      # scene 50
        10: ([L('显示信息', 72, 4, '在箱子里找到一个放大镜。'), L('增减道具', 3, 1)],),     # scene 56
    }
    ask = (9, 1, 0, 2, 0, 3, 0)     # present clue 9: success 1/0, fail 2/0, cancel 3/0
    g1 = {
        0: ([FILLER[0],                                                         # Mr Wang (slot 3, 1st): questioning
             say(3, 0, 0, '我今天早上一直在办公室，没去过你们教室。'),
             say(3, 1, 0, '你有什么证据吗？（按9键出示线索，按7键不追问）'),
             FILLER[0]], 2, ask),
        1: ([say(3, 2, 0, '……好吧，我早上确实去过你们教室，袋子里的面粉撒了一点。'),
             BAR_ON, L('增减信心', 1, 1), L('等待', 12), BAR_OFF,
             L('变更对话', 3, 1),
             say(1, 0, 0, '说对了！信心增加了。'),
             L('增减线索', 10, 1)],),          # last: with clues 6-11 held, scene 12 starts (3,18,0) at once
        2: ([say(3, 3, 0, '这能说明什么？别浪费我的时间。'),
             BAR_ON, L('增减信心', 0, 1), L('等待', 12), BAR_OFF],),
        3: ([say(1, 0, 0, '还是先不追问了，找到证据再来。')],),
        4: ([say(3, 0, 0, '那串脚印为什么会通到我的办公室？你说说看。'),            # 2nd: present a clue
             say(1, 0, 0, '（选出能说明问题的线索，然后确认）'),
             L('显示线索', 1, 8, 5, 0, 10, 0)],),
        5: ([say(3, 1, 0, '后门外也有脚印……看来有人从后门进出过。'),
             BAR_ON, L('增减信心', 1, 1), L('等待', 12), BAR_OFF,
             L('变更对话', 3, 2),
             say(1, 0, 0, '脚印、面粉……我好像想到了什么。'),
             L('增减线索', 50, 1), L('增减线索', 51, 1), L('增减线索', 52, 1),    # reasoning entries
             L('模式开关', 1, 1, 0, 0),
             L('显示信息', 0, 0, '按9键进入推理。选出两条有关联的记录再按5键。')],),
        6: ([L('模式开关', 1, 0, 0, 0),                                          # after a solved reasoning
             say(1, 2, 0, '推理成功！脚印上的白粉是化学办公室的面粉。'),
             say(1, 0, 0, '可是，到底是谁从后门进出的？去新教学楼花园看看吧。')],),
        7: ([say(3, 0, 0, '你说捡到了一把钥匙？给我看看。'),                       # 3rd: present an item
             L('显示线索', 2, 0, 8, 0, 9, 0)],),
        8: ([say(3, 2, 0, '这是接待室的钥匙！听说那里的警报器老是乱响。'),
             BAR_ON, L('增减信心', 1, 1), L('等待', 12), BAR_OFF,
             say(1, 0, 0, '接待室……先去教学楼下看看吧。')],),
        9: ([say(3, 3, 0, '不是这个。'), BAR_ON, L('增减信心', 0, 1), L('等待', 12), BAR_OFF],),
        10: ([say(3, 3, 0, '这可说明不了什么。'), BAR_ON, L('增减信心', 0, 1), L('等待', 12), BAR_OFF],),
    }
    g3 = {
        0: ([NAR('一个保安从楼里走了出来，又匆匆离开了。'),                    # gameMode 42 in scene 20
             say(1, 0, 0, '保安室的门开着……地上掉了一个钥匙扣，还有一张说明书。'),
             L('增减线索', 27, 1), L('增减线索', 25, 1),
             L('显示信息', 71, 6, '获得线索“钥匙扣”和“警报器说明”。'),
             say(1, 1, 0, '接待室的警报器……去接待室看看吧。')],),
        18: ([L('显示信息', 0, 0, '六条线索都找齐了！按右软键打开菜单可以查看。'),     # clues 6-11 in scene 12
              say(1, 0, 0, '线索都齐了，再和王老师谈谈吧。')],),
    }
    g5 = {
        32: ([say(1, 0, 0, '他进了新教学楼……后门的脚印原来是他留下的！'),          # tailing done in scene 25
              L('增减线索', 14, 1),
              L('剧情值操作', 1, 123),
              L('显示信息', 0, 0, '糟糕！好像被发现了！三十秒内走到门口离开！')],),
    }
    g8 = {
        1: ([L('声音播放', 2, 0),                                                 # clues 25+27 in scene 18
             L('特殊效果', 1, 3, 20, 0, 0, 0, 0),
             NAR('警报器突然响了起来！'),
             say(1, 0, 0, '得在五分钟内找到关掉它的办法！'),
             L('剧情值操作', 1, 245)],),
        2: ([IF_STORY_GT200,                                                    # alarm hotspot in scene 18
             L('剧情值操作', 1, 260),
             L('声音播放', 1, 0),
             say(1, 0, 0, '用旧钥匙关掉了警报器。'),
             say(1, 2, 0, '天亮前有人想偷偷拿走接待室的东西，白色的脚印就是他留下的！'),
             L('剧情值操作', 1, 300),
             NAR('示例故事到此结束，谢谢游玩！')],),
    }
    for g, sc in ((0, g0), (1, g1), (2, {}), (3, g3), (4, {}), (5, g5), (6, {}), (7, {}), (8, g8)):
        xaz(g, sc or {0: (FILLER,)})


# ---------------------------------------------------------------- maps (m*.tlmbin, MultiLayerMap + TileLayer)
FLOOR, WALL, DOOR, MARK = 0, 1, 2, 3      # tile indexes in /res/tile0.bin; WALL is also the blocking cell type


def make_grid(cols, rows, blocks):
    g = [[FLOOR] * cols for _ in range(rows)]
    for y in range(rows):
        for x in range(cols):
            if x in (0, cols - 1) or y in (0, rows - 1):
                g[y][x] = WALL
    for (x0, y0, x1, y1) in blocks:
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                g[y][x] = WALL
    return g


ROOM = make_grid(30, 20, [(8, 6, 12, 6), (17, 6, 21, 6), (8, 13, 12, 13), (17, 13, 21, 13)])       # 480x320 px
GARDEN = make_grid(48, 48, [(14, 8, 20, 12), (26, 21, 32, 25), (10, 34, 16, 40), (42, 20, 45, 26), (20, 40, 26, 43)])
DOORS = ([0, 0, 5, 0, 0, 0], [0, 0, 6, 0, 0, 0], [0, 0, 8, 0, 0, 0])


def tile_image():
    """Type-1 map resource: int, int, int, short (skipped), then the PNG (one row of 16x16 tiles)."""
    cols = [(200, 190, 160), (70, 60, 60), (90, 150, 220), (220, 200, 120)]
    rects = [(i * 16, 0, 16, 16, c) for i, c in enumerate(cols)] + [(i * 16, 0, 16, 1, (150, 140, 120)) for i in (0, 3)]
    write('tile0.bin', be32(0) * 3 + be16(0) + png(64, 16, rects))


def tlmbin(idx, grid, marks):
    """MultiLayerMap.load: int x3, short resource count, (UTF name, int type, int arg), short cols, short rows,
    byte cellW, byte cellH, byte layers, per layer byte type (0 = TileLayer) + TileLayer.load data:
    short tile[cols*rows], byte, byte, short rowLength, short rowCount, per row kind 0 (all 0) or
    kind 2 + ubyte pairs + (type, run) pairs (collision cell types; run lengths cover the whole row)."""
    rows, cols = len(grid), len(grid[0])
    b = be32(0) * 3 + be16(1) + utf('/tile0.bin') + be32(1) + be32(0)
    b += be16(cols) + be16(rows) + u8(16) + u8(16) + u8(1) + u8(0)
    for y in range(rows):
        for x in range(cols):
            b += be16(marks.get((x, y), grid[y][x]))
    b += u8(0) + u8(0) + be16(cols) + be16(rows)
    for row in grid:
        cells = [1 if c == WALL else 0 for c in row]
        if not any(cells):
            b += u8(0)
            continue
        runs = []
        for c in cells:
            if runs and runs[-1][0] == c:
                runs[-1][1] += 1
            else:
                runs.append([c, 1])
        b += u8(2) + u8(len(runs)) + b''.join(u8(t) + u8(n) for t, n in runs)
    write('m%d.tlmbin' % idx, b)


# ---------------------------------------------------------------- actors (sprite sheets and animations by type)
def actor(aid, body, nact, bounds=(-7, -10, 7, 0)):
    """Figure 16x32 with a small dark mark on its facing side; actions: 0/3/6 down, 1/4/7 right, 2/5/8 up
    (idle, walk, fast walk); later actions repeat the idle-down look. Bit 31 mirrors right into left."""
    sheet(aid, [(16, 32), (6, 4), (4, 6), (6, 4)], colours=[body, (30, 30, 30), (30, 30, 30), (240, 240, 240)])
    look = {0: (1, -3, -6), 1: (2, 4, -22), 2: (3, -3, -30)}       # down: mark low, right: mark on the right, up: light mark on top
    acts = []
    for a in range(nact):
        d = a % 3 if a < 9 else 0
        walk = 3 <= a < 9
        frames = [[(0, -8, -32 - (f % 2 if walk else 0)), look[d]] for f in range(4 if walk else 1)]
        acts.append((frames, -32, 0))
    ani(aid, acts, box=(-8, -33, 8, 0), bounds=[bounds] * nact)


def story_sheets():
    actor(0, (60, 110, 220), 11)        # the player (GuardActor2)
    actor(5, (90, 190, 90), 8)          # Xiaolin (PatrolActor)
    actor(6, (200, 130, 60), 8)         # Mr Wang (PatrolActor)
    actor(4, (200, 60, 60), 6)          # hall sentry with a view cone (ViewConeActor)
    actor(10, (150, 60, 160), 6)        # outdoor guard (GuardActor)
    actor(16, (220, 200, 60), 7)        # the man to tail (StealthEscapeScene)
    actor(45, (240, 240, 240), 2)       # what the guards go after while the flashlight is lit (GuardActor.target)
    sheet(78, [(24, 32), (24, 32)], colours=[(120, 80, 40), (230, 190, 120)])     # cabinet (ScriptedActor)
    ani(78, [([[(1 if a == 1 else 0, -12, -32)]], -32, 0) for a in range(6)], box=(-12, -32, 12, 0),
        bounds=[(-12, -12, 12, 0)] * 6)


# ---------------------------------------------------------------- scenes (scene*.bin, MapScene + SceneActorInfo)
def info_actor(i, tx, ty, mode, state=0, mirror=0, speed=0, extra=None):
    """SceneActorInfo with mode >= 0 (an actor of type mode): origin at the tile centre, 5 bytes
    (initial state, 0, 0, mirror x, mirror y), three false conditions, speed, extra data, 0 scripts."""
    b = be32(i) + be16(tx * 16 + 8) + be16(ty * 16 + 8) + be16(mode) + bytes([state, 0, 0, mirror, 0]) + b'\0\0\0'
    b += u8(speed) + (u8(1) + bytes(v & 0xFF for v in extra) if extra else u8(0)) + u8(0)
    return (i, b, mode)


AREAS = []


def info_area(i, x0, y0, x1, y1, speed, extra):
    """SceneActorInfo with mode -1: a box over tiles x0..x1, y0..y1 (left, right, top, bottom shorts)."""
    AREAS.append((x0, y0, x1, y1, extra, speed))
    b = be32(i) + be16(0) + be16(0) + be16(-1) + be16(x0 * 16) + be16((x1 + 1) * 16) + be16(y0 * 16) + be16((y1 + 1) * 16)
    b += u8(speed) + u8(1) + bytes(v & 0xFF for v in extra) + u8(0)
    return (i, b, -1)


def script_at(g, s, l=0): return [0, g, s, l, 0, 0]


def scene_record(name, mapidx, grid, infos):
    """MapScene steps 1-3: short blockW, short blockH, UTF name, byte, byte, byte map index; ubyte animation
    count + (type, base, add) with slots = base + add; per block: byte n + int ids of areas to test;
    byte n + int global ids (spawned on entry: the player); per block: ubyte n + sorted int ids to spawn;
    byte n + SceneActorInfo records sorted by id. One block covers the whole map."""
    w, h = len(grid[0]) * 16, len(grid) * 16
    infos = sorted(infos)
    types = []
    for (_, _, mode) in infos:
        if mode >= 0 and mode not in types:
            types.append(mode)
    types.sort(key=lambda t: t != 0)       # the player's pool first: later actors look it up when built
    counts = {t: sum(1 for x in infos if x[2] == t) for t in types}
    areas = [i for (i, _, m) in infos if m < 0]
    player = [i for (i, _, m) in infos if m == 0]
    spawn = [i for (i, _, m) in infos if m > 0]
    b = be16(w) + be16(h) + utf(name) + u8(0) + u8(0) + u8(mapidx)
    b += u8(len(types)) + b''.join(u8(t) + u8(counts[t]) + u8(0) for t in types)
    b += u8(len(areas)) + b''.join(be32(i) for i in areas)
    b += u8(len(player)) + b''.join(be32(i) for i in player)
    b += u8(len(spawn)) + b''.join(be32(i) for i in spawn)
    b += u8(len(infos)) + b''.join(x[1] for x in infos)
    marks = {}
    for (x0, y0, x1, y1, ex, sp) in AREAS:
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                if sp == 1:
                    marks[(x, y)] = DOOR if ex in DOORS else MARK
    tlmbin(mapidx, grid, marks)
    AREAS.clear()
    return b


BACK = script_at(0, 8)            # a door back to the classroom


def scenes():
    S = {}
    S[1] = scene_record('classroom', 0, ROOM, [
        info_actor(1, 5, 10, 0),
        info_actor(2, 10, 10, 5, state=1, mirror=1, speed=1, extra=[1, 2, 0, 0, 0, 0]),    # Xiaolin, slot 2
        info_actor(3, 20, 3, 78),                                                         # cabinet
        info_area(10, 4, 9, 6, 11, 2, script_at(0, 0)),                                   # start area: intro
        info_area(11, 11, 1, 15, 2, 1, script_at(0, 3)),                                  # blackboard
        info_area(12, 19, 4, 21, 5, 1, script_at(0, 4)),                                  # in front of the cabinet
        info_area(14, 28, 9, 28, 11, 1, script_at(0, 5)),                                 # east door
        info_area(15, 1, 9, 1, 11, 1, script_at(0, 6)),                                   # west door
    ])
    S[12] = scene_record('office', 2, ROOM, [
        info_actor(1, 3, 10, 0),
        info_actor(2, 15, 9, 6, state=0, speed=1, extra=[1, 3, 0, 0, 0, 0]),             # Mr Wang, slot 3
        info_area(13, 24, 3, 26, 4, 1, [20, 0, 0, 0, 0, 0]),                              # item-grid search
        info_area(15, 1, 9, 1, 11, 1, BACK),
    ])
    S[20] = scene_record('below', 3, ROOM, [
        info_actor(1, 3, 10, 0),
        info_area(11, 15, 9, 16, 11, 1, script_at(0, 7)),
        info_area(15, 1, 9, 1, 11, 1, BACK),
    ])
    S[18] = scene_record('reception', 4, ROOM, [
        info_actor(1, 3, 10, 0),
        info_area(11, 14, 3, 16, 4, 1, script_at(8, 2)),                                  # the alarm box
        info_area(15, 1, 9, 1, 11, 1, BACK),
    ])
    S[50] = scene_record('outdoor', 5, ROOM, [
        info_actor(1, 2, 16, 0),
        info_actor(2, 15, 9, 10, state=1, extra=[6, 25, 5, 0, 0, 0]),                      # guard walking row 9
        info_actor(3, 25, 4, 10, extra=[5, 1, 0, 1, 0, 0]),                                # guard turning left and down
        info_actor(4, 27, 2, 45),                                                         # the flashlight's target
        info_area(11, 26, 15, 27, 17, 1, script_at(0, 9)),
        info_area(15, 1, 15, 1, 17, 1, BACK),
    ])
    S[56] = scene_record('hall', 6, ROOM, [
        info_actor(1, 2, 10, 0),
        info_actor(2, 15, 10, 4, state=1, mirror=1, extra=[0, 0, 0, 0, 0, 0]),             # turning sentry
        info_area(11, 26, 3, 27, 4, 1, script_at(0, 10)),
        info_area(15, 1, 9, 1, 11, 1, BACK),
    ])
    S[25] = scene_record('garden', 1, GARDEN, [
        info_actor(1, 2, 2, 0),
        info_actor(2, 10, 4, 16, state=1),                                                  # the man to tail
        info_area(15, 1, 7, 1, 9, 1, BACK),
        info_area(16, 45, 42, 46, 44, 1, BACK),
    ])
    for f in sorted({i // 10 for i in S}):
        write('scene%d.bin' % f, pack([S.get(f * 10 + k, b'') for k in range(10)]))
    tile_image()


# ---------------------------------------------------------------- main
def main():
    os.makedirs(OUT, exist_ok=True)
    startup_art()
    startup_sheets()
    startup_anis()
    story_sheets()
    write_sheets()
    write_anis()
    music()
    strings()
    pbin()
    rbin()
    scripts()
    scenes()
    print('\n'.join(sorted(MADE)))


if __name__ == '__main__':
    main()
