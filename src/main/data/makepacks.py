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


# ---------------------------------------------------------------- mini games (/m1 .. /m4)
# Read by loadStageAssets (states 26-28), decodeLevel (/m3) and decodeMapEntries (/m4).

MINI_PAGE1 = {26: 'Bombs', 27: 'Beam', 28: 'Encroach'}
MINI_PAGE2 = {106: 'Hit each lane before it reaches the centre', 107: 'Bombs: keys 1-9',
              108: 'Turn the mirrors onto the blocks', 109: 'Beam: 5 turns, arrows select',
              110: 'Cut off the area, keep away from enemies', 111: 'Encroach: arrows move'}


def mini_record(values):
    """One record of /m3 and /m4: u8 count, then count x s16 LE (values[0] is not read)."""
    return struct.pack('<B', len(values)) + b''.join(struct.pack('<h', v) for v in values)


def m1():
    """The timer digits: frames 0-9 digits, 10 colon, 11/12 full and empty bar cell, 13 '%';
    palette 0 white, 1 red (the last ten seconds)."""
    digits = sheet([(7, 11)] * 10 + [(2, 7), (5, 4, 0, 0), (5, 1, 0, 3), (7, 11)], (0xffffff, 0xff3020))
    return [digits, b'']


def m2():
    """Bomb lanes (state 23). Frames: 0 the centre (the collision box 98..138 x 143..179, drawn at
    120,159); 1+2*lane / 2+2*lane the lane unlit (a mark at the lane's marker point) and lit (the
    lane's touch area), drawn at 120,149; 17 enemy, 18 arrival blast, 19 hit blast, 20 centre
    flash, 21 marker; 39/40 a spent and a remaining bomb slot (15 px apart from x 0 at y 48).
    Animations: 17 walk, 18 arrival, 20 hit, 21-28 centre flash per lane, 29 hit mark,
    30 miss mark."""
    marks = [(92, 96), (145, 96), (182, 139), (50, 135), (190, 187), (45, 188), (92, 230), (174, 225)]
    areas = [(28, 70, 56, 56), (111, 56, 17, 60), (157, 70, 56, 56), (16, 152, 60, 17),
             (163, 152, 60, 17), (28, 195, 56, 56), (111, 204, 17, 60), (157, 195, 56, 56)]
    frames = [(40, 36, -22, -16)]
    for (mx, my), (ax, ay, aw, ah) in zip(marks, areas):
        frames.append((6, 6, mx - 123, my - 152))
        frames.append((aw, ah, ax - 120, ay - 149))
    frames += [(10, 10), (24, 24), (16, 16), (30, 30), (8, 8)]
    frames += [(1, 1)] * (39 - len(frames))
    frames += [(13, 3, 1, -1), (13, 9, 1, -4)]
    anims = [()] * 31
    anims[17] = (17,) * 4
    anims[18] = (18,) * 6
    anims[20] = (19,) * 6
    for lane in range(8):
        anims[21 + lane] = (20,) * 4
    anims[29] = (21,) * 6
    anims[30] = (21,) * 3
    return [sheet(frames, (0xffc040,), anims)]


def beam_level(pieces, blocks):
    """pieces: (slot, x, y, orientation 0-7, slot up, down, left, right); blocks: (x, y, motion:
    0 still, -2 left, -1 right, 1 up, 2 down)."""
    d = b''
    for slot, x, y, o, up, down, left, right in pieces:
        d += mini_record([0, x, y, o, slot, up, down, left, right])
    for x, y, motion in blocks:
        d += mini_record([0, x, y, 8, motion])
    return d


def m3():
    """Beam (state 24): entry 0 the sheet, entries 1-3 levels 0-2. The beam leaves (130,70)
    downwards; a piece turns it to (orientation - incoming) mod 8, directions clockwise from
    0 = left (2 up, 4 right, 6 down). Each level is won with one turn of each piece.
    Frames: 0-7 pieces by orientation, 8/9 block (blinking), 11 the beam's source (drawn at
    120,149), 12 hit burst, 13 cursor, 22 preview. Animations: 8 hit burst, 9 cursor."""
    frames = [(16, 4), (12, 12), (4, 16), (12, 12), (16, 4), (12, 12), (4, 16), (12, 12),
              (12, 12), (10, 10), (1, 1), (10, 10, 5, -84), (20, 20), (4, 4, -14, -14)]
    frames += [(1, 1)] * (22 - len(frames)) + [(6, 6)]
    anims = [()] * 10
    anims[8] = (12,) * 6
    anims[9] = (13,) * 4
    level0 = beam_level([(0, 30, 160, 5, 0, 0, 0, 2), (2, 130, 160, 5, 2, 2, 0, 2)],
                        [(70, 160, 0), (30, 250, 0)])
    level1 = beam_level([(0, 50, 250, 1, 1, 0, 0, 4), (1, 130, 120, 1, 1, 4, 0, 3),
                         (3, 200, 120, 1, 3, 4, 1, 3), (4, 200, 250, 5, 3, 4, 0, 4)],
                        [(170, 120, 0), (200, 190, 0), (110, 250, 0), (50, 180, 0)])
    level2 = beam_level([(0, 60, 100, 3, 0, 1, 0, 4), (1, 60, 200, 1, 0, 1, 1, 2),
                         (2, 130, 200, 5, 0, 2, 1, 4), (4, 200, 100, 1, 4, 2, 0, 4)],
                        [(95, 200, 0), (165, 100, 0), (200, 180, 2)])
    return [sheet(frames, (0x60d0ff,), anims), level0, level1, level2]


def area_level(rows, start, enemies):
    """rows: strings, '#' wall (byte 1), '.' open and claimable (byte 0), ' ' empty (255, not
    drawn; kept away from any reachable corner). start: the player's corner (x, y) in pixels.
    enemies: (x, y, step, p2, p3, p4, p5, kind): kind 1 bounces by step inside x p2..p3,
    y p4..p5; kind 2 walks the edge of the open area, to the left if step > 0, else to the
    right by -step. Returns the header, the cell map and the records."""
    header = struct.pack('<hhB', len(rows[0]), len(rows), 2) + struct.pack('<hh', 0, 1)
    code = {'#': 1, '.': 0, ' ': 255}
    cells = bytes(code[rows[r][c]] for r in range(len(rows)) for c in range(len(rows[0])))
    recs = mini_record([0, start[0], start[1], 0])
    for x, y, step, p2, p3, p4, p5, kind in enemies:
        recs += mini_record([0, x, y, 2, step, p2, p3, p4, p5, kind])
    return header, cells, recs


def m4():
    """Encroach (state 25): entry 0 the sheet, 1+L header, 6+L cell map, 11+L records for levels
    L = 1-4 (the code keeps L in 1..4, so entries 1, 6 and 11 are never read), 16 the map tiles,
    17 the type of each map tile (0 open, 1 solid). Cells are 22 px; the map is drawn from 0,0.
    Frames: 0 player, 1/2 enemy, 3 death, 4 kill, 9/10 open and claimed cell (drawn at the cell's
    corner), 22-24 the tries left (0-2) at 40,30. Animations: 0 death, 1 kill, 2 enemy (two
    frames)."""
    frames = [(8, 8), (10, 10), (8, 8), (20, 20), (20, 20)] + [(1, 1)] * 4
    frames += [(2, 2, 10, 10), (20, 20, 1, 1)] + [(1, 1)] * 11
    frames += [(8, 8, 0, -4), (18, 8, 0, -4), (28, 8, 0, -4)]
    anims = [(3,) * 8, (4,) * 8, (1, 2)]
    top = ['          ', '          ']
    small = [r[:8] for r in top] + ['########'] + ['#......#'] * 4 + ['########']
    big = top + ['##########'] + ['#........#'] * 8 + ['##########']
    notch = top + ['##########'] + ['#........#'] * 3 + ['#...##...#'] * 2 + ['#........#'] * 3 + ['##########']
    levels = [
        # 1: 6 x 4 open cells, one enemy going to and fro on the line y = 132, right half.
        area_level(small, (88, 66), [(110, 132, 2, 110, 132, 132, 132, 1)]),
        # 2: 8 x 8, an enemy bouncing diagonally and one walking the edge.
        area_level(big, (110, 66), [(66, 132, 2, 44, 176, 110, 220, 1), (22, 242, -2, 0, 0, 0, 0, 2)]),
        # 3: 8 x 8 with a solid block in the middle, two bouncing enemies.
        area_level(notch, (110, 66), [(44, 110, 2, 44, 176, 88, 110, 1), (154, 220, 2, 154, 154, 154, 220, 1)]),
        # 4: 8 x 8, one bouncing enemy and two walking the edge both ways.
        area_level(big, (110, 66), [(66, 132, 3, 44, 176, 110, 220, 1), (22, 242, -2, 0, 0, 0, 0, 2),
                                    (198, 66, 2, 0, 0, 0, 0, 2)]),
    ]
    tiles = sheet([(1, 1), (21, 21, 0, 0)], (0x3050a0,))
    return ([sheet(frames, (0x80ff80,), anims)] + [b''] + [h for h, c, r in levels]
            + [b''] + [c for h, c, r in levels] + [b''] + [r for h, c, r in levels]
            + [tiles, bytes([0, 1])])


def mini_packs():
    pack('m1', m1())
    pack('m2', m2())
    pack('m3', m3())
    pack('m4', m4())


def main():
    os.makedirs(OUT, exist_ok=True)
    p0 = text_page(0, 8, PAGE0)
    PAGE1.update(MINI_PAGE1)
    PAGE2.update(MINI_PAGE2)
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
    mini_packs()


if __name__ == '__main__':
    main()
