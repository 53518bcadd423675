package unnamed;

/*
 * Font ids (ResourceLoader fonts): TextRenderer.prepare() builds font i with
 * ResourceLoader.createFont(Archive.loadResource(fileIds[i]), archive.getResource(resourceIds[i])).
 * Three fonts: 0 title/large bold, 1 body (medium; sliders, lists, HUD), 2 small.
 *   fileIds     = { 89, 90, 91 }  font records (face, style, size, line spacing -> a MIDP system Font)
 *   resourceIds = { 92, 93, 94 }  font colour records (text RGB, optional shadow RGB)
 * Resource 88 = the start-up font record (same format as 89-91), set before the language is known.
 */
public interface LookupTables {

	/**
	 * Both prepare() loops run over resourceIds.length and index fileIds with the same i, so
	 * fileIds and resourceIds must stay the same length and in matching order.
	 */
	public static final int[] dampingFactors = { 52428, 45875, 0, 6553, 45875,
			45875 };

	public static final int[] scaleSteps = { 19660, 29491, 39321, 52428, 65536 };

	public static final int[] easingSteps = { 39321, 52428, 78643, 117964,
			170393 };

	public static final int[] scaleTable = { 393216, 458752, 524288, 589824,
			655360 };

	public static final int[] decayTable = { 222822, 199884, 176947, 154009,
			131072 };

	public static final int[] growthTable = { 52428, 78643, 104857, 131072,
			170393 };

	public static final int[] sizeSteps = { 1310720, 1212416, 1048576, 983040,
			917504 };

	public static final int[] rampTable = { 65536, 77234, 88941, 100644, 112253 };

	public static final int[] blendTable = { 65536, 72089, 78643, 91750, 111411 };

	public static final int[] slotMap = { -1, -1, 29, 26, 30, -1, -1, -1, 32, -1,
			33, 27, -1, -1 };

	public static final int[] codeMap = initCodeMap();

	static int[] initCodeMap() {
		int[] values = { 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W' };
		return new int[] { 'N', -1, -1, 'Q', -1, 'R', -1 };
	}

	/**
	 * Parallel to tourNameTextIds: entry i of each belongs to the same tour, and both hold seven
	 * entries.
	 */
	public static final int[] tourNumberTextIds = { 167, 168, 169, 170, 171, 172, 173 };

	public static final int[] tourNameTextIds = { 174, 175, 176, 177, 178, 179, 180 };

	public static final int[] keyCodesA = { 34, 26, 277, 42, 183, 36, 185, 37,
			186, 35, 187, 40, 189, 39 };

	/**
	 * The first fourteen entries repeat keyCodesA in the same order.
	 */
	public static final int[] keyCodesB = { 34, 26, 277, 42, 183, 36, 185, 37,
			186, 35, 187, 40, 189, 39, 189, 39, -1, -1, 187, 40 };

	public static final byte[] byteCodes = { -1, -1, 12, 25, 33, 50, 65 };

	public static final int[] fileIds = { 89, 90, 91 };

	public static final int[] resourceIds = { 92, 93, 94 };

	// Names of the seven event groups (car customization sub-menus), by group index
	public static final int[] groupTextIds = { 280, 281, 282, 283, 284, 285, 286 };

	// Road lateral limits of the race, 16.16 lateral units (0 = road centre):
	// [0] off-road threshold, [1] traffic lateral range, [2] edge width (wall = [0] + [2]),
	// [3] margin beyond the wall, [4] extra
	public static final int[] layout = { 55705, 45875, 26214, 6554, 32768 };
}
