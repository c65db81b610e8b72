/*
 * Starts from the offline JAD and checks the main menu's seven rows, and that Down moves the
 * cursor offset from 0 to 1.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheMainMenu() throws Exception {
        Phone.start("src/test/resources/offline.jad");
        Phone.toMainMenu();
        assertArrayEquals(new String[] { "Quick game", "New game", "Records", "Options", "High scores", "Help", "Exit" },
                Phone.rows());
        Phone.press(Phone.DOWN);
        assertEquals(1, ((Integer) Phone.call(Phone.get("cachedScreen"), "getOffset")).intValue());
    }
}
