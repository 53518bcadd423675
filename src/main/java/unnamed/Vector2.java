package unnamed;

/**
 * A four-corner footprint in world x/z: a car's or obstacle's box after rotation, tested
 * against another for collisions.
 */
final class Vector2 {

	private final int[] xs = new int[4];
	private final int[] zs = new int[4];

	// Corner i (0-3, in order round the quad) from a point (x, y, z[, w]): y is ignored
	void setCorner(int i, int[] point) {
		xs[i] = point[0];
		zs[i] = point[2];
	}

	// True when the two convex quads overlap (touching counts)
	static boolean intersects(Vector2 a, Vector2 b) {
		// Two convex quads are apart exactly when an edge normal of one of them separates their
		// projections.
		return !separates(a, a, b) && !separates(b, a, b);
	}

	// Whether one of the edges of `edges` is an axis on which the projections of a and b are apart
	private static boolean separates(Vector2 edges, Vector2 a, Vector2 b) {
		for (int i = 0; i < 4; i++) {
			int j = (i + 1) & 3;
			// (zi - zj, xj - xi) is the edge turned 90 degrees; its length does not matter, only
			// the order of the projections.
			long nx = (long) edges.zs[i] - edges.zs[j];
			long nz = (long) edges.xs[j] - edges.xs[i];
			// Repeated corners make a zero edge, which gives no axis.
			if (nx == 0 && nz == 0) {
				continue;
			}
			// scale the axis down so the products stay inside a long
			while (nx > 0x7FFFFFFFL || nx < -0x7FFFFFFFL || nz > 0x7FFFFFFFL || nz < -0x7FFFFFFFL) {
				nx >>= 1;
				nz >>= 1;
			}
			long aMin = Long.MAX_VALUE;
			long aMax = Long.MIN_VALUE;
			long bMin = Long.MAX_VALUE;
			long bMax = Long.MIN_VALUE;
			for (int k = 0; k < 4; k++) {
				long pa = nx * a.xs[k] + nz * a.zs[k];
				long pb = nx * b.xs[k] + nz * b.zs[k];
				if (pa < aMin) {
					aMin = pa;
				}
				if (pa > aMax) {
					aMax = pa;
				}
				if (pb < bMin) {
					bMin = pb;
				}
				if (pb > bMax) {
					bMax = pb;
				}
			}
			// Equal ends count as overlap, so touching quads intersect.
			if (aMax < bMin || bMax < aMin) {
				return true;
			}
		}
		return false;
	}
}
