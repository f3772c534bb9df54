package de.elbelio.tourenplaner.client.data;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Tabellenstruktur einer Datenbank: die verlangte (aus dem mitgelieferten Schema schema.sql
 * neben dieser Klasse, in Derby-SQL; fuer mysql und access werden die Typen umgesetzt) oder die
 * vorhandene (aus den Metadaten).
 */
public class DBStructure {
	/** Tabellenname (gross geschrieben) -> CREATE-Anweisung bzw. null fuer vorhandene Tabellen */
	private final Map<String, String> tables = new LinkedHashMap<>();

	/** Die verlangte Struktur fuer den SQL-Dialekt (derby, mysql, access). */
	public static DBStructure required(String dialect) throws Exception {
		DBStructure rc = new DBStructure();
		String sql;
		try (InputStream in = DBStructure.class.getResourceAsStream("schema.sql")) {
			sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		if ("mysql".equals(dialect)) {
			sql = sql.replace("CLOB", "LONGTEXT").replace("INT GENERATED ALWAYS AS IDENTITY", "INT AUTO_INCREMENT PRIMARY KEY");
		} else if ("access".equals(dialect)) {
			// Access text columns hold at most 255 characters; longer ones become MEMO
			sql = sql.replace("CLOB", "MEMO").replace("INT GENERATED ALWAYS AS IDENTITY", "COUNTER PRIMARY KEY")
					.replaceAll("VARCHAR\\((1000|2000|4000)\\)", "MEMO").replace("VARCHAR(500)", "VARCHAR(255)");
		}
		StringBuilder sb = new StringBuilder();
		for (String line : sql.split("\n")) {
			if (!line.trim().startsWith("--")) {
				sb.append(line).append('\n');
			}
		}
		for (String statement : sb.toString().split(";")) {
			statement = statement.trim();
			if (statement.toUpperCase().startsWith("CREATE TABLE ")) {
				String name = statement.substring("CREATE TABLE ".length()).trim().split("[\\s(]")[0];
				rc.tables.put(name.toUpperCase(), statement);
			}
		}
		return rc;
	}

	/** Die in der Datenbank vorhandenen Tabellen (im Standardschema der Verbindung). */
	public static DBStructure current(Connection con) throws Exception {
		DBStructure rc = new DBStructure();
		DatabaseMetaData meta = con.getMetaData();
		try (ResultSet rset = meta.getTables(con.getCatalog(), con.getSchema(), "%", new String[] {"TABLE"})) {
			while (rset.next()) {
				rc.tables.put(rset.getString("TABLE_NAME").toUpperCase(), null);
			}
		}
		return rc;
	}

	public Set<String> getTableNames() {
		return new TreeSet<>(tables.keySet());
	}

	/**
	 * Legt die Tabellen dieser (verlangten) Struktur an, die in current fehlen.
	 *
	 * @return Anzahl angelegter Tabellen
	 */
	public int createMissingTables(Connection con, DBStructure current) throws Exception {
		int count = 0;
		try (Statement stmt = con.createStatement()) {
			for (Map.Entry<String, String> table : tables.entrySet()) {
				if (!current.tables.containsKey(table.getKey())) {
					stmt.executeUpdate(table.getValue());
					count++;
				}
			}
		}
		return count;
	}
}
