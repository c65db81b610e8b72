package unnamed;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The level engine and the shared layout pool. The static part holds the screen metrics and
// layout values that GameScreen computes and draws with, the game tables read from "?22?" and
// small helpers; an instance plays one level and drives the event sprites of Sprite.updateState.
public class GameEngine {
    public static int screenWidth;
    public static int screenHeight;
    public static int currentScreen;

    // Game tables, read from "?22?" in load step 15. baseValues holds the points of each hand in
    // hundreds, index 0 being no hand; rankThresholds holds six thresholds for each of the nine hands.
    public static int[] baseValues;
    public static int[] minValues;
    public static int[] maxValues;
    public static int[] pairValues;
    public static int[] extraValues;
    public static short[] rankThresholds;
    // The scripted turns of the tutorial (level 26): the cards dealt and the cell each belongs
    // in, as pairs. The first makes a flush in the top row, the second a straight below it.
    public static final int[][] tutorialSteps = {
        { 1, 0, 13, 1, 21, 2, 29, 3, 45, 4 },
        { 4, 5, 10, 6, 15, 7, 16, 8, 22, 9 } };

    // Hand statistics grid (layoutMainMenu).
    public static int gridX, gridY, gridWidth, gridHeight, tileWidth, tileHeight, tileGapX, tileGapY, firstTileX, firstTileY;
    // Help and info pages (layoutScoreBoard).
    public static int boardX, boardY, boardWidth, boardHeight, boardInnerWidth, boardTitleY, boardNameY, boardScoreY;
    public static int boardTextY, boardIconY, boardLabelY, boardValueY, boardHintY, boardHintValueY, boardArrowUpY, boardArrowDownY;
    public static int boardBannerWidth, slotsX, slotWidth, slotHeight, slotGap, summaryY;
    // Level select (layoutFooter).
    public static int footerX, footerY, footerWidth, footerHeight, footerTop, footerBottom, footerIconWidth, footerItemsX;
    public static int footerLeftArrowX, footerFirstX, footerSecondX, footerThirdX, footerRows, footerRowsY;
    // Common frame (initLayout).
    public static int menuAlign, softkeyBarHeight, contentBottom, headerHeight, topBarHeight, titleBarHeight, titleCenterY;
    public static int bodyTop, bodyHeight, itemPadding, itemMargin, listX, listY, listWidth, listHeight, scrollTop, scrollHeight;
    public static int dialogX, dialogY, dialogWidth, dialogHeight, popupX, popupY, popupWidth, popupHeight;
    public static int menuBarLeft, menuBarRight, menuBarCenterY, edgeMargin, rightEdge, rowGap, headerGap, panelTop;
    public static int arrowWidth, arrowHeight, scrollBarWidth, scrollBarHeight, helpX, helpY, helpWidth, helpHeight, helpTopOffset;
    // initScreenMetrics.
    public static int menuWidth, menuSpacing, menuLeft, menuTop;
    // Values that the screens read and no layout writes.
    public static int iconSize, lineGap, panelHeight, titleY, fullDialogY, bottomDialogY, scoresTitleY, scoresTop, scoresGap;
    public static int scoreRowHeight, iconWidth, iconShiftX, iconShiftY, promptLeft, promptWidth, tabPadding, tabArc, tabTextY;
    public static int labelTextTop, labelTextShift, stripeHeight, headerOverlap, panelDepth, panelOffset, areaOffset, areaHeight;
    public static int arcWidth, arcHeight, padding, listAreaWidth, barX, barY, barWidth, barHeight;
    public static int hintY, panelX, panelY, panelWidth, firstButtonX, firstButtonY, secondButtonX, secondButtonY;

    private static Random random = new Random();
    // The card and icon sheet that drawIcon draws from.
    private static Sprite iconSheet;

    // The values that the screens read and that no layout of GameScreen writes. The screen
    // metrics compute them first and initLayout again, from the common frame it has laid out.
    public static void computeMetrics() {
        stripeHeight = 2;
        headerOverlap = 0;
        panelOffset = 0;
        panelDepth = 0;
        areaOffset = 0;
        areaHeight = screenHeight;
        arcWidth = 8;
        arcHeight = 8;
        tabPadding = 4;
        tabArc = 8;
        titleY = topBarHeight;
        tabTextY = titleY + titleBarHeight / 2;
        labelTextTop = titleBarHeight / 2;
        labelTextShift = 0;
        // No dialog sits at the bottom, so every dialog keeps its title strip.
        fullDialogY = listY;
        bottomDialogY = -1;
        padding = arrowHeight + 1;
        listAreaWidth = screenWidth;
        promptLeft = 0;
        promptWidth = screenWidth;
        scoresTitleY = topBarHeight + 2;
        scoresTop = scoresTitleY + GameScreen.titleFont.getLineHeight() + 4;
        scoresGap = 1;
        scoreRowHeight = lineGap + 2;
        iconWidth = iconSize;
        iconShiftX = -iconSize / 2;
        iconShiftY = -lineGap / 2;
        panelHeight = screenHeight / 4;
        barWidth = screenWidth * 2 / 3;
        barHeight = 8;
        barX = (screenWidth - barWidth) / 2;
        barY = screenHeight * 3 / 4;
        hintY = screenHeight / 2;
        panelX = 0;
        panelWidth = screenWidth;
        panelY = contentBottom - panelHeight;
        firstButtonX = 0;
        firstButtonY = contentBottom - lineGap;
        secondButtonX = screenWidth - iconSize;
        secondButtonY = contentBottom - lineGap;
    }

    // A text of section 2, the texts of the levels.
    public static char[] getText(int id) {
        return GameScreen.instance.resolveText(id, GameScreen.instance.hintLines, 2);
    }

    // Maps x from [x0, x1] linearly onto [v0, v1]; callers clamp the result.
    public static int interpolate(int v0, int v1, int x0, int x, int x1) {
        // The multiplication comes before the division so that small steps keep their precision;
        // the division truncates toward zero. x1 must differ from x0. For example interpolate(0,
        // 100, 10, 15, 20) is 50.
        return v0 + (v1 - v0) * (x - x0) / (x1 - x0);
    }

    public static int[] makeRect(int x, int y, int w, int h) {
        return new int[] { x, y, w, h };
    }

    public static int[] createRect() {
        return new int[4];
    }

    // A random int in [lo, hi).
    public static int randomInt(int lo, int hi) {
        // The mask clears the sign bit so the remainder is never negative; hi must be greater than
        // lo. For example randomInt(0, 52) gives 0 to 51.
        return lo + (random.nextInt() & 0x7fffffff) % (hi - lo);
    }

    public static void seedRandom(long seed) {
        random = new Random(seed);
    }

    // 20.12 fixed point.
    public static int fixedDiv(int a, int b) {
        // a is widened to long before the shift, so values above 2^19 do not overflow. With 4096
        // as 1.0, fixedDiv(6144, 8192) is 3072, that is 1.5 / 2 = 0.75. A b of zero throws
        // ArithmeticException.
        return (int) (((long) a << 12) / b);
    }

    public static int fixedMul(int a, int b) {
        // The product is taken in long and then shifted back. For example fixedMul(6144, 8192) is
        // 12288, that is 1.5 * 2 = 3.0.
        return (int) (((long) a * b) >> 12);
    }

    // Sheet transform bits (1 mirror, 2 flip, 4 rotate 90) to the drawRegion transform.
    public static int toTransform(int code) {
        // Only the three low bits count; for example code 9 maps like 1, to a mirror.
        switch (code & 7) {
            case 1: return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
            case 2: return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
            case 3: return javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
            case 4: return javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
            case 5: return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90;
            case 6: return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270;
            case 7: return javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
            default: return javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        }
    }

    // Registers the icon sheet; its frame 0 gives the size of one icon.
    public static void setFont(Sprite sheet) {
        iconSheet = sheet;
        // Frame 0's width and height set the size of every icon.
        int[] rect = sheet.getFrameRect(0, null);
        iconSize = rect[2];
        lineGap = rect[3];
    }

    // Draws icon id (frame id & 0xff of the icon sheet) centred on x, y.
    public static void drawIcon(Graphics g, int id, int slot, int x, int y, boolean centre, boolean unused) {
        if (iconSheet != null) {
            // Only the low byte of id picks the frame.
            iconSheet.drawFrame(g, id & 0xff, slot, centre ? x - iconSize / 2 : x, centre ? y - lineGap / 2 : y);
        }
    }

    public static boolean isKeyPressed() {
        return GameScreen.instance.isFlagSet(14);
    }

    // Row of a board cell.
    public static int cellRow(int cell) {
        return cell / 5;
    }

    // Column of a board cell.
    public static int cellColumn(int cell) {
        return cell % 5;
    }

    // The level engine. A level is a 5x5 table filled from a tray of dealt cards, turn by turn.
    // A card is rank * 4 + suit (rank 0 is a two, 12 an ace; suits spades, hearts, diamonds,
    // clubs); NONE is no card. Lines 0-4 are the rows, 5-9 the columns, 10 and 11 the diagonals;
    // a full line scores the poker hand its five cards make. The engine drives the event sprites
    // of Sprite.updateState, which call back into it.
    public static final int NONE = 63;
    // Hands: 0 none, 1 pair, 2 two pairs, 3 three of a kind, 4 straight, 5 flush, 6 full house,
    // 7 four of a kind, 8 straight flush, 9 royal flush.
    private static final String[] RANKS = { "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A" };
    private static final String SUITS = "\u2660\u2665\u2666\u2663";

    public Image buffer;
    public int state;
    public boolean stateChanged;
    public int score;
    // Points still missing to the level's target; 0 or less passes the level.
    public int remaining;
    // Hands scored.
    public int progress;
    // Every line holds a hand at the end of the level.
    public boolean completed;
    public int rate;
    // The score counter of the HUD counts up to targetScore.
    public int displayedScore;
    public int targetScore;
    public boolean cheatActive;
    public boolean revealed;
    public boolean levelFinished;
    public boolean gameOver;
    public boolean newBestScore;
    public Object levelData;
    public int turn;
    public int maxTurns;
    public boolean turnStarted;
    public boolean inputEnabled;
    public int lastMove;
    public int currentSide;
    public boolean hintShown, highHintShown, lowHintShown, midHintShown;

    protected Object args;
    private Vector events = new Vector();
    private int[] board = new int[25];
    private boolean[] fixed = new boolean[25];
    private int[] cellFlags = new int[25];
    private int[] lineFlags = new int[12];
    private boolean[] lineDone = new boolean[12];
    private int[] lineHand = new int[12];
    private int[] tray = new int[5];
    private int[] trayCell = new int[5];
    private int[] deck = new int[52];
    private int dealt;
    private int cardsPerTurn;
    private int target;
    // The cursor: rows 0-4 are the table, row 5 the tray.
    private int row;
    private int column;
    // The tray slot picked up, or -1.
    private int picked = -1;
    private int selectedLine = -1;
    // An intro waits for a key before the events go on; a result waits for a key to leave.
    private boolean waitKey;
    private boolean leaving;
    private int dialogTitle = -1;
    private int dialogBody;
    private char[][] messages = new char[9][];
    private int[] messageX = new int[9];
    private int[] messageY = new int[9];
    private int[] messageEnd = new int[9];
    private int[] hints = { -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    private int[] activeUntil = new int[3];
    private int[] flashUntil = new int[25];
    private int clock;
    private int busyUntil;
    private int turnClock;
    private int mode;
    private int low;
    private int high = Integer.MAX_VALUE;
    private boolean redeal;

    public GameEngine(Object args) {
        this.args = args;
    }

    // Starts the level with its opening event: the tutorial and the quick game have their own.
    public void init() {
        levelData = args;
        events.removeAllElements();
        int step = GameScreen.getInstance().currentStep;
        // The tutorial (26) and the quick game (27) open with event 12; every other level opens
        // with event 0.
        addEvent(Sprite.newSprite(step == 26 || step == 27 ? 12 : 0));
    }

    // The level's set-up: an empty table, a shuffled deck and the level's values.
    public void finishLevel() {
        GameScreen game = GameScreen.getInstance();
        for (int i = 0; i < 25; i++) {
            board[i] = NONE;
            fixed[i] = false;
            cellFlags[i] = 0;
        }
        for (int i = 0; i < 12; i++) {
            lineFlags[i] = 0;
            lineDone[i] = false;
            lineHand[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            tray[i] = NONE;
            trayCell[i] = NONE;
        }
        for (int i = 0; i < 52; i++) {
            deck[i] = i;
        }
        // This is a Fisher-Yates shuffle: each position i takes a card from 0..i, so every order
        // of the deck is equally likely from the generator.
        for (int i = 51; i > 0; i--) {
            int j = randomInt(0, i + 1);
            int card = deck[i];
            deck[i] = deck[j];
            deck[j] = card;
        }
        dealt = 0;
        maxTurns = game.getMaxTurns();
        cardsPerTurn = game.getCardsPerTurn();
        target = game.getLevelTarget();
        score = 0;
        displayedScore = 0;
        targetScore = 0;
        remaining = target;
        progress = 0;
        completed = false;
        turn = 0;
        gameOver = false;
        newBestScore = false;
        currentSide = 1;
        // The cursor starts on the tray's first slot.
        row = 5;
        column = 0;
        picked = -1;
        selectedLine = -1;
    }

    public void update(int ms) {
        clock += ms;
        turnClock += ms;
        if (displayedScore < targetScore) {
            // The counter steps 1 plus a quarter of the gap, and min keeps it from passing the
            // target. From 0 to 100 it shows 0, 26, 45, 59 and so on.
            displayedScore = Math.min(targetScore, displayedScore + 1 + (targetScore - displayedScore) / 4);
        } else {
            displayedScore = targetScore;
        }
        if (stateChanged) {
            stateChanged = false;
            // The finishing cheats: the level ends now and is judged on the score it has.
            if (state == 6 || state == 7) {
                state = 0;
                gameOver = true;
                events.removeAllElements();
                endTurn(true);
            }
        }
        input();
        // Events stand still while a dialog is open, an intro waits for its key, or the level is
        // over and not yet being left.
        if (dialogTitle != -1 || waitKey || (isOver() && !leaving)) {
            return;
        }
        // At most 32 events run per update. An event whose updateState returns false stays at the
        // head and holds back every event behind it until a later update. A dialog or key wait
        // that an event opens stops the loop at once.
        for (int n = 0; n < 32 && events.size() > 0 && dialogTitle == -1 && !waitKey; n++) {
            Sprite event = (Sprite) events.elementAt(0);
            if (!event.updateState(this, ms)) {
                break;
            }
            // The event is removed only after it has finished, so an event that adds more events
            // puts them behind the rest of the queue.
            events.removeElement(event);
        }
        // A quick game ends with the high-score table.
        if (leaving && levelData == null && GameScreen.getInstance().currentStep == 27) {
            leaving = false;
            GameScreen.getInstance().queueScreen(5);
        }
    }

    private void input() {
        GameScreen game = GameScreen.getInstance();
        boolean fire = game.isFlagSet(14);
        if (dialogTitle != -1) {
            if (fire || game.isFlagSet(21)) {
                dialogTitle = -1;
            }
            return;
        }
        if (waitKey) {
            if (fire || game.isFlagSet(21)) {
                waitKey = false;
                state = 0;
            }
            return;
        }
        if (isOver()) {
            if (fire && !leaving) {
                leave();
            }
            return;
        }
        if (game.isFlagSet(22)) {
            GameScreen.saveCommands();
            stop();
            return;
        }
        // Cards move only in the turn's input mode 0.
        if (!inputEnabled || mode != 0) {
            return;
        }
        if (game.isFlagSet(15)) {
            // The six cursor rows wrap around: up from row 0 goes to the tray (row 5), and down
            // from the tray comes back to row 0.
            row = (row + 5) % 6;
        } else if (game.isFlagSet(16)) {
            row = (row + 1) % 6;
        } else if (game.isFlagSet(17)) {
            // Adding 4 modulo 5 moves one column left and wraps from column 0 to column 4.
            column = (column + 4) % 5;
        } else if (game.isFlagSet(18)) {
            column = (column + 1) % 5;
        } else if (fire) {
            select();
        } else if (game.isFlagSet(21) && canConfirm()) {
            addEvent(Sprite.newSprite(5));
        }
    }

    // Fire: picks up a card of this turn, puts the picked card on an empty cell, or back in the
    // tray on a slot whose card lies on the table.
    private void select() {
        if (row == 5) {
            // A picked card that lies on the table goes back to the tray. The slot under the
            // cursor must be empty or hold a card that is also on the table. Cell 25 lies past the
            // table and stands for the tray.
            if (picked != -1 && trayCell[picked] != NONE && (tray[column] == NONE || trayCell[column] != NONE)) {
                move(25, picked);
            } else if (tray[column] != NONE) {
                // Fire on the slot that is already picked drops it; fire on another slot that
                // holds a card picks that one.
                picked = picked == column ? -1 : column;
            }
            return;
        }
        int cell = row * 5 + column;
        if (board[cell] == NONE) {
            if (picked != -1) {
                move(cell, picked);
            }
        } else if (!fixed[cell]) {
            // A cell holds at most one of this turn's cards, so at most one slot matches.
            for (int slot = 0; slot < 5; slot++) {
                if (trayCell[slot] == cell) {
                    picked = slot;
                }
            }
        }
    }

    private void move(int cell, int slot) {
        Sprite event = Sprite.newSprite(4);
        event.setCount(cell);
        event.setPhase(slot);
        addEvent(event);
    }

    // The turn can end once every card dealt is on the table; in the tutorial's scripted turns
    // only with every card in its place.
    private boolean canConfirm() {
        for (int slot = 0; slot < 5; slot++) {
            if (tray[slot] != NONE && trayCell[slot] == NONE) {
                return false;
            }
        }
        // Outside the tutorial, a turn can end as soon as every dealt card lies on the table.
        return GameScreen.getInstance().currentStep != 26 || isSolved();
    }

    // Leaves a finished level: a passed story level goes on to the next, everything else to the
    // menu; a quick game puts its score in the high-score table first.
    private void leave() {
        GameScreen game = GameScreen.getInstance();
        leaving = true;
        Sprite out = Sprite.newSprite(3);
        out.setCount(-1);
        if (state == 20) {
            // If the header text is null or empty, the high-score entry is saved under the name
            // "???".
            char[] name = game.headerText != null && game.headerText.length > 0 ? game.headerText : "???".toCharArray();
            if (game.insertKeyedText(name, score) != -1) {
                game.saveUnlessDemoDone(-1);
            }
        } else if ((state == 2 || state == 13) && game.currentStep + 1 < 25) {
            out.setCount(0);
            out.setPhase(game.currentStep + 1);
        }
        addEvent(out);
    }

    public void draw(Graphics g) {
        GameScreen game = GameScreen.getInstance();
        Sprite font = game.textFont;
        Sprite big = GameScreen.titleFont;
        int w = screenWidth;
        int h = screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0x0b3d0b);
        g.fillRect(0, 0, w, h);
        int pitch = pitch();
        int size = pitch - 2;
        // x0 and y0 are the top-left corner of cell 0, half a pitch back from its centre.
        int x0 = toScreenX(0) - pitch / 2;
        int y0 = toScreenY(0) - pitch / 2;
        // HUD: level, score of target, turn.
        g.setColor(0xffffff);
        char[] level = game.currentStep == 26 ? GameScreen.getText(102)
                : game.currentStep == 27 ? GameEngine.getText(293) : text(37, Integer.toString(game.currentStep + 1));
        font.drawCharsAt(g, level, 2, 1, 20);
        String counter = target > 0 ? displayedScore + "/" + target : Integer.toString(displayedScore);
        big.drawCharsAt(g, counter.toCharArray(), w / 2, 0, 17);
        font.drawCharsAt(g, (turn + "/" + maxTurns).toCharArray(), w - 2, 1, 24);
        for (int cell = 0; cell < 25; cell++) {
            int x = x0 + cell % 5 * pitch;
            int y = y0 + cell / 5 * pitch;
            drawCard(g, big, board[cell], x, y, size, !fixed[cell]);
            if ((cellFlags[cell] & 0x400) != 0 || clock < flashUntil[cell]) {
                g.setColor(0xffd700);
                g.drawRect(x, y, size - 1, size - 1);
            }
        }
        for (int line = 0; line < 12; line++) {
            if (line == selectedLine || (lineFlags[line] & 0x80000) != 0) {
                g.setColor(line == selectedLine ? 0xffffff : 0xffd700);
                int[] cells = cells(line);
                for (int i = 0; i < 5; i++) {
                    g.drawRect(x0 + cells[i] % 5 * pitch - 1, y0 + cells[i] / 5 * pitch - 1, size + 1, size + 1);
                }
            }
        }
        int trayY = y0 + 5 * pitch + 4;
        for (int slot = 0; slot < 5; slot++) {
            // A tray slot shows its card only while the card is not on the table.
            drawCard(g, big, trayCell[slot] == NONE ? tray[slot] : NONE, x0 + slot * pitch, trayY, size, false);
            if (slot == picked) {
                g.setColor(0x00ffff);
                g.drawRect(x0 + slot * pitch - 1, trayY - 1, size + 1, size + 1);
            }
        }
        // deck[dealt] is the next card to be dealt; the guard keeps the index inside the deck once
        // all 52 are out.
        if (revealed && dealt < 52) {
            font.drawCharsAt(g, name(deck[dealt]), w - 2, trayY + size + 1, 24);
        }
        if (inputEnabled && state == 0) {
            int cy = row == 5 ? trayY : y0 + row * pitch;
            // The cursor changes colour every 300 ms of the turn.
            g.setColor(turnClock / 300 % 2 == 0 ? 0xffff00 : 0xff8000);
            g.drawRect(x0 + column * pitch - 2, cy - 2, size + 3, size + 3);
        }
        for (int id = 0; id < 9; id++) {
            if (messages[id] != null && (messageEnd[id] == 0 || clock < messageEnd[id])) {
                int mw = font.measureText(messages[id]) + 4;
                // The message box is clamped so that it stays on screen.
                int mx = Math.max(0, Math.min(w - mw, messageX[id] - mw / 2));
                g.setColor(0x000000);
                g.fillRect(mx, messageY[id] - font.getLineHeight() / 2 - 1, mw, font.getLineHeight() + 2);
                g.setColor(0xffffff);
                font.drawCharsAt(g, messages[id], mx + 2, messageY[id], 6);
            }
        }
        if (hints[4] != -1) {
            font.drawCharsAt(g, GameScreen.getText(34), 1, contentBottom - 1, 36);
        }
        if (dialogTitle != -1) {
            box(g, GameEngine.getText(dialogTitle), GameEngine.getText(dialogBody), null);
        } else if (waitKey) {
            if (state == 15) {
                box(g, GameScreen.getText(43 + game.getCity(game.currentStep)), level, null);
            } else if (target > 0) {
                box(g, level, text(223, Integer.toString(target), Integer.toString(maxTurns)), null);
            } else {
                box(g, level, GameEngine.getText(294), null);
            }
        } else if (isOver()) {
            char[] score = text(214, Integer.toString(this.score));
            switch (state) {
                case 2:
                    box(g, GameEngine.getText(212), score, null);
                    break;
                case 3:
                    box(g, GameEngine.getText(213), score, text(215, Integer.toString(target)));
                    break;
                case 13:
                    box(g, GameEngine.getText(221), score, null);
                    break;
                case 14:
                    box(g, GameEngine.getText(222), score, null);
                    break;
                default:
                    box(g, GameEngine.getText(219), score,
                            newBestScore ? GameEngine.getText(218) : text(217, Integer.toString(game.best)));
                    break;
            }
        }
        // The level's left soft key is levelLeftSoftKey, which the tutorial shows only when its turn can
        // end.
        game.drawTitleBar(g, (char[]) GameScreen.levelLeftSoftKey, (char[]) game.rightSoftKey);
    }

    // A card face: its rank and suit on a red or dark field, lighter for a card put down this
    // turn; an empty cell is a plain field.
    private void drawCard(Graphics g, Sprite font, int card, int x, int y, int size, boolean lit) {
        if (card == NONE) {
            g.setColor(0x1f5f1f);
            g.fillRect(x, y, size, size);
            return;
        }
        int suit = card % 4;
        // Suits 1 and 2 (hearts and diamonds) are red and the others dark.
        g.setColor(suit == 1 || suit == 2 ? (lit ? 0xd03030 : 0xa01010) : (lit ? 0x505080 : 0x202040));
        g.fillRect(x, y, size, size);
        font.drawCharsAt(g, name(card), x + size / 2, y + size / 2, 3);
    }

    private static char[] name(int card) {
        // card must be 0-51: rank is card / 4 and suit card % 4. For example card 51 is the ace of
        // clubs. drawCard handles NONE before it calls this.
        return (RANKS[card / 4] + SUITS.charAt(card % 4)).toCharArray();
    }

    // A message box in the middle of the screen: a title, a line of text, a further line, and
    // the prompt to go on.
    private void box(Graphics g, char[] title, char[] body, char[] more) {
        GameScreen game = GameScreen.getInstance();
        Sprite font = game.textFont;
        Sprite big = GameScreen.titleFont;
        int bw = screenWidth - 16;
        char[][] lines = game.wrapText(font, body, bw - 8, null);
        int count = lines.length + (more != null ? 1 : 0) + 1;
        // The height holds the title, the wrapped body, the further line if there is one, and the
        // prompt.
        int bh = big.getLineHeight() + count * font.getLineHeight() + 10;
        int bx = 8;
        int by = (screenHeight - bh) / 2;
        g.setColor(0x000000);
        g.fillRect(bx, by, bw, bh);
        g.setColor(0xffac1f);
        g.drawRect(bx, by, bw - 1, bh - 1);
        big.drawCharsAt(g, title, screenWidth / 2, by + 3, 17);
        int y = by + 5 + big.getLineHeight();
        for (int i = 0; i < lines.length; i++) {
            font.drawCharsAt(g, lines[i], screenWidth / 2, y, 17);
            y += font.getLineHeight();
        }
        if (more != null) {
            font.drawCharsAt(g, more, screenWidth / 2, y, 17);
            y += font.getLineHeight();
        }
        font.drawCharsAt(g, GameEngine.getText(220), screenWidth / 2, y, 17);
    }

    // A text of section 2 with its $0 and $1 filled in.
    private char[] text(int id, String a) {
        return text(id, a, "");
    }

    private char[] text(int id, String a, String b) {
        // Ids below 209 are GameScreen texts; the others come from section 2.
        char[] t = id < 209 ? GameScreen.getText(id) : GameEngine.getText(id);
        // The huge width keeps the text on one line, so the first wrapped line is the whole text
        // with $0 and $1 filled in.
        return GameScreen.getInstance().wrapText(GameScreen.getInstance().textFont, t, Integer.MAX_VALUE / 2,
                new char[][] { a.toCharArray(), b.toCharArray() })[0];
    }

    public void disposeBuffer() {
        buffer = null;
    }

    // Frees what the level holds; the engine may be set up again.
    public void release() {
        buffer = null;
        events.removeAllElements();
        clearMessages();
    }

    // The level is left for the pause menu or hidden: its sound stops.
    public void stop() {
        GameScreen.getInstance().stopCurrentSound();
    }

    // Back from the pause menu: the table's music plays again.
    public void resume() {
        if (GameScreen.getInstance().soundEnabled) {
            GameScreen.getInstance().playSound(10, 1);
        }
    }

    private void clearMessages() {
        for (int id = 0; id < 9; id++) {
            messages[id] = null;
        }
    }

    // Drops the events still to run.
    public void reset() {
        events.removeAllElements();
        clearMessages();
    }

    // Readies the level to be set up again, as when it is restarted from the pause menu.
    public void restart() {
        state = 0;
        levelFinished = false;
        gameOver = false;
        waitKey = false;
        leaving = false;
        dialogTitle = -1;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    // The range of the score counter.
    public void setLimits(int low, int high) {
        this.low = low;
        this.high = high;
    }

    public boolean isOver() {
        return state == 1 || state == 2 || state == 3 || state == 13 || state == 14 || state == 20;
    }

    // A result gives its badges and sound; an intro waits for a key.
    public void setState(int state) {
        GameScreen game = GameScreen.getInstance();
        this.state = state;
        // States 11, 12 and 15 are intros; each waits for a key.
        if (state == 11 || state == 12 || state == 15) {
            waitKey = true;
        }
        if (isOver()) {
            inputEnabled = false;
            boolean won = state == 2 || state == 13;
            // Badges and the passed flag are given only for story levels (steps below 25) while
            // the game has focus.
            if (won && game.hasFocus && game.currentStep < 25) {
                game.setSlotFlag(1, game.currentStep);
                // The half-again badge needs one and a half times the target, in integer maths.
                // For example a target of 1000 needs a score of 1500.
                if (score >= target * 3 / 2) {
                    grantAward(2, 93);
                }
                if (completed) {
                    grantAward(4, 94);
                }
            }
            // The high-score result (state 20) plays no result sound.
            if (game.soundEnabled && state != 20) {
                game.stopCurrentSound();
                game.playSound(won ? 5 : 6, 1);
            }
        }
    }

    // Records a level's score for its progress.
    public void submitScore(int score) {
        remaining = target - score;
    }

    public int getTotalScore() {
        return score;
    }

    // The score counter.
    public int getScore() {
        return score;
    }

    public void setScore(int value) {
        // The score is kept within the limits set by setLimits; by default low is 0 and high
        // Integer.MAX_VALUE.
        score = Math.max(low, Math.min(high, value));
    }

    public void refresh() {
        remaining = target - score;
        targetScore = score;
    }

    // Mode 1 deals the turn's cards again; setPhase(0) does it.
    public void setLevelMode(int mode) {
        redeal = mode == 1;
    }

    public void setPhase(int phase) {
        // The turn's cards come off the table before they are dealt again. turn is lowered because
        // beginTurn raises it, so the redeal keeps the turn number.
        if (redeal && phase == 0 && inputEnabled) {
            redeal = false;
            for (int slot = 0; slot < 5; slot++) {
                if (trayCell[slot] != NONE) {
                    board[trayCell[slot]] = NONE;
                }
            }
            turn--;
            beginTurn();
        }
    }

    public void addEvent(Sprite event) {
        events.addElement(event);
    }

    public void closeLevel() {
        inputEnabled = false;
        dialogTitle = -1;
        clearMessages();
    }

    public void endGame(boolean won, boolean story) {
        setState(won ? 2 : 3);
    }

    public boolean isWon() {
        return remaining <= 0;
    }

    public int getPiece(int slot) {
        return tray[slot];
    }

    public void setPiece(int cell, int piece) {
        board[cell] = piece;
    }

    public int getPlacedCell(int slot) {
        return trayCell[slot];
    }

    // The slot's card is no longer picked up.
    public void clearPiece(int slot) {
        if (picked == slot) {
            picked = -1;
        }
    }

    public void updateCell(int cell) {
        flashUntil[cell] = clock + 300;
    }

    public void placePiece(int cell, int slot) {
        trayCell[slot] = cell;
    }

    public void onPiecePlaced(int piece) {
        picked = -1;
    }

    public void onPieceReturned(int piece) {
        picked = -1;
        updateHints();
    }

    public boolean hasPiece(int cell) {
        return board[cell] != NONE;
    }

    // In the tutorial, whether the cell holds the card the script puts there.
    public boolean isPieceCorrect(int cell) {
        int[] step = tutorialStep();
        for (int i = 0; step != null && i < step.length; i += 2) {
            if (step[i + 1] == cell) {
                return board[cell] == step[i];
            }
        }
        return false;
    }

    // Whether every card of the tutorial's scripted turn is in its place; a free turn has
    // nothing to solve.
    public boolean isSolved() {
        int[] step = tutorialStep();
        for (int i = 0; step != null && i < step.length; i += 2) {
            if (board[step[i + 1]] != step[i]) {
                return false;
            }
        }
        return true;
    }

    private int[] tutorialStep() {
        // Turns 1 and 2 are the scripted turns; every other turn gives null and plays freely.
        return turn >= 1 && turn <= tutorialSteps.length ? tutorialSteps[turn - 1] : null;
    }

    // The cell where the tutorial wants the next card: the picked one's, or the first one not
    // in place.
    public int getCurrentCell() {
        int[] step = tutorialStep();
        if (step == null) {
            // With no scripted turn the hint points at cell 12, the centre of the table.
            return 12;
        }
        for (int i = 0; i < step.length; i += 2) {
            // With a card picked, the hint goes to the cell that card belongs in. With none
            // picked, it goes to the first scripted cell whose card is not yet in place.
            if ((picked != -1 && tray[picked] == step[i]) || (picked == -1 && board[step[i + 1]] != step[i])) {
                return step[i + 1];
            }
        }
        // If the picked card is not in the script, the hint falls back to the turn's first cell.
        return step[1];
    }

    public void selectPiece(int line) {
        selectedLine = line;
    }

    public void clearSelection() {
        selectedLine = -1;
        picked = -1;
    }

    // A flag on a line, or with cells set on each cell of the line.
    public void setCellFlag(int line, int flag, boolean on, boolean cellsToo) {
        int[] cells = cells(line);
        for (int i = 0; cellsToo && i < 5; i++) {
            // The flag bits are set or cleared without touching the cell's other bits.
            cellFlags[cells[i]] = on ? cellFlags[cells[i]] | flag : cellFlags[cells[i]] & ~flag;
        }
        if (!cellsToo) {
            lineFlags[line] = on ? lineFlags[line] | flag : lineFlags[line] & ~flag;
        }
    }

    // Counts the lines that hold a hand.
    public void refreshBoard() {
        progress = 0;
        for (int line = 0; line < 12; line++) {
            if (lineDone[line] && lineHand[line] > 0) {
                progress++;
            }
        }
    }

    // The hands of the lines that are full.
    public void updateBoard() {
        for (int line = 0; line < 12; line++) {
            int[] cards = lineCards(line);
            // A line that has already scored keeps the hand it scored with.
            if (cards != null && !lineDone[line]) {
                lineHand[line] = evaluate(cards);
            }
        }
    }

    // The five cards of a full line, or null while it has an empty cell.
    private int[] lineCards(int line) {
        int[] cells = cells(line);
        int[] cards = new int[5];
        for (int i = 0; i < 5; i++) {
            cards[i] = board[cells[i]];
            if (cards[i] == NONE) {
                return null;
            }
        }
        return cards;
    }

    // Each line that became full scores: its highlight and tip, then its points; then the turn
    // ends, and at the last turn the level is judged.
    public void checkBoard() {
        boolean all = true;
        for (int line = 0; line < 12; line++) {
            // lineDone is set at once, so a line scores only in the turn it becomes full. For each
            // line its highlight event goes before its points event.
            if (lineCards(line) != null && !lineDone[line]) {
                lineDone[line] = true;
                Sprite flag = Sprite.newSprite(9);
                flag.setCount(line);
                addEvent(flag);
                Sprite points = Sprite.newSprite(8);
                points.setCount(lineHand[line]);
                points.setPhase(line);
                addEvent(points);
            }
            // completed needs every one of the twelve lines done and each holding at least a pair.
            all &= lineDone[line] && lineHand[line] > 0;
        }
        completed = all;
        endTurn(gameOver);
    }

    // The turn's end, which with judge set also judges the level.
    private void endTurn(boolean judge) {
        Sprite end = Sprite.newSprite(11);
        end.setCount(1);
        end.setPhase(judge ? 1 : 0);
        addEvent(end);
    }

    static int[] cells(int line) {
        int[] cells = new int[5];
        for (int i = 0; i < 5; i++) {
            if (line < 5) {
                cells[i] = line * 5 + i;
            } else if (line < 10) {
                cells[i] = i * 5 + line - 5;
            } else {
                cells[i] = line == 10 ? i * 6 : 4 + i * 4;
            }
        }
        return cells;
    }

    // The poker hand of five cards, 0 (none) to 9 (royal flush).
    static int evaluate(int[] cards) {
        int[] count = new int[13];
        boolean flush = true;
        // low starts at the highest rank and high at the lowest, so the first card sets both.
        int low = 12;
        int high = 0;
        for (int i = 0; i < 5; i++) {
            int rank = cards[i] / 4;
            count[rank]++;
            low = Math.min(low, rank);
            high = Math.max(high, rank);
            flush &= cards[i] % 4 == cards[0] % 4;
        }
        int pairs = 0;
        int most = 0;
        for (int r = 0; r < 13; r++) {
            pairs += count[r] == 2 ? 1 : 0;
            most = Math.max(most, count[r]);
        }
        // Five ranks in a row, or the wheel A-2-3-4-5.
        boolean straight = most == 1 && (high - low == 4 || (count[12] == 1 && count[0] == 1 && count[1] == 1 && count[2] == 1 && count[3] == 1));
        if (straight && flush) {
            // Only a straight flush whose lowest rank is 8 (a ten) runs ten to ace and is the
            // royal flush; the wheel's lowest rank is 0, so it stays a plain straight flush (8).
            return low == 8 ? 9 : 8;
        }
        if (most == 4) {
            return 7;
        }
        // The checks go from the highest hand down, so a full house (three and a pair) is caught
        // before the flush and the three of a kind below it.
        if (most == 3 && pairs == 1) {
            return 6;
        }
        if (flush) {
            return 5;
        }
        if (straight) {
            return 4;
        }
        if (most == 3) {
            return 3;
        }
        // By now most is at most 2, so pairs is 0, 1 or 2 and is itself the hand: 0 none, 1 pair,
        // 2 two pairs.
        return pairs == 2 ? 2 : pairs;
    }

    // The distance between two cells: five columns across, and six rows (the table's five and
    // the tray) between the HUD and the soft keys.
    private static int pitch() {
        // With a 240x320 screen, a 16-pixel title font and a 20-pixel soft-key bar, this is
        // min(236 / 5, 274 / 6) = min(47, 45) = 45.
        return Math.min((screenWidth - 4) / 5, (screenHeight - GameScreen.titleFont.getLineHeight() - 2 - softkeyBarHeight - 8) / 6);
    }

    // The centre of a cell's column.
    public int toScreenX(int column) {
        // The five columns are centred across the screen and this returns the centre of one. With
        // width 240 and pitch 45, column 0 is at 8 + 22 = 30.
        return (screenWidth - 5 * pitch()) / 2 + 1 + column * pitch() + pitch() / 2;
    }

    // The centre of a cell's row.
    public int toScreenY(int row) {
        return GameScreen.titleFont.getLineHeight() + 4 + row * pitch() + pitch() / 2;
    }

    public boolean hasMoves() {
        for (int cell = 0; cell < 25; cell++) {
            if (board[cell] == NONE) {
                // A move needs a free cell and an undealt card; with all 52 cards dealt the level
                // cannot go on.
                return dealt < 52;
            }
        }
        return false;
    }

    // Deals the turn's cards to the tray: the tutorial's scripted ones, else from the deck.
    public void beginTurn() {
        turn++;
        int free = 0;
        for (int cell = 0; cell < 25; cell++) {
            free += board[cell] == NONE ? 1 : 0;
        }
        int[] step = GameScreen.getInstance().currentStep == 26 ? tutorialStep() : null;
        for (int slot = 0; slot < 5; slot++) {
            trayCell[slot] = NONE;
            if (step != null) {
                tray[slot] = step[slot * 2];
                // The scripted card is dealt from the deck, so that no later turn deals it again.
                for (int i = dealt; i < 52; i++) {
                    if (deck[i] == tray[slot]) {
                        deck[i] = deck[dealt];
                        deck[dealt++] = tray[slot];
                    }
                }
            } else if (slot < Math.min(cardsPerTurn, free) && dealt < 52) {
                tray[slot] = deck[dealt++];
            } else {
                tray[slot] = NONE;
            }
        }
        picked = -1;
        row = 5;
        column = 0;
    }

    public boolean isTurnOver() {
        return true;
    }

    public void setTurnState(int state) {
        mode = state;
    }

    // The turn's cards stay where they lie.
    public void applyMove(int move, boolean undo) {
        for (int slot = 0; slot < 5; slot++) {
            if (trayCell[slot] != NONE) {
                // Cells are fixed once the turn is applied, so later turns cannot pick their cards
                // up again.
                fixed[trayCell[slot]] = true;
            }
            tray[slot] = NONE;
            trayCell[slot] = NONE;
        }
        lastMove = turn;
    }

    public void resetTimer() {
        turnClock = 0;
    }

    // The score counter shows the score at once.
    public void stopTimer() {
        displayedScore = score;
        targetScore = score;
    }

    public void playMove(int subtype, int step, int target, char[] data) {
        busyUntil = clock + 300;
        selectedLine = step;
    }

    public void playSpecialMove(int step, int target) {
        busyUntil = clock + 300;
    }

    // A scored hand: its points, its statistic and a message over its line.
    public void applyResult(int hand, int line, char[] data) {
        GameScreen game = GameScreen.getInstance();
        // baseValues is kept in hundreds, so a base of 5 scores 500, or 1000 while cheatActive is
        // set.
        int points = baseValues[hand] * 100 * (cheatActive ? 2 : 1);
        score += points;
        targetScore = score;
        remaining = target - score;
        if (hand > 0) {
            // Hands 1-9 use statistic slots 0-8; hand 0 scores nothing and has no slot.
            game.slots[hand - 1][0]++;
            game.writeSlot(hand - 1, game.slots[hand - 1][0]);
            game.updateRank(hand - 1);
            int[] cells = cells(line);
            showMessage(2, toScreenX(cells[2] % 5), toScreenY(cells[2] / 5), 1200, 0,
                    (new String(GameScreen.getText(58 + hand)) + " +" + points).toCharArray());
        }
        refreshBoard();
    }

    public boolean isBusy() {
        return clock < busyUntil;
    }

    // HUD buttons: 0 Done, 1 Menu, 2 the tray; an active one is drawn lit for a moment.
    public void activate(int n) {
        activeUntil[n] = clock + 300;
    }

    public void deactivate(int n) {
        activeUntil[n] = 0;
    }

    public boolean canActivate(int n) {
        // Only button 0 (Done) can be activated, and only while input is on.
        return n == 0 && inputEnabled;
    }

    public boolean isActive(int n) {
        return clock < activeUntil[n];
    }

    public void setActive(int n, boolean on) {
        activeUntil[n] = on ? clock + 300 : 0;
    }

    public void showMessage(int id, int x, int y, int ms, int style, char[] text) {
        messages[id] = text;
        messageX[id] = x;
        messageY[id] = y;
        // A duration of 0 keeps the message until it is cleared; otherwise it ends ms after the
        // current clock.
        messageEnd[id] = ms == 0 ? 0 : clock + ms;
    }

    // A line's message, with the line's number within the rows, columns or diagonals.
    public void showValueMessage(int id, int x, int y, int ms, int style, char[] text, int value) {
        int number = value < 5 ? value + 1 : value < 10 ? value - 4 : value - 9;
        showMessage(id, x, y, ms, style, GameScreen.getInstance().wrapText(GameScreen.getInstance().textFont, text, Integer.MAX_VALUE / 2,
                new char[][] { Integer.toString(number).toCharArray() })[0]);
    }

    // A dialog over the level; the events wait until a key closes it.
    public void showDialog(int kind, int title, int body, Object data) {
        dialogTitle = title;
        dialogBody = body;
    }

    public void showHint(int id, int value) {
        hints[id] = value;
    }

    public void hideHint(int id) {
        hints[id] = -1;
    }

    public int getHint(int id) {
        return hints[id];
    }

    // Hint 3 is the tutorial's hint at a card's cell: hidden when the card lands there or a turn
    // starts, it moves on to the next card's cell.
    public void setHintVisible(boolean visible, int id) {
        if (!visible) {
            messages[id] = null;
        }
        // Hint 3 also moves the tutorial's hint on to the next card.
        if (id == 3) {
            updateHints();
        }
    }

    public int getHintX() {
        return screenWidth / 2;
    }

    public int getHintY() {
        return toScreenY(5) - GameScreen.titleFont.getLineHeight();
    }

    // Points the tutorial's hint at the next card's cell; it goes once the scripted cards of the
    // turn are in place, and in the free turn.
    public void nextTutorialStep() {
        if (tutorialStep() == null || isSolved()) {
            // Message 6 is the tutorial's hint; clearing it also stops updateHints from moving it.
            messages[6] = null;
        } else {
            int cell = getCurrentCell();
            showMessage(6, toScreenX(cell % 5), toScreenY(cell / 5), 0, 3, GameEngine.getText(274));
        }
    }

    // Moves the tutorial's hint along as cards are placed.
    public void updateHints() {
        if (GameScreen.getInstance().currentStep == 26 && messages[6] != null) {
            nextTutorialStep();
        }
    }

    // Gives a badge of the level once, with its message.
    public boolean grantAward(int bit, int text) {
        GameScreen game = GameScreen.getInstance();
        // The tutorial (26) and the quick game (27) have no badges, and a badge already set is not
        // given again.
        if (game.currentStep >= 25 || game.testBit(bit, game.currentStep)) {
            return false;
        }
        game.setSlotFlag(bit, game.currentStep);
        showMessage(8, screenWidth / 2, toScreenY(0), 2000, 0, GameScreen.getText(text));
        return true;
    }
}
