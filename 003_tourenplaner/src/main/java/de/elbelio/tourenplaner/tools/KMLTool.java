/*
 * Converts between KML files and the planner's map data in both directions. On import, readKMLFile
 * parses the file named by kmlfile with JDOM. processChildren walks the element tree depth-first
 * and hands each Placemark to evaluatePlacemark, which collects points into listOrte and line
 * strings (merged MultiGeometry sections included) into listWege. importPathCoordinates then
 * writes the points of every path named QUAELDICHID=<ID> back to the Wege table through the
 * connection con. On export, each writing overload that opens a file creates a UTF-8 writer, calls
 * writeHeader to emit the document element and its styles, adds Placemarks through writePath or
 * writeTourItem, and ends with writeFooter; the styleUrl values in those Placemarks refer to ids
 * defined in that header.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.dataimport.gps.GPXTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * the KMLTool is normally only of interest for developers.
 * It writes KML files and imports path coordinates from a KML file into the database.
 */
public class KMLTool extends TourenplanerTool {

    /**
     * Path of the KML file to read; set by a -kmlfile: argument in evaluateArgs or by
     * importPathCoordinates, and checked by readKMLFile before parsing.
     */
    private String kmlfile = null;
    /**
     * Lowercased text after a -mode: argument, for example findpaths for -MODE:FindPaths.
     */
    private String mode = null;
    private final String MODE_FINDPATHS = "findpaths";

    /**
     * Both lists are filled only by readKMLFile and its helpers. listWege is cleared before each import.
     */
    private final List<Ort> listOrte = new ArrayList<>();
    private final List<Path> listWege = new ArrayList<>();

    private final boolean bDebug = false;

    /**
     * Ten KML line color strings for the per-day path styles; writeHeader gives day i the entry at
     * i modulo 10, so days 0 and 10 share a color.
     */
    private static final String[] daypathColor = {"ffffaa55", "ff00ffff", "ff7fff00", "ff00aaff", "ffff55ff", "ff00aa00", "ff0000ff",
            "ffffffaa", "ff00aaaa", "ff7f55aa"};

    public KMLTool() {
        super("kmltool");
    }

    /**
     * Debugging entry point: prints the 1m accuracy for latitudes from 35 to 60
     *
     * @param args
     */
    public static void main(String[] args) {
        // The tool is initialised with the command-line arguments, then get1mAccuracy is printed
        // for each whole latitude from 35 to 60 inclusive, 26 lines in all.
        KMLTool instance = new KMLTool();
        try {
            instance.init(args);
            for (double lat = 35; lat <= 60; lat++) {
                System.out.println("" + lat + ": " + CoordinateUtils.get1mAccuracy(lat));
            }
        } catch (Exception e) {
            e.printStackTrace();

            // Any failure during init or printing is logged by its message and the tool is shut
            // down through exit; a second failure there is only printed.
            try {
                log(e.getMessage());
                instance.exit();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

    }

    /**
     * reads the given KML file and updates the coordinates of all paths named QUAELDICHID=&lt;ID&gt; in the database
     *
     * @param file
     * @return imported paths
     */
    public List<Path> importPathCoordinates(String file) {

        // Collects only the paths whose database row was updated, in file order; on an exception
        // it holds those updated before it.
        List<Path> imported = new ArrayList<Path>();

        // readKMLFile takes the file name from this field, so it must be set before reading.
        this.kmlfile = file;
        PreparedStatement pstmt = null;
        try {
            // readKMLFile appends to listWege, so the list is cleared first and this loop only
            // updates paths read from this file.
            listWege.clear();
            readKMLFile();
            // One prepared statement is reused for every matching path; all four parameters are
            // overwritten on each iteration before executeUpdate.
            pstmt = con.prepareStatement(
                    "UPDATE Wege SET Stuetzpunkte = ?, StuetzpunkteReduziert = ?, LaengeGeschaetzt = ? WHERE ID = ?");
            for (Path path : listWege) {
                // der Name enthält nach "QUAELDICHID=" die Wege-ID
                String name = path.getName();
                // Paths without a name or without the prefix, for example those written with
                // bCodeID false, are read but not stored.
                if (name != null && name.startsWith("QUAELDICHID=")) {
                    // For the name QUAELDICHID=42 the row with ID 42 is updated; with nothing
                    // after the prefix an empty string is bound.
                    String ID = name.substring("QUAELDICHID=".length());
                    double len = Path.estimateLength(path);
                    pstmt.setString(1, path.getPointsAsKoordinatenString());
                    // Stores the reduced point string that Path produces for the arguments 0 and
                    // 2.0 next to the full point list.
                    pstmt.setString(2, path.getReducedPathAsString(0, 2.0));
                    // The length is stored as text with a decimal comma: 12.5 becomes 12,5.
                    // replaceAll takes a regex, so the dot is escaped.
                    pstmt.setString(3, String.valueOf(len).replaceAll("\\.", ","));
                    pstmt.setString(4, ID);
                    pstmt.executeUpdate();
                    imported.add(path);
                }
            }
        } catch (Exception e) {
            // Any failure, from a missing file through a parse error to an SQL error, is printed
            // and ends the loop; the paths updated so far are still returned.
            e.printStackTrace();
        } finally {
            // The statement stays null if reading failed before it was prepared, so it is only
            // closed when it exists.
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return imported;
    }

    /* (non-Javadoc)
     * @see de.elbelio.tourenplaner.tools.TourenplanerTool#evaluateArgs(java.lang.String[])
     */
    @Override
    protected void evaluateArgs(String args[]) throws Exception {
        // A null array is ignored without logging, and the fields keep their current values.
        if (args == null) {
            return;
        }
        log("Programmargumente:");
        for (int i = 0; i < args.length; i++) {
            // Option prefixes are matched case-insensitively; a later argument of the same kind
            // overwrites an earlier one, and unrecognised arguments are only logged.
            if (args[i].toLowerCase().startsWith("-mode:")) {
                // The mode value is lowercased as a whole, so -Mode:FindPaths yields findpaths.
                mode = args[i].toLowerCase().substring("-mode:".length());
            } else if (args[i].toLowerCase().startsWith("-kmlfile:")) {
                // The file path keeps its original case, since only the prefix is compared in
                // lowercase: -KMLFILE:Data/Route.kml yields Data/Route.kml.
                kmlfile = args[i].substring("-kmlfile:".length());
            }
            // Every argument is logged with its index, whether recognised or not.
            log("arg[" + i + "]=" + args[i], 1);
        }
        logParagraph();
    }

    /**
     * Parses kmlfile with JDOM and passes the root element to processChildren, so listOrte and
     * listWege grow by what the file contains; neither list is cleared here.
     */
    private void readKMLFile() throws Exception {

        // Without a file name the whole process ends with status -1 instead of throwing, so
        // callers get no exception to catch.
        if (kmlfile == null) {
            log("Keine KML-Datei angegeben");
            System.exit(-1);
        }

        log("Einlesen von: " + kmlfile);

        //input
        try (InputStream in = new FileInputStream(kmlfile)) {
            // The input stream is closed by try-with-resources whether parsing succeeds or throws.
            SAXBuilder parser = new SAXBuilder();
            // External general and parameter entities are switched off, so entity declarations in
            // the file are not resolved against other files or URLs.
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = parser.build(in);
            Element root = doc.getRootElement();
            // The root itself is never treated as a Placemark; only its descendants are checked.
            processChildren(root, 0);
        }

    }

    /**
     * Rekursiver Algorithmus zum Einlesen aller Placemark-Elemente der KML-Datei
     *
     * @param current: aktuelles zu durchsuchendes Element
     * @param level:   aktuelle Vertiefung im baum
     * @throws Exception
     */
    public void processChildren(Element current, int level) throws Exception {

        // Depth-first walk over direct children: a Placemark is handed to evaluatePlacemark and
        // not descended into, and any other element is searched recursively one level deeper.
        // Elements are matched by local name, so namespace prefixes make no difference.
        List<Element> children = current.getChildren();
        for (Element child : children) {

            if ("Placemark".equals(child.getName())) {
                evaluatePlacemark(child);
            } else {
                processChildren(child, level + 1);
            }
        }
    }

    /**
     * Reads name and geometry from the direct children of one Placemark. A Point makes an Ort, a
     * LineString makes a Path, and a MultiGeometry is merged into an extra Path on the spot; if
     * several Points or LineStrings appear, the last one's coordinates are used.
     */
    private void evaluatePlacemark(Element element) throws Exception {

        List<Element> children = element.getChildren();
        Iterator<Element> iterator = children.iterator();

        // Name and coordinates start empty so that a Placemark lacking them still reaches the
        // checks below.
        String name = "";
        String coordinates = "";
        boolean isPoint = false;
        boolean isPath = false;
        while (iterator.hasNext()) {
            Element child = iterator.next();

            if ("name".equals(child.getName())) {
                name = FileDataSource.getInhalt(child);
            }

            if ("Point".equals(child.getName())) {
                isPoint = true;
                coordinates = getInhaltFromChild(child, "coordinates");
            }

            if ("LineString".equals(child.getName())) {
                isPath = true;
                coordinates = getInhaltFromChild(child, "coordinates");
            }

            // The merged MultiGeometry path is added to listWege without the Placemark name; if
            // the Placemark has no Point or LineString as well, it is also logged as unknown
            // below.
            if ("MultiGeometry".equals(child.getName())) {
                evaluateMultiGeometry(child);
            }
        }

        // Point takes precedence over LineString when both appear.
        if (isPoint) {
            // Consecutive semicolons get a space between them: a;;b becomes a; ;b.
            name = name.replaceAll(";;", "; ;");
            // Turns an "&apos;" still left as literal text after parsing into an apostrophe.
            name = name.replaceAll("&apos;", "'");
            // KML coordinates are longitude,latitude[,altitude]; the first two tokens become x and
            // y, the altitude is dropped and the Ort gets 0.0. For 13.4,52.5,40 this gives x=13.4
            // and y=52.5. Fewer than two tokens, or no coordinates element, makes this throw and
            // ends the whole read.
            StringTokenizer tok = new StringTokenizer(coordinates, ",");
            double x = Double.valueOf(tok.nextToken());
            double y = Double.valueOf(tok.nextToken());
            Ort ort = new Ort(x, y, 0.0);
            ort.setName(name);
            listOrte.add(ort);
        } else if (isPath) {
            Path path = new Path();
            // The coordinate text is handed to Path unparsed, so its format rules are those of
            // setKoordinaten.
            path.setKoordinaten(coordinates);
            path.setName(name);
            listWege.add(path);
        } else {
            // Placemarks with neither Point nor LineString add nothing to either list.
            log("Found unknown: " + name);
        }
    }

    /**
     * Joins every direct LineString child of a MultiGeometry, in document order, into a single
     * unnamed Path appended to listWege; other geometry children such as Points are ignored.
     */
    private void evaluateMultiGeometry(Element element) {

        List<Element> children = element.getChildren();
        Iterator<Element> iterator = children.iterator();

        List<Path> listSections = new ArrayList<Path>();
        while (iterator.hasNext()) {
            Element child = iterator.next();

            if ("LineString".equals(child.getName())) {
                String coordinates = getInhaltFromChild(child, "coordinates");
                Path path = new Path();
                path.setKoordinaten(coordinates);
                listSections.add(path);
            }
        }

        // A MultiGeometry without any LineString adds no path.
        if (listSections.size() > 0) {
            Path path = new Path();
            List<Position3D> pathpoints = path.getPoints();
            // Abschnitte zu einem Weg zusammenfügen, doppelte Punkte überspringen:
            Position3D lastpos = null;
            for (Path section : listSections) {
                List<Position3D> points = section.getPoints();
                for (Position3D pos : points) {
                    // A point is dropped when its distance to the last kept point is below 0.001,
                    // so a section starting where the previous one ended adds its first point only
                    // once: sections A-B and B-C give A, B, C. Because the comparison is with the
                    // last kept point, a run of near-identical points collapses to its first.
                    if ((lastpos == null) || !(CoordinateUtils.getRealDistance(pos, lastpos) < 0.001)) {
                        pathpoints.add(pos);
                        lastpos = pos;
                    }
                }
            }
            listWege.add(path);
        }
    }

    /**
     * Returns the text content of the first direct child with exactly this name, or null when
     * there is none; deeper descendants are not searched.
     */
    private String getInhaltFromChild(Element element, String name) {
        List<Element> children = element.getChildren();
        for (Element child : children) {
            if (child.getName().equals(name)) {
                return FileDataSource.getInhalt(child);
            }
        }
        return null;
    }

    /**
     * writes a single landmark as KML-Point-file
     *
     * @param item
     * @param file
     * @throws Exception
     */
    public static void writeLandmarkKML(Landmark item, File file) throws Exception {
        // Delegates with a null title, so the Placemark is named by getNameOrID.
        writeLandmarkKML(item, file, null);
    }

    /**
     * writes a single landmark as KML-Point-file
     *
     * @param item
     * @param file
     * @param title
     * @throws Exception
     */
    public static void writeLandmarkKML(Landmark item, File file, String title) throws Exception {

        // The writer is closed in finally, so the file handle is released even if writing fails
        // part way.
        OutputStreamWriter fKMLOut = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        try {
        // The document name is always the landmark's name or ID, and the title only replaces the
        // Placemark name below. A null extent leaves out the document-level LookAt; the
        // Placemark's own LookAt below centres on the point.
        writeHeader(fKMLOut, item.getNameOrID(), null);

        fKMLOut.write("<Placemark>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("   <name>");
        if (title != null) {
            fKMLOut.write(title);
        } else {
            fKMLOut.write(item.getNameOrID());
        }
        fKMLOut.write("</name>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("<visibility>1</visibility>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("   <description>");
        Position3D pos = item.getPosition();
        fKMLOut.write("   </description>");
        fKMLOut.write("   <LookAt>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("      <longitude>" + String.valueOf(pos.getX()) + "</longitude>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("      <latitude>" + String.valueOf(pos.getY()) + "</latitude> ");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("      <altitude>0</altitude>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        // View distance of 5000 for a single landmark, against 1000 in writeTourItem.
        fKMLOut.write("      <range>5000.0</range>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("      <tilt>0</tilt>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("      <heading>0.0</heading>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("      <gx:altitudeMode>relativeToSeaFloor</gx:altitudeMode>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("   </LookAt>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("   <Point>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        // Only longitude and latitude are written; the point has no altitude value.
        fKMLOut.write(
                "      <coordinates>" + String.valueOf(pos.getX()) + "," + String.valueOf(pos.getY()) + "</coordinates>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("   </Point>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        // style_ort is one of the fixed styles that writeHeader defines.
        fKMLOut.write("   <styleUrl>#style_ort</styleUrl>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("</Placemark>");
        fKMLOut.write(TourenplanerApp.LINEFEED);

        writeFooter(fKMLOut);
        } finally {
            fKMLOut.close();
        }
    }

    /**
     * writes a list of paths as KML linestring-file
     *
     * @param list
     * @param file
     * @param title
     * @throws Exception
     */
    public static void writePathlistKML(List<Path> list, File file, String title) throws Exception {

        // Paths are named by ID with the QUAELDICHID= prefix (bCodeID true, no title), the form
        // that importPathCoordinates reads back.
        try (OutputStreamWriter fKMLOut = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {

            Extent ext = null;
            // Only the first path's extent positions the document view; an empty list leaves it
            // out and yields a document with styles but no Placemarks.
            if (list.size() > 0) {
                ext = list.get(0).getExtent();
            }
            writeHeader(fKMLOut, title, ext);

            for (Path path : list) {
                writePath(path, fKMLOut, true, null, true);
            }
            writeFooter(fKMLOut);
        }
    }

    /**
     * writes a single path as KML linestring-file
     *
     * @param path
     * @param file
     * @param title
     * @throws Exception
     */
    public static void writePathKML(Path path, File file, String title) throws Exception {

        // The title serves as both document and Placemark name; with a null title the document
        // gets the default name and the Placemark its ID or length.
        OutputStreamWriter fKMLOut = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        try {
        Extent ext = null;
        if (path != null) {
            ext = path.getExtent();
        }
        writeHeader(fKMLOut, title, ext);

        writePath(path, fKMLOut, false, title, true);
        writeFooter(fKMLOut);

        } finally {
            fKMLOut.close();
        }
    }

    /**
     * writes a tour as KML file
     *
     * @param tour
     * @param file
     * @throws Exception
     */
    public static void writeTourKML(Tour tour, File file) throws Exception {
        writeTourKML(tour, file, null);
    }

    /**
     * writes a tour as KML file
     *
     * @param tour
     * @param file
     * @param link
     * @throws Exception
     */
    public static void writeTourKML(Tour tour, File file, String link) throws Exception {

        try (OutputStreamWriter fKMLOut = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {

            // The fixed suffix is appended only to a non-empty title; a null or empty title falls
            // back to the default document name in writeHeader.
            String title = tour.getTitle();
            if (title != null && title.length() > 0) {
                title = title + " - powered by radportal.example";
            }
            Extent ext = null;
            // The document view centres on the first day's extent, when the tour has a day 0.
            Day firstday = tour.getDay(0);
            if (firstday != null) {
                ext = firstday.getExtent();
            }
            // Passing tour.getSize() as daycount makes writeHeader define style_path_0 to
            // style_path_n-1, which the day loop below references by its index i.
            writeHeader(fKMLOut, title, "ffffaa55", tour.getSize(), ext);

            fKMLOut.write("<Folder>");
            fKMLOut.write(TourenplanerApp.LINEFEED);
            fKMLOut.write("<name>Tagesstrecken</name>");
            fKMLOut.write(TourenplanerApp.LINEFEED);
            fKMLOut.write("<visibility>1</visibility>");
            fKMLOut.write(TourenplanerApp.LINEFEED);

            // Collects the points of every day path in order, for the whole-trip entry written
            // after the day folder.
            Path totalpath = new Path();
            List<Position3D> totalpathlist = totalpath.getPoints();

            for (int i = 0; i < tour.getSize(); i++) {
                Day day = tour.getDay(i);
                List<Path> list = new ArrayList<Path>();
                // getTotalPath fills the given list with the day's paths.
                day.getTotalPath(list);

                for (Path path : list) {
                    // Each path of day i is named with the day's KML title and drawn in that day's
                    // color style.
                    writePath(path, fKMLOut, false, day.getKMLTitle(), null, "style_path_" + i, true);

                    List<Position3D> pathlist = path.getPoints();
                    // Points are appended as they are, so consecutive paths are joined without
                    // removing shared end points.
                    totalpathlist.addAll(pathlist);
                }
            }

            fKMLOut.write("</Folder>");
            fKMLOut.write(TourenplanerApp.LINEFEED);

            // The whole-trip folder is only written for a continuous tour of at least two days. It
            // starts hidden (visibility 0) so the day paths show by default, and its path uses the
            // default style_kreuzung.
            if (tour.getSize() > 1 && tour.isContinuous()) {
                fKMLOut.write("<Folder>");
                fKMLOut.write(TourenplanerApp.LINEFEED);
                fKMLOut.write("<name>" + TPStrings.get("LABEL_COMPLETE_TRIP") + "</name>");
                fKMLOut.write(TourenplanerApp.LINEFEED);
                fKMLOut.write("<visibility>0</visibility>");
                fKMLOut.write(TourenplanerApp.LINEFEED);
                writePath(totalpath, fKMLOut, false,
                        TPStrings.get("LABEL_COMPLETE_TRIP") + " " + tour.getDistanceAndClimb(), false);
                fKMLOut.write("</Folder>");
                fKMLOut.write(TourenplanerApp.LINEFEED);
            }

            fKMLOut.write(TourenplanerApp.LINEFEED);

            writeFooter(fKMLOut);
        }
    }

    /**
     * writes a GPX-log as KML file
     *
     * @param gpx
     * @param file
     * @param bAllItems
     * @throws Exception
     */
    public static void writeGPXKML(GPXTool gpx, File file, boolean bAllItems) throws Exception {
        // Defaults the line color to the same value writeHeader uses for style_kreuzung when no
        // color is given.
        writeGPXKML(gpx, file, bAllItems, "ffffaa55");
    }

    /**
     * writes a GPX-log as KML file
     *
     * @param gpx
     * @param file
     * @param bAllItems
     * @param pathColor
     * @throws Exception
     */
    public static void writeGPXKML(GPXTool gpx, File file, boolean bAllItems, String pathColor) throws Exception {
        // Without a title the document gets the default name.
        writeGPXKML(gpx, file, bAllItems, pathColor, null);
    }

    /**
     * writes a GPX-log as KML file
     *
     * @param gpx
     * @param file
     * @param bAllItems
     * @param pathColor
     * @param title
     * @throws Exception
     */
    public static void writeGPXKML(GPXTool gpx, File file, boolean bAllItems, String pathColor, String title)
            throws Exception {

        OutputStreamWriter fKMLOut = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        try {

        Extent ext = null;
        // The document view follows the first GPX path only; with no paths there is no LookAt and
        // the Wege folder stays empty.
        List<Path> pathlist = gpx.getPaths();
        if (pathlist.size() > 0) {
            ext = pathlist.get(0).getExtent();
        }

        // daycount -1 suppresses the per-day styles; pathColor sets style_kreuzung, which every
        // path below uses.
        writeHeader(fKMLOut, title, pathColor, -1, ext);

        fKMLOut.write("<Folder>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("<name>Orte</name>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("<visibility>1</visibility>");
        fKMLOut.write(TourenplanerApp.LINEFEED);

        List<? extends Landmark> marklist = gpx.getTouchedPoints();
        for (Landmark mark : marklist) {
            // Unless bAllItems is set, landmarks with an ID below 3000000 are skipped: 2999999 is
            // left out, 3000000 is written.
            if (!bAllItems && mark.getId() < 3000000L) {
                continue;
            }
            writeTourItem(mark, fKMLOut);
        }

        // Local extrema go through the same ID filter as the touched points.
        marklist = gpx.getLocalExtrema();
        for (Landmark mark : marklist) {
            if (!bAllItems && mark.getId() < 3000000L) {
                continue;
            }
            writeTourItem(mark, fKMLOut);
        }

        // Cumulation points are written regardless of bAllItems and ID.
        marklist = gpx.getCumulationPoints();
        for (Landmark mark : marklist) {
            writeTourItem(mark, fKMLOut);
        }

        fKMLOut.write("</Folder>");
        fKMLOut.write(TourenplanerApp.LINEFEED);

        fKMLOut.write("<Folder>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("<name>Wege</name>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("<visibility>1</visibility>");
        fKMLOut.write(TourenplanerApp.LINEFEED);

        for (int i = 0; i < pathlist.size(); i++) {
            Path path = pathlist.get(i);
            // Paths are numbered from 1 and carry their estimated length, for example Path 1: 12.3
            // km for the first.
            String name = "Path " + String.valueOf(i + 1) + ": " + Path.estimateLength(path) + " km";
            writePath(path, fKMLOut, false, name, true);
        }

        fKMLOut.write("</Folder>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        writeFooter(fKMLOut);

        } finally {
            fKMLOut.close();
        }
    }

    /**
     * writes a single day as KML file
     *
     * @param tour
     * @param day
     * @param file
     * @throws Exception
     */
    public static void writeDayKML(Tour tour, Day day, File file) throws Exception {
        // Without a link, each section's description stays empty.
        writeDayKML(tour, day, file, null, null);
    }

    /**
     * writes a single day as KML file
     *
     * @param tour
     * @param day
     * @param file
     * @param link
     * @param linkdescription
     * @throws Exception
     */
    public static void writeDayKML(Tour tour, Day day, File file, String link, String linkdescription)
            throws Exception {

        OutputStreamWriter fKMLOut = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        try {

        // Same title handling as writeTourKML: the suffix is added only to a non-empty title.
        String title = tour.getTitle();
        if (title != null && title.length() > 0) {
            title = title + " - powered by radportal.example";
        }

        // The document view centres on this day's extent.
        Extent ext = null;
        if (day != null) {
            ext = day.getExtent();
        }

        // keine eigenen Farben
        writeHeader(fKMLOut, title, ext);

        fKMLOut.write("<Folder>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("<name>Wege</name>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("<visibility>1</visibility>");
        fKMLOut.write(TourenplanerApp.LINEFEED);

        List<Path> list = new ArrayList<Path>();
        day.getTotalPath(list);
        for (int i = 0; i < list.size(); i++) {
            Path path = list.get(i);
            String description = null;
            if (link != null) {
                // With a link, the description is a CDATA block holding an anchor whose text is
                // linkdescription; #DAY# in the link is replaced by the 0-based section index, so
                // day-#DAY# becomes day-2 for the third path.
                description = "<![CDATA[<a href=\"";
                description += link.replaceAll("#DAY#", String.valueOf(i));
                description += "\">";
                description += linkdescription;
                description += "</a>]]>";
            }
            // All sections share the day's KML title and the style_kreuzung style.
            writePath(path, fKMLOut, false, day.getKMLTitle(), description, "style_kreuzung", true);
        }

        fKMLOut.write("</Folder>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        writeFooter(fKMLOut);

        } finally {
            fKMLOut.close();
        }
    }

    /**
     * Writes one landmark as a Point Placemark in the same layout as writeLandmarkKML, but named
     * by getName and viewed from range 1000. The caller must already have written the header that
     * defines style_ort and must close the document itself.
     */
    private static void writeTourItem(Landmark item, OutputStreamWriter fKMLOut) throws Exception {
        fKMLOut.write("<Placemark>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("   <name>" + item.getName());
        fKMLOut.write("</name>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("<visibility>1</visibility>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("   <description>");
        Position3D pos = item.getPosition();
        fKMLOut.write("   </description>");
        fKMLOut.write("   <LookAt>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("      <longitude>" + String.valueOf(pos.getX()) + "</longitude>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("      <latitude>" + String.valueOf(pos.getY()) + "</latitude> ");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("      <altitude>0</altitude>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("      <range>1000.0</range>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("      <tilt>0</tilt>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("      <heading>0.0</heading>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("      <gx:altitudeMode>relativeToSeaFloor</gx:altitudeMode>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("   </LookAt>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("   <Point>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write(
                "      <coordinates>" + String.valueOf(pos.getX()) + "," + String.valueOf(pos.getY()) + "</coordinates>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("   </Point>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("   <styleUrl>#style_ort</styleUrl>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("</Placemark>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
    }

    /**
     * Short form with no description and the style_kreuzung style.
     */
    private static void writePath(Path path, OutputStreamWriter fKMLOut, boolean bCodeID, String title, boolean visible)
            throws Exception {
        writePath(path, fKMLOut, bCodeID, title, null, "style_kreuzung", visible);
    }

    /**
     * Appends one LineString Placemark; the caller owns the writer and writes the header and
     * footer around it.
     */
    private static void writePath(Path path, OutputStreamWriter fKMLOut, boolean bCodeID, String title,
                                  String description, String style, boolean visible) throws Exception {
        fKMLOut.write("<Placemark>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("   <name>");
        // Without a title the name is built from the ID, with the QUAELDICHID= prefix when bCodeID
        // is set. Only an unprefixed ID of -1 is replaced by the estimated length: ID -1 gives for
        // example 8.4 km, while with bCodeID the name stays QUAELDICHID=-1.
        if (title == null) {
            String name = "";
            if (bCodeID) {
                name += "QUAELDICHID=";
            }
            name += String.valueOf(path.getId());
            if ("-1".equals(name)) {
                name = "" + Path.estimateLength(path) + " km";
            }
            fKMLOut.write(name);
        } else {
            fKMLOut.write(title);
        }
        fKMLOut.write("</name>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        Extent ext = path.getExtent();
        // A per-path LookAt is written only for a valid extent.
        if (ext != null && ext.isValid()) {
            fKMLOut.write("   <LookAt>");
            fKMLOut.write(TourenplanerApp.LINEFEED);
            Position3D midpoint = ext.getMidpoint();
            fKMLOut.write("      <longitude>" + String.valueOf(midpoint.getX()) + "</longitude>");
            fKMLOut.write(TourenplanerApp.LINEFEED);
            fKMLOut.write("      <latitude>" + String.valueOf(midpoint.getY()) + "</latitude> ");
            fKMLOut.write(TourenplanerApp.LINEFEED);
            // The view range is 1.5 times the extent's longest side: a side of 4000 gives 6000.0.
            double longestSide = ext.getRealLongestSide() * 1.5;
            fKMLOut.write("      <range>" + String.valueOf(longestSide) + "</range>");
            fKMLOut.write(TourenplanerApp.LINEFEED);
            fKMLOut.write("      <altitude>0</altitude>");
            fKMLOut.write(TourenplanerApp.LINEFEED);
            fKMLOut.write("      <heading>0.0</heading>");
            fKMLOut.write(TourenplanerApp.LINEFEED);
            fKMLOut.write("      <tilt>0</tilt>");
            fKMLOut.write(TourenplanerApp.LINEFEED);
            fKMLOut.write("      <gx:altitudeMode>relativeToSeaFloor</gx:altitudeMode>");
            fKMLOut.write(TourenplanerApp.LINEFEED);
            fKMLOut.write("   </LookAt>");
            fKMLOut.write(TourenplanerApp.LINEFEED);
        }
        // visible false writes visibility 0, which is used for the hidden whole-trip path.
        fKMLOut.write("<visibility>");
        if (visible) {
            fKMLOut.write("1");
        } else {
            fKMLOut.write("0");
        }
        fKMLOut.write("</visibility>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("   <description>");
        // A null description leaves the element empty; a non-null one is inserted unescaped, which
        // is how writeDayKML's CDATA link reaches the file.
        if (description != null) {
            fKMLOut.write(description);
        }
        fKMLOut.write("   </description>");
        fKMLOut.write("   <LineString>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        // tessellate 1 lets viewers draw the line following the terrain.
        fKMLOut.write("      <tessellate>1</tessellate>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("      <coordinates>" + path.getPointsAsKoordinatenString() + "</coordinates>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("   </LineString>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        // The style id must be one that writeHeader defined in this document, such as
        // style_kreuzung or style_path_i.
        fKMLOut.write("   <styleUrl>#" + style + "</styleUrl>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
        fKMLOut.write("</Placemark>");
        fKMLOut.write(TourenplanerApp.LINEFEED);
    }

    /**
     * writes the KML document header with the default styles
     *
     * @param fKMLOut
     * @param title
     * @param ext
     * @throws Exception
     */
    private static void writeHeader(OutputStreamWriter fKMLOut, String title, Extent ext) throws Exception {
        // Default color and daycount -1, so only the six fixed styles are written.
        writeHeader(fKMLOut, title, "ffffaa55", -1, ext);
    }

    /**
     * writes the KML document header with the styles, including one path style per day
     *
     * @param fKMLOut
     * @param title
     * @param pathColor
     * @param daycount
     * @param ext
     * @throws Exception
     */
    private static void writeHeader(OutputStreamWriter fKMLOut, String title, String pathColor, int daycount,
                                    Extent ext) throws Exception {
        // Opens the kml and Document elements and leaves them open for the Placemarks; writeFooter
        // closes both. The gx namespace is declared because every LookAt uses gx:altitudeMode.
        fKMLOut.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        fKMLOut.write(
                "<kml xmlns=\"http://earth.google.com/kml/2.1\"  xmlns:gx=\"http://www.google.com/kml/ext/2.2\"> ");
        fKMLOut.write("<Document>");
        fKMLOut.write("   <name>");
        // A null or empty title falls back to the fixed document name.
        if ((title != null) && (title.length() > 0)) {
            fKMLOut.write(title);
        } else {
            fKMLOut.write("radportal.example - das Portal für Rennradfahrer");
        }
        fKMLOut.write("</name>");
        // The document-level view centres on the extent's midpoint, with range 1.5 times its
        // longest side, the same rule writePath uses.
        if (ext != null && ext.isValid()) {
            fKMLOut.write("   <LookAt>");
            fKMLOut.write(TourenplanerApp.LINEFEED);
            Position3D midpoint = ext.getMidpoint();
            fKMLOut.write("      <longitude>" + String.valueOf(midpoint.getX()) + "</longitude>");
            fKMLOut.write(TourenplanerApp.LINEFEED);
            fKMLOut.write("      <latitude>" + String.valueOf(midpoint.getY()) + "</latitude> ");
            fKMLOut.write(TourenplanerApp.LINEFEED);
            double longestSide = ext.getRealLongestSide() * 1.5;
            fKMLOut.write("      <range>" + String.valueOf(longestSide) + "</range>");
            fKMLOut.write(TourenplanerApp.LINEFEED);
            fKMLOut.write("      <altitude>0</altitude>");
            fKMLOut.write(TourenplanerApp.LINEFEED);
            fKMLOut.write("      <heading>0.0</heading>");
            fKMLOut.write(TourenplanerApp.LINEFEED);
            fKMLOut.write("      <tilt>0</tilt>");
            fKMLOut.write(TourenplanerApp.LINEFEED);
            fKMLOut.write("      <gx:altitudeMode>relativeToSeaFloor</gx:altitudeMode>");
            fKMLOut.write(TourenplanerApp.LINEFEED);
            fKMLOut.write("   </LookAt>");
            fKMLOut.write(TourenplanerApp.LINEFEED);
        }
        // Six fixed styles follow; only style_kreuzung takes its line color from pathColor, and
        // the others have fixed colors.
        fKMLOut.write("   <Style id=\"style_pass\">");
        fKMLOut.write("       <IconStyle>");
        fKMLOut.write("           <Icon>");
        fKMLOut.write("               <href>root://icons/palette-3.png</href>");
        fKMLOut.write("               <y>64</y>");
        fKMLOut.write("               <w>32</w>");
        fKMLOut.write("               <h>32</h>");
        fKMLOut.write("           </Icon>");
        fKMLOut.write("       </IconStyle>");
        fKMLOut.write("       <LineStyle>");
        fKMLOut.write("           <color>ffffaa55</color>");
        fKMLOut.write("           <width>3</width>");
        fKMLOut.write("       </LineStyle>");
        fKMLOut.write("       <LabelStyle>");
        fKMLOut.write("           <color>ffff5555</color>");
        fKMLOut.write("       </LabelStyle>");
        fKMLOut.write("   </Style>");
        fKMLOut.write("   <Style id=\"style_pass_elbelio\">");
        fKMLOut.write("       <IconStyle>");
        fKMLOut.write("           <Icon>");
        fKMLOut.write("               <href>root://icons/palette-3.png</href>");
        fKMLOut.write("               <y>96</y>");
        fKMLOut.write("               <w>32</w>");
        fKMLOut.write("               <h>32</h>");
        fKMLOut.write("           </Icon>");
        fKMLOut.write("       </IconStyle>");
        fKMLOut.write("       <LineStyle>");
        fKMLOut.write("           <color>ffffaa55</color>");
        fKMLOut.write("           <width>3</width>");
        fKMLOut.write("       </LineStyle>");
        fKMLOut.write("       <LabelStyle>");
        fKMLOut.write("           <color>ffff5555</color>");
        fKMLOut.write("       </LabelStyle>");
        fKMLOut.write("   </Style>");
        fKMLOut.write("   <Style id=\"style_hochpunkt\">");
        fKMLOut.write("       <IconStyle>");
        fKMLOut.write("           <Icon>");
        fKMLOut.write("               <href>root://icons/palette-3.png</href>");
        fKMLOut.write("               <y>64</y>");
        fKMLOut.write("               <w>32</w>");
        fKMLOut.write("               <h>32</h>");
        fKMLOut.write("           </Icon>");
        fKMLOut.write("       </IconStyle>");
        fKMLOut.write("       <LineStyle>");
        fKMLOut.write("           <color>ffffaa55</color>");
        fKMLOut.write("           <width>3</width>");
        fKMLOut.write("       </LineStyle>");
        fKMLOut.write("       <LabelStyle>");
        fKMLOut.write("           <color>ffffaa55</color>");
        fKMLOut.write("       </LabelStyle>");
        fKMLOut.write("   </Style>");
        fKMLOut.write("   <Style id=\"style_hochpunkt_elbelio\">");
        fKMLOut.write("       <IconStyle>");
        fKMLOut.write("           <Icon>");
        fKMLOut.write("               <href>root://icons/palette-3.png</href>");
        fKMLOut.write("               <y>96</y>");
        fKMLOut.write("               <w>32</w>");
        fKMLOut.write("               <h>32</h>");
        fKMLOut.write("           </Icon>");
        fKMLOut.write("       </IconStyle>");
        fKMLOut.write("       <LineStyle>");
        fKMLOut.write("           <color>ffffaa55</color>");
        fKMLOut.write("           <width>3</width>");
        fKMLOut.write("       </LineStyle>");
        fKMLOut.write("       <LabelStyle>");
        fKMLOut.write("           <color>ffffaa55</color>");
        fKMLOut.write("       </LabelStyle>");
        fKMLOut.write("   </Style>");
        fKMLOut.write("   <Style id=\"style_ort\">");
        fKMLOut.write("       <IconStyle>");
        fKMLOut.write("           <Icon>");
        fKMLOut.write("               <href>root://icons/palette-4.png</href>");
        fKMLOut.write("               <x>32</x>");
        fKMLOut.write("               <y>128</y>");
        fKMLOut.write("               <w>32</w>");
        fKMLOut.write("               <h>32</h>");
        fKMLOut.write("           </Icon>");
        fKMLOut.write("       </IconStyle>");
        fKMLOut.write("       <LineStyle>");
        fKMLOut.write("           <color>ffffaa55</color>");
        fKMLOut.write("           <width>3</width>");
        fKMLOut.write("       </LineStyle>");
        fKMLOut.write("       <LabelStyle>");
        fKMLOut.write("           <color>ffff5555</color>");
        fKMLOut.write("       </LabelStyle>");
        fKMLOut.write("   </Style>");
        fKMLOut.write("   <Style id=\"style_kreuzung\">");
        fKMLOut.write("       <IconStyle>");
        fKMLOut.write("           <Icon>");
        fKMLOut.write("               <href>root://icons/palette-4.png</href>");
        fKMLOut.write("               <y>128</y>");
        fKMLOut.write("               <w>32</w>");
        fKMLOut.write("               <h>32</h>");
        fKMLOut.write("           </Icon>");
        fKMLOut.write("       </IconStyle>");
        fKMLOut.write("       <LineStyle>");
        // pathColor sets the line color of every path drawn with the default style.
        fKMLOut.write("           <color>" + pathColor + "</color>");
        fKMLOut.write("           <width>3</width>");
        fKMLOut.write("       </LineStyle>");
        fKMLOut.write("       <LabelStyle>");
        fKMLOut.write("           <color>ffff5555</color>");
        fKMLOut.write("       </LabelStyle>");
        fKMLOut.write("   </Style>");

        // One style per day, from style_path_0 upward, cycling through daypathColor: with 12 days,
        // days 10 and 11 reuse the first two colors.
        if (daycount > 0) {
            for (int i = 0; i < daycount; i++) {
                fKMLOut.write("   <Style id=\"style_path_" + i + "\">");
                fKMLOut.write("       <IconStyle>");
                fKMLOut.write("           <Icon>");
                fKMLOut.write("               <href>root://icons/palette-4.png</href>");
                fKMLOut.write("               <y>128</y>");
                fKMLOut.write("               <w>32</w>");
                fKMLOut.write("               <h>32</h>");
                fKMLOut.write("           </Icon>");
                fKMLOut.write("       </IconStyle>");
                fKMLOut.write("       <LineStyle>");
                fKMLOut.write("           <color>" + daypathColor[i % daypathColor.length] + "</color>");
                fKMLOut.write("           <width>3</width>");
                fKMLOut.write("       </LineStyle>");
                fKMLOut.write("       <LabelStyle>");
                fKMLOut.write("           <color>ffff5555</color>");
                fKMLOut.write("       </LabelStyle>");
                fKMLOut.write("   </Style>");
            }
        }
    }

    /**
     * writes the closing tags of the KML document
     *
     * @param fKMLOut
     * @throws Exception
     */
    private static void writeFooter(OutputStreamWriter fKMLOut) throws Exception {
        // Closes the Document and kml elements opened by writeHeader, without a line break.
        fKMLOut.write("</Document>");
        fKMLOut.write("</kml>");
    }

}
