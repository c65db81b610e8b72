package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {

    private Object lock;
    private volatile int pauseState;
    public volatile boolean running;

    public Navigator navigator;

    private int activeRow;

    private int charIndex;

    private int flagJ;

    private int activeRow2;

    public byte[][] audioData;
    public short[][] slots;

    public int scrollOffset;
    private static int count2;
    private Sprite currentFont;
    public static Sprite mainMenu, currentScene, hintFont, confirmMenu, arrowIcons, gridIcons, bannerSkin, cursorSkin, listFont, buttonSkin, hudSkin, exitMenu;
    public Image cachedImage;

    public Player musicPlayer;
    public boolean alternate;
    private int pendingCount;
    private int baseWidth;

    public static int currentPage;
    public static GameScreen instance;
    private int pageIndex;
    private int cursorColumn;
    private int depth;
    public static int selectedIndex;
    public static Object screenSnapshot;
    public static Object exitCommand;
    public static Object menuIcon3;
    public static Object menuCommand;
    public static Object menuIcon9;
    private Thread gameThread;
    private byte[] byteBuffer;
    private Object activeKey;
    private String langPath;
    public char[] currentText;
    private short[] shortTable;
    private StringBuffer textBuffer;
    private Vector commandList;
    private short[] frameTable;
    private Vector eventQueue;
    public char[] inputB;
    private int[] columnOffsets;
    private int inactiveTicks;
    public int menuIndex;
    public boolean hasFocus;
    public int currentStep;
    private int pendingCommand;
    private int cursor;
    private int cursor2;
    private int buttonTop;
    private int[] counters;
    private String csvRow;
    private boolean dirty;
    private int[] flagsA;
    public char[] codeChars;
    public int count;
    public int focus;
    public boolean firstRun;
    private Object pauseTarget;
    private Object eventTarget;
    public int level;
    public int[] bonusValues;
    public GameEngine engine;
    public int cameraX;
    public int cameraY;
    private int animX;
    public String[] labelNames;

    public char[][] answerLines;
    public char[][] hintLines;
    public char[][] dialogLines;
    public boolean demoDone;
    public int checksum;
    public int queuedPage;
    public int best;
    public int currentMenu;
    public int hudHeight;

    public static short[] animTable;
    public int[][] grid;
    public short[] cellColors;
    public Sprite activeMenu;
    public Sprite popupMenu;
    public int levelIndex;
    public int code;
    public int bestTime;
    public int endTime;
    public int flashStart;
    public int minSize;
    public int currentStep2;
    public int currentStep3;
    public Object cachedFirst;
    public Object cachedSecond;
    private int focusCol;
    public boolean hasFocus2;
    public boolean active;
    public Sprite cachedScreen;
    public int savedFontIndex;
    public Object appMode;
    private int[] backgroundIds;

    public String[] resourceNames;
    public boolean dataLoaded;

    /**
     * Bit 0x8000000 selects the latched flag table; a key that is not set may
     * fall back to an equivalent key depending on the current scene.
     */
    public final boolean isFlagSet(int flagKey) {
        // Bit 0x8000000 picks the latched table flagsA; without it the key indexes counters.
        // Example: 0x800000E reads flagsA[14], and 14 reads counters[14].
        boolean isRef = (flagKey & 0x8000000) != 0;
        // Clears only the table-select bit, so idx is the plain index into whichever table was
        // picked.
        int idx = flagKey & 0xF7FFFFFF;
        int[] target = isRef ? flagsA : counters;
        // A latched key also counts as set when the plain counter at the same index is set, so a
        // set counter always makes its latched form true.
        if (isRef && isFlagSet(idx)) {
            return true;
        }
        // A flag counts as set only when bit 1 is on and bit 4 is off; bit 4 overrides bit 1.
        boolean result = (target[idx] & 1) != 0 && (target[idx] & 4) == 0;
        if (!result) {
            int view = currentSceneKind();
            int mapped = -1;
            // Outside scene kind 6, or in kind 6 with cameraX not 16, 25 or 26, keys 14 to 18 fall
            // back to another key. In kind 6 with cameraX 16, 25 or 26 nothing is remapped,
            // because the else-if branch tests view == 9, which cannot hold there.
            if ((view == 6 && cameraX != 16 && cameraX != 26 && cameraX != 25) || view != 6) {
                switch (idx) {
                case 14: // '\016'
                    mapped = 5;
                    break;

                case 15: // '\017'
                    mapped = 2;
                    break;

                case 18: // '\022'
                    mapped = 6;
                    break;

                case 17: // '\021'
                    mapped = 4;
                    break;

                case 16: // '\020'
                    mapped = 8;
                    break;
                }
            } else if (view == 9) {
                switch (idx) {
                case 17: // '\021'
                    mapped = 4;
                    break;

                case 18: // '\022'
                    mapped = 6;
                    break;
                }
            }
            // idx is overwritten here, so the latch write below applies to the fallback index, not
            // the index that was asked for. When no fallback exists idx is -1.
            idx = mapped;
            if (idx != -1) {
                // The select bit is carried over, so a fallback lookup stays in the same table.
                // Fallback keys 2, 4, 5, 6 and 8 have no mapping of their own, so the recursion
                // stops after one step.
                result = isFlagSet(idx | flagKey & 0x8000000);
            }
        }
        // Marks the entry as read with bit 2. If no fallback existed and result is false, this is
        // skipped, so idx == -1 is never used as an index.
        if (isRef && result) {
            flagsA[idx] |= 2;
        }
        return result;
    }

    public final void selectOption(int index, boolean flag, int scene) {
        // With several tables, option 0 opens state 14 instead of toggling.
        if (hasMultipleTables() && index == 0) {
            changeState(14);
            return;
        } else if (index == 1 || index == 2 || index == 3) {
            if (index == 1) {
                setSoundEnabled(!alternate);
            }
            if (index == 3) {
                firstRun = !firstRun;
            }
            setRound(-1);
            if (alternate && index == 1) {
                int action = 0;
                if (!flag) {
                    applyCount(1);
                } else {
                    action = 3;
                }
                resumePending();
                applyStep(action, 1);
            }
            // The frame offset is kept across the state change so the cursor stays on the same
            // item.
            int rel = cachedScreen.getOffset();
            changeState(scene);
            cachedScreen.setFrameIndex(rel);
        }
    }

    public final void handleAction(Sprite source, int index, Object data) {
        int src = currentSceneKind();
        // Scene kinds 6 and 7 go to the menu handler. Only kind 8 is handled here.
        if (src != 6 && src != 7) {
            if (src == 8) {
                GameScreen self = instance;
                Sprite engine = self.activeMenu;
                switch (index) {
                case 39: // '\''
                    if (data == exitCommand) {
                        instance.markDirty();
                        if (self.engine != null) {
                            self.engine.stop();
                            afterGameStopped();
                            return;
                        }
                    }
                    return;

                case 40: // '('
                    if (data == currentMenuToken()) {
                        instance.focus = -1;
                        self.engine.reset();
                        if (instance.hasFocus) {
                            if (instance.currentStep != 26 && instance.currentStep != 27) {
                                if (!instance.isSlotEmpty() && instance.engine.completed && instance.engine.remaining <= 0
                                        || instance.isSlotEmpty() && (instance.engine.remaining <= 0 || self.engine.progress >= self.getEntryField11())) {
                                    instance.switchSceneWith(4, instance.currentStep);
                                }
                                self.engine.submitScore(self.engine.score);
                                instance.checkRound();
                                instance.applyChoice(-1);
                            } else if (instance.currentStep == 27) {
                                int i = self.engine.score;
                                instance.loadData();
                                for (int j = 0; j < 9; j++) {
                                    instance.storeValue(j, instance.slots[j][0]);
                                }
                                if (i > instance.best) {
                                    instance.best = i;
                                }
                                instance.applyChoice(-1);
                            }
                        }
                        self.resetState();
                        self.markDirty();
                        self.setScene(4);
                        // The engine is cleared only after its score has been stored above.
                        self.engine = null;
                        return;
                    }
                    break;

                case 42: // '*'
                    if (data == currentMenuToken()) {
                        self.resetState();
                        self.engine.setMode(0);
                        // Restarts play with mode 0 and limits 0 to 8000.
                        self.engine.setLimits(0, 8000);
                        self.engine.restart();
                        self.markDirty();
                        self.setScene(9);
                        self.engine.reset();
                        Sprite sprite = Sprite.newSprite(2);
                        self.engine.attachSprite(sprite);
                        return;
                    }
                    break;

                default:
                    return;
                }
                self.changeState(39);
                return;
            }
        } else {
            instance.handleMenuAction(source, index, data);
        }
    }

    public final Sprite buildOptionsMenu(int kind, int menuId) {
        if (menuId == 6) {
            queueEntry(6, -2, charsOf(33), -2, kind, menuIcon3, exitCommand);
        }
        if (kind == 5 && isIpcMode()) {
            addMenuItem(menuId, 0, stringOf(129), (char[][]) null, -1);
        }
        // The label reflects the current state: 26/27 for sound, 98/100 for firstRun.
        addMenuItem(menuId, 1, charsOf(alternate ? 26 : 27), (char[][]) null, -1);
        addMenuItem(menuId, 3, charsOf(firstRun ? 98 : 100), (char[][]) null, -1);
        if (menuId == 6) {
            return buildTable();
        }
        return null;
    }

    public final char[][] findLine(int lineNumber) {
        char[][] chars = null;
        if (!hasMultipleTables()) {
            // The language path is read as fixed-width chunks of scrollOffset characters, count2
            // of them. The first chunk whose lines load is selected as the current text table.
            for (int j = 0; j < count2 * scrollOffset; j += scrollOffset) {
                int offset = j + scrollOffset;
                // The last chunk may be shorter than scrollOffset, so the end is clamped to the
                // path length.
                if (offset >= langPath.length()) {
                    offset = langPath.length();
                }
                String substring = langPath.substring(j, offset);
                if ((chars = loadLines(substring, lineNumber)) != null) {
                    selectText(j / scrollOffset);
                    break;
                }
            }
            return chars;
        }
        // With several tables, only the saved table is searched. -1 means none is saved, and then
        // table 0 is used.
        int k = savedFontIndex == -1 ? 0 : savedFontIndex;
        String substring1 = langPath.substring(k * scrollOffset, k * scrollOffset + scrollOffset);
        return loadLines(substring1, lineNumber);
    }

    /**
     * The counter and the byte flags at 4 and 5 change only once the choice count has reached
     * currentStep. byte 4 holds the next step, and the grid is rebuilt from it.
     */
    public final void checkRound() {
        int i = getChoiceCount();
        int j = currentStep;
        if (!isSlotEmpty()) {
            if (i <= j) {
                int k = engine.remaining;
                // A negative remaining value is stored as 0.
                if (k < 0) {
                    k = 0;
                }
                setCounter(0, k);
                if (k < instance.getCost() || j > 0) {
                    byteBuffer[5] = (byte) ('\001' & 0xFF);
                }
                if (k <= 0) {
                    byteBuffer[4] = (byte) (j + 1);
                    buildGrid(byteBuffer[4]);
                }
            }
        } else if ((i <= j) && ((engine.remaining <= 0) || (engine.progress >= getEntryField11()))) {
            byteBuffer[4] = (byte) (j + 1);
            buildGrid(byteBuffer[4]);
        }
    }

    public final void buildGrid(int cells) {
        grid = new int[cellColors.length][];
        for (int k = 0; k < cellColors.length; k++) {
            grid[k] = new int[cellColors[k]];
        }
        grid[0][0] = 1;
        int i;
        // An active screen starts with every cell set. The count below can only add to this.
        if (active) {
            for (int k = 0; k < grid.length; k++) {
                for (i = 0; i < grid[k].length; i++) {
                    grid[k][i] = 1;
                }
            }
        }
        for (int k = 0; k < grid.length; k++) {
            i = grid[k].length;
            if (cells < i) {
                i = cells + 1;
                cells = -1;
            } else {
                cells -= i;
            }
            // In demo mode only grid[0][0] and the active fill are kept.
            if (!isDemoMode()) {
                for (int i1 = 0; i1 < i; i1++) {
                    grid[k][i1] = 1;
                }
            }
            if (cells == -1) {
                break;
            }
        }
    }

    /**
     * Turns a flat index into a row by subtracting row sizes. Example: sizes {3,4}, index 5 gives
     * row 1. Steps 26 and 27 are special: 27 gives focus, 26 gives 0.
     */
    public final int countRows(int parts) {
        int count = 0;
        int b = parts;

        switch (parts) {
        case 27: // '\033'
            return focus;

        case 26: // '\032'
            return 0;
        }

        for (int i = 0; (i < cellColors.length) && (b >= cellColors[i]); i++) {
            count++;
            b -= cellColors[i];
        }
        return count;
    }

    /**
     * Column within the row found by countRows. Example: sizes {3,4}, index 5 gives column 2.
     */
    public final int getColumnOffset(int parts) {
        int i;
        for (i = 0; (i < cellColors.length) && (parts >= cellColors[i]); i++) {
            parts -= cellColors[i];
        }

        return parts;
    }

    /**
     * Tests the mask against the 25 flag bytes held at byteBuffer[44..68].
     */
    public final boolean hasAnyBit(int bitMask) {
        for (int i = 0; i < 25; i++) {
            if ((byteBuffer[44 + i] & bitMask) != 0) {
                return true;
            }
        }
        return false;
    }

    public final boolean testBit(int i, int slot) {
        boolean result = (byteBuffer[44 + slot] & i) != 0;
        return result;
    }

    public final boolean testFlag6(int mask) {
        return (byteBuffer[6] & mask) == 0 ? false : true;
    }

    public final boolean isFlag5() {
        boolean flag5 = byteBuffer[5] != 0 ? true : false;
        return flag5;
    }

    public final boolean isReady() {
        boolean ready = !dirty && codeChars.length < minSize ? false : true;
        return ready;
    }

    /**
     * True only when several tables exist and the mode is "IPC" or no mode is set.
     */
    public final boolean isIpcMode() {
        String mode = getAppMode();
        if (mode != null && !mode.equals("IPC")) {
            return false;
        }
        return hasMultipleTables();
    }

    public final void resetState() {
        eventQueue = null;
        if ((cachedScreen != null) && (isValidCode(cachedScreen.getPosition()))) {
            flushPending();
        }
        cameraX = 0;
        cachedScreen.setMode(-1);
        cachedScreen.setTextRows((char[][]) null);
        cachedScreen.setTarget((Object) null, -3);
        cachedScreen.setPayload(null, -3);
        cachedScreen.setCount(-1);
        cachedScreen.setDelay(-1);
        cachedScreen.resetCounters();
    }

    public final void nextRound() {
        focus = GameEngine.randomInt(0, 2);
        // The first round only clears the firstRun flag. Later rounds open scene 10 at step 27.
        if (firstRun) {
            firstRun = false;
            setRound(-1);
            clearSelection();
        } else {
            currentStep = 27;
            hasFocus = true;
            setScene(10);
        }
    }

    /** Returns the current text, cut to 12 characters ending in "..." when shortened. */
    public final char[] getCurrentText(boolean t) {
        if (currentText == null) {
            currentText = "".toCharArray();
        }
        char[] t2 = currentText;
        if ((t) && (currentText.length > 12)) {
            t2 = new char[12];
            System.arraycopy(currentText, 0, t2, 0, 12);
            System.arraycopy("...".toCharArray(), 0, t2, 12 - "...".length(), "...".length());
        }
        return t2;
    }

    public final boolean hasOperatorProperty() {
        return ((MIDlet) MidletHolder.getMidlet()).getAppProperty("OPERATORCOMMUNITY") != null && !isDemoMode();
    }

    public static boolean isDemoMode() {
        return "Y".equals(((MIDlet) MidletHolder.getMidlet()).getAppProperty("UNITYDEMOMODE"));
    }

    public final boolean hasElapsed() {
        // True once 500 ms have passed since flashStart.
        return readTimeMillis() - flashStart >= 500;
    }

    public final boolean isPending() {
        boolean pending = flashStart > 0;
        return pending;
    }

    public static boolean hasMultipleTables() {
        return count2 > 1;
    }

    public GameScreen() {
        this(false, false, false);
        dataLoaded = false;
        // Entries come in pairs of resource name and MIME type.
        resourceNames = new String[]{"?27?", "audio/midi", "?28?", "audio/midi", "", "audio/midi", "?29?", "audio/midi", "?210?", "audio/midi",
                "/tablewin.mid", "audio/midi", "/tableloss.mid", "audio/midi", "/reward.mid", "audio/midi", "/menusel.mid", "audio/midi", "/fireball.mid", "audio/midi",
                "/table.mid", "audio/midi", "/themereggae.mid", "audio/midi", "/themelasvegas.mid", "audio/midi", "/themelondon.mid", "audio/midi",
                "/themebeijing.mid", "audio/midi", "/thememontecarlo.mid", "audio/midi"};
        backgroundIds = new int[10];
        // The last screen created becomes the shared instance used by the static helpers.
        instance = this;
        currentPage = -1;
        System.currentTimeMillis();
        firstRun = true;
    }

    /**
     * Drops the last code character and resets the entry position. Returns false with no change
     * when the code is empty.
     */
    public final boolean removeLastInput() {
        if (codeChars.length != 0) {
            char[] t2 = new char[codeChars.length - 1];
            System.arraycopy(codeChars, 0, t2, 0, codeChars.length - 1);
            codeChars = t2;
            refreshScreen();
            charIndex = 0;
            activeRow2 = -1;
            return true;
        }
        return false;
    }

    public final boolean removeLastInputB() {
        if (inputB.length != 0) {
            char[] t2 = new char[inputB.length - 1];
            System.arraycopy(inputB, 0, t2, 0, inputB.length - 1);
            inputB = t2;
            refreshScreen();
            return true;
        }
        return false;
    }

    public final boolean canAdvance() {
        // activeRow == -1 always allows advancing. Otherwise, entry 0 of the 8-short row must
        // reach entry 4 minus entry 1.
        if (activeRow != -1) {
            int a = activeRow * 8;
            if (shortTable[a + 0] < shortTable[a + 4] - shortTable[a + 1]) {
                return false;
            }
        }
        return true;
    }

    public final boolean isZeroAt() {
        if ((activeRow != -1) && (shortTable[activeRow * 8 + 0] != 0)) {
            return false;
        }
        return true;
    }

    public final boolean isSlotEmpty() {
        // Each animTable entry is 14 shorts. Element 0 of entry bestTime decides the result.
        boolean result = animTable[bestTime * 14 + 0] != 0;
        return result;
    }

    /**
     * True when the index is the last cell of its row. Example: sizes {3,4}, index 2 is last in
     * row 0.
     */
    public final boolean isLastInGroup(int t) {
        if (cellColors[countRows(t)] == getColumnOffset(t) + 1) {
            return true;
        }
        return false;
    }

    /**
     * -1, -2, -4 and -5 are reserved codes. Every other value, including -3, counts as valid.
     */
    public static boolean isValidCode(int code) {
        return (code != -1) && (code != -2) && (code != -4) && (code != -5);
    }

    private static boolean isNonNegative(int v) {
        return v >= 0;
    }

    public final int getSelection() {
        return hasMultipleTables() ? savedFontIndex : 0;
    }

    public final void retryRound() {
        selectedIndex = -1;
        if ((cameraX == 26) && (getAppMode().equals("SPR"))) {
            changeState(25);
        }
    }

    public final void confirmRetry() {
        selectedIndex = -1;
        if ((cameraX == 25) && (getAppMode().equals("SPR"))) {
            changeState(26);
        }
    }

    public final void refreshScreen() {
        selectedIndex = -1;
        changeState(cameraX);
    }

    public final void showHelpPanel() {
        changeState(33);
    }

    public final void showOptionsPanel() {
        changeState(32);
    }

    public final void showCreditsPanel() {
        changeState(44);
    }

    public final void showRulesPanel() {
        changeState(38);
    }

    public final void showSettingsPanel() {
        changeState(31);
    }

    public final void clearTextLines() {
        hintLines = null;
    }

    /**
     * pauseState 1 is turned into 3 rather than cleared. State 3 is left alone. Any other state
     * wakes waiting threads with 0.
     */
    public final synchronized void signalWorker() {
        if (pauseState == 1) {
            pauseState = 3;
        } else if (pauseState != 3) {
            pauseState = 0;
            notifyAll();
        }
    }

    /**
     * The worker thread is created only once, and only while running. Later calls just signal it.
     */
    public final synchronized void startWorker() {
        if ((gameThread == null) && (running)) {
            pauseState = 0;

            gameThread = new Thread(this);
            gameThread.start();
        } else {
            signalWorker();
        }
    }

    /** Appends a value to the circular queue, growing it by 10 slots when full. */
    public final void enqueue(int x) {
        // An empty queue gets a new 10-slot buffer and restarts the head and tick count.
        if (baseWidth == 0) {
            columnOffsets = new int[10];
            pendingCount = 0;
            inactiveTicks = 0;
        }

        int capacity = columnOffsets.length;
        int tail;
        int[] newBuf;
        // When full, the buffer is unrolled so the head lands at 0. Example: capacity 10, head 7:
        // slots 7 to 9 go to 0 to 2, slots 0 to 6 go to 3 to 9, and capacity becomes 20.
        if (baseWidth == capacity) {
            tail = capacity - pendingCount;
            newBuf = new int[capacity + 10];
            System.arraycopy(columnOffsets, pendingCount, newBuf, 0, tail);
            System.arraycopy(columnOffsets, 0, newBuf, tail, pendingCount);
            columnOffsets = newBuf;
            capacity += 10;
            pendingCount = 0;
        }

        // The write position wraps around after the head. Example: head 8, size 3, capacity 10
        // gives slot 1.
        int write = (pendingCount + baseWidth) % capacity;
        columnOffsets[write] = x;
        baseWidth += 1;
        inactiveTicks += 1;
    }

    /**
     * running is cleared before signalling so that a woken worker sees the stop request. The score
     * is stored only when the engine is in state 0.
     */
    public final void finishRound() {
        running = false;

        signalWorker();
        if ((engine != null) && (engine.state == 0)) {
            if (instance.currentStep == 27) {
                int i = engine.score;

                instance.loadData();
                // Nine slots are copied from the first column of slots.
                for (int j = 0; j < 9; j++) {
                    instance.storeValue(j, instance.slots[j][0]);
                }
                if (i > instance.best) {
                    instance.best = i;
                }
            } else {
                engine.submitScore(engine.score);
                instance.checkRound();
            }
        }
        instance.applyChoice(-1);
        setRound(-1);
    }

    /**
     * eventQueue holds pairs of (text rows, int[]{frame, index value}), so the table count is
     * size/2. The built sprite is moved into cachedScreen, and currentFont is cleared for the next
     * build.
     */
    public final Sprite buildTable() {
        if (eventQueue != null) {
            currentFont.allocTables(eventQueue.size() / 2);
            for (int t = 0; t < eventQueue.size(); t += 2) {
                int[] ptr = (int[]) eventQueue.elementAt(t + 1);
                currentFont.setFrames(t / 2, (char[][]) eventQueue.elementAt(t + 0), ptr[0]);
                currentFont.setIndexValue(t / 2, ptr[1]);
            }
            eventQueue = null;
        }
        cachedScreen = currentFont;
        currentFont = null;
        return cachedScreen;
    }

    /** Runs the set-up for the given state, depending on the state that was left. */
    private void updateState(int previous, int state) {
        selectedIndex = -1;
        switch (state) {
        case 2:
            enqueue(14);
            enqueue(15);
            if (hasOperatorProperty()) {
                enqueue(10);
            }
            enqueue(1);
            enqueue(12);
            enqueue(0);
            enqueue(12);
            enqueue(2);
            enqueue(11);
            enqueue(4);
            enqueue(13);
            enqueue(3);
            enqueue(16);
            enqueue(17);
            enqueue(18);
            return;

        case 4:
            // Text and screen state are dropped only when coming back from a game-related state.
            if (previous == 8 || previous == 9 || previous == 10) {
                clearTextLines();
                resetState();
            }
            cachedFirst = null;
            cachedSecond = null;
            // Assumes an engine is present when state 4 is entered.
            instance.engine.release();
            mainMenu = null;
            enqueue(4);
            enqueue(16);
            enqueue(17);
            return;

        case 5:
            if (previous == 8 || previous == 10) {
                clearTextLines();
                resetState();
            }
            cachedFirst = null;
            cachedSecond = null;
            enqueue(4);
            enqueue(16);
            enqueue(17);
            return;

        case 6:
            if (previous == 7) {
                changeState(5);
                return;
            }
            if (previous == 4) {
                applyCount(1);
                resumePending();
                applyStep(0, 1);
                changeState(5);
                return;
            }
            if (previous == 2) {
                if (hasMultipleTables() && savedFontIndex == -1 && !isIpcMode()) {
                    selectText(0);
                }
                if (hasMultipleTables() && savedFontIndex == -1) {
                    changeState(0);
                    return;
                }
                changeState(1);
                return;
            }
            if (previous == 11) {
                changeState(6);
                return;
            }
            if (previous == 12) {
                changeState(1);
                return;
            }
            // Returns to the screen saved in buttonTop by handleInterrupt.
            if (previous == 13) {
                changeState(buttonTop);
                return;
            }
            changeState(5);
            return;

        case 7:
            if (!isDemoMode()) {
                if (!hasOperatorProperty()) {
                    changeState(11);
                    return;
                }
                if (getAppMode().equals("SPR")) {
                    setPendingMode(43, 44);
                    setPage(best);
                    return;
                }
                changeState(43);
                return;
            }
            break;

        case 8:
            if ((previous == 9) || (previous == 10)) {
                if (previous == 9) {
                    resumePending();
                }
                changeState(39);
            }
            return;

        case 9:
            if (previous == 10) {
                currentMenu = 1;
            } else if (previous == 8) {
                resetAnim(0);
                currentMenu = 1;
            }
            return;

        case 10:
            ensureOptionsMenu(true);
            GameEngine.unloadSprite(mainMenu);
            if (previous != 8) {
                resetState();
                if (previous == 6) {
                    answerLines = null;
                    cachedImage = null;
                    resetState();
                }
                enqueue(5);
                enqueue(6);
                enqueue(7);
                enqueue(8);
            }
            resetAnim(0);
            cachedFirst = null;
            cachedSecond = null;
            return;

        case 11:
        case 12:
            enqueue(0);
            enqueue(13);
            enqueue(4);
            enqueue(16);
            return;

        case 13:
            changeState(2);
            return;

        case 14:
            cursorColumn = 0;
            pageIndex = 0;
            depth = 0;
            currentStep = getChoiceCount();
            // With count 1, the cursor starts at the row and column of the current step.
            if (count == 1) {
                pageIndex = countRows(currentStep);
                cursorColumn = getColumnOffset(currentStep);
            }
            instance.enqueue(19);
            instance.enqueue(20);
            instance.cachedFirst = null;
            instance.cachedSecond = null;
            instance.flushQueue();
            return;

        case 15:
            if (gridIcons == null) {
                gridIcons = Sprite.loadSheet("?00?", "?01?", null, null, false, false, -1);
            }
            layoutMainMenu();
            queueEntry(19, -11, charsOf(49), -1, 5, null, exitCommand);
            buildTable();
            instance.cachedSecond = exitCommand;
            instance.cachedFirst = null;
            return;

        case 16:
            focusCol = 0;
            ensureOptionsMenu(true);
            createInfoMenu();
            layoutScoreBoard();
            pauseTarget = instance.cachedFirst;
            eventTarget = instance.cachedSecond;
            cachedFirst = null;
            cachedSecond = exitCommand;
            prepareLines(false);
            return;

        case 17:
            dialogLines = wrapText(listFont, charsOf(101), GameEngine.textAreaWidth, null);
            instance.pushFrame(GameEngine.textAreaX, dialogLines.length, listFont.getWidth(), 0, false);
            return;

        default:
            break;
        }
    }

    public final void handleInterrupt() {
        int kind = currentSceneKind();
        if (kind == 9) {
            if (engine != null) {
                // The game is paused only while play is live. The engine is stopped in any case.
                if ((engine.state != 2) && (engine.state != 3) && (!engine.isOver()) && (!isPending())) {
                    pauseGame();
                }
                engine.stop();
            }
        } else if (kind == 6 && (cameraX == 4 || cameraX == 3 || cameraX == 1)) {
            buttonTop = cameraX;
            switchScene(13);
        }

        // Sets selectedIndex to -1, the same value as the plain resets elsewhere.
        selectedIndex |= 0xFFFFFFFF;
    }

    /** Sends a page request, or queues it while another request is still open. */
    public final void setPage(int t) {
        if (checksum != -1) {
            queuedPage = t;
            navigator.request(checksum, "", null, this);
            return;
        }
        checksum = t;
        navigator.request(t, "", null, this);
    }

    public final void setLevel2(int s) {
        // The flash start is recorded only once. flashStart 0 means none is running.
        if (flashStart == 0) {
            flashStart = readTimeMillis();
            endTime = readTimeMillis();
        }
        level = s;
    }

    public final void onBack(int e) {
        if (e == -40) {
            changeState(24);
            return;
        }
        changeState(28);
        demoDone = true;
    }

    public final void keyPressed(int key) {
        // '#' starts a new key sequence. A command from commandList is recognized once the typed
        // sequence matches it exactly.
        if (key == 35) {
            textBuffer = new StringBuffer();
        }
        if (textBuffer != null) {
            // Digits are taken only up to animX characters. '*' and '#' are always appended. Any
            // other key drops the sequence.
            if (((textBuffer.length() < animX) && (key >= 48) && (key <= 57)) || (key == 42) || (key == 35)) {
                textBuffer.append((char) key);
                int c = commandList.indexOf(textBuffer.toString());
                if (c != -1) {
                    textBuffer = null;
                    pendingCommand = c;
                }
            } else {
                textBuffer = null;
            }
        }
        System.currentTimeMillis();
        processKey(key, 1);
    }

    private char[] formatInfo(int width, char[] start, int startX) {
        StringBuffer sb = new StringBuffer();
        sb.append(width);
        sb.append(stringOf(136));
        sb.append(" ");
        StringBuffer bt = new StringBuffer();
        // Start text longer than 3 characters is cut to 3 plus a suffix string.
        if (start.length > 3) {
            bt.append(start, 0, 3);
            bt.append(charsOf(10));
        } else if (start.length > 0) {
            bt.append(start, 0, start.length);
        }
        sb.append(bt.toString().toCharArray());
        sb.append(" ");
        sb.append(stringOf(135));
        sb.append(" ");
        sb.append(startX);
        return sb.toString().toCharArray();
    }

    /** Returns the comma-separated field at the given index, or null if there is none. */
    public final char[] getCsvField(int index) {
        int field = 0;
        int start = 0;
        for (int pos = 0; pos < csvRow.length(); pos++) {
            // An empty csvRow never enters the loop and always returns null.
            if (csvRow.charAt(pos) == ',' || pos == csvRow.length() - 1) {
                if (field == index) {
                    return csvRow.substring(start, pos).toCharArray();
                }
                field++;
                start = pos + 1;
            }
        }
        return null;
    }

    /**
     * The inverse of countRows and getColumnOffset: the sum of the earlier row sizes plus the
     * column.
     */
    public final int getFlatIndex(int row, int column) {
        int offset = 0;
        for (int r = 0; r < row; r++) {
            offset += cellColors[r];
        }
        return offset + column;
    }
}
