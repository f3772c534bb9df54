/*
 * Draws numbered outlines of page-sized sections of a tour's or a day's route over the map.
 * setData stores the route, section count, page size, optional section lengths and orientation.
 * printGMMap splits the route and fits each section into an extent. It draws each extent as a
 * coloured rectangle and keeps the extents for getExtent.
 */
package de.elbelio.tourenplaner.client.gui.layer;

import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public class PrintSectionsLayer extends MapPanelLayer {
	public Tour tour = null;
	public Day day = null;
	public int countSplits = 0;
	public int iWidth = 0;
	public int iHeight = 0;
	public double[] splitLengths = null;
	public int pageorientation = 0;
	final GMMapPanel parent;
	List<Extent> extents = new ArrayList<Extent>();
	/**
	 * Five colours repeated seven times, 35 entries; the zoom chosen for a section indexes this
	 * array directly, so it must lie in 0..34, and zoom 14 gives yellow.
	 */
	final Color layerColor[] = { Color.red, Color.green, Color.orange, Color.cyan, Color.yellow, Color.red, Color.green,
			Color.orange, Color.cyan, Color.yellow, Color.red, Color.green, Color.orange, Color.cyan, Color.yellow,
			Color.red, Color.green, Color.orange, Color.cyan, Color.yellow, Color.red, Color.green, Color.orange,
			Color.cyan, Color.yellow, Color.red, Color.green, Color.orange, Color.cyan, Color.yellow, Color.red,
			Color.green, Color.orange, Color.cyan, Color.yellow };

	public PrintSectionsLayer(GMMapPanel parent) {
		this.parent = parent;
	}

	/**
	 * Only stores the values; nothing is drawn until the next printGMMap call reads them.
	 */
	public void setData(Tour tour, Day day, int countSplits, int iWidth, int iHeight, double[] splitLengths,
			int pageorientation) {
		this.tour = tour;
		this.day = day;
		this.countSplits = countSplits;
		this.iWidth = iWidth;
		this.iHeight = iHeight;
		this.splitLengths = splitLengths;
		this.pageorientation = pageorientation;
	}

	@Override
	public void printGMMap(Graphics2D g2, int width, int height) {
		// With neither set there is no route; when both are set the tour wins.
		if (day == null && tour == null)
			return;

		List<Path> list = new ArrayList<Path>();
		if (tour != null)
			tour.getTotalPath(list);
		else
			day.getTotalPath(list);
		// Only the first path is used, so the list must not be empty.
		Path path = list.get(0);
		Path[] splitpaths;
		if (splitLengths != null)
			splitpaths = path.splitToGivenDistance(splitLengths);
		else
			splitpaths = path.splitToEqualDistance(countSplits);
		// Rebuilt on each paint, so getExtent sees only the last paint; a skipped null section
		// adds no entry, shifting later indices down.
		extents = new ArrayList<Extent>();
		// Runs countSplits times in both branches, so splitpaths needs at least that many entries.
		for (int i = 0; i < countSplits; i++) {
			if (splitpaths[i] == null)
				continue;
			int iPrintWidth = iWidth;
			int iPrintHeight = iHeight;
			Path pathToPrint = splitpaths[i];
			Extent pathextent = pathToPrint.getExtent();
			// Mode 0 turns the page only for sections taller than wide (ratio below 0.95), mode 1
			// always turns it, other values keep it: iWidth 800, iHeight 600 and ratio 0.5 in mode
			// 0 give 600 by 800.
			if (pageorientation == 0) {
				if ((pathextent != null) && (pathextent.getWidthHeightRatio() < 0.95)) {
					iPrintHeight = iWidth;
					iPrintWidth = iHeight;
				}
			} else if (pageorientation == 1) {
				iPrintHeight = iWidth;
				iPrintWidth = iHeight;
			}
			GMMapPanel.BoundsRecalcResult boundsRecalcResult = GMMapPanel.calculateBoundsFromExtent(14, pathextent,
					iPrintWidth, iPrintHeight);
			Extent extentToPrint = boundsRecalcResult.getAsExtentAndWriteToUlLr(null, null);
			int zoomToPrint = boundsRecalcResult.getZoom();
			extents.add(extentToPrint);
			g2.setColor(layerColor[zoomToPrint]);
			Point2D.Double scrUR = this.parent.userToScreen(extentToPrint.getUr());
			Point2D.Double scrLL = this.parent.userToScreen(extentToPrint.getLl());
			// Top, left, bottom and right edges between the screen points of the upper-right and
			// lower-left corners.
			g2.draw(new Line2D.Double(scrUR.getX(), scrUR.getY(), scrLL.getX(), scrUR.getY()));
			g2.draw(new Line2D.Double(scrLL.getX(), scrUR.getY(), scrLL.getX(), scrLL.getY()));
			g2.draw(new Line2D.Double(scrLL.getX(), scrLL.getY(), scrUR.getX(), scrLL.getY()));
			g2.draw(new Line2D.Double(scrUR.getX(), scrLL.getY(), scrUR.getX(), scrUR.getY()));
			g2.setColor(Color.DARK_GRAY);
			// The 1-based section number, placed 12 pixels below the lower-left corner; four dark
			// grey copies offset by one pixel outline the white text.
			String name = "" + (i + 1);
			int x = (int) scrLL.getX();
			int y = (int) scrLL.getY() + 12;
			g2.drawString(name, x + 1, y);
			g2.drawString(name, x - 1, y);
			g2.drawString(name, x, y + 1);
			g2.drawString(name, x, y - 1);
			g2.setColor(Color.white);
			g2.drawString(name, x, y);
		}

	}

	/**
	 * Returns the extent stored at that position by the last paint, or null past the end.
	 */
	public Extent getExtent(int idx) {
		if (extents == null)
			return null;
		if (idx > extents.size() - 1)
			return null;
		return extents.get(idx);
	}

}
