package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

// Runs the online requests of the operator builds on a worker thread, away from the game loop,
// one after another, and answers each through GameScreen's callbacks on the game's lock, so that
// the wait screen gives way to the screen the reply leads to. A disposed navigator answers
// nothing more: the wait screen's Cancel replaces it with a new one.
public class Navigator implements Runnable {
    private static final int PROFILE = 0;
    private static final int LOGIN = 1;
    private static final int RATING = 2;
    private static final int SCORE = 3;
    private static final int LIST = 4;
    private static final int FRIENDS = 5;

    private final Vector requests = new Vector();
    /**
     * Read and written only under the requests lock. Once false it never turns true again, and the
     * worker ends.
     */
    private boolean running = true;

    public Navigator() {
        // Each navigator starts its own worker, and that worker ends only through dispose or an
        // interrupt.
        new Thread(this).start();
    }

    public void dispose() {
        synchronized (requests) {
            running = false;
            // Queued requests are dropped. A request already being performed still runs, but its
            // answer is dropped in perform.
            requests.removeAllElements();
            // Wakes the waiting worker so that it sees running is false and returns.
            requests.notify();
        }
    }

    // Registers the name (with the PIN on "SPR"), or logs in with it.
    public void login(String name, String pin, GameScreen screen) {
        post(new Object[] { new Integer(LOGIN), screen, name, pin });
    }

    // Asks for the name the server knows this user by.
    public void requestProfile(GameScreen screen) {
        post(new Object[] { new Integer(PROFILE), screen });
    }

    public void requestRanking(int rating, String comment, GameScreen screen) {
        post(new Object[] { new Integer(RATING), screen, comment, null, new Integer(rating) });
    }

    // Sends a score.
    public void sendScore(int score, String device, Object name, GameScreen screen) {
        post(new Object[] { new Integer(SCORE), screen, device, name, new Integer(score) });
    }

    // Asks for the top list.
    public void requestList(String device, int mode, GameScreen screen) {
        post(new Object[] { new Integer(LIST), screen, device, null, new Integer(mode) });
    }

    // Asks for the friends list of "SPR".
    public void requestOperatorPage(GameScreen screen) {
        post(new Object[] { new Integer(FRIENDS), screen });
    }

    /**
     * A request is an array: kind, screen, then the strings at 2 and 3 and the number at 4 for the
     * kinds that have them. perform reads these positions.
     */
    private void post(Object[] request) {
        synchronized (requests) {
            requests.addElement(request);
            requests.notify();
        }
    }

    public void run() {
        while (true) {
            Object[] request;
            synchronized (requests) {
                // Rechecked after every wake, so a spurious wake or a dispose never takes from an
                // empty queue.
                while (running && requests.isEmpty()) {
                    try {
                        requests.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the worker without answering the queued requests.
                        return;
                    }
                }
                if (!running) {
                    return;
                }
                request = (Object[]) requests.elementAt(0);
                // Requests are taken oldest first.
                requests.removeElementAt(0);
            }
            // Runs outside the lock, so post and dispose do not wait on a network call.
            perform(request);
        }
    }

    private void perform(Object[] request) {
        int kind = ((Integer) request[0]).intValue();
        GameScreen screen = (GameScreen) request[1];
        StringBuffer out = new StringBuffer();
        int rc = 0;
        Sprite table = null;
        switch (kind) {
            case PROFILE:
                rc = Sprite.lookupUserProp("NAME", out);
                break;
            case LOGIN:
                rc = Sprite.registerUser((String) request[2], (String) request[3], out);
                break;
            case RATING:
                rc = Sprite.rateGame(((Integer) request[4]).intValue(), (String) request[2]);
                break;
            case SCORE:
                rc = Sprite.addHighScore(((Integer) request[4]).intValue(), (String) request[2], (String) request[3], out);
                break;
            case LIST: {
                DataInputStream in = Sprite.getHighScore(0, ((Integer) request[4]).intValue(), (String) request[2]);
                // No answer is a failed request.
                rc = -1;
                if (in != null) {
                    table = new Sprite();
                    rc = table.readTable(in);
                }
                break;
            }
            default:
                rc = Sprite.lookupUserProp("FRIENDS", out);
                break;
        }
        // Lock order is the game's lock, then requests. Holding the game's lock while checking
        // running means a navigator disposed during the call answers nothing.
        synchronized (screen.lock) {
            synchronized (requests) {
                if (!running) {
                    return;
                }
            }
            answer(kind, screen, rc, out.toString(), table);
        }
    }

    private void answer(int kind, GameScreen screen, int rc, String text, Sprite table) {
        switch (kind) {
            case PROFILE:
                // A known user is greeted; -40 means no name is registered yet; a failed request
                // leaves the game offline.
                if (rc > 0) {
                    screen.showInput(text);
                } else {
                    screen.onBack(rc);
                }
                break;
            case LOGIN:
                if (rc > 0) {
                    screen.showPrompt(text);
                } else {
                    screen.setMessage(text, rc);
                }
                break;
            case RATING:
                screen.setScene(rc > 0 ? 31 : 33);
                break;
            case SCORE:
                // Here 0 counts as success, while the profile, login and friends answers need a
                // positive rc.
                if (rc >= 0) {
                    screen.onScoreSent(text);
                } else {
                    screen.setScene(44);
                }
                break;
            case LIST:
                if (rc >= 0) {
                    screen.showTopList(table);
                } else {
                    screen.setScene(32);
                }
                break;
            default:
                if (rc > 0) {
                    Vector names = new Vector();
                    // Splits on commas: "A,,B" gives A, an empty name and B; a trailing comma adds
                    // no name; an empty text gives an empty list.
                    for (int start = 0, end; start < text.length(); start = end + 1) {
                        end = text.indexOf(',', start);
                        if (end == -1) {
                            end = text.length();
                        }
                        names.addElement(text.substring(start, end));
                    }
                    screen.setPendingList(names);
                } else {
                    screen.setScene(38);
                }
                break;
        }
    }
}
