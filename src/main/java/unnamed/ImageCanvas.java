package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageCanvas {
	Image image;

	/**
	 * The source must be an Image, or the cast fails.
	 */
	public final void setImage(Object source) {
		this.image = (Image) source;
	}

	public final Canvas2 createGraphics() {
		Canvas2 canvas;
		(canvas = new Canvas2()).setGraphics(this.image.getGraphics());
		return canvas;
	}
}
