/*
 * Runs the whole game on one full-screen canvas. A game thread runs a fixed-rate loop, and each
 * pass calls repaint and serviceRepaints, so paint() detects key changes and dispatches on
 * screenState to the handler for the current screen: boot, menus, splash, credits, level loader,
 * play, pause, results, three mini games or the story pager. All state lives in static fields
 * shared by these handlers. Screens change by setting screenState, and menus and dialogs are saved
 * on a small stack. Resources come from packed archives read through loadResource and readEntry.
 * Sound uses one MMAPI Player at a time under a priority rule, and settings and scores go to a
 * record store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Size of the game view in screen pixels. updateGame sets 240 by 259, or 240 by 277 for level
     * types 3 to 5. drawWorld, updateClip and the HUD convert these into world units with (size <<
     * 4) / 22, because a 16-pixel world tile is drawn 22 screen pixels wide.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 185;
    /**
     * Seed of the linear congruential generator that nextRandom advances. It is seeded from the
     * clock, so the mini-game wave layouts differ from run to run.
     */
    public static int randomSeed = (int) System.currentTimeMillis();
    public static String appVersion;
    public static int cameraOffsetY;
    /**
     * Selects the handler paint() runs each frame. Setting it to 0 ends run()'s loop, which then
     * saves the settings and destroys the application.
     */
    public static int screenState;
    /**
     * The state to go back to after a timed or confirm message from showTimedMessage, or after
     * reloadSheets has finished loading the dialog sheets.
     */
    public static int returnScreen;
    /**
     * The state the pause menu (17) was opened from. updatePauseMenu caches the menu in the back
     * buffer when it is 16 and redraws it on black every frame for the mini games 23 to 25.
     */
    public static int previousScreenState;
    public static String[] labels;
    /**
     * Frame counter within the current state. Most transitions reset it to 0, and handlers run
     * their one-time drawing or setup on the frame where their own increment makes it 1.
     */
    public static int stateFrame = 0;
    public static int subState;
    /**
     * Set by pause(). resume() clears it and makes the canvas current again.
     */
    public static boolean paused = false;
    /**
     * Volatile because the game thread polls it in an empty loop while hidden and hideNotify /
     * showNotify set it from the host's thread; without it the loop may never see the change.
     */
    public static volatile boolean canvasHidden = false;
    /**
     * Set while paint() runs a frame, so a call that arrives during another one returns without
     * running a second frame.
     */
    public static volatile boolean painting = false;
    public static SpriteSheet bootLogo;
    public static SpriteSheet introLogo;
    public static SpriteSheet fontMenu;
    public static SpriteSheet fontHeading;
    public static SpriteSheet tileSheet;
    public static SpriteSheet[] spriteSheets;
    public static SpriteSheet fontLarge;
    public static SpriteSheet dialogSheet;
    public static SpriteSheet fontSymbol;
    /**
     * Sprite whose x and y hold the view offset in world fixed point, always zero or negative.
     * drawWorld eases it toward scrollX and scrollY and clamps it to the map, and during levels
     * Sprite.originSprite points at it.
     */
    public static Sprite camera;
    /**
     * The player sprite, created by loadStep with a type chosen by levelType and placed by
     * parseLevelData.
     */
    public static Sprite hero;
    public static Sprite targetObject;
    /**
     * Frames left of a white flash. While it is positive, drawWorld fills the view white and
     * counts it down.
     */
    public static int flashTicks;
    /**
     * Command that restartLevel replays with value 100 after a won mini game. It is cleared there.
     */
    public static int winCommand;
    /**
     * Command and value that restartLevel applies once when the value is positive. Both are then
     * set to -1.
     */
    public static int pendingCommand;
    public static int pendingCommandValue;
    /**
     * Cheat sequence matched by keyPressed. Through keyBit these bits are '*', '#', '1', '3', '7',
     * '9', '#'. Completing the sequence sets cheatsEnabled, and updateGame then refills health on
     * '*'.
     */
    private static int[] keyMasks = { 0x40000, 0x80000, 0x2, 0x8, 0x80, 0x200,
        0x80000 };
    /**
     * How many keys of keyMasks have been matched in a row.
     */
    private static int keyMaskIndex = 0;
    public static boolean cheatsEnabled = false;
    /**
     * 0 during play. updateGame sets 1 when the hero dies and then shows the retry panel. Pausing,
     * hideNotify and the interrupt leave a nonzero stage alone.
     */
    public static int gameOverStage = 0;
    /**
     * Scales run()'s frame period of frameMultiplier * 1000 / 12 ms, which is 83 ms at the usual
     * value 1. resetCounters restores 1.
     */
    public static int frameMultiplier = 1;
    /**
     * Ticks left on the alarm countdown that command 245 starts. drawWorld shows alarmTimer / 10
     * and draws a red frame on even ticks.
     */
    public static int alarmTimer = 0;
    /**
     * Palette fade requested by command 232. Value 1 steps the tile palette down to 0 and turns
     * the lights on, and 2 steps it up to 3 and turns them off. runLevelScript advances it one
     * step per tick, and endScript completes it at once.
     */
    public static int paletteFadeMode = 0;
    /**
     * Read at the start of the next paint(), which passes it to enterInterrupt.
     */
    public static boolean interruptRequested;
    /**
     * PromoMenu is initialised only once, the first time run() starts.
     */
    public static boolean platformChecked = false;
    public static boolean pausePending = false;
    /**
     * Redraw request shared by the screens. -1 asks for a full redraw on the next frame. The
     * letterbox uses bit 0 for the top bar and bit 1 for the bottom bar, and the loader and
     * message timer use them as redraw flags.
     */
    public static int dirtyFlags = -1;
    /**
     * Menus by id. Entry 0 is the title label (67 draws none), entries 1 to length - 3 are the
     * items, and the last two are the right and left soft-key labels. All values are page 1 text
     * ids read through getLabel. In the high bits, 0x10000 disables an item and 0x20000 hides it.
     * For example, menu 1 has title 4, items 5, 7 and 6, and soft keys 45 and 46.
     */
    public static int[][] menuTable = {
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
    /**
     * Number of 32-bit offsets in the open archive's header. An archive with n offsets holds n - 1
     * entries, and entry i spans offset i to offset i + 1.
     */
    public static int packOffsetCount;
    /**
     * In streaming mode, the entry the open stream is positioned at. readEntry can only move it
     * forward.
     */
    public static int streamEntry;
    public static int[] entryOffsets;
    /**
     * Every entry of the archive in memory when it was opened with cacheAll. Otherwise it is null
     * and entries are read from resourceStream.
     */
    public static byte[][] entryData;
    public static InputStream resourceStream;
    /**
     * Sound switch from the options menu, saved as byte 0 of the record. playSound does nothing
     * while it is false.
     */
    public static boolean soundEnabled = true;
    /**
     * Saved as byte 3 of the record. It is cleared and saved when the 'press a key' screen opens
     * the promotion menu.
     */
    public static boolean sfxEnabled = true;
    /**
     * Entry 0 of /d2. Bytes 0 to 39 are the WAV header that decodeAdpcm copies. decodeAdpcmBlock
     * reads 16 little-endian shorts from byte 40 (index change per nibble) and 89 shorts from byte
     * 72 (step size per index).
     */
    public static byte[] adpcmTable;
    /**
     * When the last sound passed the priority check. playSound drops requests made within 500 ms
     * of it.
     */
    public static long lastSoundTime = System.currentTimeMillis();
    /**
     * One sound per id 0 to 23, loaded from the /s archive by loadSounds. playSound rewinds the
     * chosen stream and hands it to a new Player each time.
     */
    public static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[24];
    /**
     * The single Player. stopSound closes it before playSound creates the next one, so at most one
     * sound plays at a time.
     */
    public static Player currentPlayer;
    /**
     * Indexed by playSound's player type (1 WAV, 2 MIDI), so the type must stay within 0..2.
     */
    public static String[] mediaTypes = { "", "audio/x-wav", "audio/midi" };
    /**
     * Counts requests for sound 25 made while another sound plays. The sixth one is promoted to
     * top priority.
     */
    public static int sound25Count = 0;
    /**
     * Priority per sound id, where lower wins. playSound interrupts the current sound only for a
     * strictly lower value. Ids 31 and up all have 5.
     */
    public static final int[] soundPriority = { 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 2,
        2, 1, 2, 1, 2, 2, 2, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 2, 2, 5, 5, 5, 5,
        5, 5, 5, 5, 5, 5, 5, 5, 5 };
    /**
     * Id of the sound playing, as requested before remapping, or -1. The next request compares
     * priorities against it.
     */
    public static int currentSound = -1;
    public static long soundStartTime = 0L;
    /**
     * The last id passed to playSound, kept even when the request is dropped. enterInterrupt
     * records it.
     */
    public static int lastSoundRequest = -1;
    /**
     * World tick counter. updateActors and the pause menu advance it. It is saved with the
     * checkpoint, restored on a reparse, and HUD animations use it modulo their frame counts.
     */
    public static int frameTick;
    /**
     * The Graphics of the paint() call in progress, null between frames. All static handlers draw
     * through it.
     */
    public static Graphics screenGraphics;
    /**
     * Progress count for the boot loader (updateProgress) and for reloadSheets. -1 turns counting
     * off.
     */
    public static int loadCounter = -1;
    /**
     * stackScreens, stackMenuIds and stackMenuCursors all hold eight slots. stackTop starts at -1,
     * below the first slot.
     */
    public static int[] stackScreens = new int[8];
    public static int[] stackMenuIds = new int[8];
    public static int[] stackMenuCursors = new int[8];
    public static int stackTop = -1;
    /**
     * Index of the current menu in menuTable. pushScreen saves it and popScreen restores it.
     */
    public static int menuId;
    /**
     * Index into menuItems of the highlighted item, from 1 to length - 3. pushScreen resets it to
     * 1, and the key handlers step over hidden and disabled items.
     */
    public static int menuCursor;
    public static int actionTimer;
    /**
     * The row of menuTable for menuId. setScreenWithState sets it together with the two counts
     * below.
     */
    public static int[] menuItems;
    /**
     * Items of the menu without the hidden bit. drawMenu and handleMenuInput use this count to
     * centre the rows.
     */
    public static int visibleItemCount;
    /**
     * Visible items that are also enabled. The cursor search in setScreenWithState and the up and
     * down keys run only while it is positive, because otherwise they would never stop.
     */
    public static int enabledItemCount;
    public static int menuFirst = 0;
    public static int menuCount = 0;
    /**
     * Set once handleMenuInput has added the row touch areas. setScreenWithState clears it so each
     * new menu gets its own rows.
     */
    public static boolean menuAreasAdded = false;
    /**
     * Guard shared by the credits, high-score and other screens so each adds its touch areas only
     * once. Every screen clears it when it is left.
     */
    public static boolean touchAreasAdded = false;
    public static boolean retryAreasAdded = false;
    public static boolean storyAreasAdded = false;
    /**
     * Set by startScript so that updateGame keeps the script's touch areas instead of rebuilding
     * its touch grid each frame. endScript clears it.
     */
    public static boolean touchAreasLocked = false;
    public static boolean bombAreasAdded = false;
    public static boolean resultsAreasAdded = false;
    public static boolean needsUpdate = false;
    public static boolean menuAnimating = false;
    public static boolean introAreaAdded = false;
    public static boolean buttonPressed = false;
    public static boolean softKeysShown = false;
    public static boolean splashInitialized = false;
    public static boolean endAreasAdded = false;
    public static int inputDelay = 0;
    public static boolean titleAreasAdded = false;
    public static boolean idleDrawn = true;
    public static boolean pieceAreasAdded = false;
    /**
     * The dialog background, entry 3 of /d3, which drawMessageBox draws behind every dialog. It is
     * dropped when a level starts and reloaded by loadDialogBackground.
     */
    public static Image titleImage = null;
    /**
     * Active TouchArea buttons. The pointer handlers search from the end, so an area added later
     * wins where areas overlap.
     */
    public static Vector buttons = new Vector(10);
    /**
     * The area last hit by the pointer, consumed by takeTouchedArea. addTouchArea clears it, so a
     * tap made before the areas changed is dropped.
     */
    public static TouchArea pressedButton = null;
    public static int pointerX;
    public static int pointerY;
    public static boolean touchTargetPending = false;
    /**
     * True from press to release. updateGame grows the touch ring while it is set.
     */
    public static boolean pointerDown = false;
    /**
     * Id of the area whose key bit the last press set, so pointerReleased clears the same bit.
     */
    public int pressedAreaId;
    /**
     * Touch target. pointerPressed stores the press position here, and updateEncroachEnemies walks
     * the player toward it.
     */
    public static int dragX;
    public static int dragY;
    public static boolean dragEnabled = true;
    public static boolean dragActive = false;
    public static long dragStartTime = 0L;
    /**
     * The area the pointer is over. pointerDragged switches pressedButton only when the pointer
     * enters a different area.
     */
    public static TouchArea hoveredButton = null;
    /**
     * Index of the last help page. With 1 the help has two pages, texts 126 and 127.
     */
    public static int helpLastPage = 1;
    /**
     * Page counter shared by the intro, splash and help screens.
     */
    public static int pageIndex;
    public static Image splashImage;
    /**
     * For each of the 117 credit lines, its y offset in pixels from the top of the scroll, or -1
     * for lines that only add space.
     */
    public static int[] lineOffsets;
    /**
     * Credits scroll state: creditsLength is the wrap length in pixels and creditsScroll the
     * current offset. creditsRow is the 8-pixel row last drawn and creditsBufferRow its slot in
     * the back-buffer ring. creditsSpeed is the speed in 1/256 pixel per frame.
     */
    public static int creditsLength;
    public static int creditsScroll;
    public static int creditsRow;
    public static int creditsBufferRow;
    public static int creditsSpeed;
    public static boolean helpAreasAdded = false;
    /**
     * Number of levels that can be selected, 1 to 13, saved as byte 8. finishStage raises it.
     */
    public static int openLevels;
    /**
     * Saved as byte 10. Finishing the last level raises it to 26 on difficulty 0 or to 39 on
     * difficulty 1.
     */
    public static int unlockedLevels;
    /**
     * 0 to 2. selectMenuItem cycles it, and it scales the score by (difficulty + 2) / 2 and
     * shortens the mini-game timers.
     */
    public static int difficulty;
    /**
     * Level to play next, 0 to 12. finishStage advances it before the results screen, so the
     * results read the following index.
     */
    public static int levelIndex;
    /**
     * Always levelTypes[levelIndex]. It selects the music, the hero type, the tileset archive /t
     * plus the type, the level file and which sprite sheets load.
     */
    public static int levelType;
    public static int selectedLevel;
    public static int selectedLevelType;
    /**
     * Counters for the results. levelShots against levelHits + levelBonus gives the accuracy line,
     * bonusFound out of bonusTotal the bonus line, and healthLeft and retryCount their own lines.
     * While parsing, registerActor counts bonusTotal (type 110) and levelHits (type 118).
     */
    public static int levelShots;
    public static int levelHits;
    public static int levelBonus;
    public static int bonusTotal;
    public static int bonusFound;
    public static int healthLeft;
    public static int retryCount;
    /**
     * Best score per level 0 to 12. Entry 13 holds the sum that drawStatsScreen shows and is not
     * saved.
     */
    public static int[] bestScores = new int[14];
    /**
     * Saved next to the scores. finishStage stores totalRank here when a new best is set.
     */
    public static byte[] bestRanks = new byte[14];
    public static int totalScore;
    public static int totalRank;
    /**
     * Type of each of the 13 levels.
     */
    public static int[] levelTypes = { 2, 2, 2, 3, 4, 0, 0, 0, 3, 1, 1, 5, 2 };
    /**
     * One word per sprite sheet 0 to 30 of /s2. loadStep loads sheet i only when bit levelType is
     * set. For example, 7 loads for types 0, 1 and 2, and 56 for types 3, 4 and 5.
     */
    public static int[] actorFlagMask = { 4103, 7, 4135, 4103, 4103, 7, 1, 2, 4100,
        4103, 4103, 4143, 4103, 4, 24, 56, 56, 56, 56, 56, 24, 56, 16, 56, 56,
        8, 32, 32, 32, 4, 32 };
    /**
     * Indexed by level record type. parseLevelData unpacks a sprite type and parameter from each
     * entry, except for the hero-start records 0, 41 and 64.
     */
    public static int[] tileFlags = { 0, 4918017, 0, 4459774, 4459774, 4459774,
        4460031, 3585, 266239, 266250, 263935, 262655, 262911, 262915, 267519,
        267774, 6412, 14337, 269054, 267788, 5890, 267013, 276229, 269573,
        266757, 275469, 276741, 2050, 276995, 277503, 277507, 277763, 4921373,
        0, 0, 0, 0, 0, 0, 0, 0, 25615, 25872, 26129, 26368, 26644, 27135,
        27157, 27412, 27903, 28159, 28177, 28440, 28696, 29183, 29439, 29458,
        29720, 29974, 30463, 30719, 30743, 31231, 31260, 31511, 31768, 32026,
        32286, 32538, 33023, 33050, 33307, 33563, 33809, 34064 };
    /**
     * Set when paint() throws or when play restarts. updateGame then clears the screen once and
     * forces a full HUD redraw.
     */
    public static boolean paintFailed = false;
    /**
     * Corner of the centre cell of updateGame's 3x3 touch grid, recomputed each frame from the
     * hero's position. touchCellWidth sets that cell's width, and touchCellHeight enters the
     * bottom row's height.
     */
    public static int touchGridX;
    public static int touchGridY;
    public static int touchCellWidth;
    public static int touchCellHeight;
    /**
     * Diameter of the ring drawn at the touch point. It grows by 2 a frame up to 16 while held and
     * shrinks by 3 a frame after release.
     */
    public static int touchRingSize;
    /**
     * Story pager for state 29. storyPages comes from paginateText, storyPage is the page shown
     * and storyLastPage the last index. revealChars is how many characters are visible, and
     * revealFrames how long the page's reveal takes.
     */
    public static int storyPage;
    public static int storyLastPage;
    public static int revealChars;
    public static int revealFrames;
    public static String messageText;
    public static String[] storyPages;
    /**
     * Set by finishStage when the level's best score rose. The results screen then blinks text 77.
     */
    public static boolean newRecord;
    /**
     * Text and timing for showTimedMessage. statusMillis is how long state 20 shows the text (a
     * negative value uses state 21, which waits for a key). statusShownAt is when the text was
     * first drawn, or -1 before that.
     */
    private static String statusText;
    private static long statusMillis;
    private static long statusShownAt;
    /**
     * Sheet of the current mini game (/m2 to /m4) and its digit font (/m1), loaded by
     * loadStageAssets and dropped by releaseResources.
     */
    public static SpriteSheet miniGameSheet;
    public static SpriteSheet fontNumbers;
    /**
     * Mini-game time left in ticks, counting down while a game runs. drawTimer shows it as minutes
     * and seconds.
     */
    public static int miniGameTimer;
    /**
     * -1 while a mini game is undecided. At the result it is set to 22, 32 or 12 and counted down,
     * and updateMinigameResult acts when it reaches 0.
     */
    public static int resultCountdown;
    /**
     * -1 for a won mini game and 1 for a lost one. It picks the banner colour and what the end of
     * the countdown does.
     */
    public static int miniGameResult;
    /**
     * Layout index of the mini game. Each init clamps it to the range its own tables have.
     */
    public static int miniGameLevel;
    /**
     * Start sequence of a mini game. introMessagePhase shows the instructions until a confirm,
     * then introCountdown runs to 41 and sets miniGameStarted.
     */
    public static boolean miniGameStarted;
    public static boolean introMessagePhase;
    public static int introCountdown;
    /**
     * Encroach map. gridTileMap holds one tile byte per cell (255 is empty), gridTileFrames maps a
     * tile byte to a tileset frame, and gridTileTypes maps a frame to the type that
     * Sprite.isSolidType tests. mapData holds the records that decodeMapEntries, or decodeLevel in
     * the beam game, parses.
     */
    public static byte[] gridTileMap;
    public static byte[] mapData;
    public static short[] gridTileFrames;
    public static SpriteSheet tilesetSprite;
    public static byte[] gridTileTypes;
    /**
     * Bomb game: four enemy sprites, one per slot of enemyLanes. A sprite at (0, 0) is free.
     */
    public static Sprite[] enemies;
    /**
     * Bomb-game effect sprites replayed with placeSprite: the arrival explosion, the centre hit,
     * the lane hit and the lane marker.
     */
    public static Sprite arrivalExplosion;
    public static Sprite enemySprite;
    public static Sprite hitExplosion;
    public static Sprite effectSprite;
    /**
     * Beam game: the selection cursor and the animation that plays on a destroyed block.
     */
    public static Sprite cursor;
    public static Sprite ball;
    /**
     * Encroach game: the death animation at the player and the marker played where a claimed enemy
     * was.
     */
    public static Sprite cursorActor;
    public static Sprite marker;
    /**
     * The level's camera sprite, kept while a mini game replaces Sprite.originSprite.
     * releaseResources puts it back.
     */
    public static Sprite savedCamera;
    public static boolean targetLaneOccupied;
    /**
     * Bomb-game counter shown as 16 icons. A hit lowers it and an enemy reaching the centre raises
     * it, up to 16. Reaching 0 wins, and 16 or running out of time loses.
     */
    public static int bombsLeft;
    /**
     * Timer value at the start of the current wave, or 0 before the first wave.
     */
    public static int waveAnchorTime;
    /**
     * Timer value at the last hit. Lane lights clear 8 ticks after it.
     */
    public static int lastHitTime;
    /**
     * Timer value at the last spawn, used to expire the level-0 hint.
     */
    public static int spawnTime;
    /**
     * Lane of the newest spawn. It is cleared when that lane is hit, or 10 ticks later on level 0.
     */
    public static int hintLane;
    /**
     * Wave pointer: waveLayout[layoutIndex][layoutRow][layoutStep] is the lane of the next spawn.
     */
    public static int layoutIndex;
    public static int layoutRow;
    public static int layoutStep;
    /**
     * Per enemy slot: [0] is the lane, or -1 when the slot is free, and [1] is 1 once a newer
     * enemy has spawned in the same lane, otherwise -1.
     */
    public static int[][] enemyLanes;
    public static int[] hitBox;
    /**
     * Live enemies per lane, and per lane a 1 that lights its hit frame until 8 ticks after the
     * last hit.
     */
    public static int[] laneEnemyCount;
    public static int[] laneCooldowns;
    /**
     * Four values per bomb-game level, set in the static block: the starting bombsLeft, the enemy
     * speed in pixels per tick, the wave period and the spawn spacing in ticks.
     */
    public static int[] waveTable;
    public static int[][][] waveLayout;
    /**
     * The centre box [left, top, right, bottom]. An enemy inside it has arrived.
     */
    public static int[] collisionBox;
    public static int[] laneTargets;
    public static int[] laneSpawns;
    public static int[] laneSteps;
    public static int[] laneMarkers;
    /**
     * Encroach player vertex in pixels, always a multiple of 22.
     */
    public static int gridPlayerX;
    public static int gridPlayerY;
    /**
     * The vertex before the last step, used as a path start and to undo a step.
     */
    public static int lastVertexX;
    public static int lastVertexY;
    /**
     * Timer value at the player's death. The respawn waits 20 ticks from it.
     */
    public static int deathTime;
    /**
     * Encroach flags. drawingPath is set while the player is away from the border. stepPending
     * means a step waits for updatePlayerPath, canStep throttles steps, gridDirty asks for a
     * back-buffer redraw, and recordCells marks the first map pass.
     */
    public static boolean drawingPath;
    public static boolean gridWon;
    public static boolean playerDead;
    public static boolean stepPending;
    public static boolean canStep;
    public static boolean gridDirty;
    public static boolean recordCells;
    /**
     * Map size in cells. gridCells is 15 by 15, so neither may exceed 15.
     */
    public static int encroachCols;
    public static int encroachRows;
    /**
     * Points used in pathCache. currentPathStart is the first point of the path being drawn.
     */
    public static int pathLength;
    public static int currentPathStart;
    /**
     * claimedCells out of fillableCells as a percentage, shown by drawGridFrame.
     */
    public static int percentClaimed;
    public static int fillableCells;
    public static int claimedCells;
    /**
     * Per enemy: [0] x, [1] y, [2] frame, [3] step, [4] to [7] mode or movement bounds, and [8]
     * kind (1 bouncer, 2 crawler, -1 gone). decodeMapEntries fills it.
     */
    public static int[][] enemyData;
    /**
     * Path points [x, y, end flag] in pixels. All paths of the game are kept, so earlier lines
     * stay drawn.
     */
    public static int[][] pathCache;
    /**
     * Indexed [column][row], each cell holding [x, y, claimed]. x and y stay 0 for cells that are
     * not fillable, which is how the code tells them apart.
     */
    public static int[][][] gridCells;
    /**
     * Two flood-fill lists of up to 100 [column, row] pairs, one for each side of a closed path.
     */
    public static int[][][] regionBuffers;
    public static int regionSize;
    public static int gridRows;
    /**
     * Tries left in the encroach game: 2 at the start. Below 0 the game is lost.
     */
    public static int triesLeft;
    public static int moveDirection;
    /**
     * Beam game: five rotatable pieces, each [x, y, orientation 0 to 7], then the indices of the
     * pieces the cursor moves to on up, down, left and right.
     */
    public static int[][] pieces;
    /**
     * Up to six targets, each [x, y, 8 or 10 once destroyed, motion (0 still, -2 and -1 left and
     * right, 1 and 2 up and down), home x, home y].
     */
    public static int[][] blocks;
    /**
     * Beam polyline: point 0 is the origin and point i the end of segment i, 30 points in all.
     */
    public static int[][] lineCoords;
    /**
     * Beam-game blocks still standing. Reaching 0 wins.
     */
    public static int blocksLeft;
    public static int beamX;
    public static int beamY;
    /**
     * Number of beam segments drawn.
     */
    public static int segmentCount;
    /**
     * Index of the selected piece.
     */
    public static int cursorPiece;
    public static boolean softKeyTapped;
    public static boolean softKeyPolling;
    /**
     * Index of the block whose destruction animation is playing, or -1.
     */
    public static int hitBlock;
    public static int[] beamOrigin;
    public static boolean exitAreaAdded;
    public static boolean gridAreasCleared;
    public static boolean blockHitPlaying;
    /**
     * Set when a piece turns or a block moves, so updateBeamGame re-traces the beam.
     */
    public static boolean beamDirty;
    public static int resultTouchId;
    /**
     * HUD redraw bits read by drawPlayerHud: 0x10000 the panel, 0x20000 the health bar and
     * 0x200000 the second bar. -1 redraws everything, and the hero 18954 HUD resets it to 0 after
     * each pass.
     */
    public static int hudDirtyFlags;
    /**
     * A nonzero value asks drawPlayerHud to draw the boss bars on level 12. It is cleared after
     * drawing.
     */
    public static int movesLeft;
    public static int hudTick;
    /**
     * Message letterbox. Size is in 16-pixel units. State 0 is closed, 1 opening to size 4, 2
     * open, 3 closing and 4 growing past the screen before it closes.
     */
    public static int messageBarSize;
    public static int messageBarState;
    /**
     * Message shown in the open letterbox: messageTextId is the text, messageTextTimer its
     * remaining ticks, and messageTimer the ticks until the bars close.
     */
    public static int messageTextId;
    public static int messageTextTimer;
    public static int messageTimer;
    /**
     * Asks for one more health-bar redraw on the next HUD pass.
     */
    public static boolean hintShown;
    /**
     * lastTimeMillis is the level start time used by the 15-second rival countdown. pausedMillis
     * is the total paused time. elapsedTime holds the start time until updateStageEnd turns it
     * into the play time.
     */
    public static long lastTimeMillis;
    public static long pausedMillis;
    public static long elapsedTime;
    /**
     * Speed boosts used in a type-5 level. Each one costs 200 points.
     */
    public static int boostCount;
    /**
     * Actor lists allocated by loadStep step 68 with fixed capacities (objects 48, tile objects
     * 96, actors 500, flagged 192, chests 16 and so on). registerActor fills them and
     * clearActorLists empties them.
     */
    public static Sprite[] activeObjects;
    public static int activeObjectCount;
    public static Sprite[] tileObjects;
    public static int tileObjectIndex;
    public static Sprite[] activeActors;
    public static int activeActorCount;
    public static Sprite[] flaggedActors;
    public static int flaggedActorCount;
    public static Sprite[] effectSprites;
    public static int effectSpriteCount;
    public static Sprite[] chestActors;
    public static int chestActorCount;
    public static Sprite[] bossSprites;
    public static int bossSpriteCount;
    public static Sprite[] platformActors;
    public static int platformActorCount;
    public static Sprite[] doorActors;
    public static int doorActorCount;
    public static Sprite[] explosionSprites;
    public static int explosionSpriteCount;
    public static Sprite[] decorSprites;
    public static int objectTotal;
    /**
     * Set by markRemoved. updateActors then compacts the lists at the end of the tick.
     */
    public static boolean removalPending;
    /**
     * Set to levelFiles[levelType] when the level loads.
     */
    public static byte[] tileValues;
    public static byte[][] levelFiles;
    /**
     * Map size in tiles, and tileCount their product.
     */
    public static int tileCols;
    public static int tileRows;
    public static int tileCount;
    /**
     * Maps a tile byte to a tile-sheet frame, where -1 draws nothing. tileMap holds one byte per
     * tile after RLE decoding.
     */
    public static short[] tileIds;
    public static byte[] tileMap;
    /**
     * One prebuilt image per tile id, used instead of tileSheet when hasTileset is set.
     */
    public static Image[] tileImages;
    /**
     * Index of the level in memory, or -1 after clearLevel.
     */
    public static int loadedLevel;
    /**
     * When true, tiles come from tileImages. Otherwise they are drawn from tileSheet, whose flip
     * bit and palette changes then apply.
     */
    public static boolean hasTileset;
    /**
     * Checkpoint snapshot: the saved object states, their count, the level index it belongs to and
     * the tick counter.
     */
    public static int[][] savedObjectStates;
    public static int savedObjectCount;
    public static int savedCheckpoint;
    public static int savedFrameTick;
    /**
     * Hero spawn in world fixed point, or -1 when no spawn is saved. parseLevelData uses it
     * instead of the level's own start.
     */
    public static int savedSpawnX;
    public static int savedSpawnY;
    public static boolean savedFacing;
    /**
     * Command that parseLevelData replays with value 1 after restoring a checkpoint.
     */
    public static int checkpointCommand;
    /**
     * Hero state saved by saveCheckpoint. restartLevel restores health from [7] and attribute 23
     * from [8].
     */
    public static int[] checkpointData;
    /**
     * True while parseLevelData creates sprites. registerActor then assigns spawn ids and fills
     * the type lists.
     */
    public static boolean parsingLevel;
    public static int nextSpawnId;
    /**
     * removeQueue holds the spawn ids removed since the checkpoint, and removeTail is the number
     * used.
     */
    public static int removeTail;
    public static int[] removeQueue;
    public static int savedRemovedCount;
    public static int[] savedRemovedIds;
    /**
     * Set to 1 once a hero-start record has been parsed.
     */
    public static int levelRecordCount;
    /**
     * Records of the level (entry level of /l0b), parsed by parseLevelData.
     */
    public static byte[] levelRecords;
    /**
     * All cutscene scripts of the level, read by startScript.
     */
    public static byte[] scriptData;
    public static boolean scriptRunning;
    public static boolean scriptInBackground;
    /**
     * Letterbox counter. startScript sets 19 and drawScriptLetterbox lowers it by 2 a frame. The
     * bars are fully closed at 9 and back at 72 pixels at 0.
     */
    public static int letterboxState;
    /**
     * Script pointers: index of the running script (-1 for the stage end), its byte range, the
     * read position, the opcodes run and the ticks left to wait.
     */
    public static int scriptIndex;
    public static int scriptStart;
    public static int scriptEnd;
    public static int scriptPos;
    public static int scriptOpCount;
    public static int scriptWait;
    /**
     * Camera position set by the script, in world fixed point and zero or negative, moving toward
     * panTargetX and panTargetY over panSteps ticks. drawWorld copies it into the camera while a
     * script runs.
     */
    public static int panX;
    public static int panY;
    public static int panTargetX;
    public static int panTargetY;
    public static int panSteps;
    /**
     * Script actors, 24 slots, and 32 script variables, both allocated by startScript.
     */
    public static Sprite[] actors;
    public static int[] scriptVars;
    /**
     * Script dialog. dialogTimer counts the ticks until dialogTextId (page 3) clears. dialogFrame
     * selects portrait frame 4 + dialogFrame, and dialogSide 0 puts the portrait on the left.
     */
    public static int dialogTimer;
    public static int dialogTextId;
    public static int dialogFrame;
    public static int dialogSide;
    /**
     * Set when finishing the last level raised unlockedLevels. updateEndScreen then shows the
     * bonus text.
     */
    private static boolean bonusUnlocked;
    public static boolean bonusShown;
    public static boolean bonusCollected;
    public static boolean bonusExpired;
    /**
     * Bonus position set by command 234, in world fixed point.
     */
    public static int bonusX;
    public static int bonusY;
    public static int panLeft;
    public static int panRight;
    public static int panUp;
    public static int panDown;
    /**
     * 264 by 308 off-screen image. During play it is the wrapping tile buffer. Menus, dialogs and
     * credits use it as a cached screen and copy it to the display each frame.
     */
    public static Image backgroundImage;
    public static Graphics backBuffer;
    /**
     * World position the back buffer was last drawn for. -1 forces scrollMap to redraw every tile.
     */
    public static int drawnScrollY;
    public static int drawnScrollX;
    public static int lastActionC;
    public static int lastActionD;
    /**
     * Clip of the world view, computed by updateClip and used by drawMap and drawWorld.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Range of tiles held in the back buffer, used by scrollMap to draw only the new ones.
     */
    private static int drawnFirstCol;
    private static int drawnFirstRow;
    private static int drawnLastCol;
    private static int drawnLastRow;
    /**
     * Camera target in world fixed point, kept zero or negative. drawWorld clamps it to the map.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Screen-shake amount on each axis, decaying by 2 a frame.
     */
    public static int scrollOffsetX;
    public static int scrollOffsetY;
    /**
     * True when the camera moved by a whole pixel since the last scrollMap, so sprites recompute
     * their screen positions.
     */
    public static boolean cameraMoved;
    /**
     * Fade overlay step, advanced by drawFade. 0 means no overlay.
     */
    public static int overlayPhase;
    public static int cameraFlag;
    /**
     * Key state as bits from keyBit. currentKeys is what key and pointer events hold now, and
     * heldKeys its value at the last frame. pressedKeys and justReleasedKeys are the changes
     * paint() finds, and releasedKeys are releases applied after the frame.
     */
    public static int heldKeys;
    public static int pressedKeys;
    public static int justReleasedKeys;
    public static int currentKeys;
    public static int releasedKeys;
    /**
     * Frames of ignored input left. stepFrame counts it down.
     */
    public static int inputLockTicks;
    /**
     * Five text pages: page 0 from /d1, pages 1 and 2 from /d2, and page 3 the level's dialog from
     * /l0b. Each holds concatenated strings and a table of end offsets.
     */
    public static byte[][] pageBytes;
    public static short[][] pageOffsets;
    /**
     * Sine over 256 steps per turn, loaded from entry 1 of /d2.
     */
    public static int[] sinTable;
    /**
     * Level 6 light targets: up to four slots sharing the row slotY. slotX holds each x, and
     * slotKind is -1 for a free slot, 0 for a lit one and 1 or 2 while it fades.
     */
    public static int slotCount;
    public static int[] slotX;
    public static int slotY;
    public static byte[] slotKind;
    public static Image[] lightmaskImages;
    /**
     * Whether the level 6 lights are on. paintSlots darkens the view when they are off.
     */
    public static boolean lightsOn;
    public static boolean skipDarkness;
    public static int volume;
    /**
     * Selects updateHero's steering controls (turn and accelerate) instead of pointing in a
     * direction.
     */
    public static boolean steerControl;
    /**
     * Enemy and bullet lists, allocated only for level types 3 to 5.
     */
    public static Sprite[] enemyActors;
    public static int enemyCount;
    public static Sprite[] bulletActors;
    public static int bulletCount;
    /**
     * Frames during which updateHero ignores input while it is positive.
     */
    public static int heroInputCooldown;

    static {
        // Only level 0 is open at first. accessSaveData overwrites these values when a saved
        // record exists.
        openLevels = 1;
        unlockedLevels = 1;
        levelIndex = 0;
        levelType = levelTypes[levelIndex];
        touchCellWidth = 40;
        touchCellHeight = 70;
        touchRingSize = 2;
        storyPage = 0;
        storyLastPage = 0;
        revealChars = 0;
        revealFrames = 0;
        messageText = null;
        storyPages = null;
        enemies = new Sprite[4];
        // Levels 0, 1 and 2 start with 8, 10 and 12 bombs. All move enemies 3 pixels per tick,
        // with a 70-tick wave and a spawn every 12 ticks.
        waveTable = new int[]{8, 3, 70, 12, 10, 3, 70, 12, 12, 3, 70, 12};
        // Levels 0 and 1 pick one of three rows of four lanes per wave. Level 2 picks a table by
        // layoutIndex, including the one-row table 2.
        waveLayout = new int[][][]{{{1, 1, 6, 6}, {3, 4, 3, 4}, {3, 3, 1, 6}}, {{0, 2, 0, 2}, {5, 5, 7, 7}, {0, 7, 0, 7}},
                {{0, 2, 5, 7}}};
        collisionBox = new int[]{98, 143, 138, 179};
        // laneTargets, laneSpawns, laneSteps and laneMarkers hold an (x, y) pair for each of the 8
        // lanes, at lane * 2 and lane * 2 + 1. Their lengths must stay equal.
        laneTargets = new int[]{98, 143, 120, 135, 138, 144, 92, 162, 147, 162, 99, 181, 120, 186, 138, 179};
        laneSpawns = new int[]{33, 76, 120, 59, 206, 76, 19, 162, 220, 162, 33, 246, 120, 263, 206, 245};
        laneSteps = new int[]{1, 1, 0, 1, -1, 1, 1, 0, -1, 0, 1, -1, 0, -1, -1, -1};
        laneMarkers = new int[]{92, 96, 145, 96, 182, 139, 50, 135, 190, 187, 45, 188, 92, 230, 174, 225};
        blocksLeft = 0;
        segmentCount = 1;
        cursorPiece = 2;
        softKeyTapped = true;
        hitBlock = -1;
        // Where the beam starts. It always leaves downward, direction 6.
        beamOrigin = new int[]{130, 70};
        exitAreaAdded = false;
        gridAreasCleared = false;
        blockHitPlaying = false;
        beamDirty = false;
        hudDirtyFlags = -1;
        movesLeft = 0;
        hudTick = 0;
        messageBarSize = 0;
        messageBarState = 0;
        messageTextId = -1;
        messageTextTimer = -1;
        hintShown = false;
        lastTimeMillis = 0L;
        pausedMillis = 0L;
        elapsedTime = 0L;
        boostCount = 0;
        // One level file per level type, filled from /d2 entries 7 to 13.
        levelFiles = new byte[7][];
        loadedLevel = -1;
        hasTileset = false;
        savedCheckpoint = -1;
        savedSpawnX = -1;
        savedSpawnY = -1;
        savedFacing = false;
        checkpointCommand = 0;
        checkpointData = new int[20];
        // Fixed capacities of 500. Code that fills removeQueue or savedRemovedIds must keep its
        // index below this.
        removeQueue = new int[500];
        savedRemovedIds = new int[500];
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
        pageBytes = new byte[5][];
        pageOffsets = new short[5][];
        sinTable = new int[256];
        slotX = new int[4];
        slotKind = new byte[4];
        lightmaskImages = new Image[4];
        lightsOn = true;
        skipDarkness = false;
        volume = 100;
        steerControl = false;
    }

    /**
     * Makes this canvas the visible one and starts the game thread, which does all the work in
     * run().
     */
    public GameCanvas() {
        Display.getDisplay(GloftDIEH.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Brings the canvas back after pause() and always requests a repaint, even when it was not
     * paused.
     */
    public final void resume() {
        if (paused) {
            paused = false;
            Display.getDisplay(GloftDIEH.instance).setCurrent(this);
        }
        repaint();
    }

    public static void pause() {
        paused = true;
    }

    /**
     * Stops sound and removes the canvas from the display. The system then calls hideNotify, which
     * does the per-screen pausing.
     */
    public static void hideCanvas() {
        stopSound();
        Display.getDisplay(GloftDIEH.instance).setCurrent(null);
    }

    /**
     * Runs when the canvas stops being shown. Every path stops sound, marks everything for redraw
     * (dirtyFlags and hudDirtyFlags -1), and locks input for one tick before the per-screen
     * handling below.
     */
    public final void hideNotify() {
        canvasHidden = true;
        stopSound();
        dirtyFlags = -1;
        hudDirtyFlags = -1;
        lockInput(1);
        // The per-screen handling below matches what the back key does on that screen.
        switch (screenState) {
            case 6:
            case 17:
                // menuCursor becomes 2 when menuId is 4, 5, 6 or 7, or when menuItems[1] has
                // a bit in 0x30000. It becomes 1 for menuId 3 or 8 and is left unchanged
                // otherwise. menuItems must be non-null on this path.
                if (menuId != 6 && menuId != 4 && menuId != 5 && menuId != 7) {
                    if ((menuItems[1] & 0x30000) != 0) {
                        menuCursor = 2;
                    } else if (menuId == 3 || menuId == 8) {
                        menuCursor = 1;
                    }
                } else {
                    menuCursor = 2;
                }
                actionTimer = -1;
                break;
            // During play the game is paused into menu 3 just as updateGame does for the back key.
            // A dying hero (gameOverStage nonzero) is left alone.
            case 16:
                if (gameOverStage != 0) {
                    return;
                }
                pushScreen();
                previousScreenState = screenState;
                screenState = 17;
                setScreenWithState(3, 1);
                // Turns the paused total into the pause start minus the total. popScreen subtracts
                // again on resume, which adds the pause length.
                pausedMillis = System.currentTimeMillis() - pausedMillis;
                return;
            case 23:
            case 24:
            case 25:
                pauseMinigame();
                return;
            default:
                break;
        }
    }

    /**
     * Lets the game thread step frames again. hideNotify has already set up the screen to show.
     */
    public final void showNotify() {
        System.out.println("shownotify called ");
        canvasHidden = false;
    }

    /**
     * Runs frames on the calling thread with frameDelay ms between them; bootGame uses it before
     * run()'s loop starts. framesDone starts at -1, so frameCount + 1 frames run: runFrames(30,
     * 100) takes about 3.1 seconds. Frames are not counted while hidden.
     */
    private void runFrames(int frameCount, int frameDelay) {
        long currentTimeMillis = System.currentTimeMillis();
        long framesDone = -1L;
        while (framesDone < frameCount) {
            Thread.yield();
            if (canvasHidden) {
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

    /**
     * The game thread: boot, then one frame per pass until screenState is 0. Exceptions end the
     * thread without a report.
     */
    public final void run() {
        try {
            if (!platformChecked) {
                PromoMenu.initialize(GloftDIEH.instance);
                if (!PromoMenu.enabled) {
                    // Hides item 3 of the main menu (label 8, the promotion menu) when PromoMenu
                    // is not available.
                    menuTable[0][3] |= 0x20000;
                }
                platformChecked = true;
            }
            Thread.yield();
            bootGame();
            frameTick = 0;
            // The loop ends only when screenState becomes 0; settings are then saved and the
            // application destroyed.
            while (screenState != 0) {
                // While canvasHidden is set, the loop keeps polling, with no sleep and no frame
                // step, until showNotify clears the flag.
                if (canvasHidden) {
                    continue;
                }
                long currentTimeMillis = System.currentTimeMillis();
                stepFrame();
                // A URL chosen in the promotion menu is opened from this thread, outside paint().
                // Failures are ignored and the request is cleared either way.
                if (PromoMenu.pendingUrl != null) {
                    try {
                        GloftDIEH.instance.platformRequest(PromoMenu.pendingUrl);
                    } catch (Exception ex) {}
                    PromoMenu.pendingUrl = null;
                }
                try {
                    long sleepTime;
                    // Sleeps for the rest of the frame period. At multiplier 1 the period is 1000
                    // / 12 = 83 ms, so a frame that took 30 ms sleeps 53 ms.
                    if ((sleepTime = frameMultiplier * 1000 / 12 - (System.currentTimeMillis() - currentTimeMillis)) > 0L) {
                        Thread.sleep(sleepTime);
                    }
                } catch (Exception ex) {}
                try {
                    // A further 20 ms on every frame, however long the frame took.
                    Thread.sleep(20L);
                } catch (Exception ex) {}
            }
            accessSaveData(true);
            GloftDIEH.instance.destroyApp(true);
        } catch (Exception ex) {
        }
    }

    /**
     * One frame: counts down the input lock, then paints synchronously. The frame's logic
     * therefore runs inside paint() before this method returns.
     */
    private void stepFrame() {
        if (inputLockTicks > 0) {
            inputLockTicks--;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * All game logic runs here. One call is one frame of the current screen.
     */
    public final void paint(Graphics graphics) {
        try {
            // These are two separate checks, not if/else. If enterInterrupt leaves screenState at
            // 17, the request is consumed in this same call.
            if (interruptRequested && screenState != 17) {
                enterInterrupt(lastSoundRequest);
            }
            if (interruptRequested && screenState == 17) {
                interruptRequested = false;
                pausePending = true;
            }
            if (painting) {
                return;
            }
            painting = true;
            // keys that went down and up since the previous frame
            pressedKeys = ~heldKeys & currentKeys;
            justReleasedKeys = heldKeys & ~currentKeys;
            heldKeys = currentKeys;
            // While hidden, the key changes are still consumed but nothing is drawn.
            if (canvasHidden) {
                painting = false;
                return;
            }
            screenGraphics = graphics;
            // The whole game draws in a 240 by 298 area, and every handler assumes these fixed
            // sizes.
            screenGraphics.setClip(0, 0, 240, 298);
            // Each state has one handler, and a state without a case draws nothing this frame.
            switch (screenState) {
                case 1:
                    drawBackground();
                    break;
                case 2:
                    drawIntro();
                    break;
                case 4:
                    drawLoadingScreen();
                    break;
                case 6:
                    updateMenuScreen();
                    break;
                case 9:
                    updateSplash();
                    break;
                case 10:
                    updateCredits();
                    break;
                case 12:
                    updateLevelSelect();
                    break;
                case 15:
                    loadStep();
                    break;
                case 16:
                    updateGame();
                    break;
                case 17:
                    updatePauseMenu();
                    break;
                case 19:
                    drawResultsScreen();
                    break;
                case 20:
                    drawMessageTimer();
                    break;
                case 21:
                    updateMessageScreen();
                    break;
                case 23:
                    updateBombGame();
                    break;
                case 24:
                    updateBeamGame();
                    break;
                case 25:
                    updateEncroachGame();
                    break;
                case 26:
                case 27:
                case 28:
                    updateEventScreen();
                    break;
                case 29:
                    updateStoryScreen();
                    break;
                case 32:
                    updateLoadingScreen();
                    break;
                case 33:
                    updateLevelSelect();
                    break;
                case 34:
                    {
                        // State 34: the promotion menu draws itself while it has a page.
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
                        // update returns true when the promotion menu closes, and the screen saved
                        // before it is restored.
                        if (PromoMenu.update(promoKey)) {
                            popScreen();
                        }
                        break;
                    }
                case 36:
                    drawStatsScreen();
                    idleDrawn = true;
                    break;
                case 37:
                    reloadSheets();
                    break;
                case 38:
                    updateStageEnd();
                    break;
                case 39:
                    updateIntro();
                    break;
                case 40:
                    updateEndScreen();
                    break;
                case 41:
                    {
                        // State 41, the 'press a key' screen after the splash pages. Text 250
                        // stays up, and text 246 shows four frames in every eight.
                        screenGraphics.setColor(-16777216);
                        screenGraphics.fillRect(0, 0, 240, 298);
                        fontMenu.drawString(screenGraphics, getPageText(2, 250), 120, 99, 240, 3);
                        if ((stateFrame++ & 7) < 4) {
                            fontMenu.drawString(screenGraphics, getPageText(2, 246), 120, 198, 240, 3);
                        }
                        if (!splashInitialized) {
                            clearTouchAreas();
                            addTouchArea(0, 0, 240, 298, 7);
                            splashInitialized = true;
                        }
                        int area = takeTouchedArea();
                        // A key press is accepted only after stateFrame passes 10, so the screen
                        // stays up for at least 11 frames unless takeTouchedArea returns 7.
                        if (stateFrame > 10 && pressedKeys != 0 || area == 7) {
                            screenState = 6;
                            // When PromoMenu is enabled, screenState is changed again, from 6 to
                            // 34, in the same frame.
                            if (PromoMenu.enabled) {
                                pushScreen();
                                stopSound();
                                unloadResources(true);
                                titleImage = null;
                                PromoMenu.open(getPageText(2, 122), 0);
                                if (sfxEnabled) {
                                    sfxEnabled = false;
                                    accessSaveData(true);
                                }
                                screenState = 34;
                            }
                        }
                        break;
                    }
                case 42:
                    updateHelp();
                    break;
                default:
                    break;
            }
            // Releases are applied only after the frame, so a key pressed and released between two
            // frames still shows as pressed for one frame.
            if (releasedKeys != 0) {
                currentKeys &= ~releasedKeys;
            }
            releasedKeys = 0;
            screenGraphics = null;
            painting = false;
        } catch (Exception ex) {
            paintFailed = true;
            painting = false;
        }
    }

    /**
     * Linear congruential step that returns the top 16 bits of the new seed, 0 to 65535. From seed
     * 0 the first value is 1013904223 >>> 16 = 15470.
     */
    public static int nextRandom()
    {
        return (randomSeed = 1664525 * randomSeed + 1013904223) >>> 16;
    }
    
	public static int absValue(int value)
	{
	    return value<=0 ? -value : value;
	}
	
	/**
	 * Angles are 256 steps per turn and wrap through the mask, so 256 reads entry 0 and -1 reads
	 * entry 255.
	 */
	public static int sinValue( int angle) {
		return sinTable[0xff & angle];
	}
	
	/**
	 * cos a equals sin(64 - a), a quarter turn being 64 steps. cosValue(0) reads sinTable[64], and
	 * cosValue(100) reads entry 220, which is -36 masked.
	 */
	public static int cosValue( int angle) {
		return sinTable[0xff & (64-angle)];
	}
	
	// header: 16-bit entry count, then one 32-bit little-endian offset per entry
	private static boolean loadResource( String groupName, boolean cacheAll) {
		// Only one archive is open at a time, and opening one closes the previous.
		closeResource();
		try {
			// getClass() of a String is String.class, so groupName is resolved as an absolute
			// resource path.
			resourceStream = groupName.getClass().getResourceAsStream(groupName);
			packOffsetCount = resourceStream.read();
			packOffsetCount &=  0x000000ff;
			packOffsetCount += (resourceStream.read() & 0x000000ff) << 8;
			
			entryOffsets = new int[packOffsetCount];
			int idx;
			for(idx = 0; idx<packOffsetCount;idx++) 
			{
				entryOffsets[idx] = resourceStream.read() & 0x000000ff;
				entryOffsets[idx] += (resourceStream.read() & 0x000000ff) << 8;
				entryOffsets[idx] += (resourceStream.read() & 0x000000ff) << 16;
				entryOffsets[idx] += (resourceStream.read() & 0x000000ff) << 24;
			}
			
		    // With cacheAll every entry is read into memory and the stream closed. Otherwise the
		    // stream stays open and readEntry reads from it. Any failure returns false and leaves
		    // whatever was read so far.
		    if(cacheAll)
		    {
		      entryData = new byte[packOffsetCount][];
		      // Entries are read back to back, so the data must follow the header in offset order
		      // without gaps. Entries of size 0 stay null.
		      for (idx = 0; idx < packOffsetCount - 1; idx++) {
		    	  int size;
		    	  if ((size = entryOffsets[idx+1] - entryOffsets[idx]) > 0) {
		    		  entryData[idx] = new byte[size];
		    		  new DataInputStream(resourceStream).readFully(entryData[idx]);
		    	  }
		      }  
		      resourceStream.close();
		      resourceStream = null;
		      System.gc();
		    } else {
		    	// streamEntry used as pos of stream
		    	streamEntry=0;
		    }   
		} catch (Exception e) {
			return false;
		}
		System.gc();
		return true;
	}

	/**
	 * Closes the stream and forgets the archive. Entries already returned by readEntry stay valid.
	 */
	private static void closeResource() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
				resourceStream = null;
			} catch(Exception e) {
			}
		}
		entryOffsets = null;
		entryData = null;
		packOffsetCount = 0;
		System.gc();
	}

	/**
	 * Frees one cached entry after it has been turned into objects. Out-of-range indexes and
	 * streaming mode are ignored.
	 */
	private static void clearEntry( int idx) {
		if((idx < 0) || (idx >= packOffsetCount - 1) || (entryData == null)) return;
	    entryData[idx] = null;
	    System.gc();
	}

	/**
	 * Returns entry idx. It returns null when idx is out of range, the entry is empty, or in
	 * streaming mode the stream has already passed it.
	 */
	private static byte[] readEntry( int idx) {	
		byte[] entry = null;
		if((idx < 0) || (idx >= packOffsetCount - 1)) return null;
		int size;
		if ((size = entryOffsets[idx + 1] - entryOffsets[idx]) == 0) return null;
		if (entryData == null) {
			// entries can only be read forward from the open stream
			try {
				if (idx < streamEntry) return null;
				// Offsets are relative, and the stream sits at the start of entry streamEntry, so
				// only the distance between the two offsets is skipped.
				int skip=entryOffsets[idx]-entryOffsets[streamEntry];
				for(long skipped = 0; skipped<skip; skipped+=resourceStream.skip(skip-skipped));
				entry = new byte[size];
				new DataInputStream(resourceStream).readFully(entry);
				// The stream now sits at the start of entry idx + 1. For example, after
				// readEntry(3) a readEntry(5) skips only the size of entry 4.
				streamEntry=idx+1;
			} catch(Exception e) {
			}
			System.gc();
			return entry;
		} else {
			entry=entryData[idx];
		}
		return entry;
		
	}
	 
	/**
	 * Drops all loaded sounds and the player reference without stopping the player.
	 */
	private static void clearStreams() {
		for (int i = 0; i < 24; i++) {
			soundStreams[i]=null;
		}
		currentPlayer = null;
		System.gc();
	}

	/**
	 * Reads the /s archive in streaming mode, so entries are requested in increasing order, as
	 * here. Title mode keeps only sound 0. Level mode keeps one music track and sounds 6 to 23, of
	 * which entries 10 and up are ADPCM data decoded into WAV files.
	 */
	private static void loadSounds(boolean titleOnly) {
	    soundStreams= new ByteArrayInputStream[24];
	    loadResource("/s", false);
	    if (titleOnly) {
	    	soundStreams[0] = new ByteArrayInputStream(readEntry(0));
	    } else {
	    	int idx = 1;
	    	// Only one music track is kept, chosen by levelType; values not listed here use track
	    	// 1.
	    	switch (levelType) {
	    		case 0 : idx=2; break;
	    		case 1 : idx=3; break;
	    		case 3: 
	    		case 4: idx=4; break;
	    		case 5: idx=5; break;
	    	}
	    	soundStreams[idx] = new ByteArrayInputStream(readEntry(idx));
	    	// playSound plays ids 6 and 7 as MIDI and 8 and up as WAV, so entries 6 to 9 are
	    	// stored ready to play.
	    	for(idx = 6; idx < 24; idx++) {
	    		byte[] audio= readEntry(idx);
	    		if (idx >= 10) audio = decodeAdpcm(audio);
	    		if (audio != null) soundStreams[idx] = new ByteArrayInputStream(audio);
	    	}
	    }
	    closeResource();
	}
	
	/**
	 * getDuration is in microseconds, so dividing by 1000 gives milliseconds. A stopped player
	 * whose duration is unknown (-1) gives 0 and counts as finished.
	 */
	private static boolean isSoundPlaying() {
		if (currentPlayer==null) return false;
		try {
			if (currentPlayer.getState() != Player.STARTED
					&& (currentPlayer.getDuration() / 1000L) < System.currentTimeMillis() - soundStartTime) {
				return false;
			}
			return true;
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Starts sound index when sound is on, the 500 ms throttle allows it and its priority beats
	 * the sound playing. For example, sound 4 (priority 1) interrupts sound 10 (priority 2) but
	 * not sound 0 (priority 0).
	 */
	public static void playSound( int index) {
		System.out.println("Play Sound: "+index);
		lastSoundRequest = index;
		// The throttle is measured from the last sound that passed the priority check, and
		// lastSoundRequest is recorded even when the request is dropped.
		if (System.currentTimeMillis() - lastSoundTime < 500) return; // no more than 1/2 sec
		int id = index;
	    int type = 0;
	    
	    // soundon/off
	    if(soundEnabled)
	    {
	      if(id >= 0)
	      {
	        int priority = soundPriority[id];
	        // 666 stands for 'nothing playing', so any request passes.
	        int currentPriority = 666;

	        if(!isSoundPlaying()) currentSound = -1;

	        if(currentSound >= 0) currentPriority = soundPriority[currentSound];

	        // Repeated 25s normally lose to the sound playing. Every sixth one made while
	        // something plays gets priority 0 and goes through.
	        if(id == 25 && currentPriority != 666)
	        {
	          if(sound25Count < 6) {
	            sound25Count++;	         
	          } 
	          if (sound25Count == 6) {
	            priority = 0;
	            sound25Count = 0;
	          }
	        }

	        if(priority < currentPriority)
	        {
	          stopSound();
	          // Stores the id before remapping, so later priority checks use that id's own
	          // soundPriority value.
	          currentSound = index;
	          System.out.println("currentPlaying_real_index: "+ currentSound);
	          // some ids share another sound, 27 to 30 play nothing
	          switch (id) {
	          	case 25: id = 18; break;
	          	case 26: id = 14; break;
	          	case 27:
	          	case 28: return;
	          	case 29: return;
	          	case 30: return;
	          }
	          System.out.println("After case: "+id);
	          // Ids below 8 are MIDI and the rest WAV, which selects the media type passed to
	          // createPlayer.
	          type = id < 8 ? 2 : 1;         
	  		  try {
	  			  if (soundStreams[id]==null) { currentSound = -1; return;}
	        	  soundStreams[id].reset();
	        	  currentPlayer = Manager.createPlayer(soundStreams[id], mediaTypes[type]);
	        	  // Ids 4 and 5 loop until stopped, and popScreen restarts them on the return to
	        	  // play.
	        	  if (id == 4 || id == 5) {
	        	  		System.out.println("if 2 cond");
	        	  		currentPlayer.setLoopCount(-1);
	        	  }
	        	  currentPlayer.realize();
	        	  currentPlayer.start();
			  	  ((VolumeControl) currentPlayer.getControl("VolumeControl")).setLevel(40);
			  	  soundStartTime = System.currentTimeMillis();
			  		}
	  			catch(Exception e) {
	  			}
	          // Set only when the priority check passed, so dropped requests do not restart the
	          // throttle.
	          lastSoundTime= System.currentTimeMillis();
	        }
	      }
	    }    
	}

	/**
	 * Releases the player completely so a new one can be created. Errors are ignored.
	 */
	private static void stopSound() {
		try {
			if (currentPlayer != null) {
				System.out.println("STOP snd");
				currentSound = -1;
				currentPlayer.stop();
				currentPlayer.deallocate();
				currentPlayer.close();
				currentPlayer = null;
				System.gc();
			}
		} catch (Exception e) {
		}
	}
	
	// decodes one IMA ADPCM block into 505 unsigned 8-bit PCM samples
	private static void decodeAdpcmBlock( byte[] inData, byte[] outPCM, int inPos, int outpos)
	{
	  	// Block header: the 16-bit first sample, the step index byte and one reserved byte. The
	  	// first sample is output as is.
	  	int samplePred = readShort(inData, inPos);
	  	int stepSizeIdx = inData[inPos+2];
	  	inPos+=4;
	  	
	  	int lastByte = 0;
	  	boolean lowNibbleNext = false;
	  	int nibble = 0;
	    
	    int step = readShort(adpcmTable, 72 + (stepSizeIdx << 1));
	    outPCM[outpos] = (byte)(samplePred >>> 8);
	    outPCM[outpos] = (byte)(outPCM[outpos] & 0x7f | ~outPCM[outpos] & 0x80); // flip sign bit: signed to unsigned 8-bit
	    outpos++;
	    
	    // 504 nibbles from 252 bytes, high nibble first in each byte, give the remaining 504
	    // samples.
	    for (int i = 0; i < 504; i++) {
	    	if (lowNibbleNext) { // second nibble of the byte: lower 4 bits
	    		nibble =  lastByte & 0x0F;
	    	} else { // first nibble: upper 4 bits of the next byte
	    		nibble = lastByte = inData[inPos++]; 
	    		nibble >>= 4;
	    		nibble &= 0x0F;
	      	}
	    	lowNibbleNext = !lowNibbleNext;
	    	stepSizeIdx += readShort(adpcmTable, 40 + (nibble<<1));
	    	if (stepSizeIdx < 0) stepSizeIdx = 0; 
	    	if (stepSizeIdx > 88) stepSizeIdx = 88;
	    	int sign = nibble & 8;
	    	int delta = nibble & 7;
	    	// diffq is step / 8 plus step, step / 2 and step / 4 for bits 2, 1 and 0 of the
	    	// nibble. With step 16 and nibble 5, for example, diffq is 2 + 16 + 4 = 22.
	    	int diffq = step >> 3;
	    	if ((delta & 4) != 0) diffq+=step;
	    	if ((delta & 2) != 0) diffq+=step>>1;
	    	if ((delta & 1) != 0) diffq+=step>>2;
	    	if (sign  != 0) samplePred-=diffq; else samplePred+=diffq;
	    	// Keeps the prediction within 16 bits before its top byte is taken.
	    	if (samplePred > 32767) samplePred = 32767; else if (samplePred < -32768) samplePred = -32768;
	    	step = readShort(adpcmTable, 72 + (stepSizeIdx << 1));
	    	outPCM[outpos] = (byte) (samplePred >>> 8);
	        outPCM[outpos] = (byte) (outPCM[outpos] & 0x7f | ~outPCM[outpos] & 0x80);
	        outpos++;
	    }
	}
	
	// builds a WAV file: 44-byte header (template from adpcmTable) followed by the decoded blocks
	private static byte[] decodeAdpcm( byte[] inADPCM) {
		int blockCount = inADPCM[0];
		blockCount &= 0xff; // save unsigned value
		int inPos=1;
		int samplesPerBlock = 505; // decoded samples per 256-byte input block
		int size = samplesPerBlock*blockCount;
		byte[] outPCM = new byte[size+44];
		System.arraycopy(adpcmTable, 0, outPCM, 0, 40);
		// RIFF chunk size: the file length minus 8.
		writeIntLe(outPCM, 4, size+44-8);
		// Size of the data chunk: the sample bytes only.
		writeIntLe(outPCM, 40, size);
		int outpos = 44;
		for (int i = 0; i < blockCount; i++) {
			decodeAdpcmBlock(inADPCM, outPCM, inPos, outpos);
			inPos+=256; 	// next block
			outpos+=505;
		}
		return outPCM;
	}
	
	/**
	 * Loads what the boot screens need from /d1: entry 0 shared sprite data, 1 the boot logo, 2
	 * the menu font, 3 and 4 text page 0, and 5 the intro logo. The 264 by 308 back buffer is
	 * created here and lasts the whole run.
	 */
	private static void loadBootResources() {
		GameData.cache = null;
		SpriteSheet.cacheState[0]=0;
		  System.gc();
		  
		  backgroundImage = Image.createImage(264, 308);
		  backBuffer = backgroundImage.getGraphics();
		  loadResource("/d1", true);
		  
		  SpriteSheet.sharedData = readEntry(0);
		  bootLogo = new SpriteSheet();
		  bootLogo.load(readEntry(1), 0);
		  fontMenu = new SpriteSheet();		 
		  fontMenu.load(readEntry(2), 0);
		  fontMenu.prepare();
		  introLogo = new SpriteSheet();
		  introLogo.load(readEntry(5), 0);		  
		  storePage(0, readEntry(3), readEntry(4));
		  closeResource();
	}
    
	/**
	 * Boot sequence on the game thread, 100 ms per frame: boot logo for 31 frames, intro page 0
	 * for 31, intro page 1 for 21, then loadAssets under the progress bar, and finally the sound
	 * question, menu 7.
	 */
	private void bootGame() {
		this.setFullScreenMode(true);

		loadBootResources();
		    
		screenState = 1;
		stepFrame();
		runFrames(30, 100);

		bootLogo = null;
		System.gc();

		// load intro screens
		screenState = 2;
		pageIndex = 0;
		stepFrame();
	    
		runFrames(30, 100);
	    pageIndex++;
	      
		stepFrame();
		runFrames(20, 100);
	      
	    introLogo = null;
	    System.gc();
	      
	    System.currentTimeMillis();      
	    screenState = 4;      
	    this.loadAssets();
	    
	    screenState = 6;  
	    
	    // The question's cursor starts on the answer that matches the saved setting: item 1 (43,
	    // yes) when sound was on, otherwise item 2 (44, no). soundEnabled stays off until
	    // selectMenuItem sets it from the answer.
	    int mode = soundEnabled ? 1 : 2;
	    soundEnabled = false;
	    setScreenWithState(7, mode);
	    lockInput(2);
	}
	  
	/**
	 * Loads the settings and the /d2 archive: 0 the ADPCM table, 1 the sine table, 2 the heading
	 * font, 3 and 4 text page 1, 5 and 6 text page 2, and 7 to 13 the seven level files. Each
	 * updateProgress steps one frame, and the six calls leave loadCounter at 6.
	 */
	private void loadAssets() {
	    accessSaveData(false);
	    
	    appVersion = GloftDIEH.instance.getAppProperty("MIDlet-Version");
	      
	    loadCounter = 0;
	    loadResource("/d2", true); 
	    updateProgress();  
	      
	    adpcmTable = readEntry(0);
	      
	    byte[] sineData = readEntry(1);
	    for (int i = 0; i < 256; i++) {
	        sinTable[i] = readInt(sineData, i << 2);
	    }
	      
	    for (int i = 0; i < 7; i++) {
	        levelFiles[i] = readEntry(7 + i);
	    }
	      
	    updateProgress();  
	      
	    this.storePage(1, readEntry(3), readEntry(4));
	    clearEntry(3);
	    clearEntry(4);
	      
	    updateProgress(); 
	      
	    this.storePage( 2, readEntry(5), readEntry(6));
	    clearEntry(5);
	    clearEntry(6);
	      
	    // labels[0] to labels[3] are the animated dots and labels[4] the loading caption.
	    // drawLoadingText cycles the dots by frame.
	    labels = new String[5];
	      
	    labels[0] = "";
	    labels[1] = ".";
	    labels[2] = ".."; 
	    labels[3] = "..."; 
	    labels[4] = getPageText(2, 122);
	      
	    updateProgress();
	      
	    fontHeading = new SpriteSheet();
	    fontHeading.load(readEntry(2), 0);
	    fontHeading.prepare();
	    closeResource();
	    updateProgress();  
	      
	    updateProgress(); 
	      
	    System.gc();

	    runFrames(4, 100);      
	}
	
	/**
	 * Advances the boot progress and shows it by stepping one frame, which draws state 4's bar.
	 */
	private void updateProgress() {
	    // A negative loadCounter disables progress counting and redraws.
	    if(loadCounter < 0) return;
	    loadCounter++;
	    stepFrame();
	}
	
	/**
	 * Clears the back buffer to the background colour when asked, copies it to the screen, and
	 * writes the loading caption with dots that follow ticker.
	 */
	private static void drawLoading( boolean clearBuffer, int ticker) {
		if (clearBuffer) {
	        backBuffer.setClip(0, 0, 240, 298);
	        backBuffer.setColor(5797564);
	        backBuffer.fillRect(0, 0, 240, 298);
		    screenGraphics.setClip(0, 0, 240, 298);
		    SpriteSheet.drawImage(screenGraphics, backgroundImage, 0, 0, 20);
		      
		} else {
			screenGraphics.setClip(0, 0, 240, 298);
			SpriteSheet.drawImage(screenGraphics, backgroundImage, 0, 0,20);
		}
		
		fontMenu.setPalette(0);
		drawLoadingText(ticker);		    
	}
	
	private static void drawLoadingScreen() {
		drawProgressBar();	    
	}

	private static void drawProgressBar() {
	     screenGraphics.setClip(0, 0, 240, 298);
	     screenGraphics.setColor(0); 
	      
	     screenGraphics.fillRect(0, 0, 240, 298);
	      
	     // progress bar grows from the centre, 72 steps in total
	     int progressWidth = (120 * loadCounter) / 72;
	     screenGraphics.setColor(15003129); 
	     // Half-width grows to 120 at 72 steps. For example, loadCounter 36 gives a bar from x 60
	     // to 180.
	     screenGraphics.fillRect(120 - progressWidth, 239, progressWidth << 1, 6);
	      
	     screenGraphics.setColor(5995903);
	     screenGraphics.drawRect(120 - progressWidth, 239, progressWidth << 1, 6);
	      
	     fontMenu.setPalette(0);	      
	     drawLoadingText(loadCounter);
	}
	
	/**
	 * Switches to the level loader, state 15. The level dialog is drawn into the back buffer so
	 * loadStep can show it behind the bar, and titleImage is dropped to free memory.
	 */
	private static void startSelectedLevel() {
		levelIndex = selectedLevel;
		levelType = selectedLevelType;
		screenState = 15;
		drawMessageBox(42, -1, 67, 67);
	    drawLevelInfo(backBuffer);
	    titleImage = null;
	    stateFrame = 0;
	}

	/**
	 * State 1: the boot logo centred on black. Nothing is drawn once bootGame has freed it.
	 */
	private static void drawBackground() {
		if (bootLogo == null) {
			return;
		}
	    
	    screenGraphics.setColor(0);  
	    screenGraphics.fillRect(0, 0, 240, 298);
		bootLogo.drawFrame(screenGraphics, 0, 120, 149, 0, 0, 0);		
	}
	
	/**
	 * State 39, reached from the end screen: the title with a blinking prompt. Any key or tap
	 * opens the main menu.
	 */
	private static void updateIntro() {
		// stateFrame counts down from 0 here. Java's remainder keeps the sign, so the prompt still
		// hides one frame in six.
		stateFrame--;
	    
	    SpriteSheet.drawImage(screenGraphics, backgroundImage, 0, 0, 20);
	    fontLarge.drawFrame(screenGraphics, 1, 120,
	        298 - 12, 0, 0, 0);
	      
	    if(!introAreaAdded) 
	    {
	      // Registered only once; introAreaAdded stops the full-screen button being added again
	      // every frame.
	      addTouchArea(0, 0, 240, 298, 41);	          
	      introAreaAdded = true;
	    }
	      
	    int event = takeTouchedArea();
	      
	    if((pressedKeys != 0) || (event == 41))
	    {
	      screenState = 6;
	      updateItemFlags();
	      setScreenWithState(0, 1);
	      stateFrame = 0;
	      dirtyFlags = -1;
	      
	      lockInput(2);
	    } 
	      
	    // blinking prompt
	    if (stateFrame % 6 != 0) {      
	        fontMenu.setPalette(0);      
	        fontMenu.drawString(screenGraphics, getPageText(2, 246),
	            120, 298 - 75, 240, 3);
	    }
	}
	
	/**
	 * State 2. Page 0 is the intro logo on white with text 1, and any other page shows text 0 on
	 * black.
	 */
	private static void drawIntro() {		
		if (pageIndex == 0) {
	        screenGraphics.setColor(0xffffff);
	        screenGraphics.fillRect(0, 0, 240, 298);
	        introLogo.drawFrame(screenGraphics, 0, 120, 149, 0, 0, 0);
	      
	        fontMenu.setPalette(0);
	        fontMenu.drawString(screenGraphics, getPageText(0, 1), 120, 298 - 10, 240, 33);
		}else 
	    {
	        screenGraphics.setColor(0xff000000);
	        screenGraphics.fillRect(0, 0, 240, 298);
	        fontMenu.setPalette(0);
	        fontMenu.drawString(screenGraphics, getPageText(0, 0), 120,
	          149, 240, 3);
	    }
	}
	
	/**
	 * State 9: two splash pages, /e_1.png with text 4 and /e_2.png with text 5, each up for 45
	 * frames and drawn into the back buffer on their first frame. After the second page the stack
	 * is emptied and the 'press a key' screen, 41, follows.
	 */
	private static void updateSplash() {
		stateFrame++;
	    if(takeTouchedArea() == 7) {
	    	pressedKeys = 65536;
	    }
	      
	    // skip the splash screens
	    if((pressedKeys & 0x10000) != 0) {
	    	// With stateFrame 45 and pageIndex 2, the branch below ends the splash in this same
	    	// frame.
	    	stateFrame = 45;
	        pageIndex = 2;
	    }
	    
	    if(pageIndex == 0) {
	    	if (stateFrame == 1) {
	            try {
	              // Image errors are ignored, and the page shows whatever the buffer holds.
	              splashImage = Image.createImage("/e_1.png");
	              backBuffer.setClip(0, 0, 240, 298);
	              backBuffer.setColor(-16777216);
	              backBuffer.fillRect(0, 0, 240, 298);
	              SpriteSheet.drawImage(backBuffer, splashImage, 120, 59, 17);
	              fontMenu
	                  .drawString(backBuffer, getPageText(0, 4),
	                      120,
	                      298 - 60, 240, 3);
	            } catch(Exception e){
	            	
	            }
	      }
	      else if (stateFrame == 45) {
	        pageIndex = 1;
	        stateFrame = 0;
	      }
	      
	      SpriteSheet.drawImage(screenGraphics, backgroundImage, 0, 0, 20);
	    } else {
	        if (stateFrame == 1 && pageIndex == 1) {
	            try {
	              splashImage = Image.createImage("/e_2.png");
	              backBuffer.setClip(0, 0, 240, 298);
	              backBuffer.setColor(-16777216);
	              backBuffer.fillRect(0, 0, 240, 298);
	              SpriteSheet.drawImage(backBuffer, splashImage, 120, 59, 17);
	              fontMenu.drawString(backBuffer, getPageText(0, 4 + pageIndex),
	                  120, 298 - 60, 240,
	                  3);
	            } catch(Exception e){
	            	
	            }
	          } else if (stateFrame == 45) {
	            if (pageIndex == 1) {
	              pageIndex++;
	              stateFrame = 0;
	            } else {
	              while (stackTop >= 0)
	                popScreen();
	              screenState = 41;
	            }
	          }

	        SpriteSheet.drawImage(screenGraphics, backgroundImage, 0, 0, 20);
	    }

		fontMenu.setPalette(0);
		// Text 7 is written at the bottom-left corner on every splash frame.
		fontMenu.drawString(screenGraphics, getPageText(0, 7), 0, 298, 36);
	}
	
	private static void pushScreen() {
		// The stack holds at most 8 saved screens, and stackTop -1 means it is empty.
		stackTop++;
	    stackScreens[stackTop] = screenState;
	    stackMenuIds[stackTop] = menuId;
	    stackMenuCursors[stackTop] = menuCursor;
	    
	    menuCursor = 1;
	    actionTimer = -1;
	    stateFrame = 0;
	    
	    // Saving a menu re-evaluates whether the continue item is enabled.
	    if(screenState == 6 || screenState == 17) {
	      updateItemFlags();
	    }
	}
	
	private static void popScreen() {
		// Needs stackTop >= 0. The saved screen is rebuilt through setScreenWithState, so its
		// buttons and item counts are recomputed.
		screenState = stackScreens[stackTop];
	    setScreenWithState(stackMenuIds[stackTop], stackMenuCursors[stackTop]);
	    stackTop--;
	    stateFrame = 0;
	    if(screenState == 6) updateItemFlags();
	    
	    // resume the looping music when returning to the game
	    if ((screenState == 16) && (gameOverStage == 0)) {
	    	// Pausing replaced the paused-time total with the pause start minus it, so the same
	    	// subtraction now adds the paused interval: the level timer skips the pause.
	    	pausedMillis = System.currentTimeMillis() - pausedMillis;
	    	// levelType 3 to 5 correspond to the looping tracks 4 and 5 chosen in loadSounds.
	    	int idx = -1;
	    	switch (levelType) {
	    		case 3: 
	    		case 4: idx = 4; break;
	    		case 5: idx = 5; break;    			
	    	}	    		
	    	if (idx >= 0) playSound(idx);
	    }
	}
	
	/**
	 * Opens a menu on top of the current screen with the cursor on its first item.
	 */
	private static void setScreen(int menu) {
		pushScreen();
		setScreenWithState(menu, 1);
		dirtyFlags = -1;
	}
	
	/**
	 * Makes menu idx current with the cursor at selectedItem, rebuilding the soft-key touch areas
	 * (7 left, 8 right) and the item counts. handleMenuInput adds the row areas afterwards.
	 */
	private static void setScreenWithState(int idx, int selectedItem) {
	    menuFirst = idx;
	    if(idx == 9) {
		      clearTouchAreas();
		      needsUpdate = false;
		      menuAreasAdded = false;
		      buttonPressed = false;
	    }
	    
	    // Menus 0 and 7 get only the left soft-key area.
	    if(idx == 0 || idx == 7) {
	        clearTouchAreas();
	        menuAreasAdded = false;
	        addTouchArea(0, 285, 60, 13, 7);
	        buttonPressed = false;
	    }
	    	    
	    //add soft keys panel
	    if((idx >= 1 && idx <= 11) && idx != 7) {
	    	System.out.println(" 2 Soft Keys added");
	    	menuAreasAdded = false;
	    	clearTouchAreas();
	    	// the soft keys went with the other areas, so they are added again
	    	touchAreasAdded = false;
	    	if (!touchAreasAdded) {
		        addTouchArea(0, 285, 60, 13, 7);
		        addTouchArea(180, 285, 60, 13, 8);
		        touchAreasAdded= true;
	    	}
	    }
	    menuId = idx;
	    menuCursor = selectedItem;
	    actionTimer = -1;
	    
	    // For example, menu 3 has 9 entries, so items 1 to 6 are counted, and with none flagged
	    // both counts are 6.
	    menuItems =  menuTable[idx];
	    visibleItemCount = 0;
	    enabledItemCount = 0;
	    
	    // 0x20000 marks hidden items, 0x10000 disabled ones
	    for(int item = 1; item <= (menuItems.length - 3); item++)
	    {
	      if((menuItems[item] & 0x20000) == 0)
	      {
	        visibleItemCount++;

	        if((menuItems[item] & 0x10000) == 0)
	          enabledItemCount++;
	      }
	    }

	    if(enabledItemCount > 0) {
	      // Advances to the first item with neither bit set, wrapping to 1. The enabledItemCount
	      // check guarantees such an item exists, otherwise this loop would never end.
	      while((menuItems[menuCursor] & 0x30000) != 0)
	      {
	        menuCursor++;
	        if(menuCursor > (menuItems.length - 3))
	          menuCursor = 1;
	      }
	    }	 
	}
	
	/**
	 * Text of a menu label from page 1, for labels that depend on state: 11 shows text 11 or 12
	 * for sound on or off, 17 and 20 add difficulty (0 to 2), and 2 shows text 2 while only one
	 * level is open and text 3 after that.
	 */
	private static String getLabel( int id)
	{	 
	    if(id == 11) {
	    	return(getPageText(1, soundEnabled ? id : (id + 1)));
	    }
	    if(id == 20) {
	    	return(getPageText(1, id + difficulty)); 
	    }
	    if(id == 17) {
	    	return(getPageText(1, id + difficulty)); 
	    }
	    if(id == 2) {
	    	return(getPageText(1, (openLevels < 2) ? 2 : 3));
	    }    
	    return(getPageText(1, id));
	}
	
	/**
	 * Draws a one-pixel line at y that is brightest in the centre. 16 overlapping lines, each
	 * shorter and lighter, run from grey 15 across the full 240 pixels to grey 255 over the middle
	 * 16. Pass 8, for example, has grey 143 and spans x 60 to 179.
	 */
	private static void drawGradient( Graphics g, int y) {
		int grey, halfWidth;
	    for (int pass = 0; pass < 16; pass++) {
	      grey = 0xf + (pass << 4);
	      g.setColor(grey, grey, grey);
	      halfWidth = 120 - (pass * 120 >> 4);
	      g.drawLine(120 - halfWidth, y, 120 + halfWidth - 1, y);
	    }
	}

    /**
     * Draws a dialog into the back buffer: the background image, the box at (7, 80) sized 224 by
     * 140, the body text (none when bodyId is -1), the heading textId near the top and the
     * soft-key labels. The body starts 40 pixels into the box in state 7, 70 in the story state 29
     * and 35 elsewhere.
     */
    private static void drawMessageBox(int textId, int bodyId, int rightLabel, int leftLabel) {
        backBuffer.setClip(0, 0, 240, 298);
        SpriteSheet.drawImage(backBuffer, titleImage, 120, 149, 3);
        backBuffer.setColor(8098760);
        backBuffer.fillRect(7, 80, 224, 140);
        backBuffer.setColor(-1);
        backBuffer.drawRect(7, 80, 224, 140);
        if (screenState == 7) {
            drawDialogBody(8, 40, bodyId);
        } else if (screenState != 12 && screenState != 33 && screenState != 15) {
            if (screenState == 19) {
                drawDialogBody(8, 35, bodyId);
            } else if (screenState == 29) {
                drawDialogBody(8, 70, bodyId);
            } else {
                drawDialogBody(8, 35, bodyId);
            }
        } else {
            drawDialogBody(8, 35, bodyId);
        }
        dialogSheet.drawFrame(backBuffer, 30, 120, 55, 0, 0, 0);
        fontHeading.setPalette(0);
        fontHeading.drawString(backBuffer, getPageText(2, textId), 120, 18, 240, 3);
        drawSoftKeys(backBuffer, rightLabel, leftLabel);
    }

    /**
     * Each frame of the level dialog: copies the cached dialog and writes the level texts over it.
     */
    private static void presentLevelInfo() {
        screenGraphics.setClip(0, 0, 240, 298);
        SpriteSheet.drawImage(screenGraphics, backgroundImage, 0, 0, 20);
        drawLevelInfo(screenGraphics);
    }

    /**
     * Writes the selected level's description, text 16 + level. An open level also gets label 17,
     * and a locked one shows its name instead. The heading for levelIndex is always written into
     * the back buffer, whichever graphics is passed.
     */
    private static void drawLevelInfo(Graphics graphics) {
        graphics.setClip(0, 0, 240, 298);
        fontMenu.setPalette(0);
        fontMenu.drawString(graphics, getPageText(2, 16 + selectedLevel), 120, 138, 224, 3);
        if (selectedLevel < openLevels) {
            fontHeading.setPalette(2);
            fontHeading.drawString(backBuffer, getPageText(2, 3 + levelIndex), 120, 62, 17);
            fontMenu.drawString(graphics, getLabel(17), 120, 105, 17);
            return;
        }
        fontMenu.setPalette(2);
        fontHeading.drawString(backBuffer, getPageText(2, 3 + levelIndex), 26, 62, 20);
        fontHeading.setPalette(0);
        fontHeading.drawString(graphics, getPageText(2, 3 + selectedLevel), 120, 96, 3);
    }

    private static void drawLoadingText(int frame) {
        if (labels != null) {
            fontMenu.drawString(screenGraphics, labels[4], 120, 237, 33);
            // labels needs at least five entries. Entry 4 is fixed and entries 0 to 3 cycle
            // by frame.
            fontMenu.drawString(screenGraphics, labels[frame % 4], 120 + (SpriteSheet.lastTextWidth >> 1), 237, 36);
        }
    }

    /**
     * Decodes the dialog background from entry 3 of the archive that reloadSheets has open. It
     * stays loaded until something sets titleImage to null.
     */
    private static void loadDialogBackground() {
        if (titleImage != null) {
            return;
        }
        byte[] data = readEntry(3);
        try {
            titleImage = Image.createImage(data, 0, data.length);
        } catch (Exception ex) {}
        System.gc();
    }

    /**
     * Records the touch and, when it hits an area, emulates that area's key through currentKeys,
     * so the screen handlers see an ordinary key press.
     */
    public final void pointerPressed(int x, int y) {
        dragActive = false;
        touchTargetPending = true;
        pointerDown = true;
        touchRingSize = 2;
        if (dragActive && dragEnabled && System.currentTimeMillis() - dragStartTime > 500L) {
            hoveredButton = null;
            dragActive = false;
            pressedButton = null;
            return;
        }
        dragX = x;
        dragY = y;
        pointerX = x;
        pointerY = y;
        // Searched newest first, matching the area order the screens rely on.
        for (int i = buttons.size() - 1; i >= 0; i--) {
            TouchArea area;
            if ((area = (TouchArea) buttons.elementAt(i)).contains(x, y)) {
                pressedButton = area;
                // While inputLockTicks is positive the touched area is still recorded for menus,
                // but no key bit is emitted.
                if (inputLockTicks > 0) {
                    return;
                }
                currentKeys = keyMaskForArea(area.id);
                pressedAreaId = area.id;
                hoveredButton = area;
                return;
            }
        }
    }

    // Maps a touch area id to the key bit it emulates.
    private static int keyMaskForArea(int id) {
        if (id < 0) {
            id = -id;
        }
        // Ids 21 to 29, the cells of the touch grid, give the digit keys 1 to 9 (bits 0x2 to
        // 0x200). 50 gives 0, 35 gives '#' and 51 gives '*', following keyBit. Other ids emit no
        // key and are read through takeTouchedArea instead.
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

    /**
     * Moves the touch target and the pressed area with the finger while dragging is enabled.
     */
    public final void pointerDragged(int x, int y) {
        if (!dragActive) {
            dragStartTime = System.currentTimeMillis();
        }
        dragActive = true;
        if (dragEnabled) {
            pointerX = x;
            pointerY = y;
            for (int i = buttons.size() - 1; i >= 0; i--) {
                TouchArea area;
                // Dragging only switches the pressed area when the pointer enters a different
                // area. currentKeys is left unchanged.
                if ((area = (TouchArea) buttons.elementAt(i)).contains(x, y) && area != hoveredButton) {
                    pressedButton = area;
                    hoveredButton = area;
                    return;
                }
            }
        }
    }

    /**
     * Ends the key the press emulated. If paint() has already seen it as held, it is cleared now.
     * Otherwise the release is queued, so the press still shows for one frame.
     */
    public final void pointerReleased(int x, int y) {
        pointerDown = false;
        int mask = keyMaskForArea(pressedAreaId);
        if ((heldKeys & mask) != 0) {
            currentKeys &= ~mask;
            return;
        }
        releasedKeys |= mask;
    }

    /**
     * Drops every touch area. Screens add theirs again through their own guards.
     */
    private static void clearTouchAreas() {
        buttons.removeAllElements();
        System.gc();
    }

    /**
     * Edges are inclusive. It tests the last pointer position, which stays set after the release.
     */
    private static boolean isPointerIn(int x, int y, int width, int height) {
        if (pointerX >= x && pointerX <= x + width && pointerY >= y && pointerY <= y + height) {
            return true;
        }
        return false;
    }

    /**
     * Appends an area and clears pressedButton, so a touch recorded against the old areas is lost.
     */
    private static void addTouchArea(int x, int y, int width, int height, int id) {
        TouchArea area = new TouchArea(x, y, width, height, id);
        buttons.addElement(area);
        pressedButton = null;
    }

    /**
     * Reads the hit area without consuming it, or -1 when none.
     */
    private static int peekTouchedArea() {
        int id = -1;
        if (pressedButton != null) {
            id = pressedButton.id;
        }
        return id;
    }

    /**
     * Returns and consumes the area hit since the last call, or -1 when none.
     */
    public static int takeTouchedArea() {
        int id = -1;
        if (pressedButton != null) {
            id = pressedButton.id;
            pressedButton = null;
        }
        return id;
    }

    /**
     * State 42: help pages, texts 126 to 126 + helpLastPage. A page is drawn into the back buffer
     * when it changes and copied to the screen each frame. The right soft key goes back.
     */
    private static void updateHelp() {
        stateFrame++;
        if (!helpAreasAdded) {
            System.out.println("abhout help");
            addTouchArea(0, 285, 60, 13, 7);
            addTouchArea(180, 285, 60, 13, 8);
            helpAreasAdded = true;
        }
        int touchedId;
        // Touch areas 7 and 8 overwrite pressedKeys, standing in for the next-page and back keys.
        if ((touchedId = takeTouchedArea()) == 7) {
            helpAreasAdded = false;
            pressedKeys = 65536;
        }
        if (touchedId == 8) {
            helpAreasAdded = false;
            pressedKeys = 32768;
        }
        if ((pressedKeys & 0x8000) != 0) {
            popScreen();
            dirtyFlags = -1;
            return;
        }
        // The left soft key, right or 6 go forward, and left or 4 goes back.
        if ((pressedKeys & 0x10000) != 0) {
            pageIndex++;
            pageIndex %= helpLastPage + 1;
            stateFrame = 1;
        } else if ((pressedKeys & 0x2040) != 0) {
            pageIndex++;
            pageIndex %= helpLastPage + 1;
            stateFrame = 1;
        } else if ((pressedKeys & 0x1010) != 0) {
            // Adding helpLastPage modulo the page count steps back one page. With two pages, 0
            // becomes 1 and 1 becomes 0.
            pageIndex += helpLastPage;
            pageIndex %= helpLastPage + 1;
            stateFrame = 1;
        }
        if (stateFrame == 1) {
            backBuffer.setClip(0, 0, 240, 298);
            backBuffer.setColor(-16777216);
            backBuffer.fillRect(0, 0, 240, 298);
            fontMenu.setPalette(0);
            fontMenu.drawString(backBuffer, getPageText(2, 126 + pageIndex), 120, 149, 240, 3);
            backBuffer.setColor(-16777216);
            backBuffer.fillRect(100, 288, 41, 10);
            fontMenu.setPalette(0);
            fontMenu.drawString(backBuffer, new StringBuffer().append("").append(pageIndex + 1).append(" / ").append(helpLastPage + 1).toString(), 120, 296,
                    33);
            drawSoftKeys(backBuffer, 45, 67);
            fontMenu.setPalette(0);
            if (pageIndex != helpLastPage) {
                fontMenu.drawString(backBuffer, "a", 2, 297, 36);
            } else {
                fontMenu.drawString(backBuffer, "b", 2, 297, 36);
            }
        }
        SpriteSheet.drawImage(screenGraphics, backgroundImage, 0, 0, 20);
    }

    /**
     * Lays out the 117 credit lines, texts 129 to 245, from the top. An empty line leaves 12
     * pixels, a line starting with '*' 48 and one starting with '-' 4. Other lines are drawn and
     * take 12.
     */
    private static void initCredits() {
        lineOffsets = new int[117];
        int offset = 0;
        for (int i = 0; i < 117; i++) {
            lineOffsets[i] = -1;
            String line;
            if ((line = getPageText(2, 129 + i)).length() == 0) {
                offset += 12;
            } else if (line.charAt(0) == '*') {
                offset += 48;
            } else if (line.charAt(0) == '-') {
                offset += 4;
            } else {
                lineOffsets[i] = offset;
                offset += 12;
            }
        }
        // Adds 100 pixels of blank tail and rounds down to a multiple of 16, because + binds
        // before &. An offset of 1000 gives 1088.
        creditsLength = offset + 100 & ~0xf;
        creditsScroll = 0;
        creditsRow = -1;
        creditsBufferRow = 0;
        creditsSpeed = 512;
        stateFrame = 0;
        dirtyFlags = -1;
        screenState = 10;
        backBuffer.setClip(0, 0, 264, 308);
        backBuffer.setColor(-16777216);
        backBuffer.fillRect(0, 0, 264, 308);
    }

    /**
     * State 10: the credits scroll through the back buffer used as a ring of 8-pixel rows, so each
     * frame draws at most one new row.
     */
    private static void updateCredits() {
        stateFrame++;
        if (!touchAreasAdded) {
            addTouchArea(180, 285, 60, 13, 8);
            touchAreasAdded = true;
        }
        if (takeTouchedArea() == 8) {
            pressedKeys = 32768;
        }
        if ((pressedKeys & 0x8000) != 0) {
            lineOffsets = null;
            touchAreasAdded = false;
            popScreen();
            backBuffer.setClip(0, 0, 240, 298);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 240, 298);
            return;
        }
        if (dirtyFlags != 0) {
            dirtyFlags = 0;
            screenGraphics.setClip(0, 0, 240, 298);
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 240, 298);
            drawGradient(screenGraphics, 12);
            drawGradient(screenGraphics, 285);
            drawSoftKeys(screenGraphics, 45, 67);
        }
        int targetSpeed;
        // Speed is in 1/256 pixel, so 512 is 2 pixels a frame. Down or 8 aims for 8 pixels a frame
        // and up or 2 for a stop. The speed moves a quarter of the way to the target each frame:
        // 512 toward 2048 goes to 896, then 1184.
        if ((heldKeys & 0x900) != 0) {
            targetSpeed = 2048;
        } else if ((heldKeys & 0x404) != 0) {
            targetSpeed = 0;
        } else {
            targetSpeed = creditsSpeed;
        }
        creditsSpeed = (3 * creditsSpeed + targetSpeed) / 4;
        creditsScroll += creditsSpeed >> 8;
        if (creditsScroll >= creditsLength) {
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
            // Ring slot creditsBufferRow - 1, wrapping to row 34, receives the new row's content.
            if ((bufferY = (creditsBufferRow - 1) * 8) < 0) {
                bufferY += 280;
            }
            backBuffer.setClip(0, bufferY, 240, 8);
            backBuffer.setColor(-16777216);
            backBuffer.fillRect(0, bufferY, 240, 8);
            // top is this row's scroll position less 4 pixels of margin. Every line overlapping
            // the 8-pixel band is drawn into it.
            int top = row * 8 - 4;
            for (int i = 0; i < 117; i++) {
                int lineY;
                if ((lineY = lineOffsets[i]) >= 0 && lineY + 12 >= top) {
                    if (lineY > top + 8) {
                        break;
                    }
                    String line = getPageText(2, 129 + i);
                    if (i == 1) {
                        line = new StringBuffer().append(line).append(appVersion).toString();
                    }
                    fontMenu.setPalette(0);
                    fontMenu.drawString(backBuffer, line, 120, bufferY + lineY - top, 17);
                }
            }
        }
        // The view from y 13 to 285 shows 272 pixels. The ring is copied in two slices: from the
        // current row to the buffer's end, then the wrapped part from its start.
        int bufferTop = creditsBufferRow * 8;
        int firstHeight;
        if ((firstHeight = 280 - bufferTop - rowOffset) > 0) {
            if (firstHeight > 272) {
                firstHeight = 272;
            }
            screenGraphics.setClip(0, 13, 240, firstHeight);
            SpriteSheet.drawImage(screenGraphics, backgroundImage, 0, 13 - rowOffset - bufferTop, 20);
        }
        if (firstHeight < 272) {
            screenGraphics.setClip(0, 13 + firstHeight, 240, 272 - firstHeight);
            SpriteSheet.drawImage(screenGraphics, backgroundImage, 0, 13 + firstHeight, 20);
        }
        screenGraphics.setClip(0, 0, 240, 298);
    }

    /**
     * Frees resources before a level load or the promotion menu. A full unload also drops every
     * sprite sheet, all sounds, the hero and the camera.
     */
    private static void unloadResources(boolean full) {
        fontLarge = null;
        dialogSheet = null;
        fontSymbol = null;
        fontMenu.unloadFrames(-1, 0, -1);
        fontHeading.unloadFrames(-1, 0, -1);
        fontHeading.unloadFrames(3, 0, -1);
        fontHeading.unloadFrames(2, 0, -1);
        clearLevel();
        // A partial unload keeps spriteSheets[0], slots 31 and up, music and the player data. A
        // full unload drops them too.
        if (full) {
            spriteSheets = null;
            stopSound();
            clearStreams();
        } else {
            for (int i = 1; i < 31; i++) {
                spriteSheets[i] = null;
            }
        }
        System.gc();
        releaseTiles();
        releaseLightmasks();
        activeObjects = null;
        tileObjects = null;
        activeActors = null;
        bossSprites = null;
        effectSprites = null;
        enemyActors = null;
        bulletActors = null;
        flaggedActors = null;
        chestActors = null;
        platformActors = null;
        doorActors = null;
        explosionSprites = null;
        Sprite.boss = null;
        Sprite.tileCache = null;
        Sprite.effectCache = null;
        targetObject = null;
        if (full) {
            hero = null;
            Sprite.playerFrames = null;
            Sprite.sharedFrames = null;
            camera = null;
        }
        System.gc();
    }

    /**
     * State 16, one frame of play: screen size for the level type, cheat and pause keys, the hero,
     * the camera and world, the actors or the running script, the HUD, then game over or the touch
     * grid.
     */
    private static void updateGame() {
        if (levelType != 3 && levelType != 4 && levelType != 5) {
            screenWidth = 240;
            screenHeight = 259;
        } else {
            screenWidth = 240;
            screenHeight = 277;
        }
        // With the cheat entered, '*' refills health, and for hero type 20510 it also resets
        // attributes 21 and 22.
        if (cheatsEnabled && gameOverStage == 0 && (pressedKeys & 0x40000) != 0) {
            hero.health = 100;
            hudDirtyFlags |= 0x120000;
            if (hero.type == 20510) {
                hero.attributes[21] = 10;
                hero.attributes[22] = 5;
            }
        }
        // The back area is only peeked first so it can be consumed after the areas are cleared. It
        // is then turned into the pause key. While a script runs it is area 12 (startScript).
        if (peekTouchedArea() == 8 || peekTouchedArea() == 12) {
            touchAreasAdded = false;
            clearTouchAreas();
            takeTouchedArea();
            pressedKeys = 32768;
        }
        // The back key pauses into menu 3. The screen is saved so the pause menu's resume pops
        // back here.
        if (gameOverStage == 0 && (pressedKeys & 0x8000) != 0) {
            pushScreen();
            previousScreenState = screenState;
            if (isSoundPlaying()) {
                stopSound();
            }
            screenState = 17;
            setScreenWithState(3, 1);
            dirtyFlags = -1;
            pausedMillis = System.currentTimeMillis() - pausedMillis;
            return;
        }
        updateHero();
        // If the state changed during updateHero, the rest of the frame is skipped.
        if (screenState != 16) {
            return;
        }
        updateCamera(true);
        drawWorld();
        // A foreground script replaces the world update. A background script runs inside
        // updateActors instead.
        if (scriptRunning && !scriptInBackground) {
            runLevelScript();
        } else {
            updateActors();
        }
        drawOverlay();
        if (paintFailed) {
            paintFailed = false;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 298);
            hudDirtyFlags = -1;
        }
        // Hero types 100 and 123 are dead in state 6, and other heroes in state 2 once the
        // animation has finished. On level 12 death is ignored while the boss is in state 2.
        if (((hero.type == 100 || hero.type == 123) && gameOverStage == 0 && hero.state == 6
                || hero.type != 100 && hero.type != 123 && gameOverStage == 0 && hero.state == 2 && hero.isAnimationDone())
                && (levelIndex != 12 || Sprite.boss == null || Sprite.boss.state != 2)) {
            gameOverStage = 1;
            stopSound();
            playSound(6);
        }
        // Game-over panel. The left soft key (area 31) retries with a reparse and counts one more
        // retry, and the right soft key (area 32) leaves through exitGame.
        if (gameOverStage == 1) {
            screenGraphics.setClip(0, 0, 240, 298);
            if (!retryAreasAdded) {
                addTouchArea(0, 286, 60, 12, 31);
                addTouchArea(177, 286, 63, 12, 32);
                retryAreasAdded = true;
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 236, 240, 62);
            screenGraphics.setColor(7829367);
            screenGraphics.drawLine(0, 237, 240, 237);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(0, 238, 240, 238);
            fontHeading.setPalette(0);
            fontHeading.drawString(screenGraphics, getPageText(2, 125), 120, 268, 240, 3);
            drawSoftKeys(screenGraphics, 32, 51);
            int area;
            if ((area = peekTouchedArea()) == 32) {
                area = takeTouchedArea();
                pressedKeys = 32768;
            }
            if (area == 31) {
                takeTouchedArea();
                pressedKeys = 65536;
            }
            if ((pressedKeys & 0x8000) != 0) {
                retryAreasAdded = false;
                exitGame(32);
                return;
            }
            if ((pressedKeys & 0x10000) != 0) {
                retryAreasAdded = false;
                retryCount++;
                clearActorLists();
                parseLevelData();
                resetState(4);
                hudDirtyFlags = -1;
            }
            return;
        }
        if (!touchAreasLocked) {
            clearTouchAreas();
        }
        // Centre of the touch grid, from the hero's position plus the scroll. Near the left edge
        // the grid shifts left, so 35 becomes 25 and 25 becomes 5.
        touchGridX = (hero.x >> 8) + (scrollX >> 8) + 7;
        touchGridY = (hero.y >> 8) + (scrollY >> 8) - 8;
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
            addTouchArea(0, touchGridY + 70, touchGridX, 268 - (touchGridY + touchCellHeight) - 14, 27);
            addTouchArea(touchGridX, touchGridY + 70, touchCellWidth, 268 - (touchGridY + touchCellHeight) - 14, 28);
            addTouchArea(touchGridX + touchCellWidth, touchGridY + 70, 240, 268 - (touchGridY + touchCellHeight) - 14, 29);
            // Area 8 is the pause button, and 50 and 51 stand for the keys 0 and '*'.
            addTouchArea(222, 286, 18, 12, 8);
            addTouchArea(29, 282, 120, 14, 50);
            addTouchArea(172, 259, 50, 35, 51);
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

    /**
     * State 17. When paused from play, the menu without a highlight is drawn into the back buffer
     * once, then each frame copies it and draws the selected label over it in the highlight
     * palette. When paused from a mini game, the whole menu is drawn on black every frame.
     */
    private static void updatePauseMenu() {
        stateFrame++;
        if (stateFrame == 1 && previousScreenState == 16) {
            System.gc();
            backBuffer.setClip(0, 0, 240, 298);
            backBuffer.setColor(5797564);
            backBuffer.fillRect(0, 0, 240, 298);
            int selection = menuCursor;
            menuCursor = -1;
            drawMenu(backBuffer, 144);
            menuCursor = selection;
            dirtyFlags = 0;
        }
        if (previousScreenState != 23 && previousScreenState != 24 && previousScreenState != 25) {
            screenGraphics.setClip(0, 0, 240, 298);
            SpriteSheet.drawImage(screenGraphics, backgroundImage, 0, 0, 0);
            drawSoftKeys(screenGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            // Row y of the selected item: the list is centred on 144 in 18-pixel rows and moved
            // down 5 when the menu has a title.
            int itemY = 144 - visibleItemCount * 18 / 2 + menuCursor * 18;
            if ((menuItems[0] & 0xffff) != 67) {
                itemY += 5;
            }
            frameTick++;
            fontHeading.setPalette(3);
            fontHeading.drawString(screenGraphics, getLabel(menuItems[menuCursor] & 0xffff), 120, itemY, 33);
        } else {
            screenGraphics.setClip(0, 0, 240, 298);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 298);
            drawSoftKeys(screenGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            int itemY = 144 - visibleItemCount * 18 / 2 + menuCursor * 18;
            if ((menuItems[0] & 0xffff) != 67) {
                itemY += 5;
            }
            int selection = menuCursor;
            actionTimer = -1;
            menuCursor = -1;
            drawMenu(screenGraphics, 144);
            menuCursor = selection;
            fontHeading.setPalette(3);
            fontHeading.drawString(screenGraphics, getLabel(menuItems[menuCursor] & 0xffff), 120, itemY, 33);
        }
        handleMenuInput();
        // On resume everything is invalidated, so the world, tiles and HUD draw in full.
        if (screenState == 16) {
            drawnScrollX = -1;
            drawnScrollY = -1;
            hudDirtyFlags = -1;
            dirtyFlags = -1;
        }
    }

  /**
   * State 29: the level's story, one page at a time with a word-by-word reveal.
   */
  private static void updateStoryScreen() {
    stateFrame = stateFrame + 1;
    if (!storyAreasAdded) {
      addTouchArea(0, 0, 240, 298, 41);
      addTouchArea(0, 285, 60, 13, 7);
      addTouchArea(180, 285, 60, 13, 8);
      storyAreasAdded = true;
    }

    screenGraphics.setClip(0, 0, 240, 298);

    if (stateFrame==1||dirtyFlags != 0) {
      if (stateFrame==1) {
        // Clears the text box of the dialog already in the back buffer.
        backBuffer.setColor(8098760);
        backBuffer.fillRect(8, 81, 222, 138);

        // paginateText leaves storyPage at -1, so the first increment reads page 0.
        storyPage = storyPage+1;
        messageText = storyPages[storyPage];

        revealChars = 0;
        revealFrames = 0;
        // each word gets 3 frames
        int tempPos=revealChars;
        // For example, 'Hi there.' has two words, so revealFrames is 6.
        while (tempPos < messageText.length()) {
          while ((tempPos < messageText.length()) && ((messageText.charAt(tempPos) == ' ') || (messageText.charAt(tempPos) == '.') || (messageText.charAt(tempPos) == ','))) {
            tempPos++;
          }
          while ((tempPos < messageText.length()) &&
                 (messageText.charAt(tempPos) != ' ') && (messageText.charAt(tempPos) != '.') && (messageText.charAt(tempPos) != ',')) {
            tempPos++;
          }
          revealFrames = revealFrames+3;
        }
      }
    }
    dirtyFlags= 0;

    SpriteSheet.drawImage(screenGraphics,backgroundImage,0,0,0x14);
    drawStoryText();

    int touchedId;
    if ((touchedId= takeTouchedArea()) ==7)
      pressedKeys = 65536;

    if (touchedId ==8)
      pressedKeys = 32768;

    // A tap anywhere else (area 41) acts as fire. The soft-key areas were added after it and win
    // where they overlap.
    if (touchedId==41)
      pressedKeys = 16416;

    if ((pressedKeys & 0x4020) != 0) {
      // The first press completes the reveal, and the next one moves on.
      if (stateFrame < revealFrames) {
      stateFrame = revealFrames;
      revealChars = messageText.length();
        storyAreasAdded = false;
        return;
      }
      stateFrame = revealFrames + 30 + 1;
      storyAreasAdded = false;
    } else if ((pressedKeys & 0x10000) !=0) {
    stateFrame = revealFrames+30+1;
      storyPage= storyLastPage;
      storyAreasAdded = false;
    } else if ((pressedKeys & 0x8000) != 0) {
      messageText= null;
      storyAreasAdded = false;
        endScript();
        unloadResources(true);
        while (stackTop >= 0) popScreen();
        lockInput(2);
        showTimedMessage(getPageText(2, 124),0L,screenState);
      dirtyFlags = -1;
      return;
    }

    // After the reveal the page stays up for 30 more frames. Then stateFrame goes back to 0 so
    // the next call loads the following page; on the last page it waits for a confirm.
    if (stateFrame > revealFrames+30) {
      if (storyPage < storyLastPage) {
        stateFrame =0;
        return;
      }

      // On the last page a confirm starts play, state 16 with its music.
      if ((pressedKeys & 0x14020) !=0) {
        messageText = null;
        resetState(4);
        return;
      }
    } else {
      // Each frame reveals the following separators at once, or up to four characters of the next
      // word.
      int parseEnd;
      for (parseEnd = revealChars; (parseEnd < messageText.length()) && ((messageText.charAt(parseEnd) == ' ') || (messageText.charAt(parseEnd) == '.') || (messageText.charAt(parseEnd) == ',')); parseEnd++) {
      }
      if (parseEnd == revealChars) {
        for (; (parseEnd < messageText.length()) && (parseEnd < revealChars + 4) && (messageText.charAt(parseEnd) != ' ') && (messageText.charAt(parseEnd) != '.') && (messageText.charAt(parseEnd) != ','); parseEnd++) {
        }
      }
      revealChars = parseEnd;
    }
  }

  /**
   * Draws the story text clipped to revealChars in state 29, with the next-page or confirm hint.
   * Elsewhere it draws the whole text.
   */
  private static void drawStoryText() {
    screenGraphics.setClip(0, 0, 240, 298);
    fontMenu.setPalette(0);
    if (screenState==29) {
      SpriteSheet.revealStart = 0;
      // Only the first revealChars characters are drawn. The range is reset to -1 right after so
      // other text draws in full.
      SpriteSheet.revealEnd = revealChars;
      fontMenu.drawString(screenGraphics, messageText, 18, 116, 214, 0x14);
      SpriteSheet.revealStart = -1;
      SpriteSheet.revealEnd = -1;

      fontMenu.setPalette(0);
      if (storyPage < storyLastPage) {
        fontMenu.drawString(screenGraphics, getPageText(2, 247), 120, 297, 33);
      } else if (stateFrame >= messageText.length() >> 1) {
        fontMenu.drawString(screenGraphics,
               getPageText(2, 248), 120, 297, 33);
      }
      drawSoftKeys(screenGraphics, 50, 0x31);
      return;
    }
    fontMenu.drawString(screenGraphics, messageText, 18, 116, 214, 0x14);
  }

  /**
   * Splits text page/textId into storyPages that fit maxLineWidth by maxHeight pixels, measuring
   * word by word with the menu font. With a line height of 12, for example, a maxHeight of 54
   * gives 4 lines per page.
   */
  private static void paginateText(int page, int textId, int maxLineWidth,
                            int maxHeight) {
    String blockText = getPageText(page, textId);
    int lineWidth = 0;
    int pageBreakCount = 1;
    int lineHeight = fontMenu.lineHeight + (fontMenu.metrics[0] & 0xff);
    int maxLinesPerPage = maxHeight / lineHeight;
    int currentLineCount = 0;
    // pageBreakStack[0] stays 0, the start of page 0. Later entries are page starts, and len is
    // appended as the final end. With 20 entries a text can have at most 19 pages.
    int pageBreakStack[] = new int[20];
    int len = blockText.length();
    int scanIndex = 0;
    int prevBreakIndex = 0;
    while (scanIndex < len) {
      // At a break point, the word from prevBreakIndex to here is measured and added to the line.
      // If the line overflows, the word starts a new line.
      if ((blockText.charAt(scanIndex) == ' ') ||
          (blockText.charAt(scanIndex) == '-') || (scanIndex == len - 1)) {
        SpriteSheet.rangeStart = prevBreakIndex;
        if (scanIndex == len - 1) {
          SpriteSheet.rangeEnd = scanIndex + 1;
        } else {
          SpriteSheet.rangeEnd = scanIndex;
        }
        fontMenu.measure(blockText.substring(pageBreakStack[pageBreakCount]));
        lineWidth = lineWidth + SpriteSheet.measuredWidth;
        if ( (lineWidth > maxLineWidth)) {
          currentLineCount++;
          lineWidth = SpriteSheet.measuredWidth;
          if (currentLineCount >= maxLinesPerPage) {
            pageBreakStack[pageBreakCount] = prevBreakIndex;
            pageBreakCount++;
            currentLineCount = 0;
          }
        }

        prevBreakIndex = scanIndex;
      }

      // A newline ends the line, and counts one more line if its last word also overflowed.
      if (blockText.charAt(scanIndex) == '\n') {

        SpriteSheet.rangeStart = prevBreakIndex;
        SpriteSheet.rangeEnd = scanIndex + 1;
        fontMenu.measure(blockText.substring(pageBreakStack[pageBreakCount]));

        if (lineWidth + SpriteSheet.measuredWidth > maxLineWidth) {
          currentLineCount++;
    if (currentLineCount >= maxLinesPerPage) {
      pageBreakStack[pageBreakCount] = prevBreakIndex;
      pageBreakCount++;
      currentLineCount = 0;
        }
        }

        currentLineCount++;
        if (currentLineCount >= maxLinesPerPage) {
          pageBreakStack[pageBreakCount] = prevBreakIndex;
          pageBreakCount++;
          currentLineCount = 0;
        }
        prevBreakIndex = scanIndex;
        lineWidth = 0;
      }

      // '#' forces a new page
      if (blockText.charAt(scanIndex) == '#') {
        pageBreakStack[pageBreakCount] = scanIndex;
        pageBreakCount++;
        prevBreakIndex = scanIndex;
        lineWidth = 0;
        currentLineCount = 0;
      }
      scanIndex++;
    }
    pageBreakStack[pageBreakCount++] = len;
    storyPages = new String[pageBreakCount - 1];
    scanIndex = 1;
    while (scanIndex < pageBreakCount) {
      int startPos = pageBreakStack[scanIndex - 1];
      int endPos = pageBreakStack[scanIndex];
      // Leading and trailing '#' and spaces are trimmed from each page.
      while ((blockText.charAt(startPos) == '#') ||
             (blockText.charAt(startPos) == ' ')) {
        startPos++;
      }
      while ((blockText.charAt(endPos - 1) == '#') ||
             (blockText.charAt(endPos - 1) == ' ')) {
        endPos--;
      }
      storyPages[scanIndex - 1] = blockText.substring(startPos, endPos);
      scanIndex++;
    }

    // Reset the measure range so later measuring covers whole strings. storyLastPage keeps the last
    // page index.
    SpriteSheet.rangeStart = -1;
    SpriteSheet.rangeEnd = -1;
    storyLastPage= storyPages.length - 1;
    storyPage = -1;
    stateFrame = 0;
  }

  /**
   * One results row: the label at x 22 and the value right-aligned at 218.
   */
  private static void drawStatLine(Graphics dst, int y, String label,
                                   int value) {
    fontMenu.drawString(dst, label, 22, y, 20);

    fontMenu.drawString(dst, "" + value, 218, y, 24);
  }

/**
 * State 19: the score breakdown of the level just finished, built in the back buffer on the first
 * frame. The lines follow finishStage's formula before the difficulty factor, and the total line
 * shows totalScore.
 */
private static void drawResultsScreen() {
  stateFrame++;
    // levelIndex was already advanced: 1..12 map back to 0..11 and 0 to 12.
    int finishedLevel = (levelIndex + 13 - 1) % 13;
    int finishedType= levelTypes[finishedLevel];

    if (stateFrame == 1) {
      if (waitForData()) {
        return;
      }
      drawMessageBox(67, 0xffffffff, 67, 48);
      fontHeading.setPalette(2);
      // The heading names the finished level: text 3 + levelIndex - 1, or after the wrap from
      // level 12 text 15, which is the same text.
      if (levelIndex == 0) {
        fontHeading.drawString(backBuffer,
               getPageText(2, 15), 26, 62, 20);
      } else {
        fontHeading.drawString(backBuffer,
               getPageText(2, 3 + levelIndex - 1), 26, 62, 20);
      }
      if (finishedType !=3 && finishedType != 4 && finishedType !=5) {
        fontMenu.setPalette(0);
        // 1000 per level number, accuracy 10000 times levelShots over levelHits plus levelBonus,
        // bonus 20000 times found over total (full when there are none), 300 per health point and
        // -2000 per retry.
        drawStatLine(backBuffer, 89,
                     getPageText(2, 70),1000* (1 + finishedLevel));
        drawStatLine(backBuffer, 103,
                     getPageText(2, 78) + "" +
                     (100 * levelShots / (levelHits + levelBonus)) +
                     "%", 10000 * levelShots / (levelHits + levelBonus));
        if (bonusTotal > 0) {
          drawStatLine(backBuffer, 117,
                 getPageText(2, 79) + "" +
                 (100 * bonusFound / bonusTotal) + "%",
                 20000 * bonusFound / bonusTotal);
        } else {
          drawStatLine(backBuffer, 117,
              getPageText(2, 79) + "" + "100%",
                       20000);
        }
        drawStatLine(backBuffer, 131,
                     getPageText(2, 80) +
                     "" + healthLeft, healthLeft * 300);
        drawStatLine(backBuffer, 145, getPageText(2, 75) +
                     "" + retryCount, -2000 * retryCount);
        fontMenu.drawString(backBuffer, getPageText(2, 36 + difficulty), 22, 173, 20);
        fontMenu.drawString(backBuffer, getPageText(2, 39 + difficulty), 218, 173, 24);
      } else {//DRAW BONUS
        fontMenu.setPalette(0);
        drawStatLine(backBuffer, 89,
                     getPageText(2, 70), 1000* (1 + finishedLevel));
        if (finishedType ==5) {
          // Type 5 scores time instead of accuracy: 10000 less 10 per second of play.
          drawStatLine(backBuffer, 103, getPageText(2, 89) + "",
                     10000 - (int) elapsedTime / 1000 * 10);
        } else {
          drawStatLine(backBuffer, 103, getPageText(2, 86) + "" +
                       (100 * levelShots / (levelHits + levelBonus)) + "%",
                       10000 * levelShots / (levelHits + levelBonus));
        }
        if (finishedType == 5) {
          // Each boost costs 200 from 10000.
          drawStatLine(backBuffer, 145, getPageText(2, 90) + "", 10000 - boostCount * 200);
        }
        drawStatLine(backBuffer, 117, getPageText(2, 88) + "" + healthLeft, healthLeft * 300);
        drawStatLine(backBuffer, 131, getPageText(2, 75) + "" + retryCount, -2000 * retryCount);

        fontMenu.drawString(backBuffer, getPageText(2, 36 + difficulty), 22, 173, 20);
        fontMenu.drawString(backBuffer, getPageText(2, 39 + difficulty), 218, 173, 24);
      }
      drawStatLine(backBuffer, 201,
                 getPageText(2, 76), totalScore);
      backBuffer.setColor(15003129);
      backBuffer.drawLine(22, 199, 218, 199);
      backBuffer.drawLine(22, 212, 218, 212);
      dirtyFlags= -1;
    }

    if (!resultsAreasAdded) {
      addTouchArea(0, 0, 240, 298, 7);
      addTouchArea(180, 285, 60, 13, 8);
      resultsAreasAdded = true;
    }

    // On the second frame the level's sprite sheets, hero and camera are freed, because the
    // results need only the back buffer.
    if (stateFrame == 2) {
      spriteSheets = null;
      hero = null;
      Sprite.playerFrames = null;
      Sprite.sharedFrames = null;
      camera= null;
      System.gc();
    }
    dirtyFlags = 0;
    SpriteSheet.drawImage(screenGraphics,backgroundImage,0,0,20);

    // The prompt is shown for 8 of every 16 frames, and only while newRecord is set.
    if (stateFrame % 0x10 < 0x8) {
      fontHeading.setPalette(0);
          if (newRecord)
      fontHeading.drawString(
        screenGraphics,
        getPageText(2, 77),
        120, 229, 17);
    }


    // A tap anywhere confirms.
    if (takeTouchedArea() == 7) {
      pressedKeys = 81952;
    }

    if ((pressedKeys & 0x14020) != 0) {
      resultsAreasAdded = false;
      // With levelIndex 0 the flow goes to state 40. Otherwise the level values are copied into
      // selectedLevel and selectedLevelType before state 33.
      if (levelIndex == 0) {
        screenState = 40;
        stateFrame = 0;
        return;
      }
        selectedLevel= levelIndex;
        selectedLevelType = levelType;
        popScreen();
        screenState = 33;
        stateFrame = 0;
    }
  }


/**
 * State 32: copies the back buffer and waits for a held confirm key, then shows the results, state
 * 19.
 */
private static void updateLoadingScreen() {
    stateFrame++;
    if (stateFrame == 1) {
      if (waitForData()) {
        return;
      }
    }
    screenGraphics.setClip(0, 0, 240, 298);
    SpriteSheet.drawImage(screenGraphics,backgroundImage,0,0,20);
    if ((heldKeys & 0x14020) != 0) {
      lockInput(2);
      screenState = 19;
      stateFrame = 0;
    }
  }

  /**
   * State 40, shown after the last level: heading text 123 over the dialog background and, when a
   * bonus was unlocked, text 61 (unlockedLevels 26) or 62. The left soft key goes to the title
   * prompt, state 39.
   */
  private static void updateEndScreen() {
    stateFrame++;
    if (stateFrame == 1) {
      backBuffer.setClip(0, 0, 240, 298);
      if (!titleAreasAdded) {
        clearTouchAreas();
        addTouchArea(0, 285, 60, 13, 7);
        titleAreasAdded = true;
      }
      SpriteSheet.drawImage(backBuffer,titleImage,120,149,3);
      fontHeading.setPalette(0);
      fontHeading.drawString(backBuffer,
        getPageText(2, 123),
        120, 74, 240, 17);
      if (bonusUnlocked) {
        int bonusTextId=62;
        if (unlockedLevels== 26) {
          bonusTextId = 61;
        }
        fontHeading.drawString(backBuffer,
               getPageText(2, bonusTextId),
               120, 223, 240, 17);
      }
    }

    if (takeTouchedArea() == 7)
      pressedKeys = 65536;

    SpriteSheet.drawImage(screenGraphics,backgroundImage,0,0,20);
    fontMenu.setPalette(0);
    fontMenu.drawString(screenGraphics,
                  getPageText(0, 7), 0, 298, 36);

    if ((pressedKeys & 0x10000) != 0) {
      screenState=39;
      stateFrame= 0;
      pageIndex = 0;
    }
  }

/**
 * State 36: the high-score table, built once in the back buffer. Open levels show their best
 * scores, locked ones text 85, and the bottom row the sum of the shown scores.
 */
private static void drawStatsScreen() {
  stateFrame++;

    if (!touchAreasAdded) {
      addTouchArea(180, 285, 60, 13, 8);
      touchAreasAdded= true;
    }

    if (takeTouchedArea() == 8)
      pressedKeys = 32768;
    if ((pressedKeys & 0x8000) !=0) {
      touchAreasAdded= false;
      popScreen();
      dirtyFlags= -1;
      backBuffer.setClip(0, 0, 240, 298);
      SpriteSheet.drawImage(backBuffer,titleImage,120,149,3);
      return;
    }

    if (stateFrame==1) {
      backBuffer.setClip(0, 0, 240, 298);
      backBuffer.setColor(5797564);
      backBuffer.fillRect(0, 0, 240, 298);
    fontHeading.setPalette(0);
    fontHeading.drawString(backBuffer,
                    getPageText(2, 65), 120, 18, 240, 3);//highscore

      drawSoftKeys(backBuffer, 45, 0x43);

        // the last element holds the sum of the scores
        bestScores[13] = 0;
        fontMenu.setPalette(0);

    fontMenu.drawString(backBuffer, getPageText(2, 33),
                        15, 45, 20);
    fontMenu.drawString(backBuffer, getPageText(2, 34),
                        220, 45, 24);

        for (int k = 0; k < 13; k++) {
          if (k < openLevels) {
            bestScores[13] = bestScores[13] + bestScores[k];
            fontMenu.setPalette(0);
            // Rows are 15 pixels apart from y 63, so level 12 sits at y 243.
            fontMenu.drawString(backBuffer, getPageText(2, 3 + k),
                            15, 63 + k * 15, 20);

            fontMenu.drawString(backBuffer, "" + bestScores[k],
                       220, 63 + k * 15, 24);
          } else {
            fontMenu.setPalette(0);
            fontMenu.drawString(backBuffer, getPageText(2, 3 + k),
                            15, 63 + k * 15, 20);
            fontMenu.drawString(backBuffer, getPageText(2, 85),
                       220, 63 + k * 15, 24);
          }
        }
        fontMenu.setPalette(0);
        fontMenu.drawString(backBuffer, getPageText(2, 94),
                        15, 262, 20);

        fontMenu.drawString(backBuffer, "" + bestScores[13],
                   220, 262, 24);
        backBuffer.setColor(15003129);
        backBuffer.drawLine(14, 57, 226,57);
        backBuffer.drawLine(14, 257, 226, 257);
    }
    SpriteSheet.drawImage(screenGraphics,backgroundImage,0,0,20);
  }

/**
 * Redirects to the loader state 37 and returns true when the dialog sheets are not loaded. The
 * caller returns and is re-entered with stateFrame 0 once loading is done.
 */
private static boolean waitForData() {
    if (dialogSheet == null) {
      returnScreen = screenState;
      // A counter still at 5 or 6, where the boot loader leaves it, is kept. reloadSheets then
      // passes its load steps at once, comes back here with -1, and loads on the second visit.
      if (loadCounter !=6&&loadCounter !=5) {
        loadCounter =0;
      }
      screenState = 37;
      return true;
    }
    return false;
  }

  /**
   * Shows text and goes back to returnState afterwards. A negative time uses state 21, which waits
   * for a confirm. Otherwise state 20 returns when the time is up, or on any key after one second.
   * A time of 0 shows the text for one frame.
   */
  private static void showTimedMessage(String text, long displayTimeMillis,
                                 int returnState) {
    statusText = text;
    statusMillis  = displayTimeMillis;
    statusShownAt = -1L;
    returnScreen = returnState;
    stateFrame= 0;
    if (displayTimeMillis < 0L) {
      screenState = 21;
      dirtyFlags = -1;
    } else {
      screenState = 20;
      dirtyFlags = 1;
    }
  }

/**
 * State 20. showTimedMessage sets bit 0 of dirtyFlags, which this handler never clears, so the
 * loading background is redrawn every frame.
 */
private static void drawMessageTimer() {
  if ((dirtyFlags  & 2)!=0) {
    dirtyFlags  =dirtyFlags  & ~2;
    drawLoading(true, stateFrame);
  }

  if (statusShownAt < 0L) {
    screenGraphics.setColor(11154227);
    for (int k = -298; k < 240; k = k + 2) {
      screenGraphics.drawLine(k, 0, k + 298, 298);
    }
  }
  if ((dirtyFlags  & 1)!=0) {
    drawLoading(true, stateFrame);
  }
  long now = System.currentTimeMillis();
  if (statusShownAt < 0L) {
    statusShownAt = now;
  }

  // With 2000 ms, for example, a key at 1.5 seconds returns early, while a key at 0.5 seconds is
  // ignored.
  if ( (pressedKeys != 0 && now - statusShownAt >= 1000L) || (now - statusShownAt >= statusMillis)) {
    screenState = returnScreen;
    dirtyFlags = -1;
  }
}

/**
 * State 21: the status text in a dialog until a confirm key. The heading font's spacing[1] is
 * lowered by one only while the text is drawn.
 */
private static void updateMessageScreen() {
    stateFrame++;
    if (stateFrame == 1) {
      backBuffer.setClip(0, 0, 240, 298);
      drawMessageBox(67, 0xffffffff, 67, 48);
      fontHeading.spacing[1]=
          fontHeading.spacing[1]-1;

      fontHeading.setPalette(0);
      fontHeading.drawString(backBuffer,
        statusText, 120, 149, 222, 3);

      fontHeading.spacing[1] =
          fontHeading.spacing[1]+1;
      SpriteSheet.drawImage(screenGraphics,backgroundImage,0,0,20);
    }

    if (dirtyFlags  != 0) {
      SpriteSheet.drawImage(screenGraphics,backgroundImage,0,0,20);
      dirtyFlags  = 0;
    }

    if ((pressedKeys & 0x14020) != 0) {
      screenState = returnScreen;
      dirtyFlags = -1;
      stateFrame = 0;
    }
  }

  /**
   * Leaves play for another state, such as a mini-game card. It saves a checkpoint at the hero's
   * position so restartLevel can rebuild the level, clears the actors and stops sound. Positions
   * are passed in pixels because saveCheckpoint shifts them back into fixed point.
   */
  public static void goToScreen(int where) {
    saveCheckpoint(hero.x >> 8, hero.y >> 8, (hero.flags & 1)!=0,  checkpointCommand);
    clearActorLists();
    System.gc();
    stopSound();
    screenState = where;
    stateFrame= 0;
  }

  /**
   * States 26 to 28, the opening card of the three mini games. Frames 1 to 3 close a frame in from
   * the edges, 4 to 6 show a dot and 7 to 10 open a line. Then the card shows the game's name
   * (page 1 label 26 to 28) and its instructions (text 106, 108 or 110).
   */
  private static void updateEventScreen() {
    stateFrame = stateFrame + 1;

    if (dirtyFlags == -1 || stateFrame < 13 || screenState == 26) {
      // The screen stack is empty when a level or a mini game's retry comes here.
      if (dirtyFlags == -1 && stateFrame < 4 && (stackTop < 0 || stackMenuIds[stackTop] != 11)) {
        drawWorld();
        drawPlayerHud();
      }

      screenGraphics.setColor(3889576);
      screenGraphics.setClip(0, 0, 240, 298);

      if (stateFrame < 4) {
        // Frame 2, for example, gives bands 98 pixels high and side bars 78 wide.
        int bandHeight = (147 * stateFrame) / 3;
        int sideWidth = (118 * stateFrame) / 3;
        screenGraphics.fillRect(0, 0, 240, bandHeight);
        screenGraphics.fillRect(0, 298-bandHeight, 240, bandHeight);
        screenGraphics.fillRect(0, bandHeight, sideWidth, 298 - bandHeight - bandHeight);
        screenGraphics.fillRect(240 - sideWidth, bandHeight, sideWidth, 298 - bandHeight - bandHeight);
        dirtyFlags = 0;
      } else if (stateFrame < 7) {
        screenGraphics.fillRect(0, 0, 240, 298);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.fillRect(0x77 + stateFrame % 3, 147, 4, 4);
        dirtyFlags = 0;
      } else if (stateFrame < 11) {
        int midHalfWidth = (120 * (stateFrame - 6)) / 4;
        int outerHalfWidth = (60 * (stateFrame - 6)) / 4;
        screenGraphics.fillRect(0, 0, 240, 298);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.drawLine(120 - outerHalfWidth, 0x94, 120 + outerHalfWidth, 0x94);
        screenGraphics.drawLine(120 - midHalfWidth, 0x95, 120 + midHalfWidth, 0x95);
        screenGraphics.drawLine(120 - outerHalfWidth, 0x96, 120 + outerHalfWidth, 0x96);
        dirtyFlags = 0;
      } else {
        screenGraphics.setColor(3889576);
        screenGraphics.fillRect(0, 0, 240, 298);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.drawLine(0, 52, 240, 52);
        screenGraphics.setColor(6191287);
        screenGraphics.fillRect(7, 109, 226, 120);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.drawRect(7, 109, 226, 120);

        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.drawRect(1, 95, 238, 16);
        screenGraphics.setColor(5614318);
        screenGraphics.drawRect(2, 96, 236, 14);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.fillRect(3, 97, 235,13);

        fontHeading.setPalette(0);
        fontHeading.drawString(
            screenGraphics,
            getPageText(1, 25),
            120, 35, 240, 0x3);

        fontMenu.setPalette(0);
        fontMenu.drawString(screenGraphics, getPageText(1, screenState), 120, 103, 240, 3);
        fontMenu.drawString(screenGraphics,
                          getPageText(2,
                                      106 + ( (screenState - 26) * 2)), 120, 160,
                          200, 3);
        fontMenu.setPalette(0);
        fontMenu.drawString(screenGraphics,
                          getPageText(2, 124), 120, 280, 200, 3);
        dirtyFlags = 0;
      }
    }
    if (!softKeysShown) {
      addTouchArea(0, 285, 60, 13, 41);

      softKeysShown = true;
      System.out.println("next 1st event zali: "+softKeyTapped);
    }
    // Frame 1 sets up the game's state. Loading follows on frames 13 to 16, so the setup must come
    // first: decodeLevel and decodeMapEntries fill arrays it allocates.
    if (stateFrame == 1) {
      if (screenState == 26) {
        initBombGame();
      }

      if (screenState == 27) {
        initBeamGame();
      }

      if (screenState == 28) {
        initEncroachGame();
        return;
      }
    } else {
      // Frames 13 to 16 play loadStageAssets steps 0 to 3. Input is only taken from frame 56 on.
      if (stateFrame >= 13 && stateFrame <= 16) {
        loadStageAssets(stateFrame - 13);
        return;
      }
      if (stateFrame >= 56) {
        if (!softKeysShown) {
          addTouchArea(0, 285, 60, 13, 41);

          softKeysShown = true;
          System.out.println("next 2nd event zali: "+softKeyTapped);
        }

        if (takeTouchedArea() == 41) {
          softKeyTapped=false;
          softKeyPolling = true;
          pressedKeys = 81952;
        }

        screenGraphics.setColor(3889576);
        screenGraphics.fillRect(0, 0x109, 240, 30);
        drawSoftKeys(screenGraphics, 0x43, 0x30);

        if ( (pressedKeys & 0x14020) != 0) {
          softKeysShown=false;
          // Confirm switches to the game itself: 26 to 23, 27 to 24 and 28 to 25.
          screenState -= 3;
        }
      }
    }
  }

   /**
    * Loads one part of a mini game per call. Step 0 loads the digit font and the game archive,
    * step 1 prepares the digit font and step 3 the game sheet. Step 2 does nothing.
    */
   private static void loadStageAssets(int step) {
      if (step == 0) {
         loadResource("/m1", true);
         fontNumbers = new SpriteSheet();
         fontNumbers.load(readEntry(0), 0);
         clearEntry(1);
         closeResource();
         // screenState 26, 27 and 28 open "/m2", "/m3" and "/m4".
         loadResource("/m" + (2 + screenState - 26), true);
         miniGameSheet = new SpriteSheet();
         if (screenState == 26) {
            miniGameSheet.load(readEntry(0), 0);
         }

         if (screenState == 27) {
            miniGameSheet.load(readEntry(0), 0);
            clearEntry(0);
            // The beam-game board for this level, entry 1 + miniGameLevel.
            mapData = readEntry(1 + miniGameLevel);
            decodeLevel();
         }

         if (screenState == 28) {
            miniGameSheet.load(readEntry(0), 0);
            clearEntry(0);
            byte[] header = readEntry(1 + miniGameLevel);
            // Entries are grouped in fives: headers from 1, maps from 6, records from 11, each
            // offset by miniGameLevel.
            gridTileMap = readEntry(6 + miniGameLevel);
            mapData = readEntry(11 + miniGameLevel);
            tilesetSprite = new SpriteSheet();
            tilesetSprite.load(readEntry(16), 0);
            gridTileTypes = readEntry(17);
            // The encroach header gives the column and row counts, which must not exceed the 15 by
            // 15 of gridCells.
            encroachCols = readShort(header, 0);
            encroachRows = readShort(header, 2);

            try {
               // Header layout: width at 0, height at 2, a count byte at 4, then that many shorts
               // from byte 5. A short header throws and leaves gridTileFrames partly filled.
               int count = header[4] & 255;
               gridTileFrames = new short[count];
               int index = 0;

               for(int offset = 5; index < count; offset += 2) {
                  gridTileFrames[index] = readShort(header, offset);
                  ++index;
               }

               System.gc();
            } catch (Exception ignored) {
            }

            decodeMapEntries();
            tilesetSprite.setFrameRange(0, 0, -1, -1);
         }

         closeResource();
      }

      if (step == 1) {
         fontNumbers.setFrameRange(0, 0, -1, -1);
         fontNumbers.setFrameRange(1, 0, -1, -1);
         fontNumbers.release();
         System.gc();
      }

      if (step == 3) {
         miniGameSheet.setFrameRange(0, 0, -1, -1);
         miniGameSheet.release();
         System.gc();
      }

   }

   private static void restartLevel(boolean applyPending) {
      releaseResources();
      parseLevelData();
      resetState(8);
      hero.health = checkpointData[7];
      hero.attributes[23] = checkpointData[8];
      if (applyPending && winCommand != 0) {
         handleCommand(winCommand, 100);
      }

      if (applyPending && pendingCommandValue > 0) {
         handleCommand(pendingCommand, pendingCommandValue);
         pendingCommand = -1;
         pendingCommandValue = -1;
      }

      drawnScrollX = -1;
      drawnScrollY = -1;
      paintFailed = true;
      screenState = 16;
      winCommand = 0;
      fontMenu.release();
   }

   private static void placeSprite(Sprite sprite, int frameIndex, int x, int y) {
      sprite.setAnimation(frameIndex);
      sprite.x = x << 8;
      sprite.y = y << 8;
      sprite.draw(screenGraphics);
      sprite.update();
   }

   private static void updateIntroScreen() {
      if (!softKeysShown) {
         softKeysShown = true;
         softKeyTapped = false;
         softKeyPolling = true;
         pointerX = 0;
         pointerY = 0;
      } else if (!softKeyTapped && softKeyPolling) {
         // The press is polled on one call and acted on the next, which clears softKeyTapped so it
         // fires once.
         softKeyTapped = isPointerIn(0, 285, 60, 13);
      } else if (softKeyTapped) {
         softKeyTapped = false;
         softKeyPolling = false;
         pressedKeys = 81952;
      }

      if (introMessagePhase) {
         drawSoftKeys(screenGraphics, 67, 48);
         // screenState 27 selects message 115.
         drawMessage(107 + (screenState - 23) * 2);
      } else {
         if (introCountdown > 40) {
            miniGameStarted = true;
            return;
         }

         ++introCountdown;
         if (introCountdown < 40) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 132, 240, 34);
            drawGradient(screenGraphics, 132);
            drawGradient(screenGraphics, 166);
            fontHeading.setPalette(0);
            fontHeading.drawString(screenGraphics, getPageText(2, 112 + introCountdown / 10), 120, 149, 240, 3);
         }
      }

      // A press sets this mask just above, which ends the message phase and moves to the countdown.
      if ((pressedKeys & 81952) != 0) {
         softKeysShown = false;
         introMessagePhase = false;
      }

   }

   private static void initBombGame() {
      // waveTable holds four values per level, so miniGameLevel is capped at 2 to keep reads inside
      // the table.
      if (miniGameLevel > 2) {
         miniGameLevel = 2;
      }

      savedCamera = camera;
      enemies[0] = new Sprite();
      Sprite.originSprite = new Sprite();
      Sprite.originSprite.x = 0;
      Sprite.originSprite.y = 0;
      enemies[1] = new Sprite();
      enemies[2] = new Sprite();
      enemies[3] = new Sprite();
      arrivalExplosion = new Sprite();
      enemySprite = new Sprite();
      hitExplosion = new Sprite();
      effectSprite = new Sprite();
      enemyLanes = new int[4][2];
      hitBox = new int[4];
      laneEnemyCount = new int[8];
      laneCooldowns = new int[8];

      for(int slot = 0; slot < enemyLanes.length; ++slot) {
         enemyLanes[slot][0] = -1;
         enemyLanes[slot][1] = -1;
      }

      bombsLeft = waveTable[miniGameLevel * 4];
      waveAnchorTime = 0;
      layoutStep = 0;
      miniGameStarted = false;
      introMessagePhase = true;
      introCountdown = 0;
      hintLane = -1;
      spawnTime = 0;
      lastHitTime = 0;
      miniGameResult = -1;
      resultCountdown = -1;
      miniGameTimer = 3000 / (5 + difficulty);
   }

   private static void updateBombGame() {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 240, 298);
      miniGameSheet.drawFrame(screenGraphics, 0, 120, 159, 0, 0, 0);
      if (miniGameStarted) {
         // miniGameTimer counts down only until a flash starts. resultCountdown is -1 only before
         // the first flash; it then counts down to 0 and stays there, so only one of the three
         // outcomes below fires and all lane play stops.
         if (resultCountdown < 0) {
            --miniGameTimer;
         }

         if (resultCountdown > 0) {
            --resultCountdown;
         }

         if (miniGameTimer == 0 && bombsLeft > 0 && resultCountdown == -1) {
            resultCountdown = 22;
            miniGameResult = 1;
            stopSound();
            playSound(8);
         }

         if (bombsLeft == 0 && resultCountdown == -1) {
            resultCountdown = 32;
            miniGameResult = -1;
            stopSound();
            playSound(9);
         }

         if (bombsLeft == 16 && resultCountdown == -1) {
            resultCountdown = 22;
            miniGameResult = 1;
            stopSound();
            playSound(8);
         }
      }

      drawTimer(600, 8, true);

      int lane;
      for(lane = 0; lane < 8; ++lane) {
         // miniGameTimer counts down, so lastHitTime - miniGameTimer is the number of frames since
         // the last hit. A lane's lit frame clears exactly 8 frames after that hit.
         if (laneCooldowns[lane] != 0 && lastHitTime - miniGameTimer == 8) {
            laneCooldowns[lane] = 0;
         }

         miniGameSheet.drawFrame(screenGraphics, 1 + laneCooldowns[lane] + lane * 2, 120, 149, 0, 0, 0);
      }

      int offset = 0;
      int i;
      if (bombsLeft != 16) {
         for(i = 0; i < 16 - bombsLeft; ++i) {
            miniGameSheet.drawFrame(screenGraphics, 39, offset, 48, 0, 0, 0);
            offset += 15;
         }
      }

      for(i = 0; i < bombsLeft; ++i) {
         miniGameSheet.drawFrame(screenGraphics, 40, offset, 48, 0, 0, 0);
         offset += 15;
      }

      if (enemies[0].sheet == null) {
         for(i = 0; i < enemies.length; ++i) {
            enemies[i].sheet = miniGameSheet;
         }

         arrivalExplosion.sheet = miniGameSheet;
         enemySprite.sheet = miniGameSheet;
         hitExplosion.sheet = miniGameSheet;
         effectSprite.sheet = miniGameSheet;
      }

      if (resultCountdown == -1 && miniGameStarted) {
         int slot;
         int other;
         int target;
         for(slot = 0; slot < enemies.length; ++slot) {
            if (enemies[slot].x != 0 || enemies[slot].y != 0) {
               if (!enemies[slot].isAnimationDone()) {
                  enemies[slot].draw(screenGraphics);
                  enemies[slot].update();
               } else {
                  for(lane = 0; lane < 8; ++lane) {
                     if (laneEnemyCount[lane] != 0 && enemyLanes[slot][0] == lane) {
                        placeSprite(enemies[slot], 17, enemies[slot].x >> 8, enemies[slot].y >> 8);
                     }
                  }
               }
            }
         }

         if (!arrivalExplosion.isAnimationDone()) {
            arrivalExplosion.draw(screenGraphics);
            arrivalExplosion.update();
         }

         if (!enemySprite.isAnimationDone()) {
            enemySprite.draw(screenGraphics);
            enemySprite.update();
         }

         if (!hitExplosion.isAnimationDone()) {
            hitExplosion.draw(screenGraphics);
            hitExplosion.update();
         }

         if (!effectSprite.isAnimationDone()) {
            effectSprite.draw(screenGraphics);
            effectSprite.update();
         }

         // waveAnchorTime anchors a wave. Spawns fall at 1 to 4 times waveTable[+3] frames after
         // it, and the anchor moves once waveTable[+2] frames have passed. With 20 for the spacing,
         // spawns come 20, 40, 60 and 80 frames in.
         if (waveAnchorTime == 0 || waveAnchorTime - miniGameTimer == waveTable[miniGameLevel * 4 + 2]) {
            waveAnchorTime = miniGameTimer;
         }

         if (waveAnchorTime - miniGameTimer == waveTable[miniGameLevel * 4 + 3] || waveAnchorTime - miniGameTimer == waveTable[miniGameLevel * 4 + 3] * 2 || waveAnchorTime - miniGameTimer == waveTable[miniGameLevel * 4 + 3] * 3 || waveAnchorTime - miniGameTimer == waveTable[miniGameLevel * 4 + 3] * 4) {
            int spawnLane;
            if (miniGameLevel != 2) {
               if (layoutStep == 0) {
                  layoutRow = nextRandom() % 3;
               }

               spawnLane = waveLayout[miniGameLevel][layoutRow][layoutStep];
            } else {
               if (layoutStep == 0) {
                  layoutRow = nextRandom() % 3;
                  layoutIndex = nextRandom() % 10;
                  if (layoutIndex < 2) {
                     layoutIndex = 0;
                  } else if (layoutIndex < 6) {
                     layoutIndex = 1;
                  } else {
                     layoutIndex = 2;
                     layoutRow = 0;
                  }
               }

               spawnLane = waveLayout[layoutIndex][layoutRow][layoutStep];
            }

            for(slot = 0; slot < enemies.length; ++slot) {
               if (enemyLanes[slot][0] == -1) {
                  enemyLanes[slot][0] = spawnLane;
                  enemies[slot].x = laneSpawns[spawnLane * 2] << 8;
                  enemies[slot].y = laneSpawns[spawnLane * 2 + 1] << 8;

                  // mark an older enemy already in this lane
                  for(other = 0; other < enemies.length; ++other) {
                     if (other != slot && enemyLanes[other][0] == spawnLane) {
                        enemyLanes[other][1] = 1;
                        break;
                     }
                  }
                  break;
               }
            }

            // laneEnemyCount counts live enemies per lane. A lane can only be hit while its count
            // is nonzero, so the decrement at a hit never goes below 0.
            ++laneEnemyCount[spawnLane];
            // layoutStep steps through the four entries of a layout row and wraps to 0, which is
            // when a new row is chosen.
            ++layoutStep;
            if (layoutStep == 4) {
               layoutStep = 0;
            }

            hintLane = spawnLane;
            spawnTime = miniGameTimer;
         }

         // Buttons are registered once per entry. pauseMinigame clears bombAreasAdded so the return
         // from the pause menu registers them again.
         if (!bombAreasAdded) {
            System.out.println("BOMB REct");
            addTouchArea(163, 152, 60, 17, 31);
            addTouchArea(16, 152, 60, 17, 32);
            addTouchArea(111, 204, 17, 60, 33);
            addTouchArea(111, 56, 17, 60, 34);
            addTouchArea(28, 70, 56, 56, 35);
            addTouchArea(157, 70, 56, 56, 36);
            addTouchArea(28, 195, 56, 56, 37);
            addTouchArea(157, 195, 56, 56, 38);
            addTouchArea(180, 285, 60, 13, 8);
            bombAreasAdded = true;
         }

         for(slot = 0; slot < enemies.length; ++slot) {
            if (enemyLanes[slot][0] != -1 && resultCountdown == -1) {
               lane = enemyLanes[slot][0];
               enemies[slot].x += waveTable[miniGameLevel * 4 + 1] * laneSteps[lane * 2] << 8;
               enemies[slot].y += waveTable[miniGameLevel * 4 + 1] * laneSteps[lane * 2 + 1] << 8;
               hitBox[0] = (enemies[slot].x >> 8) - 5;
               hitBox[1] = (enemies[slot].y >> 8) - 5;
               hitBox[2] = (enemies[slot].x >> 8) + 5;
               hitBox[3] = (enemies[slot].y >> 8) + 5;
               if (Sprite.collides(enemies[slot].x >> 8, enemies[slot].y >> 8, collisionBox)) {
                  placeSprite(arrivalExplosion, 18, laneTargets[lane * 2], laneTargets[lane * 2 + 1]);
                  enemyLanes[slot][0] = -1;
                  enemyLanes[slot][1] = -1;
                  enemies[slot].x = 0;
                  enemies[slot].y = 0;
                  placeSprite(enemySprite, 21 + lane, 120, 149);
                  placeSprite(effectSprite, 30, laneMarkers[lane * 2], laneMarkers[lane * 2 + 1]);
                  --laneEnemyCount[lane];
                  if (bombsLeft < 16) {
                     ++bombsLeft;
                  }
               }
            }
         }

         if (miniGameLevel == 0 && hintLane != -1 && spawnTime - miniGameTimer > 10) {
            hintLane = -1;
         }

         int pressed = takeTouchedArea();
         if (pressed == 31) {
            pressedKeys = 8256;
         }

         if (pressed == 32) {
            pressedKeys = 4112;
         }

         if (pressed == 33) {
            pressedKeys = 2304;
         }

         if (pressed == 34) {
            pressedKeys = 1028;
         }

         if (pressed == 35) {
            pressedKeys = 2;
         }

         if (pressed == 36) {
            pressedKeys = 8;
         }

         if (pressed == 37) {
            pressedKeys = 128;
         }

         if (pressed == 38) {
            pressedKeys = 512;
         }

         if (pressed == 8) {
            pressedKeys = 32768;
         }

         drawSoftKeys(screenGraphics, 50, 67);
         target = -1;
         if ((pressedKeys & 32768) != 0) {
            touchAreasAdded = false;
            pauseMinigame();
            return;
         }

         if ((pressedKeys & 2) != 0) {
            target = 0;
            if (laneEnemyCount[0] != 0) {
               targetLaneOccupied = true;
            } else {
               targetLaneOccupied = false;
            }
         }

         if ((pressedKeys & 1028) != 0) {
            target = 1;
            if (laneEnemyCount[1] != 0) {
               targetLaneOccupied = true;
            } else {
               targetLaneOccupied = false;
            }
         }

         if ((pressedKeys & 8) != 0) {
            target = 2;
            if (laneEnemyCount[2] != 0) {
               targetLaneOccupied = true;
            } else {
               targetLaneOccupied = false;
            }
         }

         if ((pressedKeys & 4112) != 0) {
            target = 3;
            if (laneEnemyCount[3] != 0) {
               targetLaneOccupied = true;
            } else {
               targetLaneOccupied = false;
            }
         }

         if ((pressedKeys & 8256) != 0) {
            target = 4;
            if (laneEnemyCount[4] != 0) {
               targetLaneOccupied = true;
            } else {
               targetLaneOccupied = false;
            }
         }

         if ((pressedKeys & 128) != 0) {
            target = 5;
            if (laneEnemyCount[5] != 0) {
               targetLaneOccupied = true;
            } else {
               targetLaneOccupied = false;
            }
         }

         if ((pressedKeys & 2304) != 0) {
            target = 6;
            if (laneEnemyCount[6] != 0) {
               targetLaneOccupied = true;
            } else {
               targetLaneOccupied = false;
            }
         }

         if ((pressedKeys & 512) != 0) {
            target = 7;
            if (laneEnemyCount[7] != 0) {
               targetLaneOccupied = true;
            } else {
               targetLaneOccupied = false;
            }
         }

         if (target != -1) {
            if (targetLaneOccupied) {
               placeSprite(hitExplosion, 20, laneTargets[target * 2] - 7 * laneSteps[target * 2], laneTargets[target * 2 + 1] - 7 * laneSteps[target * 2 + 1]);
               placeSprite(effectSprite, 29, laneMarkers[target * 2], laneMarkers[target * 2 + 1]);

               // remove the enemy in the targeted lane, preferring the marked older one
               slot = 0;
               while (slot < enemies.length) {
                  if (enemyLanes[slot][0] != target) {
                     ++slot;
                     continue;
                  }

                  if (enemyLanes[slot][1] == -1) {
                     for(other = slot + 1; other < enemies.length; ++other) {
                        if (enemyLanes[other][0] == target && enemyLanes[other][1] == 1) {
                           enemyLanes[other][1] = -1;
                           slot = other;
                           break;
                        }
                     }
                  }

                  enemies[slot].x = 0;
                  enemies[slot].y = 0;
                  enemyLanes[slot][0] = -1;
                  enemyLanes[slot][1] = -1;
                  break;
               }

               --laneEnemyCount[target];
               laneCooldowns[target] = 1;
               lastHitTime = miniGameTimer;
               if (bombsLeft > 0) {
                  --bombsLeft;
               }

               if (hintLane == target) {
                  hintLane = -1;
               }
            } else {
               placeSprite(effectSprite, 30, laneMarkers[target * 2], laneMarkers[target * 2 + 1]);
            }
         }
      }

      if (!miniGameStarted) {
         updateIntroScreen();
      }

      updateMinigameResult();

   }

   private static void drawGridFrame() {
      gridDirty = false;
      backBuffer.setClip(0, 0, 240, 298);
      backBuffer.setColor(0);
      backBuffer.fillRect(0, 0, 240, 298);
      drawCompressedMap();
      drawGradient(backBuffer, 41);
      drawGradient(backBuffer, 43);
      if (percentClaimed / 100 % 10 != 0) {
         fontNumbers.drawFrame(backBuffer, percentClaimed / 100 % 10, 190, 30, 0, 0, 0);
         fontNumbers.drawFrame(backBuffer, percentClaimed / 10 % 10, 200, 30, 0, 0, 0);
      } else if (percentClaimed / 10 % 10 != 0) {
         fontNumbers.drawFrame(backBuffer, percentClaimed / 10 % 10, 200, 30, 0, 0, 0);
      }

      fontNumbers.drawFrame(backBuffer, percentClaimed % 10, 210, 30, 0, 0, 0);
      fontNumbers.drawFrame(backBuffer, 13, 220, 30, 0, 0, 0);
      if (triesLeft >= 0) {
         miniGameSheet.drawFrame(backBuffer, 22 + triesLeft, 40, 30, 0, 0, 0);
      }

      drawGridCells();
   }

   private static void drawGridCells() {
      for(int column = 0; column < gridCells.length; ++column) {
         for(int row = 0; row < gridCells[column].length; ++row) {
            int x = gridCells[column][row][0];
            int y = gridCells[column][row][1];
            if (x != 0 && y != 0) {
               // While gridWon is set, every cell is switched to state 1, and it stays
               // there after the flag clears.
               if (gridWon) {
                  gridCells[column][row][2] = 1;
               }

               if (gridCells[column][row][2] == 0) {
                  miniGameSheet.drawFrame(backBuffer, 9, x, y, 0, 0, 0);
               } else {
                  miniGameSheet.drawFrame(backBuffer, 10, x, y, 0, 0, 0);
               }
            }
         }
      }

   }

   private static void drawCompressedMap() {
      int tile = 0;

      for(int column = 0; column < encroachCols; ++column) {
         for(int row = 0; row < encroachRows; ++row) {
            int index = column + row * encroachCols;
            int x = column * 22 % 264;
            int y = row * 22 % 308;
            if (index < 0 || index > encroachCols * encroachRows) {
               return;
            }

            tile = gridTileMap[index] & 255;
            // 255 marks an empty cell and is not drawn; any other byte indexes gridTileFrames, so
            // gridTileFrames must have more entries than the largest tile byte used.
            if (tile >= 0 && tile != 255) {
               tilesetSprite.drawTile(backBuffer, gridTileFrames[tile], x, y, 20);
            }

            // Cells are recorded only on the first pass, so fillableCells counts each tile-0 cell
            // once. gridCells is indexed [column][row].
            if (recordCells && tile == 0) {
               gridCells[column][row][0] = x;
               gridCells[column][row][1] = y;
               gridCells[column][row][2] = 0;
               ++fillableCells;
            }
         }
      }

      recordCells = false;
   }

   private static int tileTypeAt(int column, int row) {
      if (column >= 0 && column < encroachCols && row >= 0 && row < encroachRows) {
         short tile = gridTileFrames[gridTileMap[column + row * encroachCols] & 255];
         // gridTileFrames holds signed shorts, so a negative entry reads as type 0 rather than
         // indexing gridTileTypes. Cells outside the grid return -1.
         if (tile < 0) {
            return 0;
         }

         return gridTileTypes[tile];
      } else {
         return -1;
      }
   }

   private static boolean isBlockedAt(int x, int y) {
      int column = x / 22;
      int row = y / 22;
      if (column >= 0 && row >= 0) {
         if (miniGameStarted) {
            if (Sprite.isSolidType(tileTypeAt(column, row))) {
               return true;
            }

            if (gridCells[column][row][2] == 1) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   // Each record is a count byte followed by that many little-endian 16-bit values.
   private static void decodeMapEntries() {
      int entry = 0;
      int pos = 0;
      int[] values = new int[10];
      int[] props = new int[7];
      byte[] data = mapData;

      while(pos < data.length) {
         for(int k = 0; k < 10; ++k) {
            values[k] = 0;
         }

         int count = data[pos++] & 255;

         for(int k = 0; k < count; ++k) {
            values[k] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
         }

         int posX = values[1];
         int posY = values[2];

         for(int k = 0; k < 7; ++k) {
            props[k] = values[k + 3];
         }

         if (props[0] == 2) {
            enemyData[entry][0] = posX;
            enemyData[entry][1] = posY;
            enemyData[entry][2] = props[0];
            enemyData[entry][3] = props[1];
            enemyData[entry][4] = props[2];
            enemyData[entry][5] = props[3];
            enemyData[entry][6] = props[4];
            enemyData[entry][7] = props[5];
            enemyData[entry][8] = props[6];
            if (props[6] == 2) {
               enemyData[entry][0] = posX / 22 * 22;
               enemyData[entry][1] = posY / 22 * 22;
               if (props[1] > 0) {
                  enemyData[entry][4] = 4;
               } else {
                  enemyData[entry][4] = 6;
                  enemyData[entry][3] = -props[1];
               }
            }

            ++entry;
         } else if (props[0] == 0) {
            gridPlayerX = posX / 22 * 22;
            gridPlayerY = posY / 22 * 22;
         }
      }

      while(entry < enemyData.length) {
         enemyData[entry][8] = -1;
         ++entry;
      }

      System.gc();
   }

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
        if (px1 == px2) {
            for (int pathIndex = currentPathStart; pathIndex < pathLength; ++pathIndex) {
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
            for (int pathIndex = currentPathStart; pathIndex < pathLength; ++pathIndex) {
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

    private static void fillRegion(int x, int y, int region) {
        if (x > 0 && isPassable(x, y, x - 1, y)) {
            regionBuffers[region][regionSize][0] = x - 1;
            regionBuffers[region][regionSize][1] = y;
            ++regionSize;
            fillRegion(x - 1, y, region);
        }
        if (x < encroachCols - 1 && isPassable(x, y, x + 1, y)) {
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
        if (y < encroachRows - 1 && isPassable(x, y, x, y + 1)) {
            regionBuffers[region][regionSize][0] = x;
            regionBuffers[region][regionSize][1] = y + 1;
            ++regionSize;
            fillRegion(x, y + 1, region);
        }
    }

    /**
     * Closes the area cut off by the path that starts at currentPathStart. The cells on either side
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
        if (pathCache[currentPathStart][0] == pathCache[currentPathStart + 1][0]) {
            if (pathCache[currentPathStart][1] < pathCache[currentPathStart + 1][1]) {
                ax = pathCache[currentPathStart][0];
                ay = pathCache[currentPathStart][1];
                bx = pathCache[currentPathStart][0] - 22;
                by = pathCache[currentPathStart][1];
            } else {
                ax = pathCache[currentPathStart + 1][0];
                ay = pathCache[currentPathStart + 1][1];
                bx = pathCache[currentPathStart + 1][0] - 22;
                by = pathCache[currentPathStart + 1][1];
            }
        } else if (pathCache[currentPathStart][1] == pathCache[currentPathStart + 1][1]) {
            if (pathCache[currentPathStart][0] < pathCache[currentPathStart + 1][0]) {
                ax = pathCache[currentPathStart][0];
                ay = pathCache[currentPathStart][1];
                bx = pathCache[currentPathStart][0];
                by = pathCache[currentPathStart][1] - 22;
            } else {
                ax = pathCache[currentPathStart + 1][0];
                ay = pathCache[currentPathStart + 1][1];
                bx = pathCache[currentPathStart + 1][0];
                by = pathCache[currentPathStart + 1][1] - 22;
            }
        }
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
        for (int enemy = 0; enemy < enemyData.length; ++enemy) {
            int ex = enemyData[enemy][0];
            int ey = enemyData[enemy][1];
            if (enemyData[enemy][8] != -1) {
                if (size0 < size1) {
                    for (int k = 0; k < size0; ++k) {
                        if (Sprite.overlaps(ex, ey,
                                gridCells[regionBuffers[0][k][0]][regionBuffers[0][k][1]][0],
                                gridCells[regionBuffers[0][k][0]][regionBuffers[0][k][1]][0] + 22,
                                gridCells[regionBuffers[0][k][0]][regionBuffers[0][k][1]][1],
                                gridCells[regionBuffers[0][k][0]][regionBuffers[0][k][1]][1] + 22)) {
                            enemyData[enemy][8] = -1;
                            placeSprite(marker, 1, enemyData[enemy][0], enemyData[enemy][1]);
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
                            placeSprite(marker, 1, enemyData[enemy][0], enemyData[enemy][1]);
                        }
                    }
                }
            }
        }
        for (int gx = 0; gx < regionBuffers.length; ++gx) {
            for (int gy = 0; gy < regionBuffers[gx].length; ++gy) {
                regionBuffers[gx][gy][0] = 0;
                regionBuffers[gx][gy][1] = 0;
            }
        }
    }

    /**
     * Runs once after each step. The four samples one pixel diagonally around the new vertex tell
     * which surrounding cells are blocked. Direction codes match the moves in updateEncroachGame: 4
     * left, 6 right, 2 up, 8 down.
     */
    private static void updatePlayerPath() {
        int pathStarted = 0;
        int touching = 0;
        boolean topLeft = isBlockedAt(gridPlayerX - 1, gridPlayerY - 1);
        boolean bottomLeft = isBlockedAt(gridPlayerX - 1, gridPlayerY + 1);
        boolean topRight = isBlockedAt(gridPlayerX + 1, gridPlayerY - 1);
        boolean bottomRight = isBlockedAt(gridPlayerX + 1, gridPlayerY + 1);
        // A path starts when both cells beside the edge just walked are open, meaning the player
        // has left the border. The vertex before the step (lastVertexX, lastVertexY) becomes the
        // path's first point.
        if (((moveDirection == 4 && !topRight && !bottomRight) || (moveDirection == 6 && !topLeft && !bottomLeft)
                || (moveDirection == 2 && !bottomLeft && !bottomRight)
                || (moveDirection == 8 && !topLeft && !topRight)) && !drawingPath && !playerDead) {
            pathStarted = 1;
            drawingPath = true;
            moveDirection = -1;
        }
        if (drawingPath && (topLeft || bottomLeft || topRight || bottomRight)) {
            touching = 1;
        }
        if (drawingPath) {
            if (pathStarted != 0) {
                currentPathStart = pathLength;
                pathCache[pathLength][0] = lastVertexX;
                pathCache[pathLength][1] = lastVertexY;
                ++pathLength;
            }
            if (drawingPath && touching == 0) {
                pathCache[pathLength][0] = gridPlayerX;
                pathCache[pathLength][1] = gridPlayerY;
                ++pathLength;
            }
            // The end point gets 1 in field 2 so rendering draws no line from it to the next path's
            // first point. currentPathStart then moves past it so the next path starts fresh.
            if (touching != 0) {
                pathCache[pathLength][0] = gridPlayerX;
                pathCache[pathLength][1] = gridPlayerY;
                pathCache[pathLength][2] = 1;
                ++pathLength;
                claimRegion();
                drawingPath = false;
                gridDirty = true;
                currentPathStart = pathLength;
            }
            stepPending = false;
        }
    }

    private static void updateEncroachEnemies() {
        if (touchTargetPending) {
            int dir;
            if (gridPlayerY >= dragY - 5 && gridPlayerY <= dragY + 5) {
                // dragX/dragY hold the touch target, and integer division by 22 truncates toward
                // zero. Example: player at 40, target 90 gives (40 - 90) / 22 = -2, and mask
                // 0x2040 moves right. At 84 the result is 0 and the drag ends.
                if ((dir = (gridPlayerX - dragX) / 22) < 0) {
                    currentKeys = 8256;
                } else if (dir > 0) {
                    currentKeys = 4112;
                } else if (dir == 0 && touchTargetPending) {
                    dragX = gridPlayerX;
                    touchTargetPending = false;
                    currentKeys = 0;
                }
            }
            if (gridPlayerX >= dragX - 5 && gridPlayerX <= dragX + 5) {
                if ((dir = (gridPlayerY - dragY) / 22) < 0) {
                    currentKeys = 2304;
                } else if (dir > 0) {
                    currentKeys = 1028;
                } else if (dir == 0 && touchTargetPending) {
                    touchTargetPending = false;
                    dragY = gridPlayerY;
                    currentKeys = 0;
                }
            }
        }
        if (playerDead) {
            currentKeys = 0;
            dragX = 0;
            dragY = 0;
        }
        if (!exitAreaAdded) {
            addTouchArea(180, 285, 60, 13, 8);
            exitAreaAdded = true;
        }
        // Key 8 sets bit 0x8000, which updateEncroachGame reads to leave the minigame.
        if (takeTouchedArea() == 8) {
            touchAreasAdded = false;
            pressedKeys = 32768;
        }
        int turned = 0;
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
                if ((miniGameLevel != 0 || gridRows != 0) && miniGameStarted) {
                    if (kind == 1) {
                        if (mode != boundA && ((ex += step) < mode || ex > boundA)) {
                            turned = 1;
                        }
                        if (boundB != boundC && ((ey += step) < boundB || ey > boundC)) {
                            turned = 1;
                        }
                        if (isBlockedAt(ex, ey)) {
                            turned = 1;
                        }
                        // Contact means both coordinates are within 9 pixels of the player.
                        // deathTime keeps miniGameTimer so the respawn can wait 20 ticks.
                        if (!playerDead && triesLeft >= 0 && ex > gridPlayerX - 10 && ex < gridPlayerX + 10
                                && ey > gridPlayerY - 10 && ey < gridPlayerY + 10) {
                            playerDead = true;
                            placeSprite(cursorActor, 0, gridPlayerX, gridPlayerY);
                            deathTime = miniGameTimer;
                        }
                        if (drawingPath && !playerDead && triesLeft >= 0) {
                            for (int pathIndex = currentPathStart; pathIndex < pathLength; ++pathIndex) {
                                if (pathCache[pathIndex][0] == pathCache[pathIndex + 1][0]) {
                                    if (ex == pathCache[pathIndex][0]
                                            && ey >= ((pathCache[pathIndex][1] < pathCache[pathIndex
                                                    + 1][1]) ? pathCache[pathIndex][1] : pathCache[pathIndex
                                                            + 1][1])
                                            && ey <= ((pathCache[pathIndex][1] > pathCache[pathIndex
                                                    + 1][1]) ? pathCache[pathIndex][1] : pathCache[pathIndex
                                                            + 1][1])) {
                                        playerDead = true;
                                        placeSprite(cursorActor, 0, gridPlayerX, gridPlayerY);
                                        deathTime = miniGameTimer;
                                        drawingPath = false;
                                    }
                                } else if (pathCache[pathIndex][1] == pathCache[pathIndex + 1][1]
                                        && ey == pathCache[pathIndex][1]
                                        && ex >= ((pathCache[pathIndex][0] < pathCache[pathIndex
                                                + 1][0]) ? pathCache[pathIndex][0] : pathCache[pathIndex + 1][0])
                                        && ex <= ((pathCache[pathIndex][0] > pathCache[pathIndex
                                                + 1][0]) ? pathCache[pathIndex][0] : pathCache[pathIndex + 1][0])) {
                                    playerDead = true;
                                    placeSprite(cursorActor, 0, gridPlayerX, gridPlayerY);
                                    deathTime = miniGameTimer;
                                    drawingPath = false;
                                }
                            }
                        }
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
                        boolean topLeft = isBlockedAt(ex - 1, ey - 1);
                        boolean bottomLeft = isBlockedAt(ex - 1, ey + 1);
                        boolean topRight = isBlockedAt(ex + 1, ey - 1);
                        boolean bottomRight = isBlockedAt(ex + 1, ey + 1);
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
                        if (!playerDead && triesLeft >= 0 && ex > gridPlayerX - 10 && ex < gridPlayerX + 10
                                && ey > gridPlayerY - 10 && ey < gridPlayerY + 10) {
                            playerDead = true;
                            placeSprite(cursorActor, 0, gridPlayerX, gridPlayerY);
                            deathTime = miniGameTimer;
                        }
                    }
                }
                // The frame row alternates every two miniGameTimer ticks. Enemies are drawn even
                // before the game starts.
                if (miniGameTimer % 4 < 2) {
                    miniGameSheet.drawFrame(screenGraphics, frame, 0, ex, ey, 0, 0, 0);
                } else {
                    miniGameSheet.drawFrame(screenGraphics, frame, 1, ex, ey, 0, 0, 0);
                }
            }
        }
    }

    private static void updateEncroachGame() {
        if (!gridAreasCleared) {
            clearTouchAreas();
            gridAreasCleared = true;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 298);
        // miniGameTimer ticks down only while no end sequence runs (resultCountdown == -1) and
        // wraps from below 1 back to 800. resultCountdown counts an end sequence down to 0.
        if (miniGameStarted) {
            if (resultCountdown < 0) {
                --miniGameTimer;
            }
            if (resultCountdown > 0) {
                --resultCountdown;
            }
            if (miniGameTimer < 1) {
                miniGameTimer = 800;
            }
        }
        // Win and loss each start their sequence once, because resultCountdown leaves -1 here.
        if (gridWon && resultCountdown == -1) {
            resultCountdown = 32;
            miniGameResult = -1;
            stopSound();
            playSound(9);
        }
        // triesLeft counts remaining tries: 2 at start and lowered on each respawn. Below 0 the
        // game is lost.
        if (triesLeft < 0 && resultCountdown == -1) {
            resultCountdown = 22;
            drawingPath = false;
            miniGameResult = 1;
            stopSound();
            playSound(8);
        }
        // The level is won when fewer than 10 cells remain, and claimedCells is raised to the
        // total so the display reads 100. Example: fillableCells 169 and claimedCells 85 give 100 *
        // 85 / 169 = 50. The guard avoids dividing by zero before the total is set.
        if (fillableCells > 0) {
            if (fillableCells - claimedCells < 10) {
                gridWon = true;
                claimedCells = fillableCells;
            }
            percentClaimed = 100 * claimedCells / fillableCells;
        }
        if (playerDead) {
            drawingPath = false;
            // Respawn comes 20 ticks after death; miniGameTimer counts down, so deathTime -
            // miniGameTimer grows. The player returns to the start of the unfinished path, and that
            // path's points are erased.
            if (triesLeft >= 0 && deathTime - miniGameTimer > 20) {
                --triesLeft;
                playerDead = false;
                if (pathCache[currentPathStart][0] != 0 && pathCache[currentPathStart][1] != 0) {
                    gridPlayerX = pathCache[currentPathStart][0];
                    gridPlayerY = pathCache[currentPathStart][1];
                    for (int pathIndex = currentPathStart; pathIndex < pathLength; ++pathIndex) {
                        pathCache[pathIndex][0] = 0;
                        pathCache[pathIndex][1] = 0;
                    }
                }
                pathLength = currentPathStart;
                gridDirty = true;
            }
        }
        if (gridDirty) {
            drawGridFrame();
        }
        SpriteSheet.drawImage(screenGraphics, backgroundImage, 0, 0, 20);
        screenGraphics.setColor(65280);
        for (int i = 0; i < pathLength - 1 && (!playerDead || i != currentPathStart)
                && (pathCache[i][0] != 0 || pathCache[i][1] != 0); ++i) {
            if (pathCache[i][2] != 1) {
                screenGraphics.drawLine(pathCache[i][0], pathCache[i][1], pathCache[i + 1][0], pathCache[i + 1][1]);
            }
        }
        if (triesLeft >= 0 && stepPending && miniGameStarted) {
            updatePlayerPath();
        }
        if (triesLeft >= 0 && !playerDead) {
            miniGameSheet.drawFrame(screenGraphics, 0, gridPlayerX, gridPlayerY, 0, 0, 0);
        }
        if (!gridWon) {
            updateEncroachEnemies();
        }
        if (cursorActor.sheet == null) {
            cursorActor.sheet = miniGameSheet;
            marker.sheet = miniGameSheet;
        }
        if (!cursorActor.isAnimationDone() && cursorActor.x != 0 && cursorActor.y != 0) {
            cursorActor.draw(screenGraphics);
            cursorActor.update();
        }
        if (!marker.isAnimationDone() && marker.x != 0 && marker.y != 0) {
            marker.draw(screenGraphics);
            marker.update();
        }
        if (resultCountdown == -1 && miniGameStarted) {
            drawSoftKeys(screenGraphics, 50, 67);
            if ((pressedKeys & 0x8000) != 0) {
                pauseMinigame();
                return;
            }
            if (!playerDead) {
                // Moves are throttled to one per three miniGameTimer ticks. canStep is checked once
                // for the whole block, so two held directions can both apply in one frame.
                if (miniGameTimer % 3 == 0) {
                    canStep = true;
                }
                if (canStep) {
                    if ((currentKeys & 0x1010) != 0) {
                        lastVertexX = gridPlayerX;
                        lastVertexY = gridPlayerY;
                        // A step is allowed when either of the two points just past the vertex in
                        // that direction is open. lastVertexX and lastVertexY keep the old vertex
                        // for the path start and for undo.
                        if (!isBlockedAt(gridPlayerX - 1, gridPlayerY) || !isBlockedAt(gridPlayerX - 1, gridPlayerY - 1)) {
                            gridPlayerX -= 22;
                            stepPending = true;
                            moveDirection = 4;
                            canStep = false;
                        }
                    }
                    if ((currentKeys & 0x2040) != 0) {
                        lastVertexX = gridPlayerX;
                        lastVertexY = gridPlayerY;
                        if (!isBlockedAt(gridPlayerX + 1, gridPlayerY) || !isBlockedAt(gridPlayerX + 1, gridPlayerY - 1)) {
                            gridPlayerX += 22;
                            stepPending = true;
                            moveDirection = 6;
                            canStep = false;
                        }
                    }
                    if ((currentKeys & 0x404) != 0) {
                        lastVertexX = gridPlayerX;
                        lastVertexY = gridPlayerY;
                        if (!isBlockedAt(gridPlayerX, gridPlayerY - 1) || !isBlockedAt(gridPlayerX - 1, gridPlayerY - 1)) {
                            gridPlayerY -= 22;
                            stepPending = true;
                            moveDirection = 2;
                            canStep = false;
                        }
                    }
                    if ((currentKeys & 0x900) != 0) {
                        lastVertexX = gridPlayerX;
                        lastVertexY = gridPlayerY;
                        if (!isBlockedAt(gridPlayerX, gridPlayerY + 1) || !isBlockedAt(gridPlayerX - 1, gridPlayerY + 1)) {
                            gridPlayerY += 22;
                            stepPending = true;
                            moveDirection = 8;
                            canStep = false;
                        }
                    }
                    // Stepping onto a point of the current path undoes the move and clears
                    // stepPending, so updatePlayerPath records nothing.
                    if (stepPending && drawingPath) {
                        for (int pathIndex = currentPathStart; pathIndex < pathLength; ++pathIndex) {
                            if (pathCache[pathIndex][0] == gridPlayerX && pathCache[pathIndex][1] == gridPlayerY) {
                                gridPlayerX = lastVertexX;
                                gridPlayerY = lastVertexY;
                                stepPending = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (!miniGameStarted) {
            updateIntroScreen();
        }
        updateMinigameResult();
    }

    private static void initEncroachGame() {
        System.out.println("PrepareMinigameEncroach: ");
        // miniGameLevel is kept within 1 to 4.
        if (miniGameLevel == 0) {
            miniGameLevel = 1;
        }
        if (miniGameLevel > 4) {
            miniGameLevel = 4;
        }
        savedCamera = camera;
        cursorActor = new Sprite();
        Sprite.originSprite = new Sprite();
        Sprite.originSprite.x = 0;
        Sprite.originSprite.y = 0;
        marker = new Sprite();
        enemyData = new int[6][9];
        pathCache = new int[250][3];
        gridCells = new int[15][15][3];
        regionBuffers = new int[2][100][2];
        regionSize = 0;
        currentPathStart = 0;
        gridWon = false;
        playerDead = false;
        triesLeft = 2;
        pathLength = 0;
        gridRows = 0;
        drawingPath = false;
        recordCells = true;
        percentClaimed = 0;
        miniGameStarted = false;
        introMessagePhase = true;
        introCountdown = 0;
        moveDirection = -1;
        fillableCells = 0;
        claimedCells = 0;
        gridDirty = true;
        miniGameResult = -1;
        resultCountdown = -1;
        // Example: difficulty 0 gives 1200 and 3 gives 750. After the first wrap the timer
        // restarts from 800.
        miniGameTimer = 6000 / (5 + difficulty);
    }

	// Each record: a count of 16-bit little-endian values, then x, y and the piece fields.
	// Type 8 records are blocks, all others are rotatable pieces indexed by their own slot.
	private static void decodeLevel() {
		int i, l = mapData.length;
		int j = 0;
		int k = 0;
		int x0, y0;
		int[] values = new int[10];
		int[] fields = new int[7];
		int f;
		byte[] src = mapData;
		for (; j < l; ) {
			for (int i2 = 0; i2 < 10; i2++) {
				values[i2] = 0;
			}
			i = src[j++] & 0xff;
			for (int i2 = 0; i2 < i; ++i2) {
				values[i2] = (short) ((src[j++] & 0xff) + ((src[j++] & 0xff) << 8));
			}
			x0 = values[1];
			y0 = values[2];
			for (f = 0; f < 7; ++f)
				fields[f] = values[f + 3];
			if (fields[0] != 8) {

				pieces[fields[1]][0] = x0;
				pieces[fields[1]][1] = y0;
				pieces[fields[1]][2] = fields[0];
				pieces[fields[1]][3] = fields[2];
				pieces[fields[1]][4] = fields[3];
				pieces[fields[1]][5] = fields[4];
				pieces[fields[1]][6] = fields[5];
			} else {
				blocks[k][0] = x0;
				blocks[k][1] = y0;
				blocks[k][2] = fields[0];
				blocks[k][3] = fields[1];
				if (fields[1] != 0) {
					blocks[k][4] = x0;
					blocks[k][5] = y0;
				}

				// blocksLeft counts blocks still standing, and findHit lowers it.
				blocksLeft++;
				k++;
			}
		}
		System.gc();
	}

	// Traces the beam from the start point, bending at each piece it meets,
	// until it leaves the field or reflects straight back.
	private static void planPath(int x0, int y0, int direction) {
		int newIndex = 0;

		boolean hit = false;
		int lastPiece = -1;
		int j = 0;
		int i;
		beamDirty = false;
		lineCoords[0][0] = x0;
		lineCoords[0][1] = y0;
		for (i = 1; ; i++) {
			setSegmentEnd(x0, y0, direction, i);
			if ((newIndex = findHit(x0, y0, lineCoords[i][0], lineCoords[i][1], pieces, lastPiece, i)) != -1) {
				j = newIndex;
				hit = true;
				lastPiece = j;
			} else {
				hit = false;
			}

			findHit(x0, y0, lineCoords[i][0], lineCoords[i][1], blocks, 0, i);
			if (!hit) break;
			newIndex = (pieces[j][2] - direction);
			if (newIndex < 0) newIndex += 8;
			if (newIndex + 4 == direction) break;
			if (newIndex - 4 == direction) break;

			if (segmentCount < lineCoords.length - 2) {
				segmentCount++;
			}
			direction = newIndex;
			x0 = lineCoords[i][0];
			y0 = lineCoords[i][1];
			if (i + 1 > lineCoords.length - 1) break;
		}
	}

	private static int findHit(int x0, int y0, int x1, int y1, int[][] targets, int ignore, int segment) {
		int i;
		int k;

		for (k = -8; k < 8 + 1; k++) {
			for (i = 0; i < targets.length; i++) {
				if ((targets == pieces) && (i == ignore)) continue;
				if (
						(targets[i][0] >= ((x0 + k < x1 + k) ? (x0 + k) : (x1 + k))) &&
								(targets[i][0] <= ((x0 + k > x1 + k) ? (x0 + k) : (x1 + k))) &&

								(targets[i][1] >= ((y0 + k < y1 + k) ? (y0 + k) : (y1 + k))) &&
								(targets[i][1] <= ((y0 + k > y1 + k) ? (y0 + k) : (y1 + k)))
						) {
					if (((x0 + k == x1 + k) && (targets[i][0] == x1 + k)) || (y0 + k == y1 + k) && (targets[i][1] == y1 + k)) {
						if (targets == pieces) {
							lineCoords[segment][0] = pieces[i][0] - k;
							lineCoords[segment][1] = pieces[i][1] - k;
							return i;
						} else if ((targets == blocks)) {
							// Type 10 marks a destroyed block, so each block lowers blocksLeft
							// only once. Blocks never stop the beam, and every block on the
							// segment is marked.
							if (blocks[i][2] != 10) {

								blocksLeft--;
								blocks[i][2] = 10;
								placeSprite(ball, 8, blocks[i][0], blocks[i][1]);
								blockHitPlaying = true;
								hitBlock = i;
							}
						}

					} else {
						if ((y0 + k - targets[i][1]) * (targets[i][0] - x1) == (targets[i][1] - (y1 + k)) * (x0 - targets[i][0])) {
							if (targets == pieces) {
								lineCoords[segment][0] = pieces[i][0] - k;
								lineCoords[segment][1] = pieces[i][1] - k;
								return i;
							} else if ((targets == blocks)) {

								if (blocks[i][2] != 10) {
									blocksLeft--;
									blocks[i][2] = 10;
									placeSprite(ball, 8, blocks[i][0], blocks[i][1]);
									blockHitPlaying = true;
									hitBlock = i;
								}

							}
						}
					}
				}
			}

		}
		return -1;
	}

	private static void setSegmentEnd(int x0, int y0, int direction, int segment) {
		switch (direction) {
			case 0:
				lineCoords[segment][0] = 0;
				lineCoords[segment][1] = y0;
				break;
			case 1:
				lineCoords[segment][0] = 0;
				lineCoords[segment][1] = lineCoords[segment][0] + y0 - x0;
				break;
			case 2:
				lineCoords[segment][0] = x0;
				lineCoords[segment][1] = 0;
				break;
			case 3:
				lineCoords[segment][0] = 240;
				lineCoords[segment][1] = -lineCoords[segment][0] + x0 + y0;
				break;
			case 4:
				lineCoords[segment][0] = 240;
				lineCoords[segment][1] = y0;
				break;
			case 5:
				lineCoords[segment][0] = 240;
				lineCoords[segment][1] = lineCoords[segment][0] + y0 - x0;
				break;
			case 6:
				lineCoords[segment][0] = x0;
				lineCoords[segment][1] = 298;
				break;
			case 7:
				lineCoords[segment][0] = 0;
				lineCoords[segment][1] = -lineCoords[segment][0] + x0 + y0;
				break;
		}
	}

	private static void updateBlocks() {
		for (int i = 0; i < blocks.length; ++i) {
			if (blocks[i][3] != 0) {
				beamDirty = true;
				if (blocks[i][3] == -2) blocks[i][0]--;
				else if (blocks[i][3] == -1) blocks[i][0]++;
				else if (blocks[i][3] == 1) blocks[i][1]--;
				else if (blocks[i][3] == 2) blocks[i][1]++;

				if (blocks[i][0] - blocks[i][4] == -16) blocks[i][3] = -1;
				if (blocks[i][0] - blocks[i][4] == 16) blocks[i][3] = -2;
				if (blocks[i][1] - blocks[i][5] == -16) blocks[i][3] = 2;
				if (blocks[i][1] - blocks[i][5] == 16) blocks[i][3] = 1;
			}
			if ((blockHitPlaying) && (i == hitBlock) && (blocks[i][2] == 10)) {
				ball.x = blocks[i][0] << 8;
				ball.y = blocks[i][1] << 8;
			} else {
				if (blocks[i][2] != 10) {
					if (miniGameTimer % 10 < 3) miniGameSheet.drawFrame(screenGraphics, 8, blocks[i][0], blocks[i][1], 0, 0, 0);
					else miniGameSheet.drawFrame(screenGraphics, 9, blocks[i][0], blocks[i][1], 0, 0, 0);
				}
			}
		}
	}

	private static void updateBeamGame() {

		screenGraphics.setColor(0x000000);
		screenGraphics.fillRect(0, 0, 240, 298);

		if (miniGameStarted) {
			// The timer runs only after the start and while no result banner is pending. A
			// resultCountdown of -1 means no banner.
			if (resultCountdown < 0) miniGameTimer--;
			if (resultCountdown > 0) resultCountdown--;
		}
		if ((miniGameTimer == 0) && blocksLeft > 0) {
			if (resultCountdown == -1) {
				resultCountdown = 12;
				miniGameResult = 1;
				stopSound();
				playSound(8);
			}
		}
		if (blocksLeft == 0) {

			if (resultCountdown == -1) {
				resultCountdown = 32;
				miniGameResult = -1;
				stopSound();
				playSound(9);
			}
		}
		beamX = beamOrigin[0];
		beamY = beamOrigin[1];
		// initBeamGame creates new sprites, so their shared sheet is attached on the first frame.
		if (cursor.sheet == null) {
			cursor.sheet = miniGameSheet;
			ball.sheet = miniGameSheet;
		}
		if (beamDirty && miniGameStarted) {
			segmentCount = 1;
			planPath(beamX, beamY, 6);
		}

		drawGradient(screenGraphics, 50);
		drawGradient(screenGraphics, 52);

		screenGraphics.setColor(0x214d);
		screenGraphics.fillRect(0, 54, 240, 220);
		screenGraphics.setColor(0x4496);
		for (int i = 0; i < 240; i += 22)
			screenGraphics.drawLine(i, 54, i, 273);
		for (int i = 54; i < 274; i += 22)
			screenGraphics.drawLine(0, i, 240, i);

		miniGameSheet.drawFrame(screenGraphics, 11, 120, 149, 0, 0, 0);

		for (int i = 0; i < pieces.length; i++) {
			if ((pieces[i][0] != 0) && (pieces[i][1] != 0))
				miniGameSheet.drawFrame(screenGraphics, pieces[i][2], pieces[i][0], pieces[i][1], 0, 0, 0);
		}

		screenGraphics.setClip(0, 54, 240, 220);

		for (int i = 0; i < segmentCount; i++) {
			if (miniGameTimer % 8 < 2) {
				screenGraphics.setColor(0xff0e00);
			} else {
				if (miniGameTimer % 8 < 4) {
					screenGraphics.setColor(0xff4e00);
				} else {
					if (miniGameTimer % 8 < 6) {
						screenGraphics.setColor(0xff9200);
					} else {
						screenGraphics.setColor(0xff4e00);
					}
				}
			}
			screenGraphics.drawLine(lineCoords[i][0], lineCoords[i][1], lineCoords[i + 1][0], lineCoords[i + 1][1]);
		}

		screenGraphics.setClip(0, 0, 240, 298);
		int x0 = pieces[cursorPiece][0] - 25;
		int y0 = pieces[cursorPiece][1] - 25;
		if (pieces[cursorPiece][0] < 120) {
			x0 += 50;
		}
		if (pieces[cursorPiece][1] < 149) {
			y0 += 50;
		}

		miniGameSheet.drawFrame(screenGraphics, 22, x0, y0, 0, 0, 0);

		if (!cursor.isAnimationDone()) {
			cursor.draw(screenGraphics);
			cursor.update();
		} else placeSprite(cursor, 9, pieces[cursorPiece][0], pieces[cursorPiece][1]);
		if (!ball.isAnimationDone()) {
			ball.draw(screenGraphics);
			ball.update();
		} else {
			blockHitPlaying = false;
			hitBlock = -1;
		}

		updateBlocks();
		drawTimer(1200, 12, false);

		if ((resultCountdown == -1) && miniGameStarted) {
			if (!pieceAreasAdded) {
				// Buttons are added once and rebuilt after each rotation, since pieceAreasAdded is
				// cleared then.
				clearTouchAreas();
				addTouchArea(pieces[0][0] - 12, pieces[0][1] - 12, 24, 24, 51);
				addTouchArea(pieces[1][0] - 12, pieces[1][1] - 12, 24, 24, 52);
				addTouchArea(pieces[2][0] - 12, pieces[2][1] - 12, 24, 24, 53);
				addTouchArea(pieces[3][0] - 12, pieces[3][1] - 12, 24, 24, 54);
				addTouchArea(pieces[4][0] - 12, pieces[4][1] - 12, 24, 24, 55);
				addTouchArea(180, 285, 60, 13, 56);

				pieceAreasAdded = true;
			}

			int value = takeTouchedArea() - 51;
			if ((value >= 0) && (value <= 4)) {
				cursorPiece = value;
				pressedKeys = 0x4020;
				placeSprite(cursor, 9, pieces[cursorPiece][0], pieces[cursorPiece][1]);
			}
			if (value == 5)
				pressedKeys = 0x8000;
			drawSoftKeys(screenGraphics, 50, 67);

			if ((pressedKeys & 0x4020) != 0) {
				pieceAreasAdded = false;
				pieces[cursorPiece][2]++;
				beamDirty = true;
			}

			if (pieces[cursorPiece][2] < 0)
				pieces[cursorPiece][2] += 8;
			else if (pieces[cursorPiece][2] > 7)
				pieces[cursorPiece][2] -= 8;

			if ((pressedKeys & 0x404) != 0) {
				cursorPiece = pieces[cursorPiece][3];
				placeSprite(cursor, 9, pieces[cursorPiece][0], pieces[cursorPiece][1]);
			}

			if ((pressedKeys & 0x900) != 0) {
				cursorPiece = pieces[cursorPiece][4];
				placeSprite(cursor, 9, pieces[cursorPiece][0], pieces[cursorPiece][1]);
			}

			if ((pressedKeys & 0x1010) != 0)
			{
				cursorPiece = pieces[cursorPiece][5];
				placeSprite(cursor, 9, pieces[cursorPiece][0], pieces[cursorPiece][1]);
			}


			if ((pressedKeys & 0x2040) != 0) {
				cursorPiece = pieces[cursorPiece][6];
				placeSprite(cursor, 9, pieces[cursorPiece][0], pieces[cursorPiece][1]);
			}

			if ((pressedKeys & 0x8000) != 0) {
				pauseMinigame();
				return;
			}
		}
		if (!miniGameStarted) {
			updateIntroScreen();
		}
		updateMinigameResult();

	}


	/**
	 * Allocates fresh state for a run. A miniGameLevel above 2 falls back to level 2.
	 */
	private static void initBeamGame() {
		if (miniGameLevel > 2) miniGameLevel = 2;
		savedCamera = camera;
		cursor = new Sprite();
		Sprite.originSprite = new Sprite();
		Sprite.originSprite.x = 0;
		Sprite.originSprite.y = 0;
		ball = new Sprite();

		pieces = new int[5][7];

		blocks = new int[6][6];
		lineCoords = new int[30][2];
		if (miniGameLevel == 0) {
			cursorPiece = 2;
		}
		if (miniGameLevel == 1) {
			cursorPiece = 1;
		}
		if (miniGameLevel == 2) {
			cursorPiece = 2;
		}
		hitBlock = -1;
		pieces[cursorPiece][2] = 1;

		blocksLeft = 0;
		miniGameStarted = false;
		introMessagePhase = true;
		introCountdown = 0;

		beamDirty = true;
		miniGameResult = -1;
		resultCountdown = -1;
		// With difficulty at 0 this gives 1200 ticks, matching the 1200 target passed to
		// drawTimer. Higher difficulty shortens it.
		miniGameTimer = 6000 / (5 + difficulty);
	}

	private static void drawTimer(int target, int factor, boolean raised) {
		int clockY = 34;
		int gaugeY = 40;
		if (raised) {
			clockY = 32;
			gaugeY = 38;
		}

		// factor is ticks per second. With miniGameTimer 1200 and factor 12, the digits read 01:40.
		// Variant 1 is used in the last ten seconds.
		if (((miniGameTimer / (factor * 600) == 0) && (miniGameTimer / (factor * 60) % 10 == 0) && (((miniGameTimer % (factor * 60)) / (factor * 10)) == (0)))) {
			if (((miniGameTimer & 1) == 0) && (target < 0)) return;
			fontNumbers.setPalette(1);
		} else fontNumbers.setPalette(0);

		fontNumbers.drawFrame(screenGraphics, miniGameTimer / (factor * 600), 100, clockY, 0, 0, 0);
		fontNumbers.drawFrame(screenGraphics, (miniGameTimer / (factor * 60) % 10), 110, clockY, 0, 0, 0);
		if (miniGameTimer % factor < factor >> 1) fontNumbers.drawFrame(screenGraphics, 10, 120, clockY, 0, 0, 0);
		fontNumbers.drawFrame(screenGraphics, ((miniGameTimer % (factor * 60)) / (factor * 10)), 130, clockY, 0, 0, 0);
		fontNumbers.drawFrame(screenGraphics, ((miniGameTimer % (factor * 10)) / factor), 140, clockY, 0, 0, 0);

		for (int i = 0; i < 8; i++) {
			if (i < miniGameTimer / (target / 8)) {
				fontNumbers.drawFrame(screenGraphics, 11, 95 + i * 7, gaugeY, 0, 0, 0);
			} else {
				fontNumbers.drawFrame(screenGraphics, 12, 95 + i * 7, gaugeY, 0, 0, 0);
			}
		}
	}

	private static boolean updateMinigameResult() {
		// The banner shows for the last 12 frames of the countdown and flickers every two frames.
		// miniGameResult -1 selects the success style.
		if ((resultCountdown < 12) && (resultCountdown >= 0)) {
			screenGraphics.setClip(0, 0, 240, 298);
			if (miniGameResult == -1) {
				if ((resultCountdown & 3) < 2) {
					screenGraphics.setColor(0x000000);
					screenGraphics.fillRect(0, 132, 240, 34);
					screenGraphics.setColor(0x1c46);
					screenGraphics.drawLine(0, 132, 240, 132);
					screenGraphics.drawLine(0, 165, 240, 165);
					fontHeading.setPalette(0);
				} else {
					screenGraphics.setColor(0x18ff00);
					screenGraphics.fillRect(0, 132, 240, 34);
					screenGraphics.setColor(0xa500);
					screenGraphics.drawLine(0, 132, 240, 132);
					screenGraphics.drawLine(0, 165, 240, 165);
					fontHeading.setPalette(0);
				}
				fontHeading.drawString(screenGraphics, getPageText(2, 119), 120, 149, 240, 3);
			} else {
				if ((resultCountdown & 3) < 2) {
					screenGraphics.setColor(0x000000);
					screenGraphics.fillRect(0, 132, 240, 34);
					screenGraphics.setColor(0x1c46);
					screenGraphics.drawLine(0, 132, 240, 132);
					screenGraphics.drawLine(0, 165, 240, 165);
				} else {
					screenGraphics.setColor(0xff0000);
					screenGraphics.fillRect(0, 132, 240, 34);
					screenGraphics.setColor(0xa50000);
					screenGraphics.drawLine(0, 132, 240, 132);
					screenGraphics.drawLine(0, 165, 240, 165);
				}
				fontHeading.setPalette(0);
				fontHeading.drawString(screenGraphics, getPageText(2, 120), 120, 149, 240, 3);

			}

		}
		if (resultCountdown == 0) {
			// When screenState is 25 on level 0, the level advances and play moves on to screen
			// screenState + 3 without the menu.
			if ((screenState == 25) && (miniGameLevel == 0)) {
				miniGameLevel++;
				releaseResources();
				goToScreen(screenState + 3);
			} else {

				if (!endAreasAdded) {
					pointerX = 0;
					pointerY = 0;
					addTouchArea(0, 285, 40, 13, 7);
					addTouchArea(200, 285, 60, 13, 8);

					endAreasAdded = true;
				}
				resultTouchId = takeTouchedArea();

				softKeyTapped = isPointerIn(0, 285, 40, 13);
				if ((resultTouchId == 7) || ((softKeyTapped))) {
					endAreasAdded = true;
					softKeyTapped = false;
					pressedKeys = 0x10000;
				}
				if (resultTouchId == 8) {
					softKeyTapped = false;
					endAreasAdded = true;
					pressedKeys = 0x8000;
				}
				if (miniGameResult == 1) {
					drawSoftKeys(screenGraphics, 41, 40);
				}
				if ((pressedKeys & 0x10000) != 0) {
					releaseResources();
					goToScreen(screenState + 3);
					return false;
				}
				if (((pressedKeys & 0x8000) != 0) || (miniGameResult == -1)) {
					System.out.println("Restert MINIgame NO");
					restartLevel(miniGameResult == -1);
					return true;
				}

			}
		}
		return false;
	}

	private static void drawMessage(int text) {
		if (text != -1) {
			screenGraphics.setColor(0x393939);
			screenGraphics.fillRect(0, 0, 240, 65);
			screenGraphics.setColor(0xA1A1A1);
			screenGraphics.drawRect(0, 0, 240, 65);
			fontMenu.setPalette(0);
			fontMenu.drawString(screenGraphics, getPageText(2, text), 120, 32, 240, 3);
		}
	}

	private static void releaseResources() {

		endAreasAdded = false;
		softKeysShown = false;
		exitAreaAdded = false;
		bombAreasAdded = false;
		pieceAreasAdded = false;

		miniGameSheet = null;
		fontNumbers = null;

		gridTileMap = null;
		mapData = null;
		gridTileFrames = null;
		tilesetSprite = null;
		gridTileTypes = null;
		// Hands back the sprite initBeamGame took from camera, so the origin sprite stops pointing
		// at the one initBeamGame created.
		if (savedCamera != null) {
			camera = savedCamera;
			Sprite.originSprite = savedCamera;
			savedCamera = null;
		}
		for (int i = 0; i < enemies.length; i++)
			enemies[i] = null;
		arrivalExplosion = null;
		enemySprite = null;
		hitExplosion = null;
		effectSprite = null;
		enemyLanes = null;
		hitBox = null;
		laneEnemyCount = null;
		laneCooldowns = null;
		cursor = null;
		ball = null;

		pieces = null;
		blocks = null;
		lineCoords = null;
		cursorActor = null;
		marker = null;

		enemyData = null;
		pathCache = null;
		gridCells = null;
		regionBuffers = null;
		System.gc();
	}


	private static void pauseMinigame() {
		// The menu clears the touch areas: each game adds its own again on return.
		bombAreasAdded = false;
		exitAreaAdded = false;
		pieceAreasAdded = false;
		pushScreen();
		previousScreenState = screenState;
		screenState = 17;
		setScreenWithState(8, 1);
		dirtyFlags = -1;
	}

	public static void clearMessage() {
		messageTextId = -1;
	}

    private static void drawPlayerHud() {
        screenGraphics.setClip(0, 0, 240, 298);
        ++hudTick;
        // Letterbox states: 1 grows to size 4 and then holds as 2, 3 shrinks to 0, and 4 grows
        // past screenHeight / 8 and then shrinks.
        if (messageBarState != 0) {
            if (messageBarState == 1) {
                ++messageBarSize;
                if (messageBarSize >= 4) {
                    messageBarState = 2;
                }
            }
            if (messageBarState == 3) {
                --messageBarSize;
                if (messageBarSize <= 0) {
                    messageBarState = 0;
                }
                hudDirtyFlags |= 0xffff0000;
            }
            if (messageBarState == 4) {
                ++messageBarSize;
                if (messageBarSize > screenHeight / 8) {
                    messageBarState = 3;
                }
                hudDirtyFlags |= 0xffff0000;
            }
            if (messageBarSize > 0) {
                int barHeight = messageBarSize * 16;
                int barY = screenHeight - (barHeight - 16) / 2;

                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, barY, screenWidth, (barHeight - 16) / 2);

                if (barHeight > 0) {
                    screenGraphics.fillRect(0, 0, screenWidth, barHeight);
                }
                if (messageBarState == 2) {

                    if (messageTextTimer >= 0) {
                        --messageTextTimer;
                    }
                    if (messageTextId != -1 && messageTextTimer >= 0) {
                        fontMenu.setPalette(0);
                        fontMenu.drawString(screenGraphics, getPageText(1, 66), 50, barHeight / 2, screenWidth - 40, 6);
                        spriteSheets[11].drawFrame(screenGraphics, 31, 5, 1, 20);
                    }
                }
            }
        }

        if (hero.type == 18954) {
            SpriteSheet hud = spriteSheets[11];
            --messageTimer;
            if (hudTick % 20 == 0 || hudTick % 21 == 0) {
                hudDirtyFlags |= 0x200000;
            }
            // panel background with grid
            if ((hudDirtyFlags & 0x10000) != 0) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 253, 240, 45);
                screenGraphics.setColor(1184531);
                for (int lineY = 253; lineY < 298; lineY += 8) {
                    screenGraphics.drawLine(0, lineY, 240, lineY);
                }
                for (int lineX = 2; lineX < 240; lineX += 8) {
                    screenGraphics.drawLine(lineX, 253, lineX, 298);
                }
                fontMenu.setPalette(0);
                if (hero.attributes[5] == 1) {
                    hud.drawFrame(screenGraphics, 1, 188, 297, 0, 0, 0);
                } else if (hero.attributes[5] == 2) {
                    if (Sprite.altWeaponIcon) {
                        hud.drawFrame(screenGraphics, 17, 188, 297, 0, 0, 0);
                    } else {
                        hud.drawFrame(screenGraphics, 0, 188, 297, 0, 0, 0);
                    }
                    fontMenu.drawString(screenGraphics, new StringBuffer().append("").append(hero.attributes[13]).toString(), 210, 291, 36);
                } else if (hero.attributes[5] == 4) {
                    hud.drawFrame(screenGraphics, 2, 188, 297, 0, 0, 0);
                    fontMenu.drawString(screenGraphics, new StringBuffer().append("").append(hero.attributes[14]).toString(), 210, 293, 36);
                }
                hud.drawFrame(screenGraphics, 3, 237, 298, 0, 0, 0);
                fontMenu.setPalette(0);
                fontMenu.drawString(screenGraphics, getPageText(2, 29), 12, 264, 36);
            }
            // health bar
            if ((hudDirtyFlags & 0x20000) != 0) {
                int healthWidth;
                if ((healthWidth = hero.health * 96 / 100) == 0 && hero.health > 0) {
                    healthWidth = 1;
                }
                hud.drawFrame(screenGraphics, 8, 30, 268, 0, 0, 0);
                screenGraphics.setClip(30, 268, (healthWidth * 22 >> 4) + 1, 15);
                hud.drawFrame(screenGraphics, 9, 30, 268, 0, 0, 0);
                screenGraphics.setClip(0, 0, 240, 298);
            }
            // second bar, blinking when full
            if ((hudDirtyFlags & 0x200000) != 0) {
                int energyWidth;
                if ((energyWidth = hero.attributes[23] * 96 / 100) == 0 && hero.attributes[23] > 0) {
                    energyWidth = 1;
                }
                if (hudTick % 20 == 0 && hero.attributes[23] == 100) {
                    hud.drawFrame(screenGraphics, 10, 30, 283, 0, 0, 0);
                    hud.drawFrame(screenGraphics, 12, 30, 283, 0, 0, 0);
                } else {
                    hud.drawFrame(screenGraphics, 10, 30, 283, 0, 0, 0);
                    screenGraphics.setClip(30, 283, energyWidth * 22 >> 4, 12);
                    hud.drawFrame(screenGraphics, 11, 30, 283, 0, 0, 0);
                    screenGraphics.setClip(0, 0, 240, 298);
                }
            }
            // boss bars on level 12
            if (levelIndex == 12 && movesLeft != 0 && messageBarState == 0) {
                int secondBar = Sprite.boss.attributes[30] == 1 ? 1 : 0;
                screenGraphics.setColor(0);
                if (secondBar == 0) {
                    screenGraphics.fillRect(0, 0, 240, 11);
                } else {
                    screenGraphics.fillRect(0, 0, 240, 22);
                }
                fontMenu.setPalette(0);
                fontMenu.drawString(screenGraphics, getPageText(2, 30), 3, 0, 20);
                if (secondBar != 0) {
                    fontMenu.drawString(screenGraphics, getPageText(2, 31), 3, 11, 20);
                }
                int bossWidth;
                if ((bossWidth = Sprite.boss.health * 135 / (secondBar != 0 ? 20 : 400)) == 0 && Sprite.boss.health > 0) {
                    bossWidth = 1;
                }
                hud.drawFrame(screenGraphics, 16, 48, 3, 0, 0, 0);
                screenGraphics.setClip(48, 3, bossWidth * 22 >> 4, 5);
                hud.drawFrame(screenGraphics, 15, 48, 3, 0, 0, 0);
                if (secondBar != 0) {
                    int secondWidth;
                    if ((secondWidth = Sprite.boss.attributes[28] * 85 / 20) == 0 && Sprite.boss.attributes[28] > 0) {
                        secondWidth = 1;
                    }
                    screenGraphics.setClip(0, 0, 240, 298);
                    hud.drawFrame(screenGraphics, 14, 41, 14, 0, 0, 0);
                    screenGraphics.setClip(41, 14, secondWidth * 22 >> 4, 5);
                    hud.drawFrame(screenGraphics, 13, 41, 14, 0, 0, 0);
                }
                screenGraphics.setClip(0, 0, 240, 298);
                movesLeft = 0;
            }
            hudDirtyFlags = 0;
            if (hintShown) {
                hudDirtyFlags |= 0x20000;
                hintShown = false;
            }
        } else if (hero.type == 100) {
            SpriteSheet hud;
            (hud = spriteSheets[19]).drawFrame(screenGraphics, 0, frameTick % 22, 64, 298, 0, 0, 0);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(22, 287, 148, 11);
            screenGraphics.setClip(22, 287, 148 * hero.health / 100, 11);
            hud.drawFrame(screenGraphics, 1, frameTick % 7, 13, 298, 0, 0, 0);
            screenGraphics.setClip(0, 0, 240, 298);
            hud.drawFrame(screenGraphics, 0, 0, 298, 0, 0, 0);
            fontMenu.setPalette(0);
            fontMenu.drawString(screenGraphics, Integer.toString(hero.health), 209, 307, 17);
            hud.drawFrame(screenGraphics, 33, 240, 298, 0, 0, 0);
        } else if (hero.type == 123) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(22, 287, 148, 11);
            SpriteSheet hud;
            (hud = spriteSheets[19]).drawFrame(screenGraphics, 20, 0, 298, 0, 0, 0);
            if (hero.health > 0) {
                hud.drawFrame(screenGraphics, 26 - hero.health / 20, 0, 298, 0, 0, 0);
            }
            int speedIcon = hero.maxSpeed == 3200 ? 0 : hero.maxSpeed == 2800 ? 2 : 3;
            hud.drawFrame(screenGraphics, 26 + speedIcon, 18, 298, 0, 0, 0);
            fontMenu.setPalette(0);
            fontMenu.drawString(screenGraphics, Integer.toString(hero.health), 85, 309, 17);
            if (Sprite.rival != null && Sprite.rivalActive) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 11);
                fontMenu.setPalette(0);
                fontMenu.drawString(screenGraphics, getPageText(2, 30), 3, 0, 20);
                int rivalWidth = Sprite.rival.health * 135 / 100;
                hud.drawFrame(screenGraphics, 32, 48, 3, 0, 0, 0);
                screenGraphics.setClip(48, 3, rivalWidth * 22 >> 4, 5);
                hud.drawFrame(screenGraphics, 31, 48, 3, 0, 0, 0);
                screenGraphics.setClip(0, 0, 240, 298);
            }
            hud.drawFrame(screenGraphics, 33, 240, 298, 0, 0, 0);
        }
        // 15 second countdown
        if (hero.type == 123 && Sprite.rivalState == 0 && Sprite.rivalActive) {
            int secondsLeft;
            if ((secondsLeft = 15 - (int) (System.currentTimeMillis() - lastTimeMillis - pausedMillis) / 1000) > 0) {
                fontMenu.setPalette(0);
                fontMenu.drawString(screenGraphics, new StringBuffer().append("").append(secondsLeft).toString(), 123, 16, 17);
                return;
            }
            hero.setState(6);
        }
    }

    private static void drawTile(Graphics graphics, int index, int x, int y) {
        // Indexes outside 0..tileCount draw nothing.
        if (index >= 0 && index <= tileCount) {
            int tile;
            // in level types 0, 1, 3 and 5 the top bit of a tile is a transform flag
            if (levelType != 3 && levelType != 0 && levelType != 1 && levelType != 5) {
                tile = tileMap[index] & 0xff;
            } else {
                tile = tileMap[index] & 0x7f;
            }
            if (tile >= 0 && tile != 255) {
                int transform = 0;
                if ((levelType == 3 || levelType == 0 || levelType == 1 || levelType == 5) && (tileMap[index] & 0x80) != 0) {
                    transform = 1;
                }
                // A tileIds entry of -1 also draws nothing.
                if (tileIds[tile] != -1) {
                    tileSheet.drawFrame(graphics, tileIds[tile], x, y, transform);
                }
            }
        }
    }

    private static void updateClip() {
        int top = 0;
        int width = screenWidth;
        int height = screenHeight - 6;
        if (scriptRunning && letterboxState == 0) {
            top = 72;
            if (72 + height > 226) {
                height = 154;
            }
        }
        if (messageBarSize > 0) {
            if (clipY < messageBarSize * 8) {
                clipY = messageBarSize * 8;
            }
            if (clipY + clipHeight > screenHeight - messageBarSize * 8) {
                clipHeight = screenHeight - messageBarSize * 8 - clipY;
            }
        }
        clipX = 0;
        clipY = top;
        clipWidth = width;
        clipHeight = height;
    }

    private static void drawWorld() {
        // Camera offsets are zero or negative. The limit is the map size minus one view, shifted
        // to fixed point. The view is 176 * 16 / 22 = 128 world pixels wide, so tileCols 40 gives
        // -(640 - 128) << 8 = -131072.
        int minX = -(tileCols * 16 - (screenWidth << 4) / 22 << 8);
        // With screenHeight 185 the view is 134 world pixels high, because the division truncates.
        int minY = -(tileRows * 16 - (screenHeight << 4) / 22 << 8);
        if (scriptRunning) {
            camera.x = panX;
            camera.y = panY;
        } else {
            if (scrollX > 0) {
                scrollX = 0;
            }
            if (scrollX < minX) {
                scrollX = minX;
            }
            if (scrollY > 0) {
                scrollY = 0;
            }
            if (scrollY < minY) {
                scrollY = minY;
            }
            // ease the camera towards its target
            if (hero.type != 100 && hero.type != 123) {
                camera.x = 3 * camera.x + scrollX >> 2;
                camera.y = 3 * camera.y + scrollY >> 2;
            } else if (hero.cameraLag) {
                camera.x = 3 * camera.x + scrollX >> 2;
                camera.y = 3 * camera.y + scrollY >> 2;
            } else {
                camera.x = camera.x + scrollX >> 1;
                camera.y = camera.y + scrollY >> 1;
            }
            // screen shake
            if (scrollOffsetX > 0) {
                camera.x += scrollOffsetX % 4 == 0 ? scrollOffsetX << 7 : -(scrollOffsetX << 7);
                scrollOffsetX -= 2;
            }
            if (scrollOffsetY > 0) {
                camera.y += scrollOffsetY % 4 == 0 ? scrollOffsetY << 7 : -(scrollOffsetY << 7);
                scrollOffsetY -= 2;
            }
        }
        // snap the camera to whole screen pixels
        camera.x = camera.x * 22 >> 4;
        camera.x &= ~0xff;
        camera.x = (camera.x << 4) / 22;
        camera.y = camera.y * 22 >> 4;
        camera.y &= ~0xff;
        camera.y = (camera.y << 4) / 22;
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
        camera.viewBounds[2] = -camera.x + ((screenWidth << 4) / 22 << 8);
        camera.viewBounds[3] = -camera.y + ((screenHeight << 4) / 22 << 8);
        camera.attributes[0] = hero.x - ((screenWidth << 4) / 22 << 8);
        camera.attributes[1] = hero.y - ((screenHeight << 4) / 22 << 7);
        camera.attributes[2] = hero.x + ((screenWidth << 4) / 22 << 8);
        camera.attributes[3] = hero.y + ((screenHeight << 4) / 22 << 7);
        cameraMoved = camera.x >> 8 != -drawnScrollX || camera.y >> 8 != -drawnScrollY;
        if (!scriptRunning || levelType != 3 && levelType != 4 && levelType != 5) {
            if (cameraMoved) {
                for (int i = 0; i < activeObjectCount; i++) {
                    activeObjects[i].updateScreenPosition();
                }
            }
            if (cameraMoved) {
                for (int i = 0; i < 96; i++) {
                    Sprite sprite;
                    if ((sprite = tileObjects[i]) != null) {
                        sprite.updateScreenPosition();
                    }
                }
            }
            for (int i = 0; i < activeActorCount; i++) {
                activeActors[i].updateScreenPosition();
            }
        }
        scrollMap(-(camera.x >> 8), -(camera.y >> 8) - (cameraOffsetY >> 8));
        drawMap();
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (levelIndex == 6) {
            paintSlots(screenGraphics);
        }
        // A flash fills the view white and returns early. Sprites, the alarm and the fade are
        // skipped, and overlayPhase does not advance on these frames.
        if (flashTicks > 0) {
            flashTicks--;
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(clipX, clipY, clipWidth, clipHeight);
            return;
        }
        if (!scriptRunning || levelType != 3 && levelType != 4 && levelType != 5) {
            for (int i = 0; i < activeObjectCount; i++) {
                Sprite sprite;
                if ((sprite = activeObjects[i]).isVisible(4)) {
                    sprite.draw(screenGraphics);
                }
            }
            for (int i = 0; i < 96; i++) {
                Sprite sprite;
                if ((sprite = tileObjects[i]) != null && ((sprite.flags & 0x80000000) != 0 || sprite.isVisible(4))
                        && (!scriptRunning || scriptInBackground)) {
                    sprite.draw(screenGraphics);
                }
            }
            // actors are drawn layer by layer
            for (int layer = 1; layer <= 4; layer++) {
                for (int i = 0; i < activeActorCount; i++) {
                    Sprite sprite;
                    if ((sprite = activeActors[i]).layer == layer && ((sprite.flags & 0x80000000) != 0 || sprite.isVisible(4))
                            && (!Sprite.drawOverFade || sprite.type != 18954 && sprite.type != 19211 && sprite.type != 7
                                    && sprite.type != 8 && sprite.type != 19224)) {
                        sprite.draw(screenGraphics);
                    }
                }
            }
        }
        if (scriptRunning) {
            drawActors();
        }
        if (alarmTimer > 0) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, screenWidth, 20);
            fontHeading.setPalette(0);
            fontHeading.drawString(screenGraphics, new StringBuffer().append(alarmTimer / 10).append("").toString(), screenWidth / 2, 10, 3);
            if (alarmTimer % 2 == 0) {
                screenGraphics.setColor(16711680);
                screenGraphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
                screenGraphics.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
            }
        }
        if (overlayPhase != 0) {
            drawFade();
        }
    }

    private static void drawFade() {
        int lineY = (camera.y >> 8) % 8;
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        // the line spacing gets denser with each step
        if (absValue(overlayPhase) == 1) {
            for (; lineY < screenHeight; lineY += 8) {
                screenGraphics.setColor(9252911);
                screenGraphics.drawLine(0, lineY, screenWidth, lineY);
            }
        } else if (absValue(overlayPhase) == 2) {
            for (; lineY < screenHeight; lineY += 4) {
                screenGraphics.setColor(7675227);
                screenGraphics.drawLine(0, lineY, screenWidth, lineY);
            }
        } else if (absValue(overlayPhase) == 3) {
            for (; lineY < screenHeight; lineY += 2) {
                screenGraphics.setColor(7675227);
                screenGraphics.drawLine(0, lineY, screenWidth, lineY);
            }
        } else if (absValue(overlayPhase) == 4) {
            for (; lineY < screenHeight; lineY += 2) {
                screenGraphics.setColor(9448516);
                screenGraphics.drawLine(0, lineY, screenWidth, lineY);
            }
        } else if (overlayPhase > 4) {
            for (; lineY < screenHeight; lineY += 2) {
                screenGraphics.setColor(13717251);
                screenGraphics.drawLine(0, lineY, screenWidth, lineY);
            }
        }
        if (Sprite.drawOverFade) {
            for (int layer = 2; layer <= 3; layer++) {
                for (int i = 0; i < activeActorCount; i++) {
                    Sprite sprite;
                    if ((sprite = activeActors[i]).layer == layer && ((sprite.flags & 0x80000000) != 0 || sprite.isVisible(4))
                            && (sprite.type == 18954 || sprite.type == 19211 || sprite.type == 19224
                                    || sprite.type == 1042 || sprite.type == 7 || sprite.type == 8)) {
                        sprite.draw(screenGraphics);
                    }
                }
            }
        }
        overlayPhase++;
        if (overlayPhase == 0) {
            hudDirtyFlags = -1;
        }
    }

    private static void accessSaveData(boolean save) {
        RecordStore store = null;
        try {
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore("DIEH", true))
                    .enumerateRecords(null, null, false);
            if (save) {
                // Layout: 0 sound, 3 vibration, 4..7 an int written as 0, 8 mode, 9 level, 10
                // stage, 11 option, 12..63 thirteen 4-byte scores, 64..76 thirteen flags. The rest
                // stays zero. Loading reads at these fixed offsets, so writeIntLe must advance by
                // four.
                byte[] data = new byte[168];
                data[0] = soundEnabled ? (byte) 1 : (byte) 0;
                data[3] = sfxEnabled ? (byte) 1 : (byte) 0;
                int offset = writeIntLe(data, 4, 0);
                data[offset++] = (byte) openLevels;
                data[offset++] = (byte) levelIndex;
                data[offset++] = (byte) unlockedLevels;
                data[offset++] = (byte) difficulty;
                for (int i = 0; i < 13; i++) {
                    offset = writeIntLe(data, offset, bestScores[i]);
                }
                for (int i = 0; i < 13; i++) {
                    data[offset++] = bestRanks[i];
                }
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else if (enumeration.hasNextElement()) {
                byte[] record = store.getRecord(enumeration.nextRecordId());
                soundEnabled = record[0] != 0;
                sfxEnabled = record[3] != 0;
                openLevels = record[8] & 0xff;
                levelIndex = record[9] & 0xff;
                unlockedLevels = record[10] & 0xff;
                difficulty = record[11] & 0xff;
                levelType = levelTypes[levelIndex];
                int offset = 12;
                for (int i = 0; i < 13; i++) {
                    bestScores[i] = readInt(record, offset);
                    offset += 4;
                }
                for (int i = 0; i < 13; i++) {
                    bestRanks[i] = record[offset++];
                }
            }
            enumeration.destroy();
        } catch (Exception e) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        System.gc();
    }

    // Level parsing, actor registration, scene setup and the stepwise level loader.

    public static void registerActor(Sprite actor) {
        if (parsingLevel) {
            // The spawn id is taken before the skip check, so a skipped record still uses up its
            // index. Ids follow record order, since parseLevelData resets nextSpawnId to 0, and
            // stay the same each time the same level is parsed again.
            actor.spawnId = nextSpawnId++;
            // Actors whose spawn id was recorded as removed are not registered again.
            for (int i = 0; i < savedRemovedCount; i++) {
                if (actor.spawnId == savedRemovedIds[i]) {
                    return;
                }
            }
        } else {
            actor.spawnId = -1;
        }
        if (actor.layer == -1) {
            if (activeObjectCount < 48) {
                activeObjects[activeObjectCount] = actor;
                activeObjectCount++;
                return;
            }
        } else {
            if (actor.layer == 0) {
                // Ring buffer: the oldest entry is overwritten once it is full.
                tileObjects[tileObjectIndex % 96] = actor;
                tileObjectIndex++;
                return;
            }
            if (activeActorCount < 500) {
                activeActors[activeActorCount] = actor;
                activeActorCount++;
                if ((actor.type & 0x100) != 0) {
                    flaggedActors[flaggedActorCount] = actor;
                    flaggedActorCount++;
                }
                if (parsingLevel) {
                    if (actor.type == 1044) {
                        chestActors[chestActorCount] = actor;
                        chestActorCount++;
                    }
                    if (actor.type == 1045) {
                        doorActors[doorActorCount] = actor;
                        doorActorCount++;
                    }
                    if (actor.type == 1046) {
                        explosionSprites[explosionSpriteCount] = actor;
                        explosionSpriteCount++;
                    }
                    if (actor.type == 25) {
                        bossSprites[bossSpriteCount] = actor;
                        bossSpriteCount++;
                    }
                    if (actor.type == 1076) {
                        platformActors[platformActorCount] = actor;
                        platformActorCount++;
                    }
                    if (actor.type == 1050) {
                        effectSprites[effectSpriteCount] = actor;
                        effectSpriteCount++;
                    }
                    if (actor.type == 101) {
                        enemyActors[enemyCount] = actor;
                        enemyCount++;
                    }
                    if (actor.type == 120) {
                        bulletActors[bulletCount] = actor;
                        bulletCount++;
                    }
                    if (actor.type == 110) {
                        bonusTotal++;
                    }
                    if (actor.type == 118) {
                        levelHits++;
                    }
                }
            }
        }
    }

    public static void markRemoved(Sprite actor) {
        if (actor == null) {
            return;
        }
        // The id is recorded only while removeQueue has room. The 0x80000 flag and removalPending
        // are set either way.
        if (actor.spawnId != -1 && removeTail < removeQueue.length) {
            removeQueue[removeTail++] = actor.spawnId;
        }
        actor.flags |= 0x80000;
        removalPending = true;
    }

    // ------------------------------------------------------------------ state init

    private static void resetState(int mode) {
        scrollOffsetX = 0;
        scrollOffsetY = 0;
        messageTextId = -1;
        if ((mode & 1) != 0) {
            resetLevelVars();
            clearActorLists();
        }
        if ((mode & 2) != 0) {
            levelBonus = 0;
            levelShots = 0;
            bonusFound = 0;
            bonusTotal = 0;
            healthLeft = 0;
            cameraFlag = 0;
            // Mode 0xff sets every bit but keeps retryCount.
            if (mode != 0xff) retryCount = 0;
            parseLevelData();
        }
        if ((mode & 4) != 0 || (mode & 8) != 0) {
            lockInput(2);
            drawnScrollX = -1;
            drawnScrollY = -1;
            paintFailed = true;
            screenState = 16;
            stopSound();
            Sprite.globalTimer = 0;
            lastTimeMillis = System.currentTimeMillis();
            pausedMillis = 0L;
            Sprite.hidden = false;
            elapsedTime = lastTimeMillis = System.currentTimeMillis();
            boostCount = 0;
        }
        if ((mode & 4) != 0) {
            int song;
            switch (levelType) {
                case 0:
                    song = 2;
                    break;
                case 3:
                case 4:
                    song = 4;
                    break;
                case 1:
                    song = 3;
                    break;
                case 5:
                    song = 5;
                    break;
                default:
                    song = 1;
                    break;
            }
            playSound(song);
        }
        alarmTimer = 0;
        if (levelIndex == 6) {
            resetSlots();
        }
        if (levelIndex == 12) {
            Sprite.boss.sheet.setPalette(0);
        }
    }

    private static void clearLevel() {
        if (camera != null) {
            camera.x = 0;
            camera.y = 0;
        }
        scrollX = 0;
        scrollY = 0;
        tileIds = null;
        tileMap = null;
        tileImages = null;
        scriptData = null;
        levelRecords = null;
        clearPage(3);
        loadedLevel = -1;
        // resetLevelVars runs only when the level changes. Restarting the same level keeps
        // savedSpawnX/savedSpawnY, the removed and skipped ids and checkpointCommand, so the next
        // parse can start from the saved position.
        if (savedCheckpoint != levelIndex) {
            resetLevelVars();
        }
        System.gc();
        clearActorLists();
    }

    private static void clearActorLists() {
        int i;
        if (activeObjects != null) {
            for (i = 0; i < 48; i++) activeObjects[i] = null;
        }
        activeObjectCount = 0;

        if (tileObjects != null) {
            for (i = 0; i < 96; i++) tileObjects[i] = null;
        }
        tileObjectIndex = 0;

        if (activeActors != null) {
            for (i = 0; i < 500; i++) activeActors[i] = null;
        }
        activeActorCount = 0;

        if (effectSprites != null) {
            for (i = 0; i < 8; i++) effectSprites[i] = null;
        }
        effectSpriteCount = 0;

        if (enemyActors != null) {
            for (i = 0; i < 200; i++) enemyActors[i] = null;
        }
        enemyCount = 0;

        if (bulletActors != null) {
            for (i = 0; i < 200; i++) bulletActors[i] = null;
        }
        bulletCount = 0;

        if (bossSprites != null) {
            for (i = 0; i < 8; i++) bossSprites[i] = null;
        }
        bossSpriteCount = 0;

        if (platformActors != null) {
            for (i = 0; i < 10; i++) platformActors[i] = null;
        }
        platformActorCount = 0;

        Sprite.cachedSprite = null;
        Sprite.linkedSprite = null;
        Sprite.pendingSprite = null;
        Sprite.trackedSprite = null;
        Sprite.attachedSprite = null;
        Sprite.heldSprite = null;
        Sprite.anchorSprite = null;
        Sprite.spawnerSprite = null;
        Sprite.ownerSprite = null;
        Sprite.partnerSprite = null;
        Sprite.sourceSprite = null;
        if (flaggedActors != null) {
            for (i = 0; i < 192; i++) flaggedActors[i] = null;
        }
        flaggedActorCount = 0;

        if (chestActors != null) {
            for (i = 0; i < 16; i++) chestActors[i] = null;
        }
        chestActorCount = 0;

        if (doorActors != null) {
            for (i = 0; i < 8; i++) doorActors[i] = null;
        }
        doorActorCount = 0;

        if (explosionSprites != null) {
            for (i = 0; i < 16; i++) explosionSprites[i] = null;
        }
        explosionSpriteCount = 0;

        if (decorSprites != null) {
            for (i = 0; i < 20; i++) decorSprites[i] = null;
        }

        resetCounters();
    }

    private static void resetCounters() {
        gameOverStage = 0;
        messageTextTimer = -1;
        frameMultiplier = 1;
        messageBarSize = 0;
        messageBarState = 0;
        hudTick = -1;
        drawnScrollX = -1;
        drawnScrollY = -1;
        lastActionD = -1;
        lastActionC = -1;
        scriptRunning = false;
        dialogTextId = -1;
        dialogFrame = -1;
        dialogSide = -1;
        messageTextId = -1;
        bonusShown = false;
        bonusCollected = false;
        bonusExpired = false;
        overlayPhase = 0;
        drawnFirstCol = -1;
        targetObject = null;
        System.gc();
    }

    // Runs one step of level loading per call and draws the progress bar.
    private static void loadStep() {
        if (stateFrame == 1) {
            stopSound();
        }
        drawLoading(false, stateFrame);
        int i = (120 * stateFrame) / 72;
        screenGraphics.setColor(15003129);
        screenGraphics.fillRect(120 - i, 239, i << 1, 6);
        screenGraphics.setColor(5995903);
        screenGraphics.drawRect(120 - i, 239, i << 1, 6);
        // While dirtyFlags is nonzero the call only draws and clears it, and the step number
        // stays the same. Its initial value is -1, so the first call only draws.
        if (dirtyFlags != 0) {
            dirtyFlags = 0;
        } else {
            stateFrame++;
            if (stateFrame == 2) {
                unloadResources(true);
            } else if (stateFrame == 3) {
                fontMenu.setFrameRange(0, 16, 25, -1);
                loadSounds(false);
            } else if (stateFrame == 4) {
                spriteSheets = new SpriteSheet[31];
                loadResource("/s2", false);
            } else if (stateFrame >= 5 && stateFrame <= 35) {
                int idx = stateFrame - 5;
                if ((actorFlagMask[idx] & (1 << levelType)) != 0) {
                    spriteSheets[idx] = new SpriteSheet();
                    spriteSheets[idx].load(readEntry(idx), 0);
                    clearEntry(idx);
                }
            } else if (stateFrame == 36) {
                if (spriteSheets[1] != null) {
                    if (levelType == 0) {
                        SpriteSheet ss = spriteSheets[1];
                        for (int j = 0; j < ss.counts[94]; j++) {
                            ss.frameData[5 * (ss.frameOffsets[94] + j) + 1] = 1;
                        }
                    }
                    for (int k = 0; k < 9; k++) {
                        spriteSheets[1].setFrameData(k, readEntry(31 + k));
                    }
                }
                closeResource();
            } else if (stateFrame >= 37 && stateFrame <= 67) {
                int sheetIndex = stateFrame - 37;
                if (spriteSheets[sheetIndex] != null) {
                    if (sheetIndex == 0 && levelType != 3 && levelType != 4 && levelType != 5) {
                        spriteSheets[sheetIndex].setFrameRange(0, 0, -1, -1);
                    } else if (sheetIndex == 15 && levelIndex == 8) {
                        spriteSheets[sheetIndex].setFrameRange(2, 0, -1, -1);
                        spriteSheets[sheetIndex].setFrameRange(0, 0, -1, 2);
                        spriteSheets[sheetIndex].setFrameRange(1, 10, -1, 2);
                    } else if (sheetIndex == 16 && levelIndex == 8) {
                        spriteSheets[sheetIndex].setFrameRange(5, 0, -1, -1);
                        for (int l = 6; l < 8; l++) {
                            spriteSheets[sheetIndex].setFrameRange(l, 0, 8, 5);
                            spriteSheets[sheetIndex].setFrameRange(l, 9, -1, -1);
                        }
                        for (int i1 = 8; i1 < 10; i1++) {
                            spriteSheets[sheetIndex].setFrameRange(i1, 0, 8, 5);
                        }
                        for (int j1 = 0; j1 < 5; j1++) {
                            spriteSheets[sheetIndex].setFrameRange(j1, 0, -1, j1 + 5);
                        }
                    } else if (sheetIndex == 17 && levelIndex == 8) {
                        spriteSheets[sheetIndex].setFrameRange(1, 0, -1, -1);
                        spriteSheets[sheetIndex].setFrameRange(0, 0, -1, 1);
                    } else if (sheetIndex == 23 && levelIndex == 8) {
                        spriteSheets[sheetIndex].setFrameRange(2, 0, -1, -1);
                        spriteSheets[sheetIndex].setFrameRange(0, 0, -1, 2);
                    } else if (sheetIndex == 25 && levelIndex == 8) {
                        for (int k1 = 1; k1 < spriteSheets[sheetIndex].palettes[0].length; k1++) {
                            spriteSheets[sheetIndex].palettes[0][k1] =
                                    spriteSheets[sheetIndex].palettes[0][k1] << 8 & ~0xffffff | 0xffffaf;
                        }
                    } else if ((sheetIndex != 20 || levelIndex != 8) && (sheetIndex != 11 || levelType != 3 && levelType != 4 && levelType != 5)) {
                        if (sheetIndex == 19) {
                            if (levelIndex != 11) {
                                spriteSheets[sheetIndex].setFrameRange(0, 0, 6, -1);
                            }
                        } else if (sheetIndex != 5 && sheetIndex != 9 && sheetIndex != 10 && sheetIndex != 12 && sheetIndex != 29 && sheetIndex != 25 && sheetIndex != 17
                                && sheetIndex != 24 && sheetIndex != 19) {
                            spriteSheets[sheetIndex].setFrameRange(0, 0, -1, -1);
                            if (sheetIndex == 15) {
                                spriteSheets[sheetIndex].setFrameRange(1, 10, -1, 0);
                            }
                            if (sheetIndex == 20) {
                                spriteSheets[sheetIndex].setFrameRange(1, 4, -1, 0);
                            }
                            if ((sheetIndex == 23 || sheetIndex == 28) && (sheetIndex != 23 || levelIndex == 11)) {
                                spriteSheets[sheetIndex].setFrameRange(1, 0, -1, -1);
                            }
                            if (sheetIndex == 16) {
                                for (int l1 = 1; l1 < 3; l1++) {
                                    spriteSheets[sheetIndex].setFrameRange(l1, 0, 8, 0);
                                    spriteSheets[sheetIndex].setFrameRange(l1, 9, -1, -1);
                                }
                                for (int i2 = 3; i2 < 5; i2++) {
                                    spriteSheets[sheetIndex].setFrameRange(i2, 0, 8, 0);
                                }
                            }
                            spriteSheets[sheetIndex].setPalette(0);
                            // Sheets 15, 16 and 20 keep their state without a release after
                            // setPalette(0).
                            if (sheetIndex != 15 && sheetIndex != 20 && sheetIndex != 16) {
                                spriteSheets[sheetIndex].release();
                            }
                        }
                    }
                    System.gc();
                }
            } else if (stateFrame == 68) {
                tileValues = levelFiles[levelType];
                activeObjects = new Sprite[48];
                tileObjects = new Sprite[96];
                activeActors = new Sprite[500];
                bossSprites = new Sprite[8];
                platformActors = new Sprite[10];
                effectSprites = new Sprite[8];
                if (levelType == 3 || levelType == 4 || levelType == 5) {
                    enemyActors = new Sprite[200];
                    bulletActors = new Sprite[200];
                }
                flaggedActors = new Sprite[192];
                chestActors = new Sprite[16];
                doorActors = new Sprite[8];
                explosionSprites = new Sprite[16];
                camera = new Sprite();
                Sprite.originSprite = camera;
                if (levelType == 0) {
                    hero = new Sprite(18954, 0, 0, 0, null);
                } else if (levelType == 3 || levelType == 4) {
                    hero = new Sprite(100, 15, 0, 0, null);
                } else if (levelType == 5) {
                    hero = new Sprite(123, 23, 0, 0, null);
                } else if (levelType == 1) {
                    hero = new Sprite(18954, 0, 0, 0, null);
                } else if (levelType == 2) {
                    hero = new Sprite(18954, 0, 0, 0, null);
                }
                Sprite.playerRef = hero;
                System.gc();
            } else if (stateFrame == 69) {
                // The level is loaded before the tileset because buildTileImages needs tileIds.
                loadLevel(levelIndex);
            } else if (stateFrame == 70) {
                loadTileset();
                if (!hasTileset && levelType == 3 && levelIndex == 8) {
                    tileSheet.setPalette(1);
                }
            } else if (stateFrame == 71) {
                resetState(3);
                accessSaveData(true);
                lockInput(2);
                System.gc();
            } else if (stateFrame == 72) {
                screenState = 29;
                touchGridX = 0;
                paginateText(3, 0, 214, 54);
            }
        }
    }

    private static void loadLevel(int level) {
        loadedLevel = level;
        System.gc();
        // Each archive holds 13 entries per field, one per level: /l0b has records at level,
        // scripts at 13 + level and page data at 26 + level and 39 + level.
        loadResource("/l0b", false);
        levelRecords = readEntry(0 + level);
        scriptData = readEntry(13 + level);
        storePage(3, readEntry(26 + level), readEntry(39 + level));
        closeResource();
        loadResource("/l0a", false);
        byte[] header = readEntry(0 + level);
        tileMap = readEntry(13 + level);
        closeResource();
        tileCols = readShort(header, 0);
        tileRows = readShort(header, 2);
        tileCount = tileCols * tileRows;
        tileMap = decompressRle(tileMap, tileCount);
        tileIds = new short[header[4] & 0xFF];
        int n = 0;
        for (int j = 5; n < tileIds.length; j += 2) {
            tileIds[n] = readShort(header, j);
            n++;
        }
        System.gc();
        camera.x = 0;
        camera.y = 0;
        if (levelIndex == 6) {
            loadLightmasks();
        } else {
            releaseLightmasks();
        }
    }

    // Run-length decoding: a control byte with bit 7 set is followed by that many
    // literal bytes, otherwise the next byte is repeated (control & 0x7F) times.
    private static byte[] decompressRle(byte[] data, int size) {
        byte[] out = new byte[size];
        int len = data.length;
        int i = 0;
        int j = 0;
        while (i < len) {
            int b = data[i++] & 0xFF;
            if ((b & 0x80) != 0) {
                int literalCount = b & 0x7F;
                while (literalCount-- > 0) {
                    out[j++] = data[i++];
                }
            } else {
                int runLength = b & 0x7F;
                byte val = data[i++];
                while (runLength-- > 0) {
                    out[j++] = val;
                }
            }
        }
        return out;
    }

    private static void loadTileset() {
        loadResource(new StringBuffer().append("/t").append(levelType).toString(), false);
        tileSheet = new SpriteSheet();
        tileSheet.load(readEntry(0), 0);
        // Without a tileset the sheet is kept as tileSheet and no tile images are built.
        if (hasTileset) {
            if (levelIndex == 2 || levelIndex == 5) {
                tileSheet.setPalette(1);
            }
            if (levelType == 3 && levelIndex == 8) {
                tileSheet.setPalette(1);
            }
            buildTileImages();
        }
        closeResource();
    }

    private static void buildTileImages() {
        tileImages = new Image[tileIds.length];
        for (int i = 0; i < tileIds.length; i++) {
            if (tileIds[i] >= 0) {
                tileImages[i] = tileSheet.getImage(tileIds[i]);
            }
        }
        tileSheet = null;
        System.gc();
    }

    // Each record: a count byte, then that many little-endian 16-bit values
    // (type, x, y and up to 14 parameters).
    private static void parseLevelData() {
        levelHits = 0;
        nextSpawnId = 0;
        parsingLevel = true;
        int pos = 0;
        int[] values = new int[17];
        int[] params = new int[14];
        byte[] data = levelRecords;
        levelRecordCount = 0;
        while (pos < data.length) {
            for (int i = 0; i < 17; i++) values[i] = 0;
            int count = data[pos++] & 0xFF;
            for (int i = 0; i < count; i++) {
                values[i] = (short) (((data[pos++] & 0xFF)) + (((data[pos++] & 0xFF)) << 8));
            }
            int type = values[0];
            int px = values[1];
            int py = values[2];
            for (int i = 0; i < 14; i++) params[i] = values[i + 3];
            int spriteType = -1;
            int spriteParam = -1;
            if (type != 0 && type != 41 && type != 64) {
                // A tileFlags entry keeps the sprite type in bits 8..23 and the parameter in the
                // low byte. 255 means no parameter (-1), and 254 means the world's base from
                // getSpriteBase (6, 7 or 8).
                spriteType = (tileFlags[type] >> 8) & 0xFFFF;
                spriteParam = tileFlags[type] & 0xFF;
                if (spriteParam == 255) {
                    spriteParam = -1;
                } else if (spriteParam == 254) {
                    spriteParam = getSpriteBase();
                }
            } else {
                levelRecordCount = 1;
                if (savedSpawnX == -1 && savedSpawnY == -1) {
                    savedSpawnX = px << 8;
                    savedSpawnY = py << 8;
                    savedFacing = params[0] != 0;
                }
                registerActor(hero);
                if (type == 41) {
                    hero.init(100, savedSpawnX, savedSpawnY, savedFacing, params[0]);
                    updateCamera(false);
                    camera.x = scrollX;
                    camera.y = scrollY;
                } else if (type == 64) {
                    hero.init(123, savedSpawnX, savedSpawnY, savedFacing, params[0]);
                    updateCamera(false);
                    camera.x = scrollX;
                    camera.y = scrollY;
                } else {
                    hero.init(18954, savedSpawnX, savedSpawnY, savedFacing, params[1]);
                    updateCamera(false);
                    camera.x = scrollX;
                    camera.y = scrollY;
                }
                drawnScrollX = -1;
                drawnScrollY = -1;
            }
            if (spriteType >= 0) {
                new Sprite(spriteType, spriteParam, px, py, params);
            }
        }
        parsingLevel = false;
        restoreSpriteState();
        if (checkpointCommand != 0) {
            handleCommand(checkpointCommand, 1);
        }
        System.gc();
    }

    public static int getSpriteBase() {
        if (levelType == 0) return 6;
        if (levelType == 1) return 7;
        return 8;
    }

    private static void resetLevelVars() {
        savedSpawnX = -1;
        savedSpawnY = -1;
        savedFacing = false;
        checkpointCommand = 0;
        savedObjectStates = null;
        removeTail = 0;
        savedObjectCount = 0;
        savedRemovedCount = 0;
        checkpointData[0] = 0;
    }

    private static void saveSpriteState() {
        savedCheckpoint = levelIndex;
        savedObjectCount = 0;
        savedObjectStates = new int[500][];
        System.gc();
        for (int i = 0; i < activeObjectCount; i++) {
            if ((activeObjects[i].type == 19211 && (activeObjects[i].state == 3 || activeObjects[i].state == 2 || activeObjects[i].state == 13) || activeObjects[i].type != 19211) && activeObjects[i].type != 18954 && activeObjects[i].type != 1042 && activeObjects[i].type != 1053) {
                savedObjectStates[savedObjectCount] = activeObjects[i].saveState();
                savedObjectCount++;
            }
        }
        for (int i = 0; i < removeTail; i++) {
            savedRemovedIds[i] = removeQueue[i];
        }
        savedRemovedCount = removeTail;
        savedFrameTick = frameTick;
    }

    private static void restoreSpriteState() {
        if (savedCheckpoint != levelIndex) {
            return;
        }
        for (int i = 0; i < savedRemovedCount; i++) {
            removeQueue[i] = savedRemovedIds[i];
        }
        removeTail = savedRemovedCount;
        for (int i = 0; i < activeObjectCount; i++) {
            for (int j = 0; j < savedObjectCount; j++) {
                if (savedObjectStates[j][0] == activeObjects[i].spawnId) {
                    activeObjects[i].restoreState(savedObjectStates[j]);
                }
            }
        }
        frameTick = savedFrameTick;
    }

    public static void saveCheckpoint(int x, int y, boolean facing, int command) {
        savedSpawnX = x << 8;
        savedSpawnY = y << 8;
        savedFacing = facing;
        checkpointCommand = command;
        // Hero types 100 and 123 record the Sprite.stored* values and the hero position instead of
        // live attributes. checkpointData[6] is written only in that branch, and [11] and [12] hold
        // different data in each branch.
        if (hero.type != 100 && hero.type != 123) {
            checkpointData[0] = 1;
            checkpointData[1] = hero.attributes[5];
            checkpointData[2] = hero.attributes[6];
            checkpointData[3] = hero.attributes[13];
            checkpointData[4] = hero.attributes[14];
            checkpointData[5] = hero.attributes[15];
            checkpointData[7] = hero.health;
            checkpointData[8] = hero.attributes[23];
            checkpointData[9] = levelBonus;
            checkpointData[10] = levelShots;
            if (!hasTileset) {
                checkpointData[11] = tileSheet.paletteIndex;
            }
            checkpointData[12] = cameraFlag;
            checkpointData[13] = Sprite.stageFlag ? 1 : 0;
            checkpointData[14] = lightsOn ? 1 : 0;
        } else {
            checkpointData[0] = 1;
            checkpointData[1] = Sprite.storedAttribute5;
            checkpointData[2] = Sprite.storedAttribute6;
            checkpointData[3] = Sprite.storedAttribute13;
            checkpointData[4] = Sprite.storedAttribute14;
            checkpointData[5] = Sprite.storedAttribute15;
            checkpointData[6] = Sprite.storedExtra;
            checkpointData[7] = Sprite.storedHealth;
            checkpointData[8] = Sprite.storedAttribute23;
            checkpointData[9] = Sprite.storedLevelBonus;
            checkpointData[10] = Sprite.storedLevelShots;
            checkpointData[11] = hero.x;
            checkpointData[12] = hero.y;
        }
        saveSpriteState();
    }

    public static void startScript(int script, int mode) {
        touchAreasLocked = true;
        addTouchArea(0, 285, 60, 13, 7);
        addTouchArea(180, 285, 60, 13, 12);
        addTouchArea(0, 0, 298, 69, 7);
        // The letterbox starts closing from 19 only when no script is already running.
        // scriptRunning stays true until endScript clears it.
        if (!scriptRunning) {
            scriptRunning = true;
            letterboxState = 19;
        }
        // A negative script number runs no script. runLevelScript then shows the stage-end card
        // and resets once the bars are closed.
        if (script < 0) {
            scriptIndex = -1;
            hero.flags |= 536870912;
            panX = camera.x & -256;
            panY = camera.y & -256;
            panTargetX = 0;
            panTargetY = 0;
            panSteps = 0;
            return;
        }
        // Skip length-prefixed scripts until the requested one is reached.
        scriptIndex = 0;
        // Byte 0 of scriptData is skipped. From byte 1 on, each script is a 2-byte length
        // followed by that many bytes. For script 2 the loop steps over scripts 0 and 1, adding 2
        // plus each length.
        scriptStart = 1;
        scriptEnd = readShort(scriptData, scriptStart);
        while (scriptIndex < script) {
            scriptIndex++;
            scriptStart += 2 + scriptEnd;
            scriptEnd = readShort(scriptData, scriptStart);
        }
        scriptStart += 2;
        scriptEnd += scriptStart;
        scriptPos = scriptStart;
        scriptOpCount = 0;
        scriptWait = 0;
        hero.flags |= 536870912;
        panX = camera.x & -256;
        panY = camera.y & -256;
        panTargetX = 0;
        panTargetY = 0;
        panSteps = 0;
        actors = new Sprite[24];
        scriptVars = new int[32];
        hudDirtyFlags = -1;
        if (mode == 1) {
            scriptInBackground = true;
        } else {
            scriptInBackground = false;
        }
        if (scriptInBackground) {
            letterboxState = 9;
            runLevelScript();
            panTargetX = camera.x;
            panTargetY = camera.y;
            panX = panTargetX;
            panY = panTargetY;
            panSteps = 0;
            letterboxState = 8;
        }
        // Script 1 of level 0 runs two ticks immediately: one at the fully closed state 9 and one
        // at 8.
        if (script == 1 && loadedLevel == 0) {
            letterboxState = 9;
            runLevelScript();
            letterboxState = 8;
            runLevelScript();
        }
    }

    private static void endScript() {
        touchAreasLocked = false;
        // touchAreasLocked is cleared even when no script is running, but everything after this
        // line runs only for an active script.
        if (!scriptRunning) {
            return;
        }
        if (paletteFadeMode == 1) {
            if (!hasTileset) {
                tileSheet.paletteIndex = 0;
            }
            lightsOn = true;
        } else if (paletteFadeMode == 2) {
            lightsOn = false;
            if (!hasTileset) {
                tileSheet.paletteIndex = 3;
            }
        }
        paletteFadeMode = 0;
        if (!hasTileset) {
            tileSheet.setPalette(tileSheet.paletteIndex);
        }
        drawnScrollX = -1;
        drawnScrollY = -1;
        setDrawnTileRange(-1, -1, -1, -1);
        scriptRunning = false;
        scriptInBackground = false;
        dialogTextId = -1;
        // Sets bit 31 and clears bits 29 and 23 of the hero flags, undoing what startScript and the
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
            for (int i = 0; i < flaggedActorCount; i++) {
                flaggedActors[i].flags &= -8388609;
            }
        }
        if (actors != null && actors[0] != null) {
            if ((actors[0].flags & 1) != 0) {
                hero.flags |= 1;
            } else {
                hero.flags &= -2;
            }
            hero.x = actors[0].x;
            hero.y = actors[0].y - 1792;
        }
        actors = null;
        scriptVars = null;
        lockInput(2);
    }

    // Advances the cutscene script by one tick, executing opcodes until a wait or the end.
    private static void runLevelScript() {
        int oldPalette = tileSheet.paletteIndex;
        if (paletteFadeMode == 1) {
            tileSheet.paletteIndex--;
            if (tileSheet.paletteIndex <= 1) {
                tileSheet.paletteIndex = 0;
                paletteFadeMode = 0;
            }
            lightsOn = true;
        } else if (paletteFadeMode == 2) {
            tileSheet.paletteIndex++;
            if (tileSheet.paletteIndex == 1) {
                tileSheet.paletteIndex = 2;
            } else if (tileSheet.paletteIndex > 3) {
                lightsOn = false;
                tileSheet.paletteIndex = 3;
                paletteFadeMode = 0;
            }
        }
        // Any palette change resets the drawn scroll position and tile range, so the next scrollMap
        // redraws every tile.
        if (oldPalette != tileSheet.paletteIndex) {
            tileSheet.setPalette(tileSheet.paletteIndex);
            drawnScrollX = -1;
            drawnScrollY = -1;
            setDrawnTileRange(-1, -1, -1, -1);
        }
        if (letterboxState == 9 && !scriptInBackground && levelType != 3 && levelType != 4 && levelType != 5) {
            hero.flags &= Integer.MAX_VALUE;
            hero.flags |= 8388608;
        }
        if (scriptIndex == -1) {
            if (letterboxState <= 9) {
                drawStageEndCard();
                drawLoadingText(0);
                startStageEnd();
            }
            return;
        }
        if (letterboxState > 9) {
            return;
        }
        if (letterboxState == 0 && dialogTimer > 0) {
            dialogTimer--;
            if (dialogTimer == 0) {
                dialogTextId = -1;
                dirtyFlags |= 1;
            }
        }
        if (scriptPos == scriptEnd && scriptWait == 0) {
            endScript();
            scrollX = panX;
            scrollY = panY;
            camera.x = panX;
            camera.y = panY;
            return;
        }
        // Button id 7, registered twice in startScript, sets the skip bit 65536. Nothing in this
        // method clears it.
        if (peekTouchedArea() == 7) {
            takeTouchedArea();
            pressedKeys = 65536;
        }
        // Skipping: run the rest of the script at once.
        if ((pressedKeys & 65536) != 0 && !scriptInBackground) {
            touchAreasLocked = false;
            dialogTextId = -1;
            lockInput(2);
            while (scriptPos != scriptEnd || scriptWait != 0) {
                runLevelScript();
            }
            return;
        }
        if (panSteps > 0) {
            // Each step moves the target 1/panSteps of the remaining way toward panTargetX/Y,
            // so it lands exactly on it when panSteps reaches 0. Going from 0 toward 800 over 4
            // steps gives 200, 400, 600, 800.
            panX = ((panSteps - 1) * panX + panTargetX) / panSteps;
            panY = ((panSteps - 1) * panY + panTargetY) / panSteps;
            panSteps--;
        }
        for (int i = 0; i < 24; i++) {
            Sprite actor;
            if ((actor = actors[i]) != null && (actor.flags & 536870912) == 0) {
                if ((actor.flags & 134217728) != 0 && actor.isAnimationDone()) {
                    actor.restartAnimation();
                    actor.speedX = 0;
                    actor.speedY = 0;
                }
                actor.update();
            }
        }
        do {
            if (scriptWait > 0) {
                scriptWait--;
                return;
            }
            if (scriptPos >= scriptEnd) {
                return;
            }
            int prevPointer = scriptPos;
            byte op = scriptData[scriptPos++];
            scriptOpCount++;
            switch (op) {
                case 11: {
                    short dx = readShort(scriptData, scriptPos);
                    scriptPos += 2;
                    short dy = readShort(scriptData, scriptPos);
                    scriptPos += 2;
                    int steps = scriptData[scriptPos++] & 255;
                    panTargetX = -(dx << 8);
                    panTargetY = -(dy << 8);
                    if (steps == 0) {
                        panX = panTargetX;
                        panY = panTargetY;
                    }
                    panSteps = steps;
                    break;
                }
                case 21: {
                    int slot = scriptData[scriptPos++] & 255;
                    scriptPos++;
                    int actorType = scriptData[scriptPos++] & 255;
                    short x = readShort(scriptData, scriptPos);
                    scriptPos += 2;
                    short y = readShort(scriptData, scriptPos);
                    scriptPos += 2;
                    int sheetIndex = scriptData[scriptPos++] & 255;
                    actors[slot] = new Sprite(actorType, x, y, sheetIndex);
                    if (actorType == 0) {
                        actors[slot].flags |= 67108864;
                    }
                    break;
                }
                case 22: {
                    int slot = scriptData[scriptPos++] & 255;
                    actors[slot] = null;
                    break;
                }
                case 23: {
                    int slot = scriptData[scriptPos++] & 255;
                    int flagMask = readInt(scriptData, scriptPos);
                    scriptPos += 4;
                    actors[slot].flags |= flagMask;
                    break;
                }
                case 24: {
                    int slot = scriptData[scriptPos++] & 255;
                    int flagMask = readInt(scriptData, scriptPos);
                    scriptPos += 4;
                    actors[slot].flags &= ~flagMask;
                    break;
                }
                case 25: {
                    int slot = scriptData[scriptPos++] & 255;
                    int pathFrom;
                    if ((pathFrom = scriptData[scriptPos++] & 255) == 255) {
                        pathFrom = -1;
                    }
                    int pathTo;
                    if ((pathTo = scriptData[scriptPos++] & 255) == 255) {
                        pathTo = -1;
                    }
                    if (pathFrom < 0 && pathTo < 0) {
                        actors[slot].pathMode = 0;
                        break;
                    }
                    actors[slot].pathStart = pathFrom;
                    actors[slot].pathEnd = pathTo;
                    actors[slot].pathMode = -1;
                    break;
                }
                case 26: {
                    int slot = scriptData[scriptPos++] & 255;
                    int animation = scriptData[scriptPos++] & 255;
                    actors[slot].setAnimation(animation);
                    break;
                }
                case 27: {
                    int slot = scriptData[scriptPos++] & 255;
                    int baseAnimation = scriptData[scriptPos++] & 255;
                    int varIndex = scriptData[scriptPos++] & 255;
                    actors[slot].setAnimation(baseAnimation + scriptVars[varIndex]);
                    break;
                }
                case 29: {
                    int slot = scriptData[scriptPos++] & 255;
                    actors[slot].restartAnimation();
                    break;
                }
                case 30: {
                    int slot = scriptData[scriptPos++] & 255;
                    short x = readShort(scriptData, scriptPos);
                    scriptPos += 2;
                    short y = readShort(scriptData, scriptPos);
                    scriptPos += 2;
                    actors[slot].x = x << 8;
                    actors[slot].y = y << 8;
                    break;
                }
                case 33: {
                    int slot = scriptData[scriptPos++] & 255;
                    int layer = scriptData[scriptPos++] & 255;
                    actors[slot].layer = layer;
                    break;
                }
                case 41: {
                    // Wait until the actor's animation has finished.
                    int slot = scriptData[scriptPos++] & 255;
                    if (!actors[slot].isAnimationDone()) {
                        scriptPos = prevPointer;
                        scriptOpCount--;
                        return;
                    }
                    break;
                }
                case 42: {
                    scriptWait = scriptData[scriptPos++] & 255;
                    break;
                }
                case 43:
                    handleCommand(scriptData[scriptPos++] & 255, scriptData[scriptPos++] & 255);
                    break;
                case 46: {
                    int varIndex = scriptData[scriptPos++] & 255;
                    int value = scriptData[scriptPos++] & 255;
                    scriptVars[varIndex] = value;
                    break;
                }
                default:
                    break;
            }
        } while (scriptPos != scriptEnd);
    }

    private static void drawActors() {
        if (actors == null) {
            return;
        }
        for (int i = 23; i >= 0; i--) {
            if (actors[i] != null) {
                actors[i].draw(screenGraphics);
            }
        }
    }

    private static void drawScriptLetterbox() {
        screenGraphics.setClip(0, 0, 240, 298);
        int topBarHeight = 72;
        int bottomBarHeight = 72;
        if (letterboxState > 0) {
            letterboxState -= 2;
            if (letterboxState < 0) {
                letterboxState = 0;
            }
            int barHeight = 149 * (letterboxState >= 9 ? 20 - letterboxState : letterboxState + 2) / 11;
            if (letterboxState >= 9) {
                topBarHeight = barHeight;
                bottomBarHeight = barHeight;
            } else {
                if (barHeight > 72) {
                    topBarHeight = barHeight;
                }
                if (barHeight > 72) {
                    bottomBarHeight = barHeight;
                }
            }
            dirtyFlags |= 3;
        }
        if (dialogTextId != -1) {
            // The dialog sits at x 0 when dialogSide is 0 and at 199 otherwise; its text x changes
            // with it.
            int portraitX = dialogSide == 0 ? 0 : 199;
            spriteSheets[11].drawFrame(screenGraphics, dialogFrame + 4, portraitX, 6, 0, 0, 0);
        }
        // Bit 0 of dirtyFlags redraws the top bar and dialog text, and bit 1 redraws the bottom
        // bar. Each bit is cleared once drawn.
        if ((dirtyFlags & 1) != 0) {
            dirtyFlags &= -2;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, topBarHeight);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(0, -1 + topBarHeight, 240, -1 + topBarHeight);
            screenGraphics.setColor(8098760);
            screenGraphics.fillRect(0, -3 + topBarHeight, 240, 2);
            if (scriptIndex < 0) {
                fontHeading.setPalette(0);
                fontHeading.drawString(screenGraphics, getPageText(2, 68), 120, -3 + topBarHeight, 40);
            }
            if (dialogTextId != -1) {
                screenGraphics.setColor(4883629);
                int dialogTextX = dialogSide == 0 ? 44 : 6;
                fontMenu.setPalette(0);
                fontMenu.drawString(screenGraphics, getPageText(3, dialogTextId), dialogTextX, 34, 196, 6);
            }
        }
        if ((dirtyFlags & 2) != 0) {
            dirtyFlags &= -3;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 298 - bottomBarHeight, 240, bottomBarHeight);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(0, 298 - bottomBarHeight, 240, 298 - bottomBarHeight);
            screenGraphics.setColor(8098760);
            screenGraphics.fillRect(0, 299 - bottomBarHeight, 240, 2);
            if (scriptIndex < 0) {
                fontHeading.setPalette(0);
                fontHeading.drawString(screenGraphics, getPageText(2, 69), 96, 299 - bottomBarHeight, 20);
            }
        }
        if (actors != null) {
            drawSoftKeys(screenGraphics, 50, 49);
        }
    }

    private static void drawStageEndCard() {
        screenGraphics.setClip(0, 0, 240, 298);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 298);
        screenGraphics.setColor(16777215);
        screenGraphics.drawLine(0, 138, 240, 138);
        screenGraphics.drawLine(0, 159, 240, 159);
        screenGraphics.setColor(8098760);
        screenGraphics.fillRect(0, 139, 240, 20);
        fontHeading.setPalette(0);
        fontHeading.drawString(screenGraphics, getPageText(2, 67), 120, 149, 3);
        fontMenu.setPalette(0);
    }

    // Applies a script command; codes 100-199 signal every object of that group.
    public static void handleCommand(int command, int value) {
        if (command == 2) {
            dialogTimer = value;
            return;
        }
        if (command == 3) {
            dialogTextId = value;
            dirtyFlags |= 1;
            return;
        }
        if (command == 4) {
            dialogFrame = value;
            dirtyFlags |= 1;
            return;
        }
        if (command == 5) {
            dialogSide = value;
            dirtyFlags |= 1;
            return;
        }
        if (command >= 100 && command <= 199) {
            for (int i = 0; i < activeObjectCount; i++) {
                if (activeObjects[i].groupId == command) {
                    activeObjects[i].signal(value);
                }
            }
        } else if (command == 232) {
            paletteFadeMode = value;
            return;
        } else if (command == 233) {
            for (int i = 0; i < activeObjectCount; i++) {
                if (activeObjects[i].groupId == value) {
                    activeObjects[i].attributes[5] = 0;
                    activeObjects[i].state = 0;
                }
            }
        } else if (command == 234) {
            bonusShown = true;
            // For tileCols 20: (440 - 176 - 106) << 8 = 158 << 8 = 40448.
            bonusX = (tileCols * 22 - screenWidth - 106) << 8;
            bonusY = (tileRows * 22 - screenHeight) << 8;
            return;
        } else if (command == 245) {
            alarmTimer = (value + 1) * 10;
            return;
        } else if (command == 250) {
            playSound(value);
            return;
        } else if (command == 251) {
            if (value == -1 && (Sprite.blockingEvent || bonusShown || Sprite.primaryEffect != null && Sprite.primaryEffect.hasState(4) || Sprite.secondaryEffect != null && Sprite.secondaryEffect.hasState(4))) {
                return;
            }
            closeMessage();
            startScript(value, 0);
            return;
        } else if (command == 235) {
            letterboxState = 19;
            return;
        } else if (command == 255) {
            if (Sprite.blockingEvent || bonusShown || Sprite.primaryEffect != null && Sprite.primaryEffect.hasState(4) || Sprite.secondaryEffect != null && Sprite.secondaryEffect.hasState(4)) {
                return;
            }
            startScript(-1, 0);
            return;
        } else if (command == 254) {
            bonusShown = value >= 1;
            return;
        } else if (command == 247) {
            closeMessage();
            openMessage();
            messageTextId = 66;
            messageTextTimer = 30;
            messageTimer = 80;
            handleCommand(value, 1);
            return;
        } else if (command == 248) {
            closeMessage();
            // A value of 1 or more opens the message with that time; 0 only closes it.
            if (value >= 1) {
                openMessage();
                messageTimer = value;
                return;
            }
            bonusShown = false;
        }
    }

    private static void startStageEnd() {
        // endScript runs first so that an interrupted script still restores the hero.
        if (scriptRunning) {
            endScript();
        }
        stopSound();
        playSound(7);
        screenState = 38;
        stateFrame = 0;
    }

    private static void finishStage() {
        if ((levelType == 3 || levelType == 4 || levelType == 5) && retryCount == 0) {
            // For level types 3-5 with counter 0, the hero's remaining health becomes healthLeft,
            // worth 300 points per unit.
            healthLeft = hero.health;
        }
        if (levelType == 5) {
            totalScore = 1000 * (1 + levelIndex) + 10000 - (int) elapsedTime / 1000 * 10 + 10000 - boostCount * 200 + 300 * healthLeft - 2000 * retryCount;
        } else {
            totalScore = 1000 * (1 + levelIndex) + 10000 * levelShots / (levelHits + levelBonus) + 300 * healthLeft - 2000 * retryCount;
        }
        if (levelType != 3 && levelType != 4) {
            if (bonusTotal > 0) {
                totalScore += 20000 * bonusFound / bonusTotal;
            } else if (levelType != 5) {
                totalScore += 20000;
            }
        }
        if (totalScore < 0) {
            totalScore = 0;
        }
        totalScore = totalScore * (difficulty + 2) / 2;
        if (totalScore > bestScores[levelIndex]) {
            bestScores[levelIndex] = totalScore;
            bestRanks[levelIndex] = (byte) totalRank;
            newRecord = true;
        } else {
            newRecord = false;
        }
        // openLevels is kept at least two past the current level index and never above 13.
        if (openLevels <= levelIndex + 1) {
            openLevels = levelIndex + 2;
        }
        if (openLevels > 13) {
            openLevels = 13;
        }
        // Index 12 is the last entry of levelTypes, so finishing it wraps to 0. It may also raise
        // unlockedLevels to 26 or 39, depending on difficulty, and bonusUnlocked records whether it
        // rose.
        if (levelIndex == 12) {
            levelIndex = 0;
            bonusUnlocked = false;
            if (difficulty == 0 && unlockedLevels < 26) {
                unlockedLevels = 26;
                bonusUnlocked = true;
            } else if (difficulty == 1 && unlockedLevels < 39) {
                unlockedLevels = 39;
                bonusUnlocked = true;
            }
        } else {
            levelIndex++;
        }
        levelType = levelTypes[levelIndex];
        accessSaveData(true);
        screenState = 19;
        stateFrame = 0;
    }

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
        int start, end;
        if (page < 0 || page >= 5 || pageBytes[page] == null) return "";
        if (n < 0 || n >= pageOffsets[page].length) return "";
        if (n == 0) start = 0;
        else start = pageOffsets[page][n - 1] & 0xffff;
        end = (pageOffsets[page][n]) & 0xffff;
        if (end - start - 1 == 0) return "";
        try {
            s = new String(pageBytes[page], start, end - start - 1, "ISO-8859-1");
        } catch (Exception e) { }
        return s;
    }

    private static int writeIntLe(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) (value & 0xFF);
        buf[pos++] = (byte) ((value >>> 8) & 0xFF);
        buf[pos++] = (byte) ((value >>> 16) & 0xFF);
        buf[pos++] = (byte) ((value >>> 24) & 0xFF);
        return pos;
    }


    public static short readShort(byte[] buf, int pos) {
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
            slotKind[i] = -1;
        }
        slotY = -1;
        slotCount = 0;
    }

    public static int addTarget(int x, int y, int kind) {
        if (slotCount > 4) return -1;
        // All targets share one row, and each call overwrites it with y even when every slot is
        // taken.
        slotY = y;
        for (int i = 0; i < 4; i++) {
            if (slotKind[i] == -1) {
                slotX[i] = x;
                slotKind[i] = (byte) kind;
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
                slotKind[i]++;
                if (slotKind[i] > 2) removeTarget(i);
            }
        }
        if (!lightsOn && !skipDarkness) {
            g.setColor(0x000000);
            if (slotCount == 0) {
                g.fillRect(0, 0, screenWidth, screenHeight);
                return;
            }
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, slotY);
            g.fillRect(0, slotY + 114, screenWidth, screenHeight - 114 - slotY);
            if (slotCount == 1) {
                int slot = 0;
                for (int i = 0; i < 4; i++) {
                    if (slotKind[i] != -1) slot = i;
                }
                g.fillRect(0, slotY, slotX[slot], 114);
                g.fillRect(slotX[slot] + 114, slotY, screenWidth - slotX[slot] - 114, 114);
                SpriteSheet.drawImage(g, lightmaskImages[slotKind[slot]], slotX[slot], slotY, 20);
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
                    int overlap = 114 - (hi - lo);
                    int fillH = (slotY + 114 > screenHeight ? screenHeight - slotY : 114);
                    // The two masks overlap by 114 - (hi - lo) pixels, and each keeps 114 -
                    // overlap/2 of its width so they meet edge to edge. Example: lo 20 and hi 80
                    // give an overlap of 54, so the left clip spans 20..107 and the right spans
                    // 107..194.
                    g.setClip(lo, slotY, 114 - (overlap / 2), fillH);
                    SpriteSheet.drawImage(g, lightmaskImages[slotKind[lslot]], slotX[lslot], slotY, 20);
                    g.setClip(hi + (overlap / 2), slotY, 114 - (overlap / 2), fillH);
                    SpriteSheet.drawImage(g, lightmaskImages[slotKind[slot2 + slot1 - lslot]], slotX[slot2 + slot1 - lslot], slotY, 20);
                } else {
                    g.fillRect(0, slotY, lo, 114);
                    g.fillRect(lo + 114, slotY, hi - lo - 114, 114);
                    g.fillRect(hi + 114, slotY, screenWidth - hi - 114, 114);
                    SpriteSheet.drawImage(g, lightmaskImages[slotKind[slot1]], slotX[slot1], slotY, 20);
                    SpriteSheet.drawImage(g, lightmaskImages[slotKind[slot2]], slotX[slot2], slotY, 20);
                }
            }
            g.setClip(cx, cy, cw, ch);
            hudDirtyFlags |= 0x230000;
            return;
        }
        // skipDarkness suppresses exactly one paint, and it is cleared on any paint that draws
        // nothing.
        skipDarkness = false;
    }

    private static void updateHero() {
        if (gameOverStage != 0) return;
        if (hero.x < 0 || hero.x > ((tileCols << 4) << 8) || hero.y < 0 || hero.y > ((tileRows << 4) << 8)) hero.setState(6);
        if ((heldKeys & 16416) != 0 && Sprite.pendingPickup != null && hero.type != 123) {
            Sprite.eventArgs[0] = hero.x;
            Sprite.eventArgs[1] = hero.y;
            new Sprite(106, 21, Sprite.pendingPickup.x >> 8, Sprite.pendingPickup.y >> 8, Sprite.eventArgs);
            spawnEffect(hero.x > Sprite.pendingPickup.x ? 0 : 1);
            Sprite.pendingPickup.state = 1;
            Sprite.pendingPickup.setAnimation(Sprite.pendingPickup.attributes[1] + 1);
            Sprite.pendingPickup = null;
            if (Sprite.carriedSprite != null && levelIndex != 11) {
                markRemoved(Sprite.carriedSprite);
                Sprite.carriedSprite = null;
            }
            bonusFound++;
            if (Sprite.exitSprite != null && Sprite.exitSprite.state == 3) Sprite.closeExit();
        }
        heroInputCooldown--;
        if (hero.state != 4 && heroInputCooldown <= 0) {
            int min = hero.minJoint;
            int max = hero.maxJoint;
            if (min < max) {
                if (hero.angle > min && hero.angle >= max) min += 16;
                if (hero.angle <= min && hero.angle < max) {
                    max -= 16;
                }
            }
            hero.attributes[35] = -1;
            if (steerControl) {
                if ((heldKeys & 1028) != 0) {
                    hero.accelerate(1);
                    return;
                }
                if ((heldKeys & 2304) != 0) {
                    hero.accelerate(-1);
                    return;
                }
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
                    if ((pressedKeys & 8256) != 0 && hero.maxSpeed > 0 && Math.abs(hero.speedX) + Math.abs(hero.speedY) >= 512) {
                        hero.angle = 15 + hero.angle & 0xF;
                        hero.angleFine = 256 - (hero.angle << 4) << 8;
                        if (hero.onGround) {
                            hero.stance = 1;
                            return;
                        }
                        hero.attributes[35] = hero.angle + 1 & 0xF;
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
                    if ((pressedKeys & 4112) != 0 && hero.maxSpeed > 0 && Math.abs(hero.speedX) + Math.abs(hero.speedY) >= 512) {
                        hero.angle = 1 + hero.angle & 0xF;
                        hero.angleFine = 256 - (hero.angle << 4) << 8;
                        if (hero.onGround) {
                            hero.stance = 1;
                            return;
                        }
                        hero.attributes[35] = hero.angle + 15 & 0xF;
                        hero.stance = 0;
                        return;
                    }
                    hero.steer(-1);
                    return;
                }
                if ((justReleasedKeys & 4112) != 0 || (justReleasedKeys & 8256) != 0) {
                    if (hero.onGround) {
                        hero.accelerate(1);
                        return;
                    }
                    hero.seekAngle(hero.targetAngle);
                    return;
                }
                hero.accelerate(1);
                return;
            }
            int wantedAngle = -1;
            if ((heldKeys & 8256) != 0) wantedAngle = 0;
            else if ((heldKeys & 1028) != 0) wantedAngle = 4;
            else if ((heldKeys & 4112) != 0) wantedAngle = 8;
            else if ((heldKeys & 2304) != 0) wantedAngle = 12;
            else if ((heldKeys & 2) != 0) wantedAngle = 6;
            else if ((heldKeys & 8) != 0) wantedAngle = 2;
            else if ((heldKeys & 128) != 0) wantedAngle = 10;
            else if ((heldKeys & 512) != 0) wantedAngle = 14;
            else if (justReleasedKeys != 0 && !hero.onGround && hero.angle != hero.targetAngle) hero.seekAngle(hero.targetAngle);
            else if (hero.type != 123) hero.accelerate(1);
            if (wantedAngle >= 0) {
                int delta;
                if ((Math.abs(delta = wantedAngle - hero.angle) >= 7) && (Math.abs(delta) <= 9)) {
                    hero.accelerate(-1);
                    hero.steer(0);
                    return;
                }
                if (Math.abs(delta) == 0) {
                    if (hero.type != 123) {
                        hero.accelerate(1);
                    } else if (Sprite.mode == 0 && hero.maxSpeed != 3200) {
                        hero.boost(3200);
                        boostCount++;
                    }
                }
                if (Math.abs(delta) == 0) {
                    hero.steer(0);
                    return;
                }
                int dir;
                if (Math.abs(delta) > 8) dir = delta >= 0 ? 1 : -1;
                else dir = -(delta >= 0 ? 1 : -1);
                if ((dir > 0 && hero.angle > max) || (dir < 0 && hero.angle < min)) hero.steer(dir);
                else hero.steer(0);
                return;
            }
            hero.steer(0);
            return;
        }
    }

    // Draws a thick line on the wrapping 264x308 back buffer, repeating it across the wrap edges
    public static void drawWrappedLine(int tx1, int ty1, int tx2, int ty2, int w, int col) {
        int camX = (-camera.x * 22 >> 4 >> 8);
        int camY = (-camera.y * 22 >> 4 >> 8);
        int x1 = ((tx1 * 22 >> 4) >> 8) - camX;
        int y1 = ((ty1 * 22 >> 4) >> 8) - camY;
        int wrapX = camX % 264;
        int wrapY = camY % 308;
        x1 += wrapX;
        y1 += wrapY;
        int x2 = x1 + (((tx2 - tx1) * 22 >> 4) >> 8);
        int y2 = y1 + (((ty2 - ty1) * 22 >> 4) >> 8);
        backBuffer.setColor(col);
        backBuffer.setClip(wrapX, wrapY, 264 - wrapX, 308 - wrapY);
        for (int i = 0; i < w; i++) backBuffer.drawLine(x1 + i, y1 + (i / 2), x2 + i, y2 + (i / 2));
        if (x1 > 264 - wrapX || x2 > 264 - wrapX) {
            backBuffer.setClip(0, wrapY, wrapX, 308 - wrapY);
            for (int i = 0; i < w; i++) backBuffer.drawLine((x1 + i) - 264, y1 + (i / 2), (x2 + i) - 264, y2 + (i / 2));
            if (y1 > 308 - wrapY || y2 > 308 - wrapY) {
                backBuffer.setClip(0, 0, wrapX, wrapY);
                for (int i = 0; i < w; i++) backBuffer.drawLine((x1 + i) - 264, (y1 + (i / 2)) - 308, (x2 + i) - 264, (y2 + (i / 2)) - 308);
            }
        }
        if (y1 > 308 - wrapY || y2 > 308 - wrapY) {
            backBuffer.setClip(wrapX, 0, 264 - wrapX, wrapY);
            for (int i = 0; i < w; i++) backBuffer.drawLine(x1 + i, (y1 + (i / 2)) - 308, x2 + i, (y2 + (i / 2)) - 308);
        }
        backBuffer.setClip(0, 0, 264, 308);
    }

    private static void spawnEffect(int dir) {
        Sprite.eventArgs[0] = dir;
        Sprite.eventArgs[1] = 2;
        Sprite.spawnedEffect = new Sprite(105, 21, hero.x >> 8, hero.y >> 8, Sprite.eventArgs);
        Sprite.spawnedEffect.state = 4;
    }

    /**
     * Maps a key code to the key bit the code reads: keys 0-9 are bits 0-9, '*' 0x40000, '#'
     * 0x80000, the left and right soft keys 0x10000 and 0x8000, and the game actions up, down, left,
     * right and fire 0x400, 0x800, 0x1000, 0x2000 and 0x4000.
     */
    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        switch (keyCode) {
            case KEY_STAR:
                return 0x40000;
            case KEY_POUND:
                return 0x80000;
            case -6:
                return 0x10000;
            case -7:
                return 0x8000;
            default:
                break;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 0x400;
            case DOWN:
                return 0x800;
            case LEFT:
                return 0x1000;
            case RIGHT:
                return 0x2000;
            case FIRE:
                return 0x4000;
            default:
                return 0;
        }
    }

    /**
     * A press sets its bit in currentKeys; paint() turns it into pressedKeys and heldKeys. While
     * input is locked no bit is set, as pointerPressed does. Pressing the keys of keyMasks in order
     * sets the cheat flag cheatsEnabled.
     */
    public final void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        if (bit == keyMasks[keyMaskIndex]) {
            keyMaskIndex++;
            if (keyMaskIndex == keyMasks.length) {
                cheatsEnabled = true;
                keyMaskIndex = 0;
            }
        } else {
            keyMaskIndex = bit == keyMasks[0] ? 1 : 0;
        }
        if (inputLockTicks > 0) {
            return;
        }
        currentKeys |= bit;
    }

    /**
     * A release is queued in releasedKeys; paint() removes it from currentKeys after the frame.
     */
    public final void keyReleased(int keyCode) {
        releasedKeys |= keyBit(keyCode);
    }

    /**
     * Ignores keys for the next ticks frames (stepFrame counts inputLockTicks down) and drops the
     * keys pressed in this frame, so the key that changed the screen does not act again.
     */
    private static void lockInput(int ticks) {
        inputLockTicks = ticks;
        pressedKeys = 0;
    }

    /**
     * The host interrupted the game (interruptRequested, set by the MIDlet's pauseApp): sound
     * stops, and gameplay and the mini games go to the pause menu as hideNotify does; paint() then
     * drops the request in state 17. On any other screen the request is dropped here. sound is the
     * last requested sound id, which popScreen's music restart takes up again on resume.
     */
    private static void enterInterrupt(int sound) {
        stopSound();
        if (screenState == 16 && gameOverStage == 0) {
            pushScreen();
            previousScreenState = screenState;
            screenState = 17;
            setScreenWithState(3, 1);
            pausedMillis = System.currentTimeMillis() - pausedMillis;
            lastSoundRequest = sound;
        } else if (screenState == 23 || screenState == 24 || screenState == 25) {
            // the mini games go to their pause menu (8), as in hideNotify
            pauseMinigame();
        } else {
            interruptRequested = false;
        }
    }

    /**
     * The main menu's first item (continue) is disabled (0x10000) until a level beyond the first is
     * open.
     */
    private static void updateItemFlags() {
        if (openLevels < 2) {
            menuTable[0][1] |= 0x10000;
        } else {
            menuTable[0][1] &= ~0x10000;
        }
    }

    /**
     * Draws the soft-key labels (text page 1) at the bottom corners: right first, then left. Label 67
     * is blank.
     */
    private static void drawSoftKeys(Graphics g, int rightLabel, int leftLabel) {
        fontMenu.setPalette(0);
        if ((leftLabel & 0xffff) != 67) {
            fontMenu.drawString(g, getPageText(1, leftLabel & 0xffff), 2, 297, 36);
        }
        if ((rightLabel & 0xffff) != 67) {
            fontMenu.drawString(g, getPageText(1, rightLabel & 0xffff), 238, 297, 40);
        }
    }

    /**
     * Draws the body text (text page 2) of a dialog into the back buffer, y pixels below the top of
     * the box at (7,80). A negative id draws nothing.
     */
    private static void drawDialogBody(int x, int y, int textId) {
        if (textId < 0) {
            return;
        }
        fontMenu.setPalette(0);
        fontMenu.drawString(backBuffer, getPageText(2, textId), x, 80 + y, 224, 20);
    }

    /**
     * Draws the title and the visible items of menuItems as 18-pixel rows centred on centerY, the
     * selected item (menuCursor, when 0 or more) in palette 3 and disabled items in palette 1.
     */
    private static void drawMenu(Graphics g, int centerY) {
        int top = centerY - visibleItemCount * 18 / 2;
        if ((menuItems[0] & 0xffff) != 67) {
            top += 5;
            fontHeading.setPalette(2);
            fontHeading.drawString(g, getLabel(menuItems[0] & 0xffff), 120, 40, 33);
        }
        // Hidden items take no row, so the visibleItemCount rows stay centred.
        int row = 0;
        for (int i = 1; i <= menuItems.length - 3; i++) {
            if ((menuItems[i] & 0x20000) != 0) {
                continue;
            }
            row++;
            if (i == menuCursor) {
                fontHeading.setPalette(3);
            } else if ((menuItems[i] & 0x10000) != 0) {
                fontHeading.setPalette(1);
            } else {
                fontHeading.setPalette(0);
            }
            fontHeading.drawString(g, getLabel(menuItems[i] & 0xffff), 120, top + row * 18, 33);
        }
    }

    /**
     * State 6: the menu screen. It shows the current menuTable menu with its soft-key labels and
     * runs the chosen item.
     */
    private static void updateMenuScreen() {
        stateFrame++;
        screenGraphics.setClip(0, 0, 240, 298);
        screenGraphics.setColor(5797564);
        screenGraphics.fillRect(0, 0, 240, 298);
        drawMenu(screenGraphics, 144);
        drawSoftKeys(screenGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
        handleMenuInput();
    }

    /**
     * Menu keys and touch for states 6 and 17: up/down (or 2/8) move over hidden and disabled
     * items, fire, 5, the left soft key or a tap on a row runs the item, and the right soft key
     * goes back when the menu has a back label. Each visible row gets a touch area, id 100 plus its
     * index, once after each menu change.
     */
    private static void handleMenuInput() {
        int last = menuItems.length - 3;
        int area = takeTouchedArea();
        if (!menuAreasAdded) {
            int top = 144 - visibleItemCount * 18 / 2;
            if ((menuItems[0] & 0xffff) != 67) {
                top += 5;
            }
            for (int i = 1; i <= last; i++) {
                if ((menuItems[i] & 0x20000) == 0) {
                    addTouchArea(0, top, 240, 18, 100 + i);
                    top += 18;
                }
            }
            menuAreasAdded = true;
        }
        if (area > 100 && area - 100 <= last && (menuItems[area - 100] & 0x10000) == 0) {
            menuCursor = area - 100;
            area = 7;
        }
        if (enabledItemCount > 0 && (pressedKeys & 0xd04) != 0) {
            int step = (pressedKeys & 0x404) != 0 ? -1 : 1;
            do {
                menuCursor += step;
                if (menuCursor < 1) {
                    menuCursor = last;
                } else if (menuCursor > last) {
                    menuCursor = 1;
                }
            } while ((menuItems[menuCursor] & 0x30000) != 0);
        } else if (area == 7 || (pressedKeys & 0x14020) != 0) {
            if ((menuItems[menuCursor] & 0x30000) == 0) {
                lockInput(2);
                // The screen the item opens adds its own back area (credits, high scores: the
                // touchAreasAdded guard), as every screen clears the guard when it is left.
                touchAreasAdded = false;
                selectMenuItem(menuItems[menuCursor] & 0xffff);
            }
        } else if ((area == 8 || (pressedKeys & 0x8000) != 0) && stackTop >= 0
                && (menuItems[menuItems.length - 2] & 0xffff) != 67) {
            lockInput(2);
            popScreen();
        }
    }

    /**
     * Runs a menu item, by its label id: the sound question (43/44), play and continue, the
     * promotion menu, options, sound and difficulty, help, high scores, credits, resume, and the
     * questions to restart, quit and exit with their answers.
     */
    private static void selectMenuItem(int id) {
        switch (id) {
            case 43:
            case 44:
                // The sound question: the answer is saved, then the splash pages lead to the main
                // menu.
                soundEnabled = id == 43;
                // The title music plays from here over the splash pages and the "press a key"
                // screen, which stops it when it opens the promotion menu.
                loadSounds(true);
                playSound(0);
                accessSaveData(true);
                updateItemFlags();
                setScreenWithState(0, 1);
                pageIndex = 0;
                stateFrame = 0;
                screenState = 9;
                break;
            case 1:
                pushScreen();
                selectedLevel = openLevels - 1;
                screenState = 12;
                break;
            case 2:
                pushScreen();
                selectedLevel = 0;
                selectedLevelType = levelTypes[0];
                screenState = 33;
                break;
            case 8:
                pushScreen();
                PromoMenu.open(getLabel(8), 0);
                screenState = 34;
                break;
            case 4:
                pushScreen();
                setScreenWithState(1, 1);
                break;
            case 5:
                pushScreen();
                setScreenWithState(2, 1);
                break;
            case 7:
                pushScreen();
                pageIndex = 0;
                screenState = 42;
                break;
            case 6:
                pushScreen();
                screenState = 36;
                break;
            case 9:
                pushScreen();
                initCredits();
                break;
            case 10:
                // Exit asks first: menu 11 from the main menu, menu 6 from the game.
                pushScreen();
                setScreenWithState(screenState == 6 ? 11 : 6, 2);
                break;
            case 31:
                pushScreen();
                setScreenWithState(5, 2);
                break;
            case 32:
                pushScreen();
                setScreenWithState(4, 2);
                break;
            case 11:
                soundEnabled = !soundEnabled;
                if (!soundEnabled) {
                    stopSound();
                }
                accessSaveData(true);
                break;
            case 20:
                difficulty = (difficulty + 1) % 3;
                accessSaveData(true);
                break;
            case 23:
            case 34:
                // Exit: run() saves the settings and destroys the MIDlet.
                screenState = 0;
                break;
            case 40:
                // Restart the level from its start, in place, as the game-over retry does; the
                // level dialog stays saved for the results.
                stackTop = 0;
                resetState(7);
                break;
            case 37:
                // Quit to the main menu.
                stopSound();
                stackTop = -1;
                setScreenWithState(0, 1);
                updateItemFlags();
                screenState = 6;
                break;
            default:
                // Resume (30) and the "no" answers (24, 35, 38, 41) go back.
                popScreen();
                break;
        }
    }

    /**
     * States 12 (level select) and 33 (next level): the level dialog with the selected level's name
     * and description. In 12 left and right choose the level. Confirm starts an open level (state
     * 15); back returns (to the main menu from 33).
     */
    private static void updateLevelSelect() {
        stateFrame++;
        if (stateFrame == 1) {
            if (waitForData()) {
                return;
            }
            clearTouchAreas();
            addTouchArea(0, 285, 60, 13, 7);
            addTouchArea(180, 285, 60, 13, 8);
            if (screenState == 12) {
                addTouchArea(0, 80, 60, 140, 24);
                addTouchArea(180, 80, 60, 140, 26);
            }
            drawMessageBox(screenState == 12 ? 1 : 2, -1, 45, 46);
        }
        presentLevelInfo();
        int area = takeTouchedArea();
        if (screenState == 12 && (pressedKeys & 0x3050) != 0) {
            selectedLevel += (pressedKeys & 0x1010) != 0 ? 12 : 1;
            selectedLevel %= 13;
            stateFrame = 0;
        } else if ((area == 7 || (pressedKeys & 0x14020) != 0) && selectedLevel < openLevels) {
            selectedLevelType = levelTypes[selectedLevel];
            // The level dialog is the one screen saved while the level runs: the results pop it
            // before the next-level dialog, the story's back key returns to it.
            stackTop = -1;
            pushScreen();
            lockInput(2);
            startSelectedLevel();
        } else if (area == 8 || (pressedKeys & 0x8000) != 0) {
            lockInput(2);
            if (screenState == 12) {
                popScreen();
            } else {
                stackTop = -1;
                setScreenWithState(0, 1);
                updateItemFlags();
                screenState = 6;
            }
        }
    }

    /**
     * State 37: loads what unloadResources drops for the dialogs (fontLarge, dialogSheet,
     * fontSymbol: /d3 entries 0 to 2, and the dialog background, entry 3, through
     * loadDialogBackground), one step a frame under the boot loader's bar, then returns to the state
     * that waitForData saved in returnScreen.
     */
    private static void reloadSheets() {
        drawProgressBar();
        loadCounter++;
        if (loadCounter == 1) {
            loadResource("/d3", true);
        } else if (loadCounter == 2) {
            fontLarge = new SpriteSheet();
            fontLarge.load(readEntry(0), 0);
        } else if (loadCounter == 3) {
            dialogSheet = new SpriteSheet();
            dialogSheet.load(readEntry(1), 0);
        } else if (loadCounter == 4) {
            fontSymbol = new SpriteSheet();
            fontSymbol.load(readEntry(2), 0);
            loadDialogBackground();
            closeResource();
            System.gc();
        } else {
            loadCounter = -1;
            screenState = returnScreen;
            stateFrame = 0;
            dirtyFlags = -1;
        }
    }

    /**
     * State 38: the stage card stays up for two seconds while its sound plays, then the stage is
     * scored (finishStage goes to the results, state 19).
     */
    private static void updateStageEnd() {
        stateFrame++;
        if (stateFrame == 1) {
            // The level's start time (resetState) becomes its play time for the score: now less
            // the start and the paused time.
            elapsedTime = System.currentTimeMillis() - elapsedTime - pausedMillis;
        }
        drawStageEndCard();
        if (stateFrame > 24) {
            finishStage();
        }
    }
    // Gameplay helpers called from updateGame, drawWorld, unloadResources and the script commands.

    private static void updateCamera(boolean follow) {
        // The target puts the hero in the middle of the view. The view is (screenWidth << 4) / 22
        // world pixels wide, so half of it in fixed point is that value << 7. For example, a
        // 240x259 view is 174x188 world pixels, and a hero at x 51200 (200 px) gives
        // (87 << 8) - 51200 = -28928. drawWorld clamps the target to the map and eases the camera
        // towards it. follow is true on the per-frame call and false when parseLevelData places
        // the hero and snaps the camera; the target is the same.
        scrollX = ((screenWidth << 4) / 22 << 7) - hero.x;
        scrollY = ((screenHeight << 4) / 22 << 7) - hero.y;
    }

    private static void updateActors() {
        // One world tick: the tick counter saved with the checkpoint, then every object, effect
        // and actor. Actors registered during the loop are updated in the same tick.
        frameTick++;
        for (int i = 0; i < activeObjectCount; i++) {
            activeObjects[i].update();
        }
        for (int i = 0; i < 96; i++) {
            if (tileObjects[i] != null) {
                tileObjects[i].update();
            }
        }
        for (int i = 0; i < activeActorCount; i++) {
            activeActors[i].update();
        }
        // markRemoved flags an actor with 0x80000 and sets removalPending. The flagged actors are
        // dropped here and the lists closed up, so 5 actors with the third flagged keep 4.
        if (removalPending) {
            removalPending = false;
            int n = 0;
            for (int i = 0; i < activeObjectCount; i++) {
                if ((activeObjects[i].flags & 0x80000) == 0) {
                    activeObjects[n++] = activeObjects[i];
                }
            }
            for (int i = n; i < activeObjectCount; i++) {
                activeObjects[i] = null;
            }
            activeObjectCount = n;
            for (int i = 0; i < 96; i++) {
                if (tileObjects[i] != null && (tileObjects[i].flags & 0x80000) != 0) {
                    tileObjects[i] = null;
                }
            }
            n = 0;
            for (int i = 0; i < activeActorCount; i++) {
                if ((activeActors[i].flags & 0x80000) == 0) {
                    activeActors[n++] = activeActors[i];
                }
            }
            for (int i = n; i < activeActorCount; i++) {
                activeActors[i] = null;
            }
            activeActorCount = n;
            n = 0;
            for (int i = 0; i < flaggedActorCount; i++) {
                if ((flaggedActors[i].flags & 0x80000) == 0) {
                    flaggedActors[n++] = flaggedActors[i];
                }
            }
            for (int i = n; i < flaggedActorCount; i++) {
                flaggedActors[i] = null;
            }
            flaggedActorCount = n;
        }
        // A script started in mode 1 (scriptInBackground) runs alongside the world, so it ticks
        // here. Other scripts are run by updateGame instead of this method.
        if (scriptRunning) {
            runLevelScript();
        }
    }

    private static void drawOverlay() {
        // While a script runs the letterbox and its dialog replace the HUD. The HUD dirty bits
        // that startScript sets stay pending, so the whole panel is repainted when the script ends.
        if (scriptRunning) {
            drawScriptLetterbox();
            return;
        }
        // A message letterbox closes when its timer runs out. drawPlayerHud counts messageTimer
        // down, so a timer of 80 closes the bars 80 frames after openMessage.
        if (messageTimer == 0 && (messageBarState == 1 || messageBarState == 2)) {
            messageBarState = 3;
        }
        drawPlayerHud();
    }

    private static void releaseTiles() {
        // The tile sheet is kept only on levels without a tileset (buildTileImages drops it
        // otherwise). The tile map and images go with the level.
        tileSheet = null;
    }

    private static void exitGame(int where) {
        // Leaves the level for good: no checkpoint is saved (goToScreen saves one), the level data
        // and actors are freed and the counters reset, which also ends the game-over panel. The
        // game-over panel asks for state 32, whose handler (updateLoadingScreen, matched by name
        // only) goes on to the results of a won level; so the player goes to the main menu, as
        // the pause menu's quit does.
        stopSound();
        clearLevel();
        stackTop = -1;
        setScreenWithState(0, 1);
        updateItemFlags();
        screenState = 6;
        stateFrame = 0;
    }

    private static void scrollMap(int x, int y) {
        // x and y are the view's top-left corner in world pixels. Tiles are 16 world pixels and
        // 22 screen pixels, so the 264x308 back buffer holds 12x14 tiles and wraps: tile (col,
        // row) always sits at ((col % 12) * 22, (row % 14) * 22). For example, x 100 is screen
        // pixel 137, so columns 6 to 17 are visible and column 13 sits at buffer x 22.
        int px = x * 22 >> 4;
        int py = y * 22 >> 4;
        int firstCol = px / 22;
        int firstRow = py / 22;
        int lastCol = (px + screenWidth - 1) / 22;
        int lastRow = (py + screenHeight - 1) / 22;
        // A drawn scroll of -1 or a tile range of -1 means the buffer holds nothing usable, so
        // every visible tile is drawn. Otherwise only tiles outside the last drawn range are.
        boolean full = drawnScrollX == -1 || drawnScrollY == -1 || drawnFirstCol == -1;
        drawnScrollX = x;
        drawnScrollY = y;
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                if (full || col < drawnFirstCol || col > drawnLastCol || row < drawnFirstRow || row > drawnLastRow) {
                    int bx = col % 12 * 22;
                    int by = row % 14 * 22;
                    backBuffer.setClip(bx, by, 22, 22);
                    backBuffer.setColor(0);
                    backBuffer.fillRect(bx, by, 22, 22);
                    // Cells past the map edge stay black.
                    if (col < tileCols && row < tileRows) {
                        int index = row * tileCols + col;
                        if (hasTileset) {
                            // Tile images cannot be flipped, so the flip bit of level types 0, 1,
                            // 3 and 5 is only masked off.
                            int tile = tileMap[index] & (levelType == 0 || levelType == 1 || levelType == 3 || levelType == 5 ? 0x7f : 0xff);
                            if (tile != 255 && tileImages[tile] != null) {
                                SpriteSheet.drawImage(backBuffer, tileImages[tile], bx, by, 20);
                            }
                        } else {
                            drawTile(backBuffer, index, bx, by);
                        }
                    }
                }
            }
        }
        backBuffer.setClip(0, 0, 264, 308);
        setDrawnTileRange(firstCol, firstRow, lastCol, lastRow);
    }

    private static void drawMap() {
        // The screen's top-left corner is at (ox, oy) in the wrapping buffer, so four copies
        // shifted by the buffer size cover the view. For example, screen pixel 300 gives ox 36:
        // the copy at -36 fills x 0..227 and the copy at 228 the rest.
        int ox = (drawnScrollX * 22 >> 4) % 264;
        int oy = (drawnScrollY * 22 >> 4) % 308;
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        SpriteSheet.drawImage(screenGraphics, backgroundImage, -ox, -oy, 20);
        SpriteSheet.drawImage(screenGraphics, backgroundImage, 264 - ox, -oy, 20);
        SpriteSheet.drawImage(screenGraphics, backgroundImage, -ox, 308 - oy, 20);
        SpriteSheet.drawImage(screenGraphics, backgroundImage, 264 - ox, 308 - oy, 20);
    }

    private static void setDrawnTileRange(int firstCol, int firstRow, int lastCol, int lastRow) {
        // The tile range held in the back buffer. -1 makes the next scrollMap redraw every tile.
        drawnFirstCol = firstCol;
        drawnFirstRow = firstRow;
        drawnLastCol = lastCol;
        drawnLastRow = lastRow;
    }

    private static void closeMessage() {
        // Drops the message, and bars that are opening or open start to close.
        clearMessage();
        if (messageBarState == 1 || messageBarState == 2) {
            messageBarState = 3;
        }
    }

    private static void openMessage() {
        // Opens the message letterbox: drawPlayerHud grows the bars to size 4 and then holds them.
        // Bars already at full size are held at once.
        messageBarState = messageBarSize >= 4 ? 2 : 1;
    }
}
