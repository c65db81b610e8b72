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

    // Game tables, read from "?22?" in load step 15. baseValues holds the points of each hand,
    // index 0 being no hand; rankThresholds holds six thresholds for each of the nine hands.
    public static int[] baseValues;
    public static int[] minValues;
    public static int[] maxValues;
    public static int[] pairValues;
    public static int[] extraValues;
    public static short[] rankThresholds;
    public static short[] tutorialSteps = new short[0];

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
    public static int arcWidth, arcHeight, padding, statusTextColor, barX, barY, barWidth, barHeight;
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
        statusTextColor = screenWidth;
        promptLeft = 0;
        promptWidth = screenWidth;
        scoresTitleY = topBarHeight + 2;
        scoresTop = scoresTitleY + GameScreen.titleFont.getWidth() + 4;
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

    public static GameScreen getGame() {
        return GameScreen.instance;
    }

    // A text of section 2, the texts of the levels.
    public static char[] getText(int id) {
        return GameScreen.instance.resolveText(id, GameScreen.instance.hintLines, 2);
    }

    // Maps x from [x0, x1] linearly onto [v0, v1]; callers clamp the result.
    public static int interpolate(int v0, int v1, int x0, int x, int x1) {
        return v0 + (v1 - v0) * (x - x0) / (x1 - x0);
    }

    public static int[] makeRect(int x, int y, int w, int h) {
        return new int[] { x, y, w, h };
    }

    public static int[] createBonusValues() {
        return new int[4];
    }

    // A random int in [lo, hi).
    public static int randomInt(int lo, int hi) {
        return lo + (random.nextInt() & 0x7fffffff) % (hi - lo);
    }

    public static void seedRandom(long seed) {
        random = new Random(seed);
    }

    // 20.12 fixed point.
    public static int fixedDiv(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    public static int fixedMul(int a, int b) {
        return (int) (((long) a * b) >> 12);
    }

    // Sheet transform bits (1 mirror, 2 flip, 4 rotate 90) to the drawRegion transform.
    public static int toTransform(int code) {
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
        int[] rect = sheet.getFrameRect(0, null);
        iconSize = rect[2];
        lineGap = rect[3];
    }

    // Draws icon id (frame id & 0xff of the icon sheet) centred on x, y.
    public static void drawIcon(Graphics g, int id, int slot, int x, int y, boolean centre, boolean unused) {
        if (iconSheet != null) {
            iconSheet.drawFrame(g, id & 0xff, slot, centre ? x - iconSize / 2 : x, centre ? y - lineGap / 2 : y);
        }
    }

    public static boolean isKeyPressed() {
        return GameScreen.instance.isFlagSet(14);
    }

    // Row of a board cell.
    public static int cellX(int cell) {
        return cell / 5;
    }

    // Column of a board cell.
    public static int cellY(int cell) {
        return cell % 5;
    }

    // The level engine.
    public Image buffer;
    public int state;
    public boolean stateChanged;
    public int score;
    public int remaining;
    public int progress;
    public boolean completed;
    public int rate;
    public int displayedTime;
    public int targetTime;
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
    protected Vector events = new Vector();
    protected int time;

    public GameEngine(Object args) {
        this.args = args;
    }

    public void init() {}
    public void update(int ms) {}
    public void draw(Graphics g) {}
    public void disposeBuffer() { buffer = null; }
    public void release() {}
    public void stop() {}
    public void resume() {}
    public void reset() {}
    public void restart() {}
    public void setMode(int mode) {}
    public void setLimits(int low, int high) {}
    public boolean isOver() { return false; }
    public void setState(int state) { this.state = state; }
    public void submitScore(int score) {}
    public int getTotalScore() { return score; }
    public int getTime() { return time; }
    public void setTime(int time) { this.time = time; }
    public void refresh() {}
    public void setLevelMode(int mode) {}
    public void setPhase(int phase) {}
    public void addEvent(Sprite event) { events.addElement(event); }
    public void finishLevel() {}
    public void closeLevel() {}
    public void endGame(boolean won, boolean unused) {}
    public boolean isWon() { return false; }
    public int getPiece(int slot) { return 63; }
    public void setPiece(int cell, int piece) {}
    public int getPlacedCell(int slot) { return -1; }
    public void clearPiece(int slot) {}
    public void updateCell(int cell) {}
    public void placePiece(int cell, int slot) {}
    public void onPiecePlaced(int slot) {}
    public void onPieceReturned(int slot) {}
    public boolean hasPiece(int cell) { return false; }
    public boolean isPieceCorrect(int slot) { return false; }
    public boolean isSolved() { return false; }
    public int getCurrentCell() { return 0; }
    public void selectPiece(int slot) {}
    public void clearSelection() {}
    public void setCellFlag(int index, int flag, boolean on, boolean unused) {}
    public void refreshBoard() {}
    public void updateBoard() {}
    public void checkBoard() {}
    public int toScreenX(int column) { return 0; }
    public int toScreenY(int row) { return 0; }
    public boolean hasMoves() { return false; }
    public void beginTurn() {}
    public boolean isTurnOver() { return true; }
    public void setTurnState(int state) {}
    public void applyMove(int move, boolean unused) {}
    public void resetTimer() {}
    public void stopTimer() {}
    public void playMove(int subtype, int step, int target, char[] data) {}
    public void playSpecialMove(int subtype, int step) {}
    public void applyResult(int count, int step, char[] data) {}
    public boolean isBusy() { return false; }
    public void activate(int n) {}
    public void deactivate(int n) {}
    public boolean canActivate(int n) { return false; }
    public boolean isActive(int n) { return false; }
    public void setActive(int n, boolean on) {}
    public void showMessage(int id, int x, int y, int ms, int style, char[] text) {}
    public void showValueMessage(int id, int x, int y, int ms, int style, char[] text, int value) {}
    public void showDialog(int kind, int title, int body, Object data) {}
    public void showHint(int id, int cell) {}
    public void hideHint(int id) {}
    public int getHint(int id) { return -1; }
    public void setHintVisible(boolean visible, int id) {}
    public int getHintX() { return 0; }
    public int getHintY() { return 0; }
    public void nextTutorialStep() {}
    public void updateHints() {}
    public boolean grantAward(int bit, int text) { return false; }
}
