/*
 * Collects the regions that have a non-empty boundary, optionally filtered by country, and grows
 * one extent around all their boundary points. It then draws every boundary as a filled polygon
 * scaled into that extent. The PNG is written to a temporary file whose absolute path is returned,
 * and any exception yields null.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Zeichnet die Grenzen der Regionen als halbtransparente Flaechen in ein PNG, so dass Luecken
 * und Ueberlappungen der Abdeckung sichtbar werden.
 */
public class RegionTool {
	private static final int IMAGE_WIDTH = 1200;

	/**
	 * @param countryID nur Regionen dieses Lands; null oder leer = alle
	 * @return Name der geschriebenen PNG-Datei, null bei Fehler
	 */
	public static String paintRegionCoverage(List<Region> regions, String countryID) {
		try {
			List<Region> painted = new ArrayList<>();
			Extent extent = new Extent();
			for (Region region : regions) {
				Path boundary = region.getBoundary();
				if (boundary == null || boundary.getPoints().isEmpty()) {
					continue;
				}
				if (countryID != null && !countryID.isEmpty() && !countryID.equals(region.getCountryID())) {
					continue;
				}
				painted.add(region);
				for (Position3D pos : boundary.getPoints()) {
					extent.include(pos);
				}
			}
			// With no drawable region there is no extent to scale, so nothing is written.
			if (painted.isEmpty()) {
				return null;
			}
			double w = extent.getUr().x - extent.getLl().x;
			double h = extent.getUr().y - extent.getLl().y;
			// Height follows the aspect ratio of the extent, with a minimum of 1. For example, an
			// extent 2 wide and 1 high gives round(1200 * 1 / 2) = 600 pixels.
			int height = (int) Math.max(1, Math.round(IMAGE_WIDTH * h / w));
			BufferedImage img = new BufferedImage(IMAGE_WIDTH, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = img.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(Color.WHITE);
			g2.fillRect(0, 0, IMAGE_WIDTH, height);
			for (Region region : painted) {
				Polygon polygon = new Polygon();
				for (Position3D pos : region.getBoundary().getPoints()) {
					// Scaled by IMAGE_WIDTH - 1 and height - 1 so the far edges of the extent land
					// on the last pixel column and row, not one past it. y is flipped so north is
					// up.
					polygon.addPoint((int) Math.round((pos.x - extent.getLl().x) / w * (IMAGE_WIDTH - 1)),
							(int) Math.round((extent.getUr().y - pos.y) / h * (height - 1)));
				}
				// The fill has alpha 64, so overlapping regions stack into darker blue and
				// uncovered areas stay white.
				g2.setColor(new Color(0, 0, 255, 64));
				g2.fillPolygon(polygon);
				g2.setColor(Color.BLACK);
				g2.drawPolygon(polygon);
				// The label sits at the midpoint of the region's own boundary extent, scaled by
				// the full width and height.
				Position3D mid = region.getBoundary().getExtent().getMidpoint();
				g2.drawString(region.getName(), (int) ((mid.x - extent.getLl().x) / w * IMAGE_WIDTH),
						(int) ((extent.getUr().y - mid.y) / h * height));
			}
			g2.dispose();
			File file = File.createTempFile("regioncoverage_", ".png");
			ImageIO.write(img, "png", file);
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
