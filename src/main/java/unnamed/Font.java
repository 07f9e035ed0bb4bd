package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's platform layer: bitmap fonts and text drawing on the current GfxPainter, text by id,
 * languages, hardware profiles, images and the record store.
 *
 * A font is a glyph image and a metrics block: u8 glyph height, u8 line gap, u8 first character,
 * u8 glyph count, then one u8 width per glyph; the glyphs stand side by side in one row of the
 * image. Text is data block 200 + language, UTF-8, one entry a line, the line number being the id;
 * '|' inside an entry breaks the line. Block 199 lists the languages, one a line. The hardware
 * list "/hdr" is UTF-8, one profile a line. Lines of the lists hold tab-separated fields.
 */
public final class Font {
    public static MIDlet midlet;

    private static GfxPainter painter;
    private static Font font;
    private static int lineAdjust;

    private static String[] languages;
    private static String[] texts;
    private static int language;

    private static String[] hardware = new String[0];
    private static int hardwareIndex;

    private ImageCanvas glyphs;
    private int glyphHeight;
    private int lineGap;
    private int firstChar;
    private int[] glyphX;
    private byte[] glyphWidth;

    public static void register(MIDlet appMidlet) {
        midlet = appMidlet;
    }

    public static GfxPainter createScreen() {
        return new GfxPainter();
    }

    /**
     * Text is drawn on this painter from now on.
     */
    public static void setGraphics(GfxPainter g) {
        painter = g;
    }

    public static Font createFont(ImageCanvas glyphImage, byte[] metrics) {
        Font newFont = new Font();
        newFont.glyphs = glyphImage;
        // The & 0xff reads the metric bytes unsigned, so widths and counts go up to 255.
        newFont.glyphHeight = metrics[0] & 0xff;
        newFont.lineGap = metrics[1] & 0xff;
        newFont.firstChar = metrics[2] & 0xff;
        int count = metrics[3] & 0xff;
        newFont.glyphWidth = new byte[count];
        newFont.glyphX = new int[count];
        for (int i = 0, x = 0; i < count; i++) {
            // Each glyph starts where the one before ends: widths 3, 5, 4 give x 0, 3, 8.
            newFont.glyphWidth[i] = metrics[4 + i];
            newFont.glyphX[i] = x;
            x += metrics[4 + i] & 0xff;
        }
        return newFont;
    }

    /**
     * The font that text is measured and drawn in, one that createFont made.
     */
    public static void setFont(Object fontObject) {
        // Any object but a Font throws ClassCastException here.
        font = (Font) fontObject;
    }

    /**
     * Moves the lines of the following text closer (negative) or apart.
     */
    public static void setTextAlign(int adjust) {
        lineAdjust = adjust;
    }

    public static int lineHeight() {
        // Height 10, gap 2 and adjust -1 give 11 pixels a line.
        return font.glyphHeight + font.lineGap + lineAdjust;
    }

    private static int charWidth(char c) {
        int glyph = c - font.firstChar;
        // A character outside the font measures 0 and draws nothing.
        return glyph >= 0 && glyph < font.glyphWidth.length ? font.glyphWidth[glyph] & 0xff : 0;
    }

    private static int width(TextBuffer text, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            w += charWidth(text.charAt(i));
        }
        return w;
    }

    public static int stringWidth(TextBuffer text) {
        return width(text, 0, text.length());
    }

    /**
     * Breaks the text into lines at the separator and before a word that would pass the width.
     * The table gets the line count in slot 0 and the end of line n in slot n; the next line starts
     * there, after the separator or space that ended it. A null table is allocated.
     */
    public static short[] wrap(TextBuffer text, short[] lines, int maxWidth, short separator) {
        int length = text.length();
        if (lines == null) {
            // Each character ends at most one line and the text end adds one more, so slot 0 plus
            // length + 1 ends fit.
            lines = new short[length + 2];
        }
        int count = 0;
        int start = 0;
        int lastSpace = -1;
        int w = 0;
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == separator) {
                lines[++count] = (short) i;
                start = i + 1;
                lastSpace = -1;
                w = 0;
                continue;
            }
            if (c == ' ') {
                lastSpace = i;
            }
            w += charWidth(c);
            // The first character of a line never breaks it, so a glyph wider than maxWidth gets a
            // line of its own.
            if (w > maxWidth && i > start) {
                // The line breaks at its last space, whose character is dropped; without one it
                // breaks before the current character.
                int end = lastSpace > start ? lastSpace : i;
                lines[++count] = (short) end;
                start = end == lastSpace ? end + 1 : end;
                lastSpace = -1;
                // Width of the characters carried over: with widths of 1 and maxWidth 4, "ab cd"
                // breaks at 2 and the new line starts at 3 with width 2, giving 2, 2, 5.
                w = width(text, start, i + 1);
            }
        }
        // The text end closes the last line; an empty text gives one empty line, 1, 0.
        lines[++count] = (short) length;
        lines[0] = (short) count;
        return lines;
    }

    /**
     * Draws lines first to first + count - 1 (1-based) of a wrapped text; the anchor places the
     * block as a whole and each line within it horizontally.
     */
    public static void drawLines(TextBuffer text, short[] lines, int first, int count, int x, int y, int anchor) {
        int height = lineHeight();
        // Graphics.VCENTER (2) centres the block on y, BOTTOM (32) puts its bottom there.
        if ((anchor & 2) != 0) {
            y -= count * height >> 1;
        } else if ((anchor & 32) != 0) {
            y -= count * height;
        }
        // Stops at the last line in the table even when count asks for more.
        for (int lineNumber = first; lineNumber < first + count && lineNumber <= lines[0]; lineNumber++) {
            int start = lineNumber == 1 ? 0 : lines[lineNumber - 1];
            // Skips the space or '|' that ended the previous line; only those two characters are
            // skipped, whatever separator wrap was given.
            if (lineNumber > 1 && start < text.length() && (text.charAt(start) == ' ' || text.charAt(start) == '|')) {
                start++;
            }
            drawRange(text, start, lines[lineNumber], x, y, anchor);
            y += height;
        }
    }

    public static void drawText(TextBuffer text, int x, int y, int anchor) {
        if ((anchor & 2) != 0) {
            y -= lineHeight() >> 1;
        } else if ((anchor & 32) != 0) {
            y -= lineHeight();
        }
        drawRange(text, 0, text.length(), x, y, anchor);
    }

    private static void drawRange(TextBuffer text, int start, int end, int x, int y, int anchor) {
        if ((anchor & 1) != 0) {
            x -= width(text, start, end) >> 1;
        } else if ((anchor & 8) != 0) {
            x -= width(text, start, end);
        }
        for (int i = start; i < end; i++) {
            int glyph = text.charAt(i) - font.firstChar;
            if (glyph >= 0 && glyph < font.glyphWidth.length) {
                int w = font.glyphWidth[glyph] & 0xff;
                if (w > 0) {
                    // Copies the glyph's column from the glyph row, TOP | LEFT (20) at the pen.
                    painter.drawRegion(font.glyphs, font.glyphX[glyph], 0, w, font.glyphHeight, 0, x, y, 20);
                }
                x += w;
            }
        }
    }

    /**
     * The lines of UTF-8 text that ends at the first zero byte, without their line ends.
     */
    static String[] readLines(byte[] data) {
        if (data == null) {
            return new String[0];
        }
        int end = 0;
        // The text ends at the first zero byte or at the array end.
        while (end < data.length && data[end] != 0) {
            end++;
        }
        String all;
        try {
            all = new String(data, 0, end, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding when UTF-8 is not supported.
            all = new String(data, 0, end);
        }
        java.util.Vector<String> lines = new java.util.Vector<String>();
        int from = 0;
        while (from < all.length()) {
            int to = all.indexOf('\n', from);
            if (to < 0) {
                to = all.length();
            }
            String line = all.substring(from, to);
            // Drops the '\r' of CRLF ends. A final '\n' adds no empty line; "a\n\nb" gives "a",
            // "", "b".
            lines.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
            from = to + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static TextBuffer field(String[] lines, int index, int field, TextBuffer buf) {
        if (buf == null) {
            buf = new TextBuffer("");
        }
        // The buffer given is cleared and reused, so the caller's contents are lost.
        buf.clear();
        if (index >= 0 && index < lines.length) {
            String line = lines[index];
            int from = 0;
            // Field n starts after the nth tab: field 1 of "x\ty\tz" is "y". With too few tabs the
            // buffer stays empty.
            for (int fieldsSkipped = 0; fieldsSkipped < field && from >= 0; fieldsSkipped++) {
                from = line.indexOf('\t', from);
                from = from < 0 ? -1 : from + 1;
            }
            if (from >= 0) {
                int to = line.indexOf('\t', from);
                buf.append(line.substring(from, to < 0 ? line.length() : to));
            }
        }
        return buf;
    }

    /**
     * Text number id of the current language, into buf (a new buffer when buf is null).
     */
    public static TextBuffer getText(int id, TextBuffer buf) {
        if (texts == null) {
            // The current language, 0 at first, loads on first use.
            setLanguage(language);
        }
        return field(texts, id, 0, buf);
    }

    public static void setLanguage(int languageIndex) {
        // The language list is read again on every call.
        languages = readLines(DataReader.loadData(199));
        GameState.languageCount = languages.length;
        texts = readLines(DataReader.loadData(200 + languageIndex));
        language = languageIndex;
    }

    public static int currentLanguage() {
        return language;
    }

    /**
     * A field of language languageIndex's entry in the language list: 0 is its name.
     */
    public static TextBuffer getEntry(int languageIndex, int field, TextBuffer buf) {
        if (languages == null) {
            setLanguage(language);
        }
        return field(languages, languageIndex, field, buf);
    }

    /**
     * Reads the hardware profiles; returns how many there are.
     */
    public static int parseHardwareList(byte[] data) {
        hardware = readLines(data);
        return hardware.length;
    }

    /**
     * The profile saved earlier, or -1 when there is none and the player has to choose.
     */
    public static int detectHardware(int saved) {
        // A saved index outside the current list counts as none.
        return saved >= 0 && saved < hardware.length ? saved : -1;
    }

    public static void selectHardware(int profileIndex) {
        hardwareIndex = profileIndex;
    }

    public static int getHardwareIndex() {
        return hardwareIndex;
    }

    /**
     * A field of profile profileIndex: 0 its name, 1 its soft-key label, 3 the message for a turned screen.
     */
    public static TextBuffer getHardwareText(int profileIndex, int field, TextBuffer buf) {
        return field(hardware, profileIndex, field, buf);
    }

    // Fonts, texts and images stay loaded for the whole run, so a mode or a level's resource
    // needs nothing loaded or freed.
    public static void setMode(int mode) {
    }

    public static void loadResource(int id) {
    }

    public static ImageCanvas createImage(int width, int height) {
        ImageCanvas canvas = new ImageCanvas();
        canvas.setImage(Image.createImage(width, height));
        return canvas;
    }

    public static ImageCanvas createRgbImage(int[] rgb, int width, int height, int alphaMode) {
        ImageCanvas canvas = new ImageCanvas();
        // A nonzero alphaMode keeps the alpha of the pixels.
        canvas.setImage(Image.createRGBImage(rgb, width, height, alphaMode != 0));
        return canvas;
    }

    // Record id n is kept as the only record of the record store "r" + n.
    public static boolean isRecordEmpty(int id) {
        // A missing store and an empty record both count as empty.
        return readRecord(id).length == 0;
    }

    public static byte[] readRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("r" + id, false);
            // Record id 1 is the first record of a store; a missing store throws a
            // RecordStoreException and reads as empty.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data != null ? data : new byte[0];
        } catch (RecordStoreException e) {
            return new byte[0];
        }
    }

    public static void writeRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("r" + id, true);
            if (store.getNumRecords() > 0) {
                // The record is overwritten, so the store keeps its single record.
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            log("record " + id + " not written: " + e);
        }
    }

    public static void deleteRecord(int id) {
        try {
            // Deleting a store that does not exist is ignored.
            RecordStore.deleteRecordStore("r" + id);
        } catch (RecordStoreException e) {
        }
    }

    public static void log(String logLine) {
        System.out.println(logLine);
    }
}
