/*
 * Turns each Track element of a Garmin XML file into one path of its Trackpoints. The path is
 * named from the Name child of the element that encloses the track, and file order is kept.
 */
package de.elbelio.tourenplaner.dataimport.gps;

import de.elbelio.tourenplaner.common.map.Position3D;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Importfilter fuer die Garmin-Formate TCX, HST (History) und CRS (Course): jedes Track-Element
 * wird ein Weg aus seinen Trackpoints mit Position.
 */
public class GarminHstImport extends GPSImport {

	@Override
	protected void readFile() throws Exception {
		Element root = parseXmlFile().getRootElement();
		for (Element track : descendants(root, "Track")) {
			List<Position3D> points = new ArrayList<>();
			for (Element tp : descendants(track, "Trackpoint")) {
				Element position = null;
				// If a trackpoint has several Position children, the last one is used; trackpoints
				// without one are skipped.
				for (Element child : tp.getChildren()) {
					if ("Position".equals(child.getName())) {
						position = child;
					}
				}
				if (position == null) {
					continue;
				}
				double lat = parseDouble(childText(position, "LatitudeDegrees"), Double.NaN);
				double lon = parseDouble(childText(position, "LongitudeDegrees"), Double.NaN);
				if (Double.isNaN(lat) || Double.isNaN(lon)) {
					continue;
				}
				// Altitude is read from the trackpoint itself, not from Position, and defaults to
				// 0.
				points.add(new Position3D(lon, lat, parseDouble(childText(tp, "AltitudeMeters"), 0.0)));
			}
			Element parent = track.getParentElement();
			addPath(points, parent == null ? null : childText(parent, "Name"));
		}
	}
}
