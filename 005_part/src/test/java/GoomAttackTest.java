/*
 * Tests the goom game on a fresh MIDlet each time. Each test clears the record stores, starts the
 * MIDlet and stops its repaint timer, then paints ticks itself on the display's event thread, so
 * ticks and key events come in a fixed order. The helpers layer up: until paints until a condition
 * holds within a tick budget, ticks waits for a number of frames, keys presses keys and waits for
 * each release, and play walks the menus into a level. Some tests restart the MIDlet to check what
 * the record store kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GoomAttackTest {

	private GoomAttack m;
	private GameCanvas c;
	private Graphics g;

	@Before
	public void newPhone() {
		EmulatorHarness.clearStores();
		start();
	}

	@After
	public void end() {
		// Tests that exit or restart may already have destroyed the MIDlet.
		if (!EmulatorHarness.destroyed(m)) {
			EmulatorHarness.destroyApp(m);
		}
	}

	/** Starts the MIDlet with its clock stopped: the test paints each tick itself. */
	private void start() {
		m = EmulatorHarness.start(GoomAttack.class);
		// With the 200 ms timer cancelled, nothing paints but the test.
		m.timer.cancel();
		c = m.canvas;
		// Every paint goes to an offscreen image the size of the canvas.
		g = Image.createImage(c.getWidth(), c.getHeight()).getGraphics();
	}

	/** Paints ticks on the display's event thread, where keys arrive too, until done holds. */
	private void until(BooleanSupplier done, int most) {
		for (int i = 0; i < most; i++) {
			// Syncing first lets queued paints and key events finish before each check. At most
			// the given number of paints is queued, then one last sync and check decide.
			EmulatorHarness.sync(m);
			if (done.getAsBoolean()) {
				return;
			}
			Display.getDisplay(m).callSerially(() -> c.paint(g));
		}
		EmulatorHarness.sync(m);
		assertTrue("not reached in " + most + " ticks, page " + c.page, done.getAsBoolean());
	}

	private void ticks(int n) {
		// Fails unless n paints advance frames by n, one frame per paint.
		int end = c.frames + n;
		until(() -> c.frames >= end, n);
	}

	/** Presses each key and waits for its release, which the emulator sends a little later. */
	private void keys(String... names) throws InterruptedException {
		for (String k : names) {
			EmulatorHarness.key(m, k);
			// Waits up to 10 s for the game to see the release (keyHeld back to 0), or stops early
			// if the key ended the MIDlet.
			for (long end = System.currentTimeMillis() + 10000; c.keyHeld != 0 && !EmulatorHarness.destroyed(m)
					&& System.currentTimeMillis() < end;) {
				Thread.sleep(5);
			}
			EmulatorHarness.sync(m);
		}
	}

	/** New game from the main menu; a later level is set up as after winning the one before. */
	private void play(int level) throws InterruptedException {
		// SOFT2 on the title opens the menu (page 2), and again picks the first item, new game;
		// the level is then on page 41 within 40 ticks.
		keys("SOFT2");
		assertEquals(2, c.page);
		keys("SOFT2");
		until(() -> c.page == 41, 40);
		if (level > 1) {
			// Page 4 moves on to the next level: for play(3), level 2 plus one gives 3.
			c.currentLevel = level - 1;
			c.page = 4;
			until(() -> c.page == 41, 40);
		}
		assertEquals(level, c.currentLevel);
	}

	private void keepGoomsAway() {
		// No goom of any kind is let in. Tests that want one set LevelMe to 1 and place Me[0]
		// themselves.
		c.LevelMe = 0;
		c.LevelBigMe = 0;
		c.LevelDrillMe = 0;
	}

	private byte[] tune() {
		// A tune counts only while its player is STARTED; a finished or closed one reads null.
		return c.MySound.player != null && c.MySound.player.getState() == Player.STARTED ? c.MySound.tune : null;
	}

	@Test
	public void startLoadsEverythingShowsTheTitleAndASoftKeyOpensTheMenu() throws Exception {
		assertEquals(GameCanvas.totalMedia, GameCanvas.loadedMedia);
		assertSame(c, EmulatorHarness.current(m));
		assertEquals(1, c.page);
		ticks(1);
		keys("SOFT1");
		assertEquals(2, c.page);
	}

	@Test
	public void menuItemsOpenTheirPagesAndReturnToTheirItemAndExitEnds() throws Exception {
		keys("SOFT2");
		// Each round starts at item 1. Down once reaches 2, three times reaches 4, and up twice
		// wraps past the last item to 6. SOFT2 steps through the item's pages, then once more
		// returns to the menu with the same item chosen.
		String[][] walks = { { "DOWN" }, { "DOWN", "DOWN" }, { "DOWN", "DOWN", "DOWN" }, { "UP", "UP" } };
		int[][] pages = { { 21, 22 }, { 31 }, { 12, 13 }, { 61, 62 } };
		int[] items = { 2, 3, 4, 6 };
		for (int i = 0; i < walks.length; i++) {
			c.CurrentOption = 1;
			keys(walks[i]);
			for (int p : pages[i]) {
				keys("SOFT2");
				assertEquals(p, c.page);
				ticks(1);
			}
			keys("SOFT2");
			assertEquals(2, c.page);
			assertEquals(items[i], c.CurrentOption);
		}
		// Up once from item 1 reaches the exit item, which destroys the MIDlet.
		c.CurrentOption = 1;
		keys("UP", "SOFT2");
		assertTrue(EmulatorHarness.destroyed(m));
	}

	@Test
	public void soundOffIsSavedStopsTheTuneAndIsKeptAfterARestart() throws Exception {
		// The title tune plays within two ticks, and playBg keeps the same player while it runs.
		until(() -> tune() == SoundPlayer.BG, 2);
		Player bg = c.MySound.player;
		ticks(2);
		assertSame("the title tune is not restarted", bg, c.MySound.player);
		// Up three times from item 1 reaches item 5, whose page is 221. Down and SOFT2 there turn
		// sound off and stop the tune.
		keys("SOFT2", "UP", "UP", "UP", "SOFT2");
		assertEquals(221, c.page);
		keys("DOWN", "SOFT2");
		assertFalse(c.sndEnable);
		assertEquals(null, tune());
		keys("DOWN", "SOFT2");
		assertEquals(2, c.page);
		assertEquals(5, c.CurrentOption);
		EmulatorHarness.destroyApp(m);
		// After a restart, sound off is read back from record 11, and a thrown brick (key 5) plays
		// nothing.
		start();
		assertFalse(c.sndEnable);
		keys("SOFT2", "SOFT2");
		until(() -> c.page == 41, 40);
		keys("5");
		assertEquals(null, tune());
	}

	@Test
	public void theWingMovesAndThrowsAndABrickThatHitsAGoomScores() throws Exception {
		play(1);
		keepGoomsAway();
		// From slot 0, three right presses reach slot 3 and the fourth stays there. Two left
		// presses then leave slot 1.
		keys("6", "RIGHT", "RIGHT", "RIGHT", "4", "LEFT");
		assertEquals(1, c.WingCurrent);
		assertEquals(c.BrickPos[1].X, c.Wing.X);
		keys("5");
		assertEquals(1, c.Brick[1].Moving);
		assertSame(SoundPlayer.BRICK, tune());
		AnimSprite goom = c.Me[0];
		// Puts the goom 2 pixels right of the thrown brick and 14 above it, so the brick hits it
		// within 20 ticks.
		goom.X = c.Brick[1].X + 2;
		goom.Y = c.Brick[1].Y - 14;
		goom.Alive = 1;
		goom.Moving = 1;
		c.LevelMe = 1;
		until(() -> c.Score == 1, 20);
		assertEquals(0, goom.Alive);
		assertSame(SoundPlayer.DEAD, tune());
	}

	@Test
	public void nineBricksInTheFourthSlotBuildTheWallAndWinTheLevel() throws Exception {
		play(1);
		keepGoomsAway();
		// At slot 3, each round waits for brick 3 to be ready and presses SOFT2 until brick n is
		// held, playing ATTACH. EmptyBrick[n - 1] is alive for the first eight rounds and not for
		// the ninth, which builds the wall (page 103).
		keys("6", "6", "6");
		for (int n = 1; n <= 9; n++) {
			until(() -> c.Brick[3].Alive == 1, 20);
			keys("SOFT2");
			int slots = n;
			until(() -> c.CurrentHoldBrick == slots || c.page == 103, 25);
			assertSame(SoundPlayer.ATTACH, tune());
			assertEquals(n < 9, c.EmptyBrick[n - 1].Alive == 1);
		}
		assertEquals(103, c.page);
		// Winning adds the level score to the total: 0 + 4 = 4, and play moves to level 2.
		c.Score = 4;
		until(() -> c.page == 41, 40);
		assertEquals(2, c.currentLevel);
		assertEquals(4, c.TotalScore);
	}

	@Test
	public void goomsThatGetPastLoseTheLevelAndAZeroTotalGoesBackToTheMenuWhichHidingKeeps() throws Exception {
		play(1);
		keepGoomsAway();
		c.LevelMe = 1;
		// With BoomCounter one below LevelBoomCounter and one goom near the right edge, the level
		// is lost (page 110) within three ticks.
		c.BoomCounter = c.LevelBoomCounter - 1;
		c.Me[0].X = c.Width - 4;
		c.Me[0].Y = 40;
		c.Me[0].Alive = 1;
		c.Me[0].Moving = 1;
		until(() -> c.page == 110, 3);
		until(() -> c.page != 110, 30);
		// With a total of 0 the loss leads back to the menu, page 2.
		assertEquals(2, c.page);
		Display.getDisplay(m).setCurrent(new Form("other"));
		// Two syncs let the hide events run. Hiding the canvas on the menu leaves page 2, unlike
		// hiding during play.
		EmulatorHarness.sync(m);
		EmulatorHarness.sync(m);
		assertTrue(EmulatorHarness.current(m) instanceof Form);
		assertEquals(2, c.page);
	}

	@Test
	public void aLostLevelsScoreCountsInTheTotal() throws Exception {
		play(1);
		keepGoomsAway();
		c.TotalScore = 3;
		// 3 + 4 = 7 goes into the total. With a total above 0, the loss leads to page 10, not the
		// menu.
		c.Score = 4;
		c.GameOver = 0;
		until(() -> c.page == 110, 3);
		until(() -> c.page != 110, 30);
		assertEquals(10, c.page);
		assertEquals(7, c.TotalScore);
	}

	@Test
	public void theClockEndsTheLevelAfterAMinute() throws Exception {
		play(1);
		keepGoomsAway();
		// At 200 ms a tick, a minute is 300 ticks, and 310 leaves slack. The level ends on page
		// 110 with TimerMin at 1.
		until(() -> c.page != 41, 310);
		assertEquals(110, c.page);
		assertEquals(1, c.TimerMin);
	}

	@Test
	public void leftSoftKeyOrHidingOpensTheGameMenuWithContinue() throws Exception {
		play(1);
		keys("SOFT1");
		assertEquals(101, c.page);
		// Item 3 and three SOFT2 presses come back to page 101 with item 3 still chosen. Item 1
		// then returns to play on page 41.
		keys("DOWN", "DOWN", "SOFT2", "SOFT2", "SOFT2");
		assertEquals(101, c.page);
		assertEquals(3, c.CurrentOption);
		keys("UP", "UP", "SOFT2");
		assertEquals(41, c.page);
		Display.getDisplay(m).setCurrent(new Form("other"));
		// No paint runs here: hiding the canvas during play opens the game menu on its own.
		for (long end = System.currentTimeMillis() + 10000; c.page != 101 && System.currentTimeMillis() < end;) {
			Thread.sleep(5);
		}
		assertEquals(101, c.page);
	}

	@Test
	public void onLevelThreeASecondEggWaitsForTheOneHatchSlot() throws Exception {
		play(3);
		c.LevelMe = 0;
		// With BigMe[2] taken, the egg passes frame 123 without hatching. Once BigMe[2] is freed
		// the egg hatches within three ticks, and BigMe[2] moves from X 43, against the egg's 40.
		AnimSprite busy = c.BigMe[2];
		busy.X = 0;
		busy.Y = 20;
		busy.Alive = 1;
		busy.Moving = 1;
		Sprite egg = c.Egg[0];
		egg.X = 40;
		egg.Y = 30;
		egg.Alive = 1;
		egg.Frames = 120;
		until(() -> egg.Frames > 123, 5);
		assertEquals(1, egg.Alive);
		busy.Alive = 0;
		busy.Moving = 0;
		until(() -> egg.Alive == 0, 3);
		assertEquals(43, c.BigMe[2].X);
		assertEquals(1, c.BigMe[2].Moving);
	}

	@Test
	public void winningTheLastLevelCountsItsScoreAndANewHighScoreIsNamedStoredAndKept() throws Exception {
		String[] names = { "Ann", "Bob", "Cy" };
		for (int i = 0; i < 3; i++) {
			// Seeds ranks 1 to 3 with 30, 20 and 10, then reloads the table.
			GameDataManager.number = i + 1;
			GameDataManager.nameStr = names[i];
			GameDataManager.Score = 30 - 10 * i;
			GameDataManager.saveRecords();
		}
		GameCanvas.gdm.object.getRecords();
		play(5);
		keepGoomsAway();
		// The total becomes 15 + 10 = 25, which ranks between Ann's 30 and Bob's 20. With eight
		// bricks held, one more throw from slot 3 wins the last level (page 104) and asks for a
		// name.
		c.TotalScore = 15;
		c.Score = 10;
		c.CurrentHoldBrick = 8;
		keys("6", "6", "6", "5");
		until(() -> c.page == 104, 20);
		until(() -> EmulatorHarness.current(m) instanceof Form, 40);
		assertSame(SoundPlayer.HISCORE, tune());
		Form form = (Form) EmulatorHarness.current(m);
		((TextField) form.get(0)).setString("Lee");
		EmulatorHarness.command(m, "OK");
		assertSame(c, EmulatorHarness.current(m));
		until(() -> tune() == SoundPlayer.HALL, 2);
		assertEquals(11, c.page);
		keys("SOFT2");
		assertEquals(2, c.page);
		EmulatorHarness.destroyApp(m);
		start();
		// After a restart the table shows the new name at rank 2, with the old ranks moved down
		// one and rank 5 still the default.
		String[] want = { "Ann", "Lee", "Bob", "Cy", "***" };
		int[] scores = { 30, 25, 20, 10, 0 };
		for (int i = 0; i < 5; i++) {
			assertEquals(want[i], GameCanvas.rnames[i]);
			assertEquals(scores[i], c.rscores[i]);
		}
	}
}
