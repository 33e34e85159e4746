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
    u16 frame count, then per frame u16 width, u16 height, s16 x, s16 y (the frame's top-left
    corner relative to the point it is drawn at; a frame given as (w, h) is centred on that point,
    give (w, h, x, y) for another placement, e.g. (w, h, 0, -h) for a HUD piece drawn at a
    bottom-left corner);
    u16 animation count, then per animation u8 length and that many u16 frame indices;
    u8 palette count, then per palette u32 colour 0xRRGGBB (the colour the blank frames and the
    platform-font text are drawn in)."""
    boxes = [f if len(f) == 4 else (f[0], f[1], -(f[0] // 2), -(f[1] // 2)) for f in frames]
    d = struct.pack('<H', len(boxes)) + b''.join(struct.pack('<HHhh', w, h, x, y) for w, h, x, y in boxes)
    d += struct.pack('<H', len(anims)) + b''.join(struct.pack('<B', len(a)) + b''.join(struct.pack('<H', f) for f in a) for a in anims)
    d += struct.pack('<B', len(palettes)) + b''.join(struct.pack('<I', c) for c in palettes)
    return d


# Fonts have no glyph art: text is drawn with the platform font in the palette's colour.
# Palettes: 0 white, 1 grey (disabled), 2 yellow (titles), 3 orange (selection).
FONT_PALETTES = (0xffffff, 0x808080, 0xffe040, 0xff8000)

PAGE0 = {7: 'Skip'}
PAGE1 = {0: '', 1: 'Continue', 2: 'Play', 3: 'New game', 4: 'Options', 5: 'Sound', 6: 'High scores',
         7: 'Help', 8: 'More games', 9: 'Credits', 10: 'Exit', 11: 'Sound: on', 12: 'Sound: off',
         17: 'Easy', 18: 'Normal', 19: 'Hard', 20: 'Difficulty: easy', 21: 'Difficulty: normal',
         22: 'Difficulty: hard', 23: 'Yes', 24: 'No', 25: 'Bonus game', 30: 'Resume', 31: 'Restart',
         32: 'Quit', 33: 'Exit game?', 34: 'Yes', 35: 'No', 36: 'Quit to menu?', 37: 'Yes', 38: 'No',
         39: 'Restart level?', 40: 'Yes', 41: 'No', 42: 'Enable sound?', 43: 'Yes', 44: 'No',
         45: 'Back', 46: 'Select', 48: 'Start', 49: 'Skip', 50: 'Exit', 51: 'Retry', 67: ''}
PAGE2 = {1: 'Select level', 2: 'Next level', 33: 'Level', 34: 'Score', 36: 'Easy', 37: 'Normal',
         38: 'Hard', 39: 'Easy', 40: 'Normal', 41: 'Hard', 42: 'Loading', 65: 'High scores',
         77: 'New record', 85: 'Locked', 94: 'Total', 112: '3', 113: '2', 114: '1', 115: 'Go',
         119: 'You win', 120: 'You lose', 122: 'Loading', 123: 'The end', 125: 'Game over',
         126: 'Help 1', 127: 'Help 2', 246: 'Press a key', 247: 'More', 248: 'Continue'}
for i in range(13):
    PAGE2[3 + i] = 'Level %d' % (i + 1)


def adpcm_table():
    """The WAV header template (first 40 bytes of an 8 kHz, 8-bit mono PCM WAV), then the IMA
    ADPCM index table (16 x s16) and step table (89 x s16) that decodeAdpcm reads."""
    hdr = b'RIFF' + struct.pack('<I', 0) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data'
    index = [-1, -1, -1, -1, 2, 4, 6, 8] * 2
    steps = [7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
             73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
             449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878,
             2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845,
             8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086,
             29794, 32767]
    return hdr + b''.join(struct.pack('<h', v) for v in index) + b''.join(struct.pack('<h', v) for v in steps)


def sine_table():
    """256 x s32: sin of i/256 of a full turn, scaled by 256 (8.8 fixed point)."""
    return b''.join(struct.pack('<i', int(round(math.sin(2 * math.pi * i / 256) * 256))) for i in range(256))


# ---------------------------------------------------------------- levels
# The level loader (GameCanvas.loadStep) reads, for level i of world w = levelTypes[i]:
# /s2 sheets 0..30 (those whose actorFlagMask has bit w; 31..39 extra frame data of sheet 1),
# /l0a entry i (header) and 13+i (RLE tile map), /l0b entry i (actor records), 13+i (script bank),
# 26+i and 39+i (text page 3: data and index; string 0 is the briefing shown as story pages),
# and /t<w> entry 0 (the tile sheet).
LEVEL_TYPES = [2, 2, 2, 3, 4, 0, 0, 0, 3, 1, 1, 5, 2]
# the HUD labels of gameplay: the panel, and the boss (or rival) bars
PAGE2.update({29: 'Health', 30: 'Boss', 31: 'Shield'})


# the results screen (state 19): the score lines; 75-80 for worlds 0-2, 86-90 for the bonus
# levels (worlds 3-5)
PAGE2.update({70: 'Level', 75: 'Retries ', 76: 'Total', 78: 'Accuracy ', 79: 'Bonus ', 80: 'Bonus level ',
              86: 'Hits ', 88: 'Health ', 89: 'Time', 90: 'Damage'})


def s2_sheet(slot):
    """Blank actor and HUD sheets. Every sheet has 34 frames, 158 animations (the hero uses 0 and
    157, sheet 1 group 94; anim 0 has 22 entries and anim 1 16 for the HUD and the heading sheets)
    and 10 palettes (level 8 builds up to palette 9)."""
    colours = {0: 0xffd020, 1: 0xe04040, 8: 0x40c060, 11: 0x606878, 19: 0x606878, 15: 0xffd020,
               23: 0xffd020}
    if slot == 11:
        # the HUD of hero 18954: weapon icons 0-2 and 17 at a bottom-left corner, frame 3 at the
        # bottom-right corner, portraits 4-7, bars 8-16, message icon 31
        frames = [(16, 16)] * 34
        for f in (0, 1, 2, 17):
            frames[f] = (20, 20, 0, -20)
        frames[3] = (24, 40, -24, -40)
        for f in range(4, 8):
            frames[f] = (32, 32, 0, 0)
        frames[8] = frames[9] = (132, 15, 0, 0)
        frames[10] = frames[11] = frames[12] = (132, 12, 0, 0)
        frames[13] = frames[14] = (117, 5, 0, 0)
        frames[15] = frames[16] = (185, 5, 0, 0)
        frames[31] = (40, 40, 0, 0)
    elif slot == 19:
        # the HUD of heroes 100 and 123, drawn at bottom corners; 31-32 the rival bar
        frames = [(20, 11, 0, -11)] * 34
        frames[31] = frames[32] = (185, 5, 0, 0)
        frames[33] = (20, 11, -20, -11)
    else:
        frames = [(16, 28)] * 34
    anims = [list(range(22)), list(range(16))] + [[0, 1]] * 156
    return sheet(frames, (colours.get(slot, 0x8080c0),) * 10, anims)


def tile_sheet(world):
    """Tile frames, drawn by their top-left corner in 22x22 screen cells: 0 a wall, 1 a floor
    strip, 2 a crate. Palettes 0-3: day, night, and the two steps of the script fades."""
    return sheet([(22, 22, 0, 0), (22, 6, 0, 0), (12, 12, 0, 0)], (0x708090, 0x303860, 0x505868, 0x202430))


def rle(cells):
    """The map in the form decompressRle reads: runs of 3 or more equal bytes as (count, byte),
    the rest as (0x80 | count) and that many literal bytes; counts up to 127."""
    out, i, lit = b'', 0, b''
    while i < len(cells):
        j = i
        while j < len(cells) and j - i < 127 and cells[j] == cells[i]:
            j += 1
        if j - i >= 3:
            if lit:
                out += bytes([0x80 | len(lit)]) + lit
                lit = b''
            out += bytes([j - i, cells[i]])
            i = j
        else:
            lit += bytes([cells[i]])
            i += 1
            if len(lit) == 127:
                out += bytes([0x80 | len(lit)]) + lit
                lit = b''
    if lit:
        out += bytes([0x80 | len(lit)]) + lit
    return out


def record(*values):
    """One actor record: u8 count, then that many s16 values (type, x, y, params...)."""
    return struct.pack('<B', len(values)) + b''.join(struct.pack('<h', v) for v in values)


def level(i):
    """Level i: a walled room of w x h 16-pixel tiles (255 = empty) with floor strips and crates,
    the hero's start record (0, 41 or 64 by world) and a few actors of the world's sheets."""
    world = LEVEL_TYPES[i]
    w, h = 40 + 4 * i, 30
    cells = bytearray([255] * (w * h))
    for x in range(w):
        cells[x] = cells[(h - 1) * w + x] = 0
    for y in range(h):
        cells[y * w] = cells[y * w + w - 1] = 0
    for y in range(6, h - 1, 6):
        for x in range(2, w - 2):
            if (x // 5 + y // 6 + i) % 3:
                cells[y * w + x] = 1
    for y in range(3, h - 2, 6):
        for x in range(4, w - 3, 7):
            cells[y * w + x] = 2
    # worlds 0, 1, 3 and 5 read bit 7 of a cell as a flip flag, so an empty cell (255) reads as
    # tile 127 there: their lookup runs to 127, with -1 (no frame) past the three tiles
    lookup = [0, 1, 2] + ([-1] * 125 if world in (0, 1, 3, 5) else [])
    header = struct.pack('<hhB', w, h, len(lookup)) + b''.join(struct.pack('<h', t) for t in lookup)
    start = {0: 0, 1: 0, 2: 0, 3: 41, 4: 41, 5: 64}[world]
    if start == 0:
        recs = record(0, 80, 400, 0, 0)
    else:
        recs = record(start, 80, 400, 0, 0)
    # background objects of the world's own sheet (record type 3) and enemies (record type 1,
    # sheet 1: worlds 0-2): type, x, y, facing, first animation, group
    for k in range(4):
        recs += record(3, 120 + 96 * k, 88 + 40 * (k % 2))
    if world <= 2:
        for k in range(3):
            recs += record(1, 200 + 120 * k, 392, k & 1, 0, 0)
    # the level's end: a trigger (record type 6, type 17421, no art) at the far side, on the
    # hero's row, with value -1 (handleCommand 251 -1: the stage card, then the results); and one
    # target (record type 59, type 118, no art), which the accuracy of the score counts
    # (finishStage divides by that count)
    recs += record(6, (w - 3) * 16, 400, 0, 0, 0, -1)
    recs += record(59, (w - 3) * 16, 40)
    if i == 12:
        # the last level's boss (record type 16, type 25, sheet 12): its start and HUD bars read it
        recs += record(16, w * 8, 88, 0, 0, 0)
    # two scripts that only wait a tick (started by handleCommand 251)
    scripts = b'\x02' + b'\x02\x00\x2a\x01' * 2
    text = text_page(3, 4, {0: 'Level %d.#Reach the far side.' % (i + 1)})
    return header, rle(bytes(cells)), recs, scripts, text


def levels(built):
    l0a, l0b = [b''] * 26, [b''] * 52
    for i in built:
        header, cells, recs, scripts, text = level(i)
        l0a[i], l0a[13 + i] = header, cells
        l0b[i], l0b[13 + i], l0b[26 + i], l0b[39 + i] = recs, scripts, text[0], text[1]
    pack('l0a', l0a)
    pack('l0b', l0b)
    pack('s2', [s2_sheet(k) for k in range(31)] + [b'\0'] * 9)
    for world in range(6):
        pack('t%d' % world, [tile_sheet(world)])


def sound_stand_in():
    """A stand-in /s (24 one-byte entries: count-0 ADPCM from entry 10 on), so the level loader's
    loadSounds step runs until the sound pack is written; it is only written when no /s exists."""
    if not os.path.exists(os.path.join(OUT, 's')):
        pack('s', [b'\0'] * 24)


def main():
    os.makedirs(OUT, exist_ok=True)
    p0 = text_page(0, 8, PAGE0)
    p1 = text_page(1, 68, PAGE1)
    p2 = text_page(2, 251, PAGE2)
    # 96 glyph frames (frame = character - 32); their height picks the platform font's size.
    font = sheet([(8, 13)] * 96, FONT_PALETTES)
    # /d1: shared data, boot logo, main font, text page 0, intro logo; then the sheets that the
    # state-37 loader reads: large font (frame 1: the title prompt bar), dialog frames (frame 30:
    # the dialog icon), symbols.
    pack('d1', [b'\0', sheet([(160, 80)], (0x3060c0,)), font, p0[0], p0[1], sheet([(120, 120)], (0xc03030,)),
                sheet([(240, 40), (200, 16)], FONT_PALETTES), sheet([(32, 32)] * 31, (0x808080,)),
                sheet([(12, 12)] * 8, FONT_PALETTES)])
    # /d2: ADPCM table, sine table, title font, text pages 1 and 2, the level files 0-6.
    pack('d2', [adpcm_table(), sine_table(), font, p1[0], p1[1], p2[0], p2[1]] + [b''] * 7)
    png('e_1.png', 200, 120, (0x20, 0x40, 0x80))
    png('e_2.png', 200, 120, (0x80, 0x40, 0x20))
    # the 13 levels, each of its world (LEVEL_TYPES); each is won at its far side
    levels(range(13))
    sound_stand_in()


if __name__ == '__main__':
    main()
