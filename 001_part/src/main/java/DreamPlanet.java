/*
 * Runs the game as a MIDlet: the first start builds the game screen, its menu commands and an
 * instruction form, and every start then shows that screen. Menu choices arrive through
 * commandAction, which switches between the screen and the form, sets Pscreen.gamestate to 1 for
 * MAINPAGE, and calls the screen's pause, resume or sound methods.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class DreamPlanet extends MIDlet implements CommandListener{
	Display display;
	Command mainpage,help,resume,pause,soundOn,soundOff;
	Pscreen screen;
	/**
	 * Static, so a later startApp, such as after pauseApp, skips the setup and reuses the existing
	 * display and screen.
	 */
	private static boolean started=false;
	Form helpForm;

	public void startApp() 
	{
		if(!started)
		{
			display=Display.getDisplay(this);
			screen=new Pscreen(this);
			help=new Command("HELP",Command.SCREEN,1);
			resume=new Command("Resume",Command.BACK,1);
			pause=new Command("Pause",Command.BACK,1);
			soundOff=new Command("Sound Off",Command.SCREEN,1);
			soundOn=new Command("Sound On",Command.SCREEN,1);
			mainpage=new Command("MAINPAGE",Command.SCREEN,1);
			screen.addCommand(soundOff);
			screen.addCommand(pause);
			screen.addCommand(help);
			screen.addCommand(mainpage);
			screen.setCommandListener(this);
			helpForm=new Form("INSTRUCTION");
			helpForm.append("Press 2 & 8 for moving up and down.  Press 4 & 6 for moving forward and backward.  Press 5 to launch weapon.  Press 1 to change weapon and press 3 to launch Bomb.");
			helpForm.addCommand(mainpage);
			helpForm.setCommandListener(this);
			started=true;
		}
		// Runs on every start, not only the first, so a resumed MIDlet shows the game again.
		display.setCurrent(screen);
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
			display.setCurrent(screen);
		}
		else if(c==pause)
		{
			screen.pause();
			// Each toggle swaps itself for its opposite, so pause and resume never appear
			// together; the sound pair works the same way.
			screen.removeCommand(pause);
			screen.addCommand(resume);
		}
		else if(c==resume)
		{
			screen.resume();
			screen.removeCommand(resume);
			screen.addCommand(pause);
		}
		else if(c==soundOn)
		{
			screen.soundOn();
			screen.removeCommand(soundOn);
			screen.addCommand(soundOff);
		}
		else if(c==soundOff)
		{
			screen.soundOff();
			screen.removeCommand(soundOff);
			screen.addCommand(soundOn);
		}

	}
	protected void pauseApp() {
    }

	protected void destroyApp(boolean uncon) {
		display.setCurrent(null);
		notifyDestroyed();
    }
}
