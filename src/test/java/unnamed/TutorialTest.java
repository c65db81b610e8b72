package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
        // Test a must run before b, because b stores the prompt as off.
        assertTrue(Phone.waitFor(17, -1, 5000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(10, -1, 10000));
        assertEquals(26, Phone.get("currentStep"));
        Object engine = Phone.play();
        // Turns 0 and 1 are scripted; turn 2 is free.
        for (int turn = 0; turn < 3; turn++) {
            Phone.awaitTurn(engine);
            // The free turn deals none of the scripted cards again.
            for (int i = 0; turn == 2 && i < 10; i++) {
                int card = ((int[]) Phone.get(engine, "board"))[i];
                for (int dealt : (int[]) Phone.get(engine, "tray")) {
                    assertNotEquals(card, dealt);
                }
            }
            for (int slot = 0; slot < 5; slot++) {
                if (turn < 2) {
                    // The scripted turns end only with every card in its place.
                    assertNull(Phone.get(Phone.gameClass("GameScreen"), "levelLeftSoftKey"));
                }
                Phone.fireAt(engine, 5, slot);
                Phone.fireAt(engine, turn, slot);
                // The hint moves on to the next card's cell, and goes with the last.
                if (turn < 2 && slot < 4) {
                    // Entry 6 of the messages is the hint. Its x follows the next slot's column
                    // until the last card, after which the entry is null.
                    assertEquals(Phone.call(engine, "toScreenX", slot + 1), ((int[]) Phone.get(engine, "messageX"))[6]);
                } else {
                    assertNull(((char[][]) Phone.get(engine, "messages"))[6]);
                }
            }
            // The Done key appears only once all five cards are placed.
            assertNotNull(Phone.get(Phone.gameClass("GameScreen"), "levelLeftSoftKey"));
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
        // The setting is stored, so it is still off after the relaunch below.
        Phone.setTutorialPrompt("off");
        Phone.choose("Quick game");
        assertTrue(Phone.waitFor(10, -1, 10000));
        assertEquals(27, Phone.get("currentStep"));
        // Level 1 of level select starts at once too.
        Phone.launch(JAD);
        Phone.newGame();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(10, -1, 5000));
        assertEquals(0, Phone.get("currentStep"));
    }
}
