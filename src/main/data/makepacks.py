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


def midi(notes, program=0):
    """A tiny format-0 MIDI file (96 ticks a quarter, the default 120 bpm): one track of
    (note, ticks) pairs played one after another on channel 0, then End of Track."""
    def var(n):
        b = [n & 0x7f]
        while n > 0x7f:
            n >>= 7
            b.insert(0, (n & 0x7f) | 0x80)
        return bytes(b)
    trk = b'\0' + bytes([0xc0, program])
    for note, ticks in notes:
        trk += b'\0' + bytes([0x90, note, 100]) + var(ticks) + bytes([0x80, note, 0])
    trk += b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


def tone(freq, n, rate=8000):
    """n 16-bit samples of a sine tone at a third of full scale."""
    return [int(10000 * math.sin(2 * math.pi * freq * i / rate)) for i in range(n)]


def wav(samples):
    """A plain 8 kHz, 8-bit mono PCM WAV file (the format of the adpcmTable header template)."""
    pcm = bytes(((v >> 8) + 128) & 0xff for v in samples)
    return b'RIFF' + struct.pack('<I', 36 + len(pcm)) + b'WAVEfmt ' + \
        struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', len(pcm)) + pcm


def adpcm(samples):
    """The game's ADPCM entry: u8 block count B, then B IMA ADPCM blocks of 256 bytes (s16 LE
    predictor, step index byte, pad byte, 252 bytes of nibbles, high nibble first), each
    decoding to 505 samples. Encoded against the decoder's own steps (decodeAdpcmBlock)."""
    t = adpcm_table()
    index = struct.unpack('<16h', t[40:72])
    steps = struct.unpack('<89h', t[72:250])
    blocks = b''
    nblocks = len(samples) // 505
    for b in range(nblocks):
        s = samples[b * 505:(b + 1) * 505]
        pred, idx = s[0], 0
        nibs = []
        for v in s[1:]:
            step = steps[idx]
            diff = v - pred
            nib = 8 if diff < 0 else 0
            diff = abs(diff)
            if diff >= step:
                nib |= 4
                diff -= step
            if diff >= step >> 1:
                nib |= 2
                diff -= step >> 1
            if diff >= step >> 2:
                nib |= 1
            diffq = (step >> 3) + (step if nib & 4 else 0) + (step >> 1 if nib & 2 else 0) + (step >> 2 if nib & 1 else 0)
            pred = pred - diffq if nib & 8 else pred + diffq
            idx = min(88, max(0, idx + index[nib]))
            nibs.append(nib)
        blocks += struct.pack('<hbb', s[0], 0, 0) + bytes((nibs[i] << 4) | nibs[i + 1] for i in range(0, 504, 2))
    return bytes([nblocks]) + blocks


def sounds():
    """/s (read streamed by loadSounds): 24 entries. 0 title music, 1-5 level music (one per
    level type; 4 and 5 are the looping ones), 6 game over and 7 stage end: MIDI. 8 and 9: WAV.
    10-23: ADPCM effects (sound ids 25 and 26 play entries 18 and 14)."""
    music = [midi([(60, 96), (64, 96), (67, 96), (72, 192)])]
    for t in range(5):
        music.append(midi([(48 + 2 * t, 96), (55 + 2 * t, 96), (52 + 2 * t, 96), (55 + 2 * t, 96)] * 2, t))
    music.append(midi([(67, 96), (63, 96), (60, 192)]))
    music.append(midi([(60, 96), (64, 96), (67, 192)]))
    waves = [wav(tone(440, 1200)), wav(tone(660, 1200))]
    effects = [adpcm(tone(300 + 50 * i, 505 * (1 + i % 2))) for i in range(14)]
    return music + waves + effects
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
    # worlds 0, 1, 3 and 5 read a tile as 7 bits (the top bit mirrors it), so the empty cell is
    # tile 127 there: their id table runs to 127, the unused ids -1 (nothing drawn)
    ids = [0, 1, 2] + ([-1] * 125 if world in (0, 1, 3, 5) else [])
    header = struct.pack('<hhB', w, h, len(ids)) + b''.join(struct.pack('<h', t) for t in ids)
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
    # the level's scripts and the objects that start them (scripts part)
    scripts = script_bank(i)
    recs += script_records(i)
    # the level's end (level end part): a trigger (record type 8, type 1039) at the far side, up
    # at y 88 (off the hero's start row, which the hero runs along by itself), that runs
    # handleCommand 251 -1 (no script: the stage card, then the results); one target (record type 59, type 118, no art), which the accuracy of the score
    # counts (finishStage divides by that count); the last level's boss (record type 16, type 25,
    # sheet 12), which its start and HUD bars read
    recs += record(8, (w - 3) * 16, 88, 0, 0, 0, 251, -1)
    recs += record(59, (w - 3) * 16, 40)
    if i == 12:
        recs += record(16, w * 8, 88, 0, 0, 0)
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


# ---------------------------------------------------------------- level scripts, the lit level
# Script bank (/l0b entry 13+i, read by GameCanvas.startScript): u8 count, then per script
# u16 LE length and that many bytes of opcodes (one signed byte each, operands little-endian):
# 0x0B pan (s16 dx, s16 dy, u8 steps: the view's top-left goes to world pixel dx, dy), 0x15 actor
# (u8 slot, u8 unused, u8 type, s16 x, s16 y, u8 sheet), 0x16 drop actor (u8 slot), 0x1A
# animation (u8 slot, u8 anim), 0x1E place actor (u8 slot, s16 x, s16 y), 0x2A wait (u8 ticks),
# 0x2B handleCommand (u8 code, u8 value; 250 n plays sound n). Actor slot 0 is where endScript
# puts the hero, so a script that leaves the hero where it stands uses slots from 1 on.
# Level objects (Sprite): record 8 (type 1039) runs handleCommand(p3, p4) when the hero reaches
# it, record 10 (type 1030) is a checkpoint, record 13 (type 1027) a lamp of the lit level;
# params p0 facing, p1 first animation, p2 group.

def op_cmd(code, value):
    return struct.pack('<BBB', 0x2b, code, value)


def op_wait(ticks):
    return struct.pack('<BB', 0x2a, ticks)


def op_pan(dx, dy, steps):
    return struct.pack('<BhhB', 0x0b, dx, dy, steps)


def op_actor(slot, kind, x, y, sheet_index):
    return struct.pack('<BBBBhhB', 0x15, slot, 0, kind, x, y, sheet_index)


def op_place(slot, x, y):
    return struct.pack('<BBhh', 0x1e, slot, x, y)


def bank(*scripts):
    return struct.pack('<B', len(scripts)) + b''.join(struct.pack('<H', len(sc)) + sc for sc in scripts)


def say(line, portrait, side, ticks):
    """A dialog line of text page 3 with its portrait (sheet 11 frame portrait + 4) and side."""
    return op_cmd(4, portrait) + op_cmd(5, side) + op_cmd(3, line) + op_cmd(2, ticks)


def script_bank(i):
    """Levels 1 and 2, script 0 (started by the trigger right of the start): two lines of dialog,
    the view pans to a figure (actor 1, sheet 1) that walks left and opens the gate (group 101,
    with effect 12), then pans back. The lit level (index 6), script 0 (started at the hero's
    start): a line, the lights fade out (command 232, 2, with effect 13), a second line."""
    if i == 6:
        return bank(say(1, 1, 1, 60) + op_wait(16) + op_cmd(232, 2) + op_cmd(250, 13) + op_wait(8)
                    + say(2, 1, 1, 40) + op_wait(40))
    walk = b''.join(op_place(1, 300 - 10 * k, 392) + op_wait(4) for k in range(1, 5))
    return bank(say(1, 0, 0, 80) + op_actor(1, 1, 300, 392, 1) + struct.pack('<BBB', 0x1a, 1, 0)
                + op_pan(213, 290, 10) + op_wait(16) + walk + op_cmd(101, 1) + op_cmd(250, 12)
                + say(2, 1, 1, 60) + op_wait(60) + struct.pack('<BB', 0x16, 1)
                + op_pan(73, 290, 10) + op_wait(10))


def script_records(i):
    """Levels 1 and 2: the script trigger, a checkpoint and the gate the script opens. The lit
    level: the trigger of its script at the start, four lamps in a row at the hero's height, and a
    trigger that switches off the second lamp (group 101). Levels 2, 3 and 6 also have a mini-game
    terminal (record 9, type 1040): bomb lanes, the beam and area claiming; a win opens group 101."""
    game = {1: (0, 0), 2: (1, 0), 5: (2, 1)}
    terminal = record(9, 560, 400, 0, 0, 0, game[i][0], game[i][1], 101) if i in game else b''
    if i in (0, 1):
        return record(8, 160, 400, 0, 0, 0, 251, 0) + record(10, 260, 400, 0, 0, 0, 0) \
            + terminal + record(3, 360, 392, 0, 0, 101)
    if i == 6:
        lamps = b''.join(record(13, x, 380, 0, 0, 101 if x == 278 else 0) for x in (150, 278, 406, 534))
        return record(8, 80, 400, 0, 0, 0, 251, 0) + lamps + record(8, 300, 400, 0, 0, 0, 101, 1)
    return terminal


def lightmasks():
    """/Lightmask_01..03.png, 114x114 (paintSlots draws them by their top-left corner beside solid
    black): black with a clear round hole of radius 56, 28 and 14 in the middle."""
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    for n, r in ((1, 56), (2, 28), (3, 14)):
        raw = b''
        for y in range(114):
            raw += b'\0' + b''.join(b'\0\0\0' + (b'\0' if (x - 56.5) ** 2 + (y - 56.5) ** 2 < r * r else b'\xff')
                                    for x in range(114))
        data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 114, 114, 8, 6, 0, 0, 0)) \
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')
        with open(os.path.join(OUT, 'Lightmask_0%d.png' % n), 'wb') as f:
            f.write(data)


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
    # /d1: shared data, boot logo, main font, text page 0, intro logo.
    pack('d1', [b'\0', sheet([(160, 80)], (0x3060c0,)), font, p0[0], p0[1], sheet([(120, 120)], (0xc03030,))])
    # /d3, read by the state-37 loader: large font (frame 1: the title prompt bar), dialog frames
    # (frame 30: the dialog icon), symbols, and the dialogs' background image (a PNG).
    pack('d3', [sheet([(240, 40), (200, 16)], FONT_PALETTES), sheet([(32, 32)] * 31, (0x808080,)),
                sheet([(12, 12)] * 8, FONT_PALETTES), png(None, 240, 298, (0x10, 0x18, 0x30))])
    # /d2: ADPCM table, sine table, title font, text pages 1 and 2, the level files 0-6.
    pack('d2', [adpcm_table(), sine_table(), font, p1[0], p1[1], p2[0], p2[1]] + [b''] * 7)
    # /s: title and level music, effects.
    pack('s', sounds())
    png('e_1.png', 200, 120, (0x20, 0x40, 0x80))
    png('e_2.png', 200, 120, (0x80, 0x40, 0x20))
    # the 13 levels (each of its world, LEVEL_TYPES; level 7 is the lit level), each won at its
    # far side
    levels(range(13))
    lightmasks()
    mini_packs()


if __name__ == '__main__':
    main()
