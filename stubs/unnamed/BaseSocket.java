package unnamed;

/**
 * Stand-in for the maker's cross-promotion component, which cannot be had. It opens no connection
 * and no URL: it shows the entries of the "/moregames" bytes (UTF-8, one entry a line, ending at
 * the first zero byte) as a plain list in the game's fonts, moves on up/down and closes on back.
 */
public class BaseSocket {
    private final int width;
    private final int height;
    private Object[] fonts;
    private TextBuffer[] entries = new TextBuffer[0];
    private int cursor;
    private boolean open;

    public BaseSocket(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The fonts to draw with: 0 for the list, 2 for the chosen entry.
     */
    public final void sendObjects(Object[] objects) {
        fonts = objects;
    }

    public final void sendBytes(byte[] data) {
        String[] lines = Font.readLines(data);
        entries = new TextBuffer[lines.length];
        for (int i = 0; i < lines.length; i++) {
            entries[i] = new TextBuffer(lines[i]);
        }
    }

    /**
     * Opens a page; "mnu" is the list.
     */
    public final void sendText(String page) {
        handleEvent(new TextBuffer(page));
    }

    protected void handleEvent(TextBuffer page) {
        deliverEvent(page);
    }

    public final void deliverEvent(TextBuffer page) {
        if (page.toString().equals("mnu")) {
            cursor = 0;
            open = true;
        }
    }

    protected void postEvent(TextBuffer event) {
        queueEvent(event);
    }

    public final void queueEvent(TextBuffer event) {
        if (event.toString().equals("back")) {
            open = false;
        }
    }

    /**
     * Nothing moves on its own, so a frame has nothing to update.
     */
    public final void flush() {
    }

    public final boolean pump() {
        return open;
    }

    public final boolean isReady() {
        return entries.length > 0;
    }

    public final void sendPacket(GfxPainter g) {
        dispatchPacket(g);
    }

    protected void dispatchPacket(GfxPainter g) {
        queuePacket(g);
    }

    public final void queuePacket(GfxPainter g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        Font.setGraphics(g);
        Font.setFont(fonts[0]);
        int lineHeight = Font.lineHeight() + 4;
        int y = (height - entries.length * lineHeight) / 2;
        for (int i = 0; i < entries.length; i++) {
            Font.setFont(fonts[i == cursor ? 2 : 0]);
            Font.drawText(entries[i], width / 2, y + i * lineHeight, 17);
        }
    }

    /**
     * Takes a key mask of the game; returns 1 when the key was used.
     */
    public final byte readByte(int key) {
        if ((key & 1) != 0) {
            cursor = (cursor + entries.length - 1) % entries.length;
        } else if ((key & 2) != 0) {
            cursor = (cursor + 1) % entries.length;
        } else if ((key & (64 | 0x80000)) != 0) {
            postEvent(new TextBuffer("back"));
        } else {
            return 0;
        }
        return 1;
    }
}
