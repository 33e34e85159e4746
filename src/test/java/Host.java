import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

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
                org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--propertiesjad", "DIEH.jad", "GloftDIEH" });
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

    /** The MIDlet's canvas (GloftDIEH.canvas), read without touching the host's Display from the
     *  test thread, which would race with the MIDlet's own first getDisplay. */
    static Object canvas() throws Exception {
        return midlet.getClass().getField("canvas").get(null);
    }

    static Object get(String field) throws Exception {
        Field f = canvasClass.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static int state() throws Exception {
        return ((Integer) get("screenState")).intValue();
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

    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    /** The host's info messages (e.g. the URL of a platformRequest), from the start on. */
    static final List<String> messages = new ArrayList<String>();

    /**
     * Starts the MIDlet with the descriptor DIEH.jad and these host arguments (after "--rms
     * memory", as Headless adds them), also a second time in the same JVM once the first MIDlet
     * was destroyed.
     */
    static synchronized void startWith(final String... args) throws Exception {
        if (messages.isEmpty()) {
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable t) {
                    synchronized (messages) {
                        messages.add(text);
                    }
                }
            });
        }
        final MIDlet old = midlet;
        Thread t = new Thread(new Runnable() {
            public void run() {
                // the MIDlet's descriptor first: a later --propertiesjad (promo.jad) takes its place
                String[] all = new String[args.length + 3];
                all[0] = "--propertiesjad";
                all[1] = "DIEH.jad";
                System.arraycopy(args, 0, all, 2, args.length);
                all[args.length + 2] = "GloftDIEH";
                org.microemu.app.Headless.main(all);
            }
        });
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != old && m.getClass().getName().equals("GloftDIEH")) {
                midlet = m;
                if (canvas() != null) {
                    break;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        canvasClass = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    }

    /** The current MIDlet instance (changes with each start). */
    static MIDlet midlet() {
        return midlet;
    }

    /** Sets a static field of GameCanvas. */
    static void set(String field, Object value) throws Exception {
        Field f = canvasClass.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The media players the host has open: MicroEmulator's registry (MIDletBridge.players). */
    static java.util.List players() throws Exception {
        Field f = MIDletBridge.class.getDeclaredField("players");
        f.setAccessible(true);
        synchronized (MIDletBridge.class) {
            return new java.util.ArrayList((java.util.List) f.get(null));
        }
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

    /** From the start (or from the main menu, where it stays): answers the sound question with
     *  fire, skips the splash pages, presses a key. */
    static void toMainMenu() throws Exception {
        if (midlet == null) {
            start();
        }
        if (state() == 6 && getInt("menuId") == 0) {
            return;
        }
        waitState(20000, 6);
        key(FIRE);
        waitState(3000, 9);
        key(LEFT_SOFT);
        waitState(3000, 41);
        Thread.sleep(1200);
        key('5');
        waitState(3000, 6);
    }

    /** A tap of the screen at (x, y), through the host's pointer events. */
    static void click(int x, int y) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        d.pointerPressed(x, y);
        Thread.sleep(250);
        d.pointerReleased(x, y);
        Thread.sleep(250);
    }

    /** The host shows another screen (the canvas gets hideNotify), or the canvas again (showNotify). */
    static void hide(boolean hide) throws Exception {
        Display d = Display.getDisplay(midlet);
        if (hide) {
            shown = d.getCurrent();
            d.setCurrent(new Form("call"));
        } else {
            d.setCurrent(shown);
        }
        Thread.sleep(300);
    }

    private static Displayable shown;

    /** The host pauses the MIDlet (pauseApp) or starts it again (startApp). */
    static void pauseApp(boolean pause) throws Exception {
        if (pause) {
            MIDletBridge.getMIDletAccess(midlet).pauseApp();
        } else {
            MIDletBridge.getMIDletAccess(midlet).startApp();
        }
        Thread.sleep(300);
    }

    /** Presses and releases a key through the host's key events (no reflection). */
    static void key(int keyCode) throws Exception {
        hold(keyCode, 250);
    }

    /** Holds a key down for the given time, through the host's key events. */
    static void hold(int keyCode, long millis) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        d.keyPressed(keyCode);
        Thread.sleep(millis);
        d.keyReleased(keyCode);
        Thread.sleep(250);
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

    /** Moves the menu selection (up or down) to the item with this label and runs it. */
    static void choose(int label) throws Exception {
        for (int i = 0; i < 12 && (((int[]) get("menuItems"))[getInt("menuCursor")] & 0xffff) != label; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** Plays to the level's end at its far side, up at y 88: the hero goes up to y 140 (it turns
     *  on a little further), then right until play ends (a level script on the way is skipped
     *  with the left soft key); then waits for the stage card (38) and the results (19). */
    static void winLevel() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        DisplayAccess d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        d.keyPressed(UP);
        while (state() == 16 && ((Integer) field(hero(), "y")).intValue() >> 8 > 140 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        d.keyReleased(UP);
        d.keyPressed(RIGHT);
        while (state() == 16 && System.currentTimeMillis() < end) {
            if (((Boolean) get("scriptRunning")).booleanValue() && getInt("scriptIndex") >= 0) {
                d.keyReleased(RIGHT);
                key(LEFT_SOFT);
                d.keyPressed(RIGHT);
            }
            Thread.sleep(20);
        }
        d.keyReleased(RIGHT);
        waitState(10000, 19);
        // the results page first reloads the dropped sheets (37), then stays up
        while (state() != 19 || getInt("stateFrame") < 3) {
            if (System.currentTimeMillis() > end + 10000) {
                throw new AssertionError("no results screen, state " + state());
            }
            Thread.sleep(50);
        }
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
    static Object callBetweenFrames(final String name, final Object... args) throws Exception {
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
