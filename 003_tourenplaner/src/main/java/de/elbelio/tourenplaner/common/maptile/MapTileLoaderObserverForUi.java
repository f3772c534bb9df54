package de.elbelio.tourenplaner.common.maptile;

import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.WindowBuffer;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ist der Beobachter eines Map Tile Loader, um beim Laden einer Kartenkachel
 * die UI zu Repainten anzustoßen, damit die Karte Stück für Stück
 * mitgezeichnet wird.
 */
public class MapTileLoaderObserverForUi implements MapTileLoaderObserver {

	/**
	 * Only the repaint request is used; the timer, logger and both buffers are kept but never read
	 * by this class.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(MapTileLoaderObserverForUi.class);

	private final GMMapPanel gmMapPanel;

	final ScheduledExecutorService timer = new ScheduledThreadPoolExecutor(1);

	private final WindowBuffer.MFWindowBuffer backgroundBuf;
	private final WindowBuffer qdtpBuf;

	public MapTileLoaderObserverForUi(GMMapPanel gmMapPanel, WindowBuffer.MFWindowBuffer backgroundBuf, WindowBuffer qdtpBuf) {
		this.gmMapPanel = gmMapPanel;
		this.backgroundBuf = backgroundBuf;
		this.qdtpBuf = qdtpBuf;
	}

	/**
	 * onTileAvailable is called when loading a tile has finished
	 */
	@Override
	public synchronized void onTileAvailable(Boolean complete) {
		// A request rather than a direct paint, so each tile arrival from a loader thread only
		// asks the panel to redraw; the complete flag is ignored.
		gmMapPanel.requestRepaint();
	}
}
