import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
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

    static int getInt(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    /** A new instance of one of the game's classes (e.g. "Sprite"), from the MIDlet's loader. */
    static Object make(String className) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(className).newInstance();
    }

    /**
     * Runs a static GameCanvas method between two frames, on the thread that paints (the host runs
     * paint() and callSerially() on one event thread), and returns its result. Method handles, not
     * Method.invoke: after a few reflective calls the JDK would define an accessor class in the
     * MIDlet's class loader, which that loader cannot load.
     */
    static Object call(final String name, final Object... args) throws Exception {
        final Object[] result = new Object[1];
        run(new Step() {
            public void run() throws Throwable {
                result[0] = invoke(name, args);
            }
        });
        return result[0];
    }

    /** Calls a static GameCanvas method on the calling thread. */
    static Object invoke(String name, Object... args) throws Throwable {
        Method found = null;
        Method[] ms = canvasClass.getDeclaredMethods();
        for (int i = 0; i < ms.length; i++) {
            if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                found = ms[i];
            }
        }
        found.setAccessible(true);
        return MethodHandles.lookup().unreflect(found).invokeWithArguments(args);
    }

    interface Step {
        void run() throws Throwable;
    }

    /** Runs the steps between two frames, on the thread that paints, and waits for them. */
    static void run(final Step step) throws Exception {
        final Object[] result = new Object[1];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                Object r = "done";
                try {
                    step.run();
                } catch (Throwable t) {
                    r = t;
                }
                synchronized (result) {
                    result[0] = r;
                    result.notifyAll();
                }
            }
        });
        synchronized (result) {
            if (result[0] == null) {
                result.wait(5000);
            }
        }
        if (result[0] instanceof Throwable) {
            throw new AssertionError(result[0]);
        }
    }

    private static void canvasInput(String name, int a, int b, boolean two) throws Exception {
        Object c = canvas();
        MethodType t = two ? MethodType.methodType(void.class, int.class, int.class)
                : MethodType.methodType(void.class, int.class);
        MethodHandle m = MethodHandles.publicLookup().findVirtual(c.getClass(), name, t);
        try {
            if (two) {
                m.invokeWithArguments(c, Integer.valueOf(a), Integer.valueOf(b));
            } else {
                m.invokeWithArguments(c, Integer.valueOf(a));
            }
        } catch (Throwable e) {
            throw new AssertionError(e);
        }
    }

    /** press() through method handles, for tests that press many keys. */
    static void key(int keyCode) throws Exception {
        hold(keyCode);
        Thread.sleep(250);
        release(keyCode);
        Thread.sleep(250);
    }

    /** Holds a key down until release(). */
    static void hold(int keyCode) throws Exception {
        canvasInput("keyPressed", keyCode, 0, false);
    }

    static void release(int keyCode) throws Exception {
        canvasInput("keyReleased", keyCode, 0, false);
    }

    /** A tap on the touch screen at (x, y), a few frames long. */
    static void tap(int x, int y) throws Exception {
        canvasInput("pointerPressed", x, y, true);
        Thread.sleep(250);
        canvasInput("pointerReleased", x, y, true);
        Thread.sleep(250);
    }
}
