/*
 * Runs a turn-based number game on a MIDP Canvas: two players take numbers from a 9 x 9 grid, each
 * move fixing the crossing line the other must pick from next, and the larger total wins. The
 * constructor creates an off-screen buffer and starts gameThread, which loads images one step at a
 * time, then starts tickThread and runs a frame loop; the ticker notifies every pause ms and the
 * loop waits for each tick in sleep(). The loop is a state machine on gameStatus that reads key
 * flags set by keyPressed, draws into offg and repaints, while paint only copies the buffer. The
 * computer's pick comes from EndGame or, failing that, from BestMove by difficulty, and each
 * finished game's result is saved with the settings to a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runnable is implemented so the game thread and the ticker share one run method and one monitor,
 * this, for wait and notify.
 */
public class GeeksGame extends Canvas
  implements Runnable
{
  /**
   * Off-screen buffer; all drawing goes through offg and paint only copies offimg to the screen,
   * so a frame appears whole.
   */
  private Image offimg;
  private Graphics offg;
  private int w;
  private int h;
  /**
   * Holds the store opened last by setRecord or getRecord; each of them reopens it before use.
   */
  RecordStore recordStore = null;
  Font font;
  /**
   * Seeded from the clock, so boards and computer moves differ between runs.
   */
  Random rand = new Random(System.currentTimeMillis());

  /**
   * Set when the pound key opens the menu; the loading and game loops spin while it is true, and
   * volatile makes each spin read the current value.
   */
  volatile boolean isMenuDisplayed = false;

  boolean loadedRes = false; 
  /**
   * Loading step, 0 to 31; each pass of loadResources handles the step with this number and then
   * increments it.
   */
  int loadedImage = 0;
  /**
   * Static, so the images are shared by every instance of the class.
   */
  static Image imgTitles;
  static Image imgHeads;
  static Image imgMessages1;
  static Image imgCursor;
  static Image imgDiff;
  static Image imgIsland;
  static Image imgMsgEnd;
  static Image imgScore;

  /**
   * Frame pieces per opponent, indexed by geek, drawn at fixed positions around the grid.
   */
  static Image[] imgBoard_a = new Image[3];
  static Image[] imgBoard_b = new Image[3];
  static Image[] imgBoard_c = new Image[3];
  static Image[] imgBoard_d = new Image[3];

  /**
   * Vertical strips of tileHeight-tall tiles, one strip per opponent: tile n shows value n, and
   * tile 0, which no board value uses, marks a taken cell. The H strips give the highlighted look
   * for the line in play.
   */
  static Image[] imgNumbers = new Image[3];
  static Image[] imgNumbersH = new Image[3];
  /**
   * Score digit strips, 10 px per digit, read by drawNumber.
   */
  static Image[] imgDigits = new Image[3];

  /**
   * 1 while the game runs; 2 makes playGame and MainLoop return.
   */
  int mode;

  Thread gameThread;
  Thread tickThread;
  /**
   * Tick length in ms, set by setSpeed to speed * 2.
   */
  int pause = 1;

  /**
   * Set whenever the board screen changed; state 4 only calls DrawBoard while it is true.
   */
  boolean redraw = true;

  /**
   * Key flags set by keyPressed and cleared either on release or by the loop once it acts on them,
   * so one press moves one step.
   */
  boolean kLeft = false;
  boolean kRight = false;
  boolean kUp = false;
  boolean kDown = false;
  boolean kFire = false;
  /**
   * Screen state: 1 opponent choice, 2 difficulty choice, 3 short wait, 4 play, 5 result.
   */
  int gameStatus;

  /**
   * Cell size in pixels; the grid starts at (16, 20), so cell (x, y) is drawn at 16 + x * 12, 20 +
   * y * 12.
   */
  int tileWidth = 12;
  int tileHeight = 12;

  /**
   * Cursor cell; only cursorX moves by key, and cursorY follows column after each computer move.
   */
  int cursorX;
  int cursorY;

  private static final int MAXSIZE = 9; 
  private static final int NUMBEROFGEEKS = 3; 
  private static final int ROW = 0;
  private static final int COLUMN = 1;
  private static final int EASY = 0;
  private static final int MEDIUM = 1;
  private static final int HARD = 2;

  int boardsize;
  int topnumber;
  /**
   * Indexed board[x][y], x across the screen. 1 to 9 is a number still to take, 0xfd a taken cell,
   * 0xfe the top-left cell of an island and 255 an empty cell, so tests such as < 128 or < 200
   * both mean a number.
   */
  int[][] board = new int[MAXSIZE][MAXSIZE];
  char registered = 0;
  /**
   * The line in play: row fixes the first index and column the second. direction 1 means the mover
   * picks along board[row][*], direction 0 along board[*][column]; each move switches it.
   */
  int row;
  int column;
  int difficulty;
  int direction; 
  int playerScore;
  int geekScore;
  /**
   * 0 for the human, 1 for the computer.
   */
  int turn; 
  /**
   * Size scanned by the move search and isGameOver; GenerateBoard sets it to MAXSIZE.
   */
  int b_size;
  /**
   * Set to 1 by GenerateBoard; the computer's turn waits for it.
   */
  int ready = 0; 
  int bootphase; 
  /**
   * Chosen opponent, 0 to 2; indexes the image arrays and the score slots.
   */
  int geek;
  int gameover;
  int graphicloaded; 
  boolean handled = false;
  int selected_x;
  int selected_y;
  int winner;
  /**
   * Win, draw and loss counts at geek * 9 + difficulty * 3 + result, result 0 a human win, 1 a
   * draw, 2 a loss. Example: geek 2, HARD, a loss is slot 18 + 6 + 2 = 26.
   */
  int topScore[] = new int[MAXSIZE * NUMBEROFGEEKS];


  /**
   * Record layout: 27 counts as 4 little-endian bytes each, 108 bytes, then speed, sound, vibra
   * and backlight, 112 bytes in all.
   */
  byte saveTopBuffer[] = new byte[NUMBEROFGEEKS * 3 * 3 * 4 + 4];
  boolean loadedTopData = false; 
  byte speed = 1;
  byte sound = 0;
  byte vibra = 0;
  byte backlight = 1;
  Geeks mainClass;

  public GeeksGame(Geeks mainClass)
  {
    this.mainClass = mainClass;
    w = getWidth();
    h = getHeight();
    // Sets pause before the ticker starts; loadRMSData may set it again from the saved speed.
    setSpeed(speed);

    font = Font.getFont(Font.FACE_SYSTEM, 
                        Font.STYLE_PLAIN, 
                        Font.SIZE_SMALL);

    // The buffer must exist before the thread starts, since loading draws its gauge into offg at
    // once.
    offimg = Image.createImage(w, h);
    offg = offimg.getGraphics();
    offg.setClip(0, 0, w, h);

    // This thread loads, then starts the ticker and runs the game; see run.
    gameThread = new Thread(this);
    gameThread.start(); 
  }

  private void loadResources() 
  {
    if (!loadedRes)
    {
      try 
      {
        // Loads one resource per pass so the gauge repaints between loads. The loop ends once step
        // 30 sets imgScore, and step 7 reads the saved data. A failed load ends the loop early,
        // yet loadedRes is still set and the later images stay null. Images are read through this
        // class: Image.createImage(name) looks the name up through the current MIDlet, which the
        // emulator sets only in startApp, after the constructor has started this thread.
        while(imgScore == null)
        {
          if (loadedImage == 1)
            imgNumbers[0] = Image.createImage(getClass().getResourceAsStream("/pics/b1_numbers.png"));
          if (loadedImage == 2)
            imgNumbersH[0] = Image.createImage(getClass().getResourceAsStream("/pics/b1_numbers_h.png"));
          if (loadedImage == 3)
            imgNumbers[1] = Image.createImage(getClass().getResourceAsStream("/pics/b2_numbers.png"));
          if (loadedImage == 4)
            imgNumbersH[1] = Image.createImage(getClass().getResourceAsStream("/pics/b2_numbers_h.png"));
          if (loadedImage == 5)
            imgNumbers[2] = Image.createImage(getClass().getResourceAsStream("/pics/b3_numbers.png"));
          if (loadedImage == 6)
            imgNumbersH[2] = Image.createImage(getClass().getResourceAsStream("/pics/b3_numbers_h.png"));

          // The saved record is read between images, so it counts as one step of the same gauge.
          if (loadedImage == 7)
            loadRMSData();

          if (loadedImage == 8)
            imgCursor = Image.createImage(getClass().getResourceAsStream("/pics/cursor.png"));

          if (loadedImage == 9)
            imgBoard_a[0] = Image.createImage(getClass().getResourceAsStream("/pics/board1a.png"));
          if (loadedImage == 10)
            imgBoard_a[1] = Image.createImage(getClass().getResourceAsStream("/pics/board2a.png"));
          if (loadedImage == 11)
            imgBoard_a[2] = Image.createImage(getClass().getResourceAsStream("/pics/board3a.png"));

          if (loadedImage == 12)
            imgBoard_b[0] = Image.createImage(getClass().getResourceAsStream("/pics/board1b.png"));
          if (loadedImage == 13)
            imgBoard_b[1] = Image.createImage(getClass().getResourceAsStream("/pics/board2b.png"));
          if (loadedImage == 14)
            imgBoard_b[2] = Image.createImage(getClass().getResourceAsStream("/pics/board3b.png"));

          if (loadedImage == 15)
            imgBoard_c[0] = Image.createImage(getClass().getResourceAsStream("/pics/board1c.png"));
          if (loadedImage == 16)
            imgBoard_c[1] = Image.createImage(getClass().getResourceAsStream("/pics/board2c.png"));
          if (loadedImage == 17)
            imgBoard_c[2] = Image.createImage(getClass().getResourceAsStream("/pics/board3c.png"));

          if (loadedImage == 18)
            imgBoard_d[0] = Image.createImage(getClass().getResourceAsStream("/pics/board1d.png"));
          if (loadedImage == 19)
            imgBoard_d[1] = Image.createImage(getClass().getResourceAsStream("/pics/board2d.png"));
          if (loadedImage == 20)
            imgBoard_d[2] = Image.createImage(getClass().getResourceAsStream("/pics/board3d.png"));

          if (loadedImage == 21)
            imgTitles = Image.createImage(getClass().getResourceAsStream("/pics/titles.png"));

          if (loadedImage == 22)
            imgHeads = Image.createImage(getClass().getResourceAsStream("/pics/heads.png"));

          if (loadedImage == 23)
            imgMessages1 = Image.createImage(getClass().getResourceAsStream("/pics/messages1.png"));

          if (loadedImage == 24)
            imgDiff = Image.createImage(getClass().getResourceAsStream("/pics/difficulty.png"));

          if (loadedImage == 25)
            imgIsland = Image.createImage(getClass().getResourceAsStream("/pics/islands.png"));

          if (loadedImage == 26)
            imgDigits[0] = Image.createImage(getClass().getResourceAsStream("/pics/scorefont1.png"));

          if (loadedImage == 27)
            imgDigits[1] = Image.createImage(getClass().getResourceAsStream("/pics/scorefont2.png"));

          if (loadedImage == 28)
            imgDigits[2] = Image.createImage(getClass().getResourceAsStream("/pics/scorefont3.png"));

          if (loadedImage == 29)
            imgMsgEnd = Image.createImage(getClass().getResourceAsStream("/pics/messages_end.png"));

          if (loadedImage == 30)
            imgScore = Image.createImage(getClass().getResourceAsStream("/pics/score.png"));

          loadedImage++;

          // Percent of LOAD_MAX steps done: after the first pass 1 * 100 / 31 = 3, after the last
          // 31 * 100 / 31 = 100.
          drawLoadingGauge(loadedImage * 100 / LOAD_MAX);
          repaint();
          // serviceRepaints waits until paint has copied the buffer, so each step's gauge is shown
          // before the next load.
          serviceRepaints();

          try { Thread.sleep(1); } catch (Exception e) {}

          while (isMenuDisplayed);
        }
      } catch (IOException ioe) {
        System.out.println("Failed open resource files: " + ioe);
      } catch (Exception ioe) {
        System.out.println("Failed open resource files: " + ioe);
        ioe.printStackTrace();
      } catch (OutOfMemoryError oome) {
        System.out.println("Out of memory " + oome);
      }

      // Set even after a failure, so a second call, such as from tickThread, never loads again.
      loadedRes = true;
    }
  }

  /**
   * Centers str horizontally with its top at y, using offg's current font and clip.
   */
  void drawStringCenter(String str, int y)
  {
    offg.drawString(str, w / 2, y, Graphics.TOP | Graphics.HCENTER);
  }

  private static final int LOAD_MAX = 31;
  /**
   * Clears the buffer to white and writes the percent and a notice around the middle; font is only
   * measured here for the spacing, never set on offg.
   */
  private void drawLoadingGauge(int n)
  {
    offg.setColor(0x00FFFFFF);
    offg.fillRect(0,0, w, h);
    offg.setColor(0x00000000);

    drawStringCenter("Loading... " + n + "%", (h - 9) / 2 - font.getHeight() - 6);
    drawStringCenter("Please wait!", (h - 9) / 2 + font.getHeight() + 6);
  }

  /**
   * Draws number's decimal digits left to right, 8 px apart, from x + 4; it leaves the clip on the
   * last digit, so callers set their own clip before drawing more.
   */
  private void drawNumber(int number, int x, int y)
  {
    String value = String.valueOf(number);

    for (int i = 0; i < value.length(); i++)
    {
      offg.setClip(x + (i + 1) * 8 - 4, y, 8, 10);
      // The digit strip is 10 px per glyph, shifted up by digit * 10 inside an 8x10 clip. Example:
      // 27 at x 34 puts '2' at x 38 raised 20 and '7' at x 46 raised 70.
      offg.drawImage(imgDigits[geek], (x + (i + 1) * 8 - 4), y - (value.charAt(i) - 48) * 10, Graphics.TOP | Graphics.LEFT);

    }
  }

  /**
   * Blocks until the ticker's next notify, so one frame lasts about pause ms. Once tickThread is null it
   * returns at once.
   */
  private void sleep()
  {
    try
    {
      synchronized(this)
      {
        if (tickThread != null)
          wait(); 
      }
    } catch (Exception e) {}
  }
  /**
   * Waits for time ticks in a row.
   */
  private void sleep(int time)
  {
    for (int d = 0; d < time; d++)
      sleep();
  }

  /**
   * Calls playGame again each time it returns, until mode is 2.
   */
  private void MainLoop()
  {
    do
    {
      playGame();
    } while (mode != 2);
  }

  /**
   * Each pass of the loop handles and draws one frame for the current gameStatus, shows the
   * buffer, then waits for the next tick.
   */
  private void playGame()
  {   
    int i = 0;
    offg.setColor(0x00FFFFFF);
    offg.fillRect(0,0, w, h);

    // Each entry starts at the opponent menu with the first opponent and EASY chosen.
    mode = 1;
    gameStatus = 1;
    geek = 0;
    difficulty = 0;

    while (mode == 1)
    {
      if (gameStatus == 1)
      {
        if (kUp)
        {
          // Up and down wrap round the three opponents; each flag is cleared at once so a held key
          // moves one step.
          geek--;
          if (geek == -1) geek = 2;
          kUp = false;
        }
        if (kDown) 
        {
          geek++;
          if (geek == NUMBEROFGEEKS) geek = 0;
          kDown = false;
        }
        if (kFire) 
        {
          // resetKeys drops any other key held along with fire, so it does not act on the next
          // screen.
          resetKeys(); 
          gameStatus = 2;
        }

        offg.setColor(0x00000000);
        offg.fillRect(0,0, w, h);
        // The top 16 px row of the title strip is the opponent title.
        offg.setClip(0, 0, 128, 16);
        offg.drawImage(imgTitles, 0, 0, Graphics.TOP | Graphics.LEFT);

        for (i = 0; i < NUMBEROFGEEKS; i++)
        {
          // Each opponent gets a 36 px band; the clip picks one 32 px tile from the vertical
          // strip. Example i = 2: clip at y 92, strip drawn at 92 - 64 = 28, so strip rows 64 to
          // 95 show.
          offg.setClip(0, 20 + i * 36, 32, 32);
          offg.drawImage(imgHeads, 0, 20 + i * 36 - i * 32, Graphics.TOP | Graphics.LEFT);

          offg.setClip(32, 19 + i * 36, 96, 32);
          offg.drawImage(imgMessages1, 32, 19 + i * 36 - i * 32, Graphics.TOP | Graphics.LEFT);
        }
        offg.setClip(0, 0, w, h);
        offg.setColor(0x00FFFF00);
        // The box frames the chosen band, e.g. geek 1 at y 53.
        offg.drawRect(0, 17 + geek * 36, 127, 36);

        while(isMenuDisplayed);
      }
      else if (gameStatus == 2)
      {
        if (kUp)
        {
          difficulty--;
          if (difficulty == -1) difficulty = HARD;
          kUp = false;
        }
        if (kDown) 
        {
          difficulty++;
          if (difficulty == 3) difficulty = EASY;
          kDown = false;
        }

        if (kFire) 
        {
          resetKeys(); 
          // i is reset here, but the drawing loop below sets it to 3 before the frame ends, so the
          // wait state counts from 3 to 10, seven frames.
          i = 0;
          gameStatus = 3;
        }

        offg.setColor(0x00000000);
        offg.fillRect(0,0, w, h);
        offg.setClip(0, 0, 128, 16);
        // Drawing the title strip 16 px up shows its second row, the difficulty title.
        offg.drawImage(imgTitles, 0, -16, Graphics.TOP | Graphics.LEFT);

        offg.setClip(0, 20, 32, 32);
        offg.drawImage(imgHeads, 0, 20 - geek * 32, Graphics.TOP | Graphics.LEFT);
        offg.setClip(32, 19, 96, 32);
        offg.drawImage(imgMessages1, 32, 19 - geek * 32, Graphics.TOP | Graphics.LEFT);

        for (i = 0; i < 3; i++)
        {
          // Each difficulty strip is 14 px tall and sits in a 20 px band.
          offg.setClip(0, 62 + i * 20, 128, 14);
          offg.drawImage(imgDiff, 0, 62 + i * 20 - i * 14, Graphics.TOP | Graphics.LEFT);
        }

        offg.setClip(0, 0, w, h);

        // Once fire has moved on to state 3, the box is left out of this last frame.
        if (gameStatus == 2)
        {
          offg.setColor(0x00FFFF00);
          offg.drawRect(0, 58 + difficulty * 21 , 127, 20);
        }
        while(isMenuDisplayed);
      }
      else if (gameStatus == 3)
      {
        offg.setClip(0, 0, w, h);
        while(isMenuDisplayed);
        // i counts frames in this state before the board is dealt.
        i++;
        if (i == 10)
        {
          selected_x = 0;
          selected_y = 0;
          cursorX = 0;
          cursorY = 0;
          i = 0;
          // 9 x 9 with values 1 to 9; also resets scores, turn and direction.
          GenerateBoard(MAXSIZE, 9);
          gameStatus = 4;
        }
      }
      else if (gameStatus == 4)
      {
        // DrawBoard repaints the board only when something changed; the flash loops draw over it
        // directly.
        if (redraw)
        {
          DrawBoard();

          if (turn == 0) 
            DrawCursor();
        }

        redraw = false;

        if ((turn == 0) && (gameover == 0))
        {
          if ((kLeft) && (cursorX > 0) && ((cursorY > 2) || (cursorX > 3))) { cursorX--; redraw = true; kLeft = false; }
          if ((kRight) && (cursorX < (boardsize - 1))) { cursorX++; redraw = true; kRight = false; }

          // Fire takes the cell under the cursor only when it lies on the line in play and holds a
          // number; on a taken or empty cell the move is ignored and the flag stays set until
          // release.
          if (kFire)
          {
            if ((direction == 1) && (cursorX == row)) 
            {
              playSound(0);
              redraw = true;
              if ((board[row][cursorY] > 0) && (board[row][cursorY] < 200))
              {
                playerScore += board[row][cursorY];
                // 16 frames alternate the highlighted number and the taken look, one tick each,
                // ending on the taken look because d = 15 is odd.
                for (int d = 0; d < 16; d++)
                {
                  FlashSelected(row, cursorY, d);
                  repaint();
                  serviceRepaints();

                  sleep();

                  while (isMenuDisplayed);
                }
                // Marks the cell taken; the next mover then plays along the crossing line through
                // it.
                board[row][cursorY] = 0xfd;
                direction = 0;
                column = cursorY;
                turn ^= 1;
                i = 0;
              }
            }
            else if ((direction == 0) && (cursorY == column))
            {
              playSound(0);
              redraw = true;
              if ((board[cursorX][column] > 0) && (board[cursorX][column] < 200))
              {
                playerScore += board[cursorX][column];
                for (int d = 0; d < 16; d++)
                {
                  FlashSelected(cursorX, column, d);

                  repaint();
                  serviceRepaints();

                  sleep();

                  while (isMenuDisplayed);
                }
                // Marks the cell taken; the computer then plays along board[cursorX][*].
                board[cursorX][column] = 0xfd;
                direction = 1;
                row = cursorX;
                turn ^= 1;
                i = 0;
              } 
            }
            // Ends the game when the line the next mover must use has no number left, keeping the
            // current scores.
            if ((isGameOver(row, column, direction) == 1) && (gameover == 0))
            {
              playVibra();
              playSound(1);
              recordResult();
              resetKeys();
              redraw = true;
              gameover = 1;
              gameStatus = 5;
            }
          }
        }

        // The computer's move spreads over frames: i 0 picks the cell, i 2 to 4 flash it, and at i
        // 4 it is applied.
        if ((turn == 1) && (ready == 1) && (gameover == 0))
        {
          redraw = true;
          if (i == 0)
          {
            // A move that ends the game with the computer ahead comes first; 99 means none, and
            // then the difficulty heuristic picks.
            selected_x = EndGame(row, column);
            if (selected_x == 99) selected_x = BestMove(difficulty, direction, row, column);
            playSound(2);
            i = 1;
          }
          else
          {
            i++;

            if (direction == 1) FlashSelected(row, selected_x, i);
            else FlashSelected(selected_x, column, i);

            if (i == 4)
            {
              if (direction == 1)
              {
                geekScore += board[row][selected_x];
                board[row][selected_x] = 0xfd;
                direction = 0;
                column = selected_x;
              } else {
                geekScore += board[selected_x][column];
                board[selected_x][column] = 0xfd;
                direction = 1;
                row = selected_x;
              }

              // Redrawn at once so the taken cell and new line show before the human's first
              // frame.
              DrawBoard();
              turn ^= 1;
              // The cursor jumps to the new line so fire lands on it.
              cursorY = column;

              if ((isGameOver(row, column, direction) == 1) && (gameover == 0))
              {
                playVibra();
                playSound(1);
                recordResult();
                resetKeys();
                gameover = 1;
                gameStatus = 5;
              }
            }
          }
        }
        while(isMenuDisplayed);
      }
      else if (gameStatus == 5)
      {
        // The result screen is redrawn every frame until fire, or star, returns to the opponent
        // menu.
        ShowGameOver();
        if (kFire) 
        {
          offg.setClip(0, 0, w, h);
          offg.setColor(0x00000000);
          offg.fillRect(0,0, w, h);

          resetKeys(); 
          gameStatus = 1;
        }
      }

      repaint();
      serviceRepaints();

      sleep();
    }
  }

  private int abs(int value)
  {
    if (value < 0) value = value * (-1);
    return value;
  }

  /**
   * Fills board with size x size random numbers from 1 to n, clears the top-left corner, adds an
   * island for opponents 1 and 2, and picks a random start cell holding a number. (rand.nextInt()
   * >>> 1) % k gives 0 to k - 1 because the shift clears the sign bit.
   */
  private void GenerateBoard(int size, int n)
  {
    int startpoint = (MAXSIZE - size) >> 1;
    int first = 0;

    // Empty all
    for (int d = 0; d < MAXSIZE; d++)
    {
      // Every cell starts empty, so cells outside a smaller size stay empty.
      for (int i = 0; i < MAXSIZE; i++)
        board[d][i] = 255;
    }

    // Generate random number
    for (int d = first; d < size; d++)
    {
      for (int i = first; i < size; i++)
      {
        board[d][i] = ((rand.nextInt() >>> 1) % n) + 1;
      }
    }

    boardsize = size;

    // Clear the top-left 3x3 corner
    board[0][0] = 255;
    board[0][1] = 255;
    board[0][2] = 255;

    board[1][0] = 255;
    board[1][1] = 255;
    board[1][2] = 255;

    board[2][0] = 255;
    board[2][1] = 255;
    board[2][2] = 255;

    // Runs after the corner is cleared so MakeIsland sees the final layout.
    if (geek > 0) MakeIsland();

    // Find starting position
    do
    {
      // Retries until the cell holds a number; the start cell is left untaken.
      row = (rand.nextInt() >>> 1) % MAXSIZE;
      column = (rand.nextInt() >>> 1) % MAXSIZE;
    } while ((board[row][column] > 127));

    // The computer moves first, along board[row][*].
    direction = 1;
    turn = 1;
    b_size = MAXSIZE;
    playerScore = 0;
    geekScore = 0;
    ready = 1;
    gameover = 0;
  }

  /**
   * Turns a 2 x 2 block of numbers into one island: x and y are drawn from 3 to 7, so x + 1 and y
   * + 1 stay on the 9 x 9 board and the block never touches the cleared corner. It retries while
   * any of the four cells is not a number. The top-left cell becomes 0xfe, where the 24 x 24 image
   * is drawn, and the other three become empty.
   */
  private void MakeIsland()
  {
    int valid = 0;
    int x = 0;
    int y = 0;

    do
    {
      valid = 0;
      x = ((rand.nextInt() >>> 1) % 5) + 3;
      y = ((rand.nextInt() >>> 1) % 5) + 3;

      if ((board[x][y] > 127) ||
          (board[x + 1][y] > 127) ||
          (board[x + 1][y + 1] > 127) ||
          (board[x][y + 1] > 127))
        valid = 1;

    } while ((valid == 1));

    board[x][y] = 0xfe;
    board[x + 1][y] = 255;
    board[x + 1][y + 1] = 255;
    board[x][y + 1] = 255;    
  }

  /**
   * Picks the computer's index in the line in play. EASY: one in four picks a random number, two
   * in four take BestValue, and one in four falls through to MEDIUM. MEDIUM takes BestValue one
   * time in three, else BestDifference; HARD takes BestDifference. So EASY's overall mix is 1/4
   * random, 7/12 BestValue and 1/6 BestDifference.
   */
  private int BestMove(int difficulty, int direction, int row, int column)
  {
    int index = 0;
    int index2 = 0;
    int[] dummy = new int[2];
    int random = 0;
    int value = 0;
    int best = 0;

    switch (difficulty)
    {
      case EASY:
      
        random = ((rand.nextInt() >>> 1) % 4);

        if (random == 0)
        {
          do
          {
            // Loops until it hits a number; the line has one here, since the check after the
            // human's move would otherwise have ended the game.
            index = ((rand.nextInt() >>> 1) % b_size);

            if (direction == 0)
            {
              value = board[index][column];
              index2 = index;
            } else {
              value = board[row][index];
              index2 = index;
            }    
          }
          while (value > 200);
          
          index = index2;
          break;
        } else if ((random == 1) || (random == 2))
        {
          index = BestValue(row, column, direction);
          break;
        }
        // random == 3 plays like MEDIUM
      case MEDIUM:
        random = (rand.nextInt() >>> 1) % 3;
        if (random == 0)
          index = BestValue(row, column, direction);
        else
          index = BestDifference(row, column, direction);
        break;
      case HARD:
        index = BestDifference(row, column, direction);
        break;
    }

    return index;
  }

  /**
   * Looks in row `row` for a cell whose column holds no other number and whose value lifts geekScore
   * above playerScore. Taking it leaves the opponent an empty column, so the game ends with the
   * computer ahead. 99 means no such cell.
   */
  private int EndGame(int row, int column)
  {
    int direction = 0; 
    int index = 99; 
    int count = 0;

    for (int i = 0; i < b_size; i++)
    {
      if (board[row][i] < 128)
      {
        count = 0;

        for (int d = 0; d < b_size; d++)
        {
          // Counts the numbers in the crossing line board[*][i], the candidate included, so count
          // 1 means taking it leaves that line empty.
          if (board[d][i] < 128)
            count++;
        }
        if ((count == 1) && (geekScore + board[row][i] > playerScore))
          return i;
      }
    }

    return index;
  }

  /**
   * Returns the index of the largest number in the line, or 128 if there is none. Ties go to the
   * last index since the test is >=; values 3, 7, 7 give 2. Direction 0 scans board[*][column]
   * skipping index row; direction 1 scans board[row][*] skipping the field column, not the
   * parameter.
   */
  private int BestValue(int row, int column, int direction)
  {

    int index = 128;
    int best = 0;

    if (direction == 0)
    {
      for (int i = 0; i < b_size; i++)
      {
        if ((board[i][column] >= best) && (board[i][column] < 128) && (i != row))
        {
          index = i;
          best = board[i][column];
        }
      }
    } else {
      for (int i = 0; i < b_size; i++)
      {
        if ((board[row][i] >= best) && (board[row][i] < 128) && (i != this.column))
        {
          index = i;
          best = board[row][i];
        }
      }
    }

    return index;
  }

  /**
   * Rates each number cell in the current line by its value minus the opponent's best reply in the
   * crossing line, with the candidate cell itself left out. It returns the index with the largest
   * gap. Candidates that leave no reply (BestValue gives 128) are skipped. best starts at -20,
   * below any real gap (1 - 9 = -8). If nothing qualifies, every move ends the game, and it
   * returns BestValue's pick.
   */
  private int BestDifference(int row, int column, int direction)
  {

    int value = 0;
    int replyValue = 0;
    int value3 = 0;
    int best = -20;
    int reply = 0;
    int bestIndex = 0;

    if (direction == 0)
    {
      for (int i = 0; i < b_size; i++)
      {
        value = board[i][column];

        // The reply line is board[i][*], skipping the field column, which is the candidate itself.
        reply = BestValue(i, this.column, 1);

        if (reply != 128)
        {
          replyValue = board[i][reply];
          if (((value - replyValue) > best) && (value < 200))
          {
            best = value - replyValue;
            bestIndex = i;
          }
        }
      }
    } else {
      for (int i = 0; i < b_size; i++)
      {
        value = board[row][i];

        // The reply line is board[*][i], skipping index row, the candidate itself. Example: value
        // 6 with best reply 4 rates 2 and beats value 9 with reply 8, which rates 1.
        reply = BestValue(row, i, 0);

        if (reply != 128)
        {
          replyValue = board[reply][i];

          if (((value - replyValue) > best) && (value < 200))
          {
            best = value - replyValue;
            bestIndex = i;
          }
        }
      }
    }

    return (best == -20) ? BestValue(row, column, direction) : bestIndex;
  }

  /**
   * Draws the frame, both scores and the cells into the buffer. The first pass draws cells by
   * value, the second redraws the line in play from the highlighted strip, and the third draws the
   * islands.
   */
  private void DrawBoard()
  {
    int value = 0;
    offg.setClip(0, 0, w, h);
    offg.drawImage(imgBoard_a[geek], 0, 0, Graphics.TOP | Graphics.LEFT);
    offg.drawImage(imgBoard_b[geek], 0, 20, Graphics.TOP | Graphics.LEFT);
    offg.drawImage(imgBoard_c[geek], 0, 56, Graphics.TOP | Graphics.LEFT);
    offg.drawImage(imgBoard_d[geek], 124, 20, Graphics.TOP | Graphics.LEFT);

    // Opponent 1's frame puts the scores further left.
    if (geek == 1)
    {
      drawNumber(geekScore, 27, 1); 
      drawNumber(playerScore, 91, 1);
    } else {
      drawNumber(geekScore, 34, 1); 
      drawNumber(playerScore, 99, 1);
    }

    for (int d = 0; d < boardsize; d++)
    {
      // On the computer's turn every cell is drawn.
      if (turn == 1)
      {
        for (int i = 0; i < boardsize; i++)
        {
          if ((board[d][i] >= 0) && (board[d][i] <= 9))
          {
            offg.setClip(16 + d * tileWidth, 20 + i * tileHeight, tileWidth, tileHeight);
            // The strip is shifted up by value * tileHeight so the clip shows tile value; e.g. 5
            // at cell (3, 4) clips at (52, 68) and draws the strip at y 68 - 60 = 8.
            offg.drawImage(imgNumbers[geek], 16 + d * tileWidth, (20 + i * tileHeight) - board[d][i] * tileHeight, Graphics.TOP | Graphics.LEFT);
          } 
          else if ((board[d][i] == 0xfe) && (geek == 1))
          {
            // An island takes a 24 x 24 clip covering its 2 x 2 block; opponent 1 uses the top
            // half of imgIsland and opponent 2 the bottom half, shifted up 24. Opponent 0 never
            // gets islands.
            offg.setClip(16 + d * tileWidth, 20 + i * tileHeight, 24, 24);
            offg.drawImage(imgIsland, 16 + d * tileWidth, 20 + i * tileHeight, Graphics.TOP | Graphics.LEFT);
          } 
          else if ((board[d][i] == 0xfe) && (geek == 2))
          {
            offg.setClip(16 + d * tileWidth, 20 + i * tileHeight, 24, 24);
            offg.drawImage(imgIsland, 16 + d * tileWidth, 20 + i * tileHeight - 24, Graphics.TOP | Graphics.LEFT);
          }else if (board[d][i] == 0xfd)
          {
            offg.setClip(16 + d * tileWidth, 20 + i * tileHeight, tileWidth, tileHeight);
            offg.drawImage(imgNumbers[geek], 16 + d * tileWidth, 20 + i * tileHeight, Graphics.TOP | Graphics.LEFT);
          }
        }
      } else if (turn == 0)
      {
        // On the human's turn this pass draws only the line after the cursor's line, or the
        // cursor's own line at the bottom edge: the highlight pass below draws the cursor's line,
        // and the cursor is drawn 7 px below its cell's top, reaching into the next line.
        int y = cursorY + 1;
        if (y == boardsize)
          y--;

        if ((board[d][y] >= 0) && (board[d][y] <= 9))
        {
          offg.setClip(16 + d * tileWidth, 20 + y * tileHeight, tileWidth, tileHeight);
          offg.drawImage(imgNumbers[geek], 16 + d * tileWidth, (20 + y * tileHeight) - board[d][y] * tileHeight, Graphics.TOP | Graphics.LEFT);
        } else if ((board[d][y] == 0xfe)  && (geek == 1))
        {
          offg.setClip(16 + d * tileWidth, 20 + y * tileHeight, 24, 24);
          offg.drawImage(imgIsland, 16 + d * tileWidth, 20 + y * tileHeight, Graphics.TOP | Graphics.LEFT);
        } else if ((board[d][y] == 0xfe) && (geek == 2))
        {
          offg.setClip(16 + d * tileWidth, 20 + y * tileHeight, 24, 24);
          offg.drawImage(imgIsland, 16 + d * tileWidth, 20 + y * tileHeight - 24, Graphics.TOP | Graphics.LEFT);
        } else if (board[d][y] == 0xfd)
        {
          offg.setClip(16 + d * tileWidth, 20 + y * tileHeight, tileWidth, tileHeight);
          offg.drawImage(imgNumbers[geek], 16 + d * tileWidth, 20 + y * tileHeight, Graphics.TOP | Graphics.LEFT);
        }
      }
    }

    for (int d = 0; d < boardsize; d++)
    {
      // Highlight pass over the line in play; empty and island cells are skipped.
      if (direction == 0)
      {

        value = board[d][column];

        offg.setClip(16 + d * tileWidth, 20 + column * tileHeight, tileWidth, tileHeight);

        if (value < 10)
        {
          offg.drawImage(imgNumbersH[geek], 16 + d * tileWidth, (20 + column * tileHeight) - value * tileHeight, Graphics.TOP | Graphics.LEFT);
        } else if (value == 0xfd) offg.drawImage(imgNumbersH[geek], 16 + d * tileWidth, 20 + column * tileHeight, Graphics.TOP | Graphics.LEFT);
      } else
      {

        value = board[row][d];

        offg.setClip(16 + row * tileWidth, 20 + d * tileHeight, tileWidth, tileHeight);

        if (value < 10)
        {
          offg.drawImage(imgNumbersH[geek], 16 + row * tileWidth, (20 + d * tileHeight) - value * tileHeight, Graphics.TOP | Graphics.LEFT);
        } else if (value == 0xfd)
          offg.drawImage(imgNumbersH[geek], 16 + row * tileWidth, 20 + d * tileHeight, Graphics.TOP | Graphics.LEFT);
      }

    }

    // Islands are drawn again last because on the human's turn the first pass covered only one
    // line.
    for (int d = 0; d < boardsize; d++)
    {
      for (int i = 0; i < boardsize; i++)
      {
        if ((board[d][i] == 0xfe) && (geek == 1))
        {
          offg.setClip(16 + d * tileWidth, 20 + i * tileHeight, 24, 24);
          offg.drawImage(imgIsland, 16 + d * tileWidth, 20 + i * tileHeight, Graphics.TOP | Graphics.LEFT);
        } else if ((board[d][i] == 0xfe) && (geek == 2))
        {
          offg.setClip(16 + d * tileWidth, 20 + i * tileHeight, 24, 24);
          offg.drawImage(imgIsland, 16 + d * tileWidth, 20 + i * tileHeight - 24, Graphics.TOP | Graphics.LEFT);
        }
      }
    }

  }

  /**
   * Draws one flash frame for a cell: even i shows its number from the highlighted strip, odd i
   * shows tile 0, the taken look. It reads the board value, so callers mark the cell 0xfd only
   * after flashing. The cursor is redrawn since the cell may cover it.
   */
  private void FlashSelected(int selectedX, int selectedY, int i)
  {
    offg.setClip(16 + selectedX * tileWidth, 20 + selectedY * tileHeight, tileWidth, tileHeight);

    if (i % 2 == 0)
    {       
      if (direction == 0)
        offg.drawImage(imgNumbersH[geek], 16 + selectedX * tileWidth, (20 + selectedY * tileHeight) - board[selectedX][selectedY] * tileHeight, Graphics.TOP | Graphics.LEFT);
      else 
        offg.drawImage(imgNumbersH[geek], 16 + selectedX * tileWidth, (20 + selectedY * tileHeight) - board[selectedX][selectedY] * tileHeight, Graphics.TOP | Graphics.LEFT);
    } else {
      if (direction == 0)
        offg.drawImage(imgNumbersH[geek], 16 + selectedX * tileWidth, 20 + selectedY * tileHeight, Graphics.TOP | Graphics.LEFT);
      else offg.drawImage(imgNumbersH[geek], 16 + selectedX * tileWidth, 20 + selectedY * tileHeight, Graphics.TOP | Graphics.LEFT);
    }

    DrawCursor();
  }

  /**
   * The cursor is drawn 7 px right and down of its cell's corner, with no clip.
   */
  private void DrawCursor()
  {
    offg.setClip(0, 0, w, h);
    offg.drawImage(imgCursor, 23 + cursorX * tileWidth , 27 + cursorY * tileHeight, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws the result screen: frame, score panel with this opponent and difficulty's counts, the
   * final scores, and a banner cut from imgMsgEnd.
   */
  private void ShowGameOver()
  {
    offg.setClip(0, 0, w, h);
    offg.drawImage(imgBoard_a[geek], 0, 0, Graphics.TOP | Graphics.LEFT);
    offg.drawImage(imgBoard_b[geek], 0, 20, Graphics.TOP | Graphics.LEFT);
    offg.drawImage(imgBoard_c[geek], 0, 56, Graphics.TOP | Graphics.LEFT);
    offg.drawImage(imgBoard_d[geek], 124, 20, Graphics.TOP | Graphics.LEFT);

    offg.drawImage(imgScore, 53, 20, Graphics.TOP | Graphics.LEFT); 
    // Shows wins, then losses, then draws, following the slot order used in recordResult.
    drawNumber(topScore[geek * NUMBEROFGEEKS * 3 + difficulty * 3], 94, 22);
    drawNumber(topScore[geek * NUMBEROFGEEKS * 3 + difficulty * 3 + 2], 94, 33);
    drawNumber(topScore[geek * NUMBEROFGEEKS * 3 + difficulty * 3 + 1], 94, 44);

    drawNumber(geekScore, 34, 1); 
    drawNumber(playerScore, 99, 1);

    // The banner clip stays at y 60, 18 px tall, and moving the strip picks the message: a win
    // draws it at 60 (rows 0 to 17), a loss at 24 (rows 36 to 53), a draw at 42 (rows 18 to 35).
    if (playerScore > geekScore) 
    {
      offg.setClip(16, 60, 100, 18);
      offg.drawImage(imgMsgEnd, 16, 60, Graphics.TOP | Graphics.LEFT);
    } else if (playerScore < geekScore) 
    {
      offg.setClip(16, 60, 100, 18);
      offg.drawImage(imgMsgEnd, 16, 24, Graphics.TOP | Graphics.LEFT);
    } else 
    {
      offg.setClip(16, 60, 100, 18);
      offg.drawImage(imgMsgEnd, 16, 42, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Returns 1 when the line the next mover must use, board[*][column] for direction 0 or
   * board[row][*] for 1, holds no number, else 0. Callers pass the state after a move, so 1 means
   * the next player cannot move.
   */
  private int isGameOver(int row, int column, int direction)
  {
    int count = 0;

    if (direction == 0)
    {
      for (int d = 0; d < b_size; d++)
      {
        if (board[d][column] < 200) count++;
      }
    } else {
      for (int d = 0; d < b_size; d++)
      {
        if (board[row][d] < 200) count++;
      }
    }

    if (count > 0) 
      return 0; 
    else 
      return 1;
  }

  /**
   * Adds one to the human's (playerScore) win, draw or loss count for this geek and difficulty (slot
   * +0, +1 or +2), then saves.
   */
  private void recordResult()
  {

    if (playerScore > geekScore) 
      topScore[geek * NUMBEROFGEEKS * 3 + difficulty * 3]++;
    else if (playerScore < geekScore) 
      topScore[geek * NUMBEROFGEEKS * 3 + difficulty * 3 + 2]++;
    else topScore[geek * NUMBEROFGEEKS * 3 + difficulty * 3 + 1]++;

    saveRMSData();
  }

  /**
   * Packs topScore little-endian, then the four settings, and replaces the stored record. Example:
   * 300, 0x12C, is stored as bytes 0x2C, 0x01, 0, 0.
   */
  public void saveRMSData() 
  {
    for (int d = 0; d < NUMBEROFGEEKS * 3 * 3; d++)
    {  
      saveTopBuffer[d * 4] = (byte)(topScore[d] & 0xff);
      saveTopBuffer[d * 4 + 1] = (byte)(topScore[d] >> 8);
      saveTopBuffer[d * 4 + 2] = (byte)(topScore[d] >> 16);
      saveTopBuffer[d * 4 + 3] = (byte)(topScore[d] >> 24);
    }

    saveTopBuffer[NUMBEROFGEEKS * 3 * 3 * 4] = speed;
    saveTopBuffer[NUMBEROFGEEKS * 3 * 3 * 4 + 1] = sound;
    saveTopBuffer[NUMBEROFGEEKS * 3 * 3 * 4 + 2] = vibra;
    saveTopBuffer[NUMBEROFGEEKS * 3 * 3 * 4 + 3] = backlight;

    setRecord("Geeks", saveTopBuffer, 0);
  }

  /**
   * Reads the record into saveTopBuffer only on the first call; when none is found it fills the
   * buffer with zero counts and the current settings. Either way it then decodes the buffer into
   * topScore and the settings and applies speed and backlight.
   */
  private void loadRMSData()
  {
    if( !loadedTopData )
    {
      if( !getRecord("Geeks", saveTopBuffer) )
      {  

        for (int d = 0; d < NUMBEROFGEEKS * 3 * 3; d++)
        {  
          saveTopBuffer[d * 4] = (byte)(0 & 0xff);
          saveTopBuffer[d * 4 + 1] = (byte)(0 >> 8);
          saveTopBuffer[d * 4 + 2] = (byte)(0 >> 16);
          saveTopBuffer[d * 4 + 3] = (byte)(0 >> 24);
        }

        saveTopBuffer[NUMBEROFGEEKS * 3 * 3 * 4] = speed;
        saveTopBuffer[NUMBEROFGEEKS * 3 * 3 * 4 + 1] = sound;
        saveTopBuffer[NUMBEROFGEEKS * 3 * 3 * 4 + 2] = vibra;
        saveTopBuffer[NUMBEROFGEEKS * 3 * 3 * 4 + 3] = backlight;
      }
    }

    for (int d = 0; d < NUMBEROFGEEKS * 3 * 3; d++)
    {
      // & 0xFF stops sign extension: byte 0x80 would otherwise become -128 and set every high bit
      // of the result.
      int b1 = saveTopBuffer[d * 4] & 0xFF;
      int b2 = saveTopBuffer[d * 4 + 1] & 0xFF;
      int b3 = saveTopBuffer[d * 4 + 2] & 0xFF;
      int b4 = saveTopBuffer[d * 4 + 3] & 0xFF;

      topScore[d] = b1 | (b2 << 8) | (b3 << 16) | (b4 << 24);
    }

    speed = saveTopBuffer[NUMBEROFGEEKS * 3 * 3 * 4];
    sound = saveTopBuffer[NUMBEROFGEEKS * 3 * 3 * 4 + 1];
    vibra = saveTopBuffer[NUMBEROFGEEKS * 3 * 3 * 4 + 2];
    backlight = saveTopBuffer[NUMBEROFGEEKS * 3 * 3 * 4 + 3];

    setSpeed(speed);
    setLight(backlight);

    loadedTopData = true;
  }

  /**
   * Deletes the store, recreates it and adds data from offset to the end as its only record, so
   * saves through here keep one record. Exceptions from each step are swallowed.
   */
  private void setRecord(String name, byte[] data, int offset)
  {
    try {
      RecordStore.deleteRecordStore(name);
    } catch (RecordStoreException ex) {
    }
    try {

      recordStore = RecordStore.openRecordStore(name, true);
    } catch (RecordStoreException ex) {
    }
    try {

      recordStore.addRecord(data, offset, (data.length - offset));
      recordStore.closeRecordStore();
    } catch (RecordStoreException ex) {
    }
  }

  /**
   * Opens the store, creating it if needed, and copies the first enumerated record into data, at
   * most data.length bytes; a shorter record leaves the rest of data unchanged. Returns whether a
   * record was read, closing the store before returning.
   */
  private boolean getRecord(String name, byte[] data)
  {
    boolean found = false;
    try {
      recordStore = RecordStore.openRecordStore(name, true);
    } catch (RecordStoreException ex) {
    }
    try {
      RecordEnumeration re = recordStore.enumerateRecords(null, null, true);
      if( re.hasNextElement() ) 
      {
        int nextRec = re.nextRecordId();
        ByteArrayInputStream is = new ByteArrayInputStream(recordStore.getRecord(nextRec));
        is.read(data, 0, data.length);
        found = true;
      }
      re.destroy();
      recordStore.closeRecordStore();
    } catch( RecordStoreException rse )
    {
      try { recordStore.closeRecordStore(); } catch (Exception e) {}
    } catch(Exception e )
    {
      try { recordStore.closeRecordStore(); } catch (Exception e2) {}
    }
    return found;
  }

  public void destroy() 
  {
    // Saves only once loading has run, since saveRMSData replaces the stored record and topScore
    // holds zeros until loadRMSData fills it.
    if (loadedRes)
    {
      saveRMSData();
    }

    // A null tickThread ends the ticker's loop and makes sleep return at once.
    gameThread = null;
    tickThread = null;

    // mode 2 ends both playGame's loop and MainLoop; a thread held by the menu is let go to see it,
    // and one parked in sleep() is woken, as the ticker stops without a last notify.
    mode = 2;
    isMenuDisplayed = false;
    synchronized(this)
    {
      notifyAll();
    }
  }

  public void resetKeys()
  {
    kLeft = false;
    kRight = false;
    kUp = false;
    kDown = false;
    kFire = false;
  }

  /**
   * Maps the arrows and the 2, 4, 5, 6 and 8 keys to the flags. Star quits from the opponent menu,
   * returns to it from the difficulty, wait and play states, and acts as fire on the result
   * screen. Pound clears keys, marks the menu shown and calls pauseApp, so the game loop spins
   * until isMenuDisplayed is cleared.
   */
  protected void keyPressed(int keyCode)
  {
    int action = getGameAction(keyCode);

    if ((action == Canvas.LEFT) || ((keyCode == Canvas.KEY_NUM4)))
      kLeft = true; 
    if ((action == Canvas.RIGHT) || ((keyCode == Canvas.KEY_NUM6)))
      kRight = true; 
    if ((action == Canvas.UP) || ((keyCode == Canvas.KEY_NUM2)))
      kUp = true; 
    if ((action == Canvas.DOWN) || ((keyCode == Canvas.KEY_NUM8)))
      kDown = true; 
    if ((action == Canvas.FIRE) || ((keyCode == Canvas.KEY_NUM5)))
      kFire = true; 

    if (keyCode == Canvas.KEY_STAR)
    {
      if (gameStatus == 1)
      {
        try{
          mainClass.destroyApp(false);
        }
        catch(Exception e){}
      }
      else if ((gameStatus == 2) || (gameStatus == 3) || (gameStatus == 4))
      {
        resetKeys();
        gameStatus = 1;
      } else if (gameStatus == 5)
      {
        resetKeys();
        kFire = true;

      }
    }

    if (keyCode == Canvas.KEY_POUND)
    {
      resetKeys();

      isMenuDisplayed = true;
      mainClass.pauseApp();
    }
  }

  /**
   * Clears the matching flags, except on the result screen, where a press outlives its release
   * until the loop, which reads kFire once per tick, acts on it.
   */
  protected void keyReleased(int keyCode)
  {
    int action = getGameAction(keyCode);


    if (gameStatus != 5)
    {
      if ((action == Canvas.LEFT) || ((keyCode == Canvas.KEY_NUM4)))
        kLeft = false; 
      if ((action == Canvas.RIGHT) || ((keyCode == Canvas.KEY_NUM6)))
        kRight = false; 
      if ((action == Canvas.UP) || ((keyCode == Canvas.KEY_NUM2)))
        kUp = false; 
      if ((action == Canvas.DOWN) || ((keyCode == Canvas.KEY_NUM8)))
        kDown = false; 
      if ((action == Canvas.FIRE) || ((keyCode == Canvas.KEY_NUM5)))
        kFire = false; 
    }
  }

  /**
   * pause becomes speed * 2 ms; e.g. speed 3 gives 6 ms per tick.
   */
  public void setSpeed(int speed)
  {
    this.speed = (byte)speed;
    pause = this.speed * 2;
  }

  public void setLight(int light)
  {
  }

  private void playVibra()
  {
  }

  private void playSound(int index)
  {
  }

  /**
   * Both threads run this. gameThread loads, starts tickThread and runs the game. tickThread finds loadedRes already
   * true and becomes a ticker that wakes the game loop every pause ms; it stops once tickThread is set to
   * null.
   */
  public void run() 
  {
    loadResources();

    if (tickThread == null)
    {
      tickThread = new Thread(this);
      tickThread.start();
      MainLoop();
    } else {
      Thread thisThread = Thread.currentThread();
      while (thisThread == tickThread)
      {
        try
        {
          synchronized(this)
          {
            // notify wakes the game thread if it waits in sleep(); if it is not waiting, this tick
            // is lost and the game waits for the next one. wait(pause) releases the lock so the
            // woken thread can go on.
            notify();
            wait(pause);
          }
        } 
        catch (InterruptedException e)
        {
        }
      }
    }
  }

  /**
   * Copies the buffer; all game drawing happens on gameThread into offg.
   */
  public void paint(Graphics g)
  {
    g.drawImage(offimg, 0, 0, Graphics.LEFT | Graphics.TOP);
  }
}
