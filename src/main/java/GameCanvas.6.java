import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Minigame section of the game canvas: the path-drawing and region-claiming logic,
// the per-frame gameplay and render updates, and minigame setup.
public final class GameCanvas extends Canvas implements Runnable {
    public static int screenHeight = 185;
    public static int frameCounter;
    public static int frameCounter2 = 0;
    public static SpriteSheet backgroundSprite;
    public static SpriteSheet fontTitle;
    public static SpriteSheet aboutSprite;
    public static Sprite camera;
    public static Sprite hero;
    public static String[] mediaTypes = { "", "audio/x-wav", "audio/midi" };
    public static Graphics screenGraphics;
    public static int flags = 0;
    public static boolean actionLocked = false;
    public static boolean dragging = false;
    public static int dragStartX;
    public static int dragStartY;
    public static int gridWidth;
    public static int difficulty2;
    public static int cellWidth;
    public static int bonusTimer;
    public static int bonusCount;
    public static int comboCount;
    public static int bonusTotal;
    public static int bonusCount2;
    public static int keyHeld;
    public static SpriteSheet tileSprites;
    public static int blinkTimer;
    public static int flashTimer2;
    public static int flashDir;
    public static int levelIndex;
    public static boolean gameStarted;
    public static boolean active;
    public static int cooldownTimer;
    public static Sprite cursorActor;
    public static Sprite marker;
    public static Sprite activeSprite;
    public static int mapOriginX;
    public static int mapOriginY;
    public static int lastX;
    public static int lastY;
    public static int exitCount;
    public static boolean drawingPath;
    public static boolean highlightTiles;
    public static boolean playerDied;
    public static boolean turnPending;
    public static boolean canTurn;
    public static boolean clipPending;
    public static boolean firstRun;
    public static int gridWidth2;
    public static int gridHeight;
    public static int bonusScore;
    public static int lastSlotIndex;
    public static int percentCovered;
    public static int markerCount;
    public static int claimedCells;
    public static int[][] enemyData;
    public static int[][] pathCache;
    public static int[][][] gridCells;
    public static int[][][] regionBuffers;
    public static int regionSize;
    public static int speedBoost;
    public static int hoverIndex;
    public static int moveDirection;
    public static boolean hudDrawn;
    public static boolean fontLoaded;
    public static Image backgroundImage;
    public static int inputMask;
    public static int activeKeys;

    /**
     * Decides whether the flood fill may step from cell (x1,y1) into neighbour (x2,y2). It refuses
     * a neighbour whose stored pixel corner is (0,0), one already claimed, one already recorded in
     * either region buffer (this is the visited check), and one separated from (x1,y1) by the path
     * being closed.
     */
    private static boolean isPassable(int x1, int y1, int x2, int y2) {
        int px1 = gridCells[x1][y1][0];
        int py1 = gridCells[x1][y1][1];
        int px2 = gridCells[x2][y2][0];
        int py2 = gridCells[x2][y2][1];
        int found = -1;
        int maxPx = px1 > px2 ? px1 : px2;
        int maxPy = py1 > py2 ? py1 : py2;
        if (gridCells[x2][y2][0] == 0 && gridCells[x2][y2][1] == 0 || gridCells[x2][y2][2] == 1) {
            return false;
        }
        for (int region = 0; region < regionBuffers.length; ++region) {
            for (int cell = 0; cell < regionBuffers[region].length; ++cell) {
                if (regionBuffers[region][cell][0] == x2 && regionBuffers[region][cell][1] == y2) {
                    return false;
                }
            }
        }
        // Vertical neighbours share a horizontal edge from px1 - 22 to px1 at y = maxPy. That edge
        // is a wall only when two consecutive points of the current path lie on it. Only the first
        // match is remembered, so a later non-adjacent match does not block.
        if (px1 == px2) {
            for (int pathIndex = lastSlotIndex; pathIndex < bonusScore; ++pathIndex) {
                if ((pathCache[pathIndex][0] != px1 && pathCache[pathIndex][0] - 22 != px1)
                        || pathCache[pathIndex][1] != maxPy) {
                    continue;
                }
                if (found == -1) {
                    found = pathIndex;
                    continue;
                }
                if (pathIndex != found + 1) {
                    continue;
                }
                return false;
            }
        } else {
            // Same test for horizontal neighbours, whose shared edge runs from py1 - 22 to py1 at
            // x = maxPx.
            for (int pathIndex = lastSlotIndex; pathIndex < bonusScore; ++pathIndex) {
                if ((pathCache[pathIndex][1] != py1 && pathCache[pathIndex][1] - 22 != py1)
                        || pathCache[pathIndex][0] != maxPx) {
                    continue;
                }
                if (found == -1) {
                    found = pathIndex;
                    continue;
                }
                if (pathIndex != found + 1) {
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Recursive fill trying left, right, up, down in that order. Each accepted cell is appended at
     * regionSize before recursing, so recursion depth grows with region size. Each region buffer
     * holds 100 cells.
     */
    private static void fillRegion(int x, int y, int region) {
        if (x > 0 && isPassable(x, y, x - 1, y)) {
            regionBuffers[region][regionSize][0] = x - 1;
            regionBuffers[region][regionSize][1] = y;
            ++regionSize;
            fillRegion(x - 1, y, region);
        }
        if (x < gridWidth2 - 1 && isPassable(x, y, x + 1, y)) {
            regionBuffers[region][regionSize][0] = x + 1;
            regionBuffers[region][regionSize][1] = y;
            ++regionSize;
            fillRegion(x + 1, y, region);
        }
        if (y > 0 && isPassable(x, y, x, y - 1)) {
            regionBuffers[region][regionSize][0] = x;
            regionBuffers[region][regionSize][1] = y - 1;
            ++regionSize;
            fillRegion(x, y - 1, region);
        }
        if (y < gridHeight - 1 && isPassable(x, y, x, y + 1)) {
            regionBuffers[region][regionSize][0] = x;
            regionBuffers[region][regionSize][1] = y + 1;
            ++regionSize;
            fillRegion(x, y + 1, region);
        }
    }

    /**
     * Closes the area cut off by the path that starts at lastSlotIndex. The cells on either side
     * of its first segment seed two flood fills. The smaller side is claimed and the larger stays
     * open, and on equal sizes region 1 is claimed.
     */
    private static void claimRegion() {
        int ax = 0;
        int ay = 0;
        int bx = 0;
        int by = 0;
        int size0 = -1;
        int size1 = -1;
        // For a vertical first segment the seeds are the cell cornered at its upper end point and
        // the cell 22 pixels left of it. For a horizontal one they are the cell at its left end
        // point and the cell 22 pixels above.
        if (pathCache[lastSlotIndex][0] == pathCache[lastSlotIndex + 1][0]) {
            if (pathCache[lastSlotIndex][1] < pathCache[lastSlotIndex + 1][1]) {
                ax = pathCache[lastSlotIndex][0];
                ay = pathCache[lastSlotIndex][1];
                bx = pathCache[lastSlotIndex][0] - 22;
                by = pathCache[lastSlotIndex][1];
            } else {
                ax = pathCache[lastSlotIndex + 1][0];
                ay = pathCache[lastSlotIndex + 1][1];
                bx = pathCache[lastSlotIndex + 1][0] - 22;
                by = pathCache[lastSlotIndex + 1][1];
            }
        } else if (pathCache[lastSlotIndex][1] == pathCache[lastSlotIndex + 1][1]) {
            if (pathCache[lastSlotIndex][0] < pathCache[lastSlotIndex + 1][0]) {
                ax = pathCache[lastSlotIndex][0];
                ay = pathCache[lastSlotIndex][1];
                bx = pathCache[lastSlotIndex][0];
                by = pathCache[lastSlotIndex][1] - 22;
            } else {
                ax = pathCache[lastSlotIndex + 1][0];
                ay = pathCache[lastSlotIndex + 1][1];
                bx = pathCache[lastSlotIndex + 1][0];
                by = pathCache[lastSlotIndex + 1][1] - 22;
            }
        }
        // Slot 0 of each buffer holds the seed, so counting starts at 1 and is reset to 1 between
        // the two regions.
        regionSize = 0;
        for (int gx = 0; gx < gridCells.length; ++gx) {
            for (int gy = 0; gy < gridCells[gx].length; ++gy) {
                if (gridCells[gx][gy][0] == 0 || gridCells[gx][gy][1] == 0) {
                    continue;
                }
                if (gridCells[gx][gy][0] == ax && gridCells[gx][gy][1] == ay) {
                    regionBuffers[0][0][0] = gx;
                    regionBuffers[0][0][1] = gy;
                    continue;
                }
                if (gridCells[gx][gy][0] != bx || gridCells[gx][gy][1] != by) {
                    continue;
                }
                regionBuffers[1][0][0] = gx;
                regionBuffers[1][0][1] = gy;
            }
        }
        ++regionSize;
        for (int r = 0; r < regionBuffers.length; ++r) {
            fillRegion(regionBuffers[r][0][0], regionBuffers[r][0][1], r);
            if (size0 == -1) {
                size0 = regionSize;
            } else {
                size1 = regionSize;
            }
            regionSize = 1;
        }
        if (size0 < size1) {
            claimedCells += size0;
        } else {
            claimedCells += size1;
        }
        for (int k = 0; k < ((size0 < size1) ? size0 : size1); ++k) {
            if (size0 < size1) {
                gridCells[regionBuffers[0][k][0]][regionBuffers[0][k][1]][2] = 1;
            } else {
                gridCells[regionBuffers[1][k][0]][regionBuffers[1][k][1]][2] = 1;
            }
        }
        // Enemies inside a claimed cell, tested against the rectangle px..px+22, py..py+22, are
        // removed (field 8 = -1) and play the marker animation where they stood.
        for (int enemy = 0; enemy < enemyData.length; ++enemy) {
            int ex = enemyData[enemy][0];
            int ey = enemyData[enemy][1];
            int slot;
            if ((slot = enemyData[enemy][8]) != -1) {
                if (size0 < size1) {
                    for (int k = 0; k < size0; ++k) {
                        if (Sprite.overlaps(ex, ey,
                                gridCells[regionBuffers[0][k][0]][regionBuffers[0][k][1]][0],
                                gridCells[regionBuffers[0][k][0]][regionBuffers[0][k][1]][0] + 22,
                                gridCells[regionBuffers[0][k][0]][regionBuffers[0][k][1]][1],
                                gridCells[regionBuffers[0][k][0]][regionBuffers[0][k][1]][1] + 22)) {
                            enemyData[enemy][8] = -1;
                            startAnimation(marker, 1, enemyData[enemy][0], enemyData[enemy][1]);
                        }
                    }
                } else {
                    for (int k = 0; k < size1; ++k) {
                        if (Sprite.overlaps(ex, ey,
                                gridCells[regionBuffers[1][k][0]][regionBuffers[1][k][1]][0],
                                gridCells[regionBuffers[1][k][0]][regionBuffers[1][k][1]][0] + 22,
                                gridCells[regionBuffers[1][k][0]][regionBuffers[1][k][1]][1],
                                gridCells[regionBuffers[1][k][0]][regionBuffers[1][k][1]][1] + 22)) {
                            enemyData[enemy][8] = -1;
                            startAnimation(marker, 1, enemyData[enemy][0], enemyData[enemy][1]);
                        }
                    }
                }
            }
        }
        // Zeroing the buffers afterwards is required because isPassable treats every stored entry
        // as already visited. Leftovers would wall off cells during the next claim.
        for (int gx = 0; gx < regionBuffers.length; ++gx) {
            for (int gy = 0; gy < regionBuffers[gx].length; ++gy) {
                regionBuffers[gx][gy][0] = 0;
                regionBuffers[gx][gy][1] = 0;
            }
        }
    }

    /**
     * Runs once after each step. The four samples one pixel diagonally around the new vertex tell
     * which surrounding cells are blocked. Direction codes match the moves in renderFrame: 4 left,
     * 6 right, 2 up, 8 down.
     */
    private static void updatePlayerPath() {
        int turned = 0;
        int touching = 0;
        boolean topLeft = isBlocked(mapOriginX - 1, mapOriginY - 1);
        boolean bottomLeft = isBlocked(mapOriginX - 1, mapOriginY + 1);
        boolean topRight = isBlocked(mapOriginX + 1, mapOriginY - 1);
        boolean bottomRight = isBlocked(mapOriginX + 1, mapOriginY + 1);
        // A path starts when both cells beside the edge just walked are open, meaning the player
        // has left the border. The vertex before the step (lastX, lastY) becomes the path's first
        // point.
        if (((moveDirection == 4 && !topRight && !bottomRight) || (moveDirection == 6 && !topLeft && !bottomLeft)
                || (moveDirection == 2 && !bottomLeft && !bottomRight)
                || (moveDirection == 8 && !topLeft && !topRight)) && !drawingPath && !playerDied) {
            turned = 1;
            drawingPath = true;
            moveDirection = -1;
        }
        // Any blocked cell around the new vertex means the path has reached the border again.
        if (drawingPath && (topLeft || bottomLeft || topRight || bottomRight)) {
            touching = 1;
        }
        if (drawingPath) {
            if (turned != 0) {
                lastSlotIndex = bonusScore;
                pathCache[bonusScore][0] = lastX;
                pathCache[bonusScore][1] = lastY;
                ++bonusScore;
            }
            if (drawingPath && touching == 0) {
                pathCache[bonusScore][0] = mapOriginX;
                pathCache[bonusScore][1] = mapOriginY;
                ++bonusScore;
            }
            // The end point gets 1 in field 2 so rendering draws no line from it to the next
            // path's first point. lastSlotIndex then moves past it so the next path starts fresh.
            if (touching != 0) {
                pathCache[bonusScore][0] = mapOriginX;
                pathCache[bonusScore][1] = mapOriginY;
                pathCache[bonusScore][2] = 1;
                ++bonusScore;
                claimRegion();
                drawingPath = false;
                clipPending = true;
                lastSlotIndex = bonusScore;
            }
            turnPending = false;
        }
    }

    private static void updateGameplay() {
        if (dragging) {
            int dir;
            if (mapOriginY >= dragStartY - 5 && mapOriginY <= dragStartY + 5) {
                // dragStart holds the touch target, and integer division by 22 truncates toward
                // zero. Example: player at 40, target 90 gives (40 - 90) / 22 = -2, and mask
                // 0x2040 moves right. At 84 the result is 0 and the drag ends.
                if ((dir = (mapOriginX - dragStartX) / 22) < 0) {
                    activeKeys = 8256;
                } else if (dir > 0) {
                    activeKeys = 4112;
                } else if (dir == 0 && dragging) {
                    dragStartX = mapOriginX;
                    dragging = false;
                    activeKeys = 0;
                }
            }
            // The vertical case runs after the horizontal one, so its mask wins when both axes are
            // within 5 pixels.
            if (mapOriginX >= dragStartX - 5 && mapOriginX <= dragStartX + 5) {
                if ((dir = (mapOriginY - dragStartY) / 22) < 0) {
                    activeKeys = 2304;
                } else if (dir > 0) {
                    activeKeys = 1028;
                } else if (dir == 0 && dragging) {
                    dragging = false;
                    dragStartY = mapOriginY;
                    activeKeys = 0;
                }
            }
        }
        if (playerDied) {
            activeKeys = 0;
            dragStartX = 0;
            dragStartY = 0;
        }
        if (!hudDrawn) {
            addButton(180, 285, 60, 13, 8);
            hudDrawn = true;
        }
        int key;
        // Key 8 sets bit 0x8000, which renderFrame reads to leave the minigame.
        if ((key = consumePressed()) == 8) {
            actionLocked = false;
            inputMask = 32768;
        }
        int turned = 0;
        // enemyData rows: 0 x, 1 y, 2 sprite frame, 3 step, 4 to 7 bounds or heading, 8 kind,
        // where -1 means removed.
        for (int enemy = 0; enemy < enemyData.length; ++enemy) {
            int ex = enemyData[enemy][0];
            int ey = enemyData[enemy][1];
            int frame = enemyData[enemy][2];
            int step = enemyData[enemy][3];
            int mode = enemyData[enemy][4];
            int boundA = enemyData[enemy][5];
            int boundB = enemyData[enemy][6];
            int boundC = enemyData[enemy][7];
            int kind;
            if ((kind = enemyData[enemy][8]) != -1) {
                if ((levelIndex != 0 || speedBoost != 0) && gameStarted) {
                    if (kind == 1) {
                        // Kind 1 bounces inside a box: x between fields 4 and 5, y between fields
                        // 6 and 7. An axis whose two bounds are equal does not move. Leaving the
                        // box or touching a blocked pixel reverses the step.
                        if (mode != boundA && ((ex += step) < mode || ex > boundA)) {
                            turned = 1;
                        }
                        if (boundB != boundC && ((ey += step) < boundB || ey > boundC)) {
                            turned = 1;
                        }
                        if (isBlocked(ex, ey)) {
                            turned = 1;
                        }
                        // Contact means both coordinates are within 9 pixels of the player.
                        // exitCount keeps blinkTimer so the respawn can wait 20 ticks.
                        if (!playerDied && hoverIndex >= 0 && ex > mapOriginX - 10 && ex < mapOriginX + 10
                                && ey > mapOriginY - 10 && ey < mapOriginY + 10) {
                            playerDied = true;
                            startAnimation(cursorActor, 0, mapOriginX, mapOriginY + 0);
                            exitCount = blinkTimer;
                        }
                        if (drawingPath && !playerDied && hoverIndex >= 0) {
                            // Touching any segment of the unfinished path also kills the player.
                            // The test needs exact equality on the segment's fixed coordinate.
                            for (int pathIndex = lastSlotIndex; pathIndex < bonusScore; ++pathIndex) {
                                if (pathCache[pathIndex][0] == pathCache[pathIndex + 1][0]) {
                                    if (ex == pathCache[pathIndex][0]
                                            && ey >= ((pathCache[pathIndex][1] < pathCache[pathIndex
                                                    + 1][1]) ? pathCache[pathIndex][1] : pathCache[pathIndex
                                                            + 1][1])
                                            && ey <= ((pathCache[pathIndex][1] > pathCache[pathIndex
                                                    + 1][1]) ? pathCache[pathIndex][1] : pathCache[pathIndex
                                                            + 1][1])) {
                                        playerDied = true;
                                        startAnimation(cursorActor, 0, mapOriginX, mapOriginY + 0);
                                        exitCount = blinkTimer;
                                        drawingPath = false;
                                    }
                                } else if (pathCache[pathIndex][1] == pathCache[pathIndex + 1][1]
                                        && ey == pathCache[pathIndex][1]
                                        && ex >= ((pathCache[pathIndex][0] < pathCache[pathIndex
                                                + 1][0]) ? pathCache[pathIndex][0] : pathCache[pathIndex + 1][0])
                                        && ex <= ((pathCache[pathIndex][0] > pathCache[pathIndex
                                                + 1][0]) ? pathCache[pathIndex][0] : pathCache[pathIndex + 1][0])) {
                                    playerDied = true;
                                    startAnimation(cursorActor, 0, mapOriginX, mapOriginY + 0);
                                    exitCount = blinkTimer;
                                    drawingPath = false;
                                }
                            }
                        }
                        // Reversing also undoes this frame's move. Example: x 100, step 2, upper
                        // bound 100 sends x to 102, then step becomes -2 and x returns to 100.
                        if (turned != 0) {
                            turned = 0;
                            int reverse = 0 - step;
                            enemyData[enemy][3] = reverse;
                            if (mode != boundA) {
                                ex += reverse;
                            }
                            if (boundB != boundC) {
                                ey += reverse;
                            }
                        }
                        enemyData[enemy][0] = ex;
                        enemyData[enemy][1] = ey;
                    } else if (kind == 2) {
                        boolean topLeft = isBlocked(ex - 1, ey - 1);
                        boolean bottomLeft = isBlocked(ex - 1, ey + 1);
                        boolean topRight = isBlocked(ex + 1, ey - 1);
                        boolean bottomRight = isBlocked(ex + 1, ey + 1);
                        if (topLeft && bottomLeft && topRight && bottomRight) {
                            enemyData[enemy][8] = -1;
                            continue;
                        }
                        if (mode == 2) {
                            if ((topLeft && !topRight) || (!topLeft && topRight)) {
                                ey -= step;
                            } else if ((topLeft && !bottomLeft) || (!topLeft && bottomLeft)) {
                                mode = 4;
                                ex -= step;
                            } else if ((topRight && !bottomRight) || (!topRight && bottomRight)) {
                                mode = 6;
                                ex += step;
                            }
                        } else if (mode == 8) {
                            if ((bottomLeft && !bottomRight) || (!bottomLeft && bottomRight)) {
                                ey += step;
                            } else if ((topLeft && !bottomLeft) || (!topLeft && bottomLeft)) {
                                mode = 4;
                                ex -= step;
                            } else if ((topRight && !bottomRight) || (!topRight && bottomRight)) {
                                mode = 6;
                                ex += step;
                            }
                        }
                        // Corner samples are not refreshed after the vertical block moves, and a
                        // heading just switched to 4 or 6 is handled again here. A turn can
                        // therefore move two steps in one frame.
                        if (mode == 4) {
                            if ((topLeft && !bottomLeft) || (!topLeft && bottomLeft)) {
                                ex -= step;
                            } else if ((topLeft && !topRight) || (!topLeft && topRight)) {
                                mode = 2;
                                ey -= step;
                            } else if ((bottomLeft && !bottomRight) || (!bottomLeft && bottomRight)) {
                                mode = 8;
                                ey += step;
                            }
                        } else if (mode == 6) {
                            if ((topRight && !bottomRight) || (!topRight && bottomRight)) {
                                ex += step;
                            } else if ((topLeft && !topRight) || (!topLeft && topRight)) {
                                mode = 2;
                                ey -= step;
                            } else if ((bottomLeft && !bottomRight) || (!bottomLeft && bottomRight)) {
                                mode = 8;
                                ey += step;
                            }
                        }
                        enemyData[enemy][0] = ex;
                        enemyData[enemy][1] = ey;
                        enemyData[enemy][4] = mode;
                        if (!playerDied && hoverIndex >= 0 && ex > mapOriginX - 10 && ex < mapOriginX + 10
                                && ey > mapOriginY - 10 && ey < mapOriginY + 10) {
                            playerDied = true;
                            startAnimation(cursorActor, 0, mapOriginX, mapOriginY + 0);
                            exitCount = blinkTimer;
                        }
                    }
                }
                // The frame row alternates every two blinkTimer ticks. Enemies are drawn even
                // before the game starts.
                if (blinkTimer % 4 < 2) {
                    tileSprites.drawFrame(screenGraphics, frame, 0, ex, ey + 0, 0, 0, 0);
                } else {
                    tileSprites.drawFrame(screenGraphics, frame, 1, ex, ey + 0, 0, 0, 0);
                }
            }
        }
    }

    private static void renderFrame() {
        if (!fontLoaded) {
            clearButtons();
            fontLoaded = true;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 298);
        // blinkTimer ticks down only while no end sequence runs (flashTimer2 == -1) and wraps from
        // below 1 back to 800. flashTimer2 counts an end sequence down to 0.
        if (gameStarted) {
            if (flashTimer2 < 0) {
                --blinkTimer;
            }
            if (flashTimer2 > 0) {
                --flashTimer2;
            }
            if (blinkTimer < 1) {
                blinkTimer = 800;
            }
        }
        // Win and loss each start their sequence once, because flashTimer2 leaves -1 here.
        if (highlightTiles && flashTimer2 == -1) {
            flashTimer2 = 32;
            flashDir = -1;
            stopSound();
            playSound(9);
        }
        // hoverIndex counts remaining tries: 2 at start and lowered on each respawn. Below 0 the
        // game is lost.
        if (hoverIndex < 0 && flashTimer2 == -1) {
            flashTimer2 = 22;
            drawingPath = false;
            flashDir = 1;
            stopSound();
            playSound(8);
        }
        // The level is won when fewer than 10 cells remain, and claimedCells is raised to the
        // total so the display reads 100. Example: markerCount 169 and claimedCells 85 give 100 *
        // 85 / 169 = 50. The guard avoids dividing by zero before the total is set.
        if (markerCount > 0) {
            if (markerCount - claimedCells < 10) {
                highlightTiles = true;
                claimedCells = markerCount;
            }
            percentCovered = 100 * claimedCells / markerCount;
        }
        if (playerDied) {
            drawingPath = false;
            // Respawn comes 20 ticks after death; blinkTimer counts down, so exitCount -
            // blinkTimer grows. The player returns to the start of the unfinished path, and that
            // path's points are erased.
            if (hoverIndex >= 0 && exitCount - blinkTimer > 20) {
                --hoverIndex;
                playerDied = false;
                if (pathCache[lastSlotIndex][0] != 0 && pathCache[lastSlotIndex][1] != 0) {
                    mapOriginX = pathCache[lastSlotIndex][0];
                    mapOriginY = pathCache[lastSlotIndex][1];
                    for (int pathIndex = lastSlotIndex; pathIndex < bonusScore; ++pathIndex) {
                        pathCache[pathIndex][0] = 0;
                        pathCache[pathIndex][1] = 0;
                    }
                }
                bonusScore = lastSlotIndex;
                clipPending = true;
            }
        }
        if (clipPending) {
            clipPath();
        }
        SpriteSheet.drawBackground(screenGraphics, backgroundImage, 0, 0, 20);
        screenGraphics.setColor(65280);
        // A (0,0) point ends drawing, so erased points never show. While the player is dead,
        // drawing stops where the unfinished path begins.
        for (int i = 0; i < bonusScore - 1 && (!playerDied || i != lastSlotIndex)
                && (pathCache[i][0] != 0 || pathCache[i][1] != 0); ++i) {
            // Skips the gap between a flagged end point and the next path's start.
            if (pathCache[i][2] != 1) {
                screenGraphics.drawLine(pathCache[i][0], pathCache[i][1] + 0, pathCache[i + 1][0], pathCache[i + 1][1] + 0);
            }
        }
        if (hoverIndex >= 0 && turnPending && gameStarted) {
            updatePlayerPath();
        }
        if (hoverIndex >= 0 && !playerDied) {
            tileSprites.drawFrame(screenGraphics, 0, mapOriginX, mapOriginY + 0, 0, 0, 0);
        }
        // Once the level is won, enemies are neither moved nor drawn.
        if (!highlightTiles) {
            updateGameplay();
        }
        if (cursorActor.sheet == null) {
            cursorActor.sheet = tileSprites;
            marker.sheet = tileSprites;
        }
        if (!cursorActor.isDone() && cursorActor.posX != 0 && cursorActor.posY != 0) {
            cursorActor.draw(screenGraphics);
            cursorActor.update();
        }
        if (!marker.isDone() && marker.posX != 0 && marker.posY != 0) {
            marker.draw(screenGraphics);
            marker.update();
        }
        if (flashTimer2 == -1 && gameStarted) {
            drawHeader(screenGraphics, 50, 67);
            if ((inputMask & 0x8000) != 0) {
                hudDrawn = false;
                endGame();
                return;
            }
            if (!playerDied) {
                // Moves are throttled to one per three blinkTimer ticks. canTurn is checked once
                // for the whole block, so two held directions can both apply in one frame.
                if (blinkTimer % 3 == 0) {
                    canTurn = true;
                }
                if (canTurn) {
                    if ((activeKeys & 0x1010) != 0) {
                        lastX = mapOriginX;
                        lastY = mapOriginY;
                        // A step is allowed when either of the two points just past the vertex in
                        // that direction is open. lastX and lastY keep the old vertex for the path
                        // start and for undo.
                        if (!isBlocked(mapOriginX - 1, mapOriginY) || !isBlocked(mapOriginX - 1, mapOriginY - 1)) {
                            mapOriginX -= 22;
                            turnPending = true;
                            moveDirection = 4;
                            canTurn = false;
                        }
                    }
                    if ((activeKeys & 0x2040) != 0) {
                        lastX = mapOriginX;
                        lastY = mapOriginY;
                        if (!isBlocked(mapOriginX + 1, mapOriginY) || !isBlocked(mapOriginX + 1, mapOriginY - 1)) {
                            mapOriginX += 22;
                            turnPending = true;
                            moveDirection = 6;
                            canTurn = false;
                        }
                    }
                    if ((activeKeys & 0x404) != 0) {
                        lastX = mapOriginX;
                        lastY = mapOriginY;
                        if (!isBlocked(mapOriginX, mapOriginY - 1) || !isBlocked(mapOriginX - 1, mapOriginY - 1)) {
                            mapOriginY -= 22;
                            turnPending = true;
                            moveDirection = 2;
                            canTurn = false;
                        }
                    }
                    if ((activeKeys & 0x900) != 0) {
                        lastX = mapOriginX;
                        lastY = mapOriginY;
                        if (!isBlocked(mapOriginX, mapOriginY + 1) || !isBlocked(mapOriginX - 1, mapOriginY + 1)) {
                            mapOriginY += 22;
                            turnPending = true;
                            moveDirection = 8;
                            canTurn = false;
                        }
                    }
                    // Stepping onto a point of the current path undoes the move and clears
                    // turnPending, so updatePlayerPath records nothing.
                    if (turnPending && drawingPath) {
                        for (int pathIndex = lastSlotIndex; pathIndex < bonusScore; ++pathIndex) {
                            if (pathCache[pathIndex][0] == mapOriginX && pathCache[pathIndex][1] == mapOriginY) {
                                mapOriginX = lastX;
                                mapOriginY = lastY;
                                turnPending = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (!gameStarted) {
            resetGame();
        }
        if (updateMenu()) {
            return;
        }
    }

    private static void initMinigame() {
        System.out.println("PrepareMinigameEncroach: ");
        // levelIndex is kept within 1 to 4.
        if (levelIndex == 0) {
            levelIndex = 1;
        }
        if (levelIndex > 4) {
            levelIndex = 4;
        }
        activeSprite = camera;
        cursorActor = new Sprite();
        Sprite.emptySprite = new Sprite();
        Sprite.emptySprite.posX = 0;
        Sprite.emptySprite.posY = 0;
        marker = new Sprite();
        // Fixed capacities: 6 enemies of 9 fields, 250 path points of (x, y, end flag), a 15 x 15
        // grid of (pixel x, pixel y, claimed), and two region buffers of 100 cells.
        enemyData = new int[6][9];
        pathCache = new int[250][3];
        gridCells = new int[15][15][3];
        regionBuffers = new int[2][100][2];
        regionSize = 0;
        lastSlotIndex = 0;
        highlightTiles = false;
        playerDied = false;
        // Three tries, counted 2, 1, 0.
        hoverIndex = 2;
        bonusScore = 0;
        speedBoost = 0;
        drawingPath = false;
        firstRun = true;
        percentCovered = 0;
        gameStarted = false;
        active = true;
        cooldownTimer = 0;
        moveDirection = -1;
        markerCount = 0;
        claimedCells = 0;
        clipPending = true;
        flashDir = -1;
        flashTimer2 = -1;
        // Example: difficulty2 0 gives 1200 and 3 gives 750. After the first wrap the timer
        // restarts from 800.
        blinkTimer = 6000 / (5 + difficulty2);
    }
}
