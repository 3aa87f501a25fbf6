/*
 * Starts the game in the headless host for each test and checks that leaving ends it. Choosing
 * main menu item 6 stops the frame loop, stores the volume and removes the game's MIDlet, and
 * destroying the MIDlet while the splash shows removes it too.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitEndsTheFrameLoopAndTheMidletSavingTheSettings() throws Exception {
        startToMenu();
        set("volume", 3);
        choose(6);
        waitFor("frame loop stopped", () -> (Boolean) field(view, "stopped"));
        int ticks = getInt("frameCounter");
        // The counter must stay put for half a second, so the loop has stopped and not merely
        // slowed.
        Thread.sleep(500);
        assertEquals(ticks, getInt("frameCounter"));
        // Volume 3, set just before leaving, must be read back from record 1.
        assertEquals(3, run("readRecordInt", 1));
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() == null
                || !org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("unnamed.GameMIDlet"));
    }

    @Test
    public void destroyWhileTheSplashShowsEndsTheMidlet() throws Exception {
        startUntilShown("unnamed.SplashCanvas");
        Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        call(midlet, "destroyApp", true);
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
