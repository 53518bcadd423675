package unnamed;

/**
 * The race track as a path of points in world x/z. The loader adds the points of
 * every track piece (zone) in driving order and builds the path; segment i then runs from point i to
 * point i + 1 (on a closed track the last segment leads back to point 0). Distances along the path are
 * 16.16 track units from point 0. Each point keeps its flags byte (bit 1: no traffic spawns) and its zone.
 */
final class TrackPath {

	// joins of pieces repeat a point: points closer than this to the previous one are merged
	private static final long MERGE_DISTANCE = 4096;

	private int count;
	/**
	 * Storage starts at 64 points and doubles when full.
	 */
	private int[] xs = new int[64];
	private int[] zs = new int[64];
	private int[] headings = new int[64];
	private byte[] flags = new byte[64];
	private short[] zones = new short[64];

	private boolean closed;
	private int segments;
	private int total;
	private int[] starts = new int[0];
	private int[] lengths = new int[0];
	private int[] curves = new int[0];

	// Forgets every point
	void clear() {
		count = 0;
		segments = 0;
		total = 0;
	}

	// Appends a point: world x, z (16.16; y is not kept: the path is flat, the race takes road heights per
	// piece from the track file), the piece model's local heading (degrees, mirrored by the loader), the
	// piece's flags byte and the piece (zone) it belongs to
	void addPoint(int x, int y, int z, int heading, byte pointFlags, int zone) {
		if (count == xs.length) {
			int size = count * 2;
			xs = grow(xs, size);
			zs = grow(zs, size);
			headings = grow(headings, size);
			byte[] f = new byte[size];
			System.arraycopy(flags, 0, f, 0, count);
			flags = f;
			short[] s = new short[size];
			System.arraycopy(zones, 0, s, 0, count);
			zones = s;
		}
		int i = count++;
		xs[i] = x;
		zs[i] = z;
		headings[i] = heading;
		flags[i] = pointFlags;
		zones[i] = (short) zone;
	}

	private static int[] grow(int[] a, int size) {
		int[] b = new int[size];
		System.arraycopy(a, 0, b, 0, a.length);
		return b;
	}

	/**
	 * Makes the path usable: merges repeated points (a joint of two pieces keeps the later piece's point),
	 * measures the segments and works out their curvature. closed: the track is a loop (laps).
	 * useHeadings: the curvature comes from the points' own headings (degrees) instead of the geometry.
	 */
	void build(boolean isClosed, boolean useHeadings) {
		closed = isClosed;
		int n = 0;
		for (int i = 0; i < count; i++) {
			// A point within MERGE_DISTANCE of the last kept one overwrites it, so the later piece
			// wins; compacting in place works because n never passes i.
			if (n > 0 && near(n - 1, i)) {
				n--;
			}
			copyPoint(i, n++);
		}
		// On a loop a last point repeating point 0 is dropped: the closing segment already leads
		// back there.
		if (closed && n > 2 && near(n - 1, 0)) {
			n--;
		}
		count = n;
		// Under 2 points there are no segments; the arrays are kept at least 1 long so lookups of
		// index 0 still work.
		segments = n < 2 ? 0 : closed ? n : n - 1;
		starts = new int[Math.max(segments, 1)];
		lengths = new int[Math.max(segments, 1)];
		curves = new int[Math.max(segments, 1)];
		int[] directions = new int[Math.max(segments, 1)];
		int distance = 0;
		for (int s = 0; s < segments; s++) {
			int next = s + 1 == n ? 0 : s + 1;
			long dx = (long) xs[next] - xs[s];
			long dz = (long) zs[next] - zs[s];
			starts[s] = distance;
			int length = (int) FixedMath.isqrt(dx * dx + dz * dz);
			lengths[s] = length;
			distance += length;
			// Headings are shifted to 16.16 degrees before conversion.
			directions[s] = useHeadings ? degreesToRadians(headings[s] << 16) : atan2Long(dx, dz);
		}
		total = distance;
		// the turn at a point is split between the two segments that meet there
		for (int s = 0; s < segments; s++) {
			// At the ends of an open track the missing neighbour is the segment itself and the
			// whole turn is kept; inside, the turn spans two joints and is halved.
			int before = s > 0 ? s - 1 : closed ? segments - 1 : s;
			int after = s + 1 < segments ? s + 1 : closed ? 0 : s;
			int turn = FixedMath.wrapAngle(directions[after] - directions[before]);
			if (before != s && after != s) {
				turn /= 2;
			}
			curves[s] = curveUnits(turn, lengths[s]);
		}
	}

	private boolean near(int a, int b) {
		long dx = (long) xs[a] - xs[b];
		long dz = (long) zs[a] - zs[b];
		return dx * dx + dz * dz < MERGE_DISTANCE * MERGE_DISTANCE;
	}

	private void copyPoint(int from, int to) {
		xs[to] = xs[from];
		zs[to] = zs[from];
		headings[to] = headings[from];
		flags[to] = flags[from];
		zones[to] = zones[from];
	}

	// Heading of the vector (dx, dz): radians from +z towards +x, like FixedMath.atan2(dirX, dirZ)
	private static int atan2Long(long dx, long dz) {
		// Halving both parts keeps their ratio, so the angle, while bringing them into int range.
		while (dx > 0x3FFFFFFFL || dx < -0x3FFFFFFFL || dz > 0x3FFFFFFFL || dz < -0x3FFFFFFFL) {
			dx >>= 1;
			dz >>= 1;
		}
		return FixedMath.atan2((int) dx, (int) dz);
	}

	private static int degreesToRadians(int degrees) {
		return FixedMath.wrapAngle((int) ((long) degrees * FixedMath.PI / (180L << 16)));
	}

	// The curve value of a segment: twice the degrees turned per track unit, rounded (+ = to the right)
	private static int curveUnits(int turn, int length) {
		if (length <= 0) {
			return 0;
		}
		// Example: a 10 degree turn over a segment of 5 track units gives units = 20 * 256 / 5 =
		// 1024, then (1024 + 128) / 256 = 4. Halves round away from zero.
		long degrees = (long) turn * (180L << 16) / FixedMath.PI;
		long units = (degrees * 2 << 8) / length;
		return (int) ((units + (units < 0 ? -128 : 128)) / 256);
	}

	// Number of points (after build)
	int size() {
		return count;
	}

	// Length of the track (16.16)
	int length() {
		return total;
	}

	int segmentCount() {
		return segments;
	}

	private int wrapSegment(int segment) {
		if (segments == 0) {
			return 0;
		}
		// Java's % keeps the sign, hence the correction for negative indices.
		segment %= segments;
		return segment < 0 ? segment + segments : segment;
	}

	// The segment that holds a track distance; distances wrap on a closed track and are clamped on an open one
	int findSegment(int distance) {
		if (segments == 0) {
			return 0;
		}
		if (closed && total > 0) {
			// Wrapped the same way; a negative distance counts back from the end.
			distance %= total;
			if (distance < 0) {
				distance += total;
			}
		}
		int low = 0;
		int high = segments - 1;
		while (low < high) {
			// Rounding middle up keeps the search moving when low takes it. The result is the last
			// segment starting at or before the distance: segment 0 before the start, the last one
			// past the end of an open track.
			int middle = (low + high + 1) >> 1;
			if (starts[middle] <= distance) {
				low = middle;
			} else {
				high = middle - 1;
			}
		}
		return low;
	}

	// Track distance where a segment starts (the index wraps: segmentStart(segmentCount()) is 0)
	int segmentStart(int segment) {
		return starts[wrapSegment(segment)];
	}

	// Curve value of a segment (index wraps): about +-1 gentle .. +-4 sharp, + = bending right
	int curveAt(int segment) {
		return curves[wrapSegment(segment)];
	}

	// The point a segment starts at (index wraps)
	int indexAt(int segment) {
		return wrapSegment(segment);
	}

	// A point's flags byte
	int flagsAt(int point) {
		return flags[point];
	}

	// The zone (track piece) of a point
	int zoneOf(int point) {
		return zones[point];
	}

	// Track distance of a zone's first point (the next zone's start if it has no point left)
	int zoneStart(int zone) {
		int next = -1;
		for (int i = 0; i < count; i++) {
			if (zones[i] == zone) {
				// A point past the last segment, the end of an open track, has no start of its
				// own, so the track length is returned.
				return i < segments ? starts[i] : total;
			}
			// next ends on the first point of the lowest zone above `zone`.
			if (zones[i] > zone && (next < 0 || zones[i] < zones[next])) {
				next = i;
			}
		}
		if (next >= 0 && next < segments) {
			return starts[next];
		}
		return total;
	}

	/**
	 * World place of a track position: out[0], out[1] = world x, z of the point `lateral` to the right of
	 * the path at track distance `distance`; out[2], out[3] = the path's unit direction there (dirX, dirZ).
	 */
	void locate(int[] out, int distance, int lateral) {
		if (segments == 0) {
			// With no segments there is no direction: lateral shifts x, and with no points at all
			// distance stands for z.
			out[0] = count > 0 ? xs[0] + lateral : lateral;
			out[1] = count > 0 ? zs[0] : distance;
			out[2] = 0;
			out[3] = 65536;
			return;
		}
		int s = findSegment(distance);
		// The same wrap as findSegment, so along is measured inside the segment found.
		if (closed && total > 0) {
			distance %= total;
			if (distance < 0) {
				distance += total;
			}
		}
		int next = s + 1 == count ? 0 : s + 1;
		long sx = (long) xs[next] - xs[s];
		long sz = (long) zs[next] - zs[s];
		int length = lengths[s];
		int dirX = 0;
		int dirZ = 65536;
		if (length > 0) {
			// The unit direction in 16.16: (sx << 16) / length.
			dirX = (int) ((sx << 16) / length);
			dirZ = (int) ((sz << 16) / length);
		}
		long along = distance - starts[s];
		// The right of direction (dirX, dirZ) is (dirZ, -dirX).
		out[0] = (int) (xs[s] + (along * dirX >> 16) + ((long) lateral * dirZ >> 16));
		out[1] = (int) (zs[s] + (along * dirZ >> 16) - ((long) lateral * dirX >> 16));
		out[2] = dirX;
		out[3] = dirZ;
	}

	/**
	 * Projects a world point onto the path: out[0] = lateral offset (+ = right of the driving direction),
	 * out[1] = track distance of the nearest point of the path. Only the segments that start in `zone` are
	 * searched, unless anyZone or zone < 0.
	 */
	void project(int[] out, int x, int z, int zone, boolean anyZone) {
		long bestDistance = Long.MAX_VALUE;
		int bestLateral = 0;
		int bestPosition = 0;
		// The second pass searches every segment and runs only when the first found none in the
		// zone.
		for (int pass = 0; pass < 2 && bestDistance == Long.MAX_VALUE; pass++) {
			for (int s = 0; s < segments; s++) {
				if (pass == 0 && !anyZone && zone >= 0 && zones[s] != zone) {
					continue;
				}
				int next = s + 1 == count ? 0 : s + 1;
				long sx = (long) xs[next] - xs[s];
				long sz = (long) zs[next] - zs[s];
				long px = (long) x - xs[s];
				long pz = (long) z - zs[s];
				int length = lengths[s];
				if (length <= 0) {
					continue;
				}
				// along = projection of p on the segment, in 16.16 units, clamped to the segment
				long along = (px * sx + pz * sz) / length;
				if (along < 0) {
					along = 0;
				} else if (along > length) {
					along = length;
				}
				// Cross product over length: the signed distance from the segment's line, + to the
				// right, not clamped.
				long lateral = (px * sz - pz * sx) / length;
				long cx = xs[s] + sx * along / length;
				long cz = zs[s] + sz * along / length;
				long ex = (long) x - cx;
				long ez = (long) z - cz;
				// Shifted by 4 so the sum of squares stays inside a long; it is only compared.
				long distance = (ex >> 4) * (ex >> 4) + (ez >> 4) * (ez >> 4);
				if (distance < bestDistance) {
					bestDistance = distance;
					bestLateral = (int) lateral;
					bestPosition = starts[s] + (int) along;
				}
			}
		}
		// along clamped to the length can put the end of the last segment at total, which on a
		// loop is distance 0.
		if (closed && total > 0 && bestPosition >= total) {
			bestPosition -= total;
		}
		out[0] = bestLateral;
		out[1] = bestPosition;
	}
}
