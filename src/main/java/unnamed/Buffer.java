package unnamed;

/**
 * The text buffer of the game: a growable char array.
 * Unlike java.lang.StringBuffer, setCharAt may write at or past length(); a later setLength
 * takes the written chars into the text (GameCanvas.appendInt and the lap-time label rely on it).
 * format(Buffer[]) replaces each "%n" (n = 0..9) by the n-th argument.
 */
public final class Buffer {

	private char[] chars;
	private int count;

	public Buffer() {
		this(16);
	}

	public Buffer(int capacity) {
		if (capacity < 1) {
			capacity = 1;
		}
		chars = new char[capacity];
		count = 0;
	}

	// A null text (e.g. a missing MIDlet property) gives an empty buffer
	public Buffer(String text) {
		this(text == null ? 16 : text.length() + 16);
		appendString(text);
	}

	// Keeps every char, also those written past the length
	private void ensureCapacity(int size) {
		if (size > chars.length) {
			// Doubles the array, or grows straight to size when that is larger: a capacity of 16
			// asked to hold 40 becomes 40.
			int n = chars.length << 1;
			if (n < size) {
				n = size;
			}
			char[] grown = new char[n];
			// Copies the whole array, not just count chars, so chars written past the length
			// survive a resize.
			System.arraycopy(chars, 0, grown, 0, chars.length);
			chars = grown;
		}
	}

	public final int length() {
		return count;
	}

	// Growing keeps whatever setCharAt wrote past the old length
	public final void setLength(int length) {
		if (length < 0) {
			length = 0;
		}
		ensureCapacity(length);
		// Shrinking leaves the chars in the array, so growing again brings the old text back.
		count = length;
	}

	public final char charAt(int index) {
		// Only the array bounds are checked, not count, so chars past the length can be read too.
		return chars[index];
	}

	public final void setCharAt(int index, char c) {
		ensureCapacity(index + 1);
		chars[index] = c;
	}

	public final Buffer append(Buffer text) {
		if (text != null) {
			int n = text.count;
			ensureCapacity(count + n);
			System.arraycopy(text.chars, 0, chars, count, n);
			count += n;
		}
		return this;
	}

	public final Buffer appendString(String text) {
		if (text != null) {
			int n = text.length();
			ensureCapacity(count + n);
			text.getChars(0, n, chars, count);
			count += n;
		}
		return this;
	}

	public final Buffer append(int value) {
		return appendString(String.valueOf(value));
	}

	public final Buffer copy() {
		Buffer result = new Buffer(count + 1);
		System.arraycopy(chars, 0, result.chars, 0, count);
		result.count = count;
		return result;
	}

	// A new buffer: this text with "%0".."%9" replaced by args[0..9] ("%%" gives '%')
	public final Buffer format(Buffer[] args) {
		Buffer result = new Buffer(count + 32);
		for (int i = 0; i < count; i++) {
			char c = chars[i];
			// A '%' as the last char is copied as it is.
			if (c == '%' && i + 1 < count) {
				char next = chars[i + 1];
				if (next >= '0' && next <= '9') {
					int n = next - '0';
					// A missing argument (null args, index past the end, or a null entry) drops
					// the "%n" and writes nothing in its place.
					if (args != null && n < args.length) {
						result.append(args[n]);
					}
					i++;
					continue;
				}
				// For "%%" the second '%' is skipped and a single '%' is written below.
				if (next == '%') {
					i++;
				}
			}
			result.ensureCapacity(result.count + 1);
			result.chars[result.count++] = c;
		}
		return result;
	}
}
