import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

// Per-frame update routines for the board, the falling piece, the intro,
// the sliding panel, the dialogs and the text screens.
public class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
	public GameMidlet midlet;
	public int[] cells;
	public boolean inputEnabled;
	private static final int[] powersOfTwo = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384,
			32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216 };
	Thread thread;
	public Image bufferImage;
	boolean started;
	int counter;
	int difficulty = 7;
	public boolean active;
	int selection;
	int lastKey;
	private int[] keyMasks = { 8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360,
			4194304, 16777216 };
	Command backCommand;
	int pendingKey = -1;
	int pendingAction = -1;
	private int[] palette;
	private List menuList;
	public boolean soundOn;
	long lastTime;
	long elapsed;
	short[] levelSpeeds;
	boolean dirty;
	String title;
	String message;
	Form form;
	List list;
	final int screenHeight = getHeight();
	protected int dropBonus;
	TileMap board;
	TileMap[] previewMaps;
	TileMap[] slideMaps;
	Image background;
	Image frameImage;
	Image fontImage;
	Image tilesImage;
	Image iconsImage;
	Image logoImage;
	AnimatedSprite[] actors;
	AnimatedSprite timerSprite;
	AnimatedSprite bonusSprite;
	AnimatedSprite clockSprite;
	Vector items;
	Vector textLines;
	byte[][] grid;
	byte[][] nextPieces;
	byte[] piece;
	byte tutorialFlags;
	byte pendingClears;
	protected int fade;
	protected int fadeTarget;
	protected int pieceOrientation;
	protected int pieceCol;
	protected int pieceRow;
	protected int wildTile;
	protected int[] previewWildTiles;
	protected int bonusScore;
	protected int comboCount;
	protected int opponentIndex = -1;
	protected int speedStep;
	protected int pieceCount;
	protected int bonusMode;
	protected int returnState;
	protected int state;
	protected int backState;
	protected int level;
	protected int scroll;
	protected int menuIndex;
	protected int messageId;
	protected int volume;
	protected int slideIndex;
	protected int slideCount;
	protected int slideTimer;
	protected int dialogStep;
	protected int scriptId;
	protected int[] script;
	protected int textAreaHeight;
	protected int[] actorX;
	protected int[] actorTargetX;
	protected int[] actorIdleAnim;
	protected int[] actorActionAnim;
	protected int panelY;
	protected int panelState;
	protected int nextState;
	protected int titleY;
	protected int titleShadowY;
	protected int introStage;
	protected int introFrame;
	protected int introTimer;
	protected int titleSpeed;
	protected int soundCue;
	protected int optionIndex;
	public static int gameType;
	protected long lastDropTime;
	protected long dropInterval;
	protected long clearTimer;
	protected long hintTimer;
	protected long timeLeft;
	protected long endCheck;
	protected long messageTime;
	protected boolean pieceLanded;
	protected boolean keyReleased;
	protected boolean autoSkip;
	protected boolean gameOver;
	protected boolean timeUp;
	protected boolean boardFull;
	protected boolean fastDrop;
	protected boolean finished;
	protected boolean actorsInPlace;
	protected boolean actorsIdle;
	protected boolean introSkipped;
	protected boolean campaign;
	protected boolean resultsPending;
	protected boolean stageEnded;
	protected boolean tutorialShown;
	protected boolean skipMenu;
	protected boolean resumed;
	protected boolean exitOnFull;
	protected boolean quitting;

	// Counts down the stage clock and ends the stage when it runs out.
	public void updateTimeMode(long l) {
		clockSprite.update(l);
		// The fade bounces between 40 and 99, and reaching either end turns the target toward the
		// other.
		if (fade >= 99) {
			fadeTarget = 40;
		} else if (fade <= 40) {
			fadeTarget = 99;
		}
		// -2 is a one-shot request. It is set back to -1 before finishStage so the stage is
		// finished only once.
		if (endCheck == -2L && !gameOver) {
			endCheck = -1L;
			stopPlayers();
			gameOver = finishStage(true);
		}
		if (!gameOver) {
			hintTimer -= l;
		}
		// The hint repeats every 3000 ms while the game runs.
		if (hintTimer <= 0L && !gameOver) {
			setHint(true);
			hintTimer = 3000L;
		}
		if (timeLeft > 0L) {
			timeLeft -= l;
		}
		// Once the stage is cleared or time is out, this block runs again every frame because
		// timeLeft stays at 0. The currentSound checks keep the sounds from restarting each frame.
		if (stageCleared() || timeLeft <= 0L) {
			// The subtraction above may overshoot below zero, so timeLeft is pinned to 0.
			timeLeft = 0L;
			if (currentSound() != 163) {
				playSound(0, 163, -1, false);
			}
			if (gameType == 1) {
				// In game type 1 the target drops with the level: level 5 gives 50 - 10 = 40.
				fadeTarget = 50 - level * 2;
			} else {
				fadeTarget = 50;
			}
			timeUp = true;
			timerSprite.setVisible(false);
			clockSprite.setVisible(false);
			messageId = -1;
			if (gameType == 1) {
				if (currentSound() != 166) {
					playSound(0, 166, 1, false);
				}
				if (!boardFull) {
					messageId = 390;
					messageTime = 2000L;
				}
				stageEnded = true;
				finished = true;
				showVictory();
			} else {
				stopPlayers();
				gameOver = finishStage(false);
			}
			// A full board overrides the 390 message set above.
			if (boardFull) {
				messageId = 391;
				messageTime = 2000L;
			}
			bonusMode = 0;
		}
	}

	// Slides the title in and steps its animation frames.
	public void updateIntro(long l, boolean acceptKeys) {
		long keys = readKeys();
		introTimer = (int) (introTimer + l);
		if (acceptKeys) {
			// The else-if chain moves the stage on by at most one per frame: to 0 at 250 ms, to 1
			// at 450 and to 2 at 650.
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
			// The title moves up by half its speed, and the speed grows by one each frame, so it
			// accelerates.
			if (titleY > 1) {
				titleY -= titleSpeed / 2;
				titleShadowY -= titleSpeed / 2;
				titleSpeed++;
				// On passing the top the title snaps to row 1 with the shadow 40 pixels lower, and
				// the looping frames start.
				if (titleY < 1) {
					titleY = 1;
					titleShadowY = 41;
					introTimer = 0;
					introFrame = 3;
					try {
						loadResources();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
			if (introFrame == 2 && titleY == 1) {
				introTimer = 0;
				introFrame = 3;
			}
			if (keys != 0L && keyReleased) {
				keyReleased = false;
				if (introFrame < 3) {
					introFrame = 3;
				}
				introStage = 2;
				titleY = 1;
				titleShadowY = 41;
				if (!introSkipped && !resumed) {
					try {
						loadResources();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				if (skipMenu && !resumed) {
					setState(0);
				}
			}
		}
		// Frames 3 to 5 loop every 100 ms. Subtracting 100 instead of zeroing keeps the leftover
		// time, so the pace does not drift.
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
		// Covers rows 0 to 2 and columns 0 to 6, so grid needs at least that size, and any value
		// above 0 counts as occupied. The loop does not stop at the first hit, but the sound check
		// keeps the sound from replaying.
		for (int i = 2; i >= 0; i--) {
			for (int i1 = 6; i1 >= 0; i1--) {
				if (grid[i][i1] > 0) {
					messageId = 391;
					messageTime = 5000L;
					if (currentSound() != 168) {
						playSound(0, 168, 1, false);
					}
					setHint(false);
					boardFull = true;
				}
			}
		}
	}

	public void quit() {
		quitting = true;
		stopSounds();
		// An error from closing the player is only printed, so the app still exits.
		try {
			closePlayer();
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
			// With no opponent the piece comes from preview row 0, otherwise from row 1. piece
			// must not be longer than that row.
			System.arraycopy(nextPieces[opponentIndex == -1 ? 0 : 1], 0, piece, 0, piece.length);
			pieceOrientation = 0;
			pieceCol = 3;
			pieceRow = 0;
			putPiece(3, 0);
			lastDropTime = System.currentTimeMillis();
			pieceCount++;
			// Speed rises after 13 + min(speedStep, 12) pieces: 13 at step 0, 14 at step 1, and 25
			// from step 12 on.
			if (pieceCount == 13 + Math.min(speedStep, 12)) {
				pieceCount = 0;
				speedStep++;
			}
			pieceLanded = false;
		}
	}

	// Shifts the three blocks of the piece by one place.
	public void cyclePiece() {
		int sound = currentSound();
		if (sound != 184 && sound != 186) {
			playSound(1, 178, 1, false);
		}
		byte first = piece[0];
		piece[0] = piece[1];
		piece[1] = piece[2];
		piece[2] = first;
		for (int i = 0; i < 3; i++) {
			// Orientation 0 lays the blocks down the rows and orientation 1 across the columns.
			// grid is indexed row first while the board takes the column first, and block value 6
			// is drawn with the wild tile.
			grid[pieceRow + (pieceOrientation == 0 ? i : 0)][pieceCol + (pieceOrientation == 1 ? i : 0)] = piece[i];
			board.setCell(pieceCol + (pieceOrientation == 1 ? i : 0), pieceRow + (pieceOrientation == 0 ? i : 0),
					piece[i] == 6 ? wildTile : (int) piece[i]);
		}
		// While the piece is still in the top three rows, the first preview mirrors its new order.
		if (pieceRow < 3) {
			for (int i = 0; i < 3; i++) {
				nextPieces[0][i] = piece[i];
				previewMaps[0].setCell(0, i, piece[i] == 6 ? previewWildTiles[0] : (int) piece[i]);
			}
			return;
		}
	}

	// Turns the piece between vertical and horizontal.
	public void rotatePiece() {
		if (canRotate(1)) {
			int sound = currentSound();
			if (sound != 184 && sound != 186) {
				playSound(1, 179, 1, false);
			}
			erasePiece(pieceCol, pieceRow);
			if (pieceOrientation == 0) {
				soundCue = 176;
				pieceOrientation = 1;
				byte first = piece[0];
				// Swapping the end blocks makes the former bottom block the leftmost one after
				// turning.
				piece[0] = piece[2];
				piece[2] = first;
				// Turning to horizontal moves the piece one column left and one row down so the
				// middle block stays put: a vertical piece at column 3, rows 0 to 2, becomes row
				// 1, columns 2 to 4.
				movePiece(--pieceCol, ++pieceRow);
				if (pieceRow < 3) {
					for (int i = 0; i < 3; i++) {
						nextPieces[0][i] = piece[i];
						previewMaps[0].setCell(0, i, piece[i] == 6 ? previewWildTiles[0] : (int) piece[i]);
					}
					return;
				}
			} else {
				soundCue = 176;
				pieceOrientation = 0;
				// Reverses the shift above, so turning twice puts the piece back on its old cells.
				movePiece(++pieceCol, --pieceRow);
			}
		}
	}

	// Returns true when the game was paused.
	public boolean handleGameKeys() {
		long keys = readKeys();
		// Each action reacts to either of two key bits. Clearing keyReleased limits it to one
		// action per press until keyReleased is set again.
		if (((keys & 0x40000L) > 0L || (keys & 4L) > 0L) && keyReleased) {
			keyReleased = false;
			cyclePiece();
		}
		// The drop key needs no release, so holding it forces a drop step every frame and adds one
		// to dropBonus each frame.
		if ((keys & 0x80000L) > 0L || (keys & 0x100L) > 0L) {
			lastDropTime = 0L;
			dropBonus++;
		}
		// When both sideways keys are down, tryMove(2) wins and tryMove(5) is skipped.
		if ((keys & 0x10000L) <= 0L && (keys & 0x10L) <= 0L || !keyReleased) {
			if (((keys & 0x20000L) > 0L || (keys & 0x40L) > 0L) && keyReleased) {
				keyReleased = false;
				tryMove(5);
			}
		} else {
			keyReleased = false;
			tryMove(2);
		}
		if (((keys & 0x100000L) > 0L || (keys & 0x20L) > 0L) && keyReleased) {
			keyReleased = false;
			rotatePiece();
		}
		// Pausing is not offered in game type 0, and returnState keeps the state to go back to.
		if ((keys & 0x8000L) != 0L && keyReleased && gameType != 0) {
			keyReleased = false;
			returnState = state;
			pause();
			return true;
		}
		return false;
	}

	public void dropStep() {
		if (System.currentTimeMillis() - lastDropTime >= dropInterval) {
			// A failed tryMove(6) marks the piece as landed, and spawnPiece brings in the next one
			// on a later frame.
			pieceLanded = !tryMove(6);
			lastDropTime = System.currentTimeMillis();
		}
	}

	public void updateGame(long l, boolean acceptKeys) {
		// Pieces spawn and move only while no clear is pending or running. A clearTimer of -1
		// means no clear.
		if (!stageEnded && !gameOver && !boardFull && pendingClears == 0 && clearTimer == -1L) {
			spawnPiece();
			// After a pause the rest of the frame is skipped, including the drop and the effects.
			if (acceptKeys && handleGameKeys()) {
				return;
			}
			dropStep();
		}
		updateEffects(l);
		if (!gameOver && stageEnded && messageTime <= 0L && !boardFull && clearTimer == -1L && pendingClears == 0) {
			stageEnded = false;
			panelState = 0;
		}
		if (!gameOver && !boardFull && pendingClears == 0 && clearTimer == -1L) {
			if (currentSound() == 177) {
				closePlayer();
			}
			if (resultsPending) {
				showResults();
			}
		}
		if (boardFull && exitOnFull && messageTime <= 0L) {
			endGame();
		}
	}

	public void showResults() {
		if (bonusMode == 1) {
			bonusSprite.setVisible(false);
		}
		wrapText(text(bonusMode == 1 ? 379 : 378), 145, textLines);
		scroll = 0;
		setState(8);
		clearInput();
		resultsPending = false;
	}

	// Slides the info panel in and out and picks what follows it.
	public void updatePanel() {
		long keys = readKeys();
		if (panelState == 0) {
			// The panel slides down 6 pixels a frame and stops at half the screen height minus 8.
			// A released key finishes the slide at once.
			if (keys != 0L && keyReleased || panelY >= screenHeight / 2 - 8) {
				panelY = screenHeight / 2 - 8;
				if (state == 0) {
					switch (gameType) {
						case 0:
							// Bit 4 marks the shared first tutorial (script 11), and each mode
							// then has its own bit and script (8 gives 12, 0x10 gives 13, 0x20
							// gives 14). Setting the bit before showing makes each tutorial appear
							// once: with no flags set, mode 1 shows script 11, then script 13,
							// then starts the round.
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
						case 3:
							panelState = 2;
							tutorialShown = false;
							setState(1);
							break;
						default:
							break;
					}
				} else if (state == 2) {
					panelState = 1;
					// From level 11 on, the campaign ends instead of going to the next stage.
					if (level < 11) {
						setState(3);
					} else {
						panelState = -1;
						campaign = false;
						endGame();
						setState(0);
					}
					if (keys != 0L && keyReleased) {
						panelY = -8;
						panelState = -1;
					}
				} else if (state == 3) {
					panelState = 2;
					if (level < 11) {
						startRound(false);
					} else {
						panelState = -1;
						campaign = false;
						endGame();
						setState(0);
					}
					if (keys != 0L && keyReleased) {
						panelY = screenHeight / 2 - 32;
						panelState = -1;
					}
				} else if (state == 1) {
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
							setState(nextState);
							break;
						default:
							break;
					}
				}
			}
			panelY += 6;
			if (panelY > screenHeight / 2 - 8) {
				panelY = screenHeight / 2 - 8;
			}
		} else if (panelState == 1) {
			panelY -= 6;
			if (keys != 0L && keyReleased || panelY < -8) {
				panelY = -8;
				panelState = -1;
			}
		} else if (panelState == 2) {
			panelY -= 6;
			if (keys != 0L && keyReleased || panelY < screenHeight / 2 - 32 - 8) {
				panelY = screenHeight / 2 - 32 - 8;
				panelState = -1;
			}
		}
	}

	// Walks the actors to their places and plays the dialog script.
	public void updateDialog(long l) {
		if (dialogStep <= script[1] && dialogStep >= 0) {
			long keys = readKeys();
			if (panelState == -1 && (keys & 1L) != 0L && keyReleased || autoSkip && level >= 11 && gameType == 1
					|| ((keys & 0x100000L) != 0L || (keys & 0x20L) != 0L || (keys & 0x8000L) != 0L) && keyReleased
							&& actorsInPlace && actorsIdle && !advanceScript(true, scriptId)) {
				keyReleased = false;
				if (level < 11) {
					panelState = 0;
				} else {
					if (currentSound() != 166) {
						playSound(0, 166, 1, false);
					}
					panelState = 0;
				}
				return;
			}
			// Scrolling only applies when the text has more lines than fit: an 84-pixel text area
			// holds (84 - 12) / 12 = 6 lines.
			if (panelState == -1 && textLines.size() > (textAreaHeight - 12) / 12) {
				if ((keys & 0x80000L) == 0L && (keys & 0x100L) == 0L
						|| scroll >= textLines.size() - (textAreaHeight - 12) / 12) {
					if (((keys & 0x40000L) != 0L || (keys & 4L) != 0L) && scroll > 0) {
						scroll--;
					}
				} else {
					scroll++;
				}
			}
			for (int i = 0; i < 3; i++) {
				actors[i].update(l);
			}
			actorsInPlace = true;
			// Actors walk 3 pixels a frame and are clamped at the target so they never overshoot.
			// The walk animation depends on the direction.
			for (int i = 0; i < 3; i++) {
				int target = actorTargetX[i];
				int x = actorX[i];
				if (x != target) {
					if (x > target) {
						x -= 3;
						if (x < target) {
							x = target;
						} else if (actors[i].getAnimation() != 2) {
							actors[i].setAnimation(2);
						}
					} else if (x < target) {
						x += 3;
						if (x > target) {
							x = target;
						} else if (actors[i].getAnimation() != 3) {
							actors[i].setAnimation(3);
						}
					}
					actorX[i] = x;
					// Actors stand with their feet on y = 129.
					actors[i].setPosition(x, 129 - actors[i].getHeight());
				}
				actorsInPlace = actorsInPlace && x == target;
			}
			actorsIdle = true;
			for (int i = 0; i < 3; i++) {
				int target = actorTargetX[i];
				int x = actorX[i];
				if (x == target) {
					if (!actors[i].isAnimating() && actorActionAnim[i] >= 0) {
						if (actors[i].getAnimation() != actorActionAnim[i]) {
							actors[i].setAnimation(actorsInPlace ? actorActionAnim[i] : actorIdleAnim[i]);
						}
					} else if (actors[i].getAnimation() != actorIdleAnim[i]) {
						actors[i].setAnimation(actorIdleAnim[i]);
						actorActionAnim[i] = -1;
					}
					actors[i].setPosition(x, 129 - actors[i].getHeight());
				}
				actorsIdle = actorsIdle && actorActionAnim[i] < 0;
			}
			// Each script step takes 11 ints starting at index 8, so step 1 reads script[8] and
			// step 2 reads script[19]. A negative first value means the step moves on by itself
			// once the actors are in place and idle.
			if (actorsInPlace && script[8 + (dialogStep - 1) * 11 + 0] < 0 && actorsIdle) {
				if (!advanceScript(false, scriptId)) {
					if (level < 11) {
						panelState = 0;
					} else {
						if (currentSound() != 167) {
							playSound(0, 167, 1, false);
						}
						panelState = 0;
					}
				}
				actorsInPlace = false;
			}
			if (keys != 0L) {
				keyReleased = false;
			}
			return;
		}
	}

	public void updateOptions() {
		long keys = readKeys();
		// Until loadState reaches 2 the option is redrawn each frame. Once it is 1, it is marked 2
		// and input is handled.
		if (GameMidlet.loadState < 2) {
			showOption(optionIndex);
			if (GameMidlet.loadState != 1) {
				return;
			}
			GameMidlet.loadState = 2;
		}
		if (textLines.size() > 13) {
			if ((keys & 0x80000L) == 0L && (keys & 0x100L) == 0L || scroll >= textLines.size() - 15) {
				if (((keys & 0x40000L) != 0L || (keys & 4L) != 0L) && scroll > 0) {
					scroll--;
				}
			} else {
				scroll++;
			}
		}
		if (((keys & 0x20000L) != 0L || (keys & 0x40L) != 0L) && keyReleased) {
			keyReleased = false;
			optionIndex++;
			// The three options wrap around: 0, 1, 2, 0.
			if (optionIndex == 3) {
				optionIndex = 0;
			}
			showOption(optionIndex);
		}
		if (((keys & 0x10000L) != 0L || (keys & 0x10L) != 0L) && keyReleased) {
			keyReleased = false;
			optionIndex--;
			if (optionIndex < 0) {
				optionIndex = 2;
			}
			showOption(optionIndex);
			setState(9);
		}
		if (((keys & 0x100000L) != 0L || (keys & 0x20L) != 0L || (keys & 0x8000L) != 0L) && keyReleased) {
			keyReleased = false;
			playSound(1, 182, 1, false);
			saveOptions(campaign ? 1 : 0);
			setState(0);
		}
	}

	public void updateTextScreen() {
		long keys = readKeys();
		if (textLines.size() > 15) {
			if ((keys & 0x80000L) == 0L && (keys & 0x100L) == 0L || scroll >= textLines.size() - 15) {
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
			setState(state == 5 ? 0 : 3);
			if (state == 8 && bonusMode == 1) {
				bonusSprite.setVisible(true);
			}
		}
	}

	public void updateInfoScreen(long l) {
		long keys = readKeys();
		if (((keys & 0x8000L) != 0L || (keys & 0x100000L) != 0L || (keys & 0x20L) != 0L) && keyReleased) {
			keyReleased = false;
			playSound(1, 182, 1, false);
			setState(backState);
		}
		// Volume stays within 0 to 17.
		if (((keys & 0x10000L) != 0L || (keys & 0x10L) != 0L) && keyReleased && volume > 0) {
			keyReleased = false;
			playSound(1, 181, 1, false);
			setVolume(volume - 1);
		}
		if (((keys & 0x20000L) != 0L || (keys & 0x40L) != 0L) && keyReleased && volume < 17) {
			keyReleased = false;
			playSound(1, 181, 1, false);
			setVolume(volume + 1);
		}
		// Lines of 12 pixels that fit below a 56-pixel margin and the current slide, minus one: a
		// 320-pixel screen with no slides gives (320 - 56) / 12 - 1 = 21.
		int visibleLines = (screenHeight - 48 - 8 - (slideCount > 0 ? slideMaps[slideIndex].getHeight() : 0)) / 12 - 1;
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
		if (textLines.size() + 1 > visibleLines) {
			if ((keys & 0x80000L) == 0L && (keys & 0x100L) == 0L || scroll >= textLines.size() - visibleLines + 1) {
				if (((keys & 0x40000L) != 0L || (keys & 4L) != 0L) && scroll > 0) {
					scroll = 0;
				}
			} else {
				scroll++;
			}
		}
	}
}
