/*
 * Synchronizes one region's reference data with a newer data set and regenerates the map tiles its
 * changes touch. The region ID is resolved against the engine's loaded maps. The reference and new
 * copies of that region are then loaded and compared with GMTileSynchronizer.compareMaps. Any
 * changed paths or landmarks are handed to GMTileGenerator. Afterwards the new region file and its
 * part files are copied over the reference root, whose old part files are deleted first.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.util.FileCopy;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class GMTileSynchronizingThread implements Runnable {

	private final String region;
	private final String ref_dataroot;
	private final String new_dataroot;
	private final String[] args;

	public GMTileSynchronizingThread(String region, String ref_dataroot, String new_dataroot, String[] args) {
		this.region = region;
		this.ref_dataroot = ref_dataroot;
		this.new_dataroot = new_dataroot;
		this.args = args;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		// The region ID is looked up in the loaded maps; for a missing region no map is loaded and
		// no tiles are generated, but its files are still copied, with the name "unknown" in the
		// log lines.
		Region thisregion = TourenplanerEngine.getLoadedMaps().getRegionByID(region);
		String regionname="unknown";
		if (thisregion!=null) {regionname=thisregion.getName();}
		RegionMap refMap = thisregion == null ? null : FileDataSource.loadRegionFromFiles(ref_dataroot, thisregion, null);
		RegionMap newMap = thisregion == null ? null : FileDataSource.loadRegionFromFiles(new_dataroot, thisregion, null);
		if(refMap!=null){refMap.rebuildHashmaps();}
		if(newMap!=null){newMap.rebuildHashmaps();}
		RegionMap changedmap = GMTileSynchronizer.compareMaps(refMap,newMap);
		// The timer starts only after loading and comparing, so the logged duration covers tile
		// generation and file copying.
		long lStart = System.currentTimeMillis();
		if (changedmap != null) System.out.println("("+region+" - "+regionname+") Geändert: "+changedmap.getAllPaths().size()+" Pfade, "+changedmap.getAllLandmarks().size()+ " Landmarks");
		GMTileGenerator generator = new GMTileGenerator();
		// Tiles are generated only when the changed map holds at least one path or landmark;
		// otherwise the final log line reports the generator's count without any generation having
		// run.
		if (changedmap != null && changedmap.getAllPaths().size()+changedmap.getAllLandmarks().size()>0) {
			List<RegionMap> maplist = new ArrayList<RegionMap>();
			maplist.add(changedmap);
			generator.evaluateArgs(args);
			generator.bDataAlreadyInitialized=true;
			generator.findAffectedTiles(maplist,false);
		}
		// Replace old region file
		String newFilename,oldFilename;
		// Root and file name are joined without a separator, so each data root must end with one,
		// e.g. "data/" plus "R1" gives "data/R1.gz".
		newFilename = new_dataroot+region+".gz";
		oldFilename = ref_dataroot+region+".gz";
		FileCopy.copyFile(newFilename, oldFilename);
		// remove old tile files
		File fdir = new File(ref_dataroot);
		File fileParts[] = fdir.listFiles(new RegionFilenameFilter());
		for (File filePart:fileParts) {
			filePart.delete();
		}
		// replace / add new region files
		fdir = new File(new_dataroot);
		fileParts = fdir.listFiles(new RegionFilenameFilter());
		for (File filePart:fileParts) {
			newFilename = filePart.getAbsolutePath();
			oldFilename = ref_dataroot + filePart.getName();
			FileCopy.copyFile(newFilename, oldFilename);
		}
		// The duration is rounded to whole seconds, e.g. 2600 ms gives 2.6 + 0.5 = 3.1, cast to 3
		// s.
		System.out.println("("+region+" - "+regionname+") Dauer: "+((long)((System.currentTimeMillis()-lStart)/1000.0+0.5))+" s , Tiles: "+generator.getGeneratedCount());
	}

	/**
	 * FilenameFilter that accepts only the region's part files ("region_*.gz")
	 */
	private class RegionFilenameFilter implements FilenameFilter {
		/**
		 * The trailing underscore keeps the main file "R1.gz" out of the match and keeps region
		 * "R1" from matching "R10_...".
		 */
		final String pattern = region+"_";
		@Override public boolean accept(File f, String s) {
			if (!s.endsWith(".gz")) {return false;}
			if (!s.startsWith(pattern)) {return false;}
			return true;
		}
	}

}
