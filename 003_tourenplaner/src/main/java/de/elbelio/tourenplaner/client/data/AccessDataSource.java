package de.elbelio.tourenplaner.client.data;

import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Datenquelle Access-Datenbank (frueher ueber ODBC, jetzt UCanAccess). Die Datei nennt
 * db.access.file in Tourenplaner.properties (Vorgabe Elbelio.accdb im Anwendungsverzeichnis);
 * fehlt sie, wird sie angelegt, fehlende Tabellen mit dem mitgelieferten Schema.
 */
public class AccessDataSource extends DBDataSource {

	@Override
	protected Connection getConnection() throws Exception {
		String file = TourenplanerApp.getApplicationPropertyString("db.access.file", null);
		if (file == null) {
			file = new File(TourenplanerApp.getApplicationInstance().getApplicationDir(), "Elbelio.accdb").getPath();
		}
		String url = "jdbc:ucanaccess://" + new File(file).getAbsolutePath();
		if (!new File(file).exists()) {
			url += ";newdatabaseversion=V2010";
		}
		return withMissingTables(DriverManager.getConnection(url), "access");
	}

}
