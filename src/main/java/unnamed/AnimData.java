package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The animation table (resource 17, written by tools/make_anims.py), loaded once at start-up.
 * Format (big-endian): u16 count; count x { u16 animation id; u16 image set (Sound image bank id);
 * s8 dx, s8 dy (offset from the sprite's draw position); u8 n; n x { u8 image frame, u8 ticks } }.
 * A frame is shown for `ticks` steps of the rate the sprite plays at (Sprite.setAnimation fps).
 */
final class AnimData {

	// per animation id: image set (-1 = no such animation), offset, frames and their ticks
	static int[] images = new int[0];
	static int[] offsetX = new int[0];
	static int[] offsetY = new int[0];
	static byte[][] frames = new byte[0][];
	static byte[][] ticks = new byte[0][];

	private AnimData() {
	}

	static void load(DataInputStream in) {
		try {
			int n = in.readUnsignedShort();
			int[] ids = new int[n];
			int[] sets = new int[n];
			int[] dxs = new int[n];
			int[] dys = new int[n];
			byte[][] seq = new byte[n][];
			byte[][] hold = new byte[n][];
			// With an empty table max stays -1, every table gets length 0 and has() is false for
			// every id.
			int max = -1;
			for (int i = 0; i < n; i++) {
				ids[i] = in.readUnsignedShort();
				sets[i] = in.readUnsignedShort();
				// dx and dy are signed bytes, so offsets run from -128 to 127.
				dxs[i] = in.readByte();
				dys[i] = in.readByte();
				int k = in.readUnsignedByte();
				seq[i] = new byte[k];
				hold[i] = new byte[k];
				for (int j = 0; j < k; j++) {
					seq[i][j] = in.readByte();
					hold[i][j] = in.readByte();
				}
				if (ids[i] > max) {
					max = ids[i];
				}
			}
			// The tables are indexed by animation id, so they span 0 .. highest id; ids missing
			// from the file keep image set -1.
			images = new int[max + 1];
			offsetX = new int[max + 1];
			offsetY = new int[max + 1];
			frames = new byte[max + 1][];
			ticks = new byte[max + 1][];
			for (int i = 0; i <= max; i++) {
				images[i] = -1;
			}
			// The new tables are only built after the whole file is read, so a short file leaves
			// the previous tables in place; with a duplicate id the later entry wins.
			for (int i = 0; i < n; i++) {
				int id = ids[i];
				images[id] = sets[i];
				offsetX[id] = dxs[i];
				offsetY[id] = dys[i];
				frames[id] = seq[i];
				ticks[id] = hold[i];
			}
			in.close();
		} catch (IOException e) {
			// a short table keeps the animations read so far out: Sprite then draws nothing for them
		} catch (NullPointerException e) {
			// no resource 17 (null stream): no animations
		}
	}

	// Whether an animation with frames exists
	static boolean has(int id) {
		// images[id] is tested before frames[id] because frames[id] is null for an id that is not
		// in the table.
		return id >= 0 && id < images.length && images[id] >= 0 && frames[id].length > 0;
	}
}
