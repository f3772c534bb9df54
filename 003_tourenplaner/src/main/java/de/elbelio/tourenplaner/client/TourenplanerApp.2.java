package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.data.AccessDataSource;
import de.elbelio.tourenplaner.client.data.DerbyDataSource;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.data.mySQLDataSource;
import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.TourPanel;
import de.elbelio.tourenplaner.client.gui.UiClick;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.maptile.MapTileProvider;
import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;
import de.elbelio.tourenplaner.common.maptile.mapsforge.MapsForgeConfig;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.OsCompatibility;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.common.util.ProfileSmoothingHelper;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.jdesktop.swingx.JXTipOfTheDay;
import org.jdesktop.swingx.tips.TipLoader;
import org.jdesktop.swingx.tips.TipOfTheDayModel;
import org.slf4j.Logger;

public class TourenplanerApp extends javax.swing.JApplet implements ActionListener {

    private static final Logger LOG;
    public static boolean tilesBackground;
    private static final java.util.Properties applicationProperties;
    private static javax.swing.JFrame mainwnd;
    public static final Cursor hourglassCursor;
    public static final Cursor defaultCursor;
    public MapsForgeConfig mapsForgeConfig = new MapsForgeConfig();

    private final Map<JComponent, UiClick.WithArg> menuitems = new HashMap<>();
    private Container GrundPanel = null;
    private MapPanel mappanel = null;
    public final UiState uiState = new UiState();
    private GMMapPanel gmmappanel = null;
    public JTabbedPane tabbedPane = null;
    private Tour currentTour = new Tour();
    public String useDataSource = null; // Sorgt dafür, dass standardmäßig der FileDataSource verwendet wird
    TourenplanerDataSource datasource = null;
    public TPAdmin tpadmin = null;
    public boolean isAdminMode = false;
    private boolean classicview = false;
    private String applicationDir;
    private String mapdefinitionfile;

    public final FeedbackClient feedbackClient;

    public MapTileProvider currentMapTileProvider;
    private FeedbackClient.LoginData elbelioUser;
    private TourPanel tourPanel;

    private void initApplication() {

        elbelioUser = feedbackClient.read();

        TourenplanerApp.initApplicationProperties();

        UserSettings settings = UserSettings.getInstance().withClasspathDefaultFile();

        settings.loadFromFile(applicationDir + "user.settings");
        mapsForgeConfig.load(settings);

        Landmark.createHightĺightTransparency(UserSettings.getInstance().key_HIGHLIGHT_COLS_TRANSPARENCY.get().floatValue());

        // A language forced earlier wins over the settings. "System", compared without case, means
        // follow the OS language.
        if (TPStrings.getForceLanguage() == null) {
            String forceLang = settings.key_LANGUAGE.get();
            if (OtherUtils.isValid(forceLang) && (forceLang.compareToIgnoreCase("System") != 0))
                TPStrings.forceLanguage(forceLang);
        }

        ProfileSmoothingHelper.initBrouterSettings();
        ProfileSmoothingHelper.initProfileSettings();

        // Datenbasis öffnen
        if ("mysql".equals(useDataSource))
            this.datasource = new mySQLDataSource();
        else if ("derby".equals(useDataSource))
            this.datasource = new DerbyDataSource();
        else if ("odbc".equals(useDataSource))
            this.datasource = new AccessDataSource();
        else
            this.datasource = new FileDataSource();

        // Datenquelle öffnen, Fehler zurückgeben
        boolean bShowDatsourceError = !datasource.open(false);

        // Administrations-Applikation starten (falls sinvoll)
        if (this.isAdminMode && "odbc".equals(useDataSource)) {
            // The admin tool is created only in admin mode with the odbc source, and it is dropped
            // again when it reports itself invalid.
            this.tpadmin = new TPAdmin();
            if (!this.tpadmin.isValid()) {
                this.tpadmin = null;
            }
        }

        // The classic view forces CLASSIC before tilesBackground is evaluated, so no provider is
        // switched on at the end of init.
        if (classicview) {
            settings.key_VIEW_TILEMAP.set("CLASSIC");
        }
        if (tilesBackground) {
            java.io.InputStream in = null;
            if (OtherUtils.isValid(this.mapdefinitionfile)) {
                try {
                    in = new java.io.FileInputStream(mapdefinitionfile);
                } catch (java.io.IOException e) {
                    LOG.error("MapDefinitions nicht gefunden: {}", mapdefinitionfile);
                }
            } else {
                String filename = settings.key_OPTION_MAPDEFFILE.get();
                if (OtherUtils.isValid(filename)) {
                    try {
                        in = new java.io.FileInputStream(filename);
                    } catch (Exception e) {
                        LOG.error("MapDefinitions nicht gefunden: {}", filename);
                    }
                }
            }
            // Falls back to the bundled mapdefinitions.xml when no definition file was given or
            // opening it failed.
            if (null == in)
                in = TourenplanerApp.class.getResourceAsStream("mapdefinitions.xml");
            // If no provider list loads, tiles stay enabled only when MapsForge is the chosen tile
            // map, since MapsForge needs no online definitions.
            if (!MapTileProviderList.initProviderList(in)) {
                // Keine Online-Tile Definitionen gefunden; dann nehme mindestens MapsForge Default
                tilesBackground = "MAPSFORGE".equals(settings.key_VIEW_TILEMAP.get());
            } else {
                /// vorgegebener wert, z.B. CLASSIC
                String tileMapId = settings.key_VIEW_TILEMAP.get().toUpperCase();
                // The stored id "OSMAREND" is mapped to "HIKEBIKEMAP" so older settings still find
                // a provider.
                if ("OSMAREND".equals(tileMapId))
                    tileMapId = "HIKEBIKEMAP";
                // An empty tile map id is replaced by CLASSIC, and CLASSIC is written back to the
                // settings.
                if (OtherUtils.isEmpty(tileMapId)) {
                    tileMapId = "CLASSIC";
                    settings.key_VIEW_TILEMAP.set(tileMapId);
                }
                currentMapTileProvider = MapTileProviderList.getInstance().hsMapTileProvider.get(tileMapId);
                // Unknown ids fall back to the first listed provider. If the list is empty, the
                // provider stays null.
                if ((currentMapTileProvider == null) && (MapTileProviderList.getInstance().listMapTileProvider.size() > 0)) {
                    currentMapTileProvider = MapTileProviderList.getInstance().listMapTileProvider.get(0);
                }
            }
        }

        // The engine must receive the data source before the menus and panels are built, because
        // those query the engine.
        TourenplanerEngine.getInstance().setDatasource(datasource);

        buildMenu();
        buildToolbar();

        this.mainwnd.addWindowFocusListener(new WindowFocusListener() {

            @Override
            public void windowLostFocus(WindowEvent e) {

            }

            @Override
            public void windowGainedFocus(WindowEvent e) {
                // Shift Insertmode notfalls reset
                boolean update = false;
                UiState.Insertmode mode;
                // Pops every key-driven insert mode that is still pushed. A modifier released
                // while another window had focus never delivers KEY_RELEASED here, so without this
                // the mode would stay stuck.
                while (null != (mode = uiState.getKeyInsertMode())) {
                    uiState.popInsertmode(mode);
                    update = true;
                }
                if (update)
                    updateSelmodeButtons();
            }
        });

        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e1 -> {
            if (e1.getID() == KeyEvent.KEY_PRESSED) {
                int modifiers = e1.getModifiersEx();
                // Ctrl pushes INSERT_AFTER only when no clicked SELECT_PATH is active and
                // Alt+Shift are not both held. This stops Ctrl from overriding the path selection.
                if ((e1.getKeyCode() == KeyEvent.VK_CONTROL) && (uiState.getClickedInsertMode() != UiState.Insertmode.SELECT_PATH) && !(e1.isAltDown() && e1.isShiftDown())) {
                    uiState.pushInsertmode(UiState.Insertmode.INSERT_AFTER);
                    updateSelmodeButtons();
                } else if (e1.getKeyCode() == KeyEvent.VK_ALT) {
                    // Alt with Shift already down selects a path, and Alt alone inserts before.
                    // Pressing Shift second is handled by the VK_SHIFT branch, so both key orders
                    // reach SELECT_PATH.
                    if ((modifiers & InputEvent.SHIFT_DOWN_MASK) > 0) {
                        uiState.pushInsertmode(UiState.Insertmode.SELECT_PATH);
                        updateSelmodeButtons();
                    } else {
                        uiState.pushInsertmode(UiState.Insertmode.INSERT_BEFORE);
                        updateSelmodeButtons();
                    }
                } else if (e1.getKeyCode() == KeyEvent.VK_SHIFT) {
                    if ((modifiers & InputEvent.ALT_DOWN_MASK) > 0) {
                        uiState.pushInsertmode(UiState.Insertmode.SELECT_PATH);
                        updateSelmodeButtons();
                    }
                } else if ((e1.getKeyCode() == KeyEvent.VK_ADD) && ((modifiers & OsCompatibility.KE_CTRLMETA_DOWN_MASK) > 0)) {
                    onZoomPlus(null, null, null);
                } else if ((e1.getKeyCode() == KeyEvent.VK_SUBTRACT) && ((modifiers & OsCompatibility.KE_CTRLMETA_DOWN_MASK) > 0)) {
                    onZoomMinus(null, null, null);
                }
            } else if (e1.getID() == KeyEvent.KEY_RELEASED) {
                e1.getModifiersEx();
                // Each release pops only the modes its own key could have pushed. Alt pops both
                // SELECT_PATH and INSERT_BEFORE because its press may have pushed either one.
                if (e1.getKeyCode() == KeyEvent.VK_CONTROL) {
                    uiState.popInsertmode(UiState.Insertmode.INSERT_AFTER);
                    updateSelmodeButtons();
                } else if (e1.getKeyCode() == KeyEvent.VK_ALT) {
                    uiState.popInsertmode(UiState.Insertmode.SELECT_PATH);
                    uiState.popInsertmode(UiState.Insertmode.INSERT_BEFORE);
                    updateSelmodeButtons();
                } else if (e1.getKeyCode() == KeyEvent.VK_SHIFT) {
                    uiState.popInsertmode(UiState.Insertmode.INSERT_BEFORE);
                    updateSelmodeButtons();
                }
            }
            // Returning false lets the key event continue to the focused component, so normal
            // typing and shortcuts still work.
            return false;
        });

        //Erzeuge das Panel, welches das Content Panel ultimativ beinhaltet.
        GrundPanel = new JPanel();

        GrundPanel.setLayout(new BorderLayout());

        // neue MapPanel Klasse
        mappanel = new MapPanel(this);

        // Text display modes are passed as bit values 1, 16 and 256. Only the 256 one follows a
        // user setting.
        this.uiState.drawsettings.setTextDisplayMode(1, true);
        this.uiState.drawsettings.setTextDisplayMode(16, true);
        this.uiState.drawsettings.setTextDisplayMode(256, settings.key_VIEW_KREUZUNGEN.getBoolean());

        this.uiState.drawsettings.setTextDisplayRegion(true);
        this.uiState.drawsettings.setMarkElbelioPaesse(true);
        this.uiState.drawsettings.setShowRelief(true);
        this.uiState.drawsettings.setShowNotAcceptedRoads(settings.key_VIEW_SHOW_NOT_ACCEPTED_ROADS.getBoolean());
        this.uiState.drawsettings.setShowRegionBoundaries(true);
        this.uiState.drawsettings.setShowLakes(true);
        this.uiState.drawsettings.setShowHotels(settings.key_VIEW_HOTELS.getBoolean());
        this.uiState.drawsettings.setConnectionStateMode((int) settings.key_VIEW_SHOWLANDMARKS.getLong());
        this.uiState.drawsettings.setMarkPathMode((int) settings.key_VIEW_HIGHLIGHTPATHS.getLong());
        this.uiState.drawsettings.setMarkAuthor(settings.key_VIEW_HIGHLIGHTPATHS_AUTHOR.get());
        this.uiState.drawsettings.setMarkMinImportedVersion((int) settings.key_VIEW_HIGHLIGHTPATHS_MIN.getLong());
        this.uiState.drawsettings.setMarkMaxImportedVersion((int) settings.key_VIEW_HIGHLIGHTPATHS_MAX.getLong());
        this.uiState.drawsettings.setSuppressNonHighlightedPaths(settings.key_VIEW_HIGHLIGHTPATHS_SUPPRESS.getBoolean());

        tabbedPane = new JTabbedPane();

        // Panel für die Karte auf der Hauptseite
        tabbedPane.add(TPStrings.get("COMMON_MAP"), mappanel);

        // The tile map panel exists only when tiles are enabled. Otherwise gmmappanel stays null.
        if (tilesBackground)
            gmmappanel = new GMMapPanel.ForUi(this);

        tourPanel = new TourPanel(this, currentTour);
        tabbedPane.add(TPStrings.get("LABEL_COMPLETE_TRIP"), tourPanel);

        tabbedPane.addChangeListener(e14 -> {
            Component comp = tabbedPane.getSelectedComponent();
            if (comp instanceof IMapPanelInterface) {
                // Switching to a map tab zooms to the current day, passed as its day number in
                // string form.
                int iDay = currentTour.getCurrentday().getDaynumber();
                onZoomDay(null, ((Integer) iDay).toString(), null);
            } else if (comp instanceof TourPanel) {
                TourPanel pan = (TourPanel) comp;
                pan.synchronizeSplitPanes(true);
                comp.repaint();
            } else if (comp instanceof DayPanelV2) {
                // Die ersten beiden Tabs sind Karte und Gesamttour
                int tabNo = tabbedPane.getSelectedIndex();
                // Day tabs start at index 2 because tab 0 is the map and tab 1 is the whole tour.
                // The third tab therefore maps to day index 0. Adding a tab before the day tabs
                // shifts this offset.
                onChangeDay(getActiveMapPanel(), currentTour.getDay(tabNo - 2));
            }
        });

        // Leere Tour erzeugen
        setCurrentTour(Tour.createEmpty(this));

        GrundPanel.add(tabbedPane, BorderLayout.CENTER);

        // Shortcuts für JTabbedPane
        this.tabbedPane.setMnemonicAt(0, KeyEvent.VK_K);

        updateViewRegionMenu();
        updateSelmodeButtons();

        // The data source error is shown only now, once the map panel can serve as the dialog
        // parent.
        if (bShowDatsourceError) {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_ODBC"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                    getImageIcon("information2_48.png"));
        }

        // Runs last, after the panels exist, because switching the provider needs them. CLASSIC
        // skips it.
        setNotClassicTileMap(settings.key_VIEW_TILEMAP.get());

    }

    /**
     * Passes the stored setting rather than the argument. The argument only decides whether to
     * switch at all.
     */
    private void setNotClassicTileMap(String autoTileMap) {
        if (!"CLASSIC".equals(autoTileMap))
            this.onSetMapTileProvider(null, UserSettings.getInstance().key_VIEW_TILEMAP.get(), null);
    }

    public void activatePanel(IMapPanelInterface panel) {
        if (panel instanceof GMMapPanel)
            tabbedPane.setSelectedComponent(this.gmmappanel);
        else if (panel instanceof MapPanel)
            tabbedPane.setSelectedComponent(this.mappanel);
    }

    /**
     * Initialisiert die Properties aus Tourenplaner.properties im Anwendungsverzeichnis
     */
    public static void initApplicationProperties() {
        // A missing or unreadable properties file is only logged, and startup continues without
        // it.
        String apppropertiesFile = RuntimeConfig.getInstance().applicationDir + "Tourenplaner.properties";
        try {
            applicationProperties.load(new FileInputStream(apppropertiesFile));
        } catch (IOException e) {
            LOG.warn("Start ohne Tourenplaner.properties: {}", apppropertiesFile);
        }
    }

    public void showTipOfDay() {
        // Tipps nur anzeigen wenn keine Files downgeloadet werden müssen
        if (datasource instanceof FileDataSource) {
            FileDataSource filedatasource = (FileDataSource) datasource;
            if (filedatasource.filesThatNeedUpdate.size() > 0)
                return;
        }

        java.util.Properties tips = new Properties();
        InputStream fis = null;
        try {
            String lang = java.lang.System.getProperty("user.language");
            if ((lang != null) && (lang.length() > 0)) {
                try {
                    // Prefers a tip file for the JVM's user language and otherwise uses the
                    // default TipOfTheDay.properties.
                    fis = TourenplanerApp.class.getResourceAsStream("TipOfTheDay_" + lang + ".properties");
                } catch (final Exception e) {
                    // Egal
                }
            }
            if (fis == null)
                fis = TourenplanerApp.class.getResourceAsStream("TipOfTheDay.properties");

            tips.load(fis);
            TipOfTheDayModel model = TipLoader.load(tips);
            JXTipOfTheDay totd = new JXTipOfTheDay(model);
            // Picks a start tip from the clock, so it varies per launch; the index is always in
            // [0, size). For example, 1000003 ms with 7 tips gives tip 3. An empty tips file would
            // make this a division by zero.
            int currenttip = (int) (java.lang.System.currentTimeMillis() % tips.size());
            totd.setCurrentTip(currenttip);
            totd.showDialog(mainwnd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leitet Menü- und Toolbar-Events an den registrierten Handler weiter
     */
    @Override
    public synchronized void actionPerformed(java.awt.event.ActionEvent event) {
        boolean bHandled = false;
        // Handlers are looked up by the event source component. Sources not registered in
        // menuitems are only logged.
        UiClick.WithArg fkt = menuitems.get(event.getSource());
        if (fkt != null) {
            // The hourglass is reset in finally, so a failing handler cannot leave the busy cursor
            // showing. The exception is printed and the event counts as unhandled.
            setCursor(hourglassCursor);
            try {
                fkt.click.onClick(event, fkt.arg, fkt.getUuid());
                bHandled = true;
            } catch (final Exception e2) {
                e2.printStackTrace();
            } finally {
                setCursor(defaultCursor);
            }
        }

        if (!bHandled) {
            LOG.error("Unbekannte event.getSource(): {}", event.getSource().getClass());
        }

        LOG.debug("Tour modified: {}", getCurrentTour().isModified());
    }

    /**
     * Cleanup runs before System.exit, because the exit ends the JVM right away.
     */
    public void onExitProgram(java.awt.event.ActionEvent event, String param, String uuid) {
        exitApplication();
        System.exit(0);
    }

    public void onZoomPlus(java.awt.event.ActionEvent event, String param, String uuid) {
        IMapPanelInterface panel = getActiveMapPanel();
        // The -1 arguments are passed when no mouse position is known, which is the case for
        // keyboard and menu zoom. A null active panel does nothing.
        if (panel != null)
            panel.zoomIn(-1, -1);
    }

    public void onZoomMinus(java.awt.event.ActionEvent event, String param, String uuid) {
        IMapPanelInterface panel = getActiveMapPanel();
        if (panel != null)
            panel.zoomOut(-1, -1);
    }

    public void onZoomNormal(java.awt.event.ActionEvent event, String param, String uuid) {
        IMapPanelInterface panel = getActiveMapPanel();
        if (panel != null)
            panel.zoomTo(TourenplanerEngine.getLoadedMaps().getExtent());
    }

    public void onZoomLast(java.awt.event.ActionEvent event, String param, String uuid) {
        // Uses the classic map panel directly, whatever tab is active.
        mappanel.zoomLast();
    }

    public void onZoomCurrentDay(java.awt.event.ActionEvent event, String param, String uuid) {
        Day currentday = currentTour.getCurrentday();
        IMapPanelInterface panel = getActiveMapPanel();
        if ((currentday != null) && (panel != null)) {
            Extent extent = currentday.getExtent();
            if (extent.isValid())
                panel.zoomTo(extent);
        }
    }

    public void onZoomCurrentTour(java.awt.event.ActionEvent event, String param, String uuid) {
        Extent extent = currentTour.getExtent();
        IMapPanelInterface panel = getActiveMapPanel();
        if (extent.isValid() && (panel != null))
            panel.zoomTo(extent);
    }

    public void onZoomDay(java.awt.event.ActionEvent event, String param, String uuid) {
        if (OtherUtils.isValid(param)) {
            // The param must be a decimal day index. Non-numeric text throws
            // NumberFormatException, and negative values are ignored.
            int idxDay = Integer.parseInt(param);
            if (idxDay >= 0) {
                Day day = currentTour.getDay(idxDay);
                IMapPanelInterface panel = getActiveMapPanel();
                if ((day != null) && (panel != null)) {
                    Extent extent = day.getExtent();
                    if (extent.isValid())
                        panel.zoomTo(extent);
                }

            }
        }
    }

    public void onZoomRegion(java.awt.event.ActionEvent event, String param, String uuid) {
        if (null == param)
            return;

        // The param must be a numeric region id. A null param returns early, and other non-numeric
        // text throws.
        Region region = TourenplanerEngine.getInstance().getRegion(Long.parseLong(param));
        IMapPanelInterface panel = getActiveMapPanel();
        if ((region != null) && (panel != null))
            panel.zoomTo(region.getBoundary().getExtent());
    }

    public void onZoomCountry(java.awt.event.ActionEvent event, String param, String uuid) {
        if (null == param)
            return;

        IMapPanelInterface panel = getActiveMapPanel();
        try {
            for (Country country : TourenplanerEngine.getInstance().getCountryList()) {
                List<Region> regions = country.getRegions();
                if (country.getID().equals(param)) {
                    Extent extent = new Extent();
                    for (Region region : regions) {
                        // Only loaded regions of the country widen the extent. A country with none
                        // loaded leaves the extent invalid, so no zoom happens.
                        if (TourenplanerEngine.isRegionLoaded(region.getID(), param)) {
                            extent.include(region.getBoundary().getExtent());
                        }
                    }
                    if (extent.isValid() && (panel != null))
                        panel.zoomTo(extent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateViewRegionMenu();

    }

    public void onTourLoad(java.awt.event.ActionEvent event, String param, String uuid) {
        // Any param containing "add" merges the file into the current tour. Otherwise the user is
        // first asked to save the open tour.
        boolean bAdd = ((param != null) && (param.indexOf("add") >= 0));
        if (!bAdd)
            checkSaveTour();

        boolean bHabeFile = false;
        File startdir = new File(UserSettings.getInstance().key_PATH_TOURENDIR.get());
        String filename;
        // The dialog loops until the user picks an existing regular file, or cancels, which
        // returns without loading.
        while (true) {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (startdir.exists())
                fc.setCurrentDirectory(startdir);
            fc.setFileFilter(OtherUtils.getFileFilter(new String[] { ".qdtp", ".qdtplink" }, "Tourenplaner-Dateien (*.qdtp)"));
            int state = fc.showOpenDialog(mainwnd);
            if (state != JFileChooser.APPROVE_OPTION)
                return;
            File file = fc.getSelectedFile();
            filename = file.getAbsolutePath();
            if (file.exists() && (!file.isDirectory())) {
                bHabeFile = true;
                break;
            } else
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_FILENOTFOUND"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                        JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
        }

        if (bHabeFile)
            loadFileIntoUi(bAdd, filename);
    }

    public void loadFileIntoUi(boolean bAdd, String filename) {
        // The suffix check ignores case. .qdtplink files go through QdtpLink, and all other files
        // are loaded as qdtp.
        if (filename.toLowerCase().endsWith(".qdtplink"))
            QdtpLink.loadIntoUi(filename,this);
        else
            QdtpFileFormat.loadTourIntoUi(filename, bAdd?currentTour:null,this);

        updateSelmodeButtons();
        // The freshly loaded state counts as unmodified, so the load itself does not trigger a
        // save prompt.
        currentTour.setModified(false);
        updateTitle();
    }

    public void onDayExportGPX(java.awt.event.ActionEvent event, String param, String uuid) {
        refreshTourInfo();
        // A missing or unparsable param falls back to day 0. Tour info is refreshed first so the
        // export sees current data.
        ExportUi.dayExportGPX(this.currentTour, intFromStringArg(param, 0), mappanel, this.mainwnd);
    }

}
