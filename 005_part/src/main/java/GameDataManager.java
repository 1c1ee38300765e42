import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the high-score table and the sound setting in the record store "GoomAttack": records 1
 * to 10 are the ranks (a name and a score each), record 11 the sound setting (1 on, 0 off). A new
 * store starts with "***" and 0 on every rank and sound on.
 */
class GameDataManager
{
	/** The entry saveRecords writes: rank number (1-based), nameStr and Score. */
	static String nameStr="";
	static String nameval="";
	static int number=0;
	static int Score=0;

	GameDataManager object;
	GameCanvas canvas;

	GameDataManager(GameCanvas canvas)
	{
		this.canvas=canvas;
		object=this;
	}

	static RecordStore open() throws Exception
	{
		RecordStore rs=RecordStore.openRecordStore("GoomAttack",true);
		if(rs.getNumRecords()==0)
		{
			byte[] b=entry("***",0);
			for(int i=0;i<10;i++)
				rs.addRecord(b,0,b.length);
			rs.addRecord(new byte[]{1},0,1);
		}
		return rs;
	}

	static byte[] entry(String name,int score) throws Exception
	{
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		DataOutputStream out=new DataOutputStream(bytes);
		out.writeUTF(name);
		out.writeInt(score);
		return bytes.toByteArray();
	}

	/** Fills the canvas's table, rnames and rscores, from the store. */
	void getRecords()
	{
		try
		{
			RecordStore rs=open();
			for(int i=0;i<10;i++)
			{
				DataInputStream in=new DataInputStream(new ByteArrayInputStream(rs.getRecord(i+1)));
				GameCanvas.rnames[i]=in.readUTF();
				canvas.rscores[i]=in.readInt();
			}
			rs.closeRecordStore();
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
	}

	static void saveRecords()
	{
		try
		{
			RecordStore rs=open();
			byte[] b=entry(nameStr,Score);
			rs.setRecord(number,b,0,b.length);
			rs.closeRecordStore();
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
	}

	void getSettings()
	{
		try
		{
			RecordStore rs=open();
			canvas.sndEnable=rs.getRecord(11)[0]==1;
			rs.closeRecordStore();
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
	}

	void saveSettings(int sound)
	{
		try
		{
			RecordStore rs=open();
			rs.setRecord(11,new byte[]{(byte)sound},0,1);
			rs.closeRecordStore();
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
	}
}
