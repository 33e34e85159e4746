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
        // the hero runs off the bottom of the map: out of the level it is killed
        Host.hold(DOWN, 1500);
        long end = System.currentTimeMillis() + 15000;
        while (Host.getInt("transitionStep") != 1) {
            assertTrue("no game over", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void a_playLoadsLevelOneWithItsActors() throws Exception {
        Host.toMainMenu();
        Host.playFromMenu();
        assertEquals(0, Host.getInt("levelIndex"));
        // level 1: 4 background objects; the hero and 3 enemies as actors, all with sheets
        assertEquals(4, Host.getInt("tileObjectCount"));
        assertEquals(4, Host.getInt("flaggedActorCount"));
        Object[] actors = (Object[]) Host.get("activeActors");
        for (int i = 0; i < 4; i++) {
            assertNotNull(Host.field(actors[i], "sheet"));
        }
        assertEquals(40, Host.getInt("tileCols"));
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
        assertEquals(3, Host.getInt("actionState"));
        boolean music = ((Boolean) Host.get("musicEnabled")).booleanValue();
        Host.key(DOWN);
        Host.key(FIRE);
        assertEquals(!music, ((Boolean) Host.get("musicEnabled")).booleanValue());
        Thread.sleep(1500);
        Host.key(RIGHT_SOFT);
        Host.waitState(3000, 16);
        // the level timer (now - start - paused time) did not count the pause
        long played = System.currentTimeMillis() - ((Long) Host.get("lastTimeMillis")).longValue();
        assertTrue(((Long) Host.get("elapsedMillis")).longValue() >= 1500);
        assertTrue(played - ((Long) Host.get("elapsedMillis")).longValue() < played - 1500);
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
        assertEquals(0, Host.getInt("actionState"));
    }

    @Test
    public void d_gameOverRetryRestartsTheLevel() throws Exception {
        Host.toMainMenu();
        Host.playFromMenu();
        int x = heroInt("x");
        dieAndWaitForGameOver();
        Host.key(LEFT_SOFT);
        Host.waitState(3000, 16);
        assertEquals(0, Host.getInt("transitionStep"));
        assertEquals(1, heroInt("state"));
        assertEquals(100, heroInt("health"));
        assertEquals(1, Host.getInt("levelHealth"));
        assertTrue(heroInt("x") < x + (120 << 8));
        dieAndWaitForGameOver();
        quitFromGameOver();
        assertEquals(0, Host.getInt("actionState"));
    }

    @Test
    public void e_secondLevelPlaysOnceOpen() throws Exception {
        Host.toMainMenu();
        Host.set("currentLevel", Integer.valueOf(2));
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
}
