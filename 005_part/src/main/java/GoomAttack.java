import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the loading screen while GameCanvas loads its images, then the title page, and repaints
 * the canvas about every 200 ms: one paint is one game tick.
 */
public class GoomAttack extends MIDlet implements CommandListener
{
	Canvas loading;
	GameCanvas canvas;
	Timer timer;
	Form form;
	TextField name;

	public void startApp()
	{
		if(canvas!=null)
			return;
		loading=new Canvas()
		{
			protected void paint(Graphics g)
			{
				int w=getWidth(),h=getHeight();
				g.setColor(0,0,0);
				g.fillRect(0,0,w,h);
				g.setColor(255,255,255);
				g.drawString("Loading...",w/2,h/2-14,Graphics.HCENTER|Graphics.TOP);
				g.drawRect(10,h/2+4,w-21,8);
				g.fillRect(10,h/2+4,(w-21)*GameCanvas.loadedMedia/GameCanvas.totalMedia,8);
			}
		};
		Display.getDisplay(this).setCurrent(loading);
		canvas=new GameCanvas(this);
		canvas.page=1;
		Display.getDisplay(this).setCurrent(canvas);
		timer=new Timer();
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				canvas.repaint();
			}
		},200,200);
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		if(timer!=null)
			timer.cancel();
		if(canvas!=null)
			canvas.MySound.stopSounds();
	}

	public void exitMIDlet()
	{
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * Asks once for the name of a new high score; OK stores it at the rank CheckForInsert chose
	 * and shows the table's new entry (page 11).
	 */
	public void ShowForm()
	{
		if(form!=null)
			return;
		form=new Form("New high score");
		name=new TextField("Your name","",8,TextField.ANY);
		form.append(name);
		form.addCommand(new Command("OK",Command.OK,1));
		form.setCommandListener(this);
		Display.getDisplay(this).setCurrent(form);
	}

	public void commandAction(Command c,Displayable d)
	{
		GameDataManager.number=canvas.wheretoinsert();
		GameDataManager.nameStr=name.getString();
		GameDataManager.Score=canvas.TotalScore;
		GameDataManager.saveRecords();
		canvas.page=11;
		form=null;
		Display.getDisplay(this).setCurrent(canvas);
	}
}
