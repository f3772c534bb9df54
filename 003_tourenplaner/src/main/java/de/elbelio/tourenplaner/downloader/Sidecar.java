/*
 * Keeps the server-reported timestamp, size and ETag of a downloaded file in a Java Properties
 * file next to it. store writes that file and load reads it back, and both locate it through
 * fileFor.
 */
package de.elbelio.tourenplaner.downloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Metadaten einer entfernten Datei (Zeitstempel, Groesse, ETag), wie sie der Server meldet;
 * nach einem Download neben der Datei als &lt;datei&gt;.sidecar gespeichert.
 */
public class Sidecar {
	public final long lastModified;
	public final long size;
	public final String etag;

	public Sidecar(long lastModified, long size, String etag) {
		this.lastModified = lastModified;
		this.size = size;
		this.etag = etag;
	}

	static File fileFor(File file) {
		// Appends the suffix to the full path, so "maps/a.gpx" pairs with "maps/a.gpx.sidecar" in
		// the same folder.
		return new File(file.getPath() + ".sidecar");
	}

	void store(File file) throws IOException {
		Properties props = new Properties();
		props.setProperty("lastModified", Long.toString(lastModified));
		props.setProperty("size", Long.toString(size));
		// A null ETag is left out rather than written, so load gets null back for it.
		if (etag != null) {
			props.setProperty("etag", etag);
		}
		try (OutputStream out = new FileOutputStream(fileFor(file))) {
			props.store(out, null);
		}
	}

	/** Die zur Datei gespeicherten Metadaten, null wenn keine vorliegen. */
	public static Sidecar load(File file) {
		File sidecar = fileFor(file);
		if (!sidecar.isFile()) {
			return null;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(sidecar)) {
			props.load(in);
			// Missing keys fall back to lastModified 0 and size -1. An unreadable file or a
			// non-numeric value lands in the catch and yields null, the same as a missing sidecar.
			return new Sidecar(Long.parseLong(props.getProperty("lastModified", "0")), Long.parseLong(props.getProperty("size", "-1")),
					props.getProperty("etag"));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return "Sidecar[lastModified=" + lastModified + ", size=" + size + ", etag=" + etag + "]";
	}
}
