package de.elbelio.tourenplaner.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.data.AccessDataSource;
import de.elbelio.tourenplaner.client.data.DataSetTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** KMLGenerate started alone on the sample data set in an Access file, as the README shows. */
public class KMLGenerateTest {
	@TempDir
	File dir;

	/** an Access file in the folder with the tables AccessDataSource creates and the sample data set */
	public static File sampleAccessFile(File folder) throws Exception {
		File file = new File(folder, "Elbelio.accdb");
		TourenplanerApp.getApplicationProperties().setProperty("db.access.file", file.getPath());
		AccessDataSource ds = new AccessDataSource();
		assertTrue(ds.open(false));
		ds.close();
		TourenplanerApp.getApplicationProperties().remove("db.access.file");
		try (Connection c = DriverManager.getConnection("jdbc:ucanaccess://" + file.getAbsolutePath())) {
			DataSetTest.insertSampleData(c);
		}
		return file;
	}

	static String kml(File ge, String name) throws Exception {
		try (ZipFile zip = new ZipFile(new File(ge, name))) {
			return new String(zip.getInputStream(zip.getEntry("doc.kml")).readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void everyEntryIsWrittenAndSplitEntriesGetTheirPassesByQuarter() throws Exception {
		File db = sampleAccessFile(dir);
		File ge = new File(dir, "ge");
		ge.mkdirs();
		Files.writeString(new File(dir, "Tourenplaner.properties").toPath(), "db.access.file=" + db + "\nkmlgenerate.jdbc.url=jdbc:ucanaccess://" + db
				+ "\nkmlgenerate.rootdir=" + ge + "\n");
		File out = new File(dir, "out.txt");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				KMLGenerate.class.getName()).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), Files.readString(out.toPath()));
		// locations, passes, 49 whole entries and 7 split ones with their dividers and 4 quarters
		assertEquals(86, ge.list().length);
		assertTrue(kml(ge, "elbelio_Paesse.kmz").contains("1010 Kesselberg (858 m)"));
		// Bayern 9.95..13.84 x 47.27..50.56 with a margin of 0.01: the pass at 11.35/47.62 is in the lower left
		assertTrue(kml(ge, "split_Bayern.kmz").contains("9.94,48.915"));
		for (int i = 1; i <= 4; i++)
			assertEquals(i == 1, kml(ge, "elbelio_Bayern_" + i + ".kmz").contains("Kesselberg"), "quarter " + i);
		assertTrue(kml(ge, "elbelio_Oesterreich_4.kmz").contains("Streckennetz in Oesterreich_4"));
	}
}
