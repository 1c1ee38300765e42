/*
 * Runs the whole game on one full-screen canvas, where the int field page picks both what paint
 * draws and how keyPressed reacts. The constructor loads every image and repaints midlet.loading
 * after each load, then builds fixed pools of sprites and reads the score table and settings
 * through GameDataManager. A level starts on page 4, where InsidePageInitial places the sprites
 * and RestartLevel raises currentLevel, loads that level's numbers and moves to the page 103
 * banner. Page 41 then calls Animate on each paint to spawn, collide, move and draw sprites and to
 * run a countdown. Play ends on pages 103, 104, 109 or 110, and CheckForInsert may send the player
 * through the name form on page 10 to page 11. Score, TotalScore, currentLevel, GameOver, frames
 * and CurrentHoldBrick are shared by all these steps, so the order in which pages change matters.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas  extends FullCanvas  
{
	/**
	 * Used to repaint the loading screen during construction, to show the name form on page 10 and
	 * to exit from the menus.
	 */
	public GoomAttack midlet;

	/**
	 * fireKey is fixed in the constructor. The other four come from getKeyCode for the game
	 * actions, and MoveWing compares against leftKey and rightKey.
	 */
	protected int fireKey,leftKey,rightKey,upKey,downKey;
	private Random random;


	/**
	 * Stays null unless isDoubleBuffered reports true. When it is set, paint draws into it and
	 * copies it to the screen at the end.
	 */
	Image offscreen=null;
	Image title;

	/**
	 * Screen selector read by paint and keyPressed: 1 title, 2 main menu, 4 level setup, 41 play,
	 * 101 in-game menu, 103 to 110 level and game-end banners, 10 and 11 high-score entry, plus
	 * help, controls, credits, score and sound pages.
	 */
	int page=0;
	Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	int Width,Height;
	/**
	 * 1 while a key is down. keyPressed ignores every press until keyReleased sets it back to 0.
	 */
	int keyHeld=0;
	/**
	 * 1-based highlighted row of the current menu. Its range is 1 to 7 on page 2, 1 to 8 on page
	 * 101, and 1 to 3 on pages 99 and 221.
	 */
	int CurrentOption=1;
	/**
	 * The constructor moves loadedMedia from 1 up to totalMedia (24), and its last step is
	 * loadedMedia=24.
	 */
	public static int totalMedia=24;
	public static int loadedMedia=0;
	boolean medialoaded=false;
	/**
	 * Timing counter. paint adds one per call, and the banner pages add another and wait for 25.
	 * During play redraw_plane sets it back to 1 each time it reaches 3.
	 */
	int frames;
	int frames1=0;
	/**
	 * Index of the next EmptyBrick slot the wall grows into. It is -1 before a level,
	 * InsidePageInitial sets it to 0, BrickHold raises it, and DrillColEmpty can move it back.
	 */
	int CurrentHoldBrick=-1;
	/**
	 * -1 while a level runs, 0 when the level is lost (too many escapes or time out), 1 when the
	 * wall is complete.
	 */
	int GameOver=-1;
	
	/**
	 * Escapes so far in this level. A small goom adds 1 and a big or drill goom adds 2, and
	 * reaching LevelBoomCounter sets GameOver to 0.
	 */
	int BoomCounter=0;
	/**
	 * Escape limit for the level, set by InitLevel1 to InitLevel5. It is -1 when no game is
	 * running.
	 */
	int LevelBoomCounter=0;
	/**
	 * Points for the current level only, one per small goom killed by a brick. It is added into
	 * TotalScore when the level changes or the game ends.
	 */
	static int Score=0;
	static int currentLevel=0;
	Image logo;	
	Image inside;

	/**
	 * Two eggs, so at most two can be on the field at once.
	 */
	Sprite[] Egg;

	AnimSprite Wing;
	/**
	 * Pools of 8 small gooms, 4 bricks, 5 big gooms and 5 drill gooms. Each level uses only the
	 * first LevelMe, LevelBigMe or LevelDrillMe entries.
	 */
	AnimSprite[] Me;
	AnimSprite[] Brick;
	AnimSprite[] BigMe;
	AnimSprite[] DrillBigMe;
	Image[] WingImages;
	Image[] MeImages;
	Image[] BrickImages;
	Image[] GoomTitleImages;
	Image[] BigMeImages;
	Image[] DrillBigMeImages;
	AnimSprite GoomTitle;
	Image Tile, InsideLeaves;	
	Image grass1;
	
	/**
	 * 0 means ReleaseEgg may drop an egg. Any other value is a cooldown count that Animate raises
	 * until it wraps back to 0.
	 */
	int eggCooldown=0;
	/**
	 * Sum of Score over every finished level of the run. It is the value CheckForInsert compares
	 * against the table.
	 */
	int TotalScore=0;	
	/**
	 * BrickPos holds the four brick lanes, x 10, 37, 64 and 91 at y 90. WingXY holds the matching
	 * wing spots 11 px lower.
	 */
	XY[] BrickPos;
	XY[] WingXY;
	/**
	 * Lane 0 to 3 the wing is on. ReleaseBrick throws the brick of this lane.
	 */
	int WingCurrent=0;

	/**
	 * Per-level numbers set by InitLevelN. The counts say how many pool entries are in use. The
	 * speeds are respawn delays in ticks, not pixel speeds.
	 */
	int LevelMe=0;
	int LevelBigMe=0;
	int LevelDrillMe=0;
	int BrickSpeed=0;
	int MeSpeed=0;
	int BigMeSpeed=0;
	int DrillMeSpeed=0;
	int loop=0;	
	int LevelEgg=0;
	
	/**
	 * Minute limit per timer slot. TimerCurrent starts at 0, which gives a one-minute level.
	 */
	int TimerLimit[];
	int TimerCurrent=0;
	/**
	 * Counts ticks of play. Every fifth tick adds a second to TimerSec, and TimerSec rolls into
	 * TimerMin at 60.
	 */
	int TimerFrame=0;	

	int TimerMin=0;
	int TimerSec=0;
	/**
	 * paint raises frames2 up to 10 and then holds it there, so after ten paints frames2%5==0
	 * holds on every tick.
	 */
	int frames2=0;
	/**
	 * Tells the return paths whether to go back to the in-game menu (page 101) or the main menu
	 * (page 2).
	 */
	boolean ingame=false;

    
	/**
	 * Static, so score and settings storage is reached without a canvas reference. The constructor
	 * creates it.
	 */
	static GameDataManager gdm;
	static String rname = new String();
	int rscore;
	/**
	 * rnames and rscores hold the ten table entries in rank order, index 0 being rank 1.
	 */
	static String[] rnames;
	int rscores[];
	int MAX_TOP_SCORES =10;
	/**
	 * 0-based rank chosen by CheckForInsert. ShowHiScore and wheretoinsert show it as
	 * insertIndex+1.
	 */
	static int insertIndex=0;
 
	SoundPlayer MySound;
		
	/**
	 * Checked before every sound call. Menu page 221 changes it and saves the choice as 1 or 0
	 * through gdm.saveSettings.
	 */
	boolean sndEnable = true; 
	/**
	 * Start counters that keep the high-score and hall tunes from restarting on every paint of
	 * pages 10 and 11.
	 */
	int hiscoreTuneStarts=0;
	int hallTuneStarts=0;    

	/**
	 * Loads every image in a fixed order, bumping loadedMedia and repainting midlet.loading after each
	 * one so progress can be shown while loading.
	 */
	public GameCanvas(GoomAttack midlet) 
	{
    	this.midlet = midlet;

		// Spawn positions use (random.nextInt()>>>1)%n. The shift clears the sign bit, so the
		// result lies in 0..n-1.
		random = new Random(); 
		Width=getWidth();
		Height=getHeight();		
        MeImages= new Image[8];
		BrickImages= new Image[2];
        WingImages= new Image[2]; 
		BigMeImages= new Image[5];
		DrillBigMeImages= new Image[5];  
		
		Egg = new Sprite[2];
		Egg[0] = new Sprite();
		Egg[1] = new Sprite();

		// A failed load jumps straight to the catch. The images after it stay null, and
		// loadedMedia keeps the last value reached.
		try
		{
		MeImages[0]=Image.createImage("/goom1.png");
		loadedMedia=1;
		midlet.loading.repaint();
		MeImages[1]=Image.createImage("/goom2.png");
		loadedMedia=2;
		midlet.loading.repaint();
		MeImages[2]=Image.createImage("/goomfade1.png");
		loadedMedia=3;
		midlet.loading.repaint();
		MeImages[3]=Image.createImage("/goomfade2.png");
		loadedMedia=4;
		midlet.loading.repaint();
		BrickImages[0]=Image.createImage("/brick1.png");
		loadedMedia=5;
		midlet.loading.repaint();
		BrickImages[1]=Image.createImage("/brick2.png");
		loadedMedia=6;
		midlet.loading.repaint();
		WingImages[0]=Image.createImage("/wing1.png");
		// Both wing frames are counted as a single progress step.
		WingImages[1]=Image.createImage("/wing2.png");
		loadedMedia=7;
		midlet.loading.repaint();
		BigMeImages[0]=Image.createImage("/biggoom1.png");
		loadedMedia=8;
		midlet.loading.repaint();
		BigMeImages[1]=Image.createImage("/biggoom2.png");
		loadedMedia=9;
		midlet.loading.repaint();
		BigMeImages[2]=Image.createImage("/biggoomhalfdead.png");
		loadedMedia=10;
		midlet.loading.repaint();
		BigMeImages[3]=Image.createImage("/biggoomfade1.png");
		loadedMedia=11;
		midlet.loading.repaint();
		BigMeImages[4]=Image.createImage("/biggoomfade2.png");
		loadedMedia=12;
		midlet.loading.repaint();
		title=Image.createImage("/title.png");
		loadedMedia=13;
		midlet.loading.repaint();
		Egg[0].CreateImage("/egg.png");
		// Egg[1] takes its image from Egg[0] through Copy instead of loading the file a second
		// time.
		Egg[1].Copy(Egg[0]);
		loadedMedia=14;
		midlet.loading.repaint();
		DrillBigMeImages[0]=Image.createImage("/drillgoom1.png");
		loadedMedia=15;
		midlet.loading.repaint();
		DrillBigMeImages[1]=Image.createImage("/drillgoom2.png");
		loadedMedia=16;
		midlet.loading.repaint();
		DrillBigMeImages[2]=Image.createImage("/drillgoomhalfdead.png");
		loadedMedia=17;
		midlet.loading.repaint();
		DrillBigMeImages[3]=Image.createImage("/drillgoomfade1.png");
		loadedMedia=18;
		midlet.loading.repaint();
		DrillBigMeImages[4]=Image.createImage("/drillgoomfade2.png");
		loadedMedia=19;
		midlet.loading.repaint();
		Tile=Image.createImage("/tilebg.png");
		loadedMedia=20;
		midlet.loading.repaint();		
		InsideLeaves=Image.createImage("/insideleaves.png");
		loadedMedia=21;
		midlet.loading.repaint();
		grass1=Image.createImage("/grass1.png");
		loadedMedia=22;
		midlet.loading.repaint();
		// Step 23 loads nothing. It only moves the progress value on before the pools are built.
		loadedMedia=23;
		midlet.loading.repaint();


		}
		catch ( Exception e)
		{
			System.out.println(e);
		}

		// The fire key is the fixed code -7 rather than getKeyCode(FIRE). keyPressed compares
		// incoming codes with this field.
		fireKey = -7;
		leftKey = getKeyCode(Canvas.LEFT);
		rightKey = getKeyCode(Canvas.RIGHT);
		upKey = getKeyCode(Canvas.UP);
		downKey = getKeyCode(Canvas.DOWN);

	    // One position per brick lane and wing spot. InsidePageInitial fills in the coordinates.
	    BrickPos= new XY[4];
	    WingXY= new XY[4];
		BrickPos[0]=new XY();
		BrickPos[1]=new XY();
		BrickPos[2]=new XY();
		BrickPos[3]=new XY();
		WingXY[0]=new XY();
		WingXY[1]=new XY();
		WingXY[2]=new XY();
		WingXY[3]=new XY();

		// Each sprite is built from the size of frame 0 of its image set. The first argument
		// matches the number of frames in that set.
		Me= new AnimSprite[8];
		for(int i=0;i<8;i++)
			Me[i]= new AnimSprite(4,MeImages[0].getWidth(),MeImages[0].getHeight());
	
		BigMe= new AnimSprite[5];
		for(int i=0;i<5;i++)
			BigMe[i]= new AnimSprite(5,BigMeImages[0].getWidth(),BigMeImages[0].getHeight());
	
		DrillBigMe= new AnimSprite[5];
		for(int i=0;i<5;i++)
			DrillBigMe[i]= new AnimSprite(5,DrillBigMeImages[0].getWidth(),DrillBigMeImages[0].getHeight());
		
		Brick= new AnimSprite[4];
		for(int i=0;i<4;i++)
			Brick[i]= new AnimSprite(2,BrickImages[0].getWidth(),BrickImages[0].getHeight());
		
 			
		// Fifteen wall slots, all sharing the brick image. InsidePageInitial stacks them at x 91
		// and y 0, 10, ..., 140.
		EmptyBrick= new Sprite[15];

		EmptyBrick[0] = new Sprite();
		EmptyBrick[0].CreateImage("/brick1.png");
		for(int i=1;i<15;i++)
		{
			EmptyBrick[i] = new Sprite();
			EmptyBrick[i].Copy(EmptyBrick[0]);
		}

		Wing = new AnimSprite(2,WingImages[0].getWidth(),WingImages[0].getHeight());

		// Every row starts as "***" with 0 points until the records are read just below.
		rnames= new String[MAX_TOP_SCORES];
		rscores = new int[MAX_TOP_SCORES];
		for(int j=0;j<MAX_TOP_SCORES;j++)
		{
			rnames[j]	= new String("***");
			rscores[j]	= 0;
		}

		// Five timer slots in minutes. Only TimerLimit[TimerCurrent] is read.
		TimerLimit= new int[5];
		TimerLimit[0]=1;
		TimerLimit[1]=1;
		TimerLimit[2]=2;
		TimerLimit[3]=3;
		TimerLimit[4]=4;
		// The score tables are allocated before the stored records and settings are read.
		gdm=new GameDataManager(this);

 		gdm.object.getRecords();
		
		gdm.getSettings();
	

		
		MySound=new SoundPlayer(midlet);
        
		// The extra buffer is made only when the platform reports double buffering.
		if(isDoubleBuffered()==true)
			offscreen = Image.createImage(Width,Height);
		loadedMedia=24;
		midlet.loading.repaint();
	
		// Set after the last load and after the final progress repaint.
		medialoaded=true;

	}

	
	/**
	 * Clears per-run counters, including currentLevel and Score. TotalScore, page and the sprites
	 * are left as they are.
	 */
	public void init(){
		
		frames=0;
		frames1=0;
		GameOver=-1;
		Score=0;
		WingCurrent=0;
		CurrentHoldBrick=-1;
		GameOver=-1;
		BoomCounter=0;
		LevelMe=0;
		currentLevel=0;
		LevelBoomCounter=0;
		loop=0;
					
	}
	/**
	 * Each call is one tick. It picks a target buffer, plays page music, draws and updates the
	 * current page, and then copies the buffer to the screen if one was used.
	 */
	protected void paint(Graphics g) {
		
		int w,h;

		w=Width;h=Height;	


		// frames counts paints for the banners and the wing. frames2 runs 1..10 and then stays at
		// 10, which lets the frames2%5 tests in Animate pass on every tick.
		frames++;
		frames2++;
		if(frames2>=11)
			frames2=10;

		Runtime.getRuntime().freeMemory();

		Graphics g1 = g;
		// g1 keeps the screen's Graphics, and g is swapped for the offscreen one. The copy at the
		// end uses this difference.
		if(offscreen != null)
		{
			g = offscreen.getGraphics();
		} 

		
		// On the title page the background tune is requested on every paint while sound is on.
		if(page==1)
		{
			if(sndEnable==true)
			MySound.playBg();
		}
		
		if(page==11)	
		{
			// hallTuneStarts allows at most two starts of this tune. The fire key on page 11 resets it to
			// 0.
			if(sndEnable==true && hallTuneStarts<2)
			{
			MySound.stopSounds();	  
			MySound.playHall();
			hallTuneStarts++;
			}
		}

		  
		// Holds the level label for page 103. It stays empty when currentLevel is outside 1..5.
		String guide1 = new String("");
		
		// Wraps whichever Graphics is now in g, so DirectGraphics drawing also goes to the
		// offscreen image when there is one.
		DirectGraphics g2d = DirectUtils.getDirectGraphics(g);
		switch(page)
		{
			case 1:
				DrawTitle(g2d,g);
			
			break;
			
			case 2:
				DrawMainMenu(g2d,g);
			
			break;

			
			
			
			case 6:
				DrawEnd(g2d,g);
				
			break;
			case 4:
				InsidePageInitial(g2d,g);
				
			break;
			// ShowForm is called on every paint of this page. hiscoreTuneStarts keeps the score tune to two
			// starts in the same way hallTuneStarts does for page 11.
			case 10:
				
				midlet.ShowForm();
				
				if(sndEnable==true && hiscoreTuneStarts<2)
				{
				MySound.stopSounds();	  
				MySound.playHiscore();
				hiscoreTuneStarts++;
				}	
			 	
			break;
			case 11:
			   ShowHiScore(g2d,g);
			break;
			case 12:
				DrawHOF1(g2d,g);
			
			break;
			case 13:
				DrawHOF2(g2d,g);
			
			break;
			case 21:
				DrawHelp1(g2d,g);
			
			break;
			case 22:
				DrawHelp2(g2d,g);
			
			break;

			// The controls page is shared by pages 31 and 51. keyPressed sends 31 back to a menu
			// and 51 to page 101.
			case 31:
			case 51:
				DrawControls1(g2d,g);
			
			break;
			
			case 41:
				Animate(g2d,g);
			
			break;
			
				case 61:
				DrawCredits1(g2d,g);
			
			break;	
				case 62:
				DrawCredits2(g2d,g);
			
			break;
			case 99:
			    DrawLevelMenu(g2d,g);
			break;
			case 101:
			    DrawSubMenu(g2d,g);
			break;
			// Banner page between levels. Both branches also bump frames at the end, so frames
			// grows by two per paint and reaches 25 about a dozen paints after RestartLevel or
			// CheckForGameOver set it to 1.
			case 103:
                     

			  	if(GameOver==1) // Successful completion of level
				{
    			
				g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
				g.setColor(194,163,78);
				g.fillRoundRect((w/2)-35,(h/2)-15,60,15,5,5);	
				g.setColor(128,64,0);
				g.drawRoundRect((w/2)-35,(h/2)-15,60,15,5,5);
				
				g.setColor(0,0,0);
				g.drawString("Level Over",(w/2)-31,(h/2)-11,Graphics.LEFT|Graphics.TOP);
				// After a won level this goes to page 4, where InsidePageInitial calls
				// RestartLevel and so starts the next level.
				if(frames>=25)
				{
					page=4;
					ResetSprites();
				
				}

				}
				else
				{
				g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
				// Labels exist only for levels 1 to 5. Other values leave guide1 empty, and the
				// box below is skipped.
				switch(currentLevel)
				{
				case 1: guide1=" Level 1";break;	
				case 2: guide1=" Level  2";break;
				case 3: guide1=" Level  3";break;
				case 4: guide1=" Level  4";break;	
				case 5: guide1=" Level  5";break;	
								
				default: break;
			
				}
				if(currentLevel>=1&&currentLevel<=5)
				{	
				g.setColor(194,163,78);
				g.fillRoundRect((w/2)-30,(h/2)-15,50,15,5,5);
				g.setColor(128,64,0);
				g.drawRoundRect((w/2)-30,(h/2)-15,50,15,5,5);
				
				g.setColor(0,0,0);
				g.drawString(guide1,(w/2)-25,(h/2)-11,Graphics.LEFT|Graphics.TOP);
				}
			    }
				
				
					
				// Status bar at y 117: S is Score, A is BoomCounter, M is LevelBoomCounter, L is
				// currentLevel, then the countdown.
				g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
				g.setColor(206,173,66);
				g.fillRoundRect(0,117,w,11,1,1);

				g.setColor(0,0,0);
				g.drawString("S:"+Score,1,119,Graphics.LEFT|Graphics.TOP);	
	            
				
				g.drawString("A:"+BoomCounter,30,119,Graphics.LEFT|Graphics.TOP);					
				g.drawString("M:"+LevelBoomCounter,50,119,Graphics.LEFT|Graphics.TOP);				
								g.drawString("L:"+currentLevel,80,119,Graphics.LEFT|Graphics.TOP);
	

	// Countdown from TimerLimit minutes. With a limit of 1, TimerMin 0 and TimerSec 15 it shows
	// 0:44. Once TimerMin reaches the limit, min would be -1, so it shows 0:00.
	int min=TimerLimit[TimerCurrent]-1;
	int sec=59;
	min=min-TimerMin;
	sec=sec-TimerSec;
	if(min<0)
	{
		min=0;
		sec=0;
	}
	// Seconds below 10 get a leading zero, so 7 shows as 0:07.
	if(sec/10==0)
					g.drawString(""+min+":0"+sec,100,119,Graphics.LEFT|Graphics.TOP);
				else
					g.drawString(""+min+":"+sec,100,119,Graphics.LEFT|Graphics.TOP);

				
				frames++;
				if(frames>=25)
				{
					if(GameOver!=1)
					{
					      
					// If the banner is still waiting when currentLevel is 6, the run is reset and
					// play returns to the main menu. Otherwise play starts on page 41.
					if(currentLevel==6)
					 {
					currentLevel=0;
					CurrentOption=1;
					GameOver=-1;
					LevelBoomCounter=-1;
					BoomCounter=0;
					TotalScore=0;
					Score=0;
					ingame=false;
					page=2;	
					}
					else				
					  page=41;
					}
	
				}
			break;
				
			// Shown after level 5 is won. After the wait it adds Score into TotalScore, parks
			// every sprite and moves to the win text on page 109.
			case 104:
				g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
				String str1="";
				str1="";
				str1=str1+"Game Over";
				g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
				g.setColor(194,163,78);
				g.fillRoundRect(w/2-35,h/2-15,60,15,5,5);
				g.setColor(128,64,0);
				g.drawRoundRect(w/2-35,h/2-15,60,15,5,5);
				g.setColor(0,0,0);
				g.drawString(str1,w/2-31,h/2-11,Graphics.LEFT|Graphics.TOP);	
				frames++;
				if(frames>=25)
				{	
					ResetSprites();
					currentLevel=0;
					CurrentOption=1;
					LevelBoomCounter=-1;
					BoomCounter=0;
					TotalScore+=Score;
					Score=0;
					frames=1;
					page=109;
				}
			break;

			// Win text. After about a dozen paints, CheckForInsert decides between name entry and
			// the main menu.
			case 109://page: drawin completion of game.
				g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
				g.setColor(238,205,117);
				g.fillRoundRect(w/2-60,h/2-37,120,65,2,2);
				g.setColor(188,115,0);
				g.drawRoundRect(w/2-60,h/2-37,120,65,2,2);
				g.drawRoundRect(w/2-59,h/2-36,118,63,2,2);
				g.drawRoundRect(w/2-58,h/2-35,116,61,2,2);
				g.drawRoundRect(w/2-57,h/2-34,114,59,2,2);
				g.setColor(0,0,0);
				g.drawString("Great!! Lee managed ",w/2-55,h/2-20,Graphics.LEFT|Graphics.TOP);
				g.drawString("to save his farm from",w/2-55,h/2-10,Graphics.LEFT|Graphics.TOP);
				g.drawString("the, Goom Attack.",w/2-55,h/2,Graphics.LEFT|Graphics.TOP);
				g.setColor(188,115,0);
				g.fillRoundRect(4,88,121,10,2,2);
				g.setColor(0,0,0);
				frames++;
				if(frames>=25)
				{
					int ans;

					// 1 means TotalScore earns a place in the table, and page 10 asks for a
					// name. 0 resets the run and goes to the main menu.
					ans=CheckForInsert();

					if(ans==1)
					{
					 page=10;
					}
					else if(ans==0)
					{

					currentLevel=0;
					CurrentOption=1;
					GameOver=-1;
					LevelBoomCounter=-1;
					BoomCounter=0;
					TotalScore=0;
					Score=0;
					ingame=false;
					page=2;
						
					}			
				}				
			break;	
			// Loss text, reached from Animate on time out or from CheckForGameOver when GameOver
			// is 0.
			case 110: //page: drawin loss of game.
				g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
				g.setColor(238,205,117);
				g.fillRoundRect(w/2-60,h/2-37,120,65,2,2);
				g.setColor(188,115,0);
				g.drawRoundRect(w/2-60,h/2-37,120,65,2,2);
				g.drawRoundRect(w/2-59,h/2-36,118,63,2,2);
				g.drawRoundRect(w/2-58,h/2-35,116,61,2,2);
				g.drawRoundRect(w/2-57,h/2-34,114,59,2,2);
				g.setColor(0,0,0);
				g.drawString("Uh..Oh! Lee could not",w/2-55,h/2-20,Graphics.LEFT|Graphics.TOP);
				g.drawString("save his cabbage farm",w/2-55,h/2-10,Graphics.LEFT|Graphics.TOP);
				g.drawString("from the Goom Attack.",w/2-55,h/2,Graphics.LEFT|Graphics.TOP);
				g.setColor(188,115,0);
				g.fillRoundRect(4,88,121,10,2,2);
				g.setColor(0,0,0);
				frames++;
				if(frames>=25)
				{
					int ans;

					// The lost level's Score counts in the total, as a won level's does.
					TotalScore+=Score;
					Score=0;
					ans=CheckForInsert();

					if(ans==1)
					{
					 // The name fields are cleared so the form on page 10 starts empty.
					 GameDataManager.nameStr="";
					 GameDataManager.nameval="";
					 page=10;
					}
					else if(ans==0)
					{

					currentLevel=0;
					CurrentOption=1;
					GameOver=-1;
					LevelBoomCounter=-1;
					BoomCounter=0;
					TotalScore=0;
					Score=0;
					ingame=false;
					page=2;

					}


						
					
				}				
			break;		
			case 221:
			    DrawSoundMenu(g2d,g);
			break;
				
		}

		// Only true when the offscreen buffer was swapped in above.
		if(g!=g1)
			g1.drawImage(offscreen, 0, 0,Graphics.LEFT|Graphics.TOP);
		
	
	}
	/**
	 * Clears GameOver and sets frames to 1, which restarts the banner wait. The level and scores
	 * are left alone.
	 */
	void RestartGame()
	{
		frames=1;
		GameOver=-1;
	}


	/**
	 * The title image goes through DirectGraphics with anchor 0 and no manipulation. In MIDP,
	 * anchor 0 counts as top-left.
	 */
	public void DrawTitle(DirectGraphics g,Graphics g1)
	{
		g.drawImage(title,0,0,0,0);
		
		g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g1.setColor(255,0,0);
		g1.drawString("Select",Width-30,Height-9,Graphics.LEFT|Graphics.TOP);
	}

	/**
	 * Main menu with seven rows 14 px apart from y 10. The row matching CurrentOption is drawn
	 * again in light text over a green bar. For option 4 the bar starts at y 10+42-3=49.
	 */
	public void DrawMainMenu(DirectGraphics g,Graphics g1)
	{

		g1.setColor(239,219,170);
		g1.fillRect(0,0,Width,Height);
		
		g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g1.setColor(0,0,0);
		g1.drawRect(2,2,Width-6,Height-15);
		g1.setColor(51,102,0);
		
		
		int xmargin = 15;
		int ymargin = 10;
		int itemgap = 14;

		g1.drawString("    New game",xmargin,ymargin,Graphics.LEFT|Graphics.TOP);
		g1.drawString("    Help",xmargin,ymargin+itemgap,Graphics.LEFT|Graphics.TOP);
		g1.drawString("    Game controls",xmargin,ymargin+itemgap*2,Graphics.LEFT|Graphics.TOP);
		g1.drawString("    High scores",xmargin,ymargin+itemgap*3,Graphics.LEFT|Graphics.TOP);
		g1.drawString("    Settings",xmargin,ymargin+itemgap*4,Graphics.LEFT|Graphics.TOP);
		g1.drawString("    About",xmargin,ymargin+itemgap*5,Graphics.LEFT|Graphics.TOP);
		g1.drawString("    Exit",xmargin,ymargin+itemgap*6,Graphics.LEFT|Graphics.TOP);

		// Option n maps to row n-1, which matches the actions keyPressed takes for page 2.
		switch(CurrentOption)
		{
			case 1:
				g1.setColor(34,153,0);
				g1.fillRoundRect(xmargin-3,ymargin-3,100,14,2,2);
				g1.setColor(238,221,170);
				g1.drawString("    New game",xmargin,ymargin,Graphics.LEFT|Graphics.TOP);
			break;
			case 2:
				g1.setColor(34,153,0);
				g1.fillRoundRect(xmargin-3,ymargin+itemgap-3,100,14,2,2);
				g1.setColor(238,221,170);
				g1.drawString("    Help",xmargin,ymargin+itemgap,Graphics.LEFT|Graphics.TOP);
			break;
			case 3:
				g1.setColor(34,153,0);
				g1.fillRoundRect(xmargin-3,ymargin+itemgap*2-3,100,14,2,2);
				g1.setColor(238,221,170);
				g1.drawString("    Game controls",xmargin,ymargin+itemgap*2,Graphics.LEFT|Graphics.TOP);
			break;
			case 4:
				g1.setColor(34,153,0);
				g1.fillRoundRect(xmargin-3,ymargin+itemgap*3-3,100,14,2,2);
				g1.setColor(238,221,170);
				g1.drawString("    High scores",xmargin,ymargin+itemgap*3,Graphics.LEFT|Graphics.TOP);
			break;
			case 5:
				g1.setColor(34,153,0);
				g1.fillRoundRect(xmargin-3,ymargin+itemgap*4-3,100,14,2,2);
				g1.setColor(238,221,170);
				g1.drawString("    Settings",xmargin,ymargin+itemgap*4,Graphics.LEFT|Graphics.TOP);
			break;
			case 6:
				g1.setColor(34,153,0);
				g1.fillRoundRect(xmargin-3,ymargin+itemgap*5-3,100,14,2,2);
				g1.setColor(238,221,170);
				g1.drawString("    About",xmargin,ymargin+itemgap*5,Graphics.LEFT|Graphics.TOP);
			break;
			case 7:
				g1.setColor(34,153,0);
				g1.fillRoundRect(xmargin-3,ymargin+itemgap*6-3,100,14,2,2);
				g1.setColor(238,221,170);
				g1.drawString("    Exit",xmargin,ymargin+itemgap*6,Graphics.LEFT|Graphics.TOP);
			break;
		}

		g1.setColor(51,102,0);
		g1.drawString("Select",Width-30,Height-9,Graphics.LEFT|Graphics.TOP);
	}

	/**
	 * Three-row difficulty menu drawn at y 20, 35 and 50. The highlight uses ymargin+ymarginadd,
	 * which is also 20 for the first row.
	 */
	public void DrawLevelMenu(DirectGraphics g,Graphics g1)
	{

		g1.setColor(239,219,170);
		g1.fillRect(0,0,Width,Height);
		
		g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g1.setColor(0,0,0);
		g1.drawRect(2,2,Width-6,Height-15);
		g1.setColor(51,102,0);
		
		
		 g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		int itemgap = 15;
		int ymargin = 15, ymarginadd = 5;


		g1.drawString("    Easy",ymargin,ymarginadd*4,Graphics.LEFT|Graphics.TOP);
		g1.drawString("    Medium",ymargin,ymarginadd*4+itemgap,Graphics.LEFT|Graphics.TOP);
		g1.drawString("    Hard",ymargin,ymarginadd*4+itemgap*2,Graphics.LEFT|Graphics.TOP);
		
		switch(CurrentOption)
		{
			case 1:
				g1.setColor(34,153,0);
				g1.fillRoundRect(ymargin-3,ymargin+ymarginadd-3,100,14,2,2);
				g1.setColor(238,221,170);
				g1.drawString("    Easy",ymargin,ymargin+ymarginadd,Graphics.LEFT|Graphics.TOP);
			break;
			case 2:
				g1.setColor(34,153,0);
				g1.fillRoundRect(ymargin-3,ymargin+ymarginadd+itemgap-3,100,14,2,2);
				g1.setColor(238,221,170);
				g1.drawString("    Medium",ymargin,ymargin+ymarginadd+itemgap,Graphics.LEFT|Graphics.TOP);
			break;
			case 3:
				g1.setColor(34,153,0);
				g1.fillRoundRect(ymargin-3,ymargin+ymarginadd+itemgap*2-3,100,14,2,2);
				g1.setColor(238,221,170);
				g1.drawString("    Hard",ymargin,ymargin+ymarginadd+itemgap*2,Graphics.LEFT|Graphics.TOP);
			break;
		}

		
		g1.setColor(51,102,0);
		g1.drawString("Select",Width-30,Height-9,Graphics.LEFT|Graphics.TOP);
	}


	/**
	 * In-game menu. It is the main menu with Continue added at the top, so every other row sits
	 * one option number higher than on page 2.
	 */
	public void DrawSubMenu(DirectGraphics g,Graphics g1)
	{

		g1.setColor(239,219,170);
		g1.fillRect(0,0,Width,Height);
		
		g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		
		
		g1.setColor(0,0,0);
		g1.drawRect(2,2,Width-6,Height-15);
		g1.setColor(51,102,0);
		
		int xmargin = 15;
		int ymargin = 8;
		int itemgap = 14;

        g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		
		g1.drawString("    Continue",xmargin,ymargin,Graphics.LEFT|Graphics.TOP);
		g1.drawString("    New game",xmargin,ymargin+itemgap,Graphics.LEFT|Graphics.TOP);
		g1.drawString("    Help",xmargin,ymargin+itemgap*2,Graphics.LEFT|Graphics.TOP);
		g1.drawString("    Game controls",xmargin,ymargin+itemgap*3,Graphics.LEFT|Graphics.TOP);
		g1.drawString("    High scores",xmargin,ymargin+itemgap*4,Graphics.LEFT|Graphics.TOP);
		g1.drawString("    Settings",xmargin,ymargin+itemgap*5,Graphics.LEFT|Graphics.TOP);
		g1.drawString("    About",xmargin,ymargin+itemgap*6,Graphics.LEFT|Graphics.TOP);
		g1.drawString("    Exit",xmargin,ymargin+itemgap*7,Graphics.LEFT|Graphics.TOP);

		 
		switch(CurrentOption)
		{
			case 1:
				g1.setColor(34,153,0);
				g1.fillRoundRect(xmargin-3,ymargin-3,100,14,2,2);
				g1.setColor(238,221,170);
				g1.drawString("    Continue",xmargin,ymargin,Graphics.LEFT|Graphics.TOP);
			break;
			case 2:
				g1.setColor(34,153,0);
				g1.fillRoundRect(xmargin-3,ymargin+itemgap-3,100,14,2,2);
				g1.setColor(238,221,170);
				g1.drawString("    New game",xmargin,ymargin+itemgap,Graphics.LEFT|Graphics.TOP);
			break;
			case 3:
				g1.setColor(34,153,0);
				g1.fillRoundRect(xmargin-3,ymargin+itemgap*2-3,100,14,2,2);
				g1.setColor(238,221,170);
				g1.drawString("    Help",xmargin,ymargin+itemgap*2,Graphics.LEFT|Graphics.TOP);
			break;
				case 4:
				g1.setColor(34,153,0);
				g1.fillRoundRect(xmargin-3,ymargin+itemgap*3-3,100,14,2,2);
				g1.setColor(238,221,170);
				g1.drawString("    Game controls",xmargin,ymargin+itemgap*3,Graphics.LEFT|Graphics.TOP);
			break;
			case 5:
				g1.setColor(34,153,0);
				g1.fillRoundRect(xmargin-3,ymargin+itemgap*4-3,100,14,2,2);
				g1.setColor(238,221,170);
				g1.drawString("    High scores",xmargin,ymargin+itemgap*4,Graphics.LEFT|Graphics.TOP);
			break;
			case 6:
				g1.setColor(34,153,0);
				g1.fillRoundRect(xmargin-3,ymargin+itemgap*5-3,100,14,2,2);
				g1.setColor(238,221,170);
				g1.drawString("    Settings",xmargin,ymargin+itemgap*5,Graphics.LEFT|Graphics.TOP);
			break;
			case 7:
				g1.setColor(34,153,0);
				g1.fillRoundRect(xmargin-3,ymargin+itemgap*6-3,100,14,2,2);
				g1.setColor(238,221,170);
				g1.drawString("    About",xmargin,ymargin+itemgap*6,Graphics.LEFT|Graphics.TOP);
			break;
			case 8:
				g1.setColor(34,153,0);
				g1.fillRoundRect(xmargin-3,ymargin+itemgap*7-3,100,14,2,2);
				g1.setColor(238,221,170);
				g1.drawString("    Exit",xmargin,ymargin+itemgap*7,Graphics.LEFT|Graphics.TOP);
			break;
		}

		
		g1.setColor(51,102,0);
		g1.drawString("Select",Width-30,Height-9,Graphics.LEFT|Graphics.TOP);
	}

	/**
	 * Sound settings with three rows. The "<<" marker follows sndEnable, not CurrentOption, so the
	 * active setting stays marked while the cursor moves.
	 */
	public void DrawSoundMenu(DirectGraphics g,Graphics g1)
	{

		g1.setColor(239,219,170);
		g1.fillRect(0,0,Width,Height);
		
		g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g1.setColor(0,0,0);
		g1.drawRect(2,2,Width-6,Height-15);
		g1.setColor(51,102,0);
		
		
	   	int itemgap = 15;
		int ymargin = 15, ymarginadd = 5;
 
        g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		
		// Every row is drawn twice when highlighted, and each copy must repeat the same marker
		// test.
		if(sndEnable==true)		
		 g1.drawString("    Sound on <<",ymargin,ymarginadd*4,Graphics.LEFT|Graphics.TOP);
		else
		 g1.drawString("    Sound on",ymargin,ymarginadd*4,Graphics.LEFT|Graphics.TOP);
	    
		if(sndEnable==false)		
		 g1.drawString("    Sound off <<",ymargin,ymarginadd*4+itemgap,Graphics.LEFT|Graphics.TOP);
		else
		 g1.drawString("    Sound off",ymargin,ymarginadd*4+itemgap,Graphics.LEFT|Graphics.TOP);
	    
		g1.drawString("    Main Menu",ymargin,ymarginadd*4+itemgap*2,Graphics.LEFT|Graphics.TOP);
		
		switch(CurrentOption)
		{
			case 1:
				g1.setColor(34,153,0);
				g1.fillRoundRect(ymargin-3,ymargin+ymarginadd-3,100,14,2,2);
				g1.setColor(238,221,170);
				if(sndEnable==true)
				 g1.drawString("    Sound on <<",ymargin,ymargin+ymarginadd,Graphics.LEFT|Graphics.TOP);
				else
				 g1.drawString("    Sound on",ymargin,ymargin+ymarginadd,Graphics.LEFT|Graphics.TOP);
			break;
			case 2:
				g1.setColor(34,153,0);
				g1.fillRoundRect(ymargin-3,ymargin+ymarginadd+itemgap-3,100,14,2,2);
				g1.setColor(238,221,170);
				if(sndEnable==false)
				 g1.drawString("    Sound off <<",ymargin,ymargin+ymarginadd+itemgap,Graphics.LEFT|Graphics.TOP);
				else
				 g1.drawString("    Sound off",ymargin,ymargin+ymarginadd+itemgap,Graphics.LEFT|Graphics.TOP);	
			break;
			case 3:
				g1.setColor(34,153,0);
				g1.fillRoundRect(ymargin-3,ymargin+ymarginadd+itemgap*2-3,100,14,2,2);
				g1.setColor(238,221,170);
				 g1.drawString("    Main Menu",ymargin,ymargin+ymarginadd+itemgap*2,Graphics.LEFT|Graphics.TOP);	
			break;
				
		}

		
		g1.setColor(51,102,0);
		g1.drawString("Select",Width-30,Height-9,Graphics.LEFT|Graphics.TOP);
	}


	/**
	 * First of two help pages. Fire on page 21 goes to page 22.
	 */
	public void DrawHelp1(DirectGraphics g,Graphics g1)
	{
		int yheightgap = 13,xfontgap = 15;

		g1.setColor(239,219,170);
		g1.fillRect(0,0,Width,Height);
		
		g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g1.setColor(0,0,0);
		g1.drawRect(2,2,Width-6,Height-15);
		g1.setColor(51,102,0);
		
		
		int itemgap = 13;
		int xmargin = 5;
		int ymargin = 9;
		g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g1.drawString("Help",54,7,Graphics.LEFT|Graphics.TOP);
		g1.drawString("Farmer Lee's cabbage",xmargin,ymargin+itemgap,Graphics.LEFT|Graphics.TOP);
		g1.drawString("patch is under attack by", xmargin,ymargin+itemgap*2,Graphics.LEFT|Graphics.TOP);
		g1.drawString("the dreaded Gooms,", xmargin,ymargin+itemgap*3,Graphics.LEFT|Graphics.TOP);
		g1.drawString("creatures that destroy", xmargin,ymargin+itemgap*4,Graphics.LEFT|Graphics.TOP);
		g1.drawString("cabbage. Help Lee kill", xmargin,ymargin+itemgap*5,Graphics.LEFT|Graphics.TOP);
		g1.drawString("the Gooms by throwing", xmargin,ymargin+itemgap*6,Graphics.LEFT|Graphics.TOP);
		g1.drawString("bricks at them, & by",xmargin,ymargin+itemgap*7,Graphics.LEFT|Graphics.TOP);
		g1.drawString("Next",Width-30,Height-9,Graphics.LEFT|Graphics.TOP);
	}


	/**
	 * Second help page. Fire here returns to the menu the player came from, chosen by ingame.
	 */
	public void DrawHelp2(DirectGraphics g,Graphics g1)
	{  int yheightgap = 13,xfontgap = 15;

		g1.setColor(239,219,170);
		g1.fillRect(0,0,Width,Height);
		
		g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g1.setColor(0,0,0);
		g1.drawRect(2,2,Width-6,Height-15);
		g1.setColor(51,102,0);
		
		
		int itemgap = 13;
		int xmargin = 5;
		int ymargin = 9;
 
        g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g1.drawString("Help",54,7,Graphics.LEFT|Graphics.TOP);
		g1.drawString("building a wall to keep", xmargin,ymargin+itemgap,Graphics.LEFT|Graphics.TOP);
		g1.drawString("them out. Watch out for", xmargin,ymargin+itemgap*2,Graphics.LEFT|Graphics.TOP);
		g1.drawString("King Goom, the largest ", xmargin,ymargin+itemgap*3,Graphics.LEFT|Graphics.TOP);
		g1.drawString("& deadliest of \u2018em all !", xmargin,ymargin+itemgap*4,Graphics.LEFT|Graphics.TOP);
		g1.drawString("Help Lee protect his ", xmargin,ymargin+itemgap*5,Graphics.LEFT|Graphics.TOP);
		g1.drawString("farm against the ", xmargin,ymargin+itemgap*6,Graphics.LEFT|Graphics.TOP);
		g1.drawString("Goom Attack!",xmargin,ymargin+itemgap*7,Graphics.LEFT|Graphics.TOP);
		g1.drawString("Menu",Width-30,Height-9,Graphics.LEFT|Graphics.TOP);
	}



	/**
	 * Static key table for pages 31 and 51. It lists the keys that keyPressed handles during play.
	 */
	public void DrawControls1(DirectGraphics g,Graphics g1)
	{  
		int yheightgap = 13,xfontgap = 15;
		g1.setColor(239,219,170);
		g1.fillRect(0,0,Width,Height);
		
		g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g1.setColor(0,0,0);
		g1.drawRect(2,2,Width-6,Height-15);
		g1.setColor(51,102,0);
		
		
		int itemgap = 13;
		int xmargin = 5;
		int ymargin = 9;
		 g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g1.drawString("Game controls",30,ymargin,Graphics.LEFT|Graphics.TOP);

		g1.drawString("Key          Action",xmargin,ymargin+itemgap,Graphics.LEFT|Graphics.TOP);
		g1.drawString("4        Move left", xmargin+5,ymargin+itemgap*2,Graphics.LEFT|Graphics.TOP);
		g1.drawString("6        Move right", xmargin+5,ymargin+itemgap*3,Graphics.LEFT|Graphics.TOP);
		g1.drawString("5        Throw bricks", xmargin+5,ymargin+itemgap*4,Graphics.LEFT|Graphics.TOP);
		g1.drawString("Left     Move left", xmargin,ymargin+itemgap*5,Graphics.LEFT|Graphics.TOP);
		g1.drawString("Right    Move right", xmargin,ymargin+itemgap*6,Graphics.LEFT|Graphics.TOP);
		g1.drawString("Fire \t   Throw bricks", xmargin,ymargin+itemgap*7,Graphics.LEFT|Graphics.TOP);

		g1.drawString("Next",Width-30,Height-9,Graphics.LEFT|Graphics.TOP);
	}


	
		/**
		 * First credits page. Fire moves on to page 62.
		 */
		public void DrawCredits1(DirectGraphics g,Graphics g1)
	{  
		int yheightgap = 13,xfontgap = 15;
		g1.setColor(239,219,170);
		g1.fillRect(0,0,Width,Height);
		
		g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g1.setColor(0,0,0);
		g1.drawRect(2,2,Width-6,Height-15);
		g1.setColor(51,102,0);
		
		
		int itemgap = 13;
		int xmargin = 5;
		int ymargin = 9;
 
        g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g1.drawString("About",54,ymargin,Graphics.LEFT|Graphics.TOP);
		
		g1.drawString("Bytefarm GoomAttack", xmargin,ymargin+itemgap,Graphics.LEFT|Graphics.TOP);
		g1.drawString("13th,September 2002", xmargin,ymargin+itemgap*2,Graphics.LEFT|Graphics.TOP);
		g1.drawString("Bytefarm Ltd.", xmargin,ymargin+itemgap*3,Graphics.LEFT|Graphics.TOP);
		g1.drawString("English Nokia 7650", xmargin,ymargin+itemgap*4,Graphics.LEFT|Graphics.TOP);
		g1.drawString("www.bytefarm.example", xmargin,ymargin+itemgap*5,Graphics.LEFT|Graphics.TOP);
		g1.drawString("\u00a9 Bytefarm 2002-03.", xmargin,ymargin+itemgap*6,Graphics.LEFT|Graphics.TOP);
				g1.drawString("All rights reserved.", xmargin,ymargin+itemgap*7,Graphics.LEFT|Graphics.TOP);
		g1.drawString("Next",Width-30,Height-9,Graphics.LEFT|Graphics.TOP);
	}

	
		/**
		 * Second credits page. Fire returns to the row that opened it in either menu.
		 */
		public void DrawCredits2(DirectGraphics g,Graphics g1)
	{ 
		int yheightgap = 13,xfontgap = 15;

		g1.setColor(239,219,170);
		g1.fillRect(0,0,Width,Height);
		
		g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g1.setColor(0,0,0);
		g1.drawRect(2,2,Width-6,Height-15);
		g1.setColor(51,102,0);
		
		
		int itemgap = 13;
		int xmargin = 5;
		int ymargin = 9;

		g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		 g1.drawString("About",54,ymargin,Graphics.LEFT|Graphics.TOP);

		g1.drawString("By downloading this ", xmargin,ymargin+itemgap,Graphics.LEFT|Graphics.TOP);
		g1.drawString("game you have accepted", xmargin,ymargin+itemgap*2,Graphics.LEFT|Graphics.TOP);
		g1.drawString("all terms & conditions", xmargin,ymargin+itemgap*3,Graphics.LEFT|Graphics.TOP);
		g1.drawString("of the END-USER", xmargin,ymargin+itemgap*4,Graphics.LEFT|Graphics.TOP);
		g1.drawString("LICENSE AGREEMENT.", xmargin,ymargin+itemgap*5,Graphics.LEFT|Graphics.TOP);
		g1.drawString("www.bytefarm.example/", xmargin,ymargin+itemgap*6,Graphics.LEFT|Graphics.TOP);
		g1.drawString("eula.asp.", xmargin,ymargin+itemgap*7,Graphics.LEFT|Graphics.TOP);
		g1.drawString("Next",Width-30,Height-9,Graphics.LEFT|Graphics.TOP);
	}

	/**
	 * Ranks 1 to 5 of the score table. Records are read again on each paint before drawing.
	 */
	public void DrawHOF1(DirectGraphics g,Graphics g1)
	{ 	
		int yheightgap = 13,xfontgap = 15;

		g1.setColor(239,219,170);
		g1.fillRect(0,0,Width,Height);
		
		g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g1.setColor(0,0,0);
		g1.drawRect(2,2,Width-6,Height-15);
		g1.setColor(51,102,0);
		
		
		int itemgap = 13;
		int xmargin = 5;
		int ymargin = 9;

        g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		String level = "";
		
	
		// Re-reading here lets the table show entries saved since the constructor ran.
		gdm.object.getRecords();

		g1.drawString("High scores",30,ymargin,Graphics.LEFT|Graphics.TOP);
		g1.drawString("No.       Name     Score", xmargin,ymargin+itemgap,Graphics.LEFT|Graphics.TOP);
		int ymarg=ymargin+itemgap;
		for(int i=0;i<3;i++)
		{
		
			if(i+1==1)
			{
				level="Easy";
			}
			else if(i+1==2)
			{
				level="Medium";
			}
			else if(i+1==3)
			{
				level="Hard";
			}
				
			// the inner loop shares i, so only the first five entries are drawn
			for(i=0;i<5;i++)
			{
				ymarg+=itemgap;
				g1.drawString(""+(i+1),xmargin+2,ymarg,Graphics.LEFT|Graphics.TOP);
				g1.drawString(""+rnames[i],xmargin+45,ymarg,Graphics.LEFT|Graphics.TOP);
				g1.drawString(""+rscores[i],xmargin+95,ymarg,Graphics.LEFT|Graphics.TOP);   
			}
				
		}


		g1.drawString("Next",Width-30,Height-9,Graphics.LEFT|Graphics.TOP);
	}

		/**
		 * Ranks 6 to 10. Index j is shown as rank j+1.
		 */
		public void DrawHOF2(DirectGraphics g,Graphics g1)
	{ 
		int yheightgap = 13,xfontgap = 15;
		g1.setColor(239,219,170);
		g1.fillRect(0,0,Width,Height);
		
		g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g1.setColor(0,0,0);
		g1.drawRect(2,2,Width-6,Height-15);
		g1.setColor(51,102,0);
		
		
		int itemgap = 13;
		int xmargin = 5;
		int ymargin = 9;
		g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));	  
		gdm.object.getRecords();
		 
        g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g1.drawString("High scores",30,ymargin,Graphics.LEFT|Graphics.TOP);
		g1.drawString("No.       Name     Score", xmargin,ymargin+itemgap,Graphics.LEFT|Graphics.TOP);
		int ymarg=ymargin+itemgap;
		
		for(int j=5;j<10;j++)
		{
			ymarg+=itemgap;
			g1.drawString(""+(j+1),xmargin+2,ymarg,Graphics.LEFT|Graphics.TOP);
			g1.drawString(""+rnames[j],xmargin+45,ymarg,Graphics.LEFT|Graphics.TOP);
			g1.drawString(""+rscores[j],xmargin+95,ymarg,Graphics.LEFT|Graphics.TOP);
			
						
		}
		g1.drawString("Menu",Width-30,Height-9,Graphics.LEFT|Graphics.TOP);
		
	}

	/**
	 * Page 11 shows a single row: the rank CheckForInsert picked, the name from the form, and
	 * TotalScore.
	 */
	public void ShowHiScore(DirectGraphics g,Graphics g1)
	{
		int yheightgap = 13, xfontgap = 15;
		
		
		g1.setColor(239,219,170);
		g1.fillRect(0,0,Width,Height);

		
		g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g1.setColor(0, 0, 0);
		g1.drawRect(2, 2, Width-6, Height-15);

		g1.setColor(51,102,0);
		
		int itemgap = 13;
		int xmargin = 5;
		int ymargin = 9;
		
		
		gdm.object.getRecords();

		g1.drawString("No.      Name     Score",xmargin+2,ymargin+itemgap,Graphics.LEFT|Graphics.TOP);
		g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		// insertIndex is the 0-based index chosen by CheckForInsert, so it is shown as insertIndex+1.
		g1.drawString(""+(insertIndex+1),xmargin+2,ymargin+itemgap*2,Graphics.LEFT|Graphics.TOP);
		g1.drawString(""+GameDataManager.nameStr,xmargin+45,ymargin+itemgap*2,Graphics.LEFT|Graphics.TOP);
		g1.drawString(""+TotalScore,xmargin+95,ymargin+itemgap*2,Graphics.LEFT|Graphics.TOP);
		
				

		
		g1.drawString("Menu",Width-30,Height-9,Graphics.LEFT|Graphics.TOP);
    }
	

	/**
	 * Page 6 clears the screen and draws a frame and the font setting only.
	 */
	public void DrawEnd(DirectGraphics g,Graphics g1)
	{
		
		int yheightgap = 13,xfontgap = 15;
		
		
		g1.setColor(239,219,170);
		g1.fillRect(0,0,Width,Height);
		g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g1.setColor(0, 0, 0);
		g1.drawRect(6, 15, 116, 108);
		g1.setColor(51,102,0);
		int ymargin = 20,ymarginadd = 13, xmargin = 9;
	
		g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		
	}
	/**
	 * Runs once per level on page 4. It resets bricks, wall, gooms, wing and eggs, then calls
	 * RestartLevel, which raises currentLevel and switches to page 103 before the next paint.
	 */
	public void InsidePageInitial(DirectGraphics g,Graphics g1)
	{

	

		g1.setColor(255,204,102);
		g1.fillRect(0,0,Width,Height);
		


		DrawBGS(g,g1);		
     	
		// The four brick lanes sit 27 px apart at y 90. Lane 3 at x 91 is also the wall's column.
		BrickPos[0].X=10;
		BrickPos[0].Y=90;
		BrickPos[1].X=37;
		BrickPos[1].Y=90;
		BrickPos[2].X=64;
		BrickPos[2].Y=90;
		BrickPos[3].X=91;
		BrickPos[3].Y=90;

		Brick[0].X=BrickPos[0].X;
		Brick[0].Y=BrickPos[0].Y;
		Brick[0].Alive=1;
		Brick[0].Moving=0;
		Brick[0].Frames=0;
		
		Brick[1].X=BrickPos[1].X;
		Brick[1].Y=BrickPos[1].Y;
		Brick[1].Alive=1;
		Brick[1].Moving=0;
		Brick[1].Frames=0;

		Brick[2].X=BrickPos[2].X;
		Brick[2].Y=BrickPos[2].Y;
		Brick[2].Alive=1;
		Brick[2].Moving=0;
		Brick[2].Frames=0;

		Brick[3].X=BrickPos[3].X;
		Brick[3].Y=BrickPos[3].Y;
		Brick[3].Alive=1;
		Brick[3].Moving=0;
		Brick[3].Frames=0;
   		// Wall slots sit at x 91 with y=p*10, so slot 0 is at the top and the wall grows downward
   		// as bricks attach.
   		for(int p=0;p<15;p++)
		{
			EmptyBrick[p].X=BrickPos[3].X;
			EmptyBrick[p].Y=p*10;
			EmptyBrick[p].Alive=0;
			EmptyBrick[p].Moving=0;
			EmptyBrick[p].Frames=0;
		}
		// Small gooms start left of the screen and 20 px further out per slot: slot 3 gets x from
		// -60 to -69. Frames gets a random 1..25, so Animate releases them at staggered times.
		// Values above MeSpeed release on the next tick.
		for(int i1=0;i1<8;i1++)
		{
			Me[i1].X= -((random.nextInt()>>>1)%10)- (i1*20);
			Me[i1].Y=(random.nextInt()>>>1)%80;
			Me[i1].Alive=0;
			Me[i1].Moving=0;
			Me[i1].setFrame(0);
			Me[i1].Frames=((random.nextInt()>>>1)%25)+1;
			Me[i1].Dir=0;

		}
		// Big gooms start hidden with random delays too. Slots used by eggs are still reset here.
		for(int i1=0;i1<5;i1++)
		{
			BigMe[i1].X= -((random.nextInt()>>>1)%10)- (i1*20);
			BigMe[i1].Y=(random.nextInt()>>>1)%75;
			BigMe[i1].Alive=0;
			BigMe[i1].Moving=0;
			BigMe[i1].setFrame(0);
			BigMe[i1].Frames=((random.nextInt()>>>1)%25)+1;
			BigMe[i1].Dir=0;

		}
		// Only three drill slots are set up, which covers LevelDrillMe up to 3.
		for(int i1=0;i1<3;i1++)
		{
			DrillBigMe[i1].X= -((random.nextInt()>>>1)%10)- (i1*20);
			DrillBigMe[i1].Y=(random.nextInt()>>>1)%75;
			DrillBigMe[i1].Alive=0;
			DrillBigMe[i1].Moving=0;
			DrillBigMe[i1].setFrame(0);
			DrillBigMe[i1].Frames=((random.nextInt()>>>1)%25)+1;
			DrillBigMe[i1].Dir=0;

		}
		// The wing starts on lane 0, and each wing spot is 11 px below its brick.
		WingCurrent=0;
		WingXY[0].X=BrickPos[0].X;
		WingXY[0].Y=BrickPos[0].Y+1+10;
		WingXY[1].X=BrickPos[1].X;
		WingXY[1].Y=BrickPos[1].Y+1+10;
		WingXY[2].X=BrickPos[2].X;
		WingXY[2].Y=BrickPos[2].Y+1+10;
		WingXY[3].X=BrickPos[3].X;
		WingXY[3].Y=BrickPos[3].Y+1+10;
		
		Wing.X=WingXY[WingCurrent].X;
		Wing.Y=WingXY[WingCurrent].Y;
		Wing.Alive=1;
		Wing.setFrame(0);
		CurrentHoldBrick=0;
		GameOver=-1;
		BoomCounter=0;
		LevelBoomCounter=0;
		Egg[0].X=Width;
		Egg[0].Y=Height;
		Egg[0].Alive=0;
		
		Egg[1].X=Width;
		Egg[1].Y=Height;
		Egg[1].Alive=0;

		// RestartLevel sets page, frames and the level numbers, so the sprite resets above must
		// come first and the drawing below sees the new level.
		RestartLevel(g1);
		frames=1;
		eggCooldown=0;
		redraw_plane(g);
		TimerFrame=0;
		TimerMin=0;
		TimerSec=0;
		// Score is cleared after RestartLevel has already added it into TotalScore.
		Score=0;
	
		g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
	
		g1.setColor(206,173,66);
		g1.fillRoundRect(0,117,Width,11,1,1);

		g1.setColor(0,0,0);
		g1.drawString("S:"+Score,1,119,Graphics.LEFT|Graphics.TOP);	
	                   
		 g1.drawString("A:"+BoomCounter,30,119,Graphics.LEFT|Graphics.TOP);					
		g1.drawString("M:"+LevelBoomCounter,54,119,Graphics.LEFT|Graphics.TOP);				
						g1.drawString("L:"+currentLevel,80,119,Graphics.LEFT|Graphics.TOP);

	int min=TimerLimit[TimerCurrent]-1;
	int sec=59;
	min=min-TimerMin;
	sec=sec-TimerSec;
	if(min<0)
	{
		min=0;
		sec=0;
	}

	if(sec/10==0)
					g1.drawString(""+min+":0"+sec,100,119,Graphics.LEFT|Graphics.TOP);
				else
					g1.drawString(""+min+":"+sec,100,119,Graphics.LEFT|Graphics.TOP);



	
	}

	/**
	 * Tiles a 34 px grid from x 0 to 200 under everything, then adds leaves and grass on top. Both
	 * play pages call it first each tick.
	 */
	public void DrawBGS(DirectGraphics g, Graphics g1)
	{
		g1.setColor(255,255,125);
		g1.fillRect(0,0,Width,Height);
		g1.drawImage(Tile,0,0,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,0,34,Graphics.LEFT|Graphics.TOP);
		
		g1.drawImage(Tile,0,68,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,0,102,Graphics.LEFT|Graphics.TOP);
		
		g1.drawImage(Tile,0,132,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,0,166,Graphics.LEFT|Graphics.TOP);
			

		g1.drawImage(Tile,34,0,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,34,34,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,34,68,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,34,102,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,34,132,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,34,166,Graphics.LEFT|Graphics.TOP);

		g1.drawImage(Tile,68,0,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,68,34,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,68,68,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,68,102,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,68,132,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,68,166,Graphics.LEFT|Graphics.TOP);		
	

		g1.drawImage(Tile,102,0,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,102,34,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,102,68,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,102,102,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,102,132,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,102,166,Graphics.LEFT|Graphics.TOP);		
			

		g1.drawImage(Tile,132,0,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,132,34,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,132,68,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,132,102,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,132,132,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,132,166,Graphics.LEFT|Graphics.TOP);		
			

		g1.drawImage(Tile,166,0,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,166,34,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,166,68,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,166,102,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,166,132,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,166,166,Graphics.LEFT|Graphics.TOP);		

		g1.drawImage(Tile,200,0,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,200,34,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,200,68,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,200,102,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,200,132,Graphics.LEFT|Graphics.TOP);
		g1.drawImage(Tile,200,166,Graphics.LEFT|Graphics.TOP);		



		
		// Decoration order matters: leaves and grass are drawn after the tiles so they show on
		// top.
		g1.drawImage(InsideLeaves, 110, -10, Graphics.LEFT|Graphics.TOP);
		// The last argument is the DirectGraphics manipulation, so the 270 and 180 entries draw
		// the grass rotated.
		g.drawImage(grass1, 10, 10, 0, 0);
		g.drawImage(grass1, 30, 10, 0, 0);
		g.drawImage(grass1, 36, 45, 0, 0);
		g.drawImage(grass1, 65, 55, 0, 0);
		g.drawImage(grass1, 20, 60, 0, 0);
		g.drawImage(grass1, 40, 80, 0, 270);
		g.drawImage(grass1, 65, 40, 0, 270);
		g.drawImage(grass1, 75, 40, 0, 270);
		g.drawImage(grass1, 65, 55, 0, 0);
		g.drawImage(grass1, 75, 60, 0, 0);
		g.drawImage(grass1, 55, 90, 0, 180);
		g.drawImage(grass1, 52, 95, 0, 180);
		g.drawImage(grass1, 68, 90, 0, 180);
	}  


	/**
	 * Moves to the next level. It raises currentLevel, loads that level's numbers, banks Score
	 * into TotalScore and shows the banner. Level 6 means all five are done and goes to the
	 * game-over page 104.
	 */
	public void RestartLevel(Graphics g1)
	{  
		BoomCounter=0;
		String guide=new String("");
		// Starts at 0 for a new game, so the first call gives level 1.
		currentLevel++;
	
		switch(currentLevel)
		{
			case 1:
				InitLevel1();
			break;
			case 2:
				InitLevel2();
			break;
			case 3:
				InitLevel3();
			break;
			case 4:
				InitLevel4();
			break;
			case 5:
				InitLevel5();
			break;

		}
		
		g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		
		// Values past 5 load no level numbers and take this branch.
		if(currentLevel==6)
		{
		
		page=104;
		frames=1;	
		ResetSprites();
		String str1="";
		str1="";
		str1=str1+"Game Over";
		g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g1.setColor(194,163,78);
		g1.fillRoundRect(Width/2-35,Height/2-15,60,15,5,5);
		g1.setColor(128,64,0);
		g1.drawRoundRect(Width/2-35,Height/2-15,60,15,5,5);
		g1.setColor(0,0,0);
		g1.drawString(str1,Width/2-31,Height/2-11,Graphics.LEFT|Graphics.TOP);	
		
		// TotalScore holds the total across levels. Score only counts the current level.
		TotalScore+=Score;
		TimerFrame=0;
		TimerMin=0;
		TimerSec=0;
		Score=0;
		}
		else
		{
				switch(currentLevel)
				{
				case 1: guide=" Level 1";break;	
				case 2: guide=" Level  2";break;
				case 3: guide=" Level  3";break;
				case 4: guide=" Level  4";break;	
				case 5: guide=" Level  5";break;	
								
				default: break;
			
				}
		
				if(currentLevel>=1&&currentLevel<=5)
				{	
				g1.setColor(194,163,78);
				g1.fillRoundRect(Width/2-30,Height/2-15,50,15,5,5);
				g1.setColor(128,64,0);
				g1.drawRoundRect(Width/2-30,Height/2-15,50,15,5,5);
				g1.setColor(0,0,0);
				g1.drawString(guide,Width/2-25,Height/2-11,Graphics.LEFT|Graphics.TOP);
				}

		// frames=1 starts the page 103 wait from the beginning.
		frames=1;
		TotalScore+=Score;
		Score=0;
		TimerFrame=0;
		TimerMin=0;
		TimerSec=0;
		Score=0;
		page=103;
		}
		
	}


	/**
	 * Level 1: six small gooms, no big ones and 15 escapes allowed. Walls kill gooms here instead
	 * of pushing them.
	 */
	public void InitLevel1()
	{
		LevelMe=6;
		LevelBigMe=0;
		LevelEgg=0;
		BrickSpeed=10;
		MeSpeed=10;
		BigMeSpeed=40;
		LevelDrillMe=0;
		DrillMeSpeed=0;
		LevelBoomCounter=15;
		
	}
	/**
	 * Level 2 adds two big gooms, which spawn after 40 ticks. Drill settings are loaded but drills
	 * only run on levels 4 and 5.
	 */
	public void InitLevel2()
	{
		LevelMe=7;
		LevelBigMe=2;
		LevelEgg=0;		
		BigMeSpeed=40;
		BrickSpeed=8;
		MeSpeed=8;
		LevelDrillMe=0;
		DrillMeSpeed=40;
		LevelBoomCounter=10;
	}
	/**
	 * LevelEgg=1: of the three big slots, the first two spawn normally and slot 2 is filled only
	 * when an egg hatches.
	 */
	public void InitLevel3()
	{
		LevelMe=7;
		LevelBigMe=3;
		LevelEgg=1;		
		BigMeSpeed=30;
		BrickSpeed=7;
		MeSpeed=8;
		LevelDrillMe=0;
		DrillMeSpeed=40;
		LevelBoomCounter=10;

	}
	/**
	 * Level 4: LevelBigMe 4 and LevelEgg 2, so slots 0 and 1 spawn normally and slots 2 and 3 wait
	 * for eggs. Two drill gooms also join.
	 */
	public void InitLevel4()
	{
		LevelMe=8 ;
		LevelBigMe=4 ;
		LevelEgg=2 ;
		BigMeSpeed=60;
		BrickSpeed=7;
		MeSpeed=8;
		LevelDrillMe=2;
		DrillMeSpeed=40;
		LevelBoomCounter=10;

	}
	/**
	 * Level 5: five big slots, three of them normal and two hatched, plus three drill gooms.
	 */
	public void InitLevel5()
	{
		LevelMe=8 ;
		LevelBigMe=5 ;
		LevelEgg=2 ;
		BigMeSpeed=80;
		BrickSpeed=6;
		MeSpeed=8;
		LevelDrillMe=3;
		DrillMeSpeed=60;
		LevelBoomCounter=10;

	}

	/**
	 * Moves and draws everything for one tick. Eggs hatch, gooms walk, escapes are counted, death
	 * fades advance, flying bricks rise, and the wall and wing are drawn, in that order.
	 */
	public void redraw_plane(DirectGraphics g)
	{
		if(Egg[0].Alive==1)
		{

				// Frames counts ticks since the egg was laid. ReleaseEgg starts it at 1.
				Egg[0].Frames++;

				// An egg hatches after 120 ticks into the first free hatch slot,
				// LevelBigMe-LevelEgg or the one after it below LevelBigMe. If none is free, the egg keeps
				// counting and tries again each tick.
				if(Egg[0].Frames>120)
				{
					int i=LevelBigMe-LevelEgg;
					if(BigMe[i].Alive==0&&BigMe[i].Moving==0)
					{
						BigMe[i].X=Egg[0].X;
						BigMe[i].Y=Egg[0].Y;
						BigMe[i].Alive=1;
						BigMe[i].Moving=1;
						BigMe[i].Frames=1;
						Egg[0].X=Width;
						Egg[0].Y=Height;
						Egg[0].Alive=0;
						Egg[0].Moving=0;
						Egg[0].Frames=1;

					}	
					else if(i+1<LevelBigMe&&BigMe[i+1].Alive==0&&BigMe[i+1].Moving==0)
					{
						BigMe[i+1].X=Egg[0].X;
						BigMe[i+1].Y=Egg[0].Y;
						BigMe[i+1].Alive=1;
						BigMe[i+1].Moving=1;
						BigMe[i+1].Frames=1;
						Egg[0].X=Width;
						Egg[0].Y=Height;
						Egg[0].Alive=0;
						Egg[0].Moving=0;
						Egg[0].Frames=1;

					}
	
				}
				Egg[0].Draw(g);
		}

		if(Egg[1].Alive==1)
		{

				Egg[1].Frames++;

				if(Egg[1].Frames>120)
				{
					int i=LevelBigMe-LevelEgg;
					if(BigMe[i].Alive==0&&BigMe[i].Moving==0)
					{
						BigMe[i].X=Egg[1].X;
						BigMe[i].Y=Egg[1].Y;
						BigMe[i].Alive=1;
						BigMe[i].Moving=1;
						BigMe[i].Frames=1;
						Egg[1].X=Width;
						Egg[1].Y=Height;
						Egg[1].Alive=0;
						Egg[1].Moving=0;
						Egg[1].Frames=1;

					}	
					else if(i+1<LevelBigMe&&BigMe[i+1].Alive==0&&BigMe[i+1].Moving==0)
					{
						BigMe[i+1].X=Egg[1].X;
						BigMe[i+1].Y=Egg[1].Y;
						BigMe[i+1].Alive=1;
						BigMe[i+1].Moving=1;
						BigMe[i+1].Frames=1;
						Egg[1].X=Width;
						Egg[1].Y=Height;
						Egg[1].Alive=0;
						Egg[1].Moving=0;
						Egg[1].Frames=1;

					}

	
				}
				Egg[1].Draw(g);
		}

			

		// Only the first LevelMe slots are active. Slot states are: walking (Alive 1, frames 0–1),
		// fading (frames 2–3), or waiting to respawn (Alive 0, frame 0).
		for(int i=0;i<LevelMe;i++)
		{
			if(Me[i].Alive==1&&(Me[i].getFrame()>=0&&Me[i].getFrame()<=1))
			{
				if(Me[i].Moving==1)
				{
				// Level 1 gooms walk straight right 4 px per tick. Later levels go through MoveMe
				// so the wall can steer them.
				switch(currentLevel)
				 {
					case 1: Me[i].X+=4;break;
					case 2: MoveMe(i);break;
					case 3: MoveMe(i);break;
					case 4: MoveMe(i);break;
					case 5:case 6:case 7:case 8:case 9:case 10: MoveMe(i);break;
					default: break;
							
				 }
                    
				// Reaching the right edge is an escape that costs 1. With level 1's limit of 15,
				// the fifteenth escape sets GameOver to 0.
				if(Me[i].X>=Width)
				{
					Me[i].X=Width;
					Me[i].Alive=0;
					Me[i].Moving=0;
					Me[i].Frames=1;
					BoomCounter+=1;
					if(BoomCounter>=LevelBoomCounter)
					{
						GameOver=0;
					}

				}

				}
				
				// Walking frames alternate 0 and 1 on each tick.
				if(currentLevel>=1&&currentLevel<=5)
				{
				if(Me[i].getFrame()==0)
					Me[i].setFrame(1);
				else if(Me[i].getFrame()==1)
					Me[i].setFrame(0);
				}

				Me[i].Draw(g,MeImages);
							
				// Dir 2 is set when the wall pushes a goom. It goes back to straight walking once
				// the goom is at or below the first empty wall slot, since Y+10>=slotY+10 is the
				// same as Y>=slotY.
				if(Me[i].Dir==2&&Me[i].Y+10>=EmptyBrick[CurrentHoldBrick].Y+10)  
				Me[i].Dir=0;
			
			}
			else if(Me[i].getFrame()>=2&&Me[i].getFrame()<=3)
			{
				Me[i].Draw(g,MeImages);
				if(Me[i].getFrame()==2)
				{
					Me[i].setFrame(3);
					Me[i].Frames=1;
				}
				else if(Me[i].getFrame()==3)
				{
					Me[i].setFrame(0);
					Me[i].X=Width;
					Me[i].Alive=0;
					Me[i].Moving=0;
					Me[i].Frames=1;
					
				}
			}
		
		}
		
		// Big gooms walk 3 px per tick. An escape costs 2 on every level listed.
		for(int i=0;i<LevelBigMe;i++)
		{
			if(BigMe[i].Alive==1&&(BigMe[i].getFrame()>=0&&BigMe[i].getFrame()<=2))
			{
				if(BigMe[i].Moving==1)
				{
				BigMe[i].X+=3;
					
				if(BigMe[i].X>Width)
				{
					BigMe[i].X=Width;
					BigMe[i].Alive=0;
					BigMe[i].Moving=0;
					BigMe[i].Frames=1;
					switch(currentLevel)
					{
						case 1: BoomCounter+=2;break;
						case 2: BoomCounter+=2;break;
						case 3: BoomCounter+=2;break;
						case 4: BoomCounter+=2;break;
						case 5:case 6:case 7:case 8:case 9:case 10: BoomCounter+=2;break;
						default: break;
									
					}
					if(BoomCounter>=LevelBoomCounter)
					{
						GameOver=0;
					}

				}

				}
				
						
				// Frame 2 marks a big goom hit once. Frames counts up here, and BigColBrick1 needs
				// it to reach 5 before a second hit kills.
				if(BigMe[i].getFrame()==0)
					BigMe[i].setFrame(1);
				else if(BigMe[i].getFrame()==1)
					BigMe[i].setFrame(0);
				else if(BigMe[i].getFrame()==2)
					BigMe[i].Frames++;

				BigMe[i].Draw(g,BigMeImages);
				
			}
			else if(BigMe[i].getFrame()>=3&&BigMe[i].getFrame()<=4)
			{
				BigMe[i].Draw(g,BigMeImages);
				if(BigMe[i].getFrame()==3)
				{
					BigMe[i].setFrame(4);
				}
				else if(BigMe[i].getFrame()==4)
				{
					BigMe[i].setFrame(0);
					BigMe[i].X=Width;
				}
			}
		
		}
		// Drill gooms are active only on levels 4 and 5. They follow the same rules as big gooms,
		// with their own images.
		if(currentLevel>=4&&currentLevel<=5)
		{
		
		for(int i=0;i<LevelDrillMe;i++)
		{
			if(DrillBigMe[i].Alive==1&&(DrillBigMe[i].getFrame()>=0&&DrillBigMe[i].getFrame()<=2))
			{
				if(DrillBigMe[i].Moving==1)
				{
				DrillBigMe[i].X+=3;
					
				if(DrillBigMe[i].X>Width)
				{
					DrillBigMe[i].X=Width;
					DrillBigMe[i].Alive=0;
					DrillBigMe[i].Moving=0;
					DrillBigMe[i].Frames=1;
					switch(currentLevel)
					{
						case 1: BoomCounter+=2;break;
						case 2: BoomCounter+=2;break;
						case 3: BoomCounter+=2;break;
						case 4: BoomCounter+=2;break;
						case 5:case 6:case 7:case 8:case 9:case 10: BoomCounter+=2;break;
						default: break;
									
					}
					if(BoomCounter>=LevelBoomCounter)
					{
						GameOver=0;
					}

				}

				}
				
						
				if(DrillBigMe[i].getFrame()==0)
					DrillBigMe[i].setFrame(1);
				else if(DrillBigMe[i].getFrame()==1)
					DrillBigMe[i].setFrame(0);
				else if(DrillBigMe[i].getFrame()==2)
					DrillBigMe[i].Frames++;

				DrillBigMe[i].Draw(g,DrillBigMeImages);
				
			}
			else if(DrillBigMe[i].getFrame()>=3&&DrillBigMe[i].getFrame()<=4)
			{
				DrillBigMe[i].Draw(g,DrillBigMeImages);
				if(DrillBigMe[i].getFrame()==3)
				{
					DrillBigMe[i].setFrame(4);
				}
				else if(DrillBigMe[i].getFrame()==4)
				{
					DrillBigMe[i].setFrame(0);
					DrillBigMe[i].X=Width;
				}
			}
		
		}
		}
	
			

		// Bricks either rest in their lane, rise while Moving, or wait parked while Animate counts
		// down their respawn.
		for(int i=0;i<4;i++)
		{

			if(Brick[i].Alive==1&&Brick[i].getFrame()==0)
			{
				if(Brick[i].Moving==1)
				{
					// A thrown brick rises 5 px per tick. From y 90 it passes y 0 after 19 ticks
					// (90-95=-5) unless it hits something or attaches to the wall.
					Brick[i].Y-=5;
					
					// Parked at y 208 with Frames=1, which starts the BrickSpeed countdown in
					// Animate.
					if(Brick[i].Y<0)
					{
						Brick[i].Y=208;
						Brick[i].Alive=0;
						Brick[i].Moving=0;
						Brick[i].Frames=1;
						
					}

				}

				Brick[i].Draw(g,BrickImages);
				
			}
			else if(Brick[i].Alive==0&&(Brick[i].getFrame()==1||Brick[i].getFrame()==2))
			{
				if(Brick[i].getFrame()==1)
				{
					Brick[i].setFrame(0);					
				}
				else if(Brick[i].getFrame()==2)
				{
					Brick[i].setFrame(0);
				}

				Brick[i].Draw(g,BrickImages);

			}
		
		}

		
		// Only slots with Alive 1 are drawn. Slots with Alive 2 are being knocked out by a drill
		// and stay hidden.
		for(int i=0;i<15;i++)
		{
			if(EmptyBrick[i].Alive==1)
			{
        		EmptyBrick[i].Draw(g);			
			}
		}

		// ReleaseBrick shows wing frame 1 and sets frames to 1. Two paints later frames is 3 and
		// the wing goes back to frame 0. frames then cycles 1 to 3 during play.
		if(Wing.Alive==1)
		{
			Wing.Draw(g,WingImages);
			
			if(frames==3)
			{
				if(Wing.getFrame()==1)
					Wing.setFrame(0);
				frames=1;
			}
		}
	}
	
	
		/**
		 * Moves small goom i one step for levels 2 to 5 according to Dir. This class only assigns
		 * Dir 0 (walk right) and 2 (slide down past the wall).
		 */
		void MoveMe(int i)
	{

		
		switch(Me[i].Dir)
		{
			 
			// Walking speed grows with the level: 4, 5, 6 and 7 px per tick for levels 2 to 5.
			// Other levels do not move.
			case 0:
			
				switch(currentLevel)
				{
					case 2:	Me[i].X += 4;break;
					case 3:	Me[i].X += 5;break;
					case 4:	Me[i].X += 6;break;
					case 5:Me[i].X += 7;break;
					default: break;
				}
			break;
				
			// The vertical and diagonal cases undo their own step instead of crossing y 0 or y 80,
			// so a goom stuck at a limit stays in place.
			case 1:
				Me[i].Y-=5;
				if(Me[i].Y<0)
 					Me[i].Y+=5;
				break;
			// Sliding down does not change X. Example: with three wall bricks, the first empty
			// slot is at y 30, and a goom pushed at y 12 moves to 17, 22, 27, 32 and then walks
			// right again.
			case 2:
				Me[i].Y+=5;
				if(Me[i].Y>80)
					Me[i].Y-=5;
				break;
			case 3:
				Me[i].X++;
				Me[i].Y--;
				if(Me[i].Y<0)
				{
					Me[i].Y++;
					Me[i].X--;
				}
				break;
			case 4:
				Me[i].X++;
				Me[i].Y++;
				if(Me[i].Y>80)
				{
					Me[i].Y--;
					Me[i].X--;
				}
				break;

		}


	}
	
	/**
	 * Wall slots. Alive 0 is empty, 1 is placed brick, 2 is being knocked out.
	 */
	Sprite[] EmptyBrick;

	/**
	 * Lets at most one big goom drop an egg per call. A goom that spawns normally and is walking
	 * drops it when its X+2 is in one of three 15 px windows starting at the x of lanes 0, 1 and
	 * 2. The egg takes the first free of the two egg sprites.
	 */
	public void ReleaseEgg()
	{
		int stop=0;

		for (int i = 0; i < LevelBigMe-LevelEgg; i++)
		{
			stop=0;
			if (BigMe[i].Alive==1 && BigMe[i].Moving==1)
			{
				// X+2 from 10 up to 24 matches the window over lane 0, so a goom at X 8 to 22 can
				// drop here. The other windows start at 37 and 64.
				if(BigMe[i].X+2>=10 && BigMe[i].X+2<25) 
				{
					if (Egg[0].Alive==0)
					{
						Egg[0].X=BigMe[i].X+2;
						Egg[0].Y=BigMe[i].Y+3;
						Egg[0].Alive=1;
						Egg[0].Frames=1;
 						stop=1;
						// Starts the cooldown kept in Animate. eggCooldown goes from 1 to 16 and
						// then back to 0, which gives about 16 ticks between eggs once frames2 has
						// settled.
						eggCooldown=1;
						break;

					}
					else if(Egg[1].Alive==0)
					{
						Egg[1].X=BigMe[i].X+2;
						Egg[1].Y=BigMe[i].Y+3;
						Egg[1].Alive=1;
						Egg[1].Frames=1;
 						stop=1;
						eggCooldown=1;
						break;

					
							
						}
				}				
				else if(BigMe[i].X+2>=37 && BigMe[i].X+2<52) 
				{
					if (Egg[0].Alive==0)
					{
						Egg[0].X=BigMe[i].X+2;
						Egg[0].Y=BigMe[i].Y+3;
						Egg[0].Alive=1;
						Egg[0].Frames=1;
						stop=1;
						eggCooldown=1;
						break;
					
						
					}
					else if(Egg[1].Alive==0)
					{
						Egg[1].X=BigMe[i].X+2;
						Egg[1].Y=BigMe[i].Y+3;
						Egg[1].Alive=1;
						Egg[1].Frames=1;
						stop=1;
						eggCooldown=1;
						break;

							
				
						
					}
				}
				else if(BigMe[i].X+2>=64 && BigMe[i].X+2<79) 
				{
					if (Egg[0].Alive==0)
					{
						Egg[0].X=BigMe[i].X+2;
						Egg[0].Y=BigMe[i].Y+3;
						Egg[0].Alive=1;
						Egg[0].Frames=1;
						stop=1;
						eggCooldown=1;
						break;

					
							
						}
					else if(Egg[1].Alive==0)
					{
						Egg[1].X=BigMe[i].X+2;
						Egg[1].Y=BigMe[i].Y+3;
						Egg[1].Alive=1;
						Egg[1].Frames=1;
						stop=1;
						eggCooldown=1;
						break;

					
							
						}
				}
			}
			if(stop==1)
				break;

		}
 
	

	}	

	/**
	 * Checks every brick lane against both eggs. A brick destroys an egg whether it is resting or
	 * flying.
	 */
	void EggColBrick()
	{
		int i=0,j=0;
		
		for(i=0;i< 4;i++)
		{
			EggColBrick1(i);			
		}
	}
			

	/**
	 * A live egg touching brick i is parked off screen at (Width, Height) before it can hatch.
	 */
	public void EggColBrick1(int i)
	{
		
		int k;
		if(Brick[i].Alive==1)
		{
			for(k=0;k< 2;k++)
			{
				if (Egg[k].Alive==1 
				&& Col(Egg[k].X,Egg[k].Y,Egg[k].Width,Egg[k].Height ,
				Brick[i].X,Brick[i].Y,Brick[i].Width,Brick[i].Height )==1)
				{
					Egg[k].Alive=0;
      				Egg[k].Moving=0;
					Egg[k].Frames=1;
 					Egg[k].X=Width;
					Egg[k].Y=Height;
				}
			}
		}
	}
	/**
	 * Parks every sprite off screen and marks it inactive. Only three drill sprites are reset,
	 * which matches the largest LevelDrillMe. eggCooldown=0 allows eggs again.
	 */
	public void ResetSprites()
	{
		int i=0;
		Wing.X=Width;
		Wing.Y=Height;
		// The wing stays alive, so it is still drawn when the next level moves it back to lane 0.
		Wing.Alive=1;
		for(i=0;i<8;i++)
		{
			Me[i].X=Width;
			Me[i].Y=Height;
			Me[i].Alive=0;
			Me[i].Moving=0;
			Me[i].Frames=1;
			Me[i].setFrame (0);
		}	
		for(i=0;i<4;i++)
		{
			Brick[i].X=Width;
			Brick[i].Y=Height;
			Brick[i].Alive=0;
			Brick[i].Moving=0;
			Brick[i].Frames=1;
			Brick[i].setFrame (0);
			
		}
		
		Egg[0].X=Width;
		Egg[0].Y=Height;
		Egg[0].Alive=0;
		Egg[1].X=Width;
		Egg[1].Y=Height;
		Egg[1].Alive=0;
		for(i=0;i<15;i++)
		{
			EmptyBrick[i].X=Width;
			EmptyBrick[i].Y=Height;
			EmptyBrick[i].Alive=0;
			EmptyBrick[i].Moving=0;
			EmptyBrick[i].Frames=1;
		}

		for(i=0;i<5;i++)
		{
			BigMe[i].X=Width;
			BigMe[i].Y=Height;
			BigMe[i].Alive=0;
			BigMe[i].Moving=0;
			BigMe[i].Frames=1;
			BigMe[i].setFrame(0); 
	
		}

		for(i=0;i<3;i++)
		{
			DrillBigMe[i].X=Width;
			DrillBigMe[i].Y=Height;
			DrillBigMe[i].Alive=0;
			DrillBigMe[i].Moving=0;
			DrillBigMe[i].Frames=1;
			DrillBigMe[i].setFrame(0);

	
		}
		eggCooldown=0;
	}

	
	/**
	 * One tick of play on page 41. It advances the countdown, counts down and respawns bricks and
	 * gooms, runs the collision checks for the level, attaches bricks to the wall, moves and draws
	 * everything, draws the status bar, and then checks for the end of the level.
	 */
	public void Animate(DirectGraphics g,Graphics g1)
	{
		int i=0;

		g1.setColor(255,204,102);
		g1.fillRect(0,0,Width,Height);
		
		DrawBGS(g,g1);
     			
		// A level already marked won goes back to the banner without moving anything.
		if(GameOver==1)
		{
			page=103;
			return;
			
		}
		else if (page==41)
		{

			// Five ticks make one second, so the one-minute limit runs out after 300 ticks of
			// play.
			TimerFrame++;
			if(TimerFrame%5==0)
			{
				TimerSec++;					
				if(TimerSec>=60)
				{
					TimerMin++;
					TimerSec=0;
				}
			}
			// When time runs out, the tick skips to the loss code after this block.
			if(TimerMin<TimerLimit[TimerCurrent])
			{

		// Thrown bricks wait BrickSpeed ticks before they reappear in their lane. With level 1's
		// 10, a brick parked with Frames 1 comes back on the tenth tick after. A resting brick has
		// Frames 0 and is left alone.
		for(int i4=0;i4<4;i4++)
		{

			if(Brick[i4].Alive==0&&Brick[i4].Moving==0)
			{
   					if(Brick[i4].Frames>=1&&Brick[i4].Frames<=BrickSpeed)
					Brick[i4].Frames++;
					if(Brick[i4].Frames>BrickSpeed)
					{
						Brick[i4].X=BrickPos[i4].X;
						Brick[i4].Y=BrickPos[i4].Y;
						Brick[i4].Alive=1;
						Brick[i4].Moving=0;
						Brick[i4].Frames=0;
						
					}

			}


		
		}

			// A small goom waits MeSpeed ticks after dying or fading, then restarts left of the
			// screen. The 20 px step per slot spreads the gooms out as they arrive.
			for(i=0;i<LevelMe;i++)
			{
				if(Me[i].Alive==0&&Me[i].Moving==0)
				{
					if(Me[i].Frames>=1&&Me[i].Frames<=MeSpeed)
					{
						Me[i].Frames++;
					}
					else if(Me[i].Frames>MeSpeed)
					{
							Me[i].X= -10- (i*20);
							if(Me[i].Frames%5==0)
							Me[i].Y=(random.nextInt()>>>1)%80+(EmptyBrick[CurrentHoldBrick].Y-10);
							if(Me[i].Y<=0)
							Me[i].Y=5;
							else if(Me[i].Y>=87)
							Me[i].Y=87;	
							Me[i].Alive=1;
							Me[i].Moving=1;
							Me[i].Frames=0;
							Me[i].setFrame(0);
						

					}

					else if(Me[i].Frames<=0)
					{
						Me[i].Frames++;
					}

				}
			}				


			// Only slots below LevelBigMe-LevelEgg spawn this way. The break stops the loop at the
			// first idle slot, so at most one big goom is counted down or launched per tick.
			for(i=0;i<LevelBigMe-LevelEgg;i++)
			{
				if(BigMe[i].Alive==0&&BigMe[i].Moving==0)
				{
					if(BigMe[i].Frames>=1&&BigMe[i].Frames<=BigMeSpeed)
					{
						BigMe[i].Frames++;
					}
					else if(BigMe[i].Frames>BigMeSpeed)
					{
						// Launches far left: slot 0 starts between -200 and -279, and slot 1
						// between -400 and -479. At 3 px per tick slot 0 needs at least 67 ticks
						// to reach x 0.
						BigMe[i].X= -((random.nextInt()>>>1)%80)- (i+1)*200;
						BigMe[i].Y=(random.nextInt()>>>1)%75;
						BigMe[i].Alive=1;
						BigMe[i].Moving=1;
						BigMe[i].Frames=0;
						BigMe[i].setFrame(0);

					}

					else if(BigMe[i].Frames<=0)
					{
						BigMe[i].Frames++;
					}
					break;

				}
			}
			// Drill gooms follow the same one-per-tick countdown and launch rule as big gooms.
			if(currentLevel>=4&&currentLevel<=5)
			{
				for(i=0;i<LevelDrillMe;i++)
				{
					if(DrillBigMe[i].Alive==0&&DrillBigMe[i].Moving==0)
					{
						if(DrillBigMe[i].Frames>=1&&DrillBigMe[i].Frames<=DrillMeSpeed)
						{
							DrillBigMe[i].Frames++;
						}
						else if(DrillBigMe[i].Frames>DrillMeSpeed)
						{
							DrillBigMe[i].X= -((random.nextInt()>>>1)%80)- (i+1)*200;
							DrillBigMe[i].Y=(random.nextInt()>>>1)%75;
							DrillBigMe[i].Alive=1;
							DrillBigMe[i].Moving=1;
							DrillBigMe[i].Frames=0;
							DrillBigMe[i].setFrame(0);

						}
						else if(DrillBigMe[i].Frames<=0)
						{
							DrillBigMe[i].Frames++;
						}

					break;
					}
				}
			}
			switch(currentLevel)
			{
			// On level 1 the wall kills small gooms on contact. MeColBrick runs here and again
			// after BrickHold below.
			case 1:
				MeColEmptyLevel1();
				MeColBrick();
										
							break;
			// From level 2 on, the wall pushes small gooms down instead of killing them, and big
			// gooms die on the wall.
			case 2:
				MeColEmptyLevel2();
				BigColBrick();
				BigColEmpty();
						
							break;

			case 3:
				MeColEmptyLevel2();
				BigColBrick();
				BigColEmpty();
				// Once frames2 has settled this test passes on every tick. An egg is tried only
				// while no cooldown is running.
				if(frames2%5==0)
				{
					if(eggCooldown==0)
					{
						ReleaseEgg();
					}
					else
					{							
						eggCooldown++;
						if(eggCooldown>15)
							eggCooldown=0;
					}
				}
				EggColBrick();
							break;

 			case 4:
				MeColEmptyLevel2();
				BigColBrick();
				BigColEmpty();
				if(frames2%5==0)
				{
					if(eggCooldown==0)
					{
						ReleaseEgg();
					}
					else
					{
						eggCooldown++;
						if(eggCooldown>15)
							eggCooldown=0;
					}
				}
				EggColBrick();
				DrillColEmpty();
				DrillColBrick();
							break;

			case 5:
				MeColEmptyLevel2();
				BigColBrick();
				BigColEmpty();
				if(frames2%5==0)
				{
					if(eggCooldown==0)
					{
						ReleaseEgg();
					}
					else
					{
						eggCooldown++;
						if(eggCooldown>15)
							eggCooldown=0;
					}
				}
				EggColBrick();
				DrillColEmpty();
				DrillColBrick();
							break;

			}
				// BrickHold runs after the collision checks, so a brick that hit a goom this tick
				// is no longer alive and cannot also join the wall.
				BrickHold();

				// Runs for every level. It is the only place small gooms score a kill.
				MeColBrick();
				redraw_plane(g);

				g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
				g1.setColor(206,173,66);
				g1.fillRoundRect(0,117,Width,11,1,1);

				g1.setColor(0,0,0);
				g1.drawString("S:"+Score,1,119,Graphics.LEFT|Graphics.TOP);	
	            
				
				g1.drawString("A:"+BoomCounter,30,119,Graphics.LEFT|Graphics.TOP);					
				g1.drawString("M:"+LevelBoomCounter,54,119,Graphics.LEFT|Graphics.TOP);				
								g1.drawString("L:"+currentLevel,80,119,Graphics.LEFT|Graphics.TOP);

	int min=TimerLimit[TimerCurrent]-1;
	int sec=59;
	min=min-TimerMin;
	sec=sec-TimerSec;
	if(min<0)
	{
		min=0;
		sec=0;
	}
	if(sec/10==0)
					g1.drawString(""+min+":0"+sec,100,119,Graphics.LEFT|Graphics.TOP);
				else
					g1.drawString(""+min+":"+sec,100,119,Graphics.LEFT|Graphics.TOP);
	
				
				// Reads the GameOver value left by escapes in redraw_plane or by BrickHold above,
				// and switches page if needed.
				CheckForGameOver(g1);

				return;
			}
				
			// Time out counts as a loss: the loss page is shown after the sprites are parked.
			GameOver=0;
			frames=1;
			page=110;
			ResetSprites();
		}
	}

	/**
	 * Lets drill gooms break the wall. A hit marks the touched slot and the one below it with
	 * Alive 2 and moves CurrentHoldBrick back to the touched slot.
	 */
	void DrillColEmpty()
	{

		// Slot 9 is reset directly when it carries the mark.
		if(EmptyBrick[9].Alive==2)
			EmptyBrick[9].Alive=0;
		

		// Passes one mark per tick down the wall: a marked slot with a placed brick below it is
		// cleared, and the mark moves to that brick.
		for(int t=0;t<15;t++)
		{
			if(EmptyBrick[t].Alive==2 && EmptyBrick[t+1].Alive==1)
			{
				EmptyBrick[t].Alive=0;
				EmptyBrick[t+1].Alive=2;
				break;
			}
		}

		for(int i=0;i<LevelDrillMe;i++)
		{
			if (DrillBigMe[i].Alive==1&&DrillBigMe[i].Moving==1)
			{		
				for(int j=0;j<15;j++)
				{
					if(EmptyBrick[j].Alive==1 && Col(DrillBigMe[i].X,DrillBigMe[i].Y,DrillBigMe[i].Width,DrillBigMe[i].Height,
						EmptyBrick[j].X,EmptyBrick[j].Y,EmptyBrick[j].Width,EmptyBrick[j].Height)==1)
					{
							// Marked slots are no longer drawn or hit-tested, and the next brick
							// that attaches goes into slot j.
							EmptyBrick[j].Alive=2;
							EmptyBrick[j+1].Alive=2;
							CurrentHoldBrick=j;
					}
				}
			}
		}

		
	}

	/**
	 * Checks all four brick lanes against the active drill gooms.
	 */
	void DrillColBrick()
	{
		int i=0,j=0;
		
		for(i=0;i< 4;i++)
		{
			DrillColBrick1(i);			
		}
	}

	
	/**
	 * Drill gooms take two hits like big gooms but give no score and play no sound.
	 */
	public void DrillColBrick1(int i)
	{
		
		int k;
		if(Brick[i].Alive==1)
		{
			for(k=0;k< LevelDrillMe;k++)
			{
				if (DrillBigMe[k].Alive==1&&DrillBigMe[k].Moving==1&&Col(DrillBigMe[k].X,DrillBigMe[k].Y,DrillBigMe[k].Width,DrillBigMe[k].Height 
				,Brick[i].X,Brick[i].Y,Brick[i].Width,Brick[i].Height )==1)
				{

						
					// First hit: frame 2, and Frames starts from 1. redraw_plane then raises
					// Frames on each tick.
					if(DrillBigMe[k].getFrame()==0||DrillBigMe[k].getFrame()==1)
					{
						DrillBigMe[k].setFrame(2);
						DrillBigMe[k].Frames=1;

					}
					else if(DrillBigMe[k].getFrame()==2)
					{
						// A second hit counts only once Frames has reached 5, about four ticks
						// after the first. An earlier overlap with the same brick does nothing.
						if (DrillBigMe[k].Frames >=5)
						{
							DrillBigMe[k].Alive=0;
							DrillBigMe[k].Moving=0;
							DrillBigMe[k].Frames=1;
							DrillBigMe[k].Dir=0;
								
							DrillBigMe[k].setFrame(3);

						}

					}
				}
			}
		}



	}

		
		
	/**
	 * Moves the wing one lane left or right. It stops at lanes 0 and 3 instead of wrapping. -3 and
	 * KEY_NUM4 count as left, and -4 and KEY_NUM6 as right.
	 */
	public void MoveWing(int keyCode)
	{
		
		if(keyCode==leftKey||keyCode==Canvas.KEY_NUM4||keyCode==-3)
		{
			if(WingCurrent-1<0)
				WingCurrent=0;
			else
				WingCurrent--;

			Wing.X=WingXY[WingCurrent].X;
			Wing.Y=WingXY[WingCurrent].Y;
		}
		else if(keyCode==rightKey||keyCode==Canvas.KEY_NUM6||keyCode==-4)
		{
			if(WingCurrent+1>3)
				WingCurrent=3;
			else
				WingCurrent++;
			Wing.X=WingXY[WingCurrent].X;
			Wing.Y=WingXY[WingCurrent].Y;
		}
		
		
	}


	/**
	 * Throws the brick of the wing's lane only if that brick is resting. A flying or respawning
	 * brick makes the key do nothing.
	 */
	void ReleaseBrick()
	{
		if(Brick[WingCurrent].Alive==1&&Brick[WingCurrent].Moving==0)
		{
				Brick[WingCurrent].Moving=1;
				// frames=1 plus wing frame 1 starts the short wing animation that redraw_plane
				// ends at frames 3.
				frames=1;
				Wing.setFrame(1);
			if(sndEnable==true)
			{
				MySound.stopSounds();	  
				MySound.playBrick();
			}	   
				
		}
		
	}

	/**
	 * Attaches a rising brick to the wall when it reaches the first empty slot. Nine placed bricks
	 * (slots 0 to 8) win the level.
	 */
	public void BrickHold()
	{
		int i=0;
		

			// Only lane 3 is checked, since its x of 91 is also the wall's column.
			i=3;

			if(Brick[i].Alive==1&&Brick[i].Moving==1&&Brick[i].Y<=EmptyBrick[CurrentHoldBrick].Y)
			{
				EmptyBrick[CurrentHoldBrick].Alive=1;
				CurrentHoldBrick++;
				// The ninth brick fills slot 8 at y 80 and pushes the index to 9. The level is won
				// and the index is held at 8.
				if(CurrentHoldBrick>8)
				{
					GameOver=1;
					CurrentHoldBrick=8;
				}

				// Y is set to Width, which parks the brick off screen. Frames=1 starts its respawn
				// countdown.
				Brick[i].Y=Width;
				Brick[i].Alive=0;
				Brick[i].Moving=0;
				Brick[i].Frames=1;
				if(sndEnable==true)
				{
					MySound.stopSounds();	 
					MySound.playAttach();
				}
			}
		

	}

	/**
	 * Returns 1 if two boxes given as x, y, width, height touch, else 0. Edges count as touching.
	 * Any corner of box 1 inside box 2 or either box's center inside the other is a hit.
	 */
	public int Col(int x1,int y1,int w1,int h1,int x2,int y2,int w2,int h2)
	{
		int status=0;

		// Example: box 1 at (0,0) sized 10x10 and box 2 at (10,10) sized 5x5 share the point
		// (10,10), so the corner test already returns 1.
		if(x1>=x2&&x1<=x2+w2&&y1>=y2&&y1<=y2+h2)
			status=1;
		if(status==0)
		if(x1+w1>=x2&&x1+w1<=x2+w2&&y1>=y2&&y1<=y2+h2)
			status=1;
		if(status==0)
		if(x1>=x2&&x1<=x2+w2&&y1+h1>=y2&&y1+h1<=y2+h2)
			status=1;
		if(status==0)
		if(x1+w1>=x2&&x1+w1<=x2+w2&&y1+h1>=y2&&y1+h1<=y2+h2)
			status=1;
		// Centers use integer division. Box 1 at x 3 with width 4 has center x (3+4+3)/2=5.
		if(status==0)
		if((x1+w1+x1)/2>=x2&&(x1+w1+x1)/2<=x2+w2&&(y1+h1+y1)/2>=y2&&(y1+h1+y1)/2<=y2+h2)
			status=1;
		if(status==0)
		if((x2+w2+x2)/2>=x1&&(x2+w2+x2)/2<=x1+w1&&(y2+h2+y2)/2>=y1&&(y2+h2+y2)/2<=y1+h1)
			status=1;
		return status;	

	}
	/**
	 * Level 1 wall rule: a walking goom that touches any placed wall slot starts its fade. This
	 * gives no score and is not an escape.
	 */
	void MeColEmptyLevel1() 
	{
		int j,k;

		for(j=0;j< 15;j++)
		{
			if(EmptyBrick[j].Alive==1)
			{
				
				for(k=0;k< LevelMe;k++)
				{
					if (Me[k].Alive==1&&Me[k].Moving==1&&Col(Me[k].X,Me[k].Y,Me[k].Width,Me[k].Height 
					,EmptyBrick[j].X,EmptyBrick[j].Y,EmptyBrick[j].Width,EmptyBrick[j].Height )==1)
					{
							

						Me[k].Alive=0;
						Me[k].Moving=0;
						Me[k].Frames=1;
						Me[k].setFrame(2);


					}
				}
			}
			

		}
		
	}
	
	/**
	 * Wall rule from level 2 on: a goom touching a placed slot is pushed 5 px left and set to
	 * slide down (Dir 2). It stays alive and walking.
	 */
	void MeColEmptyLevel2() 
	{
		int j,k;

		for(j=0;j< 15;j++)
		{
			if(EmptyBrick[j].Alive==1)
			{
				
				for(k=0;k< LevelMe;k++)
				{
					if (Me[k].Alive==1&&Me[k].Moving==1&&Col(Me[k].X,Me[k].Y,Me[k].Width,Me[k].Height 
					,EmptyBrick[j].X,EmptyBrick[j].Y,EmptyBrick[j].Width,EmptyBrick[j].Height )==1)
					{
							

						// Each slot touched in the same tick pushes again, so a goom overlapping
						// two slots moves back 10 px.
						Me[k].Dir=2;
						Me[k].X-=5;
						Me[k].setFrame(0);


					}
				}
			}
			

		}
		
	}

	/**
	 * Checks every brick lane against the active small gooms.
	 */
	void MeColBrick()
	{
		int i=0,j=0;
		
		for(i=0;i< 4;i++)
		{
			MeColBrick1(i);			
		}
	}

	
	/**
	 * Any live brick, resting or flying, kills a walking small goom it touches. The goom starts
	 * its two-frame fade and Score goes up by one.
	 */
	public void MeColBrick1(int i)
	{
		
		int k;
		if(Brick[i].Alive==1)
		{
			for(k=0;k< LevelMe;k++)
			{
				if (Me[k].Alive==1&&Me[k].Moving==1&&Col(Me[k].X,Me[k].Y,Me[k].Width,Me[k].Height 
				,Brick[i].X,Brick[i].Y,Brick[i].Width,Brick[i].Height )==1)
				{

					Me[k].Alive=0;
					Me[k].Moving=0;
					Me[k].Frames=1;
					Me[k].Dir=0;
					Me[k].setFrame(2);
					Score++;
					if(sndEnable==true)
					{
					MySound.stopSounds();	 
					MySound.playDead();
					}

				}
			}
		}
		
	}


	/**
	 * Checks every brick lane against all active big goom slots, including those filled by eggs.
	 */
	void BigColBrick() 
	{
		int i=0,j=0;
		
		for(i=0;i< 4;i++)
		{
			BigColBrick1(i);			
		}
	}

	/**
	 * Big gooms need two brick hits: the first sets frame 2, and the second must come at least
	 * five counted ticks later. Neither hit adds to Score.
	 */
	public void BigColBrick1(int i)
	{
		int k;
		if(Brick[i].Alive==1)
		{
			for(k=0;k< LevelBigMe;k++)
			{
				if (BigMe[k].Alive==1&&BigMe[k].Moving==1&&Col(BigMe[k].X,BigMe[k].Y,BigMe[k].Width,BigMe[k].Height 
				,Brick[i].X,Brick[i].Y,Brick[i].Width,Brick[i].Height )==1)
				{
					
					if(BigMe[k].getFrame()==0||BigMe[k].getFrame()==1)
					{
						BigMe[k].setFrame(2);
						BigMe[k].Frames=1;
						if(sndEnable==true)
						{
						MySound.stopSounds();	  
						MySound.playDead();
						}

					}
					else if(BigMe[k].getFrame()==2)
					{
						if (BigMe[k].Frames >=5)
						{
							BigMe[k].Alive=0;
							BigMe[k].Moving=0;
							BigMe[k].Frames=1;
							BigMe[k].Dir=0;
								
							BigMe[k].setFrame(3);

							if(sndEnable==true)
							{
				      		MySound.stopSounds();	  
							MySound.playDead();
								
							}

						}

					}
				}
			}
		}
		

	}

	/**
	 * Big gooms that touch a placed brick in wall slots 0 to 8 start their fade. This gives no
	 * score and is not an escape.
	 */
	void BigColEmpty()
	{
		int i,j,l;
	
			
		
		l=0;
		for(i=0;i< LevelBigMe;i++)
		{
			if(BigMe[i].Alive==1&&BigMe[i].Moving==1)
			{	
				for(j=0;j< 9;j++)
				{
					if(EmptyBrick[j].Alive==1&&Col(BigMe[i].X,BigMe[i].Y,BigMe[i].Width,BigMe[i].Height 
					,EmptyBrick[j].X,EmptyBrick[j].Y,EmptyBrick[j].Width,EmptyBrick[j].Height )==1)
					{
						
						
							BigMe[i].Alive=0;
							BigMe[i].Moving=0;
							BigMe[i].Frames=1;
							BigMe[i].Dir=0;
							BigMe[i].setFrame(3);

					}
					
							
				}

			}
		}
	

	}


	/**
	 * Acts on GameOver after a play tick. 0 leads to the loss page. 1 leads to the level banner,
	 * or to the game-over page when level 5 was just won.
	 */
	public void CheckForGameOver(Graphics g1)
	{
		
		
		
		if(GameOver==0)
		{
			
			frames=1;
			page=110;
			ResetSprites();			
			
		}
		else if(GameOver==1)
		{
			
			// A win is drawn at once into this paint, with the box, the "Level Over" text (except
			// after level 5) and the status bar. The page change shows from the next paint.
			g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
			frames=1;
			page=103;
			ResetSprites();

			g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
			g1.setColor(194,163,78);
			g1.fillRoundRect(Width/2-35,Height/2-15,60,15,5,5);
			g1.setColor(128,64,0);
			g1.drawRoundRect(Width/2-35,Height/2-15,60,15,5,5);
			g1.setColor(0,0,0);
			// currentLevel is still the finished level here, so 5+1==6 means the last level is
			// done.
			if(currentLevel+1==6)
			{
				page=104;
			}
			else
			g1.drawString("Level Over",Width/2-31,Height/2-11,Graphics.LEFT|Graphics.TOP);


				
					
				g1.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
				g1.setColor(206,173,66);
				g1.fillRoundRect(0,117,Width,11,1,1);

				g1.setColor(0,0,0);
				g1.drawString("S:"+Score,1,119,Graphics.LEFT|Graphics.TOP);	
	            
				
				g1.drawString("A:"+BoomCounter,30,119,Graphics.LEFT|Graphics.TOP);					
				g1.drawString("M:"+LevelBoomCounter,50,119,Graphics.LEFT|Graphics.TOP);				
								g1.drawString("L:"+currentLevel,80,119,Graphics.LEFT|Graphics.TOP);
	

	int min=TimerLimit[TimerCurrent]-1;
	int sec=59;
	min=min-TimerMin;
	sec=sec-TimerSec;
	if(min<0)
	{
		min=0;
		sec=0;
	}
					if(sec/10==0)
					g1.drawString(""+min+":0"+sec,100,119,Graphics.LEFT|Graphics.TOP);
				else
					g1.drawString(""+min+":"+sec,100,119,Graphics.LEFT|Graphics.TOP);
			
			

		

		}
		
	}

	/**
	 * Rank of the entry being added, counted from 1.
	 */
	public int wheretoinsert()
	{
		return insertIndex+1;	

	}
	
	/**
	 * Finds the first rank whose score is less than or equal to TotalScore, so a tie goes above
	 * the older entry. A total of 0 never qualifies. Each entry from there down is saved one rank
	 * lower, using 1-based record numbers (i1+1). The index is kept in insertIndex.
	 */
	public int CheckForInsert() 
	{
		
		for(int i=0;i<10;i++)
		{	
		
		// Example: with scores 80, 60, 50, ... and a TotalScore of 50, the test first passes at
		// i=2, so the new entry takes rank 3.
		if(rscores[i]<=TotalScore&&TotalScore!=0) 
		{
				// For i=2 the loop writes records 10 down to 4 from entries 8 down to 2. Only the
				// stored records are written here, not rnames or rscores.
				int i1=9;
                for(i1=9;i1>i;i1--)
				{
				   GameDataManager.number=i1+1;
				   GameDataManager.nameStr=rnames[i1-1];
				   GameDataManager.Score=rscores[i1-1];
				   GameDataManager.saveRecords();
				
				}
			insertIndex=i;
			return 1;
		}
	}
		// No rank passed the test, or TotalScore was 0.
		return 0;
		
		
	}
	
	/**
	 * Handles one press at a time and dispatches on the key code, then on page. Page changes take
	 * effect at the next paint.
	 */
	protected void keyPressed(int keyCode) {
		
		// keyHeld ignores every press until keyReleased clears it, so holding a key acts only
		// once.
		if(keyHeld==0)
		{
			keyHeld=1;
		
			// Key -6 on the setup, play or in-game menu pages opens the in-game menu with ingame
			// set. On any other page it returns to the main menu and clears ingame.
			if(keyCode==-6)
			{
				switch(page)
				{
					case 4:
					case 41:
					case 101:
						ingame=true;
						CurrentOption=1;
						page=101;
					break;
						default:
						ingame=false;
						CurrentOption=1;
						page=2;
				}
			}
			else if(keyCode==fireKey)
			{
				// Fire works as select on menus, next on text pages and throw during play.
				switch(page)
				{
					case 1:
						page=2;
					break;
					case 2:
						switch(CurrentOption)
						{
							// New game: clears the run's scores and level, sets CurrentHoldBrick
							// to -1 until InsidePageInitial resets it, and goes to page 4 for
							// level setup.
							case 1:
							   CurrentOption=1;
							   ingame=true;
							   hiscoreTuneStarts=0;
   							   GameDataManager.nameStr="";
							   insertIndex=1;
							   currentLevel=0;
							   GameOver=-1;
							   LevelBoomCounter=-1;
							   CurrentHoldBrick=-1;
							   CurrentOption=1;
							   Score=0;
							   TotalScore=0;
							   page=4;
							   repaint();
							break;
							case 2: page=21;break;
							case 3: page=31;break;
							case 4: page=12;break;
							case 5: page=221;CurrentOption=1;break;
							case 6: page=61;break;
							case 7: 
							   midlet.exitMIDlet();
							break;
						}
					break;
					
					// Leaving the high-score page resets the whole run and both tune counters, so
					// the tunes can play again next time.
					case 11:
							   CurrentOption=1;
   							   GameDataManager.nameStr="";
							   insertIndex=1;
							   currentLevel=0;
							   GameOver=-1;
							   LevelBoomCounter=-1;
							   CurrentHoldBrick=-1;
							   CurrentOption=1;
							   hallTuneStarts=0;
							   hiscoreTuneStarts=0;
							   Score=0;
							   TotalScore=0;
							   ingame=false;
							   BoomCounter=0;
    							  page=2;


					break;
				
				
					case 41:
						ReleaseBrick();
					break;

					case 12: page=13;break;
					// Returning from a sub-page selects the row that opened it. The in-game menu's
					// extra Continue row makes that number one higher: scores are 4 on page 2 and
					// 5 on page 101.
					case 13: 
					    if(ingame==false)
						{
					page=2;
					CurrentOption=4;
					}
						else
					{
					page=101;
					CurrentOption=5;

					}

					break;

					case 21: page=22;break;
					case 22:
					    if(ingame==false)
					{	page=2;
						CurrentOption=2;
					}
					else
					{
						page=101;
					CurrentOption=3;
							
					}
				
					break;

					case 31:
					if(ingame==false)
					{
						page=2;
						CurrentOption=3;
					}
					else
					{
						page=101;
					CurrentOption=4;
					}

					break;

					case 32:
						page=2;
					break;
					case 51:
						page=101;
					break;
					
					case 61:
						page=62;
					break;
					
					case 62:
					    if(ingame==false)
					{
						page=2;
						CurrentOption=6;
					}
					else
					{
							page=101;
					CurrentOption=7;
					}
					break;
					case 99:
						switch(CurrentOption)
						{
							case 1:
							page=4;	
							break;	
							case 2:
							page=4;	
							break;		
							case 3:
								page=4;
							break;
						}
					break;

					// Continue goes back to page 41 and keeps every sprite and counter as it was
					// when the menu opened.
					case 101:
						switch(CurrentOption)
						{
							case 1:
								page=41;	
							break;	
							// New game from the in-game menu clears the same fields as option 1 of
							// the main menu.
							case 2:
							   CurrentOption=1;
							   hiscoreTuneStarts=0;
   							   GameDataManager.nameStr="";
							   insertIndex=1;
							   currentLevel=0;
							   GameOver=-1;
							   LevelBoomCounter=-1;
							   CurrentHoldBrick=-1;
							   CurrentOption=1;
							   Score=0;
							   TotalScore=0;
							   page=4;
							   repaint();
							break;
							case 3:
								page=21;
								
							break;
							case 4:
								page=31;
							break;
							case 5:
								page=12;
							break;
							case 6:
							CurrentOption=1;
								page=221;
							break;
							case 7:
								page=61;
							break;
							case 8:
								midlet.exitMIDlet();
							break;
						}
					break;

					// The sound choice is saved as 1 or 0. Turning sound off also stops what is
					// playing.
					case 221:
						switch(CurrentOption)
						{
							case 1:
								sndEnable = true;
								gdm.saveSettings(1);
							break;
							case 2:
								sndEnable = false;	
								gdm.saveSettings(0);
								MySound.stopSounds();
							break;
							case 3:
							    if(ingame==false)
								{
									page=2;
									CurrentOption=5;
								}
								else
								{
									page=101;
									CurrentOption=6;

								}
							break;
						}
					break;	
				}
			}
			else if(keyCode==-1)
			{
				// Key -1 moves the highlight up and wraps from the first row to the last. On page
				// 2, going up from 1 gives 7.
				switch(page)
				{
				case 2:

					// Each page wraps at its own row count, so these limits must follow the number
					// of rows drawn.
					if(CurrentOption-1<1)
						CurrentOption=7;
					else
					CurrentOption--;

				break;
				case 221:
				if(CurrentOption-1<1)
						CurrentOption=3;
					else
					CurrentOption--;
					
				break;
				case 99:
				if(CurrentOption-1<1)
						CurrentOption=3;
					else
					CurrentOption--;
				break;
				case 101:
				if(CurrentOption-1<1)
						CurrentOption=8;
					else
					CurrentOption--;
				break;
				}
			}
			else if(keyCode==-2)
			{
				// Key -2 moves the highlight down and wraps from the last row back to 1.
				switch(page)
				{
				case 2:
					if(CurrentOption+1>7)
						CurrentOption=1;
					else
					CurrentOption++;	
				break;
				case 221:
					if(CurrentOption+1>3)
						CurrentOption=1;
					else
					CurrentOption++;
					
					
				break;
				case 99:
					if(CurrentOption+1>3)
						CurrentOption=1;
					else
					CurrentOption++;	
				break;
				case 101:
					if(CurrentOption+1>8)
						CurrentOption=1;
					else
					CurrentOption++;	
				break;
					
				}
			}
			else if(keyCode==-3)
			{
				// Moving the wing is only allowed on the play page. MoveWing decides the direction
				// from the same code.
				switch(page)
				{		
				case 41:
					MoveWing(keyCode);
				break;
				}		
			}
			else if(keyCode==-4)
			{
				
				switch(page)
				{
				case 41:
					MoveWing(keyCode);
				break;
				}
			}
			else if(keyCode==Canvas.KEY_NUM4)
			{
				switch(page)
				{

				
				case 41:
					MoveWing(keyCode);
				break;
				}
				
			}
			else if(keyCode==Canvas.KEY_NUM6)
			{  
			
				switch(page)
				{

				case 41:
					MoveWing(keyCode);
				break;
				}
				 

				
				
			}
			else if(keyCode==Canvas.KEY_NUM5)
			{
				// KEY_NUM5 throws like the fire key, but only during play.
				switch(page)
				{
				
				
				case 41:
					ReleaseBrick();
				break;
				}
				
			}
		}
	}
	
	/**
	 * Any release unlocks keyPressed, even for a key other than the one pressed.
	 */
	protected void keyReleased(int keyCode) {
			
			keyHeld=0;
		
	}

	
	
	

	
	
	
	
	public void endgame()
	{
	}
	
	/**
	 * Asks the runtime for garbage collection. The canvas fields are left as they are.
	 */
	public void destroy(){
		System.gc();
	}
	/**
	 * When the canvas is hidden on a play or setup page, it switches to the in-game menu, so play
	 * does not carry on unseen. Other pages stay as they are, as with the left soft key.
	 */
	public void hideNotify()
	{
	   if(page==4||page==41||page==101)
	   {
	   ingame=true;
       page=101;
	   CurrentOption=1;
	   }
	}
  
	
	
}
