import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The way the game reaches a mini game: level 2's terminal (record 9) opens the bomb lanes' intro
 * (26) at mini game level 0; winning it goes back into the level (16) and runs the terminal's
 * reward command, which opens the gate of group 101.
 */
public class MiniGameEntryTest {

    @Test
    public void levelTwosTerminalOpensTheBombGameAndItsWinOpensTheGate() throws Exception {
        Host.toMainMenu();
        Host.set("openLevels", Integer.valueOf(2));
        Host.call("updateItemFlags", new Class[0]);
        Host.key(MiniGame.UP);
        Host.playFromMenu();
        assertEquals(1, Host.getInt("levelIndex"));
        long end = System.currentTimeMillis() + 30000;
        while (Host.state() == 16) {
            assertTrue("terminal not reached", System.currentTimeMillis() < end);
            if (((Boolean) Host.get("scriptRunning")).booleanValue()) {
                Host.key(MiniGame.LEFT_SOFT);
            }
            Host.hold(MiniGame.RIGHT, 300);
        }
        Host.waitState(1000, 26);
        assertEquals(0, Host.getInt("miniGameLevel"));
        assertEquals(101, Host.getInt("winCommand"));
        MiniGame.start(26);
        end = System.currentTimeMillis() + 60000;
        while (Host.getInt("resultCountdown") == -1) {
            assertTrue(System.currentTimeMillis() < end);
            int lane = BombGameTest.laneWithEnemy();
            if (lane >= 0) {
                Host.key(BombGameTest.LANE_KEYS[lane]);
            }
            Thread.sleep(20);
        }
        Host.waitState(6000, 16);
        Object[] objects = (Object[]) Host.get("activeObjects");
        boolean opened = false;
        for (int i = 0; i < Host.getInt("activeObjectCount"); i++) {
            int[] a = (int[]) Host.field(objects[i], "attributes");
            if (a.length > 2 && a[2] == 101) {
                opened = ((Integer) Host.field(objects[i], "state")).intValue() == 100;
            }
        }
        assertTrue("gate opened", opened);
    }
}
