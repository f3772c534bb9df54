/*
 * Runs three admin tools on temp folders and the sample database from DataSetTest.sampleSource.
 * The first test copies tiles for a region that is not loaded. The second points PathTool at the
 * database through application properties, finds paths with too steep a grade and zeroes their
 * heights. The third interpolates SRTM heights from a hand-written tile and writes them to Orte.
 */
package de.elbelio.tourenplaner.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.DataSetTest;
import de.elbelio.tourenplaner.common.map.Path;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin tools on the sample database. */
class AdminToolsTest {
	@TempDir
	File dir;

	@Test
	void synchronizingARegionThatIsNotLoadedCopiesItsFiles() throws Exception {
		File ref = new File(dir, "ref"), data = new File(dir, "new");
		ref.mkdirs();
		data.mkdirs();
		Files.writeString(new File(data, "99.gz").toPath(), "neu");
		Files.writeString(new File(data, "99_1.gz").toPath(), "neu");
		// run() is called directly, so the copy is done before the check.
		new GMTileSynchronizingThread("99", ref.getPath() + File.separator, data.getPath() + File.separator, new String[0]).run();
		assertEquals("neu", Files.readString(new File(ref, "99_1.gz").toPath()));
	}

	@Test
	void pathToolFindsSteepPathsAndZeroesHeights() throws Exception {
		DBDataSource ds = DataSetTest.sampleSource();
		try (Statement stmt = ds.con.createStatement()) {
			// a 300 m jump between two points 1.1 km apart: about 27 %
			stmt.executeUpdate("UPDATE Wege SET Stuetzpunkte = '10.0,46.0,500 10.0,46.01,800' WHERE ID = 3");
		}
		// PathTool opens its own connection from these properties, reaching the same database as
		// the update above.
		TourenplanerApp.getApplicationProperties().setProperty("tools.jdbc.url", ds.con.getMetaData().getURL());
		// the sample database keeps its tables in the default schema APP
		TourenplanerApp.getApplicationProperties().setProperty("tools.jdbc.user", "APP");
		PathTool tool = new PathTool();
		tool.init(null);
		// Only path 3 lies outside the grade range −20..20.
		List<Long> corrupt = tool.findCorruptPaths(-20, 20);
		assertEquals(List.of(3L), corrupt);
		Path path = new Path();
		path.setId(3);
		path.setPointsFromKoordinatenString("10.0,46.0,500 10.0,46.01,800", null);
		// After the heights are set to zero the path is no longer flagged.
		tool.setPathToZero(path);
		assertEquals(0, tool.findCorruptPaths(-20, 20).size());
		tool.exit();
		TourenplanerApp.getApplicationProperties().remove("tools.jdbc.url");
		TourenplanerApp.getApplicationProperties().remove("tools.jdbc.user");
	}

	@Test
	void srtmHeightsAreInterpolatedAndWrittenToPlaces() throws Exception {
		// a 3x3 tile N46E010: rows from north to south
		short[] heights = {1000, 1100, 1200, 800, 900, 1000, 600, 700, -32768};
		try (RandomAccessFile out = new RandomAccessFile(new File(dir, "N46E010.hgt"), "rw")) {
			for (short h : heights) {
				out.writeShort(h);
			}
		}
		DBDataSource ds = DataSetTest.sampleSource();
		SRTMTool tool = new SRTMTool(dir.getPath(), ds.con);
		// The tile centre gives its sample, 900; halfway to the 1000 sample gives 950.
		assertEquals(900, tool.getHeight(10.5, 46.5));
		assertEquals(950, tool.getHeight(10.75, 46.5));
		// Near the void corner there is no height, and outside the tile there is none either.
		assertNull(tool.getHeight(10.9, 46.1));
		assertNull(tool.getHeight(11.5, 46.5));
		// Writes interpolated heights to Orte, checked for OrtsID 2000004.
		tool.updateOrte();
		try (Statement stmt = ds.con.createStatement(); ResultSet rset = stmt.executeQuery("SELECT Hoehe FROM Orte WHERE OrtsID = 2000004")) {
			rset.next();
			// Kreuzstein 10.12/46.70: between the rows 1 (46.5) and 0 (47.0)
			assertEquals(tool.getHeight(10.12, 46.70).intValue(), rset.getInt(1));
		}
	}
}
