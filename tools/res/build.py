"""Writes every data file of the game into src/main/resources: python3 tools/res/build.py"""
import os, sys
sys.path.insert(0, os.path.dirname(__file__))
from writers import IMAGES, ANIMS, Out, pack, png
import shell, world, items, actors

OUT = os.path.join(os.path.dirname(__file__), '..', '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {}
    files.update(shell.build())
    for part in (world, items, actors):
        files.update(part.build())
    # images: /images.dat names each slot's picture, which /image.pkg holds as PNG
    index = Out().short(len(IMAGES))
    entries = []
    for slot in sorted(IMAGES):
        name, w, h, rgba = IMAGES[slot]
        index.short(slot).utf(name).utf('')
        entries.append((name, png(w, h, rgba)))
    files['images.dat'] = index.bytes()
    files['image.idx'], files['image.pkg'] = pack(entries)
    # animations: /anis.dat gives each file index its name and image parts; /ani.pkg the frames
    index = Out().short(len(ANIMS))
    entries = []
    for i in sorted(ANIMS):
        name, parts, data = ANIMS[i]
        index.short(i).utf(name).byte(len(parts))
        for p in parts:
            index.short(p)
        entries.append((name, data))
    files['anis.dat'] = index.bytes()
    files['ani.idx'], files['ani.pkg'] = pack(entries)
    for name in sorted(files):
        write(name, files[name])


if __name__ == '__main__':
    main()
