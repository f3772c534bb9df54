package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.UiClick;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import de.elbelio.tourenplaner.dataimport.ImportedPath;
import de.elbelio.tourenplaner.tools.CRSTool;
import de.elbelio.tourenplaner.tools.GPXTool;
import de.elbelio.tourenplaner.tools.KMLTool;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import javax.swing.JApplet;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

public class TourenplanerApp extends JApplet implements ActionListener {

    public static final String VERSION;
    private static JFrame mainwnd;
    
    /** allg. Menu-Items, Zuordnung zu UI-Komponente und Menü-ID */
    private final Map<JComponent, UiClick.WithArg> menuitems = new HashMap<JComponent, UiClick.WithArg>();
    /**
     * Funktions-Menü-Items, nach Schlüssel abgelegt.
     */
    private final Map<String, JMenuItem> functionMenus = new HashMap<String, JMenuItem>();
    /** Karte */
    private MapPanel mappanel = null;
    /**
     * aktueller Status der UI.
     */
    public final UiState uiState = new UiState();

    /**
     * enthält alle Tabs des Hauptfensters zur UI
     */
    public JTabbedPane tabbedPane = null;
    /** aktuelle Tour des Users */
    private Tour currentTour =  new Tour(); 
    /** importierte Daten */
    public ImportedData importeddata = null;
    // Anzeige im UI:
    // - aktueller  Tag
    private JComboBox<Day.SelectorItem> daySelector = null;
    private final HashMap<Integer,DayPanelV2> dayPanels = new HashMap<Integer,DayPanelV2>();
    /** Webservice-Client */
    public final FeedbackClient feedbackClient;
    /** User für das Hochladen von Touren */
    private FeedbackClient.LoginData elbelioUser;

    public void onAdminExportGPS2CRS(java.awt.event.ActionEvent event, String param, String uuid) {
        if(importeddata==null)
            return;
        List<ImportedPath> list = importeddata.getImportedPaths();
        if(list == null || list.size()==0)
            return;
        // Only the first imported path is written to CRS; any further imported paths are ignored
        // by this export.
        ImportedPath imported = list.get(0);
        List<Path> pathlist = new ArrayList<Path>(); 
        pathlist.add(imported.getPath());
        String filename = "";
        boolean bHabeFile = false;
        // Falls back to the tour directory when no GPX export directory has been stored yet; the
        // CRS, GPX and KML admin exports all share this one setting.
        String exportdir = UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get();
        if(exportdir==null)
            exportdir = UserSettings.getInstance().key_PATH_TOURENDIR.get();
        File startdir = new File(exportdir);
        // Loops until the user confirms a target: Cancel leaves the method, answering "No" to the
        // replace question or picking a directory shows the chooser again, pre-filled with the
        // last chosen name.
        do {
            File filestart = new File(filename);
            JFileChooser fc = new JFileChooser();
            fc.setSelectedFile(filestart);
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (startdir.exists())
                fc.setCurrentDirectory(startdir);
            fc.setFileFilter(OtherUtils.getFileFilter(".crs", "MENU_TOUR_EXPORT_CRS" ));
            int state = fc.showSaveDialog(mainwnd);
            if (state != JFileChooser.APPROVE_OPTION)
                return;
            File file = fc.getSelectedFile();
            filename = file.getAbsolutePath();
            exportdir = file.getParent();
            int idxExtension = filename.lastIndexOf('.');
            // Only appends ".crs" when the last dot sits more than five characters before the end,
            // so a name with a short extension of up to four letters keeps it. Example: "tour.xyz"
            // has its dot at index 4 and length 8, 4 < 3 is false, so it stays; "tour" has no dot
            // (index -1), so it becomes "tour.crs".
            if (idxExtension < filename.length() - 5) {
                filename = filename + ".crs";
                file = new File(filename);
            }
            if (file.exists()) {
                int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE"), TPStrings
                    .get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    getImageIcon("help2_48.png"), null, null);
                if(rc == JOptionPane.YES_OPTION){
                    bHabeFile = true;
                }
            } else if (file.isDirectory()) {
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"), TPStrings
                    .get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            }
            else
                bHabeFile = true;
       } while(!bHabeFile);
       if (bHabeFile) {
           try {
               // The export directory is persisted only after a file was accepted, so cancelling
               // the chooser leaves the previous setting untouched.
               UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(exportdir);
               int count=-1;
               if(UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS.getBoolean())
               {   count = (int)UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.getLong();
                   // A reduce count below 10 is treated as "no reduction" (-1), so a configured
                   // value of 5 exports every waypoint.
                   if(count<10) count=-1;
               }
               // The stored speed is truncated to a whole number; anything outside 1..100 falls
               // back to 30, e.g. a stored 0 or 250 both export with speed 30.
               double speed = UserSettings.getInstance().key_GPS_EXPORT_SPEED.get().longValue();
               if(speed < 1 || speed >100)
                   speed = 30;
               CRSTool.writePathlist(pathlist, new File(filename),count,speed, new GregorianCalendar(),null);
           } catch (Exception e) {
               e.printStackTrace();
               JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings
                       .get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
           }
       }


    }
    public void onAdminExportGPS2GPX(java.awt.event.ActionEvent event, String param, String uuid) {
        if(importeddata==null)
            return;
        List<ImportedPath> list = importeddata.getImportedPaths();
        if(list == null || list.size()==0)
            return;
        List<Path> pathlist = new ArrayList<Path>(); 
        // Unlike the CRS export, every imported path is collected and written into the single GPX
        // file.
        for(ImportedPath imported: list){
            pathlist.add(imported.getPath());
        }
        String filename = "";
        boolean bHabeFile = false;
        String exportdir = UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get();
        if(exportdir==null)
            exportdir = UserSettings.getInstance().key_PATH_TOURENDIR.get();
        File startdir = new File(exportdir);
        do {
            File filestart = new File(filename);
            JFileChooser fc = new JFileChooser();
            fc.setSelectedFile(filestart);
             fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (startdir.exists())
                fc.setCurrentDirectory(startdir);
            fc.setFileFilter(OtherUtils.getFileFilter(".gpx", "MENU_TOUR_EXPORT_GPX" ));
            int state = fc.showSaveDialog(mainwnd);
            if (state != JFileChooser.APPROVE_OPTION)
            return;
            File file = fc.getSelectedFile();
            filename = file.getAbsolutePath();
            exportdir=file.getParent();
            
            int idxExtension = filename.lastIndexOf('.');
            // Same extension rule as the CRS export: ".gpx" is appended unless a dot lies within
            // the last five characters.
            if (idxExtension < filename.length() - 5) {
                filename = filename + ".gpx";
                file = new File(filename);
            }
            if (file.exists()) {
                int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE"), TPStrings
                        .get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                        getImageIcon("help2_48.png"), null, null);
                if(rc == JOptionPane.YES_OPTION){
                    bHabeFile = true;
                }
            }else if(file.isDirectory()){
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"), TPStrings
                    .get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            }
            else
                bHabeFile = true;
            } while(!bHabeFile);
            if (bHabeFile)
                try {
                    UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(exportdir);
                    int count=-1;
                    if(UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS.getBoolean())
                    {   count = (int)UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.getLong();
                        if(count<10) count=-1;
                    }
                    double speed = UserSettings.getInstance().key_GPS_EXPORT_SPEED.get().longValue();
                    if(speed < 1 || speed >100)
                        speed = 30;
                    GPXTool.writePathlist(pathlist, new File(filename),"",speed, new GregorianCalendar());
                } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings
                            .get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
                }


    }
    /**
     * Without imported data this does nothing at all; with imported data but no paths it warns the
     * user instead of returning silently like the CRS and GPX exports.
     */
    public void onAdminExportGPS2KML(java.awt.event.ActionEvent event, String param, String uuid) {
        if(importeddata!=null){
            List<ImportedPath> list = importeddata.getImportedPaths();
            if(list == null || list.size()==0){
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHS_INCLUDED"), TPStrings
                    .get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
                return;
            }
            String filename = "";
            boolean bHabeFile = false;
            String exportdir = UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get();
            if(exportdir==null)
                exportdir = UserSettings.getInstance().key_PATH_TOURENDIR.get();
            File startdir = new File(exportdir);
            do {
                File filestart = new File(filename);
                JFileChooser fc = new JFileChooser();
                fc.setSelectedFile(filestart);
                 fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                if (startdir.exists())
                    fc.setCurrentDirectory(startdir);
                fc.setFileFilter(OtherUtils.getFileFilter(".kml", "MENU_TOUR_EXPORT_KML" ));
                int state = fc.showSaveDialog(mainwnd);
                if (state != JFileChooser.APPROVE_OPTION){
                    return;
                }
                File file = fc.getSelectedFile();
                filename = file.getAbsolutePath();
                exportdir=file.getParent();
                int idxExtension = filename.lastIndexOf('.');
                if (idxExtension < filename.length() - 5) {
                    filename = filename + ".kml";
                    file = new File(filename);
                }
                if (file.exists()) {
                    int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE"), TPStrings
                            .get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                            getImageIcon("help2_48.png"), null, null);
                    if(rc == JOptionPane.YES_OPTION){
                        bHabeFile = true;
                    }
                }else if(file.isDirectory()){
                    JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"), TPStrings
                        .get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
                }
                else
                    bHabeFile = true;
                } while(!bHabeFile);
                if (bHabeFile)
                    try {
                        UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(exportdir);
                        de.elbelio.tourenplaner.dataimport.gps.GPXTool gpxtool = new de.elbelio.tourenplaner.dataimport.gps.GPXTool();
                        List<ImportedPath> pathlist = importeddata.getImportedPaths();
                        for(ImportedPath element:pathlist){
                            gpxtool.addPath(element.getPath());
                        }
                        List<Path> paths = gpxtool.getPaths();
                        // Cumulations and the title built from affected regions are computed only
                        // when the GPS dialog setting is on; otherwise the KML is written from the
                        // plain paths.
                        if (UserSettings.getInstance().key_GPSDIALOG_SHOW.getBoolean()){
                            gpxtool.compileCumulations();
                            HashSet<Region> hsaffectedRegions = findAffectedRegions(paths);
                            gpxtool.getGETitle(hsaffectedRegions);
                        }
                        saveKMLFile(gpxtool, null, filename, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings
                                .get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
                    }
        }
    }


    public void onDayExportTCX(java.awt.event.ActionEvent event, String param, String uuid) {
        refreshTourInfo();
        ExportUi.tourExportTCX(currentTour, intFromStringArg(param, 0), mappanel, mainwnd);
    }
    public void onTourExportAll(java.awt.event.ActionEvent event, String param, String uuid) {
        refreshTourInfo();
        ExportUi.tourExportAll(currentTour, mappanel, mainwnd);
    }
    public void onTourExportTipp(java.awt.event.ActionEvent event, String param, String uuid) {
        refreshTourInfo();
        ExportUi.tourExportTipp(currentTour, mappanel, mainwnd);
    }
    public void onTourUploadTipp(java.awt.event.ActionEvent event, String param, String uuid) {
        onUploadForType(ExportUi.FileSet.tipp, 
                UserSettings.getInstance().key_TIPP_UPLOAD_URL.get(), 
                null);
    }
    public void onUploadForType(ExportUi.FileSet fileset, String url, String knownKey) {
        refreshTourInfo();
        ExportUi.tourUpload(currentTour, mappanel, feedbackClient, mainwnd, elbelioUser, fileset, url, knownKey);
        // The tour is marked unmodified after the upload call regardless of what the upload did.
        currentTour.setModified(false);
    }
    public void onTourExportKML(java.awt.event.ActionEvent event, String param, String uuid) {

        if (currentTour.isEmpty()) {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings
                    .get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }
        String filename = "";
        // Pre-fills the chooser with the tour's current file name, its extension swapped for
        // ".kml".
        if(currentTour.getCurrentfilename()!=null)
            filename = OtherUtils.removeFileExtension(currentTour.getCurrentfilename())+".kml";
        // Uses the stored export directory as is, without the tour-directory fallback the admin
        // exports apply.
        File startdir= new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
        boolean bHabeFile = false;
        do {
            File filestart = new File(filename);
            JFileChooser fc = new JFileChooser();
            fc.setSelectedFile(filestart);
             fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (startdir.exists())
                fc.setCurrentDirectory(startdir);
            fc.setFileFilter(OtherUtils.getFileFilter(".kml", "MENU_TOUR_EXPORT_KML" ));
            int state = fc.showSaveDialog(mainwnd);
            if (state != JFileChooser.APPROVE_OPTION)
                return;
            File file = fc.getSelectedFile();
            filename = file.getAbsolutePath();
            // The directory is stored as soon as a file is picked, even if the user then declines
            // to replace it or the write fails.
            UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());
            int idxExtension = filename.lastIndexOf('.');
            if (idxExtension < filename.length() - 5) {
                filename = filename + ".kml";
                file = new File(filename);
            }
            if (file.exists()) {
                int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE"), TPStrings
                    .get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    getImageIcon("help2_48.png"), null, null);
                if(rc == JOptionPane.YES_OPTION){
                    bHabeFile = true;
                }
            }else if(file.isDirectory()){
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"), TPStrings
                    .get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            }
            else
                bHabeFile = true;
       } while(!bHabeFile);
       if (bHabeFile)
           try {
               KMLTool.writeTourKML(currentTour, new File(filename));
           } catch (Exception e) {
               e.printStackTrace();
               JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings
                       .get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
           }


    }

    public void onTourSave(ActionEvent event, String param, String uuid) {

        if (currentTour.isEmpty()) {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings
                    .get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }
        String filename = "";
        if (currentTour.getCurrentfilepath() != null)
            filename = currentTour.getCurrentfilepath();
        
        boolean bHabeFile = false;
        
        File file = new File(filename);
        // With param "noSelection" and an existing file the tour is saved straight back without
        // showing the chooser.
        if("noSelection".equals(param) && file.exists() )
            bHabeFile = true;
        else {
            File startdir = new File(file.exists() ? file.getParent():UserSettings.getInstance().key_PATH_TOURENDIR.get());
            do {
                JFileChooser fc = new JFileChooser();
                fc.setSelectedFile(file);
    
                fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                if (startdir.exists())
                    fc.setCurrentDirectory(startdir);
                fc.setFileFilter(OtherUtils.getFileFilter(".qdtp", "Tourenplaner-Dateien (*.qdtp)"));
    
                int state = fc.showSaveDialog(mainwnd);
                if (state != JFileChooser.APPROVE_OPTION)
                    return;
                file = fc.getSelectedFile();
                filename = file.getAbsolutePath();
                int idxExtension = filename.lastIndexOf('.');
                if (idxExtension < filename.length() - 5) {
                    filename = filename + ".qdtp";
                    file = new File(filename);
                }
                // Overwriting the tour's own current file needs no confirmation; only a different
                // existing file asks before replacing.
                if (file.exists() && !filename.equals(currentTour.getCurrentfilepath())) {
                    int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE"), TPStrings
                        .get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                        getImageIcon("help2_48.png"), null, null);
                    if(rc == JOptionPane.YES_OPTION){
                        bHabeFile = true;
                    }
                }else if(file.isDirectory()){
                    JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"), TPStrings
                        .get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
                }
                else
                    bHabeFile = true;
           } while(!bHabeFile);
        }
        if (bHabeFile)
            try {
                // Tour info is refreshed right before writing so the saved file holds the current
                // UI state.
                refreshTourInfo();
                QdtpFileFormat.save(filename, currentTour, getUsername(), VERSION);
                // The modified flag is cleared only when the save succeeded; on an exception it
                // stays set.
                currentTour.setModified(false);
            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings
                        .get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            }
        // File name and window title are updated after the try block, so this also runs when the
        // save itself failed.
        currentTour.setCurrentfilename(file.getName());
        updateTitle();
    }

    public void onTourReset(ActionEvent event, String param, String uuid) {

        // Gives the user the chance to save unsaved changes before the tour is replaced by a fresh
        // one.
        checkSaveTour();
        QdtpFileFormat.loadTourIntoUi(null, null, this);
    }

    public void onTourAddDay(ActionEvent event, String param, String uuid) {
        Day day = new Day(currentTour, this);
        currentTour.getCurrentday();
        currentTour.addDay(day);

        addDayUi(day, true);

        changeCurrentDay(day);

    }

    private void addDayUi(Day day, boolean interactive) {

        DayPanelV2 tagespanel;

        tagespanel = new DayPanelV2(day, this);
        // Only a day without tour items asks for a tour start and, when interactive, takes its
        // initial map extent from the active tab, or else from the last tab or the main map.
        if (day.getTourItems().isEmpty()) {
            uiState.setAskForTourStart(true);
            if (interactive) {
                // Anfangsausschnitt der Karte des neuen Tages aus dem aktiven bzw. letzten Tab übernehmen
                Extent initExtent = null;
                Component comp = tabbedPane.getSelectedComponent();
                if (comp instanceof IMapPanelInterface)
                    initExtent = ((IMapPanelInterface) comp).getExtent();
                else if (comp instanceof DayPanelV2)
                    initExtent = ((DayPanelV2) comp).mapTab.getMappanel().getExtent();
                else
                if(tabbedPane.getTabCount()>0){
                    // getTabComponentAt returns the custom tab header component, not the tab's
                    // content, so this check on the last tab is against the header.
                    Component lastComp = tabbedPane.getTabComponentAt(tabbedPane.getTabCount()-1);
                    if (lastComp instanceof DayPanelV2)
                        initExtent = ((DayPanelV2) lastComp).mapTab.getMappanel().getExtent();
                    else
                        initExtent = mappanel.getExtent();
                }
                tagespanel.mapTab.getMappanel().setZoomExtent(initExtent);
            }
        }
        tabbedPane.add(tagespanel.getTabTitle(), tagespanel);
        // The panel is keyed by the day's position in the tour, so it has to be stored after the
        // day was added to the tour; otherwise indexOf yields -1.
        dayPanels.put(day.tour.getDays().indexOf(day), tagespanel);
        // Adding a day ends any pending insert mode.
        uiState.setInsertmode(UiState.Insertmode.INSERT_NONE);

        // The day view menu is rebuilt so it includes the new day.
        updateViewDayMenu(new MenuCreationHelper(this, menuitems, functionMenus));
    }
    
    /**
     * repaint active pane (without userinput or other activity)
     */
    public void repaintActivePane(){
        // Assumes a tab is selected; with no tabs getSelectedComponent returns null.
        tabbedPane.getSelectedComponent().repaint();
    }
    /**
     * paint Panel immediatly
     */
    public void paintActivePanelImmediately(){
        Component component = tabbedPane.getSelectedComponent();
        // Only a MapPanel tab is painted immediately; other tab types are left to the normal
        // repaint.
        if(component instanceof MapPanel){
                    MapPanel panel = (MapPanel)component;
                    panel.paintImmediately(0, 0, panel.getWidth(), panel.getHeight());
        }
    }
    
    public void onTourReverse(ActionEvent event, String param, String uuid) {
        Component selectedpane = tabbedPane.getSelectedComponent();
        // After reversing, day panels are re-bound in tab order: the j-th DayPanelV2 tab gets the
        // j-th day, and non-day tabs are skipped without advancing j.
        currentTour.reverseTour();
        int j=0;
        for (int i = 0; i < tabbedPane.getComponentCount()&&
            j < currentTour.getSize(); ++i) {
          Component component = tabbedPane.getComponentAt(i);
          if(component instanceof DayPanelV2){
              DayPanelV2 daypanel = (DayPanelV2)component;
              daypanel.setDay((currentTour.getDay(j)));
              ++j;
          }
        }
        // Every day's title is refreshed because reversing changes each day's position in the
        // tour.
        for (int i = 0; i < currentTour.getSize(); ++i) {
            updateDaypanelTitle(currentTour.getDay(i));
        }
        // With an active map panel the map is repainted; otherwise, if a day tab was selected
        // before the reverse, that panel is repainted instead.
        IMapPanelInterface panel = getActiveMapPanel();
        if(panel!=null) {
            panel.repaintMap();
            updateDaypanelTitle(currentTour.getCurrentday());
        }
         else if (selectedpane instanceof DayPanelV2){
             DayPanelV2 daypanel = (DayPanelV2)selectedpane;
             daypanel.repaint();
             updateDaypanelTitle(daypanel.getDay());
         }
        daySelector.repaint();
        
        
    }

}
