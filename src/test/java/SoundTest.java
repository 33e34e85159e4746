import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Sound through the real MIDlet: the title music starts when the sound question is answered yes,
 * the level start plays the level's music, hiding the game stops it, the level's script plays an
 * ADPCM effect; with sound switched off in the pause menu the level played again and the effect
 * create no player.
 */
public class SoundTest {

    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /** Moves the menu selection down (key 8) to the item with this label id, then selects it. */
    static void choose(int label) throws Exception {
        for (int i = 0; i < 10; i++) {
            int[] items = (int[]) Host.get("menuItems");
            if ((items[Host.getInt("menuCursor")] & 0xffff) == label) {
                Host.key('5');
                return;
            }
            Host.key('8');
        }
        throw new AssertionError("no menu item " + label);
    }

    static Player player() throws Exception {
        return (Player) Host.get("currentPlayer");
    }

    static void playSound(int id) throws Exception {
        Thread.sleep(600); // the 500 ms throttle
        Host.call("playSound", new Class[] { int.class }, Integer.valueOf(id));
    }

    @Test
    public void titleLevelMusicAndEffectPlayOnlyWithSoundOn() throws Exception {
        Host.start();
        Host.waitState(20000, 6);
        Host.key(FIRE); // "Enable sound?" yes
        Host.waitState(5000, 9);
        Player title = player();
        assertNotNull(title);
        assertEquals("audio/midi", title.getContentType());
        assertEquals(Player.STARTED, title.getState());
        assertTrue(Host.players().contains(title));

        Host.key(LEFT_SOFT);
        Host.waitState(3000, 41);
        Thread.sleep(1200);
        Host.key('5');
        Host.waitState(3000, 6);
        Host.playFromMenu();
        Player music = player();
        assertEquals("audio/midi", music.getContentType());
        assertEquals(Player.STARTED, music.getState());
        assertTrue(Host.players().contains(music));

        Host.hide(true); // to the pause menu, sound stopped
        Host.hide(false);
        Host.waitState(3000, 17);
        assertEquals(Player.CLOSED, music.getState());
        // back in play, the level's script (skipped) opens the gate with ADPCM effect 12
        Host.key(RIGHT_SOFT);
        Host.waitState(3000, 16);
        Host.setField(Host.hero(), "x", Integer.valueOf(160 << 8));
        ScriptTest.waitFor("script", 3000,
                () -> ((Boolean) Host.get("scriptRunning")).booleanValue()
                        && Host.getInt("letterboxState") == 0);
        Host.hold(LEFT_SOFT);
        ScriptTest.waitFor("effect", 2000, () -> Host.getInt("currentSound") == 12 && player() != null);
        Host.release(LEFT_SOFT);
        Player effect = player();
        assertEquals("audio/x-wav", effect.getContentType());
        // the host closes a WAV player when its clip stops after playing to the end
        long end = System.currentTimeMillis() + 3000;
        while (Host.players().contains(effect) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(Host.players().isEmpty());

        Host.key(RIGHT_SOFT);
        Host.waitState(3000, 17);
        choose(11); // sound on -> off
        assertEquals(Boolean.FALSE, Host.get("soundEnabled"));
        choose(32); // quit to the main menu and play the level again
        choose(37);
        Host.waitState(3000, 6);
        Host.playFromMenu();
        playSound(10);
        assertNull(player());
        assertTrue(Host.players().isEmpty());
    }
}
