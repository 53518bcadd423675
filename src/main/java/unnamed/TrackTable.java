package unnamed;

/**
 * Per track t: musicIds[2t] the message script (Effects) started on page 27 (-1 none), musicIds[2t + 1] spare.
 * Written by tools/make_data.py.
 */
public interface TrackTable {

	/**
	 * Seven tracks, two entries each; every entry is -1, so no track starts a script.
	 */
	public static final int[] musicIds = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
}
