/*
 * A Path drawn as separate line segments between consecutive points in the river colour. It is
 * skipped when its extent lies outside the visible area, and the previous graphics colour is
 * restored afterwards.
 */
package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.client.gui.DrawSettings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * A river drawn as a polyline; the list is stored in {@code rivers.gz}.
 */
public class River extends Path {

	public static final Color RIVER_COLOR = new Color(153, 179, 204, 255);
	public static final long serialVersionUID = 1L;

	public void draw(Graphics2D g2, DrawSettings settings) {
		if (this.extent == null)
			getExtent();
		if (this.extent.isDisjunct(settings.userextent))
			return;
		Color oldcolor = g2.getColor();
		g2.setColor(RIVER_COLOR);
		// Each step joins point i to point i+1, so a path with fewer than two points draws
		// nothing.
		for (int i = 0; i < this.points.size() - 1; i++) {
			Point2D scrpos = settings.userToScreen(this.points.get(i));
			Point2D scrpos2 = settings.userToScreen(this.points.get(i + 1));
			g2.draw(new Line2D.Double(scrpos.getX(), scrpos.getY(), scrpos2.getX(), scrpos2.getY()));
		}
		g2.setColor(oldcolor);
	}
}
