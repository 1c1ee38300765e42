/*
 * Tests the geek number game through its canvas. Each test starts the MIDlet on cleared stores,
 * presses keys on the canvas and polls its fields under the canvas's monitor until the game thread
 * has acted. The helpers build up from waitFor to press and then to play, which chooses geek and
 * difficulty and waits for the computer's first pick. The menu test drives the List screen's
 * commands directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GeeksTest {

	private Geeks m;
	private GeeksGame game;

	@Before
	public void newPhone() {
		EmulatorHarness.clearStores();
	}

	@After
	public void end() {
		// m is still null when a test fails before start.
		if (m != null && !EmulatorHarness.destroyed(m)) {
			EmulatorHarness.destroyApp(m);
		}
	}

	/** Starts as in a fresh VM (the images are static and load while imgScore is null), up to the choice of geek. */
	private void start() {
		// The images are static, so clearing imgScore makes this start load them again, as a new
		// VM would.
		GeeksGame.imgScore = null;
		m = EmulatorHarness.start(Geeks.class);
		game = m.theCanvas;
		waitFor(() -> game.loadedRes && game.gameStatus == 1);
	}

	private void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Holds the game's monitor while checking, so no check runs alongside code that
			// synchronizes on the game.
			synchronized (game) {
				if (condition.getAsBoolean()) {
					return;
				}
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** A tap as a player makes it: the key is held until the game has seen it, and a little longer. */
	private void press(int keyCode, BooleanSupplier seen) {
		game.keyPressed(keyCode);
		waitFor(seen);
		try {
			// The key stays held 60 ms after the game has seen it, then is released.
			Thread.sleep(60);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		game.keyReleased(keyCode);
	}

	/** A player's look at a menu: long enough for the game loop to settle in its wait for the menu. */
	private static void dwell() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Chooses geek and difficulty from the first step and waits for the computer's first pick. */
	private void play(int geek, int difficulty) {
		for (int i = 0; i < geek; i++) {
			int g = game.geek;
			// Key 8 moves the geek on by one, and each press waits for that step.
			press(Canvas.KEY_NUM8, () -> game.geek == g + 1);
		}
		press(Canvas.KEY_NUM5, () -> game.gameStatus == 2);
		for (int i = 0; i < difficulty; i++) {
			int d = game.difficulty;
			press(Canvas.KEY_NUM8, () -> game.difficulty == d + 1);
		}
		press(Canvas.KEY_NUM5, () -> game.gameStatus >= 3);
		// Status 4 with turn 0 marks the computer's first pick done.
		waitFor(() -> game.gameStatus == 4 && game.turn == 0);
	}

	@Test
	public void startLoadsTheImagesAndTheSavedCountersThenShowsTheChoiceOfGeek() throws Exception {
		byte[] saved = new byte[112];
		// Counter 25 sits at byte 100, four bytes per counter. Bytes 5 and 1 read as 5 + 1 × 256 =
		// 261, low byte first.
		saved[25 * 4] = 5;
		saved[25 * 4 + 1] = 1;
		saved[108] = 1;
		saved[111] = 1;
		RecordStore rs = RecordStore.openRecordStore("Geeks", true);
		rs.addRecord(saved, 0, saved.length);
		rs.closeRecordStore();
		start();
		assertEquals(261, game.topScore[25]);
		for (Image i : new Image[] { GeeksGame.imgTitles, GeeksGame.imgHeads, GeeksGame.imgMessages1,
				GeeksGame.imgCursor, GeeksGame.imgDiff, GeeksGame.imgIsland, GeeksGame.imgMsgEnd, GeeksGame.imgScore }) {
			assertNotNull(i);
		}
		for (int g = 0; g < 3; g++) {
			for (Image[] a : new Image[][] { GeeksGame.imgBoard_a, GeeksGame.imgBoard_b, GeeksGame.imgBoard_c,
					GeeksGame.imgBoard_d, GeeksGame.imgNumbers, GeeksGame.imgNumbersH, GeeksGame.imgDigits }) {
				assertNotNull(a[g]);
			}
		}
	}

	@Test
	public void geekAndDifficultyAreChosenAndStarStepsBackThenEnds() {
		start();
		press(Canvas.KEY_NUM8, () -> game.geek == 1);
		// Up steps the geek back, and 2 from geek 0 wraps to 2, as it does for difficulty. Star
		// steps back with the geek kept, and from the first step ends the MIDlet.
		press(game.getKeyCode(Canvas.UP), () -> game.geek == 0);
		press(Canvas.KEY_NUM2, () -> game.geek == 2);
		press(game.getKeyCode(Canvas.FIRE), () -> game.gameStatus == 2);
		press(Canvas.KEY_NUM2, () -> game.difficulty == 2);
		press(Canvas.KEY_STAR, () -> game.gameStatus == 1);
		assertEquals(2, game.geek);
		press(Canvas.KEY_STAR, () -> EmulatorHarness.destroyed(m));
	}

	@Test
	public void theBoardIsDealtAndEachPickScoresItsTileInTheLineAndStarAbandons() {
		start();
		play(1, 2);
		int islands = 0;
		int empty = 0;
		int taken = 0;
		// The top left 3 by 3 cells are 255. Of the rest, one is 0xfe, three are 255 and one is
		// 0xfd, the computer's pick at row and column; the others hold 1 to 9.
		for (int x = 0; x < 9; x++) {
			for (int y = 0; y < 9; y++) {
				int v = game.board[x][y];
				if (x < 3 && y < 3) {
					assertEquals(255, v);
				} else if (v == 0xfe) {
					islands++;
				} else if (v == 255) {
					empty++;
				} else if (v == 0xfd) {
					taken++;
				} else {
					assertTrue(v >= 1 && v <= 9);
				}
			}
		}
		assertEquals(1, islands);
		assertEquals(3, empty);
		assertEquals(1, taken);
		assertEquals(0xfd, game.board[game.row][game.column]);
		assertTrue(game.geekScore >= 1 && game.geekScore <= 9);

		int column = game.column;
		int target = game.cursorX;
		// The player picks along the fixed column. The target is the next x after the cursor that
		// holds a number, going from 8 back to 3.
		while (target == game.cursorX || game.board[target][column] > 9) {
			target = target < 8 ? target + 1 : 3;
		}
		while (game.cursorX != target) {
			int x = game.cursorX;
			int step = x < target ? 1 : -1;
			// 6 moves right and LEFT moves left, one x a press.
			press(step > 0 ? Canvas.KEY_NUM6 : game.getKeyCode(Canvas.LEFT), () -> game.cursorX != x);
			assertEquals(x + step, game.cursorX);
		}
		int x = target;
		int value = game.board[x][column];
		// The picked cell turns 0xfd, its value becomes the player's score, and row moves to x.
		press(Canvas.KEY_NUM5, () -> game.board[x][column] == 0xfd);
		assertEquals(value, game.playerScore);
		assertEquals(x, game.row);
		press(Canvas.KEY_STAR, () -> game.gameStatus == 1);
	}

	@Test
	public void aWonGameIsCountedShownAndKeptAfterARestart() {
		start();
		play(0, 0);
		// Under the lock, every cell is set taken except one 7 under the cursor, with scores at 0
		// and 6, so the pick ends the game 7 to 6.
		synchronized (game) {
			for (int[] line : game.board) {
				java.util.Arrays.fill(line, 0xfd);
			}
			game.board[4][game.column] = 7;
			game.cursorX = 4;
			game.playerScore = 0;
			game.geekScore = 6;
		}
		press(Canvas.KEY_NUM5, () -> game.gameStatus == 5);
		assertEquals(7, game.playerScore);
		// Counter 0, for geek 0 at difficulty 0, counts the win and survives a restart.
		assertEquals(1, game.topScore[0]);
		press(Canvas.KEY_STAR, () -> game.gameStatus == 1);
		EmulatorHarness.destroyApp(m);
		start();
		assertEquals(1, game.topScore[0]);
	}

	@Test
	public void aComputerLeftOnlyWithGameEndingPicksTakesANumber() {
		start();
		play(0, 2);
		int y;
		synchronized (game) {
			for (int[] line : game.board) {
				java.util.Arrays.fill(line, 0xfd);
			}
			// After the player takes the 9 at x 4, row 4 holds only the 2 at y, a column other
			// than the player's. The computer takes it, the game ends 9 to 2, and counter 2 × 3,
			// for difficulty 2 with geek 0, reads 1.
			y = game.column == 6 ? 7 : 6;
			game.board[4][game.column] = 9;
			game.board[4][y] = 2;
			game.cursorX = 4;
			game.playerScore = 0;
			game.geekScore = 0;
		}
		press(Canvas.KEY_NUM5, () -> game.gameStatus == 5);
		assertEquals(2, game.geekScore);
		assertEquals(0xfd, game.board[4][y]);
		assertEquals(1, game.topScore[2 * 3]);
	}

	@Test
	public void hashShowsTheMenuWhoseBackResumesTheGameAndExitEnds() {
		start();
		// Pound shows the menu List; dwell lets the game loop settle into its wait before commands
		// are sent.
		game.keyPressed(Canvas.KEY_POUND);
		List list = (List) EmulatorHarness.current(m);
		assertSame(m.menuScreen, list);
		dwell();
		for (int i = 0; i < 2; i++) {
			list.setSelectedIndex(i, true);
			// Items 0 and 1 open help and about, and Back on each returns to the list. Back on the
			// list then resumes the canvas, where key 8 still works.
			m.commandAction(List.SELECT_COMMAND, list);
			assertSame(i == 0 ? m.helpScreen : m.aboutScreen, EmulatorHarness.current(m));
			EmulatorHarness.command(m, "Back");
			assertSame(list, EmulatorHarness.current(m));
		}
		EmulatorHarness.command(m, "Back");
		assertSame(game, EmulatorHarness.current(m));
		press(Canvas.KEY_NUM8, () -> game.geek == 1);

		// Item 2 exits. The game thread saved before the exit ends up waiting or finished, not
		// running.
		Thread loop = game.gameThread;
		game.keyPressed(Canvas.KEY_POUND);
		dwell();
		list.setSelectedIndex(2, true);
		m.commandAction(List.SELECT_COMMAND, list);
		assertTrue(EmulatorHarness.destroyed(m));
		waitFor(() -> loop.getState() == Thread.State.WAITING || loop.getState() == Thread.State.TERMINATED);
	}
}
