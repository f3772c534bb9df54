package de.elbelio.tourenplaner.common;

/**
 * Quadkeys of map tiles (quadtree tile addressing).
 */
public class QuadTreeTileSystem {

	/**
	 * @return the quadkey of the tile holding the pixel at the zoom level, one digit per level
	 */
	public static String PixelXYToQuadKey(long pixelX, long pixelY, int levelOfDetail) {
		long tileX = pixelX / 256;
		long tileY = pixelY / 256;
		StringBuilder quadKey = new StringBuilder();
		for (int i = levelOfDetail; i > 0; i--) {
			char digit = '0';
			long mask = 1L << (i - 1);
			if ((tileX & mask) != 0)
				digit++;
			if ((tileY & mask) != 0)
				digit += 2;
			quadKey.append(digit);
		}
		return quadKey.toString();
	}
}
