package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
    private volatile int tickState;
    private Object paintLock;
    public static Sprite currentScene;
    public static Sprite hintFont;
    public static Sprite confirmMenu;
    public static Sprite arrowIcons;
    public static Sprite bannerSkin;
    public static Sprite cursorSkin;
    public static Sprite listFont;
    public static Sprite buttonSkin;
    public static Sprite footerSkin;
    public static Sprite exitMenu;
    public static GameScreen instance;
    public static short[] sharedShorts;
    public static int selectedIndex;
    public static Object musicLock;
    public static Object screenSnapshot;
    public static Object backCommand;
    public static Object exitCommand;
    public static Object menuIcon3;
    public static Object helpCommand;
    public static Object cancelCommand;
    public static Object menuIcon7;
    public static Object menuCommand;
    public static Object menuIcon9;
    public static Object dialogLock;
    public static int currentPage;
    private short[] shortTable;
    private Object[] images;
    private byte[] byteBuffer;
    private int returnScreen;
    private boolean loaded;
    private Object activeKey;
    private Sprite currentFont;
    private int statusCode;
    private boolean paintPending;
    private int[] flagsA;
    private int counter;
    private boolean ready;
    private int pendingState;
    private StringBuffer textBuffer;
    private Vector commandList;
    private int stage;
    private int activeRow;
    private int animX;
    private int scrollOffset;
    private int delayTicks;
    private int[] backgroundIds;
    private int barHeight;
    public int lastKey;
    public boolean hasFocus;
    public int focus;
    public short[] cellColors;
    public GameEngine engine;
    public int currentStep;
    public int count;
    public char[] headerText;
    public Image backgroundImage;
    public int stateTimer;
    public int menuIndex;
    public int tick;
    public int[] highScores;
    public char[][] keyNames;
    public int best;
    public Image background;
    public int speed;
    public int hudHeight;
    public int checksum;
    public Sprite cachedScreen;
    public int cameraX;
    public char[] inputText;
    public char[] codeChars;
    public char[] inputB;
    public Object cachedSecond;
    public byte[][] audioData;
    public String[] labelNames;
    public Player musicPlayer;
    public Object appMode;
    public boolean alternate;
    public int currentSound;
    public int fpsCounter;
    public boolean debugMode;
    public Sprite activeMenu;
    public boolean firstRun;
    public int savedFontIndex;
    public boolean demoDone;
    public OnlineService navigator;

    public final void refreshFlags() {
            synchronized (this.activeKey) {
                // Walks all 23 entries; any entry with bit 4 or bit 1 set also gets bit 2.
                // Synchronizing on activeKey keeps this from interleaving with other updates
                // guarded by the same lock.
                for (int index = 0; index < 23; index++) {
                    if (((this.flagsA[index]) & 4) != 0
                            || ((this.flagsA[index]) & 1) != 0) {
                        this.flagsA[index] |= 0x2;
                    }
                }
            }
    }

    public final void requestLoop(int sound) {
        synchronized (appMode) {
            /*
             * -1 makes the next started sound loop
             */

            if (sound == -1) {
                debugMode = true;
            }
        }
    }

    public final void stopSound(int sound) {
        synchronized (appMode) {
            /*
             * stop the sound if it is the last one started
             */
            if (isNonNegative(sound) && sound == currentSound
                    && musicPlayer != null) {
                try {
                    musicPlayer.stop();
                } catch (Exception ex) {
                }
            }
        }
    }

    public final void playSound(int sound, int priority) {
        synchronized (appMode) {
            /*
             * a started sound is only replaced by one of equal or higher priority
             */
            if (musicPlayer != null
                    && musicPlayer.getState() == 400
                    && priority < fpsCounter) {
                return;
            }
            // alternate is the saved sound setting; while it is false no sound is started.
            if (alternate) {
                if (isNonNegative(sound)) {
                    try {
                        /* clean up */
                        if (musicPlayer != null) {
                            musicPlayer.deallocate();
                            musicPlayer.close();
                            musicPlayer = null;
                        }
                        if (musicPlayer == null) {
                            musicPlayer = Manager.createPlayer(
                                    new ByteArrayInputStream(audioData[sound]),
                                    labelNames[sound]);
                            musicPlayer.realize();
                            /* set the playback volume */
                            ((VolumeControl) ((Controllable) musicPlayer)
                                    .getControl("VolumeControl")).setLevel(40);
                        }

                        // A prior requestLoop(-1) makes only this next start loop forever; the
                        // flag is cleared so later sounds play once.
                        if (debugMode) {
                            musicPlayer.setLoopCount(-1);
                            debugMode = false;

                        }
                        musicPlayer.start();
                        // Recorded so stopSound only stops the player when asked for the sound
                        // that is currently loaded.
                        currentSound = sound;
                        // The priority is remembered for the replacement check at the top of this
                        // method.
                        this.fpsCounter = priority;

                    } catch (Exception ex) {

                    }

                }
            }
        }
    }

    public final boolean saveSettings(int mode) {
        // Only modes up to 4 are written, and only when paintPending is set; otherwise nothing is
        // saved and false is returned.
        if (mode <= 4 && this.paintPending) {
            boolean saved = false;
            ByteArrayOutputStream os;
            DataOutputStream dos = new DataOutputStream((os = new ByteArrayOutputStream()));
            // The field order here is the settings record layout in store "b"; a reader must use
            // the same order.
            try {
                dos.writeBoolean(this.alternate);
                dos.writeInt(this.savedFontIndex);
                dos.writeBoolean(this.firstRun);
                dos.flush();
                saved = this.writeRecordStore(os.toByteArray(), "b");
            } catch (Exception exception) {
            } finally {
                try {
                    dos.close();

                } catch (Exception closeException) {
                }
            }
            return saved;
        }
        return false;
    }

    public final boolean saveGame(int mode) {
        // A game record is written only when loaded is set.
        if (mode <= 4 && this.loaded) {
            boolean saved = false;
            ByteArrayOutputStream os;
            DataOutputStream dos = new DataOutputStream((os = new ByteArrayOutputStream()));
            try {

                dos.writeUTF(new String(this.headerText));
                dos.writeInt(this.best);
                // The score count is written first so the reader knows how many name and score
                // pairs follow; a null highScores array writes 0 and no pairs.
                dos.writeInt(highScores != null ? highScores.length : 0);
                for (int index = 0; index < (highScores != null ? highScores.length
                        : 0); index++) {
                    // keyNames must have at least as many entries as highScores.
                    dos.writeUTF(new String(this.keyNames[index]));
                    dos.writeInt(highScores[index]);
                }
                dos.writeUTF(new String(this.getTruncatedTitle(false)));
                dos.writeInt(checksum);
                // The raw save buffer goes last, after the variable-length text fields.
                dos.write(byteBuffer);
                dos.flush();
                saved = this.writeRecordStore(os.toByteArray(), "a");
            } catch (Exception exception) {
            } finally {
                try {
                    dos.close();
                } catch (Exception closeException) {
                }
            }
            return saved;
        }
        return false;
    }

    public final void showDialog(int dialogId, int mode, char[] cs, int targetIndex, int payloadIndex, Object target,
            Object payload) {
        // Each dialog gets a fresh Sprite, so nothing carries over from the previous dialog.
        this.currentFont = new Sprite(false);
        this.currentFont.setMode(mode);
        this.currentFont.setTextRows(cs == null ? null
                : instance.splitText(cs, null, true));
        /* -3 clears the command */
        this.currentFont.setTarget(targetIndex == -3 ? null : target, targetIndex == -3 ? -2 : targetIndex);
        this.currentFont.setPayload(payloadIndex == -3 ? null : payload, payloadIndex == -3 ? -2 : payloadIndex);
        // -1 resets the count and delay before the dialog is shown.
        this.currentFont.setCount(-1);
        this.currentFont.setDelay(-1);
        this.currentFont.resetCounters();
        this.currentFont.setExtra(null);
    }

    public final void drawProgress(Graphics graphics, int screen, int progress) {
        char[] cs;
        switch (screen) {
            case 2:
                cs = new char[] {
                };
                break;
            case 5:
                cs = getText(2);
                break;
            case 10:
                cs = getText(0);
                break;
            default:
                cs = getText(1);
                break;
        }
        if (activeMenu != null) {
            graphics.setColor(0);
            activeMenu.drawCharsAt(graphics, cs, (GameEngine.screenWidth / 2),
                    GameEngine.barY, Graphics.HCENTER | Graphics.BOTTOM);
        }
        // The outline is drawn at the bar rectangle and the fill is inset by 2 pixels inside it.
        graphics.setColor(3437363);
        graphics.drawRect(GameEngine.barX, GameEngine.barY, GameEngine.barWidth, GameEngine.barHeight);
        graphics.setColor(11206665);
        // progress runs on a 0 to 4096 scale mapped onto the inner bar width; for example 2048
        // fills about half of barWidth - 3.
        graphics.fillRect(GameEngine.barX + 2, GameEngine.barY + 2, GameEngine.interpolate(0, GameEngine.barWidth - 2 - 1, 0,
                progress, 4096), GameEngine.barHeight - 2 - 1);
    }

    public final void addLine(String string) {
        commandList.addElement(string);
        // animX tracks the longest line added so far, in characters.
        this.animX = Math.max(string.length(), this.animX);
    }

    public final void decrementRow() {
        // Clamped so the row never goes below 0.
        this.activeRow = Math.max(this.activeRow - 1, 0);
    }

    public final void loadSavedLevel() {
        // Byte 4 of the save buffer holds the level to resume.
        selectLevel(byteBuffer[4]);
    }

    public final void resetChecksum() {
        checksum = -1;
    }

    public final void hideNotify() {
        onHidden();
    }

    public final void showNotify() {
        onShown();
    }

    public final int getSpeed() {
        return instance.speed;
    }

    public final int getMaxPercent() {
        return 100;
    }

    private int currentState() {
        // backgroundIds is a state stack and barHeight indexes its top entry.
        return this.backgroundIds[this.barHeight];
    }

    public final int popState() {
        // The top state and the one beneath it are read before barHeight is decremented, so
        // updateState sees the leaving state and then the state returned to. Popping at depth 0
        // reads index -1.
        updateState(this.backgroundIds[this.barHeight], this.backgroundIds[--this.barHeight]);
        return this.backgroundIds[this.barHeight];
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
                      boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
                      boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
                      boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23) {
        this(false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false);
    }

    public final void pushState(int state) {
        // The previous top is read before the push so updateState receives the transition from it
        // to the new state.
        int previous = this.backgroundIds[this.barHeight];
        // No bound is checked; pushing past the end of backgroundIds throws.
        this.barHeight++;
        this.backgroundIds[this.barHeight] = state;
        this.updateState(previous,
                state);
    }

    public final void replaceState(int state) {
        // Replaces the top in place, so the stack depth is unchanged.
        int previous = this.backgroundIds[this.barHeight];
        this.backgroundIds[this.barHeight] = state;
        this.updateState(previous, state);
    }

    public final Image getImage(int index) {
        return (Image) images[index];
    }

    public static String getOperatorCommunity() {
        return ((MIDlet) MidletHolder.getInstance()).getAppProperty("OPERATORCOMMUNITY");
    }

    public static Object getMenuIcon7() {
        return menuIcon7;
    }

    public static Object getHelpCommand() {
        return helpCommand;
    }

    public static final GameScreen getInstance() {
        return instance;
    }

    public static final char[] getText(int index) {
        return instance.resolveText(index,
                instance.menuLabels, 0);
    }

    public static char[] getAnswerText(int index) {
        return instance.resolveText(index, instance.answerLines, 1);
    }

    public final void writeSlot(int slot, int value) {
        // Slots are four-byte ints starting at offset 8, so slot 0 is bytes 8 to 11 and slot 1 is
        // bytes 12 to 15.
        writeInt(8 + slot * 4, value);
    }

    public final void sizeChanged(int width, int height) {
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
                      boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
                      boolean flag13, boolean flag14) {
        this(false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3,
                      boolean flag4) {
        this(false, false, false, false, false);

    }

    public final int getStageBase() {
        return stage * 100;
    }

    /* little-endian int stored in the save buffer */
    public final int readInt(int offset) {
        // Assembles four bytes low byte first; for bytes 0x78 0x56 0x34 0x12 at offset this
        // returns 0x12345678. Each byte is masked with 255 so a negative byte does not sign-extend
        // over the higher bytes.
        return byteBuffer[offset + 0] & 255 | (byteBuffer[offset + 1] & 255)
                << 8 | (byteBuffer[offset + 2] & 255) << 16
                | (byteBuffer[offset + 3] & 255) << 24;
    }

    /**
     * Stores value low byte first so readInt at the same offset returns it unchanged; offset
     * through offset + 3 must lie inside byteBuffer.
     */
    public final void writeInt(int offset, int value) {
        byteBuffer[offset + 0] = (byte) (value & 255);
        // The unsigned shift keeps the sign bit out of the masked byte, so -1 stores as four 0xFF
        // bytes.
        byteBuffer[offset + 1] = (byte) (value >>> 8 & 255);
        byteBuffer[offset + 2] = (byte) (value >>> 16 & 255);
        byteBuffer[offset + 3] = (byte) (value >>> 24 & 255);
    }

    public final void setFlag(int flag) {
        // Flags are ORed into byte 6, so this only sets bits and never clears ones already set.
        byteBuffer[6] |= (byte) (flag & 255);
    }

    public final void setSlotFlag(int flag, int slot) {
        // Per-slot flag bytes start at offset 44, one byte per slot.
        byteBuffer[44 + slot] |= (byte) (flag & 255);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
                      boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
                      boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
                      boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
                      boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29) {
        this(false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false,
                false, false, false, false, false, false);
    }

    public final void startStep(int step) {
        // The selection and confirm menu are cleared before switching step so nothing from the
        // previous step is reused.
        GameScreen.selectedIndex = -1;
        GameScreen.confirmMenu = null;
        this.currentStep = step;
        this.hasFocus = true;

        // The current top is popped and the state below it is replaced with state 10, leaving the
        // depth one less than before.
        instance.popState();
        instance.replaceState(10);

    }

    public static void saveCommands() {
        // The two command slots are parked in static fields before state 8 is pushed;
        // restoreCommands puts them back when that state is left.
        GameScreen.musicLock = GameScreen.instance.cachedFirst;
        GameScreen.screenSnapshot = GameScreen.instance.cachedSecond;
        instance.pushState(8);
    }

    public static void restoreCommands() {
        GameScreen.instance.cachedSecond = GameScreen.screenSnapshot;
        GameScreen.instance.cachedFirst = GameScreen.musicLock;
    }

    public static void pushInfoScreen() {
        instance.pushState(17);
        // State 17 is pushed first, then its two command labels are filled from texts 12 and 11.
        instance.cachedSecond = getText(12);
        instance.cachedFirst = getText(11);
    }

    public static void clearSprites() {
        GameScreen.currentScene = null;
        GameScreen.hintFont = null;
        GameScreen.cursorSkin = null;
    }

    public final void handleCommand(Sprite unit, int id, Object selection) {
        switch (id) {
            case 1: {
                boolean soundOn;
                if (selection == getHelpCommand()) {
                    soundOn = true;
                    setSoundEnabled(soundOn);
                } else {
                    if (selection == cancelCommand) {
                        soundOn = false;
                        setSoundEnabled(soundOn);
                    }
                }
                // The next screen is chosen only when isCompleteFor and saveSettings both succeed;
                // otherwise screen 17 is shown.
                if (isCompleteFor(-1) && saveSettings(-1)) {
                    if (hasOperatorProperty()) {
                        // A non-empty stored title goes straight to screen 23; otherwise screen 23
                        // is shown as a pending request while the profile is fetched.
                        if (getTruncatedTitle(false) != null && getTruncatedTitle(false).length != 0) {
                            showScreen(23);
                            return;
                        }
                        beginRequest(23, 28);
                        navigator.requestProfile(this);
                        return;
                    }
                    showScreen(4);
                    return;
                }
                showScreen(17);
                return;
            }

            case 7: {
                getHelpCommand();
                showScreen(6);
                return;
            }

            case 8: {
                if (selection == getHelpCommand()) {
                    saveSettings(-1);
                    isCompleteFor(-1);
                    launchUrl(((MIDlet) MidletHolder.getInstance())
                            .getAppProperty("UNITYGAMECATALOGURL"));
                    showScreen(5);
                    return;
                }
                break;
            }

            case 9: {
                if (!canAdvance()) {
                    advanceSlot();
                    return;
                }
                if (selection == this.cachedSecond) {
                    showScreen(unit.indexOfSlot(this.cachedSecond));
                    return;
                }
                break;
            }

            case 13:
                if (selection == getHelpCommand()) {
                    releaseResources();
                    saveSettings(-1);
                    if (!demoDone) {
                        isCompleteFor(-1);
                    }
                    MidletHolder.getInstance().destroyApp(true);
                    return;
                }
                break;

            case 15:
                if (selection == getHelpCommand()) {
                    if (hasOperatorProperty() && !demoDone) {
                        headerText = getTruncatedTitle(false);
                        replaceState(10);
                        return;
                    }
                    showScreen(16);
                    return;
                }
                if (selection == cancelCommand) {
                    showScreen(5);
                    return;
                }
                break;

            case 16:
                if (selection == backCommand) {
                    // An empty code entry does nothing; a non-empty one becomes the header and is
                    // saved before state 14 is pushed.
                    if (this.codeChars.length > 0) {
                        headerText = this.codeChars;
                        saveGame(-1);
                        pushState(14);
                        return;
                    }
                    break;
                }
                if (selection != menuCommand) {
                    if (selection == exitCommand) {
                        showScreen(5);
                        return;
                    }
                    break;
                }
                removeLastInput();
                return;

            case 18:
                if (selection == getHelpCommand()) {
                    /* keep only the 36 slot bytes and reset the rest of the save */
                    byte[] retained = new byte[36];
                    System.arraycopy(this.byteBuffer, 8, retained, 0, 36);
                    this.byteBuffer = new byte[69];
                    System.arraycopy(retained, 0, this.byteBuffer, 8, 36);

                    // Persists the reset buffer at once so the cleared progress survives a
                    // restart.
                    saveGame(-1);
                    if (this.hasOperatorProperty() && !this.demoDone) {
                        this.headerText = this.getTruncatedTitle(false);
                        this.pushState(14);
                    } else {
                        if (!isDemoMode()) {
                            this.showScreen(16);
                        } else {
                            this.pushState(14);
                        }
                    }
                }
                // No return follows the confirm branch above, so it falls through to this check
                // and the final break.
                if (selection == cancelCommand) {
                    showScreen(5);
                    return;
                }
                break;

            default:

                if (hasOperatorProperty()) {
                    switch (id) {
                        case 21:
                            if (selection == dialogLock) {
                                resetInput();
                                showScreen(returnScreen);
                                return;
                            }
                            break;
                        case 22: {
                            int choice = unit.getOffsetAt();
                            boolean demo;
                            // Only choices 0 and 1 are handled; any other offset leaves demoDone
                            // unchanged.
                            if (choice == 0) {
                                demo = false;
                            } else if (choice == 1) {
                                demo = true;
                            } else {
                                break;
                            }
                            demoDone = demo;
                            showScreen(4);
                            return;
                        }
                        case 23:
                            demoDone = false;
                            showScreen(4);
                            return;
                        case 24:
                            if (selection == menuIcon3) {
                                int next;
                                if (unit.getOffsetAt() == 0) {
                                    next = 25;
                                } else {
                                    next = 4;
                                    demoDone = true;
                                }
                                showScreen(next);
                                return;
                            }
                            break;
                        case 25:
                            if (selection == backCommand) {
                                // On the "SPR" community a second entry screen (26) collects
                                // inputB before login; elsewhere login is sent with the code
                                // alone.
                                if (!getOperatorCommunity().equals("SPR")) {
                                    navigator.login(new String(codeChars), null,
                                            this);
                                    beginRequest(25, 25);
                                    return;
                                }
                                showScreen(26);
                                return;
                            }
                            if (selection == menuCommand) {
                                removeLastInput();
                                break;
                            }
                            if (selection == exitCommand) {
                                showScreen(24);
                                return;
                            }
                            break;
                        case 26:
                            if (selection == menuIcon3) {
                                navigator.login(new String(codeChars), new String(inputB),
                                        this);
                                beginRequest(26, 26);
                                return;
                            }
                            if (selection == menuCommand) {
                                removeLastInputB();
                                return;
                            }
                            if (selection == exitCommand) {
                                showScreen(25);
                                return;
                            }
                            break;
                        case 30:
                            if (selection == menuIcon3) {
                                // Menu offset 0 requests 10, offset 1 requests 9, and so on.
                                int time = 10 - unit.getOffsetAt();
                                dispatchPending();
                                navigator.requestRanking(time, null, this);
                                beginRequest(30, 30);
                                return;
                            }
                            showScreen(35);
                            return;
                        case 43: {
                            if (selection == getHelpCommand()) {
                                restoreCommands();
                                beginRequest(43, 5);
                                postScore(best);
                                return;
                            }
                            restoreCommands();
                            popState();
                            return;
                        }
                        default:
                            break;
                    }
                }
                break;
        }
    }

    /* runs the action bound to the selected entry of the current menu */
    private void handleSelection() {
        // Slot 3 of the menu holds one action per entry: -1 runs the screen-specific handler
        // below, -4 does nothing, and any other value is the screen to show.
        int action = ((int[]) this.cachedScreen.getSlot(3))[this.cachedScreen.getOffset()];
        if (action == -1) {
            GameScreen _this = instance;
            Sprite menu = this.cachedScreen;
            int screenId = this.cameraX;
            int state = _this.currentState();
            // States 6 and 7 share one handler keyed by cameraX, the screen id.
            if (state == 6 || state == 7) {
                GameScreen target = instance;
                Sprite menuSprite = target.activeMenu;
                int choice = menu.getOffsetAt();
                switch (screenId) {
                    case 0:
                        if (isSelectionAllowed()) {
                            target.selectText(choice);
                            target.saveSettings(-1);
                            target.replaceState(12);
                            return;
                        }
                        return;

                    case 1:
                        target.handleCommand(menu, screenId, getHelpCommand());
                        return;

                    case 3:
                        instance.backgroundImage = null;
                        instance.background = null;
                        if (isDemoMode()) {
                            target.exitDemo();
                            return;
                        }
                        target.showScreen(5);
                        return;

                    case 5: {
                        switch (choice) {
                            case 0:
                                target.loadSavedLevel();
                                target.count = 1;
                                target.pushState(14);
                                return;

                            case 8:
                                target.pushState(16);
                                return;

                            case 3:
                                target.count = 0;
                                if (!target.hasSavedGame()) {
                                    if (target.hasOperatorProperty() && !target.demoDone) {
                                        target.headerText = target
                                                .getTruncatedTitle(false);
                                        target.pushState(14);
                                        return;
                                    }
                                    if (!isDemoMode()) {
                                        target.showScreen(16);
                                        return;
                                    }
                                    target.pushState(14);
                                    return;
                                }
                                if (target.hasOperatorProperty()
                                        && !target.demoDone) {
                                    target.headerText = target
                                            .getTruncatedTitle(false);
                                }
                                target.showScreen(18);
                                return;

                            case 1:
                                target.currentStep = 25;
                                target.hasFocus = false;
                                target.replaceState(10);
                                return;

                            case 2: {
                                int length;
                                if (!isDemoMode()) {
                                    length = target.cellColors.length;
                                } else {
                                    length = 2;
                                }
                                target.focus = GameEngine.randomInt(0, length);
                                // firstRun is cleared and saved before the info screen is pushed,
                                // so that screen is shown only once.
                                if (!target.firstRun) {
                                    target.currentStep = 27;
                                    target.hasFocus = true;
                                    target.replaceState(10);
                                    return;
                                }
                                target.firstRun = false;
                                target.saveSettings(-1);
                                pushInfoScreen();
                                return;
                            }

                            case 7:
                                target.replaceState(15);
                                return;

                            default:
                                return;
                        }
                    }

                    case 6:
                        target.selectOption(choice, false, 6);
                        return;

                    case 11:
                        if (target.canAdvance()) {
                            target.best = -1;
                            target.showScreen(5);
                            return;
                        }
                        break;

                    case 14:
                        if (isSelectionAllowed()) {
                            target.selectText(choice);
                            target.replaceState(11);
                            target.saveSettings(-1);
                            GameScreen.currentPage = -1;
                            return;
                        }
                        return;

                    case 17:
                        if (!target.hasOperatorProperty()) {
                            target.showScreen(4);
                            return;
                        }
                        if (target.getTruncatedTitle(false) != null && target.getTruncatedTitle(false).length != 0) {
                            target.showScreen(23);
                            return;
                        }
                        target.beginRequest(23, 28);
                        target.navigator.requestProfile(target);
                        return;

                    case 18:
                        target.handleCommand(menu, screenId, cancelCommand);
                        return;

                    case 20:
                        if (target.canAdvance()) {
                            target.showScreen(menu.indexOfSlot(target.cachedSecond));
                            return;
                        }
                        break;

                    default:
                        if (target.hasOperatorProperty()) {
                            switch (screenId) {
                                case 22:
                                    if (choice != 0) {
                                        if (choice == 1) {
                                            target.demoDone = true;
                                            target.showScreen(4);
                                            return;
                                        }
                                        return;
                                    }
                                    target.demoDone = false;
                                    target.showScreen(4);
                                    return;

                                case 24:
                                    if (choice != 0) {
                                        target.showScreen(4);
                                        // showScreen(4) runs before demoDone is set here, unlike
                                        // the matching branch above it.
                                        target.demoDone = true;
                                        return;
                                    }
                                    target.showScreen(25);
                                    return;

                                case 25:
                                    if (target.codeChars.length > 0) {
                                        if (getOperatorCommunity().equals("SPR")) {
                                            target.showScreen(26);
                                            return;
                                        }
                                        target.navigator.login(
                                                new String(target.codeChars), null, target);
                                        target.beginRequest(25, 25);
                                        return;
                                    }
                                    return;

                                case 26:
                                    if (target.inputB.length > 0) {
                                        target.navigator.login(new String(target.codeChars),
                                                new String(target.inputB), target);
                                        target.beginRequest(26, 26);
                                        return;
                                    }
                                    return;

                                case 27:
                                case 28:
                                case 29:
                                    if (target.canAdvance()) {
                                        target.showScreen(4);
                                        return;
                                    }
                                    target.advanceSlot();
                                    return;

                                case 30:
                                    target.dispatchPending();
                                    target.hudHeight = choice;
                                    // hudHeight keeps the chosen offset; the value sent is 10
                                    // minus it, as in handleCommand case 30.
                                    target.navigator.requestRanking(10 - choice, null, target);
                                    target.beginRequest(30, 30);
                                    return;

                                case 31:
                                case 32:
                                case 33:
                                case 36:
                                case 37:
                                case 38:
                                    target.showScreen(35);
                                    return;

                                case 34:
                                    if (target.canAdvance()) {
                                        return;
                                    }
                                    target.advanceSlot();
                                    return;

                                case 35: {
                                    if (choice != 1) {
                                        if (choice != 0) {
                                            if (getOperatorCommunity().equals("SPR") && choice == 3) {
                                                target.dispatchPending();
                                                target.navigator.requestOperatorPage(target);
                                                target.beginRequest(3, 35);
                                                return;
                                            }
                                            if (getOperatorCommunity().equals("SPR") && choice == 2) {

                                                StringBuffer buffer = new StringBuffer();

                                                // The URL is the concatenation of the lobby URI and
                                                // the game entry property.
                                                buffer.append(((MIDlet) MidletHolder.getInstance()).getAppProperty("PCS-Game-Lobby-URI"));
                                                buffer.append(((MIDlet) MidletHolder.getInstance()).getAppProperty("PCS-Game-Main"));
                                                launchUrl(buffer.toString());
                                                return;
                                            }
                                            return;
                                        }
                                        target.dispatchPending();
                                        target.navigator.requestList("", 0, target);
                                        target.beginRequest(34, 35);
                                        return;
                                    }
                                    target.showScreen(30);
                                    return;
                                }

                                case 44:
                                case 45:
                                    if (target.canAdvance()) {
                                        restoreCommands();
                                        target.popState();
                                        return;
                                    }
                                    target.advanceSlot();
                                    return;

                                default:
                                    return;
                            }
                        }
                        return;
                }
                // Reached only from cases 11 and 20 when canAdvance is false.
                target.advanceSlot();
                return;
            }
            if (state == 8) {
                int choice = menu.getOffsetAt();
                switch (screenId) {
                    case 6:
                        _this.selectOption(choice, true, 6);
                        return;

                    case 9:
                        if (!instance.canAdvance()) {
                            instance.advanceSlot();
                            return;
                        }
                        _this.showScreen(menu.indexOfSlot(instance.cachedSecond));
                        return;

                    case 39: {
                        if (choice != 0) {
                            if (choice == 3) {
                                _this.firstRun = !_this.firstRun;
                                // Re-showing screen 39 rebuilds the menu with the toggled label,
                                // so the cursor offset is saved and restored.
                                int offset = _this.cachedScreen.getOffset();
                                _this.showScreen(39);
                                _this.cachedScreen.setFrameIndex(offset);
                                return;
                            }
                            if (choice == 4) {
                                instance.pushState(16);
                                return;
                            }
                            if (2 == 1) {
                                _this.selectOption(choice, true, 39);
                                return;
                            }
                            break;
                        }
                        // Returning to play puts back the commands parked by saveCommands before
                        // resuming the engine.
                        if (_this.engine != null) {
                            restoreCommands();
                            _this.engine.resume();
                        }
                        instance.popState();
                        return;
                    }

                    default:
                        break;
                }
            } else if (state == 13) {
                instance.popState();
                return;
            }
        } else if (action != -4) {
            showScreen(action);
            return;
        }
    }
}
