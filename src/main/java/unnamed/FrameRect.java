/*
 * Plain holder for a rectangle's position, size and drawing offset, stored as shorts.
 */
package unnamed;

public final class FrameRect {
    public short frameX;
    public short frameY;
    public short frameWidth;
    public short frameHeight;
    public short offsetX;
    public short offsetY;
}
