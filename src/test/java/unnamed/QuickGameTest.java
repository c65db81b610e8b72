package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A quick game: a random city, its score the best, and the high-score table. */
public class QuickGameTest {
    static final String JAD = "src/test/resources/offline.jad";

    @Test
    public void aQuickGameScoreEntersTheTableAndBecomesTheBest() throws Exception {
        Phone.launch(JAD);
        Phone.newGame();
        // The name A is now stored; Right soft leaves level select for the main menu.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(6, 5, 5000));
        Phone.toQuickGame();
        // 27 is the quick game's step; TutorialTest sees 26 for the tutorial and 0 for level 1.
        assertEquals(27, Phone.get("currentStep"));
        // The score 5900 below depends on this seed, and this test sets it between toQuickGame and
        // play.
        Phone.call(Phone.gameClass("GameEngine"), "seedRandom", 13L);
        Object engine = Phone.play();
        Phone.fillRows(engine);
        assertEquals(20, Phone.get(engine, "state"));
        assertEquals(5900, Phone.get("best"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(7, 11, 15000));
        assertEquals("5. A - 5900", Phone.rows()[4]);

        // After the relaunch, best and the table come from the record store kept in this JVM's
        // home folder.
        Phone.launch(JAD);
        assertEquals(5900, Phone.get("best"));
        Phone.choose("High scores");
        assertEquals("5. A - 5900", Phone.rows()[4]);

        // After a quick game, OK on the table leads back to the menus' state: a name is typed as
        // letters, and level 1, with the tutorial offered and declined, is level 1 and not
        // another quick game.
        Phone.launch(JAD);
        Phone.quickGameByCode();
        assertTrue(Phone.waitFor(7, 11, 15000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(6, 5, 5000));
        Phone.setTutorialPrompt("on");
        Phone.newGame("22", "666", "22");
        assertEquals("BOB", new String((char[]) Phone.get("headerText")));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(17, -1, 5000));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(10, -1, 10000));
        assertEquals(0, Phone.get("currentStep"));
    }
}
