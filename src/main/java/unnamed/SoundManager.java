package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sounds and music through javax.microedition.media: sound n is the resource KeyMap.soundIds[n]
 * (MIDI or WAV, told apart by their first bytes), one Player each, kept once loaded. Channel 0 is
 * music, channel 1 effects; a new sound on a channel stops the one playing there. A machine
 * without audio plays nothing: a sound whose player cannot be made is marked and skipped.
 */
public final class SoundManager {

	private static SoundManager instance;

	private Archive archive;
	private boolean enabled;
	private int channel;
	int loopCount;
	private Player[] players;
	private boolean[] failed;
	// The sound playing on each channel, -1 none
	int[] playing;

	private SoundManager() {
		loopCount = 1;
		players = new Player[KeyMap.soundIds.length];
		failed = new boolean[KeyMap.soundIds.length];
		playing = new int[] { -1, -1 };
	}

	public static SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	// Off stops everything and keeps play() silent until switched on again
	public final void setEnabled(boolean on) {
		enabled = on;
		if (!on) {
			stopAll();
		}
	}

	// The channel the next play() uses: 0 music, 1 effects
	public final void setChannel(int n) {
		if (n >= 0 && n < playing.length) {
			channel = n;
		}
	}

	public final void setArchive(Archive source) {
		archive = source;
	}

	// Loop count of the next play(): 1 once, -1 until stopped
	public final void setLoopCount(int count) {
		loopCount = count;
	}

	// Makes and prefetches the player of sound n
	public final void load(int n) {
		// Returns at once for an index out of range, a player already made, a sound that failed
		// before, a negative resource id or no archive; a failed sound is never tried again.
		if (n < 0 || n >= players.length || players[n] != null || failed[n] || KeyMap.soundIds[n] < 0
				|| archive == null) {
			return;
		}
		byte[] data = archive.getResource(KeyMap.soundIds[n]);
		if (data == null || data.length < 4) {
			failed[n] = true;
			return;
		}
		// Data opening with "MThd" is a standard MIDI file; anything else is handed over as WAV.
		String type = data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd' ? "audio/midi" : "audio/x-wav";
		try {
			Player player = Manager.createPlayer(new ByteArrayInputStream(data), type);
			if (player == null) {
				failed[n] = true;
				return;
			}
			// Realizing and prefetching here takes that cost out of play().
			player.realize();
			player.prefetch();
			players[n] = player;
		} catch (Throwable e) {
			failed[n] = true;
		}
	}

	// Plays sound n on the current channel with the current loop count
	public final void play(int n) {
		if (!enabled || n < 0 || n >= players.length) {
			return;
		}
		load(n);
		Player player = players[n];
		// stop() clears the previous sound's slot on every channel that holds it, not only this
		// one.
		int previous = playing[channel];
		if (previous >= 0) {
			stop(previous);
		}
		// kept even without a player (no audio device), so the game's sound state stays the same
		playing[channel] = n;
		if (player == null) {
			return;
		}
		try {
			// A player already started is stopped before rewinding, so playing a sound that plays
			// now starts it over from the beginning.
			if (player.getState() == Player.STARTED) {
				player.stop();
			}
			player.setMediaTime(0);
			player.setLoopCount(loopCount);
			player.start();
			playing[channel] = n;
		} catch (Throwable e) {
			// A start that fails leaves the channel empty.
			playing[channel] = -1;
		}
	}

	// Stops sound n if it plays
	public final void stop(int n) {
		if (n < 0 || n >= players.length) {
			return;
		}
		for (int c = 0; c < playing.length; c++) {
			if (playing[c] == n) {
				playing[c] = -1;
			}
		}
		Player player = players[n];
		if (player != null) {
			try {
				if (player.getState() == Player.STARTED) {
					player.stop();
				}
			} catch (Throwable e) {
				// A player that throws on stop is marked failed but stays in players.
				failed[n] = true;
			}
		}
	}

	public final void stopAll() {
		for (int n = 0; n < players.length; n++) {
			stop(n);
		}
	}

	// The vibration pulse (collisions, cheats, switching vibration on)
	public final void playFeedback() {
		if (ResourceLoader.app != null) {
			// A pulse of 200 ms; nothing happens before ResourceLoader.app is set.
			Display.getDisplay(ResourceLoader.app).vibrate(200);
		}
	}
}
