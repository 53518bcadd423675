package unnamed;

/**
 * Track file ids -> road model index (table 76) for segments and object type for objects
 * (4/6 collectable, 17 speed trap, 18 checkpoint, 23 start, 24 finish). Written by tools/make_data.py.
 */
public interface Mapping {

	/**
	 * Every file id maps to itself: index i holds i for ids 0 to 24.
	 */
	public static final short[] ids = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24 };
}
