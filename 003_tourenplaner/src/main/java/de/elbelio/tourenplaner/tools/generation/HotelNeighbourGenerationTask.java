/*
 * Writes an HTML page listing up to five passes nearest to a hotel, measured from the landmark the
 * hotel reports as its next one. generate checks passes within 100 km air distance and measures
 * each by the summed lengths of its Dijkstra road path, or by air distance when no path is found.
 * It keeps those up to 70 km in a list sorted by distance. It then writes road-measured entries
 * first and air-line entries only as filler. getTargetFilename and getName give the same file name
 * generate writes.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Facility;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Pass;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class HotelNeighbourGenerationTask extends GenerationTask {
	private final Facility hotel;
	
	private final List<Pass> allCols;

	/**
	 * At most one decimal, trailing zero dropped: 12.34 prints as 12.3, 7.0 as 7.
	 */
	private static final DecimalFormat fmtDistance = new DecimalFormat("#0.#");
	/**
	 * Whole numbers with the default locale's grouping separator, used for altitude and climb.
	 */
	private static final DecimalFormat fmtHoehe = new DecimalFormat("#,##0");

	public HotelNeighbourGenerationTask(Facility hotel, List<Pass> allCols) {
		this.hotel = hotel;
		this.allCols = allCols;
	}

	@Override
	boolean generate(String baseDir) {
		boolean rc = true;

		double limit = Double.MAX_VALUE;
		List<Pass> nextCols = new ArrayList<>();
		List<Double> nextColDistance = new ArrayList<>();
		List<List<Path>> nextColPaths = new ArrayList<>();
		final Landmark nextlandmark = hotel.getNextLandmark();
		// Without a landmark with a positive id there is no start point, so no file is written and
		// the task reports failure.
		if ((nextlandmark == null) || (nextlandmark.getId() <= 0)) {
			return false;
		}
		for (Pass other : allCols) {
			// Passes with ids of 1000000 or more are never listed here.
			if (other.getId() >= 1000000) {
				continue;
			}
			double luftdist = CoordinateUtils.getRealDistance(nextlandmark.getPosition(), other.getPosition()) / 1000.0;
			// Cheap air-distance cut before the costly path search.
			if (luftdist > 100.0) {
				continue;
			}
			double dist = 0.0;
			List<Path> bestPath = Day.findBestPathDijkstra(nextlandmark, other, TourenplanerEngine.getLoadedMaps());
			if ((bestPath != null) && (bestPath.size() > 0)) {
				for (int l = 0; l < bestPath.size(); l++) {
					Path path = bestPath.get(l);
					dist += path.getLaenge();
				}
			} else {
				// No road path found: the air distance is used, and the entry later prints as
				// (Luftlinie).
				dist = luftdist;
			}
			if (dist > 70.0) {
				continue;
			}
			// limit only narrows once more than ten passes are held; until then every pass within
			// 70 km is inserted.
			if (dist <= limit) {
				// Nach Entfernung sortiert einfügen
				boolean bHinzugefuegt = false;
				for (int k = 0; (k < nextCols.size()) && !bHinzugefuegt; k++) {
					Double coldist = nextColDistance.get(k);
					double dcoldist = coldist;
					// Strict comparison, so a pass at the same distance as an existing one goes
					// after it.
					if (dist < dcoldist) {
						nextCols.add(k, other);
						nextColDistance.add(k, dist);
						nextColPaths.add(k, bestPath);
						bHinzugefuegt = true;
						k = 6;
					}
				}
				if (!bHinzugefuegt) {
					nextCols.add(other);
					nextColDistance.add(dist);
					nextColPaths.add(bestPath);
				}
				// Wenn Liste der Nachbarn > 10 Pässe, Limit tiefer setzen,
				// um Rechnen zu sparen
				limit = Double.MAX_VALUE;
				// The list is never trimmed; the limit is its current largest distance. With 11
				// entries ending at 42.3 km, a pass at 50 km is skipped, while one at 30 km is
				// inserted and the list grows to 12.
				if ((nextColDistance.size() > 0) && (nextCols.size() > 10)) {
					limit = nextColDistance.get(nextColDistance.size() - 1);
				}
			}
		}
		String file = baseDir + "Nachbarn_" + hotel.getId() + ".html";
		try (OutputStreamWriter fSnippetOut = new OutputStreamWriter(new FileOutputStream(file),
					StandardCharsets.ISO_8859_1)) {
			fSnippetOut.write("<html><head><title>Nachbarn von ");
			fSnippetOut.write(hotel.getName());
			fSnippetOut.write("</title></head><body>");

			// Counts road-measured entries; air-line entries are printed only if fewer than five
			// exist.
			int countEchteAbstaende = 0;
			for (int k = 0; k < nextCols.size(); k++) {
				List<Path> pathlist = nextColPaths.get(k);
				if ((pathlist != null) && (pathlist.size() > 0)) {
					countEchteAbstaende++;
				}
			}

			int countAusgabe = 0;
			// Run 0 prints road-measured entries, run 1 air-line ones, and countAusgabe caps both
			// runs together at five. With 3 road entries, run 1 adds at most 2 air-line ones; with
			// 5 or more, it adds none.
			for (int runcompleted = 0; runcompleted < 2; runcompleted++) {
				for (int k = 0; k < nextCols.size() && (countAusgabe < 5); k++) {
					Pass other = nextCols.get(k);

					double Winkel = CoordinateUtils.getWinkel(nextlandmark.getPosition(), other.getPosition());
					String sRichtung = CoordinateUtils.getHimmelsrichtung(Winkel);

					List<Path> pathlist = nextColPaths.get(k);
					StringBuffer sbLine = new StringBuffer();
					sbLine.append(fmtDistance.format(nextColDistance.get(k)));
					sbLine.append(" km");

					if ((pathlist != null) && (pathlist.size() > 0)) {
						// Abstände, die über Straßen gemessen wurden
						if (runcompleted == 1) {
							continue;
						}
						// Climb along the path from the landmark; left out of the line when not
						// positive.
						double climb = Path.getClimb(pathlist, nextlandmark);

						if (climb > 0.0) {
							sbLine.append(" und ");
							sbLine.append(fmtHoehe.format(climb));
							sbLine.append(" Hm");
						}
					} else {
						// Luftlinie
						if (runcompleted == 0) {
							continue;
						}
						if (!(countEchteAbstaende < 5)) {
							continue;
						}
						sbLine.append(" (Luftlinie)");
					}
					if (sRichtung.length() > 0) {
						sbLine.append(" in ");
						sbLine.append(sRichtung);
					}
					sbLine.append(":<br>");
					sbLine.append("<a href=\"http://www.pass-portal.example/Paesse.pl?PassID=");
					sbLine.append(other.getId());
					sbLine.append("\" class=\"plksa\">");
					sbLine.append(other.getName());
					sbLine.append(" (");
					sbLine.append(fmtHoehe.format(other.getAltitude()));
					sbLine.append(" m)</a><br><br>");
					fSnippetOut.write(sbLine.toString());

					countAusgabe++;
				}
			}
			fSnippetOut.write("</body></html>");
			fSnippetOut.close();
		} catch (Exception e) {
			e.printStackTrace();
			rc = false;
		}

		return rc;
	}

	@Override
	String getTargetFilename(String baseDir) {
		return baseDir + "Nachbarn_" + hotel.getId() + ".html";
	}

	@Override
	String getName() {
		return "Nachbarn_" + hotel.getId() + ".html";
	}
}
