import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    public HighScoreMidlet store;
    public void setLayout(int layoutType) {
        // Rebuilding is skipped for an unchanged layout, which also keeps the current slide-in
        // position. initGame sets layoutType to -1 so the first call always builds the frame.
        if (this.layoutType == layoutType) {
            return;
        }
        this.layoutType = layoutType;
        int rows = 0;
        int cols = 0;
        switch (layoutType) {
            case 1:
            case 2: {
                // Width is the text width of the id range plus padding, rounded down to whole 16
                // px tiles. For example, 150 px gives 9 columns, a 144 px frame.
                menuWidth = this.measureWidth(221, 230) + 32;

                rows = 5;
                cols = menuWidth / 16;
                // Starts one pixel past the frame's width off the left edge; handleInput2 slides
                // it in to menuTargetX.
                menuX = -(menuWidth + 1);
                menuReady = false;
                break;
            }
            case 3: {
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
            // Any other layout gets 0 rows and 0 columns, so the frame has no cells.
            default:
                break;
        }

        this.frame = new FrameLayer(cols, rows, digitImage, 16, 16);

        this.frame.setOffset(menuX, layoutType != 0 ? 84 : 0);

        // Pins the frame 5 px from the left when it fits with that margin, and centres it
        // otherwise. A 144 px frame on 176 px gives 5; a 176 px frame gives 0; a wider one goes
        // negative.
        if (this.frame.getPixelWidth() + 0x05 < screenWidth) {
            menuTargetX = 0x05;
        } else {
            menuTargetX = ((screenWidth) - this.frame.getPixelWidth()) / 0x02;
        }

        // corner, edge and fill tiles of the frame
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                // With a single row only the top-row tiles are used; with a single column only the
                // left-edge tiles are used.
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
     * handleInput2 index into it.
     */
    public void openMenu(int menuType) {
        // setState(0) runs before menuType is replaced, so any layout it restores belongs to the
        // previous menu; setLayout below then switches to this menu's layout.
        this.setState(0);
        // Keeps the menu being left, so item 12 in menus 2 and 4 can return to it.
        this.lastMenuType = this.menuType;
        this.menuType = menuType;

        int offset = 0;
        menuItems = null;
        menuIndex = 0;

        if (menuType == 1 || menuType == 0) // main menu or pause menu
        {
            menuTitle = this.getText(394);
            this.setLayout(1);

            if (menuType == 1) {
                offset++;
            }

            // Menu 1 gets item 228 in front, which shifts every other item one slot down.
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
            menuTitle = this.getText(395);
            this.setLayout(2);

            menuItems = new int[2 + 1 + 1];
            offset = 0;

            menuItems[offset++] = 3;
            menuItems[offset++] = 4;
            menuItems[offset++] = 393;
            menuItems[offset++] = 12;

        } else if (menuType == 3) {
            menuTitle = this.getText(396);
            this.setLayout(3);

            // One entry per unlocked level plus a trailing back item. A bestLevel of 2 gives 365,
            // 366, 367, 12.
            int levelsAvailable = bestLevel + 1;

            menuItems = new int[levelsAvailable + 1];

            for (int i = 0; i < levelsAvailable; i++) {
                menuItems[i] = 365 + i;
            }

            menuItems[1 + levelsAvailable - 1] = 12;
        } else if (menuType == 4) {
            menuTitle = this.getText(397);
            this.setLayout(4);

            menuItems = new int[5];
            menuItems[0] = 382;
            menuItems[1] = 383;
            menuItems[2] = 384;
            menuItems[3] = 385;
            menuItems[4] = 12;
        } else if (menuType == 5) {
            menuTitle = null;
            // In menu 5 soundOn holds the yes/no answer. It starts false, so confirming without
            // toggling first returns to the previous menu.
            this.soundOn = false;
            this.setLayout(5);
            menuItems = new int[1];
            menuItems[0] = 41;
        }

        menuReady = false;
    }

    public void paintMenu(Graphics g) {
        this.frame.paint(g);

        int xOffset = 0;

        if (menuTitle != null) {
            this.drawGlyphs(g, menuTitle, menuX + menuWidth / 2, 100, 1);
            // A title pushes the arrows and the item text 12 px down.
            xOffset = 12;
        }

        // The 6x6 clip shows one slice of arrowImage2. Drawing the image 12 px left of the clip
        // picks which slice shows. The lower arrow uses an 18 px shift.
        g.setClip(menuX + menuWidth / 2 - 0x03, 111 + xOffset, 0x06, 0x06);
        g.drawImage((this.arrowImage2), menuX + menuWidth / 2 - 0x03 - 0x0c, 111 + xOffset, 0);

        if (menuItems[menuIndex] == 3) {
            this.drawGlyphs(g, this.getText(3) + ": " + this.getText(this.store.loaded ? 0x07 : 0x08), menuX + menuWidth / 2, 118 + xOffset, 1);
        } else if (menuItems[menuIndex] == 4) {
            this.drawGlyphs(g, this.getText(4) + ": " + this.getText(this.store.visible ? 0x07 : 0x08), menuX + menuWidth / 2, 118 + xOffset, 1);
        } else if (menuItems[menuIndex] == 5) {
            this.drawGlyphs(g, this.getText(5) + ": " + this.getText(this.store.dirty ? 0x07 : 0x08), menuX + menuWidth / 2, 118 + xOffset, 1);
        } else if (menuItems[menuIndex] == 41) {
            // The label and its state go on one line when they fit within screenWidth - 32.
            // Otherwise they go on two lines 12 px apart, and xOffset is then fixed at 6 so the
            // lower arrow lands at y 137.
            if (this.measureText(this.getText(41) + " " + this.getText(this.soundOn ? 388 : 389)) < screenWidth - 32) {
                this.drawGlyphs(g, this.getText(41) + " " + this.getText(this.soundOn ? 388 : 389), menuX + menuWidth / 2, 118 + xOffset, 1);
            } else {
                this.drawGlyphs(g, this.getText(41), menuX + menuWidth / 2, 112 + xOffset, 1);
                xOffset += 12;
                this.drawGlyphs(g, this.getText(this.soundOn ? 388 : 389), menuX + menuWidth / 2, 112 + xOffset, 1);
                xOffset = 6;
            }
        } else if (menuType == 3) {
            if (menuIndex == menuItems.length - 1) {
                this.drawGlyphs(g, this.getText(menuItems[menuIndex]), menuX + menuWidth / 2, 118 + xOffset, 1);
            } else {
                // Levels are numbered from 1 in front of their text; the trailing back item is
                // shown without a number.
                this.drawGlyphs(g, (menuIndex + 1) + " " + this.getText(menuItems[menuIndex]), menuX + menuWidth / 2, 118 + xOffset, 1);
            }
        } else {
            this.drawGlyphs(g, this.getText(menuItems[menuIndex]), menuX + menuWidth / 2, 118 + xOffset, 1);
        }

        g.setClip(menuX + menuWidth / 2 - 0x03, 131 + xOffset, 0x06, 0x06);
        // The clip is left on this arrow rectangle when the method returns.
        g.drawImage((this.arrowImage2), menuX + menuWidth / 2 - 0x03 - 18, 131 + xOffset, 0);
    }

    public void handleInput2() {
        long inputState = this.pollKeys();
        // Both counters are set to -1 on every call, outside the loading progress run by setState.
        totalCount = -1;
        lastAction = -1;
        // introShown is cleared right after, so this switch from sound 160 to 161 can happen only
        // on the first call after initGame.
        if (this.getPlayingSound() == 160) {
            if (this.introShown) {
                if (!loaded) {
                    this.changeScreen(0, 161, -1, false);
                }
            }
        }
        this.introShown = false;
        bonusReady = false;
        // Navigation is ignored until the slide-in finishes and while lastSelect is not -1.
        if (lastSelect == -1 && menuReady) {
            // next item
            if ((inputState & 0x80000L) != 0 || (inputState & 0x20000L) != 0 || (inputState & 0x100L) != 0 || (inputState & 0x40L) != 0) {
                // keyLatch allows one step per press; the step consumes it, and it has to be set
                // true again before the next step.
                if (this.keyLatch) {
                    this.keyLatch = false;

                    menuIndex++;

                    // Menu 5 has a single row, so moving only flips the yes/no answer and the
                    // index wraps back to 0.
                    if (menuType == 5) {
                        this.soundOn = !this.soundOn;
                    }

                    // Background sound 161 is restarted only when not in state 7 and none of 161,
                    // 166, 167 or 168 is playing.
                    if (!loaded) {
                        if (frameCounter != 7) {
                            if (this.getPlayingSound() != 161
                                    && this.getPlayingSound() != 166
                                    && this.getPlayingSound() != 167
                                    && this.getPlayingSound() != 168) {
                                this.changeScreen(0, 161, -1, false);
                            }
                        }
                    }

                    this.changeScreen(1, 181, 1, false);
                }
            }

            // previous item
            if ((inputState & 0x40000L) != 0 || (inputState & 0x10000L) != 0 || (inputState & 4L) != 0 || (inputState & 0x10L) != 0) {
                if (this.keyLatch) {
                    this.keyLatch = false;
                    menuIndex--;

                    if (menuType == 5) {
                        this.soundOn = !this.soundOn;
                    }

                    if (!loaded) {
                        if (frameCounter != 7) {
                            if (this.getPlayingSound() != 161
                                    && this.getPlayingSound() != 166
                                    && this.getPlayingSound() != 167
                                    && this.getPlayingSound() != 168) {
                                this.changeScreen(0, 161, -1, false);
                            }
                        }
                    }

                    this.changeScreen(1, 181, 1, false);
                }
            }
        }

        // wrap the selection around
        if (menuIndex < 0) {
            menuIndex = (byte) (menuItems.length - 1);
        } else if (menuIndex >= menuItems.length) {
            menuIndex = 0;
        }

        if (!menuReady) {
            // Moves 15 px per call and clamps at the target. From -150 to 5 this takes 11 calls,
            // with the last step clamped from 15 to 5.
            if (menuX < menuTargetX) {
                menuX += 15;
                if (menuX > menuTargetX) {
                    menuX = menuTargetX;
                }

                this.frame.setOffset(menuX, 84);
            }

            menuReady = menuX == menuTargetX;

            // The menu counts as ready only once the backdrop has also reached 160, advancing 8 px
            // per call.
            if (this.backdropX < 160) {
                this.backdropX += 0x08;
                if (this.backdropX < 160) {
                    menuReady = false;
                }
            }
        }

        if (lastSelect == -1) {
            if ((inputState & 0x100000L) != 0 || (inputState & 0x20L) != 0 || (inputState & 0x8000L) != 0) {
                if (this.keyLatch) {
                    this.keyLatch = false;

                    // The confirm sound plays even for a press that only skips the slide-in.
                    this.changeScreen(1, 182, 1, false);

                    if (menuReady) {
                        if (menuType == 0 || menuType == 1) {
                            switch (menuItems[menuIndex]) {
                                case 222: {

                                    this.pendingItem = menuItems[menuIndex];
                                    this.openMenu(3);
                                    break;
                                }
                                case 230: {

                                    this.selectLine(0);
                                    this.setState(9);
                                    break;
                                }
                                case 10: {

                                    this.setLayout(0);

                                    this.showTextPage(this.getText(201) + "\\" + this.getText(42) + " " + ((MIDlet) this.store).getAppProperty("MIDlet-Version") + "\n" + "(2005/07/11 10:41h)", 145, entries);
                                    this.setState(5);
                                    scrollOffset = 0;
                                    break;
                                }
                                case 223: {

                                    // From the in-game menu (type 1) starting a game first asks
                                    // for confirmation. pendingItem lets the menu 5 handler repeat
                                    // the same start.
                                    if (this.menuType == 1) {
                                        this.pendingItem = menuItems[menuIndex];
                                        this.openMenu(5);
                                        break;
                                    }
                                    // The same start values are set again in the menu 5 branch;
                                    // the two copies must agree.
                                    this.bonusEnabled = 0x02;
                                    this.savedBonus = this.bonusEnabled;

                                    this.borderSize = -8;
                                    this.lastSelect = 0;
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
                                    this.bonusEnabled = 0x00;
                                    this.savedBonus = this.bonusEnabled;

                                    this.borderSize = -8;
                                    this.lastSelect = 0;
                                    this.restoreIndex = 3;
                                    gameStarted = true;
                                    break;
                                }
                                case 224: {

                                    this.restoreIndex = 0;
                                    this.openMenu(4);
                                    break;
                                }
                                case 225: {

                                    this.advanceTurn();
                                    break;
                                }
                                case 226: {

                                    this.setLayout(0);
                                    this.showTextPage(this.getText(200) + "\\" + this.getText(199), 145, entries);
                                    setState(5);
                                    scrollOffset = 0;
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

                                    // Resuming after an option chosen in menu 4 restores the
                                    // chosen option saved there. The border is set back to half
                                    // the screen height minus 40, so 64 on a 208 px screen.
                                    if ((this.bonusEnabled == 0x03) && (this.lastSelection == 0x01)) {
                                        this.bonusEnabled = this.savedBonus;
                                        this.chosenOption = this.previousOption;
                                        this.borderSize = (screenHeight / 2) - 32 - 8;
                                        this.lastSelect = 0x02;
                                    } else if ((bonusEnabled == 0x03)) {
                                        bonusEnabled = this.savedBonus;
                                    }
                                    bonusEnabled = this.savedBonus;
                                    // Resumes the state saved in lastSelection by
                                    // handleCommand(8).
                                    this.setState(this.lastSelection);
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


                                    // setOption receives the row index, not the item id, so it
                                    // relies on the order built in openMenu(2): index 0 for item
                                    // 3, 1 for item 4. Reordering that list changes which option
                                    // is toggled.
                                    this.setOption(menuIndex, !this.store.loaded);
                                    this.stopAllSounds();
                                    this.clearGrid();

                                    break;
                                }
                                case 4: {

                                    this.setOption(menuIndex, !this.store.visible);
                                    this.stopAllSounds();
                                    if (this.store.visible) {
                                        this.changeScreen(0, 161, -1, false);
                                    }

                                    this.clearGrid();
                                    break;
                                }
                                case 5: {

                                    this.setOption(menuIndex, !this.store.dirty);
                                    this.clearGrid();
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
                            // Items 382 to 385 map to chosenOption 11 to 14. The earlier value is
                            // kept so resuming can restore it.
                            if (menuItems[menuIndex] >= 382 && menuItems[menuIndex] <= 385) {
                                this.borderSize = -8;
                                this.lastSelect = 0;
                                this.previousOption = this.chosenOption;
                                this.bonusEnabled = 0x03;
                                this.chosenOption = menuItems[menuIndex] - 382 + 11;
                            } else if (menuItems[menuIndex] == 12) {
                                this.openMenu(this.lastMenuType);
                            }
                        } else if (menuType == 3) {
                            if (menuItems[menuIndex] != 12) {
                                // selectedLevel is the 0-based row. setState(2) later shows stage
                                // baseSpeed - 1.
                                selectedLevel = menuIndex;
                                // Once a game has started, switching level needs confirmation in
                                // menu 5. pendingItem still holds 222 from opening this menu.
                                if (gameStarted) {
                                    this.openMenu(5);
                                } else {
                                    this.borderSize = -8;
                                    this.lastSelect = 0;
                                    this.bonusEnabled = 1;
                                    this.savedBonus = bonusEnabled;
                                    this.restoreIndex = 2;
                                    this.baseSpeed = selectedLevel;
                                    gameStarted = true;
                                }
                            } else if (menuItems[menuIndex] == 12) {
                                this.openMenu(gameStarted ? 1 : 0);
                            }
                        } else if (menuType == 5) {
                            // soundOn is the answer given in the confirmation menu; false returns
                            // to the pause or main menu.
                            if (this.soundOn) {
                                if (pendingItem == 221) {
                                    this.bonusEnabled = 0x00;
                                    this.savedBonus = this.bonusEnabled;
                                    this.borderSize = -8;
                                    this.lastSelect = 0;
                                    this.restoreIndex = 3;
                                    gameStarted = true;
                                } else if (pendingItem == 223) {
                                    this.bonusEnabled = 0x02;
                                    this.savedBonus = this.bonusEnabled;
                                    this.borderSize = -8;
                                    this.lastSelect = 0;
                                    this.restoreIndex = 3;
                                    gameStarted = true;
                                } else if (pendingItem == 222) {
                                    this.borderSize = -8;
                                    this.lastSelect = 0;
                                    this.bonusEnabled = 1;
                                    this.savedBonus = bonusEnabled;
                                    this.restoreIndex = 2;
                                    this.baseSpeed = selectedLevel;
                                    gameStarted = true;
                                } else if (pendingItem == 393) {
                                    this.resetSavedData();
                                    this.clearGrid();
                                    this.openMenu(0);
                                } else if (this.pendingItem == 227) {
                                    this.score = 0;
                                    if (this.getPlayingSound() != -1) {
                                        this.stopAllSounds();
                                    }
                                    finishGame();
                                }
                            } else {
                                this.openMenu(gameStarted ? 1 : 0);
                            }
                        }
                    } else {
                        // A confirm press during the slide-in snaps the menu and the backdrop to
                        // their final positions.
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
        this.stateChanging = true;
        // Precedence makes this (first-entry check && state 2) || state 1, so entering state 1
        // always sets lastSelect to 1, while state 2 sets it only from the menu state with
        // lastSelect at -1.
        if ((lastSelect == -1 && this.frameCounter == 0x00) && state == 0x02 || state == 0x01) {
            this.lastSelect = 1;
        }
        this.frameCounter = state;
        // Assets load once, on the first entry into state 1, 2 or 3. busy stays true for the whole
        // load so handleKeyEvent drops the 0x4000 bit meanwhile. Every tick() during loading
        // increments lastAction, so lastAction counts loading steps against totalCount.
        if ((this.frameCounter == 1 || this.frameCounter == 2 || this.frameCounter == 3) && !assetsLoaded) {
            this.lastAction = 0;
            this.totalCount = 19;
            this.busy = true;
            this.resetState();
            this.prepareAssets();
            this.loadSprites();
            this.busy = false;
            this.assetsLoaded = true;
        }

        // State 2 shows stage baseSpeed - 1; state 1 shows chosenOption.
        if (this.frameCounter == 2) {
            this.lastSelect = 2;
            this.menuStep = 0;
            this.showStage(false, this.baseSpeed - 1);
        }
        if (this.frameCounter == 1) {
            this.lastSelect = 2;
            this.menuStep = 0;
            this.showStage(false, this.chosenOption);
        }

        if (this.frameCounter == 0x00) {
            this.menuIndex = 0;

            if ((menuType == 0 || menuType == 1) && layoutType != 1) {
                this.setLayout(1);
            } else if (menuType == 2 && layoutType != 2) {
                this.setLayout(2);
            } else if (menuType == 3 && layoutType != 3) {
                this.setLayout(3);
            }
        }


        // States 5, 6, 8 and 9 use the full-screen frame.
        if (((this.frameCounter == 0x06) || (this.frameCounter == 0x05) || (this.frameCounter == 0x08) || (this.frameCounter == 0x09)) && layoutType != 0) {
            this.setLayout(0);
        }
        this.stateChanging = false;
    }

    public void handleKeyEvent(long inputState) {
        if ((inputState & 0x4000L) != 0) {
            if (this.busy) // ignore while assets are loading
            {
                return;
            }
        }

        // Any 0x4000 press clears lastSelect to -1. Coming from 0, it first resets the border to
        // half the screen height minus 8 and resets the cursor.
        if ((inputState & 0x4000L) != 0) {
            if (lastSelect == 0) {
                this.borderSize = (screenHeight / 2) - 8;

                resetCursor();
            }

            this.lastSelect = -1;
        }

        // The bonus flag is raised only with bonusEnabled 1, baseSpeed 11 or more, and state 2.
        // Otherwise input goes to the pause command or to processFrame, and only while autoPlay is
        // set and the state is not 7.
        if (this.bonusEnabled == 0x01 && this.baseSpeed >= 11 && (inputState & 0x4000L) > 0 && this.frameCounter == 0x02) {
            this.bonusReady = true;
        } else if ((this.getMenuState() == 0x02) && this.autoPlay && this.frameCounter != 7 && ((inputState & 0x4000L) > 0 || (inputState & 0x2000L) > 0)) {
            handleCommand(0x08);
        } else if (this.autoPlay && this.frameCounter != 7) {
            this.processFrame(inputState);
        }
    }

    public void handleCommand(int id) {
        int current = this.getMenuState();
        // Set on every command, including ones that change nothing.
        this.paused = true;
        // Outside the playing and full-screen states, id 8 only switches the menu mode to 2.
        if (!(this.frameCounter == 0x03 || this.frameCounter == 0x02 || this.frameCounter == 0x06 || this.frameCounter == 0x09 || this.frameCounter == 0x01 || this.frameCounter == 0x05 || this.frameCounter == 0x08) && id == 0x08) {
            this.setMenuMode(0x02);
            return;
        }

        if (id == 0x01 || id == 0x08 || id == 0x03) {
            // Menus are opened only when the mode actually changes. Ids 1, 8 and 3 always end as
            // mode 2.
            if (current != id) {
                if (id == 0x01) {

                    this.openMenu(0);

                    // openMenu has just set state 0; state 7 is put back afterwards.
                    if (current == 0x07) {
                        this.setState(0x07);
                    }
                    bonusEnabled = -1;
                } else if (id == 0x08) {


                    // Records which state 228 (resume) returns to. In state 1 with a game running,
                    // keepStage chooses between state 1 and state 3.
                    if (this.frameCounter != 0x00 && this.frameCounter != 0x06 && this.frameCounter != 0x05 && this.frameCounter != 0x01 && this.frameCounter != 0x08 && this.frameCounter != 0x09) {
                        this.lastSelection = this.frameCounter;
                    } else if (this.gameStarted) {
                        if (frameCounter == 1) {
                            if (this.keepStage) {
                                this.lastSelection = this.frameCounter;
                            } else {
                                this.lastSelection = 0x03;
                            }
                        }
                    }
                    this.openMenu(gameStarted ? 1 : 0);
                } else if (id == 0x03) {
                    this.selectLine(bonusEnabled);
                    this.setState(0x09);
                }
            }
            id = 0x02;
        }

        this.setMenuMode(id);
    }

    public void onEvent(int id) {
        if (id == 0) {
            this.restartGame();
        }
        if (id == 1) {
            if (bonusEnabled == 1 && this.frameCounter == 3) {
                this.lastSelect = 0;
            }
        }
        if (id == 2) {
            // Unlocks levels up to 10, so the level menu then lists 11 levels plus back, and
            // stores the setting.
            this.bestLevel = 10;
            this.levelIndex = 10;
            this.saveSettings();
        }
        if (id == 3) {
            this.showEffect(1, 1);
        }
    }

    public void tick() {
        this.lastAction++;
        long time = 0;
        if (this.frameCounter == 7) {
            // The time is read once and reused for both the elapsed value and the new
            // sessionStart, so no time between ticks is lost. Outside state 7 sessionStart is not
            // updated, so the first tick in state 7 measures from its last stored value.
            time = System.currentTimeMillis();
            this.advanceRound(time
                    - this.sessionStart, false);
        }
        this.updateScroll();

        if (this.frameCounter == 7) {
            this.sessionStart = time;
        }
    }
    protected int score;
    public int[] cells;

    public void initGame() throws IOException {
        // Each press is followed by a release, so neither the key nor the pointer stays down
        // afterwards.
        this.keyPressed(1048576);
        this.keyReleased(1048576);

        this.pointerPressed(-50, -50);
        this.pointerReleased(-50, -50);
        
        long startingAt = System.currentTimeMillis();

        autoPlay = false;
        destroyed = false;
        busy = false;
        introShown = true;

        this.changeScreen(-1, 160, -1, true);
        // The lists are created before any resource loads.
        actors = new Vector();
        effects = new Vector();
        actions = new Vector();
        entries = new Vector();
        alerts = new Vector();

        HighScoreMidlet.setRandomSeed(sessionStart);

        blink = false;
        this.setSpeed(0);
        this.loadResources();
        this.loadImages();



        this.effectSprite = AnimatedSprite.load(this, 134);
        this.columns = new AnimatedSprite[3];
        for (int i = 0; i < 3; i++) {
            this.columns[i] = AnimatedSprite.load(this, 136 + i);
        }
        loadSettings();

        roundTimer = 69;

        effectY = 109;

        animFrame = -1;
        effectFrame = -1;

        multiplier = 0;

        backdropX = screenWidth / 2;

        speedUp = 0;
        // -1 matches no layout, so the first setLayout call always builds the frame.
        layoutType = -1;
        lastAction = -1;
        // Armed so the first press is accepted.
        keyLatch = true;
        this.store.initCache(50, 25);

        glyphChars = this.getText(386);
        digitChars = this.getText(377);

        this.patternMask = new byte[5][12];

        this.keyBuffer = new byte[15];
        this.flashMasks = new byte[15];

        // Time spent in initGame, in milliseconds.
        initTime = System.currentTimeMillis() - startingAt;
    }

    public void loadResources() {
        try {
            dataBytes = HighScoreMidlet.readBytes(132);
            letterImage = loadImage(24);

            cursorSprite = new AnimatedSprite(loadImage(31), 8, 8);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void loadImages() {
        try {
            effectSheet = this.loadImage(54);

            // Each load is followed by tick() so lastAction advances one loading step.
            this.tick();


            bgImage = this.loadImage(55);
            this.tick();

            this.animSheet = loadImage(56);

            this.tick();

            this.cursorImage = loadImage(57);

            this.tick();
            // A failure on image 58 alone does not stop image 25 from loading.
            try {
                this.backdropImage = loadImage(58);
            } catch (IOException e) {
                e.printStackTrace();
            }

            this.tick();

            this.digitImage = loadImage(25);

            this.tick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    Image letterImage;
    Image barImage;
    Image digitImage;
    public Image backImage;
    public Image overlayImage;
    Image arrowImage2;
    int count;

    FrameLayer frame;
    Image cursorImage;
    Image bgImage;
    Image backdropImage;
    Vector actors;
    Vector effects;
    Vector actions;
    Vector entries;
    Vector alerts;

    Command exitCommand;
    public Command backCommand;
    private int[] colorSet;
    AnimatedSprite cursorSprite;
    AnimatedSprite effectSprite;
    AnimatedSprite[] columns;
    Image effectSheet;
    Image animSheet;
    Image buttonImages;
    Player[] players;
    int[] charWidths;
    int playerIndex;
    byte[] dataBytes;
    String menuTitle;
    String glyphChars;
    String digitChars;

    public void loadSprites() {
        try {
            this.prepareAssets();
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
            this.prepareAssets();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when a load above throws.
        prepareAssets();
    }
    Image[] frameImages;
    protected long sessionStart;
    Image arrowIcon;
    byte bestLevel;
    Image iconsImage;
    /**
     * 2 raised to 0 through 24, 25 entries.
     */
    private static final int[] powersOfTwo = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768,
            0x00010000, 0x00020000, 0x00040000, 0x00080000, 0x00100000,
            0x00200000, 0x00400000, 0x00800000, 0x01000000};
    byte[][] patternMask;
    byte[] keyBuffer;
    byte[] flashMasks;
    boolean introShown = false;
    long lastTime;
    long frameStart;
    public boolean paused;
    public long initTime;
    int animTick = -1;
    int loopCount;
    protected int cellStart;
    protected int blinkTimer;
    protected int tileOffset;
    protected int tileCount;
    private int[] thresholds = {0x800000, 0x50000, 0x40000, 0x60000, 0x10000, 0x100000, 0x20000, 0x90000, 0x80000, 0xa0000, 0x400000, 0x1000000};
    protected int lastSelection;
    protected int frameCounter;
    protected int levelIndex;
    protected int baseSpeed;
    protected int selectedLevel;
    protected int[] menuItems;
    protected int menuType;
    protected int lastMenuType;
    protected int menuIndex;
    protected int menuX;
    protected int menuTargetX;
    protected int menuWidth;
    protected int layoutType;
    protected int pendingItem;
    protected int scrollOffset;
    protected int actionCode;
    protected int menuCount;
    protected int menuStep;
    protected int chosenOption;
    protected int previousOption;
    protected int borderSize;
    protected int lastSelect;
    protected int restoreIndex;
    protected int lastAction;
    /**
     * 19, the same step count setState sets before loading assets.
     */
    protected int totalCount = 0x13;
    protected int roundTimer;
    protected int effectY;
    protected int animFrame;
    protected int effectFrame;
    protected int multiplier;
    protected int backdropX;
    protected int speedUp;
    protected int hintCounter;
    /**
     * Read once when the object is built; later size changes are not seen.
     */
    final int screenWidth = this.getWidth();
    final int screenHeight = this.getHeight();
    protected boolean keyLatch;
    /**
     * Static, so the value is shared by all GameScreen instances.
     */
    public static int bonusEnabled;
    public static int savedBonus;
    protected boolean stateChanging;
    protected boolean bonusReady;
    protected boolean menuReady;
    public boolean interrupted;
    protected boolean blink;
    protected boolean soundOn;
    protected boolean gameStarted;
    protected boolean keepStage;
    protected boolean autoPlay;
    protected boolean destroyed;
    public boolean loaded = false;
    protected boolean assetsLoaded;
    protected boolean busy;
    protected boolean active = true;
    private Graphics bufferGraphics;
}
