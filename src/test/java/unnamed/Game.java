package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's Headless host, in its own MIDlet class loader, and reaches
 * the running GameView and its engine by reflection (their classes live in that loader).
 */
public class Game {

    // Key codes of app.input.KeyCodes.
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Replaced on every startToMenu, because each start runs a new MIDlet with new objects.
     */
    public static Object view;
    public static Object engine;

    /** Starts the game and waits until its main menu shows. */
    public static void startToMenu() throws Exception {
        view = startUntilShown("unnamed.GameView");
        engine = field(view, "engine");
        // Each key is sent only after its screen's state shows, so no screen gets a key meant for
        // the next one.
        waitState(0);
        press('0');
        waitState(1);
        press(SOFT_LEFT);
        waitState(2);
        press(FIRE);
        waitState(4);
    }

    /** Starts the MIDlet in the Headless host and waits until a screen of the given class shows; returns it. */
    public static Object startUntilShown(String screenClass) throws Exception {
        // "--rms memory" keeps record stores in memory rather than in files.
        Headless.main(new String[]{"--rms", "memory", "--appclasspath", "target/classes", "unnamed.GameMIDlet"});
        // Each part can still be null while the MIDlet starts, so each is checked before it is
        // used.
        waitFor(screenClass + " shown", () -> MIDletBridge.getCurrentMIDlet() != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent().getClass().getName().equals(screenClass));
        // The screen belongs to the MIDlet's class loader, so callers reach it only through
        // reflection.
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Chooses a main menu item with the arrows and fire, as a player does. */
    public static void choose(int item) throws Exception {
        waitState(4);
        // Moves right only and relies on the menu wrapping. An item outside 0 to 6 never matches,
        // and this loop has no timeout.
        while (getInt("mainMenuIndex") != item) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** Back to the main menu from play (in-game menu, 回主菜单) or from the high-score table. */
    public static void toMenu() throws Exception {
        int state = getInt("state");
        // States 14 and 15 leave through row 4 of the in-game menu (state 16). Any other state
        // just waits up to 30 s for the menu.
        if (state == 14 || state == 15) {
            press(SOFT_RIGHT);
            waitState(16);
            while (getInt("pauseMenuIndex") != 4) {
                press(DOWN);
            }
            press(FIRE);
        } else if (state == 8) {
            press(SOFT_RIGHT);
        }
        waitState(4);
    }

    /** 新游戏 through the story, the stage card and the area card to the game screen. */
    public static void newGameToPlay() throws Exception {
        choose(0);
        waitState(10);
        press(FIRE);
        waitFor("story scrolled", () -> (Boolean) get("textFinished"));
        // The first FIRE is pressed before the story finishes and the second after it. States 11
        // and 12 must then show in that order.
        press(FIRE);
        waitState(11);
        waitState(12);
        waitFor("game screen", () -> getInt("state") == 14 || getInt("state") == 15);
    }

    /** Holds the ticks, puts the game at an event of an area (the event started), then lets it run. */
    public static void enter(int stage, int area, int event) throws Exception {
        set("active", false);
        set("stage", (byte) stage);
        set("area", (byte) area);
        run("enterArea");
        set("eventIndex", event);
        set("state", 14);
        run("startEvent");
        set("active", true);
    }

    /** A new Actor of the engine's class loader. */
    public static Object actor(int type, int x, int depth, int health) throws Exception {
        // The class is loaded through the engine's loader; an Actor from the test's own loader
        // would be a different class that the engine's fields reject.
        Object a = engine.getClass().getClassLoader().loadClass("app.engine.GameEngine$Actor").newInstance();
        set(a, "type", (byte) type);
        set(a, "frameSet", (byte) type);
        set(a, "x", x);
        set(a, "depth", depth);
        set(a, "y", depth);
        set(a, "health", health);
        return a;
    }

    public static Object player() throws Exception {
        return get("player");
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        // 30 s limit, polled every 20 ms. An exception thrown by the condition stops the wait at
        // once.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public static void waitState(int state) throws Exception {
        // equals needs an int field: a boxed Byte never equals the Integer state.
        waitFor("state " + state + " (now " + get("state") + ")", () -> get("state").equals(state));
    }

    public static void press(int keyCode) throws Exception {
        // Sent straight to the view on the test thread, so the key is handled before press
        // returns.
        hold(keyCode);
        release();
    }

    public static void hold(int keyCode) throws Exception {
        // No release follows, so the key stays down until release is called.
        call(view, "keyPressed", keyCode);
    }

    public static void release() throws Exception {
        // Always releases with code 0, whichever key was held.
        call(view, "keyReleased", 0);
    }

    /** Presses a key and waits a few frames so that the game has seen it. */
    public static void tap(int keyCode) throws Exception {
        press(keyCode);
        frames(2);
    }

    public static void frames(int count) throws Exception {
        int start = (Integer) get("frameCounter");
        // Counts from the current frame. While "active" is false the counter stands still and this
        // times out after 30 s.
        waitFor(count + " frames", () -> (Integer) get("frameCounter") >= start + count);
    }

    public static Object get(String name) throws Exception {
        return field(engine, name);
    }

    public static int getInt(String name) throws Exception {
        // Works for byte, short and int fields alike.
        return ((Number) get(name)).intValue();
    }

    public static void set(String name, Object value) throws Exception {
        set(engine, name, value);
    }

    public static Object field(Object target, String name) throws Exception {
        return find(target.getClass(), name).get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        find(target.getClass(), name).set(target, value);
    }

    static Field find(Class<?> type, String name) throws Exception {
        // Only fields declared on the class itself are found, not inherited ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls a method of the engine (or of another object) by name; int arguments only. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            // Matches by name and argument count only, so among overloads of equal length the
            // first that getDeclaredMethods returns wins.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // Boxed arguments are unboxed by invoke. An exception thrown by the method comes
                // back wrapped in InvocationTargetException.
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static Object run(String name, Object... args) throws Exception {
        return call(engine, name, args);
    }
}
