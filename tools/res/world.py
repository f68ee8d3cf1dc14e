"""The game world: maps, the minimap, the world map and the scripts."""
from writers import Out, image, sheet_anim, ranged, frames, pack, png, IMAGES, ANIMS

WALL, FLOOR, ROAD = 0, 1, 2   # tileset indexes of a map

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
# the map view's picture of the region; each map is a room of it, painted dark once visited
REGION = grid(12, 8, 4, [])


def maps():
    tileset()
    entries = [('map1', map_entry(30, 20, VILLAGE, True)),
               ('map2', map_entry(30, 20, WILDS, True)),
               ('mini', map_entry(12, 8, REGION, False, markers=[(8, 2, 79, 2), (9, 5, 79, 1)]))]
    return pack(entries)


def minimap():
    """/minimap: per map its id, the region picture and its rooms; the first room is where the
    map view marks the hero."""
    o = Out().short(2)
    for mid, name, rooms in ((1, 'mini', [(16, 16, 95, 111)]), (2, 'mini', [(96, 16, 175, 111)])):
        o.short(mid).utf(name).byte(len(rooms))
        for r in rooms:
            for v in r:
                o.short(v)
    return o.bytes()


def bigmap():
    """/bigmapE62: the two places of the world map, both reached from the start. The newest
    node is below y 100, so the caption box (y 20..100) covers neither node."""
    nodes = [((60 << 16) | 200, '村庄', 'map1', '村庄&边境的小村庄，旅程从这里开始。'),
             ((250 << 16) | 130, '荒野', 'map2', '荒野&村子东边的荒野，哥布林在这里作乱。')]
    o = Out().byte(len(nodes))
    for node, title, name, caption in nodes:
        blob = Out().short(0).byte(1).utf(title).utf(name).int(-1).utf(caption).utf(caption).bytes()
        o.int(node).short(len(blob)).raw(blob)
    return o.bytes()


# ---- scripts

class Script:
    """Assembles Script commands; jumps take labels."""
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
    def start(self, x, y, title): self.op(22); self.o.short(x).short(y); return self.s(title)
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
    s['map1'] = (Script().music('town.mid').start(64, 168, '村庄')
                 .npc(3, '村长', 200, 100, 1, 'elder').npc(3, '商人', 120, 260, 1, 'merchant')
                 .npc(3, '仓库管理员', 300, 260, 1, 'keeper').npc(3, '占卜师', 340, 140, 1, 'fortune')
                 .entity(29, 10, 'toWilds').entity(6, 4, 'stone').entity(24, 4, 'gate')
                 .event(200, 70, 1).event(104, 56, 3).event(392, 56, 3).end().bytes())
    s['map2'] = (Script().music('field.mid').start(40, 168, '荒野')
                 .spawn(1, '哥布林', 200, 120, 1).spawn(1, '哥布林', 260, 220, 1).spawn(1, '哥布林', 320, 140, 2)
                 .spawn(1, '哥布林', 380, 230, 2).spawn(1, '哥布林', 420, 110, 3).spawn(2, '石像守卫', 400, 170, 2)
                 .entity(0, 10, 'toVillage').entity(27, 3, 'chest')
                 .area(200, 100, 280, 240, 1, 'ambush').event(432, 40, 2)
                 .if_task(2, False, 'end').task(2, True).label('end').end().bytes())
    s['toWilds'] = Script().map('map2', 40, 168, 3).end().bytes()
    s['toVillage'] = Script().map('map1', 440, 168, 2).end().bytes()
    s['ambush'] = Script().text('草丛里窜出了怪物！').spawn(1, '伏兵', 240, 200, 2).end().bytes()
    s['elder'] = (Script().if_task(1, True, 'notDone').text('你消灭了哥布林，做得好！&这是给你的奖励。')
                  .gold(500).exp(100).set('progess', 160).hire(1)
                  .text('盾卫也愿意追随你。&在菜单的佣兵页可以让他出战。').end()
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
    files = {'minimap': minimap(), 'bigmapE62': bigmap(), 'e62map.png': png(320, 240, (60, 90, 60, 255))}
    files['map.idx'], files['map.pkg'] = maps()
    files['script.idx'], files['script.pkg'] = scripts()
    return files
