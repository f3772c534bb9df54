/*
 * The same sample check runs against two other database kinds: a new Access file under the temp
 * folder and a MariaDB database on the local host. Each source takes its location from the
 * application properties, so every test sets them and clearSettings removes them afterwards,
 * keeping later tests from picking them up. Opening a source on an empty database builds the
 * schema, after which the shared sample INSERTs run and a few reads are compared with the known
 * sample numbers. The MariaDB test is skipped when no server answers, and it drops every existing
 * table first so the schema is built anew.
 */
package de.elbelio.tourenplaner.client.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.map.Country;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Access (UCanAccess) and MySQL (MariaDB, started by .ci/run) sources create the shipped schema in
 * a new database and read the sample data set with the SQL of DBDataSource.
 */
class DataSourcesTest {
	/**
	 * Test database on the local MariaDB port; the user and password set below must match it.
	 */
	static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/elbelio_test";

	@TempDir
	File dir;

	@AfterEach
	void clearSettings() {
		Properties props = TourenplanerApp.getApplicationProperties();
		// Exactly the keys the tests below set.
		for (String key : new String[] {"db.access.file", "db.mysql.url", "db.mysql.user", "db.mysql.password"}) {
			props.remove(key);
		}
	}

	private static void loadSampleAndRead(DBDataSource ds) throws Exception {
		// open on an empty database creates the schema, so the INSERTs that follow find their
		// tables.
		assertTrue(ds.open(false));
		DataSetTest.insertSampleData(ds.con);
		List<Country> countries = ds.listCountries();
		Country testland = countries.stream().filter(c -> "TL".equals(c.getID())).findFirst().orElseThrow();
		assertEquals("Testland", testland.getName());
		assertEquals(2, ds.listRegions(testland, null).size());
		// 16 as in DataSetTest: the sample paths end at id 15.
		assertEquals(16, ds.getNextPathID());
		ds.close();
	}

	@Test
	void accessFileIsCreatedWithTheSchema() throws Exception {
		File file = new File(dir, "Elbelio.accdb");
		// Points the Access source at a file that does not exist yet.
		TourenplanerApp.getApplicationProperties().setProperty("db.access.file", file.getPath());
		loadSampleAndRead(new AccessDataSource());
		assertTrue(file.isFile());
		// a second open finds every table
		AccessDataSource again = new AccessDataSource();
		assertTrue(again.open(false));
		// Reopening the same file must find nothing left to create.
		assertEquals(0, DBStructure.required("access").createMissingTables(again.con, DBStructure.current(again.con)));
		again.close();
	}

	@Test
	void mariaDbGetsTheSchema() throws Exception {
		Connection admin;
		try {
			admin = DriverManager.getConnection(MARIADB, "tp", "tp");
		} catch (Exception e) {
			// abort marks the test as skipped rather than failed when the server is down.
			Assumptions.abort("no MariaDB on 127.0.0.1:3306 (.ci/run starts one): " + e.getMessage());
			return;
		}
		// Every table in the database's catalog is dropped, so open has to create the full schema
		// again.
		try (Statement stmt = admin.createStatement();
				ResultSet tables = admin.getMetaData().getTables(admin.getCatalog(), null, "%", new String[] {"TABLE"})) {
			while (tables.next()) {
				stmt.executeUpdate("DROP TABLE " + tables.getString("TABLE_NAME"));
			}
		}
		admin.close();
		// The MySQL source reads URL, user and password from these properties.
		TourenplanerApp.getApplicationProperties().setProperty("db.mysql.url", MARIADB);
		TourenplanerApp.getApplicationProperties().setProperty("db.mysql.user", "tp");
		TourenplanerApp.getApplicationProperties().setProperty("db.mysql.password", "tp");
		loadSampleAndRead(new mySQLDataSource());
	}
}
