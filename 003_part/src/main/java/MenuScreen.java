/*
 * Shows a two-item menu until a game starts, then hands the screen and keys to Game. One thread
 * ticks about every 70 ms: while playing it calls Game.update before each repaint, and when update
 * returns false play ends and the menu returns. Key presses during play are queued for Game
 * through SoundPlayer, and releases are always passed on.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet's only screen: a menu (start a game, exit) and, in play, the canvas whose thread
 * runs Game's loop and paints it. Keys in play go to SoundPlayer, where Game reads them.
 */
public class MenuScreen extends Canvas implements Runnable {
	private static final String[] ITEMS = { "Start game", "Exit" };
	private final GoToHell midlet;
	private Thread thread;
	private int choice;
	boolean playing;
	private boolean exited;

	public MenuScreen(GoToHell midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		try {
			// Game data loads once here; a failure is printed and the menu still shows.
			Game.load();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void start() {
		// Only the first call starts a thread.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public void run() {
		while (!exited) {
			long t = System.currentTimeMillis();
			// The keys still queued are flushed so they do not reach the next game.
			if (playing && !Game.update()) {
				playing = false;
				SoundPlayer.flush();
			}
			repaint();
			// Waits for the paint to finish, so update and paint never overlap.
			serviceRepaints();
			try {
				// Keeps a 70 ms tick and sleeps at least 10 ms even when a tick runs long.
				Thread.sleep(Math.max(10, 70 - (System.currentTimeMillis() - t)));
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		if (playing) {
			Game.paint(g, getWidth(), getHeight());
			return;
		}
		g.setColor(0x200000);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xff4020);
		g.drawString("GoToHell", getWidth() >> 1, 40, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < ITEMS.length; i++) {
			g.setColor(i == choice ? 0xffff00 : 0xa0a0a0);
			g.drawString((i == choice ? "> " : "") + ITEMS[i], getWidth() >> 1, 100 + i * 20, Graphics.TOP | Graphics.HCENTER);
		}
	}

	protected void keyPressed(int keyCode) {
		if (playing) {
			SoundPlayer.press(keyCode);
			return;
		}
		int action = getGameAction(keyCode);
		// With two items, XOR toggles the choice between 0 and 1.
		if (action == UP || action == DOWN || keyCode == '2' || keyCode == '8')
			choice ^= 1;
		else if (action == FIRE || keyCode == '5') {
			if (choice == 0) {
				// Flushed before newGame so presses made in the menu do not act in the game.
				SoundPlayer.flush();
				Game.newGame();
				playing = true;
			} else {
				exited = true;
				midlet.notifyDestroyed();
			}
		}
		repaint();
	}

	protected void keyReleased(int keyCode) {
		SoundPlayer.release(keyCode);
	}
}
