package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Werkzeug fuer Wege der Datenbank (Tabelle Wege): Pruefung auf unplausible Steigungen,
 * Loeschen der Hoehen eines Wegs und Nachfuehren der Endpunkte.
 */
public class PathTool extends TourenplanerTool {

	public PathTool() {
		super("pathtool");
	}

	@Override
	protected void evaluateArgs(String[] args) throws Exception {
		if (args == null) {
			return;
		}
		for (int i = 0; i < args.length; i++) {
			log("arg[" + i + "]=" + args[i], 1);
		}
	}

	/**
	 * Listet die Wege, in denen zwischen zwei Punkten mit Hoehe eine Steigung ausserhalb
	 * [minGradient, maxGradient] (Prozent) vorkommt.
	 *
	 * @return die IDs dieser Wege
	 */
	public List<Long> findCorruptPaths(int minGradient, int maxGradient) throws Exception {
		List<Long> corrupt = new ArrayList<>();
		int count = 0;
		try (Statement stmt = con.createStatement(); ResultSet rset = stmt.executeQuery("SELECT ID, Stuetzpunkte FROM Wege ORDER BY ID")) {
			while (rset.next()) {
				count++;
				Path path = new Path();
				path.setPointsFromKoordinatenString(rset.getString("Stuetzpunkte"), null);
				List<Position3D> points = path.getPoints();
				for (int i = 1; i < points.size(); i++) {
					Position3D p0 = points.get(i - 1);
					Position3D p1 = points.get(i);
					double dist = CoordinateUtils.getRealDistance(p0, p1);
					if (dist < 0.01 || p0.getZ() == 0 || p1.getZ() == 0) {
						continue;
					}
					double gradient = 100.0 * (p1.getZ() - p0.getZ()) / dist;
					if (gradient < minGradient || gradient > maxGradient) {
						long id = rset.getLong("ID");
						corrupt.add(id);
						log("Weg " + id + ": Steigung " + Math.round(gradient) + "% nach Punkt " + i, 1);
						break;
					}
				}
			}
		}
		log(count + " Wege geprueft, " + corrupt.size() + " mit Steigungen ausserhalb [" + minGradient + ", " + maxGradient + "]");
		return corrupt;
	}

	/**
	 * Setzt alle Hoehen des Wegs auf 0 und speichert die Stuetzpunkte.
	 */
	public void setPathToZero(Path path) throws Exception {
		path.setHeightToZero();
		try (PreparedStatement pstmt = con.prepareStatement("UPDATE Wege SET Stuetzpunkte = ? WHERE ID = ?")) {
			pstmt.setString(1, path.getPointsAsKoordinatenString());
			pstmt.setLong(2, path.getId());
			pstmt.executeUpdate();
		}
	}

	/**
	 * Speichert Start- und Endpunkt (und die Stuetzpunkte) des Wegs.
	 */
	public void updateEndpoints(Path path) throws Exception {
		try (PreparedStatement pstmt = con.prepareStatement("UPDATE Wege SET StartID = ?, EndID = ?, Stuetzpunkte = ? WHERE ID = ?")) {
			pstmt.setLong(1, path.getStartPoint().getId());
			pstmt.setLong(2, path.getEndPoint().getId());
			pstmt.setString(3, path.getPointsAsKoordinatenString());
			pstmt.setLong(4, path.getId());
			pstmt.executeUpdate();
		}
	}
}
