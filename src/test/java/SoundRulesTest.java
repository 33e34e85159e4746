/*
 * Exercises GameCanvas's private statics by reflection in this JVM, with no MIDlet running. The
 * helpers slice entries out of pack files on the class path, reach private static fields and
 * methods, and backdate lastSoundTime so a request clears the throttle. Before each test, the
 * ADPCM table comes from entry 0 of /d2 and sound streams 1 to 23 come from /s, sound is enabled,
 * the sound-25 counter is zeroed and any player is stopped. The tests then check the decoder's WAV
 * output, entry reads from a stream that returns short reads, the throttle, priorities and
 * popScreen's music restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.media.Player;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules under playSound and the ADPCM decoder, on GameCanvas's statics in this JVM (no MIDlet
 * running), with the packs makepacks.py writes and the host's real players.
 */
public class SoundRulesTest {

    /** Entry i of a pack on the class path (u16 LE count, u32 LE offsets, data). */
    static byte[] entry(String pack, int i) throws Exception {
        // Offsets count from the start of the data, after the 2-byte count and the 4-byte offsets,
        // so with 24 entries the data starts at byte 98; entry i ends where the next offset
        // points.
        byte[] all = pack(pack);
        int n = all[0] & 0xff | (all[1] & 0xff) << 8;
        int from = 2 + 4 * n + le(all, 2 + 4 * i), to = 2 + 4 * n + le(all, 6 + 4 * i);
        byte[] e = new byte[to - from];
        System.arraycopy(all, from, e, 0, e.length);
        return e;
    }

    /**
     * The buffer is sized by available() and filled by readFully, which throws EOFException if the
     * stream ends first.
     */
    static byte[] pack(String pack) throws Exception {
        DataInputStream in = new DataInputStream(SoundRulesTest.class.getResourceAsStream(pack));
        byte[] all = new byte[in.available()];
        in.readFully(all);
        return all;
    }

    /**
     * Each byte is masked to 0..255 before shifting so that a negative byte does not sign-extend
     * into the higher bytes.
     */
    static int le(byte[] b, int p) {
        return b[p] & 0xff | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16 | (b[p + 3] & 0xff) << 24;
    }

    /**
     * Static fields, so get and set pass null as the target.
     */
    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Only one-parameter static methods; an exception thrown inside arrives wrapped in
     * InvocationTargetException.
     */
    static Object call(String name, Class type, Object arg) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        return m.invoke(null, arg);
    }

    static void stop() throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("stopSound");
        m.setAccessible(true);
        m.invoke(null);
    }

    /** A request after the 500 ms throttle window. */
    static Player play(int id) throws Exception {
        set("lastSoundTime", Long.valueOf(System.currentTimeMillis() - 600));
        call("playSound", int.class, Integer.valueOf(id));
        return (Player) get("currentPlayer");
    }

    @Before
    public void sounds() throws Exception {
        set("adpcmTable", entry("/d2", 0));
        ByteArrayInputStream[] streams = new ByteArrayInputStream[24];
        for (int i = 1; i < 24; i++) {
            byte[] e = entry("/s", i);
            // Entries 10 and above go through decodeAdpcm into WAV bytes first; lower entries are
            // used as stored.
            streams[i] = new ByteArrayInputStream(i >= 10 ? (byte[]) call("decodeAdpcm", byte[].class, e) : e);
        }
        set("soundStreams", streams);
        set("soundEnabled", Boolean.TRUE);
        set("sound25Count", Integer.valueOf(0));
        // Stops any player left by an earlier test, so each test starts with no player.
        stop();
    }

    @Test
    public void decoderTurnsBlocksIntoAnEightBitWav() throws Exception {
        // A count byte (2 blocks) and then two 256-byte blocks; each block has a 4-byte header and
        // 252 data bytes, which give 504 nibbles plus the header sample, 505 samples per block.
        byte[] in = new byte[1 + 2 * 256];
        in[0] = 2;
        // block 1: predictor -256, step index 64 (step 3327), nibbles 7, 15, 0, 8, then zeros
        in[1] = 0;
        in[2] = (byte) 0xff;
        in[3] = 64;
        in[5] = 0x7f;
        in[6] = 0x08;
        // block 2: predictor 0x4000, step index 0
        in[258] = 0x40;
        byte[] wav = (byte[]) call("decodeAdpcm", byte[].class, in);
        // A 44-byte header plus 2 × 505 samples; the RIFF size at byte 4 is 1054 − 8 = 1046, and
        // the data size at byte 40 is 1010.
        assertEquals(44 + 1010, wav.length);
        assertEquals(1046, le(wav, 4));
        assertEquals(1010, le(wav, 40));
        // -256 -> 127; +6236 = 5980 -> 151; -13372 = -7392 -> 99; +1911 = -5481 -> 106;
        // -1737 = -7218 -> 99 (high byte of the predictor, sign bit flipped)
        int[] first = { 127, 151, 99, 106, 99 };
        for (int i = 0; i < first.length; i++) {
            assertEquals(first[i], wav[44 + i] & 0xff);
        }
        // Sample 505 is block 2's header sample: predictor 0x4000 has high byte 0x40, and flipping
        // the sign bit gives 0xc0.
        assertEquals(0xc0, wav[44 + 505] & 0xff);
        // the host reads it as 8 kHz unsigned 8-bit PCM, 1010 frames
        AudioInputStream ais = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav));
        assertEquals(AudioFormat.Encoding.PCM_UNSIGNED, ais.getFormat().getEncoding());
        assertEquals(8000f, ais.getFormat().getSampleRate(), 0f);
        assertEquals(1010, ais.getFrameLength());
    }

    @Test
    public void streamedEntriesComeWholeWhenTheStreamReadsShort() throws Exception {
        // the /s pack opened for streaming, as loadSounds opens it, from a stream that hands out
        // at most 100 bytes a read (as a jar's streams may)
        byte[] all = pack("/s");
        int n = all[0] & 0xff | (all[1] & 0xff) << 8;
        int[] offsets = new int[n];
        for (int i = 0; i < n; i++) {
            offsets[i] = le(all, 2 + 4 * i);
        }
        set("packOffsetCount", Integer.valueOf(n));
        set("entryOffsets", offsets);
        set("entryData", null);
        set("streamEntry", Integer.valueOf(0));
        set("resourceStream", new ByteArrayInputStream(all, 2 + 4 * n, all.length) {
            public int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }
        });
        assertArrayEquals(entry("/s", 10), (byte[]) call("readEntry", int.class, Integer.valueOf(10)));
        assertArrayEquals(entry("/s", 13), (byte[]) call("readEntry", int.class, Integer.valueOf(13)));
    }

    @Test
    public void aRequestWithin500msOfTheLastSoundIsDropped() throws Exception {
        Player effect = play(8);
        assertEquals("audio/x-wav", effect.getContentType());
        // No backdating here, so this request falls inside the 500 ms window; it is dropped, but
        // lastSoundRequest still records it.
        call("playSound", int.class, Integer.valueOf(6));
        assertSame(effect, get("currentPlayer"));
        assertEquals(6, ((Integer) get("lastSoundRequest")).intValue());
    }

    @Test
    public void onlyAHigherPriorityInterruptsAndEverySixth25Does() throws Exception {
        // looping level music 4 (priority 1) keeps playing
        Player music = play(4);
        assertEquals(Player.STARTED, music.getState());
        assertSame(music, play(10)); // priority 2
        assertSame(music, play(12)); // priority 1
        Player over = play(6); // priority 0: game over music
        assertNotSame(music, over);
        assertEquals(Player.CLOSED, music.getState());

        // The sixth sound-25 request gets through because @Before zeroed sound25Count, so the
        // count starts here.
        stop();
        music = play(4);
        for (int i = 0; i < 5; i++) {
            assertSame(music, play(25));
        }
        Player effect = play(25);
        assertNotSame(music, effect);
        assertEquals("audio/x-wav", effect.getContentType());
        assertEquals(25, ((Integer) get("currentSound")).intValue());
    }

    @Test
    public void returningToPlayRestartsOnlyTheLoopingMusic() throws Exception {
        int[] types = { 4, 1 };
        for (int i = 0; i < types.length; i++) {
            // the pause menu (state 17, menu 3) over gameplay (state 16)
            set("stackTop", Integer.valueOf(0));
            ((int[]) get("stackScreens"))[0] = 16;
            ((int[]) get("stackMenuIds"))[0] = 3;
            set("gameOverStage", Integer.valueOf(0));
            set("levelType", Integer.valueOf(types[i]));
            set("lastSoundTime", Long.valueOf(0));
            Method pop = GameCanvas.class.getDeclaredMethod("popScreen");
            pop.setAccessible(true);
            pop.invoke(null);
            assertEquals(16, ((Integer) get("screenState")).intValue());
            // Level type 4 restarts its music 4; with type 1 no sound follows, and currentSound
            // stays -1.
            assertEquals(i == 0 ? 4 : -1, ((Integer) get("currentSound")).intValue());
            stop();
        }
    }
}
