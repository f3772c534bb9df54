/*
 * Renders map tiles from the given data store into a view's per-view tile cache, using the given
 * hill-shading settings. After each draw it copies onto the background whether the cache's working
 * set was fully in memory when it was last set.
 */
package de.elbelio.tourenplaner.common.maptile.mapsforge;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.awt.graphics.AwtGraphicFactory;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.hills.HillsRenderConfig;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class QdTileRendererLayer extends TileRendererLayer {

	private static final Logger LOG = LoggerFactory.getLogger(QdTileRendererLayer.class);


	private final MapsforgeBackground mapsforgeBackground;
	private final MapsForgeConfig config;
	private final HillsRenderConfig hillsCfg;

	@SuppressWarnings("unused")
	public QdTileRendererLayer(MapsforgeBackground mapsforgeBackground, QdMfTileCache.PerViewCache tileCache, MultiMapDataStore mapDataStore,
							   HillsRenderConfig hillsCfg, MapsForgeConfig config) {
		super(tileCache, mapDataStore, mapsforgeBackground.model.mapViewPosition, false, true, false, AwtGraphicFactory.INSTANCE, hillsCfg);
		this.mapsforgeBackground = mapsforgeBackground;
		this.hillsCfg = hillsCfg;
		this.config = config;
	}


	@Override
	public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		super.draw(boundingBox, zoomLevel, canvas, topLeftPoint);

		// Read after super.draw, so a working set set on the cache during this draw is already
		// counted.
		mapsforgeBackground.wasDrawingFromComplete = mapsforgeBackground.tileCache.wasWorkingSetCompleteAtStart();
	}

}
