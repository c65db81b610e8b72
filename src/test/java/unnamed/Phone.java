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
    /**
     * Keys with no character have negative codes; digits and # are passed as their char values
     * (see type).
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Object game;
    static String home;

    /** Starts the game; record stores are files in a home folder of this test JVM's own. */
    static void start(String jad) throws Exception {
        // user.home is set only once per JVM, so the record stores outlive restarts. Tests rely on
        // this, for example when they read best again after a relaunch.
        if (home == null) {
            home = java.nio.file.Files.createTempDirectory("phone").toString();
            System.setProperty("user.home", home);
        }
        // Cleared so that the loop below waits for the new instance, not the previous run's.
        game = null;
        Headless.main(new String[] { "--rms", "file", "--appclasspath", "target/classes", "--propertiesjad", jad,
            "unnamed.MidletHolder" });
        // Up to about 10 s. After that, game stays null and later calls fail.
        for (int i = 0; i < 100 && game == null; i++) {
            Thread.sleep(100);
            if (MIDletBridge.getCurrentMIDlet() != null) {
                // Loaded through the MIDlet's own loader: a class loaded by the test's loader
                // would be a different class with its own static instance.
                Class<?> c = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("unnamed.GameScreen");
                game = c.getField("instance").get(null);
            }
        }
    }

    /** Ends the game as the phone does when it closes it, then starts it again. */
    static void restart(String jad) throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        call(midlet, "destroyApp", true);
        Thread thread = (Thread) get("gameThread");
        // join returns after 5 s even if the thread still runs; the new game is started either
        // way.
        thread.join(5000);
        start(jad);
    }

    static Object get(String field) throws Exception {
        return get(game, field);
    }

    /** A field of an object of the game, or of a class of the game when target is a Class. */
    static Object get(Object target, String field) throws Exception {
        // getDeclaredField sees only a class's own fields, hence the walk up the superclasses.
        // With a Class target, only static fields can be read.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(field);
    }

    static void set(String field, Object value) throws Exception {
        // Unlike get, this looks only in the game's own class, so inherited fields are not found.
        Field f = game.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(game, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matched by name and argument count only; with overloads of the same count, the
                // first one reflection lists is used. Boxed arguments are unboxed for primitive
                // parameters.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A class of the game, as the phone runtime loaded it. */
    static Class<?> gameClass(String name) throws Exception {
        return game.getClass().getClassLoader().loadClass("unnamed." + name);
    }

    /** The game state at the top of the state stack. */
    static int state() throws Exception {
        return (Integer) call(game, "currentState");
    }

    /** The id of the screen shown. */
    static int screen() throws Exception {
        return (Integer) get("currentSceneId");
    }

    /** A key held for a frame or two, then let go; the game sees one press. */
    static void press(int key) throws Exception {
        call(game, "keyPressed", key);
        // 150 ms after each event, as the game reads keys per frame.
        Thread.sleep(150);
        call(game, "keyReleased", key);
        Thread.sleep(150);
    }

    /** Waits up to ms for the given state and screen; screen -1 matches any. */
    static boolean waitFor(int state, int screen, long ms) throws Exception {
        // With ms of 0 or less, this returns false without checking.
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
        // Each frame is one row; its lines are joined with spaces and trimmed, e.g. {"Tutorial",
        // "prompt: on"} gives "Tutorial prompt: on".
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

    /**
     * From the start to the main menu: the first language if the list shows, the sound prompt
     * answered with No, title and splash skipped.
     */
    static void toMainMenu() throws Exception {
        toMainMenuWith(RIGHT_SOFT);
    }

    /** The same, answering the sound prompt with the given key. */
    static void toMainMenuWith(int soundKey) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // The screen counts only in state 6; in other states nothing is pressed and the loop
            // waits.
            int screen = state() == 6 ? screen() : -1;
            if (screen == 5) {
                return;
            }
            if (screen == 0 || screen == 3 || screen == 4) {
                press(FIRE);
            } else if (screen == 1) {
                press(soundKey);
            } else if (screen == 23) {
                press(LEFT_SOFT);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no main menu");
    }

    /** Starts the game, or starts it again, and goes to the main menu. */
    static void launch(String jad) throws Exception {
        if (game == null) {
            start(jad);
        } else {
            restart(jad);
        }
        toMainMenu();
    }

    /** Picks the menu row with the given text. */
    static void choose(String row) throws Exception {
        // The text must equal a whole row as rows() builds it.
        choose(java.util.Arrays.asList(rows()).indexOf(row));
    }

    /** Picks a menu row: Down from the row the cursor is on, then Fire. */
    static void choose(int row) throws Exception {
        int rows = rows().length;
        int at = (Integer) call(get("cachedScreen"), "getOffset");
        // This relies on Down wrapping from the last row to the first. Example: 7 rows, cursor on
        // 5, row 1 gives (1 - 5 + 7) % 7 = 3 presses: 5, 6, 0, 1.
        for (int i = (row - at + rows) % rows; i > 0; i--) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The lines of a char[][] field, joined with spaces. */
    static String text(String field) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (char[] line : (char[][]) get(field)) {
            sb.append(line).append(' ');
        }
        return sb.toString().trim();
    }

    static void type(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            press(c);
        }
    }

    /** Waits up to 5 s for a field to hold the value, and returns what it holds then. */
    static Object await(String field, Object value) throws Exception {
        return await(game, field, value);
    }

    static Object await(Object target, String field, Object value) throws Exception {
        // value must not be null. An int field comes back as an Integer, so await("x", 0) compares
        // equal.
        for (int i = 0; i < 50 && !value.equals(get(target, field)); i++) {
            Thread.sleep(100);
        }
        // The value is returned even when it never matched, so callers assert on it.
        return get(target, field);
    }

    /**
     * From the main menu through the name entry to level select: New game, the name typed as
     * groups of key presses, one letter each (none given: "2", the name "A"), OK.
     */
    static void newGame(String... letters) throws Exception {
        choose("New game");
        // Left soft is pressed on screen 18 until the name entry, screen 16, shows; this tries up
        // to about 5 s.
        for (int i = 0; i < 50 && screen() != 16; i++) {
            if (screen() == 18) {
                press(LEFT_SOFT);
            }
            Thread.sleep(100);
        }
        // Right soft is pressed until nameChars is empty, so a name kept from before is not added
        // to.
        while (((char[]) get("nameChars")).length > 0) {
            press(RIGHT_SOFT);
        }
        for (String keys : letters.length == 0 ? new String[] { "2" } : letters) {
            type(keys);
            // The pause keeps the groups separate letters: "22", "666", "22" gives BOB in
            // QuickGameTest.
            Thread.sleep(1200);
        }
        press(LEFT_SOFT);
        if (!waitFor(14, -1, 5000)) {
            throw new AssertionError("no level select");
        }
        // The result is not checked.
        await("loadStepsLeft", 0);
    }

    /** From the level loading screen into play. */
    static Object play() throws Exception {
        for (int i = 0; i < 50 && state() == 10; i++) {
            press(FIRE);
        }
        if (!waitFor(9, -1, 5000)) {
            throw new AssertionError("no level");
        }
        return get("engine");
    }

    /** Moves the level's cursor to a cell (row 5 is the tray) and presses Fire there. */
    static void fireAt(Object engine, int row, int column) throws Exception {
        // Moves only by Down and Right, wrapping over 6 rows (0 to 4 the board, 5 the tray) and 5
        // columns. The double modulo keeps the count non-negative: from row 5 to row 0, ((0 - 5) %
        // 6 + 6) % 6 = 1 press.
        for (int n = ((row - (Integer) get(engine, "row")) % 6 + 6) % 6; n > 0; n--) {
            press(DOWN);
        }
        for (int n = ((column - (Integer) get(engine, "column")) % 5 + 5) % 5; n > 0; n--) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** Waits until the level takes input again or is over; Fire closes intros and dialogs. */
    static void awaitTurn(Object engine) throws Exception {
        for (int i = 0; i < 100; i++) {
            // The level waits while a key is awaited or a dialog is shown (dialogTitle is not -1);
            // Fire dismisses either.
            boolean waiting = (Boolean) get(engine, "waitKey") || (Integer) get(engine, "dialogTitle") != -1;
            if (((Boolean) get(engine, "inputEnabled") && !waiting) || (Boolean) call(engine, "isOver")) {
                return;
            }
            if (waiting) {
                press(FIRE);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the level does not go on");
    }

    /** Plays the level: each turn's cards go in the next row, in tray order, then Done. */
    static void fillRows(Object engine) throws Exception {
        // At most 5 turns: turn n fills board row n from tray slots 0 to 4, and Left soft is Done.
        for (int turn = 0; turn < 5 && !(Boolean) call(engine, "isOver"); turn++) {
            awaitTurn(engine);
            for (int slot = 0; slot < 5; slot++) {
                fireAt(engine, 5, slot);
                fireAt(engine, turn, slot);
            }
            press(LEFT_SOFT);
            Thread.sleep(300);
        }
        // Waits up to 10 s for the end, without failing if the level is not over by then.
        for (int i = 0; i < 100 && !(Boolean) call(engine, "isOver"); i++) {
            Thread.sleep(100);
        }
    }

    /** From the main menu, the tutorial prompt set "on" or "off" in Options, and back. */
    static void setTutorialPrompt(String state) throws Exception {
        choose("Options");
        // Row 2 holds the tutorial prompt, and Fire on it toggles the setting once; the second
        // check confirms the setting now reads as asked.
        if (!rows()[2].equals("Tutorial prompt: " + state)) {
            choose(2);
        }
        if (!rows()[2].equals("Tutorial prompt: " + state)) {
            throw new AssertionError("the tutorial prompt is not " + state);
        }
        press(RIGHT_SOFT);
        if (!waitFor(6, 5, 5000)) {
            throw new AssertionError("no main menu");
        }
    }

    /** A quick game from the main menu, ended at once by the finishing code; Fire leaves it. */
    static void quickGameByCode() throws Exception {
        toQuickGame();
        Object engine = play();
        awaitTurn(engine);
        type("#9468");
        // The result is not checked; Fire is pressed either way.
        await(engine, "state", 20);
        press(FIRE);
    }

    /** From the main menu to a quick game's loading screen, the tutorial offer declined. */
    static void toQuickGame() throws Exception {
        choose("Quick game");
        // The tutorial offer, state 17, shows only while the prompt is on. Otherwise this call
        // costs a 3 s wait.
        if (waitFor(17, -1, 3000)) {
            press(RIGHT_SOFT);
        }
        if (!waitFor(10, -1, 10000)) {
            throw new AssertionError("no quick game");
        }
    }
}
