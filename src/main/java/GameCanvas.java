import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    public static int screenWidth = 176;
    public static int screenHeight = 185;
    /**
     * Keeps only the low 32 bits of the clock, so the seed may be negative.
     */
    public static int randomSeed = (int) System.currentTimeMillis();
    public static String appVersion;
    public static int cameraOffsetY;
    public static int frameCounter;
    public static int frame;
    public static int previousFrameCounter;
    public static String[] labels;
    public static int blinkCounter = 0;
    public static int subState;
    public static boolean paused = false;
    public static boolean exiting = false;
    /**
     * Volatile because paint() tests and sets it as a re-entry guard, and the flag is read from
     * more than one thread.
     */
    public static volatile boolean painting = false;
    public static SpriteSet backgroundSprite;
    public static SpriteSet fontTitle;
    public static SpriteSet fontMenu;
    public static SpriteSet aboutSprite;
    public static SpriteSet backgroundPanel;
    public static SpriteSet[] spriteSheets;
    public static SpriteSet fontLarge;
    public static SpriteSet cursorSprite;
    public static SpriteSet fontSymbol;
    public static Actor camera;
    public static Actor hero;
    public static Actor targetObject;
    public static int worldX;
    public static int worldY;
    public static int worldWidth;
    public static int worldHeight;
    /**
     * keyMaskIndex steps through these seven masks; 0x80000 appears at both index 1 and index 6.
     */
    private static int[] keyMasks = { 0x40000, 0x80000, 0x2, 0x8, 0x80, 0x200,
        0x80000 };
    private static int keyMaskIndex = 0;
    public static boolean isGameOver = false;
    public static int transitionStep = 0;
    public static int frameMultiplier = 1;
    public static int selectionIndex = 0;
    public static int scrollIndex = 0;
    public static boolean quitRequested;
    public static boolean platformChecked = false;
    public static boolean pausePending = false;
    public static int heldKey = -1;
    /**
     * Each row is a list of entries. run() ORs 0x20000 into one entry, so the bits from 0x10000 up
     * carry flags beside the value in the low bits.
     */
    public static int[][] screenTable = {
        { 67, 1, 2, 8, 4, 9, 10, 67, 46 }, // 0
        { 4, 5, 7, 6, 45, 46 },            // 1
        { 5, 11, 20, 45, 46 },             // 2
        { 67, 30, 11, 7, 31, 32, 10, 45, 46 }, // 3
        { 36, 37, 38, 45, 46 },            // 4
        { 39, 40, 41, 45, 46 },            // 5
        { 33, 34, 35, 45, 46 },            // 6
        { 42, 43, 44, 67, 46 },            // 7
        { 67, 30, 11, 32, 10, 45, 46 },    // 8
        { 67, 53, 54, 55, 56, 57, 58, 59, 45, 46 }, // 9
        { 67, 60, 61, 62, 63, 64, 65, 45, 46 },     // 10
        { 67, 23, 24, 67, 46 }             // 11
    };
    public static int packId;
    public static int packEntryCount;
    public static int[] entryOffsets;
    public static byte[][] entryData;
    public static InputStream resourceStream;
    public static boolean musicEnabled = true;
    public static boolean sfxEnabled = true;
    public static byte[] adpcmTable;
    public static long lastSoundTime = System.currentTimeMillis();
    public static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[24];
    public static Player currentPlayer;
    /**
     * Indexed by soundType, so soundType must stay within 0..2.
     */
    public static String[] mediaTypes = { "", "audio/x-wav", "audio/midi" };
    public static int soundType = 0;
    public static final int[] blockTypes = { 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 2,
        2, 1, 2, 1, 2, 2, 2, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 2, 2, 5, 5, 5, 5,
        5, 5, 5, 5, 5, 5, 5, 5, 5 };
    public static int currentSound = -1;
    public static long elapsedMillisStart = 0L;
    public static int resumeState = -1;
    public static int frameTick;
    public static Graphics screenGraphics;
    public static int selectedSlot = -1;
    /**
     * pendingSlots, cooldowns and screenStackState all hold eight slots. stackTop starts at -1,
     * below the first slot.
     */
    public static int[] pendingSlots = new int[8];
    public static int[] cooldowns = new int[8];
    public static int[] screenStackState = new int[8];
    public static int stackTop = -1;
    public static int actionState;
    public static int resumeMode;
    public static int actionTimer;
    public static int[] menuItems;
    public static int menuX;
    public static int menuY;
    public static int menuFirst = 0;
    public static int menuCount = 0;
    public static boolean dragging = false;
    public static boolean touchEnabled = false;
    public static boolean pointerHeld = false;
    public static boolean helpStarted = false;
    public static boolean needRedraw = false;
    public static boolean redrawPending = false;
    public static boolean hudDirty = false;
    public static boolean needsUpdate = false;
    public static boolean menuAnimating = false;
    public static boolean hudDrawn = false;
    public static boolean buttonPressed = false;
    public static boolean softKeysShown = false;
    public static boolean splashInitialized = false;
    public static boolean inputBlocked = false;
    public static int inputDelay = 0;
    public static boolean textDirty = false;
    public static boolean idleDrawn = true;
    public static boolean loadingDone = false;
    public static Image titleImage = null;
    public static Vector buttons = new Vector(10);
    public static TouchButton pressedButton = null;
    public static int pointerX;
    public static int pointerY;
    public static boolean dragging2 = false;
    public static boolean isPaused = false;
    public int keyRepeat;
    public static int dragX;
    public static int dragY;
    public static boolean firstFrame = true;
    public static boolean dragActive = false;
    public static long dragStartTime = 0L;
    public static TouchButton hoveredButton = null;
    public static int difficulty = 1;
    public static int splashTimer;
    public static Image splashImage;
    public static int[] lineOffsets;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int textLineCount;
    public static boolean textWrapped = false;
    public static int currentLevel;
    public static int unlockedLevels;
    public static int levelScore;
    public static int levelIndex;
    public static int levelType;
    public static int levelTimer;
    public static int levelKills;
    public static int levelShots;
    public static int levelHits;
    public static int levelBonus;
    public static int levelTime;
    public static int levelAmmo;
    public static int levelLives;
    public static int levelHealth;
    /**
     * bestScores and bestRanks are parallel, 14 entries each, and share one index.
     */
    public static int[] bestScores = new int[14];
    public static byte[] bestRanks = new byte[14];
    public static int totalScore;
    public static int totalRank;
    /**
     * Thirteen entries, indexed by levelIndex.
     */
    public static int[] levelTypes = { 2, 2, 2, 3, 4, 0, 0, 0, 3, 1, 1, 5, 2 };
    public static int[] actorFlagMask = { 4103, 7, 4135, 4103, 4103, 7, 1, 2, 4100,
        4103, 4103, 4143, 4103, 4, 24, 56, 56, 56, 56, 56, 24, 56, 16, 56, 56,
        8, 32, 32, 32, 4, 32 };
    public static int[] tileFlags = { 0, 4918017, 0, 4459774, 4459774, 4459774,
        4460031, 3585, 266239, 266250, 263935, 262655, 262911, 262915, 267519,
        267774, 6412, 14337, 269054, 267788, 5890, 267013, 276229, 269573,
        266757, 275469, 276741, 2050, 276995, 277503, 277507, 277763, 4921373,
        0, 0, 0, 0, 0, 0, 0, 0, 25615, 25872, 26129, 26368, 26644, 27135,
        27157, 27412, 27903, 28159, 28177, 28440, 28696, 29183, 29439, 29458,
        29720, 29974, 30463, 30719, 30743, 31231, 31260, 31511, 31768, 32026,
        32286, 32538, 33023, 33050, 33307, 33563, 33809, 34064 };
    public static boolean paintFailed = false;
    public static int shakeX;
    public static int shakeY;
    public static int hudBarWidth;
    public static int hudBarHeight;
    public static int hudSpacing;
    public static int hudOffsetX;
    public static int hudOffsetY;
    public static int hudScrollX;
    public static int hudScrollY;
    public static String messageText;
    public static String[] messageLines;
    public static boolean messageVisible;
    private static String statusText;
    private static long statusStart;
    private static long statusDuration;
    public static SpriteSet fontSmall;
    public static SpriteSet fontNumbers;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static boolean hudVisible;
    public static boolean hudFlashing;
    public static int hudFlashTimer;
    public static byte[] compressedMap;
    public static byte[] mapData;
    public static short[] shortTable;
    public static SpriteSet tilesetSprite;
    public static byte[] extraData;
    public static Actor[] enemies;
    public static Actor explosionA;
    public static Actor enemySprite;
    public static Actor explosionC;
    public static Actor effectSprite;
    public static Actor cursor;
    public static Actor ball;
    public static Actor cursorActor;
    public static Actor marker;
    public static Actor activeSprite;
    public static boolean mapLoaded;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapCols;
    public static int mapRows;
    public static int viewCol;
    public static int viewRow;
    public static int tileWidth;
    public static int tileHeight;
    public static int[][] enemyLanes;
    public static int[] hitBox;
    public static int[] colBuffer;
    public static int[] laneCooldowns;
    public static int[] waveTable;
    public static int[][][] waveLayout;
    public static int[] collisionBox;
    public static int[] laneStartX;
    public static int[] laneStartY;
    public static int[] laneStepX;
    public static int[] laneStepY;
    public static int waveIndex;
    public static int waveTimer;
    public static int waveCount;
    public static int waveSpawned;
    public static int waveKilled;
    public static boolean laneActive;
    public static boolean laneBlocked;
    public static boolean waveStarted;
    public static boolean waveFinished;
    public static boolean bossActive;
    public static boolean bossDefeated;
    public static boolean lanesCleared;
    public static int bossX;
    public static int bossY;
    public static int bossHealth;
    public static int bossPhase;
    public static int bossTimer;
    public static int bossAttack;
    public static int bossFrame;
    public static int[][] enemyData;
    public static int[][] pathCache;
    public static int[][][] gridCells;
    public static int[][][] regionBuffers;
    public static int gridCols;
    public static int gridRows;
    public static int gridCellWidth;
    public static int gridCellHeight;
    public static int[][] pieces;
    public static int[][] blocks;
    public static int[][] lineCoords;
    public static int puzzleState;
    public static int puzzleX;
    public static int puzzleY;
    public static int currentSegment;
    public static int nextSegment;
    public static boolean puzzleReady;
    public static boolean puzzleSolved;
    public static int selectedPiece;
    public static int[] pointerPos;
    public static boolean pieceHeld;
    public static boolean pieceDropped;
    public static boolean pieceRotated;
    public static boolean pieceLocked;
    public static int moveCount;
    public static int lastPieceId;
    public static int movesLeft;
    public static int movesUsed;
    public static int comboCount;
    public static int comboBonus;
    public static int hintPiece;
    public static int hintTarget;
    public static int hintTimer;
    public static boolean hintShown;
    public static long lastTimeMillis;
    public static long elapsedMillis;
    public static long elapsedTime;
    public static int activeObjectCount;
    public static Actor[] activeObjects;
    public static int tileObjectCount;
    public static Actor[] tileObjects;
    public static int activeActorCount;
    public static Actor[] activeActors;
    public static int flaggedActorCount;
    public static Actor[] flaggedActors;
    public static int effectSpriteCount;
    public static Actor[] effectSprites;
    public static int chestActorCount;
    public static Actor[] chestActors;
    public static int bossSpriteCount;
    public static Actor[] bossSprites;
    public static int platformActorCount;
    public static Actor[] platformActors;
    public static int doorActorCount;
    public static Actor[] doorActors;
    public static int explosionSpriteCount;
    public static Actor[] explosionSprites;
    public static int decorSpriteCount;
    public static Actor[] decorSprites;
    public static int objectTotal;
    public static boolean levelParsed;
    public static byte[] tileValues;
    public static byte[][] levelFiles;
    public static int tileCols;
    public static int tileRows;
    public static int tileCount;
    public static short[] tileIds;
    public static byte[] tileMap;
    public static Image[] tileImages;
    public static int loadedTileset;
    public static boolean hasTileset;
    public static int[][] savedObjectStates;
    public static int savedObjectCount;
    public static int savedCheckpoint;
    public static int savedLevel;
    public static int savedSpawnX;
    public static int savedSpawnY;
    public static boolean isCentered;
    public static int cameraParamCount;
    public static int[] cameraParams;
    public static boolean parsingLevel;
    public static int removeHead;
    public static int removeTail;
    public static int[] removeQueue;
    public static int savedSpriteCount;
    public static int[] savedSpriteStates;
    public static int levelRecordCount;
    public static byte[] levelRecords;
    public static byte[] levelPalette;
    public static boolean autoFire;
    public static boolean autoPlay;
    public static int playerHealth;
    public static int playerMaxHealth;
    public static int playerAmmo;
    public static int playerClips;
    public static int playerScore;
    public static int playerLives;
    public static int playerWeapon;
    public static int playerKills;
    public static int playerCombo;
    public static int playerBonus;
    public static int playerTimer;
    public static int playerFrame;
    public static Actor[] actors;
    public static int[] enemyFlags;
    public static int spawnX;
    public static int spawnY;
    public static int spawnDir;
    public static int spawnType;
    private static boolean bonusUnlocked;
    public static boolean bonusShown;
    public static boolean bonusCollected;
    public static boolean bonusExpired;
    public static int bonusX;
    public static int bonusY;
    public static int panLeft;
    public static int panRight;
    public static int panUp;
    public static int panDown;
    public static Image backgroundImage;
    public static Graphics backBuffer;
    public static int changeX;
    public static int changeY;
    public static int lastActionC;
    public static int lastActionD;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int dirtyX1;
    private static int dirtyY1;
    private static int dirtyX2;
    private static int dirtyY2;
    public static int scrollX;
    public static int scrollY;
    public static int scrollOffsetX;
    public static int scrollOffsetY;
    public static boolean cameraMoved;
    public static int overlayPhase;
    public static int cameraFlag;
    public static int heldKeys;
    public static int pressedKeys;
    public static int heldKeys2;
    public static int currentKeys;
    public static int releasedKeys;
    public static int inputLockTicks;
    public static byte[][] pageBytes;
    public static short[][] pageOffsets;
    public static int[] sinTable;
    public static int slotCount;
    public static int[] slotX;
    public static int slotY;
    public static byte[] slotKind;
    public static Image[] lightmaskImages;
    public static boolean sfxOn;
    public static boolean pauseNotified;
    public static int volume;
    public static boolean quitPending;
    public static Actor[] enemyActors;
    public static int enemyCount;
    public static Actor[] bulletActors;
    public static int bulletCount;
    public static int bulletCursor;

    static {
        // Static initializers run in textual order, so every array read here (such as levelTypes)
        // is already set before this block. This block also finishes before the constructor can
        // start the game thread.
        currentLevel = 1;
        unlockedLevels = 1;
        levelIndex = 0;
        // Derived from the first entry of levelTypes, so levelType starts at 2. It must be
        // recomputed whenever levelIndex changes.
        levelType = levelTypes[levelIndex];
        hudBarWidth = 40;
        hudBarHeight = 70;
        hudSpacing = 2;
        hudOffsetX = 0;
        hudOffsetY = 0;
        hudScrollX = 0;
        hudScrollY = 0;
        messageText = null;
        messageLines = null;
        enemies = new Actor[4];
        waveTable = new int[]{8, 3, 70, 12, 10, 3, 70, 12, 12, 3, 70, 12};
        waveLayout = new int[][][]{{{1, 1, 6, 6}, {3, 4, 3, 4}, {3, 3, 1, 6}}, {{0, 2, 0, 2}, {5, 5, 7, 7}, {0, 7, 0, 7}},
                {{0, 2, 5, 7}}};
        collisionBox = new int[]{98, 143, 138, 179};
        // laneStartX, laneStartY, laneStepX and laneStepY are parallel arrays of 16 entries each,
        // and one index selects the same lane in all four. Their lengths must stay equal.
        laneStartX = new int[]{98, 143, 120, 135, 138, 144, 92, 162, 147, 162, 99, 181, 120, 186, 138, 179};
        laneStartY = new int[]{33, 76, 120, 59, 206, 76, 19, 162, 220, 162, 33, 246, 120, 263, 206, 245};
        laneStepX = new int[]{1, 1, 0, 1, -1, 1, 1, 0, -1, 0, 1, -1, 0, -1, -1, -1};
        laneStepY = new int[]{92, 96, 145, 96, 182, 139, 50, 135, 190, 187, 45, 188, 92, 230, 174, 225};
        puzzleState = 0;
        currentSegment = 1;
        nextSegment = 2;
        puzzleReady = true;
        selectedPiece = -1;
        pointerPos = new int[]{130, 70};
        pieceHeld = false;
        pieceDropped = false;
        pieceRotated = false;
        pieceLocked = false;
        lastPieceId = -1;
        movesLeft = 0;
        movesUsed = 0;
        comboCount = 0;
        comboBonus = 0;
        hintPiece = -1;
        hintTarget = -1;
        hintShown = false;
        lastTimeMillis = 0L;
        elapsedMillis = 0L;
        elapsedTime = 0L;
        activeObjectCount = 0;
        // Seven slots; each stays null until its data is assigned.
        levelFiles = new byte[7][];
        loadedTileset = -1;
        hasTileset = false;
        savedCheckpoint = -1;
        savedSpawnX = -1;
        savedSpawnY = -1;
        isCentered = false;
        cameraParamCount = 0;
        cameraParams = new int[20];
        // Fixed capacities of 500. Code that fills removeQueue or savedSpriteStates must keep its
        // index below this.
        removeQueue = new int[500];
        savedSpriteStates = new int[500];
        levelRecordCount = 0;
        levelRecords = null;
        bonusUnlocked = false;
        panLeft = 0;
        panRight = 0;
        panUp = 0;
        panDown = 0;
        scrollOffsetX = 0;
        scrollOffsetY = 0;
        cameraMoved = true;
        overlayPhase = 0;
        cameraFlag = 0;
        // pageBytes and pageOffsets are parallel, with five pages each.
        pageBytes = new byte[5][];
        pageOffsets = new short[5][];
        sinTable = new int[256];
        slotX = new int[4];
        slotKind = new byte[4];
        lightmaskImages = new Image[4];
        sfxOn = true;
        pauseNotified = false;
        volume = 100;
        quitPending = false;
    }

    /**
     * The canvas is made current before the game thread starts, so the thread's first paint goes
     * to a visible display.
     */
    public GameCanvas() {
        Display.getDisplay(GloftDIEH.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * The display is taken back only if pause() was called. A repaint is requested in every case.
     */
    public final void resume() {
        if (paused) {
            paused = false;
            Display.getDisplay(GloftDIEH.instance).setCurrent(this);
        }
        repaint();
    }

    /**
     * Only records the state; resume() reads it to decide whether to call setCurrent again.
     */
    public static void pause() {
        paused = true;
    }

    /**
     * Sound is stopped first. Passing null to setCurrent asks the platform to move the application
     * to the background.
     */
    public static void hideCanvas() {
        stopSound();
        Display.getDisplay(GloftDIEH.instance).setCurrent(null);
    }

    /**
     * Runs when the canvas stops being shown. Every path stops sound, clears heldKey and
     * lastPieceId, and locks input for one tick before the per-screen handling below.
     */
    public final void hideNotify() {
        // While this is set, the run loop steps no frames and paint() returns without drawing.
        exiting = true;
        stopSound();
        heldKey = -1;
        lastPieceId = -1;
        lockInput(1);
        switch (frameCounter) {
            case 6:
            case 17:
                // resumeMode becomes 2 when actionState is 4, 5, 6 or 7, or when menuItems[1] has
                // a bit in 0x30000. It becomes 1 for actionState 3 or 8 and is left unchanged
                // otherwise. menuItems must be non-null on this path.
                if (actionState != 6 && actionState != 4 && actionState != 5 && actionState != 7) {
                    if ((menuItems[1] & 0x30000) != 0) {
                        resumeMode = 2;
                    } else if (actionState == 3 || actionState == 8) {
                        resumeMode = 1;
                    }
                } else {
                    resumeMode = 2;
                }
                actionTimer = -1;
                break;
            case 16:
                // During a transition nothing below runs, so the game stays in screen 16 rather
                // than switching to the pause menu.
                if (transitionStep != 0) {
                    return;
                }
                suspendGame();
                // Saved before switching to 17 so the previous screen can be returned to.
                previousFrameCounter = frameCounter;
                frameCounter = 17;
                enterMenu(3, 1);
                // Replaces the stored value with the current time minus that value, so the same
                // subtraction applied again later yields a value shifted by the paused interval.
                elapsedMillis = System.currentTimeMillis() - elapsedMillis;
                return;
            case 23:
            case 24:
            case 25:
                pauseBonusGame();
                return;
            default:
                break;
        }
    }

    public final void showNotify() {
        System.out.println("shownotify called ");
        exiting = false;
    }

    /**
     * Steps frameCount + 1 frames, spacing them at least frameDelay ms apart. For example,
     * frameCount 2 steps three frames, because framesDone starts at -1.
     */
    private void runFrames(int frameCount, int frameDelay) {
        long currentTimeMillis = System.currentTimeMillis();
        long framesDone = -1L;
        while (framesDone < frameCount) {
            Thread.yield();
            // While hidden, the loop polls without stepping, and those passes do not count toward
            // frameCount.
            if (exiting) {
                continue;
            }
            stepFrame();
            framesDone += 1L;
            long elapsed;
            do {
                Thread.yield();
            } while ((elapsed = System.currentTimeMillis() - currentTimeMillis) < frameDelay && elapsed >= 0L);
            currentTimeMillis = System.currentTimeMillis();
        }
    }

    public final void run() {
        try {
            // PromoMenu is set up only once, because the flag is static.
            if (!platformChecked) {
                PromoMenu.initialize(GloftDIEH.instance);
                if (!PromoMenu.enabled) {
                    // Sets a flag bit on that table entry when PromoMenu reports it is not
                    // enabled.
                    screenTable[0][3] |= 0x20000;
                }
                platformChecked = true;
            }
            Thread.yield();
            initialize();
            long lastTick = 0L;
            frameTick = 0;
            // The loop ends only when frameCounter becomes 0; settings are then saved and the
            // application destroyed.
            while (frameCounter != 0) {
                // While exiting is set, the loop keeps polling, with no sleep and no frame step,
                // until showNotify clears the flag.
                if (exiting) {
                    continue;
                }
                long currentTimeMillis = System.currentTimeMillis();
                stepFrame();
                // The platform request is made here on the game thread, not inside paint(). The
                // URL is cleared even if the request throws, so it is never retried.
                if (PromoMenu.pendingUrl != null) {
                    try {
                        GloftDIEH.instance.platformRequest(PromoMenu.pendingUrl);
                    } catch (Exception ex) {}
                    PromoMenu.pendingUrl = null;
                }
                try {
                    long sleepTime;
                    // Frame budget is frameMultiplier * 1000 / 12 ms in integer math: 83 ms for
                    // multiplier 1 and 166 ms for 2. Time already spent is subtracted; for
                    // example, a 30 ms frame at multiplier 1 sleeps 53 ms.
                    if ((sleepTime = frameMultiplier * 1000 / 12 - (System.currentTimeMillis() - currentTimeMillis)) > 0L) {
                        Thread.sleep(sleepTime);
                    }
                } catch (Exception ex) {}
                try {
                    // A further fixed 20 ms pause follows every frame, whatever the budget left.
                    Thread.sleep(20L);
                } catch (Exception ex) {}
            }
            saveSettings(true);
            GloftDIEH.instance.destroyApp(true);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * inputLockTicks counts down once per stepped frame. serviceRepaints blocks until the
     * requested paint has finished, so each step runs exactly one paint() on this thread's
     * schedule.
     */
    private void stepFrame() {
        if (inputLockTicks > 0) {
            inputLockTicks--;
        }
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        try {
            // These are two separate checks, not if/else. If enterInterrupt leaves frameCounter at
            // 17, the request is consumed in this same call.
            if (quitRequested && frameCounter != 17) {
                enterInterrupt(resumeState);
            }
            if (quitRequested && frameCounter == 17) {
                quitRequested = false;
                pausePending = true;
            }
            // A paint that arrives while another is running returns at once, so frame logic never
            // runs twice concurrently.
            if (painting) {
                return;
            }
            painting = true;
            // keys that went down and up since the previous frame
            pressedKeys = ~heldKeys & currentKeys;
            // Uses the old heldKeys, so it must run before heldKeys is overwritten on the next
            // line.
            heldKeys2 = heldKeys & ~currentKeys;
            heldKeys = currentKeys;
            // Key edges are updated before this check, so heldKeys follows currentKeys even on
            // frames that draw nothing.
            if (exiting) {
                painting = false;
                return;
            }
            screenGraphics = graphics;
            // The clip is reset to the full 240x298 area each frame, since the Graphics passed in
            // may carry another clip.
            screenGraphics.setClip(0, 0, 240, 298);
            System.currentTimeMillis();
            switch (frameCounter) {
                case 1:
                    updateBootScreen();
                    break;
                case 2:
                    updateSoundPrompt();
                    break;
                case 4:
                    updateResourceLoading();
                    break;
                case 6:
                    updateGameplay();
                    break;
                case 7:
                    updateLevelComplete();
                    break;
                case 9:
                    updateMainMenu();
                    break;
                case 10:
                    updateOptionsMenu();
                    break;
                case 12:
                    updateLevelSelect();
                    break;
                case 15:
                    updateErrorScreen();
                    break;
                case 16:
                    updateTimedChallenge();
                    break;
                case 17:
                    updatePauseMenu();
                    break;
                case 19:
                    updateResults();
                    break;
                case 20:
                    updateSettings();
                    break;
                case 21:
                    updateConnectionStatus();
                    break;
                case 23:
                    updateBonusIntro();
                    break;
                case 24:
                    updateBonusGame();
                    break;
                case 25:
                    updateBonusResults();
                    break;
                case 26:
                case 27:
                case 28:
                    updateCredits();
                    break;
                case 29:
                    updateLanguageMenu();
                    break;
                case 32:
                    updateLoadingScreen();
                    break;
                case 33:
                    updateConfirmExit();
                    break;
                case 34:
                    {
                        if (PromoMenu.currentPage >= 0) {
                            PromoMenu.paint(graphics);
                        }
                        // translate the pressed key bits into the promo menu's key codes
                        int promoKey = 0;
                        if ((pressedKeys & 0x400) != 0) {
                            promoKey = 21;
                        } else if ((pressedKeys & 0x800) != 0) {
                            promoKey = 32;
                        } else if ((pressedKeys & 0x1000) != 0) {
                            promoKey = 23;
                        } else if ((pressedKeys & 0x2000) != 0) {
                            promoKey = 24;
                        } else if ((pressedKeys & 0x8000) != 0) {
                            promoKey = 26;
                        } else if ((pressedKeys & 0x14000) != 0) {
                            promoKey = 25;
                        } else if ((pressedKeys & 0x80000) != 0) {
                            promoKey = 11;
                        } else if ((pressedKeys & 1) != 0) {
                            promoKey = 1;
                        } else if ((pressedKeys & 2) != 0) {
                            promoKey = 2;
                        } else if ((pressedKeys & 4) != 0) {
                            promoKey = 3;
                        } else if ((pressedKeys & 8) != 0) {
                            promoKey = 4;
                        } else if ((pressedKeys & 0x10) != 0) {
                            promoKey = 5;
                        } else if ((pressedKeys & 0x20) != 0) {
                            promoKey = 6;
                        } else if ((pressedKeys & 0x40) != 0) {
                            promoKey = 7;
                        } else if ((pressedKeys & 0x80) != 0) {
                            promoKey = 8;
                        } else if ((pressedKeys & 0x100) != 0) {
                            promoKey = 9;
                        } else if ((pressedKeys & 0x200) != 0) {
                            promoKey = 10;
                        }
                        // promoKey stays 0 when no listed bit was pressed, and PromoMenu.update is
                        // still called every frame.
                        boolean finished;
                        if (finished = PromoMenu.update(promoKey)) {
                            closePromo();
                        }
                        break;
                    }
                case 36:
                    updateIdleScreen();
                    idleDrawn = true;
                    break;
                case 37:
                    updateWarningScreen();
                    break;
                case 38:
                    updatePressAnyKey();
                    break;
                case 39:
                    updateIntro();
                    break;
                case 40:
                    updateTitleScreen();
                    break;
                case 41:
                    {
                        // setColor uses only the low 24 bits, so this value draws black.
                        screenGraphics.setColor(-16777216);
                        screenGraphics.fillRect(0, 0, 240, 298);
                        fontMenu.drawString(screenGraphics, getText(2, 250), 120, 99, 240, 3);
                        // The line is drawn on 4 frames out of every 8.
                        if ((blinkCounter++ & 7) < 4) {
                            fontMenu.drawString(screenGraphics, getText(2, 246), 120, 198, 240, 3);
                        }
                        // The full-screen invalidation happens once, on the first frame of this
                        // screen.
                        if (!splashInitialized) {
                            clearScreenBuffers();
                            invalidateRegion(0, 0, 240, 298, 7);
                            splashInitialized = true;
                        }
                        int keyAction = readKeyAction();
                        // A key press is accepted only after blinkCounter passes 10, so the screen
                        // stays up for at least 11 frames unless readKeyAction returns 7.
                        if (blinkCounter > 10 && pressedKeys != 0 || keyAction == 7) {
                            frameCounter = 6;
                            // When PromoMenu is enabled, frameCounter is changed again, from 6 to
                            // 34, in the same frame.
                            if (PromoMenu.enabled) {
                                suspendGame();
                                stopSound();
                                releaseImages(true);
                                titleImage = null;
                                PromoMenu.open(getText(2, 122), 0);
                                // Settings are saved only when sfxEnabled actually changes from
                                // true to false.
                                if (sfxEnabled) {
                                    sfxEnabled = false;
                                    saveSettings(true);
                                }
                                frameCounter = 34;
                            }
                        }
                        break;
                    }
                case 42:
                    updateMenuBrowser();
                    break;
                default:
                    break;
            }
            // Released bits are removed from currentKeys only after the frame has run. A bit set
            // in both currentKeys and releasedKeys therefore still counts as held during this
            // frame.
            if (releasedKeys != 0) {
                currentKeys &= ~releasedKeys;
            }
            releasedKeys = 0;
            screenGraphics = null;
            painting = false;
            return;
        } catch (Exception ex) {
            paintFailed = true;
            return;
        }
    }
}
