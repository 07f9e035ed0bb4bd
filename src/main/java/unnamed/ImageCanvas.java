/*
 * Holds an Image set from an untyped source and hands out a new GfxPainter drawing on its Graphics
 * per call.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageCanvas {
	Image image;

	public final void setImage(Object source) {
		this.image = (Image) source;
	}

	public final GfxPainter createGraphics() {
		GfxPainter canvas;
		(canvas = new GfxPainter()).setGraphics(this.image.getGraphics());
		return canvas;
	}
}
