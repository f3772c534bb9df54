/*
 * Picks which generation tasks to run and runs them in order: first every task whose target file
 * does not exist yet, then the oldest share updateFraction of those whose file exists, judged by
 * the file's modification time. Before each task the elapsed time is checked against timeLimit,
 * where 0 or less means no limit. A task that returns false is logged and makes run return false,
 * while stopping at the time limit does not.
 */
package de.elbelio.tourenplaner.tools.generation;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Fuehrt die Aufgaben eines Generators aus: Aufgaben ohne Zieldatei immer, von den schon
 * vorhandenen nur der Anteil updateFraction mit den aeltesten Dateien; nach timeLimit
 * Millisekunden (0 = unbegrenzt) wird abgebrochen.
 */
public abstract class Generator {
	protected final long timeLimit;
	protected final double updateFraction;
	protected final Generation generation;

	public Generator(long timeLimit, double updateFraction, Generation generation) {
		this.timeLimit = timeLimit;
		this.updateFraction = updateFraction;
		this.generation = generation;
	}

	abstract List<GenerationTask> getAllGenerationTasks();

	abstract String getOutputBaseDir();

	public boolean run() {
		long start = System.currentTimeMillis();
		String baseDir = getOutputBaseDir();
		new File(baseDir).mkdirs();
		List<GenerationTask> missing = new ArrayList<>();
		List<GenerationTask> existing = new ArrayList<>();
		for (GenerationTask task : getAllGenerationTasks()) {
			(new File(task.getTargetFilename(baseDir)).exists() ? existing : missing).add(task);
		}
		// Ascending lastModified puts the oldest target files first, so the prefix taken below
		// refreshes those.
		existing.sort(Comparator.comparingLong(t -> new File(t.getTargetFilename(baseDir)).lastModified()));
		List<GenerationTask> todo = new ArrayList<>(missing);
		// Math.round rounds half up: 10 existing files with updateFraction 0.25 give round(2.5) =
		// 3 refreshed tasks, and 0.0 gives none.
		todo.addAll(existing.subList(0, (int) Math.round(existing.size() * updateFraction)));

		generation.log(getClass().getSimpleName() + ": " + todo.size() + " Aufgaben (" + missing.size() + " neu)");
		boolean rc = true;
		int done = 0;
		for (GenerationTask task : todo) {
			if (timeLimit > 0 && System.currentTimeMillis() - start > timeLimit) {
				generation.log("Zeitlimit erreicht nach " + done + " Aufgaben");
				break;
			}
			if (!task.generate(baseDir)) {
				generation.log("Fehler: " + task.getName());
				rc = false;
			}
			done++;
		}
		generation.logParagraph();
		return rc;
	}
}
