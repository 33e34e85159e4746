import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Sound through the real MIDlet: the title music starts when the sound question is answered yes,
 * the Options sound switch stops it, the level loader loads the level's music and effects, and
 * with sound off nothing is created; with sound on the level music plays until the game is hidden,
 * and an ADPCM effect plays.
 */
public class SoundTest {

    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /** Moves the menu selection down (key 8) to the item with this label id, then selects it. */
    static void choose(int label) throws Exception {
        for (int i = 0; i < 10; i++) {
            int[] items = (int[]) Host.get("menuItems");
            if ((items[((Integer) Host.get("resumeMode")).intValue()] & 0xffff) == label) {
                Host.press('5');
                return;
            }
            Host.press('8');
        }
        throw new AssertionError("no menu item " + label);
    }

    static Player player() throws Exception {
        return (Player) Host.get("currentPlayer");
    }

    @Test
    public void titleLevelMusicAndEffectPlayOnlyWithSoundOn() throws Exception {
        Host.start();
        Host.waitState(20000, 6);
        Host.press(FIRE); // "Enable sound?" yes
        Host.waitState(5000, 9);
        Player title = player();
        assertNotNull(title);
        assertEquals("audio/midi", title.getContentType());
        assertEquals(Player.STARTED, title.getState());
        assertTrue(Host.players().contains(title));

        Host.press(LEFT_SOFT);
        Host.waitState(3000, 41);
        Thread.sleep(1200);
        Host.press('5');
        Host.waitState(3000, 6);
        choose(4); // Options
        choose(5); // Sound
        choose(11); // sound on -> off
        assertEquals(Boolean.FALSE, Host.get("musicEnabled"));
        // stopped and closed (the host also closes a MIDI player at its end of media)
        assertTrue(Host.players().isEmpty());

        Host.press(RIGHT_SOFT);
        Host.press(RIGHT_SOFT);
        choose(2); // Play: first level
        Host.waitState(3000, 33);
        Host.press(FIRE);
        // loading step 3 reads the level's music and the effects from /s
        int song = 0;
        long end = System.currentTimeMillis() + 10000;
        while (song == 0 && System.currentTimeMillis() < end) {
            Object[] streams = (Object[]) Host.get("soundStreams");
            for (int i = 1; i <= 5; i++) {
                if (streams[i] != null && streams[10] != null) {
                    song = i;
                }
            }
            Thread.sleep(20);
        }
        assertTrue(song > 0);
        Thread.sleep(600); // the 500 ms throttle
        Player off = player();
        Host.call("playSound", Integer.valueOf(song));
        Host.call("playSound", Integer.valueOf(10));
        assertSame(off, player());
        assertTrue(Host.players().isEmpty());

        // sound on: the level start's playSound(song), then an effect as the game plays them
        Host.set("musicEnabled", Boolean.TRUE);
        Thread.sleep(600);
        Host.call("playSound", Integer.valueOf(song));
        Player music = player();
        assertEquals("audio/midi", music.getContentType());
        assertEquals(Player.STARTED, music.getState());
        // hiding the game stops it
        Object canvas = Host.canvas();
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        assertEquals(Player.CLOSED, music.getState());
        Thread.sleep(600);
        Host.call("playSound", Integer.valueOf(10));
        Player effect = player();
        assertEquals("audio/x-wav", effect.getContentType());
        assertTrue(Host.players().contains(effect));
        // the host closes a WAV player when its clip stops after playing to the end
        end = System.currentTimeMillis() + 3000;
        while (Host.players().contains(effect) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(Host.players().isEmpty());
    }
}
