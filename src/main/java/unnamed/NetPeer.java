/*
 * Public wrapper that owns a NetPeerAdapter and forwards each call to it. The sending methods,
 * readByte, flush and the two status checks pass straight through. The protected dispatchPacket,
 * handleEvent and postEvent are the targets of the adapter's own hooks, and they forward into the
 * socket's queuePacket, deliverEvent and queueEvent.
 */
package unnamed;

public class NetPeer {
    private BaseSocket socket;

    public NetPeer(int listWidth, int listHeight) {
        // Passes itself to the adapter so the adapter's protected hooks can call back into this
        // peer.
        this.socket = new NetPeerAdapter(this, listWidth, listHeight);
    }

    public final void sendText(String pageName) {
        this.socket.sendText(pageName);
    }

    public final void flush() {
        this.socket.flush();
    }

    /**
     * Calls the socket's pump, so each check may advance socket work rather than only reading a
     * flag.
     */
    public final boolean isActive() {
        return this.socket.pump();
    }

    public final void sendPacket(GfxPainter menuPainter) {
        this.socket.sendPacket(menuPainter);
    }

    public final void sendObjects(Object[] objects) {
        this.socket.sendObjects(objects);
    }

    public final byte readByte(int keyMask) {
        return this.socket.readByte(keyMask);
    }

    public final void sendBytes(byte[] data) {
        this.socket.sendBytes(data);
    }

    public final boolean isAvailable() {
        return this.socket.isReady();
    }

    protected final void dispatchPacket(GfxPainter menuPainter) {
        this.socket.queuePacket(menuPainter);
    }

    protected final void handleEvent(TextBuffer pageName) {
        this.socket.deliverEvent(pageName);
    }

    protected final void postEvent(TextBuffer menuEvent) {
        this.socket.queueEvent(menuEvent);
    }

    /**
     * Static so that the adapter can log without holding a reference to a peer.
     */
    protected static void logMessage(String logText) {
        Font.log(logText);
    }
}
