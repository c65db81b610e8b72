/*
 * Types codes that begin with # into a running level and into the main menu, and checks each
 * code's effect by reading engine and game fields. NAME_ASCENDING with the a and b prefixes runs
 * the level test first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The codes typed as # and digits, in a level and in the menus. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {
    static final String JAD = "src/test/resources/offline.jad";

    @Test
    public void aLevelCodesChangeTheScoreTheDealAndFinishTheLevel() throws Exception {
        Phone.launch(JAD);
        Phone.newGame();
        Phone.press(Phone.FIRE);
        Phone.waitFor(17, -1, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(10, -1, 10000);
        Object engine = Phone.play();
        Phone.awaitTurn(engine);
        Phone.type("#4483");
        assertEquals(2000, Phone.get(engine, "score"));
        Phone.type("#8253");
        // After the 2000 bonus, typing this code twice leaves the score at 0.
        Phone.type("#8253");
        assertEquals(0, Phone.get(engine, "score"));
        // The tray is cloned so that its first card from before #3325 can be compared with the
        // card there afterwards.
        int[] tray = ((int[]) Phone.get(engine, "tray")).clone();
        Phone.type("#3325");
        assertNotEquals(tray[0], ((int[]) Phone.get(engine, "tray"))[0]);
        Phone.type("#8463");
        assertEquals(true, Phone.get(engine, "revealed"));
        Phone.type("#6654");
        assertEquals(true, Phone.get(engine, "cheatActive"));
        Phone.type("#9468");
        // After #9468 the engine's state is awaited until it reaches 2, and FIRE then leaves the
        // level; byte 4 of byteBuffer reads 1, as after the won level in LevelTest.
        assertEquals(2, Phone.await(engine, "state", 2));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(10, -1, 10000));
        assertEquals(1, ((byte[]) Phone.get("byteBuffer"))[4]);
    }

    @Test
    public void bMenuCodesUnlockEveryLevelAndClearTheTitle() throws Exception {
        Phone.launch(JAD);
        // A title as the online service stores it.
        Phone.set("currentText", "ACE".toCharArray());
        // #3000 clears the title set just above, so getCurrentText returns an empty array.
        Phone.type("#3000");
        assertEquals(0, ((char[]) Phone.call(Phone.game, "getCurrentText", false)).length);
        // The code is typed before the new game, and its effect is read in the new game's grid at
        // [4][4].
        Phone.type("#0008");
        Phone.newGame();
        assertEquals(1, ((int[][]) Phone.get("grid"))[4][4]);
    }
}
