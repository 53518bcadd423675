package unnamed;

/**
 * The message-script player. One script runs at a time, started by
 * play(id) from anywhere; the screen's player steps it by time and hands each message to its owner's
 * handleMessage(type, player), which reads the message's fields with readByte/readShort/readInt.
 *
 * Scripts: resource 180 (tools/make_anims.py), big-endian: u8 count; count x { u8 script id; u16 length;
 * length bytes of messages }. A message is u8 type, u8 size, then `size` bytes of fields:
 *   0 end of the script (size 0)
 *   1 wait: s32 ms before the next message
 *   2 lock keys (menus): s8 1 = locked, 0 = free
 *   3 text bar: s16 text id, s8 speaker (sliderPos), s8 unused, s8 side (sliderStage), s8 kind 0-4, s32 ms
 *   4 slider state: s8 slider index (set to 5, sliding out)
 * Types 2-4 go to the owner; an owner that does not know a type skips it (the size does).
 */
final class Effects {

	static final int RESOURCE = 180;

	private static byte[] data;
	// offset of each script's first message by script id, -1 none
	private static int[] scripts;
	// read position in data, -1 when no script runs
	private static int cursor = -1;
	// ms before the next message
	private static int wait;
	// counts play/reset calls, so a message handler that starts another script is noticed
	private static int generation;

	private final GameScreen3 race;
	private final GameScreen2 menu;

	Effects(GameScreen3 race, GameScreen2 menu) {
		this.race = race;
		this.menu = menu;
		load();
	}

	private static void load() {
		// Scripts are static and shared by every player, so the resource is parsed only once.
		if (scripts != null) {
			return;
		}
		byte[] bytes = Archive.loadResource(RESOURCE);
		int[] table = new int[256];
		for (int i = 0; i < 256; i++) {
			table[i] = -1;
		}
		if (bytes != null && bytes.length > 0) {
			int count = bytes[0] & 0xFF;
			int at = 1;
			// Stops at the first header that does not fit; a script whose length runs past the end
			// is still registered.
			for (int i = 0; i < count && at + 3 <= bytes.length; i++) {
				int id = bytes[at] & 0xFF;
				int length = (bytes[at + 1] & 0xFF) << 8 | bytes[at + 2] & 0xFF;
				// If an id appears twice, the later script replaces the earlier one.
				table[id] = at + 3;
				at += 3 + length;
			}
		}
		data = bytes;
		scripts = table;
	}

	// Starts script `id` in place of the one running; ids without a script (or -1) do nothing
	static void play(int id) {
		// Loads on demand, so play works before any player has been constructed.
		load();
		if (id < 0 || id >= scripts.length || scripts[id] < 0) {
			return;
		}
		cursor = scripts[id];
		wait = 0;
		generation++;
	}

	// Stops the running script
	static void reset() {
		cursor = -1;
		wait = 0;
		generation++;
	}

	/**
	 * Steps the running script by dt ms: every message that is due is handled, up to the next wait.
	 * Owner messages go to `owner` if it is a race screen, else to the screen this player belongs to.
	 */
	void update(int dt, Object owner) {
		if (cursor < 0) {
			return;
		}
		wait -= dt;
		// Handles every message that is due in this step. Lateness carries into the next wait:
		// with 20 ms left and dt 50, wait is -30, and a following 100 ms wait leaves 70.
		while (cursor >= 0 && wait <= 0) {
			if (cursor + 2 > data.length) {
				cursor = -1;
				return;
			}
			int type = data[cursor] & 0xFF;
			// The next message's position comes from the size byte, so a handler that reads fewer
			// fields, or none for an unknown type, still lands on the next message.
			int next = cursor + 2 + (data[cursor + 1] & 0xFF);
			int started = generation;
			// Skips the type and size bytes, so the readers start at the first field.
			cursor += 2;
			switch (type) {
				case 0:
					cursor = -1;
					wait = 0;
					return;
				case 1:
					wait += readInt();
					break;
				default:
					// Owner messages go to a race screen passed in first, then this player's race
					// screen, then its menu screen; if none is set, the message is skipped.
					if (owner instanceof GameScreen3) {
						((GameScreen3) owner).handleMessage(type, this);
					} else if (race != null) {
						race.handleMessage(type, this);
					} else if (menu != null) {
						menu.handleMessage(type, this);
					}
					break;
			}
			// A play or reset inside the handler has already moved cursor to the new script (or
			// -1). Jumping to next would overwrite that.
			if (generation != started) {
				// the handler started or stopped a script: carry on with that one
				continue;
			}
			cursor = next;
		}
		// Wait is only negative here once the script has stopped, so lateness never carries into a
		// later script.
		if (wait < 0) {
			wait = 0;
		}
	}

	// Field readers for the message being handled
	static int readByte() {
		// Sign-extends, so fields come back as s8 (-128 to 127).
		return data[cursor++];
	}

	static int readShort() {
		// The short cast sign-extends the field to s16.
		int value = (short) ((data[cursor] & 0xFF) << 8 | data[cursor + 1] & 0xFF);
		cursor += 2;
		return value;
	}

	static int readInt() {
		int value = (data[cursor] & 0xFF) << 24 | (data[cursor + 1] & 0xFF) << 16 | (data[cursor + 2] & 0xFF) << 8
				| data[cursor + 3] & 0xFF;
		cursor += 4;
		return value;
	}
}
