import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    public static int viewWidth = 176;
    public static int viewHeight = 185;
    public static int viewOffsetY;
    public static int state;
    public static int subState;

    public static SpriteSheet font;
    public static SpriteSheet largeFont;
    public static SpriteSheet tileSheet;
    public static SpriteSheet[] sheets;
    public static Sprite camera;
    public static Sprite player;

    public static int flashFrames;
    public static int alarmTimer = 0;
    public static int[] tableData;
    public static InputStream resourceStream;

    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;

    public static int tick;

    public static Graphics gfx;

    public static int savedMode;
    public static int savedStage;
    public static int savedOption;
    public static int level;
    public static int levelType;

    public static int[] levelScores = new int[14];
    public static byte[] levelFlags = new byte[14];
    public static int[] levelTypes = {
        2, 2, 2, 3, 4, 0, 0, 0, 3, 1,
        1, 5, 2
    };

    public static int tempX;
    public static int tempY;
    public static int tempWidth;
    public static int tempHeight;
    public static int tempIndex;
    public static int tempCount;

    public static int hudDirty;
    public static int bossBarDirty;
    public static int hudFrame;
    public static int letterboxSize;
    public static int letterboxState;
    public static int messageId;
    public static int messageTimer;
    public static int hudTimer;

    public static boolean healthChanged;

    public static long timerStart;
    public static long pausedTime;

    public static Sprite[] backgroundObjects;
    public static int backgroundCount;
    public static Sprite[] effects;
    public static Sprite[] actors;
    public static int actorCount;

    public static int mapWidth;
    public static int mapHeight;
    public static int lastTileIndex;

    public static short[] tileFrames;
    public static byte[] mapTiles;

    public static boolean fixedView;
    public static boolean showEffectsInFixedView;

    public static int fixedViewMode;
    public static int fixedViewX;
    public static int fixedViewY;
    public static int drawnScrollY;
    public static int drawnScrollX;

    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;

    public static int targetCameraX;
    public static int targetCameraY;
    public static int shakeX;
    public static int shakeY;

    public static boolean cameraMoved;

    public static int fadeCounter;

    private static void drawHud2() {
        gfx.setClip(0, 0, 240, 298);
        ++hudFrame;
        // Letterbox states: 1 grows to size 4 and then holds as 2, 3 shrinks to 0, and 4 grows
        // past viewHeight / 8 and then shrinks.
        if (letterboxState != 0) {
            if (letterboxState == 1) {
                ++letterboxSize;
                if (letterboxSize >= 4) {
                    letterboxState = 2;
                }
            }
            if (letterboxState == 3) {
                --letterboxSize;
                if (letterboxSize <= 0) {
                    letterboxState = 0;
                }
                // While the bars move, every upper dirty bit is set so the whole panel is
                // repainted each frame.
                hudDirty |= 0xffff0000;
            }
            if (letterboxState == 4) {
                ++letterboxSize;
                if (letterboxSize > viewHeight / 8) {
                    letterboxState = 3;
                }
                hudDirty |= 0xffff0000;
            }
            if (letterboxSize > 0) {
                // The top bar is barHeight tall and the bottom bar (barHeight - 16) / 2. At size 4
                // that is 64 and 24, with the bottom bar starting at y 161.
                int barHeight = letterboxSize * 16;
                int barY = viewHeight - (barHeight - 16) / 2;

                gfx.setColor(0);
                gfx.fillRect(0, barY, viewWidth, (barHeight - 16) / 2);

                if (barHeight > 0) {
                    gfx.fillRect(0, 0, viewWidth, barHeight);
                }
                if (letterboxState == 2) {

                    // A timer of N shows the message for N held frames, after which it rests at
                    // -1.
                    if (messageTimer >= 0) {
                        --messageTimer;
                    }
                    if (messageId != -1 && messageTimer >= 0) {
                        font.setPalette(0);
                        font.drawWrappedString(gfx, getPageText(1, 66), 50, barHeight / 2, viewWidth - 40, 6);
                        sheets[11].drawFrame(gfx, 31, 5, 1, 20);
                    }
                }
            }
        }

        if (player.type == 18954) {
            SpriteSheet hud = sheets[11];
            --hudTimer;
            // The energy bar is also repainted on frames that are multiples of 20 or 21.
            if (hudFrame % 20 == 0 || hudFrame % 21 == 0) {
                hudDirty |= 0x200000;
            }
            // panel background with grid
            if ((hudDirty & 0x10000) != 0) {
                gfx.setColor(0);
                gfx.fillRect(0, 253, 240, 45);
                gfx.setColor(1184531);
                for (int lineY = 253; lineY < 298; lineY += 8) {
                    gfx.drawLine(0, lineY, 240, lineY);
                }
                for (int lineX = 2; lineX < 240; lineX += 8) {
                    gfx.drawLine(lineX, 253, lineX, 298);
                }
                font.setPalette(0);
                if (player.attributes[5] == 1) {
                    hud.drawFrameAnchored(gfx, 1, 188, 297, 0, 0, 0);
                } else if (player.attributes[5] == 2) {
                    if (Sprite.altWeaponIcon) {
                        hud.drawFrameAnchored(gfx, 17, 188, 297, 0, 0, 0);
                    } else {
                        hud.drawFrameAnchored(gfx, 0, 188, 297, 0, 0, 0);
                    }
                    font.drawString(gfx, new StringBuffer().append("").append(player.attributes[13]).toString(), 210, 291, 36);
                } else if (player.attributes[5] == 4) {
                    hud.drawFrameAnchored(gfx, 2, 188, 297, 0, 0, 0);
                    font.drawString(gfx, new StringBuffer().append("").append(player.attributes[14]).toString(), 210, 293, 36);
                }
                hud.drawFrameAnchored(gfx, 3, 237, 298, 0, 0, 0);
                font.setPalette(0);
                font.drawString(gfx, getPageText(2, 29), 12, 264, 36);
            }
            // health bar
            if ((hudDirty & 0x20000) != 0) {
                int healthWidth;
                // Health 0..100 maps to 96 steps and then to screen scale, and any positive health
                // shows at least a sliver. At health 50 the clip is 48 * 22 >> 4 = 66, plus 1
                // pixel wide.
                if ((healthWidth = player.health * 96 / 100) == 0 && player.health > 0) {
                    healthWidth = 1;
                }
                hud.drawFrameAnchored(gfx, 8, 30, 268, 0, 0, 0);
                gfx.setClip(30, 268, (healthWidth * 22 >> 4) + 1, 15);
                hud.drawFrameAnchored(gfx, 9, 30, 268, 0, 0, 0);
                gfx.setClip(0, 0, 240, 298);
            }
            // second bar, blinking when full
            if ((hudDirty & 0x200000) != 0) {
                int energyWidth;
                if ((energyWidth = player.attributes[23] * 96 / 100) == 0 && player.attributes[23] > 0) {
                    energyWidth = 1;
                }
                // At full energy, every 20th frame shows frame 12 instead of the partial fill.
                if (hudFrame % 20 == 0 && player.attributes[23] == 100) {
                    hud.drawFrameAnchored(gfx, 10, 30, 283, 0, 0, 0);
                    hud.drawFrameAnchored(gfx, 12, 30, 283, 0, 0, 0);
                } else {
                    hud.drawFrameAnchored(gfx, 10, 30, 283, 0, 0, 0);
                    gfx.setClip(30, 283, energyWidth * 22 >> 4, 12);
                    hud.drawFrameAnchored(gfx, 11, 30, 283, 0, 0, 0);
                    gfx.setClip(0, 0, 240, 298);
                }
            }
            // boss bars on level 12
            if (level == 12 && bossBarDirty != 0 && letterboxState == 0) {
                int secondBar = Sprite.boss.attributes[30] == 1 ? 1 : 0;
                gfx.setColor(0);
                if (secondBar == 0) {
                    gfx.fillRect(0, 0, 240, 11);
                } else {
                    gfx.fillRect(0, 0, 240, 22);
                }
                font.setPalette(0);
                font.drawString(gfx, getPageText(2, 30), 3, 0, 20);
                if (secondBar != 0) {
                    font.drawString(gfx, getPageText(2, 31), 3, 11, 20);
                }
                int bossWidth;
                // The divisor is 20 while the second bar shows and 400 otherwise. Full health of
                // that size fills 135 units, which is 135 * 22 >> 4 = 185 pixels.
                if ((bossWidth = Sprite.boss.health * 135 / (secondBar != 0 ? 20 : 400)) == 0 && Sprite.boss.health > 0) {
                    bossWidth = 1;
                }
                hud.drawFrameAnchored(gfx, 16, 48, 3, 0, 0, 0);
                gfx.setClip(48, 3, bossWidth * 22 >> 4, 5);
                hud.drawFrameAnchored(gfx, 15, 48, 3, 0, 0, 0);
                if (secondBar != 0) {
                    int secondWidth;
                    if ((secondWidth = Sprite.boss.attributes[28] * 85 / 20) == 0 && Sprite.boss.attributes[28] > 0) {
                        secondWidth = 1;
                    }
                    gfx.setClip(0, 0, 240, 298);
                    hud.drawFrameAnchored(gfx, 14, 41, 14, 0, 0, 0);
                    gfx.setClip(41, 14, secondWidth * 22 >> 4, 5);
                    hud.drawFrameAnchored(gfx, 13, 41, 14, 0, 0, 0);
                }
                gfx.setClip(0, 0, 240, 298);
                bossBarDirty = 0;
            }
            // All flags are cleared after a draw. A health change during the frame marks only the
            // health bar for the next one.
            hudDirty = 0;
            if (healthChanged) {
                hudDirty |= 0x20000;
                healthChanged = false;
            }
        } else if (player.type == 100) {
            SpriteSheet hud;
            (hud = sheets[19]).drawFrameClipped(gfx, 0, tick % 22, 64, 298, 0, 0, 0);
            gfx.setColor(0);
            gfx.fillRect(22, 287, 148, 11);
            // Health 100 opens the full 148-pixel bar.
            gfx.setClip(22, 287, 148 * player.health / 100, 11);
            hud.drawFrameClipped(gfx, 1, tick % 7, 13, 298, 0, 0, 0);
            gfx.setClip(0, 0, 240, 298);
            hud.drawFrameAnchored(gfx, 0, 0, 298, 0, 0, 0);
            font.setPalette(0);
            font.drawString(gfx, Integer.toString(player.health), 209, 307, 17);
            hud.drawFrameAnchored(gfx, 33, 240, 298, 0, 0, 0);
        } else if (player.type == 123) {
            gfx.setColor(0);
            gfx.fillRect(22, 287, 148, 11);
            SpriteSheet hud;
            (hud = sheets[19]).drawFrameAnchored(gfx, 20, 0, 298, 0, 0, 0);
            if (player.health > 0) {
                // The frame drops by one for each 20 health: 100 gives 21, 20 to 39 gives 25, and
                // 1 to 19 gives 26.
                hud.drawFrameAnchored(gfx, 26 - player.health / 20, 0, 298, 0, 0, 0);
            }
            // Max speed 3200 selects icon 0, 2800 icon 2, and anything else icon 3.
            int speedIcon = player.maxSpeed == 3200 ? 0 : player.maxSpeed == 2800 ? 2 : 3;
            hud.drawFrameAnchored(gfx, 26 + speedIcon, 18, 298, 0, 0, 0);
            font.setPalette(0);
            font.drawString(gfx, Integer.toString(player.health), 85, 309, 17);
            if (Sprite.rival != null && Sprite.rivalActive) {
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 11);
                font.setPalette(0);
                font.drawString(gfx, getPageText(2, 30), 3, 0, 20);
                int rivalWidth = Sprite.rival.health * 135 / 100;
                hud.drawFrameAnchored(gfx, 32, 48, 3, 0, 0, 0);
                gfx.setClip(48, 3, rivalWidth * 22 >> 4, 5);
                hud.drawFrameAnchored(gfx, 31, 48, 3, 0, 0, 0);
                gfx.setClip(0, 0, 240, 298);
            }
            hud.drawFrameAnchored(gfx, 33, 240, 298, 0, 0, 0);
        }
        // 15 second countdown
        if (player.type == 123 && Sprite.rivalState == 0 && Sprite.rivalActive) {
            int secondsLeft;
            // Time spent paused is subtracted, and the count runs from 15 down to 1. For example,
            // 14,500 ms elapsed shows 1, and at 15 s the player moves to state 6.
            if ((secondsLeft = 15 - (int) (System.currentTimeMillis() - timerStart - pausedTime) / 1000) > 0) {
                font.setPalette(0);
                font.drawString(gfx, new StringBuffer().append("").append(secondsLeft).toString(), 123, 16, 17);
                return;
            }
            player.setState(6);
        }
    }

    private static void drawTile(Graphics graphics, int index, int x, int y) {
        // Indexes outside 0..lastTileIndex draw nothing.
        if (index >= 0 && index <= lastTileIndex) {
            int tile;
            // in level types 0, 1, 3 and 5 the top bit of a tile is a transform flag
            if (levelType != 3 && levelType != 0 && levelType != 1 && levelType != 5) {
                tile = mapTiles[index] & 0xff;
            } else {
                tile = mapTiles[index] & 0x7f;
            }
            if (tile >= 0 && tile != 255) {
                int transform = 0;
                if ((levelType == 3 || levelType == 0 || levelType == 1 || levelType == 5) && (mapTiles[index] & 0x80) != 0) {
                    transform = 1;
                }
                // A tileFrames entry of -1 also draws nothing.
                if (tileFrames[tile] != -1) {
                    tileSheet.drawFrame(graphics, tileFrames[tile], x, y, transform);
                }
            }
        }
    }

    private static void updateClip() {
        int top = 0;
        int width = viewWidth;
        int height = viewHeight - 6;
        // In fixed view mode 0 the clip starts at y 72, and its height is capped so it ends at
        // 226.
        if (fixedView && fixedViewMode == 0) {
            top = 72;
            if (72 + height > 226) {
                height = 154;
            }
        }
        if (letterboxSize > 0) {
            if (clipY < letterboxSize * 8) {
                clipY = letterboxSize * 8;
            }
            if (clipY + clipHeight > viewHeight - letterboxSize * 8) {
                clipHeight = viewHeight - letterboxSize * 8 - clipY;
            }
        }
        clipX = 0;
        clipY = top;
        clipWidth = width;
        clipHeight = height;
    }

    private static void drawWorld() {
        // Camera offsets are zero or negative. The limit is the map size minus one view, shifted
        // to fixed point. The view is 176 * 16 / 22 = 128 world pixels wide, so mapWidth 40 gives
        // -(640 - 128) << 8 = -131072.
        int minX = -(mapWidth * 16 - (viewWidth << 4) / 22 << 8);
        // With viewHeight 185 the view is 134 world pixels high, because the division truncates.
        int minY = -(mapHeight * 16 - (viewHeight << 4) / 22 << 8);
        if (fixedView) {
            camera.x = fixedViewX;
            camera.y = fixedViewY;
        } else {
            if (targetCameraX > 0) {
                targetCameraX = 0;
            }
            if (targetCameraX < minX) {
                targetCameraX = minX;
            }
            if (targetCameraY > 0) {
                targetCameraY = 0;
            }
            if (targetCameraY < minY) {
                targetCameraY = minY;
            }
            // ease the camera towards its target
            if (player.type != 100 && player.type != 123) {
                camera.x = 3 * camera.x + targetCameraX >> 2;
                camera.y = 3 * camera.y + targetCameraY >> 2;
            } else if (player.cameraLag) {
                camera.x = 3 * camera.x + targetCameraX >> 2;
                camera.y = 3 * camera.y + targetCameraY >> 2;
            } else {
                // Moves half the remaining distance each frame, so this camera settles faster.
                camera.x = camera.x + targetCameraX >> 1;
                camera.y = camera.y + targetCameraY >> 1;
            }
            // screen shake
            if (shakeX > 0) {
                camera.x += shakeX % 4 == 0 ? shakeX << 7 : -(shakeX << 7);
                shakeX -= 2;
            }
            if (shakeY > 0) {
                camera.y += shakeY % 4 == 0 ? shakeY << 7 : -(shakeY << 7);
                shakeY -= 2;
            }
        }
        // snap the camera to whole screen pixels
        camera.x = camera.x * 22 >> 4;
        camera.x &= ~0xff;
        camera.x = (camera.x << 4) / 22;
        camera.y = camera.y * 22 >> 4;
        camera.y &= ~0xff;
        camera.y = (camera.y << 4) / 22;
        // The map limits are snapped the same way, so clamping after the snap cannot leave the
        // camera between screen pixels.
        int minCameraX = ((minX * 22 >> 4 & ~0xff) << 4) / 22;
        int minCameraY = ((minY * 22 >> 4 & ~0xff) << 4) / 22;
        if (camera.x > 0) {
            camera.x = 0;
        }
        if (camera.x < minCameraX) {
            camera.x = minCameraX;
        }
        if (camera.y > 0) {
            camera.y = 0;
        }
        if (camera.y < minCameraY) {
            camera.y = minCameraY;
        }
        updateClip();
        camera.viewBounds[0] = -camera.x;
        camera.viewBounds[1] = -camera.y;
        // Visible world rectangle in fixed point, from the negated camera offset plus one view
        // size.
        camera.viewBounds[2] = -camera.x + ((viewWidth << 4) / 22 << 8);
        camera.viewBounds[3] = -camera.y + ((viewHeight << 4) / 22 << 8);
        // A region one view width to each side of the player and half a view height above and
        // below.
        camera.attributes[0] = player.x - ((viewWidth << 4) / 22 << 8);
        camera.attributes[1] = player.y - ((viewHeight << 4) / 22 << 7);
        camera.attributes[2] = player.x + ((viewWidth << 4) / 22 << 8);
        camera.attributes[3] = player.y + ((viewHeight << 4) / 22 << 7);
        // Background objects and effects recompute screen positions only when the scroll differs
        // from what the map last drew. Actors are refreshed every frame.
        cameraMoved = camera.x >> 8 != -drawnScrollX || camera.y >> 8 != -drawnScrollY;
        // In fixed view with level types 3, 4 and 5, sprites are neither repositioned nor drawn.
        if (!fixedView || levelType != 3 && levelType != 4 && levelType != 5) {
            if (cameraMoved) {
                for (int i = 0; i < backgroundCount; i++) {
                    Sprite sprite;
                    (sprite = backgroundObjects[i]).updateScreenPosition();
                }
            }
            if (cameraMoved) {
                // The effects array is walked to a fixed 96 slots, so it must hold at least 96.
                // Empty slots are null.
                for (int i = 0; i < 96; i++) {
                    Sprite sprite;
                    if ((sprite = effects[i]) != null) {
                        sprite.updateScreenPosition();
                    }
                }
            }
            for (int i = 0; i < actorCount; i++) {
                Sprite sprite;
                (sprite = actors[i]).updateScreenPosition();
            }
        }
        scrollMap(-(camera.x >> 8), -(camera.y >> 8) - (viewOffsetY >> 8));
        drawMap();
        gfx.setClip(clipX, clipY, clipWidth, clipHeight);
        if (level == 6) {
            drawLevelBackdrop(gfx);
        }
        // A flash fills the view white and returns early. Sprites, the alarm and the fade are
        // skipped, and fadeCounter does not advance on these frames.
        if (flashFrames > 0) {
            flashFrames--;
            gfx.setColor(16777215);
            gfx.fillRect(clipX, clipY, clipWidth, clipHeight);
            return;
        }
        if (!fixedView || levelType != 3 && levelType != 4 && levelType != 5) {
            for (int i = 0; i < backgroundCount; i++) {
                Sprite sprite;
                if ((sprite = backgroundObjects[i]).isVisible(4)) {
                    sprite.draw(gfx);
                }
            }
            for (int i = 0; i < 96; i++) {
                Sprite sprite;
                // Sprites with the top flag bit set are drawn even when they fail the visibility
                // test.
                if ((sprite = effects[i]) != null && ((sprite.flags & 0x80000000) != 0 || sprite.isVisible(4))
                        && (!fixedView || showEffectsInFixedView)) {
                    sprite.draw(gfx);
                }
            }
            // actors are drawn layer by layer
            for (int layer = 1; layer <= 4; layer++) {
                for (int i = 0; i < actorCount; i++) {
                    Sprite sprite;
                    if ((sprite = actors[i]).layer == layer && ((sprite.flags & 0x80000000) != 0 || sprite.isVisible(4))
                            && (!Sprite.drawOverFade || sprite.type != 18954 && sprite.type != 19211 && sprite.type != 7
                                    && sprite.type != 8 && sprite.type != 19224)) {
                        sprite.draw(gfx);
                    }
                }
            }
        }
        if (fixedView) {
            drawFixedViewLayer();
        }
        // The count shows alarmTimer / 10, and the red border is drawn only on even values, so it
        // blinks as the timer changes.
        if (alarmTimer > 0) {
            gfx.setColor(0);
            gfx.fillRect(0, 0, viewWidth, 20);
            largeFont.setPalette(0);
            largeFont.drawString(gfx, new StringBuffer().append(alarmTimer / 10).append("").toString(), viewWidth / 2, 10, 3);
            if (alarmTimer % 2 == 0) {
                gfx.setColor(16711680);
                gfx.drawRect(0, 0, viewWidth - 1, viewHeight - 1);
                gfx.drawRect(1, 1, viewWidth - 3, viewHeight - 3);
            }
        }
        if (fadeCounter != 0) {
            drawFade();
        }
    }

    private static void drawFade() {
        // Starting at the camera's offset within 8 keeps the lines fixed to the world as it
        // scrolls. With a negative camera the start can be negative, which just begins above the
        // view.
        int lineY = (camera.y >> 8) % 8;
        gfx.setClip(0, 0, viewWidth, viewHeight);
        // the line spacing gets denser with each step
        if (fadeLevel(fadeCounter) == 1) {
            for (; lineY < viewHeight; lineY += 8) {
                gfx.setColor(9252911);
                gfx.drawLine(0, lineY, viewWidth, lineY);
            }
        } else if (fadeLevel(fadeCounter) == 2) {
            for (; lineY < viewHeight; lineY += 4) {
                gfx.setColor(7675227);
                gfx.drawLine(0, lineY, viewWidth, lineY);
            }
        } else if (fadeLevel(fadeCounter) == 3) {
            for (; lineY < viewHeight; lineY += 2) {
                gfx.setColor(7675227);
                gfx.drawLine(0, lineY, viewWidth, lineY);
            }
        } else if (fadeLevel(fadeCounter) == 4) {
            for (; lineY < viewHeight; lineY += 2) {
                gfx.setColor(9448516);
                gfx.drawLine(0, lineY, viewWidth, lineY);
            }
        } else if (fadeCounter > 4) {
            for (; lineY < viewHeight; lineY += 2) {
                gfx.setColor(13717251);
                gfx.drawLine(0, lineY, viewWidth, lineY);
            }
        }
        if (Sprite.drawOverFade) {
            // These types are drawn after the fade lines so they stay above them. Only layers 2
            // and 3 are covered.
            for (int layer = 2; layer <= 3; layer++) {
                for (int i = 0; i < actorCount; i++) {
                    Sprite sprite;
                    if ((sprite = actors[i]).layer == layer && ((sprite.flags & 0x80000000) != 0 || sprite.isVisible(4))
                            && (sprite.type == 18954 || sprite.type == 19211 || sprite.type == 19224
                                    || sprite.type == 1042 || sprite.type == 7 || sprite.type == 8)) {
                        sprite.draw(gfx);
                    }
                }
            }
        }
        // A negative counter counts up each frame. Reaching zero ends the fade, since drawWorld
        // calls this only while the counter is nonzero, and marks the whole HUD for redraw.
        fadeCounter++;
        if (fadeCounter == 0) {
            hudDirty = -1;
        }
    }

    /**
     * One record in store "DIEH" holds settings and progress. Only the first record is read or
     * overwritten, and a new one is added when the store is empty. Any exception is swallowed, so
     * a failed load can leave fields partly updated.
     */
    private static void accessSaveData(boolean save) {
        RecordStore store = null;
        try {
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore("DIEH", true))
                    .enumerateRecords(null, null, false);
            if (save) {
                // Layout: 0 sound, 3 vibration, 4..7 an int written as 0, 8 mode, 9 level, 10
                // stage, 11 option, 12..63 thirteen 4-byte scores, 64..76 thirteen flags. The rest
                // stays zero. Loading reads at these fixed offsets, so writeInt must advance by
                // four.
                byte[] data = new byte[168];
                data[0] = soundEnabled ? (byte) 1 : (byte) 0;
                data[3] = vibrationEnabled ? (byte) 1 : (byte) 0;
                int offset = writeInt(data, 4, 0);
                // Stored as single bytes, so values above 255 do not survive. Loading reads them
                // back unsigned.
                data[offset++] = (byte) savedMode;
                data[offset++] = (byte) level;
                data[offset++] = (byte) savedStage;
                data[offset++] = (byte) savedOption;
                // Only 13 of the 14 score and flag slots are saved.
                for (int i = 0; i < 13; i++) {
                    offset = writeInt(data, offset, levelScores[i]);
                }
                for (int i = 0; i < 13; i++) {
                    data[offset++] = levelFlags[i];
                }
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else if (enumeration.hasNextElement()) {
                byte[] record = store.getRecord(enumeration.nextRecordId());
                soundEnabled = record[0] != 0;
                vibrationEnabled = record[3] != 0;
                savedMode = record[8] & 0xff;
                level = record[9] & 0xff;
                savedStage = record[10] & 0xff;
                savedOption = record[11] & 0xff;
                // levelTypes has 13 entries, so a stored level above 12 throws here and the rest
                // of the load is skipped.
                levelType = levelTypes[level];
                int offset = 12;
                for (int i = 0; i < 13; i++) {
                    levelScores[i] = readInt(record, offset);
                    offset += 4;
                }
                for (int i = 0; i < 13; i++) {
                    levelFlags[i] = record[offset++];
                }
            }
            enumeration.destroy();
        } catch (Exception e) {}
        // Closed in its own try so the store is closed even when reading or writing failed.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        System.gc();
    }
}
