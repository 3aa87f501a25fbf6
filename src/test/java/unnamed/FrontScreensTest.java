package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Game.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class FrontScreensTest {

    @BeforeClass
    public static void start() throws Exception {
        startToMenu();
    }

    @Test
    public void startsAtMainMenu() throws Exception {
        assertEquals(4, getInt("state"));
        assertEquals(100, getInt("loadProgress"));
    }
}
