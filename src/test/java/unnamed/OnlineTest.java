/*
 * Plays the online features against a GameServer process started once for the class on a free
 * port, with the game reached through the Phone helper. The tests run in name order and build on
 * each other. Test a registers the name "A" in the game's record store and on the server, and
 * tests b to d rely on it. Test c starts where b left the game, e starts on the top-list screen
 * that d reached, and e kills the shared server.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The online features of an "SPR" build against the game server's stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    /**
     * One server process shared by every test; test e ends it early, and stopServer ends it again
     * after the class.
     */
    static Process server;
    /**
     * Path of the temporary JAD that points the game at this run's port.
     */
    static String jad;

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        // Port 0 makes the system choose a free port; the socket is closed again so the server
        // process can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new ProcessBuilder("java", "stubs/GameServer.java", Integer.toString(port)).redirectErrorStream(true).start();
        // Blocks until the server prints its first line, which GameServer does only after it
        // starts listening, so no test talks to it too early.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        File file = File.createTempFile("online", ".jad");
        String text = new String(Files.readAllBytes(new File("stubs/online.jad").toPath()), "UTF-8");
        // Every "8765" in the JAD text, the server's default port, becomes the chosen port.
        Files.write(file.toPath(), text.replace("8765", Integer.toString(port)).getBytes("UTF-8"));
        jad = file.getPath();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** Starts the game and answers the language list and the sound prompt. */
    static void startToProfileCheck() throws Exception {
        if (Phone.game == null) {
            Phone.start(jad);
        } else {
            Phone.restart(jad);
        }
        // Polls at most 200 times, 100 ms apart, until screen 1 of state 6; Fire on screen 0 takes
        // the first language.
        for (int i = 0; i < 200 && !(Phone.state() == 6 && Phone.screen() == 1); i++) {
            if (Phone.state() == 6 && Phone.screen() == 0) {
                Phone.press(Phone.FIRE);
            }
            Thread.sleep(100);
        }
        // Right soft answers the sound prompt with No, as toMainMenu does; it is pressed even if
        // the loop ran out.
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void aWithoutANameTheGameOffersToRegisterAndRegisters() throws Exception {
        startToProfileCheck();
        assertTrue(Phone.waitFor(6, 24, 10000));
        Phone.press(Phone.FIRE);
        assertEquals(25, Phone.screen());
        // Key 2 gives the letter A, as in Phone.newGame; the 1200 ms pause lets the letter settle
        // before Fire.
        Phone.press('2');
        Thread.sleep(1200);
        Phone.press(Phone.FIRE);
        assertEquals(26, Phone.screen());
        Phone.type("12");
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(6, 29, 10000));
        // The hint holds the server's REGISTERUSER reply, "Welcome, " plus the name plus "!".
        assertEquals("Welcome, A!", new String((char[]) Phone.get("hint")));
        assertEquals("A", new String((char[]) Phone.get("currentText")));
    }

    @Test
    public void bAStoredNameIsGreeted() throws Exception {
        startToProfileCheck();
        // Screen 23 appears only because the server still knows this user's name from test a.
        assertTrue(Phone.waitFor(6, 23, 10000));
        assertEquals("Hello A", Phone.rows()[0]);
    }

    @Test
    public void cTheOnlineMenuRatesAndListsFriends() throws Exception {
        // Goes on from test b's greeting screen, where toMainMenu answers screen 23 with Left
        // soft.
        Phone.toMainMenu();
        Phone.choose("Online");
        assertEquals(35, Phone.screen());
        Phone.choose("Rate the game");
        Phone.choose(0);
        assertTrue(Phone.waitFor(6, 31, 10000));
        Phone.press(Phone.FIRE);
        assertEquals(35, Phone.screen());
        Phone.choose("Friends");
        // The server lists the other registered names; with only "A" registered the list is empty,
        // but screen 36 is still reached.
        assertTrue(Phone.waitFor(6, 36, 10000));
    }

    @Test
    public void dAQuickGameScoreIsSentAndInTheTopList() throws Exception {
        startToProfileCheck();
        Phone.waitFor(6, 23, 10000);
        Phone.toMainMenu();
        // Two quick games: the player's best is sent after each and stands once in the list.
        for (int game = 0; game < 2; game++) {
            // The finishing code ends the quick game with 10000 points.
            Phone.quickGameByCode();
            assertTrue(Phone.waitFor(7, 45, 20000));
            Phone.press(Phone.FIRE);
            assertTrue(Phone.waitFor(6, 5, 5000));
        }
        Phone.choose("Online");
        Phone.choose("Top list");
        assertTrue(Phone.waitFor(6, 34, 10000));
        // One row, because the server keeps one entry per user and replaces it only for a higher
        // score, and both games scored 10000.
        assertArrayEquals(new String[] { "1. A - 10000" }, Phone.rows());
    }

    @Test
    public void eWithTheServerStoppedTheGameGoesOnOffline() throws Exception {
        server.destroy();
        // Waiting for the process to exit makes sure the next request cannot reach it.
        server.waitFor();
        // From the top list of the test before, the top list asked again fails and says so.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(6, 35, 5000));
        Phone.choose("Top list");
        // Up to 15 s, for the failed request to give up and the error screen 32 to show.
        assertTrue(Phone.waitFor(6, 32, 15000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(6, 35, 5000));
        // Empties the name "A" that the game has held since test a, before starting again with the
        // server gone.
        Phone.set("currentText", "".toCharArray());
        startToProfileCheck();
        assertTrue(Phone.waitFor(6, 28, 10000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(6, 4, 5000));
    }
}
