/*
 * Picks the second language on the first start, checks that the menu is then German and stays
 * German after a restart, and switches back to English through Options.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void chosenLanguageIsShownAndKept() throws Exception {
        Phone.start("src/test/resources/offline.jad");
        Phone.waitFor(6, 0, 20000);
        // The first start offers the language choice before the menu, with English as the first
        // row.
        assertArrayEquals(new String[] { "English", "Deutsch" }, Phone.rows());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.toMainMenu();
        assertEquals("Schnelles Spiel", Phone.rows()[0]);

        Phone.restart("src/test/resources/offline.jad");
        Phone.toMainMenu();
        assertEquals("Schnelles Spiel", Phone.rows()[0]);
        // Options offers the language again: its first row.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.screen());
        assertEquals("Sprache", Phone.rows()[0]);
        // Picking "Sprache" and then its first entry switches back, which shows as "Language"
        // heading the Options rows again.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(6, 6, 20000);
        assertEquals("Language", Phone.rows()[0]);
    }
}
