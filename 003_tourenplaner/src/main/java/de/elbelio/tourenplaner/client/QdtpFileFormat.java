/*
 * Converts tours to and from a line-oriented XML text. writeToString builds the whole document
 * with string appends and save writes it in ISO-8859-1. Loading runs through fileToCharsetString,
 * readFromString and parseDayString, which rebuild each day item by item through Day.addLandmark
 * against the maps held by TourenplanerEngine. Regions named in a file are loaded before any day
 * is parsed, so stored landmark and path IDs can be resolved. Each day's recalculation is
 * deferred, completed on its own thread, and joined before the tour's own deferred edit completes.
 * A file whose root is an item element instead loads a region and zooms the map to one landmark.
 */
package de.elbelio.tourenplaner.client;

import com.waldura.tw.DijkstraEngine;

import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.brouter.BrouterEmbedding;
import de.elbelio.tourenplaner.common.map.CustomLandmark;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.LandmarkReplacementList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.UpdatingCustomPath;
import de.elbelio.tourenplaner.common.map.UserLandmark;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Recalculator;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerType;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerTypeList;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.FormatUtils;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.common.util.XMLUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.Charsets;

/**
 * Provides methods for saving and loading Tours to and from the QDTP-XML-format.
 */
public class QdtpFileFormat {

    /** Save a tour to a file
     *
     * @param filename filename to save tour to (full path).
     * @param currentTour reference to the tour object to store.
     * @param username name of contributor to tour
     * @param version contains the creator version
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static void save(String filename, Tour currentTour, String username, String version) throws IOException {
        // The charset here must stay in step with the encoding declared in writeToString's header,
        // because fileToCharsetString rereads the file in whatever charset that header names.
        try (FileOutputStream fout = new FileOutputStream (filename);
             OutputStreamWriter out = new OutputStreamWriter (fout, Charsets.ISO_8859_1)) {
            out.write(writeToString(currentTour, username, version));
        }
        // The writer is closed whether or not writing succeeds; the file name is stored on the tour
        // only after a successful save.
        currentTour.setCurrentFileName(filename);
    }

    /** Save a QDTP tour to an XML String
     *
     * @param currentTour the Tour to save
     * @param version the Tourenplaner version
     * @return XML String representing the generated QDTP tour
     */
    static String writeToString(Tour currentTour, String username, String version) throws IOException {
        // fileToCharsetString searches for this encoding declaration on load. Changing the
        // writer's charset without changing this string would make files reload in the wrong
        // charset.
        StringBuilder sbRes = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>");
        final String lf = TourenplanerApp.LINEFEED;
        sbRes.append(lf);
        sbRes.append("<elbelio-tourenplaner-tour>");
        sbRes.append(lf);
        // The timestamp is the local time of saving. readFromString does not read the created
        // element back.
        GregorianCalendar today = (GregorianCalendar) GregorianCalendar.getInstance();
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sDate = dateformat.format(today.getTime());
        sbRes.append("<info>"); sbRes.append(lf);
        // The reader compares this number against 6 to decide whether customname elements are
        // honoured, so custom names in files written here are restored.
        sbRes.append("   <fileversion>9</fileversion>"); sbRes.append(lf);
        sbRes.append("   <created>"); sbRes.append(sDate); sbRes.append("</created>"); sbRes.append(lf);
        // A passed user name takes precedence. The tour's stored creator is used only when
        // username is null.
        sbRes.append("   <createdby>"); sbRes.append(FormatUtils.toStringAsCDATA((username != null ? username : currentTour.getCreatedBy()))); sbRes.append("</createdby>"); sbRes.append(lf);
        sbRes.append("   <daycount>"); sbRes.append(currentTour.getSize()); sbRes.append("</daycount>"); sbRes.append(lf);
        sbRes.append("   <title>"); sbRes.append(FormatUtils.toStringAsCDATA(currentTour.getTitle())); sbRes.append("</title>"); sbRes.append(lf);
        sbRes.append("   <description>"); sbRes.append(FormatUtils.toStringAsCDATA(currentTour.getDescription())); sbRes.append("</description>"); sbRes.append(lf);
        // round with factor 10 keeps one decimal place: a length of 12.34 becomes
        // Math.round(123.4)=123, divided by 10.0 gives 12.3. Climb and altitudes are rounded to
        // whole numbers instead.
        sbRes.append("   <distance>"); sbRes.append(round(currentTour.getLength(),10)); sbRes.append("</distance>"); sbRes.append(lf);
        sbRes.append("   <climb>"); sbRes.append(Math.round(currentTour.getTotalclimb())); sbRes.append("</climb>"); sbRes.append(lf);
        sbRes.append("   <minaltitude>"); sbRes.append(Math.round(currentTour.getMinAltitude())); sbRes.append("</minaltitude>"); sbRes.append(lf);
        sbRes.append("   <maxaltitude>"); sbRes.append(Math.round(currentTour.getMaxAltitude())); sbRes.append("</maxaltitude>"); sbRes.append(lf);
        sbRes.append("   <tpversion>"); sbRes.append(version); sbRes.append("</tpversion>"); sbRes.append(lf);
        sbRes.append("   <authorinfo>"); sbRes.append(FormatUtils.toStringAsCDATA(currentTour.getContributionlist().getString())); sbRes.append("</authorinfo>"); sbRes.append(lf);
        sbRes.append("   <splitsettings>"); sbRes.append(currentTour.getSplitSettings()); sbRes.append("</splitsettings>"); sbRes.append(lf);
        sbRes.append("</info>"); sbRes.append(lf);
        sbRes.append("<routing-options>"); sbRes.append(lf);
        // The accepted path state comes from the current user settings, not from the tour. On load
        // it is applied only while the days are rebuilt, then the user's value is restored.
        sbRes.append("   <accepted-pathstate>"); sbRes.append(UserSettings.getInstance().key_PATH_ACCEPTEDSTATE.get()); sbRes.append("</accepted-pathstate>"); sbRes.append(lf);
        // Written as the literal true or false. The reader compares it case-insensitively with
        // true and, when a UI is present, enables the router embedding.
        sbRes.append("   <brouter>"); sbRes.append(usesBrouter(currentTour) ? "true" : "false"); sbRes.append("</brouter>"); sbRes.append(lf);
        sbRes.append("</routing-options>"); sbRes.append(lf);
        sbRes.append("<regions>"); sbRes.append(lf);
        // A region ID the loaded maps cannot resolve produces no region element but still emits
        // the trailing line feed, so the output gets an empty line for it.
        List<String> list = currentTour.getRegionIDs();
        for (String aList : list) {
            Region region = TourenplanerEngine.getLoadedMaps().getRegionByID(aList);
            if (region != null) {
                sbRes.append("   <region>"); sbRes.append(lf);
                sbRes.append("      <country>"); sbRes.append(region.getCountry().getID()); sbRes.append("</country>"); sbRes.append(lf);
                sbRes.append("      <id>"); sbRes.append(region.getID()); sbRes.append("</id>"); sbRes.append(lf);
                sbRes.append("      <name>"); sbRes.append(FormatUtils.toStringAsCDATA(region.getName())); sbRes.append("</name>"); sbRes.append(lf);
                sbRes.append("   </region>");
            }
            sbRes.append(lf);
        }
        sbRes.append("</regions>"); sbRes.append(lf);
        sbRes.append("<days>").append(lf);
        // Each day repeats the tour-level statistics and then lists its items and forced paths. On
        // load, days are appended to the tour in document order.
        for (Day day : currentTour.getDays()) {
            List<TourItem> tourItems = day.getTourItems();
            sbRes.append("   <day>"); sbRes.append(lf);
            sbRes.append("      <index>"); sbRes.append(day.getDayInTour());	sbRes.append("</index>"); sbRes.append(lf);
            sbRes.append("      <title>"); sbRes.append(FormatUtils.toStringAsCDATA(day.getTitle())); sbRes.append("</title>"); sbRes.append(lf);
            sbRes.append("      <description>"); sbRes.append(FormatUtils.toStringAsCDATA(day.getDescription())); sbRes.append("</description>"); sbRes.append(lf);
            sbRes.append("      <distance>"); sbRes.append(round(day.getLength(),10)); sbRes.append("</distance>"); sbRes.append(lf);
            sbRes.append("      <climb>"); sbRes.append(Math.round(day.getTotalclimb())); sbRes.append("</climb>"); sbRes.append(lf);
            sbRes.append("      <minaltitude>"); sbRes.append(Math.round(day.getMinAltitude())); sbRes.append("</minaltitude>"); sbRes.append(lf);
            sbRes.append("      <maxaltitude>"); sbRes.append(Math.round(day.getMaxAltitude())); sbRes.append("</maxaltitude>"); sbRes.append(lf);
            sbRes.append("      <count>"); sbRes.append(tourItems.size()); sbRes.append("</count>"); sbRes.append(lf);
            sbRes.append("      <authorinfo>"); sbRes.append(FormatUtils.toStringAsCDATA(day.getContributionlist().getString())); sbRes.append("</authorinfo>"); sbRes.append(lf);
            sbRes.append("      <splitsettings>"); sbRes.append(day.getSplitSettings()); sbRes.append("</splitsettings>"); sbRes.append(lf);

            // Line colour and width are optional: a null colour or a non-positive width is
            // omitted, and parseDayString then leaves the day's own values untouched.
            if (day.getLinecolor() != null) {
                sbRes.append("      <linecolor>"); sbRes.append(GMDrawSettings.colorToString(day.getLinecolor())); sbRes.append("</linecolor>"); sbRes.append(lf);
            }
            if (day.getLinewidth() > 0) {
                sbRes.append("      <linewidth>"); sbRes.append(day.getLinewidth()); sbRes.append("</linewidth>"); sbRes.append(lf);
            }
            sbRes.append("      <items>"); sbRes.append(lf);
            // Item indexes are 1-based and restart for each day, e.g. the third item of any day
            // gets index 3.
            int j = 0;
            for (TourItem item : tourItems) {
                j++;
                sbRes.append("         <item>"); sbRes.append(lf);
                // Map landmarks are stored by numeric ID. Other landmarks are stored under a
                // marker string plus their coordinates, and the reader recreates them from
                // latitude, longitude and altitude.
                String sId = String.valueOf(item.getLandmark().getId());
                if (item.getLandmark() instanceof UserLandmark) {
                    // The subtype is tested inside the UserLandmark branch because a
                    // CustomLandmark is also a UserLandmark. Testing UserLandmark alone would
                    // store both kinds under the same marker.
                    if (item.getLandmark() instanceof CustomLandmark) {
                        sId = "#CUSTOM_LANDMARK#";
                    } else {
                        sId = "#USER_LANDMARK#";
                    }
                }
                // Any type other than GENERATED is written as SELECTED. The reader maps everything
                // that is not GENERATED back to SELECTABLE.
                String sType = "SELECTED";
                if (item.getType() == TourItem.TYPE.GENERATED) {
                    sType = "GENERATED";
                }
                // appendXMLTag inserts values verbatim, so free-text fields are wrapped by
                // toStringAsCDATA first, while numbers and fixed keywords are written as they are.
                appendXMLTag(sbRes, "            ", "index", String.valueOf(j));
                appendXMLTag(sbRes, "            ", "id", sId);
                appendXMLTag(sbRes, "            ", "name", FormatUtils.toStringAsCDATA(item.getLandmark().getName()));
                appendXMLTag(sbRes, "            ", "customname", FormatUtils.toStringAsCDATA(item.getCustomName()));
                appendXMLTag(sbRes, "            ", "type", sType);
                appendXMLTag(sbRes, "            ", "distance", String.valueOf(round(item.getDistance(),10)));
                // Per-item climb is formatted with zero decimals. Distance and altitude go through
                // round and keep one decimal.
                appendXMLTag(sbRes, "            ", "climb", String.format("%.0f", item.getTotalclimb()));
                appendXMLTag(sbRes, "            ", "altitude", String.valueOf(round(item.getLandmark().getAltitude(),10)));
                // Latitude is the position's Y and longitude its X. The reader builds Position3D
                // with longitude first to match.
                appendXMLTag(sbRes, "            ", "latitude", String.valueOf(item.getLandmark().getPosition().getY()));
                appendXMLTag(sbRes, "            ", "longitude", String.valueOf(item.getLandmark().getPosition().getX()));
                // The routing mode is stored as its numeric modeNum and turned back into a mode by
                // DjkMode.parse when loading. Items without this element fall back to
                // shortest-path routing.
                appendXMLTag(sbRes, "            ", "routingmode", String.valueOf(item.getRoutingMode().modeNum));

                // A delay of zero or less is not written, and on load an absent delay leaves the
                // item's default.
                if (item.getDelay() > 0) {
                    appendXMLTag(sbRes, "            ", "delay", String.valueOf(item.getDelay()));
                }

                TourItemMarkerType markerType = item.getMarkerType();
                // A marker is saved only when its type has a symbol. The position is written
                // together with the type because the reader parses the position only after the
                // type has been resolved.
                if (markerType != null && markerType.symbol != null) {
                    appendXMLTag(sbRes, "            ", "markertype", markerType.id + "");
                    appendXMLTag(sbRes, "            ", "markerposition", String.valueOf(item.getMarkerPosition()));
                }
                // showinroadbook is always written, as T or F, so the reader's flag check applies
                // to every item saved by this method.
                if (item.isShowInRoadbook()) {
                    appendXMLTag(sbRes, "            ", "showinroadbook", "T");
                } else {
                    appendXMLTag(sbRes, "            ", "showinroadbook", "F");
                }
                if (item.getRoadbookName() != null) {
                    appendXMLTag(sbRes, "            ", "roadbookname", FormatUtils.toStringAsCDATA(item.getRoadbookName()));
                }
                // GPS names are cut to their first ten characters, e.g. "Marktplatz Nord" is
                // stored as "Marktplatz".
                if (item.getGPSName() != null) {
                    String s = item.getGPSName();
                    if (s != null && s.length() > 10) {
                        s = s.substring(0, 10);
                    }
                    appendXMLTag(sbRes, "            ", "gpsname", FormatUtils.toStringAsCDATA(s));
                }
                if (item.getGPSMarkerType() != null) {
                    appendXMLTag(sbRes, "            ", "gpsmarkertype", FormatUtils.toStringAsCDATA(item.getGPSMarkerType()));
                }
                sbRes.append("         </item>"); sbRes.append(lf);
            }
            sbRes.append("      </items>"); sbRes.append(lf);
            sbRes.append("      <forcedpaths>"); sbRes.append(lf);
            // Only the IDs of forced paths are stored. On load they are looked up in the loaded
            // maps, and any that are absent are dropped without notice.
            for (Path path : day.getForcedpaths()) {
                sbRes.append("            <pathid>"); sbRes.append(path.getId()); sbRes.append("</pathid>"); sbRes.append(lf);
            }
            sbRes.append("      </forcedpaths>"); sbRes.append(lf);
            sbRes.append("   </day>"); sbRes.append(lf);
        }
        sbRes.append("</days>"); sbRes.append(lf);
        sbRes.append("</elbelio-tourenplaner-tour>");
        return sbRes.toString();
    }

    /**
     * Points from Format "[%f %f %f]"
     */
    private static final Pattern parseP3d = Pattern.compile(
            "\\[" +
            "(-?(?:\\.\\d+|\\d+(?:\\.\\d*)?))\\s+" +
            "(-?(?:\\.\\d+|\\d+(?:\\.\\d*)?))\\s+" +
            "(-?(?:\\.\\d+|\\d+(?:\\.\\d*)?))" +
            "\\]");
    /**
     * Construct a list of Position3D from at least one Position3D in string representation.
     * @param s a string containing Position3D points, embedded in square brackets.
     * @return A List of points represented by s, or null if none was found
     */
    private static Iterable<Position3D> readInlinePath(String s) {
        List<Position3D> ret = new ArrayList<>();
        Matcher matcher = parseP3d.matcher(s);
        // Every bracketed triple anywhere in s is collected in order and the text between triples
        // is skipped, e.g. "[1.5 2 -0.25] [3 4 5]" yields two points. Numbers such as ".5" or "7."
        // are accepted, but a triple written with an exponent does not match.
        while (matcher.find()) {
            final Position3D toAdd = new Position3D(
                    Double.parseDouble(matcher.group(1)),
                    Double.parseDouble(matcher.group(2)),
                    Double.parseDouble(matcher.group(3)));
            ret.add(toAdd);
        }
        // An input without any matching triple yields null rather than an empty list, and that
        // null is what parseDayString passes on to UpdatingCustomPath.
        return ret.isEmpty() ? null : ret;
    }

    /**
     * Writes one element on its own line: prefix, opening tag, raw value, closing tag and line
     * feed. Nothing is escaped, so a value containing markup must already be CDATA-wrapped. It
     * takes an Appendable, which is why it and writeToString declare IOException although
     * StringBuilder does not throw it.
     */
    private static void appendXMLTag(Appendable sbRes, String prefix, String id, String value) throws IOException {
        sbRes.append(prefix); sbRes.append("<"); sbRes.append(id); sbRes.append(">"); sbRes.append(value); sbRes.append("</"); sbRes.append(id); sbRes.append(">"); sbRes.append(TourenplanerApp.LINEFEED);
    }

    /** Load a QDTP tour into the application GUI and repaint the active map panel.
     *
     * @param filename full path of the file to load
     * @param addTo if not null, the loaded tour is added to this tour instance
     * @param tpa application main class instance
     */
    public static void loadTourIntoUi(String filename, Tour addTo, TourenplanerApp tpa) {
        // Custom landmarks and paths from any previous tour are cleared first. parseDayString
        // registers each custom landmark it recreates with the engine, so these entries would
        // otherwise accumulate across loads.
        TourenplanerEngine.getInstance().resetCustomLandmarks();
        TourenplanerEngine.getInstance().resetCustomPaths();

        Tour loaded = null;
        if (filename != null) {
            // The routing mode setting is saved before loading and restored afterwards, so nothing
            // the load does to it lasts beyond the load.
            long oldRoutingMode = UserSettings.getInstance().key_ROUTING_MODE.get();

            loaded = loadTour(filename, addTo, tpa);

             UserSettings.getInstance().key_ROUTING_MODE.set(oldRoutingMode);
        }

        // A null filename, or a failed load (loadTour returns null after printing the exception),
        // still leaves the UI with a fresh empty tour.
        if (loaded == null) {
            loaded = Tour.createEmpty(tpa);
        }

        // When merging into an existing tour, the previously current day loses its current item
        // before the tour is installed as the active one.
        if (addTo != null) {
            Day previcouscurrent = addTo.getCurrentday();
            if (previcouscurrent != null) {
                previcouscurrent.setCur(null);
            }
        }
        tpa.setCurrentTour(loaded);
        IMapPanelInterface panel = tpa.getActiveMapPanel();
        // Printing is re-enabled on the main map panel, and the active panel, if there is one, is
        // repainted to show the loaded tour.
        tpa.getMappanel().setDisablePrint(false);

        if (panel != null) {
            panel.repaintMap();
        }
    }

    /** Load a QDTP tour into an GUI-independent data structure.
     *
     * @param filename full path of the file to load
     * @param addTo if not null, the loaded tour is added to this tour instance
     * @param tpa application main class instance. null for headless purposes
     * @return loaded tour object
     */
    public static Tour loadTour(String filename, Tour addTo, TourenplanerApp tpa) {
        // Stored landmark IDs are passed through this replacement list before parseDayString looks
        // them up in the loaded maps.
        LandmarkReplacementList landmarkreplacements = TourenplanerEngine.getInstance().getLandmarkreplacements();

        try {
            // Reading starts in ISO-8859-1, the charset save writes, and fileToCharsetString
            // switches if the XML header declares another one. Any exception from reading or
            // parsing is printed and turned into a null result.
            String sXML = fileToCharsetString(filename, Charsets.ISO_8859_1);
            return readFromString(addTo, tpa, sXML, filename, landmarkreplacements, UserSettings.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the whole file line by line into one string and normalises line ends to
     * TourenplanerApp.LINEFEED. Only the ISO-8859-1 pass looks for an encoding declaration, and
     * only while fewer than 500 characters have been collected, so a declaration further into the
     * file is ignored.
     */
    private static String fileToCharsetString(String filename, Charset charset) throws IOException {
        StringBuilder sbRes = new StringBuilder();

        try (BufferedReader bufReader = new BufferedReader (new InputStreamReader(new FileInputStream(filename), charset))) {
        // Starting as true for any charset other than ISO-8859-1 stops the recursive call below
        // from inspecting the header again, so a file is reread at most once.
        boolean metCharsetDeclaration = charset != Charsets.ISO_8859_1;
        // Matches whitespace, encoding=, a single or double quote, then one or more characters up
        // to the same quote. Group 2 holds the name, e.g. encoding="UTF-8" gives UTF-8.
        Matcher findCharset = Pattern.compile("\\sencoding=(['\"])((?:(?!\\1).)+)\\1").matcher("");
        String sLine;
        while ((sLine = bufReader.readLine()) != null) {
            // The flag is set at the first match, whether or not the named charset turns out to be
            // usable, so later lines are not searched.
            if (!metCharsetDeclaration && sbRes.length() < 500 && findCharset.reset(sLine).find()) {
                metCharsetDeclaration = true;
                String charsetName = findCharset.group(2);
                try {
                    Charset declaredCharset = Charset.forName(charsetName);
                    // If the declared charset equals the current one, reading continues and keeps
                    // the text already collected.
                    if (!declaredCharset.equals(charset)) {
                        // The whole file is read again from the start in the declared charset and
                        // that result replaces everything read so far; the reader opened here is
                        // closed on return.
                        return fileToCharsetString(filename, declaredCharset);
                    }
                } catch (UnsupportedCharsetException unsupportedCharsetException) {
                    // A charset name the runtime does not support is reported, and reading
                    // continues in the current charset.
                    System.err.println("Unknown charset " + charsetName + " declared in " + filename +
                            " continuing with default " + charset);
                }
            }
            sbRes.append (sLine);
            sbRes.append(TourenplanerApp.LINEFEED);
        }
        }
        return sbRes.toString();
    }

    /**
     * Read and initialize an XML string, if it is a QDTP tour.
     *
     * @param addTo if not null, the loaded tour is added to this tour instance
     * @param tpa application main class instance. null for headless purposes
     * @param sXML String to parse (QDTP XML)
     * @param filename Used as Filename of loaded tour
     * @param landmarkreplacements Landmark replacements to use, map from old landmark to new landmark
     * @param userSettings Current user settings
     * @return Tour instance, loaded from String representation /sXML/
     */
    static Tour readFromString(Tour addTo, TourenplanerApp tpa, String sXML, String filename, LandmarkReplacementList landmarkreplacements, UserSettings userSettings) throws Exception {
        // User and custom landmarks created during this load are collected here and shared by all
        // days, so a point used on several days resolves to one landmark object.
        List<Landmark> userlandmarks = new ArrayList<>();

        // The first tag selects the format: a full tour, a single item reference, or anything
        // else, which yields null.
        String tag = XMLUtils.getFirstTag(sXML, 0);
        TourenplanerEngine engine = TourenplanerEngine.getInstance();
        List<Thread> dayCalcers=new ArrayList<>();
        if (tag.equals("elbelio-tourenplaner-tour")) {
            Tour currentTour = addTo != null ? addTo : new Tour();
            // Recalculation of the tour is deferred until edit.done() at the end, after every day
            // has been rebuilt and its own deferred edit has finished.
            Recalculator<Tour>.Edit edit=currentTour.recalc.later();

            // When merging into addTo, its file name, title, creator, description and split
            // settings are kept. Only a new tour takes these from the file.
            if (addTo == null) {
                currentTour.setCurrentFileName(filename);
            }
            String content = XMLUtils.getContent(sXML, tag);
            String info = XMLUtils.getContent(content, "info");
            String regions = XMLUtils.getContent(content, "regions");
            String days = XMLUtils.getContent(content, "days");
            String routingOptions = XMLUtils.getContent(content, "routing-options");
            Map<String,String> hsInfo = XMLUtils.getElementsAsHashmap(info);
            Map<String,String> hsRoutingOptions = XMLUtils.getElementsAsHashmap(routingOptions);
            List<String> regionlist = XMLUtils.getElementsAsList(regions, "region");
            List<String> daylist = XMLUtils.getElementsAsList(days, "day");
            // When fileversion is absent or rejected by OtherUtils.isValid, the version stays 0,
            // which disables customname reading in parseDayString because that needs 6 or higher.
            int fileversion = 0;
            String sFileversion = hsInfo.get("fileversion");
            if (OtherUtils.isValid(sFileversion)) {
                fileversion = Integer.parseInt(sFileversion);
            }
            // Regions are loaded before days so that landmark and path IDs in the day data can be
            // found in the loaded maps. Entries lacking an id or a country are skipped. Without a
            // UI the engine loads the region directly; otherwise the application does.
            for (String sRegion : regionlist) {
                Map<String,String> hsRegion = XMLUtils.getElementsAsHashmap(sRegion);
                String ID = hsRegion.get("id");
                String country = hsRegion.get("country");
                if ((ID != null) && (country != null)) {
                    if (tpa == null) {
                        engine.loadRegion(country, Long.parseLong(ID), null);
                    } else {
                        tpa.loadRegion(country, Long.parseLong(ID), true);
                    }
                }
            }
            // The file's accepted path state applies only while days are parsed here, and the
            // finally block restores the user's value even if parsing throws.
            long oldPathState = userSettings.key_PATH_ACCEPTEDSTATE.get();
            try {
            String param = hsRoutingOptions.get("accepted-pathstate");
            if (OtherUtils.isValid(param)) {
                userSettings.key_PATH_ACCEPTEDSTATE.set(Long.parseLong(param));
            }
            param = hsRoutingOptions.get("brouter");
            if (OtherUtils.isValid(param)) {
                // The router embedding is switched on only when a UI exists; headless loads ignore
                // the flag.
                if ("true".equals(param.toLowerCase()) && tpa != null) {
                    tpa.onInsertBrouter(null, "enable", null);
                }
            }
            if (addTo == null) {
                currentTour.setTitle(FormatUtils.toStringFromCDATA(hsInfo.get("title")));
                currentTour.setCreatedBy(FormatUtils.toStringFromCDATA(hsInfo.get("createdby")));
                currentTour.setDescription(FormatUtils.toStringFromCDATA(hsInfo.get("description")));
                String splitsettings = hsInfo.get("splitsettings");
                if (splitsettings != null) {
                    currentTour.setSplitSettings(splitsettings);
                }
            }
            // Days are appended in document order. parseDayString inserts all items while the
            // day's recalculation is deferred, and a thread named after the day title then
            // completes that edit, so days are recalculated concurrently.
            for (String sDay : daylist) {
                Day thisday = new Day(currentTour, tpa);
                currentTour.addDay(thisday);
                Recalculator<Day>.Edit newDayEdit=parseDayString(landmarkreplacements, userlandmarks, engine, fileversion, sDay, thisday);
                Thread t=new Thread(newDayEdit::done,thisday.getTitle());
                t.start();
                dayCalcers.add(t);
            }

            } finally {
            userSettings.key_PATH_ACCEPTEDSTATE.set(oldPathState);
            }
            // Waits for pending router work and for every day thread before closing the tour's
            // edit, so the tour-level recalculation sees finished days. An InterruptedException
            // from join reaches loadTour's catch.
            BrouterEmbedding.defaultInstance().waitForAll();
            for (Thread t:dayCalcers){
                t.join();
            }
            edit.done();
            // A freshly loaded tour starts out unmodified; a merge leaves addTo's flag untouched
            // here.
            if (addTo == null) {
                currentTour.setModified(false);
            }
            return currentTour;
        } else if (tag.equals("elbelio-tourenplaner-item")) {
            String content = XMLUtils.getContent(sXML, tag);
            String item = XMLUtils.getContent(content, "item");
            Map<String,String> hsItem = XMLUtils.getElementsAsHashmap(item);
            String sRegion = hsItem.get("region");
            String sID = hsItem.get("id");
            if ((sRegion != null) && (sRegion.length() > 0)) {
                if (tpa != null) {
                    // With a region ID but no UI, no region is loaded here, so the landmark lookup
                    // below relies on maps that are already loaded.
                    tpa.loadRegion("", Long.parseLong(sRegion), true);
                }
            } else {
                String latitude = hsItem.get("latitude");
                String longitude = hsItem.get("longitude");
                // Position3D takes x first, so longitude comes before latitude.
                Position3D pos = new Position3D (Double.parseDouble(longitude), Double.parseDouble(latitude));
                Region region = engine.guessRegionFromPosition(pos);
                if (region == null) {
                    return tpa != null ? tpa.getCurrentTour() : null;
                } else {
                    if (tpa != null) {
                        tpa.loadRegion("", region.getID(), true);
                    } else {
                        engine.loadRegion("", region.getID(), null);
                    }
                }
            }
            // A landmark that is found is shown by zooming the active panel. Headless calls use
            // the panel of the application instance instead.
            Landmark mark = TourenplanerEngine.getLoadedMaps().getLandmarkByID(Long.parseLong(sID));
            if (mark != null) {
                IMapPanelInterface panel;
                if (tpa != null) {
                    panel = tpa.getActiveMapPanel();
                } else {
                    panel = TourenplanerApp.getApplicationInstance().getActiveMapPanel();
                }
                if (panel != null) {
                    panel.zoomToItem(mark);
                }
            }
            return tpa != null ? tpa.getCurrentTour() : null;
        } else {
            return null;
        }
    }

    /**
     * Fills one day from its XML: day attributes, then forced paths, then each item in order
     * through Day.addLandmark. It returns the day's deferred recalculation edit unfinished, and
     * the caller must call done() on it, which readFromString does on a separate thread.
     */
    private static Recalculator<Day>.Edit parseDayString(LandmarkReplacementList landmarkreplacements, List<Landmark> userlandmarks, TourenplanerEngine engine, int fileversion, String sDay, Day thisday) {
        List<TourItem> tourItems = thisday.getTourItems();

        Recalculator<Day>.Edit newDayEdit=thisday.recalc.later();
        Map<String,String> hsDay = XMLUtils.getElementsAsHashmap(sDay);
        thisday.setTitle(FormatUtils.toStringFromCDATA(hsDay.get("title")));
        thisday.setDescription(FormatUtils.toStringFromCDATA(hsDay.get("description")));
        String splitsettings = hsDay.get("splitsettings");
        if (splitsettings != null) {
            thisday.setSplitSettings(splitsettings);
        }
        // Forced path IDs not found in the loaded maps are dropped. Found paths go both onto the
        // day and into a local list, which is used below to attach a path to matching pairs of
        // items.
        String forcedpaths = hsDay.get("forcedpaths");
        List<String> forcedpathids = XMLUtils.getElementsAsList(forcedpaths, "pathid");
        List<Path> forcedpathlist = new ArrayList<>();
        if (forcedpaths != null) {
            for (String forcedId : forcedpathids) {
                final Path path = TourenplanerEngine.getLoadedMaps().getPathByID(Long.parseLong(forcedId));
                if (path != null) {
                    forcedpathlist.add(path);
                    thisday.getForcedpaths().add(path);
                }
            }
        }
        String color = hsDay.get("linecolor");
        if (color != null) {
            thisday.setLinecolor(GMDrawSettings.colorFromString(color,null));
        }
        String linewidth = hsDay.get("linewidth");
        if (linewidth != null) {
            thisday.setLinewidth(Float.parseFloat(linewidth));
        }
        String index = hsDay.get("index");
        String items = hsDay.get("items");
        List<String> wegpunkte = XMLUtils.getElementsAsList(items, "item");
        // lastmark holds the previously resolved landmark. An item skipped for a missing landmark
        // does not update it, so the forced-path check pairs each item with the last one actually
        // found.
        Landmark lastmark = null;
        for (int j = 0; j < wegpunkte.size(); j++) {
            String wp = wegpunkte.get(j);
            Map<String,String> hsWegpunkt = XMLUtils.getElementsAsHashmap(wp);
            String wpindex = hsWegpunkt.get("index");
            String sWegpunktID = hsWegpunkt.get("id");
            String name = hsWegpunkt.get("name");
            String wegpunkttyp = hsWegpunkt.get("type");
            String markertype = hsWegpunkt.get("markertype");
            String markerposition = hsWegpunkt.get("markerposition");
            String delay = hsWegpunkt.get("delay");
            String routingMode = hsWegpunkt.get("routingmode");
            String customname = null;

            String roadbookname = hsWegpunkt.get("roadbookname");
            if (roadbookname != null) {
                roadbookname = FormatUtils.toStringFromCDATA(roadbookname);
            }
            String gpsname = hsWegpunkt.get("gpsname");
            if (gpsname != null) {
                gpsname = FormatUtils.toStringFromCDATA(gpsname);
            }
            String gpsmarkertype = hsWegpunkt.get("gpsmarkertype");
            if (gpsmarkertype != null) {
                gpsmarkertype = FormatUtils.toStringFromCDATA(gpsmarkertype);
            }

            String showinroadbook = hsWegpunkt.get("showinroadbook");
            // Custom names are honoured only from file version 6 on, and an empty name counts as
            // no name.
            if (fileversion >= 6) {
                customname = hsWegpunkt.get("customname");
                customname = FormatUtils.toStringFromCDATA(customname);
                if (customname != null && customname.length() == 0) {
                    customname = null;
                }
            }
            Landmark mark;
            Path forcedpath=null;
            // Marker IDs recreate a landmark from the stored coordinates. Altitude falls back to
            // 0.0 when missing or unparsable, while a missing latitude or longitude throws and
            // aborts the whole load.
            if (sWegpunktID.equals("#USER_LANDMARK#") || sWegpunktID.equals("#CUSTOM_LANDMARK#")) {
                mark = null;
                double latitude = Double.parseDouble(hsWegpunkt.get("latitude"));
                double longitude = Double.parseDouble(hsWegpunkt.get("longitude"));
                double altitude = 0.0d;
                String altitudeString = hsWegpunkt.get("altitude");
                try {
                    altitude = Double.parseDouble(altitudeString);
                } catch (Exception e) {
                    System.err.println("failed to parse altitude '" + altitudeString + "'");
                }
                UserLandmark newuserlandmark;
                if (sWegpunktID.equals("#USER_LANDMARK#")) {
                newuserlandmark = new UserLandmark (longitude, latitude, altitude);
                } else {
                // Custom landmarks are additionally registered in the engine's custom landmark
                // collection.
                newuserlandmark = new CustomLandmark (longitude, latitude, altitude);
                    engine.getCustomLandmarks().add(newuserlandmark);
                }
                // Any earlier landmark of this load closer than 0.000001 by getRealDistance is
                // used instead of the new one, and if several qualify the last in the list wins.
                // Only a landmark with no match is added to the shared list.
                for (Landmark userlandmark : userlandmarks) {
                    UserLandmark candidate = ((UserLandmark) userlandmark);
                    double dist = CoordinateUtils.getRealDistance(candidate.getPosition(), newuserlandmark.getPosition());
                    if (dist < 0.000001) {
                        mark = candidate;
                    }
                }
                if (mark == null) {
                    mark = newuserlandmark;
                    userlandmarks.add(mark);
                }
            } else {
                // Map landmark IDs go through the replacement list first. A landmark that still
                // cannot be found is reported and its item skipped.
                long wegpunktid = Long.parseLong(sWegpunktID);
                if (landmarkreplacements != null) {
                    wegpunktid =  landmarkreplacements.getReplacement(wegpunktid);
                }
                mark = TourenplanerEngine.getLoadedMaps().getLandmarkByID (wegpunktid);
                if (mark == null) {
                    System.out.println("Cannot find landmark: " + wegpunktid);
                    continue;
                }
                // From the second item on, the forced path used is the last one in the list that
                // connects this landmark with the previous one.
                if (forcedpaths != null && j > 0) {
                    for (Path path:forcedpathlist) {
                        if (path.connects(mark,lastmark)) {
                            forcedpath=path;
                        }
                    }
                }
            }
            // Without a routingmode element, the item is routed with MODE_SHORTEST.
            DijkstraEngine.DjkMode dijkstraMode = DijkstraEngine.MODE_SHORTEST;
            if (routingMode != null) {
                dijkstraMode = DijkstraEngine.DjkMode.parse(routingMode);
            }
            // An inline pathto element replaces any forced path with a custom path. The path runs
            // from the day's last item landmark (null while the day is empty) to this one, through
            // the points parsed by readInlinePath.
            String pathto = hsWegpunkt.get("pathto");
            if (pathto != null) {
                Iterable<Position3D> position3DS = readInlinePath(pathto);
                forcedpath = new UpdatingCustomPath(tourItems.size()<1 ? null : tourItems.get(tourItems.size()-1).getLandmark(), mark, null, position3DS);
            }
            // GENERATED is kept only for items strictly between the first and last position in the
            // list, e.g. with three items only j=1 may become GENERATED.
            TourItem.TYPE type=TourItem.TYPE.SELECTABLE;
            if ("GENERATED".equals(wegpunkttyp) && j > 0 && j<wegpunkte.size()-1) {
                type= TourItem.TYPE.GENERATED;
            }
            // addLandmark may report a status instead of an item; in that case no item settings
            // are applied, but lastmark still advances.
            StatusOrTourItem addedItem = thisday.addLandmark(mark, TourenplanerEngine.getLoadedMaps(), UiState.Insertmode.INSERT_AFTER, forcedpath, type, dijkstraMode);
            if (addedItem.asTourItem() != null) {
                TourItem item = addedItem.asTourItem();

                if (item != null) {
                    if (markertype != null) {
                        if (markertype.length() > 0) {
                            // The marker type is looked up by its stored ID string. markerposition
                            // is parsed only when the type resolves, and a missing position then
                            // throws.
                            TourItemMarkerType marker = TourItemMarkerTypeList.getTourItemMarkerType(markertype);
                            if (marker != null) {
                                item.setMarkerType(marker);
                                item.setMarkerPosition(Integer.parseInt(markerposition));
                            }
                        }
                    }
                    if (customname != null) {
                        item.setCustomName(customname);
                    }
                    if (roadbookname != null) {
                        item.setRoadbookName(roadbookname);
                    }
                    if (gpsname != null) {
                        item.setGPSName(gpsname);
                    }
                    if (gpsmarkertype != null) {
                        item.setGPSMarkerType(gpsmarkertype);
                    }

                    // Only an exact T or F changes the roadbook flag; any other value leaves the
                    // item's default.
                    if (showinroadbook != null) {
                        if ("T".equals(showinroadbook)) {
                            item.setShowInRoadbook(true);
                        }
                        if ("F".equals(showinroadbook)) {
                            item.setShowInRoadbook(false);
                        }
                    }

                    if (delay != null) {
                        item.setDelay(Long.parseLong(delay));
                    }
                    // The added item becomes the day's current one before the next waypoint is
                    // inserted with INSERT_AFTER.
                    thisday.setCur(item);
                }
            }
            lastmark = mark;
        }
        return newDayEdit;
    }

    /**
     * Returns true at the first day that holds an item whose landmark type is 7, and false
     * otherwise. writeToString stores the result as the brouter routing option.
     */
    private static boolean usesBrouter(Tour tour) {
        for (Day day : tour.getDays()) {
            final List<TourItem> items = day.getTourItems();
            final long countBrouter = items.stream().filter((TourItem item) -> item.getLandmark().getType() == 7).count();
            if (countBrouter > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Multiplies, rounds to the nearest long, then divides. For factor 10 one decimal is kept:
     * round(3.14, 10) computes Math.round(31.4)=31 and returns 3.1.
     */
    private static double round(double value, int factor) {
        return Math.round(value*factor)/(double) factor;
    }
}
