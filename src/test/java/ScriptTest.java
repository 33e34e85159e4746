import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level scripts, checkpoints and the lit level through the real MIDlet: the script trigger of
 * level 1 plays its script (bars, dialog, pan) and the skip key ends it; the checkpoint brings the
 * hero and the level's objects back after a death; the script opcodes' rules; the lit level's
 * light windows; a restart request closes the bars and leads to state 38.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Cond {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, long millis, Cond c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.ok()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static int i(Object o, String field) throws Exception {
        return ((Integer) Host.field(o, field)).intValue();
    }

    static boolean bool(String field) throws Exception {
        return ((Boolean) Host.get(field)).booleanValue();
    }

    /** The first background object of the group (the gate 101 of levels 1 and 2, the lamps). */
    static Object object(int group, int type) throws Exception {
        Object[] objects = (Object[]) Host.get("activeObjects");
        for (int k = 0; k < Host.getInt("activeObjectCount"); k++) {
            if (i(objects[k], "groupId") == group && (type < 0 || i(objects[k], "type") == type)) {
                return objects[k];
            }
        }
        return null;
    }

    static Object call(String method, int... args) throws Exception {
        Class[] types = new Class[args.length];
        Object[] values = new Object[args.length];
        for (int k = 0; k < args.length; k++) {
            types[k] = int.class;
            values[k] = Integer.valueOf(args[k]);
        }
        return Host.call(method, types, values);
    }

    @Test
    public void a_theTriggerPlaysTheScriptAndTheSkipKeyEndsIt() throws Exception {
        Host.toMainMenu();
        Host.playFromMenu();
        Object hero = Host.hero();
        // the hero reaches the trigger right of the start: the bars close, then script 0 runs
        Host.setField(hero, "x", Integer.valueOf(160 << 8));
        waitFor("script started", 3000, () -> bool("scriptRunning"));
        waitFor("bars open", 3000, () -> Host.getInt("letterboxState") == 0);
        assertEquals(1, Host.getInt("dialogTextId"));
        assertNotNull(((Object[]) Host.get("actors"))[1]);
        // the view pans to the figure, landing on the script's point (213, 290)
        waitFor("pan", 3000, () -> Host.getInt("panX") == -(213 << 8));
        waitFor("camera", 1000, () -> i(Host.get("camera"), "x") < -(150 << 8));
        // the right soft key's corner (labelled Exit) pauses, as the key does
        Host.tap(200, 290);
        Host.waitState(3000, 17);
        Host.key(RIGHT_SOFT);
        Host.waitState(3000, 16);
        Host.key(LEFT_SOFT);
        waitFor("skipped", 2000, () -> !bool("scriptRunning"));
        // the rest ran at once: the figure opened the gate and left, the dialog is gone, the hero
        // is free again
        assertEquals(1, i(object(101, -1), "state"));
        assertNull(Host.get("actors"));
        assertEquals(-1, Host.getInt("dialogTextId"));
        assertEquals(0, i(hero, "flags") & 0x20000000);
    }

    @Test
    public void b_theCheckpointBringsBackTheSavedStateAfterADeath() throws Exception {
        Host.setField(Host.hero(), "x", Integer.valueOf(260 << 8));
        waitFor("checkpoint", 3000, () -> Host.getInt("savedCheckpoint") == 0);
        int dialogTimer = Host.getInt("savedSpawnX");
        // after the checkpoint the gate changes again (between frames: the checkpoint's save can
        // still be running in the frame that set savedCheckpoint); the hero dies and retries
        Host.callBetweenFrames("handleCommand", 101, 5);
        assertEquals(5, i(object(101, -1), "state"));
        LevelTest.dieAndWaitForGameOver();
        Host.key(LEFT_SOFT);
        Host.waitState(3000, 16);
        // the hero starts there (and runs on at its heading), the gate as it was saved
        int x = i(Host.hero(), "x");
        assertTrue(x >= dialogTimer && x < dialogTimer + (48 << 8));
        assertEquals(1, i(object(101, -1), "state"));
        // the fired trigger and the checkpoint stay out: no script replays (the level's end
        // trigger stays)
        assertEquals(6, Host.getInt("activeObjectCount"));
        assertFalse(bool("scriptRunning"));
    }

    static byte[] bytes(int... v) {
        return LevelTest.bytes(v);
    }

    @Test
    public void c_opcodesTakeTheirOperandsAndTheVmCountsWaitsPansAndDialogTime() throws Exception {
        Host.key(RIGHT_SOFT);
        Host.waitState(3000, 17);
        Object hero = Host.hero();
        Object bank = Host.get("scriptData");
        // script 0 waits; script 1: actor 0 (type 0), actor 2 (type 5, the byte after the slot
        // unread, x -5), pan to (100, -20) over 4 ticks, variable 3 = 5, actor 2 animation 2 +
        // variable 3, dialog line 2 for 2 ticks, an unknown opcode (no operands), wait 3, move
        // actor 0, wait 2
        Host.set("scriptData", bytes(2, 2, 0, 0x2a, 1, 48, 0,
                0x15, 0, 0, 0, 50, 0, 60, 0, 1, 0x15, 2, 9, 5, 0xfb, 0xff, 70, 0, 1,
                0x0b, 100, 0, 0xec, 0xff, 4, 0x2e, 3, 5, 0x1b, 2, 2, 3, 0x2b, 3, 2, 0x2b, 2, 2,
                0x63, 0x2a, 3, 0x1e, 0, 70, 0, 80, 0, 0x2a, 2));
        // script 1 of level 1 runs two ticks at once (bars taken as closed): the opcodes up to the
        // wait, then the first pan step; the dialog time waits for the bars to open
        call("startScript", 1, 0);
        Object[] actors = (Object[]) Host.get("actors");
        assertTrue((i(actors[0], "flags") & 0x4000000) != 0);
        assertEquals(5, i(actors[2], "type"));
        assertEquals(-5 << 8, i(actors[2], "x"));
        assertEquals(70 << 8, i(actors[2], "y"));
        assertEquals(7, i(actors[2], "anim"));
        assertEquals(2, Host.getInt("dialogTextId"));
        assertEquals(2, Host.getInt("dialogTimer"));
        assertEquals(1, Host.getInt("scriptWait"));
        assertEquals(3, Host.getInt("panSteps"));
        Host.set("letterboxState", Integer.valueOf(0));
        call("runLevelScript");
        call("runLevelScript");
        assertEquals(-1, Host.getInt("dialogTextId"));
        assertEquals(70 << 8, i(actors[0], "x"));
        call("runLevelScript");
        assertEquals(-(100 << 8), Host.getInt("panX"));
        assertEquals(20 << 8, Host.getInt("panY"));
        call("runLevelScript");
        assertTrue(bool("scriptRunning"));
        // the end: the hero stands where actor 0 was, 7 pixels higher; the view stays put
        call("runLevelScript");
        assertFalse(bool("scriptRunning"));
        assertNull(Host.get("actors"));
        assertEquals(70 << 8, i(hero, "x"));
        assertEquals((80 << 8) - 1792, i(hero, "y"));
        assertEquals(-(100 << 8), i(Host.get("camera"), "x"));
        Host.set("scriptData", bank);
        Host.setField(hero, "x", Integer.valueOf(260 << 8));
        Host.setField(hero, "y", Integer.valueOf(400 << 8));
        // endScript locked the keys for two frames, which the pause menu does not step
        Host.set("inputLockTicks", Integer.valueOf(0));
        Host.key(RIGHT_SOFT);
        Host.waitState(3000, 16);
        LevelTest.dieAndWaitForGameOver();
        LevelTest.quitFromGameOver();
    }

    @Test
    public void d_theLitLevelGoesDarkAndItsLampsLightWindowsThatAgeAndGo() throws Exception {
        Host.toMainMenu();
        Host.set("openLevels", Integer.valueOf(7));
        Host.call("updateItemFlags", new Class[0]);
        Host.key(-1);
        Host.playFromMenu();
        assertEquals(6, Host.getInt("levelIndex"));
        Object[] masks = (Object[]) Host.get("lightmaskImages");
        for (int k = 0; k < 3; k++) {
            assertNotNull(masks[k]);
        }
        // its script runs from the start and puts the lights out (skipped: the fade ends at once)
        waitFor("script", 3000, () -> bool("scriptRunning") && Host.getInt("letterboxState") == 0);
        Host.key(LEFT_SOFT);
        waitFor("skipped", 2000, () -> !bool("scriptRunning"));
        assertFalse(bool("lightsOn"));
        // the lamp in view has a window; further on, the second lamp's window replaces it
        byte[] kinds = (byte[]) Host.get("slotKind");
        waitFor("first window", 2000, () -> Host.getInt("slotCount") == 1 && kinds[0] == 0);
        Object hero = Host.hero();
        Host.setField(hero, "x", Integer.valueOf(250 << 8));
        Object lamp = object(101, 1027);
        waitFor("second window", 3000, () -> Host.getInt("slotCount") == 1 && ((int[]) Host.get("slotX"))[0] > 60);
        // the switch by the second lamp puts it out: its window ages and goes
        Host.setField(hero, "x", Integer.valueOf(300 << 8));
        waitFor("window gone", 3000, () -> i(lamp, "state") == 1 && Host.getInt("slotCount") == 0);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void e_windowsCutTheDarknessAndAFlaggedOneShrinksForOnePaint() throws Exception {
        Host.key(RIGHT_SOFT);
        Host.waitState(3000, 17);
        Host.call("resetSlots", new Class[0]);
        assertEquals(0, ((Integer) call("addTarget", 60, 50, 0)).intValue());
        Image image = Image.createImage(240, 298);
        Class[] g = {Graphics.class};
        Host.call("paintSlots", g, image.getGraphics());
        assertEquals(0, pixel(image, 5, 5));
        assertEquals(0, pixel(image, 200, 107));
        assertEquals(0xffffff, pixel(image, 117, 107));
        assertEquals(0xffffff, pixel(image, 117, 137));
        assertEquals(Boolean.TRUE, call("isNearTarget", 217, 107));
        assertEquals(Boolean.FALSE, call("isNearTarget", 237, 107));
        // flagged: the next paint draws the small mask, the one after frees it (all dark)
        call("flagSlot", 0);
        Host.call("paintSlots", g, image.getGraphics());
        assertEquals(0xffffff, pixel(image, 117, 107));
        assertEquals(0, pixel(image, 117, 137));
        Host.call("paintSlots", g, image.getGraphics());
        assertEquals(0, Host.getInt("slotCount"));
        assertEquals(0, pixel(image, 117, 107));
        Host.key(RIGHT_SOFT);
        Host.waitState(3000, 16);
    }

    @Test
    public void f_aRestartRequestClosesTheBarsAndLeadsToStateThirtyEight() throws Exception {
        // refused while the camera focus holds the level
        Host.set("bonusShown", Boolean.TRUE);
        call("handleCommand", 255, 0);
        assertFalse(bool("scriptRunning"));
        Host.set("bonusShown", Boolean.FALSE);
        call("handleCommand", 255, 0);
        assertTrue(bool("scriptRunning"));
        assertEquals(-1, Host.getInt("scriptIndex"));
        Host.waitState(5000, 38);
        assertFalse(bool("scriptRunning"));
        assertEquals(0, i(Host.hero(), "flags") & 0x20000000);
    }
}
