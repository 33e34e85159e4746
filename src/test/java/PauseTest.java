import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The host interrupts play: pauseApp (quitRequested, taken up by paint) and hideNotify/showNotify
 * both land in the pause menu (state 17, menu 3), which resumes play. No level is played here
 * (the level loader is built elsewhere), so play is stood in: state 16 with paint() held
 * (painting set) so no gameplay frame runs without a level.
 */
public class PauseTest {

    static void standInPlay() throws Exception {
        Host.set("painting", Boolean.TRUE);
        Host.set("transitionStep", Integer.valueOf(0));
        Host.set("frameCounter", Integer.valueOf(16));
        Thread.sleep(200);
    }

    static void inPauseMenu() throws Exception {
        assertEquals(17, Host.state());
        assertEquals(3, Host.getInt("actionState"));
        assertEquals(1, Host.getInt("resumeMode"));
        assertEquals(0, Host.getInt("stackTop"));
    }

    @Test
    public void hostPauseAndHideDuringPlayLandInThePauseMenuAndResume() throws Exception {
        Host.startWith();
        Host.toMainMenu();
        // pauseApp, then startApp
        standInPlay();
        Host.pauseApp(true);
        Thread.sleep(300);
        inPauseMenu();
        Host.set("painting", Boolean.FALSE);
        Host.pauseApp(false);
        Thread.sleep(300);
        assertFalse(((Boolean) Host.get("quitRequested")).booleanValue());
        inPauseMenu();
        // Resume goes back to play
        Host.key(Host.FIRE);
        Host.waitState(3000, 16);
        // hideNotify (another screen is shown), then showNotify
        standInPlay();
        Host.hide(true);
        inPauseMenu();
        Host.set("painting", Boolean.FALSE);
        Host.hide(false);
        Thread.sleep(300);
        assertFalse(((Boolean) Host.get("exiting")).booleanValue());
        inPauseMenu();
        Host.key(Host.RIGHT_SOFT);
        Host.waitState(3000, 16);
    }
}
