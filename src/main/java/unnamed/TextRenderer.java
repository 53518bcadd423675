package unnamed;

public final class TextRenderer implements Drawable {

	private Object[] params;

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

	public final boolean prepare() {

		GameCanvas game;
		Archive bundle = (game = GameCanvas.getInstance()).getFrontend();

		ResourceLoader.setFont(bundle.getResource(88));

		boolean sawError = false;
		int savedSlot;
		int slot = ResourceLoader.getLanguageIndex(savedSlot = 0 + game.getSaveSlot());

		if (slot < 0) {
			sawError = true;
			slot = 0;
		}

		int length;
		Object[] values = new Object[length = LookupTables.resourceIds.length];

		params = values;
		for (int i = 0; i < length; i++) {
			values[i] = ResourceLoader.createFont(Archive.loadResource(LookupTables.fileIds[i]),
					bundle.getResource(LookupTables.resourceIds[i]));
		}

		GameCanvas.getInstance().setSaveSlot(slot);
		ResourceLoader.setSlot(slot);
		ResourceLoader.loadSection(1);
		ResourceLoader.loadSection(2);

		current = null;

		game.setSaveSlot(savedSlot);
		return sawError;
	}

	public final void drawText(int index, int slot, int x, int y, int flags) {

		if (index != -1) {
			Buffer buffer = acquire(index);
			ResourceLoader.setFont(params[slot]);
			drawBuffer(buffer, slot, x, y, flags);
		}
	}

	public final void drawBuffer(Buffer buffer, int slot, int x, int y,
			int flags) {

		if (buffer != null) {
			ResourceLoader.setFont(params[slot]);

			if ((flags & 2) != 0) {
				y -= ResourceLoader.getLineHeight() - ResourceLoader.getLineSpacing() >> 1;
				flags &= ~2;
			}

			ResourceLoader.drawString(buffer, x, y, flags);
		}
	}

	public final int lineWidth(int i) {
		ResourceLoader.setFont(params[i]);
		return ResourceLoader.getLineHeight();
	}

	public final Buffer acquire(int i) {
		
		if (i >= 0) {
			Buffer buffer = pool[poolIndex];
			poolIndex = (poolIndex + 1) % 10;

			if (i <= 1) {
				return ResourceLoader.loadFromTable(ResourceLoader.getStringTable(), i, buffer);
			}
			return ResourceLoader.loadString(i, buffer);
		}
		return new Buffer("");
	}

	public final int measureText(int i) {
		ResourceLoader.setFont(params[1]);
		return ResourceLoader.stringWidth(acquire(i));
	}

	public final int measureBuffer(Buffer buffer, int i) {
		ResourceLoader.setFont(params[i]);
		return ResourceLoader.stringWidth(buffer);
	}

	public final Buffer nextBuffer() {
		
		int i;
		if ((i = bufferIndex + 1) >= 25) {
			i = 0;
		}

		activeBuffer = bufferPool[i];
		activeBuffer.setLength(0);
		bufferIndex = i;

		return activeBuffer;
	}

	public final void appendText(int i) {
		activeBuffer.append(acquire(i));
	}

	public final void appendBuffer(Buffer buffer) {
		activeBuffer.append(buffer);
	}

	public final void appendNumber(int i) {

		Buffer buf = activeBuffer;

		int len = buf.length();

		if (i == 0) {
			buf.setLength(len + 1);
			buf.setCharAt(len, '0');
			return;
		}

		if (i < 0) {
			buf.setLength(len + 1);
			buf.setCharAt(len++, '-');
			i = -i;
		}

		boolean started = false;

		for (int place = 1000000000; place > 0; place /= 10) {

			int digit;
			if ((digit = i / place) != 0 || started) {
				started = true;

				buf.setLength(len + 1);
				buf.setCharAt(len++, (char) (digit + '0'));
			}

			i -= digit * place;
		}
	}

	public final void initWrap() {
		lineEnds = new short[255];
		lineEnds[0] = 0;
	}

	public final int wrapText(Buffer buffer, int font, int maxWidth) {
		ResourceLoader.setFont(params[font]);
		current = buffer.copy();
		ResourceLoader.wrap(current, lineEnds, maxWidth, (short) 124);
		return lineEnds[0];
	}

	public final void drawWrapped(int x, int y) {
		ResourceLoader.setFont(params[1]);
		ResourceLoader.drawLines(current, lineEnds, 1, lineEnds[0], x, y,
				4);
	}

	public final void drawLines(Buffer buffer, short[] breaks, int font, int x,
			int y, int flags) {
		ResourceLoader.setFont(params[font]);
		ResourceLoader.drawLines(buffer, breaks, 1, breaks[0], x, y, flags);
	}

	public final void drawClipped(int font, int x, int y, int flags, int firstLine, int maxLines) {

		ResourceLoader.setFont(params[font]);

		if ((flags & 2) != 0) {
			y -= maxLines * (ResourceLoader.getLineHeight() + ResourceLoader.getLineSpacing()) >> 1;
			flags ^= 2;
		}

		int lineCount;
		if ((lineCount = lineEnds[0] - firstLine) > maxLines) {
			lineCount = maxLines;
		}

		ResourceLoader.drawLines(current, lineEnds, firstLine + 1, lineCount, x, y, flags);
	}

	public final Object[] getParams() {
		return params;
	}
}
