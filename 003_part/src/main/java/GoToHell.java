/*
 * MIDlet entry point: the constructor stores the display and a MenuScreen bound to this MIDlet,
 * and startApp makes that screen current, then starts it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GoToHell extends MIDlet {
  private static MenuScreen screen;
  private static Display display;

  static {
    // Requests garbage collection once, when the class loads, before the constructor runs.
    System.gc();
  }  
  
  public GoToHell() {
    display = Display.getDisplay(this);
    screen = new MenuScreen(this);
  }

  public void startApp() {
    display.setCurrent(screen);
    screen.start();
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
  }
}
