package de.elbelio.tourenplaner.common;

import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.util.List;

/**
 * Riding speed from the gradient: v0 on the flat; uphill the time of the flat plus the time to
 * climb the height at the given climbing rate; downhill faster, up to vmax at -10 %.
 */
public class SpeedCalculator {

	private final double v0;
	private final double climb;
	private final double vmax;

	/**
	 * @param v0 speed on the flat in km/h
	 * @param climb metres climbed per hour
	 * @param vmax highest speed downhill in km/h
	 */
	public SpeedCalculator(double v0, double climb, double vmax) {
		this.v0 = v0 > 0 ? v0 : 20.0;
		this.climb = climb > 0 ? climb : 600.0;
		this.vmax = Math.max(vmax, this.v0);
	}

	/**
	 * @param gradient gradient in percent
	 * @return speed in km/h
	 */
	public double estimateSpeed(double gradient) {
		if (gradient >= 0) {
			// hours per km: riding on the flat plus climbing gradient*10 m
			double hoursPerKm = 1.0 / v0 + gradient * 10.0 / climb;
			return 1.0 / hoursPerKm;
		}
		double share = Math.min(1.0, -gradient / 10.0);
		return v0 + (vmax - v0) * share;
	}

	/**
	 * @return the riding time of the path from start to its other end in milliseconds
	 */
	public int estimateDuration(Path path, Landmark start) {
		List<Position3D> points = path.getPointsDirected(start);
		double hours = 0;
		for (int i = 0; i < points.size() - 1; i++) {
			Position3D p1 = points.get(i);
			Position3D p2 = points.get(i + 1);
			double meters = CoordinateUtils.getRealDistance(p1, p2);
			if (meters <= 0)
				continue;
			double gradient = 100.0 * (p2.getZ() - p1.getZ()) / meters;
			hours += meters / 1000.0 / estimateSpeed(gradient);
		}
		return (int) Math.round(hours * 3600000.0);
	}
}
