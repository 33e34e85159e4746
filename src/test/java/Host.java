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

    static void set(String field, Object value) throws Exception {
        Field f = canvasClass.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a static GameCanvas method by name (on the calling thread). */
    static Object call(String name, Object... args) throws Exception {
        Method[] ms = canvasClass.getDeclaredMethods();
        for (int i = 0; i < ms.length; i++) {
            if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                ms[i].setAccessible(true);
                return ms[i].invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The media players the host has open: MicroEmulator's registry (MIDletBridge.players). */
    static java.util.List players() throws Exception {
        Field f = MIDletBridge.class.getDeclaredField("players");
        f.setAccessible(true);
        synchronized (MIDletBridge.class) {
            return new java.util.ArrayList((java.util.List) f.get(null));
        }
    }
}
