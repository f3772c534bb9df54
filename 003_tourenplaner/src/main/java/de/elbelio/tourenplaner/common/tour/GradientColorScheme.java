/*
 * Maps a gradient in percent to a colour and draws a colour legend. getColor ignores the sign,
 * finds the band of LIMITS the value falls in and blends linearly between the COLORS at the band's
 * two ends. Values from 20 upwards take the last colour. The alpha variant and the legend both
 * build on getColor, and the legend is labelled at steps of about a tenth of its range.
 */
package de.elbelio.tourenplaner.common.tour;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Colours of gradients in percent: green for the flat, through yellow, orange and red to dark
 * violet for 20 % and more.
 */
public class GradientColorScheme {

	/**
	 * Band edges in ascending order. Each edge pairs with the colour of the same index, so both
	 * arrays must keep the same length.
	 */
	private static final double[] LIMITS = { 0, 3, 6, 9, 12, 15, 20 };
	private static final Color[] COLORS = {
			new Color(0, 160, 0), new Color(150, 210, 0), new Color(255, 230, 0), new Color(255, 150, 0),
			new Color(230, 30, 0), new Color(150, 0, 30), new Color(80, 0, 90) };

	public Color getColor(double gradient) {
		double g = Math.abs(gradient);
		// This check also keeps the loop below from reading past the end of LIMITS.
		if (g >= LIMITS[LIMITS.length - 1])
			return COLORS[COLORS.length - 1];
		int i = 0;
		while (g >= LIMITS[i + 1])
			i++;
		// Position within the band, from 0 to 1. For -7.5, g is 7.5, i stops at 2 (band 6..9) and
		// t is 0.5, giving (255, 190, 0).
		double t = (g - LIMITS[i]) / (LIMITS[i + 1] - LIMITS[i]);
		Color a = COLORS[i];
		Color b = COLORS[i + 1];
		return new Color((int) Math.round(a.getRed() + t * (b.getRed() - a.getRed())),
				(int) Math.round(a.getGreen() + t * (b.getGreen() - a.getGreen())),
				(int) Math.round(a.getBlue() + t * (b.getBlue() - a.getBlue())));
	}

	public Color getColor(double gradient, short alpha) {
		Color c = getColor(gradient);
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
	}

	/**
	 * A legend: a bar of the colours from maxGradient (top) to minGradient (bottom), labelled in
	 * percent.
	 */
	public BufferedImage getImageVertical(int width, int height, int minGradient, int maxGradient) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = img.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		int barWidth = width / 3;
		for (int y = 0; y < height; y++) {
			// Row 0 shows maxGradient and the last row shows minGradient; the divisor of at least
			// 1 avoids division by zero for a one-pixel-high image.
			double gradient = maxGradient - (maxGradient - minGradient) * (double) y / Math.max(1, height - 1);
			g2.setColor(getColor(gradient));
			g2.drawLine(0, y, barWidth, y);
		}
		g2.setColor(Color.BLACK);
		g2.setFont(new Font("SansSerif", Font.PLAIN, Math.max(8, height / 40)));
		// For -20..20 this labels every 4 %; a range under 20 gives a step of 1.
		int step = Math.max(1, (maxGradient - minGradient) / 10);
		for (int gradient = minGradient; gradient <= maxGradient; gradient += step) {
			int y = (int) Math.round((double) (maxGradient - gradient) / Math.max(1, maxGradient - minGradient) * (height - 1));
			// Keeps each label's baseline between the font ascent and two pixels above the bottom,
			// so no label is cut off.
			y = Math.min(height - 2, Math.max(g2.getFontMetrics().getAscent(), y));
			g2.drawString(gradient + " %", barWidth + 4, y);
		}
		g2.dispose();
		return img;
	}
}
