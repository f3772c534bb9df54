package de.elbelio.tourenplaner.common.maptile;

import de.elbelio.tourenplaner.common.maptile.mapsforge.ListeningCanvas;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ist der Beobachter eines Map Tile Loader, um beim Laden einer Kartenkachel
 * die UI zu Repainten anzustoßen, damit die Karte Stück für Stück
 * mitgezeichnet wird.
 * 
 * @see MapTileLoaderObserverForUi
 */
public abstract class MapTileLoaderObserverFullRepaint implements MapTileLoaderObserver, ListeningCanvas.AllDrawnListener {

	private static final Logger LOG = LoggerFactory.getLogger(MapTileLoaderObserverFullRepaint.class);

	/**
	 * Is called from onTileAvailable when loading a tile has finished
	 */
	protected abstract void doOnTileCreated(Boolean complete);

	/**
	 * Called once the canvas reports that everything has been drawn, as opposed to once per tile.
	 */
	protected abstract void doOnAll();

	@Override
	public void onTileAvailable(Boolean complete) {
		// The flag is passed on unchanged and may be null, which is what MapTileProvider sends.
		LOG.debug("FullRepaintObserver onTileAvailable complete?={}", complete);
		doOnTileCreated(complete);
	}

	@Override
	public void onAllDrawn(int drawn) {
		// The drawn count is only logged; subclasses receive no argument.
		LOG.debug("FullRepaintObserver onAllDrawn drawn={}", drawn);
		doOnAll();
	}
}
