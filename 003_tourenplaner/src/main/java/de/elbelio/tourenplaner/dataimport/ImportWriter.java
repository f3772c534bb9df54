/*
 * Writes paths to the Wege table of a database data source. init must run first: it takes the
 * source's connection and the highest import version, which createNewVersion raises by one with a
 * new Version row. savePath finds the regions containing the path, then updates the row when its
 * ID already exists or inserts it under a fresh ID stamped with the current version. deletePath
 * removes a row by ID.
 */
package de.elbelio.tourenplaner.dataimport;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Region;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Schreibt importierte bzw. bearbeitete Wege in die Datenbank-Datenquelle (Tabelle Wege).
 */
public class ImportWriter {
	private final TourenplanerDataSource datasource;
	private Connection con = null;
	/** Importversion, mit der neue Wege angelegt werden (Spalte Created). */
	private int versionID = 0;

	public ImportWriter(TourenplanerDataSource datasource) {
		this.datasource = datasource;
	}

	/**
	 * Holt die Verbindung der Datenquelle; nur Datenbank-Datenquellen koennen geschrieben werden.
	 */
	public void init() {
		if (!(datasource instanceof DBDataSource)) {
			throw new IllegalStateException("Wege koennen nur in eine Datenbank-Datenquelle geschrieben werden");
		}
		con = ((DBDataSource) datasource).con;
		// With an empty Version table, MAX gives SQL NULL, which getInt reads as 0; a failing
		// query is only printed and also leaves 0.
		try (Statement stmt = con.createStatement(); ResultSet rset = stmt.executeQuery("SELECT MAX(VersionID) FROM Version")) {
			if (rset.next()) {
				versionID = rset.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Legt eine neue Importversion an; folgende savePath-Aufrufe gehoeren zu ihr.
	 */
	public void createNewVersion() {
		try (PreparedStatement pstmt = con.prepareStatement("INSERT INTO Version (VersionID, Datum) VALUES (?, ?)")) {
			pstmt.setInt(1, versionID + 1);
			pstmt.setString(2, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			pstmt.executeUpdate();
			// The counter is raised only after the insert succeeds, so after a failure later
			// inserts keep the old version.
			versionID++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Speichert den Weg: ein Weg mit ID &gt; 0, der schon in der Tabelle steht, wird geaendert,
	 * sonst wird er mit der naechsten freien ID eingefuegt (die ID wird am Weg gesetzt).
	 *
	 * @return die Regionen, in denen der Weg liegt
	 */
	public List<Region> savePath(Path path) {
		List<Region> regions = new ArrayList<>();
		// Every region of every loaded country is tested, so a path that crosses borders can be
		// listed under several regions.
		for (Country country : TourenplanerEngine.getInstance().getCountryList()) {
			for (Region region : country.getRegions()) {
				if (region.isInRegion(path)) {
					regions.add(region);
				}
			}
		}
		StringBuilder sRegion = new StringBuilder();
		for (Region region : regions) {
			// Each ID is wrapped in its own pair of semicolons: regions 4 and 7 give ;4;;7;.
			sRegion.append(';').append(region.getID()).append(';');
		}

		try {
			boolean exists = false;
			if (path.getId() > 0) {
				try (PreparedStatement pstmt = con.prepareStatement("SELECT ID FROM Wege WHERE ID = ?")) {
					pstmt.setLong(1, path.getId());
					try (ResultSet rset = pstmt.executeQuery()) {
						exists = rset.next();
					}
				}
			}
			if (!exists) {
				int id = datasource.getNextPathID();
				// A non-positive next ID becomes 1. The path keeps its new ID even when the insert
				// below fails.
				path.setId(id <= 0 ? 1 : id);
			}
			double len = Path.estimateLength(path);
			// Both statements take their first ten parameters in the same order, so one set of
			// setters serves both; the insert also writes Laenge as 0 and takes Created as an
			// eleventh parameter.
			String sql = exists
					? "UPDATE Wege SET StartID = ?, EndID = ?, Stuetzpunkte = ?, StuetzpunkteReduziert = ?, LaengeGeschaetzt = ?, "
							+ "Priority = ?, State = ?, Author = ?, Region = ? WHERE ID = ?"
					: "INSERT INTO Wege (StartID, EndID, Stuetzpunkte, StuetzpunkteReduziert, LaengeGeschaetzt, Priority, State, "
							+ "Author, Region, ID, Laenge, Created) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?)";
			try (PreparedStatement pstmt = con.prepareStatement(sql)) {
				pstmt.setLong(1, path.getStartPoint() == null ? 0 : path.getStartPoint().getId());
				pstmt.setLong(2, path.getEndPoint() == null ? 0 : path.getEndPoint().getId());
				pstmt.setString(3, path.getPointsAsKoordinatenString());
				pstmt.setString(4, path.getReducedPathAsString(0, 2.0));
				pstmt.setDouble(5, len);
				pstmt.setLong(6, path.getPriority());
				pstmt.setLong(7, path.getState());
				pstmt.setString(8, path.getAuthor());
				pstmt.setString(9, sRegion.toString());
				pstmt.setLong(10, path.getId());
				// Only the insert has an eleventh placeholder, so Created is set for it alone.
				if (!exists) {
					pstmt.setInt(11, versionID);
				}
				pstmt.executeUpdate();
			}
		} catch (Exception e) {
			// Unlike in the other methods, a failure here reaches the caller, with the path's ID
			// in the message.
			throw new IllegalStateException("Weg " + path.getId() + " konnte nicht gespeichert werden", e);
		}
		return regions;
	}

	public void deletePath(Path path) {
		try (PreparedStatement pstmt = con.prepareStatement("DELETE FROM Wege WHERE ID = ?")) {
			pstmt.setLong(1, path.getId());
			pstmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
