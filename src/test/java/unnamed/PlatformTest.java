/*
 * Checks the platform helpers directly, with no emulator: DataReader on numbered data blocks, and
 * TextBuffer's in-place and copying text operations.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class PlatformTest {

    @Test
    void dataBlockReadsLittleEndianValuesInOrder() throws IOException {
        // Block 5 is read as 1 + 2 + 4 + 2 bytes with one byte left over, 10 in all, which
        // loadData(5) confirms.
        DataReader reader = new DataReader(5);
        assertEquals(7, reader.read());
        assertEquals(0x1234, reader.readShort());
        assertEquals(0x12345678, reader.readInt());
        // The cast makes 0xfeff the signed value -257, so readShort is expected to sign-extend.
        assertEquals((short) 0xfeff, reader.readShort());
        assertEquals(1, reader.available());
        reader.skip(1);
        assertEquals(0, reader.available());
        assertThrows(IOException.class, reader::read);
        reader.close();
        assertEquals(10, DataReader.loadData(5).length);
    }

    @Test
    void missingBlockThrowsForReaderAndIsNullForLoaders() {
        assertThrows(IOException.class, () -> new DataReader(9999));
        assertNull(DataReader.loadData(9999));
        // Two ids give two entries; the first, for -1, is null.
        ImageCanvas[] images = DataReader.loadImages(9998, new int[] {-1, 9999});
        assertEquals(2, images.length);
        assertNull(images[0]);
    }

    @Test
    void textAppendsInPlaceButConcatAndFormatMakeCopies() {
        TextBuffer refund = new TextBuffer(64, 1);
        refund.appendInt(120).append("$");
        assertEquals("120$", refund.toString());

        TextBuffer shared = new TextBuffer("Build");
        // concat and format return new buffers; the assertions after each show the source
        // unchanged.
        TextBuffer joined = shared.concat(":");
        assertEquals("Build", shared.toString());
        assertEquals("Build:", joined.toString());

        TextBuffer credits = new TextBuffer("Version %s|Thanks");
        assertEquals("Version 1.0.0|Thanks", credits.format(new TextBuffer("1.0.0")).toString());
        assertEquals("Version %s|Thanks", credits.toString());
    }
}
