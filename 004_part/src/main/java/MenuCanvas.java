/*
 * Draws every screen outside gameplay and turns key events into the shared PlatformGame key flags.
 * paint chooses by PlatformGame.screen: 5 hands off to renderGame and 0 shows a loading bar.
 * Screens 2 (level number and stats) and 9 (game over tallies) draw their body once per
 * needsRedraw and then call drawOverlay on every paint. Screens 3, 4 and 11 draw a menu and act on
 * the key flags, clearing each flag they use so a held key acts once. drawOverlay writes a
 * nine-byte save record that loadGame reads back before starting a level.
 */
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * paint also runs the menu logic, so menu input is handled only when a repaint happens.
 */
public class MenuCanvas extends Canvas{
	
	/**
	 * Shared by all three menus and reset to 0 whenever a new menu opens.
	 */
	public static int menuIndex = 0;
	/**
	 * Cleared after the full screen is drawn, so the static body is painted once and later paints
	 * redraw only the overlay band.
	 */
	public static boolean needsRedraw;
	public static Image menuBackground;
	public static final int FRAME_DELAY = 50;
	public static int blinkTick=0;
	public static boolean blinkOn=false;
	/**
	 * elapsedMs is computed as now minus startTime plus savedElapsed, when the summary icons are
	 * loaded.
	 */
	public static long startTime=0;
	public static long elapsedMs=0;
	public static long savedElapsed=0;
	public static Image timeIcon,percentIcon;

	public static String mainMenuItems[]={
		"Start", "Continue", "Help", "Options","Exit"

	};
	public static String pausedMenuItems[]={
		"Continue", "Help", "Options","Exit"
	};
	
	/**
	 * Points at mainMenuItems or pausedMenuItems, and the code tells them apart by reference.
	 */
	public static String currentMenu[];
	public static String loadingLevelText="Loading level ";
	public static String backText="Back";
	public static String soundItems[]={
		  "Sound ON","Sound OFF"
	};
	public static String vibraItems[]={
		  "Vibra ON", "Vibra OFF"
	};

	public static String difficultyItems[]={
	"Diff: NORMAL",  "Diff: HARD", "Diff: ULTIMATE"
	};
	public static String quitText="Quit to Menu";
	public static String pressKeyText="Press a Key";
	public static String gameOverText="Game Over!";
	public static String fragText="Frag";
	public static String okText="OK";
	public static String secondsSuffix="s";
	public static String minutesSuffix="m";
	public static String saveText="Save";
	public static String nextText="Next";

	
	/* Draw the current screen */
	public void paint(Graphics g){
		PlatformGame.screenGraphics=g;
		if(PlatformGame.screen==5){	
			PlatformGame.renderGame();
			return;
		}
			
		g.setColor(0xFFFFFF);
		if(PlatformGame.screen==0){
			g.setColor(0,100,200);
			// Progress bar 75 px wide, filled to progress pixels.
			g.drawRect((getWidth()>>1)-38,getHeight()-12,75,10);
			g.setColor(0,50,255);
			g.fillRect((getWidth()>>1)-37,getHeight()-11,PlatformGame.progress,9);
		}else 		
			if(PlatformGame.screen==2){
				g.setColor(0x000000);
				// Clears the band the overlay draws in, so the blinking prompt can disappear
				// between paints.
				g.fillRect(0,110,128,50);
				
				if(needsRedraw){
					needsRedraw=false;
					g.fillRect(0,0,255,255);
					g.setColor(0x2382C5);
						g.drawString(loadingLevelText + PlatformGame.level  , getWidth()>>1,(PlatformGame.level==1?40:7),Graphics.TOP|Graphics.HCENTER); 
					g.setColor(0xFEFEFE);
					if(!PlatformGame.freshStart){
						// The icons load once per summary screen; drawOverlay nulls them on exit,
						// so elapsedMs freezes at the first paint of each summary.
						if(timeIcon==null)
							try{
								timeIcon=Image.createImage("/r/c");
								percentIcon=Image.createImage("/r/a");
								elapsedMs=System.currentTimeMillis()-startTime+savedElapsed;
							}catch(Exception e){
							}
						PlatformGame.screenGraphics.drawImage(timeIcon,46,35,Graphics.TOP|Graphics.LEFT);
						PlatformGame.screenGraphics.drawImage(percentIcon,47,55,Graphics.TOP|Graphics.LEFT);
						
						PlatformGame.screenGraphics.drawImage(LevelLoader.images[23],45,75,Graphics.TOP|Graphics.LEFT);
						PlatformGame.screenGraphics.drawImage(LevelLoader.images[24],45,95,Graphics.TOP|Graphics.LEFT);
						
						int percent =0;
						// Example: 3 hits from 4 shots gives 75%; with no shots it stays 0, and it
						// is capped at 100.
						if(PlatformGame.shotsFired!=0)
							percent=(PlatformGame.hitCount*100)/PlatformGame.shotsFired;
						if(percent>100)
							percent=100;
						PlatformGame.screenGraphics.drawString(percent+"%", 66,52,Graphics.TOP|Graphics.LEFT);

						// Example: 125000 ms gives 2 minutes and (125000 % 60000) / 1000 = 5,
						// shown as "2m5s"; under a minute only seconds are shown.
						long minutes =elapsedMs/60000;
						String time=(elapsedMs%60000)/1000+secondsSuffix;
						if(minutes>0)
							time=minutes+minutesSuffix+time;
						PlatformGame.screenGraphics.drawString(time, 65,34,Graphics.TOP|Graphics.LEFT);
						PlatformGame.screenGraphics.drawString(PlatformGame.lifePickups+" / "+PlatformGame.lifeCrates, 65,92,Graphics.TOP|Graphics.LEFT);
						PlatformGame.screenGraphics.drawString(PlatformGame.shotPickups+" / "+PlatformGame.shotCrates, 65,72,Graphics.TOP|Graphics.LEFT);
					}
				}
				drawOverlay(1);
			}else 
				if(PlatformGame.screen==9){
					g.setColor(0x000000);
					g.fillRect(10,125,100,20);
					if(needsRedraw){
						needsRedraw=false;
						g.fillRect(0,0,255,255);	
						g.setColor(0xFEFEFE);

						PlatformGame.screenGraphics.drawImage(LevelLoader.images[75],0,20,Graphics.TOP|Graphics.LEFT);
						PlatformGame.screenGraphics.drawImage(LevelLoader.images[102],0,55,Graphics.TOP|Graphics.LEFT);
						PlatformGame.screenGraphics.drawImage(LevelLoader.images[114],68,20,Graphics.TOP|Graphics.LEFT);
						PlatformGame.screenGraphics.drawImage(LevelLoader.images[140],68,55,Graphics.TOP|Graphics.LEFT);
						PlatformGame.screenGraphics.drawImage(LevelLoader.images[110],22,80,Graphics.TOP|Graphics.LEFT);
				
						// These five counters are the same values saved in bytes 4 to 8 of the
						// save record.
						PlatformGame.screenGraphics.drawString(PlatformGame.counters[0]+(" "+fragText), 22,62,Graphics.TOP|Graphics.LEFT);
						PlatformGame.screenGraphics.drawString(PlatformGame.counters[1]+(" "+fragText), 22,30,Graphics.TOP|Graphics.LEFT);
						PlatformGame.screenGraphics.drawString(PlatformGame.counters[3]+(" "+fragText), 89,30,Graphics.TOP|Graphics.LEFT);
						PlatformGame.screenGraphics.drawString(PlatformGame.counters[4]+(" "+fragText), 89,62,Graphics.TOP|Graphics.LEFT);
						
						PlatformGame.screenGraphics.drawString(PlatformGame.counters[2]+(" "+fragText), 65,85,Graphics.TOP|Graphics.LEFT);
						
						// This sets the font on the same Graphics as g, so the game over title is
						// large; drawOverlay sets a small font again on every call.
						PlatformGame.screenGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_LARGE));
						g.drawString(gameOverText, getWidth()>>1, 15, Graphics.BASELINE|Graphics.HCENTER);
					}
					drawOverlay(2);

				}else 
					if(PlatformGame.screen==3||PlatformGame.screen==4||PlatformGame.screen==11)
					{	
						// The menu image is taken once and cached.
						if(menuBackground==null)
							menuBackground=PlatformGame.menuImage;
						PlatformGame.screenGraphics.drawImage(menuBackground,0,0,Graphics.TOP|Graphics.LEFT);
						PlatformGame.screenGraphics.setColor(0xFFFFFF);
						
						if(PlatformGame.screen==3)
						{

							for(int i=0;i<currentMenu.length;i++){
								drawMenuItem(currentMenu[i],i);
							}
						}else{
							drawMenuItem(backText,0);
							if(PlatformGame.soundEnabled)
								drawMenuItem(soundItems[0],1);
							else
								drawMenuItem(soundItems[1],1);
							
							if(PlatformGame.vibrationEnabled)
								drawMenuItem(vibraItems[0],2);
							else
								drawMenuItem(vibraItems[1],2);
							if(PlatformGame.screen==4){
								drawMenuItem(difficultyItems[PlatformGame.difficulty],3);
							}
						}
						g.setColor(0xFAFAFA);
						// The label sits in the bottom right corner.
						g.drawString(okText,getWidth(),getHeight(),Graphics.BOTTOM|Graphics.RIGHT);
						// Menus wrap: main has 5 items, paused 4, the options on screen 4 have 4
						// (with difficulty) and those on screen 11 have 3. Example: down on main
						// item 4 goes to 0.
						if(PlatformGame.keyDown){
							PlatformGame.keyDown=false;			
							if(PlatformGame.screen==3) 
							{
								menuIndex++;
								if(menuIndex == currentMenu.length)
									menuIndex=0;
							}
							else if(PlatformGame.screen==4){
								menuIndex++;
								if(menuIndex==4)
									menuIndex=0;
							}else{
								menuIndex++;
								if(menuIndex==3)
									menuIndex=0;
							} 
						}else
							if(PlatformGame.keyUp)
							{
								PlatformGame.keyUp=false;
								menuIndex--;
								if(menuIndex<0){
									if(PlatformGame.screen==3)
										menuIndex=currentMenu.length-1;
									else
									if(PlatformGame.screen==4)
										menuIndex=3;
									else
										menuIndex=2;
								}
							}else
								if(PlatformGame.keyFire||PlatformGame.rightSoftKey){
									PlatformGame.keyFire=false;
									PlatformGame.rightSoftKey=false;
									if(PlatformGame.screen==3)
									{
										// the paused menu has no "Start" entry
										int action= menuIndex;
										if(currentMenu==pausedMenuItems)
											action++;
										// After the shift, action is the same in both menus:
										// 0 start, 1 continue, 2 help, 3 options, 4 exit.
										if(action==0){
											// Start resets counters and begins a new game.
											PlatformGame.resetCounters();
											PlatformGame.freshStart=true;
											PlatformGame.startLevel();
										}else if(action==1){
											// Continue from the main menu loads the save; from the
											// paused menu it resumes play and restarts the clock.
											if(currentMenu==mainMenuItems)
											{
												PlatformGame.freshStart=true;
												loadGame();
											}else{
												startTime=System.currentTimeMillis();
												PlatformGame.screen = 5;
											}
										}
										else if(action==2){
											showHelp();
										}
										else if(action==3){
											// Options opened from the main menu include difficulty
											// (screen 4); from the paused menu they do not (screen
											// 11).
											if(currentMenu==mainMenuItems)
												PlatformGame.screen=4;
											else
												PlatformGame.screen=11;
											menuIndex=0;
										}else if(action==4){
											// Exit from the main menu shuts down; from the paused
											// menu it returns to the main menu.
											if(currentMenu==mainMenuItems)
												PlatformGame.instance.shutdown();		
											else {
												currentMenu=mainMenuItems;
												PlatformGame.screen = 3;
												menuIndex=0;
											}
										}
									}else
										if(PlatformGame.screen==4||PlatformGame.screen==11)
										{
											// Back saves options and goes to screen 3, which still
											// shows whichever menu currentMenu holds.
											if(menuIndex==0){
												PlatformGame.screen=3;
												PlatformGame.saveOptions();
											} 
											else if(menuIndex==1)
												PlatformGame.soundEnabled =! PlatformGame.soundEnabled;
											else if(menuIndex==2)
												PlatformGame.vibrationEnabled = !PlatformGame.vibrationEnabled;
											else if(menuIndex==3 && PlatformGame.screen==4){
												// Difficulty cycles 0, 1, 2, matching the indexes of
												// difficultyItems.
												PlatformGame.difficulty++;				
												if(PlatformGame.difficulty>2)
													PlatformGame.difficulty=0;
											}
										}
								}
					}
		
	}
	
	protected void keyPressed(int keyCode) {
		setKey(keyCode,true);
	}
	
	protected void keyReleased(int keyCode) {
		setKey(keyCode,false);
	}
	
	protected  void setKey(int keyCode, boolean set){
		// left soft key
		if(keyCode==-6)
			PlatformGame.leftSoftKey=set;
		// right soft key
		if(keyCode==-7)
			PlatformGame.rightSoftKey=set;
		
		// getGameAction maps device keys to UP, DOWN, LEFT, RIGHT and FIRE; keypad digits 2, 4, 6,
		// 8 and 5 act the same.
		int gameKey = getGameAction(keyCode);
		
		// Every key event clears these flags, so only the latest key's flag is set, and any
		// release clears them all. Soft keys, keyUpLeft and pauseRequested are left alone.
		PlatformGame.keyFire=false;
		PlatformGame.keyDown=false;
		PlatformGame.keyMode=false;
		PlatformGame.keyDownRight=false;
		PlatformGame.keyDownLeft=false;
		PlatformGame.keyUpRight=false;
		PlatformGame.keyRight=false;
		PlatformGame.keyLeft=false;
		PlatformGame.keyUp=false;
		
		if(gameKey==UP || keyCode == KEY_NUM2){
			PlatformGame.keyUp=set;
		}
		if(gameKey==LEFT || keyCode ==  KEY_NUM4){
			PlatformGame.keyLeft=set;
		}
		if(gameKey==RIGHT || keyCode ==  KEY_NUM6){
			PlatformGame.keyRight=set;
		}
		// Diagonals, the mode key (0) and pause (#) are checked by raw key code only.
		if(keyCode==KEY_NUM1)
			PlatformGame.keyUpLeft=set;
		if(keyCode==KEY_NUM3)
			PlatformGame.keyUpRight=set;
		if(keyCode==KEY_NUM7)
			PlatformGame.keyDownLeft=set;
		if(keyCode==KEY_NUM9)
			PlatformGame.keyDownRight=set;
		if(keyCode==KEY_NUM0)
			PlatformGame.keyMode=set;
		if(gameKey==DOWN || keyCode==KEY_NUM8){
			PlatformGame.keyDown=set;
		}	
		if(gameKey==FIRE || keyCode==KEY_NUM5){
			PlatformGame.keyFire=set;
		}
		if(keyCode!=KEY_POUND)
			return;
		PlatformGame.pauseRequested=set;

	}
		     
	
	/* Draw menu item at index "index" */
	public static final void drawMenuItem(String item,int index) {
		
		// The selected item is drawn bright and the others grey.
		if (menuIndex==index) 
			 
			PlatformGame.screenGraphics.setColor(0xFAFAFA);	
			else								
				 PlatformGame.screenGraphics.setColor(0x646464);	
		// Items are centred, 15 px apart from y 35; for example index 2 sits at y 65.
		PlatformGame.screenGraphics.drawString(item,PlatformGame.screenGraphics.getClipWidth()>>1,(index*15)+35,Graphics.TOP|Graphics.HCENTER);
		
		}
		
	

	/**
	 * Reports whether any of the nine listed action flags is set and clears them all at once; soft
	 * keys and pauseRequested are not checked.
	 */
	public static boolean consumeInput(){
		boolean b = PlatformGame.keyUp | PlatformGame.keyLeft | PlatformGame.keyRight |
				PlatformGame.keyUpRight | PlatformGame.keyDownLeft | PlatformGame.keyDownRight | PlatformGame.keyMode | PlatformGame.keyDown | PlatformGame.keyFire;
		if(b)
			{
				PlatformGame.keyFire=false;
				PlatformGame.keyDown=false;
				PlatformGame.keyMode=false;
				PlatformGame.keyDownRight=false;
				PlatformGame.keyDownLeft=false;
				PlatformGame.keyUpRight=false;
				PlatformGame.keyRight=false;
				PlatformGame.keyLeft=false;
				PlatformGame.keyUp=false;
				return true;
			}
		return false;
	}
	
	
	public static void drawOverlay(int mode) {
		PlatformGame.screenGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		// Not awaiting a key: mode 1 draws a progress bar only. Awaiting a key: a blinking prompt that
		// toggles every 10 calls.
		if(!PlatformGame.awaitingKey){
	
		if(mode==1)
		{			
			PlatformGame.screenGraphics.setColor(0x64C8);
			// This bar sits at y 110, in the band paint clears, and its fill is 2 px narrower than
			// progress.
			PlatformGame.screenGraphics.drawRect((PlatformGame.canvas.getWidth()>>1)-38,110,75,5);
			PlatformGame.screenGraphics.setColor(0x32FF);
			PlatformGame.screenGraphics.fillRect((PlatformGame.canvas.getWidth()>>1)-37,111,PlatformGame.progress-2,4);
		}
		
		}else{
			// The prompt shows for 10 calls and hides for 10.
			blinkTick++;
			if(blinkTick==10){
				blinkOn=!blinkOn;
				blinkTick=0;
			}
			
				if(blinkOn)
				{
					PlatformGame.screenGraphics.setColor(0xC5AC23);
					// After a level (screen 2, not a fresh start) the prompt offers Save on the
					// left and Next on the right; otherwise it asks for any key.
					if(!(PlatformGame.screen==2)||PlatformGame.freshStart)
						PlatformGame.screenGraphics.drawString(pressKeyText, PlatformGame.canvas.getWidth()>>1, 110,Graphics.TOP|Graphics.HCENTER);
					else{
				
						PlatformGame.screenGraphics.drawString(saveText, 0, 110,Graphics.TOP|Graphics.LEFT);
						PlatformGame.screenGraphics.drawString(nextText, PlatformGame.canvas.getWidth(), 110,Graphics.TOP|Graphics.RIGHT);
					}
				}
			
			if(PlatformGame.leftSoftKey&&!PlatformGame.freshStart&&PlatformGame.screen==2)
			{
					PlatformGame.leftSoftKey=false;

					try{
						RecordStore r;
						// The store is created if absent, and an empty record is added on the
						// first save so that setRecord(1) has a record to overwrite.
						r = RecordStore.openRecordStore("/P/res/save",true);
						byte arr[] = new byte[9];
						if(r.getNumRecords()==0){
							r.addRecord(arr, 0, arr.length);
						}
						
						 // Each value is cast to a byte, so only its low 8 bits are kept.
						 arr[0]=(byte)PlatformGame.level;
						 arr[1]=(byte)GameLogic.shots;
						 arr[2]=(byte)GameLogic.lives;
						 arr[3]=(byte)GameLogic.state;
 
						 arr[4]=(byte)PlatformGame.counters[0];
						 arr[5]=(byte)PlatformGame.counters[1];
						 arr[6]=(byte)PlatformGame.counters[2];
						 
						 arr[7]=(byte)PlatformGame.counters[3];
						 arr[8]=(byte)PlatformGame.counters[4];

						 r.setRecord(1, arr, 0, arr.length);
						 r.closeRecordStore();
						 r = null;
					}catch(Exception e){}
					
				// Setting keyFire makes consumeInput below succeed, so saving also moves on to the
				// next screen.
				PlatformGame.keyFire=true;
			}
			
			// Any action key leaves to nextScreen and resets the hit, spawn and time tallies.
			if(consumeInput())
			{
				PlatformGame.awaitingKey=false;					
				PlatformGame.screen = PlatformGame.nextScreen;
				
				// Nulling the icons makes the next summary reload them and recompute elapsedMs.
				timeIcon=null;
				percentIcon=null;
				
				PlatformGame.hitCount=0;
				PlatformGame.shotsFired=0;
				savedElapsed=0;
				PlatformGame.freshStart=false;
				// The clock restarts for the next level.
				startTime=System.currentTimeMillis();
				System.gc();
			}
		}		
	}

 
 
 	public  static final  void showHelp() {
	
			String s="";
				 // The alert is titled with the Help entry and stays until dismissed.
				 javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert(mainMenuItems[2]);
				 alert.setTimeout(javax.microedition.lcdui.Alert.FOREVER);
				 try{
				DataInputStream dis;
			 
					dis = new DataInputStream(PlatformGame.instance.getClass().getResourceAsStream("/r/help"));
					try{
						String buffer="";							
						// readUTF does not return null; the loop ends when the stream runs out and
						// throws EOFException, which is caught below.
						while ((buffer = dis.readUTF()) != null) {
							s=s+buffer+"\n";
						}
					  dis.close();
				}catch(EOFException eofe){
					dis.close();
				}
					// If the resource cannot be read, the exception skips this line and the alert
					// shows with no text.
					alert.setString(s);
				 }catch(Exception e){}
				// Passing the canvas makes the display return to it after the alert is dismissed.
				Display.getDisplay(PlatformGame.instance).setCurrent(alert, PlatformGame.canvas);
		 
	}
 
 public static void loadGame(){
	try{
	
	 RecordStore r;
     // Opens the same store drawOverlay writes; with no record, counters are reset and the level
     // starts as new.
     r=RecordStore.openRecordStore("/P/res/save",true);
    	 
	 
	 if(r.getNumRecords()==0){
		 PlatformGame.resetCounters();
	 }else{
		  // Bytes are read in the order drawOverlay wrote them; bytes are signed, so a stored
		  // value above 127 comes back negative.
		  byte arr[] = r.getRecord(1);
		  PlatformGame.level=arr[0];
		  PlatformGame.level--;
				GameLogic.shots=arr[1];
				GameLogic.lives=arr[2];
				// a level ended by a shot saved a mid-shot state that no shot is left to end: the
				// player starts standing, facing the saved way
				GameLogic.state=arr[3]<7?0:7;
			
			PlatformGame.counters[0]= arr[4];
			PlatformGame.counters[1]= arr[5];
			PlatformGame.counters[2]= arr[6];
			
			PlatformGame.counters[3]= arr[7];
			PlatformGame.counters[4]= arr[8];
	}
	 r.closeRecordStore();
	 r=null;
	 
	// Any exception before this point, such as a record shorter than nine bytes, is swallowed and
	// the level is not started.
	PlatformGame.startLevel();
	System.gc();
	}catch(Exception e){
	}
 }
}
