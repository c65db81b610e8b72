package unnamed;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static Sprite arrowIcons;
    public static GameScreen instance;
    public static int selectedIndex;

    private short[] shortTable;
    private int[] indexBuffer;
    private int blinkCounter;
    public int animFrame;
    public int menuIndex;
    public int columnCount;
    public Sprite activeMenu;

    // Reads the string file at path and returns the lines that belong to the given section.
    public final char[][] loadSection(String path, int section) {
        char[][] result = null;
        try {
            DataInputStream stream = Sprite.openResource(path);
            try {
                // The header is a count of sections followed by one start/end line-number pair per
                // section, so the buffer holds twice the count.
                indexBuffer = new int[stream.readShort() * 2];
                for (int k = 0; k < indexBuffer.length; k++) {
                    indexBuffer[k] = stream.readInt();
                }
                int count = 0;
                // Section 2, for example, uses entries 4 and 5 as its half-open line range [start,
                // end).
                int start = indexBuffer[section * 2];
                int end = indexBuffer[section * 2 + 1];
                // If end is below start this throws, and the catch leaves the result null.
                char[][] lines = new char[end - start][];
                int lineNumber = 0;
                while (true) {
                    // Assigned on every pass so that whatever lines were already collected are
                    // still returned when reading ends with an exception.
                    result = lines;
                    String text = stream.readUTF();
                    if (text == null) {
                        break;
                    }
                    // Lines outside the range are still read, because the file holds only one
                    // length-prefixed string after another and they must be skipped in order.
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

    public final void drawScreenBackground(Graphics graphics, int boxX, int boxY, int boxWidth, int boxHeight, int topHeight, int bottomHeight, boolean showCenterFrame) {
        graphics.setColor(222464);
        int roundHeight = boxHeight + 1;
        graphics.fillRect(0, 0, GameEngine.screenWidth, topHeight);
        graphics.setColor(12544);
        int roundTop = boxY - 1;
        // Steps two stripe heights at a time, so painted and unpainted stripes alternate.
        for (int stripeY = 0; stripeY < topHeight; stripeY = stripeY + GameEngine.stripeHeight + GameEngine.stripeHeight) {
            graphics.fillRect(0, stripeY, GameEngine.screenWidth, GameEngine.stripeHeight);
        }
        arrowIcons.drawFrame(graphics, 5, -1, 0, 0);
        arrowIcons.drawFrame(graphics, 6, -1, GameEngine.screenWidth, 0);
        if (showCenterFrame) {
            arrowIcons.drawFrame(graphics, 0, -1, GameEngine.screenWidth / 2, topHeight / 2);
        }
        int areaStripeY = 0;
        // The lower panel starts headerOverlap pixels above the bottom of the top band.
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
        graphics.fillRoundRect(boxX - 1, roundTop, boxWidth + 2, roundHeight, GameEngine.arcWidth, GameEngine.arcHeight);
        graphics.setColor(18176);
        graphics.drawRoundRect(boxX - 1, roundTop, boxWidth + 2, roundHeight, GameEngine.arcWidth, GameEngine.arcHeight);
        int leftWidth = 0;
        if (instance.leftSoftKey != null) {
            // The extra pixel leaves a one-pixel margin beside the soft-key text. A width of 0
            // means no label, and no backing or corner is drawn.
            leftWidth = 1 + measureText((char[]) instance.leftSoftKey);
        }
        if (instance.rightSoftKey != null) {
            rightWidth = 1 + measureText((char[]) instance.rightSoftKey);
        }
        graphics.setColor(8704);
        if (leftWidth != 0) {
            graphics.fillRect(0, GameEngine.softKeyTop, leftWidth, GameEngine.softKeyHeight);
            arrowIcons.drawFrame(graphics, 1, -1, leftWidth, GameEngine.screenHeight);
        }
        if (rightWidth != 0) {
            graphics.fillRect(GameEngine.screenWidth - rightWidth, GameEngine.softKeyTop, rightWidth, GameEngine.softKeyHeight);
            arrowIcons.drawFrame(graphics, 2, -1, GameEngine.screenWidth - rightWidth, GameEngine.screenHeight);
        }
        arrowIcons.drawFrame(graphics, 3, -1, 0, GameEngine.screenHeight);
        arrowIcons.drawFrame(graphics, 4, -1, GameEngine.screenWidth, GameEngine.screenHeight);
    }

    public final void drawItemList(final Graphics graphics, final int x, final int y, final int w, final int h, final Sprite font) {
        final int frameWidth = this.activeMenu.getWidth();
        final int width = this.activeMenu.getWidth() + 1;
        final char[][][] items = font.getFrames();
        final int padLocal = GameEngine.arrowHeight + 1 + 1;
        final int listHeight = h - 2 * padLocal;
        final int itemCount = font.getFrameTotal();
        // Rows visible at once, capped by the item count. For example, with h = 100, arrowHeight =
        // 6 and a row pitch of 13, the padding is 8, listHeight is 84, and 6 rows fit.
        final int frameTotal = Math.min(listHeight / width, itemCount);
        // Centres the block of visible rows vertically between the top and bottom arrow areas.
        final int fy = y + padLocal + (listHeight - (frameTotal - 1) * width - frameWidth) / 2;
        final int fy2 = fy - 1 + (frameTotal - 1) * width + frameWidth + 2;
        boolean showUpArrow = false;
        int rowClipOffset = 0;
        graphics.clipRect(x, fy - 1, w, fy2 - (fy - 1));
        boolean showDownArrow = false;
        int rowY;
        // Positions -8 and -9 scroll by the target index and set the arrows from the offset. Other
        // positions scroll only when the list overflows.
        if (font.getPosition() != -8 && font.getPosition() != -9) {
            if (itemCount > frameTotal) {
                showDownArrow = true;
                final int target = font.getTargetIndex();
                showUpArrow = true;
                // The list scrolls only once the target row would pass the middle of the list
                // area. It then keeps the target near the centre.
                if (width * target > listHeight / 2) {
                    int scroll = width * (target - frameTotal / 2) + (items[font.getOffset()].length - 1) * width / 2;
                    final int maxScroll = (itemCount - frameTotal) * width;
                    // Clamped so the last item never rises above the bottom of the list area.
                    if (scroll >= maxScroll) {
                        scroll = maxScroll;
                    }
                    rowY = fy - scroll;
                }
                else {
                    rowY = fy;
                }
            }
            else {
                rowY = fy;
            }
        }
        else {
            font.setLimit(frameTotal);
            rowY = fy - width * font.getTargetIndex();
            if (font.getOffset() > 0) {
                showUpArrow = true;
            }
            if (font.getOffset() < font.getFrames().length - frameTotal) {
                showDownArrow = true;
            }
        }
        // Bit 0 marks the list as needing a redraw.
        if ((GameScreen.selectedIndex & 0x1) != 0x0) {
            // Clears the redraw flag so the rows are drawn only once until the bit is set again.
            GameScreen.selectedIndex &= 0xFFFFFFFE;
            for (int item = 0; item < items.length; ++item) {
                // A row cut by the top edge is shifted down by the hidden amount, so its text
                // starts at the clip line.
                if (rowY < fy && fy < rowY + width) {
                    rowClipOffset = fy - rowY;
                }
                final int offset = font.getOffset();
                // Only position -2 draws the highlight on the item at the current offset.
                final boolean selected = offset == item && font.getPosition() == -2;
                int lineLenMax = 0;
                for (int line = 0; line < items[item].length; ++line) {
                    lineLenMax = Math.max(lineLenMax, measureText(items[item][line]));
                }
                if (selected) {
                    int highlightY = rowY + rowClipOffset;
                    final int lineHeight = this.activeMenu.getWidth();
                    graphics.setColor(12292919);
                    graphics.fillRect(x, highlightY - 1, w, 1);
                    graphics.setColor(6717030);
                    int drawn = 0;
                    // One filled band per line of the item, framed by a one-pixel line above and
                    // below.
                    while (drawn < items[item].length) {
                        ++drawn;
                        graphics.fillRect(x, highlightY, w, lineHeight);
                        highlightY += frameWidth;
                    }
                    graphics.setColor(12292919);
                    graphics.fillRect(x, highlightY, w, 1);
                }
                graphics.setColor(16777215);
                this.columnCount = rowY + rowClipOffset;
                for (int line = 0; line < items[item].length; ++line) {
                    // Lines that would reach past the bottom edge are skipped rather than drawn
                    // half clipped.
                    if (this.columnCount + frameWidth < fy2) {
                        this.activeMenu.drawCharsAt(graphics, items[item][line], x + w / 2, this.columnCount + width / 2, 3);
                    }
                    this.columnCount += frameWidth;
                }
                // Advances by the full row pitch per line, so items with several lines take
                // several rows.
                rowY += items[item].length * width;
            }
        }
        // The full-screen clip is restored before the arrows are drawn, because they sit in the
        // padding outside the list clip.
        graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        if (showUpArrow) {
            graphics.setColor(0);
            graphics.fillRect(x + w / 2 - GameEngine.arrowWidth / 2, y, GameEngine.arrowWidth, GameEngine.arrowHeight);
            // animFrame & 1 moves the arrow by one pixel on alternate frames.
            GameScreen.arrowIcons.drawFrame(graphics, 7, -1, x + w / 2, y + (this.animFrame & 0x1));
        }
        if (showDownArrow) {
            final int y4 = y + h;
            graphics.setColor(0);
            graphics.fillRect(x + w / 2 - GameEngine.arrowWidth / 2, y4 - GameEngine.arrowHeight, GameEngine.arrowWidth, GameEngine.arrowHeight);
            GameScreen.arrowIcons.drawFrame(graphics, 8, -1, x + w / 2, y4 - (this.animFrame & 0x1));
        }
    }
}
