/*
 * Plays the story path on one game started once: a new game and its first hint events, exits to
 * the next area and stage, the ending with name entry, dialogue, found arms and a low score. Tests
 * jump to places with enter and write engine fields and records directly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StoryTest {

    @BeforeClass
    public static void start() throws Exception {
        startToMenu();
    }

    @Test
    public void newGameRunsItsFirstEventsAndMoves() throws Exception {
        toMenu();
        newGameToPlay();
        assertEquals(0, getInt("stage"));
        assertEquals(0, getInt("area"));
        assertEquals(3, getInt("lives"));
        assertArrayEquals(new byte[]{0, -1, -1, -1}, (byte[]) get("armLevels"));
        enter(0, 0, 0);
        waitState(15);
        // Event 1 waits in state 15 until FIRE; after that the events reach 3 without another key.
        assertEquals(1, getInt("eventIndex"));
        tap(FIRE);
        waitState(14);
        waitFor("hint: walk right", () -> getInt("eventIndex") == 3);
        int x = getInt("cameraX") + (Integer) field(player(), "x");
        int[] keys = {RIGHT, LEFT, UP, DOWN};
        // Each arrow held in turn must move the hints from 4 to 7, and holding RIGHT must also
        // move the player forward in the world.
        for (int i = 0; i < keys.length; i++) {
            int next = 4 + i;
            hold(keys[i]);
            waitFor("hint " + next, () -> getInt("eventIndex") == next);
            release();
            if (i == 0) {
                assertTrue(getInt("cameraX") + (Integer) field(player(), "x") > x);
            }
        }
        tap(FIRE);
        assertEquals(8, getInt("eventIndex"));
    }

    @Test
    public void exitLeadsToTheNextAreaAndTheLastExitToTheNextStage() throws Exception {
        enter(0, 0, 18);
        hold(RIGHT);
        waitState(12);
        release();
        assertEquals(1, getInt("area"));
        waitState(14);
        assertEquals(2, ((Object[]) get("enemies")).length);

        enter(1, 2, 15);
        ((int[][]) get("gates"))[0][1] = -1;
        hold(RIGHT);
        waitState(11);
        release();
        // Leaving stage 1 leads to stage 2, area 0, with stage 2 already saved in byte 1 of record
        // 2.
        assertEquals(2, getInt("stage"));
        assertEquals(0, getInt("area"));
        assertEquals(2, ((byte[]) run("readRecordBytes", 2))[1]);
    }

    @Test
    public void endingLeadsToNameEntryAndTheRowTakesItsPlace() throws Exception {
        int[] table = {9000, 7000, 3000, 2000, 1000};
        for (int row = 0; row < 5; row++) {
            run("writeRecordInt", 4 + row, table[row]);
        }
        set("points", 5000);
        enter(6, 2, 6);
        Object boss = ((Object[]) get("enemies"))[0];
        assertEquals(11, ((Number) field(boss, "type")).intValue());
        set(boss, "health", 1);
        // One blow to the boss at 1 health starts the ending.
        run("hitEnemy", 0, 5);
        waitState(24);
        tap(FIRE);
        waitFor("ending scrolled", () -> (Boolean) get("textFinished"));
        tap(FIRE);
        waitState(25);
        // Finishing the game resets the saved stage to 0.
        assertEquals(0, ((byte[]) run("readRecordBytes", 2))[1]);
        tap(SOFT_RIGHT);
        waitState(23);
        // Name letters start at 0: UP makes the first 1, RIGHT moves on, and two UPs make the
        // second 2, giving 1, 2, 0.
        tap(UP);
        tap(RIGHT);
        tap(UP);
        tap(UP);
        tap(SOFT_LEFT);
        waitState(8);
        // The score of 5800 falls between 7000 and 3000, so it takes row 2 and 1000 drops off the
        // end; its name goes to record 9 + 2 = 11.
        assertEquals(2, getInt("newRecordIndex"));
        assertEquals(5800, getInt("score"));
        int[] expected = {9000, 7000, 5800, 3000, 2000};
        for (int row = 0; row < 5; row++) {
            assertEquals(expected[row], run("readRecordInt", 4 + row));
        }
        assertArrayEquals(new byte[]{1, 2, 0}, (byte[]) run("readRecordBytes", 11));
    }

    @Test
    public void dialogueWaitsForFive() throws Exception {
        enter(0, 0, 1);
        // Twenty frames pass with the index unchanged, so the dialogue waits for the 5 key.
        frames(20);
        assertEquals(1, getInt("eventIndex"));
        tap('5');
        assertEquals(2, getInt("eventIndex"));
    }

    @Test
    public void aFoundArmIsTakenOrGivesAPointWhenOwned() throws Exception {
        set("armLevels", new byte[]{0, -1, -1, -1});
        set("upgradePoints", 0);
        enter(0, 2, 7);
        // The first pick raises arm 1 from -1 to 0; the second finds it owned and gives one
        // upgrade point instead.
        tap(FIRE);
        assertEquals(0, ((byte[]) get("armLevels"))[1]);
        assertEquals(0, getInt("upgradePoints"));
        enter(0, 2, 7);
        tap(FIRE);
        assertEquals(0, ((byte[]) get("armLevels"))[1]);
        assertEquals(1, getInt("upgradePoints"));
    }

    @Test
    public void aScoreBelowTheLastRowAsksNoName() throws Exception {
        // With the last row at 1000, 500 points cannot enter the table, so the right soft key
        // opens it with no row marked.
        run("writeRecordInt", 8, 1000);
        set("points", 500);
        set("state", 22);
        tap(SOFT_RIGHT);
        assertEquals(8, getInt("state"));
        assertEquals(-1, getInt("newRecordIndex"));
    }
}
