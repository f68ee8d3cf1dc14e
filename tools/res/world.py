"""The game world: items, skills, quests, roles, maps, the world map and the scripts."""
from writers import Out, image, sheet_anim, ranged, frames, pack, png, IMAGES, ANIMS

WALL, FLOOR, ROAD = 0, 1, 2   # tileset indexes of a map

# ---- items: (id, name, kind, level, rank, price, icon, script words)

SETS = [(61, 98, 99, 100, 400), (93, 95, 96, 97, 401), (30, 101, 102, 103, 402), (94, 104, 105, 106, 403)]
KIND_OF_PIECE = [1, 2, 3, 4, 5]
PIECE_NAMES = ['剑', '甲', '戒指', '盔', '徽章']
SET_NAMES = ['青铜', '白银', '黄金', '龙鳞']


def gear(kind, power, stages=3):
    """A piece that can be upgraded: op 10 with one list of bonuses per stage."""
    stat = 2 if kind in (1, 6, 7) else 3
    words = [10, stages]
    for s in range(stages):
        words += [stat, power + s * 3, -1]
    return words


def items():
    table = {
        316: ('生命药水', 0, 1, 1, 30, 60, [0, 80]),
        317: ('法力药水', 0, 1, 1, 30, 61, [1, 40]),
        318: ('强化石', 0, 1, 2, 50, 62, [13, 0]),
        405: ('未收集', 10, 1, 1, 0, 63, [9]),
    }
    for n, ids in enumerate(SETS):
        for p, i in enumerate(ids):
            kind = KIND_OF_PIECE[p]
            words = gear(kind, 4 + n * 4) if kind != 5 else [3, 2 + n]
            table[i] = (SET_NAMES[n] + PIECE_NAMES[p], kind, 1 + n * 3, 1 + n, 200 + n * 150, 12 + n * 6 + p, words)
    kinds = [1, 2, 3, 4, 6, 7]
    for n, i in enumerate([1, 32, 64, 6, 37, 69, 74, 11, 42, 79, 16, 47, 84, 21, 52, 26, 57, 89]):
        kind = kinds[n % len(kinds)]
        table.setdefault(i, ('宝箱装备%d' % i, kind, 1 + n // 3, 2, 100 + n * 20, 36 + n % 12, gear(kind, 3 + n)))
    for n, i in enumerate(range(111, 182, 5)):
        kind = kinds[n % len(kinds)]
        table.setdefault(i, ('稀有装备%d' % i, kind, 3 + n, 3 + n % 3, 500 + n * 50, 48 + n % 12, gear(kind, 10 + n * 2)))
    for i in range(16):
        if i not in table:
            if i % 4 == 0:
                table[i] = ('补给包%d' % i, 0, 1, 1, 20, 60, [0, 40 + i * 5])
            else:
                kind = kinds[i % len(kinds)]
                table[i] = ('奖品装备%d' % i, kind, 1, 2, 80 + i * 10, 36 + i % 12, gear(kind, 2 + i))
    o = Out().short(len(table))
    for i in sorted(table):
        name, kind, level, rank, price, icon, words = table[i]
        script = Out()
        for w in words:
            script.short(w)
        desc = '可以使用的物品。' if kind == 0 else '可以装备的物品。'
        o.short(i).utf(name).utf(desc).byte(kind).short(level).byte(rank).int(price).short(icon)
        o.short(len(script.bytes())).raw(script.bytes())
    return o.bytes()


def skills():
    """Seven skills: damage skills (kind 0) for the hotkeys and passive ones (kind 1).
    levels: kind, max rank, requirement, then (effect, amount) per rank."""
    rows = [('旋风斩', '挥剑横扫周围敌人。', 0, 0, [(0, 20), (0, 35), (0, 50)], [-1]),
            ('裂地击', '重击地面。', 1, 0, [(0, 30), (0, 50), (0, 70)], [-1]),
            ('强攻', '攻击力提高。', 2, 1, [(0, 110), (0, 120), (0, 130)], [-1]),
            ('铁壁', '防御力提高。', 3, 1, [(1, 110), (1, 120), (1, 130)], [-1]),
            ('嗜血', '攻击时吸取生命。', 4, 1, [(2, 5), (2, 8), (2, 12)], [2]),
            ('雷霆一击', '召唤雷电攻击敌人。', 5, 0, [(0, 60), (0, 90), (0, 120)], [0]),
            ('致命', '暴击率提高。', 6, 1, [(7, 10), (7, 15), (7, 20)], [3])]
    o = Out().short(len(rows))
    for title, sub, icon, kind, ranks, effects in rows:
        o.utf(title).utf(sub).short(icon)
        levels = [kind, len(ranks), 1] + [v for pair in ranks for v in pair] + [0, 0]
        o.byte(len(levels))
        for v in levels:
            o.short(v)
        o.byte(len(effects))
        for v in effects:
            o.short(v)
    return o.bytes()


def tasks():
    rows = [(1, 1, True, '村长的委托', '去荒野消灭五只哥布林，然后回来找村长。', 5),
            (2, 2, True, '前往荒野', '穿过村庄东边的小路，到达荒野。', 0),
            (3, 15, False, '收集物资', '在荒野中找到宝箱。', 0)]
    o = Out().short(len(rows))
    for tid, kind, main, title, desc, kills in rows:
        o.short(tid).byte(kind).bool(main).utf(title).utf(desc).short(kills)
    return o.bytes()


# ---- animations and roles of the actors

def actor_anim(index, slot, w, h, color, groups, attack_groups=(), attack_left=()):
    """Groups of 2 frames each; attack groups strike on their second frame, reaching 20 pixels
    ahead (to the left for the groups in attack_left)."""
    def attack(g, f):
        if g in attack_groups and f == 1:
            return (-w // 2 - 20, -h, -w // 2, 0) if g in attack_left else (w // 2, -h, w // 2 + 20, 0)
        return None
    body = (-w // 2 + 2, -h + 2, w // 2 - 2, 0)
    sheet_anim(index, slot, w, h, groups, 2, delay=3, color=color, body=body, attack=attack)


def trigger(conds, acts):
    """TriggerRunner.load: condition and action types, their offsets, then the params."""
    o = Out()
    cparams, aparams, coffs, aoffs = [], [], [], []
    for t, params in conds:
        coffs.append(len(cparams))
        cparams += params
    for t, params in acts:
        aoffs.append(len(aparams))
        aparams += params or [0]
    for seq in ([t for t, _ in conds], [t for t, _ in acts], coffs, aoffs):
        o.byte(len(seq))
        for v in seq:
            o.byte(v)
    for seq in (cparams, aparams):
        o.ubyte(len(seq))
        for v in seq:
            o.short(v)
    return o.bytes()


def role(flags, params, actions, behaviours):
    o = Out().byte(flags).byte(len(params))
    for p in params:
        o.short(p)
    o.byte(len(actions))
    for a in actions:
        o.raw(a)
    o.byte(len(behaviours))
    for b in behaviours:
        o.raw(b)
    return o.bytes()


def actor_actions(anim, walk=2):
    """Attack, walk, idle, skill, hurt, knockback, (6), death: groups left/right are
    idle 0/1, walk 2/3, attack 4/5, hurt 6/7, death 8/9, skill 10/11."""
    return [ranged(anim, 4, 5), ranged(anim, 2, 3, walk, walk), ranged(anim, 0, 1), ranged(anim, 10, 11),
            ranged(anim, 6, 7), ranged(anim, 6, 7), ranged(anim, 0, 1), ranged(anim, 8, 9)]


def roles():
    entries = []
    actor_anim(110, 250, 16, 24, (60, 110, 230, 255), 12, attack_groups=(4, 5, 10, 11), attack_left=(4, 10))
    actor_anim(111, 251, 16, 20, (200, 60, 50, 255), 12, attack_groups=(4, 5), attack_left=(4,))
    actor_anim(112, 252, 20, 28, (120, 60, 140, 255), 12, attack_groups=(4, 5), attack_left=(4,))
    actor_anim(113, 253, 16, 24, (220, 180, 90, 255), 12)
    # mercenaries share one animation: body groups, a portrait in each odd group 1..13,
    # walk 14, attack right 15 / left 16, skill 17
    actor_anim(114, 254, 16, 24, (80, 190, 120, 255), 18, attack_groups=(15, 16), attack_left=(16,))
    hero = Out().byte(8)
    for a in actor_actions(110, 3):
        hero.raw(a)
    entries.append(('hero', hero.bytes()))
    # Unit.levelStats rows: soul, HP, attack, defense, experience (base, per level), two overrides
    rows = [[5, 2, 40, 15, 6, 2, 1, 1, 10, 5, 0, 0, 0, 0, 0, 0],
            [20, 5, 120, 30, 10, 3, 3, 1, 30, 10, 5, 40, 4, 0, 0, 0]]
    levels = Out().short(16).short(len(rows))
    for r in rows:
        for v in r:
            levels.short(v)
    entries.append(('levels', levels.bytes()))
    chase = [trigger([(0, [0, 26])], [(1, [0]), (3, [500])]),
             trigger([(0, [0, 200])], [(0, None)]),
             trigger([(2, [])], [(3, [1000])])]
    entries.append(('role1', role(4, [10, 10], actor_actions(111), chase)))
    guard = [trigger([(0, [0, 36])], [(1, [0]), (3, [800])]), trigger([(2, [])], [(3, [1000])])]
    entries.append(('role2', role(4 | 2, [10, 20], actor_actions(112, 0), guard)))
    entries.append(('role3', role(2, [10, 10], [ranged(113, 0, 1)] * 3, [])))
    # mercenaries: 9 actions, then 4 stat bonuses, ranges and cooldown, and their aura skills
    auras = [[], [0], [1], [2], [3], [4], [5, 6]]
    for n, serial in enumerate([4, 75, 76, 77, 78, 79, 80]):
        o = Out().short(serial).utf('雇佣兵').byte(9)
        acts = [ranged(114, 16, 15), ranged(114, 14, 14, 3, 3), ranged(114, 2 * n, 2 * n)]
        acts += [ranged(114, 2 * n, 2 * n)] * 5 + [ranged(114, 17, 17)]
        for a in acts:
            o.raw(a)
        data = [5 * n, 5 * n, 0, 0, 100, 40, 80, 28, 30, len(auras[n])]
        for bit in auras[n]:
            data += [bit, 5, 10, 15]
        data += [0]
        o.short(len(data))
        for v in data:
            o.short(v)
        entries.append(('helper%d' % serial, o.bytes()))
    return pack(entries)


def drops():
    """/roleItem: the goblins' drop table (hard mode): levels 1 to 99, 30% a life potion."""
    blob = Out().short(1).short(99).ubyte(1).byte(30).short(316).bytes()
    return Out().short(1).short(1).short(len(blob)).raw(blob).bytes()


# ---- maps

def tileset():
    image(200, 16, 16, (70, 70, 80, 255), 'wall.png')
    image(201, 16, 16, (70, 130, 60, 255), 'grass.png')
    image(203, 16, 16, (160, 130, 90, 255), 'road.png')


def grid(cols, rows, road_row, exits):
    """Walls around a grass field with a road; exits are (x, y) gaps in the wall."""
    cells = {}
    for y in range(rows):
        for x in range(cols):
            edge = x in (0, cols - 1) or y in (0, rows - 1)
            cells[(x, y)] = WALL if edge and (x, y) not in exits else (ROAD if y == road_row else FLOOR)
    return cells


def map_entry(cols, rows, cells, blocking, sprites=(), markers=()):
    o = Out().byte(3).short(200).short(201).short(203).short(cols).short(rows)
    for y in range(rows):
        for x in range(cols):
            o.byte(cells[(x, y)]).byte(0).byte(0).byte(0)
            o.byte(-1)
    walls = [(x, y) for (x, y), t in sorted(cells.items()) if t == WALL] if blocking else []
    o.short(len(walls))
    for x, y in walls:
        o.byte(x).byte(y).byte(1)
    o.short(len(markers))
    for x, y, anim, d in markers:
        o.byte(x).byte(y).short(anim).short(d)
    o.short(-1)
    o.short(0)
    o.short(len(sprites))
    for x, y, anim, d in sprites:
        o.byte(x).byte(y).short(anim).short(d)
    return o.bytes()


VILLAGE = grid(30, 20, 10, [(29, 10)])
WILDS = grid(30, 20, 10, [(0, 10)])


def maps():
    tileset()
    entries = [('map1', map_entry(30, 20, VILLAGE, True)),
               ('map2', map_entry(30, 20, WILDS, True)),
               ('mini1', map_entry(30, 20, VILLAGE, False)),
               ('mini2', map_entry(30, 20, WILDS, False, markers=[(20, 5, 79, 2), (24, 14, 79, 1)]))]
    return pack(entries)


def minimap():
    o = Out().short(2)
    for mid, name, rooms in ((1, 'mini1', [(16, 16, 463, 303)]), (2, 'mini2', [(16, 16, 463, 303)])):
        o.short(mid).utf(name).byte(len(rooms))
        for r in rooms:
            for v in r:
                o.short(v)
    return o.bytes()


def bigmap():
    """/bigmapE62: the two places of the world map, both reached from the start."""
    nodes = [((80 << 16) | 150, '村庄', 'map1'), ((230 << 16) | 90, '荒野', 'map2')]
    o = Out().byte(len(nodes))
    for node, title, name in nodes:
        blob = Out().short(0).byte(1).utf(title).utf(name).int(-1).utf(title).utf(title).bytes()
        o.int(node).short(len(blob)).raw(blob)
    return o.bytes()


# ---- scripts

class Script:
    """Assembles NamedEntity commands; jumps take labels."""
    def __init__(self):
        self.o, self.fix, self.labels = Out(), [], {}
    def op(self, n): self.o.byte(n); return self
    def text(self, s): return self.op(1).s(s)
    def ask(self, s): return self.op(2).s(s)
    def s(self, v): self.o.rstr(v); return self
    def set(self, k, v): self.op(3).s(k); self.o.short(v); return self
    def add(self, k, v): self.op(4).s(k); self.o.short(v); return self
    def jump_to(self, label):
        self.fix.append((len(self.o.b), label)); self.o.short(0); return self
    def if_status(self, key, cmp, value, label):
        self.op(5); self.o.byte(1); self.s(key); self.o.byte(cmp).int(value); return self.jump_to(label)
    def if_task(self, tid, done, label):
        """unless quest tid is done (or taken), jump"""
        self.op(5); self.o.byte(5 if done else 3).short(tid).byte(0).int(1); return self.jump_to(label)
    def if_no(self, label): return self.op(6).jump_to(label)
    def goto(self, label): return self.op(7).jump_to(label)
    def label(self, name): self.labels[name] = len(self.o.b); return self
    def map(self, name, x, y, d): self.op(8).s(name); self.o.short(x).short(y).byte(d); return self
    def give(self, item, n): self.op(9); self.o.short(item).short(n); return self
    def gold(self, n): self.op(10); self.o.int(n); return self
    def open(self, what, *args):
        self.op(11); self.o.byte(what)
        if what == 0:
            self.o.byte(len(args))
            for a in args:
                self.o.short(a)
        if what == 8:
            self.o.byte(args[0])
        return self
    def npc(self, role, name, x, y, d, talk):
        self.op(12); self.o.short(role); self.s(name); self.o.short(x).short(y).byte(d); return self.s(talk)
    def spawn(self, role, name, x, y, level):
        self.op(13); self.o.short(role); self.s(name); self.o.short(x).short(y).byte(level); return self
    def entity(self, tx, ty, script): self.op(14); self.o.byte(tx).byte(ty); return self.s(script)
    def event(self, x, y, t): self.op(15); self.o.short(x).short(y).byte(t); return self
    def area(self, x1, y1, x2, y2, mode, script):
        self.op(16); self.o.short(x1).short(y1).short(x2).short(y2).byte(mode); return self.s(script)
    def music(self, name): return self.op(17).s(name)
    def task(self, tid, done): self.op(18); self.o.short(tid).bool(done); return self
    def wait(self, ticks): self.op(19); self.o.short(ticks); return self
    def hire(self, slot): self.op(20); self.o.byte(slot); return self
    def exp(self, n): self.op(21); self.o.int(n); return self
    def start(self, x, y): self.op(22); self.o.short(x).short(y); return self
    def end(self): return self.op(0)
    def bytes(self):
        b = self.o.b
        for at, label in self.fix:
            b[at:at + 2] = self.labels[label].to_bytes(2, 'big')
        return bytes(b)


def scripts():
    s = {}
    s['intro'] = (Script().set('progess', 100).music('town.mid').map('map1', 64, 168, 3)
                  .text('你是一名年轻的剑士，来到了边境的村庄。&村长似乎有事要找你。').hire(0)
                  .text('佣兵也加入了你的队伍。&按左软键打开菜单。').end().bytes())
    s['scene1'] = Script().map('map1', 440, 168, 2).end().bytes()
    s['scene2'] = Script().map('map2', 40, 168, 3).end().bytes()
    s['map1'] = (Script().music('town.mid').start(64, 168)
                 .npc(3, '村长', 200, 100, 1, 'elder').npc(3, '商人', 120, 260, 1, 'merchant')
                 .npc(3, '仓库管理员', 300, 260, 1, 'keeper').npc(3, '占卜师', 380, 100, 1, 'fortune')
                 .entity(29, 10, 'toWilds').entity(6, 4, 'stone').entity(24, 4, 'gate')
                 .event(200, 70, 1).end().bytes())
    s['map2'] = (Script().music('field.mid').start(40, 168)
                 .spawn(1, '哥布林', 200, 120, 1).spawn(1, '哥布林', 260, 220, 1).spawn(1, '哥布林', 320, 140, 2)
                 .spawn(1, '哥布林', 380, 230, 2).spawn(1, '哥布林', 420, 110, 3).spawn(2, '石像守卫', 400, 170, 2)
                 .entity(0, 10, 'toVillage').entity(27, 3, 'chest')
                 .area(200, 100, 280, 240, 1, 'ambush').event(432, 40, 2).end().bytes())
    s['toWilds'] = Script().map('map2', 40, 168, 3).end().bytes()
    s['toVillage'] = Script().map('map1', 440, 168, 2).end().bytes()
    s['ambush'] = Script().text('草丛里窜出了怪物！').spawn(1, '伏兵', 240, 200, 2).end().bytes()
    s['elder'] = (Script().if_task(1, True, 'notDone').text('你消灭了哥布林，做得好！&这是给你的奖励。')
                  .gold(500).exp(100).set('progess', 160).end()
                  .label('notDone').if_task(1, False, 'first').text('东边的荒野上哥布林还在作乱。').end()
                  .label('first').text('勇士，东边的荒野出现了哥布林。&请帮我们消灭它们。')
                  .task(1, False).task(2, False).set('progess', 130).give(316, 3).end().bytes())
    s['merchant'] = (Script().ask('要买东西吗？').if_no('sell').open(0, 316, 317, 318, 61, 98, 99, 100, 93).end()
                     .label('sell').ask('要卖东西吗？').if_no('bye').open(1).end().label('bye').end().bytes())
    s['keeper'] = Script().text('我帮你保管物品。').open(2).end().bytes()
    s['fortune'] = (Script().ask('试试幸运转盘吗？').if_no('bye').open(7).end()
                    .label('bye').ask('要打开随身商店吗？').if_no('end').open(9).label('end').end().bytes())
    s['stone'] = (Script().ask('这是存档石。要保存进度吗？').if_no('travel').open(4).end()
                  .label('travel').ask('要传送到别的地方吗？').if_no('end').open(5).label('end').end().bytes())
    s['gate'] = Script().ask('要查看大地图吗？').if_no('end').open(6).label('end').end().bytes()
    s['chest'] = (Script().text('你找到了一个宝箱！').task(3, True).open(3).end().bytes())
    return pack(sorted(s.items()))


def build():
    files = {'item.dat': items(), 'skill.dat': skills(), 'task.dat': tasks(), 'roleItem': drops(),
             'minimap': minimap(), 'bigmapE62': bigmap(),
             'e62map.png': png(320, 240, (60, 90, 60, 255))}
    files['role.idx'], files['role.pkg'] = roles()
    files['map.idx'], files['map.pkg'] = maps()
    files['script.idx'], files['script.pkg'] = scripts()
    return files
