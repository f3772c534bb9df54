package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.LandmarkReplacementDialog;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.PathInfoDialog;
import de.elbelio.tourenplaner.client.gui.options.ProcessUnconnectedLandmarksDialog;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.tools.KMLTool;
import de.elbelio.tourenplaner.tools.ElbelioTool;
import de.elbelio.tourenplaner.tools.RegionTool;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class TourenplanerApp extends JApplet implements ActionListener {
	private static JFrame mainwnd;
	
	private MapPanel mappanel=null;
	public final UiState uiState = new UiState();
	private Tour currentTour=new Tour();
	TourenplanerDataSource datasource=null;
	
	public boolean showScale=false;
	
	private static TourenplanerApp app;
	private PathInfoDialog pathinfodialog;
	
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

}
