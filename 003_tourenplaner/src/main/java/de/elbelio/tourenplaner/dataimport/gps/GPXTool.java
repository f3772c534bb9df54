package de.elbelio.tourenplaner.dataimport.gps;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Auswertung importierter GPS-Wege fuer die Anzeige in Google Earth: vom Weg beruehrte
 * Landmarks, lokale Hoehenextrema und kumulierte Summen (km, Hm) an den Wegenden. Erzeugte
 * Hilfspunkte erhalten IDs ab 3.000.000.
 */
public class GPXTool {
	/** Landmarks naeher als dieser Abstand (m) zum Weg gelten als beruehrt. */
	private static final double TOUCH_DISTANCE = 50.0;
	/** Mindesthoehenunterschied (m), mit dem ein Extremum sich von den Nachbarn abheben muss. */
	private static final double EXTREMUM_PROMINENCE = 50.0;
	private static long tempid_sequence = 3000000L;

	private final List<Path> paths = new ArrayList<>();
	private final List<Landmark> touchedPoints = new ArrayList<>();
	private final List<Landmark> localExtrema = new ArrayList<>();
	private final List<Landmark> cumulationPoints = new ArrayList<>();
	private double totalLength = 0.0;
	private double totalClimb = 0.0;

	public void addPath(Path path) {
		paths.add(path);
	}

	public List<Path> getPaths() {
		return paths;
	}

	public List<? extends Landmark> getTouchedPoints() {
		return touchedPoints;
	}

	public List<? extends Landmark> getLocalExtrema() {
		return localExtrema;
	}

	public List<? extends Landmark> getCumulationPoints() {
		return cumulationPoints;
	}

	/**
	 * Berechnet die Summen ueber alle Wege und die Punktlisten.
	 */
	public void compileCumulations() {
		touchedPoints.clear();
		localExtrema.clear();
		cumulationPoints.clear();
		totalLength = 0.0;
		totalClimb = 0.0;
		DecimalFormat fmt = new DecimalFormat("0.0");
		for (Path path : paths) {
			List<Position3D> points = path.getPoints();
			if (points.isEmpty()) {
				continue;
			}
			for (int i = 1; i < points.size(); i++) {
				Position3D p0 = points.get(i - 1);
				Position3D p1 = points.get(i);
				totalLength += CoordinateUtils.getRealDistance(p0, p1) / 1000.0;
				if (p1.getZ() > p0.getZ()) {
					totalClimb += p1.getZ() - p0.getZ();
				}
			}
			findTouchedPoints(points);
			findLocalExtrema(points);
			Position3D last = points.get(points.size() - 1);
			Ort mark = new Ort(last.getX(), last.getY(), last.getZ());
			mark.setId(tempid_sequence++);
			mark.setName(fmt.format(totalLength) + " km, " + Math.round(totalClimb) + " Hm");
			cumulationPoints.add(mark);
		}
	}

	private void findTouchedPoints(List<Position3D> points) {
		Extent extent = new Extent();
		for (Position3D pos : points) {
			extent.include(pos);
		}
		List<Landmark> candidates = new ArrayList<>();
		TourenplanerEngine.getLoadedMaps().findLandmarksInExtent(extent.getExtentWithMargin(0.001), candidates, -1);
		for (Landmark mark : candidates) {
			if (touchedPoints.contains(mark)) {
				continue;
			}
			for (Position3D pos : points) {
				if (CoordinateUtils.getRealDistance(pos, mark.getPosition()) < TOUCH_DISTANCE) {
					touchedPoints.add(mark);
					break;
				}
			}
		}
	}

	/**
	 * Ein Punkt ist Extremum, wenn er auf beiden Seiten bis zum naechsten hoeheren (bzw.
	 * niedrigeren) Punkt um mindestens EXTREMUM_PROMINENCE abfaellt (bzw. ansteigt).
	 */
	private void findLocalExtrema(List<Position3D> points) {
		for (int i = 1; i < points.size() - 1; i++) {
			double z = points.get(i).getZ();
			if (isExtremum(points, i, z, true) || isExtremum(points, i, z, false)) {
				Position3D pos = points.get(i);
				Ort mark = new Ort(pos.getX(), pos.getY(), z);
				mark.setId(tempid_sequence++);
				mark.setAltitude(z);
				mark.setName(Math.round(z) + " m");
				localExtrema.add(mark);
			}
		}
	}

	private static boolean isExtremum(List<Position3D> points, int idx, double z, boolean bMax) {
		for (int dir = -1; dir <= 1; dir += 2) {
			double extreme = z;
			boolean found = false;
			for (int j = idx + dir; j >= 0 && j < points.size(); j += dir) {
				double zj = points.get(j).getZ();
				if (zj == z ? dir < 0 : (bMax ? zj > z : zj < z)) {
					break;
				}
				extreme = bMax ? Math.min(extreme, zj) : Math.max(extreme, zj);
				if (Math.abs(z - extreme) >= EXTREMUM_PROMINENCE) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Titel fuer Google Earth: die betroffenen Regionen und die Summen aus compileCumulations.
	 */
	public String getGETitle(Set<Region> regions) {
		Set<String> names = new TreeSet<>();
		if (regions != null) {
			for (Region region : regions) {
				names.add(region.getName());
			}
		}
		DecimalFormat fmt = new DecimalFormat("0.0");
		String sums = fmt.format(totalLength) + " km, " + Math.round(totalClimb) + " Hm";
		return names.isEmpty() ? sums : String.join(", ", names) + ": " + sums;
	}
}
