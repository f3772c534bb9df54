/*
 * Builds the right-click menu for the map and runs the action the user picks from it.
 * handleContextMenu first looks for a tour item under the cursor, widened to its geosynonyms on
 * the current day. If any of those items has a landmark type of 1 or more, a custom menu is shown
 * at once. Otherwise it asks uiState for open tracks near the point, and if there are none it
 * falls back to the application's default popup. The contextItems and onOpenTracks fields are
 * shared by handleContextMenu, buildContextMenu and the menu lambdas, and are reset on each click.
 * Each created entry is stored in menuitems, and actionPerformed looks up the event source there
 * to run its callback, which edits the current day or item and repaints the map.
 */
package de.elbelio.tourenplaner.client.gui;

import com.google.common.collect.ImmutableList;
import com.waldura.tw.DijkstraEngine;

import de.elbelio.tourenplaner.client.StatusOrTourItem;
import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UiState;
import de.elbelio.tourenplaner.common.map.CustomLandmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.UserLandmark;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerType;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerTypeList;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerTypeList.ItemMarkerType;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextMenuHandler implements ActionListener {
	private final static Logger LOG = LoggerFactory.getLogger(ContextMenuHandler.class);
	
	/**
	 * Items hit by the last right click; stays null when nothing was hit.
	 */
	private List<TourItem> contextItems = null;
	/**
	 * Open tracks near the last click; only filled when no hit item has a landmark type of 1 or
	 * more.
	 */
	private List<Day.BestFit> onOpenTracks = null;
	/**
	 * Maps each menu component of the current popup to its callback; actionPerformed dispatches
	 * through this map.
	 */
	private final Map<JComponent, UiClick.WithArg> menuitems = new HashMap<JComponent, UiClick.WithArg>();

	private final IMapPanelInterface mapPanel;
	private final UiState uiState;
	
	public ContextMenuHandler(final IMapPanelInterface mapPanel,final UiState uiState) {
		this.mapPanel=mapPanel;
		this.uiState=uiState;
	}

	public void handleContextMenu(final MouseEvent event) {
		final Tour currentTour = TourenplanerApp.getApplicationInstance().getCurrentTour();
		
		final Point screenRef = new Point(event.getX(), event.getY());
		// Reset before the hit test so a track list from an earlier click is never shown with this
		// click's items.
		onOpenTracks = null;

		// Prüfe, ob wir ein Element aus der Tour getroffen haben
		final TourItem candidate = currentTour.findTourItem(mapPanel, screenRef);
		contextItems = null;
		if (candidate != null) {
			// dann baue die Geogleichen dazu...
			final ImmutableList<TourItem> geosynonyms = candidate.getGeosynonyms(currentTour.getCurrentday());
			// An empty synonym list means the candidate stands alone; otherwise the synonym list
			// is used in place of the candidate.
			if (geosynonyms.isEmpty()) contextItems = ImmutableList.of(candidate);
			else contextItems = geosynonyms;
		}
		if (contextItems != null) {
			// wenn wir mindestens ein Element gefunden haben, dann wird ein Menu gezeigt
			// Fall: ein Element mit einem Typ > 0
			for (final TourItem tourItem:contextItems) if (tourItem.getLandmark().getType() >= 1) {
				final JPopupMenu contextMenu = buildContextMenu();
				contextMenu.show(event.getComponent(), event.getX(), event.getY());
				return;
			}
		}
		// Sonst: suche den nicht direkt verbundenen Pfad zum naheliegenden Element 
		final Point2D.Double point = mapPanel.screenToUser(screenRef);
		onOpenTracks = uiState.getItemOnDay(event.getX(), event.getY(),point,mapPanel);
		if (!onOpenTracks.isEmpty()) { 
			// wenn ein Item passt (egal ob selectable oder nicht)
			final JPopupMenu contextMenu = buildContextMenu();
			contextMenu.show(event.getComponent(), event.getX(), event.getY());
			return;
		}
		// Weder ein Element vom Typ>0 noch ein offener Track -> Standard-Menu
		TourenplanerApp.getApplicationInstance().showPopUpMenu(event);
	}

	static final DecimalFormat fmtDistance = new DecimalFormat("###,##0.0");

	@SuppressWarnings("unchecked")
	private JPopupMenu buildContextMenu() {

		// Clearing first means components from an earlier popup no longer dispatch.
		menuitems.clear();
		final MenuCreationHelper mch= new MenuCreationHelper(this,menuitems, null);
		final JPopupMenu popupMenu = new JPopupMenu();
		// Entry order: open-track fixes, then delete or fix per item, then roadbook checkboxes,
		// then per item a marker submenu followed by its reset entry.
		if (onOpenTracks!=null) {
			for (final Day.BestFit onOpen:onOpenTracks) {
				popupMenu.add(mch.insertTriggerItem(null,
					TPStrings.get("BUTTON_TOOLTIP_FIXITEM") + kmQualifier(onOpen.distance, onOpenTracks),
					"bullet_ball_green.png",
					() -> fixWaypoint(onOpen)
				));
			}
		}
		
		if (contextItems != null) {
			for (final TourItem contextItem:contextItems) {
				final String distanceQualifier = kmQualifier(contextItem.getDistance(), contextItems);
				// Selectable items can be deleted; any other item is offered to be turned into a
				// selectable one.
				if (contextItem.getType() == TourItem.TYPE.SELECTABLE) {
					popupMenu.add(mch.insertTriggerItem(null, 
						TPStrings.get("BUTTON_TOOLTIP_DELETEITEM") + distanceQualifier,
						"delete.png",
						() -> removeWaypoint(contextItem)
					));
				} else {
					popupMenu.add(mch.insertTriggerItem(null, 
						 TPStrings.get("BUTTON_TOOLTIP_FIXITEM") + distanceQualifier,
						 "bullet_ball_green.png",					 
						 () -> fixWaypoint(contextItem)
					));
				}
			}
			
			for (final TourItem contextItem : contextItems) {
				final String distanceQualifier = kmQualifier(contextItem.getDistance(), contextItems);
				final boolean state = contextItem.isShowInRoadbook();
				// The checkbox starts from isShowInRoadbook, but onShowInRoadbook toggles the
				// item's flag itself rather than reading the checkbox.
				popupMenu.add(mch.insertCheckBoxMenuItem(null, state, TPStrings.get("MENU_VIEW_SHOWIN_ROADBOOK") + distanceQualifier,
						(event, param, uuid) -> onShowInRoadbook(event, param, uuid, contextItem)
				));
			}
			
			for (final TourItem contextItem:contextItems) {
				final String distanceQualifier = kmQualifier(contextItem.getDistance(), contextItems);
				final JMenu submenu = new JMenu(TPStrings.get("MENU_VIEW_MARKIN_MAP_GPS") + distanceQualifier);
				popupMenu.add(submenu);

				// One ButtonGroup per item makes its markers mutually exclusive, and the
				// pre-selected one is the marker equal to the item's current marker type.
				final ButtonGroup group = new ButtonGroup();
				// EnumSet iterates in the enum's declaration order, so the submenu follows
				// ItemMarkerType's order, not the order written here.
				final EnumSet<ItemMarkerType> markers = EnumSet.of(
					ItemMarkerType.CATERING,ItemMarkerType.WATER,ItemMarkerType.TIMING,
					ItemMarkerType.WARN,ItemMarkerType.SUMMIT
				);
				for (final ItemMarkerType marker : markers) {
					final TourItemMarkerType type = TourItemMarkerTypeList.getTourItemMarkerType(marker);
					// The marker id string is handed over as the entry's argument;
					// onMarkInMapAndGps turns its param string back into a marker type.
					mch.insertRadioButtonSymbolMenuItem(submenu, group, type.equals(contextItem.getMarkerType()), 
						type.name,type.symbol,
						(event, param, uuid) -> onMarkInMapAndGps(event, param, uuid, contextItem),	
						type.id.toString()
					);
				}
				// The reset entry goes into the top-level menu after the submenu, not into the
				// submenu.
				popupMenu.add(mch.insertMenuItem(null, TPStrings.get("MENU_VIEW_RESET_ALL_MARKS") + distanceQualifier, 
						(event, param, uuid) -> onResetAllMarks(event, param, uuid, contextItem)
				));
			}
		}
		return popupMenu;
	}
	
	@SuppressWarnings("rawtypes")
	private String kmQualifier(final double distance,final List ifMultiple) {
		return (ifMultiple == null || ifMultiple.size() <= 1) ? "" : TPStrings.get("QUALIFIER_DISTANCE",fmtDistance.format(distance));
	}

	private void removeWaypoint(final TourItem contextItem) {
		final Day day=mapPanel.getTpa().getCurrentTour().getCurrentday();
		// Deletion runs inside undo.observeDelta so the day's undo can see the change; the repaint
		// is queued on the event thread.
		day.undo.observeDelta(() -> day.deleteTourItem(contextItem,uiState));
		SwingUtilities.invokeLater(mapPanel::repaintMap);
	}
	
	private void fixWaypoint(final TourItem unselected) {
		final Day day=mapPanel.getTpa().getCurrentTour().getCurrentday();
		// The item keeps its place in the day and only its type changes; recalc.nowOrLater then
		// updates the day's derived values.
		day.replaceWithType(unselected,TourItem.TYPE.SELECTABLE);
		day.recalc.nowOrLater();
		SwingUtilities.invokeLater(mapPanel::repaintMap);
	}

	/**
	 * Inserts the open-track landmark after the last selectable item at or before the item whose
	 * landmark starts the chosen path, all inside one undo delta.
	 */
	private void fixWaypoint(final Day.BestFit onOpenTrack) {
		final TourenplanerApp tpa=mapPanel.getTpa();
		final Day day=tpa.getCurrentTour().getCurrentday();
		day.undo.observeDelta(() -> {
			final Path path = day.getPathByIndex(onOpenTrack.pathIndex);
			final long startID = path.getStartID();
			final List<TourItem> tourItems = day.getTourItems();

			TourItem beforeCandidate = null, selectedBefore = null;
			// The selectable check runs before the id check, so a selectable start item picks
			// itself. For example, with items A(sel), B, C(sel), D and the path starting at D, C
			// is chosen; starting at B gives A. If no item's landmark matches startID, nothing is
			// inserted.
			for (int i = 0; i < tourItems.size(); i++) {
				final TourItem item = tourItems.get(i);
				if (item.getType() == TourItem.TYPE.SELECTABLE) beforeCandidate = item;
				if (item.getLandmark().getId() == startID) {
					selectedBefore = beforeCandidate;
					break;
				}
			}

			if (selectedBefore != null) {
				// Makes selectedBefore the current item before the INSERT_AFTER insertion below.
				day.setCur(selectedBefore);

				// im BRouter-Modus oder ohne passenden Pfad wird daraus ein CustomLandmark
				UserLandmark insert = onOpenTrack.userLandmark;
				final UiState uiState = tpa.uiState;
				final Position3D position = insert.getPosition();
				// A CustomLandmark at the same x, y and z replaces the track landmark when BRouter
				// insertion is on without Qdtp, or when guessBestPathFit finds no path at the
				// current scale limit.
				if (
					(uiState.isInsertBrouter() && !uiState.isInsertQdtp()) || 
					MapList.getInstance().guessBestPathFit(position.x,position.y,true,mapPanel.getScaleForLimit(),false,false,null)==null
				) insert =new CustomLandmark(position.x,position.y,position.getZ());

				final DijkstraEngine.DjkMode dijkstraMode = tpa.currenRoutingMode();
				final StatusOrTourItem item= day.addLandmark(insert,MapList.getInstance(),UiState.Insertmode.INSERT_AFTER,null,TourItem.TYPE.SELECTABLE,dijkstraMode);
				// On success the new item becomes current; otherwise selectedBefore stays current.
				if (item.is(StatusOrTourItem.InsertStatus.OK)) day.setCur(item.asTourItem());
				SwingUtilities.invokeLater(mapPanel::repaintMap);
			}
		});
	}

	public void onResetAllMarks(final ActionEvent event, final String param, final String uuid, final TourItem contextItem) {
		if (contextItem != null) {
			// Does nothing when neither marker is set; clearing the markers also turns off
			// roadbook display.
			if (contextItem.getMarkerType() != null || contextItem.getGPSMarkerType() != null) {
				// Löschen der Markierungen
				contextItem.setMarkerType(null);
				contextItem.setGPSMarkerType(null);
				contextItem.setShowInRoadbook(false);
				LOG.debug("Item {} ist in Karte und GPS nicht mehr markiert",contextItem.getLandmark().getNameOrID());
				mapPanel.repaintMap();
			}
		}
	}

	public void onShowInRoadbook(final ActionEvent event, final String param, final String uuid,final TourItem contextItem) {
		if (contextItem != null) {
			// If the user cancels the name prompt, the roadbook flag is left unchanged.
			if (checkCustomName(contextItem)) {
				// Function (de-)aktivieren
				contextItem.setShowInRoadbook(!contextItem.isShowInRoadbook());
				LOG.debug("Item {} wird im Roadbook angezeigt",contextItem.getLandmark().getNameOrID());
			}
		}
	}
	
	public void onMarkInMapAndGps(final ActionEvent event, final String param, final String uuid,final TourItem contextItem) {
		final TourItemMarkerType type = TourItemMarkerTypeList.getTourItemMarkerType(param);
		if (contextItem != null) {
			// The marker types are compared by reference, so choosing the marker already set does
			// nothing; because && short-circuits, the name prompt only appears when a change is
			// due.
			if ((contextItem.getMarkerType() == null || contextItem.getMarkerType() != type) && checkCustomName(contextItem)) {
				// Setzen der Markierungen
				contextItem.setMarkerType(type);
				// The map marker, GPS symbol and roadbook flag are set together, so a marked item
				// always shows in the roadbook.
				contextItem.setGPSMarkerType(type.symbolTCX);
				contextItem.setShowInRoadbook(true);
				LOG.debug("Item {} wird als {} in Karte und GPS markiert",contextItem.getLandmark().getNameOrID(),type.id);
				mapPanel.repaintMap();
			}
		}
	}

	private boolean checkCustomName(final TourItem item) {
		// Abfrage des Namens, wenn bisher kein Name vorhanden ist
		if (OtherUtils.isEmpty(item.getLandmark().getName()) && OtherUtils.isEmpty(item.getCustomName())) {
			final ValueInputDialog dialog = new ValueInputDialog(TourenplanerApp.getMainWnd(),
					"DLG_VALUEINPUT_CUSTOMNAME_HEADER", "DLG_VALUEINPUT_CUSTOMNAME", null,
					1, "");
			dialog.setVisible(true);
			if (dialog.pressedOK) {
				item.setCustomName(dialog.val);
				item.setRoadbookName(dialog.val);
				item.setGPSName(dialog.val);
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void actionPerformed(final ActionEvent event) {
		boolean bHandled = false;
		// Looks up the callback by the clicked component; a callback's exception is logged and
		// counted as handled, so only unknown sources log the second error.
		final UiClick.WithArg fkt = menuitems.get(event.getSource());
		if (fkt != null) {
			// Methode aus Liste ausführen
			try {
				fkt.click.onClick(event, fkt.arg ,fkt.getUuid());
				bHandled = true;
			} catch (final Exception exc) {
				LOG.error("Fehler bei Ausführung der Menüaktion", exc);
				bHandled = true;
			}
		}

		if (!bHandled) {
			LOG.error("Unbekannte event.getSource(): {}",event.getSource().getClass());
		}
	}
}
