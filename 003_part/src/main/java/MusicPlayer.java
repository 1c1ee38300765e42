/*
 * Keeps one MIDI Player per track, read in order from Game.readData, and plays one at a time by
 * index, with current holding the index of the track that play last started. Switching to another
 * index runs on a new thread, which deallocates the old player, prefetches the new one, sets its
 * loop count and starts it. Replaying the current index restarts it on the calling thread.
 * Exceptions are ignored throughout.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer {
	
	private static Player[] players;
	private static int current = -1, spareIndex = -1, loopCount = 1;

	/**
	 * Each track is realized; it is prefetched here only when total is at most 1. A failure ends
	 * the loop, leaving the remaining entries null.
	 */
	public static void createPlayers(int total) {
		players = new Player[total];
		int i=0;
		try {
			for(; i < total; i++) {
				final ByteArrayInputStream bais = new ByteArrayInputStream(Game.readData(false));
				players[i] = Manager.createPlayer(bais, "audio/midi");
				players[i].realize();
				if(1 >= total)
					players[i].prefetch();
				bais.close();
			}
		}catch(Exception e) {
			
		}
	}
	
	/**
	 * Hands the requested track to the thread; a later play call before the thread runs overwrites
	 * them.
	 */
	public static int nextIndex, nextLoopCount;
	
	public static void play(final int index, final int loops) {
		stopCurrent();
		try {
			if(current != index) {
				nextIndex = index;
				nextLoopCount = loops;
				new Thread() {
					@Override
					public void run() {
		
						try {
							if(MusicPlayer.getCurrent() >= 0) {
								players[MusicPlayer.getCurrent()].deallocate();
							}
							players[nextIndex].prefetch();
							// loopCount mirrors the last value set, so the second set runs only
							// when the request differs from 1.
							players[nextIndex].setLoopCount(1);
							setLoopCount(1);
							if(getLoopCount() != nextLoopCount) {
								players[nextIndex].setLoopCount(nextLoopCount);
								setLoopCount(nextLoopCount);
							}

							players[nextIndex].start();
							current = nextIndex;
						}catch(Exception e) {
						}
					}
				}.start();
			}else {
				int state = players[index].getState();
				// A REALIZED player had its resources released, so every player is deallocated and
				// this one realized again before starting.
				if(state == Player.REALIZED) {
					int len = players.length;
					while(--len >= 0)
						players[len].deallocate();
					players[index].realize();
				}
				
				if(state != Player.STARTED)
					players[index].setLoopCount(loops);
				players[index].start();
			}
		}catch(Exception e) {

		}
	}
	
	public static void stopCurrent() {
		if(current >= 0 && players[current].getState() == Player.STARTED) {
			try {
				players[current].stop();
			}catch(Exception e) {}
		}
	}

	public static int getCurrent() {
		return current;
	}

	public static Player[] getPlayers() {
		return players;
	}

	public static int setLoopCount(int count) {
		MusicPlayer.loopCount = count;
		return count;
	}

	public static int getLoopCount() {
		return loopCount;
	}

	public static int setCurrent(int index) {
		MusicPlayer.current = index;
		return index;
	}

}
