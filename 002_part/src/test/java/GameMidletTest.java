/*
 * Tests GameMidlet and its GameScreen from start-up to exit by sending keys and commands through
 * EmulatorHarness and polling the screen's fields. Each test starts from cleared record stores and
 * ends by destroying the MIDlet kept in running, unless it has already exited. The static helpers
 * reach fixed points: startToTitle answers the sound question and waits for the loaded title,
 * startToMenu then presses 5 for the main menu, and choose steps DOWN to a menu item by its string
 * id and presses 5. PlayTest builds its rounds on these same helpers and on running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GameMidletTest {

	/**
	 * Static, so PlayTest's stop, called on a fresh instance, still finds the MIDlet these helpers
	 * started.
	 */
	static GameMidlet running;

	@Before
	public void newPhone() {
		EmulatorHarness.clearStores();
	}

	@After
	public void stop() {
		// Tests that exit through the menu leave the MIDlet already destroyed, and it is not
		// destroyed a second time.
		if (running != null && !EmulatorHarness.destroyed(running)) {
			EmulatorHarness.destroyApp(running);
		}
		running = null;
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Each wait may take up to 60 s, then fails naming what it waited for.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	static GameMidlet startToTitle() throws Exception {
		return startToTitle(false);
	}

	/** Starts the game, answers the sound question and waits for the loaded title. */
	static GameMidlet startToTitle(boolean sound) throws Exception {
		final GameMidlet m = EmulatorHarness.start(GameMidlet.class);
		// Recorded before any wait, so a start that times out is still destroyed afterwards.
		running = m;
		waitFor("sound question", () -> EmulatorHarness.current(m) instanceof List);
		if (!sound) {
			// Without DOWN the first answer is taken; startToMenu(true) then leaves effectsOn set
			// and musicOn clear.
			press(m, "DOWN");
		}
		press(m, "SELECT");
		// The title counts as loaded only when state 7, blink, a negative loadStep and the screen
		// being current all hold at once.
		waitFor("title", () -> m.mainScreen.screenState == 7 && m.mainScreen.blink && m.mainScreen.loadStep < 0
				&& EmulatorHarness.current(m) == m.mainScreen);
		return m;
	}

	static GameMidlet startToMenu() throws Exception {
		return startToMenu(false);
	}

	static GameMidlet startToMenu(boolean sound) throws Exception {
		final GameMidlet m = startToTitle(sound);
		press(m, "5");
		waitFor("main menu", () -> m.mainScreen.screenState == 0 && m.mainScreen.menuReady);
		return m;
	}

	/** Presses a key and lets the emulator deliver its (delayed) release before the next one. */
	static void press(GameMidlet m, String key) throws Exception {
		EmulatorHarness.key(m, key);
		Thread.sleep(350);
	}

	/** Steps the in-canvas menu down to the item with this string id and selects it. */
	static void choose(final GameMidlet m, final int item) throws Exception {
		final GameScreen s = m.mainScreen;
		// Stepping starts only once the menu is up and panelState is -1.
		waitFor("menu ready", () -> s.screenState == 0 && s.menuReady && s.panelState == -1);
		long end = System.currentTimeMillis() + 60000;
		// Presses DOWN until the selected item has this id; the deadline ends the loop if that id
		// never appears.
		while (s.menuItems[s.menuIndex] != item) {
			assertTrue("no item " + item, System.currentTimeMillis() < end);
			press(m, "DOWN");
		}
		press(m, "5");
	}

	@Test
	public void startShowsSplashThenTitle() throws Exception {
		GameMidlet m = startToTitle();
		GameScreen s = m.mainScreen;
		assertEquals(2, s.getState());
		assertEquals(18, s.actions.size());
		assertNotNull(s.sineTable);
		assertNotNull(s.mainGrid);
	}

	@Test
	public void titleKeyOpensMainMenu() throws Exception {
		GameMidlet m = startToMenu();
		GameScreen s = m.mainScreen;
		assertEquals(0, s.menuType);
		assertEquals(222, s.menuItems[0]);
		assertEquals("Main menu", s.menuTitle);
	}

	@Test
	public void menuItemsOpenTheirPagesAndReturn() throws Exception {
		final GameMidlet m = startToMenu();
		final GameScreen s = m.mainScreen;
		// Each pair is a main-menu item id and the screenState its page opens. Every page must
		// list entries, and 5 goes back to the menu.
		int[][] pages = { { 226, 5 }, { 10, 5 }, { 230, 9 }, { 225, 6 } };
		for (int[] p : pages) {
			choose(m, p[0]);
			final int state = p[1];
			waitFor("page " + p[0], () -> s.screenState == state);
			assertFalse(s.entries.isEmpty());
			press(m, "5");
			waitFor("menu again", () -> s.screenState == 0);
		}
		assertEquals("No scores yet.", s.getLocalizedString(392));
		// Each pair is an item id and the menuType it opens; item 12 in each of these returns to
		// the main menu, type 0.
		int[][] menus = { { 222, 3 }, { 224, 4 }, { 229, 2 } };
		for (int[] p : menus) {
			choose(m, p[0]);
			final int type = p[1];
			waitFor("menu " + type, () -> s.menuType == type);
			choose(m, 12);
			waitFor("main menu", () -> s.menuType == 0);
		}
		// Item 227 asks for confirmation: DOWN moves to yes, 5 confirms, and the MIDlet then ends
		// itself.
		choose(m, 227);
		waitFor("confirmation", () -> s.menuType == 5 && s.menuReady);
		press(m, "DOWN");
		waitFor("yes", () -> s.answerYes);
		press(m, "5");
		waitFor("exit", () -> EmulatorHarness.destroyed(m));
	}

	@Test
	public void optionsAreKeptAfterARestart() throws Exception {
		final GameMidlet m = startToMenu(true);
		final GameScreen s = m.mainScreen;
		assertTrue(m.effectsOn);
		assertFalse(m.musicOn);
		choose(m, 229);
		waitFor("options", () -> s.menuType == 2);
		// Option 4 turns music on and effects off in one step.
		choose(m, 4);
		waitFor("sound on", () -> m.musicOn);
		assertFalse(m.effectsOn);
		assertEquals("01", m.getStringValue("cfg").substring(0, 2));
		EmulatorHarness.destroyApp(m);
		// The second start answers yes again, yet the stored options win over that answer.
		GameMidlet n = startToTitle(true);
		assertTrue(n.musicOn);
		assertFalse(n.effectsOn);
	}

	@Test
	public void resetScoresWritesTheTableOnAFreshStore() throws Exception {
		final GameMidlet m = startToMenu();
		final GameScreen s = m.mainScreen;
		choose(m, 229);
		waitFor("options", () -> s.menuType == 2);
		// Item 393 asks for confirmation, and accepting it on a fresh store must create the RSHS7
		// record.
		choose(m, 393);
		waitFor("confirmation", () -> s.menuType == 5 && s.menuReady);
		press(m, "DOWN");
		press(m, "5");
		waitFor("main menu", () -> s.menuType == 0);
		assertNotNull(m.readRecord("RSHS7"));
	}

	@Test
	public void mainListScreensOpenAndReturn() throws Exception {
		final GameMidlet m = startToTitle();
		final GameScreen s = m.mainScreen;
		// State 1 shows the List form of the main menu. Each item opens a screen titled with the
		// item's text, and Back returns to the list.
		s.changeState(1);
		waitFor("main list", () -> EmulatorHarness.current(m) == s.mainList);
		String[] items = { "Help", "High scores", "Options", "About" };
		for (String item : items) {
			final List list = s.mainList;
			int i = 0;
			while (!list.getString(i).equals(item)) {
				i++;
			}
			list.setSelectedIndex(i, true);
			press(m, "SELECT");
			waitFor(item, () -> EmulatorHarness.current(m) != list);
			assertEquals(item, EmulatorHarness.current(m).getTitle());
			EmulatorHarness.command(m, "Back");
			waitFor("list again", () -> EmulatorHarness.current(m) == s.mainList);
		}
	}

	@Test
	public void hidingTheGameOpensThePauseMenu() throws Exception {
		final GameMidlet m = startToMenu();
		final GameScreen s = m.mainScreen;
		// Item 221 starts the first tutorial. Pausing and restarting the app brings up the pause
		// menu, type 1, whose first item 228 returns to state 1.
		choose(m, 221);
		waitFor("first tutorial", () -> s.screenState == 1);
		EmulatorHarness.pauseApp(m);
		EmulatorHarness.startApp(m);
		waitFor("pause menu", () -> s.screenState == 0 && s.menuType == 1);
		assertEquals(228, s.menuItems[0]);
		choose(m, 228);
		waitFor("tutorial again", () -> s.screenState == 1);
		assertEquals(1, s.returnState);
	}

	@Test
	public void trialOverShowsOnlyExitBeforeAndAfterAPause() throws Exception {
		// Before start, a TS record of two longs is written: the current time and 31 days in
		// milliseconds. The game then shows its Trial form instead of the sound question.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeLong(System.currentTimeMillis());
		o.writeLong(31L * 86400000L);
		RecordStore rs = RecordStore.openRecordStore("TS", true);
		rs.addRecord(b.toByteArray(), 0, b.size());
		rs.closeRecordStore();
		final GameMidlet m = EmulatorHarness.start(GameMidlet.class);
		running = m;
		waitFor("expiry form", () -> EmulatorHarness.current(m) instanceof Form);
		waitFor("the loop's loading", () -> m.mainScreen.ready);
		// a pause and a resume leave the stopped loop stopped
		EmulatorHarness.pauseApp(m);
		EmulatorHarness.startApp(m);
		// Three seconds give any restarted loop time to appear, and the thread must stay null.
		Thread.sleep(3000);
		assertNull(m.mainScreen.thread);
		Form f = (Form) EmulatorHarness.current(m);
		assertEquals("Trial", f.getTitle());
		EmulatorHarness.command(m, "Exit");
		assertTrue(EmulatorHarness.destroyed(m));
	}

	@Test
	public void theLoadingSplashStaysItsFiveSeconds() throws Exception {
		final GameMidlet m = EmulatorHarness.start(GameMidlet.class);
		running = m;
		waitFor("sound question", () -> EmulatorHarness.current(m) instanceof List);
		press(m, "SELECT");
		waitFor("loaded", () -> m.mainScreen.ready);
		Thread.sleep(500);
		// Half a second after loading, the screen is either already at the title or more than 5000
		// ms into its splash.
		assertTrue(m.mainScreen.getState() == 7 || m.mainScreen.initTime > 5000);
	}

	@Test
	public void entriesOfTheOldFormatOutliveARestart() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		// The record holds a count followed by key and value strings. Both starts must read
		// "kept", so whatever the first run stores must still be readable by the second.
		o.writeInt(1);
		o.writeUTF("k");
		o.writeUTF("kept");
		RecordStore rs = RecordStore.openRecordStore("RSAD8", true);
		rs.addRecord(b.toByteArray(), 0, b.size());
		rs.closeRecordStore();
		for (int run = 0; run < 2; run++) {
			final GameMidlet m = EmulatorHarness.start(GameMidlet.class);
			running = m;
			waitFor("sound question", () -> EmulatorHarness.current(m) instanceof List);
			assertEquals("kept", m.getStringValue("k"));
			EmulatorHarness.destroyApp(m);
		}
	}

	@Test
	public void aReleasedSoundGivesBackItsBytes() throws Exception {
		GameScreen s = startToTitle().mainScreen;
		// Loading sound 182 adds to totalBytes, and releasing it must subtract exactly as much.
		int before = s.totalBytes;
		s.loadSound(182);
		assertTrue(s.totalBytes > before);
		s.releaseSound(182);
		assertEquals(before, s.totalBytes);
	}

	@Test
	public void twoQuickActionsBothRun() throws Exception {
		final GameScreen s = startToTitle().mainScreen;
		assertNull(s.menuList);
		// Two actions are queued back to back and both must run; the options list appearing shows
		// the second was not lost.
		s.runAction(6);
		s.runAction(5);
		waitFor("options list", () -> s.menuList != null);
	}

	@Test
	public void animatedTilesPastTheirSlotsAndAfterAResetPaint() throws Exception {
		// Adds four animated tiles to a two-cell layer, then resets with 3; the only check is that
		// painting throws nothing.
		TiledLayer t = new TiledLayer(2, 1, Image.createImage(32, 16), 16, 16);
		t.setCell(0, 0, 1);
		t.setCell(1, 0, 2);
		for (int tile = 1; tile <= 4; tile++) {
			t.addAnimatedTile(tile);
		}
		t.resetAnimations(3);
		t.paint(Image.createImage(32, 16).getGraphics());
	}
}
