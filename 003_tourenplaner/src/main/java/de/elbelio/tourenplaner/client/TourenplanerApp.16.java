package de.elbelio.tourenplaner.client;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.qdservice.ListenInfo;
import de.elbelio.tourenplaner.client.qdservice.QdServiceClient;
import de.elbelio.tourenplaner.common.maptile.MapTileProvider;
import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;
import de.elbelio.tourenplaner.common.maptile.mapsforge.MapsForgeConfig;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.OsCompatibility;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

public class TourenplanerApp extends JApplet implements ActionListener {

	public MapsForgeConfig mapsForgeConfig = new MapsForgeConfig();

	private final JMenu viewDayMenu = new JMenu();
	private final JMenu viewRegionMenu = new JMenu();
	
	private JMenu viewStageStyleMenu = null;
	private JMenu highlightColsMenu = null;
	private JMenu highlightColsPopupMenu = null;

	public boolean isGuideMode = false;

	/** current map tile provider Null means not set */
	public MapTileProvider currentMapTileProvider;

	/**
	 * Maps a setting value to its radio button, so the selection can be moved when the map
	 * provider changes.
	 */
	private final HashMap<String, JRadioButtonMenuItem> hsMaptileMenuitems;
	
	/**
	 * There is a single static instance. buildViewHighlightColsMenu reads its data source through
	 * this field.
	 */
	private static TourenplanerApp app = null;

	private FeedbackClient.LoginData elbelioUser = null;
	private List<ListenInfo> qdListen = null;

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

}
