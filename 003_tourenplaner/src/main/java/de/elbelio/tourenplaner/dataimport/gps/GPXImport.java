/*
 * Reads a GPX document into paths. Every trkseg under a trk becomes one path named after its
 * track, and then every rte becomes one. Paths with fewer than two points are dropped by addPath.
 */
package de.elbelio.tourenplaner.dataimport.gps;

import de.elbelio.tourenplaner.common.map.Position3D;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Importfilter fuer GPS Exchange Format (*.gpx): jedes Tracksegment und jede Route wird ein Weg.
 */
public class GPXImport extends GPSImport {

	@Override
	protected void readFile() throws Exception {
		Element root = parseXmlFile().getRootElement();
		for (Element trk : descendants(root, "trk")) {
			String name = childText(trk, "name");
			for (Element seg : descendants(trk, "trkseg")) {
				addPath(readPoints(seg, "trkpt"), name);
			}
		}
		for (Element rte : descendants(root, "rte")) {
			addPath(readPoints(rte, "rtept"), childText(rte, "name"));
		}
	}

	private static List<Position3D> readPoints(Element parent, String tag) {
		List<Position3D> points = new ArrayList<>();
		for (Element pt : descendants(parent, tag)) {
			// NaN as the default marks a missing or unparseable coordinate, so the point is
			// skipped. Positions store longitude as x and latitude as y, and elevation defaults to
			// 0.
			double lat = parseDouble(pt.getAttributeValue("lat"), Double.NaN);
			double lon = parseDouble(pt.getAttributeValue("lon"), Double.NaN);
			if (Double.isNaN(lat) || Double.isNaN(lon)) {
				continue;
			}
			points.add(new Position3D(lon, lat, parseDouble(childText(pt, "ele"), 0.0)));
		}
		return points;
	}
}
