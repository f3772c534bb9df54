package de.elbelio.tourenplaner.common.map;

import java.awt.Font;

/**
 * Fonts for landmark names, chosen by landmark type, size class and map scale.
 */
public class LandmarkFontProvider {

	public static final Font fontBig = new Font("SansSerif", Font.PLAIN, 14);
	public static final Font fontBigBold = new Font("SansSerif", Font.BOLD, 14);
	public static final Font fontMedium = new Font("SansSerif", Font.PLAIN, 12);
	public static final Font fontMediumBold = new Font("SansSerif", Font.BOLD, 12);
	public static final Font fontSmall = new Font("SansSerif", Font.PLAIN, 10);
	public static final Font fontSmallBold = new Font("SansSerif", Font.BOLD, 10);

	/**
	 * Scale times size a landmark needs to be shown: a size-10 landmark shows from scale 200
	 * (pixels per degree), a size-2 landmark from scale 1000.
	 */
	private static final double VISIBILITY_LIMIT = 2000.0;

	/**
	 * Scale from which crossroads (type 3) are shown.
	 */
	private static final double CROSSROADS_LIMIT = 4000.0;

	/**
	 * @param type landmark type (1 pass, 2 place, 3 crossroads, others: own and custom points)
	 * @param size size class 1..10
	 * @param scale pixels per degree
	 * @return the font, or null when the landmark is too small to be shown at this scale
	 */
	public static Font getFont(int type, int size, double scale) {
		if (type == 3)
			return (scale > CROSSROADS_LIMIT) ? fontSmall : null;
		if (type != 1 && type != 2)
			return fontMedium;
		if (size * scale < VISIBILITY_LIMIT)
			return null;
		boolean bold = (type == 1);
		if (size >= 8)
			return bold ? fontBigBold : fontBig;
		if (size >= 5)
			return bold ? fontMediumBold : fontMedium;
		return bold ? fontSmallBold : fontSmall;
	}
}
