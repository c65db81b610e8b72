/*
 * Bundles several kinds of object behind one untyped slots array, with the kind fixed by the
 * constructor used: a plain or palette-recoloured image, a bitmap font taken from a static cache,
 * a sprite sheet parsed by loadSheet, an animation player over a parent sheet, a paged text list,
 * and a timed game event that updateState runs against GameEngine. Static helpers read resources
 * directly or, for paths starting with '?', from numbered pak files. Every server call follows one
 * sequence: openServer, then openPost writing the common header, then a command and its arguments,
 * then readResponse, then closeAll. setMidlet must run first, since the URL and header come from
 * application properties.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Sprite {

    /**
     * Font entries added by registerSprite, each an Object[6]: [0] int metrics {lineHeight,
     * baseline, spacing, spaceWidth}, [1] the charset string, [2] cumulative glyph offsets, [3]
     * the type ids the entry answers to, [4] the glyph atlas image, [5] the unused tail width of
     * each atlas row. It stays null until the first registerSprite, and the cache-lookup
     * constructor relies on that call having happened.
     */
    private static Vector spriteCache;

    public static MIDlet midlet;
    /**
     * Written as given into every request header by openPost; it stays empty until setMidlet
     * supplies a value.
     */
    public static String userKey = "";


    public static void setMidlet(MIDlet instance, String user) {
        midlet = instance;
        userKey = user;
    }

    /**
     * Layout per kind, by constructor. Image kinds keep the Image in [0]. A sheet keeps the short
     * table, the int meta table, image names, per-image transform flags and the Sprite[] of images
     * in [0] to [4]. A font keeps its cache entry in [0]. An animation player keeps int[15] state,
     * boolean[4] flags and the parent sheet. A text list keeps int[10] state, pages, page lengths,
     * an index table, two soft-key labels, rows and an extra value in [0] to [7]. An event keeps
     * int[8] state and an optional char buffer.
     */
    public Object[] slots;

    public Sprite() {
    }

    public Sprite(int count) {
        slots = new Object[count];
    }

    /**
     * Writes state[6], the same cell setPhase writes. getStep reads it back as the step for event
     * kinds 3, 4, 7, 8 and 11.
     */
    public void setDelay(int delay) {
        ((int[]) getSlot(0))[6] = delay;
    }

    public void setPhase(int phase) {
        ((int[]) getSlot(0))[6] = phase;
    }

    /**
     * In a text list, state[7] is the row cursor that setFrameIndex, prevFrame and nextFrame
     * recompute. In an event, getTarget reads the same cell.
     */
    public void setCursor(int cursor) {
        ((int[]) getSlot(0))[7] = cursor;
    }

    /**
     * nextFrame subtracts state[9] from the page count in modes -8 and -9, so a limit of k keeps
     * the page index at or below the page count minus k.
     */
    public void setLimit(int limit) {
        ((int[]) getSlot(0))[9] = limit;
    }

    /**
     * state[1] selects how prevFrame and nextFrame move through a text list: -8 or -9 clamp at the
     * ends, -3 moves the row cursor, and any other value wraps pages.
     */
    public void setMode(int mode) {
        ((int[]) getSlot(0))[1] = mode;
    }

    /**
     * Same cell as setMode; newSprite uses it to store each event's mode value.
     */
    private void applyMode(int mode) {
        ((int[]) getSlot(0))[1] = mode;
    }

    public char[][] getTextRows() {
        return ((char[][]) getSlot(6));
    }

    /**
     * Slot 0 is a short[] only for a sheet; other kinds hold other types there, and the cast
     * throws ClassCastException for them.
     */
    public short[] getShortTable() {
        return ((short[]) getSlot(0));
    }

    private int[] getState() {
        return ((int[]) getSlot(0));
    }

    /**
     * For a sheet, this is the meta table built at the end of loadSheet: [0] module offset, [1]
     * module count, [2] frame offset, [3] frame count, [4] animation header offset, [5] animation
     * count, [6] image count, [7] offset after the animation frames when palettes exist, [8]
     * palette count, [9] palette columns per image, [10] the palette column drawFrame uses.
     */
    public int[] getIntTable() {
        return ((int[]) getSlot(1));
    }

    private char[] getCharBuffer() {
        return ((char[]) getSlot(1));
    }

    /**
     * Pages of a text list. Each page is an array of rows, and sumFrameLengths counts rows across
     * pages.
     */
    public char[][][] getFrames() {
        return ((char[][][]) getSlot(1));
    }


    /**
     * Animation player flags: advanceFrame acts only when [0] is set, the constructor sets [1],
     * and [2] hides the player from drawChild.
     */
    private boolean[] getFlags() {
        return ((boolean[]) getSlot(1));
    }

    /**
     * Holds the Image in slot 0. A null from a failed load is stored as given, and the string
     * constructor checks for it.
     */
    private Sprite(Image texture) {
        this(1);
        setSlot(0, texture);
    }

    private Sprite(short[] shortTable, int[] intTable, String[] names, int[] offsets, Sprite[] sheets) {
        this(5);
        setSlot(0, shortTable);
        setSlot(1, intTable);
        setSlot(2, names);
        setSlot(3, offsets);
        setSlot(4, sheets);
    }

    /**
     * Event kind with an int[8] state: [0] kind, [1] mode, [2] on flag, [3] timer, [4] zero until
     * the first updateState, [5] count, [6] step, [7] target. Slot 1 takes an optional char buffer
     * from setChars.
     */
    public Sprite(boolean preload, boolean vector) {
        this(2);
        setSlot(0, new int[8]);
    }

    /**
     * Text-list kind with eight slots and an int[10] state. The mode, page, soft-key targets,
     * cursor and limit in it are set through the setters, and allocTables must run before the page
     * accessors are used.
     */
    public Sprite(boolean loadPng) {
        this(8);
        setSlot(0, new int[10]);
    }

    public void setExtra(Object value) {
        setSlot(7, value);
    }

    public void setTextRows(char[][] rows) {
        setSlot(6, rows);
    }

    public void setChars(char[] chars) {
        setSlot(1, chars);
    }

    public Object getSlot(int index) {
        return slots[index];
    }


    /**
     * True while the player is hidden. The constructor ends with it set, playSequence clears it
     * for a valid id, and advanceFrame sets it again when a play-once mode (0 or 3) reaches its
     * last frame.
     */
    public boolean isLocked() {
        return getFlags()[2];
    }


    /**
     * Current frame id in the parent sheet, as written by setCurrentIndex.
     */
    public int getIndex() {
        return getState()[2];
    }


    /**
     * Number of frames in a sheet. getFrameRect, getFrameBounds and drawFrame reject ids outside 0
     * to this value minus one.
     */
    private int getItemCount() {
        return getIntTable()[3];
    }

    /**
     * Total rows over all pages. In mode -3, nextFrame clamps the cursor to one less than this.
     */
    public int getFrameTotal() {
        return sumFrameLengths(getFrames().length);
    }

    /**
     * Reads the shared font cache entry, so it works only on a font built by the cache-lookup
     * constructor.
     */
    public int getLineHeight() {
        return ((int[]) (((Object[]) slots[0])[0]))[0];
    }

    /**
     * Distance from the top of a line to its baseline; drawText subtracts it for the BASELINE and
     * VCENTER anchors.
     */
    public int getBaseline() {
        return ((int[]) (((Object[]) slots[0])[0]))[1];
    }

    /**
     * Throws with the path as its message instead of keeping a null image, so loadSheet can catch
     * a failed image on its own.
     */
    public Sprite(String path, int quality) {
        this(loadImage(path));
        if (getSlot(0) == null) {
            throw new IllegalArgumentException(path);
        }
    }

    /**
     * drawText with no Graphics skips clipping, anchoring and drawing, and only sums the advances.
     */
    public int measureText(char[] text) {
        return drawText(null, text, 0, text.length, 0, 0, 0);
    }

    public int measureRange(char[] text, int start, int length) {
        return drawText(null, text, start, length, 0, 0, 0);
    }

    /**
     * Chunk type tags used by writeChunk and by the recolouring constructor's search. They are
     * rebuilt together with crcTable whenever that table is null.
     */
    public static byte[][] pngTags;
    /**
     * pngBuffer, bufferPos and bufferMark form one shared cursor over the PNG being rewritten;
     * bufferMark is where the current chunk's CRC coverage begins. Because these fields are
     * static, recolouring calls must not overlap.
     */
    public static byte[] pngBuffer;
    public static int bufferPos;
    public static int bufferMark;

    /**
     * Writes big-endian, most significant byte first; for example, 768 becomes the bytes 0, 0, 3,
     * 0.
     */
    private static void writeBufferInt(int value) {
        pngBuffer[bufferPos++] = (byte) ((value >> 24) & 0xFF);
        pngBuffer[bufferPos++] = (byte) ((value >> 16) & 0xFF);
        pngBuffer[bufferPos++] = (byte) ((value >> 8) & 0xFF);
        pngBuffer[bufferPos++] = (byte) (value & 0xFF);
    }

    /**
     * Writes the chunk's length field, then its type tag, and leaves bufferMark on the tag,
     * because the CRC covers type and data but not the length. The caller must then write exactly
     * size data bytes and call finishChecksum.
     */
    private static void writeChunk(int id, int size) {
        writeBufferInt(size);
        bufferMark = bufferPos;
        byte[] tag = pngTags[id];
        System.arraycopy(tag, 0, pngBuffer, bufferPos, tag.length);
        bufferPos += tag.length;
    }

    public void setSlot(int index, Object value) {
        slots[index] = value;
        return;
    }


    /**
     * state[5] holds the subtype or next-kind value that getCount returns inside updateState.
     */
    public void setCount(int count) {
        ((int[]) getSlot(0))[5] = count;
    }

    /**
     * The parent sheet whose frame records and animations the player follows.
     */
    public Sprite getParent() {
        return ((Sprite) getSlot(2));
    }


    /**
     * In a text list, returns the length that setFrames stored for the current page.
     */
    public int getOffsetAt() {
        return ((int[]) getSlot(2))[getOffset()];
    }

    private int getTarget() {
        return ((int[]) getSlot(0))[7];
    }

    public int getTargetIndex() {
        return ((int[]) getSlot(0))[7];
    }

    private int getStep() {
        return ((int[]) getSlot(0))[6];
    }

    /**
     * state[3]; updateState adds delta to it only after the event's first update.
     */
    private int getTimer() {
        return ((int[]) getSlot(0))[3];
    }

    public int getOffset() {
        return ((int[]) getSlot(0))[2];
    }

    public int getPosition() {
        return ((int[]) getSlot(0))[1];
    }

    public int getDirection() {
        return ((int[]) getSlot(0))[1];
    }

    /**
     * Returns a text list to page 0 with the cursor on row 0, leaving the mode unchanged.
     */
    public void resetCounters() {
        ((int[]) getSlot(0))[2] = 0;
        ((int[]) getSlot(0))[7] = 0;
    }

    /**
     * Pairs the label in slot 5 with the target in state[4]; indexOfSlot later maps that same
     * label object back to the target.
     */
    public void setRightKey(Object label, int target) {
        ((int[]) getSlot(0))[4] = target;
        setSlot(5, label);
    }

    /**
     * Left-hand counterpart: the label goes in slot 4 and the target in state[3].
     */
    public void setLeftKey(Object label, int target) {
        ((int[]) getSlot(0))[3] = target;
        setSlot(4, label);
    }

    /**
     * Requires allocTables first. Stores a page and its length at the same index, so getOffsetAt
     * can read the length back.
     */
    public void setFrames(int index, char[][] frame, int length) {
        ((char[][][]) getSlot(1))[index] = frame;
        ((int[]) getSlot(2))[index] = length;
    }

    public void drawChars(Graphics g, char[] text, int start, int length, int x, int y, int anchor) {
        drawText(g, text, start, length, x, y, anchor);
    }

    public void drawCharsAt(Graphics g, char[] text, int x, int y, int anchor) {
        drawText(g, text, 0, text.length, x, y, anchor);
    }

    /**
     * Reads one field whose width and sign come from a two-bit type: 0 unsigned byte, 1 unsigned
     * short, 2 signed byte, 3 signed short. A type-1 value above 32767 comes back negative through
     * the short cast; for example, 40000 becomes -25536.
     */
    public static short readValue(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 0:
                return (short) in.readUnsignedByte();

            case 1:
                return (short) in.readUnsignedShort();

            case 2:
                return (short) in.readByte();

            case 3:
                return in.readShort();
        }

        return 0;
    }

    /**
     * A 256-entry lookup for a reflected 32-bit CRC. It is set to null at the end of each
     * recolouring, so the next one rebuilds it.
     */
    public static int[] crcTable;

    /**
     * Runs the CRC over bufferMark up to bufferPos, which is the chunk type and data just written.
     * It starts from all ones, appends the complement, and leaves bufferPos after the four CRC
     * bytes.
     */
    private static void finishChecksum() {
        int crc = -1;
        byte[] data = pngBuffer;
        int start = bufferMark;
        int remaining = bufferPos - bufferMark;

        while (remaining-- != 0) {
            crc = crcTable[(crc ^ data[start++]) & 0xFF] ^ (crc >>> 8);
        }

        writeBufferInt(~crc);
    }

    /**
     * A path starting with '?' is a pak reference, decoded by parseCacheId; any other path is a
     * whole resource. Both branches return null when the read fails.
     */
    public static byte[] loadBytes(String path) {
        int packed = parseCacheId(path);
        if (packed == -1) {
            return readAllBytes(path);
        }
        return readPackEntry(packed);
    }

    /**
     * A pak entry is read fully into memory and wrapped in a byte stream; any other path returns
     * the resource stream itself, wrapped.
     */
    public static DataInputStream openStream(String path) {
        int packed = parseCacheId(path);
        if (packed == -1) {
            return openResource(path);
        }
        byte[] data = readPackEntry(packed);
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Returns null on any failure, such as a missing resource or undecodable bytes, instead of
     * throwing. Only the direct-resource branch requests a collection before decoding.
     */
    public static Image loadImage(String path) {
        int packed = parseCacheId(path);
        if (packed == -1) {
            try {
                byte[] alpha = readAllBytes(path);
                System.gc();
                return Image.createImage(alpha, 0, alpha.length);
            } catch (Exception e) {
                return null;
            }
        }

        try {
            byte[] alpha = readPackEntry(packed);
            return Image.createImage(alpha, 0, alpha.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets the hidden flag that isLocked reads.
     */
    private void setLoaded(boolean value) {
        getFlags()[2] = value;
    }

    /**
     * Looks the name up through String's Class object. The pak loader passes names beginning with
     * '/', which the resource lookup treats as absolute.
     */
    public static DataInputStream openResource(String name) {
        InputStream in = name.getClass().getResourceAsStream(name);
        return new DataInputStream(in);
    }

    /**
     * The URL is the MIDlet's entry-point property, trimmed. The returned connection is still in
     * setup state, so openPost can set the method and headers.
     */
    public static HttpConnection openServer() throws IOException {
        String url = midlet.getAppProperty("UNITYENTRYPOINT").trim();
        HttpConnection connection = null;

        connection = (HttpConnection) Connector.open(url);

        return connection;
    }


    /**
     * Only a 200 reply yields a stream. A getResponseCode that throws is treated as 0 and, like
     * any other status, gives null.
     */
    public static DataInputStream readResponse(HttpConnection conn) throws IOException {
        int rc;
        try {
            rc = conn.getResponseCode();
        } catch (IOException e) {
            rc = 0;
        }

        // The four reads below drop a reply header of long, int, UTF string and int, so the caller
        // starts at the command's own status int.
        if (rc == 200) {
            DataInputStream dis = ((InputConnection) conn).openDataInputStream();

            // skip the response header
            dis.readLong();
            dis.readInt();
            dis.readUTF();
            dis.readInt();

            return dis;
        }
        return null;
    }

    /**
     * Writes the text list's index table, whose entries allocTables starts at -1.
     */
    public void setIndexValue(int slot, int value) {
        ((int[]) getSlot(3))[slot] = value;
    }


    public void setCountValue(int kind) {
        ((int[]) getSlot(0))[5] = kind;
    }


    private int getCount() {
        return ((int[]) getSlot(0))[5];
    }

    /**
     * The event kind set by newSprite; it selects the branch taken in updateState.
     */
    public int getKind() {
        return ((int[]) getSlot(0))[0];
    }

    // true until the first update has run
    private boolean isIdle() {
        return ((int[]) getSlot(0))[4] == 0;
    }


    /**
     * Reads the flag that newSprite sets through setFlag. Kinds 0, 4 and 9, and any kind outside 1
     * to 12, leave it off.
     */
    public boolean isOn() {
        return ((int[]) getSlot(0))[2] == 1;
    }

    /**
     * Compares by identity, not equals, so the caller must pass the very label object given to
     * setLeftKey or setRightKey; an equal but distinct string gives -1. If both slots hold the
     * same object, the left target wins.
     */
    public int indexOfSlot(Object value) {
        int pos;
        int[] found = (int[]) getSlot(0);
        if (getSlot(4) == value) {
            pos = 3;
        } else if (getSlot(5) == value) {
            pos = 4;
        } else {
            return -1;
        }

        return found[pos];
    }

    /**
     * Counts the rows in pages 0 to upto minus one, which is the cursor of the first row of page
     * upto. For example, pages of 4, 3 and 5 rows give 7 for upto 2.
     */
    private int sumFrameLengths(int upto) {
        int total = 0;
        char[][][] frames = getFrames();

        for (int i = 0; i < upto; i++) {
            total += frames[i].length;
        }

        return total;
    }

    // "?" + pak digit + entry index, optionally followed by "?" + an offset added to the index
    private static int parseCacheId(String path) {
        // Example: "?312?5" gives pak 3 and entry 12 + 5 = 17, packed as 3 | 17 << 16, which
        // readPackEntry unpacks again. The pak number is a single character minus '0'.
        if (path.charAt(0) == '?') {
            int pak = path.charAt(1) - 48;
            int col = path.lastIndexOf('?');
            int row = Integer.parseInt(path.substring(2, col));
            if (col + 1 < path.length()) {
                row += Integer.parseInt(path.substring(col + 1));
            }

            return pak | (row << 16);
        }

        return -1;
    }

    /**
     * Every event starts with mode 64 and the on flag clear, and the switch then overrides by
     * kind. Kind 4 gets mode 16. Kind 5 gets mode 32 with the flag on. Kinds 1, 2, 3, 6, 7, 8, 10,
     * 11 and 12 turn the flag on. Kind 0, kind 9 and any unlisted kind keep the defaults.
     */
    public static Sprite newSprite(int kind) {
        Sprite result = new Sprite(false, false);
        ((int[]) result.getSlot(0))[0] = kind;
        result.applyMode(64);
        switch (kind) {
            case 4:
                result.applyMode(16);
                break;

            case 3:
                result.applyMode(64);
                result.setFlag(true);
                return result;

            case 5:
                result.setFlag(true);
                result.applyMode(32);
                break;

            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
                result.setFlag(true);
                result.applyMode(64);
                break;

            case 9:
                result.setFlag(false);
                result.applyMode(64);
                break;
        }

        return result;
    }

    /**
     * Number of valid entries in keys, labels, values and texts; the arrays can be longer after a
     * smaller table has been read.
     */
    public int entryCount;

    public String[] labels;

    public int[] values;

    public String[] texts;

    public int formatVersion;

    /**
     * Reads a header of UTF string, int, format version, int and entry count, then that many
     * records of int key, UTF label, int value and UTF text. The four arrays are reallocated only
     * when the count exceeds entryCount, so a shorter table reuses them. The stream is closed in
     * every case, and the return is the count, or -1 after an IOException.
     */
    public final int readTable(DataInputStream stream) {
        int count = -1;
        try {
            stream.readUTF();
            stream.readInt();
            formatVersion = stream.readInt();
            stream.readInt();
            count = stream.readInt();
            if (count > entryCount) {
                keys = new int[count];
                labels = new String[count];

                values = new int[count];
                texts = new String[count];
            }

            entryCount = count;

            for (int i = 0; i < entryCount; i++) {
                keys[i] = stream.readInt();
                labels[i] = stream.readUTF();
                values[i] = stream.readInt();
                texts[i] = null;
                texts[i] = stream.readUTF();
            }


        } catch (IOException e) {
            count = -1;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
        return count;
    }

    public int[] keys;

    /**
     * A pak file is a run of entries, each a four-byte size followed by that many bytes. For
     * example, target 2 reads entry 0's size and skips its body, does the same for entry 1, then
     * reads entry 2's size and its bytes. Any failure, including running past the end, returns
     * null.
     */
    private static byte[] readPackEntry(int packed) {
        byte[] data = null;
        int target = packed >>> 16;
        int name = packed & 0xFFFF;
        String path = new StringBuffer().append("/").append(name).append(".pak").toString();
        try {
            DataInputStream in = openResource(path);

            try {
                int size;
                int index = -1;
                int skipped = 0;

                while (true) {
                    if (skipped > 0) {
                        // skip may pass over fewer bytes than asked, so the loop keeps skipping
                        // until the whole body is consumed before reading the next size.
                        skipped = (int) (skipped - in.skip(skipped));
                        continue;
                    }

                    size = in.readInt();
                    index++;

                    if (target == index) {
                        break;
                    }
                    skipped = size;
                }

                data = new byte[size];
                in.readFully(data);
            } finally {
                in.close();
            }
        } catch (Exception ex) {
        }

        return data;
    }

    /**
     * Sizes the pages, page lengths and index table to length, discarding any pages already
     * stored; index entries start at -1.
     */
    public void allocTables(int length) {
        int i = 0;
        setSlot(1, new char[length][0][0]);
        setSlot(2, new int[length]);
        int[] index = new int[length];

        for (; i < length; i++) {
            index[i] = -1;
        }

        setSlot(3, index);
    }

    /**
     * With once false, the player shows the fixed frame startAction and advanceFrame does nothing.
     * With once true, it plays animation startAction looping from its first frame. When a parent
     * is given, the origin is reset to 0,0 and the frame box is computed.
     */
    public Sprite(Sprite parent, int startAction, boolean once) {
        this(3);

        setSlot(0, new int[15]);


        setSlot(1, new boolean[4]);

        setSlot(2, parent);

        getFlags()[0] = once;
        getFlags()[1] = true;
        if (!once) {
            getState()[9] = -1;
            setCurrentIndex(startAction);
        } else {
            playSequence(startAction, 1, 0, true);
        }


        if (parent != null) {
            getState()[0] = 0;
            getState()[1] = 0;
            updateFrame();
        }


        // The hidden flag is set last, after any clearing by playSequence, so nothing draws until
        // a later playSequence with a valid id.
        getFlags()[2] = true;
    }


    /**
     * Draws the parent sheet's current frame offset by x,y; it does nothing while hidden or when
     * there is no parent.
     */
    public void drawChild(Graphics g, int x, int y) {
        if ((getParent() != null) && !isLocked()) {
            getParent().drawFrame(g, getIndex(), -1, x, y);
        }
    }

    /**
     * Writes the palette column that drawFrame uses, but only when the column count in [9] exceeds
     * allowed; otherwise [10] keeps its value.
     */
    public void clampSteps(int allowed) {
        int[] options = getIntTable();
        if (options[9] > allowed) {
            options[10] = allowed;
        }
    }


    private void setCurrentIndex(int index) {
        if (index == -1) {
            index = -1;
        }

        getState()[2] = index;
        return;
    }


    /**
     * Copies the current frame's box from the parent's frame record. [3] and [4] become the origin
     * in [0] and [1] plus the frame's x and y, and [5] and [6] take its width and height. For
     * example, origin 10,20 and frame offset -4,-8 give 6,12. playSequence does not call this; the
     * constructor and advanceFrame do.
     */
    private void updateFrame() {
        short[] parentData = getParent().getShortTable();
        if (getParent() != null) {
            int base = getParent().getIntTable()[2] + (getIndex() * 7);

            getState()[3] = getState()[0] + parentData[base + 0];
            getState()[4] = getState()[1] + parentData[base + 1];
            getState()[5] = parentData[base + 2];
            getState()[6] = parentData[base + 3];
        } else {
            getState()[3] = getState()[0];
            getState()[4] = getState()[1];
        }
    }

    /**
     * Fills target with the frame's x, y, width and height, allocating a rectangle when target is
     * null. An out-of-range id returns a fresh zero rectangle and leaves target untouched.
     */
    public int[] getFrameRect(int index, int[] target) {
        if (target == null) {
            target = GameEngine.createRect();
        }

        if ((index < 0) || (index >= getItemCount())) {
            return GameEngine.makeRect(0, 0, 0, 0);
        }

        short[] list = getShortTable();

        int frameBase = getIntTable()[2] + (index * 7);
        target[0] = list[frameBase + 0];
        target[1] = list[frameBase + 1];
        target[2] = list[frameBase + 2];
        target[3] = list[frameBase + 3];
        return target;
    }

    /**
     * Returns a new rectangle for part index of a frame: the part's dx,dy and the width and height
     * of the module it shows. index must be below the frame's part count.
     */
    public int[] getFrameBounds(int index, int frame, int[] target) {
        int[] out = GameEngine.createRect();

        if ((frame < 0) || (frame >= getItemCount()) || (index < 0)) {
            return GameEngine.makeRect(0, 0, 0, 0);
        }

        short[] list = getShortTable();
        int[] table = getIntTable();
        // A frame record is 7 shorts with its part start at +5. Parts take 4 shorts and modules 5,
        // so a module's width and height sit at +3 and +4.
        int partsAt = table[2] + (frame * 7) + 5;
        int modules = table[0];
        int part = list[partsAt] + (index * 4);
        out[0] = list[part + 1];
        out[1] = list[part + 2];
        int module = modules + (list[part + 0] * 5);
        out[2] = list[module + 3];
        out[3] = list[module + 4];

        return out;
    }


    /**
     * Steps a timed player forward to the present. Each pass checks whether the current frame's
     * duration has run out since state[13], moves the cursor by the step in state[14], applies the
     * mode's end rule and adds that duration to state[13], so several frames can pass in one call.
     * For example, durations of 100 with 250 elapsed move two frames, and 50 counts toward the
     * third.
     */
    public void advanceFrame() {
        int[] state = getState();

        if (getFlags()[0]) {
            int now = MidletHolder.getInstance().getTime();

            // The animation header at intTable[4] + 2 * id holds the start of its frame triples
            // and their count; each triple is frame id, duration and transform.
            int base = getParent().getIntTable()[4];
            int entry = base + state[9] * 2;

            short[] data = getParent().getShortTable();
            int length = data[entry + 1];
            int start = data[entry + 0];

            int cursor = state[11];
            for (; ; ) {
                // time at which the current frame ends
                int due = data[start + (cursor * 3) + 1] + state[13];
                // Testing the difference instead of comparing due with now keeps the check correct
                // when the int clock wraps.
                if (due - now > 0) {
                    break;
                }

                cursor += state[14];
                boolean end = false;
                // Mode 1 wraps forward to 0; mode 0 stops on the last frame and hides; mode 4
                // wraps backward to the last frame; mode 3 stops on frame 0 and hides; mode 2
                // bounces by flipping the step. Any other mode has step 0 and treats every elapsed
                // duration as a cycle end.
                switch (state[7]) {
                    case 1:
                        if (cursor >= length) {
                            cursor = 0;
                            end = true;
                        }
                        break;

                    case 0:
                        if (cursor >= length) {
                            cursor = length - 1;
                            end = true;
                            setLoaded(true);
                        }
                        break;

                    case 4:
                        if (cursor < 0) {
                            cursor = length - 1;
                            end = true;
                        }
                        break;

                    case 3:
                        if (cursor < 0) {
                            cursor = 0;
                            end = true;
                            setLoaded(true);
                        }
                        break;

                    case 2:
                        if (cursor <= 0) {
                            state[14] = 1;
                            cursor = 0;
                            end = true;
                        } else if (cursor >= length - 1) {
                            state[14] = -1;
                            cursor = length - 1;
                            end = true;
                        }
                        break;

                    default:
                        end = true;
                }

                // When a queued animation is waiting, it starts at the end of a cycle, with the
                // queued mode and start frame.
                if (end && (state[10] != -1)) {
                    playSequence(state[10], state[8], state[12], true);
                    return;
                }

                state[13] = due;
            }


            // Only the final cursor is stored, and the frame box is refreshed once, however many
            // frames were passed.
            state[11] = cursor;
            setCurrentIndex(data[start + (cursor * 3) + 0]);

            updateFrame();


            return;
        }

    }

    /**
     * Ids outside the parent's animation count are ignored with nothing changed; any other id
     * clears the hidden flag. With immediate false, the animation, mode and start cursor are only
     * queued, and advanceFrame starts them at the next cycle end.
     */
    public void playSequence(int id, int type, int repeat, boolean immediate) {
        if ((id < 0) || (id >= getParent().getIntTable()[5])) {
            return;
        }

        setLoaded(false);
        int[] state = getState();

        if (!immediate) {
            state[10] = id;
            state[8] = type;
            state[12] = repeat;

            return;
        }

        // Starting now clears the queue and restarts timing from the current clock, so the first
        // frame gets its full duration.
        state[10] = -1;
        state[9] = id;
        state[11] = repeat;

        state[13] = MidletHolder.getInstance().getTime();

        short[] data = getParent().getShortTable();
        int[] meta = getParent().getIntTable();
        int base = meta[4];
        base += state[9] * 2;
        int firstFrame = data[base + 0];

        getState()[7] = type;

        // The step is +1 for modes 0 to 2, -1 for modes 3 and 4, and 0 otherwise.
        switch (type) {

            case 2:
            case 1:
            case 0:
                state[14] = 1;
                break;

            case 4:
            case 3:
                state[14] = -1;
                break;

            default:
                state[14] = 0;
        }


        // repeat is the cursor of the first frame shown; for example, 2 starts on the third
        // triple.
        setCurrentIndex(data[firstFrame + (repeat * 3) + 0]);
    }

    public static DataOutputStream openPost(HttpConnection conn, int bufferSize) throws IOException {
        String contentType = null;

        conn.setRequestMethod("POST");

        contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
        if (contentType != null) {
            contentType = contentType.trim();
            if ("NONE".equals(contentType)) {
                contentType = null;
            }
        } else {
            contentType = "*/*";
        }

        if (contentType != null) {
            conn.setRequestProperty("content-type", contentType);
        }

        conn.setRequestProperty("accept", "*/*");

        DataOutputStream out = new DataOutputStream(((OutputConnection) conn).openOutputStream());

        // The user id comes from the property whose name the user-tag property gives, or from the
        // default property name when that is absent.
        String userIdTag = "UNITYUSERID";
        if (midlet.getAppProperty("UNITYUSERTAG") != null) {
            userIdTag = midlet.getAppProperty("UNITYUSERTAG").trim();
        }

        out.writeInt(90001);
        out.writeUTF(midlet.getAppProperty(userIdTag).trim());
        out.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));

        // The game id falls back to -1 when its property is missing or not a number; the device id
        // has no such fallback.
        int gameId = -1;

        try {
            String prop = midlet.getAppProperty("UNITYGAMEID");
            if (prop != null) {
                gameId = Integer.parseInt(prop.trim());
            }
        } catch (Exception e) {
            gameId = -1;
        }

        out.writeInt(gameId);
        out.writeUTF(userKey);
        out.writeInt(0);

        out.writeInt(bufferSize);
        return out;
    }

    /**
     * Closes output, input and connection in that order, each on its own, ignoring nulls and
     * IOExceptions so one failure does not leave the others open.
     */
    public static void closeAll(DataInputStream in, DataOutputStream out, HttpConnection conn) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException ex) {
        }
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException ex) {
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Sends RATEGAME with the liked value and, if given, the comment, and returns the reply's
     * status int. Any failure ends in the catch and returns 0; the finally block always closes all
     * three.
     */
    public static int rateGame(int liked, String comment) {
        int result = 0;
        HttpConnection conn = null;
        DataOutputStream out = null;
        DataInputStream in = null;
        try {
            conn = openServer();


            out = openPost(conn, 1);

            out.writeUTF("RATEGAME");
            out.writeInt(liked);
            if (comment != null) {
                out.writeUTF(comment);
            }


            in = readResponse(conn);

            // On a non-200 reply, in is null, so this read throws and the method falls through to
            // return 0.
            int rc = in.readInt();
            result = rc;
            return rc;
        } catch (Exception ex) {
        } finally {
            closeAll(in, out, conn);
        }
        return result;
    }


    /**
     * Sends LookupUserProp with the key. The reply text is appended to out only when both the
     * status and the string are read; otherwise the method returns 0.
     */
    public static int lookupUserProp(String key, StringBuffer out) {
        int result = 0;
        HttpConnection conn = null;
        DataOutputStream dos = null;
        DataInputStream dis = null;
        try {
            conn = openServer();


            dos = openPost(conn, 1);

            dos.writeUTF("LookupUserProp");
            dos.writeUTF(key);


            dis = readResponse(conn);

            int rc = dis.readInt();
            result = rc;
            out.append(dis.readUTF());
            return rc;
        } catch (Exception ex) {
        } finally {
            closeAll(dis, dos, conn);
        }
        return result;
    }


    /**
     * Same exchange with REGISTERUSER, the name and an optional code; it returns the status and
     * appends the reply text to out.
     */
    public static int registerUser(String name, String code, StringBuffer out) {
        int result = 0;
        HttpConnection conn = null;
        DataOutputStream dos = null;
        DataInputStream dis = null;
        try {
            conn = openServer();


            dos = openPost(conn, 1);

            dos.writeUTF("REGISTERUSER");
            dos.writeUTF(name);
            if (code != null) {
                dos.writeUTF(code);
            }


            dis = readResponse(conn);

            int rc = dis.readInt();
            result = rc;
            out.append(dis.readUTF());
            return rc;
        } catch (Exception ex) {
        } finally {
            closeAll(dis, dos, conn);
        }
        return result;
    }


    /**
     * Null device or name are sent as empty strings. Failure returns -1 rather than 0, and the
     * reply text is appended to code.
     */
    public static int addHighScore(int score, String device, String name, StringBuffer code) {
        int result = -1;
        HttpConnection conn = null;
        DataOutputStream dos = null;
        DataInputStream dis = null;
        try {
            conn = openServer();


            dos = openPost(conn, 1);

            dos.writeUTF("addHighScore");
            dos.writeInt(score);
            if (device == null) {
                device = "";
            }
            dos.writeUTF(device);
            if (name == null) {
                name = "";
            }
            dos.writeUTF(name);

            dis = readResponse(conn);

            int rc = dis.readInt();
            result = rc;
            code.append(dis.readUTF());
            return rc;
        } catch (Exception ex) {
        } finally {
            closeAll(dis, dos, conn);
        }
        return result;
    }

    /**
     * Returns the reply stream positioned after a non-negative status int, for the caller to read
     * and close. A negative status or any failure returns null.
     */
    public static DataInputStream getHighScore(int index, int mode, String device) {
        HttpConnection conn = null;
        DataOutputStream dos = null;
        DataInputStream dis = null;
        try {
            conn = openServer();


            dos = openPost(conn, 1);

            dos.writeUTF("getHighScore");
            dos.writeInt(index);
            dos.writeInt(mode);
            if (device == null) {
                device = "";
            }
            dos.writeUTF(device);


            dis = readResponse(conn);
            int rc = dis.readInt();
            // A negative status closes the stream here, and null is returned.
            if (rc < 0) {
                dis.close();
                dis = null;
            }

            // the response stream stays open for the caller, and so does its connection, which
            // the phone runtime would otherwise cut off under the stream
            closeAll(null, dos, null);
            return dis;
        } catch (Exception ex) {
            closeAll(dis, dos, conn);
        }
        return null;
    }

    /**
     * Reads a stream of unknown length in 1024-byte blocks: each full block is parked in a Vector
     * and a fresh one started, then the blocks and the partial last one are joined. For example,
     * 2500 bytes leave two full blocks and offset 452, giving an array of 2 * 1024 + 452. Returns
     * null on failure.
     */
    public static byte[] readAllBytes(String path) {
        byte[] data = null;
        try {
            InputStream in = openResource(path);

            try {
                int size = 1024;
                Vector blocks = new Vector();

                byte[] block = new byte[size];


                int bytes;
                int offset = bytes = 0;
                do {
                    offset += bytes;
                    // Checked before each read, so a block that has just filled is parked and the
                    // loop still reads once more to find the end; a 1024-byte resource ends with
                    // one block and offset 0.
                    if (offset == size) {
                        blocks.addElement(block);
                        block = new byte[size];
                        offset = 0;
                    }
                    bytes = in.read(block, offset, size - offset);
                }
                while (bytes > 0);


                int blockCount = blocks.size();
                data = new byte[size * blockCount + offset];

                for (int i = 0; i < blockCount; i++) {
                    System.arraycopy((byte[]) blocks.elementAt(i), 0, data, size * i, size);
                }


                if (offset > 0) {
                    System.arraycopy(block, 0, data, size * blockCount, offset);
                }
            } finally {

                in.close();
            }
        } catch (Exception ex) {

        }
        return data;
    }

    /**
     * Shares the cache entry rather than copying it. Slot 0 becomes the first registered font
     * whose type list contains typeId, or null if none does. registerSprite must have run at least
     * once.
     */
    public Sprite(int typeId, boolean mark) {
        this(1);

        Object result = null;


        for (int n = 0; n < spriteCache.size(); n++) {
            Object[] entry = (Object[]) spriteCache.elementAt(n);
            int[] spriteIndex = (int[]) entry[3];

            for (int i = 0; i < spriteIndex.length; i++) {
                if (spriteIndex[i] != typeId) {
                    continue;
                }

                result = entry;
                break;
            }


            if (result == null) {
                continue;
            }


            setSlot(0, entry);
            return;
        }


        setSlot(0, result);
        return;
    }

    /**
     * Adds a font to the cache unless an entry with the same first type id exists. The font
     * resource holds a skipped byte, line height, baseline, space width, signed letter spacing,
     * the UTF charset, and one unsigned width byte per character. Those widths are accumulated
     * into start offsets in table.
     */
    public static void registerSprite(int[] types, String key, String path) {
        if (spriteCache == null) {
            spriteCache = new Vector();
        }


        for (int i = 0; i < spriteCache.size(); i++) {
            Object[] orig = (Object[]) spriteCache.elementAt(i);
            int[] match = (int[]) orig[3];

            // Only the first id of each list is compared here, although lookups by the cache
            // constructor match any id in the list.
            if (match[0] == types[0]) {
                return;
            }
        }


        System.gc();
        Object[] temp = null;
        Image texture = loadImage(path);

        try {
            DataInputStream in = openStream(key);
            int lineHeight;
            int baseline;
            int spaceWidth;
            byte spacing;
            String charset;
            short[] table;
            short[] shifts;

            try {
                in.readUnsignedByte();
                lineHeight = in.readUnsignedByte();
                baseline = in.readUnsignedByte();
                spaceWidth = in.readUnsignedByte();
                spacing = in.readByte();
                charset = in.readUTF();
                table = new short[charset.length() + 1];
                // One tail entry per atlas row of lineHeight pixels; for example, a 64-pixel-high
                // atlas with 16-pixel lines has 4 rows.
                shifts = new short[texture.getHeight() / lineHeight];
                int maxWidth = texture.getWidth();
                int w = 1;


                // glyph offsets that cross the atlas width wrap to the next row
                for (; w < table.length; w++) {
                    table[w] = (short) (in.readUnsignedByte() + table[w - 1]);
                    // Example with a 100-wide atlas: a glyph starting at 95 with width 8 would end
                    // at 103. The 5 unused pixels go into shifts[0], and its start and end both
                    // move up by 5, to 100 and 108, which is column 0 of row 1. The previous
                    // glyph's stored end also becomes 100, which drawText corrects using shifts.
                    if (table[w] > maxWidth) {
                        short width = (short) (maxWidth - table[w - 1]);

                        // Index of the row being closed; for example, maxWidth 200 on a 100-wide
                        // atlas gives row 1.
                        int strip = (maxWidth - 1) / texture.getWidth();
                        shifts[strip] = width;
                        short overflow = width;

                        maxWidth += texture.getWidth();

                        table[w] += overflow;
                        table[w - 1] += overflow;
                    }
                }

            } finally {

                in.close();
            }


            temp = new Object[6];


            temp[5] = shifts;

            temp[0] = new int[]{lineHeight, baseline, spacing, spaceWidth};

            temp[1] = charset;

            temp[2] = table;

            temp[4] = texture;
        } catch (Exception ex) {

        }

        temp[3] = types;
        spriteCache.addElement(temp);
    }

    /**
     * Draws a frame's parts at x,y and returns bit flags: 1 if some part had its image, 2 if some
     * part's image was missing. With g null, it only computes the flags. A missing image is loaded
     * on demand from the name table, using the image-flags entry as the quality, and is stored
     * back into the Sprite array.
     */
    public int drawFrame(Graphics g, int index, int slot, int x, int y) {
        int result = 0;
        short[] shortTable = getShortTable();

        if ((index < 0) || (index >= getItemCount())) {
            return 0;
        }

        if (slot == -1) {
            slot = index;
        }

        int[] intTable = getIntTable();
        int frameBase = intTable[2] + (index * 7);
        int spriteId = shortTable[frameBase + 4];
        // A linked frame id other than -1 is drawn first, recursively, so it sits underneath this
        // frame's own parts.
        if (spriteId != -1) {
            result = result | drawFrame(g, spriteId, slot, x, y);
        }
        int partStart = shortTable[frameBase + 5];
        int partCount = shortTable[frameBase + 6];
        Sprite[] sprites = (Sprite[]) getSlot(4);
        String[] names = (String[]) getSlot(2);


        int modules = intTable[0];
        for (int f = 0; f < partCount; f++) {
            int base = partStart + (f * 4);
            int transform = shortTable[base + 3];
            int moduleBase = modules + (shortTable[base + 0] * 5);
            int cx = shortTable[moduleBase + 1];
            int cy = shortTable[moduleBase + 2];
            int cw = shortTable[moduleBase + 3];
            int ch = shortTable[moduleBase + 4];
            int image = shortTable[moduleBase + 0];


            // With palettes, images are grouped by palette column: image i in column c sits at i +
            // c * image count. For example, image 1 in column 2 with 3 images is at index 7. An
            // empty entry falls back to the uncoloured image at i.
            Sprite sprite = sprites[image + (intTable[10] * intTable[6])];
            if (sprite == null) {
                sprite = sprites[image];
            }

            // Lazy loading needs the name table, which loadSheet keeps only with keepNames or
            // dummy; a failed load leaves the part undrawn.
            if ((sprite == null) && (names != null)) {
                int quality = ((int[]) getSlot(3))[image];
                try {
                    sprite = sprites[image] = new Sprite(names[image], quality);
                } catch (Exception e) {
                }
            }


            result |= sprite != null ? 1 : 2;

            int dx = shortTable[base + 1] + x;
            int dy = shortTable[base + 2] + y;

            if ((g != null) && (sprite != null)) {
                g.drawRegion((Image) sprite.getSlot(0), cx, cy, cw, ch, transform, dx, dy, Graphics.LEFT | Graphics.TOP);
            }
        }

        return result;
    }


    /**
     * Walks the characters once, summing each glyph's width plus spacing. When g is given, it
     * draws each glyph by clipping to its cell and offsetting the whole atlas so the glyph's row
     * and column land at the pen. It returns the width with the trailing spacing removed; for
     * example, widths 5 and 6 with spacing 1 give 12. Anchor bit 0x80 adds an underline, and 0x100
     * a shadow under it.
     */
    private int drawText(Graphics g, char[] text, int start, int length, int x, int y, int anchor) {
        int spacing;
        boolean underline = (anchor & 0x80) != 0;
        boolean drawShadow = (anchor & 0x100) != 0;


        Object[] slot = (Object[]) slots[0];
        int[] metrics = (int[]) slot[0];
        spacing = metrics[2];
        int spaceWidth = metrics[3];
        String charset = (String) slot[1];
        short[] advances = (short[]) slot[2];
        int lineHeight = 0;
        // -385 is ~0x180, which clears the underline and shadow bits before anchoring.
        anchor &= -385;
        Image glyphAtlas = (Image) slot[4];
        int rowWidth = glyphAtlas.getWidth();
        int totalWidth = 0;

        int clipX = 0;
        int clipY = 0;
        int clipHeight = 0;
        int clipWidth = 0;
        if (g != null) {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipWidth = g.getClipWidth();
            clipHeight = g.getClipHeight();
            lineHeight = metrics[0];
            switch (anchor & 0x72) {
                case 2:
                    // Vertical centring takes the baseline, metrics[1].
                    y -= (lineHeight - getBaseline()) / 2 + getBaseline();
                    break;

                case 32:
                    y -= lineHeight;
                    break;

                case 64:
                    y -= getBaseline();
                    break;
            }

            int axis = 2;
            // HCENTER subtracts half the measured width and RIGHT all of it, through axis 1 or 2
            // over 2. The measuring call passes g null, so it draws nothing.
            switch (anchor & 13) {
                case 1:
                    axis = 1;
                    x -= (axis * drawText(null, text, start, length, x, y, anchor)) / 2;
                    break;

                case 8:
                    x -= (axis * drawText(null, text, start, length, x, y, anchor)) / 2;
                    break;

                default:
            }
        }


        int endIndex = start + length;
        for (int i = start; i < endIndex; i++) {
            char c = text[i];
            // A character absent from the charset advances by spaceWidth and draws nothing.
            int glyph = charset.indexOf(c, 0);
            int columnWidth = spaceWidth;

            if (glyph >= 0) {

                columnWidth = advances[glyph + 1];
                // When a glyph's stored end falls exactly on a row boundary, registerSprite's
                // wrapping may have added that row's unused tail. Subtracting the row's shift
                // restores the width; for example, end 100, tail 5 and start 87 give 8.
                if (columnWidth % rowWidth == 0) {
                    columnWidth -= ((short[]) slot[5])[(columnWidth - 1) / rowWidth];
                }
                columnWidth -= advances[glyph + 0];
                columnWidth &= 65535;
            }

            // A zero-width glyph is treated as a space: it takes spaceWidth and draws nothing.
            if (columnWidth != 0) {
                if ((g != null) && (glyph >= 0)) {
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    g.clipRect(x + totalWidth, y, columnWidth, lineHeight);
                    // The start offset modulo the row width gives the column, and the quotient
                    // gives the row. For example, start 130 in a 100-wide atlas draws the atlas 30
                    // pixels left and one line up.
                    g.drawImage(glyphAtlas, (x + totalWidth) - (advances[glyph + 0] % rowWidth), y - ((advances[glyph + 0] / rowWidth) * lineHeight), Graphics.LEFT | Graphics.TOP);
                }
            } else {
                columnWidth = spaceWidth;
            }

            totalWidth += columnWidth + spacing;
        }

        if (length > 0) {
            totalWidth -= spacing;
        }

        if (g != null) {
            // Restores the caller's clip, which the loop narrowed for each glyph.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            if (underline) {
                int color = g.getColor();
                if (drawShadow) {
                    g.setColor(color ^ 0xFFFFFF);
                    g.fillRect(x + 1, y + lineHeight + 1, totalWidth, 1);
                    g.setColor(color);
                }

                g.fillRect(x, y + lineHeight, totalWidth, 1);
            }
        }

        return totalWidth;
    }

    /**
     * Splits the comma-separated names, optionally loads each image, then parses the primary
     * resource into one short table. Modules take 5 shorts (image, x, y, width, height), frames 7
     * (x, y, width, height, linked frame, part start, part count), and parts 4 (module, dx, dy,
     * transform). Animations have a start and count pair each, followed by triples of frame,
     * duration and transform. Returns null when opening or parsing fails.
     */
    public static Sprite loadSheet(String primary, String names, int[] metrics, int[] mask, boolean dummy, boolean keepNames, int width) {
        Sprite result = null;
        DataInputStream in;
        int count;
        Sprite[] sheets;
        String[] nameTable;
        try {
            count = 0;
            if (names.length() != 0) {
                count = 1;
                int index = -1;
                // 44 is ','. n commas give n + 1 names, and an empty string gives none, with
                // sheets left null.
                while ((index = names.indexOf(44, index + 1)) != -1) {
                    count++;
                }
            }

            if (count == 0) {
                sheets = null;
            } else {
                sheets = new Sprite[count];
            }

            nameTable = new String[count];

            int lastIndex = 0;
            for (int n = 0; n < count; n++) {

                int end = names.indexOf(',', lastIndex);
                if (end == -1) {
                    end = names.length();
                }

                String value = names.substring(lastIndex, end).trim();
                lastIndex = end + 1;
                nameTable[n] = value;
                // Images are loaded up front only when width is -1 and dummy is false. Otherwise
                // the entries stay null, for the palette step or drawFrame to fill.
                if (!dummy) {
                    try {
                        if (width == -1) {
                            System.gc();
                            sheets[n] = new Sprite(value, 255);
                        }
                    } catch (Exception ex) {
                    }
                }
            }

            in = openStream(primary);
        } catch (Exception ex) {
            return null;
        }

        try {
            try {
                short[] shortTable = new short[readValue(in, 1)];
                // The flags word holds two-bit readValue types. Bits 0-1 cover the module count
                // and part modules; 2-3 module x,y; 4-5 module width and height; 6-7 the frame
                // count, linked frames and animation frames; 8-9 frame x,y; 10-11 frame width and
                // height; 12-13 part counts; 14-15 part dx,dy.
                short aBaseFrames = readValue(in, 1);
                int tableIndex = 0;
                readValue(in, 0);
                int[] imageFlags = null;
                if (count != 0) {
                    imageFlags = new int[count];
                }

                // field sizes packed two bits each
                int attrIndex = aBaseFrames >>> 6 & 3;
                int tileIndex = aBaseFrames >>> 2 & 3;
                int triIndex = aBaseFrames >>> 0 & 3;

                short tileCount = readValue(in, triIndex);
                short stripCount = readValue(in, attrIndex);
                int triCount = aBaseFrames >>> 4 & 3;
                int slotCount = in.readUnsignedShort();


                for (int t = 0; t < tileCount; t++) {
                    shortTable[tableIndex++] = readValue(in, 0);
                    shortTable[tableIndex++] = readValue(in, tileIndex);
                    shortTable[tableIndex++] = readValue(in, tileIndex);
                    shortTable[tableIndex++] = readValue(in, triCount);
                    shortTable[tableIndex++] = readValue(in, triCount);
                }

                // Parts are stored after all frame records, so they start at the end of the module
                // block plus 7 shorts per frame; each frame records where its own parts begin.
                int partIndex = tableIndex + (7 * stripCount);
                int relevantMask = aBaseFrames >>> 8 & 3;
                int bitsPerByte = aBaseFrames >>> 10 & 3;
                int bitsPerShort = aBaseFrames >>> 14 & 3;
                int bitsPerInt = aBaseFrames >>> 12 & 3;

                int frameIndex = tableIndex;
                for (int p = 0; p < stripCount; p++) {
                    short sub = readValue(in, bitsPerInt);

                    shortTable[frameIndex++] = readValue(in, relevantMask);
                    shortTable[frameIndex++] = readValue(in, relevantMask);
                    shortTable[frameIndex++] = readValue(in, bitsPerByte);
                    shortTable[frameIndex++] = readValue(in, bitsPerByte);
                    shortTable[frameIndex++] = readValue(in, attrIndex);
                    shortTable[frameIndex++] = (short) partIndex;
                    shortTable[frameIndex++] = sub;

                    for (int s = 0; s < sub; s++) {
                        int values = (shortTable[partIndex] = readValue(in, triIndex)) * 5;
                        partIndex++;

                        shortTable[partIndex++] = readValue(in, bitsPerShort);
                        shortTable[partIndex++] = readValue(in, bitsPerShort);
                        short transform = readValue(in, 0);
                        short extraIndex = shortTable[values];

                        // Collects, for each image, the OR of every raw transform value used with
                        // it; these are kept as the image flags only when keepNames or dummy is
                        // set.
                        if (imageFlags != null && extraIndex < count) {
                            imageFlags[extraIndex] |= transform;
                        }

                        shortTable[partIndex++] = (short) GameEngine.toTransform(transform);
                    }
                }

                int animIndex = partIndex;
                // Animation headers take 2 shorts each, so the frame triples begin right after all
                // of them.
                int pending = partIndex + 2 * slotCount;

                for (int aux = 0; aux < slotCount; aux++) {
                    short sub = readValue(in, 1);

                    shortTable[animIndex++] = (short) pending;
                    shortTable[animIndex++] = sub;

                    for (int x = 0; x < sub; x++) {
                        shortTable[pending++] = readValue(in, attrIndex);
                        shortTable[pending++] = readValue(in, 1);
                        shortTable[pending++] = (short) GameEngine.toTransform(readValue(in, 0));
                    }
                }

                int optional = 0;
                short pairCount = 0;
                short spanCount = 0;
                // A signed byte of 2 announces the palette block. It holds the palette count, the
                // columns per image, and an image-by-column grid of palette numbers plus one (0
                // for none). Each palette follows as a length byte and that many 16-bit colours.
                if (readValue(in, 2) == 2) {
                    spanCount = readValue(in, 2);
                    pairCount = readValue(in, 0);
                    byte[][] attrGrid = new byte[count][pairCount];

                    for (int row = 0; row < count; row++) {
                        for (int col = 0; col < pairCount; col++) {
                            attrGrid[row][col] = (byte) readValue(in, 2);
                        }
                    }

                    short[][] pairTable = new short[spanCount][];

                    for (int pair = 0; pair < spanCount; pair++) {
                        short entry = readValue(in, 0);

                        pairTable[pair] = new short[entry];

                        for (int i = 0; i < entry; i++) {
                            pairTable[pair][i] = readValue(in, 1);
                        }
                    }

                    if (!dummy) {
                        int fontsPerRow = attrGrid[0].length;
                        int sheetCount = sheets.length;
                        // The result holds the plain images first, then one block of image-count
                        // entries per column, filled only for columns whose bit is set in width.
                        // For example, width 5 builds columns 0 and 2, and width -1 builds all. An
                        // image given no recoloured version is loaded plainly into its base entry.
                        Sprite[] rows = new Sprite[sheetCount * fontsPerRow];

                        for (int c = 0; c < sheetCount; c++) {
                            rows[c] = sheets[c];
                        }

                        for (int i = 0; i < sheetCount; i++) {
                            boolean empty = true;


                            for (int f = 0; f < fontsPerRow; f++) {
                                if ((width & (1 << f)) == 0) {
                                    continue;
                                }


                                int id = attrGrid[i][f] - 1;

                                if (id < 0) {
                                    continue;
                                }

                                rows[(f * sheetCount) + i] = new Sprite(nameTable[i], pairTable[id]);
                                empty = false;
                            }

                            if (!empty) {
                                continue;
                            }

                            try {
                                rows[i] = new Sprite(nameTable[i], 255);
                            } catch (Exception e) {
                            }
                        }

                        sheets = rows;
                    }

                    optional = pending;
                }

                // Without keepNames or dummy, the names and flags are dropped, so drawFrame cannot
                // load a missing image later.
                if (!keepNames && !dummy) {
                    imageFlags = null;
                    nameTable = null;
                }

                result = new Sprite(shortTable, new int[]{0, tileCount, tableIndex, stripCount, partIndex, slotCount, count, optional, spanCount, pairCount, 0}, nameTable, imageFlags, sheets);
            } finally {

                in.close();
            }
        } catch (Exception ex) {

        }

        return result;
    }

    // Rebuilds the PLTE (and tRNS) chunk of the PNG from a 4-bit ARGB palette.
    public Sprite(String path, short[] map) {
        // Rewrites the loaded PNG bytes in place, starting at the length field four bytes before
        // the first occurrence of pngTags[1], then decodes the result into slot 0. Nothing after
        // that point is shifted, so the palette, and any alpha chunk written, must fit exactly
        // over the chunks already there.
        this(1);
        byte[] data = loadBytes(path);

        int start = -1;


        if (crcTable == null) {
            pngTags = new byte[][]{{73, 72, 68, 82}, {80, 76, 84, 69}, {116, 82, 78, 83}, {73, 68, 65, 84}, {73, 69, 78, 68}, {8, 3, 0, 0, 0}, {-119, 80, 78, 71, 13, 10, 26, 10}};

            crcTable = new int[256];


            // Builds the lookup for a reflected 32-bit CRC with eight shift-and-xor steps per byte
            // value; finishChecksum uses it.
            for (int i = 0; i < 256; i++) {
                int value = i;
                for (int b = 8; b > 0; b--) {
                    if ((value & 1) != 1) {
                        value = value >>> 1;
                        continue;
                    }

                    value = (value >>> 1) ^ -306674912;
                }


                crcTable[i] = value;
            }

        }


        for (int i = 0; i < data.length - 4; i++) {
            if ((pngTags[1][0] != data[i]) || (pngTags[1][1] != data[i + 1]) || (pngTags[1][2] != data[i + 2]) || (pngTags[1][3] != data[i + 3])) {
                continue;
            }

            start = i - 4;
            break;
        }


        bufferPos = start;

        pngBuffer = data;


        int i = 0;
        byte[] alpha = new byte[map.length];

        boolean used = false;


        writeChunk(1, map.length * 3);

        for (; i < map.length; i++) {
            short p = map[i];
            // Each 4-bit channel times 17 spreads over 0 to 255. For example, 0xF80C gives red
            // 136, green 0, blue 204 and alpha 255.
            pngBuffer[bufferPos++] = (byte) ((((p & 3840) >>> 8) * 17) & 255);
            pngBuffer[bufferPos++] = (byte) ((((p & 240) >>> 4) * 17) & 255);
            pngBuffer[bufferPos++] = (byte) ((((p & 15) >>> 0) * 17) & 255);
            alpha[i] = (byte) ((((p & 61440) >> 12) * 17) & 255);
            if (alpha[i] == 0) {
                continue;
            }
            used = true;
        }


        finishChecksum();


        // The alpha chunk is written only when some entry has a nonzero alpha nibble.
        if (!used) {
            alpha = null;
        }


        if (alpha != null) {
            writeChunk(2, alpha.length);
            System.arraycopy(alpha, 0, pngBuffer, bufferPos, alpha.length);
            bufferPos += alpha.length;
            finishChecksum();
        }

        // Dropping the table and buffer lets both be collected; the next recolouring rebuilds the
        // table.
        crcTable = null;
        byte[] png = pngBuffer;
        pngBuffer = null;

        Image color = Image.createImage(png, 0, png.length);


        setSlot(0, color);
    }


    /**
     * Runs one tick of an event and returns whether it has finished. The timer in state[3] grows
     * by delta only from the second call on, because state[4] becomes 1 at the end of the first
     * call; kinds that wait on the timer therefore see 0 on their first run. Many kinds chain a
     * follow-up through engine.addEvent, for example kind 0 to 1, 1 to 2, and 2 to 6.
     */
    public boolean updateState(GameEngine engine, int delta) {
        boolean complete = true;

        if (!isIdle()) {
            int timer = getTimer() + delta;
            ((int[]) getSlot(0))[3] = timer;
        }

        switch (getKind()) {
            case 0:
                // Finishes the level only when focused and the current step's city level is 0;
                // kind 1 is queued either way.
                GameScreen.restoreCommands();
                if (GameScreen.getInstance().hasFocus && GameScreen.getInstance().getCityLevel(GameScreen.getInstance().currentStep) == 0) {
                    engine.finishLevel();
                    engine.levelFinished = true;
                    engine.setState(15);
                    if (GameScreen.getInstance().soundEnabled) {
                        int currentLevel = GameScreen.getInstance().currentStep;
                        int mapId = 11 + GameScreen.getInstance().getCity(currentLevel);
                        GameScreen.getInstance().stopCurrentSound();
                        GameScreen.getInstance().playSound(mapId, 1);
                    }
                }

                engine.addEvent(newSprite(1));
                break;

            case 1:
                // Finishes the level at most once, guarded by levelFinished. It then goes to state
                // 12 with saved data reloaded when focused, otherwise to state 11. The dialog
                // appears only once, recorded through flag 1.
                GameScreen.restoreCommands();
                if (!engine.levelFinished) {
                    engine.finishLevel();
                    engine.levelFinished = true;
                }

                if (GameScreen.getInstance().hasFocus) {
                    GameScreen.getInstance().loadData();
                    GameScreen.getInstance().loadSavedLevel();


                    engine.setState(12);
                    if (GameScreen.getInstance().soundEnabled) {
                        GameScreen.getInstance().stopCurrentSound();
                        GameScreen.getInstance().playSound(10, 1);
                    }

                } else {
                    engine.setState(11);

                    if (GameScreen.getInstance().soundEnabled) {
                        GameScreen.getInstance().stopCurrentSound();
                        GameScreen.getInstance().playSound(10, 1);
                    }

                }

                if ((GameScreen.getInstance().hasFocus) && (GameScreen.getInstance().getSavedStep() < 7) && !(GameScreen.getInstance().testFlag(1))) {
                    engine.showDialog(16, 253, 252, null);
                    GameScreen.getInstance().setFlag(1);
                }
                engine.addEvent(newSprite(2));
                break;

            case 2:
                if (!engine.levelFinished) {
                    GameScreen.restoreCommands();
                    engine.finishLevel();
                    engine.levelFinished = true;
                }

                engine.addEvent(newSprite(6));
                // Cleared after queuing kind 6, so the next event that finishes a level runs its
                // guard again.
                engine.levelFinished = false;
                break;

            case 3: {
                engine.closeLevel();
                // The count is the next event kind and the step is the next level. A count of -1
                // ends at screen 4; 0 or 12 opens screen 10 at that level; any other kind sets
                // level and row, then queues that kind.
                int nextKind = getCount();
                int nextLevel = getStep();

                if (GameScreen.getInstance().hasFocus) {
                    if ((GameScreen.getInstance().currentStep == 26) || (GameScreen.getInstance().currentStep == 27)) {
                        if (GameScreen.getInstance().currentStep == 27) {
                            // On step 27, the best score held before the reload is restored if it
                            // was higher than the reloaded one.
                            int oldScore = GameScreen.getInstance().best;
                            GameScreen.getInstance().loadData();
                            for (int i = 0; i < 9; i++) {
                                GameScreen.getInstance().writeSlot(i, GameScreen.getInstance().slots[i][0]);
                            }

                            if (oldScore > GameScreen.getInstance().best) {
                                GameScreen.getInstance().best = oldScore;
                            }

                            GameScreen.getInstance().saveGame(-1);
                        }
                    } else {
                        GameScreen.getInstance().checkRound();
                        GameScreen.getInstance().saveGame(-1);
                    }
                }

                if (nextKind != -1) {
                    if ((nextKind == 0) || (nextKind == 12)) {
                        GameScreen.getInstance().currentStep = nextLevel;
                        GameScreen.getInstance().queueScreen(10);
                    } else {
                        GameScreen.getInstance().currentStep = nextLevel;
                        GameScreen.getInstance().levelRow = nextLevel;
                        GameScreen.getInstance().queueScreen(-1);
                        engine.addEvent(newSprite(nextKind));
                    }
                } else {
                    GameScreen.getInstance().stopCurrentSound();
                    engine.levelData = null;
                    GameScreen.getInstance().queueScreen(4);
                }

                break;
            }

            case 4: {
                // Moves a piece from cell source to cell target. Targets below 25 place it, also
                // clearing whatever cell the source had placed. Targets of 25 and above return it.
                // A piece value of 63 skips placing, and a placed cell of 63 makes the code clear
                // the source instead.
                int target = getCount();
                int source = getStep();
                int piece = engine.getPiece(source);
                if (target < 25) {
                    if (piece != 63) {
                        engine.setPiece(target, piece);

                        int placed = engine.getPlacedCell(source);
                        if (placed == 63) {
                            engine.clearPiece(source);
                        } else {
                            engine.setPiece(placed, 63);
                            engine.updateCell(placed);
                        }

                        engine.updateCell(target);
                        engine.placePiece(target, source);
                        engine.onPiecePlaced(piece);
                    }
                } else {
                    engine.onPieceReturned(piece);
                    engine.clearPiece(source);

                    int placed = engine.getPlacedCell(source);
                    if (placed != 63) {
                        engine.setPiece(placed, 63);
                        engine.placePiece(63, source);
                        engine.updateCell(placed);
                    }

                }

                // On step 26, the hint and left soft key follow whether the board is solved after
                // the move.
                if (GameScreen.getInstance().currentStep == 26) {
                    if ((target < 25) && (engine.isPieceCorrect(target))) {
                        engine.setHintVisible(false, 3);
                    }

                    if (engine.isSolved()) {
                        GameScreen.levelLeftSoftKey = GameScreen.getText(34);
                        if (engine.turn - 1 < GameEngine.tutorialSteps.length) {
                            engine.showHint(4, 0);
                        }
                    } else {
                        GameScreen.levelLeftSoftKey = null;
                        if (engine.getHint(4) != -1) {
                            engine.hideHint(4);
                        }
                    }
                }


                if (GameScreen.getInstance().soundEnabled) {
                    GameScreen.getInstance().stopCurrentSound();
                    GameScreen.getInstance().playSound(3, 1);
                }
                break;
            }

            case 5:
                if ((GameScreen.getInstance().currentStep == 26) && (engine.turn <= GameEngine.tutorialSteps.length)) {
                    engine.hideHint(4);
                    GameScreen.levelLeftSoftKey = null;
                }


                // gameOver is set once turn reaches maxTurns, and input stays off while the last
                // move is applied and checked.
                engine.activate(0);
                if (engine.turn >= engine.maxTurns) {
                    engine.gameOver = true;
                }


                engine.inputEnabled = false;
                engine.applyMove(engine.lastMove, false);
                engine.updateBoard();
                engine.checkBoard();
                break;

            case 6:
                // On the first call, with moves left, it begins a turn and returns false; with
                // none, it returns true, going to state 1 only if the game is over and unfocused.
                // Later calls return false until engine.isTurnOver, then show turn messages and
                // re-enable input.
                if (isIdle()) {
                    if (!engine.hasMoves()) {
                        if (engine.gameOver) {
                            engine.activate(0);
                            if (!GameScreen.getInstance().hasFocus) {
                                engine.setState(1);
                            }
                        }

                        break;
                    }

                    engine.beginTurn();
                    engine.resetTimer();
                    if (GameScreen.getInstance().soundEnabled) {
                        GameScreen.getInstance().stopCurrentSound();
                        GameScreen.getInstance().playSound(1, 1);
                    }

                    complete = false;
                    break;
                }


                if (engine.isTurnOver()) {

                    int level = GameScreen.getInstance().currentStep;
                    int tutorialTurn = engine.turn - 1;
                    // On step 26, tutorialTurn counts from 0, and the left soft key appears once
                    // the turn index reaches the number of tutorial steps.
                    if (level == 26) {
                        if (tutorialTurn >= GameEngine.tutorialSteps.length) {
                            GameScreen.levelLeftSoftKey = GameScreen.getText(34);
                        }

                        int cell = engine.getCurrentCell();
                        engine.showMessage(6, engine.toScreenX(GameEngine.cellColumn(cell)), engine.toScreenY(GameEngine.cellRow(cell)), 0, 3, GameEngine.getText(274));

                        if ((!engine.hasPiece(cell)) || (!engine.isPieceCorrect(cell)) || (tutorialTurn == 0)) {
                            engine.setHintVisible(false, 3);
                        }

                        if (tutorialTurn == 0) {
                            char[] caption = GameEngine.getText(285);

                            engine.showMessage(8, GameEngine.screenWidth / 2, GameEngine.hintY, 0, 5, caption);

                            engine.setHintVisible(false, 5);
                            engine.showMessage(5, engine.getHintX(), engine.getHintY(), 0, 2, GameEngine.getText(273));
                            engine.hintShown = true;
                        }
                    }

                    // Step 0 shows the button hints on the first two turns and a counter from the
                    // third, numbered tutorialTurn + 1.
                    if (level == 0) {
                        int[] bounds = new int[4];

                        if (tutorialTurn > 1) {
                            char[][] remaining = {Integer.toString(tutorialTurn + 1).toCharArray()};

                            char[][] wrapped = GameScreen.getInstance().wrapText(GameScreen.titleFont, GameEngine.getText(284), GameEngine.screenWidth << 1, remaining);

                            engine.showMessage(2, GameEngine.panelX + (GameEngine.panelWidth / 2), GameEngine.panelY, 4000, 0, wrapped[0]);
                        }

                        if (tutorialTurn == 1) {
                            GameScreen.currentScene.getFrameRect(5, bounds);
                            engine.showMessage(1, GameEngine.secondButtonX + (bounds[2] / 2), GameEngine.secondButtonY + bounds[3], 4000, 0, GameEngine.getText(276));
                        } else if (tutorialTurn == 0) {
                            GameScreen.currentScene.getFrameRect(4, bounds);
                            engine.showMessage(1, GameEngine.firstButtonX + (bounds[2] / 2), GameEngine.firstButtonY + bounds[3], 4000, 0, GameEngine.getText(275));
                        }
                    }

                    if (level == 26) {
                        if ((tutorialTurn > 0) && (tutorialTurn < GameEngine.tutorialSteps.length)) {
                            engine.nextTutorialStep();
                        } else if (tutorialTurn == GameEngine.tutorialSteps.length) {
                            engine.showDialog(16, 287, 288, null);
                        }
                    } else {
                        engine.setTurnState(0);
                    }

                    engine.turnStarted = true;


                    engine.inputEnabled = true;
                    break;
                }

                complete = false;
                break;


            // The first call activates channels 0 to 2 where allowed and starts the move, with
            // subtype 19 taking the special path. Later calls return true only once the timer
            // passes 200 (700 in slow mode) and the engine is not busy; the inner break skips
            // complete = false. Channels are then released, and the listed side and subtype pairs
            // end the game.
            case 7: {
                int subtype = getCount();
                if (!isIdle()) {


                    boolean tick = GameScreen.getInstance().isSlowMode();

                    if (((!tick && getTimer() > 200) || (tick && getTimer() > 700)) && !engine.isBusy()) {

                        for (int n = 0; n < 4; n++) {
                            if (n == 3) {
                                continue;
                            }
                            if (!engine.isActive(n)) {
                                continue;
                            }

                            engine.setActive(n, false);
                            engine.deactivate(n);
                        }


                        int global = engine.currentSide;
                        if (((global == 2) && (subtype == 7)) || ((global == 2) && (subtype == 8)) || ((global == 1) && (subtype == 9)) || ((global == 1) && (subtype == 10))) {
                            engine.inputEnabled = false;

                            if (GameScreen.getInstance().hasFocus) {
                                engine.gameOver = true;


                                boolean awarded = false;
                                // An award needs a step other than 26 or 27, and either the line
                                // target met or remaining at most 0, or, without a line target,
                                // completion with remaining at most 0.
                                if ((engine.gameOver) && (GameScreen.getInstance().currentStep != 26) && (GameScreen.getInstance().currentStep != 27)
                                        && (((GameScreen.getInstance().hasLineTarget()) && ((engine.remaining <= 0) || (engine.progress >= GameScreen.getInstance().getLineTarget())))
                                        || ((!GameScreen.getInstance().hasLineTarget()) && (engine.completed) && (engine.remaining <= 0)))) {
                                    awarded = engine.grantAward(4, 94);
                                    GameScreen.getInstance().setSlotFlag(4, GameScreen.getInstance().currentStep);
                                }

                                engine.endGame(engine.isWon() || awarded, true);
                            } else {
                                engine.setState(1);
                                if (GameScreen.getInstance().soundEnabled) {
                                    GameScreen.getInstance().stopCurrentSound();
                                    GameScreen.getInstance().playSound(5, 1);
                                }
                            }

                        }

                        break;
                    }
                } else {
                    for (int n = 0; n < 4; n++) {
                        if (n == 3) {
                            continue;
                        }
                        if (!engine.canActivate(n)) {
                            continue;
                        }


                        engine.setActive(n, true);
                        engine.activate(n);
                    }


                    if (subtype != 19) {
                        engine.playMove(subtype, getStep(), getTarget(), getCharBuffer());
                    } else {
                        engine.playSpecialMove(getStep(), getTarget());
                    }
                }

                complete = false;
                break;
            }

            // Applies the result on the first call only, then keeps returning false until the
            // timer exceeds 1000.
            case 8:
                if (isIdle()) {
                    int subtype = getCount();
                    int nextLevel = getStep();
                    engine.applyResult(subtype, nextLevel, getCharBuffer());
                    engine.selectPiece(nextLevel);
                    if (GameScreen.getInstance().hasFocus) {
                        engine.updateHints();
                    }


                    if (GameScreen.getInstance().soundEnabled) {
                        GameScreen.getInstance().stopCurrentSound();
                        GameScreen.getInstance().playSound(7, 1);
                    }
                    complete = true;
                }


                if (getTimer() <= 1000) {
                    complete = false;
                }
                break;

            // The count names the cell, -1 for none, and is also the value that picks the hint.
            // Each hint (10 and up, below 5, 5 to 9) shows at most once per engine, and only when
            // focused on step 0 or 1.
            case 9: {
                int subtype = getCount();
                if (subtype != -1) {
                    engine.setCellFlag(subtype, 524288, true, false);
                    engine.setCellFlag(subtype, 1024, true, true);
                    engine.refreshBoard();

                    if ((GameScreen.getInstance().hasFocus) && (GameScreen.getInstance().currentStep <= 1)) {
                        if (!engine.highHintShown) {
                            if (subtype >= 10) {
                                char[] caption = GameEngine.getText(278);

                                engine.showValueMessage(7, GameEngine.screenWidth / 2, GameEngine.hintY, 4000, 0, caption, subtype);
                                engine.highHintShown = true;
                            }
                        }

                        if (!engine.lowHintShown) {
                            if (subtype < 5) {
                                char[] caption = GameEngine.getText(279);

                                engine.showValueMessage(7, GameEngine.screenWidth / 2, GameEngine.hintY, 4000, 0, caption, subtype);
                                engine.lowHintShown = true;
                            }
                        }

                        if (!engine.midHintShown) {
                            if (subtype >= 5 && subtype < 10) {
                                char[] caption = GameEngine.getText(277);

                                engine.showValueMessage(7, GameEngine.screenWidth / 2, GameEngine.hintY, 4000, 0, caption, subtype);
                                engine.midHintShown = true;
                            }
                        }

                    }
                }


                if (GameScreen.getInstance().soundEnabled) {
                    GameScreen.getInstance().stopCurrentSound();
                    GameScreen.getInstance().playSound(4, 1);
                }
                complete = true;
                break;
            }

            // Needs both a key press and a positive timer, so it cannot finish on its first call,
            // where the timer is still 0.
            case 10: {
                int subtype = getCount();
                if (!(GameEngine.isKeyPressed()) || (getTimer() <= 0)) {
                    complete = false;
                } else {
                    if (subtype != -1) {
                        engine.setCellFlag(subtype, 524288, false, false);
                    }

                    engine.clearSelection();
                    engine.setMode(7);
                }
                break;
            }

            case 11: {
                int subtype = getCount();
                int complexAction = getStep();
                // The test reduces to timer <= 0 with a nonzero count: count 0 proceeds on the
                // first call, and any other count waits for the second. A nonzero step then picks
                // the next engine state. With a line target, the state is 14 when both the line
                // and score targets are unmet, else 13. Step 26 queues a kind-3 event that opens
                // screen 10 at level 0 or 27. Step 27 records the best score and goes to state 20.
                // Any other step gives 3 if remaining is positive, else 2. Steps 26 and 27 break
                // out before kind 6 is queued.
                if (((getTimer() <= 0) || (subtype == 0)) && (subtype != 0)) {
                    complete = false;
                } else {
                    if (complexAction != 0) {
                        int phase;
                        engine.stopTimer();
                        if (GameScreen.getInstance().hasLineTarget()) {
                            if ((engine.progress < GameScreen.getInstance().getLineTarget()) && (engine.getTotalScore() < GameScreen.getInstance().getLevelTarget())) {
                                phase = 14;
                            } else {
                                phase = 13;
                            }
                        } else {
                            int level = GameScreen.getInstance().currentStep;
                            if (level == 26) {
                                engine.showDialog(16, 291, 292, null);

                                Sprite out = newSprite(3);
                                if (GameScreen.getInstance().quickGameCity == -1) {
                                    out.setCount(0);
                                    phase = 0;
                                } else {
                                    out.setCount(12);
                                    phase = 27;
                                }
                                out.setPhase(phase);
                                engine.addEvent(out);
                                break;
                            }

                            if (level == 27) {
                                int temp = engine.getTotalScore();
                                if (GameScreen.getInstance().best < temp) {
                                    GameScreen.getInstance().best = temp;
                                    engine.newBestScore = true;
                                }

                                engine.setState(20);
                                if (GameScreen.getInstance().soundEnabled) {
                                    GameScreen.getInstance().stopCurrentSound();
                                    GameScreen.getInstance().playSound(5, 1);
                                }
                                break;
                            }

                            engine.stopTimer();
                            if (engine.remaining > 0) {
                                phase = 3;
                            } else {
                                phase = 2;
                            }
                        }

                        engine.setState(phase);
                    }
                    if (!engine.gameOver) {
                        engine.addEvent(newSprite(6));
                    }
                }
                break;
            }

            case 12:
                // Always finishes the level and queues kind 2, showing closing dialogs on steps 26
                // and 27.
                GameScreen.restoreCommands();
                engine.finishLevel();
                engine.levelFinished = true;
                if (GameScreen.getInstance().currentStep == 26) {
                    engine.showDialog(16, 290, 289, null);
                }

                if (GameScreen.getInstance().currentStep == 27) {
                    engine.showDialog(16, 293, 294, null);
                }

                engine.addEvent(newSprite(2));
                if (GameScreen.getInstance().soundEnabled) {
                    GameScreen.getInstance().stopCurrentSound();
                    GameScreen.getInstance().playSound(10, 1);
                }
                break;
        }

        // the first update has run
        if (isIdle()) {
            ((int[]) getSlot(0))[4] = 1;
        }

        return complete;
    }

    private void setFlag(boolean value) {
        ((int[]) getSlot(0))[2] = value ? 1 : 0;
    }

    /**
     * Jumps a text list to a page and puts the cursor on that page's first row, except in mode -3,
     * where state[7] is a row cursor left as it is.
     */
    public void setFrameIndex(int index) {
        int[] state = (int[]) getSlot(0);

        state[2] = index;
        if (state[1] != -3) {
            state[7] = sumFrameLengths(state[2]);
        }
    }

    /**
     * Modes -8 and -9 stop at page 0. Mode -3 moves state[7] to one less than the page index, not
     * below 0, and leaves the page unchanged. Other modes wrap from page 0 to the last page; for
     * example, three pages of 4, 3 and 5 rows at page 0 go to page 2 with cursor 7.
     */
    public void prevFrame() {
        char[][][] frames = getFrames();
        int[] state = (int[]) getSlot(0);
        int index = state[2];
        int cursor = index;
        int mode = state[1];

        if ((mode == -8) || (mode == -9)) {
            state[2] = Math.max(index - 1, 0);
            cursor = sumFrameLengths(state[2]);
        } else if (state[1] != -3) {
            if (index - 1 < 0) {
                index = frames.length;
            }
            state[2] = index - 1;
            cursor = sumFrameLengths(state[2]);
        } else {
            cursor = Math.max(0, index - 1);
        }


        state[7] = cursor;
    }

    /**
     * Mirror of prevFrame. Modes -8 and -9 stop at the page count minus the limit in state[9].
     * Mode -3 moves the cursor to the page index plus one, capped at the last row. Other modes
     * wrap from the last page to page 0 with cursor 0.
     */
    public void nextFrame() {
        char[][][] frames = getFrames();
        int[] state = (int[]) getSlot(0);
        int index = state[2];
        int cursor = index;
        int mode = state[1];

        if ((mode == -8) || (mode == -9)) {
            int base = state[9];

            state[2] = Math.min(index + 1, frames.length - base);
            cursor = sumFrameLengths(state[2]);
        } else if (state[1] != -3) {
            index = index + 1 >= frames.length ? 0 : index + 1;
            state[2] = index;
            cursor = sumFrameLengths(state[2]);
        } else {
            cursor = Math.min(getFrameTotal() - 1, index + 1);
        }


        state[7] = cursor;
    }

}
