/**
 * Each update(), tests the player against a rectangle whose width and height come from
 * triggerSizes by kind, then runs that kind's effect. Kind 0 changes the player mode, kinds 8 and
 * 9 start dialogue, kind 7 records a gift, and kinds 2 to 5 collect a piece of a set. Most kinds
 * clear active after firing, which stops all later updates. Dialogue kinds set state 2 when the
 * player is outside the area and animate frame through talkFrames.
 */
public class Trigger {

	public int kind, originX, originY, frame, state;
	public boolean active;
	public int index, slot, unused, unused2, counter;
	public boolean triggered;
	
	public Trigger(int index) {
		this.index = index;
	}
	
	public void update() {
		if (active) {
			if (Game.playerRight >= originX && Game.playerLeft <= originX + Game.triggerSizes[kind << 1] && 
					Game.playerY >= originY && Game.playerY - 6 <= originY + Game.triggerSizes[(kind << 1) + 1]) {
				switch (kind) {
				case 0:
					if (Game.playerForm != 6) {
						active = false;
						Game.setPlayerMode(2, null);
						if (Game.progress < 4) Game.showMessage(Game.getText(0, 28), 2);
						Game.playSound(18);	
					}					
					break;
				case 8:
					state = 0;
					if (Game.talkState == 0) {
						Game.showMessage(Game.getText(0, 6), 1);
						Game.talking = true;
					}						
					break;				
				case 9:
					String conv;
					if (slot == -1) conv = Game.getText(0, 27);
					else if (!Game.unlocked && !Game.collected[slot]) conv = Game.getText(0, 7);
					else conv = Game.getText(0, 8);
					Game.showMessage(conv, 1);
					state = 0;
					Game.activeTrigger = index;
					break;
				case 7:
					active = false;
					Game.giveCount += 1;
					Game.collected[slot] = true;
					// giveCount is already raised here, so the first two gifts show a hint only at
					// hintLevel 0, and every gift from the third on shows the other message.
					if (Game.giveCount < 3) {
						if (Game.hintLevel == 0) {
							Game.showMessage(Game.getText(0, 26), 2);
						}
					}
					else {
						Game.showMessage(Game.getText(0, 18), 2);
					}
					Game.playSound(14);
					break;
				case 2:
				case 3:
				case 4:
				case 5:
					// While progress is 1, pieces are not taken and the trigger stays active for
					// later.
					if (Game.progress == 1) return;
					
					Game.collected[slot] = true;
					
					//range of slots that belong to the same set
					int start = 0, end = 0;
					switch (kind) {
					case 2:
						start = 63;
						end = 64;
						break;
					case 3:
						start = 2;
						end = 4;
						break;
					case 4:
						start = 5;
						end = 8;
						break;
					case 5:
						start = 9;
						end = 14;
						break;
					}
					
					boolean all = true;
					
					for (int i = start; i <= end; i++)
						if (!Game.collected[i]) all = false;
					
					if (all) {
						Game.showMessage(Game.getText(0, 17), 2);
						Game.completeSet(kind - 2);
					} else {
						Game.pieceFound = true;
					}
					Game.playSound(18);
					active = false;
					break;
				}
			} else {
				switch (kind) {
				case 8:
				case 9:
					state = 2;
					break;
				}
			}
			
			switch (kind) {
			case 8:
			case 9:
				counter++;
				
				// Kind 8 animates every update. Kind 9 animates every update once unlocked, and
				// otherwise only when counter reaches 2, which is every second update.
				if ((Game.unlocked || counter > 1) || kind == 8) {
					counter = 0;
					
					frame++;			
					if (frame == Game.talkFrames.length) frame = 0;			
				}
				break;
			}
		}
	}
}
