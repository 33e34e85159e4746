import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Encroach (intro 28, game 25), level 1 (6 x 4 open cells, an enemy going to and fro on the line
 * y = 132 at x 110..132): reached through goToScreen, lost after three deaths on the enemy's line,
 * retried, paused and resumed, then won by two cuts that claim 18 of the 24 cells; the win goes
 * back to the level (state 16).
 */
public class EncroachTest {

    /** Holds a direction until the player's corner reaches the value (gridPlayerX x, gridPlayerY
     *  y). */
    static void walk(int key, String field, int value) throws Exception {
        Host.hold(key);
        try {
            MiniGame.waitInt(field, value, 5000);
        } finally {
            Host.release(key);
        }
        Thread.sleep(150);
    }

    @Test
    public void reachedLostRetriedPausedAndWon() throws Exception {
        MiniGame.boot();
        MiniGame.enter(28, 1);
        MiniGame.start(28);
        assertEquals(24, Host.getInt("fillableCells"));
        walk(MiniGame.RIGHT, "gridPlayerX", 110);
        for (int tries = 2; tries >= 0; tries--) {
            walk(MiniGame.DOWN, "gridPlayerY", 132);
            MiniGame.waitTrue("playerDead", 5000);
            MiniGame.waitInt("triesLeft", tries - 1, 5000);
            assertEquals(66, Host.getInt("gridPlayerY"));
        }
        MiniGame.waitInt("miniGameResult", 1, 2000);
        MiniGame.waitInt("resultCountdown", 0, 5000);
        Host.key(MiniGame.LEFT_SOFT);
        Host.waitState(2000, 28);

        MiniGame.start(28);
        MiniGame.pauseAndResume(25);
        assertEquals(0, Host.getInt("claimedCells"));
        // down the middle: 12 cells a side, the left ones are claimed
        walk(MiniGame.DOWN, "gridPlayerY", 154);
        MiniGame.waitInt("claimedCells", 12, 2000);
        // across the right half: 6 cells a side, the upper ones are claimed; 6 left (< 10) wins
        walk(MiniGame.UP, "gridPlayerY", 110);
        walk(MiniGame.RIGHT, "gridPlayerX", 154);
        MiniGame.waitInt("percentClaimed", 100, 2000);
        assertEquals(-1, Host.getInt("miniGameResult"));
        Host.waitState(6000, 16);
    }
}
