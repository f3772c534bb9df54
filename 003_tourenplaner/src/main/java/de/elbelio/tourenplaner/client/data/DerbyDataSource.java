/*
 * Opens an embedded Derby connection in the application directory and creates the database on
 * first use. Before the connection is returned, any tables that the required structure lists but
 * the database lacks are created.
 */
package de.elbelio.tourenplaner.client.data;

import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Datenquelle Apache Derby.
 */
public class DerbyDataSource extends DBDataSource {
	/**
	 * Both structures are overwritten on every getConnection call.
	 */
	private DBStructure current = null;
	private DBStructure required = null;

	@Override
	protected Connection getConnection() throws Exception {
		String derbyHome = TourenplanerApp.getApplicationInstance().getApplicationDir();
		// Set before the driver opens the database, so that Derby looks for it under the
		// application directory.
		System.setProperty("derby.system.home", derbyHome);

		Properties props = new Properties();

		props.setProperty("directory", derbyHome);
		props.setProperty("user", "qdd_34bpe");
		props.setProperty("password", "<DB_PASSWORD>");

		Class.forName("org.apache.derby.jdbc.EmbeddedDriver");

		Connection con;
		try {
			con = DriverManager.getConnection("jdbc:derby:qddata", props);
		} catch (SQLException e) {
			// XJ004: the database does not exist yet; it is created with the shipped schema
			if (!"XJ004".equals(e.getSQLState())) {
				throw e;
			}
			con = DriverManager.getConnection("jdbc:derby:qddata;create=true", props);
		}
		// Runs on every connection, including a freshly created database, which therefore receives
		// all required tables.
		required = DBStructure.required("derby");
		current = DBStructure.current(con);
		required.createMissingTables(con, current);
		return con;
	}

}
