// A plain stand-in for the Nokia UI API's DirectGraphics (no registry serves it): only drawImage
// with a rotation, drawn through the MIDP 2.0 Graphics (see DirectUtils).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	/**
	 * Draws img at x, y. Anchor 0 means TOP|LEFT. manipulation is a counter-clockwise rotation in
	 * degrees: 0, 180 or 270.
	 */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
