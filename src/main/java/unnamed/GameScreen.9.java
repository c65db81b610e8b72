package unnamed;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
	private volatile int pauseState;
	public volatile boolean running;
	private Object lock;
	public short[][] slots;
	public int scrollOffset;
	public static Sprite mainMenu;
	public static Sprite currentScene;
	public static Sprite hintFont;
	public static Sprite confirmMenu;
	public static Sprite arrowIcons;
	public static Sprite bannerSkin;
	public static Sprite listFont;
	public static Sprite buttonSkin;
	public static Sprite extraSprite;
	public static GameScreen instance;
	public static Vector entries = null;
	public static int currentPage;
	public static short[] animTable;
	private short[] shortTable;
	private Object[] images;
	private byte[] byteBuffer;
	private int frameCount;
	private int[] indexBuffer;
	private Object activeKey;
	private String csvRow;
	private int blinkCounter;
	private int[] flagsA;
	private String langPath;
	private int cursor;
	private char[][] labels;
	private int[] counters;
	private boolean dirty;
	private Vector eventQueue;
	private int actionCode;
	private short[] frameTable;
	private StringBuffer textBuffer;
	private Vector commandList;
	private int depth;
	private int pendingCommand;
	private int depth2;
	private int activeRow;
	private int animX;
	private int charIndex;
	private int baseWidth;
	private int inactiveTicks;
	private int[] backgroundIds;
	private int barHeight;
	public int animFrame;
	public int focus;
	public boolean active;
	public char[][] dialogLines;
	public short[] cellColors;
	public int[][] grid;
	public Layout engine;
	public int currentStep;
	public int levelIndex;
	public int count;
	public int[] bonusValues;
	public int menuIndex;
	public int columnCount;
	public int[] highScores;
	public char[][] keyNames;
	public int code;
	public int hudHeight;
	public Sprite activeFont;
	public int checksum;
	public int focusCol;
	public Sprite cachedScreen;
	public char[] digitChars;
	public char[] codeChars;
	public String[] labelNames;
	public Player musicPlayer;
	public Object appMode;
	public boolean alternate;
	public int currentSound;
	public boolean debugMode;
	public Sprite activeMenu;
	public int bestTime;
	public int savedFontIndex;
	public char[] currentText;
	public boolean demoDone;
	public Navigator navigator;
	public char[] hint;
	public int offset;

	public final void advanceSlot() {
		int base = this.activeRow * 8;
		short value = this.shortTable[base + 0];
		short max = this.shortTable[base + 4];
		short step = this.shortTable[base + 1];

		short next;
		// The slot advances by step only while value + step stays below max, and it is capped at
		// max - 1 so it never reaches max. For example, value 3, step 4, max 10 gives 7; with
		// value 7 the test 7 < 6 fails, so the value stays at 7. Each row takes 8 shorts: offset 0
		// is the value, 1 the step, 4 the max, and 5 holds the value from before the update.
		if (value < max - step) {
			next = (short) Math.min(value + step, max - 1);
		} else {
			next = value;
		}

		this.shortTable[base + 5] = value;
		this.shortTable[base + 0] = next;
	}

	public final void updateScroll() {
		int lastIndex = this.lastFilledIndex();
		int step = this.currentStep;
		if (this.isSlotEmpty()) {
			this.engine.rate = this.getSpeed();
		} else {
			int rate = this.getRate(0);
			Layout target;
			if (lastIndex > step || rate <= 0) {
				target = this.engine;
				rate = this.getCost();
			} else {
				target = this.engine;
			}

			target.rate = rate;
		}
	}

	public final int lastFilledIndex() {
		int total = 0;

		for (int row = 0; row < this.grid.length; row++) {
			for (int col = 0; col < this.grid[row].length; col++) {
				if (this.grid[row][col] == 0) {
					// Returns the flat index just before the first zero cell, counted across rows
					// in order. For example, rows of 3 and 4 with the first zero at row 1, col 2
					// give 3 + 2 - 1 = 4. A zero in the very first cell returns -1, and a grid
					// with no zeros returns the total cell count minus one.
					return total + col - 1;
				}
			}

			total += this.grid[row].length;
		}

		return total - 1;
	}

	public final int insertKeyedText(char[] text, int key) {
		int idx = 0;

		// highScores is kept in descending order. A new key goes in front of the first score
		// strictly lower than it, so ties keep their older entry first. The last entry drops off
		// the end, and the method returns a 1-based rank, or -1 if the key does not place.
		while (idx < this.highScores.length) {
			if (key <= this.highScores[idx]) {
				idx++;
				continue;
			}

			// keyNames and highScores shift in step so names stay paired with their scores. The
			// copy length drops the last element, which keeps the arrays the same size.
			System.arraycopy(this.keyNames, idx, this.keyNames, idx + 1, this.keyNames.length - idx - 1);
			System.arraycopy(this.highScores, idx, this.highScores, idx + 1, this.highScores.length - idx - 1);
			this.keyNames[idx] = text;
			this.highScores[idx] = key;
			return idx + 1;
		}

		return -1;
	}

	public final char[][] splitText(char[] text, char[][] lines, boolean wide) {
		if (wide) {
			// A wide split wraps to the full screen width; otherwise it wraps to bonusValues[2].
			return this.instance.wrapText(this.activeMenu, text, Layout.screenWidth, lines);
		}

		return this.instance.wrapText(this.activeMenu, text, this.bonusValues[2], lines);
	}

	public final void queueText(int kind, int first, char[] text, char[][] lines, int second) {
		char[][] split = this.instance.splitText(text, lines, false);
		if (this.eventQueue == null) {
			this.eventQueue = new Vector(2);
		}

		// Each queued entry takes two elements, the split lines followed by an int pair {first,
		// second}, so readers must consume elements in pairs. kind is not stored.
		this.eventQueue.addElement(split);
		this.eventQueue.addElement(new int[] { first, second });
	}

	public final void setImageAt(int index, String path) {
		Image image = null;
		if (path != null) {
			image = Sprite.loadImage(path);
		}

		// A null path clears the slot; index must be below 8, the size of images.
		this.images[index] = image;
	}

	public final void drawTitleBar(Graphics graphics, char[] left, char[] right) {
		int textWidth = this.activeMenu.getWidth();
		// The text sits at the bottom edge, one sprite height above the screen bottom; the
		// right-hand text is right-aligned one pixel in from the edge.
		int y = Layout.screenHeight - textWidth;
		graphics.setColor(16777215);
		if (left != null) {
			this.activeMenu.drawCharsAt(graphics, left, 1, y, 20);
		}

		if (right != null) {
			this.activeMenu.drawCharsAt(graphics, right, Layout.screenWidth - this.measureText(right) - 1, y, 20);
		}
	}

	public final void drawLabel(Graphics graphics, char[] text, int y) {
		int width = this.measureText(text);
		graphics.setColor(16755743);
		// The rounded box is centred horizontally and sized to the text plus padding on both
		// sides; anchor 3 centres the text on the screen midline.
		graphics.fillRoundRect(Layout.screenWidth / 2 - width / 2 - Layout.labelPadding, y,
				width + 2 * Layout.labelPadding, Layout.labelHeight, Layout.labelPadding, Layout.labelArc);
		graphics.setColor(16777215);
		this.activeMenu.drawCharsAt(graphics, text, Layout.screenWidth / 2,
				y + (Layout.labelTextTop - Layout.labelTextShift), 3);
	}

	public final void setPendingMode(int mode, int frame) {
		this.code = mode;
		this.frameCount = frame;
		this.setState(21);
	}

	public final void setMessage(String text, int offset) {
		this.offset = offset;
		// text must not be null; toCharArray would throw before the state changes.
		this.hint = text.toCharArray();
		this.setState(27);
	}

	public final void showPrompt(String text) {
		this.currentText = this.codeChars;
		this.setSelection(-1);
		this.isCompleteFor(-1);
		this.hint = text.toCharArray();
		this.setState(29);
		this.demoDone = false;
	}

	public final void showInput(String text) {
		this.currentText = text.toCharArray();
		this.setSelection(-1);
		this.isCompleteFor(-1);
		this.setState(23);
	}

	public final void setWidget(Sprite widget) {
		this.activeFont = widget;
		this.setState(this.widgetState());
	}

	public final void setSoundEnabled(boolean enabled) {
		this.alternate = enabled;
		// Turning alternate off immediately replays the current sound through resumePending.
		if (!this.alternate) {
			this.resumePending();
		}
	}

	public final void selectText(int index) {
		this.savedFontIndex = index;
		if (index != -1) {
			// each entry in langPath is "/text_" + two-letter code + ".utf8"
			String langCode = this.langPath.substring(
					index * this.scrollOffset + "/text_".length(),
					index * this.scrollOffset + "/text_".length() + 2);

			Sprite.setMidlet(MidletHolder.get(), langCode);
		}
	}

	private void reopenNavigator() {
		if (this.checksum != -1) {
			this.navigator.open(this.checksum, "", this);
		}
	}

	public static void createInfoMenu() {
		if (bannerSkin == null) {
			bannerSkin = Sprite.loadSheet("?04?", "?05?", null, null, false, false, -1);
		}
	}

	public static void ensureOptionsMenu(boolean flag) {
		if (mainMenu == null) {
			boolean invert;

			// The invert argument is the opposite of flag. A sheet loads only once, and later
			// calls keep the first sheet whatever flag they pass.
			if (flag) {
				invert = false;
			} else {
				invert = true;
			}

			mainMenu = Sprite.loadSheet("?10?", "?11?,?12?", null, null, invert, false, -1);
		}
	}

	public static void ensureMainMenu(boolean flag) {
		if (confirmMenu == null) {
			boolean invert;

			if (flag) {
				invert = false;
			} else {
				invert = true;
			}

			confirmMenu = Sprite.loadSheet(
					"?06?",
					"?07?,?08?,?09?,?010?,?011?,?012?",
					null,
					null,
					invert,
					false,
					-1);
		}
	}

	// 20.12 fixed-point ratio; -4096 when there is nothing to measure
	public final int computeProgress() {
		if (this.inactiveTicks != 0) {
			// The result is (ticks - baseWidth) / ticks in 20.12 fixed point (4096 = 1.0). For
			// example, ticks 200 and baseWidth 50 give 3072, i.e. 0.75. Shifting both values left
			// by 12 limits them to about 2^19 before an int overflows.
			int progress = Layout.fixedDiv((this.inactiveTicks - this.baseWidth) << 12, this.inactiveTicks << 12);

			if (0 != 0) {
				if (0 == 0) {
					return 0 + Layout.fixedMul(4096 - 0, progress);
				}

				return 0;
			}

			return progress;
		}

		return -4096;
	}

	public final boolean isCompleteFor(int index) {
		if (this.isDemoRunning() && this.demoDone) {
			return true;
		}

		return this.isComplete(index);
	}

	public final int countKeys() {
		int index;

		// Counts names from the front, up to 5, stopping at the first null. This means keyNames
		// needs at least 5 entries unless a null appears earlier.
		for (index = 0; index < 5 && this.keyNames[index] != null; index++) {
		}

		return index;
	}

	public final Sprite buildMenu(int menuId, Object obj1, int arg1, Object obj2, int arg2) {
		int k = 0;
		this.addHeader(menuId, -8, getText(128), arg1, arg2, obj1, obj2);

		int total = this.countKeys();
		for (; k < total; k++) {
			this.queueText(menuId, k + 1, this.resolveText(k + 1, this.keyNames[k], this.highScores[k]),
					(char[][]) null, -1);
		}

		return this.buildTable();
	}

	public final char[] formatInfo(int key, char[][] table, int slot) {
		char[] entry = null;

		// indexBuffer holds pairs, and the first value of pair `slot` is the base key that
		// table[0] corresponds to. A key outside the table, a null entry or an empty entry all
		// produce the "!MTF!" marker instead of null, so callers never get null.
		if (slot * 2 < this.indexBuffer.length) {
			int idx = key - this.indexBuffer[slot * 2];
			if (idx >= 0 && idx < table.length) {
				entry = table[idx];
				if (entry != null && entry.length == 0) {
					entry = null;
				}
			}
		}

		if (entry == null) {
			return "!MTF!".toCharArray();
		}
		return entry;
	}

	public final void resumePending() {
		if (this.appMode != null) {
			// playSound is called while holding the appMode monitor, so it cannot interleave with
			// other code that locks the same object. When appMode is null, nothing is replayed.
			synchronized (this.appMode) {
				if (this.currentSound != -1) {
					this.playSound(this.currentSound);
				}

				return;
			}
		}
	}

	public final synchronized void stopPlayer() {
		try {
			this.musicPlayer.stop();
		} catch (Exception ex) {
		}

		// A pauseState of 2 is never lowered to 1 here, and nothing changes once running is false.
		// A failure to stop the player is swallowed, so the state still updates.
		if (this.running && this.pauseState != 2) {
			this.pauseState = 1;
		}
	}

	public final void restart() {
		// Failures while releasing resources, resuming sound or resetting progress are swallowed,
		// so the state always ends at 3.
		instance.logoImage = null;

		try {
			releaseResources(1);
			this.resumePending();
			resetProgress(0, 1);
		} catch (Exception ex) {
		}

		this.setState(3);
	}

	public final void setPendingList(Vector list) {
		int cmd;

		if (!list.isEmpty()) {
			// A non-empty list is stored in the static entries field and moves to state 37; an
			// empty list moves to state 36 and leaves entries as it was.
			cmd = 37;
			entries = list;
		} else {
			cmd = 36;
		}

		this.setState(cmd);
	}

	public static void initScreenMetrics() {
		// Bit 0x40 in currentPage means the menu metrics need recomputing. Clearing it first makes
		// the recomputation run once per request, and menuSpacing never drops below 4 pixels.
		if ((currentPage & 0x40) != 0) {
			currentPage &= ~0x40;
			Layout.menuWidth = scaleWidth(124);
			Layout.menuSpacing = Math.max(scaleHeight(8), 4);
			Layout.menuLeft = (Layout.screenWidth - Layout.menuWidth) / 2;
			Layout.menuTop = scaleHeight(201);
		}
	}

	public static void launchUrl(String url) {
		try {
			((MIDlet) MidletHolder.get()).platformRequest(url);
			// destroyApp runs only if platformRequest did not throw; any failure in either call is
			// swallowed, leaving the app running.
			MidletHolder.get().destroyApp(true);
		} catch (Exception ex) {
		}
	}

	public static int measureText(char[] text) {
		return instance.activeMenu.measureText(text);
	}

	// scales a value designed for a 176x220 screen
	public static final int scaleHeight(int value) {
		// Rounds to the nearest value: adding half the design size (110 or 88) before dividing
		// makes the division round rather than truncate. On a 240x320 screen, scaleHeight(201) =
		// (64320 + 110) / 220 = 292.
		return (value * Layout.screenHeight + 110) / 220;
	}

	public static final int scaleWidth(int value) {
		return (value * Layout.screenWidth + 88) / 176;
	}

	public static final int scaleWidthAlt(int value) {
		return (value * Layout.screenWidth + 88) / 176;
	}

	public final int getCurrentSlotA() {
		int index = this.activeRow * 8 + 0;
		return this.shortTable[index];
	}

	public final int getCurrentSlotB() {
		return this.shortTable[this.activeRow * 8 + 1];
	}

	public final int getEntryField8() {
		return animTable[this.bestTime * 14 + 8];
	}

	public final int getEntryField6() {
		return animTable[this.bestTime * 14 + 6];
	}

	public final int getEntryField11() {
		return animTable[this.bestTime * 14 + 11];
	}

	public final int getEntryField7() {
		return animTable[this.bestTime * 14 + 7];
	}

	public final int getEntryField4() {
		return animTable[this.bestTime * 14 + 4];
	}

	public final int getEntryField2() {
		return animTable[this.bestTime * 14 + 2];
	}

	public final int getEntryField3() {
		return animTable[this.bestTime * 14 + 3];
	}

	public final int getEntryField5() {
		return animTable[this.bestTime * 14 + 5];
	}

	public final int getEntryTimeMillis() {
		// Field 13 of each 14-short animTable entry is in seconds and is converted to milliseconds
		// here.
		return animTable[this.bestTime * 14 + 13] * 1000;
	}

	public final void resetNavigator() {
		this.navigator.dispose();
		this.navigator = new Navigator();
	}

	public final void initBuffers() {
		this.flagsA = new int[23];
		this.counters = new int[23];
		this.activeKey = new Object();
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
			boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
			boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
			boolean flag19, boolean flag20, boolean flag21, boolean flag22) {
		// Each constructor forwards to the next in a fixed chain, and each link adds its own
		// fields after that call returns. Fields set near the root of the chain (full-screen mode,
		// pauseState, frameTable) are therefore in place before the fields set here, and
		// initBuffers must run before the resource loads that follow it.
		this(false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false);
		this.pendingCommand = -1;
		this.animX = 0;
		this.commandList = new Vector();
		this.lock = new Object();
		this.labels = new char[3][];
		this.initBuffers();
		this.loadResource("#2005");
		this.loadResource("#2006");
		this.running = true;
	}

	public GameScreen(boolean flag1) {
		this(false, false, false, false);
		this.columnCount = 0;
		this.bonusValues = Layout.createBonusValues();
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
			boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12) {
		this(false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false);
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
			boolean flag7, boolean flag8) {
		this(false, false, false, false, false, false, false, false, false, false, false, false);
		// Each entry in langPath is a fixed-width "/text_xx.utf8" record: 6 + 2 + 5 = 13
		// characters. selectText uses this width as its stride.
		this.scrollOffset = "/text_".length() + 2 + ".utf8".length();
		this.csvRow = "";
		this.langPath = "";
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
			boolean flag7) {
		this(false, false, false, false, false, false, false, false);
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
		this(false, false, false, false, false, false);
		this.frameTable = new short[] { 0, 0, 9, 6, 3, 0 };
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
			boolean flag7, boolean flag8, boolean flag9) {
		this(false, false, false, false, false, false, false, false, false, false, false,
				false, false);
		this.cellColors = new short[] { 4, 5, 5, 6, 5 };
		this.focus = -1;
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
			boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
			boolean flag13, boolean flag14, boolean flag15) {
		this(false, false, false, false, false, false, false, false, false);
		this.slots = new short[9][2];
		this.byteBuffer = new byte[69];
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
			boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
			boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
			boolean flag19, boolean flag20, boolean flag21) {
		this(false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false);
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
			boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
			boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
			boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
			boolean flag25, boolean flag26, boolean flag27) {
		this(false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false);
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
			boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
			boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
			boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
			boolean flag25) {
		this(false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false);
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
			boolean flag7, boolean flag8, boolean flag9, boolean flag10) {
		this(false, false, false, false, false, false, false, false, false, false, false);
		this.images = new Object[8];
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
			boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
			boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
			boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
			boolean flag25, boolean flag26, boolean flag27, boolean flag28) {
		this(false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false);
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
			boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
			boolean flag13) {
		this(false, false, false, false, false, false, false, false, false, false);
	}

	public GameScreen(boolean flag1, boolean flag2) {
		this(false);
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
			boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
			boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
			boolean flag19, boolean flag20) {
		// GameCanvas(false) keeps the normal keyPressed/keyReleased callbacks, which markKey
		// relies on; setting full-screen mode here makes it take effect before any other link in
		// the chain runs.
		super(false);
		((Canvas) this).setFullScreenMode(true);
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
			boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
			boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17) {
		this(false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false);
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
			boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
			boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
			boolean flag19) {
		this(false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false,
				false, false, false);
		this.pauseState = 0;
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
			boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
			boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
			boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24) {
		this(false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false);
		this.debugMode = false;
	}

	@Override
	public final void keyReleased(int key) {
		this.markKey(key, 2);
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3) {
		this(false, false);
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
			boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11) {
		this(false, false, false, false, false, false, false, false, false, false, false, false,
				false, false);
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
			boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
			boolean flag13, boolean flag14, boolean flag15, boolean flag16) {
		this(false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false,
				false, false, false, false);
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
			boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
			boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
			boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
			boolean flag25, boolean flag26) {
		this(false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false);
	}

	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
			boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
			boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18) {
		this(false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false, false, false);
	}

	public final void requestCommand(String name) {
		// A focusCol of -1 means no column is pending: the name becomes the hint and the state
		// switches to 45. Otherwise the pending column is consumed (reset to -1) and passed to the
		// navigator through checksum.
		if (this.focusCol == -1) {
			this.checksum = -1;
			this.hint = null;

			char[] chars;
			if (name == null) {
				chars = null;
			} else {
				chars = name.toCharArray();
			}

			this.hint = chars;

			if (!this.getModeName().equals("SPR")) {
			}

			this.setState(45);
		} else {
			this.checksum = this.focusCol;
			this.focusCol = -1;
			this.navigator.openWith(this.checksum, "", null, this);
		}
	}

	public static byte[] readRecordStore(String name) {
		RecordStore store;
		Exception failure;

		try {
			store = RecordStore.openRecordStore(name, false);
		} catch (Exception ex) {
			failure = ex;
			return null;
		}

		byte[] record;

		try {
			// Only record id 1 is read: each store holds a single record. Any failure closes the
			// store where possible and returns null, so null means both "missing" and
			// "unreadable".
			record = store.getRecord(1);
		}
		catch (Throwable t) {
			try {
				store.closeRecordStore();
				throw t;
			} catch (Exception ex) {
				failure = ex;
			}

			return null;
		}

		try {
			store.closeRecordStore();
			return record;
		} catch (Exception ex) {
			failure = ex;
		}

		return null;
	}

	public static boolean writeRecordStore(byte[] data, String name) {
		RecordStore store;
		Exception failure;

		try {
			try {
				// The store is deleted first and then recreated, so it is normally empty and
				// addRecord creates record 1; setRecord covers the case where the delete failed
				// and the old record is still there. A deletion error is ignored on purpose,
				// because the store may not exist.
				RecordStore.deleteRecordStore(name);
			} catch (Exception ex) {
			}

			store = RecordStore.openRecordStore(name, true);
		} catch (Exception ex) {
			failure = ex;
			return false;
		}

		try {
			if (store.getNumRecords() != 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
		}
		catch (Throwable t) {
			try {
				store.closeRecordStore();
				throw t;
			} catch (Exception ex) {
				failure = ex;
			}

			return false;
		}

		try {
			store.closeRecordStore();
			return true;
		} catch (Exception ex) {
			failure = ex;
		}

		return false;
	}

	// width: 0 = byte, 1 = short, else int in the stream; type: 0 = byte[], 1 = short[], else int[]
	public static Object readArray(DataInputStream stream, int width, int type) {
		try {
			// The element count is a signed short read ahead of the data. A negative count makes
			// the array allocation throw, and that, a truncated stream or any other error yields
			// null. Values wider than the target type are truncated by the casts.
			short count = stream.readShort();
			Object array;

			if (type != 0) {
				if (type != 1) {
					array = new int[count];
				} else {
					array = new short[count];
				}
			} else {
				array = new byte[count];
			}

			for (int index = 0; index < count; index++) {
				int value;

				if (width != 0) {
					if (width == 1) {
						value = stream.readShort();
					} else {
						value = stream.readInt();
					}
				} else {
					value = stream.readByte();
				}

				if (type != 0) {
					if (type != 1) {
						((int[]) (int[]) array)[index] = value;
					} else {
						((short[]) (short[]) array)[index] = (short) value;
					}
				} else {
					((byte[]) (byte[]) array)[index] = (byte) value;
				}
			}

			return array;
		} catch (Exception ex) {
		}

		return null;
	}

	// maps a key code to a key slot and records its state
	private void markKey(int key, int mask) {
		int slot;

		// Digit keys '0'..'9' (codes 48..57) map straight to slots 0..9; the negative codes and
		// '*' (42) and '#' (35) map to fixed slots, and any other key gets -1 and is ignored.
		// Slots run up to 22, which matches the 23-entry flag arrays.
		if (key >= 48 && key <= 57) {
			slot = key - 48;
		} else {
			switch (key) {
				case -11:
					slot = 20;
					break;
				case -8:
					slot = 19;
					break;
				case -7:
					slot = 22;
					break;
				case -6:
					slot = 21;
					break;
				case -5:
					slot = 14;
					break;
				case -4:
					slot = 18;
					break;
				case -3:
					slot = 17;
					break;
				case -2:
					slot = 16;
					break;
				case -1:
					slot = 15;
					break;
				case 35:
					slot = 11;
					break;
				case 42:
					slot = 10;
					break;
				default:
					slot = -1;
					break;
			}
		}

		// Key callbacks and the game loop run on different threads, so every flag write goes
		// through the activeKey monitor; activeKey must be created in initBuffers before the first
		// key event arrives.
		synchronized (this.activeKey) {
			if (slot != -1) {
				int[] flags;

				// A mask of 1 replaces the slot's flags outright; any other mask is ORed into what
				// is already there, so a release (2) keeps earlier bits set until something writes
				// 1 again.
				if (mask != 1) {
					flags = this.flagsA;
					mask |= flags[slot];
				} else {
					flags = this.flagsA;
				}

				flags[slot] = mask;
			}
		}
	}

}
