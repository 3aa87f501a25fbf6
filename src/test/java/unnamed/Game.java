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

    public static Object view;
    public static Object engine;

    /** Starts the game and waits until its main menu shows. */
    public static void startToMenu() throws Exception {
        Headless.main(new String[]{"--rms", "memory", "--appclasspath", "target/classes", "unnamed.GameMIDlet"});
        waitFor("game view shown", () -> MIDletBridge.getCurrentMIDlet() != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent().getClass().getName().equals("unnamed.GameView"));
        view = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        engine = field(view, "engine");
        waitState(0);
        press('0');
        waitState(1);
        press(SOFT_LEFT);
        waitState(2);
        press(FIRE);
        waitState(4);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public static void waitState(int state) throws Exception {
        waitFor("state " + state + " (now " + get("state") + ")", () -> get("state").equals(state));
    }

    public static void press(int keyCode) throws Exception {
        hold(keyCode);
        release();
    }

    public static void hold(int keyCode) throws Exception {
        call(view, "keyPressed", keyCode);
    }

    public static void release() throws Exception {
        call(view, "keyReleased", 0);
    }

    /** Presses a key and waits a few frames so that the game has seen it. */
    public static void tap(int keyCode) throws Exception {
        press(keyCode);
        frames(2);
    }

    public static void frames(int count) throws Exception {
        int start = (Integer) get("frameCounter");
        waitFor(count + " frames", () -> (Integer) get("frameCounter") >= start + count);
    }

    public static Object get(String name) throws Exception {
        return field(engine, name);
    }

    public static int getInt(String name) throws Exception {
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
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls a method of the engine (or of another object) by name; int arguments only. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static Object run(String name, Object... args) throws Exception {
        return call(engine, name, args);
    }
}
