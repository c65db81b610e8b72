package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
   public volatile boolean running;
   private static int count2;
   public static Sprite currentScreen;
   public static Sprite previousScreen;
   public static Sprite overlayScreen;
   public static GameScreen instance;
   public static Vector entries = null;
   public static int selectedIndex;
   public static Object backCommand;
   public static Object exitCommand;
   public static Object menuIcon3;
   public static Object helpCommand;
   public static Object cancelCommand;
   public static Object drawLock;
   public static Object menuCommand;
   public static Object menuIcon9;
   public static Object dialogLock;
   public static short[] animTable;
   private short[] shortValues;
   private byte[] byteValues;
   private int frameCount;
   private int blinkCounter;
   private int[] intValues;
   private char[][] textLines;
   private boolean pending;
   private int state;
   private Vector queue;
   private int tick;
   private int step;
   private int[] extraValues;
   private int mode;
   public int[] bonusValues;
   public int posX;
   public int posY;
   public boolean gameOver;
   public int hudHeight;
   public char[][] helpLines;
   public int selection;
   public Sprite activeFont;
   public int scroll;
   public Sprite cachedScreen;
   public int level;
   public char[] codeChars;
   public char[] inputB;
   public Object cachedFirst;
   public Object cachedSecond;
   public String[] names;
   public Player player;
   public Object userData;
   public boolean alternate;
   public Sprite activeMenu;
   public int bestTime;
   public boolean demoDone;
   public char[] hint;
   public int offset;

   /**
    * Builds the screen for screenId by setting the header, queueing numbered text rows and calling
    * buildTable or a menu builder. Ids the switch does not handle, and branches that break without
    * building, return cachedScreen unchanged. Each call first resets bonusValues to the default
    * palette, so any per-case palette or color change lasts only until the next call.
    */
   public final Sprite buildScreen(int screenId) {
      Sprite screen = this.cachedScreen;
      instance.bonusValues = GameEngine.makePalette(GameEngine.backgroundColor, GameEngine.frameColor, GameEngine.textColor, GameEngine.highlightColor);
      switch(screenId) {
      case 0:
         // Only builds the table list when hasMultipleTables holds; otherwise control breaks out
         // and cachedScreen is returned. One row is queued per index from 0 to count2 - 1, so
         // count2 of zero gives a header with no rows.
         if(hasMultipleTables()) {
            setHeader(0, -2, getText(129), -2, -3, menuIcon3, exitCommand);

            for(int row = 0; row < count2; ++row) {
               this.queueText(0, row, this.getCsvField(row), (char[][])null, -1);
            }

            return this.buildTable();
         }
         break;
      case 1:
         // This case swaps in the alert palette in place of the default set just above, so the
         // replacement must stay after the default assignment.
         instance.bonusValues = GameEngine.makePalette(GameEngine.alertBackgroundColor, GameEngine.alertFrameColor, GameEngine.alertTextColor, GameEngine.alertHighlightColor);
         setHeader(1, -3, getText(133), -2, -1, getConfirmCommand(), cancelCommand);
         char[] countText = null;
         char[][] countArgs = new char[1][];
         countArgs[0] = Integer.toString(this.blinkCounter).toCharArray();
         // Text choice depends on both alternate and whether blinkCounter is exactly 1, giving
         // four variants: 122 or 120 when alternate is false, 123 or 121 when it is true. The
         // count itself is always passed as the single format argument.
         if(!this.alternate) {
            if(this.blinkCounter == 1) {
               countText = getText(122);
            } else {
               countText = getText(120);
            }
         } else if(this.blinkCounter != 1) {
            countText = getText(121);
         } else {
            countText = getText(123);
         }

         this.queueText(1, 0, countText, countArgs, -1);
         Sprite countScreen = this.buildTable();
         // The delay set here is also used by screens 3 and 4.
         countScreen.setDelay(600);
         return countScreen;
      default:
         // All ids from 21 to 45 are built only when hasOperatorProperty holds; otherwise the
         // outer break returns cachedScreen. Any inner case that breaks falls through to the
         // shared buildTable call after the inner switch.
         if(hasOperatorProperty()) {
            switch(screenId) {
            case 21:
               // With frameCount at -1 both the style value and the right command change (-3 and
               // null instead of -1 and dialogLock), so the command only appears when frameCount
               // is set.
               setHeader(21, -3, (char[])null, -3, this.frameCount != -1?-1:-3, (Object)null, this.frameCount != -1?dialogLock:null);
               this.queueText(21, 0, getText(137), (char[][])null, -1);
               screen = this.buildTable();
               // Returns directly rather than breaking, because setCount must be applied to the
               // built table.
               screen.setCount(60000);
               return screen;
            case 22:
               setHeader(22, -2, getText(164), -1, -3, menuIcon3, exitCommand);
               this.queueText(22, 0, (new StringBuffer()).append(new String(getText(138))).append(" ").append(new String(this.getTruncatedTitle(true))).toString().toCharArray(), (char[][])null, -1);
               this.queueText(22, 1, getText(165), (char[][])null, -1);
               break;
            case 23:
               setHeader(23, -3, getText(164), -1, -3, getCommonText(112), exitCommand);
               this.queueText(23, 0, (new StringBuffer()).append(new String(getText(138))).append(" ").append(new String(this.getTruncatedTitle(true))).toString().toCharArray(), (char[][])null, -1);
               break;
            case 24:
               setHeader(24, -2, getText(163), -1, -3, menuIcon3, exitCommand);
               this.queueText(24, 0, getText(!getVariantCode().equals("SPR")?179:140), (char[][])null, -1);
               this.queueText(24, 1, getText(165), (char[][])null, -1);
               break;
            case 25:
               char[] code;
               if(getVariantCode().equals("SPR")) {
                  code = this.codeChars;
                  if(!this.isReady()) {
                     // When isReady is false the entered code is shown with a trailing character
                     // 95 (underscore) appended on a copy, so codeChars itself is never modified.
                     // The commands still test codeChars.length, not the displayed length.
                     char[] withCursor = new char[code.length + 1];
                     System.arraycopy(code, 0, withCursor, 0, code.length);
                     withCursor[withCursor.length - 1] = 95;
                     code = withCursor;
                  }

                  char[] pin = this.inputB;
                  setHeader(25, -4, getText(141), -1, -1, this.codeChars.length == 0?null:menuIcon3, this.codeChars.length == 0?exitCommand:menuCommand);
                  this.queueText(25, 1, getText(142), (char[][])null, -1);
                  // An empty array is replaced by another empty array; this leaves the content
                  // unchanged.
                  if(code.length == 0) {
                     code = new char[0];
                  }

                  this.queueText(25, 2, code, (char[][])null, -1);
                  this.queueText(25, 3, getText(143), (char[][])null, -1);
                  if(pin.length == 0) {
                     pin = new char[0];
                  }

                  this.queueText(25, 4, pin, (char[][])null, -1);
               } else {
                  code = this.codeChars;
                  if(!this.isReady()) {
                     char[] withCursor = new char[code.length + 1];
                     System.arraycopy(code, 0, withCursor, 0, code.length);
                     code = withCursor;
                     withCursor[withCursor.length - 1] = 95;
                  }

                  setHeader(25, -4, getText(141), -1, -1, this.codeChars.length == 0?null:backCommand, this.codeChars.length != 0?menuCommand:exitCommand);
                  this.queueText(25, 1, getText(142), (char[][])null, -1);
                  this.queueText(25, 2, code, (char[][])null, -1);
                  // In the non-SPR path the method returns here with position 0 and skips the PIN
                  // rows; the SPR path breaks and uses the shared buildTable, so no position is
                  // set there.
                  screen = this.buildTable();
                  screen.setPosition(0);
                  return screen;
               }
               break;
            case 26:
               if(getVariantCode().equals("SPR")) {
                  char[] pin = this.inputB;
                  // The PIN always gets the trailing underscore in this case, whatever isReady
                  // returns, so pinWithCursor is never empty and the later length check never
                  // replaces it. setPosition(3) is applied to the result.
                  char[] pinWithCursor = new char[pin.length + 1];
                  System.arraycopy(pin, 0, pinWithCursor, 0, pin.length);
                  pinWithCursor[pinWithCursor.length - 1] = 95;
                  char[] codeText = this.codeChars;
                  char[] title = getText(141);
                  Object leftCommand = this.inputB.length == 0?null:menuIcon3;
                  Object rightCommand = this.inputB.length == 0?exitCommand:menuCommand;
                  setHeader(26, -5, title, -1, -1, (Object)leftCommand, (Object)rightCommand);
                  this.queueText(26, 1, getText(142), (char[][])null, -1);
                  if(codeText.length == 0) {
                     codeText = new char[0];
                  }

                  this.queueText(26, 2, codeText, (char[][])null, -1);
                  this.queueText(26, 3, getText(143), (char[][])null, -1);
                  if(pinWithCursor.length == 0) {
                     pinWithCursor = new char[0];
                  }

                  this.queueText(26, 4, pinWithCursor, (char[][])null, -1);
                  screen = this.buildTable();
                  screen.setPosition(3);
                  return screen;
               }

               // For variants other than SPR, id 26 returns cachedScreen without queueing
               // anything.
               return screen;
            case 27:
               int hintStyle = 25;
               char[] hintText = this.hint;
               // An offset in the range -39 to 0 replaces the stored hint with variant text and
               // sets the style to -1; outside that range hint is shown with style 25.
               if(this.offset <= 0 && this.offset > -40) {
                  hintStyle = -1;
                  if(getVariantCode().equals("SPR")) {
                     hintText = getText(145);
                  } else {
                     hintText = getText(180);
                  }
               }

               setHeader(27, -3, (char[])null, -2, -3, backCommand, (Object)null);
               this.queueText(27, 0, hintText, (char[][])null, hintStyle);
               break;
            case 28:
               setHeader(28, -3, (char[])null, -2, -3, backCommand, (Object)null);
               // A variant that is neither SPR nor IPC gets a header with no text row.
               if(getVariantCode().equals("SPR")) {
                  this.queueText(28, 0, getText(167), (char[][])null, -1);
               } else if(getVariantCode().equals("IPC")) {
                  this.queueText(28, 0, getText(182), (char[][])null, -1);
               }
               break;
            case 29:
               setHeader(29, -3, (char[])null, -2, -3, backCommand, exitCommand);
               this.queueText(29, 0, this.hint, (char[][])null, -1);
               break;
            case 30:
               setHeader(30, -2, getText(158), -2, 35, menuIcon3, exitCommand);
               // IPC fills only rows 5 to 9 with its own strings; every other variant fills rows 0
               // to 9 with texts 188 to 197. Case 31 relies on the same index-to-text mapping.
               if(!getVariantCode().equals("IPC")) {
                  this.queueText(30, 0, getText(188), (char[][])null, -1);
                  this.queueText(30, 1, getText(189), (char[][])null, -1);
                  this.queueText(30, 2, getText(190), (char[][])null, -1);
                  this.queueText(30, 3, getText(191), (char[][])null, -1);
                  this.queueText(30, 4, getText(192), (char[][])null, -1);
                  this.queueText(30, 5, getText(193), (char[][])null, -1);
                  this.queueText(30, 6, getText(194), (char[][])null, -1);
                  this.queueText(30, 7, getText(195), (char[][])null, -1);
                  this.queueText(30, 8, getText(196), (char[][])null, -1);
                  this.queueText(30, 9, getText(197), (char[][])null, -1);
               } else {
                  this.queueText(30, 5, getText(183), (char[][])null, -1);
                  this.queueText(30, 6, getText(184), (char[][])null, -1);
                  this.queueText(30, 7, getText(185), (char[][])null, -1);
                  this.queueText(30, 8, getText(186), (char[][])null, -1);
                  this.queueText(30, 9, getText(187), (char[][])null, -1);
               }
               break;
            case 31:
               int choice = this.hudHeight;
               if(!getVariantCode().equals("SPR")) {
                  if(getVariantCode().equals("IPC")) {
                     char[][] choiceArgs = new char[1][];
                     // hudHeight selects which option name is inserted: 5 to 9 for IPC, 0 to 9 for
                     // SPR. Any other value leaves choiceArgs[0] null.
                     switch(choice) {
                     case 5:
                        choiceArgs[0] = getText(183);
                        break;
                     case 6:
                        choiceArgs[0] = getText(184);
                        break;
                     case 7:
                        choiceArgs[0] = getText(185);
                        break;
                     case 8:
                        choiceArgs[0] = getText(186);
                        break;
                     case 9:
                        choiceArgs[0] = getText(187);
                     }

                     setHeader(31, -3, (char[])null, -2, 30, menuIcon9, exitCommand);
                     this.queueText(31, 0, getText(181), choiceArgs, -1);
                  } else {
                     setHeader(31, -3, (char[])null, -2, 30, menuIcon9, exitCommand);
                     this.queueText(31, 0, getText(159), (char[][])null, -1);
                  }
               } else {
                  char[][] choiceArgs = new char[1][];
                  switch(choice) {
                  case 0:
                     choiceArgs[0] = getText(188);
                     break;
                  case 1:
                     choiceArgs[0] = getText(189);
                     break;
                  case 2:
                     choiceArgs[0] = getText(190);
                     break;
                  case 3:
                     choiceArgs[0] = getText(191);
                     break;
                  case 4:
                     choiceArgs[0] = getText(192);
                     break;
                  case 5:
                     choiceArgs[0] = getText(193);
                     break;
                  case 6:
                     choiceArgs[0] = getText(194);
                     break;
                  case 7:
                     choiceArgs[0] = getText(195);
                     break;
                  case 8:
                     choiceArgs[0] = getText(196);
                     break;
                  case 9:
                     choiceArgs[0] = getText(197);
                  }

                  setHeader(31, -3, (char[])null, -2, 30, menuIcon9, exitCommand);
                  this.queueText(31, 0, getText(160), choiceArgs, -1);
               }

               return this.buildTable();
            case 32:
               setHeader(32, -3, (char[])null, -2, -3, menuIcon9, exitCommand);
               this.queueText(32, 0, getText(161), (char[][])null, -1);
               break;
            case 33:
               setHeader(33, -3, (char[])null, -2, -3, backCommand, exitCommand);
               this.queueText(33, 0, getText(155), (char[][])null, -1);
               break;
            case 34:
               instance.bonusValues = GameEngine.makePalette(GameEngine.backgroundColor, GameEngine.infoFrameColor, GameEngine.textColor, GameEngine.infoHighlightColor);
               setHeader(34, -9, getVariantCode().equals("IPC")?getText(198):getText(205), getVariantCode().equals("IPC")?-3:-2, 35, (Object)null, exitCommand);
               // Info rows start at index 1, leaving row 0 for the "no entries" text when
               // entryCount is zero. labels and values must hold at least entryCount items.
               if(this.activeFont.entryCount != 0) {
                  int entryCount = this.activeFont.entryCount;

                  for(int index = 0; index < entryCount; ++index) {
                     this.queueText(34, index + 1, formatInfo(index + 1, this.activeFont.labels[index].toCharArray(), this.activeFont.values[index]), (char[][])null, -1);
                  }
               } else {
                  this.queueText(34, 0, getText(162), (char[][])null, -1);
               }

               // Uses the text color of the info palette set at the top of this case, so it must
               // be read after that assignment.
               int infoColor = instance.bonusValues[2];
               char[][] versionArgs;
               GameScreen target;
               Sprite menu;
               char[] versionText;
               // A formatVersion of 0 selects the text without a version number; otherwise the
               // number is passed as its decimal string.
               if(this.activeFont.formatVersion != 0) {
                  versionArgs = new char[1][];
                  versionArgs[0] = (new StringBuffer()).append("").append(this.activeFont.formatVersion).toString().toCharArray();
                  target = instance;
                  menu = this.activeMenu;
                  versionText = getText(199);
               } else {
                  target = instance;
                  menu = this.activeMenu;
                  versionText = getText(200);
                  versionArgs = (char[][])null;
               }

               this.helpLines = target.wrapText(menu, versionText, infoColor, versionArgs);
               break;
            case 35:
               setHeader(35, -2, getVariantCode().equals("SPR")?getText(147):getText(178), -2, 5, menuIcon3, exitCommand);
               char[] intro = null;
               if(!getVariantCode().equals("IPC")) {
                  if(!getVariantCode().equals("SPR")) {
                     intro = getText(154);
                  } else {
                     intro = getText(148);
                  }
               } else {
                  intro = getText(148);
               }

               this.queueText(35, 0, intro, (char[][])null, -1);
               this.queueText(35, 1, getText(152), (char[][])null, -1);
               // Row 3 is queued before row 2; the inner SPR check repeats the outer one and
               // always holds.
               if(getVariantCode().equals("SPR")) {
                  this.queueText(35, 3, getText(150), (char[][])null, -1);
                  if(getVariantCode().equals("SPR")) {
                     this.queueText(35, 2, getText(153), (char[][])null, -1);
                  }
               }
               break;
            case 36:
               if(getVariantCode().equals("SPR")) {
                  setHeader(36, -3, (char[])null, -2, -3, backCommand, exitCommand);
                  // The header uses id 36, but the text row is queued under 37.
                  this.queueText(37, 0, getText(151), (char[][])null, -1);
                  break;
               }

               return screen;
            case 37:
               if(getVariantCode().equals("SPR")) {
                  setHeader(37, -3, getText(150), -3, 35, (Object)null, exitCommand);
                  StringBuffer listBuffer = new StringBuffer();
                  // The list is the heading, a blank line, then the entries. The first entry is
                  // preceded by a space and later ones by a comma with no space, e.g. " a,b,c". An
                  // empty entries vector leaves only the heading; a null one throws.
                  listBuffer.insert(0, getText(156));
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
                  this.queueText(37, 0, listText, (char[][])null, -1);
                  break;
               }

               return screen;
            case 38:
               if(getVariantCode().equals("SPR")) {
                  setHeader(38, -3, (char[])null, -3, 35, backCommand, exitCommand);
                  this.queueText(38, 0, getText(157), (char[][])null, -1);
                  break;
               }

               return screen;
            default:
               return screen;
            case 43:
               setHeader(43, -3, (char[])null, -1, -1, getConfirmCommand(), cancelCommand);
               this.queueText(43, 0, getText(204), (char[][])null, -1);
               break;
            case 44:
               setHeader(44, -3, (char[])null, -2, -3, backCommand, (Object)null);
               this.queueText(44, 0, getText(201), (char[][])null, -1);
               break;
            case 45:
               setHeader(45, -3, (char[])null, -2, -3, backCommand, (Object)null);
               this.queueText(45, 0, this.hint != null?this.hint:getText(203), (char[][])null, -1);
            }

            return this.buildTable();
         }
         break;
      case 3:
         // This changes only the text color inside the default palette from the top of the method,
         // so it depends on that assignment running first.
         instance.bonusValues[2] = GameEngine.statusTextColor;
         setHeader(3, -6, (char[])null, -3, -3, backCommand, exitCommand);
         // With gameOver false an empty text row is still queued, so the table keeps a row 0.
         this.queueText(3, 0, this.gameOver?getCommonText(32):"".toCharArray(), (char[][])null, -1);
         screen = this.buildTable();
         screen.setDelay(600);
         screen.setCount(10000);
         return screen;
      case 4:
         instance.bonusValues[2] = GameEngine.statusTextColor;
         setHeader(4, -7, (char[])null, -3, -3, backCommand, exitCommand);
         this.queueText(4, 0, !this.gameOver?"".toCharArray():getCommonText(32), (char[][])null, 3);
         screen = this.buildTable();
         screen.setDelay(600);
         screen.setCount(2000);
         // Building the end screen clears both cached references.
         this.cachedFirst = this.cachedSecond = null;
         return screen;
      case 5:
         setHeader(5, -2, getText(130), -2, 13, menuIcon3, drawLock);
         // Row indices are not consecutive; some rows are added only under conditions (flag, demo
         // mode, operator property, catalog property).
         if(this.isFlag5()) {
            this.queueText(5, 0, getText(117), (char[][])null, -1);
         }

         this.queueText(5, 2, getText(119), (char[][])null, -1);
         this.queueText(5, 3, getText(118), (char[][])null, -1);
         if(!isDemoMode() && hasOperatorProperty() && !this.demoDone) {
            this.queueText(5, 35, getText(!getVariantCode().equals("SPR")?178:147), (char[][])null, 35);
         }

         this.queueText(5, 7, getCommonText(49), (char[][])null, -1);
         if(isIpcMode()) {
            hasOperatorProperty();
         }

         this.queueText(5, 4, getCommonText(33), (char[][])null, 6);
         if(!isDemoMode()) {
            boolean hasCatalog = false;
            // The catalog row is shown only when the MIDlet has the UNITYGAMECATALOGURL
            // application property; the value itself is not read.
            if(((MIDlet)MidletHolder.getMidlet()).getAppProperty("UNITYGAMECATALOGURL") != null) {
               hasCatalog = true;
            }

            if(hasCatalog) {
               this.queueText(5, 5, getText(125), (char[][])null, 8);
            }
         }

         if(!isDemoMode() && !hasOperatorProperty()) {
            this.queueText(5, 9, getText(128), (char[][])null, 9);
         }

         this.queueText(5, 8, getCommonText(20), (char[][])null, -1);
         this.queueText(5, 11, getCommonText(15), (char[][])null, 13);
         return this.buildTable();
      case 6:
         isIpcMode();
         return this.buildSubMenu(5, 6);
      case 7:
      case 10:
      case 20:
         break;
      case 8:
         setHeader(8, -3, (char[])null, -1, 5, getConfirmCommand(), cancelCommand);
         this.queueText(8, 0, getText(124), (char[][])null, -1);
         return this.buildTable();
      case 9:
         return this.buildMenu(9, (Object)null, -3, exitCommand, 5);
      case 11:
         return this.buildMenu(11, backCommand, -2, (Object)null, -3);
      case 13:
         setHeader(13, -3, (char[])null, -1, 5, getConfirmCommand(), cancelCommand);
         this.queueText(13, 0, getText(134), (char[][])null, -1);
         return this.buildTable();
      case 14:
         if(hasMultipleTables()) {
            setHeader(14, -2, getText(129), -2, 6, menuIcon3, exitCommand);

            for(int row = 0; row < count2; ++row) {
               this.queueText(14, row, this.getCsvField(row), (char[][])null, -1);
            }

            return this.buildTable();
         }
         break;
      case 15:
         if(!hasOperatorProperty()) {
            ;
         }

         setHeader(15, -3, (char[])null, -1, 5, getConfirmCommand(), cancelCommand);
         this.queueText(15, 0, getText(127), (char[][])null, -1);
         return this.buildTable();
      case 16:
         char[] code = this.codeChars;
         // The cursor copy is made the same way as in case 25; while codeChars is empty the left
         // command is null and the right one is exitCommand.
         if(!this.isReady()) {
            char[] withCursor = new char[code.length + 1];
            System.arraycopy(code, 0, withCursor, 0, code.length);
            code = withCursor;
            withCursor[withCursor.length - 1] = 95;
         }

         Object leftCommand = this.codeChars.length == 0?null:backCommand;
         setHeader(16, -4, (char[])null, this.codeChars.length != 0?-1:-3, -1, leftCommand, this.codeChars.length != 0?menuCommand:exitCommand);
         this.queueText(16, 0, getText(126), (char[][])null, -1);
         this.queueText(16, 1, code, (char[][])null, -1);
         return this.buildTable();
      case 17:
         setHeader(17, -3, (char[])null, -2, -3, backCommand, exitCommand);
         this.queueText(17, 0, getText(131), (char[][])null, -1);
         return this.buildTable();
      case 18:
         instance.bonusValues = GameEngine.makePalette(GameEngine.noticeBackgroundColor, GameEngine.noticeFrameColor, GameEngine.noticeTextColor, GameEngine.noticeHighlightColor);
         setHeader(18, -3, getText(132), -1, -1, getConfirmCommand(), cancelCommand);
         this.queueText(18, 0, getText(206), (char[][])null, -1);
         return this.buildTable();
      }

      return screen;
   }

   // animTable rows hold 14 entries; negative entries are stored in hundreds.
   public final int getDelay() {
      short value;
      // Reads column 9 of the current row (row index bestTime, 14 shorts per row); a negative
      // entry is scaled back, e.g. -6 gives 600, while 450 stays 450. Zero returns 0.
      return (value = animTable[this.bestTime * 14 + 9]) >= 0?value:-value * 100;
   }

   public final int getRecoveryTime() {
      short value;
      // Same decoding as getDelay, applied to column 10 of the row selected by bestTime; a stored
      // -3 yields 300.
      return (value = animTable[this.bestTime * 14 + 10]) >= 0?value:-value * 100;
   }

   public final int getSpeed() {
      // Column 12 of the bestTime row; negative shorts are stored in hundreds, so -12 becomes 1200
      // and non-negative values pass through unchanged.
      short value = animTable[this.bestTime * 14 + 12];
      int result = value;
      if(value < 0) {
         result = -value * 100;
      }

      return result;
   }

   public final int getCost() {
      // Column 1 of the bestTime row; raw * -100 equals -raw * 100, so -5 becomes 500. bestTime
      // must index an existing row or the read throws.
      int raw = animTable[this.bestTime * 14 + 1];
      int cost = raw;
      if(raw < 0) {
         cost = raw * -100;
      }

      // When isSlotEmpty holds the decoded cost is multiplied by 1000, e.g. 500 becomes 500000; a
      // decoded value above about 2147483 would overflow int here.
      if(this.isSlotEmpty()) {
         cost *= 1000;
      }

      return cost;
   }

}
