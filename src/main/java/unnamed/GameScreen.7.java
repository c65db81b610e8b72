package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
    private volatile int pauseState;
    public volatile boolean running;
    private Object lock;
    public short[][] slots;
    private static int languageCount;
    public static Sprite mainMenu;
    public static Sprite currentScene;
    public static Sprite hintFont;
    public static Sprite confirmMenu;
    public static Sprite bannerSkin;
    public static Sprite gridIcons;
    public static Sprite panelSheet;
    public static Sprite cursorSkin;
    public static Sprite listFont;
    public static Sprite buttonSkin;
    public static Sprite hudFont;
    public static Sprite exitMenu;
    public static GameScreen instance;
    public static short[] animTable;
    public static int redrawFlags;
    public static Object musicLock;
    public static Object screenSnapshot;
    public static Object backCommand;
    public static Object exitCommand;
    public static Object menuIcon3;
    public static Object helpCommand;
    public static Object cancelCommand;
    public static Object menuCommand;
    public static Object menuIcon7;
    public static Object optionsCommand;
    public static Object menuIcon9;
    public static Object dialogLock;
    public static int layoutState;
    public static short[] cellIcons;
    private short[] shortTable;
    private long lastFrameTime;
    private boolean pause;
    private Object activeKey;
    private String csvRow;
    private int blinkCounter;
    private long elapsedA;
    private boolean paintPending;
    private int[] flagsA;
    private String langPath;
    private int cursor;
    private char[][] labels;
    private int[] counters;
    private long elapsedB;
    private Object pauseTarget;
    private boolean dirty;
    private int cursor2;
    private Object eventTarget;
    private int optionColumn;
    private short[] frameTable;
    private StringBuffer textBuffer;
    private int optionRow;
    private Vector cheatCodes;
    private int cursorColumn;
    private int pageIndex;
    private int depth;
    private int idleTimer;
    private int pendingCommand;
    private int frameCount;
    private int selectedSlot;
    private int activeRow;
    private int charIndex;
    private int[] columnOffsets;
    private int pendingCount;
    private int baseWidth;
    private int inactiveTicks;
    private int flagJ;
    public int animFrame;
    public char[][] menuLabels;
    public Image logoImage;
    public boolean hasFocus;
    public int focus;
    public boolean debugMode;
    public short[] scoreValues;
    public int[][] grid;
    public int currentMenu;
    public char[][] hintLines;
    public Layout engine;
    public int currentStep;
    public int levelIndex;
    public char[] inputText;
    public Image backgroundImage;
    public short[] iconIds;
    public boolean loaded;
    public String[] resourceNames;
    public int flashStart;
    public int level;
    public int endTime;
    public int[] levelProgress;
    public int menuCount;
    public int itemCount;
    public int[] highScores;
    public char[][] highScoreNames;
    public int best;
    public char[][] answerLines;
    public Image background;
    public boolean blinkOn;
    public int offsetX;
    public int offsetY;
    public int selectedRow;
    public int selectedColumn;
    public Sprite screenMenu;
    public int menuId;
    public int maxDigits;
    public int maxLetters;
    public char[][] letterGroups;
    public char[] digitChars;
    public char[] codeChars;
    public char[] inputB;
    public Object cachedFirst;
    public Object cachedSecond;
    public Sprite defaultMenu;
    public byte[][] audioData;
    public String[] labelNames;
    public Player player;
    public Object appMode;
    public boolean soundEnabled;
    public int currentSound;
    public int fpsCounter;
    public boolean vibration;
    public Sprite activeMenu;
    public boolean firstRun;
    public int startStep;
    public char[] selectedText;
    public boolean demoDone;
    public Navigator navigator;

    public final void run() {
        initBuffers();
        this.lastFrameTime = System.currentTimeMillis();
        long fpsTimer = System.currentTimeMillis();
        int fps = 0;
        System.currentTimeMillis();
        while (running) {
            // debug label toggles and cheat codes
            if (this.pendingCommand != -1) {
                if (this.pendingCommand == 0) {
                    // Command 0 toggles the fps label between shown and hidden.
                    labels[0] = labels[0] == null ? "N/A".toCharArray() : null;
                } else if (this.pendingCommand == 1) {
                    // Command 1 shows or hides both memory labels together, driven by label 2.
                    char[] memoryText = labels[2] != null ? null : "N/A".toCharArray();
                    labels[1] = memoryText;
                    labels[2] = memoryText;
                } else {
                    String code = (String) cheatCodes.elementAt(this.pendingCommand);
                    if (code.equals("#3325")) {
                        if (getMode() == 9) {
                            engine.setLevelMode(1);
                            engine.setPhase(0);
                        }
                    } else if (code.equals("#4483")) {
                        if (getMode() == 9) {
                            engine.setTime(engine.getTime() + 2000);
                            // With focus, the displayed and target times jump straight to the new
                            // time instead of moving toward it.
                            if (hasFocus) {
                                engine.displayedTime = engine.getTime();
                                engine.targetTime = engine.getTime();
                            }
                            engine.refresh();
                        }
                    } else if (code.equals("#8253")) {
                        if (getMode() == 9) {
                            int time;
                            // Subtracting time is clamped at 0.
                            if (engine.getTime() - 2000 > 0) {
                                time = engine.getTime() - 2000;
                            } else {
                                time = 0;
                            }
                            engine.setTime(time);
                            if (hasFocus) {
                                engine.displayedTime = engine.getTime();
                                engine.targetTime = engine.getTime();
                            }
                            engine.refresh();
                        }
                    } else if (code.equals("#6654")) {
                        engine.cheatActive = true;
                    } else if (code.equals("#3000")) {
                        if (getMode() == 6) {
                            selectedText = null;
                            selectIndex(-1);
                        }
                    } else if (code.equals("#9468")) {
                        if (getMode() == 9) {
                            if (hasFocus) {
                                // With focus, time is set to the target and state 7 is used.
                                // Otherwise 2000 is added and state 6 is used. Either way
                                // stateChanged is raised.
                                engine.setTime(getTargetTime());
                                engine.displayedTime = engine.getTime();
                                engine.targetTime = engine.getTime();
                                engine.state = 7;
                            } else {
                                engine.setTime(engine.getTime() + 2000);
                                engine.state = 6;
                            }
                            engine.refresh();
                            engine.stateChanged = true;
                        }
                    } else if (code.equals("#8463")) {
                        if (getMode() == 9) {
                            engine.revealed = true;
                        }
                    } else if (code.equals("#0008")) {
                        debugMode = true;
                    } else if (code.equals("#7547") && getMode() == 9) {
                        // Skips every following step with the same row count, then moves one step
                        // past them.
                        while (countRows(currentStep) == countRows(currentStep + 1)) {
                            currentStep++;
                        }
                        currentStep++;
                    }
                }
                // The command is consumed after one frame whether or not it matched.
                this.pendingCommand = -1;
            }

            // Key flags are written from outside this thread under activeKey, so the copy and the
            // aging must not interleave with those writes.
            synchronized (activeKey) {
                // Snapshot the 23 key flags into counters before they are aged, so this frame
                // reads the state as it stood when the frame began.
                System.arraycopy(flagsA, 0, counters, 0, 23);
                for (int i = 0; i < 23; i++) {
                    // Aging rule: a flag of 7 or 3 is cleared after one frame, and any other
                    // non-zero flag gets bit 4 set. A key still set after this frame is therefore
                    // told apart from one just set.
                    if (flagsA[i] == 7 || flagsA[i] == 3) {
                        flagsA[i] = 0;
                    } else if (flagsA[i] != 0) {
                        flagsA[i] |= 4;
                    }
                }
            }

            synchronized (lock) {
                try {
                    int oldWidth = Layout.screenWidth;
                    int oldHeight = Layout.screenHeight;
                    Layout.screenWidth = instance.getWidth();
                    Layout.screenHeight = instance.getHeight();
                    // An old width of 0 means this is the first frame, so nothing is rebuilt then.
                    // Later, any change in width or height resets the layout state and reallocates
                    // the engine's off-screen buffer at the new size.
                    if (oldWidth != 0 && (oldWidth != Layout.screenWidth || oldHeight != Layout.screenHeight)) {
                        layoutState = -1;
                        if (engine != null) {
                            engine.disposeBuffer();
                            engine.buffer = Image.createImage(Layout.screenWidth, Layout.screenHeight);
                        }
                        // OR-ing with all ones sets every redraw bit, forcing a full repaint after
                        // a resize.
                        redrawFlags |= 0xffffffff;
                    }
                    this.animFrame++;
                    if (!isPending()) {
                        if (baseWidth > 0) {
                            // queued load steps run for at most 50 ms per frame
                            long loadBegin = System.currentTimeMillis();
                            do {
                                // pendingCount is the read position in columnOffsets. It wraps
                                // modulo the array length, and baseWidth holds how many steps are
                                // still to run.
                                int step = columnOffsets[pendingCount];
                                switch (step) {
                                    case 0:
                                        languageCount = 0;
                                        try {
                                            // The language file is a short count followed by that
                                            // many UTF strings. Entries alternate between a
                                            // language name and the file part that follows it, so
                                            // the count covers both. For example, a count of 4
                                            // gives two languages.
                                            DataInputStream stream = Sprite.openFile("/langs.utf8");
                                            try {
                                                short count = stream.readShort();
                                                boolean pathNext = false;
                                                for (int n = 0; n < count; n++) {
                                                    String entry = stream.readUTF();
                                                    if (pathNext) {
                                                        pathNext = false;
                                                        langPath = langPath + "/text_" + entry + ".utf8";
                                                    } else {
                                                        // Names are gathered comma-separated into csvRow.
                                                        // Each name also counts as one language, and the
                                                        // entry after it goes into the text file path.
                                                        csvRow = csvRow + entry + ',';
                                                        languageCount++;
                                                        pathNext = true;
                                                    }
                                                }
                                            } finally {
                                                stream.close();
                                            }
                                        } catch (Exception e) {
                                            // If the language file is missing or cannot be read,
                                            // fall back to a single language and a fixed text
                                            // path.
                                            langPath = "/text_.utf8";
                                            languageCount = 1;
                                        }
                                        menuLabels = findLine(0);
                                        break;
                                    case 1: {
                                        Layout.seedRandom(System.currentTimeMillis());
                                        backgroundImage = Sprite.loadImage("/splash.png");
                                        screenMenu = new Sprite(false);
                                        GameScreen screen = instance;
                                        screen.selectedSlot = -1;
                                        screen.shortTable = new short[40];
                                        inputText = new char[0];
                                        instance.setSoundEnabled(false);
                                        registerCode("#3325");
                                        registerCode("#4483");
                                        registerCode("#8253");
                                        registerCode("#0101");
                                        registerCode("#6654");
                                        registerCode("#3733");
                                        registerCode("#8463");
                                        registerCode("#0008");
                                        registerCode("#9468");
                                        registerCode("#3000");
                                        selectedRow = -1;
                                        selectedColumn = -1;
                                        selectText(-1);
                                        digitChars = "0123456789".toCharArray();
                                        // Phone keypad groups indexed by digit key. Pressing a key
                                        // several times cycles through its group. Key 0 also gives
                                        // '_'.
                                        letterGroups = new char[][]{"0_".toCharArray(), "1".toCharArray(),
                                                "ABC2".toCharArray(), "DEF3".toCharArray(), "GHI4".toCharArray(),
                                                "JKL5".toCharArray(), "MNO6".toCharArray(), "PQRS7".toCharArray(),
                                                "TUV8".toCharArray(), "WXYZ9".toCharArray()};
                                        codeChars = new char[0];
                                        inputB = new char[0];
                                        maxDigits = 10;
                                        maxLetters = 15;
                                        // maxLetters is assigned twice, and the value that holds
                                        // is 10.
                                        maxLetters = 10;
                                        highScoreNames = new char[5][];
                                        highScores = new int[5];
                                        // The high score table is seeded with five default entries
                                        // only when no scores exist yet.
                                        if (scoreCount() == 0) {
                                            addScore("ACE".toCharArray(), 50000);
                                            addScore("ZIP".toCharArray(), 30000);
                                            addScore("KIX".toCharArray(), 20000);
                                            addScore("DOT".toCharArray(), 15000);
                                            addScore("REX".toCharArray(), 5000);
                                        }
                                        break;
                                    }
                                    case 2:
                                    case 4:
                                        if (step != 2) {
                                            instance.menuLabels = findLine(0);
                                            answerLines = findLine(1);
                                            break;
                                        }
                                        background = Sprite.loadImage("?21?");
                                        blinkCounter = 10;
                                        break;
                                    case 3:
                                    case 18:
                                        break;
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9: {
                                        GameScreen screen = instance;
                                        switch (step) {
                                            case 5: {
                                                confirmMenu = null;
                                                gridIcons = null;
                                                if (engine != null) {
                                                    engine.release();
                                                }
                                                // At step 26 musicLock is cleared instead of being
                                                // loaded from text 34.
                                                musicLock = instance.currentStep == 26 ? null : getText(34);
                                                screenSnapshot = captureScreen();
                                                // Collect garbage after the engine and large sprites
                                                // are released and before new text is loaded, to
                                                // limit peak memory.
                                                System.gc();
                                                hintLines = findLine(2);
                                                instance.wrapText(this.activeMenu, Layout.scaled(211), Layout.screenWidth,
                                                        (char[][]) null);
                                                break;
                                            }
                                            case 6: {
                                                // The row count for the current step sets
                                                // levelIndex. hintFont is loaded with the mask 1 <<
                                                // (levelIndex + 1). For example, 2 rows gives a mask
                                                // of 8.
                                                levelIndex = screen.countRows(currentStep);
                                                int steps = levelIndex + 1;
                                                if (mainMenu == null) {
                                                    mainMenu = Sprite.loadSheet("?10?", "?11?,?12?", null, null, false,
                                                            false, -1);
                                                }
                                                if (hintFont == null) {
                                                    hintFont = Sprite.loadSheet("?13?", "?14?", null, null, false, false,
                                                            1 << steps);
                                                }
                                                cursorSkin = Sprite.loadSheet("?15?", "?16?", null, null, false, false, -1);
                                                if (currentScene == null) {
                                                    currentScene = Sprite.loadSheet("?17?", "?18?,?19?,?110?", null, null,
                                                            false, false, -1);
                                                }
                                                createInfoMenu();
                                                break;
                                            }
                                            case 7: {
                                                int enterft = instance.countRows(screen.currentStep);
                                                // Without focus, or at step 26, the message index is
                                                // forced to 0. Counts above 4 get an empty message.
                                                if (!instance.hasFocus || screen.currentStep == 26) {
                                                    enterft = 0;
                                                }
                                                String msg = "";
                                                switch (enterft) {
                                                    case 0:
                                                        msg = "?08?";
                                                        break;
                                                    case 1:
                                                        msg = "?09?";
                                                        break;
                                                    case 2:
                                                        msg = "?010?";
                                                        break;
                                                    case 3:
                                                        msg = "?011?";
                                                        break;
                                                    case 4:
                                                        msg = "?012?";
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                screen.setImageAt(3 + enterft, msg);
                                                int steps = levelIndex + 1;
                                                if (screen.hasFocus) {
                                                    hintFont.clampSteps(steps);
                                                }
                                                if (!screen.hasFocus) {
                                                    hintFont.clampSteps(steps);
                                                }
                                                break;
                                            }
                                            case 8:
                                                screenSnapshot = captureScreen();
                                                startStep = currentStep;
                                                // The screen is captured before the engine is built,
                                                // and startStep records the step it was built for.
                                                engine = new Layout(buildLayoutArgs());
                                                engine.init();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    case 11:
                                        loadData();
                                        break;
                                    case 12: {
                                        final byte[] data = readRecordStore("b");
                                        if (data != null) {
                                            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
                                            final DataInputStream dis = new DataInputStream(bais);
                                            try {
                                                // The stored settings are read in this order: sound
                                                // on/off, text selection, first-run flag. A short or
                                                // damaged record leaves the rest at their current
                                                // values.
                                                setSoundEnabled(dis.readBoolean());
                                                selectText(dis.readInt());
                                                firstRun = dis.readBoolean();
                                            } catch (final Exception e) {
                                            } finally {
                                                try {
                                                    dis.close();
                                                } catch (final Exception ignored) {
                                                }
                                            }
                                        }
                                        // paintPending is set whether or not the settings record
                                        // existed.
                                        paintPending = true;
                                        break;
                                    }
                                    case 13: {
                                        backCommand = getText(13);
                                        exitCommand = getText(14);
                                        menuIcon3 = getText(17);
                                        helpCommand = getText(11);
                                        cancelCommand = getText(12);
                                        menuCommand = getText(15);
                                        menuIcon7 = getText(18);
                                        optionsCommand = getText(16);
                                        menuIcon9 = getText(19);
                                        dialogLock = getText(21);
                                        getText(28);
                                        getText(29);
                                        break;
                                    }
                                    case 14:
                                        Sprite.registerSprite(new int[]{8}, "?25?", "?26?");
                                        Sprite.registerSprite(new int[]{72}, "?23?", "?24?");
                                        Sprite.registerSprite(new int[]{72}, "?23?", "?24?");
                                        Sprite.registerSprite(new int[]{8}, "?25?", "?26?");
                                        listFont = new Sprite(8, false);
                                        buttonSkin = new Sprite(8, false);
                                        hudFont = new Sprite(72, false);
                                        exitMenu = new Sprite(72, false);
                                        defaultMenu = listFont;
                                        this.activeMenu = listFont;
                                        initScreenMetrics();
                                        break;
                                    case 15: {
                                        DataInputStream dis = Sprite.openStream("?22?");
                                        try {
                                            // Arrays are read in a fixed order from one stream.
                                            // Two arrays are read and discarded only to keep the
                                            // following reads aligned, so the order must not
                                            // change.
                                            Layout.baseValues = (int[]) readArray(dis, 0, 2);
                                            Layout.minValues = (int[]) readArray(dis, 0, 2);
                                            Layout.maxValues = (int[]) readArray(dis, 0, 2);
                                            Layout.pairValues = (int[]) readArray(dis, 2, 2);
                                            Layout.rankThresholds = (short[]) readArray(dis, 1, 1);
                                            cellIcons = (short[]) readArray(dis, 1, 1);
                                            Layout.extraValues = (int[]) readArray(dis, 2, 2);
                                            readArray(dis, 2, 2);
                                            readArray(dis, 2, 2);
                                            animTable = (short[]) readArray(dis, 0, 1);
                                            instance.iconIds = (short[]) readArray(dis, 1, 1);
                                        } finally {
                                            try {
                                                dis.close();
                                            } catch (final Exception err) {
                                            }
                                        }
                                        // best is reset before loadData, so only loaded data can
                                        // raise it.
                                        best = 0;
                                        loadData();
                                        selectIndex(-1);
                                        resetGrid();
                                        // each of the 9 slots gets its rank from six thresholds
                                        for (int i = 0; i < 9; i++) {
                                            slots[i][0] = (short) readSetting(8 + i * 4);
                                            for (int j = 0; j < 5; j++) {
                                                if (slots[i][0] >= Layout.rankThresholds[i * 6 + j]
                                                        && slots[i][0] < Layout.rankThresholds[i * 6 + j + 1]) {
                                                    slots[i][1] = (short) j;
                                                    break;
                                                }
                                                // This test sees the last threshold on every pass.
                                                // Only the pass with j = 4 leaves the final rank of
                                                // 5.
                                                if (slots[i][0] >= Layout.rankThresholds[i * 6 + 6 - 1]) {
                                                    slots[i][1] = (short) (j + 1);
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    case 16:
                                        try {
                                            // Busy-wait of about 3 seconds that yields the CPU, so
                                            // other threads can run during this load step.
                                            final long t1 = System.currentTimeMillis() + 3000;
                                            do {
                                                Thread.yield();
                                            } while (System.currentTimeMillis() < t1);
                                            break;
                                        } catch (final Exception e) {
                                            break;
                                        }
                                    case 17: {
                                        boolean loadFinished;
                                        // Repeats until confirmMenu, bannerSkin and panelSheet all
                                        // exist. Only then are the metrics and layout built and
                                        // confirmMenu released.
                                        do {
                                            if (bannerSkin == null) {
                                                bannerSkin = Sprite.loadSheet("?02?", "?03?", null, null, false, false, -1);
                                            }
                                            this.activeMenu.setText("-".toCharArray());
                                            ensureMainMenu(false);
                                            createInfoMenu();
                                            setBusy(true);
                                            if (confirmMenu != null && bannerSkin != null && panelSheet != null) {
                                                initScreenMetrics();
                                                initLayout();
                                                confirmMenu = null;
                                                loadFinished = true;
                                            } else {
                                                loadFinished = false;
                                            }
                                        } while (!loadFinished);
                                        break;
                                    }
                                    case 19:
                                        ensureMainMenu(true);
                                        break;
                                    case 20:
                                        createInfoMenu();
                                        break;
                                    default:
                                        if (step == 10) {
                                            if (navigator == null) {
                                                navigator = new Navigator();
                                            }
                                            demoDone = true;
                                        }
                                        break;
                                }
                                // The modulo lets the queue be read circularly. The step count in
                                // baseWidth, not the array length, decides when loading stops.
                                pendingCount = (pendingCount + 1) % columnOffsets.length;
                                // When the last queued step has run, the queue is dropped and the
                                // slice ends early, whatever time is left.
                                if (--baseWidth <= 0) {
                                    baseWidth = 0;
                                    columnOffsets = null;
                                    break;
                                }
                            } while (System.currentTimeMillis() - loadBegin < 50);
                        } else {
                            inactiveTicks = 0;
                        }
                    }
                    switch (getMode()) {
                        case 0:
                            logoImage = Sprite.loadImage("?20?");
                            setScreen(2);
                            break;
                        case 2:
                        case 4:
                        case 11:
                            // Intro screens advance once computeProgress reports -4096. Modes 2, 4
                            // and 11 go to screen 6, and mode 5 goes to screen 7.
                            if (computeProgress() == -4096) {
                                setScreen(6);
                            }
                            break;
                        case 5:
                            if (computeProgress() == -4096) {
                                setScreen(7);
                            }
                            break;
                        case 6:
                        case 7:
                        case 8:
                        case 13: {
                            if (this.menuId == 1 && false) {
                                onTick();
                            }
                            if (this.menuId == 4) {
                                if (!loaded) {
                                    // resourceNames holds pairs of resource path and label name.
                                    // Entry i / 2 of audioData and labelNames receives each pair.
                                    // Sounds already present or that fail to load are skipped.
                                    int count = resourceNames.length / 2;
                                    audioData = new byte[count][];
                                    labelNames = new String[count];
                                    currentSound = -1;
                                    fpsCounter = 0;
                                    appMode = new Object();
                                    for (int i = 0; i < resourceNames.length; i += 2) {
                                        try {
                                            if (resourceNames[i] == "") {
                                                continue;
                                            }
                                            if (audioData[i / 2] != null) {
                                                continue;
                                            }
                                        } catch (Exception e) {
                                            continue;
                                        }
                                        try {
                                            byte[] repoBytes = Sprite.loadBytes(resourceNames[i + 0]);
                                            int id = i / 2;
                                            String name = resourceNames[i + 1];
                                            if (isNonNegative(id) && repoBytes != null && audioData[id] == null) {
                                                audioData[id] = repoBytes;
                                                labelNames[id] = name;
                                            }
                                        } catch (Exception e) {
                                        } finally {
                                            // Collect garbage after each sound to keep peak memory
                                            // low while many byte arrays are loaded.
                                            System.gc();
                                        }
                                    }
                                    // loaded ensures the sound table is built only the first time
                                    // menu 4 is shown.
                                    loaded = true;
                                }
                                if (isFlagSet(14)) {
                                    restart();
                                    break;
                                }
                            }
                            // Positions -4 and -5 select the letter entry and digit entry
                            // handlers. Any other position uses flags 16 and 15 to page the menu.
                            if (screenMenu.getPosition() != -2) {
                                instance.updateFrame();
                            }
                            if (screenMenu.getPosition() != -4) {
                                if (screenMenu.getPosition() != -5) {
                                    if (screenMenu.getPosition() != -4 && screenMenu.getPosition() != -5
                                            && instance.isFlagSet(16)) {
                                        redrawFlags = -1;
                                        screenMenu.nextFrame();
                                    } else if (screenMenu.getPosition() != -4 && screenMenu.getPosition() != -5
                                            && instance.isFlagSet(15)) {
                                        redrawFlags = -1;
                                        screenMenu.prevFrame();
                                    }
                                } else {
                                    // numeric entry
                                    GameScreen screen = instance;
                                    if (screen.isFlagSet(15)) {
                                        screen.retryRound();
                                    } else if (screen.isFlagSet(16)) {
                                        screen.confirmRetry();
                                    } else if (screen.isFlagSet(17)) {
                                        screen.removeLastInputB();
                                    } else {
                                        // Each digit key appends its digit while inputB is shorter
                                        // than maxDigits (10). The screen is refreshed even when
                                        // the input is full.
                                        for (int i = 0; i < screen.digitChars.length; i++) {
                                            if (screen.isFlagSet(i)) {
                                                final char ch = screen.digitChars[i];
                                                if (screen.inputB.length < screen.maxDigits) {
                                                    char[] temp = new char[screen.inputB.length + 1];
                                                    System.arraycopy(screen.inputB, 0, temp, 0, screen.inputB.length);
                                                    temp[screen.inputB.length] = ch;
                                                    screen.inputB = temp;
                                                }
                                                screen.refreshScreen();
                                            }
                                        }
                                    }
                                }
                            } else {
                                // multi-tap letter entry
                                GameScreen screen = instance;
                                if (screen.isFlagSet(15)) {
                                    screen.retryRound();
                                } else if (screen.isFlagSet(16)) {
                                    screen.confirmRetry();
                                } else if (screen.isFlagSet(17)) {
                                    screen.removeLastInput();
                                } else {
                                    for (int i = 0; i < screen.letterGroups.length; i++) {
                                        if (screen.isFlagSet(i)) {
                                            // A different key starts a new letter with the first
                                            // character of its group, but only while below
                                            // maxLetters.
                                            if (screen.activeRow != i) {
                                                if (screen.codeChars.length < screen.maxLetters) {
                                                    screen.activeRow = i;
                                                    screen.charIndex = 0;
                                                    screen.dirty = true;
                                                    char ch = screen.letterGroups[i][0];
                                                    if (screen.codeChars.length < screen.maxLetters) {
                                                        char[] temp = new char[screen.codeChars.length + 1];
                                                        System.arraycopy(screen.codeChars, 0, temp, 0, screen.codeChars.length);
                                                        temp[screen.codeChars.length] = ch;
                                                        screen.codeChars = temp;
                                                    }
                                                    screen.refreshScreen();
                                                }
                                            } else {
                                                // Pressing the same key again replaces the last
                                                // letter with the next one in its group. For
                                                // example, pressing 2 three times gives A, then B,
                                                // then C, and a fourth press returns to A, since the
                                                // group "ABC2" has four characters.
                                                screen.charIndex = (screen.charIndex + 1) % screen.letterGroups[screen.activeRow].length;
                                                char ch = screen.letterGroups[screen.activeRow][screen.charIndex];
                                                screen.codeChars[screen.codeChars.length - 1] = ch;
                                                screen.refreshScreen();
                                            }
                                            // Any key press restarts the idle timeout.
                                            screen.idleTimer = 0;
                                        }
                                    }
                                    // idleTimer grows by one 100 ms frame. After more than 1000
                                    // ms, which is 10 frames with no key, the current letter is
                                    // committed, and the next press of the same key starts a new
                                    // letter.
                                    screen.idleTimer += 100;
                                    if (screen.idleTimer > 1000) {
                                        screen.idleTimer = 0;
                                        screen.activeRow = -1;
                                        screen.charIndex = 0;
                                        screen.dirty = false;
                                        screen.refreshScreen();
                                    }
                                }
                            }
                            if (!instance.isFlagSet(14)) {
                                if (!instance.isFlagSet(21)) {
                                    if (instance.isFlagSet(22)) {
                                        redrawFlags = -1;
                                        Object dialog = instance.cachedSecond;
                                        if (dialog != null) {
                                            // indexOfSlot returns -2 to clear the selection, -1 to
                                            // hand the command to handleAction, and otherwise a
                                            // result index.
                                            int index = screenMenu.indexOfSlot(dialog);
                                            if (index == -2) {
                                                clearSelection();
                                            } else if (index == -1) {
                                                instance.handleAction(screenMenu, this.menuId, dialog);
                                            } else {
                                                applyResult(index);
                                            }
                                        }
                                    }
                                } else {
                                    redrawFlags = -1;
                                    Object dialog = instance.cachedFirst;
                                    if (dialog != null) {
                                        int index = screenMenu.indexOfSlot(dialog);
                                        if (index == -2) {
                                            clearSelection();
                                        } else if (index == -1) {
                                            instance.handleAction(screenMenu, this.menuId, dialog);
                                        } else {
                                            applyResult(index);
                                        }
                                    }
                                }
                            } else {
                                redrawFlags = -1;
                                clearSelection();
                            }
                            // Both timers advance by the fixed 100 ms frame length, not by
                            // measured time.
                            elapsedA += 100;
                            elapsedB += 100;
                            // Slot 0 entries 5 and 6 hold the two timer periods in ms. A value of
                            // -1 turns that timer off.
                            int timer1 = ((int[]) screenMenu.getSlot(0))[5];
                            if (timer1 != -1 && elapsedA >= timer1) {
                                int menu = this.menuId;
                                int mode = instance.getMode();
                                if (mode == 6 || mode == 7) {
                                    GameScreen screen = instance;
                                    switch (menu) {
                                        case 3:
                                            instance.backgroundImage = null;
                                            instance.background = null;
                                            // Once the timer on menu 3 expires, the splash images
                                            // are released. The game resumes if possible,
                                            // otherwise result 5 is applied.
                                            if (canResume()) {
                                                screen.resumeGame();
                                                break;
                                            }
                                            screen.applyResult(5);
                                            break;
                                        case 4:
                                            screen.restart();
                                            break;
                                        default:
                                            if (screen.hasScript() && menu == 21) {
                                                screen.advanceScript();
                                                switch (screen.scriptStep()) {
                                                    case 0:
                                                        screen.startScript();
                                                        break;
                                                    case 3:
                                                        screen.showScriptHint();
                                                        break;
                                                    case 22:
                                                    case 23:
                                                        screen.markCell(-1);
                                                        break;
                                                    case 25:
                                                    case 26:
                                                        screen.showPrompt(null, -1);
                                                        break;
                                                    case 30:
                                                        screen.showScriptBonus();
                                                        break;
                                                    case 43:
                                                        screen.endScript();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            break;
                                    }
                                }
                                elapsedA = 0L;
                            }
                            int timer2 = ((int[]) screenMenu.getSlot(0))[6];
                            if (timer2 != -1 && elapsedB >= timer2) {
                                elapsedB = 0L;
                                int menu = this.menuId;
                                int mode = instance.getMode();
                                if (mode == 6 || mode == 7) {
                                    GameScreen screen = instance;
                                    if (menu == 4 || menu == 3) {
                                        screen.blinkOn = !screen.blinkOn;
                                        screen.redrawMenu(menu);
                                    } else if (menu == 1) {
                                        screen.blinkCounter--;
                                        // Menu 1 counts blinkCounter down once per timer period.
                                        // At this point the round either moves on or result 17 is
                                        // applied when there is no next round.
                                        if (screen.blinkCounter < 0) {
                                            if (!screen.nextRound(-1)) {
                                                screen.applyResult(17);
                                            } else if (!screen.hasScript()) {
                                                screen.applyResult(4);
                                            } else if (screen.getUnlocked(false) != null
                                                    && screen.getUnlocked(false).length != 0) {
                                                screen.applyResult(23);
                                            } else {
                                                screen.showNotice(23, 28);
                                                screen.navigator.open(screen);
                                            }
                                        } else {
                                            screen.redrawMenu(menu);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 9:
                            // The engine advances by 100 ms per frame, only while menu 1 is shown
                            // and nothing is pending.
                            if (currentMenu == 1 && !instance.isPending()) {
                                engine.update(100);
                            }
                            break;
                        case 10:
                            if (baseWidth == 0 && instance.isFlagSet(134217742)) {
                                flagJ++;
                                // Screen 9 is queued on the third qualifying frame only, and only
                                // once the load queue is empty.
                                if (flagJ == 3) {
                                    queueScreen(9);
                                }
                            }
                            break;
                        case 12:
                            if (computeProgress() == -4096) {
                                setScreen(6);
                            }
                            break;
                        case 14:
                            if (instance.computeProgress() == -4096) {
                                showExitPrompt();
                                if (instance.isFlagSet(17) && pageIndex > 0) {
                                    redrawFlags = -1;
                                    depth = 0;
                                    cursorColumn = 0;
                                    pageIndex--;
                                }
                                if (instance.isFlagSet(18) && pageIndex < 4) {
                                    redrawFlags = -1;
                                    depth = 0;
                                    cursorColumn = 0;
                                    pageIndex++;
                                }
                                if (instance.isFlagSet(15) && cursorColumn > 0) {
                                    redrawFlags = -1;
                                    cursorColumn--;
                                }
                                if (instance.isFlagSet(16) && cursorColumn < grid[pageIndex].length - 1) {
                                    redrawFlags = -1;
                                    cursorColumn++;
                                }
                                final int oldDepth = depth;
                                // Keeps the cursor inside the visible window. For example, with 4
                                // visible rows and the cursor at 5, depth becomes at least 2.
                                // Moving the cursor above depth pulls depth back to the cursor.
                                if (depth < cursorColumn + 1 - Layout.visibleRows) {
                                    depth = cursorColumn + 1 - Layout.visibleRows;
                                }
                                if (depth > cursorColumn) {
                                    depth = cursorColumn;
                                }
                                if (oldDepth != depth) {
                                    redrawFlags = -1;
                                }
                                if ((instance.isFlagSet(21) || instance.isFlagSet(5) || instance.isFlagSet(14))
                                        && grid[pageIndex][cursorColumn] == 1) {
                                    // A level of 0 returns to the menu and exits. Any other level
                                    // jumps to that step. Only cells equal to 1 can be chosen.
                                    final int levelID = sumGroupSizesBefore(pageIndex, cursorColumn);
                                    if (levelID == 0) {
                                        instance.rebuildMenu();
                                        exitGame();
                                    } else {
                                        gotoStep(levelID);
                                    }
                                } else if (instance.isFlagSet(22)) {
                                    redrawFlags = -1;
                                    confirmMenu = null;
                                    instance.rebuildMenu();
                                } else {
                                    // The soft key labels change with the cell: confirm appears
                                    // only on a selectable cell.
                                    instance.cachedFirst = grid[pageIndex][cursorColumn] == 1 ? getText(38) : null;
                                    instance.cachedSecond = getText(14);
                                }
                            }
                            break;
                        case 15:
                            if (instance.isFlagSet(22)) {
                                redrawFlags = -1;
                                if (instance.cachedSecond != null) {
                                    gridIcons = null;
                                    resetState();
                                    instance.setScreen(6);
                                    applyResult(5);
                                }
                            } else if (instance.isFlagSet(16)) {
                                redrawFlags = -1;
                                // The option grid is 3 by 3 and wraps on both axes. Adding 3
                                // before the modulo keeps -1 at 2 instead of a negative index.
                                optionColumn = (++optionColumn) % 3;
                            } else if (instance.isFlagSet(15)) {
                                redrawFlags = -1;
                                optionColumn = (--optionColumn + 3) % 3;
                            } else if (instance.isFlagSet(18)) {
                                redrawFlags = -1;
                                optionRow = (optionRow + 1) % 3;
                            } else if (instance.isFlagSet(17)) {
                                redrawFlags = -1;
                                optionRow = (optionRow - 1 + 3) % 3;
                            }
                            break;
                        case 16: {
                            // The number of pages is one less while an engine exists.
                            int pages;
                            if (engine != null) {
                                pages = 5;
                            } else {
                                pages = 6;
                            }
                            boolean repaint = true;
                            if (instance.isFlagSet(22)) {
                                if (engine == null) {
                                    mainMenu = null;
                                }
                                confirmMenu = null;
                                confirmSelection();
                                instance.cachedFirst = pauseTarget;
                                instance.cachedSecond = eventTarget;
                                instance.rebuildMenu();
                            } else {
                                if (instance.isFlagSet(18)) {
                                    cursor2 = (++cursor2) % pages;
                                    this.cursor = 0;
                                    this.prepareLines(true);
                                    repaint = false;
                                } else if (instance.isFlagSet(17)) {
                                    cursor2 = (--cursor2 + pages) % pages;
                                    this.cursor = 0;
                                    this.prepareLines(true);
                                    repaint = false;
                                } else if (instance.isFlagSet(16)) {
                                    // Paging within a section is skipped when its frame count is
                                    // 0. Without that check the modulo would divide by zero.
                                    if (this.frameTable[cursor2] != 0 && canAdvance()) {
                                        this.cursor = ++this.cursor % this.frameTable[cursor2];
                                        this.prepareLines(true);
                                        repaint = false;
                                    }
                                } else if (instance.isFlagSet(15) && this.frameTable[cursor2] != 0 && isZeroAt()) {
                                    this.cursor = (--this.cursor + this.frameTable[cursor2]) % this.frameTable[cursor2];
                                    this.prepareLines(true);
                                    repaint = false;
                                }
                                if (repaint) {
                                    updateFrame();
                                }
                            }
                            break;
                        }
                        case 17: {
                            updateFrame();
                            int nextStep;
                            if (instance.isFlagSet(14) || instance.isFlagSet(21) || instance.isFlagSet(5)) {
                                confirmSelection();
                                // A focus of -1 is left unchanged. Any other value is reset to 0
                                // before going to step 26.
                                if (focus != -1) {
                                    focus = 0;
                                }
                                nextStep = 26;
                            } else {
                                if (!instance.isFlagSet(22)) {
                                    break;
                                }
                                confirmSelection();
                                if (focus == -1) {
                                    nextStep = sumGroupSizesBefore(pageIndex, cursorColumn);
                                } else {
                                    nextStep = 27;
                                }
                            }
                            gotoStep(nextStep);
                            break;
                        }
                        default:
                            break;
                    }

                    // delayed screen switch
                    if (flashStart != 0) {
                        final int time = getTick();
                        if (time - flashStart > 1000) {
                            flashStart = 0;
                            endTime = 0;
                        }
                        if (endTime - flashStart < 500 && time - flashStart >= 500 && level != -1) {
                            if (getMode() == 10) {
                                flagJ = 0;
                            }
                            setScreen(level);
                            // Switching to screen 4 also drops the engine.
                            if (level == 4) {
                                engine = null;
                            }
                            // Setting level to -1 prevents a second switch during the same window.
                            level = -1;
                        }
                        endTime = time;
                    }
                } catch (final Exception e) {
                }
            }

            repaint();
            fps++;
            serviceRepaints();
            frameCount++;
            synchronized (this) {
                // pauseState 1 flushes the frame, marks the state as 2 and parks this thread until
                // notified. State 3 flushes and returns to 0 without waiting.
                if (pauseState == 1) {
                    flushFrame();
                    onTick();
                    pauseState = 2;
                    try {
                        this.wait();
                    } catch (final Exception e) {
                    }
                } else if (pauseState == 3) {
                    flushFrame();
                    onTick();
                    pauseState = 0;
                }
            }

            // hold each frame to 100 ms
            System.currentTimeMillis();
            // Holds each frame to 100 ms by sleeping for the rest of the frame. If a frame
            // overran, the next one starts at once, with no catch-up.
            for (; ; ) {
                long currentTime = System.currentTimeMillis();
                int waitTime = (int) (100 - (currentTime - lastFrameTime));
                if (waitTime <= 0) {
                    lastFrameTime = currentTime;
                    final char[][] sb = labels;
                    // The fps figure is refreshed about once a second, only while label 0 is
                    // shown.
                    if (currentTime - fpsTimer > 1000) {
                        if (sb[0] != null) {
                            sb[0] = Integer.toString(fps).toCharArray();
                        }
                        fps = 0;
                        fpsTimer = currentTime;
                    }
                    // Memory figures are refreshed every frame while label 2 is shown. Label 1
                    // follows label 2.
                    if (sb[2] != null) {
                        sb[2] = Integer.toString((int) Runtime.getRuntime().totalMemory()).toCharArray();
                        sb[1] = Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray();
                    }
                    break;
                }
                try {
                    Thread.sleep(waitTime);
                } catch (final Exception e) {
                }
            }
        }

        // After the loop stops, the MIDlet is told it is destroyed when one is registered.
        if (MidletHolder.getMidlet() != null) {
            ((MIDlet) MidletHolder.getMidlet()).notifyDestroyed();
        }
    }
}
