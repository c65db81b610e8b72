/*
 * Answering Yes (Left soft) on the sound prompt, screen 1, turns the sound on and starts menu
 * sound 0. After a restart the prompt starts with the sound on, and letting it count down to
 * screen 4 keeps it on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {
    @Test
    public void yesTurnsTheSoundAndTheMenuMusicOnAndTheCountdownKeepsIt() throws Exception {
        Phone.start("src/test/resources/offline.jad");
        // These waits are not asserted; the soundEnabled checks after them catch a screen that
        // never came.
        Phone.waitFor(6, 0, 20000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(6, 1, 20000);
        assertFalse((Boolean) Phone.get("soundEnabled"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.toMainMenu();
        assertTrue((Boolean) Phone.get("soundEnabled"));
        assertEquals(0, Phone.await("currentSound", 0));

        // The restart keeps the same home folder, so the stored sound setting carries over.
        Phone.restart("src/test/resources/offline.jad");
        Phone.waitFor(6, 1, 20000);
        assertTrue((Boolean) Phone.get("soundEnabled"));
        // The countdown runs out and keeps the sound on.
        Phone.waitFor(6, 4, 15000);
        assertTrue((Boolean) Phone.get("soundEnabled"));
    }
}
