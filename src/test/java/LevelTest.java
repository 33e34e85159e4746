import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing a level through the real MIDlet: Play loads level 1 (loader 15, story 29, gameplay 16),
 * the hero moves under the keys with the view following, the pause menu, game over with retry and
 * quit, and the second level. Each test starts and ends at the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2;

    static int heroInt(String name) throws Exception {
        return ((Integer) Host.field(Host.hero(), name)).intValue();
    }

    static void quitFromGameOver() throws Exception {
        Host.key(RIGHT_SOFT);
        Host.waitState(3000, 6);
    }

    static void dieAndWaitForGameOver() throws Exception {
        // the hero loses its health (a script it drifted into is skipped first): it dies and the
        // game-over panel comes up
        long end = System.currentTimeMillis() + 15000;
        while (Host.getInt("gameOverStage") != 1) {
            assertTrue("no game over", System.currentTimeMillis() < end);
            if (((Boolean) Host.get("scriptRunning")).booleanValue()) {
                Host.key(LEFT_SOFT);
            }
            Host.setField(Host.hero(), "health", Integer.valueOf(0));
            Thread.sleep(500);
        }
    }

    @Test
    public void a_playLoadsLevelOneWithItsActors() throws Exception {
        Host.toMainMenu();
        Host.playFromMenu();
        assertEquals(0, Host.getInt("levelIndex"));
        // level 1: 4 background objects, the script trigger, the checkpoint, the gate and the end
        // trigger; the hero and 3 enemies as actors, all with sheets, and a target
        assertEquals(8, Host.getInt("activeObjectCount"));
        assertEquals(5, Host.getInt("activeActorCount"));
        Object[] actors = (Object[]) Host.get("activeActors");
        for (int i = 0; i < 4; i++) {
            assertNotNull(Host.field(actors[i], "sheet"));
        }
        assertEquals(40, Host.getInt("tileCols"));
        // a removed actor leaves the lists on the next tick and is not drawn or updated again
        Object enemy = actors[1];
        Host.call("markRemoved", new Class[] {enemy.getClass()}, enemy);
        Thread.sleep(500);
        assertEquals(4, Host.getInt("activeActorCount"));
        for (int i = 0; i < 4; i++) {
            assertNotSame(enemy, actors[i]);
        }
        assertEquals(Host.field(enemy, "spawnId"), Integer.valueOf(((int[]) Host.get("removeQueue"))[0]));
        dieAndWaitForGameOver();
        quitFromGameOver();
    }

    @Test
    public void b_heroMovesUnderTheKeysAndTheViewFollows() throws Exception {
        Host.toMainMenu();
        Host.playFromMenu();
        int y = heroInt("y");
        int cameraY = ((Integer) Host.field(Host.get("camera"), "y")).intValue();
        Host.hold(UP, 2500);
        assertTrue("hero went up", heroInt("y") < y - (60 << 8));
        assertTrue("view followed", ((Integer) Host.field(Host.get("camera"), "y")).intValue() > cameraY);
        dieAndWaitForGameOver();
        quitFromGameOver();
    }

    @Test
    public void c_pauseMenuResumesTogglesSoundAndStopsTheTimer() throws Exception {
        Host.toMainMenu();
        Host.playFromMenu();
        Host.key(RIGHT_SOFT);
        Host.waitState(3000, 17);
        assertEquals(3, Host.getInt("menuId"));
        boolean music = ((Boolean) Host.get("soundEnabled")).booleanValue();
        Host.key(DOWN);
        Host.key(FIRE);
        assertEquals(!music, ((Boolean) Host.get("soundEnabled")).booleanValue());
        Thread.sleep(1500);
        Host.key(RIGHT_SOFT);
        Host.waitState(3000, 16);
        // the level timer (now - start - paused time) did not count the pause
        long played = System.currentTimeMillis() - ((Long) Host.get("lastTimeMillis")).longValue();
        long paused = ((Long) Host.get("pausedMillis")).longValue();
        assertTrue("paused " + paused + " of " + played, paused >= 1500 && paused < played);
        // the host hiding the canvas pauses too
        Object c = Host.canvas();
        c.getClass().getMethod("hideNotify").invoke(c);
        c.getClass().getMethod("showNotify").invoke(c);
        Host.waitState(3000, 17);
        // quit: the fifth item asks (no is selected), yes goes to the main menu
        for (int i = 0; i < 4; i++) {
            Host.key(DOWN);
        }
        Host.key(FIRE);
        Host.key(UP);
        Host.key(FIRE);
        Host.waitState(3000, 6);
        assertEquals(0, Host.getInt("menuId"));
    }

    @Test
    public void d_gameOverRetryRestartsTheLevel() throws Exception {
        Host.toMainMenu();
        Host.playFromMenu();
        dieAndWaitForGameOver();
        Host.key(LEFT_SOFT);
        Host.waitState(3000, 16);
        assertEquals(0, Host.getInt("gameOverStage"));
        assertEquals(1, heroInt("state"));
        assertEquals(100, heroInt("health"));
        assertEquals(1, Host.getInt("retryCount"));
        // back at the start, or at the checkpoint it passed
        assertTrue(Math.abs(heroInt("x") - Host.getInt("savedSpawnX")) < 120 << 8);
        // the pause menu's Restart asks (no is selected); yes starts the level again in place
        Host.key(RIGHT_SOFT);
        Host.waitState(3000, 17);
        for (int i = 0; i < 3; i++) {
            Host.key(DOWN);
        }
        Host.key(FIRE);
        Host.key(UP);
        Host.key(FIRE);
        Host.waitState(3000, 16);
        // only the level dialog stays saved (the results go back through it)
        assertEquals(0, Host.getInt("stackTop"));
        assertEquals(100, heroInt("health"));
        // the restarted level's timer starts again with no paused time
        assertEquals(Long.valueOf(0L), Host.get("pausedMillis"));
        dieAndWaitForGameOver();
        quitFromGameOver();
        assertEquals(0, Host.getInt("menuId"));
    }

    @Test
    public void e_secondLevelPlaysOnceOpen() throws Exception {
        Host.toMainMenu();
        Host.set("openLevels", Integer.valueOf(2));
        Host.call("updateItemFlags", new Class[0]);
        Host.key(UP);
        Host.playFromMenu();
        assertEquals(1, Host.getInt("levelIndex"));
        assertEquals(44, Host.getInt("tileCols"));
        int y = heroInt("y");
        Host.hold(UP, 1000);
        assertTrue(heroInt("y") < y);
        dieAndWaitForGameOver();
        quitFromGameOver();
    }

    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    @Test
    public void f_parserFillsMissingValuesWithZeroAndSkipsRemovedIds() throws Exception {
        Host.toMainMenu();
        Host.playFromMenu();
        Host.key(RIGHT_SOFT);
        Host.waitState(3000, 17);
        // records: a background object with only its type, then two enemies (type, x, y); the
        // first enemy's spawn id (1) is on the skip list
        Host.call("clearActorLists", new Class[0]);
        Host.set("levelRecords", bytes(1, 3, 0, 3, 1, 0, 50, 0, 60, 0, 3, 1, 0, 70, 0, 60, 0));
        ((int[]) Host.get("savedRemovedIds"))[0] = 1;
        Host.set("savedRemovedCount", Integer.valueOf(1));
        Host.call("parseLevelData", new Class[0]);
        Host.set("savedRemovedCount", Integer.valueOf(0));
        assertEquals(1, Host.getInt("activeObjectCount"));
        assertEquals(1, Host.getInt("activeActorCount"));
        Object enemy = ((Object[]) Host.get("activeActors"))[0];
        assertEquals(70 << 8, ((Integer) Host.field(enemy, "x")).intValue());
        assertEquals(2, ((Integer) Host.field(enemy, "spawnId")).intValue());
        int[] attributes = (int[]) Host.field(enemy, "attributes");
        for (int i = 0; i < 14; i++) {
            assertEquals(0, attributes[i]);
        }
        Object background = ((Object[]) Host.get("activeObjects"))[0];
        assertEquals(0, ((Integer) Host.field(background, "x")).intValue());
        for (int i = 0; i < 4; i++) {
            Host.key(DOWN);
        }
        Host.key(FIRE);
        Host.key(UP);
        Host.key(FIRE);
        Host.waitState(3000, 6);
    }

    @Test
    public void g_rleAndStreamingReadsTakeTheirShortPaths() throws Exception {
        Host.toMainMenu();
        Class[] rle = {byte[].class, int.class};
        // literals, a run, a run of 0 that still takes its byte; what the data leaves is 0
        assertArrayEquals(bytes(1, 2, 3, 9, 9, 9, 9, 0),
                (byte[]) Host.call("decompressRle", rle, bytes(0x83, 1, 2, 3, 4, 9, 0, 7), Integer.valueOf(8)));
        try {
            Host.call("decompressRle", rle, bytes(5, 1), Integer.valueOf(4));
            fail("more cells than the map holds");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        // streaming packs read forward only; empty and unknown entries read as null
        Class[] entry = {int.class};
        // (/d2: its level files, entries 7 on, are empty)
        assertEquals(Boolean.TRUE, Host.call("loadResource", new Class[] {String.class, boolean.class}, "/d2", Boolean.FALSE));
        assertNotNull(Host.call("readEntry", entry, Integer.valueOf(3)));
        assertNull(Host.call("readEntry", entry, Integer.valueOf(1)));
        assertNull(Host.call("readEntry", entry, Integer.valueOf(8)));
        assertNull(Host.call("readEntry", entry, Integer.valueOf(60)));
        Host.call("closeResource", new Class[0]);
        assertEquals(Boolean.FALSE, Host.call("loadResource", new Class[] {String.class, boolean.class}, "/l9", Boolean.FALSE));
    }
}
