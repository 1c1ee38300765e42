/*
 * JUnit tests that load the real data once, start a new game before each test, and drive Game
 * directly tick by tick, painting to an off-screen 176 by 220 image. Keys go in through
 * SoundPlayer as they would from MenuScreen, and the positions and tile columns in the assertions
 * come from the shipped levels. One test starts the MIDlet in EmulatorHarness, and the music test
 * swaps track 0's player for a recording proxy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GoToHellTest {

	private static Image screen;
	private static Graphics g;

	@BeforeClass
	public static void load() throws Exception {
		EmulatorHarness.setUp();
		Game.load();
		// 176 by 220 matches WIDTH and the 12 px status line above the 208 px view.
		screen = Image.createImage(176, 220);
		g = screen.getGraphics();
	}

	@Before
	public void newGame() {
		// Flushed first so keys held in one test do not leak into the next.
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
		// Polls every 20 ms for up to 20 seconds, for work finished on other threads.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static Enemy place(int kind, int dx, int facing) {
		// Uses the last pool slot, which level spawns take last, and ticks until the enemy has a
		// frame to draw.
		Enemy e = Game.enemies[Game.enemies.length - 1];
		e.setup(Game.playerX + dx, Game.playerY, kind, facing, 0, false);
		while (e.frame == -1)
			tick(1);
		return e;
	}

	private static int hp(Enemy e) {
		// Negative part hit points count as 0.
		int sum = 0;
		for (int i = 0; i < e.partCount; i++)
			sum += Math.max(0, e.partHp[i]);
		return sum;
	}

	@Test
	public void menuStartsAGamePlaysMusicLosesBackToTheMenuAndExits() throws Exception {
		GoToHell m = EmulatorHarness.start(GoToHell.class);
		MenuScreen s = (MenuScreen) EmulatorHarness.current(m);
		// SELECT picks the first item, Start game.
		EmulatorHarness.key(m, "SELECT");
		assertTrue(s.playing);
		waitFor(() -> MusicPlayer.getCurrent() == 0 && MusicPlayer.getPlayers()[0].getState() == Player.STARTED);
		// One life left, so the next death ends the game and play returns to the menu.
		Game.lives = 1;
		Game.hitPlayer(-Game.health, null);
		waitFor(() -> !s.playing);
		EmulatorHarness.key(m, "DOWN");
		EmulatorHarness.key(m, "SELECT");
		assertTrue(EmulatorHarness.destroyed(m));
	}

	@Test
	public void keysWalkTheCameraFollowsTilesStopAndJumpClearsThem() {
		SoundPlayer.press(-4);
		tick(80);
		SoundPlayer.release(-4);
		assertEquals(248, Game.playerX); // the step at column 16
		// The camera centres the player: 248 - 176 / 2.
		assertEquals(248 - 88, Game.camX);
		// The key pressed here jumps the player over the step: airborne within 3 ticks, then past
		// x 272 and back on the floor at 176 after 30 more.
		SoundPlayer.press('3');
		tick(3);
		assertTrue(Game.playerY < 176);
		tick(30);
		SoundPlayer.release('3');
		assertTrue(Game.playerX > 272);
		assertEquals(176, Game.playerY);
	}

	@Test
	public void hitsTakePartHitPointsFlashKillAndDrop() {
		Game.startLevel(1);
		Game.currentMessage = -1;
		Enemy e = place(12, 20, 2);
		int before = hp(e);
		// Swings toward the enemy until it flashes, clearing the cooldown after each tick so every
		// tick swings.
		for (int i = 0; i < 40 && e.flashTimer == 0; i++) {
			SoundPlayer.press(e.posX < Game.playerX ? '7' : '9');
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
		// Exactly one pickup is out: the enemy's drop.
		assertEquals(1, drops);
		tick(20);
		assertFalse(e.active);
	}

	@Test
	public void aHitThatTakesTheKeyPartsLastPointsKills() {
		Game.startLevel(1);
		Enemy e = place(12, 20, 2);
		// typeData has five bytes per kind; byte 3 is the key part's index.
		int key = Enemy.typeData[12 * 5 + 3];
		for (int i = 0; i < e.partCount; i++)
			e.partHp[i] = i == key ? 100 : 0;
		int top = e.posY + e.partOffsets[key * 2 + 1] + Enemy.partSizes[e.partImages[key] * 2];
		Game.hitStrength = 10;
		e.checkHit(e.posX - Game.hitReach, e.posX, top, 3);
		// Sets the key part's points to what the first hit took (100 down to 70 becomes 30), so
		// the same hit again leaves exactly 0.
		e.partHp[key] = 100 - e.partHp[key];
		e.checkHit(e.posX - Game.hitReach, e.posX, top, 3);
		assertEquals(0, e.partHp[key]);
		assertTrue(e.flashTimer > 0);
	}

	@Test
	public void aTrackAskedForOnceAfterLoopingForeverLoopsOnce() throws Exception {
		Player[] players = MusicPlayer.getPlayers();
		Player real = players[0];
		int[] loops = { 0 };
		// The proxy records each setLoopCount on track 0 and passes every call on to the real
		// player.
		players[0] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] { Player.class },
				(proxy, method, args) -> {
					if (method.getName().equals("setLoopCount"))
						loops[0] = (Integer) args[0];
					return method.invoke(real, args);
				});
		try {
			// Pairs are track and loop count: track 0 is asked for forever, then once after track
			// 1, so the last count set must be 1.
			int[][] plays = { { 1, -1 }, { 0, -1 }, { 1, -1 }, { 0, 1 } };
			for (int[] p : plays) {
				MusicPlayer.play(p[0], p[1]);
				waitFor(() -> MusicPlayer.getCurrent() == p[0]);
			}
			assertEquals(1, loops[0]);
		} finally {
			players[0] = real;
		}
	}

	@Test
	public void firstSightShowsTheNameFromLevelTwo() {
		Game.startLevel(2);
		Game.currentMessage = -1;
		Game.playerX = 200; // out of the talking enemies' reach
		// Clears the hint flag for kind 1 so its name and description show when it is first seen.
		Enemy.hintShown[1] = false;
		for (int i = 0; i < 100 && Game.currentMessage == -1; i++)
			tick(1);
		assertEquals("Hopper : Hops at you in bursts", Game.messageText);
	}

	@Test
	public void everyKindMovesAndTheDormantOneWaits() {
		Game.startLevel(2);
		// Sixteen kinds run as two batches of eight pool slots, 100 px apart; after 60 ticks only
		// 16 and 18 are expected to be where they started.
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
				// Freed so the next batch reuses the same slots.
				e.active = false;
			}
		}
	}

	@Test
	public void fallingIntoAPitCostsALifeAndRestartsTheLevel() {
		Game.startLevel(1);
		// Column 26 is a pit; the restart puts the player back at the level's spawn x, 56.
		standAt(26 * 16 + 8, 176);
		for (int i = 0; i < 100 && Game.lives == 3; i++)
			tick(1);
		assertEquals(2, Game.lives);
		assertEquals(56, Game.playerX);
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
		Game.hurtTimer = 0;
		Game.hitPlayer(-Game.health, boss);
		assertEquals(Game.DEAD, Game.playerState);
		int i = 0;
		// 30 ticks dead, then 50 of game over, well inside the 200-tick limit, before update
		// returns false.
		while (Game.update() && i++ < 200)
			;
		assertTrue(i < 200);
		assertEquals(0, Game.lives);
	}

	private static void standAt(int x, int y) {
		Game.playerX = x;
		Game.playerY = y;
		tick(1);
	}

	@Test
	public void triggersChangeFormCollectSetsGiveAndOpenTheGate() {
		// Each standAt puts the player on a trigger and runs one tick so the trigger fires.
		standAt(22 * 16 + 8, 176);
		assertEquals(2, Game.playerForm);
		assertEquals("You change!", Game.messageText);
		standAt(19 * 16 + 8, 176);
		assertEquals("You found a piece", Game.messageText);
		standAt(31 * 16 + 8, 176);
		assertEquals("A set is complete!", Game.messageText);
		Game.startLevel(1);
		Game.currentMessage = -1;
		standAt(57 * 16, 176);
		assertEquals("The gate is shut", Game.messageText);
		Game.walkers[0].velocity = -2; // the lift up to the gift
		tick(60);
		standAt(48 * 16 + 8, 96);
		assertEquals("A gift for you", Game.messageText);
		Game.currentMessage = -1;
		standAt(56 * 16 + 8, 176);
		assertEquals("The gate opens", Game.messageText);
		standAt(57 * 16 + 8, 176);
		assertEquals(2, Game.level);
	}

	@Test
	public void theFourSetsCompleteInTurnAndOpenTheGateWithoutTheGift() {
		for (int level = 0; level < 2; level++) {
			Game.startLevel(level);
			for (int i = 0; i < Game.triggers.length; i++) {
				Trigger t = Game.triggers[i];
				// Kinds 2 to 5 are the pieces; unlocked must stay false until the last one is
				// taken.
				if (t.kind >= 2 && t.kind <= 5) {
					assertFalse(Game.unlocked);
					standAt(t.originX + 8, t.originY + 16);
					assertFalse("piece " + t.slot, t.active);
				}
			}
		}
		assertTrue(Game.unlocked);
		// With all four sets in, the gate opens without its own piece.
		standAt(57 * 16 + 8, 176);
		assertEquals(2, Game.level);
	}

	@Test
	public void theOldMansNewsRunsItsTimeWhileHeTalksRunningPast() {
		standAt(6 * 16 + 8, 176);
		// Talking to the old man gives a kind 2 message, which his kind 1 talk cannot replace
		// within its 50 ticks.
		SoundPlayer.press('5');
		tick(1);
		SoundPlayer.release('5');
		assertEquals("The old man runs back home", Game.messageText);
		tick(45); // he runs past, talking, on ticks 14 to 17
		assertEquals("The old man runs back home", Game.messageText);
	}

	@Test
	public void liftsCarryAndStopPlatformsCarryHazardsHurt() {
		Game.startLevel(1);
		standAt(40 * 16 + 32, 176);
		assertEquals(0, Game.platformId);
		// Up while on the lift starts it; it stops at 96 with the player still on it.
		SoundPlayer.press('2');
		tick(60);
		assertEquals(96, Game.walkers[0].posY);
		assertEquals(96, Game.playerY);
		Walker w = Game.walkers[2];
		// Dropping onto walker 2 makes it the ride, and over 9 ticks the player keeps the same
		// offset from it.
		Game.playerX = w.posX + 16;
		standAt(w.posX + 16, w.posY - 2);
		tick(2);
		assertEquals(2, Game.platformId);
		int dx = Game.playerX - w.posX;
		tick(9);
		assertEquals(dx, Game.playerX - w.posX);
		assertEquals(w.posY, Game.playerY);
		Game.health = Game.MAX_HEALTH;
		Game.hurtTimer = 0;
		// Column 17 has a flame burst that costs 2 health.
		standAt(16 * 16 + 24, 176);
		tick(20);
		assertEquals(Game.MAX_HEALTH - 2, Game.health);
	}

	@Test
	public void aFlameBurstTakesTwoFromAWeakPlayerAndAPitStillKillsInTheHurtTime() {
		Game.startLevel(1);
		Game.health = 4;
		standAt(16 * 16 + 24, 176);
		tick(20);
		assertEquals(2, Game.health);
		standAt(26 * 16 + 8, 176);
		// The pit still kills although the flame burst has just started the hurt time.
		while (Game.playerY - Game.playerHeight <= Game.rows << 4)
			tick(1);
		assertEquals(Game.DEAD, Game.playerState);
	}

	@Test
	public void pickupsDriftAndGiveHealthOnTouch() {
		Game.health = 1;
		Sprite s = null;
		// Looping downward leaves the lowest free slot in s, the one spawnDrop fills.
		for (int i = Game.pickups.length - 1; i >= 0; i--)
			if (Game.pickups[i].state == -1)
				s = Game.pickups[i];
		Game.spawnDrop(Game.playerX + 30, 150, 2);
		tick(8);
		assertTrue(s.state > 3 && s.baseX != Game.playerX + 30);
		// Standing on the drifted pickup collects it, freeing the slot and healing.
		standAt(s.baseX + 2, s.baseY + 8);
		assertEquals(-1, s.state);
		assertTrue(Game.health > 1);
	}

	@Test
	public void particlesFallBounceAndSettle() {
		Game.spawnParticle(0, 100, 150, (byte) 2, (byte) -6, true);
		// newGame freed every particle, so the first one spawned lands in slot 0.
		Streak p = Game.particles[0];
		boolean fell = false, bounced = false;
		for (int i = 0; i < 100 && p.x != -1; i++) {
			fell |= p.dy > 0;
			bounced |= fell && p.dy < 0;
			tick(1);
		}
		assertTrue(bounced);
		assertEquals(-1, p.x);
	}

	@Test
	public void meetingATalkingEnemyShowsItsBubbleAndText() {
		Game.startLevel(2);
		Game.currentMessage = -1;
		tick(2);
		assertEquals("I keep watch here", Game.messageText);
		Enemy e = Game.enemies[0];
		assertEquals(18, e.kind);
		int[] px = new int[1];
		// Reads one pixel inside the bubble: world to screen subtracts the camera and adds the 12
		// px status line.
		screen.getRGB(px, 0, 1, e.posX - Game.bubbleOffsetX + 2 - Game.camX, e.posY - e.height - Game.bubbleOffsetY + 2 + 12 - Game.camY, 1, 1);
		assertEquals(0xffffff, px[0] & 0xffffff);
	}
}
