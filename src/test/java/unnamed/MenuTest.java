/*
 * Drives the screens outside a level by key presses and reads game fields to check them: options
 * kept across a restart, help paging, the high-score table, the records cursor, overlay codes,
 * pausing on hide, and exit. NAME_ASCENDING with the z prefix runs the exit test last, since that
 * test ends the game loop.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens outside a level; each test starts the game again and begins at the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static final String JAD = "src/test/resources/offline.jad";

    @Test
    public void optionsToggleSoundAndTutorialPromptAndKeepThem() throws Exception {
        Phone.launch(JAD);
        // Index 3 is Options, whose rows show sound off and the tutorial prompt on before either
        // one is toggled.
        Phone.choose(3);
        assertArrayEquals(new String[] { "Language", "Sound: off", "Tutorial prompt: on" }, Phone.rows());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.get("soundEnabled"));
        assertEquals(0, Phone.await("currentSound", 0));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse((Boolean) Phone.get("firstRun"));
        assertArrayEquals(new String[] { "Language", "Sound: on", "Tutorial prompt: off" }, Phone.rows());

        Phone.restart(JAD);
        // After the restart, the main menu is reached with the left soft key, and the same Options
        // rows show that both toggles were kept.
        Phone.toMainMenuWith(Phone.LEFT_SOFT);
        Phone.choose(3);
        assertArrayEquals(new String[] { "Language", "Sound: on", "Tutorial prompt: off" }, Phone.rows());
    }

    @Test
    public void helpPagesTurnScrollAndShowTheAboutPage() throws Exception {
        Phone.launch(JAD);
        Phone.choose(5);
        assertTrue(Phone.waitFor(16, -1, 5000));
        assertTrue(Phone.text("hintTitles").startsWith("Place the cards"));
        // LEFT from the first help page shows the about text, and three RIGHT presses from there
        // reach helpPage 2.
        Phone.press(Phone.LEFT);
        assertEquals("Card Tour Version 1.0.0 Made by unnamed", Phone.text("hintTitles"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, Phone.get("helpPage"));
        assertEquals("Two cards of the same rank.", Phone.text("hintTitles"));
        // DOWN moves on within page 2 to its next entry.
        Phone.press(Phone.DOWN);
        assertEquals("Two pairs of cards of the same rank.", Phone.text("hintTitles"));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(6, 5, 5000));
    }

    @Test
    public void highScoresShowTheSeededTable() throws Exception {
        Phone.launch(JAD);
        Phone.choose(4);
        // The rows come from the offline JAD's seeded table, highest score first, each with its
        // rank, name and score.
        assertArrayEquals(new String[] { "1. ACE - 50000", "2. ZIP - 30000", "3. KIX - 20000", "4. DOT - 15000",
            "5. REX - 5000" }, Phone.rows());
    }

    @Test
    public void recordsGridMovesAndWraps() throws Exception {
        Phone.launch(JAD);
        Phone.choose(2);
        assertTrue(Phone.waitFor(15, -1, 5000));
        // LEFT and UP wrap the cursor, so it lands on column 2 and row 2.
        Phone.press(Phone.LEFT);
        assertEquals(2, Phone.get("cursorCol"));
        Phone.press(Phone.UP);
        assertEquals(2, Phone.get("cursorRow"));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(6, 5, 5000));
    }

    @Test
    public void overlaysToggleWithTheirCodes() throws Exception {
        Phone.launch(JAD);
        // #2005 and #2006 each fill one entry of labels, at index 0 and index 2; typing #2005
        // again sets entry 0 back to null.
        Phone.type("#2005");
        assertNotNull(((char[][]) Phone.get("labels"))[0]);
        Phone.type("#2006");
        assertNotNull(((char[][]) Phone.get("labels"))[2]);
        Phone.type("#2005");
        assertNull(((char[][]) Phone.get("labels"))[0]);
    }

    @Test
    public void hidingOnTheSplashStopsTheMusicAndShowsTheNotice() throws Exception {
        Phone.launch(JAD);
        Phone.restart(JAD);
        Phone.waitFor(6, 1, 20000);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(6, 3, 5000));
        Phone.await("currentSound", 0);
        // hideNotify is called directly on the game. The music player's state is then compared
        // with 400, Player.STARTED in the Mobile Media API, so the music must have stopped.
        Phone.call(Phone.game, "hideNotify");
        assertEquals(2, Phone.await("pauseState", 2));
        assertEquals(13, Phone.state());
        assertFalse(Phone.call(Phone.get("musicPlayer"), "getState").equals(400));
        // showNotify clears pauseState, and FIRE then leaves the notice for the screen reached
        // before the hide.
        Phone.call(Phone.game, "showNotify");
        assertEquals(0, Phone.await("pauseState", 0));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(6, 3, 3000));
    }

    @Test
    public void zExitAsksAndEndsTheGame() throws Exception {
        Phone.launch(JAD);
        // RIGHT_SOFT on the main menu opens screen 13, and RIGHT_SOFT there goes back to screen 5.
        // Row 6, Exit, opens screen 13 again, and LEFT_SOFT there ends the loop.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(13, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, Phone.screen());
        Phone.choose(6);
        assertEquals(13, Phone.screen());
        Phone.press(Phone.LEFT_SOFT);
        ((Thread) Phone.get("gameThread")).join(5000);
        assertFalse((Boolean) Phone.get("running"));
    }
}
