// A plain stand-in for the Nokia UI API's DirectUtils (no registry serves it): wraps a MIDP 2.0
// Graphics as a DirectGraphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				// Nokia turns counter-clockwise, MIDP clockwise: 270 is MIDP's ROT90.
				int transform = manipulation == 180 ? Sprite.TRANS_ROT180
						: manipulation == 270 ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
						anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
			}
		};
	}
}
