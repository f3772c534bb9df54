package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.UiClick;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.tools.PathTool;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.filechooser.FileFilter;
import org.slf4j.Logger;

public class TourenplanerApp extends JApplet implements ActionListener {
	/**
	 * Für Logging
	 */
	private static final Logger LOG;

	/**
	 * Submenu für Kartenauswahl
	 */
	private final JMenu viewRegionMenu = new JMenu();
	// Liste aller Menueintraege
	private final Map<JComponent, UiClick.WithArg> menuitems = new HashMap<>();
	/**
	 * Alle speziellen Menüs (Map, Region, Landmark)
	 */
	private final Map<String, JMenuItem> functionMenus = new HashMap<>();

	// /Die mappanel, in welcher die routen und wegepunkte angezeigt und bearbeitet werden koennen
	private MapPanel mappanel = null;
	private GMMapPanel gmmappanel = null;
	/**
	 * Tab Pane für Tageseinträge plus mappanel und eventuell gmmappanel
	 */
	public JTabbedPane tabbedPane = null;
	/**
	 * Die aktuell bearbeitete Tour
	 */
	private Tour currentTour = new Tour();

	// Zugriff auf die Datenbank oder die Server
	TourenplanerDataSource datasource = null;

	private String sLanguage;

	private static final Set<Long> highlightCols;
	private static final Set<Long> myClimbedCols;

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
