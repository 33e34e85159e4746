import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int screenWidth = 176;
    public static int screenHeight = 185;

    public static int frameCounter;
    public static Sprite camera;
    public static Sprite hero;
    public static Sprite aimSprite;
    public static int gameState = 0;
    public static int startState = 1;

    public static int[] entryOffsets;
    public static byte[][] entryData;
    public static InputStream resourceStream;
    public static byte[] adpcmTable;

    public static long elapsedMillis = System.currentTimeMillis();
    public static long lastSoundTime = 0L;

    public static int[] pendingSlots = new int[8];
    public static int[] cooldowns = new int[8];

    public static int cellWidth;
    public static int bonusCount2;
    public static int gridHeight;
    public static int bonusScore;
    public static int lastSlotIndex;
    public static int percentCovered;
    public static int dirtyFlags2;
    public static int damageTaken;
    public static int levelWidth;
    public static int levelHeight;
    public static Graphics backBuffer;
    public static int heldKeys;
    public static int inputMask;
    public static int heldKeys2;

    public static byte[][] pageBytes;
    public static short[][] pageOffsets;

    public static int slotCount;
    public static int[] slotX;
    public static int slotY;
    public static byte[] slotKind;
    public static Image[] lightmaskImages;
    public static boolean paused2;
    public static boolean skipFrame;
    public static boolean touchHeld;
    public static int cooldown;

    /**
     * The entry table starts with a little-endian count, followed by that many 16-bit end offsets
     * into data.
     */
    private static void storePage(int page, byte[] data, byte[] entries) {
        pageBytes[page] = data;
        short count = readShort(entries, 0);
        pageOffsets[page] = new short[count];
        for (int i = 0; i < count; i++) pageOffsets[page][i] = readShort(entries, (i + 1) << 1);
    }

    private static void clearPage(int page) {
        pageOffsets[page] = null;
        pageBytes[page] = null;
        System.gc();
    }

    private static String getPageText(int page, int n) {
        String s = null;
        int a, b;
        // Returns "" for a page outside 0..4, an unloaded page or an out-of-range index; s stays
        // null if decoding throws.
        if (page < 0 || page >= 5 || pageBytes[page] == null) return "";
        if (n < 0 || n >= pageOffsets[page].length) return "";
        // Entry n runs from the end of entry n-1 (or 0) up to its own end, minus its last byte.
        // Example: offsets {4, 9} give bytes 0..2 and 4..7, and a one-byte span yields "".
        if (n == 0) a = 0;
        else a = pageOffsets[page][n - 1] & 0xffff;
        b = (pageOffsets[page][n]) & 0xffff;
        if (b - a - 1 == 0) return "";
        try {
            s = new String(pageBytes[page], a, b - a - 1, "ISO-8859-1");
        } catch (Exception e) { }
        return s;
    }

    private static int writeIntLe(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) (value & 0xFF);
        buf[pos++] = (byte) ((value >>> 8) & 0xFF);
        buf[pos++] = (byte) ((value >>> 16) & 0xFF);
        buf[pos++] = (byte) ((value >>> 24) & 0xFF);
        // Returns the position after the four bytes so that writes can be chained.
        return pos;
    }


    public static short readShort(byte[] buf, int pos) {
        // The cast sign-extends, so values above 32767 come back negative, and callers mask with
        // 0xffff.
        return (short)((buf[pos++] & 0xFF) | ((buf[pos] & 0xFF) << 8));
    }

    public static int readInt(byte[] buf, int pos) {
        return ((buf[pos++] & 0xFF)
                | ((buf[pos++] & 0xFF) << 8)
                | ((buf[pos++] & 0xFF) << 16)
                | ((buf[pos] & 0xFF) << 24));
    }


    private static void loadLightmasks() {
        for (int i = 0; i < 3; i++) {
            try {
                // A failed load leaves that entry unchanged. paintSlots picks the image by slot
                // kind, so kinds 0 to 2 use these three.
                lightmaskImages[i] = Image.createImage("/Lightmask_0" + (i + 1) + ".png");
            } catch (Exception e) { }
        }
    }

    private static void releaseLightmasks() {
        for (int i = 0; i < 3; i++) lightmaskImages[i] = null;
        System.gc();
    }

    private static void resetSlots() {
        for (int i = 0; i < 4; i++) {
            slotX[i] = 0;
            // Kind -1 marks a free slot, and slotY -1 means no target row.
            slotKind[i] = -1;
        }
        slotY = -1;
        slotCount = 0;
    }

    public static int addTarget(int a, int b, int c) {
        if (slotCount > 4) return -1;
        // All targets share one row, and each call overwrites it with b even when every slot is
        // taken.
        slotY = b;
        for (int i = 0; i < 4; i++) {
            if (slotKind[i] == -1) {
                slotX[i] = a;
                slotKind[i] = (byte) c;
                slotCount++;
                return i;
            }
        }
        return -1;
    }

    public static void flagSlot(int i) {
        slotKind[i] = 1;
    }

    public static boolean isNearTarget(int sx, int sy) {
        for (int i = 0; i < 4; i++) {
            int slotRadius = 114;
            if (slotKind[i] == 1) slotRadius = 57;
            // Kind 2 divides the unreduced 114, giving 28; kind 1 gives 57 and kind 0 keeps 114.
            // Distance is measured from the centre of the 114-pixel mask.
            if (slotKind[i] == 2) slotRadius /= 4;
            if (slotKind[i] < 0) continue;
            if (approxDistance(sx - (slotX[i] + 57), sy - (slotY + 57)) < slotRadius) return true;
        }
        return false;
    }

    // Octagonal approximation of the Euclidean distance
    private static int approxDistance(int dx, int dy) {
        int ax = dx >= 0 ? dx : -dx;
        int ay = dy >= 0 ? dy : -dy;
        int m = ax > ay ? ay : ax;
        // This is max + 3/8 min, because m/2 + m/4 - m/8 takes 5/8 of the smaller value off the
        // plain sum. Example: dx 30 and dy 40 give 70 - 15 - 7 + 3 = 51, against a true 50.
        return ax + ay - (m >> 1) - (m >> 2) + (m >> 3);
    }

    public static void removeTarget(int i) {
        if (slotCount == 0) return;
        slotCount--;
        slotX[i] = 0;
        slotKind[i] = -1;
        if (slotCount == 0) slotY = -1;
    }

    private static void paintSlots(Graphics g) {
        for (int i = 0; i < 4; i++) {
            if (slotKind[i] > 0) {
                // A positive kind ages by one on every paint, even while drawing is paused, and
                // the slot is freed once it passes 2. A slot set by flagSlot is drawn once with
                // the third mask and freed on the next paint; kind 2 is freed on its first paint;
                // kind 0 never ages.
                slotKind[i]++;
                if (slotKind[i] > 2) removeTarget(i);
            }
        }
        if (!paused2 && !skipFrame) {
            g.setColor(0x000000);
            // With no targets, the whole screen is blacked out.
            if (slotCount == 0) {
                g.fillRect(0, 0, screenWidth, screenHeight);
                return;
            }
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            g.setClip(0, 0, screenWidth, screenHeight);
            // Black covers everything above and below the 114-pixel row; within the row, only the
            // sides of the mask windows are filled.
            g.fillRect(0, 0, screenWidth, slotY);
            g.fillRect(0, slotY + 114, screenWidth, screenHeight - 114 - slotY);
            if (slotCount == 1) {
                int slot = 0;
                for (int i = 0; i < 4; i++) {
                    if (slotKind[i] != -1) slot = i;
                }
                g.fillRect(0, slotY, slotX[slot], 114);
                g.fillRect(slotX[slot] + 114, slotY, screenWidth - slotX[slot] - 114, 114);
                SpriteSheet.a(g, lightmaskImages[slotKind[slot]], slotX[slot], slotY, 20);
            } else {
                int slot1 = -1;
                int slot2 = -1;
                for (int i = 0; i < 4; i++) {
                    if (slotKind[i] == -1) continue;
                    if (slot1 == -1) slot1 = i;
                    else if (slot2 == -1) slot2 = i;
                }
                int lo = slotX[slot1] < slotX[slot2] ? slotX[slot1] : slotX[slot2];
                int hi = slotX[slot1] < slotX[slot2] ? slotX[slot2] : slotX[slot1];
                int lslot = slotX[slot1] < slotX[slot2] ? slot1 : slot2;
                if (hi - lo < 114) {
                    // Overlapping masks: each is clipped to half of the overlap
                    g.fillRect(0, slotY, lo, 114);
                    g.fillRect(hi + 114, slotY, screenWidth - hi - 114, 114);
                    int gap = 114 - (hi - lo);
                    // The clip height stops at the screen bottom when the row reaches past it.
                    int fillH = (slotY + 114 > screenHeight ? screenHeight - slotY : 114);
                    // The two masks overlap by gap = 114 - (hi - lo) pixels, and each keeps 114 -
                    // gap/2 of its width so they meet edge to edge. Example: lo 20 and hi 80 give
                    // gap 54, so the left clip spans 20..107 and the right spans 107..194.
                    g.setClip(lo, slotY, 114 - (gap / 2), fillH);
                    SpriteSheet.a(g, lightmaskImages[slotKind[lslot]], slotX[lslot], slotY, 20);
                    g.setClip(hi + (gap / 2), slotY, 114 - (gap / 2), fillH);
                    // slot2 + slot1 - lslot is whichever of the two slots is not lslot, the
                    // right-hand mask.
                    SpriteSheet.a(g, lightmaskImages[slotKind[slot2 + slot1 - lslot]], slotX[slot2 + slot1 - lslot], slotY, 20);
                } else {
                    g.fillRect(0, slotY, lo, 114);
                    g.fillRect(lo + 114, slotY, hi - lo - 114, 114);
                    g.fillRect(hi + 114, slotY, screenWidth - hi - 114, 114);
                    SpriteSheet.a(g, lightmaskImages[slotKind[slot1]], slotX[slot1], slotY, 20);
                    SpriteSheet.a(g, lightmaskImages[slotKind[slot2]], slotX[slot2], slotY, 20);
                }
            }
            g.setClip(cx, cy, cw, ch);
            dirtyFlags2 |= 0x230000;
            return;
        }
        // skipFrame suppresses exactly one paint, and it is cleared on any paint that draws
        // nothing.
        skipFrame = false;
    }

    private static void updateHero() {
        if (gameState != 0) return;
        // Level size is scaled by 16 and then by 256 to match the fixed-point hero position;
        // leaving those bounds triggers action 6.
        if (hero.x < 0 || hero.x > ((levelWidth << 4) << 8) || hero.y < 0 || hero.y > ((levelHeight << 4) << 8)) hero.setAction(6);
        if ((heldKeys & 16416) != 0 && Sprite.pendingPickup != null && hero.type != 123) {
            Sprite.eventArgs[0] = hero.x;
            Sprite.eventArgs[1] = hero.y;
            new Sprite(106, 21, Sprite.pendingPickup.x >> 8, Sprite.pendingPickup.y >> 8, Sprite.eventArgs);
            // Direction is 0 when the hero is right of the pickup and 1 otherwise.
            spawnEffect(hero.x > Sprite.pendingPickup.x ? 0 : 1);
            Sprite.pendingPickup.phase = 1;
            Sprite.pendingPickup.setFrame(Sprite.pendingPickup.frameTable[1] + 1);
            Sprite.pendingPickup = null;
            if (Sprite.carriedSprite != null && cellWidth != 11) {
                queueRemoval(Sprite.carriedSprite);
                Sprite.carriedSprite = null;
            }
            bonusCount2++;
            if (Sprite.exitSprite != null && Sprite.exitSprite.phase == 3) Sprite.closeExit();
        }
        // This counts down on every call, and input is handled only once it is zero or below and
        // phase is not 4.
        cooldown--;
        if (hero.phase != 4 && cooldown <= 0) {
            int min = hero.minJoint;
            int max = hero.maxJoint;
            if (min < max) {
                if (hero.angle > min && hero.angle >= max) min += 16;
                if (hero.angle <= min && hero.angle < max) {
                    max -= 16;
                }
            }
            hero.frameTable[35] = -1;
            if (touchHeld) {
                if ((heldKeys & 1028) != 0) {
                    hero.turnBy(1);
                    return;
                }
                if ((heldKeys & 2304) != 0) {
                    hero.turnBy(-1);
                    return;
                }
                // Each of the two opposing groups acts only when the other is not held.
                if ((heldKeys & 8256) != 0 && (heldKeys & 4112) == 0) {
                    if (min < max && hero.angle <= hero.minJoint) max = -1;
                    if (hero.angle <= max) {
                        if (!hero.onGround) {
                            hero.stance = 1;
                            return;
                        }
                        hero.stance = 0;
                        return;
                    }
                    // The quick turn needs a running timer and a summed absolute speed of at least
                    // 512.
                    if ((inputMask & 8256) != 0 && hero.timer > 0 && Math.abs(hero.velX) + Math.abs(hero.velY) >= 512) {
                        // By precedence this is (15 + angle) & 0xF, one step back on the 16-step
                        // circle; 0 wraps to 15.
                        hero.angle = 15 + hero.angle & 0xF;
                        // This parses as (256 - angle * 16) << 8; for example, angle 4 gives
                        // 49152.
                        hero.angleFine = 256 - (hero.angle << 4) << 8;
                        if (hero.onGround) {
                            hero.stance = 1;
                            return;
                        }
                        hero.frameTable[35] = hero.angle + 1 & 0xF;
                        hero.stance = 0;
                        return;
                    }
                    hero.steer(1);
                    return;
                }
                if ((heldKeys & 4112) != 0 && (heldKeys & 8256) == 0) {
                    if (min < max && hero.angle >= hero.maxJoint) min = 16;
                    if (hero.angle >= min) {
                        if (!hero.onGround) {
                            hero.stance = 1;
                            return;
                        }
                        hero.stance = 0;
                        return;
                    }
                    if ((inputMask & 4112) != 0 && hero.timer > 0 && Math.abs(hero.velX) + Math.abs(hero.velY) >= 512) {
                        // One step forward; 15 wraps to 0.
                        hero.angle = 1 + hero.angle & 0xF;
                        hero.angleFine = 256 - (hero.angle << 4) << 8;
                        if (hero.onGround) {
                            hero.stance = 1;
                            return;
                        }
                        hero.frameTable[35] = hero.angle + 15 & 0xF;
                        hero.stance = 0;
                        return;
                    }
                    hero.steer(-1);
                    return;
                }
                if ((heldKeys2 & 4112) != 0 || (heldKeys2 & 8256) != 0) {
                    if (hero.onGround) {
                        hero.turnBy(1);
                        return;
                    }
                    hero.seekAngle(hero.targetAngle);
                    return;
                }
                hero.turnBy(1);
                return;
            }
            int slot = -1;
            // Each key group maps to one of 16 direction steps, and earlier groups win when
            // several are held.
            if ((heldKeys & 8256) != 0) slot = 0;
            else if ((heldKeys & 1028) != 0) slot = 4;
            else if ((heldKeys & 4112) != 0) slot = 8;
            else if ((heldKeys & 2304) != 0) slot = 12;
            else if ((heldKeys & 2) != 0) slot = 6;
            else if ((heldKeys & 8) != 0) slot = 2;
            else if ((heldKeys & 128) != 0) slot = 10;
            else if ((heldKeys & 512) != 0) slot = 14;
            else if (heldKeys2 != 0 && !hero.onGround && hero.angle != hero.targetAngle) hero.seekAngle(hero.targetAngle);
            else if (hero.type != 123) hero.turnBy(1);
            if (slot >= 0) {
                int delta;
                // A delta of 7 to 9 out of 16 steps means the requested direction is roughly
                // opposite the current one.
                if ((Math.abs(delta = slot - hero.angle) >= 7) && (Math.abs(delta) <= 9)) {
                    hero.turnBy(-1);
                    hero.steer(0);
                    return;
                }
                if (Math.abs(delta) == 0) {
                    if (hero.type != 123) {
                        hero.turnBy(1);
                    } else if (Sprite.mode == 0 && hero.timer != 3200) {
                        hero.setTimer(3200);
                        damageTaken++;
                    }
                }
                if (Math.abs(delta) == 0) {
                    hero.steer(0);
                    return;
                }
                int dir;
                // Beyond half a turn (8 steps) the sign follows delta; otherwise it is reversed.
                if (Math.abs(delta) > 8) dir = delta >= 0 ? 1 : -1;
                else dir = -(delta >= 0 ? 1 : -1);
                // Steering happens only while the angle is still inside the joint limit on that
                // side.
                if ((dir > 0 && hero.angle > max) || (dir < 0 && hero.angle < min)) hero.steer(dir);
                else hero.steer(0);
                return;
            }
            hero.steer(0);
            return;
        }
    }

    public static int scaleDown(int a) {
        return sinValue(a);
    }

    public static int scaleUp(int a) {
        return cosValue(a);
    }

    // Draws a thick line on the wrapping 264x308 back buffer, repeating it across the wrap edges
    public static void drawWrappedLine(int tx1, int ty1, int tx2, int ty2, int w, int col) {
        // World coordinates are 8-bit fixed point scaled by 22/16 into buffer pixels; for example,
        // 4096 maps to 22.
        int camX = (-camera.x * 22 >> 4 >> 8);
        int camY = (-camera.y * 22 >> 4 >> 8);
        int x1 = ((tx1 * 22 >> 4) >> 8) - camX;
        int y1 = ((ty1 * 22 >> 4) >> 8) - camY;
        // These are the camera offsets inside the 264x308 buffer. The first pass is clipped to the
        // area right of and below them, and later passes shift by one buffer width or height.
        int aa = camX % 264;
        int bb = camY % 308;
        x1 += aa;
        y1 += bb;
        int x2 = x1 + (((tx2 - tx1) * 22 >> 4) >> 8);
        int y2 = y1 + (((ty2 - ty1) * 22 >> 4) >> 8);
        backBuffer.setColor(col);
        backBuffer.setClip(aa, bb, 264 - aa, 308 - bb);
        // Thickness comes from w passes, each moved one pixel right and half a pixel down.
        for (int i = 0; i < w; i++) backBuffer.drawLine(x1 + i, y1 + (i / 2), x2 + i, y2 + (i / 2));
        // Crossing the right edge repeats the line 264 pixels to the left, and crossing the bottom
        // as well repeats it in the corner.
        if (x1 > 264 - aa || x2 > 264 - aa) {
            backBuffer.setClip(0, bb, aa, 308 - bb);
            for (int i = 0; i < w; i++) backBuffer.drawLine((x1 + i) - 264, y1 + (i / 2), (x2 + i) - 264, y2 + (i / 2));
            if (y1 > 308 - bb || y2 > 308 - bb) {
                backBuffer.setClip(0, 0, aa, bb);
                for (int i = 0; i < w; i++) backBuffer.drawLine((x1 + i) - 264, (y1 + (i / 2)) - 308, (x2 + i) - 264, (y2 + (i / 2)) - 308);
            }
        }
        if (y1 > 308 - bb || y2 > 308 - bb) {
            backBuffer.setClip(aa, 0, 264 - aa, bb);
            for (int i = 0; i < w; i++) backBuffer.drawLine(x1 + i, (y1 + (i / 2)) - 308, x2 + i, (y2 + (i / 2)) - 308);
        }
        backBuffer.setClip(0, 0, 264, 308);
    }

    private static void spawnEffect(int dir) {
        Sprite.eventArgs[0] = dir;
        Sprite.eventArgs[1] = 2;
        Sprite.spawnedEffect = new Sprite(105, 21, hero.x >> 8, hero.y >> 8, Sprite.eventArgs);
        Sprite.spawnedEffect.effectKind = 4;
    }
}
