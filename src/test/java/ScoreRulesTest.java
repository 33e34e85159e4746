import static org.junit.Assert.*;

import org.junit.Test;

/**
 * finishStage's score rules, run on the MIDlet's own fields with its frames held (painting set):
 * the parts of the score by level type, the difficulty factor, the 0 floor, the kept best score,
 * the opened levels and the wrap after the last level; then the results page of a type-5 level
 * draws its own lines (it has no accuracy line, whose count would be 0 here).
 */
public class ScoreRulesTest {

    static void set(String field, int value) throws Exception {
        Host.set(field, Integer.valueOf(value));
    }

    /** Finishes level index with these counters (retries, bonus level, shots, hits, bonus,
     *  bonus items found of total) at the difficulty, and gives the score. */
    static int finish(int index, int difficulty, int retries, int lives, int shots, int hits, int bonus,
            int found, int total) throws Exception {
        set("levelIndex", index);
        set("levelType", ((int[]) Host.get("levelTypes"))[index]);
        set("difficulty", difficulty);
        set("retryCount", retries);
        set("healthLeft", lives);
        set("levelShots", shots);
        set("levelHits", hits);
        set("levelBonus", bonus);
        set("bonusFound", found);
        set("bonusTotal", total);
        Host.call("finishStage", new Class[0]);
        assertEquals(19, Host.state());
        return Host.getInt("totalScore");
    }

    @Test
    public void scoreRules() throws Exception {
        Host.startWith();
        Host.toMainMenu();
        Host.set("painting", Boolean.TRUE);
        Thread.sleep(200);
        Object hero = Host.make("Sprite");
        Host.set("hero", hero);
        int[] best = (int[]) Host.get("bestScores");
        // world 2: level 1000, accuracy 1 of 2 = 5000, bonus level 2 = 600, a retry -2000,
        // 3 of 4 bonus items = 15000; difficulty 1 is x1.5; a better best score is kept
        best[0] = 30000;
        assertEquals(29400, finish(0, 1, 1, 2, 1, 1, 1, 3, 4));
        assertEquals(30000, best[0]);
        assertFalse(((Boolean) Host.get("newRecord")).booleanValue());
        assertEquals(2, Host.getInt("openLevels"));
        assertEquals(1, Host.getInt("levelIndex"));
        // no bonus items in the level: the full 20000; difficulty 2 doubles; a new best with its rank
        set("totalRank", 3);
        assertEquals(44000, finish(1, 2, 0, 0, 0, 2, 0, 0, 0));
        assertEquals(44000, best[1]);
        assertEquals(3, ((byte[]) Host.get("bestRanks"))[1]);
        assertTrue(((Boolean) Host.get("newRecord")).booleanValue());
        assertEquals(3, Host.getInt("openLevels"));
        // world 3 without retries: the hero's health is the bonus level (40 = 12000), bonus items
        // count nothing
        hero.getClass().getField("health").setInt(hero, 40);
        assertEquals(4000 + 10000 + 12000, finish(3, 0, 0, 7, 1, 1, 0, 5, 5));
        assertEquals(40, Host.getInt("healthLeft"));
        // world 4 with many retries: the bonus level stays, the total stops at 0
        assertEquals(0, finish(4, 2, 20, 1, 0, 1, 0, 0, 0));
        assertEquals(1, Host.getInt("healthLeft"));
        // world 5: time (95.5 s = -950) and boosts (3 = -600) instead of accuracy, no item share
        hero.getClass().getField("health").setInt(hero, 50);
        Host.set("elapsedTime", Long.valueOf(95500));
        set("boostCount", 3);
        assertEquals(12000 + 9050 + 9400 + 15000, finish(11, 0, 0, 0, 0, 0, 0, 0, 0));
        assertEquals(12, Host.getInt("levelIndex"));
        // the last level wraps to level 1 and opens the extras by difficulty (easy 26, normal 39)
        set("unlockedLevels", 26);
        finish(12, 1, 0, 0, 0, 1, 0, 0, 0);
        assertEquals(0, Host.getInt("levelIndex"));
        assertEquals(2, Host.getInt("levelType"));
        assertEquals(39, Host.getInt("unlockedLevels"));
        assertTrue(((Boolean) Host.get("bonusUnlocked")).booleanValue());
        assertEquals(13, Host.getInt("openLevels"));
        finish(12, 0, 0, 0, 0, 1, 0, 0, 0);
        assertEquals(39, Host.getInt("unlockedLevels"));
        assertFalse(((Boolean) Host.get("bonusUnlocked")).booleanValue());
        // the results of the world-5 level: its page draws without the accuracy count
        finish(11, 0, 0, 0, 0, 0, 0, 0, 0);
        set("stateFrame", 0);
        Host.set("paintFailed", Boolean.FALSE);
        Host.set("painting", Boolean.FALSE);
        // (the page first reloads the menu sheets, state 37)
        long end = System.currentTimeMillis() + 5000;
        while ((Host.state() != 19 || Host.getInt("stateFrame") < 3) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(19, Host.state());
        assertTrue(Host.getInt("stateFrame") > 2);
        assertFalse(((Boolean) Host.get("paintFailed")).booleanValue());
    }
}
