package de.elbelio.tourenplaner.common.maptile;

import javax.swing.ImageIcon;

/**
 * A map tile in the tile cache with its loading state.
 */
public class LoadedTile {

	/** 0 empty, 1 loading, 2 loaded, 3 failed */
	private volatile int status = 0;
	private volatile ImageIcon icon = null;
	private final String id;

	public LoadedTile(String id) {
		this.id = id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public ImageIcon getIcon() {
		return icon;
	}

	public void setIcon(ImageIcon icon) {
		this.icon = icon;
	}

	@Override
	public String toString() {
		return id + ":" + status;
	}
}
