package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    private volatile int pauseState;
    public volatile boolean running;
    private Object lock;
    public short[][] frameTables;
    public int frameCount;
    private static int globalState;
    public static Sprite mainMenu;
    public static Sprite cursorSkin;
    public static Sprite iconSprite;
    public static Sprite confirmMenu;
    public static Sprite arrowIcons;
    public static Sprite gridIcons;
    public static Sprite bannerSkin;
    public static Sprite buttonSprite;
    public static Sprite panelSprite;
    public static Sprite smallFont;
    public static Sprite titleFont;
    public static Sprite exitMenu;
    public static GameScreen instance;
    public static short[] cellIcons;
    public static Vector pendingItems = null;
    public static int selectedIndex;
    public static Object firstSlot;
    public static Object secondSlot;
    public static Object thirdSlot;
    public static Object fourthSlot;
    public static Object fifthSlot;
    public static Object sixthSlot;
    public static Object seventhSlot;
    public static Object eighthSlot;
    public static Object ninthSlot;
    public static Object tenthSlot;
    public static Object eleventhSlot;
    public static Object twelfthSlot;
    // Dirty bits of the layouts that still have to be recomputed.
    public static int currentPage;
    public static short[] animTable;
    // Scroll frame stack, eight shorts per frame:
    // 0 position, 1 step, 2 limit, 3 divisor, 4 count, 5 previous position, 6 mode, 7 paged.
    private short[] shortTable;
    private Thread thread;
    private Object[] images;
    private long lastTime;
    private byte[] rawData;
    private int loadStep;
    private boolean loaded;
    private int[] keyStates;
    private Object pendingObject;
    private Sprite activeSprite;
    private String langPath;
    private int keyCode;
    private long startTime;
    private boolean paintPending;
    private int[] bonusValues;
    private String statusText;
    private int checksum;
    private char[][] answerLines;
    private int[] scores;
    private long pressTime;
    private Object cachedFirst;
    private boolean debugMode;
    private int depth;
    private Vector touchPoints;
    private Object cachedSecond;
    private int endTime;
    private short[] iconIds;
    private StringBuffer textBuffer;
    private int focusCol;
    private Vector events;
    private int idleTimer;
    private int hudHeight;
    private int cameraX;
    private int cameraY;
    private int scrollTargetY;
    private int totalHeight;
    // Index of the topmost scroll frame, -1 when the stack is empty.
    private int activeRow;
    private int levelIndex;
    private int flashStart;
    private int animCode;
    private int[] rowOffsets;
    private int lastShowRow;
    private int lastCheckY;
    private int currentOffset;
    private int[] colorTable;
    private int dragX;
    private int dragY;
    private int contentY;
    public int level;
    public char[][] textBank;
    public Image backgroundImage;
    public boolean gameOver;
    public int code;
    public boolean firstRun;
    public char[][] menuLabels;
    public short[] menuCodes;
    public int[][] gridValues;
    public int count;
    public char[][] extraTexts;
    public Layout layout;
    public int currentStep;
    public int animFrame;
    public int focus;
    public char[] hint;
    public Image background;
    public short[] cellColors;
    public boolean demoDone;
    public String[] labels;
    public int cursor;
    public int currentCommand;
    public int pressState;
    public int[] bonusTable;
    public int itemCount;
    public int selection;
    public int[] itemValues;
    public char[][] titleLines;
    public int titleIndex;
    public char[][] altTextBank;
    public Image maskImage;
    public boolean finished;
    public int touchPointX;
    public int touchPointY;
    public char[][] bodyLines;
    public char[][] footerLines;
    public int codePreviewLen;
    public Sprite headerFont;
    public int lastPointerEventX;
    public int lastPointerEventY;
    public Sprite footerFont;
    public int pointerDownHomeIdx;
    public int sumTouch;
    public int savedFontIndex;
    public char[][] dialogLines;
    public char[] headerText;
    public char[] currentText;
    public char[] dialogTitle;
    public Object pendingImage;
    public Object pendingSound;
    public Sprite dialogFont;
    public byte[][] dataChunks;
    public String[] resourceNames;
    public Player player;
    public Object playerState;
    public boolean soundOn;
    public int volume;
    public int soundIndex;
    public boolean hasFocus;
    public Sprite textFont;
    public boolean alternate;
    public boolean active;
    public int scoreValue;
    public int textBankIndex;
    public char[] scoreText;
    public boolean isPressing;
    public GameEngine engine;
    public char[] levelText;
    public int bestScore;

    static {
        globalState = 0;
    }

    // Moves the position of the topmost scroll frame according to the pressed keys.
    public final void updateFrame()
    {
        // -1 means no frame is pushed, so key presses are ignored.
        if(activeRow != -1)
        {
            int offset = activeRow * 8;
            boolean left = shortTable[offset + 6] == 1;
            short cur = shortTable[offset + 0];
            int label = shortTable[offset + 2];
            short prev = shortTable[offset + 5];
            short lower = shortTable[offset + 4];
            short highstep = shortTable[offset + 1];
            boolean flag = shortTable[offset + 7] == 1;
            // Mode 1 frames use keys 17/18, others 15/16, as decrement/increment.
            int speedup = !left ? 16 : 18;

            short last = cur;
            short next;
            if(isFlagSet(speedup))
            {
                // Any handled key clears the selection so it is recomputed for the new position.
                selectedIndex = -1;
                // Single steps stop at the limit (size minus step), so the last visible window
                // stays full.
                next = cur < label ? (short)Math.min(cur + 1, label) : cur;
            } else
            {
                int lowerkey = !left ? 15 : 17;
                if(isFlagSet(lowerkey))
                {
                    selectedIndex = -1;
                    next = (short)Math.max(cur - 1, 0);
                } else
                if(!flag || !isFlagSet(14))
                {
                    next = cur;
                    last = prev;
                } else
                {
                    selectedIndex = -1;
                    // Paged jump of one step, allowed only while a full step still fits below
                    // size; capped at size - 1.
                    next = cur < lower - highstep ? (short)Math.min(cur + highstep, lower - 1) : cur;
                }
            }
            shortTable[offset + 5] = last;
            shortTable[offset + 0] = next;
        }
    }

	// Pushes a new scroll frame onto the stack, which holds at most five frames.
	public final void pushFrame(int span, int size, int divisor, int mode, boolean paged)
	{
		// A push past the fifth frame overwrites the top frame instead of growing the stack.
		activeRow = Math.min(activeRow + 1, 4);
		int base = activeRow * 8;
		if(divisor != 0)
		{
			// Step is span / divisor; span 120, divisor 20, size 30 give step 6 and limit 24.
			short step = (short)(span / divisor);
			shortTable[base + 1] = step;
			shortTable[base + 2] = (short)(size - step);
		} else
		{
			// Divisor 0 means no scrolling: step and limit are both 0.
			shortTable[base + 2] = 0;
			shortTable[base + 1] = 0;
		}
		shortTable[base + 3] = (short)divisor;
		shortTable[base + 4] = (short)size;
		shortTable[base + 0] = 0;
		shortTable[base + 5] = 0;
		shortTable[base + 7] = (short)(!paged ? 0 : 1);
		shortTable[base + 6] = (short)mode;
	}

    public static int drawTextLines(Graphics g, Sprite font, char[][] lines, int x, int y, int width, int start, int maxLines, int flags)
    {
      // Draws at most maxLines lines starting at start; font.getWidth() serves as the line height
      // here.
      int count = Math.min(lines.length - start, maxLines);
      int anchor = 0;
      // Flag 1 centres on the box, flag 8 right-aligns; both adjust x and the anchor sent to
      // drawCharsAt.
      if((flags & 1) != 0)
      {
        x += width / 2;
        anchor = 1;
      }
      if((flags & 8) != 0)
      {
        anchor |= 8;
        x += width;
      }
      // Flag 2 centres the block vertically around y; flag 0x20 makes y the bottom of the block.
      if((flags & 2) != 0)
        y -= font.getHeight() + (count * font.getWidth() - font.getHeight()) / 2;
      if((flags & 0x20) != 0)
        y -= count * font.getWidth();
      for(int i = 0; i < count; i++)
      {
        font.drawCharsAt(g, lines[i + start], x, y, anchor | 0x10);
        y += font.getWidth();
      }
      // Returns the y below the last line, so callers can stack further text.
      return y;
    }

		// Replaces the $0..$9 placeholders with args, then breaks the text into lines
		// no wider than width; soft hyphens and 0x82 only mark possible break points.
		public final char[][] wrapText(Sprite sFont, char[] text, int width, char[][] args)
		{
			// Placeholder substitution runs only when args is non-empty; otherwise the text goes
			// to line breaking unchanged.
			if (args != null && args.length > 0) {
				int protectedLen = text.length;
				StringBuffer sb = new StringBuffer();
				boolean isEscaped = false;
				int start = 0;
				for (int i = 0; i < protectedLen; i++) {
					char ch = text[i];
					if (ch != '$') {
						// A digit after '$' picks an argument only when its index is below
						// args.length; "$7" with three args stays in the text as written.
						if(isEscaped && ch >= '0' && ch <= '9' && (ch - 0x30) < args.length) {
							// The copy stops one char before the digit so the '$' itself is
							// dropped; for "ab$1c" with start 0 and i 3 this copies "ab".
							int copyLen = i - 1 - start;
							if(text.length != 0)
								sb.append(text, start, copyLen);
							char arg[] = args[ch - 0x30];
							if(arg.length != 0)
								sb.append(arg, 0, arg.length);
							isEscaped = false;
							start = i + 1;
						}
					} else {
						isEscaped = true;
					}
				}

				// Copies the tail after the last substitution, so text without any placeholder
				// comes back unchanged in content.
				int copyLen = protectedLen - start;
				if(text.length != 0)
					sb.append(text, start, copyLen);
				text = new char[sb.length()];
				if(sb.length() != 0)
					sb.getChars(0, sb.length(), text, 0);
			}
	        int len = text.length;
	        Vector ret = new Vector(10);

	        if(text.length != 0) {
	        int startIdx = 0;
	        int breakIdx = 0;
	        int startJ = 0;
	        StringBuffer sb = new StringBuffer();
	        for (int i = 0; i < len; i++) {
	            char ch = text[i];
	            boolean endLine = false;
	            // Newlines, 0x82 and soft hyphens never reach the line buffer; they only steer
	            // where a line may end.
	            if (ch != '\n' && ch != '\u0082' && ch != '\u0082' && ch != '\u00ad') {
		        	sb.append(ch);
			    }

	            // A line is checked for width only at a space, a newline or the last char, so word
	            // boundaries are the normal break points.
	            if (ch == ' ' || i == len - 1 || ch == '\n') {
		   	        int copyLen = sb.length();
		        	// The trailing space just appended is left out of the measured width.
		        	if (ch == ' ')
		        		copyLen--;
	            	char[] line = new char[copyLen];
		    		if(copyLen != 0)
		    			sb.getChars(0, copyLen, line, 0);

	            	if (sFont.measureRange(line, 0, copyLen) > width) {
	                    // breakIdx 0 means no earlier fitting break on this line, so the overlong
	                    // word itself has to be split.
	                    if (breakIdx == 0) {
	                        int lastWhiteSpaceLen = 0;
	                        boolean wordSplit = false;
	                        // Walks back from i through the current word, counting visible chars,
	                        // to find a soft hyphen or 0x82 where the head still fits.
	                        for (int j = 0; j < i - startIdx - breakIdx; j++) {
	                            if (text[i - j] != '\u0082' && text[i - j] != '\u0082' && text[i - j] != '\u00ad') {
	                                lastWhiteSpaceLen++;
	                            } else if (text[i - j] == '\u00ad') {
	                                char[] hyphen = {'-'};
	                                // A soft hyphen is used only if the head plus a drawn '-' fits
	                                // within width; the '-' appears only at a taken break.
	                                if (width - sFont.measureRange(hyphen, 0, hyphen.length) >= sFont.measureRange(line, 0, sb.length() - lastWhiteSpaceLen)) {
	                                    sb.delete(sb.length() - lastWhiteSpaceLen, sb.length());
	                                    // Rewinding i makes the loop resume right after the chosen
	                                    // break point on the next line.
	                                    i -= j;
	                                    wordSplit = true;
	                                    sb.append('-');
	                                    break;
	                                }
	                            } else if (sFont.measureRange(line, 0, sb.length() - lastWhiteSpaceLen) <= width) {
	                                wordSplit = true;
	                                i -= j;
	                                sb.delete(sb.length() - lastWhiteSpaceLen, sb.length());
	                                break;
	                            }
	                        }
	                        // Without a usable break mark the word is cut at the first char that
	                        // overflows, with no hyphen.
	                        if (!wordSplit) {
	                            for (int j = breakIdx; j < sb.length() - startJ - 1; j++) {
	                                if (sFont.measureRange(line, 0, j) > width) {
	                                    sb.delete(j - 1, i - startIdx + 1);
	                                    i = startIdx + (j - 1) - 1;
	                                }
	                            }
	                        }
	                    } else {
	                        // An earlier space fit, so the buffer is cut back to that break and
	                        // scanning resumes after it.
	                        sb.delete(startJ, sb.length());
	                        i = breakIdx;
	                    }
	                    endLine = true;
	                } else if (i != len - 1 && ch != '\n') {
	                    // This space still fits; it becomes the fallback break and startJ marks
	                    // the buffer length before it.
	                    breakIdx = i;
	                    startJ = sb.length() - 1;
	                } else {
	                    endLine = true;
	                }
	            }
	            if (endLine) {
	                int copyLen = sb.length();
	                char[] line = new char[copyLen];
	                if (copyLen != 0)
	                    sb.getChars(0, copyLen, line, 0);
	                startJ = 0;
	                startIdx = i + 1;
	                sb = new StringBuffer();
	                ret.addElement(line);
	                breakIdx = 0;
	            }
	        }
	        } else {
	            ret.addElement(text);
	        }
	        char[][] lines = new char[ret.size()][];
	        for (int i = 0; i < ret.size(); i++) {
	            lines[i] = (char[])ret.elementAt(i);
	        }
	        return lines;
	    }

	// Returns the width of the widest text among the (text id, source) pairs in items;
	// args optionally holds placeholder values for each pair.
	public static int measureItems(short[] items, char[][][] args) {
		int widest = 0;
		int savedIndex = instance.textBankIndex;
		char[][] savedBank = instance.textBank;
		char[][] savedAltBank = instance.altTextBank;
		char[][] savedExtra = instance.extraTexts;
		Sprite font = instance.textFont;
		int length = items.length;
		try {
			for (int i = 0; i < length; i += 2) {
				int itemWidth = 0;
				// Negative text ids count as width 0, which allows empty slots in the list.
				if (items[i] >= 0) {
					char[] text;
					// The second short picks the source: 0 loadText, 1 loadExtraText, anything
					// else resolveText on extraTexts.
					if (items[i + 1] != 0) {
						if (items[i + 1] != 1) {
							text = instance.resolveText(items[i], instance.extraTexts, 2);
						} else {
							text = loadExtraText(items[i]);
						}
					} else {
						text = loadText(items[i]);
					}
					if (args != null && args[i / 2] != null) {
						// Only the first wrapped line is measured, with the full screen width as
						// wrap limit.
						text = instance.wrapText(font, text, Layout.screenWidth, args[i / 2])[0];
					}
					itemWidth = font.measureChars(text);
				}
				widest = Math.max(widest, itemWidth);
			}
		} catch (Exception ex) {}
		// measureItems may switch text banks while loading, so the caller's bank and index are put
		// back.
		instance.selectText(savedIndex);
		instance.textBank = savedBank;
		instance.altTextBank = savedAltBank;
		instance.extraTexts = savedExtra;
		return widest;
	}

	public static void layoutMainMenu() {
		// Each layout is recomputed only while its dirty bit in currentPage is set, and the bit is
		// cleared first.
		if ((currentPage & 2) != 0) {
			currentPage &= ~2;
			Sprite f = exitMenu;
			Sprite activeMenu1 = instance.textFont;

			// computes the offsets of title and menu items
			arrowIcons.getFrameRect(0, null);
			int[] tileRect = gridIcons.getFrameRect(0, null);
			int screen = Layout.currentScreen;
			Layout.tileWidth = tileRect[2]; // width
			Layout.tileHeight = tileRect[3]; // height
			Layout.tileGapX = scaleWidth(4); // horizontal body space
			Layout.tileGapY = scaleHeight(4); // vertical body space
			Layout.gridWidth = scaleWidth(152); // width
			// Three tiles with two gaps form one row; a grid narrower than that is widened with a
			// small margin.
			int rowWidth = 3 * tileRect[2] + 2 * Layout.tileGapX;
			if (Layout.gridWidth < rowWidth)
				Layout.gridWidth = rowWidth + 2 * scaleWidth(2);
			Layout.gridX = (Layout.screenWidth - Layout.gridWidth) / 2; // x
			int n2 = scaleHeight(6); // vertical margin
			int offset_title = Layout.titleBarHeight + n2;
			int n4 = Layout.contentBottom - n2 / 2;
			Layout.gridY = offset_title; // y
			Layout.gridHeight = n4 - Layout.gridY; // height
			// If three rows plus the font heights overflow the grid height, the vertical gap
			// shrinks to one pixel.
			if ((Layout.tileHeight + Layout.tileGapY) * 3
					- (f.getWidth() + f.getWidth() + activeMenu1
							.getWidth() + activeMenu1.getWidth()) > Layout.gridHeight)
				Layout.tileGapY = 1;
			Layout.firstTileX = (Layout.screenWidth - rowWidth) / 2 + Layout.tileWidth / 2;
			Layout.firstTileY = Layout.gridY + scaleHeight(6) + Layout.tileHeight / 2;
		}
	}

	public static void layoutScoreBoard() {
		if ((currentPage & 4) != 0) {
			currentPage &= ~4;
			int n2 = Layout.contentBottom;
			Layout.setFont(mainMenu);
			arrowIcons.getFrameRect(0, null);
			int n5 = arrowIcons.getFrameRect(8, null)[3];
			int[] bannerRect = bannerSkin.getFrameRect(1, null);
			int offset_title = Layout.titleBarHeight;
			Layout.boardWidth = scaleWidth(165);
			Layout.boardX = (Layout.screenWidth - Layout.boardWidth) / 2;
			// Keeps room above the board for the arrow icon, at least three pixels beyond its
			// height.
			int n8 = Math.max(scaleHeight(6), n5 + 3);
			Layout.boardY = offset_title + n8;
			Layout.boardHeight = n2 - n8 - Layout.boardY;
			Layout.boardTextY = Layout.boardY + scaleHeight(4);
			Layout.boardIconY = Layout.boardY + scaleHeight(4);
			Layout.boardInnerWidth = Layout.boardWidth - scaleHeight(8);
			Layout.boardTitleY = Layout.boardY + scaleHeight(4);
			Layout.boardNameY = Layout.boardTitleY + titleFont.getWidth();
			Layout.boardScoreY = Layout.boardNameY
					+ instance.textFont.getWidth();
			Layout.slotWidth = Layout.iconSize;
			Layout.slotHeight = Layout.lineGap;
			Layout.slotGap = scaleWidth(2);
			Layout.slotsX = Layout.screenWidth / 2 - 2 * (Layout.slotWidth + Layout.slotGap) - Layout.slotWidth / 2;
			Layout.summaryY = Layout.boardScoreY + Layout.slotHeight + scaleHeight(15);
			Layout.boardLabelY = Layout.boardY + scaleHeight(4);
			Layout.boardValueY = Layout.boardLabelY + titleFont.getWidth() + scaleHeight(4);
			Layout.boardArrowUpY = Layout.boardY - scaleHeight(6);
			Layout.boardArrowDownY = Layout.boardY + Layout.boardHeight + scaleHeight(6);
			Layout.boardHintY = Layout.boardY + scaleHeight(4);
			Layout.boardHintValueY = Layout.boardHintY + titleFont.getWidth() + scaleHeight(4);
			Layout.boardBannerWidth = bannerRect[2];
		}
	}

	public static void initLayout() {
		if ((currentPage & 1) != 0) {
			short[] codes = new short[28];
			currentPage &= ~1;
			codes[0] = 31;
			codes[1] = 0;
			codes[2] = 117;
			codes[3] = 1;
			codes[4] = 118;
			codes[5] = 1;
			codes[6] = 119;
			codes[7] = 1;
			codes[8] = 125;
			codes[9] = 1;
			codes[10] = 33;
			codes[11] = 0;
			codes[12] = 26;
			codes[13] = 0;
			codes[14] = 27;
			codes[15] = 0;
			codes[16] = 147;
			codes[17] = 1;
			codes[18] = 178;
			codes[19] = 1;
			codes[20] = 128;
			codes[21] = 1;
			codes[22] = 49;
			codes[23] = 0;
			codes[24] = 20;
			codes[25] = 0;
			codes[26] = 15;
			codes[27] = 0;
			short[] key = new short[22];
			key[0] = 43;
			key[1] = 0;
			key[2] = 44;
			key[3] = 0;
			key[4] = 45;
			key[5] = 0;
			key[6] = 46;
			key[7] = 0;
			key[8] = 47;
			key[9] = 0;
			key[10] = 47;
			key[11] = 0;
			key[12] = 50;
			key[13] = 0;
			key[14] = 51;
			key[15] = 0;
			key[16] = 52;
			key[17] = 0;
			key[18] = 53;
			key[19] = 0;
			key[20] = 54;
			key[21] = 0;
			Layout.setFont(mainMenu);
			// confirmMenu must be loaded before its frames are measured.
			if (confirmMenu == null)
				ensureMainMenu(false);
			confirmMenu.getFrameRect(-1, null);
			int[] headerRect = confirmMenu.getFrameRect(5, null);
			int n3 = arrowIcons.getFrameRect(1, null)[3];
			int[] arrowRect = arrowIcons.getFrameRect(7, null);
			int[] scrollRect = arrowIcons.getFrameRect(9, null);
			Layout.menuAlign = 1;
			Layout.softkeyBarHeight = n3;
			Layout.contentBottom = Layout.screenHeight - Layout.softkeyBarHeight;
			Layout.headerHeight = 0;
			Layout.headerHeight = Math.max(Layout.headerHeight, headerRect[3]);
			Layout.topBarHeight = Layout.headerHeight;
			Layout.titleBarHeight = instance.textFont.getWidth() + scaleSpacing(3);
			Layout.titleCenterY = Layout.topBarHeight + Layout.titleBarHeight / 2;
			Layout.bodyTop = Layout.topBarHeight + Layout.titleBarHeight;
			Layout.bodyHeight = Layout.screenHeight - Layout.bodyTop;
			Layout.itemPadding = scaleSpacing(8);
			Layout.itemMargin = scaleSpacing(11);
			// The list is as wide as its widest label, at least scaleWidth(130) and at most the
			// screen minus 8.
			Layout.listWidth = Math.max(measureItems(codes, null), scaleWidth(130));
			Layout.listWidth = Math.min(Layout.listWidth, Layout.screenWidth - 8);
			Layout.listHeight = scaleHeight(100);
			int n15 = Layout.bodyHeight - Layout.softkeyBarHeight;
			if (Layout.listHeight > n15 - 2 * scaleHeight(4))
				Layout.listHeight = n15 - 2 * scaleHeight(4);
			Layout.listX = (Layout.screenWidth - Layout.listWidth) / 2;
			Layout.listY = Layout.bodyTop + (n15 - Layout.listHeight) / 2;
			Layout.scrollTop = Layout.titleBarHeight + scaleHeight(4);
			Layout.scrollHeight = Layout.contentBottom - scaleHeight(4) - Layout.scrollTop;
			Layout.dialogWidth = scaleWidth(148);
			Layout.dialogHeight = scaleHeight(120);
			n15 = Layout.bodyHeight - Layout.softkeyBarHeight;
			if (Layout.dialogHeight > n15 - 2 * scaleHeight(4))
				Layout.dialogHeight = n15 - 2 * scaleHeight(4);
			Layout.dialogX = (Layout.screenWidth - Layout.dialogWidth) / 2;
			Layout.dialogY = Layout.bodyTop + (n15 - Layout.dialogHeight) / 2;
			Layout.popupWidth = scaleWidth(148);
			Layout.popupHeight = scaleHeight(120);
			n15 = Layout.bodyHeight - Layout.softkeyBarHeight;
			if (Layout.popupHeight > n15 - 2 * scaleHeight(4))
				Layout.popupHeight = n15 - 2 * scaleHeight(4);
			// Popup position is centred with dialog sizes, not popup sizes.
			Layout.popupX = (Layout.screenWidth - Layout.dialogWidth) / 2;
			Layout.popupY = Layout.bodyTop + (n15 - Layout.dialogHeight) / 2;
			int n17 = measureItems(key, null) + 2 * Layout.itemMargin + scaleWidth(2);
			if (n17 > Layout.screenWidth)
				n17 = Layout.screenWidth;
			n17 = Math.max(n17, scaleWidth(136));
			Layout.menuBarLeft = (Layout.screenWidth - n17) / 2;
			Layout.menuBarRight = Layout.screenWidth - Layout.menuBarLeft;
			Layout.menuBarCenterY = Layout.topBarHeight + Layout.titleBarHeight / 2;
			Layout.edgeMargin = scaleWidth(5);
			Layout.rightEdge = Layout.screenWidth - Layout.edgeMargin;
			int n18 = instance.textFont.getWidth();
			int n19 = (n18 + Layout.lineGap) * 3;
			int n20 = scaleHeight(5);
			int n21 = scaleHeight(1);
			int n22 = Layout.panelHeight - n19;
			// When the panel is too short, spacing falls back to 5/18 and 1/18 of the leftover
			// height.
			if (n22 < 3 * (n20 + n21)) {
				n20 = 5 * n22 / 18;
				n21 = 1 * n22 / 18;
			}
			Layout.rowGap = n21;
			int n23 = (n20 + n18 + n21 + Layout.lineGap) * 2 + n18 + Layout.lineGap;
			int n24 = scaleHeight(3) + n18;
			int n25;
			if (Layout.panelHeight - instance.textFont.getWidth() - n23 > n24) {
				Layout.headerGap = scaleHeight(3);
				n25 = n24 + (Layout.panelHeight - n23 - n24 - instance.textFont.getWidth()) / 2;
			} else {
				// -1 marks that no header gap fits; the panel is then centred using the leftover
				// space.
				Layout.headerGap = -1;
				n25 = (Layout.panelHeight - n23 - -instance.textFont.getWidth()) / 2;
			}
			Layout.panelTop = n25;
			Layout.slotWidth = Layout.iconSize;
			Layout.slotHeight = Layout.lineGap;
			Layout.slotGap = scaleWidth(2);
			Layout.arrowWidth = arrowRect[2];
			Layout.arrowHeight = arrowRect[3] + 1;
			Layout.scrollBarWidth = scrollRect[2] + 1;
			Layout.scrollBarHeight = scrollRect[3];
			Layout.helpWidth = scaleWidth(140);
			Layout.helpHeight = scaleHeight(110);
			Layout.helpHeight = Math.max(Layout.helpHeight, instance.textFont
					.getWidth() * 9);
			Layout.helpHeight = Math.min(Layout.helpHeight, Layout.screenHeight);
			int n30 = Layout.contentBottom;
			int n31 = n30 - Layout.titleBarHeight - 2 * scaleHeight(4);
			int n32;
			// A help box taller than the free area drops the top bar offset and starts at 0.
			if (Layout.helpHeight > n31 - Layout.topBarHeight) {
				n32 = 0;
			} else {
				n32 = Layout.topBarHeight;
			}
			Layout.helpTopOffset = n32;
			Layout.helpHeight = Math.min(Layout.helpHeight, n31);
			int n33 = Layout.helpTopOffset + Layout.titleBarHeight;
			Layout.helpX = (Layout.screenWidth - Layout.helpWidth) / 2;
			Layout.helpY = (n30 - n33 - Layout.helpHeight) / 2 + n33;
		}
	}

	public static void layoutFooter() {
		if ((currentPage & 8) != 0) {
			currentPage &= ~8;
			short[] codes = { 208, 1, 37, 0 };
			char[][][] args = new char[2][][];
			args[0] = null;
			// The second footer text takes "8" as its $0 argument, so its width is measured with
			// it filled in.
			args[1] = new char[][] { "8".toCharArray() };
			int[] headerRect = confirmMenu.getFrameRect(5, null);
			int[] arrowRect = confirmMenu.getFrameRect(4, null);
			int[] bannerRect = bannerSkin.getFrameRect(0, null);
			Layout.footerWidth = scaleWidth(100);
			Layout.footerHeight = scaleHeight(110);
			Layout.footerIconWidth = headerRect[2];
			Layout.footerTop = Layout.headerHeight;
			int n8 = scaleWidth(1);
			int n9 = scaleWidth(4);
			int n4 = measureItems(codes, args) + scaleWidth(6);
			int n11 = n4 + (bannerRect[2] + n8) * 3;
			// The footer is widened to fit the label, three banners and an arrow with margin on
			// each side.
			if (Layout.footerWidth < n11 + 2 * (n9 + arrowRect[2] + 1))
				Layout.footerWidth = n11 + 2 * (n9 + arrowRect[2] + 1);
			Layout.footerX = (Layout.screenWidth - Layout.footerWidth) / 2;
			int n12 = Layout.bodyHeight - Layout.softkeyBarHeight;
			if (Layout.footerHeight > n12)
				Layout.footerHeight = n12 - 1 - 1;
			Layout.footerY = Layout.bodyTop + (n12 - Layout.footerHeight) / 2;
			Layout.footerItemsX = Layout.footerX + (Layout.footerWidth - n11) / 2;
			int n16 = Layout.footerItemsX;
			int n10 = n8 + bannerRect[2];
			Layout.footerLeftArrowX = n16 - arrowRect[2] - n9;
			int firstX = n16 + n4 + n8;
			Layout.footerFirstX = firstX;
			Layout.footerSecondX = firstX + n10;
			Layout.footerThirdX = firstX + n10 + n10;
			Layout.footerBottom = Layout.footerY + Layout.footerHeight;
			if (Layout.footerBottom < Layout.topBarHeight + Layout.titleBarHeight + headerRect[3])
				Layout.footerBottom = Layout.topBarHeight + Layout.titleBarHeight + headerRect[3];
			int n17 = instance.textFont.getWidth();
			int n18 = n17 + 1;
			// Fits as many text rows (line height plus one) as the height allows after arrow room
			// at top and bottom.
			int n21 = ((Layout.footerHeight - 2 * (Layout.arrowHeight + 1) - n17) / n18 + 1 - 1) * n18 + n17;
			int n22 = 2 * Math.max((Layout.footerHeight - n21) / 2, Layout.arrowHeight + 1);
			int n20 = (Layout.footerHeight - n22 - n17) / n18 + 1;
			// The row block is centred vertically inside the footer.
			int n24 = (Layout.footerHeight - ((n20 - 1) * n18 + n17)) / 2 + Layout.footerY;
			Layout.footerRows = n20;
			Layout.footerRowsY = n24;
		}
	}

}
