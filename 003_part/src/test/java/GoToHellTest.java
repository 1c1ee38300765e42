import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GoToHellTest {

	private static Graphics g;

	@BeforeClass
	public static void load() throws Exception {
		EmulatorHarness.setUp();
		Game.load();
		g = Image.createImage(176, 220).getGraphics();
	}

	@Before
	public void newGame() {
		SoundPlayer.flush();
		Game.newGame();
	}

	/** Runs the game's loop as MenuScreen's thread does: a tick, then a paint. */
	private static void tick(int n) {
		for (int i = 0; i < n; i++) {
			Game.update();
			Game.paint(g, 176, 220);
		}
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static Enemy place(int kind, int dx, int facing) {
		Enemy e = Game.enemies[Game.enemies.length - 1];
		e.setup(Game.playerX + dx, Game.playerY, kind, facing, 0, false);
		while (e.frame == -1)
			tick(1);
		return e;
	}

	private static int hp(Enemy e) {
		int sum = 0;
		for (int i = 0; i < e.partCount; i++)
			sum += Math.max(0, e.partHp[i]);
		return sum;
	}

	@Test
	public void menuStartsAGamePlaysMusicLosesBackToTheMenuAndExits() throws Exception {
		GoToHell m = EmulatorHarness.start(GoToHell.class);
		MenuScreen s = (MenuScreen) EmulatorHarness.current(m);
		EmulatorHarness.key(m, "SELECT");
		assertTrue(s.playing);
		waitFor(() -> MusicPlayer.getCurrent() == 0 && MusicPlayer.getPlayers()[0].getState() == Player.STARTED);
		Game.lives = 1;
		Game.hitPlayer(-Game.health, null);
		waitFor(() -> !s.playing);
		EmulatorHarness.key(m, "DOWN");
		EmulatorHarness.key(m, "SELECT");
		assertTrue(EmulatorHarness.destroyed(m));
	}

	@Test
	public void keysWalkTheCameraFollowsTilesStopAndJumpClearsThem() {
		SoundPlayer.play(-4);
		tick(80);
		SoundPlayer.stop(-4);
		assertEquals(248, Game.playerX); // the step at column 16
		assertEquals(248 - 88, Game.camX);
		SoundPlayer.play('3');
		tick(3);
		assertTrue(Game.playerY < 176);
		tick(30);
		SoundPlayer.stop('3');
		assertTrue(Game.playerX > 272);
		assertEquals(176, Game.playerY);
	}

	@Test
	public void hitsTakePartHitPointsFlashKillAndDrop() {
		Game.startLevel(1);
		Game.currentMessage = -1;
		Enemy e = place(12, 20, 2);
		int before = hp(e);
		for (int i = 0; i < 40 && e.flashTimer == 0; i++) {
			SoundPlayer.play(e.posX < Game.playerX ? '7' : '9');
			tick(1);
			Game.attackTimer = 0;
			if (i == 0) {
				assertTrue(Game.hitLanded);
				assertTrue(hp(e) < before);
				assertNotEquals(-1, e.effectFrame);
			}
		}
		assertTrue(e.flashTimer > 0);
		assertEquals(-1, Game.currentMessage); // no names before level 2
		int drops = 0;
		for (int i = 0; i < Game.pickups.length; i++)
			drops += Game.pickups[i].state == -1 ? 0 : 1;
		assertEquals(1, drops);
		tick(20);
		assertFalse(e.active);
	}

	@Test
	public void firstSightShowsTheNameFromLevelTwo() {
		Game.startLevel(2);
		Game.currentMessage = -1;
		Enemy.hintShown[1] = false;
		for (int i = 0; i < 100 && Game.currentMessage == -1; i++)
			tick(1);
		assertEquals("Hopper : Hops at you in bursts", Game.messageText);
	}

	@Test
	public void everyKindMovesAndTheDormantOneWaits() {
		Game.startLevel(2);
		int[] kinds = { 0, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 13, 14, 8, 16, 18 };
		int[] x = new int[kinds.length], y = new int[kinds.length];
		for (int batch = 0; batch < kinds.length; batch += 8) {
			for (int i = batch; i < batch + 8; i++) {
				Enemy e = Game.enemies[i - batch];
				e.setup(Game.playerX + 40 + (i - batch) * 100, 176, kinds[i], 2, 0, false);
				x[i] = e.posX;
				y[i] = e.posY;
			}
			tick(60);
			for (int i = batch; i < batch + 8; i++) {
				Enemy e = Game.enemies[i - batch];
				boolean moved = e.posX != x[i] || e.posY != y[i];
				assertEquals("kind " + kinds[i], kinds[i] != 16 && kinds[i] != 18, moved);
				e.active = false;
			}
		}
	}

	@Test
	public void theClawReachesThePlayerAndLosingEveryLifeEndsTheGame() {
		Game.startLevel(2);
		Game.lives = 1;
		Enemy boss = place(9, 110, 2);
		int health = Game.health;
		for (int i = 0; i < 400 && Game.health == health; i++)
			tick(1);
		assertTrue(Game.health < health);
		assertTrue(boss.mode == 6 || boss.mode == 7);
		Game.hitPlayer(-Game.health, boss);
		assertEquals(Game.DEAD, Game.playerState);
		int i = 0;
		while (Game.update() && i++ < 200)
			;
		assertTrue(i < 200);
		assertEquals(0, Game.lives);
	}
}
