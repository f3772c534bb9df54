/*
 * Downloads one file of a folder in the background and tracks whether that download is running.
 * Downloads and HEAD requests run on one daemon thread pool shared by all instances.
 * loadIfYoungerThan records the RunningDownload in running, and finish clears it before reporting
 * through the callback. Data goes to a .part file that is renamed to .finished, then promoted to
 * the target, and a Sidecar with the server's metadata is stored beside it.
 */
package de.elbelio.tourenplaner.downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

/**
 * Eine Datei eines FolderConfiguration-Ordners samt ihrer Quelle.
 */
public class Downloadable {
	/**
	 * Daemon threads keep pending downloads from holding the JVM open at exit.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "download");
		t.setDaemon(true);
		return t;
	});

	private final FolderConfiguration folder;
	private final FolderConfiguration.UrlAndHeaders source;
	private final File file;
	/**
	 * Volatile because it is written on download threads and read by isLoading from other threads.
	 */
	private volatile RunningDownload running = null;

	Downloadable(FolderConfiguration folder, FolderConfiguration.UrlAndHeaders source, File file) {
		this.folder = folder;
		this.source = source;
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	/** Metadaten der lokalen Datei (vom letzten Download), null wenn keine vorliegen */
	public Sidecar getLocalMeta() {
		return file.exists() ? Sidecar.load(file) : null;
	}

	boolean isLoading() {
		return running != null;
	}

	/**
	 * Fragt die Metadaten der entfernten Datei (HEAD) im Hintergrund ab; der Callback erhaelt sie
	 * oder den Fehler.
	 */
	public void getRemoteTimestamp(BiConsumer<Sidecar, IOException> callback) {
		EXECUTOR.submit(() -> {
			try {
				HttpURLConnection con = folder.downloadFactory.open(source, "HEAD");
				try {
					int code = con.getResponseCode();
					if (code != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + code + " fuer " + source.getUrl());
					}
					// The callback runs on the pool thread, not the caller's, and any status other
					// than 200 arrives as an IOException.
					callback.accept(new Sidecar(con.getLastModified(), con.getContentLengthLong(), con.getHeaderField("ETag")), null);
				} finally {
					con.disconnect();
				}
			} catch (IOException e) {
				callback.accept(null, e);
			}
		});
	}

	/**
	 * Laedt die Datei, wenn die entfernte juenger als timestamp (ms) ist (Long.MIN_VALUE: immer).
	 * Ist sie es nicht, endet der Download sofort mit finished = true und 0 Bytes.
	 */
	public RunningDownload loadIfYoungerThan(long timestamp, RunningDownload.ClientCallback callback) {
		RunningDownload download = new RunningDownload();
		running = download;
		download.future = EXECUTOR.submit(() -> run(download, timestamp, callback));
		return download;
	}

	private void run(RunningDownload download, long timestamp, RunningDownload.ClientCallback callback) {
		int loaded = 0;
		File part = new File(file.getPath() + FolderConfiguration.PART_SUFFIX);
		try {
			HttpURLConnection con = folder.downloadFactory.open(source, "GET");
			// Long.MIN_VALUE skips the If-Modified-Since header, so the server always sends the
			// full file.
			if (timestamp != Long.MIN_VALUE) {
				con.setIfModifiedSince(timestamp);
			}
			try {
				int code = con.getResponseCode();
				if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
					finish(download, callback, 0, true, null);
					return;
				}
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " fuer " + source.getUrl());
				}
				long expected = con.getContentLengthLong();
				try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					byte[] buf = new byte[16384];
					int n;
					// Cancellation is checked after each read, so the chunk just read is dropped
					// and the .part file deleted. Progress is 0.0 when the server sends no length
					// (-1).
					while ((n = in.read(buf)) > 0) {
						if (download.isCancelled()) {
							break;
						}
						out.write(buf, 0, n);
						loaded += n;
						callback.onProgress(expected > 0 ? (double) loaded / expected : 0.0, loaded, (int) expected);
					}
				}
				if (download.isCancelled()) {
					part.delete();
					finish(download, callback, loaded, false, null);
					return;
				}
				File finished = new File(file.getPath() + FolderConfiguration.FINISHED_SUFFIX);
				// A stale .finished from an earlier run is removed first so the rename can
				// succeed.
				finished.delete();
				if (!part.renameTo(finished) || !FolderConfiguration.promote(finished, file)) {
					throw new IOException("Datei kann nicht gespeichert werden: " + file);
				}
				new Sidecar(con.getLastModified(), loaded, con.getHeaderField("ETag")).store(file);
				finish(download, callback, loaded, true, null);
			} finally {
				con.disconnect();
			}
		} catch (IOException e) {
			part.delete();
			finish(download, callback, loaded, false, e);
		}
	}

	private void finish(RunningDownload download, RunningDownload.ClientCallback callback, int loaded, boolean finished, IOException e) {
		// Only the download that is still current clears running, so an older download finishing
		// late cannot mark a newer one as done.
		if (running == download) {
			running = null;
		}
		callback.onResult(loaded, finished, e);
	}
}
