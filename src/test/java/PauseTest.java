import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The host interrupts play of level 1: pauseApp (interruptRequested, taken up by paint) and
 * hideNotify/showNotify both land in the pause menu (state 17, menu 3), which resumes play.
 */
public class PauseTest {

    static void inPauseMenu() throws Exception {
        assertEquals(17, Host.state());
        assertEquals(3, Host.getInt("menuId"));
        assertEquals(1, Host.getInt("menuCursor"));
        // the level dialog and the game are saved
        assertEquals(1, Host.getInt("stackTop"));
    }

    @Test
    public void hostPauseAndHideDuringPlayLandInThePauseMenuAndResume() throws Exception {
        Host.startWith();
        Host.toMainMenu();
        Host.playFromMenu();
        // pauseApp, then startApp
        Host.pauseApp(true);
        Thread.sleep(300);
        inPauseMenu();
        Host.pauseApp(false);
        Thread.sleep(300);
        assertFalse(((Boolean) Host.get("interruptRequested")).booleanValue());
        inPauseMenu();
        // Resume goes back to play
        Host.key(Host.FIRE);
        Host.waitState(3000, 16);
        // hideNotify (another screen is shown), then showNotify
        Host.hide(true);
        inPauseMenu();
        Host.hide(false);
        Thread.sleep(300);
        assertFalse(((Boolean) Host.get("canvasHidden")).booleanValue());
        inPauseMenu();
        Host.key(Host.RIGHT_SOFT);
        Host.waitState(3000, 16);
    }
}
