/*
 * Draws a grid of tiles cut from one sheet image, with the map stored as one byte per cell.
 * paintAt saves the caller's clip into fields and works out which columns and rows overlap it.
 * drawCells then clips to each cell in turn and draws the whole sheet shifted so that the wanted
 * tile lands in that cell. Negative cell values refer to animation slots, so many cells can change
 * tile through one setAnimatedTile call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledLayer {
  int offsetX;
  int offsetY;
  int cellWidth;
  int cellHeight;
  int sheetColumns;
  int sheetRows;
  int pixelHeight;
  int pixelWidth;
  boolean visible = true;
  boolean animated;
  /**
   * Slot i holds the tile drawn by every cell that stores -(i+1).
   */
  int[] animTiles;
  int animSlots = 3;
  int animCount;
  public Image sheet;
  int mapColumns;
  int mapRows;
  /**
   * Row-major map: 0 leaves the cell empty, and a value n draws sheet tile n-1.
   */
  byte[] cells;
  /**
   * Written by paintAt and read by drawCells, so drawCells only works correctly when called from
   * paintAt.
   */
  int clipLeft;
  int clipTop;
  int clipRight;
  int clipBottom;
  /**
   * Sheet position of each tile, precomputed so that drawing needs no division.
   */
  int[] sourceX;
  int[] sourceY;

  public TiledLayer(int columns, int rows, Image sheet, int cellWidth, int cellHeight) {
    initialize(columns, rows, sheet, cellWidth, cellHeight, null);
  }

  public void initialize(int columns, int rows, Image sheet, int cellWidth, int cellHeight, byte[] cells)
  {
    this.sheet = sheet;
    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
    // A 64-pixel-wide sheet with 16-pixel cells gives 4 columns, so tile 6 sits at row 1, x 32, y
    // 16.
    this.sheetColumns = (sheet.getWidth() / cellWidth);
    this.sheetRows = (sheet.getHeight() / cellHeight);
    int cellCount = this.sheetColumns * this.sheetRows;
    this.sourceX = new int[cellCount];
    this.sourceY = new int[cellCount];
    for (int i = 0; i < cellCount; i++) {
      int row = i / this.sheetColumns;
      this.sourceX[i] = ((i - row * this.sheetColumns) * cellWidth);
      this.sourceY[i] = (row * cellHeight);
    }
    this.mapColumns = columns;
    this.mapRows = rows;
    // A supplied array becomes the map as it is, and it needs at least rows times columns entries.
    if (cells == null) {
      cells = new byte[rows * this.mapColumns];
    }
    this.cells = cells;
    this.pixelHeight = (cellHeight * rows);
    this.pixelWidth = (cellWidth * columns);
  }

  public int getOffsetX() { return this.offsetX; } 
  public int getOffsetY() { return this.offsetY; } 
  public void setCell(int column, int row, int tile) {
    this.cells[(row * this.mapColumns + column)] = (byte)tile;
  }

  /**
   * The byte comes back signed, so a stored 200 reads as -56.
   */
  public int getCell(int column, int row) {
    return this.cells[(row * this.mapColumns + column)];
  }

  public int getPixelWidth() {
    return this.cellWidth * this.mapColumns;
  } 
  public int getPixelHeight() { return this.cellHeight * this.mapRows; } 
  public void paint(Graphics graphics) {
    paintAt(graphics, 0, 0);
  }

  /**
   * Draws a block of cells whose top-left cell is at x, y, with each cell clamped to the saved
   * clip bounds.
   */
  void drawCells(Graphics graphics, int x, int y, int column, int row, int columns, int rows) {
    int index = row * this.mapColumns + column;
    for (int r = 0; r < rows; r++) {
      int cellX = x;
      int top = y;
      // A row lying wholly above or below the clip clamps to zero height and so draws nothing.
      if (top < this.clipTop)
        top = this.clipTop;
      else if (top > this.clipBottom)
        top = this.clipBottom;
      int bottom = y + this.cellHeight;
      if (bottom < this.clipTop)
        bottom = this.clipTop;
      else if (bottom > this.clipBottom)
        bottom = this.clipBottom;
      int clipHeight = bottom - top;
      for (int col = 0; col < columns; col++) {
        int tile;
        // negative cell values refer to animated tile slots
        if (!this.animated)
          tile = (this.cells[index] & 0xFF) - 1;
        else if (this.cells[index] < 0)
          tile = this.animTiles[(-this.cells[index] - 1)] - 1;
        else {
          tile = this.cells[index] - 1;
        }
        if (tile != -1) {
          int left = cellX;
          if (left < this.clipLeft)
            left = this.clipLeft;
          else if (left > this.clipRight)
            left = this.clipRight;
          int right = cellX + this.cellWidth;
          if (right < this.clipLeft)
            right = this.clipLeft;
          else if (right > this.clipRight)
            right = this.clipRight;
          // The clip limits drawing to this cell, and the whole sheet is drawn shifted so the
          // wanted tile lands at cellX, y.
          graphics.setClip(left, top, right - left, clipHeight);
          graphics.drawImage(this.sheet, cellX - this.sourceX[tile], y - this.sourceY[tile], Graphics.TOP | Graphics.LEFT);
        }
        cellX += this.cellWidth;

        index++;
      }
      // Jumps over the map columns outside the block to reach the start of the next row.
      index += this.mapColumns - columns;

      y += this.cellHeight;
    }
  }

  public void setOffset(int x, int y) {
    this.offsetX = x;
    this.offsetY = y;
  }

  /**
   * Draws the layer with its top-left corner at x, y plus the layer offset, then puts the caller's
   * clip back.
   */
  public void paintAt(Graphics graphics, int x, int y) {
    this.clipLeft = graphics.getClipX();
    this.clipTop = graphics.getClipY();
    this.clipRight = (this.clipLeft + graphics.getClipWidth());
    this.clipBottom = (this.clipTop + graphics.getClipHeight());
    int startX = x + this.offsetX;
    int startY = y + this.offsetY;
    // The layer starts past the right or bottom edge of the clip, so none of it can show.
    if ((startX > this.clipRight) || (startY > this.clipBottom)) {
      return;
    }
    int startColumn = 0;
    int startRow = 0;
    // Skips whole cells hidden to the left. With clipLeft 0, startX -40 and 16-pixel cells, two
    // columns are skipped and drawing starts at x -8.
    int skipColumns = (this.clipLeft - startX) / this.cellWidth;
    if (skipColumns > 0) {
      startX += skipColumns * this.cellWidth;
      startColumn += skipColumns;
    }
    int skipRows = (this.clipTop - startY) / this.cellHeight;
    if (skipRows > 0) {
      startY += skipRows * this.cellHeight;
      startRow += skipRows;
    }
    // The extra column covers a partly visible cell. With startX -8 and clipRight 176 that gives
    // 184 / 16 + 1 = 12, capped by the map columns that are left.
    int columns = Math.min(this.mapColumns - startColumn, Math.min(this.clipRight - startX, graphics.getClipWidth()) / this.cellWidth + 1);
    int rows = Math.min(this.mapRows - startRow, Math.min(this.clipBottom - startY, graphics.getClipHeight()) / this.cellHeight + 1);
    drawCells(graphics, startX, startY, startColumn, startRow, columns, rows);
    // drawCells leaves the clip set to the last cell it drew, so the saved clip is restored here.
    graphics.setClip(this.clipLeft, this.clipTop, this.clipRight - this.clipLeft, this.clipBottom - this.clipTop);
  }

  /**
   * Every cell currently equal to tile is rewritten to the new slot id, and that id (-animCount)
   * is returned. The slot array is sized by animSlots when it is first created; once every slot
   * is taken, a further tile takes over the last slot.
   */
  public int addAnimatedTile(int tile) {
    this.animated = true;
    if (this.animTiles == null) {
      this.animTiles = new int[this.animSlots];
    }
    if (this.animSlots > this.animCount) {
      this.animCount += 1;
    }
    for (int row = 0; row < this.mapRows; row++) {
      for (int column = 0; column < this.mapColumns; column++) {
        if (getCell(column, row) == tile) {
          setCell(column, row, -this.animCount);
        }
      }
    }

    this.animTiles[(this.animCount - 1)] = tile;
    return -this.animCount;
  }

  /**
   * index is the negative id from addAnimatedTile, so -1 writes slot 0.
   */
  public void setAnimatedTile(int index, int tile) { this.animTiles[(-index - 1)] = tile; }

  /**
   * The animated flag and cells already holding negative slot ids are left unchanged; their
   * slots are emptied, so such cells draw nothing until their slot is set again.
   */
  public void resetAnimations(int slots) {
    this.animSlots = slots;
    this.animCount = 0;
    this.animTiles = new int[slots];
  }
}
