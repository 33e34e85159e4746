import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sheet of frames, animations and palettes read from the project's own plain format (written by
// sheet() in src/main/data/makepacks.py), all numbers little-endian:
//   u16 frame count, then per frame u16 width, u16 height, s16 x, s16 y
//       (x, y: the frame's top-left corner relative to the point it is drawn at);
//   u16 animation count, then per animation u8 length and that many u16 frame indices;
//   u8 palette count, then per palette u32 colour 0xRRGGBB.
// The art is missing, so a frame is a plain box of its size in the current palette's colour. A sheet
// used as a font (fontMenu, fontHeading) has no glyph art either: its text is drawn with the
// platform font in the current palette's colour.
public class SpriteSheet {

    // /d1 entry 0, data shared by all sheets. The plain format needs nothing from it.
    public static byte[] sharedData;
    // [0] = number of cached frame images held by all sheets. Reset with the caches at the title.
    public static int[] cacheState = new int[1];

    // Width of the last string drawn (the widest line of a wrapped text). The loading dots are
    // placed after the centred label with it.
    public static int lastTextWidth;
    // Result of measure().
    public static int measuredWidth;
    // Characters [revealStart, revealEnd) of the text are drawn, the rest keeps its place but stays
    // blank (the story reveal). -1 = the whole text.
    public static int revealStart = -1;
    public static int revealEnd = -1;
    // measure() measures only characters [rangeStart, rangeEnd) of the string given, as absolute
    // indices into it. -1 = the whole string.
    public static int rangeStart = -1;
    public static int rangeEnd = -1;

    // Frame boxes: size, and top-left corner relative to the drawing point.
    int[] frameWidths;
    int[] frameHeights;
    int[] frameX;
    int[] frameY;

    // Animations: animation a has counts[a] entries starting at entry frameOffsets[a]. frameData
    // holds 5 ints per entry: [0] frame, [1] duration in ticks, [2] x offset, [3] y offset,
    // [4] flip flags. The plain format gives only the frame, so an entry lasts 1 tick at offset 0.
    public int[] counts;
    public int[] frameOffsets;
    public int[] frameData;
    // Extra frame data blobs given by setFrameData (sheet 1 gets /s2 entries 31..39).
    byte[][] extraFrameData = new byte[9][];

    // Per palette {0, colour}: entry 0 is the transparent colour, entry 1 the ARGB colour of the
    // frames and of the text. Level 8 rewrites the entries after 0 of sheet 25 with a part alpha.
    public int[][] palettes;
    // The current palette.
    public int paletteIndex;
    // Cached frame images per palette, built by setFrameRange.
    Image[][] images;
    // Cleared by release(): afterwards only frames with a cached image are drawn.
    boolean hasRawData;

    // Font sheets only, set by prepare().
    Font font;
    public int lineHeight;
    // [0] = extra gap between lines.
    public byte[] metrics;
    // [0] = width of a space, [1] = gap added after every character.
    public int[] spacing;

    public SpriteSheet() {
    }

    private static int readU16(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    public void load(byte[] data, int offset) {
        int frameCount = readU16(data, offset);
        offset += 2;
        frameWidths = new int[frameCount];
        frameHeights = new int[frameCount];
        frameX = new int[frameCount];
        frameY = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frameWidths[i] = readU16(data, offset);
            frameHeights[i] = readU16(data, offset + 2);
            frameX[i] = (short) readU16(data, offset + 4);
            frameY[i] = (short) readU16(data, offset + 6);
            offset += 8;
        }

        int animCount = readU16(data, offset);
        offset += 2;
        counts = new int[animCount];
        frameOffsets = new int[animCount];
        // First pass: the number of entries of all animations.
        int total = 0;
        int pos = offset;
        for (int a = 0; a < animCount; a++) {
            int length = data[pos] & 0xff;
            pos += 1 + length * 2;
            total += length;
        }
        frameData = new int[total * 5];
        int entry = 0;
        for (int a = 0; a < animCount; a++) {
            int length = data[offset] & 0xff;
            offset++;
            counts[a] = length;
            frameOffsets[a] = entry;
            for (int j = 0; j < length; j++) {
                frameData[entry * 5] = readU16(data, offset);
                frameData[entry * 5 + 1] = 1;
                offset += 2;
                entry++;
            }
        }

        int paletteCount = data[offset] & 0xff;
        offset++;
        palettes = new int[paletteCount][];
        for (int p = 0; p < paletteCount; p++) {
            int rgb = readU16(data, offset) | (readU16(data, offset + 2) << 16);
            palettes[p] = new int[] {0, 0xff000000 | (rgb & 0xffffff)};
            offset += 4;
        }
        images = new Image[paletteCount][];
        paletteIndex = 0;
        hasRawData = true;
    }

    // Font sheets: picks the platform font for the text. The tallest glyph frame is the line
    // height of the sheet; the largest platform font that fits in it is used (the small one if
    // none fits), and what the glyphs are taller than the font becomes the line gap.
    public void prepare() {
        int glyphHeight = 0;
        for (int i = 0; i < frameHeights.length; i++) {
            if (frameHeights[i] > glyphHeight) {
                glyphHeight = frameHeights[i];
            }
        }
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        if (f.getHeight() <= glyphHeight) {
            font = f;
        }
        f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        if (f.getHeight() <= glyphHeight) {
            font = f;
        }
        lineHeight = font.getHeight();
        int gap = glyphHeight - lineHeight;
        metrics = new byte[] {(byte) (gap > 0 ? gap : 0)};
        spacing = new int[] {font.charWidth(' '), 0};
    }

    public void setPalette(int palette) {
        paletteIndex = palette;
    }

    // Builds the cached images of frames first..last (-1 = to the last frame) for a palette. With
    // a source palette (-1 = none) the palette takes that palette's images, or that palette's
    // colour where it has none yet.
    public void setFrameRange(int palette, int first, int last, int sourcePalette) {
        if (images[palette] == null) {
            images[palette] = new Image[frameWidths.length];
        }
        if (last < 0) {
            last = frameWidths.length - 1;
        }
        int colour = palettes[sourcePalette < 0 ? palette : sourcePalette][1];
        for (int f = first; f <= last; f++) {
            Image img = null;
            if (sourcePalette >= 0 && images[sourcePalette] != null) {
                img = images[sourcePalette][f];
            }
            if (img == null) {
                img = createFrameImage(f, colour);
            }
            if (images[palette][f] == null) {
                cacheState[0]++;
            }
            images[palette][f] = img;
        }
    }

    // Frees the cached images of frames from..to (-1 = to the last frame) of a palette
    // (-1 = of every palette).
    public void unloadFrames(int palette, int from, int to) {
        int p = palette < 0 ? 0 : palette;
        int lastPalette = palette < 0 ? images.length - 1 : palette;
        for (; p <= lastPalette; p++) {
            if (images[p] == null) {
                continue;
            }
            int last = to < 0 ? frameWidths.length - 1 : to;
            for (int f = from; f <= last; f++) {
                if (images[p][f] != null) {
                    images[p][f] = null;
                    cacheState[0]--;
                }
            }
        }
    }

    // Ends the building: the raw frame data is dropped, and from now on only frames with a cached
    // image are drawn.
    public void release() {
        hasRawData = false;
    }

    // Extra frame data for the sheet (sheet 1 gets nine blobs, /s2 entries 31..39). It is kept
    // with the sheet; blank frames draw nothing from it.
    public void setFrameData(int index, byte[] data) {
        extraFrameData[index] = data;
    }

    private Image createFrameImage(int frame, int colour) {
        int w = frameWidths[frame];
        int h = frameHeights[frame];
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = colour;
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    // The image of a frame in the current palette: the cached one, or a new one.
    public Image getImage(int frame) {
        if (images[paletteIndex] != null && images[paletteIndex][frame] != null) {
            return images[paletteIndex][frame];
        }
        if (!hasRawData) {
            return null;
        }
        return createFrameImage(frame, palettes[paletteIndex][1]);
    }

    // Paints frame `frame` with its top-left corner at (left, top).
    private void paintFrame(Graphics g, int frame, int left, int top) {
        Image img = null;
        if (images[paletteIndex] != null) {
            img = images[paletteIndex][frame];
        }
        if (img != null) {
            g.drawImage(img, left, top, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (!hasRawData) {
            return;
        }
        int colour = palettes[paletteIndex][1];
        int w = frameWidths[frame];
        int h = frameHeights[frame];
        if ((colour >>> 24) == 0xff) {
            g.setColor(colour & 0xffffff);
            g.fillRect(left, top, w, h);
        } else {
            // A colour with part alpha is blended row by row.
            int[] row = new int[w];
            for (int i = 0; i < w; i++) {
                row[i] = colour;
            }
            for (int j = 0; j < h; j++) {
                g.drawRGB(row, 0, w, left, top + j, w, 1, true);
            }
        }
    }

    // Draws a frame at (x, y) by its own offset. flags bit 0 mirrors it left-right and bit 1
    // top-bottom about the point (a plain box looks the same mirrored, so only its box moves);
    // (offsetX, offsetY) is added to the point.
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int offsetX, int offsetY) {
        int left = frameX[frame];
        int top = frameY[frame];
        if ((flags & 1) != 0) {
            left = -left - frameWidths[frame];
        }
        if ((flags & 2) != 0) {
            top = -top - frameHeights[frame];
        }
        paintFrame(g, frame, x + offsetX + left, y + offsetY + top);
    }

    // Draws entry `index` of animation `anim`: its frame, moved by the entry's offset and with the
    // entry's flip flags added to `flags`.
    public void drawFrame(Graphics g, int anim, int index, int x, int y, int flags, int offsetX, int offsetY) {
        int entry = (frameOffsets[anim] + index) * 5;
        int dx = frameData[entry + 2];
        int dy = frameData[entry + 3];
        if ((flags & 1) != 0) {
            dx = -dx;
        }
        if ((flags & 2) != 0) {
            dy = -dy;
        }
        drawFrame(g, frameData[entry], x + dx, y + dy, flags ^ frameData[entry + 4], offsetX, offsetY);
    }

    // A map tile: the frame's box with its top-left corner at (x, y). The transform (bit 0 = the
    // tile is mirrored left-right) mirrors the box in place, which looks the same for a plain box.
    public void drawFrame(Graphics g, int frame, int x, int y, int transform) {
        paintFrame(g, frame, x, y);
    }

    // A tile placed by a MIDP anchor (20 = TOP|LEFT).
    public void drawTile(Graphics g, int frame, int x, int y, int anchor) {
        int w = frameWidths[frame];
        int h = frameHeights[frame];
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        paintFrame(g, frame, x, y);
    }

    // Draws an image with a MIDP anchor (0 = TOP|LEFT). A missing image (not decoded, or a failed
    // load) draws nothing.
    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    // ---- text (font sheets) ----

    private int advance(char c) {
        if (c == '\n') {
            return 0;
        }
        if (c == ' ') {
            return spacing[0] + spacing[1];
        }
        return font.charWidth(c) + spacing[1];
    }

    private int textWidth(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += advance(s.charAt(i));
        }
        return w;
    }

    // Sets measuredWidth to the width of s, or of its characters [rangeStart, rangeEnd) when a
    // range is set.
    public void measure(String s) {
        if (rangeStart >= 0) {
            measuredWidth = textWidth(s, rangeStart, rangeEnd);
        } else {
            measuredWidth = textWidth(s, 0, s.length());
        }
    }

    // One line of text ('\n' still starts a new line).
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, Integer.MAX_VALUE, anchor);
    }

    // Text wrapped at `width`: lines break after a space or '-', a word longer than the width is
    // cut, '\n' ends a line. Spaces at a wrap are dropped. The anchor is a MIDP anchor: LEFT /
    // HCENTER / RIGHT place each line at x, TOP / VCENTER / BOTTOM place the whole block at y
    // (0 = TOP|LEFT).
    public void drawString(Graphics g, String s, int x, int y, int width, int anchor) {
        int n = s.length();
        int[] lineStart = new int[n + 1];
        int[] lineEnd = new int[n + 1];
        int lines = 0;
        int start = 0;
        do {
            int end = start;
            int w = 0;
            int breakAt = -1;
            while (end < n && s.charAt(end) != '\n') {
                int a = advance(s.charAt(end));
                if (w + a > width && end > start) {
                    break;
                }
                w += a;
                char c = s.charAt(end++);
                if (c == ' ' || c == '-') {
                    breakAt = end;
                }
            }
            boolean wrapped = end < n && s.charAt(end) != '\n';
            if (wrapped && breakAt > 0) {
                end = breakAt;
            }
            int e = end;
            while (e > start && s.charAt(e - 1) == ' ') {
                e--;
            }
            lineStart[lines] = start;
            lineEnd[lines] = e;
            lines++;
            if (!wrapped && end < n) {
                end++;
            } else {
                while (end < n && s.charAt(end) == ' ') {
                    end++;
                }
            }
            start = end;
        } while (start < n);

        int gap = metrics[0] & 0xff;
        int pitch = lineHeight + gap;
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top -= (lines * pitch - gap) >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top -= lines * pitch - gap;
        }
        g.setFont(font);
        g.setColor(palettes[paletteIndex][1] & 0xffffff);
        lastTextWidth = 0;
        for (int i = 0; i < lines; i++) {
            int lineWidth = textWidth(s, lineStart[i], lineEnd[i]);
            if (lineWidth > lastTextWidth) {
                lastTextWidth = lineWidth;
            }
            int cx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                cx -= lineWidth >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                cx -= lineWidth;
            }
            for (int k = lineStart[i]; k < lineEnd[i]; k++) {
                char c = s.charAt(k);
                if (c != ' ' && (revealStart < 0 || (k >= revealStart && k < revealEnd))) {
                    g.drawChar(c, cx, top, Graphics.TOP | Graphics.LEFT);
                }
                cx += advance(c);
            }
            top += pitch;
        }
    }
}
