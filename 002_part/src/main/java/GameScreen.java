/*
 * Runs a falling-block puzzle game on a MIDP GameCanvas. A thread executes runLoop, which drives
 * the outer appState (7 splash, 2 game, others LCDUI forms) and, during the game, steps the inner
 * screenState through updateTick and paintPhase each frame. Keys become bits via keyToBit and are
 * polled once a frame by readKeys, and keyReleased lets each press act once. A round uses a 15 by
 * 7 byte grid with three hidden top rows: scanForMatches queues matched cells, and shape templates
 * queue special actions. Sounds are cached as streams and MMAPI players under a byte budget, and
 * settings persist through the store.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.lcdui.Canvas;

/**
 * Game canvas: runs the main loop, paints the splash and game screens
 * and keeps the option settings.
 */
public class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    /**
     * Store reference for callbacks
     */
    public GameMidlet store;

    /**
     * Graphics and buffer management
     */
    private Graphics g;

    /**
     * Buffer management for paused state
     */
    public int[] cellCounts;
    /**
     * One row of bufferWidth pixels that drawBuffer copies into every row of cellCounts after
     * drawing; init fills it with 0x80000000, half-transparent black.
     */
    public int[] cells;
    /**
     * Set from the viewport by setViewport; init allocates cells and cellCounts from these, so
     * start must run first. With the canvas height fixed at 208, cellCounts holds bufferWidth *
     * 208 ints.
     */
    public int bufferWidth;
    public int bufferHeight;
    public int viewX;
    public int viewY;
    /**
     * Set by handleCommand(int); paintSlot then calls drawView, and drawBuffer clears it again, so
     * the darkened overlay is drawn on one frame only.
     */
    public boolean paused;
    /**
     * While true, drawBuffer refills cellCounts after each draw; updateColumnDelays clears it when
     * the game-over collapse finishes.
     */
    protected boolean running = true;

    /**
     * Bit for each entry of keyCodes
     */
    private static final int[] BIT_MASKS = {
        0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800,
        0x1000, 0x2000, 0x4000, 0x8000, 0x10000, 0x20000, 0x40000, 0x80000,
        0x100000, 0x200000, 0x400000, 0x800000, 0x1000000
    };

    /**
     * Threading
     */
    Thread thread;

    /**
     * Timing
     */
    private int frameDelay;

    /**
     * Game flags
     */
    static boolean gameEnded;
    /**
     * Read and cleared by runLoop when a parked game (parkedState 2) resumes; while it is set, the
     * automatic command 8 is skipped once.
     */
    static boolean pendingExit;
    /**
     * Static, so it outlives the instance: once showSplash has shown image 2, later calls skip
     * image 0 and drawSplash fills with backColor instead of white.
     */
    static boolean splashShown;

    /**
     * Resources
     */
    public byte[] sineTable;
    /**
     * The centred splash picture drawn by drawSplash; changeState 1 and 8 and releaseResources
     * drop it, and changeState 9 loads image -1 into it.
     */
    public Image backImage;
    public Image iconImage;
    public Image soundIcon;
    /**
     * Set by showSplash; only then does paintCanvas draw the loading bar or, once ready, the icon
     * in appState 7.
     */
    boolean barShown;
    /**
     * Bar fill value for paintCanvas; setFadeStart sets it to 10 plus its argument, and 111 or
     * more fills the bar.
     */
    int loadProgress;
    /**
     * Set only when initGame returns without an exception; onKeyEvent ignores keys on the splash
     * until then.
     */
    boolean ready;
    /**
     * Outer application state: 7 splash and loading, 2 game canvas, 1 and 8 main list, 3 to 6
     * forms and lists, 9 an image screen; changeState sets it after switching screens.
     */
    int appState = 7;
    /**
     * The state changeState leaves, so showCurrentState and the back commands can return to it;
     * changeState 2 forces it to 8.
     */
    int returnAppState = 7;
    /**
     * True once a game has started from the menu; showMainList picks the first entry's label and
     * the extra items by it, and commandAction's quit path tests it.
     */
    public boolean inputEnabled;

    /**
     * Loading bar and sound icon layout
     */
    int foreColor;
    /**
     * Loading bar rectangle and colours; start zeroes them and setCounter later makes the bar 100
     * by 4 pixels.
     */
    int barX;
    int barY;
    int barWidth;
    int barHeight;
    int backColor;
    /**
     * start puts the sound icon margin pixels from the right and slotCount pixels above the
     * bottom; with the fixed height 208 that is y 201.
     */
    int iconX;
    int iconY;
    int margin;
    int slotCount;
    /**
     * 0 or 3, flipping every 250 ms of initTime in runLoop; drawSoundIcon draws lines below 3 and
     * the soundIcon image at 3, so the icon blinks.
     */
    public int blinkPhase;

    /**
     * Key code mapping
     */
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42,
            48, 35};
    private int[] gameKeyMasks = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360,
            4194304, 16777216};
    Command backCommand;
    Command canvasOkCommand;

    /**
     * Configuration options
     */
    int effectsOption = -1;
    /**
     * Option indexes, -1 meaning the option does not exist; allocateOptions sets effects to 0 and
     * music to 1, and setOptionValue and showOptions test them.
     */
    int musicOption = -1;
    int vibrationOption = -1;
    int optionIndex4 = -1;
    String[] optionLabels;
    /**
     * One flag per option, persisted as a string of '1' and '0' under "cfg" by saveOptions and
     * read back by readOptions.
     */
    boolean[] optionStates;
    private int optionCount;
    /**
     * Up to ten key sequences that keyPressed compares the typed digits with; startup fills four.
     */
    private int[] colorSet;
    /**
     * Number of filled colorSet entries, so keyPressed checks only indexes below it; it is 4 after
     * startup.
     */
    private int phase;
    private List optionsList;
    /**
     * One Vector per slot, created lazily by createSlot; slot ids are indexes into it, so slots
     * are never removed.
     */
    private Vector slotLists;

    /**
     * Display management
     */
    private Display display;
    public boolean answerYes = false;
    /**
     * Milliseconds used by the splash: initGame sets it to its own running time and runLoop adds
     * each frame's dt, leaving the splash at 5000.
     */
    public long initTime;
    long lastTime;
    /**
     * Set by showScreen when the canvas itself becomes current; hideNotify parks the loop only
     * while it is set, then clears it.
     */
    public boolean interrupted;
    /**
     * Set by changeState 1 and 8 and by disableInput; the next runLoop call builds and shows the
     * main list and returns instead of looping.
     */
    private boolean restartPending;
    /**
     * showScreen and changeState set frameTime 0 and maxFrameTime -1; runLoop's next pass computes
     * frameTime & ~(-1), which is 0, then sets the mask to 0, which keeps frameTime unchanged
     * afterwards.
     */
    long frameTime;
    long maxFrameTime;
    /**
     * The appState hideNotify parked the loop in, or -1. showNotify restarts the thread for 7, 9
     * and 2, and runLoop turns 2 into command 8.
     */
    int parkedState;
    public boolean alertShown = false;
    private Alert alert;
    private int alertState;

    /**
     * Media handling
     */
    static final String[] SOUND_FORMATS = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
    static final String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf",
            "audio/mp3"};
    /**
     * Sound cache, one slot per sound id, with players, streams, formatIndexes, soundIds,
     * playCounts and flags as parallel arrays of length capacity; only the first playerCount slots
     * are in use.
     */
    Player[] players;
    InputStream[] streams;
    int[] formatIndexes;
    /**
     * Sound id per slot; 0 marks a free slot, which findFreeSlot reuses.
     */
    short[] soundIds;
    /**
     * How often each slot was started; ensurePrefetched and pruneSounds release the least played
     * first.
     */
    short[] playCounts;
    /**
     * Per slot, release the sound after it finishes; playerUpdate reads it when the media ends or
     * stops.
     */
    boolean[] flags;
    int capacity;
    /**
     * At most this many players stay prefetched; applyStore sets 6.
     */
    int maxPrefetched;
    int playerCount;
    /**
     * Number of players in PREFETCHED or STARTED state as counted by ensurePrefetched and
     * releasePlayer.
     */
    int prefetchedCount;
    /**
     * Bytes of sound data held in streams; pruneSounds and releasePlayer drop cached bytes while
     * it exceeds count.
     */
    int totalBytes;
    /**
     * Id of the sound that last reported "started", or -1; many callers test it to avoid
     * restarting a tune already playing.
     */
    int playingSound;
    /**
     * Byte budget for cached sounds, 32000 after applyStore.
     */
    int count;
    /**
     * Passed to releasePlayer: false, as applyStore sets it, makes released players close rather
     * than deallocate.
     */
    boolean dirty;
    boolean playing;
    /**
     * Loops left for a release-after-play sound; playerUpdate counts it down and -1 means endless.
     */
    int loopCount;
    /**
     * The first main-list label; commandAction compares the selected string to it by identity, so
     * it must be the same String object that was appended.
     */
    String playerName;
    String title;
    String subtitle;
    String headerText;
    String footerText;
    String messageText;
    String scoreText;

    /**
     * Menu and form management
     */
    public Command screenBackCommand;
    public Command okCommand;
    public Command cancelCommand;
    public Command exitCommand;
    public Command toggleCommand;
    Form aboutForm;
    Form helpForm;
    Form settingsForm;
    List menuList;
    List mainList;
    /**
     * Seven list icons from resources 6 to 12; entries 0 to 4 decorate the main list and 5 and 6
     * mark an option off and on.
     */
    Image[] blockImages;
    String statusText;
    Thread commandThread;
    int menuIndex;

    /**
     * Drawing colors
     */
    protected static final int[] FLASH_COLORS = {16777215, 16776960, 16744448, 16711680};
    protected static final int[] BLOCK_SIZES = {32, 32, 24};
    protected static final int[] ITEM_COLORS = {16719623, 8329127, 1538047, 515847, 16777031, 13553374};
    /**
     * Taken at construction; getHeight is overridden to 208, so screenHeight is 208 on any device.
     */
    final int screenWidth = getWidth();
    final int screenHeight = getHeight();
    protected int layoutMode;

    /**
     * Maps, images and sprites
     */
    TiledLayer backgroundMap;
    TiledLayer[] backgroundMaps;
    TiledLayer boardMap;
    TiledLayer[] boardMaps;
    TiledLayer[] overlayMaps;
    TiledLayer overlayMap;
    Image titleImage;
    Image frameImage;
    Image panelImage;
    Image cursorImage;
    Image arrowImage;
    Image digitsImage;
    Image fontImage;
    Image tileImage;
    Image borderImage;
    Image starImage;
    Image bonusImage;
    Image lifeImage;
    Image levelImage;
    Image[] frameImages;
    Image logoImage;
    Image pauseImage;
    Image hudImage;
    Image gridImage;
    Image blockImage;
    Image markerImage;
    Image shadowImage;
    Image glowImage;
    Image effectImage;
    Image buttonImage;
    Image menuImage;
    Image overImage;
    AnimatedSprite cursorSprite;
    AnimatedSprite playerSprite;
    AnimatedSprite bonusSprite;
    AnimatedSprite starSprite;
    AnimatedSprite arrowSprite;
    AnimatedSprite heroSprite;
    AnimatedSprite enemySprite;
    AnimatedSprite effectSprite;
    AnimatedSprite[] sprites;
    AnimatedSprite titleSprite;
    AnimatedSprite digitSprite;
    AnimatedSprite iconSprite;
    AnimatedSprite markerSprite;
    AnimatedSprite sparkSprite;
    AnimatedSprite flagSprite;
    Vector actors;
    Vector effects;
    Vector messages;
    Vector pendingItems;
    Vector removedItems;
    String levelName;
    String hintText;
    String bonusText;
    String timeText;
    String rankText;
    byte[][] levelData;
    byte[][] mapData;
    byte[][] pieceData;
    byte[][] patternData;
    byte[] rowBuffer;
    byte[] columnBuffer;
    byte[] blockTypes;
    byte[] blockStates;
    byte[] matchFlags;
    byte[] dropCounts;
    byte[] pieceBytes;
    byte nextPiece;
    byte[] queue;
    byte[] history;
    byte difficulty;
    byte speed;
    byte lives;
    short[] scoreTable;

    /**
     * Game state properties
     */
    protected int score;
    protected int level;
    protected int lines;
    protected int combo;
    protected int bonus;
    protected int hiScore;
    protected int cursorX;
    protected int cursorY;
    protected int pieceX;
    protected int pieceY;
    protected int[] columnHeights;
    protected int boardWidth;
    protected int boardHeight;
    protected int boardLeft;
    protected int[] rowOffsets;
    protected int[] columnOffsets;
    protected int[] fallOffsets;
    protected int bannerY;
    protected int cellSize;
    protected int dropSpeed;
    protected int[] matchCounts;
    protected int menuTop;
    protected int menuSelection;
    protected int menuScroll;
    protected int pageIndex;
    protected int pageCount;
    protected int textLine;
    protected int lineCount;
    protected int targetScore;
    protected int timeLimit;
    protected int moveCount;
    protected int matchCount;
    protected int chainCount;
    protected int[] statValues;
    protected int starCount;
    protected int fadeLevel;
    protected int fadeStep;
    protected int shakeX;
    protected int shakeY;
    protected int shakeTime;
    protected int stage;
    protected int stageCount;
    protected int bonusTime;
    protected int bonusX;
    protected int bonusY;
    protected int popupX;
    protected int popupY;
    protected int popupTime;
    protected int scrollX;
    protected int gameMode;
    protected int scrollY;
    protected int scrollSpeed;
    protected int flashTime;
    protected int flashColor;
    protected int flashCount;
    protected int messageTime;
    protected int messageY;
    protected int highlightIndex;
    protected int[] highlightCells;
    protected int tickCount;
    protected int idleTime;
    protected int hintTime;
    protected int[] hintCells;
    protected int[] removedCells;
    protected int[] newCells;
    protected int[] cellTypes;
    protected int typeCount;
    protected int swapX;
    protected int swapY;
    protected int swapStep;
    protected int loadStepCount = 19;
    protected int swapDir;
    protected int animFrame;
    protected int animStep;
    protected int animDelay;
    protected int dropStep;
    protected int dropRow;
    protected int dropColumn;
    protected int fallDistance;
    protected int rank;
    protected int rankIndex;
    protected int entryIndex;
    protected int[] entryChars;
    protected int letterIndex;
    protected int letterCount;
    protected int extraLives;
    protected int nextLifeScore;
    protected int[][] board;
    public static int screenMode;
    public static int soundVolume;
    protected long startTime;
    protected long pauseTime;
    protected long levelTime;
    protected long bonusStart;
    protected long hintStart;
    protected long idleStart;
    protected long flashStart;
    protected long messageStart;
    protected long dropStart;
    protected long swapStart;
    protected long animStart;
    protected long fadeTime;
    protected long shakeStart;
    protected boolean levelStarted;
    protected boolean levelComplete;
    protected boolean boardReady;
    protected boolean dropping;
    protected boolean swapping;
    protected boolean matching;
    protected boolean comboActive;
    protected boolean bonusActive;
    protected boolean hintShown;
    protected boolean shaking;
    protected boolean flashing;
    protected boolean fading;
    protected boolean scrolling;
    protected boolean messageShown;
    protected boolean popupShown;
    protected boolean newHighScore;
    protected boolean enteringName;
    protected boolean timeUp;
    protected boolean noMoves;
    protected boolean cursorVisible;
    protected boolean menuOpen;
    protected boolean helpOpen;
    protected boolean aboutOpen;
    protected boolean scoreSaved;
    protected boolean soundLoaded;
    protected boolean imagesLoaded;
    protected boolean boardChanged;
    protected boolean redrawBoard;
    protected boolean redrawHud;
    protected boolean firstFrame;
    protected boolean demoMode;
    static final int[] SHIFT_STEPS = {0, 1, 2, 4, 8, 16, -1, 0};
    static final int[] BOUNCE_OFFSETS = {0, 1, 2, 3, 4, 3, 2, 1, 0};
    static final int[] GLOW_COLORS = {16777215, 16774548, 16109702, 15576380};
    boolean initialized = false;

    /**
     * Goes full screen before taking the Graphics, so g covers the whole canvas; setViewport also
     * sizes the pause buffer to the canvas.
     */
    public void setStoreBase(GameMidlet s) {
        store = s;
        setFullScreenMode(true);
        setViewport(0, 0, getWidth(), getHeight());
        g = getGraphics();
    }

    public void setFullScreenMode(boolean mode) {
        super.setFullScreenMode(mode);
    }

    /**
     * Paints the whole frame into the off-screen graphics and flushes it to the display.
     */
    public void flushFrame() {
        try {
            paintCanvas(g);
            flushGraphics();
        } catch (Exception e) {
            // A failed paint takes a fresh Graphics so the next frame can draw.
            g = getGraphics();
        }
    }

    public void paint(Graphics gr) {
        super.paint(gr);
    }

    public void setViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        // A size change drops both buffers; init allocates them again from bufferWidth and
        // bufferHeight.
        if (w != bufferWidth || h != bufferHeight) {
            cells = null;
            cellCounts = null;
        }
        bufferWidth = w;
        bufferHeight = h;
    }

    public final void drawView(Graphics gr) {
        // drawBuffer does the work at the viewport position.
        drawBuffer(gr, viewX, viewY);
    }

    /**
     * Draws the pixel buffer at the given position, cut at the top and left
     * edges, then refills it row by row from the saved row while running.
     *
     * @param gr Graphics context for rendering
     * @param x Left edge position for drawing frame region
     * @param y Top edge position for drawing frame region
     */
    public void drawBuffer(Graphics gr, int x, int y) {
        if (paused) {
            int offsetX = 0;
            int offsetY = 0;
            int width = bufferWidth;
            int height = bufferHeight;
            gr.setClip(x, y, bufferWidth, bufferHeight);
            boolean flag = true;
            // Left cut: at x -20 with width 176, drawing starts 20 pixels into each row, 156
            // pixels wide, at x 0; past the full width nothing is drawn.
            if (x < 0) {
                if (x < -width) {
                    flag = false;
                } else {
                    offsetX = -x;
                    width += x;
                    x = 0;
                }
            }
            if (y < 0) {
                if (y < -height) {
                    flag = false;
                } else {
                    // Top cut skips whole rows: y -3 with width 176 starts 528 ints into the
                    // buffer.
                    offsetY = bufferWidth * -y;
                    height += y;
                    y = 0;
                }
            }
            if (flag) {
                // processAlpha true, so the 0x80 alpha of the filled rows blends the buffer over
                // the frame.
                gr.drawRGB(cellCounts, offsetY + offsetX, bufferWidth, 0 + x, 0 + y, width, height, true);
            }
            if (running) {
                // Copies the single row in cells into every row of cellCounts after the draw.
                for (int i = 0; i < cellCounts.length; i += bufferWidth) {
                    System.arraycopy(cells, 0, cellCounts, i, bufferWidth);
                }
            }
        }
        paused = false;
    }

    public int getHeight() {
        // Fixed canvas height of 208 whatever the device; screenHeight, canvasHeight and the pause
        // buffer all take it.
        return 208;
    }

    /**
     * Vibrates when vibration is switched on.
     *
     * @param msec duration in milliseconds
     */
    public void vibrate(long msec) {
        try {
            // Vibration happens only when store.vibrationOn is set, which setOptionValue does for
            // vibrationOption. Any failure is ignored.
            if (store.vibrationOn) {
                Display.getDisplay(store).vibrate((int) msec);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Method called when an option setting changes
     *
     * @param optionId option ID
     * @param value new value
     */
    public void onOptionChanged(int optionId, boolean value) {
    }

    /**
     * Binds the canvas to the store and sets the loading bar and sound icon layout.
     */
    public void start(GameMidlet store) {
        // setStore leads through applyStore to setStoreBase, so full screen, the viewport and the
        // sound tables are set before the bar layout.
        setStore(store);
        barX = 0;
        barY = 0;
        barWidth = 0;
        barHeight = 0;
        foreColor = 0xFFFFFF;
        backColor = 0xFFFFFF;
        margin = 10;
        slotCount = 7;
        // With margin 10 the icon's left edge is 10 pixels inside the right edge.
        iconX = getWidth() - margin;
        iconY = getHeight() - slotCount;
        // Kept for changeState's callSerially.
        display = Display.getDisplay(store);
    }

    /**
     * Loads data and options, then shows the start menu.
     */
    protected void startup() {
        // Shows the bar at loadProgress 10 before any data loads.
        setFadeStart(0);
        if (!store.initData()) {
            // The trial is over: the loop stops and only the store's exit form stays. It is no
            // longer started, so neither hiding the canvas nor a pause parks it for showNotify.
            stopThread();
            started = false;
            return;
        }
        phase = 0;
        colorSet = new int[10];
        // The four sequences keyPressed matches, filling indexes 0 to 3 so phase ends at 4.
        colorSet[phase++] = 624064328;
        colorSet[phase++] = 1401116497;
        colorSet[phase++] = 926118741;
        colorSet[phase++] = 1113995072;
        // Must run before readOptions, which fills optionStates up to its length.
        allocateOptions();
        readOptions();
        try {
            // Stage 3 is loaded here; loadStage is empty in this class and any failure is ignored.
            loadStage(3);
        } catch (Exception err) {
        }
        // Blocks until the player answers the start menu.
        showStartMenu();

        // Read after the menu; updateRound indexes it for the orbit sprites.
        sineTable = GameMidlet.readBytes(5);
    }

    /**
     * Load a particular stage of the game
     *
     * @param stage stage number
     */
    public void loadStage(int stage) throws IOException {
    }

    /**
     * Shows the start menu and waits until it is answered.
     */
    protected synchronized void showStartMenu() {
        // Two entries, strings 7 and 8; handleCommand(Command, Displayable) reads only whether
        // entry 0 is selected.
        String[] options = new String[2];
        int index = 0;
        options[index++] = getLocalizedString(7);
        options[index++] = getLocalizedString(8);
        optionsList = new List(getLocalizedString(45), List.IMPLICIT, options, null);
        optionsList.setCommandListener(this);
        showScreen(optionsList);
        try {
            // Waits on this canvas until handleCommand, also synchronized, sets the options and
            // calls notifyAll; then the canvas is shown again.
            this.wait();
        } catch (Exception e) {
        }
        showScreen(this);
    }

    /**
     * Returns the option count, 2 when there are no optionLabels, and allocates optionStates to
     * that size.
     */
    int allocateOptions() {
        int count = 0;
        // The two sound options always take indexes 0 and 1; any labelled options follow.
        // vibrationOption and optionIndex4 stay -1 unless set elsewhere.
        this.effectsOption = count++;
        this.musicOption = count++;
        if (this.optionLabels != null) {
            count += this.optionLabels.length;
        }
        // New array, so every option starts off until readOptions fills it.
        optionStates = new boolean[count];
        return count;
    }

    void readOptions() {
        String settings = store.getStringValue("cfg");
        if (settings == null) {
            // With no stored string both sound options read as on; the string may be longer or
            // shorter than optionStates, and only the overlap is used.
            settings = "1111";
        }
        for (int i = 0; i < Math.min(settings.length(), optionStates.length); i++) {
            optionStates[i] = settings.charAt(i) == '1';
        }
        // applyOptions sets options from last to first. With "11", music goes on first, then
        // effects goes on and switches music off again, so effects ends on and music off.
        applyOptions(optionStates);
    }

    public void saveOptions() {
        StringBuffer settings = new StringBuffer();
        // Nothing is saved before allocateOptions has run.
        if (optionStates != null) {
            for (int i = 0; i < optionStates.length; i++) {
                settings.append(optionStates[i] ? '1' : '0');
            }
            store.putString("cfg", settings.toString(), true);
        }
    }

    public void applyOptions(boolean options[]) {
        // Runs backwards, so option 0 (effects) is set last and wins over music when both are on.
        for (int i = options.length - 1; i >= 0; i--) {
            setOption(i, options[i]);
        }
    }

    public void setOptionValue(int index, boolean value) {
        optionStates[index] = value;
        // Effects and music exclude each other: turning one on turns the other off through
        // setOption, which also updates the options list icon.
        if (index == effectsOption) {
            store.effectsOn = value;
            if (value && musicOption != -1 && store.musicOn) {
                setOption(musicOption, false);
            }
            if (!value) {
                // stopPlayers ignores its argument and stops every player.
                stopPlayers(1);
            }
        } else if (index == musicOption) {
            store.musicOn = value;
            if (value && effectsOption != -1 && store.effectsOn) {
                setOption(effectsOption, false);
            }
            if (!value) {
                stopPlayers(0);
            }
        } else if (index == vibrationOption) {
            // Only reached when vibrationOption is set; it stays -1 here.
            store.vibrationOn = value;
        } else if (index == optionIndex4) {
            store.enabled = value;
            onOptionChanged(0, value);
        }
    }

    public boolean isOptionOn(int index) {
        return optionStates[index];
    }

    /**
     * Load an image from resources with a specific ID
     *
     * @param id resource ID
     * @return loaded image
     */
    public Image loadImageById(int id) throws IOException {
        Image image = null;
        // Tries the png resource path first, then the raw bytes from readBytes; an IOException
        // means neither gave an image.
        try {
            image = Image.createImage(GameMidlet.buildResourcePath(id, "png"));
            if (image != null) {
                return image;
            }
        } catch (Exception err) {
        }
        byte data[] = GameMidlet.readBytes(id);
        if (data != null) {
            return Image.createImage(data, 0, data.length);
        }
        throw new IOException();
    }

    /**
     * Create a new sprite slot for animation
     *
     * @return slot ID
     */
    public int createSlot() {
        if (slotLists == null) {
            slotLists = new Vector();
        }
        slotLists.addElement(new Vector());
        // The slot id is its index in slotLists.
        return slotLists.size() - 1;
    }

    /**
     * Get the number of sprites in a slot
     *
     * @param slotId slot ID
     * @return number of sprites
     */
    public int slotSize(int slotId) {
        return ((Vector) slotLists.elementAt(slotId)).size();
    }

    /**
     * Add an item to a slot
     *
     * @param slotId slot ID
     * @param item item to add
     */
    public void addItem(int slotId, Object item) {
        ((Vector) slotLists.elementAt(slotId)).addElement(item);
    }

    /**
     * Insert an item into a slot
     *
     * @param slotId slot ID
     * @param item item to insert
     * @param position position to insert at
     */
    public void insertItem(int slotId, Object item, int position) {
        ((Vector) slotLists.elementAt(slotId)).insertElementAt(item, position);
    }

    /**
     * Remove an item from a slot
     *
     * @param slotId slot ID
     * @param position position to remove
     */
    public void removeItem(int slotId, int position) {
        Vector slot = (Vector) slotLists.elementAt(slotId);
        // A position past the end is ignored.
        if (position < slot.size()) {
            slot.removeElementAt(position);
        }
    }

    /**
     * Clear all items from a slot
     *
     * @param slotId slot ID
     */
    public void clearSlot(int slotId) {
        ((Vector) slotLists.elementAt(slotId)).removeAllElements();
    }

    /**
     * Get a sprite from a slot
     *
     * @param slotId slot ID
     * @param position position to get
     * @return sprite
     */
    public AnimatedSprite getSprite(int slotId, int position) {
        return (AnimatedSprite) ((Vector) slotLists.elementAt(slotId)).elementAt(position);
    }

    /**
     * Paint all items in a slot
     *
     * @param slotId slot ID
     * @param g graphics context
     * @param x X coordinate
     * @param y Y coordinate
     */
    public void paintSlot(int slotId, Graphics g, int x, int y) {
        Vector slot = (Vector) slotLists.elementAt(slotId);
        // Paints from the last item to the first, so item 0 is drawn last and ends on top.
        for (int i = slot.size() - 1; i >= 0; i--) {
            Object item = slot.elementAt(i);
            if (item instanceof AnimatedSprite) {
                ((AnimatedSprite) item).paintFrame(this, g, x, y);
            } else {
                ((TiledLayer) item).paintAt(g, x, y);
            }
        }
        // The pause overlay goes over the painted slot on the frame after handleCommand(int).
        if (paused) {
            drawView(g);
        }
    }

    /**
     * Sets the frame rate of the game loop.
     *
     * @param fps The desired framerate, in frames per second
     */
    public void setFrameRate(int fps) {
        // 12 fps gives 83 ms per frame; runLoop sleeps for what is left of it.
        frameDelay = 1000 / fps;
    }

    /**
     * Game loop.
     */
    public void runLoop() {
        // Set by changeState 1 or 8, which reaches here through callSerially: the main list is
        // rebuilt with the current labels and shown, and no loop runs.
        if (restartPending) {
            restartPending = false;
            showMainList();
            displayMainList();
            return;
        }
        // First entry into the splash state runs initForms, the splash and initGame once; ready
        // guards against doing it again when the thread restarts.
        if (appState != 9) {
            if (appState == 7) {
                // ready only becomes true when initGame returns normally; canvasOkCommand is added
                // either way.
                if (!ready) {
                    initForms();
                    showSplash();
                    try {
                        initGame();
                        ready = true;
                    } catch (Exception exp) {
                    }
                    if (canvasOkCommand != null) {
                        addCommand(canvasOkCommand);
                    }
                }
            } else if (appState == 2) {
                // When parkedState reaches 2, command 8 is issued unless pendingExit is set. In that
                // case the flag is consumed and play goes on.
                if (parkedState == 2) {
                    parkedState = -1;
                    if (!pendingExit) {
                        handleCommand(8);
                        return;
                    }
                    pendingExit = false;
                }
                synchronized (this) {
                    // Collects garbage while holding the canvas lock, which paintCanvas also
                    // takes.
                    System.gc();
                }
            }
        }
        // Resets the clock so the first dt counts from here, not from the last frame before a
        // pause.
        lastTime = System.currentTimeMillis();
        int fr = 0;
        int secSkipped = 0;
        int totalSkipped = 0;
        long sleepTime = 0;
        // stopThread nulls thread, so an old loop ends at its next check while a new thread may
        // already run.
        while (Thread.currentThread() == thread) {
            long thisTime = System.currentTimeMillis();
            long dt = thisTime - lastTime;
            lastTime = thisTime;
            initTime += dt;
            // initTime / 250 even gives 0, odd gives 3: 0 to 249 ms is 0, 250 to 499 ms is 3.
            blinkPhase = (initTime / 250L & 1L) == 0 ? 0 : 3;
            // The loading splash stays until 5000 ms have passed since initGame began.
            if (appState == 7 && initTime > 5000) {
                handleCommand(1);
                return;
            }
            // The game signalled its end: the score goes to the store and the store's answer is
            // handed back as the next command.
            if (appState == 2 && gameEnded) {
                handleCommand(getLevelFlags());
                returnAppState = 1;
                return;
            }
            // After a screen change the mask is -1, which zeroes frameTime once.
            frameTime &= ~maxFrameTime;
            maxFrameTime = 0;
            try {
                // The game state runs its inner states; every other state calls updateState, which
                // is empty in this class.
                switch (appState) {
                    case 2:
                        updateTick(dt);
                        break;
                    default:
                        updateState(dt);
                }
            } catch (Exception ie) {
                // Any exception from an update ends this loop.
                return;
            }
            flushFrame();
            try {
                if (frameDelay > 0) {
                    // Sleeps the rest of the frame but at least 5 ms: with frameDelay 83 and 30 ms
                    // spent, it sleeps 53 ms.
                    sleepTime = Math.max(5, frameDelay - (System.currentTimeMillis() - thisTime));
                    Thread.sleep(sleepTime);
                } else {
                    Thread.yield();
                }
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Sets the loading progress and repaints.
     */
    public void setFadeStart(int startTicks) {
        // paintCanvas draws the bar fill as (loadProgress - 1) * barWidth / 110.
        this.loadProgress = 10 + startTicks;
        flushFrame();
    }

    /**
     * Fill the canvas with the background color.
     */
    public void fillBackground(Graphics g) {
        g.setColor(backColor);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Refresh the current frame (time based).
     *
     * @param elapsedTime elapsed milliseconds
     */
    public void updateState(long elapsedTime) {
    }

    /**
     * Fills the background and draws the centred splash image.
     *
     * @param g Graphics
     */
    public void drawSplash(Graphics g) {
        // With no image during the splash the old frame is left; the first splash fills white,
        // later ones use backColor.
        if (backImage != null || appState != 7) {
            if (splashShown) {
                fillBackground(g);
            } else {
                g.setColor(0xffffff);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        }
        if (backImage != null) {
            // Centred: a 120 pixel wide image on a 176 pixel canvas is drawn at x 28.
            g.drawImage(backImage, (getWidth() - backImage.getWidth()) / 2, (getHeight() - backImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Synchronized, like handleCommand and showStartMenu, so painting and the start menu answer do
     * not overlap.
     */
    public synchronized void paintCanvas(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        // The game state paints its inner screenState and nothing of the splash.
        if (appState == 2) {
            paintPhase(g);
            return;
        }
        drawSplash(g);
        if (backImage != null) {
        }
        if (appState == 7 && barShown) {
            // Once loading is done the bar area shows iconImage and the blinking sound icon
            // instead.
            if (ready) {
                if (iconImage != null) {
                    g.drawImage(iconImage, barX, barY, Graphics.TOP | Graphics.LEFT);
                }
                drawSoundIcon(g);
            } else if (splashShown && loadProgress > 0) {
                g.setColor(foreColor);
                // Progress bar width: loadProgress 56 with barWidth 100 gives 55 * 100 / 110 = 50;
                // loadProgress 111 fills the bar. setFadeStart(0) starts at loadProgress 10.
                g.fillRect(barX, barY, (loadProgress - 1) * barWidth / 110, barHeight);
                g.setColor(backColor);
                // Outline of the bar, one pixel inside its size.
                g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
            }
        }
    }

    public void drawSoundIcon(Graphics g) {
        // Draws five shrinking lines, row i from x + i to x + 8 - i, each with a backColor line
        // one pixel down-right, giving a 9 pixel wide triangle pointing down.
        if (blinkPhase < 3) {
            for (int i = 0; i < 5; i++) {
                g.setColor(backColor);
                g.drawLine(iconX + i + 1, iconY + i + 1, iconX + (9 - i), iconY + (i + 1));
                g.setColor(foreColor);
                g.drawLine(iconX + i, iconY + i, iconX + (8 - i), iconY + i);
            }
        } else {
            if (soundIcon != null) {
                g.drawImage(soundIcon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Shows the first splash image for two seconds, then the second one.
     */
    public void showSplash() {
        // Image 0 shows for 2 seconds only the first time; splashShown is static, so later calls
        // go straight to image 2.
        if (!splashShown) {
            try {
                this.backImage = loadImageById(0);
                flushFrame();
                Thread.sleep(2000);
            } catch (Exception err) {
            }
        }
        try {
            this.backImage = loadImageById(2);
            splashShown = true;
            // barShown makes paintCanvas draw the loading bar, or the icon once ready is set.
            this.barShown = true;
            flushFrame();
            // Centres the 100 pixel bar at y 199.
            setCounter(-1, 199);
        } catch (Exception e) {
        }
    }

    /**
     * Return level flags.
     *
     * @return result of submitting the score
     */
    public int getLevelFlags() {
        // The store's answer to the score becomes the command runLoop passes to handleCommand.
        return store.submitScore(getScore());
    }

    /**
     * Reset timer.
     */
    public void resetTimer() {
        lastTime = System.currentTimeMillis();
    }

    /**
     * Return the running state.
     *
     * @return appState int
     */
    public int getState() {
        return this.appState;
    }

    /**
     * Show a screen
     *
     * @param next Displayable to show
     */
    public void showScreen(Displayable next) {
        Display display = Display.getDisplay(store);
        // Returning early leaves interrupted and the frame counters unchanged when the screen is
        // already shown.
        if (display.getCurrent() == next) {
            return;
        }
        // Only showing the canvas itself arms hideNotify to park the loop.
        interrupted = (next == this);
        if (display != null) {
            display.setCurrent(next);
        }
        frameTime = 0;
        maxFrameTime = -1;
    }

    public void changeState(int newState) {
        // Remembers the state being left, then stops the loop; states that need the canvas start a
        // new thread below.
        returnAppState = appState;
        stopThread();
        frameTime = 0;
        maxFrameTime = -1;
        // Cleared so runLoop does not end the new state at once.
        gameEnded = false;
        switch (newState) {
            case 1:
                // Leaving the splash for the main list swaps its OK command for backCommand; falls
                // through to case 8.
                if (canvasOkCommand != null) {
                    removeCommand(canvasOkCommand);
                    addCommand(backCommand);
                }
                // falls through
            case 8:
                backImage = null;
                // Through callSerially this.run executes on the event thread; as it is not
                // commandThread it enters runLoop, which sees restartPending and shows the main
                // list.
                restartPending = true;
                display.callSerially(this);
                break;
            case 2:
                // isFullScreen is always false here, so a first start drops the splash image
                // through releaseResources and a later start calls the empty onHide.
                if (!inputEnabled) {
                    if (!isFullScreen()) {
                        releaseResources();
                    } else {
                        onShow();
                    }
                } else {
                    onHide();
                }
                // Back from the game goes to state 8, the main list.
                returnAppState = 8;
                inputEnabled = true;
                startThread();
                showCanvas();
                break;
            case 3:
                showInfo();
                break;
            case 4:
                refreshForm();
                break;
            case 5:
                showHelp();
                break;
            case 6:
                showOptions();
                break;
            case 9:
                try {
                    // Loads image -1 and sets the state early so flushFrame already paints it,
                    // then falls through to show the canvas and start the loop.
                    this.backImage = loadImageById(-1);
                } catch (Exception err) {
                }
                this.appState = newState;
                flushFrame();
                // falls through
            case 7:
                showScreen(this);
                startThread();
                break;
            default:
                break;
        }
        // Every case, and unknown ones, end with appState set to the new state.
        appState = newState;
        return;
    }

    /**
     * Empty hook, called from changeState when play begins.
     */
    public void onShow() {
    }

    /**
     * Empty hook, called from changeState when play resumes.
     */
    public void onHide() {
    }

    /**
     * Handle key events.
     *
     * @param key long
     */
    public void processKeys(long key) {
        // Key masks from keyPressed arrive here through updateAnimation.
        handleKeyEvent(key);
    }

    public void onIdle(long id) {
    }

    /**
     * Handle key events (default implementation).
     *
     * @param key long
     */
    public void onKeyEvent(long key) {
        // On the splash any key leaves for the main menu, but only after initGame finished.
        if (appState == 7) {
            if (ready) {
                handleCommand(1);
            }
        } else if (appState == 2 && ((key & 0x4000L) > 0L || (key & 0x2000L) > 0L)) {
            // In the game, bit 0x4000 (key code -7) or 0x2000 (key code -12) issues command 8.
            handleCommand(8);
        }
    }

    /**
     * Same as getFrameTime().
     *
     * @return long
     */
    public long getInitTime() {
        return getFrameTime();
    }

    public long getFrameTime() {
        return frameTime;
    }

    /**
     * Convert a key code to the corresponding bits.
     *
     * @param key int
     * @return int
     */
    int keyToBit(int key) {
        // Each key code sets the bit at its index in keyCodes: '0' to '9' give 0x1 to 0x200, -1
        // gives 0x40000, -2 0x80000, -3 0x10000, -4 0x20000, -6 0x8000, -7 0x4000. Codes listed
        // twice set two bits: -5 gives 0x300000 and '*' gives 0x400400. Unknown codes give 0.
        int flags = 0;
        for (int i = 0; i < keyCodes.length; i++) {
            if (key == keyCodes[i]) {
                flags |= BIT_MASKS[i];
            }
        }
        return flags;
    }

    int lastKey;
    /**
     * Bits of keys pressed since readKeys last cleared them; keyPressed sets, readKeys drops
     * released ones.
     */
    long keysPressed;
    /**
     * The last typed digits, four bits each; keyPressed compares it with colorSet.
     */
    private int digitBuffer;
    private Vector extraItemList;
    int select;
    /**
     * Set by startThread; showNotify and hideNotify only act once a loop has run, and startup
     * clears it when the store refuses to start.
     */
    boolean started = false;
    /**
     * Set while the canvas is hidden; handleMenuKeys then starts no music.
     */
    public boolean canvasHidden = false;
    /**
     * Parallel to mimeTypes: the extension at index n plays with the MIME type at index n, and
     * formatIndexes keeps that index per slot.
     */
    int pendingAction;
    Image digitImage;
    Image bannerImage;
    Image arrowIcon;
    protected int energyTarget;
    protected int pieceCount;
    protected int effectY;
    protected int flashTimer;
    protected static final int[] levelColors = {16719623, 8329127, 1538047, 515847, 16777031, 13553374};
    long keysReleased;
    String helpLabel;
    String infoTitle;
    String aboutLabel;
    String scoresLabel;
    String backLabel;
    static boolean soundMuted;
    String selectedItem;
    private int pendingMode;

    public void keyPressed(int i) {
        int digitValue;
        switch (i) {
            // '*' and '#' become digits 10 and 11; any other key pushes 0 after clearing the
            // buffer.
            case 35: // '#'
                digitValue = 11;
                break;

            case 42: // '*'
                digitValue = 10;
                break;

            case 48: // '0'
                digitValue = 0;
                break;

            case 49: // '1'
                digitValue = 1;
                break;

            case 50: // '2'
                digitValue = 2;
                break;

            case 51: // '3'
                digitValue = 3;
                break;

            case 52: // '4'
                digitValue = 4;
                break;

            case 53: // '5'
                digitValue = 5;
                break;

            case 54: // '6'
                digitValue = 6;
                break;

            case 55: // '7'
                digitValue = 7;
                break;

            case 56: // '8'
                digitValue = 8;
                break;

            case 57: // '9'
                digitValue = 9;
                break;

            default:
                digitValue = 0;
                digitBuffer = 0;
                break;
        }
        // Typed keys are collected four bits each and matched against the known key codes
        digitBuffer = digitBuffer << 4 | digitValue;
        // An int holds the last eight digits: typing 1 then 2 gives 0x12. A match calls onEvent
        // with that entry's index and starts over.
        for (int j = 0; j < phase; j++)
            if (colorSet[j] == (digitBuffer & ~0)) {
                onEvent(j);
                digitBuffer = 0;
                break;
            }

        // The same key also enters the game's key bits.
        int mask = keyToBit(i);
        keysPressed |= mask;
        // Clearing the release bit makes a new press after a release count again in readKeys.
        keysReleased &= ~mask;
        // Keys with a known bit go straight to handleKeyEvent through updateAnimation and
        // processKeys.
        if (mask != 0)
            updateAnimation(mask);
    }

    public void keyReleased(int i) {
        // Marks the key released for readKeys, and updateFrame re-arms the keyReleased flag, so
        // the next press acts.
        int keyMask = keyToBit(i);
        keysReleased |= keyMask;
        if (keyMask != 0)
            updateFrame(keyMask);
    }

    void startThread() {
        // A new thread every time; priority 1 is Thread.MIN_PRIORITY.
        thread = new Thread(this);
        thread.setPriority(1);
        thread.start();
        started = true;
    }

    public void showCurrentState() {
        changeState(returnAppState);
    }

    public void stopThread() {
        // Only drops the reference; the running loop sees this at its next check, a sleeping one
        // after its sleep.
        thread = null;
    }

    public void exitApp() {
        store.destroyApp(true);
    }

    public void showNotify() {
        // Restarts the loop parked by hideNotify; state 2 keeps parkedState, so runLoop then
        // issues command 8 and the game resumes paused.
        canvasHidden = false;
        if (started)
            if (parkedState == 7 || parkedState == 9) {
                parkedState = -1;
                startThread();
            } else
            if (parkedState == 2 && thread == null)
                startThread();
    }

    public void hideNotify() {
        // Every hide stops the sound, even when the loop is not parked.
        stopAllSounds();
        canvasHidden = true;
        // Only an interrupted, started game is stopped and parked at appState.
        if (started && interrupted) {
            stopThread();
            parkedState = appState;
            interrupted = false;
        }
    }

    public String getLocalizedString(int i) {
        if (store.getLocalizedString(i) == null);
        return store.getLocalizedString(i);
    }

    public void disableInput() {
        // The next runLoop call shows the main list instead of running.
        inputEnabled = false;
        restartPending = true;
    }

    public synchronized void handleCommand(Command command, Displayable displayable) {
        if (displayable == optionsList) {
            // Answer of the start menu: entry 0 keeps the stored sound options, ensuring at least
            // effects is on; entry 1 turns both off.
            boolean flag = optionsList.isSelected(0);
            optionsList = null;
            int i = 0;
            if (!flag) {
                optionStates[i++] = false;
                optionStates[i] = false;
            } else
            if (!optionStates[0] && !optionStates[1])
                optionStates[0] = true;
            // applyOptions passes the choice on to the store flags, then the waiting startup
            // thread wakes.
            applyOptions(optionStates);
            notifyAll();
        } else
        if (displayable == alert)
            onMenuMode(pendingMode);
        else
        if (command == backCommand || command == canvasOkCommand)
            handleKeyEvent(16384L);
    }

    public void onMenuMode(int i) {
    }

    public void applyStore(GameMidlet midlet) {
        setStoreBase(midlet);
        store = midlet;
        // Five sound slots to start; findFreeSlot grows them by five.
        resizePlayers(5);
        playingSound = -1;
        maxPrefetched = 6;
        dirty = false;
        // Sound data over 32000 bytes is released by pruneSounds and releasePlayer.
        count = 32000;
    }

    public void playOnce(int soundType, int soundId) {
        playSound(soundType, soundId, 1, false);
    }

    public void playSound(int soundType, int soundId, int loops, boolean releaseAfter) {
        playSound(soundType, soundId, loops, releaseAfter, 100);
    }

    public void playSound(int soundType, int soundId, int loops, boolean releaseAfter, int volume) {
        // Sound type 0 needs store.musicOn and types 1 and up need store.effectsOn; with both flags
        // off nothing plays.
        if (soundType == 0 && !store.musicOn || soundType >= 1 && !store.effectsOn || !store.musicOn && !store.effectsOn)
            return;
        try {
            // One sound at a time: everything stops before the new one starts.
            stopAllSounds();
            int slotIndex = loadSound(soundId);
            // Players are cached in the slot; release after play frees it once playerUpdate sees
            // the end.
            flags[slotIndex] = releaseAfter;
            loopCount = loops;
            // Loop count -1 plays endlessly in MMAPI.
            players[slotIndex].setLoopCount(loops);
            // Volume is set only below 100 and only if the player offers a VolumeControl.
            if (volume < 100)
                try {
                    VolumeControl volumecontrol = (VolumeControl) ((Controllable) players[slotIndex]).getControl("VolumeControl");
                    volumecontrol.setLevel(volume);
                }
                catch (Exception exception) {
                }
            try {
                // Rewinds a cached player so it starts from the beginning.
                players[slotIndex].setMediaTime(0L);
            }
            catch (Exception exception1) {
            }
            players[slotIndex].start();
            // Counts starts per slot; eviction releases the least started first.
            playCounts[slotIndex]++;
            playing = true;
        }
        catch (Exception exception2) {
        }
    }

    public void stopPlayers(int i) {
        // Clears loopCount so playerUpdate releases no looping sound after this stop.
        loopCount = 0;
        for (int j = 0; j < playerCount; j++)
            if (players[j] != null)
                try {
                    players[j].stop();
                }
                catch (MediaException mediaexception) {
                }

        playing = false;
        playingSound = -1;
    }

    public void stopAllSounds() {
        stopPlayers(0);
    }

    public void playerUpdate(Player player, String s, Object obj) {
        // Marks the started player's sound as playing, if it is one of this canvas's slots.
        if (s.equals("started")) {
            int i;
            for (i = 0; i < playerCount && players[i] != player; i++);
            if (i < playerCount)
                playingSound = soundIds[i];
        }
        if (s.equals("endOfMedia") || s.equals("stopped") || s.equals("deviceUnavailable") || s.equals("closed")) {
            int j;
            for (j = 0; j < playerCount && players[j] != player; j++);
            if (j < playerCount) {
                playingSound = -1;
                if (flags[j]) {
                    // An endless release-after-play sound keeps its slot at each end of media;
                    // other ends count loops down and release the slot at 0.
                    if (s.equals("endOfMedia") && loopCount == -1)
                        return;
                    loopCount--;
                    if (loopCount > 0)
                        return;
                    flags[j] = false;
                    releaseSound(soundIds[j]);
                }
            }
            playing = false;
        }
    }

    public int getPlayingSound() {
        return playingSound;
    }

    public int loadSound(int i)
            throws MediaException, IOException {
        // A sound already in a slot reuses it; otherwise a free slot is taken and its play count
        // starts at 0.
        int j = findSlot(i);
        if (j == -1) {
            j = findFreeSlot();
            soundIds[j] = (short) i;
            playCounts[j] = 0;
        }
        // Bytes are read once and kept in streams; a cached stream is reused.
        if (streams[j] == null) {
            byte bytes[] = GameMidlet.readBytes(i);
            int l;
            if (bytes == null) {
                // Extensions are tried in SOUND_FORMATS order and the first that reads wins; the
                // loop index becomes the format index kept in formatIndexes.
                for (l = 0; l < SOUND_FORMATS.length; l++) {
                    // Without a plain resource each extension is tried in turn; none found throws
                    // IOException.
                    bytes = GameMidlet.readResource(GameMidlet.buildResourcePath(i, SOUND_FORMATS[l]));
                    if (bytes != null)
                        break;
                }

                if (bytes == null)
                    throw new IOException();
            } else {
                // Bytes from readBytes take their format index from the store's resource version
                // minus 3.
                l = store.getResourceVersion() - 3;
            }
            totalBytes += bytes.length;
            streams[j] = new ByteArrayInputStream(bytes);
            formatIndexes[j] = l;
        }
        // Rewinds the cached bytes before a new player reads them.
        streams[j].reset();
        if (players[j] == null) {
            // The MIME type comes from the slot's format index in the parallel mimeTypes array.
            players[j] = Manager.createPlayer(streams[j], mimeTypes[formatIndexes[j]]);
            players[j].addPlayerListener(this);
        }
        // Prefetches this player, evicting others if needed, then trims the byte cache.
        ensurePrefetched(j);
        pruneSounds();
        return j;
    }

    public void releaseSound(int i) {
        int j = findSlot(i);
        if (j != -1)
            try {
                playingSound = -1;
                releasePlayer(j, false);
                // The cached bytes leave totalBytes with their stream, unless releasePlayer has
                // dropped them already.
                if (streams[j] != null) {
                    streams[j].reset();
                    totalBytes -= streams[j].available();
                }
                streams[j] = null;
                // Id 0 marks the slot free for findFreeSlot; playerCount shrinks only when the
                // last slot is freed.
                soundIds[j] = 0;
                if (j == playerCount - 1)
                    playerCount--;
            }
            catch (Exception exception) {
            }
    }

    private void resizePlayers(int i) {
        Player[] oldPlayers = players;
        boolean oldFlags[] = flags;
        short oldSoundIds[] = soundIds;
        short oldPlayCounts[] = playCounts;
        InputStream oldStreams[] = streams;
        int oldFormatIndexes[] = formatIndexes;
        players = new Player[i];
        soundIds = new short[i];
        flags = new boolean[i];
        playCounts = new short[i];
        streams = new InputStream[i];
        formatIndexes = new int[i];
        if (oldPlayers != null) {
            // Copies the used slots; the new arrays' extra slots start empty.
            System.arraycopy(oldPlayers, 0, players, 0, playerCount);
            System.arraycopy(oldFlags, 0, flags, 0, playerCount);
            System.arraycopy(oldSoundIds, 0, soundIds, 0, playerCount);
            System.arraycopy(oldPlayCounts, 0, playCounts, 0, playerCount);
            System.arraycopy(oldStreams, 0, streams, 0, playerCount);
            System.arraycopy(oldFormatIndexes, 0, formatIndexes, 0, playerCount);
        }
        capacity = i;
    }

    private int findSlot(int j) {
        int k;
        // Linear search over used slots; -1 when the id has none.
        for (k = 0; k < playerCount && soundIds[k] != j; k++)
            ;
        if (k < playerCount)
            return k;
        else
            return -1;
    }

    private int findFreeSlot() {
        int i;
        // Reuses the first slot with id 0 or less, else appends; a full table grows by five, e.g.
        // 5 to 10.
        for (i = 0; i < playerCount && soundIds[i] > 0; i++)
            ;
        if (i == playerCount) {
            if (playerCount == capacity)
                resizePlayers(capacity + 5);
            playerCount++;
        }
        return i;
    }

    private void ensurePrefetched(int x) {
        // 300 and 400 are the MMAPI states PREFETCHED and STARTED; such a player needs nothing.
        int state = players[x].getState();

        if (state != 300 && state != 400) {
            int i;
            int y;

            // Release the least used players until there is room for another prefetched one
            for (; prefetchedCount >= maxPrefetched || totalBytes > count;) {
                i = -1;
                y = 0x7fffffff;
                for (int j = 0; j < playerCount; j++)
                    if (x != j && players[j] != null) {
                        int k = players[j].getState();
                        // A player is a candidate when it is prefetched or started, or, while
                        // totalBytes is over the count budget, any loaded player; the one with the
                        // lowest use count in playCounts goes first, and slot x itself is never
                        // picked.
                        if ((k == 300 || k == 400 || totalBytes > count) && playCounts[j] < y) {
                            i = j;
                            y = playCounts[j];
                        }
                    }

                // No candidate left: the loop ends and x is not prefetched.
                if (i == -1)
                    return;
                // With dirty false the chosen player is closed and dropped.
                releasePlayer(i, dirty);
            }

            try {
                // A failed prefetch leaves the count unchanged.
                players[x].prefetch();
                prefetchedCount++;
            }
            catch (Exception exception) {
            }
        }
    }

    private void releasePlayer(int i, boolean flag) {
        // A prefetched or started player leaves the prefetch count.
        int j = players[i].getState();
        if (j == 300 || j == 400)
            prefetchedCount--;
        // Over the byte budget a player is always closed, never just deallocated.
        if (totalBytes > count)
            flag = false;
        if (flag) {
            try {
                players[i].stop();
                players[i].deallocate();
            }
            catch (Exception exception) {
            }
        } else {
            // Closed players are nulled so loadSound creates a new one next time.
            players[i].close();
            players[i] = null;
        }
        // Over budget the cached bytes go too, and totalBytes drops by their length.
        if (totalBytes > count)
            try {
                streams[i].reset();
                totalBytes -= streams[i].available();
                streams[i] = null;
            }
            catch (Exception exception1) {
            }
    }

    public void setStore(GameMidlet midlet) {
        applyStore(midlet);
    }

    private Image[] getMenuImages() {
        // Loaded once; a missing image leaves a null entry, which List.append and set accept as no
        // icon.
        if (blockImages == null) {
            blockImages = new Image[7];
            for (int i = 0; i < blockImages.length; i++)
                blockImages[i] = loadImage(6 + i);
        }
        return blockImages;
    }

    protected void initForms() {
        // startup runs first and blocks on the start menu; the commands and forms are built after
        // the answer.
        startup();
        createCommands();
        helpLabel = store.getLocalizedString(2);
        scoresLabel = store.getLocalizedString(19);
        aboutLabel = store.getLocalizedString(1);
        backLabel = store.getLocalizedString(9);
        title = store.getLocalizedString(40);
        buildSettingsForm();
        // Help text joined from strings 200, 199 and 198, skipping nulls, then put in helpForm by
        // showMessage.
        String s = store.getLocalizedString(200);
        String s1 = store.getLocalizedString(199);
        String s2 = store.getLocalizedString(198);
        if (s1 != null)
            s = s + s1;
        if (s2 != null)
            s = s + s2;
        showMessage(s);
        infoTitle = store.getLocalizedString(10);
        aboutForm = new Form(store.getLocalizedString(10));
        // The about text ends with the MIDlet-Version property of the application descriptor.
        appendText(aboutForm, store.getLocalizedString(42) + ((MIDlet) store).getAppProperty("MIDlet-Version") + "\n(2005/07/11 10:41h)");
        aboutForm.setCommandListener(this);
        aboutForm.addCommand(screenBackCommand);
    }

    public void buildSettingsForm() {
        // Reused as the quit question: commandAction retitles it with backLabel and puts string 40
        // back on cancel.
        settingsForm = new Form(store.getLocalizedString(40));
        settingsForm.append(store.getLocalizedString(41));
        settingsForm.addCommand(okCommand);
        settingsForm.addCommand(cancelCommand);
        settingsForm.setCommandListener(this);
    }

    public void createCommands() {
        // cancelCommand and screenBackCommand share label 12 but are separate objects, and
        // commandAction compares commands by identity.
        okCommand = new Command(store.getLocalizedString(35), Command.OK, 0);
        cancelCommand = new Command(store.getLocalizedString(12), Command.BACK, 0);
        screenBackCommand = new Command(store.getLocalizedString(12), Command.BACK, 0);
    }

    public void setMenuMode(int i) {
        // Only commands 1 and 8 relabel the main list's toggle command: string 9 for 1, string 0
        // for 8.
        if (i == 8 || i == 1) {
            if (mainList != null)
                mainList.removeCommand(toggleCommand);
            toggleCommand = new Command(store.getLocalizedString(i != 1 ? 0 : 9), Command.BACK, 0);
            if (mainList != null)
                mainList.addCommand(toggleCommand);
        }
        changeState(i);
    }

    public synchronized void showMainList() {
        // Read before the toggling below; isFullScreen returns false in this class.
        boolean fullScreen = isFullScreen();
        setFullScreenMode(false);
        mainList = new List(store.getLocalizedString(201), List.IMPLICIT);
        setFullScreenMode(true);
        Image aimage[] = getMenuImages();
        // First entry: string 0 once a game started, else 31 (13 when fullScreen).
        playerName = store.getLocalizedString(inputEnabled ? 0 : fullScreen ? 13 : 31);
        mainList.append(playerName, aimage[0]);
        if (fullScreen || inputEnabled)
            mainList.append(title, aimage[0]);
        Vector vector = getExtraItems();
        if (vector != null) {
            // Extra items come as triples of label, icon and flag bits: bit 1 shows an item before
            // a game starts, bit 2 after.
            int i = vector.size() / 3;
            for (int j = 0; j < i; j++) {
                int k = ((Integer) vector.elementAt(j * 3 + 2)).intValue();
                if (!inputEnabled && (k & 1) == 1 || inputEnabled && (k & 2) == 2)
                    mainList.append((String) vector.elementAt(j * 3), (Image) vector.elementAt(j * 3 + 1));
            }

        }
        // The fixed entries; commandAction matches them by label object.
        mainList.append(helpLabel, aimage[1]);
        mainList.append(scoresLabel, aimage[2]);
        mainList.append(aboutLabel, aimage[3]);
        mainList.append(infoTitle, aimage[1]);
        mainList.append(backLabel, aimage[4]);
        mainList.setCommandListener(this);
        if (exitCommand != null)
            mainList.addCommand(exitCommand);
    }

    public Vector getExtraItems() {
        return null;
    }

    Image loadImage(int i) {
        // Returns null instead of throwing when the image cannot be loaded.
        Image image = null;
        try {
            image = loadImageById(i);
        }
        catch (Exception exception) {
        }
        return image;
    }

    public void showSettings() {
        showScreen(settingsForm);
    }

    public void showInfo() {
        Form form = new Form(store.getLocalizedString(1));
        StringBuffer stringbuffer = new StringBuffer();
        // One line per store group: "1. name value".
        for (int i = 0; i < store.count; i++) {
            stringbuffer.append(i + 1);
            stringbuffer.append(". ");
            stringbuffer.append(store.groupNames[i]);
            stringbuffer.append(" ");
            stringbuffer.append(store.groupValues[i]);
            stringbuffer.append("\n");
        }

        form.append(stringbuffer.toString());
        form.addCommand(screenBackCommand);
        form.setCommandListener(this);
        showScreen(form);
    }

    public void showMessage(String s) {
        helpForm = new Form(store.getLocalizedString(2));
        appendText(helpForm, s);
        helpForm.setCommandListener(this);
        helpForm.addCommand(screenBackCommand);
    }

    void appendText(Form form, String s) {
        try {
            form.append(s);
        } catch (Exception ex) {
            // ignore
        }
    }

    public void displayMainList() {
        showScreen(mainList);
    }

    public void showCanvas() {
        showScreen(this);
    }

    public void refreshForm() {
        // Moves item 0 of helpForm out and back in before showing the form.
        Item object = helpForm.get(0);
        helpForm.delete(0);
        helpForm.append(object);
        showScreen(helpForm);
    }

    public void showHelp() {
        showScreen(aboutForm);
    }

    public void showOptions() {
        menuList = new List(store.getLocalizedString(19), List.IMPLICIT);
        // Rows are appended in option order; with vibration and the fourth option at -1, row i is
        // option i, which setOption relies on.
        if (effectsOption != -1)
            menuList.append(store.getLocalizedString(3), null);
        if (musicOption != -1)
            menuList.append(store.getLocalizedString(4), null);
        if (vibrationOption != -1)
            menuList.append(store.getLocalizedString(5), null);
        if (optionIndex4 != -1)
            menuList.append(store.getLocalizedString(6), null);
        if (optionLabels != null)
            for (int i = 0; i < optionLabels.length; i++)
                menuList.append(optionLabels[i], null);
        menuList.setCommandListener(this);
        menuList.addCommand(screenBackCommand);
        // Refreshes the row icons from the current states.
        applyOptions(optionStates);
        showScreen(menuList);
    }

    public void setOption(int i, boolean flag) {
        setOptionValue(i, flag);
        if (menuList != null) {
            String s = menuList.getString(i);
            // Icon 6 marks an option on, icon 5 off.
            menuList.set(i, s, getMenuImages()[flag ? 6 : 5]);
        }
    }

    public void handleItem(String item) {
        // no-op by default
    }

    public void commandAction(Command command, Displayable displayable) {
        // Start menu and alert answers are handled first.
        handleCommand(command, displayable);
        if (displayable == mainList)
            selectedItem = mainList.getString(mainList.getSelectedIndex());
        // Choosing the back entry, or the toggle command outside a game and the splash, asks the
        // quit question on settingsForm.
        if (displayable == mainList && selectedItem == backLabel || command == toggleCommand && !inputEnabled && appState != 7) {
            returnAppState = appState;
            selectedItem = backLabel;
            settingsForm.setTitle(backLabel);
            showScreen(settingsForm);
            return;
        }
        if (displayable == settingsForm && selectedItem == backLabel) {
            if (command == okCommand)
                quit();
            else {
                changeState(returnAppState);
                settingsForm.setTitle(store.getLocalizedString(40));
            }
            return;
        }
        // Back and cancel return to the remembered state on a separate thread.
        if (command == screenBackCommand || command == cancelCommand) {
            runAction(returnAppState);
            return;
        }
        // OK on settingsForm, not in the quit question, starts the game; OK anywhere else goes to
        // the main list.
        if (command == okCommand)
            if (displayable == settingsForm) {
                releaseResources();
                inputEnabled = true;
                runAction(2);
            } else {
                changeState(1);
            }
        if (displayable == menuList) {
            int i = menuList.getSelectedIndex();
            // Selecting an option row flips that option.
            if (command == List.SELECT_COMMAND) {
                setOption(i, !isOptionOn(i));
                return;
            }
        } else
            if (displayable == mainList) {
                String s = mainList.getString(mainList.getSelectedIndex());
                // Main list entries map to actions: the first starts the game, title opens
                // settings, others open forms, backLabel quits.
                if (s == playerName)
                    runAction(2);
                else if (s == title) {
                    returnAppState = 1;
                    showSettings();
                } else if (s == helpLabel)
                    runAction(4);
                else if (s == aboutLabel)
                    runAction(3);
                else if (s == infoTitle)
                    runAction(5);
                else if (s == scoresLabel)
                    runAction(6);
                else if (s == backLabel)
                    quit();
                else
                    handleItem(s);
            }
    }

    void runAction(final int i) {
        pendingAction = i;
        // Each thread keeps its own action, so a second command cannot take the first one's place.
        commandThread = new Thread(new Runnable() {
            public void run() {
                changeState(i);
            }
        });
        commandThread.start();
    }

    public void run() {
        // Threads from runAction run their own action, so this runs the game loop, from
        // startThread or from callSerially.
        if (Thread.currentThread() == commandThread)
            changeState(pendingAction);
        else
            runLoop();
    }

    public void assignStore(GameMidlet midlet) {
        setStore(midlet);
    }

    public void startStore(GameMidlet midlet)
            throws IOException {
        assignStore(midlet);
        setFrameRate(12);
    }

    public boolean isFullScreen() {
        return false;
    }

    public int measureWidth(int i, int j) {
        // Widest of strings i to j, with " " + string 388 added for 41 and the row number for 365.
        int k = 0;
        for (int l = i; l <= j; l++) {
            int itemWidth = measureText(getLocalizedString(l));
            if (i == 41)
                itemWidth += measureText(" " + getLocalizedString(388));
            else if (i == 365)
                itemWidth += measureText((l + 1) + " ");
            if (itemWidth > k)
                k = itemWidth;
        }

        // Round up to whole 16 pixel steps plus a margin of two steps
        int stepCount = k / 16;
        if (k % 16 != 0)
            stepCount++;
        // Pads to whole 16 pixel tiles plus two, at least 128: widest 70 gives 5 tiles, so 112,
        // raised to 128; widest 120 gives 8, so 160.
        return Math.max((stepCount + 2) * 16, 128);
    }


    public void setLayout(int layoutType) {
        // The same layout twice keeps the existing frame and its slide position.
        if (this.layoutType == layoutType) {
            return;
        }
        this.layoutType = layoutType;
        int rows = 0;
        int cols = 0;
        switch (layoutType) {
            case 1:
            case 2: {
                // Main and pause menus fit their widest item, strings 221 to 230, plus 32.
                menuWidth = this.measureWidth(221, 230) + 32;

                rows = 5;
                cols = menuWidth / 16;
                // Starts one pixel past the frame's width off the left edge; handleMenuKeys slides
                // it in to menuTargetX.
                menuX = -(menuWidth + 1);
                menuReady = false;
                break;
            }
            case 3: {
                // The level menu fits "n " plus the names of unlocked levels, strings 365 to 365 +
                // bestLevel.
                menuWidth = this.measureWidth(365, 365 + bestLevel);

                rows = 5;
                cols = menuWidth / 16;
                menuX = -(menuWidth + 1);
                menuReady = false;
                break;
            }
            case 4: {
                menuWidth = this.measureWidth(382, 385);

                rows = 5;
                cols = menuWidth / 16;
                menuX = -(menuWidth + 1);
                menuReady = false;
                break;
            }
            case 5: {
                // The confirmation fits string 41 plus " " and string 388, plus 16.
                menuWidth = this.measureWidth(41, 41) + 16;

                rows = 5;
                cols = menuWidth / 16;
                menuX = -(menuWidth + 1);
                menuReady = false;
                break;
            }
            case 0: {
                // full-screen frame
                rows = (screenHeight) / 16;
                cols = (screenWidth) / 16;
                menuWidth = cols * 16;
                menuX = 0;
                break;
            }
            default:
                break;
        }

        // A frame of 16 pixel tiles cut from digitImage.
        this.frame = new TiledLayer(cols, rows, digitImage, 16, 16);

        // Pop-up frames sit at y 84; the full-screen frame at 0.
        this.frame.setOffset(menuX, layoutType != 0 ? 84 : 0);

        // A frame that fits with 5 pixels to spare stops at x 5; a wider one is centred, e.g. 176
        // wide on 176 stops at 0.
        if (this.frame.getPixelWidth() + 0x05 < screenWidth) {
            menuTargetX = 0x05;
        } else {
            menuTargetX = ((screenWidth) - this.frame.getPixelWidth()) / 0x02;
        }

        // corner, edge and fill tiles of the frame
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                if (y == 0) {
                    this.frame.setCell(x, y, x == 0 ? 0x03 : x == cols - 0x01 ? 0x04 : 0x05);
                } else {
                    if (y == rows - 0x01) {
                        this.frame.setCell(x, y, x == 0 ? 0x01 : x == cols - 0x01 ? 0x02 : 0x07);
                    } else {
                        this.frame.setCell(x, y, x == 0 ? 0x08 : x == cols - 0x01 ? 0x06 : 0x09);
                    }
                }
            }
        }
    }

    /**
     * menuType must be 0 to 5; for any other value menuItems stays null and paintMenu and
     * handleMenuKeys index into it.
     */
    public void openMenu(int menuType) {
        // Menus run in screen state 0.
        this.setState(0);
        // Item 12 returns to this menu.
        this.lastMenuType = this.menuType;
        this.menuType = menuType;

        int offset = 0;
        menuItems = null;
        menuIndex = 0;

        // Menu 1 differs from menu 0 only by item 228 first, which handleMenuKeys answers by
        // returning to returnState.
        if (menuType == 1 || menuType == 0) // main menu or pause menu
        {
            menuTitle = this.getLocalizedString(394);
            this.setLayout(1);

            if (menuType == 1) {
                offset++;
            }

            menuItems = new int[10 + offset];
            if (menuType == 1) {
                menuItems[0] = 228;
            }
            menuItems[0 + offset] = 222;
            menuItems[1 + offset] = 223;
            menuItems[2 + offset] = 221;
            menuItems[3 + offset] = 229;
            menuItems[4 + offset] = 225;
            menuItems[5 + offset] = 224;
            menuItems[6 + offset] = 230;
            menuItems[7 + offset] = 226;
            menuItems[8 + offset] = 10;
            menuItems[9 + offset] = 227;

        } else if (menuType == 2) {
            menuTitle = this.getLocalizedString(395);
            this.setLayout(2);

            // Options menu: effects, music, reset (393) and back (12).
            menuItems = new int[2 + 1 + 1];
            offset = 0;

            menuItems[offset++] = 3;
            menuItems[offset++] = 4;
            menuItems[offset++] = 393;
            menuItems[offset++] = 12;

        } else if (menuType == 3) {
            menuTitle = this.getLocalizedString(396);
            this.setLayout(3);

            int levelsAvailable = bestLevel + 1;

            // One row per unlocked level plus back: bestLevel 2 gives 365, 366, 367, 12.
            menuItems = new int[levelsAvailable + 1];

            for (int i = 0; i < levelsAvailable; i++) {
                menuItems[i] = 365 + i;
            }

            menuItems[1 + levelsAvailable - 1] = 12;
        } else if (menuType == 4) {
            menuTitle = this.getLocalizedString(397);
            this.setLayout(4);

            menuItems = new int[5];
            menuItems[0] = 382;
            menuItems[1] = 383;
            menuItems[2] = 384;
            menuItems[3] = 385;
            menuItems[4] = 12;
        } else if (menuType == 5) {
            menuTitle = null;
            // In menu 5 answerYes holds the yes/no answer. It starts false, so confirming without
            // toggling first returns to the previous menu.
            this.answerYes = false;
            this.setLayout(5);
            menuItems = new int[1];
            menuItems[0] = 41;
        }

        // The frame slides in again.
        menuReady = false;
    }

    public void paintMenu(Graphics g) {
        this.frame.paint(g);

        int xOffset = 0;

        // A title pushes the rest 12 pixels down.
        if (menuTitle != null) {
            this.drawGlyphs(g, menuTitle, menuX + menuWidth / 2, 100, 1);
            xOffset = 12;
        }

        // The 6x6 clip shows one slice of arrowStrip. Drawing the image 12 px left of the clip
        // picks which slice shows. The lower arrow uses an 18 px shift.
        g.setClip(menuX + menuWidth / 2 - 0x03, 111 + xOffset, 0x06, 0x06);
        g.drawImage((this.arrowStrip), menuX + menuWidth / 2 - 0x03 - 0x0c, 111 + xOffset, 0);

        // Option rows show their name, ": " and string 7 or 8 for on or off.
        if (menuItems[menuIndex] == 3) {
            this.drawGlyphs(g, this.getLocalizedString(3) + ": " + this.getLocalizedString(this.store.effectsOn ? 0x07 : 0x08), menuX + menuWidth / 2, 118 + xOffset, 1);
        } else if (menuItems[menuIndex] == 4) {
            this.drawGlyphs(g, this.getLocalizedString(4) + ": " + this.getLocalizedString(this.store.musicOn ? 0x07 : 0x08), menuX + menuWidth / 2, 118 + xOffset, 1);
        } else if (menuItems[menuIndex] == 5) {
            this.drawGlyphs(g, this.getLocalizedString(5) + ": " + this.getLocalizedString(this.store.vibrationOn ? 0x07 : 0x08), menuX + menuWidth / 2, 118 + xOffset, 1);
        } else if (menuItems[menuIndex] == 41) {
            // The question with its answer fits on one line within the screen width less 32;
            // otherwise it takes two lines.
            if (this.measureText(this.getLocalizedString(41) + " " + this.getLocalizedString(this.answerYes ? 388 : 389)) < screenWidth - 32) {
                this.drawGlyphs(g, this.getLocalizedString(41) + " " + this.getLocalizedString(this.answerYes ? 388 : 389), menuX + menuWidth / 2, 118 + xOffset, 1);
            } else {
                this.drawGlyphs(g, this.getLocalizedString(41), menuX + menuWidth / 2, 112 + xOffset, 1);
                xOffset += 12;
                this.drawGlyphs(g, this.getLocalizedString(this.answerYes ? 388 : 389), menuX + menuWidth / 2, 112 + xOffset, 1);
                // After two lines the lower arrow moves to 137.
                xOffset = 6;
            }
        } else if (menuType == 3) {
            if (menuIndex == menuItems.length - 1) {
                this.drawGlyphs(g, this.getLocalizedString(menuItems[menuIndex]), menuX + menuWidth / 2, 118 + xOffset, 1);
            } else {
                this.drawGlyphs(g, (menuIndex + 1) + " " + this.getLocalizedString(menuItems[menuIndex]), menuX + menuWidth / 2, 118 + xOffset, 1);
            }
        } else {
            this.drawGlyphs(g, this.getLocalizedString(menuItems[menuIndex]), menuX + menuWidth / 2, 118 + xOffset, 1);
        }

        g.setClip(menuX + menuWidth / 2 - 0x03, 131 + xOffset, 0x06, 0x06);
        // An 18 pixel shift picks the lower arrow's slice.
        g.drawImage((this.arrowStrip), menuX + menuWidth / 2 - 0x03 - 18, 131 + xOffset, 0);
    }

    public void handleMenuKeys() {
        // Polls the keys once for this frame.
        long inputState = this.readKeys();
        // Negative values hide the loading bar painted by paintBoard.
        loadStepCount = -1;
        loadStep = -1;
        // After the intro, music 160 is replaced by 161 looped the first time the menu runs,
        // unless the canvas is hidden.
        if (this.getPlayingSound() == 160) {
            if (this.introShown) {
                if (!canvasHidden) {
                    this.playSound(0, 161, -1, false);
                }
            }
        }
        // Cleared so the switch happens once.
        this.introShown = false;
        bonusReady = false;
        // Navigation is ignored until the slide-in finishes and while panelState is not -1.
        if (panelState == -1 && menuReady) {
            // next item
            if ((inputState & 0x80000L) != 0 || (inputState & 0x20000L) != 0 || (inputState & 0x100L) != 0 || (inputState & 0x40L) != 0) {
                // keyReleased allows one step per press; keyReleased re-arms it when a key goes
                // up.
                if (this.keyReleased) {
                    this.keyReleased = false;

                    // Down keys: 0x80000 (-2), 0x20000 (-4), 0x100 ('8') and 0x40 ('6').
                    menuIndex++;

                    if (menuType == 5) {
                        // The confirmation has one row, which wraps to 0; each move flips the
                        // answer.
                        this.answerYes = !this.answerYes;
                    }

                    if (!canvasHidden) {
                        // Restarts music 161 unless in the intro or one of 161, 166, 167 or 168 is
                        // playing.
                        if (screenState != 7) {
                            if (this.getPlayingSound() != 161
                                    && this.getPlayingSound() != 166
                                    && this.getPlayingSound() != 167
                                    && this.getPlayingSound() != 168) {
                                this.playSound(0, 161, -1, false);
                            }
                        }
                    }

                    // Click 181 for every move.
                    this.playSound(1, 181, 1, false);
                }
            }

            // previous item
            if ((inputState & 0x40000L) != 0 || (inputState & 0x10000L) != 0 || (inputState & 4L) != 0 || (inputState & 0x10L) != 0) {
                if (this.keyReleased) {
                    this.keyReleased = false;
                    menuIndex--;

                    if (menuType == 5) {
                        this.answerYes = !this.answerYes;
                    }

                    if (!canvasHidden) {
                        if (screenState != 7) {
                            if (this.getPlayingSound() != 161
                                    && this.getPlayingSound() != 166
                                    && this.getPlayingSound() != 167
                                    && this.getPlayingSound() != 168) {
                                this.playSound(0, 161, -1, false);
                            }
                        }
                    }

                    this.playSound(1, 181, 1, false);
                }
            }
        }

        // wrap the selection around
        if (menuIndex < 0) {
            // Wraps both ways: with 10 items, -1 becomes 9 and 10 becomes 0.
            menuIndex = (byte) (menuItems.length - 1);
        } else if (menuIndex >= menuItems.length) {
            menuIndex = 0;
        }

        if (!menuReady) {
            if (menuX < menuTargetX) {
                // 15 pixels a frame: from -129 to 5 takes 9 frames, the last one clamped.
                menuX += 15;
                if (menuX > menuTargetX) {
                    menuX = menuTargetX;
                }

                this.frame.setOffset(menuX, 84);
            }

            menuReady = menuX == menuTargetX;

            // The backdrop slides 8 pixels a frame up to 160, and the menu counts as ready only
            // when both stopped.
            if (this.backdropX < 160) {
                this.backdropX += 0x08;
                if (this.backdropX < 160) {
                    menuReady = false;
                }
            }
        }

        if (panelState == -1) {
            // Select keys: 0x100000 (-5), 0x20 ('5') and 0x8000 (-6).
            if ((inputState & 0x100000L) != 0 || (inputState & 0x20L) != 0 || (inputState & 0x8000L) != 0) {
                if (this.keyReleased) {
                    this.keyReleased = false;

                    // Click 182 for every select.
                    this.playSound(1, 182, 1, false);

                    // A select before the slide ends completes it instead of choosing.
                    if (menuReady) {
                        if (menuType == 0 || menuType == 1) {
                            switch (menuItems[menuIndex]) {
                                case 222: {

                                    // Level choice goes through the level menu; pendingItem 222
                                    // lets the confirmation start it.
                                    this.pendingItem = menuItems[menuIndex];
                                    this.openMenu(3);
                                    break;
                                }
                                case 230: {

                                    this.showList(0);
                                    // Scores of group 0 on the list screen.
                                    this.setState(9);
                                    break;
                                }
                                case 10: {

                                    this.setLayout(0);

                                    // About text: string 201, a break, string 42, the version and
                                    // the date string, wrapped to 145 pixels.
                                    this.wrapText(this.getLocalizedString(201) + "\\" + this.getLocalizedString(42) + " " + ((MIDlet) this.store).getAppProperty("MIDlet-Version") + "\n" + "(2005/07/11 10:41h)", 145, entries);
                                    this.setState(5);
                                    scroll = 0;
                                    break;
                                }
                                case 223: {

                                    // During a game, starting another asks first.
                                    if (this.menuType == 1) {
                                        this.pendingItem = menuItems[menuIndex];
                                        this.openMenu(5);
                                        break;
                                    }
                                    // Mode 2 with the panel dropping from -8; restoreIndex 3 is
                                    // the round.
                                    this.gameType = 0x02;
                                    this.savedGameType = this.gameType;

                                    this.panelY = -8;
                                    this.panelState = 0;
                                    this.restoreIndex = 3;
                                    gameStarted = true;
                                    break;
                                }
                                case 221: {

                                    if (this.menuType == 1) {
                                        this.pendingItem = menuItems[menuIndex];
                                        this.openMenu(5);
                                        break;
                                    }
                                    this.gameType = 0x00;
                                    this.savedGameType = this.gameType;

                                    this.panelY = -8;
                                    this.panelState = 0;
                                    this.restoreIndex = 3;
                                    gameStarted = true;
                                    break;
                                }
                                case 224: {

                                    // The scenario menu, with restoreIndex 0.
                                    this.restoreIndex = 0;
                                    this.openMenu(4);
                                    break;
                                }
                                case 225: {

                                    // Info pages, returning to this state.
                                    this.beginTurn();
                                    break;
                                }
                                case 226: {

                                    this.setLayout(0);
                                    this.wrapText(this.getLocalizedString(200) + "\\" + this.getLocalizedString(199), 145, entries);
                                    setState(5);
                                    scroll = 0;
                                    break;
                                }
                                case 227: {

                                    this.pendingItem = menuItems[menuIndex];
                                    this.openMenu(5);
                                    break;
                                }
                                case 229: {

                                    this.openMenu(2);
                                    break;
                                }
                                case 228: {

                                    // Resuming from a scenario with a saved round restores the
                                    // mode and script and parks the panel mid-screen.
                                    if ((this.gameType == 0x03) && (this.returnState == 0x01)) {
                                        this.gameType = this.savedGameType;
                                        this.scriptId = this.previousOption;
                                        this.panelY = (screenHeight / 2) - 32 - 8;
                                        this.panelState = 0x02;
                                    } else if ((gameType == 0x03)) {
                                        gameType = this.savedGameType;
                                    }
                                    gameType = this.savedGameType;
                                    // Resumes the state saved in returnState by
                                    // handleCommand(8).
                                    this.setState(this.returnState);
                                    break;
                                }
                                default:
                                    break;
                            }
                        } else if (menuType == 2) {
                            switch (menuItems[menuIndex]) {
                                case 393: {

                                    this.pendingItem = menuItems[menuIndex];
                                    this.openMenu(5);
                                    break;
                                }
                                case 3: {


                                    // Row 0 is option 0 (effects) and row 1 option 1 (music), so
                                    // the row index is the option index.
                                    this.setOption(menuIndex, !this.store.effectsOn);
                                    this.stopAllSounds();
                                    // Each change is stored at once.
                                    this.saveOptions();

                                    break;
                                }
                                case 4: {

                                    this.setOption(menuIndex, !this.store.musicOn);
                                    this.stopAllSounds();
                                    // Turning music on starts tune 161.
                                    if (this.store.musicOn) {
                                        this.playSound(0, 161, -1, false);
                                    }

                                    this.saveOptions();
                                    break;
                                }
                                case 5: {

                                    this.setOption(menuIndex, !this.store.vibrationOn);
                                    this.saveOptions();
                                    break;
                                }
                                case 12: {

                                    this.openMenu(this.lastMenuType);
                                    break;
                                }
                                default:
                                    break;
                            }
                        } else if (menuType == 4) {
                            // Items 382 to 385 map to scriptId 11 to 14. The earlier value is
                            // kept so resuming can restore it.
                            if (menuItems[menuIndex] >= 382 && menuItems[menuIndex] <= 385) {
                                this.panelY = -8;
                                this.panelState = 0;
                                this.previousOption = this.scriptId;
                                this.gameType = 0x03;
                                this.scriptId = menuItems[menuIndex] - 382 + 11;
                            } else if (menuItems[menuIndex] == 12) {
                                this.openMenu(this.lastMenuType);
                            }
                        } else if (menuType == 3) {
                            if (menuItems[menuIndex] != 12) {
                                // selectedLevel is the 0-based row. setState(2) later shows stage
                                // puzzleLevel - 1.
                                selectedLevel = menuIndex;
                                if (gameStarted) {
                                    this.openMenu(5);
                                } else {
                                    this.panelY = -8;
                                    this.panelState = 0;
                                    this.gameType = 1;
                                    this.savedGameType = gameType;
                                    this.restoreIndex = 2;
                                    this.puzzleLevel = selectedLevel;
                                    gameStarted = true;
                                }
                            } else if (menuItems[menuIndex] == 12) {
                                // Back from levels goes to the pause menu during a game, else the
                                // main menu.
                                this.openMenu(gameStarted ? 1 : 0);
                            }
                        } else if (menuType == 5) {
                            // answerYes is the answer given in the confirmation menu; false returns
                            // to the pause or main menu.
                            if (this.answerYes) {
                                // Confirmed starts repeat what the menu items do outside a game.
                                if (pendingItem == 221) {
                                    this.gameType = 0x00;
                                    this.savedGameType = this.gameType;
                                    this.panelY = -8;
                                    this.panelState = 0;
                                    this.restoreIndex = 3;
                                    gameStarted = true;
                                } else if (pendingItem == 223) {
                                    this.gameType = 0x02;
                                    this.savedGameType = this.gameType;
                                    this.panelY = -8;
                                    this.panelState = 0;
                                    this.restoreIndex = 3;
                                    gameStarted = true;
                                } else if (pendingItem == 222) {
                                    this.panelY = -8;
                                    this.panelState = 0;
                                    this.gameType = 1;
                                    this.savedGameType = gameType;
                                    this.restoreIndex = 2;
                                    this.puzzleLevel = selectedLevel;
                                    gameStarted = true;
                                } else if (pendingItem == 393) {
                                    // Clears progress and options, then shows the main menu.
                                    this.resetScores();
                                    this.saveOptions();
                                    this.openMenu(0);
                                } else if (this.pendingItem == 227) {
                                    // Quitting drops the score and stops the sound first.
                                    this.score = 0;
                                    if (this.getPlayingSound() != -1) {
                                        this.stopAllSounds();
                                    }
                                    quit();
                                }
                            } else {
                                this.openMenu(gameStarted ? 1 : 0);
                            }
                        }
                    } else {
                        // Skips the slide: menu and backdrop jump to their end positions.
                        menuReady = true;
                        menuX = menuTargetX;

                        this.frame.setOffset(menuX, 84);
                        this.backdropX = 160;
                    }
                }
            }
        }
    }

    public void setState(int state) {
        // True while setState runs.
        this.stateChanging = true;
        // Precedence makes this (first-entry check && state 2) || state 1, so entering state 1
        // always sets panelState to 1, while state 2 sets it only from the menu state with
        // panelState at -1.
        if ((panelState == -1 && this.screenState == 0x00) && state == 0x02 || state == 0x01) {
            this.panelState = 1;
        }
        this.screenState = state;
        // Assets load once, on the first entry into state 1, 2 or 3. busy stays true for the whole
        // load so handleKeyEvent drops the 0x4000 bit meanwhile. Every tick() during loading
        // increments loadStep, so loadStep counts loading steps against loadStepCount.
        if ((this.screenState == 1 || this.screenState == 2 || this.screenState == 3) && !assetsLoaded) {
            this.loadStep = 0;
            this.loadStepCount = 19;
            this.busy = true;
            this.resetState();
            this.collectGarbage();
            this.loadSprites();
            this.busy = false;
            this.assetsLoaded = true;
        }

        // State 2 shows stage puzzleLevel - 1; state 1 shows scriptId.
        if (this.screenState == 2) {
            this.panelState = 2;
            this.menuStep = 0;
            this.showStage(false, this.puzzleLevel - 1);
        }
        if (this.screenState == 1) {
            this.panelState = 2;
            this.menuStep = 0;
            this.showStage(false, this.scriptId);
        }

        // Entering the menu state resets the row and rebuilds the frame for menus 0 to 3 when
        // needed; menus 4 and 5 keep theirs.
        if (this.screenState == 0x00) {
            this.menuIndex = 0;

            if ((menuType == 0 || menuType == 1) && layoutType != 1) {
                this.setLayout(1);
            } else if (menuType == 2 && layoutType != 2) {
                this.setLayout(2);
            } else if (menuType == 3 && layoutType != 3) {
                this.setLayout(3);
            }
        }


        // Text, info, result and list screens use the full-screen frame.
        if (((this.screenState == 0x06) || (this.screenState == 0x05) || (this.screenState == 0x08) || (this.screenState == 0x09)) && layoutType != 0) {
            this.setLayout(0);
        }
        this.stateChanging = false;
    }

    public void handleKeyEvent(long inputState) {
        if ((inputState & 0x4000L) != 0) {
            // While assets load, 0x4000 presses are ignored entirely.
            if (this.busy) // ignore while assets are loading
            {
                return;
            }
        }

        // Any 0x4000 press clears panelState to -1. Coming from 0, it first resets the border to
        // half the screen height minus 8 and resets the cursor.
        if ((inputState & 0x4000L) != 0) {
            if (panelState == 0) {
                this.panelY = (screenHeight / 2) - 8;

                // Puts the menu back on row 0.
                resetCursor();
            }

            this.panelState = -1;
        }

        // The bonus flag is raised only with gameType 1, puzzleLevel 11 or more, and state 2.
        // Otherwise input goes to the pause command or to processFrame, and only while autoPlay is
        // set and the state is not 7.
        if (this.gameType == 0x01 && this.puzzleLevel >= 11 && (inputState & 0x4000L) > 0 && this.screenState == 0x02) {
            this.bonusReady = true;
        } else if ((this.getState() == 0x02) && this.autoPlay && this.screenState != 7 && ((inputState & 0x4000L) > 0 || (inputState & 0x2000L) > 0)) {
            handleCommand(0x08);
        } else if (this.autoPlay && this.screenState != 7) {
            this.onKeyEvent(inputState);
        }
    }

    public void handleCommand(int id) {
        int current = this.getState();
        // The next round frame is drawn with the pause overlay.
        this.paused = true;
        // Command 8 outside states 1, 2, 3, 5, 6, 8 and 9 (the menu and the intro) just restarts
        // the game canvas.
        if (!(this.screenState == 0x03 || this.screenState == 0x02 || this.screenState == 0x06 || this.screenState == 0x09 || this.screenState == 0x01 || this.screenState == 0x05 || this.screenState == 0x08) && id == 0x08) {
            this.setMenuMode(0x02);
            return;
        }

        // Commands 1, 8 and 3 switch the inner screen, then go out as command 2 so the game canvas
        // keeps running.
        if (id == 0x01 || id == 0x08 || id == 0x03) {
            if (current != id) {
                // Command 1 opens the main menu; from the splash the intro plays first and no game
                // mode is chosen.
                if (id == 0x01) {

                    this.openMenu(0);

                    if (current == 0x07) {
                        this.setState(0x07);
                    }
                    gameType = -1;
                } else if (id == 0x08) {


                    // Only states 2 and 3 reach here as play; a tutorial script during a game
                    // returns to itself, or to the round if no tutorial was shown.
                    if (this.screenState != 0x00 && this.screenState != 0x06 && this.screenState != 0x05 && this.screenState != 0x01 && this.screenState != 0x08 && this.screenState != 0x09) {
                        this.returnState = this.screenState;
                    } else if (this.gameStarted) {
                        if (screenState == 1) {
                            if (this.tutorialShown) {
                                this.returnState = this.screenState;
                            } else {
                                this.returnState = 0x03;
                            }
                        }
                    }
                    this.openMenu(gameStarted ? 1 : 0);
                } else if (id == 0x03) {
                    // Command 3 shows the scores of the current mode.
                    this.showList(gameType);
                    this.setState(0x09);
                }
            }
            id = 0x02;
        }

        this.setMenuMode(id);
    }

    public void onEvent(int id) {
        // Handles the four typed sequences: restart, drop the panel in puzzle rounds, unlock ten
        // levels and save, or queue action 1 with argument 1.
        if (id == 0) {
            this.restartGame();
        }
        if (id == 1) {
            if (gameType == 1 && this.screenState == 3) {
                this.panelState = 0;
            }
        }
        if (id == 2) {
            this.bestLevel = 10;
            this.levelIndex = 10;
            this.saveSettings();
        }
        if (id == 3) {
            this.showEffect(1, 1);
        }
    }

    public void tick() {
        // Every loading step advances the bar by one; loadImages, loadSprites and loadBoard call
        // it after each load.
        this.loadStep++;
        long time = 0;
        if (this.screenState == 7) {
            time = System.currentTimeMillis();
            // During the intro the title keeps moving by the real time since the last tick.
            this.updateIntro(time
                    - this.sessionStart, false);
        }
        this.flushFrame();

        if (this.screenState == 7) {
            this.sessionStart = time;
        }
    }

    public void initGame() throws IOException {
        // A code with no key bit: the digit buffer is cleared and no game bit is set.
        this.keyPressed(1048576);
        this.keyReleased(1048576);

        this.pointerPressed(-50, -50);
        this.pointerReleased(-50, -50);
        
        // initTime ends up as the time this method took.
        long startingAt = System.currentTimeMillis();

        autoPlay = false;
        destroyed = false;
        busy = false;
        introShown = true;

        // Intro tune 160, endless, released after it stops; handleMenuKeys replaces it with 161.
        this.playSound(-1, 160, -1, true);
        actors = new Vector();
        effects = new Vector();
        actions = new Vector();
        entries = new Vector();
        alerts = new Vector();

        blink = false;
        // dropLevel 0 until a game sets it.
        this.setSpeed(0);
        this.loadResources();
        this.loadImages();



        this.characterSprite = AnimatedSprite.load(this, 134);
        this.columns = new AnimatedSprite[3];
        for (int i = 0; i < 3; i++) {
            this.columns[i] = AnimatedSprite.load(this, 136 + i);
        }
        loadSettings();

        // Title at y 69 and effect strip at y 109, which updateIntro slides up to 1 and 41.
        titleY = 69;

        effectY = 109;

        // -1 hides the title and effect strips until updateIntro starts them.
        introStage = -1;
        introFrame = -1;

        multiplier = 0;

        // The backdrop starts mid-screen; handleMenuKeys slides it to 160.
        backdropX = screenWidth / 2;

        titleSpeed = 0;
        layoutType = -1;
        // -1 hides the loading bar.
        loadStep = -1;
        keyReleased = true;
        this.store.initCache(50, 25);

        // Glyph and digit alphabets: a character's index in these strings picks its cell in the
        // font images.
        glyphChars = this.getLocalizedString(386);
        digitChars = this.getLocalizedString(377);

        // One 8-bit row mask per colour (5) and visible row (12) for matchShapeTemplates.
        this.patternMask = new byte[5][12];

        // One byte per grid row for scanForMatches: matched columns and junk to clear.
        this.keyBuffer = new byte[15];
        this.flashMasks = new byte[15];

        initTime = System.currentTimeMillis() - startingAt;
    }

    public void loadResources() {
        try {
            // Per-glyph trim: drawGlyphs and measureText narrow each 7 pixel cell by this byte.
            dataBytes = GameMidlet.readBytes(132);
            letterImage = loadImage(24);

            cursorSprite = new AnimatedSprite(loadImage(31), 8, 8);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void loadImages() {
        try {
            effectSheet = this.loadImage(54);

            // Each load is followed by tick() so loadStep advances one loading step.
            this.tick();


            bgImage = this.loadImage(55);
            this.tick();

            this.animSheet = loadImage(56);

            this.tick();

            this.cursorImage = loadImage(57);

            this.tick();
            try {
                this.backdropImage = loadImageById(58);
            } catch (IOException e) {
                e.printStackTrace();
            }

            this.tick();

            // The frame tiles for setLayout.
            this.digitImage = loadImage(25);

            this.tick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    Image letterImage;
    Image barImage;
    public Image overlayImage;
    Image arrowStrip;

    TiledLayer frame;
    Image bgImage;
    Image backdropImage;
    Vector actions;
    Vector entries;
    Vector alerts;

    AnimatedSprite[] columns;
    Image effectSheet;
    Image animSheet;
    Image buttonImages;
    int playerIndex;
    byte[] dataBytes;
    String menuTitle;
    String glyphChars;
    String digitChars;

    public void loadSprites() {
        // Frame images 39 to 42, one loading step each.
        try {
            this.collectGarbage();
            this.frameImages = new Image[4];
            for (int i = 0; i < 4; i++) {
                this.frameImages[i] = loadImage(39 + i);

                this.tick();
            }

            this.buttonImages = loadImage(44);

            this.arrowIcon = this.loadImage(65);

            this.tick();
            this.iconsImage = loadImage(60);

            this.tick();
            this.collectGarbage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        collectGarbage();
    }
    protected long sessionStart;
    byte bestLevel;
    Image iconsImage;
    byte[][] patternMask;
    byte[] keyBuffer;
    byte[] flashMasks;
    boolean introShown = false;
    long frameStart;
    protected int clearCount;
    protected int blinkTimer;
    protected int tileOffset;
    protected int tileCount;
    protected int returnState;
    protected int screenState;
    protected int levelIndex;
    protected int puzzleLevel;
    protected int selectedLevel;
    protected int[] menuItems;
    protected int menuType;
    protected int lastMenuType;
    protected int menuX;
    protected int menuTargetX;
    protected int menuWidth;
    protected int layoutType;
    protected int pendingItem;
    protected int scroll;
    protected int reactionPose;
    protected int menuCount;
    protected int menuStep;
    protected int scriptId;
    protected int previousOption;
    protected int panelY;
    protected int panelState;
    protected int restoreIndex;
    protected int loadStep;
    protected int titleY;
    protected int introStage;
    protected int introFrame;
    protected int multiplier;
    protected int backdropX;
    protected int titleSpeed;
    protected int endFrame;
    protected boolean keyReleased;
    public static int gameType;
    public static int savedGameType;
    protected boolean stateChanging;
    protected boolean bonusReady;
    protected boolean menuReady;
    protected boolean blink;
    protected boolean gameStarted;
    protected boolean tutorialShown;
    protected boolean autoPlay;
    protected boolean destroyed;
    protected boolean assetsLoaded;
    protected boolean busy;
    protected boolean active = true;


    public boolean enabled;
    static boolean back;
    long elapsedTime;
    int counter;
    protected static final int[] cellSizes = {
            32, 32, 24
    };
    TiledLayer mainGrid;
    TiledLayer[] boardLayers;
    TiledLayer hintGrid;
    TiledLayer[] columnMeters;
    Image tileSheet;
    Image iconImage2;
    Image cardImage;
    Image keypadImage;
    Image digitSheet;
    Image numberImage;
    Image stageImage;
    AnimatedSprite keypadSprite;
    AnimatedSprite orbit;
    AnimatedSprite blockSprite;
    AnimatedSprite alertSprite;
    AnimatedSprite gridSprite;
    AnimatedSprite blockSprite2;
    AnimatedSprite characterSprite;
    AnimatedSprite boardSprite;
    AnimatedSprite comboSprite;
    AnimatedSprite overlaySprite;
    AnimatedSprite cursor;
    AnimatedSprite endSprite;
    String currentMessage;
    byte[][] grid;
    byte[][] handSpecs;
    byte[] handMarks;
    byte[] currentPiece;
    byte[] difficultyScale;
    byte[] menuTileData;
    byte[] actionQueue;
    byte[] actionArgs;
    byte actionPos;
    byte actionCursor;
    byte actionRemaining;
    byte selectedClue;
    short[] columnDelays;
    protected int energy;
    protected int highlightTile;
    protected int orbitGroup;
    protected int effectGroup;
    protected int blastGroup;
    protected int[] clearQueue;
    protected int clearIndex;
    protected int specialTile;
    protected int[] handSizes;
    protected int[] meterTiles;
    protected int[] colorTiles;
    protected int comboRow;
    protected int comboIdx;
    protected int lastDirection = -1;
    protected int comboCount;
    protected int lastCombo;
    protected int lockCount;
    protected int dropLevel;
    protected int mode;
    protected int lastFrame;
    protected int tickInterval;
    protected int hazardState;
    protected int focusIndex;
    protected int labelId;
    protected int[] menuData;
    protected int boxTop;
    protected int textAreaHeight;
    protected int[] columnPos;
    protected int[] optionDrawX;
    protected int[] idleModes;
    protected int[] actorActionAnim;
    protected int finishDelay;
    protected int bannerDirection;
    protected int[] scrollOffsets;
    protected int idleTimer;
    protected int optionIndex;
    protected int[][] layout;
    protected long actionStartTime;
    protected long celebrationTime;
    protected long slowdownStart;
    protected long focusDelay;
    protected long focusDuration;
    protected long collapseStart;
    protected long lastTickTime;
    protected boolean pieceLanded;
    protected boolean matched;
    protected boolean boardFull;
    protected boolean clearingRow;
    protected boolean clearPending;
    protected boolean aligned;
    protected boolean reversed;
    protected boolean finishing;
    protected boolean hasPrevious;
    protected boolean redrawNeeded;
    protected boolean blinkOn;
    protected boolean basePoseShown;
    protected boolean reactionPending;
    protected boolean optionsOpen;
    protected boolean exitOnFull;

    public void collectGarbage() {
        // Asks for collection and gives it 125 ms before loading more.
        System.gc();
        try {
            Thread.sleep(125L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public void loadBoard() {
        try {
            collectGarbage();
            tick();
            digitSheet = loadImage(29);
            tick();
            numberImage = loadImage(35);
            tick();
            tileSheet = loadImage(16);
            tick();
            collectGarbage();
            // The board: 7 columns by 15 rows of 16 pixel tiles from tileSheet.
            mainGrid = new TiledLayer(7, 15, tileSheet, 16, 16);
            mainGrid.resetAnimations(8);
            // Animated tile handles: the highlight, the gray block 6 and five colour flashes;
            // updateRound and handleKey step them.
            highlightTile = mainGrid.addAnimatedTile(14);
            specialTile = mainGrid.addAnimatedTile(6);
            colorTiles = new int[5];
            for (int i = 1; i < 6; i++) {
                colorTiles[i - 1] = mainGrid.addAnimatedTile(i);
            }
            // A grid already in play is redrawn onto the new layer.
            if (grid != null) {
                renderGrid(false);
            }
            boardLayers = new TiledLayer[3];
            handSizes = new int[3];
            for (int i = 0; i < boardLayers.length; i++) {
                // Three 1 by 3 previews; gray blocks (6) use each preview's animated handle.
                boardLayers[i] = new TiledLayer(1, 3, tileSheet, 16, 16);
                boardLayers[i].resetAnimations(1);
                handSizes[i] = boardLayers[i].addAnimatedTile(6);
                if (handSpecs != null && handSpecs[i] != null) {
                    for (int j = 0; j < 3; j++) {
                        boardLayers[i].setCell(0, j, (handSpecs[i][j] == 6) ? handSizes[i] : handSpecs[i][j]);
                    }
                }
            }
            collectGarbage();
            columnMeters = new TiledLayer[7];
            meterTiles = new int[7];
            for (int i = 0; i < 7; i++) {
                // One 1 by 15 layer per column; collectColumns fills them and paintRound drops
                // them during a collapse.
                columnMeters[i] = new TiledLayer(1, 15, tileSheet, 16, 16);
                columnMeters[i].resetAnimations(1);
                meterTiles[i] = columnMeters[i].addAnimatedTile(6);
            }
            tick();
            iconImage = loadImage(17);
            tick();
            iconImage2 = loadImage(69);
            tick();
            arrowIcon = loadImage(28);
            tick();
            blockImage = loadImage(31);
            tick();
            collectGarbage();
            keypadImage = loadImage(21);
            tick();
            keypadSprite = new AnimatedSprite(keypadImage, 4, 4);
            tick();
            cardImage = loadImage(22);
            tick();
            gridSprite = new AnimatedSprite(loadImage(23), 12, 54);
            tick();
            collectGarbage();
            bannerImage = loadImage(26);
            tick();
            panelImage = loadImage(71);
            tick();
            bonusSprite = AnimatedSprite.load(this, 142);
            // Drawn at (157, 95), hidden until mode 2.
            bonusSprite.setOffset(157, 95);
            bonusSprite.setSequence(0);
            bonusSprite.setVisible(false);
            collectGarbage();
            buttonImage = loadImage(65);
            tick();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        collectGarbage();
    }

    public void loadGame() throws IOException
    {       
        // True while loading; cleared at the end.
        demoMode = true;   
        sessionStart = System.currentTimeMillis();
        // the deals follow the session's start time
        GameMidlet.setRandomSeed(sessionStart);
        // loadStep from 0 shows the bar while the game loads.
        loadStep = 0;
        // Without animSheet paintBoard draws bgImage as the title.
        animSheet = null;
        // 15 rows by 7 columns; rows 0 to 2 are above the visible board.
        grid = new byte[15][7];
        stageImage = loadImage(38);
        tick();             
        arrowStrip = loadImage(52);
        tick();

        arrowImage = loadImage(47);
        tick();

        barImage = loadImage(30);
        tick();

        orbit = AnimatedSprite.load(this, 128);
        tick();

        alertSprite = AnimatedSprite.load(this, 129);
        tick();

        blockSprite = AnimatedSprite.load(this, 130);
        tick();

        blockSprite2 = AnimatedSprite.load(this, 133);
        tick();
        
        difficultyScale = GameMidlet.readBytes(135);
        tick();
                
        boardSprite = AnimatedSprite.load(this, 140);
        boardSprite.setOffset(41, 118);                        
        boardSprite.setSequence(0);
        boardSprite.setVisible(false);
         tick();
         
        comboSprite = AnimatedSprite.load(this, 141);
        comboSprite.setOffset(34, 29);
        comboSprite.setSequence(0);
        comboSprite.setVisible(false);
        tick();         
             
        tick();
         
        bonusSprite = AnimatedSprite.load(this, 142);
        bonusSprite.setOffset(157, 95);
        bonusSprite.setSequence(0);
        bonusSprite.setVisible(false);
        tick();
         
        cursor = AnimatedSprite.load(this, 127);
        cursor.setVisible(false);
        // Idle hint after 2500 to 4999 ms.
        idleTimer = 2500 + GameMidlet.nextRandom(2500);
        tick();
	     
        endSprite = AnimatedSprite.load(this, 126);
        endSprite.setVisible(false);
        endFrame = 30;

        tick();
        // Three slots for effect, orbit and blast sprites.
        effectGroup = createSlot();
        orbitGroup = createSlot();
        blastGroup = createSlot();
        // 84 is 7 columns times the 12 rows 3 to 14 that collectFullRows and collectCellsOf scan.
        clearQueue = new int[84];
        clearIndex = -1;
        clearCount = -1;

        tick();

        // records: 2-byte index, three attribute bytes, a length byte, then that many code bytes
        byte[] data = GameMidlet.readBytes(131);
        byte length;
        // Each record is six header bytes then length code bytes: a length of 3 puts the next
        // record 9 bytes on.
        for (int offset = 0; offset < data.length; offset += length) {
            // Big-endian two-byte index.
            int index = (data[offset++] & 255) << 8 | data[offset++] & 255;
            byte type = data[offset++];
            byte color = data[offset++];
            byte width = data[offset++];
            length = data[offset++];
            byte[] codes = new byte[length];
            System.arraycopy(data, offset, codes, 0, length);
            actions.addElement(new Definition(this, index, type, color, width, length, codes));
        }

        tick();
         menuTileData = GameMidlet.readBytes(159);
        tick();
        // Position pairs: entries 0 to 2 place the previews, 3 the score column; only the first
        // four are read.
        int[] values = GameMidlet.readIntArray(125);
        layout = new int[values.length / 2][2];
        int pos = 0;

        for(int i = 0; i < 4; ++i) {
            layout[i][0] = values[pos++];
            layout[i][1] = values[pos++];
        }

        tick();

        columnOrder = new byte[7];
        columnDelays = new short[7];
        // Loading done; the bar hides.
        loadStep = -1;
        panelState = -1;
        optionsOpen = false;
         scrollOffsets = new int[3];

        saveSettings();

        // Loads the board images and layers through loadBoard.
        resetState();
        blink = true;
        // From now on handleKeyEvent passes keys on.
        autoPlay = true;       
        demoMode = false;
    }

    public void beginTurn() {
        // updateInfoScreen returns to this state.
        lastFrame = screenState;
        this.setState(6);
        // Pages before menuCount are unlocked: levels reached in puzzle mode, else bestLevel.
        menuCount = (gameType == 1) ? levelIndex : bestLevel;
        // No pages unlocked opens page 9; otherwise the last unlocked page after a level change,
        // else page 0.
        selectMenuItem((menuCount > 0) ? (blinkOn ? menuCount - 1 : 0) : 9);
		blinkOn = false;
    }

    public void showList(int group) {
        // One line per entry, "1. name score", each ending in the line break that wrapText reads.
        String text = "";
        scroll = 0;

        for(int i = 0; i < GameMidlet.groupSizes[group]; ++i) {
            text = text + (i + 1) + ". " + GameMidlet.groupScoreNames[group][i] + " " + GameMidlet.groupScores[group][i] + "\\";
        }

        if (GameMidlet.groupSizes[group] == 0) {

                // An empty group shows string 392 alone.
                text = this.getLocalizedString(392);
        }

        // paintScrollingMenu titles the page with string 221 + optionIndex.
        this.optionIndex = group;
        this.wrapText(text, 145, this.entries);
    }

    public void onIdle() {
    }

    public void resetGame(boolean newGame) {
		dropLevel = 1;     
        lastDirection = -1;
        actionQueue = new byte[20];
        actionArgs = new byte[20];
        actionPos = 0;
        actionCursor = 0;
        actionRemaining = 0;
        actionStartTime = -1L;
        comboCount = 0;
        lastCombo = 0;
        slowdownStart = -1L;
        celebrationTime = -1L;
        pieceLanded = true;
        energy = 0;
        energyTarget = 0;
        mode = 0;
        collapseStart = -1L;
        clearingRow = false;
        boardFull = false;
        lockCount = 0;
        pieceCount = 0;
        comboRow = -1;
        focusIndex = -1;
        lastTickTime = 0L;
        clearIndex = -1;
        clearCount = -1;
        clearPending = false;
		
        // Non-puzzle modes go straight to the round; puzzle mode reaches state 2 through
        // advanceLevel.
        if (gameType != 1) {
            this.setState(3);
        }
        clearGrid();

        this.handSpecs = new byte[3][3];
        currentPiece = new byte[3];
        for (int i = 0; i < this.handSpecs.length; i++) {

            // Three fresh hands fill the previews.
            this.handSpecs[i] = randomHand();
            if (this.boardLayers != null) {
                for (int j = 0; j < 3; j++) {
                    this.boardLayers[i].setCell(0, j, (this.handSpecs[i][j] == 6) ? this.handSizes[i] : this.handSpecs[i][j]);

                }
            }
        }
        hazardState = 0;
        energy = 50;
        energyTarget = 50;
        // A row is pushed every 3000 ms.
        tickInterval = 3000;
        finishDelay = 0;
        finishing = false;
        blinkOn = false;
        if (gameType == 1) {
            advanceLevel();
        } else if (gameType == 2) {
			// Timed mode starts at the best level reached.
			levelIndex = bestLevel;
		}
		
        // Puzzle levels carry the score on unless newGame.
        if (newGame || this.gameType != 1) {
            this.score = 0;
        }
        this.computeDropDelay();
		        
        characterSprite.setSequence(0);
        characterSprite.setOffset(138, 159);
        this.basePoseShown = true;
		this.reactionPending = false;
        boardSprite.setVisible(false);
        comboSprite.setVisible(false);
        bonusSprite.setVisible(false);
        cursor.setVisible(false);
        endSprite.setVisible(false);
        // Idle hint timer restarts at 2500 to 4999 ms.
        this.idleTimer = 2500 + GameMidlet.nextRandom(2500);      
       
        this.flashTime = 0;
        this.actors.removeAllElements();
        this.effects.removeAllElements();
        this.clearSlot(this.orbitGroup);
        this.clearSlot(this.effectGroup);
        this.clearSlot(this.blastGroup);
        matched = false;
        this.redrawNeeded = false;
        focusDelay = 0L;
        focusDuration = 0L;

        bonusActive = false;
        exitOnFull = false;
        
    }

    public void advanceLevel() {
         this.puzzleLevel++;
        // Level 2 and later open the info pages at the last unlocked one.
        blinkOn = (this.puzzleLevel >= 2);
        // Both targets fall by 2 per level, so puzzleLevel 5 gives 40.
        energy = 50 - this.puzzleLevel * 2;
        energyTarget = 50 - this.puzzleLevel * 2;        
        // From puzzleLevel 11 on, the method returns before delay and levelIndex are updated, so
        // these keep their level-10 values.
        if (this.puzzleLevel < 11) {            
            setState(2);
        } else if (this.puzzleLevel >= 11) {            
            setState(2);
            return;
        }
     // The scale index is clamped to the tenth entry, and the byte is multiplied by 100. For
     // example, puzzleLevel 3 reads entry 2, and a stored 25 gives a delay of 2500.
     tickInterval = difficultyScale[(puzzleLevel <= 10) ? (puzzleLevel - 1) : 9] * 100;
        this.levelIndex = this.puzzleLevel - 1;
        // Only levels below 10 raise the stored best.
        if (this.levelIndex > this.bestLevel && this.levelIndex < 10) {
            this.bestLevel = (byte) this.levelIndex;
            this.saveSettings();
        }
    }

    public boolean showStage(boolean start, int levelID) {
        if (start) {
            // A started step blocks input.
            this.inputEnabled = false;
        }
        // Step 0 loads script 144 + levelID: menuData[1] is the step count and entries 2 to 7 the
        // three actors' start positions (percent of width) and idle animations.
        if (this.menuStep == 0) {
            this.columnPos = new int[3];
            this.optionDrawX = new int[3];
            this.idleModes = new int[3];
            this.actorActionAnim = new int[3];
            this.hasPrevious = false;
            this.scriptId = levelID;
            this.menuData = GameMidlet.readIntArray(144 + levelID);
            // Scripts 11 to 14 are named by strings 382 to 385.
            this.labelId = ((this.scriptId >= 11 && this.scriptId <= 14)?382 + (this.scriptId - 11):-1);
            for (int i = 0; i < 3; ++i) {
                // Percent of width: 50 on a 176 pixel screen is x 88.
                this.columnPos[i] = this.menuData[2 + i * 2 + 0] * this.screenWidth / 100;
                this.optionDrawX[i] = this.columnPos[i] * this.screenWidth / 100;
                this.idleModes[i] = this.menuData[2 + i * 2 + 1];
                this.columns[i].setSequence(this.idleModes[i]);
                this.columns[i].setOffset(this.columnPos[i], 129 - this.columns[i].getFrameHeight());
            }
        }
        ++this.menuStep;
        // Past the last step nothing changes and false tells the caller the script is done.
        if (this.menuStep > this.menuData[1]) {
            return false;
        }
        // each step is a record of 11 ints starting at offset 8; a negative speaker index flips the box layout
        int speakerColumn = this.menuData[8 + (this.menuStep - 1) * 11 + 1];
        this.reversed = (speakerColumn < 0);
        speakerColumn = Math.abs(speakerColumn) - 1;
        // True once any earlier step had text.
        this.hasPrevious = (this.hasPrevious || (this.menuStep >= 2 && this.menuData[8 + (this.menuStep - 2) * 11 + 0] != -1));
        int resId = this.menuData[8 + (this.menuStep - 1) * 11 + 0];
        // A negative text id makes a silent step that waits for the actors.
        String text = (resId >= 0)?this.getLocalizedString(resId):"";
        this.wrapText(text, 144, this.entries);
        // Key hints, strings 380 and 381, on two lines.
        this.wrapText(this.getLocalizedString(380) + '\\' + this.getLocalizedString(381), this.screenWidth - 2, this.alerts);
        // Box height fits the lines plus 12, up to 70 (48 when reversed): 3 lines give 48, 5 lines
        // cap at 70 with 4 shown.
        this.textAreaHeight = ((this.entries.size() < (((this.reversed)?48:70) - 12) / 12)?(this.entries.size() * 12 + 12):((this.reversed)?48:70));
        for (int i = 0; i < 3; ++i) {
            this.optionDrawX[i] = this.menuData[8 + (this.menuStep - 1) * 11 + i * 3 + 0 + 2] * this.screenWidth / 100;
            this.idleModes[i] = this.menuData[8 + (this.menuStep - 1) * 11 + i * 3 + 1 + 2];
            this.actorActionAnim[i] = this.menuData[8 + (this.menuStep - 1) * 11 + i * 3 + 2 + 2];
        }
        // Pointer at the speaker's centre, using its width from cellSizes.
        this.cursorX = this.optionDrawX[speakerColumn] + GameScreen.cellSizes[speakerColumn] / 2;
        this.aligned = (this.optionDrawX[speakerColumn] == this.columnPos[speakerColumn]);
        // Reversed boxes sit at 140; others end at y 74, so a 48 high box starts at 26.
        this.boxTop = ((this.reversed)?140:(4 + (((this.reversed)?48:70) - this.textAreaHeight)));
        this.scroll = 0;
        return true;
    }

    public byte[] randomHand() {
        // Four colours until dropLevel 3, then five; a hand of three equal colours is drawn again.
        byte[] indexes = new byte[3];
        do {
            for (int i = 0; i < indexes.length; i++)
                indexes[i] = (byte)(GameMidlet.nextRandom(Math.min(5, 4 + this.dropLevel / 3)) + 1);
        } while (indexes[0] == indexes[1] && indexes[0] == indexes[2]);
        // The middle block turns gray (6) when a draw below 6 falls under lockCount - 1; lockCount
        // rises with each matching scan and is reset here.
        if (GameMidlet.nextRandom(6) < this.lockCount - 1)
            indexes[1] = 6;
        this.lockCount = 0;
        return indexes;
    }

    public void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        // 8 pixel cells; anchor 8 right-aligns and 1 centres: "120" right-aligned at 174 starts at
        // 150.
        int posX = x;
        if (anchor == 8) {
            posX -= text.length() * 8;
        } else if (anchor == 1) {
            posX -= text.length() * 8 / 2;
        }
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int index = digitChars.indexOf(ch);
            graphics.setClip(posX, y, 8, 12);
            // Ten characters per row of digitSheet: index 12 is column 2 of row 1.
            graphics.drawImage(digitSheet, posX - index % 10 * 8, y - index / 10 * 12, Graphics.TOP | Graphics.LEFT);
            posX += 8;
        }
    }

    public void drawCounter(Graphics graphics, int x, int y) {
        // Only combos of 2 or more show.
        if (this.lastCombo < 2) {
            return;
        }
        if (this.lastCombo < 10) {
            x -= 8;
        } else {
            x -= 12;
        }
        if (this.lastCombo >= 10) {
            graphics.setClip(x, y, 8, 12);
            // Tens digit d is frame d of numberImage.
            graphics.drawImage(this.numberImage, x - this.lastCombo / 10 * 8, y, Graphics.TOP | Graphics.LEFT);
            x += 8;
        }
        graphics.setClip(x, y, 8, 12);
        // A units digit 0 uses frame 10; frame 0 follows the number.
        graphics.drawImage(this.numberImage, x - ((this.lastCombo % 10 == 0)?10:(this.lastCombo % 10)) * 8, y, Graphics.TOP | Graphics.LEFT);
        x += 8;
        graphics.setClip(x, y, 8, 12);
        graphics.drawImage(this.numberImage, x, y, Graphics.TOP | Graphics.LEFT);
        x += 8;
    }

    public void drawGlyphs(Graphics graphics, String text, int x, int y, int anchor) {
        // Proportional text: each glyph sits in a 7 pixel cell shifted left by its trim, so it
        // advances 7 - trim, as measureText counts.
        int posX = x;
        if (anchor == 8) {
            posX -= this.measureText(text);
        } else if (anchor == 1) {
            posX -= this.measureText(text) / 2;
        }
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int index = this.glyphChars.indexOf(ch);
            // Characters missing from glyphChars are skipped and take no width.
            if (index >= 0) {
                posX -= this.dataBytes[index];
                graphics.setClip(posX, y, 7, 12);
                // 26 glyphs per row of letterImage, 7 by 12 each.
                graphics.drawImage(letterImage, posX - index % 26 * 7, y - index / 26 * 12, Graphics.TOP | Graphics.LEFT);
                posX += 7;
            }
        }
    }

    public int measureText(String text) {
        int posX = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int index = this.glyphChars.indexOf(ch);
            if (index >= 0) {
                posX += 7 - this.dataBytes[index];
            }
        }
        return posX;
    }

    public void addEnergy(int amount) {
        // Keeps the target within 0 to 99; updateRound moves energy toward it one step a frame.
        this.energyTarget = Math.min(99, Math.max(0, energyTarget + amount));
    }

    // queues an action in a 20-entry ring buffer
    public void queueAction(int id, int index) {        
        // Plays 184 once per run of queued actions.
        if(getPlayingSound() !=184)
        {
            this.playSound(1, 184, 1, false);
        }
        // An empty queue restarts at position 0.
        if (this.actionRemaining == 0) {
            this.actionPos = 0;
            this.actionCursor = 0;
        }
        this.actionQueue[this.actionPos] = (byte)id;
        this.actionArgs[this.actionPos] = (byte)index;
        ++actionRemaining;
        // The count stops at 20 while the write position wraps to 0.
        if (this.actionRemaining > 20) {
            this.actionRemaining = 20;
        }
        ++this.actionPos;
        if (this.actionPos >= 20) {
            this.actionPos = 0;
        }       
      
    }

    public void prepareMessage() {
        this.comboSprite.setVisible(true);
        // The action at the cursor is shown for 3000 ms before runCurrentAction applies it.
        Definition definition = (Definition)this.actions.elementAt(this.actionQueue[this.actionCursor]);
        this.selectedClue = this.actionQueue[this.actionCursor];
        
        // Index 214 takes its text from string 214 plus the argument; others show their label.
        if (definition.index == 214) {
            this.currentMessage = this.getLocalizedString(definition.index + this.actionArgs[this.actionCursor]);
        } else {
            this.currentMessage = ((Definition)this.actions.elementAt(this.selectedClue)).label;
        }
        if (definition.width != 0) {
            // The hint grid has definition.width columns and definition.height rows of 8x8 blocks.
            this.hintGrid = new TiledLayer(definition.width, definition.height, blockImage, 8, 8);
            // each code row is a bit mask read from bit 7 downwards
            for (int i = 0; i < definition.height; ++i) {
                short num = definition.codes[i];
                for (int j = 0; j < definition.width; ++j) {
                    if ((num & 128) > 0) {
                        // The argument picks the colour, 1 to 5.
                        this.hintGrid.setCell(j, i, actionArgs[actionCursor] + 1);
                    }
                    num <<= 1;
                }
            }
            // Centred on (67, 62).
            this.hintGrid.setOffset(67 - this.hintGrid.getPixelWidth() / 2, 62 - this.hintGrid.getPixelHeight() / 2);
        }
        // The message starts at y 33 moving down; updateRound bounces it at 160 and stops it back
        // at 33.
        this.bannerY = 33;
        this.bannerDirection = 1;
        for (int i = 0; i < 3; ++i) {
            // Scroll lanes 0, 33 and 66.
            this.scrollOffsets[i] = i * 33;
        }
        this.flashTimer = 16776960;
    }


    private int storedValue;
    private int posX;
    public boolean shown;
    String text;
    final int canvasHeight = getHeight();
    AnimatedSprite flashSprite;
    byte[] columnOrder;
    byte unlockFlags;
    protected int orbitCount;
    protected int frameCount;
    protected int orbitStep;
    protected int[] orbitRadii;
    protected int hintIndex = -1;
    protected int maxColumnHeight;
    protected int hazardDuration;
    protected int bannerId;
    protected int pose;
    protected int countdown;
    protected long dropDelay;
    protected long lastHazardCheck;
    protected long lastHazardDrop;
    protected long bannerTime;
    protected boolean resumeAllowed;
    protected boolean matchHandled;
    protected boolean gameOver;
    protected boolean unlockChanged;
    protected boolean gameOverShown;

    public void runCurrentAction() {
        Definition action = (Definition) this.actions.elementAt(this.actionQueue[this.actionCursor]);
        // Row pushes wait 5 seconds after an action, except in mode 2.
        if (this.mode != 2) {
            this.pushRows(5);
        }

        switch (action.category) {
            case 1:
                // Category 1 clears every block of the argument's colour.
                this.matched = this.collectCellsOf(this.actionArgs[this.actionCursor] + 1);
                break;
            case 2: {
                // clear the fullest row
                int bestRow = 0;
                int bestCount = 0;
                // Bottom row first and a strict comparison, so the lowest of equally full rows
                // wins.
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
                // An empty board leaves the action with no effect on matched.
                if (bestCount > 0) {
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
                for (int c = 6; c >= 0; --c) {
                    int count = 0;
                    for (int r = 0; r < 15; ++r) {
                        if (this.grid[r][c] != 0) {
                            ++count;
                        }
                    }
                    // Ties go to the column nearer column 3: with columns 2 and 4 equally full, 4
                    // is met first and 2 is not nearer.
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
                // Category 5 reshuffles the blocks and takes any matches this makes.
                this.shuffleBlocks();
                this.matched = this.scanForMatches(false);
                break;
            case 6:
                // Categories 6 and 7 hold row pushes for 15 and 10 seconds.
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
                // Category 8 slows the drop for 20 seconds; updateRound ends it.
                this.slowdownStart = System.currentTimeMillis();
                this.computeDropDelay();
                break;
            case 9:
                // Category 9 clears every block of the visible rows.
                this.collectFullRows();
                break;
            case 11:
                // Category 11 turns the argument's colour gray, which matches any colour.
                this.lockCellsOfType(this.actionArgs[this.actionCursor] + 1);
                this.matched = this.scanForMatches(false);
                break;
            default:
                // An unknown category leaves the action queued.
                return;
        }

        // The character reacts with pose 5 once the current animation allows.
        this.reactionPose = 5;
        this.reactionPending = true;
        --this.actionRemaining;
        ++this.actionCursor;
        if (this.actionRemaining == 0) {
            this.actionPos = 0;
            this.actionCursor = 0;
        }
    }

    public void updateRound(long delta) {
        // Gray blocks and previews cycle through frames 6, 13, 20, 27 and 34, one step every two
        // frames.
        this.mainGrid.setAnimatedTile(this.specialTile, 6 + this.frameCount / 2 % 5 * 7);
        for (int i = 0; i < 7; ++i) {
            this.columnMeters[i].setAnimatedTile(this.meterTiles[i], 6 + this.frameCount / 2 % 5 * 7);
        }
        for (int i = 0; i < this.boardLayers.length; ++i) {
            this.boardLayers[i].setAnimatedTile(this.handSizes[i], 6 + this.frameCount / 2 % 5 * 7);
        }

        if (this.countdown > 0) {
            this.countdown = (int) (this.countdown - delta);
        }

        // When the idle timer runs out a hint cursor appears and the timer restarts at 2500 to
        // 4999 ms.
        if (this.idleTimer < 0) {
            this.placeCursor();
            this.idleTimer = 2500 + GameMidlet.nextRandom(2500);
        } else {
            this.idleTimer = (int) (this.idleTimer - delta);
        }

        if (this.cursor.isVisible()) {
            this.cursor.update(delta);
            if (this.cursor.isLastFrame()) {
                this.cursor.setVisible(false);
            }
        }

        // After a landing, every other frame steps the five colour flashes through 1 + i +
        // comboRow * 7; after six steps the landed cells get their plain colours back.
        if (this.comboRow >= 0 && this.frameCount % 2 == 0) {
            if (this.comboRow < 6) {
                for (int i = 0; i < 5; ++i) {
                    this.mainGrid.setAnimatedTile(this.colorTiles[i], 1 + i + this.comboRow * 7);
                }
            } else {
                this.comboRow = -1;
                for (int r = 0; r < 15; ++r) {
                    for (int c = 0; c < 7; ++c) {
                        byte cell;
                        // Empty and gray cells keep their tiles.
                        if ((cell = this.grid[r][c]) > 0 && cell != 6) {
                            this.mainGrid.setCell(c, r, cell);
                        }
                    }
                }
            }
            ++this.comboRow;
        }

        int previousPose = this.pose;
        // Base pose: hazard 12, energy below 33 pose 7, below 66 pose 0, else 10.
        if (this.hazardState != 0) {
            this.pose = 12;
        } else if (this.energy < 33) {
            this.pose = 7;
        } else if (this.energy < 66) {
            this.pose = 0;
            int roll = GameMidlet.nextRandom(100);
            // With middle energy, each frame has a 3 in 100 chance each of reactions 2 and 3.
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
        // A reaction starts when the base pose shows or the current reaction ends.
        if (this.reactionPending && (this.basePoseShown || this.characterSprite.isLastFrame())) {
            this.characterSprite.setSequence(this.reactionPose);
            this.basePoseShown = false;
            this.reactionPending = false;
        }

        // A finished reaction, or a changed base pose, puts the base pose back.
        if (!this.basePoseShown && this.characterSprite.isLastFrame() || previousPose != this.pose && this.basePoseShown) {
            this.characterSprite.setSequence(this.pose);
            this.basePoseShown = true;
        }

        // One queued cell clears every other frame; cell 98 is column 0, row 14, drawn at (11,
        // 183).
        if (this.frameCount % 2 == 0 && this.clearIndex >= 0) {
            AnimatedSprite sprite = new AnimatedSprite(this.blockSprite);
            sprite.setSequence(this.clearingRow ? 1 : 0);
            int x = this.clearQueue[this.clearIndex] % 7;
            int y = this.clearQueue[this.clearIndex] / 7;
            sprite.setOffset(11 + x * 16, 7 + (y - 3) * 16);
            // Match clears throw up to three particles each, at most 20 in all; row and colour
            // clears do not.
            if (!this.clearingRow) {
                for (int i = 0; i < 3; ++i) {
                    Particle particle = new Particle(11 + x * 16 + GameMidlet.nextRandom(8),
                            7 + (y - 3) * 16 + GameMidlet.nextRandom(8), this.grid[y][x] - 1, 0, this.canvasHeight);
                    if (this.actors.size() >= 20) {
                        break;
                    }
                    this.actors.addElement(particle);
                }
            }

            this.vibrate(200L);
            this.grid[y][x] = 0;
            this.mainGrid.setCell(x, y, 0);
            this.addItem(this.blastGroup, sprite);
            ++this.clearIndex;
            if (this.clearIndex == this.clearCount) {
                this.clearIndex = -1;
                this.clearCount = -1;
                this.clearingRow = false;
            }
        }

        // The blast sound loops while blasts run unless sound 177, 184 or 186 is playing.
        if (this.slotSize(this.blastGroup) > 0) {
            int sound = this.getPlayingSound();
            if (sound != 177 && sound != 184 && sound != 186) {
                this.playSound(1, 177, -1, false);
            }

            for (int i = 0; i < this.slotSize(this.blastGroup); ++i) {
                AnimatedSprite sprite = this.getSprite(this.blastGroup, i);
                sprite.update(delta);
                if (sprite.isLastFrame()) {
                    this.removeItem(this.blastGroup, i--);
                    // When the last blast ends with nothing queued, the settling wait starts.
                    if (this.slotSize(this.blastGroup) == 0 && this.clearIndex < 0) {
                        this.finishing = true;
                    }
                }
            }
        }

        int orbitSprites = this.slotSize(this.orbitGroup);
        if (orbitSprites > 0 && this.slotSize(this.blastGroup) <= 0 && this.clearIndex < 0) {
            ++this.orbitStep;
            if (this.orbit == null) {
            }

            if (this.alertSprite == null) {
            }

            this.orbit.update(delta);
            this.vibrate(200L);
            int centerX = this.orbit.getOffsetX();
            int centerY = this.orbit.getOffsetY();

            // spread the sprites on a widening circle around the orbit centre
            for (int i = 0; i < orbitSprites; ++i) {
                AnimatedSprite sprite = this.getSprite(this.orbitGroup, i);
                // Each radius grows with orbitStep; x reads the sineTable entry 64 places after
                // y's, out of 256, and both are scaled by 1/127.
                sprite.setOffset(
                        centerX + this.orbitStep * this.orbitRadii[i]
                                * this.sineTable[(256 * i / this.orbitCount + 64 + this.orbitStep * 10) % 256] / 127,
                        centerY - this.orbitStep * this.orbitRadii[i]
                                * this.sineTable[(256 * i / this.orbitCount + this.orbitStep * 10) % 256] / 127);
                sprite.update(delta);
                if (sprite.isLastFrame()) {
                    this.removeItem(this.orbitGroup, i--);
                    --orbitSprites;
                }
            }
        }

        // finishDelay counts down only once blasts, clears and orbits are done.
        if (this.finishDelay > 0 && this.finishing && this.slotSize(this.blastGroup) <= 0
                && this.clearIndex < 0 && this.slotSize(this.orbitGroup) <= 0) {
            this.finishDelay = (int) (this.finishDelay - delta);
        }

        if (this.finishing && this.finishDelay <= 0) {
            this.finishing = false;
            if (this.getPlayingSound() == 177) {
                this.stopAllSounds();
            }

            // Blocks fall into the gaps and a new scan may chain another match.
            this.placeAllRows();
            this.matched = this.scanForMatches(false);
        }

        // A combo's celebration and its count last 3000 ms; a level's runs until the next level
        // starts.
        if (this.lastCombo > 1 && System.currentTimeMillis() - this.celebrationTime > 3000L) {
            this.celebrationTime = -1L;
            this.lastCombo = 0;
        }

        // While a celebration runs, one particle a frame rises from (67, canvasHeight / 3), up to
        // 20.
        if (this.celebrationTime != -1L && this.effects.size() < 20) {
            Particle particle = new Particle(67, this.canvasHeight / 3, GameMidlet.nextRandom(5), 1, this.canvasHeight);
            this.effects.addElement(particle);
        }

        // Particles drop out when advance reports them finished.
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

        // Quick games (type 0) do not age effect sprites.
        if (gameType != 0) {
            for (int i = 0; i < this.slotSize(this.effectGroup); ++i) {
                AnimatedSprite sprite = this.getSprite(this.effectGroup, i);
                sprite.update(delta);
                if (sprite.isLastFrame()) {
                    this.removeItem(this.effectGroup, i--);
                }
            }
        }

        // The next queued action starts when no clear is running.
        if (this.clearIndex < 0 && this.actionRemaining > 0 && this.actionStartTime == -1L) {
            this.actionStartTime = System.currentTimeMillis();
            this.prepareMessage();
        }

        if (this.slowdownStart != -1L && System.currentTimeMillis() - this.slowdownStart > 20000L) {
            this.slowdownStart = -1L;
        }

        // After 3000 ms the action runs and the end sprite plays; until then the message scrolls
        // and flashes.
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
                            // The lanes scroll at 5, 11 and 17 pixels a frame.
                            this.scrollOffsets[i] -= 5;
                        } else if (i == 1) {
                            this.scrollOffsets[i] -= 11;
                        } else if (i >= 2) {
                            this.scrollOffsets[i] -= 17;
                        }
                    }

                    // delta / 4 pixels: an 83 ms frame moves 20 pixels.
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

        // One step a frame toward the target: 50 to 55 takes five frames.
        if (this.energyTarget != this.energy) {
            this.energy += (this.energyTarget - this.energy) / Math.abs(this.energyTarget - this.energy);
        }

        if (this.mode == 1 || this.mode == 2) {
            this.boardSprite.update(delta);
        }

        // Full energy in mode 0 with blocks left on the board switches to mode 2. Mode 2 pauses
        // the periodic row pushes. The tick interval drops by 200 ms only while it is above 500
        // and gameType is not 1.
        if (gameType != 0 && this.energy >= 99 && this.mode == 0 && !this.isBoardEmpty()) {
            if (this.getPlayingSound() != 165) {
                this.playSound(0, 165, -1, false);
            }

            if (this.getPlayingSound() != 184) {
                this.playSound(1, 184, 1, false);
            }

            this.mode = 2;
            this.focusDelay = 3000L;
            this.focusDuration = 30000L;
            if (this.tickInterval > 500 && gameType != 1) {
                this.tickInterval -= 200;
            }

            this.bannerId = 249;
            this.bannerTime = 3000L;
            this.boardSprite.setVisible(true);
            this.bonusSprite.setVisible(true);
            this.bonusSprite.setSequence(0);
            // Bit 1 of unlockFlags is set the first time mode 2 starts.
            if ((this.unlockFlags & 1) == 0) {
                this.unlockFlags |= 1;
                this.unlockChanged = true;
            }
        }

        if (gameType != 0 && this.mode == 2) {
            this.updateFocus(delta);
        }

        if (!this.matched) {
            this.matchHandled = false;
        }

        if (this.bannerId > 0 || this.bannerTime >= 0L) {
            this.bannerTime -= delta;
            if (this.bannerTime <= 0L) {
                this.bannerId = -1;
            }
        }

        // Clearing the board by a match starts mode 1: the board is filled with a new puzzle and
        // bit 2 of unlockFlags is set.
        if (gameType != 0 && (this.mode == 0 || this.mode == 1) && this.matched && !this.matchHandled
                && this.isBoardEmpty()) {
            if (this.getPlayingSound() != 164) {
                this.playSound(0, 164, -1, false);
            }

            if (this.getPlayingSound() != 184) {
                this.playSound(1, 184, 1, false);
            }

            this.matchHandled = true;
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

        // Mode 1 ends once no match is pending and the piece has landed. A fresh hand is then
        // dealt into rows 0..2 of the first board layer.
        if (gameType != 0 && this.mode == 1 && !this.matched && this.pieceLanded) {
            if (this.getPlayingSound() != 163) {
                this.playSound(0, 163, -1, false);
            }

            this.mode = 0;
            this.handSpecs[0] = this.randomHand();
            for (int i = 0; i < 3; ++i) {
                this.boardLayers[0].setCell(0, i, this.handSpecs[0][i]);
            }

            this.boardSprite.setVisible(false);
            this.bannerId = -1;
        }

        // Stage 3 shows the hint once.
        if (this.stage == 3 && !this.hintShown) {
            this.hintIndex = 0;
            this.hintShown = true;
        }

        // A running collapse drops its columns.
        if (this.collapseStart >= 0L) {
            this.updateColumnDelays();
        }

        // The periodic push; pushRows with a count delays it by moving lastTickTime ahead.
        if (System.currentTimeMillis() - this.lastTickTime >= this.tickInterval) {
            this.lastTickTime = System.currentTimeMillis();
            if (this.mode != 2) {
                this.pushRows(-1);
            }
        }

        // Hazards run only in gameType 1 or 2, in mode 0, with no queued actions, celebration,
        // pending match or game over.
        if ((gameType == 1 || gameType == 2) && this.mode != 1 && this.mode != 2 && this.actionRemaining == 0
                && this.celebrationTime == -1L && !this.matched && !this.gameOver) {
            this.updateHazard();
        }
    }

    public void updateHazard() {
        // A hazard is checked every 10 seconds only while energy is below 30: 75, 50 or 30 percent
        // below 10, 20 or 30.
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
                if (GameMidlet.nextRandom(100) < chance) {
                    // Lasts (30 - energy) * 250 ms: energy 10 gives 5000 ms.
                    this.hazardDuration = (30 - this.energy) * 500 / 2;
                    this.hazardState = 2;
                    this.lastHazardDrop = -1L;
                }
            }
        } else if (this.hazardState == 2) {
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
        // In gameType 1, puzzleLevel sets the pace, and an active slowdown lowers it by 3.
        int stepLevel = gameType == 1 ? this.puzzleLevel : this.dropLevel;
        if (this.slowdownStart != -1L) {
            stepLevel -= 3;
        }

        if (gameType != 1) {
            this.dropDelay = 2000L;
            // Outside gameType 1 the loop uses level, so a slowdown only doubles the result. The
            // delay falls 10% per level with a 150 ms floor. For example, level 3 gives 2000, then
            // 1800, then 1620.
            for (int i = 0; i < this.dropLevel - 1; ++i) {
                this.dropDelay = this.dropDelay * 90L / 100L;
                if (this.dropDelay < 150L) {
                    this.dropDelay = 150L;
                    break;
                }
            }
        } else if (stepLevel <= 1) {
            this.dropDelay = 2000L;
        } else {
            // Puzzle level 5 gives 1000 ms; with a slowdown step 2 gives 1600, doubled to 3200;
            // level 10 and up reach the 200 ms floor.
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
            // Finds the lowest empty cell of a random column, from row 14 up to row 3; a column
            // full to row 3 makes it draw again.
            c = GameMidlet.nextRandom(7);
            for (r = 14; r > 3 && this.grid[r][c] != 0; --r) {
            }
        } while (this.grid[r][c] != 0);

        // Value 7 is junk: scanForMatches never matches it and only a match beside it clears it.
        this.grid[r][c] = 7;
        this.mainGrid.setCell(c, r, 7);
        this.vibrate(200L);
    }

    public void collectColumns(boolean bottomOnly) {
        // Copies the board into the column layers and empties it, timing the collapse from now.
        this.collapseStart = System.currentTimeMillis();
        this.maxColumnHeight = 0;
        int tallestColumn = 0;
        int front = 0;
        int back = 6;

        for (int c = 6; c >= 0; --c) {
            int filled = 0;

            for (int r = 14; r >= 0; --r) {
                if (this.grid[r][c] != 0) {
                    ++filled;
                }

                this.columnMeters[c].setCell(0, r,
                        bottomOnly && r != 14 ? 0 : this.grid[r][c] == 6 ? this.meterTiles[c] : this.grid[r][c]);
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
            // Columns in order start 100 ms apart (200 after game over) and fall t * t / 1024
            // pixels: 320 ms gives 100.
            long t = elapsed - i * (this.gameOver ? 200 : 100);
            this.columnDelays[this.columnOrder[i]] = t > 0L ? (short) (t * t >> 10) : (short) 0;
        }

        // Ends when the last column has fallen past the tallest stack plus one row and 6 pixels.
        if ((this.maxColumnHeight + 1) * 16 + 6 < this.columnDelays[this.columnOrder[6]]) {
            this.collapseStart = -2L;
            if (this.gameOver) {
                this.running = false;
                this.gameOverShown = true;
            }
        }
    }

// Per-frame update routines for the board, the falling piece, the intro,
// the sliding panel, the dialogs and the text screens.
	int selection;
	int pendingKey = -1;
	long elapsed;
	short[] levelSpeeds;
	String message;
	Form form;
	List list;
	protected int dropBonus;
	TiledLayer[] itemGrids;
	Image background;
	Image tilesImage;
	Vector items;
	byte tutorialFlags;
	protected int rotation;
	protected int pieceCol;
	protected int cursorRow;
	protected int bonusScore;
	protected int opponentIndex = -1;
	protected int bonusMode;
	protected int menuCursor;
	protected int slideIndex;
	protected int slideCount;
	protected int slideTimer;
	protected int introTimer;
	protected int soundCue;
	protected long lastDropTime;
	protected long hintTimer;
	protected long timeLeft;
	protected long endCheck;
	protected boolean fastDrop;
	protected boolean finished;
	protected boolean actorsInPlace;
	protected boolean actorsIdle;
	protected boolean resultsPending;
	protected boolean stageEnded;
	protected boolean resumed;
	protected boolean quitting;

	// Counts down the stage clock and ends the stage when it runs out.
	public void updateTimeMode(long l) {
		keypadSprite.update(l);
		// Energy swings between targets 40 and 99 while a round runs.
		if (energy >= 99) {
			energyTarget = 40;
		} else if (energy <= 40) {
			energyTarget = 99;
		}
		// An end asked for through endCheck -2 finishes the stage once.
		if (endCheck == -2L && !gameOver) {
			endCheck = -1L;
			stopAllSounds();
			gameOver = finishStage(true);
		}
		if (!gameOver) {
			hintTimer -= l;
		}
		// A hint cursor every 3000 ms until the game ends.
		if (hintTimer <= 0L && !gameOver) {
			setHint(true);
			hintTimer = 3000L;
		}
		if (timeLeft > 0L) {
			timeLeft -= l;
		}
		// An empty board or a run-out clock ends the round; the clock stops at 0.
		if (isBoardEmpty() || timeLeft <= 0L) {
			timeLeft = 0L;
			if (getPlayingSound() != 163) {
				playSound(0, 163, -1, false);
			}
			// Puzzle rounds count as won and show results; other modes end the game.
			if (gameType == 1) {
				energyTarget = 50 - puzzleLevel * 2;
			} else {
				energyTarget = 50;
			}
			timeUp = true;
			gridSprite.setVisible(false);
			keypadSprite.setVisible(false);
			bannerId = -1;
			if (gameType == 1) {
				if (getPlayingSound() != 166) {
					playSound(0, 166, 1, false);
				}
				// Puzzle wins show banner 390 for 2 seconds unless the board is full.
				if (!boardFull) {
					bannerId = 390;
					bannerTime = 2000L;
				}
				stageEnded = true;
				finished = true;
				showVictory();
			} else {
				stopAllSounds();
				gameOver = finishStage(false);
			}
			// A full board shows banner 391 instead.
			if (boardFull) {
				bannerId = 391;
				bannerTime = 2000L;
			}
			bonusMode = 0;
		}
	}

	// Slides the title in and steps its animation frames.
	public void updateIntro(long l, boolean acceptKeys) {
		long keys = readKeys();
		introTimer = (int) (introTimer + l);
		if (acceptKeys) {
			// Title frames change at 250, 450 and 650 ms.
			if (introTimer >= 650 && introStage == 1) {
				introStage = 2;
				introFrame = 2;
			} else if (introTimer >= 450 && introStage == 0) {
				introStage = 1;
				introFrame = 1;
			} else if (introTimer >= 250 && introStage == -1) {
				introStage = 0;
				introFrame = 0;
			}
			if (titleY > 1) {
				// The title falls upward faster each frame, titleSpeed / 2 pixels; on reaching the
				// top the game loads.
				titleY -= titleSpeed / 2;
				effectY -= titleSpeed / 2;
				titleSpeed++;
				if (titleY < 1) {
					titleY = 1;
					effectY = 41;
					introTimer = 0;
					introFrame = 3;
					try {
						loadGame();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
			if (introFrame == 2 && titleY == 1) {
				introTimer = 0;
				introFrame = 3;
			}
			// Any key finishes the intro at once, loading the game unless it already loaded; after
			// loading, the menu opens.
			if (keys != 0L && keyReleased) {
				keyReleased = false;
				if (introFrame < 3) {
					introFrame = 3;
				}
				introStage = 2;
				titleY = 1;
				effectY = 41;
				if (!autoPlay && !resumed) {
					try {
						loadGame();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				if (blink && !resumed) {
					setState(0);
				}
			}
		}
		// Frames 3 to 5 cycle every 100 ms.
		if (introFrame >= 3 && introTimer > 100) {
			introTimer -= 100;
			introFrame++;
			if (introFrame > 5) {
				introFrame = 3;
			}
		}
	}

	// Ends the game when any cell in the top three rows is occupied.
	public void checkOverflow() {
		// Rows 0 to 2 are above the visible board, so any block there fills the board.
		for (int i = 2; i >= 0; i--) {
			for (int i1 = 6; i1 >= 0; i1--) {
				if (grid[i][i1] > 0) {
					bannerId = 391;
					bannerTime = 5000L;
					if (getPlayingSound() != 168) {
						playSound(0, 168, 1, false);
					}
					setHint(false);
					boardFull = true;
				}
			}
		}
	}

	public void quit() {
		// quitting is set first, then the sound stops before the store is asked to exit.
		quitting = true;
		stopAllSounds();
		try {
			stopAllSounds();
		} catch (RuntimeException e1) {
			e1.printStackTrace();
		}
		active = false;
		exitApp();
	}

	// Takes the next piece and puts it at the top of the board.
	public void spawnPiece() {
		if (pieceLanded) {
			fastDrop = false;
			// The new piece copies preview 0 (preview 1 when opponentIndex is set) and starts
			// vertical at column 3, row 0.
			System.arraycopy(handSpecs[opponentIndex == -1 ? 0 : 1], 0, currentPiece, 0, currentPiece.length);
			rotation = 0;
			pieceCol = 3;
			cursorRow = 0;
			drawPiece(3, 0);
			lastDropTime = System.currentTimeMillis();
			pieceCount++;
			// dropLevel rises after 13 + dropLevel pieces (at most 25): level 1 needs 14.
			if (pieceCount == 13 + Math.min(dropLevel, 12)) {
				pieceCount = 0;
				dropLevel++;
			}
			pieceLanded = false;
		}
	}

	// Shifts the three blocks of the piece by one place.
	public void cyclePiece() {
		int sound = getPlayingSound();
		if (sound != 184 && sound != 186) {
			playSound(1, 178, 1, false);
		}
		// Rotates colours upward: 1, 2, 3 becomes 2, 3, 1.
		byte first = currentPiece[0];
		currentPiece[0] = currentPiece[1];
		currentPiece[1] = currentPiece[2];
		currentPiece[2] = first;
		for (int i = 0; i < 3; i++) {
			grid[cursorRow + (rotation == 0 ? i : 0)][pieceCol + (rotation == 1 ? i : 0)] = currentPiece[i];
			mainGrid.setCell(pieceCol + (rotation == 1 ? i : 0), cursorRow + (rotation == 0 ? i : 0),
					currentPiece[i] == 6 ? specialTile : currentPiece[i]);
		}
		// While the piece is still in the hidden rows, preview 0 mirrors its colours.
		if (cursorRow < 3) {
			for (int i = 0; i < 3; i++) {
				handSpecs[0][i] = currentPiece[i];
				boardLayers[0].setCell(0, i, currentPiece[i] == 6 ? handSizes[0] : currentPiece[i]);
			}
			return;
		}
	}

	// Turns the piece between vertical and horizontal.
	public void rotatePiece() {
		if (canMove(1)) {
			int sound = getPlayingSound();
			if (sound != 184 && sound != 186) {
				playSound(1, 179, 1, false);
			}
			clearPiece(pieceCol, cursorRow);
			if (rotation == 0) {
				soundCue = 176;
				rotation = 1;
				// Vertical to horizontal swaps the end colours and moves to column - 1, row + 1,
				// so the middle cell stays in place.
				byte first = currentPiece[0];
				currentPiece[0] = currentPiece[2];
				currentPiece[2] = first;
				movePiece(--pieceCol, ++cursorRow);
				if (cursorRow < 3) {
					for (int i = 0; i < 3; i++) {
						handSpecs[0][i] = currentPiece[i];
						boardLayers[0].setCell(0, i, currentPiece[i] == 6 ? handSizes[0] : currentPiece[i]);
					}
					return;
				}
			} else {
				soundCue = 176;
				rotation = 0;
				// Back to vertical at column + 1, row - 1, again keeping the middle cell.
				movePiece(++pieceCol, --cursorRow);
			}
		}
	}

	// Returns true when the game was paused.
	public boolean handleGameKeys() {
		long keys = readKeys();
		// Up keys (0x40000, '2') cycle colours once per press.
		if (((keys & 0x40000L) > 0L || (keys & 4L) > 0L) && keyReleased) {
			keyReleased = false;
			cyclePiece();
		}
		// Holding down ('8' or code -2) drops a row every frame and counts dropBonus.
		if ((keys & 0x80000L) > 0L || (keys & 0x100L) > 0L) {
			lastDropTime = 0L;
			dropBonus++;
		}
		// Left (0x10000, '4') moves with Canvas.LEFT, else right (0x20000, '6') with Canvas.RIGHT,
		// once per press.
		if ((keys & 0x10000L) <= 0L && (keys & 0x10L) <= 0L || !keyReleased) {
			if (((keys & 0x20000L) > 0L || (keys & 0x40L) > 0L) && keyReleased) {
				keyReleased = false;
				handleKey(5);
			}
		} else {
			keyReleased = false;
			handleKey(2);
		}
		// Select (0x100000, '5') rotates.
		if (((keys & 0x100000L) > 0L || (keys & 0x20L) > 0L) && keyReleased) {
			keyReleased = false;
			rotatePiece();
		}
		// Key code -6 pauses except in quick games; the caller skips the rest of the frame.
		if ((keys & 0x8000L) != 0L && keyReleased && gameType != 0) {
			keyReleased = false;
			returnState = screenState;
			handleCommand(8);
			return true;
		}
		return false;
	}

	public void dropStep() {
		if (System.currentTimeMillis() - lastDropTime >= dropDelay) {
			// Canvas.DOWN; handleKey false means the piece could not move and has landed.
			pieceLanded = !handleKey(6);
			lastDropTime = System.currentTimeMillis();
			// The landed piece was preview row 0: the previews move along and a new hand is dealt
			// into the last row, so spawnPiece takes the next one.
			for (int i = 0; i < 3 && pieceLanded; i++) {
				handSpecs[i] = i < 2 ? handSpecs[i + 1] : randomHand();
				for (int j = 0; j < 3; j++) {
					boardLayers[i].setCell(0, j, handSpecs[i][j] == 6 ? handSizes[i] : handSpecs[i][j]);
				}
			}
		}
	}

	public void updateGame(long l, boolean acceptKeys) {
		// Pieces spawn and move only while no clear is pending or running: no special action is
		// queued or shown, and no match is being cleared.
		if (!stageEnded && !gameOver && !boardFull && actionRemaining == 0 && actionStartTime == -1L && !matched) {
			spawnPiece();
			// A pause ends the frame before the drop and the round update.
			if (acceptKeys && handleGameKeys()) {
				return;
			}
			dropStep();
		}
		updateRound(l);
		// After the banner the panel slides in for the next stage.
		if (!gameOver && stageEnded && bannerTime <= 0L && !boardFull && actionStartTime == -1L && actionRemaining == 0) {
			stageEnded = false;
			panelState = 0;
		}
		if (!gameOver && !boardFull && actionRemaining == 0 && actionStartTime == -1L) {
			if (getPlayingSound() == 177) {
				stopAllSounds();
			}
			// Results wait until all actions are done.
			if (resultsPending) {
				showResults();
			}
		}
		// A full board ends the game after its banner.
		if (boardFull && exitOnFull && bannerTime <= 0L) {
			endGame();
		}
	}

	public void showResults() {
		if (bonusMode == 1) {
			bonusSprite.setVisible(false);
		}
		// String 379 after a bonus, else 378; state 8 shows it until a key.
		wrapText(getLocalizedString(bonusMode == 1 ? 379 : 378), 145, entries);
		scroll = 0;
		setState(8);
		clearInput();
		resultsPending = false;
	}

	// Slides the info panel in and out and picks what follows it.
	public void updatePanel() {
		long keys = readKeys();
		if (panelState == 0) {
			// The panel drops until mid-screen less 8, or until a key, then decides what follows.
			if (keys != 0L && keyReleased || panelY >= screenHeight / 2 - 8) {
				panelY = screenHeight / 2 - 8;
				if (screenState == 0) {
					switch (gameType) {
						case 0:
							// First starts show tutorials once: bit 4 for every mode (script 11),
							// then bit 8 for mode 0 (12), 0x10 for 1 (13), 0x20 for 2 (14).
							if ((tutorialFlags & 4) == 0) {
								tutorialFlags |= 4;
								clearInput();
								panelState = 2;
								scriptId = 11;
								tutorialShown = true;
								setState(1);
								break;
							}
							if ((tutorialFlags & 8) == 0) {
								tutorialFlags |= 8;
								clearInput();
								panelState = 2;
								scriptId = 12;
								tutorialShown = true;
								setState(1);
								break;
							}
							panelState = 1;
							startRound(true);
							break;
						case 1:
							if ((tutorialFlags & 4) == 0) {
								tutorialFlags |= 4;
								clearInput();
								panelState = 2;
								scriptId = 11;
								tutorialShown = true;
								setState(1);
								break;
							}
							if ((tutorialFlags & 0x10) == 0) {
								tutorialFlags |= 0x10;
								clearInput();
								panelState = 2;
								scriptId = 13;
								tutorialShown = true;
								setState(1);
								break;
							}
							panelState = 2;
							startRound(true);
							break;
						case 2:
							if ((tutorialFlags & 4) == 0) {
								tutorialFlags |= 4;
								clearInput();
								panelState = 2;
								scriptId = 11;
								tutorialShown = true;
								setState(1);
								break;
							}
							if ((tutorialFlags & 0x20) == 0) {
								tutorialFlags |= 0x20;
								clearInput();
								panelState = 2;
								scriptId = 14;
								tutorialShown = true;
								setState(1);
								break;
							}
							panelState = 1;
							startRound(true);
							break;
						// Scenarios play their script.
						case 3:
							panelState = 2;
							tutorialShown = false;
							setState(1);
							break;
						default:
							break;
					}
				} else if (screenState == 2) {
					panelState = 1;
					// After a level's script, levels below 11 start the round; level 11 ends the
					// game and opens the menu.
					if (puzzleLevel < 11) {
						setState(3);
					} else {
						panelState = -1;
						gameStarted = false;
						endGame();
						setState(0);
					}
					// A held key hides the panel at once.
					if (keys != 0L && keyReleased) {
						panelY = -8;
						panelState = -1;
					}
				} else if (screenState == 3) {
					panelState = 2;
					// After a won round, startRound leads to the next level's script through
					// advanceLevel.
					if (puzzleLevel < 11) {
						startRound(false);
					} else {
						panelState = -1;
						gameStarted = false;
						endGame();
						setState(0);
					}
					if (keys != 0L && keyReleased) {
						panelY = screenHeight / 2 - 32;
						panelState = -1;
					}
				} else if (screenState == 1) {
					panelState = 1;
					switch (gameType) {
						case 0:
							if ((tutorialFlags & 8) == 0) {
								tutorialFlags |= 8;
								clearInput();
								panelState = 2;
								scriptId = 12;
								tutorialShown = true;
								setState(1);
								break;
							}
							startRound(false);
							break;
						case 1:
							if ((tutorialFlags & 0x10) == 0) {
								tutorialFlags |= 0x10;
								clearInput();
								panelState = 2;
								scriptId = 13;
								tutorialShown = true;
								setState(1);
								break;
							}
							panelState = 2;
							startRound(true);
							break;
						case 2:
							if ((tutorialFlags & 0x20) == 0) {
								tutorialFlags |= 0x20;
								clearInput();
								panelState = 2;
								scriptId = 14;
								tutorialShown = true;
								setState(1);
								break;
							}
							startRound(false);
							break;
						case 3:
							tutorialShown = false;
							// After a scenario, the state restoreIndex names follows.
							setState(restoreIndex);
							break;
						default:
							break;
					}
				}
			}
			// 6 pixels a frame.
			panelY += 6;
			if (panelY > screenHeight / 2 - 8) {
				panelY = screenHeight / 2 - 8;
			}
		} else if (panelState == 1) {
			// Slides up and off the top at -8.
			panelY -= 6;
			if (keys != 0L && keyReleased || panelY < -8) {
				panelY = -8;
				panelState = -1;
			}
		} else if (panelState == 2) {
			panelY -= 6;
			// Slides up to stop 40 above mid-screen, 64 on a 208 pixel canvas.
			if (keys != 0L && keyReleased || panelY < screenHeight / 2 - 32 - 8) {
				panelY = screenHeight / 2 - 32 - 8;
				panelState = -1;
			}
		}
	}

	// Walks the actors to their places and plays the dialog script.
	public void updateDialog(long l) {
		// Only while the script has steps.
		if (menuStep <= menuData[1] && menuStep >= 0) {
			long keys = readKeys();
			// showStage runs last in the chain: a select with the actors ready advances a step,
			// and only when no step is left does the dialog close. Key '0' or bonusReady also
			// close it.
			if (panelState == -1 && (keys & 1L) != 0L && keyReleased || bonusReady && puzzleLevel >= 11 && gameType == 1
					|| ((keys & 0x100000L) != 0L || (keys & 0x20L) != 0L || (keys & 0x8000L) != 0L) && keyReleased
							&& actorsInPlace && actorsIdle && !showStage(true, scriptId)) {
				keyReleased = false;
				if (puzzleLevel < 11) {
					panelState = 0;
				} else {
					if (getPlayingSound() != 166) {
						playSound(0, 166, 1, false);
					}
					panelState = 0;
				}
				return;
			}
			// Scrolls when the text has more lines than the box shows.
			if (panelState == -1 && entries.size() > (textAreaHeight - 12) / 12) {
				if ((keys & 0x80000L) == 0L && (keys & 0x100L) == 0L
						|| scroll >= entries.size() - (textAreaHeight - 12) / 12) {
					if (((keys & 0x40000L) != 0L || (keys & 4L) != 0L) && scroll > 0) {
						scroll--;
					}
				} else {
					scroll++;
				}
			}
			for (int i = 0; i < 3; i++) {
				columns[i].update(l);
			}
			actorsInPlace = true;
			for (int i = 0; i < 3; i++) {
				int target = optionDrawX[i];
				// Actors walk 3 pixels a frame, with sequence 2 going left and 3 going right.
				int x = columnPos[i];
				if (x != target) {
					if (x > target) {
						x -= 3;
						if (x < target) {
							x = target;
						} else if (columns[i].getSequence() != 2) {
							columns[i].setSequence(2);
						}
					} else if (x < target) {
						x += 3;
						if (x > target) {
							x = target;
						} else if (columns[i].getSequence() != 3) {
							columns[i].setSequence(3);
						}
					}
					columnPos[i] = x;
					columns[i].setOffset(x, 129 - columns[i].getFrameHeight());
				}
				actorsInPlace = actorsInPlace && x == target;
			}
			actorsIdle = true;
			for (int i = 0; i < 3; i++) {
				int target = optionDrawX[i];
				int x = columnPos[i];
				if (x == target) {
					// An actor in place plays its action once, then returns to idle and clears the
					// action.
					if (columns[i].isLastFrame() && actorActionAnim[i] >= 0) {
						if (columns[i].getSequence() != actorActionAnim[i]) {
							columns[i].setSequence(actorsInPlace ? actorActionAnim[i] : idleModes[i]);
						}
					} else if (columns[i].getSequence() != idleModes[i]) {
						columns[i].setSequence(idleModes[i]);
						actorActionAnim[i] = -1;
					}
					columns[i].setOffset(x, 129 - columns[i].getFrameHeight());
				}
				actorsIdle = actorsIdle && actorActionAnim[i] < 0;
			}
			// Silent steps advance by themselves once the actors are settled.
			if (actorsInPlace && menuData[8 + (menuStep - 1) * 11 + 0] < 0 && actorsIdle) {
				if (!showStage(false, scriptId)) {
					if (puzzleLevel < 11) {
						panelState = 0;
					} else {
						if (getPlayingSound() != 167) {
							playSound(0, 167, 1, false);
						}
						panelState = 0;
					}
				}
				actorsInPlace = false;
			}
			// Any key disarms keyReleased until the next release.
			if (keys != 0L) {
				keyReleased = false;
			}
			return;
		}
	}

	public void updateOptions() {
		long keys = readKeys();
		// saveState below 2 rebuilds the list each frame; at 1 it moves to 2 and the screen takes
		// keys.
		if (GameMidlet.saveState < 2) {
			showList(optionIndex);
			if (GameMidlet.saveState != 1) {
				return;
			}
			GameMidlet.saveState = 2;
		}
		// 15 lines fit; scrolling stops with the last line shown.
		if (entries.size() > 13) {
			if ((keys & 0x80000L) == 0L && (keys & 0x100L) == 0L || scroll >= entries.size() - 15) {
				if (((keys & 0x40000L) != 0L || (keys & 4L) != 0L) && scroll > 0) {
					scroll--;
				}
			} else {
				scroll++;
			}
		}
		if (((keys & 0x20000L) != 0L || (keys & 0x40L) != 0L) && keyReleased) {
			keyReleased = false;
			// Right cycles groups 0, 1, 2, 0; left goes back.
			optionIndex++;
			if (optionIndex == 3) {
				optionIndex = 0;
			}
			showList(optionIndex);
		}
		if (((keys & 0x10000L) != 0L || (keys & 0x10L) != 0L) && keyReleased) {
			keyReleased = false;
			optionIndex--;
			if (optionIndex < 0) {
				optionIndex = 2;
			}
			showList(optionIndex);
			setState(9);
		}
		// Select returns to the menu.
		if (((keys & 0x100000L) != 0L || (keys & 0x20L) != 0L || (keys & 0x8000L) != 0L) && keyReleased) {
			keyReleased = false;
			playSound(1, 182, 1, false);
			openMenu(gameStarted ? 1 : 0);
			setState(0);
		}
	}

	public void updateTextScreen() {
		long keys = readKeys();
		if (entries.size() > 15) {
			if ((keys & 0x80000L) == 0L && (keys & 0x100L) == 0L || scroll >= entries.size() - 15) {
				if (((keys & 0x40000L) != 0L || (keys & 4L) != 0L) && scroll > 0) {
					scroll--;
				}
			} else {
				scroll++;
			}
		}
		if (((keys & 0x100000L) != 0L || (keys & 0x20L) != 0L || (keys & 0x8000L) != 0L) && keyReleased) {
			keyReleased = false;
			playSound(1, 182, 1, false);
			// The text state 5 returns to the menu; the results (state 8) go back to the round.
			setState(screenState == 5 ? 0 : 3);
			if (screenState == 3 && bonusMode == 1) {
				bonusSprite.setVisible(true);
			}
		}
	}

	public void updateInfoScreen(long l) {
		long keys = readKeys();
		if (((keys & 0x8000L) != 0L || (keys & 0x100000L) != 0L || (keys & 0x20L) != 0L) && keyReleased) {
			keyReleased = false;
			playSound(1, 182, 1, false);
			// Back to the state beginTurn saved.
			setState(lastFrame);
		}
		if (((keys & 0x10000L) != 0L || (keys & 0x10L) != 0L) && keyReleased && menuCursor > 0) {
			keyReleased = false;
			playSound(1, 181, 1, false);
			selectMenuItem(menuCursor - 1);
		}
		if (((keys & 0x20000L) != 0L || (keys & 0x40L) != 0L) && keyReleased && menuCursor < 17) {
			keyReleased = false;
			playSound(1, 181, 1, false);
			selectMenuItem(menuCursor + 1);
		}
		// Lines that fit below the title and above the picture: 208 - 56 - 48, divided by 12, less
		// 1, gives 7 for a 48 pixel picture.
		int visibleLines = (screenHeight - 48 - 8 - (slideCount > 0 ? itemGrids[slideIndex].getPixelHeight() : 0)) / 12 - 1;
		// Show the next picture every second
		if (slideTimer > 0) {
			slideTimer = (int) (slideTimer - l);
			if (slideTimer <= 0) {
				slideTimer = 1000;
				slideIndex++;
				if (slideIndex >= slideCount) {
					slideIndex = 0;
				}
			}
		}
		if (entries.size() + 1 > visibleLines) {
			if ((keys & 0x80000L) == 0L && (keys & 0x100L) == 0L || scroll >= entries.size() - visibleLines + 1) {
				if (((keys & 0x40000L) != 0L || (keys & 4L) != 0L) && scroll > 0) {
					scroll--;
				}
			} else {
				scroll++;
			}
		}
	}

    protected int dropTimer;
    protected boolean paused2;
    // one bit per colour; gray (6) matches every colour
    static final int[] CELL_FLAGS = {
            0, 1, 2, 4, 8, 16, -1, 0};
    String currentText;
    String menuTitleText;


    public int getScore() {
        return score;
    }

    public boolean canMove(int key) {
        if (key == 0) {
            // Down: a vertical piece at row 12 already reaches 15 and cannot move.
            if (cursorRow + (rotation == 0 ? currentPiece.length : 1) >= 15) {
                return false;
            }
            if (rotation == 0) {
                return grid[cursorRow + currentPiece.length][pieceCol] == 0;
            }
            for (int i = 0; i < currentPiece.length; i++) {
                if (grid[cursorRow + 1][pieceCol + i] != 0) {
                    return false;
                }
            }
            return true;
        }
        if (key == 2 || key == 3) {
            // Sideways: every cell beside a vertical piece, or the cell past the end of a
            // horizontal one, must be free.
            if (key == 2 && pieceCol == 0) {
                return false;
            }
            if (key == 3 &&
                    pieceCol + (rotation == 0 ? 1 : currentPiece.length) >= 7) {
                return false;
            }
            if (rotation == 0) {
                for (int i = 0; i < currentPiece.length; i++) {
                    if (grid[cursorRow + i][pieceCol + (key == 2 ? -1 : 1)] !=
                            0) {
                        return false;
                    }
                }
                return true;
            } else {
                return grid[cursorRow][pieceCol +
                        (key == 2 ? -1 : currentPiece.length)] == 0;
            }
        } else if (key == 1) {
            // Rotating needs columns 1 to 5 when vertical; it tests the two outer cells of the
            // other orientation.
            if (rotation == 0 && (pieceCol <= 0 || pieceCol >= 6)) {
                return false;
            }
            if (rotation == 1 && cursorRow >= 14) {
                return false;
            }
            for (int i = 0; i < currentPiece.length; i = i + 2) {
                if (grid[cursorRow + (rotation == 1 ? i - 1 : 1)][pieceCol +
                                         (rotation == 1 ? 1 : i - 1)] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isBoardEmpty() {
        int size = 0;
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 7; j++) {
                // Cells of the falling piece do not count until it lands.
                if (grid[i][j] != 0 &&
                        ((rotation != 0 || j != pieceCol || i < cursorRow ||
                          i > cursorRow + 2) &&
                         (rotation != 1 || i != cursorRow || j < pieceCol ||
                          j > pieceCol + 2) || pieceLanded)) {
                    size++;
                }
            }
        }
        if (size == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean collectCellsOf(int type) {
        if (clearCount < 0) {
            clearCount = 0;
            clearIndex = 0;
        }
        boolean found = false;
        // Only visible rows 3 to 14 are queued, as index column + 7 * row.
        for (int i = 3; i < 15; i++) {
            for (int j = 0; j < 7; j++) {
                if (grid[i][j] == type) {
                    clearingRow = true;
                    clearQueue[clearCount] = j + 7 * i;
                    clearCount++;
                    found = true;
                }
            }
        }
        // Nothing queued leaves the queue idle.
        if (clearCount == 0) {
            clearCount = -1;
            clearIndex = -1;
        }
        return found;
    }

    public boolean lockCellsOfType(int type) {
        boolean found = false;
        for (int i = 3; i < 15; i++) {
            for (int j = 0; j < 7; j++) {
                // Cells of the colour become gray 6, which matches anything.
                if (grid[i][j] == type) {
                    grid[i][j] = 6;
                    mainGrid.setCell(j, i, specialTile);
                    found = true;
                }
            }
        }
        return found;
    }

    public void shuffleBlocks() {
        byte[] counts = new byte[7];
        byte[][] sorted = new byte[15][7];
        int deadIndex = -1;
        int n;
        for (int row = 0; row < 15; row++) {
            for (int col = 0; col < 7; col++) {
                if (grid[row][col] != 0) {
                    // Each block goes to a random column, never the one holding most so far,
                    // stacking from row 14 up.
                    do {
                        n = GameMidlet.nextRandom(7);
                    } while (n == deadIndex);
                    counts[n]++;
                    if (deadIndex == -1 || counts[n] > counts[deadIndex]) {
                        deadIndex = n;
                    }
                    sorted[15 - counts[n]][n] = grid[row][col];
                    grid[row][col] = 0;
                }
            }
        }
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 7; j++) {
                grid[i][j] = sorted[i][j];
                mainGrid.setCell(j, i, sorted[i][j] == 6 ? specialTile : sorted[i][j]);
            }
        }
    }

    /**
     * Finds every line of three in rows 3 to 14: queues the cells, scores them, clears
     * neighbouring junk and records colour patterns.
     */
    public boolean scanForMatches(boolean preview) {
        int score_ = 0;
        boolean mark;
        boolean found = mark = false;
        for (int i = 4; i >= 0; i--) {
            for (int j = 12 - 1; j >= 0; j--) {
                patternMask[i][j] = 0;
            }
        }
        for (int i = 15 - 1; i >= 0; i--) {
            keyBuffer[i] = flashMasks[i] = 0;
        }
        for (int row = 3; row < 15; row++) {
            for (int col = 0; col < 7; col++) {
                // preview skips the falling piece; empty and junk (7) cells never match.
                if ((preview) && (rotation == 0 && col == pieceCol && row <= cursorRow + 2 && row >= cursorRow ||
                        rotation == 1 && row == cursorRow &&
                        col <= pieceCol + 2 && col >= pieceCol) ||
                        grid[row][col] == 0 || grid[row][col] == 7) {
                    continue;
                }
                // horizontal
                if (col > 0 && col < 6 &&
                        (CELL_FLAGS[grid[row][col - 1]] &
                         CELL_FLAGS[grid[row][col]] &
                         CELL_FLAGS[grid[row][col + 1]]) != 0) {
                    // One bit per matched column in the row's byte.
                    keyBuffer[row] |= 1 << col - 1;
                    keyBuffer[row] |= 1 << col;
                    keyBuffer[row] |= 1 << col + 1;
                    found = true;
                    for (int p = 0; p < 3; p++) {
                        int n = grid[row][(col + p - 1)];
                        if (n == 6) {
                            continue;
                        }
                        // Colour pattern bit 7 - column, so column 0 is 0x80; gray is left out.
                        patternMask[n - 1][row - 3] |= 1 << 7 - (col + p - 1);
                    }
                }
                // vertical
                if (row < 14 &&
                        (CELL_FLAGS[grid[row - 1][col]] &
                         CELL_FLAGS[grid[row][col]] &
                         CELL_FLAGS[grid[row + 1][col]]) != 0) {
                    keyBuffer[row - 1] |= 1 << col;
                    keyBuffer[row] |= 1 << col;
                    keyBuffer[row + 1] |= 1 << col;
                    found = true;
                    for (int p = 0; p < 3; p++) {
                        int n = grid[row + p - 1][col];
                        if (n == 6) {
                            continue;
                        }
                        patternMask[n - 1][row - 4 + p] |= 1 << 7 - col;
                    }
                }
                // diagonal, top left to bottom right
                if (col > 0 && col < 6 && row < 14 &&
                        (CELL_FLAGS[grid[row - 1][col - 1]] &
                         CELL_FLAGS[grid[row][col]] &
                         CELL_FLAGS[grid[row + 1][col + 1]]) != 0) {
                    keyBuffer[row - 1] |= 1 << col - 1;
                    keyBuffer[row] |= 1 << col;
                    keyBuffer[row + 1] |= 1 << col + 1;
                    found = true;
                    for (int p = 0; p < 3; p++) {
                        int n = grid[row + p - 1][col + p - 1];
                        if (n == 6) {
                            continue;
                        }
                        patternMask[n - 1][row - 4 + p] |= 1 << 7 -
                                (col + p - 1);
                    }
                }
                // diagonal, bottom left to top right
                if (col > 0 && col < 6 && row < 14 &&
                        (CELL_FLAGS[grid[row + 1][col - 1]] &
                         CELL_FLAGS[grid[row][col]] &
                         CELL_FLAGS[grid[row - 1][col + 1]]) != 0) {
                    keyBuffer[row + 1] |= 1 << col - 1;
                    keyBuffer[row] |= 1 << col;
                    keyBuffer[row - 1] |= 1 << col + 1;
                    found = true;
                    for (int p = 0; p < 3; p++) {
                        int n = grid[row + 1 - p][(col + p - 1)];
                        if (n == 6) {
                            continue;
                        }
                        patternMask[n - 1][row - 2 - p] |= 1 << 7 -
                                (col + p - 1);
                    }
                }
            }
        }
        // bounding box of the matched cells
        int left = 100;
        int right = 0;
        int cleared = 0;
        int top = 100;
        int bottom = 0;
        if (found) {
            for (int row = 3; row < 15; row++) {
                for (int col = 0; col < 7; col++) {
                    if ((keyBuffer[row] & (1 << col)) != 0) {
                        left = Math.min(col, left);
                        top = Math.min(row, top);
                        right = Math.max(col, right);
                        bottom = Math.max(row, bottom);
                        if (gameType != 0) {
                            // Outside quick games, junk next to a matched cell is marked and
                            // cleared.
                            if (col < 6 && grid[row][col + 1] == 7) {
                                mark = true;
                                flashMasks[row] |= 1 << col + 1;
                            }
                            if (col > 0 && grid[row][col - 1] == 7) {
                                mark = true;
                                flashMasks[row] |= 1 << col - 1;
                            }
                            if (row < 14 && grid[row + 1][col] == 7) {
                                mark = true;
                                flashMasks[row + 1] |= 1 << col;
                            }
                            if (row > 0 && grid[row - 1][col] == 7) {
                                mark = true;
                                flashMasks[row - 1] |= 1 << col;
                            }
                        }
                        // 15 points per matched cell; energy +1 per cell outside mode 2.
                        score_ += 15;
                        if (mode != 2) {
                            addEnergy(1);
                        }
                        if (clearCount < 0) {
                            clearCount = 0;
                            clearIndex = 0;
                        }
                        clearQueue[clearCount] = col + 7 * row;
                        clearCount++;
                    }
                }
            }
            // Counts scans in a row that matched; chains of two or more play 186.
            comboCount++;
            if (comboCount >= 2) {
                if (getPlayingSound() != 184) {
                    playSound(1, 186, 1, false);
                }
                dropTimer = 0;
            }
            // 300 ms wait before the blocks settle.
            finishDelay = 300;
            lockCount++;
        } else {
            comboCount = 0;
        }
        // Chain multiplier: 3 cells first scan give 45; 4 cells in the next give 60 * 2 = 120;
        // mode 2 adds 1.
        score_ *= comboCount + (mode == 2 ? 1 : 0);


        score += score_;
        // Marked junk clears with a blast sprite.
        if (mark) {
            for (int row = 0; row < 15; row++) {
                for (int col = 0; col < 7; col++) {
                    if ((flashMasks[row] & (1 << col)) != 0) {
                        grid[row][col] = 0;
                        mainGrid.setCell(col, row, 0);
                        AnimatedSprite sprite = new AnimatedSprite(blockSprite);
                        sprite.setSequence(0);
                        sprite.setOffset(11 + col * 16 + 8 - 8,
                                         7 + row * 16 - 16);
                        addItem(effectGroup, sprite);
                    }
                }
            }
        }
        // In mode 0 a matched shape template explodes with at least three orbit steps.
        if (gameType != 0 && found && mode == 0 &&
                (matchShapeTemplates() || cleared != 0)) {
            spawnExplosion(left, right, top, bottom,
                           Math.max(actionRemaining, 3));
        }
        // Chains also explode and start the celebration.
        if (comboCount > 1 && cleared == 0) {
            spawnExplosion(left, right, top, bottom, comboCount);
            lastCombo = comboCount;
            celebrationTime = System.currentTimeMillis();
        }
        if (found) {
            // The follow-up action depends on energy: below 33 gives 8, below 66 gives 4 or 6 at
            // random, and otherwise 9.
            if (energy < 33) {
                reactionPose = 8;
            } else if (energy < 66) {
                reactionPose = GameMidlet.nextRandom(2) == 0 ? 4 : 6;
            } else {
                reactionPose = 9;
            }
            reactionPending = true;
        }
        return found;
    }

    public void spawnExplosion(int left, int right, int top, int bottom,
                               int combo) {
        // Box centre on screen, rows shifted up by the 3 hidden rows: top and bottom 10 give y
        // 119.
        int explX = 11 + (left + right) * 16 / 2;
        int explY = 7 + (top + bottom - 6) * 16 / 2;
        orbit.setOffset(explX, explY);
        orbit.setSequence(0);
        orbitStep = 0;
        // 2 + 2 * combo sprites: combo 3 gives 8.
        orbitCount = 2 + (combo * 2);
        orbitRadii = new int[orbitCount];
        clearSlot(orbitGroup);
        for (int i = 0; i < orbitCount; i++) {
            orbitRadii[i] = 5 + combo + GameMidlet.nextRandom(8);
            AnimatedSprite sprite = new AnimatedSprite(alertSprite);
            sprite.setSequence(0);
            sprite.setOffset(explX, explY);
            // Inserted at a random slot position.
            insertItem(orbitGroup, sprite, GameMidlet.nextRandom(slotSize(orbitGroup)));
        }
    }

    public boolean matchShapeTemplates() {
        boolean found = false;
        for (int t = 0; t < actions.size(); t++) {
            Definition template = (Definition) actions.elementAt(t);
            // Templates 203 to 211 above the unlocked level are skipped: levelIndex 2 leaves 205
            // to 211 out.
            if (template.index > levelIndex + 203 - 1 && template.index < 212) {
                continue;
            }
            // Colour -1 tries all five colours.
            for (int col = template.color == -1 ? 0 : template.color;
                         col < (template.color == -1 ? 5 : template.color + 1); col++) {
                // The bound 12 - height keeps the template inside the 12 stored rows.
                for (int offset = 0; offset <= 12 - template.height;
                     offset++) {
                    // row is a horizontal shift: codes >> row move the shape row columns right;
                    // width 3 tries shifts 0 to 4.
                    for (int row = 0;
                         row <= 7 - template.width; row++) {
                        boolean fits = true;
                        for (int k = 0; k < template.height; k++) {
                            byte val = (byte) (template.codes[k] >> row);
                            // Every template bit must be set in the pattern.
                            if ((patternMask[col][offset + k] & val) != val) {
                                fits = false;
                                break;
                            }
                        }
                        if (fits) {
                            found = true;
                            // Each fit queues the template with its colour.
                            queueAction(t, col);
                        }
                    }
                }
            }
        }
        return found;
    }

    public void updateFrame(long now) {
        // Any key release re-arms single-step input.
        keyReleased = true;
        if (!paused2) {
            onIdle(now);
        }
    }

    public void updateAnimation(long now) {
        if (!paused2) {
            processKeys(now);
        }
    }

    public void paintScrollingMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        frame.paint(g);
        drawGlyphs(g, getLocalizedString(230), screenWidth / 2, 12, 1);
        // Group title is string 221 + optionIndex; 13 lines from scroll.
        drawGlyphs(g, getLocalizedString(221 + optionIndex), screenWidth / 2, 12 + 12, 1);
        int n = 0;
        for (int i = scroll; i < entries.size() && n < 13; i++,
             n++) {
            drawGlyphs(g, (String) entries.elementAt(i), screenWidth / 2,
                       n * 12 + 16 + 12 + 24, 1);
        }
        int textWidth = measureText(getLocalizedString(221 + optionIndex)) / 2;
        g.setClip(screenWidth / 2 - textWidth - 6 - 2, 12 + 12 + 2, 6,
                  6);
        // arrowStrip is a strip of 6-pixel frames, and the 6x6 clip picks one of them. An offset
        // of 0 shows frame 0 (left arrow), and -6 shows frame 1 (right arrow).
        g.drawImage(arrowStrip, screenWidth / 2 - textWidth - 6 - 2,
                    12 + 12 + 2, 0);
        g.setClip(screenWidth / 2 + textWidth + 2, 12 + 12 + 2, 6, 6);
        g.drawImage(arrowStrip, screenWidth / 2 + textWidth - 6 + 2,
                    12 + 12 + 2, 0);
    }

    public void paintItemList(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        frame.paint(g);
        int x, y;
        // More than 15 lines shows frame 3 at the bottom when more follow and frame 2 at the top
        // when scrolled.
        if (entries.size() > 15) {
            x = frame.getOffsetX() + frame.getPixelWidth() - 32;
            y = frame.getPixelHeight() + frame.getOffsetY() - 32;
            if (scroll < entries.size() - 15) {
                g.setClip(x, y, 6, 6);
                g.drawImage(arrowStrip, x - 18, y, 0);
            }
            if (scroll > 0) {
                g.setClip(x, 12 + 2, 6, 6);
                g.drawImage(arrowStrip, x - 12, 12 + 2, 0);
            }
        }
        int n = 0;
        for (int i = scroll; i < entries.size() && n < 15; i++,
             n++) {
            drawGlyphs(g, (String) entries.elementAt(i), 12 + 4, n * 12 + 16,
                       0);
        }
    }

    public void paintTitledMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        frame.paint(g);
        if (slideCount > 0) {
            itemGrids[slideIndex].paint(g);
        }
        drawGlyphs(g, menuTitleText, screenWidth / 2, 12, 1);
        // Pages 16 and 17 use string 400; unlocked pages 398; others 399.
        drawGlyphs(g, (menuCursor >= 16 ? getLocalizedString(400) :
                (menuCursor < menuCount ? getLocalizedString(398) : getLocalizedString(399))),
                screenWidth / 2, 12 + 12, 1);
        int rowSpacing = 12;
        // Lines that fit below the title and the picture.
        int n = (frame.getPixelHeight() - 48 - 8 -
                (slideCount > 0 ? itemGrids[slideIndex].getPixelHeight() :
                        0)) / rowSpacing - 1;
        int count = 0;
        for (int i = scroll;
                i < entries.size() && count < n; i++, count++) {
            drawGlyphs(g, (String) entries.elementAt(i), 12 + 4,
                       count * rowSpacing + 48, 0);
        }
        int textWidth = measureText(menuTitleText) / 2;
        // No left arrow on page 0, nor on page 9 when no page is unlocked.
        if (menuCursor > 0 && (menuCount != 0 ||
                menuCursor != 9)) {
            g.setClip(screenWidth / 2 - textWidth - 6 - 2, 12 + 2 + 1, 6,
                      6);
            g.drawImage(arrowStrip, screenWidth / 2 - textWidth - 6 - 2,
                        12 + 2 + 1, 0);
        }
        // Right arrow up to page 17.
        if (menuCursor < 17) {
            g.setClip(screenWidth / 2 + textWidth + 2, 12 + 2 + 1, 6, 6);
            g.drawImage(arrowStrip, screenWidth / 2 + textWidth - 6 + 2, 12 + 2 + 1,
                        0);
        }
        // scroll arrows when the entries do not fit
        if (entries.size() > n) {
            int x = frame.getOffsetX() + frame.getPixelWidth() - 32;
            int y = frame.getPixelHeight() + frame.getOffsetY() - 32;
            if (scroll < entries.size() - n) {
                g.setClip(x, y, 6, 6);
                g.drawImage(arrowStrip, x - 18, y, 0);
            }
            if (scroll > 0) {
                g.setClip(x, 12 + 2, 6, 6);
                g.drawImage(arrowStrip, x - 12, 12 + 2, 0);
            }
        }
    }

    public void paintBoard(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Tiles cursorImage along the top every 16 pixels.
        for (int i = screenWidth / 16 + 1; i >= 0; i--) {
            g.drawImage(cursorImage, i * 16, 0, 0);
        }
        if (backdropImage != null) {
            g.drawImage(backdropImage, backdropX, 50, Graphics.TOP | Graphics.HCENTER);
        }
        if (introStage >= 0) {
            if (animSheet != null) {
                // Title frames are 70 pixels tall; introStage picks one.
                g.setClip(0, titleY, screenWidth, 16 * 4 + 6);
                g.drawImage(animSheet, screenWidth >> 1,
                            titleY - introStage * (16 * 4 + 6), Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawImage(bgImage, screenWidth >> 1, titleY, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (introStage >= 0) {
            g.setClip(0, effectY, screenWidth, 32);
            // Effect frames are 32 pixels tall; introFrame picks one.
            g.drawImage(effectSheet, screenWidth >> 1, effectY - introFrame * 32, Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(0, 0, screenWidth, screenHeight);

        if (loadStep >= 0) {
            g.setColor(255 << 16);
            // The red bar is full at loadStep 19. For example, a width of 176 with loadStep 10
            // fills 172*10/19 = 90 pixels.
            g.fillRect(2, screenHeight - 7, (screenWidth - 4) * loadStep / 19,
                       5);
            g.setColor(0);
            g.drawRect(2, screenHeight - 7, screenWidth - 4, 5);
        } else {
            // "Press key" text blinks, 400 ms in each 800, in the intro once loaded.
            if (screenState == 7 && blink &&
                    System.currentTimeMillis() % 800l > 400l) {
                drawGlyphs(g, getLocalizedString(376), screenWidth / 2,
                           screenHeight - 12 - 2, 1);
            }
        }
    }

/**
 * The gameplay canvas: holds the board grid, the falling three-cell piece
 * and the stored settings.
 */






    // class variables

    byte[][]             savedGrid;




    protected boolean    inputLocked;






    public Image         body;





    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }


    public void placeAllRows() {
        // In mode 2 with the piece still free, settling stops below it so the piece is not pulled
        // down.
        boolean computeEmptyCols = (slotSize(blastGroup) <= 0)
                && (mode == 2)
                && canMove(0)
                && !pieceLanded;
        for (int col = 0; col < 7; col++) {
            int row = 14;
            // Moves each column's blocks down to row 14 in order, from rows 14 to 3.
            for (int tgt = 14; tgt >= 3 && (
                    !computeEmptyCols ||
                    !(rotation == 0
                            && col == pieceCol
                            && tgt == cursorRow + 2)
                    && !(rotation == 1
                            && tgt == cursorRow
                            && (col == pieceCol
                                || col == pieceCol + 1
                                || col == pieceCol + 2))); tgt--) {
                if (grid[tgt][col] != 0) {
                    grid[row][col] = grid[tgt][col];
                    mainGrid.setCell(col, row--, mainGrid.getCell(col, tgt));
                }
            }
            // Clears the rows freed above, up to row 3 or the piece.
            while (row >= 3 && (
                    !computeEmptyCols || !(rotation == 0
                            && col == pieceCol
                            && row == cursorRow + 2)
                    && !(rotation == 1
                            && row == cursorRow
                            && (col == pieceCol
                                    || col == pieceCol + 1
                                    || col == pieceCol + 2)))) {
                grid[row][col] = 0;
                mainGrid.setCell(col, row--, 0);
            }
        }
        // A slowdown may have ended.
        computeDropDelay();
    }

    public boolean handleKey(int keyCode) {
        boolean handled = false;
        // Canvas.DOWN: a piece that cannot move lands, flashing its coloured cells.
        if (keyCode == Canvas.DOWN) {
            if (!(handled = canMove(0))) {
                int state = getPlayingSound();
                if (state != 184 && state != 186) {
                    playSound(1, 180, 1, false);
                }
                for (int k = 0; k < 3; k++) {
                    if (grid[cursorRow
                              + k * (rotation == 0 ? 1 : 0)][pieceCol
                                                             + k
                                                                     * (rotation == 1 ? 1
                                                                             : 0)] != 0
                            && grid[cursorRow
                                     + k
                                             * (rotation == 0 ? 1
                                                     : 0)][pieceCol
                                                            + k
                                                                    * (rotation == 1 ? 1
                                                                            : 0)] != 6) {
                        if (comboRow < 0) {
                            comboRow = 0;
                        }
                        mainGrid.setCell(pieceCol
                                + k * (rotation == 1 ? 1 : 0), cursorRow + k
                                * (rotation == 0 ? 1 : 0), colorTiles[currentPiece[k]
                                - 1]);
                    }
                }
                // Flash tiles restart at their first frames.
                for (int k = 0; k < 5; k++) {
                    mainGrid.setAnimatedTile(colorTiles[k], 1 + k);
                }
                // A horizontal piece may overhang gaps, so the blocks settle first.
                if (rotation == 1) {
                    placeAllRows();
                }
                checkOverflow();
                if (!boardFull) {
                    matched = scanForMatches(false);
                }
            } else {
                // Free to move: one row down.
                movePiece(pieceCol, cursorRow + 1);
            }
        } else if (keyCode == Canvas.LEFT) {
            if (handled = canMove(2)) {
                movePiece(pieceCol - 1, cursorRow);
            }
        } else if (keyCode == Canvas.RIGHT) {
            if (handled = canMove(3)) {
                movePiece(pieceCol + 1, cursorRow);
            }
        }
        return handled;
    }

    public void placeCursor() {
        // Picks a random column with a block in row 14, trying up to eight; the hint points at the
        // first block at or below a random row.
        int col = GameMidlet.nextRandom(7);
        int attempts = 0;
        do {
            if (grid[14][col] != 0) {
                int row = GameMidlet.nextRandom(15);
                while (row < 15 && grid[row][col] == 0) {
                    row++;
                }
                if (row >= 15) {
                    return;
                }
                cursor.setVisible(true);
                cursor.setOffset(11 + col * 16 + 8, 7 + (row - 3) * 16 - 8);
                cursor.setSequence(0);
                return;
            }
            if (++col >= 7) {
                col = 0;
            }
        } while (++attempts <= 7);
    }

    public void clearGrid() {
        for (int row = 0; row < 15; row++) {
            for (int col = 0; col < 7; col++) {
                grid[row][col] = 0;
                if (mainGrid != null) {
                    mainGrid.setCell(col, row, 0);
                }
            }
        }
    }

    /**
     * Queues every block of rows 3 to 14.
     */
    public void collectFullRows() {
        if (clearCount < 0) {
            clearCount = 0;
            clearIndex = 0;
        }
        for (int row = 3; row < 15; row++) {
            for (int col = 0; col < 7; col++) {
                if (grid[row][col] != 0) {
                    clearingRow = true;
                    matched = true;
                    clearQueue[clearCount] = col + row * 7;
                    clearCount++;
                }
            }
        }
        if (clearCount == 0) {
            clearCount = -1;
            clearIndex = -1;
        }
    }

    public void clearPiece(int col, int row) {
        for (int k = 0; k < currentPiece.length; k++) {
            grid[row + (rotation == 0 ? k : 0)][col + (rotation == 1 ? k : 0)] = 0;
            mainGrid.setCell(col + (rotation == 1 ? k : 0), row
                    + (rotation == 0 ? k : 0), 0);
        }
    }

    /**
     * Vertical pieces go down the rows, horizontal ones across the columns.
     */
    public void drawPiece(int col, int row) {
        for (int k = 0; k < currentPiece.length; k++) {
            grid[row + (rotation == 0 ? k : 0)][col + (rotation == 1 ? k : 0)] = currentPiece[k];
            mainGrid.setCell(col + (rotation == 1 ? k : 0), row
                    + (rotation == 0 ? k : 0), currentPiece[k] == 6 ? specialTile
                    : currentPiece[k]);
        }
    }

    public void movePiece(int col, int row) {
        clearPiece(pieceCol, cursorRow);
        pieceCol = col;
        cursorRow = row;
        drawPiece(col, row);
    }

    public void newGame() {
        // Builds a puzzle of triples on the cleared board: each accepted triple must leave exactly
        // one line of three. When no spot is found, takePiece lifts three blocks out as the first
        // piece; if that fails the board is built again.
        board: while (true) {
            clearGrid();
            prepareRound();
            int value = GameMidlet.nextRandom(5) + 1;
            int col = GameMidlet.nextRandom(5);
            int row = 14;
            int orientation = 1;
            // The first triple lies horizontally on row 14 at a column from 0 to 4.
            placePiece(col, row, orientation, value);
            boolean solved = true;
            pair: while (true) {
                int nextValue = GameMidlet.nextRandom(5) + 1;
                if (nextValue != value) {
                    int valueTries = 0;
                    orient: while (true) {
                        int nextOrientation = GameMidlet.nextRandom(4);
                        int orientTries = 0;
                        while (true) {
                            int dr = -2;
                            int rowTries = 0;
                            while (true) {
                                int dc = GameMidlet.nextRandom(5) - 2;
                                int colTries = 0;
                                do {
                                    if (isValidOffset(dc, dr, orientation, nextOrientation)
                                            && isCellFree(col + dc, row + dr, nextOrientation)
                                            && placePiece(col + dc, row + dr, nextOrientation, nextValue)) {
                                        if (hasMatch()) {
                                            col += dc;
                                            row += dr;
                                            orientation = nextOrientation;
                                            value = nextValue;
                                            solved = true;
                                            renderGrid(true);
                                            prepareRound();
                                        } else {
                                            restoreGrid();
                                        }
                                    } else {
                                        solved = false;
                                    }
                                    colTries++;
                                    if (++dc >= 3) {
                                        dc -= 5;
                                    }
                                } while (!solved && colTries < 5);
                                rowTries++;
                                if (++dr >= 5) {
                                    dr -= 7;
                                }
                                if (solved || rowTries >= 7) {
                                    orientTries++;
                                    if (++nextOrientation > 3) {
                                        nextOrientation -= 4;
                                    }
                                    if (!solved && orientTries < 4) {
                                        break;
                                    }
                                    do {
                                        valueTries++;
                                        if (++nextValue > 5) {
                                            nextValue -= 5;
                                        }
                                    } while (nextValue == value);
                                    if (!solved && valueTries < 5) {
                                        continue orient;
                                    }
                                    if (!solved) {
                                        currentPiece = takePiece(col, row, orientation);
                                        if (currentPiece != null) {
                                            rotation = 0;
                                            pieceCol = 3;
                                            cursorRow = 0;
                                            lastDropTime = System.currentTimeMillis();
                                            pieceLanded = false;
                                            System.arraycopy(currentPiece, 0, handSpecs[0], 0, 3);
                                            for (int k = 0; k < 3; k++) {
                                                boardLayers[0].setCell(0, k, handSpecs[0][k]);
                                            }
                                            inputLocked = false;
                                            renderGrid(false);
                                            savedGrid = null;
                                            System.gc();
                                            return;
                                        }
                                        continue board;
                                    }
                                    continue pair;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * deltaX and deltaY are the offset from the previous triple, lastOrientation is its
     * orientation and newOrientation the candidate's. The offset is accepted only when one or two
     * of the three cells pass the test, never none or all three.
     */
    public boolean isValidOffset(int deltaX, int deltaY, int lastOrientation, int newOrientation) {
        int hits = 0;
        for (int k = 0; k < 3; k++) {
            if (deltaX + k * (newOrientation != 0 ? 1 : 0) >= 0
                    && deltaX + k * (newOrientation != 0 ? 1 : 0) <= 2 * (lastOrientation != 0 ? 1 : 0)
                    && deltaY + k
                            * (newOrientation == 3 ? -1 : newOrientation == 1 ? 0 : 1) >= (deltaX + k)
                            * (lastOrientation == 3 ? -1 : lastOrientation == 1 ? 0 : 1)) {
                hits++;
            }
        }
        return hits > 0 && hits < 3;
    }

    public boolean isCellFree(int deltaX, int deltaY, int orientation) {
        // Orientation 0 is vertical, 1 horizontal, 2 down-right and 3 up-right.
        int dc = orientation != 0 ? 1 : 0;
        int dr = orientation == 3 ? -1 : orientation == 1 ? 0 : 1;
        if (deltaX >= 0 && deltaX < 7 && (dc != 1 || deltaX + 2 < 7)) {
            // Triples are built only in rows 8 to 14.
            if (deltaY >= 8 && deltaY < 15 && (dr != 1 || deltaY + 2 < 15)
                    && (dr != -1 || deltaY - 2 >= 8)) {
                if (orientation == 0) {
                    // A vertical triple needs the floor (row 12) or a block under it.
                    return deltaY == 12 || grid[deltaY + 3][deltaX] != 0;
                } else {
                    // Other triples need support under each cell.
                    for (int k = 2; k >= 0; k--) {
                        if (deltaY + k * dr + 1 != 15
                                && (deltaY + k * dr + 1 > 15 || grid[deltaY
                                        + k
                                        * dr
                                        + 1][deltaX
                                        + k * dc] == 0)) {
                            return false;
                        }
                    }
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean hasMatch() {
        int matches = 0;
        for (int row = 3; row < 15; row++) {
            for (int col = 0; col < 7; col++) {
                byte cell;
                if ((cell = grid[row][col]) != 0) {
                    if (col > 0
                            && col < 6
                            && (CELL_FLAGS[grid[row][col - 1]]
                                    & CELL_FLAGS[cell] & CELL_FLAGS[grid[row][col
                                    + 1]]) != 0) {
                        matches += 3;
                    }
                    if (row < 14
                            && (CELL_FLAGS[grid[row - 1][col]]
                                    & CELL_FLAGS[cell] & CELL_FLAGS[grid[row + 1][col]]) != 0) {
                        matches += 3;
                    }
                    if (col > 0
                            && col < 6
                            && row < 14
                            && (CELL_FLAGS[grid[row - 1][col - 1]]
                                    & CELL_FLAGS[cell] & CELL_FLAGS[grid[row + 1][col
                                    + 1]]) != 0) {
                        matches += 3;
                    }
                    if (col > 0
                            && col < 6
                            && row < 14
                            && (CELL_FLAGS[grid[row + 1][col - 1]]
                                    & CELL_FLAGS[cell] & CELL_FLAGS[grid[row - 1][col
                                    + 1]]) != 0) {
                        matches += 3;
                    }
                }
            }
        }
        // True for exactly one line of three.
        return matches == 3;
    }

    public boolean placePiece(int col, int row, int orientation, int value) {
        int dc = orientation != 0 ? 1 : 0;
        int dr = orientation == 3 ? -1 : orientation == 1 ? 0 : 1;
        if (col >= 0 && col < 7 && (dc != 1 || col + 2 < 7)) {
            if (row >= 8 && row < 15 && (dr != 1 || row + 2 < 15)
                    && (dr != -1 || row - 2 >= 8)) {
                // Saved first so restoreGrid can undo.
                saveGrid();
                for (int k = 2; k >= 0; k--) {
                    // An occupied target lifts its column by one row, failing when row 7 is
                    // already taken.
                    if (grid[row + k * dr][col + k * dc] != 0) {
                        if (grid[7][col + k * dc] != 0) {
                            restoreGrid();
                            return false;
                        }
                        for (int r = 8; r <= row + k * dr; r++) {
                            grid[r - 1][col + k * dc] = grid[r][col + k * dc];
                        }
                    }
                    grid[row + k * dr][col + k * dc] = (byte) value;
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public byte[] takePiece(int col, int row, int orientation) {
        // Counts blocks above each cell of the triple: none or fewer than three.
        int dc = orientation != 0 ? 1 : 0;
        int dr = orientation == 3 ? -1 : orientation == 1 ? 0 : 1;
        byte emptyFlags = 0;
        byte notFullFlags = 0;
        for (int k = 2; k >= 0; k--) {
            int stack = 0;
            for (int r = row + k * dr - 1; r > 0; r--) {
                if (grid[r][col + k * dc] != 0) {
                    stack++;
                }
            }
            if (stack < 3) {
                if (stack == 0) {
                    emptyFlags += 1 << k;
                } else {
                    notFullFlags += 1 << k;
                }
            }
        }
        byte[] piece;
        // With any column clear above, the top block of each column is taken.
        if (emptyFlags != 0) {
            piece = new byte[3];
            for (int k = 0; k < 3; k++) {
                int r = 0;
                while (grid[r][col + k * dc] == 0) {
                    r++;
                }
                piece[k] = grid[r][col + k * dc];
                grid[r][col + k * dc] = 0;
            }
            return piece;
        } else if (notFullFlags != 0) {
            // Otherwise three blocks come from a random column with one or two above.
            int chosen = GameMidlet.nextRandom(3);
            while ((notFullFlags & 1 << chosen) == 0) {
                chosen++;
                chosen %= 3;
            }
            piece = new byte[3];
            int count = 0;
            for (int r = 7; r < 15 && count < 3; r++) {
                if (grid[r][col + chosen * dc] != 0) {
                    piece[count] = grid[r][col + chosen * dc];
                    grid[r][col + chosen * dc] = 0;
                    count++;
                }
            }
            return piece;
        } else {
            return null;
        }
    }

    public void renderGrid(boolean fromSaved) {
        for (int col = 0; col < 7; col++) {
            for (int row = 0; row < 15; row++) {
                // true renders the snapshot taken by saveGrid.
                mainGrid.setCell(col, row, fromSaved ? savedGrid[row][col]
                        : grid[row][col]);
            }
        }
    }

    public void saveGrid() {
        // Allocated once, then reused.
        if (savedGrid == null) {
            savedGrid = new byte[15][7];
        }
        for (int r = 0; r < 15; r++) {
            System.arraycopy(grid[r], 0, savedGrid[r], 0, 7);
        }
    }

    public void restoreGrid() {
        for (int r = 0; r < 15; r++) {
            System.arraycopy(savedGrid[r], 0, grid[r], 0, 7);
        }
    }

    /**
     * Splits on spaces; '\\' and '\n' force a break.
     */
    public void wrapText(String src, int paneWidth, Vector lines) {
        char ch = ' ';
        String word = "";
        String current = "";
        int wordWidth = 0;
        int w = 0;
        lines.removeAllElements();
        // i runs to the length itself so the last word is placed.
        for (int i = 0, e = src.length(); i <= e; i++) {
            if (i == e || (ch = src.charAt(i)) == ' ' || ch == '\\' || ch == '\n') {
                int wDelta = measureText(word) + (w > 0 ? measureText(" ") : 0);
                // A word that would reach paneWidth starts a new line.
                if (w + wDelta < paneWidth) {
                    current = current + (w > 0 ? " " + word : word);
                    w += wDelta;
                } else {
                    lines.addElement(current);
                    current = word;
                    w = wDelta;
                }
                if (ch == '\\' || ch == '\n') {
                    lines.addElement(current);
                    w = 0;
                    current = "";
                }
                word = "";
            } else {
                word = word + ch;
            }
        }
        if (current.length() > 0) {
            lines.addElement(current);
        }
    }

    public void saveSettings() {
        // Record 0 holds the best level and the unlock flags.
        byte[] prefs = new byte[2];
        prefs[0] = bestLevel;
        prefs[1] = unlockFlags;
        store.putBytes(0, prefs, true);
    }

    public void loadSettings() {
        try {
            byte[] prefs = store.getBytes(0);
            // Anything but two bytes starts over at zero.
            if (prefs == null || prefs.length != 2) {
                bestLevel = 0;
                unlockFlags = 0;
            } else {
                bestLevel = prefs[0];
                unlockFlags = prefs[1];
            }
        } catch (Exception ex) {
            bestLevel = 0;
            unlockFlags = 0;
            // A read failure rewrites the defaults.
            saveSettings();
        }
    }

    public void resetScores() {
        bestLevel = 0;
        unlockFlags = 0;
        saveSettings();
        gameStarted = false;
        int nextIndex = 0;
        int spareIndex1 = -1;
        int spareIndex2 = -1;
        int extraIndex = -1;
        // Mirrors allocateOptions: effects on, music off, no extra option.
        int effectsIdx = nextIndex++;
        int musicIdx = nextIndex++;
        if (effectsIdx >= 0) {
            setOption(effectsIdx, true);
        }
        if (musicIdx >= 0) {
            setOption(musicIdx, effectsIdx < 0);
            if (store.musicOn) {
                playSound(0, 161, -1, false);
            }
        }
        if (extraIndex >= 0) {
            setOption(extraIndex, true);
        }
        // The store resets and saves its score groups.
        store.initFields();
        store.saveGroups();
    }

    public GameScreen(GameMidlet midlet) throws IOException {
        // false keeps keyPressed and keyReleased called.
        super(false);
        init(midlet);
    }


    // Start and the per-frame dispatchers.

    public void init(GameMidlet midlet) throws IOException {
        start(midlet);
        setFrameRate(12);
        // The pixel buffers drawBuffer lays over a paused frame: one half-dark row, copied down.
        cells = new int[bufferWidth];
        cellCounts = new int[bufferWidth * bufferHeight];
        for (int i = 0; i < bufferWidth; i++) {
            cells[i] = 0x80000000;
        }
    }

    public void restartGame() {
        showCurrentState();
    }

    // Runs the update methods of the inner state, once a frame.
    public void updateTick(long dt) {
        switch (screenState) {
            case 7:
                updateIntro(dt, true);
                break;
            case 0:
                handleMenuKeys();
                updatePanel();
                break;
            case 1:
            case 2:
                updateDialog(dt);
                updatePanel();
                break;
            case 5:
            case 8:
                updateTextScreen();
                break;
            case 6:
                updateInfoScreen(dt);
                break;
            case 9:
                updateOptions();
                break;
            case 3:
                // frameCount advances only in rounds; the animations use its parity.
                frameCount++;
                updateGame(dt, true);
                if (!stageEnded) {
                    updateTimeMode(dt);
                }
                updatePanel();
                break;
            default:
                break;
        }
    }

    // Paints the inner state.
    public void paintPhase(Graphics g) {
        switch (screenState) {
            case 7:
                paintBoard(g);
                break;
            case 0:
                paintBoard(g);
                paintMenu(g);
                paintPanel(g);
                break;
            case 1:
            case 2:
                paintScript(g);
                paintPanel(g);
                break;
            case 5:
            case 8:
                paintItemList(g);
                break;
            case 6:
                paintTitledMenu(g);
                break;
            case 9:
                paintScrollingMenu(g);
                break;
            case 3:
                paintRound(g);
                paintPanel(g);
                break;
            default:
                break;
        }
    }

    // A script step: the backdrop, the three actors standing on y = 129, the step's text in a box
    // at boxTop and the key hints (alerts) at the bottom.
    public void paintScript(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = screenWidth / 16 + 1; i >= 0; i--) {
            g.drawImage(cursorImage, i * 16, 0, 0);
        }
        for (int i = 0; i < 3; i++) {
            columns[i].paintAll(g);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(2, boxTop, screenWidth - 4, textAreaHeight);
        g.setColor(0xffffff);
        g.drawRect(2, boxTop, screenWidth - 5, textAreaHeight - 1);
        int n = 0;
        // Only the lines that fit the box.
        for (int i = scroll; i < entries.size() && n < (textAreaHeight - 12) / 12; i++, n++) {
            drawGlyphs(g, (String) entries.elementAt(i), 12, boxTop + 6 + n * 12, 0);
        }
        for (int i = 0; i < alerts.size(); i++) {
            drawGlyphs(g, (String) alerts.elementAt(i), screenWidth / 2, screenHeight - 28 + i * 12, 1);
        }
    }

    // The sliding panel at panelY names what starts: the scenario, the level or the game mode. A
    // scenario is named from the scriptId its menu set (labelId, which every mode's tutorial
    // scripts set too, follows only once its script runs). A level's name is 364 + its number;
    // puzzleLevel becomes that number only when its round is set up, so in the menu and the
    // tutorials (states 0 and 1) it is one less.
    public void paintPanel(Graphics g) {
        if (panelState == -1) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The panel image hangs 32 pixels above panelY.
        g.drawImage(panelImage, 0, panelY - 32, 0);
        drawGlyphs(g, getLocalizedString(gameType == 3 ? 382 + (scriptId - 11) : gameType == 1 ? 364 + puzzleLevel + (screenState < 2 ? 1 : 0) : 221 + gameType),
                screenWidth / 2, panelY - 6, 1);
    }

    // The round: the board (rows 3 to 14 show, 16 px cells from 11, 7), the columns while they
    // fall, the sprites and particles, the previews at layout 0 to 2, then score, time, level and
    // energy at layout 3, the banner and the message of a running action.
    public void paintRound(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = screenWidth / 16 + 1; i >= 0; i--) {
            g.drawImage(cursorImage, i * 16, 0, 0);
        }
        g.setColor(0);
        g.fillRect(11, 7, 7 * 16, 12 * 16);
        g.setClip(11, 7, 7 * 16, 12 * 16);
        // Offset -48 hides rows 0 to 2.
        mainGrid.setOffset(11, 7 - 3 * 16);
        mainGrid.paint(g);
        if (collapseStart >= 0L) {
            for (int c = 0; c < 7; c++) {
                columnMeters[c].setOffset(11 + c * 16, 7 - 3 * 16 + columnDelays[c]);
                columnMeters[c].paint(g);
            }
        }
        paintSlot(blastGroup, g, 0, 0);
        paintSlot(orbitGroup, g, 0, 0);
        paintSlot(effectGroup, g, 0, 0);
        cursor.paintAll(g);
        g.setColor(0xffffff);
        for (int i = 0; i < actors.size(); i++) {
            Particle p = (Particle) actors.elementAt(i);
            g.fillRect(p.x, p.y, 3, 3);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < effects.size(); i++) {
            Particle p = (Particle) effects.elementAt(i);
            g.fillRect(p.x, p.y, 3, 3);
        }
        for (int i = 0; i < 3; i++) {
            boardLayers[i].setOffset(layout[i][0], layout[i][1]);
            boardLayers[i].paint(g);
        }
        boardSprite.paintAll(g);
        bonusSprite.paintAll(g);
        characterSprite.paintAll(g);
        endSprite.paintAll(g);
        int x = layout[3][0];
        int y = layout[3][1];
        drawText(g, "" + score, screenWidth - 2, y, 8);
        // 95000 ms shows "1:35".
        drawText(g, (timeLeft / 60000) + ":" + (timeLeft / 10000 % 6) + (timeLeft / 1000 % 10), screenWidth - 2, y + 14, 8);
        drawText(g, "" + (gameType == 1 ? puzzleLevel : dropLevel), screenWidth - 2, y + 28, 8);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x404040);
        // 50 pixel bar: energy 80 fills 40 pixels in green.
        g.fillRect(x, y + 44, 6, 50);
        g.setColor(energy >= 66 ? 0x00ff00 : energy >= 33 ? 0xffff00 : 0xff0000);
        g.fillRect(x, y + 44 + 50 - energy / 2, 6, energy / 2);
        drawCounter(g, 67, 20);
        if (bannerId > 0) {
            drawGlyphs(g, getLocalizedString(bannerId), 67, 90, 1);
        }
        if (actionStartTime != -1L) {
            comboSprite.paintAll(g);
            drawGlyphs(g, currentMessage, 67, bannerY, 1);
            if (hintGrid != null) {
                g.setClip(0, 0, screenWidth, screenHeight);
                hintGrid.paint(g);
            }
        }
    }

    long keysRead;

    // Keys as the states poll them: every key pressed since the last poll; released keys drop out.
    // A key that was reported while keyReleased was armed has had its step, so it is not reported
    // again after its release, which re-arms keyReleased: one press is one step.
    public long readKeys() {
        // A key pressed and released between two polls is still reported once, since keysRead does
        // not yet hold it.
        long keys = keysPressed & ~(keysReleased & keysRead);
        keysPressed &= ~keysReleased;
        keysReleased = 0L;
        // A held key keeps being reported; callers step once per press through keyReleased.
        keysRead = (keysRead | (keyReleased ? keys : 0L)) & keysPressed;
        return keys;
    }

    public void clearInput() {
        keysPressed = 0L;
        keysReleased = 0L;
    }

    // The loading bar: 100 px wide, centred when x is -1.
    public void setCounter(int x, int y) {
        barWidth = 100;
        barHeight = 4;
        barX = (x == -1) ? (getWidth() - barWidth) / 2 : x;
        barY = y;
    }

    public void releaseResources() {
        backImage = null;
        System.gc();
    }

    // Loads the board's images and layers; the loading bar is then cleared.
    public void resetState() {
        loadBoard();
        loadStep = -1;
    }

    public void resetCursor() {
        menuIndex = 0;
    }

    // Info page index (0 to 17): the shape of record index in resource 131, its name, its text
    // (string index + 300) and its pattern in block tiles below the text.
    public void selectMenuItem(int index) {
        menuCursor = index;
        scroll = 0;
        slideCount = 0;
        entries.removeAllElements();
        menuTitleText = "";
        // Pages beyond the templates stay empty.
        if (index >= actions.size()) {
            return;
        }
        Definition shape = (Definition) actions.elementAt(index);
        menuTitleText = shape.label;
        wrapText(getLocalizedString(shape.index + 300), 145, entries);
        TiledLayer grid = new TiledLayer(shape.width, shape.height, tileSheet, 16, 16);
        for (int i = 0; i < shape.height; i++) {
            for (int j = 0; j < shape.width; j++) {
                // Bit 7 is the leftmost cell; colour 1 + index % 5.
                if ((shape.codes[i] << j & 128) != 0) {
                    grid.setCell(j, i, 1 + index % 5);
                }
            }
        }
        grid.setOffset((screenWidth - grid.getPixelWidth()) / 2, screenHeight - 24 - grid.getPixelHeight());
        itemGrids = new TiledLayer[] {grid};
        slideIndex = 0;
        slideCount = 1;
    }

    // Releases the least played cached sounds while they hold more than count bytes.
    private void pruneSounds() {
        while (totalBytes > count) {
            int k = -1;
            for (int j = 0; j < playerCount; j++)
                if (streams[j] != null && playCounts[j] > 0 && soundIds[j] != playingSound
                        && (k == -1 || playCounts[j] < playCounts[k]))
                    k = j;
            if (k == -1)
                return;
            try {
                streams[k].reset();
                totalBytes -= streams[k].available();
                streams[k] = null;
            } catch (IOException e) {
            }
            releaseSound(soundIds[k]);
        }
    }

    // The game is over: its score goes to the table, and the menus offer no Resume of it.
    public void endGame() {
        gameStarted = false;
        gameEnded = true;
    }

    // A round: the board, hand and counters from resetGame, two minutes on the clock, and a full
    // board ends the game.
    public void startRound(boolean newGame) {
        resetGame(newGame);
        gameOver = false;
        stageEnded = false;
        timeUp = false;
        timeLeft = 120000L;
        hintTimer = 3000L;
        exitOnFull = true;
        gridSprite.setVisible(true);
        keypadSprite.setVisible(true);
    }

    // -1 pushes one block in the hands' colours up into the bottom of a random column, carrying
    // the falling piece along when it is in that column. Matches clear these blocks in every mode;
    // value 7 is dropJunkBlock's, which only a match beside it clears, and not in a quick game. A
    // count holds the next push back that many seconds.
    public void pushRows(int seconds) {
        if (seconds > 0) {
            // Delays the next push: 5 with tickInterval 3000 gives 8 seconds.
            lastTickTime = System.currentTimeMillis() + seconds * 1000L;
            return;
        }
        if (!pieceLanded) {
            clearPiece(pieceCol, cursorRow);
        }
        int col = GameMidlet.nextRandom(7);
        for (int r = 0; r < 14; r++) {
            // The column moves up one; its top cell is lost.
            grid[r][col] = grid[r + 1][col];
        }
        grid[14][col] = (byte) (GameMidlet.nextRandom(Math.min(5, 4 + dropLevel / 3)) + 1);
        if (!pieceLanded) {
            // The falling piece rides up when it is in that column, unless at row 0.
            if (cursorRow > 0 && (rotation == 0 ? pieceCol == col : col >= pieceCol && col <= pieceCol + 2)) {
                cursorRow--;
            }
            drawPiece(pieceCol, cursorRow);
        }
        renderGrid(false);
    }

    // The clock ran out (or an end was asked for): the game is over and its score goes to the
    // table.
    public boolean finishStage(boolean won) {
        endGame();
        return true;
    }

    // A level is cleared: the celebration particles run, in place of a combo's, and the results
    // text shows, once, until the next level starts.
    public void showVictory() {
        if (celebrationTime == -1L || lastCombo > 1) {
            celebrationTime = System.currentTimeMillis();
            lastCombo = 0;
            resultsPending = true;
        }
    }

    public void setHint(boolean on) {
        hintShown = on;
        if (on) {
            placeCursor();
        }
    }

    public void setSpeed(int speed) {
        dropLevel = speed;
    }

    // A snapshot of the board that restoreGrid goes back to.
    public void prepareRound() {
        saveGrid();
    }

    // The cleared board is refilled with a puzzle of triples to place.
    public void enterPlaceMode() {
        newGame();
    }

    public void showEffect(int id, int arg) {
        queueAction(id, arg);
    }

    // Mode 2 waits focusDelay, then lasts focusDuration, then play goes back to mode 0.
    public void updateFocus(long delta) {
        if (focusDelay > 0L) {
            focusDelay -= delta;
        } else {
            focusDuration -= delta;
            if (focusDuration <= 0L) {
                mode = 0;
                boardSprite.setVisible(false);
                bonusSprite.setVisible(false);
            }
        }
    }

}
