package de.elbelio.tourenplaner.client.data;

import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Datenquelle MySQL / MariaDB. Verbindung aus Tourenplaner.properties: db.mysql.url (Vorgabe
 * jdbc:mariadb://127.0.0.1:3306/elbelio), db.mysql.user, db.mysql.password. Fehlende Tabellen
 * werden mit dem mitgelieferten Schema angelegt.
 */
public class mySQLDataSource extends DBDataSource {

	@Override
	protected Connection getConnection() throws Exception {
		return withMissingTables(DriverManager.getConnection(
				TourenplanerApp.getApplicationPropertyString("db.mysql.url", "jdbc:mariadb://127.0.0.1:3306/elbelio"),
				TourenplanerApp.getApplicationPropertyString("db.mysql.user", null),
				TourenplanerApp.getApplicationPropertyString("db.mysql.password", null)), "mysql");
	}

}
