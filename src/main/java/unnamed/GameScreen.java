/*
 * Runs the whole front end of the game on one full-screen canvas. A thread started from showNotify
 * executes run every 100 ms: it copies the key flags that markKey records under keyLock, executes
 * queued loading steps for up to 50 ms, updates the state on top of stateStack and repaints under
 * lock. pushState, popState, replaceState and setScreen change the state and call updateState,
 * which queues loading steps or opens a first screen. Menu screens are built by showDialog, one
 * queueText per row and buildTable, then installed by setScene with a scroll frame. Progress and
 * settings persist in record stores "a" and "b".
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Pause handshake with the loop thread: 0 running, 1 pause requested by stopPlayer, 2 loop
     * waiting on this object, 3 resume requested before the loop reached the pause. run,
     * stopPlayer and signalWorker change it only inside blocks synchronized on this object, so a
     * request and the loop's check cannot interleave.
     */
    private volatile int pauseState;
    /**
     * Loop condition of run. finishRound clears it. Once it is false, startWorker no longer starts
     * a thread, and run leaves its loop and destroys the MIDlet.
     */
    public volatile boolean running;
    /**
     * Monitor held by paint and by the update half of run. A frame is therefore never drawn while
     * the state, the layout values or cachedScreen are only half updated.
     */
    Object lock;
    /**
     * Nine rows of {count, rank}. Load step 15 fills each count from the little-endian ints at
     * byteBuffer offsets 8, 12, ..., 40, and updateRank derives the rank from
     * GameEngine.rankThresholds.
     */
    public short[][] slots;
    public int langEntryLength;
    /**
     * Number of languages listed in /langs.utf8, counted by load step 0. hasMultipleLanguages
     * compares it with 1, and a failed read of the list sets it to 1.
     */
    private static int languageCount;
    public static Sprite mainMenu;
    public static Sprite currentScene;
    public static Sprite hintFont;
    /**
     * Loaded on demand by ensureMainMenu. initLayout and layoutFooter read its frames 4 and 5.
     * Load step 17 sets it back to null once the layout is computed, and several exits clear it
     * again so the sheet can be collected.
     */
    public static Sprite confirmMenu;
    public static Sprite arrowIcons;
    public static Sprite gridIcons;
    public static Sprite bannerSkin;
    public static Sprite cursorSkin;
    public static Sprite listFont;
    public static Sprite valueFont;
    public static Sprite titleFont;
    public static Sprite headingFont;
    /**
     * Set by the constructor. The static helpers and many instance methods reach the screen
     * through it instead of through this.
     */
    public static GameScreen instance;
    public static short[] levelIcons;
    /**
     * List handed to setPendingList. Scene 37 prints its strings, a space before the first and
     * commas between the rest.
     */
    public static Vector entries = null;
    /**
     * Redraw bits consumed by paint: 1 rows, 2 title label, 4 background, 8 soft key bar, 0x10
     * city icon in state 14. paint clears each bit after drawing its part. Assigning -1 sets every
     * bit and so forces a full repaint, which is why input handlers write -1 whenever something
     * visible changes.
     */
    public static int selectedIndex;
    /**
     * saveCommands copies the current soft key labels here before the pause state is pushed, and
     * restoreCommands copies them back. Load step 5 sets them for a new level.
     */
    public static Object levelLeftSoftKey;
    public static Object levelRightSoftKey;
    /**
     * Command labels loaded by load step 13. Handlers compare selections with these objects using
     * ==, so a soft key label must be the exact object stored here to be recognized.
     */
    public static Object okLabel;
    public static Object backLabel;
    public static Object selectLabel;
    public static Object yesLabel;
    public static Object noLabel;
    public static Object exitLabel;
    public static Object menuLabel;
    public static Object clearLabel;
    public static Object ranksLabel;
    public static Object cancelLabel;
    // Dirty bits of the layouts that still have to be recomputed.
    public static int currentPage;
    /**
     * Level parameter table read by load step 15, 14 shorts per level row. levelRow picks the row,
     * and the getters further down read single columns of it.
     */
    public static short[] levelTable;
    // Scroll frame stack, eight shorts per frame:
    // 0 position, 1 step, 2 limit, 3 divisor, 4 count, 5 previous position, 6 mode, 7 paged.
    private short[] scrollFrames;
    /**
     * Created once by startWorker. Later showNotify calls only wake the thread that is already
     * running.
     */
    private Thread gameThread;
    /**
     * Eight image slots filled by setImageAt. Load step 7 stores the level's city image at index 3
     * plus the city.
     */
    private Object[] images;
    /**
     * Start time of the last frame. The pacing loop at the end of run sleeps until 100 ms have
     * passed since it.
     */
    private long lastFrameTime;
    /**
     * The 69-byte progress block saved in record "a": an int at offset 0 (remaining count from
     * checkRound), the saved step at 4, the continue flag at 5, flag bits at 6, nine slot ints at
     * 8 to 43 and 25 per-level bit bytes at 44 to 68, one byte per level step.
     */
    private byte[] byteBuffer;
    /**
     * Scene that the cancel command of the waiting scene 21 returns to. -1 leaves scene 21 without
     * a cancel command.
     */
    private int returnScreen;
    /**
     * Set by loadData. saveGame writes nothing before it, so record "a" cannot be overwritten
     * before it was read.
     */
    private boolean loaded;
    /**
     * Section table of the text file read last: pairs of (first line, end line). resolveText
     * subtracts a section's first line from a text id to index its table.
     */
    private int[] indexBuffer;
    private Object keyLock;
    /**
     * Screen under construction. showDialog creates it, and buildTable moves it into cachedScreen
     * and clears it.
     */
    private Sprite newScreen;
    /**
     * Language display names, each followed by a comma, built by load step 0 and read by
     * getCsvField.
     */
    private String csvRow;
    /**
     * Countdown shown on scene 1. Load step 2 starts it at 10, and run's second timer lowers it by
     * one per period.
     */
    private int blinkCounter;
    /**
     * Milliseconds since the current scene was set, advanced by 100 per frame and compared with
     * the scene's first timer period.
     */
    private long firstTimerElapsed;
    /**
     * Set after load step 12 has read the settings record. saveSettings writes nothing before it,
     * so defaults cannot overwrite the saved settings.
     */
    private boolean paintPending;
    /**
     * Per-key bit fields for 23 key slots, written by markKey on the key thread: 1 pressed, 2
     * released or consumed, 4 already seen by one frame.
     */
    private int[] keyStates;
    /**
     * Language file paths joined end to end, one fixed-width entry per language, built by load
     * step 0.
     */
    private String langPath;
    /**
     * Item shown on help pages 2 to 4; frameTable gives how many items each page has.
     */
    private int cursor;
    /**
     * Debug overlay lines: fps count in 0, free memory in 1, total memory in 2. A null entry hides
     * its line.
     */
    private char[][] labels;
    /**
     * Copy of keyStates taken at the start of each frame, before aging. isFlagSet reads it unless
     * the latched bit is given.
     */
    private int[] frameKeyStates;
    private long secondTimerElapsed;
    /**
     * Soft key labels saved when help state 16 opens and restored when it closes; eventTarget
     * holds the right one.
     */
    private Object pauseTarget;
    /**
     * True while a multi-tap letter is still being cycled. isReady then holds, so no cursor
     * underscore is added after the name.
     */
    private boolean dirty;
    /**
     * Page of help state 16; left and right wrap through 5 pages during a level and 6 otherwise.
     */
    private int helpPage;
    /**
     * Rows waiting for buildTable, two elements per row: the wrapped lines and {row id, action}.
     */
    private Vector eventQueue;
    private Object eventTarget;
    /**
     * Cursor of the 3 by 3 grid in state 15; both coordinates wrap from 2 to 0 and back.
     */
    private int cursorRow;
    /**
     * Item count of each of the six help pages; 0 marks a page whose text only scrolls.
     */
    private short[] frameTable;
    /**
     * Code being typed on the keypad. '#' starts it, and any key that does not fit a code drops it
     * to null.
     */
    private StringBuffer textBuffer;
    private int cursorCol;
    /**
     * Keypad codes. The first two entries are overlay toggles, and the rest are looked up by their
     * text in run.
     */
    private Vector commandList;
    /**
     * Level picker cursor of state 14: selectedLevel within selectedCity, and firstShownLevel is
     * the first visible row.
     */
    private int selectedLevel;
    private int selectedCity;
    private int firstShownLevel;
    /**
     * Milliseconds since the last multi-tap key, counted by run at 100 per frame.
     */
    private int idleTimer;
    /**
     * Index into commandList set by keyPressed on the key thread and consumed at the start of
     * run's next frame; -1 when none is pending.
     */
    private int pendingCommand;
    private int frameCount;
    // Index of the topmost scroll frame, -1 when the stack is empty.
    private int topFrame;
    /**
     * Digit key whose letter group is being cycled, -1 when the next key starts a new letter.
     */
    private int letterKey;
    /**
     * Length of the longest code in commandList. keyPressed accepts digits only while the buffer
     * is shorter than this.
     */
    private int longestCode;
    private int charIndex;
    /**
     * Circular queue of load step ids, read by run from loadStepIndex.
     */
    private int[] loadSteps;
    private int loadStepIndex;
    private int loadStepsLeft;
    /**
     * Number of steps queued since the queue last ran empty. It is the denominator of
     * computeProgress, so the bar fills in proportion to the steps done.
     */
    private int inactiveTicks;
    /**
     * State stack of ten entries. stateDepth starts at 0 with stateStack[0] at 0, the state in
     * which run loads the logo.
     */
    private int[] stateStack;
    /**
     * Page of the score table shown while state 10 loads, three levels per page.
     */
    private int scorePage;
    private int stateDepth;
    /**
     * Frame counter. Bit 0 moves the scroll arrows by one pixel on alternate frames.
     */
    public int animFrame;
    public char[][] menuLabels;
    public Image logoImage;
    public boolean hasFocus;
    /**
     * City of the quick game. Step 27 maps to it in getCity, and -1 marks that no quick game is
     * under way.
     */
    public int quickGameCity;
    /**
     * Set by code #0008. buildGrid then opens every cell.
     */
    public boolean active;
    public char[][] dialogLines;
    /**
     * Levels per city. They add up to 25, matching the 25 per-level bytes at byteBuffer[44]. Steps
     * 26 and 27 lie outside this range.
     */
    public short[] cityLevels;
    /**
     * One row per city, one cell per level. 1 marks a level that can be chosen.
     */
    public int[][] grid;
    /**
     * 1 once the level may run. Only then does state 9 update and draw the engine.
     */
    public int currentMenu;
    public char[][] hintLines;
    public GameEngine engine;
    /**
     * Step of the level being played. 0 to 24 are grid levels, 26 and 27 are special steps that
     * getCity handles separately.
     */
    public int currentStep;
    public int levelIndex;
    /**
     * 1 when the picker was opened from the continue row, which puts the cursor on the saved step.
     */
    public int count;
    /**
     * Player name, saved first in record "a".
     */
    public char[] headerText;
    public Image backgroundImage;
    public short[] iconIds;
    public boolean dataLoaded;
    public String[] resourceNames;
    /**
     * Time the wipe started, 0 when no wipe runs. isPending tests it, and run holds loading and
     * level updates while it is set.
     */
    public int flashStart;
    /**
     * State to switch to at the wipe's midpoint, -1 once switched.
     */
    public int level;
    /**
     * Time seen in the previous frame. The midpoint switch fires only in the frame whose interval
     * crosses 500 ms.
     */
    public int endTime;
    /**
     * Rectangle {x, y, width, height} of the current screen's content. buildScreen resets it to
     * the default list box on every call.
     */
    public int[] listArea;
    public int listAreaHeight;
    public int columnCount;
    /**
     * Five best scores, highest first, with their names in keyNames at the same indices.
     */
    public int[] highScores;
    public char[][] keyNames;
    public int best;
    public char[][] answerLines;
    public Image background;
    public boolean gameOver;
    /**
     * Request code waiting for a reply from the navigator, read back by getPendingRequest.
     */
    public int code;
    /**
     * Row id chosen on scene 30. Scene 31 shows the label of this row.
     */
    public int hudHeight;
    public char[][] helpLines;
    public char[][] hintTitles;
    public int helpTextY;
    public Sprite topList;
    /**
     * Score being sent (-1 when none) and a score waiting behind it (-1 when none); onScoreSent
     * moves the queued one forward.
     */
    public int sentScore;
    public int queuedScore;
    /**
     * The screen shown now. Slot 0 is an int array whose entries 5 and 6 are the timer periods,
     * slot 3 holds the row actions, slots 4 and 5 the soft key labels.
     */
    public Sprite cachedScreen;
    public int currentSceneId;
    public int maxDigits;
    public int maxLetters;
    public char[][] letterGroups;
    public char[] digitChars;
    public char[] nameChars;
    public char[] pinChars;
    public Object leftSoftKey;
    public Object rightSoftKey;
    public Sprite defaultFont;
    /**
     * Sound data by sound id, filled once on scene 4, with the matching MIME type in labelNames.
     */
    public byte[][] audioData;
    public String[] labelNames;
    public Player musicPlayer;
    /**
     * Created when the sounds are loaded. stopCurrentSound does nothing before that, while
     * requestLoop, stopSound and playSound lock on it directly.
     */
    public Object soundLock;
    public boolean soundEnabled;
    public int currentSound;
    /**
     * Priority of the sound started last. playSound compares new requests with it while that sound
     * plays.
     */
    public int fpsCounter;
    /**
     * Loop request: the next sound started by playSound repeats until stopped, and the request is
     * then cleared.
     */
    public boolean debugMode;
    public Sprite textFont;
    /**
     * While true, the level picker and the quick game first open the tutorial prompt of state 17,
     * and the flag is cleared and saved when that prompt opens.
     */
    public boolean firstRun;
    /**
     * Row of levelTable read by the level getters; load step 8 sets it to the step being loaded.
     */
    public int levelRow;
    /**
     * Chosen language, -1 while none is chosen.
     */
    public int languageIndex;
    public char[] currentText;
    /**
     * Tested together with isDemoMode and hasOperatorProperty. In demo mode it makes
     * saveUnlessDemoDone skip writing. With the operator property, while it is false a new game
     * takes the stored online name instead of opening name entry.
     */
    public boolean demoDone;
    public Navigator navigator;
    /**
     * Text for scenes 27, 29 and 45; offset is the status passed to setMessage.
     */
    public char[] hint;
    public int offset;
    /**
     * Scene saved by handleInterrupt; returning from state 13 reopens it.
     */
    private int interruptedScene;
    // Set when the help pages open; nothing reads it.
    private int infoColumn;
    public int minSize;
    private int stage;

    static {
        languageCount = 0;
    }

    // Moves the position of the topmost scroll frame according to the pressed keys.
    public final void updateFrame()
    {
        // topFrame -1 means no screen has pushed a frame, so key presses leave the position alone.
        if(topFrame != -1)
        {
            int offset = topFrame * 8;
            // Mode 1 makes the frame move with keys 17 and 18; any other mode uses keys 15 and 16,
            // the same keys that step list rows elsewhere in run.
            boolean horizontal = scrollFrames[offset + 6] == 1;
            short position = scrollFrames[offset + 0];
            int limit = scrollFrames[offset + 2];
            short previous = scrollFrames[offset + 5];
            short size = scrollFrames[offset + 4];
            short step = scrollFrames[offset + 1];
            boolean paged = scrollFrames[offset + 7] == 1;
            int nextKey = !horizontal ? 16 : 18;

            // last ends up in entry 5: the position before this call when a key moved the frame,
            // or the stored previous position when nothing was pressed.
            short last = position;
            short next;
            if(isFlagSet(nextKey))
            {
                // A scroll key sets every redraw bit, so paint redraws the whole screen.
                selectedIndex = -1;
                // Moves one line forward, but not past the limit that pushFrame sets to size minus
                // the visible step. Example: 25 lines with 10 visible give limit 15, so position
                // 15 stays at 15.
                next = position < limit ? (short)Math.min(position + 1, limit) : position;
            } else
            {
                int previousKey = !horizontal ? 15 : 17;
                if(isFlagSet(previousKey))
                {
                    selectedIndex = -1;
                    // Moves one line back, stopping at 0.
                    next = (short)Math.max(position - 1, 0);
                } else
                if(!paged || !isFlagSet(14))
                {
                    next = position;
                    last = previous;
                } else
                {
                    selectedIndex = -1;
                    // Jumps by one visible page. Example: size 25, step 10, position 10: since 10
                    // < 15, the position becomes min(20, 24) = 20, beyond the limit of 15 that
                    // single steps keep.
                    next = position < size - step ? (short)Math.min(position + step, size - 1) : position;
                }
            }
            scrollFrames[offset + 5] = last;
            scrollFrames[offset + 0] = next;
        }
    }

	// Pushes a new scroll frame onto the stack, which holds at most five frames.
	public final void pushFrame(int span, int size, int divisor, int mode, boolean paged)
	{
		// The stack holds five frames in 40 shorts. At depth 4 the top frame is overwritten
		// instead of adding a sixth, so the next popFrame uncovers frame 3.
		topFrame = Math.min(topFrame + 1, 4);
		int base = topFrame * 8;
		if(divisor != 0)
		{
			// step is the number of whole lines that fit in span, and the limit is the last
			// first-line position that still fills the view. Example: span 120, line height 12, 25
			// lines give step 10 and limit 15. With fewer lines than fit, the limit is negative
			// and nothing scrolls forward.
			short step = (short)(span / divisor);
			scrollFrames[base + 1] = step;
			scrollFrames[base + 2] = (short)(size - step);
		} else
		{
			// A divisor of 0 leaves step and limit at 0, so the frame cannot move forward.
			scrollFrames[base + 2] = 0;
			scrollFrames[base + 1] = 0;
		}
		scrollFrames[base + 3] = (short)divisor;
		scrollFrames[base + 4] = (short)size;
		// A new frame starts at the first line with no previous position.
		scrollFrames[base + 0] = 0;
		scrollFrames[base + 5] = 0;
		scrollFrames[base + 7] = (short)(!paged ? 0 : 1);
		scrollFrames[base + 6] = (short)mode;
	}

    /**
     * Draws lines from start on, one font line height apart, and returns the y below the last line
     * drawn. Flag 1 centres each line in width, 8 right-aligns at x plus width, 2 centres the
     * block vertically around y, 0x20 ends the block at y. Every line is drawn with anchor bit
     * 0x10, MIDP's Graphics.TOP, added.
     */
    public static int drawTextLines(Graphics g, Sprite font, char[][] lines, int x, int y, int width, int start, int maxLines, int flags)
    {
      // Draws at most maxLines lines starting at start.
      int count = Math.min(lines.length - start, maxLines);
      int anchor = 0;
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
      // Vertical centring subtracts half the block height measured from the first baseline.
      // Example: baseline 10, line height 12, three lines: y moves up by 10 + (36 - 10) / 2 = 23.
      if((flags & 2) != 0)
        y -= font.getBaseline() + (count * font.getLineHeight() - font.getBaseline()) / 2;
      // Bottom alignment moves y up by the whole block, so the last line ends at the given y.
      // paint passes the screen height minus 2 with flags 33 to keep splash text on the bottom
      // edge.
      if((flags & 0x20) != 0)
        y -= count * font.getLineHeight();
      for(int i = 0; i < count; i++)
      {
        font.drawCharsAt(g, lines[i + start], x, y, anchor | 0x10);
        y += font.getLineHeight();
      }
      return y;
    }

		// Replaces the $0..$9 placeholders with args, then breaks the text into lines
		// no wider than width; soft hyphens and 0x82 only mark possible break points.
		public final char[][] wrapText(Sprite sFont, char[] text, int width, char[][] args)
		{
			// Placeholder pass, run only when arguments are given. A '$' marks the next digit as
			// an argument index, and copying stops one character before the digit so the '$'
			// itself is dropped.
			if (args != null && args.length > 0) {
				int protectedLen = text.length;
				StringBuffer sb = new StringBuffer();
				boolean isEscaped = false;
				int start = 0;
				for (int i = 0; i < protectedLen; i++) {
					char ch = text[i];
					if (ch != '$') {
						// A digit replaces its placeholder only if an argument with that index
						// exists; otherwise it stays plain text. Example: "Score: $0" with args
						// {"120"} becomes "Score: 120".
						if(isEscaped && ch >= '0' && ch <= '9' && (ch - 0x30) < args.length) {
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

				// Copies the text after the last placeholder and replaces text with the result, so
				// the wrapping below works on the filled-in characters.
				int copyLen = protectedLen - start;
				if(text.length != 0)
					sb.append(text, start, copyLen);
				text = new char[sb.length()];
				if(sb.length() != 0)
					sb.getChars(0, sb.length(), text, 0);
			}
	        // Wrapping pass. sb holds the current line without newlines, soft hyphens or 0x82
	        // marks; startIdx is where the line began in text, breakIdx the text index of the last
	        // space that still fitted and startJ that space's position in sb.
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
	            // Soft hyphens and 0x82 are left out of the output; they only mark places where a
	            // long word may be split.
	            if (ch != '\n' && ch != '\u0082' && ch != '\u0082' && ch != '\u00ad') {
		        	sb.append(ch);
			    }

	            // Width is checked only where a word ends: at a space, at a newline or at the last
	            // character.
	            if (ch == ' ' || i == len - 1 || ch == '\n') {
		   	        int copyLen = sb.length();
		        	// A trailing space is not measured, so a word that exactly fills the width
		        	// still fits.
		        	if (ch == ' ')
		        		copyLen--;
	            	char[] line = new char[copyLen];
		    		if(copyLen != 0)
		    			sb.getChars(0, copyLen, line, 0);

	            	if (sFont.measureRange(line, 0, copyLen) > width) {
	                    // breakIdx 0 means no earlier space on this line fitted, so the word has
	                    // to be split inside itself.
	                    if (breakIdx == 0) {
	                        int lastWhiteSpaceLen = 0;
	                        boolean wordSplit = false;
	                        // Scans back from the current character for a break mark, counting the
	                        // characters that would move to the next line.
	                        for (int j = 0; j < i - startIdx - breakIdx; j++) {
	                            if (text[i - j] != '\u0082' && text[i - j] != '\u0082' && text[i - j] != '\u00ad') {
	                                lastWhiteSpaceLen++;
	                            } else if (text[i - j] == '\u00ad') {
	                                // At a soft hyphen the word is split there if the part before
	                                // it plus a '-' fits. i moves back so that the rest of the
	                                // word starts the next line.
	                                char[] hyphen = {'-'};
	                                if (width - sFont.measureRange(hyphen, 0, hyphen.length) >= sFont.measureRange(line, 0, sb.length() - lastWhiteSpaceLen)) {
	                                    sb.delete(sb.length() - lastWhiteSpaceLen, sb.length());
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
	                        // Without a usable mark, the word is cut at the character where the
	                        // measured width first passes the limit, and i moves back so the part
	                        // cut off is read again for the next line.
	                        if (!wordSplit) {
	                            for (int j = breakIdx; j < sb.length() - startJ - 1; j++) {
	                                if (sFont.measureRange(line, 0, j) > width) {
	                                    sb.delete(j - 1, i - startIdx + 1);
	                                    i = startIdx + (j - 1) - 1;
	                                }
	                            }
	                        }
	                    } else {
	                        // A space earlier on the line fitted: the line is cut back to it, and
	                        // reading restarts right after that space because the loop increments
	                        // i.
	                        sb.delete(startJ, sb.length());
	                        i = breakIdx;
	                    }
	                    endLine = true;
	                } else if (i != len - 1 && ch != '\n') {
	                    // The word fitted and more text follows, so this space becomes the latest
	                    // break point.
	                    breakIdx = i;
	                    startJ = sb.length() - 1;
	                } else {
	                    // The last character or a newline ends the line even when it fits.
	                    endLine = true;
	                }
	            }
	            // Emits the line and resets the per-line state. Two newlines in a row therefore
	            // give an empty line between them.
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
	            // Empty text yields one empty line, so callers that read element 0 still get an
	            // entry.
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
		// Tracks the widest text; an item with a negative id adds width 0.
		int widest = 0;
		// The language and the three text tables are saved here and put back after the loop, even
		// when an exception ends it early; selectLanguage also passes the language code to
		// Sprite.setMidlet again.
		int savedIndex = instance.languageIndex;
		char[][] savedBank = instance.menuLabels;
		char[][] savedAltBank = instance.answerLines;
		char[][] savedExtra = instance.hintLines;
		Sprite font = instance.textFont;
		int length = items.length;
		try {
			for (int i = 0; i < length; i += 2) {
				int itemWidth = 0;
				// Each pair is (text id, source): source 0 reads the menu table through getText, 1
				// the answer table through getAnswerText, any other value section 2 held in
				// hintLines.
				if (items[i] >= 0) {
					char[] text;
					if (items[i + 1] != 0) {
						if (items[i + 1] != 1) {
							text = instance.resolveText(items[i], instance.hintLines, 2);
						} else {
							text = getAnswerText(items[i]);
						}
					} else {
						text = getText(items[i]);
					}
					// Arguments are indexed per pair, i / 2. With arguments, the placeholders are
					// filled, the text is wrapped at the screen width, and only its first line is
					// measured.
					if (args != null && args[i / 2] != null) {
						text = instance.wrapText(font, text, GameEngine.screenWidth, args[i / 2])[0];
					}
					itemWidth = font.measureText(text);
				}
				widest = Math.max(widest, itemWidth);
			}
		} catch (Exception ex) {}
		instance.selectLanguage(savedIndex);
		instance.menuLabels = savedBank;
		instance.answerLines = savedAltBank;
		instance.hintLines = savedExtra;
		return widest;
	}

	/**
	 * Computes the 3 by 3 tile grid of state 15. It runs only while bit 2 of currentPage is set
	 * and clears that bit first; a size change or a language change sets currentPage to -1, which
	 * makes it run again.
	 */
	public static void layoutMainMenu() {
		if ((currentPage & 2) != 0) {
			currentPage &= ~2;

			// computes the offsets of title and menu items
			arrowIcons.getFrameRect(0, null);
			int[] tileRect = gridIcons.getFrameRect(0, null);
			// Tile size comes from frame 0 of the grid sheet; the gaps and grid width are scaled
			// from a 176 by 220 design.
			GameEngine.tileWidth = tileRect[2]; // width
			GameEngine.tileHeight = tileRect[3]; // height
			GameEngine.tileGapX = scaleWidth(4); // horizontal body space
			GameEngine.tileGapY = scaleHeight(4); // vertical body space
			GameEngine.gridWidth = scaleWidth(152); // width
			// Width of one row: three tiles and two gaps. Example: 40-pixel tiles with 4-pixel
			// gaps give 128.
			int rowWidth = 3 * tileRect[2] + 2 * GameEngine.tileGapX;
			// A grid narrower than one row is widened to the row plus a scaled 2-pixel margin on
			// each side.
			if (GameEngine.gridWidth < rowWidth)
				GameEngine.gridWidth = rowWidth + 2 * scaleWidth(2);
			GameEngine.gridX = (GameEngine.screenWidth - GameEngine.gridWidth) / 2; // x
			int margin = scaleHeight(6); // vertical margin
			int gridTop = GameEngine.titleBarHeight + margin;
			// The grid spans from below the title bar to above the soft keys, with a full margin
			// on top and half a margin at the bottom.
			int gridBottom = GameEngine.contentBottom - margin / 2;
			GameEngine.gridY = gridTop; // y
			GameEngine.gridHeight = gridBottom - GameEngine.gridY; // height
			// If three tile rows plus two heading lines and two text lines do not fit the grid
			// height, the vertical gap drops to 1 pixel so the text under the tiles keeps its
			// room.
			if ((GameEngine.tileHeight + GameEngine.tileGapY) * 3
					+ (headingFont.getLineHeight() + headingFont.getLineHeight()
							+ instance.textFont.getLineHeight() + instance.textFont.getLineHeight()) > GameEngine.gridHeight)
				GameEngine.tileGapY = 1;
			// Tiles are drawn by their centre, so the first tile's x is the left edge of the
			// centred row plus half a tile.
			GameEngine.firstTileX = (GameEngine.screenWidth - rowWidth) / 2 + GameEngine.tileWidth / 2;
			GameEngine.firstTileY = GameEngine.gridY + scaleHeight(6) + GameEngine.tileHeight / 2;
		}
	}

	/**
	 * Lays out the help board of state 16; bit 4 of currentPage guards it like the other layout
	 * methods.
	 */
	public static void layoutScoreBoard() {
		if ((currentPage & 4) != 0) {
			currentPage &= ~4;
			int bottom = GameEngine.contentBottom;
			GameEngine.setFont(mainMenu);
			arrowIcons.getFrameRect(0, null);
			// The down arrow's height sets the least gap above and below the board, so the arrows
			// drawn outside the board fit in that gap.
			int arrowIconHeight = arrowIcons.getFrameRect(8, null)[3];
			int[] bannerRect = bannerSkin.getFrameRect(1, null);
			int top = GameEngine.titleBarHeight;
			GameEngine.boardWidth = scaleWidth(165);
			GameEngine.boardX = (GameEngine.screenWidth - GameEngine.boardWidth) / 2;
			// The gap is 6 scaled pixels, or the arrow height plus 3 when that is larger.
			int gap = Math.max(scaleHeight(6), arrowIconHeight + 3);
			GameEngine.boardY = top + gap;
			GameEngine.boardHeight = bottom - gap - GameEngine.boardY;
			GameEngine.boardTextY = GameEngine.boardY + scaleHeight(4);
			GameEngine.boardIconY = GameEngine.boardY + scaleHeight(4);
			// Help text wraps to the board width minus 8 scaled pixels, 4 on each side.
			GameEngine.boardInnerWidth = GameEngine.boardWidth - scaleHeight(8);
			GameEngine.boardTitleY = GameEngine.boardY + scaleHeight(4);
			GameEngine.boardNameY = GameEngine.boardTitleY + titleFont.getLineHeight();
			GameEngine.boardScoreY = GameEngine.boardNameY
					+ instance.textFont.getLineHeight();
			GameEngine.slotWidth = GameEngine.iconSize;
			GameEngine.slotHeight = GameEngine.lineGap;
			GameEngine.slotGap = scaleWidth(2);
			// Five slots centred on screen: from the centre go back two slot pitches and half a
			// slot. Example: width 176, slot 20, gap 2: 88 - 44 - 10 = 34, and the five slots end
			// at 142, centred on 88.
			GameEngine.slotsX = GameEngine.screenWidth / 2 - 2 * (GameEngine.slotWidth + GameEngine.slotGap) - GameEngine.slotWidth / 2;
			// Help text of the item pages starts 15 scaled pixels below the slot row.
			GameEngine.summaryY = GameEngine.boardScoreY + GameEngine.slotHeight + scaleHeight(15);
			GameEngine.boardLabelY = GameEngine.boardY + scaleHeight(4);
			GameEngine.boardValueY = GameEngine.boardLabelY + titleFont.getLineHeight() + scaleHeight(4);
			// The up and down arrows sit 6 scaled pixels outside the board's top and bottom edges.
			GameEngine.boardArrowUpY = GameEngine.boardY - scaleHeight(6);
			GameEngine.boardArrowDownY = GameEngine.boardY + GameEngine.boardHeight + scaleHeight(6);
			GameEngine.boardHintY = GameEngine.boardY + scaleHeight(4);
			GameEngine.boardHintValueY = GameEngine.boardHintY + titleFont.getLineHeight() + scaleHeight(4);
			GameEngine.boardBannerWidth = bannerRect[2];
		}
	}

	/**
	 * Main layout pass, guarded by bit 1 of currentPage. It sets the soft key bar, title bar,
	 * body, list, dialog, popup and help boxes that the other layouts and buildScreen read, so it
	 * has to run before them; paint calls it first for the menu states.
	 */
	public static void initLayout() {
		if ((currentPage & 1) != 0) {
			// codes and key are (text id, source) pairs for measureItems. codes sizes the list to
			// its widest label; key covers texts 43 to 47 and 50 to 54, the city titles of state
			// 14 and the page titles of state 16, and sets the span between their left and right
			// arrows.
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
			GameEngine.setFont(mainMenu);
			// The header height comes from frame 5 of confirmMenu, so the sheet is loaded here if
			// a load step freed it.
			if (confirmMenu == null)
				ensureMainMenu(false);
			confirmMenu.getFrameRect(-1, null);
			int[] headerRect = confirmMenu.getFrameRect(5, null);
			int softkeyHeight = arrowIcons.getFrameRect(1, null)[3];
			int[] arrowRect = arrowIcons.getFrameRect(7, null);
			int[] scrollRect = arrowIcons.getFrameRect(9, null);
			GameEngine.menuAlign = 1;
			GameEngine.softkeyBarHeight = softkeyHeight;
			// The content area ends where the soft key bar starts, and that bar is as tall as
			// frame 1 of the arrow sheet.
			GameEngine.contentBottom = GameEngine.screenHeight - GameEngine.softkeyBarHeight;
			GameEngine.headerHeight = 0;
			GameEngine.headerHeight = Math.max(GameEngine.headerHeight, headerRect[3]);
			GameEngine.topBarHeight = GameEngine.headerHeight;
			// The title bar is one text line plus 3 scaled pixels.
			GameEngine.titleBarHeight = instance.textFont.getLineHeight() + scaleWidth(3);
			GameEngine.titleCenterY = GameEngine.topBarHeight + GameEngine.titleBarHeight / 2;
			GameEngine.bodyTop = GameEngine.topBarHeight + GameEngine.titleBarHeight;
			GameEngine.bodyHeight = GameEngine.screenHeight - GameEngine.bodyTop;
			GameEngine.itemPadding = scaleWidth(8);
			GameEngine.itemMargin = scaleWidth(11);
			// The list is at least 130 scaled pixels wide and at least as wide as its longest
			// label, but never wider than the screen minus 8 pixels.
			GameEngine.listWidth = Math.max(measureItems(codes, null), scaleWidth(130));
			GameEngine.listWidth = Math.min(GameEngine.listWidth, GameEngine.screenWidth - 8);
			GameEngine.listHeight = scaleHeight(100);
			int freeHeight = GameEngine.bodyHeight - GameEngine.softkeyBarHeight;
			// Each box is cut to leave a scaled 4-pixel margin above and below in the body minus
			// the soft key bar; the same clamp follows for the dialog and the popup.
			if (GameEngine.listHeight > freeHeight - 2 * scaleHeight(4))
				GameEngine.listHeight = freeHeight - 2 * scaleHeight(4);
			GameEngine.listX = (GameEngine.screenWidth - GameEngine.listWidth) / 2;
			// Boxes are centred vertically in the free body height.
			GameEngine.listY = GameEngine.bodyTop + (freeHeight - GameEngine.listHeight) / 2;
			GameEngine.scrollTop = GameEngine.titleBarHeight + scaleHeight(4);
			GameEngine.scrollHeight = GameEngine.contentBottom - scaleHeight(4) - GameEngine.scrollTop;
			GameEngine.dialogWidth = scaleWidth(148);
			GameEngine.dialogHeight = scaleHeight(120);
			freeHeight = GameEngine.bodyHeight - GameEngine.softkeyBarHeight;
			if (GameEngine.dialogHeight > freeHeight - 2 * scaleHeight(4))
				GameEngine.dialogHeight = freeHeight - 2 * scaleHeight(4);
			GameEngine.dialogX = (GameEngine.screenWidth - GameEngine.dialogWidth) / 2;
			GameEngine.dialogY = GameEngine.bodyTop + (freeHeight - GameEngine.dialogHeight) / 2;
			GameEngine.popupWidth = scaleWidth(148);
			GameEngine.popupHeight = scaleHeight(120);
			freeHeight = GameEngine.bodyHeight - GameEngine.softkeyBarHeight;
			if (GameEngine.popupHeight > freeHeight - 2 * scaleHeight(4))
				GameEngine.popupHeight = freeHeight - 2 * scaleHeight(4);
			GameEngine.popupX = (GameEngine.screenWidth - GameEngine.dialogWidth) / 2;
			GameEngine.popupY = GameEngine.bodyTop + (freeHeight - GameEngine.dialogHeight) / 2;
			// Arrow bar width: the widest title plus two item margins and 2 scaled pixels, capped
			// at the screen width and then raised to at least 136 scaled pixels.
			int menuBarWidth = measureItems(key, null) + 2 * GameEngine.itemMargin + scaleWidth(2);
			if (menuBarWidth > GameEngine.screenWidth)
				menuBarWidth = GameEngine.screenWidth;
			menuBarWidth = Math.max(menuBarWidth, scaleWidth(136));
			GameEngine.menuBarLeft = (GameEngine.screenWidth - menuBarWidth) / 2;
			GameEngine.menuBarRight = GameEngine.screenWidth - GameEngine.menuBarLeft;
			GameEngine.menuBarCenterY = GameEngine.topBarHeight + GameEngine.titleBarHeight / 2;
			GameEngine.edgeMargin = scaleWidth(5);
			GameEngine.rightEdge = GameEngine.screenWidth - GameEngine.edgeMargin;
			int lineHeight = instance.textFont.getLineHeight();
			// Panel rows: three rows of one text line plus lineGap. What remains of
			// GameEngine.panelHeight is spread as spacing and gap.
			int rowsHeight = (lineHeight + GameEngine.lineGap) * 3;
			int spacing = scaleHeight(5);
			int gap = scaleHeight(1);
			int leftover = GameEngine.panelHeight - rowsHeight;
			// With too little room, the leftover is split 5 to 1 so that three spacing-plus-gap
			// pairs use it up. Example: leftover 36 gives spacing 10 and gap 2, and 3 * 12 = 36.
			if (leftover < 3 * (spacing + gap)) {
				spacing = 5 * leftover / 18;
				gap = leftover / 18;
			}
			GameEngine.rowGap = gap;
			int contentHeight = (spacing + lineHeight + gap + GameEngine.lineGap) * 2 + lineHeight + GameEngine.lineGap;
			int headerSpace = scaleHeight(3) + lineHeight;
			int top;
			if (GameEngine.panelHeight - instance.textFont.getLineHeight() - contentHeight > headerSpace) {
				GameEngine.headerGap = scaleHeight(3);
				top = headerSpace + (GameEngine.panelHeight - contentHeight - headerSpace - instance.textFont.getLineHeight()) / 2;
			} else {
				GameEngine.headerGap = -1;
				top = (GameEngine.panelHeight - contentHeight - instance.textFont.getLineHeight()) / 2;
			}
			GameEngine.panelTop = top;
			GameEngine.slotWidth = GameEngine.iconSize;
			GameEngine.slotHeight = GameEngine.lineGap;
			GameEngine.slotGap = scaleWidth(2);
			GameEngine.arrowWidth = arrowRect[2];
			GameEngine.arrowHeight = arrowRect[3] + 1;
			GameEngine.scrollBarWidth = scrollRect[2] + 1;
			GameEngine.scrollBarHeight = scrollRect[3];
			GameEngine.helpWidth = scaleWidth(140);
			GameEngine.helpHeight = scaleHeight(110);
			// The help box is at least nine text lines tall and no taller than the screen, and
			// below it is also limited to the space between the title and the soft keys.
			GameEngine.helpHeight = Math.max(GameEngine.helpHeight, instance.textFont
					.getLineHeight() * 9);
			GameEngine.helpHeight = Math.min(GameEngine.helpHeight, GameEngine.screenHeight);
			int bottom = GameEngine.contentBottom;
			int helpSpace = bottom - GameEngine.titleBarHeight - 2 * scaleHeight(4);
			int topOffset;
			// When the box does not fit below the top bar too, the top bar is left out and the
			// help title sits at the top edge.
			if (GameEngine.helpHeight > helpSpace - GameEngine.topBarHeight) {
				topOffset = 0;
			} else {
				topOffset = GameEngine.topBarHeight;
			}
			GameEngine.helpTopOffset = topOffset;
			GameEngine.helpHeight = Math.min(GameEngine.helpHeight, helpSpace);
			int helpTop = GameEngine.helpTopOffset + GameEngine.titleBarHeight;
			GameEngine.helpX = (GameEngine.screenWidth - GameEngine.helpWidth) / 2;
			// The help box is centred between the bottom of its title and the content bottom.
			GameEngine.helpY = (bottom - helpTop - GameEngine.helpHeight) / 2 + helpTop;
			GameEngine.computeMetrics();
		}
	}

	/**
	 * Lays out the level picker of state 14, guarded by bit 8 of currentPage. It needs the header,
	 * body and arrow sizes that initLayout sets.
	 */
	public static void layoutFooter() {
		if ((currentPage & 8) != 0) {
			currentPage &= ~8;
			// Both row texts are measured, answer text 208 and text 37 with "8" as its $0
			// argument; paint fills text 37 with the level number.
			short[] codes = { 208, 1, 37, 0 };
			char[][][] args = new char[2][][];
			args[0] = null;
			args[1] = new char[][] { "8".toCharArray() };
			int[] headerRect = confirmMenu.getFrameRect(5, null);
			int[] arrowRect = confirmMenu.getFrameRect(4, null);
			int[] bannerRect = bannerSkin.getFrameRect(0, null);
			GameEngine.footerWidth = scaleWidth(100);
			GameEngine.footerHeight = scaleHeight(110);
			GameEngine.footerIconWidth = headerRect[2];
			GameEngine.footerTop = GameEngine.headerHeight;
			int bannerGap = scaleWidth(1);
			int arrowMargin = scaleWidth(4);
			int labelWidth = measureItems(codes, args) + scaleWidth(6);
			// Row content is the label plus three banner icons, each preceded by a 1-pixel scaled
			// gap.
			int itemsWidth = labelWidth + (bannerRect[2] + bannerGap) * 3;
			// The box widens to hold the row plus an arrow and margin on each side.
			if (GameEngine.footerWidth < itemsWidth + 2 * (arrowMargin + arrowRect[2] + 1))
				GameEngine.footerWidth = itemsWidth + 2 * (arrowMargin + arrowRect[2] + 1);
			GameEngine.footerX = (GameEngine.screenWidth - GameEngine.footerWidth) / 2;
			int freeHeight = GameEngine.bodyHeight - GameEngine.softkeyBarHeight;
			// A box taller than the free height is cut to 2 pixels less than that height.
			if (GameEngine.footerHeight > freeHeight)
				GameEngine.footerHeight = freeHeight - 2;
			GameEngine.footerY = GameEngine.bodyTop + (freeHeight - GameEngine.footerHeight) / 2;
			GameEngine.footerItemsX = GameEngine.footerX + (GameEngine.footerWidth - itemsWidth) / 2;
			int itemsX = GameEngine.footerItemsX;
			int bannerPitch = bannerGap + bannerRect[2];
			GameEngine.footerLeftArrowX = itemsX - arrowRect[2] - arrowMargin;
			int firstX = itemsX + labelWidth + bannerGap;
			GameEngine.footerFirstX = firstX;
			GameEngine.footerSecondX = firstX + bannerPitch;
			GameEngine.footerThirdX = firstX + bannerPitch + bannerPitch;
			GameEngine.footerBottom = GameEngine.footerY + GameEngine.footerHeight;
			// footerBottom is kept at least as low as the bottom of the header frame under the
			// title bar.
			if (GameEngine.footerBottom < GameEngine.topBarHeight + GameEngine.titleBarHeight + headerRect[3])
				GameEngine.footerBottom = GameEngine.topBarHeight + GameEngine.titleBarHeight + headerRect[3];
			int lineHeight = instance.textFont.getLineHeight();
			int rowPitch = lineHeight + 1;
			int rowsHeight = ((GameEngine.footerHeight - 2 * (GameEngine.arrowHeight + 1) - lineHeight) / rowPitch) * rowPitch + lineHeight;
			int arrowRoom = 2 * Math.max((GameEngine.footerHeight - rowsHeight) / 2, GameEngine.arrowHeight + 1);
			int rows = (GameEngine.footerHeight - arrowRoom - lineHeight) / rowPitch + 1;
			int rowsY = (GameEngine.footerHeight - ((rows - 1) * rowPitch + lineHeight)) / 2 + GameEngine.footerY;
			GameEngine.footerRows = rows;
			GameEngine.footerRowsY = rowsY;
		}
	}

    // The constructor steps run in a fixed order: full-screen mode first, then pauseState,
    // then the fields below; initBuffers must run before the resource loads that follow it.
    public GameScreen() {
        // GameCanvas(false) keeps the normal keyPressed/keyReleased callbacks, which markKey
        // relies on.
        super(false);
        this.setFullScreenMode(true);
        this.pauseState = 0;
        this.debugMode = false;
        // No code command is pending.
        this.pendingCommand = -1;
        this.longestCode = 0;
        this.commandList = new Vector();
        this.lock = new Object();
        this.labels = new char[3][];
        this.initBuffers();
        // These first two codes take commandList indices 0 and 1, which run treats as toggles of
        // the fps and memory overlays instead of looking up their text.
        this.addLine("#2005");
        this.addLine("#2006");
        this.running = true;
        // Each entry in langPath is a fixed-width "/text_xx.utf8" record: 6 + 2 + 5 = 13
        // characters. selectLanguage uses this width as its stride.
        this.langEntryLength = "/text_".length() + 2 + ".utf8".length();
        this.csvRow = "";
        this.langPath = "";
        this.images = new Object[8];
        // Levels per city, 25 in all, one per byte from byteBuffer[44].
        this.cityLevels = new short[] { 4, 5, 5, 6, 5 };
        this.quickGameCity = -1;
        this.slots = new short[9][2];
        // Fresh progress block; loadData fills it from record "a" when one exists.
        this.byteBuffer = new byte[69];
        // Items per help page: pages 2, 3 and 4 have 9, 6 and 3 items that up and down step
        // through, the other pages only scroll.
        this.frameTable = new short[] { 0, 0, 9, 6, 3, 0 };
        this.columnCount = 0;
        this.listArea = GameEngine.createRect();
        dataLoaded = false;
        // Pairs of (resource, MIME type). Sound id n uses entries 2n and 2n + 1, so playSound(0)
        // plays the first pair; empty resources are skipped when the sounds are loaded.
        resourceNames = new String[]{"?27?", "audio/midi", "?28?", "audio/midi", "", "audio/midi", "?29?", "audio/midi", "?210?", "audio/midi",
                "/tablewin.mid", "audio/midi", "/tableloss.mid", "audio/midi", "/reward.mid", "audio/midi", "/menusel.mid", "audio/midi", "/fireball.mid", "audio/midi",
                "/table.mid", "audio/midi", "/themereggae.mid", "audio/midi", "/themelasvegas.mid", "audio/midi", "/themelondon.mid", "audio/midi",
                "/themebeijing.mid", "audio/midi", "/thememontecarlo.mid", "audio/midi"};
        stateStack = new int[10];
        instance = this;
        // All dirty bits set, so every layout method computes its values on first use.
        currentPage = -1;
        System.currentTimeMillis();
        // The tutorial prompt flag starts true until load step 12 reads the saved one.
        firstRun = true;
    }

    // Reads the string file at path and returns the lines that belong to the given section.
    public final char[][] loadSection(String path, int section) {
        // The file holds a short n, then n (first line, end line) int pairs, then UTF lines; the
        // pair for section picks which lines are kept.
        char[][] result = null;
        try {
            DataInputStream stream = Sprite.openResource(path);
            try {
                // indexBuffer keeps this table after the call, and resolveText subtracts a
                // section's first line from a text id.
                indexBuffer = new int[stream.readShort() * 2];
                for (int k = 0; k < indexBuffer.length; k++) {
                    indexBuffer[k] = stream.readInt();
                }
                int count = 0;
                int start = indexBuffer[section * 2];
                int end = indexBuffer[section * 2 + 1];
                // Sized to the section, so lines before start and from end on are read but
                // dropped.
                char[][] lines = new char[end - start][];
                int lineNumber = 0;
                while (true) {
                    // result is set inside the loop, so when readUTF throws at the end of the
                    // stream the filled array is what gets returned. A missing file or a section
                    // beyond the table throws earlier and leaves null, which findLine takes as an
                    // unreadable language.
                    result = lines;
                    String text = stream.readUTF();
                    if (text == null) {
                        break;
                    }
                    if (lineNumber >= start && lineNumber < end) {
                        lines[count] = text.toCharArray();
                        count++;
                    }
                    lineNumber++;
                }
            } finally {
                stream.close();
            }
        } catch (Exception ex) {
            // Reading stops at the end of the stream; the lines read so far are returned.
        }
        return result;
    }

    /**
     * Draws the frame shared by menus: a striped top band of topHeight, corner frames, a bordered
     * panel band, a striped lower area, a rounded box around the given rectangle and soft key
     * backgrounds sized to the current labels.
     */
    public final void drawScreenBackground(Graphics graphics, int boxX, int boxY, int boxWidth, int boxHeight, int topHeight, int bottomHeight, boolean showCenterFrame) {
        graphics.setColor(222464);
        int roundHeight = boxHeight + 1;
        graphics.fillRect(0, 0, GameEngine.screenWidth, topHeight);
        graphics.setColor(12544);
        int roundTop = boxY - 1;
        // Stripes start at 0 and step by two stripe heights, so stripe and gap alternate.
        for (int stripeY = 0; stripeY < topHeight; stripeY = stripeY + GameEngine.stripeHeight + GameEngine.stripeHeight) {
            graphics.fillRect(0, stripeY, GameEngine.screenWidth, GameEngine.stripeHeight);
        }
        arrowIcons.drawFrame(graphics, 5, -1, 0, 0);
        arrowIcons.drawFrame(graphics, 6, -1, GameEngine.screenWidth, 0);
        if (showCenterFrame) {
            arrowIcons.drawFrame(graphics, 0, -1, GameEngine.screenWidth / 2, topHeight / 2);
        }
        int areaStripeY = 0;
        // The panel starts headerOverlap above the end of the top band, moved by panelOffset; its
        // first and last rows get a one-pixel border.
        int panelY = topHeight - GameEngine.headerOverlap;
        int areaShift = bottomHeight - GameEngine.panelDepth + panelY;
        graphics.setColor(0);
        graphics.fillRect(0, GameEngine.panelOffset + panelY, GameEngine.screenWidth, bottomHeight);
        graphics.setColor(15441692);
        graphics.fillRect(0, GameEngine.panelOffset + panelY, GameEngine.screenWidth, 1);
        graphics.fillRect(0, GameEngine.panelOffset + panelY + bottomHeight - 1, GameEngine.screenWidth, 1);
        graphics.setColor(8704);
        graphics.fillRect(0, GameEngine.areaOffset + areaShift, GameEngine.screenWidth, GameEngine.areaHeight - areaShift);
        graphics.setColor(18176);
        for (; areaStripeY < GameEngine.areaHeight - areaShift; areaStripeY = areaStripeY + GameEngine.stripeHeight + GameEngine.stripeHeight) {
            graphics.fillRect(0, areaStripeY + GameEngine.areaOffset + areaShift, GameEngine.screenWidth, GameEngine.stripeHeight);
        }
        int rightWidth = 0;
        graphics.setColor(8704);
        // The box is one pixel larger than the rectangle on each side, so text drawn at the
        // rectangle's edges stays inside it.
        graphics.fillRoundRect(boxX - 1, roundTop, boxWidth + 2, roundHeight, GameEngine.arcWidth, GameEngine.arcHeight);
        graphics.setColor(18176);
        graphics.drawRoundRect(boxX - 1, roundTop, boxWidth + 2, roundHeight, GameEngine.arcWidth, GameEngine.arcHeight);
        int leftWidth = 0;
        // Soft key backgrounds are only as wide as their label plus 1 pixel; with no label nothing
        // is drawn on that side.
        if (instance.leftSoftKey != null) {
            leftWidth = 1 + measureText((char[]) instance.leftSoftKey);
        }
        if (instance.rightSoftKey != null) {
            rightWidth = 1 + measureText((char[]) instance.rightSoftKey);
        }
        graphics.setColor(8704);
        if (leftWidth != 0) {
            graphics.fillRect(0, GameEngine.contentBottom, leftWidth, GameEngine.softkeyBarHeight);
            arrowIcons.drawFrame(graphics, 1, -1, leftWidth, GameEngine.screenHeight);
        }
        if (rightWidth != 0) {
            graphics.fillRect(GameEngine.screenWidth - rightWidth, GameEngine.contentBottom, rightWidth, GameEngine.softkeyBarHeight);
            arrowIcons.drawFrame(graphics, 2, -1, GameEngine.screenWidth - rightWidth, GameEngine.screenHeight);
        }
        // The bottom corner frames are drawn last, over the soft key backgrounds.
        arrowIcons.drawFrame(graphics, 3, -1, 0, GameEngine.screenHeight);
        arrowIcons.drawFrame(graphics, 4, -1, GameEngine.screenWidth, GameEngine.screenHeight);
    }

    /**
     * Draws the rows of the screen sprite passed as font, where each row may span several lines,
     * scrolled so the selected row stays visible. Rows are drawn only while redraw bit 1 is set;
     * the arrows are drawn on every call.
     */
    public final void drawItemList(final Graphics graphics, final int x, final int y, final int w, final int h, final Sprite font) {
        final int lineHeight = this.textFont.getLineHeight();
        final int rowPitch = lineHeight + 1;
        // Each frame of the screen sprite is one row, given as its wrapped lines.
        final char[][][] items = font.getFrames();
        final int padding = GameEngine.arrowHeight + 2;
        final int listHeight = h - 2 * padding;
        final int itemCount = font.getFrameTotal();
        // visibleRows counts lines of one pitch, capped at the number of rows.
        final int visibleRows = Math.min(listHeight / rowPitch, itemCount);
        // The visible block is centred between the padding left for the arrows, and the clip keeps
        // partly scrolled rows inside it.
        final int listTop = y + padding + (listHeight - (visibleRows - 1) * rowPitch - lineHeight) / 2;
        final int listBottom = listTop - 1 + (visibleRows - 1) * rowPitch + lineHeight + 2;
        boolean showUpArrow = false;
        int rowClipOffset = 0;
        graphics.clipRect(x, listTop - 1, w, listBottom - (listTop - 1));
        boolean showDownArrow = false;
        int rowY;
        // Positions -8 and -9 page the list: the sprite is told how many lines fit, and the scroll
        // follows its target index directly.
        if (font.getPosition() != -8 && font.getPosition() != -9) {
            if (itemCount > visibleRows) {
                showDownArrow = true;
                final int target = font.getTargetIndex();
                showUpArrow = true;
                // Centred scrolling starts once the target row would lie past the middle. Example:
                // pitch 13, list height 100, 7 visible, target 6: 78 > 50, so a one-line row
                // scrolls by 13 * (6 - 3) = 39, capped at the pitch times the number of hidden
                // rows.
                if (rowPitch * target > listHeight / 2) {
                    int scroll = rowPitch * (target - visibleRows / 2) + (items[font.getOffset()].length - 1) * rowPitch / 2;
                    final int maxScroll = (itemCount - visibleRows) * rowPitch;
                    if (scroll >= maxScroll) {
                        scroll = maxScroll;
                    }
                    rowY = listTop - scroll;
                }
                else {
                    rowY = listTop;
                }
            }
            else {
                rowY = listTop;
            }
        }
        else {
            font.setLimit(visibleRows);
            rowY = listTop - rowPitch * font.getTargetIndex();
            if (font.getOffset() > 0) {
                showUpArrow = true;
            }
            // In paged mode the arrows follow the sprite's offset instead of the pixel scroll.
            if (font.getOffset() < font.getFrames().length - visibleRows) {
                showDownArrow = true;
            }
        }
        // Bit 0 marks the list as needing a redraw.
        if ((GameScreen.selectedIndex & 0x1) != 0x0) {
            GameScreen.selectedIndex &= 0xFFFFFFFE;
            for (int item = 0; item < items.length; ++item) {
                if (rowY < listTop && listTop < rowY + rowPitch) {
                    rowClipOffset = listTop - rowY;
                }
                final int offset = font.getOffset();
                // Only a list in position -2 highlights the row at the sprite's offset; paged
                // lists draw no highlight.
                final boolean selected = offset == item && font.getPosition() == -2;
                int lineLenMax = 0;
                for (int line = 0; line < items[item].length; ++line) {
                    lineLenMax = Math.max(lineLenMax, measureText(items[item][line]));
                }
                if (selected) {
                    // The highlight is one filled band per line of the row, framed by a one-pixel
                    // line above and below.
                    int highlightY = rowY + rowClipOffset;
                    graphics.setColor(12292919);
                    graphics.fillRect(x, highlightY - 1, w, 1);
                    graphics.setColor(6717030);
                    int drawn = 0;
                    while (drawn < items[item].length) {
                        ++drawn;
                        graphics.fillRect(x, highlightY, w, lineHeight);
                        highlightY += lineHeight;
                    }
                    graphics.setColor(12292919);
                    graphics.fillRect(x, highlightY, w, 1);
                }
                graphics.setColor(16777215);
                // columnCount serves as the running y of this row's lines.
                this.columnCount = rowY + rowClipOffset;
                for (int line = 0; line < items[item].length; ++line) {
                    // A line is drawn only if it ends above the list bottom.
                    if (this.columnCount + lineHeight < listBottom) {
                        this.textFont.drawCharsAt(graphics, items[item][line], x + w / 2, this.columnCount + rowPitch / 2, 3);
                    }
                    this.columnCount += lineHeight;
                }
                // The next row starts after every line of this one, one pitch per line.
                rowY += items[item].length * rowPitch;
            }
        }
        // The clip is reset before the arrows, which lie in the padding outside the list block.
        graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        if (showUpArrow) {
            graphics.setColor(0);
            // Each arrow is drawn over a black box that erases its previous position, and bit 0 of
            // animFrame moves it by one pixel on alternate frames.
            graphics.fillRect(x + w / 2 - GameEngine.arrowWidth / 2, y, GameEngine.arrowWidth, GameEngine.arrowHeight);
            GameScreen.arrowIcons.drawFrame(graphics, 7, -1, x + w / 2, y + (this.animFrame & 0x1));
        }
        if (showDownArrow) {
            final int bottom = y + h;
            graphics.setColor(0);
            graphics.fillRect(x + w / 2 - GameEngine.arrowWidth / 2, bottom - GameEngine.arrowHeight, GameEngine.arrowWidth, GameEngine.arrowHeight);
            GameScreen.arrowIcons.drawFrame(graphics, 8, -1, x + w / 2, bottom - (this.animFrame & 0x1));
        }
    }

	/**
	 * Draws the state on top of the stack, then the wipe and the debug overlay. In the menu,
	 * picker and grid states parts whose redraw bit in selectedIndex is clear are skipped, so the
	 * work per frame stays small while nothing changes.
	 */
	public final void paint( Graphics g ) {
		synchronized (lock) {
			int state = currentState();
			switch (state) {
			// States 0 and 1 show the logo, once loaded, centred on white.
			case 0:
			case 1:
				g.setColor(0xffffff);
				g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
				if (logoImage != null)
					g.drawImage(logoImage, (GameEngine.screenWidth / 2) - (logoImage.getWidth() / 2), (GameEngine.screenHeight / 2)
							- (logoImage.getHeight() / 2), Graphics.LEFT | Graphics.TOP);
				break;
			// Loading states: state 2 shows the logo, state 10 the score table of the current
			// page, the others a plain background, with a progress bar while load steps remain.
			case 2:
			case 4:
			case 5:
			case 10:
			case 11:
			case 12: {
				// No soft keys are shown while loading.
				leftSoftKey = null;
				rightSoftKey = null;
				if ((state == 2) || (state == 10)) {

					if (state == 2) {
						g.setColor(0xffffff);
						g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);

						if (logoImage != null)
							g.drawImage(logoImage, (GameEngine.screenWidth / 2) - (logoImage.getWidth() / 2), (GameEngine.screenHeight / 2)
									- (logoImage.getHeight() / 2), Graphics.LEFT | Graphics.TOP);

					} else {
						g.setColor(0x2800);
						g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);

						if (mainMenu != null) {

							// A negative title y hides the table title.
							if (GameEngine.scoresTitleY >= 0) {
								this.textFont.drawCharsAt(g, getText(96), GameEngine.screenWidth / 2, GameEngine.scoresTitleY, 17);
							}

							int cy = GameEngine.scoresTop;
							// Three levels per page; page 3 or beyond shows levels 6 to 8.
							int curLevel = scorePage * 3;
							int endLevel = (scorePage + 1) * 3;

							if (endLevel >= 9) {
								curLevel = 6;
								endLevel = 9;
							}

							for (; curLevel < endLevel; ++curLevel) {
								titleFont.drawCharsAt(g, getText(59 + curLevel), GameEngine.edgeMargin, cy, 20);
								int rowY = cy + (titleFont.getLineHeight() + GameEngine.scoresGap);

								for (int j = 0; j < 5; j++) {
									// An icon id whose low byte is 0xFF leaves that slot empty.
									if ((byte) iconIds[curLevel * 5 + j] != -1) {
										GameEngine.drawIcon(g, iconIds[curLevel * 5 + j], -1,
												GameEngine.edgeMargin + j * (GameEngine.iconWidth + GameEngine.slotGap) - GameEngine.iconShiftX,
												rowY - GameEngine.iconShiftY, true, false);
									}
								}

								// Each level's value, from GameEngine.baseValues one index further
								// on, is drawn right-aligned at the right edge.
								valueFont.drawCharsAt(g, (new StringBuffer()).append("").append(GameEngine.baseValues[curLevel + 1]).toString().toCharArray(),
										GameEngine.rightEdge, rowY + (GameEngine.scoreRowHeight - valueFont.getLineHeight()) / 2 + 1, 24);

								cy = rowY + GameEngine.scoreRowHeight;
							}
						}
					}

				} else {
					g.setColor(0x2800);
					g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
				}

				// computeProgress returns -4096 once no load steps remain; until then the bar is
				// drawn in place of the prompt.
				int st = computeProgress();
				if (st != -4096) {
					drawProgress(g, state, st);

				} else {
					if (state == 10)
					{
						// The prompt blinks: it is drawn only in the second half of each second.
						if( (currentTime() % 1000) > 500) {

							titleFont.drawCharsAt(g, getText(32),
											GameEngine.promptLeft + GameEngine.promptWidth / 2, GameEngine.screenHeight - 1, 33);
						}
					}
				}

				break;
			}

			case 6:
			case 7:
			case 8:
			case 13: {
				// Menu states draw cachedScreen, choosing the layout by its position code.
				Sprite font = cachedScreen;

				// Both layout passes run before drawing, so the menu never uses stale GameEngine
				// values after a size or language change.
				initScreenMetrics();
				initLayout();
				g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);

				switch (font.getPosition()) {
				case -10:
				case -3: {
					// Text pages leave room for a scroll column of arrow width plus 4 pixels, half
					// on each side of the text area.
					int tc = GameEngine.arrowWidth + 4;
					instance.drawScreenBackground(g, instance.listArea[0] - (tc / 2),
							instance.listArea[1], instance.listArea[2] + (tc / 2), instance.listArea[3],
							GameEngine.topBarHeight, GameEngine.titleBarHeight, true);

					if (font.getTextRows() != null) {

						instance.drawLabel(g, font.getTextRows()[0], GameEngine.titleY);
					}

					// Text at least as tall as the area is drawn from the scroll position with
					// arrows; shorter text is centred in the area.
					if (font.getFrames()[0].length * instance.textFont.getLineHeight() >= instance.listArea[3]) {
						drawTextLines(g, instance.textFont, font.getFrames()[0],
								instance.listArea[0] - (tc / 2), instance.listArea[1], instance.listArea[2],
								instance.getScrollPosition(), instance.getScrollStep(), 17);


						// The scroll column lies at the right edge of the widened text area.
						int arrowX = instance.listArea[0] + instance.listArea[2] - (tc - tc / 2);


						g.setColor(0x4700);
						g.fillRect(arrowX + 1, instance.listArea[1] + 2, GameEngine.arrowWidth - 2, instance.listArea[3] - 4);


						g.setColor(0x000000);
						// The up arrow appears only once the frame is scrolled past its first
						// line, the down arrow only before the last page.
						if (!instance.isScrolledToTop()) {
							g.fillRect(arrowX, instance.listArea[1], GameEngine.arrowWidth, GameEngine.arrowHeight);

							arrowIcons.drawFrame(g, 7, -1,
									arrowX + GameEngine.arrowWidth / 2,
									instance.listArea[1] + (instance.animFrame & 1) + 1);
						}

						if (!instance.isScrolledToBottom()) {
							g.fillRect(arrowX, instance.listArea[1] + instance.listArea[3] - GameEngine.arrowHeight,
									GameEngine.arrowWidth, GameEngine.arrowHeight);

							arrowIcons.drawFrame(g, 8, -1,
									arrowX + GameEngine.arrowWidth / 2,
									instance.listArea[1] + instance.listArea[3] -
									(instance.animFrame & 1) - 1);
						}

					} else {
						drawTextLines(g, instance.textFont, font.getFrames()[0],
								instance.listArea[0], instance.listArea[1] + (instance.listArea[3] / 2),
								instance.listArea[2], instance.getScrollPosition(), instance.getScrollStep(), 3);
					}

					instance.drawTitleBar(g, (char[])instance.leftSoftKey, (char[])instance.rightSoftKey);
				}
				break;

				case -9:
				case -8:
				case -5:
				case -4:
				case -2:
					// List screens: the background is redrawn only while redraw bit 4 is set.
					if ((selectedIndex & 0x0004) != 0) {

						selectedIndex &= ~0x0004;
						int ox = instance.listArea[0];
						int by = instance.listArea[1];
						int headerTop = 0;

						// The top band is drawn unless the list sits at bottomDialogY while that
						// differs from fullDialogY.
						if ((instance.listArea[1] == GameEngine.fullDialogY) || (instance.listArea[1] != GameEngine.bottomDialogY)) {
							headerTop = GameEngine.topBarHeight;
						}

						instance.drawScreenBackground(g, ox, by, instance.listArea[2], instance.listArea[3], headerTop, GameEngine.titleBarHeight, true);
					}

					if ((selectedIndex & 0x0002) != 0) {
						selectedIndex &= ~0x0002;
						if (font.getTextRows() != null) {
							if ((instance.listArea[1] == GameEngine.fullDialogY) || (instance.listArea[1] != GameEngine.bottomDialogY))
							{
								instance.drawLabel(g, font.getTextRows()[0], GameEngine.titleY);

							} else {
								instance.drawLabel(g, font.getTextRows()[0], 0);
							}
						}
					}

					// With the operator property, position -9 lists helpLines above the rows and
					// the rows get the remaining height.
					if (instance.hasOperatorProperty()) {
						int yb = instance.listArea[1];

						if (font.getPosition() == -9) {
							g.setColor(0xffffff);
							int yTmp = yb + instance.textFont.getLineHeight();

							for (int i = 0; i < instance.helpLines.length; i++) {
								instance.textFont.drawCharsAt(g, instance.helpLines[i], GameEngine.screenWidth / 2, yTmp, 273);
								yTmp += instance.textFont.getLineHeight();
							}

							yb = yTmp;
						}

						++yb;

						if (font.getFrames() != null) {
							instance.drawItemList(g, instance.listArea[0], yb,
									instance.listArea[2], instance.listArea[3] - (yb - instance.listArea[1]), font);
						}

					} else {
						if (font.getFrames() != null) {
							instance.drawItemList(g, instance.listArea[0], instance.listArea[1],
									instance.listArea[2], instance.listArea[3], font);
						}
					}

					// Soft key labels are redrawn only with redraw bit 8.
					if ((selectedIndex & 0x0008) != 0) {
						selectedIndex &= ~0x0008;
						instance.drawTitleBar(g, (char[])instance.leftSoftKey, (char[])instance.rightSoftKey);
					}
					break;

				// Splash screen: the background image with text 115 below it until the sounds are
				// loaded, then the screen's text while gameOver is true, which run toggles on the
				// scene's second timer.
				case -7:
					g.setColor(0x0);
					g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
					if (instance.background != null) {
						g.drawImage(instance.background, (GameEngine.screenWidth / 2) - (instance.background.getWidth() / 2),
								(GameEngine.screenHeight / 2) - (instance.background.getHeight() / 2), Graphics.LEFT | Graphics.TOP);
					}

					if (instance.dataLoaded) {
						if (instance.gameOver)
						{
							drawTextLines(g, instance.textFont, font.getFrames()[0], 0, GameEngine.screenHeight - 2,
									GameEngine.screenWidth, instance.getScrollPosition(), instance.getScrollStep(), 33);
						}
					} else {
						char[][] loadingLines = {getText(115)};
						drawTextLines(g, instance.textFont, loadingLines, 0,
								GameEngine.screenHeight - 2, GameEngine.screenWidth, instance.getScrollPosition(), instance.getScrollStep(), 33);
					}

					instance.drawTitleBar(g, (char[])instance.leftSoftKey, (char[])instance.rightSoftKey);
					break;

				// Position -6 shows the splash image on a fixed backdrop with the screen text at
				// the bottom.
				case -6:
					g.setColor(0x14D00);
					g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
					g.drawImage(instance.backgroundImage, (GameEngine.screenWidth / 2) -
							(instance.backgroundImage.getWidth() / 2),
							( GameEngine.screenHeight / 2) -
							(instance.backgroundImage.getHeight() / 2), Graphics.LEFT | Graphics.TOP);

					drawTextLines(g, instance.textFont, font.getFrames()[0], 0, GameEngine.screenHeight - 2, GameEngine.screenWidth,
							instance.getScrollPosition(), instance.getScrollStep(), 33);

					instance.drawTitleBar(g, (char[])instance.leftSoftKey, (char[])instance.rightSoftKey);
					break;

				default:
					break;
				}

				break;
			}

			case 9:
				// The level is drawn only once currentMenu is 1, which updateState sets when state
				// 9 is entered from state 10 or 8.
				if (currentMenu == 1) {
					engine.draw(g);
				}
				break;

			case 14: {
				// The picker is drawn only once loading is done; until then the progress bar with
				// the caption of state 4 is shown.
				if (instance.computeProgress() == -4096) {
					// run calls layoutFooter every frame in this state; while footerHeight is
					// still 0 nothing is drawn.
					if (GameEngine.footerHeight != 0) {
						layoutFooter();

						Sprite cursorMenu = confirmMenu;
						Sprite imgArrows = arrowIcons;

						int lineHeight = this.textFont.getLineHeight();
						int rowHeight = lineHeight + 1;
						int visibleRows = GameEngine.footerRows;
						int y = GameEngine.footerRowsY;

						// The background is redrawn for bit 1 or bit 4, but only bit 4 is cleared
						// here because the rows below still need bit 1.
						if ((selectedIndex & 0x0005) != 0) {
							selectedIndex &= ~0x0004;
							g.setColor(0x5127);
							g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);


							instance.drawScreenBackground(g, GameEngine.footerX, GameEngine.footerY, GameEngine.footerWidth,
									GameEngine.footerHeight, GameEngine.topBarHeight, GameEngine.titleBarHeight, false);

							g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
						}

						if ((selectedIndex & 0x0010) != 0) {
							selectedIndex &= ~0x0010;
							// The city icon is frame 5 plus the city in confirmMenu.
							cursorMenu.drawFrame(g, 5 + selectedCity, -1,
									GameEngine.footerIconWidth, GameEngine.footerTop);
						}

						if ((selectedIndex & 0x0001) != 0) {
							selectedIndex &= ~0x0001;
							// The highlight row is the cursor's position relative to the first
							// visible row (firstShownLevel). It lies inside the frame only while
							// firstShownLevel <= selectedLevel < firstShownLevel + listRows.
							int curY = y + (selectedLevel - firstShownLevel) * rowHeight;
							g.setColor(0xBB9337);
							g.fillRect(GameEngine.footerX, curY - 1, GameEngine.footerWidth, 1);
							g.fillRect(GameEngine.footerX, curY + lineHeight, GameEngine.footerWidth, 1);

							int curRow = 0;
							g.setColor(0x667E66);
							g.fillRect(GameEngine.footerX, curY, GameEngine.footerWidth,
									lineHeight);

							while (curRow < visibleRows) {
								int level = curRow + firstShownLevel;
								// Stops at the city's last level when fewer levels than rows
								// remain.
								if (level >= grid[selectedCity].length) {
									break;
								}

								int rowY = y + rowHeight / 2;
								char[][] help;
								char[] key;
								int width;

								// Open levels show text 37 filled with the level number counted
								// from 1; closed ones show answer text 208 with frame 4 of
								// confirmMenu at the left.
								if (grid[selectedCity][level] == 1) {
									help = new char[1][];
									help[0] =

													( new String( "" + ( level + 1 ) ) ).toCharArray();
									key = getText(37);
									width = GameEngine.screenWidth;

								} else {
									help = null;
									key = getAnswerText(208);
									width = GameEngine.screenWidth;
								}

								this.textFont.drawCharsAt
								(g, wrapText(this.textFont, key, width, help)[0],
								 GameEngine.footerItemsX, rowY, 6);

								if (grid[selectedCity][level] == 0) {
									cursorMenu.drawFrame(g, 4, -1,
											GameEngine.footerLeftArrowX, rowY);
								}

								// The level's step number selects its byte byteBuffer[44 + step];
								// bits 1, 2 and 4 choose banner frames 1, 2 and 3 for the three
								// columns, and a clear bit draws frame 0.
								int flags = getLevelStep(selectedCity, level);

								int c;

								c = instance.testBit(1, flags) ? 1 : 0;
								bannerSkin.drawFrame(g, c, -1, GameEngine.footerFirstX, rowY);

								c = instance.testBit(2, flags) ? 2 : 0;
								bannerSkin.drawFrame(g, c, -1, GameEngine.footerSecondX, rowY);

								c = instance.testBit(4, flags) ? 3 : 0;
								bannerSkin.drawFrame(g, c, -1, GameEngine.footerThirdX, rowY);

								++curRow;
								// rowY is the row's centre; adding the other half of the pitch
								// keeps the advance at exactly one pitch even when the pitch is
								// odd.
								y = rowY + (rowHeight - rowHeight / 2);
							}
						}

						g.setColor(0);

						if (firstShownLevel > 0) {
							g.fillRect(GameEngine.footerX + (GameEngine.footerWidth / 2) - GameEngine.arrowWidth / 2,
									GameEngine.footerY, GameEngine.arrowWidth, GameEngine.arrowHeight);

							imgArrows.drawFrame(g, 7, -1,
									GameEngine.footerX + (GameEngine.footerWidth / 2), GameEngine.footerY + (animFrame % 2));
						}

						// The down arrow appears only while rows remain below the visible window.
						// The up arrow above appears only when firstShownLevel > 0.
						if (firstShownLevel + visibleRows < grid[selectedCity].length) {
							int y0;

							y0 = GameEngine.footerY + GameEngine.footerHeight;
							g.fillRect(GameEngine.footerX + (GameEngine.footerWidth / 2) - GameEngine.arrowWidth / 2, y0
									- GameEngine.arrowHeight, GameEngine.arrowWidth, GameEngine.arrowHeight);

							imgArrows.drawFrame(g, 8, -1,
									GameEngine.footerX + (GameEngine.footerWidth / 2), y0 - (animFrame % 2));
						}

						// City arrows appear only while a city lies to the left or right; the last
						// city has index 4.
						if (selectedCity > 0) {
							g.fillRect(GameEngine.menuBarLeft, GameEngine.titleCenterY -
									(GameEngine.scrollBarHeight / 2),
									GameEngine.scrollBarWidth, GameEngine.scrollBarHeight);

							imgArrows.drawFrame(g, 9, -1,
									GameEngine.menuBarLeft + (animFrame % 2), GameEngine.titleCenterY);
						}

						if (selectedCity < 4) {
							g.fillRect(GameEngine.menuBarRight - GameEngine.scrollBarWidth, GameEngine.titleCenterY -
									(GameEngine.scrollBarHeight / 2), GameEngine.scrollBarWidth, GameEngine.scrollBarHeight);

							imgArrows.drawFrame(g, 10, -1, GameEngine.menuBarRight - (animFrame % 2), GameEngine.titleCenterY );
						}

						if ((selectedIndex & 0x0002) != 0) {
							selectedIndex &= ~0x0002;
							instance.drawLabel(g, getText(43 + selectedCity), GameEngine.titleY);
						}

						if ((selectedIndex & 0x0008) != 0) {
							selectedIndex &= ~0x0008;
							instance.drawTitleBar(g, (char[]) instance.leftSoftKey, (char[]) instance.rightSoftKey);
						}
					}
				} else {
					g.setColor(0);
					g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
					instance.drawProgress(g, 4, instance.computeProgress());
				}
				break;
			}

			case 15:
				layoutMainMenu();
				if ((selectedIndex & 0x0001) != 0) {
					selectedIndex &= ~0x0001;
					Sprite sbstatus = gridIcons;
					g.setColor(0x5127);
					g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);

					instance.drawScreenBackground(g, GameEngine.gridX, GameEngine.gridY, GameEngine.gridWidth, GameEngine.gridHeight, 0, GameEngine.titleBarHeight, false);

					instance.drawTitleBar(g, null, (char[]) instance.rightSoftKey);

					// Cell index in reading order: row times 3 plus column.
					int cY = this.cursorRow * 3 + cursorCol;
					instance.drawLabel(g, getText(59 + cY), GameEngine.titleY + (0 - GameEngine.topBarHeight));
					int px = GameEngine.tileWidth + GameEngine.tileGapX;
					int py = GameEngine.tileHeight + GameEngine.tileGapY;
					for (int pic = 0; pic < 9; ++pic) {
						sbstatus.drawFrame(g, 0 + pic, -1, GameEngine.firstTileX + (pic % 3) * px,
								GameEngine.firstTileY + (pic / 3) * py);
					}

					g.setColor(0xffffff);
					g.drawRect(GameEngine.firstTileX - 1 + (cY % 3) * px - GameEngine.tileWidth / 2,
							GameEngine.firstTileY - 1 + (cY / 3) * py - GameEngine.tileHeight / 2,
							GameEngine.tileWidth + 1, GameEngine.tileHeight + 1);

					int textY = GameEngine.firstTileY + 3 * py -
							GameEngine.tileHeight / 2;
					// slots[cell] holds {count, rank}; a rank below 5 also shows how much the next
					// rank needs.
					short items = slots[cY][1];
					char[] key = Integer.toString(slots[cY][0]).toCharArray();
					char[][] d = null;

					if (items < 5) {
						char[][] args = new char[1][];

						// Each cell has six thresholds, and entry rank + 1 is where the next rank
						// starts. A threshold of exactly 1 takes text 111 in place of 110.
						short value = GameEngine.rankThresholds[cY * 6 + items + 1];

						args[0] = Integer.toString(value).toCharArray();

						int id;

						if (value == 1) {
							id = 111;
						} else {
							id = 110;
						}

						d = wrapText(this.textFont, getText(id), GameEngine.gridWidth,
								args);
					}

					// space is the room left between the tiles and the grid bottom after two
					// heading lines; s splits what the wrapped lines leave into equal margins
					// above and below.
					int space = GameEngine.gridY + GameEngine.gridHeight - textY - headingFont.getLineHeight() * 2;
					int lineHeight = this.textFont.getLineHeight();
					int lines;
					if (d != null)  {
						lines = d.length;
					} else {
						lines = 0;
					}

					int s = (space - lineHeight * lines) / 2;
					textY += s;
					headingFont.drawCharsAt(g, key, GameEngine.screenWidth / 2, textY, 1);

					textY += headingFont.getLineHeight();
					headingFont.drawCharsAt(g, getText(103 + items), GameEngine.screenWidth / 2, textY,
							1);
					textY += headingFont.getLineHeight() + s;
					if (d != null) {
						for (int z = 0; z < d.length; z++) {
							this.textFont.drawCharsAt(g, d[z], GameEngine.screenWidth / 2, textY,
									1 );
							textY += this.textFont.getLineHeight();
						}
					}
				}
				break;

			case 16: {
				layoutScoreBoard();

				Sprite font = this.textFont;
				int ht = font.getLineHeight();
				Sprite arrow = arrowIcons;
				g.setColor(0x5127);
				g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);

				instance.drawScreenBackground(g, GameEngine.boardX, GameEngine.boardY, GameEngine.boardWidth, GameEngine.boardHeight, 0, GameEngine.titleBarHeight, true);

				instance.drawTitleBar(g, (char[]) instance.leftSoftKey, (char[]) instance.rightSoftKey);

				// Page titles are texts 50 to 54, and page 5 uses text 31.
				int key = (helpPage != 5) ? (50 + helpPage) : 31;

				char[] d = getText( key );
				int w = measureText( d );
				// x is where the left arrow would sit beside the title tab; each arrow moves out
				// to the arrow bar's edge when that edge is farther out.
				int x =


						(GameEngine.screenWidth / 2) - ( GameEngine.tabPadding + GameEngine.scrollBarWidth + 1 ) - (w / 2);

				arrow.drawFrame(g, 9, -1, Math.min( x, GameEngine.menuBarLeft ) + ( animFrame & 1 ), GameEngine.titleCenterY + (0 - GameEngine.topBarHeight));

				arrow.drawFrame(g, 10, -1, Math.max( x + ( w + 2 * ( GameEngine.tabPadding + GameEngine.scrollBarWidth + 1 ) ), GameEngine.menuBarRight ) - ( animFrame & 1 ),
						GameEngine.titleCenterY + (0 - GameEngine.topBarHeight));

				g.setColor(0xFFAC1F);
				g.fillRoundRect(GameEngine.screenWidth / 2 - (w / 2) - GameEngine.tabPadding,
						GameEngine.titleY +
						(0 - GameEngine.topBarHeight), w + 2 * GameEngine.tabPadding, GameEngine.titleBarHeight, GameEngine.tabPadding, GameEngine.tabArc);

				font.drawCharsAt(g, d, (GameEngine.screenWidth / 2), GameEngine.tabTextY + (0 - GameEngine.topBarHeight), 3);

				// Pages 2 to 4 show the item at cursor: page 2 a name, a value line and five
				// icons, page 3 a title, page 4 a banner and its title.
				switch (helpPage) {
				case 2: {
					titleFont.drawCharsAt(g, getText(59 + cursor), (GameEngine.screenWidth / 2),
							GameEngine.boardTitleY, 17);
					char[][] pointsText = {Integer.toString(GameEngine.baseValues[cursor + 1]).toCharArray()};
					d = instance.wrapText
							(font,
							 getText(95), GameEngine.screenWidth, pointsText)[0];

					font.drawCharsAt(g, d, (GameEngine.screenWidth / 2),
							GameEngine.boardNameY, 17);

					for (int i = 0; i < 5; ++i) {
						GameEngine.drawIcon(g, levelIcons[cursor * 5 + i], -1,
								GameEngine.slotsX + (i * (GameEngine.slotWidth + GameEngine.slotGap)), GameEngine.boardScoreY, true, false);
					}
					break;
				}

				case 3: {
					titleFont.drawCharsAt(g, getText(77 + cursor), (GameEngine.screenWidth / 2),
							GameEngine.boardLabelY, 17);
					break;
				}

				case 4: {
					int halfTextWidth = titleFont.measureText(getText(92 + cursor)) / 2;
					bannerSkin.drawFrame(g, 1 + cursor, -1, (GameEngine.screenWidth / 2) - halfTextWidth - GameEngine.boardBannerWidth, GameEngine.boardHintY + (titleFont.getLineHeight() / 2));
					d = getText(92 + cursor);
					titleFont.drawCharsAt(g, d, (GameEngine.screenWidth / 2) + GameEngine.boardBannerWidth, GameEngine.boardHintY, 17);
					break;
				}

				default:
					break;
				}

				// Body text is clipped to the board; r records that a line would cross the board's
				// bottom, which shows the down arrow.
				g.setClip(GameEngine.boardX, GameEngine.boardY, GameEngine.boardWidth, GameEngine.boardHeight);
				int r = 0;
				int firstLine = getScrollPosition();
				for (int yi = 0; yi < hintTitles.length; yi++) {
					if (yi + firstLine < hintTitles.length) {
						if (helpTextY + (yi + 1) * ht > GameEngine.boardY + GameEngine.boardHeight) {
							r = 1;
							break;
						}

						font.drawCharsAt(g,
								hintTitles[yi + firstLine], (GameEngine.screenWidth / 2),
								helpTextY + yi * ht, 17);
					}
				}
				g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);

				// Item pages show both arrows, because up and down there also change the item.
				if ((helpPage == 3) || (helpPage == 2) || (helpPage == 4)) {
					arrow.drawFrame(g, 7, -1, (GameEngine.screenWidth / 2),
							GameEngine.boardArrowUpY + (animFrame & 1));
					arrow.drawFrame(g, 8, -1, (GameEngine.screenWidth / 2),
							GameEngine.boardArrowDownY - (animFrame & 1));
				} else {

					if (firstLine > 0) {
						arrow.drawFrame(g, 7, -1, (GameEngine.screenWidth / 2),
								GameEngine.boardArrowUpY + (animFrame & 1));
					}

					if (r != 0) {
						arrow.drawFrame(g, 8, -1, (GameEngine.screenWidth / 2),
								GameEngine.boardArrowDownY - (animFrame & 1));
					}
				}

			}

			break;

			case 17: {
				g.setColor(0x5127);
				g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
				int m = GameEngine.arrowWidth + 4;
				{
					int arrowX;
					instance.drawScreenBackground(g, GameEngine.helpX -
							(m / 2), GameEngine.helpY,
							GameEngine.helpWidth + (m / 2), GameEngine.helpHeight, GameEngine.helpTopOffset, GameEngine.titleBarHeight, true);

					instance.drawLabel(g, getText(102),
							GameEngine.helpTopOffset);

					// As on text pages, text at least as tall as the help box scrolls with arrows,
					// and shorter text is centred.
					if (dialogLines.length * listFont.getLineHeight() >= GameEngine.helpHeight) {
						drawTextLines(g, listFont, dialogLines, GameEngine.helpX -
								(m / 2),
								GameEngine.helpY,
								GameEngine.helpWidth, instance.getScrollPosition(), instance.getScrollStep(), 17 );

						arrowX = GameEngine.helpX +
								GameEngine.helpWidth -
								(m - (m / 2));

						g.setColor(0);
						if (!isScrolledToTop()) {
							g.fillRect(arrowX, GameEngine.helpY, GameEngine.arrowWidth, GameEngine.arrowHeight);
							arrowIcons.drawFrame(g, 7,
									-1, arrowX + (GameEngine.arrowWidth / 2),
									GameEngine.helpY +
									(animFrame & 1));
						}

						if (!isScrolledToBottom()) {
							g.fillRect(arrowX, GameEngine.helpY + GameEngine.helpHeight -
									GameEngine.arrowHeight, GameEngine.arrowWidth, GameEngine.arrowHeight);
							arrowIcons.drawFrame(g, 8, -1,
									arrowX + (GameEngine.arrowWidth / 2),
									GameEngine.helpY + GameEngine.helpHeight -
									(animFrame & 1));
						}
					} else {
						drawTextLines(g, listFont, dialogLines,
								GameEngine.helpX,
								GameEngine.helpY + GameEngine.helpHeight / 2,
								GameEngine.helpWidth, instance.getScrollPosition(), instance.getScrollStep(), 3 );
					}

					instance.drawTitleBar(g, (char[]) instance.leftSoftKey, (char[]) instance.rightSoftKey);
				}

			}

			break;

			default:
				break;
			}

			// screen wipe transition
			if (this.flashStart != 0) {
				int yi = 0;
				int cp = GameEngine.screenHeight / 20;
				int tc = currentTime() - this.flashStart;
				int y2 = -1;

				if (tc < 500) {
					y2 = GameEngine.interpolate(0, GameEngine.screenHeight, 0, tc, 500) - 3 * cp;
					yi = y2 + 6 * cp;
				} else {
					if (tc < 1000) {
						yi = GameEngine.interpolate(0, GameEngine.screenHeight, 0, tc - 500, 500) - 3 * cp;
						// In the second half every redraw bit is set, so the new state's screen is
						// drawn in full under the wipe.
						selectedIndex |= 0xFFFFFFFF;
						y2 = yi + 6 * cp;
					}
				}

				if (y2 >= 0) {
					g.setColor(0x000000);
					for (int cy = 0; cy < GameEngine.screenHeight; cy += cp) {
						int h = GameEngine.interpolate(cp, 0, y2, cy, yi);
						// Stripe heights are kept within 1 to cp pixels, so each stripe covers at
						// least one row.
						if (h < 1) {
							h = 1;
						}

						if (h > cp) {
							h = cp;
						}
						g.fillRect(0, cy, GameEngine.screenWidth, h);
					}
				}
			}

			System.currentTimeMillis();

			// text overlay in the top-left corner
			if (labels[0] != null ||
			                (labels[2] != null && defaultFont != null)) {
				g.setClip(0, 0, 128, 128);
				int rheight = defaultFont.getLineHeight() + 1;
				int y = 0;
				for (int i = 0; i < 3; i++) {
					char[] d = labels[i];
					if (d != null) {
						int w = defaultFont.measureRange(d, 0, d.length);
						g.setColor(0x00FF00FF);
						g.fillRect(0, y, w, rheight);
						g.setColor(0);
						defaultFont.drawChars( g, d, 0, d.length, 0, y, 20 );
					}
					y += rheight;
				}

			}
		}
	}

    // Wraps the text for the current text mode into lines and sets their top offset
    private void prepareLines(boolean flag) {
        Sprite f = textFont;
        // Sets hintTitles and helpTextY for the current help page; pages 2 to 4 take the text of
        // item cursor, texts 68, 83 and 89 plus cursor.
        switch (helpPage) {
            case 0:
                hintTitles = instance.wrapText(f, getText(56), GameEngine.boardInnerWidth, null);
                helpTextY = GameEngine.boardTextY;
                break;
            case 1: {
                // Both entries are overwritten at once, so the getText(34) and getText(18)
                // lookups only add calls; the two values passed are strings 113 and 114.
                char[][] lines = {getText(34), getText(18)};
                lines[0] = getText(113);
                lines[1] = getText(114);
                hintTitles = instance.wrapText(f, getText(55), GameEngine.screenWidth - 2, lines);
                helpTextY = GameEngine.boardIconY;
                break;
            }
            case 2:
                hintTitles = instance.wrapText(f, getText(68 + cursor), GameEngine.boardInnerWidth, null);
                helpTextY = GameEngine.summaryY;
                break;
            case 3:
                hintTitles = instance.wrapText(f, getText(83 + cursor), GameEngine.boardInnerWidth, null);
                helpTextY = GameEngine.boardValueY;
                break;
            case 4:
                hintTitles = instance.wrapText(f, getText(89 + cursor), GameEngine.screenWidth - 2, null);
                helpTextY = GameEngine.boardHintValueY;
                break;
            case 5: { // application name, version and vendor
                char[][] bo = new char[3][];
                String s = MidletHolder.getInstance().getAppProperty("MIDlet-Name");
                // MIDlet properties that are not set show as question marks.
                bo[0] = (s != null ? s : "??").toCharArray();
                s = MidletHolder.getInstance().getAppProperty("MIDlet-Version");
                bo[1] = (s != null ? s : "?.?.?").toCharArray();
                s = MidletHolder.getInstance().getAppProperty("MIDlet-Vendor");
                bo[2] = (s != null ? s : "??").toCharArray();
                hintTitles = instance.wrapText(f, getAnswerText(116), GameEngine.boardInnerWidth, bo);
                helpTextY = GameEngine.boardTextY;
                break;
            }
            default:
                break;
        }
        // When the page changes, the old page's frame is popped first so the stack depth stays the
        // same.
        if (flag) {
            popFrame();
        }
        // Runs on every call, even when helpPage matches no case, so hintTitles must already be set
        // or hintTitles.length fails.
        pushFrame(GameEngine.boardY + GameEngine.boardHeight - helpTextY, hintTitles.length, f.getLineHeight(), 0, false);
    }

   /**
    * Builds the screen for screenId by setting the header, queueing numbered text rows and calling
    * buildTable or a menu builder. Ids the switch does not handle, and branches that break without
    * building, return cachedScreen unchanged. Each call first resets listArea to the default list
    * rectangle, so any per-case area or width change lasts only until the next call.
    */
   public final Sprite buildScreen(int screenId) {
      Sprite screen = this.cachedScreen;
      instance.listArea = GameEngine.makeRect(GameEngine.listX, GameEngine.listY, GameEngine.listWidth, GameEngine.listHeight);
      switch(screenId) {
      case 0:
         // Only builds the language list when hasMultipleLanguages holds; otherwise control breaks
         // out and cachedScreen is returned. One row is queued per language.
         if(hasMultipleLanguages()) {
            // The right target -3 leaves the first language choice without a back command, so a
            // language has to be chosen.
            showDialog(0, -2, getAnswerText(129), -2, -3, selectLabel, backLabel);

            for(int row = 0; row < languageCount; ++row) {
               // Row ids 0 upward carry the names from csvRow, and handleSelection passes the
               // chosen row id to selectLanguage.
               this.queueText(0, row, this.getCsvField(row), null, -1);
            }

            return this.buildTable();
         }
         break;
      case 1:
         // This case swaps in the dialog's rectangle in place of the default set just above, so the
         // replacement must stay after the default assignment.
         instance.listArea = GameEngine.makeRect(GameEngine.dialogX, GameEngine.dialogY, GameEngine.dialogWidth, GameEngine.dialogHeight);
         // A target of -1 sends the yes or no label to handleAction, which passes it on to
         // handleCommand.
         showDialog(1, -3, getAnswerText(133), -2, -1, getYesLabel(), noLabel);
         char[] countText = null;
         char[][] countArgs = new char[1][];
         countArgs[0] = Integer.toString(this.blinkCounter).toCharArray();
         // Text choice depends on both soundEnabled and whether blinkCounter is exactly 1, giving
         // four variants: 122 or 120 when soundEnabled is false, 123 or 121 when it is true. The
         // count itself is always passed as the single format argument.
         if(!this.soundEnabled) {
            if(this.blinkCounter == 1) {
               countText = getAnswerText(122);
            } else {
               countText = getAnswerText(120);
            }
         } else if(this.blinkCounter != 1) {
            countText = getAnswerText(121);
         } else {
            countText = getAnswerText(123);
         }

         // The countdown text is queued with blinkCounter as its $0 argument. run's second timer
         // redraws the scene once per period and counts down; below 0 the settings are saved and
         // the game moves on.
         this.queueText(1, 0, countText, countArgs, -1);
         Sprite countScreen = this.buildTable();
         countScreen.setDelay(600);
         return countScreen;
      default:
         // Screens 21 to 45 exist only with the operator property set and demo mode off.
         if(hasOperatorProperty()) {
            switch(screenId) {
            case 21:
               // With returnScreen at -1 both the style value and the right command change (-3 and
               // null instead of -1 and cancelLabel), so the command only appears when returnScreen
               // is set.
               showDialog(21, -3, null, -3, this.returnScreen != -1?-1:-3, null, this.returnScreen != -1?cancelLabel:null);
               this.queueText(21, 0, getAnswerText(137), null, -1);
               screen = this.buildTable();
               // A long count is set for the waiting screen; in run, scene 21's first timer resets
               // the navigator and opens the screen for the pending request code.
               screen.setCount(60000);
               return screen;
            case 22:
               showDialog(22, -2, getAnswerText(164), -1, -3, selectLabel, backLabel);
               // The stored name is shown, cut to 12 characters, after answer text 138.
               this.queueText(22, 0, (new StringBuffer()).append(new String(getAnswerText(138))).append(" ").append(new String(this.getCurrentText(true))).toString().toCharArray(), null, -1);
               this.queueText(22, 1, getAnswerText(165), null, -1);
               break;
            case 23:
               showDialog(23, -3, getAnswerText(164), -1, -3, getText(112), backLabel);
               this.queueText(23, 0, (new StringBuffer()).append(new String(getAnswerText(138))).append(" ").append(new String(this.getCurrentText(true))).toString().toCharArray(), null, -1);
               break;
            case 24:
               showDialog(24, -2, getAnswerText(163), -1, -3, selectLabel, backLabel);
               // The "SPR" community gets answer text 140, others 179.
               this.queueText(24, 0, getAnswerText(!getOperatorCommunity().equals("SPR")?179:140), null, -1);
               this.queueText(24, 1, getAnswerText(165), null, -1);
               break;
            case 25:
               char[] code;
               if(getOperatorCommunity().equals("SPR")) {
                  code = this.nameChars;
                  if(!this.isReady()) {
                     // When isReady is false the entered code is shown with a trailing character
                     // 95 (underscore) appended on a copy, so nameChars itself is never modified.
                     // The commands still test nameChars.length, not the displayed length.
                     char[] withCursor = new char[code.length + 1];
                     System.arraycopy(code, 0, withCursor, 0, code.length);
                     withCursor[withCursor.length - 1] = 95;
                     code = withCursor;
                  }

                  char[] pin = this.pinChars;
                  // Select and clear appear only after something was typed; with an empty name the
                  // right key is back.
                  showDialog(25, -4, getAnswerText(141), -1, -1, this.nameChars.length == 0?null:selectLabel, this.nameChars.length == 0?backLabel:clearLabel);
                  this.queueText(25, 1, getAnswerText(142), null, -1);
                  if(code.length == 0) {
                     code = new char[0];
                  }

                  this.queueText(25, 2, code, null, -1);
                  this.queueText(25, 3, getAnswerText(143), null, -1);
                  if(pin.length == 0) {
                     pin = new char[0];
                  }

                  this.queueText(25, 4, pin, null, -1);
               } else {
                  code = this.nameChars;
                  if(!this.isReady()) {
                     char[] withCursor = new char[code.length + 1];
                     System.arraycopy(code, 0, withCursor, 0, code.length);
                     code = withCursor;
                     withCursor[withCursor.length - 1] = 95;
                  }

                  showDialog(25, -4, getAnswerText(141), -1, -1, this.nameChars.length == 0?null:okLabel, this.nameChars.length != 0?clearLabel:backLabel);
                  this.queueText(25, 1, getAnswerText(142), null, -1);
                  this.queueText(25, 2, code, null, -1);
                  screen = this.buildTable();
                  // The cursor starts on row 0.
                  screen.setFrameIndex(0);
                  return screen;
               }
               break;
            case 26:
               if(getOperatorCommunity().equals("SPR")) {
                  char[] pin = this.pinChars;
                  // The PIN always gets the trailing underscore in this case, whatever isReady
                  // returns, so pinWithCursor is never empty and the later length check never
                  // replaces it. setFrameIndex(3) is applied to the result.
                  char[] pinWithCursor = new char[pin.length + 1];
                  System.arraycopy(pin, 0, pinWithCursor, 0, pin.length);
                  pinWithCursor[pinWithCursor.length - 1] = 95;
                  char[] codeText = this.nameChars;
                  char[] title = getAnswerText(141);
                  Object leftLabel = this.pinChars.length == 0?null:selectLabel;
                  Object rightLabel = this.pinChars.length == 0?backLabel:clearLabel;
                  showDialog(26, -5, title, -1, -1, leftLabel, rightLabel);
                  this.queueText(26, 1, getAnswerText(142), null, -1);
                  if(codeText.length == 0) {
                     codeText = new char[0];
                  }

                  this.queueText(26, 2, codeText, null, -1);
                  this.queueText(26, 3, getAnswerText(143), null, -1);
                  if(pinWithCursor.length == 0) {
                     pinWithCursor = new char[0];
                  }

                  this.queueText(26, 4, pinWithCursor, null, -1);
                  screen = this.buildTable();
                  screen.setFrameIndex(3);
                  return screen;
               }

               return screen;
            case 27:
               // hintStyle is the row's action: 25 reopens code entry when the row is chosen. An
               // offset in (-40, 0] replaces the text with a fixed message whose row has no
               // action.
               int hintStyle = 25;
               char[] hintText = this.hint;
               if(this.offset <= 0 && this.offset > -40) {
                  hintStyle = -1;
                  if(getOperatorCommunity().equals("SPR")) {
                     hintText = getAnswerText(145);
                  } else {
                     hintText = getAnswerText(180);
                  }
               }

               showDialog(27, -3, null, -2, -3, okLabel, null);
               this.queueText(27, 0, hintText, null, hintStyle);
               break;
            case 28:
               showDialog(28, -3, null, -2, -3, okLabel, null);
               if(getOperatorCommunity().equals("SPR")) {
                  this.queueText(28, 0, getAnswerText(167), null, -1);
               } else if(getOperatorCommunity().equals("IPC")) {
                  // Other communities queue no row here.
                  this.queueText(28, 0, getAnswerText(182), null, -1);
               }
               break;
            case 29:
               showDialog(29, -3, null, -2, -3, okLabel, backLabel);
               this.queueText(29, 0, this.hint, null, -1);
               break;
            case 30:
               // Row ids 0 to 9 are ranking choices, and handleSelection requests 10 minus the id;
               // the "IPC" community offers only ids 5 to 9.
               showDialog(30, -2, getAnswerText(158), -2, 35, selectLabel, backLabel);
               if(!getOperatorCommunity().equals("IPC")) {
                  this.queueText(30, 0, getAnswerText(188), null, -1);
                  this.queueText(30, 1, getAnswerText(189), null, -1);
                  this.queueText(30, 2, getAnswerText(190), null, -1);
                  this.queueText(30, 3, getAnswerText(191), null, -1);
                  this.queueText(30, 4, getAnswerText(192), null, -1);
                  this.queueText(30, 5, getAnswerText(193), null, -1);
                  this.queueText(30, 6, getAnswerText(194), null, -1);
                  this.queueText(30, 7, getAnswerText(195), null, -1);
                  this.queueText(30, 8, getAnswerText(196), null, -1);
                  this.queueText(30, 9, getAnswerText(197), null, -1);
               } else {
                  this.queueText(30, 5, getAnswerText(183), null, -1);
                  this.queueText(30, 6, getAnswerText(184), null, -1);
                  this.queueText(30, 7, getAnswerText(185), null, -1);
                  this.queueText(30, 8, getAnswerText(186), null, -1);
                  this.queueText(30, 9, getAnswerText(187), null, -1);
               }
               break;
            case 31:
               // hudHeight holds the row id chosen on scene 30; its label fills the $0 of the
               // result text.
               int choice = this.hudHeight;
               if(!getOperatorCommunity().equals("SPR")) {
                  if(getOperatorCommunity().equals("IPC")) {
                     char[][] choiceArgs = new char[1][];
                     switch(choice) {
                     case 5:
                        choiceArgs[0] = getAnswerText(183);
                        break;
                     case 6:
                        choiceArgs[0] = getAnswerText(184);
                        break;
                     case 7:
                        choiceArgs[0] = getAnswerText(185);
                        break;
                     case 8:
                        choiceArgs[0] = getAnswerText(186);
                        break;
                     case 9:
                        choiceArgs[0] = getAnswerText(187);
                     }

                     showDialog(31, -3, null, -2, 30, ranksLabel, backLabel);
                     this.queueText(31, 0, getAnswerText(181), choiceArgs, -1);
                  } else {
                     showDialog(31, -3, null, -2, 30, ranksLabel, backLabel);
                     this.queueText(31, 0, getAnswerText(159), null, -1);
                  }
               } else {
                  char[][] choiceArgs = new char[1][];
                  switch(choice) {
                  case 0:
                     choiceArgs[0] = getAnswerText(188);
                     break;
                  case 1:
                     choiceArgs[0] = getAnswerText(189);
                     break;
                  case 2:
                     choiceArgs[0] = getAnswerText(190);
                     break;
                  case 3:
                     choiceArgs[0] = getAnswerText(191);
                     break;
                  case 4:
                     choiceArgs[0] = getAnswerText(192);
                     break;
                  case 5:
                     choiceArgs[0] = getAnswerText(193);
                     break;
                  case 6:
                     choiceArgs[0] = getAnswerText(194);
                     break;
                  case 7:
                     choiceArgs[0] = getAnswerText(195);
                     break;
                  case 8:
                     choiceArgs[0] = getAnswerText(196);
                     break;
                  case 9:
                     choiceArgs[0] = getAnswerText(197);
                  }

                  showDialog(31, -3, null, -2, 30, ranksLabel, backLabel);
                  this.queueText(31, 0, getAnswerText(160), choiceArgs, -1);
               }

               return this.buildTable();
            case 32:
               showDialog(32, -3, null, -2, -3, ranksLabel, backLabel);
               this.queueText(32, 0, getAnswerText(161), null, -1);
               break;
            case 33:
               showDialog(33, -3, null, -2, -3, okLabel, backLabel);
               this.queueText(33, 0, getAnswerText(155), null, -1);
               break;
            case 34:
               instance.listArea = GameEngine.makeRect(GameEngine.listX, GameEngine.scrollTop, GameEngine.listWidth, GameEngine.scrollHeight);
               showDialog(34, -9, getOperatorCommunity().equals("IPC")?getAnswerText(198):getAnswerText(205), getOperatorCommunity().equals("IPC")?-3:-2, 35, null, backLabel);
               // Entries are numbered from 1 through formatInfo; an empty list shows answer text
               // 162.
               if(this.topList.entryCount != 0) {
                  int entryCount = this.topList.entryCount;

                  for(int index = 0; index < entryCount; ++index) {
                     this.queueText(34, index + 1, formatInfo(index + 1, this.topList.labels[index].toCharArray(), this.topList.values[index]), null, -1);
                  }
               } else {
                  this.queueText(34, 0, getAnswerText(162), null, -1);
               }

               // Uses the width of the list area set at the top of this case, so it must be read
               // after that assignment.
               int wrapWidth = instance.listArea[2];
               char[][] versionArgs;
               char[] versionText;
               // A non-zero formatVersion is shown through answer text 199; zero uses text 200.
               if(this.topList.formatVersion != 0) {
                  versionArgs = new char[1][];
                  versionArgs[0] = (new StringBuffer()).append("").append(this.topList.formatVersion).toString().toCharArray();
                  versionText = getAnswerText(199);
               } else {
                  versionText = getAnswerText(200);
                  versionArgs = null;
               }

               this.helpLines = instance.wrapText(this.textFont, versionText, wrapWidth, versionArgs);
               break;
            case 35:
               showDialog(35, -2, getOperatorCommunity().equals("SPR")?getAnswerText(147):getAnswerText(178), -2, 5, selectLabel, backLabel);
               char[] intro = null;
               if(!getOperatorCommunity().equals("IPC")) {
                  if(!getOperatorCommunity().equals("SPR")) {
                     intro = getAnswerText(154);
                  } else {
                     intro = getAnswerText(148);
                  }
               } else {
                  intro = getAnswerText(148);
               }

               this.queueText(35, 0, intro, null, -1);
               this.queueText(35, 1, getAnswerText(152), null, -1);
               if(getOperatorCommunity().equals("SPR")) {
                  this.queueText(35, 3, getAnswerText(150), null, -1);
                  if(getOperatorCommunity().equals("SPR")) {
                     this.queueText(35, 2, getAnswerText(153), null, -1);
                  }
               }
               break;
            case 36:
               if(getOperatorCommunity().equals("SPR")) {
                  showDialog(36, -3, null, -2, -3, okLabel, backLabel);
                  this.queueText(37, 0, getAnswerText(151), null, -1);
                  break;
               }

               return screen;
            case 37:
               if(getOperatorCommunity().equals("SPR")) {
                  showDialog(37, -3, getAnswerText(150), -3, 35, null, backLabel);
                  // The list starts with answer text 156 and a blank line, then the entries.
                  StringBuffer listBuffer = new StringBuffer();
                  listBuffer.insert(0, getAnswerText(156));
                  listBuffer.append("\n\n");

                  for(int index = 0; index < entries.size(); ++index) {
                     String entry = (String)entries.elementAt(index);
                     if(index != 0) {
                        listBuffer.append(',');
                     } else {
                        listBuffer.append(' ');
                     }

                     listBuffer.append(entry);
                  }

                  char[] listText = new char[listBuffer.length()];
                  listBuffer.getChars(0, listBuffer.length(), listText, 0);
                  this.queueText(37, 0, listText, null, -1);
                  break;
               }

               return screen;
            case 38:
               if(getOperatorCommunity().equals("SPR")) {
                  showDialog(38, -3, null, -3, 35, okLabel, backLabel);
                  this.queueText(38, 0, getAnswerText(157), null, -1);
                  break;
               }

               return screen;
            default:
               return screen;
            case 43:
               showDialog(43, -3, null, -1, -1, getYesLabel(), noLabel);
               this.queueText(43, 0, getAnswerText(204), null, -1);
               break;
            case 44:
               showDialog(44, -3, null, -2, -3, okLabel, null);
               this.queueText(44, 0, getAnswerText(201), null, -1);
               break;
            case 45:
               showDialog(45, -3, null, -2, -3, okLabel, null);
               this.queueText(45, 0, this.hint != null?this.hint:getAnswerText(203), null, -1);
            }

            return this.buildTable();
         }
         break;
      case 3:
         // This changes only the width of the default list area from the top of the method, so it
         // depends on that assignment running first.
         instance.listArea[2] = GameEngine.listAreaWidth;
         showDialog(3, -6, null, -3, -3, okLabel, backLabel);
         // The row switches between text 32 and empty each time run's second timer flips gameOver,
         // so the text blinks.
         this.queueText(3, 0, this.gameOver?getText(32):"".toCharArray(), null, -1);
         screen = this.buildTable();
         screen.setDelay(600);
         screen.setCount(10000);
         return screen;
      case 4:
         instance.listArea[2] = GameEngine.listAreaWidth;
         showDialog(4, -7, null, -3, -3, okLabel, backLabel);
         this.queueText(4, 0, !this.gameOver?"".toCharArray():getText(32), null, 3);
         screen = this.buildTable();
         screen.setDelay(600);
         screen.setCount(2000);
         // Screen 4 shows no soft keys.
         this.leftSoftKey = this.rightSoftKey = null;
         return screen;
      case 5:
         showDialog(5, -2, getAnswerText(130), -2, 13, selectLabel, exitLabel);
         // The continue row appears only while byteBuffer[5] marks a game in progress.
         if(this.canContinue()) {
            this.queueText(5, 0, getAnswerText(117), null, -1);
         }

         this.queueText(5, 2, getAnswerText(119), null, -1);
         this.queueText(5, 3, getAnswerText(118), null, -1);
         if(!isDemoMode() && hasOperatorProperty() && !this.demoDone) {
            // The online row, id 35, appears only outside demo mode, with the operator property
            // and while demoDone is false; choosing it opens screen 35.
            this.queueText(5, 35, getAnswerText(!getOperatorCommunity().equals("SPR")?178:147), null, 35);
         }

         this.queueText(5, 7, getText(49), null, -1);
         if(isIpcMode()) {
            hasOperatorProperty();
         }

         // Row actions: 6 opens the options screen, 8 the catalog question, 9 the high scores, 13
         // the exit question; rows with action -1 are handled by their row id in handleSelection.
         this.queueText(5, 4, getText(33), null, 6);
         if(!isDemoMode()) {
            boolean hasCatalog = false;
            // The catalog row exists only when the game catalog application property is set.
            if(MidletHolder.getInstance().getAppProperty("UNITYGAMECATALOGURL") != null) {
               hasCatalog = true;
            }

            if(hasCatalog) {
               this.queueText(5, 5, getAnswerText(125), null, 8);
            }
         }

         if(!isDemoMode() && !hasOperatorProperty()) {
            this.queueText(5, 9, getAnswerText(128), null, 9);
         }

         this.queueText(5, 8, getText(20), null, -1);
         this.queueText(5, 11, getText(15), null, 13);
         return this.buildTable();
      case 6:
         isIpcMode();
         // Options screen 6 lists language, sound and tutorial prompt rows and goes back to screen
         // 5.
         return this.buildOptionsMenu(5, 6);
      case 7:
      case 10:
      case 20:
         break;
      case 8:
         showDialog(8, -3, null, -1, 5, getYesLabel(), noLabel);
         this.queueText(8, 0, getAnswerText(124), null, -1);
         return this.buildTable();
      case 9:
         return this.buildMenu(9, null, -3, backLabel, 5);
      case 11:
         return this.buildMenu(11, okLabel, -2, null, -3);
      case 13:
         showDialog(13, -3, null, -1, 5, getYesLabel(), noLabel);
         this.queueText(13, 0, getAnswerText(134), null, -1);
         return this.buildTable();
      case 14:
         if(hasMultipleLanguages()) {
            showDialog(14, -2, getAnswerText(129), -2, 6, selectLabel, backLabel);

            for(int row = 0; row < languageCount; ++row) {
               this.queueText(14, row, this.getCsvField(row), null, -1);
            }

            return this.buildTable();
         }
         break;
      case 15:
         if(!hasOperatorProperty()) {
            ;
         }

         showDialog(15, -3, null, -1, 5, getYesLabel(), noLabel);
         this.queueText(15, 0, getAnswerText(127), null, -1);
         return this.buildTable();
      case 16:
         // Name entry screen 16: a prompt row and the typed name.
         char[] code = this.nameChars;
         // The cursor copy is made the same way as in case 25; while nameChars is empty the left
         // command is null and the right one is backLabel.
         if(!this.isReady()) {
            char[] withCursor = new char[code.length + 1];
            System.arraycopy(code, 0, withCursor, 0, code.length);
            code = withCursor;
            withCursor[withCursor.length - 1] = 95;
         }

         Object leftLabel = this.nameChars.length == 0?null:okLabel;
         showDialog(16, -4, null, this.nameChars.length != 0?-1:-3, -1, leftLabel, this.nameChars.length != 0?clearLabel:backLabel);
         this.queueText(16, 0, getAnswerText(126), null, -1);
         this.queueText(16, 1, code, null, -1);
         return this.buildTable();
      case 17:
         showDialog(17, -3, null, -2, -3, okLabel, backLabel);
         this.queueText(17, 0, getAnswerText(131), null, -1);
         return this.buildTable();
      case 18:
         // The overwrite question uses the popup box in place of the list box.
         instance.listArea = GameEngine.makeRect(GameEngine.popupX, GameEngine.popupY, GameEngine.popupWidth, GameEngine.popupHeight);
         showDialog(18, -3, getAnswerText(132), -1, -1, getYesLabel(), noLabel);
         this.queueText(18, 0, getAnswerText(206), null, -1);
         return this.buildTable();
      }

      return screen;
   }

   // levelTable rows hold 14 entries; negative entries are stored in hundreds.
   public final int getDelay() {
      short value;
      // Reads column 9 of the current row (row index levelRow, 14 shorts per row); a negative
      // entry is scaled back, e.g. -6 gives 600, while 450 stays 450. Zero returns 0.
      return (value = levelTable[this.levelRow * 14 + 9]) >= 0?value:-value * 100;
   }

   public final int getRecoveryTime() {
      short value;
      // Same decoding as getDelay, applied to column 10 of the row selected by levelRow; a stored
      // -3 yields 300.
      return (value = levelTable[this.levelRow * 14 + 10]) >= 0?value:-value * 100;
   }

   public final int getSpeed() {
      // Column 12 of the levelRow row; negative shorts are stored in hundreds, so -12 becomes 1200
      // and non-negative values pass through unchanged.
      short value = levelTable[this.levelRow * 14 + 12];
      int result = value;
      if(value < 0) {
         result = -value * 100;
      }

      return result;
   }

   public final int getLevelTarget() {
      // Column 1 of the levelRow row; raw * -100 equals -raw * 100, so -5 becomes 500. levelRow
      // must index an existing row or the read throws.
      int raw = levelTable[this.levelRow * 14 + 1];
      int target = raw;
      if(raw < 0) {
         target = raw * -100;
      }

      // When hasLineTarget holds the decoded target is multiplied by 1000, e.g. 500 becomes 500000; a
      // decoded value above about 2147483 would overflow int here.
      if(this.hasLineTarget()) {
         target *= 1000;
      }

      return target;
   }

	/**
	 * Builds and installs screen sceneId for the current state, resets both timers and swaps the
	 * scroll frame: the old screen's frame is popped, and a new one is pushed when the new screen
	 * scrolls. Synchronized on this, which the pause handshake also uses.
	 */
	public final synchronized void setScene(int sceneId) {
		this.currentSceneId = sceneId;
		this.firstTimerElapsed = 0L;
		this.secondTimerElapsed = 0L;
		
		int sceneType = instance.currentState();
		Sprite scene = null;
		// The old screen's position is read before cachedScreen is replaced.
		int oldSceneId = instance.cachedScreen.getPosition();
		
		switch (sceneType) {
			// Loading and menu states take their screens from buildScreen.
			case 2:
			case 4:
			case 5:
			case 6:
			case 7:
				scene = instance.buildScreen(sceneId);
				break;
			// The pause state 8 and state 10 build the pause menu screens 6 and 39 to 42 here.
			case 8:
			case 10:
				// The content rectangle is rebuilt before any menu is laid out, because listAreaHeight
				// for codes -10 and -3 reads its fourth value.
				instance.listArea = GameEngine.makeRect(GameEngine.listX, GameEngine.listY, GameEngine.listWidth, GameEngine.listHeight);
				scene = instance.cachedScreen;

				switch (sceneId) {
					case 6:
						if (2 > 1) {
							scene = instance.buildOptionsMenu(39, 6);
						}
						break;
					case 39:
						// Pause menu rows: 0 resumes, 1 leads to scene 42 and 5 to scene 40, both
						// yes or no questions for handleAction, 2 opens the options, 4 opens help.
						instance.showDialog(39, -2, getText(8), -2, -1, selectLabel, backLabel);
						instance.queueText(39, 0, getText(3), null, -1);
						instance.queueText(39, 1, getText(4), null, 42);
						if (2 == 1) {
							instance.buildOptionsMenu(39, 39);
						} else if (2 > 1) {
							instance.queueText(39, 2, getText(33), null, 6);
						}
						instance.queueText(39, 4, getText(20), null, -1);
						instance.queueText(39, 5, getText(7), null, 40);
						scene = instance.buildTable();
						break;
					case 40:
						instance.showDialog(40, -3, null, -1, 39, getYesLabel(), noLabel);
						instance.queueText(40, 0, getText(6), null, -4);
						scene = instance.buildTable();
						break;
					case 41:
						scene = null;
						break;
					case 42:
						instance.showDialog(42, -3, null, -1, 39, getYesLabel(), noLabel);
						instance.queueText(42, 0, getText(5), null, -4);
						scene = instance.buildTable();
						break;
				}
				break;
			case 13:
				instance.listArea = GameEngine.makeRect(GameEngine.listX, GameEngine.listY, GameEngine.listWidth, GameEngine.listHeight);
				// State 13 shows scene 2 with text 32 and no commands; any selection pops back.
				instance.showDialog(2, -3, getText(8), -3, -3, null, null);
				instance.queueText(2, 0, getText(32), null, -1);
				scene = instance.buildTable();
		}

		switch (scene.getPosition()) {
			case -10:
			case -3:
				// Text pages scroll through the whole area height, lists through the list height.
				instance.listAreaHeight = instance.listArea[3];
				break;
			case -9:
			case -8:
			case -5:
			case -4:
			case -2:
				instance.listAreaHeight = GameEngine.listHeight;
		}

		// Popping the old frame before pushing keeps one frame per scrolling screen on the stack.
		if (isValidCode(oldSceneId)) {
			instance.popFrame();
		}

		if (isValidCode(scene.getPosition())) {
			// The frame's span is the area height minus the arrow padding at both ends, except for
			// -3 pages, which use the full height.
			int offset = scene.getPosition() == -3 ? 0 : 2 * (GameEngine.padding + 1);
			instance.pushFrame(instance.listAreaHeight - offset, scene.getFrameTotal(), instance.textFont.getLineHeight(), 0, false);
		}

		this.cachedScreen = scene;
		// Slots 4 and 5 of the screen hold its soft key labels.
		instance.leftSoftKey = this.cachedScreen.getSlot(4);
		instance.rightSoftKey = this.cachedScreen.getSlot(5);
	}

	// Restores the saved state from record "a"; read errors are ignored.
	public final void loadData() {
		// Record layout, in saveGame's order: name, best score, count and (name, score) pairs,
		// current text, sent score, then the 69-byte progress block.
		byte[] data = readRecordStore("a");
		if (data != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			try {
				this.headerText = dis.readUTF().toCharArray();
				this.best = dis.readInt();
				int size = dis.readInt();
				this.keyNames = new char[size][];
				this.highScores = new int[size];

				for (int i = 0; i < size; ++i) {
					this.keyNames[i] = dis.readUTF().toCharArray();
					this.highScores[i] = dis.readInt();
				}

				this.currentText = dis.readUTF().toCharArray();
				this.sentScore = dis.readInt();
				// A shorter record leaves the rest of byteBuffer as it was; a read error keeps
				// whatever was read before it.
				dis.read(this.byteBuffer);
			} catch (Exception ignored) {
			} finally {
				try {
					dis.close();
				} catch (Exception ignored) {
				}
			}
		}

		// loaded is set even when no record exists, so saveGame can write the first one.
		this.loaded = true;
	}

    public final void run() {
        // The key buffers are created again on the loop thread before the first frame reads them.
        initBuffers();
        this.lastFrameTime = System.currentTimeMillis();
        long fpsTimer = System.currentTimeMillis();
        int fps = 0;
        System.currentTimeMillis();
        while (running) {
            // debug label toggles and cheat codes
            if (this.pendingCommand != -1) {
                if (this.pendingCommand == 0) {
                    // Index 0 toggles the fps line; "N/A" shows until the once-a-second count
                    // replaces it.
                    labels[0] = labels[0] == null ? "N/A".toCharArray() : null;
                } else if (this.pendingCommand == 1) {
                    // Index 1 toggles both memory lines together, keyed on the total memory line.
                    char[] memoryText = labels[2] != null ? null : "N/A".toCharArray();
                    labels[1] = memoryText;
                    labels[2] = memoryText;
                } else {
                    // Other indices name a code string; most act only while a level runs in state
                    // 9.
                    String code = (String) commandList.elementAt(this.pendingCommand);
                    if (code.equals("#3325")) {
                        if (currentState() == 9) {
                            engine.setLevelMode(1);
                            engine.setPhase(0);
                        }
                    } else if (code.equals("#4483")) {
                        if (currentState() == 9) {
                            engine.setScore(engine.getScore() + 2000);
                            // With focus, the displayed and target scores jump straight to the new
                            // score instead of counting toward it.
                            if (hasFocus) {
                                engine.displayedScore = engine.getScore();
                                engine.targetScore = engine.getScore();
                            }
                            engine.refresh();
                        }
                    } else if (code.equals("#8253")) {
                        if (currentState() == 9) {
                            int score;
                            // Taking points off is clamped at 0.
                            if (engine.getScore() - 2000 > 0) {
                                score = engine.getScore() - 2000;
                            } else {
                                score = 0;
                            }
                            engine.setScore(score);
                            if (hasFocus) {
                                engine.displayedScore = engine.getScore();
                                engine.targetScore = engine.getScore();
                            }
                            engine.refresh();
                        }
                    } else if (code.equals("#6654")) {
                        if (currentState() == 9) {
                            engine.cheatActive = true;
                        }
                    } else if (code.equals("#3000")) {
                        if (currentState() == 6) {
                            currentText = null;
                            setSelectedIndex(-1);
                        }
                    } else if (code.equals("#9468")) {
                        if (currentState() == 9) {
                            if (hasFocus) {
                                // With focus, the score is set to the finishing score and state
                                // 7 is used. Otherwise 2000 is added and state 6 is used. Either
                                // way stateChanged is raised.
                                engine.setScore(getFinishScore());
                                engine.displayedScore = engine.getScore();
                                engine.targetScore = engine.getScore();
                                engine.state = 7;
                            } else {
                                engine.setScore(engine.getScore() + 2000);
                                engine.state = 6;
                            }
                            engine.refresh();
                            engine.stateChanged = true;
                        }
                    } else if (code.equals("#8463")) {
                        if (currentState() == 9) {
                            engine.revealed = true;
                        }
                    } else if (code.equals("#0008")) {
                        active = true;
                        loadSavedLevel();
                    } else if (code.equals("#7547") && currentState() == 9) {
                        // Skips to the first level of the next city: steps forward while the next
                        // step is in the same city, then once more. Example: with 4 levels in city
                        // 0, step 1 becomes 3 and then 4.
                        while (getCity(currentStep) == getCity(currentStep + 1)) {
                            currentStep++;
                        }
                        currentStep++;
                    }
                }
                this.pendingCommand = -1;
            }

            // Key flags are written from outside this thread under keyLock, so the copy and the
            // aging must not interleave with those writes.
            synchronized (keyLock) {
                // Snapshot the 23 key flags into frameKeyStates before they are aged, so this frame
                // reads the state as it stood when the frame began.
                System.arraycopy(keyStates, 0, frameKeyStates, 0, 23);
                // Aging: a key pressed and released in one frame (3) or held and released (7) is
                // cleared; any other set key gets bit 4, so isFlagSet reports a press only for the
                // frame that copied it first.
                for (int i = 0; i < 23; i++) {
                    if (keyStates[i] == 7 || keyStates[i] == 3) {
                        keyStates[i] = 0;
                    } else if (keyStates[i] != 0) {
                        keyStates[i] |= 4;
                    }
                }
            }

            synchronized (lock) {
                try {
                    int oldWidth = GameEngine.screenWidth;
                    int oldHeight = GameEngine.screenHeight;
                    // A size change marks every layout dirty, rebuilds the engine's screen-sized
                    // buffer and forces a full redraw.
                    GameEngine.screenWidth = instance.getWidth();
                    GameEngine.screenHeight = instance.getHeight();
                    if (oldWidth != 0 && (oldWidth != GameEngine.screenWidth || oldHeight != GameEngine.screenHeight)) {
                        currentPage = -1;
                        if (engine != null) {
                            engine.disposeBuffer();
                            engine.buffer = Image.createImage(GameEngine.screenWidth, GameEngine.screenHeight);
                        }
                        selectedIndex |= 0xffffffff;
                    }
                    this.animFrame++;
                    // Loading waits while a wipe runs.
                    if (!isPending()) {
                        if (loadStepsLeft > 0) {
                            // queued load steps run for at most 50 ms per frame
                            long loadBegin = System.currentTimeMillis();
                            do {
                                // loadStepIndex is the read position in loadSteps. It wraps
                                // modulo the array length, and loadStepsLeft holds how many steps are
                                // still to run.
                                int step = loadSteps[loadStepIndex];
                                switch (step) {
                                    case 0:
                                        languageCount = 0;
                                        try {
                                            // /langs.utf8 holds a short count, then entries that
                                            // alternate: a display name, appended to csvRow with a
                                            // comma, and a language code, turned into a path.
                                            // Example: "English", "en" gives csvRow "English," and
                                            // langPath "/text_en.utf8".
                                            DataInputStream stream = Sprite.openStream("/langs.utf8");
                                            try {
                                                short count = stream.readShort();
                                                boolean pathNext = false;
                                                for (int n = 0; n < count; n++) {
                                                    String entry = stream.readUTF();
                                                    if (pathNext) {
                                                        pathNext = false;
                                                        langPath = langPath + "/text_" + entry + ".utf8";
                                                    } else {
                                                        csvRow = csvRow + entry + ',';
                                                        languageCount++;
                                                        pathNext = true;
                                                    }
                                                }
                                            } finally {
                                                stream.close();
                                            }
                                        } catch (Exception e) {
                                            // Without the list one path is used and one language
                                            // counted.
                                            langPath = "/text_.utf8";
                                            languageCount = 1;
                                        }
                                        // Loads section 0, the menu texts, from the first readable
                                        // language file.
                                        menuLabels = findLine(0);
                                        break;
                                    case 1: {
                                        // Seeds the random generator with the current time.
                                        GameEngine.seedRandom(System.currentTimeMillis());
                                        backgroundImage = Sprite.loadImage("/splash.png");
                                        cachedScreen = new Sprite(false);
                                        // Scroll stack emptied: 40 shorts hold five frames of
                                        // eight.
                                        instance.topFrame = -1;
                                        instance.scrollFrames = new short[40];
                                        headerText = new char[0];
                                        instance.setSoundEnabled(false);
                                        // These codes follow the two overlay codes, so their
                                        // indices start at 2.
                                        addLine("#3325");
                                        addLine("#4483");
                                        addLine("#8253");
                                        addLine("#0101");
                                        addLine("#6654");
                                        addLine("#3733");
                                        addLine("#8463");
                                        addLine("#0008");
                                        addLine("#9468");
                                        addLine("#3000");
                                        sentScore = -1;
                                        queuedScore = -1;
                                        // No language is chosen until load step 12 reads the
                                        // setting.
                                        selectLanguage(-1);
                                        digitChars = "0123456789".toCharArray();
                                        // Multi-tap groups indexed by digit key: key 2 cycles A,
                                        // B, C, 2 and back to A.
                                        letterGroups = new char[][]{"0_".toCharArray(), "1".toCharArray(),
                                                "ABC2".toCharArray(), "DEF3".toCharArray(), "GHI4".toCharArray(),
                                                "JKL5".toCharArray(), "MNO6".toCharArray(), "PQRS7".toCharArray(),
                                                "TUV8".toCharArray(), "WXYZ9".toCharArray()};
                                        nameChars = new char[0];
                                        pinChars = new char[0];
                                        maxDigits = 10;
                                        maxLetters = 15;
                                        maxLetters = 10;
                                        keyNames = new char[5][];
                                        highScores = new int[5];
                                        // An empty high score table is filled with five default
                                        // entries, highest first.
                                        if (countKeys() == 0) {
                                            insertKeyedText("ACE".toCharArray(), 50000);
                                            insertKeyedText("ZIP".toCharArray(), 30000);
                                            insertKeyedText("KIX".toCharArray(), 20000);
                                            insertKeyedText("DOT".toCharArray(), 15000);
                                            insertKeyedText("REX".toCharArray(), 5000);
                                        }
                                        break;
                                    }
                                    case 2:
                                    case 4:
                                        // Step 4 loads the menu and answer text sections; step 2
                                        // loads the splash background and starts the countdown at
                                        // 10.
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
                                        switch (step) {
                                            case 5: {
                                                // Step 5 prepares a level: menu sheets and the old
                                                // engine are released, the level's soft keys set and
                                                // section 2 texts loaded.
                                                confirmMenu = null;
                                                gridIcons = null;
                                                if (engine != null) {
                                                    engine.release();
                                                }
                                                // At step 26 levelLeftSoftKey is cleared instead of being
                                                // loaded from text 34.
                                                levelLeftSoftKey = instance.currentStep == 26 ? null : getText(34);
                                                levelRightSoftKey = getMenuLabel();
                                                System.gc();
                                                hintLines = findLine(2);
                                                instance.wrapText(this.textFont, GameEngine.getText(211), GameEngine.screenWidth,
                                                        null);
                                                break;
                                            }
                                            case 6: {
                                                // levelIndex is the level's city; sheets already
                                                // loaded are kept.
                                                levelIndex = instance.getCity(currentStep);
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
                                                int city = instance.getCity(instance.currentStep);
                                                // The tutorial step and levels without focus use
                                                // city 0's image.
                                                if (!instance.hasFocus || instance.currentStep == 26) {
                                                    city = 0;
                                                }
                                                String msg = "";
                                                switch (city) {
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
                                                instance.setImageAt(3 + city, msg);
                                                int steps = levelIndex + 1;
                                                if (instance.hasFocus) {
                                                    hintFont.clampSteps(steps);
                                                }
                                                if (!instance.hasFocus) {
                                                    hintFont.clampSteps(steps);
                                                }
                                                break;
                                            }
                                            // Step 8 builds the engine last, once every level
                                            // asset and the level row are in place.
                                            case 8:
                                                levelRightSoftKey = getMenuLabel();
                                                levelRow = currentStep;
                                                // The level's right soft key and its table row are
                                                // set before the engine is built.
                                                engine = new GameEngine(buildLayoutArgs());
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
                                        // Settings record "b": sound on, language index, tutorial
                                        // prompt flag, in the order saveSettings writes them.
                                        final byte[] data = readRecordStore("b");
                                        if (data != null) {
                                            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
                                            final DataInputStream dis = new DataInputStream(bais);
                                            try {
                                                setSoundEnabled(dis.readBoolean());
                                                selectLanguage(dis.readInt());
                                                firstRun = dis.readBoolean();
                                            } catch (final Exception e) {
                                            } finally {
                                                try {
                                                    dis.close();
                                                } catch (final Exception ignored) {
                                                }
                                            }
                                        }
                                        // paintPending is set whatever the record held, which lets
                                        // saveSettings write from now on.
                                        paintPending = true;
                                        break;
                                    }
                                    case 13: {
                                        // Command labels; handlers compare against these exact
                                        // objects.
                                        okLabel = getText(13);
                                        backLabel = getText(14);
                                        selectLabel = getText(17);
                                        yesLabel = getText(11);
                                        noLabel = getText(12);
                                        exitLabel = getText(15);
                                        menuLabel = getText(18);
                                        clearLabel = getText(16);
                                        ranksLabel = getText(19);
                                        cancelLabel = getText(21);
                                        getText(28);
                                        getText(29);
                                        break;
                                    }
                                    case 14:
                                        Sprite.registerSprite(new int[]{8}, "?25?", "?26?");
                                        Sprite.registerSprite(new int[]{72}, "?23?", "?24?");
                                        Sprite.registerSprite(new int[]{72}, "?23?", "?24?");
                                        Sprite.registerSprite(new int[]{8}, "?25?", "?26?");
                                        // Fonts are created from the ids registered just above;
                                        // the list font also serves as default and text font.
                                        listFont = new Sprite(8, false);
                                        valueFont = new Sprite(8, false);
                                        titleFont = new Sprite(72, false);
                                        headingFont = new Sprite(72, false);
                                        defaultFont = listFont;
                                        this.textFont = listFont;
                                        initScreenMetrics();
                                        break;
                                    case 15: {
                                        DataInputStream dis = Sprite.openStream("?22?");
                                        try {
                                            // Tables are read in file order, so this sequence must
                                            // match the data file; readArray returns null for a
                                            // table it cannot read.
                                            GameEngine.baseValues = (int[]) readArray(dis, 0, 2);
                                            GameEngine.minValues = (int[]) readArray(dis, 0, 2);
                                            GameEngine.maxValues = (int[]) readArray(dis, 0, 2);
                                            GameEngine.pairValues = (int[]) readArray(dis, 2, 2);
                                            GameEngine.rankThresholds = (short[]) readArray(dis, 1, 1);
                                            levelTable = (short[]) readArray(dis, 1, 1);
                                            GameEngine.extraValues = (int[]) readArray(dis, 2, 2);
                                            readArray(dis, 2, 2);
                                            readArray(dis, 2, 2);
                                            levelIcons = (short[]) readArray(dis, 0, 1);
                                            instance.iconIds = (short[]) readArray(dis, 1, 1);
                                        } finally {
                                            try {
                                                dis.close();
                                            } catch (final Exception err) {
                                            }
                                        }
                                        // best is reset before loadData, so a missing record
                                        // leaves it at 0.
                                        best = 0;
                                        loadData();
                                        setSelectedIndex(-1);
                                        loadSavedLevel();
                                        for (int i = 0; i < 9; i++) {
                                            // Slot counts come from byteBuffer offsets 8 + 4i, and
                                            // each slot's rank is derived from its count.
                                            slots[i][0] = (short) readInt(8 + i * 4);
                                            updateRank(i);
                                        }
                                        break;
                                    }
                                    case 16:
                                        try {
                                            // Holds loading for three seconds by yielding. The 50
                                            // ms budget is checked only after a step, so this step
                                            // fills one long frame by itself.
                                            final long deadline = System.currentTimeMillis() + 3000;
                                            do {
                                                Thread.yield();
                                            } while (System.currentTimeMillis() < deadline);
                                            break;
                                        } catch (final Exception e) {
                                            break;
                                        }
                                    case 17: {
                                        boolean loadFinished;
                                        // Repeats until the arrow sheet, confirmMenu and
                                        // bannerSkin are all loaded, then computes the layouts and
                                        // frees confirmMenu again.
                                        do {
                                            if (arrowIcons == null) {
                                                arrowIcons = Sprite.loadSheet("?02?", "?03?", null, null, false, false, -1);
                                            }
                                            this.textFont.measureText("-".toCharArray());
                                            ensureMainMenu(false);
                                            createInfoMenu();
                                            ensureOptionsMenu(true);
                                            if (confirmMenu != null && arrowIcons != null && bannerSkin != null) {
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
                                        // Step 10 creates the navigator for online requests.
                                        if (step == 10) {
                                            if (navigator == null) {
                                                navigator = new Navigator();
                                            }
                                            demoDone = true;
                                        }
                                        break;
                                }
                                // The modulo lets the queue be read circularly. The step count in
                                // loadStepsLeft, not the array length, decides when loading stops.
                                loadStepIndex = (loadStepIndex + 1) % loadSteps.length;
                                if (--loadStepsLeft <= 0) {
                                    loadStepsLeft = 0;
                                    loadSteps = null;
                                    break;
                                }
                            } while (System.currentTimeMillis() - loadBegin < 50);
                        } else {
                            inactiveTicks = 0;
                        }
                    }
                    switch (currentState()) {
                        // State 0 loads the logo and switches to loading state 2, whose
                        // updateState queues the startup steps.
                        case 0:
                            logoImage = Sprite.loadImage("?20?");
                            setScreen(2);
                            break;
                        case 2:
                        case 4:
                        case 11:
                            // Loading states move on once computeProgress reports that no steps
                            // remain.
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
                            if (this.currentSceneId == 1 && false) {
                                refreshFlags();
                            }
                            // Scene 4 loads every sound resource once; dataLoaded keeps later
                            // frames from repeating it.
                            if (this.currentSceneId == 4) {
                                if (!dataLoaded) {
                                    int count = resourceNames.length / 2;
                                    audioData = new byte[count][];
                                    labelNames = new String[count];
                                    currentSound = -1;
                                    fpsCounter = 0;
                                    soundLock = new Object();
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
                                            // A sound id is filled only once.
                                            if (isNonNegative(id) && repoBytes != null && audioData[id] == null) {
                                                audioData[id] = repoBytes;
                                                labelNames[id] = name;
                                            }
                                        } catch (Exception e) {
                                        } finally {
                                            System.gc();
                                        }
                                    }
                                    dataLoaded = true;
                                }
                                // Key 14 on scene 4 goes to the title screen.
                                if (isFlagSet(14)) {
                                    restart();
                                    break;
                                }
                            }
                            // Scrolling screens other than -2 lists move their frame with the
                            // arrow keys every frame.
                            if (cachedScreen.getPosition() != -2) {
                                instance.updateFrame();
                            }
                            // List screens step rows with keys 16 and 15; -4 and -5 screens use
                            // the keys for editing instead.
                            if (cachedScreen.getPosition() != -4) {
                                if (cachedScreen.getPosition() != -5) {
                                    if (cachedScreen.getPosition() != -4 && cachedScreen.getPosition() != -5
                                            && instance.isFlagSet(16)) {
                                        selectedIndex = -1;
                                        cachedScreen.nextFrame();
                                    } else if (cachedScreen.getPosition() != -4 && cachedScreen.getPosition() != -5
                                            && instance.isFlagSet(15)) {
                                        selectedIndex = -1;
                                        cachedScreen.prevFrame();
                                    }
                                } else {
                                    // numeric entry
                                    if (instance.isFlagSet(15)) {
                                        instance.retryRound();
                                    } else if (instance.isFlagSet(16)) {
                                        instance.confirmRetry();
                                    } else if (instance.isFlagSet(17)) {
                                        instance.removeLastPinDigit();
                                    } else {
                                        // Each digit key appends its digit while pinChars is shorter
                                        // than maxDigits (10). The screen is refreshed even when
                                        // the input is full.
                                        for (int i = 0; i < instance.digitChars.length; i++) {
                                            if (instance.isFlagSet(i)) {
                                                final char ch = instance.digitChars[i];
                                                if (instance.pinChars.length < instance.maxDigits) {
                                                    char[] temp = new char[instance.pinChars.length + 1];
                                                    System.arraycopy(instance.pinChars, 0, temp, 0, instance.pinChars.length);
                                                    temp[instance.pinChars.length] = ch;
                                                    instance.pinChars = temp;
                                                }
                                                instance.refreshScreen();
                                            }
                                        }
                                    }
                                }
                            } else {
                                // multi-tap letter entry
                                if (instance.isFlagSet(15)) {
                                    instance.retryRound();
                                } else if (instance.isFlagSet(16)) {
                                    instance.confirmRetry();
                                } else if (instance.isFlagSet(17)) {
                                    instance.removeLastLetter();
                                } else {
                                    for (int i = 0; i < instance.letterGroups.length; i++) {
                                        if (instance.isFlagSet(i)) {
                                            // A different key starts a new letter with its group's
                                            // first character while the name is shorter than
                                            // maxLetters; the same key again cycles the last
                                            // letter. Example: key 2 three times gives A, then B,
                                            // then C.
                                            if (instance.letterKey != i) {
                                                if (instance.nameChars.length < instance.maxLetters) {
                                                    instance.letterKey = i;
                                                    instance.charIndex = 0;
                                                    instance.dirty = true;
                                                    char ch = instance.letterGroups[i][0];
                                                    if (instance.nameChars.length < instance.maxLetters) {
                                                        char[] temp = new char[instance.nameChars.length + 1];
                                                        System.arraycopy(instance.nameChars, 0, temp, 0, instance.nameChars.length);
                                                        temp[instance.nameChars.length] = ch;
                                                        instance.nameChars = temp;
                                                    }
                                                    instance.refreshScreen();
                                                }
                                            } else {
                                                instance.charIndex = (instance.charIndex + 1) % instance.letterGroups[instance.letterKey].length;
                                                char ch = instance.letterGroups[instance.letterKey][instance.charIndex];
                                                instance.nameChars[instance.nameChars.length - 1] = ch;
                                                instance.refreshScreen();
                                            }
                                            instance.idleTimer = 0;
                                        }
                                    }
                                    // Frames are 100 ms apart, so after more than a second without
                                    // a letter key the letter is committed and the same key starts
                                    // a new one.
                                    instance.idleTimer += 100;
                                    if (instance.idleTimer > 1000) {
                                        instance.idleTimer = 0;
                                        instance.letterKey = -1;
                                        instance.charIndex = 0;
                                        instance.dirty = false;
                                        instance.refreshScreen();
                                    }
                                }
                            }
                            // Key 14 selects the current row; key 21 triggers the left soft key
                            // and key 22 the right one.
                            if (!instance.isFlagSet(14)) {
                                if (!instance.isFlagSet(21)) {
                                    if (instance.isFlagSet(22)) {
                                        selectedIndex = -1;
                                        Object dialog = instance.rightSoftKey;
                                        if (dialog != null) {
                                            // indexOfSlot gives the label's target: -2 runs the
                                            // row selection, -1 hands the label to handleAction,
                                            // other values open that scene.
                                            int index = cachedScreen.indexOfSlot(dialog);
                                            if (index == -2) {
                                                handleSelection();
                                            } else if (index == -1) {
                                                instance.handleAction(cachedScreen, this.currentSceneId, dialog);
                                            } else {
                                                setScene(index);
                                            }
                                        }
                                    }
                                } else {
                                    selectedIndex = -1;
                                    Object dialog = instance.leftSoftKey;
                                    if (dialog != null) {
                                        int index = cachedScreen.indexOfSlot(dialog);
                                        if (index == -2) {
                                            handleSelection();
                                        } else if (index == -1) {
                                            instance.handleAction(cachedScreen, this.currentSceneId, dialog);
                                        } else {
                                            setScene(index);
                                        }
                                    }
                                }
                            } else {
                                selectedIndex = -1;
                                handleSelection();
                            }
                            // Both timers advance 100 ms per frame, the frame period.
                            firstTimerElapsed += 100;
                            secondTimerElapsed += 100;
                            // Entries 5 and 6 of the screen's slot 0 are the two timer periods; -1
                            // turns a timer off.
                            int firstTimerPeriod = ((int[]) cachedScreen.getSlot(0))[5];
                            if (firstTimerPeriod != -1 && firstTimerElapsed >= firstTimerPeriod) {
                                int menu = this.currentSceneId;
                                int mode = instance.currentState();
                                if (mode == 6 || mode == 7) {
                                    switch (menu) {
                                        // Title screen 3 times out to the main menu, or leaves the
                                        // demo.
                                        case 3:
                                            instance.backgroundImage = null;
                                            instance.background = null;
                                            if (isDemoMode()) {
                                                instance.exitDemo();
                                                break;
                                            }
                                            instance.setScene(5);
                                            break;
                                        case 4:
                                            instance.restart();
                                            break;
                                        default:
                                            // Scene 21 times out: a new navigator replaces the old
                                            // one, and the screen for the pending request code
                                            // opens.
                                            if (instance.hasOperatorProperty() && menu == 21) {
                                                instance.resetNavigator();
                                                switch (instance.getPendingRequest()) {
                                                    case 0:
                                                        instance.showSettingsPanel();
                                                        break;
                                                    case 3:
                                                        instance.showOptionsPanel();
                                                        break;
                                                    case 22:
                                                    case 23:
                                                        instance.onBack(-1);
                                                        break;
                                                    case 25:
                                                    case 26:
                                                        instance.setMessage("", -1);
                                                        break;
                                                    case 30:
                                                        instance.showHelpPanel();
                                                        break;
                                                    case 43:
                                                        instance.showCreditsPanel();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            break;
                                    }
                                }
                                firstTimerElapsed = 0L;
                            }
                            int secondTimerPeriod = ((int[]) cachedScreen.getSlot(0))[6];
                            if (secondTimerPeriod != -1 && secondTimerElapsed >= secondTimerPeriod) {
                                secondTimerElapsed = 0L;
                                int menu = this.currentSceneId;
                                int mode = instance.currentState();
                                if (mode == 6 || mode == 7) {
                                    // Second timer: scenes 3 and 4 blink their text; scene 1
                                    // counts down and, below 0, saves and moves on.
                                    if (menu == 4 || menu == 3) {
                                        instance.gameOver = !instance.gameOver;
                                        instance.redrawMenu(menu);
                                    } else if (menu == 1) {
                                        instance.blinkCounter--;
                                        if (instance.blinkCounter < 0) {
                                            // If either save fails, scene 17 reports it.
                                            if (!(instance.saveUnlessDemoDone(-1) && instance.saveSettings(-1))) {
                                                instance.setScene(17);
                                            } else if (!instance.hasOperatorProperty()) {
                                                instance.setScene(4);
                                            } else if (instance.getCurrentText(false) != null
                                                    && instance.getCurrentText(false).length != 0) {
                                                instance.setScene(23);
                                            } else {
                                                instance.setPendingMode(23, 28);
                                                instance.navigator.requestProfile(instance);
                                            }
                                        } else {
                                            instance.redrawMenu(menu);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 9:
                            if (currentMenu == 1 && !instance.isPending()) {
                                // The level advances by one 100 ms step per frame and holds while
                                // a wipe runs.
                                engine.update(100);
                            }
                            break;
                        case 10:
                            // 134217742 is 0x800000E, a latched read of key 14. Each press turns
                            // the score page, and the third starts the level through a wipe.
                            if (loadStepsLeft == 0 && instance.isFlagSet(134217742)) {
                                scorePage++;
                                if (scorePage == 3) {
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
                                layoutFooter();
                                // Keys 17 and 18 change city and reset the level cursor; keys 15
                                // and 16 move within the city.
                                if (instance.isFlagSet(17) && selectedCity > 0) {
                                    selectedIndex = -1;
                                    firstShownLevel = 0;
                                    selectedLevel = 0;
                                    selectedCity--;
                                }
                                if (instance.isFlagSet(18) && selectedCity < 4) {
                                    selectedIndex = -1;
                                    firstShownLevel = 0;
                                    selectedLevel = 0;
                                    selectedCity++;
                                }
                                if (instance.isFlagSet(15) && selectedLevel > 0) {
                                    selectedIndex = -1;
                                    selectedLevel--;
                                }
                                if (instance.isFlagSet(16) && selectedLevel < grid[selectedCity].length - 1) {
                                    selectedIndex = -1;
                                    selectedLevel++;
                                }
                                final int oldDepth = firstShownLevel;
                                // Keeps the cursor inside the visible window. For example, with 4
                                // visible rows and the cursor at 5, firstShownLevel becomes at least 2. Moving
                                // the cursor above firstShownLevel pulls firstShownLevel back to the cursor.
                                if (firstShownLevel < selectedLevel + 1 - GameEngine.footerRows) {
                                    firstShownLevel = selectedLevel + 1 - GameEngine.footerRows;
                                }
                                if (firstShownLevel > selectedLevel) {
                                    firstShownLevel = selectedLevel;
                                }
                                if (oldDepth != firstShownLevel) {
                                    selectedIndex = -1;
                                }
                                // Keys 21, 5 and 14 start an open level.
                                if ((instance.isFlagSet(21) || instance.isFlagSet(5) || instance.isFlagSet(14))
                                        && grid[selectedCity][selectedLevel] == 1) {
                                    // Level 0 offers the tutorial while the prompt is on, once,
                                    // as the Quick game row does. Any other level, or level 0
                                    // with the prompt off, starts at once. Only cells equal to 1
                                    // can be chosen.
                                    final int levelID = getLevelStep(selectedCity, selectedLevel);
                                    quickGameCity = -1;
                                    if (levelID == 0 && firstRun) {
                                        firstRun = false;
                                        saveSettings(-1);
                                        instance.popState();
                                        pushInfoScreen();
                                    } else {
                                        startStep(levelID);
                                    }
                                } else if (instance.isFlagSet(22)) {
                                    selectedIndex = -1;
                                    confirmMenu = null;
                                    instance.popState();
                                } else {
                                    // The left key label shows only on open levels.
                                    instance.leftSoftKey = grid[selectedCity][selectedLevel] == 1 ? getText(38) : null;
                                    instance.rightSoftKey = getText(14);
                                }
                            }
                            break;
                        case 15:
                            // The back key leaves the grid for the main menu.
                            if (instance.isFlagSet(22)) {
                                selectedIndex = -1;
                                if (instance.rightSoftKey != null) {
                                    gridIcons = null;
                                    resetState();
                                    instance.setScreen(6);
                                    setScene(5);
                                }
                            } else if (instance.isFlagSet(16)) {
                                selectedIndex = -1;
                                // The 3 by 3 cursor wraps around in both directions.
                                cursorRow = (++cursorRow) % 3;
                            } else if (instance.isFlagSet(15)) {
                                selectedIndex = -1;
                                cursorRow = (--cursorRow + 3) % 3;
                            } else if (instance.isFlagSet(18)) {
                                selectedIndex = -1;
                                cursorCol = (cursorCol + 1) % 3;
                            } else if (instance.isFlagSet(17)) {
                                selectedIndex = -1;
                                cursorCol = (cursorCol - 1 + 3) % 3;
                            }
                            break;
                        case 16: {
                            // During a level the last page, index 5, is left out, so the pages
                            // wrap at 5.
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
                                // Leaving help restores the soft keys saved on entry.
                                confirmMenu = null;
                                popFrame();
                                instance.leftSoftKey = pauseTarget;
                                instance.rightSoftKey = eventTarget;
                                instance.popState();
                            } else {
                                if (instance.isFlagSet(18)) {
                                    // A page change resets the item cursor and rebuilds the page
                                    // text.
                                    helpPage = (++helpPage) % pages;
                                    this.cursor = 0;
                                    this.prepareLines(true);
                                    repaint = false;
                                } else if (instance.isFlagSet(17)) {
                                    helpPage = (--helpPage + pages) % pages;
                                    this.cursor = 0;
                                    this.prepareLines(true);
                                    repaint = false;
                                } else if (instance.isFlagSet(16)) {
                                    // Down changes the item only once the text is scrolled to the
                                    // bottom; before that, and on pages without items, it scrolls.
                                    if (this.frameTable[helpPage] != 0 && isScrolledToBottom()) {
                                        this.cursor = ++this.cursor % this.frameTable[helpPage];
                                        this.prepareLines(true);
                                        repaint = false;
                                    }
                                } else if (instance.isFlagSet(15) && this.frameTable[helpPage] != 0 && isScrolledToTop()) {
                                    this.cursor = (--this.cursor + this.frameTable[helpPage]) % this.frameTable[helpPage];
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
                            // Tutorial prompt: yes starts the tutorial step 26; the right key
                            // starts the chosen level, or step 27 for a quick game.
                            if (instance.isFlagSet(14) || instance.isFlagSet(21) || instance.isFlagSet(5)) {
                                popFrame();
                                // A quickGameCity of -1 is left unchanged. Any other value is reset to 0
                                // before going to step 26.
                                if (quickGameCity != -1) {
                                    quickGameCity = 0;
                                }
                                nextStep = 26;
                            } else {
                                if (!instance.isFlagSet(22)) {
                                    break;
                                }
                                popFrame();
                                if (quickGameCity == -1) {
                                    nextStep = getLevelStep(selectedCity, selectedLevel);
                                } else {
                                    nextStep = 27;
                                }
                            }
                            startStep(nextStep);
                            break;
                        }
                        default:
                            break;
                    }

                    // delayed screen switch
                    if (flashStart != 0) {
                        // The wipe ends after one second; the queued state is set once, in the
                        // frame that crosses 500 ms, found through endTime.
                        final int time = currentTime();
                        if (time - flashStart > 1000) {
                            flashStart = 0;
                            endTime = 0;
                        }
                        if (endTime - flashStart < 500 && time - flashStart >= 500 && level != -1) {
                            if (currentState() == 10) {
                                scorePage = 0;
                            }
                            setScreen(level);
                            // Going to state 4 drops the engine.
                            if (level == 4) {
                                engine = null;
                            }
                            level = -1;
                        }
                        endTime = time;
                    }
                } catch (final Exception e) {
                }
            }

            repaint();
            fps++;
            // serviceRepaints waits for paint, so the frame is on screen before a pause.
            serviceRepaints();
            frameCount++;
            synchronized (this) {
                // Pause: flush the screen, mark every key for clearing, then wait until
                // signalWorker notifies.
                if (pauseState == 1) {
                    flushGraphics();
                    refreshFlags();
                    pauseState = 2;
                    try {
                        this.wait();
                    } catch (final Exception e) {
                    }
                } else if (pauseState == 3) {
                    flushGraphics();
                    refreshFlags();
                    pauseState = 0;
                }
            }

            // hold each frame to 100 ms
            System.currentTimeMillis();
            for (; ; ) {
                long currentTime = System.currentTimeMillis();
                // Sleeps until 100 ms have passed since the last frame began.
                int waitTime = (int) (100 - (currentTime - lastFrameTime));
                if (waitTime <= 0) {
                    lastFrameTime = currentTime;
                    final char[][] sb = labels;
                    // The fps count is shown and reset once a second.
                    if (currentTime - fpsTimer > 1000) {
                        if (sb[0] != null) {
                            sb[0] = Integer.toString(fps).toCharArray();
                        }
                        fps = 0;
                        fpsTimer = currentTime;
                    }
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

        // When the loop stops, the MIDlet is destroyed.
        if (MidletHolder.getInstance() != null) {
            MidletHolder.getInstance().notifyDestroyed();
        }
    }

    /**
     * Bit 0x8000000 selects the latched flag table; a key that is not set may
     * fall back to an equivalent key depending on the current scene.
     */
    public final boolean isFlagSet(int flagKey) {
        // Bit 0x8000000 picks the latched table keyStates; without it the key indexes frameKeyStates.
        // Example: 0x800000E reads keyStates[14], and 14 reads frameKeyStates[14].
        boolean isRef = (flagKey & 0x8000000) != 0;
        int idx = flagKey & 0xF7FFFFFF;
        int[] target = isRef ? keyStates : frameKeyStates;
        // A latched read is also true when the key counts as pressed in this frame's snapshot.
        if (isRef && isFlagSet(idx)) {
            return true;
        }
        // Pressed this frame: bit 1 set and bit 4 not yet added by aging.
        boolean result = (target[idx] & 1) != 0 && (target[idx] & 4) == 0;
        if (!result) {
            int view = currentState();
            int mapped = -1;
            // Outside scene kind 6, or in kind 6 with currentSceneId not 16, 25 or 26, keys 14 to
            // 18 fall back to another key. In kind 6 with currentSceneId 16, 25 or 26 nothing is
            // remapped, because the else-if branch tests view == 9, which cannot hold there.
            if ((view == 6 && currentSceneId != 16 && currentSceneId != 26 && currentSceneId != 25) || view != 6) {
                switch (idx) {
                case 14:
                    // Fallback keys are the digit slots 5, 2, 8, 4 and 6, so the keypad works like
                    // keys 14 to 18.
                    mapped = 5;
                    break;

                case 15:
                    mapped = 2;
                    break;

                case 18:
                    mapped = 6;
                    break;

                case 17:
                    mapped = 4;
                    break;

                case 16:
                    mapped = 8;
                    break;
                }
            } else if (view == 9) {
                switch (idx) {
                case 17:
                    mapped = 4;
                    break;

                case 18:
                    mapped = 6;
                    break;
                }
            }
            idx = mapped;
            if (idx != -1) {
                result = isFlagSet(idx | flagKey & 0x8000000);
            }
        }
        // A true latched read adds bit 2 to the key, so run's next aging clears it. Example: 1
        // becomes 3, which aging resets to 0.
        if (isRef && result) {
            keyStates[idx] |= 2;
        }
        return result;
    }

    public final void selectOption(int index, boolean flag, int scene) {
        // Row 0 opens language screen 14 when there is a language to choose.
        if (hasMultipleLanguages() && index == 0) {
            setScene(14);
            return;
        } else if (index == 1 || index == 2 || index == 3) {
            if (index == 1) {
                setSoundEnabled(!soundEnabled);
            }
            if (index == 3) {
                firstRun = !firstRun;
            }
            // Sound and tutorial prompt changes are saved at once.
            saveSettings(-1);
            if (soundEnabled && index == 1) {
                // Turning sound on plays sound 0 from the menus, or sound 3 when flag is true.
                int action = 0;
                if (!flag) {
                    requestLoop(1);
                } else {
                    action = 3;
                }
                stopCurrentSound();
                playSound(action, 1);
            }
            // The screen is rebuilt to show the new setting and the cursor put back on the same
            // row.
            int rel = cachedScreen.getOffset();
            setScene(scene);
            cachedScreen.setFrameIndex(rel);
        }
    }

    public final void handleAction(Sprite source, int index, Object data) {
        // Menu states 6 and 7 pass labels to handleCommand; pause state 8 handles screens 39, 40
        // and 42 here.
        int src = currentState();
        if (src != 6 && src != 7) {
            if (src == 8) {
                switch (index) {
                case 39:
                    // Back on the pause menu restores the level's soft keys, stops the engine and
                    // pops back to the level.
                    if (data == backLabel) {
                        instance.restoreCommands();
                        if (instance.engine != null) {
                            instance.engine.stop();
                            popState();
                            return;
                        }
                    }
                    return;

                case 40: // '('
                    // Yes on screen 40 ends the level: a level with focus has its result recorded,
                    // then state 4 follows.
                    if (data == getYesLabel()) {
                        instance.quickGameCity = -1;
                        instance.engine.reset();
                        if (instance.hasFocus) {
                            if (instance.currentStep != 26 && instance.currentStep != 27) {
                                // The per-level bit 4 is set when the level counts as done:
                                // without a line target, completed with nothing remaining; with
                                // one, nothing remaining or progress at the line target.
                                if (!instance.hasLineTarget() && instance.engine.completed && instance.engine.remaining <= 0
                                        || instance.hasLineTarget() && (instance.engine.remaining <= 0 || instance.engine.progress >= instance.getLineTarget())) {
                                    instance.setSlotFlag(4, instance.currentStep);
                                }
                                instance.engine.submitScore(instance.engine.score);
                                instance.checkRound();
                                instance.saveUnlessDemoDone(-1);
                            } else if (instance.currentStep == 27) {
                                int i = instance.engine.score;
                                instance.loadData();
                                for (int j = 0; j < 9; j++) {
                                    instance.writeSlot(j, instance.slots[j][0]);
                                }
                                if (i > instance.best) {
                                    instance.best = i;
                                }
                                instance.saveUnlessDemoDone(-1);
                            }
                        }
                        instance.resetState();
                        instance.restoreCommands();
                        instance.setScreen(4);
                        instance.engine = null;
                        return;
                    }
                    break;

                case 42: // '*'
                    // Yes on screen 42 resets the level in place and returns to state 9.
                    if (data == getYesLabel()) {
                        instance.resetState();
                        instance.engine.setMode(0);
                        instance.engine.setLimits(0, 8000);
                        instance.engine.restart();
                        instance.restoreCommands();
                        instance.setScreen(9);
                        instance.engine.reset();
                        Sprite sprite = Sprite.newSprite(2);
                        instance.engine.addEvent(sprite);
                        return;
                    }
                    break;

                default:
                    return;
                }
                // No on screen 40 or 42 returns to the pause menu.
                instance.setScene(39);
                return;
            }
        } else {
            instance.handleCommand(source, index, data);
        }
    }

    public final Sprite buildOptionsMenu(int kind, int menuId) {
        // Only menuId 6 opens its own dialog; otherwise the rows join the dialog the caller
        // opened, and null is returned.
        if (menuId == 6) {
            showDialog(6, -2, getText(33), -2, kind, selectLabel, backLabel);
        }
        // The language row needs kind 5 and isIpcMode.
        if (kind == 5 && isIpcMode()) {
            queueText(menuId, 0, getAnswerText(129), null, -1);
        }
        // Row 1 shows the sound state and row 3 the tutorial prompt state; selectOption toggles
        // them by these ids.
        queueText(menuId, 1, getText(soundEnabled ? 26 : 27), null, -1);
        queueText(menuId, 3, getText(firstRun ? 98 : 100), null, -1);
        if (menuId == 6) {
            return buildTable();
        }
        return null;
    }

    public final char[][] findLine(int lineNumber) {
        char[][] chars = null;
        if (!hasMultipleLanguages()) {
            // The language path is read as fixed-width chunks of langEntryLength characters, one per
            // language. The first chunk whose lines load is selected as the current text table.
            for (int j = 0; j < languageCount * langEntryLength; j += langEntryLength) {
                int offset = j + langEntryLength;
                // The last chunk may be shorter than langEntryLength, so the end is clamped to the
                // path length.
                if (offset >= langPath.length()) {
                    offset = langPath.length();
                }
                String substring = langPath.substring(j, offset);
                if ((chars = loadSection(substring, lineNumber)) != null) {
                    selectLanguage(j / langEntryLength);
                    break;
                }
            }
            return chars;
        }
        // With several languages, the chosen one is loaded, or the first while none is chosen.
        int k = languageIndex == -1 ? 0 : languageIndex;
        String chunk = langPath.substring(k * langEntryLength, k * langEntryLength + langEntryLength);
        return loadSection(chunk, lineNumber);
    }

    public final void checkRound() {
        // Records a finished round unless a later step is already saved: i is the saved step and j
        // the level played.
        int i = getSavedStep();
        int j = currentStep;
        if (!hasLineTarget()) {
            if (i <= j) {
                int k = engine.remaining;
                if (k < 0) {
                    k = 0;
                }
                // The remaining count is stored at byteBuffer offset 0, never below 0.
                writeInt(0, k);
                // byteBuffer[5] marks a game that can be continued.
                if (k < instance.getLevelTarget() || j > 0) {
                    byteBuffer[5] = 1;
                }
                // Clearing a level moves the saved step to the next one and opens it in the grid.
                if (k <= 0) {
                    byteBuffer[4] = (byte) (j + 1);
                    buildGrid(byteBuffer[4]);
                }
            }
        } else if ((i <= j) && ((engine.remaining <= 0) || (engine.progress >= getLineTarget()))) {
            byteBuffer[4] = (byte) (j + 1);
            buildGrid(byteBuffer[4]);
        }
    }

    public final void buildGrid(int cells) {
        // Grid rows match cityLevels; every cell starts closed except the first level.
        grid = new int[cityLevels.length][];
        for (int k = 0; k < cityLevels.length; k++) {
            grid[k] = new int[cityLevels[k]];
        }
        grid[0][0] = 1;
        int i;
        // The #0008 code opens every cell.
        if (active) {
            for (int k = 0; k < grid.length; k++) {
                for (i = 0; i < grid[k].length; i++) {
                    grid[k][i] = 1;
                }
            }
        }
        // Opens cells + 1 levels in order across cities. Example: counts {4,5,5,6,5} and cells 6
        // open all 4 of city 0 and 3 of city 1. In demo mode nothing beyond the first level opens
        // here.
        for (int k = 0; k < grid.length; k++) {
            i = grid[k].length;
            if (cells < i) {
                i = cells + 1;
                cells = -1;
            } else {
                cells -= i;
            }
            if (!isDemoMode()) {
                for (int j = 0; j < i; j++) {
                    grid[k][j] = 1;
                }
            }
            if (cells == -1) {
                break;
            }
        }
    }

    /**
     * Turns a level step into its city by subtracting the cities' level counts. Example: counts
     * {4,5,...}, step 5 gives city 1. Steps 26 and 27 are special: 27 gives quickGameCity, 26
     * gives 0.
     */
    public final int getCity(int step) {
        int city = 0;
        int rest = step;

        switch (step) {
        case 27:
            return quickGameCity;

        case 26:
            return 0;
        }

        for (int i = 0; (i < cityLevels.length) && (rest >= cityLevels[i]); i++) {
            city++;
            rest -= cityLevels[i];
        }
        return city;
    }

    /**
     * The level within the city found by getCity. Example: counts {4,5,...}, step 5 gives level 1.
     */
    public final int getCityLevel(int step) {
        int i;
        for (i = 0; (i < cityLevels.length) && (step >= cityLevels[i]); i++) {
            step -= cityLevels[i];
        }

        return step;
    }

    public final boolean hasAnyBit(int bitMask) {
        // Looks through all 25 per-level bytes for any bit of the mask.
        for (int i = 0; i < 25; i++) {
            if ((byteBuffer[44 + i] & bitMask) != 0) {
                return true;
            }
        }
        return false;
    }

    public final boolean testBit(int i, int slot) {
        // i is the bit mask and slot the level step.
        return (byteBuffer[44 + slot] & i) != 0;
    }

    public final boolean testFlag(int mask) {
        return (byteBuffer[6] & mask) != 0;
    }

    public final boolean canContinue() {
        // Byte 5 of the progress block is the continue flag.
        return byteBuffer[5] != 0;
    }

    public final boolean isReady() {
        return dirty || nameChars.length >= minSize;
    }

    public final boolean isIpcMode() {
        String mode = getOperatorCommunity();
        // A missing community property is treated like "IPC".
        if (mode != null && !mode.equals("IPC")) {
            return false;
        }
        return hasMultipleLanguages();
    }

    public final void resetState() {
        // Drops queued rows, pops the old screen's frame, and clears the current screen's mode,
        // texts, keys and timers.
        eventQueue = null;
        if ((cachedScreen != null) && (isValidCode(cachedScreen.getPosition()))) {
            popFrame();
        }
        currentSceneId = 0;
        if (cachedScreen == null) {
            return;
        }
        cachedScreen.setMode(-1);
        cachedScreen.setTextRows(null);
        cachedScreen.setLeftKey(null, -3);
        cachedScreen.setRightKey(null, -3);
        cachedScreen.setCount(-1);
        cachedScreen.setDelay(-1);
        cachedScreen.resetCounters();
    }

    public final void nextRound() {
        quickGameCity = GameEngine.randomInt(0, 2);
        // The first quick game opens the tutorial prompt instead and clears the flag.
        if (firstRun) {
            firstRun = false;
            saveSettings(-1);
            pushInfoScreen();
        } else {
            currentStep = 27;
            hasFocus = true;
            setScreen(10);
        }
    }

    /** Returns the current text, cut to 12 characters ending in "..." when shortened. */
    public final char[] getCurrentText(boolean t) {
        if (currentText == null) {
            currentText = "".toCharArray();
        }
        char[] shown = currentText;
        if ((t) && (currentText.length > 12)) {
            shown = new char[12];
            System.arraycopy(currentText, 0, shown, 0, 12);
            // Example: a 15-character text becomes its first 9 characters followed by "...".
            System.arraycopy("...".toCharArray(), 0, shown, 12 - "...".length(), "...".length());
        }
        return shown;
    }

    public final boolean hasOperatorProperty() {
        return MidletHolder.getInstance().getAppProperty("OPERATORCOMMUNITY") != null && !isDemoMode();
    }

    public static boolean isDemoMode() {
        return "Y".equals(MidletHolder.getInstance().getAppProperty("UNITYDEMOMODE"));
    }

    public final boolean hasElapsed() {
        // True once 500 ms have passed since the wipe start; the language screens ignore a
        // selection before that.
        return currentTime() - flashStart >= 500;
    }

    public final boolean isPending() {
        return flashStart > 0;
    }

    public static boolean hasMultipleLanguages() {
        return languageCount > 1;
    }



    public final boolean removeLastLetter() {
        if (nameChars.length != 0) {
            char[] shorter = new char[nameChars.length - 1];
            System.arraycopy(nameChars, 0, shorter, 0, nameChars.length - 1);
            nameChars = shorter;
            refreshScreen();
            // Resets the multi-tap state so the next key starts a new letter.
            charIndex = 0;
            letterKey = -1;
            return true;
        }
        return false;
    }

    public final boolean removeLastPinDigit() {
        if (pinChars.length != 0) {
            char[] shorter = new char[pinChars.length - 1];
            System.arraycopy(pinChars, 0, shorter, 0, pinChars.length - 1);
            pinChars = shorter;
            refreshScreen();
            return true;
        }
        return false;
    }

    public final boolean isScrolledToBottom() {
        // topFrame == -1 always counts as the bottom. Otherwise the frame's position (entry 0)
        // must reach its size (entry 4) minus its step (entry 1).
        if (topFrame != -1) {
            int a = topFrame * 8;
            if (scrollFrames[a + 0] < scrollFrames[a + 4] - scrollFrames[a + 1]) {
                return false;
            }
        }
        return true;
    }

    public final boolean isScrolledToTop() {
        // An empty stack also counts as the top.
        if ((topFrame != -1) && (scrollFrames[topFrame * 8 + 0] != 0)) {
            return false;
        }
        return true;
    }

    public final boolean hasLineTarget() {
        // Each levelTable entry is 14 shorts. Element 0 of entry levelRow decides the result.
        return levelTable[levelRow * 14 + 0] != 0;
    }

    public final boolean isLastInGroup(int t) {
        // Example: with 4 levels in city 0, step 3 is the last of its city.
        if (cityLevels[getCity(t)] == getCityLevel(t) + 1) {
            return true;
        }
        return false;
    }

    public static boolean isValidCode(int code) {
        // Screens with these positions keep no scroll frame; setScene pushes and pops frames only
        // for the others.
        return (code != -1) && (code != -2) && (code != -4) && (code != -5);
    }

    private static boolean isNonNegative(int v) {
        return v >= 0;
    }

    public final int getSelection() {
        return hasMultipleLanguages() ? languageIndex : 0;
    }

    public final void retryRound() {
        selectedIndex = -1;
        // On the "SPR" community, key 15 on PIN entry goes back to code entry.
        if ((currentSceneId == 26) && (getOperatorCommunity().equals("SPR"))) {
            setScene(25);
        }
    }

    public final void confirmRetry() {
        selectedIndex = -1;
        // On the "SPR" community, key 16 on code entry moves to PIN entry.
        if ((currentSceneId == 25) && (getOperatorCommunity().equals("SPR"))) {
            setScene(26);
        }
    }

    public final void refreshScreen() {
        // Rebuilding the current scene makes edited text appear.
        selectedIndex = -1;
        setScene(currentSceneId);
    }

    public final void showHelpPanel() {
        setScene(33);
    }

    public final void showOptionsPanel() {
        setScene(32);
    }

    public final void showCreditsPanel() {
        setScene(44);
    }

    public final void showRulesPanel() {
        setScene(38);
    }

    public final void showSettingsPanel() {
        setScene(31);
    }

    public final void clearTextLines() {
        hintLines = null;
    }

    public final synchronized void signalWorker() {
        // A pause not yet reached becomes state 3, which run cancels without waiting; otherwise
        // the loop is set running and woken.
        if (pauseState == 1) {
            pauseState = 3;
        } else if (pauseState != 3) {
            pauseState = 0;
            notifyAll();
        }
    }

    public final synchronized void startWorker() {
        // The first showNotify starts the thread; later calls wake the one that exists.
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
        // An empty queue starts fresh with ten slots and resets the progress count.
        if (loadStepsLeft == 0) {
            loadSteps = new int[10];
            loadStepIndex = 0;
            inactiveTicks = 0;
        }

        int capacity = loadSteps.length;
        int tail;
        int[] newBuf;
        // A full queue is unrolled into a buffer ten slots larger, starting at index 0. Example:
        // capacity 10 with the read index at 7: entries 7 to 9 move to 0 to 2 and 0 to 6 to 3 to
        // 9.
        if (loadStepsLeft == capacity) {
            tail = capacity - loadStepIndex;
            newBuf = new int[capacity + 10];
            System.arraycopy(loadSteps, loadStepIndex, newBuf, 0, tail);
            System.arraycopy(loadSteps, 0, newBuf, tail, loadStepIndex);
            loadSteps = newBuf;
            capacity += 10;
            loadStepIndex = 0;
        }

        // The write position is the read index plus the number waiting, wrapped to the capacity.
        int write = (loadStepIndex + loadStepsLeft) % capacity;
        loadSteps[write] = x;
        loadStepsLeft += 1;
        // inactiveTicks counts every step queued, so progress is steps done over steps queued.
        inactiveTicks += 1;
    }

    public final void finishRound() {
        // Stops the loop, then records an unfinished level's result and saves both records.
        running = false;

        signalWorker();
        // Only an engine in its state 0 has its score recorded.
        if ((engine != null) && (engine.state == 0)) {
            if (instance.currentStep == 27) {
                int i = engine.score;

                instance.loadData();
                for (int j = 0; j < 9; j++) {
                    instance.writeSlot(j, instance.slots[j][0]);
                }
                if (i > instance.best) {
                    instance.best = i;
                }
            } else {
                engine.submitScore(engine.score);
                instance.checkRound();
            }
        }
        instance.saveUnlessDemoDone(-1);
        saveSettings(-1);
    }

    /**
     * eventQueue holds pairs of (text rows, int[]{frame, index value}), so the table count is
     * size/2. The built sprite is moved into cachedScreen, and newScreen is cleared for the next
     * build.
     */
    public final Sprite buildTable() {
        if (eventQueue != null) {
            // One table per queued row.
            newScreen.allocTables(eventQueue.size() / 2);
            for (int t = 0; t < eventQueue.size(); t += 2) {
                int[] ptr = (int[]) eventQueue.elementAt(t + 1);
                newScreen.setFrames(t / 2, (char[][]) eventQueue.elementAt(t + 0), ptr[0]);
                newScreen.setIndexValue(t / 2, ptr[1]);
            }
            eventQueue = null;
        }
        cachedScreen = newScreen;
        newScreen = null;
        return cachedScreen;
    }

    /** Runs the set-up for the given state, depending on the state that was left. */
    private void updateState(int previous, int state) {
        // Each state change redraws everything.
        selectedIndex = -1;
        switch (state) {
        case 2:
            // Fonts (14) come before the data tables and save (15), and the language list (0)
            // before the text sections (4) and labels (13) that read it; the second settings step
            // (12) runs after step 1, so the saved language replaces the -1 that step 1 sets; step
            // 17 computes layouts last.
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
            // Leaving a level for state 4: texts and screen are cleared when coming from pause,
            // level or loading, the engine is released, and texts and sheets are queued for
            // loading.
            if (previous == 8 || previous == 9 || previous == 10) {
                clearTextLines();
                resetState();
            }
            leftSoftKey = null;
            rightSoftKey = null;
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
            leftSoftKey = null;
            rightSoftKey = null;
            enqueue(4);
            enqueue(16);
            enqueue(17);
            return;

        case 6:
            // The main menu state 6 opens a screen that depends on the state it came from.
            if (previous == 7) {
                setScene(5);
                return;
            }
            if (previous == 4) {
                requestLoop(1);
                stopCurrentSound();
                playSound(0, 1);
                setScene(5);
                return;
            }
            if (previous == 2) {
                // Without a saved choice the first language is taken unless isIpcMode holds; if
                // still unchosen, language screen 0 opens.
                if (hasMultipleLanguages() && languageIndex == -1 && !isIpcMode()) {
                    selectLanguage(0);
                }
                if (hasMultipleLanguages() && languageIndex == -1) {
                    setScene(0);
                    return;
                }
                // Otherwise the sound question, screen 1, opens first.
                setScene(1);
                return;
            }
            if (previous == 11) {
                setScene(6);
                return;
            }
            if (previous == 12) {
                setScene(1);
                return;
            }
            // Returns to the screen saved in interruptedScene by handleInterrupt.
            if (previous == 13) {
                setScene(interruptedScene);
                return;
            }
            setScene(5);
            return;

        case 7:
            // State 7 asks about sending the score; without the operator property it shows high
            // score table 11.
            if (!isDemoMode()) {
                if (!hasOperatorProperty()) {
                    setScene(11);
                    return;
                }
                if (getOperatorCommunity().equals("SPR")) {
                    setPendingMode(43, 44);
                    sendScore(best);
                    return;
                }
                setScene(43);
                return;
            }
            break;

        case 8:
            // The pause menu opens over the level or level loading.
            if ((previous == 9) || (previous == 10)) {
                if (previous == 9) {
                    stopCurrentSound();
                }
                setScene(39);
            }
            return;

        case 9:
            if (previous == 10) {
                currentMenu = 1;
            } else if (previous == 8) {
                // Entering the level from pause clears any running wipe.
                resetAnim(0);
                currentMenu = 1;
            }
            return;

        case 10:
            // Level loading: unless resuming from pause, the old screen is dropped and steps 5 to
            // 8 are queued.
            ensureOptionsMenu(true);
            GameEngine.setFont(mainMenu);
            if (previous != 8) {
                resetState();
                if (previous == 6) {
                    answerLines = null;
                    logoImage = null;
                    resetState();
                }
                enqueue(5);
                enqueue(6);
                enqueue(7);
                enqueue(8);
            }
            resetAnim(0);
            leftSoftKey = null;
            rightSoftKey = null;
            return;

        case 11:
        case 12:
            // States 11 and 12 reload the language texts and labels after a language change.
            enqueue(0);
            enqueue(13);
            enqueue(4);
            enqueue(16);
            return;

        case 13:
            setScene(2);
            return;

        case 14:
            selectedLevel = 0;
            selectedCity = 0;
            firstShownLevel = 0;
            currentStep = getSavedStep();
            // When continuing, the cursor starts on the saved step.
            if (count == 1) {
                selectedCity = getCity(currentStep);
                selectedLevel = getCityLevel(currentStep);
            }
            instance.enqueue(19);
            instance.enqueue(20);
            instance.leftSoftKey = null;
            instance.rightSoftKey = null;
            instance.signalWorker();
            return;

        case 15:
            // Grid state 15 loads its icons, lays out the grid and shows an empty screen with only
            // a back key.
            if (gridIcons == null) {
                gridIcons = Sprite.loadSheet("?00?", "?01?", null, null, false, false, -1);
            }
            layoutMainMenu();
            showDialog(19, -11, getText(49), -1, 5, null, backLabel);
            buildTable();
            instance.rightSoftKey = backLabel;
            instance.leftSoftKey = null;
            return;

        case 16:
            infoColumn = 0;
            ensureOptionsMenu(true);
            createInfoMenu();
            layoutScoreBoard();
            // Help saves the soft keys so leaving restores them.
            pauseTarget = instance.leftSoftKey;
            eventTarget = instance.rightSoftKey;
            leftSoftKey = null;
            rightSoftKey = backLabel;
            prepareLines(false);
            return;

        case 17:
            // The tutorial prompt text is wrapped to the help width with its own scroll frame.
            dialogLines = wrapText(listFont, getText(101), GameEngine.helpWidth, null);
            instance.pushFrame(GameEngine.helpHeight, dialogLines.length, listFont.getLineHeight(), 0, false);
            return;

        default:
            break;
        }
    }

    public final void handleInterrupt() {
        int kind = currentState();
        if (kind == 9) {
            if (engine != null) {
                // A level that is not finishing and not in a wipe goes to pause state 8 through
                // saveCommands; the engine stops either way.
                if ((engine.state != 2) && (engine.state != 3) && (!engine.isOver()) && (!isPending())) {
                    saveCommands();
                }
                engine.stop();
            }
        } else if (kind == 6 && (currentSceneId == 4 || currentSceneId == 3 || currentSceneId == 1)) {
            interruptedScene = currentSceneId;
            pushState(13);
        }

        selectedIndex = -1;
    }

    /** Sends a score, or queues it while another score is still being sent. */
    public final void sendScore(int score) {
        if (sentScore != -1) {
            queuedScore = score;
            navigator.sendScore(sentScore, "", null, this);
            return;
        }
        sentScore = score;
        navigator.sendScore(score, "", null, this);
    }

    public final void queueScreen(int s) {
        // A wipe already running keeps its start; only the target state changes.
        if (flashStart == 0) {
            flashStart = currentTime();
            endTime = currentTime();
        }
        level = s;
    }

    public final void onBack(int e) {
        if (e == -40) {
            setScene(24);
            return;
        }
        setScene(28);
        demoDone = true;
    }

    public final void keyPressed(int key) {
        // '#' (35) starts a new code.
        if (key == 35) {
            textBuffer = new StringBuffer();
        }
        if (textBuffer != null) {
            // Digits are taken only up to longestCode characters. '*' and '#' are always appended. Any
            // other key drops the sequence.
            if (((textBuffer.length() < longestCode) && (key >= 48) && (key <= 57)) || (key == 42) || (key == 35)) {
                textBuffer.append((char) key);
                int c = commandList.indexOf(textBuffer.toString());
                // A full match hands the command index to run.
                if (c != -1) {
                    textBuffer = null;
                    pendingCommand = c;
                }
            } else {
                textBuffer = null;
            }
        }
        System.currentTimeMillis();
        markKey(key, 1);
    }

    private char[] formatInfo(int width, char[] start, int startX) {
        StringBuffer sb = new StringBuffer();
        // Builds rank, text 136, name, text 135 and score; a name longer than 3 characters is cut
        // to 3 with text 10 added.
        sb.append(width);
        sb.append(getAnswerText(136));
        sb.append(" ");
        StringBuffer bt = new StringBuffer();
        if (start.length > 3) {
            bt.append(start, 0, 3);
            bt.append(getText(10));
        } else if (start.length > 0) {
            bt.append(start, 0, start.length);
        }
        sb.append(bt.toString().toCharArray());
        sb.append(" ");
        sb.append(getAnswerText(135));
        sb.append(" ");
        sb.append(startX);
        return sb.toString().toCharArray();
    }

    /** Returns the comma-separated field at the given index, or null if there is none. */
    public final char[] getCsvField(int index) {
        int field = 0;
        int start = 0;
        for (int pos = 0; pos < csvRow.length(); pos++) {
            // A comma or the last character ends a field. Example: "English,Deutsch," with index 1
            // gives "Deutsch".
            if (csvRow.charAt(pos) == ',' || pos == csvRow.length() - 1) {
                if (field == index) {
                    return csvRow.substring(start, csvRow.charAt(pos) == ',' ? pos : pos + 1).toCharArray();
                }
                field++;
                start = pos + 1;
            }
        }
        return null;
    }

    /**
     * The inverse of getCity and getCityLevel: the sum of the earlier row sizes plus the
     * column.
     */
    public final int getLevelStep(int city, int level) {
        int step = 0;
        // Example: city 1, level 2 with 4 levels in city 0 gives step 6.
        for (int c = 0; c < city; c++) {
            step += cityLevels[c];
        }
        return step + level;
    }

	public final void advanceSlot() {
		int base = this.topFrame * 8;
		short value = this.scrollFrames[base + 0];
		short max = this.scrollFrames[base + 4];
		short step = this.scrollFrames[base + 1];

		short next;
		// Pages forward like the paged branch of updateFrame, for a select on scrolling text.
		if (value < max - step) {
			next = (short) Math.min(value + step, max - 1);
		} else {
			next = value;
		}

		this.scrollFrames[base + 5] = value;
		this.scrollFrames[base + 0] = next;
	}

	public final void updateScroll() {
		int lastIndex = this.lastFilledIndex();
		int step = this.currentStep;
		// The engine's rate comes from the speed column for line-target levels, otherwise from the
		// saved remaining count, falling back to the level target when replaying an earlier level
		// or when none is saved.
		if (this.hasLineTarget()) {
			this.engine.rate = this.getSpeed();
		} else {
			int rate = this.readInt(0);
			if (lastIndex > step || rate <= 0) {
				rate = this.getLevelTarget();
			}

			this.engine.rate = rate;
		}
	}

	public final int lastFilledIndex() {
		int total = 0;

		// Counts steps up to the first closed cell. Example: city 0 open and city 1 closed gives 4
		// - 1 = 3; a fully open grid gives 24.
		for (int row = 0; row < this.grid.length; row++) {
			for (int col = 0; col < this.grid[row].length; col++) {
				if (this.grid[row][col] == 0) {
					return total + col - 1;
				}
			}

			total += this.grid[row].length;
		}

		return total - 1;
	}

	public final int insertKeyedText(char[] text, int key) {
		int idx = 0;

		// Finds the first entry with a lower score; equal scores stay ahead. Example: scores
		// 50000, 30000, 20000, 15000, 5000 and key 25000 give index 2 and return 3, and 5000 drops
		// off.
		while (idx < this.highScores.length) {
			if (key <= this.highScores[idx]) {
				idx++;
				continue;
			}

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
			// A wide split wraps to the full screen width; otherwise it wraps to listArea[2].
			return instance.wrapText(this.textFont, text, GameEngine.screenWidth, lines);
		}

		return instance.wrapText(this.textFont, text, this.listArea[2], lines);
	}

	public final void queueText(int kind, int first, char[] text, char[][] lines, int second) {
		// Each row is stored as its wrapped lines and {row id, action}; buildTable turns them into
		// the screen's frames.
		char[][] split = instance.splitText(text, lines, false);
		if (this.eventQueue == null) {
			this.eventQueue = new Vector(2);
		}

		this.eventQueue.addElement(split);
		this.eventQueue.addElement(new int[] { first, second });
	}

	public final void setImageAt(int index, String path) {
		Image image = null;
		// A null path clears the slot.
		if (path != null) {
			image = Sprite.loadImage(path);
		}

		this.images[index] = image;
	}

	public final void drawTitleBar(Graphics graphics, char[] left, char[] right) {
		int lineHeight = this.textFont.getLineHeight();
		// The text sits at the bottom edge, one line height above the screen bottom; the
		// right-hand text is right-aligned one pixel in from the edge.
		int y = GameEngine.screenHeight - lineHeight;
		graphics.setColor(16777215);
		if (left != null) {
			this.textFont.drawCharsAt(graphics, left, 1, y, 20);
		}

		if (right != null) {
			this.textFont.drawCharsAt(graphics, right, GameEngine.screenWidth - this.measureText(right) - 1, y, 20);
		}
	}

	public final void drawLabel(Graphics graphics, char[] text, int y) {
		int width = this.measureText(text);
		graphics.setColor(16755743);
		// A tab as tall as the title bar, padded by tabPadding on both sides of the text.
		graphics.fillRoundRect(GameEngine.screenWidth / 2 - width / 2 - GameEngine.tabPadding, y,
				width + 2 * GameEngine.tabPadding, GameEngine.titleBarHeight, GameEngine.tabPadding, GameEngine.tabArc);
		graphics.setColor(16777215);
		this.textFont.drawCharsAt(graphics, text, GameEngine.screenWidth / 2,
				y + (GameEngine.labelTextTop - GameEngine.labelTextShift), 3);
	}

	public final void setPendingMode(int mode, int frame) {
		// Scene 21 shows a wait; code says which request is pending, and frame is where cancel
		// returns.
		this.code = mode;
		this.returnScreen = frame;
		this.setScene(21);
	}

	public final void setMessage(String text, int offset) {
		this.offset = offset;
		// offset chooses between this text and a fixed message in scene 27.
		this.hint = text.toCharArray();
		this.setScene(27);
	}

	public final void showPrompt(String text) {
		// The typed name becomes the stored text and is saved before the message scene opens.
		this.currentText = this.nameChars;
		this.setSelectedIndex(-1);
		this.saveUnlessDemoDone(-1);
		this.hint = text.toCharArray();
		this.setScene(29);
		this.demoDone = false;
	}

	public final void showInput(String text) {
		// The given text becomes the stored name and is saved before scene 23 shows it.
		this.currentText = text.toCharArray();
		this.setSelectedIndex(-1);
		this.saveUnlessDemoDone(-1);
		this.setScene(23);
	}

	public final void showTopList(Sprite list) {
		this.topList = list;
		this.setScene(34);
	}

	public final void setSoundEnabled(boolean enabled) {
		this.soundEnabled = enabled;
		// Turning the sound off stops the current sound at once.
		if (!this.soundEnabled) {
			this.stopCurrentSound();
		}
	}

	public final void selectLanguage(int index) {
		this.languageIndex = index;
		if (index != -1) {
			// each entry in langPath is "/text_" + two-letter code + ".utf8"
			String langCode = this.langPath.substring(
					index * this.langEntryLength + "/text_".length(),
					index * this.langEntryLength + "/text_".length() + 2);

			Sprite.setMidlet(MidletHolder.getInstance(), langCode);
		}
	}

	private void reopenNavigator() {
		if (this.sentScore != -1) {
			this.navigator.requestRanking(this.sentScore, "", this);
		}
	}

	public static void createInfoMenu() {
		// Loaded once; later calls keep the sheet.
		if (bannerSkin == null) {
			bannerSkin = Sprite.loadSheet("?04?", "?05?", null, null, false, false, -1);
		}
	}

	public static void ensureOptionsMenu(boolean flag) {
		if (mainMenu == null) {
			boolean invert;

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
			// The result is (ticks - loadStepsLeft) / ticks in 20.12 fixed point (4096 = 1.0). For
			// example, ticks 200 and loadStepsLeft 50 give 3072, i.e. 0.75. Shifting both values left
			// by 12 limits them to about 2^19 before an int overflows.
			int progress = GameEngine.fixedDiv((this.inactiveTicks - this.loadStepsLeft) << 12, this.inactiveTicks << 12);

			if (0 != 0) {
				if (0 == 0) {
					return 0 + GameEngine.fixedMul(4096 - 0, progress);
				}

				return 0;
			}

			return progress;
		}

		return -4096;
	}

	public final boolean saveUnlessDemoDone(int index) {
		// In demo mode after demoDone nothing is written, and true is returned as if saved.
		if (isDemoMode() && this.demoDone) {
			return true;
		}

		return this.saveGame(index);
	}

	public final int countKeys() {
		int index;

		// Counts leading non-null names, at most five.
		for (index = 0; index < 5 && this.keyNames[index] != null; index++) {
		}

		return index;
	}

	public final Sprite buildMenu(int menuId, Object leftLabel, int leftTarget, Object rightLabel, int rightTarget) {
		int k = 0;
		// High score table: rows numbered from 1 through formatInfo.
		this.showDialog(menuId, -8, getAnswerText(128), leftTarget, rightTarget, leftLabel, rightLabel);

		int total = this.countKeys();
		for (; k < total; k++) {
			this.queueText(menuId, k + 1, this.formatInfo(k + 1, this.keyNames[k], this.highScores[k]),
					null, -1);
		}

		return this.buildTable();
	}

	public final char[] resolveText(int key, char[][] table, int slot) {
		char[] entry = null;

		// Section slot of the table; the text id minus the section's first line indexes it.
		if (slot * 2 < this.indexBuffer.length) {
			int idx = key - this.indexBuffer[slot * 2];
			if (idx >= 0 && idx < table.length) {
				entry = table[idx];
				if (entry != null && entry.length == 0) {
					entry = null;
				}
			}
		}

		// A missing or empty text becomes "!MTF!", so callers never get null.
		if (entry == null) {
			return "!MTF!".toCharArray();
		}
		return entry;
	}

	public final void stopCurrentSound() {
		if (this.soundLock != null) {
			// The sound is stopped while holding the soundLock monitor, so it cannot interleave with
			// other code that locks the same object. When soundLock is null, nothing is stopped.
			synchronized (this.soundLock) {
				if (this.currentSound != -1) {
					this.stopSound(this.currentSound);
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

		// A stop while running requests a pause unless the loop already waits.
		if (this.running && this.pauseState != 2) {
			this.pauseState = 1;
		}
	}

	public final void restart() {
		// Title screen 3 with sound 0.
		instance.logoImage = null;

		try {
			requestLoop(1);
			this.stopCurrentSound();
			playSound(0, 1);
		} catch (Exception ex) {
		}

		this.setScene(3);
	}

	public final void setPendingList(Vector list) {
		int cmd;

		// An empty list leads to scene 36, a filled one to scene 37.
		if (!list.isEmpty()) {
			cmd = 37;
			entries = list;
		} else {
			cmd = 36;
		}

		this.setScene(cmd);
	}

	public static void initScreenMetrics() {
		// Guarded by bit 0x40 of currentPage.
		if ((currentPage & 0x40) != 0) {
			currentPage &= ~0x40;
			GameEngine.menuWidth = scaleWidth(124);
			GameEngine.menuSpacing = Math.max(scaleHeight(8), 4);
			GameEngine.menuLeft = (GameEngine.screenWidth - GameEngine.menuWidth) / 2;
			GameEngine.menuTop = scaleHeight(201);
			GameEngine.computeMetrics();
		}
	}

	public static void launchUrl(String url) {
		try {
			// Asks the platform to open the URL, then ends the MIDlet.
			MidletHolder.getInstance().platformRequest(url);
			MidletHolder.getInstance().destroyApp(true);
		} catch (Exception ex) {
		}
	}

	public static int measureText(char[] text) {
		return instance.textFont.measureText(text);
	}

	// scales a value designed for a 176x220 screen
	public static final int scaleHeight(int value) {
		// Example: 100 on a 320-pixel-high screen gives (32000 + 110) / 220 = 145, the nearest
		// whole number to 145.45.
		return (value * GameEngine.screenHeight + 110) / 220;
	}

	public static final int scaleWidth(int value) {
		// Example: 130 on a 240-pixel-wide screen gives (31200 + 88) / 176 = 177.
		return (value * GameEngine.screenWidth + 88) / 176;
	}

	public final int getScrollPosition() {
		// Entry 0 of the top frame is the first visible line.
		return this.scrollFrames[this.topFrame * 8 + 0];
	}

	public final int getScrollStep() {
		return this.scrollFrames[this.topFrame * 8 + 1];
	}

	public final int getEntryField8() {
		return levelTable[this.levelRow * 14 + 8];
	}

	public final int getEntryField6() {
		return levelTable[this.levelRow * 14 + 6];
	}

	public final int getLineTarget() {
		return levelTable[this.levelRow * 14 + 11];
	}

	public final int getEntryField7() {
		return levelTable[this.levelRow * 14 + 7];
	}

	public final int getEntryField4() {
		return levelTable[this.levelRow * 14 + 4];
	}

	public final int getMaxTurns() {
		return levelTable[this.levelRow * 14 + 2];
	}

	public final int getCardsPerTurn() {
		return levelTable[this.levelRow * 14 + 3];
	}

	public final int getEntryField5() {
		return levelTable[this.levelRow * 14 + 5];
	}

	public final int getFinishScore() {
		// Field 13 of each 14-short levelTable entry is the score in thousands that the finishing
		// code sets.
		return levelTable[this.levelRow * 14 + 13] * 1000;
	}

	public final void resetNavigator() {
		this.navigator.dispose();
		this.navigator = new Navigator();
	}

	public final void initBuffers() {
		this.keyStates = new int[23];
		this.frameKeyStates = new int[23];
		this.keyLock = new Object();
	}







































	@Override
	public final void keyReleased(int key) {
		this.markKey(key, 2);
	}











	public final void onScoreSent(String name) {
		// A queuedScore of -1 means no score is queued: the name becomes the hint and the state
		// switches to 45. Otherwise the queued score is consumed (reset to -1) and sent as
		// sentScore.
		if (this.queuedScore == -1) {
			this.sentScore = -1;
			this.hint = null;

			char[] chars;
			if (name == null) {
				chars = null;
			} else {
				chars = name.toCharArray();
			}

			this.hint = chars;

			if (!this.getOperatorCommunity().equals("SPR")) {
			}

			this.setScene(45);
		} else {
			this.sentScore = this.queuedScore;
			this.queuedScore = -1;
			this.navigator.sendScore(this.sentScore, "", null, this);
		}
	}

	public static byte[] readRecordStore(String name) {
		RecordStore store;
		Exception failure;

		try {
			// Opens without creating, so a missing store returns null.
			store = RecordStore.openRecordStore(name, false);
		} catch (Exception ex) {
			failure = ex;
			return null;
		}

		byte[] record;

		try {
			// Only record 1 is used.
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
				// The old store is deleted first so the record is written from scratch; a failed
				// delete is ignored.
				RecordStore.deleteRecordStore(name);
			} catch (Exception ex) {
			}

			store = RecordStore.openRecordStore(name, true);
		} catch (Exception ex) {
			failure = ex;
			return false;
		}

		try {
			// A new store has no records, so addRecord creates record 1.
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
			// A short count precedes the values.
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

		// Digits '0' to '9' (48 to 57) map to slots 0 to 9, '*' to 10, '#' to 11, and negative key
		// codes to slots 14 to 22.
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
		// through the keyLock monitor; keyLock must be created in initBuffers before the first
		// key event arrives.
		synchronized (this.keyLock) {
			if (slot != -1) {
				int[] flags;

				// A release adds bit 2 to the current state; a press replaces it with 1.
				if (mask != 1) {
					flags = this.keyStates;
					mask |= flags[slot];
				} else {
					flags = this.keyStates;
				}

				flags[slot] = mask;
			}
		}
	}

    public final void refreshFlags() {
            synchronized (this.keyLock) {
                // Walks all 23 entries; any entry with bit 4 or bit 1 set also gets bit 2.
                // Synchronizing on keyLock keeps this from interleaving with other updates
                // guarded by the same lock.
                for (int index = 0; index < 23; index++) {
                    if (((this.keyStates[index]) & 4) != 0
                            || ((this.keyStates[index]) & 1) != 0) {
                        this.keyStates[index] |= 0x2;
                    }
                }
            }
    }

    public final void requestLoop(int sound) {
        synchronized (soundLock) {
            /*
             * -1 makes the next started sound loop
             */

            if (sound == -1) {
                debugMode = true;
            }
        }
    }

    public final void stopSound(int sound) {
        synchronized (soundLock) {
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
        synchronized (soundLock) {
            /*
             * a started sound is only replaced by one of equal or higher priority
             */
            if (musicPlayer != null
                    && musicPlayer.getState() == 400
                    && priority < fpsCounter) {
                return;
            }
            // soundEnabled is the saved sound setting; while it is false no sound is started.
            if (soundEnabled) {
                if (isNonNegative(sound)) {
                    try {
                        /* clean up */
                        if (musicPlayer != null) {
                            // The previous player is freed before the new one is created.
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

                        // A pending loop request makes this sound repeat until stopped, and is
                        // then cleared.
                        if (debugMode) {
                            musicPlayer.setLoopCount(-1);
                            debugMode = false;

                        }
                        musicPlayer.start();
                        currentSound = sound;
                        // The priority is kept so later requests can be compared with it.
                        this.fpsCounter = priority;

                    } catch (Exception ex) {

                    }

                }
            }
        }
    }

    public final boolean saveSettings(int mode) {
        // Writes only after the settings were read and for modes up to 4; otherwise false.
        if (mode <= 4 && this.paintPending) {
            boolean saved = false;
            ByteArrayOutputStream os;
            DataOutputStream dos = new DataOutputStream((os = new ByteArrayOutputStream()));
            try {
                dos.writeBoolean(this.soundEnabled);
                dos.writeInt(this.languageIndex);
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
        // Writes only after loadData ran and for modes up to 4; the layout matches loadData.
        if (mode <= 4 && this.loaded) {
            boolean saved = false;
            ByteArrayOutputStream os;
            DataOutputStream dos = new DataOutputStream((os = new ByteArrayOutputStream()));
            try {

                dos.writeUTF(new String(this.headerText));
                dos.writeInt(this.best);
                dos.writeInt(highScores != null ? highScores.length : 0);
                for (int index = 0; index < (highScores != null ? highScores.length
                        : 0); index++) {
                    dos.writeUTF(new String(this.keyNames[index]));
                    dos.writeInt(highScores[index]);
                }
                dos.writeUTF(new String(this.getCurrentText(false)));
                dos.writeInt(sentScore);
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

    public final void showDialog(int dialogId, int mode, char[] text, int leftTarget, int rightTarget, Object leftLabel,
            Object rightLabel) {
        // Targets: -1 sends the label to handleAction, -2 runs handleSelection, a scene id opens
        // that scene, and -3 removes the command.
        this.newScreen = new Sprite(false);
        this.newScreen.setMode(mode);
        this.newScreen.setTextRows(text == null ? null
                : instance.splitText(text, null, true));
        /* -3 clears the command */
        this.newScreen.setLeftKey(leftTarget == -3 ? null : leftLabel, leftTarget == -3 ? -2 : leftTarget);
        this.newScreen.setRightKey(rightTarget == -3 ? null : rightLabel, rightTarget == -3 ? -2 : rightTarget);
        // Both timers stay off until the caller sets them.
        this.newScreen.setCount(-1);
        this.newScreen.setDelay(-1);
        this.newScreen.resetCounters();
        this.newScreen.setExtra(null);
    }

    public final void drawProgress(Graphics graphics, int screen, int progress) {
        char[] cs;
        switch (screen) {
            // Screen 2 draws no caption.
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
        if (textFont != null) {
            graphics.setColor(0);
            textFont.drawCharsAt(graphics, cs, (GameEngine.screenWidth / 2),
                    GameEngine.barY, Graphics.HCENTER | Graphics.BOTTOM);
        }
        graphics.setColor(3437363);
        graphics.drawRect(GameEngine.barX, GameEngine.barY, GameEngine.barWidth, GameEngine.barHeight);
        graphics.setColor(11206665);
        // The fill scales progress 0 to 4096 across the bar's inner width. Example: 2048 fills
        // about half.
        graphics.fillRect(GameEngine.barX + 2, GameEngine.barY + 2, GameEngine.interpolate(0, GameEngine.barWidth - 2 - 1, 0,
                progress, 4096), GameEngine.barHeight - 2 - 1);
    }

    public final void addLine(String string) {
        commandList.addElement(string);
        // longestCode tracks the longest line added so far, in characters.
        this.longestCode = Math.max(string.length(), this.longestCode);
    }

    public final void popFrame() {
        // Clamped so the stack never goes below its first frame.
        this.topFrame = Math.max(this.topFrame - 1, 0);
    }

    public final void loadSavedLevel() {
        // The grid is rebuilt from the saved step in byteBuffer[4].
        buildGrid(byteBuffer[4]);
    }

    public final void resetChecksum() {
        sentScore = -1;
    }

    public final void hideNotify() {
        onHidden();
    }

    public final void showNotify() {
        startWorker();
    }

    public final int getPendingRequest() {
        return instance.code;
    }

    public final int getMaxPercent() {
        return 100;
    }

    private int currentState() {
        // stateStack is a state stack and stateDepth indexes its top entry.
        return this.stateStack[this.stateDepth];
    }

    public final int popState() {
        // The top state and the one beneath it are read before stateDepth is decremented, so
        // updateState sees the leaving state and then the state returned to. Popping at depth 0
        // reads index -1.
        updateState(this.stateStack[this.stateDepth], this.stateStack[--this.stateDepth]);
        return this.stateStack[this.stateDepth];
    }





    public final void pushState(int state) {
        int previous = this.stateStack[this.stateDepth];
        // No bound is checked; pushing past the end of stateStack throws.
        this.stateDepth++;
        this.stateStack[this.stateDepth] = state;
        this.updateState(previous,
                state);
    }

    public final void replaceState(int state) {
        // Swaps the top state without changing the depth.
        int previous = this.stateStack[this.stateDepth];
        this.stateStack[this.stateDepth] = state;
        this.updateState(previous, state);
    }

    public final Image getImage(int index) {
        return (Image) images[index];
    }

    public static String getOperatorCommunity() {
        return MidletHolder.getInstance().getAppProperty("OPERATORCOMMUNITY");
    }

    public static Object getMenuLabel() {
        return menuLabel;
    }

    public static Object getYesLabel() {
        return yesLabel;
    }

    public static final GameScreen getInstance() {
        return instance;
    }

    public static final char[] getText(int index) {
        // Menu texts are section 0; getAnswerText uses section 1.
        return instance.resolveText(index,
                instance.menuLabels, 0);
    }

    public static char[] getAnswerText(int index) {
        return instance.resolveText(index, instance.answerLines, 1);
    }

    // A slot's rank from its count and the six thresholds of its hand.
    public final void updateRank(int i) {
        // Example: thresholds 0, 10, 20, 40, 80, 160: count 25 gives rank 2, and count 200 gives
        // rank 5.
        for (int j = 0; j < 5; j++) {
            if (slots[i][0] >= GameEngine.rankThresholds[i * 6 + j]
                    && slots[i][0] < GameEngine.rankThresholds[i * 6 + j + 1]) {
                slots[i][1] = (short) j;
                break;
            }
            if (slots[i][0] >= GameEngine.rankThresholds[i * 6 + 6 - 1]) {
                slots[i][1] = (short) (j + 1);
            }
        }
    }

    public final void writeSlot(int slot, int value) {
        // Slot ints start at offset 8, four bytes each.
        writeInt(8 + slot * 4, value);
    }

    public final void sizeChanged(int width, int height) {
    }





    public final int getStageBase() {
        return stage * 100;
    }

    /* little-endian int stored in the save buffer */
    public final int readInt(int offset) {
        return byteBuffer[offset + 0] & 255 | (byteBuffer[offset + 1] & 255)
                << 8 | (byteBuffer[offset + 2] & 255) << 16
                | (byteBuffer[offset + 3] & 255) << 24;
    }

    public final void writeInt(int offset, int value) {
        // Example: 0x01020304 is stored as 4, 3, 2, 1.
        byteBuffer[offset + 0] = (byte) (value & 255);
        byteBuffer[offset + 1] = (byte) (value >>> 8 & 255);
        byteBuffer[offset + 2] = (byte) (value >>> 16 & 255);
        byteBuffer[offset + 3] = (byte) (value >>> 24 & 255);
    }

    public final void setFlag(int flag) {
        byteBuffer[6] |= (byte) (flag & 255);
    }

    public final void setSlotFlag(int flag, int slot) {
        // The per-level bytes start at offset 44.
        byteBuffer[44 + slot] |= (byte) (flag & 255);
    }



    public final void startStep(int step) {
        GameScreen.selectedIndex = -1;
        GameScreen.confirmMenu = null;
        this.currentStep = step;
        this.hasFocus = true;

        // The picker or prompt state is popped, and the state under it becomes level loading state
        // 10.
        instance.popState();
        instance.replaceState(10);

    }

    public static void saveCommands() {
        // The soft keys are saved before the pause state replaces them.
        GameScreen.levelLeftSoftKey = GameScreen.instance.leftSoftKey;
        GameScreen.levelRightSoftKey = GameScreen.instance.rightSoftKey;
        instance.pushState(8);
    }

    public static void restoreCommands() {
        GameScreen.instance.rightSoftKey = GameScreen.levelRightSoftKey;
        GameScreen.instance.leftSoftKey = GameScreen.levelLeftSoftKey;
    }

    public static void pushInfoScreen() {
        instance.pushState(17);
        // Yes and no labels, texts 11 and 12.
        instance.rightSoftKey = getText(12);
        instance.leftSoftKey = getText(11);
    }

    public static void clearSprites() {
        GameScreen.currentScene = null;
        GameScreen.hintFont = null;
        GameScreen.cursorSkin = null;
    }

    public final void handleCommand(Sprite unit, int id, Object selection) {
        switch (id) {
            // Sound question: the answer sets sound, then both saves must succeed to go on.
            case 1: {
                if (selection == getYesLabel()) {
                    setSoundEnabled(true);
                } else {
                    if (selection == noLabel) {
                        setSoundEnabled(false);
                    }
                }
                // The next screen is chosen only when saveUnlessDemoDone and saveSettings both succeed;
                // otherwise screen 17 is shown.
                if (saveUnlessDemoDone(-1) && saveSettings(-1)) {
                    if (hasOperatorProperty()) {
                        if (getCurrentText(false) != null && getCurrentText(false).length != 0) {
                            setScene(23);
                            return;
                        }
                        setPendingMode(23, 28);
                        navigator.requestProfile(this);
                        return;
                    }
                    setScene(4);
                    return;
                }
                setScene(17);
                return;
            }

            case 7: {
                setScene(6);
                return;
            }

            // Yes saves both records and opens the catalog URL.
            case 8: {
                if (selection == getYesLabel()) {
                    saveSettings(-1);
                    saveUnlessDemoDone(-1);
                    launchUrl(MidletHolder.getInstance()
                            .getAppProperty("UNITYGAMECATALOGURL"));
                    setScene(5);
                    return;
                }
                break;
            }

            case 9: {
                // On the high score list a select first pages down, then leaves.
                if (!isScrolledToBottom()) {
                    advanceSlot();
                    return;
                }
                if (selection == this.rightSoftKey) {
                    setScene(unit.indexOfSlot(this.rightSoftKey));
                    return;
                }
                break;
            }

            case 13:
                // Yes stops sound, saves and ends the MIDlet.
                if (selection == getYesLabel()) {
                    stopCurrentSound();
                    saveSettings(-1);
                    if (!demoDone) {
                        saveUnlessDemoDone(-1);
                    }
                    MidletHolder.getInstance().destroyApp(true);
                    return;
                }
                break;

            case 15:
                // Yes starts a new game: the online name when available, otherwise name entry.
                if (selection == getYesLabel()) {
                    if (hasOperatorProperty() && !demoDone) {
                        headerText = getCurrentText(false);
                        replaceState(10);
                        return;
                    }
                    setScene(16);
                    return;
                }
                if (selection == noLabel) {
                    setScene(5);
                    return;
                }
                break;

            case 16:
                // OK needs a name of at least one character; it is saved and the picker opens.
                if (selection == okLabel) {
                    if (this.nameChars.length > 0) {
                        headerText = this.nameChars;
                        saveGame(-1);
                        pushState(14);
                        return;
                    }
                    break;
                }
                if (selection != clearLabel) {
                    if (selection == backLabel) {
                        setScene(5);
                        return;
                    }
                    break;
                }
                removeLastLetter();
                return;

            case 18:
                if (selection == getYesLabel()) {
                    /* keep only the 36 slot bytes and reset the rest of the save */
                    byte[] retained = new byte[36];
                    System.arraycopy(this.byteBuffer, 8, retained, 0, 36);
                    this.byteBuffer = new byte[69];
                    System.arraycopy(retained, 0, this.byteBuffer, 8, 36);

                    saveGame(-1);
                    loadSavedLevel();
                    if (this.hasOperatorProperty() && !this.demoDone) {
                        this.headerText = this.getCurrentText(false);
                        this.pushState(14);
                    } else {
                        if (!isDemoMode()) {
                            this.setScene(16);
                        } else {
                            this.pushState(14);
                        }
                    }
                }
                if (selection == noLabel) {
                    setScene(5);
                    return;
                }
                break;

            default:

                if (hasOperatorProperty()) {
                    switch (id) {
                        case 21:
                            if (selection == cancelLabel) {
                                resetNavigator();
                                setScene(returnScreen);
                                return;
                            }
                            break;
                        case 22: {
                            // Row 0 clears demoDone and row 1 sets it.
                            int choice = unit.getOffsetAt();
                            boolean demo;
                            if (choice == 0) {
                                demo = false;
                            } else if (choice == 1) {
                                demo = true;
                            } else {
                                break;
                            }
                            demoDone = demo;
                            setScene(4);
                            return;
                        }
                        case 23:
                            demoDone = false;
                            setScene(4);
                            return;
                        case 24:
                            if (selection == selectLabel) {
                                int next;
                                if (unit.getOffsetAt() == 0) {
                                    next = 25;
                                } else {
                                    next = 4;
                                    demoDone = true;
                                }
                                setScene(next);
                                return;
                            }
                            break;
                        case 25:
                            if (selection == okLabel) {
                                // On the "SPR" community a second entry screen (26) collects
                                // pinChars before login; elsewhere login is sent with the code
                                // alone.
                                if (!getOperatorCommunity().equals("SPR")) {
                                    navigator.login(new String(nameChars), null,
                                            this);
                                    setPendingMode(25, 25);
                                    return;
                                }
                                setScene(26);
                                return;
                            }
                            if (selection == clearLabel) {
                                removeLastLetter();
                                break;
                            }
                            if (selection == backLabel) {
                                setScene(24);
                                return;
                            }
                            break;
                        case 26:
                            if (selection == selectLabel) {
                                navigator.login(new String(nameChars), new String(pinChars),
                                        this);
                                setPendingMode(26, 26);
                                return;
                            }
                            if (selection == clearLabel) {
                                removeLastPinDigit();
                                return;
                            }
                            if (selection == backLabel) {
                                setScene(25);
                                return;
                            }
                            break;
                        case 30:
                            if (selection == selectLabel) {
                                // Row ids 0 to 9 request rankings 10 down to 1.
                                int time = 10 - unit.getOffsetAt();
                                resetChecksum();
                                navigator.requestRanking(time, null, this);
                                setPendingMode(30, 30);
                                return;
                            }
                            setScene(35);
                            return;
                        case 43: {
                            // Yes sends the best score, and scene 5 follows the reply.
                            if (selection == getYesLabel()) {
                                restoreCommands();
                                setPendingMode(43, 5);
                                sendScore(best);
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
        // Action of the row under the cursor: -1 runs the code below by screen id, -4 does
        // nothing, other values open that scene.
        int action = ((int[]) this.cachedScreen.getSlot(3))[this.cachedScreen.getOffset()];
        if (action == -1) {
            Sprite menu = this.cachedScreen;
            int screenId = this.currentSceneId;
            int state = instance.currentState();
            // States 6 and 7 share one handler keyed by currentSceneId, the screen id.
            if (state == 6 || state == 7) {
                int choice = menu.getOffsetAt();
                switch (screenId) {
                    case 0:
                        // Selections are ignored until 500 ms after the wipe began.
                        if (hasElapsed()) {
                            instance.selectLanguage(choice);
                            instance.saveSettings(-1);
                            instance.replaceState(12);
                            return;
                        }
                        return;

                    case 1:
                        instance.handleCommand(menu, screenId, getYesLabel());
                        return;

                    case 3:
                        instance.backgroundImage = null;
                        instance.background = null;
                        if (isDemoMode()) {
                            instance.exitDemo();
                            return;
                        }
                        instance.setScene(5);
                        return;

                    case 5: {
                        switch (choice) {
                            // Main menu rows by id: 0 continue, 3 new game, 1 and 2 start levels
                            // directly, 7 the grid, 8 help.
                            case 0:
                                instance.loadSavedLevel();
                                instance.count = 1;
                                instance.pushState(14);
                                return;

                            case 8:
                                instance.pushState(16);
                                return;

                            case 3:
                                instance.count = 0;
                                // Without a saved game a new game starts at once; with one, screen
                                // 18 asks first.
                                if (!instance.canContinue()) {
                                    if (instance.hasOperatorProperty() && !instance.demoDone) {
                                        instance.headerText = instance
                                                .getCurrentText(false);
                                        instance.pushState(14);
                                        return;
                                    }
                                    if (!isDemoMode()) {
                                        instance.setScene(16);
                                        return;
                                    }
                                    instance.pushState(14);
                                    return;
                                }
                                if (instance.hasOperatorProperty()
                                        && !instance.demoDone) {
                                    instance.headerText = instance
                                            .getCurrentText(false);
                                }
                                instance.setScene(18);
                                return;

                            case 1:
                                // Row 1 starts step 25 without focus.
                                instance.currentStep = 25;
                                instance.hasFocus = false;
                                instance.replaceState(10);
                                return;

                            case 2: {
                                int length;
                                if (!isDemoMode()) {
                                    length = instance.cityLevels.length;
                                } else {
                                    length = 2;
                                }
                                // Quick game: a random city, from the first two in demo mode; on
                                // the first run the tutorial prompt comes first.
                                instance.quickGameCity = GameEngine.randomInt(0, length);
                                if (!instance.firstRun) {
                                    instance.currentStep = 27;
                                    instance.hasFocus = true;
                                    instance.replaceState(10);
                                    return;
                                }
                                instance.firstRun = false;
                                instance.saveSettings(-1);
                                pushInfoScreen();
                                return;
                            }

                            case 7:
                                instance.replaceState(15);
                                return;

                            default:
                                return;
                        }
                    }

                    case 6:
                        instance.selectOption(choice, false, 6);
                        return;

                    case 11:
                        if (instance.isScrolledToBottom()) {
                            // best is set to -1 after the high score table is read through.
                            instance.best = -1;
                            // After a quick game the table is state 7: back to state 6.
                            if (state == 7) {
                                instance.popState();
                            } else {
                                instance.setScene(5);
                            }
                            return;
                        }
                        break;

                    case 14:
                        if (hasElapsed()) {
                            instance.selectLanguage(choice);
                            instance.replaceState(11);
                            instance.saveSettings(-1);
                            // A new language marks every layout dirty.
                            GameScreen.currentPage = -1;
                            return;
                        }
                        return;

                    case 17:
                        if (!instance.hasOperatorProperty()) {
                            instance.setScene(4);
                            return;
                        }
                        if (instance.getCurrentText(false) != null && instance.getCurrentText(false).length != 0) {
                            instance.setScene(23);
                            return;
                        }
                        instance.setPendingMode(23, 28);
                        instance.navigator.requestProfile(instance);
                        return;

                    case 18:
                        instance.handleCommand(menu, screenId, noLabel);
                        return;

                    case 20:
                        if (instance.isScrolledToBottom()) {
                            instance.setScene(menu.indexOfSlot(instance.rightSoftKey));
                            return;
                        }
                        break;

                    default:
                        if (instance.hasOperatorProperty()) {
                            switch (screenId) {
                                case 22:
                                    if (choice != 0) {
                                        if (choice == 1) {
                                            instance.demoDone = true;
                                            instance.setScene(4);
                                            return;
                                        }
                                        return;
                                    }
                                    instance.demoDone = false;
                                    instance.setScene(4);
                                    return;

                                case 24:
                                    if (choice != 0) {
                                        instance.setScene(4);
                                        // setScene(4) runs before demoDone is set here, unlike
                                        // the matching branch above it.
                                        instance.demoDone = true;
                                        return;
                                    }
                                    instance.setScene(25);
                                    return;

                                case 25:
                                    if (instance.nameChars.length > 0) {
                                        if (getOperatorCommunity().equals("SPR")) {
                                            instance.setScene(26);
                                            return;
                                        }
                                        instance.navigator.login(
                                                new String(instance.nameChars), null, instance);
                                        instance.setPendingMode(25, 25);
                                        return;
                                    }
                                    return;

                                case 26:
                                    if (instance.pinChars.length > 0) {
                                        instance.navigator.login(new String(instance.nameChars),
                                                new String(instance.pinChars), instance);
                                        instance.setPendingMode(26, 26);
                                        return;
                                    }
                                    return;

                                case 27:
                                case 28:
                                case 29:
                                    if (instance.isScrolledToBottom()) {
                                        instance.setScene(4);
                                        return;
                                    }
                                    instance.advanceSlot();
                                    return;

                                case 30:
                                    instance.resetChecksum();
                                    instance.hudHeight = choice;
                                    instance.navigator.requestRanking(10 - choice, null, instance);
                                    instance.setPendingMode(30, 30);
                                    return;

                                case 31:
                                case 32:
                                case 33:
                                case 36:
                                case 37:
                                case 38:
                                    instance.setScene(35);
                                    return;

                                case 34:
                                    if (instance.isScrolledToBottom()) {
                                        return;
                                    }
                                    instance.advanceSlot();
                                    return;

                                case 35: {
                                    if (choice != 1) {
                                        if (choice != 0) {
                                            if (getOperatorCommunity().equals("SPR") && choice == 3) {
                                                instance.resetChecksum();
                                                instance.navigator.requestOperatorPage(instance);
                                                instance.setPendingMode(3, 35);
                                                return;
                                            }
                                            if (getOperatorCommunity().equals("SPR") && choice == 2) {

                                                StringBuffer buffer = new StringBuffer();

                                                buffer.append(MidletHolder.getInstance().getAppProperty("PCS-Game-Lobby-URI"));
                                                buffer.append(MidletHolder.getInstance().getAppProperty("PCS-Game-Main"));
                                                launchUrl(buffer.toString());
                                                return;
                                            }
                                            return;
                                        }
                                        instance.resetChecksum();
                                        instance.navigator.requestList("", 0, instance);
                                        instance.setPendingMode(34, 35);
                                        return;
                                    }
                                    instance.setScene(30);
                                    return;
                                }

                                case 44:
                                case 45:
                                    if (instance.isScrolledToBottom()) {
                                        restoreCommands();
                                        instance.popState();
                                        return;
                                    }
                                    instance.advanceSlot();
                                    return;

                                default:
                                    return;
                            }
                        }
                        return;
                }
                // Reached only from cases 11 and 20 when isScrolledToBottom is false.
                instance.advanceSlot();
                return;
            }
            if (state == 8) {
                int choice = menu.getOffsetAt();
                switch (screenId) {
                    case 6:
                        instance.selectOption(choice, true, 6);
                        return;

                    case 9:
                        if (!instance.isScrolledToBottom()) {
                            instance.advanceSlot();
                            return;
                        }
                        instance.setScene(menu.indexOfSlot(instance.rightSoftKey));
                        return;

                    case 39: {
                        // Pause menu rows: 0 resumes the level, 3 toggles the prompt, 4 opens
                        // help.
                        if (choice != 0) {
                            if (choice == 3) {
                                instance.firstRun = !instance.firstRun;
                                int offset = instance.cachedScreen.getOffset();
                                instance.setScene(39);
                                instance.cachedScreen.setFrameIndex(offset);
                                return;
                            }
                            if (choice == 4) {
                                instance.pushState(16);
                                return;
                            }
                            if (2 == 1) {
                                instance.selectOption(choice, true, 39);
                                return;
                            }
                            break;
                        }
                        if (instance.engine != null) {
                            restoreCommands();
                            instance.engine.resume();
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
            setScene(action);
            return;
        }
    }

    // Millisecond clock of the wipe and blink timers.
    public final int currentTime() {
        // The int cast wraps, but differences of nearby times stay correct.
        return (int) System.currentTimeMillis();
    }

    // Shows state over the menu state 6, which stays at the base of the state stack, so that
    // popping it leads back to the menus; the overlays above are dropped.
    public final void setScreen(int state) {
        int previous = this.stateStack[this.stateDepth];
        this.stateStack[0] = 6;
        this.stateDepth = state == 6 ? 0 : 1;
        this.stateStack[this.stateDepth] = state;
        this.updateState(previous, state);
    }

    // Sets the redraw bits; -1 redraws everything.
    public final void setSelectedIndex(int flags) {
        selectedIndex = flags;
    }

    // The saved progress step, byte 4 of the save buffer.
    public final int getSavedStep() {
        return byteBuffer[4];
    }

    // What the level engine is built from: this screen, which holds the level's settings.
    public final Object buildLayoutArgs() {
        return this;
    }

    // Builds screen menu again, so that its blinking and counting texts change, while its
    // timers go on running.
    public final void redrawMenu(int menu) {
        long savedFirstElapsed = firstTimerElapsed;
        long savedSecondElapsed = secondTimerElapsed;
        setScene(menu);
        firstTimerElapsed = savedFirstElapsed;
        secondTimerElapsed = savedSecondElapsed;
    }

    // The game is hidden: a live level pauses, the paused notice shows on the screens that have
    // it, the music stops and the loop waits until the game is shown again.
    public final void onHidden() {
        handleInterrupt();
        stopPlayer();
    }

    // Restarts the wipe timer; 0 means no wipe runs.
    public final void resetAnim(int start) {
        flashStart = start;
    }

    // The demo leaves the splash screen for the main menu.
    public final void exitDemo() {
        setScene(5);
    }

    // The tutorial settles each move more slowly.
    public final boolean isSlowMode() {
        return currentStep == 26;
    }
}
