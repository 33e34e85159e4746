import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu and what its items open, by keys: options, the sound submenu (sound, difficulty),
 * high scores, play, help, credits, the exit question, and the end screen's way to the title and
 * the menu. Each test starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.startWith();
        Host.toMainMenu();
    }

    static void menu(int menuId, int selection) throws Exception {
        assertEquals(6, Host.state());
        assertEquals(menuId, Host.getInt("menuId"));
        assertEquals(selection, Host.getInt("menuCursor"));
    }

    @Test
    public void a_selectionSkipsDisabledAndHiddenItemsAndItemsRun() throws Exception {
        // Continue (1) is disabled with no level open, More games (3) hidden without PromoMenu.
        menu(0, 2);
        assertTrue((((int[][]) Host.get("menuTable"))[0][3] & 0x20000) != 0);
        Host.key(Host.UP);
        menu(0, 6);
        Host.key(Host.DOWN);
        menu(0, 2);
        Host.key(Host.DOWN);
        menu(0, 4);
        // Options, its sound submenu: sound off, difficulty up; back twice
        Host.key(Host.FIRE);
        menu(1, 1);
        Host.key(Host.FIRE);
        menu(2, 1);
        boolean sound = ((Boolean) Host.get("soundEnabled")).booleanValue();
        Host.key(Host.FIRE);
        assertEquals(!sound, ((Boolean) Host.get("soundEnabled")).booleanValue());
        int level = Host.getInt("difficulty");
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals((level + 1) % 3, Host.getInt("difficulty"));
        Host.key(Host.RIGHT_SOFT);
        menu(1, 1);
        // high scores and back
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        Host.waitState(3000, 36);
        Host.key(Host.RIGHT_SOFT);
        menu(1, 3);
        Host.key(Host.RIGHT_SOFT);
        menu(0, 4);
        // Play opens level 1's dialog (state 33); back returns to the menu
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        Host.waitState(5000, 33);
        assertEquals(0, Host.getInt("selectedLevel"));
        Host.key(Host.RIGHT_SOFT);
        Host.waitState(3000, 6);
        menu(0, 1 + 1);
    }

    @Test
    public void b_disabledItemDoesNothingAndExitQuestionNoReturns() throws Exception {
        // a tap on the disabled Continue row (y 99..117) neither selects nor runs it
        Host.click(120, 108);
        menu(0, 2);
        // Exit asks (menu 11, on "No"); No goes back to the menu
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        menu(11, 2);
        Host.key(Host.FIRE);
        menu(0, 6);
        Host.key(Host.DOWN);
    }

    @Test
    public void c_helpPagesWrapAndBackReturns() throws Exception {
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.waitState(3000, 42);
        assertEquals(0, Host.getInt("pageIndex"));
        // left on the first page wraps to the last (of two)
        Host.key(Host.LEFT);
        assertEquals(1, Host.getInt("pageIndex"));
        Host.key(Host.RIGHT);
        assertEquals(0, Host.getInt("pageIndex"));
        Host.key(Host.LEFT_SOFT);
        assertEquals(1, Host.getInt("pageIndex"));
        Host.key(Host.RIGHT_SOFT);
        Host.waitState(3000, 6);
        menu(1, 2);
        Host.key(Host.RIGHT_SOFT);
        menu(0, 4);
        Host.key(Host.UP);
    }

    @Test
    public void d_creditsScrollSpeedUpStopAndBack() throws Exception {
        Host.key(Host.UP);
        Host.key(Host.UP);
        menu(0, 5);
        Host.key(Host.FIRE);
        Host.waitState(3000, 10);
        // line 1 ends with the version from the MIDlet's descriptor (DIEH.jad, as started)
        assertEquals("1.0.0", Host.get("appVersion"));
        int y = Host.getInt("creditsScroll");
        Thread.sleep(500);
        assertTrue(Host.getInt("creditsScroll") > y);
        assertEquals(512, Host.getInt("creditsSpeed"));
        Host.hold(Host.DOWN, 600);
        assertTrue(Host.getInt("creditsSpeed") > 1024);
        Host.hold(Host.UP, 2500);
        y = Host.getInt("creditsScroll");
        Thread.sleep(400);
        assertEquals(y, Host.getInt("creditsScroll"));
        Host.key(Host.RIGHT_SOFT);
        Host.waitState(3000, 6);
        menu(0, 5);
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
    }

    @Test
    public void e_endScreenLeadsToTitleAndMenu() throws Exception {
        // The end screen (40) follows the last level's results; it is stood in here. Its left soft
        // key opens the title (39), where any key opens the main menu.
        Host.set("stateFrame", Integer.valueOf(0));
        Host.set("screenState", Integer.valueOf(40));
        Thread.sleep(400);
        Host.key(Host.LEFT_SOFT);
        Host.waitState(3000, 39);
        Host.key('5');
        Host.waitState(3000, 6);
        menu(0, 2);
    }

    @Test
    public void f_aFrameThatThrowsIsDroppedAndTheNextFramesRun() throws Exception {
        // the menu's items gone for a few frames: each of them throws in updateMenuScreen
        Object items = Host.get("menuItems");
        Host.set("menuItems", null);
        Thread.sleep(300);
        Host.set("menuItems", items);
        Host.key(Host.DOWN);
        menu(0, 4);
        Host.key(Host.UP);
    }
}
