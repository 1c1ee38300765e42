import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class DreamPlanet extends MIDlet implements CommandListener{
	Display display;
	Command mainpage,help,resume,pause,soundOn,soundOff;
	Pscreen ts;
	private static boolean started=false;
	Form helpForm;

	public void startApp() 
	{
		// startApp runs again after each pause, so the screen, commands and help form are built
		// once, and the static flag keeps later calls from rebuilding them.
		if(!started)
		{
			display=Display.getDisplay(this);
			ts=new Pscreen(this);
			help=new Command("HELP",Command.SCREEN,1);
			resume=new Command("Resume",Command.BACK,1);
			pause=new Command("Pause",Command.BACK,1);
			soundOff=new Command("Sound Off",Command.SCREEN,1);
			soundOn=new Command("Sound On",Command.SCREEN,1);
			mainpage=new Command("MAINPAGE",Command.SCREEN,1);
			ts.addCommand(soundOff);
			ts.addCommand(pause);
			ts.addCommand(help);
			ts.addCommand(mainpage);
			ts.setCommandListener(this);
			helpForm=new Form("INSTRUCTION");
			helpForm.append("Press 2 & 8 for moving up and down.  Press 4 & 6 for moving forward and backward.  Press 5 to launch weapon.  Press 1 to change weapon and press 3 to launch Bomb.");
			// The help form reuses the MAINPAGE command, so leaving it goes through the same
			// branch that shows the game screen.
			helpForm.addCommand(mainpage);
			helpForm.setCommandListener(this);
			started=true;
		}
		display.setCurrent(ts);
	}
	public void commandAction(Command c,Displayable d)
	{
		if(c==help)
		{
			display.setCurrent(helpForm);
		}
		else if(c==mainpage)
		{
			Pscreen.gamestate = 1;
			display.setCurrent(ts);
		}
		else if(c==pause)
		{
			ts.pause();
			// Pause and Resume swap, so only one of the pair is on the screen at a time. The two
			// sound commands follow the same rule.
			ts.removeCommand(pause);
			ts.addCommand(resume);
		}
		else if(c==resume)
		{
			ts.resume();
			ts.removeCommand(resume);
			ts.addCommand(pause);
		}
		else if(c==soundOn)
		{
			ts.soundOn();
			ts.removeCommand(soundOn);
			ts.addCommand(soundOff);
		}
		else if(c==soundOff)
		{
			ts.soundOff();
			ts.removeCommand(soundOff);
			ts.addCommand(soundOn);
		}

	}
	protected void pauseApp() {
    }

	protected void destroyApp(boolean uncon) {
		display.setCurrent(null);
		notifyDestroyed();
    }
}
