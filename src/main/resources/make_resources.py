#!/usr/bin/env python3
"""Writes every data file and placeholder image that the game reads, into this folder.

Run it from anywhere: python3 make_resources.py. The layouts are those of the loaders
(see ../shared/notes/data.md): all numbers big-endian, strings as DataOutputStream.writeUTF.
Images are blank placeholders (one flat colour each) of the size their drawing cuts cells from.
"""
import os, struct, zlib

OUT = os.path.dirname(os.path.abspath(__file__))


# ---------------------------------------------------------------- writers

def u8(v): return struct.pack('>B', v & 0xFF)
def s8(v): return struct.pack('>b', v)
def u16(v): return struct.pack('>H', v & 0xFFFF)
def s16(v): return struct.pack('>h', v)
def s32(v): return struct.pack('>i', v)
def utf(s):
    b = s.encode('utf-8')                       # no NUL or surrogates here, so modified UTF-8 == UTF-8
    return u16(len(b)) + b
def shorts(vals): return b''.join(s16(v) for v in vals)


def write(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def packed(entries):
    """Seek-table file: u16 N, N x {s32 cumulative end offset, u16 link 0xFFFF = own data}, data."""
    table, end = b'', 0
    for e in entries:
        end += len(e)
        table += s32(end) + u16(0xFFFF)
    return u16(len(entries)) + table + b''.join(entries)


def table(records):
    """Data table: u8 junk count (0), u16 record count, records."""
    return u8(0) + u16(len(records)) + b''.join(records)


def png(w, h, rgb, row=None):
    """A w x h PNG (8-bit RGB, filter 0), every row the same: one colour, or the given row bytes."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    raw = (b'\x00' + (row or bytes(rgb) * w)) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def colour(n):
    """A plain mid-tone colour that differs from image to image."""
    return ((n * 67 + 90) % 150 + 60, (n * 131 + 40) % 150 + 60, (n * 29 + 150) % 150 + 60)


def midi(notes):
    """Format-0 Standard MIDI File: tempo, piano, the notes (pitch, length in ticks), end of track."""
    ev = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x00\xc0\x00'
    for pitch, ticks in notes:
        ev += b'\x00\x90' + bytes([pitch, 100]) + bytes([ticks]) + b'\x80' + bytes([pitch, 64])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


# ---------------------------------------------------------------- /s.bin (strings)

S = ['',                                            # 0 empty (unused option slots)
     '村长',                                         # 1 speaker
     '少侠，近来村外常有山贼出没，扰得乡亲们不得安宁。',      # 2
     '你若肯出手相助，老夫自有重谢。',                     # 3
     '村长的请求',                                     # 4 option title
     '接下委托',                                       # 5
     '交付委托',                                       # 6
     '改日再说',                                       # 7
     '村长赠你一些盘缠与物品。',                          # 8
     '辛苦少侠了，这点心意还请收下。',                     # 9
     '少侠还未接下委托呢。',                             # 10
     '该给的都给你了，快去村南看看吧。',                   # 11
     '打开宝箱，发现了一些材料。',                        # 12
     '前路尚未开通，敬请期待。',                          # 13 hint before 未完待续
     '赵灿加入了队伍。',                                 # 14
     '石碑上刻着：^此阵直通栅栏之南，^踏入即可传送。']        # 15 scrolling text of the warp
write('s.bin', u16(len(S)) + b''.join(utf(s) for s in S))


# ---------------------------------------------------------------- /ai.bin (frame images) + /f<n>.png

# id: (w, h) -- ImageTables.frameFiles names f0.png .. f7.png, one per id
FRAMES = [(16, 24),   # 0 world hero
          (16, 24),   # 1 villager / shopkeeper
          (16, 24),   # 2 world monster
          (16, 16),   # 3 chest
          (16, 16),   # 4 anything else
          (24, 24),   # 5 effects
          (24, 32),   # 6 battle hero
          (32, 32)]   # 7 battle enemy
FRAME_RGB = [(40, 80, 200), (220, 190, 40), (200, 40, 40), (140, 90, 40),
             (150, 150, 150), (240, 240, 240), (60, 110, 230), (170, 30, 60)]
frame_pngs = [png(w, h, FRAME_RGB[i]) for i, (w, h) in enumerate(FRAMES)]
write('ai.bin', packed([u16(len(p)) + p for p in frame_pngs]))
for i, p in enumerate(frame_pngs):
    write('f%d.png' % i, p)


# ---------------------------------------------------------------- /a.bin (137 animations)

def animation(image, actions, walk_speed=0, walk_ticks=(3, 3), rest_ticks=3):
    """One AnimationData record, all width codes 0 (bytes). image None = hidden (flag 1, no images).
    One frame rect covering the image, one anchor set (offsets = anchors = the image box standing
    on its ground point), `actions` actions. With walk_speed, actions 4..7 walk down/left/right/up
    over two timed entries (an NPC's step ends when they wrap); every other action rests rest_ticks
    with its velocities set to 0."""
    if image is None:
        w, h, flags, idx, rects, parts = 16, 16, 1, [], b'', b''
    else:
        w, h = FRAMES[image]
        flags, idx = 0, [image]
        rects = bytes([0, 0, 0, w, h])
        parts = u8(0) + s8(0) + s8(-w // 2) + s8(-h)
    box = s8(-w // 2) + s8(-h) + s8(w // 2) + s8(0)
    rec = s32(flags) + u8(0) + u16(len(rects) // 5) + u8(0) + u16(1) + u8(0) + u8(0) + u16(actions) + u8(0)
    rec += u8(len(idx)) + b''.join(u16(i) for i in idx) + rects
    rec += s8(0x11) + box + box + u16(len(parts) // 4) + parts
    vel = {4: (0, 1), 5: (-1, 0), 6: (1, 0), 7: (0, -1)}
    for a in range(actions):
        if a in vel and walk_speed:
            dx, dy = vel[a]
            rec += s16(2) + s8(0) + s8(walk_ticks[0]) + s8(0) + s8(walk_ticks[1])
            rec += u8(0x31) + s8(dx * walk_speed) + s8(dy * walk_speed) + s8(0) + s8(0)
        else:
            rec += s16(1) + s8(0) + s8(rest_ticks) + u8(0x31) + bytes(4)     # velocities 0
    return u16(len(rec)) + rec                                      # u16 prefix (skipped) + record

anims = []
for k in range(137):
    if k in (0, 1, 2, 3):                 # walk controller, script holder, trigger, option menu
        anims.append(animation(None, 10))
    elif 4 <= k <= 7:                     # world heroes: rest 0..3, walk 4..7 (loops while held)
        anims.append(animation(0, 10, walk_speed=4))
    elif k in (8, 9):                     # shopkeepers (no behaviour, only drawn)
        anims.append(animation(1, 10))
    elif 31 <= k <= 34:                   # battle heroes: 22 actions (10..21 only for cast frames)
        anims.append(animation(6, 22))
    elif 35 <= k <= 64:                   # battle enemies
        anims.append(animation(7, 22))
    elif k == 65:                         # skill effect: 4 ticks, so the caster's 3-tick action 3 ends (and applies the skill) once before it
        anims.append(animation(5, 10, rest_ticks=4))
    elif k in (120, 131):                 # world effects
        anims.append(animation(5, 10))
    elif 91 <= k <= 93:                   # roaming monster: one 16 px step per walk
        anims.append(animation(2, 10, walk_speed=2, walk_ticks=(4, 4)))
    elif 111 <= k <= 114:                 # wandering villager
        anims.append(animation(1, 10, walk_speed=2, walk_ticks=(4, 4)))
    elif 121 <= k <= 123:                 # chest: pose 0 shut, 1 opening (ends), 2 open
        anims.append(animation(3, 10))
    else:
        anims.append(animation(4, 10))
write('a.bin', packed(anims))


# ---------------------------------------------------------------- /p0.bin (map 0) + /tile0.png

COLS, ROWS = 30, 40                       # 480 x 640 px, tiles of 16 px
GRASS, WALL, WATER = 0, 1, 2              # tile numbers in tile0.png (cells 0, 1, 2)

def blocked(x, y):
    if x in (0, COLS - 1) or y in (0, ROWS - 1):
        return WALL
    if 3 <= x <= 7 and 4 <= y <= 7:       # pond north-west
        return WATER
    if y == 20 and not 13 <= x <= 16:     # fence across the map with a gate in the middle
        return WALL
    if 22 <= x <= 24 and 30 <= y <= 32:   # rocks south-east
        return WALL
    return None

ground = [[(blocked(x, y) if blocked(x, y) is not None else GRASS) + 1 for x in range(COLS)] for y in range(ROWS)]
collision = [[1 if blocked(x, y) is None else 2 for x in range(COLS)] for y in range(ROWS)]   # 1 = walkable

def layer(cells, byte_cells=False):
    head = s8(0) + s16(COLS) + s16(ROWS) + s8(16) + s8(16)
    return head + b''.join((s8(c) if byte_cells else s16(c)) for row in cells for c in row)

empty = [[0] * COLS for _ in range(ROWS)]
write('p0.bin', packed([u8(4) + layer(ground) + layer(empty) + layer(empty) + layer(collision, True)]))

tile_rgb = [(70, 150, 60), (110, 100, 90), (50, 90, 190)]      # grass, wall, water: flat 16 x 16 cells
tiles = png(48, 16, None, row=b''.join(bytes(c) * 16 for c in tile_rgb))
write('tile0.png', tiles)
write('bi.bin', packed([u16(len(tiles)) + tiles]))      # only for the unused useCanvas path


# ---------------------------------------------------------------- /c.bin (scene 0: sprites + scripts)

def sprite(kind, x, y, params, pose=0, flags=0, box=(-8, -8, 8, 8), limits=(0, 0, 0, 0)):
    p = len(params)
    return (u16(16 + 2 * p) + u8(kind) + s8(pose) + s32(flags) + u8(0) + s8(2 * p)
            + u16(x) + u16(y) + shorts(box) + shorts(limits) + shorts(params))

def line(op, *args): return s8(op) + s8(len(args)) + shorts(args)
def script(sprite_index, lines): return s16(sprite_index) + s16(len(lines)) + b''.join(lines)

DORMANT, REARM = 8, 32
NONE = [-1, -1, -1, -1]
HOLDER = lambda: sprite(1, 0, 0, NONE, flags=DORMANT, box=(0, 0, 0, 0))
PORTRAIT = 5                                              # imageIds[4] = image 20
sprites = [
    sprite(4, 240, 200, NONE),                                                        # 0 hero
    sprite(111, 240, 120, [2, 1, -1, -1], flags=REARM, limits=(-32, -16, 32, 16)),     # 1 村长
    sprite(1, 0, 0, [3, -1, -1, -1], flags=DORMANT, box=(0, 0, 0, 0)),                # 2 talk, end -> 3
    sprite(3, 0, 0, [3, 4, 5, 4, 6, 5, 7, -1, 0, -1], flags=DORMANT, box=(0, 0, 0, 0)),  # 3 options
    HOLDER(),                                                                          # 4 accept
    HOLDER(),                                                                          # 5 complete
    sprite(2, 96, 136, [-1, 7, -1, -1], pose=1, flags=REARM, box=(-16, -16, 16, 16)),  # 6 goods shop trigger
    HOLDER(),                                                                          # 7 goods shop
    sprite(2, 384, 136, [-1, 9, -1, -1], pose=1, flags=REARM, box=(-16, -16, 16, 16)), # 8 equipment shop trigger
    HOLDER(),                                                                          # 9 equipment shop
    sprite(91, 240, 480, [11, 0, -1, -1], limits=(-64, -64, 64, 64)),                  # 10 山贼
    HOLDER(),                                                                          # 11 battle
    sprite(121, 64, 560, [13, -1, -1, -1], box=(-12, -12, 12, 12)),                    # 12 chest
    HOLDER(),                                                                          # 13 chest gift
    sprite(2, 240, 616, [-1, 15, -1, -1], pose=0, box=(-32, -8, 32, 8)),               # 14 exit trigger
    HOLDER(),                                                                          # 15 未完待续
    sprite(8, 96, 124, NONE),                                                          # 16 goods seller
    sprite(9, 384, 124, NONE),                                                         # 17 smith
    sprite(10, 240, 600, NONE),                                                        # 18 signpost at the exit
    sprite(6, 272, 124, NONE),                                                         # 19 赵灿, joins by op 27
    sprite(2, 400, 296, [-1, 21, -1, -1], pose=0, box=(-12, -16, 12, 16)),             # 20 warp trigger
    HOLDER(),                                                                          # 21 warp
    sprite(10, 400, 272, NONE),                                                        # 22 stone tablet at the warp
]
FLAG = 20                                                  # script variable: 0 new, 1 accepted, 2 done
scripts = [
    script(2, [line(9, 1, 2, PORTRAIT, 0), line(9, 1, 3, PORTRAIT, 0), line(7)]),
    script(4, [line(1, FLAG, 4, 0, 0, 0, 13),              # 0 if var != 0 go on at line 14
               line(0, FLAG, 0, 0, 1, 0),                  # 1 var = 1
               line(14, 0, 0, 0),                          # 2 accept quest 0 (done by script)
               line(14, 1, 1, 2),                          # 3 accept quest 1 (collect goods 2)
               line(9, 0, 8, 0, 1),                        # 4 scroll text (sets the grants' done flag)
               line(16, 0, 3),                             # 5 金创药 x3
               line(16, 2, 2),                             # 6 铁矿石 x2
               line(17, 1),                                # 7 铁剑
               line(17, 3),                                # 8 布衣
               line(27, 2, 2),                             # 9 赵灿 (sprite kind 6) joins
               line(9, 0, 14, 0, 1),                       # 10 scroll text
               line(33, 200, 0, 50, 0, 10, 0),             # 11 gold 200, exp 50, honour 10
               line(29),                                   # 12 save prompt
               line(2, 14),                                # 13 go on at line 15 (end)
               line(9, 1, 11, PORTRAIT, 0),                # 14 already given
               line(7), line(7)]),                         # 15 end; 16 never runs
    script(5, [line(1, FLAG, 4, 0, 1, 0, 5),               # 0 if var != 1 go on at line 6
               line(15, 0),                                # 1 complete quest 0
               line(0, FLAG, 0, 0, 2, 0),                  # 2 var = 2
               line(9, 1, 9, PORTRAIT, 0),                 # 3 thanks
               line(33, 100, 0, 30, 0, 0, 1),              # 4 gold 100, exp 30
               line(2, 9),                                 # 5 go on at line 10 (end)
               line(1, FLAG, 4, 0, 2, 0, 8),               # 6 if var != 2 go on at line 9
               line(9, 1, 11, PORTRAIT, 0),                # 7 already done
               line(2, 9),                                 # 8 go on at line 10 (end)
               line(9, 1, 10, PORTRAIT, 0),                # 9 not accepted yet
               line(7), line(7)]),                         # 10 end; 11 never runs
    script(7, [line(18, 1, 0, 99), line(7)]),              # goods shop, mode 1 = every level-0 goods
    script(9, [line(19, 3, 0, 99), line(7)]),              # equipment shop, type 3 = all, levels 0..99
    script(11, [line(23, 0, 0, 1, 0, 0, 0, 1, 1, 1), line(7)]),   # stage 0, mode 0, 1 enemy: id 0 lv 1
    script(13, [line(9, 0, 12, 0, 1), line(16, 3, 2), line(16, 2, 1), line(7)]),
    script(15, [line(45, 0, 0, 13), line(7)]),             # /hint0.png + s[13], then state 14
    script(21, [line(9, 0, 15, 0, 2),                      # 0 scrolling text (text list)
                line(13, 0, 6),                            # 1 wipe
                line(13, 1, 8),                            # 2 shake
                line(11, 1),                               # 3 fade to black
                line(21, 0, 400, 400, 0),                  # 4 map change: map 0 at (400, 400)
                line(7), line(7)]),                        # 5 end; 6 never runs
]
scene = s8(0) + u16(0) + u16(len(sprites)) + b''.join(sprites) + s8(0) + s8(len(scripts)) + b''.join(scripts)
write('c.bin', packed([scene]))


# ---------------------------------------------------------------- /sd.bin (+ /logo/sound1.mid)

C, D, E, F, G, A = 60, 62, 64, 65, 67, 69
tunes = [midi([(E, 48), (G, 48), (A, 48), (G, 48), (E, 48), (D, 48), (C, 96)]),     # 0 title
         midi([(C, 48), (E, 48), (G, 96), (F, 48), (D, 48), (C, 96)])]              # 1 village
write('sd.bin', packed(tunes))
write('logo/sound1.mid', tunes[0])


# ---------------------------------------------------------------- /Equip.bin

def equip(name, desc, price, slot, heroes, sale, level, hp=0, mp=0, atk=0, dfn=0, mag=0, res=0, spd=0, hit=0, dodge=0):
    return (utf(name) + utf(desc) + s32(price) + s8(slot) + s8(len(heroes)) + bytes(heroes)
            + s8(sale) + s8(0) + s8(0) + s8(level) + shorts([hp, mp, atk, dfn, mag, res, spd, hit, dodge])
            + s8(0) + s8(0))

ALL = [0, 1, 2, 3]
write('Equip.bin', table([
    equip('青铜剑', '寻常铜剑，聊胜于无。', 120, 0, [0, 1], 1, 1, atk=12),
    equip('铁剑', '铁匠打造的长剑。', 300, 0, [0, 1], 1, 1, atk=20),
    equip('精钢剑', '百炼精钢，锋利异常。', 800, 0, [0, 1], 0, 2, atk=36),
    equip('布衣', '粗布缝制的衣衫。', 80, 1, ALL, 1, 1, hp=30, dfn=6),
    equip('皮盔', '兽皮制成的头盔。', 90, 2, ALL, 1, 1, hp=20, dfn=4),
    equip('草鞋', '轻便的草鞋。', 60, 3, ALL, 1, 1, spd=5, dodge=3),
    equip('平安符', '庙里求来的护身符。', 150, 4, ALL, 1, 2, mp=20, res=5),
    equip('柳木杖', '柳木削成的法杖。', 150, 0, [2, 3], 1, 1, mag=15),
    equip('铁甲', '铁片缀成的护甲。', 600, 1, ALL, 0, 2, hp=60, dfn=12),
]))


# ---------------------------------------------------------------- /goods.bin

def goods(name, desc, price, kind, hp=0, mp=0, target=0, revive=0):
    # kind 0 usable, 1 material; level 0 (the goods shop's mode 1 lists level-0 goods)
    return (utf(name) + utf(desc) + s16(price) + s8(kind) + s8(0) + s8(0) + s8(0) + s8(0)
            + s16(hp) + s16(mp) + s8(target) + s8(revive) + s8(0))

write('goods.bin', table([
    goods('金创药', '恢复150点气血。', 30, 0, hp=150),
    goods('回气丹', '恢复60点内力。', 40, 0, mp=60),
    goods('铁矿石', '锻造兵器的材料。', 20, 1),
    goods('兽皮', '缝制护具的材料。', 15, 1),
    goods('还魂丹', '起死回生，恢复100点气血。', 200, 0, hp=100, revive=1),
]))


# ---------------------------------------------------------------- /task.bin

def task(title, desc, need): return utf(title) + utf(desc) + utf('') + s8(need)
write('task.bin', table([
    task('村长的委托', '村长托你留意村外的山贼。^办妥后回去向村长交付。', 1),
    task('收集铁矿', '收集两块铁矿石，^可交给铁匠锻造兵器。', 2),
]))


# ---------------------------------------------------------------- /Skill.bin (35 records; 34 = the battle's 灭)

def skill(name, desc, cost=0, damage=0, heal=0, support=0, tier=0, all_targets=0, status=0, turns=0):
    # name, desc, skipped byte, statusType (1 loses damage, 3 gains heal per enemy action;
    # 2 and 3 skip the turn), curedStatus, defenseBonus, targetMode, statusTurns (counted down
    # before each tick: 3 = two ticks), damage,
    # heal, attackBonus, 4 skipped shorts, slot (0 hurt / 1 help), tier (0 by level, t by 修为
    # slot t-1), mpCost, area (0 one / 1 all), castFrame (cast action: 0 = action 3),
    # job, effectKind (effect animation 65), effectAnimation (its action 0), hits (a divisor: 1), returnMode,
    # effectFrame (cast sub-frame: 1 is never reached, the effect is spawned at once), flashColor
    # ("0" = none), flags
    return (utf(name) + utf(desc) + s8(0) + s8(status) + s16(0) + s16(0) + s8(all_targets) + s8(turns)
            + s16(damage) + s16(heal) + s16(0) + shorts([0, 0, 0, 0])
            + s8(support) + s8(tier) + s16(cost) + s8(all_targets) + s8(0) + s8(0)
            + s16(65) + s16(0) + s8(1) + s16(0) + s16(1) + utf('0') + s8(0))

SKILLS = [skill('无', ''),
          skill('剑气', '以剑气伤敌一人。', 5, damage=40, status=1, turns=3),
          skill('回春术', '为一名同伴恢复气血。', 8, heal=120, support=1),
          skill('破军', '剑扫群敌。', 12, damage=60, tier=1, all_targets=1),
          skill('裂石拳', '重拳击敌一人。', 5, damage=45),
          skill('铁布衫', '运气护体。', 6, heal=80, support=1),
          skill('虎啸', '震慑群敌。', 12, damage=55, tier=1, all_targets=1),
          skill('流星箭', '一箭穿敌。', 5, damage=40),
          skill('连珠箭', '箭雨覆盖群敌。', 10, damage=35, all_targets=1),
          skill('追魂箭', '专射要害。', 12, damage=80, tier=1),
          skill('冰心诀', '寒气伤敌一人。', 6, damage=50),
          skill('清心咒', '为同伴恢复气血。', 8, heal=150, support=1),
          skill('天雷引', '引雷击打群敌。', 15, damage=70, tier=1, all_targets=1)]
FILLER = ['落叶掌', '穿云手', '回风剑', '断水刀', '碎玉指', '摘星手', '踏雪步', '惊鸿剑', '排山掌',
          '飞花令', '流云袖', '定身咒', '迷踪步', '玄冰掌', '烈焰刀', '风雷斩', '归元诀', '金刚拳',
          '游龙剑', '落雁刀', '天罡掌']
SKILLS += [skill(n, '失传的招式。', 10, damage=30) for n in FILLER]
SKILLS.append(skill('灭世诀', '耗费两千金钱，重创所有敌人。', 0, damage=300, all_targets=1))
assert len(SKILLS) == 35
write('Skill.bin', table(SKILLS))


# ---------------------------------------------------------------- /NpcList.bin (enemies)

def enemy(name, sprite_kind, tier=0, map_id=0):
    return utf(name) + utf('') + s8(tier) + s16(sprite_kind) + s16(map_id) + bytes(16 * 2)   # BondGroup.skills[16][2]
write('NpcList.bin', table([enemy('山贼', 45), enemy('野狼', 46)]))


# ---------------------------------------------------------------- /RoleList.bin (heroes 0..3)

MANSIONS = ['角宿', '亢宿', '氐宿', '房宿', '心宿', '尾宿', '箕宿', '斗宿']
def role(name, desc, learn):
    pairs = learn + [(0, 0)] * (16 - len(learn))          # (skill id, hero level or 修为 level)
    return (utf(name) + utf(desc) + s8(0) + s8(0) + s8(0) + s16(0)
            + b''.join(s8(a) + s8(b) for a, b in pairs)
            + b''.join(utf(m) + s16(0) for m in MANSIONS) + s8(9))
write('RoleList.bin', table([
    role('吕洋', '初出茅庐的少年剑客。', [(1, 1), (2, 2), (3, 1)]),
    role('杜浒', '豪爽的江湖拳师。', [(4, 1), (5, 3), (6, 1)]),
    role('赵灿', '百步穿杨的猎户。', [(7, 1), (8, 3), (9, 1)]),
    role('段月儿', '精通术法的少女。', [(10, 1), (11, 3), (12, 1)]),
]))


# ---------------------------------------------------------------- /Forge.bin

def recipe(name, desc, base, mat1, n1, mat2, n2, result):
    return utf(name) + utf(desc) + s8(base) + s8(mat1) + s16(n1) + s8(mat2) + s16(n2) + s8(result)
write('Forge.bin', table([
    recipe('精钢剑', '以铁剑为胚，加铁矿石与兽皮锻成。', 1, 2, 2, 3, 1, 2),
    recipe('铁甲', '在布衣上缀以铁片，更加坚固。', 3, 2, 1, 3, 2, 8),
]))


# ---------------------------------------------------------------- /help.txt (UTF-16BE with BOM, CRLF)

HELP = ['【操作说明】', '方向键或2468键：行走', '5键或确定键：对话、调查', '左软键：打开菜单',
        '右软键：暂停或返回', '0键：飞行(每次100金)', '#键：查看任务']
ABOUT = ['【关于游戏】', '一名少年的江湖之旅。', '行侠仗义，结交同伴，', '锻造神兵，修炼武学。',
         '本版本仅含第一幕。', '感谢您的游玩！', '未完待续……']
write('help.txt', b'\xfe\xff' + ('^'.join(HELP) + '\r\n' + '^'.join(ABOUT) + '\r\n').encode('utf-16-be'))


# ---------------------------------------------------------------- images (ImagePaths, /logo/last.png, hints)

PATHS = ["/b007.png", "/bj.png", "/bj2.png", "/bj3.png", "/bj4.png", "/b_0.png", "/cd_dao1.png", "/cd_dao2.png",
         "/cd_jiant.png", "/cd_kaishizi.png", "/cj_zd_1.png", "/cj_zd_2.png", "/cj_zd_3.png", "/cj_zd_4.png",
         "/dh_tx_chh.png", "/dh_tx_duh.png", "/dh_tx_dye.png", "/dh_tx_glc.png", "/dh_tx_lvy.png", "/dh_tx_lz.png",
         "/dh_tx_zbin.png", "/dh_tx_zcan.png", "/h1.png", "/h2.png", "/h3.png", "/help.txt", "/hint0.png",
         "/hint1.png", "/icon.png", "/jiantou.png", "/loding.png", "/logo/bg.png", "/logo/gameLogo.png",
         "/logo/last.png", "/logo/logo0.png", "/logo/logo1.png", "/logo/logo2.png", "/logo/logo3.png",
         "/logo/logo4.png", "/logo/logo5.png", "/logo/logo51.png", "/logo/logo52.png", "/logo/sound1.mid",
         "/logo/soundAsk.png", "/logo/Thumbs.db", "/miss.png", "/n_xue3.png", "/n_xue4.png",
         "/r_duhu2_wuqi02.png", "/r_duhu2_wuqi03.png", "/r_dye2_wq02.png", "/r_dye2_wq03.png",
         "/r_lvy2_wq02.png", "/r_lvy2_wq03.png", "/r_zc2_wq02.png", "/r_zc2_wq03.png", "/saveupdata.png",
         "/sign.png", "/ui_cd_cdx1.png", "/ui_cd_cdx2.png", "/ui_cd_cdx3.png", "/ui_cd_cdx4.png",
         "/ui_cd_cdx5.png", "/ui_cd_cdx6.png", "/ui_cd_diban1.png", "/ui_cd_diban2.png", "/ui_cd_diban3.png",
         "/ui_cd_gnbt.png", "/ui_cd_jingyin.png", "/ui_cd_jingyin2.png", "/ui_cd_jq.png", "/ui_cd_lv.png",
         "/ui_cd_qipao.png", "/ui_cd_renming.png", "/ui_cd_renming2.png", "/ui_cd_rljian.png",
         "/ui_cd_rljiantou.png", "/ui_cd_rljiantou2.png", "/ui_cd_shuzi.png", "/ui_cd_shuzi2.png",
         "/ui_cd_sxz.png", "/ui_cd_tbdb.png", "/ui_cd_xbt.png", "/ui_cd_xtcd.png", "/ui_cd_xw.png",
         "/ui_cd_xz1.png", "/ui_cd_XZ2.png", "/ui_cd_XZ3.png", "/ui_cd_yinliangkuai.png", "/ui_cd_zbmc.png",
         "/ui_cd_zhendong.png", "/ui_cd_zhendong2.png", "/ui_cd_zi1.png", "/ui_cd_zi10.png", "/ui_cd_zi11.png",
         "/ui_cd_zi12.png", "/ui_cd_zi2.png", "/ui_cd_zi3.png", "/ui_cd_zi4.png", "/ui_cd_zi5.png",
         "/ui_cd_zi6.png", "/ui_cd_zi7.png", "/ui_cd_zi8.png", "/ui_tishi_0.png", "/ui_tishi_1.png",
         "/ui_tishi_2.png", "/ui_tishi_3.png", "/ui_tishi_4.png", "/ui_tishi_5.png", "/ui_tishi_6.png",
         "/ui_wupin.png", "/ui_zd_blzt.png", "/ui_zd_down.png", "/ui_zd_jineng1.png", "/ui_zd_jineng2.png",
         "/ui_zd_up.png", "/xw_001.png", "/xw_0010.png", "/xw_0011.png", "/xw_004.png", "/xw_005.png",
         "/xw_006.png", "/xw_007.png", "/xw_008.png", "/xw_009.png", "/yin.png"]   # = ImagePaths.paths

# index: (w, h) where the drawing needs a size (cells x count); every other image is 16 x 16
SIZES = {1: (240, 320), 2: (64, 32), 4: (120, 40), 6: (32, 32), 7: (32, 32), 8: (23, 14), 9: (74, 105),
         10: (240, 230), 11: (240, 230), 12: (240, 230), 13: (240, 230), 26: (120, 80), 27: (120, 80),
         30: (120, 40), 33: (240, 320), 45: (40, 16), 46: (168, 14), 47: (112, 12), 57: (21, 126),
         67: (63, 75), 73: (33, 52), 74: (17, 204), 75: (36, 19), 76: (10, 9), 78: (72, 9), 79: (168, 14),
         81: (240, 20), 82: (39, 33), 83: (63, 75), 85: (55, 72), 89: (27, 65), 93: (14, 84), 94: (32, 16),
         95: (15, 120), 96: (28, 56), 97: (31, 90), 99: (28, 42), 111: (33, 68), 112: (240, 69),
         113: (36, 216), 114: (36, 216), 115: (240, 40), 116: (104, 52), 118: (7, 12), 119: (27, 104),
         120: (29, 60), 29: (10, 20)}
for i in range(14, 22):
    SIZES[i] = (104, 96)                  # portraits / faces (largest cut region 101 x 89)
DARK = {1: (20, 30, 70), 33: (20, 30, 70), 10: (30, 60, 40), 11: (40, 50, 70), 12: (60, 40, 40),
        13: (50, 50, 50), 30: (30, 30, 30), 112: (40, 30, 20), 115: (40, 30, 20)}   # backgrounds
for i, path in enumerate(PATHS):
    if path.endswith('.png'):
        w, h = SIZES.get(i, (16, 16))
        write(path, png(w, h, DARK.get(i, colour(i))))
