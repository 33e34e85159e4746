import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN, not the real thing: a plain replacement for the maker's "more games" promotion menu
 * (an ad service, which is not rebuilt here). It is enabled by the MIDlet property
 * "Promo-Enabled: true" (a JAD or manifest attribute; MicroEmulator reads one with
 * --propertiesjad FILE); it shows a short list of entries, moves with up/down, hands the URL of the
 * chosen entry to pendingUrl (the canvas passes it to platformRequest) and closes on the back key.
 * The URLs start with the MIDlet property "Promo-URL" (default http://localhost/promo).
 */
public class PromoMenu {

    public static boolean enabled;
    public static String pendingUrl;
    public static int currentPage = -1;

    private static String title;
    private static String baseUrl;
    private static int selected;
    private static final int ENTRIES = 3;

    public static void initialize(MIDlet midlet) {
        enabled = "true".equals(midlet.getAppProperty("Promo-Enabled"));
        baseUrl = midlet.getAppProperty("Promo-URL");
        if (baseUrl == null) {
            baseUrl = "http://localhost/promo";
        }
    }

    public static void open(String menuTitle, int page) {
        title = menuTitle;
        currentPage = page;
        selected = 0;
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, 240, 298);
        g.setColor(0);
        g.fillRect(0, 0, 240, 298);
        g.setColor(0xffffff);
        g.drawString(title == null ? "" : title, 120, 20, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < ENTRIES; i++) {
            g.setColor(i == selected ? 0xffff00 : 0xffffff);
            g.drawString("" + (i + 1), 120, 80 + i * 30, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Takes one key code (21 up, 32 down, 25 select, 26 back, 1..10 the digit keys 0..9, 0 none)
     * and returns true when the menu has closed. Digit key n opens entry n.
     */
    public static boolean update(int key) {
        if (key == 21) {
            selected = (selected + ENTRIES - 1) % ENTRIES;
        } else if (key == 32) {
            selected = (selected + 1) % ENTRIES;
        } else if (key >= 2 && key <= ENTRIES + 1) {
            selected = key - 2;
            pendingUrl = baseUrl + "/" + (selected + 1);
        } else if (key == 25) {
            pendingUrl = baseUrl + "/" + (selected + 1);
        } else if (key == 26) {
            currentPage = -1;
            return true;
        }
        return false;
    }
}
