/*
 * Loads the stored list on its own thread into the given vector and choice group; startApp joins
 * it before using the full list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;

public class GroceryThread extends Thread {
	
    Vector list = null;
    GroceryDB groceryDB = null;
    ChoiceGroup group = null;

    public GroceryThread(Vector v, GroceryDB gdb, ChoiceGroup g) {
    	this.list = v;
    	this.groceryDB = gdb;
    	this.group = g;
    }
    
	public void run() {
		try {
			groceryDB.readList(list, group);
		}
		catch (Exception e) {
    		new Alert("Error", e.getMessage(), null, null);			
		}
	}
}
