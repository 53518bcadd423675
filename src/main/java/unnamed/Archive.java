package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The numbered resources of the jar:
 * resource N is the classpath file "/res/N". A missing resource gives null.
 */
public final class Archive {

	// Stream of resource id, or null when the jar has no such resource
	public final InputStream openStream(int id) {
		// The leading slash makes the path absolute, so it does not depend on the package of
		// Archive.
		return Archive.class.getResourceAsStream("/res/" + id);
	}

	// All bytes of resource id, or null
	public final byte[] getResource(int id) {
		return readAll(openStream(id));
	}

	// All bytes of resource id, or null (static form, for callers without the archive)
	public static byte[] loadResource(int id) {
		return readAll(Archive.class.getResourceAsStream("/res/" + id));
	}

	// Reads the stream to its end and closes it; null for a null stream or a read error
	private static byte[] readAll(InputStream in) {
		if (in == null) {
			return null;
		}
		byte[] data;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
			byte[] block = new byte[1024];
			int n;
			// read gives -1 at the end of the stream, which ends the loop.
			while ((n = in.read(block)) > 0) {
				out.write(block, 0, n);
			}
			in.close();
			data = out.toByteArray();
		} catch (IOException e) {
			data = null;
		}
		return data;
	}

	// Resource id decoded as a PNG image; null if it is missing or memory runs out (callers retry)
	public static Image loadImage(int id) {
		byte[] data = loadResource(id);
		if (data == null) {
			return null;
		}
		try {
			return Image.createImage(data, 0, data.length);
		} catch (IllegalArgumentException e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
}
