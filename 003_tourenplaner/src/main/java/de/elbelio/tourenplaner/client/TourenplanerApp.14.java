package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.AboutDialog;
import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.GPSPathEditDialog;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.TourPanel;
import de.elbelio.tourenplaner.client.gui.UiClick;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OsCompatibility;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.dataimport.ImportWriter;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import de.elbelio.tourenplaner.dataimport.ImportedPath;
import de.elbelio.tourenplaner.tools.GPXTool;
import de.elbelio.tourenplaner.tools.KMLTool;
import de.elbelio.tourenplaner.tools.PathTool;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import org.slf4j.Logger;

public class TourenplanerApp extends JApplet implements ActionListener{
	public static final String VERSION;

	private static final Logger LOG;
	public final List<String> errorInfo;

	/**
	 * Fenster des Programms. Wird benötigt, um Dialoge zu zentrieren
	 */
	private static JFrame mainwnd;
	private JPopupMenu popupMenu = null;
	private final JMenu daySelectMenu = new JMenu();			// Menüzeile in der Menüleiste
	private final JMenu daySelectMenuPopup = new JMenu();		// Menüzeile im Popup
	private JMenu exportDayGPXMenu = null;
	private JMenu exportDayTCXMenu = null;
	private JMenu exportDayPDFMenu = null;
	private JMenu exportDayAllMenu = null;
	private JMenu exportDayProfilePDFMenu = null;
	private JMenu exportDayMapPDFMenu = null;
	private JMenu exportDayMapRoadbookPDFMenu = null;
	private JMenu exportDayMapPNGMenu = null;
	private JMenu cloudMenu = new JMenu();
	private JMenu cloudMenuPopup = new JMenu();

	/**
	 * Tabelle mit allen Menüpunkten, die einen Klickhandler haben
	 */
	private final Map<JComponent,UiClick.WithArg> menuitems = new HashMap<>();

	/**
	 * Hashtable ([String, JMenuItem])
	 * der Menüpunkte (nur zur Identifikation)
	 */
	private final Map<String, JMenuItem> functionMenus = new HashMap<>();

	/**
	 * Panel für die Tourenplaneranzeige
	 */
	private MapPanel mappanel = null;
	private GMMapPanel gmmappanel = null;

	/**
	 * Panel mit allen Tabs
	 */
	public JTabbedPane tabbedPane = null;
	
	/**
	 * die gewählte Tour (kann gespeicherte Tour sein oder gerade importiert)
	 */
	private Tour currentTour = new Tour();

	/**
	 * Strecken und Orte, die importiert werden sollen
	 */
	public ImportedData importeddata = null;

	/**
	 * Datenquelle des Programms
	 */
	TourenplanerDataSource datasource = null;
	
	private final HashMap<Integer, DayPanelV2> dayPanels = new HashMap<>();
	
	public boolean isAdminMode = false;
	public boolean isGuideMode = false;
	private boolean isGPSMode = true;
	private boolean isFeedback = true;

	private static TourenplanerApp app;
	public static String LINEFEED;

	private FeedbackClient.LoginData elbelioUser = null;
	private TourPanel tourPanel;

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

	private void rebuildCloudMenu() {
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

}
