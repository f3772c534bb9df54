package de.elbelio.tourenplaner.common;

import de.elbelio.tourenplaner.common.map.Position3D;

/**
 * The spherical Mercator projection of the tile maps: 256 pixel tiles, at zoom z the world is
 * 256 * 2^z pixels wide, pixel (0,0) at 180° W, 85.05° N.
 */
public class MercatorProjection {

	private static final int TILE_SIZE = 256;
	private static final double MAX_LATITUDE = 85.05112878;

	private static final MercatorProjection instance = new MercatorProjection();

	public static MercatorProjection getInstance() {
		return instance;
	}

	private static double worldSize(int zoom) {
		return (double) TILE_SIZE * (1L << zoom);
	}

	private static double pixelX(double lng, int zoom) {
		return (lng + 180.0) / 360.0 * worldSize(zoom);
	}

	private static double pixelY(double lat, int zoom) {
		double clipped = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat));
		double sin = Math.sin(Math.toRadians(clipped));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize(zoom);
	}

	/**
	 * @return the pixel {x, y} of the position at the zoom level
	 */
	public long[] fromLatLngToPixel(double lat, double lng, int zoom) {
		return fromLatLngToPixel(lat, lng, zoom, new long[2]);
	}

	/**
	 * Writes the pixel {x, y} into reuse and returns it.
	 */
	public long[] fromLatLngToPixel(double lat, double lng, int zoom, long[] reuse) {
		reuse[0] = Math.round(pixelX(lng, zoom));
		reuse[1] = Math.round(pixelY(lat, zoom));
		return reuse;
	}

	/**
	 * Writes the pixel into out.x and out.y.
	 */
	public void fromLatLngToPixel(double lat, double lng, int zoom, Position3D out) {
		out.x = Math.round(pixelX(lng, zoom));
		out.y = Math.round(pixelY(lat, zoom));
	}

	/**
	 * @return {lat, lng} of the pixel at the zoom level
	 */
	public double[] fromPixelToLatLng(long px, long py, int zoom) {
		double size = worldSize(zoom);
		double lng = px / size * 360.0 - 180.0;
		double n = Math.PI - 2.0 * Math.PI * py / size;
		double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
		return new double[] { lat, lng };
	}
}
