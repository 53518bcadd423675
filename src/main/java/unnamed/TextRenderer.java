package unnamed;

public final class TextRenderer implements TextSource, Drawable {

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

		Game game;
		Bundle bundle = (game = Game.getInstance()).getFrontend();

		Gfx.setFont(bundle.getResource(88));

		boolean sawError = false;
		int savedSlot;
		int slot = Gfx.getLanguageIndex(savedSlot = 0 + game.getSaveSlot());

		if (slot < 0) {
			sawError = true;
			slot = 0;
		}

		int length;
		Object[] values = new Object[length = DataTables.resourceIds.length];

		params = values;
		for (int i = 0; i < length; i++) {
			values[i] = Gfx.createFont(Bundle.loadResource(DataTables.fileIds[i]),
					bundle.getResource(DataTables.resourceIds[i]));
		}

		Game.getInstance().setSlotIndex(slot);
		Gfx.setSlot(slot);
		Gfx.loadSection(1);
		Gfx.loadSection(2);

		current = null;

		game.setSlotIndex(savedSlot);
		return sawError;
	}

	public final void drawText(int index, int slot, int x, int y, int flags) {

		if (index != -1) {
			Buffer buffer = acquire(index);
			Gfx.setFont(params[slot]);
			drawBuffer(buffer, slot, x, y, flags);
		}
	}

	public final void drawBuffer(Buffer buffer, int slot, int x, int y,
			int flags) {

		if (buffer != null) {
			Gfx.setFont(params[slot]);

			if ((flags & 2) != 0) {
				y -= Gfx.getLineHeight() - Gfx.getLineSpacing() >> 1;
				flags &= ~2;
			}

			Gfx.drawString(buffer, x, y, flags);
		}
	}

	public final int lineWidth(int i) {
		Gfx.setFont(params[i]);
		return Gfx.getLineHeight();
	}

	public final Buffer acquire(int i) {
		
		if (i >= 0) {
			Buffer buffer = pool[poolIndex];
			poolIndex = (poolIndex + 1) % 10;

			if (i <= 1) {
				return Gfx.loadFromTable(Gfx.getStringTable(), i, buffer);
			}
			return Gfx.loadString(i, buffer);
		}
		return new Buffer("");
	}

	public final int measureText(int i) {
		Gfx.setFont(params[1]);
		return Gfx.stringWidth(acquire(i));
	}

	public final int measureBuffer(Buffer buffer, int i) {
		Gfx.setFont(params[i]);
		return Gfx.stringWidth(buffer);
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
		Gfx.setFont(params[font]);
		current = buffer.copy();
		Gfx.wrap(current, lineEnds, maxWidth, (short) 124);
		return lineEnds[0];
	}

	public final void drawWrapped(int x, int y) {
		Gfx.setFont(params[1]);
		Gfx.drawLines(current, lineEnds, 1, lineEnds[0], x, y,
				4);
	}

	public final void drawLines(Buffer buffer, short[] breaks, int font, int x,
			int y, int flags) {
		Gfx.setFont(params[font]);
		Gfx.drawLines(buffer, breaks, 1, breaks[0], x, y, flags);
	}

	public final void drawClipped(int font, int x, int y, int flags, int firstLine, int maxLines) {

		Gfx.setFont(params[font]);

		if ((flags & 2) != 0) {
			y -= maxLines * (Gfx.getLineHeight() + Gfx.getLineSpacing()) >> 1;
			flags ^= 2;
		}

		int lineCount;
		if ((lineCount = lineEnds[0] - firstLine) > maxLines) {
			lineCount = maxLines;
		}

		Gfx.drawLines(current, lineEnds, firstLine + 1, lineCount, x, y, flags);
	}

	public final Object[] getParams() {
		return params;
	}
}
