package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The image bank and palette: numbered
 * image sets, each a PNG strip cut into frames, drawn plain or scaled/flipped; the colour palette.
 *
 * Resources (written by tools/make_assets.py, big-endian):
 *   image set N (resource N): s16 frameCount; frameCount x { s16 x, y, w, h (the frame's rectangle
 *       in the PNG); s16 ox, oy (the frame is drawn with its top-left at (x + ox, y + oy)); u8 p;
 *       p x { s16 px, py } (attachment points, relative to the draw position) }; then the PNG bytes.
 *   300 palette: u8 count; count x { u8 r, g, b }.
 *   320 common sets: u8 count; count x s16 set id (loaded by loadCommon: the sets no preload mask covers).
 */
public final class Sound {

	private static final int PALETTE_ID = 300;
	private static final int COMMON_ID = 320;
	/**
	 * Set ids outside 0 .. 255 are ignored by load, unload and the draws.
	 */
	private static final int MAX_SETS = 256;
	// Largest scaled frame side drawn (larger means a broken scale)
	private static final int MAX_SCALED = 1024;

	private static Archive archive;
	private static int[] palette = new int[0];

	// Per set id: the strip, its frames (6 shorts each: x, y, w, h, ox, oy), the points per frame
	private static Image[] images = new Image[MAX_SETS];
	private static short[][] frames = new short[MAX_SETS][];
	private static short[][][] points = new short[MAX_SETS][][];
	// ARGB pixels of frames already drawn scaled, per set and frame
	private static int[][][] pixels = new int[MAX_SETS][][];
	/**
	 * A scratch buffer for scaled pixels. It grows as needed and never shrinks.
	 */
	private static int[] scaled = new int[1024];

	// Empties the bank and keeps the archive the sets come from
	public static void init(Archive source) {
		archive = source;
		// Drops every loaded set; the palette is kept.
		images = new Image[MAX_SETS];
		frames = new short[MAX_SETS][];
		points = new short[MAX_SETS][][];
		pixels = new int[MAX_SETS][][];
	}

	// Reads the palette (resource 300)
	public static void loadPalette(Archive source) {
		byte[] data = source.getResource(PALETTE_ID);
		if (data == null || data.length == 0) {
			palette = new int[0];
			return;
		}
		int count = data[0] & 0xFF;
		// A short resource is cut to the whole triples present. For example, a count of 5 with 10
		// bytes gives 3.
		if (1 + count * 3 > data.length) {
			count = (data.length - 1) / 3;
		}
		int[] colours = new int[count];
		for (int i = 0; i < count; i++) {
			int p = 1 + i * 3;
			colours[i] = (data[p] & 0xFF) << 16 | (data[p + 1] & 0xFF) << 8 | data[p + 2] & 0xFF;
		}
		palette = colours;
	}

	// Loads the sets listed in resource 320, collecting garbage between tries when memory is short
	public static void loadCommon(Archive source) {
		byte[] data = source.getResource(COMMON_ID);
		if (data == null || data.length == 0) {
			return;
		}
		int count = data[0] & 0xFF;
		// Stops at an entry whose two bytes are not both present. A negative id is skipped by
		// load.
		for (int i = 0; i < count && 2 + i * 2 < data.length; i++) {
			int id = (short) ((data[1 + i * 2] & 0xFF) << 8 | data[2 + i * 2] & 0xFF);
			// At most three loads. Garbage is collected after each failure.
			for (int tries = 3; tries > 0 && !load(source, id); tries--) {
				System.gc();
			}
		}
	}

	/*
	 * Loads set id unless it is loaded. False only when memory ran out (the caller collects garbage
	 * and tries again); a set the jar lacks counts as done and draws nothing.
	 */
	public static boolean load(Archive source, int id) {
		if (id < 0 || id >= MAX_SETS) {
			return true;
		}
		if (images[id] != null) {
			return true;
		}
		// A null source uses the archive given to init.
		if (source == null) {
			source = archive;
		}
		byte[] data = source.getResource(id);
		if (data == null) {
			return true;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int count = in.readShort();
			short[] rects = new short[count * 6];
			short[][] framePoints = new short[count][];
			int read = 2;
			for (int f = 0; f < count; f++) {
				for (int k = 0; k < 6; k++) {
					rects[f * 6 + k] = in.readShort();
				}
				short[] p = new short[in.readUnsignedByte() * 2];
				for (int k = 0; k < p.length; k++) {
					p[k] = in.readShort();
				}
				framePoints[f] = p;
				// The frame header is 12 bytes of rectangle, one count byte, then 2 bytes per
				// short. A frame with 2 points takes 13 + 4 * 2 = 21 bytes. After all frames, read
				// is where the PNG starts.
				read += 13 + p.length * 2;
			}
			in.close();
			Image image = Image.createImage(data, read, data.length - read);
			// The arrays are stored only once the image exists, and images last, since hasFrame
			// tests it. A failure leaves no half-loaded set.
			frames[id] = rects;
			points[id] = framePoints;
			// Per-frame pixel caches, filled on the first scaled draw.
			pixels[id] = new int[count][];
			images[id] = image;
			return true;
		} catch (IOException e) {
			// The set stays unloaded, so a later load reads it again.
			return true;
		} catch (RuntimeException e) {
			// not an image set (e.g. a plain PNG): nothing to draw
			return true;
		} catch (OutOfMemoryError e) {
			return false;
		}
	}

	// Frees sets id .. last (only id when last < id)
	public static void unload(int id, int last) {
		if (last < id) {
			last = id;
		}
		for (int i = id; i <= last; i++) {
			if (i >= 0 && i < MAX_SETS) {
				images[i] = null;
				frames[i] = null;
				points[i] = null;
				pixels[i] = null;
			}
		}
	}

	// Sets palette colour index on g (black for an index the palette lacks)
	public static void setColor(Graphics g, int index) {
		if (index >= 0 && index < palette.length) {
			g.setColor(palette[index]);
		} else {
			g.setColor(0);
		}
	}

	// True when set id is loaded and has the frame
	private static boolean hasFrame(int id, int frame) {
		// Each frame uses 6 shorts, so frame f exists when f * 6 is below the length.
		return id >= 0 && id < MAX_SETS && images[id] != null && frame >= 0 && frame * 6 < frames[id].length;
	}

	public static int getFrameWidth(int id, int frame) {
		if (!hasFrame(id, frame)) {
			return 0;
		}
		return frames[id][frame * 6 + 2];
	}

	public static int getFrameHeight(int id, int frame) {
		if (!hasFrame(id, frame)) {
			return 0;
		}
		return frames[id][frame * 6 + 3];
	}

	// Draws frame of set id with its offset from (x, y); nothing for a set not loaded
	public static void drawImage(Graphics g, int id, int frame, int x, int y) {
		if (!hasFrame(id, frame)) {
			return;
		}
		short[] r = frames[id];
		int f = frame * 6;
		g.drawRegion(images[id], r[f], r[f + 1], r[f + 2], r[f + 3], javax.microedition.lcdui.game.Sprite.TRANS_NONE, x + r[f + 4], y + r[f + 5],
				Graphics.TOP | Graphics.LEFT);
	}

	/*
	 * Draws frame of set id scaled by scaleX, scaleY (16.16), mirrored left-right when flip. A tilted
	 * frame lies on the road: its height is scaled by clipH (16.16) instead of scaleY. The offset is
	 * scaled (and mirrored) with the frame.
	 */
	public static void drawImage(Graphics g, int id, int frame, int x, int y, int scaleX, int scaleY, boolean flip,
			boolean tilted, int clipH) {
		if (!hasFrame(id, frame)) {
			return;
		}
		short[] r = frames[id];
		int f = frame * 6;
		int w = r[f + 2];
		int h = r[f + 3];
		// A tilted frame with clipH of 0 or less keeps scaleY.
		if (tilted && clipH > 0) {
			scaleY = clipH;
		}
		// For example, w 40 at scaleX 0x8000 (0.5) gives 20.
		int dw = w * scaleX >> 16;
		int dh = h * scaleY >> 16;
		// Skips frames scaled to nothing or past 1024 pixels a side.
		if (dw <= 0 || dh <= 0 || dw > MAX_SCALED || dh > MAX_SCALED) {
			return;
		}
		int dx = r[f + 4] * scaleX >> 16;
		int dy = r[f + 5] * scaleY >> 16;
		if (flip) {
			// Mirrors the frame's span about x. With ox -5 and dw 20 the span x-5 .. x+15 becomes
			// x-15 .. x+5.
			dx = -dx - dw;
		}
		// At scale 1.0 the region is drawn directly, with no pixel copy.
		if (dw == w && dh == h) {
			g.drawRegion(images[id], r[f], r[f + 1], w, h, flip ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
					x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
			return;
		}
		// getRGB runs once per frame; the pixels stay cached until unload.
		int[] source = pixels[id][frame];
		if (source == null) {
			source = new int[w * h];
			images[id].getRGB(source, 0, w, r[f], r[f + 1], w, h);
			pixels[id][frame] = source;
		}
		if (scaled.length < dw * dh) {
			scaled = new int[dw * dh];
		}
		int[] out = scaled;
		// Nearest-neighbour steps in 16.16. For example, w 40 drawn at dw 20 steps 2.0, taking
		// every other pixel.
		int stepX = (w << 16) / dw;
		int stepY = (h << 16) / dh;
		int sy = 0;
		for (int row = 0; row < dh; row++) {
			int line = (sy >> 16) * w;
			int sx = 0;
			int o = row * dw;
			for (int col = 0; col < dw; col++) {
				// When flipped, each row is written right to left.
				int c = flip ? dw - 1 - col : col;
				out[o + c] = source[line + (sx >> 16)];
				sx += stepX;
			}
			sy += stepY;
		}
		// an RGB image keeps the transparency (MicroEmulator's drawRGB paints transparent pixels black)
		g.drawImage(Image.createRGBImage(out, dw, dh, true), x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
	}

	// Attachment point number point of a frame of set id, relative to the draw position; false if it has none
	public static boolean computeOffset(int[] out, int id, int frame, int point) {
		if (!hasFrame(id, frame)) {
			return false;
		}
		short[] p = points[id][frame];
		// Point n is shorts 2n and 2n + 1 of the frame's points; out needs room for two values.
		if (point < 0 || point * 2 + 1 >= p.length) {
			return false;
		}
		out[0] = p[point * 2];
		out[1] = p[point * 2 + 1];
		return true;
	}
}
