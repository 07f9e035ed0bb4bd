/*
 * BaseSocket subclass tied to one NetPeer. Each of its protected methods hands the call to the
 * owning peer's method of the same name, or, for logging, to NetPeer's static logMessage.
 */
package unnamed;

final class NetPeerAdapter extends BaseSocket {

    /**
     * Set once in the constructor; every hook below depends on it being non-null.
     */
    private final NetPeer owner;

    public NetPeerAdapter(NetPeer netPeer, int listWidth, int listHeight) {
        super(listWidth, listHeight);
        this.owner = netPeer;
    }

    protected final void dispatchPacket(GfxPainter menuPainter) {
        this.owner.dispatchPacket(menuPainter);
    }

    protected final void handleEvent(TextBuffer pageName) {
        this.owner.handleEvent(pageName);
    }

    protected final void postEvent(TextBuffer event) {
        this.owner.postEvent(event);
    }

    protected final void logMessage(String message) {
        NetPeer.logMessage(message);
    }
}
