/*
 * Runs a phone game whose MIDlet switches one Display between the game canvas, a list menu, and
 * help and about forms. The constructor builds every screen and command once, and each later state
 * change only swaps which screen is current. startApp shows the canvas, pauseApp falls back to the
 * menu, and commandAction routes each command by its object identity or by the selected menu
 * label. The static isScoreScreen flag lets a score screen stop pauseApp from replacing it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Geeks extends MIDlet implements CommandListener
{
	// Primary Display class
    private static Display display;
    
    // Main game class
    GeeksGame theCanvas;
    
    // Application menu screen
    List menuScreen;
    
    // Menu commands
    Command returnCommand;
    Command starBackCommand;
    Command poundMenuCommand;
    
    // Pause menu command
    Command backCommand;
    
    Form form;
    
    // About and help menu screen
    Form aboutScreen;
    Form helpScreen;
    
    // Is the highscore screen displayed
    public static boolean isScoreScreen = false;
    
    /**
     * Every screen is created here, so later methods only pass existing objects to setCurrent.
     */
    public Geeks()
    {
		// Get the display
        display = Display.getDisplay(this);
        
        // Create the game
        theCanvas = new GeeksGame(this);
        
        // Create commands
        backCommand = new Command("Back", Command.BACK, 1);
        
        // Has the same label and type as backCommand but is a separate object, so commandAction
        // can tell them apart: this one returns from help or about to the menu.
        returnCommand = new Command("Back", Command.BACK, 1);
        
        poundMenuCommand = new Command("# Menu", Command.BACK, 1);
        
        starBackCommand = new Command("* Back", Command.BACK, 1);
        
        // Create the menu screen
        menuScreen = new List("Geeks", List.IMPLICIT);
        // commandAction matches these exact strings, so renaming an entry needs the same change in
        // the comparisons below.
        menuScreen.append("Help", null);
        menuScreen.append("About", null);
        menuScreen.append("Exit", null);
        menuScreen.addCommand(backCommand);
        menuScreen.setCommandListener(this);
        
        // Create the about screen
        aboutScreen = new Form("About");
        aboutScreen.append("Geeks v1.25\n\nCopyright(c) 2002, 2003 Example Studio\nwww.studio.example\n");
        aboutScreen.addCommand(returnCommand);
        aboutScreen.setCommandListener(this);

        // Create the help screen
        helpScreen = new Form("Help");
        helpScreen.append("The objective of the game is to beat the Geeks. You can do this by ending the game with the higher score. ");
        helpScreen.append("You increase your score by picking the tiles in the row while geeks will pick in the column.");
        helpScreen.append("Game will end when one of the players can't pick the next tile.\n");
        helpScreen.append("Use your strategy to prevent the geeks from taking high numbers by taking the right tiles.");
        helpScreen.append("Remember, highest number is not always the best move. Let the best geek win!\n");
        helpScreen.addCommand(returnCommand);
        helpScreen.setCommandListener(this);
    }
    
    public void startApp() throws MIDletStateChangeException
    {
        // Show the canvas
        display.setCurrent(theCanvas);
        // startApp runs again on each resume, but in MIDP adding a command that is already on a
        // Displayable has no effect, so the canvas keeps one copy of each.
        theCanvas.addCommand(starBackCommand);
        theCanvas.addCommand(poundMenuCommand);
    }
    
    public void pauseApp()
    {
        // Show the menu if not highscore screen
        if (!isScoreScreen)
        {
            try
            {
                // Any exception from switching screens is discarded, so a failed switch leaves the
                // current screen in place.
                display.setCurrent(menuScreen);
            } catch(Exception e)
            {
            }
        }
    }
    
    /**
     * After this, display and theCanvas are null, so nothing in this class may touch them
     * afterward.
     */
    public void destroyApp(boolean unconditional)
    {
        // Clear game and display
        display.setCurrent(null);
        theCanvas.destroy();
        theCanvas = null;
        display = null;
        
        // Quit the application
        notifyDestroyed();
        
        // Hint for collecting garbage
        System.gc();
    }
    
    /**
     * Only the help and about forms carry returnCommand, and only the menu carries backCommand, so
     * the first two branches hold whatever screen sent them.
     */
    public void commandAction(Command command, Displayable screen) 
    {
        // Go back to the menu screen
        if (command == returnCommand)
        {
            isScoreScreen = false;
            // pauseApp is reused to show the menu, and since the flag was just cleared it always
            // switches.
            pauseApp();
        }
        
        // Leave the menu and return to the game
        else if (command == backCommand)
        {
            isScoreScreen = false;
            // The flag is cleared and pressed keys are reset before showing the canvas, so the
            // game neither keeps acting as if the menu is open nor acts on a key held from the
            // menu.
            theCanvas.isMenuDisplayed = false;
            theCanvas.resetKeys();
            display.setCurrent(theCanvas);
        }
        
        // Menu screen handling
        else if (screen == menuScreen)
        {
            // SELECT_COMMAND comes from an implicit List when an entry is chosen; the three label
            // checks that follow can match only one entry at a time.
            if (command == List.SELECT_COMMAND)
            {
                // Display help screen
                if (menuScreen.getString(menuScreen.getSelectedIndex()).equals("Help"))
                {
                    display.setCurrent(helpScreen);
                    
                }
                
                // Display about screen
                if (menuScreen.getString(menuScreen.getSelectedIndex()).equals("About"))
                {
                    display.setCurrent(aboutScreen);
                    
                }
                
                // End the application
                if (menuScreen.getString(menuScreen.getSelectedIndex()).equals("Exit"))
                {
                    try
                    {
                        // destroyApp also calls notifyDestroyed, so choosing Exit ends the MIDlet
                        // from here.
                        destroyApp(false);
                    } catch(Exception e)
                    {
                    }
                }
            }
        }
    }
}
