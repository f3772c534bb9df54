/*
 * Looks up terrain heights from SRTM tiles in srtmRoot and writes them into the Orte table.
 * updateOrte feeds each located place to getHeight, which opens tiles on demand and keeps them in
 * a shared cache. updateOrte closes and empties that cache when it finishes, even after an
 * exception.
 */
package de.elbelio.tourenplaner.tools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Hoehen aus SRTM-Kacheln (*.hgt, z.B. N47E011.hgt: 1201x1201 oder 3601x3601 Werte,
 * vorzeichenbehaftete 16-Bit big endian, erste Zeile = Nordrand) fuer die Orte der Datenbank.
 */
public class SRTMTool {
	private static final int VOID = -32768;

	private final String srtmRoot;
	private final Connection con;
	/**
	 * Also caches null for a tile that does not exist, so a missing tile is not looked up again.
	 */
	private final Map<String, RandomAccessFile> tiles = new HashMap<>();

	public SRTMTool(String srtmRoot, Connection con) {
		this.srtmRoot = srtmRoot;
		this.con = con;
	}

	/**
	 * Setzt die Hoehe aller Orte mit Koordinaten, fuer die eine SRTM-Kachel vorliegt.
	 */
	public void updateOrte() throws Exception {
		int count = 0;
		try (Statement stmt = con.createStatement();
				ResultSet rset = stmt.executeQuery("SELECT OrtsID, Longitude, Latitude FROM Orte WHERE NOT Longitude IS NULL AND NOT Latitude IS NULL");
				PreparedStatement update = con.prepareStatement("UPDATE Orte SET Hoehe = ? WHERE OrtsID = ?")) {
			while (rset.next()) {
				Integer height = getHeight(rset.getDouble("Longitude"), rset.getDouble("Latitude"));
				if (height == null) {
					continue;
				}
				update.setInt(1, height);
				update.setInt(2, rset.getInt("OrtsID"));
				update.executeUpdate();
				count++;
			}
		} finally {
			for (RandomAccessFile file : tiles.values()) {
				if (file != null) {
					file.close();
				}
			}
			tiles.clear();
		}
		TourenplanerTool.log(count + " Orte mit SRTM-Hoehe aktualisiert");
	}

	/**
	 * Hoehe in Metern (bilinear interpoliert), null ohne Kachel oder bei Datenluecke.
	 */
	public Integer getHeight(double lon, double lat) throws IOException {
		int latBase = (int) Math.floor(lat);
		int lonBase = (int) Math.floor(lon);
		// The tile is named after its south-west corner. Lat 47.3, lon 11.7 gives N47E011.hgt, and
		// lat -0.5 floors to -1, giving S01.
		String name = String.format("%s%02d%s%03d.hgt", latBase >= 0 ? "N" : "S", Math.abs(latBase), lonBase >= 0 ? "E" : "W", Math.abs(lonBase));
		if (!tiles.containsKey(name)) {
			File file = new File(srtmRoot, name);
			tiles.put(name, file.isFile() ? new RandomAccessFile(file, "r") : null);
		}
		RandomAccessFile tile = tiles.get(name);
		if (tile == null) {
			return null;
		}
		// Each sample is two bytes, so a tile of 1201*1201*2 = 2884802 bytes yields size 1201.
		int size = (int) Math.round(Math.sqrt(tile.length() / 2.0));
		// Rows count down from the northern edge: with size 1201, lat 47.25 gives (48 - 47.25) *
		// 1200 = 900.
		double row = (latBase + 1 - lat) * (size - 1);
		double col = (lon - lonBase) * (size - 1);
		// Clamped so r0+1 and c0+1 stay inside the tile. On the southern edge, row equals size-1,
		// so r0 becomes size-2 and fr is 1.
		int r0 = Math.min((int) row, size - 2);
		int c0 = Math.min((int) col, size - 2);
		double fr = row - r0;
		double fc = col - c0;
		double[] weights = {(1 - fr) * (1 - fc), (1 - fr) * fc, fr * (1 - fc), fr * fc};
		double h = 0.0;
		for (int i = 0; i < 4; i++) {
			// A corner with zero weight is never read, so its void value cannot make the result
			// null.
			if (weights[i] == 0.0) {
				continue;
			}
			int sample = sample(tile, size, r0 + i / 2, c0 + i % 2);
			if (sample == VOID) {
				return null;
			}
			h += weights[i] * sample;
		}
		return (int) Math.round(h);
	}

	private static int sample(RandomAccessFile tile, int size, int row, int col) throws IOException {
		tile.seek(2L * ((long) row * size + col));
		return tile.readShort();
	}
}
