package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.RuntimeConfig;
import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Basis der Werkzeuge, die auf der Stammdaten-Datenbank arbeiten: init wertet die Argumente aus
 * und oeffnet die Verbindung con, exit schliesst sie. Die JDBC-URL kommt aus der Einstellung
 * tools.jdbc.url (Tourenplaner.properties, mit tools.jdbc.user/tools.jdbc.password); ohne sie wird
 * die eingebettete Derby-Datenbank qddata im Anwendungsverzeichnis (Benutzer wie DerbyDataSource)
 * verwendet.
 */
public abstract class TourenplanerTool {
	protected final String toolname;
	protected Connection con = null;

	public TourenplanerTool(String toolname) {
		this.toolname = toolname;
	}

	protected abstract void evaluateArgs(String[] args) throws Exception;

	public void init(String[] args) throws Exception {
		log(toolname + " gestartet");
		evaluateArgs(args);
		String url = TourenplanerApp.getApplicationPropertyString("tools.jdbc.url", "jdbc:derby:qddata");
		boolean derby = url.startsWith("jdbc:derby:");
		// the default names the database in the application folder, as DerbyDataSource does
		if ("jdbc:derby:qddata".equals(url) && System.getProperty("derby.system.home") == null) {
			System.setProperty("derby.system.home", RuntimeConfig.getInstance().applicationDir);
		}
		// Derby keeps the tables in the schema of the user DerbyDataSource connects as
		con = DriverManager.getConnection(url, TourenplanerApp.getApplicationPropertyString("tools.jdbc.user", derby ? "qdd_34bpe" : null),
				TourenplanerApp.getApplicationPropertyString("tools.jdbc.password", null));
	}

	public void exit() throws Exception {
		if (con != null) {
			con.close();
			con = null;
		}
		log(toolname + " beendet");
	}

	public static void log(String sLog) throws IOException {
		log(sLog, 0);
	}

	/**
	 * Jede Zeile beginnt mit der Uhrzeit und "; ", gefolgt von vier Leerzeichen je Einrueckung.
	 */
	public static void log(String sLog, int iIndent) throws IOException {
		StringBuilder sb = new StringBuilder(new SimpleDateFormat("HH:mm:ss ; ").format(new Date()));
		for (int i = 0; i < iIndent; i++) {
			sb.append("    ");
		}
		System.out.println(sb.append(sLog));
	}

	public static void logParagraph() throws IOException {
		System.out.println("==================================================================================");
	}
}
