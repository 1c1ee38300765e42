import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    public HighScoreMidlet store;
    public int [] cells;
    public boolean enabled;
    protected boolean running = true;
    private static final int[] tones =      // lookup table holding 2^0..2^24
            {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048,
                    4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288,
                    1048576, 2097152, 4194304, 8388608, 16777216};
    static boolean back;
    public Image backgroundImage;
    Command backCommand;
    int selectedIndex = -1;
    private int[] color;
    long elapsedTime;
    public boolean loaded = false;
    InputStream[] streams;
    int[] charWidths;
    boolean active[];
    int counter;
    protected static final int[] cellSizes = {
            32, 32, 24
    };
    final int screenWidth = getWidth();
    protected int score;
    TileGrid mainGrid;
    TileGrid[] boardLayers;
    TileGrid hintGrid;
    TileGrid[] columnMeters;
    Image tileSheet;
    Image iconImage;
    Image iconImage2;
    Image cardImage;
    Image bannerImage;
    Image panelImage;
    Image keypadImage;
    Image letterImage;
    Image digitSheet;
    Image numberImage;
    Image backImage;
    Image blockImage;
    Image stageImage;
    Image buttonImage;
    Image arrowImage2;
    Image animSheet;
    Image arrowImage;
    Image arrowIcon;
    Image barImage;
    AnimatedSprite keypadSprite;
    AnimatedSprite orbit;
    AnimatedSprite blockSprite;
    AnimatedSprite alertSprite;
    AnimatedSprite gridSprite;
    AnimatedSprite blockSprite2;
    AnimatedSprite bottomBar;
    AnimatedSprite[] columns;
    AnimatedSprite boardSprite;
    AnimatedSprite comboSprite;
    AnimatedSprite bonusSprite;
    AnimatedSprite overlaySprite;
    AnimatedSprite cursor;
    AnimatedSprite endSprite;
    Vector actors;
    Vector effects;
    Vector actions;
    Vector entries;
    Vector alerts;
    String glyphChars;
    String digitChars;
    String currentMessage;
    byte[][] grid;
    byte[][] handSpecs;
    byte[] handMarks;
    byte[] currentPiece;
    byte[] dataBytes;
    byte[] difficultyScale;
    byte[] menuTileData;
    byte bestLevel;
    byte[] actionIndex;
    byte[] actionArgs;
    byte actionPos;
    byte actionCursor;
    byte actionRemaining;
    byte selectedClue;
    short[] columnDelays;
    protected int level2;
    protected int energyTarget;
    protected int highlightTile;
    protected int effectType;
    protected int effectId;
    protected int bronzeCount;
    protected int[] cellIndexes;
    protected int cellStart;
    protected int cellCursor;
    protected int specialTile;
    protected int[] handSizes;
    protected int[] meterTiles;
    protected int[] colorTiles;
    protected int bonusStep;
    protected int comboIdx;
    protected int lastDirection = -1;
    protected int comboCount;
    protected int lastCombo;
    protected int lockCount;
    protected int dropLevel;
    protected int stepCounter;
    protected int mode;
    protected int frameCounter;
    protected int lastFrame;
    protected int levelIndex;
    protected int baseSpeed;
    protected int scrollOffset;
    protected int delay;
    protected int shakeState;
    protected int focusIndex;
    protected int menuCount;
    protected int menuStep;
    protected int chosenOption;
    protected int labelId;
    protected int[] menuData;
    protected int cursorX;
    protected int boxTop;
    protected int boxHeight;
    protected int[] columnPos;
    protected int[] optionDrawX;
    protected int[] idleModes;
    protected int[] optionIcon;
    protected int lastSelect;
    protected int lastAction;
    protected int alertTime;
    protected int flashTime;
    protected int boardTop;
    protected int hintState;
    protected int[] ringOffsets;
    protected int highlightColor;
    protected int hintCounter;
    protected int nextEvent;
    protected int chosenLine;
    protected int[][] layout;
    public static int difficulty;
    protected long alarmStart;
    protected long bonusTime;
    protected long lastTouchMillis;
    protected long dropTimer2;
    protected long angleTime;
    protected long columnStart;
    protected long holdMillis;
    protected long sessionStart;
    protected boolean canPress;
    protected boolean inputEnabled;
    protected boolean cleared;
    protected boolean failed;
    protected boolean hasClearable;
    protected boolean clearPending;
    protected boolean aligned;
    protected boolean reversed;
    protected boolean finishing;
    protected boolean blink;
    protected boolean hasPrevious;
    protected boolean redrawNeeded;
    protected boolean bonusActive;
    protected boolean blinkOn;
    protected boolean introShown2;
    protected boolean actionPending;
    protected boolean optionsOpen;
    protected boolean autoPlay;
    protected boolean demoMode;
    protected boolean exitReady;

    public void collectGarbage() {
        System.gc();
        try {
            // There is a 125 ms pause after each collection request, between image loads.
            Thread.sleep(125L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public void loadResources() {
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
            mainGrid = new TileGrid(7, 15, tileSheet, 16, 16);
            // Eight slots are reserved, of which seven are used: the highlight tile, the special
            // tile and five colour tiles.
            mainGrid.reserveAnimatedTiles(8);
            highlightTile = mainGrid.createAnimatedTile(14);
            specialTile = mainGrid.createAnimatedTile(6);
            colorTiles = new int[5];
            for (int i = 1; i < 6; i++) {
                // colorTiles[c - 1] holds the animated tile for static tile c.
                colorTiles[i - 1] = mainGrid.createAnimatedTile(i);
            }
            // The grid is only refreshed if it already exists.
            if (grid != null) {
                refreshGrid(false);
            }
            boardLayers = new TileGrid[3];
            handSizes = new int[3];
            for (int i = 0; i < boardLayers.length; i++) {
                boardLayers[i] = new TileGrid(1, 3, tileSheet, 16, 16);
                boardLayers[i].reserveAnimatedTiles(1);
                handSizes[i] = boardLayers[i].createAnimatedTile(6);
                if (handSpecs != null && handSpecs[i] != null) {
                    for (int j = 0; j < 3; j++) {
                        // A value of 6 is replaced by the layer's animated tile index, so that
                        // cell can be animated.
                        boardLayers[i].setCell(0, j, (handSpecs[i][j] == 6) ? handSizes[i] : (int) handSpecs[i][j]);
                    }
                }
            }
            collectGarbage();
            columnMeters = new TileGrid[7];
            meterTiles = new int[7];
            for (int i = 0; i < 7; i++) {
                columnMeters[i] = new TileGrid(1, 15, tileSheet, 16, 16);
                columnMeters[i].reserveAnimatedTiles(1);
                meterTiles[i] = columnMeters[i].createAnimatedTile(6);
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

    public void initGame() throws IOException
    {       
        // demoMode is true only while the game is being initialised.
        demoMode = true;   
        sessionStart = System.currentTimeMillis();
        lastAction = 0;
        animSheet = null;
        grid = new byte[15][7];
        stageImage = loadImage(38);
        tick();             
        arrowImage2 = loadImage(52);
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
        
        difficultyScale = HighScoreMidlet.readBytes(135);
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
        nextEvent = 2500 + HighScoreMidlet.nextRandom(2500);
        tick();
	     
        endSprite = AnimatedSprite.load(this, 126);
        endSprite.setVisible(false);
        hintCounter = 30;

        tick();
        effectId = randomEffect();
        effectType = randomEffect();
        bronzeCount = randomEffect();
        cellIndexes = new int[84];
        cellCursor = -1;
        cellStart = -1;

        tick();

        // records: 2-byte index, three attribute bytes, a length byte, then that many code bytes
        byte[] data = HighScoreMidlet.readBytes(131);
        byte length;
        // Each pass reads one record and then adds its length, so the code bytes are skipped.
        // Records must be packed back to back with no gaps, or later fields are read from the
        // wrong offsets.
        for (int offset = 0; offset < data.length; offset += length) {
            // The index is two big-endian bytes. Masking with 255 stops sign extension, so bytes
            // 0x01 0x02 give 258 and a first byte of 0x80 gives 32768, not a negative number.
            int index = (data[offset++] & 255) << 8 | data[offset++] & 255;
            byte type = data[offset++];
            byte speed = data[offset++];
            byte size = data[offset++];
            // The length byte is signed, so a record longer than 127 code bytes cannot be
            // described.
            length = data[offset++];
            byte[] codes = new byte[length];
            System.arraycopy(data, offset, codes, 0, length);
            actions.addElement(new Definition(this, index, type, speed, size, length, codes));
        }

        tick();
         menuTileData = HighScoreMidlet.readBytes(159);
        tick();
        int[] values = HighScoreMidlet.readIntArray(125);
        // layout is sized from the data, but only the first 4 pairs are filled, so at least 8
        // values are needed.
        layout = new int[values.length / 2][2];
        int pos = 0;

        for(int i = 0; i < 4; ++i) {
            layout[i][0] = values[pos++];
            layout[i][1] = values[pos++];
        }

        tick();

        currentPiece = new byte[7];
        columnDelays = new short[7];
        lastAction = -1;
        lastSelect = -1;
        optionsOpen = false;
         ringOffsets = new int[3];

        saveSettings();

        resetState();
        blink = true;
        autoPlay = true;       
        demoMode = false;
    }

    public void beginTurn() {
        lastFrame = frameCounter;
        this.setState(6);
        // In difficulty 1 the menu follows the current level, otherwise the best level. With no
        // level reached, item 9 is selected.
        menuCount = (difficulty == 1) ? levelIndex : bestLevel;
        selectMenuItem((menuCount > 0) ? (blinkOn ? menuCount - 1 : 0) : 9);
		// blinkOn is cleared here, so it affects only one selection.
		blinkOn = false;
    }

    public void showList(int group) {
        String text = "";
        scrollOffset = 0;

        for(int i = 0; i < HighScoreMidlet.groupSizes[group]; ++i) {
            // A backslash separates entries, one per wrapped line.
            text = text + (i + 1) + ". " + HighScoreMidlet.groupScoreNames[group][i] + " " + HighScoreMidlet.groupScores[group][i] + "\\";
        }

        // An empty group shows text resource 392 instead.
        if (HighScoreMidlet.groupSizes[group] == 0) {

                text = this.getText(392);
        }

        this.chosenLine = group;
        this.wrapText(text, 145, this.entries);
    }

    public void onIdle() {
    }

    public void resetGame(boolean newGame) {
		dropLevel = 1;     
        lastDirection = -1;
        actionIndex = new byte[20];
        actionArgs = new byte[20];
        actionPos = 0;
        actionCursor = 0;
        actionRemaining = 0;
        alarmStart = -1L;
        comboCount = 0;
        lastTouchMillis = -1L;
        bonusTime = -1L;
        canPress = true;
        level2 = 0;
        energyTarget = 0;
        mode = 0;
        columnStart = -1L;
        hasClearable = false;
        failed = false;
        lockCount = 0;
        stepCounter = 0;
        bonusStep = -1;
        focusIndex = -1;
        holdMillis = 0L;
        cellCursor = -1;
        cellStart = -1;
        clearPending = false;
		
        // Difficulty 1 sets its state through advanceLevel instead.
        if (difficulty != 1) {
            this.setState(3);
        }
        clearGrid();

        this.handSpecs = new byte[3][3];
        handMarks = new byte[3];
        for (int i = 0; i < this.handSpecs.length; i++) {

            this.handSpecs[i] = randomHand();
            if (this.boardLayers != null) {
                for (int j = 0; j < 3; j++) {
                    this.boardLayers[i].setCell(0, j, (this.handSpecs[i][j] == 6) ? this.handSizes[i] : (int)this.handSpecs[i][j]);

                }
            }
        }
        shakeState = 0;
        // In difficulty 1, advanceLevel overwrites these with level-based values.
        level2 = 50;
        energyTarget = 50;
        delay = 3000;
        alertTime = 0;
        finishing = false;
        blinkOn = false;
        if (difficulty == 1) {
            advanceLevel();
        } else if (difficulty == 2) {
			levelIndex = bestLevel;
		}
		
        // In difficulty 1 the score carries over between levels unless a new game starts.
        if (newGame || this.difficulty != 1) {
            this.score = 0;
        }
        this.computeDropDelay();
		        
        bottomBar.setSequence(0);
        bottomBar.setOffset(138, 159);
        this.introShown2 = true;
		this.actionPending = false;
        boardSprite.setVisible(false);
        comboSprite.setVisible(false);
        bonusSprite.setVisible(false);
        cursor.setVisible(false);
        endSprite.setVisible(false);
        this.nextEvent = 2500 + HighScoreMidlet.nextRandom(2500);      
       
        this.flashTime = 0;
        this.actors.removeAllElements();
        this.effects.removeAllElements();
        this.applyEffect(this.effectType);
        this.applyEffect(this.effectId);
        this.applyEffect(this.bronzeCount);
        cleared = false;
        this.redrawNeeded = false;
        dropTimer2 = 0L;
        angleTime = 0L;

        bonusActive = false;
        exitReady = false;
        
    }

    public void advanceLevel() {
         this.baseSpeed++;
        blinkOn = (this.baseSpeed >= 2);
        // Both targets fall by 2 per level, so baseSpeed 5 gives 40.
        level2 = 50 - this.baseSpeed * 2;
        energyTarget = 50 - this.baseSpeed * 2;        
        // From baseSpeed 11 on, the method returns before delay and levelIndex are updated, so
        // these keep their level-10 values.
        if (this.baseSpeed < 11) {            
            setState(2);
        } else if (this.baseSpeed >= 11) {            
            setState(2);
            return;
        }
     // The scale index is clamped to the tenth entry, and the byte is multiplied by 100. For
     // example, baseSpeed 3 reads entry 2, and a stored 25 gives a delay of 2500.
     delay = difficultyScale[(baseSpeed <= 10) ? (baseSpeed - 1) : 9] * 100;
        this.levelIndex = this.baseSpeed - 1;
        // Only levels 0 to 9 are recorded as best, and the new best is written out straight away.
        if (this.levelIndex > this.bestLevel && this.levelIndex < 10) {
            this.bestLevel = (byte) this.levelIndex;
            this.saveSettings();
        }
    }

    public boolean showStage(boolean start, int levelID) {
        if (start) {
            this.inputEnabled = false;
        }
        // Setup runs only on the first step. Later calls reuse menuData for the same levelID.
        if (this.menuStep == 0) {
            this.columnPos = new int[3];
            this.optionDrawX = new int[3];
            this.idleModes = new int[3];
            this.optionIcon = new int[3];
            this.hasPrevious = false;
            this.chosenOption = levelID;
            this.menuData = HighScoreMidlet.readIntArray(144 + levelID);
            // Levels 11 to 14 map to labels 382 to 385. Every other level has no label (-1).
            this.labelId = ((this.chosenOption >= 11 && this.chosenOption <= 14)?382 + (this.chosenOption - 11):-1);
            for (int i = 0; i < 3; ++i) {
                // Positions are percentages of the screen width, so 50 on a 176-pixel screen gives
                // 88.
                this.columnPos[i] = this.menuData[2 + i * 2 + 0] * this.screenWidth / 100;
                this.optionDrawX[i] = this.columnPos[i] * this.screenWidth / 100;
                this.idleModes[i] = this.menuData[2 + i * 2 + 1];
                this.columns[i].setSequence(this.idleModes[i]);
                this.columns[i].setOffset(this.columnPos[i], 129 - this.columns[i].getFrameHeight());
            }
        }
        ++this.menuStep;
        // menuData[1] is the number of steps. The method returns false once every step has been
        // shown.
        if (this.menuStep > this.menuData[1]) {
            return false;
        }
        // each step is a record of 11 ints starting at offset 8; a negative speaker index flips the box layout
        int char4 = this.menuData[8 + (this.menuStep - 1) * 11 + 1];
        this.reversed = (char4 < 0);
        // The speaker index is stored 1-based with a sign, so -2 means reversed layout and column
        // 1.
        char4 = Math.abs(char4) - 1;
        // Once any earlier step has a text resource, hasPrevious stays true for the rest of the
        // sequence.
        this.hasPrevious = (this.hasPrevious || (this.menuStep >= 2 && this.menuData[8 + (this.menuStep - 2) * 11 + 0] != -1));
        int resId = this.menuData[8 + (this.menuStep - 1) * 11 + 0];
        String text = (resId >= 0)?this.getText(resId):"";
        this.wrapText(text, 144, this.entries);
        this.wrapText(this.getText(380) + '\\' + this.getText(381), this.screenWidth - 2, this.alerts);
        // The box is at most 48 pixels tall when reversed and 70 otherwise. Up to 3 or 4 lines
        // (max minus 12, divided by 12) it shrinks to lines * 12 + 12, so 2 lines give 36.
        this.boxHeight = ((this.entries.size() < (((this.reversed)?48:70) - 12) / 12)?(this.entries.size() * 12 + 12):((this.reversed)?48:70));
        for (int i = 0; i < 3; ++i) {
            // After the two leading ints of a step record come three triples, one per column: x as
            // a percent of screen width, the idle mode, and the icon.
            this.optionDrawX[i] = this.menuData[8 + (this.menuStep - 1) * 11 + i * 3 + 0 + 2] * this.screenWidth / 100;
            this.idleModes[i] = this.menuData[8 + (this.menuStep - 1) * 11 + i * 3 + 1 + 2];
            this.optionIcon[i] = this.menuData[8 + (this.menuStep - 1) * 11 + i * 3 + 2 + 2];
        }
        // cursorX is the centre of the speaker's column, using that column's cell width from
        // cellSizes.
        this.cursorX = this.optionDrawX[char4] + GameScreen.cellSizes[char4] / 2;
        this.aligned = (this.optionDrawX[char4] == this.columnPos[char4]);
        // The normal box is bottom-aligned at y 74, so a height of 36 gives a top of 38. A
        // reversed box is pinned at 140.
        this.boxTop = ((this.reversed)?140:(4 + (((this.reversed)?48:70) - this.boxHeight)));
        this.scrollOffset = 0;
        return true;
    }

    public byte[] randomHand() {
        byte[] indexes = new byte[3];
        do {
            for (int i = 0; i < indexes.length; i++)
                indexes[i] = (byte)(HighScoreMidlet.nextRandom(Math.min(5, 4 + this.dropLevel / 3)) + 1);
        } while (indexes[0] == indexes[1] && indexes[0] == indexes[2]);
        // A higher lockCount makes it likelier that the middle piece becomes 6. The counter is
        // cleared after every hand, so only locks since the last hand count.
        if (HighScoreMidlet.nextRandom(6) < this.lockCount - 1)
            indexes[1] = 6;
        this.lockCount = 0;
        return indexes;
    }

    public void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        int posX = x;
        if (anchor == 8) {
            // Anchor 8 aligns the text right and anchor 1 centres it, using a fixed 8-pixel
            // advance per character.
            posX -= text.length() * 8;
        } else if (anchor == 1) {
            posX -= text.length() * 8 / 2;
        }
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int index = digitChars.indexOf(ch);
            graphics.setClip(posX, y, 8, 12);
            // The digit sheet holds 10 cells of 8x12 per row, so index 13 is column 3, row 1. The
            // image is shifted so that this cell falls inside the clip.
            graphics.drawImage(digitSheet, posX - index % 10 * 8, y - index / 10 * 12, 20);
            posX += 8;
        }
    }

    public void drawCounter(Graphics graphics, int x, int y) {
        // Counts below 2 draw nothing.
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
            graphics.drawImage(this.numberImage, x - this.lastCombo / 10 * 8, y, 20);
            x += 8;
        }
        graphics.setClip(x, y, 8, 12);
        // A ones digit of 0 uses frame 10, because frame 0 is drawn last as a trailing symbol. For
        // example, 20 draws frames 2, 10 and 0.
        graphics.drawImage(this.numberImage, x - ((this.lastCombo % 10 == 0)?10:(this.lastCombo % 10)) * 8, y, 20);
        x += 8;
        graphics.setClip(x, y, 8, 12);
        graphics.drawImage(this.numberImage, x, y, 20);
        x += 8;
    }

    public void drawGlyphs(Graphics graphics, String text, int x, int y, int anchor) {
        int posX = x;
        if (anchor == 8) {
            posX -= this.measureText(text);
        } else if (anchor == 1) {
            posX -= this.measureText(text) / 2;
        }
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int index = this.glyphChars.indexOf(ch);
            if (index >= 0) {
                // Each glyph is pulled left by its trim byte before drawing, so its net advance is
                // 7 minus the trim, the same as measureText. Characters not in glyphChars are
                // skipped and take no space.
                posX -= this.dataBytes[index];
                graphics.setClip(posX, y, 7, 12);
                // The letter sheet holds 26 cells of 7x12 per row.
                graphics.drawImage(letterImage, posX - index % 26 * 7, y - index / 26 * 12, 20);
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
        // Energy is kept within 0 to 99.
        this.energyTarget = Math.min(99, Math.max(0, energyTarget + amount));
    }

    // queues an action in a 20-entry ring buffer
    public void queueAction(int id, int index) {        
        // Sound 184 is restarted only when it is not already playing, so rapid queueing does not
        // cut it off.
        if(getPlayingSound() !=184)
        {
            this.setRegion(1, 184, 1, false);
        }
        // An empty queue restarts both positions at slot 0.
        if (this.actionRemaining == 0) {
            this.actionPos = 0;
            this.actionCursor = 0;
        }
        this.actionIndex[this.actionPos] = (byte)id;
        this.actionArgs[this.actionPos] = (byte)index;
        ++actionRemaining;
        // The count caps at 20 while the write position keeps wrapping, so a 21st entry overwrites
        // slot 0.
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
        Definition fort = (Definition)this.actions.elementAt(this.actionIndex[this.actionCursor]);
        this.selectedClue = this.actionIndex[this.actionCursor];
        
        // For this definition the message is text resource 214 plus the queued argument. Any other
        // definition uses its own label.
        if (fort.index == 214) {
            this.currentMessage = this.getText(fort.index + this.actionArgs[this.actionCursor]);
        } else {
            this.currentMessage = ((Definition)this.actions.elementAt(this.selectedClue)).label;
        }
        if (fort.size != 0) {
            // The hint grid has fort.size columns and fort.speed rows of 8x8 blocks.
            this.hintGrid = new TileGrid(fort.size, fort.speed, blockImage, 8, 8);
            // each code row is a bit mask read from bit 7 downwards
            for (int i = 0; i < fort.speed; ++i) {
                short num = fort.codes[i];
                for (int j = 0; j < fort.size; ++j) {
                    if ((num & 128) > 0) {
                        // The tile used is argument + 1. With size 3, a row code of 0xA0 fills
                        // columns 0 and 2.
                        this.hintGrid.setCell(j, i, actionArgs[actionCursor] + 1);
                    }
                    num <<= 1;
                }
            }
            // The grid is centred on point (67, 62).
            this.hintGrid.setOffset(67 - this.hintGrid.getPixelWidth() / 2, 62 - this.hintGrid.getPixelHeight() / 2);
        }
        this.boardTop = 33;
        this.hintState = 1;
        for (int i = 0; i < 3; ++i) {
            // This gives ring offsets of 0, 33 and 66.
            this.ringOffsets[i] = i * 33;
        }
        // 16776960 is 0xFFFF00.
        this.highlightColor = 16776960;
    }

}
