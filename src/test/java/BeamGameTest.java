import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Beam (intro 27, game 24): reached through goToScreen, lost when the clock runs out, retried,
 * paused from the touch exit area and resumed by touch, then won by turning the two mirrors of level 0
 * onto both blocks (by touch, then by keys); the win goes back to the level (state 16).
 */
public class BeamGameTest {

    @Test
    public void reachedLostRetriedPausedAndWon() throws Exception {
        MiniGame.boot();
        MiniGame.enter(27, 0);
        MiniGame.start(27);
        assertEquals(2, Host.getInt("blocksLeft"));
        Host.set("miniGameTimer", Integer.valueOf(5));
        MiniGame.waitInt("miniGameResult", 1, 3000);
        MiniGame.waitInt("resultCountdown", 0, 3000);
        Host.key(MiniGame.LEFT_SOFT);
        Host.waitState(2000, 27);
        MiniGame.start(27);

        // the exit area pauses (menu 8); Resume returns
        Host.tap(200, 290);
        Host.waitState(2000, 17);
        Host.tap(10, 290);
        Host.waitState(2000, 24);
        // so does the host hiding the game (a call); the mirrors still take taps after Resume
        Host.hide(true);
        Host.hide(false);
        Host.waitState(2000, 17);
        Host.tap(10, 290);
        Host.waitState(2000, 24);
        Thread.sleep(300);

        // a tap turns the mirror at 130,160 to send the beam left through the first block; LEFT
        // selects the mirror at 30,160 and FIRE turns it to send the beam down through the second
        Host.tap(130, 160);
        MiniGame.waitInt("blocksLeft", 1, 2000);
        Host.key(MiniGame.LEFT);
        Host.key(MiniGame.FIRE);
        MiniGame.waitInt("blocksLeft", 0, 2000);
        assertEquals(-1, Host.getInt("miniGameResult"));
        Host.waitState(6000, 16);
    }
}
