/*
 * Drives DreamPlanet through EmulatorHarness. Before each test the MIDlet's static started flag
 * and Pscreen.gamestate are reset, a new run starts, and its current displayable is taken as the
 * Pscreen. Keys and commands go through the harness, while state is read or planted directly in
 * Pscreen's fields. Writes happen inside synchronized(screen), so the loop's synchronized step
 * never sees a half-finished setup. Checks that depend on the 80 ms loop poll with waitFor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DreamPlanetTest {

	private DreamPlanet m;
	private Pscreen screen;

	@Before
	public void start() throws Exception {
		// the MIDlet builds its screen once per class load, as on a phone; each test is a new run
		Field started = DreamPlanet.class.getDeclaredField("started");
		started.setAccessible(true);
		started.set(null, false);
		// gamestate is static, so a test that ended mid-game would otherwise leave the next one
		// playing.
		Pscreen.gamestate = 1;
		m = EmulatorHarness.start(DreamPlanet.class);
		screen = (Pscreen) EmulatorHarness.current(m);
	}

	@After
	public void stop() {
		EmulatorHarness.destroyApp(m);
	}

	private static List<String> labels(Displayable d) throws Exception {
		// Reads the command list through Displayable's non-public getCommands by reflection; the
		// labels come back in the order that list holds them.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		List<String> l = new ArrayList<String>();
		for (Object o : (Vector<?>) commands.invoke(d)) {
			l.add(((Command) o).getLabel());
		}
		return l;
	}

	private static void waitFor(BooleanSupplier c) throws InterruptedException {
		// Gives up after 15 s and fails with "timed out".
		long end = System.currentTimeMillis() + 15000;
		while (!c.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Starts a game and leaves one enemy in flight at (x, y), nothing else on the screen. */
	private void play(int x, int y) {
		EmulatorHarness.key(m, "5");
		synchronized (screen) {
			for (int i = 0; i < Pscreen.ENEMIES; i++) {
				screen.es[i] = 0;
			}
			// With time at 1, the next spawn waits until time reaches 15, fourteen steps away.
			screen.time = 1;
			screen.es[0] = 1;
			screen.ex[0] = x;
			screen.ey[0] = y;
		}
	}

	private int shots(int dy) {
		int n = 0;
		for (int j = 0; j < Pscreen.SHOTS; j++) {
			if (screen.fon[j] && screen.fdy[j] == dy) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void startShowsTheMainPageWithTheFourCommands() throws Exception {
		assertEquals(List.of("Sound Off", "Pause", "HELP", "MAINPAGE"), labels(screen));
		assertEquals(1, Pscreen.gamestate);
		// Waits until this pixel of the emulator screen reads opaque black, the background colour
		// that paint fills.
		waitFor(() -> EmulatorHarness.screen().getRGB(88, 110) == 0xff000000);
	}

	@Test
	public void keysMoveFireChangeWeaponAndBombTheEnemies() throws Exception {
		// An enemy at -8 sits just off the left edge, far from the ship, and gives the bomb a
		// target.
		play(-8, 40);
		assertEquals(2, Pscreen.gamestate);
		int x = screen.sx, y = screen.sy;
		EmulatorHarness.key(m, "2");
		assertEquals(y - 6, screen.sy);
		EmulatorHarness.key(m, "8");
		// Two presses of 8, starting from y-6, end at y+6.
		EmulatorHarness.key(m, "8");
		assertEquals(y + 6, screen.sy);
		EmulatorHarness.key(m, "4");
		assertEquals(x - 6, screen.sx);
		EmulatorHarness.key(m, "6");
		assertEquals(x, screen.sx);
		EmulatorHarness.key(m, "5");
		assertEquals(1, shots(0));
		assertEquals(0, shots(-2) + shots(2));
		// Key 1 selects SPREAD, so the next 5 adds one straight shot plus one each with drift -2
		// and 2.
		EmulatorHarness.key(m, "1");
		EmulatorHarness.key(m, "5");
		assertEquals(1, shots(-2));
		assertEquals(1, shots(2));
		EmulatorHarness.key(m, "3");
		assertTrue(screen.es[0] > 1);
		assertEquals(2, screen.bombs);
	}

	@Test
	public void aShotDownsAnEnemyAndAHitOnTheShipEndsTheGame() throws Exception {
		// The ship starts at w-20, so its shot starts at w-28 on the same row as an enemy at w-60.
		// They close by 10 px per step and meet within a few steps.
		play(screen.getWidth() - 60, screen.getHeight() / 2);
		EmulatorHarness.key(m, "5");
		waitFor(() -> screen.score == 1);
		synchronized (screen) {
			// A second enemy 30 px left of the ship, on its row, flies into it and ends the game.
			screen.es[1] = 1;
			screen.ex[1] = screen.sx - 30;
			screen.ey[1] = screen.sy;
		}
		waitFor(() -> Pscreen.gamestate == 1);
		assertTrue(screen.over);
		EmulatorHarness.key(m, "5");
		// Key 5 on the main page starts a new game with the score back at 0.
		assertEquals(0, screen.score);
		assertEquals(2, Pscreen.gamestate);
	}

	@Test
	public void bombsRunOutAndTheShipStaysOnTheScreen() {
		play(-8, 40);
		// Forty rounds are more than enough: the bombs run out after three, and keys 2 and 6 push
		// the ship to its clamps at y 20 and x w-8.
		for (int i = 0; i < 40; i++) {
			EmulatorHarness.key(m, "3");
			EmulatorHarness.key(m, "2");
			EmulatorHarness.key(m, "6");
		}
		assertEquals(0, screen.bombs);
		assertEquals(20, screen.sy);
		assertEquals(screen.getWidth() - 8, screen.sx);
	}

	@Test
	public void helpShowsTheInstructionAndItsMainpageReturnsToTheMainPage() {
		EmulatorHarness.key(m, "5");
		EmulatorHarness.command(m, "HELP");
		assertEquals("INSTRUCTION", ((Form) EmulatorHarness.current(m)).getTitle());
		EmulatorHarness.command(m, "MAINPAGE");
		assertSame(screen, EmulatorHarness.current(m));
		assertEquals(1, Pscreen.gamestate);
	}

	@Test
	public void mainpageEndsTheGameAndItStopsStepping() throws Exception {
		EmulatorHarness.key(m, "5");
		EmulatorHarness.command(m, "MAINPAGE");
		assertEquals(1, Pscreen.gamestate);
		// On the main page, run repaints but never steps, so time stands still.
		int t = screen.time;
		Thread.sleep(300);
		assertEquals(t, screen.time);
	}

	@Test
	public void pauseStopsTheGameAndResumeGoesOn() throws Exception {
		play(-8, 40);
		EmulatorHarness.command(m, "Pause");
		// Pause leaves the list and Resume is added at its end.
		assertEquals(List.of("Sound Off", "HELP", "MAINPAGE", "Resume"), labels(screen));
		int t = screen.time, x = screen.ex[0], y = screen.sy;
		Thread.sleep(300);
		// Key 2 is ignored while paused.
		EmulatorHarness.key(m, "2");
		assertEquals(t, screen.time);
		assertEquals(x, screen.ex[0]);
		assertEquals(y, screen.sy);
		EmulatorHarness.command(m, "Resume");
		assertTrue(labels(screen).contains("Pause"));
		waitFor(() -> screen.ex[0] > x);
	}

	@Test
	public void fiveOnTheMainPageStartsANewGameAfterAPause() throws Exception {
		play(-8, 40);
		EmulatorHarness.command(m, "Pause");
		EmulatorHarness.command(m, "MAINPAGE");
		EmulatorHarness.key(m, "5");
		assertEquals(2, Pscreen.gamestate);
		assertTrue(labels(screen).contains("Pause"));
		assertFalse(screen.paused);
	}

	@Test
	public void aGameStartedAfterMainpageFromTheMenuMoves() throws Exception {
		play(-8, 40);
		// the host's notifications when MAINPAGE is chosen from the screen's own command menu
		screen.showNotify();
		m.commandAction(m.mainpage, screen);
		EmulatorHarness.sync(m);
		// The last hideNotify leaves th null while the screen stays current, so only newGame's own
		// restart of the loop can make time advance below.
		screen.showNotify();
		screen.hideNotify();
		EmulatorHarness.key(m, "5");
		int t = screen.time;
		waitFor(() -> screen.time > t);
	}

	@Test
	public void soundOffSilencesTheExplosionAndSwapsWithSoundOn() throws Exception {
		EmulatorHarness.command(m, "Sound Off");
		assertFalse(screen.ns.enabled);
		// Sound Off leaves the list and Sound On is added at its end.
		assertEquals(List.of("Pause", "HELP", "MAINPAGE", "Sound On"), labels(screen));
		EmulatorHarness.command(m, "Sound On");
		assertTrue(screen.ns.enabled);
		assertTrue(labels(screen).contains("Sound Off"));
	}
}
