package unnamed;

/**
 * Sound table: soundIds[n] is the Archive resource of sound n (-1 none), played through SoundManager.
 * 0 menu music (looped on channel 0), 1 select, 2 back, 3 cursor move (effects, channel 1).
 * The resources are written by tools/make_assets.py (MIDI music, WAV effects).
 */
public interface KeyMap {

	/**
	 * The index is the sound number; order and length fix which sound n plays.
	 */
	public static final int[] soundIds = { 321, 322, 323, 324 };
}
