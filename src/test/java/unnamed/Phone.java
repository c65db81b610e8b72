package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in the phone runtime, headless, the way a phone starts it: MicroEmulator loads
 * MidletHolder from the built classes with its MIDlet class loader and the properties of a JAD.
 * The game's classes live in that loader, so the tests reach them by reflection.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Object game;

    static void start(String jad) throws Exception {
        Headless.main(new String[] { "--appclasspath", "target/classes", "--propertiesjad", jad, "unnamed.MidletHolder" });
        for (int i = 0; i < 100 && game == null; i++) {
            Thread.sleep(100);
            if (MIDletBridge.getCurrentMIDlet() != null) {
                Class<?> c = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("unnamed.GameScreen");
                game = c.getField("instance").get(null);
            }
        }
    }

    static Object get(String field) throws Exception {
        Field f = game.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(game);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The game state at the top of the state stack. */
    static int state() throws Exception {
        return (Integer) call(game, "currentState");
    }

    /** The id of the screen shown. */
    static int screen() throws Exception {
        return (Integer) get("cameraX");
    }

    static void press(int key) throws Exception {
        call(game, "keyPressed", key);
        Thread.sleep(250);
        call(game, "keyReleased", key);
        Thread.sleep(250);
    }

    /** Waits up to ms for the given state and screen; screen -1 matches any. */
    static boolean waitFor(int state, int screen, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (state() == state && (screen == -1 || screen() == screen)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** The rows of the screen shown, one string per row. */
    static String[] rows() throws Exception {
        char[][][] frames = (char[][][]) call(get("cachedScreen"), "getFrames");
        String[] rows = new String[frames.length];
        for (int i = 0; i < frames.length; i++) {
            StringBuilder sb = new StringBuilder();
            for (char[] line : frames[i]) {
                sb.append(line).append(' ');
            }
            rows[i] = sb.toString().trim();
        }
        return rows;
    }

    /** From the start to the main menu: sound prompt answered with No, title and splash skipped. */
    static void toMainMenu() throws Exception {
        if (!waitFor(6, 1, 20000)) {
            throw new AssertionError("no sound prompt");
        }
        press(RIGHT_SOFT);
        waitFor(6, 4, 5000);
        press(FIRE);
        waitFor(6, 3, 5000);
        press(FIRE);
        if (!waitFor(6, 5, 5000)) {
            throw new AssertionError("no main menu");
        }
    }
}
