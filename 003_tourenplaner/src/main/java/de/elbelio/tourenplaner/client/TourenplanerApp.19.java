package de.elbelio.tourenplaner.client;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.TourPanel;
import de.elbelio.tourenplaner.client.gui.UiClick;
import de.elbelio.tourenplaner.client.undo.Undo;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.BoolWatcher;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import org.jdesktop.swingx.util.OS;
import org.slf4j.Logger;

public class TourenplanerApp extends JApplet implements ActionListener {

    private static final Logger LOG;
    public static boolean tilesBackground;
    private JPopupMenu popupMenu = null;
    private final JMenu daySelectMenu = new JMenu();
    private final JMenu daySelectMenuPopup = new JMenu();
    private final JMenu viewDayMenu = new JMenu();
    private JMenu viewStageStyleMenu = null;
    private JMenu exportDayGPXMenu = null;
    private JMenu exportDayTCXMenu = null;
    private JMenu exportDayPDFMenu = null;
    private JMenu exportDayAllMenu = null;
    private JMenu exportDayProfilePDFMenu = null;
    private JMenu exportDayMapPDFMenu = null;
    private JMenu exportDayMapRoadbookPDFMenu = null;
    private JMenu exportDayMapPNGMenu = null;
    private final Map<JComponent, UiClick.WithArg> menuitems = new HashMap<>();
    private final Map<String, JMenuItem> functionMenus = new HashMap<>();
    public JTabbedPane tabbedPane = null;
    private Tour currentTour = new Tour();
    public String useDataSource = null;
    public boolean isAdminMode = false;
    public boolean isGuideMode = false;
    private boolean isGPSMode = true;
    private boolean isFeedback = true;
    private boolean classicview = false;
    private String startFilename = null;
    private String startaction = null;
    private String applicationDir;
    private String mapdefinitionfile;
    private final List<String> tempFiles;

    private static TourenplanerApp app;
    public static boolean SHOW_SQZ;

    private static final Map<String, String> programFiles;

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
                    Map.Entry<JMenu, UiClick> pair2 = pair;
                    final JMenu menu = pair2.getKey();
                    final UiClick perDayFun = pair2.getValue();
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

}
