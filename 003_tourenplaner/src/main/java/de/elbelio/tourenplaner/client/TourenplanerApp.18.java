package de.elbelio.tourenplaner.client;

import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.UiClick;
import de.elbelio.tourenplaner.client.gui.brouter.BrouterEmbedding;
import de.elbelio.tourenplaner.client.undo.Undo;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.OsCompatibility;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

public class TourenplanerApp extends JApplet implements ActionListener {

    public static final String VERSION;
    private static JFrame mainwnd;

    private final Map<JComponent, UiClick.WithArg> menuitems = new HashMap<>();
    private final Map<String, JMenuItem> functionMenus = new HashMap<>();

    private MapPanel mappanel = null;

    public final UiState uiState = new UiState();

    private Tour currentTour = new Tour();

    //Toolbar controls
    private JTextField searchField = null;
    private JComboBox<Day.SelectorItem> daySelector = null;
    private JButton buttonSelmodeBefore = null;
    private JButton buttonSelmodeSelect = null;
    private JButton buttonSelmodeAfter = null;
    private JButton buttonSelmodePath = null;
    private JButton buttonDeleteSelected = null;
    private JButton buttonCustomlandmark = null;
    private JButton buttonUndo, buttonRedo;
    private JButton buttonBrouter = null;
    private JButton buttonQdtpn = null;
    private JButton buttonInfo = null;
    private JButton buttonPictures = null;
    private Color buttonBackground = null;
    private static final HashMap<String, ImageIcon> m_hImageIcons;
    JToolBar toolbar = null;

    private static TourenplanerApp app;

    private FeedbackClient.LoginData elbelioUser;

    static final NumberFormat numberFormat;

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


}
