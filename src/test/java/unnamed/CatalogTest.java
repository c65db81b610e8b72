/*
 * Launches the game from two JAD files and checks the main menu rows each one yields; the second
 * test also picks the extra row and checks that the game loop has stopped.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The JAD's catalogue address and demo mode change the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CatalogTest {
    @Test
    public void demoModeHidesCatalogueAndHighScores() throws Exception {
        Phone.launch("src/test/resources/demo.jad");
        assertArrayEquals(new String[] { "Quick game", "New game", "Records", "Options", "Help", "Exit" }, Phone.rows());
    }

    @Test
    public void moreGamesOpensTheCatalogueAndEndsTheGame() throws Exception {
        Phone.launch("src/test/resources/catalog.jad");
        assertArrayEquals(new String[] { "Quick game", "New game", "Records", "Options", "More games", "High scores",
            "Help", "Exit" }, Phone.rows());
        // Index 4 is "More games" in the rows asserted above, and the join waits up to five
        // seconds for the game thread to end before running is read.
        Phone.choose(4);
        Phone.press(Phone.LEFT_SOFT);
        ((Thread) Phone.get("gameThread")).join(5000);
        assertFalse((Boolean) Phone.get("running"));
    }
}
