package de.elbelio.tourenplaner.client.gui.layer;

import java.awt.Graphics2D;

/**
 * A layer drawn on top of the tile map while it is active.
 */
public abstract class MapPanelLayer {

	private boolean active = false;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public abstract void printGMMap(Graphics2D g2, int width, int height);
}
