/*
 * Renders one view's mapsforge map into a window buffer. Construction wires a ListeningCanvas so
 * each drawn tile marks the buffer for reuse and forwards the event, and init builds a tile
 * renderer layer from the configured map files, hillshading and theme. paint draws the current map
 * position through that layer into the buffer bitmap. checkConfig rebuilds the layer whenever the
 * shared config's version has moved since the last init.
 */
package de.elbelio.tourenplaner.common.maptile.mapsforge;

import de.elbelio.tourenplaner.client.gui.WindowBuffer;
import de.elbelio.tourenplaner.common.maptile.MapTileLoaderObserver;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OsCompatibility;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.model.Model;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.util.MapPositionUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapsforgeBackground {
  private static final Logger LOG = LoggerFactory.getLogger(MapsforgeBackground.class);

  public final Model model;  

  private final ListeningCanvas drawingCanvas;
  
  public final int maxWidth;
  public final int maxHeight;
    
  private final WindowBuffer.MFWindowBuffer buffer;
  final QdMfTileCache.PerViewCache tileCache;
  
  final MapTileLoaderObserver tileEventHandler;
  
  /**
   * Version of the config the current layer was built for; MIN_VALUE until the first init.
   */
  long configuredForVersion = Long.MIN_VALUE;  

  private QdTileRendererLayer tileRendererLayer;
  
  /**
   * Cleared at the start of each paint and checked after the layer has drawn.
   */
  boolean wasDrawingFromComplete = false;

  private MapsForgeConfig config;
  
  /**
   * Fields used by init (config, buffer, canvas, tile cache) are all assigned before init runs.
   */
  public MapsforgeBackground(MapsForgeConfig config, Dimension maxSize, WindowBuffer.MFWindowBuffer buffer, MapTileLoaderObserver tileEventHandler) {
    // Without an explicit size the screen size is the upper bound.
    if ( maxSize == null ) maxSize = Toolkit.getDefaultToolkit().getScreenSize();
    
    this.config = config;

    maxWidth = maxSize.width;
    maxHeight = maxSize.height;
        
    this.buffer = buffer;  
    this.tileEventHandler = tileEventHandler;
    model = new Model();
    
    // Every tile drawn on this canvas lets the buffer be reused on the next paint and reaches the
    // tile event handler; the handler is also used as the all-drawn listener only if it implements
    // that interface, else null is passed.
    drawingCanvas = ListeningCanvas.FACTORY.createCanvas()
        .withTileListener((complete, bitmap, left, top, dx, dy) -> {
          buffer.reuseOnNextPaint();
          LOG.debug("-> onTileAvailable from ListeningCanvas.withTileListener");
          this.tileEventHandler.onTileAvailable(complete);
        })
        .withAllListener(this.tileEventHandler instanceof ListeningCanvas.AllDrawnListener ? (ListeningCanvas.AllDrawnListener)this.tileEventHandler : null);
    
    // Registers this view's cache with the config so config changes purge it.
    tileCache = config.getCacheForView(this);    
    
    this.init();    
  }  
  
  boolean fullDrawOnNext = false;
    
  /**
   * Builds a new renderer layer from the current config; also called whenever checkConfig sees a
   * version change.
   */
  void init() {
    fullDrawOnNext = true;
    // Tiles are kept at 512 pixels whatever the display scale.
    this.model.displayModel.setFixedTileSize(512);

    // The previous layer's workers are stopped before its data store is closed.
    if ( tileRendererLayer != null ) {
      tileRendererLayer.setDisplayModel(null);
      tileRendererLayer.onDestroy();
    }
    // RETURN_ALL merges the data of all added map files; unreadable folders yield no files because
    // listFiles results pass through Nullsafe.iterable.
    MultiMapDataStore mapDataStore = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);
    if ( config.getMapsFolder() != null )
      for ( File map: Nullsafe.iterable(new File(config.getMapsFolder()).listFiles(
          (File file) -> file != null && file.isFile() && OsCompatibility.toLowerCaseIfCaseInsensitiveSystem(file.getName()).endsWith(".map")
          ))) {
        LOG.debug("adding map {}", map);
        mapDataStore.addMapDataStore(new MapFile(map), false, false);
      }

    this.tileRendererLayer = new QdTileRendererLayer(this, tileCache, mapDataStore, config.hillsCfg, config);
    tileRendererLayer.setDisplayModel(model.displayModel);

    XmlRenderTheme renderTheme = config.getSelectedTheme();
    if ( renderTheme == null ) {
      renderTheme = InternalRenderTheme.DEFAULT;
    }
    
    // A null theme in the config falls back to the built-in default.
    this.tileRendererLayer.setXmlRenderTheme(renderTheme);
    
    // Marks the buffer dirty so the next paint redraws with the new layer.
    buffer.setDirty();    
    // Recorded last, so checkConfig sees this config version as handled.
    configuredForVersion = config.getVersion();
  }
  
  /**
   * Draws into the buffer's mapsforge bitmap; the visible area and its top-left pixel come from
   * the model's map position, the canvas size and the tile size.
   */
  public void paint() {
    wasDrawingFromComplete = false;
    Bitmap bitmap = buffer.getMapsforgeBuf();
    drawingCanvas.setBitmap(bitmap);

    final MapPosition mapPosition = this.model.mapViewPosition.getMapPosition();    
    org.mapsforge.core.model.Dimension canvasDimension = drawingCanvas.getDimension();
    int tileSize = this.model.displayModel.getTileSize();
    BoundingBox boundingBox = MapPositionUtil.getBoundingBox(mapPosition, canvasDimension, tileSize);
    Point topLeftPoint = MapPositionUtil.getTopLeftPoint(mapPosition, canvasDimension, tileSize);
    this.tileRendererLayer.draw(boundingBox, mapPosition.zoomLevel, drawingCanvas, topLeftPoint);
    // Only a set made during this draw counts, since the flag was cleared at the start.
    if ( wasDrawingFromComplete )
      buffer.reuseOnNextPaint();
  }
  
  /**
   * Cheap when nothing changed; otherwise rebuilds the layer and discards the previous one.
   */
  public void checkConfig() {    
    if ( config.getVersion() != configuredForVersion ) { 
      init();
    }
  }
  
  /**
   * Monitor used by blockUntilDrawn; a wait on it ends only when another thread notifies it or the
   * timeout runs out.
   */
  public final Object waitOn = new Object();
  
  public void blockUntilDrawn() {
    try {
      synchronized(this.waitOn) {
        LOG.debug("blockUntilDrawn........");
        long now = System.currentTimeMillis();
        // Returns after at most 30 seconds even if no notify comes; an interrupt restores the
        // thread's interrupted flag.
        this.waitOn.wait(30000);
        LOG.debug("........blockedUntilDrawn asfter {}", System.currentTimeMillis()-now);
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
      Thread.currentThread().interrupt();
    }
  }
  
}
