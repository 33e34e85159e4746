import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates the one GameCanvas on the first start and resumes it on later starts.
 */
public class GloftDIEH extends MIDlet {

    public static GloftDIEH instance;
    public static GameCanvas canvas;

    public GloftDIEH() {
        instance = this;
    }

    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        } else {
            // A canvas that is still shown is not set again: MicroEmulator would send it
            // hideNotify after showNotify, which leaves the game loop stopped
            // (GameCanvas.canvasHidden).
            if (Display.getDisplay(this).getCurrent() == canvas) {
                GameCanvas.paused = false;
            }
            canvas.resume();
        }
    }

    /**
     * The host pauses the MIDlet (e.g. an incoming call): the next frame takes play to the pause
     * menu (interruptRequested, see GameCanvas.paint), and the next start shows the canvas again.
     */
    public void pauseApp() {
        GameCanvas.interruptRequested = true;
        GameCanvas.pause();
    }

    /**
     * Public, since the canvas calls it when its run loop ends (state 0).
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
