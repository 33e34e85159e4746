import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the three mini games rest on, run on the game's own code and data while the main menu
 * is on screen: bomb lane hits and arrivals, the beam's path, and the area Encroach claims.
 */
public class MiniGameRulesTest {

    @BeforeClass
    public static void boot() throws Exception {
        MiniGame.boot();
    }

    /** Sets a game up and loads its data as intro state `intro` does, then goes back to the menu. */
    static void load(final int intro, final int level, final String init) throws Exception {
        Host.run(new Host.Step() {
            public void run() throws Throwable {
                int state = Host.state();
                Host.set("miniGameLevel", Integer.valueOf(level));
                Host.set("screenState", Integer.valueOf(intro));
                Host.invoke(init);
                for (int step = 0; step < 4; step++) {
                    Host.invoke("loadStageAssets", Integer.valueOf(step));
                }
                Host.set("screenState", Integer.valueOf(state));
            }
        });
    }

    static int[][] ints2(String field) throws Exception {
        return (int[][]) Host.get(field);
    }

    /** One frame of the bomb game with these keys newly pressed. */
    static void bombFrame(final int keys) throws Exception {
        Host.run(new Host.Step() {
            public void run() throws Throwable {
                Host.set("pressedKeys", Integer.valueOf(keys));
                Host.set("screenGraphics", Image.createImage(240, 298).getGraphics());
                Host.invoke("updateBombGame");
            }
        });
    }

    static void placeEnemy(int slot, int lane, int older, int x, int y) throws Exception {
        ints2("enemyLanes")[slot][0] = lane;
        ints2("enemyLanes")[slot][1] = older;
        Object enemy = ((Object[]) Host.get("enemies"))[slot];
        enemy.getClass().getField("x").setInt(enemy, x << 8);
        enemy.getClass().getField("y").setInt(enemy, y << 8);
    }

    @Test
    public void bombHitsTakeTheOlderEnemyOfTheLaneAndArrivalsGiveTheBombBack() throws Exception {
        load(26, 0, "initBombGame");
        Host.set("miniGameStarted", Boolean.TRUE);
        bombFrame(0);
        // two enemies in lane 3 (key 4, coming from the left); slot 1 is marked as the older
        placeEnemy(0, 3, -1, 19, 162);
        placeEnemy(1, 3, 1, 40, 162);
        ((int[]) Host.get("laneEnemyCount"))[3] = 2;
        bombFrame(0x10);
        assertEquals(-1, ints2("enemyLanes")[1][0]);
        assertEquals(3, ints2("enemyLanes")[0][0]);
        assertEquals(1, ((int[]) Host.get("laneEnemyCount"))[3]);
        assertEquals(7, Host.getInt("bombsLeft"));
        // an empty lane (key 1) costs no bomb
        bombFrame(0x2);
        assertEquals(7, Host.getInt("bombsLeft"));
        // the enemy left in lane 3 steps into the centre box (x 98..138): one bomb comes back
        placeEnemy(0, 3, -1, 96, 162);
        bombFrame(0);
        assertEquals(-1, ints2("enemyLanes")[0][0]);
        assertEquals(0, ((int[]) Host.get("laneEnemyCount"))[3]);
        assertEquals(8, Host.getInt("bombsLeft"));
    }

    /** Traces the beam as the beam game does each frame a piece turns. */
    static void trace() throws Exception {
        Host.run(new Host.Step() {
            public void run() throws Throwable {
                Host.set("segmentCount", Integer.valueOf(1));
                Host.invoke("planPath", Integer.valueOf(130), Integer.valueOf(70), Integer.valueOf(6));
            }
        });
    }

    static void assertPoint(int i, int x, int y) throws Exception {
        assertArrayEquals("point " + i, new int[] { x, y }, ints2("lineCoords")[i]);
    }

    @Test
    public void theBeamTurnsAtMirrorsBreaksBlocksOnItsWayAndStopsWhenSentBack() throws Exception {
        load(27, 0, "initBeamGame");
        int[][] pieces = ints2("pieces");
        // level 0 as loaded: the mirror at 130,160 (orientation 5) sends the beam down-left
        trace();
        assertPoint(1, 130, 160);
        assertPoint(2, 0, 290);
        assertEquals(2, Host.getInt("segmentCount"));
        assertEquals(2, Host.getInt("blocksLeft"));
        // turned to 6 it sends the beam left through the block at 70,160 onto the mirror at 30,160,
        // which (orientation 5) sends it down-right
        pieces[2][2] = 6;
        trace();
        assertPoint(2, 30, 160);
        assertPoint(3, 240, 370);
        assertEquals(1, Host.getInt("blocksLeft"));
        assertEquals(10, ints2("blocks")[0][2]);
        // a mirror 8 px beside the beam still takes it, 9 px beside it does not
        pieces[2][0] = 138;
        trace();
        assertPoint(1, 130, 152);
        pieces[2][0] = 139;
        trace();
        assertPoint(1, 130, 298);
        pieces[2][0] = 130;
        // turned to 6, the second mirror sends the beam down through the block at 30,250
        pieces[0][2] = 6;
        trace();
        assertPoint(3, 30, 298);
        assertEquals(0, Host.getInt("blocksLeft"));
        // a mirror that would send the beam straight back ends it there
        pieces[2][2] = 0;
        trace();
        assertEquals(1, Host.getInt("segmentCount"));
    }

    /** Claims the area cut off by the path of these corners (the last one on the border). */
    static void cut(final int[][] corners) throws Exception {
        Host.run(new Host.Step() {
            public void run() throws Throwable {
                int[][] path = ints2("pathCache");
                int start = Host.getInt("pathLength");
                for (int i = 0; i < corners.length; i++) {
                    path[start + i][0] = corners[i][0];
                    path[start + i][1] = corners[i][1];
                }
                path[start + corners.length - 1][2] = 1;
                Host.set("currentPathStart", Integer.valueOf(start));
                Host.set("pathLength", Integer.valueOf(start + corners.length));
                Host.invoke("claimRegion");
            }
        });
    }

    static int claimed(int column, int row) throws Exception {
        return ((int[][][]) Host.get("gridCells"))[column][row][2];
    }

    @Test
    public void encroachClaimsTheSmallerSideOfACutAndTheEnemiesInIt() throws Exception {
        load(28, 1, "initEncroachGame");
        // the open cells (columns 1-6, rows 3-6 of level 1) are recorded when the map is drawn
        Host.callBetweenFrames("drawGridFrame");
        assertEquals(24, Host.getInt("fillableCells"));
        int[][] enemies = ints2("enemyData");
        enemies[0][0] = 33;
        enemies[0][1] = 100;
        // down x = 66: 8 cells to the left, 16 to the right; the 8 are claimed with the enemy
        cut(new int[][] { { 66, 66 }, { 66, 88 }, { 66, 110 }, { 66, 132 }, { 66, 154 } });
        assertEquals(8, Host.getInt("claimedCells"));
        assertEquals(1, claimed(1, 3));
        assertEquals(1, claimed(2, 6));
        assertEquals(0, claimed(3, 3));
        assertEquals(-1, enemies[0][8]);
        // across y = 110 from the claimed cells to the right wall: 8 cells a side; on a tie the
        // side above is claimed
        cut(new int[][] { { 66, 110 }, { 88, 110 }, { 110, 110 }, { 132, 110 }, { 154, 110 } });
        assertEquals(16, Host.getInt("claimedCells"));
        assertEquals(1, claimed(3, 4));
        assertEquals(0, claimed(3, 5));
    }
}
