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

/**
 * Game canvas: runs the main loop, paints the splash and game screens
 * and keeps the option settings.
 */
public class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    /**
     * Store reference for callbacks
     */
    public HighScoreMidlet store;

    /**
     * Graphics and buffer management
     */
    private Graphics g;

    /**
     * Buffer management for paused state
     */
    public int[] cellCounts;
    public int[] cells;
    public int bufferWidth;
    public int bufferHeight;
    public int viewX;
    public int viewY;
    public boolean paused;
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
    static boolean pendingExit;
    static boolean splashShown;

    /**
     * Resources
     */
    public byte[] sineTable;
    public Image backImage;
    public Image iconImage;
    public Image soundIcon;
    boolean gameOver;
    int frameCount;
    boolean ready;
    int levelLimit = 7;
    int previousState = 7;
    public boolean inputEnabled;

    /**
     * Loading bar and sound icon layout
     */
    int score2;
    int barX;
    int barY;
    int barWidth;
    int barHeight;
    int backColor;
    int iconX;
    int iconY;
    int margin;
    int slotCount;
    public int blinkPhase;

    /**
     * Key code mapping
     */
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42,
            48, 35};
    private int[] gameKeyMasks = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360,
            4194304, 16777216};
    Command backCommand;
    Command okCommand2;

    /**
     * Configuration options
     */
    int pendingIndex = -1;
    int optionIndex2 = -1;
    int selectedIndex = -1;
    int optionIndex4 = -1;
    String[] optionLabels;
    boolean[] optionStates;
    private int optionCount;
    private int[] colorSet;
    private int phase;
    private List optionsList;
    private Vector slotLists;

    /**
     * Display management
     */
    private Display display;
    public boolean soundOn = false;
    public long initTime;
    long lastTime;
    public boolean interrupted;
    private boolean restartPending;
    long frameTime;
    long maxFrameTime;
    int animTick;
    public boolean alertShown = false;
    private Alert alert;
    private int alertState;

    /**
     * Media handling
     */
    static final String[] SOUND_EXTENSIONS = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
    static final String[] SOUND_TYPES = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf",
            "audio/mp3"};
    Player[] players;
    InputStream[] streams;
    int[] charWidths;
    short[] soundIds;
    short[] pieceCodes;
    boolean[] flags;
    int capacity;
    int maxPrefetched;
    int playerCount;
    int prefetchedCount;
    int totalBytes;
    int playingSound;
    int soundCount;
    boolean stopRequested;
    boolean loopRequested;
    int lastSoundId;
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
    public Command backCommand2;
    public Command okCommand;
    public Command cancelCommand;
    public Command exitCommand;
    public Command helpCommand;
    Form aboutForm;
    Form helpForm;
    Form settingsForm;
    List menuList;
    List mainList;
    Image[] menuIcons;
    String statusText;
    Thread soundThread;
    int menuIndex;

    /**
     * Drawing colors
     */
    protected static final int[] FLASH_COLORS = {16777215, 16776960, 16744448, 16711680};
    protected static final int[] BLOCK_SIZES = {32, 32, 24};
    protected static final int[] ITEM_COLORS = {16719623, 8329127, 1538047, 515847, 16777031, 13553374};
    final int screenWidth = getWidth();
    final int screenHeight = getHeight();
    protected int layoutMode;

    /**
     * Maps, images and sprites
     */
    TileMap backgroundMap;
    TileMap[] backgroundMaps;
    TileMap boardMap;
    TileMap[] boardMaps;
    TileMap[] overlayMaps;
    TileMap overlayMap;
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
    byte currentPiece;
    byte nextPiece;
    byte[] queue;
    byte[] history;
    byte difficulty;
    byte speed;
    byte mode;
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
    protected int boardTop;
    protected int cellSize;
    protected int dropSpeed;
    protected int[] matchCounts;
    protected int selectedItem = -1;
    protected int menuTop;
    protected int menuSelection;
    protected int menuScroll;
    protected int pageIndex;
    protected int pageCount;
    protected int textLine;
    protected int lineCount;
    protected int targetScore;
    protected int timeLimit;
    protected int timeLeft;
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
    protected int totalCount = 19;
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

    public void setStore(HighScoreMidlet s) {
        store = s;
        setFullScreenMode(true);
        setViewport(0, 0, getWidth(), getHeight());
        g = getGraphics();
    }

    public void setFullScreenMode(boolean mode) {
        super.setFullScreenMode(mode);
    }

    public void flushFrame() {
        try {
            paintCanvas(g);
            flushGraphics();
        } catch (Exception e) {
            // A failed paint or flush drops the frame and fetches the graphics context again for
            // the next one.
            g = getGraphics();
        }
    }

    public void paint(Graphics gr) {
        super.paint(gr);
    }

    public void setViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        // A size change drops both pixel buffers; they have to be allocated again before
        // drawBuffer runs while paused.
        if (w != bufferWidth || h != bufferHeight) {
            cells = null;
            cellCounts = null;
        }
        bufferWidth = w;
        bufferHeight = h;
    }

    public final void drawView(Graphics gr) {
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
        // Only a paused canvas draws the saved buffer, and paused is cleared on every call, so it
        // has to be set again before each frame that should show it.
        if (paused) {
            int offsetX = 0;
            int offsetY = 0;
            int width = bufferWidth;
            int height = bufferHeight;
            // The clip is set at the requested position before any edge cut, so cut parts are
            // clipped away rather than drawn shifted.
            gr.setClip(x, y, bufferWidth, bufferHeight);
            boolean flag = true;
            if (x < 0) {
                if (x < -width) {
                    flag = false;
                } else {
                    // Cut at the left: x = -10 with a width of 176 starts reading 10 pixels into
                    // each row and draws 166 columns at x = 0.
                    offsetX = -x;
                    width += x;
                    x = 0;
                }
            }
            if (y < 0) {
                // When the position lies fully past an edge, nothing is drawn, but the refill
                // below still runs.
                if (y < -height) {
                    flag = false;
                } else {
                    // The buffer is row-major, so skipping rows means skipping whole rows of
                    // pixels: y = -3 with bufferWidth 176 starts at offset 528.
                    offsetY = bufferWidth * -y;
                    height += y;
                    y = 0;
                }
            }
            if (flag) {
                // The scan length is always bufferWidth, so rows stay aligned even when fewer
                // columns are drawn; alpha is honoured.
                gr.drawRGB(cellCounts, offsetY + offsetX, bufferWidth, 0 + x, 0 + y, width, height, true);
            }
            if (running) {
                // Copies the single saved row in cells into every row of cellCounts, so
                // cellCounts.length must be a multiple of bufferWidth and cells must hold at least
                // bufferWidth values.
                for (int i = 0; i < cellCounts.length; i += bufferWidth) {
                    System.arraycopy(cells, 0, cellCounts, i, bufferWidth);
                }
            }
        }
        paused = false;
    }

    public int getHeight() {
        // The height is fixed at 208 whatever the device reports; screenHeight, the icon layout
        // and all fills depend on it.
        return 208;
    }

    /**
     * Vibrates when vibration is switched on.
     *
     * @param msec duration in milliseconds
     */
    public void vibrate(long msec) {
        try {
            // Vibration happens only when store.dirty is set, which setOptionValue does for
            // selectedIndex. Any failure is ignored.
            if (store.dirty) {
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
    public void start(HighScoreMidlet store) {
        setStore(store);
        barX = 0;
        barY = 0;
        barWidth = 0;
        barHeight = 0;
        score2 = 0xFFFFFF;
        backColor = 0xFFFFFF;
        margin = 10;
        slotCount = 7;
        // With the fixed height of 208, the icon sits 10 px from the right edge at y = 201. Its
        // shadow reaches y = 206, still inside the screen.
        iconX = getWidth() - margin;
        iconY = getHeight() - slotCount;
        display = Display.getDisplay(store);
    }

    /**
     * Loads data and options, then shows the start menu.
     */
    protected void startup() {
        setFadeStart(0);
        // When the store data fails to load, options, stage 3 and the sine table are not loaded.
        if (!store.initData()) {
            return;
        }
        phase = 0;
        colorSet = new int[10];
        colorSet[phase++] = 624064328;
        colorSet[phase++] = 1401116497;
        colorSet[phase++] = 926118741;
        colorSet[phase++] = 1113995072;
        allocateOptions();
        readOptions();
        try {
            loadStage(3);
        } catch (Exception err) {
        }
        showStartMenu();

        // Read only after the start menu has been answered.
        sineTable = HighScoreMidlet.readBytes(5);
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
        String[] options = new String[2];
        int index = 0;
        options[index++] = getText(7);
        options[index++] = getText(8);
        optionsList = new List(getText(45), List.IMPLICIT, options, null);
        optionsList.setCommandListener(this);
        showScreen(optionsList);
        try {
            // Blocks the calling thread until another thread calls notify on this canvas; wait
            // needs the monitor, so the method is synchronized.
            this.wait();
        } catch (Exception e) {
        }
        showScreen(this);
    }

    int allocateOptions() {
        int count = 0;
        // The two sound options always take indexes 0 and 1; any labelled options follow.
        // selectedIndex and optionIndex4 stay -1 unless set elsewhere.
        this.pendingIndex = count++;
        this.optionIndex2 = count++;
        if (this.optionLabels != null) {
            count += this.optionLabels.length;
        }
        optionStates = new boolean[count];
        return count;
    }

    void readOptions() {
        String settings = store.getStringValue("cfg");
        if (settings == null) {
            // With no saved settings every option starts on. Only as many characters as there are
            // options are read, and anything but '1' means off.
            settings = "1111";
        }
        for (int i = 0; i < Math.min(settings.length(), optionStates.length); i++) {
            optionStates[i] = settings.charAt(i) == '1';
        }
        applyOptions(optionStates);
    }

    public void saveOptions() {
        StringBuffer settings = new StringBuffer();
        if (optionStates != null) {
            for (int i = 0; i < optionStates.length; i++) {
                settings.append(optionStates[i] ? '1' : '0');
            }
            // One character per option, '1' for on and '0' for off, in index order, which is the
            // format readOptions expects.
            store.putString("cfg", settings.toString(), true);
        }
    }

    public void applyOptions(boolean options[]) {
        // Applied from the highest index down, so index 0 is applied last.
        for (int i = options.length - 1; i >= 0; i--) {
            setOption(i, options[i]);
        }
    }

    public void setOptionValue(int index, boolean value) {
        optionStates[index] = value;
        // The two sound options exclude each other: turning one on while the other's store flag is
        // set turns the other off. Turning either off stops its players.
        if (index == pendingIndex) {
            store.loaded = value;
            if (value && optionIndex2 != -1 && store.visible) {
                setOption(optionIndex2, false);
            }
            if (!value) {
                stopPlayers(1);
            }
        } else if (index == optionIndex2) {
            store.visible = value;
            if (value && pendingIndex != -1 && store.loaded) {
                setOption(pendingIndex, false);
            }
            if (!value) {
                stopPlayers(0);
            }
        } else if (index == selectedIndex) {
            store.dirty = value;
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
        try {
            // A PNG resource is tried first; if it fails, the raw bytes for the same id are
            // decoded. An IOException is thrown when both fail.
            image = Image.createImage(HighScoreMidlet.buildResourcePath(id, "png"));
            if (image != null) {
                return image;
            }
        } catch (Exception err) {
        }
        byte data[] = HighScoreMidlet.readBytes(id);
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
        // Slot ids are plain Vector indexes; slots are never removed, so ids stay valid.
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
        // Painted from last to first, so element 0 ends up on top. Any item that is not an
        // AnimatedSprite must be a TileMap, or the cast throws.
        for (int i = slot.size() - 1; i >= 0; i--) {
            Object item = slot.elementAt(i);
            if (item instanceof AnimatedSprite) {
                ((AnimatedSprite) item).paintFrame(this, g, x, y);
            } else {
                ((TileMap) item).paintAt(g, x, y);
            }
        }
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
        // Integer division: 15 fps gives 66 ms. fps 0 throws ArithmeticException, and fps above
        // 1000 gives 0, which makes the loop yield instead of sleep.
        frameDelay = 1000 / fps;
    }

    /**
     * Game loop.
     */
    public void runLoop() {
        // restartPending is set by changeState for states 1 and 8; in that case the lists are
        // shown and the loop is not entered.
        if (restartPending) {
            restartPending = false;
            showMainList();
            showMainList2();
            return;
        }
        if (levelLimit != 9) {
            if (levelLimit == 7) {
                // ready only becomes true when initGame returns normally; okCommand2 is added
                // either way.
                if (!ready) {
                    initForms();
                    showSplash();
                    try {
                        initGame();
                        ready = true;
                    } catch (Exception exp) {
                    }
                    if (okCommand2 != null) {
                        addCommand(okCommand2);
                    }
                }
            } else if (levelLimit == 2) {
                // When animTick reaches 2, command 8 is issued unless pendingExit is set. In that
                // case the flag is consumed and play goes on.
                if (animTick == 2) {
                    animTick = -1;
                    if (!pendingExit) {
                        handleCommand(8);
                        return;
                    }
                    pendingExit = false;
                }
                synchronized (this) {
                    System.gc();
                }
            }
        }
        lastTime = System.currentTimeMillis();
        int fr = 0;
        int secSkipped = 0;
        int totalSkipped = 0;
        long sleepTime = 0;
        // The loop ends as soon as the thread field no longer refers to the running thread, so
        // replacing or clearing that field stops the loop.
        while (Thread.currentThread() == thread) {
            long thisTime = System.currentTimeMillis();
            long dt = thisTime - lastTime;
            lastTime = thisTime;
            initTime += dt;
            // Toggles every 250 ms: initTime 600 gives 600 / 250 = 2, which is even, so 0;
            // initTime 800 gives 3, so 3. drawSoundIcon switches between the drawn arrow and the
            // icon on this value.
            blinkPhase = (initTime / 250L & 1L) == 0 ? 0 : 3;
            if (levelLimit == 7 && (initTime > 5000 || initTime > 1)) {
                handleCommand(1);
                return;
            }
            // When the game ends, the result of submitting the score becomes the next command.
            if (levelLimit == 2 && gameEnded) {
                handleCommand(getLevelFlags());
                previousState = 1;
                return;
            }
            // showScreen and changeState set maxFrameTime to -1, so this mask clears frameTime on
            // the next frame. Once maxFrameTime is back to 0, the mask is all ones and frameTime
            // is kept.
            frameTime &= ~maxFrameTime;
            maxFrameTime = 0;
            try {
                switch (levelLimit) {
                    case 2:
                        updateTick(dt);
                        break;
                    default:
                        updateState(dt);
                }
            } catch (Exception ie) {
                return;
            }
            flushFrame();
            try {
                if (frameDelay > 0) {
                    // Sleeps for the rest of the frame but never less than 5 ms: frameDelay 66
                    // with 20 ms of work sleeps 46 ms; 80 ms of work still sleeps 5.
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
        this.frameCount = 10 + startTicks;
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
        if (backImage != null || levelLimit != 7) {
            // The fill is white until the second splash has been shown, then backColor. Nothing is
            // filled in state 7 while there is no image.
            if (splashShown) {
                fillBackground(g);
            } else {
                g.setColor(0xffffff);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        }
        if (backImage != null) {
            // Centred: a 100 px tall image on the 208 px height is drawn at y = 54.
            g.drawImage(backImage, (getWidth() - backImage.getWidth()) / 2, (getHeight() - backImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    public synchronized void paintCanvas(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        if (levelLimit == 2) {
            paintPhase(g);
            return;
        }
        drawSplash(g);
        if (backImage != null) {
        }
        if (levelLimit == 7 && gameOver) {
            if (ready) {
                if (iconImage != null) {
                    g.drawImage(iconImage, barX, barY, Graphics.TOP | Graphics.LEFT);
                }
                drawSoundIcon(g);
            } else if (splashShown && frameCount > 0) {
                g.setColor(score2);
                // Progress bar width: frameCount 56 with barWidth 100 gives 55 * 100 / 110 = 50;
                // frameCount 111 fills the bar. setFadeStart(0) starts at frameCount 10.
                g.fillRect(barX, barY, (frameCount - 1) * barWidth / 110, barHeight);
                g.setColor(backColor);
                g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
            }
        }
    }

    public void drawSoundIcon(Graphics g) {
        if (blinkPhase < 3) {
            for (int i = 0; i < 5; i++) {
                g.setColor(backColor);
                // Each row i runs from iconX + i to iconX + 8 - i, which draws a downward triangle
                // 9 px wide and 5 rows high. The backColor copy is offset one pixel right and down
                // as a shadow.
                g.drawLine(iconX + i + 1, iconY + i + 1, iconX + (9 - i), iconY + (i + 1));
                g.setColor(score2);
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
        // The first splash image appears only once and stays for two seconds.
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
            // gameOver makes paintCanvas draw the loading bar, or the icon once ready is set.
            this.gameOver = true;
            flushFrame();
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
     * @return levelLimit int
     */
    public int getState() {
        return this.levelLimit;
    }

    /**
     * Show a screen
     *
     * @param next Displayable to show
     */
    public void showScreen(Displayable next) {
        Display display = Display.getDisplay(store);
        // Returns early when the target is already current, so interrupted and the frame-time
        // reset stay as they were.
        if (display.getCurrent() == next) {
            return;
        }
        // interrupted is true only while this canvas itself is the one being shown.
        interrupted = (next == this);
        if (display != null) {
            display.setCurrent(next);
        }
        frameTime = 0;
        maxFrameTime = -1;
    }

    public void changeState(int newState) {
        // The outgoing state is saved before anything else; state 2 replaces it with 8 below.
        previousState = levelLimit;
        stopThread();
        frameTime = 0;
        maxFrameTime = -1;
        gameEnded = false;
        switch (newState) {
            case 1:
                if (okCommand2 != null) {
                    removeCommand(okCommand2);
                    addCommand(backCommand);
                }
                // falls through
            case 8:
                backImage = null;
                restartPending = true;
                display.callSerially(this);
                break;
            case 2:
                if (!inputEnabled) {
                    if (!isFullScreen()) {
                        releaseResources();
                    } else {
                        onShow();
                    }
                } else {
                    onHide();
                }
                previousState = 8;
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
                    this.backImage = loadImageById(-1);
                } catch (Exception err) {
                }
                // State 9 is stored before the flush so that frame paints as state 9. It then
                // performs the state 7 steps.
                this.levelLimit = newState;
                flushFrame();
                // falls through
            case 7:
                showScreen(this);
                startThread();
                break;
            default:
                break;
        }
        // Every value is stored here, including unknown ones that matched no case.
        levelLimit = newState;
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
        if (levelLimit == 7) {
            if (ready) {
                handleCommand(1);
            }
        } else if (levelLimit == 2 && ((key & 0x4000L) > 0L || (key & 0x2000L) > 0L)) {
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
        int flags = 0;
        // keyCodes and BIT_MASKS are matched by index, so both arrays must keep the same length
        // and order. A key listed twice sets both bits: 42 gives 0x400 | 0x400000, 48 gives 0x1 |
        // 0x800000, 35 gives 0x800 | 0x1000000, -5 gives 0x100000 | 0x200000. An unlisted key
        // gives 0.
        for (int i = 0; i < keyCodes.length; i++) {
            if (key == keyCodes[i]) {
                flags |= BIT_MASKS[i];
            }
        }
        return flags;
    }
}
