import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Mouse clicks alone, through the host's pointer events: the sound question, the splash skip, the
 * "press a key" screen, menu rows, the soft keys (select bottom left, back bottom right), help
 * paging and credits.
 */
public class TouchTest {

    static void at(int state, int menuId) throws Exception {
        Host.waitState(3000, state);
        assertEquals(menuId, Host.getInt("menuId"));
    }

    @Test
    public void menusHelpAndCreditsByClicks() throws Exception {
        Host.startWith();
        Host.waitState(20000, 6);
        // "Yes" row of the sound question, then Skip (left soft key), then anywhere
        Host.click(120, 140);
        Host.waitState(3000, 9);
        Host.click(20, 291);
        Host.waitState(3000, 41);
        Thread.sleep(1200);
        Host.click(120, 150);
        at(6, 0);
        // main menu rows from y 99, 18 apart: Continue, Play, Options, Credits, Exit
        Host.click(120, 144);
        at(6, 1);
        // options rows from y 122: Sound, Help, High scores; Help, next page, back
        Host.click(120, 149);
        Host.waitState(3000, 42);
        Host.click(20, 291);
        assertEquals(1, Host.getInt("pageIndex"));
        Host.click(220, 291);
        at(6, 1);
        // the sound submenu, selected with the left soft key, and back twice
        Host.key(Host.UP);
        Host.click(20, 291);
        at(6, 2);
        Host.click(220, 291);
        at(6, 1);
        Host.click(220, 291);
        at(6, 0);
        // credits and back
        Host.click(120, 162);
        Host.waitState(3000, 10);
        Host.click(220, 291);
        at(6, 0);
    }
}
