import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Player 0 plays codes below 3 and player 1 plays the rest. Each queue entry is {sound,
 * important}, and -1 marks an empty slot.
 */
public final class SoundManager implements Runnable {
	// This class is responsible for playing music and sound-effects
	// It manages a list of sounds to play and tries to the play the sounds in that order
	
	private static Player[] players; //player list
	private byte[] lastSound = new byte[2]; //keep track of the last sound loaded by each player
	private byte[][] queue; //queue of sounds awaiting playing
	private byte queueSize; //number of sounds in queue
	/**
	 * Row 0 is used for codes below 11 and row 1 for the rest. The column is game.volume, so
	 * volume must be 0..3.
	 */
	private byte[][] volumes = new byte[2][4]; //array of volumes for every sound by volume level
	
	private static MissionCanvas game; //game instance
	private static MissionsGame otherGame; //the other version's game instance, read for its volume
	
	public SoundManager(MissionsGame g) {
		this((MissionCanvas) null);
		otherGame = g;
	}
	
	public SoundManager(MissionCanvas g) {
		//setup fields
		game = g;
		queue = new byte[3][2];
		queue[0][0] = -1;
		queue[1][0] = -1;
		queue[2][0] = -1;
		lastSound[0] = -1;
		lastSound[1] = -1;
		players = new Player[2];
		
		//the sound-effects volumes set up - for music and sound effects separately
		volumes[0][0] = 0;
		volumes[0][1] = 15;
		volumes[0][2] = 30;
		volumes[0][3] = 65;
		volumes[1][0] = 0;
		volumes[1][1] = 40;
		volumes[1][2] = 60;
		volumes[1][3] = 100;
	}
	
	/**
	 * Each call handles at most the head entry. An entry that cannot play yet stays at the head
	 * and is retried on the next call.
	 */
	public final void run() {
		// Thread method, invoked to launch sounds when ready
		try {
			if (removeRequested == true) {
				removeAllAssault();
				return;
			}
			if (queue[0][0] != -1) {
				// Codes of 50 and above only load a sound. For example, 53 realizes sound 3 on
				// player 1 without starting it.
				if (queue[0][0] < 50) { //play the sound
					if (tryPlaySound(queue[0][0], queue[0][1]) == true) {
						dequeueSound();
					}
				}
				else { //prepare the sound
					if (prepareSound(queue[0][0]) == true) {
						dequeueSound();
					}
				}
			}
			
		} catch (Exception e) {
			String trace = "gamesound run: " + e;
		}
	}
	
	public final void addSound(byte sound, byte important) {
		// Add a sound to the playing queue
		// sounds marked with important != 0 interrupt sounds already playing, other sounds wait; when the queue is full the last entry is overwritten
		
		try {
			// Volume 0 queues nothing, matching its zero volumes.
			if ((game != null ? game.volume : otherGame.volume) == 0) {
				return;
			}
			// queueSize never passes 2, so slot 2 is the one overwritten when full.
			queue[queueSize][0] = sound;
			queue[queueSize][1] = important;
			if (queueSize < 2) {
				queueSize++;
			}
		} catch (Exception e) {
			String trace = "addSound: " + e;
		}
	}
	
	private void dequeueSound() {
		// Remove the first sound from the queue
		
		//shift all elements 1 index down, reusing the removed entry as the last one
		try {
			// The head array is recycled as the empty tail, so no array is allocated.
			byte[] removed = queue[0];
			queue[0] = queue[1];
			queue[1] = queue[2];
			queue[2] = removed;
			queue[2][0] = -1;
			queue[2][1] = 0;
			queueSize--;
			if (queueSize < 0) {
				queueSize = 0;
			}
		} catch (Exception e) {
			String trace = "addSound: " + e;
		}
	}
	
	/**
	 * run checks this before anything else, so a pending clean-up replaces playback for that call.
	 */
	private boolean removeRequested;
	public final void requestClear() {
		// Request a queue clean-up
		removeRequested = true;
	}
	
	private void removeAllAssault() {
		// Clean-up the queue (delete all of the assault sounds)
		try {
			//remove all sounds of type assault (2) from queue
			for (int i = 0; i < 3; i++) {
				if (queue[i][0] == 2) {
					queue[i][0] = -1;
					queueSize--;
					byte[] removed = queue[i];
					for (int i2 = i; i2 < 2; i2++) {
						queue[i2] = queue[i2 + 1];
					}
					queue[2] = removed;
					queue[2][0] = -1;
					i--; //the next entry moved into this slot
				}
			}
			if (queueSize < 0) {
				queueSize = 0;
			}
			
		} catch (Exception e) {
			String trace = "removeAllAssault: " + e;
		}
		removeRequested = false;
	}
	
	public final void queueAssault() {
		// Queue an assault sound
		if (players[0] == null || players[0].getState() == Player.STARTED) {
			return;
		}
		addSound((byte) 2, (byte) 0);
	}
	
	private boolean tryPlaySound(byte sound, byte important) {
		// Try to play a sound; unimportant sounds are not played while another sound is playing
		
		int player = 0;
		if (sound < 3) {
			player = 0;
		} else {
			player = 1;	
		}
		try {
			if (important == 0) {
				if ((players[0] != null && players[0].getState() == Player.STARTED) || (players[1] != null && players[1].getState() == Player.STARTED)) {
					return false;
				}
			}
			// Both players are stopped whichever one is used, so only one sound plays at a time.
			if (players[0] != null && players[0].getState() == Player.STARTED) { //Stop player 0
				players[0].stop();
			}
			while (players[0] != null && players[0].getState() == Player.STARTED) {
				Thread.sleep(1);
			}
			if (players[1] != null && players[1].getState() == Player.STARTED) { //Stop player 1 
				players[1].stop();
			}
			while (players[1] != null && players[1].getState() == Player.STARTED) {
				Thread.sleep(1);
			}
			// Repeating the last sound on this player keeps the realized player instead of
			// reloading it. Codes up to 11 load /res/<n>.amr and higher codes load /res/<n>.mid.
			if (sound != lastSound[player]) { //if required, prepare the sound to play
				if (players[player] != null) {
					players[player].close();
					players[player] = null;
				}
				
				if (sound <= 11) {
					players[player] = Manager.createPlayer(getClass().getResourceAsStream("/res/" + sound + ".amr"), "audio/amr");
				} else {
					players[player] = Manager.createPlayer(getClass().getResourceAsStream("/res/" + sound + ".mid"), "audio/midi");
				}
				players[player].realize();
				while (players[player] != null && players[player].getState() != Player.REALIZED) {
					Thread.sleep(1);
				}
			}
			
			//set volume
			VolumeControl control = (VolumeControl) players[player].getControl("VolumeControl");
			if (sound < 11)
				control.setLevel(volumes[0][game != null ? game.volume : otherGame.volume]);
			else
				control.setLevel(volumes[1][game != null ? game.volume : otherGame.volume]);
			
			//start playing the sound
			players[player].prefetch();
			// Media time is in microseconds, so playback starts 20 microseconds in.
			players[player].setMediaTime(20);
			players[player].start();
			lastSound[player] = sound;
			return true;
		} catch (Exception e) {
			String trace = "tryPlaySound: " + e;
		}
		return false;
	}
	
	private boolean prepareSound(byte sound) {
		// Prepare a sound to play quickly later
		try {
			// Removing the 50 offset lets lastSound hold the plain code, so a later play reuses
			// this player.
			sound -= 50;
			int player = 0;
			if (sound < 3) {
				player = 0;
			} else {
				player = 1;	
			}
			
			if (players[player] != null && players[player].getState() == Player.STARTED) {
				return false;
			}
			
			if (sound != lastSound[player]) { //if required, prepare the sound
				if (players[player] != null) {
					players[player].close();
					players[player] = null;
				}
	
				if (sound <= 11) {
					players[player] = Manager.createPlayer(getClass().getResourceAsStream("/res/" + sound + ".amr"), "audio/amr");
				} else {
					players[player] = Manager.createPlayer(getClass().getResourceAsStream("/res/" + sound + ".mid"), "audio/midi");
				}
				players[player].realize();
				lastSound[player] = sound;
			}
			
			return true;
		} catch (Exception e) {
			String trace = "prepareSound: " + e;
		}
		return false;
	}
	
	public final void reset() {
		// Stop playing all sounds and clear the queue
		for (int i = 0; i < 2; i++) {
			if (players[i] != null) {
				if (players[i].getState() == Player.STARTED) {
					try {
						players[i].stop();
					} catch (Exception e) {}
				}
				players[i].close();
			}
			players[i] = null;
			lastSound[i] = -1;
		}
		
		queue[0][0] = -1;
		queue[1][0] = -1;
		queue[2][0] = -1;
		queue[0][1] = 0;
		queue[1][1] = 0;
		queue[2][1] = 0;
		queueSize = 0;
	}
}
