/*
 * Draws and measures localized text in three fonts built by prepare, selecting a font in
 * ResourceLoader before each call. getText rotates through ten reusable buffers, so a result stays
 * valid only until ten more lookups; nextBuffer and the append methods compose text in one of 25
 * rotating buffers. initWrap must run before wrapText, which copies the text and fills lineEnds;
 * entry 0 of lineEnds is the line count that drawWrapped and drawClipped read.
 */
package unnamed;

public final class TextRenderer implements Drawable {

	private Object[] fonts;

	private short[] lineEnds;

	private Buffer current;
	private int poolIndex;
	private Buffer[] pool;

	private Buffer activeBuffer;
	private Buffer[] bufferPool;
	private int bufferIndex;

	public TextRenderer() {
		
		if (pool == null) {
			
			pool = new Buffer[10];
			for (int i = 0; i < 10; i++)
				pool[i] = new Buffer();
		}

		bufferPool = new Buffer[25];
		for (int i = 0; i < 25; i++) {
			bufferPool[i] = new Buffer(1000);
		}
	}

	/**
	 * Sets the start-up font, builds the fonts, then loads text sections 1 and 2 for the saved
	 * language. If that language is unknown it uses slot 0 and returns true. The canvas language
	 * is switched only while loading and is then restored to the saved value.
	 */
	public final boolean prepare() {

		GameCanvas game;
		Archive bundle = (game = GameCanvas.getInstance()).getArchive();

		ResourceLoader.setFont(bundle.getResource(88));

		boolean sawError = false;
		int savedSlot;
		int slot = ResourceLoader.getLanguageIndex(savedSlot = game.getLanguage());

		if (slot < 0) {
			sawError = true;
			slot = 0;
		}

		int length;
		Object[] fonts = new Object[length = LookupTables.resourceIds.length];

		this.fonts = fonts;
		for (int i = 0; i < length; i++) {
			fonts[i] = ResourceLoader.createFont(Archive.loadResource(LookupTables.fileIds[i]),
					bundle.getResource(LookupTables.resourceIds[i]));
		}

		GameCanvas.getInstance().setLanguage(slot);
		ResourceLoader.setLanguage(slot);
		ResourceLoader.loadSection(1);
		ResourceLoader.loadSection(2);

		current = null;

		game.setLanguage(savedSlot);
		return sawError;
	}

	public final void drawText(int textId, int font, int x, int y, int anchor) {

		if (textId != -1) {
			Buffer buffer = getText(textId);
			ResourceLoader.setFont(fonts[font]);
			drawBuffer(buffer, font, x, y, anchor);
		}
	}

	public final void drawBuffer(Buffer buffer, int font, int x, int y,
			int anchor) {

		if (buffer != null) {
			ResourceLoader.setFont(fonts[font]);

			// Bit 2 centres text vertically by lifting y by half of line height minus spacing
			// (height 14 and spacing 2 move it up 6); the bit is cleared before drawString.
			if ((anchor & 2) != 0) {
				y -= ResourceLoader.getLineHeight() - ResourceLoader.getLineSpacing() >> 1;
				anchor &= ~2;
			}

			ResourceLoader.drawString(buffer, x, y, anchor);
		}
	}

	public final int lineHeight(int font) {
		ResourceLoader.setFont(fonts[font]);
		return ResourceLoader.getLineHeight();
	}

	public final Buffer getText(int textId) {
		
		// Negative ids get a fresh empty buffer from outside the pool; ids 0 and 1 come from the
		// string table, and other ids load directly.
		if (textId >= 0) {
			Buffer buffer = pool[poolIndex];
			poolIndex = (poolIndex + 1) % 10;

			if (textId <= 1) {
				return ResourceLoader.loadFromTable(ResourceLoader.getStringTable(), textId, buffer);
			}
			return ResourceLoader.loadString(textId, buffer);
		}
		return new Buffer("");
	}

	public final int measureText(int textId) {
		ResourceLoader.setFont(fonts[1]);
		return ResourceLoader.stringWidth(getText(textId));
	}

	public final int measureBuffer(Buffer buffer, int font) {
		ResourceLoader.setFont(fonts[font]);
		return ResourceLoader.stringWidth(buffer);
	}

	/**
	 * Buffers are reused in turn and cleared on reuse, so a composed text is overwritten after 25
	 * more calls.
	 */
	public final Buffer nextBuffer() {
		
		int next;
		if ((next = bufferIndex + 1) >= 25) {
			next = 0;
		}

		activeBuffer = bufferPool[next];
		activeBuffer.setLength(0);
		bufferIndex = next;

		return activeBuffer;
	}

	public final void appendText(int textId) {
		activeBuffer.append(getText(textId));
	}

	public final void appendBuffer(Buffer buffer) {
		activeBuffer.append(buffer);
	}

	/**
	 * Appends decimal digits in place by place value from 10^9 down, skipping leading zeros; -305
	 * appends '-', then '3', '0', '5'.
	 */
	public final void appendNumber(int value) {

		Buffer buf = activeBuffer;

		int len = buf.length();

		if (value == 0) {
			buf.setLength(len + 1);
			buf.setCharAt(len, '0');
			return;
		}

		if (value < 0) {
			buf.setLength(len + 1);
			buf.setCharAt(len++, '-');
			value = -value;
		}

		boolean started = false;

		for (int place = 1000000000; place > 0; place /= 10) {

			int digit;
			if ((digit = value / place) != 0 || started) {
				started = true;

				buf.setLength(len + 1);
				buf.setCharAt(len++, (char) (digit + '0'));
			}

			value -= digit * place;
		}
	}

	public final void initWrap() {
		// Entry 0 holds the line count, leaving 254 entries for line ends.
		lineEnds = new short[255];
		lineEnds[0] = 0;
	}

	public final int wrapText(Buffer buffer, int font, int maxWidth) {
		ResourceLoader.setFont(fonts[font]);
		current = buffer.copy();
		ResourceLoader.wrap(current, lineEnds, maxWidth, (short) 124);
		return lineEnds[0];
	}

	public final void drawWrapped(int x, int y) {
		ResourceLoader.setFont(fonts[1]);
		ResourceLoader.drawLines(current, lineEnds, 1, lineEnds[0], x, y,
				4);
	}

	public final void drawLines(Buffer buffer, short[] breaks, int font, int x,
			int y, int flags) {
		ResourceLoader.setFont(fonts[font]);
		ResourceLoader.drawLines(buffer, breaks, 1, breaks[0], x, y, flags);
	}

	public final void drawClipped(int font, int x, int y, int flags, int firstLine, int maxLines) {

		ResourceLoader.setFont(fonts[font]);

		// Bit 2 centres the block on y: three lines of height 14 with spacing 2 lift y by 24.
		if ((flags & 2) != 0) {
			y -= maxLines * (ResourceLoader.getLineHeight() + ResourceLoader.getLineSpacing()) >> 1;
			flags ^= 2;
		}

		int lineCount;
		// Line entries are 1-based, so the window starts after firstLine and shows at most
		// maxLines lines.
		if ((lineCount = lineEnds[0] - firstLine) > maxLines) {
			lineCount = maxLines;
		}

		ResourceLoader.drawLines(current, lineEnds, firstLine + 1, lineCount, x, y, flags);
	}

	public final Object[] getFonts() {
		return fonts;
	}
}
