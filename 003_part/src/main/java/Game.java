/*
 * Loads the packed data blocks into Enemy, Sprite, Streak, Walker and this class's tables, then
 * runs one level at a time through static state shared with those classes. Each update drains
 * queued key ids into press, moves the player, steps walkers, triggers and enemies, spawns enemies
 * near the player and moves on to the next level or ends the game; paint then draws that same
 * state. load must run before newGame or startLevel, and startLevel resets every per-level pool
 * before the first tick. Every field is static, so only one game exists at a time.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The game itself, all static: loads /data.bin (a row of blocks, each a two-byte length and its
 * bytes), runs a level's player, enemies, pickups and particles once a tick and paints them.
 */
public class Game {

	/** Screen width and the height of the view below the 12 px status line. */
	static final int WIDTH = 176, VIEW = 208;
	/**
	 * Values stored in playerState: hitPlayer sets DEAD, and movePlayer derives the other four
	 * each tick.
	 */
	static final int STAND = 0, WALK = 1, AIR = 2, ATTACK = 3, DEAD = 18;
	/** Weapon reach in px, by weapon; the damage divisor is Enemy.damageDivisors. */
	static final byte[] REACH = { 16, 20, 24, 28, 32 };
	/**
	 * Also the number of health pips painted in the status line and the cap spawnEffect heals to.
	 */
	static final int MAX_HEALTH = 6;

	public static final int openTile = -1; // open space: an enemy turns where its floor ends
	public static final int hitHeight = 48, hitReach = 16, hitTolerance = 8, dropOffset = 8, effectShift = 8,
			flyHeight = 40, bubbleOffsetX = 6, bubbleOffsetY = 14, talkRange = 40, effectSize = 8, offsetX = -4, offsetY = -8;

	/**
	 * Open only from a readData(true) call until load closes it; readData(false) needs it open.
	 */
	private static DataInputStream in;
	private static final Random rng = new Random();
	/**
	 * Two entries per level: index 2n is the spawn table, 2n + 1 the tile map, so level n exists
	 * while 2n + 1 is below the length.
	 */
	private static byte[][] levels;
	private static String[][] texts;
	static Enemy[] enemies;
	static Sprite[] pickups;
	static Streak[] particles;
	static Trigger[] triggers;
	static Walker[] walkers;
	/**
	 * Spawn table of the current level; startLevel walks its layout and update re-reads its enemy
	 * entries by index.
	 */
	private static byte[] spawns;
	/**
	 * One flag per enemy spawn entry, so each entry spawns once per level start.
	 */
	private static boolean[] spawned;

	/**
	 * 64 tiles per row, row-major; -1 is open and any other value is solid.
	 */
	public static byte[] tiles;
	public static int level, stage, chapter, rows, camX, camY;
	public static Image[] sprites, spriteImages, effectImages;

	public static int playerX, playerY, playerLeft, playerRight, playerHeight = 24, playerState, playerForm, hurtTimer;
	static int facing, attackHeight, vy, health, lives, weapon, attackTimer, deadTimer, overTimer, drop;
	static boolean onGround;
	public static int hitStrength, groupHealth, talkText;
	public static boolean hitLanded, partDestroyed, storyFlag;

	// Triggers (Trigger) and lifts and platforms (Walker).
	public static byte[] triggerSizes, talkFrames, liftPositions = new byte[8], platformOffsets;
	/**
	 * Indexed by trigger slot; kept across levels and cleared only by newGame.
	 */
	public static boolean[] collected = new boolean[80];
	public static int progress, sets, talkState, activeTrigger, giveCount, hintLevel, platformId;
	public static boolean talking, unlocked, pieceFound, liftMoving;

	/**
	 * -1 when no message shows, otherwise the kind passed to showMessage.
	 */
	public static int currentMessage = -1;
	static String messageText;
	private static int messageTimer;

	/** Hands out the data file's blocks in order; true starts again from its first block. */
	public static byte[] readData(boolean first) throws IOException {
		if (first) {
			if (in != null)
				in.close();
			in = new DataInputStream(Game.class.getResourceAsStream("/data.bin"));
		}
		// Each block is a big-endian unsigned two-byte length followed by that many bytes, so one
		// block holds at most 65535 bytes.
		byte[] b = new byte[in.readUnsignedShort()];
		in.readFully(b);
		return b;
	}

	private static byte[] copy(byte[] b, int from, int n) {
		byte[] c = new byte[n];
		System.arraycopy(b, from, c, 0, n);
		return c;
	}

	private static Image image() throws IOException {
		byte[] b = readData(false);
		// An empty block stands for no image and gives null.
		return b.length == 0 ? null : Image.createImage(b, 0, b.length);
	}

	public static void load() throws IOException {
		// The blocks must be read in exactly this order: each readData(false) takes the next
		// block, so moving one line shifts every later table. The first block gives the level
		// count in b[0] (two blocks each) and the tune count in b[1].
		byte[] b = readData(true);
		levels = new byte[b[0] * 2][];
		int tunes = b[1];
		Enemy.typeData = readData(false);
		Enemy.damageDivisors = readData(false);
		b = readData(false);
		// One entry per frame set: a hit-part byte, a count c, c part bytes, then 2c offset bytes;
		// p steps 2 + 3c, so c = 4 moves it on by 14.
		int n = b[0], p = 1;
		Enemy.frameOffsets = new byte[n][];
		Enemy.frameParts = new byte[n][];
		Enemy.hitPart = new byte[n];
		for (int i = 0; i < n; i++) {
			Enemy.hitPart[i] = b[p];
			int c = b[p + 1];
			Enemy.frameParts[i] = copy(b, p + 2, c);
			Enemy.frameOffsets[i] = copy(b, p + 2 + c, c * 2);
			p += 2 + c * 3;
		}
		Enemy.partSizes = readData(false);
		b = readData(false);
		// Twenty entries, each a length byte then that many bytes; a zero length leaves the entry
		// null.
		Enemy.linkTable = new byte[20][];
		p = 0;
		for (int i = 0, c; i < 20; i++, p += c) {
			c = b[p++];
			if (c > 0)
				Enemy.linkTable[i] = copy(b, p, c);
		}
		// Slots 0 to 22 hold the images as read and 23 to 45 their mirrors, so image i facing the
		// other way is i + 23.
		Image[] images = new Image[46];
		for (int i = 0; i < 23; i++) {
			Image m = image();
			images[i] = m;
			// The mirror for the right-facing side.
			images[i + 23] = Image.createImage(m, 0, 0, m.getWidth(), m.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
		}
		// A fixed pool of 12; spawning reuses inactive ones, and a spawn waits while all are
		// active.
		enemies = new Enemy[12];
		for (int i = 0; i < enemies.length; i++)
			enemies[i] = new Enemy(images);
		// All three names point at one array of 26 images, so a write through one is seen through
		// the others; paint uses slot 25 for trigger kinds 8 and above.
		sprites = spriteImages = effectImages = new Image[26];
		for (int i = 0; i < 26; i++)
			sprites[i] = image();
		texts = new String[3][];
		for (int t = 0; t < texts.length; t++)
			texts[t] = lines(new String(readData(false), "UTF-8"));
		Sprite.frameOffsets = readData(false);
		Sprite.pathOffsets = readData(false);
		Streak.imageOffsets = readData(false);
		triggerSizes = readData(false);
		Walker.stepOffsets = readData(false);
		platformOffsets = readData(false);
		talkFrames = readData(false);
		Streak.trailColors = new int[] { 0xffffff, 0xffff80, 0xffcc40, 0xff9900, 0xff6600, 0xcc3300, 0x882200 };
		// Level blocks come last, each level's spawn table before its tile map.
		for (int i = 0; i < levels.length; i++)
			levels[i] = readData(false);
		MusicPlayer.createPlayers(tunes);
		// The stream is closed and dropped here, so any later readData has to start with true.
		in.close();
		in = null;
		// Runs only after every Enemy table above has been set.
		Enemy.initTables();
		pickups = new Sprite[4];
		for (int i = 0; i < pickups.length; i++)
			pickups[i] = new Sprite();
		particles = new Streak[24];
		for (int i = 0; i < particles.length; i++)
			particles[i] = new Streak();
	}

	/**
	 * Counts the newlines first to size the array, then cuts between them; n newlines give n + 1
	 * strings, so "a\nb\n" gives "a", "b" and an empty last string.
	 */
	private static String[] lines(String s) {
		int n = 1;
		for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1))
			n++;
		String[] r = new String[n];
		for (int i = 0, from = 0; i < n; i++) {
			int to = s.indexOf('\n', from);
			if (to < 0)
				to = s.length();
			r[i] = s.substring(from, to);
			from = to + 1;
		}
		return r;
	}

	/**
	 * Table 0 holds the messages, table 1 the enemies' names (0 + kind) and descriptions (18 + kind),
	 * table 2 what the talking enemies say (talkText).
	 */
	public static String getText(int table, int index) {
		return texts[table][index];
	}

	/** Kind 1 lasts while it is shown again each tick, kind 2 for about three seconds, which kind 1 waits out. */
	public static void showMessage(String s, int kind) {
		// A kind 1 message, resent every tick, would otherwise cut a kind 2 message short.
		if (kind == 1 && currentMessage == 2)
			return;
		messageText = s;
		currentMessage = kind;
		// Kind 1 lasts 2 ticks, so it drops one tick after it stops being sent; kind 2 lasts 50
		// ticks, about 3.5 s at MenuScreen's 70 ms tick.
		messageTimer = kind == 1 ? 2 : 50;
	}

	public static void playSound(int id) {
		try {
			// Plays MIDI note 60 + id for 60 ms at volume 60; any exception is swallowed, so a
			// failed tone cannot stop the tick.
			Manager.playTone(60 + id, 60, 60);
		} catch (Exception e) {
		}
	}

	/** 0 to n-1. */
	public static int random(int n) {
		// The unsigned shift clears the sign bit, so the remainder is never negative; n must be
		// above 0.
		return (rng.nextInt() >>> 1) % n;
	}

	public static int rand(int n) {
		return random(n);
	}

	/**
	 * Tiles are 16 px and the map is 64 columns (1024 px) wide. Outside left or right gives 0,
	 * which counts as solid, so the player cannot leave sideways; above or below gives -1 (open),
	 * so the player can fall out. Example: x 250, y 170 is column 15, row 10, index 10 * 64 + 15 =
	 * 655.
	 */
	private static int tile(int x, int y) {
		if (x < 0 || x >= 64 << 4)
			return 0;
		if (y < 0 || y >= rows << 4)
			return -1;
		return tiles[((y >> 4) << 6) + (x >> 4)];
	}

	/** The tile at x, y, or if that is open the one at the far corner of a w by h box from there. */
	public static int getTile(int x, int y, int w, int h) {
		int t = tile(x, y);
		return t != openTile ? t : tile(x + w - 1, y + h - 1);
	}

	public static boolean isVisible(int x, int y, int w, int h) {
		// Tests x - w to x + w horizontally and y - h to y vertically against the camera's WIDTH
		// by VIEW window.
		return x + w > camX && x - w < camX + WIDTH && y > camY && y - h < camY + VIEW;
	}

	/**
	 * Resets what carries across levels (lives, weapon, form, sets, collected pieces); startLevel
	 * resets the rest.
	 */
	public static void newGame() {
		lives = 3;
		weapon = 0;
		playerForm = 0;
		overTimer = progress = sets = giveCount = talkState = 0;
		storyFlag = unlocked = false;
		collected = new boolean[80];
		startLevel(0);
	}

	public static void startLevel(int n) {
		level = n;
		chapter = n;
		// Level n's spawn table and tile map sit at 2n and 2n + 1.
		spawns = levels[n << 1];
		tiles = levels[(n << 1) + 1];
		// Each row is 64 tiles, so rows is the map height in tiles.
		rows = tiles.length >> 6;
		// Spawn bytes are in tiles: the player starts centred in its column (column 3 gives x 56)
		// with its feet on the top edge of row spawns[1].
		playerX = (spawns[0] << 4) + 8;
		playerY = spawns[1] << 4;
		stage = spawns[2];
		groupHealth = spawns[3] & 0xff;
		// After the five header bytes come 6 bytes per enemy, then a trigger count and 4 bytes
		// each, a walker count and 5 bytes each, and a drop count and 2 bytes each; p walks them
		// in that order.
		spawned = new boolean[spawns[4]];
		// Skips the enemy entries, which update reads later by index; with 3 enemies the trigger
		// count sits at byte 23.
		int p = 5 + spawned.length * 6;
		triggers = new Trigger[spawns[p++]];
		for (int i = 0; i < triggers.length; i++, p += 4) {
			Trigger t = triggers[i] = new Trigger(i);
			t.kind = spawns[p];
			t.originX = spawns[p + 1] << 4;
			t.originY = spawns[p + 2] << 4;
			t.slot = spawns[p + 3];
			t.active = true;
		}
		walkers = new Walker[spawns[p++]];
		for (int i = 0; i < walkers.length; i++, p += 5) {
			// The index is the walker's kind, which is also its platformId; a platform's type (2 or 3).
			Walker w = walkers[i] = new Walker(i);
			w.mode = spawns[p];
			w.posX = w.stepX = spawns[p + 1] << 4;
			// posY and velocity both start at the spawn y in pixels; the lift case below sets
			// velocity to 0, and the other modes keep that value.
			w.posY = w.velocity = spawns[p + 2] << 4;
			w.currentTile = spawns[p + 2];
			w.flagB = i == 3;
			// Mode 0 is a lift whose bytes 3 and 4 are its tile bounds; mode 5 takes stepY from
			// byte 3; the other modes use only the first three bytes.
			if (w.mode == 0) {
				w.velocity = 0;
				w.minTile = spawns[p + 3];
				w.maxTile = spawns[p + 4];
				w.linkIndex = i;
			} else if (w.mode == 5) {
				w.currentTile = w.minTile = 0;
				w.stepY = spawns[p + 3];
			} else
				w.currentTile = 0;
		}
		// The pools are cleared before the level's drops spawn, so those drops find free pickup
		// slots.
		for (int i = 0; i < enemies.length; i++)
			enemies[i].active = false;
		for (int i = 0; i < pickups.length; i++)
			pickups[i].state = -1;
		for (int n2 = spawns[p++], i = 0; i < n2; i++, p += 2)
			spawnDrop(spawns[p] << 4, spawns[p + 1] << 4, 2);
		// x = -1 marks a particle slot as free.
		for (int i = 0; i < particles.length; i++)
			particles[i].x = -1;
		health = MAX_HEALTH;
		hurtTimer = vy = attackTimer = 0;
		// -1 means not riding a walker, no trigger touched and nothing said.
		platformId = activeTrigger = talkText = -1;
		liftMoving = false;
		onGround = true;
		facing = 3;
		playerState = STAND;
		// Sets the player box and camera from the new spawn point before the first paint.
		place();
		// Message 1 followed by the 1-based level number, shown as kind 2.
		showMessage(getText(0, 1) + (n + 1), 2);
		// Tunes cycle by level number and play with loop count -1.
		MusicPlayer.play(n % MusicPlayer.getPlayers().length, -1);
	}

	private static void place() {
		// The player box is 12 px wide, x - 6 to x + 5, with playerY at its feet.
		playerLeft = playerX - 6;
		playerRight = playerX + 5;
		// Centres the camera on the player, clamped to the map: x stays between 0 and 1024 - 176 =
		// 848, so playerX 248 gives 160. Vertically the player sits two thirds down the view (138
		// px); a map shorter than VIEW clamps to 0.
		camX = Math.max(0, Math.min((64 << 4) - WIDTH, playerX - (WIDTH >> 1)));
		camY = Math.max(0, Math.min((rows << 4) - VIEW, playerY - (VIEW * 2 / 3)));
	}

	private static boolean open(int x, int y) {
		return tile(x, y) == -1;
	}

	private static boolean held(int a, int b) {
		return SoundPlayer.isHeld(a) || SoundPlayer.isHeld(b);
	}

	/** One tick; false once the game has ended. */
	public static boolean update() {
		// Queued presses are handled first, even while dead or in game over, where press ignores
		// them.
		for (int id; (id = SoundPlayer.poll()) != SoundPlayer.NONE;)
			press(id);
		if (currentMessage != -1 && --messageTimer <= 0)
			currentMessage = -1;
		// During game over nothing else runs; update returns false on the tick the 50-tick count
		// reaches 0, and MenuScreen takes that as the end of the game.
		if (overTimer > 0)
			return --overTimer > 0;
		if (playerState == DEAD) {
			// 30 ticks of death, then either the game-over countdown or the same level again with
			// one life fewer.
			if (--deadTimer == 0) {
				if (--lives <= 0)
					end(0);
				else
					startLevel(level);
			}
			return true;
		}
		// The player moves before the walkers, so a lift's setPlatform sees the new position and
		// snaps the player onto the lift's current top.
		movePlayer();
		if (hurtTimer > 0)
			hurtTimer--;
		for (int i = 0; i < walkers.length; i++) {
			Walker w = walkers[i];
			w.update();
			if (w.mode == 0)
				setPlatform(w.posX, w.posX + 64, w.posY, w.kind);
		}
		// Reset before the triggers run, so afterwards these hold only what this tick's triggers
		// set.
		activeTrigger = -1;
		talking = pieceFound = false;
		for (int i = 0; i < triggers.length; i++)
			triggers[i].update();
		if (pieceFound)
			showMessage(getText(0, 3), 2);
		// Talk text shows as kind 1, so it stays only while an enemy keeps setting it and never
		// replaces a kind 2 message.
		if (talkText >= 0) {
			showMessage(getText(2, talkText), 1);
			talkText = -1;
		}
		if (activeTrigger != -1) {
			// An open gate leads on to the next level once the player is halfway through it.
			Trigger t = triggers[activeTrigger];
			// The gate's slot must hold a collected piece unless all four sets are in, and the
			// player must be 16 px past the gate's left edge.
			if (t.slot != -1 && (unlocked || collected[t.slot]) && playerX >= t.originX + 16) {
				startLevel(level + 1);
				return true;
			}
		}
		// Each unspawned entry within 160 px horizontally takes the first inactive pool slot; when
		// none is free it is tried again next tick. An entry holds a column and a row, then the
		// four values setup takes after x and y.
		for (int i = 0; i < spawned.length; i++) {
			int p = 5 + i * 6, x = (spawns[p] << 4) + 8;
			if (!spawned[i] && Math.abs(x - playerX) < 160)
				for (int j = 0; j < enemies.length; j++)
					if (!enemies[j].active) {
						spawned[i] = true;
						Enemy e = enemies[j];
						e.setup(x, spawns[p + 1] << 4, spawns[p + 2], spawns[p + 3], spawns[p + 4], spawns[p + 5] != 0);
						// The talking kinds stand idle and kind 8 lies dormant like 16; extra is what
						// kind 7 says.
						if (e.kind == 7 || e.kind == 8 || e.kind == 18)
							e.mode = 2;
						// Both alert counters start from the extra value setup stored.
						e.alertLevel = e.alertMax = e.extra;
						break;
					}
		}
		for (int i = 0; i < enemies.length; i++)
			if (enemies[i].active)
				enemies[i].updateAndShowHint();
		// Column 62 (x 992) ends the level: the next level follows if its tile map exists,
		// otherwise the game ends with message 2.
		if (playerX >= 62 << 4) {
			if ((level + 1) << 1 < levels.length)
				startLevel(level + 1);
			else
				end(2);
		}
		return true;
	}

	/**
	 * Shows a kind 2 message and starts 50 ticks of game over, after which update returns false.
	 */
	private static void end(int text) {
		showMessage(getText(0, text), 2);
		overTimer = 50;
		MusicPlayer.stopCurrent();
	}

	private static void press(int id) {
		if (playerState == DEAD || overTimer > 0)
			return;
		// While riding a lift, up (10) and down (11) set its speed once; liftMoving blocks a
		// second press until it is cleared again.
		if (platformId != -1 && walkers[platformId].mode == 0 && (id == 10 || id == 11)) {
			// On a lift up and down move it instead.
			if (!liftMoving) {
				walkers[platformId].velocity = id == 10 ? -2 : 2;
				liftMoving = true;
			}
			return;
		}
		if (talking && id == 14) {
			talkState = 1;
			storyFlag = true;
			showMessage(getText(0, 9), 2);
			return;
		}
		// Cases 17 to 20 have no break: 17 and 18 turn and then jump like 10, and 19 and 20 turn
		// and then strike low like 11.
		switch (id) {
			case 18:
			case 17:
				facing = id == 18 ? 2 : 3;
			case 10:
				if (onGround) {
					// The first movePlayer tick adds 1 before moving, so the player rises 8 + 7 +
					// ... + 1 = 36 px over 8 ticks.
					vy = -9;
					onGround = false;
				}
				break;
			case 20:
			case 19:
				facing = id == 20 ? 2 : 3;
			case 11:
				attack(4);
				break;
			case 14:
				attack(14);
				break;
			case 15:
				// Adding length - 1 steps back without a negative remainder, so weapon 0 goes to
				// 4.
				weapon = (weapon + REACH.length - 1) % REACH.length;
				break;
			case 16:
				weapon = (weapon + 1) % REACH.length;
				break;
		}
	}

	/** Strikes every enemy within the weapon's reach at height above the feet. */
	static void attack(int height) {
		// A 6-tick cooldown; presses during it are dropped, not queued.
		if (attackTimer > 0)
			return;
		attackTimer = 6;
		attackHeight = height;
		int reach = REACH[weapon];
		// Weapon 2 (reach 24) in form 2 gives strength 24 + 4 + 2 = 30.
		hitStrength = reach + 4 + playerForm;
		// Cleared before the loop, so the sound below reflects only this swing; a destroyed part
		// takes precedence over a plain hit.
		hitLanded = partDestroyed = false;
		for (int i = 0; i < enemies.length; i++)
			if (enemies[i].active)
				enemies[i].checkHit(playerX, playerX + (facing == 2 ? -reach : reach), playerY - height, facing);
		if (partDestroyed)
			playSound(4);
		else if (hitLanded)
			playSound(2);
	}

	private static void movePlayer() {
		// Left (12 or 18) wins when both directions are held; each step is 3 px.
		int dx = 0;
		if (held(12, 18))
			dx = -3;
		else if (held(13, 17))
			dx = 3;
		if (dx != 0) {
			facing = dx < 0 ? 2 : 3;
			// The leading edge of the box after the step, checked at three heights from the feet
			// to the head; one solid tile blocks the whole step.
			int edge = playerX + dx + (dx < 0 ? -6 : 5);
			if (open(edge, playerY - 1) && open(edge, playerY - 12) && open(edge, playerY - playerHeight))
				playerX += dx;
		}
		place();
		if (platformId != -1) {
			Walker w = walkers[platformId];
			// Rising, or moving past the walker's width (64 px for a lift, 32 otherwise), ends the
			// ride.
			if (vy < 0 || playerRight < w.posX || playerLeft > w.posX + (w.mode == 0 ? 64 : 32))
				platformId = -1;
		}
		// Off a walker, standing ends once both foot corners are over open tiles.
		if (onGround && platformId == -1 && open(playerLeft, playerY) && open(playerRight, playerY))
			onGround = false;
		if (!onGround) {
			// Gravity adds 1 per tick, up to a fall speed of 8 px per tick.
			if (vy < 8)
				vy++;
			// y is where the feet would be after this tick's move: falling into solid lands there,
			// and rising into solid at head height stops the rise without moving.
			int y = playerY + vy;
			if (vy > 0 && !(open(playerLeft, y) && open(playerRight, y))) {
				// Landing snaps the feet to the top of the tile row hit, so y 181 becomes 176.
				playerY = (y >> 4) << 4;
				vy = 0;
				onGround = true;
			} else if (vy < 0 && !(open(playerLeft, y - playerHeight) && open(playerRight, y - playerHeight)))
				vy = 0;
			else
				playerY = y;
		}
		place();
		if (attackTimer > 0)
			attackTimer--;
		// ATTACK shows while the cooldown runs and wins over AIR, AIR over WALK, and WALK over
		// STAND.
		playerState = attackTimer > 0 ? ATTACK : !onGround ? AIR : dx != 0 ? WALK : STAND;
		// Once the head is below the bottom of the map, the player loses all remaining health.
		if (playerY - playerHeight > rows << 4) {
			hurtTimer = 0; // a pit kills even in the hurt time
			hitPlayer(-health, null);
		}
	}

	/** change is added to the health; at none left the player dies and the level starts again. */
	public static void hitPlayer(int change, Enemy by) {
		if (playerState == DEAD || hurtTimer > 0)
			return;
		// A positive change heals; for the 24 ticks of hurtTimer that follow, every further call
		// is ignored.
		health += change;
		hurtTimer = 24;
		playSound(5);
		// Death waits 30 ticks before update takes a life; a hit the player survives while on the
		// ground knocks them up.
		if (health <= 0) {
			playerState = DEAD;
			deadTimer = 30;
			MusicPlayer.stopCurrent();
		} else if (onGround) {
			vy = -4;
			onGround = false;
		}
	}

	/** Below 0 the player is hurt by that much; above, the form grows by it. */
	public static void setPlayerMode(int mode, Enemy by) {
		if (mode < 0)
			hitPlayer(mode, by);
		else
			playerForm += mode;
	}

	/** The last piece of set 0 to 3 is in: its bit in sets is set, and with all four every gate opens. */
	public static void completeSet(int set) {
		if ((sets |= 1 << set) == 15)
			unlocked = true;
	}

	/** The top of walker id from x to x2 at y2 this tick: a player falling onto it rides it. */
	public static void setPlatform(int x, int x2, int y2, int id) {
		// Catches the player only when not already riding, not rising, overlapping x to x2, and
		// with the feet at most 8 px below y2; the feet then snap to y2.
		if (platformId == -1 && vy >= 0 && playerRight >= x && playerLeft <= x2 && playerY >= y2 && playerY <= y2 + 8) {
			playerY = y2;
			vy = 0;
			onGround = true;
			platformId = id;
			place();
		}
	}

	/** Once the shared pool of sharesHealth enemies is spent, each one hit dies. */
	public static void killEnemy(Enemy e) {
		e.killed = true;
		playSound(4);
	}

	/** The health the next pickup collected gives (at least 1). */
	public static void setDrop(int n) {
		drop = n;
	}

	public static void spawnDrop(int x, int y, int facing) {
		for (int i = 0; i < pickups.length; i++)
			if (pickups[i].state == -1) {
				pickups[i].spawn(x, y, facing);
				return;
			}
	}

	/** A collected pickup: its sparkle, and the drop's health. */
	public static void spawnEffect(int x, int y) {
		spawnParticle(1, x, y, (byte) -2, (byte) -6, false);
		spawnParticle(2, x, y, (byte) 2, (byte) -6, false);
		spawnParticle(3, x, y, (byte) 0, (byte) -8, false);
		// Heals by drop, or by 1 when drop is 0 or less, capped at MAX_HEALTH: health 5 with drop
		// 3 gives 6.
		health = Math.min(MAX_HEALTH, health + (drop > 0 ? drop : 1));
	}

	public static void spawnParticle(int what, int x, int y, byte dx, byte dy, boolean trail) {
		for (int i = 0; i < particles.length; i++)
			if (particles[i].x == -1) {
				particles[i].init(what, x, y, dx, dy, trail, true);
				return;
			}
	}

	public static void paint(Graphics g, int w, int h) {
		g.setColor(0x200808);
		g.fillRect(0, 0, w, h);
		// From here on world coordinates draw directly, shifted down 12 px below the status line.
		g.translate(-camX, 12 - camY);
		// Draws only the tile rows and columns the view touches, clamped to the map; each tile is
		// 15 px wide, leaving a 1 px seam.
		for (int r = camY >> 4; r < rows && r <= (camY + VIEW) >> 4; r++)
			for (int c = camX >> 4; c < 64 && c <= (camX + WIDTH) >> 4; c++) {
				int t = tiles[(r << 6) + c];
				if (t != -1) {
					g.setColor(t == 0 ? 0x805030 : 0xa04020);
					g.fillRect(c << 4, r << 4, 15, 15);
				}
			}
		for (int i = 0; i < walkers.length; i++) {
			Walker k = walkers[i];
			g.setColor(0xc0c0c0);
			// Lifts are 64 by 6, mode 1 walkers 32 by 16, and the rest a 48 px bar plus, when
			// minTile is non-zero, a 40 by 64 column below it if stepY is 20 and above it
			// otherwise.
			if (k.mode == 0)
				g.fillRect(k.posX, k.posY, 64, 6);
			else if (k.mode == 1)
				g.fillRect(k.posX, k.posY, 32, 16);
			else {
				g.fillRect(k.posX, k.posY - (k.stepY == 20 ? 4 : 0), 48, 4);
				if (k.minTile != 0) {
					g.setColor(k.minTile == 2 ? 0xffa000 : 0x803000);
					g.fillRect(k.posX + 4, k.stepY == 20 ? k.posY : k.posY - 64, 40, 64);
				}
			}
		}
		for (int i = 0; i < triggers.length; i++) {
			Trigger t = triggers[i];
			int tw = triggerSizes[t.kind << 1], th = triggerSizes[(t.kind << 1) + 1];
			// Kind 9 is a gate, dark once it can be passed by the same rule update uses; inactive
			// triggers and kind 8 get no box.
			if (t.kind == 9) {
				g.setColor(t.slot != -1 && (unlocked || collected[t.slot]) ? 0x000000 : 0x606080);
				g.fillRect(t.originX, t.originY, tw, th);
			} else if (t.active && t.kind != 8) {
				g.setColor(t.kind == 0 ? 0xff00ff : t.kind == 7 ? 0xffd700 : 0x00ffff - (t.kind << 4));
				g.fillRect(t.originX + 4, t.originY + 4, tw - 8, th - 8);
			}
			// Kinds 8 and above get sprite 25 above them, offset by the talkFrames entry for the
			// trigger's frame.
			if (t.kind >= 8)
				g.drawImage(sprites[25], t.originX + 8, t.originY - 14 + talkFrames[t.frame], Graphics.TOP | Graphics.LEFT);
		}
		for (int i = 0; i < enemies.length; i++)
			if (enemies[i].active)
				enemies[i].draw(g);
		// While hurt, bit 1 of hurtTimer hides the player on two ticks out of four.
		if (playerState != DEAD && (hurtTimer & 2) == 0) {
			g.setColor(0x40a0ff + (playerForm << 4));
			g.fillRect(playerLeft, playerY - playerHeight, 12, playerHeight);
			g.setColor(0xffffff);
			// The white square marks the side the player faces.
			g.fillRect(facing == 2 ? playerLeft + 1 : playerRight - 3, playerY - 20, 3, 3);
			if (attackTimer > 0) {
				int reach = REACH[weapon];
				// The strike line uses the same reach and height as attack.
				g.fillRect(facing == 2 ? playerX - reach : playerX, playerY - (attackHeight), reach, 2);
			}
		}
		for (int i = 0; i < pickups.length; i++)
			pickups[i].render(g);
		for (int i = 0; i < particles.length; i++)
			if (particles[i].x != -1)
				particles[i].render(g);
		// Back to screen coordinates for the status line.
		g.translate(camX, camY - 12);
		g.setColor(0);
		g.fillRect(0, 0, w, 12);
		for (int i = 0; i < MAX_HEALTH; i++) {
			g.setColor(i < health ? 0xff2020 : 0x502020);
			g.fillRect(2 + i * 7, 3, 6, 6);
		}
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(f);
		g.setColor(0xffffff);
		// Lives and the 1-based weapon number, right-aligned.
		g.drawString("x" + lives + "  W" + (weapon + 1), w - 2, 0, Graphics.TOP | Graphics.RIGHT);
		if (currentMessage != -1) {
			int lh = f.getHeight(), y = 16;
			g.setColor(0x000040);
			// The box is three lines tall; longer text draws past it.
			g.fillRect(0, y - 2, w, 3 * lh + 6);
			g.setColor(0xffffff);
			String s = messageText;
			// Word wrap: each line runs from from to the last space at which it fits in w - 4, or
			// is cut one character at a time when no such space exists; spaces at the start of the
			// next line are skipped.
			for (int from = 0, to; from < s.length(); y += lh) {
				to = s.length();
				while (f.substringWidth(s, from, to - from) > w - 4) {
					int sp = s.lastIndexOf(' ', to - 1);
					to = sp > from ? sp : to - 1;
				}
				g.drawString(s.substring(from, to), 2, y, Graphics.TOP | Graphics.LEFT);
				for (from = to; from < s.length() && s.charAt(from) == ' ';)
					from++;
			}
		}
	}
}
