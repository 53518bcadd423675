package unnamed;

/**
 * An affine 3D transform in 16.16: a 3 x 4 matrix whose
 * rows give x', y', z' from (x, y, z, w). GameCanvas.translate/scale/rotate post-multiply it and
 * GameCanvas.transform applies it to a point.
 */
final class Matrix {

	// row-major: m[4 * row + column], column 3 = translation
	final int[] m = new int[12];

	Matrix() {
		identity();
	}

	void identity() {
		for (int i = 0; i < 12; i++) {
			m[i] = 0;
		}
		// Sets the diagonal to 1.0 in 16.16; the translation column stays 0.
		m[0] = 65536;
		m[5] = 65536;
		m[10] = 65536;
	}
}
