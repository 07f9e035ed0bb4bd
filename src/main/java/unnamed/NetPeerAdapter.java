package unnamed;

/**
 * This bridges BaseSocket's protected callback methods to the owning NetPeer, so NetPeer can wrap
 * the socket rather than extend it.
 */
final class NetPeerAdapter extends BaseSocket {

    private final NetPeer owner;

    public NetPeerAdapter(NetPeer netPeer, int i, int i2) {
        super(i, i2);
        this.owner = netPeer;
    }

    protected final void dispatchPacket(GfxPainter packet) {
        this.owner.dispatchPacket(packet);
    }

    protected final void handleEvent(TextBuffer text) {
        this.owner.handleEvent(text);
    }

    protected final void postEvent(TextBuffer event) {
        this.owner.postEvent(event);
    }

    protected final void logMessage(String message) {
        NetPeer.logMessage(message);
    }
}
