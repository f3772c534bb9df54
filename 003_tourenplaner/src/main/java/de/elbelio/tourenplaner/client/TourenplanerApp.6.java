package de.elbelio.tourenplaner.client;
import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.options.MapsforgeSettingsDialog;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.maptile.MapTileProvider;
import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;
import de.elbelio.tourenplaner.common.maptile.mapsforge.MapsForgeConfig;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import javax.swing.JApplet;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;

public class TourenplanerApp extends JApplet implements ActionListener {

	public static boolean tilesBackground;

	private static JFrame mainwnd;
	
	public MapsForgeConfig mapsForgeConfig = new MapsForgeConfig();
	

	private MapPanel mappanel = null;

	// some member var's for views
	private GMMapPanel gmmappanel = null;
	public JTabbedPane tabbedPane = null;
	private Tour currentTour = new Tour();
	private final HashMap<Integer, DayPanelV2> dayPanels = new HashMap<Integer, DayPanelV2>();
	
	private boolean bMapdefinitionsChanged;
	
	/** the current map tile provider */
	public MapTileProvider currentMapTileProvider;
	/** the last used map tile provider */
	private String lastMapTileProviderID;
	/** the radio button menuitems for the tile providers. Key=provider ID, Value=menuitem */
	private final HashMap<String, JRadioButtonMenuItem> hsMaptileMenuitems;
	
	
	
	
	// the one and only instance:
	private static TourenplanerApp app;
	
	
	
	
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
}
