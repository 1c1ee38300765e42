/*
 * Runs a one-screen shooter on a MIDP canvas. showNotify starts a thread whose loop calls step
 * every 80 ms while playing and not paused, then repaints, and stops once th no longer names it.
 * step, keyPressed, newGame and paint are synchronized on the screen, so the shot and enemy arrays
 * are never read half-updated. Shots and enemies live in fixed pools of parallel arrays, each slot
 * switched on by fon or es, and a hit on the ship starts a death count that returns play to the
 * main page.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Pscreen extends Canvas implements Runnable{
	// 1: the main page, 2: playing. The MAINPAGE command sets 1 from outside, so it is read
	// each time the screen draws or steps.
	static int gamestate=1;
	/**
	 * fire adds nothing when all twelve shots are flying, and no enemy spawns while all six slots
	 * are busy.
	 */
	static final int SHOTS=12,ENEMIES=6;
	static final String[] weapons={"GUN","SPREAD"};
	DreamPlanet midlet;
	Nsound ns;
	/**
	 * Volatile so the loop thread sees the null that hideNotify writes, or the new thread that
	 * showNotify writes, from the host's thread.
	 */
	volatile Thread th;
	Random rnd=new Random();
	/**
	 * over stays true after play returns to the main page, so that page shows the final score
	 * until newGame clears it.
	 */
	boolean paused=false,over=false;
	/**
	 * dead is 0 while the ship lives. A hit sets it to 1 and each step adds one, so the main page
	 * returns on the step that makes it 16, fifteen steps after the hit.
	 */
	int time,score,bombs,weapon,dead;
	// the ship faces left: 4 moves it forward, 6 backward; enemies come from the left
	int sx,sy;
	int[] fx=new int[SHOTS],fy=new int[SHOTS],fdy=new int[SHOTS];
	boolean[] fon=new boolean[SHOTS];
	// es: 0 none, 1 flying, 2 and up exploding
	int[] ex=new int[ENEMIES],ey=new int[ENEMIES],es=new int[ENEMIES];

	public Pscreen(DreamPlanet m)
	{
		midlet=m;
		ns=new Nsound();
	}
	synchronized void newGame()
	{
		sx=getWidth()-20;
		sy=getHeight()/2;
		time=0;
		score=0;
		bombs=3;
		weapon=0;
		dead=0;
		over=false;
		for(int i=0;i<SHOTS;i++)
			fon[i]=false;
		for(int i=0;i<ENEMIES;i++)
			es[i]=0;
		gamestate=2;
		// the host may hide the screen last while it stays shown, so a new game starts its loop
		if(th==null)
			showNotify();
	}
	public void pause()
	{
		paused=true;
		repaint();
	}
	public void resume()
	{
		paused=false;
		repaint();
	}
	public void soundOn()
	{
		ns.enabled=true;
	}
	public void soundOff()
	{
		ns.enabled=false;
	}
	protected void showNotify()
	{
		// If an earlier thread is still running, its loop ends at its next check because th now
		// names the new thread.
		th=new Thread(this);
		th.start();
	}
	protected void hideNotify()
	{
		th=null;
	}
	public void run()
	{
		Thread me=Thread.currentThread();
		while(th==me)
		{
			if(!paused && gamestate==2)
				step();
			repaint();
			try
			{
				Thread.sleep(80);
			}
			catch(InterruptedException e)
			{
			}
		}
	}
	void boom(int i)
	{
		// Any es of 2 or more is an explosion: step raises it each frame and frees the slot once
		// it passes 8, so the blast lasts seven steps.
		es[i]=2;
		ns.start(0);
	}
	synchronized void step()
	{
		// gamestate can change between run's check and taking the lock, so it is checked again
		// here.
		if(gamestate!=2)
			return;
		int w=getWidth(),h=getHeight();
		time++;
		if(dead>0 && ++dead>15)
		{
			gamestate=1;
			return;
		}
		if(dead==0 && time%15==0)
		{
			for(int i=0;i<ENEMIES;i++)
				if(es[i]==0)
				{
					es[i]=1;
					ex[i]=-8;
					// nextInt(h-28) gives 0 to h-29, so y spans 20 to h-9, below the status line.
					// The canvas must be taller than 28 px, because nextInt rejects a bound of 0
					// or less.
					ey[i]=20+rnd.nextInt(h-28);
					break;
				}
		}
		for(int j=0;j<SHOTS;j++)
			if(fon[j])
			{
				fx[j]-=8;
				fy[j]+=fdy[j];
				if(fx[j]<0 || fy[j]<0 || fy[j]>h)
					fon[j]=false;
			}
		for(int i=0;i<ENEMIES;i++)
		{
			if(es[i]>1)
			{
				if(++es[i]>8)
					es[i]=0;
				continue;
			}
			if(es[i]==0)
				continue;
			// Speed grows with score: 2 px per step at scores 0 to 9, and 4 px at score 25.
			ex[i]+=2+score/10;
			if(ex[i]>w+8)
			{
				es[i]=0;
				continue;
			}
			for(int j=0;j<SHOTS;j++)
				if(fon[j] && Math.abs(fx[j]-ex[i])<8 && Math.abs(fy[j]-ey[i])<8)
				{
					fon[j]=false;
					boom(i);
					score++;
					break;
				}
			// The es==1 test skips an enemy that a shot has already turned into an explosion this
			// step.
			if(es[i]==1 && dead==0 && Math.abs(ex[i]-sx)<12 && Math.abs(ey[i]-sy)<10)
			{
				boom(i);
				dead=1;
				over=true;
			}
		}
	}
	void fire(int dy)
	{
		for(int j=0;j<SHOTS;j++)
			if(!fon[j])
			{
				fon[j]=true;
				fx[j]=sx-8;
				fy[j]=sy;
				fdy[j]=dy;
				return;
			}
	}
	protected synchronized void keyPressed(int k)
	{
		if(gamestate!=2)
		{
			if(k==KEY_NUM5)
			{
				// a new game starts unpaused, with Pause back on the screen
				if(paused)
					midlet.commandAction(midlet.resume,this);
				newGame();
			}
		}
		else if(dead==0 && !paused)
		{
			int w=getWidth(),h=getHeight();
			switch(k)
			{
			// The clamps keep the ship between y 20 and h-8 and between x 8 and w-8, so it stays
			// below the status line at y 15.
			case KEY_NUM2: sy=Math.max(20,sy-6); break;
			case KEY_NUM8: sy=Math.min(h-8,sy+6); break;
			case KEY_NUM4: sx=Math.max(8,sx-6); break;
			case KEY_NUM6: sx=Math.min(w-8,sx+6); break;
			case KEY_NUM5:
				fire(0);
				if(weapon==1)
				{
					fire(-2);
					fire(2);
				}
				break;
			case KEY_NUM1: weapon=(weapon+1)%weapons.length; break;
			case KEY_NUM3:
				// a bomb blows up every enemy in flight
				if(bombs>0)
				{
					bombs--;
					for(int i=0;i<ENEMIES;i++)
						if(es[i]==1)
						{
							boom(i);
							score++;
						}
				}
				break;
			}
		}
		repaint();
	}
	protected void keyRepeated(int k)
	{
		// Weapon switching and bombs need a fresh press; holding any other key repeats its action.
		if(k!=KEY_NUM1 && k!=KEY_NUM3)
			keyPressed(k);
	}
	protected synchronized void paint(Graphics g)
	{
		int w=getWidth(),h=getHeight();
		g.setColor(0x000000);
		g.fillRect(0,0,w,h);
		g.setColor(0xffffff);
		if(gamestate!=2)
		{
			g.drawString("DREAM PLANET",w/2,h/4,Graphics.TOP|Graphics.HCENTER);
			if(over)
				g.drawString("GAME OVER  SCORE "+score,w/2,h/2-10,Graphics.TOP|Graphics.HCENTER);
			g.drawString("Press 5 to start",w/2,h*3/4,Graphics.TOP|Graphics.HCENTER);
			return;
		}
		g.drawString("SCORE "+score+" BOMB "+bombs+" "+weapons[weapon],2,0,Graphics.TOP|Graphics.LEFT);
		g.drawLine(0,15,w,15);
		for(int i=0;i<ENEMIES;i++)
		{
			if(es[i]==1)
			{
				g.setColor(0xff4040);
				g.fillTriangle(ex[i]+6,ey[i],ex[i]-6,ey[i]-6,ex[i]-6,ey[i]+6);
			}
			else if(es[i]>1)
			{
				g.setColor(0xffa000);
				// The blast circle is es*4 px across, 32 px at es 8.
				g.fillArc(ex[i]-es[i]*2,ey[i]-es[i]*2,es[i]*4,es[i]*4,0,360);
			}
		}
		g.setColor(0xffff00);
		for(int j=0;j<SHOTS;j++)
			if(fon[j])
				g.drawLine(fx[j],fy[j],fx[j]+6,fy[j]-fdy[j]);
		if(dead==0)
		{
			g.setColor(0x40ff40);
			g.fillTriangle(sx-8,sy,sx+6,sy-6,sx+6,sy+6);
		}
		else
		{
			g.setColor(0xffa000);
			// The death circle is dead*2 px across, at most 30 px, because at dead 16 the main
			// page is drawn instead.
			g.fillArc(sx-dead,sy-dead,dead*2,dead*2,0,360);
		}
		if(paused)
		{
			g.setColor(0xffffff);
			g.drawString("PAUSED",w/2,h/2,Graphics.TOP|Graphics.HCENTER);
		}
	}
}
