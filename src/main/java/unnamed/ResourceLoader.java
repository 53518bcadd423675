package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.ea.nfs10.MonkeyApp;

/**
 * The static text engine: languages, the string table,
 * fonts, wrapping at the break char and drawing on the Graphics given to setGraphics.
 *
 * Resources (written by tools/make_assets.py, big-endian, strings in DataInput UTF):
 *   301 language header: u8 languages; per language: u8 n; n x UTF (texts 0..n-1; text 0 = the
 *       language's own name, shown on the language page).
 *   302 + 2*L + (s-1), s = 1, 2: section s of language L: s16 count; count x {s16 id; UTF text}.
 *       Section 1 holds the texts (ids >= 2), section 2 the text files read by loadText.
 *   88, 89-91 font records: s8 face (0 system, 32 monospace, 64 proportional), s8 style (1 bold,
 *       2 italic, 4 underlined), s8 size (0 medium, 8 small, 16 large), s8 extra line spacing.
 *   92-94 font colour records: u8 r, g, b (text), optionally u8 r, g, b of a 1-pixel shadow.
 * A font (createFont) is an instance of this class: a MIDP system font with colour and spacing.
 */
public final class ResourceLoader {

	private static final int HEADER_ID = 301;
	private static final int SECTION_BASE = 302;
	private static final int SECTIONS_PER_LANGUAGE = 2;

	// The MIDlet; SoundManager vibrates through its Display
	static MonkeyApp app;

	private static String[][] languages = new String[0][];
	private static int language;
	/**
	 * Indexed by section number (1 or 2); slot 0 is never used.
	 */
	private static String[][] sections = new String[SECTIONS_PER_LANGUAGE + 1][];

	private static Graphics graphics;
	private static ResourceLoader current;
	/**
	 * A scratch buffer shared by width and drawRange. It is only touched under the class lock.
	 */
	private static char[] chars = new char[64];

	private final Font font;
	private final int colour;
	private final int shadow;
	private final int spacing;

	private ResourceLoader(Font font, int colour, int shadow, int spacing) {
		this.font = font;
		this.colour = colour;
		this.shadow = shadow;
		this.spacing = spacing;
	}

	// Keeps the MIDlet, reads the language header and sets a plain start-up font
	public static void init(MonkeyApp midlet) {
		app = midlet;
		language = 0;
		// Sets a font before anything else, so text metrics work even if no font resource is ever
		// set.
		current = (ResourceLoader) createFont(null, null);
		String[][] read = new String[0][];
		// A missing header leaves no languages, so getLanguageIndex rejects every value.
		InputStream in = Archive.class.getResourceAsStream("/res/" + HEADER_ID);
		if (in != null) {
			try {
				DataInputStream data = new DataInputStream(in);
				int count = data.readUnsignedByte();
				read = new String[count][];
				for (int i = 0; i < count; i++) {
					String[] texts = new String[data.readUnsignedByte()];
					for (int j = 0; j < texts.length; j++) {
						texts[j] = data.readUTF();
					}
					read[i] = texts;
				}
				data.close();
			} catch (IOException e) {
				// A read error drops the partial header: languages are all read or none.
				read = new String[0][];
			}
		}
		languages = read;
	}

	// The language index of a saved language value, -1 if the data has no such language
	public static int getLanguageIndex(int saved) {
		if (saved >= 0 && saved < languages.length) {
			return saved;
		}
		return -1;
	}

	// Selects the language; sections already loaded are read again in it
	public static void setLanguage(int index) {
		// An unknown index falls back to language 0.
		if (getLanguageIndex(index) < 0) {
			index = 0;
		}
		// Selecting the current language again reloads nothing.
		if (index == language) {
			return;
		}
		language = index;
		// Only sections loaded before are reread; the others stay unloaded until loadSection.
		for (int s = 1; s < sections.length; s++) {
			if (sections[s] != null) {
				loadSection(s);
			}
		}
	}

	// Reads string section s (1 texts, 2 text files) of the current language into memory
	public static void loadSection(int s) {
		if (s < 1 || s >= sections.length) {
			return;
		}
		String[] table = new String[0];
		// For example, language 1, section 2 reads resource 302 + 2 + 1 = 305.
		InputStream in = Archive.class.getResourceAsStream("/res/"
				+ (SECTION_BASE + language * SECTIONS_PER_LANGUAGE + s - 1));
		if (in != null) {
			try {
				DataInputStream data = new DataInputStream(in);
				int count = data.readShort();
				short[] ids = new short[count];
				String[] texts = new String[count];
				int size = 0;
				for (int i = 0; i < count; i++) {
					ids[i] = data.readShort();
					texts[i] = data.readUTF();
					// The table is sized by the largest id plus one, so ids may be sparse;
					// unlisted ids stay null and read as empty.
					if (ids[i] >= size) {
						size = ids[i] + 1;
					}
				}
				data.close();
				table = new String[size];
				for (int i = 0; i < count; i++) {
					// Negative ids are dropped. If an id repeats, the later text wins.
					if (ids[i] >= 0) {
						table[ids[i]] = texts[i];
					}
				}
			} catch (IOException e) {
				// A read error leaves an empty section rather than a partial one. A missing
				// resource also gives an empty, non-null section, so setLanguage rereads it.
				table = new String[0];
			}
		}
		sections[s] = table;
	}

	// The current language's header texts (ids 0 and 1), for loadFromTable
	public static Object getStringTable() {
		if (language < languages.length) {
			return languages[language];
		}
		// With no languages read, every header text reads as empty.
		return new String[0];
	}

	// Puts text id of a table (getStringTable, or a section) into out (a new Buffer if null)
	public static Buffer loadFromTable(Object table, int id, Buffer out) {
		if (out == null) {
			out = new Buffer();
		}
		// Clears out first, so an unknown id gives an empty text and never old text.
		out.setLength(0);
		String[] texts = (String[]) table;
		if (texts != null && id >= 0 && id < texts.length && texts[id] != null) {
			out.appendString(texts[id]);
		}
		return out;
	}

	// Puts text id (section 1) into out (a new Buffer if null); an unknown id gives an empty text
	public static Buffer loadString(int id, Buffer out) {
		return loadFromTable(sections[1], id, out);
	}

	// Puts text file fileId (section 2) into out; a file id that is no text file reads text fileId
	public static Buffer loadText(int fileId, Buffer out) {
		String[] files = sections[2];
		if (files != null && fileId >= 0 && fileId < files.length && files[fileId] != null) {
			return loadFromTable(files, fileId, out);
		}
		return loadFromTable(sections[1], fileId, out);
	}

	// Text textId of language index (0 = its name) from the language header; empty if it has none
	public static Buffer makeLabel(int index, int textId, Buffer out) {
		if (index >= 0 && index < languages.length) {
			return loadFromTable(languages[index], textId, out);
		}
		return loadFromTable(null, textId, out);
	}

	public static void setGraphics(Graphics g) {
		graphics = g;
	}

	// A font from a font record and a colour record (see the header); missing bytes take defaults
	public static Object createFont(byte[] record, byte[] colours) {
		int face = Font.FACE_SYSTEM;
		int style = Font.STYLE_PLAIN;
		int size = Font.SIZE_MEDIUM;
		int spacing = 0;
		if (record != null) {
			// Only monospace (32) or proportional (64) is taken; any other face byte gives the
			// system face. The size byte is treated the same way: small (8) or large (16), else
			// medium.
			if (record.length > 0 && (record[0] == Font.FACE_MONOSPACE || record[0] == Font.FACE_PROPORTIONAL)) {
				face = record[0];
			}
			if (record.length > 1) {
				// The mask keeps only the bold, italic and underlined bits.
				style = record[1] & 7;
			}
			if (record.length > 2 && (record[2] == Font.SIZE_SMALL || record[2] == Font.SIZE_LARGE)) {
				size = record[2];
			}
			if (record.length > 3) {
				// A signed byte, so a negative value tightens the lines.
				spacing = record[3];
			}
		}
		int colour = 0xFFFFFF;
		// -1 means no shadow. Colours read from a record are 24-bit and never negative, which is
		// what drawRange tests.
		int shadow = -1;
		if (colours != null && colours.length >= 3) {
			// For example, bytes FF 80 00 give 0xFF8000.
			colour = (colours[0] & 0xFF) << 16 | (colours[1] & 0xFF) << 8 | colours[2] & 0xFF;
			if (colours.length >= 6) {
				shadow = (colours[3] & 0xFF) << 16 | (colours[4] & 0xFF) << 8 | colours[5] & 0xFF;
			}
		}
		return new ResourceLoader(Font.getFont(face, style, size), colour, shadow, spacing);
	}

	// Makes font the current font: a createFont result, or the bytes of a font record
	public static void setFont(Object font) {
		if (font instanceof ResourceLoader) {
			current = (ResourceLoader) font;
		} else if (font instanceof byte[]) {
			// A raw record makes a new white font on every call.
			current = (ResourceLoader) createFont((byte[]) font, null);
		}
	}

	// Line advance of the current font: glyph height plus the extra spacing
	public static int getLineHeight() {
		return current.font.getHeight() + current.spacing;
	}

	public static int getLineSpacing() {
		return current.spacing;
	}

	// Width of the text in the current font
	public static int stringWidth(Buffer text) {
		return width(text, 0, text.length());
	}

	// Width of text[from, to) in the current font
	private static synchronized int width(Buffer text, int from, int to) {
		int n = copyChars(text, from, to);
		return current.font.charsWidth(chars, 0, n);
	}

	// Copies text[from, to) into chars (callers hold the class lock); returns the count
	private static int copyChars(Buffer text, int from, int to) {
		int n = to - from;
		// Grows with 32 spare chars so slightly longer texts reuse it; it never shrinks.
		if (n > chars.length) {
			chars = new char[n + 32];
		}
		for (int i = 0; i < n; i++) {
			chars[i] = text.charAt(from + i);
		}
		return n;
	}

	/*
	 * Draws text at (x, y); anchor: 1 centre / 8 right / else left, 2 middle / 32 bottom / 64 baseline /
	 * else top. One line: text broken at '|' goes through wrap and drawLines.
	 */
	public static void drawString(Buffer text, int x, int y, int anchor) {
		drawRange(text, 0, text.length(), x, y, anchor);
	}

	private static synchronized void drawRange(Buffer text, int from, int to, int x, int y, int anchor) {
		Graphics g = graphics;
		// Draws nothing before setGraphics or for an empty range.
		if (g == null || to <= from) {
			return;
		}
		Font font = current.font;
		int n = copyChars(text, from, to);
		// The anchor bits are the MIDP Graphics constants. Placement is done here because the
		// chars are drawn TOP | LEFT. For example, a 41-pixel text centred moves left by 20.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= font.charsWidth(chars, 0, n) >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= font.charsWidth(chars, 0, n);
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= font.getHeight() >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= font.getHeight();
		} else if ((anchor & Graphics.BASELINE) != 0) {
			y -= font.getBaselinePosition();
		}
		g.setFont(font);
		// The shadow is drawn first, one pixel down and right, so the text covers it.
		if (current.shadow >= 0) {
			g.setColor(current.shadow);
			g.drawChars(chars, 0, n, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(current.colour);
		g.drawChars(chars, 0, n, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/*
	 * Splits text into lines no wider than width (current font), breaking after spaces and always
	 * at breakChar. ends[0] = line count; ends[k] = end (exclusive) of line k; line k + 1 starts
	 * after the break char or the spaces that follow ends[k]. Words wider than width are cut.
	 */
	public static void wrap(Buffer text, short[] ends, int width, short breakChar) {
		int length = text.length();
		int lines = 0;
		int start = 0;
		Font font = current.font;
		// At most ends.length - 1 lines are stored. Text past the last line that fits is not
		// recorded.
		while (start < length && lines < ends.length - 1) {
			int end = start;
			int lastSpace = -1;
			int lineWidth = 0;
			boolean forced = false;
			while (end < length) {
				char c = text.charAt(end);
				if (c == breakChar) {
					forced = true;
					break;
				}
				int w = font.charWidth(c);
				// end > start takes at least one char per line, so a char wider than width cannot
				// stall the loop. A width of 0 or less turns off width breaks, leaving only break
				// chars.
				if (width > 0 && lineWidth + w > width && end > start) {
					break;
				}
				if (c == ' ') {
					lastSpace = end;
				}
				lineWidth += w;
				end++;
			}
			if (!forced && end < length && text.charAt(end) != ' ' && lastSpace > start) {
				end = lastSpace;
			}
			int visibleEnd = end;
			// Trailing spaces are left out of the stored end. Skipping still starts from end.
			while (visibleEnd > start && text.charAt(visibleEnd - 1) == ' ') {
				visibleEnd--;
			}
			ends[++lines] = (short) visibleEnd;
			start = nextLineStart(text, end, breakChar);
		}
		ends[0] = (short) lines;
	}

	// Start of the line after a line that ends at end: skips the spaces, then one break char
	private static int nextLineStart(Buffer text, int end, short breakChar) {
		int length = text.length();
		// Skips spaces, then only one break char, so "a||b" gives an empty second line.
		while (end < length && text.charAt(end) == ' ') {
			end++;
		}
		if (end < length && text.charAt(end) == breakChar) {
			end++;
		}
		return end;
	}

	/*
	 * Draws count lines of a wrap table from line first (1-based), one line height apart, from
	 * (x, y). The vertical anchor (2 middle, 32 bottom) places the block; the horizontal anchor
	 * each line.
	 */
	public static void drawLines(Buffer text, short[] ends, int first, int count, int x, int y, int anchor) {
		if (first < 1) {
			count += first - 1;
			first = 1;
		}
		// Trims count to the lines the table holds.
		if (first + count - 1 > ends[0]) {
			count = ends[0] - first + 1;
		}
		if (count <= 0) {
			return;
		}
		int advance = getLineHeight();
		if ((anchor & Graphics.VCENTER) != 0) {
			// The vertical anchor moves the whole block by count line heights.
			y -= count * advance >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= count * advance;
		}
		// Only horizontal bits remain, so each line is drawn top-anchored from y.
		anchor &= Graphics.HCENTER | Graphics.RIGHT | Graphics.LEFT;
		// Line starts are recomputed with '|', so the table must come from wrap with '|' as its
		// break char.
		short breakChar = '|';
		// Line k starts after the end of line k - 1.
		int start = first == 1 ? 0 : nextLineStart(text, ends[first - 1], breakChar);
		for (int k = first; k < first + count; k++) {
			drawRange(text, start, ends[k], x, y, anchor);
			y += advance;
			start = nextLineStart(text, ends[k], breakChar);
		}
	}
}
