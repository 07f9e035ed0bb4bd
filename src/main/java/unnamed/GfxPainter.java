package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Thin wrapper over a MIDP Graphics; setGraphics must be called before any draw call.
 */
public final class GfxPainter
{

	GfxPainter()
    {
    }

    public final void setGraphics(Object obj)
    {
        graphics = (Graphics)obj;
    }

    public final void drawCircle(int i, int j, int k, int l)
    {
        // Full 360 degree arc inside the bounding box (i, j, k, l) draws an ellipse outline.
        graphics.drawArc(i, j, k, l, 0, 360);
    }

    public final void drawLine(int i, int j, int k, int l)
    {
        graphics.drawLine(i, j, k, l);
    }

    public final void drawRect(int i, int j, int k, int l)
    {
        graphics.drawRect(i, j, k, l);
    }

    public final void drawRegion(ImageCanvas image, int i, int j, int k, int l, int i1,
            int j1, int k1, int l1)
    {
        graphics.drawRegion(image.image, i, j, k, l, i1, j1, k1, l1);
    }

    public final void fillRect(int i, int j, int k, int l)
    {
        graphics.fillRect(i, j, k, l);
    }

    public final void fillTriangle(int i, int j, int k, int l, int i1, int j1)
    {
        graphics.fillTriangle(i, j, k, l, i1, j1);
    }

    public final void setClip(int i, int j, int k, int l)
    {
        graphics.setClip(i, j, k, l);
    }

    public final void setColor(int i)
    {
        graphics.setColor(i);
    }

    public final void drawRgbPixels(Object pixels, int scanlength, int x, int y, int width, int height, boolean processAlpha)
    {
        // Pixels must be an int array; data starts at offset 0. The region is cut to the clip
        // first, as MIDP does: MicroEmulator's drawRGB fails on pixels off the screen.
        int left = Math.max(x, graphics.getClipX());
        int top = Math.max(y, graphics.getClipY());
        int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
        if (left < right && top < bottom) {
            graphics.drawRGB((int[])pixels, (top - y) * scanlength + left - x, scanlength, left, top, right - left, bottom - top, processAlpha);
        }
    }

    public final void drawImage(ImageCanvas image, int i, int j, int k)
    {
        graphics.drawImage(image.image, i, j, k);
    }

    Graphics graphics;

}
