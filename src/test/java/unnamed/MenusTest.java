/*
 * Drives the menus reached during play, on one game started once and taken into a new game. Each
 * test places the game with standAt and often writes engine fields such as points or armLevels
 * directly before pressing keys. Most tests end back in play, state 14, so the next test starts
 * from there.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenusTest {

    @BeforeClass
    public static void start() throws Exception {
        startToMenu();
        newGameToPlay();
    }

    /** Puts the game at an event of an area with the camera at 0 and the player standing at x, depth. */
    static void standAt(int stage, int area, int event, int worldX, int depth) throws Exception {
        // enter lets the ticks run again, so they are held once more while the camera and player
        // move, and the player's world position is cameraX plus x.
        enter(stage, area, event);
        set("active", false);
        set("cameraX", 0);
        set(player(), "x", worldX);
        set(player(), "depth", depth);
        set("active", true);
    }

    /**
     * Opens the in-game menu (state 16), steps DOWN to the wanted row and takes it with the left
     * soft key.
     */
    static void openGameMenuAt(int row) throws Exception {
        press(SOFT_RIGHT);
        waitState(16);
        while (getInt("pauseMenuIndex") != row) {
            press(DOWN);
        }
        press(SOFT_LEFT);
    }

    @Test
    public void inGameMenuLeadsToHelpSettingsAndBackToPlay() throws Exception {
        standAt(1, 1, 2, 100, 20);
        // Row 2 opens help, one DOWN and FIRE in the menu open settings, and the right soft key in
        // the menu goes back to play, as row 0 does.
        openGameMenuAt(2);
        waitState(5);
        press(SOFT_RIGHT);
        waitState(16);
        press(DOWN);
        press(FIRE);
        waitState(6);
        press(SOFT_LEFT);
        waitState(16);
        press(SOFT_RIGHT);
        waitState(14);
        openGameMenuAt(0);
        waitState(14);
    }

    @Test
    public void upgradesSpendPointsUpToTheArmsMaximum() throws Exception {
        standAt(1, 1, 2, 100, 20);
        set("armLevels", new byte[]{0, 0, 0, -1});
        set("upgradePoints", 3);
        run("setArm", 1);
        int before = (Integer) run("armDamage");
        openGameMenuAt(1);
        waitState(17);
        // Starting from level 0 with 3 points, three presses take arm 1 only to level 2 and leave
        // 1 point.
        for (int i = 0; i < 3; i++) {
            press(SOFT_LEFT);
        }
        assertEquals(2, ((byte[]) get("armLevels"))[1]);
        assertEquals(1, getInt("upgradePoints"));
        assertTrue((Integer) run("armDamage") > before);
        // DOWN selects arm 2; only the first of the two presses is paid for, because it spends the
        // last point.
        press(DOWN);
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        assertEquals(1, ((byte[]) get("armLevels"))[2]);
        assertEquals(0, getInt("upgradePoints"));
        press(SOFT_RIGHT);
        waitState(16);
        press(SOFT_RIGHT);
        waitState(14);
        run("setArm", 0);
    }

    @Test
    public void theArmListSwapsTheArmAfterTheCutIn() throws Exception {
        standAt(1, 1, 2, 100, 20);
        set("armLevels", new byte[]{0, -1, 0, -1});
        run("setArm", 0);
        tap('3');
        assertEquals(18, getInt("state"));
        // Arm 1 has level -1, and DOWN from arm 0 lands on arm 2, so the list skips it.
        press(DOWN);
        assertEquals(2, getInt("armIndex"));
        press(SOFT_LEFT);
        assertEquals(19, getInt("state"));
        waitState(14);
        assertEquals(2, ((Number) field(player(), "type")).intValue());
        // After the swap, slot 0 of actorFrames holds the same frame array as slot 2.
        Object[][] frames = (Object[][]) get("actorFrames");
        assertSame(frames[2], frames[0]);
        run("setArm", 0);
    }

    @Test
    public void theRefillRobotSellsHealthCappedAndRefusesWithoutPoints() throws Exception {
        standAt(1, 1, 2, 200, 10);
        set("points", 1500);
        set(player(), "health", 50);
        tap('7');
        assertEquals(20, getInt("state"));
        // From 1500 points and 50 health, one purchase costs 1000 and gives 20 health; the second
        // press, with only 500 left, is refused.
        press(SOFT_LEFT);
        assertEquals(500, getInt("points"));
        assertEquals(70, field(player(), "health"));
        press(SOFT_LEFT);
        assertEquals(500, getInt("points"));
        set("points", 5000);
        // Five DOWN presses leave refillLevel at 4, which costs all 5000 points while health stops
        // at 100.
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        assertEquals(4, getInt("refillLevel"));
        press(SOFT_LEFT);
        assertEquals(0, getInt("points"));
        assertEquals(100, field(player(), "health"));
        press(SOFT_RIGHT);
        waitState(14);
    }

    @Test
    public void theBettingRobotSpinsTheReelsAndPaysThreeEqualSymbols() throws Exception {
        standAt(1, 1, 2, 200, 10);
        ((int[][]) get("machines"))[0][3] = 7;
        set("points", 500);
        tap('7');
        assertEquals(21, getInt("state"));
        // With 500 points the bet is refused and the first reel stays still; with 1000 points, all
        // 1000 go on the spin.
        press(SOFT_LEFT);
        assertEquals(500, getInt("points"));
        assertEquals(0, ((int[]) get("reelSpeeds"))[0]);
        set("points", 1000);
        press(SOFT_LEFT);
        assertEquals(0, getInt("points"));
        waitFor("reels stopped", () -> getInt("spinTicks") < 0);
        int[] symbols = (int[]) get("reelSymbols");
        boolean same = symbols[0] == symbols[1] && symbols[1] == symbols[2];
        assertEquals(same, get("won"));
        // Three equal symbols pay 2000 points, and any other result leaves 0.
        assertEquals(same ? 2000 : 0, getInt("points"));
        press(SOFT_RIGHT);
        waitState(14);
    }

    @Test
    public void progressLeftFromTheMenuCarriesOnWithContinue() throws Exception {
        standAt(2, 1, 2, 100, 20);
        set("lives", 2);
        set("points", 1234);
        set("armLevels", new byte[]{0, 1, -1, -1});
        set("upgradePoints", 1);
        set("accelerator", true);
        openGameMenuAt(4);
        waitState(4);
        set("points", 0);
        set("lives", 0);
        set("accelerator", false);
        choose(1);
        waitState(11);
        assertEquals(2, getInt("stage"));
        assertEquals(2, getInt("lives"));
        assertEquals(1234, getInt("points"));
        assertArrayEquals(new byte[]{0, 1, -1, -1}, (byte[]) get("armLevels"));
        assertEquals(1, getInt("upgradePoints"));
        assertTrue((Boolean) get("accelerator"));
        waitFor("game screen", () -> getInt("state") == 14 || getInt("state") == 15);
    }

    @Test
    public void endingTheMidletSavesTheGameUnderWay() throws Exception {
        standAt(3, 0, 3, 100, 20);
        set("lives", 3);
        set("points", 4321);
        // saveState on the view stores the stage in byte 1 of record 2 and the points in record 3.
        call(view, "saveState");
        byte[] save = (byte[]) run("readRecordBytes", 2);
        assertEquals(3, save[1]);
        assertEquals(4321, run("readRecordInt", 3));
    }
}
