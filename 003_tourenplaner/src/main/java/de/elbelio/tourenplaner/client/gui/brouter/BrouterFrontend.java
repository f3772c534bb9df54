/*
 * Runs route calculations between two positions one at a time and hands each result to a callback.
 * calculate submits a task that calls route. route collects the existing segment files for the
 * tiles that span start and destination, and turns the router's coordinate triples into Position3D
 * points. Submitted futures are kept in pending so that waitForAll can block until they complete.
 */
package de.elbelio.tourenplaner.client.gui.brouter;

import de.elbelio.tourenplaner.common.map.Position3D;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stubs.tourenplaner.brouter.SegmentRouter;

/**
 * Ruft die BRouter-Routenberechnung (in stubs/ vertreten) auf den geladenen Segmentdateien
 * (rd5-Ordner der BrouterEmbedding) im Hintergrund auf.
 */
public class BrouterFrontend {
	private static final Logger LOG = LoggerFactory.getLogger(BrouterFrontend.class);

	@FunctionalInterface
	public interface Receiver {
		/** path ist null, wenn die Berechnung fehlschlug; dann ist failure gesetzt. */
		void gpxResult(Iterable<Position3D> path, Exception failure);
	}

	private final BrouterEmbedding embedding;
	/**
	 * A single worker thread means requests run in the order they were submitted. As a daemon
	 * thread it does not keep the JVM alive.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "brouter");
		t.setDaemon(true);
		return t;
	});
	private final List<Future<?>> pending = new ArrayList<>();

	public BrouterFrontend(BrouterEmbedding embedding) {
		this.embedding = embedding;
	}

	public void calculate(Position3D from, Position3D to, Receiver receiver) {
		Future<?> future = executor.submit(() -> {
			List<Position3D> path = null;
			Exception failure = null;
			try {
				path = route(from, to);
			} catch (Exception e) {
				LOG.warn("BRouter-Berechnung fehlgeschlagen: {}", e.toString());
				failure = e;
			}
			// Called on the brouter thread with exactly one of path and failure set.
			receiver.gpxResult(path, failure);
		});
		synchronized (pending) {
			// Finished futures are dropped on each submit, so the list does not keep growing.
			pending.removeIf(Future::isDone);
			pending.add(future);
		}
	}

	/** Route ueber die Segmentdateien der Kacheln, die Start und Ziel umfassen. */
	List<Position3D> route(Position3D from, Position3D to) throws IOException {
		de.elbelio.tourenplaner.common.map.Extent extent = new de.elbelio.tourenplaner.common.map.Extent();
		extent.include(from);
		extent.include(to);
		List<File> files = new ArrayList<>();
		for (String key : BrouterEmbedding.requiredBrouterTiles(extent)) {
			File file = embedding.rd5s.get(key).getFile();
			if (file.isFile()) {
				files.add(file);
			}
		}
		// Tile files not yet on disk are skipped; the calculation fails only when none of them
		// exists.
		if (files.isEmpty()) {
			throw new IOException("keine BRouter-Segmentdatei fuer " + BrouterEmbedding.requiredBrouterTiles(extent));
		}
		List<Position3D> rc = new ArrayList<>();
		for (double[] p : new SegmentRouter(files).route(from.getX(), from.getY(), to.getX(), to.getY())) {
			rc.add(new Position3D(p[0], p[1], p[2]));
		}
		return rc;
	}

	/** Wartet, bis alle angeforderten Berechnungen geliefert sind. */
	public void waitForAll() {
		List<Future<?>> copy;
		synchronized (pending) {
			// The waiting runs on a copy, outside the lock, so calculate can still add futures
			// meanwhile. Futures added after the copy is taken are not waited for.
			copy = new ArrayList<>(pending);
		}
		for (Future<?> future : copy) {
			try {
				future.get();
			} catch (Exception e) {
				LOG.warn("BRouter-Berechnung: {}", e.toString());
			}
		}
	}
}
