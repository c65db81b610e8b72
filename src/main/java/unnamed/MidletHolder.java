package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet that the phone runtime starts.
public class MidletHolder extends MIDlet {
    /**
     * Set when the runtime constructs the MIDlet, so getInstance returns null before that.
     */
    private static MidletHolder instance;
    private GameScreen screen;

    public MidletHolder() {
        instance = this;
    }

    public static MidletHolder getInstance() {
        return instance;
    }

    // Millisecond clock of the sprite animations.
    public int getTime() {
        // The cast keeps only the low 32 bits, so the value wraps to negative about every 24.8
        // days.
        return (int) System.currentTimeMillis();
    }

    // The runtime keeps the screen current across pauseApp and startApp, so it is set current
    // only when it is made: setting it again on a restore hides it and parks the game loop.
    public void startApp() {
        if (screen == null) {
            screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
        }
        screen.startWorker();
    }

    public void pauseApp() {
        // The runtime calls startApp before any pause, so screen is already set here.
        screen.onHidden();
    }

    // Ends the game loop, which then tells the runtime the MIDlet is destroyed, and the online
    // requests' worker.
    public void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.finishRound();
            if (screen.navigator != null) {
                screen.navigator.dispose();
            }
        }
    }
}
