package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.ImageSizeDialog;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.RoadbookMapOptionDialog;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.tools.FeedbackImport;
import de.elbelio.tourenplaner.tools.KMLGenerate;
import de.elbelio.tourenplaner.tools.SRTMTool;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.slf4j.Logger;

@SuppressWarnings("serial")
public class TourenplanerApp extends JApplet implements ActionListener {

    private static final Logger LOG;

    public static long DATAFILE_VERSION;
    private static JFrame mainwnd;
    private MapPanel mappanel = null;
    private Tour currentTour = new Tour();
    /**
     * globale Verbindung
     */
    TourenplanerDataSource datasource = null;

    public static final Cursor hourglassCursor;
    public static final Cursor defaultCursor;

    /**
     * n-te Etappe als PDF-Karte speichern
     */
    public void onDaySaveMapAsPDFactual(int iDay, Day day) {
        // The chooser repeats until a usable file is chosen or the dialog is left. bHabeFile is
        // true only when a new file is chosen or overwriting is confirmed.
        boolean bHabeFile = false;
        String filename = "";
        if (currentTour.getCurrentfilename() != null) {
            // The day number in the file name is one-based, for example iDay 0 gives
            // "tour_Map_1.pdf".
            filename = OtherUtils.removeFileExtension(currentTour.getCurrentfilename()) + "_Map_" + (iDay + 1) + ".pdf";
        }
        File startdir = new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
        do {
            File filestart = new File(filename);
            JFileChooser fc = new JFileChooser();
            fc.setSelectedFile(filestart);
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (startdir.exists()) {
                fc.setCurrentDirectory(startdir);
            }
            fc.setFileFilter(OtherUtils.getFileFilter(".pdf", "PDF-Dateien (*.pdf)"));
            int state = fc.showSaveDialog(mainwnd);
            switch (state) {
                case JFileChooser.APPROVE_OPTION:
                    // Auswahl bestätigen
                    File file = fc.getSelectedFile();
                    filename = file.getAbsolutePath();
                    // The folder of the chosen file is stored as the next start folder, even if
                    // the choice is later rejected.
                    UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());
                    // Dateierweiterung prüfen
                    {
                        int idxExtension = filename.lastIndexOf('.');
                        // ".pdf" is appended only when the last dot lies more than five characters
                        // before the end. "x\map" (dot -1, length 5, -1 < 0) gets the extension,
                        // while "map.pdf" keeps its name.
                        if (idxExtension < (filename.length() - 5)) {
                            // keine Datei-Erweiterung, anhängen
                            filename += ".pdf";
                            file = new File(filename);
                        }
                        if (file.exists()) {
                            int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION,
                                    JOptionPane.QUESTION_MESSAGE,
                                    getImageIcon("help2_48.png"),
                                    null, null);
                            if (rc == JOptionPane.OK_OPTION) {
                                bHabeFile = true;
                            }
                        } else if (file.isDirectory()) {
                            JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                                    getImageIcon("information2_48.png"));
                        } else {
                            bHabeFile = true;
                        }
                    }
                    break;
                case JFileChooser.CANCEL_OPTION:
                    break;
                case JFileChooser.ERROR_OPTION:
                    break;
            }
            if (state != JFileChooser.APPROVE_OPTION) {
                return;
            }
        } while (!bHabeFile);
        // hier direkt exportieren
        if (bHabeFile) {
            try {
                mainwnd.setCursor(hourglassCursor);
                // The page orientation comes from a long setting and is narrowed to int.
                currentTour.saveMapToPDF(filename, currentTour, day,
                        (int) UserSettings.getInstance().key_PRINTMAP_PAGEORIENTATION.getLong());
                mainwnd.setCursor(defaultCursor);
                // Start Datei, nativ
                startPdfViewer(filename);

            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                        getImageIcon("information2_48.png"));
            }
        }

    }

    /**
     * @param param Nummer der Etappe; fehlt sie, wird die ganze Tour gespeichert
     */
    public void onDaySaveMapAsRoadbookPDF(ActionEvent event, String param, String uuid) {
        // The tour-wide emptiness check runs first, so a call with a day number still returns here
        // when the whole tour is empty.
        if (currentTour.isEmpty()) {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                    getImageIcon("information2_48.png"));
            return;
        }
        // A missing or unparsable param gives -1, which selects the whole tour. Any other value is
        // used as a day index as it stands.
        int iDay = intFromStringArg(param, -1);
        Day dayToPrint = null;
        Tour tourToPrint = null;
        // Exactly one of dayToPrint and tourToPrint is non-null after this branch. The dialog and
        // the export below both depend on that.
        if (iDay != -1) {
            // PRINT DAY
            dayToPrint = currentTour.getDay(iDay);
            if (dayToPrint.getTourItems().size() <= 0) {
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_DAY"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                        getImageIcon("information2_48.png"));
                return;
            }
        } else {
            // PRINT COMPLETE TOUR
            tourToPrint = currentTour;
            if (tourToPrint.isEmpty()) {
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                        getImageIcon("information2_48.png"));
                return;
            }
        }
        // Tour info is refreshed before the dialog is built, so the dialog starts from the current
        // state of the tour.
        refreshTourInfo();
        RoadbookMapOptionDialog sizedialog = new RoadbookMapOptionDialog(mainwnd, dayToPrint, tourToPrint);
        sizedialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
        if (dayToPrint != null) {
            sizedialog.initFromDaySplitSettings(dayToPrint.getSplitSettings());
        } else {
            sizedialog.initFromDaySplitSettings(tourToPrint.getSplitSettings());
        }
        sizedialog.setResizable(true);
        sizedialog.pack();
        sizedialog.center();
        sizedialog.setVisible(true);
        // Cancelling the options dialog ends the export before any file is chosen.
        if (sizedialog.cancelled) {
            return;
        }

        boolean bHabeFile = false;
        String filename = "";
        // The suggested name stays empty when the tour has never been saved. Otherwise it is built
        // from the tour file name, for example "alps.xml" with day index 2 gives "alps_Map_3.png".
        // The day number shown is one-based.
        if (currentTour.getCurrentfilename() != null) {
            filename = OtherUtils.removeFileExtension(currentTour.getCurrentfilename()) + "_Map";
            if (dayToPrint != null) {
                filename += "_" + (iDay + 1);
            }
            filename += ".png";
        }
        File startdir = new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
        do {
            File filestart = new File(filename);
            JFileChooser fc = new JFileChooser();
            fc.setSelectedFile(filestart);
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (startdir.exists()) {
                fc.setCurrentDirectory(startdir);
            }
            fc.setFileFilter(OtherUtils.getFileFilter(".png", "PNG-Dateien (*.png)"));
            int state = fc.showSaveDialog(mainwnd);
            switch (state) {
                case JFileChooser.APPROVE_OPTION:
                    // Auswahl bestätigen
                    File file = fc.getSelectedFile();
                    filename = file.getAbsolutePath();
                    UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());
                    // Dateierweiterung prüfen
                    {
                        int idxExtension = filename.lastIndexOf('.');
                        // An extension is appended only when the last dot lies more than five
                        // characters before the end. For "C:\t\alps" (length 9, no dot, -1 < 4)
                        // ".png" is added. For "alps.jpeg" (dot at 4, length 9, 4 < 4 is false)
                        // the name is kept as typed.
                        if (idxExtension < (filename.length() - 5)) {
                            // keine Datei-Erweiterung, anhängen
                            filename += ".png";
                            file = new File(filename);
                        }
                        // An existing file is overwritten only after a yes answer, because
                        // OK_OPTION and YES_OPTION share the same value. A no answer leaves
                        // bHabeFile false, and the chooser opens again.
                        if (file.exists()) {
                            int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION,
                                    JOptionPane.QUESTION_MESSAGE,
                                    getImageIcon("help2_48.png"),
                                    null, null);
                            if (rc == JOptionPane.OK_OPTION) {
                                bHabeFile = true;
                            }
                        } else if (file.isDirectory()) {
                            JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                                    getImageIcon("information2_48.png"));
                        } else {
                            bHabeFile = true;
                        }
                    }
                    break;
                case JFileChooser.CANCEL_OPTION:
                    break;
                case JFileChooser.ERROR_OPTION:
                    break;
            }
            // Cancel and error both leave the method without exporting. Only an approved choice
            // can end the loop with a file.
            if (state != JFileChooser.APPROVE_OPTION) {
                return;
            }
        } while (!bHabeFile);
        // hier direkt exportieren
        if (bHabeFile) {
            try {
                mainwnd.setCursor(hourglassCursor);
                // The values chosen in the options dialog go straight into the export. The null
                // one of tourToPrint and dayToPrint decides whether a single day or the whole tour
                // is rendered.
                currentTour.saveMapToRoadbookPDF(filename, tourToPrint, dayToPrint,
                        sizedialog.countSplits, sizedialog.splitLengths,
                        sizedialog.iWidth, sizedialog.iHeight, sizedialog.pageorientation);
                mainwnd.setCursor(defaultCursor);
            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                        getImageIcon("information2_48.png"));
            }
        }

    }

    /**
     * @param param Nummer der Etappe; fehlt sie, wird die ganze Tour gespeichert
     */
    public void onDaySaveMapAsPNG(ActionEvent event, String param, String uuid) {
        if (currentTour.isEmpty()) {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                    getImageIcon("information2_48.png"));
            return;
        }
        // -1 means the whole tour, as in the roadbook export.
        int iDay = intFromStringArg(param, -1);
        Day dayToPrint = null;
        Tour tourToPrint = null;
        if (iDay != -1) {
            // PRINT DAY
            dayToPrint = currentTour.getDay(iDay);
            if (dayToPrint.getTourItems().size() <= 0) {
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_DAY"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                        getImageIcon("information2_48.png"));
                return;
            }
        } else {
            // PRINT COMPLETE TOUR
            tourToPrint = currentTour;
            if (tourToPrint.isEmpty()) {
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                        getImageIcon("information2_48.png"));
                return;
            }
        }

        ImageSizeDialog sizedialog = new ImageSizeDialog(mainwnd);
        sizedialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
        sizedialog.setResizable(true);
        sizedialog.pack();
        sizedialog.setVisible(true);
        // Leaving the size dialog by cancel ends the export before any file is asked for.
        if (sizedialog.isCancelled) {
            return;
        }

        boolean bHabeFile = false;
        String filename = "";
        if (currentTour.getCurrentfilename() != null) {
            // Unlike the other exports, the suggested name has no day number, so day and tour
            // exports propose the same "_Map.png" name.
            filename = OtherUtils.removeFileExtension(currentTour.getCurrentfilename()) + "_Map.png";
        }
        File startdir = new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
        do {
            File filestart = new File(filename);
            JFileChooser fc = new JFileChooser();
            fc.setSelectedFile(filestart);
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (startdir.exists()) {
                fc.setCurrentDirectory(startdir);
            }
            fc.setFileFilter(OtherUtils.getFileFilter(".png", "PNG-Dateien (*.png)"));
            int state = fc.showSaveDialog(mainwnd);
            switch (state) {
                case JFileChooser.APPROVE_OPTION:
                    // Auswahl bestätigen
                    File file = fc.getSelectedFile();
                    filename = file.getAbsolutePath();
                    UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());
                    // Dateierweiterung prüfen
                    {
                        int idxExtension = filename.lastIndexOf('.');
                        if (idxExtension < (filename.length() - 5)) {
                            // keine Datei-Erweiterung, anhängen
                            filename += ".png";
                            file = new File(filename);
                        }
                        if (file.exists()) {
                            int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION,
                                    JOptionPane.QUESTION_MESSAGE,
                                    getImageIcon("help2_48.png"),
                                    null, null);
                            if (rc == JOptionPane.OK_OPTION) {
                                bHabeFile = true;
                            }
                        } else if (file.isDirectory()) {
                            JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                                    getImageIcon("information2_48.png"));
                        } else {
                            bHabeFile = true;
                        }
                    }
                    break;
                case JFileChooser.CANCEL_OPTION:
                    break;
                case JFileChooser.ERROR_OPTION:
                    break;
            }
            if (state != JFileChooser.APPROVE_OPTION) {
                return;
            }
        } while (!bHabeFile);
        // hier direkt exportieren
        if (bHabeFile) {
            try {
                mainwnd.setCursor(hourglassCursor);
                // Width and height come from the size dialog. The finished file is then handed to
                // startGoogleEarth.
                currentTour.saveMapToPNG(filename, tourToPrint, dayToPrint, sizedialog.iWidth, sizedialog.iHeight);
                mainwnd.setCursor(defaultCursor);
                // Start in GoogleEarth.
                startGoogleEarth(filename);

            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                        getImageIcon("information2_48.png"));
            }
        }

    }

    public void onAdminSetHeightForAll(ActionEvent event, String param, String uuid) {
        final String root = UserSettings.getInstance().key_ADMIN_SRTMROOT.get();
        // A null or empty SRTM root stops the run with a message. The cast below assumes a
        // database data source.
        if (root == null || root.length() == 0) {
            JOptionPane.showMessageDialog(mappanel, "Kein Eintrag für admin.srtmroot!", TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                    getImageIcon("information2_48.png"));
            return;
        }
        try {
            SRTMTool srtmtool = new SRTMTool(root, ((DBDataSource) datasource).con);
            srtmtool.updateOrte();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onAdminGenerateKML(ActionEvent event, String param, String uuid) {
        final String root = UserSettings.getInstance().key_ADMIN_GEFILES_ROOT.get();
        if (root == null || root.length() == 0) {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("ADMIN_NOGEFILESROOT"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                    getImageIcon("information2_48.png"));
            return;
        }
        try {
            KMLGenerate kmlgenerate = new KMLGenerate(root);
            kmlgenerate.generateAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Lädt die Orte, fragt die Höhen zu den Orten ab und generiert die Datenfiles und alle KML-Dateien.
     */
    public void onAdminGenerateAllFiles(ActionEvent event, String param, String uuid) {
        // The order matters. Locations are loaded first, then heights are set, then data files are
        // written, and KML is generated last. Each step runs even if an earlier one only printed
        // an exception.
        onAdminLoadLocations(event, param, null);
        onAdminSetHeightForAll(event, param, null);
        onAdminGenerateSerFiles(event, param, null);
        onAdminGenerateKML(event, param, null);
    }

    public void onAdminGenerateSerFiles(ActionEvent event, String param, String uuid) {
        final String root = UserSettings.getInstance().key_ADMIN_SERIALIZEROOT.get();
        if (root == null || root.length() == 0) {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("ADMIN_NOSERIALIZEROOT"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                    getImageIcon("information2_48.png"));
            return;
        }
        // The window is set to a fixed size before serializing, so the map state is not left to
        // the user's window size.
        mainwnd.setSize(1211, 940);

        // Data files are not written while user landmarks are loaded, so these landmarks cannot
        // end up in them.
        if (TourenplanerEngine.getLoadedMaps().hasUserLandmarks()) {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("ADMIN_CONTAINS_USERLANDMARKS"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                    getImageIcon("information2_48.png"));
            return;
        }

        // Generiere alte Datenfiles (Version 5): Zunächst aktuelle Karte entleeren, dann alle Daten laden
        onMapReset(null, null, null);
        DATAFILE_VERSION = 5L;
        onMapLoadAll(null, null, null);
        // Only the version 5 run zooms to country "D" before serializing.
        onZoomCountry(null, "D", null);
        TourenplanerEngine.getInstance().serialize(root, true, 5L);

        // Generiere neue Datenfiles (Version 6)
        onMapReset(null, null, null);
        DATAFILE_VERSION = 6L;
        onMapLoadAll(null, null, null);
        TourenplanerEngine.getInstance().serialize(root, true, 6L);
        // A final reset leaves the map empty after generation.
        onMapReset(null, null, null);
    }

    public void onAdminHoehenmeterCheck(ActionEvent event, String param, String uuid) {
        currentTour.dumpHoehenmeterCheck("C:\\Temp\\Check");
    }

    public void onAdminLoadLocations(ActionEvent event, String param, String uuid) {
        // Any data source other than the database one makes this a no-op.
        if (!(datasource instanceof DBDataSource)) {
            return;
        }
        final DBDataSource dbdatasource = (DBDataSource) datasource;
        final HashSet<String> hsIgnoreImcomplete = new HashSet<String>();
        // Passe die partout keinen LAT/LON/H erhalten!
        hsIgnoreImcomplete.add("53");
        hsIgnoreImcomplete.add("88");
        hsIgnoreImcomplete.add("97");
        hsIgnoreImcomplete.add("177");
        hsIgnoreImcomplete.add("196");
        hsIgnoreImcomplete.add("211");
        hsIgnoreImcomplete.add("545");
        hsIgnoreImcomplete.add("546");
        hsIgnoreImcomplete.add("752");
        hsIgnoreImcomplete.add("757");

        final HashSet<String> hsIncompletePaesse = new HashSet<String>();
        final HashSet<String> hsAllePaesse = new HashSet<String>();
        // Lese alle unvollständigen Pässe
        try {
            Statement stmt = dbdatasource.con.createStatement();
            ResultSet rset =
                    stmt.executeQuery("SELECT PassID, Passname from Paesse where Longitude is NULL OR Latitude IS NULL Or Hoehe IS NULL");
            // dann alle Informationen holen
            while (rset.next()) {
                final int id = rset.getInt(1);
                // IDs über 1000000 werden ignoriert.
                if (id > 1000000) {
                    continue;
                }
                // IDs are compared as decimal strings, matching the string keys in
                // hsIgnoreImcomplete and the values read for hsAllePaesse.
                final String sID = "" + id;
                if (hsIgnoreImcomplete.contains(sID)) {
                    continue;
                }
                final String sName = rset.getString(2);
                hsIncompletePaesse.add(sID);
                LOG.debug("Incomplete: {} - {}", sID, sName);
            }
            rset.close();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Lese alle Pass-IDs
        try {
            Statement stmt = dbdatasource.con.createStatement();
            ResultSet rset = stmt.executeQuery("SELECT PassID from Paesse");
            // dann alle Informationen holen
            while (rset.next()) {
                hsAllePaesse.add(rset.getString(1));
            }
            rset.close();
            stmt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            final URL datasheeturl = new URL("http://www.radportal.example/webinclude/php/qd_locations.php");
            InputStream in = datasheeturl.openStream();
            SAXBuilder parser = new SAXBuilder();
            // keine externen Entities oder DTDs aus den geladenen Daten auflösen
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            parser.setExpandEntities(false);
            Document doc = parser.build(in);
            Element root = doc.getRootElement();

            //go through all children element, list only "qd-location"
            List<Element> children = root.getChildren();
            for (final Element child : children) {
                final String childname = child.getName();
                // Root children with any other name are logged and skipped.
                if (!"qd-location".equals(childname)) {
                    LOG.debug(childname);
                    continue;
                }
                String name = null;
                String type = null;
                String LocationID = null;
                String tpid = null;
                String hoehe = null;
                String latitude = null;
                String longitude = null;
                String ImOrtName = null;
                String href = null;
                // Unknown attributes are ignored. An attribute that is missing leaves its variable
                // null, and the null is passed on to the update calls.
                for (final Attribute att : child.getAttributes()) {
                    final String attname = att.getName();
                    if ("name".equals(attname)) {
                        name = att.getValue();
                        continue;
                    }
                    if ("type".equals(attname)) {
                        type = att.getValue();
                        continue;
                    }
                    if ("LocationID".equals(attname)) {
                        LocationID = att.getValue();
                        continue;
                    }
                    if ("tp-id".equals(attname)) {
                        tpid = att.getValue();
                        continue;
                    }
                    if ("hoehe".equals(attname)) {
                        hoehe = att.getValue();
                        continue;
                    }
                    if ("lon".equals(attname)) {
                        longitude = att.getValue();
                        continue;
                    }
                    if ("lat".equals(attname)) {
                        latitude = att.getValue();
                        continue;
                    }
                    if ("ImOrtName".equals(attname)) {
                        ImOrtName = att.getValue();
                        continue;
                    }
                    if ("href".equals(attname)) {
                        href = att.getValue();
                        continue;
                    }
                }
                // The type decides the update call. Distrikt, Region and Unterregion all go to the
                // same region update, with the type passed along. Unknown or missing types are
                // only logged.
                if ("Ort".equals(type)) {
                    dbdatasource.setLocationReference(type, name, tpid, LocationID);
                    continue;
                }
                if ("Pass".equals(type)) {
                    // hsIncompletePaesse is passed here, so each pass update sees which passes
                    // were found incomplete before the download.
                    dbdatasource.setUpdatePass(name, LocationID, hoehe, longitude, latitude, hsIncompletePaesse);
                    continue;
                }
                if ("Distrikt".equals(type)) {
                    dbdatasource.setUpdateRegion(type, name, tpid, LocationID);
                    continue;
                }
                if ("Region".equals(type)) {
                    dbdatasource.setUpdateRegion(type, name, tpid, LocationID);
                    continue;
                }
                if ("Unterregion".equals(type)) {
                    dbdatasource.setUpdateRegion(type, name, tpid, LocationID);
                    continue;
                }
                if ("Hotel".equals(type)) {
                    dbdatasource.setUpdateHotel(type, name, tpid, LocationID, longitude, latitude, ImOrtName, href);
                    continue;
                }
                LOG.debug(type);
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        LOG.debug("====================== Locations abgeglichen!");
    }

    /**
     * Import des Feedbacks
     */
    public void onAdminImportFeedback(ActionEvent event, String param, String uuid) {
        boolean bHabeFile = false;
        String sStartDir = UserSettings.getInstance().key_ADMIN_FEEDBACK_ROOT.get();
        if (sStartDir == null || sStartDir.length() == 0) {
            // When no feedback folder is configured, this fixed folder is used as the start
            // folder.
            sStartDir = "C:\\QD\\Daten\\90 Feedback";
        }
        File startdir = new File(sStartDir);
        String filename = null;
        do {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (startdir.exists()) {
                fc.setCurrentDirectory(startdir);
            }
            fc.setFileFilter(OtherUtils.getFileFilter(".txt", "TXT files (*.txt)"));
            int state = fc.showOpenDialog(mainwnd);
            switch (state) {
                case JFileChooser.APPROVE_OPTION:
                    // Auswahl bestätigen
                    File file = fc.getSelectedFile();
                    filename = file.getAbsolutePath();
                    sStartDir = file.getParent();
                    // A missing file or a folder only gets a question. A yes answer still accepts
                    // the name.
                    if (!file.exists() || file.isDirectory()) {
                        int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("ERROR_FILENOTFOUND"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE,
                                getImageIcon("help2_48.png"),
                                null, null);
                        if (rc == JOptionPane.OK_OPTION) {
                            bHabeFile = true;
                        }
                    } else {
                        bHabeFile = true;
                    }
                    break;
                case JFileChooser.CANCEL_OPTION:
                    // Cancel and error leave the method at once, so the start folder is not
                    // stored.
                    return;
                case JFileChooser.ERROR_OPTION:
                    return;
            }
        } while (!bHabeFile);
        if (bHabeFile) {
            // The folder is stored only after a choice is accepted. It is stored whether or not
            // the import succeeds.
            UserSettings.getInstance().key_ADMIN_FEEDBACK_ROOT.set(sStartDir);
            // A false result from the import is the only failure reported to the user.
            if (!FeedbackImport.doImport(filename, ((DBDataSource) datasource).con)) {
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("ADMIN_ERROR_FEEDBACKIMPORT"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                        JOptionPane.ERROR_MESSAGE,
                        getImageIcon("information2_48.png"));
            }
        }
    }

}
