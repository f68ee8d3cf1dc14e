"""The screens' pictures, animations and texts, the font, the music and the billing data."""
import hashlib
from writers import Out, IMAGES, ANIMS, image, sheet_anim, frames, png, midi, block, pack

# Blank placeholders: (slot, width, height, colour). Sizes are what the drawing code needs.
PICTURES = [
    (58, 114, 69, (90, 70, 60, 255)), (72, 20, 24, (120, 90, 60, 255)), (73, 16, 20, (120, 90, 60, 255)),
    (75, 16, 16, (150, 110, 70, 255)), (76, 6, 8, (110, 80, 55, 255)), (78, 6, 8, (110, 80, 55, 255)),
    (79, 6, 8, (110, 80, 55, 255)), (80, 8, 8, (150, 110, 70, 255)), (81, 8, 8, (150, 110, 70, 255)),
    (82, 44, 20, (100, 70, 50, 255)), (84, 16, 16, (160, 160, 170, 255)), (85, 16, 16, (140, 120, 90, 255)),
    (86, 16, 16, (200, 180, 60, 255)), (87, 16, 16, (120, 130, 150, 255)), (88, 8, 8, (0, 0, 0, 0)),
    (89, 8, 8, (0, 0, 0, 0)), (90, 22, 11, (90, 160, 90, 255)), (91, 112, 32, (90, 120, 200, 255)),
    (92, 39, 48, (130, 100, 70, 255)), (93, 117, 16, (100, 75, 55, 255)), (94, 8, 8, (170, 140, 90, 255)),
    (95, 9, 6, (200, 170, 120, 255)), (96, 9, 8, (230, 200, 140, 255)), (99, 10, 12, (230, 200, 60, 255)),
    (100, 10, 12, (110, 100, 80, 255)), (104, 100, 6, (60, 120, 200, 255)), (105, 4, 8, (250, 250, 250, 255)),
    (106, 16, 16, (90, 200, 120, 255)), (107, 16, 16, (70, 140, 90, 255)), (129, 12, 12, (200, 180, 80, 255)),
    (130, 12, 12, (230, 90, 60, 255)), (131, 16, 16, (240, 240, 90, 255)), (132, 80, 96, (0, 0, 0, 0)),
    (134, 40, 40, (120, 40, 30, 255)), (138, 11, 22, (60, 60, 60, 200)), (145, 20, 10, (170, 130, 70, 255)),
    (150, 96, 256, (140, 120, 100, 255)), (151, 80, 16, (200, 160, 60, 255)), (152, 100, 20, (220, 180, 60, 255)),
    (153, 24, 24, (120, 90, 60, 255)), (154, 8, 8, (0, 0, 0, 0)), (168, 60, 6, (250, 250, 250, 255)),
    (170, 61, 6, (250, 230, 120, 255)), (171, 8, 8, (90, 220, 90, 255)), (173, 192, 16, (120, 100, 200, 255)),
    (175, 10, 10, (220, 200, 60, 255)), (184, 200, 60, (150, 30, 30, 255)), (185, 150, 30, (110, 40, 30, 255)),
    (186, 30, 30, (170, 60, 40, 255)), (187, 30, 30, (190, 80, 40, 255)), (188, 120, 20, (90, 30, 20, 255)),
    (189, 140, 20, (110, 80, 55, 255)), (190, 16, 16, (80, 60, 160, 255)), (191, 12, 6, (0, 0, 0, 90)),
    (202, 6, 6, (220, 190, 120, 255)),
]

# Texts by id, as the code uses them.
TEXTS = {
    0: '属性', 1: '物品', 2: '任务', 3: '技能', 4: '佣兵', 5: '成就', 6: '系统',
    7: '攻击', 8: '防御', 9: '速度', 10: '幸运', 11: '力量', 12: '体质', 13: '敏捷', 14: '运气',
    15: '属性点', 16: '等级', 17: '生命',
    18: '提升攻击力', 19: '提升防御力', 20: '提升移动速度', 21: '提升暴击率',
    22: '武器', 23: '护甲', 24: '饰品', 25: '头盔', 26: '背包', 27: '套装',
    28: '使用', 29: '装备', 30: '返回', 31: '主线', 32: '支线', 33: '任务说明', 34: '任务进度',
    35: '给予', 36: '升级', 37: '1键', 38: '3键', 39: '7键', 40: '9键', 41: '快捷技能', 42: '说明',
    43: '技能', 44: '默契', 45: '品质', 46: '待命', 47: '出战', 48: '购买', 49: '出售',
    50: '购买数量:', 51: '出售数量:', 52: '通关评价',
    53: '通关时间', 54: '死亡次数', 55: 'BOSS击杀', 56: '精英击杀', 57: '头目击杀',
    58: '综合评价', 59: '普通宝箱', 60: '特殊宝箱', 61: '成就', 62: '成就说明', 63: '奖励', 64: '个人统计',
    65: '魂兑换', 66: '超值礼包', 67: '洗点重置', 68: '等级提升', 69: '购买灵魂',
    74: '确定', 76: '发送中...', 77: '短信发送', 78: '请稍候', 79: '确定', 81: '取消', 82: '购买成功',
    84: '购买20技能点', 85: '重置加点', 86: '提升10级', 87: '最强佣兵',
    88: '强化', 89: '普通强化', 90: '必成强化', 91: '音量', 98: '背包', 99: '仓库', 100: '存入', 101: '取出',
    102: '保存中...', 103: '读取', 104: '排行榜', 105: '挑战赛', 106: '社区公告',
    108: '雷法师：召唤天雷', 109: '盾卫：防御光环', 110: '狂战士：致命光环', 111: '火焰术士：生命光环',
    112: '岩石之王：吸血光环', 113: '大地之王：荆棘光环', 114: '太阳神使：攻击光环',
    120: '卸下', 121: '等级太低，快去练级', 122: '多打怪才能变强', 123: '跟紧我', 124: '交给我吧！',
    125: '看我的！', 126: '快不行了，快喝药！', 127: '小心，生命不多了', 128: '你中毒了！', 129: '毒太强了，快解毒',
    130: '选择目的地', 135: '购买失败',
}


def strings():
    """/txt.dat: a short byte count, then the block (unpackStream's kind) of: short char count,
    the chars, short string count, then key, offset and length per string in key order."""
    chars, table = [], []
    for key in sorted(TEXTS):
        text = TEXTS[key]
        table.append((key, len(chars), len(text)))
        chars.extend(text)
    o = Out().short(len(chars))
    for c in chars:
        o.ushort(ord(c))
    o.short(len(table))
    for key, at, n in table:
        o.short(key).short(at).short(n)
    data = block(o.bytes(), False)
    return Out().short(len(data)).raw(data).bytes()


def animations():
    sheet_anim(0, 220, 16, 16, 1)
    sheet_anim(35, 221, 16, 16, 1, 3, color=(250, 220, 60, 200))
    sheet_anim(36, 222, 16, 16, 8, 2, color=(250, 200, 40, 255))
    sheet_anim(40, 223, 16, 16, 1)
    sheet_anim(42, 223, 16, 16, 1)
    sheet_anim(51, 224, 20, 20, 3, 2, color=(255, 255, 120, 90), anchor='center')
    sheet_anim(73, 225, 20, 28, 1, 4, color=(255, 255, 255, 120))
    sheet_anim(77, 226, 24, 30, 4, 2, color=(170, 120, 60, 255), anchor='center')
    sheet_anim(79, 227, 8, 8, 3, 1, color=(250, 60, 60, 255), anchor='center')
    for i, c in ((81, (60, 120, 250, 90)), (82, (250, 90, 60, 90)), (83, (200, 40, 40, 90)),
                 (84, (120, 200, 90, 90)), (87, (250, 250, 120, 90))):
        sheet_anim(i, 228 + i - 81, 24, 8, 2, 2, color=c)
    sheet_anim(88, 235, 6, 6, 1, 2, color=(255, 255, 255, 200))
    sheet_anim(89, 236, 6, 6, 4, 1, color=(250, 250, 250, 255), anchor='center')
    sheet_anim(97, 237, 320, 240, 1, 1, color=(40, 20, 20, 255), anchor='top')
    # the backdrop is drawn at x 160: its frames reach from -160
    name, parts, _ = ANIMS[97]
    f = dict(draw=(-160, 0, 159, 239), pieces=[(0, -160, 0, 0)])
    ANIMS[97] = (name, parts, frames([(0, 0, 320, 240)], [[f]]))
    sheet_anim(98, 238, 40, 40, 1, 3, color=(255, 255, 255, 160), anchor='center')
    sheet_anim(100, 239, 20, 6, 1, color=(250, 200, 40, 160))
    sheet_anim(101, 240, 24, 8, 1, color=(250, 80, 40, 160))
    sheet_anim(102, 241, 10, 10, 5, 3, color=(120, 220, 90, 255))
    sheet_anim(103, 242, 10, 10, 3, 4, color=(250, 230, 120, 200))
    sheet_anim(104, 243, 12, 12, 1, color=(200, 200, 255, 220))
    sheet_anim(105, 244, 10, 10, 1, 2, color=(120, 220, 255, 255), anchor='top')
    sheet_anim(106, 245, 14, 14, 1, color=(255, 250, 200, 220), anchor='center')
    sheet_anim(107, 246, 48, 48, 4, 4, color=(255, 160, 60, 140), anchor='center')


def sms():
    """/sms.fs: two bytes, then the block of: short records, short sections, then per record a
    UTF "name|text", UTF port, UTF code, short steps, short price per step, bool alternate."""
    records = [('全部剧情|开启后续全部剧情。', 2, 2), ('灵魂|获得20000魂。', 2, 2), ('复活|原地复活并获得补给。', 1, 2),
               ('超值礼包|开启超值礼包，只能购买一次。', 2, 2), ('洗点|重置属性点与技能点。', 1, 2), ('等级提升|立即提升10级。', 2, 2),
               ('最强佣兵|获得最强佣兵。', 2, 2)]
    o = Out().short(len(records)).short(1)
    for name, steps, price in records:
        o.utf(name).utf('10658008').utf('ARPG').short(steps).short(price).bool(False)
    return b'\0\0' + block(o.bytes(), False)


def logo():
    """/logo.fs names one frame, the title of the link site and its address, signed as
    GameUtils.readVerifiedString checks; the frame is a loadBytes block holding a PNG."""
    text = 'logo1.fs;更多游戏;http://localhost/'.encode('utf-8')
    sig = hashlib.md5(text).hexdigest()
    sig = sig[-1] + sig[1:-1] + sig[0]
    return {'logo.fs': b'\0\0' + block(text, False) + sig.encode(),
            'logo1.fs': block(png(200, 80, (180, 30, 30, 255)), True)}


def links():
    """/1.link: the link list, two links and the four named pictures its screen draws."""
    o = Out().ubyte(2)
    for title, url, colour in (('勇者传说', 'http://localhost/game1', (60, 90, 160, 255)),
                               ('魔域探险', 'http://localhost/game2', (160, 90, 60, 255))):
        banner = png(160, 90, colour)
        o.ushort(len(banner)).raw(banner).utf(title).utf(url)
    named = [('0.png', png(40, 20, (200, 200, 200, 255))), ('1.png', png(10, 20, (250, 250, 250, 255))),
             ('2.png', png(12, 24, (250, 200, 60, 255))), ('3.png', png(40, 30, (120, 120, 120, 255)))]
    o.short(0).ubyte(len(named))
    for name, data in named:
        o.utf(name).short(len(data)).raw(data)
    return b'\0\0' + block(o.bytes(), False)


def music():
    scale = [60, 62, 64, 65, 67, 69, 71, 72]
    tracks = [('main.mid', [(n, 48) for n in scale]), ('town.mid', [(n, 48) for n in scale[::2]]),
              ('field.mid', [(n, 24) for n in scale[::-1]])]
    return pack([(name, midi(notes)) for name, notes in tracks])


def build():
    for slot, w, h, rgba in PICTURES:
        image(slot, w, h, rgba)
    animations()
    files = {'txt.dat': strings(), 'sms.fs': sms(), '1.link': links(),
             # no glyphs: every character is drawn with the system font, 12 and 6 pixels wide
             'font.dat': bytes([0, 0, 12, 0, 0, 18, 6, 0, 0, 9, 0, 0, 0, 0])}
    files.update(logo())
    files['music.idx'], files['music.pkg'] = music()
    return files
