/*
 * Provides a file-backed mapsforge tile cache shared by map views, and gives each view its own
 * two-level cache whose first level is an in-memory cache sized to that view. Each time the
 * per-view cache gets a new working set of tile jobs, it notes which tiles are not yet in memory.
 * As rendered tiles are put, it strikes them off and tells the view's tile event handler whether
 * the set is now complete.
 */
package de.elbelio.tourenplaner.common.maptile.mapsforge;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.map.layer.cache.FileSystemTileCache;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.cache.TwoLevelTileCache;
import org.mapsforge.map.layer.queue.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QdMfTileCache extends FileSystemTileCache {

	private static final Logger LOG = LoggerFactory.getLogger(QdMfTileCache.class);

	private final int tileSize;
	private final double overdrawFactor;

	public QdMfTileCache(int capacity, File cacheDirectory, GraphicFactory graphicFactory, int tileSize, double overdrawFactor) {
		// Without a directory, tiles go to a fresh randomly named folder under the JVM temp
		// directory and the last flag is false; it is true only when a directory was given.
		super(capacity, orTemp(cacheDirectory), graphicFactory, cacheDirectory != null);
		this.tileSize = tileSize;
		this.overdrawFactor = overdrawFactor;
	}

	private static File orTemp(File cacheDirectory) {
		if (cacheDirectory != null)
			return cacheDirectory;
		return new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
	}

	@SuppressWarnings("semicolon")
	public PerViewCache forView(MapsforgeBackground mapsforgeBackground) {
		// Sized for the tiles covering the view enlarged by the overdraw factor, plus two tiles
		// per axis, never below 4. For example, 1000×800 pixels, factor 1.2 and 256-pixel tiles
		// give (2+4.6875)×(2+3.75)=38.45, rounded to 38.
		int memorySize = (int) Math.max(4L,
				Math.round(
						(2.0 + mapsforgeBackground.maxWidth * overdrawFactor/tileSize) *
						(2.0 + mapsforgeBackground.maxHeight * overdrawFactor/tileSize)));
		return new PerViewCache(new InMemoryTileCache(memorySize), this, mapsforgeBackground);
	}

	public static class PerViewCache extends TwoLevelTileCache {

		final TileCache memCache;
		private final MapsforgeBackground mapsforgeBackground;
		/** true, wenn beim Setzen des Working-Sets alle Daten im memCache vorhanden waren */
		private boolean workingSetWasCompleteAtSet = false;

		/**
		 * Jobs of the current working set that were not in memory when it was set and have not
		 * been put since; all access goes through the synchronized methods.
		 */
		private HashSet<Job> pendingWorkingSet = new java.util.HashSet<>();

		public PerViewCache(TileCache firstLevelTileCache, TileCache secondLevelTileCache, MapsforgeBackground mapsforgeBackground) {
			super(firstLevelTileCache, secondLevelTileCache);
			this.memCache = firstLevelTileCache;
			this.mapsforgeBackground = mapsforgeBackground;
		}

		@Override
		public synchronized void setWorkingSet(Set<Job> workingSet) {
			super.setWorkingSet(workingSet);
			pendingWorkingSet.clear();
			pendingWorkingSet.addAll(workingSet);

			boolean containsAll = true;
			for (Job job : workingSet) {
				boolean alreadyAvailable = memCache.containsKey(job);
				if (alreadyAvailable) {
					pendingWorkingSet.remove(job);
				} else if (containsAll) {
					containsAll = false;
				}
			}
			// An empty working set counts as complete.
			workingSetWasCompleteAtSet = containsAll;
		}

		public synchronized boolean wasWorkingSetCompleteAtStart() {
			return workingSetWasCompleteAtSet;
		}

		@Override
		public synchronized void put(Job key, TileBitmap bitmap) {
			super.put(key, bitmap);

			pendingWorkingSet.size();
			// Removing a key outside the pending set changes nothing, so the handler still gets
			// the current state.
			pendingWorkingSet.remove(key);

			if (mapsforgeBackground.tileEventHandler != null)
				mapsforgeBackground.tileEventHandler.onTileAvailable(pendingWorkingSet.isEmpty());
		}
	}

	@Override
	public TileBitmap getImmediately(Job key) {
		TileBitmap tileBitmap = super.getImmediately(key);
		return tileBitmap;
	}

}
