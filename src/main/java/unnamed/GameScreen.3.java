package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	private Object paintLock;

	public short[][] levelStats;

	public int offsetValue;

	public static BitmapFont mainMenu;

	public static BitmapFont smallFont;

	public static BitmapFont hintFont;

	public static BitmapFont confirmMenu;

	public static BitmapFont arrowIcons;

	public static BitmapFont gridIcons;

	public static BitmapFont bannerSkin;

	public static BitmapFont cursorSkin;

	public static BitmapFont listFont;

	public static BitmapFont buttonSkin;

	public static BitmapFont titleFont;

	public static BitmapFont exitMenu;

	public static GameScreen Instance;

	public static short[] levelIcons;

	public static int dirtyFlags;

	private short[] extraShorts;

	private Object[] animResourceStack;

	private long savedTime;

	private int stateFlags;

	private int cursor;

	private char[][] labels;

	private int pageIndex;

	private int cursorRow;

	private StringBuffer textBuffer;

	private int cursorCol;

	private int cursorColumn;

	private int menuPage;

	private int depth;

	private int scrollStep;

	private int viewWidth;

	private int viewHeight;

	private int maxItems;

	private int keyRepeat;

	private int keyDelay;

	private int[] keyCodes;

	private int firstVisible;

	private int lastVisible;

	private int scorePage;

	public int animFrame;

	public Image logoImage;

	public boolean active;

	public char[][] dialogLines;

	public short[] shortTable;

	public int[][] grid;

	public int sceneMode;

	public Layout currentScene;

	public Image backgroundImage;

	public short[] iconIds;

	public boolean dataLoaded;

	public int transitionStart;

	public int[] bonusValues;

	public int frameCount;

	public int itemCount;

	public Image background;

	public boolean gameOver;

	public char[][] helpLines;

	public char[][] hintTitles;

	public int energy;

	public BitmapFont cachedScreen;

	public Object cachedFirst;

	public Object cachedSecond;

	public BitmapFont currentMenu;

	public String[] menuTexts;

	public BitmapFont activeMenu;

	/**
	 * Draws the frame for the state returned by currentState(), holding paintLock for the whole
	 * pass so state and dirtyFlags are not changed by another thread mid-frame. States outside the
	 * listed cases draw nothing except the wipe and the overlay.
	 */
	public final void paint( Graphics g ) {
		synchronized (paintLock) {
			int state = currentState();
			switch (state) {
			case 0:
			case 1:
				g.setColor(0xffffff);
				g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
				if (logoImage != null)
					g.drawImage(logoImage, (Layout.screenWidth / 2) - (logoImage.getWidth() / 2), (Layout.screenHeight / 2)
							- (logoImage.getHeight() / 2), Graphics.LEFT | Graphics.TOP);
				break;
			case 2:
			case 4:
			case 5:
			case 10:
			case 11:
			case 12: {
				cachedFirst = null;
				cachedSecond = null;
				if ((state == 2) || (state == 10)) {

					if (state == 2) {
						g.setColor(0xffffff);
						g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);

						if (logoImage != null)
							g.drawImage(logoImage, (Layout.screenWidth / 2) - (logoImage.getWidth() / 2), (Layout.screenHeight / 2)
									- (logoImage.getHeight() / 2), Graphics.LEFT | Graphics.TOP);

					} else {
						BitmapFont cloudImage = buttonSkin;
						BitmapFont mForest = titleFont;
						g.setColor(0x2800);
						g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);

						if (mainMenu != null) {

							if (Layout.scoresTitleY >= 0) {
								this.activeMenu.drawCharsAt(g, text(96), Layout.screenWidth / 2, Layout.scoresTitleY, 17);
							}

							int cy = Layout.scoresTop;
							// Three levels per page. A page ending at or past level 9 is pinned to
							// levels 6 to 8, so the last page is always full and never reads past
							// level 8.
							int curLevel = scorePage * 3;
							int endLevel = (scorePage + 1) * 3;

							if (endLevel >= 9) {
								curLevel = 6;
								endLevel = 9;
							}

							for (; curLevel < endLevel; ++curLevel) {
								mForest.drawCharsAt(g, text(59 + curLevel), Layout.scoresLeft, cy, 20);
								int rowY = cy + (mForest.getWidth() + Layout.scoresGap);

								for (int j = 0; j < 5; j++) {
									// An icon id whose low byte is -1 (0xFF) marks an empty slot,
									// which is skipped.
									if ((byte) iconIds[curLevel * 5 + j] != -1) {
										Layout.drawIcon(g, iconIds[curLevel * 5 + j], -1,
												Layout.scoresLeft + j * (Layout.iconWidth + Layout.iconSpacing) - Layout.iconShiftX,
												rowY - Layout.iconShiftY, true, false);
									}
								}

								// Score entries are offset by one: level curLevel reads
								// scores[curLevel + 1].
								cloudImage.drawCharsAt(g, (new StringBuffer()).append("").append(Layout.scores[curLevel + 1]).toString().toCharArray(),
										Layout.scoreX, rowY + (Layout.scoreRowHeight - cloudImage.getWidth()) / 2 + 1, 24);

								cy = rowY + Layout.scoreRowHeight;
							}
						}
					}

				} else {
					g.setColor(0x2800);
					g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
				}

				int st = computeProgress();
				// -4096 means there is no progress to show. Any other value draws the progress
				// display in place of the prompt.
				if (st != -4096) {
					drawProgress(g, state, st);

				} else {
					if (state == 10)
					{
						// The prompt blinks, visible for the second half of each second.
						if( (currentTime() % 1000) > 500) {

							titleFont.drawCharsAt(g, text(32),
											Layout.promptLeft + Layout.promptWidth / 2, Layout.screenHeight - 1, 33);
						}
					}
				}

				break;
			}

			case 6:
			case 7:
			case 8:
			case 13: {
				GameScreen obj = Instance;
				BitmapFont font = cachedScreen;

				initScreenMetrics();
				initLayout();
				g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);

				switch (font.getPosition()) {
				case -10:
				case -3: {
					int tc = Layout.arrowWidth + 4;
					obj.drawFrame(g, obj.bonusValues[0] - (tc / 2),
							obj.bonusValues[1], obj.bonusValues[2] + (tc / 2), obj.bonusValues[3],
							Layout.titleHeight, Layout.barHeight, true);

					if (font.getTextRows() != null) {

						obj.drawLabel(g, font.getTextRows()[0], Layout.titleY);
					}

					// When the lines are at least as tall as the box, the text is drawn from the
					// top of a box narrowed by the arrow column, with scroll arrows. Otherwise it
					// is centred vertically in the full box.
					if (font.getFrames()[0].length * obj.activeMenu.getWidth() >= obj.bonusValues[3]) {
						drawTextLines(g, obj.activeMenu, font.getFrames()[0],
								obj.bonusValues[0] - (tc / 2), obj.bonusValues[1], obj.bonusValues[2],
								obj.getCurrentSlotA(), obj.getCurrentSlotB(), 17);


						// The arrow column sits at the right edge of the widened frame. With
						// arrowWidth 8, tc is 12 and the column starts 6 pixels before the right
						// edge.
						int c0 = obj.bonusValues[0] + obj.bonusValues[2] - (tc - tc / 2);


						g.setColor(0x4700);
						g.fillRect(c0 + 1, obj.bonusValues[1] + 2, Layout.arrowWidth - 2, obj.bonusValues[3] - 4);


						g.setColor(0x000000);
						if (!obj.isZeroAt()) {
							g.fillRect(c0, obj.bonusValues[1], Layout.arrowWidth, Layout.arrowHeight);

							arrowIcons.drawFrame(g, 7, -1,
									c0 + Layout.arrowWidth / 2,
									obj.bonusValues[1] + (obj.animFrame & 1) + 1);
						}

						if (!obj.canAdvance()) {
							g.fillRect(c0, obj.bonusValues[1] + obj.bonusValues[3] - Layout.arrowHeight,
									Layout.arrowWidth, Layout.arrowHeight);

							arrowIcons.drawFrame(g, 8, -1,
									c0 + Layout.arrowWidth / 2,
									obj.bonusValues[1] + obj.bonusValues[3] -
									(obj.animFrame & 1) - 1);
						}

					} else {
						drawTextLines(g, obj.activeMenu, font.getFrames()[0],
								obj.bonusValues[0], obj.bonusValues[1] + (obj.bonusValues[3] / 2),
								obj.bonusValues[2], obj.getCurrentSlotA(), obj.getCurrentSlotB(), 3);
					}

					obj = Instance;
					obj.drawTitleBar(g, (char[])obj.cachedFirst, (char[])obj.cachedSecond);
				}
				break;

				case -9:
				case -8:
				case -5:
				case -4:
				case -2:
					if ((dirtyFlags & 0x0004) != 0) {

						dirtyFlags &= ~0x0004;
						int ox = obj.bonusValues[0];
						int by = obj.bonusValues[1];
						int tm = 0;

						// The title strip is reserved unless the dialog is at the bottom position,
						// and that position must also differ from the full-dialog position.
						if ((obj.bonusValues[1] == Layout.fullDialogY) || (obj.bonusValues[1] != Layout.bottomDialogY)) {
							tm = Layout.titleHeight;
						}

						obj.drawFrame(g, ox, by, obj.bonusValues[2], obj.bonusValues[3], tm, Layout.barHeight, true);
					}

					if ((dirtyFlags & 0x0002) != 0) {
						dirtyFlags &= ~0x0002;
						if (font.getTextRows() != null) {
							if ((obj.bonusValues[1] == Layout.fullDialogY) || (obj.bonusValues[1] != Layout.bottomDialogY))
							{
								obj.drawLabel(g, font.getTextRows()[0], Layout.titleY);

							} else {
								obj.drawLabel(g, font.getTextRows()[0], 0);
							}
						}
					}

					if (obj.hasOperatorProperty()) {
						int yb = obj.bonusValues[1];

						if (font.getPosition() == -9) {
							g.setColor(0xffffff);
							int yTmp = yb + obj.activeMenu.getWidth();

							for (int i = 0; i < obj.helpLines.length; i++) {
								obj.activeMenu.drawCharsAt(g, obj.helpLines[i], Layout.screenWidth / 2, yTmp, 273);
								yTmp += obj.activeMenu.getWidth();
							}

							yb = yTmp;
						}

						// A one-pixel gap below the help lines, or below the top edge when there
						// are none, before the widget. The widget's height shrinks by the space
						// used above it.
						++yb;

						if (font.getFrames() != null) {
							obj.drawWidget(g, obj.bonusValues[0], yb,
									obj.bonusValues[2], obj.bonusValues[3] - (yb - obj.bonusValues[1]), font);
						}

					} else {
						if (font.getFrames() != null) {
							obj.drawWidget(g, obj.bonusValues[0], obj.bonusValues[1],
									obj.bonusValues[2], obj.bonusValues[3], font);
						}
					}

					if ((dirtyFlags & 0x0008) != 0) {
						dirtyFlags &= ~0x0008;
						obj = Instance;
						obj.drawTitleBar(g, (char[])obj.cachedFirst, (char[])obj.cachedSecond);
					}
					break;

				case -7:
					g.setColor(0x0);
					g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
					if (obj.background != null) {
						g.drawImage(obj.background, (Layout.screenWidth / 2) - (obj.background.getWidth() / 2),
								(Layout.screenHeight / 2) - (obj.background.getHeight() / 2), Graphics.LEFT | Graphics.TOP);
					}

					if (Instance.dataLoaded) {
						if (obj.gameOver)
						{
							drawTextLines(g, obj.activeMenu, font.getFrames()[0], 0, Layout.screenHeight - 2,
									Layout.screenWidth, Instance.getCurrentSlotA(), Instance.getCurrentSlotB(), 33);
						}
					} else {
						char[][] ehint = {text(115)};
						drawTextLines(g, obj.activeMenu, ehint, 0,
								Layout.screenHeight - 2, Layout.screenWidth, Instance.getCurrentSlotA(), Instance.getCurrentSlotB(), 33);
					}

					obj = Instance;
					obj.drawTitleBar(g, (char[])obj.cachedFirst, (char[])obj.cachedSecond);
					break;

				case -6:
					g.setColor(0x14D00);
					g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
					g.drawImage(Instance.backgroundImage, (Layout.screenWidth / 2) -
							(Instance.backgroundImage.getWidth() / 2),
							( Layout.screenHeight / 2) -
							(Instance.backgroundImage.getHeight() / 2), Graphics.LEFT | Graphics.TOP);

					drawTextLines(g, obj.activeMenu, font.getFrames()[0], 0, Layout.screenHeight - 2, Layout.screenWidth,
							Instance.getCurrentSlotA(), Instance.getCurrentSlotB(), 33);

					obj = Instance;
					obj.drawTitleBar(g, (char[])obj.cachedFirst, (char[])obj.cachedSecond);
					break;

				default:
					break;
				}

				break;
			}

			case 9:
				if (sceneMode == 1) {
					currentScene.draw(g);
				}
				break;

			case 14: {
				if (Instance.computeProgress() == -4096) {
					if (Layout.listFrameH != 0) {
						layoutFooter();

						BitmapFont cursorMenu = confirmMenu;
						BitmapFont imgMouse = bannerSkin;
						BitmapFont imgArrows = arrowIcons;
						BitmapFont mForest = this.activeMenu;

						int lineHeight = mForest.getWidth();
						int rowHeight = lineHeight + 1;
						int visibleRows = Layout.listRows;
						int y = Layout.listRowsTop;

						// The background and frame are redrawn when bit 1 or bit 4 is set, but
						// only bit 4 is cleared here; bit 1 stays set for the row redraw below,
						// which clears it.
						if ((dirtyFlags & 0x0005) != 0) {
							dirtyFlags &= ~0x0004;
							g.setColor(0x5127);
							g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);


							Instance.drawFrame(g, Layout.listFrameX, Layout.listFrameY, Layout.listFrameW,
									Layout.listFrameH, Layout.titleHeight, Layout.barHeight, false);

							g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
						}

						if ((dirtyFlags & 0x0010) != 0) {
							dirtyFlags &= ~0x0010;
							cursorMenu.drawFrame(g, 5 + menuPage, -1,
									Layout.pageIconX, Layout.pageIconY);
						}

						if ((dirtyFlags & 0x0001) != 0) {
							dirtyFlags &= ~0x0001;
							// The highlight row is the cursor's position relative to the first
							// visible row (depth). It lies inside the frame only while depth <=
							// cursorColumn < depth + listRows.
							int curY = y + (cursorColumn - depth) * rowHeight;
							g.setColor(0xBB9337);
							g.fillRect(Layout.listFrameX, curY - 1, Layout.listFrameW, 1);
							g.fillRect(Layout.listFrameX, curY + lineHeight, Layout.listFrameW, 1);

							int curRow = 0;
							g.setColor(0x667E66);
							g.fillRect(Layout.listFrameX, curY, Layout.listFrameW,
									lineHeight);

							while (curRow < visibleRows) {
								int level = curRow + depth;
								// A page can hold fewer levels than listRows, so the loop stops at
								// the end of grid[menuPage].
								if (level >= grid[menuPage].length) {
									break;
								}

								// rowY is the vertical centre of the current row. Adding the rest
								// of rowHeight below moves y to the top of the next row. With
								// rowHeight 11: rowY = y + 5, then y = rowY + 6.
								int rowY = y + rowHeight / 2;
								char[][] help;
								char[] key;
								int width;

								// A grid value of 1 shows a numbered label (level + 1). Any other
								// value shows label 208, and 0 additionally draws the lock icon.
								if (grid[menuPage][level] == 1) {
									help = new char[1][];
									help[0] =

													( new String( "" + ( level + 1 ) ) ).toCharArray();
									key = text(37);
									width = Layout.screenWidth;

								} else {
									help = null;
									key = label(208);
									width = Layout.screenWidth;
								}

								mForest.drawCharsAt
								(g, wrapText(mForest, key, width, help)[0],
								 Layout.levelLabelX, rowY, 6);

								if (grid[menuPage][level] == 0) {
									cursorMenu.drawFrame(g, 4, -1,
											Layout.lockIconX, rowY);
								}

								int flags = row(menuPage, level);

								int c;

								// Each bit of the row flags selects a lit badge frame (1, 2 or 3).
								// Frame 0 is drawn when the bit is clear, so the three badge slots
								// are always painted.
								c = Instance.testBit(1, flags) ? 1 : 0;
								imgMouse.drawFrame(g, c, -1, Layout.badgeX1, rowY);

								c = Instance.testBit(2, flags) ? 2 : 0;
								imgMouse.drawFrame(g, c, -1, Layout.badgeX2, rowY);

								c = Instance.testBit(4, flags) ? 3 : 0;
								imgMouse.drawFrame(g, c, -1, Layout.badgeX3, rowY);

								++curRow;
								y = rowY + (rowHeight - rowHeight / 2);
							}
						}

						g.setColor(0);

						if (depth > 0) {
							g.fillRect(Layout.listFrameX + (Layout.listFrameW / 2) - Layout.arrowWidth / 2,
									Layout.listFrameY, Layout.arrowWidth, Layout.arrowHeight);

							imgArrows.drawFrame(g, 7, -1,
									Layout.listFrameX + (Layout.listFrameW / 2), Layout.listFrameY + (animFrame % 2));
						}

						// The down arrow appears only while rows remain below the visible window.
						// The up arrow above appears only when depth > 0.
						if (depth + visibleRows < grid[menuPage].length) {
							int y0;

							y0 = Layout.listFrameY + Layout.listFrameH;
							g.fillRect(Layout.listFrameX + (Layout.listFrameW / 2) - Layout.arrowWidth / 2, y0
									- Layout.arrowHeight, Layout.arrowWidth, Layout.arrowHeight);

							imgArrows.drawFrame(g, 8, -1,
									Layout.listFrameX + (Layout.listFrameW / 2), y0 - (animFrame % 2));
						}

						if (menuPage > 0) {
							g.fillRect(Layout.leftArrowX, Layout.sideArrowY -
									(Layout.sideArrowHeight / 2),
									Layout.sideArrowWidth, Layout.sideArrowHeight);

							imgArrows.drawFrame(g, 9, -1,
									Layout.leftArrowX + (animFrame % 2), Layout.sideArrowY);
						}

						// The right arrow is hidden on page 4, so this screen assumes pages 0 to
						// 4.
						if (menuPage < 4) {
							g.fillRect(Layout.rightArrowX - Layout.sideArrowWidth, Layout.sideArrowY -
									(Layout.sideArrowHeight / 2), Layout.sideArrowWidth, Layout.sideArrowHeight);

							imgArrows.drawFrame(g, 10, -1, Layout.rightArrowX - (animFrame % 2), Layout.sideArrowY );
						}

						if ((dirtyFlags & 0x0002) != 0) {
							dirtyFlags &= ~0x0002;
							Instance.drawLabel(g, text(43 + menuPage), Layout.titleY);
						}

						if ((dirtyFlags & 0x0008) != 0) {
							dirtyFlags &= ~0x0008;
							Instance.drawTitleBar(g, (char[]) Instance.cachedFirst, (char[]) Instance.cachedSecond);
						}
					}
				} else {
					g.setColor(0);
					g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
					Instance.drawProgress(g, 4, Instance.computeProgress());
				}
				break;
			}

			case 15:
				layoutMainMenu();
				if ((dirtyFlags & 0x0001) != 0) {
					dirtyFlags &= ~0x0001;
					BitmapFont gb = this.activeMenu;
					BitmapFont b2 = exitMenu;
					BitmapFont sbstatus = gridIcons;
					g.setColor(0x5127);
					g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);

					Instance.drawFrame(g, Layout.gridFrameX, Layout.gridFrameY, Layout.gridFrameW, Layout.gridFrameH, 0, Layout.barHeight, false);

					Instance.drawTitleBar(g, null, (char[]) Instance.cachedSecond);

					// The 3x3 grid index is row*3 + column, so 0 to 8. levelStats, levelTargets
					// and the text ids are all indexed from it.
					int cY = this.cursorRow * 3 + cursorCol;
					Instance.drawLabel(g, text(59 + cY), Layout.titleY + (0 - Layout.titleHeight));
					int px = Layout.cellWidth + Layout.cellGapX;
					int py = Layout.cellHeight + Layout.cellGapY;
					for (int pic = 0; pic < 9; ++pic) {
						sbstatus.drawFrame(g, 0 + pic, -1, Layout.gridLeft + (pic % 3) * px,
								Layout.gridTop + (pic / 3) * py);
					}

					g.setColor(0xffffff);
					g.drawRect(Layout.gridLeft - 1 + (cY % 3) * px - Layout.cellWidth / 2,
							Layout.gridTop - 1 + (cY / 3) * py - Layout.cellHeight / 2,
							Layout.cellWidth + 1, Layout.cellHeight + 1);

					int y3 = Layout.gridTop + 3 * py -
							Layout.cellHeight / 2;
					short items = levelStats[cY][1];
					char[] key = Integer.toString(levelStats[cY][0]).toCharArray();
					char[][] d = null;

					// A count of 5 or more means there is no further target, so no hint is built.
					// Otherwise the next target is read from levelTargets[cY*6 + items + 1]. Text
					// 111 is used when the target is 1 and text 110 otherwise.
					if (items < 5) {
						char[][] args = new char[1][];

						short value = Layout.levelTargets[cY * 6 + items + 1];

						args[0] = Integer.toString(value).toCharArray();

						int id;

						if (value == 1) {
							id = 111;
						} else {
							id = 110;
						}

						d = wrapText(gb, text(id), Layout.gridFrameW,
								args);
					}

					int space = Layout.gridFrameY + Layout.gridFrameH - y3 - b2.getWidth() * 2;
					int lineHeight = gb.getWidth();
					int lines;
					if (d != null)  {
						lines = d.length;
					} else {
						lines = 0;
					}

					// The leftover height is split evenly above and below the two-line key/status
					// block. If the hint does not fit, s goes negative.
					int s = (space - lineHeight * lines) / 2;
					y3 += s;
					b2.drawCharsAt(g, key, Layout.screenWidth / 2, y3, 1);

					y3 += b2.getWidth();
					b2.drawCharsAt(g, text(103 + items), Layout.screenWidth / 2, y3,
							1);
					y3 += b2.getWidth() + s;
					if (d != null) {
						for (int z = 0; z < d.length; z++) {
							gb.drawCharsAt(g, d[z], Layout.screenWidth / 2, y3,
									1 );
							y3 += gb.getWidth();
						}
					}
				}
				break;

			case 16: {
				layoutScoreBoard();

				BitmapFont font = this.activeMenu;
				BitmapFont gb = titleFont;
				int ht = font.getWidth();
				BitmapFont mouse = bannerSkin;
				BitmapFont arrow = arrowIcons;
				g.setColor(0x5127);
				g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);

				Instance.drawFrame(g, Layout.infoFrameX, Layout.infoFrameY, Layout.infoFrameW, Layout.infoFrameH, 0, Layout.barHeight, true);

				Instance.drawTitleBar(g, (char[]) Instance.cachedFirst, (char[]) Instance.cachedSecond);

				// Page 5 uses title text 31. Pages 0 to 4 use texts 50 to 54.
				int key = (pageIndex != 5) ? (50 + pageIndex) : 31;

				char[] d = text( key );
				int w = measureText( d );
				// The left arrow sits just outside the title tab. Math.min and Math.max below keep
				// both arrows at least as far out as their default positions.
				int x =


						(Layout.screenWidth / 2) - ( Layout.tabPadding + Layout.sideArrowWidth + 1 ) - (w / 2);

				arrow.drawFrame(g, 9, -1, Math.min( x, Layout.leftArrowX ) + ( animFrame & 1 ), Layout.sideArrowY + (0 - Layout.titleHeight));

				arrow.drawFrame(g, 10, -1, Math.max( x + ( w + 2 * ( Layout.tabPadding + Layout.sideArrowWidth + 1 ) ), Layout.rightArrowX ) - ( animFrame & 1 ),
						Layout.sideArrowY + (0 - Layout.titleHeight));

				g.setColor(0xFFAC1F);
				g.fillRoundRect(Layout.screenWidth / 2 - (w / 2) - Layout.tabPadding,
						Layout.titleY +
						(0 - Layout.titleHeight), w + 2 * Layout.tabPadding, Layout.barHeight, Layout.tabPadding, Layout.tabArc);

				font.drawCharsAt(g, d, (Layout.screenWidth / 2), Layout.tabTextY + (0 - Layout.titleHeight), 3);

				switch (pageIndex) {
				case 2: {
					gb.drawCharsAt(g, text(59 + cursor), (Layout.screenWidth / 2),
							Layout.infoNameY, 17);
					char[][] ItemK = {Integer.toString(Layout.scores[cursor + 1]).toCharArray()};
					d = Instance.wrapText
							(font,
							 text(95), Layout.screenWidth, ItemK)[0];

					font.drawCharsAt(g, d, (Layout.screenWidth / 2),
							Layout.infoScoreY, 17);

					for (int i = 0; i < 5; ++i) {
						Layout.drawIcon(g, levelIcons[cursor * 5 + i], -1,
								Layout.infoIconsLeft + (i * (Layout.infoIconWidth + Layout.iconSpacing)), Layout.infoIconsY, true, false);
					}
					break;
				}

				case 3: {
					gb.drawCharsAt(g, text(77 + cursor), (Layout.screenWidth / 2),
							Layout.infoTextY, 17);
					break;
				}

				case 4: {
					int schoolWidth = gb.measureText(text(92 + cursor)) / 2;
					mouse.drawFrame(g, 1 + cursor, -1, (Layout.screenWidth / 2) - schoolWidth - Layout.infoBadgeGap, Layout.infoBadgeY + (gb.getWidth() / 2));
					d = text(92 + cursor);
					gb.drawCharsAt(g, d, (Layout.screenWidth / 2) + Layout.infoBadgeGap, Layout.infoBadgeY, 17);
					break;
				}

				default:
					break;
				}

				g.setClip(Layout.infoFrameX, Layout.infoFrameY, Layout.infoFrameW, Layout.infoFrameH);
				int r = 0;
				int cy0 = getCurrentSlotA();
				for (int yi = 0; yi < hintTitles.length; yi++) {
					// Rows start at the scroll offset. Drawing stops at the first line that would
					// pass the bottom of the frame, and r then shows the down arrow.
					if (yi + cy0 < hintTitles.length) {
						if (energy + (yi + 1) * ht > Layout.infoFrameY + Layout.infoFrameH) {
							r = 1;
							break;
						}

						font.drawCharsAt(g,
								hintTitles[yi + cy0], (Layout.screenWidth / 2),
								energy + yi * ht, 17);
					}
				}
				g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);

				// The detail pages 2, 3 and 4 always show both arrows, because up and down there
				// move between entries rather than scroll the text.
				if ((pageIndex == 3) || (pageIndex == 2) || (pageIndex == 4)) {
					arrow.drawFrame(g, 7, -1, (Layout.screenWidth / 2),
							Layout.upArrowY + (animFrame & 1));
					arrow.drawFrame(g, 8, -1, (Layout.screenWidth / 2),
							Layout.downArrowY - (animFrame & 1));
				} else {

					if (cy0 > 0) {
						arrow.drawFrame(g, 7, -1, (Layout.screenWidth / 2),
								Layout.upArrowY + (animFrame & 1));
					}

					if (r != 0) {
						arrow.drawFrame(g, 8, -1, (Layout.screenWidth / 2),
								Layout.downArrowY - (animFrame & 1));
					}
				}

			}

			break;

			case 17: {
				g.setColor(0x5127);
				g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
				BitmapFont gb = listFont;
				int m = Layout.arrowWidth + 4;
				{
					int xtmp;
					Instance.drawFrame(g, Layout.helpFrameX -
							(m / 2), Layout.helpFrameY,
							Layout.helpFrameW + (m / 2), Layout.helpFrameH, Layout.helpTitleY, Layout.barHeight, true);

					Instance.drawLabel(g, text(102),
							Layout.helpTitleY);

					// Same scroll layout as the dialog case: the text is drawn top-aligned with
					// arrows only when its lines fill the help frame.
					if (dialogLines.length * gb.getWidth() >= Layout.helpFrameH) {
						drawTextLines(g, gb, dialogLines, Layout.helpFrameX -
								(m / 2),
								Layout.helpFrameY,
								Layout.helpFrameW, Instance.getCurrentSlotA(), Instance.getCurrentSlotB(), 17 );

						xtmp = Layout.helpFrameX +
								Layout.helpFrameW -
								(m - (m / 2));

						g.setColor(0);
						if (!isZeroAt()) {
							g.fillRect(xtmp, Layout.helpFrameY, Layout.arrowWidth, Layout.arrowHeight);
							arrowIcons.drawFrame(g, 7,
									-1, xtmp + (Layout.arrowWidth / 2),
									Layout.helpFrameY +
									(animFrame & 1));
						}

						if (!canAdvance()) {
							g.fillRect(xtmp, Layout.helpFrameY + Layout.helpFrameH -
									Layout.arrowHeight, Layout.arrowWidth, Layout.arrowHeight);
							arrowIcons.drawFrame(g, 8, -1,
									xtmp + (Layout.arrowWidth / 2),
									Layout.helpFrameY + Layout.helpFrameH -
									(animFrame & 1));
						}
					} else {
						drawTextLines(g, gb, dialogLines,
								Layout.helpFrameX,
								Layout.helpFrameY + Layout.helpFrameH / 2,
								Layout.helpFrameW, Instance.getCurrentSlotA(), Instance.getCurrentSlotB(), 3 );
					}

					Instance.drawTitleBar(g, (char[]) Instance.cachedFirst, (char[]) Instance.cachedSecond);
				}

			}

			break;

			default:
				break;
			}

			// screen wipe transition
			if (this.transitionStart != 0) {
				int yi = 0;
				int cp = Layout.screenHeight / 20;
				int tc = currentTime() - this.transitionStart;
				int y2 = -1;

				if (tc < 500) {
					// First 500 ms: the band's leading edge travels from 3*cp above the top down
					// the screen, and yi trails it by 6*cp. With screenHeight 320, cp is 16, so
					// the band is 96 pixels tall.
					y2 = Layout.interpolate(0, Layout.screenHeight, 0, tc, 500) - 3 * cp;
					yi = y2 + 6 * cp;
				} else {
					if (tc < 1000) {
						yi = Layout.interpolate(0, Layout.screenHeight, 0, tc - 500, 500) - 3 * cp;
						// During the second half of the wipe every dirty bit is set, so each
						// partial redraw below repaints its whole region on the following frames
						// and nothing from before the wipe is left behind.
						dirtyFlags |= 0xFFFFFFFF;
						y2 = yi + 6 * cp;
					}
				}

				// y2 stays -1 once 1000 ms have passed, so nothing is drawn after that even though
				// transitionStart is still non-zero.
				if (y2 >= 0) {
					g.setColor(0x000000);
					for (int cy = 0; cy < Layout.screenHeight; cy += cp) {
						// Stripe height tapers from cp down to 0 across the band and is clamped to
						// [1, cp], so every stripe is at least one pixel and never overlaps the
						// next stripe.
						int h = Layout.interpolate(cp, 0, y2, cy, yi);
						if (h < 1) {
							h = 1;
						}

						if (h > cp) {
							h = cp;
						}
						g.fillRect(0, cy, Layout.screenWidth, h);
					}
				}
			}

			System.currentTimeMillis();

			// text overlay in the top-left corner
			if (labels[0] != null ||
			                (labels[2] != null && currentMenu != null)) {
				// The overlay is clipped to a fixed 128x128 box in the top-left corner whatever
				// the screen size. Rows stay three apart even when a label is null, so each label
				// keeps its own row.
				g.setClip(0, 0, 128, 128);
				int rheight = currentMenu.getWidth() + 1;
				int y = 0;
				for (int i = 0; i < 3; i++) {
					char[] d = labels[i];
					if (d != null) {
						int w = currentMenu.measureRange(d, 0, d.length);
						g.setColor(0x00FF00FF);
						g.fillRect(0, y, w, rheight);
						g.setColor(0);
						currentMenu.drawChars( g, d, 0, d.length, 0, y, 20 );
					}
					y += rheight;
				}

			}
		}
	}

};
