package unnamed;

/**
 * This delegates all socket traffic to a NetPeerAdapter. The adapter routes the socket's callbacks
 * back into the protected methods here.
 */
public class NetPeer {
    private BaseSocket socket;

    public NetPeer(int i, int i2) {
        this.socket = new NetPeerAdapter(this, i, i2);
    }

    public final void sendText(String text) {
        this.socket.sendText(text);
    }

    public final void flush() {
        this.socket.flush();
    }

    public final boolean isActive() {
        return this.socket.pump();
    }

    public final void sendPacket(GfxPainter packet) {
        this.socket.sendPacket(packet);
    }

    public final void sendObjects(Object[] objects) {
        this.socket.sendObjects(objects);
    }

    public final byte readByte(int timeoutMs) {
        return this.socket.readByte(timeoutMs);
    }

    public final void sendBytes(byte[] data) {
        this.socket.sendBytes(data);
    }

    public final boolean isAvailable() {
        return this.socket.isReady();
    }

    /**
     * This callback forwards straight back into the socket's queue.
     */
    protected final void dispatchPacket(GfxPainter packet) {
        this.socket.queuePacket(packet);
    }

    protected final void handleEvent(TextBuffer text) {
        this.socket.deliverEvent(text);
    }

    protected final void postEvent(TextBuffer text) {
        this.socket.queueEvent(text);
    }

    protected static void logMessage(String s) {
        Font.log(s);
    }
}
