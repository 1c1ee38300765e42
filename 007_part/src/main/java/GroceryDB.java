/*
 * Keeps grocery records in one record store and serves as its comparator, ordering them by the
 * sequence number held in bytes 1 and 2. open must run first. The read, write and update methods
 * do nothing when no store is open, but deleteAll needs one. Records are decoded and encoded
 * through GroceryRecord.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GroceryDB implements RecordComparator {

	private RecordStore rs;
	private String dbName = "GroceryDB";
    
	public Vector readList() throws RecordStoreException, IOException {
    	Vector v = new Vector();
    	readList(v);
    	return v;
    }
	
    /**
     * Appends records to v in sequence order; an empty store leaves v unchanged.
     */
    public void readList(Vector v) throws RecordStoreException, IOException {
    	if (rs != null && rs.getNumRecords() > 0) {
        	RecordEnumeration re = rs.enumerateRecords(null, this, false);
        	byte bArray[] = null;
        	int recid = -1;
        	while (re.hasNextElement()) {
        		recid = re.nextRecordId();
        		bArray = rs.getRecord(recid);
        	    v.addElement(new GroceryRecord(bArray));
        	}
        	re.destroy();
        	
    	}
    }

    /**
     * Also appends each name and tick to the group, which must start empty because position i in
     * the group is set as record i. Entries reach the group in batches so it fills in gradually.
     */
    public void readList(Vector v, ChoiceGroup group) throws RecordStoreException, IOException {
    	if (rs != null && rs.getNumRecords() > 0) {
        	RecordEnumeration re = rs.enumerateRecords(null, this, false);
        	byte bArray[] = null;
        	int recid = -1;
        	GroceryRecord[] recordArray = new GroceryRecord[re.numRecords()];
        	int ix = 0;
        	int appended = 0;
        	while (re.hasNextElement()) {
        		recid = re.nextRecordId();
        		bArray = rs.getRecord(recid);
        	    GroceryRecord r = new GroceryRecord(bArray);
        	    v.addElement(r);
        	    // add rec to array 
        	    recordArray[ix] = r;
        	    // refresh display every 8 entries
        	    if (ix % 8 == 0) {
        	    	for (int i = appended;i < ix;i++) {
            	        group.append(recordArray[i].getName(), null);
            	        group.setSelectedIndex(i, recordArray[i].isSelected());
        	    	}
        	    	appended = ix;
        	    }
        	    ix++;

        	}
        	// get any remaining entries
        	for (int i = appended;i < recordArray.length;i++) {
    	        group.append(recordArray[i].getName(), null);
    	        group.setSelectedIndex(i, recordArray[i].isSelected());
        	}
        	recordArray = null;
        	re.destroy();
        	
    	}
    }
    
    public void writeList(Vector v) throws RecordStoreException, IOException {
    	// Sequences are renumbered from 0 in vector order. Records are only added, so callers
    	// clear the store first, as updateDB does. An empty v writes nothing.
    	if (rs != null && v.size() > 0) {
    	    int seq = 0;
    	    Enumeration en = v.elements();
    	    while (en.hasMoreElements()) {
    	    	GroceryRecord r = (GroceryRecord)en.nextElement();
    	    	r.setSequence(seq);
    	    	byte b[] = r.getBytes();
    	    	rs.addRecord(b, 0, b.length);
    	    	seq++;
    	    }
    			
    	}
    }

	public void open() throws RecordStoreException {
		// Creates the store when it does not exist.
		rs = RecordStore.openRecordStore(dbName, true);
	}
	
	public void deleteAll() throws RecordStoreException {
	    RecordEnumeration re = rs.enumerateRecords(null, null, false);
	    int recid = -1;
	    while (re.hasNextElement()) {
	            recid = re.nextRecordId();
	            rs.deleteRecord(recid);
	    }
	    re.destroy();
	}

	/**
	 * Rewrites each record whose name matches with the new flag, keeping its sequence bytes.
	 */
	public void updateSelected(String name, boolean flag) throws RecordStoreException, IOException {
    	if (rs != null && name != null) {
	        RecordEnumeration re = rs.enumerateRecords(null, null, false);
    	    byte bArray[] = null;
    	    int recid = -1;
    	    while (re.hasNextElement()) {
    	            recid = re.nextRecordId();
    	            bArray = rs.getRecord(recid);
    	            GroceryRecord r = new GroceryRecord(bArray);
    	            if (name.equals(r.getName())) {
    	            	r.setSelected(flag);
    	            	byte b[] = r.getBytes();
    	            	rs.setRecord(recid, b, 0, b.length);
    	            }
    	    }
    	    re.destroy();
    	        	
    	}
		
	}
	
	public void destroy() throws RecordStoreException {
		if (rs != null) {
			RecordStore.deleteRecordStore(dbName);
		}
	}
	
	public void close() throws RecordStoreException {
		if (rs != null) {
			rs.closeRecordStore();
		}
	}
    
    
    /**
     * The sequence is the sum of bytes 1 and 2, as GroceryRecord splits it, so bytes 23 and 127
     * give 150. A smaller sum precedes, an equal one is equivalent, otherwise it follows.
     */
    public int compare(byte[] b1, byte[] b2) {
        // order by sequence
        int val = RecordComparator.FOLLOWS;
        String s = String.valueOf(b1[1]);
        String s2 = String.valueOf(b1[2]);
        int seq1 = Integer.parseInt(s) + Integer.parseInt(s2);
        s = String.valueOf(b2[1]);
        s2 = String.valueOf(b2[2]);
        int seq2 = Integer.parseInt(s) + Integer.parseInt(s2);
        if (seq1 < seq2) {
        	val = RecordComparator.PRECEDES;
        }
        else if (seq1 == seq2) {
        	val = RecordComparator.EQUIVALENT;
        }
        return val;
    }
    

}
