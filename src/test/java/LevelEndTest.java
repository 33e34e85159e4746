import static org.junit.Assert.*;

import java.io.File;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * Winning levels through the real MIDlet, with the record store kept in files (a fresh folder in
 * target/) so the game can be started again: level 1 is won at its far side (stage card 38,
 * results 19 with the score of how it was played), level 2 opens and its dialog (33) starts it;
 * the best score is still there after a restart; the last level ends in the ending (40) and the
 * title (39); the story's back key shows a timed message (20) that returns to the level dialog,
 * and a confirm message (21) returns where it was called from.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {

    static void quitFromPause() throws Exception {
        Host.key(Host.RIGHT_SOFT);
        Host.waitState(3000, 17);
        Host.choose(32);
        Host.choose(37);
        Host.waitState(3000, 6);
    }

    @Test
    public void a_winningLevelOneScoresItAndOpensLevelTwo() throws Exception {
        File home = File.createTempFile("rms", "home", new File("target"));
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        Host.startWith("--rms", "file");
        Host.toMainMenu();
        Host.playFromMenu();
        // one retry after a game over: the hero runs off the bottom of the map
        Host.hold(Host.DOWN, 3000);
        while (Host.getInt("gameOverStage") != 1) {
            Thread.sleep(50);
        }
        Host.key(Host.LEFT_SOFT);
        Host.waitState(3000, 16);
        Host.winLevel();
        // level 1 points, no hits of its one target, no bonus items to find (the full 20000),
        // one retry; times the difficulty
        int difficulty = Host.getInt("difficulty");
        assertEquals((1000 + 0 + 20000 - 2000) * (difficulty + 2) / 2, Host.getInt("totalScore"));
        assertEquals(Host.getInt("totalScore"), ((int[]) Host.get("bestScores"))[0]);
        assertTrue(((Boolean) Host.get("newRecord")).booleanValue());
        assertEquals(2, Host.getInt("openLevels"));
        // the level's time, not a clock
        long time = ((Long) Host.get("elapsedTime")).longValue();
        assertTrue(time > 3000 && time < 60000);
        // the next-level dialog, then level 2
        Host.key(Host.FIRE);
        Host.waitState(5000, 33);
        assertEquals(1, Host.getInt("selectedLevel"));
        Host.key(Host.FIRE);
        Host.waitState(20000, 29);
        while (Host.state() == 29) {
            Host.key(Host.FIRE);
        }
        Host.waitState(3000, 16);
        assertEquals(1, Host.getInt("levelIndex"));
        assertEquals(44, Host.getInt("tileCols"));
        quitFromPause();
    }

    @Test
    public void b_bestScoreIsStillShownAfterARestart() throws Exception {
        int best = ((int[]) Host.get("bestScores"))[0];
        Host.choose(10);
        Host.choose(23);
        Host.waitState(3000, 0);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == Host.midlet() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Host.startWith("--rms", "file");
        Host.toMainMenu();
        // Options, High scores
        Host.choose(4);
        Host.choose(6);
        Host.waitState(3000, 36);
        assertEquals(best, ((int[]) Host.get("bestScores"))[0]);
        // level 1 and level 2 rows show scores (the rest "locked"), the total row their sum
        assertEquals(2, Host.getInt("openLevels"));
        assertEquals(best, ((int[]) Host.get("bestScores"))[13]);
        Host.key(Host.RIGHT_SOFT);
        Host.key(Host.RIGHT_SOFT);
        Host.waitState(3000, 6);
    }

    @Test
    public void c_winningTheLastLevelShowsTheEndingThenTheTitle() throws Exception {
        Host.toMainMenu();
        Host.set("openLevels", Integer.valueOf(13));
        Host.call("updateItemFlags", new Class[0]);
        Host.choose(1);
        Host.waitState(5000, 12);
        assertEquals(12, Host.getInt("selectedLevel"));
        Host.key(Host.FIRE);
        Host.waitState(20000, 29);
        while (Host.state() == 29) {
            Host.key(Host.FIRE);
        }
        Host.waitState(3000, 16);
        assertEquals(12, Host.getInt("levelIndex"));
        Host.winLevel();
        assertEquals(0, Host.getInt("levelIndex"));
        Host.key(Host.FIRE);
        Host.waitState(5000, 40);
        // the ending waits for the skip key, then the title takes any key to the main menu
        Host.key(Host.FIRE);
        assertEquals(40, Host.state());
        Host.key(Host.LEFT_SOFT);
        Host.waitState(3000, 39);
        Host.key(Host.FIRE);
        Host.waitState(3000, 6);
        assertEquals(0, Host.getInt("menuId"));
    }

    @Test
    public void d_messagesReturnWhereTheyWereCalledFrom() throws Exception {
        Host.toMainMenu();
        // the story's back key: a timed message (20) with no time, back to the level dialog
        Host.choose(2);
        Host.waitState(5000, 33);
        Host.key(Host.FIRE);
        Host.waitState(20000, 29);
        Host.key(Host.RIGHT_SOFT);
        Host.waitState(3000, 20, 33);
        Host.waitState(3000, 33);
        assertEquals(-1, Host.getInt("stackTop"));
        // a confirm message (21) stays until fire, then its caller's state comes back
        Host.call("showTimedMessage", new Class[] {String.class, long.class, int.class}, "Saved", Long.valueOf(-1), Integer.valueOf(33));
        Thread.sleep(600);
        assertEquals(21, Host.state());
        Host.key(Host.DOWN);
        assertEquals(21, Host.state());
        Host.key(Host.FIRE);
        Host.waitState(3000, 33);
        Host.key(Host.RIGHT_SOFT);
        Host.waitState(3000, 6);
    }
}
