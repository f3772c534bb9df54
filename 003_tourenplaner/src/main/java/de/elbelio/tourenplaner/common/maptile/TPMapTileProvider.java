/*
 * Internal provider whose fixed id is the tile-key prefix resetQDTPTiles clears.
 */
package de.elbelio.tourenplaner.common.maptile;

public class TPMapTileProvider extends MapTileProvider {
  public TPMapTileProvider() {
    this.id="QDTP_INTERNAL";
  }
}
