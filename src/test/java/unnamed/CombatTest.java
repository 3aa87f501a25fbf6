/*
 * Drives the running game through the static helpers of Game: setup opens the menu and starts one
 * new game, shared by every test. Each test then places the game at a stage, area and event,
 * writes fields by name, calls game methods by name, advances frames or taps keys, and asserts on
 * the resulting fields. Most tests start from quiet(), which pauses ticks so a scene can be
 * arranged before anything moves, and they set "active" back to true before returning.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.Test;

public class CombatTest {

    @BeforeClass
    public static void start() throws Exception {
        // The menu must be reached before a new game can be started into play.
        startToMenu();
        newGameToPlay();
    }

    /** A quiet spot, ticks held: stage 0 area 2 walking on (no enemies); the player with the broken arm at x 100, depth 20. */
    static void quiet() throws Exception {
        enter(0, 2, 1);
        set("active", false);
        set(player(), "x", 100);
        set(player(), "depth", 20);
        set(player(), "facingRight", true);
        set(player(), "health", 100);
        set(player(), "attachments", null);
        run("setArm", 0);
        set("lives", 3);
        set("invincibleTimer", 60);
    }

    static void enemiesAt(Object... actors) throws Exception {
        // The array's element type comes from the first actor, so at least one actor is needed and
        // all must share its class.
        Object array = Array.newInstance(actors[0].getClass(), actors.length);
        for (int i = 0; i < actors.length; i++) {
            Array.set(array, i, actors[i]);
        }
        set("enemies", array);
    }

    @Test
    public void aWaveIsBeatenByAttacksThenTheCameraIsFreeAndPointsAdded() throws Exception {
        enter(0, 0, 12);
        set("points", 0);
        set("lives", 3);
        assertTrue((Boolean) get("cameraHeld"));
        Object[] enemies = (Object[]) get("enemies");
        // A 60-second wall-clock limit ends the loop if the wave is never cleared, so the
        // assertions below fail instead of hanging.
        long end = System.currentTimeMillis() + 60000;
        while (getInt("eventIndex") == 12 && System.currentTimeMillis() < end) {
            set(player(), "facingRight", true);
            tap(FIRE);
            frames(5);
        }
        assertEquals(13, getInt("eventIndex"));
        assertFalse((Boolean) get("cameraHeld"));
        for (Object e : enemies) {
            // Every enemy of the wave is expected to end in state -127.
            assertEquals(-127, field(e, "state"));
        }
        assertEquals(200 + 100, getInt("points"));
    }

    @Test
    public void losingTheLastLifeAsksToContinueAndBothAnswersWork() throws Exception {
        quiet();
        set("lives", 1);
        set(player(), "health", 5);
        set("active", true);
        // With one life and 5 health, a hit of 8 brings up state 22, the continue prompt.
        run("hurtPlayer", 8);
        assertEquals(22, getInt("state"));
        // The left soft key continues: state 11, with lives and health restored to 3 and 100.
        tap(SOFT_LEFT);
        assertEquals(11, getInt("state"));
        assertEquals(3, getInt("lives"));
        assertEquals(100, field(player(), "health"));

        quiet();
        set("lives", 1);
        set("points", 0);
        run("writeRecordInt", 8, 100);
        set("active", true);
        run("hurtPlayer", 200);
        assertEquals(22, getInt("state"));
        // The right soft key declines, giving state 8.
        tap(SOFT_RIGHT);
        assertEquals(8, getInt("state"));
        // A fresh game puts later tests back in play.
        toMenu();
        newGameToPlay();
    }

    @Test
    public void anAttackReachesOnlyInFrontAndAtACloseDepth() throws Exception {
        quiet();
        Object inReach = actor(4, 130, 24, 30);
        Object tooDeep = actor(4, 130, 40, 30);
        Object behind = actor(4, 80, 20, 30);
        Object tooFar = actor(4, 180, 20, 30);
        // The player stands at x 100, depth 20, facing right; only the enemy 30 ahead with depth 4
        // away is hit and loses 4 health, while those 20 deeper, 20 behind or 80 ahead keep all
        // 30.
        enemiesAt(inReach, tooDeep, behind, tooFar);
        run("attack");
        assertEquals(26, field(inReach, "health"));
        assertEquals(30, field(tooDeep, "health"));
        assertEquals(30, field(behind, "health"));
        assertEquals(30, field(tooFar, "health"));
        set("active", true);
    }

    @Test
    public void theSpecialIsRefusedAtLowHealthAndHitsEveryoneOnScreen() throws Exception {
        quiet();
        Object far = actor(4, 230, 45, 100);
        enemiesAt(far);
        set(player(), "health", 20);
        run("special");
        // At 20 health the special changes neither health nor state; at 50 it costs 20 and sets
        // state 11, and the enemy at x 230, depth 45 still loses 40.
        assertEquals(20, field(player(), "health"));
        assertEquals(0, field(player(), "state"));
        set(player(), "health", 50);
        run("special");
        assertEquals(30, field(player(), "health"));
        assertEquals(11, field(player(), "state"));
        assertEquals(0, getInt("flashCounter"));
        assertEquals(60, field(far, "health"));
        set("active", true);
    }

    @Test
    public void aHitMakesThePlayerInvincibleForAWhile() throws Exception {
        quiet();
        run("hurtPlayer", 10);
        run("hurtPlayer", 10);
        // The second hit lands during invincibility and costs nothing; after 60 frames a hit lands
        // again.
        assertEquals(90, field(player(), "health"));
        set("active", true);
        frames(60);
        run("hurtPlayer", 10);
        assertEquals(80, field(player(), "health"));
    }

    @Test
    public void aPillarBreaksIntoAnIronBarThatTheMechanicalArmHolds() throws Exception {
        quiet();
        set("obstacles", new int[][]{{130, 0, 0}});
        set(player(), "depth", 4);
        for (int hit = 0; hit < 3; hit++) {
            run("attack");
            set(player(), "state", 0);
        }
        assertEquals(39, ((int[][]) get("obstacles"))[0][1]);
        set("active", true);
        waitFor("iron bar shown", () -> ((int[][]) get("obstacles"))[0][1] == 1);
        frames(2);
        // With arm 0 no obstacle is targeted; arm 1 targets obstacle 0.
        assertEquals(-1, getInt("targetObstacle"));
        run("setArm", 1);
        frames(2);
        assertEquals(0, getInt("targetObstacle"));
        int plain = (Integer) run("armDamage");
        // Key '7' takes the bar: the obstacle moves to value 3, an attachment appears, arm damage
        // rises and droppedItem[0] becomes 1.
        tap('7');
        assertEquals(3, ((int[][]) get("obstacles"))[0][1]);
        assertNotNull(field(player(), "attachments"));
        assertTrue((Integer) run("armDamage") > plain);
        assertEquals(1, ((int[]) get("droppedItem"))[0]);
    }

    @Test
    public void aTurretShotLandsWhereThePlayerStood() throws Exception {
        quiet();
        set("traps", new int[][]{{200, 20, 0, 1}});
        set("trapTimers", new int[]{49});
        set("trapPositions", new int[1][2]);
        set("trapTargets", new int[1][2]);
        set("active", true);
        waitFor("shot fired", () -> ((int[]) get("trapTimers"))[0] < 15);
        // The timer falls below 15 when the shot fires and rises above 15 when it lands, costing
        // the player 8 health.
        waitFor("shot landed", () -> ((int[]) get("trapTimers"))[0] > 15);
        assertEquals(92, field(player(), "health"));
    }

    @Test
    public void theCountdownRunningOutCostsALifeAndStartsAgain() throws Exception {
        enter(3, 1, 3);
        set("active", false);
        set("lives", 3);
        set("timerTicks", 180000 / getInt("frameMillis") - 1);
        set("active", true);
        frames(2);
        assertEquals(2, getInt("lives"));
        assertTrue(getInt("timerTicks") < 5);
        assertEquals(3, getInt("eventIndex"));
    }
}
