package unnamed;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {

    public static Sprite currentScene;
    public static Sprite hintFont;
    public static GameScreen instance;
    private short[] shortTable;
    private Object[] images;
    private int cursor;
    private int cursor2;
    private StringBuffer textBuffer;
    private int pendingCount;
    public int menuIndex;
    public char[][] hintTitles;
    public int energy;
    public Sprite activeMenu;

    // Wraps the text for the current text mode into lines and sets their top offset
    private void prepareLines(boolean flag) {
        Sprite f = activeMenu;
        switch (cursor2) {
            case 0:
                hintTitles = instance.wrapText(f, getString(56), GameEngine.textWidth, (char[][]) null);
                energy = GameEngine.helpTextTop;
                break;
            case 1: {
                // Both entries are overwritten at once, so the getString(34) and getString(18)
                // lookups only add calls; the two values passed are strings 113 and 114.
                char[][] lines = {getString(34), getString(18)};
                lines[0] = getString(113);
                lines[1] = getString(114);
                hintTitles = instance.wrapText(f, getString(55), GameEngine.screenWidth - 2, lines);
                energy = GameEngine.aboutTextTop;
                break;
            }
            case 2:
                // cursor selects one string in a run starting at index 68, e.g. cursor 3 reads
                // string 71; cases 3 and 4 do the same from 83 and 89.
                hintTitles = instance.wrapText(f, getString(68 + cursor), GameEngine.textWidth, (char[][]) null);
                energy = GameEngine.clearedTextTop;
                break;
            case 3:
                hintTitles = instance.wrapText(f, getString(83 + cursor), GameEngine.textWidth, (char[][]) null);
                energy = GameEngine.skippedTextTop;
                break;
            case 4:
                hintTitles = instance.wrapText(f, getString(89 + cursor), GameEngine.screenWidth - 2, (char[][]) null);
                energy = GameEngine.modeTextTop;
                break;
            case 5: { // application name, version and vendor
                char[][] bo = new char[3][];
                String s = ((MIDlet) MidletHolder.getMidlet()).getAppProperty("MIDlet-Name");
                // Each manifest property falls back to a placeholder when getAppProperty returns
                // null, so the wrapped text always receives three non-null entries.
                bo[0] = (s != null ? s : "??").toCharArray();
                s = ((MIDlet) MidletHolder.getMidlet()).getAppProperty("MIDlet-Version");
                bo[1] = (s != null ? s : "?.?.?").toCharArray();
                s = ((MIDlet) MidletHolder.getMidlet()).getAppProperty("MIDlet-Vendor");
                bo[2] = (s != null ? s : "??").toCharArray();
                hintTitles = instance.wrapText(f, getFormattedString(116), GameEngine.textWidth, bo);
                energy = GameEngine.helpTextTop;
                break;
            }
            default:
                break;
        }
        // The view is reset only when asked, before the new frame is pushed.
        if (flag) {
            resetView();
        }
        // Runs on every call, even when cursor2 matches no case, so hintTitles must already be set
        // or hintTitles.length fails.
        pushFrame(GameEngine.viewTop + GameEngine.viewHeight - energy, hintTitles.length, f.getWidth(), 0, false);
    }
}
