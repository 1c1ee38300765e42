/*
 * Runs a grocery-list app that shows a multiple-choice list on a form, backed by a GroceryDB
 * record store. startApp opens the store and starts a GroceryThread that fills the list vector and
 * choice group while the form is built, then waits for it. Edit shows the list as text, one item
 * per line. Done parses that text back into records, rewrites the store and refills the choices.
 * Ticking an item finds the changed index against saved flags and updates that record in memory
 * and in the store.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

public class Grocery extends MIDlet implements CommandListener, ItemStateListener {

	private Display display;
	private Form form;
	private ChoiceGroup group;
	private Command exitCommand;
	private Command editCommand;
	private TextBox textbox;
	private Command nextItem;
	private Command done;
	/**
	 * Kept in the same order as the choice group entries, so an index into one is an index into
	 * the other.
	 */
	private Vector list = new Vector();
	private StringBuffer buf = new StringBuffer();
	private GroceryDB groceryDB = new GroceryDB();
	/**
	 * Flags as last seen, compared on each item change to find which entry the user toggled.
	 */
	private boolean currentSelected[];
	private GroceryThread thread;
	
    public void destroyApp(boolean unconditional) {    
    	this.releaseResources();
    }

    public void pauseApp() {
    	this.releaseResources();
    }

    /**
     * The finally block nulls the store even when closing fails, and that null is what makes
     * startApp rebuild everything on resume.
     */
    private void releaseResources() {
    	try {    
    	    form = null; 
    	    group = null;
    	    exitCommand = null; 
    	    editCommand = null;
    	    textbox = null;
    	    nextItem = null; 
    	    done = null;
    	    list = null;
    	    buf = null;
    	    thread = null;
    	    if (groceryDB != null) {
    	    	groceryDB.close();
    	    }
    	}
    	catch (RecordStoreException r) {
    		new Alert("Error", r.getMessage(), null, null);
    	}
    	finally {
    	    groceryDB = null;	    		
    	}
    }
	
    public void startApp() {
		if (groceryDB == null) {
			// Resumed after pauseApp released everything: start again as on the first call.
			groceryDB = new GroceryDB();
			list = new Vector();
			buf = new StringBuffer();
		}
		try {
			groceryDB.open();
			group = new ChoiceGroup("Groceries", Choice.MULTIPLE);
			thread = new GroceryThread(list, groceryDB, group);
			thread.start();
			display = Display.getDisplay(this);
			editCommand = new Command("Edit", Command.ITEM, 1);
			exitCommand = new Command("Exit", Command.EXIT, 2);
			// Here form is null, on the first start or after a resume, so this only builds and
			// shows the form around the group the thread is filling.
			buildList();
			// Waits for loading so the snapshot taken next covers every entry; the one buildList
			// took may be missing some.
			thread.join();
			setCurrentSelected(group);
		}
		catch (RecordStoreException r) {
			Display.getDisplay(this).setCurrent(new Alert("Error", r.getMessage(), null, null));
		} 
		catch (InterruptedException ie) {
			Display.getDisplay(this).setCurrent(new Alert("Error", ie.getMessage(), null, null));
		}	

	}
    
    private void setCurrentSelected(ChoiceGroup g) {
    	currentSelected = new boolean[g.size()];
    	g.getSelectedFlags(currentSelected);
    }

    /**
     * With a form already present, as after Done, refills the group from list and restores each
     * tick at the same index.
     */
    private void buildList() {
    	if (form != null) {
    		while (group.size() > 0) {
    			group.delete(0);
    		}
    		Enumeration e1 = list.elements();
    		int j = 0;
    		while (e1.hasMoreElements()) {
    			GroceryRecord r = (GroceryRecord)e1.nextElement();
    			group.append(r.getName(), null);
    			group.setSelectedIndex(j++, r.isSelected());
    		}
    	}
    	else {
    		form = new Form("Grocery List");
    		form.setItemStateListener(this);
    		form.append(group); 
    		form.addCommand(editCommand);
    		form.addCommand(exitCommand);
    		form.setCommandListener(this);
    	}
    	setCurrentSelected(group);
    	// startApp comes here with no text box, Done with one. After Done, an error alert that
    	// updateDB has just shown stays up and returns to the form itself.
    	if (textbox == null || !(display.getCurrent() instanceof Alert)) {
    		display.setCurrent(form);
    	}
    }
    
    private String buildText() {
 	    buf.delete(0, buf.length());
   	    Enumeration e1 = list.elements();
		while (e1.hasMoreElements()) {
			GroceryRecord r = (GroceryRecord)e1.nextElement();
			buf.append(r.getName());
			buf.append("\n");
		}
 	    return buf.toString();
    }
    
    private void buildEditScreen() {
    	if (textbox == null) { 
    		nextItem = new Command("Next Item", Command.ITEM, 1);
    		done = new Command("Done", Command.BACK, 2);
    		textbox = new TextBox("Edit your list", null, 400, TextField.ANY);
    		textbox.addCommand(nextItem);
    		textbox.addCommand(done);
    		textbox.setCommandListener(this);
    	}
    	String text = buildText();
    	// A last line typed without a newline gets one here, which can take the text past the box.
    	if (text.length() > textbox.getMaxSize()) {
    		textbox.setMaxSize(text.length());
    	}
    	textbox.setString(text);
    	textbox.setTitle("www.shoppinglist.example");
    	display.setCurrent(textbox);
    }
    
    /**
     * Trimmed, non-blank lines become new records, and a name already in list keeps its old tick
     * because records compare by name. For milk, newline, eggs: the newline at 4 yields milk, then
     * no newline is found and eggs is taken as the last line.
     */
    private void parseData(String s) {
        int i0 = 0;
        int i1 = 0;
        int len = s.length();
        Vector v = new Vector();
        while (i1 < len && i1 >= 0) {
        	i1 = s.indexOf('\n', i0);
        	if (i1 >= 0) {
        		String line = s.substring(i0, i1).trim();
        		if (line.length() > 0) {
        			GroceryRecord r = new GroceryRecord(line);
        			int index = list.indexOf(r);
        			if (index >= 0) {
        				GroceryRecord existing = (GroceryRecord)list.elementAt(index);
        				r.setSelected(existing.isSelected());
        			}
        			v.addElement(r);
        			i0 = i1 + 1;
        			// indexOf resets i1 on the next pass, so these increments only matter to the
        			// loop test: a newline in the last two characters pushes i1 to len or past it,
        			// and at most one character is left for the code below.
        			i1 += 2;
        		}
        		else {
        			// skip the blank line
        			i0 = i1 + 1;
            	    i1++;
        		}
        	}
        }

        if (i0 < len) {
            String lastLine = s.substring(i0, len).trim();
            if (lastLine.length() > 0) {
            	v.addElement(new GroceryRecord(lastLine));
            }
        }
        list.removeAllElements();
        list = v;
        
    }
    
    /**
     * Every stored record is deleted, then v is written in order with fresh sequence numbers. An
     * error alert returns to the form when dismissed.
     */
    public void updateDB(Vector v) {
    	try {
    		groceryDB.deleteAll();
    		groceryDB.writeList(v);
    	}
    	catch (RecordStoreException e) {
    		display.setCurrent(new Alert("Error", e.getMessage(), null, null), form);
    	}    	
    	catch (IOException e1) {
    		display.setCurrent(new Alert("Error", e1.getMessage(), null, null), form);
    	}    	
    	
    }
    
    public void commandAction(Command cmd, Displayable dis) {
    	if (cmd == exitCommand) {
    		this.destroyApp(false);
    		this.notifyDestroyed();
    	}
    	else if (cmd == editCommand) {
    		// edit button
    		buildEditScreen();
    	}
    	else if (cmd == nextItem) {
    		textbox.insert("\n", textbox.getCaretPosition());
    	}
    	else if (cmd == done) {
    		// done button
    		parseData(textbox.getString());
    		// parseData must run first, since the store and the choices are both rebuilt from the
    		// list it produces.
    		updateDB(list);
    		buildList();
    	}
    }    
    
    /**
     * Returns the first index where the arrays differ, or -1; currflags must be at least as long
     * as flags. Old F,T,F and new F,T,T give 2.
     */
    private int getChangedIndex(boolean flags[], boolean currflags[]) {
    	int index = -1;
    	boolean found = false;
    	for (int i = 0;i < flags.length && !found;i++) {
    		if (flags[i] != currflags[i]) {
    			index = i;
        		found = true;
    		}
    	}
    	if (!found) {
    		index = -1;
    	}
    	return index;
    }
    

    public void itemStateChanged(Item item) {
    	try {
    	    ChoiceGroup choiceGroup = (ChoiceGroup)item;
    	    boolean flags[] = new boolean[choiceGroup.size()];
    	    choiceGroup.getSelectedFlags(flags);
    	    int ix = this.getChangedIndex(currentSelected, flags);
    	    currentSelected = flags;
    	    if (ix >= 0) {
    	    	GroceryRecord record = (GroceryRecord)list.elementAt(ix);
    	    	String gname = record.getName();
    	    	record.setSelected(flags[ix]);
    	        // Matches by name, so every stored record with this name gets the new flag.
    	        groceryDB.updateSelected(gname, flags[ix]);
    	    }
    	}
    	catch (RecordStoreException r) {
    		new Alert("Error", r.getMessage(), null, null);
    	} 
        catch (IOException ie) {
    		new Alert("Error", ie.getMessage(), null, null);
    	}    	
    }


}
