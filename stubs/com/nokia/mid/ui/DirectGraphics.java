// Stand-in for the phone maker's UI API, which no registry serves: only the member this MIDlet
// calls. drawPixels really draws 4444 pixels (4 bits each of alpha, red, green, blue) with the
// MIDP 2.0 Image.createRGBImage.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nokia's DirectGraphics is an interface with many more members; this stub is a class with
 * drawPixels only.
 */
public class DirectGraphics {

	private Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * Only format 4444 is known; manipulation (flips and turns) is not used by the MIDlet and is
	 * ignored.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format) {
		if (format != 4444) {
			throw new IllegalArgumentException();
		}
		int[] rgb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col] & 0xffff;
				int argb = 0;
				// Each nibble is widened to a byte: 0xF369 becomes 0xFF336699.
				for (int shift = 12; shift >= 0; shift -= 4) {
					int v = (p >> shift) & 0xf;
					argb = (argb << 8) | (v << 4) | v;
				}
				if (!transparency) {
					argb |= 0xff000000;
				}
				rgb[row * width + col] = argb;
			}
		}
		graphics.drawImage(Image.createRGBImage(rgb, width, height, true), x, y,
				Graphics.TOP | Graphics.LEFT);
	}
}
