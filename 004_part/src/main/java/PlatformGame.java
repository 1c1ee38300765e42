/*
 * Starts the application, owns the frame loop and holds the global state the other classes read:
 * key flags, sprites shared by level objects, the level number, the live enemy count and the
 * options. The constructor loads the title images, replaces menu texts with application properties
 * where they exist, and opens a tone player. startApp shows the canvas and starts run(), which
 * loads options and images, then repaints about every 20 ms and calls updateGame only while screen
 * is 5. updateGame handles pausing, loads the next level when enemyCount reaches 0 and ends the
 * game when GameLogic.state is 255. Sound, vibration and difficulty persist as three bytes in the
 * "/options" record store.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class PlatformGame extends MIDlet implements Runnable {

    public static Graphics screenGraphics;
    public static MenuCanvas canvas;
    public static Thread gameThread;
    public static PlatformGame instance;
    public static int progress;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyUp;
    public static boolean keyUpRight;
    public static boolean keyDownRight;
    public static boolean gameOver;
    public static boolean keyDownLeft;
    public static boolean keyFire;
    public static boolean keyDown;
    public static boolean keyMode;
    public static boolean keyUpLeft;
    public static boolean pauseRequested;
    public static boolean leftSoftKey;
    public static boolean rightSoftKey;
    public static boolean freshStart;
    public static int screen;
    public static int nextScreen;
    public static int shotsFired;
    public static int hitCount;
    public static int lifeCrates;
    public static int lifePickups;
    public static int shotCrates;
    public static int shotPickups;
    /**
     * Kill tallies indexed by Enemy.kind 0 to 4, raised in Enemy.takeHit and zeroed by
     * resetCounters.
     */
    public static int[] counters = new int[5];
    public static AnimatedSprite defaultSprite;
    public static AnimatedSprite shotIcon;
    public static AnimatedSprite blastSprite;
    public static AnimatedSprite gunIcon;
    public static AnimatedSprite rocketIcon;
    public static AnimatedSprite lifeIcon;
    public static AnimatedSprite breakSprite;
    public static AnimatedSprite rocketSprite;
    public static SpriteObject lifePickup;
    public static SpriteObject shotPickup;
    public static long lastFrameTime;
    public static int level;
    /**
     * Live enemies in the current level. Enemy lowers it on each removal, and updateGame starts
     * the next level when it reaches 0.
     */
    public static int enemyCount;
    public static Image startImage;
    public static Image logoImage;
    public static Image gameOverImage;
    public static Image menuImage;
    public static Image endImage;
    public static int bonus = 0;
    /**
     * Levels are numbered from 1; calling startLevel after level 10 shows the end image instead of
     * loading another level.
     */
    public static final int MAX_LEVEL = 10;
    Display display;
    public static boolean awaitingKey = false;
    public static boolean vibrationEnabled = true;
    public static boolean soundEnabled = true;
    /**
     * Stored in byte 2 of the options record. A value of 1 makes enemies check fire every 15
     * updates and close in at 2 px per update.
     */
    public static int difficulty;
    public static final byte[] TONE_MELODY = {21, 3, 24, 3, 26, 3};
    public static final byte TONE_LOW = 30;
    public static final byte TONE_KEY = 54;
    public static final byte TONE_TEMPO = 120;
    public static Player tonePlayer;

    public PlatformGame() {
        System.gc();
        try {
            // A failure prints one message and skips the remaining loads, leaving those images
            // null.
            startImage = Image.createImage("/r/fs");
            logoImage  = Image.createImage("/r/jl");
            endImage = Image.createImage("/r/vs");
            menuImage  = Image.createImage("/r/me");
            gameOverImage = Image.createImage("/r/go");
        } catch(Exception e) {
            System.out.println("Error image loading");
        }
        canvas = new MenuCanvas();
        gameThread = new Thread(this);
        instance = this;
        // Each main menu entry's default text doubles as its property key. When an application
        // property with that name exists, its value replaces the entry.
        for (int index = 0; index < MenuCanvas.mainMenuItems.length; index++) {
            final String text = getProperty(MenuCanvas.mainMenuItems[index]);
            if (text != null) {
                MenuCanvas.mainMenuItems[index] = text;
            }
        }

        final String continueGame = getProperty("ContinueGame");
        if (continueGame != null) {
            // ContinueGame, when set, overrides entry 1 after the loop has run.
            MenuCanvas.mainMenuItems[1] = continueGame;
        }
        
        // This must follow the property lookups so the paused menu shows the replaced texts. Main
        // entries 1 onwards are copied into paused slots 0 onwards, and the last paused slot keeps
        // its own text.
        for (int k = 1; k < MenuCanvas.pausedMenuItems.length; ++k)
            MenuCanvas.pausedMenuItems[k - 1] = MenuCanvas.mainMenuItems[k];

        final String loadingLevelText = getProperty("LoadingLevel");
        if (loadingLevelText != null) {
            MenuCanvas.loadingLevelText = loadingLevelText;
        }
        // As with the menu entries, the current text is the lookup key.
        final String backText = getProperty(MenuCanvas.backText);
        if (backText != null) {
            MenuCanvas.backText = backText;
        }
        final String soundOnText = getProperty("SoundON");
        if (soundOnText != null) {
            MenuCanvas.soundItems[0] = soundOnText;
        }
        final String soundOffText = getProperty("SoundOFF");
        if (soundOffText != null) {
            MenuCanvas.soundItems[1] = soundOffText;
        }
        final String vibraOnText = getProperty("VibraON");
        if (vibraOnText != null) {
            MenuCanvas.vibraItems[0] = vibraOnText;
        }
        final String vibraOffText = getProperty("VibraOFF");
        if (vibraOffText != null) {
            MenuCanvas.vibraItems[1] = vibraOffText;
        }
        final String normalText = getProperty("DiffNORMAL");
        if (normalText != null) {
            MenuCanvas.difficultyItems[0] = normalText;
        }
        final String hardText = getProperty("DiffHARD");
        if (hardText != null) {
            MenuCanvas.difficultyItems[1] = hardText;
        }
        final String ultimateText = getProperty("DiffULTIMATE");
        if (ultimateText != null) {
            MenuCanvas.difficultyItems[2] = ultimateText;
        }
        final String quitText = getProperty("QuitToMenu");
        if (quitText != null) {
            MenuCanvas.quitText = quitText;
        }
        final String pressKeyText = getProperty("PressAKey");
        if (pressKeyText != null) {
            MenuCanvas.pressKeyText = pressKeyText;
        }
        final String gameOverText = getProperty("GameOver");
        if (gameOverText != null) {
            MenuCanvas.gameOverText = gameOverText;
        }
        final String fragText = getProperty("Frag");
        if (fragText != null) {
            MenuCanvas.fragText = fragText;
        }
        final String secondsText = getProperty(MenuCanvas.secondsSuffix);
        if (secondsText != null) {
            MenuCanvas.secondsSuffix = secondsText;
        }
        final String minutesText = getProperty(MenuCanvas.minutesSuffix);
        if (minutesText != null) {
            MenuCanvas.minutesSuffix = minutesText;
        }
        final String saveText = getProperty("Save");
        if (saveText != null) {
            MenuCanvas.saveText = saveText;
        }
        final String nextText = getProperty("Next");
        if (nextText != null) {
            MenuCanvas.nextText = nextText;
        }
        final String okText = getProperty(MenuCanvas.okText);
        if (okText != null) {
            MenuCanvas.okText = okText;
        }
        keyMode = false;
        keyFire = false;
        keyDownLeft = false;
        gameOver = false;
        keyDownRight = false;
        keyUpRight = false;
        keyDown = false;
        keyUp = false;
        keyRight = false;
        keyLeft = false;
        playSound("/r/back_on.imy", "audio/imelody");
        try {
            // If this fails, tonePlayer stays null, and playSequence fails inside its own try and
            // plays nothing.
            tonePlayer = Manager.createPlayer("device://tone");
        } catch (Exception ex) {
        }
    }

    /**
     * Plays the closing sound, releases the display and tells the platform the MIDlet is
     * destroyed.
     */
    public final void shutdown() {
        playSound("/r/back_off.imy", "audio/imelody");
        gameThread = null;
        setScreen(null);
        notifyDestroyed();
    }

    @Override
    protected void destroyApp(final boolean b) {
        shutdown();
    }

    @Override
    protected void pauseApp() {
    }

    @Override
    protected void startApp() {
        setScreen(canvas);
        gameThread.start();
    }

    public void run() {
        // Touch each game class once so it is loaded before the main loop starts
        new Rect();
        GameLogic.playerX = 0;
        new MovingObject();
        SectorGrid.cellX = 0;
        new ExplosionEffect(0, 0);
        new Enemy();
        new Creature(0, 0, 0, 0, 0);
        new SpriteObject();
        final int[] waveTable = EnemyWave.offsetsX;
        new Vector();
        System.gc();
        // screen is 1 during loading, then 3 with the main menu once initGame returns.
        screen = 1;
        initGame();
        MenuCanvas.currentMenu = MenuCanvas.mainMenuItems;
        screen = 3;
        MenuCanvas.needsRedraw = true;
        // The loop never exits and holds this object's monitor for as long as it runs.
        synchronized (this) {
            while (true) {
                // Outside screen 5 the loop only repaints. In screen 5 it updates first, and
                // serviceRepaints waits for the paint, so each frame is drawn before the next
                // update begins.
                if (screen != 5) {
                    canvas.repaint();
                    Thread.yield();
                } else {
                    PlatformGame.updateGame();
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
                // Sleeps for whatever remains of 20 ms since lastFrameTime. Example: 8 ms of work
                // gives a 12 ms sleep, and 25 ms gives none. lastFrameTime is taken after the
                // sleep.
                final long sleepMs = 20 - (System.currentTimeMillis() - lastFrameTime);
                if (sleepMs > 0L) {
                    try {
                        Thread.sleep(sleepMs);
                    } catch (Exception ex2) {
                    }
                }
                lastFrameTime = System.currentTimeMillis();
            }
        }
    }

    public final void setScreen(final Displayable displayable) {
        Display.getDisplay(this).setCurrent(displayable);
        this.display = Display.getDisplay(this);
    }

    public static final void resetCounters() {
        // Zeroes the five kill counters in one chained assignment, then returns to the main menu
        // at level 0 with 3 lives and 3 shots.
        counters[0] = (counters[1] = (counters[2] = (counters[3] = (counters[4] = 0))));
        GameLogic.state = (GameLogic.mode = 0);
        level = 0;
        MenuCanvas.currentMenu = MenuCanvas.mainMenuItems;
        screen = 3;
        GameLogic.lives = 3;
        GameLogic.shots = 3;
    }

    /**
     * Past the final level, the end image is shown for 25 s, blocking the caller, and the game
     * resets. Otherwise the next level is loaded.
     */
    public static void startLevel() {
        // level still holds the level just finished, because the else branch increments it before
        // loading.
        if (level == MAX_LEVEL) {
            showScreen(1);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 255, 255);
            resetCounters();
        } else {
            screen = 2;
            MenuCanvas.needsRedraw = true;
            nextScreen = 5;
            // Old level objects are dropped before the new level is built, so both are never held
            // at the same time.
            clearLevelObjects();
            // Pre-increment: starting from level 0, the first call loads level 1.
            new LevelLoader(++level);
            // A fresh actor list is needed because clearLevelObjects nulled the old one.
            Viewport.actors = new Vector(10);
            SectorGrid.setPosition(Viewport.cameraX, Viewport.cameraY);
            playMidi("i");
            System.gc();
        }
    }

    public void initGame() {
        // Busy-waits, repainting, until screenGraphics is non-null, since every drawing call below
        // needs it.
        while (screenGraphics == null) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
        screen = 0;
        showScreen(0);
        // The two title images are dropped after their only use in showScreen(0), which could not
        // draw them again.
        startImage = null;
        logoImage = null;
        System.gc();
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("/options", true);
            byte[] record = null;
            // On first run the defaults 1, 1, 0 are stored: sound on, vibration on, difficulty 0.
            // Later runs read record 1, the first record added.
            if (recordStore.getNumRecords() == 0) {
                record = new byte[] { 1, 1, 0 };
                recordStore.addRecord(record, 0, record.length);
            } else {
                record = recordStore.getRecord(1);
            }
            // Only a 0 byte turns a feature off; any other value leaves it on.
            if (record[0] == 0) {
                soundEnabled = false;
            }
            if (record[1] == 0) {
                vibrationEnabled = false;
            }
            difficulty = record[2];
            recordStore.closeRecordStore();
        } catch (Exception ex2) {
        }
        LevelLoader.loadImages();
        screen = 3;
    }

    public static final void renderGame() {
        // GameLogic draws after Viewport, so its output lies on top.
        Viewport.render();
        GameLogic.render();
    }

    public static final void updateGame() {
        // The # key or the left soft key both open the paused menu from its first entry and add the
        // play time since startTime to savedElapsed. Since screen is no longer 5, no game
        // update runs this frame.
        if (PlatformGame.pauseRequested || PlatformGame.leftSoftKey) {
            PlatformGame.pauseRequested = false;
            PlatformGame.leftSoftKey = false;
            MenuCanvas.menuIndex = 0;
            MenuCanvas.currentMenu = MenuCanvas.pausedMenuItems;
            screen = 3;
            MenuCanvas.savedElapsed += System.currentTimeMillis() - MenuCanvas.startTime;
        }
        if (screen == 5) {
            if (enemyCount == 0) {
                // A cleared level loads the next one, or after level 10 shows the end image and
                // resets to the menu.
                startLevel();
            }
            // 255 in GameLogic.state ends the game: the game-over picture shows for 5 s, then
            // state 9 with awaitingKey set.
            if (GameLogic.state == 255) {
                showScreen(2);
                nextScreen = 3;
                MenuCanvas.currentMenu = MenuCanvas.mainMenuItems;
                screen = 9;
                awaitingKey = true;
                MenuCanvas.needsRedraw = true;
                // Level objects are freed as soon as the game ends.
                clearLevelObjects();
                playMidi("l");
                return;
            }
            Viewport.update();
            GameLogic.update();
        }
    }

    /**
     * Drops level references so the garbage collector can reclaim them. The pickups, waves and
     * effects vectors are emptied rather than nulled, so later addElement calls on them still
     * work.
     */
    public static final void clearLevelObjects() {
        rocketSprite = null;
        breakSprite = null;
        lifeIcon = null;
        rocketIcon = null;
        gunIcon = null;
        blastSprite = null;
        shotIcon = null;
        defaultSprite = null;
        shotPickup = null;
        lifePickup = null;
        SectorGrid.pickups.removeAllElements();
        SectorGrid.specialObjects = null;
        SectorGrid.regularObjects = null;
        SectorGrid.activeEnemies = null;
        Viewport.waves.removeAllElements();
        Viewport.effects.removeAllElements();
        Viewport.actors = null;
        Viewport.levelName = null;
        SectorGrid.cells = null;
        GameLogic.stateSprites = null;
        System.gc();
    }

    /**
     * Blocks the calling thread. 0 shows the logo for 1.5 s, then the start image. 1 shows the
     * end image for 25 s. 2 shows game over for 5 s.
     */
    public static final void showScreen(final int index) {
        // Every call first blacks out a 255 by 255 area of screenGraphics.
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 255, 255);
        if (index == 0) {
            // screen is -100 while the logo shows and 0 afterwards, once the start image has been
            // drawn.
            screen = -100;
            screenGraphics.setColor(246, 7, 10);
            screenGraphics.fillRect(0, 0, 255, 255);
            screenGraphics.drawImage(logoImage, canvas.getWidth() >> 1, canvas.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                Thread.sleep(1500L);
            } catch (Exception ex) {
            }
            screen = 0;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 255, 255);
            screenGraphics.drawImage(startImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        try {
            if (index == 1) {
                screen = 20;
                screenGraphics.drawImage(endImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                canvas.repaint();
                canvas.serviceRepaints();
                Thread.sleep(25000L);
            }
            if (index == 2) {
                screen = 20;
                screenGraphics.drawImage(gameOverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                canvas.repaint();
                canvas.serviceRepaints();
                Thread.sleep(5000L);
                screen = 9;
            }
        } catch (Exception ex2) {
            // An interrupted sleep also lands here and ends the wait early.
            System.out.println("ERROR ShowPicture: " + ex2);
        }
    }

    public static final void vibrate(final int n) {
        // Depends on the vibration setting, not the sound setting.
        if (vibrationEnabled) {
            playSound("/r/vibrator.imy", "audio/imelody");
        }
    }

    public static final void playMidi(final String name) {
        if (soundEnabled) {
            // Builds a MIDI resource path under /r/ from name.
            playSound("/r/" + name + ".mid", "audio/midi");
        }
    }

    public static final void playSequence(final byte[] sequence) {
        if (soundEnabled) {
            try {
                int state = tonePlayer.getState();
                // ToneControl.setSequence is only allowed before prefetch, so a started or
                // prefetched player is stopped, closed and replaced. The player is then realized
                // so it accepts the sequence.
                if (state == Player.STARTED) {
                    tonePlayer.stop();
                    state = Player.PREFETCHED;
                }
                if (state == Player.PREFETCHED) {
                    tonePlayer.close();
                    tonePlayer = Manager.createPlayer("device://tone");
                }
                tonePlayer.realize();
                ((ToneControl) tonePlayer.getControl("ToneControl")).setSequence(sequence);
                // Plays the sequence once. Any error is ignored.
                tonePlayer.setLoopCount(1);
                tonePlayer.prefetch();
                tonePlayer.start();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Overwrites record 1, the one initGame creates on first run, storing sound and vibration as 1
     * or 0.
     */
    public static void saveOptions() {
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("/options", true);
            final byte[] record = new byte[3];
            if (soundEnabled) {
                record[0] = 1;
            } else {
                record[0] = 0;
            }
            if (vibrationEnabled) {
                record[1] = 1;
            } else {
                record[1] = 0;
            }
            record[2] = (byte) difficulty;
            // Any error, including a missing record 1, is swallowed and leaves the options
            // unsaved.
            recordStore.setRecord(1, record, 0, record.length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Creates a new Player on every call, which closes itself once it has played to the end.
     * Failures are only printed, so sound never stops the game.
     */
    private static final void playSound(final String path, final String type) {
        try {
            // instance must already be set, because the resource is opened through its class; the
            // constructor sets it before its first call here.
            final Player player = Manager.createPlayer(instance.getClass().getResourceAsStream(path), type);
            player.addPlayerListener(new PlayerListener() {
                public void playerUpdate(final Player p, final String event, final Object data) {
                    // Closing at the end of media frees the player, which is otherwise held only
                    // in this local variable.
                    if (PlayerListener.END_OF_MEDIA.equals(event)) {
                        p.close();
                    }
                }
            });
            player.setLoopCount(1);
            player.prefetch();
            player.start();
        } catch (Exception ex) {
            System.out.println("simpleTone(" + path + ", " + type + ") ERROR: " + ex);
        }
    }

    public static final void playTone(final int note) {
        if (soundEnabled) {
            try {
                // Note 54, the value of TONE_KEY, plays for 20 ms and every other note for 100 ms,
                // both at volume 100.
                if (note == 54) {
                    Manager.playTone(note, 20, 100);
                } else {
                    Manager.playTone(note, 100, 100);
                }
            } catch (Exception ex) {
                System.out.println("ERROR PlaySound: " + ex);
            }
        }
    }

    public static final String getProperty(final String key) {
        // Returns the JAD or manifest attribute, or null when it is absent. instance must be set
        // first.
        return instance.getAppProperty(key);
    }
}
