/*
 * Drives the front screens of one game, started once for the whole class: main menu, help,
 * settings, about, high scores and pausing when hidden. The tests share that running game, so each
 * test that leaves the main menu (state 4) walks back to it before it ends.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class FrontScreensTest {

    @BeforeClass
    public static void start() throws Exception {
        startToMenu();
    }

    @Test
    public void startsThroughLogosSoundAndTitleToTheMainMenu() throws Exception {
        assertEquals(4, getInt("state"));
        assertEquals(100, getInt("loadProgress"));
        assertEquals(2, getInt("volume"));
    }

    @Test
    public void mainMenuWrapsBothWays() throws Exception {
        // Start from item 0, whatever an earlier test left selected.
        while (getInt("mainMenuIndex") != 0) {
            press(RIGHT);
        }
        // From item 0, LEFT wraps to the last item, 6, and DOWN steps forward as RIGHT does, so it
        // wraps back to 0.
        press(LEFT);
        assertEquals(6, getInt("mainMenuIndex"));
        press(DOWN);
        assertEquals(0, getInt("mainMenuIndex"));
    }

    @Test
    public void helpTurnsBothPagesAndCloses() throws Exception {
        choose(2);
        waitState(5);
        assertEquals(0, getInt("helpPage"));
        press(RIGHT);
        assertEquals(1, getInt("helpPage"));
        press(LEFT);
        assertEquals(0, getInt("helpPage"));
        press(SOFT_RIGHT);
        waitState(4);
    }

    @Test
    public void settingsKeepVolumeInBoundsAndSaveIt() throws Exception {
        choose(3);
        waitState(6);
        // Six presses each way push past both ends, so the volume must stop at 4 and at 0.
        for (int i = 0; i < 6; i++) {
            press(RIGHT);
        }
        assertEquals(4, getInt("volume"));
        for (int i = 0; i < 6; i++) {
            press(LEFT);
        }
        assertEquals(0, getInt("volume"));
        // One step up leaves volume 1, and the left soft key must store it in record 1 as it
        // closes settings.
        press(RIGHT);
        press(SOFT_LEFT);
        waitState(4);
        assertEquals(1, run("readRecordInt", 1));
    }

    @Test
    public void aboutOpensAndCloses() throws Exception {
        choose(4);
        waitState(7);
        press(SOFT_RIGHT);
        waitState(4);
    }

    @Test
    public void highScoresOfANewStoreAreEmptyRows() throws Exception {
        choose(5);
        waitState(8);
        assertEquals(-1, getInt("newRecordIndex"));
        // Each of the five rows of a new store holds score 0 in record 4 + row and the name bytes
        // 26, 26, 26 in record 9 + row.
        for (int row = 0; row < 5; row++) {
            assertEquals(0, run("readRecordInt", 4 + row));
            assertArrayEquals(new byte[]{26, 26, 26}, (byte[]) run("readRecordBytes", 9 + row));
        }
        frames(3);
        press(SOFT_RIGHT);
        waitState(4);
    }

    @Test
    public void continueWithoutASaveStaysOnTheMenu() throws Exception {
        choose(1);
        frames(3);
        assertEquals(4, getInt("state"));
    }

    @Test
    public void hidingPausesAndReturnResumes() throws Exception {
        // Hiding the canvas must pause the game: state 9, the engine inactive and the frame
        // counter frozen; the right soft key resumes at the menu.
        call(view, "hideNotify");
        assertEquals(9, getInt("state"));
        assertFalse((Boolean) get("active"));
        int ticks = getInt("frameCounter");
        Thread.sleep(300);
        assertEquals(ticks, getInt("frameCounter"));
        press(SOFT_RIGHT);
        assertEquals(4, getInt("state"));
        assertTrue((Boolean) get("active"));
        frames(2);
    }
}
