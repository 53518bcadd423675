package unnamed;

/**
 * 16.16 fixed-point arithmetic (1.0 = 65536). Angles are radians in 16.16 (PI = 205887, 15 degrees = 17157),
 * except toRotation, which gives the 16.16 degrees that GameCanvas.rotate takes.
 */
final class FixedMath {

	/**
	 * 1.0 in 16.16. PI, TWO_PI and HALF_PI are the radian constants scaled by 65536.
	 */
	static final int ONE = 65536;
	static final int PI = 205887;
	static final int TWO_PI = 411775;
	static final int HALF_PI = 102944;

	// sin over a quarter turn in 256 steps (257 values)
	private static final int[] SIN = {
		0, 402, 804, 1206, 1608, 2010, 2412, 2814, 3216, 3617, 4019, 4420, 4821, 5222, 5623, 6023, 6424, 6824,
		7224, 7623, 8022, 8421, 8820, 9218, 9616, 10014, 10411, 10808, 11204, 11600, 11996, 12391, 12785, 13180,
		13573, 13966, 14359, 14751, 15143, 15534, 15924, 16314, 16703, 17091, 17479, 17867, 18253, 18639, 19024,
		19409, 19792, 20175, 20557, 20939, 21320, 21699, 22078, 22457, 22834, 23210, 23586, 23961, 24335, 24708,
		25080, 25451, 25821, 26190, 26558, 26925, 27291, 27656, 28020, 28383, 28745, 29106, 29466, 29824, 30182,
		30538, 30893, 31248, 31600, 31952, 32303, 32652, 33000, 33347, 33692, 34037, 34380, 34721, 35062, 35401,
		35738, 36075, 36410, 36744, 37076, 37407, 37736, 38064, 38391, 38716, 39040, 39362, 39683, 40002, 40320,
		40636, 40951, 41264, 41576, 41886, 42194, 42501, 42806, 43110, 43412, 43713, 44011, 44308, 44604, 44898,
		45190, 45480, 45769, 46056, 46341, 46624, 46906, 47186, 47464, 47741, 48015, 48288, 48559, 48828, 49095,
		49361, 49624, 49886, 50146, 50404, 50660, 50914, 51166, 51417, 51665, 51911, 52156, 52398, 52639, 52878,
		53114, 53349, 53581, 53812, 54040, 54267, 54491, 54714, 54934, 55152, 55368, 55582, 55794, 56004, 56212,
		56418, 56621, 56823, 57022, 57219, 57414, 57607, 57798, 57986, 58172, 58356, 58538, 58718, 58896, 59071,
		59244, 59415, 59583, 59750, 59914, 60075, 60235, 60392, 60547, 60700, 60851, 60999, 61145, 61288, 61429,
		61568, 61705, 61839, 61971, 62101, 62228, 62353, 62476, 62596, 62714, 62830, 62943, 63054, 63162, 63268,
		63372, 63473, 63572, 63668, 63763, 63854, 63944, 64031, 64115, 64197, 64277, 64354, 64429, 64501, 64571,
		64639, 64704, 64766, 64827, 64884, 64940, 64993, 65043, 65091, 65137, 65180, 65220, 65259, 65294, 65328,
		65358, 65387, 65413, 65436, 65457, 65476, 65492, 65505, 65516, 65525, 65531, 65535, 65536
	};

	// atan(i / 256) for i = 0 .. 256
	private static final int[] ATAN = {
		0, 256, 512, 768, 1024, 1280, 1536, 1792, 2047, 2303, 2559, 2814, 3070, 3325, 3580, 3836, 4091, 4346, 4600,
		4855, 5110, 5364, 5618, 5872, 6126, 6380, 6633, 6887, 7140, 7392, 7645, 7898, 8150, 8402, 8653, 8905, 9156,
		9407, 9657, 9908, 10158, 10408, 10657, 10906, 11155, 11403, 11652, 11899, 12147, 12394, 12641, 12887,
		13133, 13379, 13624, 13869, 14114, 14358, 14601, 14845, 15088, 15330, 15572, 15814, 16055, 16296, 16536,
		16776, 17015, 17254, 17492, 17730, 17968, 18205, 18441, 18677, 18913, 19148, 19382, 19616, 19850, 20083,
		20315, 20547, 20779, 21009, 21240, 21469, 21699, 21927, 22156, 22383, 22610, 22836, 23062, 23288, 23512,
		23737, 23960, 24183, 24406, 24627, 24849, 25069, 25289, 25509, 25727, 25946, 26163, 26380, 26597, 26813,
		27028, 27242, 27456, 27670, 27882, 28094, 28306, 28517, 28727, 28936, 29145, 29354, 29561, 29768, 29975,
		30180, 30386, 30590, 30794, 30997, 31200, 31402, 31603, 31803, 32003, 32203, 32401, 32600, 32797, 32994,
		33190, 33385, 33580, 33774, 33968, 34160, 34353, 34544, 34735, 34925, 35115, 35304, 35492, 35680, 35867,
		36053, 36239, 36424, 36608, 36792, 36975, 37158, 37340, 37521, 37701, 37881, 38060, 38239, 38417, 38594,
		38771, 38947, 39123, 39297, 39472, 39645, 39818, 39990, 40162, 40333, 40503, 40673, 40842, 41010, 41178,
		41346, 41512, 41678, 41844, 42008, 42172, 42336, 42499, 42661, 42823, 42984, 43145, 43304, 43464, 43622,
		43780, 43938, 44095, 44251, 44407, 44562, 44716, 44870, 45024, 45176, 45328, 45480, 45631, 45781, 45931,
		46080, 46229, 46377, 46525, 46672, 46818, 46964, 47109, 47254, 47398, 47542, 47685, 47827, 47969, 48111,
		48251, 48392, 48531, 48671, 48809, 48947, 49085, 49222, 49359, 49495, 49630, 49765, 49899, 50033, 50167,
		50299, 50432, 50563, 50695, 50826, 50956, 51086, 51215, 51344, 51472
	};

	private FixedMath() {
	}

	// a * b
	static int mul(int a, int b) {
		// The product is taken in long so it cannot overflow before the shift. For example, mul(2
		// * ONE, 3 * ONE) = 6 * ONE. The shift rounds toward negative infinity.
		return (int) ((long) a * b >> 16);
	}

	// a / b; 0 / 0 is 0, another a / 0 the largest value of a's sign; results past the int range saturate
	static int div(int a, int b) {
		if (b == 0) {
			return a == 0 ? 0 : a < 0 ? Integer.MIN_VALUE : Integer.MAX_VALUE;
		}
		// a is widened before the shift so its high bits survive. For example, 1.5 / 0.5: (98304
		// << 16) / 32768 = 196608 = 3.0.
		long q = ((long) a << 16) / b;
		if (q > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}
		if (q < Integer.MIN_VALUE) {
			return Integer.MIN_VALUE;
		}
		return (int) q;
	}

	// Square root of a 16.16 value (0 for negative values)
	static int sqrt(int x) {
		if (x <= 0) {
			return 0;
		}
		// The extra 16 bits keep the root in 16.16. For example, 4.0 = 262144; 262144 << 16 =
		// 2^34, and its root 2^17 = 131072 = 2.0.
		return (int) isqrt((long) x << 16);
	}

	// Integer square root of a non-negative long
	static long isqrt(long n) {
		if (n <= 0) {
			return 0;
		}
		long root = 0;
		// Starts at the largest power of four in a long, then drops to the largest one not above
		// n. The root is then built bit by bit, two bits of n per step.
		long bit = 1L << 62;
		while (bit > n) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (n >= root + bit) {
				n -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return root;
	}

	// Where t lies between a (0.0) and b (1.0); not clamped
	static int progress(int a, int b, int t) {
		if (b == a) {
			// An empty range gives a step: 0 before a, 1.0 from a onward, so no division by zero
			// occurs.
			return t < a ? 0 : ONE;
		}
		return div(t - a, b - a);
	}

	// a + (b - a) * t
	static int lerp(int a, int b, int t) {
		return a + mul(b - a, t);
	}

	static int clamp(int min, int max, int value) {
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}

	/**
	 * Maps a whole turn onto 65536 steps: 10 bits of table index (four quadrants of 256) and 6
	 * bits of fraction. For example, HALF_PI gives 16384, which is index 256, quadrant 1, i 0, so
	 * SIN[256] = 1.0.
	 */
	static int sin(int angle) {
		// angle in 1024ths of a turn, 6 bits of fraction
		long turn = ((long) wrapAngle(angle) << 16) / TWO_PI;
		// wrapAngle can return a negative angle. Adding a full turn brings it into 0 .. 65535; for
		// example, -PI gives -32768, which becomes 32768.
		if (turn < 0) {
			turn += 65536;
		}
		int steps = (int) turn;
		int index = steps >> 6 & 1023;
		int fraction = steps & 63;
		int quadrant = index >> 8;
		int i = index & 255;
		int a;
		int b;
		// Odd quadrants read the quarter table backwards, since sin(PI/2 + x) = sin(PI/2 - x). The
		// table has 257 entries, so i + 1 and 256 - i stay in range.
		if ((quadrant & 1) == 0) {
			a = SIN[i];
			b = SIN[i + 1];
		} else {
			a = SIN[256 - i];
			b = SIN[255 - i];
		}
		// Linear interpolation between neighbouring table entries, by fraction / 64.
		int value = a + ((b - a) * fraction >> 6);
		return quadrant < 2 ? value : -value;
	}

	static int cos(int angle) {
		return sin(angle + HALF_PI);
	}

	// Angle of the vector (x, y) from the x axis, in (-PI, PI]; atan2(y, x) like Math.atan2
	static int atan2(int y, int x) {
		if (x == 0 && y == 0) {
			return 0;
		}
		// Absolute values are taken in long, so Integer.MIN_VALUE does not overflow.
		long ax = x < 0 ? -(long) x : x;
		long ay = y < 0 ? -(long) y : y;
		int angle;
		// The table only covers ratios up to 1.0. For steeper vectors the angle is taken as PI/2
		// minus the complement.
		if (ay <= ax) {
			angle = atanRatio(ay, ax);
		} else {
			angle = HALF_PI - atanRatio(ax, ay);
		}
		// Mirrors into the left half-plane. y = 0 with x < 0 gives +PI, which keeps the result in
		// (-PI, PI].
		if (x < 0) {
			angle = PI - angle;
		}
		return y < 0 ? -angle : angle;
	}

	// atan(num / den) for 0 <= num <= den, den > 0
	private static int atanRatio(long num, long den) {
		// The ratio is 16.16 in 0 .. 1.0: the top bits index the table and the low 8 bits
		// interpolate. Index 256 only occurs when num == den, giving atan(1).
		long ratio = (num << 16) / den;
		int index = (int) (ratio >> 8);
		if (index >= 256) {
			return ATAN[256];
		}
		int fraction = (int) (ratio & 255);
		return ATAN[index] + ((ATAN[index + 1] - ATAN[index]) * fraction >> 8);
	}

	// acos of a 16.16 value in [-1.0, 1.0], radians 0 .. PI
	static int acos(int x) {
		// Clamping keeps mul(x, x) at most ONE, so sqrt never sees a negative value.
		x = clamp(-ONE, ONE, x);
		// The y argument is never negative, so the result stays in 0 .. PI.
		return atan2(sqrt(ONE - mul(x, x)), x);
	}

	// The same angle in [-PI, PI)
	static int wrapAngle(int angle) {
		// After %, the angle lies strictly within one turn either way, so one correction is
		// enough. For example, 4.0 (262144) is at least PI and becomes 262144 - 411775 = -149631.
		if (angle >= PI || angle < -PI) {
			angle %= TWO_PI;
			if (angle >= PI) {
				angle -= TWO_PI;
			} else if (angle < -PI) {
				angle += TWO_PI;
			}
		}
		return angle;
	}

	// A heading (radians, measured like atan2(dirX, dirZ): from +z towards +x) as the angle that
	// GameCanvas.rotate takes (16.16 degrees, x' = x cos - z sin, z' = x sin + z cos) to turn +z onto it
	static int toRotation(int heading) {
		// Computed in long because heading * (180 << 16) exceeds int. The sign is flipped; for
		// example, HALF_PI gives about -90 * 65536.
		return (int) (-(long) heading * (180L << 16) / PI);
	}
}
