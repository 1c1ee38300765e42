// A plain stand-in for com.nokia.mid.sound.Sound, a phone's sound API that no registry serves.
// It takes the tone it is given and plays nothing; it is always stopped, so it may always play.
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_TONE = 1;

	public Sound(byte[] data, int type) {
	}

	public void init(byte[] data, int type) {
	}

	/** 1: stopped. */
	public int getState() {
		return 1;
	}

	public void play(int loops) {
	}
}
