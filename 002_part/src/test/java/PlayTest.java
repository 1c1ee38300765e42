/*
 * Plays rounds of the block game through GameMidletTest's helpers and checks their rules by
 * reading and planting GameScreen fields. toRound chooses menu items, then throughScripts presses
 * 5 through the scripted scenes until state 3 has a piece in the air. drop steers that piece to a
 * column and holds DOWN until the preview queue advances, and lowest picks the emptiest column.
 * For paint checks, freeze stops the loop and whole 176 by 208 frames are compared pixel by pixel.
 * Planted grids are scanned with scanForMatches before the loop starts again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlayTest {

	@Before
	public void newPhone() {
		EmulatorHarness.clearStores();
	}

	@After
	public void stop() {
		// GameMidletTest.running is static, so this destroys the MIDlet that the helpers started.
		new GameMidletTest().stop();
	}

	/** Chooses the menu items and steps through the scripts (5) until the round runs. */
	static GameScreen toRound(final GameMidlet m, int... items) throws Exception {
		for (int item : items) {
			GameMidletTest.choose(m, item);
		}
		return throughScripts(m);
	}

	static GameScreen throughScripts(final GameMidlet m) throws Exception {
		final GameScreen s = m.mainScreen;
		long end = System.currentTimeMillis() + 60000;
		// Waits for state 3 with no landed piece. The failure message lists the fields that show
		// where the start got stuck.
		while (s.screenState != 3 || s.pieceLanded) {
			assertTrue("round did not start fc=" + s.screenState + " ps=" + s.panelState + " py=" + s.panelY + " landed=" + s.pieceLanded + " inPlace=" + s.actorsInPlace + " step=" + s.menuStep + " sid=" + s.scriptId, System.currentTimeMillis() < end);
			// 5 is pressed only in scene states 1 and 2, once the actors are in place and no panel
			// is out.
			if ((s.screenState == 1 || s.screenState == 2) && s.actorsInPlace && s.panelState == -1) {
				GameMidletTest.press(m, "5");
			}
			Thread.sleep(100);
		}
		return s;
	}

	/**
	 * Moves the falling piece to this column and drops it; returns once the next piece, preview row 1
	 * before the landing, is in play (or the board is full or the clock ran out).
	 */
	static void drop(final GameMidlet m, final GameScreen s, int col) throws Exception {
		// Kept by reference: a landing shifts the queue, so handSpecs[0] becomes this same array
		// once the next piece is in play.
		final byte[] next = s.handSpecs[1];
		// At most six steps, enough to cross seven columns; each press takes 350 ms.
		for (int i = 0; i < 6 && s.pieceCol != col; i++) {
			GameMidletTest.press(m, s.pieceCol > col ? "LEFT" : "RIGHT");
		}
		// Sends DOWN every 100 ms until the queue moves on, or until the round ends with a full
		// board or the clock.
		while (s.handSpecs[0] != next && !s.boardFull && !s.timeUp) {
			EmulatorHarness.key(m, "DOWN");
			Thread.sleep(100);
		}
		GameMidletTest.waitFor("next piece", () -> !s.pieceLanded || s.boardFull || s.timeUp);
	}

	/** The column whose stack is lowest, the one nearest the middle on a tie. */
	static int lowest(GameScreen s) {
		// Columns are tried from the middle outward, and only a strictly lower stack replaces the
		// pick, so ties go to the one nearer the middle.
		int col = 3;
		int top = 0;
		for (int c : new int[] { 3, 2, 4, 1, 5, 0, 6 }) {
			int r = 3;
			// r stops at the first filled row from row 3 down, or at 15 for a column that is empty
			// to the bottom. For example, an empty column 2 (r 15) beats column 3 filled at row
			// 10.
			while (r < 15 && s.grid[r][c] == 0) {
				r++;
			}
			if (r > top) {
				top = r;
				col = c;
			}
		}
		return col;
	}

	/** Holds a key across frames, as a thumb does: the game polls it before its release. */
	static void hold(GameScreen s, int action) throws Exception {
		// Sent straight to the canvas so the key stays down for 300 ms of frames before its
		// release, unlike the harness's quick press.
		s.keyPressed(s.getKeyCode(action));
		Thread.sleep(300);
		s.keyReleased(s.getKeyCode(action));
		Thread.sleep(300);
	}

	@Test
	public void eachModeStartsARound() throws Exception {
		final GameMidlet m = GameMidletTest.startToMenu();
		GameScreen s = toRound(m, 221);
		// Item 221 is the quick game, gameType 0, with its clock running.
		assertEquals(0, GameScreen.gameType);
		assertTrue(s.timeLeft > 0);
		final int row = s.cursorRow;
		GameMidletTest.waitFor("the piece falls", () -> m.mainScreen.cursorRow > row);
		GameMidletTest.press(m, "SOFT2");
		GameMidletTest.waitFor("pause menu", () -> m.mainScreen.screenState == 0 && m.mainScreen.menuType == 1);
		GameMidletTest.choose(m, 222);
		GameMidletTest.waitFor("levels", () -> m.mainScreen.menuType == 3);
		// Item 365 is the first puzzle level. Because a game is running it needs a yes, and
		// afterwards gameType is 1 at level 1.
		GameMidletTest.choose(m, 365);
		GameMidletTest.waitFor("confirmation", () -> m.mainScreen.menuType == 5 && m.mainScreen.menuReady);
		GameMidletTest.press(m, "DOWN");
		GameMidletTest.press(m, "5");
		throughScripts(m);
		assertEquals(1, GameScreen.gameType);
		assertEquals(1, s.puzzleLevel);
	}

	/** Stops the game loop where it is, so that the test paints a still frame. */
	static void freeze(GameScreen s) throws Exception {
		// The 300 ms let the loop finish its current frame before the test paints.
		s.stopThread();
		Thread.sleep(300);
	}

	static int[] pixels(Image image) {
		// The paint checks assume a 176 by 208 screen.
		int[] p = new int[176 * 208];
		image.getRGB(p, 0, 176, 0, 0, 176, 208);
		return p;
	}

	/** The sliding panel is drawn as the panel image with this text on it. */
	static void assertPanelNames(GameScreen s, String text) {
		Image shown = Image.createImage(176, 208);
		Image named = Image.createImage(176, 208);
		s.paintPanel(shown.getGraphics());
		// The expected frame puts the panel image 32 px above panelY and the name centred at x 88,
		// 6 px above panelY, in glyph style 1.
		named.getGraphics().drawImage(s.panelImage, 0, s.panelY - 32, 0);
		s.drawGlyphs(named.getGraphics(), text, 88, s.panelY - 6, 1);
		assertArrayEquals(pixels(named), pixels(shown));
	}

	@Test
	public void roundShowsItsModeTheHintAndNoOldCombo() throws Exception {
		final GameMidlet m = GameMidletTest.startToMenu();
		final GameScreen s = toRound(m, 221);
		// the quick game's tutorials (scripts 11, 12) have run; the round ends on a combo of two
		s.lastCombo = 2;
		GameMidletTest.press(m, "SOFT2");
		GameMidletTest.choose(m, 221);
		GameMidletTest.waitFor("confirmation", () -> s.menuType == 5 && s.menuReady);
		GameMidletTest.press(m, "DOWN");
		GameMidletTest.press(m, "5");
		GameMidletTest.waitFor("the panel", () -> s.panelState == 0 && s.screenState == 0);
		freeze(s);
		assertPanelNames(s, "Quick game");
		s.startThread();
		throughScripts(m);
		// Starting the new round cleared the old combo of two.
		assertTrue(s.lastCombo < 2);
		int shape = 0;
		// The first action with a nonzero width is queued; its start time being set shows it
		// began.
		while (((Definition) s.actions.elementAt(shape)).width == 0) {
			shape++;
		}
		s.queueAction(shape, 0);
		GameMidletTest.waitFor("the special action", () -> s.actionStartTime != -1L);
		freeze(s);
		Image withHint = Image.createImage(176, 208);
		s.paintRound(withHint.getGraphics());
		Image without = Image.createImage(176, 208);
		// Dropping hintGrid must change the painted frame, which shows the hint is drawn.
		s.hintGrid = null;
		s.paintRound(without.getGraphics());
		assertFalse(Arrays.equals(pixels(without), pixels(withHint)));
		s.startThread();
		s.bestLevel = 1; // as finishing level 1 leaves it
		GameMidletTest.press(m, "SOFT2");
		GameMidletTest.choose(m, 222);
		GameMidletTest.waitFor("levels", () -> s.menuType == 3);
		// Item 366 is the next level, offered once bestLevel is 1; its panel names it "Warm up".
		GameMidletTest.choose(m, 366);
		GameMidletTest.waitFor("confirmation", () -> s.menuType == 5 && s.menuReady);
		GameMidletTest.press(m, "DOWN");
		GameMidletTest.press(m, "5");
		GameMidletTest.waitFor("the panel", () -> s.panelState == 0 && s.screenState == 0 && s.gameType == 1);
		freeze(s);
		assertPanelNames(s, "Warm up");
	}

	@Test
	public void pieceMovesTurnsDropsAndMatchesScore() throws Exception {
		final GameMidlet m = GameMidletTest.startToMenu();
		final GameScreen s = toRound(m, 223);
		// The piece starts in column 3: LEFT makes it 2, and two RIGHTs make it 4.
		GameMidletTest.press(m, "LEFT");
		GameMidletTest.waitFor("left", () -> s.pieceCol == 2);
		GameMidletTest.press(m, "RIGHT");
		GameMidletTest.press(m, "RIGHT");
		GameMidletTest.waitFor("right", () -> s.pieceCol == 4);
		GameMidletTest.press(m, "5");
		// A second turn brings the rotation back to 0.
		GameMidletTest.waitFor("turned", () -> s.rotation == 1);
		GameMidletTest.press(m, "5");
		GameMidletTest.waitFor("upright", () -> s.rotation == 0);
		// pieces dropped on the lowest stack come from the previews in turn, each landing dealing a
		// new one, until a match scores
		while (s.score == 0) {
			final byte[] next = s.handSpecs[1];
			final byte[] last = s.handSpecs[2];
			drop(m, s, lowest(s));
			assertFalse(s.boardFull);
			// The new current piece equals the old first preview, and the old second preview has
			// moved up a slot. Cell (0,1) of layer 2 shows the newly dealt second preview's byte
			// 1, or its hand size when that byte is 6.
			assertArrayEquals(next, s.currentPiece);
			assertSame(last, s.handSpecs[1]);
			assertEquals(s.handSpecs[2][1] == 6 ? s.handSizes[2] : s.handSpecs[2][1], s.boardLayers[2].getCell(0, 1));
		}
		// clearIndex turns negative once the match has been cleared.
		GameMidletTest.waitFor("cleared", () -> s.clearIndex < 0);
		assertTrue(s.score > 0);
	}

	@Test
	public void fullBoardEndsTheGameAndTheScoreIsEntered() throws Exception {
		final GameMidlet m = GameMidletTest.startToMenu();
		final GameScreen s = toRound(m, 221);
		while (s.score == 0) {
			drop(m, s, lowest(s));
		}
		// pieces dropped where they appear pile up in one column until the board is full
		while (!s.boardFull) {
			assertFalse(s.timeUp);
			drop(m, s, 3);
		}
		GameMidletTest.waitFor("name box", () -> EmulatorHarness.current(m) instanceof TextBox);
		// The expected entry is built from the score before a name is typed.
		final String entry = "1. Ann " + s.score;
		TextBox box = (TextBox) EmulatorHarness.current(m);
		// A two-letter name is refused with an Alert, whose OK leads back to the same box; "Ann"
		// is then accepted and the table opens with it first.
		box.setString("Al");
		EmulatorHarness.command(m, "OK");
		assertTrue(EmulatorHarness.current(m) instanceof Alert);
		EmulatorHarness.command(m, "OK");
		GameMidletTest.waitFor("name box", () -> EmulatorHarness.current(m) == box);
		box.setString("Ann");
		EmulatorHarness.command(m, "OK");
		GameMidletTest.waitFor("high scores", () -> s.screenState == 9 && EmulatorHarness.current(m) == s);
		assertEquals(entry, s.entries.elementAt(0));
		EmulatorHarness.destroyApp(m);
		// A restart must read the same first entry from the store.
		final GameMidlet n = GameMidletTest.startToMenu();
		GameMidletTest.choose(n, 230);
		GameMidletTest.waitFor("table", () -> n.mainScreen.screenState == 9);
		assertEquals(entry, n.mainScreen.entries.elementAt(0));
	}

	@Test
	public void finishingALevelUnlocksTheNext() throws Exception {
		final GameMidlet m = GameMidletTest.startToMenu();
		final GameScreen s = toRound(m, 222, 365);
		assertEquals(1, s.puzzleLevel);
		// A clock of 1 ms ends the level at once. Pressing 5 on the results moves to level 2, and
		// the first byte of m.getBytes(0) becomes 1.
		s.timeLeft = 1;
		GameMidletTest.waitFor("results", () -> s.screenState == 8);
		GameMidletTest.press(m, "5");
		// the level is shown before it is written down as the best
		GameMidletTest.waitFor("next level", () -> s.puzzleLevel == 2 && s.screenState == 2 && m.getBytes(0)[0] == 1);
		EmulatorHarness.destroyApp(m);
		final GameMidlet n = GameMidletTest.startToMenu();
		GameMidletTest.choose(n, 222);
		GameMidletTest.waitFor("levels", () -> n.mainScreen.menuType == 3);
		// With the best level stored, a restart offers three level items.
		assertEquals(3, n.mainScreen.menuItems.length);
	}

	@Test
	public void pauseInPlayResumesAndExits() throws Exception {
		final GameMidlet m = GameMidletTest.startToMenu();
		final GameScreen s = toRound(m, 223);
		// SOFT1 also opens the pause menu, and the piece must not fall during the second that
		// follows.
		GameMidletTest.press(m, "SOFT1");
		GameMidletTest.waitFor("pause menu", () -> s.screenState == 0 && s.menuType == 1 && s.menuReady);
		final int row = s.cursorRow;
		Thread.sleep(1000);
		assertEquals(row, s.cursorRow);
		GameMidletTest.choose(m, 228);
		GameMidletTest.waitFor("round again", () -> s.screenState == 3);
		// After resuming, the piece either falls again or has already landed.
		GameMidletTest.waitFor("the piece falls", () -> s.cursorRow > row || s.pieceLanded);
		GameMidletTest.press(m, "SOFT1");
		GameMidletTest.choose(m, 227);
		GameMidletTest.waitFor("confirmation", () -> s.menuType == 5 && s.menuReady);
		GameMidletTest.press(m, "DOWN");
		GameMidletTest.press(m, "5");
		GameMidletTest.waitFor("exit", () -> EmulatorHarness.destroyed(m));
	}

	@Test
	public void aQuickGamePlayedWithMatchesOutlastsItsClock() throws Exception {
		final GameMidlet m = GameMidletTest.startToMenu();
		final GameScreen s = toRound(m, 221);
		// the clock's last 45 s; a row of junk every 3 s had filled the board in about 40
		s.timeLeft = 45000;
		// Dropping on the lowest stack until the clock runs out must never fill the board, and
		// must score.
		while (!s.timeUp) {
			assertFalse(s.boardFull);
			drop(m, s, lowest(s));
		}
		assertFalse(s.boardFull);
		assertTrue(s.score > 0);
		// the score is entered, so no name box of this run waits on after it
		GameMidletTest.waitFor("name box", () -> EmulatorHarness.current(m) instanceof TextBox);
		((TextBox) EmulatorHarness.current(m)).setString("Ann");
		EmulatorHarness.command(m, "OK");
		GameMidletTest.waitFor("high scores", () -> s.screenState == 9);
	}

	@Test
	public void aKeyPressIsOneStep() throws Exception {
		final GameMidlet m = GameMidletTest.startToMenu();
		final GameScreen s = m.mainScreen;
		// key 1 steps nothing, and its release arms the one-step latch
		GameMidletTest.press(m, "1");
		// A 300 ms hold moves the menu by one item only, from 0 to 1.
		hold(s, GameScreen.DOWN);
		assertEquals(1, s.menuIndex);
		toRound(m, 221);
		GameMidletTest.press(m, "1");
		// In a round, two held LEFTs move the piece two columns, from 3 to 1.
		hold(s, GameScreen.LEFT);
		hold(s, GameScreen.LEFT);
		assertEquals(1, s.pieceCol);
	}

	@Test
	public void anEndedGameOffersNoResume() throws Exception {
		final GameMidlet m = GameMidletTest.startToMenu();
		final GameScreen s = toRound(m, 221);
		// With the clock at 1 ms the round ends. After the table, 5 must lead to the main menu,
		// type 0, not the pause menu.
		s.timeLeft = 1;
		GameMidletTest.choose(m, 230);
		GameMidletTest.waitFor("high scores", () -> s.screenState == 9);
		GameMidletTest.press(m, "5");
		GameMidletTest.waitFor("menu", () -> s.screenState == 0 && s.menuReady);
		assertEquals(0, s.menuType);
	}

	@Test
	public void aCombosCelebrationEnds() throws Exception {
		final GameMidlet m = GameMidletTest.startToMenu();
		final GameScreen s = toRound(m, 222, 365);
		freeze(s);
		// a match that follows another: three of a colour on the bottom row
		for (int col = 0; col < 3; col++) {
			s.grid[14][col] = 1;
		}
		// comboCount 1 makes the planted row the second match in a row, which gives lastCombo 2
		// and starts the celebration. The loop must then end it and let its effects empty.
		s.comboCount = 1;
		s.matched = s.scanForMatches(false);
		assertEquals(2, s.lastCombo);
		assertTrue(s.celebrationTime != -1L);
		s.startThread();
		GameMidletTest.waitFor("the celebration's end", () -> s.celebrationTime == -1L && s.lastCombo == 0);
		GameMidletTest.waitFor("its particles gone", () -> s.effects.isEmpty());
	}

	@Test
	public void twoStartsDealDifferentPieces() throws Exception {
		// stop runs between the two runs so the second MIDlet starts alone; equal preview queues
		// would fail the check.
		String first = Arrays.deepToString(toRound(GameMidletTest.startToMenu(), 221).handSpecs);
		stop();
		assertFalse(first.equals(Arrays.deepToString(toRound(GameMidletTest.startToMenu(), 221).handSpecs)));
	}

	@Test
	public void thePieceWaitsWhileAMatchIsCleared() throws Exception {
		final GameMidlet m = GameMidletTest.startToMenu();
		final GameScreen s = toRound(m, 222, 365);
		freeze(s);
		// Three of a colour on the bottom row form a match. While it clears, DOWN every 50 ms must
		// not move the piece's row.
		for (int col = 0; col < 3; col++) {
			s.grid[14][col] = 1;
		}
		s.matched = s.scanForMatches(false);
		final int row = s.cursorRow;
		final long end = System.currentTimeMillis() + 60000;
		s.startThread();
		while (s.matched) {
			assertTrue("still clearing", System.currentTimeMillis() < end);
			assertEquals(row, s.cursorRow);
			EmulatorHarness.key(m, "DOWN");
			Thread.sleep(50);
		}
	}
}
