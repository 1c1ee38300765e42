import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Main play canvas. Every update and draw step for a round runs here against a grid of 15 rows by
 * 7 columns of cell values.
 */
public class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public GameMidlet midlet;
    private Graphics graphics;
    public int[] values;
    public boolean active;
    private static final int[] POWERS_OF_TWO = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384,
            32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216};
    Thread thread;
    public byte[] sineTable;
    public Image image;
    boolean loaded;
    int counter;
    private int[] keyCodes = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360,
            4194304, 16777216};
    Command command;
    int pendingIndex = -1;
    int selectedIndex = -1;
    private int storedValue;
    private int[] buffer;
    private int posX;
    public boolean enabled = false;
    public boolean shown;
    static final String[] SOUND_EXTENSIONS = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
    InputStream[] soundStreams;
    boolean[] soundFlags;
    int currentSound;
    boolean soundPlaying;
    String text;
    List menuList;
    final int canvasHeight = getHeight();
    BoardLayer mainGrid;
    BoardLayer[] boardLayers;
    BoardLayer[] columnMeters;
    AnimatedSprite orbit;
    AnimatedSprite alertSprite;
    AnimatedSprite blockSprite;
    AnimatedSprite characterSprite;
    AnimatedSprite boardSprite;
    AnimatedSprite comboSprite;
    AnimatedSprite bonusSprite;
    AnimatedSprite flashSprite;
    AnimatedSprite cursor;
    AnimatedSprite endSprite;
    Vector actors;
    Vector effects;
    Vector actions;
    /**
     * Indexed [row][column], with row 14 at the bottom. 0 is an empty cell; 7 is written by
     * dropJunkBlock.
     */
    byte[][] grid;
    byte[][] handSpecs;
    byte[] columnOrder;
    byte unlockFlags;
    byte[] actionQueue;
    byte[] actionParams;
    byte actionPointer;
    byte actionIndex;
    byte actionsRemaining;
    short[] columnDelays;
    protected int energy;
    protected int energyTarget;
    protected int stage;
    protected int orbitGroup;
    protected int effectGroup;
    protected int blastGroup;
    protected int orbitCount;
    /**
     * Each entry encodes a cell as column + row * 7, so 0..104 covers the grid. clearCount and
     * clearIndex are -1 while nothing is queued.
     */
    protected int[] clearQueue;
    protected int clearCount;
    protected int clearIndex;
    protected int mainTile;
    protected int[] boardTiles;
    protected int[] columnTiles;
    protected int[] comboTiles;
    protected int comboRow;
    protected int frameCount;
    protected int orbitStep;
    protected int[] orbitRadii;
    protected int hintIndex = -1;
    protected int maxColumnHeight;
    protected int level;
    protected int mode;
    protected int puzzleLevel;
    protected int tickInterval;
    protected int hazardDuration;
    protected int hazardState;
    protected int bannerId;
    protected int reactionPose;
    protected int pose;
    protected int finishDelay;
    protected int countdown;
    protected int bannerY;
    protected int bannerDirection;
    protected int[] scrollOffsets;
    protected int flashTimer;
    protected int endFrame;
    protected int idleTimer;
    public static int gameMode;
    protected long dropDelay;
    protected long actionStartTime;
    protected long celebrationTime;
    protected long slowdownStart;
    protected long focusDelay;
    protected long focusDuration;
    protected long collapseStart;
    protected long lastTickTime;
    protected long lastHazardCheck;
    protected long lastHazardDrop;
    protected long bannerTime;
    protected boolean resumeAllowed;
    protected boolean matched;
    protected boolean matchHandled;
    protected boolean gameOver;
    protected boolean hintShown;
    protected boolean clearingRow;
    protected boolean finishing;
    protected boolean running;
    protected boolean unlockChanged;
    protected boolean basePoseShown;
    protected boolean reactionPending;
    protected boolean gameOverShown;

    public void runCurrentAction() {
        // actionIndex picks the pending entry from actionQueue, and its value selects the action
        // object. actionParams at the same index carries the zero-based cell type used by cases 1
        // and 11.
        SpecialAction action = (SpecialAction) this.actions.elementAt(this.actionQueue[this.actionIndex]);
        if (this.mode != 2) {
            this.pushRows(5);
        }

        switch (action.type) {
            case 1:
                this.matched = this.collectCellsOf(this.actionParams[this.actionIndex] + 1);
                break;
            case 2: {
                // clear the fullest row
                int bestRow = 0;
                int bestCount = 0;
                // Scans from the bottom row up and replaces only on a strictly larger count, so a
                // tie keeps the lower row.
                for (int r = 14; r >= 0; --r) {
                    int count = 0;
                    for (int c = 0; c < 7; ++c) {
                        if (this.grid[r][c] != 0) {
                            ++count;
                        }
                    }
                    if (count > bestCount) {
                        bestCount = count;
                        bestRow = r;
                    }
                }
                if (bestCount > 0) {
                    // A negative count means the queue is idle. Reset it before appending so new
                    // cells join any clear still in progress.
                    if (this.clearCount < 0) {
                        this.clearCount = 0;
                        this.clearIndex = 0;
                    }
                    this.clearingRow = true;
                    for (int c = 0; c < 7; ++c) {
                        if (this.grid[bestRow][c] != 0) {
                            this.clearQueue[this.clearCount] = c + bestRow * 7;
                            ++this.clearCount;
                        }
                    }
                    this.matched = true;
                    if (this.clearCount == 0) {
                        this.clearCount = -1;
                        this.clearIndex = -1;
                    }
                }
                break;
            }
            case 3: {
                // clear the fullest column, preferring ones near the centre on ties
                int bestColumn = 0;
                int bestCount = 0;
                // Scans from column 6 down. On a tie, the column nearer column 3 wins. Between two
                // columns equally far from it, the higher index is kept because it is seen first.
                for (int c = 6; c >= 0; --c) {
                    int count = 0;
                    for (int r = 0; r < 15; ++r) {
                        if (this.grid[r][c] != 0) {
                            ++count;
                        }
                    }
                    if (count > bestCount || count == bestCount && Math.abs(3 - c) < Math.abs(3 - bestColumn)) {
                        bestCount = count;
                        bestColumn = c;
                    }
                }
                if (bestCount > 0) {
                    if (this.clearCount < 0) {
                        this.clearCount = 0;
                        this.clearIndex = 0;
                    }
                    this.clearingRow = true;
                    for (int r = 0; r < 15; ++r) {
                        if (this.grid[r][bestColumn] != 0) {
                            this.clearQueue[this.clearCount] = bestColumn + r * 7;
                            ++this.clearCount;
                        }
                    }
                    this.matched = true;
                    if (this.clearCount == 0) {
                        this.clearCount = -1;
                        this.clearIndex = -1;
                    }
                }
                break;
            }
            case 4: {
                int bestColumn = 0;
                int bestCount = 0;
                for (int c = 6; c >= 0; --c) {
                    int count = 0;
                    for (int r = 0; r < 15; ++r) {
                        if (this.grid[r][c] != 0) {
                            ++count;
                        }
                    }
                    if (count > bestCount || count == bestCount && Math.abs(3 - c) < Math.abs(3 - bestColumn)) {
                        bestCount = count;
                        bestColumn = c;
                    }
                }
                if (bestCount > 0) {
                    this.clearingRow = true;
                    if (this.clearCount < 0) {
                        this.clearCount = 0;
                        this.clearIndex = 0;
                    }
                    // queue the bottom cell of the fullest column
                    this.clearQueue[this.clearCount] = bestColumn + 98;
                    ++this.clearCount;
                    this.matched = true;
                }
                break;
            }
            case 5:
                this.shuffleBlocks();
                this.matched = this.scanForMatches(false);
                break;
            case 6:
                if (this.mode != 2) {
                    this.pushRows(15);
                }
                break;
            case 7:
                if (this.mode != 2) {
                    this.pushRows(10);
                }
                break;
            case 8:
                this.slowdownStart = System.currentTimeMillis();
                this.computeDropDelay();
                break;
            case 9:
                this.collectFullRows();
                break;
            case 11:
                this.lockCellsOfType(this.actionParams[this.actionIndex] + 1);
                this.matched = this.scanForMatches(false);
                break;
            // Unknown types return before the bookkeeping below, so the action is not counted as
            // done.
            default:
                return;
        }

        this.reactionPose = 5;
        this.reactionPending = true;
        --this.actionsRemaining;
        ++this.actionIndex;
        // When the last queued action is consumed, both cursors go back to the start of the queue.
        if (this.actionsRemaining == 0) {
            this.actionPointer = 0;
            this.actionIndex = 0;
        }
    }

    public void updateRound(long delta) {
        // Advances one animation frame every two updates, cycling through five frames 7 tiles
        // apart. For example, frameCount 0–1 gives 6, 2–3 gives 13 and 8–9 gives 34, and 10
        // returns to 6.
        this.mainGrid.setAnimatedTile(this.mainTile, 6 + this.frameCount / 2 % 5 * 7);
        for (int i = 0; i < 7; ++i) {
            this.columnMeters[i].setAnimatedTile(this.columnTiles[i], 6 + this.frameCount / 2 % 5 * 7);
        }
        for (int i = 0; i < this.boardLayers.length; ++i) {
            this.boardLayers[i].setAnimatedTile(this.boardTiles[i], 6 + this.frameCount / 2 % 5 * 7);
        }

        if (this.countdown > 0) {
            this.countdown = (int) (this.countdown - delta);
        }

        if (this.idleTimer < 0) {
            this.placeCursor();
            // Rearms to 2500 ms plus GameMidlet.random(2500).
            this.idleTimer = 2500 + GameMidlet.random(2500);
        } else {
            this.idleTimer = (int) (this.idleTimer - delta);
        }

        if (this.cursor.isVisible()) {
            this.cursor.update(delta);
            if (this.cursor.isLastFrame()) {
                this.cursor.setVisible(false);
            }
        }

        // Sweeps the combo tiles over rows 0..5, one row every second frame. At row 6 the real
        // cells are redrawn, skipping empty cells and value 6. The increment below then turns -1
        // back into 0, so the sweep starts again.
        if (this.comboRow >= 0 && this.frameCount % 2 == 0) {
            if (this.comboRow < 6) {
                for (int i = 0; i < 5; ++i) {
                    this.mainGrid.setAnimatedTile(this.comboTiles[i], 1 + i + this.comboRow * 7);
                }
            } else {
                this.comboRow = -1;
                for (int r = 0; r < 15; ++r) {
                    for (int c = 0; c < 7; ++c) {
                        byte cell;
                        if ((cell = this.grid[r][c]) > 0 && cell != 6) {
                            this.mainGrid.setCell(c, r, cell);
                        }
                    }
                }
            }
            ++this.comboRow;
        }

        int previousPose = this.pose;
        if (this.hazardState != 0) {
            this.pose = 12;
        } else if (this.energy < 33) {
            this.pose = 7;
        } else if (this.energy < 66) {
            this.pose = 0;
            int roll = GameMidlet.random(100);
            if (roll < 3) {
                this.reactionPose = 2;
                this.reactionPending = true;
            } else if (roll < 6) {
                this.reactionPose = 3;
                this.reactionPending = true;
            }
        } else {
            this.pose = 10;
        }

        this.characterSprite.update(delta);
        // A reaction starts once the base pose is showing or the current sequence has ended. The
        // base pose returns after the reaction ends or when the chosen pose changes.
        if (this.reactionPending && (this.basePoseShown || this.characterSprite.isLastFrame())) {
            this.characterSprite.setSequence(this.reactionPose);
            this.basePoseShown = false;
            this.reactionPending = false;
        }

        if (!this.basePoseShown && this.characterSprite.isLastFrame() || previousPose != this.pose && this.basePoseShown) {
            this.characterSprite.setSequence(this.pose);
            this.basePoseShown = true;
        }

        // Removes one queued cell every second frame.
        if (this.frameCount % 2 == 0 && this.clearIndex >= 0) {
            AnimatedSprite sprite = new AnimatedSprite(this.blockSprite);
            sprite.setSequence(this.clearingRow ? 1 : 0);
            int x = this.clearQueue[this.clearIndex] % 7;
            int y = this.clearQueue[this.clearIndex] / 7;
            // Cells are 16 pixels. Rows 0..2 sit above the drawing origin, so row 3 is drawn at y
            // = 7.
            sprite.setPosition(11 + x * 16, 7 + (y - 3) * 16);
            if (!this.clearingRow) {
                for (int i = 0; i < 3; ++i) {
                    // Reads the cell value before it is zeroed below. Particle creation must stay
                    // above that line.
                    Particle particle = new Particle(11 + x * 16 + GameMidlet.random(8),
                            7 + (y - 3) * 16 + GameMidlet.random(8), this.grid[y][x] - 1, 0, this.canvasHeight);
                    // Particles in actors are capped at 20.
                    if (this.actors.size() >= 20) {
                        break;
                    }
                    this.actors.addElement(particle);
                }
            }

            this.vibrate(200L);
            this.grid[y][x] = 0;
            this.mainGrid.setCell(x, y, 0);
            this.addSprite(this.blastGroup, sprite);
            ++this.clearIndex;
            if (this.clearIndex == this.clearCount) {
                this.clearIndex = -1;
                this.clearCount = -1;
                this.clearingRow = false;
            }
        }

        if (this.spriteCount(this.blastGroup) > 0) {
            int sound = this.getPlayingSound();
            // The blast sound is started only if neither it nor sounds 184 or 186 is already
            // playing.
            if (sound != 177 && sound != 184 && sound != 186) {
                this.playSound(1, 177, -1, false);
            }

            for (int i = 0; i < this.spriteCount(this.blastGroup); ++i) {
                AnimatedSprite sprite = this.spriteAt(this.blastGroup, i);
                sprite.update(delta);
                if (sprite.isLastFrame()) {
                    // Decrement i so the element shifted into this slot is not skipped.
                    this.removeSprite(this.blastGroup, i--);
                    if (this.spriteCount(this.blastGroup) == 0 && this.clearIndex < 0) {
                        this.finishing = true;
                    }
                }
            }
        }

        int orbitSprites = this.spriteCount(this.orbitGroup);
        // Orbit sprites move only after every blast sprite and queued clear has finished.
        if (orbitSprites > 0 && this.spriteCount(this.blastGroup) <= 0 && this.clearIndex < 0) {
            ++this.orbitStep;
            if (this.orbit == null) {
            }

            if (this.alertSprite == null) {
            }

            this.orbit.update(delta);
            this.vibrate(200L);
            int centerX = this.orbit.getX();
            int centerY = this.orbit.getY();

            // spread the sprites on a widening circle around the orbit centre
            for (int i = 0; i < orbitSprites; ++i) {
                AnimatedSprite sprite = this.spriteAt(this.orbitGroup, i);
                // Uses a 256-step sine table scaled to ±127. The +64 offset is a quarter turn,
                // giving cosine for x. Each step turns the circle by 10/256 and widens the radius
                // by orbitRadii[i]. orbitCount must be non-zero whenever the group has sprites.
                sprite.setPosition(
                        centerX + this.orbitStep * this.orbitRadii[i]
                                * this.sineTable[(256 * i / this.orbitCount + 64 + this.orbitStep * 10) % 256] / 127,
                        centerY - this.orbitStep * this.orbitRadii[i]
                                * this.sineTable[(256 * i / this.orbitCount + this.orbitStep * 10) % 256] / 127);
                sprite.update(delta);
                if (sprite.isLastFrame()) {
                    this.removeSprite(this.orbitGroup, i--);
                    --orbitSprites;
                }
            }
        }

        // The finish delay counts down only once blasts, queued clears and orbit sprites are all
        // gone. Settling and rescanning follow when it runs out.
        if (this.finishDelay > 0 && this.finishing && this.spriteCount(this.blastGroup) <= 0
                && this.clearIndex < 0 && this.spriteCount(this.orbitGroup) <= 0) {
            this.finishDelay = (int) (this.finishDelay - delta);
        }

        if (this.finishing && this.finishDelay <= 0) {
            this.finishing = false;
            if (this.getPlayingSound() == 177) {
                this.stopSound();
            }

            this.settleBlocks();
            this.matched = this.scanForMatches(false);
        }

        // While a celebration runs, one effect particle is added per update, up to 20.
        if (this.celebrationTime != -1L && this.effects.size() < 20) {
            Particle particle = new Particle(67, this.canvasHeight / 3, GameMidlet.random(5), 1, this.canvasHeight);
            this.effects.addElement(particle);
        }

        for (int i = 0; i < this.actors.size(); ++i) {
            if (!((Particle) this.actors.elementAt(i)).advance()) {
                this.actors.removeElementAt(i--);
            }
        }

        for (int i = 0; i < this.effects.size(); ++i) {
            if (!((Particle) this.effects.elementAt(i)).advance()) {
                this.effects.removeElementAt(i--);
            }
        }

        if (gameMode != 0) {
            for (int i = 0; i < this.spriteCount(this.effectGroup); ++i) {
                AnimatedSprite sprite = this.spriteAt(this.effectGroup, i);
                sprite.update(delta);
                if (sprite.isLastFrame()) {
                    this.removeSprite(this.effectGroup, i--);
                }
            }
        }

        if (this.clearIndex < 0 && this.actionsRemaining > 0 && this.actionStartTime == -1L) {
            this.actionStartTime = System.currentTimeMillis();
            this.startActionEffect();
        }

        if (this.slowdownStart != -1L && System.currentTimeMillis() - this.slowdownStart > 20000L) {
            this.slowdownStart = -1L;
        }

        if (this.actionStartTime != -1L) {
            if (System.currentTimeMillis() - this.actionStartTime > 3000L) {
                this.runCurrentAction();
                this.actionStartTime = -1L;
                this.comboSprite.setVisible(false);
                this.endSprite.setVisible(true);
                this.endSprite.setSequence(0);
                this.endFrame = 30;
            } else {
                this.comboSprite.update(delta);
                if (this.bannerDirection != 0) {
                    for (int i = 0; i < 3; ++i) {
                        if (i == 0) {
                            this.scrollOffsets[i] -= 5;
                        } else if (i == 1) {
                            this.scrollOffsets[i] -= 11;
                        } else if (i >= 2) {
                            this.scrollOffsets[i] -= 17;
                        }
                    }

                    this.bannerY = (int) (this.bannerY + this.bannerDirection * delta / 4L);
                    if (this.bannerY <= 33) {
                        this.bannerDirection = 0;
                        this.bannerY = 33;
                    }

                    if (this.bannerY >= 160) {
                        this.bannerDirection *= -1;
                        this.bannerY = 160;
                    }
                }

                this.flashTimer = (int) (this.flashTimer + delta);
                if (this.flashTimer > 16777215) {
                    this.flashTimer = 16776960;
                }
            }
        } else {
            if (this.flashSprite == null) {
            }

            if (this.endSprite == null) {
            }

            this.endSprite.update(delta);
            if (this.endSprite.isLastFrame()) {
                this.endSprite.setVisible(false);
            } else {
                ++this.endFrame;
            }
        }

        if (this.energyTarget != this.energy) {
            // The ratio is always +1 or -1, so energy moves one unit per update toward the target.
            this.energy += (this.energyTarget - this.energy) / Math.abs(this.energyTarget - this.energy);
        }

        if (this.mode == 1 || this.mode == 2) {
            this.boardSprite.update(delta);
        }

        // Full energy in mode 0 with blocks left on the board switches to mode 2. Mode 2 pauses
        // the periodic row pushes. The tick interval drops by 200 ms only while it is above 500
        // and gameMode is not 1.
        if (gameMode != 0 && this.energy >= 99 && this.mode == 0 && !this.isBoardEmpty()) {
            if (this.getPlayingSound() != 165) {
                this.playSound(0, 165, -1, false);
            }

            if (this.getPlayingSound() != 184) {
                this.playSound(1, 184, 1, false);
            }

            this.mode = 2;
            this.focusDelay = 3000L;
            this.focusDuration = 30000L;
            if (this.tickInterval > 500 && gameMode != 1) {
                this.tickInterval -= 200;
            }

            this.bannerId = 249;
            this.bannerTime = 3000L;
            this.boardSprite.setVisible(true);
            this.bonusSprite.setVisible(true);
            this.bonusSprite.setFrame(0);
            if ((this.unlockFlags & 1) == 0) {
                this.unlockFlags |= 1;
                this.unlockChanged = true;
            }
        }

        if (gameMode != 0 && this.mode == 2) {
            this.updateFocus(delta);
        }

        if (!this.matched) {
            this.matchHandled = false;
        }

        // Once the banner time falls to 0 or below, the banner is hidden.
        if (this.bannerId > 0 || this.bannerTime >= 0L) {
            this.bannerTime -= delta;
            if (this.bannerTime <= 0L) {
                this.bannerId = -1;
            }
        }

        // Clearing the whole board with a match switches to mode 1, once per match. matchHandled
        // is reset above whenever matched is false.
        if (gameMode != 0 && (this.mode == 0 || this.mode == 1) && this.matched && !this.matchHandled
                && this.isBoardEmpty()) {
            if (this.getPlayingSound() != 164) {
                this.playSound(0, 164, -1, false);
            }

            if (this.getPlayingSound() != 184) {
                this.playSound(1, 184, 1, false);
            }

            this.enterPlaceMode();
            this.bannerId = 209;
            this.bannerTime = 3000L;
            this.boardSprite.setVisible(true);
            this.mode = 1;
            if ((this.unlockFlags & 2) == 0) {
                this.unlockFlags |= 2;
                this.unlockChanged = true;
            }
        }

        // Mode 1 ends once no match is pending and resumeAllowed is set. A fresh hand is then
        // dealt into rows 0..2 of the first board layer.
        if (gameMode != 0 && this.mode == 1 && !this.matched && this.resumeAllowed) {
            if (this.getPlayingSound() != 163) {
                this.playSound(0, 163, -1, false);
            }

            this.mode = 0;
            this.handSpecs[0] = this.dealHand();
            for (int i = 0; i < 3; ++i) {
                this.boardLayers[0].setCell(0, i, this.handSpecs[0][i]);
            }

            this.boardSprite.setVisible(false);
            this.bannerId = -1;
        }

        if (this.stage == 3 && !this.hintShown) {
            this.hintIndex = 0;
            this.hintShown = true;
        }

        if (this.collapseStart >= 0L) {
            this.updateColumnDelays();
        }

        // Every tickInterval ms, one periodic push is made, except in mode 2.
        if (System.currentTimeMillis() - this.lastTickTime >= this.tickInterval) {
            this.lastTickTime = System.currentTimeMillis();
            if (this.mode != 2) {
                this.pushRows(-1);
            }
        }

        // Hazards run only in gameMode 1 or 2, in mode 0, with no queued actions, celebration,
        // pending match or game over.
        if ((gameMode == 1 || gameMode == 2) && this.mode != 1 && this.mode != 2 && this.actionsRemaining == 0
                && this.celebrationTime == -1L && !this.matched && !this.gameOver) {
            this.updateHazard();
        }
    }

    public void updateHazard() {
        // Checked at most every 10 s, and only below 30 energy. With energy 30 or more,
        // lastHazardCheck is not refreshed, so the check runs again on each update.
        if (this.hazardState == 0 && System.currentTimeMillis() - this.lastHazardCheck >= 10000L) {
            int chance = 0;
            if (this.energy < 10) {
                chance = 75;
            } else if (this.energy < 20) {
                chance = 50;
            } else if (this.energy < 30) {
                chance = 30;
            }

            if (chance > 0) {
                this.lastHazardCheck = System.currentTimeMillis();
                if (GameMidlet.random(100) < chance) {
                    // Lasts (30 - energy) * 250 ms. For example, energy 10 gives 5000 ms and
                    // energy 0 gives 7500 ms.
                    this.hazardDuration = (30 - this.energy) * 500 / 2;
                    this.hazardState = 2;
                    this.lastHazardDrop = -1L;
                }
            }
        } else if (this.hazardState == 2) {
            // While active, a junk block drops every 500 ms. When the hazard ends, the 10 s wait
            // restarts from that moment.
            if (System.currentTimeMillis() - this.lastHazardCheck >= this.hazardDuration) {
                this.hazardDuration = 0;
                this.hazardState = 0;
                this.lastHazardCheck = System.currentTimeMillis();
            } else if (this.lastHazardDrop == -1L || System.currentTimeMillis() - this.lastHazardDrop >= 500L) {
                this.lastHazardDrop = System.currentTimeMillis();
                this.dropJunkBlock();
            }
        }
    }

    public void computeDropDelay() {
        // In gameMode 1, puzzleLevel sets the pace, and an active slowdown lowers it by 3.
        int stepLevel = gameMode == 1 ? this.puzzleLevel : this.level;
        if (this.slowdownStart != -1L) {
            stepLevel -= 3;
        }

        if (gameMode != 1) {
            this.dropDelay = 2000L;
            // Outside gameMode 1 the loop uses level, so a slowdown only doubles the result. The
            // delay falls 10% per level with a 150 ms floor. For example, level 3 gives 2000, then
            // 1800, then 1620.
            for (int i = 0; i < this.level - 1; ++i) {
                this.dropDelay = this.dropDelay * 90L / 100L;
                if (this.dropDelay < 150L) {
                    this.dropDelay = 150L;
                    break;
                }
            }
        } else if (stepLevel <= 1) {
            this.dropDelay = 2000L;
        } else {
            // For example, stepLevel 5 gives 1000 ms. Level 9 and above all give 200 ms.
            this.dropDelay = Math.max(2000 - stepLevel * 200, 200);
        }

        if (this.slowdownStart != -1L) {
            this.dropDelay *= 2L;
        }
    }

    public void dropJunkBlock() {
        int c;
        int r;
        do {
            c = GameMidlet.random(7);
            // Finds the lowest empty cell in the column, looking no higher than row 3. The loop
            // repeats with another random column if row 3 is also filled.
            for (r = 14; r > 3 && this.grid[r][c] != 0; --r) {
            }
        } while (this.grid[r][c] != 0);

        this.grid[r][c] = 7;
        this.mainGrid.setCell(c, r, 7);
        this.vibrate(200L);
    }

    /**
     * Moves cells from the main grid into the per-column meters and clears them from the grid.
     * With bottomOnly, only row 14 is moved. Value 6 is shown as that column's animated tile.
     */
    public void collectColumns(boolean bottomOnly) {
        this.collapseStart = System.currentTimeMillis();
        this.maxColumnHeight = 0;
        int tallestColumn = 0;
        int front = 0;
        int back = 6;

        // maxColumnHeight counts filled cells, not the top row. Because of the scan order and the
        // strict comparison, the highest-index column wins ties.
        for (int c = 6; c >= 0; --c) {
            int filled = 0;

            for (int r = 14; r >= 0; --r) {
                if (this.grid[r][c] != 0) {
                    ++filled;
                }

                this.columnMeters[c].setCell(0, r,
                        bottomOnly && r != 14 ? 0 : this.grid[r][c] == 6 ? this.columnTiles[c] : (int) this.grid[r][c]);
                if (!bottomOnly || r == 14) {
                    if (bottomOnly) {
                        // filled columns first, empty ones from the back
                        if (this.grid[r][c] != 0) {
                            this.columnOrder[front] = (byte) c;
                            ++front;
                        } else {
                            this.columnOrder[back] = (byte) c;
                            --back;
                        }
                    }

                    this.grid[r][c] = 0;
                    this.mainGrid.setCell(c, r, 0);
                }
            }

            if (filled > this.maxColumnHeight) {
                this.maxColumnHeight = filled;
                tallestColumn = c;
            }

            this.columnDelays[c] = 0;
        }

        if (!bottomOnly) {
            // order the columns outward from the tallest one
            int rightSpan = 6 - tallestColumn;
            boolean rightFirst = rightSpan >= tallestColumn;
            int span = rightFirst ? rightSpan : tallestColumn;
            this.columnOrder[0] = (byte) tallestColumn;
            int next = 1;

            for (int step = 1; step <= span; ++step) {
                if (rightFirst && tallestColumn + step < 7) {
                    this.columnOrder[next] = (byte) (tallestColumn + step);
                    ++next;
                }

                if (tallestColumn - step >= 0) {
                    this.columnOrder[next] = (byte) (tallestColumn - step);
                    ++next;
                }

                if (!rightFirst && tallestColumn + step < 7) {
                    this.columnOrder[next] = (byte) (tallestColumn + step);
                    ++next;
                }
            }
        }
    }

    public void updateColumnDelays() {
        long elapsed = System.currentTimeMillis() - this.collapseStart;

        for (int i = 6; i >= 0; --i) {
            // Each column in order starts 100 ms after the previous one, or 200 ms on game over.
            // It falls t² / 1024 pixels, so t = 320 ms gives 100.
            long t = elapsed - i * (this.gameOver ? 200 : 100);
            this.columnDelays[this.columnOrder[i]] = t > 0L ? (short) (int) (t * t >> 10) : (short) 0;
        }

        // Ends when the last column has dropped past the counted height plus one row and 6 pixels.
        // For example, 5 cells gives 102 px, reached 325 ms after that column starts. -2 stops
        // further updates because only values of 0 or more are processed.
        if ((this.maxColumnHeight + 1) * 16 + 6 < this.columnDelays[this.columnOrder[6]]) {
            this.collapseStart = -2L;
            if (this.gameOver) {
                this.running = false;
                this.gameOverShown = true;
            }
        }
    }
}
