/*
 * Runs the game's frame loop and screen switching, and loads its packed resources and sounds. The
 * constructor makes this canvas current and starts a thread whose run loop calls tickFrame at a
 * fixed pace. tickFrame forces a synchronous paint, and paint computes the key edges, then
 * dispatches on gameState to that state's update-and-draw routine. The game state lives in static
 * fields shared by that thread, the platform's hideNotify and showNotify callbacks and the
 * helpers. openResource reads a pack's offset table, getResource returns entries from it, and
 * closeResource ends the session; loadSounds uses that sequence for the sound pack.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static int screenWidth = 320;
    public static int screenHeight = 215;
    /**
     * The cast keeps only the low 32 bits of the clock reading, which becomes the first state of
     * random.
     */
    public static int randomSeed = (int) System.currentTimeMillis();
    public static String statusText;
    public static int nextState;
    public static int gameState;
    public static int subState;
    public static int previousState;
    public static String[] strings;
    public static int blinkCounter = 0;
    public static int menuIndex;
    public static boolean showPending = false;
    public static boolean paused = false;
    /**
     * Set for the whole of paint and checked on entry, so a paint call that arrives while one is
     * running returns at once; volatile so the flag is seen across threads.
     */
    public static volatile boolean painting = false;
    public static TextRenderer fontSmall;
    public static TextRenderer fontMedium;
    public static TextRenderer fontMain;
    public static TextRenderer fontTitle;
    public static TextRenderer fontMenu;
    public static TextRenderer[] fonts;
    public static TextRenderer fontScore;
    public static TextRenderer fontHud;
    public static TextRenderer fontInfo;
    public static Sprite cursorSprite;
    public static Sprite menuSprite;
    public static Sprite logoSprite;
    public static int scrollX;
    public static int scrollY;
    public static int scrollWidth;
    public static int scrollHeight;
    private static int[] keySequence = {262144, 524288, 2, 8, 128, 512, 524288};
    private static int keySequenceIndex = 0;
    public static boolean demoMode = false;
    public static int overlayState = 0;
    /**
     * Frame length multiplier for run, where each frame lasts frameTicks * 1000 / 12 ms; with the
     * initial 1 that is 83 ms after integer division.
     */
    public static int frameTicks = 1;
    public static int animationTick = 0;
    public static boolean navigatorReady = false;
    /**
     * -1 stands for no music; hideNotify resets it to -1 after stopping sound.
     */
    public static int currentMusic = -1;
    public static int[][] menuLayouts = {{67, 1, 2, 8, 4, 9, 10, 67, 46}, {4, 5, 7, 6, 45, 46}, {5, 11, 20, 45, 46},
            {67, 30, 11, 7, 31, 32, 10, 45, 46}, {36, 37, 38, 45, 46}, {39, 40, 41, 45, 46}, {33, 34, 35, 45, 46},
            {42, 43, 44, 67, 46}, {67, 30, 11, 32, 10, 45, 46}, {67, 53, 54, 55, 56, 58, 60, 61, 65, 45, 46},
            {67, 60, 61, 65, 45, 46}, {67, 23, 24, 67, 46}};
    public static int resourceCount;
    public static int nextResource;
    public static int[] resourceOffsets;
    public static byte[][] resourceData;
    public static InputStream resourceStream;
    public static boolean soundEnabled = true;
    public static boolean firstRun = true;
    /**
     * Indexed by sound-pack entry number: loadSounds fills slot 0 for the title, one music slot
     * from 1 to 5, and slots 6 to 9.
     */
    public static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[24];
    public static Player player;
    /**
     * Sound-pack entries 10 to 23 are stored here at entry minus 10, which fills indices 0 to 13.
     */
    public static Sound[] sounds = new Sound[14];
    /**
     * Set after the first full load, so later loads skip rebuilding the Sound objects.
     */
    public static boolean soundsLoaded = false;
    public static String[] mimeTypes = {"", "audio/x-wav", "audio/midi"};
    public static int soundMode = 0;
    public static final int[] soundPriorities = {0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 2, 2, 1, 2, 1, 2, 2, 2, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2,
            2, 2, 2, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    public static int currentSound = -1;
    public static int frameNumber;
    public static Graphics screenGraphics;
    public static int messageId = -1;
    public static int[] effectX = new int[8];
    public static int[] effectY = new int[8];
    public static int[] effectTimer = new int[8];
    public static int menuSelection = -1;
    public static int gameMode;
    public static int resumeAction;
    public static int selectedItem;
    public static int[] statusFlags;
    public static int levelScore;
    public static int totalScore;
    public static int[] slotMapping = {1, 2, 3, 4, -1, 5, -1, 6, 7, -1, -1, -1, 8};
    public static boolean titleVisited = true;
    public static Image backgroundImage = null;
    public static int difficulty = 1;
    public static int gameSpeed;
    public static int[] highScores;
    public static int score;
    public static int hiScore;
    public static int bonus;
    public static int combo;
    public static int maxCombo;
    public static int stage;
    public static int area;
    public static int lives;
    public static int currentLevel;
    public static int currentTheme;
    public static int timeLeft;
    public static int timeLimit;
    public static int kills;
    public static int killTarget;
    public static int coins;
    public static int gems;
    public static int keysCollected;
    public static int continues;
    public static int weapon;
    public static int[] slotValues = new int[9];
    public static byte[] slotFlags = new byte[9];
    public static int cameraX;
    public static int cameraY;
    public static int[] levelThemes = {2, 2, 2, 3, 0, 0, 3, 2};
    public static int[] tileFlags = {135, 7, 167, 135, 135, 7, 1, 132, 135, 135, 175, 135, 4, 0, 56, 56, 56, 56, 56, 24, 56,
            56, 56, 0, 4};
    public static int[] tileInfo = {0, 4918017, 0, 4459774, 4459774, 4459774, 4460031, 3585, 266239, 266249, 263935, 262655,
            262911, 262915, 267519, 267774, 6411, 14337, 269054, 267787, 5890, 267013, 276229, 269573, 266757, 275468,
            276741, 2050, 276995, 277503, 277507, 277763, 4921345, 0, 0, 0, 0, 0, 0, 0, 0, 25614, 25871, 26128, 26368,
            26643, 27135, 27156, 27411, 27903, 28159, 28176, 28438, 28694, 29183, 29439, 29457, 29718, 0, 30463, 30719,
            30741, 31231, 0, 0, 31766, 0, 0, 0, 0, 0, 0, 0, 33808, 34063};
    public static boolean bossActive = false;
    public static int messageX;
    public static int messageY;
    public static int messageWidth;
    public static int messageHeight;
    public static String messageText;
    public static String[] messageLines;
    public static boolean messageVisible;
    private static String recordName;
    private static long startTime;
    private static long elapsedTime;
    public static TextRenderer fontDialog;
    public static TextRenderer fontButton;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static boolean dialogOpen;
    public static boolean dialogConfirm;
    public static int dialogChoice;
    public static byte[] saveData;
    public static Sprite[] hudSprites;
    public static Sprite playerSprite;
    public static Sprite enemySprite;
    public static Sprite bulletSprite;
    public static Sprite itemSprite;
    public static Sprite effectSprite;
    public static Sprite bossSprite;
    public static Sprite mapSprite;
    public static boolean mapLoaded;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapX;
    public static int mapY;
    public static int tileWidth;
    public static int tileHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static int[][] mapCells;
    public static int[] rowOffsets;
    public static int[] columnOffsets;
    public static int[] spawnPoints;
    public static int[] boxBounds;
    public static int[][][] pathTable;
    public static int[] centerBox;
    public static int[] innerPositions;
    public static int[] outerPositions;
    public static int[] directions;
    public static int[] middlePositions;
    public static int[][] pathX;
    public static int[][] pathY;
    public static int[][] pathState;
    public static int pathIndex;
    public static int pathLength;
    public static int pathStep;
    public static int pathSpeed;
    public static int pathLimit;
    public static boolean pathActive;
    public static boolean pathDone;
    public static int targetIndex;
    public static int[] targetPosition;
    public static int queuedSound;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTime;
    public static int shakePower;
    public static int lastKey;
    public static int repeatKey;
    public static int repeatCount;
    public static long pauseTime;
    public static Sprite[] enemies;
    public static int enemyCount;
    public static Sprite[] bullets;
    public static int bulletCount;
    public static Sprite[] items;
    public static int itemCount;
    public static Sprite[] effects;
    public static int effectCount;
    public static Sprite[] obstacles;
    public static int obstacleCount;
    public static Sprite[] doors;
    public static int doorCount;
    public static Sprite[] traps;
    public static int trapCount;
    public static Sprite[] pickups;
    public static int pickupCount;
    public static Sprite[] switches;
    public static int switchCount;
    public static Sprite[] platforms;
    public static int platformCount;
    public static Sprite[] decorations;
    public static int decorationCount;
    public static boolean spritesLoaded;
    public static byte[] levelData;
    public static byte[][] levelChunks;
    public static int levelWidth;
    public static int levelHeight;
    public static int levelLayers;
    public static short[] tileIndices;
    public static byte[] tileAttributes;
    public static Image[] images;
    public static int loadedImage;
    public static boolean canvasCreated;
    public static int[][] imageRegions;
    public static int loadStep;
    public static int loadTarget;
    public static int loadProgress;
    public static int loadImageIndex;
    public static int loadSoundIndex;
    public static boolean loading;
    public static int particleCount;
    public static int[] particles;
    public static boolean trailVisible;
    public static int trailHead;
    public static int trailLength;
    public static int[] trailX;
    public static int trailXCount;
    public static int[] trailY;
    public static int trailYCount;
    public static byte[] packedData;
    public static byte[] unpackedData;
    public static boolean vibrationEnabled;
    public static boolean lightEnabled;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int barX;
    public static int barY;
    public static int barWidth;
    public static int barHeight;
    public static int iconX;
    public static int iconY;
    public static int iconFrame;
    public static int iconTimer;
    public static Sprite[] hudIcons;
    public static int[] hudValues;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textLines;
    private static boolean textScrolling;
    public static boolean softKeyLeft;
    public static boolean softKeyRight;
    public static boolean softKeysVisible;
    public static int scrollOffset;
    public static int scrollSpeed;
    public static int clipLeft;
    public static int clipTop;
    public static int clipRight;
    public static int clipBottom;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int bufferX;
    public static int bufferY;
    public static int bufferColumn;
    public static int bufferRow;
    private static int lastBufferX;
    private static int lastBufferY;
    private static int lastColumn;
    private static int lastRow;
    private static int drawStartX;
    private static int drawStartY;
    private static int drawEndX;
    private static int drawEndY;
    public static int viewX;
    public static int viewY;
    public static int targetViewX;
    public static int targetViewY;
    public static boolean redrawAll;
    public static int dirtyX;
    public static int dirtyY;
    public static int previousKeys;
    public static int keysPressed;
    public static int keysReleased;
    public static int keysHeld;
    public static int keysToClear;
    /**
     * Counted down by one per tick in tickFrame until it reaches zero; hideNotify sets it through
     * setInputDelay(1).
     */
    public static int inputDelay;
    public static byte[][] animationData;
    public static short[][] animationFrames;
    public static int[] sineTable;
    public static int volume;
    public static boolean vibrating;
    public static Sprite[] bonusSprites;
    public static int bonusCount;
    public static Sprite[] popupSprites;
    public static int popupCount;
    public static int popupTimer;

    static {
        // currentTheme is looked up from levelThemes at currentLevel, so with level 0 it starts as
        // theme 2.
        stage = 1;
        area = 1;
        currentLevel = 0;
        currentTheme = levelThemes[currentLevel];
        messageX = 0;
        messageY = 0;
        messageWidth = 0;
        messageHeight = 0;
        messageText = null;
        messageLines = null;
        hudSprites = new Sprite[4];
        boxBounds = new int[]{8, 3, 70, 12, 10, 3, 70, 12, 12, 3, 70, 12};
        pathTable = new int[][][]{{{1, 1, 6, 6}, {3, 4, 3, 4}, {3, 3, 1, 6}}, {{0, 2, 0, 2}, {5, 5, 7, 7}, {0, 7, 0, 7}},
                {{0, 2, 5, 7}}};
        centerBox = new int[]{139, 98, 180, 138};
        // This array and the next three each hold eight x,y pairs, sixteen ints in all; in
        // directions every component is -1, 0 or 1.
        innerPositions = new int[]{139, 98, 160, 93, 180, 98, 133, 118, 186, 118, 138, 138, 160, 143, 180, 138};
        outerPositions = new int[]{76, 36, 160, 33, 242, 38, 62, 118, 256, 118, 77, 199, 160, 200, 240, 198};
        directions = new int[]{1, 1, 0, 1, -1, 1, 1, 0, -1, 0, 1, -1, 0, -1, -1, -1};
        middlePositions = new int[]{132, 58, 185, 58, 220, 93, 88, 88, 225, 148, 85, 148, 130, 178, 185, 178};
        pathIndex = 0;
        pathSpeed = 1;
        pathLimit = 2;
        pathActive = true;
        targetIndex = -1;
        targetPosition = new int[]{170, 52};
        queuedSound = -1;
        shakeX = 0;
        shakeY = 0;
        shakeTime = 0;
        shakePower = 0;
        lastKey = -1;
        repeatKey = -1;
        pauseTime = 0L;
        levelChunks = new byte[7][];
        loadedImage = -1;
        canvasCreated = false;
        loadTarget = -1;
        loadImageIndex = -1;
        loadSoundIndex = -1;
        loading = false;
        particleCount = 0;
        particles = new int[20];
        // Fixed capacity of 500 points per axis.
        trailX = new int[500];
        trailY = new int[500];
        trailYCount = 0;
        packedData = null;
        textScrolling = false;
        clipLeft = 0;
        clipTop = 0;
        clipRight = 0;
        clipBottom = 0;
        targetViewX = 0;
        targetViewY = 0;
        redrawAll = true;
        dirtyX = 0;
        dirtyY = 0;
        animationData = new byte[5][];
        animationFrames = new short[5][];
        sineTable = new int[256];
        volume = 100;
        vibrating = false;
    }

    /**
     * Makes this canvas the current displayable before starting the thread, so the first repaint
     * of run's loop targets a visible canvas; canvasCreated is set only after the thread is
     * already running.
     */
    public GameCanvas() {
        Display.getDisplay(GloftDIEH.instance).setCurrent(this);
        new Thread(this).start();
        canvasCreated = true;
    }

    /**
     * Re-sets the display only when requestShow has flagged it since the last call, and repaints
     * in every case.
     */
    public final void show() {
        if (showPending) {
            showPending = false;
            Display.getDisplay(GloftDIEH.instance).setCurrent(this);
        }
        repaint();
    }

    public static void requestShow() {
        showPending = true;
    }

    /**
     * Stops sound before handing the display away by setting no current displayable.
     */
    public static void quit() {
        stopSound();
        Display.getDisplay(GloftDIEH.instance).setCurrent(null);
    }

    /**
     * Runs when the canvas is hidden: sets paused so run and paint stop advancing, silences sound,
     * and clears both the current and queued music so nothing resumes by itself. It also sets a
     * one-tick input delay.
     */
    public final void hideNotify() {
        paused = true;
        stopSound();
        currentMusic = -1;
        queuedSound = -1;
        setInputDelay(1);
        // In states 6 and 17 resumeAction becomes 2 for game modes 4 to 7, or when statusFlags[1]
        // has bit 16 or 17 set; otherwise it becomes 1 for mode 3 and stays unchanged for other
        // modes.
        switch (gameState) {
            case 6:
            case 17:
                if (gameMode != 6 && gameMode != 4 && gameMode != 5 && gameMode != 7) {
                    if ((statusFlags[1] & 0x30000) != 0) {
                        resumeAction = 2;
                    } else if (gameMode == 3) {
                        resumeAction = 1;
                    }
                } else {
                    resumeAction = 2;
                }
                selectedItem = -1;
                break;
            case 16:
                // With an overlay open the state is left as it is.
                if (overlayState != 0) {
                    return;
                }
                // Interrupted during play: switch to the pause screen
                pushState();
                previousState = gameState;
                gameState = 17;
                setMenu(3, 1);
                // The value is replaced by the current clock minus its old value: a stored
                // timestamp becomes the milliseconds since it, and the initial 0L becomes the
                // clock reading itself.
                pauseTime = System.currentTimeMillis() - pauseTime;
                return;
            case 23:
            case 24:
            case 25:
                leaveScreen();
                return;
            default:
                break;
        }
    }

    public final void showNotify() {
        // Clearing paused lets run's loop and paint go back to ticking and drawing.
        paused = false;
        switch (gameState) {
            case 6:
                if (gameMode == 0) {
                    return;
                }
                if (gameMode == 0) {
                    playSound(0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs frames + 1 ticks, because frame starts at -1: with frames = 2 the loop ticks at frame
     * -1, 0 and 1 and stops at 2. Paused loops just yield without ticking. Each tick is followed
     * by a busy wait until frameTime ms have passed since the tick began; a negative elapsed
     * value, from the clock moving back, also ends the wait.
     */
    private void runTimed(int frames, int frameTime) {
        long frameStart = System.currentTimeMillis();
        long frame = -1L;
        while (frame < frames) {
            Thread.yield();
            if (paused) {
                continue;
            }
            tickFrame();
            frame += 1L;
            long elapsed;
            do {
                Thread.yield();
            } while ((elapsed = System.currentTimeMillis() - frameStart) < frameTime && elapsed >= 0L);
            frameStart = System.currentTimeMillis();
        }
    }

    public final void run() {
        // The navigator is initialised only once, even if run is entered again.
        if (!navigatorReady) {
            AppNavigator.init();
            navigatorReady = true;
        }
        Thread.yield();
        startGame();
        long lastFrameTime = 0L;
        frameNumber = 0;
        // The loop ends once some state handler sets gameState to 0; while paused it only yields
        // and skips the tick.
        while (gameState != 0) {
            Thread.yield();
            if (paused) {
                continue;
            }
            long frameStart = System.currentTimeMillis();
            tickFrame();
            // A URL left by the navigator is passed to the platform after the tick, any failure is
            // ignored, and the field is cleared, so each request is made at most once.
            if (AppNavigator.pendingUrl != null) {
                try {
                    GloftDIEH.instance.platformRequest(AppNavigator.pendingUrl);
                } catch (Exception exception) {}
                AppNavigator.pendingUrl = null;
            }
            long elapsed;
            // The wait keeps frames at least frameTicks * 1000 / 12 ms apart, measured from the
            // start of the tick, so slow ticks shorten the wait. A negative elapsed value ends it
            // at once.
            do {
                elapsed = System.currentTimeMillis() - frameStart;
                Thread.yield();
            } while (elapsed >= 0L && elapsed < frameTicks * 1000 / 12);
        }
        // Settings are saved before the MIDlet is destroyed, once the loop has ended.
        saveSettings(true);
        GloftDIEH.instance.destroyApp(true);
    }

    /**
     * serviceRepaints blocks until the requested paint has run, so each tick performs exactly one
     * state update, since the updates happen inside paint.
     */
    private void tickFrame() {
        if (inputDelay > 0) {
            inputDelay--;
        }
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        if (painting) {
            return;
        }
        painting = true;
        // Keys that went down and up since the previous frame
        keysPressed = ~previousKeys & keysHeld;
        keysReleased = previousKeys & ~keysHeld;
        // previousKeys is updated even while paused, so a key held through a pause is not reported
        // as newly pressed afterwards.
        previousKeys = keysHeld;
        if (paused) {
            painting = false;
            return;
        }
        // Helpers draw through this static Graphics, which is only valid during paint; it is
        // nulled again at the end.
        screenGraphics = g;
        screenGraphics.setClip(0, 0, 321, 240);
        System.currentTimeMillis();
        switch (gameState) {
            case 1:
                drawMainMenu();
                break;
            case 2:
                drawIntroScreen();
                break;
            case 4:
                drawLoadingFrame();
                break;
            case 6:
                updateIntro2();
                break;
            case 7:
                showSelectedLevel();
                break;
            case 9:
                updateOptionPicker();
                break;
            case 10:
                updateScroller();
                break;
            case 12:
                updateMenu();
                break;
            case 15:
                drawLoadingBar();
                break;
            case 16:
                updateGame();
                break;
            case 17:
                updateResult();
                break;
            case 19:
                updateResults();
                break;
            case 20:
                updateMessageFade();
                break;
            case 21:
                updateCredits();
                break;
            case 23:
                updateRanking();
                break;
            case 24:
                drawBoard();
                break;
            case 26:
            case 27:
            case 28:
                updateTransition();
                break;
            case 29:
                updateTextScroll();
                break;
            case 32:
                updateWarning();
                break;
            case 33:
                updateSelect();
                break;
            case 34:
                {
                    // A negative currentPage means no page, so nothing is drawn but keys are still
                    // passed on.
                    if (AppNavigator.currentPage >= 0) {
                        AppNavigator.draw(g);
                    }
                    // Translate the newly pressed key bits into navigator key codes
                    int key = 0;
                    // Only the first matching bit in this order is translated; with no match the
                    // key stays 0. The 0x14000 test matches either of its two bits.
                    if ((keysPressed & 0x400) != 0) {
                        key = 21;
                    } else if ((keysPressed & 0x800) != 0) {
                        key = 32;
                    } else if ((keysPressed & 0x1000) != 0) {
                        key = 23;
                    } else if ((keysPressed & 0x2000) != 0) {
                        key = 24;
                    } else if ((keysPressed & 0x8000) != 0) {
                        key = 26;
                    } else if ((keysPressed & 0x14000) != 0) {
                        key = 25;
                    } else if ((keysPressed & 0x80000) != 0) {
                        key = 11;
                    } else if ((keysPressed & 1) != 0) {
                        key = 1;
                    } else if ((keysPressed & 2) != 0) {
                        key = 2;
                    } else if ((keysPressed & 4) != 0) {
                        key = 3;
                    } else if ((keysPressed & 8) != 0) {
                        key = 4;
                    } else if ((keysPressed & 0x10) != 0) {
                        key = 5;
                    } else if ((keysPressed & 0x20) != 0) {
                        key = 6;
                    } else if ((keysPressed & 0x40) != 0) {
                        key = 7;
                    } else if ((keysPressed & 0x80) != 0) {
                        key = 8;
                    } else if ((keysPressed & 0x100) != 0) {
                        key = 9;
                    } else if ((keysPressed & 0x200) != 0) {
                        key = 10;
                    }
                    boolean handled;
                    // When the navigator reports the key handled, popState returns to the state
                    // pushed before it opened.
                    if (handled = AppNavigator.handleKey(key)) {
                        popState();
                    }
                    break;
                }
            case 36:
                updateTitleCard();
                titleVisited = true;
                break;
            case 37:
                updateLoadingBar();
                break;
            case 38:
                finishLevel();
                break;
            case 40:
                updateBottomMenu();
                break;
            case 41:
                // setColor uses only the low 24 bits, so this fills the screen black.
                screenGraphics.setColor(-16777216);
                screenGraphics.fillRect(0, 0, 321, 240);
                fontMain.drawString(screenGraphics, getString(2, 254), 160, 80, 321, 3);
                // The second line shows for 4 frames out of every 8: counter values 0 to 3 draw, 4
                // to 7 skip.
                if ((blinkCounter++ & 7) < 4) {
                    fontMain.drawString(screenGraphics, getString(2, 250), 160, 160, 321, 3);
                }
                // Input is ignored for the first frames until blinkCounter passes 10, so a key
                // still held from the previous screen cannot skip this one.
                if (blinkCounter > 10 && keysPressed != 0) {
                    gameState = 6;
                    // With the navigator enabled, the state is pushed with gameState already set
                    // to 6, so popState later returns there. Sound and resources are freed before
                    // the navigator page opens.
                    if (AppNavigator.enabled) {
                        pushState();
                        stopSound();
                        freeResources(true);
                        backgroundImage = null;
                        AppNavigator.open(getString(2, 122));
                        // firstRun is cleared before saveSettings so the saved data records that
                        // the first run has passed.
                        if (firstRun) {
                            firstRun = false;
                            saveSettings(true);
                        }
                        gameState = 34;
                    }
                }
                break;
            case 42:
                updateLogo();
                break;
            default:
                break;
        }
        // Bits a handler marked as consumed are removed from keysHeld after the frame, so the next
        // frame sees those keys as released.
        if (keysToClear != 0) {
            keysHeld &= ~keysToClear;
        }
        keysToClear = 0;
        screenGraphics = null;
        painting = false;
    }

    public static int random() {
        // Linear congruential generator
        randomSeed = 1664525 * randomSeed + 1013904223;
        return randomSeed >>> 16;
    }

    public static int abs(int value) {
        // Zero takes the negation branch and still returns 0.
        if (value > 0) {
            return value;
        }
        return -value;
    }

    private static int sin(int angle) {
        // Angles are in 256ths of a turn; the mask wraps any int to a table index 0 to 255.
        return sineTable[angle & 0xff];
    }

    private static int cos(int angle) {
        // Parsed as (64 - angle) & 0xff, a quarter-turn shift of the sine table; angle 0 reads
        // index 64 and angle 100 reads index 220.
        return sineTable[64 - angle & 0xff];
    }

    public static boolean openResource(String path, boolean preload) {
        // Any previous pack is closed first, so only one resource session exists at a time.
        closeResource();
        try {
            // Header: little-endian entry count followed by one 32-bit offset per entry
            resourceStream = "".getClass().getResourceAsStream(path);
            resourceCount = resourceStream.read() & 0xff;
            resourceCount += (resourceStream.read() & 0xff) << 8;
            // N offsets describe N - 1 entries, since the last offset only marks where the final
            // entry ends; entry i spans offset[i] to offset[i + 1].
            resourceOffsets = new int[resourceCount];
            for (int index = 0; index < resourceCount; index++) {
                resourceOffsets[index] = resourceStream.read() & 0xff;
                resourceOffsets[index] += (resourceStream.read() & 0xff) << 8;
                resourceOffsets[index] += (resourceStream.read() & 0xff) << 16;
                resourceOffsets[index] += (resourceStream.read() & 0xff) << 24;
            }
            if (preload) {
                resourceData = new byte[resourceCount][];
                // Entries are read back to back with no skipping, so the data must follow the
                // header in entry order. An entry whose size is zero or negative stays null and
                // consumes no bytes.
                for (int index = 0; index < resourceCount - 1; index++) {
                    int size;
                    if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) > 0) {
                        resourceData[index] = new byte[size];
                        new DataInputStream(resourceStream).readFully(resourceData[index]);
                    }
                }
                // In preload mode the stream is closed here, so getResource serves every entry
                // from memory.
                resourceStream.close();
                resourceStream = null;
                System.gc();
            } else {
                // Entries are read sequentially from the open stream
                nextResource = 0;
            }
        } catch (Exception exception) {
            // Any read failure, including a truncated header, reports false; fields already set
            // are left as they were.
            return false;
        }
        System.gc();
        return true;
    }

    public static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception exception) {}
        }
        // With resourceCount at 0, every later getResource or freeResource call falls outside the
        // index range and does nothing.
        resourceOffsets = null;
        resourceData = (byte[][]) null;
        resourceCount = 0;
        System.gc();
    }

    private static void freeResource(int index) {
        // Only applies to a preloaded pack; the bound excludes the final offset, which is not an
        // entry.
        if (index >= 0 && index < resourceCount - 1 && resourceData != null) {
            resourceData[index] = null;
            System.gc();
            return;
        }
    }

    public static byte[] getResource(int index) {
        byte[] data = null;
        if (index >= 0 && index < resourceCount - 1) {
            int size;
            // An entry with no bytes returns null in both modes.
            if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
                return null;
            }
            if (resourceData == null) {
                try {
                    // The stream only moves forward
                    if (index < nextResource) {
                        return null;
                    }
                    // Example: offsets 0, 10, 25, 40 with nextResource 0; requesting entry 2 skips
                    // 25 bytes, reads 15 and sets nextResource to 3.
                    int skipBytes = resourceOffsets[index] - resourceOffsets[nextResource];
                    // skip may move fewer bytes than asked, so the loop adds up what each call
                    // returns until the whole distance is covered.
                    for (long skipped = 0L; skipped < skipBytes; skipped += resourceStream.skip(skipBytes - skipped)) {}
                    data = new byte[size];
                    new DataInputStream(resourceStream).readFully(data);
                    nextResource = index + 1;
                } catch (Exception exception) {}
                System.gc();
                return data;
            }
            data = resourceData[index];
            return data;
        }
        return null;
    }

    private static void releaseSounds() {
        // Drops every stream reference and the player, then asks for collection to release the
        // memory.
        for (int index = 0; index < 24; index++) {
            soundStreams[index] = null;
        }
        player = null;
        System.gc();
    }

    private static void loadSounds(boolean titleOnly) {
        // A fresh array drops any streams left from an earlier load.
        soundStreams = new ByteArrayInputStream[24];
        // Streaming mode, so entries must be requested in increasing order.
        openResource("/s", false);
        // The title load takes only entry 0.
        if (titleOnly) {
            soundStreams[0] = new ByteArrayInputStream(getResource(0));
        } else {
            // Music entry by theme: 0 picks 2, 1 picks 3, 3 and 4 pick 4, 5 picks 5, and any other
            // theme, including 2, keeps 1.
            int music = 1;
            switch (currentTheme) {
                case 0:
                    music = 2;
                    break;
                case 1:
                    music = 3;
                    break;
                case 3:
                case 4:
                    music = 4;
                    break;
                case 5:
                    music = 5;
                    break;
                default:
                    break;
            }
            // The music entry, at most 5, is read before the loop starts at 6, which keeps the
            // requests in the forward order the stream needs.
            soundStreams[music] = new ByteArrayInputStream(getResource(music));
            for (int index = 6; index < 24; index++) {
                byte[] data;
                if ((data = getResource(index)) != null) {
                    // Entries 6 to 9 become byte streams; entries 10 to 23 become Sound objects,
                    // and a Sound that fails to build leaves its slot null.
                    if (index >= 10 && index < 24) {
                        if (!soundsLoaded) {
                            try {
                                sounds[index - 10] = new Sound(data, 5);
                            } catch (Exception exception) {}
                        }
                    } else {
                        soundStreams[index] = new ByteArrayInputStream(data);
                    }
                }
            }
            // Also set when no Sound was built, so later loads never retry them.
            soundsLoaded = true;
        }
        // Closing resets the resource fields, so the pack is read once per call.
        closeResource();
    }
}
