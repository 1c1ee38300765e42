import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's tunes through MMAPI, one at a time. Each tune is a short tone sequence, pairs
 * of a MIDI note number and a length in ticks of 5 ms, handed to the player as a one-track MIDI
 * file.
 */
class SoundPlayer
{
	static final byte[] BG={72,40,76,40,79,40,84,80,79,40,76,40,72,80,74,40,77,40,81,40,86,80};
	static final byte[] HALL={67,30,72,30,76,30,79,60,76,30,79,100};
	static final byte[] HISCORE={72,30,72,30,79,60,84,100};
	static final byte[] BRICK={84,12,88,12};
	static final byte[] ATTACH={60,15,67,25};
	static final byte[] DEAD={76,15,69,15,62,30};

	Player player;
	byte[] tune;

	SoundPlayer(GoomAttack midlet)
	{
	}

	/** Starts the title tune unless it is still playing. */
	void playBg()
	{
		if(tune==BG&&player!=null&&player.getState()==Player.STARTED)
			return;
		stopSounds();
		play(BG);
	}

	void playHall()
	{
		play(HALL);
	}

	void playHiscore()
	{
		play(HISCORE);
	}

	void playBrick()
	{
		play(BRICK);
	}

	void playAttach()
	{
		play(ATTACH);
	}

	void playDead()
	{
		play(DEAD);
	}

	void stopSounds()
	{
		if(player!=null)
			player.close();
		player=null;
		tune=null;
	}

	void play(byte[] notes)
	{
		// Format 0, one track, 100 ticks a quarter note at the default 120 a minute.
		int n=notes.length/2;
		int len=3+n*8+4;
		byte[] midi=new byte[22+len];
		byte[] head={'M','T','h','d',0,0,0,6,0,0,0,1,0,100,'M','T','r','k',0,0,(byte)(len>>8),(byte)len,0,(byte)0xC0,80};
		System.arraycopy(head,0,midi,0,head.length);
		int p=head.length;
		for(int i=0;i<n;i++)
		{
			midi[p++]=0;
			midi[p++]=(byte)0x90;
			midi[p++]=notes[i*2];
			midi[p++]=100;
			midi[p++]=notes[i*2+1];
			midi[p++]=(byte)0x80;
			midi[p++]=notes[i*2];
			midi[p++]=0;
		}
		midi[p++]=0;
		midi[p++]=(byte)0xFF;
		midi[p++]=0x2F;
		midi[p]=0;
		try
		{
			player=Manager.createPlayer(new ByteArrayInputStream(midi),"audio/midi");
			player.start();
			tune=notes;
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
	}
}
