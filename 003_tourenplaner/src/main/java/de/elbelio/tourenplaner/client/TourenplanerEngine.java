package de.elbelio.tourenplaner.client;

import com.google.common.collect.ImmutableMap;

import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Border;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.CustomPath;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.ImportVersion;
import de.elbelio.tourenplaner.common.map.Lake;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.LandmarkReplacementList;
import de.elbelio.tourenplaner.common.map.LocationReferenceList;
import de.elbelio.tourenplaner.common.map.LocationRegion;
import de.elbelio.tourenplaner.common.map.Map;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.MapSplitter;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.map.River;
import de.elbelio.tourenplaner.common.map.UserLandmark;
import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.FileCopy;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class TourenplanerEngine {
	private static TourenplanerEngine theInstance = null;
	private MapList loadedMaps = new MapList();
	private TourenplanerDataSource datasource = null;
	private List<Country> countryList = null;
	private List<Lake> lakelist = null;
	private List<River> riverlist = null;
	private List<Border> borderlist = null;
	private List<Border> regionborderlist = null;
	private List<Landmark> importantCities = null;
	private final Extent allRegionExtents = new Extent();
	private List<ImportVersion> importVersionList = null;
	private HashMap<String, String> hsAutorNames = null;
	private LandmarkReplacementList landmarkreplacements = null;
	private LocationReferenceList locationreferences = null;
	private List<LocationRegion> locationRegions = null;
	private List<Landmark> customLandmarks = new ArrayList<>();
	private List<CustomPath> customPaths = new ArrayList<>();
	private final List<Landmark> userLandmarks = new ArrayList<>();

	/**
	 * Lazy singleton without synchronization; concurrent first calls may create separate
	 * instances.
	 */
	public static TourenplanerEngine getInstance() {
		if (theInstance == null) {
			theInstance = new TourenplanerEngine();
		}
		return theInstance;
	}

	/**
	 * Setting a source reloads all countries, regions and base lists at once; regions are added to
	 * the countries again and the extents only grow, so calling this twice can duplicate regions.
	 */
	public void setDatasource(TourenplanerDataSource datasource) {
		this.datasource = datasource;
		loadCountriesAndRegions();
	}

	public List<Country> getCountryList() {
		return countryList;
	}

	public Country getCountry(String countryid) {
		for (Country value : countryList) {
			if (value.getID().equals(countryid)) {
				return value;
			}
		}
		return null;
	}

	public List<Region> getRegionList() {
		List<Region> list = new ArrayList<>();
		for (Country value : countryList) {
			List<Region> regions = value.getRegions();
			list.addAll(regions);
		}
		return list;
	}

	public Region getRegionByID(long id) {
		for (Country value : countryList) {
			List<Region> regions = value.getRegions();
			for (Region region : regions) {
				if (region.getID() == id) {
					return region;
				}
			}
		}
		return null;
	}



	public List<Lake> getLakelist() {
		return lakelist;
	}

	public List<River> getRiverlist() {
		return riverlist;
	}

	public List<Border> getBorderlist() {
		return borderlist;
	}

	public List<ImportVersion> getImportVersionList() {
		return importVersionList;
	}

	public List<Border> getRegionborderlist() {
		return regionborderlist;
	}


	public List<Landmark> getImportantCities() {
		return importantCities;
	}

	public HashMap<String, String> getAuthorNames() {
		return hsAutorNames;
	}

	public LandmarkReplacementList getLandmarkreplacements() {
		return landmarkreplacements;
	}



	public LocationReferenceList getLocationReferences() {
		return locationreferences;
	}

	public List<LocationRegion> getLocationRegions() {
		return locationRegions;
	}

	/**
	 * Liefert eine Liste aller bisher geladenen Regionen
	 * 
	 * @return Liste von geladenen Regionen
	 */
	public static MapList getLoadedMaps() {
		return TourenplanerEngine.getInstance().loadedMaps;
	}

	public void resetLoadedMaps() {
		this.loadedMaps = new MapList();
	}

	public static boolean isRegionLoaded(long regionid, String country) {
		return TourenplanerEngine.getInstance().loadedMaps.isRegionLoaded(regionid, country);
	}

	public static Landmark getLandmarkByID(long id) {
		return TourenplanerEngine.getInstance().loadedMaps.getLandmarkByID(id);
	}

	public static Path getPathByID(long id) {
		return TourenplanerEngine.getInstance().loadedMaps.getPathByID(id);
	}

	/**
	 * Registriert einen Landmark in der ersten geladenen Region, die seine
	 * Position enthält. Gibt true zurück, wenn es bereits einen Eintrag mit
	 * dieser ID gibt oder der Landmark hinzugefügt wurde.
	 * 
	 * @param mark
	 *            zu registrierender Landmark
	 */
	public boolean registerLandmark(Landmark mark) {
		// An ID already present counts as success, and the existing entry is left unchanged, so a
		// second instance with the same ID is never stored.
		if (getLoadedMaps().getLandmarkByID(mark.getId()) != null) {
			return true;
		}
		for (RegionMap map : getLoadedMaps().getMaplist()) {
			Region region = map.getRegion();
			// The first loaded map whose region contains the position wins; overlapping regions
			// therefore depend on load order.
			if (region.isInRegion(mark.getPosition())) {
				// Gefunden
				map.addLandmark(mark);
				mark.setRegion("" + region.getID());
				if (mark instanceof UserLandmark) {
					userLandmarks.add(mark);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Löscht einen Landmark aus der Liste aller registrierten Landmarks. Dies
	 * sollte ausschließlich mit selbst hinzugefügten UserLandmarks gemacht
	 * werden
	 * 
	 * @param mark
	 *            Zu löschender Landmark.
	 */
	public boolean unregisterLandmark(Landmark mark) {
		// Expects getRegion to hold the numeric ID set by registerLandmark; an unregistered mark
		// throws NumberFormatException here.
		RegionMap map = getLoadedMaps().getMapByRegion(Long.parseLong(mark.getRegion()));
		if (map != null) {
			return map.unregisterLandmark(mark);
		}
		return false;
	}

	/**
	 * Registriert einen Pfad in der ersten geladenen Region, die ihn enthält,
	 * je nach permanently dauerhaft oder temporär.
	 *
	 */
	public boolean registerPath(Path path, boolean permanently) {
		for (RegionMap map : getLoadedMaps().getMaplist()) {
			Region region = map.getRegion();
			if (region.isInRegion(path)) {
				// Gefunden
				if (permanently) {
					map.addPermanentPath(path);
				} else {
					map.addTempPath(path);
				}
				return true;
			}
		}
		return false;
	}

	public void deregisterPath(Path path) {
		// Hierunter fallen durchaus auch Temppfade. Insofern muss Vorsicht walten!
		List<RegionMap> maps = getLoadedMaps().getMapsContainingPath(path);
		for (RegionMap map : maps) {
			map.deletePath(path);
		}
	}

	public void reloadRegion(Region region) {
		RegionMap map = loadedMaps.getMapByRegion(region.getID());
		reloadMap(map);
	}

	public void reloadMap(RegionMap map) {
		if (map == null) {
			return;
		}
		// The map is removed before reloading, otherwise loadRegion would see it as loaded and do
		// nothing; if the reload fails the previous map is put back.
		getLoadedMaps().remove(map);
		if (loadRegion(map.getRegion().getCountry().getID(), map.getRegion().getID(), null) == null) {
			getLoadedMaps().add(map);
		}
	}

	/**
	 * Lädt alle verfügbaren Regionen
	 */
	public void loadAllRegions() {
		for (Country country : countryList) {
			List<Region> regions = country.getRegions();
			for (Region region : regions) {
				// Skip regions that are already loaded
				if (loadedMaps.containsRegion(country.getID(), region.getID())) {
					continue;
				}

				long startLoad = System.currentTimeMillis();
				RegionMap map = datasource.loadMap(country.getID(), region.getID(), loadedMaps, countryList, null);
				TourenplanerEngine.getLoadedMaps().add(map);
				long endLoad = System.currentTimeMillis();

				AuditService.getInstance().addInformation("LoadData.Map", (double) (endLoad - startLoad), null);

			}
		}
		if (MapTileProviderList.getInstance() != null) {
			MapTileProviderList.getInstance().resetQDTPTiles();
		}
	}

	/**
	 * Lädt alle Regionen für ein gegebenes Land
	 *
	 * @param sCountry
	 *            Landcode des Landes, für das alle Regionen geladen werden
	 *            sollen
	 * @return 0, wenn alles in Ordnung, 1 wenn keine Landmarks geladen wurden,
	 *         2 wenn Landmarks geladen, aber keine sichtbar
	 */
	public int loadCountry(String sCountry, DrawSettings drawsettings) {
		// Returns 1 when no landmarks were newly loaded, which includes a country whose regions
		// were all loaded already or an unknown country code.
		int rc = 0;
		long count = 0;
		long countVisible = 0;
		for (Country country : TourenplanerEngine.getInstance().getCountryList()) {
			if (country.getID().compareTo(sCountry) != 0) {
				// Gesucht ist ein anderes Land
			} else {
				// Gesuchtes Land gefunden
				List<Region> regions = country.getRegions();
				for (Region region : regions) {
					if (getLoadedMaps().containsRegion(sCountry, region.getID())) {
						// Region ist bereits geladen!
					} else {
						// Region ist noch nicht geladen. Also lade mal
						RegionMap map = datasource.loadMap(sCountry, region.getID(), TourenplanerEngine.getLoadedMaps(),
								TourenplanerEngine.getInstance().getCountryList(), null);
						count += map.getLandmarkCount(null);
						countVisible += map.getLandmarkCount(drawsettings);
						TourenplanerEngine.getLoadedMaps().add(map);
					}
				}
			}
		}
		// Like the other loaders this checks for a null tile provider list.
		if (MapTileProviderList.getInstance() != null) {
			MapTileProviderList.getInstance().resetQDTPTiles();
		}
		if (count == 0) {
			rc = 1;
		} else if (countVisible == 0) {
			rc = 2;
		}
		return rc;
	}

	/**
	 * Lädt eine Region. Die Länderinfo wird intern über eine Suche ermitteln.
	 */
	public RegionMap loadRegion(long regionid) {
		Country theCountry = null;
		outer: for (Country value : countryList) {
			List<Region> regions = value.getRegions();
			for (Region region : regions) {
				if (region.getID() == regionid) {
					theCountry = value;
					break outer;
				}
			}
		}
		if (theCountry != null) {
			return loadRegion("" + theCountry.getID(), regionid, null);
		}
		return null;
	}

	public RegionMap loadRegion(String sCountry, long regionid, Extent forceExtent) {
		RegionMap map = null;
		try {
			// Returns null both for a region already loaded and for a failed load, since
			// exceptions are only printed.
			if (loadedMaps.containsRegion(sCountry, regionid)) {
				// Region ist bereits geladen!
			} else {
				// Region ist noch nicht geladen. Also lade mal
				map = datasource.loadMap(sCountry, regionid, loadedMaps, countryList, forceExtent);
				TourenplanerEngine.getLoadedMaps().add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (MapTileProviderList.getInstance() != null) {
			MapTileProviderList.getInstance().resetQDTPTiles();
		}
		return map;
	}

	/**
	 * Lädt die Länder- und Regioninformationen
	 */

	private void loadCountriesAndRegions() {

		long startLoadCountries = System.currentTimeMillis();

		countryList = datasource.listCountries();
		// Countries übersetzen...
		boolean bCountriesTranslated = false;
		for (Country country : countryList) {
			// Spaces become underscores in the lookup key, e.g. "New Zealand" looks up
			// "COUNTRY_New_Zealand"; without a valid translation the name stays unchanged.
			String name = TPStrings.getOrNull("COUNTRY_" + country.getName().replaceAll(" ", "_"));
			if (OtherUtils.isValid(name)) {
				country.setName(name);
				bCountriesTranslated = true;
			}
			boolean bRegionTranslated = false;
			// Jetzt die Regions einfügen...
			List<Region> regions = datasource.listRegions(country, null);
			for (Region region : regions) {
				// ... und dabei gleich die Regionen übersetzen
				name = TPStrings.getOrNull("REGION_" + region.getName().replaceAll(" ", "_"));
				if (OtherUtils.isValid(name)) {
					region.setName(name);
					bRegionTranslated = true;
				}
			}
			// Regionen alphabetisch sortieren...
			if (bRegionTranslated) {
				regions.sort(Comparator.comparing(Region::getName));
			}
			// Regions einfügen
			for (Region region : regions) {
				// For a FileDataSource, regions are assumed to come with the countries already, so
				// only the extent is collected here.
				if (!(datasource instanceof FileDataSource)) {
					// Region nur hinzufügen, wenn der Datenbestand nicht über FileDataSource eingelesen wird
					country.addRegion(region);
				}
				if (region.getBoundary() != null) {
					allRegionExtents.include(region.getBoundary().getExtent());
				}
			}

		}
		if (bCountriesTranslated) {
			countryList.sort(Comparator.comparing(Country::getName));
		}

		long endLoadCountries = System.currentTimeMillis();

		long startLoadLakes = System.currentTimeMillis();
		lakelist = datasource.listLakes();
		riverlist = datasource.listRiver();
		long endLoadLakes = System.currentTimeMillis();

		importVersionList = datasource.listVersions();

		long startLoadBorder = System.currentTimeMillis();
		borderlist = datasource.listBorders();
		long endLoadBorder = System.currentTimeMillis();
		long startLoadRegionborder = System.currentTimeMillis();
		regionborderlist = datasource.listRegionborders();
		long endLoadRegionborder = System.currentTimeMillis();

		importantCities = datasource.listImportantCities();

		AuditService.getInstance().addInformation("LoadData.Countries", (double) (endLoadCountries - startLoadCountries), null);
		AuditService.getInstance().addInformation("LoadData.Lakes", (double) (endLoadLakes - startLoadLakes), null);
		AuditService.getInstance().addInformation("LoadData.Borders", (double) (endLoadBorder - startLoadBorder), null);
		AuditService.getInstance().addInformation("LoadData.Regionborders", (double) (endLoadRegionborder - startLoadRegionborder), null);

		hsAutorNames = datasource.getAuthorNames();
		landmarkreplacements = datasource.listLandmarkReplacements();
		locationreferences = datasource.listLocationReferences();
		locationRegions = datasource.listLocationRegions();

	}

	/**
	 * Lokalisiert eine Region zu einer ID.
	 * 
	 * @param regionid
	 *            zu suchende Region-ID.
	 * @return Die Region, wenn gefunden, andernfalls null.
	 */
	public Region getRegion(long regionid) {
		for (Country country : countryList) {
			List<Region> regions = country.getRegions();
			for (Region region : regions) {
				if (regionid == region.getID()) {
					return region;
				}
			}
		}
		return null;
	}

	/**
	 * Ermittelt zu einer GPS-Position die zugehoerige Region, sofern vorhanden.
	 *
	 */
	public Region guessRegionFromPosition(Position3D pos) {
		for (Country country : countryList) {
			List<Region> regions = country.getRegions();
			for (Region region : regions) {
				if (region.isInRegion(pos)) {
					return region;
				}
			}
		}
		return null;
	}

	/**
	 * Schreibt die geladenen Daten als serialisierte Ausgabe in das Verzeichnis
	 * dir
	 */
	public void serialize(String dir, boolean bSplit, long version) {
		// Serializes base data, per-region split maps, qduser.xml and version.xml into
		// dir/<version>/; each file's errors are logged and the next file is still attempted.
		long serialID;
		long l = 4;
		serialID = version;

		if (!dir.endsWith("" + File.separatorChar)) {
			dir = dir + File.separatorChar;
		}
		File fdir = new File(dir + version + File.separatorChar);
		if (!fdir.exists()) {
			fdir.mkdir(); // Verzeichnis für das neue Data-Dokument anlegen!
		}
		dir = dir + serialID + File.separatorChar;
		File fDir = new File(dir);

		List<RegionMap> maps = loadedMaps.getList();
		List<String[]> authorstatistics = datasource.getAuthorStatistics();
		List<String[]> newstatistics = new ArrayList<>();
		// Copies the first three columns of each statistics row into a new array, giving a
		// three-column form next to the full rows stored under "authorstatsnew"; rows shorter than
		// three fields throw here.
		for (String[] stat : authorstatistics) {
			String[] newstat = new String[3];
			newstat[0] = stat[0];
			newstat[1] = stat[1];
			newstat[2] = stat[2];
			newstatistics.add(newstat);
		}
		// Zusätzlich zur Datei xyz.gz stellt man die Statistik als XML zur Verfügung
		try {
			OutputStreamWriter fXMLOut = new OutputStreamWriter(new FileOutputStream(dir + "qduser.xml"), StandardCharsets.UTF_8);
			fXMLOut.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>");
			fXMLOut.write(TourenplanerApp.LINEFEED);
			fXMLOut.write("<userstatistics>");
			fXMLOut.write(TourenplanerApp.LINEFEED);
			for (String[] userinfo : authorstatistics) {
				// Only authors with a fourth column that is neither null nor "0" are exported;
				// rows with fewer than four fields are skipped.
				if (userinfo.length >= 4 && userinfo[3] != null && !"0".equals(userinfo[3])) {
					fXMLOut.write("   <qduser>");
					fXMLOut.write(TourenplanerApp.LINEFEED);
					fXMLOut.write("      <name>");
					// Only the name is escaped; the ID and credits columns are written as they
					// are.
					fXMLOut.write(escapeXml(userinfo[0].trim()));
					fXMLOut.write("</name>");
					fXMLOut.write(TourenplanerApp.LINEFEED);
					fXMLOut.write("      <qdid>");
					fXMLOut.write(userinfo[3]);
					fXMLOut.write("</qdid>");
					fXMLOut.write(TourenplanerApp.LINEFEED);
					fXMLOut.write("      <credits>");
					fXMLOut.write(userinfo[1]);
					fXMLOut.write("</credits>");
					fXMLOut.write(TourenplanerApp.LINEFEED);
					fXMLOut.write("   </qduser>");
					fXMLOut.write(TourenplanerApp.LINEFEED);
				}
			}
			fXMLOut.write("</userstatistics>");
			fXMLOut.write(TourenplanerApp.LINEFEED);
			fXMLOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Each entry pairs a base name with the object written to "<name>.gz"; this same table
		// drives version.xml and the filter that keeps base data files out of the split listing.
		Object[][] stammdaten = {{"country", countryList}, {"lake", lakelist}, {"versions", importVersionList},
				{"border", borderlist}, {"regionborder", regionborderlist}, {"authors", hsAutorNames},
				{"landmarkreplacements", landmarkreplacements}, {"authorstats", newstatistics},
				{"authorstatsnew", authorstatistics}, {"locationreferences", locationreferences},
				{"locationRegions", locationRegions}, {"rivers", riverlist}, {"importantcities", importantCities},}; // Inhaltsverzeichnis!!

		for (Object[] aStammdaten : stammdaten) {
			// Version 4 skips "versions" both here and when listing files in version.xml; both
			// checks must stay in step, or version.xml would list a file that was not written.
			if (serialID == 4 && "versions".equals(aStammdaten[0])) {
				// Hochspringen. "versions" sind in Version 4 noch nicht aufgenommen!
				continue;
			}
			String filename = dir + aStammdaten[0] + ".gz";
			try {
				// Erst eine temporäre Datei befüllen, denn sie eventuell gleich wieder
				// gelöscht!
				File tempfile = File.createTempFile("~qd", ".tmp", fDir);
				ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(tempfile)));
				out.writeObject(aStammdaten[1]);
				out.close();

				// Nun entscheiden, ob die neue Datei gespeichert werden soll
				File outfile = new File(filename);
				// A file is replaced only when it is missing or its size differs, so an equally
				// sized but changed payload keeps the old file; version.xml later reports these
				// on-disk sizes.
				if (!outfile.exists() || outfile.length() != tempfile.length()) {
					FileCopy.copyFile(tempfile.getAbsolutePath(), filename);
				}
				tempfile.delete();
			} catch (Exception e) {
				System.out.println("Fehler beim Schreiben von: " + filename);
				e.printStackTrace();
			}
		}
		for (RegionMap regionMap : maps) {
			// Ab Version 5 den Höhenmodus jedes Pfads aus seiner Import-Version setzen
			if (serialID >= 5) {
				List<Path> paths = regionMap.getAllPaths();
				for (Path path : paths) {
					path.setHeightmode(path.getImportVersionID());
				}
			}

			int splitLevel = bSplit ? getSplitLevelForRegion(regionMap.getRegion().getID()) : 0;

			List<MapSplitter> splits = new MapSplitter(regionMap).toFixedSplits(splitLevel);
			for (MapSplitter split : splits) {
				String sMapIndex = split.key;
				Map splitMap = split.buildSerializableMap();

				// The base name carries the split key only when the key is non-empty, e.g. region
				// 72 with key "a" gives "72_a.gz" and an empty key gives "72.gz".
				String simplefilename = "" + regionMap.getRegion().getID() + (sMapIndex.isEmpty() ? "" : ("_" + sMapIndex)) + ".gz";
				String filename = dir + simplefilename;

				try {
					// Zusatzzeilen aus ForceFileUpdate für diese Datei lesen
					List<String> forceFileUpdateData = addForceFileUpdateInfo(simplefilename);
					// Erst eine temporäre Datei befüllen, denn sie eventuell gleich wieder
					// gelöscht!
					File tempfile = File.createTempFile("~qd", ".tmp", fDir);
					ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(tempfile)));
					out.writeObject(splitMap);
					// The control lines are written as a second object after the map, so readers
					// must tolerate one optional trailing object; a null list means no matching
					// rows and nothing is appended.
					if (forceFileUpdateData != null) {
						out.writeObject(forceFileUpdateData);
					}
					out.close();

					// Nun entscheiden, ob die neue Datei gespeichtert werden soll
					File outfile = new File(filename);
					// Same size-only comparison as for the base data; a changed ForceFileUpdate
					// text that alters the length forces a rewrite of this split.
					if (!outfile.exists() || outfile.length() != tempfile.length()) {
						FileCopy.copyFile(tempfile.getAbsolutePath(), filename);
					}
					tempfile.delete();
				} catch (Exception e) {
					System.out.println("Fehler beim Schreiben von: " + filename);
					e.printStackTrace();
				}
			}
		}
		try {
			// Dieselben Daten gibt es nochmal im XML-Format mit Dateigröße, um absolut
			// sicher verifizieren zu können, ob die Daten bereits aktuell sind oder eben
			// noch nicht.
			OutputStreamWriter fXMLOut = new OutputStreamWriter(new FileOutputStream(dir + "version.xml"), StandardCharsets.UTF_8);
			fXMLOut.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>");
			fXMLOut.write(TourenplanerApp.LINEFEED);
			fXMLOut.write("<qdtp_data>");
			fXMLOut.write(TourenplanerApp.LINEFEED);
			fXMLOut.write("<currentversion>");
			fXMLOut.write("" + serialID);
			fXMLOut.write("</currentversion>");
			fXMLOut.write(TourenplanerApp.LINEFEED);

			fXMLOut.write("<feedbackurl>http://www.feedback-host.example/TPServer/Feedback?</feedbackurl>");
			fXMLOut.write(TourenplanerApp.LINEFEED);

			for (Object[] objects : stammdaten) {
				if (serialID == 4 && "versions".equals(objects[0])) {
					// Hochspringen. "versions" sind in Version 4 noch nicht aufgenommen!
					continue;
				}
				String filename = dir + objects[0] + ".gz";
				writeFileInfo(fXMLOut, filename, (String) objects[0], 0);
			}
			if (!bSplit) {
				// In non-split mode a file "<region>.gz" is expected per map; writeFileInfo
				// reports size 0 through File.length when that file does not exist.
				for (RegionMap map : maps) {
					String filename = dir + map.getRegion().getID() + ".gz";
					writeFileInfo(fXMLOut, filename, map.getRegion().getID() + ".gz", map.getRegion().getID());
				}
			} else {
				// In split mode the file list comes from the directory itself, so leftover .gz
				// files from earlier runs are listed too; base data files are filtered out by
				// name.
				for (File datafile : Nullsafe.iterable(fDir.listFiles(f -> f.getName().endsWith(".gz")))) {
					String datafilename = datafile.getName();
					// Die Stammdaten bei den Teil-Einträgen unterdrücken:
					boolean isStammdaten = false;
					for (Object[] aStammdaten : stammdaten) {
						if (datafilename.equals(aStammdaten[0] + ".gz")) {
							isStammdaten = true;
						}
					}
					if (isStammdaten) {
						continue;
					}
					System.out.println("Gebe aus: " + datafilename);
					String sRegion;
					int idx = datafilename.indexOf('_');
					// Split files are named "<region>_<key>.gz", so the region ID is the part
					// before the first underscore; without one, stripping the three-character
					// ".gz" leaves the ID, e.g. "72.gz" gives "72".
					if (idx > 0) {
						sRegion = datafilename.substring(0, idx);
					} else {
						sRegion = datafilename.substring(0, datafilename.length() - 3); // Dateien wie 5.gz oder 72.gz
																						// enthalten bereits die Region!!
					}
					fXMLOut.write("<file_info>");
					fXMLOut.write("<name>");
					fXMLOut.write(datafilename);
					fXMLOut.write("</name>");
					fXMLOut.write("<id>");
					fXMLOut.write("" + sRegion);
					fXMLOut.write("</id>");
					fXMLOut.write("<size>");
					fXMLOut.write("" + datafile.length());
					fXMLOut.write("</size>");
					fXMLOut.write("</file_info>");
					fXMLOut.write(TourenplanerApp.LINEFEED);
				}
			}
			fXMLOut.write("</qdtp_data>");
			fXMLOut.write(TourenplanerApp.LINEFEED);
			fXMLOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maskiert die in XML-Textinhalten reservierten Zeichen.
	 */
	private static String escapeXml(String text) {
		// The ampersand must be replaced first, otherwise the entities produced by the later
		// replacements would be escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Ermittelt für ein bestimmtes Split diverse Zusatzinfos, die als spätere Kontrollzeile am Ende der Datei gespeichert werden sollen.
	 */
	private List<String> addForceFileUpdateInfo(final String simplefilename) {
		// Returns null, not an empty list, when the source is not a database or no row matches, so
		// the caller writes no extra object.
		List<String> forceFileUpdateData = null;
		try {
			if (datasource != null && datasource instanceof DBDataSource) {
				DBDataSource dbdatasource = (DBDataSource) datasource;

				PreparedStatement stmt = dbdatasource.con
						.prepareStatement("SELECT RandomText FROM ForceFileUpdate WHERE Filename = ? ORDER BY ID");
				stmt.setString(1, simplefilename);
				ResultSet rset = stmt.executeQuery();
				while (rset.next()) {
					if (forceFileUpdateData == null) {
						forceFileUpdateData = new ArrayList<>();
					}
					String val = rset.getString(1);
					forceFileUpdateData.add(val);
				}
				rset.close();
				stmt.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return forceFileUpdateData;
	}

	private void writeFileInfo(OutputStreamWriter fXMLOut, String file, String name, long id) throws Exception {
		File testfile = new File(file);
		fXMLOut.write("<file_info>");
		fXMLOut.write("<name>");
		fXMLOut.write(name);
		fXMLOut.write("</name>");
		fXMLOut.write("<id>");
		fXMLOut.write("" + id);
		fXMLOut.write("</id>");
		fXMLOut.write("<size>");
		fXMLOut.write("" + testfile.length());
		fXMLOut.write("</size>");
		fXMLOut.write("</file_info>");
		fXMLOut.write(TourenplanerApp.LINEFEED);
	}

	/**
	 * Ermittelt einen bereits registrierten Pfad, der dem Vergleichspfad
	 * innerhalb der Toleranz entspricht.
	 * 
	 * @param refpath  Der Vergleichspfad
	 * @param tolerance Die erlaubte Toleranz
	 */
	public Path findExistingPath(Path refpath, double tolerance) {
		return loadedMaps.findExistingPath(refpath, tolerance);
	}

	/**
	 * Hebt die Registrierung der vom User angelegten Landmarks auf, die in der
	 * übergebenen Tour nicht verwendet werden.
	 *
	 */
	public void deleteUnusedUserLandmarks(Tour tourToRetain) {
		// Iterates backwards so removing by index does not skip elements; with a null tour nothing
		// is removed.
		for (int i = userLandmarks.size() - 1; i >= 0; i--) {
			Landmark mark = userLandmarks.get(i);
			if (tourToRetain != null && !tourToRetain.isLandmarkUsed(mark)) {
				// Registrierung dieser Marke aufheben!
				unregisterLandmark(mark);
				userLandmarks.remove(i);
			}
		}
	}

	public List<Landmark> getCustomLandmarks() {
		return customLandmarks;
	}

	/**
	 * Findet in allen geladenen customLandmarks die nächste. Gibt es keine,
	 * wird null zurückgeliefert
	 *
	 */
	public Landmark getBestCustomLandmark(Position3D pos) {
		Landmark rc = null;
		// Distances equal to the current best keep the earlier landmark; an empty list gives null.
		double bestdist = Double.MAX_VALUE;
		for (Landmark mark : customLandmarks) {
			double dist = CoordinateUtils.getRealDistance(pos, mark.getPosition());
			if (dist < bestdist) {
				rc = mark;
				bestdist = dist;
			}
		}
		return rc;
	}

	public List<CustomPath> getCustomPaths() {
		return customPaths;
	}

	public void resetCustomLandmarks() {
		customLandmarks = new ArrayList<>();
	}

	public void resetCustomPaths() {
		customPaths = new ArrayList<>();
	}

	/**
	 * Split level per region ID, passed to MapSplitter.toFixedSplits during serialization; regions
	 * not listed here fall back to level 0.
	 */
	public static ImmutableMap<Integer, Integer> regionSplitLevels = ImmutableMap.<Integer, Integer>builder()
			.put(2, 3)
			.put(4, 3)
			.put(8, 2)
			.put(11, 3)
			.put(24, 2)
			.put(26, 2)
			.put(31, 2)
			.put(34, 2)
			.put(68, 3)
			.put(72, 2)
			.put(77, 2)
			.put(78, 3)
			.put(84, 2)
			.put(85, 3)
			.put(92, 3)
			.put(103, 3)
			.put(104, 3)
			.put(106, 3)
			.put(107, 4)
			.put(108, 4)
			.put(110, 3)
			.put(111, 3)
			.put(112, 2)
			.put(113, 2)
			.put(117, 3)
			.put(132, 3)
			.build();

	/**
	 * Regions missing from the table get split level 0; the cast to int is needed because the map
	 * keys are Integer, so a long ID above Integer.MAX_VALUE wraps around before the lookup.
	 */
	public static int getSplitLevelForRegion(long regionID) {
		// Die Schlüssel sind Integer; ein Long-Schlüssel würde nie gefunden
		return regionSplitLevels.getOrDefault((int) regionID, 0);
	}
}
