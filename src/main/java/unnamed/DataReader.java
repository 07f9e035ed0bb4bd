package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads one numbered data block. Block n is the resource "/d/n" shipped with the game; numbers are
 * little-endian, as in the saves.
 */
public final class DataReader {
    private final InputStream in;

    public DataReader(int id) throws IOException {
        in = DataReader.class.getResourceAsStream("/d/" + id);
        if (in == null) {
            throw new IOException("no data block " + id);
        }
    }

    public final int read() throws IOException {
        int b = in.read();
        // Reading past the end throws instead of giving -1, so a short block cannot yield made-up
        // numbers.
        if (b < 0) {
            throw new IOException("end of data block");
        }
        return b;
    }

    public final short readShort() throws IOException {
        // Low byte first, sign-extended by the cast: bytes 0xFE 0xFF give -2.
        return (short) (read() | read() << 8);
    }

    public final int readInt() throws IOException {
        // Low byte first: bytes 01 00 00 00 give 1.
        return read() | read() << 8 | read() << 16 | read() << 24;
    }

    public final void skip(int count) throws IOException {
        for (int i = 0; i < count; i++) {
            read();
        }
    }

    public final int available() throws IOException {
        return in.available();
    }

    public final void close() throws IOException {
        in.close();
    }

    /**
     * The whole block, or null when the game has no such block.
     */
    public static byte[] loadData(int id) {
        try {
            DataReader reader = new DataReader(id);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            // read gives -1 at the end; the loop also stops on 0.
            for (int n; (n = reader.in.read(chunk)) > 0; ) {
                bytes.write(chunk, 0, n);
            }
            reader.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The block decoded as an image (PNG), or null when it is missing or no image.
     */
    public static ImageCanvas loadImage(int id) {
        byte[] data = loadData(id);
        if (data == null) {
            return null;
        }
        try {
            ImageCanvas canvas = new ImageCanvas();
            canvas.setImage(Image.createImage(data, 0, data.length));
            return canvas;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * One image per id; -1 stands for block base itself.
     */
    public static ImageCanvas[] loadImages(int base, int[] ids) {
        ImageCanvas[] images = new ImageCanvas[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // An id of -1 loads block base; every other id loads that block itself.
            images[i] = loadImage(ids[i] == -1 ? base : ids[i]);
        }
        return images;
    }

    /**
     * Blocks are read straight from their resources, so no buffer is held between calls and there
     * is nothing to release.
     */
    public static void releaseBuffers() {
    }
}
