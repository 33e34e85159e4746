import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Test helper: starts the real MIDlet once in MicroEmulator's headless host and reads and drives
 * GameCanvas through the emulator's MIDlet class loader (the game's classes live there).
 */
final class Host {

    private static MIDlet midlet;
    private static Class canvasClass;

    static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] { "--rms", "memory", "GloftDIEH" });
            }
        });
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 30000;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || canvas() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        canvasClass = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    }

    static Object canvas() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static Object get(String field) throws Exception {
        Field f = canvasClass.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static int state() throws Exception {
        return ((Integer) get("frameCounter")).intValue();
    }

    /** Waits until the screen state is one of the given states; fails after the timeout. */
    static void waitState(long timeoutMillis, int... states) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            int s = state();
            for (int i = 0; i < states.length; i++) {
                if (s == states[i]) {
                    // the screen locks input for a frame or two when it changes
                    Thread.sleep(400);
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + s + ", expected one of " + java.util.Arrays.toString(states));
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key, a few frames apart, as the host's key events do. */
    static void press(int keyCode) throws Exception {
        Object c = canvas();
        Method down = c.getClass().getMethod("keyPressed", int.class);
        Method up = c.getClass().getMethod("keyReleased", int.class);
        down.invoke(c, keyCode);
        Thread.sleep(250);
        up.invoke(c, keyCode);
        Thread.sleep(250);
    }

    /** Sets a static field of GameCanvas. */
    static void set(String field, Object value) throws Exception {
        Field f = canvasClass.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int getInt(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    /** A field of an object the game holds (a Sprite, a SpriteSheet). */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Calls a static GameCanvas method on the test thread (between frames, as the game does). */
    static Object call(String method, Class[] types, Object... args) throws Exception {
        Method m = canvasClass.getDeclaredMethod(method, types);
        m.setAccessible(true);
        try {
            return m.invoke(null, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Holds a key down for the given time, then releases it, through the host's display (no
     *  reflection, which the emulator's class loader refuses after many calls). */
    static void hold(int keyCode, long millis) throws Exception {
        org.microemu.DisplayAccess d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        d.keyPressed(keyCode);
        Thread.sleep(millis);
        d.keyReleased(keyCode);
        Thread.sleep(250);
    }

    static void key(int keyCode) throws Exception {
        hold(keyCode, 250);
    }

    /** From the start to the main menu: the sound question (answered yes), the splash pages and
     *  the "press a key" screen. */
    static void toMainMenu() throws Exception {
        if (midlet != null) {
            waitState(3000, 6);
            return;
        }
        start();
        waitState(20000, 6);
        press(-5);
        waitState(3000, 9);
        press(-6);
        waitState(3000, 41);
        Thread.sleep(1200);
        press('5');
        waitState(3000, 6);
    }

    /** From the main menu's selected item (Play, or Continue and the level dialog) through the
     *  level dialog, the loader (15) and the story pages (29) to gameplay (16). */
    static void playFromMenu() throws Exception {
        key(-5);
        waitState(5000, 12, 33);
        key(-5);
        waitState(20000, 29);
        while (state() == 29) {
            key(-5);
        }
        waitState(3000, 16);
    }

    static Object hero() throws Exception {
        return get("hero");
    }

    /** Sets a field of an object the game holds (a Sprite). */
    static void setField(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
