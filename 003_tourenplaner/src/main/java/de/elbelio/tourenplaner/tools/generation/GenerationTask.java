package de.elbelio.tourenplaner.tools.generation;

/**
 * Eine Einheit der Generierung: erzeugt eine Zieldatei unterhalb eines Basisverzeichnisses.
 */
public abstract class GenerationTask {

	/** Erzeugt die Zieldatei; false bei Fehler. */
	abstract boolean generate(String baseDir);

	/** Vollstaendiger Name der Zieldatei unter baseDir. */
	abstract String getTargetFilename(String baseDir);

	/** Name fuer das Protokoll. */
	abstract String getName();
}
