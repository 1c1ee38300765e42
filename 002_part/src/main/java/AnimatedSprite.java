/*
 * Plays timed sequences of cells taken from one or more sprite-sheet images read from a binary
 * resource. load reads the header, the per-sheet sizes and the sequence tables, closes the stream,
 * then decodes each sheet image. update moves through the current sequence by elapsed time and
 * copies the chosen step's sheet, cell and offset into the fields that paintFrame draws from.
 * setSequence must name a loaded sequence before update or isLastFrame index into the tables.
 * Copies made with the copy constructor share the sheets and tables but keep their own playback
 * position.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {
  int frameIndex;
  int cellIndex;
  int offsetX;
  int offsetY;
  /**
   * Per-sheet tables indexed by frameIndex: the cell width and height, and how many cells fit
   * across one row of that sheet's image.
   */
  int[] frameWidths;
  int[] frameHeights;
  int[] framesPerRow;
  int paddingX;
  int paddingY;
  boolean visible = true;
  Image[] frames;
  int cycleCount;
  int flags;
  /**
   * Size of the current cell; setFrameIndex stops refreshing these once sizeFixed is true.
   */
  int frameWidth;
  int frameHeight;
  boolean sizeFixed;
  boolean[] loopable = new boolean[0];
  /**
   * Sequence tables indexed [sequence][step], sized by allocateSequences and then allocateFrames
   * for each sequence.
   */
  boolean[][] mirrorX;
  boolean[][] mirrorY;
  byte[][] frameIndices;
  short[][] frameDurations;
  short[][] frameOffsetX;
  short[][] frameOffsetY;
  short[][] frameCells;
  /**
   * Playback position: the current sequence, its step, and the time carried past the start of that
   * step, in the units given to update.
   */
  int sequence;
  int sequenceFrame;
  int elapsed;

  public void init()
  {
  }

  /**
   * Turns the sprite into a single sheet; a 64-pixel-wide image with 16-pixel cells gives 4 cells
   * per row.
   */
  public void setSingleFrame(Image image, int frameWidth, int frameHeight) {
    this.frames = new Image[] { image };
    this.frameWidths = new int[] { frameWidth };
    this.frameHeights = new int[] { frameHeight };
    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;
    this.framesPerRow = new int[] { image.getWidth() / frameWidth };
  }

  /**
   * The arrays are assigned by reference, so a later setFrame on either sprite changes both.
   */
  public void copyFrom(AnimatedSprite source) {
    this.frames = source.frames;
    this.frameWidths = source.frameWidths;
    this.frameHeights = source.frameHeights;
    this.framesPerRow = source.framesPerRow;
    this.sizeFixed = source.sizeFixed;
    this.cycleCount = source.cycleCount;
    this.flags = source.flags;
    this.frameWidth = source.frameWidth;
    this.frameHeight = source.frameHeight;
  }

  /**
   * Sheet slots stay null until setFrame fills each index, so count must equal the number of
   * setFrame calls that follow.
   */
  void allocate(int count)
  {
    this.frames = new Image[count];
    this.frameWidths = new int[count];
    this.frameHeights = new int[count];
    this.framesPerRow = new int[count];
  }

  void setFrame(int index, Image image, int frameWidth, int columns, int frameHeight)
  {
    this.frames[index] = image;
    this.frameWidths[index] = frameWidth;
    this.frameHeights[index] = frameHeight;
    this.framesPerRow[index] = columns;
  }

  public void setCellIndex(int cell) {
    this.cellIndex = cell;
  }

  public void setOffset(int x, int y) {
    this.offsetX = x;
    this.offsetY = y;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean isVisible() {
    return this.visible;
  }

  public int getFrameHeight() {
    return this.frameHeights[this.frameIndex];
  }

  public int getOffsetX() { return this.offsetX; } 
  public int getOffsetY() { return this.offsetY; } 
  /**
   * Draws the current cell at x, y plus the sprite offset and the current step's padding, and
   * draws nothing while the sprite is hidden.
   */
  public synchronized void paintFrame(GameScreen screen, Graphics graphics, int x, int y) { if (!this.visible)
      return;
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    int drawX = x + this.offsetX + this.paddingX;
    int drawY = y + this.offsetY + this.paddingY;
    Image image = this.frames[this.frameIndex];
    int w = this.frameWidths[this.frameIndex];
    int h = this.frameHeights[this.frameIndex];
    // The cell number is read row-major. With 4 per row and 16x16 cells, cell 6 gives srcX 32
    // and srcY 16.
    int srcX = this.cellIndex % this.framesPerRow[this.frameIndex] * w;
    int srcY = this.cellIndex / this.framesPerRow[this.frameIndex] * h;
    // clipRect intersects with the caller's clip, which is restored after drawing.
    graphics.clipRect(drawX, drawY, w, h);
    graphics.drawImage(image, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  void throwIfFailed(boolean problem)
    throws IOException
  {
    if (problem)
      throw new IOException();
  }

  void setFlag(boolean value)
  {
  }

  void readExtra(DataInputStream input)
  {
  }

  /**
   * With sizeFixed set, only the sheet changes and frameWidth and frameHeight keep their earlier
   * values.
   */
  void setFrameIndex(int index)
  {
    this.frameIndex = index;
    if (!this.sizeFixed) {
      this.frameWidth = this.frameWidths[index];
      this.frameHeight = this.frameHeights[index];
    }
  }

  void setPadding(int dx, int dy) {
    this.paddingX = dx;
    this.paddingY = dy;
  }

  void setFlags(boolean horizontal, boolean vertical)
  {
  }

  AnimatedSprite() {
    init();
  }

  public AnimatedSprite(Image image, int frameWidth, int frameHeight) {
    setSingleFrame(image, frameWidth, frameHeight);
  }

  /**
   * The sequence tables are shared with the source, while sequence, step and elapsed time start at
   * zero for this copy.
   */
  public AnimatedSprite(AnimatedSprite source) {
    copyFrom(source);
    this.loopable = source.loopable;
    this.frameIndices = source.frameIndices;
    this.frameCells = source.frameCells;
    this.frameOffsetX = source.frameOffsetX;
    this.frameOffsetY = source.frameOffsetY;
    this.frameDurations = source.frameDurations;
    this.mirrorX = source.mirrorX;
    this.mirrorY = source.mirrorY;
    // No time passes here; the call only applies step 0 of sequence 0.
    if (this.loopable.length > 0)
      update(0L);
  }

  /**
   * Resource layout: an int that is skipped, a short that must be 4096, two boolean flags, one
   * byte giving the sheet count, three bytes per sheet, then the sequences. Each sequence is a
   * loop flag, a step count and 10 bytes per step.
   */
  public static AnimatedSprite load(GameScreen screen, int id)
    throws IOException
  {
    // Looks the resource up through the String class first and falls back to
    // GameMidlet.openResourceById when that returns null.
    InputStream in = "".getClass().getResourceAsStream(GameMidlet.buildResourcePath(id, "sex"));
    if (in == null) {
      in = GameMidlet.openResourceById(id);
    }
    DataInputStream input = new DataInputStream(in);
    input.readInt();
    AnimatedSprite sprite = new AnimatedSprite();
    int frameCount = 0;
    int[] frameInfo = null;
    int magic = input.readShort();
    // Any other header value returns a sprite with no sheets and no sequences.
    if (magic != 4096) {
      input.close();
      return sprite;
    }
    boolean singleImage = input.readBoolean();
    // A true first flag makes load throw an IOException here, before any sizes are read.
    sprite.throwIfFailed(singleImage);
    sprite.setFlag(input.readBoolean());
    if (!singleImage) {
      // Each sheet takes three unsigned bytes: the image id, the cell width and the cell height.
      frameCount = input.readByte() & 0xFF;
      frameInfo = new int[frameCount * 3];
      sprite.allocate(frameCount);
      for (int index = 0; index < frameCount; index++) {
        frameInfo[(index * 3 + 0)] = (input.readByte() & 0xFF);
        frameInfo[(index * 3 + 1)] = (input.readByte() & 0xFF);
        frameInfo[(index * 3 + 2)] = (input.readByte() & 0xFF);
      }
    }
    else {
      sprite.readExtra(input);
    }

    int sequenceCount = input.readByte() & 0xFF;
    sprite.allocateSequences(sequenceCount);
    for (int sequence = 0; sequence < sequenceCount; sequence++) {
      sprite.loopable[sequence] = input.readBoolean();
      int stepCount = input.readByte() & 0xFF;
      sprite.allocateFrames(sequence, stepCount);
      for (int step = 0; step < stepCount; step++) {
        // Stored as a signed byte; update masks it with 0xFF, so 200 still selects sheet 200.
        sprite.frameIndices[sequence][step] = input.readByte();
        sprite.frameCells[sequence][step] = ((short)(input.readByte() & 0xFF));
        sprite.frameOffsetX[sequence][step] = input.readShort();
        sprite.frameOffsetY[sequence][step] = input.readShort();
        sprite.frameDurations[sequence][step] = input.readShort();
        sprite.mirrorX[sequence][step] = input.readBoolean();
        sprite.mirrorY[sequence][step] = input.readBoolean();
      }
    }

    input.close();
    in = null;
    input = null;
    // Closes the stream, drops its references and collects before images are decoded, so the
    // stream's memory can be reclaimed first.
    System.gc();
    // Cells per row come from the decoded image; a 96-pixel-wide image with cell width 24 gives 4.
    if (!singleImage) {
      for (int index = 0; index < frameCount; index++) {
        Image image = screen.loadImageById(frameInfo[(index * 3 + 0)]);
        int frameWidth = frameInfo[(index * 3 + 1)];
        sprite.setFrame(index, image, frameWidth, image.getWidth() / frameWidth, frameInfo[(index * 3 + 2)]);
      }
    }

    // Applies step 0 of sequence 0 so the sprite can be drawn right away.
    if (sequenceCount > 0) {
      sprite.update(0L);
    }
    return sprite;
  }

  /**
   * Must run before allocateFrames, which fills one row of each table for a single sequence.
   */
  void allocateSequences(int count) {
    this.loopable = new boolean[count];
    this.frameIndices = new byte[count][];
    this.frameCells = new short[count][];
    this.frameOffsetX = new short[count][];
    this.frameOffsetY = new short[count][];
    this.frameDurations = new short[count][];
    this.mirrorX = new boolean[count][];
    this.mirrorY = new boolean[count][];
  }

  void allocateFrames(int index, int frameCount) {
    this.frameIndices[index] = new byte[frameCount];
    this.frameCells[index] = new short[frameCount];
    this.frameOffsetX[index] = new short[frameCount];
    this.frameOffsetY[index] = new short[frameCount];
    this.frameDurations[index] = new short[frameCount];
    this.mirrorX[index] = new boolean[frameCount];
    this.mirrorY[index] = new boolean[frameCount];
  }

  /**
   * Consumes whole step durations from the accumulated time. With steps of 100 and update(250)
   * from step 0, the time goes 250 → 150 → 50, leaving step 2 current with 50 carried over.
   */
  public synchronized void update(long delta) {
    if (this.frameIndices == null)
      return;
    this.elapsed += (int)delta;
    while (this.elapsed >= this.frameDurations[this.sequence][this.sequenceFrame]) {
      this.elapsed -= this.frameDurations[this.sequence][this.sequenceFrame];
      this.sequenceFrame += 1;
      // At the end, a looping sequence wraps to step 0, while any other sequence steps back and
      // stays on its last step.
      if (this.sequenceFrame == this.frameCells[this.sequence].length) {
        if (this.loopable[this.sequence])
          this.sequenceFrame %= this.frameCells[this.sequence].length;
        else
          this.sequenceFrame -= 1;
      }
    }
    // Pushes the chosen step's sheet, cell, padding and mirror flags into the fields read by
    // paintFrame.
    setFrameIndex(this.frameIndices[this.sequence][this.sequenceFrame] & 0xFF);
    setCellIndex(this.frameCells[this.sequence][this.sequenceFrame]);
    setPadding(this.frameOffsetX[this.sequence][this.sequenceFrame], this.frameOffsetY[this.sequence][this.sequenceFrame]);
    setFlags(this.mirrorX[this.sequence][this.sequenceFrame], this.mirrorY[this.sequence][this.sequenceFrame]);
  }

  public void paintAll(Graphics graphics) {
    paintFrame(null, graphics, 0, 0);
  }

  public void paintAt(Graphics graphics, int x, int y) {
    paintFrame(null, graphics, x, y);
  }

  public synchronized void setSequence(int sequence) {
    this.sequence = sequence;
    this.elapsed = 0;
    this.sequenceFrame = 0;
    update(0L);
  }

  public int getSequence() {
    return this.sequence;
  }

  /**
   * Always false for looping sequences; otherwise true once playback has settled on the final
   * step.
   */
  public boolean isLastFrame() {
    return (!this.loopable[this.sequence]) && (this.sequenceFrame == this.frameCells[this.sequence].length - 1);
  }
}
