/**
 * Runs the player once per game tick and draws the player and its HUD, all through static fields
 * shared with the rest of the game. update counts down invulnerability and toggles the firing
 * mode. It then either plays out a death or applies jump and fall physics, then a delayed shot,
 * look-down, firing, walking and pickups, in that order. findCollision stops the 22x22 box against
 * SectorGrid objects. die starts the death that update finishes, and state 255 means no lives are
 * left; states 0 to 6 walk and fire toward lower x, 7 to 13 toward higher x.
 */
public class GameLogic{
	/**
	 * Pixels moved up per tick while jumping or falling, indexed by fallIndex; the last entry
	 * repeats, so descent never exceeds 5 px per tick.
	 */
	public static final int fallSpeeds[] = {0,5,6,5,5,4,3,3,2,1,-1,-2,-3,-3,-4,-5,-5,-6,-5};
	/**
	 * Mode 0 spawns freely and mode 1 needs and spends shots; the HUD loops and pickup caps keep
	 * shots and lives between 0 and 3.
	 */
	public static int state, mode=0,shots=3,lives=3;
	public static int deathTimer, cooldown, fallIndex;
	public static boolean lookingDown = false;
	public static int invulnerableTicks;
	public static int playerY, playerX;
	/**
	 * Indexed directly by state, so it must hold an entry for each state 0 to 13; 255 is never
	 * used as an index because render and die return first.
	 */
	public static AnimatedSprite stateSprites[];
	
	public static Creature pendingShot;
	public final static void render(){
		if(mode == 1)
			PlatformGame.rocketIcon.draw(58, 5);
		else
			PlatformGame.gunIcon.draw(58, 5);
			
		// Shot icons start at x 98 and life icons at x 0, each 10 px apart, so three lives end
		// before x 30.
		int iconX = 98;
		for(int i = 0; i<shots; i++){
			PlatformGame.shotIcon.draw(iconX, 5);
			iconX +=10;
		}
		iconX=0;
		for(int i = 0; i<lives; i++){
			PlatformGame.lifeIcon.draw(iconX, 5);
			iconX +=10;
		}
		
		// blink while invulnerable
		if((invulnerableTicks%2)!=0)
			return;
		if(state == 255)
			return;
		
		// Subtracting the camera turns level coordinates into screen coordinates.
		stateSprites[state].draw(playerX-Viewport.cameraX, playerY-Viewport.cameraY);
		
	}
	public final static void update(){
		if(invulnerableTicks>0)
			invulnerableTicks--;
		
		
		if(PlatformGame.keyMode){
			// keyMode is cleared after the toggle, so one press flips mode only once.
			mode = mode==0?1:0;
			PlatformGame.keyMode = false;
		}
		if(state == 255)
			return;
		
		// The 22x22 player box. The pickup test below uses whatever playerBox was last set to, here
		// or in findCollision.
		playerBox.set(playerX,playerY,22,22);
		// Dying: deathTimer counts down from the 18 set by die(). When it reaches 0, a life is lost. If
		// lives remain, the player restarts in the matching idle state with 30 ticks of
		// invulnerability.
		if( state == 6 || state == 13){
			// While dying, the body drops 2 px per tick until it rests on a hit below or on the
			// level floor.
			playerY++;
			Rect c = findCollision(8);
			if(playerY+22<Viewport.levelHeight && c==null){
				if(c!=null)
					playerY=c.bottom-1;
				else 
					playerY+=1;
			}
			else
				if(c!=null)
					playerY=c.top-22;
				else
					playerY=Viewport.levelHeight-22;
			
			deathTimer--;
			if(deathTimer==0){
				lives--;
				if(lives==0){
					state = 255;
				}else{	
					invulnerableTicks=30;
					if(state == 6)
						state = 0;
					else
						state = 7;
				}
			}
		}
		else{
			if( state == 2 || state == 9){
				// Trace: keyUp sets fallIndex to 0, so the first tick moves up fallSpeeds[1] = 5
				// px; from index 10 the values are negative and the player sinks.
				fallIndex++;
				if(fallIndex==fallSpeeds.length)
					fallIndex--;
				playerY-=fallSpeeds[fallIndex];
				if(playerY<0)
					playerY=0;
				if(playerY+22>Viewport.levelHeight){
					playerY=Viewport.levelHeight-22;
					if(state==2)
						state = 0;
					else
						state = 7;
				}
				
				Rect c;
				// Below index 10 the player is rising, so only head hits (4) stop it, at the
				// block's bottom; after that, feet hits (8) land it on the block's top.
				if(fallIndex<10){
					c = findCollision(4);
					if(c!=null)
						playerY=c.bottom;
				}else{
					c = findCollision(8);
					if(c!=null){
						playerY=c.top-22;
						if(state==2)
							state = 0;
						else
							state = 7;
					}
				}
			}else{
				// Probes one pixel below. A fall starts only when nothing is there and the box is
				// above the floor, at fallIndex 10, so the first tick drops 2 px; playerY is then
				// restored.
				playerY++;
				Rect c = findCollision(8);
				if(c==null || (playerY+22>=Viewport.levelHeight))
					if(playerY+22<Viewport.levelHeight){
						fallIndex = 10;
						if(state<7)
							state = 2;
						else
							state = 9;
						cooldown=0;
					}
				playerY--;
			}
			// Walking poses last one tick and are set again below only while a direction key is
			// held.
			if(state==1)
				state = 0;
			if(state==8)
				state = 7;
			
			// While a shot is pending, every tick returns here and skips look-down, firing,
			// walking and pickups; the tick on which cooldown reaches 0 adds the shot and resets
			// the pose.
			if(cooldown>0){
				cooldown--;
				if(cooldown==0){
					if(pendingShot!=null){
						Viewport.actors.addElement(pendingShot);
						if(pendingShot.kind==1)
							shots--;
						if(state<7)
							state = 0;
						else
							state = 7;
						pendingShot=null;
					}
				}
				return;
			}
			
			// The previous tick's 10 px shift is undone first, so holding down keeps the camera
			// offset by exactly 10.
			if(lookingDown){
				lookingDown=false;
				Viewport.cameraY-=10;
			}
			
			if(PlatformGame.keyDown){
				Viewport.cameraY+=10;
				lookingDown=true;
			}
			
			if(PlatformGame.keyUp)
				if((state!=2)&&(state!=9)){
					if((state==1)||(state==0))
						state = 2;
					else
						state = 9;
					PlatformGame.playTone(30);
					fallIndex=0;
				}
			
			// No firing while airborne.
			if(state==2||state==9){
			}else{
				if(PlatformGame.keyFire){
					if(state==7||state==8){
						if(trySpawn(playerX+22,playerY+7,1,0))
							state = 10;
					}else
						if(trySpawn(playerX,playerY+7,-1,0))
							state = 3;
				}else
					if(PlatformGame.keyUpLeft){
						if(trySpawn(playerX,playerY,-1,-1))
							state = 4;
					}else
						if(PlatformGame.keyDownLeft){
							if(trySpawn(playerX,playerY+15,-1,1))
								state = 5;
						}else
							if(PlatformGame.keyUpRight){
								if(trySpawn(playerX+22,playerY,1,-1))
									state = 11;
							}else
								if(PlatformGame.keyDownRight)
									if(trySpawn(playerX+22,playerY+15,1,1))
										state = 12;
			}
			
			// A straight shot fired this tick stops walking for the same tick.
			if((state==3)||(state==10)){
			}else{
				Rect c;
				if(PlatformGame.keyLeft){				
					if((state==2)||(state==9))
						state = 2;
					else
						state = 1;
					playerX-=3;
					if(playerX<0)
						playerX=0;
					c = findCollision(1);
					if(c!=null)
						playerX=c.right;
				}else
					if(PlatformGame.keyRight){
						if((state==2)||(state==9))
							state = 9;
						else
							state = 8;
						playerX+=3;
						if(playerX>Viewport.levelWidth-22)
							playerX=Viewport.levelWidth-22;
												
						c = findCollision(2);
						if(c!=null)
							playerX=c.left-22;
					}
			}
			// collected marks each pickup so it counts once; mode 0 restores a life and any other
			// mode a shot, both capped at 3.
			for(int i=0;i<SectorGrid.pickups.size();i++){
				SpriteObject o = ((SpriteObject)SectorGrid.pickups.elementAt(i));
				
				if(RectOps.intersects(playerBox,o.box))
					if(o.collected!=1){
						o.collected=1;
						if(o.mode==0)
							PlatformGame.lifePickups++;
						if(o.mode==1)
							PlatformGame.shotPickups++;
						PlatformGame.playTone(120);
						
						if(o.mode==0){
							if(lives<3)
								lives++;
						}else{
							if(shots<3)
								shots++;
						}
					}
			}
			
		}
	}
	
	public final static void die(){
		// Ignored while invulnerable, already dying or out of lives. Both values are non-negative,
		// so the OR is > 0 if either one is.
		if((invulnerableTicks|deathTimer)>0 || state==255)
			return;
		deathTimer=18;
		if(state>=0 && state<=5){
			state=6;
		}
		if(state>=7 && state<=12){
			state=13;
		}
		// Restarting the animation plays the dying sequence from its first frame.
		AnimatedSprite t =stateSprites[state];
		stateSprites[state].tick=0;
		t.frameIndex=0;
	}
	
	/**
	 * Returns the first overlap whose edge bits match flags. Types 2–5 never collide, and types 1,
	 * 6 and 7 count only for flags==8. playerBox is set from playerX and playerY.
	 */
	public final static Rect findCollision(int flags){
		playerBox.set(playerX, playerY, 22,22);
		
		Rect c;
		MovingObject o;
		for(int i=0;i<SectorGrid.regularCount;i++){
			o=SectorGrid.regularObjects[i];
			if(((o.type<2)||(o.type>5))){
				if(!(flags==8 || (o.type!=1 && o.type!=6 && o.type!=7))){
				}else{
				if(RectOps.intersects(playerBox,o.bounds)){
					c = RectOps.intersection(playerBox,o.bounds);
					// The overlap itself is returned, so callers snap to its edges, for example
					// c.right after a left step or c.left-22 after a right step.
					if((flags&RectOps.compareEdges(playerBox,c))>0)
						return c;
				}}
			}
		}
		
		return null;
	}

	private final static boolean trySpawn(int x, int y, int dx, int dy){
		// Mode 0 always spawns. Mode 1 needs a shot. shotsFired counts spawns and is the divisor of
		// the percentage on screen 2.
		if(((mode==1)&&(shots!=0))|(mode==0)){
			// The shot waits in pendingShot for these 6 ticks, which update counts down before
			// adding it to actors.
			cooldown=6;
			pendingShot = new Creature(mode, x, y, dx, dy);
			PlatformGame.shotsFired++;
			PlatformGame.playTone(54);
			return true;
		}
		return false;
	}
	
	public static Rect playerBox = new Rect();
}
