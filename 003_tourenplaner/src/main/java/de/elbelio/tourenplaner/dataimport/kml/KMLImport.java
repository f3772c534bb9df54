/*
 * Imports a KML file into the database in two passes over the same Placemark list. The first pass
 * inserts each Point placemark as a row in Orte and remembers it as a new place. The second saves
 * each LineString of at least two points through ImportWriter, but only once both ends match a
 * landmark from the loaded maps or the new places, so the first pass must run first. Every region
 * touched by a new place or path is returned.
 */
package de.elbelio.tourenplaner.dataimport.kml;

import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.dataimport.ImportWriter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Importiert eine KML-Datei in die Datenbank: Placemarks mit Point werden neue Orte, Placemarks
 * mit LineString neue Wege. Anfang und Ende eines Wegs werden den naechsten Landmarks (geladene
 * Karten oder eben importierte Orte) zugeordnet; Wege ohne beide Endpunkte werden uebergangen.
 */
public class KMLImport {
	/** maximaler Abstand (Koordinateneinheiten) eines Wegendes vom zugeordneten Landmark */
	private static final double ENDPOINT_TOLERANCE = 0.0001;

	private final TourenplanerDataSource datasource;

	public KMLImport(TourenplanerDataSource datasource) {
		this.datasource = datasource;
	}

	/**
	 * @return die Regionen mit neuen Orten oder Wegen, die neu geladen werden muessen
	 */
	public HashSet<Region> loadKMLFile(String filename, MapList maplist, List<Country> countries) {
		HashSet<Region> affected = new HashSet<>();
		try {
			Element root;
			try (InputStream in = new FileInputStream(filename)) {
				SAXBuilder parser = new SAXBuilder();
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document doc = parser.build(in);
				root = doc.getRootElement();
			}
			List<Element> placemarks = new ArrayList<>();
			collect(root, "Placemark", placemarks);

			List<Landmark> newPlaces = new ArrayList<>();
			// The data source must be a DBDataSource; any other type throws here, the outer catch
			// prints it, and the method returns null.
			try (PreparedStatement pstmt = ((DBDataSource) datasource).con.prepareStatement(
					"INSERT INTO Orte (OrtsID, Ortsname, Longitude, Latitude, Hoehe, Size, Region) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
			for (Element placemark : placemarks) {
				Element point = child(placemark, "Point");
				if (point == null) {
					continue;
				}
				List<Position3D> pos = parse(point);
				if (pos.isEmpty()) {
					continue;
				}
				Position3D p = pos.get(0);
				StringBuilder sRegion = new StringBuilder();
				for (Region region : regionsOf(countries, p)) {
					// Each region id is wrapped in its own semicolons, so regions 3 and 7 give
					// ";3;;7;". A point outside every region gets an empty string.
					sRegion.append(';').append(region.getID()).append(';');
					affected.add(region);
				}
				Ort ort = new Ort(p.getX(), p.getY(), p.getZ());
				ort.setId(datasource.getNextOrtsID());
				ort.setName(text(placemark, "name"));
				pstmt.setLong(1, ort.getId());
				pstmt.setString(2, ort.getName());
				pstmt.setDouble(3, p.getX());
				pstmt.setDouble(4, p.getY());
				pstmt.setInt(5, (int) Math.round(p.getZ()));
				pstmt.setInt(6, 1);
				pstmt.setString(7, sRegion.toString());
				pstmt.executeUpdate();
				// Kept so the second pass can attach path ends to places that are not yet in the
				// loaded maps.
				newPlaces.add(ort);
			}
			}

			ImportWriter writer = new ImportWriter(datasource);
			writer.init();
			for (Element placemark : placemarks) {
				List<Element> lines = new ArrayList<>();
				collect(placemark, "LineString", lines);
				for (Element line : lines) {
					List<Position3D> points = parse(line);
					if (points.size() < 2) {
						continue;
					}
					Landmark start = findLandmark(points.get(0), maplist, newPlaces);
					Landmark end = findLandmark(points.get(points.size() - 1), maplist, newPlaces);
					// Both ends must lie within ENDPOINT_TOLERANCE of a landmark; otherwise the
					// line is only logged.
					if (start == null || end == null) {
						System.out.println("KML-Import: Weg ohne Endpunkte uebergangen: " + text(placemark, "name"));
						continue;
					}
					Path path = new Path();
					path.getPoints().addAll(points);
					path.setStartPoint(start);
					path.setEndPoint(end);
					path.setName(text(placemark, "name"));
					// Whatever regions savePath returns for the stored path are added to the
					// result.
					affected.addAll(writer.savePath(path));
				}
			}
		} catch (Exception e) {
			// Errors are only printed, and the regions gathered up to the failure are still
			// returned.
			e.printStackTrace();
		}
		// An empty result is returned as null, so callers must check for null rather than for an
		// empty set.
		return affected.isEmpty() ? null : affected;
	}

	/**
	 * Each loaded map refines the best candidate passed in from the previous map, and a new place
	 * then wins only if it is strictly closer by coordinate distance. The final candidate is
	 * rejected when it is farther than ENDPOINT_TOLERANCE, so a point 0.0002 coordinate units from
	 * its nearest landmark gives null.
	 */
	private static Landmark findLandmark(Position3D pos, MapList maplist, List<Landmark> newPlaces) {
		Landmark best = null;
		if (maplist != null) {
			for (RegionMap map : maplist.getList()) {
				best = map.guessBestLandmarkFit(pos.getX(), pos.getY(), best, -1, true, null);
			}
		}
		for (Landmark mark : newPlaces) {
			if (best == null || CoordinateUtils.getCoordDistance(pos, mark.getPosition())
					< CoordinateUtils.getCoordDistance(pos, best.getPosition())) {
				best = mark;
			}
		}
		if (best != null && CoordinateUtils.getCoordDistance(pos, best.getPosition()) > ENDPOINT_TOLERANCE) {
			return null;
		}
		return best;
	}

	private static List<Region> regionsOf(List<Country> countries, Position3D pos) {
		List<Region> rc = new ArrayList<>();
		for (Country country : countries) {
			for (Region region : country.getRegions()) {
				if (region.isInRegion(pos)) {
					rc.add(region);
				}
			}
		}
		return rc;
	}

	private static List<Position3D> parse(Element geometry) {
		String coordinates = text(geometry, "coordinates");
		List<Position3D> rc = new ArrayList<>();
		if (coordinates == null) {
			return rc;
		}
		// Trimming first stops a leading blank from producing an empty token. An empty coordinates
		// element yields one empty token, which has fewer than two parts and is skipped.
		// Non-numeric values throw and end the whole import through the outer catch.
		for (String token : coordinates.trim().split("\\s+")) {
			String[] parts = token.split(",");
			if (parts.length >= 2) {
				double z = parts.length > 2 ? Double.parseDouble(parts[2]) : 0.0;
				rc.add(new Position3D(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), z));
			}
		}
		return rc;
	}

	/**
	 * Descent stops at a match, so a Placemark nested inside another Placemark is not collected,
	 * unlike GPSImport.descendants.
	 */
	private static void collect(Element element, String name, List<Element> rc) {
		for (Element child : element.getChildren()) {
			if (name.equals(child.getName())) {
				rc.add(child);
			} else {
				collect(child, name, rc);
			}
		}
	}

	private static Element child(Element element, String name) {
		for (Element child : element.getChildren()) {
			if (name.equals(child.getName())) {
				return child;
			}
		}
		return null;
	}

	private static String text(Element element, String name) {
		Element child = child(element, name);
		return child == null ? null : child.getTextTrim();
	}
}
