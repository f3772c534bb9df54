/*
 * Describes one local folder of server-backed files and hands out one Downloadable per key, cached
 * in a concurrent map. A Builder supplies the key-to-URL function, the key-to-filename mapping,
 * the folder and the HTTP factory. keyFunc and path have no defaults and must be set before get or
 * createIfNecessary is used.
 */
package de.elbelio.tourenplaner.downloader;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Ein lokaler Ordner, dessen Dateien bei Bedarf von einem Server geladen werden. Der Schluessel
 * einer Datei bestimmt ueber keyFunc die URL und ueber filenameMapping den Dateinamen. Downloads
 * laufen in &lt;datei&gt;.part und werden fertig in &lt;datei&gt;.finished umbenannt, dann
 * befoerdert (promoteFinishedTemps) zur eigentlichen Datei.
 */
public class FolderConfiguration {
	static final String PART_SUFFIX = ".part";
	static final String FINISHED_SUFFIX = ".finished";

	public abstract static class UrlAndHeaders {
		protected final String key;

		public UrlAndHeaders(String key) {
			this.key = key;
		}

		public abstract String getUrl();

		public Map<String, String> getHeaders() {
			return Collections.emptyMap();
		}
	}

	public interface FilenameMapping {
		String filename(String key);

		/**
		 * Appends the suffix to the key, so suffix(".bin") maps key abc to abc.bin.
		 */
		static FilenameMapping suffix(String suffix) {
			return key -> key + suffix;
		}
	}

	public static class Builder {
		private Function<String, UrlAndHeaders> keyFunc;
		private FilenameMapping filenameMapping = key -> key;
		private File path;
		private HttpUrlDownloadFactory downloadFactory = new HttpUrlDownloadFactory();

		public Builder setKeyFunc(Function<String, UrlAndHeaders> keyFunc) {
			this.keyFunc = keyFunc;
			return this;
		}

		public Builder setFilenameMapping(FilenameMapping filenameMapping) {
			this.filenameMapping = filenameMapping;
			return this;
		}

		public Builder setPath(File path) {
			this.path = path;
			return this;
		}

		public Builder setDownloadFactory(HttpUrlDownloadFactory downloadFactory) {
			this.downloadFactory = downloadFactory;
			return this;
		}

		public FolderConfiguration build() {
			return new FolderConfiguration(this);
		}
	}

	private final Function<String, UrlAndHeaders> keyFunc;
	private final FilenameMapping filenameMapping;
	private final File path;
	final HttpUrlDownloadFactory downloadFactory;
	private final Map<String, Downloadable> downloadables = new ConcurrentHashMap<>();

	private FolderConfiguration(Builder builder) {
		this.keyFunc = builder.keyFunc;
		this.filenameMapping = builder.filenameMapping;
		this.path = builder.path;
		this.downloadFactory = builder.downloadFactory;
	}

	public File getPath() {
		return path;
	}

	public void createIfNecessary() {
		path.mkdirs();
	}

	/** Benennt fertige Downloads in ihre eigentlichen Dateien um. */
	public void promoteFinishedTemps() {
		// listFiles returns null when the folder is missing or unreadable, which is treated as
		// nothing to promote.
		File[] files = path.listFiles((dir, name) -> name.endsWith(FINISHED_SUFFIX));
		if (files == null) {
			return;
		}
		for (File finished : files) {
			String name = finished.getName();
			// Stripping the suffix maps a.dat.finished back to a.dat in the same folder.
			promote(finished, new File(path, name.substring(0, name.length() - FINISHED_SUFFIX.length())));
		}
	}

	static boolean promote(File finished, File target) {
		// The target is deleted first because File.renameTo may fail on some platforms when the
		// target exists. If the rename then fails, the old target is already gone and false is
		// returned.
		target.delete();
		return finished.renameTo(target);
	}

	/** Die herunterladbare Datei zum Schluessel (je Schluessel dieselbe Instanz). */
	public Downloadable get(String key) throws IOException {
		Downloadable rc = downloadables.get(key);
		if (rc == null) {
			rc = new Downloadable(this, keyFunc.apply(key), new File(path, filenameMapping.filename(key)));
			// Two threads may both build an instance, but putIfAbsent keeps the first, so every
			// caller gets the same one; keyFunc may run more than once.
			Downloadable other = downloadables.putIfAbsent(key, rc);
			if (other != null) {
				rc = other;
			}
		}
		return rc;
	}

	/** true, solange ein Download dieses Ordners laeuft */
	public boolean isLoading() {
		// Iterating the concurrent map is allowed while other threads add entries.
		for (Downloadable downloadable : downloadables.values()) {
			if (downloadable.isLoading()) {
				return true;
			}
		}
		return false;
	}
}
