package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.GPSPathEditDialog;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.map.UserLandmark;
import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.dataimport.ImportWriter;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import de.elbelio.tourenplaner.dataimport.ImportedPath;
import de.elbelio.tourenplaner.dataimport.csv.CSVImport;
import de.elbelio.tourenplaner.dataimport.gps.GPSImport;
import de.elbelio.tourenplaner.dataimport.gps.GPXImport;
import de.elbelio.tourenplaner.dataimport.gps.GarminHstImport;
import de.elbelio.tourenplaner.dataimport.gps.GoogleEarthKMLImport;
import de.elbelio.tourenplaner.dataimport.gps.QDImport;
import de.elbelio.tourenplaner.tools.FITDecoder;
import de.elbelio.tourenplaner.tools.KMLTool;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class TourenplanerApp extends JApplet implements ActionListener {
    private static JFrame					mainwnd;					// Hauptfenster
    public final static Cursor                              hourglassCursor; // Sanduhr-Cursor
    public final static Cursor                              defaultCursor; // Standardcursor
    private MapPanel      					mappanel = null;
    public final UiState    uiState   = new UiState();	// UI state (selections, modes, highlights)
    public ImportedData importeddata = null;            	// Importierte Daten
    private GPSPathEditDialog   editdialog     = null;	// Dialog fuer Pfadeditor
    TourenplanerDataSource datasource = null;

    /**
     * Splits the single selected path at the current landmark of the current day of the current
     * tour into two new paths, saves and registers them, and removes the original. Needs exactly
     * one selected path and a current landmark, otherwise a warning is shown and nothing changes.
     */
    public void onAdminSplitPath(ActionEvent event, String param, String uuid) {
        List<Path>      pathlist = uiState.getSelectedPaths();
        Landmark   currentitem = getCurrentTour().getCurrentday().getCurrentLandmark();

        if ((pathlist == null) || (pathlist.size() == 0)) {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"),
                                          TPStrings.get("COMMON_MSGBOX_TITLE"),
                                          JOptionPane.WARNING_MESSAGE,
                                          getImageIcon("information2_48.png"));
            return;
        }

        if (pathlist.size() > 1) {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"),
                                          TPStrings.get("COMMON_MSGBOX_TITLE"),
                                          JOptionPane.WARNING_MESSAGE,
                                          getImageIcon("information2_48.png"));
            return;
        }

        if (currentitem == null) {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_GOOGLEEARTH_HOWTO"),
                                          TPStrings.get("COMMON_MSGBOX_TITLE"),
                                          JOptionPane.WARNING_MESSAGE,
                                          getImageIcon("information2_48.png"));
            return;
        }

        Path    path = pathlist.get(0);
        Point2D.Double posMinimal = path.getMinimalDistancePosition(currentitem.getPosition());
        double  dist = CoordinateUtils.getRealDistance(currentitem.getPosition(), posMinimal);

        // Distances over 100 (in CoordinateUtils.getRealDistance units) between the current
        // landmark and its nearest point on the path only ask for confirmation; answering yes or
        // closing the dialog continues the split, only NO aborts.
        if (dist > 100) {
            int rc = JOptionPane.showOptionDialog(this, TPStrings.get("QUESTION_SPLITPATH_LONGDISTANCE"),
                                                  TPStrings.get("COMMON_MSGBOX_TITLE"),
                                                  JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                                                  getImageIcon("help2_48.png"),
                                                  null, null);

            if (rc == JOptionPane.NO_OPTION) {
                return;
            }
        }

        // Paths with a positive id cannot be split at a UserLandmark; paths with an id of zero or
        // below may be.
        if ((path.getId() > 0) && (currentitem instanceof UserLandmark)) {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("ADMIN_NOSPLITATUSERLANDMARKS"),
                                          TPStrings.get("COMMON_MSGBOX_TITLE"),
                                          JOptionPane.WARNING_MESSAGE,
                                          getImageIcon("information2_48.png"));
            return;
        }

        // prepareSplitAtWaypoint runs before splitAtWaypointNeu so the path is set up for the
        // split at this landmark first.
        path.prepareSplitAtWaypoint(currentitem);

        List<Path> splitpaths = path.splitAtWaypointNeu(currentitem);

        // Only a result of exactly two parts counts as a split; null, one part or more than two
        // parts leave the original path untouched and show an error.
        if ((splitpaths != null) && (splitpaths.size() == 2)) {
            ImportWriter importwriter = new ImportWriter(datasource);
            importwriter.init();

            Iterator<Path> itSplitpaths = splitpaths.iterator();
            while (itSplitpaths.hasNext()) {
                // Each part takes over the author and state of the original path.
                Path    newpath = itSplitpaths.next();
                newpath.setAuthor(path.getAuthor());
                newpath.setState(path.getState());

                // A part without a start or end point is neither saved nor registered, but the
                // original is still deleted below, so such a split can leave only one part behind.
                if ((newpath.getStartPoint() == null) || (newpath.getEndPoint() == null)) {
                    continue;
                }

                importwriter.savePath(newpath);
                TourenplanerEngine.getInstance().registerPath(newpath,true);
            }

            // Originalen Pfad loeschen
            onAdminDeletePath(event, "quiet,noreload", null);
            uiState.resetSelectedPaths();
            TourenplanerEngine.getInstance().deregisterPath(path);
            updateViewRegionMenu();
            repaintActivePanel();
        } else {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_PATH_CANNOT_BESPLIT"),
                                          TPStrings.get("COMMON_MSGBOX_TITLE"),
                                          JOptionPane.WARNING_MESSAGE,
                                          getImageIcon("information2_48.png"));
        }

        return;
    }

    /**
     * Drops all imported data and the GPS edit landmark mark, and closes the edit dialog if open,
     * so the next import starts empty.
     */
    public void onAdminResetGPX(ActionEvent event, String param, String uuid) {
        importeddata = null;		// Importierte Daten loeschen		
        uiState.gpsEditLandmark = null;			// Sicherstellen, dass keine Landmarks mehr markiert sind
        repaintActivePanel();		// Karte neu zeichnen
        
        if (editdialog != null) {
        	editdialog.dispose();
            editdialog = null;
        }
    }

    /**
     * Loads one CSV or TXT file as a single imported path, replacing any imported data, and zooms
     * the active map to it.
     */
    public void onAdminLoadCSV(ActionEvent event, String param, String uuid) {
        boolean bHabeFile = false;

        String loadDir = UserSettings.getInstance().key_PATH_LOADGPXDIR.get();
        File   startdir = new File(loadDir);
        String filename;

        // Loops until a usable file is chosen; Cancel leaves the method without changing anything.
        // For a missing file or a directory, answering yes accepts it anyway, any other answer
        // opens the chooser again.
        do {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

            if (startdir.exists()) {
                fc.setCurrentDirectory(startdir);
            }

            fc.setFileFilter(OtherUtils.getFileFilter(new String[] {
                    ".csv",
                    ".txt"
                }, "CSV files (*.csv, *.txt)"));

            // Dialog anzeigen
            int state = fc.showOpenDialog(mainwnd);

            if (state != JFileChooser.APPROVE_OPTION) { // Nicht auf OK geklickt
                return;
            }

            File file = fc.getSelectedFile();
            filename = file.getAbsolutePath();
            loadDir  = file.getParent();

            if (!file.exists() || file.isDirectory()) {
                int rc = JOptionPane.showOptionDialog(mappanel,
                                                      TPStrings.get("ERROR_FILENOTFOUND"),
                                                      TPStrings.get("COMMON_MSGBOX_TITLE"),
                                                      JOptionPane.YES_NO_OPTION,
                                                      JOptionPane.QUESTION_MESSAGE,
                                                      getImageIcon("help2_48.png"),
                                                      null, null);

                // OK_OPTION and YES_OPTION have the same value, so the yes button of the YES_NO
                // dialog lands here.
                if (rc == JOptionPane.OK_OPTION) {
                    bHabeFile = true;
                }
            } else {
                bHabeFile = true;
            }
        } while (!bHabeFile);

        if (bHabeFile) {
            // The last used directory is stored only once a file is accepted.
            UserSettings.getInstance().key_PATH_LOADGPXDIR.set(loadDir);            
            CSVImport csvimport = new CSVImport(datasource);
            csvimport.loadCSVFile(filename);

            importeddata = new ImportedData();

            List<ImportedPath> list = new ArrayList<>();
            list.add(new ImportedPath(csvimport.path));
            importeddata.setImportedPaths(list);
            
            IMapPanelInterface  panel = getActiveMapPanel();
            if (panel != null) {
                panel.zoomTo(importeddata.getExtent());
            }
        }
    }

    /**
     * Imports one or more GPS files, picking the importer by file extension. With param "0" the
     * first successfully imported file replaces existing imported data; every later file, and
     * every file for any other param, is appended.
     */
    public void onAdminLoadGPSFile(ActionEvent event, String param, String uuid) {
        // parameter:
        // 0 = loesche vorhandene Daten, 1 = haenge an vorhandene Daten an
        List<String> filenames = new ArrayList<>(); // Dateinamen der ausgewaehlten Dateien
        boolean bHabeFile = false;

        String loadDir = UserSettings.getInstance().key_PATH_LOADGPXDIR.get();
        File   startdir = new File(loadDir);

        do {
            JFileChooser fc = new JFileChooser();
            fc.setMultiSelectionEnabled(true);
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

            if (startdir.exists()) {
                fc.setCurrentDirectory(startdir);
            }

            fc.setFileFilter(OtherUtils.getFileFilter(new String[] {
                    ".kml",
                    ".kmz",
                    ".gpx",
                    ".tcx",
                    ".hst",
                    ".crs",
                    ".fit"
                }, "GPS files (*.kml, *.kmz, *.gpx, *.tcx, *.hst, *.crs, *.fit)"));

            // Dialog anzeigen
            int state = fc.showOpenDialog(mainwnd);

            if (state != JFileChooser.APPROVE_OPTION) { // Nicht auf OK geklickt
                return;
            }

            // With several selected files, the loop ends as soon as at least one file is accepted,
            // and the directory remembered is that of the last file in the selection.
            for (File file : fc.getSelectedFiles()) {
                filenames.add(file.getAbsolutePath());
                loadDir = file.getParent();

                if (!file.exists() || file.isDirectory()) {
                    int rc = JOptionPane.showOptionDialog(mappanel,
                                                          TPStrings.get("ERROR_FILENOTFOUND"),
                                                          TPStrings.get("COMMON_MSGBOX_TITLE"),
                                                          JOptionPane.YES_NO_OPTION,
                                                          JOptionPane.QUESTION_MESSAGE,
                                                          getImageIcon("help2_48.png"),
                                                          null, null);

                    if (rc == JOptionPane.OK_OPTION) {
                        bHabeFile = true;
                    }
                } else {
                    bHabeFile = true;
                }
            }
        } while (!bHabeFile);

        if (bHabeFile) {
            // Hourglass is shown during import; both return paths below must restore the default
            // cursor.
            mainwnd.setCursor(hourglassCursor);
            uiState.drawsettings.setMarkPathMode(1);
            DrawSettings.markedPathColor = Color.ORANGE;
            UserSettings.getInstance().key_PATH_LOADGPXDIR.set(loadDir);

            // Alle Dateinamen durchgehen, beim ersten Mal vorhandene GPS-Daten ueberschreiben (ob Dateien zu importieren sind,
            // entscheidet der Benutzer), beim zweiten und alle weiteren GPS Daten anhaengen
            for (int i = 0; i < filenames.size(); i++) {
                String filename = filenames.get(i);
                String fname = filename.toLowerCase();

                // Passenden Importfilter zuordnen
                GPSImport gpsimport;

                if (fname.endsWith(".kmz") || fname.endsWith(".kml")) {
                    gpsimport = new GoogleEarthKMLImport();
                } else if (fname.endsWith(".gpx")) {
                    gpsimport = new GPXImport();
                } else if (fname.endsWith(".hst") || fname.endsWith(".tcx") || fname.endsWith(".crs")) {
                    gpsimport = new GarminHstImport();
                } else if (fname.endsWith(".fit")) {
                    gpsimport = new FITDecoder();
                } else {
                    // An unknown extension stops the whole import at that file; files imported
                    // before it stay in importeddata.
                    JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_FILETYPE_NOTFOUND"),
                                                  TPStrings.get("COMMON_MSGBOX_TITLE"),
                                                  JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
                    mainwnd.setCursor(defaultCursor);
                    return;
                }

                gpsimport.setFilename(filename);

                // A failed import of one file is skipped without a message, and then the next file
                // counts as i > 0, so it appends even with param "0".
                if (gpsimport.doImport()) {
                    // Sollen vorhandene GPS-Daten ueberschrieben werden?
                    boolean bClearGPSData = (("0".equals(param)) && (i == 0));

                    // A fresh ImportedData is also needed when nothing was imported yet, since
                    // appending requires an existing object.
                    if (bClearGPSData || (importeddata == null)) {
                        importeddata = new ImportedData();
                    }

                    importeddata.setImportedPathsFromPathList(gpsimport.getPaths(), bClearGPSData);

                    File file = new File(filename);
                    // Filename and path always reflect the last file imported successfully.
                    importeddata.setFilename(file.getName());
                    importeddata.setFilepath(file.getAbsolutePath());
                    
                    IMapPanelInterface  panel = getActiveMapPanel();
                    if (panel != null) {
                        panel.zoomTo(importeddata.getExtent());
                    }
                }
            }

            // Dialog zeigen?
            if (UserSettings.getInstance().key_GPSDIALOG_SHOW.getBoolean()) {
                onAdminEditGPX(null, null, null);
            }

            mainwnd.setCursor(defaultCursor);
        }
    }

    public void onShowGPS_GPX(ActionEvent event, String param, String uuid) {
        onShowGPS(OtherUtils.getFileFilter(".gpx", "GPS Exchange Format (*.gpx)"), new GPXImport());
    }

    public void onShowGPS_KML(ActionEvent event, String param, String uuid) {
        onShowGPS(OtherUtils.getFileFilter(new String[] {
                ".kml",
                ".kmz"
            }, "Google Earth files (*.kml, *.kmz)"), new GoogleEarthKMLImport());
    }

    public void onShowGPS_TCX(ActionEvent event, String param, String uuid) {
        onShowGPS(OtherUtils.getFileFilter(new String[] {
                ".tcx",
                ".hst",
                ".crs"
            }, "Garmin Format (*.tcx, *.hst, *.crs))"), new GarminHstImport());
    }

    /**
     * Shows a single GPS file with the given filter and importer; the result always replaces
     * existing imported data.
     */
    public void onShowGPS(FileFilter filter, GPSImport gpsimport) {
        boolean   bHabeFile = false;
        String    loadDir   = UserSettings.getInstance().key_PATH_LOADGPXDIR.get();

        // The default directory "C:\QD\Daten" is replaced by the tour directory when it does not
        // exist on this machine; a null setting is replaced as well.
        if ((loadDir == null) || ("C:\\QD\\Daten".equals(loadDir) && !(new File("C:\\QD\\Daten")).isDirectory())) {
            loadDir = UserSettings.getInstance().key_PATH_TOURENDIR.get();
        }

        File      startdir = new File(loadDir);
        String filename;

        do {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

            if (startdir.exists()) {
                fc.setCurrentDirectory(startdir);
            }

            fc.setFileFilter(filter);

            // Dialog anzeigen
            int state = fc.showOpenDialog(mainwnd);

            if (state != JFileChooser.APPROVE_OPTION) { // Nicht auf OK geklickt
                return;
            }

            File    file = fc.getSelectedFile();
            filename = file.getAbsolutePath();
            loadDir  = file.getParent();

            if (!file.exists() || file.isDirectory()) {
                int rc = JOptionPane.showOptionDialog(mappanel,
                                                      TPStrings.get("ERROR_FILENOTFOUND"),
                                                      TPStrings.get("COMMON_MSGBOX_TITLE"),
                                                      JOptionPane.YES_NO_OPTION,
                                                      JOptionPane.QUESTION_MESSAGE,
                                                      getImageIcon("help2_48.png"),
                                                      null, null);

                if (rc == JOptionPane.OK_OPTION) {
                    bHabeFile = true;
                }
            } else {
                bHabeFile = true;
            }
        } while (!bHabeFile);

        if (bHabeFile) {
            UserSettings.getInstance().key_PATH_LOADGPXDIR.set(loadDir);
            gpsimport.setFilename(filename);

            if (gpsimport.doImport()) {
                importeddata = new ImportedData();
                importeddata.setImportedPathsFromPathList(gpsimport.getPaths(), true);
                // Climb figures are computed for the imported paths; the result is not used here.
                Path.getClimb(gpsimport.getPaths(), null);
                
                File file = new File(filename);
                importeddata.setFilename(file.getName());
                importeddata.setFilepath(file.getAbsolutePath());
                
                IMapPanelInterface  panel = getActiveMapPanel();
                if (panel != null) {
                    panel.zoomTo(importeddata.getExtent());
                }
            }
        }
    }

    /**
     * Imports one or more QD import files. Unlike onAdminLoadGPSFile, the first file replaces
     * existing data for any param other than "1", including null, and the edit dialog is always
     * opened afterwards.
     */
    public void onAdminLoadQDImport(ActionEvent event, String param, String uuid) {
        // parameter:
        // 0 = loesche vorhandene Daten, 1 = haenge an vorhandene Daten an
        List<String> filenames = new ArrayList<>(); // Dateinamen der ausgewaehlten Dateien
        boolean bHabeFile = false;

        String loadDir = UserSettings.getInstance().key_PATH_LOADGPXDIR.get();
        File   startdir = new File(loadDir);

        do {
            JFileChooser fc = new JFileChooser();
            fc.setMultiSelectionEnabled(true);
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

            if (startdir.exists()) {
                fc.setCurrentDirectory(startdir);
            }

            fc.setFileFilter(OtherUtils.getFileFilter(".qdtp_imp", "QD Import Format (*.qdtp_imp)"));

            // Dialog anzeigen
            int state = fc.showOpenDialog(mainwnd);

            if (state != JFileChooser.APPROVE_OPTION) { // Nicht auf OK geklickt
                return;
            }

            for (File file : fc.getSelectedFiles()) {
                filenames.add(file.getAbsolutePath());
                loadDir = file.getParent();

                if (!file.exists() || file.isDirectory()) {
                    int rc = JOptionPane.showOptionDialog(mappanel,
                                                          TPStrings.get("ERROR_FILENOTFOUND"),
                                                          TPStrings.get("COMMON_MSGBOX_TITLE"),
                                                          JOptionPane.YES_NO_OPTION,
                                                          JOptionPane.QUESTION_MESSAGE,
                                                          getImageIcon("help2_48.png"),
                                                          null, null);

                    if (rc == JOptionPane.OK_OPTION) {
                        bHabeFile = true;
                    }
                } else {
                    bHabeFile = true;
                }
            }
        } while (!bHabeFile);

        if (bHabeFile) {
            uiState.drawsettings.setMarkPathMode(1);
            DrawSettings.markedPathColor = Color.ORANGE;
            UserSettings.getInstance().key_PATH_LOADGPXDIR.set(loadDir);

            // Alle Dateinamen durchgehen, beim ersten Mal vorhandene GPS-Daten ueberschreiben (ob Dateien zu importieren sind,
            // entscheidet der Benutzer), beim zweiten und alle weiteren GPS Daten anhaengen
            for (int i = 0; i < filenames.size(); i++) {
                String filename = filenames.get(i);

                // Passenden Importfilter zuordnen
                GPSImport gpsimport = new QDImport();

                gpsimport.setFilename(filename);

                if (gpsimport.doImport()) {
                    // Sollen vorhandene GPS-Daten ueberschrieben werden?
                    boolean bClearGPSData = false;

                    if ((!"1".equals(param)) && (i == 0)) {
                        bClearGPSData = true;
                    }

                    if (bClearGPSData || (importeddata == null)) {
                        importeddata = new ImportedData();
                    }

                    importeddata.setImportedPathsFromPathList(gpsimport.getPaths(), bClearGPSData);

                    File file = new File(filename);
                    importeddata.setFilename(file.getName());
                    importeddata.setFilepath(file.getAbsolutePath());
                    IMapPanelInterface  panel = getActiveMapPanel();
                    if (panel != null) {
                        panel.zoomTo(importeddata.getExtent());
                    }
                }
            }

            onAdminEditGPX(null, null, null);
        }
    }

    /**
     * Shows the imported paths in Google Earth as a temporary KML file. For any param other than
     * "1", importeddata is rebuilt from the GPXTool paths and replaces the old imported data.
     */
    public void onAdminShowGPX(ActionEvent event, String param, String uuid) {
        if (importeddata == null) {
            return;
        }

        de.elbelio.tourenplaner.dataimport.gps.GPXTool   gpxtool = new de.elbelio.tourenplaner.dataimport.gps.GPXTool();

        List<ImportedPath> list = importeddata.getImportedPaths();
        for (ImportedPath element : list) {
            gpxtool.addPath(element.getPath());
        }

        if (!"1".equals(param)) {
            importeddata = new ImportedData();
            // Here param is never "1", so the replace flag is always true.
            importeddata.setImportedPathsFromPathList(gpxtool.getPaths(), ("1".equals(param)) ? false : true);
            IMapPanelInterface  panel = getActiveMapPanel();
            if (panel != null) {
                panel.zoomTo(importeddata.getExtent());
            }
        }

        List<Path>   pathlist = gpxtool.getPaths();

        // The empty check comes after the rebuild above, so an empty import still leaves
        // importeddata replaced by an empty object.
        if (pathlist.size() == 0) {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHS_INCLUDED"),
                                          TPStrings.get("COMMON_MSGBOX_TITLE"),
                                          JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));

            return;
        }

        // Summen berechnen, wenn Anzeigedialog geoeffnet wird
        String title = null;

        // Totals and a title built from the affected regions are computed only when the GPS dialog
        // setting is on; otherwise the KML has a null title.
        if (UserSettings.getInstance().key_GPSDIALOG_SHOW.getBoolean()) {
            gpxtool.compileCumulations();
            Set<Region> hsaffectedRegions = findAffectedRegions(pathlist);
            title = gpxtool.getGETitle(hsaffectedRegions);
        }

        saveKMLFile(gpxtool, title, null, false);
    }

    /**
     * Writes the KML to the given file, or to a new temp file with prefix "elbelio_" when
     * filename is null, and opens it in Google Earth unless bquiet is set. Any failure while
     * writing or starting is shown as one error dialog.
     */
    public void saveKMLFile(de.elbelio.tourenplaner.dataimport.gps.GPXTool gpxtool, String title, String filename, boolean bquiet) {
        try {
            File tempfile;
            if (filename == null) {
                tempfile = getTempFile("elbelio_", ".kml");
            } else { 
                tempfile = new File(filename);
            }
            KMLTool.writeGPXKML(gpxtool, tempfile, true,
                    "ff7fff00", title
                   );

            if (!bquiet) {
                startGoogleEarth(tempfile.getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(mappanel,
                                          TPStrings.get("ERROR_SHOW_IN_GOOGLEEARTH"),
                                          TPStrings.get("COMMON_MSGBOX_TITLE"),
                                          JOptionPane.ERROR_MESSAGE,
                                          getImageIcon("information2_48.png"));
        }
    }
    
    /**
     * Returns every region that at least one path lies in. The cheap extent overlap test runs
     * first so isInRegion is called only for paths whose valid extent touches the region extent;
     * regions without a valid extent are skipped. An empty path list gives an empty set.
     */
    public HashSet<Region> findAffectedRegions(List<Path> pathlist) {
        HashSet<Region>	affectedRegions = new HashSet<Region>();
        for (Country country : TourenplanerEngine.getInstance().getCountryList()) {
            List<Region> regions = country.getRegions();
            for (Region region : regions) {
                Extent regionextent = region.getBoundary().getExtent();
                if ((regionextent == null) || !regionextent.isValid()) {
                    continue;
                }

                boolean isAffected = false;
                
                for (int k=0; k < pathlist.size(); k++) {
                    Path path = pathlist.get(k);
                    if (path.getExtent().isValid() && (!path.getExtent().isDisjunct(regionextent))) {
                        if (region.isInRegion(path)) {
                        	affectedRegions.add(region);
                        }
                    }
                }
            }
        }

        return affectedRegions;
    }

    /**
     * Loads the maps of all regions the imported paths touch, then opens a fresh, non-modal edit
     * dialog; maps must be loaded before setPathEndpoints so endpoints can be matched against
     * their paths.
     */
    public void onAdminEditGPX(ActionEvent event, String param, String uuid) {
        if (importeddata == null) {
            return;
        }

        List<ImportedPath>	importedpathlist = importeddata.getImportedPaths();
        List<Path> pathlist = new ArrayList<>();
        for (ImportedPath element : importedpathlist) {
            pathlist.add(element.getPath());
        }
        
        // Alle Regionen bestimmen, die der Pfade ueberlappen -> diese werden benoetigt, deren Pfade
        // bei der Zuordnung eine Rolle spielen
        
        HashSet<Region>	affectedRegions = findAffectedRegions(pathlist);
        Iterator<Region> itRegions = affectedRegions.iterator();
        while (itRegions.hasNext()) {
            Region region = itRegions.next();
            Country country = region.getCountry();
            RegionMap map;
            // Regions already loaded are skipped so each map is loaded only once.
            if (TourenplanerEngine.getLoadedMaps().containsRegion(country.getID(), region.getID())) {
            	continue;
            }
            long startLoad = System.currentTimeMillis();

            map = datasource.loadMap(country.getID(), region.getID(),
                    TourenplanerEngine.getLoadedMaps(),
                    TourenplanerEngine.getInstance().getCountryList(),
                    null);
            TourenplanerEngine.getLoadedMaps().add(map);
            long endLoad = System.currentTimeMillis();
            // Tiles are reset after every loaded map so the map shows the newly loaded data; the
            // load time in milliseconds is recorded for auditing.
            MapTileProviderList.getInstance().resetQDTPTiles();
            AuditService.getInstance().addInformation("LoadData.Map", (double) (endLoad-startLoad), null);
        }
 
        importeddata.setPathEndpoints();

        // Any old dialog is closed first, saving its position when it was visible, so only one
        // edit dialog exists at a time.
        if (editdialog != null) {
            if (editdialog.isVisible()) {
                editdialog.saveCurrentPosition();
                editdialog.dispose();
            }

            editdialog = null;
        }

        editdialog = new GPSPathEditDialog(mainwnd);

        editdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));

        editdialog.setResizable(false);
        editdialog.setModal(false);
        editdialog.pack();
        editdialog.setVisible(true);
    }
}
