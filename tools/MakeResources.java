import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Remakes the game's resources in src/main/resources: the three paks, the texts, the language
 * list, the splash picture and the sounds. Pictures are blank placeholders and sounds are silent;
 * the two fonts are drawn from DejaVu Sans. Run from the project root:
 * java tools/MakeResources.java
 */
public class MakeResources {
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        // The path is relative, so the output lands in the right place only when run from the
        // project root.
        OUT.mkdirs();
        // Entries are found by position in the pak, so inserting or removing one shifts every
        // later index.
        List<byte[]> pak0 = new ArrayList<>();
        pak0.add(sheet(frames(9, 36, 30), 1, 0, false));           // #0 gridIcons
        pak0.add(png(36, 30));
        pak0.add(sheet(arrowFrames(), 1, 0, false));               // #2 arrowIcons
        pak0.add(png(16, 16));
        pak0.add(sheet(badgeFrames(), 1, 0, false));               // #4 bannerSkin, the badges
        pak0.add(badges());
        pak0.add(sheet(confirmFrames(), 6, 0, false));             // #6 confirmMenu
        // The filler PNGs bring pak0 to 13 entries, numbered 0 to 12.
        for (int i = 7; i <= 12; i++) {
            pak0.add(png(24, 16));
        }
        write("0.pak", pak(pak0));

        List<byte[]> pak1 = new ArrayList<>();
        pak1.add(sheet(frames(64, 12, 16), 2, 1, false));          // #0 mainMenu, the card icons
        pak1.add(png(12, 16));
        pak1.add(png(12, 16));
        pak1.add(sheet(frames(64, 12, 16), 1, 1, true));           // #3 hintFont
        pak1.add(png(12, 16));
        pak1.add(sheet(frames(64, 12, 16), 1, 1, false));          // #5 cursorSkin
        pak1.add(png(12, 16));
        pak1.add(sheet(frames(64, 24, 16), 3, 1, false));          // #7 currentScene
        // The filler PNGs bring pak1 to 11 entries, numbered 0 to 10.
        for (int i = 8; i <= 10; i++) {
            pak1.add(png(24, 16));
        }
        write("1.pak", pak(pak1));

        List<byte[]> pak2 = new ArrayList<>();
        pak2.add(png(64, 32));                                      // #0 logo
        pak2.add(png(176, 208));                                    // #1 title background
        pak2.add(tables());                                         // #2 data tables
        byte[][] title = font(new Font("DejaVu Sans", Font.BOLD, 12), 14, 11);
        pak2.add(title[0]);                                         // #3 font 72 metrics
        pak2.add(title[1]);                                         // #4 font 72 atlas
        byte[][] small = font(new Font("DejaVu Sans", Font.PLAIN, 10), 12, 9);
        pak2.add(small[0]);                                         // #5 font 8 metrics
        pak2.add(small[1]);                                         // #6 font 8 atlas
        for (int i = 7; i <= 10; i++) {
            pak2.add(midi());
        }
        write("2.pak", pak(pak2));

        write("splash.png", png(176, 208));
        String[] sounds = { "tablewin", "tableloss", "reward", "menusel", "fireball", "table",
            "themereggae", "themelasvegas", "themelondon", "themebeijing", "thememontecarlo" };
        for (String s : sounds) {
            write(s + ".mid", midi());
        }
        ByteArrayOutputStream langs = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(langs);
        String[][] languages = { { "English", "en" }, { "Deutsch", "de" } };
        // This counts strings, not languages: two strings per language, so 4 here.
        d.writeShort(languages.length * 2);
        for (String[] l : languages) {
            d.writeUTF(l[0]);
            d.writeUTF(l[1]);
        }
        write("langs.utf8", langs.toByteArray());
        for (String[] l : languages) {
            write("text_" + l[1] + ".utf8", texts(new File("tools/text_" + l[1] + ".txt")));
        }
    }

    static void write(String name, byte[] data) throws IOException {
        // An existing file of the same name is overwritten.
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(data);
        }
    }

    /** A fully transparent PNG. */
    static byte[] png(int w, int h) throws IOException {
        return encode(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB));
    }

    static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Records of u32 length and data, one after another. */
    static byte[] pak(List<byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        for (byte[] e : entries) {
            // The length is a big-endian u32, as DataOutputStream writes it.
            d.writeInt(e.length);
            d.write(e);
        }
        return out.toByteArray();
    }

    static int[][] frames(int count, int w, int h) {
        int[][] f = new int[count][];
        for (int i = 0; i < count; i++) {
            f[i] = new int[] { w, h };
        }
        return f;
    }

    // The badge sheet: frame 0 (no badge) and frames 1-3 (the three badges) side by side, each
    // raised by half its height, as the game draws them at a row's vertical centre.
    static int[][] badgeFrames() {
        int[][] f = new int[4][];
        for (int i = 0; i < 4; i++) {
            // The x offset i*10 selects the i-th 10-pixel column of the 40-pixel badge picture. A
            // dy of -5 is half the 10-pixel height.
            f[i] = new int[] { 10, 10, i * 10, -5 };
        }
        return f;
    }

    /** The badges: frame 0 blank, frames 1-3 one flat colour each. */
    static byte[] badges() throws IOException {
        // Column 0 is left transparent for frame 0.
        BufferedImage image = new BufferedImage(40, 10, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        Color[] colours = { new Color(0xCD7F32), new Color(0xC0C0C0), new Color(0xFFD700) };
        for (int i = 0; i < 3; i++) {
            g.setColor(colours[i]);
            g.fillRect(10 + i * 10, 0, 10, 10);
        }
        g.dispose();
        return encode(image);
    }

    // 0 centre mark, 1-4 soft-key corners (1 gives the soft-key bar height), 5-6 top corners,
    // 7-8 up and down arrows, 9-10 left and right arrows.
    static int[][] arrowFrames() {
        return new int[][] { { 16, 16 }, { 6, 14 }, { 6, 14 }, { 6, 14 }, { 6, 14 }, { 8, 8 }, { 8, 8 },
            { 9, 5 }, { 9, 5 }, { 5, 9 }, { 5, 9 } };
    }

    // 0-3 spare, 4 the lock (raised by half its height, drawn at a row's vertical centre), 5-9
    // the city page headers (5 gives the header height).
    static int[][] confirmFrames() {
        int[][] f = frames(10, 10, 10);
        // This is the 8×10 lock, raised by 5, half its height.
        f[4] = new int[] { 8, 10, 0, -5 };
        for (int i = 5; i < 10; i++) {
            f[i] = new int[] { 24, 16 };
        }
        return f;
    }

    /**
     * A sprite sheet as Sprite.loadSheet reads it, every field a signed short: one module of the
     * frame's size per frame from image 0 (at x 0, or at the frame's third value), one part per frame
     * (at y 0, or at the frame's fourth value), animations of one frame each, and
     * for a palette sheet the smallest palette section (no palettes, one variant slot per image).
     */
    static byte[] sheet(int[][] frames, int images, int anims, boolean palette) throws IOException {
        int m = frames.length;
        int f = frames.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // This header value is computed from the counts, not from the bytes written below. For the
        // nine grid frames with no animations it is 5·9 + 11·9 = 144.
        d.writeShort(5 * m + 7 * f + 4 * f + 2 * anims + 3 * anims);
        // This writes 0xFFFF, which a reader of signed shorts sees as -1.
        d.writeShort(0xFFFF);
        d.writeByte(0);
        d.writeShort(m);
        d.writeShort(f);
        d.writeShort(anims);
        for (int[] fr : frames) {
            d.writeByte(0);
            d.writeShort(fr.length > 2 ? fr[2] : 0);
            d.writeShort(0);
            d.writeShort(fr[0]);
            d.writeShort(fr[1]);
        }
        // Frame i's one part points at module i with the same dy as its bounding box. This keeps
        // the box and the drawn part aligned.
        for (int i = 0; i < f; i++) {
            int dy = frames[i].length > 3 ? frames[i][3] : 0;
            d.writeShort(1);
            d.writeShort(0);
            d.writeShort(dy);
            d.writeShort(frames[i][0]);
            d.writeShort(frames[i][1]);
            d.writeShort(-1);
            d.writeShort(i);
            d.writeShort(0);
            d.writeShort(dy);
            d.writeByte(0);
        }
        // Animation a shows frame a, so anims must not exceed frames.length.
        for (int a = 0; a < anims; a++) {
            d.writeShort(1);
            d.writeShort(a);
            d.writeShort(100);
            d.writeByte(0);
        }
        // The images count only affects a palette sheet, where it sets how many variant bytes are
        // written.
        if (palette) {
            d.writeByte(2);
            d.writeByte(0);
            d.writeByte(1);
            for (int i = 0; i < images; i++) {
                d.writeByte(0);
            }
        } else {
            d.writeByte(0);
        }
        return out.toByteArray();
    }

    /**
     * A bitmap font of the printable ASCII characters and the card suits, drawn white on one strip of height
     * lineHeight, at the given baseline: metrics (line height, the blank rows above the ink, which the
     * game's vertical centring takes, default advance, spacing, charset, widths) and the atlas PNG.
     */
    static byte[][] font(Font font, int lineHeight, int baseline) throws IOException {
        StringBuilder charset = new StringBuilder();
        for (char c = 32; c < 127; c++) {
            charset.append(c);
        }
        // The card suits: spades, hearts, diamonds, clubs.
        charset.append("\u2660\u2665\u2666\u2663");
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int[] widths = new int[charset.length()];
        int total = 0;
        for (int i = 0; i < widths.length; i++) {
            widths[i] = fm.charWidth(charset.charAt(i));
            total += widths[i];
        }
        // The atlas is exactly as wide as the sum of the advances, with glyphs packed left to
        // right in charset order.
        BufferedImage atlas = new BufferedImage(total, lineHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = atlas.createGraphics();
        g.setFont(font);
        g.setColor(Color.WHITE);
        int x = 0;
        for (int i = 0; i < widths.length; i++) {
            // A glyph's overhang (the hook of 'f') is kept out of the next glyph's cell.
            g.setClip(x, 0, widths[i], lineHeight);
            g.drawString(String.valueOf(charset.charAt(i)), x, baseline);
            x += widths[i];
        }
        g.dispose();
        int top = 0;
        while (top < lineHeight && blankRow(atlas, top)) {
            top++;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeByte(0);
        d.writeByte(lineHeight);
        // This is the number of transparent rows above the topmost ink. It equals lineHeight if
        // nothing was drawn.
        d.writeByte(top);
        // The default advance is the width of the space, the first character.
        d.writeByte(widths[0]);
        d.writeByte(0);
        d.writeUTF(charset.toString());
        // Widths are written as single bytes, so each must stay under 256.
        for (int w : widths) {
            d.writeByte(w);
        }
        return new byte[][] { out.toByteArray(), encode(atlas) };
    }

    static boolean blankRow(BufferedImage image, int y) {
        for (int x = 0; x < image.getWidth(); x++) {
            // Only the alpha byte is tested, so a transparent pixel of any colour counts as blank.
            if ((image.getRGB(x, y) >>> 24) != 0) {
                return false;
            }
        }
        return true;
    }

    /** The smallest standard MIDI file: one empty track. */
    static byte[] midi() {
        // The header chunk gives length 6, format 0, one track, and 0x60 = 96 ticks per quarter
        // note. The track holds only the 4-byte end-of-track event at delta 0.
        int[] b = { 0x4D, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
            0x4D, 0x54, 0x72, 0x6B, 0, 0, 0, 4, 0, 0xFF, 0x2F, 0 };
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            out[i] = (byte) b[i];
        }
        return out;
    }

    /** The text file: three sections of global line numbers, then one UTF line per id. */
    static byte[] texts(File source) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String l : Files.readAllLines(source.toPath(), StandardCharsets.UTF_8)) {
            if (l.startsWith("#") || l.isEmpty()) {
                continue;
            }
            // A line with no space fails here, because substring gets an index of -1.
            int space = l.indexOf(' ');
            // Ids must count up from 0 with no gaps, since the id is the position in the output.
            if (Integer.parseInt(l.substring(0, space)) != lines.size()) {
                throw new IOException("text ids out of order at " + l);
            }
            // A literal backslash-n in the source becomes a real newline.
            lines.add(l.substring(space + 1).replace("\\n", "\n"));
        }
        // This requires at least 209 text lines. Otherwise the section bounds run backwards.
        int[] sections = { 0, 116, 209, lines.size() };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeShort(3);
        for (int s = 0; s < 3; s++) {
            d.writeInt(sections[s]);
            d.writeInt(sections[s + 1]);
        }
        for (String l : lines) {
            d.writeUTF(l);
        }
        return out.toByteArray();
    }

    /**
     * The data tables of "?22?", each a short count and its elements: hand points in hundreds, three unused
     * tables, the rank thresholds of the nine hands, the 14 level values of each of the 28
     * levels, three unused tables, and two tables of five example cards for each hand.
     */
    static byte[] tables() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        int[] points = { 0, 2, 5, 10, 15, 20, 25, 50, 75, 100 };
        // Points are written as bytes, so each must fit in one byte.
        array(d, 0, points);
        array(d, 0, new int[0]);
        array(d, 0, new int[0]);
        array(d, 2, new int[0]);
        // There are nine hands with six thresholds each: 0, 1, 5, 10, 25, 50, repeated. For
        // example, hand 1 takes entries 6 to 11.
        int[] ranks = new int[54];
        int[] steps = { 0, 1, 5, 10, 25, 50 };
        for (int i = 0; i < 54; i++) {
            ranks[i] = steps[i % 6];
        }
        array(d, 1, ranks);
        // Per level: 0 has targets (none), 1 the score to reach (negative: in hundreds), 2 the
        // turns, 3 the cards dealt a turn, 13 the score in thousands that the finishing cheat
        // sets. Levels 25 to 27 (free game, tutorial, quick game) have no score to reach; the
        // tutorial has three turns.
        int[] levels = new int[28 * 14];
        for (int level = 0; level < 28; level++) {
            // Level 0 needs -8 (800 points), and each later level needs 200 more, up to -56 at
            // level 24.
            levels[level * 14 + 1] = level < 25 ? -(8 + 2 * level) : 0;
            levels[level * 14 + 2] = level == 26 ? 3 : 5;
            levels[level * 14 + 3] = 5;
            levels[level * 14 + 13] = 10;
        }
        array(d, 1, levels);
        array(d, 2, new int[0]);
        array(d, 2, new int[0]);
        array(d, 2, new int[0]);
        // The same 45 cards go out twice, first as bytes and then as shorts. As bytes they fit,
        // since the highest id is 51.
        array(d, 0, exampleHands());
        array(d, 1, exampleHands());
        return out.toByteArray();
    }

    // Card id = rank * 4 + suit, rank 0 = two ... 12 = ace, suit 0..3.
    static int[] exampleHands() {
        int[][] hands = {
            { 0, 1, 20, 29, 42 }, { 0, 1, 20, 21, 42 }, { 0, 1, 2, 29, 42 }, { 12, 17, 22, 27, 28 },
            { 1, 9, 21, 33, 45 }, { 0, 1, 2, 20, 21 }, { 0, 1, 2, 3, 42 }, { 12, 16, 20, 24, 28 },
            { 32, 36, 40, 44, 48 } };
        int[] out = new int[45];
        for (int i = 0; i < 45; i++) {
            out[i] = hands[i / 5][i % 5];
        }
        return out;
    }

    /**
     * Width 0 writes bytes, 1 writes shorts, and any other value writes ints.
     */
    static void array(DataOutputStream d, int width, int[] values) throws IOException {
        d.writeShort(values.length);
        for (int v : values) {
            if (width == 0) {
                d.writeByte(v);
            } else if (width == 1) {
                d.writeShort(v);
            } else {
                d.writeInt(v);
            }
        }
    }
}
