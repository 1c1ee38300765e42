import com.nokia.mid.sound.Sound;

public class Nsound  {

	Sound sound;
	boolean enabled = true;
	private static final byte[] BASE_EXPLODE_SOUND_BYTES = { 2,74,58,89,65,-67,-83,-107,-55,-92,12,2,10,-119,83,84,73,-118,4,0,82,48,1,72,0 }; 
	
	public Nsound() {
		sound = new Sound(BASE_EXPLODE_SOUND_BYTES, Sound.FORMAT_TONE);
		sound.init(BASE_EXPLODE_SOUND_BYTES, Sound.FORMAT_TONE);
	}


	/**
	 * Every value of id plays the one tone. A call made while it is still playing is dropped, not
	 * restarted.
	 */
	public void start(int id) {

		switch (id) {
		case 0:
		default:
			// state 1: sound is stopped, so it may be played again
			if (sound.getState() == 1 && enabled) sound.play(1);
			break;
		}
	}
}
