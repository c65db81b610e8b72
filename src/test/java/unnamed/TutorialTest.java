package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The tutorial offer before the first quick game, the tutorial, and the prompt in Options. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {
    static final String JAD = "src/test/resources/offline.jad";

    @Test
    public void aTheTutorialTeachesAndGoesOnToTheQuickGame() throws Exception {
        Phone.launch(JAD);
        Phone.choose("Quick game");
        assertTrue(Phone.waitFor(17, -1, 5000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(10, -1, 10000));
        assertEquals(26, Phone.get("currentStep"));
        Object engine = Phone.play();
        for (int turn = 0; turn < 3; turn++) {
            Phone.awaitTurn(engine);
            for (int slot = 0; slot < 5; slot++) {
                if (turn < 2) {
                    // The scripted turns end only with every card in its place.
                    assertNull(Phone.get(Phone.gameClass("GameScreen"), "musicLock"));
                }
                Phone.fireAt(engine, 5, slot);
                Phone.fireAt(engine, turn, slot);
            }
            assertNotNull(Phone.get(Phone.gameClass("GameScreen"), "musicLock"));
            Phone.press(Phone.LEFT_SOFT);
        }
        // The tutorial's end and its dialog lead to the quick game.
        assertEquals(291, Phone.await(engine, "dialogTitle", 291));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(10, -1, 10000));
        assertEquals(27, Phone.get("currentStep"));
    }

    @Test
    public void bWithThePromptOffQuickGameStartsAtOnce() throws Exception {
        Phone.launch(JAD);
        Phone.choose("Options");
        if (Phone.rows()[2].equals("Tutorial prompt: on")) {
            Phone.choose(2);
        }
        assertEquals("Tutorial prompt: off", Phone.rows()[2]);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(6, 5, 5000));
        Phone.choose("Quick game");
        assertTrue(Phone.waitFor(10, -1, 10000));
        assertEquals(27, Phone.get("currentStep"));
    }
}
