/*
 * Unit tests for the text and storage helpers grouped in Font: wrapping and measuring with a
 * synthetic font, looking up text by id, parsing a list of hardware profiles from a header buffer,
 * and round-tripping record-store data. Each test sets up the font, language or record store it
 * needs instead of depending on a running game.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FontTest {

    /** Glyph height 10, gap 2, characters from ' ', widths: space 3, then 6 for every other glyph. */
    private static Font plainFont() {
        // The metrics layout is four header bytes (glyph height, gap, first character, glyph
        // count) followed by a width for each of the 95 glyphs.
        byte[] metrics = new byte[4 + 95];
        metrics[0] = 10;
        metrics[1] = 2;
        metrics[2] = ' ';
        metrics[3] = 95;
        metrics[4] = 3;
        for (int i = 5; i < metrics.length; i++) {
            metrics[i] = 6;
        }
        return Font.createFont(null, metrics);
    }

    @Test
    void wrapBreaksAtSeparatorAndBeforeTheWordThatPassesTheWidth() {
        Font.setFont(plainFont());
        Font.setTextAlign(0);
        TextBuffer text = new TextBuffer("aaa bbb ccc|dd");
        // "aaa bbb" is 6*6 + 3 = 39 wide; " ccc" would pass 40.
        short[] lines = Font.wrap(text, null, 40, (short) '|');
        assertEquals(3, lines[0]);
        assertEquals("aaa bbb", text.toString().substring(0, lines[1]));
        // Because the break consumes a separator or space, the next line starts one past the
        // previous end offset.
        assertEquals("ccc", text.toString().substring(lines[1] + 1, lines[2]));
        assertEquals("dd", text.toString().substring(lines[2] + 1, lines[3]));
        assertEquals(39, Font.stringWidth(new TextBuffer("aaa bbb")));

        // A word wider than the line is cut where it passes the width; nothing is skipped.
        short[] table = new short[8];
        // With 6-pixel glyphs, 30 fits exactly five characters, so ten letters give ends at 5 and
        // 10 with no character dropped.
        Font.wrap(new TextBuffer("abcdefghij"), table, 30, (short) '|');
        assertEquals(2, table[0]);
        assertEquals(5, table[1]);
        assertEquals(10, table[2]);

        Font.setTextAlign(-3);
        // For the plain font, line height is glyph height plus gap, 10 + 2 = 12; align -3 is
        // expected to take three off that, giving 9.
        assertEquals(9, Font.lineHeight());
        Font.setTextAlign(0);
        assertEquals(12, Font.lineHeight());
    }

    @Test
    void textIsLookedUpByIdInTheChosenLanguage() {
        Font.setLanguage(0);
        assertEquals(1, GameState.languageCount);
        assertEquals("English", Font.getEntry(0, 0, null).toString());
        TextBuffer buf = new TextBuffer("old");
        // A buffer passed in is filled and handed back, not replaced by a new one.
        assertSame(buf, Font.getText(649, buf));
        assertEquals("Play", buf.toString());
        // An id with no entry returns empty text, not an error.
        assertEquals("", Font.getText(5000, null).toString());
        assertEquals(0, Font.currentLanguage());
    }

    @Test
    void hardwareProfileIsTheSavedOneOrLeftToThePlayer() {
        byte[] hdr = new byte[1024];
        // Each profile is one newline-ended line of tab-separated fields; the double tab gives an
        // empty field 2, which puts the hint in field 3.
        byte[] list = "Phone A\tMenu\t\tTurn the phone\nPhone B\tOptions\t\tTurn it\n".getBytes();
        System.arraycopy(list, 0, hdr, 0, list.length);
        // The list sits at the start of a zero-padded 1024-byte header, and the padding is not
        // counted as an entry.
        assertEquals(2, Font.parseHardwareList(hdr));
        assertEquals(1, Font.detectHardware(1));
        // A saved index of -1, or one past the parsed count, gives -1, meaning no profile and the
        // player chooses.
        assertEquals(-1, Font.detectHardware(-1));
        assertEquals(-1, Font.detectHardware(2));
        assertEquals("Options", Font.getHardwareText(1, 1, null).toString());
        assertEquals("Turn the phone", Font.getHardwareText(0, 3, null).toString());
    }

    @Test
    void recordsRoundTripAndDeleteToEmpty() {
        // MicroEmulator's in-memory record stores, as the host gives the MIDlet its own.
        org.microemu.util.MemoryRecordStoreManager stores = new org.microemu.util.MemoryRecordStoreManager();
        // The proxy answers only getRecordStoreManager and returns null for every other call, so
        // the code under test reaches the in-memory stores.
        org.microemu.MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {org.microemu.MicroEmulator.class},
                (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? stores : null));
        // Deleting first clears anything left in slot 6, so the empty checks pass regardless of
        // earlier runs.
        Font.deleteRecord(6);
        assertTrue(Font.isRecordEmpty(6));
        assertEquals(0, Font.readRecord(6).length);
        Font.writeRecord(6, new byte[] {1, 2, 3});
        // The second write replaces the record rather than appending to it, so only {4, 5} is read
        // back.
        Font.writeRecord(6, new byte[] {4, 5});
        assertFalse(Font.isRecordEmpty(6));
        assertArrayEquals(new byte[] {4, 5}, Font.readRecord(6));
        Font.deleteRecord(6);
        assertTrue(Font.isRecordEmpty(6));
    }
}
