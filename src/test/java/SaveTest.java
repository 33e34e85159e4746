import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

import org.microemu.MIDletBridge;

/**
 * Exit from the main menu ends the game (state 0: settings saved, MIDlet destroyed), and sound and
 * difficulty set in Options come back on the next start. The host keeps record stores in files
 * (--rms file) under user.home, here a fresh folder in target/.
 */
public class SaveTest {

    @Test
    public void exitSavesAndSettingsSurviveARestart() throws Exception {
        File home = File.createTempFile("rms", "home", new File("target"));
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        Host.startWith("--rms", "file");
        Host.toMainMenu();
        // Options, sound submenu: sound off, difficulty from easy to normal
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertFalse(((Boolean) Host.get("soundEnabled")).booleanValue());
        assertEquals(1, Host.getInt("difficulty"));
        Host.key(Host.RIGHT_SOFT);
        Host.key(Host.RIGHT_SOFT);
        // Exit, Yes
        Host.key(Host.UP);
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        assertEquals(11, Host.getInt("menuId"));
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        Host.waitState(3000, 0);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == Host.midlet() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse("the MIDlet was not destroyed", MIDletBridge.getCurrentMIDlet() == Host.midlet());
        // started again: the sound question stands on "No", the difficulty is kept
        Host.startWith("--rms", "file");
        Host.waitState(20000, 6);
        assertEquals(7, Host.getInt("menuId"));
        assertEquals(2, Host.getInt("menuCursor"));
        assertEquals(1, Host.getInt("difficulty"));
    }
}
