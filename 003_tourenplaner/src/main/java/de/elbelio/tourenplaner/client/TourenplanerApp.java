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
import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.waldura.tw.DijkstraEngine;
import de.elbelio.tourenplaner.client.data.AccessDataSource;
import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.DerbyDataSource;
import de.elbelio.tourenplaner.client.data.FeedbackInfo;
import de.elbelio.tourenplaner.client.data.mySQLDataSource;
import de.elbelio.tourenplaner.client.gui.AboutDialog;
import de.elbelio.tourenplaner.client.gui.AuthorSelectDialog;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.FeedbackAgreementDialog;
import de.elbelio.tourenplaner.client.gui.FeedbackDialog;
import de.elbelio.tourenplaner.client.gui.FeedbackImportDialog;
import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.client.gui.GPSExportDialog;
import de.elbelio.tourenplaner.client.gui.ImageSizeDialog;
import de.elbelio.tourenplaner.client.gui.LandmarkReplacementDialog;
import de.elbelio.tourenplaner.client.gui.LegendPanel;
import de.elbelio.tourenplaner.client.gui.LoginDialog;
import de.elbelio.tourenplaner.client.gui.RoadbookMapOptionDialog;
import de.elbelio.tourenplaner.client.gui.SpeedOptionDialog;
import de.elbelio.tourenplaner.client.gui.TourItemSelectDialog;
import de.elbelio.tourenplaner.client.gui.ValueInputDialog;
import de.elbelio.tourenplaner.client.gui.brouter.BrouterEmbedding;
import de.elbelio.tourenplaner.client.gui.dialog.OneWaySelectDialog;
import de.elbelio.tourenplaner.client.gui.dialog.PathProfileDialog;
import de.elbelio.tourenplaner.client.gui.dialog.PathProfileEditDialog;
import de.elbelio.tourenplaner.client.gui.options.DirectoryOptionsDialog;
import de.elbelio.tourenplaner.client.gui.options.MapsforgeSettingsDialog;
import de.elbelio.tourenplaner.client.gui.options.ProcessUnconnectedLandmarksDialog;
import de.elbelio.tourenplaner.client.gui.options.StartOptionsDialog;
import de.elbelio.tourenplaner.client.qdservice.QdServiceClient;
import de.elbelio.tourenplaner.client.undo.Undo;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Facility;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.map.UserLandmark;
import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;
import de.elbelio.tourenplaner.common.util.BoolWatcher;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OsCompatibility;
import de.elbelio.tourenplaner.common.util.ProfileSmoothingHelper;
import de.elbelio.tourenplaner.dataimport.ImportWriter;
import de.elbelio.tourenplaner.dataimport.ImportedPath;
import de.elbelio.tourenplaner.dataimport.csv.CSVImport;
import de.elbelio.tourenplaner.dataimport.gps.GPSImport;
import de.elbelio.tourenplaner.dataimport.gps.GPXImport;
import de.elbelio.tourenplaner.dataimport.gps.GarminHstImport;
import de.elbelio.tourenplaner.dataimport.gps.GoogleEarthKMLImport;
import de.elbelio.tourenplaner.dataimport.gps.QDImport;
import de.elbelio.tourenplaner.dataimport.kml.KMLImport;
import de.elbelio.tourenplaner.tools.CRSTool;
import de.elbelio.tourenplaner.tools.ElbelioTool;
import de.elbelio.tourenplaner.tools.FITDecoder;
import de.elbelio.tourenplaner.tools.FeedbackImport;
import de.elbelio.tourenplaner.tools.GPXTool;
import de.elbelio.tourenplaner.tools.GarminMapGenerator;
import de.elbelio.tourenplaner.tools.KMLGenerate;
import de.elbelio.tourenplaner.tools.KMLTool;
import de.elbelio.tourenplaner.tools.PathTool;
import de.elbelio.tourenplaner.tools.RegionTool;
import de.elbelio.tourenplaner.tools.SRTMTool;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowFocusListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import org.jdesktop.swingx.JXTipOfTheDay;
import org.jdesktop.swingx.tips.TipLoader;
import org.jdesktop.swingx.tips.TipOfTheDayModel;
import org.jdesktop.swingx.util.OS;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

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
        // The field initialisers already created the settings while app was still null (with a
        // temporary data folder); they start again from the application folder given now.
        UserSettings.init(app.getApplicationDir());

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


    private void initApplication() {

        elbelioUser = feedbackClient.read();

        TourenplanerApp.initApplicationProperties();

        UserSettings settings = UserSettings.getInstance().withClasspathDefaultFile();

        settings.loadFromFile(applicationDir + "user.settings");
        mapsForgeConfig.load(settings);

        Landmark.createHighlightTransparency(UserSettings.getInstance().key_HIGHLIGHT_COLS_TRANSPARENCY.get().floatValue());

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
                } else if (e1.getKeyCode() >= KeyEvent.VK_F1 && e1.getKeyCode() <= KeyEvent.VK_F12 && modifiers == 0
                        && (SwingUtilities.getRoot(e1.getComponent()) == mainwnd || SwingUtilities.getRoot(e1.getComponent()) instanceof GPSPathEditDialog)) {
                    // plain F1 to F12 in the main window or the GPS track editor (the menu's map keys add Alt+Ctrl)
                    onFunctionKey(new ActionEvent(e1.getSource(), ActionEvent.ACTION_PERFORMED, null), "F" + (e1.getKeyCode() - KeyEvent.VK_F1 + 1));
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

        tabbedPane.addChangeListener(e -> {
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
            // showing. The exception is logged and the event counts as handled.
            setCursor(hourglassCursor);
            try {
                fkt.click.onClick(event, fkt.arg, fkt.getUuid());
                bHandled = true;
            } catch (final Exception e2) {
                LOG.error("Fehler bei Ausführung der Menüaktion", e2);
                bHandled = true;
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
        if("noSelection".equals(param) && file.isFile() )
            bHabeFile = true;
        else {
            File startdir = new File(file.isFile() ? file.getParent():UserSettings.getInstance().key_PATH_TOURENDIR.get());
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
                    Component lastComp = tabbedPane.getComponentAt(tabbedPane.getTabCount()-1);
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


	///////////////////////// Application-Methods /////////////////

	/** Displays the currently shown tour in Google Earth */
	public void onTourShowGoogleEarth(ActionEvent event, String param, String uuid) {
		final List<Path> paths = currentTour.getPaths();
		if (paths.size() != 0) {
			try {
				final File tempfile = getTempFile("elbelio_", ".kml");
				KMLTool.writeTourKML(currentTour, tempfile);
				startGoogleEarth(tempfile.getAbsolutePath());
			} catch (final Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SHOW_IN_GOOGLEEARTH"),
						TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
			}
		} else {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOTOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		}
	}


	/** Methode, um einen Tag umzudrehen */
	public void onDayReverse(ActionEvent event, String param, String uuid) {
		Component selectedpane = tabbedPane.getSelectedComponent();

		final IMapPanelInterface panel = getActiveMapPanel();
		if (panel != null) {
			// On a map tab the tour's current day is reversed; on a day tab the day shown in that
			// tab is reversed, which may differ from the current day.
			currentTour.getCurrentday().reverse();
			panel.repaintMap();
			updateDaypanelTitle(currentTour.getCurrentday());
		} else if (selectedpane instanceof DayPanelV2) {
			DayPanelV2 daypanel = (DayPanelV2) selectedpane;
			daypanel.getDay().reverse();
			daypanel.repaint();
			updateDaypanelTitle(daypanel.getDay());
		}
		daySelector.repaint();
	}


	public void onDayDeleteCurrentItem(ActionEvent event, String param, String uuid) {

		tabbedPane.getSelectedComponent();
		final IMapPanelInterface panel = getActiveMapPanel();
		if (panel != null) {
			final Day day = currentTour.getCurrentday();
			if (day.getCurrentLandmark() == null) {
				JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NO_LANDMARK_SELECTED"),
						TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
			} else {
				// The deletion runs inside observeDelta so the change is recorded for undo; a
				// failed delete reports that the landmark is not part of this day.
				day.undo.observeDelta(() -> {
					if (!day.deleteCurrentItem(uiState)) {
						JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_LANDMARK_NOT_PARTOF_DAY"),
								TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
								getImageIcon("information2_48.png"));
					}
				});
				panel.repaintMap();
				updateDaypanelTitle(day);
			}
		}
		daySelector.repaint();
	}


	/** Teilt einen Tag an einem landmark */
	public void onDaySplit(ActionEvent event, String param, String uuid) {
		final IMapPanelInterface panel = getActiveMapPanel();
		if (panel != null) {

			final Day oldday = currentTour.getCurrentday();
			if (oldday.getCurrentLandmark() == null) { return; }

			// Only occurrences of the selected landmark inside the day can be split points; start
			// and end points are removed because splitting there would leave an empty day. The
			// loop runs backwards so removing by index does not skip entries.
			final List<TourItem> listSelected = oldday.getTouritemsByID(oldday.getCurrentLandmark().getId());
			for (int i = listSelected.size() - 1; i >= 0; i--) {
				TourItem touritem = listSelected.get(i);
				if (oldday.isEndpoint(touritem) || oldday.isStartpoint(touritem)) {
					listSelected.remove(i);
				}
			}
			TourItem splititem = null;
			if (listSelected.size() == 0) {
				JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOSPLIT_AT_ENDPOINTS"),
						TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
				return;
			} else if (listSelected.size() == 1) {
				splititem = listSelected.get(0);
			} else if (listSelected.size() > 1) {
				final TourItemSelectDialog selectdialog = new TourItemSelectDialog(mainwnd);

				selectdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
				selectdialog.setPossibleLandmarks(listSelected);
				selectdialog.pack();
				selectdialog.centerWindow();
				selectdialog.setResizable(false);
				selectdialog.setModal(true);
				selectdialog.setVisible(true);

				if (selectdialog.isCancelled()) { return; }
				splititem = selectdialog.getSelectedItem();
			}
			// A null result means the day was not split; the map is still repainted and the tour
			// recalculated.
			final Day newday = oldday.split(splititem);
			if (newday != null) {
				final int index = currentTour.insertAfterCurrent(newday);
				LOG.debug("Index: {}", index);
				LOG.debug("tabbedPane.getTabCount(): {}", tabbedPane.getTabCount());
				final DayPanelV2 tagespanel = new DayPanelV2(newday, this);
				// The new day's tab belongs at index + 2 because of the two tabs in front of the
				// day tabs; when that slot lies past the last tab the panel is appended instead.
				if (index <= tabbedPane.getTabCount() - 2) {
					tabbedPane.insertTab(tagespanel.getTabTitle(), null, tagespanel, null, index + 2);
				} else {
					tabbedPane.add(tagespanel.getTabTitle(), tagespanel);
				}
				dayPanels.put(index, tagespanel);
				changeCurrentDay(newday);
			}
			panel.repaintMap();
			currentTour.recalcTour(false);
			resetTabTitles();
			onChangeTour();
		}
	}


	/**
	 * Returns the current routing mode
	 */
	public DijkstraEngine.DjkMode currenRoutingMode() {
		// External routing is used only when the BRouter insert mode is on and the Qdtp mode is
		// off; otherwise the mode comes from user settings.
		if (!uiState.isInsertQdtp() && uiState.isInsertBrouter()) {
			return DijkstraEngine.DjkMode.external;
		} else {
			return UserSettings.getInstance().key_ROUTING_MODE.getMode();
		}

	}


	/** Kopiert einen Tag */
	public void onDayCopy(ActionEvent event, String param, String uuid) {
		final IMapPanelInterface panel = getActiveMapPanel();
		if (panel != null) {
			final Day oldday = currentTour.getCurrentday();
			final Day newday = new Day(currentTour, this);
			final int index = currentTour.insertAfterCurrent(newday);
			// Each item is copied with both numeric arguments set to 0.0 rather than shared, so
			// the two days can be edited independently.
			for (int i = 0; i < oldday.getTourItems().size(); i++) {
				newday.getTourItems().add(new TourItem(oldday.getTourItems().get(i), 0.0, 0.0));
			}
			newday.recalc.nowOrLater();
			currentTour.setCurrentday(newday);
			final DayPanelV2 tagespanel = new DayPanelV2(newday, this);
			if (index <= tabbedPane.getTabCount() - 2) {
				tabbedPane.insertTab(tagespanel.getTabTitle(), null, tagespanel, null, index + 2);
			} else {
				tabbedPane.add(tagespanel.getTabTitle(), tagespanel);
			}
			dayPanels.put(index, tagespanel);
			rebuildDaySelector(index);
			panel.repaintMap();
			currentTour.recalcTour(false);
			resetTabTitles();
			onChangeTour();
		}
	}


	public void rebuildDaySelector(int selectedIndex) {
		final int days = currentTour.getSize();
		// Clamps the requested index into 0..days-1; with 3 days a request of 5 becomes 2 and -1
		// becomes 0. With zero days the result is 0.
		selectedIndex = Math.max(0, Math.min(days - 1, selectedIndex));
		// The listener is detached while items change so that selection events fired by the combo
		// box do not re-enter actionPerformed; it is attached again at the end.
		daySelector.removeActionListener(this);

		boolean needRebuild = false;
		// The list is rebuilt only when the count differs or any slot holds a different
		// SelectorItem instance; identity is compared, not equality.
		if (days == daySelector.getItemCount()) {
			for (int i = 0; i < days; i++) {
				Day day = currentTour.getDay(i);
				if (daySelector.getItemAt(i) != day.selectorItem) {
					needRebuild = true;
					break;
				}
			}
		} else {
			needRebuild = true;
		}

		if (needRebuild) {
			removeAllDaySelectorItems();
			for (int i = 0; i < days; i++) {
				daySelector.addItem(currentTour.getDay(i).selectorItem);
			}
		}
		if (daySelector.getSelectedIndex() != selectedIndex) {
			daySelector.setSelectedIndex(selectedIndex);
		}
		daySelector.addActionListener(this);
	}


	private void removeAllDaySelectorItems() {
		daySelector.removeAllItems();
		// Keeps removing by index until the combo box reports no items, in case removeAllItems
		// left any behind.
		while (daySelector.getItemCount() > 0) {
			for (int i = daySelector.getItemCount() - 1; i >= 0; i--) {
				daySelector.removeItemAt(i);
			}
		}
	}


	public void resetTabTitles() {
		for (int i = 0; i < currentTour.getSize(); i++) {
			final Day day = currentTour.getDay(i);
			updateDaypanelTitle(day);
		}
	}


	/** Vereinigt den aktiven Tag mit dem vorhergehenden */
	public void onDayMergeBefore(ActionEvent event, String param, String uuid) {
		final IMapPanelInterface panel = getActiveMapPanel();
		if (panel == null) { return; }

		final Day currentday = currentTour.getCurrentday();
		final int dayintour = currentday.getDaynumber();
		if (dayintour == 0) { return; }

		final Day previousday = currentTour.getDay(dayintour - 1);
		if (previousday == null) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NO_PREVIOUS_DAY"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
			return;
		}
		if (currentday.getTourItems().size() == 0) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_CURRENT_DAY_EMPTY"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
			return;
		}
		if (previousday.getTourItems().size() == 0) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_PREVIOUS_DAY_EMPTY"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
			return;
		}

		// The names are swapped for this direction: this is the first item of the current day and
		// the next line takes the last item of the previous day; both must be the same landmark
		// for the days to join.
		final TourItem lastOfCurrent = currentday.getTourItems().get(0);
		final TourItem firstOfnext = previousday.getTourItems().get(previousday.getTourItems().size() - 1);
		if (lastOfCurrent.getLandmark().getId() != firstOfnext.getLandmark().getId()) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_ENDPOINT_MUST_FIT"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
			return;
		}

		// Index 0 is the shared junction landmark, already the last item of the previous day, so
		// copying starts at 1 to avoid a duplicate stop.
		for (int i = 1; i < currentday.getTourItems().size(); i++) {
			previousday.getTourItems().add(currentday.getTourItems().get(i));
			previousday.recalc.nowOrLater();
		}
		deleteDay(currentday);
	}


	/** Vereinigt den aktiven Tag mit dem nachfolgenden */
	public void onDayMerge(ActionEvent event, String param, String uuid) {
		final IMapPanelInterface panel = getActiveMapPanel();
		if (panel == null) { return; }

		final Day currentday = currentTour.getCurrentday();
		final int dayintour = currentday.getDaynumber();
		final Day nextday = currentTour.getDay(dayintour + 1);

		if (nextday == null) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NO_NEXT_DAY"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
			return;
		}
		if (currentday.getTourItems().size() == 0) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_CURRENT_DAY_EMPTY"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
			return;
		}
		if (nextday.getTourItems().size() == 0) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NEXT_DAY_EMPTY"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
			return;
		}

		final TourItem lastOfCurrent = currentday.getTourItems().get(currentday.getTourItems().size() - 1);
		final TourItem firstOfnext = nextday.getTourItems().get(0);
		if (lastOfCurrent.getLandmark().getId() != firstOfnext.getLandmark().getId()) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_STARTPOINT_MUST_FIT"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
			return;
		}

		// Index 0 of the next day equals the last item of the current day (checked above), so it
		// is skipped to keep the junction from appearing twice.
		for (int i = 1; i < nextday.getTourItems().size(); i++) {
			currentday.getTourItems().add(nextday.getTourItems().get(i));
			currentday.recalc.nowOrLater();
		}
		deleteDay(nextday);
	}


	public void onDayShiftPrev(ActionEvent event, String param, String uuid) {
		final Day currentday = currentTour.getCurrentday();
		final int dayintour = currentday.getDaynumber();

		if (dayintour != 0) {
			if (currentTour.shiftDayPrev(dayintour)) {
				// Day tabs start at tab index 2, so day n sits in tab n + 2; the same offset is
				// used in changeCurrentDay and when inserting split or copied days.
				int iCurrentDayTabIndex = dayintour + 2;
				int iCurrentSelectedTabIndex = tabbedPane.getSelectedIndex();

				final Component shiftPane = tabbedPane.getComponentAt(iCurrentDayTabIndex);
				final Component prevPane = tabbedPane.getComponentAt(iCurrentDayTabIndex - 1);

				// Both panels are taken out before reinserting so the indices passed to
				// insertDayPanelAt refer to the tab list without either of them.
				tabbedPane.remove(prevPane);
				tabbedPane.remove(shiftPane);
				// insertDayPanelAt builds a fresh DayPanelV2 for the same Day rather than reusing
				// the removed component, and rewrites the dayPanels entry that pointed to the old
				// panel.
				insertDayPanelAt(iCurrentDayTabIndex - 1, (DayPanelV2) shiftPane);
				insertDayPanelAt(iCurrentDayTabIndex, (DayPanelV2) prevPane);

				// The selector index moves with the shifted day, so the same day stays selected
				// after the swap.
				rebuildDaySelector(daySelector.getSelectedIndex() - 1);
				onChangeTour();

				if (iCurrentSelectedTabIndex >= 2) { // user does work on a tab, keep it in focus
					tabbedPane.setSelectedIndex(iCurrentDayTabIndex - 1);
				}
			}
		}
	}


	public void onDayShiftNext(ActionEvent event, String param, String uuid) {
		final Day currentday = currentTour.getCurrentday();
		final int dayintour = currentday.getDaynumber();

		if (dayintour != currentTour.getSize() - 1) {
			if (currentTour.shiftDayNext(dayintour)) {
				int iCurrentDayTabIndex = dayintour + 2;
				int iCurrentSelectedTabIndex = tabbedPane.getSelectedIndex();

				final Component shiftPane = tabbedPane.getComponentAt(iCurrentDayTabIndex);
				final Component nextPane = tabbedPane.getComponentAt(iCurrentDayTabIndex + 1);

				// Same remove-then-reinsert order as onDayShiftPrev; the neighbour goes back first
				// so the shifted day ends one tab further right.
				tabbedPane.remove(nextPane);
				tabbedPane.remove(shiftPane);
				insertDayPanelAt(iCurrentDayTabIndex, (DayPanelV2) nextPane);
				insertDayPanelAt(iCurrentDayTabIndex + 1, (DayPanelV2) shiftPane);

				rebuildDaySelector(daySelector.getSelectedIndex() + 1);
				onChangeTour();

				if (iCurrentSelectedTabIndex >= 2) { // user does work on a tab, keep it in focus
					tabbedPane.setSelectedIndex(iCurrentDayTabIndex + 1);
				}
			}
		}
	}


	private void insertDayPanelAt(int idx, DayPanelV2 pane) {
		final DayPanelV2 tagespanel = new DayPanelV2(pane.getDay(), this);
		tabbedPane.insertTab(tagespanel.getTabTitle(), null, tagespanel, null, idx);
		replaceInDayPanels(dayPanels, pane, tagespanel);
	}


	private void replaceInDayPanels(HashMap<Integer, DayPanelV2> dayPanels, DayPanelV2 oldPanel,
			DayPanelV2 newPanel) {
		// Finds the key whose value is this exact panel instance; if none matches, the map is left
		// unchanged.
		final Integer key = dayPanels.entrySet().stream().filter(entry -> entry.getValue() == oldPanel)
				.map(entry -> entry.getKey()).findFirst().orElse(null);
		if (key != null) {
			dayPanels.put(key, newPanel);
		}
	}


	/** Loescht den aktiven Tag */
	public void onDayDelete(ActionEvent event, String param, String uuid) {
		// Passing "quiet" skips the confirmation, as onDelete does when it falls back to
		// onDayReset; an empty day is also deleted without asking.
		if (!"quiet".equals(param) && currentTour.getCurrentday().getTourItems().size() > 0) {
			final int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("MENU_DAY_RESET_ASK"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
					getImageIcon("help2_48.png"), null, null);
			if (rc == JOptionPane.NO_OPTION) { return; }
		}
		final IMapPanelInterface panel = getActiveMapPanel();
		if (panel == null) { return; }
		final Day currentday = currentTour.getCurrentday();
		// A tour always keeps at least one day, so the last one is reset instead of removed.
		if (currentTour.getSize() == 1) {
			// Only one day left: reset it instead of deleting it
			onDayReset(event, "quiet", null);
		} else {
			deleteDay(currentday);
		}

		updateSelmodeButtons();
	}


	/**
	 * The Day is removed from the tour first and the tour recalculated, then any tab showing that
	 * Day is removed.
	 */
	private void deleteDay(Day day) {
		currentTour.removeDay(day);
		currentTour.recalcTour(false);
		for (int i = 0; i < tabbedPane.getTabCount(); i++) {
			final Component comp = tabbedPane.getComponentAt(i);
			if (comp instanceof DayPanelV2) {
				final DayPanelV2 daypanel = (DayPanelV2) comp;
				if (daypanel.getDay() == day) {
					tabbedPane.remove(daypanel);
				}
			}
		}
		// A removed current day hands over to the day before it (the first day when it was first).
		if (currentTour.getCurrentday() == day) {
			changeCurrentDay(currentTour.getDay(Math.max(0, day.getDaynumber() - 1)));
		}
		rebuildDaySelector(currentTour.getCurrentday().getDaynumber());
		onChangeTour();
		// Passing null refreshes the titles of all day tabs, because day numbers after the removed
		// day have changed.
		updateDaypanelTitle(null);
		updateSelmodeButtons();
	}


	/** Setzt den aktiven Tag zurueck */
	public void onDayReset(ActionEvent event, String param, String uuid) {
		if (!"quiet".equals(param) && currentTour.getCurrentday().getTourItems().size() > 0) {
			final int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("MENU_DAY_RESET_ASK"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
					getImageIcon("help2_48.png"), null, null);
			if (rc == JOptionPane.NO_OPTION) { return; }
		}
		final Day currentDay = currentTour.getCurrentday();
		currentDay.undo.observeDelta(currentDay::reset);
		repaintActivePanel();
		currentTour.recalcTour(false);
		updateDaypanelTitle(currentDay);
		updateSelmodeButtons();
	}


	/** Zeigt den aktuellen Tag in Google Earth an */
	public void onDayShwoGoogleEarth(ActionEvent event, String param, String uuid) {
		final Day currentDay = currentTour.getCurrentday();
		final List<Path> paths = new ArrayList<>();
		currentDay.getPaths(paths);
		if (paths.size() != 0) {
			try {
				final File tempfile = getTempFile("elbelio_", ".kml");
				KMLTool.writeDayKML(currentTour, currentDay, tempfile);
				startGoogleEarth(tempfile.getAbsolutePath());

			} catch (final Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SHOW_IN_GOOGLEEARTH"),
						TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
			}
		} else {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOTOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		}
	}


	public void onChangeDay(ActionEvent event, String param, String uuid) {
		final Day newcurrentDay;
		if ("READ_DAYSELECTOR".equals(param)) {
			// With "READ_DAYSELECTOR" the day comes from the combo box selection, which may be
			// null; otherwise param is parsed as a day index, defaulting to 0.
			newcurrentDay = Nullsafe.mappedOrNull((Day.SelectorItem) daySelector.getSelectedItem(), Day.SelectorItem::day);
		} else {
			final int iDay = intFromStringArg(param, 0);
			newcurrentDay = currentTour.getDay(iDay);
		}

		final IMapPanelInterface activeMapPanel = getActiveMapPanel();
		if (newcurrentDay != null) {
			onChangeDay(activeMapPanel, newcurrentDay);
		}
	}


	private void onChangeDay(IMapPanelInterface activeMapPanel, Day newcurrentDay) {
		changeCurrentDay(newcurrentDay);

		// The view is zoomed to the new day only when its extent is not completely visible on the
		// map.
		if (activeMapPanel != null && newcurrentDay != null
				&& activeMapPanel.isVisible(newcurrentDay.getExtent()) != UiState.MapVisibility.VISIBLE_COMPLETE) {
			onZoomCurrentDay(null, null, null);
		}
		updateViewDayMenu(new MenuCreationHelper(this, menuitems, functionMenus));
		if (activeMapPanel != null) {
			activeMapPanel.repaintMap();
		}
	}


	private void changeCurrentDay(Day newcurrentDay) {
		// Does nothing when the day is already current, which also stops rebuildDaySelector and
		// this method from retriggering each other.
		if (currentTour.getCurrentday() != newcurrentDay) {
			final int iDay = currentTour.getDays().indexOf(newcurrentDay);
			currentTour.setCurrentday(newcurrentDay);

			final Component comp = tabbedPane.getSelectedComponent();
			if (comp instanceof IMapPanelInterface) {
				onZoomDay(null, Integer.valueOf(iDay).toString(), null);
			}

			// On a day tab the selection follows the new day to its tab; on any other tab that tab
			// is only repainted.
			if (comp instanceof DayPanelV2) {
				tabbedPane.setSelectedIndex(iDay + 2);
			} else {
				comp.repaint();
			}

			updateUndoButtons();
			rebuildDaySelector(iDay);
		}
	}


	/** updates the tab title for the specified daypanel */
	public void updateDaypanelTitle(Day day) {
		for (int i = 0; i < tabbedPane.getTabCount(); i++) {
			final Component comp = tabbedPane.getComponentAt(i);
			if (comp instanceof DayPanelV2) {
				final DayPanelV2 daypanel = (DayPanelV2) comp;
				// A null day means every day tab is retitled; the tour panel title is always
				// refreshed since it summarises all days.
				if (day == null || daypanel.getDay() == day) {
					tabbedPane.setTitleAt(i, daypanel.getTabTitle());
				}
			} else if (comp instanceof TourPanel) {
				final TourPanel tourpanel = (TourPanel) comp;
				tabbedPane.setTitleAt(i, tourpanel.getTabTitle());
			}
		}
		daySelector.repaint();
	}


	public void onUndo(ActionEvent event, String param, String uuid) {
		getUndo().undo();
		updateUndoButtons();
		// Once the undo history is empty the tour counts as unmodified again.
		if (!getUndo().hasUndo()) {
			getCurrentTour().setModified(false);
		}
	}


	/**
	 * called to redo the last operation. (undo the undo)
	 */
	public void onRedo(
			final ActionEvent evt, final String param, final String uuid) {

		getUndo().redo();
		updateUndoButtons();
	}


	public void onInsertModeBefore(
			final ActionEvent evt, final String param, final String uuid) {

		this.uiState.setInsertmode(UiState.Insertmode.INSERT_BEFORE);
		updateSelmodeButtons();
	}


	public void onInsertModeNone(
			final ActionEvent evt, final String param, final String uuid) {

		this.uiState.setInsertmode(UiState.Insertmode.INSERT_NONE);
		updateSelmodeButtons();
	}


	public void onInsertModeAfter(
			final ActionEvent evt, final String param, final String uuid) {

		this.uiState.setInsertmode(UiState.Insertmode.INSERT_AFTER);
		updateSelmodeButtons();
	}


	/**
	 * called if the insertMode toolbarbar button for path selection has been clicked.
	 */
	public void onInsertModePath(
			final ActionEvent evt, final String param, final String uuid) {

		this.uiState.setInsertmode(UiState.Insertmode.SELECT_PATH);
		updateSelmodeButtons();
	}


	/**
	 * include custom defined landmarks into search result
	 */
	public void onInsertCustomLandmark(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		// Turning custom landmarks off also turns brouter off, since brouter needs custom enabled.
		// qdtp is then forced on so that at least one source stays active.
		this.uiState.setInsertCustom(! this.uiState.isInsertCustom());
		this.uiState.setInsertBrouter(this.uiState.isInsertBrouter() && this.uiState.isInsertCustom());
		if (! this.uiState.isInsertCustom()) { this.uiState.setInsertQdtp(true); }
		updateSelmodeButtons();
	}


	public void onInsertBrouter(
			final ActionEvent evt, final String param, final String uuid) {

		// An "enable" request is ignored when brouter is already on; any other param toggles.
		if (this.uiState.isInsertBrouter() && "enable".equals(param)) {
			return;
		}

		final boolean stateAfter = !this.uiState.isInsertBrouter();
		this.uiState.setInsertBrouter(stateAfter);
		// Custom landmarks follow the brouter state. Enabling loads the embedding; disabling
		// forces qdtp on so that some source remains.
		this.uiState.setInsertCustom(stateAfter);
		if (stateAfter) {
			BrouterEmbedding.defaultInstance().checkLoadedFromState(this, TourenplanerEngine.getInstance(), false);
		} else {
			this.uiState.setInsertQdtp(true);
		}
		updateSelmodeButtons();
	}


	public void onInsertQdtp(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		this.uiState.setInsertQdtp(! this.uiState.isInsertQdtp());
		// Switching qdtp off while custom is also off turns on brouter and custom, so insertion
		// never ends up with no source.
		if (! this.uiState.isInsertQdtp()) {
			if (! this.uiState.isInsertQdtp() && ! this.uiState.isInsertCustom()) {
				this.uiState.setInsertBrouter(true);
				this.uiState.setInsertCustom(true);
			}
		}
		updateSelmodeButtons();
	}


	public void onTextDisplayOrt(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		// Bit 0x10 of the text display mode controls place names; the other bits are kept. For
		// example 0x111 becomes 0x101.
		int iMode = this.uiState.drawsettings.getTextDisplayMode();
		if ((iMode & 0x10) > 0)
		{
			//toggle ort off
			iMode &= ~0x10;
		}
		else
		{
			//toggle ort on
			iMode |= 0x10;
		}
		this.uiState.drawsettings.setTextDisplayMode(iMode);
		updateCheckBoxMenuStatus(uuid, (this.uiState.drawsettings.getTextDisplayMode() & 0x10) != 0);
		UserSettings.getInstance().key_VIEW_TEXTORTE.set((this.uiState.drawsettings.getTextDisplayMode() & 0x10) != 0);
		mappanel.repaintMap();
	}


	public void onTextDisplayPass(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		// Bit 1 controls pass names. The other mode bits are left untouched.
		int iMode = this.uiState.drawsettings.getTextDisplayMode();
		if ((iMode & 1) > 0)
		{
			//toggle pass off
			iMode &= ~1;
		}
		else
		{
			//toggle pass on
			iMode |= 1;
		}
		this.uiState.drawsettings.setTextDisplayMode(iMode);
		updateCheckBoxMenuStatus(uuid, (this.uiState.drawsettings.getTextDisplayMode() & 1) != 0);
		UserSettings.getInstance().key_VIEW_TEXTPAESSE.set((uiState.drawsettings.getTextDisplayMode() & 1) != 0);
		mappanel.repaintMap();
	}


	public void onTextDisplayKreuzung(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		handleTextDisplayCrossings();
		updateCheckBoxMenuStatus(uuid, (this.uiState.drawsettings.getTextDisplayMode() & 0x100) != 0);
		UserSettings.getInstance().key_VIEW_KREUZUNGEN.set((this.uiState.drawsettings.getTextDisplayMode() & 0x100) != 0);
	}


	/**
	 * Toggles bit 0x100 for crossings. Unlike the other text toggles this repaints the active
	 * panel rather than only the map.
	 */
	private void handleTextDisplayCrossings() {
		int iMode = this.uiState.drawsettings.getTextDisplayMode();
		if ((iMode & 0x100) > 0)
		{
			// toggle kreuzung off
			iMode &= ~0x100;
		}
		else
		{
			// toggle kreuzung on
			iMode |= 0x100;
		}
		this.uiState.drawsettings.setTextDisplayMode(iMode);
		repaintActivePanel();
	}


	public void onTextDisplayRegion(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		this.uiState.drawsettings.setTextDisplayRegion(! this.uiState.drawsettings.isTextDisplayRegion());
		updateCheckBoxMenuStatus(uuid, this.uiState.drawsettings.isTextDisplayRegion());
		UserSettings.getInstance().key_VIEW_REGIONEN.set(uiState.drawsettings.isTextDisplayRegion());
		mappanel.repaintMap();
	}


	/**
	 * toggles the tag of the currently selected landmark
	 */
	public void onTagLandmark(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		// get the selected entity (landmark)
		final Landmark currentitem = this.getCurrentTour().getCurrentday().getCurrentLandmark();
		// Without a selected landmark only a warning is shown and the tag list stays unchanged.
		if (currentitem == null)
		{
			// no landmark currently selected, show a warning message.
			JOptionPane.showMessageDialog(this.mappanel, TPStrings
					.get("ERROR_NOLANDMARKSELECTED"), TPStrings
					.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
			return;
		}

		//check if this landmark is already set
		if (this.uiState.taggedLandmarks.indexOf(currentitem) == -1)
		{
			//if not, then add this landmark as a new one
			this.uiState.taggedLandmarks.add(currentitem);
		}
		else
		{
			//otherwise remove it from list (toggle feature)
			this.uiState.taggedLandmarks.remove(currentitem);
		}
		repaintActivePanel();
	}


	/**
	 * Sucht das Element der aktuellen Tour an der übergebenen Bildschirmposition.
	 */
	private TourItem checkValidTourItem(Point screenPos) {

		return getCurrentTour().findTourItem(this.mappanel, screenPos);
	}


	/**Setzt die Liste aller tagged landmarks zurück*/
	public void onUntagAllLandmarks(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		uiState.taggedLandmarks.clear();
		repaintActivePanel();
	}


	public void onShowAllLandmarks(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		// verbundene und nicht verbundene Landmarks
		this.uiState.drawsettings.setConnectionStateMode(17);
		updateRadioButtonMenuStatus(uuid);
		repaintActivePanel();
	}


	public void onShowConnectedLandmarks(final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		this.uiState.drawsettings.setConnectionStateMode(1);
		updateRadioButtonMenuStatus(uuid);
		repaintActivePanel();
	}


	public void onShowNotConnectedLandmarks(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		this.uiState.drawsettings.setConnectionStateMode(16);
		updateRadioButtonMenuStatus(uuid);
		repaintActivePanel();
	}


	public void onShowNoAltitudeLandmarks(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		this.uiState.drawsettings.setConnectionStateMode(256);
		updateRadioButtonMenuStatus(uuid);
		repaintActivePanel();
	}


	public void onTextHighlightPath(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		// Mode 8 and 9 open the shared import-version dialog; mode 8 passes true to its
		// constructor. The dialog is created once and reused, so the flag chosen on first use
		// stays for later calls.
		final int mode = Integer.parseInt(param);
		// 8 und 9: Markierung nach Importversion
		if (mode == 8 || mode == 9)
		{
			if (this.selectImportVersionDialog == null) {
				this.selectImportVersionDialog = new SelectImportVersionDialog(mainwnd, mode == 8);
			}
			this.selectImportVersionDialog.pack();
			this.selectImportVersionDialog.setModal(false);
			this.selectImportVersionDialog.setVisible(true);
		}
		// Markierung nach Autor
		else if (mode == 6)
		{
			final AuthorSelectDialog dialog = new AuthorSelectDialog(mainwnd, this.uiState.drawsettings.getMarkAuthor(), this.datasource);
			dialog.setVisible(true);
			if (dialog.selectedAuthor != null)
			{
				this.uiState.drawsettings.setMarkAuthor(dialog.selectedAuthor);
				UserSettings.getInstance().key_VIEW_HIGHLIGHTPATHS_AUTHOR.set(dialog.selectedAuthor);
			}
		}
		// Markierung im Umkreis des aktuellen Landmarks
		else if (mode == 10)
		{
			//request range from user
			if (this.currentTour.getCurrentday().getCurrentLandmark() != null)
			{
				final ValueInputDialog dialog = new ValueInputDialog(
								mainwnd,
								"DLG_VALUEINPUT_MARKRADIUS_HEADER",
								"DLG_VALUEINPUT_MARKRADIUS",
								"km",
								2,
								20d);
				dialog.setVisible(true);
				double newVal = -1;
				if (dialog.pressedOK)
				{
					try {
						// Both comma and dot are accepted as the decimal separator, e.g. "2,5"
						// becomes 2.5.
						newVal = Double.parseDouble(dialog.val.replace(',', '.'));
					} catch (Exception ign) { newVal = -1;}
				}

				// Only radii strictly between 0 and 100 km are accepted. A cancelled dialog or
				// unparsable text leaves newVal at -1 and shows the warning, and hsPathsInRadius
				// keeps its previous set.
				if (newVal > 0 && newVal < 100) {
					this.hsPathsInRadius =
						TourenplanerEngine.getLoadedMaps().getPathsInRadius(this.currentTour.getCurrentday().getCurrentLandmark(), newVal);
				}
				else {
					JOptionPane.showMessageDialog(
								this.mappanel,
								TPStrings.get("DLG_VALUEINPUT_MARKRADIUS_ERROR"), TPStrings
								.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
				}
			}
			else
			{
				JOptionPane.showMessageDialog(
								this.mappanel,
								TPStrings.get("ERROR_NO_LANDMARK_SELECTED"), TPStrings
								.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));

				// Without a selected landmark the radius set is emptied, so mode 10 then marks no
				// paths.
				this.hsPathsInRadius = new HashSet<Path>();
			}
		}

		// The mode is stored and applied for every value, including 8, 9 and 6 after a cancelled
		// dialog, and for mode 10 after a rejected radius. A non-numeric param throws
		// NumberFormatException before anything is changed.
		UserSettings.getInstance().key_VIEW_HIGHLIGHTPATHS.set(mode);
		this.uiState.drawsettings.setMarkPathMode(mode);
		repaintActivePanel();
	}


	public void onHighlightPathSuppressOther(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {


		this.uiState.drawsettings.invertSuppressNonHighlightedPaths();
		updateCheckBoxMenuStatus(uuid, this.uiState.drawsettings.isSuppressNonHighlightedPaths());
		UserSettings.getInstance().key_VIEW_HIGHLIGHTPATHS_SUPPRESS.set(this.uiState.drawsettings.isSuppressNonHighlightedPaths());
		repaintActivePanel();
	}


	public void onDisabled(
			final java.awt.event.ActionEvent e, final String param, final String uuid) {

	}


	public void onHighlightCol(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		if (getColsOfList(param)) {
			repaintActivePanel();
		}
	}


	/**
	 * Returns false without changing anything when testLogin() fails. Otherwise highlightCols is
	 * cleared first, so a failed fetch (null) leaves nothing highlighted while still returning
	 * true. A negative list id only clears. myClimbedCols is only added to, never cleared here.
	 */
	private boolean getColsOfList(final String param) {

		if (testLogin()) {
			highlightCols.clear();
			final long listId = Long.parseLong(param);
			if (listId >= 0) {
				// Liste 0 steht für die eigenen Befahrungen
				List<Long> cols = listId > 0 ? QdServiceClient.getPaesse(elbelioUser.userId, listId) : QdServiceClient.getBefahrungen(elbelioUser.userId);
				// The list id is saved only when the fetch succeeded, so onHighlightColsUpdate
				// reloads the last list that actually loaded.
				if (cols != null) {
					highlightCols.addAll(cols);
					UserSettings.getInstance().key_HIGHLIGHT_COLS_LISTID.set(listId);
				}
				cols = QdServiceClient.getBefahrungen(elbelioUser.userId);
				if (cols != null) {
					myClimbedCols.addAll(cols);
				}
			}
			return true;
		}
		return false;
	}


	public void onHighlightNoCols(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		highlightCols.clear();
		repaintActivePanel();
		UserSettings.getInstance().key_HIGHLIGHT_COLS_LISTID.set(-1l);
	}


	public void onExcludeDoneCols(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		// Toggling drops the cached lists and the highlights, then rebuilds both the menu and the
		// popup so that they reflect the new setting.
		UserSettings.getInstance().key_EXLUDE_COLS_ACTIVE.invert();
		qdListen = null;
		highlightCols.clear();
		rebuildHighlightColsMenu(evt, param, uuid);
		repaintActivePanel();
	}


	public void onHighlightColsActivate(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		UserSettings.getInstance().key_HIGHLIGHT_COLS_ACTIVE.invert();
		qdListen = null;
		highlightCols.clear();

		rebuildHighlightColsMenu(evt, param, uuid);
		repaintActivePanel();
	}


	private void rebuildHighlightColsMenu(final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		// The menu and its popup copy are built with separate helpers over the same item maps, so
		// both stay in step.
		buildViewHighlightColsMenu(new MenuCreationHelper(this, menuitems, this.functionMenus), highlightColsMenu);
		buildViewHighlightColsMenu(new MenuCreationHelper(this, menuitems, this.functionMenus), highlightColsPopupMenu);
	}


	public void onHighlightColsLogin(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		if (testLogin()) {
			qdListen = null;
			rebuildHighlightColsMenu(evt, param, uuid);
		}
	}


	public void onHighlightColsUpdate(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		if (testLogin()) {
			qdListen = null;
			// Re-fetches the list stored in the settings; after onHighlightNoCols that id is -1,
			// which only clears the highlights.
			if (getColsOfList("" + UserSettings.getInstance().key_HIGHLIGHT_COLS_LISTID.getLong())) {
				repaintActivePanel();
			}
		}
	}


	public void onHighlightColsTransparency(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		final double factor = UserSettings.getInstance().key_HIGHLIGHT_COLS_TRANSPARENCY.get();
		final ValueInputDialog dialog = new ValueInputDialog(
				mainwnd,
				"DLG_HIGHLIGHT_COL_TANSPARENCY",
				"DLG_HIGHLIGHT_COL_TANSPARENCY_FACTOR",
				"",
				2,
				factor);
		dialog.setVisible(true);
		if (dialog.pressedOK) {
			try {
				final Double newFactor = Double.parseDouble(dialog.val.replace(",", "."));
				// Only a changed factor is stored and rebuilds the highlight transparency.
				// Unparsable input is silently ignored.
				if (newFactor.doubleValue() != factor) {
					UserSettings.getInstance().key_HIGHLIGHT_COLS_TRANSPARENCY.set(newFactor);
					Landmark.createHighlightTransparency(newFactor.floatValue());
					repaintActivePanel();
				}
			}
			catch (final NumberFormatException ign) {}
		}
	}


	public void onSmoothingProfileActivate(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		UserSettings.getInstance().key_PROFILE_SMOOTHGRADIENT.invert();
		// The tour is recalculated in both directions so that the gradients match the new state.
		ProfileSmoothingHelper.initProfileSettings();
		this.currentTour.recalcTour(true);
		repaintActivePanel();
	}


	public void onSmoothingProfileFactor(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		final double factor = UserSettings.getInstance().key_PROFILE_SMOOTHFACTOR.getDouble();
		final ValueInputDialog dialog = new ValueInputDialog(
				mainwnd,
				"DLG_SMOOTHING_PROFILE",
				"DLG_SMOOTHING_FACTOR",
				"",
				2,
				factor);
		dialog.setVisible(true);
		if (dialog.pressedOK) {
			try {
				// Invalid input is ignored and the old factor stays. The tour is still
				// recalculated when smoothing is on, even if the value did not change.
				final double newVal = Double.parseDouble(dialog.val.replace(',', '.'));
				UserSettings.getInstance().key_PROFILE_SMOOTHFACTOR.set(newVal);
			} catch (final Exception ign) {}
			if (UserSettings.getInstance().key_PROFILE_SMOOTHGRADIENT.getBoolean()) {
				ProfileSmoothingHelper.initProfileSettings();
				this.currentTour.recalcTour(true);
				repaintActivePanel();
			}
		}
	}


	public void onSmoothingBrouterActivate(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		UserSettings.getInstance().key_BROUTER_SMOOTHGRADIENT.invert();
		// The tour is recalculated either way.
		ProfileSmoothingHelper.initBrouterSettings();
		this.currentTour.recalcTour(true);
		repaintActivePanel();
	}


	public void onSmoothingBrouterFactor(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		final double factor = UserSettings.getInstance().key_BROUTER_SMOOTHFACTOR.getDouble();
		final ValueInputDialog dialog = new ValueInputDialog(
				mainwnd,
				"DLG_SMOOTHING_BROUTER",
				"DLG_SMOOTHING_FACTOR",
				"",
				2,
				factor);
		dialog.setVisible(true);
		if (dialog.pressedOK) {
			try {
				final double newVal = Double.parseDouble(dialog.val.replace(',', '.'));
				UserSettings.getInstance().key_BROUTER_SMOOTHFACTOR.set(newVal);
			} catch (final Exception ign) {}
			if (UserSettings.getInstance().key_BROUTER_SMOOTHGRADIENT.getBoolean()) {
				ProfileSmoothingHelper.initBrouterSettings();
				this.currentTour.recalcTour(true);
				repaintActivePanel();
			}
		}
	}


	public void onShowSteepRoads(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		if (UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS.getBoolean()) {
			TourenplanerEngine.getLoadedMaps().resetMarkedProfiles();
		}
		else {
			final double val = UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS_LIMIT.getDouble();
			final ValueInputDialog dialog = new ValueInputDialog(
					mainwnd,
					"DLG_VALUEINPUT_STEEP_HEADER",
					"DLG_VALUEINPUT_STEEP_LIMIT",
					"%", 2,
					val);
			dialog.setVisible(true);

			if (dialog.pressedOK) {
				try {
					final double newVal = Double.parseDouble(dialog.val.replace(',', '.'));
					UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS_LIMIT.set(newVal);
				} catch (final Exception e) {}
			}
		}

		// The flag is flipped after the branch above, because the branch decides on its old value.
		UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS.set(! UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS.getBoolean());
		updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS.getBoolean());
		repaintActivePanel();
	}


	public void onShowOnlyElbelio(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		this.uiState.drawsettings.setShowOnlyElbelio(! this.uiState.drawsettings.getShowOnlyElbelio());
		updateCheckBoxMenuStatus(uuid, this.uiState.drawsettings.getShowOnlyElbelio());
		repaintActivePanel();
	}


	public void onShowRegions(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		this.uiState.drawsettings.invertShowRegionBoundaries();
		updateCheckBoxMenuStatus(uuid, this.uiState.drawsettings.isShowRegionBoundaries());
		UserSettings.getInstance().key_VIEW_BORDER.set(this.uiState.drawsettings.isShowRegionBoundaries());
		repaintActivePanel();
	}


	public void onShowRelief(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		this.uiState.drawsettings.invertShowRelief();
		updateCheckBoxMenuStatus(uuid, this.uiState.drawsettings.isShowRelief());
		UserSettings.getInstance().key_VIEW_RELIEF.set(this.uiState.drawsettings.isShowRelief());
		repaintActivePanel();
	}


	public void onShowNotAcceptedRoads(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		this.uiState.drawsettings.invertShowNotAcceptedRoads();
		updateCheckBoxMenuStatus(uuid, this.uiState.drawsettings.isShowNotAcceptedRoads());
		// The setting is inverted on its own rather than copied from drawsettings, so it stays
		// correct only while both start equal.
		UserSettings.getInstance().key_VIEW_SHOW_NOT_ACCEPTED_ROADS.invert();
		repaintActivePanel();
	}


	public void onShowOnlyCurrentStage(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		this.uiState.drawsettings.invertShowOnlyCurrentStage();
		updateCheckBoxMenuStatus(uuid, this.uiState.drawsettings.isShowOnlyCurrentStage());
		UserSettings.getInstance().key_VIEW_ONLYCURRENTSTAGE.set(uiState.drawsettings.isShowOnlyCurrentStage());
		repaintActivePanel();
	}


	public void onOptionTooltipShowIds(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		// invert() returns the new value, and the check box shows that value.
		updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_TOOLTIP_SHOW_ID.invert());
	}


	public void onOptionTooltipShowLandmarkSize(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_TOOLTIP_SHOW_LANDMARKSIZE.invert());
	}


	public void onProfileShowTransparent(
			final java.awt.event.ActionEvent evt, final String param, final String uuid) {

		updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_PROFILE_PRINTTRANSPARENT.invert());
		// Repaints only the selected tab; this throws if no tab is selected.
		tabbedPane.getSelectedComponent().repaint();
	}

	
	
	
	
	/** GUI: when the color for a special element in the tile map GMDrawSettings is selected */
	public void onDisplayMapColor(ActionEvent e, String param, String uuid) {
		if(!tilesBackground) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
			return;
		}
		try {
			// Fields are looked up by name through reflection, so param must name a public Color
			// field of the active draw settings.
			Field field = gmMapDrawSettings().getClass().getField(param);
			Color color = (Color)field.get(gmMapDrawSettings());
			Color newColor = JColorChooser.showDialog(app.gmmappanel, TPStrings.get("MSG_SELECT_COLOR"), color);
			if(newColor != null) {
				field.set(gmMapDrawSettings(), newColor);
				repaintActivePanel();
			}
		}
		catch (Exception exp) {
			exp.printStackTrace();
		}
		bMapdefinitionsChanged = true;
	}

	
	
	/**
	 * Mapsforge themes set currentMapTileProvider to null, and then the shared settings of the
	 * provider list are edited instead of per-provider ones.
	 */
	private GMDrawSettings gmMapDrawSettings() {
		if (currentMapTileProvider==null)
			return MapTileProviderList.getInstance().getDrawSettings();
		else
			return currentMapTileProvider.getDrawSettings();
	}

	
	
	/** GUI: when the linewidth for a special element in the tile map GMDrawSettings is selected */
	public void onDisplayMapLinewidth(ActionEvent e, String param, String uuid) {
		if(!tilesBackground) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
			return;
		}
		try {
			// The param has the form "fieldname*value", for example "name*2.5". Without the '*'
			// part nextToken throws, the exception is only printed, and the settings are still
			// flagged as changed.
			StringTokenizer tok = new StringTokenizer(param, "*");
			String fieldname = tok.nextToken();
			String sValue = tok.nextToken();
			
			Field field = gmMapDrawSettings().getClass().getField(fieldname);
			if(sValue != null) {
				float val = Float.parseFloat(sValue);
				field.setFloat(gmMapDrawSettings(), val);
				// The strokes are rebuilt from the new width, so the cached ones must be dropped
				// before the repaint.
				gmMapDrawSettings().resetStrokes();
				repaintActivePanel();
			}
		}
		catch (Exception exp) {
			exp.printStackTrace();
		}
		bMapdefinitionsChanged = true;
	}

	
	
	/** GUI: when the linetype for a special element in the tile map GMDrawSettings is selected */
	public void onDisplayMapLinetype(ActionEvent e, String param, String uuid) {
		if(!tilesBackground) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
			return;
		}
		try {
			StringTokenizer tok = new StringTokenizer(param, "*");
			String fieldname = tok.nextToken();
			String sValue = tok.nextToken();

			// Every line type field needs a public companion field named fieldname + "name", which
			// holds the style name next to the float dash array. If it is missing, getField throws
			// before anything is changed.
			Field field = gmMapDrawSettings().getClass().getField(fieldname);
			Field namefield = gmMapDrawSettings().getClass().getField(fieldname+"name");
			
			if(sValue != null) {
				// The style name is turned into a dash array and stored together with the name
				// itself, so both fields stay in step.
				float val[] = GMDrawSettings.setSafeLinestyle(sValue);
				field.set(gmMapDrawSettings(), val);
				namefield.set(gmMapDrawSettings(), sValue);
				gmMapDrawSettings().resetStrokes();
				repaintActivePanel();
			}
		}
		catch (Exception exp) {
			exp.printStackTrace();
		}
		bMapdefinitionsChanged = true;
	}

	
	
	/** GUI: set the linewidth for a stage */
	public void onViewEditStageStyleLinewidth(ActionEvent e, String param, String uuid) {
		try {
			StringTokenizer tok = new StringTokenizer(param, "*");
			// The param has the form "daynumber*width", for example "3*2.5". An unknown day number
			// is ignored, but the panel is still repainted.
			String dayname = tok.nextToken();
			String sValue = tok.nextToken();

			if(sValue != null) {
				float val = Float.parseFloat(sValue);
				Day day = currentTour.getDay(Integer.parseInt(dayname));
				if(day != null) day.setLinewidth(val);
				
				repaintActivePanel();
			}
		}
		catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	
	
	/** GUI: set the linecolor for a stage */
	public void onViewEditStageStyleColor(ActionEvent e, String param, String uuid) {
		try {
			// The day is read before the null check, so an unknown day number throws inside the
			// try and is only printed.
			Day day = currentTour.getDay(Integer.parseInt(param));
			Color newColor = JColorChooser.showDialog(app.gmmappanel, TPStrings.get("MSG_SELECT_COLOR"), day.getLinecolor());
			if(newColor != null) {
				if(day != null) day.setLinecolor(newColor);
				repaintActivePanel();
			}
		}
		catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	
	
	/** GUI: toggle the visibility of a special element in the tile map GMDrawSettings */
	public void onDisplayMapSwitchVisibility(ActionEvent e, String param, String uuid) {
		if(!tilesBackground) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
			return;
		}
		try {
			// param must name a public boolean field. Unlike the other handlers, this one does not
			// repaint.
			Field field = gmMapDrawSettings().getClass().getField(param);
			boolean val = field.getBoolean(gmMapDrawSettings());
			field.setBoolean(gmMapDrawSettings(), !val);
		}
		catch (Exception exp){
			exp.printStackTrace();
		}
		bMapdefinitionsChanged = true;
	}
	
	
	
	/** GUI: dump the current map definitions to a file */
	public void onDisplayMapSave(ActionEvent e, String param, String uuid) {
		File startdir = new File(UserSettings.getInstance().key_PATH_TOURENDIR.get());

		// Define the filename for the dump
		String filename = "mapdefinition.xml";

		boolean bHabeFile = false;
		// The loop asks again until a usable file is chosen. Cancelling the chooser leaves the
		// method at once, without saving.
		do {
			File filestart = new File(filename);
			JFileChooser fc = new JFileChooser();
			fc.setSelectedFile(filestart);
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if(startdir.exists()) fc.setCurrentDirectory(startdir);
			fc.setFileFilter(OtherUtils.getFileFilter(".xml", "XML-Dateien (*.xml)"));
			int state = fc.showSaveDialog(mainwnd);
			if(state != JFileChooser.APPROVE_OPTION) return;
			File file = fc.getSelectedFile();
			filename = file.getAbsolutePath();
			
			// Fülle Dateiname mit Endung auf
			int idxExtension = filename.lastIndexOf('.');
			// ".xml" is appended unless the name ends in a dot followed by at most four
			// characters. For "/a/tour" the index is -1, which is less than 2, so ".xml" is
			// appended. For "/a/tour.xml" the index is 6, which is not less than 6, so the name is
			// kept. "/a/tour.backup" gets ".xml" appended.
			if(idxExtension < filename.length() - 5) {
				filename += ".xml";
				file = new File(filename);
			}
			
			if(file.exists()) {
				int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE"), TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, getImageIcon("help2_48.png"), null, null);
				if(rc == JOptionPane.YES_OPTION) bHabeFile = true;
			}
			else if(file.isDirectory()) {
				JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"), TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.YES_NO_OPTION, getImageIcon("information2_48.png"));
			}
			else bHabeFile = true;
		} while (!bHabeFile);
		
		if (bHabeFile) {
			try {
				MapTileProviderList.getInstance().dump(filename);
				// The flag is cleared only after a dump that did not throw.
				bMapdefinitionsChanged = false;
			} catch (Exception od_e) {
				od_e.printStackTrace();
				JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.YES_NO_OPTION, getImageIcon("information2_48.png"));
			}
			// The question is asked even when the dump failed.
			int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("MSG_CHANGEDMAP_USE"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, getImageIcon("help2_48.png"), null, null);
			if(rc == JOptionPane.YES_OPTION) UserSettings.getInstance().key_OPTION_MAPDEFFILE.set(filename);
		}
	}

	
	
	/** GUI: Select a map definition file to be used after a restart */
	public void onOptionSelectMapdefinition(ActionEvent e, String param, String uuid) {
		File startdir = new File(UserSettings.getInstance().key_PATH_TOURENDIR.get());

		String filename = UserSettings.getInstance().key_OPTION_MAPDEFFILE.get(); 
		
		boolean bHabeFile = false;
		do {
			JFileChooser fc = new JFileChooser();
			// The last used definition file preselects both the file and its folder. When it has
			// no parent, the folder falls back to null and is skipped below.
			if(filename != null) {
				File filestart = new File(filename);
				fc.setSelectedFile(filestart);
				startdir = filestart.getParentFile();
			}
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if(startdir != null && startdir.exists()) fc.setCurrentDirectory(startdir);
			fc.setFileFilter(OtherUtils.getFileFilter(".xml", "XML-Dateien (*.xml)"));
			int state = fc.showOpenDialog(mainwnd);
			if(state != JFileChooser.APPROVE_OPTION) return;
			File file = fc.getSelectedFile();
			filename = file.getAbsolutePath();
			
			// Fülle Dateiname mit Endung auf
			int idxExtension = filename.lastIndexOf('.');
			if(idxExtension < filename.length() - 5) {
				filename += ".xml";
				file = new File(filename);
			}
			
			if(!file.exists()) {
				JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_FILENOTFOUND"), TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.YES_NO_OPTION, getImageIcon("information2_48.png"));
			}
			else bHabeFile = true;
		} while (!bHabeFile);
		
		
		if (bHabeFile) {
			// The file only takes effect after a restart.
			UserSettings.getInstance().key_OPTION_MAPDEFFILE.set(filename);
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_CHANGEDMAP_RESTART"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.INFORMATION_MESSAGE, getImageIcon("information2_48.png"));
		}
	}

	
	
	/** GUI: Remember not to use a self defined map definition file */ 
	public void onResetMapdefinition(ActionEvent e, String param, String uuid) {
		// An empty string marks that no self-defined map definition file is used.
		UserSettings.getInstance().key_OPTION_MAPDEFFILE.set("");
		JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_CHANGEDMAP_RESTART"), TPStrings.get("COMMON_MSGBOX_TITLE"),
				JOptionPane.INFORMATION_MESSAGE, getImageIcon("information2_48.png"));
	}

	
	
	
	
	private void onShowMapsforgeConfigDialog(ActionEvent event, String param, String uuid) {
		// The callback rebuilds the menu, so new Mapsforge themes appear as entries once the
		// dialog applies them.
		MapsforgeSettingsDialog dialog = new MapsforgeSettingsDialog(mainwnd, mapsForgeConfig, ()->{
			// Update Menu => To show new MapsForge Entries!
			buildMenu();
			mainwnd.repaint();
		});
		dialog.pack();
		dialog.setVisible(true);
		dialog.pack();
	}




	/** GUI: Setze die Seitenausrichtung für den Kartendruck */
	public void onOptionPrintmapPageorientation(ActionEvent e, String param, String uuid) {
		int newMode;
		try {
			newMode = Integer.parseInt(param);
		} catch (Exception exp) {
			exp.printStackTrace();
			return;
		}
		// Only the three PageFormat orientation constants are stored. Any other number is ignored.
		if (newMode==PageFormat.PORTRAIT || newMode==PageFormat.LANDSCAPE || newMode==PageFormat.REVERSE_LANDSCAPE)
			UserSettings.getInstance().key_PRINTMAP_PAGEORIENTATION.set(newMode);
	}

	
	
	/** GUI: Setze den Schalter für den Kartendruck in Graustufen */
	public void onOptionPrintmapGreyscale(ActionEvent e, String param, String uuid) {
		UserSettings.getInstance().key_PRINTMAP_GREYSCALE.set(!UserSettings.getInstance().key_PRINTMAP_GREYSCALE.getBoolean());
	}

	

	
	/** GUI: Setze die Relation der Schrift beim Kartendruck */
	public void onOptionPrintmapTextsize(ActionEvent e, String param, String uuid) {
		double newSize;
		try {
			newSize = Double.parseDouble(param);
		} catch (Exception exp) {
			exp.printStackTrace();
			return;
		}
		UserSettings.getInstance().key_PRINTMAP_TEXTZOOM.set(newSize);
	}

	
	

	/** GUI: Setze die Transparenz für den Kartendruck */
	public void onOptionPrintmapTransparency(ActionEvent e, String param, String uuid) {
		double newSize;
		try {
			newSize = Double.parseDouble(param);
		} catch (Exception exp) {
			exp.printStackTrace();
			return;
		}
		// Values outside 0..1 are ignored, and unparsable text is only printed.
		if(0.0 <= newSize && newSize <= 1.0) {
			UserSettings.getInstance().key_PRINTMAP_TRANSPARENCY.set(newSize);
		}
	}


	
	/** GUI: Setze die Transparenz der Kartendarstellung */
	public void onOptionViewMapTransparency(ActionEvent e, String param, String uuid) {
		double newSize;
		try {
			newSize = Double.parseDouble(param);
		} catch (Exception exp) {
			exp.printStackTrace();
			return;
		}
		// Out-of-range values are ignored, but the panel is still repainted.
		if(0.0 <= newSize && newSize <= 1.0) {
			UserSettings.getInstance().key_VIEW_MAPTRANSPARENCY.set(newSize);
		}
		
		repaintActivePanel();
	}

	
	
	/** GUI: The altitudeprofile should start with 0 */
	public void onProfileSetZeroAltitude(ActionEvent e, String param, String uuid) {
		// The setting is flipped first so that the check box mirrors the new state.
		UserSettings.getInstance().key_PROFILE_SETZEROALTITUDE.invert();
		updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_PROFILE_SETZEROALTITUDE.getBoolean());
		tabbedPane.getSelectedComponent().repaint();
	}

	
	
	/** GUI: show the names to the track points in the altitudeprofile */
	public void onProfileSetShowNames(ActionEvent e, String param, String uuid) {
		UserSettings.getInstance().key_PROFILE_SHOWNAMES.invert();
		updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_PROFILE_SHOWNAMES.getBoolean());
		tabbedPane.getSelectedComponent().repaint();
	}

	
	
	/** GUI: show the horizontal auxilary lines for the altitudeprofile */
	public void onProfileSetShowAltitudeLines(ActionEvent e, String param, String uuid) {
		UserSettings.getInstance().key_PROFILE_SHOWALTITUDELINES.invert();
		updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_PROFILE_SHOWALTITUDELINES.getBoolean());
		tabbedPane.getSelectedComponent().repaint();
	}

	
	
	/** GUI: show the downward slopes with a color for the altitudeprofile  */
	public void onProfileShowDownwards(ActionEvent e, String param, String uuid) {
		UserSettings.getInstance().key_PROFILE_SHOWGRADIENTDOWN.invert();
		updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_PROFILE_SHOWGRADIENTDOWN.getBoolean());
		tabbedPane.getSelectedComponent().repaint();
	}

	
	
	
	/** GUI: toggle visibility of GPS edit dialog */
	public void onGPSShowEditDialog(ActionEvent e, String param, String uuid) {
		UserSettings.getInstance().key_GPSDIALOG_SHOW.invert();
		updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_GPSDIALOG_SHOW.getBoolean());
	}

	


	

	private void updateMapPanel(String tileProviderKey, IMapPanelInterface panel) {
	}





	/** GUI: Update the map view for a changed tile provider */
	public void onSetMapTileProvider(ActionEvent e, String tileProviderKey, String uuid) {
		boolean isClassic = false;

		// the currently active map panel
		final IMapPanelInterface panel = getActiveMapPanel();
		
		// Tab 0 always holds the main map, either the classic MapPanel or the tile GMMapPanel.
		// Switching replaces the component of that tab.
		if("CLASSIC".equals(tileProviderKey)) {
			isClassic = true;
			if(currentMapTileProvider != null)
				lastMapTileProviderID = currentMapTileProvider.id;
			if(panel instanceof GMMapPanel) {
				Extent ext = panel.getExtent();
				// A negative relative margin shrinks the extent by 10 percent on each axis before
				// it is handed over, so the other view shows at least the same area.
				if(ext != null) ext = ext.getExtentWithRelativeMargin(-0.1,-0.1);
				mappanel.zoomTo(ext);
			}
			tabbedPane.setComponentAt(0,mappanel);
			mappanel.repaintMap();
			UserSettings.getInstance().key_VIEW_TILEMAP.set(tileProviderKey);
			UserSettings.getInstance().key_VIEW_SUPPRESSMAP.set(false);
			UserSettings.getInstance().key_VIEW_SUPPRESSTPMAP.set(false);
			synchronizeMaptileMenutItems(tileProviderKey);
		}
		
		else if(tileProviderKey.startsWith("MAPSFORGE:")) {
			if (currentMapTileProvider != null)
				lastMapTileProviderID = currentMapTileProvider.id;
			// Mapsforge themes are not entries of the provider list, so no provider stays current
			// while one is active.
			currentMapTileProvider = null;

			mapsForgeConfig.setSelectedThemeKey(tileProviderKey);

			// Kachelquelle in allen GMMappanels aktualisieren
			gmmappanel.updateTileProvider(null);
			for (DayPanelV2 day : dayPanels.values()) {
				day.mapTab.getMappanel().updateTileProvider(null);
			}

			if(panel instanceof MapPanel) {
				Extent ext = panel.getExtent();
				if(ext != null) ext = ext.getExtentWithRelativeMargin(-0.1,-0.1);
				gmmappanel.zoomTo(ext);
			}
			tabbedPane.setComponentAt(0,gmmappanel);
			gmmappanel.repaint();

			UserSettings.getInstance().key_VIEW_TILEMAP.set(tileProviderKey);
			UserSettings.getInstance().key_VIEW_SUPPRESSMAP.set(false);
			UserSettings.getInstance().key_VIEW_SUPPRESSTPMAP.set(false);
			synchronizeMaptileMenutItems(tileProviderKey);
		}
		
		else {
			if(panel instanceof MapPanel) {
				Extent ext = ((MapPanel)panel).getExtent();
				if(ext != null) ext = ext.getExtentWithRelativeMargin(-0.1,-0.1);
				gmmappanel.zoomTo(ext);				
			}
			tabbedPane.setComponentAt(0,gmmappanel);

			// An unknown key still switches tab 0 to the tile view, but the current provider and
			// the saved setting stay unchanged.
			MapTileProvider provider = MapTileProviderList.getInstance().getProvider(tileProviderKey);
			if(provider != null) {
				currentMapTileProvider = provider;
				UserSettings.getInstance().key_VIEW_TILEMAP.set(provider.id);
				synchronizeMaptileMenutItems(provider.id);
			}

			gmmappanel.updateTileProvider(null);
			for (DayPanelV2 day : dayPanels.values()) {
				day.mapTab.getMappanel().updateTileProvider(null);
			}
			gmmappanel.repaint();
		}

		// Tabs from index 2 on are day panels, and dayPanels is keyed by tab index minus 2. For
		// example, tab 4 is day panel 2.
		if (!isClassic && tabbedPane.getSelectedIndex() > 1) { // repaint day panels
			DayPanelV2 selectedDayPanel = dayPanels.get(tabbedPane.getSelectedIndex()-2);
			selectedDayPanel.mapTab.getMappanel().repaint();
		}
	}

	
	
	/** GUI: Switch the tile map view to the next tile provider */
	public void onNextMapTileProvider(ActionEvent e, String param, String uuid) {
		Component comp = tabbedPane.getSelectedComponent();
		if (!(comp instanceof GMMapPanel))
			return; // only for the tile map view
		
		// The tile view is only shown with a current provider. While a Mapsforge theme is active,
		// currentMapTileProvider is null and getId would throw here.
		MapTileProvider provider = MapTileProviderList.getInstance().getNext(currentMapTileProvider.id);
		if(provider != null) {			
			currentMapTileProvider = provider;
			UserSettings.getInstance().key_VIEW_TILEMAP.set(provider.id);
			synchronizeMaptileMenutItems(provider.id);
		}
		comp.repaint();
	}

	
	
	/** GUI: Switch the tile map view to the previous tile provider */
	public void onPrevMapTileProvider(ActionEvent e, String param, String uuid) {
		Component comp = tabbedPane.getSelectedComponent();
		if (!(comp instanceof GMMapPanel))
			return; // only for the tile map view
		
		MapTileProvider provider = MapTileProviderList.getInstance().getPrev(currentMapTileProvider.id);
		if(provider != null) {
			currentMapTileProvider = provider;
			UserSettings.getInstance().key_VIEW_TILEMAP.set(provider.id);
			synchronizeMaptileMenutItems(provider.id);
		}
		comp.repaint();
	}

	
	
	
	/** GUI: Toggle between ClassicView and last active TileProvider */
	public void onSwitchMapView(ActionEvent e, String param, String uuid) {
		// If no provider at all can be found, the empty ID matches no menu item and nothing is
		// selected.
		String newID = "";
		Component comp = tabbedPane.getSelectedComponent();
		// The provider is remembered before switching, so that the next toggle returns to it.
		if (comp instanceof GMMapPanel) {
			if (currentMapTileProvider != null)
				lastMapTileProviderID = currentMapTileProvider.id;

			// vom Kachelbild zum Classic
			newID = "CLASSIC";
			onSetMapTileProvider(null, newID, null);

		} else {
			// vom Classic zum MapTileProvider
			if (gmmappanel.getMapsforgeBackground() != null) {
				String selectedThemeKey = mapsForgeConfig.getSelectedThemeKey();
				onSetMapTileProvider(null, selectedThemeKey, null);
			}
			else if(lastMapTileProviderID != null) {
				newID = lastMapTileProviderID;
				onSetMapTileProvider(null, newID, null);
			}
			else {
				List<MapTileProvider> list = MapTileProviderList.getInstance().listMapTileProvider;
				if (list.size() > 0) {
					newID = list.get(0).id;
					onSetMapTileProvider(null, newID, null);
				}
			}
		}
		
		synchronizeMaptileMenutItems(newID);
	}

	
	

	

	public void synchronizeMaptileMenutItems(String newID) {
		// The item of the active source is both selected and hidden, so it is never offered again
		// while it is active.
		JRadioButtonMenuItem menuitem = hsMaptileMenuitems.get(newID);
		if(menuitem != null) {
			menuitem.setSelected(true);
			menuitem.setVisible(false);
		}
	}



	
	/** GUI: Suppress kartendarstellung */
	public void onSuppressMapBackground(ActionEvent e, String param, String uuid) {
		// The classic panel has no background to suppress. The check box is still resynchronised
		// with the unchanged setting.
		Component comp = (Component) getActiveMapPanel();
		if (comp instanceof GMMapPanel) {
			UserSettings.getInstance().key_VIEW_SUPPRESSMAP.invert();
			comp.repaint();
		} else {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		}
		updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_VIEW_SUPPRESSMAP.getBoolean());
	}


	public void onSuppressTPMap(ActionEvent event, String param, String uuid) {
		Component comp = (Component) getActiveMapPanel();
		// These map-view toggles only work on the GMMapPanel view; the classic view shows a
		// warning instead. The menu check state is still synced from the setting afterwards.
		if (comp instanceof GMMapPanel) {
			UserSettings.getInstance().key_VIEW_SUPPRESSTPMAP.invert();
			comp.repaint();
		} else {
			JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, 
					getImageIcon("information2_48.png"));
		}
		updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_VIEW_SUPPRESSTPMAP.getBoolean());
	}

	public void onShowMapShading(ActionEvent event, String param, String uuid) {
		Component comp = (Component) getActiveMapPanel(); 
		if(comp instanceof GMMapPanel) {
			UserSettings.getInstance().key_VIEW_MAPSHADING.invert();
			comp.repaint();
		}
		else {
			JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, 
					getImageIcon("information2_48.png"));
		}
		updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_VIEW_MAPSHADING.getBoolean());
	}


	public void onReloadMapBackground(ActionEvent event, String param, String uuid) {
		Component comp=(Component) getActiveMapPanel();
		if(comp instanceof GMMapPanel) {
			MapTileProviderList.getInstance().clearLoadedMaps();
			comp.repaint();
		}
		else {
			JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, 
					getImageIcon("information2_48.png"));

		}
	}


	
	public void onShowLakes(ActionEvent event, String param, String uuid) {
		uiState.drawsettings.invertShowLakes();
		updateCheckBoxMenuStatus(uuid, uiState.drawsettings.isShowLakes());
		// The draw setting is flipped first, and the persisted user setting is then copied from it
		// so the two stay equal.
		UserSettings.getInstance().key_VIEW_LAKES.set(uiState.drawsettings.isShowLakes());
		repaintActivePanel();
	}


	public void onMarkElbelio(ActionEvent event, String param, String uuid) {
		uiState.drawsettings.setMarkElbelioPaesse(!uiState.drawsettings.isMarkElbelioPaesse());
		updateCheckBoxMenuStatus(uuid,
				uiState.drawsettings.isMarkElbelioPaesse());
		UserSettings.getInstance().key_VIEW_MARKQUAELDICH.set(uiState.drawsettings.isMarkElbelioPaesse());
		repaintActivePanel();
	}


	public void onShowShops(ActionEvent event, String param, String uuid) {
		// Unlike the other toggles, this one updates neither the menu check state nor the user
		// settings.
		uiState.drawsettings.setShowShops(!uiState.drawsettings.isShowShops());
		repaintActivePanel();
	}


	public void onShowInfo(ActionEvent event, String param, String uuid) {
		// A selected hotel takes precedence over the current day's landmark.
		Landmark currentitem = uiState.getLasthotel();
		if (currentitem == null) {
			currentitem = getCurrentTour().getCurrentday()
					.getCurrentLandmark();
		}
		if (currentitem != null) {
			// type 1: pass, type 2: place, type 4: facility
			if (currentitem.getType() == 1) {
				// Elbelio ids of 1000000 and above have no description page, so only smaller ids
				// open the pass page.
				if (currentitem.getElbelioID() < 1000000L)
					startBrowser("www.tourportal.example/Paesse.pl?PassID="
							+ currentitem.getElbelioID());
				else
					JOptionPane.showMessageDialog(mappanel,
							TPStrings.get("MSG_NODESCRIPTION", currentitem.getName()),
							TPStrings.get("COMMON_MSGBOX_TITLE"),
							JOptionPane.WARNING_MESSAGE, 
							getImageIcon("information2_48.png"));
			} else if (currentitem.getType() == 2) {
				JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("MSG_NODESCRIPTION_FOR_PLACES"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.WARNING_MESSAGE, 
						getImageIcon("information2_48.png"));
			} else if (currentitem.getType() == 4) {
				Facility hotel = (Facility) currentitem;
				// When the facility has a next landmark, one browser page opens for each facility
				// of that landmark, which can mean several windows at once.
				Landmark nextlandmark = hotel.getNextLandmark();
				if (nextlandmark != null) {
					for (int i = 0; i < nextlandmark.getFacilityCount(); i++) {
						startBrowser("www.tourportal.example/Hotels/Hotels.pl?ID="
								+ nextlandmark.getFacility(i).getElbelioID());
					}
				} else {
					startBrowser("www.tourportal.example/Hotels/Hotels.pl?ID="
							+ currentitem.getElbelioID());
				}
			}
		} else {
			JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_SHOW_DESCRIPTION_HOWTO"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, 
					getImageIcon("information2_48.png"));
		}
	}


	public void onShowPictures(ActionEvent event, String param, String uuid) {
		Landmark currentitem = getCurrentTour().getCurrentday()
				.getCurrentLandmark();
		if (currentitem != null) {
			boolean bHatBilder = currentitem.isPictures();
			long id = currentitem.getId();
			// When the landmark itself has no pictures, the referenced Elbelio landmark is
			// checked instead, and its id is then used for the range check below.
			if (!bHatBilder) {
				long quaeldichid = currentitem.getElbelioID();
				if (quaeldichid != id) {
					id = quaeldichid;
					Landmark refmark = TourenplanerEngine
							.getLandmarkByID(id);
					if (refmark != null)
						bHatBilder = refmark.isPictures();
				}
			}

			// Pictures exist only for ids below 1000000, matching the description-page rule in
			// onShowInfo.
			if (id < 1000000L && bHatBilder) {
				startBrowser("www.tourportal.example/Bilder.pl?PassID="
						+ currentitem.getElbelioID());
			} else {
				// type 1: pass
				if (currentitem.getType() == 1)
					JOptionPane.showMessageDialog(mappanel,
							TPStrings.get("MSG_NOPICTURES", currentitem.getName()),
							TPStrings.get("COMMON_MSGBOX_TITLE"),
							JOptionPane.WARNING_MESSAGE, 
							getImageIcon("information2_48.png"));
				else
					JOptionPane.showMessageDialog(mappanel,
							TPStrings.get("MSG_NOPICTURES_FOR_PLACES"),
							TPStrings.get("COMMON_MSGBOX_TITLE"),
							JOptionPane.WARNING_MESSAGE, 
							getImageIcon("information2_48.png"));
			}
		} else {
			JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_SHOW_PICTURES_HOWTO"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, 
					getImageIcon("information2_48.png"));
		}
	}


	public void onShowGoogle(ActionEvent event, String param, String uuid) {
		Landmark currentitem = getCurrentTour().getCurrentday()
				.getCurrentLandmark();
		if (currentitem != null) {
			if (currentitem.getName() != null
					&& currentitem.getName().length() > 0) {
				// Only spaces are encoded, so other special characters in the name go into the URL
				// unescaped.
				String s = currentitem.getName().replaceAll(" ", "%20");
				startBrowser("www.google.de/search?q=" + s);
			}
		} else {
			JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_SEARCH_GOOGLE_HOWTO"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, 
					getImageIcon("information2_48.png"));
		}
	}


	public void onShowGoogleMaps(ActionEvent event, String param, String uuid) {
		Landmark currentitem = getCurrentTour().getCurrentday()
				.getCurrentLandmark();
		if (currentitem != null) {
			// The URL takes latitude first, so the Y coordinate comes before X.
			String s = "spn=0.05,0.05&ll=" + currentitem.getPosition().getY()
					+ "," + currentitem.getPosition().getX();
			startBrowser("maps.google.de/maps?" + s);
		} else {
			JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_GOOGLEMAPS_HOWTO"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, 
					getImageIcon("information2_48.png"));
		}
	}


	public void onShowYahooMaps(ActionEvent event, String param, String uuid) {
		Landmark currentitem = getCurrentTour().getCurrentday()
				.getCurrentLandmark();
		if (currentitem != null) {
			String s = "&lat=" + currentitem.getPosition().getY() + "&lon="
					+ currentitem.getPosition().getX();
			startBrowser("maps.yahoo.com/broadband/?mvt=m&mag=6" + s);
		} else {
			JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_YAHOOMAPS_HOWTO"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, 
					getImageIcon("information2_48.png"));
		}
	}


	public void onShowGoogleEarth(ActionEvent event, String param, String uuid) {
		Landmark currentitem = getCurrentTour().getCurrentday()
				.getCurrentLandmark();
		if (currentitem != null) {
			// In admin mode the KML is written even for landmarks with an empty or null name.
			if (isAdminMode
					|| (currentitem.getName() != null && currentitem
							.getName().length() > 0)) {
				try {
					File tempfile = getTempFile("tourportal_", ".kml");
					KMLTool.writeLandmarkKML(currentitem, tempfile);
					startGoogleEarth(tempfile.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(mappanel,
							TPStrings.get("ERROR_SHOW_IN_GOOGLEEARTH"),
							TPStrings.get("COMMON_MSGBOX_TITLE"),
							JOptionPane.ERROR_MESSAGE, 
							getImageIcon("information2_48.png"));
				}
			}
		} else {
			JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_GOOGLEEARTH_HOWTO"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, 
					getImageIcon("information2_48.png"));
		}
	}


	public void onShowViaMichelin(ActionEvent event, String param, String uuid) {
		Landmark currentitem = getCurrentTour().getCurrentday()
				.getCurrentLandmark();
		if (currentitem != null) {
			// type 2: place
			if (currentitem.getType() == 2) {
				if (currentitem.getName() != null
						&& currentitem.getName().length() > 0) {
					String s = currentitem.getName().replaceAll(" ", "%20");
					startBrowser("www.viamichelin.com/viamichelin/deu/dyn/controller/mapPerformPage?strLocation="
							+ s);
				}
			} else {
				JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_VIAMICHELIN_ONLYPLACES"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.WARNING_MESSAGE, 
						getImageIcon("information2_48.png"));
			}
		} else {
			JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_VIAMICHELIN_HOWTO"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, 
					getImageIcon("information2_48.png"));
		}
	}


	public void onShowElbelio(ActionEvent event, String param, String uuid) {
		startBrowser("www.tourportal.example");
	}


	public void onShowElbelioForum(ActionEvent event, String param,
			String uuid) {
		startBrowser("www.tourportal.example/Forum/Diskussion.shtml");
	}


	public void onShowElbelioForumSuche(ActionEvent event, String param,
			String uuid) {
		Landmark currentitem = getCurrentTour().getCurrentday()
				.getCurrentLandmark();
		if (currentitem != null) {
			String sName = currentitem.getName();
			if (sName != null && sName.length() > 0) {
				// Pass and connecting words are stripped so the forum search matches on the core
				// name. The order matters, because "Passo" has to go before "Pass" or a stray "o"
				// would remain. For example, "Passo di Gavia" ends up as "Gavia".
				sName = sName.replaceAll("Passo", "");
				sName = sName.replaceAll("Pass", "");
				sName = sName.replaceAll("pass", "");
				sName = sName.replaceAll(" del ", "");
				sName = sName.replaceAll(" di ", "");
				sName = sName.replaceAll(" de ", "");
				sName = sName.replaceAll("Col ", "");
				sName = sName.replaceAll("Coll ", "");
				sName = sName.replaceAll("Colle ", "");
				sName = sName.replaceAll("Alpe ", "");
				// Trimming happens before spaces are encoded, so leading or trailing spaces left
				// by the removals do not become %20.
				sName = sName.trim();
				sName = sName.replaceAll(" ", "%20");
				sName = "www.tourportal.example/Forum/Diskussion.php?DiskAktion=Suche&Nachricht="
						+ sName;
				LOG.debug(sName);
				startBrowser(sName);
			}
		} else {
			JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_QUAELDICHFORUMSUCHE_HOWTO"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, 
					getImageIcon("information2_48.png"));
		}
	}



	public void onMapLoadRegion(ActionEvent event, String param, String uuid) {
		if (param != null) {
			// The cursor is restored only at the end of this block, so any exception between here
			// and there leaves the hourglass showing.
			mainwnd.setCursor(hourglassCursor);
			long startLoad = System.currentTimeMillis();
			// param has the form "country,regionid"
			int idx = param.indexOf(',');
			// Everything after the first comma is the region id and everything before it is the
			// country. If there is no comma, idx is -1, so sRegion is the whole string and
			// substring(0, -1) throws.
			String sRegion = param.substring(idx + 1);
			String sCountry = param.substring(0, idx);
			// Long.parseLong throws NumberFormatException on a non-numeric region part, and the
			// hourglass cursor set above is then never reset.
			loadRegion(sCountry, Long.parseLong(sRegion), false);
			updateViewRegionMenu();
			repaintActivePanel();
			long endLoad = System.currentTimeMillis();
			AuditService.getInstance().addInformation("LoadData.Map",
					(double) (endLoad - startLoad), null);
			mainwnd.setCursor(defaultCursor);
		}

	}


	/**
	 * In quiet mode the load uses no extent from the active panel and no warning dialogs are
	 * shown; onMapLoadRegion always passes false.
	 */
	void loadRegion(String sCountry, long regionid, boolean quiet) {
		Extent extent = null;
		if (!quiet) {
			IMapPanelInterface panel = getActiveMapPanel();
			if (panel != null) {
				extent = panel.getExtent();
			}
		}

		RegionMap map = TourenplanerEngine.getInstance().loadRegion(sCountry, regionid, extent);
		if (map != null) {
			// A null filter counts every landmark in the region, while the draw-settings filter
			// counts only the ones the current view would show. Comparing the two lets the
			// warnings tell "region has no data" apart from "data exists but is filtered out".
			long count = map.getLandmarkCount(null);
			long countVisible = map
					.getLandmarkCount(uiState.drawsettings);

			if (!quiet) {
				if (count == 0) {
					JOptionPane.showMessageDialog(mappanel,
							TPStrings.get("ERROR_REGION_EMPTY"),
							TPStrings.get("COMMON_MSGBOX_TITLE"),
							JOptionPane.WARNING_MESSAGE, 
							getImageIcon("information2_48.png"));
				} else if (countVisible == 0) {
					JOptionPane.showMessageDialog(mappanel,
							TPStrings.get("ERROR_REGION_NOTVISIBLE"),
							TPStrings.get("COMMON_MSGBOX_TITLE"),
							JOptionPane.WARNING_MESSAGE, 
							getImageIcon("information2_48.png"));
				}
			}
		}
	}


	public void onMapReset(ActionEvent event, String sCountry, String uuid) {
		// The user is asked to confirm only when a tour exists. An empty tour resets without a
		// prompt, and any answer other than NO, including closing the dialog, proceeds with the
		// reset.
		if (!currentTour.isEmpty()) {
			int rc = JOptionPane.showOptionDialog(mappanel,
					TPStrings.get("MENU_TOUR_RESET_ASK"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
					getImageIcon("help2_48.png"),
					null, null);
			if (rc == JOptionPane.NO_OPTION)
				return;
		}
		
		// The loaded maps are dropped before the tour reset, and the selected paths and region
		// menu are refreshed afterwards so they reflect the emptied state.
		TourenplanerEngine.getInstance().resetLoadedMaps();
		// The "quiet" parameter presumably suppresses the tour-reset confirmation, since the user
		// has just been asked here.
		onTourReset(null, "quiet", null);
		uiState.resetSelectedPaths();
		repaintActivePanel();
		updateViewRegionMenu();
	}


	public void onMapLoadAll(ActionEvent event, String sParam, String uuid) {
		long start = System.currentTimeMillis();
		TourenplanerEngine.getInstance().loadAllRegions();
		long end = System.currentTimeMillis();
		LOG.debug("onMapLoadAll :{}", (end - start));
		updateViewRegionMenu();
		repaintActivePanel();
	}


	public void onMapLoadCountry(ActionEvent event, String sCountry,
			String uuid) {
		if (sCountry == null)
			return;

		int iState = TourenplanerEngine.getInstance().loadCountry(sCountry, uiState.drawsettings);
		// A result of 1 means the country has no data, and 2 means it has data that the current
		// draw settings hide.
		if (iState == 1) {
			JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("ERROR_COUNTRY_EMPTY"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, 
					getImageIcon("information2_48.png"));
		} else if (iState == 2) {
			JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("ERROR_COUNTRY_NOTVISIBLE"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, 
					getImageIcon("information2_48.png"));
		}

		updateViewRegionMenu();
		repaintActivePanel();
	}


	public void onBrouterUpdate(ActionEvent event, String ignored, String uuid) {
		BrouterEmbedding.defaultInstance().checkLoadedFromState(this, TourenplanerEngine.getInstance(),
				true);
	}


	public void onMapUpdate(ActionEvent event, String sCountry, String uuid) {
		// Update checks apply only to a FileDataSource; with any other data source this menu
		// action does nothing.
		if (app.datasource instanceof FileDataSource) {
			FileDataSource filedatasource = (FileDataSource) app.datasource;
			filedatasource.loadVersions();
			if (filedatasource.connectionError) {
				JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("MSG_UPDATE_CONNERROR"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.ERROR_MESSAGE, 
						getImageIcon("information2_48.png"));
				return;
			}

			// A data version newer than this program's DATAFILE_VERSION stops the update with a
			// message instead of offering the files.
			if (DATAFILE_VERSION < filedatasource.currentVersion) {
				JOptionPane.showMessageDialog(app.mappanel,
						TPStrings.get("MSG_NEWVERSION_AVAILABLE"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.ERROR_MESSAGE, 
						getImageIcon("information2_48.png"));
				return;
			}

			// The update is offered only when some files need updating and a valid data directory
			// exists. If either condition fails, the user is told that no update is needed.
			if (filedatasource.filesThatNeedUpdate.size() > 0
					&& UpdateDialog.getValidDataDirectory() != null) {
				AskForUpdateDialog askdialog = new AskForUpdateDialog(
						mainwnd, filedatasource.filesThatNeedUpdate);
				askdialog.pack();
				askdialog.setModal(true);
				askdialog.setVisible(true);
				// The update dialog opens only after the modal ask dialog has closed with doUpdate
				// set.
				if (askdialog.doUpdate) {
					UpdateDialog dialog = new UpdateDialog(mainwnd,
							filedatasource.filesThatNeedUpdate);
					dialog.pack();
					dialog.setModal(true);
					dialog.setVisible(true);
				}
			} else {
				JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("MSG_NO_UPDATE_NEEDED"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.INFORMATION_MESSAGE,
						getImageIcon("information2_48.png"));
			}
		}
	}


	public void onSearchCol(ActionEvent event, String param, String uuid) {
		IMapPanelInterface panel = getActiveMapPanel();

		String search = searchField.getText();
		if (search == null) {
			TourenplanerEngine.getLoadedMaps().resetPreviousSearch();
			if (panel != null)
				panel.repaintMap();
			return;
		}
		search = search.trim();
		// An empty or blank search clears the previous search highlighting instead of searching.
		if (search.length() == 0) {
			TourenplanerEngine.getLoadedMaps().resetPreviousSearch();
			if (panel != null)
				panel.repaintMap();
			return;
		}
		boolean bDetailedView = false;
		Landmark item;
		// "id<number>" looks up a landmark, "path<number>" selects a path
		if (search.startsWith("id")) {
			long id = Long.parseLong(search.substring(2));
			item = TourenplanerEngine.getLoadedMaps().getLandmarkByID(id);
			bDetailedView = true;
		} else if (search.startsWith("path")) {
			long id = Long.parseLong(search.substring(4));
			Path path = TourenplanerEngine.getLoadedMaps().getPathByID(id);
			if (path != null) {
				uiState.resetSelectedPaths();
				uiState.addSelectedPath(path);
				if (panel != null) {
					panel.repaintMap();
					panel.zoomTo(path.getExtent());
				}
			}
			// A path search returns here whether or not the path was found, so an unknown path id
			// shows no "no match" message.
			return;
		} else {
			item = TourenplanerEngine.getLoadedMaps().searchItem(
					search, uiState.drawsettings);
		}
		if (item == null || panel == null) {
			JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("ERROR_NO_MATCHING_LANDMARK"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, 
					getImageIcon("information2_48.png"));
		} else {
			if (bDetailedView) {
				// A lookup by id zooms in to a fixed 0.0001 span, while a name search uses the
				// panel's default zoom.
				panel.zoomToItem(item, .0001);
			} else {
				panel.zoomToItem(item);
			}
		}
	}


	public void onOptionsStart(ActionEvent event, String param, String uuid) {
		StartOptionsDialog dialog = new StartOptionsDialog(mainwnd);
		dialog.setModal(true);
		dialog.setVisible(true);
	}


	public void onOptionsDirectories(ActionEvent event, String param,
			String uuid) {
		DirectoryOptionsDialog dialog = new DirectoryOptionsDialog(mainwnd);
		dialog.setModal(true);
		dialog.setVisible(true);
	}


	public void onOptionsSpeed(ActionEvent event, String param, String uuid) {
		SpeedOptionDialog dialog = new SpeedOptionDialog(mainwnd);
		dialog.setModal(true);
		dialog.setVisible(true);
	}


	public void onShowProfileLegend() {
		LegendPanel dialogLegend = new LegendPanel(mainwnd);
		dialogLegend.setModal(true);
		dialogLegend.setVisible(true);
	}


	public void onOptionsPlanningMode(ActionEvent event, String param,
			String uuid) {
		if (param == null)
			return;

		// Integer.parseInt throws NumberFormatException on a non-numeric param, and the value is
		// stored without a range check.
		int mode = Integer.parseInt(param);
		UserSettings.getInstance().key_ROUTING_MODE.set(mode);
	}

	
	public void onAdminShowPathInfo(ActionEvent event, String param, String uuid) {
		List<Path> selectedPaths = uiState.getSelectedPaths();
		if (selectedPaths==null || selectedPaths.size()==0) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
		}
		else if (selectedPaths.size()>1) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
		}
		else {
			// The path info dialog is created once and then reused. onPathSelected only refreshes
			// it after it exists.
			if (pathinfodialog==null) pathinfodialog=new PathInfoDialog(TourenplanerApp.mainwnd);
			pathinfodialog.setPathInfo(selectedPaths.get(0));
			pathinfodialog.pack();
			// Non-modal, so paths can still be selected on the map while it is open and
			// onPathSelected keeps it current.
			pathinfodialog.setModal(false);
			pathinfodialog.setVisible(true);
		}
	}

	public void onAdminCopyPathID(ActionEvent event, String param, String uuid) {
		List<Path> selectedPaths = uiState.getSelectedPaths();
		if (selectedPaths==null || selectedPaths.size()==0) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
		}
		else {
			String WegeIDs="";
			for (Path path:selectedPaths) {
				// Produces a comma-separated list, for example "12, 34, 56".
				if (WegeIDs.length()>0) WegeIDs+=", ";
				WegeIDs+=path.getId();
				if (path.getId()==369400) {
					path.dump();
				}
			}
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(WegeIDs), null);
		}
	}

	public void onAdminCopyLandmarkID(ActionEvent event, String param, String uuid) {
		Landmark current = currentTour.getCurrentday().getCurrentLandmark();
		if (current==null) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NO_LANDMARK_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
		}
		else {
			// The empty-string prefix turns the numeric ID into text for the clipboard.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""+current.getId()), null);
		}
	}

	public void onProcessUnconnectedLandmarks(ActionEvent event, String param, String uuid) {
		uiState.drawsettings.setMarkPathMode(1);
		// markedPathColor is static, so this colour applies to every later drawing of marked
		// paths.
		DrawSettings.markedPathColor=Color.ORANGE;
		// Requires the data source to be a DBDataSource, since the dialog works on its connection
		// directly.
		ProcessUnconnectedLandmarksDialog dialog = new ProcessUnconnectedLandmarksDialog(this, TourenplanerApp.mainwnd, ((DBDataSource)datasource).con);
		dialog.setVisible(true);
	}

	public void onPathSelected() {
		List<Path> selectedPaths = uiState.getSelectedPaths();
		if (selectedPaths==null || selectedPaths.size()==0) {
			return;
		}
		else {
			// No dialog has been opened yet, so there is nothing to refresh.
			if (pathinfodialog == null) return;
			pathinfodialog.setPathInfo(selectedPaths.get(0));
		}		
	}

	public void onAdminGenerateSnippets(ActionEvent event, String param, String uuid) {
		File outputdir = getOutputDirectory(TPStrings.get("MSG_SELECT_OUTPUTDIR"), null);
		if (outputdir==null) return;
		String rootdir=outputdir.getAbsolutePath();
		// A trailing separator is required so the plain string concatenations below form
		// subdirectory paths.
		if (!rootdir.endsWith(""+File.separatorChar)) rootdir+=File.separatorChar;
		String dir=rootdir+"img";
		File testfile=new File(dir);
		if (!testfile.exists()) testfile.mkdir();
		dir=rootdir+"include";
		testfile=new File(dir);
		if (!testfile.exists()) testfile.mkdir();
		// mkdir creates only one level, so "include" must exist before "include/html" is made.
		dir=rootdir+"include"+File.separatorChar+"html";
		testfile=new File(dir);
		if (!testfile.exists()) testfile.mkdir();
		dir=rootdir+"qdtp";
		testfile=new File(dir);
		if (!testfile.exists()) testfile.mkdir();
		// All maps are loaded first because ElbelioTool reads the loaded maps from its static
		// maplist, not from arguments.
		onMapLoadAll(null, null, null);
		ElbelioTool.maplist=TourenplanerEngine.getLoadedMaps();
		// The same array is reused for each tool run, and both entries are overwritten before
		// every call.
		String[] args=new String[2];
		dir=rootdir+"include"+File.separatorChar+"html"+File.separatorChar+"hotelnachbarn";
		testfile=new File(dir);
		if (!testfile.exists()) testfile.mkdir();
		args[0]="-outdir:"+dir;
		args[1]="-type:hotelneighbour";
		ElbelioTool.main(args);
		dir=rootdir+"img"+File.separatorChar+"hotellage";
		testfile=new File(dir);
		if (!testfile.exists()) testfile.mkdir();
		args[0]="-outdir:"+dir;
		args[1]="-type:hotellocationmap";
		ElbelioTool.main(args);
		dir=rootdir+"img"+File.separatorChar+"hoteldetail";
		testfile=new File(dir);
		if (!testfile.exists()) testfile.mkdir();
		args[0]="-outdir:"+dir;
		args[1]="-type:hoteldetailmap";
		ElbelioTool.main(args);
		
	}

	public void onAdminFindDuplicateWaypoints(ActionEvent event, String param, String uuid) {
		TourenplanerEngine.getLoadedMaps().findDuplicateWaypoint(((DBDataSource)datasource).con);
	}

	public void onAdminReplaceLandmarks(ActionEvent event, String param, String uuid) {
		LandmarkReplacementDialog dialog = new LandmarkReplacementDialog(app, mainwnd, ((DBDataSource)datasource).con, 0);
		dialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
		dialog.setResizable(false);
		dialog.setModal(true);
		dialog.pack();
		dialog.setVisible(true);
	}

	public void onAdminCreateColFromLandmark(ActionEvent event, String param, String uuid) {
		final boolean createReplacementEntry;
		Landmark current = currentTour.getCurrentday().getCurrentLandmark();
		if (current==null) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NO_LANDMARK_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
			return;
		}
		
		int rc=JOptionPane.showOptionDialog(mappanel,
				TPStrings.get("ADMIN_CREATEREPLACEMENTENTRY"),
				TPStrings.get("COMMON_MSGBOX_TITLE"), 
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, TourenplanerApp.getImageIcon("help2_48.png"), null, null);

		// Any answer other than Yes, including closing the dialog, means no replacement entry.
		if (rc==JOptionPane.YES_OPTION) {
			createReplacementEntry=true;
		}
		else {
			createReplacementEntry=false;
		}
		// newID stays 0 if either query throws or returns no row, and then no replacement is made.
		// For example, Paesse max 120 and replacement max 150 give newID 151.
		long newID=0;
		try {
			Statement stmt=((DBDataSource)datasource).con.createStatement();
			ResultSet rset=stmt.executeQuery("SELECT MAX(PassID)+1 FROM Paesse"); //$NON-NLS-1$
			if (rset.next()) {
				newID=rset.getInt(1);
			}
			rset.close();
			// Only oldID values below 2000000 are counted, so replacement entries at or above that
			// bound never raise the new pass ID.
			rset=stmt.executeQuery("SELECT MAX(oldID)+1 FROM Landmarkreplacements WHERE oldID < 2000000"); //$NON-NLS-1$
			if (rset.next()) {
				newID=Math.max(newID, rset.getInt(1));
			}
			rset.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (newID>0) {
			// Runs even when the user answered No. In that case it only skips creating the
			// replacement entry.
			LandmarkReplacementDialog.replaceLandmarks(null, ((DBDataSource)datasource).con, current.getId(), newID, createReplacementEntry, "", "");
		}		
	}

	public void onAdminRemoveDuplicateLandmarks(ActionEvent event,	String actionCommand, String uuid) {
		LandmarkReplacementDialog dialog = new LandmarkReplacementDialog(app, mainwnd, ((DBDataSource)datasource).con, 1);
		dialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
		dialog.setResizable(false);
		dialog.setModal(true);
		dialog.pack();
		dialog.setVisible(true);
	}

	public void onFindLandmarkByID(ActionEvent event, String actionCommand, String uuid) {
		LandmarkReplacementDialog dialog = new LandmarkReplacementDialog(app, mainwnd, ((DBDataSource)datasource).con, 2);
		dialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
		dialog.setResizable(false);
		dialog.setModal(true);
		dialog.pack();
		dialog.setVisible(true);		
	}

	public void onFindPathByID(ActionEvent event, String actionCommand, String uuid) {
		LandmarkReplacementDialog dialog = new LandmarkReplacementDialog(app, mainwnd, ((DBDataSource)datasource).con, 4);
		dialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
		dialog.setResizable(false);
		dialog.setModal(true);
		dialog.pack();
		dialog.setVisible(true);		
	}

	public void onDeleteLandmarkByID(ActionEvent event, String actionCommand, String uuid) {
		LandmarkReplacementDialog dialog = new LandmarkReplacementDialog(app, mainwnd, ((DBDataSource)datasource).con, 3);
		dialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
		dialog.setResizable(false);
		dialog.setModal(true);
		dialog.pack();
		dialog.setVisible(true);		
	}

	public void onAdminShowScale(ActionEvent event, String actionCommand, String uuid) {
		// Toggles the scale on each call and repaints so the change shows at once.
		showScale=!showScale;
		repaintActivePanel();
	}

	public void onAdminForceDataUpdate(ActionEvent event, String actionCommand, String uuid) {
		Landmark currentitem = getCurrentTour().getCurrentday().getCurrentLandmark();
		if (currentitem==null) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_GOOGLEEARTH_HOWTO"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
			return;
		}
		Region region=TourenplanerApp.getApplicationInstance().findRegion(currentitem.getPosition());
		Extent regionextent=null;
		HashMap<String,Extent> hsSplitExtents=null;
		if (region!=null) {
			// Wenn es sich um eine Region handelt wird dessen Extent geben. 
			regionextent=region.getBoundary().getExtent();
		}
		if (regionextent!=null) {
			// The split level decides how finely the region extent is cut into quadrant keys.
			int splitLevel=TourenplanerEngine.getSplitLevelForRegion(region.getID());
			hsSplitExtents=RegionMap.splitExtentByQuadrants(regionextent,splitLevel);
		}
		// Shown when the landmark lies in no region or the region has no extent.
		if (hsSplitExtents==null) {
			JOptionPane.showMessageDialog(mappanel, "Es ist ein Fehler aufgetreten!", TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
			return;
		}
		String sSplitKey=null;
		Iterator<String> it=hsSplitExtents.keySet().iterator();
		// Stops at the first split extent that contains the position. Where extents share a
		// border, the HashMap iteration order decides which key wins.
		while (it.hasNext() && sSplitKey==null) {
			String sKey=it.next();
			Extent extent=hsSplitExtents.get(sKey);
			if (extent.contains(currentitem.getPosition())) {
				sSplitKey=sKey;
			}
		}
		// File name is the region ID plus an optional split key. Region 42 with key "NE" gives
		// "42_NE.gz", and an empty key gives "42.gz".
		String sFile = ""+region.getID();
		if (sSplitKey.length()>0)
			sFile+="_"+sSplitKey;
		sFile+=".gz";
		StringBuilder sbRandom=new StringBuilder();
		// Builds 180 characters of 48 plus 0 to 8, so each one is a digit from '0' to '8'.
		for (int i=0;i<180;i++) {
			char randomChar=(char)(48+(int)(Math.random()*9));
			sbRandom.append(randomChar);
		}
		// Only a DBDataSource can record the update request. Any other data source ends here
		// without writing.
		if (!(datasource instanceof DBDataSource)) return;
		DBDataSource dbdatasource = (DBDataSource)datasource;
		try {
			PreparedStatement pstmt = dbdatasource.con.prepareStatement("INSERT INTO ForceFileUpdate (Filename, RandomText) Values (?, ?)"); //$NON-NLS-1$
			pstmt.setString(1, sFile);
			pstmt.setString(2, sbRandom.toString());
			pstmt.executeUpdate();
			pstmt.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onAdminShowRegionCoverage(ActionEvent event, String actionCommand, String uuid) {
		List<Region> regionlist=new ArrayList<Region>();
		for (Country element:TourenplanerEngine.getInstance().getCountryList()) {
			List<Region> regions = element.getRegions();
			regionlist.addAll(regions);
		}
		String file = RegionTool.paintRegionCoverage(regionlist, actionCommand);
		if (file==null) {
			JOptionPane.showMessageDialog(mappanel, 
					TPStrings.get("ERROR_OUTPUT_ERROR"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), 
					JOptionPane.WARNING_MESSAGE, 
					TourenplanerApp.getImageIcon("information2_48.png"));
		}
		else {
			try {
				// Opens the file through the Windows shell, so this only launches a viewer on
				// Windows.
				Runtime.getRuntime().exec(new String[]{"cmd.exe", "/c", "start", file});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	public void onAdminGenerateUebersicht(ActionEvent event, String actionCommand, String uuid) {
		uiState.drawsettings.showAllPaths=true;
		// The window size is set before loading and zooming so the country zoom fits this size.
		TourenplanerApp.mainwnd.setSize(1211, 940);
		onMapLoadAll(null, null, null);
		onZoomCountry(null, actionCommand, null);
	}

	
	public void onAdminShowAllPaths(ActionEvent event, String actionCommand, String uuid) {
		uiState.drawsettings.showAllPaths=true;
	}

	public void onExportTourPathsWithoutAlitutde(ActionEvent event, String actionCommand, String uuid) {
		// Each day is handled separately, giving one KML file and Google Earth launch per day.
		// Days without matching paths show their own message.
		for (int j=0;j<currentTour.getSize();j++) {
			Day day = currentTour.getDay(j);
			int iCount=0;
			de.elbelio.tourenplaner.dataimport.gps.GPXTool gpxtool=new de.elbelio.tourenplaner.dataimport.gps.GPXTool();
			for (TourItem item:day.getTourItems()) {
				Path path = item.getPathTo();
				// Only paths with height mode 1 and a length above 0.1 are exported.
				if (path!=null && path.getHeightmode()==1 && path.getLaenge()>0.1) {
					gpxtool.addPath(path);
					iCount++;
				}
			}
			if (iCount>0) {
				try {
					File tempfile = getTempFile("elbelio_", ".kml");
					KMLTool.writeGPXKML(gpxtool, tempfile, true, "ff7fff00", "Tag "+(j+1)+": Wegstücke ohne Höhen");
					TourenplanerApp.startGoogleEarth(tempfile.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				JOptionPane.showMessageDialog(mappanel, TPStrings.get("ADMIN_NOPATHSWITHOUTHEIGHT"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
			}
		}
	}

	public void onDaySaveAsPDF(ActionEvent event, String actionCommand, String uuid) {
		// The tour info is refreshed before export so the PDF uses current values.
		refreshTourInfo();
		ExportUi.dayExportPDF(currentTour, intFromStringArg(actionCommand, 0), mappanel, mainwnd);
	}

	/**
	 * Returns the default when the argument is null or not a number. For example, "3" gives 3, and
	 * "x" gives the default after printing the trace.
	 */
	private int intFromStringArg(String actionCommand, int i) {
		int iDay = i;
		if (actionCommand!=null) {
			try {
				iDay=Integer.parseInt(actionCommand);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return iDay;
	}



    public void onDaySaveAsAll(ActionEvent e, String param, String subparam)
    {
        // Falls back to day 0 when param does not yield a number; this index names the default
        // file, e.g. index 2 gives "<tour>_3.gpx".
        final int iDay = intFromStringArg(param, 0);
        refreshTourInfo();
        // Collects tile-load failures from the PDF export so they are reported once, after all
        // files are written.
        ExportUi.NotificationDialogTileLoadEnforcer enforcer = new ExportUi.NotificationDialogTileLoadEnforcer();

        if (currentTour.isEmpty())
        {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }
        // Stays empty when the tour has never been saved, so the chooser opens without a preset
        // name.
        String filename = "";
        if (null != currentTour.getCurrentfilename())
        {
            filename = OtherUtils.removeFileExtension(currentTour.getCurrentfilename()) + "_" + (iDay + 1) + ".gpx";
        }
        // The last directory used for GPS export is reused for every export and profile or map PDF
        // in this class.
        File startdir = new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
        boolean bHabeFile = false;
        Day day = null;
        if (null != param)
        {
            day = currentTour.getDay(Integer.parseInt(param));
        }
        if (day.getTourItems().isEmpty())
        {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_DAY"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }

        GPSExportDialog exportdialog = new GPSExportDialog(mainwnd, day.getTitle(), true);
        exportdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
        exportdialog.setResizable(false);
        exportdialog.setModal(true);
        exportdialog.pack();
        exportdialog.setVisible(true);
        if (exportdialog.isCancelled)
        {
            return;
        }

        // Repeats the chooser until a name is accepted. Cancel leaves the method, while declining
        // an overwrite or picking a directory reopens the chooser.
        do
        {
            File filestart = new File(filename);
            JFileChooser fc = new JFileChooser();
            fc.setSelectedFile(filestart);
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (startdir.exists())
            {
                fc.setCurrentDirectory(startdir);
            }
            fc.setFileFilter(OtherUtils.getFileFilter(".gpx", "MENU_TOUR_EXPORT_GPX"));
            int state = fc.showSaveDialog(mainwnd);
            if (state != JFileChooser.APPROVE_OPTION)
            {
                return;
            }
            File file = fc.getSelectedFile();
            filename = file.getAbsolutePath();
            // Remembers the chosen directory even if the name is later rejected.
            UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());
            // A dot within the last five characters counts as an extension. "/t/tour" (length 7,
            // dot at -1) gets ".gpx" appended, but "/t/a.gpx" (length 8, dot at 4, 4 < 3 false) is
            // kept.
            int idxExtension = filename.lastIndexOf('.');
            // Extension ergänzen, wenn noch keine vorhanden, kann passieren
            if (idxExtension < (filename.length() - 5))
            {
                filename += ".gpx";
                file = new File(filename);
            }
            if (file.exists()) // existierende Datei
            {
                int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE") + ": " + filename,
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    getImageIcon("help2_48.png"), null, null);
                if (rc == JOptionPane.YES_OPTION)
                {
                    bHabeFile = true;
                }
            }
            else if (file.isDirectory())
            {
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));

            }
            else
            {
                bHabeFile = true;
            }
        }
        while (!bHabeFile);

        if (bHabeFile)
        {
            // Start time comes from the export dialog and is shared by the GPX, CRS and TCX
            // writes.
            GregorianCalendar startTime = exportdialog.cal;


            try
            {
                // -1 is passed when waypoint reduction is off or the configured count is below 10.
                int count = -1;

                if (UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS.getBoolean())
                {
                    count = (int) UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.getLong();
                    if (count < 10)
                    {
                        count = -1;
                    }
                }

                // longValue drops any fraction; values outside 1..100 fall back to 30.
                double speed = UserSettings.getInstance().key_GPS_EXPORT_SPEED.get().longValue();
                if ((speed < 1.0) || (speed > 100))
                {
                    speed = 30;
                }
                // The dialog's name is used only for this write, and the day's own title is put
                // back afterwards.
                String sOldDescription=day.getTitle();
                day.setTitle(exportdialog.txtBezeichnung.getText());
                GPXTool.writeTourGPX(currentTour, day, new File(filename), count, speed, startTime);
                day.setTitle(sOldDescription);
            }
            catch (Exception exx)
            {
                exx.printStackTrace();
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                    getImageIcon("information2_48.png"));
            }

            // CRS-Track-Dateiname:
            String filenameOhneExtension = filename.substring(0, filename.length() - 4);
            String CRSfilename = filenameOhneExtension + ".crs";
            // Each sibling file gets its own overwrite question; declining skips only that file,
            // and the remaining exports still run.
            bHabeFile = false;

            File file = new File(CRSfilename);
            // Unlike the GPX step, there is no directory check or re-prompt here; a "no" just
            // skips this file.
            if (file.exists()) // existierende Datei
            {
                int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE") + ": " + CRSfilename,
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    getImageIcon("help2_48.png"), null, null);
                if (rc == JOptionPane.YES_OPTION)
                {
                    bHabeFile = true;
                }
            }
            else
            {
                bHabeFile = true;
            }
            if (bHabeFile)
            {
                try
                {
                    // Same reduction and speed rules as the GPX export, read again from the
                    // settings.
                    int count = -1;

                    if (UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS.getBoolean())
                    {
                        count = (int) UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.getLong();
                        if (count < 10)
                        {
                            count = -1;
                        }
                    }

                    double speed = UserSettings.getInstance().key_GPS_EXPORT_SPEED.get().longValue();
                    if ((speed < 1.0) || (speed > 100))
                    {
                        speed = 30;
                    }
                    String sOldDescription=day.getTitle();
                    day.setTitle(exportdialog.txtBezeichnung.getText());
                    CRSTool.writeDayCRS(currentTour, day, new File(CRSfilename), count, speed, startTime);
                    day.setTitle(sOldDescription);
                }
                catch (Exception exx)
                {
                    exx.printStackTrace();
                    JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"),
                        TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                        getImageIcon("information2_48.png"));
                }
            }


            // TCX-Track-Dateiname:
            String TCXfilename = filenameOhneExtension + ".tcx";
            // Reset so the TCX decision does not inherit the CRS answer.
            bHabeFile = false;

            file = new File(TCXfilename);
            if (file.exists()) // existierende Datei
            {
                int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE") + ": " + TCXfilename,
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    getImageIcon("help2_48.png"), null, null);
                if (rc == JOptionPane.YES_OPTION)
                {
                    bHabeFile = true;
                }
            }
            else
            {
                bHabeFile = true;
            }
            if (bHabeFile)
            {
                try
                {
                    int count = -1;

                    if (UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS.getBoolean())
                    {
                        count = (int) UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.getLong();
                        if (count < 10)
                        {
                            count = -1;
                        }
                    }

                    double speed = UserSettings.getInstance().key_GPS_EXPORT_SPEED.get().longValue();
                    if ((speed < 1.0) || (speed > 100))
                    {
                        speed = 30;
                    }
                    String sOldDescription=day.getTitle();
                    day.setTitle(exportdialog.txtBezeichnung.getText());
                    CRSTool.writeDayCRS(currentTour, day, new File(TCXfilename), count, speed, startTime);
                    day.setTitle(sOldDescription);
                }
                catch (Exception exx)
                {
                    exx.printStackTrace();
                    JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"),
                        TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                        getImageIcon("information2_48.png"));
                }
            }

            // PDF-Dateiname:
            String PDFfilename = filenameOhneExtension + ".pdf";
            // Reset so the PDF decision does not inherit the TCX answer.
            bHabeFile = false;

            file = new File(PDFfilename);
            if (file.exists()) // existierende Datei
            {
                int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE") + ": " + PDFfilename,
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    getImageIcon("help2_48.png"), null, null);
                if (rc == JOptionPane.YES_OPTION)
                {
                    bHabeFile = true;
                }
            }
            else
            {
                bHabeFile = true;
            }
            if (bHabeFile)
            {
                try
                {

                    // The shared enforcer records tile-load problems here instead of failing the
                    // export.
                    currentTour.saveToPDF(file, currentTour, day, enforcer);

                }
                catch (Exception exx)
                {
                    exx.printStackTrace();
                    JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"),
                        TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                        getImageIcon("information2_48.png"));
                }
            }

            // KML-Track-Dateiname:
            String KMLfilename = filenameOhneExtension + ".kml";
            // Reset so the KML decision does not inherit the PDF answer.
            bHabeFile = false;

            file = new File(KMLfilename);
            if (file.exists()) // existierende Datei
            {
                int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE") + ": " + KMLfilename,
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    getImageIcon("help2_48.png"), null, null);
                if (rc == JOptionPane.YES_OPTION)
                {
                    bHabeFile = true;
                }
            }
            else
            {
                bHabeFile = true;
            }
            if (bHabeFile)
            {
                try
                {
                    List<Path> paths=new ArrayList<>();
                    day.getPaths(paths);
                    // A KML file is only written when the day has at least one path; otherwise
                    // nothing is created, and no message is shown.
                    if (paths.size()!=0)
                    {
                     File KMLfile = new File(KMLfilename);
                     KMLTool.writeDayKML(currentTour, day, KMLfile);
                    }
                }
                catch (Exception exx)
                {
                    exx.printStackTrace();
                    JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"),
                        TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
                        getImageIcon("information2_48.png"));
                }
            }

        }
        // Shown once for all exports, including when the overwrite of every sibling file was
        // declined.
        enforcer.showNotificationIfSomeFailed(mainwnd);

    }


    /**
     * Exports the elevation profile of the whole tour; a null day selects the full tour.
     */
    public void onTourSaveProfileAsPDF(ActionEvent e, String param, String subparam)
    {
        // The empty-tour check comes before refreshTourInfo, so an empty tour is rejected without
        // refreshing.
        if (currentTour.isEmpty())
        {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }
        refreshTourInfo();
        boolean bHabeFile = false;
        String filename = "";
        if (null != currentTour.getCurrentfilename())
        {
            // Default name is the tour file's base name plus "_Profil.pdf".
            filename = OtherUtils.removeFileExtension(currentTour.getCurrentfilename()) + "_Profil.pdf";
        }
        File startdir = new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
        do
        {


            File filestart = new File(filename);
            JFileChooser fc = new JFileChooser();
            fc.setSelectedFile(filestart);
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (startdir.exists())
            {
                fc.setCurrentDirectory(startdir);
            }
            fc.setFileFilter(OtherUtils.getFileFilter(".pdf", "PDF-Dateien (*.pdf)"));
            int state = fc.showSaveDialog(mainwnd);
            if (state != JFileChooser.APPROVE_OPTION)
            {
                return;
            }
            File file = fc.getSelectedFile();
            filename = file.getAbsolutePath();
            UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());
            // Same extension rule as the GPX export, appending ".pdf" when no dot lies within the
            // last five characters.
            int idxExtension = filename.lastIndexOf('.');
            // Extension ergänzen, wenn noch keine vorhanden, kann passieren
            if (idxExtension < (filename.length() - 5))
            {
                filename += ".pdf";
                file = new File(filename);
            }
            // Unlike the day export, this prompt does not show the file name.
            if (file.exists()) // existierende Datei
            {
                int rc = JOptionPane.showOptionDialog(
                    mappanel,
                    TPStrings.get("QUESTION_REPLACEFILE"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    getImageIcon("help2_48.png"),
                    null, null);
                if (rc == JOptionPane.YES_OPTION)
                {
                    bHabeFile = true;
                }
            }
            else if (file.isDirectory())
            {
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            }
            else
            {
                bHabeFile = true;
            }
        }
        while (!bHabeFile);
        if (bHabeFile)
        {
            try
            {
                currentTour.saveProfileToPDF(filename, currentTour, null);
                // The viewer is only started when the PDF was written without an exception.
                startPdfViewer(filename);
            }
            catch (Exception exx)
            {
                exx.printStackTrace();
                JOptionPane.showMessageDialog(
                    mappanel,
                    TPStrings.get("ERROR_SAVING_TOUR"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"),
                    JOptionPane.ERROR_MESSAGE,
                    getImageIcon("information2_48.png"));
            }
        }


    }


    /**
     * Exports the profile of one day, chosen by param, which defaults to index 0.
     */
    public void onDaySaveProfileAsPDF(ActionEvent e, String param, String subparam)
    {
        if (currentTour.isEmpty())
        {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }
        int iDay = intFromStringArg(param, 0);

        Day day = currentTour.getDay(iDay);
        // A day without tour items has no profile to draw, so the export stops here.
        if (day.getTourItems().isEmpty())
        {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_DAY"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }
        refreshTourInfo();
        boolean bHabeFile = false;
        String filename = "";
        if (null != currentTour.getCurrentfilename())
        {
            // Day index 0 yields "<tour>_Profil_1.pdf"; the file name counts days from 1.
            filename = OtherUtils.removeFileExtension(currentTour.getCurrentfilename()) + "_Profil_" + (iDay + 1) + ".pdf";
        }

        File startdir = new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
        do
        {


            File filestart = new File(filename);
            JFileChooser fc = new JFileChooser();
            fc.setSelectedFile(filestart);
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (startdir.exists())
            {
                fc.setCurrentDirectory(startdir);
            }
            fc.setFileFilter(OtherUtils.getFileFilter(".pdf", "PDF-Dateien (*.pdf)"));
            int state = fc.showSaveDialog(mainwnd);
            if (state != JFileChooser.APPROVE_OPTION)
            {
                return;
            }
            File file = fc.getSelectedFile();
            filename = file.getAbsolutePath();
            UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());
            int idxExtension = filename.lastIndexOf('.');
            // Extension ergänzen, wenn noch keine vorhanden, kann passieren
            if (idxExtension < (filename.length() - 5))
            {
                filename += ".pdf";
                file = new File(filename);
            }
            if (file.exists()) // existierende Datei
            {
                int rc = JOptionPane.showOptionDialog(
                    mappanel,
                    TPStrings.get("QUESTION_REPLACEFILE"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    getImageIcon("help2_48.png"),
                    null, null);
                if (rc == JOptionPane.YES_OPTION)
                {
                    bHabeFile = true;
                }
            }
            else if (file.isDirectory())
            {
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            }
            else
            {
                bHabeFile = true;
            }
        }
        while (!bHabeFile);
        if (bHabeFile)
        {
            try
            {
                currentTour.saveProfileToPDF(filename, currentTour, day);
                startPdfViewer(filename);
            }
            catch (Exception exx)
            {
                exx.printStackTrace();
                JOptionPane.showMessageDialog(
                    mappanel,
                    TPStrings.get("ERROR_SAVING_TOUR"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"),
                    JOptionPane.ERROR_MESSAGE,
                    getImageIcon("information2_48.png"));
            }
        }


    }


    /**
     * Exports the map of the whole tour; the page orientation is read from the print settings.
     */
    public void onTourSaveMapAsPDF(ActionEvent e, String param, String subparam)
    {
        if (currentTour.isEmpty())
        {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }
        refreshTourInfo();
        boolean bHabeFile = false;
        String filename = "";
        if (null != currentTour.getCurrentfilename())
        {
            // Default name is the tour file's base name plus "_Map.pdf".
            filename = OtherUtils.removeFileExtension(currentTour.getCurrentfilename()) + "_Map.pdf";
        }
        File startdir = new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
        do
        {


            File filestart = new File(filename);
            JFileChooser fc = new JFileChooser();
            fc.setSelectedFile(filestart);
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (startdir.exists())
            {
                fc.setCurrentDirectory(startdir);
            }
            fc.setFileFilter(OtherUtils.getFileFilter(".pdf", "PDF-Dateien (*.pdf)"));
            int state = fc.showSaveDialog(mainwnd);
            if (state != JFileChooser.APPROVE_OPTION)
            {
                return;
            }
            File file = fc.getSelectedFile();
            filename = file.getAbsolutePath();
            UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());
            int idxExtension = filename.lastIndexOf('.');
            // Extension ergänzen, wenn noch keine vorhanden, kann passieren
            if (idxExtension < (filename.length() - 5))
            {
                filename += ".pdf";
                file = new File(filename);
            }
            if (file.exists()) // existierende Datei
            {
                int rc = JOptionPane.showOptionDialog(
                    mappanel,
                    TPStrings.get("QUESTION_REPLACEFILE"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    getImageIcon("help2_48.png"),
                    null, null);
                if (rc == JOptionPane.YES_OPTION)
                {
                    bHabeFile = true;
                }
            }
            else if (file.isDirectory())
            {
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            }
            else
            {
                bHabeFile = true;
            }
        }
        while (!bHabeFile);
        if (bHabeFile)
        {
            try
            {
                // Hourglass is shown while the map is rendered. Both the success path and the
                // catch block reset the cursor so it never stays busy.
                mainwnd.setCursor(hourglassCursor);
                // A null day selects the whole tour; the stored orientation is narrowed from long
                // to int.
                currentTour.saveMapToPDF(filename, currentTour, null, (int) UserSettings.getInstance().key_PRINTMAP_PAGEORIENTATION.getLong());
                mainwnd.setCursor(defaultCursor);
                startPdfViewer(filename);
            }
            catch (Exception exx)
            {
                mainwnd.setCursor(defaultCursor);
                exx.printStackTrace();
                JOptionPane.showMessageDialog(
                    mappanel,
                    TPStrings.get("ERROR_SAVING_TOUR"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"),
                    JOptionPane.ERROR_MESSAGE,
                    getImageIcon("information2_48.png"));
            }
        }
    }


    /**
     * Checks the tour and the chosen day, then hands off to onDaySaveMapAsPDFactual for the file
     * dialog and writing.
     */
    public void onDaySaveMapAsPDF(ActionEvent e, String param, String subparam)
    {
        if (currentTour.isEmpty())
        {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }
        // Falls back to day 0 when param does not yield a number.
        int iDay = intFromStringArg(param, 0);

        Day day = currentTour.getDay(iDay);
        if (day.getTourItems().isEmpty())
        {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_DAY"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }
        // Refresh happens only after both emptiness checks have passed.
        refreshTourInfo();
        onDaySaveMapAsPDFactual(iDay, day);
    }


    // Renders the day's map into an image and shows it in a dialog
    private void onDaySaveMapAsPDFDummy(Day day)
    {
        ExportUi.NotificationDialogTileLoadEnforcer enforcer = new ExportUi.NotificationDialogTileLoadEnforcer();
        // Renders at 933 x 1333 pixels with factor 0.5; tile failures go into this local enforcer
        // and are not reported further.
        BufferedImage imgMap = GMMapPanel.getImage(933, 1333, null, day, false, 0.5, null, false, false, enforcer);
        JOptionPane.showMessageDialog(mainwnd, "rendered", TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, new ImageIcon(imgMap));

    }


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


	/**
	 * Works only with a DBDataSource, because its connection is taken through the cast. Another
	 * data source throws ClassCastException. The dialog is non-modal, so this method returns at
	 * once.
	 */
	public void onAdminEditFeedback(ActionEvent e, String param, String commCmdLineUUID) {
		FeedbackImportDialog importdialog = new FeedbackImportDialog(this, mainwnd, ((DBDataSource) this.datasource).con,
				"'N'");
		importdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
		importdialog.setResizable(true);
		importdialog.setModal(false);
		importdialog.pack();
		importdialog.setVisible(true);
	}


	/**
	 * Flips the ortsize display and mirrors the new state into the menu checkbox named by
	 * commCmdLineUUID.
	 */
	public void onAdminShowOrtsSize(ActionEvent e, String param, String commCmdLineUUID) {
		uiState.drawsettings.setShowOrtSize(!uiState.drawsettings.getShowOrtSize());
		updateCheckBoxMenuStatus(commCmdLineUUID, uiState.drawsettings.getShowOrtSize());
		repaintActivePanel();
	}


	/**
	 * Sends the function key to the handler chosen by onAdminSetFunctionKeys. Any mode other than
	 * "ORT" and "PATHSTATE", including the initial "NONE", ignores the key.
	 */
	public void onFeedbackFKeyPressed(ActionEvent e, String param, String commCmdLineUUID) {
		if (funktionkeymode.equals("ORT")) {
			onFeedbackSetOrtsSize(e, param, commCmdLineUUID);
		} else if (funktionkeymode.equals("PATHSTATE")) {
			onFeedbackSetPathState(e, param, commCmdLineUUID);
		}
	}


	/**
	 * param is the new size as a decimal string; a non-numeric value throws NumberFormatException
	 * after the checks. The local landmark changes only when the data source reports success.
	 */
	public void onFeedbackSetOrtsSize(ActionEvent e, String param, String commCmdLineUUID) {
		if (!testFeedbackApproval()) {
			return;
		}
		if (!testLogin()) {
			return;
		}

		Component selectedpane = tabbedPane.getSelectedComponent();
		if (selectedpane != mappanel) {
			// Konkrete Pane steht nicht zur Verfügung
			return;
		}
		Landmark mark = currentTour.getCurrentday().getCurrentLandmark();
		if (mark == null) {
			// nothing selected
			return;
		}
		// Prüfen ob Ort editiert werden darf => Normaler Ort?
		if (mark.getId() < 2000000) {
			// nicht editierbarer Ort
			return;
		} else {
			boolean rc = setLandmarkSize(mark.getId(), Integer.parseInt(param));
			if (rc) {
				mark.setSize(Integer.parseInt(param));
			}
			repaintActivePanel();
		}
	}


	public void onFeedbackSetOrtsHoehe(ActionEvent e, String param, String commCmdLineUUID) {
		if (!testFeedbackApproval()) {
			return;
		}
		if (!testLogin()) {
			return;
		}

		Component selectedpane = tabbedPane.getSelectedComponent();
		if (selectedpane != mappanel) {
			// Konkrete Pane steht nicht zur Verfügung
			return;
		}
		Landmark mark = currentTour.getCurrentday().getCurrentLandmark();
		if (mark == null) {
			// nothing selected
			return;
		} else {
			// Prüfen ob Ort editiert werden darf => Normaler Ort?
			if (mark.getId() < 2000000) {
				// nicht editierbarer Ort
				return;
			}

			// The modal dialog blocks until it is closed, so bOK and newVal are final when they
			// are read below.
			FeedbackDialog dialog = new FeedbackDialog(mainwnd, "ORT", "ORTHOEHE", mark);
			dialog.pack();
			dialog.setModal(true);
			dialog.setVisible(true);

			if (dialog.bOK) {
				// newVal is cut to int by the cast, dropping any fractional part.
				int newHeight = (int) dialog.newVal;
				String comment = dialog.sComment;
				// Höhe setzen:
				boolean rc = setLandmarkHeight(mark.getId(), newHeight, comment);
				if (rc) {
					mark.setAltitude(newHeight);
				}
				repaintActivePanel();
			}
		}
	}


	public void onFeedbackSetOrtsName(ActionEvent e, String param, String commCmdLineUUID) {
		if (!testFeedbackApproval()) {
			return;
		}
		if (!testLogin()) {
			return;
		}

		Component selectedpane = tabbedPane.getSelectedComponent();
		if (selectedpane != mappanel) {
			// Konkrete Pane steht nicht zur Verfügung
			return;
		}
		String newName = "Test";
		String comment = "";

		Landmark mark = currentTour.getCurrentday().getCurrentLandmark();
		if (mark == null) {
			// nothing selected
			return;
		} else {
			// Prüfen ob Ort editiert werden darf => Normaler Ort?
			if (mark.getId() < 2000000) {
				// nicht editierbarer Ort
				return;
			} else {
				// The name and comment sent are the fixed values shown; newName and comment are
				// not passed on. On success the local landmark gets its size from param, so param
				// has to be numeric here.
				boolean rc = setLandmarkName(mark.getId(), "Test", "");
				if (rc) {
					mark.setSize(Integer.parseInt(param));
				}
				repaintActivePanel();
			}
		}
	}


	/**
	 * Every selected path is sent on its own. A path whose update fails keeps its old local state
	 * while the others still change. No pane check is made here, unlike most handlers.
	 */
	public void onFeedbackSetPathState(ActionEvent e, String param, String commCmdLineUUID) {
		if (!testFeedbackApproval()) {
			return;
		}
		if (!testLogin()) {
			return;
		}

		List<Path> selectedPaths = uiState.getSelectedPaths();
		if (selectedPaths != null) {
			for (Path path : selectedPaths) {
				int intParam = Integer.parseInt(param);

				if (datasource.setPathState(path.getId(), intParam)) {
					path.setState(intParam);
				}
			}
			repaintActivePanel();
		}
	}


	public void onFeedbackPathSetFerry(ActionEvent e, String param, String commCmdLineUUID) {
		if (!testFeedbackApproval()) {
			return;
		}
		if (!testLogin()) {
			return;
		}

		Component selectedpane = tabbedPane.getSelectedComponent();
		if (selectedpane != mappanel) {
			// Konkrete Pane steht nicht zur Verfügung
			return;
		}

		Path2 selectedpath = null;

		// The selected-path list is called size() on without a null check, while
		// onFeedbackSetPathState allows null. Exactly one path must be selected; for none or
		// several a warning is shown and nothing is sent.
		List<Path> paths = uiState.getSelectedPaths();
		if (paths.size() == 0) {
			// Kein Pfad ausgewählt
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		} else if (paths.size() != 1) {
			// Mehr als ein Pfad ausgewählt
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		} else {
			// This cast fails with ClassCastException when the selected path is not a Path2.
			selectedpath = (Path2) paths.get(0);
		}

		if (selectedpath == null) {
			return;
		}

		boolean rc = datasource.setPathFerry(selectedpath.getId(), Integer.parseInt(param));
		if (rc) {
			// param is narrowed to short; values outside -32768..32767 wrap around locally while
			// the full int is sent.
			selectedpath.setFerry((short) Integer.parseInt(param));
		}

		repaintActivePanel();
	}

	
	public void onFeedbackSetOneway(ActionEvent e, String param, String commCmdLineUUID) {
		if (!testFeedbackApproval()) {
			return;
		}
		if (!testLogin()) {
			return;
		}

		Path2 selectedpath = null;

		List<Path> paths = uiState.getSelectedPaths();
		if (paths.size() == 0) {
			// Kein Pfad ausgewählt
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		} else if (paths.size() != 1) {
			// Mehr als ein Pfad ausgewählt
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		} else {
			selectedpath = (Path2) paths.get(0);
		}

		if (selectedpath == null) {
			return;
		}
		
		// Bit 0x100 of the text display mode seems to control crossing display, since the dialog
		// turns it on for its duration. It is toggled only when it was off, and toggled back
		// afterwards, so a mode that was already on is left as it was.
		final boolean adaptTextDisplayModeNecessary = (uiState.drawsettings.getTextDisplayMode() & 0x100) == 0;
		if (adaptTextDisplayModeNecessary) {
			// Kreuzungsanzeige für die Dauer des Dialogs umschalten
			handleTextDisplayCrossings();
		}

		final short oldOneWay = selectedpath.getOneWay();

		OneWaySelectDialog dialog = new OneWaySelectDialog(TourenplanerApp.getApplicationInstance(), selectedpath);
		dialog.pack();
		dialog.center();
		dialog.setVisible(true);

		// Wert wechselt, senden
		if (dialog.bOK && oldOneWay != dialog.newVal) {
			boolean rc = datasource.setPathOneWay(selectedpath.getId(), dialog.newVal);
			if (rc) {
				selectedpath.setOneWay(dialog.newVal);
			}
		}
		
		if (adaptTextDisplayModeNecessary) {
			handleTextDisplayCrossings();
		}
	}


	public void onFeedbackPathSetForbidden(ActionEvent e, String param, String commCmdLineUUID) {
		if (!testFeedbackApproval()) {
			return;
		}
		if (!testLogin()) {
			return;
		}

		Component selectedpane = tabbedPane.getSelectedComponent();
		if (selectedpane != mappanel) {
			// Konkrete Pane steht nicht zur Verfügung
			return;
		}

		Path2 selectedpath = null;

		List<Path> paths = uiState.getSelectedPaths();
		if (paths.size() == 0) {
			// Kein Pfad ausgewählt
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		} else if (paths.size() != 1) {
			// Mehr als ein Pfad ausgewählt
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		} else {
			selectedpath = (Path2) paths.get(0);
		}

		if (selectedpath == null) {
			return;
		}

		boolean rc = datasource.setPathForbidden(selectedpath.getId(), Integer.parseInt(param));
		if (rc) {
			// param is narrowed to short the same way as for ferries.
			selectedpath.setForbidden((short) Integer.parseInt(param));
		}

		repaintActivePanel();
	}


	public void onFeedbackExcludeFromRouting(ActionEvent e, String param, String commCmdLineUUID) {
		if (!testFeedbackApproval()) {
			return;
		}
		if (!testLogin()) {
			return;
		}

		Component selectedpane = tabbedPane.getSelectedComponent();
		if (selectedpane != mappanel) {
			// Konkrete Pane steht nicht zur Verfügung
			return;
		}

		Path2 selectedpath = null;

		List<Path> paths = uiState.getSelectedPaths();
		if (paths.size() == 0) {
			// Kein Pfad ausgewählt
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		} else if (paths.size() != 1) {
			// Mehr als ein Pfad ausgewählt
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		} else {
			selectedpath = (Path2) paths.get(0);
		}

		if (selectedpath == null) {
			return;
		}

		boolean rc = datasource.setPathExcludeFromRouting(selectedpath.getId(), Integer.parseInt(param));
		if (rc) {
			// The local path keeps the raw param string under key "EXRT", not the parsed number.
			selectedpath.addAdditionalData("EXRT", param);
		}

		repaintActivePanel();
	}


	public void onFeedbackPathNotSplit(ActionEvent e, String param, String commCmdLineUUID) {
		if (!testFeedbackApproval()) {
			return;
		}
		if (!testLogin()) {
			return;
		}

		Component selectedpane = tabbedPane.getSelectedComponent();
		if (selectedpane != mappanel) {
			// Konkrete Pane steht nicht zur Verfügung
			return;
		}

		Path selectedpath = null;
		// Both a single path and a selected landmark are needed. Both warnings can appear before
		// the handler returns.
		Landmark selectedItem = currentTour.getCurrentday().getCurrentLandmark();

		List<Path> paths = uiState.getSelectedPaths();
		if (paths.size() == 0) {
			// Kein Pfad ausgewählt
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		} else if (paths.size() != 1) {
			// Mehr als ein Pfad ausgewählt
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		} else {
			selectedpath = paths.get(0);
		}

		if (selectedItem == null) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NO_LANDMARK_SELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		}

		if (selectedpath == null || selectedItem == null) {
			return;
		}

		// This feedback goes straight through FileDataSource.sendFeedback whatever the active data
		// source is. Failure only shows an error message.
		FeedbackInfo info = new FeedbackInfo("PFAD"
				, "PATHNOTSPLIT"
				, selectedpath.getId()
				, String.valueOf(selectedItem.getId())
		);
		if (!FileDataSource.sendFeedback(info)) {
			JOptionPane.showMessageDialog(TourenplanerApp.getApplicationInstance().getMappanel(),
					TPStrings.get("ERROR_SENDFEEDBACK"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
		}
	}


	public boolean isDBDataSource() {
		return datasource instanceof DBDataSource;
	}


	public TourenplanerDataSource getDataSource() {
		return datasource;
	}


	public HashMap<String, String> getAuthorNames() {
		return datasource.getAuthorNames();
	}


	public boolean setLandmarkSize(long id, int size) {
		return datasource.setLandmarkSize(id, size);
	}


	public boolean setLandmarkHeight(long id, int height, String comment) {
		return datasource.setLandmarkHeight(id, height, comment);
	}


	public boolean setLandmarkName(long id, String newName, String comment) {
		return datasource.setLandmarkName(id, newName, comment);
	}


	public boolean setPathState(long id, int state) {
		return datasource.setPathState(id, state);
	}


	public boolean setPathFerry(long id, int state) {
		return datasource.setPathFerry(id, state);
	}


	public boolean setPathForbidden(long id, int state) {
		return datasource.setPathForbidden(id, state);
	}


	public boolean setPathExcludeFromRouting(long id, int state) {
		return datasource.setPathExcludeFromRouting(id, state);
	}


	public boolean setPathOneway(long id, int state) {
		return datasource.setPathOneWay(id, state);
	}


	public void saveFeedbackInfo(FeedbackInfo info) {
		datasource.saveFeedbackInfo(info);
	}


	/**
	 * Admin path with no consent or login check. Any landmark id may be resized, without the
	 * 2000000 limit used by the feedback handlers.
	 */
	public void onAdminSetPassSize(ActionEvent e, String param, String commCmdLineUUID) {
		Component selectedpane = tabbedPane.getSelectedComponent();
		if (selectedpane != mappanel) {
			// Konkrete Pane steht nicht zur Verfügung
			return;
		}
		Landmark mark = currentTour.getCurrentday().getCurrentLandmark();
		if (mark != null) {
			boolean rc = datasource.setLandmarkSize(mark.getId(), Integer.parseInt(param));
			if (rc) {
				mark.setSize(Integer.parseInt(param));
			}
			repaintActivePanel();
		}
	}


	public void onAdminSetPathPriority(ActionEvent e, String param, String commCmdLineUUID) {
		Component selectedpane = tabbedPane.getSelectedComponent();
		if (selectedpane != mappanel) {
			// Konkrete Pane steht nicht zur Verfügung
			return;
		}

		List<Path> selectedPaths = uiState.getSelectedPaths();
		if (selectedPaths != null) {
			for (Path path : selectedPaths) {
				// param is parsed again for every path, so a non-numeric value throws on the first
				// one before anything is sent.
				boolean rc = datasource.setPathPriority(path.getId(), Integer.parseInt(param));
				if (rc) {
					path.setPriority(Integer.parseInt(param));
				}
			}
			repaintActivePanel();
		}
	}


	/**
	 * Returns false without contacting the server when either credential is null. A connection
	 * error and a rejected login each show their own message.
	 */
	public boolean logIn(String username, String password, boolean storeCookie) {
		if ((username != null) && (password != null)) {
			FeedbackClient.LoginData userId = null;
			try {
				userId = feedbackClient.checkAccountBlocking(username, password);
			} catch (IOException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(app.mappanel
						, TPStrings.get("ERROR_FEEDBACK_CONNECTION")
						, TPStrings.get("COMMON_MSGBOX_TITLE")
						, JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));

				return false;
			}
			if (userId != null) {
				// The menu and title are rebuilt only on the change from logged out to logged in,
				// not when an existing login is renewed.
				boolean updated = elbelioUser == null;
				elbelioUser = userId;
				if (storeCookie) {
					feedbackClient.store(elbelioUser);
				}
				if (updated) {
					rebuildCloudMenu();
					updateTitle();
				}
			} else {
				JOptionPane.showMessageDialog(app.mappanel, TPStrings.get("ERROR_FEEDBACK_LOGIN"), TPStrings.get("COMMON_MSGBOX_TITLE"),
				JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
			}
			return userId != null;
		} else {
			return false;
		}
	}


	/**
	 * A stored login counts only until expiresAtMillis. After that the user has to log in again,
	 * although elbelioUser stays set.
	 */
	public boolean isLoggedIn() {
		return elbelioUser != null && elbelioUser.expiresAtMillis > System.currentTimeMillis();
	}


	/**
	 * Returns the user id even after the login has expired, since only a null elbelioUser is
	 * checked.
	 */
	public Long getElbelioId() {
		if (elbelioUser == null) {
			return null;
		} else {
			return elbelioUser.userId;
		}
	}


	public String getLoginCookie() {
		if (elbelioUser == null) {
			return null;
		} else {
			return elbelioUser.cookie;
		}
	}


	public void onLogIn(ActionEvent e, String param, String commCmdLineUUID) {
		if (isLoggedIn()) {
			JOptionPane.showMessageDialog(app.mappanel, 
					TPStrings.get("MSG_FEEDBACK_ALREADY_LOGGEDIN"),
							TPStrings.get("COMMON_MSGBOX_TITLE"), 
							JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
			return;
		}

		testLogin();
	}


	/**
	 * Removes the stored cookie and the login. It does nothing when nobody was logged in.
	 */
	public void onLogOut(ActionEvent e, String param, String commCmdLineUUID) {
		if (elbelioUser != null) {
			feedbackClient.unstore();
			elbelioUser = null;
			rebuildCloudMenu();
			updateTitle();
		}
	}


	/**
	 * Only a FileDataSource asks for consent; every other data source returns true. The agreement
	 * is shown again once 28 days have passed since the stored timestamp, and the timestamp is
	 * only refreshed when the user confirms.
	 */
	boolean testFeedbackApproval() {
		if (app.datasource instanceof FileDataSource) {
			boolean rc = true;
			long last = UserSettings.getInstance().key_LAST_FEEDBACKAPPROVAL.get();
			long elapsed = System.currentTimeMillis() - last;
			// 28 * 24 * 60 * 60 * 1000 = 2,419,200,000 ms. The long suffixes keep the product from
			// overflowing int, whose limit is about 2.1 billion.
			long interval = 28L * 24L * 60L * 60L * 1000L; // 28 Tage
			if (elapsed >= interval) {
				FeedbackAgreementDialog agreementdialog = new FeedbackAgreementDialog(mainwnd);
				agreementdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
				agreementdialog.setResizable(false);
				agreementdialog.setModal(true);
				agreementdialog.pack();
				agreementdialog.setVisible(true);

				rc = agreementdialog.bOK;
				if (rc) {
					UserSettings.getInstance().key_LAST_FEEDBACKAPPROVAL.set(System.currentTimeMillis());
				}
			}
			return rc;
		}
		return true;
	}


	/**
	 * Only a FileDataSource needs a login; every other data source returns true. The login dialog
	 * keeps reopening while the user confirms with data that is rejected, and cancelling ends the
	 * loop with false.
	 */
	public boolean testLogin() {
		boolean rc = true;
		// Login testen
		if (app.datasource instanceof FileDataSource) {
			if (!isLoggedIn()) {
				rc = false;

				boolean bTryAgain;
				do {
					LoginDialog logindialog = new LoginDialog(mainwnd);
					logindialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));

					UserSettings settings = UserSettings.getInstance();

					logindialog.username = settings.key_FEEDBACK_USER_NAME.get();
					// The store-cookie box starts checked only while a login already exists,
					// because elbelioUser is still set after it expires.
					logindialog.storeCookie = elbelioUser != null;

					logindialog.setResizable(false);
					logindialog.setModal(true);
					logindialog.pack();
					logindialog.setVisible(true);
					if (logindialog.bOK) {
						rc = logIn(
								logindialog.username
								, logindialog.password
								, logindialog.storeCookie
						);
						bTryAgain = !rc;
						// The user name is remembered even when the login failed, so the next
						// dialog is filled in with it.
						settings.key_FEEDBACK_USER_NAME.set(logindialog.username);
					} else {
						bTryAgain = false;
					}
				} while (bTryAgain);
			}
		}
		return rc;
	}


	public void onOptionSetAcceptedPathstate(ActionEvent e, String param, String commCmdLineUUID) {
		UserSettings.getInstance().key_PATH_ACCEPTEDSTATE.set(Long.parseLong(param));
		repaintActivePanel();
	}


	public void onOptionSetAcceptFerry(ActionEvent e, String param, String commCmdLineUUID) {
		// Toggles the stored flag; param is ignored.
		UserSettings.getInstance().key_PATH_ACCEPTFERRY.invert();
		repaintActivePanel();
	}


	public void onOptionSetRespectForbidden(ActionEvent e, String param, String commCmdLineUUID) {
		UserSettings.getInstance().key_PATH_ACCEPTFORBIDDEN.invert();
		repaintActivePanel();
	}


	/**
	 * sLanguage is cleared so the language is read again from the settings on next use.
	 */
	public void onOptionSetLangauge(ActionEvent e, String param, String commCmdLineUUID) {
		UserSettings.getInstance().key_LANGUAGE.set(param);
		sLanguage = null;
	}


	public void onAdminSetAuthor(ActionEvent e, String param, String commCmdLineUUID) {
		Component selectedpane = tabbedPane.getSelectedComponent();
		if (selectedpane != mappanel) {
			// Konkrete Pane steht nicht zur Verfügung
			return;
		}

		List<Path> selectedPaths = uiState.getSelectedPaths();
		if (selectedPaths != null) {
			for (Path path : selectedPaths) {
				boolean rc = datasource.setPathAuthor(path.getId(), param);

				if (rc) {
					path.setAuthor(param);
				}
			}
			repaintActivePanel();
		}
	}


	/**
	 * Does nothing; the batch command is accepted and ignored.
	 */
	public void onAdminSetAuthorBatch(ActionEvent e, String param, String commCmdLineUUID) {
	}


	/**
	 * The mode string decides what onFeedbackFKeyPressed does; it is not validated here.
	 */
	public void onAdminSetFunctionKeys(ActionEvent e, String param, String commCmdLineUUID) {
		funktionkeymode = param;
	}


	/**
	 * Dispatches F1 to F12 by funktionkeymode ("ORT", "PATH", "COL", "PATHSTATE", "AUTHOR"). An
	 * open GPSPathEditDialog gets the key first; if it reports the key as handled, nothing else
	 * runs. Keys without an action in the current mode do nothing.
	 */
	public void onFunctionKey(ActionEvent event, String param) {

		if (GPSPathEditDialog.currentinstance != null) {
			if (GPSPathEditDialog.currentinstance.executeFunctionKey(param) ) {
				return;
			}
		}


		// In mode "NONE" no key does anything; if isFeedback is set the user is shown a hint
		// instead.
		if (funktionkeymode.equals("NONE")) {
			if (isFeedback) {
				JOptionPane.showMessageDialog(app.mappanel, TPStrings.get("MSG_FEEDBACK_KEYS"), TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.ERROR_MESSAGE,  getImageIcon("information2_48.png"));
			}
			return;
		}
		// Values passed per mode: ORT uses the key number as a size, with F12 giving "0".
		// PATHSTATE uses ten times the key number, F1 to F7 only. PATH uses priorities 10 to 60 on
		// the even keys F2 to F12. COL uses the key number on F2, F4, F6, F8 and F10.
		if ("F1".equals(param)) {
			if (funktionkeymode.equals("ORT"))
				onFeedbackSetOrtsSize(event, "1", null);
			else if (funktionkeymode.equals("PATH"))
				;
			else if (funktionkeymode.equals("COL"))
				;
			else if (funktionkeymode.equals("PATHSTATE"))
				onFeedbackSetPathState(event, "10", null);
			else if (funktionkeymode.equals("AUTHOR"))
				onAdminSetAuthor(event, "TLF", null);
		} else if ("F2".equals(param)) {
			// Unlike the other keys, F2 does nothing in every mode while no GPSPathEditDialog is
			// open.
			if (GPSPathEditDialog.currentinstance == null)
				;
			else if (funktionkeymode.equals("ORT"))
				onFeedbackSetOrtsSize(event, "2", null);
			else if (funktionkeymode.equals("PATH"))
				onAdminSetPathPriority(event, "10", null);
			else if (funktionkeymode.equals("COL"))
				onAdminSetPassSize(event, "2", null);
			else if (funktionkeymode.equals("PATHSTATE"))
				onFeedbackSetPathState(event, "20", null);
			else if (funktionkeymode.equals("AUTHOR"))
				onAdminSetAuthor(event, "RV", null);
		} else if ("F3".equals(param)) {
			if (funktionkeymode.equals("ORT"))
				onFeedbackSetOrtsSize(event, "3", null);
			else if (funktionkeymode.equals("PATH"))
				;
			else if (funktionkeymode.equals("COL"))
				;
			else if (funktionkeymode.equals("PATHSTATE"))
				onFeedbackSetPathState(event, "30", null);
			else if (funktionkeymode.equals("AUTHOR"))
				;
		} else if ("F4".equals(param)) {
			if (funktionkeymode.equals("ORT"))
				onFeedbackSetOrtsSize(event, "4", null);
			else if (funktionkeymode.equals("PATH"))
				onAdminSetPathPriority(event, "20", null);
			else if (funktionkeymode.equals("COL"))
				onAdminSetPassSize(event, "4", null);
			else if (funktionkeymode.equals("PATHSTATE"))
				onFeedbackSetPathState(event, "40", null);
			else if (funktionkeymode.equals("AUTHOR"))
				;
		} else if ("F5".equals(param)) {
			if (funktionkeymode.equals("ORT"))
				onFeedbackSetOrtsSize(event, "5", null);
			else if (funktionkeymode.equals("PATH"))
				;
			else if (funktionkeymode.equals("COL"))
				;
			else if (funktionkeymode.equals("PATHSTATE"))
				onFeedbackSetPathState(event, "50", null);
			else if (funktionkeymode.equals("AUTHOR"))
				;
		} else if ("F6".equals(param)) {
			if (funktionkeymode.equals("ORT"))
				onFeedbackSetOrtsSize(event, "6", null);
			else if (funktionkeymode.equals("PATH"))
				onAdminSetPathPriority(event, "30", null);
			else if (funktionkeymode.equals("COL"))
				onAdminSetPassSize(event, "6", null);
			else if (funktionkeymode.equals("PATHSTATE"))
				onFeedbackSetPathState(event, "60", null);
			else if (funktionkeymode.equals("AUTHOR"))
				;
		} else if ("F7".equals(param)) {
			if (funktionkeymode.equals("ORT"))
				onFeedbackSetOrtsSize(event, "7", null);
			else if (funktionkeymode.equals("PATH"))
				;
			else if (funktionkeymode.equals("COL"))
				;
			else if (funktionkeymode.equals("PATHSTATE"))
				onFeedbackSetPathState(event, "70", null);
			else if (funktionkeymode.equals("AUTHOR"))
				;
		} else if ("F8".equals(param)) {
			if (funktionkeymode.equals("ORT"))
				onFeedbackSetOrtsSize(event, "8", null);
			else if (funktionkeymode.equals("PATH"))
				onAdminSetPathPriority(event, "40", null);
			else if (funktionkeymode.equals("COL"))
				onAdminSetPassSize(event, "8", null);
			else if (funktionkeymode.equals("PATHSTATE"))
				;
			else if (funktionkeymode.equals("AUTHOR"))
				;
		} else if ("F9".equals(param)) {
			if (funktionkeymode.equals("ORT"))
				onFeedbackSetOrtsSize(event, "9", null);
			else if (funktionkeymode.equals("PATH"))
				;
			else if (funktionkeymode.equals("COL"))
				;
			else if (funktionkeymode.equals("PATHSTATE"))
				;
			else if (funktionkeymode.equals("AUTHOR"))
				;
		} else if ("F10".equals(param)) {
			if (funktionkeymode.equals("ORT"))
				onFeedbackSetOrtsSize(event, "10", null);
			else if (funktionkeymode.equals("PATH"))
				onAdminSetPathPriority(event, "50", null);
			else if (funktionkeymode.equals("COL"))
				onAdminSetPassSize(event, "10", null);
			else if (funktionkeymode.equals("PATHSTATE"))
				;
			else if (funktionkeymode.equals("AUTHOR"))
				;
		} else if ("F11".equals(param)) {
			if (funktionkeymode.equals("ORT"))
				;
			else if (funktionkeymode.equals("PATH"))
				;
			else if (funktionkeymode.equals("COL"))
				;
			else if (funktionkeymode.equals("PATHSTATE"))
				;
			else if (funktionkeymode.equals("AUTHOR"))

				;
		} else if ("F12".equals(param)) {
			if (funktionkeymode.equals("ORT"))
				onFeedbackSetOrtsSize(event, "0", null);
			else if (funktionkeymode.equals("PATH"))
				onAdminSetPathPriority(event, "60", null);
			else if (funktionkeymode.equals("COL"))
				;
			else if (funktionkeymode.equals("PATHSTATE"))

				;
			else if (funktionkeymode.equals("AUTHOR"))
				;
		}

	}


	public void onAdminDisableOrtSelection(ActionEvent event, String param, String uuid) {
		uiState.disableOrtSelection = !uiState.disableOrtSelection;
	}


	public void onAdminMarkNotclassifiedPaths(ActionEvent event, String param, String uuid) {
		uiState.drawsettings.setMarkNotclassifiedPaths(!uiState.drawsettings.isMarkNotclassifiedPaths());
		repaintActivePanel();
	}


	public void onAdminMarkNotclassifiedLandmarks(ActionEvent event, String param, String uuid) {
		uiState.drawsettings.setMarkNotclassifiedLandmarks(!uiState.drawsettings.isMarkNotclassifiedLandmarks());
		repaintActivePanel();
	}


	/**
	 * Writes the selected paths to a temporary KML file and opens it in Google Earth. Needs at
	 * least one selected path.
	 */
	public void onAdminEditPaths(ActionEvent event, String param, String uuid) {
		List<Path> paths = uiState.getSelectedPaths();
		if (paths.size() == 0) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE , getImageIcon("information2_48.png"));
			return;
		}
		try {
			// The time-stamped ID names the KML written here; onAdminReadEditedPaths later looks
			// for a file with the same ID, so both must stay in step.
			patheditID = "TEMP_" + System.currentTimeMillis();
			File tempfile = getTempFile("elbelio_", ".kml");
			KMLTool.writePathlistKML(paths, tempfile, patheditID);
			TourenplanerApp.startGoogleEarth(tempfile.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SHOW_IN_GOOGLEEARTH"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
		}

	}


	/**
	 * Reads back the paths edited under the ID set by onAdminEditPaths, then reloads every map.
	 * Needs onAdminEditPaths to have run first and the file to exist under that fixed directory.
	 */
	public void onAdminReadEditedPaths(ActionEvent event, String param, String uuid) {
		if (patheditID == null) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSEDITED"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE , getImageIcon("information2_48.png"));
			return;
		}
		String sFilename = "C:\\QD\\Daten\\80 GoogleEarth\\" + patheditID + ".kml";
		File filetoread = new File(sFilename);
		if (!filetoread.exists()) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_OPENFILE", sFilename),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE , getImageIcon("information2_48.png"));
			return;
		}
		// import the file
		try {

			KMLTool kmltool = new KMLTool();
			kmltool.init(null);
			kmltool.importPathCoordinates(sFilename);
			kmltool.exit();

			// The selection is cleared before the reload so that it holds no paths from the maps
			// being replaced.
			uiState.resetSelectedPaths();
			onMapReset(event, param, null);
			onMapLoadAll(event, param, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs after the import whether or not it threw, so a failed import still removes the
		// file.
		filetoread.delete();
	}


	/**
	 * Recomputes the endpoints of exactly one selected path; on success clears the selection and
	 * reloads all maps, otherwise shows an error.
	 */
	public void onAdminResetPathEndpoints(ActionEvent event, String param, String uuid) {
		List<Path> paths = uiState.getSelectedPaths();
		if (paths.size() == 0) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE , getImageIcon("information2_48.png"));
			return;
		}
		if (paths.size() != 1) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE , getImageIcon("information2_48.png"));
			return;

		}
		Path path = paths.get(0);

		if (setPathEndpoints(path, true)) {

			uiState.resetSelectedPaths();
			onMapReset(event, param, null);
			onMapLoadAll(event, param, null);
		} else {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ADMIN_NOENDPOINTS"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
					getImageIcon("information2_48.png"));
		}

	}


	/**
	 * Applies PathTool.setPathToZero to exactly one selected path. Errors are printed only, and
	 * the map is not reloaded.
	 */
	public void onAdminSetPathToZero(ActionEvent event, String param, String uuid) {
		List<Path> paths = uiState.getSelectedPaths();
		if (paths.size() == 0) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE , getImageIcon("information2_48.png"));
			return;
		}
		if (paths.size() != 1) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE , getImageIcon("information2_48.png"));
			return;

		}

		Path path = paths.get(0);

		PathTool pathtool = new PathTool();
		try {
			pathtool.init(null);
			pathtool.setPathToZero(path);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Opens the modal profile editor for exactly one selected path and saves its support points to
	 * the Wege table.
	 */
	public void onAdminPathEditProfile(ActionEvent event, String param, String uuid) {

		List<Path> paths = uiState.getSelectedPaths();
		if (paths.size() == 0) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE , getImageIcon("information2_48.png"));
			return;
		}
		if (paths.size() != 1) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE , getImageIcon("information2_48.png"));
			return;
		}

		Path path = paths.get(0);

		// TODO was, wenn Dialog in ein Applet und nicht in eine Anwendung eingebettet ist?
		PathProfileEditDialog dialog = new PathProfileEditDialog(mainwnd,path);
		dialog.setTitle(TPStrings.get("MSG_EDIT_PROFIL"));

		dialog.setVisible(true);

		// write the edited support points back only when the dialog changed the path
		if (dialog.pathWasChanged) {
			try{
			// Cast assumes the data source is a DBDataSource; any other type throws
			// ClassCastException, which is caught and only printed.
			DBDataSource dbdatasource = (DBDataSource) this.datasource;

			String sReducedPath = path.getPointsAsKoordinatenString();
			PreparedStatement stmt = dbdatasource.con.prepareStatement("UPDATE Wege SET Stuetzpunkte = ? WHERE ID = ?");
			stmt.setString(1, sReducedPath);
			stmt.setObject(2, path.getId());
			// Exactly one row is expected for the path ID; any other count is only logged.
			if (stmt.executeUpdate() != 1)
				LOG.debug("Kein Datensatz ge\u00e4ndert");

			stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}


	/**
	 * Checks that exactly one path is selected and then returns without doing anything more.
	 */
	public void onAdminSetPathToZeroInterval(ActionEvent event, String param, String uuid) {

		List<Path> paths = uiState.getSelectedPaths();
		if (paths.size() == 0) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE , getImageIcon("information2_48.png"));
			return;
		}
		if (paths.size() != 1) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE , getImageIcon("information2_48.png"));
			return;

		}
	}


	/**
	 * Lets the user pick one or more KML files and imports each, then reloads every region the
	 * import reports as affected. The chooser starts in the last import directory when it still
	 * exists.
	 */
	public void onAdminImportKML(ActionEvent event, String param, String uuid) {
		List<String> filenames = new ArrayList<String>();
		String loadDir;
		boolean bHabeFile = false;

		loadDir = UserSettings.getInstance().key_PATH_IMPORTGPXDIR.get();
		File startdir = new File(loadDir);

		// The chooser opens again until some file is accepted; cancelling leaves the method
		// without importing. A missing file counts as accepted only if the user answers yes.
		do {
			JFileChooser fc = new JFileChooser();
			fc.setMultiSelectionEnabled(true);
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

			if (startdir.exists()) {
				fc.setCurrentDirectory(startdir);
			}

			fc.setFileFilter(OtherUtils.getFileFilter(".kml", "Google Earth files (*.kml, *.kmz)"));
			int state = fc.showOpenDialog(mainwnd);

			if (state != JFileChooser.APPROVE_OPTION)
				return;

			else {
				// import all selected files
				File[] files = fc.getSelectedFiles();
				for (File file : files) {
					filenames.add(file.getAbsolutePath());
					// After the loop loadDir is the parent of the last chosen file, and that is
					// what gets stored.
					loadDir = file.getParent();

					if (file.exists() && !file.isDirectory()) {
						bHabeFile = true;
					} else {
						// Fehlermeldung ausgeben
						int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("ERROR_FILENOTFOUND"),
								TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
								getImageIcon("help2_48.png"), null, null);
						if (rc == JOptionPane.YES_OPTION)
							bHabeFile = true;

					}
				}
			}

		} while (!bHabeFile);

		if (bHabeFile) {
			UserSettings.getInstance().key_PATH_IMPORTGPXDIR.set(loadDir);
			// do some importing

			for (String filename : filenames) {
				KMLImport kmlimport = new KMLImport(this.datasource);
				HashSet<Region> affectedRegions = kmlimport.loadKMLFile(filename,
						TourenplanerEngine.getLoadedMaps(), TourenplanerEngine.getInstance().getCountryList());
				// A null result from loadKMLFile means no region needs reloading.
				if (affectedRegions != null) {
					Iterator<Region> it = affectedRegions.iterator();
					while (it.hasNext()) {
						Region region = it.next();
						TourenplanerEngine.getInstance().reloadRegion(region);
					}
				}
			}

		}
	}


	/**
	 * Logs the normalised form of every selected path, using 5 as the argument to normalizePath.
	 */
	public void onAdminNormalisePath(ActionEvent event, String param, String uuid) {
		List<Path> selectedPaths = uiState.getSelectedPaths();
		if (selectedPaths == null) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE , getImageIcon("information2_48.png"));
			return;
		}

		for (Path path : selectedPaths) {
			LOG.debug(GarminMapGenerator.normalizePath(path, 5));
		}

	}


	/**
	 * Deletes the selected paths from the data source and from every loaded map containing them. A
	 * param containing "quiet" skips the confirmation; a param containing "noreload" suppresses
	 * reloading.
	 */
	public void onAdminDeletePath(ActionEvent event, String param, String uuid) {
		List<Path> selectedPaths = uiState.getSelectedPaths();
		if (selectedPaths == null) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE , getImageIcon("information2_48.png"));
			return;
		}

		int rc;
		boolean quiet = param != null && param.indexOf("quiet") > -1;
		// ask the user
		if (quiet)
			rc = JOptionPane.YES_OPTION;
		else
			rc = JOptionPane.showOptionDialog(this, TPStrings.get("ADMIN_REALLYDELETEPATH"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, getImageIcon("help2_48.png"), null, null);
		if (rc == JOptionPane.YES_OPTION) {
			List<RegionMap> allchangedmaps = new ArrayList<RegionMap>();

			for (Path path : selectedPaths) {
				ImportWriter importwriter = new ImportWriter(datasource);
				importwriter.init();
				importwriter.deletePath(path);

				List<RegionMap> maps = TourenplanerEngine.getLoadedMaps().getMapsContainingPath(path);
				for (int j = 0; j < maps.size(); j++) {
					RegionMap map = maps.get(j);

					map.deletePath(path);
					// Changed maps are collected only in quiet mode, so without "quiet" the reload
					// loop below has nothing to do.
					if (quiet && !allchangedmaps.contains(map))
						allchangedmaps.add(map);
				}

			}	
			uiState.resetSelectedPaths();

			// reload maps if paths were changed
			if (param != null && param.indexOf("noreload") == -1) {
				for (RegionMap map : allchangedmaps) {
					// The map is removed from the loaded maps before loadRegion, which then reads
					// the region again. The false flag is passed through unchanged.
					TourenplanerEngine.getLoadedMaps().remove(map);
					loadRegion(map.getRegion().getCountry().getID(), map.getRegion().getID(), false);
				}
			}
			updateViewRegionMenu();

			repaintActivePanel();
		}
	}


	/**
	 * Calls dump on the single selected path; more than one selected path is refused.
	 */
	public void onAdminDumpPath(ActionEvent event, String param, String uuid) {
		List<Path> selectedPaths = uiState.getSelectedPaths();
		if (selectedPaths == null) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE , getImageIcon("information2_48.png"));
			return;
		}
		if (selectedPaths.size() > 1) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE , getImageIcon("information2_48.png"));
			return;
		}

		// With an empty, non-null selection, get(0) throws IndexOutOfBoundsException.
		Path path = selectedPaths.get(0);
		path.dump();
	}


	/**
	 * Shows the profile of the selected path in a modal, non-resizable dialog; more than one
	 * selected path is refused.
	 */
	public void onAdminShowPathProfile(ActionEvent event, String param, String uuid) {
		List<Path> selectedPaths = uiState.getSelectedPaths();
		if (selectedPaths == null) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE , getImageIcon("information2_48.png"));
			return;
		}
		if (selectedPaths.size() > 1) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE , getImageIcon("information2_48.png"));
			return;
		}

		PathProfileDialog profiledialog = new PathProfileDialog(mainwnd, selectedPaths);
		profiledialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
		profiledialog.setResizable(false);
		profiledialog.setModal(true);
		profiledialog.setVisible(true);

	}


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


	public void onAdminSaveGPX(ActionEvent evt, String param, String uuid) {
		String sAuthor = GPSPathEditDialog.currentinstance.getSelectedAuthor();
		if (sAuthor == null) {
			JOptionPane.showMessageDialog(
					app.mappanel,
					TPStrings.get("ADMIN_NO_AUTHOR_SELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.OK_OPTION,
					getImageIcon("information2_48.png"));
			return;
		}

		int rc = JOptionPane.showOptionDialog(this,
				TPStrings.get("ADMIN_REALLY_SAVE_LOADED_DATA"), 
				TPStrings.get("COMMON_MSGBOX_TITLE"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				getImageIcon("help2_48.png"), 
				null,   
				null);

		// The dialog has no custom options, so 1 is NO_OPTION; closing the dialog returns -1 and
		// is treated like "Ja", which continues with the save.
		if (rc == 1) {
			//Antwort war "Nein"
			return;
		}
		
		//Antwort war "Ja": aktuelle Arbeit sichern
		GPSPathEditDialog.saveCurrentWork(importeddata, sAuthor, true);
		List<ImportedPath> pathlist = importeddata.getImportedPaths();

		ImportWriter importwriter = new ImportWriter(datasource);
		// The writer is initialised and a new version is created once, before any path is saved,
		// so all paths of this run belong to the same version.
		importwriter.init();
		importwriter.createNewVersion();
		HashSet<Region> hsRegions = new HashSet<>();

		for(ImportedPath importedPath: pathlist) {
			Path path = importedPath.getPath();
			// Imported entries without start or end point hold no path and are skipped; they get
			// no author and add no regions.
			if (path.getStartPoint() == null || path.getEndPoint() == null) {
				//GPX Daten ohne Pfad (werden ignoriert)
				continue;
			}
			path.setAuthor(sAuthor);

			// Importiere den Pfad
			List<Region> regions = importwriter.savePath(path);
			// A set collects the regions so each touched map is reloaded only once, however many
			// paths fall into it.
			hsRegions.addAll(regions);
		}

		//Da alle Pfade gespeichert sind, kann ich die Atlas neu einlesen
		for(Region r: hsRegions) {
			// Maps are reloaded only after all paths are written, so every reload sees the
			// complete set of new paths.
			TourenplanerEngine.getInstance().reloadMap(TourenplanerEngine.getLoadedMaps().getMapByRegion(r.getID()));
		}
		MapTileProviderList.getInstance().resetQDTPTiles();

		//Jetzt kann ich die Daten nochmals neu holen (damit die ID zugewiesen werden)
		//und die temporären GPX-Pfade löschen
		onAdminResetGPX(null,null,null);
		return;
	}

	
	public void onAdminShowGPXTransfer(ActionEvent evt, String param, String uuid) {
		if (importeddata == null) {
			return;
		}

		//Hole die alten (eventuell) korrigierten Daten
		de.elbelio.tourenplaner.dataimport.gps.GPXTool gpxtool = new de.elbelio.tourenplaner.dataimport.gps.GPXTool();
		List<ImportedPath> list = importeddata.getImportedPaths();
		for(ImportedPath importedPath: list) {
			gpxtool.addPath(importedPath.getPath());
		}

		List<Path> paths = gpxtool.getPaths();
		// An empty path list gives a message instead of writing an empty KML file and starting
		// Google Earth.
		if (paths.size() != 0) {
			try {
				File tempfile = this.getTempFile("elbelio_", ".kml");
				KMLTool.writeGPXKML(gpxtool, tempfile, false);
				startGoogleEarth(tempfile.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(
						this.mappanel,
						TPStrings.get("ERROR_SHOW_IN_GOOGLEEARTH"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
			}
		} else {
			JOptionPane.showMessageDialog(
					this.mappanel,
					TPStrings.get("ERROR_NOPATHS_INCLUDED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.OK_CANCEL_OPTION,
					getImageIcon("information2_48.png"));
		}
	}

	
	public void onSetScreenSize(ActionEvent evt, String param, String uuid) {
		Component comp = tabbedPane.getSelectedComponent();
		// Resizing only applies while the Google Maps panel is the selected tab, because the sizes
		// below are measured on gmmappanel.
		if (!(comp instanceof GMMapPanel)) {
			return;
		}
		
		Dimension dim = gmmappanel.getSize();
		Dimension dim2 = mainwnd.getSize();
		int newWidth = 1280;
		int newHeight = 720;
		// param hat die Form <Breite>_<Höhe>
		try {
			int idx = param.indexOf('_');
			String s = param.substring(0, idx);
			newWidth = Integer.parseInt(s);
			s = param.substring(idx+1);
			newHeight = Integer.parseInt(s);
		} catch (Exception e) {
		}
		// The window is grown by the difference between requested and current panel size, plus a
		// small allowance; e.g. window 1300 wide, panel 1200, request 1280 gives 1300 + 1280 + 3 -
		// 1200 = 1383.
		newWidth = (int) dim2.getWidth() + newWidth + 3 - (int) dim.getWidth();
		newHeight = (int) dim2.getHeight() + newHeight + 10- (int) dim.getHeight();
		mainwnd.setSize(newWidth, newHeight);
	}

	
	public void onTestLoadMagicMaps(ActionEvent evt, String param, String uuid) {
		boolean bHabeFile = false;
		File startdir = new File("C:\\QD\\Daten");
		// The file chooser repeats until a usable file is picked or the user confirms with "Ja";
		// cancelling the chooser ends the method.
		do {
			JFileChooser fc = new JFileChooser();
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

			if (startdir.exists()) {
				fc.setCurrentDirectory(startdir);
			}
			fc.setFileFilter(OtherUtils.getFileFilter(".gpx", "GPS Exchange Format (*.gpx)"));
			int state = fc.showOpenDialog(mainwnd);
			File file;

			if (state != JFileChooser.APPROVE_OPTION) {
				return;
			}
			
			file = fc.getSelectedFile();
			file.getAbsolutePath();

			if (!file.exists() || file.isDirectory()) {
				//Die Datei ist nicht vorhanden
				int rc = JOptionPane.showOptionDialog(
						mappanel, 
						TPStrings.get("ERROR_FILENOTFOUND"), 
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						getImageIcon("help2_48.png"), 
						null,   
						null);
				
				// Answering "Ja" on the not-found question ends the loop even though the file does
				// not exist.
				if (rc == JOptionPane.YES_OPTION) {
					//Antwort war "Ja"
					bHabeFile = true;
				}
			} else {
				bHabeFile = true;
			}
		} while (!bHabeFile);
	}

	
	public void onAuditDump(ActionEvent evt, String param, String uuid) {
		LOG.debug("=====================================================================");
		AuditService.getInstance().dump(param);
	}


	public void onAuditSetCheckpoint(ActionEvent evt, String param, String uuid) {
		AuditService.getInstance().addCheckpoint(param, "Checkpoint");
	}


	public void onAuditShowPathStatistics(ActionEvent evt, String param, String uuid) {
		try {
			PathTool pathtool = new PathTool();
			pathtool.init(null);
			// Checks paths with the bounds -30 and 30; any exception is only printed.
			pathtool.findCorruptPaths(-30, 30);
			pathtool.exit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void onHelpErrorInfo(ActionEvent evt, String param, String uuid) {
		StringBuilder sbError = new StringBuilder();
		// Each collected error line is followed by the platform line separator held in LINEFEED
		// before it is put on the clipboard.
		for(String element: errorInfo) {
			sbError.append(element);
			sbError.append(LINEFEED);
		}

		Toolkit.getDefaultToolkit()
		.getSystemClipboard()
		.setContents(new StringSelection(sbError.toString()),
				null);
	}


	public void onHelpTricks(ActionEvent evt, String param, String uuid) {
		showTipOfDay();
	}


	public void onHelpIndex(ActionEvent evt, String param, String uuid) {
		startBrowser("http://www.routeplanner.example/help/index.html");
	}

	
	public void onHelpVideos(ActionEvent evt, String param, String uuid) {
		startBrowser("http://www.youtube.com/user/channel-owner/videos?sort=da");
	}


	public void onHelpAbout(ActionEvent evt, String param, String uuid) {
		AboutDialog aboutdialog = new AboutDialog(mainwnd, datasource);
		aboutdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
		aboutdialog.lblVersion.setText(aboutdialog.lblVersion.getText() + VERSION);
		aboutdialog.lblCopyright.setText(String.format("%s - %4d", 
				TPStrings.get("COMMON_COPYRIGHT"),
				Calendar.getInstance().get(Calendar.YEAR)));
		aboutdialog.setResizable(false);
		aboutdialog.setModal(true);
		aboutdialog.setVisible(true);
	}


	public void onMapCacheView(ActionEvent evt, String param, String uuid) {
		onNotYetImplemented(evt, param, null);
	}


	public void onMapCacheInfo(ActionEvent evt, String param, String uuid) {
		onNotYetImplemented(evt, param, null);
	}


	public void onMapCacheReset(ActionEvent evt, String param, String uuid) {
		onNotYetImplemented(evt, param, null);
	}


	public void onNotYetImplemented(ActionEvent evt, String param, String uuid) {
		JOptionPane.showMessageDialog(
				this, 
				TPStrings.get("MSG_NOTIMPLEMENTED"),
				TPStrings.get("COMMON_MSGBOX_TITLE"),
				JOptionPane.OK_CANCEL_OPTION,
				getImageIcon("information2_48.png"));
	}


	public Tour getCurrentTour() {
		return currentTour;
	}


	/**
	 * @param readTour Tour, die gesetzt werden soll
	 */
	public void setCurrentTour(Tour readTour) {
		// bAdd is true only when the same Tour object is set again; in that case the day switch to
		// index 0 per day is skipped so the current day stays selected.
		boolean bAdd = currentTour == readTour;

		// Old day tabs and day menu entries must be removed before currentTour is replaced,
		// otherwise panels of the previous tour would stay in the tabbed pane and in dayPanels.
		this.removeAllDaySelectorItems();
		for(DayPanelV2 daypanel : dayPanels.values()) {
			tabbedPane.remove(daypanel);
		}
		dayPanels.clear();
		
		Tour lastTour = currentTour;
		currentTour = readTour;
		// The cloud menu is rebuilt only when the old or the new tour has a link attachment,
		// because only then its entries can differ between the two tours.
		if (currentTour.qdtpLinkAttachment != null || lastTour.qdtpLinkAttachment != null) {
			rebuildCloudMenu();
		}
		tourPanel.setTour(readTour);

		for(Day day : readTour.getDays()) {
			this.addDayUi(day, false);
			this.updateDaypanelTitle(day);
			if (!bAdd) {
				onChangeDay(null, "0", null);
			}
			day.onChange();
		}

		//Info über die Tour setzen
		setTourInfo();

		// A tour without a current day starts at day 0; getDay(0) is used as is, so a tour with no
		// days relies on getDay and changeCurrentDay coping with that.
		if (currentTour.getCurrentday() == null) {
			//---------------------------------------------------
			//Am Anfang der Tour anzeigen...
			//---------------------------------------------------
			changeCurrentDay(currentTour.getDay(0));
			rebuildDaySelector(0);
		} else {
			//---------------------------------------------------
			//Den aktiven Tag anzeigen...
			//---------------------------------------------------
			changeCurrentDay(currentTour.getCurrentday());
			int indexSelected = currentTour.getDays().indexOf(currentTour.getCurrentday());
			// indexOf returns -1 when the current day is not in the day list; Math.max clamps that
			// to 0 so the selector never gets a negative index.
			rebuildDaySelector(Math.max(0, indexSelected));
		}
		onZoomCurrentTour(null,null,null);
		updateTitle();
	}

	
	/**
	 * Every region of every country is tested and the last match wins, so for overlapping regions
	 * the later one in the list is returned; null if none matches.
	 */
	public Region findRegion(Position3D point) {
		Region region = null;

		for(Country country: TourenplanerEngine.getInstance().getCountryList()) {
			List<Region> regions = country.getRegions();
			for(Region testregion: regions) {
				// Regions without a country get their enclosing country set here as a side effect
				// of the search.
				if (testregion.getCountry() == null) testregion.setCountry(country);
				if (testregion.isInRegion(point)) {
					region = testregion;
				}
			}
		}
		return region;
	}


	private void buildMenu() {
		UserSettings settings = UserSettings.getInstance();
		MenuCreationHelper mch = new MenuCreationHelper(this, menuitems, functionMenus);

		// An existing menu bar is reused and cleared so buildMenu can be called again without
		// stacking menus.
		JMenuBar menuBar = mainwnd.getJMenuBar() != null ? mainwnd.getJMenuBar() : new JMenuBar();
		menuBar.removeAll();
		popupMenu = new JPopupMenu();
		// ----------------------------------------------------
		// Menü 'Tour'
		// ----------------------------------------------------
		menuBar.add(buildTourMenu(mch, true));
		// Each menu is built twice because a Swing component can have only one parent; the menu
		// bar and the popup need separate instances.
		popupMenu.add(buildTourMenu(mch, false));
		// ----------------------------------------------------
		// Menü 'Tagauswahl'
		// ----------------------------------------------------
		menuBar.add(buildDayMenu(mch, daySelectMenu));
		popupMenu.add(buildDayMenu(mch, daySelectMenuPopup));
		
		// ----------------------------------------------------
		// Menü 'Ansicht'
		// ----------------------------------------------------
		menuBar.add(buildViewMenu(mch, settings, true));
		popupMenu.add(buildViewMenu(mch, settings, false));
		// ----------------------------------------------------
		// Menü 'Informationen'
		// ----------------------------------------------------
		menuBar.add(buildInfoMenu(mch, settings));
		popupMenu.add(buildInfoMenu(mch, settings));
		// ----------------------------------------------------
		// Menü 'Optionen'
		// ----------------------------------------------------
		menuBar.add(buildOptionMenu(mch, settings, true));
		popupMenu.add(buildOptionMenu(mch, settings, false));
		// ----------------------------------------------------
		// Menü 'Karte'
		// ----------------------------------------------------
		menuBar.add(buildMapMenu(mch));
		popupMenu.add(buildMapMenu(mch));
		// ----------------------------------------------------
		// Menü 'GPS'
		// ----------------------------------------------------
		if (isGPSMode) {
			menuBar.add(buildGpsMenu(mch, settings));
			popupMenu.add(buildGpsMenu(mch, settings));
		}

		// ----------------------------------------------------
		// Menü 'Feedback'
		// ----------------------------------------------------
		if (isFeedback) {
			menuBar.add(buildFeedbackMenu(mch));
		}

		// ----------------------------------------------------
		// Menü 'Verwaltung'
		// ----------------------------------------------------
		if (isAdminMode) {
			menuBar.add(buildAdminMenu(mch));
			menuBar.add(buildAuditMenu(mch));
			popupMenu.add(buildAuditMenu(mch));
		}

		// ----------------------------------------------------
		// Menü 'Hilfe'
		// ----------------------------------------------------
		menuBar.add(buildHelpMenu(mch));
		popupMenu.add(buildHelpMenu(mch));

		// ----------------------------------------------------
		// Fertig! Jetzt einhängen
		// ----------------------------------------------------
		mainwnd.setJMenuBar(menuBar);
	}


	void rebuildCloudMenu() {
		MenuCreationHelper mch = new MenuCreationHelper(this, menuitems, functionMenus);
		// The setter passed in is not called by buildCloudMenu; the same menu object is cleared
		// and refilled in place, so it stays attached where it was added.
		buildCloudMenu(mch, cloudMenu, m -> this.cloudMenu = m);
		buildCloudMenu(mch, cloudMenuPopup, m -> this.cloudMenuPopup = m);
	}

	
	private JMenu buildCloudMenu(MenuCreationHelper mch, JMenu menu, Consumer<JMenu> setter) {
		menu.removeAll();
		menu.setText(TPStrings.get("MENU_MYQD"));
		// Mnemonic Q opens this menu from the keyboard.
		menu.setMnemonic(Character.valueOf('Q').charValue());
		// Without a logged-in user only the login entry is shown; otherwise upload, tour-specific
		// entries and logout.
		if (elbelioUser == null) {
			mch.insertMenuItem(menu, "MENU_FEEDBACK_LOGIN", this::onLogIn);
		} else {
			if (Nullsafe.hasText(UserSettings.getInstance().key_TIPP_UPLOAD_URL.get())) {
				mch.insertMenuItem(menu, "MENU_TOUR_EXPORT_TIPPSITE_UPLOAD", this::onTourUploadTipp);
			}
			if (currentTour.qdtpLinkAttachment != null) {
				currentTour.qdtpLinkAttachment.extendCloudMenu(mch, menu, this);
			}
			// The separator is added only when entries precede it, so logout never sits under a
			// leading separator.
			if (menu.getMenuComponentCount() > 0) {
				menu.addSeparator();
			}
			mch.insertMenuItem(menu, "MENU_FEEDBACK_LOGOUT", this::onLogOut);
		}
		return menu;
	}

	
	private JMenu buildHelpMenu(MenuCreationHelper mch) {
		JMenu menu = new JMenu(TPStrings.get("MENU_HELP"));
		mch.insertMenuItem(menu, "MENU_HELP_VIDEOS", this::onHelpVideos);
		mch.insertMenuItem(menu, "MENU_HELP_TIPFODAY", this::onHelpTricks);
		mch.insertMenuItem(menu, "MENU_HELP_ERRORINFO", this::onHelpErrorInfo);
		menu.addSeparator();
		mch.insertMenuItem(menu, "MENU_HELP_ABOUT", this::onHelpAbout);
		return menu;
	}


	private void buildExportMenu(JMenu parent, MenuCreationHelper mch) {
		this.exportDayGPXMenu = new JMenu(TPStrings.get("MENU_EXPORT_GPX"));
		parent.add(exportDayGPXMenu);
		this.exportDayTCXMenu = new JMenu(TPStrings.get("MENU_TOUR_EXPORT_TCX"));
		parent.add(exportDayTCXMenu);
		this.exportDayPDFMenu = new JMenu(TPStrings.get("MENU_EXPORT_PDF"));
		parent.add(exportDayPDFMenu);
		mch.insertMenuItem(parent, "MENU_TOUR_EXPORT_ALL", this::onTourExportAll);
		
		JMenu submenu = new JMenu(TPStrings.get("MENU_OUTPUT_MORE"));
		// The "Alle" submenu exists only in guide mode; otherwise exportDayAllMenu keeps its
		// previous value, which may be null.
		if (isGuideMode) {
			exportDayAllMenu = new JMenu("Alle");
			submenu.add(exportDayAllMenu);
			submenu.addSeparator();
		}

		// The tip-site export entry appears only when an export directory is configured.
		if (!"".equals(UserSettings.getInstance().key_PATH_EXPORTTIPPDIR.get())) {
			mch.insertMenuItem(submenu, "MENU_TOUR_EXPORT_TIPPSITE", this::onTourExportTipp);
			submenu.addSeparator();
		}

		exportDayProfilePDFMenu = new JMenu(TPStrings.get("LABEL_PROFILE")+ "...");
		submenu.add(exportDayProfilePDFMenu);
		exportDayMapPDFMenu = new JMenu(TPStrings.get("LABEL_MAP_TOTALPAGE")+ "...");
		submenu.add(exportDayMapPDFMenu);
		exportDayMapPNGMenu = new JMenu(TPStrings.get("LABEL_MAP_TOTALPAGE_PNG")+ "...");
		submenu.add(exportDayMapPNGMenu);
		exportDayMapRoadbookPDFMenu = new JMenu(TPStrings.get("LABEL_MAP_PARTS_PNG")+ "...");
		submenu.add(exportDayMapRoadbookPDFMenu);
		mch.insertMenuItem(submenu, "MENU_TOUR_GOOGLEEARTH", this::onTourShowGoogleEarth);
		submenu.addSeparator();
		submenu.add(buildPrintSettingsMenu(mch));
		parent.add(submenu);
	}


	private JMenu buildInfoMenu(MenuCreationHelper mch, UserSettings settings) {
		JMenu menu = new JMenu(TPStrings.get("MENU_INFO"));
		mch.insertMenuItem(menu, "MENU_INFO_ELBELIO", null, KeyEvent.VK_Q, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onShowElbelio);
		mch.insertMenuItem(menu, "MENU_INFO_ELBELIO_SHOWFORUM",null, KeyEvent.VK_F, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onShowElbelioForum);
		mch.insertMenuItem(menu, "MENU_INFO_ELBELIO_SEARCHFORUM", this::onShowElbelioForumSuche);
		mch.insertMenuItem(menu, "MENU_INFO_ELBELIO_SHOWDESCRIPTION",null, KeyEvent.VK_B, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onShowInfo);
		mch.insertMenuItem(menu, "MENU_INFO_ELBELIO_SHOWPICTURES",null, KeyEvent.VK_P, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onShowPictures);
		menu.addSeparator();
		mch.insertMenuItem(menu, "MENU_INFO_GOOGLE_SEARCH",null, KeyEvent.VK_G, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onShowGoogle);
		mch.insertMenuItem(menu, "MENU_INFO_GOOGLE_MAPS",null, KeyEvent.VK_M, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onShowGoogleMaps);
		mch.insertMenuItem(menu, "MENU_INFO_YAHOO_MAPS",null, KeyEvent.VK_Y, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onShowYahooMaps);
		// The ViaMichelin entry is shown only in admin mode; its label is used as the key as it
		// stands.
		if (isAdminMode) {
			mch.insertMenuItem(menu, "Anzeige in ViaMichelin",null, KeyEvent.VK_V, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onShowViaMichelin);
		}
		mch.insertMenuItem(menu, "MENU_INFO_GOOGLE_EARTH",null, KeyEvent.VK_E, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onShowGoogleEarth);
		menu.addSeparator();
		mch.insertMenuItem(menu, "MENU_INFO_PATHINFO",	this::onAdminShowPathInfo);
		mch.insertMenuItem(menu, "MENU_COPY_PATHID",	this::onAdminCopyPathID);
		mch.insertMenuItem(menu, "MENU_COPY_LANDMARKID", this::onAdminCopyLandmarkID);
		return menu;
	}

	
	
	/**
	 * Builds the options menu; when addtoNonPopupMenus is false, the routing-mode, language and
	 * tooltip submenus are left out and only the start, paths, speed and accepted-roads entries
	 * remain.
	 */
	private JMenu buildOptionMenu(MenuCreationHelper mch, UserSettings settings, boolean addtoNonPopupMenus) {
		JMenu menu = new JMenu(TPStrings.get("MENU_OPTION"));
		mch.insertMenuItem(menu, "MENU_OPTION_START", this::onOptionsStart);
		mch.insertMenuItem(menu, "MENU_OPTION_PATHS", this::onOptionsDirectories);
		mch.insertMenuItem(menu, "MENU_OPTION_SPEED", this::onOptionsSpeed);

		// Menü Planungsmodus
		if (addtoNonPopupMenus) {

			JMenu submenu = new JMenu(TPStrings.get("MENU_OPTION_ROUTING_MODE"));
			ButtonGroup groupRoutingmode = new ButtonGroup();
			// The selected radio item is the one whose modeNum equals the stored routing mode; if
			// the stored value matches no listed mode, no item starts selected. The action command
			// carries modeNum as text so onOptionsPlanningMode can read it back.
			mch.insertRadioButtonMenuItem(submenu, groupRoutingmode,
					settings.key_ROUTING_MODE.get() == DijkstraEngine.MODE_SHORTEST.modeNum,
					"MENU_OPTION_ROUTING_SHORTEST", "" + DijkstraEngine.MODE_SHORTEST.modeNum,
					this::onOptionsPlanningMode);
			// Schnellster Weg nur im Admin-Modus
			if (this.isAdminMode)
				mch.insertRadioButtonMenuItem(submenu, groupRoutingmode,
						settings.key_ROUTING_MODE.get() == DijkstraEngine.MODE_FASTEST.modeNum,
						"MENU_OPTION_ROUTING_FASTEST", "" + DijkstraEngine.MODE_FASTEST.modeNum,
						this::onOptionsPlanningMode);
			// The fastest-route item is added only in admin mode, so outside it a stored fastest
			// mode leaves the group with no selection.
			mch.insertRadioButtonMenuItem(submenu, groupRoutingmode,
					settings.key_ROUTING_MODE.get() == DijkstraEngine.MODE_MINIMAL_CLIMB.modeNum,
					"MENU_OPTION_ROUTING_MINIMALCLIMB", "" + DijkstraEngine.MODE_MINIMAL_CLIMB.modeNum,
					this::onOptionsPlanningMode);
			menu.add(submenu);
		}

		// Nutzbare Wege
		// Menü Zustand der Wege
		JMenu submenu = new JMenu(TPStrings.get("MENU_OPTION_ACCEPTED_ROADS"));

		submenu.add(buildAcceptedRoadsSubMenu(mch, settings));

		mch.insertCheckBoxMenuItem(submenu, settings.key_PATH_ACCEPTFERRY.getBoolean(), "MENU_OPTION_ACCEPTFERRY",
				this::onOptionSetAcceptFerry);
		// The checkbox shows the inverse of the stored flag: checked means forbidden paths are
		// respected, i.e. key_PATH_ACCEPTFORBIDDEN is false.
		mch.insertCheckBoxMenuItem(submenu, !settings.key_PATH_ACCEPTFORBIDDEN.getBoolean(),
				"MENU_OPTION_RESPECT_FORBIDDEN", this::onOptionSetRespectForbidden);
		submenu.addSeparator();
		// This overload receives an already translated label from TPStrings.get, unlike the
		// neighbouring calls that pass a key.
		mch.insertCheckBoxMenuItem(submenu, settings.key_VIEW_SHOW_NOT_ACCEPTED_ROADS.getBoolean(),
				TPStrings.get("MENU_VIEW_SHOWNOTACCEPTEDROADS"), null, -1, 0, -1, this::onShowNotAcceptedRoads);
		menu.add(submenu);

		// Menü Sprache
		if (addtoNonPopupMenus) {
			// The variable is reused here, so the accepted-roads submenu must already be added to
			// menu before this assignment.
			submenu = new JMenu(TPStrings.get("MENU_OPTION_LANG"));

			ButtonGroup groupLang = new ButtonGroup();
			// "System" is both label and action command; it is compared with equals, so a null
			// stored language would throw here.
			mch.insertRadioButtonMenuItem(submenu, groupLang, settings.key_LANGUAGE.get().equals("System"), "System",
					"System", this::onOptionSetLangauge);
			submenu.addSeparator();
			// Each language's label key is built from its upper-cased code, e.g. "de" gives
			// MENU_OPTION_LANG_DE, while the plain code is the action command.
			for (String lang : LANGUAGES) {
				mch.insertRadioButtonMenuItem(submenu, groupLang, settings.key_LANGUAGE.get().equals(lang),
						"MENU_OPTION_LANG_" + lang.toUpperCase(), lang, this::onOptionSetLangauge);
			}
			menu.add(submenu);

			// Tooltip debug options appear only for guide or admin mode; their labels are fixed
			// text, not looked up through TPStrings.
			if (this.isGuideMode||this.isAdminMode) {
				menu.addSeparator();
				submenu = new JMenu( "Tooltips");
				mch.insertCheckBoxMenuItem(submenu, settings.key_TOOLTIP_SHOW_ID.getBoolean(), "IDs anzeigen",
						this::onOptionTooltipShowIds);
				mch.insertCheckBoxMenuItem(submenu, settings.key_TOOLTIP_SHOW_LANDMARKSIZE.getBoolean(), "Ortgröße anzeigen",
						this::onOptionTooltipShowLandmarkSize);
				menu.add(submenu);
			}
		}

		return menu;
	}


	/**
	 * Radio items for accepted road states from 70 down to 10 in steps of 10; a stored value
	 * outside these leaves nothing selected. Each action command is the number as text.
	 */
	private JMenu buildAcceptedRoadsSubMenu(MenuCreationHelper mch, UserSettings settings) {
		JMenu submenu;
		submenu = new JMenu(TPStrings.get("MENU_OPTION_ROAD_CONDITION"));
		ButtonGroup groupZustand = new ButtonGroup();
		mch.insertRadioButtonMenuItem(submenu, groupZustand, settings.key_PATH_ACCEPTEDSTATE.get() == 70,
				"MENU_OPTION_ROADSTATE_70", "70", this::onOptionSetAcceptedPathstate);
		mch.insertRadioButtonMenuItem(submenu, groupZustand, settings.key_PATH_ACCEPTEDSTATE.get() == 60,
				"MENU_OPTION_ROADSTATE_60", "60", this::onOptionSetAcceptedPathstate);
		mch.insertRadioButtonMenuItem(submenu, groupZustand, settings.key_PATH_ACCEPTEDSTATE.get() == 50,
				"MENU_OPTION_ROADSTATE_50", "50", this::onOptionSetAcceptedPathstate);
		mch.insertRadioButtonMenuItem(submenu, groupZustand, settings.key_PATH_ACCEPTEDSTATE.get() == 40,
				"MENU_OPTION_ROADSTATE_40", "40", this::onOptionSetAcceptedPathstate);
		mch.insertRadioButtonMenuItem(submenu, groupZustand, settings.key_PATH_ACCEPTEDSTATE.get() == 30,
				"MENU_OPTION_ROADSTATE_30", "30", this::onOptionSetAcceptedPathstate);
		mch.insertRadioButtonMenuItem(submenu, groupZustand, settings.key_PATH_ACCEPTEDSTATE.get() == 20,
				"MENU_OPTION_ROADSTATE_20", "20", this::onOptionSetAcceptedPathstate);
		mch.insertRadioButtonMenuItem(submenu, groupZustand, settings.key_PATH_ACCEPTEDSTATE.get() == 10,
				"MENU_OPTION_ROADSTATE_10", "10", this::onOptionSetAcceptedPathstate);
		return submenu;
	}


	/**
	 * dayMenu and regionMenu are built elsewhere; here they only get their titles and are appended
	 * after the zoom entries.
	 */
	private JMenu buildSectionMenu(MenuCreationHelper mch, UserSettings settings, JMenu dayMenu, JMenu regionMenu) {
		JMenu menu = new JMenu(TPStrings.get("MENU_AUSSCHNITT"));
		menu.setMnemonic(KeyEvent.VK_A);
		// The shortcuts add ALT_MASK to the platform control/meta mask, so Z, T and A need both
		// modifiers.
		mch.insertMenuItem(menu, "MENU_AUSSCHNITT_LAST", null, KeyEvent.VK_Z,
				ActionEvent.ALT_MASK + OsCompatibility.AE_CTRLMETA_MASK, -1, this::onZoomLast);
		mch.insertMenuItem(menu, "MENU_AUSSCHNITT_ZOOMIN", null, KeyEvent.VK_PLUS,
				OsCompatibility.AE_CTRLMETA_MASK, -1, this::onZoomPlus);
		mch.insertMenuItem(menu, "MENU_AUSSCHNITT_ZOOMOUT", null, KeyEvent.VK_MINUS,
				OsCompatibility.AE_CTRLMETA_MASK, -1, this::onZoomMinus);
		menu.addSeparator();
		mch.insertMenuItem(menu, "MENU_AUSSCHNITT_TOUR", null, KeyEvent.VK_T,
				ActionEvent.ALT_MASK + OsCompatibility.AE_CTRLMETA_MASK, -1, this::onZoomCurrentTour);
		mch.insertMenuItem(menu, "MENU_AUSSCHNITT_CURRENTDAY", null, KeyEvent.VK_A,
				ActionEvent.ALT_MASK + OsCompatibility.AE_CTRLMETA_MASK, -1, this::onZoomCurrentDay);
		dayMenu.setText(TPStrings.get("MENU_AUSSCHNITT_DAY"));
		menu.add(dayMenu);
		regionMenu.setText(TPStrings.get("MENU_AUSSCHNITT_REGION"));
		menu.add(regionMenu);
		return menu;
	}


	/**
	 * Builds the View menu. When addNonPopupMenus is false, the menus that belong only to the menu
	 * bar are left out, so the same code serves the popup as well.
	 */
	private JMenu buildViewMenu(MenuCreationHelper mch, UserSettings settings, boolean addNonPopupMenus) {
		JRadioButtonMenuItem item;
		JMenuItem item22;
		JMenu menu,submenu, smoothmenu;
		menu = new JMenu(TPStrings.get("MENU_VIEW"));		
		menu.setMnemonic(KeyEvent.VK_Z);
		
		submenu = new JMenu(TPStrings.get("MENU_VIEW_SELECTMAP"));
		// All map choices share group3, so classic, Mapsforge and online providers are mutually
		// exclusive.
		ButtonGroup group3 = new ButtonGroup();
		UserSettings userSettings = UserSettings.getInstance();
		String tileMapSettingValue = userSettings.key_VIEW_TILEMAP.get();
		// Only one map-tile radio button may start checked. The saved setting is either "CLASSIC",
		// "MAPSFORGE:" followed by a theme, or the id of an online provider.
		boolean bCheckClassic = "CLASSIC".equals(tileMapSettingValue);
		boolean bSomeCheckMapsForge = tileMapSettingValue.startsWith("MAPSFORGE");
		item = mch.insertRadioButtonMenuItem(submenu, group3, bCheckClassic, "MENU_VIEW_CLASSIC", "CLASSIC",
				this::onSetMapTileProvider);
		hsMaptileMenuitems.put("CLASSIC",item);
		submenu.addSeparator();
		mch.insertHeadline(submenu, "MENU_VIEW_MAPSFORGE_HEADLINE");
		for(String theme : mapsForgeConfig.getAvailableThemes()) {
			String text = TPStrings.get("MENU_VIEW_MAPSFORGE",theme);
			String settingVal = "MAPSFORGE:" + theme;
			// Themes are compared ignoring case, so a saved "MAPSFORGE:x" still checks the
			// matching entry if the case of the theme name differs.
			boolean checkThis = bSomeCheckMapsForge && settingVal.equalsIgnoreCase(tileMapSettingValue);
			item = mch.insertRadioButtonMenuItem(submenu, group3,checkThis , text, "MAPSFORGE:"+theme,
					this::onSetMapTileProvider);
			hsMaptileMenuitems.put("MAPSFORGE",item);
		}
		mch.insertHeadline(submenu, "MENU_VIEW_MAPSFORGE_SETTINGSHEAD");
		mch.insertMenuItem(submenu, "MENU_VIEW_MAPSFORGE_CONFIGURE",
		this::onShowMapsforgeConfigDialog);
		
		submenu.addSeparator();
		mch.insertHeadline(submenu, "MENU_VIEW_ONLINE_HEADLINE");
		for(MapTileProvider provider : MapTileProviderList.getInstance().listMapTileProvider) {
			// The !bCheckClassic test keeps an online provider from being checked as well when the
			// classic map is selected, because a current provider may still be set in that case.
			boolean bCheck = currentMapTileProvider != null && provider.id == currentMapTileProvider.id && !bCheckClassic;
			item = mch.insertRadioButtonMenuItem(submenu, group3,
					bCheck, provider.name, provider.id, this::onSetMapTileProvider);
			hsMaptileMenuitems.put(provider.id,item);
		}
		mch.insertHeadline(submenu, "MENU_VIEW_ONLINE_SETTINGSHEAD");
		mch.insertCheckBoxMenuItem(submenu,
				settings.key_VIEW_MAPSHADING.getBoolean(),
				"MENU_VIEW_MAPSHADIING", null,
				-1, 0, -1,
				this::onShowMapShading);
		// The same Alt plus Ctrl (or Meta) modifier is used for F5, F9, F10, F11 and F12, so these
		// map shortcuts stay together as one group.
		mch.insertMenuItem(submenu, "MENU_VIEW_RELOADMAP", null, KeyEvent.VK_F5,
				ActionEvent.ALT_MASK + OsCompatibility.AE_CTRLMETA_MASK, -1,
				this::onReloadMapBackground);
		mch.insertMenuItem(submenu, "MENU_VIEW_PREVMAP", null, KeyEvent.VK_F11,
				ActionEvent.ALT_MASK + OsCompatibility.AE_CTRLMETA_MASK, -1,
				this::onPrevMapTileProvider);
		mch.insertMenuItem(submenu, "MENU_VIEW_NEXTMAP", null, KeyEvent.VK_F12,
				ActionEvent.ALT_MASK + OsCompatibility.AE_CTRLMETA_MASK, -1,
				this::onNextMapTileProvider);
		// The cache commands are added only in guide mode, and their labels are fixed German
		// strings rather than resource keys.
		if (isGuideMode) {
			submenu.addSeparator();
			mch.insertMenuItem(submenu, "Caching der Karten für ausgewählten Ansicht", this::onMapCacheView);
			mch.insertMenuItem(submenu, "Kartencache löschen", this::onMapCacheReset);
			mch.insertMenuItem(submenu, "Info zum Kartencache", this::onMapCacheInfo);
		}
		submenu.addSeparator();
		mch.insertHeadline(submenu, "MENU_VIEW_GENERAL_SETTINGSHEAD");
		mch.insertCheckBoxMenuItem(submenu,
				settings.key_VIEW_SUPPRESSMAP.getBoolean(),
				"MENU_VIEW_SUPPRESSMAP", null,
				KeyEvent.VK_F9, 
				ActionEvent.ALT_MASK+OsCompatibility.AE_CTRLMETA_MASK,
				-1, 
				this::onSuppressMapBackground);
		mch.insertCheckBoxMenuItem(submenu,
				settings.key_VIEW_SUPPRESSTPMAP.getBoolean(),
				TPStrings.get("MENU_VIEW_SUPPRESSTPMAP"),
				this::onSuppressTPMap);
		mch.insertMenuItem(submenu, "MENU_VIEW_SWITCHMAP", null, KeyEvent.VK_F10,
				ActionEvent.ALT_MASK + OsCompatibility.AE_CTRLMETA_MASK, -1,
				this::onSwitchMapView);
		menu.add(submenu);
		
		submenu = new JMenu(TPStrings.get("MENU_VIEW_PROFILE"));

		mch.insertCheckBoxMenuItem(submenu,
				settings.key_PROFILE_SETZEROALTITUDE.getBoolean(),
				"LABEL_SET_ZERO_ALTITUDE", this::onProfileSetZeroAltitude);
		
		mch.insertCheckBoxMenuItem(submenu,
				settings.key_PROFILE_SHOWNAMES.getBoolean(),
				"LABEL_SHOWNAMES", this::onProfileSetShowNames);

		mch.insertCheckBoxMenuItem(submenu,
				settings.key_PROFILE_SHOWALTITUDELINES.getBoolean(),
				"LABEL_SHOWALTITUDELINES", this::onProfileSetShowAltitudeLines);

		submenu.addSeparator();

		mch.insertCheckBoxMenuItem(submenu,
				settings.key_PROFILE_PRINTTRANSPARENT.getBoolean(),
				"MENU_VIEW_PROFILE_NOHEIGHT", this::onProfileShowTransparent);
		
		mch.insertCheckBoxMenuItem(submenu,
				settings.key_PROFILE_SHOWGRADIENTDOWN.getBoolean(),
				"MENU_VIEW_PROFILE_GRADIENTDOWN",  this::onProfileShowDownwards);		
		
		smoothmenu = new JMenu(TPStrings.get("MENU_OPTION_SMOOTHING"));
		mch.insertCheckBoxMenuItem(smoothmenu,
				settings.key_BROUTER_SMOOTHGRADIENT.getBoolean(),
				"MENU_OPTION_SMOOTHING_BROUTER", this::onSmoothingBrouterActivate);
		mch.insertMenuItem(smoothmenu, "MENU_OPTION_SMOOTHING_BROUTER_FACTOR",
				this::onSmoothingBrouterFactor);
		smoothmenu.addSeparator();
		mch.insertCheckBoxMenuItem(smoothmenu,
				settings.key_PROFILE_SMOOTHGRADIENT.getBoolean(),
				"MENU_OPTION_SMOOTHING_PROFILE", this::onSmoothingProfileActivate);
		mch.insertMenuItem(smoothmenu, "MENU_OPTION_SMOOTHING_PROFILE_FACTOR",
				this::onSmoothingProfileFactor);
		submenu.add(smoothmenu);
		
		menu.add(submenu);

		// The path-highlight submenu is finished here with the suppress option, after the shared
		// helper has built the rest of it.
		submenu = buildViewHightlightSubMenu(mch, settings);
		submenu.addSeparator();
		mch.insertCheckBoxMenuItem(submenu, settings.key_VIEW_HIGHLIGHTPATHS_SUPPRESS.getBoolean(), 
				"MENU_VIEW_HIGHLIGHT_PATH_SUPPRESS", this::onHighlightPathSuppressOther);		
		menu.add(submenu);
		
		int[] javaVersion = getJavaVersion();
		// The cols highlight entry stays visible but disabled, with a tooltip, when this version
		// test does not pass.
		if (javaVersion[0] < 11 && javaVersion[1] < 11) {
			item22 = mch.insertMenuItem(menu, TPStrings.get("MENU_VIEW_HIGHLIGHT_COLS"), this::onDisabled);
			item22.setEnabled(false);
			item22.setToolTipText(TPStrings.get("MENU_VIEW_HIGHLIGHT_COLS_AVAILABLE"));
		} else {		
			// The menu bar and the popup each get their own highlight-cols menu, kept in separate
			// fields so either one can be rebuilt on its own.
			if (addNonPopupMenus) {
				this.highlightColsMenu = new JMenu(TPStrings.get("MENU_VIEW_HIGHLIGHT_COLS"));
				buildViewHighlightColsMenu(mch, this.highlightColsMenu);
				menu.add(this.highlightColsMenu);
			} else {
				this.highlightColsPopupMenu = new JMenu(TPStrings.get("MENU_VIEW_HIGHLIGHT_COLS"));
				buildViewHighlightColsMenu(mch, this.highlightColsPopupMenu);
				menu.add(this.highlightColsPopupMenu);
			}
		}
		
		// The stage style menu exists only in the menu bar build. viewStageStyleMenu stays null
		// when only the popup has been built.
		if (addNonPopupMenus) {
			menu.addSeparator();
			
			viewStageStyleMenu = new JMenu("Etappe");
			menu.add(viewStageStyleMenu);
		}
		
		menu.addSeparator();

		mch.insertCheckBoxMenuItem(menu,
				settings.key_VIEW_ONLYCURRENTSTAGE.getBoolean(),
				"MENU_VIEW_ONLYCURRENTSTAGE", this::onShowOnlyCurrentStage);
		
		mch.insertCheckBoxMenuItem(menu,
				settings.key_VIEW_KREUZUNGEN.getBoolean(),
				"MENU_VIEW_TEXT_CROSSING", this::onTextDisplayKreuzung);
		
		mch.insertCheckBoxMenuItem(menu,
				settings.key_VIEW_SHOW_STEEP_ROADS.getBoolean(),
				"MENU_VIEW_SHOWSTEEP", this::onShowSteepRoads);

		menu.addSeparator();
		
		mch.insertMenuItem(menu, "MENU_VIEW_TAG_LANDMARK",this::onTagLandmark);
		mch.insertMenuItem(menu, "MENU_VIEW_UNTAG_ALL_LANDMARKS",this::onUntagAllLandmarks);

		// The section menu and the map settings are added only to the menu bar. viewDayMenu and
		// viewRegionMenu are final fields, so this section must be built at most once.
		if (addNonPopupMenus) {
			menu.addSeparator();		
			menu.add(buildSectionMenu(mch, settings, viewDayMenu, viewRegionMenu));
			
			submenu = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS"));
	
			JMenu submenu4 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_BORDERS"));
			// The string after the label key tells the shared handler which map setting to change.
			// The same handler is reused for every line type below.
			mch.insertMenuItem(submenu4, "MENU_VIEW_MAPSETTINGS_BORDERS_SHOW", "map_border_draw",
				this::onDisplayMapSwitchVisibility);
			mch.insertMenuItem(submenu4, "MENU_VIEW_MAPSETTINGS_COLOR", "map_border_color",
				this::onDisplayMapColor);
			submenu4.add(buildLinewidthMenu(mch,this::onDisplayMapLinewidth, "map_border_linewidth"));
			submenu4.add(buildLinetypeMenu(mch,"map_border_linetype"));
			submenu.add(submenu4);
	
			submenu4 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_REGIONBORDERS"));
			mch.insertMenuItem(submenu4, "MENU_VIEW_MAPSETTINGS_COLOR", "map_regionborder_color",
					this::onDisplayMapColor);
			submenu4.add(buildLinewidthMenu(mch,this::onDisplayMapLinewidth, "map_regionborder_linewidth"));
			submenu4.add(buildLinetypeMenu(mch,"map_regionborder_linetype"));
			submenu.add(submenu4);
	
			submenu4 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_PAVEDROADS"));
			mch.insertMenuItem(submenu4, "MENU_VIEW_MAPSETTINGS_COLOR", "map_path_color",
					this::onDisplayMapColor);
			submenu4.add(buildLinewidthMenu(mch,this::onDisplayMapLinewidth, "map_path_linewidth"));
			submenu4.add(buildLinetypeMenu(mch,"map_path_linetype"));
			submenu.add(submenu4);
	
			submenu4 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_NONPAVEDROADS"));
			mch.insertMenuItem(submenu4, "MENU_VIEW_MAPSETTINGS_COLOR", "map_unpavedpath_color",
					this::onDisplayMapColor);
			submenu4.add(buildLinewidthMenu(mch,this::onDisplayMapLinewidth, "map_unpavedpath_linewidth"));
			submenu4.add(buildLinetypeMenu(mch,"map_unpavedpath_linetype"));
			submenu.add(submenu4);

			submenu4 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_HIGHLIGHTED"));
			mch.insertMenuItem(submenu4, "MENU_VIEW_MAPSETTINGS_COLOR", "map_highlightedpath_color",
					this::onDisplayMapColor);
			submenu4.add(buildLinewidthMenu(mch,this::onDisplayMapLinewidth, "map_highlightedpath_linewidth"));
			submenu4.add(buildLinetypeMenu(mch,"map_highlightedpath_linetype"));
			submenu.add(submenu4);
	
			submenu4 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_SELECTED"));
			mch.insertMenuItem(submenu4, "MENU_VIEW_MAPSETTINGS_COLOR", "map_selectedpath_color",
					this::onDisplayMapColor);
			submenu4.add(buildLinewidthMenu(mch,this::onDisplayMapLinewidth, "map_selectedpath_linewidth"));
			submenu4.add(buildLinetypeMenu(mch,"map_selectedpath_linetype"));
			submenu.add(submenu4);
	
			submenu4 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_CURRENTSTAGE"));
			mch.insertMenuItem(submenu4, "MENU_VIEW_MAPSETTINGS_COLOR", "tour_selectedstage_color",
					this::onDisplayMapColor);
			submenu4.add(buildLinewidthMenu(mch,this::onDisplayMapLinewidth, "tour_selectedstage_linewidth"));
			submenu4.add(buildLinetypeMenu(mch,"tour_selectedstage_linetype"));
			submenu.add(submenu4);
	
			submenu4 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_OTHERSTAGE"));
			mch.insertMenuItem(submenu4, "MENU_VIEW_MAPSETTINGS_COLOR", "tour_nonselectedstage_color",
					this::onDisplayMapColor);
			submenu4.add(buildLinewidthMenu(mch,this::onDisplayMapLinewidth, "tour_nonselectedstage_linewidth"));
			submenu4.add(buildLinetypeMenu(mch,"tour_nonselectedstage_linetype"));
			submenu.add(submenu4);
	
			submenu4 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_SELECTEDGPS"));
			mch.insertMenuItem(submenu4, "MENU_VIEW_MAPSETTINGS_COLOR", "gps_selectedpath_color",
					this::onDisplayMapColor);
			submenu4.add(buildLinewidthMenu(mch,this::onDisplayMapLinewidth, "gps_selectedpath_linewidth"));
			submenu4.add(buildLinetypeMenu(mch,"gps_selectedpath_linetype"));
			submenu.add(submenu4);
			
			submenu4 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_OTHERGPS"));
			mch.insertMenuItem(submenu4, "MENU_VIEW_MAPSETTINGS_COLOR", "gps_nonselectedpath_color",
					this::onDisplayMapColor);
			mch.insertMenuItem(submenu4, "MENU_VIEW_MAPSETTINGS_ALTERNATECOLOR", "gps_nonselectedpath_color2",
					this::onDisplayMapColor);
			submenu4.add(buildLinewidthMenu(mch,this::onDisplayMapLinewidth, "gps_nonselectedpath_linewidth"));
			submenu4.add(buildLinetypeMenu(mch,"gps_nonselectedpath_linetype"));
			submenu.add(submenu4);
	
			submenu4 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_WAYPOINTS"));
			mch.insertMenuItem(submenu4, "MENU_VIEW_MAPSETTINGS_TEXTCOLOR", "col_text_color",
					this::onDisplayMapColor);
			mch.insertMenuItem(submenu4, "MENU_VIEW_MAPSETTINGS_BKGNDCOLOR", "col_text_backgroundcolor",
					this::onDisplayMapColor);
			mch.insertMenuItem(submenu4, "MENU_VIEW_MAPSETTINGS_COLS_SHOW", "map_col_showtext",
					this::onDisplayMapSwitchVisibility);
			mch.insertMenuItem(submenu4, "MENU_VIEW_MAPSETTINGS_CITIES_SHOW", "map_site_showtext",
					this::onDisplayMapSwitchVisibility);
			submenu.add(submenu4);
	
			submenu.addSeparator();
	
			JMenu submenu4_12 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_TRANSPARENCY"));
			ButtonGroup group4_12 = new ButtonGroup();
			// A transparency radio button is checked only when the saved value equals exactly 1,
			// 0.75, 0.5 or 0.25. Any other saved value leaves all four unchecked.
			double actTransparency = userSettings.key_VIEW_MAPTRANSPARENCY.getDouble();
			mch.insertRadioButtonMenuItem(submenu4_12, group4_12, actTransparency == 1.0,
					"MENU_VIEW_MAPSETTINGS_TRANSPARENCY_NO", "1", this::onOptionViewMapTransparency);
			mch.insertRadioButtonMenuItem(submenu4_12, group4_12, actTransparency == 0.75,
					"MENU_VIEW_MAPSETTINGS_TRANSPARENCY_LIGHT", "0.75", this::onOptionViewMapTransparency);
			mch.insertRadioButtonMenuItem(submenu4_12, group4_12, actTransparency == 0.5,
					"MENU_VIEW_MAPSETTINGS_TRANSPARENCY_MEDIUM", "0.5", this::onOptionViewMapTransparency);
			mch.insertRadioButtonMenuItem(submenu4_12, group4_12, actTransparency == 0.25,
					"MENU_VIEW_MAPSETTINGS_TRANSPARENCY_VERY", "0.25", this::onOptionViewMapTransparency);
			submenu.add(submenu4_12);
	
			submenu.addSeparator();
			mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_SAVE", this::onDisplayMapSave);
			mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LOAD", this::onOptionSelectMapdefinition);
			mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_RESET", this::onResetMapdefinition);
	
			menu.add(submenu);
		}
		
		return menu;
	}


	/**
	 * Fills the menu for highlighting cols, using the lists fetched from QdServiceClient for the
	 * logged-in user.
	 */
	private void buildViewHighlightColsMenu(MenuCreationHelper mch, JMenu highlightMenu) {
		// The menu is emptied first because this method fills both the menu bar copy and the popup
		// copy, and it may run again on an existing menu.
		highlightMenu.removeAll();
		// Highlighting cols is only offered for a FileDataSource with a logged-in user. Every
		// other case gets just the login entry.
		if ((app.datasource instanceof FileDataSource) && isLoggedIn()) {
			UserSettings settings = UserSettings.getInstance();
			if (settings.key_HIGHLIGHT_COLS_ACTIVE.getBoolean()) {
				ButtonGroup group = new ButtonGroup();
				long listId = UserSettings.getInstance().key_HIGHLIGHT_COLS_LISTID.get();
				// The lists are fetched only once and then kept in qdListen, so rebuilding this
				// menu reuses the first result. The columns of the stored list are loaded at the
				// same moment, so the first build shows the current selection without a separate
				// update.
				if (qdListen == null) {
					qdListen = QdServiceClient.getListen(elbelioUser.userId);
					getColsOfList("" + listId);
				}
				// qdListen can still be null here when the fetch returned nothing. In that case
				// the list entries are skipped, but the fixed choices below are still added.
				if (qdListen != null) {
					int listenGroup = 0;
					for (ListenInfo entry : qdListen) {
						String name = entry.getName();
						String id = ""+entry.getId();
						// separator in front of the first list of group 2
						if ((listenGroup != 2) && (entry.getGroup() == 2)) {
							highlightMenu.addSeparator();
						}
						mch.insertRadioButtonMenuItem(highlightMenu, group, listId == entry.getId(),
								name, id, this::onHighlightCol);
						listenGroup = entry.getGroup();
					}
					highlightMenu.addSeparator();
				}
				// The value of the stored list id picks the checked entry. Zero means all of the
				// user's cols, a negative value means none, and any positive value matches one of
				// the fetched lists.
				mch.insertRadioButtonMenuItem(highlightMenu, group, listId == 0,
						TPStrings.get("MENU_VIEW_HIGHLIGHT_ALLMYCOLS"), "0", this::onHighlightCol);
				// This choice carries no id string, because it is handled by its own listener
				// rather than by onHighlightCol.
				mch.insertRadioButtonMenuItem(highlightMenu, group, listId < 0,
						TPStrings.get("MENU_VIEW_HIGHLIGHT_NONE"), null, this::onHighlightNoCols);
				highlightMenu.addSeparator();
				mch.insertMenuItem(highlightMenu, "MENU_VIEW_HIGHLIGHT_COLS_UPDATE", this::onHighlightColsUpdate);
				mch.insertMenuItem(highlightMenu, "MENU_VIEW_HIGHLIGHT_COLS_TRANSPARENCY", this::onHighlightColsTransparency);
			}
			// The activate checkbox is added whether or not highlighting is active, so it can
			// always be switched back on.
			mch.insertCheckBoxMenuItem(highlightMenu, settings.key_HIGHLIGHT_COLS_ACTIVE.getBoolean(), 
					"MENU_VIEW_HIGHLIGHT_COLS_ACTIVE", this::onHighlightColsActivate);
			
		} else {
			mch.insertMenuItem(highlightMenu, "MENU_VIEW_HIGHLIGHT_COLS_LOGIN", this::onHighlightColsLogin);
		}
	}

	
	/**
	 * Builds the radio group for path highlighting. Each entry carries its numeric mode as the
	 * action command, and all entries share one ButtonGroup so only one mode is shown as selected.
	 */
	private JMenu buildViewHightlightSubMenu(MenuCreationHelper mch, UserSettings settings) {
		// Unterepunkt: Hervorhebungen anzeigen

		JMenu submenu = new JMenu(TPStrings.get("MENU_VIEW_HIGHLIGHT_PATHS"));
		ButtonGroup group = new ButtonGroup();
		// Values 0 and 10 both select "none" on load, so the radius entry added with value "10"
		// never starts selected; a stored 10 falls back to the "none" radio button.
		mch.insertRadioButtonMenuItem(submenu, group, settings.key_VIEW_HIGHLIGHTPATHS.getLong() == 0 || settings.key_VIEW_HIGHLIGHTPATHS.getLong() == 10, "MENU_VIEW_HIGHLIGHT_PATH_NONE", "0", this::onTextHighlightPath);
		// The remaining entries compare get() with int literals while the first uses getLong();
		// the action command string passed here must match the compared number so the restored
		// selection and the chosen value agree.
		mch.insertRadioButtonMenuItem(submenu, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 1, "MENU_VIEW_HIGHLIGHT_PATH_HASHEIGHT", "1", this::onTextHighlightPath);
		mch.insertRadioButtonMenuItem(submenu, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 2, "MENU_VIEW_HIGHLIGHT_PATH_HASNOHEIGHT", "2", this::onTextHighlightPath);
		mch.insertRadioButtonMenuItem(submenu, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 8, "MENU_VIEW_HIGHLIGHT_PATH_IMPORTVERSION", "8", this::onTextHighlightPath);
		mch.insertRadioButtonMenuItem(submenu, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 9, "MENU_VIEW_HIGHLIGHT_PATH_IMPORTVERSION_TO", "9", this::onTextHighlightPath);
		mch.insertRadioButtonMenuItem(submenu, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 6, "MENU_VIEW_HIGHLIGHT_PATH_CONTRIBUTED", "6", this::onTextHighlightPath);
		// Always created unselected, so the radius highlight is not restored as the active choice
		// when the menu is rebuilt.
		mch.insertRadioButtonMenuItem(submenu, group, false, "MENU_VIEW_HIGHLIGHT_PATH_RADIUS", "10", this::onTextHighlightPath);
		// nur im Guide Mode anzeigen:
		if (isGuideMode) {
			mch.insertRadioButtonMenuItem(submenu, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 11, "Vom Routing ausgeschlossen", "11", this::onTextHighlightPath);
			mch.insertRadioButtonMenuItem(submenu, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 12, "Einbahnstraße", "12", this::onTextHighlightPath);
		}
		return submenu;
	}

	
	/**
	 * Builds the tour menu both for the menu bar and for the popup. Swing lets a component have
	 * only one parent, so each variant keeps its own cloud submenu field.
	 */
	private JMenu buildTourMenu(MenuCreationHelper mch, boolean isNotPopup) {
		// TOUR
		JMenu menu = new JMenu(TPStrings.get("MENU_TOUR"));
		menu.setMnemonic(KeyEvent.VK_T);
		mch.insertMenuItem(menu, "MENU_TOUR_RESET", null, KeyEvent.VK_N, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onTourReset);
		mch.insertMenuItem(menu, "MENU_TOUR_LOAD", null, KeyEvent.VK_L, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onTourLoad);
		// Ctrl+S saves with action command "noSelection"; "Save as" below has no command and no
		// accelerator, so the handler has to tell the two apart by the command.
		mch.insertMenuItem(menu, "MENU_TOUR_SAVE", "noSelection", KeyEvent.VK_S, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onTourSave);
		mch.insertMenuItem(menu, "MENU_TOUR_SAVE_AS", this::onTourSave);
		menu.addSeparator();

		// The setter lambda writes the rebuilt cloud menu back into the field that matches the
		// variant, so later rebuilds of the menu bar don't touch the popup's submenu, and the
		// reverse.
		menu.add(buildCloudMenu(mch, isNotPopup ? cloudMenu : cloudMenuPopup, isNotPopup ? (m -> cloudMenu = m) : (m -> cloudMenuPopup = m)));
		// Export entries appear only in the menu bar variant, not in the popup.
		if (isNotPopup) {
			menu.addSeparator();
			buildExportMenu(menu, mch);
		}
		menu.addSeparator();
		mch.insertMenuItem(menu, "MENU_MAP_EXIT", this::onExitProgram);
		return menu;
	}

	
	/**
	 * dayMenu is supplied by the caller and only renamed and attached here. Attaching it moves it
	 * out of any menu it was in before.
	 */
	private JMenu buildDayMenu(MenuCreationHelper mch, JMenu dayMenu) {
		JMenu menu = new JMenu(TPStrings.get("MENU_DAY"));
		menu.setMnemonic(KeyEvent.VK_G);
		mch.insertMenuItem(menu, "MENU_DAY_DELETEMARK", this::onDayDeleteCurrentItem);
		dayMenu.setText(TPStrings.get("MENU_DAY_SELECT"));
		menu.add(dayMenu);
		mch.insertMenuItem(menu, "MENU_DAY_ADD_DAY", this::onTourAddDay);
		menu.addSeparator();
		// Same accelerator as "Load" in the tour menu, with command "add", so onTourLoad has to
		// branch on the command. The same key stroke is then bound to two items.
		mch.insertMenuItem(menu, "MENU_TOUR_LOAD_ADD", "add", KeyEvent.VK_L, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onTourLoad);
		mch.insertMenuItem(menu, "MENU_TOUR_REVERSE", null, KeyEvent.VK_U, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onTourReverse);
		menu.addSeparator();
		mch.insertMenuItem(menu, "MENU_DAY_REVERSE", this::onDayReverse);
		mch.insertMenuItem(menu, "MENU_DAY_RESET", this::onDayReset);
		mch.insertMenuItem(menu, "MENU_DAY_DELETE", this::onDayDelete);
		menu.addSeparator();
		mch.insertMenuItem(menu, "MENU_DAY_SPLIT", this::onDaySplit);
		mch.insertMenuItem(menu, "MENU_DAY_COPY", this::onDayCopy);
		mch.insertMenuItem(menu, "MENU_DAY_JOIN_PREV", this::onDayMergeBefore);
		mch.insertMenuItem(menu, "MENU_DAY_JOIN_NEXT", this::onDayMerge);
		menu.addSeparator();
		mch.insertMenuItem(menu, "MENU_DAY_SHIFT_PREV", this::onDayShiftPrev);
		mch.insertMenuItem(menu, "MENU_DAY_SHIFT_NEXT", this::onDayShiftNext);
		menu.addSeparator();
		mch.insertMenuItem(menu, "MENU_DAY_GOOGLEEARTH", this::onDayShwoGoogleEarth);
		menu.addSeparator();
		mch.insertMenuItem(menu, "MENU_UNDO", null, KeyEvent.VK_Z, OsCompatibility.AE_CTRLMETA_MASK, -1, this::onUndo);
		// Redo differs from undo only by the added Shift mask on the same Z key.
		mch.insertMenuItem(menu, "MENU_REDO", null, KeyEvent.VK_Z, OsCompatibility.AE_CTRLMETA_MASK | ActionEvent.SHIFT_MASK, -1, this::onRedo);
		return menu;
	}

	
	/**
	 * GPS menu. Both load entries share one handler and are told apart by the command "0" or "1".
	 */
	private JMenu buildGpsMenu(MenuCreationHelper mch, UserSettings settings) {
		// MENU_GPS
		JMenu menu = new JMenu(TPStrings.get("MENU_GPS"));
		mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_GPS", "0", this::onAdminLoadGPSFile);
		mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_GPS2", "1", this::onAdminLoadGPSFile);
		mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_QDTPIMP", this::onAdminLoadQDImport);
		mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_RESET", this::onAdminResetGPX);
		mch.insertCheckBoxMenuItem(menu, settings.key_GPSDIALOG_SHOW.getBoolean(), "MENU_MAP_SHOW_GPSEDITDIALOG", this::onGPSShowEditDialog);
		menu.addSeparator();
		mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_SHOW_GE", this::onAdminShowGPX);
		JMenu submenu = new JMenu(TPStrings.get("MENU_MAP_GPS_EXPORT"));
		mch.insertMenuItem(submenu, "MENU_MAP_GPS_EXPORT_CRS", this::onAdminExportGPS2CRS);
		mch.insertMenuItem(submenu, "MENU_MAP_GPS_EXPORT_GPX", this::onAdminExportGPS2GPX);
		mch.insertMenuItem(submenu, "MENU_MAP_GPS_EXPORT_KML", this::onAdminExportGPS2KML);
		menu.add(submenu);
		// The separator goes into the export submenu, but the two admin items are appended to the
		// main GPS menu after it.
		if (isAdminMode) {
			submenu.addSeparator();
			mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_ACCEPT", this::onAdminSaveGPX);
			mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_IMPORT", this::onAdminImportKML);
		}
		return menu;
	}

	
	/**
	 * Feedback menu. Handlers get the numeric level or state as the action command; the Fn labels
	 * next to the entries reflect the function key mapping chosen under "activate function keys".
	 */
	private JMenu buildFeedbackMenu(MenuCreationHelper mch) {
		// PASSMENÜ
		JMenu menu = new JMenu(TPStrings.get("MENU_FEEDBACK"));

		// Untermenü Ortsgröße
		JMenu submenu = new JMenu(TPStrings.get("MENU_FEEDBACK_PLACE_SIZE"));
		mch.insertCheckBoxMenuItem(submenu, false, "MENU_FEEDBACK_PLACE_SIZE_SHOW", this::onAdminShowOrtsSize);
		mch.insertCheckBoxMenuItem(submenu, false, "MENU_FEEDBACK_PLACE_SIZE_MARKNOTSET", this::onAdminMarkNotclassifiedLandmarks);
		submenu.addSeparator();

		mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_10", "10", this::onFeedbackSetOrtsSize);
		mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_9", "9", this::onFeedbackSetOrtsSize);
		mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_8", "8", this::onFeedbackSetOrtsSize);
		mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_7", "7", this::onFeedbackSetOrtsSize);
		mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_6", "6", this::onFeedbackSetOrtsSize);
		mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_5", "5", this::onFeedbackSetOrtsSize);
		mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_4", "4", this::onFeedbackSetOrtsSize);
		mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_3", "3", this::onFeedbackSetOrtsSize);
		mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_2", "2", this::onFeedbackSetOrtsSize);
		mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_1", "1", this::onFeedbackSetOrtsSize);
		mch.insertMenuItem(submenu, "MENU_FEEDBACK_PLACE_SIZE_0", "0", this::onFeedbackSetOrtsSize);

		menu.add(submenu);

		menu.addSeparator();

		// Untermenü SetPathState
		submenu = new JMenu(TPStrings.get("MENU_FEEDBACK_SETPATH_STATE"));
		// These labels are already localised here and carry a literal key hint, unlike the entries
		// that pass a string key.
		mch.insertMenuItem(submenu, TPStrings.get("PATH_STATE_70") + " (F7)", "70", this::onFeedbackSetPathState);
		mch.insertMenuItem(submenu, TPStrings.get("PATH_STATE_60") + " (F6)", "60", this::onFeedbackSetPathState);
		mch.insertMenuItem(submenu, TPStrings.get("PATH_STATE_50") + " (F5)", "50", this::onFeedbackSetPathState);
		mch.insertMenuItem(submenu, TPStrings.get("PATH_STATE_40") + " (F4)", "40", this::onFeedbackSetPathState);
		mch.insertMenuItem(submenu, TPStrings.get("PATH_STATE_30") + " (F3)", "30", this::onFeedbackSetPathState);
		mch.insertMenuItem(submenu, TPStrings.get("PATH_STATE_20") + " (F2)", "20", this::onFeedbackSetPathState);
		mch.insertMenuItem(submenu, TPStrings.get("PATH_STATE_10") + " (F1)", "10", this::onFeedbackSetPathState);
		menu.add(submenu);

		// Untermenü Weg markieren
		submenu = new JMenu(TPStrings.get("MENU_FEEDBACK_MARKPATH"));
		mch.insertMenuItem(submenu, "PATH_TYPE_FERRY", "1", this::onFeedbackPathSetFerry);
		if (isGuideMode)
			mch.insertMenuItem(submenu, "PATH_MARK_ONEWAY", this::onFeedbackSetOneway);

		mch.insertMenuItem(submenu, "PATH_MARK_FORBIDDEN", "1", -1, 0, -1, this::onFeedbackPathSetForbidden);

		menu.add(submenu);

		// Untermenü
		submenu = new JMenu(TPStrings.get("MENU_FEEDBACK_PATH_ERROR"));
		mch.insertMenuItem(submenu, "PATH_ERROR_NOTSPLIT", null, -1, 0, -1, this::onFeedbackPathNotSplit);
		menu.add(submenu);
		
		if (isGuideMode) {
			menu.addSeparator();
			mch.insertMenuItem(menu, "Weg vom Routing ausschliessen", "1", -1, 0, -1, this::onFeedbackExcludeFromRouting);
			mch.insertMenuItem(menu, "Weg nicht mehr vom Routing ausschliessen", "0", this::onFeedbackExcludeFromRouting);
		}

		// Untermenü
		submenu = new JMenu(TPStrings.get("MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY"));
		menu.addSeparator();
		ButtonGroup group = new ButtonGroup();
		// "NONE" starts selected on each build, so the chosen function key mode is not restored
		// from the settings when the menu is rebuilt.
		mch.insertRadioButtonMenuItem(submenu, group, true, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_NONE", "NONE", this::onAdminSetFunctionKeys);
		mch.insertRadioButtonMenuItem(submenu, group, false, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_ORTSIZE", "ORT", this::onAdminSetFunctionKeys);
		mch.insertRadioButtonMenuItem(submenu, group, false, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_PATHSTATE", "PATHSTATE", this::onAdminSetFunctionKeys);
		// The admin-only function key modes share the same ButtonGroup, so only one mode can be
		// active at a time.
		if (isAdminMode) {
			mch.insertRadioButtonMenuItem(submenu, group, false, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_PATHSIZE", "PATH", this::onAdminSetFunctionKeys);
			mch.insertRadioButtonMenuItem(submenu, group, false, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_PASSSIZE", "COL", this::onAdminSetFunctionKeys);
			mch.insertRadioButtonMenuItem(submenu, group, false, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_SETAUTHOR", "AUTHOR", this::onAdminSetFunctionKeys);
		}
		menu.add(submenu);

		if (isAdminMode) {
			menu.addSeparator();
			mch.insertMenuItem(menu, "MENU_FEEDBACK_LOAD_FILES", this::onAdminImportFeedback);
			mch.insertMenuItem(menu, "MENU_FEEDBACK_EDIT_FILES", this::onAdminEditFeedback);
		}
		return menu;
	}

	
	/**
	 * The admin menu uses literal German labels instead of TPStrings keys. The Fn hints in the
	 * labels only document the key mapping used by the function key modes.
	 */
	private JMenu buildAdminMenu(MenuCreationHelper mch) {
		// ADMIN MENU
		JMenu menu = new JMenu("Administration");
		menu.setMnemonic(KeyEvent.VK_D /* diverses */);

		// Untermenü Größe f. ausgewählten Pass setzen
		JMenu submenu = new JMenu("Größe für ausgewählten Pass setzen");
		mch.insertMenuItem(submenu, "Überregional bedeutender Pass (Stilfser Joch) (F10)", "10", this::onAdminSetPassSize);
		mch.insertMenuItem(submenu, "Grosser, regional bedeutender Pass oder bedeutender Hochpunkt (Col du Glandon, Alpe d'Huez) (F8)", "8", this::onAdminSetPassSize);
		mch.insertMenuItem(submenu, "Normaler Pass (Hofmahd) oder Hochpunkt (F6)", "6", this::onAdminSetPassSize);
		mch.insertMenuItem(submenu, "Kleiner Pass oder Hochpunkt (Passo di Fletta) (F4)", "4", this::onAdminSetPassSize);
		mch.insertMenuItem(submenu, "Übergangspass (Passo di Baremone) (F2)", "2", this::onAdminSetPassSize);
		menu.add(submenu);

		// Untermenü
		submenu = new JMenu("Straßenart für ausgewählte Wege setzen");
		mch.insertCheckBoxMenuItem(submenu, false, "Ortsselektion abschalten", this::onAdminDisableOrtSelection);
		mch.insertCheckBoxMenuItem(submenu, false, "Nicht klassifizierte Wege rot markieren", this::onAdminMarkNotclassifiedPaths);
		submenu.addSeparator();

		mch.insertMenuItem(submenu, "Hauptverkehrsstraße (z. B. 4spurig) (F12)", "60", this::onAdminSetPathPriority);
		mch.insertMenuItem(submenu, "Große Talstraße (Bundesstrasse im Tal) (F10)", "50", this::onAdminSetPathPriority);
		mch.insertMenuItem(submenu, "Große Straße (Bundesstrasse) (F8)", "40", -1, 0, -1, this::onAdminSetPathPriority);
		mch.insertMenuItem(submenu, "Normale Straße (Kreisstrasse) (F6)", "30", -1, 0, -1, this::onAdminSetPathPriority);
		mch.insertMenuItem(submenu, "Kleine Straße (Feldweg) (F4)", "20", this::onAdminSetPathPriority);
		mch.insertMenuItem(submenu, "Sehr kleine Straße (Waldweg) (F2)", "10", -1, 0, -1, this::onAdminSetPathPriority);
		menu.add(submenu);

		menu.addSeparator();

		mch.insertMenuItem(menu, "Wegpunkte umschlüsseln", this::onAdminReplaceLandmarks);
		mch.insertMenuItem(menu, "Wegpunkt finden", this::onFindLandmarkByID);
		mch.insertMenuItem(menu, "Wegpunkt löschen", this::onDeleteLandmarkByID);
		mch.insertMenuItem(menu, "Weg finden", this::onFindPathByID);

		mch.insertMenuItem(menu, "Wegpunkt in Passmarke umwandeln", null, -1, 0, -1, this::onAdminCreateColFromLandmark);
		mch.insertMenuItem(menu, "Nicht verbundene Wegpunkte bearbeiten", null, -1, 0, -1, this::onProcessUnconnectedLandmarks);

		menu.addSeparator();
		
		// Untermenü
		submenu = new JMenu("Pfad");
		mch.insertMenuItem(submenu, "An Wegmarke splitten", this::onAdminSplitPath);
		mch.insertMenuItem(submenu, "Löschen", this::onAdminDeletePath);
		mch.insertMenuItem(submenu, "Normalisieren", this::onAdminNormalisePath);
		submenu.addSeparator();
		mch.insertMenuItem(submenu, "Ausgewählte Pfade editieren", this::onAdminEditPaths);
		mch.insertMenuItem(submenu, "Pfad auf Höhe 0 setzen", this::onAdminSetPathToZero);
		mch.insertMenuItem(submenu, "Profil editieren", this::onAdminPathEditProfile);
		menu.add(submenu);

		menu.addSeparator();

		mch.insertMenuItem(menu, "Höhen aktualisieren", this::onAdminSetHeightForAll);
		mch.insertMenuItem(menu, "Locations abgleichen", this::onAdminLoadLocations);

		menu.addSeparator();

		mch.insertMenuItem(menu, "Datendateien erzeugen", this::onAdminGenerateSerFiles);
		mch.insertMenuItem(menu, "GE-Dateien generieren", this::onAdminGenerateKML);
		mch.insertMenuItem(menu, "ALLE Dateien erzeugen", this::onAdminGenerateAllFiles);
		
		// Untermenü für sonstige Funktionen
		submenu = new JMenu("Sonstiges ...");

		mch.insertCheckBoxMenuItem(submenu, false, "Skalierungsfaktor anzeigen", this::onAdminShowScale);
		mch.insertMenuItem(submenu, "Pfade immer anzeigen", this::onAdminShowAllPaths);
		mch.insertMenuItem(submenu, "Tour: Wegstücke ohne Höhenangaben ausgeben", this::onExportTourPathsWithoutAlitutde);
		mch.insertMenuItem(submenu, "Datenupdate für aktuelle Wegmarke erzwingen", this::onAdminForceDataUpdate);
		
		menu.add(submenu);

		return menu;
	}

	
	/**
	 * Builds the audit menu from the collectors registered at build time; collectors registered
	 * later show up only after a rebuild.
	 */
	private JMenu buildAuditMenu(MenuCreationHelper mch) {
		// audit-related menu entries
		JMenu menu = new JMenu("Audit ...");

		// Dump entry for all currently registered collectors plus an entry for all collectors.
		JMenu submenu = new JMenu("Dump Audit Information ...");
		// "Alle" has no action command, which is how onAuditDump can tell "all collectors" apart
		// from a single named one.
		mch.insertMenuItem(submenu, "Alle", this::onAuditDump);
		submenu.addSeparator();
		// The list is fetched once and reused for both submenus, so both show the same collectors
		// in the same order.
		List<String> auditcollectors = AuditService.getInstance().listCollectors();
		for (String collectorname: auditcollectors) {
			// Concatenating with "" turns a null name into the string "null" instead of passing
			// null as the command.
			mch.insertMenuItem(submenu, collectorname, "" + collectorname, this::onAuditDump);
		}
		menu.add(submenu);
		
		submenu = new JMenu("Add Audit Checkpoint ...");
		// The checkpoint submenu has no "all" entry, so the separator comes first; with no
		// collectors it holds only that separator.
		submenu.addSeparator();
		for (String collectorname: auditcollectors) {
			mch.insertMenuItem(submenu, collectorname, "" + collectorname, this::onAuditSetCheckpoint);
		}
		menu.add(submenu);
		
		mch.insertMenuItem(menu, "Pfadstatistiken ausgeben", this::onAuditShowPathStatistics);

		return menu;
	}


    private JMenu buildMapMenu(MenuCreationHelper mch) {
        JMenu menu = new JMenu(TPStrings.get("MENU_MAP"));
        menu.setMnemonic('W');

        mch.insertMenuItem(menu, "MENU_MAP_RESET", this::onMapReset);
        menu.addSeparator();
        // Länder anzeigen
        ImmutableSet<String> favouriteCountries = ImmutableSet.copyOf(ImmutableList.of("D", "F", "A", "I", "CH", "E"));
        List<Country> countryList = TourenplanerEngine.getInstance().getCountryList();
        countryList.stream()
                .filter(c -> favouriteCountries.contains(c.getID().toUpperCase()))
                .forEach(country -> menu.add(createCountryMenu(mch, country)));
        JMenu submenu_countries = new JMenu(TPStrings.get("MENU_MAP_OTHERCOUNTRIES"));
        countryList.stream()
                .filter(c -> !favouriteCountries.contains(c.getID().toUpperCase()))
                .forEach(country -> submenu_countries.add(createCountryMenu(mch, country)));
        menu.add(submenu_countries);

        menu.addSeparator();
        // The map update entry is offered only when the data comes from a FileDataSource.
        if (app.datasource instanceof FileDataSource) {
            mch.insertMenuItem(menu, "MENU_MAP_UPDATE", this::onMapUpdate);
        }

        mch.insertMenuItem(menu, "MENU_BROUTER_UPDATE", this::onBrouterUpdate);

        return menu;
    }


    private JMenu createCountryMenu(MenuCreationHelper mch, Country country) {
        JMenu submenu = new JMenu(country.getName());
        mch.insertMenuItem(submenu, "MENU_ALLREGIONS", country.getID(), this::onMapLoadCountry);

        List<Region> regions = country.getRegions();
        // The separator is added only when regions exist, so a country without regions does not
        // end in a dangling separator.
        if (!regions.isEmpty()) {
            submenu.addSeparator();
        }
        regions.forEach(region -> mch.insertMenuItem(submenu,
                region.getName(),
                String.format("%s,%d", country.getID(), region.getID()),
                this::onMapLoadRegion));
        return submenu;
    }



    private JMenu buildLinewidthMenu(MenuCreationHelper mch, UiClick function, String fieldname) {
        JMenu submenu = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_LINEWIDTH"));

        float state = 0.f;
        // A fieldname made only of digits is read as a day index and takes that day's own line
        // width; any other name is looked up by reflection as a public float field of the map draw
        // settings.
        if (CharMatcher.inRange('0','9').matchesAllOf(fieldname)) {
            // An empty fieldname also passes matchesAllOf, and parseInt then throws
            // NumberFormatException, so callers must never pass an empty name.
            Day day = currentTour.getDay(Integer.parseInt(fieldname));
            if (day != null) {
                state = day.getLinewidth();
            }
        } else {
            try {
                GMDrawSettings gmDrawSettings = gmMapDrawSettings();
                Field field = gmDrawSettings.getClass().getField(fieldname);
                state = field.getFloat(gmDrawSettings);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        insertLineThickness(submenu, mch, function, state, fieldname, 0.25f);
        insertLineThickness(submenu, mch, function, state, fieldname, 0.5f);
        insertLineThickness(submenu, mch, function, state, fieldname, 1.0f);
        insertLineThickness(submenu, mch, function, state, fieldname, 2.0f);
        insertLineThickness(submenu, mch, function, state, fieldname, 3.0f);
        insertLineThickness(submenu, mch, function, state, fieldname, 4.0f);
        insertLineThickness(submenu, mch, function, state, fieldname, 5.0f);
        insertLineThickness(submenu, mch, function, state, fieldname, 6.0f);
        insertLineThickness(submenu, mch, function, state, fieldname, 7.0f);
        insertLineThickness(submenu, mch, function, state, fieldname, 8.0f);
        insertLineThickness(submenu, mch, function, state, fieldname, 9.0f);
        insertLineThickness(submenu, mch, function, state, fieldname, 10.0f);

        return submenu;
    }


    private void insertLineThickness(JMenu submenu, MenuCreationHelper mch, UiClick function, float state, String fieldname, float thickness) {
        // Exact float equality is sufficient because every offered thickness (0.25, 0.5 and whole
        // numbers) is exactly representable; a stored width such as 1.5 checks no item.
        boolean selected = state == thickness;
        String formatted = numberFormat.format(thickness);

        mch.insertCheckBoxMenuItem(submenu, selected, formatted, new UiClick() {
            @Override
            public void onClick(ActionEvent event, String param, String uuid) {
                // Clicking one thickness unchecks every other checkbox in this submenu by
                // comparing item texts with the formatted value, so the submenu acts like a radio
                // group even though the items are independent checkboxes.
                for (JCheckBoxMenuItem sub : Iterables.filter(Arrays.asList(submenu.getMenuComponents()), JCheckBoxMenuItem.class)) {
                    sub.setSelected(formatted.equals(sub.getText()));
                }
                // The callback receives "fieldname*thickness" as its parameter, for example
                // "3*2.0" for day 3 at thickness 2.0, so the handler has to split on '*' to
                // recover both parts.
                function.onClick(event, fieldname + "*" + thickness, "");
            }
        });
    }



    private JMenu buildLinetypeMenu(MenuCreationHelper mch, String fieldname) {
        JMenu submenu = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_LINETYPE"));

        // Each line type is passed as "fieldname*TYPE", using the same '*' separated format as the
        // line width items.
        mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_SOLID",        fieldname + "*SOLID",        this::onDisplayMapLinetype);
        mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_DASH",         fieldname + "*DASH",         this::onDisplayMapLinetype);
        mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_LONGDASH",     fieldname + "*LONGDASH",     this::onDisplayMapLinetype);
        mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_DOT",          fieldname + "*DOT",          this::onDisplayMapLinetype);
        mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_DASHDOT",      fieldname + "*DASHDOT",      this::onDisplayMapLinetype);
        mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_DASHDOTDOT",   fieldname + "*DASHDOTDOT",   this::onDisplayMapLinetype);
        mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_DASHDOTDOTDOT",fieldname + "*DASHDOTDOTDOT",this::onDisplayMapLinetype);

        return submenu;
    }


    private void buildToolbar() {

        toolbar = new JToolBar();

        toolbar.add(buildButton("bi_open1.png", this::onTourLoad, TPStrings.get("BUTTON_TOOLTIP_LOADTOUR")));
        toolbar.add(buildButton("disk_blue.gif", this::onTourSave, TPStrings.get("BUTTON_TOOLTIP_SAVETOUR")));

        toolbar.add(buildSpacer());

        //Var, um den Text im TextField zu speichern

        String tmpstr = "";

        //TextField für den Suchbegriff

        searchField = new JTextField(tmpstr, 10);
        Dimension dim = new Dimension(100, 20);
        searchField.setPreferredSize(dim);
        searchField.setMaximumSize(dim);
        searchField.setMinimumSize(dim);
        searchField.setAlignmentX(0f);
        toolbar.add(searchField);
        searchField.addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent e) {
            }

            public void keyPressed(KeyEvent e) {
                char c = e.getKeyChar();
                // Pressing Enter in the search field starts the same search as the find button,
                // with null arguments.
                if (c == '\n') {
                    onSearchCol(null, null, null);
                }
            }

            public void keyReleased(KeyEvent e) {
            }

        });
        JButton suchbutton = new JButton(getImageIcon("find.png"));
        suchbutton.addActionListener(this);
        toolbar.add(suchbutton);
        // The extra test button appears only when the debug UI setting is exactly the string
        // "true".
        if ("true".equals(UserSettings.getInstance().key_DEBUG_UI.get())) {
            JButton testbutton = new JButton(getImageIcon("information2.png"));
            testbutton.addActionListener(e -> onDaySaveMapAsPDFDummy(currentTour.getDay(0)));
            toolbar.add(testbutton);
        }

        // The search button is routed through actionPerformed via the menuitems map; it is not
        // built with buildButton, so this entry must be added by hand.
        menuitems.put(suchbutton, ((UiClick) this::onSearchCol).withArg(null));

        toolbar.add(buildSpacer());


        //Day-Selector

        daySelector = new JComboBox<>();
        daySelector.addActionListener(this);
        daySelector.setPreferredSize(new Dimension(300, 20));
        daySelector.setMaximumSize(new Dimension(300, 20));
        daySelector.setMinimumSize(new Dimension(300, 20));
        toolbar.add(daySelector);
        // The day selector fires its action through the same map; the argument "READ_DAYSELECTOR"
        // tells onChangeDay to take the day from the combo box.
        menuitems.put(daySelector, ((UiClick) this::onChangeDay).withArg("READ_DAYSELECTOR"));


        buttonUndo = buildButton("un_de.png", this::onUndo, TPStrings.get("BUTTON_TOOLTIP_UNDO"));
        buttonRedo = buildButton("re_de.png", this::onRedo, TPStrings.get("BUTTON_TOOLTIP_REDO"));
        buttonSelmodeBefore = buildButton("nav_undo_green.png", this::onInsertModeBefore, TPStrings.get("BUTTON_TOOLTIP_INSERTBEFORE"));
        buttonSelmodeAfter = buildButton("nav_redo_green.png", this::onInsertModeAfter, TPStrings.get("BUTTON_TOOLTIP_INSERTAFTER"));

        buttonCustomlandmark = buildButton("insert_custom.png", this::onInsertCustomLandmark, TPStrings.get("BUTTON_TOOLTIP_INSERTCUSTOMLANDMARK"));
        buttonBrouter = buildButton("insert_brouter.png", this::onInsertBrouter, TPStrings.get("BUTTON_TOOLTIP_INSERTBROUTER"));
        buttonQdtpn = buildButton("insert_qdtp.png", this::onInsertQdtp, TPStrings.get("BUTTON_TOOLTIP_INSERTQDTP"));

        buttonSelmodeSelect = buildButton("bullet_ball_green.gif", this::onInsertModeNone, TPStrings.get("BUTTON_TOOLTIP_SELECTITEM"));
        buttonDeleteSelected = buildButton("delete.png", this::onDayDeleteCurrentItem, TPStrings.get("BUTTON_TOOLTIP_DELETEITEM"));

        buttonSelmodePath = buildButton("select_path.png", this::onInsertModePath, TPStrings.get("BUTTON_TOOLTIP_INSERTPATH"));


        toolbar.add(buildSpacer());
        toolbar.add(buildButton("zoom_in.png", this::onZoomPlus, TPStrings.get("BUTTON_TOOLTIP_ZOOMIN")));
        toolbar.add(buildButton("zoom_out.png", this::onZoomMinus, TPStrings.get("BUTTON_TOOLTIP_ZOOMOUT")));

        toolbar.add(buildSpacer());
        toolbar.add(buttonUndo);
        toolbar.add(buttonRedo);

        toolbar.add(buildSpacer());
        toolbar.add(buttonSelmodeBefore);
        toolbar.add(buttonSelmodeAfter);

        toolbar.add(buildSpacer());
        toolbar.add(buttonCustomlandmark);
        toolbar.add(buttonBrouter);
        toolbar.add(buttonQdtpn);

        toolbar.add(buildSpacer());
        toolbar.add(buttonSelmodeSelect);
        toolbar.add(buttonDeleteSelected);
        toolbar.add(buttonSelmodePath);

        toolbar.add(buildSpacer());
        buttonInfo = buildButton("text_rich_colored.png", this::onShowInfo, TPStrings.get("BUTTON_TOOLTIP_SHOWINFO"));
        toolbar.add(buttonInfo);
        buttonPictures = buildButton("photo_scenery.png", this::onShowPictures, TPStrings.get("BUTTON_TOOLTIP_SHOWPICTURES"));
        toolbar.add(buttonPictures);

        toolbar.add(buildSpacer());

    }


    public JButton buildButton(String iconname, UiClick uiClick, String tooltip) {
        JButton button = new JButton(getImageIcon(iconname));
        button.addActionListener(this);
        button.setToolTipText(tooltip);
        // Every button registers this object as its listener and is mapped to its handler here, so
        // actionPerformed can dispatch on the event source.
        menuitems.put(button, uiClick.withArg(null));
        return button;
    }


    private JPanel buildSpacer() {
        JPanel spacer = new JPanel();
        Dimension dim = new Dimension(10, 20);
        spacer.setPreferredSize(dim);
        spacer.setMaximumSize(dim);
        spacer.setMinimumSize(dim);
        return spacer;
    }



    public void updateUndoButtons() {

        Undo undo = getUndo();

        buttonUndo.setIcon(getImageIcon(undo.hasUndo() ? "un.png" : "un_de.png"));
        buttonRedo.setIcon(getImageIcon(undo.hasRedo() ? "re.png" : "re_de.png"));
    }


    public void updateSelmodeButtons() {

        // The map panel may not exist yet, or the buttons may not be built yet; in either case
        // this method returns without changing anything.
        if (mappanel == null) {
            //this method may be called before a map was loaded
            //in this case, the 'update' can be ignored
            return;
        }
        if (buttonSelmodeBefore == null) {
            //this method may be called before toolbuttons are defined
            return;
        }
        // The default background is captured once from a button that has not been modified, so
        // that pressed buttons can later be restored to it.
        if (buttonBackground == null) {
            buttonBackground = buttonSelmodeBefore.getBackground(); //standard-Hintergr.-farbe retten
        }

        buttonSelmodeBefore.setIcon(getImageIcon("nav_undo_green.png"));
        buttonSelmodeAfter.setIcon(getImageIcon("nav_redo_green.png"));
        buttonSelmodePath.setIcon(getImageIcon("select_path.png"));

        UiState.Insertmode InsertModenow = uiState.getClickedInsertMode();

        //Click Modi anzeigen
        if (InsertModenow == UiState.Insertmode.INSERT_BEFORE) {
            buttonSelmodeBefore.setBackground(Color.GRAY);
        } else {
            buttonSelmodeBefore.setBackground(buttonBackground);
        }
        if (InsertModenow == UiState.Insertmode.INSERT_AFTER) {
            buttonSelmodeAfter.setBackground(Color.GRAY);
        } else {
            buttonSelmodeAfter.setBackground(buttonBackground);
        }
        if (InsertModenow == UiState.Insertmode.SELECT_PATH) {
            buttonSelmodePath.setBackground(Color.GRAY);
        } else {
            buttonSelmodePath.setBackground(buttonBackground);
        }

        UiState.Insertmode InsertModeKey = uiState.getKeyInsertMode();

        //Key Modi anzeigen
        if (InsertModeKey == UiState.Insertmode.INSERT_BEFORE) {
            buttonSelmodeBefore.setBackground(Color.WHITE);
        }
        if (InsertModeKey == UiState.Insertmode.INSERT_AFTER) {
            buttonSelmodeAfter.setBackground(Color.WHITE);
        }
        if (InsertModeKey == UiState.Insertmode.SELECT_PATH) {
            buttonSelmodePath.setBackground(Color.WHITE);
        }

        if (InsertModenow == UiState.Insertmode.INSERT_NONE) {
            buttonSelmodeSelect.setIcon(getImageIcon("bullet_ball_green_pressed_withcursor.gif"));
            buttonSelmodeSelect.setBackground(Color.GRAY);
        } else {
            buttonSelmodeSelect.setIcon(getImageIcon("bullet_ball_green_withcursor.gif"));
            buttonSelmodeSelect.setBackground(buttonBackground);
        }

        if (uiState.isInsertCustom()) {
            buttonCustomlandmark.setIcon(getImageIcon("insert_custom_pressed.png"));
            buttonCustomlandmark.setBackground(Color.GRAY);
        } else {
            buttonCustomlandmark.setIcon(getImageIcon("insert_custom.png"));
            buttonCustomlandmark.setBackground(buttonBackground);
        }
        if (uiState.isInsertBrouter()) {
            buttonBrouter.setIcon(getImageIcon("insert_brouter_pressed.png"));
            buttonBrouter.setBackground(Color.GRAY);
        } else {
            buttonBrouter.setIcon(getImageIcon("insert_brouter.png"));
            buttonBrouter.setBackground(buttonBackground);
        }
        if (uiState.isInsertQdtp()) {
            buttonQdtpn.setIcon(getImageIcon("insert_qdtp_pressed.png"));
            buttonQdtpn.setBackground(Color.GRAY);
        } else {
            buttonQdtpn.setIcon(getImageIcon("insert_qdtp.png"));
            buttonQdtpn.setBackground(buttonBackground);
        }

    }


    public void onChangeTour() {

        daySelector.repaint();
        updateViewDayMenu();
    }



    /**
     * Icons are cached by file name. A resource that cannot be loaded is cached as an empty icon,
     * so the lookup is not retried and the result is never null.
     */
    public static ImageIcon getImageIcon(String sFileName) {
        ImageIcon rc = m_hImageIcons.get(sFileName);
        if (rc == null) {
            try {
                rc = new ImageIcon(TourenplanerApp.class.getResource("images/" + sFileName));
            } catch (Exception ex) {
                // Ressource nicht ladbar: leeres Icon verwenden
                rc = new ImageIcon();
            }
            m_hImageIcons.put(sFileName, rc);
        }
        return rc;
    }


    public static ImageIcon getImageIconResized(String sFileName, int iWidth, int iHeight){
        // Resized icons share the same cache under the key "name_width_height", for example
        // "un.png_16_16", so they never collide with plain file names.
        String sResizedFilename = sFileName + "_" + iWidth + "_" + iHeight;
        ImageIcon rc = m_hImageIcons.get(sResizedFilename);
        if (rc == null) {
            ImageIcon icon = getImageIcon(sFileName);
            // getImageIcon never returns null, so this check always succeeds.
            if (icon != null) {
                Image img = icon.getImage();
                BufferedImage bi = new BufferedImage(iWidth,iHeight, BufferedImage.TYPE_INT_ARGB);
                Graphics g = bi.createGraphics();
                g.drawImage(img, 0, 0, iWidth, iHeight, null);
                rc = new ImageIcon(bi);
                m_hImageIcons.put(sResizedFilename, rc);
            }
        }
        return rc;
    }



    private void updateViewRegionMenu(MenuCreationHelper mch, JMenu regionMenu) {
        regionMenu.removeAll();

        mch.insertMenuItem(regionMenu, TPStrings.get("MENU_AUSSCHNITT_ALLEGELADENEN"), null, 'N', InputEvent.ALT_MASK + OsCompatibility.AE_CTRLMETA_MASK, -1 /*kein-key*/, this::onZoomNormal);

        boolean isInsertBrouter = uiState.isInsertBrouter();
        // Loaded regions are collected only when Brouter insertion is active; otherwise the list
        // stays null and is never used.
        List<Region> forBrouter = isInsertBrouter ? new ArrayList<>() : null;


        // Baue ein menu mit den Regionen auf
        List<Country> countryList = TourenplanerEngine.getInstance().getCountryList();

        for (Country country : countryList) {
            List<String> loadedRegions = new ArrayList<>();
            List<String> loadedRegionIDs = new ArrayList<>();
            List<Region> regions = country.getRegions();

            for (Region region : regions) {
                if (TourenplanerEngine.getLoadedMaps().isRegionLoaded(region.getID(), country.getID())) {
                    loadedRegions.add(region.getName());
                    loadedRegionIDs.add(String.valueOf(region.getID()));
                    // Building this menu also refreshes each region's loaded flag, so the flags
                    // stay current even for countries that get no submenu.
                    region.setLoaded(true);
                    if (isInsertBrouter) {
                        forBrouter.add(region);
                    }
                } else {
                    region.setLoaded(false);
                }
            }
            // Countries with no loaded region are left out of the menu entirely.
            if (loadedRegions.size() == 0) {
                continue;
            }
            JMenu submenu = new JMenu(country.getName());
            regionMenu.add(submenu);
            mch.insertMenuItem(submenu, "MENU_AUSSCHNITT_ALLEGELADENENREGIONEN", ""+country.getID(), this::onZoomCountry);
            submenu.addSeparator();

            for (int j = 0; j < loadedRegions.size(); j++) {
                String sName = loadedRegions.get(j);
                String sID = loadedRegionIDs.get(j);

                mch.insertMenuItem(submenu, sName, ""+sID, this::onZoomRegion);
            }
        }

        // With Brouter insertion active, Brouter is checked against the loaded regions; otherwise
        // it is only told that a refresh may be needed.
        if (isInsertBrouter) {
            BrouterEmbedding.defaultInstance().checkLoadedRegions(this, forBrouter, ImmutableList.of(), false);
        } else {
            BrouterEmbedding.defaultInstance().mayNeedRefresh();
        }
    }


    void updateTitle() {
        String title = TPStrings.get("COMMON_TPLTITLE") + " (" + VERSION + ")";
        String s = currentTour.getCurrentfilename();
        // The file name, tour title and user are each appended only when present, separated by " -
        // ".
        if (OtherUtils.isValid(s)) {
            title += " - " + s;
        }
        s = currentTour.getTitle();
        if (OtherUtils.isValid(s)) {
            title += " - " + s;
        }
        if (elbelioUser != null) {
            title += " - " + elbelioUser.elbelioUser;
        }
        mainwnd.setTitle(title);
    }


    public void updateCheckBoxMenuStatus(String uuid, boolean bSelected) {
        JMenuItem menuitem = functionMenus.get(uuid);
        // Only a registered JCheckBoxMenuItem can be set this way; an unknown uuid or a plain menu
        // item throws IllegalArgumentException instead of being ignored silently.
        if ((menuitem == null) || (!(menuitem instanceof JCheckBoxMenuItem))) {
            throw new IllegalArgumentException("CheckBoxMenuItem erwartet f\u00fcr " + uuid + "!");
        }
        menuitem.setSelected(bSelected);
    }


    /**
     * Only radio items can be updated this way. An unknown id, or an id that maps to a plain item,
     * throws an exception instead of being ignored.
     */
    public void updateRadioButtonMenuStatus(String uuid) {
        JMenuItem menuitem = functionMenus.get(uuid);
        if (menuitem != null && menuitem instanceof JRadioButtonMenuItem) {
            menuitem.setSelected(true);
        } else {
            throw new IllegalArgumentException("RadioButtonMenuItem erwartet für " + uuid + "!");
        }
    }


    public void updateViewDayMenu() {
        updateViewDayMenu(new MenuCreationHelper(this, menuitems, functionMenus));
    }


    public void updateViewDayMenu(MenuCreationHelper mch) {
        // Every submenu is cleared before it is refilled, so calling this again after days change
        // leaves no stale entries. All export menus except exportDayAllMenu must already exist, or
        // this throws a NullPointerException.
        viewDayMenu.removeAll();
        daySelectMenu.removeAll();
        daySelectMenuPopup.removeAll();
        exportDayGPXMenu.removeAll();
        exportDayTCXMenu.removeAll();
        exportDayPDFMenu.removeAll();
        if (exportDayAllMenu != null) {
            exportDayAllMenu.removeAll();
        }
        exportDayProfilePDFMenu.removeAll();
        exportDayMapPDFMenu.removeAll();
        exportDayMapRoadbookPDFMenu.removeAll();
        exportDayMapPNGMenu.removeAll();
        viewStageStyleMenu.removeAll();

          // for multi-day tours, offer running the per-day export for every day at once
          if (currentTour.getSize() > 1) {
                // Each "whole trip, separately" entry replays the per-day handler once per day
                // index, 0 to getSize()-1. It is only offered when the tour has more than one day.
                // A null menu (the all-formats export, when it was never built) is skipped instead
                // of failing.
                for (Map.Entry<JMenu, UiClick> pair : ImmutableList.of(
                        Maps.immutableEntry(exportDayGPXMenu, (UiClick) TourenplanerApp.this::onDayExportGPX),
                        Maps.immutableEntry(exportDayTCXMenu, (UiClick) TourenplanerApp.this::onDayExportTCX),
                        Maps.immutableEntry(exportDayPDFMenu, (UiClick) TourenplanerApp.this::onDaySaveAsPDF),
                        Maps.immutableEntry(exportDayAllMenu, (UiClick) TourenplanerApp.this::onDaySaveAsAll))) {
                    final JMenu menu = pair.getKey();
                    final UiClick perDayFun = pair.getValue();
                    if (menu == null) {
                        continue;
                    }
                    mch.insertMenuItem(menu, "LABEL_COMPLETE_TRIP_SEPARATE",
                            (event, param, uuid) -> {
                                for (int i = 0; i < currentTour.getSize(); i++) {
                                    perDayFun.onClick(event, "" + i, uuid);
                                }
                            });
                    menu.addSeparator();
                }
            }

        mch.insertMenuItem(exportDayProfilePDFMenu, "LABEL_COMPLETE_TRIP", TourenplanerApp.this::onTourSaveProfileAsPDF);
        exportDayProfilePDFMenu.addSeparator();

        mch.insertMenuItem(exportDayMapPDFMenu, "LABEL_COMPLETE_TRIP", TourenplanerApp.this::onTourSaveMapAsPDF);
        exportDayMapPDFMenu.addSeparator();

        mch.insertMenuItem(exportDayMapRoadbookPDFMenu, "LABEL_COMPLETE_TRIP", TourenplanerApp.this::onDaySaveMapAsRoadbookPDF);
        exportDayMapRoadbookPDFMenu.addSeparator();

        mch.insertMenuItem(exportDayMapPNGMenu, "LABEL_COMPLETE_TRIP", this::onDaySaveMapAsPNG);
        exportDayMapPNGMenu.addSeparator();

        final Day currentday = currentTour.getCurrentday();
        final ButtonGroup group = new ButtonGroup();
        // The popup copy of the day selector needs its own ButtonGroup, because a Swing button
        // group keeps exactly one item selected across all its members.
        final ButtonGroup grouppopup = new ButtonGroup();

        // The day's position i, as a string, is the parameter every handler receives. Menus and
        // day panels therefore have to stay in the same order as currentTour's days.
        for (int i = 0; i < currentTour.getSize(); i++) {
            final Day day = currentTour.getDay(i);
            boolean bSelected = false;
            // Reference comparison: only the Day object that getCurrentday returns starts out
            // selected, in both radio groups.
            if (currentday == day) {
                bSelected = true;
            }
            String text = day.toLongString();
            String dayIndexAsString = "" + i;

            mch.insertMenuItem(viewDayMenu, text, dayIndexAsString, TourenplanerApp.this::onZoomDay);
            mch.insertRadioButtonMenuItem(daySelectMenu, group, bSelected, text, dayIndexAsString,
                    TourenplanerApp.this::onChangeDay);

            mch.insertRadioButtonMenuItem(daySelectMenuPopup, grouppopup, bSelected, text, dayIndexAsString,
                    TourenplanerApp.this::onChangeDay);
            mch.insertMenuItem(exportDayGPXMenu, text, dayIndexAsString, TourenplanerApp.this::onDayExportGPX);
            mch.insertMenuItem(exportDayTCXMenu, text, dayIndexAsString, TourenplanerApp.this::onDayExportTCX);
            mch.insertMenuItem(exportDayPDFMenu, text, dayIndexAsString, TourenplanerApp.this::onDaySaveAsPDF);
            mch.insertMenuItem(exportDayProfilePDFMenu, text, dayIndexAsString, TourenplanerApp.this::onDaySaveProfileAsPDF);
            if (exportDayAllMenu != null) {
                mch.insertMenuItem(exportDayAllMenu, text, dayIndexAsString, TourenplanerApp.this::onDaySaveAsAll);
            }
            mch.insertMenuItem(exportDayMapPDFMenu, text, dayIndexAsString, TourenplanerApp.this::onDaySaveMapAsPDF);
            mch.insertMenuItem(exportDayMapRoadbookPDFMenu, text, dayIndexAsString, TourenplanerApp.this::onDaySaveMapAsRoadbookPDF);
            mch.insertMenuItem(exportDayMapPNGMenu, text, dayIndexAsString, TourenplanerApp.this::onDaySaveMapAsPNG);

            JMenu submenu = new JMenu(text);
            mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_COLOR", dayIndexAsString,
                    TourenplanerApp.this::onViewEditStageStyleColor);
            submenu.add(buildLinewidthMenu(mch, TourenplanerApp.this::onViewEditStageStyleLinewidth, String.valueOf(i)));

            viewStageStyleMenu.add(submenu);
        }
    }


    private JMenu buildPrintSettingsMenu(MenuCreationHelper mch) {
        JMenu submenuPrintSettings = new JMenu(TPStrings.get("LABEL_MAP_PRINT_SETTINGS"));

        JMenu submenu = new JMenu(TPStrings.get("MENU_OPTION_PRINT_PAGEFORMAT"));
        ButtonGroup group = new ButtonGroup();
        // The stored orientation code maps 0 to automatic, 1 to portrait and 2 to landscape. The
        // menu lists landscape before portrait, but each item's parameter still carries its own
        // code.
        int actPageOrientation = (int) UserSettings.getInstance().key_PRINTMAP_PAGEORIENTATION.getLong();
        mch.insertRadioButtonMenuItem(submenu, group, actPageOrientation == 0,
                "MENU_OPTION_PRINT_PAGEFORMAT_AUTO", "0",
                TourenplanerApp.this::onOptionPrintmapPageorientation);
        mch.insertRadioButtonMenuItem(submenu, group, actPageOrientation == 2,
                "MENU_OPTION_PRINT_PAGEFORMAT_LANDSCAPE", "2",
                TourenplanerApp.this::onOptionPrintmapPageorientation);
        mch.insertRadioButtonMenuItem(submenu, group, actPageOrientation == 1,
                "MENU_OPTION_PRINT_PAGEFORMAT_PORTRAIT", "1",
                TourenplanerApp.this::onOptionPrintmapPageorientation);
        submenuPrintSettings.add(submenu);

        submenu = new JMenu(TPStrings.get("MENU_OPTION_PRINT_TEXTSIZE"));
        group = new ButtonGroup();
        double actTextsize = UserSettings.getInstance().key_PRINTMAP_TEXTZOOM.getDouble();
        BoolWatcher matched = new BoolWatcher();
        // The float literals widen exactly to the stored doubles 1.0, 1.5 and 2.0, so exact
        // equality works for these values. A stored 1.25 matches none of them and gets the extra
        // entry below.
        mch.insertRadioButtonMenuItem(submenu, group, matched.watch(actTextsize == 1.0f),
                "MENU_OPTION_PRINT_TEXTSIZE_SMALL", "1",
                TourenplanerApp.this::onOptionPrintmapTextsize);
        mch.insertRadioButtonMenuItem(submenu, group, matched.watch(actTextsize == 1.5f),
                "MENU_OPTION_PRINT_TEXTSIZE_MEDIUM", "1.5",
                TourenplanerApp.this::onOptionPrintmapTextsize);
        mch.insertRadioButtonMenuItem(submenu, group, matched.watch(actTextsize == 2.0f),
                "MENU_OPTION_PRINT_TEXTSIZE_LARGE", "2",
                TourenplanerApp.this::onOptionPrintmapTextsize);
        // If no preset matches, the raw setting is shown as an extra checked item. Without it the
        // group would show nothing selected, and choosing a preset would lose the custom value.
        if (!matched.anyTrue()) {
            // not a known setting -> add it nonetheless
            mch.insertRadioButtonMenuItem(submenu, group, true,
                    "user.settings: " + UserSettings.getInstance().key_PRINTMAP_TEXTZOOM.fileRepresentation(),
                    String.valueOf(actTextsize), TourenplanerApp.this::onOptionPrintmapTextsize);
        }
        submenuPrintSettings.add(submenu);

        submenu = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_TRANSPARENCY"));
        group = new ButtonGroup();
        double actTransparency = UserSettings.getInstance().key_PRINTMAP_TRANSPARENCY.getDouble();
        matched = new BoolWatcher();
        // 0.75, 0.5 and 0.25 are exact in binary, so comparing the float literals against the
        // stored double is exact.
        mch.insertRadioButtonMenuItem(submenu, group, matched.watch(actTransparency == 1.0f),
                "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_NO", "1",
                TourenplanerApp.this::onOptionPrintmapTransparency);
        mch.insertRadioButtonMenuItem(submenu, group, matched.watch(actTransparency == 0.75f),
                "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_LIGHT", "0.75",
                TourenplanerApp.this::onOptionPrintmapTransparency);
        mch.insertRadioButtonMenuItem(submenu, group, matched.watch(actTransparency == 0.5f),
                "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_MEDIUM", "0.5",
                TourenplanerApp.this::onOptionPrintmapTransparency);
        mch.insertRadioButtonMenuItem(submenu, group, matched.watch(actTransparency == 0.25f),
                "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_VERY", "0.25",
                TourenplanerApp.this::onOptionPrintmapTransparency);
        if (!matched.anyTrue()) {
            // not a known setting -> add it nonetheless
            mch.insertRadioButtonMenuItem(submenu, group, true,
                    "user.settings: " + UserSettings.getInstance().key_PRINTMAP_TRANSPARENCY.fileRepresentation(),
                    String.valueOf(actTransparency), TourenplanerApp.this::onOptionPrintmapTransparency);
        }
        submenuPrintSettings.add(submenu);

        mch.insertCheckBoxMenuItem(submenuPrintSettings, UserSettings.getInstance().key_PRINTMAP_GREYSCALE.getBoolean(),
                "MENU_OPTION_PRINT_MAP_BLACKWHITE", TourenplanerApp.this::onOptionPrintmapGreyscale);

        return submenuPrintSettings;
    }


    public static void startBrowser(String url) {
        Matcher m = Pattern.compile("^https?://").matcher(url);
        if (!m.find()) {
            url = "http://" + url;
        }

        String sBrowser = UserSettings.getInstance().key_PATH_BROWSER.get();

        // A browser path from the user settings wins over the one given with -browser: on the
        // command line.
        if (OtherUtils.isEmpty(sBrowser)) {
            sBrowser = programFiles.get("browser");
        }

        try {
            if (OS.isWindows() || OS.isWindowsXP() || OS.isWindows2003()) {
                // cmd.exe treats a bare & as a command separator, so it is escaped as ^&.
                // Otherwise a query string like a=1&b=2 would be cut at the first parameter.
                url = url.replaceAll("&", "^&");
                if (UserSettings.getInstance().key_PATH_USESTANDARDBROWSER.getBoolean()
                        || OtherUtils.isEmpty(sBrowser)) {
                            LOG.debug("start Browser unter Windows: 'cmd.exe /c {}'", url);
                            // "start" opens the URL with the system's default handler. The
                            // standard browser is used when asked for, or when no browser path is
                            // known.
                            Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", "start", url } );
                } else {
                    startProgram("Windows", "Browser", sBrowser, url);
                }
            } else {
                if (OS.isLinux()) {
                    startProgram("Linux", "Browser", sBrowser, url);
                } else {
                    if (OS.isMacOSX()) {
                        // On macOS "open" always delegates to the default application, and the
                        // configured path is ignored.
                        startProgram("MacOS", "Browser", "open", url);
                    } else {
                        LOG.debug("start Browser Betriebssystem nicht erkannt!");
                    }
                }
            }
        } catch (Exception e) {
            // Launch failures are only printed. The caller gets no signal that nothing started.
            e.printStackTrace();
        }
    }


    public static void startGoogleEarth(String sKML) {
        startProgram("GoogleEarth", sKML, UserSettings.getInstance().key_PATH_GOOGLEEARTH);
    }


    public static void startPdfViewer(String filename) {
        startProgram("PdfViewer", filename, UserSettings.getInstance().key_PATH_PDFVIEWER);
    }


    /**
     * On Windows, explorer.exe opens the file with its associated program, and the key's path is
     * used only on Linux. There the fallback is programFiles under the lower-cased program name,
     * such as "pdfviewer" or "googleearth".
     */
    public static void startProgram(String program, String filename, UserSettings.StringKey key) {
        try {
            if (OS.isWindows() || OS.isWindowsXP() || OS.isWindows2003()) {
                startProgram("Windows", program, "explorer.exe", filename);

            } else {
                if (OS.isLinux()) {
                    final String programFile = key.get();
                    startProgram("Linux", program, OtherUtils.isEmpty(programFile)
                            ? programFiles.get(program.toLowerCase()) : programFile, filename);

                } else {
                    if (OS.isMacOSX()) {
                        startProgram("MacOS", program, "open", filename);
                    } else {
                        LOG.debug("startPdfViewer Betriebssystem nicht erkannt!");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static void startProgram(String os, String program, String programFile, String filename) throws IOException {
        LOG.debug("start {} unter {}: '{} {}'", program, os, programFile, filename);
        // Program and file are passed as separate array elements, so a file name with spaces stays
        // one argument. The call returns without waiting for the process.
        Runtime.getRuntime().exec(new String[] { programFile, filename } );
    }


    /**
     * Copies titles and descriptions from the model into each tab's text fields. refreshTourInfo
     * does the reverse.
     */
    void setTourInfo() {
        for (int i = 0; i < tabbedPane.getComponentCount(); i++) {
            Component component = tabbedPane.getComponentAt(i);
            if (component instanceof DayPanelV2) {
                DayPanelV2 daypanel = (DayPanelV2) component;
                Day day = daypanel.getDay();
                daypanel.getInfoTab().setTxtName(day.getTitle());
                daypanel.getInfoTab().setTxtDescription(day.getDescription());
            } else if (component instanceof TourPanel) {
                TourPanel tourpanel = (TourPanel) component;
                tourpanel.txtName.setText(currentTour.getTitle());
                tourpanel.txtBeschreibung.setText(currentTour.getDescription());
            }
        }
    }


    /**
     * Writes edited tab text back into the Day and Tour objects. Call it before saving, or unsaved
     * field edits are lost.
     */
    private void refreshTourInfo() {
        for (int i = 0; i < tabbedPane.getComponentCount(); i++) {
            Component component = tabbedPane.getComponentAt(i);
            if (component instanceof DayPanelV2) {
                DayPanelV2 daypanel = (DayPanelV2) component;
                Day day = daypanel.getDay();
                day.setTitle(
                        daypanel.getInfoTab().getTxtName());
                day.setDescription(
                        daypanel.getInfoTab().getTxtDescription());
            } else if (component instanceof TourPanel) {
                TourPanel tourpanel = (TourPanel) component;
                currentTour.setTitle(tourpanel.txtName.getText());
                currentTour.setDescription(tourpanel.txtBeschreibung.getText());
            }
        }
    }


    public TourPanel getTourPanel() {
        for (int i = 0; i < tabbedPane.getComponentCount(); i++) {
            Component component = tabbedPane.getComponentAt(i);
            if (component instanceof TourPanel) {
                return (TourPanel) component;
            }
        }
        return null;
    }


    /**
     * idx counts only DayPanelV2 tabs and skips other tabs such as the tour panel. Returns null
     * when idx is past the last day panel.
     */
    public DayPanelV2 getDayPanel(int idx) {
        int iCount = 0;
        for (int i = 0; i < tabbedPane.getComponentCount(); i++) {
            Component component = tabbedPane.getComponentAt(i);
            if (component instanceof DayPanelV2) {
                if (idx == iCount) {
                    return (DayPanelV2) component;
                } else {
                    iCount++;
                }
            }
        }
        return null;
    }


    public File getTempFile(String name, String ext) throws IOException {
        File tempfile = File.createTempFile(name, ext);
        // Each created path is recorded in tempFiles, so the files can be tracked later.
        tempFiles.add(tempfile.getAbsolutePath());
        return tempfile;
    }


    /**
     * Finds the temp directory by creating a throwaway file and keeping its parent path; the file
     * is then deleted. Returns null if creation fails or the path has no separator.
     */
    private static String getTempDir() {
        try {
            File tempfile = File.createTempFile("" + System.currentTimeMillis(), ".tmp");
            String path = tempfile.getAbsolutePath();
            int idx = path.lastIndexOf(File.separatorChar);
            if (idx > -1) {
                path = path.substring(0, idx);
            } else {
                path = null;
            }
            tempfile.delete();
            return path;
        } catch (Exception e) {
            return null;
        }
    }


    protected void evaluateArgs(String[] args) {
        for (int i = 0; i < args.length; i++) {
            LOG.info(args[i]);
            // The data source value is lower-cased. -appdir, -mapdef and the program paths keep
            // their original case, so file paths on case-sensitive systems stay valid.
            if (args[i].toLowerCase().startsWith("-datasource:")) {
                useDataSource = args[i].toLowerCase().substring("-datasource:".length());
            } else if (args[i].toLowerCase().startsWith("-admin")) {
                isAdminMode = true;
            } else if (args[i].toLowerCase().startsWith("-guide")) {
                isGuideMode = true;
            } else if (args[i].toLowerCase().startsWith("-gps")) {
                isGPSMode = true;
            } else if (args[i].toLowerCase().startsWith("-onlinemode")) {
                tilesBackground = true;
            } else if (args[i].toLowerCase().startsWith("-sqz")) {
                SHOW_SQZ = true;
            } else if (args[i].toLowerCase().startsWith("-feedback")) {
                isFeedback = true;
            } else if (args[i].toLowerCase().startsWith("-classic")) {
                classicview = true;
            } else if (args[i].toLowerCase().startsWith("-appdir:")) {
                applicationDir = args[i].substring("-appdir:".length());
            } else if (args[i].toLowerCase().startsWith("-mapdef:")) {
                mapdefinitionfile = args[i].substring("-mapdef:".length());
            } else if (args[i].toLowerCase().startsWith("-browser:")) {
                programFiles.put("browser", args[i].substring("-browser:".length()));
            } else if (args[i].toLowerCase().startsWith("-startaction:")) {
                startaction = args[i].substring("-startaction:".length());
            } else if (args[i].toLowerCase().startsWith("-googleearth:")) {
                programFiles.put("googleearth", args[i].substring("-googleearth:".length()));
            } else if (args[i].toLowerCase().startsWith("-forcelang:")) {
                String forceLanguage = args[i].substring("-forcelang:".length());
                TPStrings.forceLanguage(forceLanguage);
            } else if (args[i].toLowerCase().startsWith("-system.out:")) {
                String out = args[i].substring("-system.out:".length());
                try {
                    FileOutputStream fos = new FileOutputStream(out);
                    PrintStream ps = new PrintStream(fos);
                    System.setOut(ps);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                // Only the last argument is taken as the file to open, and only if it ends in
                // .qdtp or .qdtplink. Unrecognised arguments elsewhere are ignored.
                if (i == args.length - 1) {
                    if (args[i].toLowerCase().endsWith(".qdtp") || args[i].toLowerCase().endsWith(".qdtplink")) {
                        startFilename = args[i];
                    }
                }
            }
        }
        // -appdir: is required. Without it applicationDir is null and this throws. A trailing
        // separator is added, so later code can append file names directly.
        if (!applicationDir.endsWith("" + File.separatorChar)) {
            applicationDir = applicationDir + File.separatorChar;
        }
        // Admin mode forces GPS and feedback on, whatever other options were given.
        if (isAdminMode) {
            isGPSMode = true;
            isFeedback = true;
        }
        RuntimeConfig config = RuntimeConfig.getInstance();
        config.applicationDir = applicationDir;
    }


    public Undo getUndo() {
        // With no tour or no current day, edits go to the non-recording undo, so callers never get
        // null.
        if (currentTour == null) {
            return Undo.nonrecording;
        }
        Day currentday = currentTour.getCurrentday();
        if (currentday == null) {
            return Undo.nonrecording;
        }
        return currentday.undo;
    }


    public void showPopUpMenu(MouseEvent event) {
        popupMenu.show(event.getComponent(), event.getX(), event.getY());
    }


    public static Color fetchColor(Color oldcolor, String title) {
        // Relies on the static app and its mappanel already being set. A cancelled dialog returns
        // null, and the old colour is kept.
        Color newcolor = JColorChooser.showDialog(app.mappanel, title, oldcolor);
        return (newcolor != null) ? newcolor : oldcolor;
    }


	/**
	 * Zeigt einen Dialog an, mit dem ein Ausgabeverzeichnis ausgesucht werden kann.
	 */
	public static File getOutputDirectory(String title, String sStartdir) {
		// Wenn es das mappanel gibt, mit dieser als parent:
		Component parent = TourenplanerApp.getApplicationInstance().getMappanel();
		File startdir = null;
		if (sStartdir == null) {
			sStartdir = TourenplanerApp.getTempDir();
		}
		if (sStartdir != null) {
			startdir = new File(sStartdir);
		}
		boolean bHabeFile = false;
		File selectedFile;
		// Repeats the dialog until a usable directory exists; cancelling returns null. A new name
		// is created with mkdir after confirmation, which only creates one level.
		do {
			JFileChooser fc = new JFileChooser();
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			// startdir stays null if neither a start directory nor a temp directory is available;
			// this call expects a value.
			if (startdir.exists()) {
				fc.setCurrentDirectory(startdir);
			}
			fc.setFileFilter(OtherUtils.getFileFilter((String) null, "Alle Dateien (*.*)", true));
			if (title != null) {
				fc.setDialogTitle(title);
			}
			// Any result other than APPROVE_OPTION (cancel, error) ends the method with null.
			int state = fc.showOpenDialog(parent);
			if (state != JFileChooser.APPROVE_OPTION) {
				return null;
			}
			selectedFile = fc.getSelectedFile();
			selectedFile.getAbsolutePath();
			if (!selectedFile.exists()) {
				// einen Verzeichnisnamen angegeben, den es noch nicht gibt
				int rc = JOptionPane.showOptionDialog(parent, TPStrings.get("QUESTION_MAKEDIR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, TourenplanerApp.getImageIcon("help2_48.png"), null, null);
				if (rc == JOptionPane.YES_OPTION) {
					if (!selectedFile.mkdir()) {
						JOptionPane.showMessageDialog(parent, TPStrings.get("ERROR_MAKEDIR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
								JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
					} else {
						bHabeFile = true;
					}
				}
			} else if (!selectedFile.isDirectory()) {
				// es gibt zwar eine Datei mit dem Namen, aber es handelt sich nicht um ein Verzeichnis
				JOptionPane.showMessageDialog(parent, TPStrings.get("ERROR_PATH_IS_NO_DIR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
			} else {
				// wir haben ein verzeichnis, alles gut
				bHabeFile = true;
			}
		} while (!bHabeFile);
		return selectedFile;
	}


	/**
	 * Zeigt einen Dialog an, mit dem eine Datei ausgesucht werden kann.
	 */
	public static File selectFile(String title, String sStartdir) {
		// Wenn es das mappanel gibt, mit dieser als parent:
		Component parent = TourenplanerApp.getApplicationInstance().getMappanel();
		boolean bHabeFile = false;
		File startdir = null;
		if (sStartdir == null) {
			sStartdir = TourenplanerApp.getTempDir();
		}
		if (sStartdir != null) {
			startdir = new File(sStartdir);
		}
		File selectedFile;
		// Loops until an existing regular file has been chosen; nonexistent names and directories
		// lead to a warning and a new dialog.
		do {
			JFileChooser fc = new JFileChooser();
			fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			if (startdir.exists()) {
				fc.setCurrentDirectory(startdir);
			}
			// Shows every file; the filter only sets the description of the list.
			fc.setFileFilter(new FileFilter() {
				@Override
				public boolean accept(File f) {
					return true;
				}

				@Override
				public String getDescription() {
					return "Alle Dateien (*.*)";
				}
			});
			if (title != null) {
				fc.setDialogTitle(title);
			}
			int state = fc.showOpenDialog(parent);
			if (state != JFileChooser.APPROVE_OPTION) {
				return null;
			}
			selectedFile = fc.getSelectedFile();
			selectedFile.getAbsolutePath();
			if (!selectedFile.exists()) {
				// einen Dateinamen angegeben, den es nicht gibt
				JOptionPane.showMessageDialog(parent, TPStrings.get("ERROR_FILENOTFOUND"), TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
			} else if (selectedFile.isDirectory()) {
				// es gibt ein directory
				JOptionPane.showMessageDialog(parent, TPStrings.get("ERROR_PATH_IS_DIR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
			} else {
				// wir haben ein normalen dateienamen, alles gut
				bHabeFile = true;
			}
		} while (!bHabeFile);
		return selectedFile;
	}


	public List<Landmark> findWaypointsInExtent(Extent extent) {
		List<Landmark> list = new ArrayList<Landmark>();
		TourenplanerEngine.getLoadedMaps().findLandmarksInExtent(extent, list, -1);
		return list;
	}


	public List<Path> findPathsInExtent(Extent extent) {
		List<Path> list = new ArrayList<Path>();
		TourenplanerEngine.getLoadedMaps().findPathsInExtent(extent, list);
		return list;
	}


	/**
	 * Finde für den Anfang & das Ende der übergebenen Path-Ojekte die Landmarks
	 */
	public boolean setPathEndpoints(Path path, boolean bUpdate) {
		boolean rc = true;
		try {
			List<Position3D> points = path.getPoints();
			Landmark markstart = path.getStartPoint();
			Landmark markend = path.getEndPoint();
			// mindestens zwei Punkte nötig
			if (points.size() < 2) {
				// indiskutabel
				return false;
			}
			Position3D startpos = points.get(0);
			// Compares against the already assigned start landmark: if the first point lies on it
			// (closer than 1e-8), the second point is used for the lookup instead. The size check
			// repeats the guard above and always holds here.
			if (markstart != null && CoordinateUtils.getCoordDistance(startpos, markstart.getPosition()) < 0.00000001 && points.size() > 1) {
				// ok das doppelte steht drin, dann nehmen wir den nächsten
				startpos = points.get(1);
			}
			Position3D endpos = points.get(points.size() - 1);
			// Same as at the start: if the last point coincides with the assigned end landmark,
			// the second-to-last point is used for the lookup.
			if (markend != null && CoordinateUtils.getCoordDistance(endpos, markend.getPosition()) < 0.00000001 && points.size() > 1) {
				// ok das doppelte steht drin, dann nehmen wir den vorigen
				endpos = points.get(points.size() - 2);
			}
			// Reset so that the loop below starts without a preset; each map receives the best fit
			// found so far as a candidate and can only replace it with a better one.
			markstart = null;
			markend = null;
			List<RegionMap> maps = TourenplanerEngine.getLoadedMaps().getList();
			for (RegionMap map : maps) {
				markstart = map.guessBestLandmarkFit(startpos.getX(), startpos.getY(), markstart, -1, true, null);

				markend = map.guessBestLandmarkFit(endpos.getX(), endpos.getY(), markend, -1, true, null);
			}
			// A match only counts if it lies within 0.0001 of the chosen point. The end check here
			// only runs when a start was found; the check further below also covers the case
			// without a start.
			if (markstart != null && markend != null && CoordinateUtils.getCoordDistance(endpos, markend.getPosition()) > 0.0001) {
				// Endpunkt liegt zu weit weg, nicht verwenden
				markend = null;
			}
			if (markstart != null && CoordinateUtils.getCoordDistance(startpos, markstart.getPosition()) > 0.0001) {
				markstart = null;
			}
			if (markstart != null) {
				path.setStartPoint(markstart);
			}
			if (markend != null && CoordinateUtils.getCoordDistance(endpos, markend.getPosition()) > 0.0001) {
				markend = null;
			}
			if (markend != null) {
				path.setEndPoint(markend);
			}
			// Endpoints of the path are only updated when both landmarks were found; otherwise the
			// method returns false, even if one of the two was already set on the path.
			if (markstart != null && markend != null) {
				if (bUpdate) {
					// Endpunkte des Weges aktualisieren
					PathTool pathtool = new PathTool();
					pathtool.init(null);
					pathtool.updateEndpoints(path);
					pathtool.exit();
				}
			} else {
				rc = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			rc = false;
		}
		return rc;
	}

	/**
	 * Belegt die Tabelle OrtRegion neu auf
	 */
	private void fillTableOrtRegion() {
		try {
			long lStart = System.currentTimeMillis();
			Statement stmt = ((DBDataSource) datasource).con.createStatement();
			stmt.executeUpdate("DELETE * FROM OrtRegion");

			PreparedStatement pstmtInsert = ((DBDataSource) datasource).con
					.prepareStatement("INSERT INTO OrtRegion (OrtID, RegionID) VALUES (?,?)");

			// gehe über alle Orte
			ResultSet rset = stmt.executeQuery("SELECT OrtsID, Region from Orte");
			while (rset.next()) {
				int ortsID = rset.getInt(1);
				String region = rset.getString(2);
				if (region != null) {
					// A non-numeric token aborts only the rest of this place; entries already
					// inserted for it are kept, and processing continues with the next place.
					try {
						// StringTokenizer mit dem Trennzeichen ";"
						StringTokenizer tok = new StringTokenizer(region, ";");
						while (tok.hasMoreTokens()) {
							String r = tok.nextToken().trim();
							if (r.length() > 0) {
								int regionID = Integer.parseInt(r);
								pstmtInsert.setInt(1, ortsID);
								pstmtInsert.setInt(2, regionID);
								pstmtInsert.executeUpdate();
							}
						}
					} catch (Exception e) {
						LOG.error("Exception bei OrtsID {}", ortsID);
						e.printStackTrace();
					}
				}
			}
			rset.close();
			stmt.close();
			long lEnd = System.currentTimeMillis();
			// Integer division: runtimes under one second are logged as 0 s.
			LOG.debug("fillTableOrtRegion - elapsed: {} s", (lEnd - lStart) / 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Belegt die Tabelle WegRegion neu auf
	 */
	private void fillTableWegeRegion() {
		try {
			long lStart = System.currentTimeMillis();
			Statement stmt = ((DBDataSource) datasource).con.createStatement();
			stmt.executeUpdate("DELETE * FROM WegRegion");

			PreparedStatement pstmtInsert = ((DBDataSource) datasource).con
					.prepareStatement("INSERT INTO WegRegion (WegID, RegionID) VALUES (?,?)");

			// gehe über alle Wege
			ResultSet rset = stmt.executeQuery("SELECT ID, Region from Wege");
			while (rset.next()) {
				int wegID = rset.getInt(1);
				String region = rset.getString(2);
				if (region != null) {
					// As with places: an error only ends the current path, the table is still
					// filled further.
					try {
						// StringTokenizer mit dem Trennzeichen ";"
						StringTokenizer tok = new StringTokenizer(region, ";");
						while (tok.hasMoreTokens()) {
							String r = tok.nextToken().trim();
							if (r.length() > 0) {
								int regionID = Integer.parseInt(r);
								pstmtInsert.setInt(1, wegID);
								pstmtInsert.setInt(2, regionID);
								pstmtInsert.executeUpdate();
							}
						}
					} catch (Exception e) {
						LOG.error("Exception bei WegID {}", wegID);
						e.printStackTrace();
					}
				}
			}
			rset.close();
			stmt.close();
			long lEnd = System.currentTimeMillis();
			LOG.debug("fillTableWegeRegion - elapsed: {} s", (lEnd - lStart) / 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Returns the server response as a single string with line breaks removed; on any error
	 * whatever has been read so far, possibly an empty string.
	 */
	public String getUnconnectedPassInformation() {
		StringBuilder sbRes = new StringBuilder();

		try {
			URL url = new URL("http://www.tourserver.example/TPServer/AdminTools?action=listUnconnectedLandmarks");
			InputStream in = url.openStream();
			String sZeile;
			LineNumberReader inreader = new LineNumberReader(new InputStreamReader(in));
			while ((sZeile = inreader.readLine()) != null) {
				sbRes.append(sZeile);
			}
			in.close();
		} catch (Exception e) {
		}

		String res = sbRes.toString();
		return res;
	}


	public IMapPanelInterface getActiveMapPanel() {
		return getActiveMapPanel(true);
	}


	/**
	 * @param onlyIfActivated
	 *            wenn gesetzt, nur die Karte des aktiven Reiters liefern
	 * @return Aktives mapPanel
	 */
	public IMapPanelInterface getActiveMapPanel(boolean onlyIfActivated) {
		Component comp = tabbedPane.getSelectedComponent();
		if (comp instanceof MapPanel) {
			return mappanel;
		} else if (comp instanceof GMMapPanel) {
			return gmmappanel;
		} else if (comp instanceof DayPanelV2) {
			// Day tabs bring their own map, which is not one of the two fields.
			return ((DayPanelV2)comp).getMapPanel();
		} else {
			if (!onlyIfActivated) {
				// erster Reiter - Welche Karte?
				comp = tabbedPane.getComponentAt(0);
				if (comp instanceof MapPanel) {
					return mappanel;
				} else if (comp instanceof GMMapPanel) {
					return gmmappanel;
				}
			} else {
				return null;
			}
			
		}
		return null;
	}


	/**
	 * Computed only once and then cached. Order: user setting, for empty or "System" the system
	 * language, and finally "en" as a fallback.
	 */
	public String getSafeLanguage() {
		if (sLanguage != null) {
			return sLanguage;
		}
		sLanguage = UserSettings.getInstance().key_LANGUAGE.get();
		if (OtherUtils.isEmpty(sLanguage) || sLanguage.compareToIgnoreCase("System") == 0) {
			sLanguage = System.getProperty("user.language");
		}
		if (OtherUtils.isEmpty(sLanguage)) {
			sLanguage = "en";
		}
		return sLanguage;
	}


	public static Set<Long> getHighlightCols() {
		return highlightCols;
	}


	public static Set<Long> getMyClimbedCols() {
		return myClimbedCols;
	}


	/**
	 * Zeichnet die Karte des aktiven Panels neu.
	 */
	private void repaintActivePanel() {
		IMapPanelInterface panel = getActiveMapPanel();
		if (panel != null) {
			panel.repaintMap();
		}
	}


	private void updateViewRegionMenu() {
		MenuCreationHelper mch = new MenuCreationHelper(this, menuitems, functionMenus);
		updateViewRegionMenu(mch, viewRegionMenu);
	}


	/**
	 * Prüft, ob die aktuelle Tour ersetzt werden darf, und fragt gegebenenfalls nach.
	 * 
	 * @param param
	 *            bei "quiet" keine Rückfrage
	 * @param addTour
	 *            bei true keine Rückfrage
	 * @return false, wenn die Rückfrage verneint wurde
	 */
	private boolean checkEmptyTour(String param, boolean addTour) {
		// "quiet" takes precedence over everything else; no question is asked even when the tour
		// is not empty.
		if ("quiet".equals(param)) {
			return true;
		} else if (!currentTour.isEmpty() && !addTour) {
			int rc = JOptionPane.showOptionDialog(mappanel,
					TPStrings.get("MENU_TOUR_RESET_ASK").replace(". ", ".\n"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
					TourenplanerApp.getImageIcon("help2_48.png"), null, null);
			// Only an explicit "No" prevents it; closing the dialog counts as consent.
			return rc != JOptionPane.NO_OPTION;
		} else {
			return true;
		}
	}


	/**
	 * Extracts the first part of the form "1.2.3-tag" from the string; without a match, the input
	 * is returned unchanged.
	 */
	private static String getVersionString(String version){
		Pattern pattern = Pattern.compile("\\d+\\.\\d+\\.\\d+-[a-zA-Z0-9_]+");
		Matcher matcher = pattern.matcher(version);
		if (matcher.find()) {
			return version.substring(matcher.start(), matcher.end());
		} else {
			return version;
		}
	}


	/**
	 * Returns the first two numeric parts of java.version, missing parts stay 0. Example:
	 * "1.8.0_292" gives {1, 8}, "17" gives {17, 0}. A non-numeric part throws
	 * NumberFormatException.
	 */
	private int[] getJavaVersion(){
		String version = System.getProperty("java.version");
		String[] versions = version.split("\\.");
		int[] result = new int[2];
		for (int i=0;i<result.length;i++){
			if (i<versions.length){
				result[i] = Integer.parseInt(versions[i]);
			}
		}
		return result;
	}

}
