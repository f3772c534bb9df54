/*
 * Supplies the planner's map data from gzip-compressed, Java-serialized files in one local
 * directory, and keeps a per-mode store of user corrections that are sent to a remote server. The
 * constructor settles the directory once. In client mode, open starts a background download of
 * version.xml, which fills the list of files needing update, and loads the stored feedback; close
 * writes that feedback back. loadMap reads a region's top file plus its deepest quadrant files,
 * links path endpoints to landmarks and reapplies stored feedback younger than four weeks. The
 * feedback setters send one correction over HTTP and, on an OK reply, record it and patch the
 * in-memory object.
 */
package de.elbelio.tourenplaner.client.data;

import de.elbelio.tourenplaner.client.RuntimeConfig;
import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.map.Border;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.ImportVersion;
import de.elbelio.tourenplaner.common.map.Lake;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.LandmarkReplacementList;
import de.elbelio.tourenplaner.common.map.LocationReferenceList;
import de.elbelio.tourenplaner.common.map.LocationRegion;
import de.elbelio.tourenplaner.common.map.Map;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.map.River;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Text;
import org.jdom2.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diese Klasse erlaubt das Laden der Karte und der Metadaten aus lokalen Dateien.
 */

public class FileDataSource implements TourenplanerDataSource {

	private static final Logger LOG = LoggerFactory.getLogger(FileDataSource.class);

	/**
	 * In diesem Verzeichnis liegen die Dateien, es endet auf dem Pfadtrenner.
	 */
	public final String directory;

	/**
	 * Liste aller Daten-Dateien.
	 */
	public List<QDFileInfo> fileinfos = new ArrayList<QDFileInfo>();
	
	/**
	 * Liste mit denjenigen Dateien, die geupdated werden müssen.
	 */
	public List<QDFileInfo> filesThatNeedUpdate = new ArrayList<QDFileInfo>();
	
	/**
	 * Sum of the announced sizes of every entry in filesThatNeedUpdate; loadVersions sets it to 0
	 * before summing, so it reflects only the latest successful comparison.
	 */
	public long updateBytes = 0;
	
	/**
	 * default = false
	 */
	public boolean connectionError = false; 
	
	/**
	 * Maps a feedback mode such as "ORTSIZE" or "PATHSTATE" to the corrections sent under it;
	 * loaded from and saved to feedback.gz, and read by applyFeedbackInfos on every loadMap.
	 */
	private HashMap<String,HashSet<FeedbackInfo>> hsFeedbackInfos = new HashMap<String,HashSet<FeedbackInfo>>();
	
	/**
	 * Versionsidentifikator aus version.xml
	 */
	public long currentVersion = -1;
	
	/**
	 * Static and mutable: loadVersions replaces it when version.xml has a feedbackurl element, and
	 * sendFeedback prepends it to the query string, so the value in use depends on whether that
	 * download has finished.
	 */
	public static String FEEDBACK_URL = "http://www.tourdata.example/TPServer/Feedback?";
	
	/**
	 * Static and mutable like FEEDBACK_URL; loadVersions overwrites it from a statisticsurl
	 * element.
	 */
	public static String STATISTICS_URL = "http://www.tourdata.example/TPServer/Statistics?";
	
	/**
	 * The directory is resolved once here from the user setting; later setting changes do not
	 * affect this instance.
	 */
	public FileDataSource(){
		directory = cleanupDirectory(UserSettings.getInstance().key_PATH_DATADIR.get());
	}

	/**
	 * Builds a directory that ends in the separator and contains country.gz. Example: a setting
	 * "/srv/tp" becomes "/srv/tp/"; if that lacks country.gz but "/srv/tp/data/country.gz" exists,
	 * the result is "/srv/tp/data/". An empty, null or "."-relative setting starts from the
	 * application directory plus "data".
	 */
	private static String cleanupDirectory(String directory) {
        if (directory == null || directory.length() == 0 || directory.startsWith(".")) {
            directory = RuntimeConfig.getInstance().applicationDir;
            if (!directory.endsWith(File.separatorChar + "")) {
                directory += File.separatorChar;
            }
            directory += "data" + File.separatorChar;
		}
		
        if (!directory.endsWith(File.separatorChar + "")) {
            directory += File.separatorChar;
        }
			
        // country.gz serves as the marker file: the candidate is accepted when it is present,
        // otherwise one nested "data" level is tried.
        File testCountry = new File(directory + "country.gz");
        if (!testCountry.exists()) {
            String testdirectory = directory + "data" + File.separatorChar;
            testCountry = new File(testdirectory + "country.gz");
            // When neither candidate holds country.gz, only an error is logged and the first
            // candidate is returned, so the later list and load calls each log their own read
            // failures.
            if (!testCountry.exists()) {
                LOG.error("Unable to load data from " + directory);
            } else {
                directory = testdirectory;
            }
		}
		return directory;
	}
	
	/**
	 * Always returns true. With bServer false, loadVersions runs on a separate "versionloader"
	 * thread and the app is then notified on the Swing event thread. Meanwhile loadFeedbackInfo
	 * runs on the calling thread. In server mode, neither happens.
	 */
	@Override
	public boolean open(boolean bServer) {
		if (!bServer) {
			new Thread(() -> {
				loadVersions();
				SwingUtilities.invokeLater(TourenplanerApp::onUpdatedRemoteVersions);
			}, "versionloader").start();
		// Runs concurrently with the version thread; the two touch different fields.
		loadFeedbackInfo();
		}
		return true;
	}

	/**
	 * Overwrites feedback.gz with the current in-memory feedback map.
	 */
	@Override
	public void close() {
		saveFeedbackInfo();
	}

	/**
	 * After loading, each path is linked to its start and end landmarks, looked up first in this
	 * region and then in the already loaded maps. Paths with a missing endpoint are moved to the
	 * map's missing-endpoints list. Stored feedback is applied last, so it sees the linked paths.
	 */
	@Override
	public RegionMap loadMap(String countryid, long regionid, MapList loadedmaps, List<Country> countryList, Extent focusExtent) {
	    RegionMap map = loadRegionFromFiles(directory, Region.identify(regionid, countryList, countryid), focusExtent);

        map.rebuildHashmaps();

        //
        // Pfadendpunkte wieder verlinken
        //
        List<Path> paths = map.getAllPaths();
        // Walks backwards so that paths.remove(i) only shifts entries that have already been
        // visited.
        for (int i = paths.size() - 1; i >= 0; i--) {
            Path path = paths.get(i);
            
            //
            // BEGINN ACHTUNG Hack, um korrekt verlinken zu koennen
            //
            path.setImportVersionID(path.getHeightmode());
            path.setHeightmode(-1);
            
            //
            // ENDE ACHTUNG Hack, um korrekt verlinken zu koennen
            //
            
            Landmark start = map.getLandmarkByID(path.getStartID());
            if (start == null) {
                // Falls back to maps loaded earlier, so paths that cross into a neighbouring
                // region can still be linked.
                start = loadedmaps.getLandmarkByID(path.getStartID());
            }
            Landmark end = map.getLandmarkByID(path.getEndID());
            if (end == null) {
                end = loadedmaps.getLandmarkByID(path.getEndID());
            }
            // Both endpoints are needed; a path is registered with both landmarks or with neither.
            if (start != null && end != null) {
                path.setStartPoint(start);
                path.setEndPoint(end);
                start.registerPath(path);
                end.registerPath(path);
            } else {
                // Pfad bleibt unregistriert
                paths.remove(i);
                // Unlinked paths are kept in the map's missing-endpoints list instead of being
                // dropped.
                map.getMissingendpoints().add(path);
            }
        }
        applyFeedbackInfos(map);
        return map;
	}

    /**
     * @param focusExtent (kann null sein)
     */
    public static RegionMap loadRegionFromFiles(String dir, Region region, Extent focusExtent)
    {
        // Reads "<regionid>.gz" as the root part, then only the deepest "<regionid>_<quadrant>.gz"
        // parts. Parts whose quadrant lies outside focusExtent are handed, nearest first, to a
        // background loader. Each read failure is logged and skipped, so a partly filled map can
        // be returned.
        long regionid = region.getID();
        
        RegionMap map = new RegionMap(region, "files:");
        if (!dir.endsWith(File.separatorChar + "")) {
            dir += File.separatorChar;
        }
        String filename = regionid + ".gz";
        // A missing or unreadable root file does not stop the quadrant files from being read.
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(new File(dir,filename))))) {
    		LOG.debug("Lese top: {} {}", dir, filename);
            Map root = (Map) in.readObject();
            root.nickname = "root" + ":" + filename;
            map.integrateMap(root);
    	} catch (Exception e) {
    	    LOG.error("Fehler beim Lesen von: {}", filename, e);
    	}
        
        String pattern = regionid + "_";
    	File fdir = new File(dir);
    	// Filter per "Lambdas" angelegt
    	String[] fileParts = fdir.list((f, s) -> {
    		if (!s.endsWith(".gz")) {
    			return false;
    		}
    		if (!s.startsWith(pattern)) {
    			return false;
    		}
    		return true;
    	});
    	int splitlevel = 0;
    	if (fileParts != null && fileParts.length > 0) {
	    	int maxlength = 0;
	        // The longest name sets the split depth. Example: for region 42 with parts "42_0.gz"
	        // and "42_13.gz", the longer name gives the substring "13" between "_" and ".gz", so
	        // splitlevel is 2. Among names of equal length, the first one seen decides.
	        for (String filePart1 : fileParts) {
	            if (filePart1.length() > maxlength) {
	                maxlength = filePart1.length();
	                int idx = filePart1.lastIndexOf("_");
	                String sIndex = filePart1.substring(idx + 1, filePart1.length() - 3);
	                splitlevel = sIndex.length();
	            }
	        }
            // Files nach Raumunterteilungstiefe
	        List<String> newFileParts = new ArrayList<>();
	        List<String> delayedFileParts = new ArrayList<>();
	        double delayedFilePartsDistance[] = new double[fileParts.length];

            for (String filePart : fileParts) {
                // Only parts at the maximal name length, that is the finest subdivision, are
                // loaded; shorter-named parts are ignored.
                if (filePart.length() == maxlength) {
                    newFileParts.add(filePart);
                }
            }
            
    		HashMap<String, Extent> hsSplitExtents = null;
    		Extent regionextent = region.getBoundary().getExtent();
    		if (regionextent != null) {
    		    // Keys are quadrant index strings like those in the file names, so each part can
    		    // find its area; without a region extent, every part is loaded immediately.
    		    hsSplitExtents = RegionMap.splitExtentByQuadrants(regionextent, splitlevel);
    		}
    		
            for (String newFilePart : newFileParts) {
                filename = newFilePart;
                
                //
                // Files die zueinander am nächsten liegen auch direkt anschließend.
                //

                // Korrespondierenden Quadranten suchen
                int idx = filename.lastIndexOf("_");
                String sIndex = filename.substring(idx + 1, filename.length() - 3);
                Extent extent = null;
                // A part whose index has no matching extent, or a call without focusExtent, falls
                // through to immediate loading.
                if (hsSplitExtents != null) {
                    extent = hsSplitExtents.get(sIndex);
                }

                boolean bSaved = false;
                if (focusExtent != null && extent != null) {
                    // Only parts entirely outside the focus are deferred. Their sort key is the
                    // distance between the lower-left corners of the focus and the quadrant.
                    if (extent.isDisjunct(focusExtent)) {
                        delayedFileParts.add(newFilePart);
                        // The distance array is sized for all parts and filled in parallel with
                        // delayedFileParts, so index i in both refers to the same file.
                        delayedFilePartsDistance[delayedFileParts.size() - 1] = 
                            CoordinateUtils.getRealDistance(focusExtent.getLl(), extent.getLl());
                        
                        bSaved = true;
                    }
                }
                if (bSaved) {
                    continue;
                }

                try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(new File(dir,filename))))) {
                    LOG.debug("Lese sofort: {}/{}", dir, filename);
                    Map partmap = (Map) in.readObject();
                    partmap.nickname = "imm" + ":" + filename;
                    map.integrateMap(partmap);
                } catch (Exception e) {
                    LOG.error("Fehler beim Lesen von: {}", filename, e);
                }
            }
            
            if (delayedFileParts.size() > 0) {
                List<String> newDelayedFileParts = new ArrayList<>(delayedFileParts.size());
                boolean bHabeWeitere = false;
                // Selection by repeated minimum. Example: distances 5.0, 2.0 and 9.0 give the
                // order of the second, first and third file. Each pick is set to 0 to mark it as
                // taken, so only positive distances are ever queued.
                do {
                    // The one with the minimal distance goes first:
                    double mindist = Double.MAX_VALUE;
                    int idxmindist = -1;
                    
                    for (int i = 0; i < delayedFileParts.size(); i++) {
                        if (delayedFilePartsDistance[i] > 0) {
                            if (delayedFilePartsDistance[i] < mindist) {
                                mindist = delayedFilePartsDistance[i];
                                idxmindist = i;
                            }
                        }
                    }
                    if (idxmindist > -1) {
                        newDelayedFileParts.add(delayedFileParts.get(idxmindist));
                        delayedFilePartsDistance[idxmindist] = 0; // Markierung für "bereits erfasst"
                        bHabeWeitere = true;
                    } else {
                        bHabeWeitere = false;
                    }
                } while (bHabeWeitere);
                
                // The ordered deferred parts are read on a new thread, which gets this map; the
                // map is returned before those parts are in it.
                Thread thread = new Thread(new DelayedFileLoaderTask(newDelayedFileParts, dir, map));
                thread.start();
            } else {
                // repackageHierarchy runs here only when no part was deferred; the deferred branch
                // does not call it on this thread.
                map.repackageHierarchy();
            }
            
    	} else {
            map.repackageHierarchy();
        }
        return map;
    }

	@Override
	public List<Country> listCountries() {
		String filename = directory + "country.gz";
		List<Country> listCountries;
		// The unchecked cast trusts the file's content. On a read failure an empty list is
		// returned, not null.
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)))) {
			listCountries = (List) in.readObject();
		} catch (Exception e) {
		    LOG.error("Fehler beim Lesen von: {}", filename, e);
			listCountries = new ArrayList<Country>();
		}
		
		// Wir "verlinken" wieder länderinterne Regionen:
		for (Country country : listCountries) {
            // Sets each region's country back-reference on every load, since the deserialized
            // regions are linked to their country here.
            for (Region region : country.getRegions()) {
                region.setCountry(country);
            }
        }
		return listCountries;
	}

	/**
	 * criteria is not used; the country's own region list is returned as is.
	 */
	@Override
	public List<Region> listRegions(Country country, List<String> criteria) {
		return country.getRegions();		
	}

	@Override
	public List<Lake> listLakes() {
		// Returns an empty list if lake.gz cannot be read.
		String filename = directory + "lake.gz";
		List<Lake> listLakes;
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)))) {
			listLakes = (List) in.readObject();
		} catch (Exception e) {
		    LOG.error("Fehler beim Lesen von: {}", filename, e);
			listLakes = new ArrayList<Lake>();
		}
		return listLakes;
	}

	@Override
	public List<River> listRiver() {
		// Returns an empty list if rivers.gz cannot be read.
		String filename = directory + "rivers.gz";
		List<River> listRivers;
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)))) {
			listRivers = (List) in.readObject();
		} catch (Exception e) {
		    LOG.error("Fehler beim Lesen von: {}", filename, e);
			listRivers = new ArrayList<River>();
		}
		return listRivers;
	}

	@Override
	public List<Border> listBorders() {
		// Unlike lakes and rivers, the result stays null when border.gz cannot be read.
		List<Border> listBorders = null;
		String filename = directory + "border.gz";
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)))) {
			listBorders = (List) in.readObject();
		} catch (Exception e) {
		    LOG.error("Fehler beim Lesen von: {}", filename, e);
		}
		return listBorders;
	}


	@Override
	public List<Border> listRegionborders() {
		// null when regionborder.gz cannot be read.
		List<Border> listBorders = null;
		String filename = directory + "regionborder.gz";
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)))) {
			listBorders = (List) in.readObject();
		} catch (Exception e) {
		    LOG.error("Fehler beim Lesen von: {}", filename, e);
		}
		return listBorders;
	}

	

	@Override
	public List<Landmark> listImportantCities() {
		// null when importantcities.gz cannot be read.
		List<Landmark> list = null;
		String filename = directory + "importantcities.gz";
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)))) {
			list = (List) in.readObject();
		} catch (Exception e) {
		    LOG.error("Fehler beim Lesen von: {}", filename, e);
		} 
		return list;
	}

	@Override
	public LandmarkReplacementList listLandmarkReplacements() {
		// null when landmarkreplacements.gz cannot be read.
		LandmarkReplacementList list = null;
		String filename = directory + "landmarkreplacements.gz";
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)))) {
			list = (LandmarkReplacementList) in.readObject();
		} catch (Exception e) {
		    LOG.error("Fehler beim Lesen von: {}", filename, e);
		} 
		return list;
	}


    /**
     * Sends the size as a decimal string under mode "ORTSIZE". Only after an OK reply is the info
     * stored, to be reapplied on later loads, and the landmark in the engine updated. Otherwise a
     * dialog is shown and false is returned.
     */
    @Override
    public boolean setLandmarkSize(long ID, int size) {
        HashSet<FeedbackInfo> ortsSizeInfos = getFeedbackInfos("ORTSIZE");
        FeedbackInfo info = new FeedbackInfo("ORT", "ORTSIZE", ID, String.valueOf(size));
        if (sendFeedback(info)) {
            ortsSizeInfos.add(info);
            
            // Landmark persönlich aktualisieren
            Landmark mark = TourenplanerEngine.getLandmarkByID(ID);
            if (mark != null) {
                mark.setSize(size);
            }
            LOG.info(String.format("Feedback zu Landmark %d: %d übermittelt", ID, size));
            
            return true;
        }
        return showFeedbackNotSucessfull();
    }

    /**
     * Blocks on a modal dialog over the map panel and always returns false, so callers can return
     * its result directly.
     */
    private boolean showFeedbackNotSucessfull() {
        JOptionPane.showMessageDialog(TourenplanerApp.getApplicationInstance().getMappanel(),
                "Dein Feedback konnten nicht an den Karten-Server übermittelt werden. Bitte versuche es später noch einmal!",
                TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.OK_OPTION, TourenplanerApp
                        .getImageIcon("information2_48.png"));
        return false;
    }
	
	/**
	 * The value combines height and comment as height + "]_[" + comment. Example: 350 and "a\r\nb"
	 * give "350]_[a__<>__b". A null comment throws in correctNewlines before anything is sent.
	 * "ORTHOEHE" entries are stored but not reapplied by applyFeedbackInfos.
	 */
	@Override
	public boolean setLandmarkHeight(long ID, int height, String comment) {
		HashSet<FeedbackInfo> ortsHoeheInfos = getFeedbackInfos("ORTHOEHE"); 
		FeedbackInfo info = new FeedbackInfo("ORT", "ORTHOEHE", ID, String.valueOf(height) + "]_[" + correctNewlines(comment));
		if (sendFeedback(info)) {
			ortsHoeheInfos.add(info);
			
			// Landmark persönlich aktualisieren
			Landmark mark = TourenplanerEngine.getLandmarkByID(ID);
			if (mark != null) {
				mark.setAltitude(height);
			}
			LOG.info(String.format("Feedback zu Landmark-Height %d: %d übermittelt", ID, height));
			return true;
		}
		return showFeedbackNotSucessfull();
	}

	@Override
	public boolean setLandmarkName(long ID, String newName, String comment) {
		return false;
	}
	
	/**
	 * Creates and registers an empty set on first use of a mode, so it never returns null and
	 * later additions land in hsFeedbackInfos.
	 */
	private HashSet<FeedbackInfo> getFeedbackInfos(String mode) {
		HashSet<FeedbackInfo> rc = hsFeedbackInfos.get(mode);
		if (rc == null) {
			rc = new HashSet<FeedbackInfo>();
			hsFeedbackInfos.put(mode, rc);
		}
		return rc;
	}
	
	// Wende vorhandene Feedbackinformationen an...
	private void applyFeedbackInfos(RegionMap map) {
		// keepTime is 4 * 7 * 24 * 3600 * 1000 = 2,419,200,000 ms. The long literal keeps the
		// product out of int overflow.
		long now = System.currentTimeMillis();
		long keepTime = 4L * 7 * 24 * 60 * 60 * 1000; // 4 Wochen
		
		HashSet<FeedbackInfo> ortsSizeInfos = getFeedbackInfos("ORTSIZE");
		if (ortsSizeInfos != null) {
			List<FeedbackInfo> listObsolete = new ArrayList<FeedbackInfo>();
			
			for (FeedbackInfo info : ortsSizeInfos) {
				// Entries older than four weeks are dropped unapplied; within the window, an entry
				// is dropped once the loaded data already shows its value, because the server data
				// has caught up.
				if (now - info.getTime() > keepTime) {
					listObsolete.add(info);
				} else {
					// An entry whose landmark is not in this region map is kept unchanged for
					// later loads.
					Landmark mark = map.getLandmarkByID(info.getId());
					if (mark != null) {
						int newval = Integer.parseInt(info.getValue());
						if (mark.getSize() == newval) {
							// Feedback ist aktuell => nicht mehr notwendig
							listObsolete.add(info);
						} else {
							mark.setSize(newval);
						}
						
					}
				}
			}
			// Removal happens after iteration because removing from a HashSet while iterating it
			// would throw ConcurrentModificationException.
			for (FeedbackInfo element : listObsolete) {
				ortsSizeInfos.remove(element);
			}
		}
		
		// Same age and match rules as for sizes, applied to path state.
		HashSet<FeedbackInfo> pathStateInfos = getFeedbackInfos("PATHSTATE");
		if (pathStateInfos != null) {
			List<FeedbackInfo> listObsolete = new ArrayList<FeedbackInfo>();
			
			for (FeedbackInfo info:pathStateInfos) {
				if (now - info.getTime() > keepTime) {
					listObsolete.add(info);
				} else {
					Path path = map.getPathByID(info.getId());
					if (path != null) {
						int newval = Integer.parseInt(info.getValue());
						if (path.getState() == newval) {
							// Feedback ist aktuell => nicht mehr notwendig
							listObsolete.add(info);
						} else {
							path.setState(newval);
						}
					}
				}
			}
			for (FeedbackInfo element : listObsolete) {
				pathStateInfos.remove(element);
			}
		}

		HashSet<FeedbackInfo> pathExcludeFromRoutingInfos = getFeedbackInfos("PATH_EXCLUDEFROMROUTING"); 
		if (pathExcludeFromRoutingInfos != null) {
			List<FeedbackInfo> listObsolete = new ArrayList<FeedbackInfo>();
			
			for (FeedbackInfo info:pathExcludeFromRoutingInfos) {
				if (now - info.getTime() > keepTime) {
					listObsolete.add(info);
				} else {
					Path path = map.getPathByID(info.getId());
					if (path != null) {
						int newval = Integer.parseInt(info.getValue());
						// A value of 1 sets the "EXRT" data to "1" unless the path is already
						// excluded; any other value sets "0" unless it is already not excluded.
						// The already-matching case drops the entry.
						if (newval == 1) {
							if (path.excludeFromRouting()) {
								listObsolete.add(info);
							} else {
								path.addAdditionalData("EXRT", "1");
							}
						} else {
							if (!path.excludeFromRouting()) {
								listObsolete.add(info);
							} else {
								path.addAdditionalData("EXRT", "0");
							}
						}
					}
				}
			}
			for (FeedbackInfo element : listObsolete) {
				pathExcludeFromRoutingInfos.remove(element);
			}
		}
		
		
		HashSet<FeedbackInfo> pathOnewayInfos = getFeedbackInfos("PATH_ONEWAY");
		if (pathOnewayInfos != null) {
			List<FeedbackInfo> listObsolete = new ArrayList<FeedbackInfo>();
			
			for (FeedbackInfo info:pathOnewayInfos) {
				if (now - info.getTime() > keepTime) {
					listObsolete.add(info);
				} else {
					Path path = map.getPathByID(info.getId());
					if (path != null) {
						int newval = Integer.parseInt(info.getValue());
						// The cast to Path2 is needed for the one-way setter; a path of another
						// type would throw here.
						if (path.getOneWay() == newval) {
							// Feedback ist aktuell => nicht mehr notwendig
							listObsolete.add(info);
						} else {
							((Path2)path).setOneWay((short)newval);
						}
					}
				}
			}
			for (FeedbackInfo element : listObsolete) {
				pathOnewayInfos.remove(element);
			}
		}
		
	}
	
	@Override
	public boolean setPathState(long ID, int state) {
		// Same send, store and patch sequence as setLandmarkSize, for mode "PATHSTATE" on object
		// type "PFAD".
		HashSet<FeedbackInfo> pathStateInfos = getFeedbackInfos("PATHSTATE"); 
		FeedbackInfo info = new FeedbackInfo("PFAD", "PATHSTATE", ID, String.valueOf(state));
		if (sendFeedback(info)) {
			pathStateInfos.add(info);
			
			// Pfad persönlich aktualisieren
			Path path = TourenplanerEngine.getPathByID(ID);
			if (path != null) {
				path.setState(state);
			}
			LOG.info(String.format("Feedback zu Path %d: %d übermittelt", ID, state));
			return true;
		}
		return showFeedbackNotSucessfull();
	}
	
    @Override
    public boolean setPathFerry(long ID, int state) {
        // Stored under "PATH_FERRY", a mode that applyFeedbackInfos does not reapply, so the local
        // patch lasts only for the loaded path object.
        HashSet<FeedbackInfo> pathStateInfos = getFeedbackInfos("PATH_FERRY"); 
        FeedbackInfo info = new FeedbackInfo("PFAD", "PATH_FERRY", ID, String.valueOf(state));
        if (sendFeedback(info)) {
            pathStateInfos.add(info);
            
            // Pfad persönlich aktualisieren
            Path2 path = (Path2) TourenplanerEngine.getPathByID(ID);
            if (path != null) {
                path.setFerry((short)state);
            }
            LOG.info(String.format("Feedback zu Ferry %d: %d übermittelt", ID, state));
            return true;
        }
        return showFeedbackNotSucessfull();
    }

    @Override
    public boolean setPathOneWay(long ID, int state) {
        // "PATH_ONEWAY" entries are reapplied by applyFeedbackInfos on later loads.
        HashSet<FeedbackInfo> pathStateInfos = getFeedbackInfos("PATH_ONEWAY"); 
        FeedbackInfo info = new FeedbackInfo("PFAD", "PATH_ONEWAY", ID, String.valueOf(state));
        if (sendFeedback(info)) {
            pathStateInfos.add(info);
            
            // Pfad persönlich aktualisieren
            Path2 path = (Path2) TourenplanerEngine.getPathByID(ID);
            if (path != null) {
                path.setOneWay((short)state);
            }
            LOG.info(String.format("Feedback zu Einbahn %d: %d übermittelt", ID, state));
            return true;
        }
        return showFeedbackNotSucessfull();
    }

    @Override
    public boolean setPathForbidden(long ID, int state) {
        // Stored under "PATH_FORBIDDEN", which applyFeedbackInfos does not reapply.
        HashSet<FeedbackInfo> pathStateInfos = getFeedbackInfos("PATH_FORBIDDEN"); 
        FeedbackInfo info = new FeedbackInfo("PFAD", "PATH_FORBIDDEN", ID, String.valueOf(state));
        if (sendFeedback(info)) {
            pathStateInfos.add(info);
            
            // Pfad persönlich aktualisieren
            Path2 path = (Path2) TourenplanerEngine.getPathByID(ID);
            if (path != null) {
                path.setForbidden((short)state);
            }
            LOG.info(String.format("Feedback zu verbotener Straße %d: %d übermittelt", ID, state));
            return true;
        }
        return showFeedbackNotSucessfull();
    }
    
    
	@Override
	public boolean setPathExcludeFromRouting(long ID, int state) {
		// Locally recorded as "EXRT" additional data holding the state as a string, the same key
		// applyFeedbackInfos sets.
		HashSet<FeedbackInfo> pathStateInfos = getFeedbackInfos("PATH_EXCLUDEFROMROUTING"); 
		FeedbackInfo info = new FeedbackInfo("PFAD", "PATH_EXCLUDEFROMROUTING", ID, String.valueOf(state));
		if (sendFeedback(info)) {
			pathStateInfos.add(info);
			
			// Pfad persönlich aktualisieren
			Path2 path = (Path2) TourenplanerEngine.getPathByID(ID);
			if (path != null) {
			    path.addAdditionalData("EXRT", String.valueOf(state));
			}
			LOG.info(String.format("Feedback zu Routingausschluss %d: %d übermittelt", ID, state));
			return true;
		}
		return showFeedbackNotSucessfull();
	}

	@Override
	public boolean setPathAuthor(long ID, String author) {
		return false;
	}
	
	@Override
	public boolean setPathPriority(long ID, int priority) {
		return false;
	}
	
	/**
	 * Liefert die nächste freie Location-ID, nicht abgefragt.
	 */
	@Override
	public int getNextOrtsID() {
		return 0;
	}
	
	/**
	 * Liefert die nächste freie Path-ID, nicht abgefragt.
	 */
	@Override
	public int getNextPathID() {
		return 0;
	}

    @Override
    public List<Region> loadAllRegions(List<String> criteria) throws Exception {
        return null;
    }

	@Override
	public List<String[]> getAuthorStatistics() {
		List<String[]> list = null;
		// null when authorstats.gz cannot be read.
		String filename = directory + "authorstats.gz";
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)))) {
	        list = (List)in.readObject();
	        in.close();        	
	    } catch (Exception e) {
	    	LOG.error("Fehler beim Lesen von: {}", filename, e);
	    } 
	    return list;		
	}
  	
	
	@Override
	public HashMap<String,String> getAuthorNames(){
		HashMap<String,String> authorNames = null;
		// Returns the deserialized map as is, or null on a read failure.
		String filename = directory + "authors.gz";
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)))) {
			authorNames = (HashMap<String,String>) in.readObject();	
			in.close();
    	} catch (Exception e) {
    		LOG.error("Fehler beim Lesen von: {}", filename, e); 
    	}
		return authorNames; 
	}
	
	/**
	 * Downloads version.xml into fileinfos, currentVersion and the two server URLs, then compares
	 * each listed file with the local copy. Any failure, in the network, the XML or a number, sets
	 * connectionError and ends the pass. Progress and errors go to the app's errorInfo when an app
	 * instance exists.
	 */
	public void loadVersions(){
	    connectionError = false;
	    List<String> errorInfo = null;
	    if (TourenplanerApp.getApplicationInstance() != null){
	    	errorInfo = TourenplanerApp.getApplicationInstance().errorInfo;
	    } 
	    if (errorInfo != null) {
	    	errorInfo.add("----- loadVersions");
	    	errorInfo.add("    Data: '" + directory + "'");
	    }
		try {
            // The proxy is set as JVM-wide system properties, so it also applies to every later
            // HTTP connection, including sendFeedback.
            String proxyHost = UserSettings.getInstance().key_HTTP_PROXY_HOST.get();
            String proxyPort = UserSettings.getInstance().key_HTTP_PROXY_PORT.get();
            if (OtherUtils.isValid(proxyHost)) {
                Properties systemSettings = System.getProperties();
                systemSettings.put("http.proxyHost", proxyHost);
                if (proxyPort != null && proxyPort.length() > 0) {
                    systemSettings.put("http.proxyPort", proxyPort);
                }
                System.setProperties(systemSettings);
            }
			
			URL datasheeturl = new URL("http://www.tourdata.example/data/tp/6/version.xml");
			// fileinfos is replaced before the download, so after a failure it can be empty or
			// hold only the entries parsed so far.
			fileinfos = new ArrayList<QDFileInfo>();
			try (InputStream in = datasheeturl.openStream()) {
			SAXBuilder parser = new SAXBuilder();
			// keine DOCTYPE-Deklarationen (externe Entitaeten) zulassen
			parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = parser.build(in);
			Element root = doc.getRootElement();
			List<Element> children = root.getChildren();
			for (Element child : children) {
			    String name = null;
                String size = null;
                String id = null;
                
			    String childname = child.getName();
				// Values come from child elements, not XML attributes; getInhalt returns the last
				// text node of each.
				for (Element att : child.getChildren()) {
					String attname = att.getName();
					if ("name".equals(attname)) {
						name = getInhalt(att);
					} else if ("size".equals(attname)) {
						size = getInhalt(att);
					} else if ("id".equals(attname)) {
						id = getInhalt(att);
					}
				}
				if ("file_info".equals(childname)) {
					// A file_info entry without a size or id element makes parseLong throw, which
					// aborts the whole pass.
					fileinfos.add(new QDFileInfo(name, Long.parseLong(size), Long.parseLong(id)));
				} else if ("currentversion".equals(childname)) {
					currentVersion = Long.parseLong(child.getText());
				} else if ("feedbackurl".equals(childname)) {
					FEEDBACK_URL = child.getText();
				} else if ("statisticsurl".equals(childname)) {
					STATISTICS_URL = child.getText();
				}
			}
			}
			
			// Replaced only after a complete parse, so a failed download leaves the previous
			// update list and byte total in place.
			filesThatNeedUpdate = new ArrayList<QDFileInfo>();
			updateBytes = 0;
     		long lastserial = UserSettings.getInstance().key_UPDATE_LASTSERIAL.get();
     		for (int i = 0; i < fileinfos.size(); i++) {
     			QDFileInfo fileinfo = fileinfos.get(i);
     			String s = directory + fileinfo.getName();
     			if (!s.endsWith(".gz")) {
     				s += ".gz";
     			}
     			File file = new File(s);
     			long filesize = file.length();
     			// A file is due when it is missing locally, its length differs from the announced
     			// size, or the stored last serial is positive and older than the app's data
     			// version.
     			if (!file.exists() || file.length() != fileinfo.getSize() || (lastserial > 0 && TourenplanerApp.DATAFILE_VERSION > lastserial)) {
     			    String sReason = "";
     			    if (!file.exists()) {
     			        sReason="!file.exists()";
     			    } else if (Math.abs(file.length()-fileinfo.getSize())>1) {
     			        sReason="Size: "+Math.abs(file.length()-fileinfo.getSize());
     			    } else if (lastserial > 0 && TourenplanerApp.DATAFILE_VERSION > lastserial) {
                           sReason="lastserial: "+lastserial+ " - "+TourenplanerApp.DATAFILE_VERSION;
     			    }
     			    if (errorInfo != null) {
     			    	if (!file.exists()) {
     			    		errorInfo.add("    New: '" + s + "' , Reason: "+sReason);
     			    	} else {
     			    		errorInfo.add("    Update: '" + s + "', new: " + fileinfo.getSize() + ", old: " + file.length() + " , Reason: "+sReason);
     			    	}	
     			    }
     			    
     			    filesThatNeedUpdate.add(fileinfo);
     			    updateBytes += fileinfo.getSize();
		        }
            }
     		
     	} catch (Exception e) {
 	    	// Only the first stack frame is recorded, keeping errorInfo short.
 	    	connectionError = true;
 	    	if (errorInfo != null) {
 	    		errorInfo.add("    " + e.toString());
 	    		errorInfo.add("    " + e.getStackTrace()[0].toString());
 	    	}
 	    	LOG.error("ERROR in loadVersions: " + e.getMessage());
     	}
    }
    
    /**
     * Returns the text of the last Text node among the element's content, or null when there is
     * none.
     */
    public static String getInhalt(Element element){
        String rc = null;
        List<Content> list = element.getContent();
        Iterator<Content> listiterator = list.iterator();
        while (listiterator.hasNext()){
        	Object obj = listiterator.next();
	        if (obj instanceof Text){
	            Text t = (Text)obj;
	            rc = t.getText();
	        }
        }
        return rc; 
    }
    
    
    /**
     * Inner class holding one file_info entry from version.xml; the region ID is stored and
     * resolved only when getRegion is called.
     */
    public class QDFileInfo {
		final String name;
        final long size;
        final long regionid;
        
        public QDFileInfo(String name, long size, long regionid) {
        	this.name = name;
        	this.size = size;
        	this.regionid = regionid;        	
        }
        public String getName() {
			return name;
		}

		public long getSize() {
			return size;
		}
		
		public Region getRegion() {
			// Looks the region up in the engine at each call, so it depends on the engine's region
			// list being loaded.
			return TourenplanerEngine.getInstance().getRegionByID(regionid);
		}
    }
    
    
    /**
     * A missing feedback.gz leaves the current map, empty at construction, in place. On a read
     * error the error is recorded in the app's errorInfo.
     */
    private void loadFeedbackInfo() {
		String filename = directory + "feedback.gz";
		File test = new File(filename);
		if (!test.exists()) {
			return;
		}
    	try {
    		ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
    		// Replaces the whole map with the deserialized one, so sets created earlier through
    		// getFeedbackInfos are discarded.
    		hsFeedbackInfos = (HashMap<String,HashSet<FeedbackInfo>> ) in.readObject();
    		in.close();
    	} catch (Exception e) {
    		List<String> errorInfo = TourenplanerApp.getApplicationInstance().errorInfo;
    		errorInfo.add("Fehler beim Lesen von: " + filename);
    		errorInfo.add("    " + e.toString());
    		errorInfo.add("    " + e.getStackTrace()[0].toString());
			e.printStackTrace();
    	} 
    }

    /**
     * Writes the whole feedback map; on failure the error is logged and recorded in the app's
     * errorInfo.
     */
    private void saveFeedbackInfo() {
		String filename = directory + "feedback.gz";
		try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(filename)))) {
    		out.writeObject(hsFeedbackInfos);
    	} catch (Exception e) {
    		LOG.error("Fehler beim Schreiben von: " + filename);
    		List<String> errorInfo = TourenplanerApp.getApplicationInstance().errorInfo;
    		errorInfo.add("Fehler beim Schreiben von: " + filename);
    		errorInfo.add("    " + e.toString());
    		errorInfo.add("    " + e.getStackTrace()[0].toString());
			e.printStackTrace();
    	} 
    }

    /**
	 * Diese Methode sendet Feedback an den Server.
	 * 
	 * @param info
	 *            enthält alle benötigten Informationen.
	 * @return true, wenn das Senden-Event erfolgreich war, ansonsten false
	 */
	public static boolean sendFeedback(FeedbackInfo info) {
		boolean rc = false;
		// Example: object type "ORT", ID 17, mode "ORTSIZE" and value "3" append
		// "OBJECTTYPE=ORT&ID=17&MODE=ORTSIZE&VAL=3&QID=" plus the app's ID to FEEDBACK_URL. Only
		// VAL is URL-encoded, with the one-argument encode, which uses the platform default
		// charset.
		String url = FEEDBACK_URL + "OBJECTTYPE=" + info.getObjecttype() + "&ID="
				+ info.getId() + "&MODE=" + info.getMode() + "&VAL="
				+ URLEncoder.encode(info.getValue()) + "&QID="
				+ TourenplanerApp.getApplicationInstance().getElbelioId();
		try {
			String proxyHost = UserSettings.getInstance().key_HTTP_PROXY_HOST.get();
	        String proxyPort = UserSettings.getInstance().key_HTTP_PROXY_PORT.get();

            // Same JVM-wide proxy setup as in loadVersions, repeated here because feedback can be
            // sent without a version download.
            if (proxyHost != null && proxyHost.length()>0) {
                Properties systemSettings = System.getProperties();
                systemSettings.put("http.proxyHost", proxyHost);
                if (proxyPort != null && proxyPort.length()>0) {
                    systemSettings.put("http.proxyPort", proxyPort);
                }
                System.setProperties(systemSettings);
            }

			URL loginURL = new URL(url);
			URLConnection conn = loginURL.openConnection();
			// Both connect and read waits are capped at 2000 ms, so a silent server makes the UI
			// call return false within a few seconds.
			conn.setConnectTimeout(2000);
			conn.setReadTimeout(2000);
			try (InputStream in = conn.getInputStream()) {
			long time = System.currentTimeMillis();

			LineNumberReader inreader = new LineNumberReader(new InputStreamReader(in));
			String sZeile;
			// Stops at the first line equal to "OK", ignoring case and whitespace, or once 2000 ms
			// have passed since the stream opened. That time is checked only between lines.
			while ((sZeile = inreader.readLine()) != null && !rc && System.currentTimeMillis() - time < 2000) {
				sZeile = sZeile.trim();
				if ("OK".equalsIgnoreCase(sZeile)) {
					rc = true;
				}
			}
			if (!rc) {
				LOG.info("Feedback ({}) timed out", url);
			}
			}
		} catch (Exception e) {
			// Any exception leaves rc false; details go to the app's errorInfo.
			List<String> errorInfo = TourenplanerApp.getApplicationInstance().errorInfo;
			errorInfo.add("Fehler beim Feedback-Senden: " + url);
			errorInfo.add("    " + e.toString());
			errorInfo.add("    " + e.getStackTrace()[0].toString());
			e.printStackTrace();
		}
        return rc;
    }

	@Override
	public LocationReferenceList listLocationReferences() {
		// On a read failure the empty list created above is copied instead, so the result is never
		// null.
		LocationReferenceList list = new LocationReferenceList();
		LocationReferenceList rc = new LocationReferenceList();
		String filename = directory + "locationreferences.gz";
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)))) {
	        list = (LocationReferenceList) in.readObject();
	    } catch (Exception e) {
	    	LOG.error("Fehler beim Lesen von: {}", filename, e);
	    } 
	    // Copies the entries into a fresh list rather than returning the deserialized object.
	    rc.addAll(list);
	    return rc;
	}

	@Override
	public List<LocationRegion> listLocationRegions() {
    	// null when locationRegions.gz cannot be read.
    	List<LocationRegion> list = null;
		String filename = directory + "locationRegions.gz";
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)))) {
	        list = (List<LocationRegion>) in.readObject();
	    } catch (Exception e) {
	    	LOG.error("Fehler beim Lesen von {}: {}", filename, e);
	    } 
	    return list;
    }

	@Override
	public void saveFeedbackInfo(FeedbackInfo info) {
	}

    @Override
    public List<ImportVersion> listVersions() {
        // Starts as an empty list, which is returned if versions.gz cannot be read; the log line
        // then carries only the file name.
        List<ImportVersion> list = new ArrayList<>();
        String filename = directory + "versions.gz";
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)))) {
            list = (List<ImportVersion>) in.readObject();
        } catch (Exception e) {
            LOG.error("Fehler beim Lesen von: " + filename);
        } 
        return list;
    }
    
    /**
     * Fasst aufeinanderfolgende Zeilenumbrüche zu einer Markierung zusammen, um korrekte Datenhaltung auf dem Server zu ermöglichen.
     */
    public String correctNewlines(String in) {
        // Trace for "a\r\nb": 'a' is copied, '\r' adds "__<>__", '\n' is skipped because the flag
        // is still set, and 'b' resets the flag, giving "a__<>__b". Newlines separated by other
        // characters each produce their own marker.
        StringBuffer sbOut = new StringBuffer();
        boolean bHabeNewline = false;
        for (int i = 0; i < in.length(); i++) {
            char ch = in.charAt(i);
            if (ch == '\r' || ch == '\n') {
                if (bHabeNewline) {
                    continue;
                }
                bHabeNewline = true;
                sbOut.append("__<>__");
            } else {
                bHabeNewline = false;
                sbOut.append(ch);
            }
        }
        return sbOut.toString();
    }
}
