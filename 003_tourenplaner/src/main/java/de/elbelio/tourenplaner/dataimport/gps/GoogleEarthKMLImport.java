/*
 * Loads a KML file, or the first .kml entry inside a KMZ zip, and turns each LineString and each
 * Track under a Placemark into a path named after the placemark. A KMZ without a .kml entry yields
 * no paths, so doImport reports false. Element names are matched by local name, so gx:Track is
 * found without namespace handling.
 */
package de.elbelio.tourenplaner.dataimport.gps;

import de.elbelio.tourenplaner.common.map.Position3D;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Importfilter fuer Google-Earth-Dateien (*.kml, *.kmz): jeder LineString und jeder gx:Track
 * wird ein Weg. Aus einer KMZ-Datei wird die erste enthaltene KML-Datei gelesen.
 */
public class GoogleEarthKMLImport extends GPSImport {

	@Override
	protected void readFile() throws Exception {
		Document doc;
		if (filename.toLowerCase().endsWith(".kmz")) {
			doc = null;
			try (ZipInputStream zin = new ZipInputStream(new FileInputStream(filename))) {
				ZipEntry entry;
				while ((entry = zin.getNextEntry()) != null) {
					if (entry.getName().toLowerCase().endsWith(".kml")) {
						// The document is parsed straight from the zip stream while it is
						// positioned at this entry, before the stream is closed.
						doc = parseXml(zin);
						break;
					}
				}
			}
			if (doc == null) {
				return;
			}
		} else {
			doc = parseXmlFile();
		}
		readDocument(doc.getRootElement());
	}

	private void readDocument(Element root) {
		for (Element placemark : descendants(root, "Placemark")) {
			String name = childText(placemark, "name");
			for (Element line : descendants(placemark, "LineString")) {
				addPath(parseCoordinates(childText(line, "coordinates")), name);
			}
			for (Element track : descendants(placemark, "Track")) {
				List<Position3D> points = new ArrayList<>();
				for (Element coord : descendants(track, "coord")) {
					// A coord holds space-separated "lon lat [alt]" with no commas, unlike
					// LineString coordinates. A non-numeric token throws and aborts the whole
					// import.
					StringTokenizer tok = new StringTokenizer(coord.getTextTrim(), " ");
					if (tok.countTokens() < 2) {
						continue;
					}
					double x = Double.parseDouble(tok.nextToken());
					double y = Double.parseDouble(tok.nextToken());
					double z = tok.hasMoreTokens() ? Double.parseDouble(tok.nextToken()) : 0.0;
					points.add(new Position3D(x, y, z));
				}
				addPath(points, name);
			}
		}
	}

	/** KML-Koordinaten "lon,lat[,alt] lon,lat[,alt] ...". */
	static List<Position3D> parseCoordinates(String coordinates) {
		List<Position3D> points = new ArrayList<>();
		if (coordinates == null) {
			return points;
		}
		// Example: "7.1,50.2,120 7.2,50.3" gives two points, the second with altitude 0. A token
		// without a comma is skipped, while a bad longitude or latitude throws.
		StringTokenizer tok = new StringTokenizer(coordinates, " \t\r\n");
		while (tok.hasMoreTokens()) {
			String[] parts = tok.nextToken().split(",");
			if (parts.length < 2) {
				continue;
			}
			double z = parts.length > 2 ? parseDouble(parts[2], 0.0) : 0.0;
			points.add(new Position3D(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), z));
		}
		return points;
	}
}
