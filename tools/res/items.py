"""Items, skills and quests."""
from writers import Out, image, sheet_anim, ranged, frames, pack, png, IMAGES, ANIMS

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
    levels: kind, max rank, requirement, then (effect, amount) per rank. The requirement is the
    rank the skill named by the last effect id must have, or with -1 the points spent in the tree."""
    rows = [('旋风斩', '挥剑横扫周围敌人。', 0, 0, [(0, 20), (0, 35), (0, 50)], [-1], 0),
            ('裂地击', '重击地面。', 1, 0, [(0, 30), (0, 50), (0, 70)], [-1], 2),
            ('强攻', '攻击力提高。', 2, 1, [(0, 10), (0, 20), (0, 30)], [-1], 0),
            ('铁壁', '防御力提高。', 3, 1, [(1, 10), (1, 20), (1, 30)], [-1], 0),
            ('嗜血', '攻击时吸取生命。', 4, 1, [(2, 5), (2, 8), (2, 12)], [2], 1),
            ('雷霆一击', '召唤雷电攻击敌人。', 5, 0, [(0, 60), (0, 90), (0, 120)], [0], 1),
            ('致命', '暴击率提高。', 6, 1, [(7, 10), (7, 15), (7, 20)], [3], 1)]
    o = Out().short(len(rows))
    for title, sub, icon, kind, ranks, effects, need in rows:
        o.utf(title).utf(sub).short(icon)
        levels = [kind, len(ranks), need] + [v for pair in ranks for v in pair] + [0, 0]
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



def build():
    return {'item.dat': items(), 'skill.dat': skills(), 'task.dat': tasks()}
