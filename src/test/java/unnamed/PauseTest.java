/*
 * Gets a quick game to one placed card and then uses the pause menu. Back resumes play, Restart
 * and Quit each ask first, and hiding and showing the game opens the menu. Each test relaunches
 * the game through Phone.launch.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu of a quick game: resume, restart, quit, and hiding the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    /**
     * The offline JAD, so no server is needed.
     */
    static final String JAD = "src/test/resources/offline.jad";

    /** A quick game with the tutorial offer declined, one card on the table. */
    static Object quickGameWithACard() throws Exception {
        Phone.launch(JAD);
        Phone.toQuickGame();
        Object engine = Phone.play();
        Phone.awaitTurn(engine);
        // Fire on tray cell 0 (row 5) and then on board cell 0,0 moves a card; picked of -1
        // afterwards means no card is still held.
        Phone.fireAt(engine, 5, 0);
        Phone.fireAt(engine, 0, 0);
        assertEquals(-1, Phone.get(engine, "picked"));
        return engine;
    }

    @Test
    public void aBackResumesThePlay() throws Exception {
        Object engine = quickGameWithACard();
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(8, 39, 3000));
        assertArrayEquals(new String[] { "Resume", "Restart level", "Options", "Help", "Quit" }, Phone.rows());
        Phone.press(Phone.RIGHT_SOFT);
        // State 9 with any screen is play, as Phone.play waits for it.
        assertTrue(Phone.waitFor(9, -1, 3000));
        // Placing a second card after resuming proves input is back: board cell 1 no longer holds
        // 63.
        Phone.fireAt(engine, 5, 1);
        Phone.fireAt(engine, 0, 1);
        assertEquals(63, ((int[]) Phone.get(engine, "trayCell"))[2]);
        assertTrue(((int[]) Phone.get(engine, "board"))[1] != 63);
    }

    @Test
    public void bRestartAsksAndDealsAgain() throws Exception {
        Object engine = quickGameWithACard();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(1);
        // Row 1 is "Restart level", which asks first on screen 42; Left soft accepts.
        assertEquals(42, Phone.screen());
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(9, -1, 3000));
        Phone.awaitTurn(engine);
        // After the new deal board cell 0 is back to 63, the value the placed card replaced, and
        // the turn count restarts at 1.
        assertEquals(63, ((int[]) Phone.get(engine, "board"))[0]);
        assertEquals(1, Phone.get(engine, "turn"));
    }

    @Test
    public void cQuitAsksKeepsTheScoreAndReturnsToTheMenu() throws Exception {
        Object engine = quickGameWithACard();
        // Typed during play, this code raises the score to 2000, which the next line checks.
        Phone.type("#4483");
        assertEquals(2000, Phone.get(engine, "score"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(4);
        // Row 4, "Quit", asks on screen 40 before leaving.
        assertEquals(40, Phone.screen());
        Phone.press(Phone.LEFT_SOFT);
        Phone.toMainMenu();
        // The 2000 points survive the quit as the stored best.
        assertEquals(2000, Phone.get("best"));
    }

    @Test
    public void dHidingTheGameOpensThePauseMenu() throws Exception {
        quickGameWithACard();
        // Calls the two notifications the runtime sends when the game is covered and shown again;
        // the pause menu, state 8 screen 39, must follow.
        Phone.call(Phone.game, "hideNotify");
        Phone.call(Phone.game, "showNotify");
        assertTrue(Phone.waitFor(8, 39, 3000));
    }
}
