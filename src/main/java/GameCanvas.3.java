import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int screenWidth = 176;
    public static int screenHeight = 185;
    public static String versionText;
    public static int state;
    public static int pendingState;
    public static int previousState;
    public static String[] loadingTexts;
    public static int stateFrame = 0;
    public static boolean vibrationEnabled = false;
    public static SpriteSheet smallFont;
    public static SpriteSheet numberFont;
    public static SpriteSheet textFont;
    public static SpriteSheet titleFont;
    public static SpriteSheet[] sheets;
    public static SpriteSheet frameSheet;
    public static SpriteSheet dialogFrame;
    public static SpriteSheet iconSheet;
    public static Sprite worldActor;
    public static Sprite player;
    public static Sprite currentEnemy;
    public static int tick;
    public static boolean cheatsEnabled = false;
    public static int gameOverStage = 0;
    public static int redraw = -1;
    public static int levelTime;
    public static int[] scores;
    public static int menuIndex = 0;
    public static final int[] menuItemKinds = {0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 2, 2, 1, 2, 1, 2, 2, 2, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2,
            2, 2, 2, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    public static int selectedItem = -1;
    public static int menuAnimFrame;
    public static Graphics screenGraphics;
    public static int menuSelection;
    public static int menuHover;
    public static int[] menuItems;
    public static int menuItemCount;
    public static int menuScroll;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static boolean backButtonAdded = false;
    public static boolean gameOverButtonsAdded = false;
    public static boolean menuButtonsAdded = false;
    public static boolean touchAreasLocked = false;
    public static int loadProgress = 0;
    public static Image dialogBackground = null;
    public static Vector touchAreas = new Vector<>(10);
    public static TouchArea pressedArea = null;
    public static int pointerX;
    public static int pointerY;
    public static boolean touched = false;
    public static boolean pointerDown = false;
    public int pressedId;
    public static int pressX;
    public static int pressY;
    public static boolean dragEnabled = true;
    public static boolean dragging = false;
    public static long dragStartTime = 0L;
    public static TouchArea lastArea = null;
    public static int helpLastPage = 1;
    public static int helpPage;
    public static int[] creditLineOffsets;
    public static int creditsHeight;
    public static int creditsScroll;
    public static int creditsRow;
    public static int creditsBufferRow;
    public static int creditsSpeed;
    public static boolean helpButtonsAdded = false;
    public static int levelsUnlocked;
    public static int currentLevel;
    public static int levelType;
    public static int selectedLevel;
    public static int retryCount;
    public static int[] keyMasks = {4103, 7, 4135, 4103, 4103, 7, 1, 2, 4100, 4103, 4103, 4143, 4103, 4, 24, 56, 56, 56, 56,
            56, 24, 56, 16, 56, 56, 8, 32, 32, 32, 4, 32};
    public static boolean clearScreen = false;
    public static int touchGridX;
    public static int touchGridY;
    public static int touchCellWidth;
    public static int touchCellExtra;
    public static int touchRingSize;
    public static int hudLeft;
    public static int hudTop;
    public static int hudWidth;
    public static int hudHeight;
    public static int effectTimer;
    public static int effectX;
    public static int effectY;
    public static int repaintMask;
    public static long levelStartTime;
    public static Sprite[] enemies;
    public static Sprite[] bullets;
    public static Sprite[] items;
    public static Sprite[] effects;
    public static Sprite[] platforms;
    public static Sprite[] doors;
    public static Sprite[] projectiles;
    public static Sprite[] pickups;
    public static Sprite[] decorations;
    public static Sprite[] triggers;
    public static boolean cutscenePending;
    public static boolean cutsceneDone;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int heldKey;
    public static int repeatKey;
    public static int cameraX;
    public static int cameraY;
    public static int keysHeld;
    public static int keysPressed;
    public static int touchKeys;
    public static int releasedKeys;
    public static int inputLock;
    public static Sprite[] particles;
    public static Sprite[] debris;

    private static void drawMessageBox(int textId, int bodyId, int leftKey, int rightKey) {
        backGraphics.setClip(0, 0, 240, 298);
        SpriteSheet.drawImage(backGraphics, dialogBackground, 120, 149, 3);
        backGraphics.setColor(8098760);
        backGraphics.fillRect(7, 80, 224, 140);
        backGraphics.setColor(-1);
        backGraphics.drawRect(7, 80, 224, 140);
        // The body starts 40 pixels down in state 7, 70 in state 29 and 35 otherwise.
        if (state == 7) {
            drawDialogBody(8, 40, bodyId);
        } else if (state != 12 && state != 33 && state != 15) {
            if (state == 19) {
                drawDialogBody(8, 35, bodyId);
            } else if (state == 29) {
                drawDialogBody(8, 70, bodyId);
            } else {
                drawDialogBody(8, 35, bodyId);
            }
        } else {
            drawDialogBody(8, 35, bodyId);
        }
        dialogFrame.drawFrame(backGraphics, 30, 120, 55, 0, 0, 0);
        titleFont.setPalette(0);
        titleFont.drawTextBox(backGraphics, getText(2, textId), 120, 18, 240, 3);
        drawSoftKeys(backGraphics, leftKey, rightKey);
    }

    private static void presentLevelInfo() {
        screenGraphics.setClip(0, 0, 240, 298);
        SpriteSheet.drawImage(screenGraphics, backBuffer, 0, 0, 20);
        drawLevelInfo(screenGraphics);
    }

    private static void drawLevelInfo(Graphics graphics) {
        graphics.setClip(0, 0, 240, 298);
        textFont.setPalette(0);
        textFont.drawTextBox(graphics, getText(2, 16 + selectedLevel), 120, 138, 224, 3);
        // Text ids are offset by level: 16 plus the level for the description, 3 plus the level
        // for the name.
        if (selectedLevel < levelsUnlocked) {
            titleFont.setPalette(2);
            titleFont.drawText(backGraphics, getText(2, 3 + currentLevel), 120, 62, 17);
            textFont.drawText(graphics, getLabel(17), 120, 105, 17);
            return;
        }
        textFont.setPalette(2);
        titleFont.drawText(backGraphics, getText(2, 3 + currentLevel), 26, 62, 20);
        titleFont.setPalette(0);
        titleFont.drawText(graphics, getText(2, 3 + selectedLevel), 120, 96, 3);
    }

    private static void drawLoadingText(int frame) {
        if (loadingTexts != null) {
            textFont.drawText(screenGraphics, loadingTexts[4], 120, 237, 33);
            // loadingTexts needs at least five entries. Entry 4 is fixed and entries 0 to 3 cycle
            // by frame.
            textFont.drawText(screenGraphics, loadingTexts[frame % 4], 120 + (SpriteSheet.glyphWidth >> 1), 237, 36);
        }
    }

    private static void loadDialogBackground() {
        // The background is decoded once and kept until cleared elsewhere.
        if (dialogBackground != null) {
            return;
        }
        byte[] data = loadResource(3);
        try {
            dialogBackground = Image.createImage(data, 0, data.length);
        } catch (Exception ex) {}
        System.gc();
    }

    public final void pointerPressed(int x, int y) {
        dragging = false;
        touched = true;
        pointerDown = true;
        touchRingSize = 2;
        if (dragging && dragEnabled && System.currentTimeMillis() - dragStartTime > 500L) {
            lastArea = null;
            dragging = false;
            pressedArea = null;
            return;
        }
        pressX = x;
        pressY = y;
        pointerX = x;
        pointerY = y;
        // Areas are scanned from last added to first, so later areas win where they overlap, such
        // as markers over grid cell 25.
        for (int i = touchAreas.size() - 1; i >= 0; i--) {
            TouchArea area;
            if ((area = (TouchArea) touchAreas.elementAt(i)).contains(x, y)) {
                pressedArea = area;
                // While inputLock is positive the touched area is still recorded for menus, but no
                // key bit is emitted.
                if (inputLock > 0) {
                    return;
                }
                touchKeys = keyMaskForArea(area.id);
                pressedId = area.id;
                lastArea = area;
                return;
            }
        }
    }

    // Maps a touch area id to the key bit it emulates.
    private static int keyMaskForArea(int id) {
        // Negative ids map to the same key bit as their positive form. Ids without a case emit no
        // key.
        if (id < 0) {
            id = -id;
        }
        switch (id) {
            case 21:
                return 2;
            case 22:
                return 4;
            case 23:
                return 8;
            case 24:
                return 16;
            case 25:
                return 32;
            case 26:
                return 64;
            case 27:
                return 128;
            case 28:
                return 256;
            case 29:
                return 512;
            case 35:
                return 524288;
            case 50:
                return 1;
            case 51:
                return 262144;
            default:
                return 0;
        }
    }

    public final void pointerDragged(int x, int y) {
        if (!dragging) {
            dragStartTime = System.currentTimeMillis();
        }
        dragging = true;
        if (dragEnabled) {
            pointerX = x;
            pointerY = y;
            for (int i = touchAreas.size() - 1; i >= 0; i--) {
                TouchArea area;
                // Dragging only switches the pressed area when the pointer enters a different
                // area. touchKeys is left unchanged.
                if ((area = (TouchArea) touchAreas.elementAt(i)).contains(x, y) && area != lastArea) {
                    pressedArea = area;
                    lastArea = area;
                    return;
                }
            }
        }
    }

    public final void pointerReleased(int x, int y) {
        pointerDown = false;
        int mask = keyMaskForArea(pressedId);
        // If the same bit is also held by a physical key, only the touch copy is dropped and no
        // release is reported.
        if ((keysHeld & mask) != 0) {
            touchKeys &= ~mask;
            return;
        }
        releasedKeys |= mask;
    }

    private static void clearTouchAreas() {
        touchAreas.removeAllElements();
        System.gc();
    }

    private static boolean isPointerIn(int x, int y, int width, int height) {
        // Edges are inclusive, so the hit region is one pixel wider and taller than given.
        if (pointerX >= x && pointerX <= x + width && pointerY >= y && pointerY <= y + height) {
            return true;
        }
        return false;
    }

    private static void addTouchArea(int x, int y, int width, int height, int id) {
        TouchArea area = new TouchArea(x, y, width, height, id);
        touchAreas.addElement(area);
        // Adding any area discards a pending touch, so touches must be taken before the areas are
        // rebuilt.
        pressedArea = null;
    }

    private static int peekTouchedArea() {
        int id = -1;
        if (pressedArea != null) {
            id = pressedArea.id;
        }
        return id;
    }

    public static int takeTouchedArea() {
        int id = -1;
        if (pressedArea != null) {
            id = pressedArea.id;
            pressedArea = null;
        }
        return id;
    }

    private static void updateHelp() {
        stateFrame++;
        if (!helpButtonsAdded) {
            System.out.println("abhout help");
            addTouchArea(0, 285, 60, 13, 7);
            addTouchArea(180, 285, 60, 13, 8);
            helpButtonsAdded = true;
        }
        int touchedId;
        // Touch areas 7 and 8 overwrite keysPressed, standing in for the next-page and back keys.
        if ((touchedId = takeTouchedArea()) == 7) {
            helpButtonsAdded = false;
            keysPressed = 65536;
        }
        if (touchedId == 8) {
            helpButtonsAdded = false;
            keysPressed = 32768;
        }
        if ((keysPressed & 0x8000) != 0) {
            leaveScreen();
            redraw = -1;
            return;
        }
        if ((keysPressed & 0x10000) != 0) {
            helpPage++;
            // Pages wrap over helpLastPage+1 entries. Adding helpLastPage steps back by one, for
            // example from page 0 to page 1 when helpLastPage is 1.
            helpPage %= helpLastPage + 1;
            stateFrame = 1;
        } else if ((keysPressed & 0x2040) != 0) {
            helpPage++;
            helpPage %= helpLastPage + 1;
            stateFrame = 1;
        } else if ((keysPressed & 0x1010) != 0) {
            helpPage += helpLastPage;
            helpPage %= helpLastPage + 1;
            stateFrame = 1;
        }
        // stateFrame 1 redraws the page into the back buffer. This happens on the first frame and
        // after each page change. Other frames only copy the buffer to the screen.
        if (stateFrame == 1) {
            backGraphics.setClip(0, 0, 240, 298);
            backGraphics.setColor(-16777216);
            backGraphics.fillRect(0, 0, 240, 298);
            textFont.setPalette(0);
            textFont.drawTextBox(backGraphics, getText(2, 126 + helpPage), 120, 149, 240, 3);
            backGraphics.setColor(-16777216);
            backGraphics.fillRect(100, 288, 41, 10);
            textFont.setPalette(0);
            textFont.drawText(backGraphics, new StringBuffer().append("").append(helpPage + 1).append(" / ").append(helpLastPage + 1).toString(), 120, 296,
                    33);
            drawSoftKeys(backGraphics, 45, 67);
            textFont.setPalette(0);
            if (helpPage != helpLastPage) {
                textFont.drawText(backGraphics, "a", 2, 297, 36);
            } else {
                textFont.drawText(backGraphics, "b", 2, 297, 36);
            }
        }
        SpriteSheet.drawImage(screenGraphics, backBuffer, 0, 0, 20);
    }

    private static void initCredits() {
        creditLineOffsets = new int[117];
        int offset = 0;
        for (int i = 0; i < 117; i++) {
            creditLineOffsets[i] = -1;
            String line;
            // Empty lines, '*' lines and '-' lines only add vertical gaps of 12, 48 and 4 pixels.
            // They keep offset -1, so updateCredits never draws them.
            if ((line = getText(2, 129 + i)).length() == 0) {
                offset += 12;
            } else if (line.charAt(0) == '*') {
                offset += 48;
            } else if (line.charAt(0) == '-') {
                offset += 4;
            } else {
                creditLineOffsets[i] = offset;
                offset += 12;
            }
        }
        // Addition binds tighter than &, so the total plus 100 pixels of padding is rounded down
        // to a multiple of 16. For example, 1000 gives 1088.
        creditsHeight = offset + 100 & ~0xf;
        creditsScroll = 0;
        creditsRow = -1;
        creditsBufferRow = 0;
        creditsSpeed = 512;
        stateFrame = 0;
        redraw = -1;
        state = 10;
        // The back buffer is cleared beyond the 240x298 screen.
        backGraphics.setClip(0, 0, 264, 308);
        backGraphics.setColor(-16777216);
        backGraphics.fillRect(0, 0, 264, 308);
    }

    private static void updateCredits() {
        stateFrame++;
        if (!backButtonAdded) {
            addTouchArea(180, 285, 60, 13, 8);
            backButtonAdded = true;
        }
        if (takeTouchedArea() == 8) {
            keysPressed = 32768;
        }
        if ((keysPressed & 0x8000) != 0) {
            // Leaving frees the offsets. The back buffer is blanked because it still holds the
            // credit rows.
            creditLineOffsets = null;
            backButtonAdded = false;
            leaveScreen();
            backGraphics.setClip(0, 0, 240, 298);
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, 240, 298);
            return;
        }
        if (redraw != 0) {
            redraw = 0;
            screenGraphics.setClip(0, 0, 240, 298);
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 240, 298);
            drawSeparator(screenGraphics, 12);
            drawSeparator(screenGraphics, 285);
            drawSoftKeys(screenGraphics, 45, 67);
        }
        int targetSpeed;
        if ((keysHeld & 0x900) != 0) {
            targetSpeed = 2048;
        } else if ((keysHeld & 0x404) != 0) {
            targetSpeed = 0;
        } else {
            targetSpeed = creditsSpeed;
        }
        // Speed is fixed point with 8 fraction bits: 512 is 2 pixels per frame and 2048 is 8. Each
        // frame moves a quarter of the way to the target, so 512 becomes 896 when fast-forwarding.
        // With no key held the target equals the current speed, so the last speed is kept.
        creditsSpeed = (3 * creditsSpeed + targetSpeed) / 4;
        creditsScroll += creditsSpeed >> 8;
        // Resetting creditsRow to -1 forces the first row to be drawn again after wrapping, even
        // if the row number matches.
        if (creditsScroll >= creditsHeight) {
            creditsRow = -1;
            creditsScroll = 0;
        }
        int row = creditsScroll / 8;
        int rowOffset = creditsScroll % 8;
        if (row != creditsRow) {
            // The back buffer is used as a ring of 35 rows of 8 pixels.
            creditsRow = row;
            creditsBufferRow++;
            if (creditsBufferRow == 35) {
                creditsBufferRow = 0;
            }
            int bufferY;
            // The newest row goes into the slot just before creditsBufferRow, so the oldest row
            // sits at creditsBufferRow*8. Slot 0 wraps to y 272, the last of the 35 rows.
            if ((bufferY = (creditsBufferRow - 1) * 8) < 0) {
                bufferY += 280;
            }
            backGraphics.setClip(0, bufferY, 240, 8);
            backGraphics.setColor(-16777216);
            backGraphics.fillRect(0, bufferY, 240, 8);
            // Each 8-pixel row draws every text line whose 12-pixel band touches the row, starting
            // 4 pixels above it. Offsets from initCredits never decrease, so the first line below
            // the row ends the scan.
            int top = row * 8 - 4;
            for (int i = 0; i < 117; i++) {
                int lineY;
                if ((lineY = creditLineOffsets[i]) >= 0 && lineY + 12 >= top) {
                    if (lineY > top + 8) {
                        break;
                    }
                    String line = getText(2, 129 + i);
                    // Credit line 1 has the version text appended when drawn.
                    if (i == 1) {
                        line = new StringBuffer().append(line).append(versionText).toString();
                    }
                    textFont.setPalette(0);
                    textFont.drawText(backGraphics, line, 120, bufferY + lineY - top, 17);
                }
            }
        }
        int bufferTop = creditsBufferRow * 8;
        int remaining;
        int firstHeight;
        // The back buffer is read starting at its oldest row. Rows from bufferTop+rowOffset down
        // to 280 fill the top of the 272-pixel window at y 13, and the rest wraps to buffer row 0.
        // For example, bufferTop 240 and rowOffset 3 give firstHeight 37, then 235 pixels from the
        // buffer top.
        if ((firstHeight = (remaining = 280 - bufferTop) - rowOffset) > 0) {
            if (firstHeight > 272) {
                firstHeight = 272;
            }
            screenGraphics.setClip(0, 13, 240, firstHeight);
            SpriteSheet.drawImage(screenGraphics, backBuffer, 0, 13 - rowOffset - bufferTop, 20);
        }
        if (firstHeight < 272) {
            screenGraphics.setClip(0, 13 + firstHeight, 240, 272 - firstHeight);
            SpriteSheet.drawImage(screenGraphics, backBuffer, 0, 13 + firstHeight, 20);
        }
        screenGraphics.setClip(0, 0, 240, 298);
    }

    private static void unloadResources(boolean full) {
        frameSheet = null;
        dialogFrame = null;
        iconSheet = null;
        textFont.unloadFrames(-1, 0, -1);
        titleFont.unloadFrames(-1, 0, -1);
        titleFont.unloadFrames(3, 0, -1);
        titleFont.unloadFrames(2, 0, -1);
        releaseLevel();
        // A partial unload keeps sheets[0], slots 31 and up, music and the player data. A full
        // unload drops them too.
        if (full) {
            sheets = null;
            stopMusic();
            releaseMusic();
        } else {
            for (int i = 1; i < 31; i++) {
                sheets[i] = null;
            }
        }
        System.gc();
        releaseTiles();
        releaseEffects();
        enemies = null;
        bullets = null;
        items = null;
        projectiles = null;
        platforms = null;
        particles = null;
        debris = null;
        effects = null;
        doors = null;
        pickups = null;
        decorations = null;
        triggers = null;
        Sprite.boss = null;
        Sprite.tileCache = null;
        Sprite.effectCache = null;
        currentEnemy = null;
        if (full) {
            player = null;
            Sprite.playerFrames = null;
            Sprite.sharedFrames = null;
            worldActor = null;
        }
        System.gc();
    }

    private static void updateGame() {
        // Level types 3, 4 and 5 use a taller play area of 277 pixels instead of 259.
        if (levelType != 3 && levelType != 4 && levelType != 5) {
            screenWidth = 240;
            screenHeight = 259;
        } else {
            screenWidth = 240;
            screenHeight = 277;
        }
        // Area 51 emits bit 0x40000, the same bit that refills energy here when cheats are on.
        if (cheatsEnabled && gameOverStage == 0 && (keysPressed & 0x40000) != 0) {
            player.energy = 100;
            repaintMask |= 0x120000;
            if (player.actionId == 20510) {
                player.inventory[21] = 10;
                player.inventory[22] = 5;
            }
        }
        // The back area is only peeked first so it can be consumed after the areas are cleared. It
        // is then turned into the pause key.
        if (peekTouchedArea() == 8) {
            backButtonAdded = false;
            clearTouchAreas();
            takeTouchedArea();
            keysPressed = 32768;
        }
        if (gameOverStage == 0 && (keysPressed & 0x8000) != 0) {
            suspendGame();
            previousState = state;
            if (isMusicPlaying()) {
                stopMusic();
            }
            state = 17;
            openMenu(3, 1);
            redraw = -1;
            // The stored start time becomes elapsed milliseconds while paused. For example, a
            // start of 10000 and a current time of 25000 give 15000.
            levelStartTime = System.currentTimeMillis() - levelStartTime;
            return;
        }
        handleGameInput();
        if (state != 16) {
            return;
        }
        updateWorld(true);
        updateCamera();
        if (cutscenePending && !cutsceneDone) {
            runCutscene();
        } else {
            updateActors();
        }
        renderWorld();
        if (clearScreen) {
            clearScreen = false;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 298);
            repaintMask = -1;
        }
        // Actions 100 and 123 end the game in player state 6. Other actions end it in state 2 once
        // the animation finishes. On level 12 a boss in state 2 suppresses game over.
        // gameOverStage 0 is required, so the music starts only once.
        if (((player.actionId == 100 || player.actionId == 123) && gameOverStage == 0 && player.state == 6
                || player.actionId != 100 && player.actionId != 123 && gameOverStage == 0 && player.state == 2 && player.isAnimationDone())
                && (currentLevel != 12 || Sprite.boss == null || Sprite.boss.state != 2)) {
            gameOverStage = 1;
            stopMusic();
            playMusic(6);
        }
        if (gameOverStage == 1) {
            screenGraphics.setClip(0, 0, 240, 298);
            if (!gameOverButtonsAdded) {
                addTouchArea(0, 286, 60, 12, 31);
                addTouchArea(177, 286, 63, 12, 32);
                gameOverButtonsAdded = true;
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 236, 240, 62);
            screenGraphics.setColor(7829367);
            screenGraphics.drawLine(0, 237, 240, 237);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(0, 238, 240, 238);
            titleFont.setPalette(0);
            titleFont.drawTextBox(screenGraphics, getText(2, 125), 120, 268, 240, 3);
            drawSoftKeys(screenGraphics, 32, 51);
            int area;
            // Area 32 maps to the back key and leaves the level. Area 31 maps to the retry key.
            if ((area = peekTouchedArea()) == 32) {
                area = takeTouchedArea();
                keysPressed = 32768;
            }
            if (area == 31) {
                takeTouchedArea();
                keysPressed = 65536;
            }
            if ((keysPressed & 0x8000) != 0) {
                gameOverButtonsAdded = false;
                exitGame(32);
                return;
            }
            if ((keysPressed & 0x10000) != 0) {
                gameOverButtonsAdded = false;
                retryCount++;
                resetLevel();
                respawnPlayer();
                startLevelState(4);
                repaintMask = -1;
            }
            return;
        }
        // While touchAreasLocked is set, the areas from earlier frames are kept and no grid is
        // rebuilt.
        if (!touchAreasLocked) {
            clearTouchAreas();
        }
        // Positions carry 8 fraction bits. The grid is shifted left near the left edge, by 20 up
        // to x 30 and by 10 up to x 40.
        touchGridX = (player.x >> 8) + (cameraX >> 8) + 7;
        touchGridY = (player.y >> 8) + (cameraY >> 8) - 8;
        if (touchGridX <= 30) {
            touchGridX -= 20;
        } else if (touchGridX <= 40) {
            touchGridX -= 10;
        }
        screenGraphics.setColor(16777215);
        if (!touchAreasLocked) {
            // Ring around the touch point, growing while held and shrinking after release.
            if (pointerY < screenHeight - 16) {
                if (pointerDown) {
                    if (touchRingSize <= 15) {
                        screenGraphics.drawArc(pointerX, pointerY, touchRingSize, touchRingSize, 0, 360);
                        pointerX--;
                        pointerY--;
                        touchRingSize += 2;
                    } else {
                        screenGraphics.drawArc(pointerX, pointerY, touchRingSize, touchRingSize, 0, 360);
                        screenGraphics.drawArc(pointerX - 1, pointerY - 1, touchRingSize + 2, touchRingSize + 2, 0, 360);
                    }
                } else if (!pointerDown && touchRingSize >= 2) {
                    screenGraphics.drawArc(pointerX, pointerY, touchRingSize, touchRingSize, 0, 360);
                    pointerX++;
                    pointerY++;
                    touchRingSize -= 3;
                }
            }
            // A 3x3 grid around the player maps touches to directions.
            addTouchArea(0, 0, touchGridX, touchGridY, 21);
            addTouchArea(touchGridX, 0, touchCellWidth, touchGridY, 22);
            addTouchArea(touchGridX + touchCellWidth, 0, 240, touchGridY, 23);
            addTouchArea(0, touchGridY, touchGridX, 70, 24);
            addTouchArea(touchGridX, touchGridY, touchCellWidth, 70, 25);
            addTouchArea(touchGridX + touchCellWidth, touchGridY, 240, 70, 26);
            addTouchArea(0, touchGridY + 70, touchGridX, 268 - (touchGridY + touchCellExtra) - 14, 27);
            addTouchArea(touchGridX, touchGridY + 70, touchCellWidth, 268 - (touchGridY + touchCellExtra) - 14, 28);
            addTouchArea(touchGridX + touchCellWidth, touchGridY + 70, 240, 268 - (touchGridY + touchCellExtra) - 14, 29);
            addTouchArea(222, 286, 18, 12, 8);
            addTouchArea(29, 282, 120, 14, 50);
            addTouchArea(172, 259, 50, 35, 51);
            // Any failure while reading markers just skips the extra areas for this frame.
            try {
                if (Sprite.markersVisible) {
                    for (int i = 0; i < Sprite.markers.length; i++) {
                        if (Sprite.markers[i][1] == Sprite.markers[i][3]) {
                            addTouchArea(Sprite.markers[i][0], touchGridY, 45, 70, 25);
                        }
                    }
                }
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    private static void updateMenu() {
        stateFrame++;
        // On the first frame after leaving the game, the menu is drawn into the back buffer with
        // no selection. Each frame then draws only the selected label over the copy.
        if (stateFrame == 1 && previousState == 16) {
            System.gc();
            backGraphics.setClip(0, 0, 240, 298);
            backGraphics.setColor(5797564);
            backGraphics.fillRect(0, 0, 240, 298);
            int selection = menuSelection;
            menuSelection = -1;
            drawMenu(backGraphics, 144);
            menuSelection = selection;
            redraw = 0;
        }
        // Returning from states 23, 24 or 25, the whole menu is redrawn straight to the screen
        // every frame.
        if (previousState != 23 && previousState != 24 && previousState != 25) {
            screenGraphics.setClip(0, 0, 240, 298);
            SpriteSheet.drawImage(screenGraphics, backBuffer, 0, 0, 0);
            // The last two menuItems entries are the soft key ids. Other entries keep the label id
            // in the low 16 bits.
            drawSoftKeys(screenGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            // The list is centred on y 144 with 18-pixel rows. For example, 4 items and selection
            // 2 give 144-36+36 = 144. Lists whose first label id is 67 are not moved down 5
            // pixels.
            int itemY = 144 - menuItemCount * 18 / 2 + menuSelection * 18;
            if ((menuItems[0] & 0xffff) != 67) {
                itemY += 5;
            }
            menuAnimFrame++;
            titleFont.setPalette(3);
            titleFont.drawText(screenGraphics, getLabel(menuItems[menuSelection] & 0xffff), 120, itemY, 33);
        } else {
            screenGraphics.setClip(0, 0, 240, 298);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 298);
            drawSoftKeys(screenGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            int itemY = 144 - menuItemCount * 18 / 2 + menuSelection * 18;
            if ((menuItems[0] & 0xffff) != 67) {
                itemY += 5;
            }
            int selection = menuSelection;
            menuHover = -1;
            menuSelection = -1;
            drawMenu(screenGraphics, 144);
            menuSelection = selection;
            titleFont.setPalette(3);
            titleFont.drawText(screenGraphics, getLabel(menuItems[menuSelection] & 0xffff), 120, itemY, 33);
        }
        handleMenuInput();
        // Entering the game clears key repeat and forces a full repaint.
        if (state == 16) {
            repeatKey = -1;
            heldKey = -1;
            repaintMask = -1;
            redraw = -1;
        }
    }
}
