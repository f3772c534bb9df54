/*
 * Holds the application's user settings as typed key objects on a lazily created singleton, and
 * reads and writes them as a plain key=value text file. Each key registers itself with the
 * instance that creates it, so loading from the bundled defaults or from a user file walks that
 * list and lets every key parse its own entry. Entries that did not change any key are kept for
 * the next save. Saving merges current values, those leftovers and the defaults into one file
 * sorted by name: unknown keys first, then values that differ from a default, then the defaults as
 * "## " lines that the reader skips on the next load. Single-commented lines survive a load and
 * save because the reader encodes them with their line number.
 */
package de.elbelio.tourenplaner.client;

import static com.google.common.collect.ImmutableMap.of;
import static com.google.common.collect.Maps.immutableEntry;
import static com.google.common.collect.Ordering.natural;

import com.google.common.base.Charsets;
import com.waldura.tw.DijkstraEngine;
import com.waldura.tw.DijkstraEngine.DjkMode;

import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserSettings {
	/**
	 * Only the data-directory key is set here. It is assigned after all field initializers have
	 * run, so it is the last entry in allKeys. The appdir is passed through
	 * Nullsafe.defaultIfEmpty with "./".
	 */
	protected UserSettings(String appdir) {
		key_PATH_DATADIR = new StringKey("path.data", Nullsafe.defaultIfEmpty(appdir, "./"));
	}

	private static final Logger LOG = LoggerFactory.getLogger(UserSettings.class);

	/**
	 * Replaces any existing instance, so values read into the previous instance are not carried
	 * over.
	 */
	public static  void init(String appdir) {
		theInstance = new UserSettings(appdir);		
	}
	/*
	 * ==================================================
	 * =======      SINGLETON
	 * ==================================================
	 */
	protected static UserSettings theInstance = null;
	/**
	 * Creates the instance on first use when init was not called. With a running application it
	 * uses the application's directory, otherwise a fresh temporary directory.
	 */
	public static UserSettings getInstance() {
		if (theInstance == null) {
			TourenplanerApp appinstance = TourenplanerApp.getApplicationInstance();
			if (appinstance == null) {
				File tempf = null;
				try {
					// createTempFile only reserves a unique name. Deleting that file and creating
					// directories at the same path turns the name into an empty directory.
					tempf = File.createTempFile("qdusersettings", "");
					tempf.delete();
					tempf.mkdirs();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				theInstance = new UserSettings(tempf.getAbsolutePath());
			} else {
				theInstance = new UserSettings(appinstance.getApplicationDir());
			}
		}
		return theInstance;
	}
	
	/*
	 * ==================================================
	 * =======      PARAMETERS
	 * ==================================================
	 */
	
	private final List<SettingsKey<?,?>> allKeys = new ArrayList<>();

		
	/**
	 * Every key constructor adds itself to allKeys, which is declared above the key fields because
	 * field initializers run in textual order; declared below, the list would still be null when
	 * the first key is built. The declaration order is the order in which consumeMap visits keys
	 * and saveToFile gathers their values. A StringKey whose value stays null is left out of the
	 * saved file.
	 */
	public final StringKey key_DEBUG_UI = new StringKey("debug.ui", null);
	public final StringKey key_DEBUG_OBSERVE_DISPATCHER = new StringKey("debug.observe.dispatcher", null);
	public final StringKey key_HTTPS_TRUST_ALL = new StringKey("https.trustall", null);
	/**
	 * The documentation text is written as a "### " line above this key in the saved file.
	 */
	public final BooleanKey key_OUTLINE_QDTP_PATHS = new BooleanKey("tour.draw.outline.qdtp", true).documentation("true to draw tour items on QDTP network with the appropriate color/pattern as outline, false to highlight brouter parts with outline");
	public final LongKey key_OUTLINE_WIDTH = new LongKey("tour.draw.outline.width", 3).documentation("width of the outlines, 0 to disable");
	public final StringKey key_HTTP_PROXY_HOST = new StringKey("http.proxyHost", "");
	public final StringKey key_HTTP_PROXY_PORT = new StringKey("http.proxyPort", "");
	public final StringKey key_HTTPS_PROXY_HOST = new StringKey("https.proxyHost", "");
	public final StringKey key_HTTPS_PROXY_PORT = new StringKey("https.proxyPort", "");
	public final LongKey key_GPSDIALOG_XPOS = new LongKey("dialog.gpsedit.xpos", 150);
	public final LongKey key_GPSDIALOG_YPOS = new LongKey("dialog.gpsedit.ypos", 150);
	public final StringKey key_ADMIN_GEFILES_ROOT = new StringKey("admin.gefilesroot", "");
	public final StringKey key_ADMIN_SERIALIZEROOT = new StringKey("admin.serializeroot", "");
	public final StringKey key_TIPP_UPLOAD_URL = new StringKey("tipp.upload.url", "https://www.tourportal.example/touren/neu/new_tt/");
	public final StringKey key_PATH_EXPORTTIPPDIR = new StringKey("path.exporttipp", null);
	public final StringKey key_BROUTER_RD5_DIR = new StringKey("brouter.rd5.dir", "rd5");
	public final StringKey key_BROUTER_RD5_BASEURL = new StringKey("brouter.rd5.baseurl", "http://brouter.de/brouter/segments4/");
	public final StringKey key_BROUTER_PROFILE_DIR = new StringKey("brouter.profile.dir", "brouterprofiles");
	public final StringKey key_BROUTER_PROFILE_BASEURL = new StringKey("brouter.profile.baseurl", "http://brouter.de/brouter/profiles2/");
	public final StringKey key_MAPSFORGE_MAPFOLDER = new StringKey("mapsforge.mapfolder", "./mapsforge/maps");
	public final StringKey key_MAPSFORGE_DEMFOLDER = new StringKey("mapsforge.demfolder", "./mapsforge/dem");
	public final StringKey key_MAPSFORGE_THEMEFOLDER = new StringKey("mapsforge.themefolder", "./mapsforge/themes");
	public final BooleanKey key_MAPSFORGE_CACHE_PERSISTENT = new BooleanKey("mapsforge.cache.persistent", true);
	public final StringKey  key_PATH_BROWSER = new StringKey("path.browser", "");
	public final StringKey  key_PATH_GOOGLEEARTH = new StringKey("path.googleearth", "");
	public final StringKey  key_PATH_PDFVIEWER = new StringKey("path.pdfViewer", "");
	public final StringKey  key_PIXELCALC_PAGESIZEX = new StringKey("pixelcalc.pagesizex", "");
	public final StringKey  key_PIXELCALC_PAGESIZEY = new StringKey("pixelcalc.pagesizey", "");
	public final StringKey  key_PIXELCALC_MARGINX = new StringKey("pixelcalc.marginx", "");
	public final StringKey  key_PIXELCALC_MARGINY = new StringKey("pixelcalc.marginy", "");
	public final StringKey  key_GPSEDIT_MARKONLYONEEXISTING = new StringKey("gpsedit.markonlyoneexisting", "");
	public final StringKey  key_GPSEDIT_MARKEXISTING = new StringKey("gpsedit.markexisting", "");
	public final StringKey  key_POSITION_GPSDIALOG = new StringKey("position.gpsdialog", "");
	public final StringKey  key_PATH_LOADGPXDIR = new StringKey("path.loadgpx", "C:\\QD\\Daten\\80 GoogleEarth");
	public final StringKey  key_PATH_IMPORTGPXDIR = new StringKey("path.importgpx", "C:\\QD\\Daten\\80 GoogleEarth");
	public final StringKey  key_FEEDBACK_USER_NAME = new StringKey("feedback.user.name", "");
	public final StringKey  key_ADMIN_FEEDBACK_ROOT = new StringKey("admin.feedbackroot", "C:\\QD\\Daten\\90 Feedback");
	public final StringKey  key_OPTION_MAPDEFFILE = new StringKey("option.mapdeffile", "");
	public final StringKey  key_VIEW_TILEMAP = new StringKey("view.tilemap", "");
	public final StringKey  key_VIEW_HIGHLIGHTPATHS_AUTHOR = new StringKey("view.text.highlightpaths.author", "");
	public final StringKey  key_POSITION_MAINWND = new StringKey("position.mainwnd", "");
	public final StringKey  key_STARTUP_LASTREGIONS = new StringKey("startup.lastregions", "");
	public final StringKey  key_STARTUP_LASTEXTENT = new StringKey("startup.lastextent", "");
	
	public final DoubleKey key_BROUTER_SMOOTHFACTOR = new DoubleKey("brouter.smoothFactor", 1.0d);
	public final BooleanKey key_BROUTER_SMOOTHGRADIENT = new BooleanKey("brouter.smoothGradient", false);
	public final DoubleKey key_PROFILE_SMOOTHFACTOR = new DoubleKey("profile.smoothFactor", 1.0d);
	public final BooleanKey key_PROFILE_SMOOTHGRADIENT = new BooleanKey("profile.smoothGradient", false);
	public final BooleanKey key_GPSDIALOG_SHOWLANDMARKS = new BooleanKey("dialog.gpsedit.showlandmarks", false);
	public final BooleanKey key_TCX_EXPORT_HEIGHT = new BooleanKey("tcxexport.height", false);
	public final BooleanKey key_TCX_EXPORT_CLIMB = new BooleanKey("tcxexport.climb", false);
	public final BooleanKey key_VIEW_HIGHLIGHTPATHS_SUPPRESS = new BooleanKey("view.text.highlightpaths.suppressOther", false);
	public final BooleanKey key_GPS_EXPORT_REDUCEWAYPOINTS = new BooleanKey("gpsexport.reducewaypoints", false);
	public final BooleanKey key_PATH_ITEMDELETION_SELECTPREVIOUS = new BooleanKey("option.itemDeletion.selectPrevious", false);
	public final LongKey key_UPDATE_LASTSERIAL = new LongKey("update.lastserial", 0);
	public final LongKey key_UPDATE_LAST = new LongKey("update.lastupdate", 0);
	public final LongKey key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT = new LongKey("gpsexport.reducewaypoints.count", -1);
	public final LongKey key_GPS_EXPORT_SPEED = new LongKey("gpsexport.speed", 30);
	public final LongKey key_BROUTER_UPDATE_INTERVAL = new LongKey("update.interval.brouter", -1);
	public final LongKey key_VIEW_HIGHLIGHTPATHS_MIN = new LongKey("view.text.highlightpaths.minVersion", 1);
	public final LongKey key_VIEW_HIGHLIGHTPATHS_MAX = new LongKey("view.text.highlightpaths.maxVersion", Long.MAX_VALUE);
	public final LongKey key_PRINTMAP_PAGEORIENTATION = new LongKey("printmap.pageorientation", 1);
	public final BooleanKey key_STARTUP_TIPOFDAY = new BooleanKey("startup.tipofday", true);
	public final BooleanKey key_STARTUP_SHOWLASTEXTENT = new BooleanKey("startup.showlastextent", true);
	public final BooleanKey key_STARTUP_LOADLASTREGIONS = new BooleanKey("startup.loadlastregions", false);
	public final BooleanKey key_PATH_USESTANDARDBROWSER = new BooleanKey("path.browser.usestandard", true);
	public final BooleanKey key_VIEW_TEXTPAESSE = new BooleanKey("view.text.paesse", true);
	public final BooleanKey key_VIEW_TEXTORTE = new BooleanKey("view.text.orte", true);
	public final BooleanKey key_VIEW_REGIONEN = new BooleanKey("view.text.regionen", true);
	public final BooleanKey key_VIEW_KREUZUNGEN = new BooleanKey("view.text.kreuzungen", false);
	public final BooleanKey key_VIEW_SHOW_NOT_ACCEPTED_ROADS = new BooleanKey("view.shownotacceptedroads", false);
	public final BooleanKey key_VIEW_ONLYCURRENTSTAGE = new BooleanKey("view.onlycurrentstage", false);
	public final BooleanKey key_VIEW_SHOW_STEEP_ROADS = new BooleanKey("view.showsteeproads", false);
	public final DoubleKey key_VIEW_SHOW_STEEP_ROADS_LIMIT = new DoubleKey("view.showsteeproads.limit", 10.0d);
	public final BooleanKey key_HIGHLIGHT_COLS_ACTIVE = new BooleanKey("view.highlight.cols.active", true);
	public final BooleanKey key_EXLUDE_COLS_ACTIVE = new BooleanKey("view.exlude.done.cols.active", false);
	public final LongKey key_HIGHLIGHT_COLS_LISTID = new LongKey("view.highlight.cols.listid", -1);
	public final DoubleKey key_HIGHLIGHT_COLS_TRANSPARENCY = new DoubleKey("view.highlight.cols.transparency", 0.2);
	public final LongKey key_MAP_NETWORK_SUBDIVIDE_MAX_ELEMENTS_PER_NODE = new LongKey("map.qdtp.local.tree.tuning", 500);
	public final StringKey key_PATH_TOURENDIR = new StringKey("path.touren", "./Touren");
	/**
	 * Assigned in the constructor, so its default is whatever directory init or getInstance
	 * supplied.
	 */
	public final StringKey key_PATH_DATADIR;

	public final BooleanKey key_VIEW_MARKQUAELDICH = new BooleanKey("view.text.markquaeldich", true);
	public final BooleanKey key_VIEW_RELIEF = new BooleanKey("view.text.relief", true);
	public final BooleanKey key_VIEW_BORDER = new BooleanKey("view.text.border", true);
	public final BooleanKey key_VIEW_LAKES = new BooleanKey("view.text.lakes", true);
	public final BooleanKey key_VIEW_HOTELS = new BooleanKey("view.text.hotels", true);
	public final LongKey key_VIEW_HIGHLIGHTPATHS = new LongKey("view.text.highlightpaths", 0);
	public final LongKey key_VIEW_SHOWLANDMARKS = new LongKey("view.text.showlandmarks", 1);
	public final LongKey key_PATH_ACCEPTEDSTATE = new LongKey("option.pathstate", 50);
	public final BooleanKey key_PATH_ACCEPTFORBIDDEN = new BooleanKey("option.acceptforbidden", false);
	public final BooleanKey key_PATH_ACCEPTFERRY = new BooleanKey("option.acceptferry", false);
	public final LongKey key_PATH_ACCEPTCOBBLESTONE = new LongKey("option.acceptcobblestone", 1);
	public final StringKey key_LANGUAGE = new StringKey("option.language", "System");
	public final LongKey key_UPDATE_INTERVAL = new LongKey("update.interval", 0);
	public final LongKey key_LAST_FEEDBACKAPPROVAL = new LongKey("feedback.lastapproval", 0);
	public final BooleanKey key_GPSDIALOG_SHOW = new BooleanKey("dialog.gpsedit.show", false);
	public final BooleanKey key_GPSEDIT_SHOWALLEXISTING = new BooleanKey("gpsedit.showallexisting", false);
	public final StringKey key_SPEEDCALC_PROFILES = new StringKey("speedcalc.profiles", null);
	public final StringKey key_SPEEDCALC_V0 = new StringKey("speedcalc.v0", "30.0");
	public final StringKey key_SPEEDCALC_CLIMB = new StringKey("speedcalc.climb", "600.0");
	public final StringKey key_SPEEDCALC_VMAX = new StringKey("speedcalc.vmax", "60.0");
	/**
	 * The default is stored as the mode's number, and the key derives the matching DjkMode from
	 * it.
	 */
	public final DijkstraModeKey key_ROUTING_MODE = new DijkstraModeKey("routing.mode", DijkstraEngine.MODE_SHORTEST.modeNum);
	public final StringKey key_ADMIN_SRTMROOT = new StringKey("admin.srtmroot", "");
	public final BooleanKey key_PROFILE_PRINTTRANSPARENT = new BooleanKey("profile.printtransparent", true);
	public final BooleanKey key_PROFILE_SHOWGRADIENTDOWN = new BooleanKey("profile.showgradientdown", true);
	public final BooleanKey key_PROFILE_SETZEROALTITUDE = new BooleanKey("profile.setzeroaltitude", true);
	public final BooleanKey key_PROFILE_SHOWNAMES = new BooleanKey("profile.shownames", true);
	public final BooleanKey key_PROFILE_SHOWALTITUDELINES = new BooleanKey("profile.showaltitudelines", false);
	public final LongKey key_PROFILE_EXPORTSIZE_WIDTH = new LongKey("profile.exportsize_width", 1024);
	public final LongKey key_PROFILE_EXPORTSIZE_HEIGHT = new LongKey("profile.exportsize_height", 768);
	public final LongKey key_VIEW_TILECACHE_MAXINMEMORY = new LongKey("view.tilecache_maxinmemory", 120);
	public final LongKey key_VIEW_TILECACHE_DISK_MAX_MB = new LongKey("view.tilecache.disc.maxmb", 400);
	public final LongKey key_VIEW_TILECACHE_DISK_MAX_DAYS = new LongKey("view.tilecache.disc.maxdays", 7);
	public final DoubleKey key_VIEW_MAPTRANSPARENCY = new DoubleKey("view.tilemaptransparency", 1.0d);
	public final BooleanKey key_VIEW_MAPSHADING = new BooleanKey("view.mapshading", false);
	public final BooleanKey key_VIEW_SUPPRESSMAP = new BooleanKey("view.suppressmap", false);
	public final BooleanKey key_VIEW_SUPPRESSTPMAP = new BooleanKey("view.suppresstpmap", false);
	public final BooleanKey key_VIEW_SUPPRESSSYMBOLS = new BooleanKey("view.suppresssymbols", false);
	public final BooleanKey key_VIEW_SUPPRESSSTAGE = new BooleanKey("view.suppressstage", false);
	public final BooleanKey key_PRINTMAP_GREYSCALE = new BooleanKey("printmap.greyscale", false);
	public final DoubleKey key_PRINTMAP_TEXTZOOM = new DoubleKey("printmap.textzoom", 1.5d);
	public final DoubleKey key_PRINTMAP_TRANSPARENCY = new DoubleKey("printmap.transparency", 0.8d);
	public final LongKey key_IMAGESIZE_MAPPNG_WIDTH = new LongKey("imagesize.mappng.width", 1024);
	public final LongKey key_IMAGESIZE_MAPPNG_HEIGHT = new LongKey("imagesize.mappng.height", 768);
	public final LongKey key_SPLIT_MAPPNG_SPLITCOUNT = new LongKey("splitmappng.splitcount", 4);
	public final StringKey key_PATH_EXPORTGPXDIR = new StringKey("path.exportgpx", ".");
	public final StringKey key_PIXELCALC_PAGEFORMAT = new StringKey("pixelcalc.pageformat", "A4");
	public final StringKey key_PIXELCALC_RESOLUTION = new StringKey("pixelcalc.resolution", "150");
	public final BooleanKey key_TOOLTIP_SHOW_ID = new BooleanKey("tooltip.show.Id", false);
	public final BooleanKey key_TOOLTIP_SHOW_LANDMARKSIZE = new BooleanKey("tooltip.show.landmarkSize", false);
	
	/*
	 * ==================================================
	 * =======      HILFSFUNKTIONEN
	 * ==================================================
	 */
	
	public static double getDoubleFromStringArray(StringKey key, int idx) {
		// Returns 0 when the element is rejected by OtherUtils.isValid or is not a number, so a
		// stored 0 cannot be told apart from a missing or bad entry. For "1.5|x|", index 0 gives
		// 1.5 and index 1 gives 0.
		String val = getStringFromStringArray(key, idx);
		double d = 0;
		try {
			if (!OtherUtils.isValid(val))
				return 0;
			d = Double.parseDouble(val);
		} catch (NumberFormatException e) {
			// do nothing
		}
		return d;
	}
	
	/**
	 * Splits the value on '|' and returns the element at idx. A value without any '|' is returned
	 * whole for every index, and an index outside the array yields "". String.split drops trailing
	 * empty elements, so for "a|b|" index 2 is already out of range.
	 */
	public static String getStringFromStringArray(StringKey key, int idx) {
		String val = key.get();
		if (!OtherUtils.isValid(val))
			return "";
		if (!val.contains("|"))
			return val;
		String[] sVals = val.split("\\|");
		if (idx >= 0 && idx < sVals.length)
			return sVals[idx];
		return "";
	}
	
	
	/*
	 * ==================================================
	 * =======      PERSISTIERUNG
	 * ==================================================
	 */

	private LinkedHashMap<String, String> unconsumedFields = new LinkedHashMap<>();
	/**
	 * Needs a running TourenplanerApp, because problems are collected in its errorInfo list. If
	 * the file is missing, every key and the previous leftovers stay as they are. If reading
	 * fails, the error is recorded but the lines read before the failure are still applied.
	 */
	public void loadFromFile(String filename) {
		List<String> errorInfo = TourenplanerApp.getApplicationInstance().errorInfo;
		errorInfo.add("--- Load user.settings: '" + filename +"'");
		File propfile = new File(filename);
		if(propfile.exists()) {
			LinkedHashMap<String, String> stringmap = new LinkedHashMap<>();
			try (FileReader reader = new FileReader(propfile)) {
				readFromReader(reader, true, stringmap);
			} catch (Exception e) {
				e.printStackTrace();
				errorInfo.add("    " + e.toString());
				errorInfo.add("    " + e.getStackTrace()[0].toString());
			}
			// Runs without write-back but with dropping, so each entry that changed its key's
			// value is removed. What remains is unknown keys, encoded comment lines, unparsable
			// values and values equal to the prior ones; saveToFile sorts these later.
			consumeMap(stringmap, false, true);
			this.unconsumedFields = stringmap;
		}
	}
	
	/**
	 * Hands the same map to each registered key in allKeys order. Depending on the flags,
	 * SettingsKey.loadMap may add entries to the map or remove them.
	 */
	protected void consumeMap(Map<String,String> map, boolean writeBackMissingDefaults, boolean dropConsumedKeys) {
		for(SettingsKey<?,?> key : allKeys) {
			key.loadMap(map, writeBackMissingDefaults, dropConsumedKeys);
		}
	}

	/**
	 * Applies the bundled /user.settings resource as starting values and returns this for
	 * chaining. The map is neither extended nor trimmed. An IOException is logged and leaves the
	 * keys untouched.
	 */
	public UserSettings withClasspathDefaultFile() {
		try {
			LinkedHashMap<String, String> stringmap = new LinkedHashMap<>();
			readFromClasspath(stringmap);
			consumeMap(stringmap, false, false);
		} catch (IOException e) {
			LOG.error("failed to read usersetting defaults", e);
		}
		return this;
	}
	
	protected Map<String, String> readFromClasspath(Map<String, String> stringMap) throws IOException {
		// The resource is decoded as UTF-8 and read without debug logging.
		return readFromReader(new InputStreamReader(UserSettings.class.getResourceAsStream("/user.settings"), Charsets.UTF_8), false, stringMap);
	}
	
	/**
	 * Splits each line at the first '=' and trims both sides, so a value may itself contain '='.
	 * Lines without '=', with an empty key or with a key starting "##" are skipped. A later
	 * duplicate key overwrites the earlier value but keeps the earlier position in a
	 * LinkedHashMap.
	 */
	private static Map<String, String> readFromReader(Reader reader, boolean allowDebug, Map<String, String> stringmap) throws IOException  {
		String sZeile;
		LineNumberReader filein = new LineNumberReader(reader);
		int lineno = 0;
		while( (sZeile = filein.readLine()) != null ) {
			// Counted before any line is skipped, so lineno is the physical line number used to
			// encode comments.
			lineno++;
			int i = sZeile.indexOf('=');
			if( i == -1 ) continue;
			String sKey = sZeile.substring(0,i).trim();
			String sValue = sZeile.substring(i+1).trim();
			if( sKey.isEmpty() || sKey.startsWith("##") ) {
				continue;
			}
			if (sKey.startsWith("#")) {
				sKey = "##" + lineno + sKey;
			}
			stringmap.put( sKey, sValue );
			if(allowDebug) 
				LOG.debug("Key {}: {}", sKey, sValue);
		}
		filein.close();		
		return stringmap;
	}
	
	/**
	 * Writes up to three blocks: leftover entries that match no setting; then each setting and
	 * kept comment whose value is not exactly a default; then the remaining defaults prefixed with
	 * "## ". Like loadFromFile it needs a running TourenplanerApp, and IOExceptions are recorded
	 * in errorInfo instead of being thrown.
	 */
	public void saveToFile(String filename) {
		List<String> errorInfo = TourenplanerApp.getApplicationInstance().errorInfo;
		errorInfo.add("--- Save user.settings: '" + filename +"'");
		try {
			File propfile = new File(filename);
			LOG.info("Saving UserSettings to: {}", propfile.getAbsolutePath());
			// hilfsweise read local into another UserSettings to get defaults
			Map<String, String> allDefaults = readFromClasspath(new HashMap<>());
			// The throwaway instance's keys still hold their built-in values. With write-back on,
			// each key that is missing or blank in the classpath map has its non-null built-in
			// value added, so allDefaults also covers settings the bundled file leaves out.
			new DummyDefaults().consumeMap(allDefaults, true, false);
			try (OutputStreamWriter fOut = new OutputStreamWriter(new FileOutputStream(filename) )) {

			LinkedHashMap<String,String> state = new LinkedHashMap<>();
			LinkedHashSet<Entry<String, String>> ignored = new LinkedHashSet<>();
			HashMap<String, List<String>> docs = new HashMap<String, List<String>>();

			// load current state from settings
			for(SettingsKey<?,?> key : allKeys) {
				// Snapshot of each key's current value in allKeys order, plus its documentation
				// lines keyed by setting name. A StringKey holding null contributes a null value,
				// which writePair later skips.
				state.put(key.key, key.valueForMap());
				if (key.documentation != null) {
					docs.put(key.key, key.documentation);
				}
			}

			// Sorts by setting name, then by the integer. Kept comment lines use Integer.MIN_VALUE
			// plus their line number and active settings use a counter from 0, so each commented
			// copy lands directly before the active line of the same name, in original order. For
			// "##7# foo" the sort key is (foo, MIN_VALUE+7) and the key written is "# foo".
			TreeMap<Entry<String, Integer>, Entry<String, String>> treeMap = new TreeMap<>(commentedBeforeSameUncommented);
			int line = 0;
			Matcher matcher = unencodeCommentLineNumbers.matcher("");
			for (Entry<String, String> cur : unconsumedFields.entrySet()) {
				// A commented line stays in the sorted output only when its name is a known
				// default. Otherwise it is restored to its "#" form and listed as ignored.
				if (matcher.reset(cur.getKey()).matches()) {
					if (allDefaults.containsKey(matcher.group(3)))
						treeMap.put(immutableEntry(matcher.group(3), Integer.MIN_VALUE + Integer.parseInt(matcher.group(1))), immutableEntry("#" + matcher.group(2) + matcher.group(3), cur.getValue()));
					else
						ignored.add(immutableEntry("#" + matcher.group(2) + matcher.group(3), cur.getValue()));
				} else if (!state.containsKey(cur.getKey())) {
						// A plain leftover whose key is a current setting is already covered by
						// state, so only keys unknown to this instance are reported as ignored.
						ignored.add(cur); 
				}
			}

			for (Entry<String, String> cur : state.entrySet()) {
				if (matcher.reset(cur.getKey()).matches()) {
					treeMap.put(immutableEntry(matcher.group(3), Integer.MIN_VALUE + Integer.parseInt(matcher.group(1))), immutableEntry("#" + matcher.group(2) + matcher.group(3), cur.getValue()));
				} else {
					// The counter only has to be non-negative and unique, so that active entries
					// sort after the commented copies of the same name.
					treeMap.put(immutableEntry(cur.getKey(), line++), cur);
				}
			}
			Iterable<Entry<String, String>> entriesInDesiredOrder = treeMap.values();

			// Leftovers equal to a default entry in both key and value are not reported as
			// ignored.
			ignored.removeAll(allDefaults.entrySet());
		
			if (!ignored.isEmpty()) {
				// write out ignored keys if !empty
				writePair(fOut, false, "#### the following keys were ignored, perhaps they are outdated or typos", null, docs);
				for (Entry<String, String> entry : ignored) {
					writePair(fOut, false, entry.getKey(), entry.getValue(), docs);
				}

				// separate ignores from rest
				writePair(fOut, false, null, null, docs);
				writePair(fOut, false, null, null, docs);
				writePair(fOut, false, "#### the following keys are the keys that were not ignored and that differ from the default", null, docs);
			}
			LinkedHashMap<String, String> orderedDefaults = new LinkedHashMap<>();
			// An entry that matches a default exactly, key and value, is held back for the
			// commented block. Anything else, including restored "#" comment lines, is written
			// here. A null value never matches a default, and writePair omits it.
			for (Entry<String, String> entry : entriesInDesiredOrder) {
				if (allDefaults.entrySet().contains(entry)) {
					orderedDefaults.put(entry.getKey(), entry.getValue());
				} else {
					writePair(fOut, false, entry.getKey(), entry.getValue(), docs);
				}
			}
			if (!orderedDefaults.isEmpty()) {
				// write out defaults (commented out)
				writePair(fOut, false, null, null, docs);
				writePair(fOut, false, null, null, docs);
				writePair(fOut, false, "#### application defaults, commented out so that they won't be read as custom settings after an update of the application which might change the default", null, docs);
				writePair(fOut, false, "#### (lines with single # are ignored but kept for reference, lines with double ## will be overwritten)", null, docs);
				for (Entry<String, String> entry : orderedDefaults.entrySet()) {
					// readFromReader drops these "## " lines on the next load, so they never
					// override the bundled or built-in value.
					writePair(fOut, true, entry.getKey(), entry.getValue(), docs);
				}
			}
				
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			errorInfo.add("    " + ioe.toString());
			errorInfo.add("    " + ioe.getStackTrace()[0].toString());
		}
	}

	/**
	 * Group 1 is the encoded line number, group 2 the whitespace after the '#', and group 3 the
	 * commented text up to the '=', which is the setting name for lines such as "#name=value".
	 */
	static final Pattern unencodeCommentLineNumbers = Pattern.compile("^##(\\d+)#(\\s*)(.*)");
	/**
	 * Compares keys first and the integers second. With the offsets used in saveToFile, this
	 * places commented copies before the active entry of the same name.
	 */
	static final Comparator<Entry<String, Integer>> commentedBeforeSameUncommented = (e1, e2) -> {
		if (e1 == null || e2 == null)
			return natural().compare(Nullsafe.mappedOrNull(e1, Entry::getKey), Nullsafe.mappedOrNull(e2, Entry::getKey));
		else {
			int keyRes = natural().compare(e1.getKey(), e2.getKey());
			if (keyRes != 0) {
				return keyRes;
			} else {
				return natural().compare(e1.getValue(), e2.getValue());
			}
		}
	};
	
	/**
	 * A null key writes only a line break, which is used for blank separator lines. A non-comment
	 * key with a null value writes nothing, not even the break. A "#" key with a null value
	 * becomes a heading line. Documentation lines are written only for entries that have a value,
	 * including double-commented defaults.
	 */
	private void writePair(Writer fOut, boolean doublecomment, String key, String val, Map<String, List<String>> docs) throws IOException {
		if (key != null) {
			if (val == null && !key.startsWith("#"))
				return;

			if (val != null) {
				for (String doc : Nullsafe.iterable(docs.get(key))) {
					fOut.append("### ").append(doc).append(TourenplanerApp.LINEFEED);
				}
			}
			if (doublecomment)
				fOut.append("## ");
			fOut.append(key);
			if (val != null) {
				fOut.append("=");
				fOut.append(val);
			}
		}
		fOut.append(TourenplanerApp.LINEFEED);
	}
	
	/**
	 * Base of every typed setting: X is the value type and S the concrete subclass, so
	 * documentation returns the subclass for chained construction. As an inner class, each key
	 * joins the allKeys list of the UserSettings instance that creates it.
	 */
	protected abstract class SettingsKey<X, S extends SettingsKey<X,S>> {
		public final String key;
		protected SettingsKey(String key) {
			this.key = key;
			allKeys.add(this);
		}
		public abstract X get();
		protected abstract void consumeMapVal(String value);
		
		private List<String> documentation = null;
		/**
		 * Blank text is ignored. Each other call appends one line, so repeated calls produce
		 * several "### " lines.
		 */
		protected S documentation(String s) {
			if (Nullsafe.hasText(s)) {
				if (documentation == null)
					documentation = new ArrayList<>(1);
				documentation.add(s);
			}
			return (S)this;
		}
		
		/**
		 * When the map has text for this key, it is parsed. With dropConsumedKeys the entry is
		 * removed only if parsing changed the value: with the current value 3, "5" gives 5 and
		 * removes the entry, while "3" or "abc" keep it. A missing or blank entry leaves the value
		 * unchanged and, with write-back, stores the current value unless it is null.
		 */
		protected void loadMap(Map<String,String> map, boolean writeBackMissingDefaults, boolean dropConsumedKeys) {
			String val = map.get(key);
			if (Nullsafe.hasText(val)) {
				String before = "";
				if (dropConsumedKeys) {
					before = valueForMap();
					// hack for current default for dropped tourdir
					if (UserSettings.this.key_PATH_TOURENDIR == this) {
						// Compares against "./Touren" rather than the current value, so a tour
						// directory read as "./Touren" always stays in the map.
						before = "./Touren";
					}
				}
				consumeMapVal(val);
				if (dropConsumedKeys) {
					String after = valueForMap();
					if (!Objects.equals(before, after))
						map.remove(key);
				}
			} else {
				if (writeBackMissingDefaults && !Nullsafe.hasText(val)) {
					String ownDefault = valueForMap();
					if (ownDefault != null) {
						map.put(key, ownDefault);
					}
				}
			}
		}
		/**
		 * String concatenation turns the boxed value into text, so 3 gives "3" and true gives
		 * "true". StringKey overrides this because its value can be null.
		 */
		protected String valueForMap() {
			return ""+get();
		}

		/**
		 * Renders one "key=value" line without documentation and trims the line break, for example
		 * "tour.draw.outline.width=3". For a StringKey holding null the result is empty.
		 */
		protected String fileRepresentation() {
			StringWriter sw = new StringWriter();
			try {
				UserSettings.this.writePair(sw, false, key, valueForMap(), of());
			} catch (IOException e) {
				e.printStackTrace();
			}
			return sw.toString().trim();
		}
	}
	
	/**
	 * Stores text exactly as given, including null and "", so parsing this key cannot fail.
	 */
	public class StringKey extends SettingsKey<String, StringKey> {
		private String val;
		public StringKey(String key, String defVal) {
			super(key);
			this.val = defVal;
		}
		
		@Override
		public String get() {
			return val;
		}
		public void set(String to) {
			this.val = to;
		}
		@Override
		protected void consumeMapVal(String s) {
			this.val = s;
		}
		/**
		 * Returns the raw value, so null stays null instead of becoming "null". loadMap and
		 * writePair rely on this to skip unset strings.
		 */
		@Override
		protected String valueForMap() {
			return get();
		}
	}
	
	public class LongKey extends SettingsKey<Long, LongKey> {
		private long val;
		public LongKey(String key, long defVal) {
			super(key);
			this.val = defVal;
		}
		
		@Override
		public Long get() {
			return val;
		}
		
		public long getLong() {
			return val;
		}
		
		public void set(long to) {
			this.val = to;
		}
		@Override
		protected void consumeMapVal(String s) {
			// An unparsable value is logged and the previous value is kept; "abc" or "3.5" leave 3
			// unchanged.
			try {
				val = Long.parseLong(s);
			} catch(NumberFormatException e) {
				LOG.error("failed to parse long {}={}", key, s);
			}
		} 
	}
	public class DoubleKey extends SettingsKey<Double, DoubleKey> {
		private double val;
		public DoubleKey(String key, double defVal) {
			super(key);
			this.val = defVal;
		}
		
		@Override
		public Double get() {
			return val;
		}
		
		public double getDouble() {
			return val;
		}
		
		/**
		 * The argument is unboxed, so passing null throws a NullPointerException.
		 */
		public void set(Double to) {
			this.val = to;
		}

		public void set(double to) {
			this.val = to;
		}

		@Override
		protected void consumeMapVal(String s) {
			try {
				// On a NumberFormatException the old value is kept and the failure is logged.
				val = Double.parseDouble(s);
			} catch(NumberFormatException e) {
				LOG.error("failed to parse double {}={}", key, s);
			}
		}
	}
	
	public class BooleanKey extends SettingsKey<Boolean, BooleanKey> {
		private boolean val;
		/**
		 * The default is unboxed, so a null default throws a NullPointerException.
		 */
		public BooleanKey(String key, Boolean defVal) {
			super(key);
			this.val = defVal;
		}
			
		@Override
		public Boolean get() {
			return val;
		}
		
		public boolean getBoolean() {
			return val;
		}
		public void set(boolean to) {
			this.val = to;
		}
		/**
		 * Flips the stored value and returns the new state.
		 */
		public boolean invert() {
			val = !val;
			return val;
		}
		
		@Override
		protected void consumeMapVal(String s) {
			// A value that Nullsafe.hasText rejects leaves the current value unchanged.
			if (!Nullsafe.hasText(s))
				return;
			// Only the exact lowercase words match, so "TRUE" or "yes" reach the error branch.
			if (s.equals("true")) {
				this.val = true;
			} else if (s.equals("false"))  {
				this.val = false;
			} else if (Pattern.compile("\\d+").matcher(s).matches()) {
				// A digit string counts as true unless it is zero: "0" and "00" give false, "2"
				// gives true. Digits beyond the long range fail parsing and are logged. A sign
				// does not match the pattern, so "-1" is rejected.
				try {
					long parseLong = Long.parseLong(s);
					this.val = parseLong != 0;
				} catch (NumberFormatException e) {
					LOG.error("failed to parse numerical boolean {}={}", key, s);
				}				
			} else {
				LOG.error("failed to parse boolean {}={}", key, s);
			}
		}
	}
	/**
	 * pseudo instance to parse the default's from classpath, do not save to file!!!
	 */
	private static class DummyDefaults extends UserSettings {
		/**
		 * Nothing is consumed into this instance's own keys, so they keep their built-in values.
		 * The consumeMap call on this empty field, with write-back on, copies each non-null
		 * built-in value into it.
		 */
		private final Map<String, String> allDefaults = new HashMap<>();
		private DummyDefaults() {
			super(null);
			try {
				readFromClasspath(new HashMap<>());
			} catch (IOException e) {
				e.printStackTrace();
			}
			consumeMap(allDefaults, true, false);
		}
	}
	/**
	 * Keeps a parsed DjkMode next to the stored number, so getMode does no parsing. Both set and
	 * loading from a map update the two together.
	 */
	public class DijkstraModeKey extends LongKey {
		private DjkMode mode;
		public DjkMode getMode() { return mode; }
		
		/**
		 * The LongKey constructor only stores the number, so set is called again here to derive
		 * the initial mode.
		 */
		public DijkstraModeKey(String key, long defVal) {
			super(key, defVal);
			set(defVal);
		}
		@Override
		public void set(long to) {
			mode = DjkMode.parse(to);
			super.set(to);
		}
		/** a value read from the settings file also sets the mode */
		@Override
		protected void consumeMapVal(String s) {
			// The number is parsed first. If that fails, the old number stays and the mode is
			// recomputed from it, so the number and the mode stay consistent.
			super.consumeMapVal(s);
			mode = DjkMode.parse(getLong());
		}
	}
}
