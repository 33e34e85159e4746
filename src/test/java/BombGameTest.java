import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Bomb lanes (intro 26, game 23): reached through goToScreen, paused and resumed from menu 8, lost
 * when the bombs fill up and when time runs out, retried, left, and won by hitting the lanes; a
 * win or a quit goes back to the level (state 16).
 */
public class BombGameTest {

    // lane -> key: 1, 2, 3, 4, 6, 7, 8, 9 around the centre
    static final char[] LANE_KEYS = { '1', '2', '3', '4', '6', '7', '8', '9' };
    // lane -> a point in its touch area
    static final int[][] LANE_TAPS = { {56, 98}, {119, 86}, {185, 98}, {46, 160}, {193, 160}, {56, 223},
            {119, 234}, {185, 223} };

    /** The first lane with an enemy on it, -1 none. */
    static int laneWithEnemy() throws Exception {
        int[] lanes = (int[]) Host.get("laneEnemyCount");
        for (int lane = 0; lane < 8; lane++) {
            if (lanes[lane] > 0) {
                return lane;
            }
        }
        return -1;
    }

    @Test
    public void reachedLostRetriedPausedLeftAndWon() throws Exception {
        MiniGame.boot();
        MiniGame.enter(26, 2);
        MiniGame.start(26);
        assertEquals(12, Host.getInt("bombsLeft"));

        // no hits: every enemy that arrives gives a bomb back; 16 bombs lose
        MiniGame.waitInt("miniGameResult", 1, 20000);
        assertEquals(16, Host.getInt("bombsLeft"));
        MiniGame.waitInt("resultCountdown", 0, 5000);
        Host.key(MiniGame.LEFT_SOFT);
        Host.waitState(2000, 26);

        // the retry starts afresh; this time the clock runs out
        MiniGame.start(26);
        assertEquals(12, Host.getInt("bombsLeft"));
        MiniGame.pauseAndResume(23);
        Host.set("miniGameTimer", Integer.valueOf(5));
        MiniGame.waitInt("miniGameResult", 1, 3000);
        MiniGame.waitInt("resultCountdown", 0, 5000);
        Host.key(MiniGame.RIGHT_SOFT);
        Host.waitState(2000, 16);

        // level 0 starts with 8 bombs; each hit lane uses one, none left wins
        MiniGame.enter(26, 0);
        MiniGame.start(26);
        assertEquals(8, Host.getInt("bombsLeft"));
        // after the host hides the game (a call) and Resume, a tap on a lane with an enemy hits it
        Host.hide(true);
        Host.hide(false);
        Host.waitState(2000, 17);
        Host.key(MiniGame.FIRE);
        Host.waitState(2000, 23);
        long end = System.currentTimeMillis() + 10000;
        while (Host.getInt("bombsLeft") >= 8) {
            assertTrue("no lane hit by touch", System.currentTimeMillis() < end);
            int lane = laneWithEnemy();
            if (lane >= 0) {
                Host.tap(LANE_TAPS[lane][0], LANE_TAPS[lane][1]);
            }
            Thread.sleep(20);
        }
        end = System.currentTimeMillis() + 60000;
        while (Host.getInt("resultCountdown") == -1) {
            assertTrue(System.currentTimeMillis() < end);
            int lane = laneWithEnemy();
            if (lane >= 0) {
                Host.key(LANE_KEYS[lane]);
            }
            Thread.sleep(20);
        }
        assertEquals(-1, Host.getInt("miniGameResult"));
        assertEquals(0, Host.getInt("bombsLeft"));
        Host.waitState(6000, 16);
    }
}
