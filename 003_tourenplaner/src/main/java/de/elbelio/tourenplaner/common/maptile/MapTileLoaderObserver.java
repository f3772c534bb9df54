package de.elbelio.tourenplaner.common.maptile;

/**
 * Is told when a map tile was loaded.
 */
public interface MapTileLoaderObserver {

	/**
	 * @param complete whether all tiles asked for are loaded; null when unknown
	 */
	void onTileAvailable(Boolean complete);
}
