/*
 * Drives the portal generation. main loads a properties file, and runAll initialises settings and
 * auditing, opens a FileDataSource, loads all regions into the engine and passes the loaded maps
 * to runGenerators. runGenerators builds one generator per configured output root and runs them
 * one after another. The generators share one time limit, one update fraction and one pass list.
 * Callers that already hold a MapList can call runGenerators directly and skip the loading.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Facility;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Pass;
import de.elbelio.tourenplaner.common.util.CommonUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Startprogramm der Generierung fuer das Portal: liest eine Properties-Datei, laedt die Daten
 * (Datenverzeichnis data.dir) und fuehrt die konfigurierten Generatoren aus:
 * passkml.outputroot (eine KML je Pass), neighbours.outputroot (Nachbar-Paesse je Pass),
 * hotelneighbours.outputroot (Nachbar-Paesse je Hotel). generation.timelimit (ms, 0 = ohne) und
 * generation.updatefraction (Anteil vorhandener Dateien, die erneuert werden) gelten fuer alle.
 * <p>
 * Aufruf: Generation &lt;properties-Datei&gt;
 */
public class Generation {
	private final Properties properties;

	public Generation(Properties properties) {
		this.properties = properties;
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public void log(String s) {
		System.out.println(new SimpleDateFormat("HH:mm:ss ; ").format(new Date()) + s);
	}

	public void logParagraph() {
		System.out.println("==================================================================================");
	}

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			props.load(in);
		}
		Generation generation = new Generation(props);
		// Exit code 0 only if every generator reported success, 1 otherwise.
		System.exit(generation.runAll() ? 0 : 1);
	}

	/** Laedt die Daten und fuehrt die Generatoren aus, deren Ausgabeverzeichnis gesetzt ist. */
	public boolean runAll() {
		// The steps run in this order: settings are initialised from data.dir before the data
		// source opens, and the data source is set on the engine before regions are loaded.
		UserSettings.init(getProperty("data.dir"));
		AuditService.init();
		FileDataSource datasource = new FileDataSource();
		datasource.open(true);
		TourenplanerEngine.getInstance().setDatasource(datasource);
		TourenplanerEngine.getInstance().loadAllRegions();
		return runGenerators(TourenplanerEngine.getLoadedMaps());
	}

	/** Fuehrt die Generatoren, deren Ausgabeverzeichnis gesetzt ist, auf den geladenen Karten aus. */
	public boolean runGenerators(final MapList maplist) {
		// Missing keys mean no time limit and an update fraction of 1.0. A malformed value throws
		// NumberFormatException out of runGenerators.
		long timeLimit = Long.parseLong(properties.getProperty("generation.timelimit", "0"));
		double updateFraction = Double.parseDouble(properties.getProperty("generation.updatefraction", "1.0"));
		// Fetched once and shared by both neighbour generators as the candidate passes.
		final List<Pass> allCols = maplist.listAllCols(null);

		List<Generator> generators = new ArrayList<>();
		// A generator is created only when its output root is set, so a properties object without
		// these keys runs nothing and returns true.
		if (getProperty("passkml.outputroot") != null) {
			generators.add(new PassKMLGenerator(timeLimit, updateFraction, this));
		}
		if (getProperty("neighbours.outputroot") != null) {
			generators.add(new Generator(timeLimit, updateFraction, this) {
				@Override
				List<GenerationTask> getAllGenerationTasks() {
					List<GenerationTask> tasks = new ArrayList<>();
					for (Pass pass : allCols) {
						tasks.add(new NeighbourGenerationTask(pass, allCols));
					}
					return tasks;
				}

				@Override
				String getOutputBaseDir() {
					return CommonUtils.makeSureDirEndsWithSepchar(getProperty("neighbours.outputroot"));
				}
			});
		}
		if (getProperty("hotelneighbours.outputroot") != null) {
			generators.add(new Generator(timeLimit, updateFraction, this) {
				@Override
				List<GenerationTask> getAllGenerationTasks() {
					List<GenerationTask> tasks = new ArrayList<>();
					// Hotels are listed only when this generator asks for its tasks, unlike the
					// pass list, which is fetched up front.
					for (Facility hotel : maplist.listAllHotels(null)) {
						tasks.add(new HotelNeighbourGenerationTask(hotel, allCols));
					}
					return tasks;
				}

				@Override
				String getOutputBaseDir() {
					return CommonUtils.makeSureDirEndsWithSepchar(getProperty("hotelneighbours.outputroot"));
				}
			});
		}
		boolean rc = true;
		for (Generator generator : generators) {
			// &= lets later generators still run after a failure while making the overall result
			// false.
			rc &= generator.run();
		}
		return rc;
	}
}
