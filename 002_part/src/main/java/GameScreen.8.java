import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * The gameplay canvas: holds the board grid, the falling three-cell piece
 * and the stored settings.
 */
public class GameScreen extends GameCanvas
        implements PlayerListener, Runnable, CommandListener {

    public HighScoreMidlet store;

    public int[]         values;

    Image[]              backImage;
    CellLayer            mainGrid;
    CellLayer[]          boardLayers;

    Image                animSheet;
    AnimatedSprite       cursor;

    Vector               actors;

    // class variables
    public boolean       paused;

    /**
     * Indexed grid[row][col], 15 rows by 7 columns; the settling, matching and collecting scans
     * cover only rows 3..14.
     */
    byte[][]             grid;
    byte[][]             handSpecs;
    byte[][]             savedGrid;

    byte[]               currentPiece;
    byte                 bestLevel;
    byte                 unlockFlags;

    /**
     * 0 means the piece cells run downward from (pieceCol, cursorRow); 1 means they run right.
     */
    protected int        rotation;
    protected int        pieceCol;
    protected int        cursorRow;
    protected int        bronzeCount;
    protected int[]      cellIndexes;
    protected int        cellStart;
    protected int        cellCursor;
    protected int        cols;
    protected int[]      bonusRow;
    protected int        bonusStep;
    protected int        dropDelay;
    protected int        mode;
    protected int        levelIndex;
    protected int        animFrame;
    protected int        backdropX;
    protected int        boardTop;

    protected long       lastInputTime;

    protected boolean    canPress;
    protected boolean    cleared;
    protected boolean    failed;
    protected boolean    inputLocked;
    protected boolean    hasClearable;
    protected boolean    gameStarted;

    /**
     * 2^0 through 2^24, so entry n equals 1 << n for n in 0..24.
     */
    private static final int[] powersOfTwo = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192,
            16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216};

    int                  score2;
    int                  level;

    private int[]        thresholds = {
        0x800000, 0x050000, 0x040000, 0x060000, 0x0010000, 0x100000,
        0x0020000, 0x090000, 0x080000, 0x0a0000, 0x400000, 0x1000000
    };

    Command              backCommand;

    public Command       cancelCommand;

    private int[]        colorSet;
    private int          phase;
    InputStream[]        streams;
    int[]                charWidths;
    public Image         body;
    boolean              dirty;

    Form                 settingsForm;

    List                 menuList;


    protected boolean running = true;

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    /**
     * Bit masks per cell value: values 1..5 get distinct bits, 6 matches every bit, and 0 and 7
     * match none. Three cells form a line when the AND of their masks is nonzero; for example,
     * values 2, 6, 2 give 2 & -1 & 2 = 2. Grid values must stay within 0..7 to index this table.
     */
    static final int[] CELL_FLAGS = {0, 1, 2, 4, 8, 16, -1, 0};

    /**
     * Settles each column downward, scanning from row 14 up to row 3. When computeEmptyCols holds,
     * each scan stops at the current piece's lowest cell in that column. The piece and everything
     * above it stay put, while the cells below fall together and the gap up to the piece is
     * emptied.
     */
    public void placeAllRows() {
        boolean computeEmptyCols = (countCells(bronzeCount) <= 0)
                && (mode == 2)
                && canMove(0)
                && !canPress;
        for (int col = 0; col < 7; col++) {
            int row = 14;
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
        computeDropDelay();
    }

    /**
     * Returns true only when the piece moved. A DOWN press that cannot move lands the piece: its
     * cells are retiled, a horizontal landing runs placeAllRows(), and matching runs only if
     * checkBlocked() left failed unset.
     */
    public boolean handleKey(int keyCode) {
        boolean handled = false;
        if (keyCode == Canvas.DOWN) {
            if (!(handled = canMove(0))) {
                int state = currentState();
                if (state != 184 && state != 186) {
                    playTone(1, 180, 1, false);
                }
                for (int k = 0; k < 3; k++) {
                    // Empty cells and value 6 keep their tile. Other values switch to
                    // bonusRow[value - 1], so bonusRow needs an entry for each value 1..5.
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
                        if (bonusStep < 0) {
                            bonusStep = 0;
                        }
                        mainGrid.setCell(pieceCol
                                + k * (rotation == 1 ? 1 : 0), cursorRow + k
                                * (rotation == 0 ? 1 : 0), bonusRow[currentPiece[k]
                                - 1]);
                    }
                }
                for (int k = 0; k < 5; k++) {
                    mainGrid.setAnimatedTile(bonusRow[k], 1 + k);
                }
                if (rotation == 1) {
                    placeAllRows();
                }
                checkBlocked();
                if (!failed) {
                    cleared = scanForMatches(false);
                }
            } else {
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

    /**
     * Tries up to eight columns from a random start, wrapping at 7, for one whose bottom cell is
     * filled. It then walks down from a random row to the first filled cell there. Offsets count
     * rows from row 3 in 16-pixel cells; for example, column 2, row 5 gives (51, 31).
     */
    public void placeCursor() {
        int col = HighScoreMidlet.nextRandom(7);
        int attempts = 0;
        do {
            if (grid[14][col] != 0) {
                int row = HighScoreMidlet.nextRandom(15);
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
                // Can run before mainGrid exists, in which case only the model is cleared.
                if (mainGrid != null) {
                    mainGrid.setCell(col, row, 0);
                }
            }
        }
    }

    /**
     * Appends the index col + row * 7 of every nonempty cell in rows 3..14 after any indexes
     * already stored; row 4, column 2 gives 30. cellStart -1 means none are stored, and it is set
     * back to -1 when nothing was found.
     */
    public void collectFullRows() {
        if (cellStart < 0) {
            cellStart = 0;
            cellCursor = 0;
        }
        for (int row = 3; row < 15; row++) {
            for (int col = 0; col < 7; col++) {
                if (grid[row][col] != 0) {
                    hasClearable = true;
                    cleared = true;
                    cellIndexes[cellStart] = col + row * 7;
                    cellStart++;
                }
            }
        }
        if (cellStart == 0) {
            cellStart = -1;
            cellCursor = -1;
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
     * Value 6 is drawn with tile cols instead of its own index.
     */
    public void drawPiece(int col, int row) {
        for (int k = 0; k < currentPiece.length; k++) {
            grid[row + (rotation == 0 ? k : 0)][col + (rotation == 1 ? k : 0)] = currentPiece[k];
            mainGrid.setCell(col + (rotation == 1 ? k : 0), row
                    + (rotation == 0 ? k : 0), currentPiece[k] == 6 ? cols
                    : currentPiece[k]);
        }
    }

    /**
     * Clear before drawing: old and new positions overlap by up to two cells, and clearing
     * afterwards would blank part of the piece just drawn.
     */
    public void movePiece(int col, int row) {
        clearPiece(pieceCol, cursorRow);
        pieceCol = col;
        cursorRow = row;
        drawPiece(col, row);
    }

    /**
     * Builds a starting board backwards. It seeds one horizontal triple on the bottom row, then
     * keeps adding a triple of a different value near the last one. A placement is kept only when
     * hasMatch() finds exactly one line. When no nearby placement works, a triple is lifted out
     * with takePiece() to become the player's first piece. If none can be lifted, the whole board
     * is rebuilt.
     */
    public void newGame() {
        board: while (true) {
            clearGrid();
            prepareRound();
            int value = HighScoreMidlet.nextRandom(5) + 1;
            int col = HighScoreMidlet.nextRandom(5);
            int row = 14;
            int orientation = 1;
            placePiece(col, row, orientation, value);
            boolean solved = true;
            pair: while (true) {
                int nextValue = HighScoreMidlet.nextRandom(5) + 1;
                if (nextValue != value) {
                    int valueTries = 0;
                    orient: while (true) {
                        int nextOrientation = HighScoreMidlet.nextRandom(4);
                        int orientTries = 0;
                        while (true) {
                            int dr = -2;
                            int rowTries = 0;
                            while (true) {
                                // dc cycles through -2..2 from a random start, and dr below cycles
                                // through -2..4, so one pass covers 5 x 7 offsets for each
                                // orientation.
                                int dc = HighScoreMidlet.nextRandom(5) - 2;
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
                                        nextOrientation -= 3;
                                    }
                                    if (!solved && orientTries < 4) {
                                        break;
                                    }
                                    do {
                                        valueTries++;
                                        // Values cycle through 1..5 and skip the value just
                                        // placed, so consecutive triples never share a value.
                                        if (++nextValue > 5) {
                                            nextValue -= 5;
                                        }
                                    } while (nextValue == value);
                                    if (!solved && valueTries < 5) {
                                        continue orient;
                                    }
                                    if (!solved) {
                                        // The lifted triple starts vertical at column 3, row 0,
                                        // and is copied into column 0 of boardLayers[0].
                                        currentPiece = takePiece(col, row, orientation);
                                        if (currentPiece != null) {
                                            rotation = 0;
                                            pieceCol = 3;
                                            cursorRow = 0;
                                            lastInputTime = System.currentTimeMillis();
                                            canPress = false;
                                            System.arraycopy(currentPiece, 0, handSpecs[0], 0, 3);
                                            for (int k = 0; k < 3; k++) {
                                                boardLayers[0].setCell(0, k, handSpecs[0][k]);
                                            }
                                            inputLocked = false;
                                            renderGrid(false);
                                            // Drops the snapshot; the next saveGrid() allocates a
                                            // fresh one.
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
     * deltaX and deltaY are the offset from the previous triple, x2 is its orientation and y2 the
     * candidate's. The offset is accepted only when one or two of the three cells pass the test,
     * never none or all three.
     */
    public boolean isValidOffset(int deltaX, int deltaY, int x2, int y2) {
        int hits = 0;
        for (int k = 0; k < 3; k++) {
            if (deltaX + k * (y2 != 0 ? 1 : 0) >= 0
                    && deltaX + k * (y2 != 0 ? 1 : 0) <= 2 * (x2 != 0 ? 1 : 0)
                    && deltaY + k
                            * (y2 == 3 ? -1 : y2 == 1 ? 0 : 1) >= (deltaX + k)
                            * (x2 == 3 ? -1 : x2 == 1 ? 0 : 1)) {
                hits++;
            }
        }
        return hits > 0 && hits < 3;
    }

    /**
     * Checks the same bounds as placePiece, then checks that the candidate rests on something:
     * each cell needs the floor (row 15) or an occupied cell directly below. A vertical triple
     * needs support only under its bottom cell, row deltaY + 3, or must end on row 14.
     */
    public boolean isCellFree(int deltaX, int deltaY, int orientation) {
        int dc = orientation != 0 ? 1 : 0;
        int dr = orientation == 3 ? -1 : orientation == 1 ? 0 : 1;
        if (deltaX >= 0 && deltaX < 7 && (dc != 1 || deltaX + 2 < 7)) {
            if (deltaY >= 8 && deltaY < 15 && (dr != 1 || deltaY + 2 < 15)
                    && (dr != -1 || deltaY - 2 >= 8)) {
                if (orientation == 0) {
                    return deltaY == 12 || grid[deltaY + 3][deltaX] != 0;
                } else {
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

    /**
     * True only when the board holds exactly one three-cell line. Each cell is tested as the
     * centre of a horizontal, vertical and two diagonal lines, and each hit adds 3. A run of four
     * has two centres, giving 6, so it is rejected.
     */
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
        return matches == 3;
    }

    /**
     * Writes a triple whose step (dc, dr) comes from orientation: 0 runs down, 1 right, 2
     * down-right, 3 up-right. Only rows 8..14 are used. A cell landing on an occupied square
     * pushes rows 8 up to the target of that column up by one. If row 7 of that column is already
     * filled, the push would lose a cell, so the snapshot is restored and false returned.
     */
    public boolean placePiece(int col, int row, int orientation, int value) {
        int dc = orientation != 0 ? 1 : 0;
        int dr = orientation == 3 ? -1 : orientation == 1 ? 0 : 1;
        if (col >= 0 && col < 7 && (dc != 1 || col + 2 < 7)) {
            if (row >= 8 && row < 15 && (dr != 1 || row + 2 < 15)
                    && (dr != -1 || row - 2 >= 8)) {
                // The snapshot is taken before any write so restoreGrid() can undo a partial
                // placement; the bounds failures return before it.
                saveGrid();
                for (int k = 2; k >= 0; k--) {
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

    /**
     * Picks three cells to remove. For cell k of the triple, bit k (1 << k) is set in emptyFlags
     * when its column holds nothing above it, or in notFullFlags when it holds one or two cells
     * above it. For example, cells 0 and 2 with nothing above give emptyFlags 5. Returns null when
     * every cell has three or more above.
     */
    public byte[] takePiece(int col, int row, int orientation) {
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
        if (emptyFlags != 0) {
            piece = new byte[3];
            // Takes the topmost cell of each of the three columns; for a vertical triple (dc 0),
            // that is the top three cells of one column. Each scanned column holds a cell, since
            // the triple itself sits there.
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
            int chosen = HighScoreMidlet.nextRandom(3);
            while ((notFullFlags & 1 << chosen) == 0) {
                chosen++;
                chosen %= 3;
            }
            piece = new byte[3];
            int count = 0;
            // Scanning starts at row 7, the highest row placePiece can push a cell into.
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

    /**
     * fromSaved draws the snapshot instead of the live grid and needs savedGrid to exist.
     */
    public void renderGrid(boolean fromSaved) {
        for (int col = 0; col < 7; col++) {
            for (int row = 0; row < 15; row++) {
                mainGrid.setCell(col, row, fromSaved ? savedGrid[row][col]
                        : grid[row][col]);
            }
        }
    }

    public void saveGrid() {
        if (savedGrid == null) {
            savedGrid = new byte[15][7];
        }
        for (int r = 0; r < 15; r++) {
            System.arraycopy(grid[r], 0, savedGrid[r], 0, 7);
        }
    }

    /**
     * Requires an earlier saveGrid(); savedGrid is null after newGame() returns.
     */
    public void restoreGrid() {
        for (int r = 0; r < 15; r++) {
            System.arraycopy(savedGrid[r], 0, grid[r], 0, 7);
        }
    }

    /**
     * Breaks src into lines narrower than paneWidth, splitting at spaces; a backslash or newline
     * also ends the line. The loop runs one past the end so the last word is flushed. At that
     * point ch still holds the final character, so a trailing backslash or newline adds an empty
     * line. A word too wide for an empty line first adds an empty line.
     */
    public void wrapText(String src, int paneWidth, Vector lines) {
        char ch = ' ';
        String word = "";
        String current = "";
        int wordWidth = 0;
        int w = 0;
        lines.removeAllElements();
        for (int i = 0, e = src.length(); i <= e; i++) {
            if (i == e || (ch = src.charAt(i)) == ' ' || ch == '\\' || ch == '\n') {
                int wDelta = measureText(word) + (w > 0 ? measureText(" ") : 0);
                // Strict less-than means a line exactly paneWidth wide wraps.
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
        if (current != "") {
            lines.addElement(current);
        }
    }

    public void saveSettings() {
        byte[] prefs = new byte[2];
        prefs[0] = bestLevel;
        prefs[1] = unlockFlags;
        store.putBytes(0, prefs, true);
    }

    /**
     * Record 0 must hold exactly two bytes, best level then unlock flags. Any other length reads
     * as zeros, and a read error also rewrites the zeroed record.
     */
    public void loadSettings() {
        try {
            byte[] prefs = store.getBytes(0);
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
        int bestIdx = nextIndex++;
        int unlocksIdx = nextIndex++;
        if (bestIdx >= 0) {
            setOption(bestIdx, true);
        }
        if (unlocksIdx >= 0) {
            setOption(unlocksIdx, bestIdx < 0);
            if (store.visible) {
                playTone(0, 161, -1, false);
            }
        }
        if (extraIndex >= 0) {
            setOption(extraIndex, true);
        }
        store.initFields();
        store.saveGroups();
    }

    public GameScreen(HighScoreMidlet midlet) throws IOException {
        // false keeps key events delivered to the key callbacks as well as to polling.
        super(false);
        init(midlet);
    }

}
