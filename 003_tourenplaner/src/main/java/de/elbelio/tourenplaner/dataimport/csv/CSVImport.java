package de.elbelio.tourenplaner.dataimport.csv;

import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Liest eine CSV/TXT-Datei als einen Weg: je Zeile ein Punkt "Laenge;Breite[;Hoehe]" (Trenner
 * Semikolon, Tabulator oder Komma). Zeilen, die nicht mit zwei Zahlen beginnen (z.B. Kopfzeilen),
 * werden uebergangen.
 */
public class CSVImport {
	private final TourenplanerDataSource datasource;
	public Path path = null;

	public CSVImport(TourenplanerDataSource datasource) {
		this.datasource = datasource;
	}

	public void loadCSVFile(String filename) {
		path = new Path();
		try (BufferedReader in = new BufferedReader(new FileReader(filename))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				String[] parts = line.split(line.indexOf(';') >= 0 ? ";" : (line.indexOf('\t') >= 0 ? "\t" : ","));
				if (parts.length < 2) {
					continue;
				}
				try {
					double x = Double.parseDouble(parts[0].trim());
					double y = Double.parseDouble(parts[1].trim());
					double z = parts.length > 2 && !parts[2].trim().isEmpty() ? Double.parseDouble(parts[2].trim()) : 0.0;
					path.getPoints().add(new Position3D(x, y, z));
				} catch (NumberFormatException e) {
					// Kopf- oder Kommentarzeile
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("CSV-Datei konnte nicht gelesen werden: " + filename, e);
		}
	}
}
