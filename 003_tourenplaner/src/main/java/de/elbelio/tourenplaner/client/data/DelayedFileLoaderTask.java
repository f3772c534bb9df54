/*
 * Loads the named map parts from gzip-compressed, Java-serialized files in dir on a worker thread.
 * Each part gets a nickname and is handed to the Swing event thread, which merges it into the
 * shared RegionMap and then re-resolves open paths. A file that cannot be read is reported and
 * skipped.
 */
package de.elbelio.tourenplaner.client.data;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Map;
import de.elbelio.tourenplaner.common.map.RegionMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lädt die übergebenen Kartenstücke nachträglich.
 */
public class DelayedFileLoaderTask implements Runnable {

	private final static Logger LOG = LoggerFactory.getLogger(DelayedFileLoaderTask.class);

	private final RegionMap map;
	private final List<String> delayedFileParts;
	private final String dir;

	public DelayedFileLoaderTask(List<String> delayedFileParts, String dir, RegionMap map) {
		this.delayedFileParts = delayedFileParts;
		this.dir = dir;
		this.map = map;
	}

	@Override
	public void run() {
		for (String filename : delayedFileParts) {
			LOG.debug("Lese nachträglich: {}/{}", dir, filename);

			// Try-with-resources closes the file, gzip and object streams even when readObject
			// fails.
			try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(new File(dir,
					filename))))) {
				Map partmap = (Map) in.readObject();

				// Namen setzen
				partmap.nickname = "dl:" + filename;

				// Die Karte reintegrieren und offene Pfade neu auflösen.
				SwingUtilities.invokeLater(() -> {
					// Runs on the Swing event thread, not the worker thread; merging comes first,
					// so the search for unresolved paths sees the new part.
					map.integrateMap(partmap);
					TourenplanerEngine.getLoadedMaps().findUnresolvedPaths(map);
				});

			} catch (IOException | ClassNotFoundException e) {
				// The loop continues with the next file after a failure.
				System.out.println("Fehler beim Lesen von: " + filename);
				e.printStackTrace();
			}
		}

		// invokeLater runs tasks in submission order, so the hierarchy is repackaged only after
		// every merge queued above; with an empty list only this task runs.
		SwingUtilities.invokeLater(map::repackageHierarchy);
	}

}
