package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        Phone.call(Phone.gameClass("GameEngine"), "seedRandom", seed);
        Phone.press(Phone.FIRE);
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
        Phone.fireAt(engine, 5, 0);
        Phone.fireAt(engine, 4, 4);
        Phone.fireAt(engine, 4, 4);
        Phone.fireAt(engine, 5, 0);
        assertEquals(63, ((int[]) Phone.get(engine, "trayCell"))[0]);
        assertEquals(63, ((int[]) Phone.get(engine, "board"))[24]);
        assertEquals(card, ((int[]) Phone.get(engine, "tray"))[0]);
        Phone.fillRows(engine);
        assertEquals(2, Phone.get(engine, "state"));
        assertEquals(3300, Phone.get(engine, "score"));
        // The pairs made raise the rank as they pass the thresholds 1 and 5, without a restart.
        assertEquals(slots[0][0] >= 5 ? 2 : 1, slots[0][1]);
        Phone.press(Phone.FIRE);
        // Leaving the level saves it and loads the next one.
        assertTrue(Phone.waitFor(10, -1, 10000));
        assertEquals(1, Phone.get("currentStep"));
        assertEquals(1, ((byte[]) Phone.get("byteBuffer"))[4]);
        assertEquals(1, ((byte[]) Phone.get("byteBuffer"))[44] & 1);

        Phone.launch(JAD);
        assertEquals("Continue", Phone.rows()[0]);
        Phone.choose(0);
        assertTrue(Phone.waitFor(14, -1, 5000));
        assertEquals(1, Phone.get("cursorColumn"));
        assertEquals(1, ((int[][]) Phone.get("grid"))[0][1]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(2);
        assertTrue(((short[][]) Phone.get("slots"))[0][0] > 0);
        // A new game over the save locks level 2 again.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(6, 5, 5000));
        Phone.newGame();
        assertEquals(0, ((int[][]) Phone.get("grid"))[0][1]);
    }

    @Test
    public void bALossKeepsTheNextLevelLockedAndReturnsToTheMenu() throws Exception {
        Object engine = startLevelZero(38);
        Phone.fillRows(engine);
        assertEquals(3, Phone.get(engine, "state"));
        Phone.press(Phone.FIRE);
        Phone.toMainMenu();
        assertEquals(0, ((byte[]) Phone.get("byteBuffer"))[4]);
    }
}
