package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game through level select into level 0, played to a win and to a loss. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    static final String JAD = "src/test/resources/offline.jad";

    /** New game, level 0 of level select, the tutorial declined if offered; the deal of seed. */
    static Object startLevelZero(long seed) throws Exception {
        Phone.launch(JAD);
        Phone.newGame();
        // Seeding before the deal fixes it: seed 2 leads to a win, seed 38 to a loss under
        // fillRows.
        Phone.call(Phone.gameClass("GameEngine"), "seedRandom", seed);
        Phone.press(Phone.FIRE);
        // The tutorial offer may not come, so the wait is short and its result only decides the
        // key press.
        if (Phone.waitFor(17, -1, 3000)) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        assertTrue(Phone.waitFor(10, -1, 10000));
        return Phone.play();
    }

    @Test
    public void aWinUnlocksTheNextLevelAndContinueGoesOnThere() throws Exception {
        Object engine = startLevelZero(2);
        // No pair made yet: the Records rank of one pair is the lowest.
        short[][] slots = (short[][]) Phone.get("slots");
        slots[0][0] = 0;
        slots[0][1] = 0;
        // A card put on the table this turn goes back to its tray slot and is dealt again.
        Phone.awaitTurn(engine);
        int card = ((int[]) Phone.get(engine, "tray"))[0];
        // Cell (4, 4) is board cell 24. The presses put tray card 0 there and take it back.
        Phone.fireAt(engine, 5, 0);
        Phone.fireAt(engine, 4, 4);
        Phone.fireAt(engine, 4, 4);
        Phone.fireAt(engine, 5, 0);
        assertEquals(63, ((int[]) Phone.get(engine, "trayCell"))[0]);
        assertEquals(63, ((int[]) Phone.get(engine, "board"))[24]);
        assertEquals(card, ((int[]) Phone.get(engine, "tray"))[0]);
        Phone.fillRows(engine);
        assertEquals(2, Phone.get(engine, "state"));
        // This score holds only for the deal of seed 2.
        assertEquals(3300, Phone.get(engine, "score"));
        // The pairs made raise the rank as they pass the thresholds 1 and 5, without a restart.
        assertEquals(slots[0][0] >= 5 ? 2 : 1, slots[0][1]);
        Phone.press(Phone.FIRE);
        // Leaving the level saves it and loads the next one.
        assertTrue(Phone.waitFor(10, -1, 10000));
        // The save holds the next level in byte 4 and sets the low bit of byte 44.
        assertEquals(1, Phone.get("currentStep"));
        assertEquals(1, ((byte[]) Phone.get("byteBuffer"))[4]);
        assertEquals(1, ((byte[]) Phone.get("byteBuffer"))[44] & 1);

        // After a relaunch, the saved game adds "Continue" as the first row.
        Phone.launch(JAD);
        assertEquals("Continue", Phone.rows()[0]);
        Phone.choose(0);
        assertTrue(Phone.waitFor(14, -1, 5000));
        assertEquals(1, Phone.get("selectedLevel"));
        assertEquals(1, ((int[][]) Phone.get("grid"))[0][1]);
        // Level 1's bronze badge is drawn in its own row, centred on its label like the text.
        Phone.await("inactiveTicks", 0);
        Class<?> layout = Phone.gameClass("GameEngine");
        int w = (Integer) Phone.get(layout, "screenWidth");
        int h = (Integer) Phone.get(layout, "screenHeight");
        Image frame = Image.createImage(w, h);
        // Painting under the game's lock keeps the game thread from drawing into the same state
        // meanwhile.
        synchronized (Phone.get("lock")) {
            // Every part of the screen is drawn, not only what changed since the last frame.
            Phone.set("selectedIndex", -1);
            Phone.call(Phone.game, "paint", frame.getGraphics());
        }
        int[] rgb = new int[w * h];
        frame.getRGB(rgb, 0, w, 0, 0, w, h);
        // Searches the full width from the top for the badge's bronze colour.
        int[] badge = inkRows(rgb, w, 0xCD7F32, 0, w, 0);
        int[] label = inkRows(rgb, w, 0xFFFFFF, (Integer) Phone.get(layout, "footerItemsX"),
            (Integer) Phone.get(layout, "footerFirstX"), (Integer) Phone.get(layout, "footerY"));
        assertTrue(badge[0] + "-" + badge[1] + " " + label[0] + "-" + label[1],
            label[0] > 0 && Math.abs(badge[0] + badge[1] - label[0] - label[1]) <= 2);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(2);
        // Records, row 2, counts the pairs made in level 0.
        assertTrue(((short[][]) Phone.get("slots"))[0][0] > 0);
        // A new game over the save locks level 2 again.
        Phone.press(Phone.RIGHT_SOFT);
        // Screen 6 state 5 is the main menu the other tests return to.
        assertTrue(Phone.waitFor(6, 5, 5000));
        Phone.newGame();
        assertEquals(0, ((int[][]) Phone.get("grid"))[0][1]);
    }

    /** The first and last row of the first run of rows from y0 down that hold colour in columns x0 to x1. */
    static int[] inkRows(int[] rgb, int w, int colour, int x0, int x1, int y0) {
        int[] run = { -1, -1 };
        // Stops at the first row below the run that lacks the colour. With no such row at all, the
        // result is -1, -1.
        for (int y = y0; y < rgb.length / w && (run[0] == -1 || run[1] == y - 1); y++) {
            for (int x = x0; x < x1; x++) {
                if ((rgb[y * w + x] & 0xFFFFFF) == colour) {
                    run[0] = run[0] == -1 ? y : run[0];
                    run[1] = y;
                }
            }
        }
        return run;
    }

    /**
     * The b prefix makes this run after the win test.
     */
    @Test
    public void bALossKeepsTheNextLevelLockedAndReturnsToTheMenu() throws Exception {
        Object engine = startLevelZero(38);
        Phone.fillRows(engine);
        // State 3 is the loss, and byte 4 of the save stays 0.
        assertEquals(3, Phone.get(engine, "state"));
        Phone.press(Phone.FIRE);
        Phone.toMainMenu();
        assertEquals(0, ((byte[]) Phone.get("byteBuffer"))[4]);
    }
}
