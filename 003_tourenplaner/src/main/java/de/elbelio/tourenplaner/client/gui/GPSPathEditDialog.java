/*
 * Runs a modal Swing dialog for cleaning up the GPS tracks held in the application's shared
 * ImportedData. The user picks a track from a list and sees its start and end landmarks, its gaps
 * to the neighbouring tracks, its point density, its height status and its profile. Menu items and
 * function keys then split, merge, reorder, thin, reverse or delete tracks. Actions that change
 * the list of tracks rebuild it with fillPathList and restore a selection, while actions that
 * change one track call setPathInfo directly. setPathInfo recomputes every label, status colour,
 * nearby waypoint, profile panel and the map zoom, and the status-panel click handlers read those
 * colours back to jump to the next flagged track. A static helper writes all tracks to an XML work
 * file.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.dialog.PathProfileEditDialog;
import de.elbelio.tourenplaner.common.geom.DouglasPeucker;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Profile;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.OsCompatibility;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import de.elbelio.tourenplaner.dataimport.ImportedPath;
import de.elbelio.tourenplaner.tools.KMLTool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.TitledBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Edit an imported GPS path
 *
 */
public class GPSPathEditDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = -1;
    private static final Logger LOG = LoggerFactory
            .getLogger(GPSPathEditDialog.class);

    /**
     * Root panel built by $$$setupUI$$$ and installed as the content pane; all keyboard shortcuts
     * are registered on it with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they fire whichever child
     * has focus.
     */
    private JPanel contentPane;

    /**
     * Rows are in the same order as data.getImportedPaths(), and every action uses the selected
     * row index directly as an index into that list; fillPathList must be rerun whenever the list
     * changes to keep the two aligned.
     */
    private JList<String> listPaths;
    /**
     * Rows line up one to one with the waypoints field because fillWaypointList builds both in the
     * same loop, so a selected row index picks the landmark in splitAtWaypoint and in the
     * double-click handler.
     */
    private JList<String> listWaypoints;
    private JLabel lblDistNext;
    private JLabel lblDistPrevious;
    private JLabel lblStartpunkt;
    private JLabel lblEndpunkt;

    private JLabel lblAnzahlPunkte;
    private JLabel lblAnzahlPunkteKm;
    private JComboBox<String> comboAutor;
    private JLabel lblAutor;
    private JLabel lblHoehenInfos;

    private JLabel lblListPaths;
    /**
     * The background doubles as state: the base colour, orange for a warning or red for an error,
     * as set at the end of setPathInfo and read back by onStatusPanelClicked; panelStatus2 always
     * gets the same colour.
     */
    private JPanel panelStatus;
    /**
     * Its background is the neutral colour that setPathInfo and setPathHeightInfo reset every
     * status panel to, and the reference colour that onStatusPanelClicked compares against.
     */
    private JPanel panelBase;
    private JPanel panelMenu;
    private JPanel panelStatusStartpoint;
    private JPanel panelStatusEndpoint;
    private JPanel panelStatusResolution;
    private JPanel panelStatusAbstandPrev;
    private JPanel panelStatusAbstandNext;
    /**
     * Red here means the track has height mode 1 (no heights); setPathInfo skips the step check in
     * that case by reading this colour.
     */
    private JPanel panelStatusHoehenInfos;

    private JPanel panelForExistingProfile;
    private JScrollPane scrollExistingProfilePane;
    private ProfilePanel existingProfilePanel;
    /**
     * Profile of the already existing path that joins the same start and end landmarks; it is
     * replaced only when setPathInfo finds such a path, otherwise the panel is given a null
     * profile.
     */
    private Profile existingProfile;

    private JPanel panelForProfile;
    private JLabel lblStatus;
    private JPanel panelStatus2;
    private JPanel panelStatusSteps;
    /**
     * Shows the position and size of a jump in the height profile; its panel turns red for a jump,
     * which onStepStatusPanelClicked uses as its stop condition.
     */
    private JLabel lblStatusSteps;

    private JScrollPane scrollListPath;

    private JCheckBox chkWegpunkteInDerNaehe;
    /**
     * Last checkbox state the change listener has reacted to; comparing it with the checkbox lets
     * the listener ignore change events that are not real toggles.
     */
    private boolean showWegpunkteInDerNaehe = false;

    private JScrollPane scrollProfilePane;
    private ProfilePanel profilePanel;
    /**
     * Rebuilt from scratch for the selected track on every setPathInfo call that has a path.
     */
    private Profile profile;
    /**
     * Owner frame handed to the profile edit dialog so that dialog is parented to the main window
     * rather than to this one.
     */
    private Frame dlgOwner;

    /**
     * Kept as fields so the keyboard shortcuts can flip their check marks to match the toggled
     * state.
     */
    JCheckBoxMenuItem menuSuppressCurrentPath;
    JCheckBoxMenuItem menuShowImportedPaths;
    JCheckBoxMenuItem menuShowFollowingImportedPaths;
    JCheckBoxMenuItem menuMarkExisting;
    JCheckBoxMenuItem menuMarkOnlyOneExisting;
    JCheckBoxMenuItem menuMarkAllExisting;

    /**
     * Font of the start label captured at construction time; it is applied to the end label when a
     * landmark is found.
     */
    private Font regularFont;

    /**
     * Author rows from the admin interface: index 0 is returned as the id, index 1 is the display
     * name, index 2 is shown after " - ", and "y" in index 3 adds the heights note; fillAuthorList
     * edits index 1 in place.
     */
    private List<String[]> autoren = new ArrayList<>();

    /**
     * Maps each menu item to its handler; actionPerformed runs only what it finds here, so an item
     * added without an entry does nothing when clicked.
     */
    private final HashMap<JMenuItem, UiClick.WithArg> menuitems = new HashMap<>();

    /**
     * The application's shared imported data, edited in place, so every change is seen by the map
     * panels that draw it.
     */
    private ImportedData data;

    /**
     * Nearby landmarks of the selected track, sorted by distance, as last filled by
     * fillWaypointList; splitAuto overwrites it with other tracks' lists while it runs.
     */
    List<Landmark> waypoints = new ArrayList<>();
    /**
     * Group separators and exactly two decimals with default-locale symbols; for example 1234.5
     * becomes "1,234.50" in an English locale.
     */
    final DecimalFormat fmtDistance = new DecimalFormat("###,##0.00");
    /**
     * Set by the constructor, so it refers to the most recently created dialog.
     */
    public static GPSPathEditDialog currentinstance = null;

    /**
     * Recorded when setPathInfo zooms to a track with existing-path marking switched off.
     */
    Path lastZoomedPath = null;

    /**
     * Create
     *
     * @param owner
     */
    public GPSPathEditDialog(final Frame owner) {
        super(owner);
        // Builds every component first; all following lines rely on fields such as
        // chkWegpunkteInDerNaehe and lblStartpunkt being non-null.
        $$$setupUI$$$();
        // The checkbox is set before its change listener is attached further down, so restoring
        // the saved state does not trigger a refresh.
        if (UserSettings.getInstance().key_GPSDIALOG_SHOWLANDMARKS.getBoolean()) {
            this.showWegpunkteInDerNaehe = true;
            chkWegpunkteInDerNaehe.setSelected(true);
        }
        // The stored x/y position is applied first and is replaced below when the saved bounds
        // string parses.
        setLocation((int) UserSettings.getInstance().key_GPSDIALOG_XPOS.getLong(), (int) UserSettings.getInstance()
                .key_GPSDIALOG_YPOS.getLong());
        this.dlgOwner = owner;
        this.regularFont = lblStartpunkt.getFont();
        currentinstance = this;
        setContentPane(contentPane);
        // Modal, so the caller blocks until the dialog is disposed.
        setModal(true);
        // Expected format is "x y width height", as written by saveCurrentPosition, for example
        // "120 80 900 700"; a missing token or a non-number throws and is ignored, which keeps the
        // position set above.
        String s = UserSettings.getInstance().key_POSITION_GPSDIALOG.get();
        if (OtherUtils.isValid(s)) {
            try {
                StringTokenizer tok = new StringTokenizer(s, " ");
                int x = Integer.parseInt(tok.nextToken());
                int y = Integer.parseInt(tok.nextToken());
                int width = Integer.parseInt(tok.nextToken());
                int height = Integer.parseInt(tok.nextToken());
                setBounds(x, y, width, height);
            } catch (Exception ex) {
            }
        }
        // Works on the shared data object rather than a copy; duplicate points are removed once,
        // before the first list fill reads the tracks.
        data = TourenplanerApp.getApplicationInstance().importeddata;
        data.eliminateDuplicatePoints();

        // Builds the menu bar into panelMenu and registers every item in menuitems.
        buildMenu();
        // Panel for the selected track's profile; its Profile object is replaced each time
        // setPathInfo runs.
        profile = new Profile();

        profilePanel = new ProfilePanel();
        profilePanel.setProfile(profile);

        profilePanel.forceStartAtZero();
        profilePanel.forceShowNoNames();
        scrollProfilePane = new JScrollPane(profilePanel,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        panelForProfile.setLayout(new BorderLayout());
        panelForProfile.add(scrollProfilePane, BorderLayout.CENTER);

        // Second panel for the profile of an existing path that joins the same landmarks, shown
        // under the imported one for comparison.
        existingProfile = new Profile();
        existingProfilePanel = new ProfilePanel();
        existingProfilePanel.setProfile(existingProfile);

        existingProfilePanel.forceStartAtZero();
        existingProfilePanel.forceShowNoNames();
        scrollExistingProfilePane = new JScrollPane(existingProfilePanel,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        panelForExistingProfile.setLayout(new BorderLayout());
        panelForExistingProfile.add(scrollExistingProfilePane,
                BorderLayout.CENTER);

        // A single click on the status box steps forward to the next track with a warning or
        // error.
        panelStatus2.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                if (e.getClickCount() == 1) {
                    onStatusPanelClicked();
                }
            }
        });
        // A single click on the step box steps forward to the next track whose height profile has
        // a jump.
        panelStatusSteps.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                if (e.getClickCount() == 1) {
                    onStepStatusPanelClicked();
                }
            }
        });
        // A single click on the profile opens the profile editor for the selected track.
        profilePanel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(final MouseEvent e) {
                if (e.getClickCount() == 1) {
                    onProfilePanelClicked();
                }
            }
        });

        // Must come after both profile panels exist, because filling the list selects the first
        // track and setPathInfo draws into those panels.
        fillPathList();
        // The author combo and its label are shown only in admin mode, and only then is the combo
        // filled.
        if (!TourenplanerApp.getApplicationInstance().isAdminMode) {
            lblAutor.setVisible(false);
            comboAutor.setVisible(false);
        } else {
            fillAuthorList();
        }
        // A double click on a nearby landmark zooms the map to it.
        listWaypoints.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(final MouseEvent e) {
                if (e.getClickCount() == 2) {
                    onListWaypointsDoubleClicked();
                }
            }
        });
        // Intermediate events during a mouse drag are skipped so the full refresh, including the
        // map zoom, runs once per final selection.
        listPaths.addListSelectionListener(e -> {
            if (e.getValueIsAdjusting()) {
                return;
            }
            setPathInfo(true);
        });
        // A ChangeListener fires on every model change of the checkbox, including rollover and
        // press, so the stored flag filters out everything but a real toggle; setPathInfo reads
        // the checkbox itself, so updating the flag after the call is enough.
        chkWegpunkteInDerNaehe.addChangeListener(e -> {
            if (showWegpunkteInDerNaehe != chkWegpunkteInDerNaehe.isSelected()) {
                setPathInfo(true);
                showWegpunkteInDerNaehe = chkWegpunkteInDerNaehe.isSelected();
            }
        });

        // Closing the window goes through onCancel and dispose, which save the window bounds and
        // the checkbox state.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                onCancel();
            }
        });

        contentPane.registerKeyboardAction(e -> onCancel(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // The shortcut flips the check item by hand before calling the handler, because the
        // handler toggles only the data flag and would otherwise leave the menu check mark out of
        // step.
        contentPane.registerKeyboardAction(e -> {
            menuSuppressCurrentPath.setState(!menuSuppressCurrentPath.getState());
            suppressSelectedPath(null, null, null);
        }, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Ctrl (or the platform's meta key) plus F2 toggles the display of imported data, while
        // plain F2 below deletes the selected track.
        contentPane.registerKeyboardAction(e -> {
            menuShowImportedPaths.setState(!menuShowImportedPaths.getState());
            showImportedPaths(null, null, null);
        }, KeyStroke.getKeyStroke(KeyEvent.VK_F2, OsCompatibility.IE_CTRLMETA_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Ctrl or meta plus F3 hides or shows the tracks from the current one onward, while plain
        // F3 below splits at the selected list landmark.
        contentPane.registerKeyboardAction(e -> {
            menuShowFollowingImportedPaths.setState(!menuShowFollowingImportedPaths.getState());
            showFollowingImportedPaths(null, null, null);
        }, KeyStroke.getKeyStroke(KeyEvent.VK_F3, OsCompatibility.IE_CTRLMETA_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // These bindings call the action methods directly with null arguments, so they skip the
        // hourglass cursor and the exception catch that actionPerformed adds for menu clicks.
        contentPane.registerKeyboardAction(e -> onDeletePath(null, null, null), KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        contentPane.registerKeyboardAction(e -> splitAtWaypoint(null, null, null),
                KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        contentPane.registerKeyboardAction(e -> splitAtWaypointMap(null, null, null),
                KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        contentPane.registerKeyboardAction(e -> {
                },
                KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        contentPane.registerKeyboardAction(e -> mergeWithPrevious(null, null, null),
                KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        contentPane.registerKeyboardAction(e -> mergeWithNext(null, null, null),
                KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Shift with F6 or F7 moves the track in the list, while plain F6 or F7 merges it with its
        // neighbour.
        contentPane.registerKeyboardAction(e -> switchWithPrevious(null, null, null),
                KeyStroke.getKeyStroke(KeyEvent.VK_F6, KeyEvent.SHIFT_MASK),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        contentPane.registerKeyboardAction(e -> switchWithNext(null, null, null),
                KeyStroke.getKeyStroke(KeyEvent.VK_F7, KeyEvent.SHIFT_MASK),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        contentPane.registerKeyboardAction(e -> setZeroHeight(null, null, null), KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        contentPane.registerKeyboardAction(e -> setZeroHeightCurrent(null, null, null), KeyStroke.getKeyStroke(KeyEvent.VK_F8, KeyEvent.SHIFT_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        contentPane.registerKeyboardAction(e -> saveCurrentWorkImp(null, null, null), KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // The map-related shortcuts use Ctrl or meta plus Alt so they do not clash with the plain
        // and Shift bindings on the same keys.
        contentPane.registerKeyboardAction(e -> TourenplanerApp.getApplicationInstance().onSuppressMapBackground(null, null, null),
                KeyStroke.getKeyStroke(KeyEvent.VK_F9, OsCompatibility.IE_CTRLMETA_MASK | KeyEvent.ALT_MASK),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        contentPane.registerKeyboardAction(e -> TourenplanerApp.getApplicationInstance().onSwitchMapView(null, null, null),
                KeyStroke.getKeyStroke(KeyEvent.VK_F10, OsCompatibility.IE_CTRLMETA_MASK | KeyEvent.ALT_MASK),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Bound whether or not admin mode is on, unlike the matching menu items, which
        // buildMenuMisc adds only in admin mode.
        contentPane.registerKeyboardAction(e -> adminPfadLoeschen(null, null, null),
                KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        contentPane.registerKeyboardAction(e -> TourenplanerApp.getApplicationInstance().onPrevMapTileProvider(null, null, null),
                KeyStroke.getKeyStroke(KeyEvent.VK_F11, OsCompatibility.IE_CTRLMETA_MASK | KeyEvent.ALT_MASK),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        contentPane.registerKeyboardAction(e -> adminPfadTeilen(null, null, null),
                KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        contentPane.registerKeyboardAction(e -> TourenplanerApp.getApplicationInstance().onNextMapTileProvider(null, null, null),
                KeyStroke.getKeyStroke(KeyEvent.VK_F12, OsCompatibility.IE_CTRLMETA_MASK | KeyEvent.ALT_MASK),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        contentPane.registerKeyboardAction(e -> JOptionPane.showMessageDialog(getContentPane(),
                        "Konrad! Finger weg von der Esc-Taste!"),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Build menu
     *
     */
    private void buildMenu() {
        // Menus appear left to right in this order.
        JMenuBar menubar = new JMenuBar();
        menubar.add(buildMenuSplitt());
        menubar.add(buildMenuConnect());
        menubar.add(buildMenuOrder());
        menubar.add(buildMenuProfile());
        menubar.add(buildMenuResolution());
        menubar.add(buildMenuView());
        menubar.add(buildMenuMisc());
        // The menu bar is placed inside panelMenu, which $$$setupUI$$$ puts in row 1 of the
        // content grid, rather than being installed as the dialog's own menu bar.
        panelMenu.setLayout(new BorderLayout());
        panelMenu.add(menubar, BorderLayout.CENTER);
    }

    /**
     * Build menu "Sonstiges"
     *
     */
    private JMenu buildMenuMisc() {
        // Each item follows the same pattern: this dialog as listener, added to the menu and
        // registered in menuitems with a null argument.
        JMenu menu = new JMenu("Sonstiges");
        JMenuItem menuPfadLoeschen = new JMenuItem("Pfad löschen (F2)");
        menuPfadLoeschen.addActionListener(this);
        menu.add(menuPfadLoeschen);
        menuitems.put(menuPfadLoeschen, new UiClick.WithArg(this::onDeletePath, null));
        JMenuItem menuPfadReverse = new JMenuItem("Pfad umkehren");
        menuPfadReverse.addActionListener(this);
        menu.add(menuPfadReverse);
        menuitems.put(menuPfadReverse, new UiClick.WithArg(this::onReversePath, null));
        JMenuItem menuSaveImp = new JMenuItem("Zwischenstand speichern (F9)");
        menuSaveImp.addActionListener(this);
        menu.add(menuSaveImp);
        menuitems.put(menuSaveImp, new UiClick.WithArg(this::saveCurrentWorkImp, null));

        // The two actions on existing paths are offered in the menu only in admin mode.
        if (TourenplanerApp.getApplicationInstance().isAdminMode) {
            JMenuItem menuAdminF11 = new JMenuItem("Existierenden Pfad löschen (F11)");
            menuAdminF11.addActionListener(this);
            menu.add(menuAdminF11);
            menuitems.put(menuAdminF11, new UiClick.WithArg(this::adminPfadLoeschen, null));
            JMenuItem menuAdminF12 = new JMenuItem("Existierenden Pfad teilen (F12)");
            menuAdminF12.addActionListener(this);
            menu.add(menuAdminF12);
            menuitems.put(menuAdminF12, new UiClick.WithArg(this::adminPfadTeilen, null));
        }

        return menu;
    }

    /**
     * Build menu "Ansicht"
     *
     */
    private JMenu buildMenuView() {
        JMenu menuAnsicht = new JMenu("Ansicht");
        // Starts unchecked; the data flag is toggled relative to its current value, so the check
        // mark shows the state correctly only while both start in step.
        menuSuppressCurrentPath = new JCheckBoxMenuItem(
                "Ausgewählten Pfad unterdrücken (F1)", false);
        menuSuppressCurrentPath.addActionListener(this);
        menuAnsicht.add(menuSuppressCurrentPath);
        menuitems.put(menuSuppressCurrentPath, new UiClick.WithArg(this::suppressSelectedPath, null));
        // Starts checked, matching imported data that is shown at first.
        menuShowImportedPaths = new JCheckBoxMenuItem("Importdaten anzeigen (Strg+F2)", true);
        menuShowImportedPaths.addActionListener(this);
        menuAnsicht.add(menuShowImportedPaths);
        menuitems.put(menuShowImportedPaths, new UiClick.WithArg(this::showImportedPaths, null));
        menuShowFollowingImportedPaths = new JCheckBoxMenuItem(
                "Alle Teilstücke ab aktuellem unterdrücken (Strg+F3)", false);
        menuShowFollowingImportedPaths.addActionListener(this);
        menuAnsicht.add(menuShowFollowingImportedPaths);
        menuitems.put(menuShowFollowingImportedPaths,
                new UiClick.WithArg(this::showFollowingImportedPaths, null));

        // Initial check state comes from the string setting and counts as on only for exactly "1";
        // the show-all item below uses a boolean setting instead.
        menuMarkExisting = new JCheckBoxMenuItem("Existierende Pfade in Karte markieren",
                "1".equals(UserSettings.getInstance().key_GPSEDIT_MARKEXISTING.get()));
        menuMarkExisting.addActionListener(this);
        menuAnsicht.add(menuMarkExisting);
        menuitems.put(menuMarkExisting, new UiClick.WithArg(this::onShowInKarteMarkieren, null));
        menuMarkOnlyOneExisting = new JCheckBoxMenuItem("Nur 1 Pfade in Karte markieren",
                "1".equals(UserSettings.getInstance().key_GPSEDIT_MARKONLYONEEXISTING.get()));
        menuMarkOnlyOneExisting.addActionListener(this);
        menuAnsicht.add(menuMarkOnlyOneExisting);
        menuitems.put(menuMarkOnlyOneExisting, new UiClick.WithArg(this::onShowOnlyOneInKarteMarkieren, null));

        menuMarkAllExisting = new JCheckBoxMenuItem("Alle existierende Pfade anzeigen",
                UserSettings.getInstance().key_GPSEDIT_SHOWALLEXISTING.getBoolean());
        menuMarkAllExisting.addActionListener(this);
        menuAnsicht.add(menuMarkAllExisting);
        menuitems.put(menuMarkAllExisting, new UiClick.WithArg(this::onShowAlleInKarteMarkieren, null));

        return menuAnsicht;
    }

    /**
     * Build menu "Auflösung"
     *
     */
    private JMenu buildMenuResolution() {
        JMenu menuResolution = new JMenu("Auflösung");
        // Thins all tracks to at most 50 points per estimated kilometre through
        // reducePointsInPathAll.
        JMenuItem menuReducePointsInPathTo50ptAll = new JMenuItem(
                "Auflösung auf 50 pt/km verringern (alle)");
        menuReducePointsInPathTo50ptAll.addActionListener(this);
        menuResolution.add(menuReducePointsInPathTo50ptAll);
        menuitems.put(menuReducePointsInPathTo50ptAll, new UiClick.WithArg(this::reducePointsInPathTo50ptAll, null));

        // Runs the reduction on the selected track only, with factor 1.05.
        JMenuItem menuReducePointsInPath = new JMenuItem("Auflösung um 5% verringern");
        menuReducePointsInPath.addActionListener(this);
        menuResolution.add(menuReducePointsInPath);
        menuitems.put(menuReducePointsInPath, new UiClick.WithArg(this::reducePointsInPath, null));

        return menuResolution;
    }

    /**
     * Build menu "Höhen"
     *
     */
    private JMenu buildMenuProfile() {
        // Height-related actions: the profile editor, clearing heights for all tracks or for one,
        // and exporting the highest point.
        JMenu menuHeight = new JMenu("Höhen");
        JMenuItem menuShowProfile = new JMenuItem("Profil editieren");
        menuShowProfile.addActionListener(this);
        menuHeight.add(menuShowProfile);
        menuitems.put(menuShowProfile, new UiClick.WithArg(this::onShowProfile, null));

        JMenuItem menuSetZeroHeight = new JMenuItem("Höhen löschen (F8)");
        menuSetZeroHeight.addActionListener(this);
        menuHeight.add(menuSetZeroHeight);
        menuitems.put(menuSetZeroHeight, new UiClick.WithArg(this::setZeroHeight, null));

        JMenuItem menuSetZeroHeightCurrent = new JMenuItem(
                "Aktueller Track - Höhen löschen (Shift+F8)");
        menuSetZeroHeightCurrent.addActionListener(this);
        menuHeight.add(menuSetZeroHeightCurrent);
        menuitems.put(menuSetZeroHeightCurrent, new UiClick.WithArg(this::setZeroHeightCurrent, null));

        JMenuItem menuFindHighestPoint = new JMenuItem("Höchsten Punkt finden");
        menuFindHighestPoint.addActionListener(this);
        menuHeight.add(menuFindHighestPoint);
        menuitems.put(menuFindHighestPoint, new UiClick.WithArg(this::findHighestPoint, null));

        return menuHeight;
    }

    /**
     * Build menu "Reihenfolge"
     *
     */
    private JMenu buildMenuOrder() {
        // Ordering actions work on the list of tracks itself and restore the selection afterwards.
        JMenu menuVertauschen = new JMenu("Reihenfolge");
        JMenuItem menuSortBylength = new JMenuItem("Nach Länge sortieren");
        menuSortBylength.addActionListener(this);
        menuVertauschen.add(menuSortBylength);
        menuitems.put(menuSortBylength, new UiClick.WithArg(this::sortByLength, null));

        JMenuItem menuSwitchPrev = new JMenuItem("Nach vorne verschieben (Shift+F6)");
        menuSwitchPrev.addActionListener(this);
        menuVertauschen.add(menuSwitchPrev);
        menuitems.put(menuSwitchPrev, new UiClick.WithArg(this::switchWithPrevious, null));

        JMenuItem menuSwitchNext = new JMenuItem("Nach hinten verschieben (Shift+F7)");
        menuSwitchNext.addActionListener(this);
        menuVertauschen.add(menuSwitchNext);
        menuitems.put(menuSwitchNext, new UiClick.WithArg(this::switchWithNext, null));

        return menuVertauschen;
    }

    /**
     * Build menu "Verbinden"
     *
     */
    private JMenu buildMenuConnect() {
        // Merging joins neighbours in list order; the automatic variant merges every adjacent pair
        // closer than 50 m.
        JMenu menuVerbinden = new JMenu("Verbinden");
        JMenuItem menuCombineParts = new JMenuItem("Stücke automatisch zusammenfügen");
        menuCombineParts.addActionListener(this);
        menuVerbinden.add(menuCombineParts);
        menuitems.put(menuCombineParts, new UiClick.WithArg(this::combineParts, null));

        JMenuItem menuCombinePrev = new JMenuItem("Mit vorhergehendem Track verb. (F6)");
        menuCombinePrev.addActionListener(this);
        menuVerbinden.add(menuCombinePrev);
        menuitems.put(menuCombinePrev, new UiClick.WithArg(this::mergeWithPrevious, null));

        JMenuItem menuCombineNext = new JMenuItem("Mit nachfolgendem Track verb. (F7)");
        menuCombineNext.addActionListener(this);
        menuVerbinden.add(menuCombineNext);
        menuitems.put(menuCombineNext, new UiClick.WithArg(this::mergeWithNext, null));

        return menuVerbinden;
    }

    /**
     * Build menu "Teilen"
     *
     */
    private JMenu buildMenuSplitt() {
        // Splitting actions: by list landmark, by map landmark, preparing landmarks for a split,
        // automatic splitting, and the two duplicate filters that combine preparing and splitting.
        JMenu menuTeilen = new JMenu("Teilen");
        JMenuItem menuSplitAtWaypoint = new JMenuItem("Teilen an Wegpunkt (Liste) (F3)");
        menuSplitAtWaypoint.addActionListener(this);
        menuTeilen.add(menuSplitAtWaypoint);
        menuitems.put(menuSplitAtWaypoint, new UiClick.WithArg(this::splitAtWaypoint, null));

        JMenuItem menuSplitAtWaypointMap = new JMenuItem("Teilen an Wegpunkt (Karte) (F4)");
        menuSplitAtWaypointMap.addActionListener(this);
        menuTeilen.add(menuSplitAtWaypointMap);
        menuitems.put(menuSplitAtWaypointMap, new UiClick.WithArg(this::splitAtWaypointMap, null));

        JMenuItem menuPrepareSplitAuto = new JMenuItem("Teilung vorbereiten (aktueller Track)");
        menuPrepareSplitAuto.addActionListener(this);
        menuTeilen.add(menuPrepareSplitAuto);
        menuitems.put(menuPrepareSplitAuto, new UiClick.WithArg(this::prepareSplitsAuto, null));

        JMenuItem menuPrepareSplitAutoAll = new JMenuItem("Teilung vorbereiten (alle)");
        menuPrepareSplitAutoAll.addActionListener(this);
        menuTeilen.add(menuPrepareSplitAutoAll);
        menuitems.put(menuPrepareSplitAutoAll, new UiClick.WithArg(this::prepareSplitsAutoAll, null));

        JMenuItem menuSplitAuto = new JMenuItem("Automatisch teilen");
        menuSplitAuto.addActionListener(this);
        menuTeilen.add(menuSplitAuto);
        menuitems.put(menuSplitAuto, new UiClick.WithArg(this::splitAuto, null));

        JMenuItem menuClipExisting = new JMenuItem("Doppelte ausschneiden");
        menuClipExisting.addActionListener(this);
        menuTeilen.add(menuClipExisting);
        menuitems.put(menuClipExisting, new UiClick.WithArg(this::clipExistingPaths, null));

        JMenuItem menuFindExisting = new JMenuItem("Doppelte finden");
        menuFindExisting.addActionListener(this);
        menuTeilen.add(menuFindExisting);
        menuitems.put(menuFindExisting, new UiClick.WithArg(this::findExistingPaths, null));

        return menuTeilen;
    }

    /**
     * Save current position
     *
     */
    public void saveCurrentPosition() {
        Dimension dim = getSize();
        // Same space-separated layout the constructor parses; %.0f rounds the double width and
        // height to whole pixels, for example "120 80 900 700".
        String s = String.format("%d %d %.0f %.0f", getX(), getY(), dim.getWidth(), dim.getHeight());
        UserSettings.getInstance().key_POSITION_GPSDIALOG.set(s);
    }

    private void onCancel() {
        dispose();
    }

    @Override
    public void dispose() {
        // Overriding dispose means the bounds and checkbox state are saved however the dialog
        // closes.
        saveCurrentPosition();
        UserSettings.getInstance().key_GPSDIALOG_SHOWLANDMARKS.set(this.chkWegpunkteInDerNaehe.isSelected());
        super.dispose();
    }

    /**
     * Set information for current path
     */
    private void setPathInfo(final boolean bZoom) {
        // The status text starts as a single space, and later checks fill it only while it still
        // is one, so the first problem found decides the text.
        String statusText = " ";
        boolean bFoundWarning = false;

        // Refreshes the track count and total length in the list title first.
        setListpathTitle();
        lblStartpunkt.setText(" ");
        lblEndpunkt.setText(" ");
        lblDistPrevious.setText(" ");
        lblDistNext.setText(" ");
        lblAnzahlPunkte.setText("");
        lblAnzahlPunkteKm.setText("");

        // Every coloured panel goes back to the neutral colour so nothing from the previous track
        // remains.
        panelStatusStartpoint.setBackground(panelBase.getBackground());
        panelStatusEndpoint.setBackground(panelBase.getBackground());
        panelStatusAbstandPrev.setBackground(panelBase.getBackground());
        panelStatusAbstandNext.setBackground(panelBase.getBackground());
        panelStatusResolution.setBackground(panelBase.getBackground());
        panelStatusSteps.setBackground(panelBase.getBackground());
        // Cleared here and filled again only when a matching existing path is found below.
        existingProfilePanel.setProfile(null);

        // Counts landmarks closer than 30 m and refreshes the landmark list and the waypoints
        // field; it runs before the selection check so the list also empties when nothing is
        // selected.
        int count = fillWaypointList(30.0);

        int idxSelected = listPaths.getSelectedIndex();
        if (idxSelected == -1) {
            return;
        }

        List<ImportedPath> paths = data.getImportedPaths();
        ImportedPath selecteditem = getSelectedImportedPath();
        // Also guards against a selection index beyond the data list.
        if (selecteditem == null) {
            return;
        }
        // Records the selection in the shared data so it matches the list.
        data.setSelectedPath(selecteditem);
        String sStartpunkt = "Startpunkt: ";
        String sEndpunkt = "Endpunkt: ";
        Landmark startmark = null;
        Landmark endmark = null;
        Path path = null;
        path = selecteditem.getPath();
        // A missing start landmark turns its panel red and shows "(keiner gefunden)".
        startmark = path.getStartPoint();
        if (startmark != null) {
            sStartpunkt += startmark.getNameOrID();
            lblEndpunkt.setFont(regularFont);
        } else {
            sStartpunkt += "(keiner gefunden)";
            panelStatusStartpoint.setBackground(Color.red);
        }
        lblStartpunkt.setText(sStartpunkt);

        endmark = path.getEndPoint();
        if (endmark != null) {
            sEndpunkt += endmark.getNameOrID();
            lblEndpunkt.setFont(regularFont);
        } else {
            sEndpunkt += "(keiner gefunden)";
            panelStatusEndpoint.setBackground(Color.red);
        }
        lblEndpunkt.setText(sEndpunkt);

        // The gap to the previous track runs from this track's first point to the previous track's
        // last point; below 20 m the panel turns green, for example 12.5 m shows "12.50 m" on
        // green.
        if (idxSelected > 0) {
            ImportedPath previmportedpath = paths.get(idxSelected - 1);
            double dist = CoordinateUtils.getRealDistance(path.getFirstPosition(),
                    previmportedpath.getPath().getLastPosition());
            lblDistPrevious.setText("Abstand z. vorh.: " + fmtDistance.format(dist) + " m");
            if (dist < 20.0) {
                panelStatusAbstandPrev.setBackground(Color.green);
            }
        }
        // The gap to the next track runs from this track's last point to the next track's first
        // point, with the same 20 m green limit; any exception here is printed and the refresh
        // continues.
        if (idxSelected < paths.size() - 1) {
            try {
                ImportedPath nextmportedpath = paths.get(idxSelected + 1);
                double dist = CoordinateUtils.getRealDistance(nextmportedpath.getPath().getFirstPosition(),
                        path.getLastPosition());
                lblDistNext.setText("Abstand z. n.: " + fmtDistance.format(dist) + " m");
                if (dist < 20.0) {
                    panelStatusAbstandNext.setBackground(Color.green);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Density is points divided by estimated length, computed only for lengths above 0.001 and
        // more than 10 points, which avoids dividing by a near-zero length; 600 points over 10 km
        // gives 60, above 50, so red, and 120 points gives 12, below 15, so orange.
        double length = Path.estimateLength(path);
        lblAnzahlPunkte.setText("Anzahl Punkte: " + path.getPoints().size());
        if (length > 0.001 && path.getPoints().size() > 10) {
            double resolution = (path.getPoints().size() / length);
            lblAnzahlPunkteKm.setText("Punkte/km: " + fmtDistance.format(resolution));

            if (resolution < 15.0) {
                panelStatusResolution.setBackground(Color.orange);
            } else if (resolution > 50.0) {
                panelStatusResolution.setBackground(Color.red);
            }
        }
        // Runs before the step check below, which reads the colour this call sets.
        setPathHeightInfo();

        boolean bFoundError = false;
        TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
        // The existing-path check runs only with a start landmark and with marking set to exactly
        // "1".
        if (startmark != null && "1".equals(UserSettings.getInstance().key_GPSEDIT_MARKEXISTING.get())) {
            // A start or end landmark reported as connected gives the error "Vorhandener Track
            // nicht geteilt"; only when neither is connected is the map asked whether an existing
            // path already joins the two within the track's extent.
            if (!tpa.getMappanel().testItemConnected(startmark.getId())) {
                if (endmark != null) {
                    if (!tpa.getMappanel().testItemConnected(endmark.getId())) {
                        if (tpa.getMappanel().testExistingPath(startmark.getId(), endmark.getId(),
                                path.getExtent())) {
                            statusText = "Weg bereits vorhanden";
                            bFoundError = true;
                            if (!"1".equals(UserSettings.getInstance().key_GPSEDIT_MARKONLYONEEXISTING
                                    .get())) {
                                // Unless only one path is to be marked, testExistingPath is called
                                // with a trailing false for each following track, stopping at the
                                // first that returns false; with index 3 selected out of 6 tracks,
                                // k runs 1 and 2 and checks indexes 4 and 5.
                                for (int k = 1; k < paths.size() - idxSelected; k++) {
                                    ImportedPath nextpath = paths.get(idxSelected + k);
                                    long startID = -1, endID = -1;
                                    if (nextpath.getPath().getStartPoint() != null) {
                                        startID = nextpath.getPath().getStartPoint().getId();
                                    }
                                    if (nextpath.getPath().getEndPoint() != null) {
                                        endID = nextpath.getPath().getEndPoint().getId();
                                    }
                                    if (!tpa.getMappanel().testExistingPath(startID, endID, nextpath
                                            .getPath().getExtent(), false)) {
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        statusText = "Vorhandener Track nicht geteilt";
                        bFoundError = true;
                    }
                }
            } else {
                statusText = "Vorhandener Track nicht geteilt";
                bFoundError = true;
            }
            // The zoom extent is the track's extent plus a 0.001 margin, widened by the first
            // selected existing path, or by all of them when the show-all setting is on.
            if (bZoom) {
                Extent extent = selecteditem.getPath().getExtent()
                        .getExtentWithMargin(0.001);

                if ("1".equals(UserSettings.getInstance().key_GPSEDIT_MARKEXISTING.get())) {
                    List<Path> selectedPaths = tpa.uiState.getSelectedPaths();

                    for (int i = 0; i < selectedPaths.size(); i++) {
                        Path selectedpath = selectedPaths.get(i);

                        if (i == 0
                                || UserSettings.getInstance().key_GPSEDIT_SHOWALLEXISTING
                                .getBoolean()) {
                            extent.include(selectedpath.getExtent()
                                    .getExtentWithMargin(0.001));
                        }
                    }
                }
                IMapPanelInterface panel = tpa.getActiveMapPanel();
                if (panel != null) {
                    panel.zoomTo(extent);
                }
            }
            // With no error and at least one landmark within 30 m, the first entry of waypoints,
            // the nearest because filterWaypointList sorts by distance, becomes the current day's
            // disconnected item.
            if (!bFoundError) {
                if (count > 0) {
                    Landmark mark = waypoints.get(0);
                    tpa.getCurrentTour().getCurrentday().setDisconnectedItem(mark);
                }
            }
        } else {
            // Without marking, the map zooms to the track whatever bZoom says.
            IMapPanelInterface panel = tpa.getActiveMapPanel();
            if (panel != null) {
                panel.zoomTo(selecteditem.getPath().getExtent().getExtentWithMargin(0.001));
            }
            lastZoomedPath = selecteditem.getPath();
        }
        // A missing start or end is always an error, but its text appears only if no earlier check
        // set one.
        if (startmark == null || endmark == null) {
            if (" ".equals(statusText)) {
                statusText = "Kein Start- oder Endpunkt";
            }
            bFoundError = true;
        }
        // Nearby landmarks are a warning, not an error.
        if (count > 0) {
            bFoundWarning = true;
            if (" ".equals(statusText)) {
                statusText = "Wegpunkte in der Nähe";
            }
        }
        // Red for an error takes precedence over orange for a warning; a clean track returns to
        // the neutral colour.
        if (!bFoundError) {
            if (bFoundWarning) {
                panelStatus.setBackground(Color.orange);
                panelStatus2.setBackground(Color.orange);
            } else {
                panelStatus.setBackground(panelBase.getBackground());
                panelStatus2.setBackground(panelBase.getBackground());
            }
        } else {
            panelStatus.setBackground(Color.red);
            panelStatus2.setBackground(Color.red);
        }
        lblStatus.setText(statusText);
        lblStatusSteps.setText("  ");
        if (path != null) {
            // The step check is skipped for tracks without heights; comparing Color references
            // works because setPathHeightInfo assigns the shared Color.red constant itself.
            if (panelStatusHoehenInfos.getBackground() != Color.red) {
                double[] steps = path.getSteps();
                // A positive first value is taken as the jump position in km and the second as its
                // size in percent, as the label shows; {2.3, 18.0} gives "Sprung 18.00 % bei 2.30
                // km".
                if (steps[0] > 0) {
                    panelStatusSteps.setBackground(Color.red);
                    lblStatusSteps.setText("Sprung " + fmtDistance.format(steps[1]) + " % bei "
                            + fmtDistance.format(steps[0]) + " km");
                } else {
                    panelStatusSteps.setBackground(Color.green);
                    lblStatusSteps.setText("Keine Sprünge im Höhenprofil");
                }
            }
            // Without a start landmark the profile starts at a temporary Ort named "Start", built
            // from the first point's coordinates and height.
            Landmark profileStart = path.getStartPoint();
            if (profileStart == null) {
                Position3D pos = path.getPoints().get(0);
                profileStart = new Ort(pos.getX(), pos.getY(), pos.getZ());
                profileStart.setName("Start");
            }
            // A fresh Profile each time, starting at distance 0.0.
            profile = new Profile();
            profile.addPath(path, profileStart, 0.0, false);
            profilePanel.setProfile(profile);
            profilePanel.repaint();
            // The comparison profile is shown only when both landmarks exist and the first
            // selected existing path connects them.
            if (startmark != null && endmark != null) {
                List<Path> selectedPaths = tpa.uiState.getSelectedPaths();
                if (selectedPaths.size() > 0) {
                    Path existingPath = selectedPaths.get(0);
                    if (existingPath.connects(startmark, endmark)) {
                        existingProfile = new Profile();
                        existingProfile.addPath(existingPath, startmark, 0.0, false);
                        existingProfilePanel.setProfile(existingProfile);
                    }
                }
            }
        }
        existingProfilePanel.repaint();

        // With imported data hidden, no existing path stays selected on the map.
        if (!data.isVisible()) {
            tpa.uiState.resetSelectedPaths();
        }
        IMapPanelInterface panel = tpa.getActiveMapPanel();
        if (panel != null) {
            panel.repaintMap();
        }
    }

    /**
     * Set info for the path concerning height profile
     *
     */
    private void setPathHeightInfo() {
        // Neutral colour and empty text unless the height mode is 1 or 2.
        panelStatusHoehenInfos.setBackground(panelBase.getBackground());
        lblHoehenInfos.setText("");

        ImportedPath selecteditem = getSelectedImportedPath();
        if (selecteditem != null) {
            Path path = selecteditem.getPath();
            // Mode 2 shows green with the share of points that have heights, mode 1 shows red; any
            // other mode leaves the panel neutral.
            if (path.getHeightmode() == 2) {
                panelStatusHoehenInfos.setBackground(Color.green);
                lblHoehenInfos.setText("Höhen vorhanden: " + path.getHeightinfoRatio() + " %");
            } else if (path.getHeightmode() == 1) {
                panelStatusHoehenInfos.setBackground(Color.red);
                lblHoehenInfos.setText("Keine Höhen vorhanden");
            }
        }
    }

    /**
     * Action: reverse selected path
     *
     */
    public void onReversePath(final ActionEvent event, final String param, final String uuid) {
        // The track is reversed in place and the info refreshed without zooming, since its extent
        // is unchanged.
        int idx = listPaths.getSelectedIndex();
        if (idx == -1) {
            return;
        }
        ImportedPath selected = data.getImportedPaths().get(idx);
        Path path = selected.getPath();
        path.reverse();
        setPathInfo(false);
    }

    /**
     * Action: delete selected path
     *
     */
    public void onDeletePath(final ActionEvent event, final String param, final String uuid) {
        int idx = listPaths.getSelectedIndex();
        if (idx == -1) {
            return;
        }
        ImportedPath selected = data.getImportedPaths().get(idx);
        Path path = selected.getPath();
        // The question names the zero-based list index, the estimated length and the point count.
        String msg = "Soll der folgende Pfad wirklich gelöscht werden: ";
        msg += "" + idx + ": " + Path.estimateLength(path) + " km , " + path.getPoints().size()
                + " Punkte";

        int rc = JOptionPane.showOptionDialog(this, msg,
                TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, TourenplanerApp.getImageIcon("help2_48.png"), null, null);
        // YES_OPTION and OK_OPTION share the value 0, so this detects the Yes answer.
        if (rc == JOptionPane.OK_OPTION) {
            data.delete(selected);
            data.setSelectedPath(null);

            IMapPanelInterface panel = TourenplanerApp.getApplicationInstance().getActiveMapPanel();
            if (panel != null) {
                panel.repaintMap();
            }
            fillPathList();
        }

        // Selects the same index, which now holds the following track, or the last one when the
        // deleted track was last; deleting index 4 of 5 selects index 3.
        if (data.getImportedPaths().size() > idx) {
            listPaths.setSelectedIndex(idx);
        } else {
            listPaths.setSelectedIndex(data.getImportedPaths().size() - 1);
        }
    }

    /**
     * Fill list of paths
     *
     */
    private void fillPathList() {
        List<ImportedPath> pathlist = data.getImportedPaths();

        // List labels count from 1 while list indexes count from 0, so index 0 reads "Path 1:
        // ...".
        String[] listdata = new String[pathlist.size()];
        for (int i = 0; i < pathlist.size(); i++) {
            Path path = pathlist.get(i).getPath();
            listdata[i] = "Path " + (i + 1) + ": " + Path.estimateLength(path) + " km , " + path.getPoints().size()
                    + " Punkte";
        }

        listPaths.setListData(listdata);
        // The first track is selected and refreshed with zoom; callers that want another selection
        // set it afterwards.
        if (pathlist.size() > 0) {
            listPaths.setSelectedIndex(0); // select first path automatically
            setPathInfo(true);
        }
    }

    /**
     * Get all points of interest for a certain path
     *
     * @param selected the path
     * @return list of points of interest
     */
    private List<Landmark> getWaypointList(final ImportedPath selected) {
        // Asks the application for landmarks inside the track's extent widened by a 0.001 margin.
        List<Landmark> landmarklist = TourenplanerApp.getApplicationInstance().findWaypointsInExtent(
                selected.getPath().getExtent().getExtentWithMargin(0.001));

        List<Landmark> rc = filterWaypointList(selected, landmarklist);
        // Caches the filtered list on the track so prepareSplitsAutoAll, the duplicate filters and
        // splitAuto can reuse it, and so split pieces can read it through their parent.
        selected.setWaypoints(rc);

        return rc;
    }

    /**
     * Filter list of existing points of interest for the selected path.
     *
     * @param selected
     * @param landmarklist
     * @return
     */
    private List<Landmark> filterWaypointList(final ImportedPath selected,
                                              final List<Landmark> landmarklist) {
        List<Landmark> rc = new ArrayList<>();
        List<Landmark> rcTemp = new ArrayList<>();

        Path path = selected.getPath();
        Landmark start = selected.getPath().getStartPoint();
        Landmark end = selected.getPath().getEndPoint();
        // Iterates backwards so removing an entry does not shift the ones still to visit; start
        // and end landmarks are removed from the passed list itself, not just skipped.
        for (int i = landmarklist.size() - 1; i >= 0; i--) {
            Landmark item = landmarklist.get(i);
            if (start != null && item.getId() == start.getId()) {
                landmarklist.remove(i);
            } else if (end != null && item.getId() == end.getId()) {
                landmarklist.remove(i);
            } else {
                // Landmarks with no nearest position or with a NaN distance are dropped.
                Point2D.Double posMinimal = path.getMinimalDistancePosition(item.getPosition());
                if (posMinimal == null || Double.isNaN(CoordinateUtils.getRealDistance(
                        item.getPosition(), posMinimal))) {
                    continue;
                }
                double dist = CoordinateUtils.getRealDistance(item.getPosition(),
                        path.getMinimalDistancePosition(item.getPosition()));
                // Landmarks more than 100 m from the track are dropped.
                if (dist > 100) {
                    continue;
                }
                rcTemp.add(item);
            }
        }

        /*
            Sort array by distance
         */
        while (rcTemp.size() > 0) {
            double mindist = Double.MAX_VALUE;
            int minindex = -1;
            Landmark minitem = null;
            for (int i = 0; i < rcTemp.size(); i++) {
                Landmark item = rcTemp.get(i);
                double dist = CoordinateUtils.getRealDistance(item.getPosition(),
                        path.getMinimalDistancePosition(item.getPosition()));
                if (dist < mindist) {
                    mindist = dist;
                    minindex = i;
                    minitem = item;
                }
            }
            if (minindex == -1) {
                continue;
            }
            rcTemp.remove(minindex);
            if (mindist < 100) {
                rc.add(minitem);
            }
        }
        return rc;
    }

    /**
     * Fill list of POI
     *
     * @param limit only count POI with distance to path below a certain limit
     * @return number of POI
     */
    private int fillWaypointList(final double limit) {
        // Returns how many listed landmarks are closer than limit and fills the landmark list as a
        // side effect.
        int count = 0;
        // With the checkbox off the list is emptied and 0 returned; the waypoints field keeps its
        // previous content.
        if (!chkWegpunkteInDerNaehe.isSelected()) {
            listWaypoints.setListData(new String[0]);
            return 0;
        }

        try {
            int idx = listPaths.getSelectedIndex();
            if (idx == -1) {
                listWaypoints.setListData(new String[0]);
                return 0;
            }

            ImportedPath selected = data.getImportedPaths().get(idx);
            Path path = selected.getPath();

            // getWaypointList stores its result on the track, so reading it back gives the same
            // list.
            waypoints = getWaypointList(selected);
            waypoints = selected.getWaypoints();

            if (chkWegpunkteInDerNaehe.isSelected()) {
                String[] listdata = new String[waypoints.size()];
                for (int i = 0; i < waypoints.size(); i++) {
                    Landmark item = waypoints.get(i);
                    Point2D.Double pos = path.getMinimalDistancePosition(item.getPosition());
                    double dist = CoordinateUtils.getRealDistance(item.getPosition(), pos);
                    // Strict comparison, so a limit of 0 never counts anything, which is how
                    // callers refresh the list only.
                    if (dist < limit) {
                        count++;
                    }
                    // Row labels count from 0, for example "Landmark 0: name ( 3.20 m )".
                    listdata[i] = "Landmark " + i + ": " + item.getNameOrID() + " ( " + fmtDistance
                            .format(dist) + " m )";
                }
                listWaypoints.setListData(listdata);
            } else {
                String[] listdata = new String[0];
                listWaypoints.setListData(listdata);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Action: merge current path with the previous
     *
     */
    public void mergeWithPrevious(final ActionEvent event, final String param, final String uuid) {
        int idx = listPaths.getSelectedIndex();

        // Also catches the no-selection case (-1), which shows the same message.
        if (idx <= 0) {
            JOptionPane.showMessageDialog(getContentPane(),
                    "Der ausgewählte Pfad ist bereits der erste in der Liste!");
            return;
        }

        List<ImportedPath> paths = data.getImportedPaths();

        ImportedPath selecteditem = paths.get(idx);
        if (selecteditem != null) {
            Path path = selecteditem.getPath();
            ImportedPath previmportedpath = paths.get(idx - 1);
            double dist = CoordinateUtils.getRealDistance(path.getFirstPosition(),
                    previmportedpath.getPath().getLastPosition());
            // A gap over 50 m needs confirmation; 73.4 m shows "Der Abstand beträgt 73.40 m".
            if (dist > 50.0) {
                String msg = "Der Abstand beträgt " + fmtDistance.format(dist)
                        + " m. Soll der Pfad trotzdem mit dem vorhergehenden Pfad verbunden werden?";
                int rc = JOptionPane.showOptionDialog(this, msg,
                        TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE, TourenplanerApp.getImageIcon("help2_48.png"), null, null);
                // Only the No answer cancels.
                if (rc == JOptionPane.NO_OPTION) {
                    return;
                }
            }

            // The previous track comes first in the merge.
            data.merge(idx - 1, idx);
            data.setSelectedPath(previmportedpath);
        }
        IMapPanelInterface panel = TourenplanerApp.getApplicationInstance().getActiveMapPanel();
        if (panel != null) {
            panel.repaintMap();
        }
        fillPathList();
        // The merged track sits at the previous index, which is selected after the list is
        // rebuilt.
        idx = idx - 1;

        if (data.getImportedPaths().size() > idx) {
            listPaths.setSelectedIndex(idx);
        } else {
            listPaths.setSelectedIndex(data.getImportedPaths().size() - 1);
        }
    }

    /**
     * Action: merge current path with the next
     *
     */
    public void mergeWithNext(final ActionEvent event, final String param, final String uuid) {
        int idx = listPaths.getSelectedIndex();

        List<ImportedPath> paths = data.getImportedPaths();

        // Tested before the bounds check so the last track gets a message; the check below covers
        // no selection.
        if (idx == paths.size() - 1) {
            JOptionPane.showMessageDialog(getContentPane(),
                    "Der ausgewählte Pfad ist bereits der letzte in der Liste!");
            return;
        }
        if (idx < 0 || idx >= paths.size() - 1) {
            return;
        }

        ImportedPath selecteditem = paths.get(idx);
        if (selecteditem != null) {
            Path path = selecteditem.getPath();
            ImportedPath nextimportedpath = paths.get(idx + 1);
            double dist = CoordinateUtils.getRealDistance(path.getLastPosition(),
                    nextimportedpath.getPath().getFirstPosition());
            if (dist > 50.0) {
                String msg = "Der Abstand beträgt " + fmtDistance.format(dist)
                        + " m. Soll der Pfad trotzdem mit dem nächsten Pfad verbunden werden?";
                int rc = JOptionPane.showOptionDialog(this, msg,
                        TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE, TourenplanerApp.getImageIcon("help2_48.png"), null, null);
                if (rc == JOptionPane.NO_OPTION) {
                    return;
                }
            }

            // The selected track comes first in the merge.
            data.merge(idx, idx + 1);
            data.setSelectedPath(selecteditem);
        }
        IMapPanelInterface panel = TourenplanerApp.getApplicationInstance().getActiveMapPanel();
        if (panel != null) {
            panel.repaintMap();
        }
        fillPathList();
        if (data.getImportedPaths().size() > idx) {
            listPaths.setSelectedIndex(idx);
        } else {
            listPaths.setSelectedIndex(data.getImportedPaths().size() - 1);
        }
    }

    /**
     * Action: put current path after the next
     *
     */
    public void switchWithNext(final ActionEvent event, final String param, final String uuid) {
        int idx = listPaths.getSelectedIndex();

        List<ImportedPath> paths = data.getImportedPaths();

        if (idx == paths.size() - 1) {
            JOptionPane.showMessageDialog(getContentPane(),
                    "Der ausgewählte Pfad ist bereits der letzte in der Liste!");
            return;
        }
        if (idx == -1) {
            return;
        }

        // Swaps the two entries in the list that data returns; [A, B, C] with index 0 becomes [B,
        // A, C] and the selection follows A to index 1.
        if (idx < paths.size() - 1) {
            ImportedPath current = paths.get(idx);
            paths.set(idx, paths.get(idx + 1));
            paths.set(idx + 1, current);
        }

        // fillPathList selects the first track, so the moved track is selected again afterwards
        // and scrolled into view.
        fillPathList();
        listPaths.setSelectedIndex(idx + 1);
        listPaths.ensureIndexIsVisible(idx + 1);
        setPathInfo(true);
    }

    /**
     * Action: put current path before the previous
     *
     */
    public void switchWithPrevious(final ActionEvent event, final String param, final String uuid) {
        int idx = listPaths.getSelectedIndex();

        if (idx <= 0) {
            JOptionPane.showMessageDialog(getContentPane(),
                    "Der ausgewählte Pfad ist bereits der erste in der Liste!");
            return;
        }

        List<ImportedPath> paths = data.getImportedPaths();

        // Mirrors switchWithNext: [A, B, C] with index 2 becomes [A, C, B], and the selection
        // follows C to index 1.
        if (idx >= 1) {
            ImportedPath current = paths.get(idx);
            paths.set(idx, paths.get(idx - 1));
            paths.set(idx - 1, current);
        }

        fillPathList();
        listPaths.setSelectedIndex(idx - 1);
        listPaths.ensureIndexIsVisible(idx - 1);
        setPathInfo(true);
    }

    /**
     * Action: Edit path profile
     *
     */
    public void onShowProfile(final ActionEvent event, final String param, final String uuid) {
        int idxSelected = listPaths.getSelectedIndex();
        if (idxSelected == -1) {
            return;
        }

        List<ImportedPath> paths = data.getImportedPaths();
        ImportedPath selecteditem = paths.get(idxSelected);
        if (selecteditem == null) {
            return;
        }

        Path path = selecteditem.getPath();
        // The editor opens only for tracks with at least two points.
        if (path.getPoints().size() > 1) {
            PathProfileEditDialog dialog = new PathProfileEditDialog(dlgOwner, path);
            dialog.setTitle("Höhenprofil editieren");
            dialog.setVisible(true);
        }
        // Refreshes after the editor returns, since heights may have changed.
        setPathInfo(true);
    }

    /**
     * Action: save partially finished work
     *
     */
    public void saveCurrentWorkImp(final ActionEvent event, final String param, final String uuid) {
        // An interim save carries neither an author prefix nor the FINAL_ prefix.
        saveCurrentWork(data, null, false);
    }

    /**
     * Save all imported paths to a separate file.
     *
     * @param data
     * @param author
     * @param bFinal
     */
    public static void saveCurrentWork(final ImportedData data, final String author, final boolean bFinal) {
        // The author prefix is added first and FINAL_ in front of it, so author "abc" with bFinal
        // gives "FINAL_abc_" plus the guessed name.
        String filename = data.guessSaveFilename();
        if (author != null) {
            filename = author + "_" + filename;
        }
        if (bFinal) {
            filename = "FINAL_" + filename;
        }
        String filepath = data.getFilepath();
        // Written into the folder returned by data.getFilepath(), joined with the platform
        // separator.
        String file = filepath + File.separatorChar + filename;
        try {
            // The creation timestamp uses the local time zone in the form yyyy-MM-dd HH:mm:ss.
            GregorianCalendar today = (GregorianCalendar) GregorianCalendar.getInstance();
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String sDate = dateformat.format(today.getTime());
            // The declared ISO-8859-1 encoding matches the writer's charset below;
            // OutputStreamWriter replaces characters that charset cannot hold.
            StringBuffer sbRes = new StringBuffer(
                    "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>");
            sbRes.append(TourenplanerApp.LINEFEED);
            sbRes.append("<elbelio-tourenplaner-importdata>");
            sbRes.append(TourenplanerApp.LINEFEED);
            sbRes.append("   <created>");
            sbRes.append(sDate);
            sbRes.append("</created>");
            sbRes.append(TourenplanerApp.LINEFEED);
            sbRes.append("   <original-filename>");
            sbRes.append(data.getFilename());
            sbRes.append("</original-filename>");
            sbRes.append(TourenplanerApp.LINEFEED);
            sbRes.append("   <tracks>");
            sbRes.append(TourenplanerApp.LINEFEED);
            List<ImportedPath> paths = data.getImportedPaths();
            // One track element per imported track, in list order, holding the coordinate string
            // from the path.
            for (ImportedPath path2 : paths) {
                Path path = path2.getPath();
                sbRes.append("      <track>");
                sbRes.append(TourenplanerApp.LINEFEED);
                sbRes.append("         <coordinates>");
                sbRes.append(path.getPointsAsKoordinatenString());
                sbRes.append("</coordinates>");
                sbRes.append(TourenplanerApp.LINEFEED);
                sbRes.append("      </track>");
                sbRes.append(TourenplanerApp.LINEFEED);
            }
            sbRes.append("   </tracks>");
            sbRes.append(TourenplanerApp.LINEFEED);
            sbRes.append("</elbelio-tourenplaner-importdata>");

            // Try-with-resources closes the writer and the stream even when writing fails.
            try (FileOutputStream fout = new FileOutputStream(file);
                 OutputStreamWriter out = new OutputStreamWriter(fout, StandardCharsets.ISO_8859_1)) {
                out.write(sbRes.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Action: split selected path at selected POI
     *
     */
    public void splitAtWaypoint(final ActionEvent event, final String param, final String uuid) {
        int idxPath = listPaths.getSelectedIndex();
        if (idxPath == -1) {
            return;
        }
        int idxWaypoint = listWaypoints.getSelectedIndex();
        if (idxWaypoint == -1) {
            return;
        }
        // Works because listWaypoints rows and waypoints entries share their order.
        Landmark item = waypoints.get(idxWaypoint);
        if (item == null) {
            return;
        }
        ImportedPath importedpath = data.getImportedPaths().get(idxPath);

        // After the split the first part sits at idxPath, which the code selects again once the
        // list is rebuilt.
        splitAtWaypoint(importedpath, item, idxPath);
        fillPathList();

        if (data.getImportedPaths().size() > idxPath) {
            listPaths.setSelectedIndex(idxPath);
        } else {
            listPaths.setSelectedIndex(data.getImportedPaths().size() - 1);
        }
    }

    /**
     * Action: split selected path at point of interest (landmark) currently
     * selected in map
     *
     */
    public void splitAtWaypointMap(final ActionEvent event, final String param, final String uuid) {
        // Takes the landmark selected on the map for the current day, falling back to the one
        // stored in the UI state for GPS editing.
        Landmark item = TourenplanerApp.getApplicationInstance().getCurrentTour().getCurrentday()
                .getCurrentLandmark();
        if (item == null) {
            item = TourenplanerApp.getApplicationInstance().uiState.gpsEditLandmark;
        }
        if (item == null) {
            return;
        }

        int idxPath = listPaths.getSelectedIndex();
        if (idxPath == -1) {
            return;
        }
        ImportedPath importedpath = data.getImportedPaths().get(idxPath);
        Path path = importedpath.getPath();
        // The landmark is prepared on the track before the split, as prepareSplitAuto does for
        // nearby ones.
        path.prepareSplitAtWaypoint(item);

        splitAtWaypoint(importedpath, item, idxPath);
        fillPathList();

        if (data.getImportedPaths().size() > idxPath) {
            listPaths.setSelectedIndex(idxPath);
        } else {
            listPaths.setSelectedIndex(data.getImportedPaths().size() - 1);
        }
    }

    /**
     * Call Path.splitAtWaypoint and update list of imported paths
     *
     * @param importedpath
     * @param item
     * @param idxPath
     * @return
     */
    private boolean splitAtWaypoint(ImportedPath importedpath, final Landmark item, int idxPath) {
        Path path = importedpath.getPath();
        // Only a result with exactly two parts is applied; anything else returns false and leaves
        // the list unchanged.
        List<Path> splitpaths = path.splitAtWaypoint(item);
        if (splitpaths != null) {
            if (splitpaths.size() == 2) {
                // The second part replaces the original and the first is inserted before it, so
                // splitting A at index 0 of [A, B] gives [A1, A2, B]; both pieces keep the
                // original as parent.
                Path newpath = splitpaths.get(1);
                newpath.resetDrawPoints();
                data.getImportedPaths().set(idxPath, new ImportedPath(newpath, importedpath));

                newpath = splitpaths.get(0);
                newpath.resetDrawPoints();
                data.getImportedPaths().add(idxPath, new ImportedPath(newpath, importedpath));
                return true;
            }
        }
        return false;
    }

    /**
     * Prepare nearby POI of the selected path for splitting
     *
     */
    public void prepareSplitsAuto(final ActionEvent event, final String param, final String uuid) {
        int idxPath = listPaths.getSelectedIndex();
        if (idxPath == -1) {
            return;
        }
        ImportedPath importedpath = data.getImportedPaths().get(idxPath);

        // Uses the waypoints field, i.e. the list last built for the selected track.
        prepareSplitAuto(importedpath, waypoints);
        // Rebuilds the landmark list; the limit of 0 makes the count irrelevant.
        fillWaypointList(0);
    }

    /**
     * Prepare nearby POI of all paths for splitting
     *
     */
    public void prepareSplitsAutoAll(final ActionEvent event, final String param, final String uuid) {
        for (ImportedPath importedpath : data.getImportedPaths()) {
            List<Landmark> points = importedpath.getWaypoints();
            // Tracks never shown in the list have no cached landmarks yet, so they are computed
            // here.
            if (points == null) {
                points = getWaypointList(importedpath);
            }
            prepareSplitAuto(importedpath, points);
        }
        fillWaypointList(0);
    }

    /**
     * Prepare for automatic splitting of paths. All points of interest within
     * 22 m of the path are prepared for a split.
     *
     * @param importedpath
     * @param points
     */
    private void prepareSplitAuto(ImportedPath importedpath, final List<Landmark> points) {
        Path path = importedpath.getPath();
        // Landmarks up to and including 22 m away are prepared.
        double MAX_DISTANCE = 22.0;

        // Collecting first means every distance is measured before any prepareSplitAtWaypoint call
        // touches the path.
        List<Landmark> listToPrepare = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            Landmark item = points.get(i);

            Point2D.Double nearest = path.getMinimalDistancePosition(item.getPosition());
            double dist = CoordinateUtils.getRealDistance(item.getPosition(), nearest);
            if (dist <= MAX_DISTANCE) {
                listToPrepare.add(item);
            }
        }
        for (Landmark item : listToPrepare) {
            path.prepareSplitAtWaypoint(item);
        }
    }

    /**
     * Event in POI list (double click)
     */
    private void onListWaypointsDoubleClicked() {
        int idxWaypoint = listWaypoints.getSelectedIndex();
        if (idxWaypoint == -1) {
            return;
        }
        Landmark item = waypoints.get(idxWaypoint);
        if (item == null) {
            return;
        }
        IMapPanelInterface panel = TourenplanerApp.getApplicationInstance().getActiveMapPanel();
        if (panel != null) {
            // Zooms the map to the landmark with a 0.01 margin.
            panel.zoomToItem(item, 0.01);
        }
    }

    /**
     * Split all paths at points of interest lying within 2 m of the path.
     *
     */
    public void splitAuto(final ActionEvent event, final String param, final String uuid) {
        // Splits only at landmarks strictly closer than 2 m to the track.
        double MAX_DISTANCE = 2.0;

        // Computes and caches every track's landmark list up front so pieces created later can
        // filter their parent's list.
        for (ImportedPath importedpath : data.getImportedPaths()) {
            importedpath.getPath();
            waypoints = getWaypointList(importedpath);
        }

        boolean bSplit;
        // After each split the list has changed, so the scan starts again from the first track;
        // the loop ends after a pass without any split.
        do {
            bSplit = false;
            for (int i = 0; i < data.getImportedPaths().size() && !bSplit; i++) {
                ImportedPath importedpath = data.getImportedPaths().get(i);
                Path path = importedpath.getPath();

                // Pieces created by splitAtWaypoint have a parent, and their candidates are the
                // parent's landmarks that lie within 100 m of the piece and are not its own start
                // or end.
                if (importedpath.getParent() == null) {
                    waypoints = importedpath.getWaypoints();
                } else {
                    waypoints = filterWaypointList(importedpath, importedpath.getParent()
                            .getWaypoints());
                }

                if (waypoints.size() == 0) {
                    continue;
                }

                // Tracks over 5 km first try the landmark nearest the middle along the track; for
                // 12 km with landmarks at 3 and 7 km the differences to 6 km are 3 and 1, so the 7
                // km one is chosen.
                double pathlen = Path.estimateLength(path);
                if (pathlen > 5.0) {
                    int bestidx = -1;
                    double bestdiff = Double.MAX_VALUE;

                    for (int j = 0; j < waypoints.size() && !bSplit; j++) {
                        Landmark item = waypoints.get(j);
                        // The distance along the track is divided by 1000 to compare it with the
                        // estimated track length.
                        double dist = path.getDistanceOnPath(item.getPosition()) / 1000.0;
                        double diff = Math.abs((pathlen / 2.0) - dist);
                        if (diff < bestdiff) {
                            bestdiff = diff;
                            bestidx = j;
                        }
                    }

                    // The middle candidate is used only if it lies within 2 m; otherwise the plain
                    // scan below runs.
                    if (bestidx != -1) {
                        Landmark item = waypoints.get(bestidx);
                        try {
                            Point2D.Double pos = path.getMinimalDistancePosition(item.getPosition());
                            double dist = CoordinateUtils.getRealDistance(item.getPosition(), pos);
                            if (dist < MAX_DISTANCE) {
                                if (splitAtWaypoint(importedpath, item, i)) {
                                    bSplit = true;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Fallback: split at the first listed landmark within 2 m; the first success ends
                // the pass.
                for (int j = 0; j < waypoints.size() && !bSplit; j++) {
                    Landmark item = waypoints.get(j);
                    try {
                        Point2D.Double pos = path.getMinimalDistancePosition(item.getPosition());
                        double dist = CoordinateUtils.getRealDistance(item.getPosition(), pos);
                        if (dist < MAX_DISTANCE) {
                            if (splitAtWaypoint(importedpath, item, i)) {
                                if (path.getStartPoint() != null) {
                                    path.getStartPoint().getNameOrID();
                                }
                                if (path.getEndPoint() != null) {
                                    path.getEndPoint().getNameOrID();
                                }

                                bSplit = true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } while (bSplit);

        // Rebuilds the list once at the end rather than after each split.
        fillPathList();
    }

    /**
     * Action: set all height to zero (for all paths)
     *
     */
    public void setZeroHeight(final ActionEvent event, final String param, final String uuid) {
        int rc = JOptionPane.showOptionDialog(this,
                "Achtung; Alle Höheninformationen gehen verloren! Wirklich fortfahren?",
                TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, TourenplanerApp.getImageIcon("help2_48.png"), null, null);

        // Heights of every track are set to zero only after a Yes answer.
        if (rc == JOptionPane.OK_OPTION) {
            for (ImportedPath importedpath : data.getImportedPaths()) {
                Path path = importedpath.getPath();
                path.setHeightToZero();
            }
        }
        // The info is refreshed whatever the answer, without zooming.
        setPathInfo(false);
        setPathHeightInfo();
    }

    /**
     * Action: set all height to zero for selected path
     *
     */
    public void setZeroHeightCurrent(final ActionEvent event, final String param, final String uuid) {
        int idx = listPaths.getSelectedIndex();
        if (idx == -1) {
            return;
        }
        List<ImportedPath> paths = data.getImportedPaths();

        ImportedPath selecteditem = paths.get(idx);
        if (selecteditem != null) {
            int rc = JOptionPane.showOptionDialog(this,
                    "Achtung; Alle Höheninformationen gehen verloren! Wirklich fortfahren?",
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE, TourenplanerApp.getImageIcon("help2_48.png"), null, null);

            // Only the selected track loses its heights, again after a Yes answer.
            if (rc == JOptionPane.OK_OPTION) {
                selecteditem.getPath().setHeightToZero();
            }
        }
        setPathInfo(false);
        setPathHeightInfo();
    }

    /**
     * Action: reduce resolution of selected path by 5 %
     *
     */
    public void reducePointsInPath(final ActionEvent event, final String param, final String uuid) {
        int idx = listPaths.getSelectedIndex();
        if (idx == -1) {
            return;
        }
        ImportedPath selected = data.getImportedPaths().get(idx);
        Path path = selected.getPath();

        DouglasPeucker algorithm = new DouglasPeucker();
        // Thins the selected track with DouglasPeucker and factor 1.05, then refreshes with zoom.
        algorithm.reduce(path, 1.05);
        setPathInfo(true);
    }

    /**
     * Action: reduce points of all paths to 50 pt/km
     *
     */
    public void reducePointsInPathTo50ptAll(final ActionEvent event, final String param, final String uuid) {
        reducePointsInPathAll(50.0);
    }

    /**
     * Reduce points of all paths to at most x pt/km
     *
     */
    public void reducePointsInPathAll(final double maxResolution) {
        for (ImportedPath selected : data.getImportedPaths()) {
            Path path = selected.getPath();
            // Tracks with two points or fewer are skipped.
            if (path.getPoints().size() <= 2) {
                continue;
            }
            DouglasPeucker algorithm = new DouglasPeucker();
            // The target point count is estimated length times the limit, truncated to long; 12.4
            // km at 50 per km gives 620.
            double maxpoints = Path.estimateLength(path) * maxResolution;
            System.out.println(maxpoints);
            algorithm.reduceToMaxCount(path, (long) maxpoints);
        }
        setPathInfo(true);
    }

    /**
     * Action: Find highest point in path profile
     *
     */
    public void findHighestPoint(final ActionEvent event, final String param, final String uuid) {
        int idx = listPaths.getSelectedIndex();
        if (idx == -1) {
            return;
        }
        ImportedPath selected = data.getImportedPaths().get(idx);

        Position3D highestpoint = selected.getPath().getHighestPoint();
        if (highestpoint != null) {
            try {
                TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
                // Writes a single-landmark KML file to a temporary file and opens it through
                // TourenplanerApp.startGoogleEarth.
                File tempfile = tpa.getTempFile("elbelio_", ".kml");
                Landmark mark = new Ort(highestpoint.getX(), highestpoint.getY(), highestpoint.getZ());
                // The landmark is named by its height in fmtDistance format, for example 1234.5
                // becomes "1,234.50".
                mark.setName(fmtDistance.format(highestpoint.getZ()));
                KMLTool.writeLandmarkKML(mark, tempfile);
                TourenplanerApp.startGoogleEarth(tempfile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Action: combine consecutive paths which are less than 50 m apart
     *
     */
    public void combineParts(final ActionEvent event, final String param, final String uuid) {
        boolean tryAgain;
        do {
            tryAgain = false;
            List<ImportedPath> paths = data.getImportedPaths();
            // Merges the first adjacent pair closer than 50 m and restarts, because the merge
            // shifts the indexes; with gaps of 10 m (A to B) and 30 m (B to C), [A, B, C] becomes
            // [AB, C] and then [ABC].
            for (int iSelected = 0; iSelected < paths.size() - 1 && !tryAgain; iSelected++) {
                ImportedPath path = paths.get(iSelected);
                ImportedPath nextmportedpath = paths.get(iSelected + 1);
                double dist = CoordinateUtils.getRealDistance(nextmportedpath.getPath().getFirstPosition(),
                        path.getPath().getLastPosition());
                if (dist < 50.0) {
                    tryAgain = true;
                    data.merge(iSelected, iSelected + 1);
                    data.setSelectedPath(path);
                }
            }
        } while (tryAgain);

        IMapPanelInterface panel = TourenplanerApp.getApplicationInstance().getActiveMapPanel();
        if (panel != null) {
            panel.repaintMap();
        }
        fillPathList();
    }

    /**
     * Action: sort paths by path length
     *
     */
    public void sortByLength(final ActionEvent event, final String param, final String uuid) {
        List<ImportedPath> oldList = data.getImportedPaths();
        ArrayList<ImportedPath> newList = new ArrayList<>();

        // Selection sort by descending length; the strict comparison keeps the earlier of equal
        // lengths first, so lengths 3, 8, 5 become 8, 5, 3.
        while (oldList.size() > 0) {
            double maxlength = -1.0;
            int idxMaxlength = -1;
            for (int i = 0; i < oldList.size(); i++) {
                Path path = oldList.get(i).getPath();
                double len = Path.estimateLength(path);
                if (len > maxlength) {
                    maxlength = len;
                    idxMaxlength = i;
                }
            }
            newList.add(oldList.get(idxMaxlength));
            // Empties the list data returned, then installs the sorted copy with setImportedPaths.
            oldList.remove(idxMaxlength);
        }

        data.setImportedPaths(newList);
        fillPathList();
    }

    /**
     * Action: remove parts of path which are nearly or totally the same as
     * already existing paths
     *
     */
    public void clipExistingPaths(final ActionEvent event, final String param, final String uuid) {

        // mark all points for split
        for (ImportedPath importedpath : data.getImportedPaths()) {
            List<Landmark> points = importedpath.getWaypoints();
            if (points == null) {
                points = getWaypointList(importedpath);
            }
            prepareSplitAuto(importedpath, points);
        }

        splitAuto(null, null, null); // split paths according to marked points

        // Iterates backwards so removals do not shift tracks not yet checked.
        for (int i = data.getImportedPaths().size() - 1; i >= 0; i--) {
            ImportedPath importedpath = data.getImportedPaths().get(i);
            Path path = importedpath.getPath();

            if (path.getStartPoint() == null || path.getEndPoint() == null) {
                continue; // path is not sufficient
            }
            // A track counts as already present when findExistingPath returns a match within
            // tolerance 0.1.
            Path existpath = TourenplanerEngine.getInstance().findExistingPath(path, 0.1);
            if (existpath != null) {
                if (path.getHeightmode() == 2
                        && existpath.getHeightmode() == 1) {
                    continue; // don't delete path with height info when existpath has no info
                }
                data.getImportedPaths().remove(i);
            }
        }

        fillPathList();
    }

    /**
     * Action: keep only paths which already exist
     *
     */
    public void findExistingPaths(final ActionEvent event, final String param, final String uuid) {
        // mark all points for split
        for (ImportedPath importedpath : data.getImportedPaths()) {
            List<Landmark> points = importedpath.getWaypoints();
            if (points == null) {
                points = getWaypointList(importedpath);
            }
            prepareSplitAuto(importedpath, points);
        }
        splitAuto(null, null, null); // split paths according to marked points

        // The reverse filter: keeps only tracks that already exist, using the tighter tolerance
        // 0.0001, and also drops tracks without both landmarks.
        for (int i = data.getImportedPaths().size() - 1; i >= 0; i--) {
            ImportedPath importedpath = data.getImportedPaths().get(i);
            Path path = importedpath.getPath();

            if (path.getStartPoint() == null || path.getEndPoint() == null) {
                data.getImportedPaths().remove(i); // remove paths with insufficient start/end points
                continue;
            }

            Path existpath = TourenplanerEngine.getInstance().findExistingPath(path, 0.0001);
            if (existpath == null) {
                data.getImportedPaths().remove(i);
            }
        }

        // Clears the existing-path selection and the selected track, since the surviving tracks
        // are a new set.
        TourenplanerApp.getApplicationInstance().uiState.resetSelectedPaths();
        data.setSelectedPath(null);
        fillPathList();
    }

    /**
     * Fill combo box with all authors
     *
     */
    private void fillAuthorList() {
        // Without the admin object the combo stays empty.
        if (TourenplanerApp.getApplicationInstance().tpadmin == null) {
            LOG.debug("fillAuthorList: tpadmin == null");
            return;
        }

        autoren = TourenplanerApp.getApplicationInstance().tpadmin.getAuthorInfo();

        if (autoren == null || autoren.isEmpty()) {
            LOG.debug("fillAuthorList: Autoren == null");
            return;
        }

        // The first two entries are an empty choice and "Anonym", ahead of the authors.
        comboAutor.addItem("");
        comboAutor.addItem("Anonym");
        for (String[] info : autoren) {
            if (info[1].startsWith("www.")) {
                info[1] = info[1].substring(4);
            }
            String s = info[1] + " - " + info[2];
            if ("y".equals(info[3])) {
                s += " (MIT Höhen)";
            }
            comboAutor.addItem(s);
        }
    }

    /**
     * Get current selected author
     *
     * @return author id
     */
    public String getSelectedAuthor() {
        String rc = null;

        String selected = (String) comboAutor.getSelectedItem();

        // The anonymous choice returns a single space instead of an id.
        if ("Anonym".equals(selected)) {
            return " ";
        }

        // An author matches when the shown text starts with its name and " - "; the last matching
        // row wins, and the empty entry matches none and gives null.
        for (String[] info : autoren) {
            if (selected.startsWith(info[1] + " - ")) {
                rc = info[0];
            }
        }
        return rc;
    }

    /**
     * Admin action: split existing path
     *
     */
    public void adminPfadTeilen(final ActionEvent event, final String param, final String uuid) {
        // Passes "noreload" as the parameter, then refreshes with zoom.
        TourenplanerApp.getApplicationInstance().onAdminSplitPath(null, "noreload", null);
        setPathInfo(true);
    }

    /**
     * Admin action: delete existing path
     *
     */
    public void adminPfadLoeschen(final ActionEvent event, final String param, final String uuid) {
        TourenplanerApp.getApplicationInstance().onAdminDeletePath(null, null, null);
        setPathInfo(true);
    }

    /**
     * Action: toggle suppression of current path in map
     *
     */
    public void suppressSelectedPath(final ActionEvent event, final String param, final String uuid) {
        // Toggles the flag in the shared data and repaints; the menu check mark is not read.
        data.setSuppressPath(!data.isSuppressPath());
        IMapPanelInterface panel = TourenplanerApp.getApplicationInstance().getActiveMapPanel();
        if (panel != null) {
            panel.repaintMap();
        }
    }

    /**
     * Action: toggle suppression of all imported paths in map
     *
     */
    public void showImportedPaths(final ActionEvent event, final String param, final String uuid) {
        data.setVisible(!data.isVisible());
        IMapPanelInterface panel = TourenplanerApp.getApplicationInstance().getActiveMapPanel();
        if (panel != null) {
            panel.repaintMap();
        }
    }

    /**
     * Action: toggle suppression of current and of all following imported paths
     * in map
     *
     */
    public void showFollowingImportedPaths(final ActionEvent event, final String param, final String uuid) {
        // -1 means no limit; otherwise tracks are limited from the selected index onward, and a
        // second call removes the limit.
        if (data.getVisibleUpTo() == -1) {
            int idxSelected = listPaths.getSelectedIndex();
            if (idxSelected == -1) {
                return;
            }
            data.setVisibleUpTo(idxSelected);
        } else {
            data.setVisibleUpTo(-1);
        }

        IMapPanelInterface panel = TourenplanerApp.getApplicationInstance().getActiveMapPanel();
        if (panel != null) {
            panel.repaintMap();
        }
    }

    /**
     * Action: toggle marking of existing paths in map
     *
     */
    public void onShowInKarteMarkieren(final ActionEvent event, final String param, final String uuid) {
        // Only "1" is treated as on and switched to "0". Any other value, including unset, is
        // switched to "1".
        if ("1".equals(UserSettings.getInstance().key_GPSEDIT_MARKEXISTING.get())) {
            UserSettings.getInstance().key_GPSEDIT_MARKEXISTING.set("0");
        } else {
            UserSettings.getInstance().key_GPSEDIT_MARKEXISTING.set("1");
        }
        TourenplanerApp.getApplicationInstance().uiState.resetSelectedPaths();
        setPathInfo(true);
    }

    /**
     * Action: mark only one existing path close to selected importedpath in map
     *
     */
    public void onShowOnlyOneInKarteMarkieren(final ActionEvent event, final String param, final String uuid) {
        // Only "0" counts as off and becomes "1"; any other value, including unset, becomes "0".
        if ("0".equals(UserSettings.getInstance().key_GPSEDIT_MARKONLYONEEXISTING.get())) {
            UserSettings.getInstance().key_GPSEDIT_MARKONLYONEEXISTING.set("1");
        } else {
            UserSettings.getInstance().key_GPSEDIT_MARKONLYONEEXISTING.set("0");
        }
        TourenplanerApp.getApplicationInstance().uiState.resetSelectedPaths();
        setPathInfo(true);
    }

    /**
     * Action: toggle mark of all existing paths in map
     *
     */
    public void onShowAlleInKarteMarkieren(final ActionEvent event, final String param, final String uuid) {
        // Toggles the boolean setting and refreshes with zoom so the extent includes or drops the
        // extra existing paths.
        UserSettings.getInstance().key_GPSEDIT_SHOWALLEXISTING.set(
                !UserSettings.getInstance().key_GPSEDIT_SHOWALLEXISTING
                        .getBoolean());
        setPathInfo(true);
    }

    /**
     * Update title of path's list
     *
     */
    public void setListpathTitle() {
        DecimalFormat fmtPathlen = new DecimalFormat("0.0");
        double totallength = 0.0;
        List<ImportedPath> paths = data.getImportedPaths();

        for (ImportedPath path2 : paths) {
            Path path = path2.getPath();
            totallength += Path.estimateLength(path);
        }

        // Default-locale formatting with one decimal; three tracks totalling 12.34 km show "3
        // Pfade, 12.3 km".
        lblListPaths.setText(String.format("%d Pfade, %.1f km", paths.size(),
                totallength));
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        // Looks the handler up by the event source; sources not in the map are ignored.
        UiClick.WithArg fkt = menuitems.get(event.getSource());
        if (fkt != null) {
            // The hourglass cursor shows while the handler runs and is restored in finally;
            // exceptions are printed and not rethrown.
            setCursor(TourenplanerApp.hourglassCursor);
            try {
                fkt.click.onClick(event, fkt.arg, fkt.getUuid());
            } catch (Exception e2) {
                e2.printStackTrace();
            } finally {
                setCursor(TourenplanerApp.defaultCursor);
            }
        }
    }

    /**
     * Status panel clicked: go to the next path with a warning or error
     */
    public void onStatusPanelClicked() {
        int idxSelected = listPaths.getSelectedIndex();
        if (idxSelected == -1) {
            return;
        }

        // Each setSelectedIndex fires the selection listener, which runs setPathInfo at once and
        // recolours panelStatus before the next test; from index 2, with 3 clean and 4 warned, it
        // stops at 4, and a flagged starting track does not move.
        while (panelStatus.getBackground() == panelBase.getBackground()
                && idxSelected < data.getImportedPaths().size() - 1) {
            idxSelected++;
            listPaths.setSelectedIndex(idxSelected);
            listPaths.scrollRectToVisible(listPaths.getCellBounds(idxSelected, idxSelected));
        }
    }

    /**
     * Step status panel clicked: go to the next path with a step in the height profile
     */
    public void onStepStatusPanelClicked() {
        int idxSelected = listPaths.getSelectedIndex();
        if (idxSelected == -1) {
            return;
        }
        // Same walk as onStatusPanelClicked, but it stops at the first track whose step panel
        // turned red or at the last track.
        while (panelStatusSteps.getBackground() != Color.red
                && idxSelected < data.getImportedPaths().size() - 1) {
            idxSelected++;
            listPaths.setSelectedIndex(idxSelected);
            listPaths.scrollRectToVisible(listPaths.getCellBounds(idxSelected, idxSelected));
        }
        scrollListPath.repaint();
    }

    /**
     * Edit profile
     */
    public void onProfilePanelClicked() {
        onShowProfile(null, null, null);
    }

    /**
     * Get current selected path
     *
     * @return
     */
    private ImportedPath getSelectedImportedPath() {
        int idx = listPaths.getSelectedIndex();
        if (idx == -1) {
            return null;
        }
        List<ImportedPath> paths = data.getImportedPaths();
        // Guards against a selection index that is past the end of the data list.
        if (idx > paths.size() - 1) {
            return null;
        }
        return paths.get(idx);
    }

    /**
     * Execute function key
     *
     * @param param
     */
    public boolean executeFunctionKey(final String param) {
        int vk = -1;
        // Case-sensitive match of "F1" to "F12"; anything else returns false.
        if ("F1".equals(param)) {
            vk = KeyEvent.VK_F1;
        } else if ("F2".equals(param)) {
            vk = KeyEvent.VK_F2;
        } else if ("F3".equals(param)) {
            vk = KeyEvent.VK_F3;
        } else if ("F4".equals(param)) {
            vk = KeyEvent.VK_F4;
        } else if ("F5".equals(param)) {
            vk = KeyEvent.VK_F5;
        } else if ("F6".equals(param)) {
            vk = KeyEvent.VK_F6;
        } else if ("F7".equals(param)) {
            vk = KeyEvent.VK_F7;
        } else if ("F8".equals(param)) {
            vk = KeyEvent.VK_F8;
        } else if ("F9".equals(param)) {
            vk = KeyEvent.VK_F9;
        } else if ("F10".equals(param)) {
            vk = KeyEvent.VK_F10;
        } else if ("F11".equals(param)) {
            vk = KeyEvent.VK_F11;
        } else if ("F12".equals(param)) {
            vk = KeyEvent.VK_F12;
        }
        if (vk != -1) {
            // Dispatches a synthetic key-pressed event with no modifiers and time 0 to this
            // dialog.
            dispatchEvent(new KeyEvent(this, KeyEvent.KEY_PRESSED, 0L, -1, vk,
                    KeyEvent.CHAR_UNDEFINED));
            return true;
        }
        return false;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer >>> IMPORTANT!! <<< DO NOT
     * edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        // Five-row content grid: row 0 holds the status box and author combo, row 1 the menu, row
        // 2 the lists and status labels, row 3 the track profile and row 4 the existing-path
        // profile.
        contentPane = new JPanel();
        contentPane.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(5, 1, new Insets(10, 10, 10, 10), -1, -1));
        panelBase = new JPanel();
        panelBase.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        // The main area has a preferred size of 450 by 380 and grows with the dialog.
        contentPane.add(panelBase, new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(450, 380), null, 0, false));
        final JPanel panel1 = new JPanel();
        // Twelve rows, two columns: coloured status panels on the left and their labels on the
        // right in the same row.
        panel1.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(12, 2, new Insets(0, 0, 0, 0), -1, -1));
        panelBase.add(panel1, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 3, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        lblStartpunkt = new JLabel();
        lblStartpunkt.setText("Startpunkt: ");
        panel1.add(lblStartpunkt, new com.intellij.uiDesigner.core.GridConstraints(2, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        lblEndpunkt = new JLabel();
        lblEndpunkt.setText("Endpunkt:");
        panel1.add(lblEndpunkt, new com.intellij.uiDesigner.core.GridConstraints(3, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel2, new com.intellij.uiDesigner.core.GridConstraints(9, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        lblAnzahlPunkteKm = new JLabel();
        lblAnzahlPunkteKm.setText("Punkte/km:");
        panel2.add(lblAnzahlPunkteKm, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, new Dimension(120, -1), null, null, 0, false));
        lblDistPrevious = new JLabel();
        lblDistPrevious.setText("Abstand z. vorh.:");
        panel1.add(lblDistPrevious, new com.intellij.uiDesigner.core.GridConstraints(4, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        lblDistNext = new JLabel();
        lblDistNext.setText("Abstand z. n.:");
        panel1.add(lblDistNext, new com.intellij.uiDesigner.core.GridConstraints(5, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        lblListPaths = new JLabel();
        lblListPaths.setText("Liste der Pfade:");
        panel1.add(lblListPaths, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel label1 = new JLabel();
        label1.setText("                                                                  ");
        panel1.add(label1, new com.intellij.uiDesigner.core.GridConstraints(11, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final com.intellij.uiDesigner.core.Spacer spacer1 = new com.intellij.uiDesigner.core.Spacer();
        panel1.add(spacer1, new com.intellij.uiDesigner.core.GridConstraints(10, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_VERTICAL, 1, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        panelStatusStartpoint = new JPanel();
        panelStatusStartpoint.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panelStatusStartpoint, new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(20, -1), null, 0, false));
        panelStatusEndpoint = new JPanel();
        panelStatusEndpoint.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panelStatusEndpoint, new com.intellij.uiDesigner.core.GridConstraints(3, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panelStatusAbstandPrev = new JPanel();
        panelStatusAbstandPrev.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panelStatusAbstandPrev, new com.intellij.uiDesigner.core.GridConstraints(4, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panelStatusAbstandNext = new JPanel();
        panelStatusAbstandNext.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panelStatusAbstandNext, new com.intellij.uiDesigner.core.GridConstraints(5, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panelStatusResolution = new JPanel();
        panelStatusResolution.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panelStatusResolution, new com.intellij.uiDesigner.core.GridConstraints(9, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        lblAnzahlPunkte = new JLabel();
        lblAnzahlPunkte.setText("Anzahl Punkte:");
        panel1.add(lblAnzahlPunkte, new com.intellij.uiDesigner.core.GridConstraints(8, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        panelStatusHoehenInfos = new JPanel();
        panelStatusHoehenInfos.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panelStatusHoehenInfos, new com.intellij.uiDesigner.core.GridConstraints(6, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        lblStatus = new JLabel();
        lblStatus.setText("");
        panel1.add(lblStatus, new com.intellij.uiDesigner.core.GridConstraints(1, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        panelStatus2 = new JPanel();
        panelStatus2.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panelStatus2, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panelStatus2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        lblStatusSteps = new JLabel();
        lblStatusSteps.setText("Sprünge im Höhenprofil");
        panel1.add(lblStatusSteps, new com.intellij.uiDesigner.core.GridConstraints(7, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        panelStatusSteps = new JPanel();
        panelStatusSteps.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panelStatusSteps, new com.intellij.uiDesigner.core.GridConstraints(7, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panelStatusSteps.setBorder(BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        lblHoehenInfos = new JLabel();
        lblHoehenInfos.setText("Keine Höheninformationen");
        panel1.add(lblHoehenInfos, new com.intellij.uiDesigner.core.GridConstraints(6, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        // Nearby-landmark list in row 2 of the main area, preferred height 80.
        panelBase.add(scrollPane1, new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(-1, 80), null, 0, false));
        listWaypoints = new JList<>();
        scrollPane1.setViewportView(listWaypoints);
        scrollListPath = new JScrollPane();
        // Track list in row 0 of the main area, preferred size 350 by 100, with the checkbox in
        // row 1 between the two lists.
        panelBase.add(scrollListPath, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(350, 100), null, 0, false));
        listPaths = new JList<>();
        scrollListPath.setViewportView(listPaths);
        chkWegpunkteInDerNaehe = new JCheckBox();
        chkWegpunkteInDerNaehe.setText("Wegpunkte in der Nähe:");
        panelBase.add(chkWegpunkteInDerNaehe,
                new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1,
                        com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST,
                        com.intellij.uiDesigner.core.GridConstraints.FILL_NONE,
                        com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW,
                        com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        contentPane.add(panel3, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        lblAutor = new JLabel();
        lblAutor.setText("Autor:");
        panel3.add(lblAutor, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        comboAutor = new JComboBox<>();
        panel3.add(comboAutor, new com.intellij.uiDesigner.core.GridConstraints(0, 2, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        panelStatus = new JPanel();
        panelStatus.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panelStatus.setForeground(new Color(-16777216));
        // The status box is fixed at 50 pixels wide.
        panel3.add(panelStatus, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(50, -1), new Dimension(50, -1), new Dimension(50, -1), 0, false));
        panelForProfile = new JPanel();
        panelForProfile.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        // Track profile area with a minimum height of 150.
        contentPane.add(panelForProfile, new com.intellij.uiDesigner.core.GridConstraints(3, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(-1, 150), null, null, 0, false));
        final com.intellij.uiDesigner.core.Spacer spacer2 = new com.intellij.uiDesigner.core.Spacer();
        panelForProfile.add(spacer2, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        panelForExistingProfile = new JPanel();
        panelForExistingProfile.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        // Existing-path profile area, also with a minimum height of 150.
        contentPane.add(panelForExistingProfile, new com.intellij.uiDesigner.core.GridConstraints(4, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(-1, 150), null, null, 0, false));
        panelMenu = new JPanel();
        panelMenu.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        contentPane.add(panelMenu, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }
}
