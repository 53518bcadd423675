package unnamed;

import javax.microedition.media.Manager;

/**
 * Tone generator over Manager.playTone (notes are MIDI note numbers, 60 = middle C; volume 0-100).
 * Sequences play one note after another on a thread of their own. Without an audio device the
 * tones are skipped.
 */
public final class Synth implements Runnable {

	private static final int DEFAULT_LENGTH = 200;
	private static final int SHORT_LENGTH = 60;
	private static final int RANGE_STEP = 40;

	// Notes waiting to be played by run(): note, length, volume triples
	private volatile int[] queue;
	private Thread player;

	// Plays note + transpose for duration ms (0 = 200 ms)
	public final void play(int note, int duration, int volume, int transpose) {
		tone(note + transpose, duration > 0 ? duration : DEFAULT_LENGTH, volume);
	}

	// A short blip of note + transpose
	public final void playShort(int note, int transpose, int volume) {
		tone(note + transpose, SHORT_LENGTH, volume);
	}

	// A sweep from note first to note last, a semitone every 40 ms
	public final void playRange(int first, int last, int volume) {
		int step = last >= first ? 1 : -1;
		// Both ends are played: 60 to 64 is 5 notes, 200 ms in all; 64 to 60 runs downwards.
		int count = (last - first) * step + 1;
		int[] notes = new int[count * 3];
		for (int i = 0; i < count; i++) {
			notes[i * 3] = first + i * step;
			notes[i * 3 + 1] = RANGE_STEP;
			notes[i * 3 + 2] = volume;
		}
		start(notes);
	}

	// Plays pairs {note, duration ms} one after another at full volume
	public final void playSequence(int[] pairs) {
		// An odd value at the end of pairs is dropped.
		int count = pairs.length / 2;
		int[] notes = new int[count * 3];
		for (int i = 0; i < count; i++) {
			notes[i * 3] = pairs[i * 2];
			notes[i * 3 + 1] = pairs[i * 2 + 1] > 0 ? pairs[i * 2 + 1] : DEFAULT_LENGTH;
			notes[i * 3 + 2] = 100;
		}
		start(notes);
	}

	// Replaces the waiting notes and starts the player thread if none runs
	private synchronized void start(int[] notes) {
		queue = notes;
		if (player == null) {
			player = new Thread(this);
			player.start();
		}
	}

	/**
	 * Clearing player under the same lock as start() means a sequence queued now is either taken
	 * by this thread or starts a new one.
	 */
	private synchronized int[] take() {
		int[] notes = queue;
		queue = null;
		if (notes == null) {
			player = null;
		}
		return notes;
	}

	public final void run() {
		int[] notes;
		while ((notes = take()) != null) {
			// The loop ends as soon as a new queue arrives; the outer loop then takes it.
			for (int i = 0; i + 2 < notes.length && queue == null; i += 3) {
				tone(notes[i], notes[i + 1], notes[i + 2]);
				try {
					// Sleeping the note's length spaces the notes one after another.
					Thread.sleep(notes[i + 1]);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private static void tone(int note, int duration, int volume) {
		// Notes are clamped to 0-127, the MIDI note range.
		if (note < 0) {
			note = 0;
		} else if (note > 127) {
			note = 127;
		}
		try {
			Manager.playTone(note, duration, volume);
		} catch (Throwable e) {
			// no audio device: the tone is skipped
			return;
		}
	}
}
