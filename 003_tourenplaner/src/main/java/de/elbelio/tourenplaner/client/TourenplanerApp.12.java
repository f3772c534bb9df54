package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.GPSPathEditDialog;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.dialog.PathProfileDialog;
import de.elbelio.tourenplaner.client.gui.dialog.PathProfileEditDialog;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.dataimport.ImportWriter;
import de.elbelio.tourenplaner.dataimport.kml.KMLImport;
import de.elbelio.tourenplaner.tools.GarminMapGenerator;
import de.elbelio.tourenplaner.tools.KMLTool;
import de.elbelio.tourenplaner.tools.PathTool;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import org.slf4j.Logger;

/**
 * Swing applet whose public on... handlers run menu and function-key commands against the selected
 * paths, the loaded region maps and the data source.
 */
public class TourenplanerApp extends JApplet implements ActionListener {

	private static final Logger LOG;


	private static JFrame mainwnd;
	private MapPanel mappanel = null;
	public final UiState uiState = new UiState();
	
	TourenplanerDataSource datasource = null;

	private boolean isFeedback = true;
	private String funktionkeymode = "NONE";
	

	private String patheditID = null;

	private static TourenplanerApp app;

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
}
