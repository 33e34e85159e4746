import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Test helper for the mini games (states 26-28 intro, 23-25 games): boots the MIDlet to the main
 * menu and enters a mini game through goToScreen, the call the level makes.
 */
final class MiniGame {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7;

    /** The start path of StartTest, to the main menu (state 6). */
    static void boot() throws Exception {
        Host.start();
        Host.waitState(20000, 6);
        Host.key(FIRE);
        Host.waitState(3000, 9);
        Host.key(LEFT_SOFT);
        Host.waitState(3000, 41);
        Thread.sleep(1200);
        Host.key('5');
        Host.waitState(3000, 6);
    }

    /**
     * Enters mini game intro state 26, 27 or 28 at the given mini game level, as the level does:
     * the level's terminal sets the mini game level (miniGameLevel) and calls goToScreen
     * (MiniGameEntryTest takes that route). These tests enter from the main menu, so the test
     * stands in for the level with what goToScreen and restartLevel read: a hero and empty level
     * records.
     */
    static void enter(int state, int level) throws Exception {
        if (Host.get("tileMap") == null) {
            // no level: a hero and empty level records; state 16's frames fail without a level
            // (paint then stays marked as painting), and nothing asks for a repaint of it
            if (Host.get("hero") == null) {
                Host.set("hero", Host.make("Sprite"));
            }
            Host.set("hasTileset", Boolean.TRUE);
            Host.set("levelRecords", new byte[0]);
            Host.set("dirtyFlags", Integer.valueOf(0));
            Host.set("painting", Boolean.FALSE);
        }
        Host.set("miniGameLevel", Integer.valueOf(level));
        Host.callBetweenFrames("goToScreen", Integer.valueOf(state));
        assertEquals(state, Host.state());
    }

    /**
     * From the intro to the running game: the intro takes input from its 56th frame; a confirm
     * starts the game (state - 3), whose message waits for a confirm, then the countdown runs.
     */
    static void start(int state) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (Host.getInt("stateFrame") < 57) {
            assertTrue("intro frame " + Host.getInt("stateFrame"), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        Host.key(FIRE);
        Host.waitState(2000, state - 3);
        Host.key(FIRE);
        waitTrue("miniGameStarted", 8000);
        // the game adds its touch areas on its first frame
        Thread.sleep(300);
    }

    static void waitTrue(String field, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!((Boolean) Host.get(field)).booleanValue()) {
            assertTrue(field + " still false", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits for an int field to reach a value. */
    static void waitInt(String field, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (Host.getInt(field) != value) {
            assertTrue(field + " = " + Host.getInt(field) + ", expected " + value, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * The pause menu (menu 8) from the game's exit key: state 17 over the game; Resume (the first
     * item, selected) goes back to the same game state.
     */
    static void pauseAndResume(int state) throws Exception {
        Host.key(RIGHT_SOFT);
        Host.waitState(2000, 17);
        assertEquals(8, Host.getInt("menuId"));
        assertEquals(state, Host.getInt("previousScreenState"));
        Host.key(FIRE);
        Host.waitState(2000, state);
    }
}
