/*
 * Holds one grocery item and converts it to and from its stored bytes. Byte 0 is 1 when the item
 * is ticked. Bytes 1 and 2 add up to the sequence. The remaining bytes are the name in the
 * platform default encoding.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GroceryRecord {

	private String name;
	private boolean selected = false;
	int sequence = 0;
	
	public GroceryRecord(byte b[]) throws IOException {
		read(b);
	}
	
	public GroceryRecord(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
	
    public void setSelected(boolean flag) {
    	selected = flag;
    }
    
    public boolean isSelected() {
    	return selected;
    }
    
    public int getSequence() {
    	return this.sequence;
    }
    
    public void setSequence(int seq) {
    	this.sequence = seq;
    }
	
    /**
     * A null array leaves the fields unchanged. Each sequence byte is read as a signed value
     * through its decimal text, and the two are added.
     */
    public void read(byte b[]) throws IOException {
    	ByteArrayInputStream bais;

    	if (b != null) {
    		bais = new ByteArrayInputStream(b);
            byte flagByte = (byte)bais.read();
            if (flagByte == 1) {
            	this.selected = true;
            }

            byte[] bArray = new byte[2];
            int rcount = bais.read(bArray, 0, bArray.length);
            if (rcount >= 0) {
            	Byte seqByte1 = new Byte(bArray[0]);
            	Byte seqByte2 = new Byte(bArray[1]);
                this.sequence = Integer.parseInt(seqByte1.toString());
                this.sequence += Integer.parseInt(seqByte2.toString());

                bArray = new byte[bais.available()];
                rcount = bais.read(bArray, 0, bArray.length);
                if (rcount >= 0) {
                	this.name = new String(bArray);
                }
            }
            
        	bais.close();
    	}
    	
    }
    
    /**
     * Returns null when name is null. Sequence 5, unticked, name tea gives 0, 5, 0, then the bytes
     * of tea.
     */
    public byte[] getBytes() throws IOException {
    	ByteArrayOutputStream bos;
    	byte b[] = null;
    	
    	if (name != null) {
    		int len = 1 + 2 + name.length();
    	    bos = new ByteArrayOutputStream(len);
    	    if (selected) {
    	        bos.write(1);
    	    }
    	    else {
        	    bos.write(0);
    	    }
    	    // sequence
    	    byte[] seqarr = new byte[2];
    	    // Values of 128 and up are split across two bytes that add up to them, e.g. 150 is
    	    // stored as 23 and 127.
    	    if (this.sequence >= 128) {
    	    	int t = this.sequence - 127;
    	        seqarr[0] = (new Integer(t)).byteValue();
    	        seqarr[1] = (new Integer(127)).byteValue();
    	    }
    	    else {
        	    seqarr[0] = (new Integer(this.sequence)).byteValue();
    	    }
    	    if (seqarr.length <= 1) {
    	    	byte[] dummyArr = new byte[2];
    	    	dummyArr[0] = 0;
    	    	System.arraycopy(seqarr, 0, dummyArr, 1, seqarr.length);
    	    	seqarr = dummyArr;
    	    }
    	    bos.write(seqarr, 0, seqarr.length);
    	    byte nameArr[] = name.getBytes();
    	    bos.write(nameArr, 0, nameArr.length);
    	    b = bos.toByteArray();
    	    bos.close();
    	}
    	
    	return b;
    	
    }

    /**
     * Only the name counts, so records differing in tick or sequence still match; list lookups
     * rely on this.
     */
    public boolean equals(Object o) {
    	boolean equal = false;
    	
    	if (o != null && o instanceof GroceryRecord) {
    		GroceryRecord r = (GroceryRecord)o;
    		if (name.equals(r.getName())) {
    			equal = true;
    		}
    	}
    	return equal;
    }

}
