/**
 * Moves a platform or hazard each update by its mode, and several fields are reused with different
 * meanings per mode. Mode 0 is a lift that moves velocity pixels per tick between rows, stops at
 * landings and carries the player when kind equals platformId. Mode 1 steps back and forth along
 * nine stepOffsets points every second call. It carries or hits the player and registers itself
 * with setPlatform. Mode 5 runs a 20-tick cycle that hits the player during its active phase.
 */
public class Walker {

	public int kind;
	public int posX, posY, mode, velocity, stepX, stepY, animTick;
	public int minTile, maxTile, currentTile, linkIndex;
	
	public static byte[] stepOffsets;
	
	public boolean flagA, flagB;
		
	//mode 0 moves vertically between minTile and maxTile, mode 1 follows the stepOffsets path
	public void update() {
		switch (mode) {
		case 0:
			if (velocity != 0) {
				// Positions use 16-pixel tiles on a map 64 tiles wide.
				int x = posX >> 4, y = posY >> 4;
				
				boolean stop = false;
				
				if (velocity < 0 && y == minTile) {
					stop = true;
				}
				else if (velocity > 0 && y == maxTile) {
					stop = true;
				} else if (y > minTile && y < maxTile) {
					// The row the lift last stopped on is skipped, so it can leave that row again.
					if (y != currentTile) {
						int i = x + y * 64;
						// A landing is a row where the tile left of the lift, or four tiles right
						// of it, is not -1 and has -1 above.
						if (Game.tiles[i - 1] != -1 && Game.tiles[i - 1 - 64] == -1 || Game.tiles[i + 4] != -1 && Game.tiles[i + 4 - 64] == -1) {
							stop = true;
						}
					}
				}
					
				if (stop) {
					velocity = 0;
					// This snaps to the row's top edge: a posY of 37 gives y 2 and i -5, and a
					// riding player moves the same.
					int i = (y << 4) - posY;
					posY += i;
					if (kind == Game.platformId) Game.playerY += i;
					currentTile = y;
					Game.liftMoving = false;
					
					if (linkIndex != -1) Game.liftPositions[linkIndex] = (byte)(posY >> 4);
				}
								
				// After a stop velocity is 0, so this adds nothing.
				posY += velocity;
				
				if (kind == Game.platformId) Game.playerY += velocity;
			}
			break;
		case 1:
			// Here maxTile halves the step rate, minTile holds the direction and currentTile runs
			// 0 to 8, so stepOffsets needs 18 values. The end points are read once per pass,
			// giving 0,1..8,7..0.
			maxTile++; 
			if (maxTile > 1) {
				maxTile = 0;	
				int oldX = posX, oldY = posY;
				int bx = stepOffsets[currentTile << 1];
				int by = stepOffsets[(currentTile << 1) + 1];
				if (minTile == 0) {
					currentTile++;
					if (currentTile == 8) minTile = 1;
				} else {
					currentTile--;
					if (currentTile == 0) minTile = 0;
				}
				
				// In mode 1 stepX and velocity hold the path's anchor point.
				posX = stepX + bx;
				posY = velocity + by;
				
				if (kind == Game.platformId) {
					Game.playerX += posX - oldX;
					Game.playerY = posY;
					
				} else {				
					// The hit box is the 32-wide platform inset by 8 on each side, covering posY+8
					// to posY+16.
					if (Game.playerRight >= posX + 8 && Game.playerLeft <= posX + 32 - 8 && Game.playerY >= posY + 8 && Game.playerY - Game.playerHeight <= posY + 16)
						Game.setPlayerMode(-1, null);
				}
				
				int p2x = posX + Game.platformOffsets[2];
				int p2y = posY + Game.platformOffsets[3];
				
				int type = 2;
				if (flagB) type = 3;
				
				Game.setPlatform(posX, p2x, p2y, type);
			}
			break;
		case 5:
			// Counting 1 to 20, minTile is 2 for ticks 15 to 18, 1 at tick 19, and 0 from tick 20
			// through tick 14 of the next cycle.
			maxTile++;
			switch (maxTile) {
			case 15:
				minTile = 2;
				break;
			case 19:
				minTile = 1;
				break;
			case 20:
				minTile = 0;
				maxTile = 0;
				break;
			}
			
			if (minTile == 2 && Game.playerRight >= posX && Game.playerLeft <= posX + 48) {
				// stepY 20 reaches up to 64 pixels below posY, and stepY 19 reaches under 64
				// pixels above it.
				if (stepY == 20 && Game.playerY >= posY && Game.playerY - posY <= 64 ||
						stepY == 19 && posY >= Game.playerY && posY - Game.playerY < 64) {
					Game.setPlayerMode(-2, null);
				}
			}
			break;
		}
	}
	
	public Walker(int kind) {
		this.kind = kind;
	}
}
