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

    /** New game, level 0 of level select, no tutorial; the deal of seed. */
    static Object startLevelZero(long seed) throws Exception {
        Phone.launch(JAD);
        Phone.newGame();
        Phone.call(Phone.gameClass("GameEngine"), "seedRandom", seed);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(17, -1, 5000));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(10, -1, 10000));
        return Phone.play();
    }

    @Test
    public void aWinUnlocksTheNextLevelAndContinueGoesOnThere() throws Exception {
        Object engine = startLevelZero(2);
        Phone.fillRows(engine);
        assertEquals(2, Phone.get(engine, "state"));
        assertEquals(3300, Phone.get(engine, "score"));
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
