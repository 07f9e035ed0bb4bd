/*
 * Thin wrapper that forwards drawing calls to one MIDP Graphics context, so callers pass plain
 * ints and ImageCanvas objects instead of lcdui types. setGraphics supplies the context, and every
 * other method draws through it. Images are drawn from each ImageCanvas's image field.
 * drawRgbPixels first cuts the target rectangle to the current clip and moves the source offset to
 * match.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GfxPainter
{

	GfxPainter()
    {
    }

    /**
     * Must run before any draw call, because every method dereferences graphics. An argument that
     * is not a Graphics throws ClassCastException here.
     */
    public final void setGraphics(Object graphicsObject)
    {
        graphics = (Graphics)graphicsObject;
    }

    public final void drawCircle(int ovalLeft, int ovalTop, int ovalWidth, int ovalHeight)
    {
        // Full 360 degree arc inside the bounding box (ovalLeft, ovalTop, ovalWidth, ovalHeight) draws an ellipse outline.
        graphics.drawArc(ovalLeft, ovalTop, ovalWidth, ovalHeight, 0, 360);
    }

    public final void drawLine(int lineStartX, int lineStartY, int lineEndX, int lineEndY)
    {
        graphics.drawLine(lineStartX, lineStartY, lineEndX, lineEndY);
    }

    public final void drawRect(int rectX, int rectY, int rectWidth, int rectHeight)
    {
        graphics.drawRect(rectX, rectY, rectWidth, rectHeight);
    }

    /**
     * Transform and anchor go unchanged to Graphics.drawRegion, so they use the lcdui Sprite
     * transform and Graphics anchor constants.
     */
    public final void drawRegion(ImageCanvas image, int regionSrcX, int regionSrcY, int regionSrcWidth, int regionSrcHeight, int regionTransform,
            int regionDestX, int regionDestY, int regionAnchor)
    {
        graphics.drawRegion(image.image, regionSrcX, regionSrcY, regionSrcWidth, regionSrcHeight, regionTransform, regionDestX, regionDestY, regionAnchor);
    }

    public final void fillRect(int rectX, int rectY, int rectWidth, int rectHeight)
    {
        graphics.fillRect(rectX, rectY, rectWidth, rectHeight);
    }

    public final void fillTriangle(int cornerAX, int cornerAY, int cornerBX, int cornerBY, int cornerCX, int cornerCY)
    {
        graphics.fillTriangle(cornerAX, cornerAY, cornerBX, cornerBY, cornerCX, cornerCY);
    }

    /**
     * Replaces the whole clip rather than intersecting it, and drawRgbPixels reads this clip to
     * decide what it copies.
     */
    public final void setClip(int clipLeft, int clipTop, int clipBoxWidth, int clipBoxHeight)
    {
        graphics.setClip(clipLeft, clipTop, clipBoxWidth, clipBoxHeight);
    }

    public final void setColor(int rgbColor)
    {
        graphics.setColor(rgbColor);
    }

    public final void drawRgbPixels(Object pixels, int scanlength, int x, int y, int width, int height, boolean processAlpha)
    {
        // Pixels must be an int array; data starts at offset 0. The region is cut to the clip
        // first, as MIDP does: MicroEmulator's drawRGB fails on pixels off the screen.
        int left = Math.max(x, graphics.getClipX());
        int top = Math.max(y, graphics.getClipY());
        // Right and bottom are exclusive edges: the smaller of the region's end and the clip's
        // end.
        int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
        // An empty intersection, such as a region wholly left of the clip, draws nothing.
        if (left < right && top < bottom) {
            // The source offset skips the rows and columns that were cut away. For example, x =
            // -5, y = 0, a clip starting at 0 and scanlength 20 give left = 0 and offset 0 * 20 +
            // 0 - (-5) = 5.
            graphics.drawRGB((int[])pixels, (top - y) * scanlength + left - x, scanlength, left, top, right - left, bottom - top, processAlpha);
        }
    }

    public final void drawImage(ImageCanvas image, int imageX, int imageY, int imageAnchor)
    {
        graphics.drawImage(image.image, imageX, imageY, imageAnchor);
    }

    /**
     * Null until setGraphics is called.
     */
    Graphics graphics;

}
