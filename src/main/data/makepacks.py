#!/usr/bin/env python3
"""Writes the game's data packs and images into src/main/resources/.

A pack is: u16 LE count N, N u32 LE offsets, then the entries back to back; entry i is
[off i, off i+1), so a pack of k entries has k+1 offsets. Art is blank placeholder frames, text
entries are short plain labels. Run: python3 src/main/data/makepacks.py
"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')


def pack(name, entries):
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    data = struct.pack('<H', len(offs)) + b''.join(struct.pack('<I', o) for o in offs) + b''.join(entries)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(name, w, h, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')
    if name is None:
        return data
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def text_page(page, count, known):
    """Two entries: the string bytes (each string ends with a 0 terminator) and the index
    (u16 count M, then M u16 end offsets)."""
    data, ends = b'', []
    for i in range(count):
        data += known.get(i, 'p%d.%d' % (page, i)).encode('latin-1') + b'\0'
        ends.append(len(data))
    return data, struct.pack('<H', count) + b''.join(struct.pack('<H', e) for e in ends)


def sheet(frames, palettes=(0xffffff,), anims=()):
    """SpriteSheet data (this project's own plain format, read by SpriteSheet.load):
    u16 frame count, then per frame u16 width, u16 height;
    u16 animation count, then per animation u8 length and that many u16 frame indices;
    u8 palette count, then per palette u32 colour 0xRRGGBB (the colour the blank frames and the
    platform-font text are drawn in)."""
    d = struct.pack('<H', len(frames)) + b''.join(struct.pack('<HH', w, h) for w, h in frames)
    d += struct.pack('<H', len(anims)) + b''.join(struct.pack('<B', len(a)) + b''.join(struct.pack('<H', f) for f in a) for a in anims)
    d += struct.pack('<B', len(palettes)) + b''.join(struct.pack('<I', c) for c in palettes)
    return d
