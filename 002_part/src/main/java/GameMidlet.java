/*
 * Provides shared services for a MIDlet game: localized strings read from a locale-specific .ini
 * resource through a small paged ring cache, sections of a packed resource file looked up by a
 * one-byte id, and persistence in RMS record stores. Saved data covers a string/byte map plus
 * three high-score tables, with each store rewritten whole as a single record. startApp calls
 * initialize and then builds a GameScreen, and initData runs the usage-period check, selects the
 * packed resource and loads saved entries and scores. A game thread waits in promptName while
 * commandAction, called on command events, sets the volatile dialogResult. The selected resource
 * and the score tables are static, so all instances share them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameMidlet extends MIDlet implements javax.microedition.lcdui.CommandListener
{
	static {
		System.gc();
	}

	/**
	 * Builds paths such as id 26 with extension "png" giving "/_1A.png", with the hex digits
	 * upper-cased.
	 */
	public static final String buildResourcePath(int id, String extension) {
		return "/_" + Integer.toHexString(id).toUpperCase() + "." + extension;
	}
	
	/**
	 * Copies the whole resource into memory one byte at a time; any failure, including a missing
	 * resource, gives null.
	 */
	public static byte[] readResource(String name) {
		try {
			DataInputStream in = new DataInputStream(name.getClass().getResourceAsStream(name));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int i;
			while ((i = in.read()) != -1) out.write(i);
			in.close();
			in = null;
			return out.toByteArray();
		}
		catch (Throwable e) {}
		return null;
	}
	
	public String playerName;
	public int count;
	
	public String[] groupNames;
	public int[] groupValues;

	private String stateStoreName, dataStoreName, flagStoreName;
	protected Display display;
	protected Command exitCommand;

	private Hashtable entries = new Hashtable();
	
	public boolean effectsOn = false;

	public boolean vibrationOn, enabled, musicOn, active;
	
	String resourcePath;
	String locale;
	
	/**
	 * Set by every writeRecord call: true when that write threw, false when it completed.
	 */
	boolean saveFailed;
	
	/**
	 * cacheSize is the ring capacity; pageSize is how many consecutive string ids one read of the
	 * .ini file loads.
	 */
	int cacheSize, pageSize;
	
	/**
	 * cachedStrings and cachedKeys are parallel ring slots; writeIndex is the next slot to
	 * overwrite and cachedCount the filled slots, capped at cacheSize.
	 */
	String[] cachedStrings;
	short[] cachedKeys;
	int cachedCount, writeIndex;

	public void initCache(int capacity, int page) {
		cacheSize = capacity;
		pageSize = page;

		cachedStrings = new String[capacity];
		cachedKeys = new short[capacity];
		// Empty slots hold -1 so they never match a non-negative string id.
		for (int i = 0; i < cachedKeys.length; i++) cachedKeys[i] = (short)-1;

		writeIndex = 0;
		cachedCount = 0;
	}
	
	/**
	 * Tries /sr_<locale>.ini, then /sr_<first two chars>.ini, then /sr.ini; locale "en-us" tries
	 * /sr_en-us.ini and then /sr_en.ini. If none exists resourcePath stays null, so the next
	 * getLocalizedString call initializes again.
	 */
	void selectLocaleResource()
	{
		locale = System.getProperty("microedition.locale");
		if (locale == null)
			locale = "";
		locale = locale.toLowerCase();
		
		if ((resourcePath = resourceExists("/sr_"+locale+".ini")) != null)
			return;
		if ((locale.length() > 2) && ((resourcePath = resourceExists("/sr_"+locale.substring(0, 2)+".ini")) != null))
			return;
		if ((resourcePath = resourceExists("/sr.ini")) != null)
			return;
	}
	
	public String getLocalizedString(int id) {
		if (resourcePath == null) {
			initCache(50, 25);
			selectLocaleResource();
		}

		int idx;
		// The search starts one page behind writeIndex and scans cachedCount slots, wrapping at
		// the end. When full with cacheSize 50, pageSize 25 and writeIndex 10, it starts at
		// (10+50-25)%50 = 35 and scans 35..49 then 0..34.
		if (cachedCount == cacheSize)
			idx = (writeIndex + cacheSize - pageSize) % cacheSize;
		else
			idx = Math.max(0, writeIndex - pageSize);
		for (int i = cachedCount; i-- != 0; idx++) {
			if (idx == cacheSize)
				idx = 0;
				
			if (cachedKeys[idx] == id)
				return cachedStrings[idx];
		}
		
		try
		{
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(resourcePath));
			
			// The file starts with a locale count, then per locale a UTF name and an int. Headers
			// are read until a name is a prefix of locale or the last one is reached. totalSize
			// counts bytes read: 4 for the count, plus 2 (UTF length) + name length + 4 per
			// header.
			int localeCount = dis.readInt();
			
			int totalSize = 4;
			int c = 0;
			
			String dataLocale;
			int dataSize;
			
			do
			{
				dataLocale = dis.readUTF();
				dataSize = dis.readInt();
				
				totalSize += 4 + dataLocale.length() + 2;
			}
			while ((++c < localeCount) && !locale.startsWith(dataLocale));
			
			// After totalSize bytes, skipping dataSize-totalSize puts the stream at absolute
			// position dataSize, so that int is the chosen block's offset from the file start.
			dis.skip(dataSize-totalSize);
			
			// The block holds a string count and an ignored int, then pairs of int index and UTF
			// string. The loop stops at the first index past the page, so indexes must ascend.
			int stringCount = dis.readInt();
			dis.readInt();
			
			String s;
			
			// strings are loaded one page at a time
			int dataBegin = (id / pageSize) * pageSize;
			int dataEnd = dataBegin + pageSize - 1;
			int loadedCount = 0;
			int evictedCount = 0;
			
			int idx2 = -1;
			
			for (int i = 0; i < stringCount; ++i)
			{
				int index = dis.readInt();
				
				if (index > dataEnd)
					break;
					
				// Strings before the page are still read, only to advance the stream.
				s = dis.readUTF();
				if (index >= dataBegin)
				{
					// Each string of the page overwrites the slot at writeIndex, the oldest once
					// the ring is full; loadedCount and evictedCount are only tallied.
					cachedStrings[writeIndex] = s;
					cachedKeys[writeIndex] = (short)index;
					if (index == id)
						idx2 = writeIndex;
					++writeIndex;
					if (cachedCount < cacheSize)
						++cachedCount;
					else
						++evictedCount;
					if (writeIndex == cacheSize)
						writeIndex = 0;
					++loadedCount;
				}
			}
			
			dis.close();
			dis = null;
			
			if (idx2 != -1)
				return cachedStrings[idx2];
				
			// Null when the id is absent from the block or any read fails.
			return null;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	String resourceExists(String path) {
		if ((getClass().getResourceAsStream(path)) != null) return path;
		return null;
	}
	
	public void initialize() {
		prepare();
	}

	/**
	 * checkLicense runs first and sets display and exitCommand; on failure the store names stay
	 * unset. The names must be assigned before loadEntries reads them. groupNames is set by
	 * initFields during the first load, so later calls skip loading.
	 */
	public boolean initData() {
		if (!checkLicense()) return false;
		selectResource("/res.raw");
		stateStoreName = "RSHS7";
		dataStoreName = "RSAD8";
		flagStoreName = "RSAD9";
		
		if (groupNames == null) loadEntries();
		return true;
	}

	// / <summary>
	// / Stores a string value for <paramref name="key" /> partition.
	// / </summary>
	// / <param name="key">
	// / The name of the partition where value will be stored.
	// / </param>
	// / <param name="str">The value to store, or null to remove it.</param>
	// / <param name="forceSave">
	// / Determines whether or not data should be immidiatelly written to
	// / disk.
	// / </param>
	public void putString(String key, String str, boolean forceSave) {
		// Uses the platform default encoding, which getStringValue also uses to decode.
		putEntry(key, str == null ? null : str.getBytes(), forceSave);
	}

	// / <summary>
	// / Gets a string value for <paramref name="key" /> partition.
	// / </summary>
	// / <param name="key">
	// / The name of partition to get value for.
	// / </param>
	// / <returns>The value associated with <paramref name="key" /></returns>
	public String getStringValue(String key) {
		byte[] data = (byte[]) entries.get(key);
		return data == null ? null : new String(data);
	}

	// / <summary>
	// / Stores a byte[] value for numeric <paramref name="key" /> partition.
	// / </summary>
	// / <param name="key">
	// / The number of the partition where value will be stored.
	// / </param>
	// / <param name="value">The value to store, or null to remove it.</param>
	// / <param name="forceSave">
	// / Determines whether or not data should be immidiatelly written to
	// / disk.
	// / </param>
	public void putBytes(int key, byte[] value, boolean forceSave) {
		// Numeric keys share the map under a "_" prefix, so key 5 and the string key "_5" are the
		// same entry.
		putEntry("_" + key, value, forceSave);
	}

	/**
	 * A null value removes the key. Changes stay in memory until saveEntries runs, here with
	 * forceSave or later.
	 */
	private void putEntry(String key, byte[] data, boolean forceSave) {
		if (data == null)
			entries.remove(key);
		else
			entries.put(key, data);

		if (forceSave) saveEntries();
	}

	// / <summary>
	// / Gets a byte[] value for numeric <paramref name="key" /> partition.
	// / </summary>
	// / <param name="key">
	// / The number of partition to get value for.
	// / </param>
	// / <returns>The value associated with <paramref name="key" /></returns>
	public byte[] getBytes(int key) {
		return (byte[]) entries.get("_" + key);
	}

	/**
	 * Names are cut to 32 characters, the RMS name limit. Returns the first enumerated record, or
	 * null if the store is missing, empty or unreadable.
	 */
	public byte[] readRecord(String name) {
		if (name.length() > 32) name = name.substring(0, 32);

		try {
			RecordStore recordStore = RecordStore.openRecordStore(name, false);
			RecordEnumeration e = recordStore.enumerateRecords(null, null, false);
			
			if (e.hasNextElement()) {
				byte[] r = e.nextRecord();
				recordStore.closeRecordStore();
				return r;
			}
			
			recordStore.closeRecordStore();
		}
		catch (Exception e) {}

		return null;
	}
	
	public DataInputStream openInputStream(String storeName) {
		byte[] data = readRecord(storeName);
		return (data != null) ? new DataInputStream(new ByteArrayInputStream(data)) : null;
	}
	
	/**
	 * buildNameBox calls initFields, which resets the score tables before loadGroups fills them; a
	 * null stream keeps those defaults.
	 */
	protected void loadEntries() {
		buildNameBox();
		loadGroups(openInputStream(stateStoreName));
		
		try {
			// the flag store marks data saved as length-prefixed byte arrays
			boolean newFormat = openInputStream(flagStoreName) != null;

			int entryCount;
			DataInputStream fis = openInputStream(dataStoreName);
			
			// Values are either length-prefixed raw bytes or a single UTF string, depending on
			// whether the flag store exists.
			if (fis != null) {
				entryCount = fis.readInt();
				for (int i = 0; i < entryCount; ++i) {
					String key = fis.readUTF();
					if (newFormat) {
						int len = fis.readInt();
						byte[] value = new byte[len];
						fis.readFully(value, 0, value.length);
						entries.put(key, value);
					}
					else
						entries.put(key, fis.readUTF().getBytes());
				}
			}
			// The entries are rewritten in the new format before the flag claims it.
			if (!newFormat) {
				// If no data store existed, this writes an empty map with count 0 before setting
				// the flag.
				saveEntries();
				if (!saveFailed) writeRecord(flagStoreName, new byte[] { 1 } );
			}
		} catch (Exception e) {
			// A read error stops loading and keeps the entries already read.
			return;
		}
	}
	
	public void saveStateRecord(byte[] data) {
		writeRecord(stateStoreName, data);
	}

	/**
	 * Deleting the store first usually leaves it empty, so only the new record exists. If the
	 * delete fails, the new record is added before the old one is removed, keeping one copy either
	 * way. Null data throws inside the try and sets saveFailed.
	 */
	public void writeRecord(String name, byte[] data) {
		if (name.length() > 32) name = name.substring(0, 32);

		RecordStore recordStore = null;
		
		try {
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception e) {}

		try {
			recordStore = RecordStore.openRecordStore(name, true);
			
			int recordId = -1;
			
			if (recordStore.getNumRecords() > 0) {
				RecordEnumeration e = recordStore.enumerateRecords(null, null, false);
				recordId = e.nextRecordId();
				e.destroy();
			}
			
			recordStore.addRecord(data, 0, data.length);

			if (recordId != -1) recordStore.deleteRecord(recordId);
			
			recordStore.closeRecordStore();
			recordStore = null;
			
			saveFailed = false;
		}
		catch (Exception e) {
			saveFailed = true;
			try {
				if (recordStore != null) recordStore.closeRecordStore();
			}
			catch (RecordStoreException e1) {}
		}
	}

	/**
	 * Writes an int count, then per entry the UTF key, int length and raw bytes: the format
	 * loadEntries reads when the flag store exists. Exceptions here are ignored; only writeRecord
	 * sets saveFailed.
	 */
	public void saveEntries() {
		try {
			ByteArrayOutputStream mem = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(mem);
			
			o.writeInt(entries.size());
			
			if (!entries.isEmpty()) {
				Enumeration keys, values;
				for (keys = entries.keys(), values = entries.elements(); keys.hasMoreElements();) {
					o.writeUTF((String) keys.nextElement());
					byte[] x = (byte[])values.nextElement();
					o.writeInt(x.length);
					o.write(x);
				}
			}
			
			writeRecord(dataStoreName, mem.toByteArray());
		}
		catch (Exception e) {}
	}

	// string 98 holds the allowed number of days of use
	boolean isExpired() {
		// No string 98 means no limit; an unparsable value counts as expired.
		String str = getLocalizedString(98);
		if (str == null) return false;
		
		int days;
		try {
			days = Integer.parseInt(str);
		} catch (Exception e1) {
			return true;
		}

		// Record "TS" holds two longs: the time of the last check and the accumulated milliseconds
		// of use. Each call adds the time elapsed since that check and stores now as the new
		// reference. With 7 days the limit is 86400000*7 = 604800000 ms. A clock set earlier than
		// the stored time also counts as expired.
		String fileName = "TS";
		long ticks = System.currentTimeMillis();
		long timeInstalled = ticks;
		long ticksInUse = 0;
		
		DataInputStream reader = openInputStream(fileName);
		
		try {
			if (reader != null) {
				timeInstalled = reader.readLong();
				ticksInUse = reader.readLong();
			}
		} catch (Exception e) { timeInstalled = ticks; }
		
		ticksInUse += Math.max(0, ticks - timeInstalled);
		
		ByteArrayOutputStream memStream = new ByteArrayOutputStream();
		try {
			DataOutputStream writer;
			writer = new DataOutputStream(memStream);
			
			writer.writeLong(ticks);
			writer.writeLong(ticksInUse);
		}
		catch (Exception e) { }
		
		writeRecord(fileName, memStream.toByteArray());			
		return (timeInstalled > ticks || ticksInUse > 86400000L * days);
	}

	/**
	 * Expiry shows string 99, and a failed write of the "TS" record shows string 26. exitCommand
	 * is built in every case so commandAction can match it.
	 */
	boolean checkLicense() {
		display = Display.getDisplay(this);
		
		String s = null;

		if (isExpired()) { 
			s = getLocalizedString(99);
		} else if (saveFailed) { 
			s = getLocalizedString(26);
		}
		
		exitCommand = new Command(getLocalizedString(9), javax.microedition.lcdui.Command.CANCEL, 10);
				
		if (s != null) {
			// shows the message with only an exit command
			if (!(display.getCurrent() instanceof Form)) {
				Form form = new Form(getLocalizedString(14));
				form.append(s);
				form.setCommandListener(this);
				form.addCommand(exitCommand);
				display.setCurrent(form);
			}
			return false;
		}

		return true;
	}

	/**
	 * The first 4 bytes give the payload length; only the payload is returned, or null on any
	 * failure.
	 */
	public static byte[] readSizedResource(Object owner, String name) {
		try {
			DataInputStream in = new DataInputStream(owner.getClass().getResourceAsStream(name));
			int length = in.readInt();
			System.gc();
			byte[] data = new byte[length];
			in.readFully(data);
			in.close();
			in = null;
			return data;
		}
		catch (Throwable e) {}
		return null;
	}

	/**
	 * resourceSize and resourceVersion are set as side effects of the latest lookup.
	 */
	static int resourceSize, resourceVersion;
	static byte[] resourceBytes;
	static String resourceName;
	
	public int getResourceVersion() {
		return resourceVersion;
	}
	
	/**
	 * Keeps the whole payload in memory; if loading fails, resourceBytes stays null and lookups
	 * read the resource stream instead.
	 */
	public static void selectResource(String resource) {
		releaseResource();
		resourceName = resource;
		resourceBytes = readSizedResource(resourceName, resourceName);
	}

	public static void releaseResource() {
		resourceBytes = null;
		System.gc();
	}

	// / <summary>
	// / Opens resource <paramref name="id" /> and returns a stream to
	// / resource.
	// / </summary>
	// / <param name="id">Resource ID to open</param>
	// / <returns>
	// / Resource <paramref name="id" /> data stream, or <c>null</c>.
	// / </returns>
	public static InputStream openResourceById(int id) {
		// Layout: a count byte, then count 10-byte headers (id, version, int offset, int size),
		// then data, with offset counted from the end of the headers. After reading i headers,
		// skipping (count-i)*10 + offset reaches the entry's data. With count 3 and a match at the
		// second header, the skip is 10 + offset. The stream path first skips the 4-byte length
		// prefix.
		try {
			DataInputStream s;
			int count, entryId, entryVersion, entrySize = 0, offset = 0, i = 0;

			if (resourceBytes != null) {
				s = new DataInputStream(new ByteArrayInputStream(resourceBytes));
			} else {
				s = new DataInputStream(resourceName.getClass().getResourceAsStream(resourceName));
				s.skip(4);
			}
			
			count = s.read();
			count &= 255;

			for (i = 0; ;) {
				entryId = s.readByte() & 255;
				entryVersion = s.readByte() & 255;
				offset = s.readInt();
				entrySize = s.readInt();
				
				// The count test comes before the id test, so a match on the last header is caught
				// by the check after the loop.
				if (++i >= count) {
					break;
				}
				
				if (id == entryId) break;
			}
			
			if (id != entryId) {
				s.close();
				return null;
			}
				
			s.skip((count - i) * 10 + offset);
			resourceSize = entrySize;
			resourceVersion = entryVersion;
			
			return s;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Decodes big-endian ints, so bytes 00 00 01 02 give 258; trailing bytes beyond a multiple of
	 * four are dropped.
	 */
	public static synchronized int[] readIntArray(int id) {
		byte[] buffer = readBytes(id);
		
		if (buffer == null) return null;
		
		int[] result = new int[buffer.length / 4];
		
		for (int i = 0, j = 0; i < result.length; i++, j += 4) {
			result[i] = ((buffer[j] & 0xff) << 24) | ((buffer[j+1] & 0xff) << 16) | ((buffer[j+2] & 0xff) << 8) | (buffer[j+3] & 0xff); 
		}
		
		return result;
	}
	
	/**
	 * The in-memory path decodes the same headers by hand; offset ends just past the i-th header,
	 * so data begins at offset + (count-i)*10 + entryOffset. On the stream path a missing id
	 * yields a null stream, and the exception is caught, returning null.
	 */
	public static synchronized byte[] readBytes(int id) {
		try {
			DataInputStream s;
			int count, entryId, entryVersion, entryOffset, entrySize, offset;
			int i = 0;
	
			if (resourceBytes != null) {
				for (i = 0, count = resourceBytes[0] & 255, offset = 1; ;) {						
					entryId = resourceBytes[offset++] & 255;
					entryVersion = resourceBytes[offset++] & 255;
					entryOffset = (resourceBytes[offset++] & 255) << 24;
					entryOffset |= (resourceBytes[offset++] & 255) << 16;
					entryOffset |= (resourceBytes[offset++] & 255) << 8;
					entryOffset |= (resourceBytes[offset++] & 255);
					
					entrySize = (resourceBytes[offset++] & 255) << 24;
					entrySize |= (resourceBytes[offset++] & 255) << 16;
					entrySize |= (resourceBytes[offset++] & 255) << 8;
					entrySize |= (resourceBytes[offset++] & 255);
					
					if (++i >= count) {
						break;
					}
					
					if (id == entryId) break;	
				}
				
				if (id != entryId) return null;
	
				byte[] result;
				
				result = new byte[entrySize];
				resourceVersion = entryVersion;
	
				System.arraycopy(resourceBytes, offset + (count - i) * 10 + entryOffset, result, 0, result.length);
				return result;
			}
			
			s = (DataInputStream)openResourceById(id);
			byte[] result = new byte[resourceSize];
			
			s.readFully(result);
	
			s.close();
			s = null;
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Seeded from the clock at class load; setRandomSeed gives repeatable sequences.
	 */
	static long randomSeed = System.currentTimeMillis();

	public static void setRandomSeed(long seed) {
		randomSeed = seed;
	}

	/**
	 * A linear congruential step; bits 16..31 give 0..65535, which is scaled to 0..maxValue-1.
	 * Bits 32768 with maxValue 10 give 5.
	 */
	public static int nextRandom(int maxValue) {
		randomSeed = (randomSeed * 1091289595 + 2542161) & ~0L;
		return (int) (((randomSeed >> 16) & 65535L) * maxValue / 65536);
	}
		
	public Command okCommand, alternateCommand, cancelCommand;
	
	TextBox nameBox;
	// 1=ok, 2=alt, 3=cancel
	private volatile int dialogResult;

	public GameMidlet() {
	}
	
	public void prepare() {} 
	
	/**
	 * The 12-character limit matches sanitizeName. Calling initFields here also resets the name
	 * and score tables.
	 */
	void buildNameBox() {
		nameBox = new TextBox(getLocalizedString(18), playerName, 12, javax.microedition.lcdui.TextField.ANY);
		
		okCommand = new Command(getLocalizedString(21), Command.OK, 0);
		nameBox.addCommand(okCommand);
		cancelCommand = new Command(getLocalizedString(22), Command.BACK, 0);
		nameBox.addCommand(cancelCommand);
		nameBox.setCommandListener(this);
		
		initFields();
	}
	
	// blocks until the name box is closed by one of its commands
	public boolean promptName(javax.microedition.lcdui.Alert alert) {
		// Must run on a thread other than the one delivering commands, since only commandAction
		// ends the 250 ms polling. Returns true for ok or alternate, false for cancel or
		// interruption.
		dialogResult = 0;
		nameBox.setString(playerName == null ? "" : playerName);

		javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(this);
		if (alert != null) {
			display.setCurrent(alert, nameBox);
		}
		else
			showDisplayable(nameBox);
		try {
			while (dialogResult == 0)
				Thread.sleep(250);
		} catch (Exception e) {
			return false;
		}
		
		return dialogResult < 3;
	}
	
	static int[] groupSizes;
	static String[][] groupScoreNames;
	static int[][] groupScores;
	static int saveState = -1;

	String lastName;

	/**
	 * saveState is 2 here and when a score is not saved, 0 while inserting, and 1 after saveGroups
	 * writes.
	 */
	public void initFields() {
		playerName = "";
		// A fresh store has no name yet: saveGroups writes this empty one.
		lastName = playerName;
		groupNames = new String[5];
		groupValues = new int[5];
		
		groupSizes = new int[] {0, 0, 0};
		groupScoreNames = new String[3][5];
		groupScores = new int[3][5];
		
		count = 0;
		
		saveState = 2;
	}
	
	public String sanitizeName(String s) {
		s = s.replace('\n', ' ');
		if (s.length() > 12) s = s.substring(0, 12);
		return s;
	}

	/**
	 * Per group: a count byte, then that many UTF name and int score pairs; lastName follows. A
	 * read error leaves the tables partly filled.
	 */
	public void loadGroups(DataInputStream in) {
		int i, j;

		try {
			if (in != null) {					
				// read score list, and playerName
				for (j = 0; j < groupSizes.length; j++) {					
					groupSizes[j] = in.readByte();
					for (i = 0; i < groupSizes[j]; ++i) {
						groupScoreNames[j][i] = in.readUTF();
						groupScores[j][i] = in.readInt();
					}
				}
				
				lastName = in.readUTF();
			}
		} catch (Exception e) {}
	}

	public void saveGroups() {
		try {
			ByteArrayOutputStream memStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(memStream);

			for (int j = 0; j < groupSizes.length; j++) {					
				out.writeByte(groupSizes[j]);
				
				for (int i = 0; i < groupSizes[j]; ++i) {
					out.writeUTF(groupScoreNames[j][i]);
					out.writeInt(groupScores[j][i]);
				}
			}
			
			out.writeUTF(lastName);

			saveStateRecord(memStream.toByteArray());
			
			saveState = 1;
		}
		catch (Exception E)
		{
			E.printStackTrace();
		}
	}

	// / <summary>
	// / Submits the score under the last entered name.
	// / </summary>
	// / <param name="value">Last achieved score.</param>
	// / <returns>Dialog return</returns>
	public int submitScore(int value) {
		// A zero score returns 1 without touching the tables; otherwise 3, whether saved or not.
		if (value == 0)
			return 1;
		if (insertScore(GameScreen.gameType, value)) {
			saveGroups();
		}
		return 3;
	}

	// / <summary>
	// / Inserts score into list of 5 highest scores achieved for this
	// / group index.
	// / </summary>
	// / <param name="groupIdx">Group index.</param>
	// / <param name="value">Achieved score.</param>
	// / <returns>If score needs to be saved to disk.</returns>
	public boolean insertScore(int groupIdx, int value) {
		saveState = 0;
		int i = 0;
		while (i < groupSizes[groupIdx] && value <= groupScores[groupIdx][i]) i++;

		if (i == 5) { // score not high enough
			saveState = 2;
			return false;
		}

		// The box is pre-filled with lastName, which changes only when the name is confirmed.
		playerName = lastName;
		
		if (!promptName(null)) {
			saveState = 2;
			return false;
		}
		
		lastName = playerName;
		
		// If the list is short it grows and q is the new last slot; if full, q is 4 and the lowest
		// score drops. In the example, size goes from 3 to 4, 50 moves to slot 3 and 70 goes in at
		// slot 2.
		int q = groupSizes[groupIdx] < 5 ? groupSizes[groupIdx]++ : groupSizes[groupIdx] - 1;
		for (int j = q; j > i; j--) {
			groupScoreNames[groupIdx][j] = groupScoreNames[groupIdx][j-1];
			groupScores[groupIdx][j] = groupScores[groupIdx][j-1];
		}

		groupScoreNames[groupIdx][i] = playerName;
		groupScores[groupIdx][i] = value;
		return true;
	}

	/**
	 * On resume only showNotify is forwarded. If building the screen throws, mainScreen stays null
	 * and the next startApp tries again.
	 */
	public void startApp() {
		if (mainScreen != null) {
			mainScreen.showNotify();
			return;
		}
		
		initialize();

		try { 
			mainScreen = createMainScreen();
		} catch (Exception e) {
			return;
		}
		
		mainScreen.restartGame();
	}

	public GameScreen createMainScreen() throws IOException {
		return new GameScreen(this);
	} 
	
	public void pauseApp() {
		if (mainScreen != null) {
			mainScreen.hideNotify();
		}
		
		notifyPaused();
	}
	
	public void destroyApp(boolean unconditional) {
		mainScreen.stopThread();
		notifyDestroyed();
	}

	/**
	 * A sanitized name under 3 characters shows an alert and leaves dialogResult at 0, so
	 * promptName keeps waiting. Unmatched commands go to handleCommand, an empty hook.
	 */
	public void commandAction(Command cmd, Displayable disp) {
		if (cmd == alternateCommand || cmd == okCommand) {
			playerName = sanitizeName(nameBox.getString());
			if (playerName.length() < 3) {
				showDisplayable(new javax.microedition.lcdui.Alert(this.getLocalizedString(1), this.getLocalizedString(23), null, null));
			} else
				dialogResult = cmd == okCommand ? 2 : 1;
		} else if (cmd == cancelCommand) {
			dialogResult = 3;
		} else if (cmd == exitCommand) {
			try {
				destroyApp(true); 
				notifyDestroyed();
			} catch (Exception e) {}
		} else handleCommand(cmd, disp);
	}

	public void handleCommand(Command cmd, Displayable disp) {
	}

	GameScreen mainScreen;
	
	/**
	 * Does nothing until the main screen exists.
	 */
	public void showDisplayable(javax.microedition.lcdui.Displayable s) {
		if (mainScreen != null)
			mainScreen.showScreen(s);
	}
}
