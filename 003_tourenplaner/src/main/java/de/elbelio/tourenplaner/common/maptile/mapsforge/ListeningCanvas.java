/*
 * Wraps another mapsforge Canvas, passes every call on to it, and counts the square bitmaps drawn
 * through the positioned drawBitmap overload that takes alpha and filter, so it can tell when a
 * full tile pass over the canvas is done. On the first tile of a pass it works out the tile grid
 * origin and how many tiles cover the canvas. Each later tile raises a counter, and the listeners
 * hear about each tile and about completion. Filling the canvas with a colour, or drawing a tile
 * off the current grid, starts a new pass. The nested factory wraps plain AWT canvases this way.
 */
package de.elbelio.tourenplaner.common.maptile.mapsforge;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Filter;
import org.mapsforge.core.graphics.Matrix;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.map.awt.graphics.AwtGraphicFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Canvas wrapper that notifies a tile listener for every drawn tile bitmap
 * and an all-drawn listener once all tiles expected for the canvas are drawn.
 */
public class ListeningCanvas implements Canvas {
  private static final Logger LOG = LoggerFactory.getLogger(ListeningCanvas.class);
  
  /**
   * Shared factory whose createCanvas returns a ListeningCanvas, so callers get the tracking
   * without building the wrapper themselves.
   */
  public static final ListeningAwtGraphicsFactory FACTORY = new ListeningAwtGraphicsFactory();
  
  public static interface AllDrawnListener {
    void onAllDrawn(int count);
  }
  
  public static interface BitmapDrawListener {
    /**
     * dx and dy receive the canvas width and height, not the tile size; complete is true only for
     * the tile that makes the count equal the expected total.
     */
    void onTileDrawn(boolean complete, Bitmap bm, int left, int top, int dx, int dy);
  }
  
  private BitmapDrawListener tileListener;
  public ListeningCanvas withTileListener(BitmapDrawListener tl) {
    this.tileListener = tl;
    return this;
  }
  
  private AllDrawnListener allListener = (count) -> LOG.debug("all drawn!");
  public ListeningCanvas withAllListener(AllDrawnListener al) {
    this.allListener = al;
    return this;
  }
  
  /**
   * Grid origin of the current pass, within (-dim, 0] once set; MIN_VALUE means no pass has
   * started.
   */
  private int tileRootX = Integer.MIN_VALUE;
  private int tileRootY = Integer.MIN_VALUE;
  
  /**
   * Tiles needed to cover the canvas in this pass, -1 until the first tile of a pass computes it;
   * drawn counts tiles since then and is not capped, so completion is reported only when the two
   * are exactly equal.
   */
  private int expected = -1;
  private int drawn = 0;
  
  /**
   * Called on every fillColor and when a tile leaves the grid, so the next tile starts a fresh
   * count.
   */
  private void reset() {
    expected = -1;
    drawn = 0;
    tileRootX = Integer.MIN_VALUE;
    tileRootY = Integer.MIN_VALUE;
  }
  
  private void tileDrawn(Bitmap bitmap, int left, int top) {
    // Non-square bitmaps are ignored entirely: they neither count nor reach any listener.
    if ( bitmap.getWidth() != bitmap.getHeight() ) return;
    
    int dim = bitmap.getWidth();
    
    // a tile outside the current tile grid starts a new drawing pass
    if ( expected != -1 && ( ( left - tileRootX ) % dim != 0 || ( top - tileRootY ) % dim != 0 ) ) {
      // After this drawn is 0, so the block below sets a new grid origin and expected count from
      // this tile.
      reset();
    }
    
    if ( allListener != null ) {
      if ( drawn == 0 ) {
        // count the tiles needed to cover the canvas, starting at the grid of the first tile
        int hPosFirst = left % dim;
        // Example: width 1000, dim 512, left 100 gives hPosFirst 100, shifted to -412; columns
        // then grow from 1 until 3*512-412 = 1124 is no longer below 1000, so 3 columns are
        // expected.
        int fullWidth = getWidth();
        int hFullyFitting = fullWidth / dim;
        // A positive remainder means the first grid column starts left of the canvas edge; a
        // negative left already gives a remainder of zero or below and is kept as it is.
        if ( hPosFirst > 0 ) hPosFirst -= dim;               
        int horizontal = hFullyFitting;
        while( ( horizontal * dim ) + hPosFirst < fullWidth ) horizontal++;        
        
        int vPosFirst = top % dim;        
        int fullHeight = getHeight();
        int vFullyFitting = fullHeight / dim;
        if ( vPosFirst > 0 ) vPosFirst -= dim;
        int vertical = vFullyFitting;
        while( ( vertical * dim ) + vPosFirst < fullHeight ) vertical++;
        
        // The origin is stored as the remainder, so any tile whose offset from it is a multiple of
        // dim counts as being on the same grid.
        tileRootX = hPosFirst;
        tileRootY = vPosFirst;
        // With 3 columns and, say, 2 rows, the pass completes on the 6th tile.
        expected = horizontal * vertical;
        LOG.debug("first draw tileroot={},{} {}x{}={} for {} on {}", tileRootX, tileRootY, horizontal, vertical, expected, dim, getDimension());
        
        getWidth();
      }
      
      drawn++;
      // Tiles beyond the expected count still increase drawn but never make complete true again
      // until a reset.
      boolean complete = (drawn == expected);
      if ( complete ) {
        LOG.debug("completely drawn {}/{}", drawn, expected);
        allListener.onAllDrawn(drawn);
      }
      
      // The tile listener is only reached inside the all-listener check, so it is notified only
      // while an all-drawn listener is set.
      if ( tileListener != null ) {
        tileListener.onTileDrawn(complete, bitmap, left, top, getWidth(), getHeight());
      }        
    }
  }
  
  public static class ListeningAwtGraphicsFactory extends AwtGraphicFactory {    
    public ListeningAwtGraphicsFactory() {
    }
    
    @Override
    public ListeningCanvas createCanvas() {
      // The wrapped canvas comes from the stock AWT factory; only the wrapper adds tile tracking.
      return new ListeningCanvas(AwtGraphicFactory.INSTANCE.createCanvas());
    }    
  }
  
  private final Canvas parent;

  @Override
  public void destroy() {
    parent.destroy();    
  }

  @Override
  public Dimension getDimension() {
    return parent.getDimension();    
  }

  @Override
  public int getHeight() {
    return parent.getHeight();    
  }

  @Override
  public int getWidth() {
    return parent.getWidth();
  }

  @Override
  public void setBitmap(Bitmap bitmap) {
    parent.setBitmap(bitmap);
  }

  @Override
  public void drawBitmap(Bitmap bitmap, int left, int top) {
    parent.drawBitmap(bitmap, left, top);    
  }

  /**
   * The only drawing overload that reports tiles, and it does so after the parent has drawn the
   * bitmap, so listeners see it already on the target.
   */
  @Override
  public void drawBitmap(Bitmap bitmap, int left, int top, float alpha, Filter filter) {
    parent.drawBitmap(bitmap, left, top, alpha, filter);    
    tileDrawn(bitmap, left, top);    
  }

  @Override
  public void drawBitmap(Bitmap bitmap, Matrix matrix, float alpha, Filter filter) {
    parent.drawBitmap(bitmap, matrix, alpha, filter);    
  }

  @Override
  public void drawBitmap(Bitmap bitmap, int srcLeft, int srcTop, int srcRight, int srcBottom, int dstLeft,
      int dstTop, int dstRight, int dstBottom, float alpha, Filter filter) {
    parent.drawBitmap(bitmap, srcLeft, srcTop, srcRight, srcBottom, dstLeft, dstTop, dstRight, dstBottom, alpha, filter);    
  }

  @Override
  public void drawBitmap(Bitmap bitmap, Matrix matrix) {
    parent.drawBitmap(bitmap, matrix);
  }

  @Override
  public void drawBitmap(Bitmap bitmap, int srcLeft, int srcTop, int srcRight, int srcBottom, int dstLeft,
      int dstTop, int dstRight, int dstBottom) {
    parent.drawBitmap(bitmap, srcLeft, srcTop, srcRight, srcBottom, dstLeft, dstTop, dstRight, dstBottom);
  }

  @Override
  public void drawLine(int x1, int y1, int x2, int y2, Paint paint) {
    parent.drawLine(x1, y1, x2, y2, paint);
  }

  @Override
  public void drawTextRotated(String text, int x1, int y1, int x2, int y2, Paint paint) {
    parent.drawTextRotated(text, x1, y1, x2, y2, paint);
  }

  @Override
  public void drawCircle(int x, int y, int radius, Paint paint) {
    parent.drawCircle(x, y, radius, paint);    
  }

  @Override
  public void drawPath(Path path, Paint paint) {
    parent.drawPath(path, paint);    
  }

  @Override
  public void drawPathText(String text, Path path, Paint paint) {  
    parent.drawPathText(text, path, paint);    
  }

  @Override
  public void drawText(String text, int x, int y, Paint paint) {
    parent.drawText(text, x, y, paint);    
  }

  @Override
  public void fillColor(Color color) {
    // Clearing the canvas marks the start of a new pass; the int overload below does the same.
    reset();
    parent.fillColor(color);    
  }

  @Override
  public void fillColor(int color) {
    reset();
    parent.fillColor(color);    
  }

  @Override
  public boolean isAntiAlias() {
    return parent.isAntiAlias();    
  }

  @Override
  public boolean isFilterBitmap() {
    return parent.isFilterBitmap();    
  }

  @Override
  public void resetClip() {
    parent.resetClip();    
  }

  @Override
  public void setAntiAlias(boolean aa) {
    parent.setAntiAlias(aa);    
  }

  @Override
  public void setClip(int left, int top, int width, int height) {   
    parent.setClip(left, top, width, height);    
  }

  @Override
  public void setClip(int left, int top, int width, int height, boolean intersect) {
    parent.setClip(left, top, width, height, intersect);    
  }

  @Override
  public void setClipDifference(int left, int top, int width, int height) {
    parent.setClipDifference(left, top, width, height);    
  }

  @Override
  public void setFilterBitmap(boolean filter) {
    parent.setFilterBitmap(filter);    
  }

  @Override
  public void shadeBitmap(Bitmap bitmap, Rectangle shadeRect, Rectangle tileRect, float magnitude) {
    parent.shadeBitmap(bitmap, shadeRect, tileRect, magnitude);    
  }
  
  public ListeningCanvas(Canvas parent) {
    super();
    this.parent = parent;
  }
}
