/*
 * Drives the platform game end to end through the emulator. A one-time start writes an options
 * record and waits for the main menu. Each test then presses and holds keys on the shared canvas
 * and polls the game's static fields until they show the expected screen, level, position or
 * count. The helpers build on each other: waitFor polls, hold wraps a key press around a wait,
 * select and walk use hold, and play writes a save record and uses select to continue from it.
 * Tests run in name order, each leaving the game at the main menu for the next, and the last one
 * exits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One game per JVM: its thread runs for good on static state, so each test starts from the main
 * menu that the one before left, and plays through the game's own keys and record stores.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformGameTest {

	/**
	 * The one running MIDlet, shared by every test.
	 */
	static PlatformGame game;
	/**
	 * Sound, vibration and whether difficulty is 1, read right after start from the three option
	 * bytes 0, 1, 1 written before it.
	 */
	static boolean[] options;

	@BeforeClass
	public static void start() throws Exception {
		// The options record must exist before the game starts. The cleared stores leave no
		// earlier save or options behind.
		EmulatorHarness.clearStores();
		store("/options", new byte[] { 0, 1, 1 });
		game = EmulatorHarness.start(PlatformGame.class);
		// Screen 3 is the menu screen; 30 s allows for loading every image first.
		waitFor(() -> PlatformGame.screen == 3, 30000);
		options = new boolean[] { PlatformGame.soundEnabled, PlatformGame.vibrationEnabled, PlatformGame.difficulty == 1 };
	}

	@Before
	public void atMainMenu() {
		waitFor(() -> PlatformGame.screen == 3 && MenuCanvas.currentMenu == MenuCanvas.mainMenuItems, 15000);
		// Earlier tests may leave sound on or a higher difficulty, so each test starts silent at
		// difficulty 0; test j turns sound on itself.
		PlatformGame.soundEnabled = false;
		PlatformGame.difficulty = 0;
	}

	static void waitFor(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		// Polls every 5 ms. On timeout the error names the screen, level, player position and
		// enemy count, to show where the game stopped.
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on screen " + PlatformGame.screen + ", level " + PlatformGame.level
						+ ", player at " + GameLogic.playerX + "," + GameLogic.playerY + ", enemies " + PlatformGame.enemyCount);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Holds the key down until the game has done what it should, as a thumb on the key would. */
	static void hold(int key, BooleanSupplier done) {
		PlatformGame.canvas.keyPressed(key);
		try {
			waitFor(done, 10000);
		} finally {
			PlatformGame.canvas.keyReleased(key);
		}
	}

	/**
	 * Moves down one item per press until the wanted item is highlighted, then presses 5 until the
	 * game has consumed keyFire. It only moves down and relies on the menu wrapping from its last
	 * item to 0, so from item 4 select(0) takes one press.
	 */
	static void select(int index) {
		while (MenuCanvas.menuIndex != index) {
			// Copied into a final local so the lambda waits for this step's index to change, not
			// for the target.
			final int i = MenuCanvas.menuIndex;
			hold(Canvas.KEY_NUM8, () -> MenuCanvas.menuIndex != i);
		}
		hold(Canvas.KEY_NUM5, () -> !PlatformGame.keyFire);
	}

	static void store(String name, byte[] record) throws Exception {
		RecordStore r = RecordStore.openRecordStore(name, true);
		// A new store gets record 1 added, and an existing one has record 1 overwritten. This lets
		// a test replace a save or options record left by an earlier one.
		if (r.getNumRecords() == 0) {
			r.addRecord(record, 0, record.length);
		} else {
			r.setRecord(1, record, 0, record.length);
		}
		r.closeRecordStore();
	}

	static byte[] record(String name) throws Exception {
		// Opened without create, so reading a store the game never wrote throws
		// RecordStoreNotFoundException and fails the test.
		RecordStore r = RecordStore.openRecordStore(name, false);
		byte[] b = r.getRecord(1);
		r.closeRecordStore();
		return b;
	}

	/**
	 * Continues a saved game at this level with these lives and shots and plays it. The save holds
	 * state 10, a shot facing right, as a level ended by a shot leaves it.
	 */
	static void play(int level, int lives, int shots) throws Exception {
		// The nine bytes are level, shots, lives, then state 10 and zeros. For play(2, 2, 1) the
		// record starts 2, 1, 2, 10.
		store("/P/res/save", new byte[] { (byte) level, (byte) shots, (byte) lives, 10, 0, 0, 0, 0, 0 });
		// Item 1 of the main menu continues the save. The level intro then waits for a key, and 8
		// starts play on screen 5.
		select(1);
		waitFor(() -> PlatformGame.screen == 2 && PlatformGame.awaitingKey, 10000);
		assertEquals(level, PlatformGame.level);
		hold(Canvas.KEY_NUM8, () -> PlatformGame.screen == 5);
	}

	static void walk(int key, int x) {
		// Key 6 walks right and waits for x to reach at least the target. Any other key is taken
		// as walking left, waiting for x at most the target.
		hold(key, () -> key == Canvas.KEY_NUM6 ? GameLogic.playerX >= x : GameLogic.playerX <= x);
	}

	static void pauseAndExit() {
		// Pound opens the pause menu on screen 3, whose item 3 leads back to the main menu.
		hold(Canvas.KEY_POUND, () -> PlatformGame.screen == 3);
		select(3);
	}

	static int midiPlayers() {
		try {
			// Reads the emulator's static players list by reflection and counts the MIDI ones, so
			// a test can see whether the game started a tune.
			Field f = MIDletBridge.class.getDeclaredField("players");
			f.setAccessible(true);
			int n = 0;
			for (Object p : (List<?>) f.get(null)) {
				n += p.getClass().getSimpleName().equals("MidiAudioPlayer") ? 1 : 0;
			}
			return n;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void aStartReadsTheOptionsLoadsEveryImageAndOpensTheMainMenu() {
		assertArrayEquals(new boolean[] { false, true, true }, options);
		// All 141 images must be loaded before the menu shows.
		assertEquals(141, LevelLoader.images.length);
		for (int i = 0; i < 141; i++) {
			assertNotNull("image " + i, LevelLoader.images[i]);
		}
		assertSame(PlatformGame.canvas, EmulatorHarness.current(game));
	}

	@Test
	public void bMainMenuMovesWithWrapAndHelpShowsTheHelpText() {
		// From item 0, up wraps to the last item 4, and down from 4 wraps back to 0.
		hold(Canvas.KEY_NUM2, () -> MenuCanvas.menuIndex == 4);
		hold(Canvas.KEY_NUM8, () -> MenuCanvas.menuIndex == 0);
		select(2);
		Alert help = (Alert) EmulatorHarness.current(game);
		assertEquals("Help", help.getTitle());
		assertTrue(help.getString().startsWith("Kill every enemy to finish the level.\n"));
		EmulatorHarness.command(game, "OK");
		assertSame(PlatformGame.canvas, EmulatorHarness.current(game));
	}

	@Test
	public void cOptionsToggleAndBackSavesThem() throws Exception {
		// Item 3 opens the options screen (4). Setup leaves sound off, vibration on and difficulty
		// 0; items 1 and 2 then toggle sound and vibration, and two picks of item 3 raise
		// difficulty to 2. The saved record therefore reads 1, 0, 2, and item 0 returns to the
		// menu.
		select(3);
		assertEquals(4, PlatformGame.screen);
		select(1);
		select(2);
		select(3);
		select(3);
		select(0);
		assertEquals(3, PlatformGame.screen);
		assertArrayEquals(new byte[] { 1, 0, 2 }, record("/options"));
		// Turns vibration back on in memory only for the later tests; the stored record keeps 0.
		PlatformGame.vibrationEnabled = true;
	}

	@Test
	public void dLevelIntroThenPlayKillingTheLastEnemyGoesToTheNextLevel() throws Exception {
		select(0);
		waitFor(() -> PlatformGame.screen == 2 && PlatformGame.awaitingKey, 10000);
		assertEquals(1, PlatformGame.level);
		assertTrue(PlatformGame.freshStart);
		hold(Canvas.KEY_NUM5, () -> PlatformGame.screen == 5);
		// Walking right to x 100 and holding -5 ends level 1. Level 2's intro then opens with one
		// kill counted in counters[0].
		walk(Canvas.KEY_NUM6, 100);
		hold(-5, () -> PlatformGame.screen == 2);
		waitFor(() -> PlatformGame.awaitingKey, 10000);
		assertEquals(2, PlatformGame.level);
		assertEquals(1, PlatformGame.counters[0]);
		assertFalse(PlatformGame.freshStart);
		// the intro waits for a key; the left soft key saves first
		hold(-6, () -> PlatformGame.screen == 5);
		// The save holds the new level, then the current shots and lives, in its first three
		// bytes.
		byte[] saved = record("/P/res/save");
		assertEquals(2, saved[0]);
		assertEquals(GameLogic.shots, saved[1]);
		assertEquals(GameLogic.lives, saved[2]);
		assertEquals(1, saved[4]);
		pauseAndExit();
	}

	@Test
	public void eContinueResumesTheSavedLevelWithItsLivesAndShots() throws Exception {
		play(2, 2, 1);
		assertEquals(2, GameLogic.lives);
		assertEquals(1, GameLogic.shots);
		// A short walk right shows the continued level is in play.
		walk(Canvas.KEY_NUM6, GameLogic.playerX + 10);
		pauseAndExit();
	}

	@Test
	public void fPauseMenuContinuesHasOptionsWithoutDifficultyAndExitsToTheMainMenu() throws Exception {
		play(1, 3, 3);
		hold(Canvas.KEY_POUND, () -> PlatformGame.screen == 3);
		assertSame(MenuCanvas.pausedMenuItems, MenuCanvas.currentMenu);
		select(0);
		assertEquals(5, PlatformGame.screen);
		// The -6 key pauses during play, as pound does.
		hold(-6, () -> PlatformGame.screen == 3);
		select(2);
		// Item 2 of the pause menu opens options on screen 11, not 4.
		assertEquals(11, PlatformGame.screen);
		// Up from item 0 wraps to 2, so this options list ends at item 2, one short of the main
		// options list, which reaches item 3.
		hold(Canvas.KEY_NUM2, () -> MenuCanvas.menuIndex == 2);
		// Item 0 returns to the pause menu, whose item 3 exits to the main menu.
		select(0);
		select(3);
		assertSame(MenuCanvas.mainMenuItems, MenuCanvas.currentMenu);
	}

	@Test
	public void gFloorsAndWallsStopThePlayer() throws Exception {
		play(2, 3, 3);
		// Holding -1 until state reads 2 or 9, then waiting for 0 or 7, takes the player up and
		// back down; it lands at y 90.
		hold(-1, () -> GameLogic.state == 2 || GameLogic.state == 9);
		waitFor(() -> GameLogic.state == 0 || GameLogic.state == 7, 5000);
		assertEquals(90, GameLogic.playerY);
		PlatformGame.canvas.keyPressed(-4);
		waitFor(() -> GameLogic.playerX >= 70, 5000);
		// Keeps -4 held 500 ms after x reaches 70, long enough to pass the wall if it did not stop
		// the player.
		long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end, 1000);
		PlatformGame.canvas.keyReleased(-4);
		// With its 22-pixel-wide box the player stops at 100 - 22 = 78, its right edge (one past
		// its last column) at 100.
		assertEquals(100 - 22, GameLogic.playerX);
		pauseAndExit();
	}

	@Test
	public void hShotCratesDropPickupsAndRocketsCostShots() throws Exception {
		play(2, 2, 2);
		// -4 until state 8, then 5 until one pickup appears. Walking right to 50 collects it,
		// raising lives from 2 to 3 and lifePickups to 1.
		hold(-4, () -> GameLogic.state == 8);
		hold(Canvas.KEY_NUM5, () -> SectorGrid.pickups.size() == 1);
		walk(Canvas.KEY_NUM6, 50);
		assertEquals(3, GameLogic.lives);
		assertEquals(1, PlatformGame.lifePickups);
		// Key 0 switches mode to 1. A shot after 4 (state 1) drops shots from 2 to 1, then 0
		// switches mode back.
		hold(Canvas.KEY_NUM0, () -> GameLogic.mode == 1);
		hold(Canvas.KEY_NUM4, () -> GameLogic.state == 1);
		hold(Canvas.KEY_NUM5, () -> GameLogic.cooldown > 0);
		waitFor(() -> GameLogic.shots == 1, 5000);
		hold(Canvas.KEY_NUM0, () -> GameLogic.mode == 0);
		pauseAndExit();
	}

	@Test
	public void iEachEnemyKindDiesToShotsAndCountsItsFrag() throws Exception {
		play(2, 3, 3);
		// Each level from 2 to 5 is ended by walking to x 70 and firing, and counters[kind] reads
		// 1 after it for kinds 1 to 4. The level ends at 2 + 4 = 6.
		for (int kind = 1; kind <= 4; kind++) {
			walk(Canvas.KEY_NUM6, 70);
			hold(Canvas.KEY_NUM5, () -> PlatformGame.screen == 2);
			waitFor(() -> PlatformGame.awaitingKey, 10000);
			assertEquals(1, PlatformGame.counters[kind]);
			hold(Canvas.KEY_NUM8, () -> PlatformGame.screen == 5);
		}
		assertEquals(6, PlatformGame.level);
		pauseAndExit();
	}

	@Test
	public void jLosingTheLastLifeShowsGameOverWithTheFragsThenTheMenu() throws Exception {
		// Sound on for this test only; the next setup turns it off again. Starting play adds one
		// MIDI player, and game over adds a second.
		PlatformGame.soundEnabled = true;
		int before = midiPlayers();
		// With one life, the death met walking right to 150 after resuming from the pause menu
		// ends the game on screen 9.
		play(1, 1, 3);
		assertEquals(before + 1, midiPlayers());
		hold(Canvas.KEY_POUND, () -> PlatformGame.screen == 3);
		select(0);
		walk(Canvas.KEY_NUM6, 150);
		waitFor(() -> PlatformGame.screen == 9 && PlatformGame.awaitingKey, 20000);
		waitFor(() -> midiPlayers() == before + 2, 5000);
		hold(Canvas.KEY_NUM5, () -> PlatformGame.screen == 3);
		assertSame(MenuCanvas.mainMenuItems, MenuCanvas.currentMenu);
	}

	@Test
	public void kNoMusicWithSoundOff() throws Exception {
		int before = midiPlayers();
		play(1, 3, 3);
		// With sound off, as setup leaves it, playing creates no MIDI player.
		assertEquals(before, midiPlayers());
		pauseAndExit();
	}

	@Test
	public void lAFullCellBlockGathersAsManyAsTheListsHold() {
		// A level 127 by 128 pixels. Lists 0, 1 and 2 are each filled in turn with 21 objects in
		// one 10 by 10 box at the origin: type 0 objects, type 2 objects, and enemies registered
		// with list / 2 equal to 1. setPosition(0, 0) gathers 20 into each, one fewer than
		// registered.
		Viewport.levelWidth = 127;
		Viewport.levelHeight = 128;
		for (int list = 0; list < 3; list++) {
			SectorGrid.init();
			for (int i = 0; i < 21; i++) {
				MovingObject o = new MovingObject();
				o.type = list == 1 ? 2 : 0;
				SectorGrid.register(0, 0, 10, 10, list / 2, list == 2 ? new Enemy() : o);
			}
			SectorGrid.setPosition(0, 0);
			int[] counts = { SectorGrid.regularCount, SectorGrid.specialCount, SectorGrid.activeEnemyCount };
			assertEquals("list " + list, 20, counts[list]);
		}
	}

	@Test
	public void mAHopperLandsFacingTheWayItHopped() {
		// Puts the player's 22 by 22 box at 1000, 1000. A kind-3 enemy with actionTimer 1 then
		// takes one update: state 2 ends in 0, and state 5 in 3.
		GameLogic.playerBox.set(1000, 1000, 22, 22);
		for (int hop = 2; hop <= 5; hop += 3) {
			Enemy e = new Enemy();
			e.kind = 3;
			e.bounds = new int[] { 0 };
			e.state = hop;
			e.actionTimer = 1;
			e.update();
			assertEquals(hop == 2 ? 0 : 3, e.state);
		}
	}

	@Test
	public void nAPlayerOutOfLivesDiesNoMore() {
		int state = GameLogic.state;
		try {
			// Sets state 255 with no death timer and no invulnerability, so die() must change
			// neither state nor deathTimer. The finally restores the old state for the tests
			// after.
			GameLogic.state = 255;
			GameLogic.deathTimer = 0;
			GameLogic.invulnerableTicks = 0;
			GameLogic.die();
			assertEquals(255, GameLogic.state);
			assertEquals(0, GameLogic.deathTimer);
		} finally {
			GameLogic.state = state;
		}
	}

	@Test
	public void zExitFromTheMainMenuEndsTheGame() {
		// Runs last under name order. Item 4 exits and the JVM's one MIDlet is destroyed.
		select(4);
		waitFor(() -> EmulatorHarness.destroyed(game), 10000);
	}
}
