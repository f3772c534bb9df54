/*
 * Turns mouse events on a map panel into tour-planner actions and keeps the interaction state they
 * share. mousePressed records a drag anchor (a tour item, or a point on one of the current day's
 * paths) and a start point. mouseDragged then previews an alternative route through the pointer,
 * draws a Shift rectangle, or tracks a plain left-button drag. mouseReleased either zooms to the
 * rectangle or commits the drag as a new tour item. mouseClicked tests, in order, paths, tour
 * items, landmarks, path points, custom points and imported GPS tracks, and may insert through
 * insertItem. Edits made by a click or a drag run inside the day's undo observer.
 */
package de.elbelio.tourenplaner.client;

import com.google.common.collect.ImmutableList;
import com.waldura.tw.DijkstraEngine.DjkMode;

import de.elbelio.tourenplaner.client.StatusOrTourItem.InsertStatus;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.GPSPathEditDialog;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.common.map.CustomLandmark;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.UserLandmark;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.tour.TourItem.TYPE;
import de.elbelio.tourenplaner.common.tour.TourItem.TiMatcher;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.OsCompatibility;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import de.elbelio.tourenplaner.dataimport.ImportedPath;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UiState {
    private static final Logger LOG = LoggerFactory.getLogger(UiState.class);

    /**
     * Only INSERT_NONE makes a click select rather than insert, and SELECT_PATH makes a click pick
     * paths instead of places. insertItem inserts before for INSERT_BEFORE and after for every
     * other mode.
     */
    public enum Insertmode {
	INSERT_NONE, INSERT_AFTER, INSERT_BEFORE, SELECT_PATH
    }

    public enum MapVisibility {
	VISIBLE_NONE, VISIBLE_PART, VISIBLE_COMPLETE
    }

    /**
     * The persistent mode that mouseClicked and insertItem read. Key-held overrides are stored
     * separately and do not change this value.
     */
    private Insertmode insertmode = Insertmode.INSERT_NONE;
    /**
     * Stack of modes held by key presses, with the newest on top. Each mode appears at most once.
     */
    private final ArrayDeque<Insertmode> insertmodeOverrides = new ArrayDeque<>();
    protected boolean askForTourStart = true;
    public boolean disableOrtSelection = false;
    private Landmark lasthotel = null;
    private final List<Path> selectedPaths = new ArrayList<Path>();
    public final List<Landmark> taggedLandmarks = new ArrayList<Landmark>();
    public Landmark gpsEditLandmark = null;
    private boolean insertCustom = false;
    private boolean insertBrouter = false;
    private boolean insertQdtp = true;
    public final DrawSettings drawsettings = new DrawSettings();
    public TourItem lastTourItem = null;
    public Landmark lasttooltipitem = null;
    public long lasttooltip_x = -1, lasttooltip_y = -1;

    public UiState() {
    }

    public void setInsertmode(Insertmode insertMode) {
	this.insertmode = insertMode;
    }

    /**
     * Removing the mode before pushing it moves a mode that is already held to the top instead of
     * duplicating it. For example, push AFTER, push BEFORE, push AFTER gives [AFTER, BEFORE], and
     * a later pop of AFTER leaves BEFORE on top.
     */
    public void pushInsertmode(Insertmode insertMode) {
	insertmodeOverrides.remove(insertMode);
	insertmodeOverrides.push(insertMode);
    }

    /**
     * Removes the mode wherever it sits, so modes may be released in any order. Popping a mode
     * that is not held does nothing.
     */
    public void popInsertmode(Insertmode insertMode) {
	insertmodeOverrides.remove(insertMode);
    }

    public Insertmode getClickedInsertMode() {
	return insertmode;
    }

    /**
     * Returns null when no override is held, because ArrayDeque.peek returns null on an empty
     * deque.
     */
    public Insertmode getKeyInsertMode() {
	return insertmodeOverrides.peek();
    }

    public void setAskForTourStart(boolean askForTourStart) {
	this.askForTourStart = askForTourStart;
    }

    public boolean getAskForTourStart() {
	return askForTourStart;
    }

    /**
     * Has three exclusive branches: a replanning drag started by mousePressed, a Shift drag that
     * draws a zoom rectangle, and a drag with only the left button that passes start and end
     * points to dragGraphic.
     */
    public void mouseDragged(MouseEvent e, IMapPanelInterface m_Panel) {
	TourenplanerApp tpa = m_Panel.getTpa();
	Point2D.Double point;
	if (startDragPlanning != null) {
	    // Moves of less than 10 pixels from the press point are ignored. Once the threshold is
	    // crossed the marker is cleared, so later small moves still update the preview.
	    // mouseReleased also commits only after the marker has been cleared.
	    if ((dragStartedAtAndNotOverThreshold != null) && (dragStartedAtAndNotOverThreshold.distance(e.getX(), e.getY()) < 10)) {
		return; // drag is under threshold
	    } else {
		dragStartedAtAndNotOverThreshold = null; // over threshold, but
							 // not relevant
		// anymore
	    }

	    Tour currentTour = tpa.getCurrentTour();
	    Day day = currentTour.getCurrentday();

	    point = m_Panel.screenToUser(e.getX(), e.getY(), new Point2D.Double());
	    boolean bNeedRepaint = false;

	    Path rcPath = null;
	    // The temporary landmark from the previous drag event is detached before a new one is
	    // tried, so at most one stays registered.
	    if (lastDragTemp != null) {
		lastDragTemp.deregisterAllPeers();
		lastDragTemp = null;
	    }
	    if (tpa.uiState.isInsertQdtp()) {
		// The pointer is snapped to the road that fits best, and the closest point on that road
		// becomes the via point of the alternative route.
		rcPath = MapList.getInstance().guessBestPathFit(point.x, point.y, false, m_Panel.getScaleForLimit(), false, false, null);
		if (rcPath != null) {
		    Point2D.Double nearbyPos = rcPath.getMinimalDistancePosition(new Position3D(point.x, point.y));
		    lastDragTemp = day.tryAlternative(idxPathStartPlanning, idxTourItemStartPlanning, rcPath, nearbyPos);
		    if (lastDragTemp != null) {
			bNeedRepaint = true;
		    }
		} else {
		    // Without a road under the pointer, any preview is dropped. A repaint is needed only
		    // if a preview was showing.
		    if (day.hasAlternative()) {
			// no alt route went away, we are back again
			bNeedRepaint = true;
		    }
		    day.resetAlternative();
		}
	    }
	    // Brouter is tried only when no road was found, either because Qdtp insertion is off or
	    // because nothing matched. It gets a null path and the raw pointer position.
	    if (rcPath == null && tpa.uiState.isInsertBrouter()) {
		lastDragTemp = day.tryAlternative(idxPathStartPlanning, idxTourItemStartPlanning, rcPath, new Position3D(point.x, point.y));
		if (lastDragTemp != null) {
		    bNeedRepaint = true;
		}
	    }
	    if (bNeedRepaint) {
		m_Panel.repaintMap();
	    }
	} else if ((e.getModifiers() & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK) {
	    m_Panel.rectZoom(e);
	} else if (e.getModifiers() == InputEvent.BUTTON1_MASK) {
	    // The start point is normally set by mousePressed. If it is missing, the first drag event
	    // sets it and later events supply the end point.
	    if (m_StartPoint == null) {
		m_StartPoint = m_Panel.screenToUser(new Point2D.Float(e.getX(), e.getY()));
	    } else {
		m_EndPoint = m_Panel.screenToUser(new Point2D.Float(e.getX(), e.getY()));
		m_Panel.dragGraphic((float) m_StartPoint.getX(), (float) m_EndPoint.getX(), (float) m_StartPoint.getY(), (float) m_EndPoint.getY());
	    }
	}
    }

    /**
     * Drag-replanning state, reset and set in mousePressed and used by mouseDragged and
     * mouseReleased. A non-null startDragPlanning means a replanning drag is active.
     */
    Landmark startDragPlanning = null;
    Point dragStartedAtAndNotOverThreshold = null;
    UserLandmark lastDragTemp = null;
    /**
     * At most one of the two indices is set and the other is -1: either the index of the dragged
     * tour item, or the index of the day path that was grabbed. Both are -1 when there is no
     * anchor.
     */
    int idxPathStartPlanning = -1;
    int idxTourItemStartPlanning = -1;

    /**
     * Start and end points in map coordinates, plus the press position in screen pixels.
     * mouseReleased uses the screen position for its movement checks.
     */
    Point2D.Double m_StartPoint, m_StartPointScreen;
    Point2D.Double m_EndPoint;

    {
	m_StartPoint = null;
	m_StartPointScreen = null;
	m_EndPoint = null;

    }

    public boolean isInsertCustom() {
	return insertCustom;
    }

    public boolean isInsertBrouter() {
	return insertBrouter;
    }

    public boolean isInsertQdtp() {
	return insertQdtp;
    }

    public void setInsertCustom(boolean insertCustom) {
	this.insertCustom = insertCustom;
    }

    public void setInsertBrouter(boolean insertBrouter) {
	this.insertBrouter = insertBrouter;
    }

    public void setInsertQdtp(boolean insertQdtp) {
	this.insertQdtp = insertQdtp;
    }

    public Landmark getLasthotel() {
	return lasthotel;
    }

    public void setLasthotel(Landmark hotel) {
	this.lasthotel = hotel;
    }

    /**
     * Returns the live list, so callers such as mouseClicked and insertItem change the selection
     * directly.
     */
    public List<Path> getSelectedPaths() {
	return selectedPaths;
    }

    public void resetSelectedPaths() {
	selectedPaths.clear();
    }

    public void addSelectedPath(Path path) {
	selectedPaths.add(path);
    }

    /**
     * Negative screen coordinates are ignored. The click is handled inside the day's undo
     * observer, with some early returns that skip the GPS and region checks. Path selection is
     * active when Shift and Alt are both held or when the clicked mode is SELECT_PATH.
     */
    public void mouseClicked(MouseEvent e, IMapPanelInterface m_Panel) {
	int xScreenpos = e.getX(), yScreenpos = e.getY();
	if ((yScreenpos >= 0) && (xScreenpos >= 0)) {
	    int modifiers = e.getModifiersEx();
	    TourenplanerApp tpa = m_Panel.getTpa();
	    boolean ortsSelectionEnabled = !disableOrtSelection;
	    // What can be clicked:
	    // a. Tour Items
	    // b. Landmarks
	    // c. Paths
	    boolean bPathSelectMode = ((modifiers & InputEvent.SHIFT_DOWN_MASK) > 0 && (modifiers & InputEvent.ALT_DOWN_MASK) > 0)
		    || (getClickedInsertMode() == Insertmode.SELECT_PATH);
	    Point2D.Double point = m_Panel.screenToUser(xScreenpos, yScreenpos, new Point2D.Double());
	    Day day = tpa.getCurrentTour().getCurrentday();
	    day.undo.observeDelta(() -> {
		Landmark rcItem = null;
		Path path = null;
		MapList maps = MapList.getInstance();
		boolean bNeedRepaint = false;
		// Matches paths with a tolerance of 50. Without Ctrl/Meta the selection is replaced, and
		// with it the path is added. onPathSelected fires only for a path that was not already
		// selected.
		if (bPathSelectMode) {
		    // b) Paths
		    path = maps.guessBestPathFit(point.x, point.y, true, 50, false, false, null);
		    if (path != null) {
			List<Path> selectedPaths = getSelectedPaths();
			if ((modifiers & OsCompatibility.KE_CTRLMETA_DOWN_MASK) == 0) {
			    selectedPaths.clear();
			}
			if (!selectedPaths.contains(path)) {
			    selectedPaths.add(path);
			    // nearly as if a landmark has been selected
			    tpa.onPathSelected();
			}
			bNeedRepaint = true;
			gpsEditLandmark = null;
		    }
		} else if (ortsSelectionEnabled) {
		    // a) Touritems
		    boolean isInsertMode = insertmode != Insertmode.INSERT_NONE || (modifiers & OsCompatibility.KE_CTRLMETA_DOWN_MASK) > 0
			    || (modifiers & InputEvent.ALT_DOWN_MASK) > 0;
		    // When not inserting, clicking a selectable tour item cycles through the items at the
		    // same place. With peers [A,B,C] and B current, (1+1)%3 gives C; with C current,
		    // (2+1)%3 gives A. If the current item is not among the peers, the clicked item
		    // becomes current.
		    if (!isInsertMode) {
			TourItem tourItem = day.getTourItemForScreenPos(e.getX(), e.getY(), m_Panel, 10, TourItem::isSelectable);
			if (tourItem != null) {
			    ImmutableList<TourItem> peers = tourItem.getGeosynonyms(day);
			    int indexOfOld = peers.indexOf(day.getCur());
			    if (indexOfOld >-1) {
				tourItem = peers.get((indexOfOld + 1) % peers.size());
			    }
			    day.setCur(tourItem);
			    m_Panel.repaintMap();
			    return;
			}
		    }
		    // b) LandMarks
		    rcItem = maps.guessBestLandmarkFit(point.x, point.y, xScreenpos, yScreenpos, drawsettings, m_Panel, null);
		    // Cleared on every landmark test, so lasthotel holds only the latest landmark of type
		    // 4 or 5. A pick of that type also clears the current item and ends the click.
		    setLasthotel(null);
		    if ((rcItem != null) && ((rcItem.getType() == 4) || (rcItem.getType() == 5))) {
			setLasthotel(rcItem);
			m_Panel.repaintMap();
			day.setCur(null);
			return;
		    } else {
			LOG.debug("guessBestLandmarkFit returns {} for {}", rcItem == null ? "NULL" : rcItem.getNameAndID(), point);
			// With no landmark hit, a point on a nearby road becomes a new UserLandmark. This
			// happens only if that point lies within 25 screen pixels on both axes.
			if (rcItem == null) {
			    // c) Paths
			    path = maps.guessBestPathFit(point.x, point.y, true, 50, false, false, null);
			    if (path != null) {
				Point2D.Double nearbyPos = path.getMinimalDistancePosition(point);
				if (nearbyPos != null) {
				    Point2D.Double nearbyPosScr = m_Panel.userToScreen(nearbyPos);
				    if ((Math.abs(xScreenpos - nearbyPosScr.getX()) < 25) && (Math.abs(yScreenpos - nearbyPosScr.getY()) < 25)) {
					rcItem = new UserLandmark(nearbyPos.x, nearbyPos.y, 0);
				    }
				}
			    }
			}
		    }
		    // An existing custom landmark is reused only if it lies within 5 pixels on both axes.
		    // Otherwise a new one is created and added to the engine's list, so with custom
		    // insertion on, rcItem is never null after this block.
		    if (rcItem == null && isInsertCustom()) {
			TourenplanerEngine tpe = TourenplanerEngine.getInstance();
			rcItem = tpe.getBestCustomLandmark(new Position3D(point.x, point.y, 0));
			if (rcItem == null) {
			    LOG.debug("getBestCustomLandmark returns NULL");
			} else {
			    LOG.debug("getBestCustomLandmark returns {}", rcItem.getNameAndID());
			}
			if (rcItem != null) {
			    Point2D.Double rcItemScr = m_Panel.userToScreen(new Point2D.Double(rcItem.getPosition().getX(), rcItem.getPosition().getY()));
			    if (Math.abs(xScreenpos - rcItemScr.getX()) > 5 || Math.abs(yScreenpos - rcItemScr.getY()) > 5) {
				rcItem = null;
			    }
			}
			if (rcItem == null) {
			    rcItem = new CustomLandmark(point.x, point.y, 0);
			    tpe.getCustomLandmarks().add(rcItem);
			}
		    }
		    if (rcItem != null) {
			TourItem inserted = null;
			// see if we just start a new tour
			if (tpa.getAskForTourStart() && day.getTourItems().size() == 0 && day.getCurrentLandmark() != null
				&& (modifiers & OsCompatibility.KE_CTRLMETA_DOWN_MASK) <= 0 && GPSPathEditDialog.currentinstance == null) {
			    String msg = TPStrings.get("QUESTION_STARTTOUR");
			    // When the tour's size exceeds 1, a different question string is used.
			    if (tpa.getCurrentTour().getSize() > 1) {
				msg = TPStrings.get("QUESTION_STARTDAY");
			    }
			    int rc = JOptionPane.showOptionDialog(m_Panel.asComponent(), msg, TPStrings.get("COMMON_MSGBOX_TITLE"),
				    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, TourenplanerApp.getImageIcon("help2_48.png"), null,
				    null);
			    if (rc == JOptionPane.YES_OPTION) {
				setInsertmode(UiState.Insertmode.INSERT_AFTER);
				tpa.updateSelmodeButtons();
				inserted = insertItem(tpa, m_Panel.asComponent(), rcItem, e);
			    } else {
				tpa.setAskForTourStart(false);
			    }
			}
			if (inserted == null) {
			    // Selects among the tour items whose landmark is this exact object; items are
			    // compared by identity. The last such item wins, unless the current item is a
			    // geosynonym of one of them, in which case the peer after it is chosen. With no
			    // match, a disconnected item wraps the landmark.
			    if (!isInsertMode) {
				TourItem nextCur = null;
				for (TourItem ti : day.getTourItems()) {
				    if (ti.getLandmark() != rcItem) {
					continue;
				    }
				    nextCur = ti;
				    ImmutableList<TourItem> peers = nextCur.getGeosynonyms(day);
				    int idxCur = peers.indexOf(day.getCur());
				    if (idxCur > -1) {
					nextCur = peers.get((idxCur + 1) % (peers.size()));
					break;
				    }
				}
				if (nextCur == null) {
				    nextCur = TourItem.disconnected(rcItem);
				}
				day.setCur(nextCur);
				bNeedRepaint = true;
			    } else {
				// A non-selectable current item is made SELECTABLE so the insert can anchor on it.
				// If the insert fails, its old type is restored; if it succeeds, the item stays
				// SELECTABLE.
				TourItem oldCur = day.getCur();
				TYPE typeBefore = null;
				if (oldCur != null && !oldCur.isSelectable()) {
				    typeBefore = oldCur.getType();
				    day.replaceWithType(oldCur, TYPE.SELECTABLE);
				}
				inserted = insertItem(tpa, m_Panel.asComponent(), rcItem, e);
				if (inserted == null) {
				    if (typeBefore != null) {
					day.replaceWithType(oldCur, typeBefore);
				    }
				}
				bNeedRepaint = true;
			    }
			}
			gpsEditLandmark = null;
		    }
		}

		// Nothing was hit, so the nearest visible imported track is searched. Distances come from
		// CoordinateUtils.getRealDistance, and a track is kept only below 50. A hit places
		// gpsEditLandmark at the closest track point and clears the current item.
		if (rcItem == null && path == null) {
		    // try GPS-Path

		    ImportedPath bestfitpath = null;
		    double bestfitdistance = Double.MAX_VALUE;
		    Position3D p1 = new Position3D(point.x, point.y);
		    ImportedData importdata = tpa.importeddata;
		    if (importdata != null && importdata.isVisible()) {
			List<ImportedPath> listGPS = importdata.getImportedPaths();
			int iShowUpTo = importdata.getVisibleUpTo();

			// A value of -1 means every imported path is visible.
			if (iShowUpTo == -1)
			    iShowUpTo = listGPS.size();

			for (int i = 0; i < iShowUpTo; i++) {
			    ImportedPath importedpath = listGPS.get(i);
			    double distance = CoordinateUtils.getRealDistance(p1, importedpath.getPath().getMinimalDistancePosition(p1));
			    if (distance < bestfitdistance) {
				bestfitdistance = distance;
				bestfitpath = importedpath;
			    }
			}
		    }

		    int limit = 50;
		    if (bestfitdistance >= limit) {
			bestfitpath = null;
		    }

		    if (bestfitpath != null) {
			Point2D.Double minDistancePositon = bestfitpath.getPath().getMinimalDistancePosition(p1);
			gpsEditLandmark = new UserLandmark(minDistancePositon.getX(), minDistancePositon.getY(), 0);
			day.setCur(null);
			bNeedRepaint = true;
		    }
		}

		// With Qdtp insertion on, clicking into a region that is not loaded offers to load it. The
		// region key is sent as "countryId,regionId".
		if (isInsertQdtp()) {
		    Region region = tpa.findRegion(new Position3D(point.x, point.y));
		    if (region != null && !TourenplanerEngine.isRegionLoaded(region.getID(), region.getCountry().getID())) {
			String s = TPStrings.get("MSG_REGION_NOT_LOADED", region.getName());
			int rc = JOptionPane.showOptionDialog(m_Panel.asComponent(), s, TPStrings.get("COMMON_MSGBOX_TITLE"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, TourenplanerApp.getImageIcon("help2_48.png"), null, null);
			if (rc == JOptionPane.YES_OPTION) {
			    tpa.onMapLoadRegion(null, region.getCountry().getID() + "," + region.getID(), null);
			    bNeedRepaint = true;
			}
		    }
		}

		if (bNeedRepaint) {
		    m_Panel.repaintMap();
		}
	    });
	    LOG.debug("Tour modified: {}",tpa.getCurrentTour().isModified());
	}
    }

    /**
     * Clears the path selection, then inserts before when the clicked mode is INSERT_BEFORE or Alt
     * is held, and after otherwise. Each error status is turned into a warning dialog. Only OK
     * makes the new item current and returns it. Every other result returns null, as does a
     * missing current day, and a status not handled below shows no message.
     */
    public TourItem insertItem(TourenplanerApp tpa, Component component, Landmark rcItem, MouseEvent e) {
	TourItem ret = null;
	int modifiers = e.getModifiersEx();
	getSelectedPaths().clear();
	Insertmode insertmode = getClickedInsertMode();
	Tour currentTour = tpa.getCurrentTour();
	Day currentday = currentTour.getCurrentday();
	if (currentday == null)
	    return null;

	boolean bInsertBefore = true;
	DjkMode dijkstraMode = tpa.currenRoutingMode();
	StatusOrTourItem res;
	if ((insertmode == Insertmode.INSERT_BEFORE) || ((modifiers & InputEvent.ALT_DOWN_MASK) > 0)) {
	    res = currentday.addLandmark(rcItem, MapList.getInstance(), Insertmode.INSERT_BEFORE, (Path) null, TYPE.SELECTABLE,
		    dijkstraMode);
	} else {
	    bInsertBefore = false;
	    res = currentday.addLandmark(rcItem, MapList.getInstance(), Insertmode.INSERT_AFTER, (Path) null, TYPE.SELECTABLE,
		    dijkstraMode);
	}
	String msg = null;
	if (res.is(InsertStatus.NOPATHITEMSELECTED)) {
	    msg = TPStrings.get("ERROR_INSERT_LANDMARK_NOPATHITEM_SELECTED");
	} else if (res.status() == InsertStatus.NOPATH) {
	    // Tells a landmark without any paths apart from one that has paths but could not be routed
	    // to.
	    msg = (rcItem.getPaths() == null || rcItem.getPaths().size() == 0) ? TPStrings.get("ERROR_INSERT_LANDMARK_NOTCONNECTED")
		    : TPStrings.get("ERROR_INSERT_LANDMARK_NOPATH");
	} else if (res.status() == InsertStatus.CURRENT_NOT_IN_PATH) {
	    msg = bInsertBefore ? TPStrings.get("ERROR_INSERT_LANDMARK_NOTINDAY") : TPStrings.get("ERROR_INSERT_LANDMARK_NOTINDAY2");
	} else if (res.status() == InsertStatus.NONEXTPATH || res.status() == InsertStatus.NOPREVIOUSPATH) {
	    // The message is built as MSG1_a, then hint1 in parentheses if non-empty, then MSG1_b,
	    // then c for a missing next path or d for a missing previous one, then e, hint2 in
	    // parentheses and f. For example, hint1 "X" yields "a (X) b…".
	    String statushint1 = currentday.getStatusHint1();
	    String statushint2 = currentday.getStatusHint2();
	    StringBuilder sbRes = new StringBuilder();
	    sbRes.append(TPStrings.get("ERROR_INSERT_LANDMARK_MSG1_a"));
	    sbRes.append(" ");
	    if ((statushint1 != null) && (statushint1.length() > 0)) {
		sbRes.append("(");
		sbRes.append(statushint1);
		sbRes.append(") ");
	    }
	    sbRes.append(TPStrings.get("ERROR_INSERT_LANDMARK_MSG1_b"));
	    if (res.is(InsertStatus.NONEXTPATH)) {
		sbRes.append(TPStrings.get("ERROR_INSERT_LANDMARK_MSG1_c"));
	    } else {
		sbRes.append(TPStrings.get("ERROR_INSERT_LANDMARK_MSG1_d"));
	    }
	    sbRes.append(" ");
	    sbRes.append(TPStrings.get("ERROR_INSERT_LANDMARK_MSG1_e"));
	    sbRes.append(" ");
	    if ((statushint2 != null) && (statushint2.length() > 0)) {
		sbRes.append("(");
		sbRes.append(statushint2);
		sbRes.append(") ");
	    }
	    sbRes.append(TPStrings.get("ERROR_INSERT_LANDMARK_MSG1_f"));
	    msg = sbRes.toString();
	} else if (res.is(InsertStatus.OK)) {
	    TourItem tourItem = res.asTourItem();
	    currentday.setCur(tourItem);
	    ret = tourItem;
	}
	if (msg != null) {
	    JOptionPane.showMessageDialog(component, msg, TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
		    TourenplanerApp.getImageIcon("information2_48.png"));
	}
	// The tooltip landmark is cleared after every insert attempt, whether or not it succeeded.
	lasttooltipitem = null;
	if (ret != null) {
	    tpa.updateDaypanelTitle(currentday);
	}
	return ret;
    }

    /**
     * A double click only offers to load a region that is not yet loaded under the pointer. It
     * does not change the tour.
     */
    public void mouseDoubleclicked(MouseEvent e, IMapPanelInterface m_Panel) {
	int xScreenpos = e.getX(), yScreenpos = e.getY();
	TourenplanerApp tpa = m_Panel.getTpa();
	Point2D.Double point = m_Panel.screenToUser(new Position3D(xScreenpos, yScreenpos));
	Region region = tpa.findRegion(new Position3D(point.x, point.y));
	if (region != null && !TourenplanerEngine.isRegionLoaded(region.getID(), region.getCountry().getID())) {
	    String s = TPStrings.get("MSG_REGION_NOT_LOADED", region.getName());
	    int rc = JOptionPane.showOptionDialog(m_Panel.asComponent(), s, TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION,
		    JOptionPane.QUESTION_MESSAGE, TourenplanerApp.getImageIcon("help2_48.png"), null, null);
	    if (rc == JOptionPane.YES_OPTION) {
		tpa.onMapLoadRegion(null, region.getCountry().getID() + "," + region.getID(), null);
		m_Panel.repaintMap();
	    }
	}

    }

    /**
     * All drag state is reset first, so a press that finds no anchor cannot reuse an old one.
     * Presses above the panel (y < 0) are converted and forwarded to the tabbed pane. A Shift
     * press starts a zoom rectangle. A left-button press with no modifier records the start point
     * and looks for a replanning anchor.
     */
    public void mousePressed(MouseEvent e, IMapPanelInterface m_Panel) {
	TourenplanerApp tpa = m_Panel.getTpa();

	idxTourItemStartPlanning = -1;
	idxPathStartPlanning = -1;

	startDragPlanning = null;
	if (lastDragTemp != null) {
	    lastDragTemp.deregisterAllPeers();
	    lastDragTemp = null;
	}
	if (e.getY() < 0) {
	    tpa.tabbedPane.dispatchEvent(SwingUtilities.convertMouseEvent((Component) e.getSource(), e, tpa.tabbedPane));
	} else {
	    if ((e.getModifiers() & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK) {
		m_StartPointScreen = new Point2D.Double(e.getX(), e.getY());
		m_StartPoint = m_Panel.screenToUser(m_StartPointScreen);
		m_EndPoint = null;
		m_Panel.setStartPos(e.getX(), e.getY());
	    }
	    if (e.getModifiers() == InputEvent.BUTTON1_MASK) {
		m_StartPointScreen = new Point2D.Double(e.getX(), e.getY());
		m_StartPoint = m_Panel.screenToUser(m_StartPointScreen);
		m_EndPoint = null;
		m_Panel.setStartPos(e.getX(), e.getY());

		// we might start hovering a landmark which could be used for replanning
		{
		    Day day = m_Panel.getTpa().getCurrentTour().getCurrentday();
		    // Looks for any tour item within 10 pixels and chooses among its geosynonyms. The
		    // current item is used if it is a peer. Otherwise, if the current item is selectable,
		    // the peer with the nearest distance value is used, with ties going to the later peer
		    // because of <=; for example, current 12 with peers 10 and 14 picks 14. Otherwise the
		    // last peer is used.
		    TourItem tourItemForScreenPos = day.getTourItemForScreenPos(e.getX(), e.getY(), m_Panel, 10, TiMatcher.all);
		    if (tourItemForScreenPos != null) {
			ImmutableList<TourItem> peers = tourItemForScreenPos.getGeosynonyms(day);
			TourItem cur = day.getCur();
			if (peers.contains(cur)) {
			    tourItemForScreenPos = cur;
			} else if (cur != null && cur.isSelectable()) {
			    double bestDist = Double.MAX_VALUE;
			    for (TourItem p : peers) {
				double abs = Math.abs(p.getDistance() - cur.getDistance());
				if (abs <= bestDist) {
				    tourItemForScreenPos = p;
				    bestDist = abs;
				}
			    }
			} else if (!peers.isEmpty()) {
			    // by convention use the last one
			    tourItemForScreenPos = peers.get(peers.size() - 1);
			}

			startDragPlanning = tourItemForScreenPos.getLandmark();
			dragStartedAtAndNotOverThreshold = new Point(e.getX(), e.getY());

			idxTourItemStartPlanning = day.getTourItems().indexOf(tourItemForScreenPos);
			idxPathStartPlanning = -1;

		    } else {
			// we might start hovering over a path which could be used for replanning
			Point2D.Double point = m_Panel.screenToUser(new Position3D(e.getX(), e.getY()));
			// With no item hit, the anchor is a point on a day path within 5 pixels. A candidate
			// is chosen only if there is a current item: the last one if the current item is not
			// selectable, else the one whose distance is nearest, with ties going to the later
			// candidate. Without a current item there is no anchor.
			List<Day.BestFit> bestfits = getItemOnDay(e.getX(), e.getY(), point, m_Panel);
			Day.BestFit bestfit = null;
			if (!bestfits.isEmpty()) {
			    TourItem cur = day.getCur();
			    if (cur != null) {
				if (!cur.isSelectable()) {
				    // if the cur exists, but not repesented at the by path start, try to chose the last
				    // point
				    bestfit = bestfits.get(bestfits.size() - 1);
				} else {
				    double distance = cur.getDistance();
				    double bestDiff = Double.MAX_VALUE;
				    for (Day.BestFit candidate : bestfits) {
					double diff = Math.abs(distance - candidate.distance);
					if (diff <= bestDiff) {
					    bestfit = candidate;
					    bestDiff = diff;
					}
				    }
				}
			    }
			}
			startDragPlanning = bestfit != null ? bestfit.userLandmark : null;

			if (startDragPlanning != null) {
			    dragStartedAtAndNotOverThreshold = new Point(e.getX(), e.getY());

			    idxPathStartPlanning = bestfit.pathIndex;
			    idxTourItemStartPlanning = -1;

			    LOG.debug("startDrag at path {} to {}", idxPathStartPlanning, startDragPlanning.getId());
			}
		    }
		}
	    }
	}
    }

    /**
     * Rejects a click quickly if it falls outside the day's extent, converted to screen pixels and
     * widened by 10 pixels. The y test treats the upper-right corner as the smaller screen y.
     * Remaining candidates must lie within 5 pixels on both axes. An empty list is returned for a
     * missing day, an invalid extent or a point outside the box.
     */
    public List<Day.BestFit> getItemOnDay(int screenx, int screeny, Point2D.Double mapPoint, IMapPanelInterface m_Panel) {
	Day day=m_Panel.getTpa().getCurrentTour().getCurrentday();
	if (day!=null) {
	    Extent ext = day.getExtent();
	    if (ext.isValid()) {
		Point2D.Double rcItemScrLL = m_Panel.userToScreen(ext.getLl());
		Point2D.Double rcItemScrUR = m_Panel.userToScreen(ext.getUr());
		if ((rcItemScrLL.getX() - 10 < screenx) && (rcItemScrUR.getX() + 10 > screenx) && 
		    (rcItemScrUR.getY() - 10 < screeny) && (rcItemScrLL.getY() + 10 > screeny))
		{
		    List<Day.BestFit> bestfits = day.getBestFits(mapPoint, (candidate) -> {
			Point2D.Double rcItemScr = m_Panel.userToScreen(candidate);
			return Math.abs(rcItemScr.getX() - screenx) < 5 && Math.abs(rcItemScr.getY() - screeny) < 5;				    
		    });
		    return bestfits;
		}
	    }
	}
	return ImmutableList.of();
    }
    
    public void mouseReleased(MouseEvent e, IMapPanelInterface m_Panel) {
	TourenplanerApp tpa = m_Panel.getTpa();

	// zoom via mouse
	if ((e.getModifiers() & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK) {
	    Point2D.Float EndPointScreen = new Point2D.Float(e.getX(), e.getY());
	    // Zooms only if the rectangle is more than 15 pixels wide and more than 15 pixels high.
	    // The corners are sorted with min and max, so any drag direction gives a valid extent.
	    if (Math.abs(m_StartPointScreen.getX() - EndPointScreen.getX()) > 15 && Math.abs(m_StartPointScreen.getY() - EndPointScreen.getY()) > 15) {
		m_EndPoint = m_Panel.screenToUser(EndPointScreen);
		Position3D ll = new Position3D(Math.min(m_StartPoint.getX(), m_EndPoint.getX()), Math.min(m_StartPoint.getY(), m_EndPoint.getY()));
		Position3D ur = new Position3D(Math.max(m_StartPoint.getX(), m_EndPoint.getX()), Math.max(m_StartPoint.getY(), m_EndPoint.getY()));
		m_Panel.zoomTo(new Extent(ll, ur));
	    }
	    m_Panel.repaintMap();
	} else {
	    m_Panel.resetRectZoom();
	}
	// Commits a replanning drag only if there is an anchor, the 10-pixel threshold was crossed,
	// and both the x and the y coordinate differ from the press position.
	if (startDragPlanning != null && dragStartedAtAndNotOverThreshold == null
		&& (m_StartPointScreen.getX() != e.getX() && m_StartPointScreen.getY() != e.getY())) {
	    Day day = tpa.getCurrentTour().getCurrentday();
	    day.undo.observeDelta(() -> {
		// The anchor and the preview route are cleared before the real edit, so the preview never
		// stays in the day.
		startDragPlanning = null;
		day.resetAlternative();
		TourItem selectedBefore = null;
		Point2D.Double point = m_Panel.screenToUser(new Position3D(e.getX(), e.getY()));

		Path rcPath = null;
		Point2D.Double nearbyPos = null;
		rcPath = MapList.getInstance().guessBestPathFit(point.x, point.y, false, m_Panel.getScaleForLimit(), false, false, null);
		if (rcPath != null) {
		    nearbyPos = rcPath.getMinimalDistancePosition(new Position3D(point.x, point.y));
		}

		List<TourItem> tourItems = day.getTourItems();
		// For a path anchor, walks the tour items in order and remembers the last selectable one,
		// stopping at the item on the path's start landmark. If no item has that id, the last
		// selectable item of the whole day is used.
		if (idxPathStartPlanning != -1) {
		    Path path = day.getPathByIndex(idxPathStartPlanning);
		    long startID = path.getStartID();
		    for (int i = 0; i < tourItems.size(); ++i) {
			TourItem item = tourItems.get(i);
			if (item.isSelectable()) {
			    selectedBefore = item;
			}
			if (item.getLandmark().getId() == startID) {
			    break;
			}
		    }
		}
		// For a tour-item anchor, the nearest SELECTABLE item before the dragged one becomes the
		// anchor.
		if (selectedBefore == null && idxTourItemStartPlanning != -1) {
		    // no path to start at was found, so use the last SELECTABLE item before the dragged one
		    int idxToSearch = idxTourItemStartPlanning - 1;
		    for (int i = idxToSearch; i >= 0; i--) {
			TourItem item = tourItems.get(i);
			if (item.getType() == TYPE.SELECTABLE) {
			    selectedBefore = item;
			    break;
			}
		    }
		}
		DjkMode dijkstraMode = tpa.currenRoutingMode();

		// Brouter is used when it is enabled and either no road lies near the drop point or Qdtp
		// is off. The dragged item is removed and a custom landmark is inserted after the anchor,
		// or before the first item. On success the handler stops; on failure it falls through to
		// the road branch if a road point exists.
		if (tpa.uiState.isInsertBrouter() && (nearbyPos == null || !tpa.uiState.isInsertQdtp())) {
		    // insert brouter route

		    CustomLandmark customLandmark = new CustomLandmark(point.x, point.y, 0);
		    if (idxTourItemStartPlanning != -1) {
			day.deleteTourItem(tourItems.get(idxTourItemStartPlanning), this);
			idxTourItemStartPlanning = -1;
		    }
		    StatusOrTourItem orTourItem;
		    if (selectedBefore != null) {
			day.setCur(selectedBefore);
			orTourItem = day.addLandmark(customLandmark, MapList.getInstance(), Insertmode.INSERT_AFTER, (Path) null, TYPE.SELECTABLE,
				dijkstraMode);
		    } else {
			// Without an anchor, the new point is inserted before the first tour item, if any.
			day.setCur(tourItems.isEmpty() ? null : tourItems.get(0));
			orTourItem = day.addLandmark(customLandmark, MapList.getInstance(), Insertmode.INSERT_BEFORE, (Path) null, TYPE.SELECTABLE,
				dijkstraMode);
		    }
		    if (orTourItem.is(InsertStatus.OK)) {
			// custom landmark inserted by drag and drop
			return;
		    }
		}

		if (nearbyPos != null) {

		    // delete unused Userlandmarks
		    TourenplanerEngine.getInstance().deleteUnusedUserLandmarks(TourenplanerApp.getApplicationInstance().getCurrentTour());

		    Point2D.Double posNewMark = m_Panel.userToScreen(nearbyPos);
		    Landmark rcItem = null;
		    DrawSettings drawsettings = new DrawSettings();
		    // An existing landmark near the snapped road point is preferred. Only if none is found
		    // is a new UserLandmark created on the road.
		    Landmark bestfit = MapList.getInstance().guessBestLandmarkFit(point.x, point.y, (int) posNewMark.getX(), (int) posNewMark.getY(),
			    drawsettings, m_Panel, null);
		    if (bestfit != null) {
			rcItem = bestfit;
		    }
		    if (rcItem == null) {
			rcItem = new UserLandmark(nearbyPos.getX(), nearbyPos.getY(), 0);
		    }
		    // Dragging a tour item moves it: the item is deleted here and its replacement is
		    // inserted after the anchor.
		    if (idxTourItemStartPlanning != -1) {
			day.setCur(tourItems.get(idxTourItemStartPlanning));
			day.deleteCurrentItem(this);
		    }
		    StatusOrTourItem added;
		    if (selectedBefore != null) {
			day.setCur(selectedBefore);
			added = day.addLandmark(rcItem, MapList.getInstance(), Insertmode.INSERT_AFTER, (Path) null, TYPE.SELECTABLE, dijkstraMode);
		    } else {
			day.setCur(tourItems.isEmpty() ? null : tourItems.get(0));
			added = day.addLandmark(rcItem, MapList.getInstance(), Insertmode.INSERT_BEFORE, (Path) null, TYPE.SELECTABLE, dijkstraMode);
		    }

		    // On success the new item becomes current. On failure the current item stays as it was
		    // set for the insert.
		    if (added.is(InsertStatus.OK)) {
			day.setCur(added.asTourItem());
		    }
		    m_Panel.repaintMap();
		}
	    });
	    LOG.debug("Tour modified: {}",tpa.getCurrentTour().isModified());
	}
    }
}
