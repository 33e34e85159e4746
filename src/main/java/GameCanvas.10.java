import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int screenWidth = 176;
    public static int screenHeight = 185;
    public static int frameCounter;
    public static int frameCounter2 = 0;
    public static SpriteSheet backgroundSprite;
    public static SpriteSheet fontTitle;
    public static SpriteSheet fontMenu;
    public static SpriteSheet aboutSprite;
    public static SpriteSheet backgroundPanel;
    public static SpriteSheet[] spriteSheets;
    public static Sprite camera;
    public static Sprite hero;
    public static int loadTotal;
    public static int gameState = 0;
    public static int countdownTimer = 0;
    public static int lastSoundCount = 0;
    public static int dirtyFlags3 = -1;
    public static int[] entryOffsets;
    public static byte[][] entryData;
    public static InputStream resourceStream;
    public static final int[] blockTypes = {
            0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 2, 2, 1, 2, 1, 2,
            2, 2, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 2, 2, 5,
            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5
    };
    public static int animFrame;
    public static Graphics screenGraphics;
    public static boolean dialogOpen = false;
    public static int gridWidth;
    public static int classIndex;
    public static int difficulty2;
    public static int cellWidth;
    public static int cellHeight;
    public static int bonusTimer;
    public static int bonusCount;
    public static int comboCount;
    public static int bonusTotal;
    public static int bonusCount2;
    public static int bonusLevel;
    public static int counter;
    public static int[] bestScores = new int[14];
    public static byte[] bestRanks = new byte[14];
    public static int cursorY;
    public static int bestTime;
    public static int[] levelTypes = {2, 2, 2, 3, 4, 0, 0, 0, 3, 1, 1, 5, 2};
    public static boolean blinkOn;
    public static int remainingBombs;
    public static int frameIndex;
    public static int lastSpawnTime;
    public static int lastLaunchTime;
    public static int dirtyFlags;
    public static int introStage;
    public static int laneIndex;
    public static int savedStageY;
    public static int mapOriginX;
    public static int mapOriginY;
    public static int lastX;
    public static int dirtyFlags2;
    public static int menuX;
    public static int menuY;
    public static int blinkTimer2;
    public static long elapsedTime;
    public static int damageTaken;
    public static Sprite[] activeObjects;
    public static int activeCount2;
    public static Sprite[] flaggedActors;
    public static int flaggedCount;
    public static int levelWidth;
    public static int levelHeight;
    public static int introPhase2;
    public static boolean hasTileset;
    public static int[][] savedObjectStates;
    public static int savedObjectCount;
    public static int lastLevel;
    public static int savedScroll;
    public static int cameraPixelX;
    public static int cameraPixelY;
    public static boolean isCentered;
    public static int cameraMode;
    public static int[] cameraParams;
    public static int removeCount;
    public static int[] removeQueue;
    public static int savedSpriteCount;
    public static int[] savedSpriteStates;
    public static byte[] levelPalette;
    public static boolean autoFire;
    public static boolean autoPlay;
    public static int cameraLockState;
    public static int scriptIndex;
    public static int scriptPos;
    public static int scriptEnd;
    public static int scriptPointer;
    public static int scriptCount;
    public static int waitTicks;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraStartX;
    public static int cameraStartY;
    public static int cameraSteps;
    public static Sprite[] actors;
    public static int[] variables;
    public static int waitCounter;
    public static int savedX;
    public static int savedY;
    public static int savedZ;
    private static boolean bonusUnlocked;
    public static boolean hudVisible;
    public static int cameraFocusX;
    public static int cameraFocusY;
    public static int changeX;
    public static int changeY;
    public static int cameraPanX;
    public static int cameraPanY;
    public static int cameraFlag;
    public static int inputMask;
    public static boolean paused2;

    private static void saveSpriteState() {
        lastLevel = cellWidth;
        savedObjectCount = 0;
        savedObjectStates = new int[500][];
        System.gc();
        for (int i1 = 0; i1 < activeCount2; i1++) {
            // Type 19211 is saved only in states 2, 3 or 13, and types 18954, 1042 and 1053 are
            // never saved. At most 500 records fit in the table.
            if ((activeObjects[i1].type == 19211 && (activeObjects[i1].state == 3 || activeObjects[i1].state == 2 || activeObjects[i1].state == 13) || activeObjects[i1].type != 19211) && activeObjects[i1].type != 18954 && activeObjects[i1].type != 1042 && activeObjects[i1].type != 1053) {
                savedObjectStates[savedObjectCount] = activeObjects[i1].saveState();
                savedObjectCount++;
            }
        }
        for (int i1 = 0; i1 < removeCount; i1++) {
            savedSpriteStates[i1] = removeQueue[i1];
        }
        savedSpriteCount = removeCount;
        savedScroll = animFrame;
    }

    private static void restoreSpriteState() {
        // Saved state is applied only when returning to the same level index it was taken on.
        if (lastLevel != cellWidth) {
            return;
        }
        for (int i1 = 0; i1 < savedSpriteCount; i1++) {
            removeQueue[i1] = savedSpriteStates[i1];
        }
        removeCount = savedSpriteCount;
        for (int i1 = 0; i1 < activeCount2; i1++) {
            for (int i2 = 0; i2 < savedObjectCount; i2++) {
                // Records are matched by the id held in element 0, so an object with no record
                // keeps its current state.
                if (savedObjectStates[i2][0] == activeObjects[i1].id) {
                    activeObjects[i1].restoreState(savedObjectStates[i2]);
                }
            }
        }
        animFrame = savedScroll;
    }

    public static void setCameraTarget(int x, int y, boolean centered, int mode) {
        // Pixels are shifted into the same fixed-point units that opcode 30 uses for actor
        // positions.
        cameraPixelX = x << 8;
        cameraPixelY = y << 8;
        isCentered = centered;
        cameraMode = mode;
        // Hero types 100 and 123 record the Sprite.stored* values and the hero position instead of
        // live attributes. cameraParams[6] is written only in that branch, and [11] and [12] hold
        // different data in each branch.
        if (hero.type != 100 && hero.type != 123) {
            cameraParams[0] = 1;
            cameraParams[1] = hero.attributes[5];
            cameraParams[2] = hero.attributes[6];
            cameraParams[3] = hero.attributes[13];
            cameraParams[4] = hero.attributes[14];
            cameraParams[5] = hero.attributes[15];
            cameraParams[7] = hero.health;
            cameraParams[8] = hero.attributes[23];
            cameraParams[9] = comboCount;
            cameraParams[10] = bonusTimer;
            if (!hasTileset) {
                cameraParams[11] = backgroundPanel.paletteIndex;
            }
            cameraParams[12] = cameraFlag;
            cameraParams[13] = Sprite.stageFlag ? 1 : 0;
            cameraParams[14] = paused2 ? 1 : 0;
        } else {
            cameraParams[0] = 1;
            cameraParams[1] = Sprite.storedAttribute5;
            cameraParams[2] = Sprite.storedAttribute6;
            cameraParams[3] = Sprite.storedAttribute13;
            cameraParams[4] = Sprite.storedAttribute14;
            cameraParams[5] = Sprite.storedAttribute15;
            cameraParams[6] = Sprite.storedExtra;
            cameraParams[7] = Sprite.storedHealth;
            cameraParams[8] = Sprite.storedAttribute23;
            cameraParams[9] = Sprite.storedCombo;
            cameraParams[10] = Sprite.storedBonus;
            cameraParams[11] = hero.x;
            cameraParams[12] = hero.y;
        }
        saveSpriteState();
    }

    public static void loadLevel(int level, int mode) {
        dialogOpen = true;
        addButton(0, 285, 60, 13, 7);
        addButton(180, 285, 60, 13, 12);
        addButton(0, 0, 298, 69, 7);
        // The letterbox starts closing from 19 only when no script is already running. autoFire
        // stays true until finishLevel clears it.
        if (!autoFire) {
            autoFire = true;
            cameraLockState = 19;
        }
        // A negative level runs no script. runLevelScript then shows the stage intro and resets
        // once the bars are closed.
        if (level < 0) {
            scriptIndex = -1;
            hero.flags |= 536870912;
            cameraTargetX = camera.x & -256;
            cameraTargetY = camera.y & -256;
            cameraStartX = 0;
            cameraStartY = 0;
            cameraSteps = 0;
            return;
        }
        // Skip length-prefixed scripts until the requested one is reached.
        scriptIndex = 0;
        // Byte 0 of levelPalette is skipped. From byte 1 on, each script is a 2-byte length
        // followed by that many bytes. For level 2 the loop steps over scripts 0 and 1, adding 2
        // plus each length.
        scriptPos = 1;
        scriptEnd = readShort(levelPalette, scriptPos);
        while (scriptIndex < level) {
            scriptIndex++;
            scriptPos += 2 + scriptEnd;
            scriptEnd = readShort(levelPalette, scriptPos);
        }
        // After this, scriptPos is the first opcode and scriptEnd is an absolute index one past
        // the script's last byte.
        scriptPos += 2;
        scriptEnd += scriptPos;
        scriptPointer = scriptPos;
        scriptCount = 0;
        waitTicks = 0;
        hero.flags |= 536870912;
        cameraTargetX = camera.x & -256;
        cameraTargetY = camera.y & -256;
        cameraStartX = 0;
        cameraStartY = 0;
        cameraSteps = 0;
        actors = new Sprite[24];
        variables = new int[32];
        dirtyFlags2 = -1;
        if (mode == 1) {
            autoPlay = true;
        } else {
            autoPlay = false;
        }
        // Mode 1 runs the first tick at once and then pins the pan target to the current camera
        // position, so no pan follows.
        if (autoPlay) {
            cameraLockState = 9;
            runLevelScript();
            cameraStartX = camera.x;
            cameraStartY = camera.y;
            cameraTargetX = cameraStartX;
            cameraTargetY = cameraStartY;
            cameraSteps = 0;
            cameraLockState = 8;
        }
        // Level 1, while introPhase2 is 0, runs two ticks immediately: one at the fully closed
        // state 9 and one at 8.
        if (level == 1 && introPhase2 == 0) {
            cameraLockState = 9;
            runLevelScript();
            cameraLockState = 8;
            runLevelScript();
        }
    }

    private static void finishLevel() {
        dialogOpen = false;
        // dialogOpen is cleared even when no script is running, but everything after this line
        // runs only for an active script.
        if (!autoFire) {
            return;
        }
        // A fade still in progress snaps to its end value: mode 1 to palette 0, mode 2 to palette
        // 3.
        if (lastSoundCount == 1) {
            if (!hasTileset) {
                backgroundPanel.paletteIndex = 0;
            }
            paused2 = true;
        } else if (lastSoundCount == 2) {
            paused2 = false;
            if (!hasTileset) {
                backgroundPanel.paletteIndex = 3;
            }
        }
        lastSoundCount = 0;
        if (!hasTileset) {
            backgroundPanel.selectPalette(backgroundPanel.paletteIndex);
        }
        changeY = -1;
        changeX = -1;
        setPathTarget(-1, -1, -1, -1);
        autoFire = false;
        autoPlay = false;
        savedX = -1;
        // Sets bit 31 and clears bits 29 and 23 of the hero flags, undoing what loadLevel and the
        // state-9 tick set.
        hero.flags |= Integer.MIN_VALUE;
        hero.flags &= -536870913;
        hero.flags &= -8388609;
        if (hero.type != 100 && hero.type != 123) {
            hero.state = 1;
            if (hero.attributes[5] == 2) {
                hero.setAnimation(157);
            } else {
                hero.setAnimation(0);
            }
            for (int i1 = 0; i1 < flaggedCount; i1++) {
                flaggedActors[i1].flags &= -8388609;
            }
        }
        if (actors != null && actors[0] != null) {
            if ((actors[0].flags & 1) != 0) {
                hero.flags |= 1;
            } else {
                hero.flags &= -2;
            }
            hero.x = actors[0].x;
            // The hero takes actor 0's bit 0 and is placed 1792 units (7 pixels) above it.
            hero.y = actors[0].y - 1792;
        }
        actors = null;
        variables = null;
        setState(2);
    }

    // Advances the cutscene script by one tick, executing opcodes until a wait or the end.
    private static void runLevelScript() {
        // Mode 1 steps the palette down once per tick until it reaches 0, so 3 goes to 2 and then
        // 0. Mode 2 steps up, jumping from 1 to 2, and stops at 3, so 0 goes to 2, then 3, then
        // stops.
        int oldLevel = backgroundPanel.paletteIndex;
        if (lastSoundCount == 1) {
            backgroundPanel.paletteIndex--;
            if (backgroundPanel.paletteIndex <= 1) {
                backgroundPanel.paletteIndex = 0;
                lastSoundCount = 0;
            }
            paused2 = true;
        } else if (lastSoundCount == 2) {
            backgroundPanel.paletteIndex++;
            if (backgroundPanel.paletteIndex == 1) {
                backgroundPanel.paletteIndex = 2;
            } else if (backgroundPanel.paletteIndex > 3) {
                paused2 = false;
                backgroundPanel.paletteIndex = 3;
                lastSoundCount = 0;
            }
        }
        // Any palette change resets the path target and the change markers.
        if (oldLevel != backgroundPanel.paletteIndex) {
            backgroundPanel.selectPalette(backgroundPanel.paletteIndex);
            changeY = -1;
            changeX = -1;
            setPathTarget(-1, -1, -1, -1);
        }
        // At the fully closed state, and outside level types 3-5, the hero loses bit 31 and gains
        // bit 23.
        if (cameraLockState == 9 && !autoPlay && cellHeight != 3 && cellHeight != 4 && cellHeight != 5) {
            hero.flags &= Integer.MAX_VALUE;
            hero.flags |= 8388608;
        }
        if (scriptIndex == -1) {
            if (cameraLockState <= 9) {
                drawStageIntro();
                drawTicker(0);
                resetGame();
            }
            return;
        }
        // The script waits while the bars are still closing.
        if (cameraLockState > 9) {
            return;
        }
        // The dialog timer runs only once the bars are fully open. When it reaches 0, the dialog
        // is hidden and the top bar redrawn.
        if (cameraLockState == 0 && waitCounter > 0) {
            waitCounter--;
            if (waitCounter == 0) {
                savedX = -1;
                dirtyFlags3 |= 1;
            }
        }
        // The script has ended with no pending wait, so the camera pan snaps to its final target.
        if (scriptPointer == scriptEnd && waitTicks == 0) {
            finishLevel();
            cameraPanX = cameraTargetX;
            cameraPanY = cameraTargetY;
            camera.x = cameraTargetX;
            camera.y = cameraTargetY;
            return;
        }
        int pressed;
        // Button id 7, registered twice in loadLevel, sets the skip bit 65536. Nothing in this
        // method clears it.
        if ((pressed = getPressedId()) == 7) {
            consumePressed();
            inputMask = 65536;
        }
        // Skipping: run the rest of the script at once.
        if ((inputMask & 65536) != 0 && !autoPlay) {
            dialogOpen = false;
            savedX = -1;
            setState(2);
            while (scriptPointer != scriptEnd || waitTicks != 0) {
                runLevelScript();
            }
            return;
        }
        if (cameraSteps > 0) {
            // Each step moves the target 1/cameraSteps of the remaining way toward cameraStartX/Y,
            // so it lands exactly on it when cameraSteps reaches 0. Going from 0 toward 800 over 4
            // steps gives 200, 400, 600, 800.
            cameraTargetX = ((cameraSteps - 1) * cameraTargetX + cameraStartX) / cameraSteps;
            cameraTargetY = ((cameraSteps - 1) * cameraTargetY + cameraStartY) / cameraSteps;
            cameraSteps--;
        }
        for (int i1 = 0; i1 < 24; i1++) {
            Sprite actor;
            // Actors with bit 29 are not updated. With bit 27 set, an actor whose animation has
            // finished restarts it and stops moving.
            if ((actor = actors[i1]) != null && (actor.flags & 536870912) == 0) {
                if ((actor.flags & 134217728) != 0 && actor.isAnimationDone()) {
                    actor.restartAnimation();
                    actor.speedX = 0;
                    actor.speedY = 0;
                }
                actor.update();
            }
        }
        do {
            // While a wait from opcode 42 lasts, each call spends one tick and runs no opcode.
            if (waitTicks > 0) {
                waitTicks--;
                return;
            }
            if (scriptPointer >= scriptEnd) {
                return;
            }
            int prevPointer = scriptPointer;
            byte op = levelPalette[scriptPointer++];
            scriptCount++;
            switch (op) {
                case 11: {
                    short dx = readShort(levelPalette, scriptPointer);
                    scriptPointer += 2;
                    short dy = readShort(levelPalette, scriptPointer);
                    scriptPointer += 2;
                    int i1 = levelPalette[scriptPointer++] & 255;
                    cameraStartX = -(dx << 8);
                    cameraStartY = -(dy << 8);
                    // A step count of 0 moves the target at once; otherwise opcode 11 eases over
                    // that many ticks. The destination is the negated offset in fixed point.
                    if (i1 == 0) {
                        cameraTargetX = cameraStartX;
                        cameraTargetY = cameraStartY;
                    }
                    cameraSteps = i1;
                    break;
                }
                case 21: {
                    int i1 = levelPalette[scriptPointer++] & 255;
                    // The byte after the slot number is skipped unread.
                    scriptPointer++;
                    int i2 = levelPalette[scriptPointer++] & 255;
                    short dx = readShort(levelPalette, scriptPointer);
                    scriptPointer += 2;
                    short dy = readShort(levelPalette, scriptPointer);
                    scriptPointer += 2;
                    int i3 = levelPalette[scriptPointer++] & 255;
                    actors[i1] = new Sprite(i2, dx, dy, i3);
                    // Actors created with type 0 get bit 26.
                    if (i2 == 0) {
                        actors[i1].flags |= 67108864;
                    }
                    break;
                }
                case 22: {
                    int i1 = levelPalette[scriptPointer++] & 255;
                    actors[i1] = null;
                    break;
                }
                case 23: {
                    int i1 = levelPalette[scriptPointer++] & 255;
                    int flagMask = readInt(levelPalette, scriptPointer);
                    scriptPointer += 4;
                    actors[i1].flags |= flagMask;
                    break;
                }
                case 24: {
                    int i1 = levelPalette[scriptPointer++] & 255;
                    int flagMask = readInt(levelPalette, scriptPointer);
                    scriptPointer += 4;
                    actors[i1].flags &= ~flagMask;
                    break;
                }
                case 25: {
                    int i1 = levelPalette[scriptPointer++] & 255;
                    int i2;
                    // A byte of 255 stands for -1. When both ends are -1, path following is turned
                    // off.
                    if ((i2 = levelPalette[scriptPointer++] & 255) == 255) {
                        i2 = -1;
                    }
                    int i3;
                    if ((i3 = levelPalette[scriptPointer++] & 255) == 255) {
                        i3 = -1;
                    }
                    if (i2 < 0 && i3 < 0) {
                        actors[i1].pathMode = 0;
                        break;
                    }
                    actors[i1].pathStart = i2;
                    actors[i1].pathEnd = i3;
                    actors[i1].pathMode = -1;
                    break;
                }
                case 26: {
                    int i1 = levelPalette[scriptPointer++] & 255;
                    int i2 = levelPalette[scriptPointer++] & 255;
                    actors[i1].setAnimation(i2);
                    break;
                }
                case 27: {
                    int i1 = levelPalette[scriptPointer++] & 255;
                    int i2 = levelPalette[scriptPointer++] & 255;
                    int i3 = levelPalette[scriptPointer++] & 255;
                    actors[i1].setAnimation(i2 + variables[i3]);
                    break;
                }
                case 29: {
                    int i1 = levelPalette[scriptPointer++] & 255;
                    actors[i1].restartAnimation();
                    break;
                }
                case 30: {
                    int i1 = levelPalette[scriptPointer++] & 255;
                    short dx = readShort(levelPalette, scriptPointer);
                    scriptPointer += 2;
                    short dy = readShort(levelPalette, scriptPointer);
                    scriptPointer += 2;
                    actors[i1].x = dx << 8;
                    actors[i1].y = dy << 8;
                    break;
                }
                case 33: {
                    int i1 = levelPalette[scriptPointer++] & 255;
                    int i2 = levelPalette[scriptPointer++] & 255;
                    actors[i1].layer = i2;
                    break;
                }
                case 41: {
                    // Wait until the actor's animation has finished.
                    int i1 = levelPalette[scriptPointer++] & 255;
                    if (!actors[i1].isAnimationDone()) {
                        // Rewinds to this opcode and undoes the count, so the same check is
                        // retried on the next call and the opcodes after it wait.
                        scriptPointer = prevPointer;
                        scriptCount--;
                        return;
                    }
                    break;
                }
                case 42: {
                    int i1;
                    waitTicks = i1 = levelPalette[scriptPointer++] & 255;
                    break;
                }
                case 43:
                    handleCommand(levelPalette[scriptPointer++] & 255, levelPalette[scriptPointer++] & 255);
                    break;
                case 46: {
                    int i1 = levelPalette[scriptPointer++] & 255;
                    int i2 = levelPalette[scriptPointer++] & 255;
                    variables[i1] = i2;
                    break;
                }
                default:
                    break;
            }
        } while (scriptPointer != scriptEnd);
    }

    private static void drawActors() {
        if (actors == null) {
            return;
        }
        // Slots are walked from 23 down, so lower slots are drawn last and appear on top.
        for (int i1 = 23; i1 >= 0; i1--) {
            if (actors[i1] != null) {
                actors[i1].draw(screenGraphics);
            }
        }
    }

    private static void drawHud() {
        screenGraphics.setClip(0, 0, 240, 298);
        int i1 = 72;
        int i2 = 72;
        if (cameraLockState > 0) {
            cameraLockState -= 2;
            if (cameraLockState < 0) {
                cameraLockState = 0;
            }
            // The state drops by 2 before this, so from 19 the bar heights run 40, 67, 94, 121 and
            // then 149 at state 9, where both halves of the 298-pixel area meet. Below 9 the
            // height shrinks again but never under 72, leaving letterbox bars. Starting from 8
            // gives 108, 81, 72, 72.
            int i3 = 149 * (cameraLockState >= 9 ? 20 - cameraLockState : cameraLockState + 2) / 11;
            if (cameraLockState >= 9) {
                i1 = i3;
                i2 = i3;
            } else {
                if (i3 > 72) {
                    i1 = i3;
                }
                if (i3 > 72) {
                    i2 = i3;
                }
            }
            dirtyFlags3 |= 3;
        }
        if (savedX != -1) {
            // The dialog sits at y 0 when savedZ is 0 and at 199 otherwise; its text x changes
            // with it.
            int i3 = savedZ == 0 ? 0 : 199;
            int i4 = savedY + 4;
            spriteSheets[11].drawFrame(screenGraphics, i4, i3, 6, 0, 0, 0);
        }
        // Bit 0 of dirtyFlags3 redraws the top bar and dialog text, and bit 1 redraws the bottom
        // bar. Each bit is cleared once drawn.
        if ((dirtyFlags3 & 1) != 0) {
            dirtyFlags3 &= -2;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 0 + i1);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(0, -1 + i1, 240, -1 + i1);
            screenGraphics.setColor(8098760);
            screenGraphics.fillRect(0, -3 + i1, 240, 2);
            if (scriptIndex < 0) {
                aboutSprite.selectPalette(0);
                aboutSprite.drawString(screenGraphics, getPageText(2, 68), 120, -3 + i1, 40);
            }
            if (savedX != -1) {
                screenGraphics.setColor(4883629);
                int i3 = savedZ == 0 ? 44 : 6;
                fontMenu.selectPalette(0);
                fontMenu.drawWrapped(screenGraphics, getPageText(3, savedX), i3, 34, 196, 6);
            }
        }
        if ((dirtyFlags3 & 2) != 0) {
            dirtyFlags3 &= -3;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 298 - i2, 240, i2 + 0);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(0, 298 - i2, 240, 298 - i2);
            screenGraphics.setColor(8098760);
            screenGraphics.fillRect(0, 299 - i2, 240, 2);
            if (scriptIndex < 0) {
                aboutSprite.selectPalette(0);
                aboutSprite.drawString(screenGraphics, getPageText(2, 69), 96, 299 - i2, 20);
            }
        }
        if (actors != null) {
            drawHeader(screenGraphics, 50, 49);
        }
    }

    private static void drawStageIntro() {
        screenGraphics.setClip(0, 0, 240, 298);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 298);
        screenGraphics.setColor(16777215);
        screenGraphics.drawLine(0, 138, 240, 138);
        screenGraphics.drawLine(0, 159, 240, 159);
        screenGraphics.setColor(8098760);
        screenGraphics.fillRect(0, 139, 240, 20);
        aboutSprite.selectPalette(0);
        aboutSprite.drawString(screenGraphics, getPageText(2, 67), 120, 149, 3);
        fontMenu.selectPalette(0);
    }

    // Applies a script command; codes 100-199 signal every object of that group.
    public static void handleCommand(int command, int value) {
        if (command == 2) {
            waitCounter = value;
            return;
        }
        if (command == 3) {
            savedX = value;
            dirtyFlags3 |= 1;
            return;
        }
        if (command == 4) {
            savedY = value;
            dirtyFlags3 |= 1;
            return;
        }
        if (command == 5) {
            savedZ = value;
            dirtyFlags3 |= 1;
            return;
        }
        if (command >= 100 && command <= 199) {
            for (int i2 = 0; i2 < activeCount2; i2++) {
                if (activeObjects[i2].groupId == command) {
                    activeObjects[i2].signal(value);
                }
            }
        } else if (command == 232) {
            lastSoundCount = value;
            return;
        } else if (command == 233) {
            for (int i2 = 0; i2 < activeCount2; i2++) {
                if (activeObjects[i2].groupId == value) {
                    activeObjects[i2].attributes[5] = 0;
                    activeObjects[i2].state = 0;
                }
            }
        } else if (command == 234) {
            hudVisible = true;
            // For levelWidth 20: (440 - 176 - 106) << 8 = 158 << 8 = 40448.
            cameraFocusX = (levelWidth * 22 - screenWidth - 106) << 8;
            cameraFocusY = (levelHeight * 22 - screenHeight) << 8;
            return;
        } else if (command == 245) {
            // A value of 0 gives 10, and a value of 4 gives 50.
            countdownTimer = (value + 1) * 10;
            return;
        } else if (command == 250) {
            playSound(value);
            return;
        } else if (command == 251) {
            // With value -1, this command is ignored during a blocking event, a visible HUD or an
            // effect in state 4. Any other value always loads.
            if (value == -1 && (Sprite.blockingEvent || hudVisible || Sprite.primaryEffect != null && Sprite.primaryEffect.hasState(4) || Sprite.secondaryEffect != null && Sprite.secondaryEffect.hasState(4))) {
                return;
            }
            resetMenus();
            loadLevel(value, 0);
            return;
        } else if (command == 235) {
            cameraLockState = 19;
            return;
        } else if (command == 255) {
            if (Sprite.blockingEvent || hudVisible || Sprite.primaryEffect != null && Sprite.primaryEffect.hasState(4) || Sprite.secondaryEffect != null && Sprite.secondaryEffect.hasState(4)) {
                return;
            }
            loadLevel(-1, 0);
            return;
        } else if (command == 254) {
            hudVisible = value >= 1;
            return;
        } else if (command == 247) {
            resetMenus();
            showMenu();
            menuX = 66;
            menuY = 30;
            blinkTimer2 = 80;
            // value is reused as a command code with argument 1, for example a group id from 100
            // to 199.
            handleCommand(value, 1);
            return;
        } else if (command == 248) {
            resetMenus();
            // A value of 1 or more shows the menu with that blink time; 0 only hides the HUD.
            if (value >= 1) {
                showMenu();
                blinkTimer2 = value;
                return;
            }
            hudVisible = false;
        }
    }

    private static void resetGame() {
        // finishLevel runs first so that an interrupted script still restores the hero.
        if (autoFire) {
            finishLevel();
        }
        stopSound();
        playSound(7);
        frameCounter = 38;
        frameCounter2 = 0;
    }

    private static void finishStage() {
        if ((cellHeight == 3 || cellHeight == 4 || cellHeight == 5) && counter == 0) {
            // For level types 3-5 with counter 0, the hero's remaining health becomes bonusLevel,
            // worth 300 points per unit.
            bonusLevel = hero.health;
        }
        if (cellHeight == 5) {
            // Time costs 10 points per whole second, because the cast applies before the division.
            // For example, 95500 ms costs 950.
            cursorY = 1000 * (1 + cellWidth) + 10000 - (int) elapsedTime / 1000 * 10 + 10000 - damageTaken * 200 + 300 * bonusLevel - 2000 * counter;
        } else {
            cursorY = 1000 * (1 + cellWidth) + 10000 * bonusTimer / (bonusCount + comboCount) + 300 * bonusLevel - 2000 * counter;
        }
        if (cellHeight != 3 && cellHeight != 4) {
            if (bonusTotal > 0) {
                // This adds a share of 20000: collecting 3 of 4 adds 15000. When bonusTotal is 0
                // the full 20000 is given, except to level type 5, which gets nothing. Types 3 and
                // 4 never get this bonus.
                cursorY += 20000 * bonusCount2 / bonusTotal;
            } else if (cellHeight != 5) {
                cursorY += 20000;
            }
        } else {
            cursorY += 0;
        }
        if (cursorY < 0) {
            cursorY = 0;
        }
        // The score is clamped to 0 first, so a negative total is never scaled. Difficulty 0 keeps
        // the score, 1 multiplies it by 1.5 and 2 doubles it, so 30000 at difficulty 1 becomes
        // 45000.
        cursorY = cursorY * (difficulty2 + 2) / 2;
        if (cursorY > bestScores[cellWidth]) {
            bestScores[cellWidth] = cursorY;
            bestRanks[cellWidth] = (byte) bestTime;
            blinkOn = true;
        } else {
            blinkOn = false;
        }
        // gridWidth is kept at least two past the current level index and never above 13.
        if (gridWidth <= cellWidth + 1) {
            gridWidth = cellWidth + 2;
        }
        if (gridWidth > 13) {
            gridWidth = 13;
        }
        // Index 12 is the last entry of levelTypes, so finishing it wraps to 0. It may also raise
        // classIndex to 26 or 39, depending on difficulty2, and bonusUnlocked records whether it
        // rose.
        if (cellWidth == 12) {
            cellWidth = 0;
            bonusUnlocked = false;
            if (difficulty2 == 0 && classIndex < 26) {
                classIndex = 26;
                bonusUnlocked = true;
            } else if (difficulty2 == 1 && classIndex < 39) {
                classIndex = 39;
                bonusUnlocked = true;
            }
        } else {
            cellWidth++;
        }
        // levelTypes has 13 entries, one for each index from 0 to 12.
        cellHeight = levelTypes[cellWidth];
        syncSaveRecord(true);
        frameCounter = 19;
        frameCounter2 = 0;
    }
}
