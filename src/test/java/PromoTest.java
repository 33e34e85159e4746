import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With the MIDlet property Promo-Enabled (promo.jad, read by the host with --propertiesjad) the
 * "press a key" screen opens the promotion menu (34); its URL reaches platformRequest, back closes
 * it to the main menu, where its item (More games) is shown and opens it again.
 */
public class PromoTest {

    @Test
    public void promotionMenuOpensHandsItsUrlAndCloses() throws Exception {
        Host.startWith("--propertiesjad", "promo.jad");
        Host.waitState(20000, 6);
        Host.key(Host.FIRE);
        Host.waitState(3000, 9);
        Host.key(Host.LEFT_SOFT);
        Host.waitState(3000, 41);
        Thread.sleep(1200);
        Host.key('5');
        Host.waitState(3000, 34);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Thread.sleep(300);
        synchronized (Host.messages) {
            assertTrue(Host.messages.toString(), Host.messages.toString().contains("http://localhost/promo/2"));
        }
        // digit key 3 opens the third entry
        Host.key('3');
        Thread.sleep(300);
        synchronized (Host.messages) {
            assertTrue(Host.messages.toString(), Host.messages.toString().contains("http://localhost/promo/3"));
        }
        Host.key(Host.RIGHT_SOFT);
        Host.waitState(3000, 6);
        assertEquals(0, Host.getInt("menuId"));
        assertEquals(0, ((int[][]) Host.get("menuTable"))[0][3] & 0x20000);
        // More games is the third row: down from Play
        Host.key(Host.DOWN);
        assertEquals(3, Host.getInt("menuCursor"));
        Host.key(Host.FIRE);
        Host.waitState(3000, 34);
        Host.key(Host.RIGHT_SOFT);
        Host.waitState(3000, 6);
        assertEquals(3, Host.getInt("menuCursor"));
    }
}
