/*
 * Moves a falling particle with gravity, an optional image and a short colour trail, and marks its
 * spot after it lands. init() sets the position, velocity and mode, where the mode picks the first
 * frame; x of -1 marks the slot as free. While timer is 0, render() moves the particle, shifts its
 * trail history and tests for ground. A hard landing bounces it, and a soft one starts a 20-tick
 * countdown. While the countdown runs, a horizontal line from the landing point and a growing
 * vertical line are drawn until the slot is freed.
 */
import javax.microedition.lcdui.Graphics;

public class Streak {

	public int x = -1;
	public int y, anchorX, trailX, groundY, trailY;
	public byte dx, dy;
	public byte frame, timer;
	public int mode;
	public boolean hasImage;
	public boolean hasTrail;
	
	public static int[] trailColors;
	public static byte[] imageOffsets;
		
	public int trailCount;
	public int[] trailXs = new int[4], trailYs = new int[4];
		
	public void render(Graphics g) {
		if (timer > 0) {
			timer--;
			if (timer == 0) {
				x = -1;
				return;
			}
		}
		
		int k = 0;
		// Only mode 0 cycles frames 8 to 11, which map to pairs 0, 2, 4 and 6 in imageOffsets;
		// other modes use the first pair.
		if (mode == 0) k = (frame - 8) << 1; //this adjusts the offset within imageOffsets
		
		if (anchorX != -1 && y <= groundY) {
			// The colour index is timer >> 2. Timer 19 down to 1 gives entries 4 down to 0, and a
			// particle still bouncing with timer 0 uses entry 0.
			g.setColor(trailColors[timer >> 2]);
			//trail horizontal
			g.drawLine(x, groundY, anchorX, groundY);
			//trail vertical
			if (trailX != -1 && timer > 0) {
				g.drawRect(trailX, groundY, 1, trailY - groundY);
				//lengthen the vertical trail and move x toward it
				if ((timer & 4) > 0) {
					trailY++;
					if (trailX > x) x++;
					else x--;
				}
			}
			else if (Game.rand(3) == 0) trailX = x;
		}
		
		if (timer == 0 || timer > 16) {
			if (timer == 0) {
				if (hasTrail) {
					int j = 4; //trail length
					// The history shifts one place with the newest point at index 0; trailCount is
					// capped at 3, so at most two coloured segments are drawn.
					while (--j > 0) {
						trailXs[j] = trailXs[j - 1];
						trailYs[j] = trailYs[j - 1];
					}
					trailXs[0] = x;
					trailYs[0] = y;
					if (trailCount < 3) trailCount++;
					int a = 4;
					if (trailCount > 0) g.drawLine(x + a, y + a, trailXs[0] + a, trailYs[0] + a);
					if (trailCount > 1) {
						for (j = 0; j < trailCount - 1; j++) {
							// With j at most 1, only entries 6 and 5 are used, so trailColors
							// needs at least seven entries.
							g.setColor(trailColors[6 - j]);
							g.drawLine(trailXs[j] + a, trailYs[j] + a, trailXs[j + 1] + a, trailYs[j + 1] + a);
						}
					}									
				}
				if (hasImage) g.drawImage(Game.spriteImages[frame], x + imageOffsets[k], y + imageOffsets[k + 1], Graphics.BOTTOM | Graphics.HCENTER);
				x += dx;
				y += dy;
				// Gravity adds 4 per tick, capped at 8: a dy of -10 goes -6, -2, 2, 6, 8.
				dy += 4;
				if (dy > 8) dy = 8;
				
				boolean hitGround;
				// Stage 6 lands on any tile other than openTile; other stages treat leaving the
				// box x 16..160, y ≤ 188 as ground.
				if (Game.stage == 6) hitGround = Game.getTile(x, y, 1, 2) != Game.openTile;
				else hitGround = !(x >= 16 && x <= 160 && y <= 188);
				
				if (hitGround) {
					if (anchorX == -1) {
						anchorX = x;
						groundY = ((y >> 4) << 4); //rounded down to a multiple of 16
						trailY = groundY;
					}
					// Only dy of 7 or 8 bounces: 8 becomes -6. Slower impacts stop with timer 20,
					// which ends movement until the slot is freed.
					if (dy > 6) {
						dy -= 2;
						dy = (byte) -dy;
					}
					else timer = 20;
				}
				
				//Frame adjustment
				frame++;
				// Mode 0 loops frames 8 to 11, mode 1 goes from 17 to 18 and holds, mode 2
				// alternates 19 and 20, and mode 3 stays on 21.
				switch (mode) {
				case 0:
					if (frame > 11) frame = 8;
					break;
				case 1:
					if (frame > 18) frame = 18;
					break;
				case 2:
					if (frame > 20) frame = 19;
					break;
				case 3:
					frame = 21;
					break;
				}
			}
		}
	}
	
	public void init(int what, int x, int y, byte dx, byte dy, boolean trail, boolean img) {
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.dy = dy;
		mode = what;
		hasTrail = trail;
		hasImage = img;
		switch (what) {
		case 0:
			frame = 8;
			break;
		case 1:
			frame = 17;
			break;
		case 2:
			frame = 19;
			break;
		case 3:
			frame = 21;
			break;
		}
		timer = 0;
		anchorX = -1;
		trailX = -1;
		trailCount = 0;
	}
	
}
