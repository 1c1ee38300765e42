/*
 * Tests drive the Grocery MIDlet through EmulatorHarness: each one starts with empty record
 * stores, fires commands by their labels and reads the items from the form's first ChoiceGroup. To
 * check that data is saved, a test destroys the MIDlet and starts a new one against the same
 * in-memory stores. Some tests write records directly through RecordStore or GroceryDB and check
 * how they are read back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.Test;

public class GroceryTest {

	@Before
	public void newPhone() {
		// The harness keeps stores in memory for the whole JVM, so clearing them here stops
		// records from one test leaking into the next.
		EmulatorHarness.clearStores();
	}

	/**
	 * The casts fail if another screen, such as an Alert, is current.
	 */
	private static ChoiceGroup group(Grocery m) {
		Form form = (Form) EmulatorHarness.current(m);
		assertEquals("Grocery List", form.getTitle());
		return (ChoiceGroup) form.get(0);
	}

	private static String[] names(ChoiceGroup g) {
		String[] s = new String[g.size()];
		for (int i = 0; i < s.length; i++) {
			s[i] = g.getString(i);
		}
		return s;
	}

	/**
	 * Starts a fresh MIDlet and saves the given text through the edit box, so each line of the
	 * text becomes a list item.
	 */
	private static Grocery edit(String text) {
		Grocery m = EmulatorHarness.start(Grocery.class);
		EmulatorHarness.command(m, "Edit");
		((TextBox) EmulatorHarness.current(m)).setString(text);
		EmulatorHarness.command(m, "Done");
		return m;
	}

	/**
	 * Calls itemStateChanged by hand because setSelectedIndex from code does not notify the
	 * listener the way a user's press does.
	 */
	private static void tick(Grocery m, int index) {
		ChoiceGroup g = group(m);
		g.setSelectedIndex(index, !g.isSelected(index));
		m.itemStateChanged(g);
	}

	@Test
	public void startShowsStoredItemsInSequenceOrder() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("GroceryDB", true);
		String[] stored = { "Tea", "Bread", "Milk" };
		// Sequence numbers, not insertion order, set the display order: Bread 0, Milk 1, Tea 2.
		int[] seq = { 2, 0, 1 };
		for (int i = 0; i < stored.length; i++) {
			GroceryRecord r = new GroceryRecord(stored[i]);
			r.setSequence(seq[i]);
			byte[] b = r.getBytes();
			rs.addRecord(b, 0, b.length);
		}
		rs.closeRecordStore();
		Grocery m = EmulatorHarness.start(Grocery.class);
		assertArrayEquals(new String[] { "Bread", "Milk", "Tea" }, names(group(m)));
	}

	@Test
	public void editReplacesTheListInTypedOrderSkippingBlankLines() {
		Grocery m = edit("Milk\nEggs\n");
		EmulatorHarness.command(m, "Edit");
		TextBox box = (TextBox) EmulatorHarness.current(m);
		assertEquals("Milk\nEggs\n", box.getString());
		// With the newline removed, the caret can be anywhere in "MilkEggs". Next Item must insert
		// a newline at whatever caret position the box reports.
		box.setString("MilkEggs");
		int caret = box.getCaretPosition();
		EmulatorHarness.command(m, "Next Item");
		assertEquals("MilkEggs".substring(0, caret) + "\n" + "MilkEggs".substring(caret), box.getString());
		// The blank line is dropped and the spaces around "  Eggs " are trimmed, which leaves
		// three items.
		box.setString("Bread\n\n  Eggs \nJam");
		EmulatorHarness.command(m, "Done");
		assertArrayEquals(new String[] { "Bread", "Eggs", "Jam" }, names(group(m)));
		// Starting a new MIDlet after destroyApp reads the list back from the store.
		EmulatorHarness.destroyApp(m);
		assertArrayEquals(new String[] { "Bread", "Eggs", "Jam" }, names(group(EmulatorHarness.start(Grocery.class))));
	}

	@Test
	public void tickIsStoredAndKeptByAnEditAndARestart() {
		Grocery m = edit("Milk\nEggs\nTea\n");
		tick(m, 1);
		tick(m, 2);
		// The second tick on item 2 clears it, so only Eggs at index 1 stays ticked through an
		// empty edit and a restart.
		tick(m, 2);
		EmulatorHarness.command(m, "Edit");
		EmulatorHarness.command(m, "Done");
		EmulatorHarness.destroyApp(m);
		ChoiceGroup g = group(EmulatorHarness.start(Grocery.class));
		boolean[] flags = new boolean[3];
		g.getSelectedFlags(flags);
		assertArrayEquals(new boolean[] { false, true, false }, flags);
	}

	@Test
	public void exitEndsTheMidlet() {
		Grocery m = EmulatorHarness.start(Grocery.class);
		EmulatorHarness.command(m, "Exit");
		assertTrue(EmulatorHarness.destroyed(m));
	}

	@Test
	public void resumeAfterPauseShowsTheListAndTicks() {
		Grocery m = edit("Milk\nEggs\n");
		EmulatorHarness.pauseApp(m);
		EmulatorHarness.startApp(m);
		assertArrayEquals(new String[] { "Milk", "Eggs" }, names(group(m)));
		tick(m, 0);
		EmulatorHarness.destroyApp(m);
		assertTrue(group(EmulatorHarness.start(Grocery.class)).isSelected(0));
	}

	@Test
	public void sequencesOf128AndUpReadBackAsWrittenAndKeepTheirOrder() throws Exception {
		GroceryRecord r = new GroceryRecord("Salt");
		// 150 is past the signed byte range and must survive getBytes and the byte-array
		// constructor.
		r.setSequence(150);
		assertEquals(150, new GroceryRecord(r.getBytes()).getSequence());
		Vector v = new Vector();
		for (int i = 0; i < 130; i++) {
			v.addElement(new GroceryRecord("Item" + i));
		}
		GroceryDB db = new GroceryDB();
		db.open();
		db.writeList(v);
		Vector back = db.readList();
		db.close();
		// With 130 items, the sequences run past 127, and items 127 and 128 must keep their order.
		assertEquals("Item127", ((GroceryRecord) back.elementAt(127)).getName());
		assertEquals("Item128", ((GroceryRecord) back.elementAt(128)).getName());
	}

	@Test
	public void editOpensOnAFullListWhoseLastLineHadNoNewline() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 79; i++) {
			text.append("Item\n");
		}
		text.append("Bread");
		// 79 five-character lines plus "Bread" make 400 characters. Reopening the box adds a
		// trailing newline, giving 401.
		assertEquals(400, text.length());
		Grocery m = edit(text.toString());
		EmulatorHarness.command(m, "Edit");
		assertEquals(text + "\n", ((TextBox) EmulatorHarness.current(m)).getString());
	}

	@Test
	public void aSaveThatFailsAfterTheStoreWasClearedShowsAnError() throws Exception {
		Grocery m = edit("Milk\nEggs\n");
		// The listener closes the store once its last record is deleted, so the save clears the
		// records and then fails when it writes. The test expects an Alert to be shown.
		RecordStore.openRecordStore("GroceryDB", false).addRecordListener(new RecordListener() {
			public void recordDeleted(RecordStore rs, int id) {
				try {
					if (rs.getNumRecords() == 0) {
						rs.closeRecordStore();
					}
				} catch (RecordStoreException e) {
					throw new IllegalStateException(e);
				}
			}
			public void recordAdded(RecordStore rs, int id) {
			}
			public void recordChanged(RecordStore rs, int id) {
			}
		});
		EmulatorHarness.command(m, "Edit");
		EmulatorHarness.command(m, "Done");
		assertTrue(EmulatorHarness.current(m) instanceof Alert);
	}
}
