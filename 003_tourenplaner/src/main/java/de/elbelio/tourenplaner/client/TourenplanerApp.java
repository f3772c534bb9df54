package de.elbelio.tourenplaner.client;
import com.google.common.base.Stopwatch;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.AskForUpdateDialog;
import de.elbelio.tourenplaner.client.gui.ContextMenuHandler;
import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.FileDropHandler;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.GPSPathEditDialog;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.PathInfoDialog;
import de.elbelio.tourenplaner.client.gui.SelectImportVersionDialog;
import de.elbelio.tourenplaner.client.gui.SplashWindow;
import de.elbelio.tourenplaner.client.gui.TourPanel;
import de.elbelio.tourenplaner.client.gui.UiClick;
import de.elbelio.tourenplaner.client.gui.UpdateDialog;
import de.elbelio.tourenplaner.client.qdservice.ListenInfo;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.maptile.MapTileProvider;
import de.elbelio.tourenplaner.common.maptile.mapsforge.MapsForgeConfig;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.dataimport.ImportedData;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TourenplanerApp extends JApplet implements ActionListener {

    private static final long serialVersionUID = -1L;

    // must run before the logger is created
    static {
        // Uses log4j2.properties from the working directory if present. The property must be set
        // before any logger is initialised.
        File file = new File("log4j2.properties");
        if( file.isFile() )
            System.setProperty("log4j.configurationFile", file.toURI().toString());
    }

    private static final Logger LOG = LoggerFactory.getLogger(TourenplanerApp.class);

    private static final String[] LANGUAGES = {"de", "en", "fr", "es", "no"};

    public static boolean tilesBackground = true;
    public static final boolean correctSpikes = true;

    private static final String versionRaw = "1.1.0";

    public static final int VERSION_MAJOR = 1;
    public static final int VERSION_MINOR = 1;
    public static final int VERSION_REVISION = 0;
    /**
     * A raw version starting with "x" is turned into a string by getVersionString. Otherwise the
     * version is built from the three numbers, zero-padded, e.g. 1.01.00.
     */
    public static final String VERSION = versionRaw.startsWith("x") ? getVersionString(versionRaw)
            : String.format("%d.%02d.%02d", VERSION_MAJOR, VERSION_MINOR, VERSION_REVISION);
    public static final int INTERNAL_VERSION = 1001000;
    public static long DATAFILE_VERSION = 6;
    public static final String FKMODE_NONE = "NONE";
    public static final String FKMODE_ORT = "ORT";
    public static final String FKMODE_PATH = "PATH";
    public static final String FKMODE_PATHSTATE = "PATHSTATE";
    public static final String FKMODE_COL = "COL";
    public static final String FKMODE_AUTHOR = "AUTHOR";

    private static final Properties applicationProperties = new Properties();

    private static JFrame mainwnd = null;

    public static final Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
    public static final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

    public MapsForgeConfig mapsForgeConfig = new MapsForgeConfig();
    private JPopupMenu popupMenu = null;
    private final JMenu daySelectMenu = new JMenu();
    private final JMenu daySelectMenuPopup = new JMenu();
    private final JMenu viewDayMenu = new JMenu();
    private final JMenu viewRegionMenu = new JMenu();
    private JMenu viewStageStyleMenu = null;
    private JMenu exportDayGPXMenu = null;
    private JMenu exportDayTCXMenu = null;
    private JMenu exportDayPDFMenu = null;
    private JMenu exportDayAllMenu = null;
    private JMenu exportDayProfilePDFMenu = null;
    private JMenu exportDayMapPDFMenu = null;
    private JMenu exportDayMapRoadbookPDFMenu = null;
    private JMenu exportDayMapPNGMenu = null;
    private JMenu highlightColsMenu = null;
    private JMenu highlightColsPopupMenu = null;
    private JMenu cloudMenu = new JMenu();
    private JMenu cloudMenuPopup = new JMenu();
    private final TourItem contextItem = null;
    private final Map<JComponent, UiClick.WithArg> menuitems = new HashMap<>();
    private final Map<String, JMenuItem> functionMenus = new HashMap<>();
    private Container GrundPanel = null;
    private MapPanel mappanel = null;
    public final UiState uiState = new UiState();
    private GMMapPanel gmmappanel = null;
    public JTabbedPane tabbedPane = null;
    private Tour currentTour = new Tour();
    public ImportedData importeddata = null;
    private GPSPathEditDialog editdialog = null;
    private JTextField searchField = null;
    private JComboBox<Day.SelectorItem> daySelector = null;
    private JButton buttonSelmodeBefore = null;
    private JButton buttonSelmodeSelect = null;
    private JButton buttonSelmodeAfter = null;
    private JButton buttonSelmodePath = null;
    private JButton buttonDeleteSelected = null;
    private JButton buttonCustomlandmark = null;
    private JButton buttonUndo;
    private JButton buttonRedo;
    private JButton buttonBrouter = null;
    private JButton buttonQdtpn = null;
    private JButton buttonInfo = null;
    private JButton buttonPictures = null;
    private Color buttonBackground = null;
    public String useDataSource = null;
    TourenplanerDataSource datasource = null;
    public TPAdmin tpadmin = null;
    private final HashMap<Integer, DayPanelV2> dayPanels = new HashMap<>();

    private static final HashMap<String, ImageIcon> m_hImageIcons = new HashMap<>();

    JToolBar toolbar = null;
    public boolean isAdminMode = false;
    public boolean isGuideMode = false;
    private boolean isGPSMode = true;
    private boolean isFeedback = true;
    private boolean classicview = false;
    public boolean showScale = false;
    private String funktionkeymode = TourenplanerApp.FKMODE_NONE;
    private String patheditID = null;

    private String startFilename = null;
    private String startaction = null;

    private String applicationDir;
    {
        try {
            // Canonical path of the working directory. If resolving it fails, "." is used instead.
            this.applicationDir = new File(".").getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            this.applicationDir = ".";
        }
    }
    private final String username ;

    private String mapdefinitionfile = null;

    private boolean bMapdefinitionsChanged = false;

    public final FeedbackClient feedbackClient = new FeedbackClient(this);

    private final List<String> tempFiles = new ArrayList<>();

    public MapTileProvider currentMapTileProvider = null;
    private String lastMapTileProviderID = null;
    private final HashMap<String, JRadioButtonMenuItem> hsMaptileMenuitems = new HashMap<>(); /* contains mappings between IDs and menu item */

    private static TourenplanerApp app = null;

    public static String LINEFEED = "\r\n";

    private FeedbackClient.LoginData elbelioUser = null;
    private List<ListenInfo> qdListen = null;

    private String sLanguage = null;

    private PathInfoDialog pathinfodialog = null;
    private SelectImportVersionDialog selectImportVersionDialog = null;

    public static boolean MERCATOR = false;

    public static boolean SHOW_SQZ = true;

    public final List<String> errorInfo = new ArrayList<>();

    /**
     * Fallback map view, given as lower-left and upper-right corners, used when no valid last
     * extent is stored.
     */
    public final static Extent defaultExtent = new Extent(
            new Position3D(-6.69802, 41.28548),
            new Position3D(21.11246,55.22804));

    public HashSet<Path> hsPathsInRadius = new HashSet<>();

    private static final Map<String, String> programFiles = new HashMap<String, String>() {
        {
            put("pdfviewer", "/usr/bin/evince");
            put("browser", "/opt/kde3/bin/konqueror");
            put("googleearth", "/usr/local/bin/googleearth");
        }
    };

    private TourPanel tourPanel;

	private final ContextMenuHandler cmh;

    private static final Set<Long> highlightCols = new HashSet<>();
    private static final Set<Long> myClimbedCols = new HashSet<>();

	private final FileDropHandler dropHandler;

    static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());


    public TourenplanerApp() {
        this.username = "(unbekannt)";
        this.cmh = null;
        this.dropHandler = new FileDropHandler(this);
    }

    public static void main(final String args[]) {
        app = new TourenplanerApp();

        AuditService.init();

        app.evaluateArgs(args);

        // Replaces the "\r\n" default with the platform separator. Only the standalone main path
        // does this.
        LINEFEED = System.getProperty("line.separator");

        mainwnd = new JFrame();
        mainwnd.setTransferHandler(app.dropHandler);

        if ("true".equals(UserSettings.getInstance().key_DEBUG_OBSERVE_DISPATCHER.get())) {
            EventQueue eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
            // Debug aid: a replacement event queue logs every event whose dispatch takes longer
            // than 50 ms, with the stack trace of the code that posted it.
            eventQueue.push(new EventQueue() {
                Stopwatch stopWatch = Stopwatch.createUnstarted();
                HashMap<AWTEvent, Exception> annotations = new HashMap<AWTEvent, Exception>();

                @Override
                protected void dispatchEvent(AWTEvent event) {
                    stopWatch.reset().start();
                    super.dispatchEvent(event);
                    // The entry is removed after each dispatch so the map only holds events still
                    // waiting. Events that were never posted through postEvent have no entry, so
                    // remove is null for them.
                    Exception remove = annotations.remove(event);
                    // Only dispatches longer than 50 ms are logged. The reset at the start of
                    // dispatchEvent makes this time cover just this one event.
                    if (stopWatch.elapsed().toMillis() > 50) {
                        LOG.debug("[{}] time :{} for {} {} {}", annotations.size(), stopWatch, event.getID(), remove,
                                event.getClass().getSimpleName());
                        if (remove != null) {
                            remove.printStackTrace();
                        }
                    }
                }

                @Override
                public void postEvent(AWTEvent theEvent) {
                    // Records a RuntimeException as a stack-trace snapshot of the poster, so a
                    // slow dispatch can be traced back to where the event came from.
                    annotations.put(theEvent, new RuntimeException("postedBy"));
                    super.postEvent(theEvent);
                }
            });
        }

        app.initApplication();

        mainwnd.setIconImage(getImageIcon("offline-tourenplaner48x48.png").getImage());
        mainwnd.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                if (UserSettings.getInstance().key_STARTUP_TIPOFDAY.getBoolean()) {
                    app.showTipOfDay();
                }
            }

            public void windowClosing(WindowEvent e) {
                app.exitApplication();
                System.exit(0);
            }
        });
        mainwnd.getContentPane().add(app.toolbar, BorderLayout.NORTH);
        mainwnd.getContentPane().add(app.GrundPanel, BorderLayout.CENTER);
        mainwnd.pack();

        mainwnd.setVisible(true);

        SplashWindow.disposeSplash();

        // apply start position
        String wndPos = UserSettings.getInstance().key_POSITION_MAINWND.get();
        // The stored window position is either "maximized" or four space-separated integers "x y
        // width height", as written by exitApplication.
        if ("maximized".equals(wndPos)) {
            mainwnd.setExtendedState(mainwnd.getExtendedState() | Frame.MAXIMIZED_BOTH);
        } else if (wndPos != null && wndPos.length() > 0) {
            // Malformed or incomplete position strings are ignored, and the window keeps the size
            // set by pack().
            try {
                StringTokenizer tok = new StringTokenizer(wndPos, " ");
                int x = Integer.parseInt(tok.nextToken());
                int y = Integer.parseInt(tok.nextToken());
                int width = Integer.parseInt(tok.nextToken());
                int height = Integer.parseInt(tok.nextToken());
                mainwnd.setBounds(x, y, width, height);
            } catch (Exception e) {
            } // ignore
        }

        // The steps below run after the window is visible, so dialogs raised by loading a start
        // file or by the update check have a parent on screen.
        app.updateTitle();

        app.testStartFile();
        onUpdatedRemoteVersions();
        app.testLoadRegions();

        // The "CREATESER" start action generates the ser files right after startup.
        if( app.startaction != null && "CREATESER".equals(app.startaction) ) {
            LOG.info("Erzeuge SERRR");
            app.onAdminGenerateSerFiles(null,null,null);
        }
    }

    public static void onUpdatedRemoteVersions() {
        // Update checks apply only to the file-based data source. Any other source skips this
        // method entirely.
        if (app.datasource instanceof FileDataSource) {
            boolean bNeedUpdate = false;
            long last = UserSettings.getInstance().key_UPDATE_LAST.get();
            long elapsed = System.currentTimeMillis() - last;
            // Update interval setting: 0 checks on every start, 1 daily, 2 weekly, 3 every 30
            // days. Any other value never triggers a check.
            switch ((int) UserSettings.getInstance().key_UPDATE_INTERVAL.getLong()) {
                case 0:
                    bNeedUpdate = true;
                    break;
                case 1:
                    // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. The long literal keeps the
                    // larger products, such as the 30-day value of 2,592,000,000, from overflowing
                    // int.
                    if (elapsed > 1000L * 60 * 60 * 24) bNeedUpdate = true;
                    break;
                case 2:
                    if (elapsed > 1000L * 60 * 60 * 24 * 7) bNeedUpdate = true;
                    break;
                case 3:
                    if (elapsed > 1000L * 60 * 60 * 24 * 30) bNeedUpdate = true;
                    break;
            }

            FileDataSource filedatasource = (FileDataSource) app.datasource;

            if( bNeedUpdate ) {
                filedatasource.loadVersions();
                // A newer data file format than this build understands is only reported. No file
                // update is offered in that case.
                if (DATAFILE_VERSION < filedatasource.currentVersion) {
                    JOptionPane.showMessageDialog(app.mappanel, TPStrings.get("MSG_NEWVERSION_AVAILABLE"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                            getImageIcon("information2_48.png"));
                } else if (filedatasource.filesThatNeedUpdate.size() > 0 && UpdateDialog.getValidDataDirectory() != null) {
                    AskForUpdateDialog askdialog = new AskForUpdateDialog(mainwnd, filedatasource.filesThatNeedUpdate);
                    askdialog.pack();
                    askdialog.setModal(true);
                    askdialog.setVisible(true);
                    if (askdialog.doUpdate) {
                        UpdateDialog dialog = new UpdateDialog(mainwnd, filedatasource.filesThatNeedUpdate);
                        dialog.pack();
                        dialog.setModal(true);
                        dialog.show();
                    }
                    // The map is repainted whether or not the user accepted, so a finished update
                    // shows up at once.
                    IMapPanelInterface panel = app.getActiveMapPanel();
                    if( panel != null )
                        panel.repaintMap();
                }
            }
        }
    }

    /**
     * Zooms first, so a tour loaded from the start file can override the restored view.
     */
    public void testStartFile() {

        /* prüfe, ob beim Start eine Datei übergeben wurde */

        zoomToLastExtent();

        if (startFilename != null) {
            File testfile = new File(startFilename);
            if (testfile.exists()) {
                // Files ending in ".qdtplink", compared case-insensitively, are link files.
                // Anything else is loaded as a tour file.
                if (startFilename.toLowerCase().endsWith(".qdtplink")) {
                    QdtpLink.loadIntoUi(startFilename,this);
                } else {
                    QdtpFileFormat.loadTourIntoUi(startFilename, null, this);
                }
            } else {
                JOptionPane.showMessageDialog(mappanel,
                        TPStrings.get("ERROR_OPENFILE", startFilename),
                        TPStrings.get("COMMON_MSGBOX_TITLE"),
                        JOptionPane.ERROR_MESSAGE,
                        getImageIcon("information2_48.png"));
            }
        }

    }

    /**
     * Restores the last map view when that setting is on. An empty or invalid stored value falls
     * back to defaultExtent. An extent that does not parse as valid leaves the view unchanged.
     */
    private void zoomToLastExtent() {
        if( UserSettings.getInstance().key_STARTUP_SHOWLASTEXTENT.getBoolean() ) {
            String sExtent = UserSettings.getInstance().key_STARTUP_LASTEXTENT.get();
            Extent extent;
            if( OtherUtils.isValid(sExtent) ) {
                extent = Extent.parse(sExtent);
            } else {
                extent = defaultExtent;
            }
            if( extent.isValid() ) {
                IMapPanelInterface panel = getActiveMapPanel();
                if( panel != null )
                    panel.zoomTo(extent);
            }
        }
    }

    private void testLoadRegions() {
        UserSettings settings = UserSettings.getInstance();
        if( settings.key_STARTUP_LOADLASTREGIONS.getBoolean() ) {
            String s = settings.key_STARTUP_LASTREGIONS.get();
            if( s != null ) {
                // Stored regions are ';'-separated numeric IDs. A non-numeric token throws
                // NumberFormatException and aborts startup at this point.
                StringTokenizer tok = new StringTokenizer(s,";");
                while( tok.hasMoreTokens() ) {
                    String sRegion = tok.nextToken();
                    loadRegion("",Long.parseLong(sRegion),true);
                }
                mappanel.repaintMap();
            }
        }
        // The region menu is refreshed even when no regions were loaded.
        updateViewRegionMenu();
    }

    /**
     * Order matters: the tour and map definitions are saved while the UI still exists, then the
     * settings are written, temp files are removed, and the data source is closed last.
     */
    private void exitApplication() {

        checkSaveTour();

        if (bMapdefinitionsChanged) {
            int rc = JOptionPane.showOptionDialog(this, TPStrings.get("QUESTION_MAPDISPLAYCHANGED"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, getImageIcon("help2_48.png"), null, null);
            if (rc == JOptionPane.YES_OPTION) onDisplayMapSave(null, null, null);
        }

        UserSettings settings = UserSettings.getInstance();
        settings.key_VIEW_SHOWLANDMARKS.set(app.uiState.drawsettings.getConnectionStateMode());

        // The panel is looked up with false, unlike the other getActiveMapPanel calls. If no panel
        // is returned, the stored last extent is left unchanged.
        IMapPanelInterface panel = getActiveMapPanel(false);
        if( panel != null ) {
            if( settings.key_STARTUP_SHOWLASTEXTENT.getBoolean() && panel.getExtent() != null ) {
                Extent panelExtent = panel.getExtent();
                if( panel instanceof GMMapPanel ) {
                    // for the Google map panel the stored extent is adjusted by a tenth of its width
                    double extentwidth = -Math.abs(panelExtent.getUr().getX() - panelExtent.getLl().getX());
                    panelExtent = panelExtent.getExtentWithMargin(extentwidth / 10);
                }
                settings.key_STARTUP_LASTEXTENT.set(panelExtent.toString());
            } else {
                // Clearing the value makes the next start fall back to defaultExtent.
                settings.key_STARTUP_LASTEXTENT.set("");
            }
        }

        if( settings.key_STARTUP_LOADLASTREGIONS.getBoolean() ) {
            settings.key_STARTUP_LASTREGIONS.set(TourenplanerEngine.getLoadedMaps().getRegionsAsString());
        } else {
            settings.key_STARTUP_LASTREGIONS.set("");
        }

        if( (mainwnd.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0 ) {
            settings.key_POSITION_MAINWND.set("maximized");
        } else {
            Dimension dim = mainwnd.getSize();
            // Written in the same "x y width height" format that main parses at startup.
            String s  = String.format("%d %d %d %d",mainwnd.getX(),mainwnd.getY(),(int)dim.getWidth(),(int)dim.getHeight());
            settings.key_POSITION_MAINWND.set(s);
        }

        mapsForgeConfig.store(settings);

        // getApplicationDir() is concatenated directly with the file name, so the file path
        // depends on whether the directory string ends with a separator.
        settings.saveToFile(app.getApplicationDir()+"user.settings");

        // File.delete failures are not checked. Undeletable temp files simply remain.
        for (String element : app.tempFiles) {
            File file = new File(element);
            file.delete();
        }

        datasource.close();
    }

    /**
     * Offers to save only if the tour was modified. Declining discards nothing here, and the
     * caller continues either way.
     */
    public void checkSaveTour() {
        if (currentTour.isModified()) {
            int rc = JOptionPane.showOptionDialog(this, TPStrings.get("QUESTION_SAVE_MODIFIED_TOUR"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, getImageIcon("help2_48.png"), null, null);
            if (rc == JOptionPane.YES_OPTION) onTourSave(null, null, null);
        }
    }

    public static JFrame getMainWnd() {
        return mainwnd;
    }

    public MapPanel getMappanel() {
        return mappanel;
    }

    public GMMapPanel getGMMappanel() { return gmmappanel; }

    /**
     * Always false while imported data is present, whatever the UI state says.
     */
    public boolean getAskForTourStart() {
        boolean rc = uiState.getAskForTourStart();
        if (importeddata != null) rc = false;
        return rc;
    }

    public void setAskForTourStart(boolean val) {
        uiState.setAskForTourStart(val);

    }

    public String getApplicationDir() {
        return this.applicationDir;
    }

    public String getUsername() {
        return this.username;
    }

    /**
     * Set only by main, so this is null when the class is used as an applet.
     */
    public static TourenplanerApp getApplicationInstance() {
        return app;
    }

    public static Properties getApplicationProperties() {
        return applicationProperties;
    }

    /**
     * Null and empty values both yield the default.
     */
    public static String getApplicationPropertyString(String key, String defaultValue) {
        String s = applicationProperties.getProperty(key);
        if (s == null || s.length() == 0) s = defaultValue;
        return s;
    }

    /**
     * Missing, empty and unparseable values all yield the default.
     */
    public static int getApplicationPropertyInt(String key, int defaultValue) {
        String s = applicationProperties.getProperty(key);
        int rc;
        if (s == null || s.length() == 0)
            rc = defaultValue;
        else {
            try {
                rc = Integer.parseInt(s);
            } catch (Exception ex) {
                rc = defaultValue;
            }
        }
        return rc;
    }

    /**
     * Missing, empty and unparseable values all yield the default.
     */
    public static double getApplicationPropertyDouble(String key, double defaultValue) {
        String s = applicationProperties.getProperty(key);
        double rc;
        if (s == null || s.length() == 0)
            rc = defaultValue;
        else {
            try {
                rc = Double.parseDouble(s);
            } catch (Exception ex) {
                rc = defaultValue;
            }
        }
        return rc;
    }

}
