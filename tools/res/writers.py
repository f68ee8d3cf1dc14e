"""Binary writers for the game's resource formats, and the registries of images and animations
that the content modules fill. Every format here is the one the Java reader names in its comment."""
import struct, zlib

IMAGES = {}   # slot -> (file name, width, height, rgba)
ANIMS = {}    # file index -> (file name, [image slots], SpriteFrames bytes)


class Out:
    """A big-endian writer like java.io.DataOutputStream."""
    def __init__(self):
        self.b = bytearray()
    def byte(self, v): self.b += struct.pack('>b', v); return self
    def ubyte(self, v): self.b += struct.pack('>B', v); return self
    def bool(self, v): return self.ubyte(1 if v else 0)
    def short(self, v): self.b += struct.pack('>h', v); return self
    def ushort(self, v): self.b += struct.pack('>H', v); return self
    def int(self, v): self.b += struct.pack('>i', v); return self
    def utf(self, s):
        # modified UTF-8 as writeUTF; the game's texts hold no NUL or supplementary characters
        data = s.encode('utf-8')
        return self.ushort(len(data)).raw(data)
    def rstr(self, s):
        """ByteReader.readString: a short byte count, then UTF-8."""
        data = s.encode('utf-8')
        return self.short(len(data)).raw(data)
    def raw(self, data): self.b += bytes(data); return self
    def bytes(self): return bytes(self.b)


def png(width, height, rgba):
    """A PNG of one colour, the blank placeholder every missing picture gets."""
    def chunk(kind, data):
        c = struct.pack('>I', len(data)) + kind + data
        return c + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    row = b'\0' + bytes(rgba) * width
    raw = row * height
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def midi(notes):
    """A one-track Standard MIDI File playing the (note, ticks) list on a piano."""
    ev = bytearray(b'\x00\xc0\x00')
    for note, ticks in notes:
        ev += bytes([0, 0x90, note, 0x50]) + vlq(ticks) + bytes([0x80, note, 0])
    ev += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + bytes(ev))


def vlq(n):
    out = [n & 0x7f]
    n >>= 7
    while n:
        out.insert(0, 0x80 | (n & 0x7f))
        n >>= 7
    return bytes(out)


def pack(entries):
    """PackArchive: the index (short count; UTF name, int offset, int length each) and the package."""
    idx, pkg = Out(), bytearray()
    idx.short(len(entries))
    for name, data in entries:
        idx.utf(name).int(len(pkg)).int(len(data))
        pkg += data
    return idx.bytes(), bytes(pkg)


K1, K2 = 0x76f74372, 0x1244fd19


def block(payload, load_bytes):
    """GameUtils.readEncryptedBlock's container: a little-endian length, then 8-byte blocks. The
    loadBytes variant (load_bytes) and the unpackStream variant mix the halves differently."""
    data = bytes(payload) + b'\0' * (-len(payload) % 8)
    out = bytearray(struct.pack('<H', len(payload)))
    for i in range(0, len(data), 8):
        p0, p1 = struct.unpack('>II', data[i:i + 8])
        if load_bytes:
            c1 = p1 ^ K2
            c0 = p0 ^ K1 ^ c1
        else:
            c0 = p0 ^ K1
            c1 = p1 ^ K2 ^ c0
        out += struct.pack('>II', c0, c1)
    return bytes(out)


def frames(cells, groups):
    """SpriteFrames: cells are (x, y, w, h) on the stacked parts; groups are lists of frames, each
    a dict with delay, draw, body and attack boxes (x1, y1, x2, y2; attack may be None) and pieces
    (cell, dx, dy, transform)."""
    o = Out().short(len(cells))
    for c in cells:
        for v in c:
            o.short(v)
    o.short(len(groups))
    for g in groups:
        o.short(len(g))
    for g in groups:
        for f in g:
            o.byte(f.get('delay', 2))
            for box in (f['draw'], f.get('body') or f['draw'], f.get('attack') or (1, 0, 0, 0)):
                for v in box:
                    o.short(v)
            o.byte(len(f['pieces']))
            for cell, dx, dy, tr in f['pieces']:
                o.short(cell).short(dx).short(dy).byte(tr)
    return o.bytes()


def image(slot, w, h, rgba, name=None):
    IMAGES[slot] = (name or 'i%d.png' % slot, w, h, rgba)


def sheet_anim(index, slot, w, h, groups, frames_per_group=1, delay=2, color=(200, 200, 200, 255),
               anchor='bottom', body=None, attack=None):
    """An animation of one blank image part: every frame of every group draws the whole w x h
    picture, anchored at its bottom centre (or its centre, or its top left). attack(group, frame)
    gives the attack box of a frame or None."""
    if slot not in IMAGES:
        image(slot, w, h, color)
    if anchor == 'bottom':
        dx, dy = -(w // 2), -h
    elif anchor == 'center':
        dx, dy = -(w // 2), -(h // 2)
    else:
        dx, dy = 0, 0
    draw = (dx, dy, dx + w - 1, dy + h - 1)
    groups_list = []
    for g in range(groups):
        n = frames_per_group(g) if callable(frames_per_group) else frames_per_group
        groups_list.append([dict(delay=delay, draw=draw, body=body or draw,
                                 attack=attack(g, f) if attack else None,
                                 pieces=[(0, dx, dy, 0)]) for f in range(n)])
    ANIMS[index] = ('a%d.ani' % index, [slot], frames([(0, 0, w, h)], groups_list))


def ranged(anim, left, right, dx=0, dy=0):
    """An Action record of the constant-motion kind (ConstantAction.readFrom)."""
    return Out().bool(True).byte(dx).byte(dy).short(anim).short(left).short(0).short(right).bytes()
