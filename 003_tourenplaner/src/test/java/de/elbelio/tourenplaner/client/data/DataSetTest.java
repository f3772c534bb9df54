/*
 * Each test gets a fresh in-memory Derby database with the shipped schema and the sample INSERTs,
 * wrapped in a database source that always hands back that one connection. The tests then read
 * countries and regions, load both sample regions and route across them, serialize everything for
 * the file source and read it back, write paths through the import writer, import KML, and import
 * a feedback log. The shared map list and the engine's loaded maps are recorded before each test
 * and restored after it, because other tests in the same JVM rely on them. Rows are checked with
 * the query helper at the end.
 */
package de.elbelio.tourenplaner.client.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.tour.Day;
import com.waldura.tw.DijkstraEngine;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.dataimport.ImportWriter;
import de.elbelio.tourenplaner.dataimport.kml.KMLImport;
import de.elbelio.tourenplaner.tools.FeedbackImport;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shipped schema and sample data set through the database source's own SQL. */
public class DataSetTest {
	@TempDir
	File dir;
	Connection con;
	DBDataSource ds;

	/** A database source on a fresh in-memory Derby database with the shipped schema and the sample data. */
	public static DBDataSource sampleSource() throws Exception {
		// The nanoTime suffix gives every call its own database, so rows written by one test never
		// reach another; create=true lets Derby create it on connect.
		Connection c = DriverManager.getConnection("jdbc:derby:memory:tp" + System.nanoTime() + ";create=true");
		// On the empty database all 18 tables are created; the second call must create none, which
		// shows that the current structure is read back correctly.
		assertEquals(18, DBStructure.required("derby").createMissingTables(c, DBStructure.current(c)));
		assertEquals(0, DBStructure.required("derby").createMissingTables(c, DBStructure.current(c)));
		insertSampleData(c);
		// getConnection is overridden to return the prepared connection, so the source works on
		// this database instead of opening one from its settings.
		DBDataSource ds = new DBDataSource() {
			@Override
			protected Connection getConnection() {
				return c;
			}
		};
		// open must succeed before any list or load call on the source.
		assertTrue(ds.open(false));
		return ds;
	}

	/** runs the INSERT lines of the shipped sample data set on the connection */
	public static void insertSampleData(Connection c) throws Exception {
		String sql;
		// The resource is looked up relative to DBStructure's package, next to the schema.
		try (InputStream in = DBStructure.class.getResourceAsStream("sample-data.sql")) {
			sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Statement stmt = c.createStatement()) {
			// Only single-line INSERT statements run; the last character of each line, the
			// statement terminator, is cut off before execution.
			for (String line : sql.split("\n")) {
				if (line.startsWith("INSERT")) {
					stmt.executeUpdate(line.substring(0, line.length() - 1));
				}
			}
		}
	}

	/**
	 * Snapshots of singleton state taken in setUp and put back in restoreShared.
	 */
	MapList sharedMaps;
	List<RegionMap> engineMaps;

	@BeforeEach
	void setUp() throws Exception {
		ds = sampleSource();
		con = ds.con;
		// a planner started by other tests in this JVM keeps its shared map list and loaded maps
		sharedMaps = MapList.getInstance();
		// The engine's list is copied because tests add maps to the live list.
		engineMaps = TourenplanerEngine.getLoadedMaps() == null ? List.of() : new ArrayList<>(TourenplanerEngine.getLoadedMaps().getMaplist());
	}

	@AfterEach
	void restoreShared() {
		MapList.setInstance(sharedMaps);
		if (TourenplanerEngine.getLoadedMaps() != null) {
			// The loop runs over a copy because remove changes the list being walked; only maps
			// absent from the snapshot are dropped.
			for (RegionMap map : new ArrayList<>(TourenplanerEngine.getLoadedMaps().getMaplist())) {
				if (!engineMaps.contains(map)) {
					TourenplanerEngine.getLoadedMaps().remove(map);
				}
			}
		}
	}

	@Test
	void sampleDataLoadsAsCountryRegionsAndNetwork() {
		List<Country> countries = ds.listCountries();
		assertEquals(6, countries.size());
		List<Region> regions = ds.listRegions(countries.stream().filter(c -> "TL".equals(c.getID())).findFirst().orElseThrow(), null);
		assertEquals(2, regions.size());
		// The sample data ends at path 15 and place 2000008, so the next free ids are 16 and
		// 2000009.
		assertEquals(16, ds.getNextPathID());
		assertEquals(2000009, ds.getNextOrtsID());
	}

	@Test
	void sampleNetworkRoutesAcrossBothRegions() {
		AuditService.init();
		TourenplanerEngine.getInstance().setDatasource(ds);
		MapList maps = new MapList();
		// Both regions go into one map list so the shortest path can cross from region 1 into
		// region 2.
		maps.add(ds.loadMap("TL", 1, maps, TourenplanerEngine.getInstance().getCountryList(), null));
		maps.add(ds.loadMap("TL", 2, maps, TourenplanerEngine.getInstance().getCountryList(), null));
		Landmark auendorf = maps.getLandmarkByID(2000001);
		Landmark steinach = maps.getLandmarkByID(2000008);
		assertEquals("Auendorf", auendorf.getName());
		List<Path> route = Day.findBestPathDijkstra(auendorf, steinach, maps, DijkstraEngine.MODE_SHORTEST);
		// the route is a chain of paths from Auendorf to Steinach over one of the two border passes
		Landmark at = auendorf;
		boolean overPass = false;
		for (Path path : route) {
			// A path may be walked in either direction, so it only has to touch the current end
			// point; the other end then becomes the new current point.
			assertTrue(path.getStartPoint() == at || path.getEndPoint() == at);
			at = path.getStartPoint() == at ? path.getEndPoint() : path.getStartPoint();
			// At least one point reached along the route must be 1002 or 1003.
			overPass |= at.getId() == 1002 || at.getId() == 1003;
		}
		assertEquals(steinach, at);
		assertTrue(overPass);
		// Climb is summed in travel direction starting from Auendorf.
		double climb = Path.getClimb(route, auendorf);
		assertTrue(climb > 1000, "climb " + climb);
	}

	@Test
	void serializedDataFilesLoadIntoTheFileSource() {
		AuditService.init();
		TourenplanerEngine.getInstance().setDatasource(ds);
		TourenplanerEngine.getInstance().loadAllRegions();
		// The third argument names the output subfolder, here "6", which the file checks below
		// look in.
		TourenplanerEngine.getInstance().serialize(dir.getPath(), true, 6L);
		File data = new File(dir, "6");
		assertTrue(new File(data, "1.gz").isFile());
		// region 2 is split into parts named <region>_<key>.gz
		assertTrue(data.list((d, name) -> name.matches("2_\\d+\\.gz")).length > 0);

		// the settings singleton may belong to a running planner: only path.data changes, and back
		UserSettings settings = UserSettings.getInstance();
		// The old folder is restored in the finally block even when an assertion fails.
		String oldDataDir = settings.key_PATH_DATADIR.get();
		settings.key_PATH_DATADIR.set(data.getPath());
		try {
			FileDataSource files = new FileDataSource();
			assertTrue(files.open(true));
			List<Country> countries = files.listCountries();
			assertTrue(countries.stream().anyMatch(c -> "Testland".equals(c.getName())));
			MapList maps = new MapList();
			maps.add(files.loadMap("TL", 1, maps, countries, null));
			maps.add(files.loadMap("TL", 2, maps, countries, null));
			List<Path> route = Day.findBestPathDijkstra(maps.getLandmarkByID(2000001), maps.getLandmarkByID(2000008), maps,
					DijkstraEngine.MODE_SHORTEST);
			// A route with fewer than four paths would mean the file source lost part of the
			// network.
			assertTrue(route.size() >= 4);
		} finally {
			settings.key_PATH_DATADIR.set(oldDataDir);
		}
	}

	@Test
	void importWriterInsertsUpdatesAndDeletesPaths() throws Exception {
		AuditService.init();
		TourenplanerEngine.getInstance().setDatasource(ds);
		ImportWriter writer = new ImportWriter(ds);
		// init and createNewVersion must run before savePath, which stamps new rows with the
		// version.
		writer.init();
		writer.createNewVersion();
		Path path = new Path();
		// inside region 1 (Nordtal) only
		path.setPointsFromKoordinatenString("10.1,46.8,500 10.2,46.85,600", null);
		path.setAuthor("X");
		List<Region> regions = writer.savePath(path);
		assertEquals(1, regions.size());
		assertEquals(1, regions.get(0).getID());
		// savePath sets the new id on the object itself, taking the next free id 16.
		assertEquals(16, path.getId());
		// Created reads 2 after createNewVersion, and Region holds region ids framed by
		// semicolons, ";1;" for region 1 alone; TRIM removes the padding Derby's CHAR adds.
		assertEquals("2|;1;", query("SELECT TRIM(CHAR(Created)) || '|' || Region FROM Wege WHERE ID = 16"));
		path.setAuthor("Y");
		// Saving the same object a second time updates row 16 instead of inserting a new one.
		writer.savePath(path);
		assertEquals("Y", query("SELECT Author FROM Wege WHERE ID = 16"));
		writer.deletePath(path);
		// After the delete only the 15 sample paths are left.
		assertEquals("15", query("SELECT COUNT(*) FROM Wege"));
		// longer than the Author column: the failed insert is reported, not passed over
		path.setAuthor("X".repeat(51));
		assertThrows(IllegalStateException.class, () -> writer.savePath(path));
	}

	@Test
	void kmlImportAddsPlacesAndPathsBetweenLandmarks() throws Exception {
		AuditService.init();
		TourenplanerEngine.getInstance().setDatasource(ds);
		MapList maps = new MapList();
		// Only region 1 is loaded, and the import resolves path ends against it.
		maps.add(ds.loadMap("TL", 1, maps, TourenplanerEngine.getInstance().getCountryList(), null));
		File kml = new File(dir, "import.kml");
		Files.writeString(kml.toPath(), "<kml xmlns='http://www.opengis.net/kml/2.2'><Document>"
				+ "<Placemark><name>Neudorf</name><Point><coordinates>10.3,46.8,900</coordinates></Point></Placemark>"
				// from Bergheim (10.25/46.92) to the new place
				+ "<Placemark><name>W</name><LineString><coordinates>10.25,46.92,780 10.28,46.86,850 10.3,46.8,900</coordinates></LineString></Placemark>"
				// ends nowhere: left out
				+ "<Placemark><LineString><coordinates>10.25,46.92 10.33,46.77</coordinates></LineString></Placemark>"
				+ "</Document></kml>");
		// The returned set holds each region the imported objects fall in, here region 1 alone.
		HashSet<Region> regions = new KMLImport(ds).loadKMLFile(kml.getPath(), maps, TourenplanerEngine.getInstance().getCountryList());
		assertEquals(1, regions.size());
		assertEquals("Neudorf|;1;", query("SELECT Ortsname || '|' || Region FROM Orte WHERE OrtsID = 2000009"));
		// The imported line runs from place 2000002 to the new place 2000009 and gets path id 16.
		assertEquals("2000002|2000009", query("SELECT TRIM(CHAR(StartID)) || '|' || TRIM(CHAR(EndID)) FROM Wege WHERE ID = 16"));
		// 15 sample paths plus one: the line without a landmark at its end adds no row.
		assertEquals("16", query("SELECT COUNT(*) FROM Wege"));
	}

	@Test
	void feedbackLogLinesGoIntoFeedbackInfos() throws Exception {
		File log = new File(dir, "feedback.log");
		// A log line is a timestamp, a tab, and a URL-encoded parameter string in which "+" stands
		// for a space.
		Files.writeString(log.toPath(), "2024-01-02 03-04-05\tOBJECTTYPE=LANDMARK&ID=2000001&MODE=NAME&VAL=Neuer+Name&QID=7\n");
		assertTrue(FeedbackImport.doImport(log.getPath(), con));
		// Expected: the decoded value, the timestamp as DateSent, the QID as Author, and state N.
		assertEquals("Neuer Name|2024-01-02 03-04-05|7|N",
				query("SELECT ValueString || '|' || DateSent || '|' || TRIM(CHAR(Author)) || '|' || State FROM FeedbackInfos"));
		Files.writeString(log.toPath(), "broken line\n");
		// A line without the tab and parameters makes doImport return false.
		assertTrue(!FeedbackImport.doImport(log.getPath(), con));
	}

	/**
	 * Returns the first column of the first row, trimmed; the assertions fail if there is no row
	 * or the value is null.
	 */
	String query(String sql) throws Exception {
		try (Statement stmt = con.createStatement(); ResultSet rset = stmt.executeQuery(sql)) {
			assertTrue(rset.next());
			String s = rset.getString(1);
			assertNotNull(s);
			return s.trim();
		}
	}
}
