package unnamed;

/**
 * A track piece's box in world x/z: filled by the track loader from the piece
 * model's corners, read to find the piece a world point lies in.
 */
final class Bounds {

	/**
	 * Plain fields with no checks here; whoever fills them keeps min at or below max.
	 */
	int minX;
	int minZ;
	int maxX;
	int maxZ;
}
