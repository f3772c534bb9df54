package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.gui.AskForUpdateDialog;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.LegendPanel;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.SpeedOptionDialog;
import de.elbelio.tourenplaner.client.gui.UpdateDialog;
import de.elbelio.tourenplaner.client.gui.brouter.BrouterEmbedding;
import de.elbelio.tourenplaner.client.gui.options.DirectoryOptionsDialog;
import de.elbelio.tourenplaner.client.gui.options.StartOptionsDialog;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Facility;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.tools.KMLTool;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import org.slf4j.Logger;

public class TourenplanerApp extends JApplet implements ActionListener {

	private static final Logger LOG;

	public static long DATAFILE_VERSION;
	private static JFrame mainwnd;
	
	private MapPanel mappanel = null;

	public final UiState uiState = new UiState();

	private Tour currentTour = new Tour();
	private JTextField searchField = null;

	public final static Cursor hourglassCursor;
	public final static Cursor defaultCursor;
	
	public boolean isAdminMode = false;

	private static TourenplanerApp app;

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

}
