/*
 * Runs one floating pickup from a timed spawn animation into a looping drift that the player can
 * collect. spawn() puts it at state 0 with small random speeds. render() both draws and advances
 * it, so it must be called once per tick. States 0 to 3 play the spawn frames. States 4 to 7 loop
 * the drifting frames, move the pickup, test it against the player and bounce it within a box
 * around its origin. State -1 means inactive.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

	public static byte[] frameOffsets, pathOffsets;

	public int facing;
	public int baseX, baseY, originX, originY, speedX, speedY;
	
	public int state = -1, animTick, phase;
	public boolean movingDown, movingLeft;
	
	public void spawn(int baseX, int floorY, int facing) {
		state = 0;
		this.baseX = baseX;
		baseY = floorY;
		this.facing = facing;
		originX = baseX;
		originY = floorY;
		
		speedY = Game.rand(2) - 1; //start with very small speeds for variation
		speedX = Game.rand(6) - 3;
		// A zero horizontal speed becomes 1, so the pickup always starts drifting sideways.
		if (speedX == 0) speedX = 1;
			
		movingDown = true;
		
		phase = 0;
	}
	
	public void render(Graphics g) {
		if (state > -1) {
			if (state < 4) { //spawn anim
				Image i;
				if (state == 0) {
					int offset = 14;
					if (facing == 3) offset += 23;
					i = Enemy.images[offset];
				}	else i = Game.spriteImages[state + 11];
				g.drawImage(i, baseX + frameOffsets[state << 1], baseY + frameOffsets[(state << 1) + 1], Graphics.TOP | Graphics.LEFT);
				animTick++;
				// State 0 is held for three calls, since animTick starts at 0 and must pass 2;
				// states 1 to 3 advance on every call.
				if (state == 0 && animTick > 2 || state > 0) {
					animTick = 0;
					state++;
				}
			}
			if (state > 3) {
				// State is raised before it is drawn, so the call that leaves the spawn animation
				// already shows state 5; j then runs 0 to 3, giving four point pairs each in
				// pathOffsets.
				state++;
				if (state == 8) state = 4;
				//draw the two side images on it
				int j = state - 4;
				g.drawImage(Game.effectImages[5], baseX + pathOffsets[j << 2], baseY + pathOffsets[(j << 2) + 1], Graphics.TOP | Graphics.LEFT);
				g.drawImage(Game.effectImages[5], baseX + pathOffsets[(j << 2) + 2], baseY + pathOffsets[(j << 2) + 3], Graphics.TOP | Graphics.LEFT);
				g.drawImage(Game.effectImages[4], baseX + Game.offsetX, baseY + Game.offsetY, Graphics.TOP | Graphics.LEFT);
				
				baseY += speedY;
				baseX += speedX;
				
				int x = baseX + Game.offsetX, y = baseY + Game.offsetY;
				// The pickup's 8x8 box is taken at screen position and tested against the player's
				// box, which spans playerHeight above playerY.
				if (Game.playerState != Game.DEAD && Game.playerRight >= x && Game.playerLeft <= x + 8 && Game.playerY >= y && Game.playerY - Game.playerHeight <= y + 8) {
					state = -1;
					Game.spawnEffect(baseX, baseY - (Game.effectSize >> 1));
					Game.playSound(7);
				}
				
				//simple wavy thing
				boolean c = false;
				if (baseY < originY - 20 || baseY > originY + 20) c = true;
				
				// Vertical speed steps by 2 and is clamped to ±1. From 1 the first step gives -1
				// without flipping the flag, and the next gives -3, clamped back to -1, before the
				// direction flips.
				if (Game.rand(20) == 0 || c) {
					if (movingDown) {
						speedY += 2;
						if (speedY >= 1) {
							speedY = 1;
							movingDown = false;
						}
					} else {
						speedY -= 2;
						if (speedY < -1) {
							speedY = -1;
							movingDown = true;
						}
					}
				}
				
				c = false;
				if (baseX < originX - 80 || baseX > originX + 80) c = true;
				
				// Horizontal speed turns only past ±80 of the origin, moving 1 per tick toward the
				// other side and clamped to ±3.
				if (c) {
					if (movingLeft) {
						speedX += 1;
						if (speedX >= 3) {
							speedX = 3;
							movingLeft = false;
						}
					} else {
						speedX -= 1;
						if (speedX < -3) {
							speedX = -3;
							movingLeft = true;
						}
					}
				}

				//if it goes off the top of the screen, just kill it
				if (baseY < 0) state = -1;
			}
		}
	}
		
}
