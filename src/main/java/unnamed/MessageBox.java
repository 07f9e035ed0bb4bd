package unnamed;

/**
 * The framed message box of an order task (Actor kind 105, mode 1).
 */
public final class MessageBox {
    /**
     * Line table of the box's text as Font.wrap fills it: slot 0 is the line count.
     */
    static short[] lineTable;
}
