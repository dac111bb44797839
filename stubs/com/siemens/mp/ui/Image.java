package com.siemens.mp.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Siemens device API class com.siemens.mp.ui.Image: mirrors a mutable
 * javax.microedition.lcdui.Image in place, reading its pixels with getRGB and drawing them back
 * flipped with drawRGB through the image's own Graphics. An immutable image has no Graphics, so
 * MIDP's IllegalStateException comes out of getGraphics.
 */
public class Image {
	/** Flips left to right and returns the same image. */
	public static javax.microedition.lcdui.Image mirrorImageHorizontally(javax.microedition.lcdui.Image image) {
		return mirror(image, true);
	}

	/** Flips top to bottom and returns the same image. */
	public static javax.microedition.lcdui.Image mirrorImageVertically(javax.microedition.lcdui.Image image) {
		return mirror(image, false);
	}

	private static javax.microedition.lcdui.Image mirror(javax.microedition.lcdui.Image image, boolean horizontal) {
		int w = image.getWidth(), h = image.getHeight();
		Graphics g = image.getGraphics();
		int[] src = new int[w * h], dst = new int[w * h];
		image.getRGB(src, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				dst[y * w + x] = horizontal ? src[y * w + (w - 1 - x)] : src[(h - 1 - y) * w + x];
		// A mutable image is opaque, so the pixels replace the old ones outright (no alpha blending).
		g.drawRGB(dst, 0, w, 0, 0, w, h, false);
		return image;
	}
}
