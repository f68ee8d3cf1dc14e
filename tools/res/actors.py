"""The actors: their animations, the roles of units, the hero and the mercenaries, and drops."""
from writers import Out, image, sheet_anim, ranged, frames, pack, png, IMAGES, ANIMS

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


def enemy_actions(anim, walk=2):
    """An enemy's actions, up to 10, held (Effect 0, the hard-mode stun), in the hurt groups."""
    return actor_actions(anim, walk) + [ranged(anim, 0, 1), ranged(anim, 0, 1), ranged(anim, 6, 7)]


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
    rows = [[5, 2, 24, 12, 4, 2, 1, 1, 10, 5, 0, 0, 0, 0, 0, 0],
            [20, 5, 100, 20, 8, 3, 3, 1, 30, 10, 5, 40, 4, 0, 0, 0]]
    levels = Out().short(16).short(len(rows))
    for r in rows:
        for v in r:
            levels.short(v)
    entries.append(('levels', levels.bytes()))
    # the distance conditions (0) measure only across, so a goblin steps in line before it swings
    chase = [trigger([(0, [0, 32])], [(0, None), (1, [0]), (3, [1000])]),
             trigger([(0, [0, 140])], [(0, None)]),
             trigger([(2, [])], [(3, [1000])])]
    entries.append(('role1', role(4, [10, 10], enemy_actions(111), chase)))
    guard = [trigger([(0, [0, 36])], [(1, [0]), (3, [800])]), trigger([(2, [])], [(3, [1000])])]
    entries.append(('role2', role(4 | 2, [10, 20], enemy_actions(112, 0), guard)))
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



def build():
    files = {'roleItem': drops()}
    files['role.idx'], files['role.pkg'] = roles()
    return files
