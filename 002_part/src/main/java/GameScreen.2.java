import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    static boolean busy;
    public boolean paused;
    public int[] cells;
    public int[] cellCounts;
    int lastKey;
    long keysPressed;
    private int keyBuffer;
    private Alert alert;
    boolean[] flags;
    private Vector extraItemList;
    private Display display;
    int levelLimit = 7;
    int select;
    public boolean inputEnabled;
    protected boolean running = true;
    boolean started = false;
    public boolean interrupted;
    int animTick;
    public boolean loaded = false;
    private int[] colorSet;
    private int codeCount;
    /**
     * Parallel to mimeTypes: the extension at index n plays with the MIME type at index n, and
     * charWidths keeps that index per slot.
     */
    static final String[] SOUND_FORMATS = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
    static final String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"};
    Thread thread;
    Player[] players;
    InputStream[] streams;
    int[] charWidths;
    short[] soundIds;
    short[] pieceCodes;
    int capacity;
    int playerCount;
    int maxPrefetched;
    int prefetchedCount;
    int count;
    int totalBytes;
    int playingSound;
    boolean dirty;
    boolean playing;
    int loopCount;
    Form aboutForm;
    Form helpForm;
    Form settingsForm;
    List menuList;
    List mainList;
    Image[] blockImages;
    String[] extraItems;
    boolean[] options;
    private List optionsList;
    Thread commandThread;
    int pendingAction;
    public Image backImage;
    Image digitImage;
    Image bannerImage;
    Image arrowIcon;
    Image cursorImage;
    protected int energyTarget;
    protected int boardWidth;
    protected int stepCounter;
    protected int boardHeight;
    protected int effectY;
    protected int highlightColor;
    protected static final int[] levelColors = {16719623, 8329127, 1538047, 515847, 16777031, 13553374};
    /**
     * Index n holds 2 to the power n, for n from 0 to 24.
     */
    private static final int[] powersOfTwo = {
        1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072,
        262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216
    };
    long lastTime;
    long keysReleased;
    public HighScoreMidlet store;
    static boolean restartRequested;
    String playerName;
    String title;
    String helpLabel;
    String infoTitle;
    String aboutLabel;
    String scoresLabel;
    String backLabel;
    static boolean soundMuted;
    int pendingIndex = -1;
    int extraOption = -1;
    int selectedIndex = -1;
    int lastOption = -1;
    public Command backCommand2;
    public Command okCommand;
    public Command cancelCommand;
    public Command exitCommand;
    public Command toggleCommand;
    Command backCommand;
    Command okCommand2;
    String selectedItem;
    private int pendingMode;
    int currentLevel = 7;
    private int[] cellTimes = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360,
        4194304, 16777216};

    public void keyPressed(int i) {
        int i2;
        switch (i) {
            case 35: // '#'
                i2 = 11;
                break;

            case 42: // '*'
                i2 = 10;
                break;

            case 48: // '0'
                i2 = 0;
                break;

            case 49: // '1'
                i2 = 1;
                break;

            case 50: // '2'
                i2 = 2;
                break;

            case 51: // '3'
                i2 = 3;
                break;

            case 52: // '4'
                i2 = 4;
                break;

            case 53: // '5'
                i2 = 5;
                break;

            case 54: // '6'
                i2 = 6;
                break;

            case 55: // '7'
                i2 = 7;
                break;

            case 56: // '8'
                i2 = 8;
                break;

            case 57: // '9'
                i2 = 9;
                break;

            // Any other key clears the collected digits, so a code must be typed with no other key
            // in between.
            default:
                i2 = 0;
                keyBuffer = 0;
                break;
        }
        // Typed keys are collected four bits each and matched against the known key codes
        keyBuffer = keyBuffer << 4 | i2;
        // Keys 1, 2, 3 give 0x123, and an int holds the last eight keys; a match passes the code's
        // index to onEvent and clears the buffer so it fires once.
        for (int j = 0; j < codeCount; j++)
            if (colorSet[j] == (keyBuffer & ~0)) {
                onEvent(j);
                keyBuffer = 0;
                break;
            }

        int mask = keyToMask(i);
        // The key's bit is set in keysPressed and cleared in keysReleased; keyReleased sets it in
        // keysReleased but leaves keysPressed as it is.
        keysPressed |= (long) mask;
        keysReleased &= (long) ~mask;
        if (mask != 0)
            updateAnimation(mask);
    }

    public void keyReleased(int i) {
        int i2 = keyToMask(i);
        keysReleased |= (long) i2;
        if (i2 != 0)
            updateFrame(i2);
    }

    void startThread() {
        thread = new Thread(this);
        // Priority 1 is Thread.MIN_PRIORITY.
        thread.setPriority(1);
        thread.start();
    }

    public void showCurrentState() {
        showState(currentLevel);
    }

    public void stopThread() {
        thread = null;
    }

    public void exitApp() {
        store.destroyApp(true);
    }

    public void showNotify() {
        loaded = false;
        if (started)
            if (animTick == 7 || animTick == 9) {
                animTick = -1;
                startThread();
            } else
            if (animTick == 2 && thread == null)
                startThread();
    }

    public void hideNotify() {
        stopAllSounds();
        loaded = true;
        // Only an interrupted, started game is stopped and parked at levelLimit.
        if (started && interrupted) {
            stopThread();
            animTick = levelLimit;
            interrupted = false;
        }
    }

    public String getLocalizedString(int i) {
        if (store.getLocalizedString(i) == null);
        return store.getLocalizedString(i);
    }

    public void disableInput() {
        inputEnabled = false;
        restartRequested = true;
    }

    public synchronized void handleCommand(Command command, Displayable displayable) {
        if (displayable == optionsList) {
            boolean flag = optionsList.isSelected(0);
            optionsList = null;
            int i = 0;
            // Unchecking the first entry turns both options off; checking it with both off turns
            // option 0 on, so one is on whenever the first entry is checked.
            if (!flag) {
                options[i++] = false;
                options[i] = false;
            } else
            if (!options[0] && !options[1])
                options[0] = true;
            applyOptions(options);
            // Wakes threads waiting on this screen for the options choice; the method is
            // synchronized, so it holds the lock.
            notifyAll();
        } else
        if (displayable == alert)
            onMenuMode(pendingMode);
        else
        if (command == backCommand || command == okCommand2)
            handleKeyEvent(16384L);
    }

    public void onMenuMode(int i) {
    }

    public void applyStore(HighScoreMidlet fr) {
        detachStore(fr);
        store = fr;
        // Starts with five sound slots, at most six prefetched players and a budget of 32000
        // cached bytes in count.
        resizePlayers(5);
        playingSound = -1;
        maxPrefetched = 6;
        // With dirty false, evicted players are closed rather than deallocated.
        dirty = false;
        count = 32000;
    }

    public void playOnce(int i, int j) {
        playSound(i, j, 1, false);
    }

    public void playSound(int i, int j, int k, boolean flag) {
        playSound(i, j, k, flag, 100);
    }

    public void playSound(int i, int j, int k, boolean flag, int l) {
        // Sound type 0 needs store.visible and types 1 and up need store.loaded; with both flags
        // off nothing plays.
        if (i == 0 && !store.visible || i >= 1 && !store.loaded || !store.visible && !store.loaded)
            return;
        // Any failure to load or start is ignored, and the call then plays nothing.
        try {
            // Only one sound plays at a time, and loopCount is one field shared by every slot,
            // which relies on this stop.
            stopAllSounds();
            int i1 = loadSound(j);
            // Marks the sound to be released in playerUpdate once its loops are used up.
            flags[i1] = flag;
            loopCount = k;
            players[i1].setLoopCount(k);
            if (l < 100)
                try {
                    VolumeControl volumecontrol = (VolumeControl) ((Controllable) players[i1]).getControl("VolumeControl");
                    volumecontrol.setLevel(l);
                }
                catch (Exception exception) {
                }
            // Rewinds a player that played before; one that cannot seek starts where it is.
            try {
                players[i1].setMediaTime(0L);
            }
            catch (Exception exception1) {
            }
            players[i1].start();
            // Use count that ensurePrefetched reads to evict the least played sounds first.
            pieceCodes[i1]++;
            playing = true;
        }
        catch (Exception exception2) {
        }
    }

    public void stopPlayers(int i) {
        loopCount = 0;
        for (int j = 0; j < playerCount; j++)
            if (players[j] != null)
                try {
                    players[j].stop();
                }
                catch (MediaException mediaexception) {
                }

        playing = false;
        playingSound = -1;
    }

    public void stopAllSounds() {
        stopPlayers(0);
    }

    public void playerUpdate(Player player, String s, Object obj) {
        if (s.equals("started")) {
            int i;
            for (i = 0; i < playerCount && players[i] != player; i++);
            if (i < playerCount)
                playingSound = soundIds[i];
        }
        if (s.equals("endOfMedia") || s.equals("stopped") || s.equals("deviceUnavailable") || s.equals("closed")) {
            int j;
            for (j = 0; j < playerCount && players[j] != player; j++);
            if (j < playerCount) {
                playingSound = -1;
                if (flags[j]) {
                    // A loopCount of -1 loops forever, so an end of media then keeps the sound
                    // loaded.
                    if (s.equals("endOfMedia") && loopCount == -1)
                        return;
                    // Each end or stop event uses up one loop; the sound is released only when the
                    // count reaches zero.
                    loopCount--;
                    if (loopCount > 0)
                        return;
                    flags[j] = false;
                    releaseSound(soundIds[j]);
                }
            }
            playing = false;
        }
    }

    public int getPlayingSound() {
        return playingSound;
    }

    public int loadSound(int i)
            throws MediaException, IOException {
        int j = findSlot(i);
        // A newly claimed slot starts with a use count of zero.
        if (j == -1) {
            j = findFreeSlot();
            soundIds[j] = (short) i;
            pieceCodes[j] = 0;
        }
        if (streams[j] == null) {
            byte bytes[] = HighScoreMidlet.readBytes(i);
            int l;
            if (bytes == null) {
                // Extensions are tried in SOUND_FORMATS order and the first that reads wins; the
                // loop index becomes the format index kept in charWidths.
                for (l = 0; l < SOUND_FORMATS.length; l++) {
                    bytes = HighScoreMidlet.readResource(HighScoreMidlet.buildResourcePath(i, SOUND_FORMATS[l]));
                    if (bytes != null)
                        break;
                }

                // No format found throws IOException, which playSound swallows, so the sound
                // simply does not play.
                if (bytes == null)
                    throw new IOException();
            } else {
                // Bytes from readBytes carry no extension, so the format index is
                // getResourceVersion minus 3; it must fall in 0 to 5 to index mimeTypes.
                l = store.getResourceVersion() - 3;
            }
            totalBytes += bytes.length;
            streams[j] = new ByteArrayInputStream(bytes);
            charWidths[j] = l;
        }
        // Rewinds the cached bytes so a player created from this stream reads them from the start.
        streams[j].reset();
        if (players[j] == null) {
            players[j] = Manager.createPlayer(streams[j], mimeTypes[charWidths[j]]);
            players[j].addPlayerListener(this);
        }
        ensurePrefetched(j);
        pruneSounds();
        return j;
    }

    public void releaseSound(int i) {
        int j = findSlot(i);
        if (j != -1)
            try {
                playingSound = -1;
                releasePlayer(j, false);
                streams[j] = null;
                soundIds[j] = 0;
                // Only a trailing free slot shrinks playerCount; a free slot in the middle is
                // reused by findFreeSlot.
                if (j == playerCount - 1)
                    playerCount--;
            }
            catch (Exception exception) {
            }
    }

    /**
     * The six slot arrays are parallel and indexed by slot; all are replaced together and only the
     * first playerCount entries are copied.
     */
    private void resizePlayers(int i) {
        Player[] aplayer = players;
        boolean aflag[] = flags;
        short aword0[] = soundIds;
        short aword1[] = pieceCodes;
        InputStream ainputstream[] = streams;
        int ai[] = charWidths;
        players = new Player[i];
        soundIds = new short[i];
        flags = new boolean[i];
        pieceCodes = new short[i];
        streams = new InputStream[i];
        charWidths = new int[i];
        if (aplayer != null) {
            System.arraycopy(aplayer, 0, players, 0, playerCount);
            System.arraycopy(aflag, 0, flags, 0, playerCount);
            System.arraycopy(aword0, 0, soundIds, 0, playerCount);
            System.arraycopy(aword1, 0, pieceCodes, 0, playerCount);
            System.arraycopy(ainputstream, 0, streams, 0, playerCount);
            System.arraycopy(ai, 0, charWidths, 0, playerCount);
        }
        capacity = i;
    }

    private int findSlot(int j) {
        int k;
        for (k = 0; k < playerCount && soundIds[k] != j; k++)
            ;
        if (k < playerCount)
            return k;
        else
            return -1;
    }

    private int findFreeSlot() {
        int i;
        // A slot whose soundIds entry is zero or below counts as free, which is why releaseSound
        // writes 0; sound ids must be above zero to keep their slot.
        for (i = 0; i < playerCount && soundIds[i] > 0; i++)
            ;
        if (i == playerCount) {
            // Grows in steps of five: with capacity 5 and all five slots in use, capacity becomes
            // 10 and slot 5 is returned.
            if (playerCount == capacity)
                resizePlayers(capacity + 5);
            playerCount++;
        }
        return i;
    }

    /**
     * States 300 and 400 are Player.PREFETCHED and Player.STARTED; only a player in neither state
     * is prefetched here, so prefetchedCount counts each player once.
     */
    private void ensurePrefetched(int x) {
        int state = players[x].getState();

        if (state != 300 && state != 400) {
            int i;
            int y;

            // Release the least used players until there is room for another prefetched one
            for (; prefetchedCount >= maxPrefetched || totalBytes > count;) {
                i = -1;
                y = 0x7fffffff;
                for (int j = 0; j < playerCount; j++)
                    if (x != j && players[j] != null) {
                        int k = players[j].getState();
                        // A player is a candidate when it is prefetched or started, or, while
                        // totalBytes is over the count budget, any loaded player; the one with the
                        // lowest use count in pieceCodes goes first, and slot x itself is never
                        // picked.
                        if ((k == 300 || k == 400 || totalBytes > count) && pieceCodes[j] < y) {
                            i = j;
                            y = pieceCodes[j];
                        }
                    }

                // When nothing can be evicted, slot x is left unprefetched, and start does the
                // prefetch when the sound plays.
                if (i == -1)
                    return;
                releasePlayer(i, dirty);
            }

            try {
                players[x].prefetch();
                // Counted only when prefetch returns; a failed prefetch is ignored.
                prefetchedCount++;
            }
            catch (Exception exception) {
            }
        }
    }

    private void releasePlayer(int i, boolean flag) {
        int j = players[i].getState();
        if (j == 300 || j == 400)
            prefetchedCount--;
        // Over the byte budget the player is always closed rather than deallocated, so its cached
        // bytes can be dropped below.
        if (totalBytes > count)
            flag = false;
        if (flag) {
            try {
                players[i].stop();
                players[i].deallocate();
            }
            catch (Exception exception) {
            }
        } else {
            players[i].close();
            players[i] = null;
        }
        // reset rewinds the ByteArrayInputStream to its start, so available gives the full length
        // that loadSound added to totalBytes.
        if (totalBytes > count)
            try {
                streams[i].reset();
                totalBytes -= streams[i].available();
                streams[i] = null;
            }
            catch (Exception exception1) {
            }
    }

    public void setStore(HighScoreMidlet fr) {
        applyStore(fr);
    }

    /**
     * Seven images with ids 6 to 12; a failed load leaves a null entry, which List accepts as no
     * image.
     */
    private Image[] getMenuImages() {
        if (blockImages == null) {
            blockImages = new Image[7];
            for (int i = 0; i < blockImages.length; i++)
                blockImages[i] = loadImage(6 + i);
        }
        return blockImages;
    }

    protected void initForms() {
        initState();
        createCommands();
        helpLabel = store.getLocalizedString(2);
        scoresLabel = store.getLocalizedString(19);
        aboutLabel = store.getLocalizedString(1);
        backLabel = store.getLocalizedString(9);
        title = store.getLocalizedString(40);
        buildSettingsForm();
        String s = store.getLocalizedString(200);
        String s1 = store.getLocalizedString(199);
        String s2 = store.getLocalizedString(198);
        // The help text is string 200 followed by strings 199 and 198 where present.
        if (s1 != null)
            s = s + s1;
        if (s2 != null)
            s = s + s2;
        showMessage(s);
        infoTitle = store.getLocalizedString(10);
        aboutForm = new Form(store.getLocalizedString(10));
        appendText(aboutForm, store.getLocalizedString(42) + ((MIDlet) store).getAppProperty("MIDlet-Version") + "\n(2005/07/11 10:41h)");
        aboutForm.setCommandListener(this);
        aboutForm.addCommand(backCommand2);
    }

    public void buildSettingsForm() {
        settingsForm = new Form(store.getLocalizedString(40));
        settingsForm.append(store.getLocalizedString(41));
        settingsForm.addCommand(okCommand);
        settingsForm.addCommand(cancelCommand);
        settingsForm.setCommandListener(this);
    }

    public void createCommands() {
        okCommand = new Command(store.getLocalizedString(35), 4, 0);
        cancelCommand = new Command(store.getLocalizedString(12), 2, 0);
        backCommand2 = new Command(store.getLocalizedString(12), 2, 0);
    }

    public void setMenuMode(int i) {
        if (i == 8 || i == 1) {
            if (mainList != null)
                mainList.removeCommand(toggleCommand);
            // Mode 1 labels the command with string 9, mode 8 with string 0; the old command is
            // removed first so the list holds only one.
            toggleCommand = new Command(store.getLocalizedString(i != 1 ? 0 : 9), 2, 0);
            if (mainList != null)
                mainList.addCommand(toggleCommand);
        }
        applyMenuItem(i);
    }

    public synchronized void showMainList() {
        boolean fullScreen = isFullScreen();
        setFullScreenMode(false);
        mainList = new List(store.getLocalizedString(201), 3);
        setFullScreenMode(true);
        Image aimage[] = getMenuImages();
        playerName = store.getLocalizedString(inputEnabled ? 0 : fullScreen ? 13 : 31);
        mainList.append(playerName, aimage[0]);
        if (fullScreen || inputEnabled)
            mainList.append(title, aimage[0]);
        Vector vector = getExtraItems();
        if (vector != null) {
            int i = vector.size() / 3;
            for (int j = 0; j < i; j++) {
                // Extra items come in triples of label, image and flags; bit 1 shows the item
                // while input is disabled, bit 2 while enabled, so flags 3 always show it.
                int k = ((Integer) vector.elementAt(j * 3 + 2)).intValue();
                if (!inputEnabled && (k & 1) == 1 || inputEnabled && (k & 2) == 2)
                    mainList.append((String) vector.elementAt(j * 3), (Image) vector.elementAt(j * 3 + 1));
            }

        }
        mainList.append(helpLabel, aimage[1]);
        mainList.append(scoresLabel, aimage[2]);
        mainList.append(aboutLabel, aimage[3]);
        mainList.append(infoTitle, aimage[1]);
        mainList.append(backLabel, aimage[4]);
        mainList.setCommandListener(this);
        if (exitCommand != null)
            mainList.addCommand(exitCommand);
    }

    public Vector getExtraItems() {
        return null;
    }

    Image loadImage(int i) {
        Image image = null;
        try {
            image = getImage(i);
        }
        catch (Exception exception) {
        }
        return image;
    }

    public void showSettings() {
        showDisplayable(settingsForm);
    }

    public void showInfo() {
        Form form = new Form(store.getLocalizedString(1));
        StringBuffer stringbuffer = new StringBuffer();
        // One line per group, as in "1. name limit".
        for (int i = 0; i < store.count; i++) {
            stringbuffer.append(i + 1);
            stringbuffer.append(". ");
            stringbuffer.append(store.groupNames[i]);
            stringbuffer.append(" ");
            stringbuffer.append(store.groupLimits[i]);
            stringbuffer.append("\n");
        }

        form.append(stringbuffer.toString());
        form.addCommand(backCommand2);
        form.setCommandListener(this);
        showDisplayable(form);
    }

    public void showMessage(String s) {
        helpForm = new Form(store.getLocalizedString(2));
        appendText(helpForm, s);
        helpForm.setCommandListener(this);
        helpForm.addCommand(backCommand2);
    }

    void appendText(Form form, String s) {
        try {
            form.append(s);
        } catch (Exception ex) {
            // ignore
        }
    }

    public void showMainList2() {
        showDisplayable(mainList);
    }

    public void showCanvas() {
        showDisplayable(this);
    }

    public void refreshForm() {
        Item object = helpForm.get(0);
        helpForm.delete(0);
        helpForm.append(object);
        showDisplayable(helpForm);
    }

    public void showHelp() {
        showDisplayable(aboutForm);
    }

    public void showOptions() {
        menuList = new List(store.getLocalizedString(19), 3);
        if (pendingIndex != -1)
            menuList.append(store.getLocalizedString(3), null);
        if (extraOption != -1)
            menuList.append(store.getLocalizedString(4), null);
        if (selectedIndex != -1)
            menuList.append(store.getLocalizedString(5), null);
        if (lastOption != -1)
            menuList.append(store.getLocalizedString(6), null);
        if (extraItems != null)
            for (int i = 0; i < extraItems.length; i++)
                menuList.append(extraItems[i], null);
        menuList.setCommandListener(this);
        menuList.addCommand(backCommand2);
        applyOptions(options);
        showDisplayable(menuList);
    }

    public void setOption(int i, boolean flag) {
        writeFlag(i, flag);
        if (menuList != null) {
            String s = menuList.getString(i);
            // Images 5 and 6 of the menu set mark an option off and on.
            menuList.set(i, s, getMenuImages()[flag ? 6 : 5]);
        }
    }

    public void handleItem(String item) {
        // no-op by default
    }

    public void commandAction(Command command, Displayable displayable) {
        handleCommand(command, displayable);
        if (displayable == mainList)
            selectedItem = mainList.getString(mainList.getSelectedIndex());
        if (displayable == mainList && selectedItem == backLabel || command == toggleCommand && !inputEnabled && levelLimit != 7) {
            currentLevel = levelLimit;
            selectedItem = backLabel;
            settingsForm.setTitle(backLabel);
            showDisplayable(settingsForm);
            return;
        }
        if (displayable == settingsForm && selectedItem == backLabel) {
            if (command == okCommand)
                finishGame();
            else {
                showState(currentLevel);
                settingsForm.setTitle(store.getLocalizedString(40));
            }
            return;
        }
        if (command == backCommand2 || command == cancelCommand) {
            runAction(currentLevel);
            return;
        }
        if (command == okCommand)
            if (displayable == settingsForm) {
                releaseResources();
                inputEnabled = true;
                runAction(2);
            } else {
                showState(1);
            }
        if (displayable == menuList) {
            int i = menuList.getSelectedIndex();
            if (command == List.SELECT_COMMAND) {
                setOption(i, !isOptionOn(i));
                return;
            }
        } else
            if (displayable == mainList) {
                String s = mainList.getString(mainList.getSelectedIndex());
                if (s == playerName)
                    runAction(2);
                else if (s == title) {
                    currentLevel = 1;
                    showSettings();
                } else if (s == helpLabel)
                    runAction(4);
                else if (s == aboutLabel)
                    runAction(3);
                else if (s == infoTitle)
                    runAction(5);
                else if (s == scoresLabel)
                    runAction(6);
                else if (s == backLabel)
                    finishGame();
                else
                    handleItem(s);
            }
    }

    void runAction(int i) {
        pendingAction = i;
        commandThread = new Thread(this);
        commandThread.start();
    }

    public void run() {
        // Threads from runAction show the pending action's state; the thread from startThread runs
        // the game.
        if (Thread.currentThread() == commandThread)
            showState(pendingAction);
        else
            runGame();
    }

    public void assignStore(HighScoreMidlet fr) {
        setStore(fr);
    }

    public void startStore(HighScoreMidlet fr)
            throws IOException {
        assignStore(fr);
        waitFor(12);
    }

    public boolean isFullScreen() {
        return false;
    }

    public int measureWidth(int i, int j) {
        int k = 0;
        for (int l = i; l <= j; l++) {
            int i1 = measureText(getLocalizedString(l));
            // The range starting at 41 also measures string 388 after a space; the range starting
            // at 365 measures each entry's number, l + 1, and a space.
            if (i == 41)
                i1 += measureText(" " + getLocalizedString(388));
            else if (i == 365)
                i1 += measureText((l + 1) + " ");
            if (i1 > k)
                k = i1;
        }

        // Round up to whole 16 pixel steps plus a margin of two steps
        int j1 = k / 16;
        // Example k = 100: 100 / 16 = 6, rest 4 makes 7, then (7 + 2) * 16 = 144; any result below
        // 128 is raised to 128.
        if (k % 16 != 0)
            j1++;
        return Math.max((j1 + 2) * 16, 128);
    }
}
