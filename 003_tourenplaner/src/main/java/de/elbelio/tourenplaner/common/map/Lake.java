/*
 * A Path whose points are drawn as a closed, filled polygon in the lake colour, with a darker
 * outline when showborder is set; the caller's graphics colour is restored afterwards.
 */
package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.client.gui.DrawSettings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * A lake drawn as a filled polygon; the list is stored in {@code lake.gz}.
 */
public class Lake extends Path {

	public static final Color LAKE_COLOR = new Color(153, 179, 204, 255);
	public static final long serialVersionUID = 1L;

	private boolean showborder = false;

	public boolean isShowborder() {
		return showborder;
	}

	public void setShowborder(boolean showborder) {
		this.showborder = showborder;
	}

	public void draw(Graphics2D g2, DrawSettings settings) {
		// The extent is computed on first use because the visibility test below needs it.
		if (this.extent == null)
			getExtent();
		// Fewer than three points cannot enclose an area, and a lake outside the visible extent is
		// not drawn.
		if (this.points.size() < 3 || this.extent.isDisjunct(settings.userextent))
			return;
		GeneralPath gp = new GeneralPath();
		for (int i = 0; i < this.points.size(); i++) {
			Point2D scrpos = settings.userToScreen(this.points.get(i));
			if (i == 0)
				gp.moveTo(scrpos.getX(), scrpos.getY());
			else
				gp.lineTo(scrpos.getX(), scrpos.getY());
		}
		gp.closePath();
		Color oldcolor = g2.getColor();
		g2.setColor(LAKE_COLOR);
		g2.fill(gp);
		if (showborder) {
			g2.setColor(LAKE_COLOR.darker());
			g2.draw(gp);
		}
		g2.setColor(oldcolor);
	}
}
