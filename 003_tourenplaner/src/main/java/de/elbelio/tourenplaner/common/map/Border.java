/*
 * Draws a border as a chain of screen line segments. It skips the border when its extent lies
 * outside the visible area, and it rebuilds a simplified point list only when the scale has
 * changed a lot since the last simplification.
 */
package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.common.geom.DouglasPeucker;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public class Border extends Path {

	/*
	 * Beschreibung Grenze
	 */

	public static final Color BORDER_COLOR = new Color ( 155, 154, 204, 255 );
	public static final long serialVersionUID = 1L;

	public void draw (Graphics2D g2, DrawSettings settings) {
		// Relies on getExtent to fill the cached extent, which the next line reads.
		if (this.extent == null)
			getExtent();
		if (this.extent.isDisjunct(settings.userextent)) return;
		if (settings.scale != 0) {
			// Rebuilds only when the scale has more than doubled or halved. For example, drawscale
			// 10 and a new scale of 25 give a change of 2.5, so the points are reduced with a
			// tolerance of 2.0 / 25 = 0.08.
			double change = settings.scale / this.drawscale;
			if (change > 2 || change < 0.5) {
				this.drawscale = settings.scale;
				this.drawpoints = DouglasPeucker.reducePointList(this.points, 2.0 / settings.scale, false);
			}
		}
		// Falls back to the full point list when the scale is zero or no reduction has been made
		// yet.
		if (this.drawpoints == null) this.drawpoints = this.points;
		// Draws segments between neighbouring points, so a list with fewer than two points draws
		// nothing.
		for (int i = 0; i < this.drawpoints.size()-1; i++) {
			Position3D p1 = this.drawpoints.get(i);
			Position3D p2 = this.drawpoints.get(i+1);
			Point2D scrpos = settings.userToScreen(p1);
			Point2D scrpos2 = settings.userToScreen(p2);
			g2.draw ( new Line2D.Double( scrpos.getX(), scrpos.getY(), scrpos2.getX(), scrpos2.getY() ) );
		}
	 }
}
