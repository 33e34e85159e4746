import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The start path: boot logo, intro pages and loading lead to the sound question (state 6 with menu
 * 7); answering it goes through the splash pages to the "press a key" screen (41) and the main menu.
 */
public class StartTest {

    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;

    @Test
    public void startReachesTheSoundQuestionAndTheMainMenu() throws Exception {
        Host.start();
        Host.waitState(20000, 6);
        assertEquals(7, ((Integer) Host.get("menuId")).intValue());
        Host.press(FIRE);
        Host.waitState(3000, 9);
        Host.press(LEFT_SOFT);
        Host.waitState(3000, 41);
        Thread.sleep(1200);
        Host.press('5');
        Host.waitState(3000, 6);
        assertEquals(0, ((Integer) Host.get("menuId")).intValue());
    }
}
