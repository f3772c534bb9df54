/*
 * Writes an HTML list of the passes nearest to one pass, with distance, climb and compass
 * direction for each. generate scans all passes within 100 km air distance and measures each by
 * its Dijkstra road path, or else by air distance. It keeps them sorted by distance, then prints
 * road-measured ones first and air-line ones only as filler, up to listlength entries. The public
 * static fields are shared by every instance and read during generate, so they must be set before
 * tasks run.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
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

public class NeighbourGenerationTask extends GenerationTask {
	private final Pass pass;

	private final List<Pass> allCols;
	
	public static boolean onlyElbelioNachbarn = true;

	/**
	 * When false, only the list lines are written, without the html, title and body wrapper, so
	 * the file is a fragment for embedding.
	 */
	public static boolean HTMLheader = true;
	
	/**
	 * Number of entries printed. It also sets the pruning threshold of 2 * listlength held entries
	 * and the air-line filler rule. With the default 5, pruning starts at 11 held entries.
	 */
	public static int listlength = 5;

	private static final DecimalFormat fmtDistance = new DecimalFormat("#0.#");
	private static final DecimalFormat fmtHoehe = new DecimalFormat("#,##0");

	public NeighbourGenerationTask(Pass pass, List<Pass> allCols) {
		this.pass = pass;
		this.allCols = allCols;
	}

	@Override
	public String getName() {
		return "Nachbarn_" + pass.getId() + ".html";
	}

	@Override
	boolean generate(String baseOutputDir) {
		boolean rc = true;

		double limit = Double.MAX_VALUE;
		List<Pass> nextCols = new ArrayList<>();
		List<Double> nextColDistance = new ArrayList<>();
		List<List<Path>> nextColPaths = new ArrayList<>();
		for (Pass other : allCols) {
			// Matched by id, so the pass is never listed as its own neighbour.
			if (pass.getId() == other.getId()) {
				continue;
			}
			// Ids of 1000000 or more are skipped only while onlyElbelioNachbarn is set.
			if (onlyElbelioNachbarn && other.getId() >= 1000000) {
				continue;
			}
			double luftdist = CoordinateUtils.getRealDistance(pass.getPosition(), other.getPosition()) / 1000.0;
			if (luftdist > 100.0) {
				continue;
			}
			double dist = 0.0;
			// Shortest road path from this pass over the loaded maps; an empty list means no
			// connection was found and the air distance is used.
			List<Path> bestPath = Day.findBestPathDijkstra(pass, other, TourenplanerEngine.getLoadedMaps());
			if (bestPath.size() > 0) {
				for (Path path : bestPath) {
					dist += path.getLaenge();
				}
			} else {
				dist = luftdist;
			}
			// No fixed road-distance cap applies here; only the running limit filters, and a
			// distance equal to it still passes.
			if (dist > limit) {
				continue;
			}
			// Nach Entfernung sortiert einfügen
			boolean bHinzugefuegt = false;
			for (int k = 0; (k < nextCols.size()) && !bHinzugefuegt; k++) {
				Double coldist = nextColDistance.get(k);
				double dcoldist = coldist.doubleValue();
				if (dist < dcoldist) {
					nextCols.add(k, other);
					nextColDistance.add(k, dist);
					nextColPaths.add(k, bestPath);
					bHinzugefuegt = true;
					k = listlength+1;
				}
			}
			if (!bHinzugefuegt) {
				nextCols.add(other);
				nextColDistance.add(dist);
				nextColPaths.add(bestPath);
			}
			// Wenn Liste der Nachbarn > 2 * listlength Pässe, Limit tiefer
			// setzen, um Rechnen zu sparen
			limit = Double.MAX_VALUE;
			// The list keeps growing; the limit is its largest distance. With listlength 5 and 11
			// entries whose last is 38.0 km, a candidate at 40 km is rejected.
			if ((nextColDistance.size() > 0) && (nextCols.size() > 2*listlength)) {
				limit = nextColDistance.get(nextColDistance.size() - 1);
			}
		}
		try {
			String file = baseOutputDir + "Nachbarn_" + pass.getId() + ".html";
			try (OutputStreamWriter fSnippetOut = new OutputStreamWriter(new FileOutputStream(file),
					StandardCharsets.ISO_8859_1)) {
			if (HTMLheader) {
				fSnippetOut.write("<html><head><title>Nachbarn von ");
				fSnippetOut.write(pass.getName());
				fSnippetOut.write("</title></head><body>");
			}

			// Counts road-measured entries; air-line entries print only if fewer than listlength
			// of them exist.
			int countEchteAbstaende = 0;
			for (int k = 0; k < nextCols.size(); k++) {
				List<Path> pathlist = nextColPaths.get(k);
				if ((pathlist != null) && (pathlist.size() > 0)) {
					countEchteAbstaende++;
				}
			}

			int countAusgabe = 0;
			// Run 0 prints road-measured entries and run 1 air-line ones, with countAusgabe
			// capping both runs together at listlength. Air-line entries therefore only fill gaps
			// after all road entries.
			for (int runcompleted = 0; runcompleted < 2; runcompleted++) {
				for (int k = 0; k < nextCols.size() && (countAusgabe < listlength); k++) {
					Pass other = nextCols.get(k);

					double Winkel = CoordinateUtils.getWinkel(pass.getPosition(), other.getPosition());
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
						// Climb along the path starting at this pass; shown only when positive.
						double climb = Path.getClimb(pathlist, pass);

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
						if (!(countEchteAbstaende < listlength)) {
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
			if (HTMLheader) {
				fSnippetOut.write("</body></html>");
			}
			fSnippetOut.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			rc = false;
		}

		return rc;
	}

	@Override
	String getTargetFilename(String baseOutputDir) {
		return baseOutputDir + "Nachbarn_" + pass.getId() + ".html";
	}

}
