/*
 * Each import test writes sample bytes to a temp file, points an import filter at it and reads
 * back the resulting paths, covering GPX, Garmin course, KMZ, the saved work format and FIT, plus
 * missing and broken files. The later tests check ImportedData appending, replacing and merging,
 * GPXTool summing lengths and climb and finding height extrema, and CSV loading. Points carry
 * longitude as X, latitude as Y and elevation as Z.
 */
package de.elbelio.tourenplaner.dataimport.gps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import de.elbelio.tourenplaner.dataimport.csv.CSVImport;
import de.elbelio.tourenplaner.tools.FITDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each GPS import filter reads its file format into paths, as the GPS menu hands them on. */
class GpsImportTest {
	@TempDir
	File dir;

	/**
	 * setFilename must come before doImport; a failed import stops the test with the file name as
	 * message.
	 */
	private List<Path> load(GPSImport imp, String name, byte[] content) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), content);
		imp.setFilename(file.getPath());
		assertTrue(imp.doImport(), name);
		return imp.getPaths();
	}

	private static void assertPoint(Position3D p, double lon, double lat, double ele) {
		assertEquals(lon, p.getX(), 1e-6);
		assertEquals(lat, p.getY(), 1e-6);
		assertEquals(ele, p.getZ(), 1e-6);
	}

	@Test
	void gpxTrackSegmentsAndRoutesBecomePaths() throws Exception {
		// Two track segments and one route; the second segment has a single point, and the second
		// point of the first has no ele.
		String gpx = "<gpx xmlns='http://www.topografix.com/GPX/1/1'><trk><name>T</name>"
				+ "<trkseg><trkpt lat='46.1' lon='10.1'><ele>500</ele></trkpt><trkpt lat='46.2' lon='10.2'/></trkseg>"
				+ "<trkseg><trkpt lat='46.3' lon='10.3'/></trkseg></trk>"
				+ "<rte><rtept lat='47' lon='11'/><rtept lat='47.1' lon='11.1'/></rte></gpx>";
		List<Path> paths = load(new GPXImport(), "a.gpx", gpx.getBytes(StandardCharsets.UTF_8));
		// the one-point segment is no path
		assertEquals(2, paths.size());
		assertPoint(paths.get(0).getPoints().get(0), 10.1, 46.1, 500);
		assertEquals("T", paths.get(0).getName());
		// A route point without ele gets elevation 0.
		assertPoint(paths.get(1).getPoints().get(1), 11.1, 47.1, 0);
	}

	@Test
	void garminTrackpointsWithoutPositionAreSkipped() throws Exception {
		// The second Trackpoint has an altitude but no Position, so only two points remain.
		String tcx = "<TrainingCenterDatabase><Courses><Course><Name>C</Name><Track>"
				+ "<Trackpoint><Position><LatitudeDegrees>46.5</LatitudeDegrees><LongitudeDegrees>10.5</LongitudeDegrees></Position>"
				+ "<AltitudeMeters>1200.5</AltitudeMeters></Trackpoint><Trackpoint><AltitudeMeters>1</AltitudeMeters></Trackpoint>"
				+ "<Trackpoint><Position><LatitudeDegrees>46.6</LatitudeDegrees><LongitudeDegrees>10.6</LongitudeDegrees></Position></Trackpoint>"
				+ "</Track></Course></Courses></TrainingCenterDatabase>";
		List<Path> paths = load(new GarminHstImport(), "c.crs", tcx.getBytes(StandardCharsets.UTF_8));
		assertEquals(1, paths.size());
		assertEquals(2, paths.get(0).getPoints().size());
		assertPoint(paths.get(0).getPoints().get(0), 10.5, 46.5, 1200.5);
		assertEquals("C", paths.get(0).getName());
	}

	@Test
	void kmzLineStringsAndTracksBecomePaths() throws Exception {
		// Coordinates are split by spaces or a newline and the third point lacks altitude;
		// gx:coord uses spaces, and the Point placemark gives no path.
		String kml = "<kml xmlns='http://www.opengis.net/kml/2.2' xmlns:gx='http://www.google.com/kml/ext/2.2'><Document>"
				+ "<Placemark><name>L</name><LineString><coordinates>10,46,100 10.1,46.1,200\n10.2,46.2</coordinates></LineString></Placemark>"
				+ "<Placemark><gx:Track><gx:coord>11 47 300</gx:coord><gx:coord>11.1 47.1 310</gx:coord></gx:Track></Placemark>"
				+ "<Placemark><Point><coordinates>9,45</coordinates></Point></Placemark></Document></kml>";
		// A KMZ is a zip holding doc.kml.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("doc.kml"));
			zip.write(kml.getBytes(StandardCharsets.UTF_8));
		}
		List<Path> paths = load(new GoogleEarthKMLImport(), "a.kmz", bytes.toByteArray());
		assertEquals(2, paths.size());
		assertEquals(3, paths.get(0).getPoints().size());
		assertPoint(paths.get(0).getPoints().get(1), 10.1, 46.1, 200);
		assertPoint(paths.get(1).getPoints().get(1), 11.1, 47.1, 310);
	}

	@Test
	void qdImportReadsTheSavedWorkFormat() throws Exception {
		String xml = "<elbelio-tourenplaner-importdata><tracks><track><coordinates>10.0,46.0,500.0 10.1,46.1,600.0</coordinates></track>"
				+ "</tracks></elbelio-tourenplaner-importdata>";
		// The work format is written as ISO-8859-1.
		List<Path> paths = load(new QDImport(), "w.qdtp_imp", xml.getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(1, paths.size());
		assertPoint(paths.get(0).getPoints().get(1), 10.1, 46.1, 600);
	}

	@Test
	void missingOrUnreadableFileIsNoImport() throws Exception {
		// The same instance is reused: a nonexistent file and truncated XML both yield false.
		GPXImport imp = new GPXImport();
		imp.setFilename(new File(dir, "none.gpx").getPath());
		assertFalse(imp.doImport());
		File broken = new File(dir, "broken.gpx");
		Files.writeString(broken.toPath(), "<gpx><trk>");
		imp.setFilename(broken.getPath());
		assertFalse(imp.doImport());
	}

	@Test
	void fitRecordsBecomeOnePath() throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// definition of local type 0 = record (20): position_lat, position_long (sint32), altitude (uint16), little endian
		data.write(new byte[] {0x40, 0, 0, 20, 0, 3, 0, 4, (byte) 0x85, 1, 4, (byte) 0x85, 2, 2, (byte) 0x84});
		writeRecord(data, 46.5, 10.5, 1000);
		writeRecord(data, 46.6, 10.6, 1100);
		// a record without position (invalid value) is skipped
		data.write(new byte[] {0, -1, -1, -1, 0x7f, -1, -1, -1, 0x7f, 0, 0});
		byte[] body = data.toByteArray();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// Header with the body length as a little-endian int and the ".FIT" tag, then the records.
		file.write(new byte[] {12, 0x10, 0, 0});
		file.write(le32(body.length));
		file.write(".FIT".getBytes(StandardCharsets.US_ASCII));
		file.write(body);
		file.write(new byte[] {0, 0});
		List<Path> paths = load(new FITDecoder(), "a.fit", file.toByteArray());
		assertEquals(1, paths.size());
		assertEquals(2, paths.get(0).getPoints().size());
		Position3D p = paths.get(0).getPoints().get(1);
		assertEquals(10.6, p.getX(), 1e-6);
		assertEquals(46.6, p.getY(), 1e-6);
		// Altitude is stored in steps of 1/5 m, so it can be 0.2 m off.
		assertEquals(1100, p.getZ(), 0.2);
	}

	/**
	 * Record header 0, then latitude and longitude scaled so 180 degrees is 2^31 (46.5 gives
	 * 554766609), and altitude as (alt + 500) × 5 (1000 m gives 7500) in two bytes, low first.
	 */
	private static void writeRecord(ByteArrayOutputStream out, double lat, double lon, double alt) throws Exception {
		out.write(0);
		out.write(le32((int) Math.round(lat / 180.0 * 2147483648.0)));
		out.write(le32((int) Math.round(lon / 180.0 * 2147483648.0)));
		int a = (int) Math.round((alt + 500) * 5);
		out.write(new byte[] {(byte) a, (byte) (a >> 8)});
	}

	/**
	 * Little-endian: the lowest byte comes first.
	 */
	private static byte[] le32(int v) {
		return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
	}

	@Test
	void importedDataAppendsReplacesAndMerges() {
		Path a = new Path();
		a.setPointsFromKoordinatenString("10.0,46.0,500 10.1,46.1,600", null);
		Path b = new Path();
		b.setPointsFromKoordinatenString("10.1,46.1,600 10.2,46.2,700", null);
		ImportedData data = new ImportedData();
		// true replaces the list and false appends, so a and b give two paths.
		data.setImportedPathsFromPathList(List.of(a), true);
		data.setImportedPathsFromPathList(List.of(b), false);
		assertEquals(2, data.getImportedPaths().size());
		assertEquals(10.2, data.getExtent().getUr().getX(), 1e-9);
		data.setSelectedPath(data.getImportedPaths().get(1));
		// Merging b into a keeps the shared point 10.1,46.1 once, giving three points in a.
		data.merge(0, 1);
		// the shared point is kept once, the selection moves to the merged path
		assertEquals(1, data.getImportedPaths().size());
		assertEquals(3, a.getPoints().size());
		assertEquals(data.getImportedPaths().get(0), data.getSelectedPath());
		data.setFilename("tour.gpx");
		data.setFilepath(new File(dir, "tour.gpx").getPath());
		// The stored path is the folder of the full file path given.
		assertEquals(dir.getAbsolutePath(), data.getFilepath());
		// The extension is replaced by the work-format one.
		assertEquals("tour.qdtp_imp", data.guessSaveFilename());
		// Replacing clears the selection.
		data.setImportedPathsFromPathList(List.of(b), true);
		assertEquals(1, data.getImportedPaths().size());
		assertEquals(null, data.getSelectedPath());
	}

	@Test
	void analyserSumsPathsAndFindsHeightExtrema() {
		Path path = new Path();
		// up 300 m to a summit, down 200 m to a saddle, up 100 m
		path.setPointsFromKoordinatenString("10.0,46.0,500 10.0,46.01,800 10.0,46.02,600 10.0,46.03,700", null);
		GPXTool tool = new GPXTool();
		tool.addPath(path);
		tool.compileCumulations();
		assertEquals(2, tool.getLocalExtrema().size());
		assertEquals(800, tool.getLocalExtrema().get(0).getAltitude(), 1e-9);
		// Extremum ids start at 3000000.
		assertTrue(tool.getLocalExtrema().get(0).getId() >= 3000000);
		assertEquals(1, tool.getCumulationPoints().size());
		// The replaces make the check locale-independent: a decimal comma becomes a dot and ". "
		// is turned back into ", ".
		assertEquals("3.3 km, 400 Hm", tool.getGETitle(null).replace(',', '.').replace(". ", ", "));
	}

	@Test
	void aFlatSummitIsOneExtremum() {
		Path path = new Path();
		// The two equal 800 m points form one summit.
		path.setPointsFromKoordinatenString("10.0,46.0,500 10.0,46.01,800 10.0,46.02,800 10.0,46.03,500", null);
		GPXTool tool = new GPXTool();
		tool.addPath(path);
		tool.compileCumulations();
		assertEquals(1, tool.getLocalExtrema().size());
	}

	@Test
	void csvSkipsHeaderAndTakesAnySeparator() throws Exception {
		File file = new File(dir, "p.csv");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The header line is skipped, ';' separates values, and the second row has no
			// elevation.
			out.write("lon;lat;ele\n10.1;46.1;500\n10.2;46.2\n".getBytes(StandardCharsets.UTF_8));
		}
		CSVImport csv = new CSVImport(null);
		csv.loadCSVFile(file.getPath());
		assertEquals(2, csv.path.getPoints().size());
		assertPoint(csv.path.getPoints().get(0), 10.1, 46.1, 500);
	}
}
