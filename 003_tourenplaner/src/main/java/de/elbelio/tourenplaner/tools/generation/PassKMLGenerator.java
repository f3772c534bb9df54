/*
 * Writes one KML file per pass into the directory named by the passkml.outputroot property. Each
 * file holds the pass as a landmark, titled with its name and altitude. run does this work
 * directly and logs start and end to the generation log, plus a failure banner if anything failed.
 */
package de.elbelio.tourenplaner.tools.generation;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Pass;
import de.elbelio.tourenplaner.common.util.CommonUtils;
import de.elbelio.tourenplaner.tools.KMLTool;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class PassKMLGenerator extends Generator {
	private static final DecimalFormat fmtHoehe = new DecimalFormat("#,##0");

	public PassKMLGenerator(long timeLimit, double updateFraction, Generation generation) {
		super(timeLimit, updateFraction, generation);
	}

	@Override
	List<GenerationTask> getAllGenerationTasks() {
		// run is overridden and builds its files itself, so no task list or base directory is
		// supplied.
		return null;
	}

	@Override
	String getOutputBaseDir() {
		return null;
	}

	@Override
	public boolean run() {
		boolean rc = true;

		String sOutputdir = generation.getProperty("passkml.outputroot");
		CommonUtils.makeSureDirExists(sOutputdir);
		sOutputdir = CommonUtils.makeSureDirEndsWithSepchar(sOutputdir);
		CommonUtils.makeSureDirExists(sOutputdir);

		generation.log("Start PassKML-Generierung");

		// One try around the whole loop: an exception on any pass stops the remaining passes and
		// marks the run failed.
		try {
			List<Pass> cols = TourenplanerEngine.getLoadedMaps().listAllCols(null);
			for (Pass pass : cols) {
				// Passes with ids of 1000000 or more get no file.
				if (pass.getId() >= 1000000) {
					continue;
				}
				File file = new File(sOutputdir + "pass-portal.example_col_" + pass.getId() + ".kml");
				String title = pass.getName() + " (" + fmtHoehe.format(pass.getAltitude()) + " m)";
				KMLTool.writeLandmarkKML(pass, file, title);
			}
		} catch (Exception e) {
			e.printStackTrace();
			rc = false;
		}

		generation.log("Ende PassKML-Generierung");

		if (!rc) {
			generation.log("######################## FEHLER ########################");
		}
		generation.logParagraph();

		return rc;
	}
}
