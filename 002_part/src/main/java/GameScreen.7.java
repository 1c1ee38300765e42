import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen
    extends GameCanvas
    implements PlayerListener, Runnable, CommandListener {
    final int screenWidth = ((Canvas) this).getWidth();
    final int screenHeight = getHeight();
    Vector actions;
    Vector entries;
    byte[][] grid;
    byte[][] patternMask;
    byte[] keyBuffer;
    byte[] flashMasks;
    protected int score;
    boolean gameOver;
    protected int level2;
    protected int rotation;
    protected int pieceCol;
    protected int cursorRow;
    protected int effectType;
    protected int effectId;
    protected int multiplier;
    protected int[] cellIndexes;
    protected int cellStart;
    protected int cellCursor;
    protected int cols;
    protected int dropStep;
    protected int[] dropSpeeds;
    protected int comboCount;
    protected int lastCombo;
    protected int lockCount;
    private int[] thresholds = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360,
            4194304, 16777216};
    protected int mode;
    protected int frameCounter;
    protected int levelIndex;
    protected int scrollOffset;
    protected int dropTimer;
    protected int actionCode;
    protected int menuCursor;
    protected int menuCount;
    protected int menuSelection;
    protected int panelCount;
    protected int lastAction;
    protected int shadowY;
    protected int effectY;
    protected int animFrame;
    protected int effectFrame;
    protected int backdropX;
    protected int alertTime;
    protected int chosenLine;
    protected long bonusTime;
    protected boolean canPress;
    protected boolean keyPressed;
    protected boolean paused2;
    protected boolean hasClearable;
    protected boolean blink;
    protected boolean actionPending;
    // one bit per colour; gray (6) matches every colour
    static final int[] CELL_FLAGS = {
            0, 1, 2, 4, 8, 16, -1, 0};
    private static final int[] powersOfTwo = {
            1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192,
            16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152,
            4194304, 8388608, 16777216};
    public static int bonusEnabled;
    protected boolean running = true;
    private int[] colorSet;
    public Store store;
    public boolean paused;
    TileGrid mainGrid;
    TileGrid[] itemGrids;
    TileGrid frame;
    public Image iconImage;
    public Image backImage;
    Image digitImage;
    Image bgImage;
    Image animSheet;
    Image effectSheet;
    Image backdropImage;
    Image arrowImage2;
    Image cursorImage;
    AnimSprite blockSprite;
    AnimSprite alertSprite;
    AnimSprite orbit;
    byte[] currentPiece;
    byte actionRemaining;
    public int[] cellCounts;
    public int[] cells;
    Command backCommand;
    Command okCommand2;
    static final String[] SOUND_EXTENSIONS = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
    InputStream[] streams;
    Form settingsForm;
    int[] charWidths;
    boolean[] flags;
    int maxPrefetched;
    String currentText;
    List menuList;
    String menuTitleText;


    public int getScore() {
        return score;
    }

    public boolean canMove(int key) {
        if (key == 0) {
            // The board is 15 rows by 7 columns. A vertical piece fills rows cursorRow to
            // cursorRow+length-1, and a horizontal one fills columns pieceCol onward in row
            // cursorRow.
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
            // A vertical piece needs a free column on each side to turn horizontal.
            if (rotation == 0 && (pieceCol <= 0 || pieceCol >= 6)) {
                return false;
            }
            if (rotation == 1 && cursorRow >= 14) {
                return false;
            }
            // Rotation turns about the middle cell, so only the two cells beside it (i = 0 and 2)
            // are checked. A vertical piece swings into row cursorRow+1, and a horizontal one into
            // column pieceCol+1.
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
                // The three cells of the falling piece are not counted unless canPress is set, so
                // the board counts as empty when only the piece is on it.
                if (grid[i][j] != 0 &&
                        ((rotation != 0 || j != pieceCol || i < cursorRow ||
                          i > cursorRow + 2) &&
                         (rotation != 1 || i != cursorRow || j < pieceCol ||
                          j > pieceCol + 2) || canPress)) {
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
        // cellStart of -1 marks an empty list. It is reset to 0 before appending and set back to
        // -1 if nothing was added.
        if (cellStart < 0) {
            cellStart = 0;
            cellCursor = 0;
        }
        boolean found = false;
        for (int i = 3; i < 15; i++) {
            for (int j = 0; j < 7; j++) {
                if (grid[i][j] == type) {
                    hasClearable = true;
                    // A cell is stored as a single index col + 7*row. For example, row 4, column 2
                    // gives 30. Rows 0 to 2 are never collected.
                    cellIndexes[cellStart] = j + 7 * i;
                    cellStart++;
                    found = true;
                }
            }
        }
        if (cellStart == 0) {
            cellStart = -1;
            cellCursor = -1;
        }
        return found;
    }

    public boolean lockCellsOfType(int type) {
        boolean found = false;
        for (int i = 3; i < 15; i++) {
            for (int j = 0; j < 7; j++) {
                if (grid[i][j] == type) {
                    // The cell turns gray (6), which from now on matches every colour in
                    // scanForMatches.
                    grid[i][j] = 6;
                    mainGrid.setCell(j, i, cols);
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
                    do {
                        n = Store.nextRandom(7);
                    } while (n == deadIndex);
                    counts[n]++;
                    if (deadIndex == -1 || counts[n] > counts[deadIndex]) {
                        deadIndex = n;
                    }
                    // Cells are restacked from the bottom (row 14 upward) of a randomly chosen
                    // column. Cell values are kept and only their positions change.
                    sorted[15 - counts[n]][n] = grid[row][col];
                    grid[row][col] = 0;
                }
            }
        }
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 7; j++) {
                grid[i][j] = sorted[i][j];
                // Gray cells are drawn with tile cols, the same as in lockCellsOfType.
                mainGrid.setCell(j, i, sorted[i][j] == 6 ? cols : sorted[i][j]);
            }
        }
    }

    public boolean scanForMatches(boolean preview) {
        int score_ = 0;
        boolean mark;
        boolean found = mark = false;
        // patternMask, keyBuffer and flashMasks are only ever ORed into below, so they must be
        // zeroed at the start of every scan.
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
                // In preview mode the three cells of the falling piece are left out, so a match is
                // found only among settled cells.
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
                    // This is reached when the three cells share at least one CELL_FLAGS bit. Gray
                    // gives -1, so it joins any run, and even three grays match. Value 7 gives 0,
                    // so it never matches. keyBuffer[row] holds one bit per matched column.
                    keyBuffer[row] |= 1 << col - 1;
                    keyBuffer[row] |= 1 << col;
                    keyBuffer[row] |= 1 << col + 1;
                    found = true;
                    for (int p = 0; p < 3; p++) {
                        int n = grid[row][(col + p - 1)];
                        // Gray (6) matches every colour but has no bitmap of its own, since
                        // patternMask holds only five colours. Gray cells therefore count as
                        // matched in keyBuffer but never help a shape template fit.
                        if (n == 6) {
                            continue;
                        }
                        // patternMask keeps one 12-row bitmap per colour (index colour-1), with
                        // row 3 stored at index 0 and column c at bit 7-c, so column 0 is bit 7
                        // and column 6 is bit 1. matchShapeTemplates tests shapes against these
                        // bitmaps.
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
                        // A vertical run covers rows row-1 to row+1, so the patternMask index is
                        // (row-1+p)-3.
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
                        // On this diagonal the cell at step p sits in row row+1-p, so the index is
                        // (row+1-p)-3 = row-2-p.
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
                    // The bounding box, the score and cellIndexes cover only rows 3 to 14. A bit
                    // that a vertical or diagonal run sets in keyBuffer[2] is never counted.
                    if ((keyBuffer[row] & (1 << col)) != 0) {
                        left = Math.min(col, left);
                        top = Math.min(row, top);
                        right = Math.max(col, right);
                        bottom = Math.max(row, bottom);
                        if (bonusEnabled != 0) {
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
                        score_ += 15;
                        if (mode != 2) {
                            markFlag(1);
                        }
                        if (cellStart < 0) {
                            cellStart = 0;
                            cellCursor = 0;
                        }
                        cellIndexes[cellStart] = col + 7 * row;
                        cellStart++;
                    }
                }
            }
            // comboCount counts matches that follow each other without a miss. From the second one
            // on, the chain sound plays unless sound 184 is already playing.
            comboCount++;
            if (comboCount >= 2) {
                if (getPlayingSound() != 184) {
                    playSound(1, 186, 1, false);
                }
                dropTimer = 0;
            }
            alertTime = 300;
            lockCount++;
        } else {
            comboCount = 0;
        }
        // Each matched cell is worth 15, times the chain depth, plus one step in mode 2. For
        // example, 3 cells on the first match give 45, and 4 cells on the second chained match
        // give 15*4*2 = 120. A scan without a match resets comboCount, so it adds nothing.
        score_ *= comboCount + (mode == 2 ? 1 : 0);


        score += score_;
        if (mark) {
            for (int row = 0; row < 15; row++) {
                for (int col = 0; col < 7; col++) {
                    // Value-7 cells next to a matched cell are removed on their own, outside the
                    // match, each with a one-off effect sprite placed at its cell.
                    if ((flashMasks[row] & (1 << col)) != 0) {
                        grid[row][col] = 0;
                        mainGrid.setCell(col, row, 0);
                        AnimSprite sprite = new AnimSprite(blockSprite);
                        sprite.setSequence(0);
                        sprite.setOffset(11 + col * 16 + 8 - 8,
                                         7 + row * 16 - 16);
                        addSprite(effectId, sprite);
                    }
                }
            }
        }
        // A shape-template hit gets an explosion sized at least 3, however short the current
        // action.
        if (bonusEnabled != 0 && found && mode == 0 &&
                (matchShapeTemplates() || cleared != 0)) {
            spawnExplosion(left, right, top, bottom,
                           Math.max(actionRemaining, 3));
        }
        if (comboCount > 1 && cleared == 0) {
            spawnExplosion(left, right, top, bottom, comboCount);
            lastCombo = comboCount;
            bonusTime = System.currentTimeMillis();
        }
        if (found) {
            // The follow-up action depends on level2: below 33 gives 8, below 66 gives 4 or 6 at
            // random, and otherwise 9.
            if (level2 < 33) {
                actionCode = 8;
            } else if (level2 < 66) {
                actionCode = Store.nextRandom(2) == 0 ? 4 : 6;
            } else {
                actionCode = 9;
            }
            actionPending = true;
        }
        return found;
    }

    public void spawnExplosion(int left, int right, int top, int bottom,
                               int combo) {
        // The centre of the box is in pixels, with the board origin at (11, 7) and 16-pixel cells.
        // For example, columns 2 to 4 give x = 11 + 6*16/2 = 59, and rows 5 to 7 give y = 7 +
        // 6*16/2 = 55.
        int explX = 11 + (left + right) * 16 / 2;
        int explY = 7 + (top + bottom - 6) * 16 / 2;
        orbit.setOffset(explX, explY);
        orbit.setSequence(0);
        dropStep = 0;
        // The effect uses 2 + 2*combo particles, so a combo of 3 gives 8, each with speed 5+combo
        // plus 0 to 7.
        multiplier = 2 + (combo * 2);
        dropSpeeds = new int[multiplier];
        startEffect(effectType);
        for (int i = 0; i < multiplier; i++) {
            dropSpeeds[i] = 5 + combo + Store.nextRandom(8);
            AnimSprite sprite = new AnimSprite(alertSprite);
            sprite.setSequence(0);
            sprite.setOffset(explX, explY);
            insertSprite(effectType, sprite, Store.nextRandom(effectFrames(effectType)));
        }
    }

    public boolean matchShapeTemplates() {
        boolean found = false;
        for (int t = 0; t < actions.size(); t++) {
            ShapeTemplate tkDef = (ShapeTemplate) actions.elementAt(t);
            // Templates 203 to 202+levelIndex and any id from 212 up are tried. For example,
            // levelIndex 2 allows 203 and 204 and skips 205 to 211.
            if (tkDef.id > levelIndex + 203 - 1 && tkDef.id < 212) {
                continue;
            }
            // A colour of -1 means the template is tried against all five colours.
            for (int col = tkDef.color == -1 ? 0 : tkDef.color;
                         col < (tkDef.color == -1 ? 5 : tkDef.color + 1); col++) {
                // The bound reduces to 12 - height, so the template stays inside the 12 stored
                // rows.
                for (int offset = 0; offset <= 12 - tkDef.height + 6 - 6 + 1 - 1;
                     offset++) {
                    for (int row = 0;
                         row <= 7 - tkDef.width; row++) {
                        boolean fits = true;
                        for (int k = 0; k < tkDef.height; k++) {
                            // Each template row is shifted right by one bit per column step. It
                            // fits only if every one of its bits is set in the colour's bitmap.
                            // Every fitting placement calls markMatch again.
                            byte val = (byte) (tkDef.rows[k] >> row);
                            if ((patternMask[col][offset + k] & val) != val) {
                                fits = false;
                                break;
                            }
                        }
                        if (fits) {
                            found = true;
                            markMatch(t, col);
                        }
                    }
                }
            }
        }
        return found;
    }

    public void updateFrame(long now) {
        // keyPressed is set even while paused2 holds back the HUD update.
        keyPressed = true;
        if (!paused2) {
            updateHud(now);
        }
    }

    public void updateAnimation(long now) {
        if (!paused2) {
            updateEffects(now);
        }
    }

    public void paintScrollingMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        frame.paint(g);
        drawGlyphs(g, getText(230), screenWidth / 2, 12, 1);
        drawGlyphs(g, getText(221 + chosenLine), screenWidth / 2, 12 + 12, 1);
        int n = 0;
        for (int i = scrollOffset; i < entries.size() && n < 13; i++,
             n++) {
            drawGlyphs(g, (String) entries.elementAt(i), screenWidth / 2,
                       n * 12 + 16 + 12 + 24, 1);
        }
        int textWidth = measureText(getText(221 + chosenLine)) / 2;
        g.setClip(screenWidth / 2 - textWidth - 6 - 2, 12 + 12 + 2, 6,
                  6);
        // arrowImage2 is a strip of 6-pixel frames, and the 6x6 clip picks one of them. An offset
        // of 0 shows frame 0 (left arrow), and -6 shows frame 1 (right arrow).
        g.drawImage(arrowImage2, screenWidth / 2 - textWidth - 6 - 2,
                    12 + 12 + 2, 0);
        g.setClip(screenWidth / 2 + textWidth + 2, 12 + 12 + 2, 6, 6);
        g.drawImage(arrowImage2, screenWidth / 2 + textWidth - 6 + 2,
                    12 + 12 + 2, 0);
    }

    public void paintItemList(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        frame.paint(g);
        int x, y;
        if (entries.size() > 15) {
            x = frame.getOffsetX() + frame.getPixelWidth() - 32;
            y = frame.getPixelHeight() + frame.getOffsetY() - 32;
            if (scrollOffset < entries.size() - 15) {
                g.setClip(x, y, 6, 6);
                // Offset -18 shows the fourth frame (down arrow), and -12 shows the third (up
                // arrow).
                g.drawImage(arrowImage2, x - 18, y, 0);
            }
            if (scrollOffset > 0) {
                g.setClip(x, 12 + 2, 6, 6);
                g.drawImage(arrowImage2, x - 12, 12 + 2, 0);
            }
        }
        int n = 0;
        for (int i = scrollOffset; i < entries.size() && n < 15; i++,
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
        if (panelCount > 0) {
            itemGrids[menuSelection].paint(g);
        }
        drawGlyphs(g, menuTitleText, screenWidth / 2, 12, 1);
        // Text 400 is shown once menuCursor reaches 16, text 398 while it is below menuCount, and
        // text 399 otherwise.
        drawGlyphs(g, (menuCursor >= 16 ? getText(400) :
                (menuCursor < menuCount ? getText(398) : getText(399))),
                screenWidth / 2, 12 + 12, 1);
        int rowSpacing = 12;
        // This is the number of visible rows below the 48-pixel header and any item panel. For
        // example, a frame 200 pixels high with no panel gives (200-56)/12 - 1 = 11.
        int n = (frame.getPixelHeight() - 48 - 8 -
                (panelCount > 0 ? itemGrids[menuSelection].getPixelHeight() :
                        0)) / rowSpacing - 1;
        int count = 0;
        for (int i = scrollOffset;
                i < entries.size() && count < n; i++, count++) {
            drawGlyphs(g, (String) entries.elementAt(i), 12 + 4,
                       count * rowSpacing + 48, 0);
        }
        int textWidth = measureText(menuTitleText) / 2;
        // The left arrow is hidden at cursor 0, and also at 9 when menuCount is 0. The right arrow
        // is hidden from 17 on.
        if (menuCursor > 0 && (menuCount != 0 ||
                menuCursor != 9)) {
            g.setClip(screenWidth / 2 - textWidth - 6 - 2, 12 + 2 + 1, 6,
                      6);
            g.drawImage(arrowImage2, screenWidth / 2 - textWidth - 6 - 2,
                        12 + 2 + 1, 0);
        }
        if (menuCursor < 17) {
            g.setClip(screenWidth / 2 + textWidth + 2, 12 + 2 + 1, 6, 6);
            g.drawImage(arrowImage2, screenWidth / 2 + textWidth - 6 + 2, 12 + 2 + 1,
                        0);
        }
        // scroll arrows when the entries do not fit
        if (entries.size() > n) {
            int x = frame.getOffsetX() + frame.getPixelWidth() - 32;
            int y = frame.getPixelHeight() + frame.getOffsetY() - 32;
            if (scrollOffset < entries.size() - n) {
                g.setClip(x, y, 6, 6);
                g.drawImage(arrowImage2, x - 18, y, 0);
            }
            if (scrollOffset > 0) {
                g.setClip(x, 12 + 2, 6, 6);
                g.drawImage(arrowImage2, x - 12, 12 + 2, 0);
            }
        }
    }

    public void paintBoard(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // The loop runs to screenWidth/16+1 so a partly visible tile also covers the right edge.
        for (int i = screenWidth / 16 + 1; i >= 0; i--) {
            g.drawImage(cursorImage, i * 16, 0, 0);
        }
        if (backdropImage != null) {
            g.drawImage(backdropImage, backdropX, 50, 17);
        }
        if (animFrame >= 0) {
            if (animSheet != null) {
                g.setClip(0, shadowY, screenWidth, 16 * 4 + 6);
                // animSheet holds 70-pixel frames stacked vertically. The clip shows one frame,
                // and frame 2 is drawn 140 pixels above shadowY. Anchor 17 is HCENTER|TOP.
                g.drawImage(animSheet, screenWidth >> 1,
                            shadowY - animFrame * (16 * 4 + 6), 17);
            } else {
                g.drawImage(bgImage, screenWidth >> 1, shadowY, 17);
            }
        }
        if (animFrame >= 0) {
            g.setClip(0, effectY, screenWidth, 32);
            g.drawImage(effectSheet, screenWidth >> 1, effectY - effectFrame * 32, 17);
        }
        g.setClip(0, 0, screenWidth, screenHeight);

        if (lastAction >= 0) {
            g.setColor(255 << 16);
            // The red bar is full at lastAction 19. For example, a width of 176 with lastAction 10
            // fills 172*10/19 = 90 pixels.
            g.fillRect(2, screenHeight - 7, (screenWidth - 4) * lastAction / 19,
                       5);
            g.setColor(0);
            g.drawRect(2, screenHeight - 7, screenWidth - 4, 5);
        } else {
            // Text 376 blinks, shown for the second 400 ms of each 800 ms period.
            if (frameCounter == 7 && blink &&
                    System.currentTimeMillis() % 800l > 400l) {
                drawGlyphs(g, getText(376), screenWidth / 2,
                           screenHeight - 12 - 2, 1);
            }
        }
    }
}
