package de.elbelio.tourenplaner.common.tour;

import static de.elbelio.tourenplaner.client.StatusOrTourItem.InsertStatus.CURRENT_NOT_IN_PATH;
import static de.elbelio.tourenplaner.client.StatusOrTourItem.InsertStatus.NOCURRENT;
import static de.elbelio.tourenplaner.client.StatusOrTourItem.InsertStatus.NONEXTPATH;
import static de.elbelio.tourenplaner.client.StatusOrTourItem.InsertStatus.NOPATH;
import static de.elbelio.tourenplaner.client.UiState.Insertmode.INSERT_AFTER;
import static de.elbelio.tourenplaner.common.tour.TourItem.TYPE.GENERATED;
import static de.elbelio.tourenplaner.common.tour.TourItem.TYPE.SELECTABLE;
import static de.elbelio.tourenplaner.common.util.QDebug.lazy;

import com.google.common.collect.ImmutableList;
import com.waldura.tw.DijkstraEngine;
import com.waldura.tw.DijkstraEngine.DjkMode;
import com.waldura.tw.RouteNode;

import de.elbelio.tourenplaner.client.StatusOrTourItem;
import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UiState;
import de.elbelio.tourenplaner.client.UiState.Insertmode;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.ImageProvider;
import de.elbelio.tourenplaner.client.undo.Undo;
import de.elbelio.tourenplaner.common.MercatorProjection;
import de.elbelio.tourenplaner.common.SpeedCalculator;
import de.elbelio.tourenplaner.common.map.CustomLandmark;
import de.elbelio.tourenplaner.common.map.CustomPath;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.UpdatingCustomPath;
import de.elbelio.tourenplaner.common.map.UserLandmark;
import de.elbelio.tourenplaner.common.tour.TourItem.TYPE;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerTypeList.ItemMarkerType;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.tools.GMTileGenerator;
import de.elbelio.tourenplaner.tools.TippExport;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class Day implements Iterable<TourItem> {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(Day.class);

    private static final Float WIDTH_1 = 1f;
    private static final Float WIDTH_2 = 2f;
    public final Tour tour;
    public final Undo undo;

    private int daynumber = 0;
    private String title = "";
    private String description = "";
    private String splitSettings = "";
    private long checksum = 0;
    private float linewidth = -1;
    private Color linecolor = null;

    /**
     * the items of the tour
     */
    private final List<TourItem> touritems = new ArrayList<TourItem>() {
        private static final long serialVersionUID = -1L;

        @Override
        public TourItem remove(int i) {
            return super.remove(i);
        }
    };

    /**
     * list of paths of the tour. is generated
     */
    private final List<Path> paths = new ArrayList<>();

    /**
     * list of forced paths. used for trk parsing, to force the correct path
     */
    private final List<Path> forcedpaths = new ArrayList<>();

    /**
     * stores the alternative point the user can drag around
     */
    UserLandmark alternativeDragItem = null;
    private final List<TourItem> alternativetouritems = new ArrayList<>();
    public TourItem alternativeItemBefore = null;
    public TourItem alternativeItemAfter = null;
    private double alternativeOriginalDistance = 0;
    private double alternativeOriginalClimb = 0;
    private double alternativeDistance = 0;
    private double alternativeClimb = 0;
    public Point2D.Double alternativePos = null;

    public final Profile alternativeProfile = new Profile();

    /**
     * the current tour item, used for drawing the accompanying stuff
     */
    private TourItem currentTourItem = null;

    /**
     * extent of the day
     */
    private Extent extent = new Extent();

    /**
     * total pathlength
     */
    private double length = 0;
    private double lengthMitHoehen = 0;

    /**
     * highest point on the day
     */
    private double maxAltitude = 0;

    /**
     * lowest point on the day
     */
    private double minAltitude = 0;

    /**
     * total climb of the day
     */
    private double totalclimb = 0;

    private double minGradient = 0;
    private double maxGradient = 0;

    private double gradientScale = 0.1;

    /**
     * stepiness
     */
    private double sqz = 0;

    /**
     * tiredness factor
     */
    private double qdhaerte = 0;

    /**
     * total ride time (without breaks)
     */
    private double rideTime = 0;

    /**
     * average speed, based on the ride time (without breaks)
     */
    private double avgSpeed = 0; // avg speed

    /**
     * show a shint in the status bar when inserting the next point
     */
    private String statusHint1 = null;
    private String statusHint2 = null;

    final DecimalFormat fmtDistance = new DecimalFormat("###,##0.0");
    final DecimalFormat fmtAltitude = new DecimalFormat("###,##0");

    Profile profile = new Profile();
    ContributionList contributionlist = new ContributionList();

    private final List<DayListener> listener = new ArrayList<>();

    private Landmark mouseOverMarker = null;
    private double mouseOverMarkerDistance = 0;
    private int mouseOverMarkerPathidx = -1;

    /**
     * the tiptApp this day is attached to
     */
    private final TourenplanerApp tpa;

    /**
     * shows if the day was modified recently
     */
    private boolean modified;

    public Day(Tour tour, TourenplanerApp tpa) {
        this.tpa = tpa;
        this.tour = tour;
        modified = false;
        undo = tpa == null ? Undo.nonrecording : new Undo(this, tpa);
    }

    /**
     * returns the number of the day
     * 
     * @return
     */
    public int getDaynumber() {
        return daynumber;
    }

    public void setDaynumber(int daynumber) {
        this.daynumber = daynumber;
    }

    /**
     * returns the start landmark of the day
     * 
     * @return
     */
    public Landmark getStartLandmark() {
        if (touritems.size() > 0) {
            return touritems.get(0).getLandmark();
        }
        return null;
    }

    /**
     * returns the end item of the day
     * 
     * @return
     */
    public TourItem getEnd() {
        if (touritems.size() > 0) {
            return touritems.get(touritems.size() - 1);
        }
        return null;
    }

    /**
     * returns the ending landmark
     * 
     * @return
     */
    public Landmark getEndLandmark() {
        if (touritems.size() > 0) {
            return touritems.get(touritems.size() - 1).getLandmark();
        }
        return null;
    }

    /**
     * Returns the landmark of the current item
     * 
     * @return
     */
    public Landmark getCurrentLandmark() {
        return Nullsafe.mappedOrNull(currentTourItem, TourItem::getLandmark);
    }

    public void setDisconnectedItem(Landmark landmark) {
        setCur(TourItem.disconnected(landmark));
    }

    /**
     * Returns the currently selected (by the cursor in the GUI) tour-item
     * 
     * @return tour-item of currently selected landmark
     */
    public TourItem getCur() {
        return currentTourItem;
    }

    /**
     * Sets the tour item that is editable by the user
     * 
     * @param ti
     */
    public void setCur(TourItem ti) {
        currentTourItem = ti;
    }

    /**
     * Returns the extent of the tour
     * 
     * @return
     */
    public Extent getExtent() {
        return extent;
    }

    /**
     * Returns the total length of the tour (in km)
     * 
     * @return
     */
    public double getLength() {
        return length;
    }

    public double getLengthMitHoehen() {
        return lengthMitHoehen;
    }

    public double getMaxAltitude() {
        return maxAltitude;
    }

    public double getMinAltitude() {
        return minAltitude;
    }

    /**
     * Returns the total climb along the tour (in meters)
     * 
     * @return
     */
    public double getTotalclimb() {
        return totalclimb;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Returns the length (in kilometers until the a given amount of climb is
     * reahced)
     * 
     * @param climb the climb (in meters) to reach
     * @return current length at which the "climb" point is reached or complete
     *         tour length if climb > total
     */
    public double getClimbDistance(double climb) {

        double len = 0;
        double sum = 0;

        Landmark start = touritems.get(0).getLandmark();
        for (int i = 1; i < touritems.size(); i++) {
            final TourItem item = touritems.get(i);
            final Landmark next = item.getLandmark();

            final Path path = connectionForDrawing(start, item);
            if (path != null) {
                double pathclimb = path.getClimb(start);
                if (pathclimb + sum > climb) {
                    // overshooting
                    len += path.getLaengeForClimb(start, climb - sum) / 1000;
                    return len;
                }

                sum += pathclimb;
                len += path.getLaenge();
            }

            start = next;
        }
        return len;
    }

    /**
     * Returns the height profile of the current day
     * 
     * @return
     */
    public Profile getProfile() {
        profile.setDay(this);
        return profile;
    }

    /**
     * returns the tour items of the day
     * 
     * @return
     */
    public List<TourItem> getTourItems() {
        return touritems;
    }

    public long getChecksum() {
        return checksum;
    }

    public List<Path> getForcedpaths() {
        return forcedpaths;
    }

    public String getStatusHint1() {
        return statusHint1;
    }

    public String getStatusHint2() {
        return statusHint2;
    }

    public String getTitle() {
        return title;
    }

    /**
     * finds an item within maxDistance of the screen position
     * 
     * @param x
     * @param y
     * @param mapPanel
     * @param maxDistance
     * @param tourItemMatcher
     * @return
     */
    public TourItem getTourItemForScreenPos(int x, int y, IMapPanelInterface mapPanel, int maxDistance,
            TourItem.TiMatcher tourItemMatcher) {

        final Point2D.Double pixelPos = new Point2D.Double(x, y);
        // Distances are compared as squares to avoid square roots. maxDistance is in pixels, so a
        // limit of 10 accepts items up to 100 squared pixels away.
        double bestDistanceSq = maxDistance * maxDistance;
        TourItem bestItem = null;
        for (TourItem item : touritems) {
            if (!tourItemMatcher.matches(item)) {
                continue;
            }
            final Position3D pos = item.getLandmark().getPosition();
            final Point2D.Double itemScreen = mapPanel.userToScreen(pos);
            double itemDistSq = itemScreen.distanceSq(pixelPos);
            if (itemDistSq > bestDistanceSq) {
                continue;
            }
            // Items at the same geographic spot as the current best are not allowed to replace it,
            // so the first of several stacked items wins.
            if (bestItem != null && bestItem.getGeosynonyms(this).contains(item)) {
                continue;
            }
            bestDistanceSq = itemDistSq;
            bestItem = item;
        }
        if (bestItem != null) {
            final ImmutableList<TourItem> peers = bestItem.getGeosynonyms(this);
            // If the hit stack contains the selected item, the selected item is returned, so
            // clicking a stacked point keeps the current selection.
            if (peers.contains(currentTourItem)) {
                return currentTourItem;
            }
        }
        return bestItem;
    }

    public Path getPathByIndex(int idxPathStartPlanning) {
        return paths.get(idxPathStartPlanning);
    }

    /**
     * Replaces the tour item oldCur with a new tour item of type newType
     * 
     * @param oldCur
     * @param newType new type of item
     * @return the replaced item (oldCur if it already has the type)
     */
    public TourItem replaceWithType(TourItem oldCur, TYPE newType) {
        final int idx = touritems.indexOf(oldCur);
        if (idx == -1) {
            return null;
        }
        if (oldCur.getType() == newType) {
            return oldCur;
        }

        final TourItem ret = oldCur.copyWithType(newType);
        touritems.set(idx, ret);
        return ret;
    }

    /**
     * <code>
     * <br> e6b
     * <br> 6B
     * <br> 6++ 
     * <br> 6
     * <br> E25 blah blah 
     * </code>
     */
    public static class ShortDayKey {
        private ShortDayKey(int number, String variant) {
            this.number = number;
            this.variant = Nullsafe.string(variant);
        }

        public final int number;
        public final String variant;
        /**
         * Accepts an optional e or E, a one- or two-digit day number, then either one letter or
         * one to five plus/minus signs, and optionally text after whitespace. For example, "e6b"
         * gives 6 and "b", "6++" gives 6 and "++", and "E25 blah" gives 25 and an empty variant.
         */
        private static final Pattern dayExtractor = Pattern
                .compile("^(?:\\s*[eE])?\\s*(\\d\\d?)([A-Za-z]?|[+-]{1,5})(\\s.*)?$");

        public static ShortDayKey of(String title) {
            if (title == null) {
                return null;
            }
            Matcher matcher = dayExtractor.matcher(title);
            if (!matcher.matches()) {
                return null;
            }
            return new ShortDayKey(Integer.parseInt(matcher.group(1)), matcher.group(2));
        }
    }

    public ShortDayKey getShortDayFromTitle() {
        return ShortDayKey.of(title);
    }

    /**
     * Sets the title of the day
     * 
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the description of the day (that may be edited by the user by
     * double-clicking the list)
     * 
     * @return
     */
    public String getDescription() {
        return description;
    }

    /**
     * sets the description of the day
     * 
     * @param description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * returns the linewidth that should be used for all paths. -1 if deault
     * linewidth should be taken (can be configured in the options)
     */
    public float getLinewidth() {
        return linewidth;
    }

    public void setLinewidth(float linewidth) {
        this.linewidth = linewidth;
    }

    /**
     * returns the linecolor that should be used for all paths. null if default
     * linecolor should be taken (can be configured in the options)
     */
    public Color getLinecolor() {
        return linecolor;
    }

    public void setLinecolor(Color linecolor) {
        this.linecolor = linecolor;
    }

    /**
     * returns information about how the day should be split
     * 
     * @return
     */
    public String getSplitSettings() {
        return splitSettings;
    }

    /**
     * sets information about the split of the day
     * 
     * @param splitSettings
     */
    public void setSplitSettings(String splitSettings) {
        this.splitSettings = splitSettings;
    }

    /**
     * returns the contributionist of the day
     * 
     * @return
     */
    public ContributionList getContributionlist() {
        return contributionlist;
    }

    /**
     * clears the mouseOverMarker
     */
    public void resetMouseOverMarker() {
        mouseOverMarker = null;
        mouseOverMarkerDistance = 0;
        mouseOverMarkerPathidx = -1;
    }

    /**
     * sets the mouseOverMarker
     * 
     * @param mouseOverMarker
     * @param mouseOverMarkerDistance
     * @param mouseOverMarkerPathidx
     */
    public void setMouseOverMarker(Landmark mouseOverMarker, double mouseOverMarkerDistance,
            int mouseOverMarkerPathidx) {
        if (mouseOverMarker != null) {
            // The marker is only replaced, and listeners only notified, if the position moved by
            // more than 1e-10 in x or y. Repeated mouse events at one spot therefore cause no
            // redraws.
            if ((this.mouseOverMarker == null || Math.abs(this.mouseOverMarker.getPosition().getX() - mouseOverMarker.getPosition().getX()) > 1e-10
                    || Math.abs(this.mouseOverMarker.getPosition().getY() - mouseOverMarker.getPosition().getY()) > 1e-10)) {
                this.mouseOverMarker = mouseOverMarker;
                this.mouseOverMarkerDistance = mouseOverMarkerDistance;
                this.mouseOverMarkerPathidx = mouseOverMarkerPathidx;
                onChange();
            }
        } else if (this.mouseOverMarker != null) {
            this.mouseOverMarker = mouseOverMarker;
            this.mouseOverMarkerDistance = mouseOverMarkerDistance;
            this.mouseOverMarkerPathidx = mouseOverMarkerPathidx;
            onChange();
        }
    }

    /**
     * returns the current landmark that the mouse currently pinpoints or null if
     * none
     * 
     * @return
     */
    public Landmark getMouseOverMarker() {
        return mouseOverMarker;
    }

    /**
     * returns the distance to the mouseover marker
     * 
     * @return
     */
    public double getMouseOverMarkerDistance() {
        return mouseOverMarkerDistance;
    }

    /**
     * returns the tour items that contain a landmark with a given id
     * 
     * @param id
     * @return
     */
    public List<TourItem> getTouritemsByID(long id) {
        final List<TourItem> list = new ArrayList<>();
        for (int i = 0; i < touritems.size(); i++) {
            final TourItem item = touritems.get(i);
            if (item.getLandmark().getId() == id) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * append the landmark from the end
     * 
     * @param newmark
     * @param maps
     * @param insertmode
     * @param forcepath
     * @param typeForLastItem
     * @param dijkstraMode
     * @return
     */
    public StatusOrTourItem addLandmark(Landmark newmark, final MapList maps, final Insertmode insertmode,
            Path forcepath, TYPE typeForLastItem, final DjkMode dijkstraMode) {

        StatusOrTourItem rc = NOCURRENT.failSingleton;

        // Custom landmarks are positioned freely and are never snapped onto an existing path.
        if (!(newmark instanceof CustomLandmark)) {
            // "traditional" dragged (not instantiated) landmarks need to be connected
            ensureUserlandmarkConnected(newmark);
        }

        statusHint1 = null;
        statusHint2 = null;

        // An empty day needs a start item. A start item only carries a dummy path, because there
        // is no predecessor to connect to.
        if (touritems.size() == 0) {

            // If a point is already selected while the day is empty, that point becomes the first
            // item. The new landmark is then appended to it through a second recursive call, so
            // the user gets a two-point day from one action.
            final Landmark emptyTourSelection = getCurrentLandmark();
            if (emptyTourSelection != null) {
                // start a new tour with a semi-dummy start point -- user "re-does" insertion of
                // single first point
                setCur(null);
                addLandmark(emptyTourSelection, maps, insertmode, null, SELECTABLE, dijkstraMode);
                // The selection is moved to the new start item, so the second call inserts after
                // it.
                setCur(touritems.get(0));
                return addLandmark(newmark, maps, insertmode, null, typeForLastItem, dijkstraMode);
            }

            // first item -- cannot insert in the middle
            ensureUserlandmarkConnected(newmark);
            final Path dummyPathForFirst = Path.dummyPathForStartTourItem(newmark);
            final TourItem tourItem = new TourItem(newmark, dummyPathForFirst, typeForLastItem, dijkstraMode);
            touritems.add(tourItem);
            rc = tourItem;
        } else {
            // When nothing is selected, or the selected landmark has the same id as the new one,
            // nothing is inserted. rc then stays NOCURRENT, yet the day is still recalculated and
            // marked modified.
            if (getCurrentLandmark() != null && getCurrentLandmark().getId() != newmark.getId()) {
                // do not allow insertion of the same item as predecessor
                if (insertmode == INSERT_AFTER) {
                    // insert on end of tour
                    rc = insertAfter(currentTourItem, newmark, maps, forcepath, typeForLastItem, dijkstraMode);

                } else {
                    rc = insertBefore(currentTourItem, newmark, maps, typeForLastItem, dijkstraMode);
                }
            }
        }

        // This runs for every outcome, including failed insertions.
        setModifiedAndRecalculate();

        return rc;
    }

    private void setModifiedAndRecalculate() {
        recalc.nowOrLater();
        setModified(true);
    }

    /**
     * Inserts a new element after the current one and creates the connection
     * between the new element and the predecessor and the new and the next element
     * (if any)
     * 
     * @param currentTourItem
     * @param newitem
     * @param maps
     * @param forcepath
     * @param typeForLastItem
     * @param dijkstraMode
     * @return
     */
    private StatusOrTourItem insertAfter(TourItem currentTourItem, Landmark newitem, final MapList maps,
            final Path forcepath, final TYPE typeForLastItem, DijkstraEngine.DjkMode dijkstraMode) {

        if (currentTourItem == null) {
            return NOCURRENT.failSingleton;
        }

        final Landmark startmark = currentTourItem.getLandmark();

        final int currIdx = touritems.indexOf(currentTourItem);
        int pathidx = currIdx;
        if (pathidx == -1) {
            return CURRENT_NOT_IN_PATH.failSingleton;
        }

        // Search forward, starting after the current item, for the next selectable item. Generated
        // items in between are skipped, because they belong to the segment that is about to be
        // re-routed.
        int idxnext = findMatchingIndex(pathidx, touritems.size(), TourItem::isSelectable);
        Landmark nextmark = null;
        TourItem nextItem = null;

        if (idxnext != -1) {
            nextItem = touritems.get(idxnext);
            nextmark = nextItem.getLandmark();
        }
        // Inserting the landmark that already follows as the next selectable item would create an
        // empty segment. The existing item is returned instead.
        if (nextItem != null && newitem.getId() == nextmark.getId()) {
            return nextItem;
        }

        List<Path> bestPath;
        // A forced path replaces routing only at the end of the day. In the middle, both halves
        // use it further below.
        if (nextmark == null && forcepath != null) {
            bestPath = new ArrayList<>();
            bestPath.add(forcepath);
        } else {
            bestPath = getBestPath(startmark, newitem, maps, dijkstraMode);
        }

        if (bestPath.size() == 0) {
            return NOPATH.failSingleton;
        }

        List<Path> bestNextPath = null;
        if (nextmark != null) {
            LOG.debug("Suche besten weg für zweiten Abschnitt von {} nach {}", newitem.getNameOrID(),
                    nextmark.getNameOrID());
            if (forcepath != null) {
                bestNextPath = new ArrayList<>();
                bestNextPath.add(forcepath);
            } else {
                bestNextPath = getBestPath(newitem, nextmark, maps, dijkstraMode);
            }
        }
        // If there is a following item but no route to it, the insertion is aborted before any
        // item is removed. The two names are kept as hints for the status bar.
        if ((idxnext != -1) && (bestNextPath == null || bestNextPath.isEmpty())) {
            LOG.debug("Keinen Weg für den zweiten Abschnitt gefunden!");
            statusHint1 = newitem.getNameOrID();
            statusHint2 = nextmark.getNameOrID();
            return NONEXTPATH.failSingleton;
        }

        // remove the (generated) items between the current item and the next selectable item
        for (int i = idxnext - 1; i > pathidx; i--) {
            final TourItem item = touritems.get(i);
            final Landmark m = item.getLandmark();

            LOG.debug("Entferne: {} an {}", m.getNameOrID(), Integer.valueOf(i));
            touritems.remove(i);
        }

        final StatusOrTourItem createdItem;

        if (idxnext == -1) {
            // Ende der Tour
            if (forcepath != null) {
                bestPath = new ArrayList<>();
                bestPath.add(forcepath);
            }
            createdItem = insertPathAfter(bestPath, touritems.size(), startmark, null, typeForLastItem, dijkstraMode);
        } else {
            if (forcepath != null) {
                bestNextPath = new ArrayList<>();
                bestNextPath.add(forcepath);
            }
            // Insert List befor Nextmark
            int pathIdxFromLast = touritems.size() - pathidx; // get index from end because list may change
            createdItem = insertPathAfter(bestPath, pathidx, startmark, null, typeForLastItem, dijkstraMode);
            // After the first insertion, pathidx points at the newly created point. The second
            // path list is therefore chained from newitem towards nextItem.
            pathidx = touritems.size() - pathIdxFromLast; // get index from beginning again because list changed
            // the last path replaces nextItem, keeping its meta-data
            insertPathAfter(bestNextPath, pathidx, newitem, nextItem, typeForLastItem, dijkstraMode);
        }

        setModified(true);

        return createdItem;
    }

    /**
     * Inserts a new element before the current one and creates the connection
     * between the new element and the predecessor and the new and the next element
     * (if any)
     * 
     * @param currentTourItem
     * @param via
     * @param maps
     * @param typeForLastItem
     * @param dijkstraMode
     * @return the new item, or a failure status if insertion failed
     */
    private StatusOrTourItem insertBefore(TourItem currentTourItem, Landmark via, final MapList maps,
            TYPE typeForLastItem, DijkstraEngine.DjkMode dijkstraMode) {

        if (currentTourItem == null) {
            return NOCURRENT.failSingleton;
        }

        final Landmark to = currentTourItem.getLandmark();

        final int toIdx = touritems.indexOf(currentTourItem);
        if (toIdx == -1) {
            return CURRENT_NOT_IN_PATH.failSingleton;
        }

        // if there is a selectable point before, insert after that point instead
        final int fromIdx = findMatchingIndex(toIdx, -1, TourItem::isSelectable);
        // A selectable predecessor exists, so inserting before the current item equals inserting
        // after that predecessor. Only a current item that is the first selectable one reaches the
        // code below.
        if (fromIdx != -1) {
            final TourItem before = touritems.get(fromIdx);
            return insertAfter(before, via, maps, null, typeForLastItem, dijkstraMode);
            // ^^^ that does all touritems manipulation including setModified etc
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("===Before====== {}", this);
            LOG.debug("new  Item: {}", lazy(via::shortStringName));
            LOG.debug("to   Item: {}", lazy(to::shortStringName));
            LOG.debug("- - - - - - - - - - - - - - - - - - - -");
        }

        final List<Path> connectionViaTo = getBestPath(via, to, maps, dijkstraMode);
        if (connectionViaTo.size() == 0) {
            return NOPATH.failSingleton;
        }

        // The route from the new point to the old start is placed in front. Its last path replaces
        // the old first item while keeping its metadata.
        insertPathAfter(connectionViaTo, -1, via, currentTourItem, typeForLastItem, dijkstraMode);
        final TourItem newStart = new TourItem(via, Path.dummyPathForStartTourItem(via), SELECTABLE, dijkstraMode);
        // The new start gets a dummy path, like every first item, and is put at index 0, ahead of
        // the chain inserted above.
        touritems.add(0, newStart);

        setModified(true);

        return newStart;
    }

    /**
     * Finds the best path (using Dijkstra) from startmark to endmark
     * 
     * @param startmark
     * @param endmark
     * @param maps
     * @param dijkstraMode
     * @return
     */
    private List<Path> getBestPath(Landmark startmark, Landmark endmark, final MapList maps,
            DijkstraEngine.DjkMode dijkstraMode) {
        // The routing mode decides the path type before any landmark check. external always yields
        // a single self-updating path whose recalculation triggers this day's recalc. none always
        // yields a single straight custom path.
        if (dijkstraMode == DjkMode.external) {
            return ImmutableList.of(new UpdatingCustomPath(startmark, endmark, recalc::nowOrLater, null));
        } else if (dijkstraMode == DjkMode.none) {
            return ImmutableList.of(new CustomPath(startmark, endmark));
        }

        List<Path> bestPath;
        // A custom landmark at either end cannot be reached through the map graph, so a single
        // custom path is created instead of running Dijkstra.
        if (endmark instanceof CustomLandmark || startmark instanceof CustomLandmark) {
            bestPath = new ArrayList<>();
            final CustomPath customPath = createCustomPath(startmark, endmark);
            bestPath.add(customPath);
        } else {
            bestPath = findBestPathDijkstra(startmark, endmark, maps, dijkstraMode);
        }
        return bestPath;
    }

    /**
     * fügt eine path-List nach Position "idxInsert" ein.
     * "startmark" ist der Ort an idxInsert
     * 
     * @param itemToReplaceWithLast
     * @param djkMode
     */
    private StatusOrTourItem insertPathAfter(List<Path> pathlist, int idxInsert, Landmark startmark,
            TourItem itemToReplaceWithLast, TYPE typeForLastItem, DijkstraEngine.DjkMode djkMode) {

        LOG.debug("insertPath: {}", listLandmarks(pathlist, startmark));

        if (pathlist == null) {
            return NOPATH.failSingleton;
        }

        // Items are inserted from idxInsert + 1 on. With idxInsert -1, as insertBefore passes it,
        // insertion starts at index 0.
        int cur = idxInsert + 1;
        Landmark lastmark = startmark;
        TourItem ti = null;

        // Create tourItems in list between start (first item not included in list) and
        // end)
        for (int k = 0; k < pathlist.size(); k++) {
            Path path = pathlist.get(k);

            // Paths have no fixed direction. Whichever end does not equal the previous landmark
            // becomes the next point in the chain, so a path stored in either orientation yields
            // the same item sequence.
            if (path.getStartPoint() == lastmark) {
                lastmark = path.getEndPoint();
            } else {
                lastmark = path.getStartPoint();
            }

            // Only the final item of the chain gets the caller's type. Every intermediate point
            // produced by routing is marked GENERATED, so it can be removed again when the segment
            // is re-routed.
            boolean isLast = (k + 1 == pathlist.size());
            if (!isLast) {
                ti = new TourItem(lastmark, path, GENERATED, djkMode);
            } else {
                ti = new TourItem(lastmark, path, typeForLastItem, djkMode);
                // if the last item is at the insertion point and is the one to replace,
                // it is replaced instead of inserted
                if (itemToReplaceWithLast != null) {
                    // The last path only replaces an item that sits exactly at the next insertion
                    // slot. In that case the item's metadata is kept and nothing is appended, so
                    // the list does not get a duplicate of the following point.
                    if (cur < touritems.size() && itemToReplaceWithLast == touritems.get(cur)) {
                        // withMetaCopy is applied to the fresh item, so the replaced item's
                        // metadata moves over to it.
                        ti.withMetaCopy(itemToReplaceWithLast); // "ti" is a new object, so copy metadata
                        touritems.set(cur, ti);
                        return ti;
                    }
                }
            }

            // If the slot lies past the end, the item is appended; otherwise it is inserted and
            // the later items shift right.
            if (cur >= touritems.size()) {
                touritems.add(ti);
            } else {
                LOG.debug("Füge ein: {} an {}", lastmark.getNameOrID(), Integer.valueOf(cur));
                touritems.add(cur, ti);
            }
            cur++;
        }

        // ti stays null only for an empty path list. An empty route is reported as NOPATH and the
        // day is not marked modified.
        if (ti != null) {
            setModified(true);
            return ti;
        }
        return NOPATH.failSingleton;
    }

    /**
     * Sucht mit dem Dijkstra-Algorithmus die kürzeste Route von startmark nach
     * endmark
     * 
     * @param startmark
     * @param endmark
     * @param maps
     * @return
     */
    public static List<Path> findBestPathDijkstra(Landmark startmark, Landmark endmark, MapList maps) {
        return findBestPathDijkstra(startmark, endmark, maps, UserSettings.getInstance().key_ROUTING_MODE.getMode());
    }

    public static List<Path> findBestPathDijkstra(Landmark startmark, Landmark endmark, MapList maps,
            DjkMode dijkstraMode) {
        boolean debug = false;

        if (TourenplanerApp.getMainWnd() != null) {
            TourenplanerApp.getMainWnd().setCursor(TourenplanerApp.hourglassCursor); // Sanduhr
        }
        // Dijkstra bookkeeping on the maps is cleared before each search, so marks from an earlier
        // search do not affect this one.
        maps.resetTouchedByDijkstra();

        final DijkstraEngine engine = new DijkstraEngine(maps);
        engine.mode = dijkstraMode;
        engine.execute(startmark, endmark);

        final List<RouteNode> listnodes = new ArrayList<>();
        // The route is rebuilt by walking predecessors back from the end landmark. If the end is
        // unreachable, only the end itself is collected and the resulting path list is empty,
        // which callers treat as "no path".
        for (RouteNode city = endmark; city != null; city = engine.getPredecessor(city)) {
            listnodes.add(city);
        }
        // The list was collected from end to start, so it is reversed into travel order.
        Collections.reverse(listnodes);

        final List<Path> listpaths = new ArrayList<>();
        for (int i = 0; i < listnodes.size() - 1; i++) {
            final Landmark mark1 = (Landmark) listnodes.get(i);
            final Landmark mark2 = (Landmark) listnodes.get(i + 1);
            // Consecutive landmarks without a direct path are skipped rather than failing the
            // whole route.
            final Path path = mark1.getPathTo(mark2);
            if (path != null) {
                listpaths.add(path);
            }
        }

        // The hourglass cursor set above is reset here, on the normal return path.
        if (TourenplanerApp.getMainWnd() != null) {
            TourenplanerApp.getMainWnd().setCursor(TourenplanerApp.defaultCursor);
        }

        return listpaths;
    }

    /**
     * listet die Orte entlang eines Pfads auf
     * 
     * @param pfad
     * @param startmark
     * @return
     */
    public Object listLandmarks(final List<Path> pfad, Landmark startmark) {
        return lazy(() -> {
            if (pfad == null) {
                return "";
            }

            StringBuffer rc = new StringBuffer();
            Landmark lastmark = startmark;

            rc.append(startmark == null ? "null" : startmark.shortStringName());
            for (Path path : pfad) {
                rc.append(" - ");
                if (path.getStartPoint().getId() == lastmark.getId()) {
                    rc.append(path.getEndPoint().shortStringName());
                    lastmark = path.getEndPoint();
                } else {
                    rc.append(path.getStartPoint().shortStringName());
                    lastmark = path.getStartPoint();
                }
            }
            return rc.toString();
        });
    }

    /**
     * Fuction for printing to a buffered image. Draws the day onto that image
     * 
     * @param g2
     * @param settings
     * @param bDrawSelected
     * @param projection
     * @param zoomLevel
     * @param offsetx
     * @param offsety
     * @param drawMarker draw the roadbook markers
     */
    public void draw(Graphics2D g2, DrawSettings settings, boolean bDrawSelected, MercatorProjection projection,
            int zoomLevel, long offsetx, long offsety, boolean drawMarker) {
        boolean drawMarkersBeneath = false;
        boolean drawMarkersOnTop = drawMarker;
        // On the selected current day, the markers go beneath the track so the path stays visible.
        // Otherwise they are drawn on top.
        if (bDrawSelected && isCurrentDay()) {
            if (drawMarker) {
                // draw the markers beneath, so the path is drawn on top
                drawMarkersBeneath = true;
                drawMarkersOnTop = false;
            }
        }

        // draw markers - part 1 / 2
        if (drawMarkersBeneath) {
            drawRoadbookMarkers(g2, settings, projection, zoomLevel, offsetx, offsety, Color.RED, true);
        }

        // draw paths
        drawPaths(g2, settings, null, null);

        // draw alternative paths
        drawAlternative(g2, settings);

        // The highlight fonts are swapped into the shared settings for the item labels. The
        // original fonts are restored at the end of the method.
        final Font oldfont = settings.passTextFont;
        final Font oldortfont = settings.ortTextFont;
        settings.passTextFont = settings.passTextFontHi;
        settings.ortTextFont = settings.ortTextFontHi;

        // Draw the landmark bullets/handles
        for (TourItem item : touritems) {
            BufferedImage img = null;

            if (!isCurrentDay()) {
                img = settings.imgYellowBullet;
            } else if (item == currentTourItem && bDrawSelected) {
                img = settings.imgSelectedItem;
            }
            item.draw(g2, settings, img);
        }

        if (bDrawSelected) {
            // draw start/stop-symbols
            drawStartEndItem(g2);
            if (getCurrentLandmark() != null) {
                // handle of the selected point
                getCurrentLandmark().draw(g2, settings, settings.imgSelectedItem, DrawSettings.DARKGREEN,
                        settings.passTextFontHi);
            }

            final ImmutableList<TourItem> geosynonyms = currentTourItem == null ? ImmutableList.of()
                    : currentTourItem.getGeosynonyms(this);
            if (!geosynonyms.isEmpty()) {
                final AffineTransform before = g2.getTransform();
                // Labels of stacked items are placed 15 px apart and shifted, so the selected
                // item's label sits at the original x position. The transform is restored
                // afterwards.
                final int xPerPeer = 15;
                final int curPeerIdx = geosynonyms.indexOf(currentTourItem);
                g2.translate(-1 * curPeerIdx * xPerPeer, 0);
                for (TourItem peer : geosynonyms) {
                    peer.describteVerticallyBelow(g2, peer == currentTourItem, settings.passTextFontHi);
                    g2.translate(xPerPeer, 0);
                }

                g2.setTransform(before);

            }
        }

        // draw markers - part 2 / 2
        if (drawMarkersOnTop) {
            drawRoadbookMarkers(g2, settings, projection, zoomLevel, offsetx, offsety, Color.RED);
        }

        settings.passTextFont = oldfont;
        settings.ortTextFont = oldortfont;
    }

    /**
     * The current, the start, and the ending tour items are to be draw differently.
     * This drawes these into the buffered image
     * 
     * @param g2
     */
    private void drawStartEndItem(Graphics2D g2) {
        if (touritems.size() > 0) {
            drawItemImage(g2, touritems.get(0), "start.gif");
        }
        if (touritems.size() > 1) {
            drawItemImage(g2, touritems.get(touritems.size() - 1), "end.gif");
        }
    }

    private void drawItemImage(Graphics2D g2, TourItem item, String image) {
        final Position3D screenpos = item.getLandmark().getScreenpos();
        final BufferedImage img = ImageProvider.getBufferedImage(image);
        g2.drawImage(img, (int) (screenpos.x) - 3, (int) (screenpos.y) - img.getHeight(), null);
    }

    /**
     * Function for printing to a buffered image. Draw the paths of the day onto
     * that image
     * 
     * @param g2
     * @param settings
     * @param forcecolor
     * @param forcewidth
     */
    private void drawPaths(Graphics2D g2, DrawSettings settings, Color forcecolor, Float forcewidth) {
        if (touritems.size() >= 2) {

            Landmark start = touritems.get(0).getLandmark();

            // The current day uses width 2 and the others width 1. Only width 2 gets the outline.
            final Float width = (forcewidth != null) ? forcewidth : ((this == tour.getCurrentday()) ? WIDTH_2 : WIDTH_1);
            final Color color = forcecolor != null ? forcecolor : (isCurrentDay() ? Color.RED : Color.ORANGE);

            // draw a blue outline beneath the non-custom paths
            if (width > 1) {
                for (int i = 1; i < touritems.size(); i++) {
                    final TourItem tourItem = touritems.get(i);
                    Landmark next = tourItem.getLandmark();

                    final Path path = connectionForDrawing(start, tourItem);
                    if (path != null && (!(path instanceof CustomPath))) {
                        final Color outlineColor = Color.BLUE;
                        final Stroke outlineStroke = null;
                        path.draw(g2, settings, outlineColor, width + 2, outlineStroke, false);
                    }

                    start = next;
                }
            }

            start = touritems.get(0).getLandmark();
            for (int i = 1; i < touritems.size(); i++) {
                final TourItem tourItem = touritems.get(i);
                Landmark next = tourItem.getLandmark();

                final Path path = connectionForDrawing(start, tourItem);
                if (path != null) {
                    path.draw(g2, settings, color, width, null, false);
                }

                start = next;
            }

        }
    }

    private enum MarkerLayer {
        none,
        beneathTrack,
        beneathSelector,
        aboveAll;
    }

    /**
     * Draws the day onto a map tile, for printing as well as for the interactive
     * map
     */
    public void drawGM(boolean bDrawSelected, boolean printMode, boolean useCurrenDayColour,
            final boolean drawRoadbookMarkers, int zoomlevel, Extent tileExtent, DrawSettings settings,
            GMDrawSettings gmsettings, long offsetx, long offsety, MercatorProjection projection, Graphics2D g2) {

        // A positive per-day width overrides the configured stroke. The default of -1 leaves it
        // unset.
        final Float forceWidth = linewidth > 0 ? linewidth : null;

        // Markers never go beneath the track here. In print mode, or when the day is not selected,
        // they end up above everything. Otherwise they sit between the track and the selection
        // handles.
        final MarkerLayer markerLayer;
        if (!drawRoadbookMarkers) {
            markerLayer = MarkerLayer.none;
        } else if (printMode) {
            markerLayer = MarkerLayer.aboveAll;
        } else if (bDrawSelected) {
            markerLayer = MarkerLayer.beneathSelector;
        } else {
            markerLayer = MarkerLayer.aboveAll;
        }

        Color interactiveColor = null;
        if (!printMode && bDrawSelected && useCurrenDayColour) {
            interactiveColor = gmsettings.tour_selectedstage_color;
        }

        if (markerLayer == MarkerLayer.beneathTrack) {
            drawRoadbookMarkers(g2, settings, projection, zoomlevel, offsetx, offsety, interactiveColor);
        }

        // draw the track itself
        drawPathsGM(g2, settings, gmsettings, linecolor, forceWidth, tileExtent, zoomlevel, projection, offsetx, offsety,
                useCurrenDayColour, printMode);

        drawAlternativeGM(g2, gmsettings, linecolor, forceWidth, tileExtent, zoomlevel, projection, offsetx, offsety);

        // draw interactive tile stuff
        if (!printMode) {

            if (markerLayer == MarkerLayer.beneathSelector) {
                // markers beneath the bullets and the selector
                drawRoadbookMarkers(g2, settings, projection, zoomlevel, offsetx, offsety, interactiveColor);
            }

            final Font oldfont = settings.passTextFont;
            final Font oldortfont = settings.ortTextFont;
            settings.passTextFont = settings.passTextFontHi;
            settings.ortTextFont = settings.ortTextFontHi;
            for (TourItem item : touritems) {
                if (item.getType() == SELECTABLE) {
                    BufferedImage img = null;
                    if (!isCurrentDay()) {
                        img = settings.imgYellowBullet; // Gelb für nicht aktuelle Etappen
                    }
                    item.drawGM(g2, settings, projection, zoomlevel, offsetx, offsety, img); // nur selektierbare
                                                                                             // Markierungen
                } else {
                    if (isCurrentDay() && item.getLandmark() != null && item.getLandmark().hasName()) {
                        final BufferedImage imgNamedLandmark = ImageProvider.getBufferedImage("bullet_ball_grey.gif");
                        item.drawGM(g2, settings, projection, zoomlevel, offsetx, offsety, imgNamedLandmark);

                    } else {
                        item.drawGM(g2, settings, projection, zoomlevel, offsetx, offsety, null);
                    }

                }
            }

            if (bDrawSelected && currentTourItem != null) {

                final Landmark currentLM = currentTourItem.getLandmark();
                final ImmutableList<TourItem> geosynonyms = currentTourItem.getGeosynonyms(this);
                if (!geosynonyms.isEmpty()) {
                    final java.awt.geom.AffineTransform before = g2.getTransform();
                    final int xPerPeer = 15;
                    final int curPeerIdx = geosynonyms.indexOf(currentTourItem);
                    g2.translate(-1 * curPeerIdx * xPerPeer, 0);
                    for (TourItem peer : geosynonyms) {
                        peer.describteVerticallyBelow(g2, peer == currentTourItem, settings.passTextFontHi);
                        g2.translate(xPerPeer, 0);
                    }

                    g2.setTransform(before);
                }

                // waypoint-handle
                currentLM.drawSymbolsGM(g2, null, settings.imgSelectedItem, null, -1, zoomlevel, projection, offsetx,
                        offsety);
            }
            if (isCurrentDay()) {
                drawStartEndItem(g2);
            }

            final Landmark mouseOverItem = getMouseOverMarker();
            if (mouseOverItem != null) {
                mouseOverItem.drawSymbolsGM(g2, null, ImageProvider.getBufferedImage("crosshair.png"), null, -1, zoomlevel, projection, offsetx, offsety);
            }

            settings.passTextFont = oldfont;
            settings.ortTextFont = oldortfont;
        }

        if (markerLayer == MarkerLayer.aboveAll) {
            // markers on top of everything
            drawRoadbookMarkers(g2, settings, projection, zoomlevel, offsetx, offsety, interactiveColor);
        }
    }

    /**
     * Draws the markers (symbols in circles) of the tour
     * 
     * @param g2
     * @param settings
     * @param projection the projection the map is displayed in
     * @param zoomLevel
     * @param offsetx
     * @param offsety
     * @param overrideFrameColour
     */
    public void drawRoadbookMarkers(Graphics2D g2, DrawSettings settings, MercatorProjection projection, int zoomLevel,
            long offsetx, long offsety, Color overrideFrameColour) {
        drawRoadbookMarkers(g2, settings, projection, zoomLevel, offsetx, offsety, overrideFrameColour, false);
    }

    /**
     * Draws the markers (symbols in circles) of the tour
     * 
     * @param g2
     * @param settings
     * @param projection the projection the map is displayed in
     * @param zoomLevel
     * @param offsetx
     * @param offsety
     * @param overrideFrameColour
     * @param updateScreenPos
     */
    public void drawRoadbookMarkers(Graphics2D g2, DrawSettings settings, MercatorProjection projection, int zoomLevel,
            long offsetx, long offsety, Color overrideFrameColour, boolean updateScreenPos) {

        for (final TourItem item : touritems) {
            drawSingleMarker(g2, settings, projection, zoomLevel, offsetx, offsety, item, overrideFrameColour,
                    updateScreenPos);
        }
    }

    /**
     * Draws the marker (symbol in a circle) of the given tour item
     * 
     * @param g2
     * @param settings
     * @param projection the projection the map is displayed in
     * @param zoomLevel
     * @param offsetx
     * @param offsety
     * @param item
     * @param overrideFrameColour
     * @param updateScreenPos
     */
    private void drawSingleMarker(Graphics2D g2, DrawSettings settings, MercatorProjection projection, int zoomLevel,
            long offsetx, long offsety, TourItem item, Color overrideFrameColour, boolean updateScreenPos) {
        // Marker geometry: a 20 px icon, a 10 px arrow and a 7 px diagonal offset, with 10 * 7 /
        // 10 computed in int.
        final int size = 20;
        final int halfsize = size / 2;
        final int arrowwidth = size / 2;
        final int diagonalarrowwidth = arrowwidth * 7 / 10;
        final int circlewidth = halfsize * 6 / 10;
        final int halfcirclewidth = diagonalarrowwidth / 2;
        final double dist = 1.8;
        TourItemMarkerType markerType = item.getMarkerType();
        if (markerType == null) {
            // Unmarked first and last items fall back to the start and finish marker types. Other
            // unmarked items draw nothing.
            if (touritems.get(0) == item) {
                markerType = TourItemMarkerTypeList.getTourItemMarkerType(ItemMarkerType.START);
            } else if (touritems.get(touritems.size() - 1) == item) {
                markerType = TourItemMarkerTypeList.getTourItemMarkerType(ItemMarkerType.ZIEL);
            }
        }
        if (markerType == null || markerType.symbol == null) {
            return;
        }

        int positionOffsetX = 0;
        int positionOffsetY = 0;

        int[] triangleX = null;
        int[] triangleY = null;
        int[] triangle2X = null;
        int[] triangle2Y = null;

        if (projection != null) {
            item.getLandmark().setScreenPosGM(projection, zoomLevel, offsetx, offsety);
        }

        if (updateScreenPos) {
            item.getLandmark().updateScreenpos(settings);
        }
        final Position3D screenpos = item.getLandmark().getScreenpos();
        // Ergänze noch die zugehörige Markierung auf dem Punkt

        switch (item.getMarkerPosition()) {
        case 1:
            positionOffsetX = -size;
            triangleX = new int[] {(int) screenpos.x, (int) screenpos.x + positionOffsetX,
                                   (int) screenpos.x + positionOffsetX};
            triangleY = new int[] {(int) screenpos.y, (int) screenpos.y - halfsize, (int) screenpos.y + halfsize};
            triangle2X = new int[] {(int) screenpos.x - 2, (int) screenpos.x + positionOffsetX - 2,
                                    (int) screenpos.x + positionOffsetX - 2};
            triangle2Y = new int[] {(int) screenpos.y, (int) screenpos.y - halfsize, (int) screenpos.y + halfsize};
            break;
        case 2:
            positionOffsetX = size;
            triangleX = new int[] {(int) screenpos.x, (int) screenpos.x + positionOffsetX,
                                   (int) screenpos.x + positionOffsetX};
            triangleY = new int[] {(int) screenpos.y, (int) screenpos.y - halfsize, (int) screenpos.y + halfsize};
            triangle2X = new int[] {(int) screenpos.x + 2, (int) screenpos.x + positionOffsetX + 2,
                                    (int) screenpos.x + positionOffsetX + 2};
            triangle2Y = new int[] {(int) screenpos.y, (int) screenpos.y - halfsize, (int) screenpos.y + halfsize};
            break;
        case 3:
            positionOffsetY = -size;
            triangleX = new int[] {(int) screenpos.x, (int) screenpos.x - halfsize, (int) screenpos.x + halfsize};
            triangleY = new int[] {(int) screenpos.y, (int) screenpos.y + positionOffsetY,
                                   (int) screenpos.y + positionOffsetY};
            triangle2X = new int[] {(int) screenpos.x, (int) screenpos.x - halfsize, (int) screenpos.x + halfsize};
            triangle2Y = new int[] {(int) screenpos.y - 2, (int) screenpos.y + positionOffsetY - 2,
                                    (int) screenpos.y + positionOffsetY - 2};
            break;
        case 4:
            positionOffsetY = size;
            triangleX = new int[] {(int) screenpos.x, (int) screenpos.x - halfsize, (int) screenpos.x + halfsize};
            triangleY = new int[] {(int) screenpos.y, (int) screenpos.y + positionOffsetY,
                                   (int) screenpos.y + positionOffsetY};
            triangle2X = new int[] {(int) screenpos.x, (int) screenpos.x - halfsize, (int) screenpos.x + halfsize};
            triangle2Y = new int[] {(int) screenpos.y + 2, (int) screenpos.y + positionOffsetY + 2,
                                    (int) screenpos.y + positionOffsetY + 2};
            break;
        case 5:
            positionOffsetX = -size;
            positionOffsetY = -size;
            triangleX = new int[] {(int) screenpos.x, (int) screenpos.x + positionOffsetX - diagonalarrowwidth,
                                   (int) screenpos.x + positionOffsetX + diagonalarrowwidth};
            triangleY = new int[] {(int) screenpos.y, (int) screenpos.y + positionOffsetY + diagonalarrowwidth,
                                   (int) screenpos.y + positionOffsetY - diagonalarrowwidth};
            triangle2X = new int[] {(int) screenpos.x - 2, (int) screenpos.x + positionOffsetX - diagonalarrowwidth - 2,
                                    (int) screenpos.x + positionOffsetX + diagonalarrowwidth - 2};
            triangle2Y = new int[] {(int) screenpos.y - 2, (int) screenpos.y + positionOffsetY + diagonalarrowwidth - 2,
                                    (int) screenpos.y + positionOffsetY - diagonalarrowwidth - 2};
            break;
        case 6:
            positionOffsetX = size;
            positionOffsetY = -size;
            triangleX = new int[] {(int) screenpos.x, (int) screenpos.x + positionOffsetX - diagonalarrowwidth,
                                   (int) screenpos.x + positionOffsetX + diagonalarrowwidth};
            triangleY = new int[] {(int) screenpos.y, (int) screenpos.y + positionOffsetY - diagonalarrowwidth,
                                   (int) screenpos.y + positionOffsetY + diagonalarrowwidth};
            triangle2X = new int[] {(int) screenpos.x + 2, (int) screenpos.x + positionOffsetX - diagonalarrowwidth + 2,
                                    (int) screenpos.x + positionOffsetX + diagonalarrowwidth + 2};
            triangle2Y = new int[] {(int) screenpos.y - 2, (int) screenpos.y + positionOffsetY - diagonalarrowwidth - 2,
                                    (int) screenpos.y + positionOffsetY + diagonalarrowwidth - 2};
            break;
        case 7:
            positionOffsetX = -size;
            positionOffsetY = +size;
            triangleX = new int[] {(int) screenpos.x, (int) screenpos.x + positionOffsetX - diagonalarrowwidth,
                                   (int) screenpos.x + positionOffsetX + diagonalarrowwidth};
            triangleY = new int[] {(int) screenpos.y, (int) screenpos.y + positionOffsetY - diagonalarrowwidth,
                                   (int) screenpos.y + positionOffsetY + diagonalarrowwidth};
            triangle2X = new int[] {(int) screenpos.x - 2, (int) screenpos.x + positionOffsetX - diagonalarrowwidth - 2,
                                    (int) screenpos.x + positionOffsetX + diagonalarrowwidth - 2};
            triangle2Y = new int[] {(int) screenpos.y + 2, (int) screenpos.y + positionOffsetY - diagonalarrowwidth + 2,
                                    (int) screenpos.y + positionOffsetY + diagonalarrowwidth + 2};
            break;
        case 8:
            positionOffsetX = size;
            positionOffsetY = +size;
            triangleX = new int[] {(int) screenpos.x, (int) screenpos.x + positionOffsetX - diagonalarrowwidth,
                                   (int) screenpos.x + positionOffsetX + diagonalarrowwidth};
            triangleY = new int[] {(int) screenpos.y, (int) screenpos.y + positionOffsetY + diagonalarrowwidth,
                                   (int) screenpos.y + positionOffsetY - diagonalarrowwidth};
            triangle2X = new int[] {(int) screenpos.x + 2, (int) screenpos.x + positionOffsetX - diagonalarrowwidth + 2,
                                    (int) screenpos.x + positionOffsetX + diagonalarrowwidth + 2};
            triangle2Y = new int[] {(int) screenpos.y + 2, (int) screenpos.y + positionOffsetY + diagonalarrowwidth + 2,
                                    (int) screenpos.y + positionOffsetY - diagonalarrowwidth + 2};
            break;
        }

        final ImageIcon icon = TourenplanerApp.getImageIconResized(markerType.symbol, 20, 20);
        if (icon != null) {
            g2.setColor(overrideFrameColour == null ? Color.lightGray : overrideFrameColour);

            Position3D pos = new Position3D(screenpos.x - halfsize + positionOffsetX,
                    screenpos.y - halfsize + positionOffsetY);
            // The frame circle is 26 px and the white fill is 24 px offset by 1, which leaves a 1
            // px coloured ring. The second triangle is shifted 2 px towards the circle and filled
            // white, so only the arrow's outer edge stays coloured.
            g2.drawOval((int) pos.x - 3, (int) pos.y - 3, size + 6, size + 6);

            if (triangleX != null) {
                g2.fillPolygon(new Polygon(triangleX, triangleY, triangleX.length));
            }

            g2.setColor(Color.white);
            g2.fillOval((int) pos.x - 3 + 1, (int) pos.y - 3 + 1, size + 4, size + 4);

            if (triangle2X != null) {
                g2.fillPolygon(new Polygon(triangle2X, triangle2Y, triangle2X.length));
            }

            g2.drawImage(icon.getImage(), (int) pos.x, (int) pos.y, null);

            // The GPS name is only labelled at closer zooms, and only when the landmark has no
            // name of its own.
            if ((settings.scale > 4000 || zoomLevel > 12) && OtherUtils.isValid(item.getGPSName())
                    && OtherUtils.isEmpty(item.getLandmark().getName())) {
                drawItemText(item.getGPSName(), screenpos, g2);
            }
        }
    }

    private void drawItemText(String text, Position3D scrpos, Graphics2D g2) {
        final java.awt.geom.AffineTransform before = g2.getTransform();
        Color colorBefore = g2.getColor();
        Stroke strokeBefore = g2.getStroke();

        final java.awt.FontMetrics fontMetrics = g2.getFontMetrics();

        final java.awt.geom.Rectangle2D stringBounds = fontMetrics.getStringBounds(text, g2);

        g2.translate((int) (scrpos.x + 10), (int) (scrpos.y + stringBounds.getHeight() / 3.));

        final Shape outline = g2.getFont().createGlyphVector(g2.getFontRenderContext(), text).getOutline();

        g2.setColor(Color.WHITE);
        // A 4 px white stroke under the blue fill keeps the text readable on any map background.
        g2.setStroke(new java.awt.BasicStroke(4));
        g2.draw(outline);

        g2.setColor(Color.BLUE);
        g2.fill(outline);

        g2.setStroke(strokeBefore);
        g2.setColor(colorBefore);
        g2.setTransform(before);

    }

    private void drawPathsGM(Graphics2D g2, DrawSettings drawSettings, GMDrawSettings gmsettings, Color forcecolor,
            Float forcewidth, Extent tileExtent, int zoomlevel, MercatorProjection projection, long offsetx,
            long offsety, boolean useCurrentDayColour, boolean printMode) {

        if (touritems.size() >= 2) {

            final Color color;
            final BasicStroke stroke;

            if (!isCurrentDay() && !useCurrentDayColour) {
                color = gmsettings.tour_nonselectedstage_color;
                stroke = gmsettings.getStroke("STROKE_NONSELECTEDSTAGE");
            } else {
                color = gmsettings.tour_selectedstage_color;
                stroke = gmsettings.getStroke("STROKE_SELECTEDSTAGE");
            }

            final Color fstcolor = forcecolor != null ? forcecolor : color;
            final BasicStroke fststroke = forcewidth != null ? new BasicStroke(forcewidth) : stroke;

            BasicStroke outlineStroke = null;
            BasicStroke outlineStrokeBase = null;

            Landmark last = null;
            for (final TourItem touritem : touritems) {
                final Landmark next = touritem.getLandmark();

                if (last == null) {
                    last = next;
                    continue;
                }
                final Path path = connectionForDrawing(last, touritem);
                last = next;

                final Extent pathExtent = path == null ? null : path.getExtent();
                // Paths whose extent is invalid or does not touch the tile are skipped. A missing
                // path passes this test, and the condition below skips it as well.
                if (pathExtent != null && (!pathExtent.isValid() || pathExtent.isDisjunct(tileExtent))) {
                    continue;
                }

                // ggf. noch ein Rand dazumalen
                final UserSettings settings = UserSettings.getInstance();
                // An outline is drawn when the outline width is positive and exactly one of two
                // conditions holds: the "outline qdtp paths" setting is on, or the path is a
                // self-updating path. So the setting picks which of the two path kinds gets
                // outlined.
                if (!printMode && (path != null) && ((settings.key_OUTLINE_WIDTH.getLong() > 0)
                        && settings.key_OUTLINE_QDTP_PATHS.get() ^ (path instanceof UpdatingCustomPath))) {
                    final int markPathMode = drawSettings.getMarkPathMode();

                    final Color markColor;
                    BasicStroke nextOutlineStrokeBase;
                    if (markPathMode != 0 && path.isMarked(markPathMode, drawSettings)) {
                        markColor = gmsettings.map_highlightedpath_color;
                        nextOutlineStrokeBase = gmsettings.getStroke("STROKE_HIGHLIGHTEDPATH");
                    } else if (path.getState() > 0 && path.getState() < 50) {
                        markColor = gmsettings.map_unpavedpath_color;
                        nextOutlineStrokeBase = gmsettings.getStroke("STROKE_UNPAVEDPATH");
                    } else {
                        markColor = gmsettings.map_path_color;
                        nextOutlineStrokeBase = gmsettings.getStroke("STROKE_PATH");
                    }
                    g2.setColor(markColor);

                    // The outline stroke is only rebuilt when the base stroke style changes
                    // between segments, so long runs of similar paths reuse one object.
                    if (outlineStroke == null || outlineStrokeBase != nextOutlineStrokeBase) {
                        outlineStroke = new BasicStroke(nextOutlineStrokeBase.getLineWidth() + settings.key_OUTLINE_WIDTH.getLong(), // Wegkontur Breite
                                0, nextOutlineStrokeBase.getLineJoin(), nextOutlineStrokeBase.getMiterLimit(),
                                nextOutlineStrokeBase.getDashArray(), nextOutlineStrokeBase.getDashPhase());
                        outlineStrokeBase = nextOutlineStrokeBase;
                    }

                    GMTileGenerator.drawPath(g2, path, tileExtent, zoomlevel, projection, offsetx, offsety, outlineStroke);
                }
            }

            g2.setColor(fstcolor);
            Landmark last1 = null;
            for (final TourItem touritem : touritems) {
                final Landmark next = touritem.getLandmark();
                if (last1 == null) {
                    last1 = next;
                    continue;
                }
                final Path path = connectionForDrawing(last1, touritem);
                last1 = next;
                if (path != null) {
                    final Extent pathExtent = path.getExtent();

                    if (pathExtent.isValid() && !pathExtent.isDisjunct(tileExtent)) {
                        GMTileGenerator.drawPath(g2, path, tileExtent, zoomlevel, projection, offsetx, offsety, fststroke);
                    }
                }

            }
        }
    }

    /**
     * Determines which of the paths between two points should be drawn on the
     * screen (or be printed) regards forcepaths (used i.e. for trk-paths)
     * 
     * @param last     the landmark to start
     * @param touritem the tour item at the end of the path
     * @return
     */
    private Path connectionForDrawing(Landmark last, final TourItem touritem) {
        Path path = null;
        final Landmark next = touritem.getLandmark();
        for (Path forcedpath : forcedpaths) {
            if (forcedpath.connects(last, next)) {
                // user forced that way, use that path
                path = forcedpath;
                break;
            }
        }
        if (path == null) {
            path = touritem.getPathTo();
        }
        if (path == null) {
            // no path on the item, so try to get a path between the landmarks
            final Path connpath = last.getPathTo(next);
            if (this == TourenplanerApp.getApplicationInstance().getCurrentTour().getCurrentday()) {
                LOG.debug("touritem #{} re-pathing for draw {}\n   old path {}\n   new path {}",
                        lazy(() -> "" + touritems.indexOf(touritem)), touritem, path, connpath);
            }
            path = connpath;
        }
        return path;
    }

    /**
     * draw an alternative connection (initially between two points) the user
     * is able to drag around
     * 
     * @param settings
     */
    private void drawAlternative(Graphics2D g2, DrawSettings settings) {
        if (alternativetouritems.size() >= 2) {

            Landmark start = alternativetouritems.get(0).getLandmark();
            Color color = new Color(0, 0, 255, 120);
            Stroke stroke = new BasicStroke(5);
            g2.setColor(color);

            for (int i = 1; i < alternativetouritems.size(); i++) {
                Landmark next = alternativetouritems.get(i).getLandmark();
                Path path = start.getPathTo(next);
                if (path != null) {
                    path.draw(g2, settings, color, null, stroke, false);
                }
                start = next;
            }
        }

    }

    private void drawAlternativeGM(Graphics2D g2, GMDrawSettings gmsettings, Color forcecolor, Float forcewidth,
            Extent tileExtent, int zoomlevel, MercatorProjection projection, long offsetx, long offsety) {
        if (alternativetouritems.size() >= 2) {

            Landmark start = alternativetouritems.get(0).getLandmark();
            Color color = new Color(0, 0, 255, 120);
            Stroke stroke = new BasicStroke(5);
            g2.setColor(color);

            for (int i = 1; i < alternativetouritems.size(); i++) {
                Landmark next = alternativetouritems.get(i).getLandmark();
                Path path = start.getPathTo(next);
                if (path != null) {
                    GMTileGenerator.drawPath(g2, path, tileExtent, zoomlevel, projection, offsetx, offsety, stroke);
                }
                start = next;
            }
        }

    }

    /**
     * adds the paths of the day to path-list
     * 
     * @param list
     */
    public void getPaths(List<Path> list) {
        if (touritems.size() < 2) {
            return;
        }

        Landmark start = touritems.get(0).getLandmark();
        for (int i = 1; i < touritems.size(); i++) {
            Landmark next = touritems.get(i).getLandmark();
            final Path path = start.getPathTo(next);

            if (path != null) {
                list.add(path);
            }
            start = next;
        }
    }

    /**
     * Adds a single path to the list that contains the points of all paths between
     * the tour items, in direction of the tour
     * 
     * @param list
     */
    public void getTotalPath(List<Path> list) {
        final Path newpath = new Path();
        final List<Position3D> points = newpath.getPoints();
        if (touritems.size() > 0) {
            Landmark start = touritems.get(0).getLandmark();
            for (int i = 1; i < touritems.size(); i++) {
                Landmark next = touritems.get(i).getLandmark();
                final Path path = start.getPathTo(next);
                if (path != null) {
                    final List<Position3D> pathpoints = path.getPointsDirected(start);
                    points.addAll(pathpoints);
                }
                start = next;
            }
        }
        newpath.setName(TPStrings.get("MENU_DAY") + " " + getDayInTour());
        list.add(newpath);
    }

    public final Recalculator<Day> recalc = new Recalculator<Day>() {

        @Override
        protected void applyChanges() {

            // All aggregates are reset before each recalculation. minAltitude starts high so that
            // the first real value replaces it. An empty day keeps these reset values.
            paths.clear();
            extent = new Extent();
            length = 0;
            lengthMitHoehen = 0;
            maxAltitude = 0;
            minAltitude = 100000;
            totalclimb = 0;
            checksum = 0;
            double lastNamedpathlength = 0;
            profile.reset();
            contributionlist = new ContributionList();

            if (touritems.size() == 0) {
                return;
            }

            // Custom landmarks get interpolated altitudes before the profile and the climb are
            // computed, so those figures include them.
            setAltitudeForCustomLandmarks();

            profile.addDay(Day.this, 0);

            Landmark prev = touritems.get(0).getLandmark();
            extent.include(prev.getPosition());

            maxAltitude = prev.getAltitude();
            minAltitude = prev.getAltitude();
            double lastheight = prev.getAltitude();
            double lastNamedheight = lastheight;

            checksum += prev.getId();

            for (TourItem item : touritems) {
                item.resetGeosynonyms();
                final Landmark next = item.getLandmark();

                // The first item equals prev and has no incoming segment, so it is skipped. The
                // same happens for any item that repeats the previous landmark.
                if (next == prev) {
                    continue;
                }

                Landmark cur = prev; // Vorgängerlandermark des Tourelements
                checksum += next.getId();
                String sName = next.getName();
                double gradient = -Double.MAX_VALUE;
                double gradientLastNamed = -Double.MAX_VALUE;

                // try to find the forcepath for drawing
                double pathlength = 0;
                Path path = null;
                // Path precedence here matches connectionForDrawing: forced path first, then the
                // item's own path, then any path registered between the two landmarks.
                for (Path forcedpath : forcedpaths) {
                    if (forcedpath.connects(cur, next)) {
                        // user forced that way, use that path
                        path = forcedpath;
                        break;
                    }
                }
                if (path == null) {
                    path = item.getPathTo();
                }
                if (path == null) {
                    path = cur.getPathTo(next);
                }

                // A missing path leaves pathlength 0. Length, climb and gradient are then not
                // advanced for this item, but its position still extends the extent.
                if (path == null) {
                    LOG.debug("disconnected:{}->{}", cur.getId(), next.getId());
                } else {
                    List<Position3D> points = path.getPoints();

                    for (Position3D point : points) {
                        extent.include(point);
                    }

                    // The checksum is a sum of landmark ids and point counts. It only changes when
                    // the route's landmarks or path sizes change.
                    checksum += points.size();
                    pathlength = path.getLaenge();
                    length += pathlength;
                    if (path.getHeightmode() == 2) {
                        lengthMitHoehen += pathlength;
                    }
                    totalclimb += path.getClimb(cur);
                    contributionlist.addContribution(path.getAuthor(), pathlength);
                    maxAltitude = Math.max(maxAltitude, path.getMaxheight());
                    // minHeight nur berücksichtigen, wenn auch ein wert vorhanden ist
                    if (path.getMinheight() != -1) {
                        minAltitude = Math.min(minAltitude, path.getMinheight());
                    }
                    LOG.trace("{} Hmin: {}, Hmax: {} -> Hmin: {}, Hmax: {}",
                            path.getClass().getSimpleName(),
                            path.getMinheight(), path.getMaxheight(), minAltitude, maxAltitude);

                    paths.add(path);
                }

                extent.include(next.getPosition());

                if (next.getAltitude() > maxAltitude) {
                    maxAltitude = next.getAltitude();
                }
                if (next.getAltitude() < minAltitude) {
                    minAltitude = next.getAltitude();
                }
                LOG.trace("Mark ({}) H: {} -> Hmin: {}, Hmax: {}",
                        next.getNameOrID(), next.getAltitude(), minAltitude, maxAltitude);

                lastNamedpathlength += pathlength;

                // Gradient is in percent, with length in km and altitude in m. For example, a rise
                // of 50 m over 1 km gives 50 / (1 * 10) = 5.
                if ((pathlength > 0)) {
                    if (pathlength < 1) {
                        // one kilometer is the minimum for gradient calculation
                        gradient = -Double.MAX_VALUE; // = unknown
                    } else {
                        gradient = (next.getAltitude() - lastheight) / (pathlength * 10);
                    }
                    // For named landmarks, a second gradient is computed over the whole stretch
                    // since the previous named landmark. Unnamed points in between only add to
                    // that accumulated length.
                    if ((sName != null) && (sName.length() > 0)) {
                        if (lastNamedpathlength < 1) {
                            // one kilometer is the minimum for gradient calculation
                            gradientLastNamed = -Double.MAX_VALUE;// = unknown
                        } else {
                            gradientLastNamed = (next.getAltitude() - lastNamedheight)
                                    / (lastNamedpathlength * 10);
                        }
                        lastNamedheight = next.getAltitude();
                        lastNamedpathlength = 0;
                    }
                }
                // Altitudes of 0 or less never become the base for the next gradient, so points
                // without height data do not create false climbs.
                if (next.getAltitude() > 0) { // only altitudes above sea level are used
                    lastheight = next.getAltitude();
                }

                // Distance and climb stored on the item are running totals from the day's start,
                // not values for the single segment.
                item.setDistance(length);
                item.setTotalclimb(totalclimb);
                item.setGradient(gradient);

                if ((sName != null) && (sName.length() > 0)) {
                    item.setGradientLastNamed(gradientLastNamed);
                }
                prev = next;

            }

            // Percentages can only be computed once the total length is known, so this runs after
            // the loop.
            contributionlist.setPercentage(length);
            // The schedule uses the distances just set on the items, so it must come after the
            // loop.
            List<GradientProfileSection> gradientprofile = calculateMinMaxGradient();
            calcSchedule(gradientprofile);

            double[] sqzs = profile.calculateSQZ();
            sqz = sqzs[0];
            qdhaerte = sqzs[1];

            LOG.debug("Day ({}) Hmin: {}, HMax: {}   {}", touritems.size(), minAltitude, maxAltitude, Day.this);
            LOG.debug("{}", lazy(() -> {
                StringBuilder sb = new StringBuilder();
                for (TourItem ti : touritems) {
                    sb.append("\n  ")
                    .append(ti.getPathTo().toStringFor(ti.getLandmark()))
                            .append("  => ")
                            .append(ti.getLandmark().shortString())
                            .append(" ")
                            .append((ti.getType() == SELECTABLE ? "" + SELECTABLE : (ti.getType() + "").substring(0, 2)));
                }
                return sb.toString();
            }));

            LOG.debug("Day extent LL{}, UR{}", extent.getLl(), extent.getUr());

            // The tour totals depend on this day's figures, so the tour is recalculated
            // afterwards. Listeners are notified last, when all values are consistent.
            tour.recalc.nowOrLater();
            onChange();
        }

    };

    /**
     * Returns the current index of the day within the tour (counting starts with 1)
     * 
     * @return
     */
    public long getDayInTour() {
        // The day number in the tour starts at 1. -1 means this day is not in the tour's day list.
        final int idx = tour.getDays().indexOf(this);
        if (idx >= 0) {
            return idx + 1;
        } else {
            return -1;
        }
    }

    public class SelectorItem {

        public Day day() {
            return Day.this;
        }

        @Override
        public String toString() {
            return day().toLongString();
        }

    }

    public final SelectorItem selectorItem = new SelectorItem();

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder().append("{");
        sb.append(toShortString());
        sb.append(":").append(touritems.size());
        sb.append(":[");
        // The output shows selectable items only. The number before each connector counts the
        // steps since the previous selectable item, generated items included. The connector letter
        // shows the path kind: b for self-updating, | for custom, q for map paths.
        int skipped = 0;
        Landmark last = null;
        StringBuilder sbSub = new StringBuilder();
        for (TourItem ti : touritems) {
            Landmark cur = ti.getLandmark();
            Path path = ti.getPathTo();
            // Path endpoints that do not match the item or its predecessor are collected into
            // sbSub. The buffer is cleared at each selectable item.
            if (path != null && ((path.getEndPoint() != cur && path.getStartPoint() != cur)
                    || (last != null && (path.getEndPoint() != last && path.getStartPoint() != last)))) {
                sbSub.append("[").append(last.shortString()).append("->").append(cur.shortString()).append("!=")
                        .append(path.getStartPoint().shortString()).append("->")
                        .append(path.getEndPoint().shortString())
                        .append("]");
            }
            if (ti.getType() != SELECTABLE) {
                skipped++;
                last = cur;
                continue;
            }
            if ((path != null && path.getStartPoint() != path.getEndPoint())) {
                String conn;
                if (path.getStartPoint() == path.getEndPoint()) {
                    conn = "=";
                } else if (path instanceof UpdatingCustomPath) {
                    conn = "b"; // BRouter
                } else if (path instanceof CustomPath) {
                    conn = "|";
                } else {
                    conn = "q";
                }
                sb.append("-");
                sb.append(skipped).append(conn);
                sb.append("-");
            }
            String land = cur.shortString();
            if (ti == currentTourItem) {
                sb.append("<");
            }
            sb.append("(");
            sb.append(land);
            sb.append(")");
            if (ti == currentTourItem) {
                sb.append(">");
            }
            skipped = 1;
            last = cur;
            sbSub.setLength(0);
        }
        sb.append("]}");
        return sb.toString();
    }

    /**
     * Returns a string describing the day (stage number, title or start/end names,
     * length and climb)
     * 
     * @return
     */
    public String toLongString() {
        StringBuilder sb = new StringBuilder();
        sb.append(TPStrings.get("LABEL_STAGE")).append(" ");
        final ShortDayKey key = getShortDayFromTitle();
        if (key != null) {
            sb.append(key.number).append(Nullsafe.string(key.variant));
        } else {
            sb.append('#').append(getDayInTour());
            if (Nullsafe.hasText(title)) {
                sb.append(" ").append(title);
            } else if (touritems.size() > 1) {
                final Landmark startLm = touritems.get(0).getLandmark();
                final Landmark endLm = touritems.get(touritems.size() - 1).getLandmark();

                // Base is exclusive, so -1 makes the forward scan begin at the first item. With 6
                // items it tests indices 0 to 4 for a named landmark.
                final String firstName = Nullsafe
                        .mappedOrNull(findMatching(-1, touritems.size() / 2 + 1,
                                ti -> Nullsafe.hasText(ti.getLandmark().getName())),
                                named -> named.getLandmark().getName());

                // Starting at size, which is exclusive, makes the backward scan begin at the last
                // item. With 6 items it tests indices 5 down to 2, so the two scans overlap in the
                // middle.
                final String lastName = Nullsafe
                        .mappedOrNull(findMatching(touritems.size(), touritems.size() / 2 - 1,
                                ti -> Nullsafe.hasText(ti.getLandmark().getName())),
                                named -> named.getLandmark().getName());

                final boolean hasFirstName = Nullsafe.hasText(firstName);
                final boolean hasLastName = Nullsafe.hasText(lastName);

                if ((hasFirstName && hasLastName)) {
                    sb.append(" ").append(firstName);
                    // A day that starts and ends at the same named place shows the name once.
                    if (!firstName.equals(lastName)) {
                        sb.append(" - ").append(lastName);
                    }
                } else if (hasFirstName) {
                    sb.append(" ").append(firstName);
                } else if (hasLastName) {
                    sb.append(" => ").append(lastName);
                }
            }
        }
        if (touritems.size() > 0) {
            sb.append(" (");
            sb.append(fmtDistance.format(getLength()));
            sb.append(" km");
            sb.append(", ");
            sb.append(fmtAltitude.format(getTotalclimb()));
            sb.append(" Hm");
            sb.append(")");
        }

        return sb.toString();
    }

    /**
     * Return the title within the tree of days
     * 
     * @return
     */
    public String toShortString() {
        final StringBuilder rc = new StringBuilder();
        final ShortDayKey key = getShortDayFromTitle();
        if (key != null) {
            rc.append(key.number).append(Nullsafe.string(key.variant));
        } else if (Nullsafe.hasText(title)) {
            rc.append(title);
        } else {
            rc.append('#').append(getDayInTour());
        }
        if (touritems.size() > 0) {
            rc.append(" (");
            rc.append(fmtDistance.format(getLength()));
            rc.append(" km");
            rc.append(", ");
            rc.append(fmtAltitude.format(getTotalclimb()));
            rc.append(" Hm");
            rc.append(")");
        }

        return rc.toString();
    }

    /**
     * returns the KML title for the day (used when exporting)
     * 
     * @return
     */
    public String getKMLTitle() {
        StringBuffer rc = new StringBuffer(TPStrings.get("MENU_DAY") + " ");
        rc.append(getDayInTour());
        if (touritems.size() > 0) {
            Landmark start = touritems.get(0).getLandmark();
            Landmark end = touritems.get(touritems.size() - 1).getLandmark();

            rc.append(": ");
            rc.append(start.getNameOrID());
            rc.append(" - ");
            rc.append(end.getNameOrID());
        }
        rc.append(" (");
        rc.append(fmtDistance.format(getLength()));
        rc.append(" km");
        rc.append(" , ");
        rc.append(fmtAltitude.format(getTotalclimb()));
        rc.append(" Hm");
        rc.append(")");

        return rc.toString();
    }

    /**
     * Reverses the current order of tour items. Each item gets the path of its
     * former successor
     */
    public void reverse() {
        if (touritems.isEmpty()) {
            return;
        }
        // The old order is copied first because touritems is cleared and rebuilt.
        final List<TourItem> reversedtouritems = ImmutableList.copyOf(touritems).reverse();
        touritems.clear();

        final Iterator<TourItem> it = reversedtouritems.iterator();
        // The new first item has no predecessor, so it gets a dummy path. Each following item
        // takes the path of its former successor, which is the segment that now leads into it.
        final TourItem first = it.next();
        touritems.add(new TourItem(first.getLandmark(), Path.dummyPathForStartTourItem(first.getLandmark()), SELECTABLE,
                first.getRoutingMode()));
        TourItem previous = first;
        while (it.hasNext()) {
            TourItem next = it.next();
            touritems.add(new TourItem(next.getLandmark(), previous.getPathTo(), next.getType(), previous.getRoutingMode()));
            previous = next;
        }
        recalc.nowOrLater();
        setCur(null);
    }

    /**
     * checks if a given item is the end of the day
     * 
     * @param item
     * @return
     */
    public boolean isEndpoint(TourItem item) {
        if (touritems.size() == 0) {
            return false;
        }

        return item == touritems.get(touritems.size() - 1);
    }

    /**
     * checks if a given item is the first point of the day
     * 
     * @param item
     * @return
     */
    public boolean isStartpoint(TourItem item) {
        if (touritems.size() == 0) {
            return false;
        }

        return item == touritems.get(0);
    }

    /**
     * splits the current day in two
     * 
     * @param splititem the item where the day should be split (will be included
     *                  in both halves)
     * @return new splitted day
     */
    public Day split(TourItem splititem) {
        if (getCurrentLandmark() == null) {
            return null;
        }
        int iSplit;
        // If splititem is not in the list, iSplit ends at size. The test below then does not
        // match, and the copy loop runs empty.
        for (iSplit = 0; iSplit < touritems.size(); iSplit++) {
            TourItem item = touritems.get(iSplit);
            if (item == splititem) {
                break;
            }
        }
        if (iSplit == touritems.size() - 1) {
            // On last item of the tour, do not split
            return null;
        }

        // Tour recalculation is deferred while both days change, and run once at the end.
        Recalculator<Tour>.Edit tourCalc = tour.recalc.later();
        Day newday = new Day(tour, tpa);
        for (int i = iSplit; i < touritems.size(); i++) {
            TourItem item = touritems.get(i);
            if (i == iSplit) {
                // The split item appears in both days. The new day gets a selectable copy, so the
                // two days do not share that item object.
                final TourItem itemnew = new TourItem(item.getLandmark(), item.getPathTo(), SELECTABLE, splititem.getRoutingMode());
                item = itemnew;
            }
            newday.getTourItems().add(item);
            newday.recalc.nowOrLater();
        }
        // Items after the split point are removed from the end backwards. The split item stays as
        // this day's last item and is made selectable.
        for (int i = touritems.size() - 1; i > iSplit; i--) {
            touritems.remove(i);
        }
        setCur(null);
        touritems.set(touritems.size() - 1, touritems.get(touritems.size() - 1).copyWithType(SELECTABLE));

        recalc.nowOrLater();
        tourCalc.noopOrNested();
        return newday;
    }

    /**
     * resets the whole day
     */
    public void reset() {
        setCur(null);
        touritems.clear();
        recalc.nowOrLater();
    }

    /**
     * determines, wether the day is the current day of the tour
     * 
     * @return true, if day is the current selected day
     */
    public boolean isCurrentDay() {
        return tour.getCurrentday() == this;
    }

    /**
     * set the current point to the last item of the day
     */
    public void setCurrentDayToEnd() {
        if (touritems.size() > 0) {
            setCur(touritems.get(touritems.size() - 1));
        }
    }

    /**
     * Delete the selected item from the day's
     * 
     * @param uiState
     * @return true, if the given point was deleted
     */
    public boolean deleteCurrentItem(final UiState uiState) {
        return deleteTourItem(getCur(), uiState);
    }

    /**
     * Delete an item from the touritems of the day. The meta data of the
     * following selectable item is preserved
     * 
     * @param uiState
     * @return true, if the given point was deleted
     */
    public boolean deleteTourItem(TourItem cursorTourItem, UiState uiState) {
        return deleteTourItemNeu(cursorTourItem, uiState);
    }

    /**
     * finds the nearest item from base (exclusive) towards to (inclusive) that
     * matches accept. If not found, null is returned.
     * 
     * @param base
     * @param to
     * @param accept
     * @return
     */
    private TourItem findMatching(final int base, final int to, final TourItem.TiMatcher accept) {
        int index = findMatchingIndex(base, to, accept);
        if (index < 0) {
            return null;
        }
        return touritems.get(index);
    }

    /**
     * finds the index of the nearest item from base (exclusive) towards to
     * (inclusive) that matches accept. If not found, -1 is returned.
     * 
     * @param base start index of search, exclusive
     * @param to end index of search, inclusive
     * @param accept the test
     * @return
     */
    private int findMatchingIndex(final int base, final int to, final TourItem.TiMatcher accept) {
        // Base is exclusive and to is inclusive, so base == to leaves nothing to search.
        if (base == to) {
            return -1;
        }
        if (accept == null) {
            return -1;
        }
        // Forward search from base + 1 up to to, clamped to the last index. For example, with 6
        // items, base 2 and to 10, indices 3 to 5 are tested.
        if (to > base) {
            // from exclusive, up-to=to inclusive
            final int limit = Math.min(touritems.size() - 1, to);
            for (int i = base + 1; i <= limit; i++) {
                final TourItem item = touritems.get(i);
                if (accept.matches(item)) {
                    return i;
                }
            }
        } else {
            // from exclusive, up-to=to inclusive
            final int limit = Math.max(0, to);
            for (int i = base - 1; i >= limit; i--) {
                final TourItem item = touritems.get(i);
                if (accept.matches(item)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private boolean deleteTourItemNeu(TourItem toDelete, UiState uiState) {

        if (toDelete == null || touritems.isEmpty()) {
            return false;
        }

        final MapList maps = TourenplanerEngine.getLoadedMaps();
        // Deleting the start also drops the generated items that lead away from it. Their paths
        // started at the removed point, so the first remaining item is selectable or the day is
        // empty.
        if (touritems.get(0) == toDelete) {
            touritems.remove(0);
            // remove chained generated
            while (touritems.size() > 0 && touritems.get(0).getType() == TYPE.GENERATED) {
                touritems.remove(0);
            }
            if (currentTourItem == toDelete) {
                if (touritems.size() > 0) {
                    setCur(touritems.get(0));
                } else {
                    setCur(null);
                }
            }
            setModifiedAndRecalculate();
            return true;
        } else if (touritems.get(touritems.size() - 1) == toDelete) {
            // Deleting the end also trims the trailing generated items, so the day ends on a
            // selectable item.
            touritems.remove(touritems.size() - 1);
            // remove chained generated items
            TourItem touritem = touritems.get(touritems.size() - 1);
            while (touritem != null && touritem.getType() == TYPE.GENERATED) {
                touritems.remove(touritems.size() - 1);
                touritem = touritems.get(touritems.size() - 1);
            }
            if (currentTourItem == toDelete) {
                if (touritem != null) {
                    setCur(touritem);
                } else {
                    setCur(null);
                }
            }
            setModifiedAndRecalculate();
            return true;
        }

        final int iCursor = touritems.indexOf(toDelete);
        if (iCursor < 0) {
            return false;
        }
        // If no selectable item exists before the deleted one, -1 is clamped to 0, so the first
        // item serves as predecessor.
        final int iPred = Math.max(0, findMatchingIndex(iCursor, 0, TourItem::isSelectable));
        // If no selectable item follows, -1 would make min pick -1. This line is only reached for
        // items that are neither first nor last.
        int iSucc = Math.min(touritems.size() - 1, findMatchingIndex(iCursor, touritems.size(), TourItem::isSelectable));

        final TourItem pred = touritems.get(iPred);
        final TourItem succ = touritems.get(iSucc);

        final boolean customCur = toDelete.getLandmark() instanceof CustomLandmark;
        final boolean customBefore = pred.getLandmark() instanceof CustomLandmark;
        final boolean customAfter = succ.getLandmark() instanceof CustomLandmark;
        // Paths that touch a custom landmark are deregistered from both ends before the items are
        // cleared. They are attached to the landmarks and would otherwise remain after the
        // deletion.
        if (customCur || customBefore) {

            Path path = toDelete.getLandmark().getPathTo(pred.getLandmark());
            if (path == null) {
                path = pred.getLandmark().getPathTo(toDelete.getLandmark());
            }
            pred.getLandmark().deregisterPath(path);
            toDelete.getLandmark().deregisterPath(path);
        }
        if (customCur || customAfter) {

            Path path = toDelete.getLandmark().getPathTo(succ.getLandmark());
            if (path == null) {
                path = succ.getLandmark().getPathTo(toDelete.getLandmark());
            }
            succ.getLandmark().deregisterPath(path);
            toDelete.getLandmark().deregisterPath(path);
        }
        // Everything strictly between pred and succ is removed: the deleted item and the generated
        // items around it. succ itself stays and is now at iPred + 1.
        touritems.subList(iPred + 1, iSucc).clear(); // iSucc is exclusive!

        iSucc = iPred + 1;

        // If the neighbours share one landmark, as in a loop back to the same point, no connecting
        // route is needed. pred takes over succ's metadata instead.
        if (pred.getLandmark() == succ.getLandmark()) {
            pred.withMetaCopy(succ); // pred stays and is modified, succ is gone, hence transfer meta properties
            touritems.remove(iSucc);
            if (currentTourItem == toDelete) {
                setCur(pred);
            }
            setModifiedAndRecalculate();
            return true;
        }

        final DijkstraEngine.DjkMode routingMode = UserSettings.getInstance().key_ROUTING_MODE.getMode();
        // Map routing is only tried between two non-custom neighbours and when the UI asks for
        // map-routed insertion. Every other case falls through to a custom path below.
        List<Path> bestPath = (!customBefore && !customAfter && uiState.isInsertQdtp())
                ? findBestPathDijkstra(pred.getLandmark(), succ.getLandmark(), maps)
                : ImmutableList.of();

        final List<TourItem> toInsert = new ArrayList<>();
        if (bestPath == null) {
            bestPath = ImmutableList.of();
        }
        // An empty routing result falls back to a direct custom path, so the gap is always closed.
        if (bestPath.isEmpty()) {
            bestPath = ImmutableList.of(createCustomPath(pred.getLandmark(), succ.getLandmark()));
        }

        // all items along the bestPath in between will be TYPE.GENERATED; the succ item
        // keeps its original (user created) type
        Landmark start = pred.getLandmark();
        // Every path except the last creates a GENERATED intermediate item. The last path is
        // attached to the rebuilt succ item instead.
        for (int i = 0; i < bestPath.size() - 1; i++) {
            final Path path = bestPath.get(i);
            if (path.getStartPoint().getId() == start.getId()) {
                start = path.getEndPoint();
            } else {
                start = path.getStartPoint();
            }
            toInsert.add(new TourItem(start, path, GENERATED, routingMode));
        }
        touritems.addAll(iSucc, toInsert);
        iSucc += toInsert.size();
        // succ is rebuilt with the new incoming path but keeps its own type and metadata, so user
        // data on the following point survives the deletion.
        final TourItem newSucc = new TourItem(succ.getLandmark(), bestPath.get(bestPath.size() - 1), succ.getType(),
                routingMode)
                        .withMetaCopy(succ);
        touritems.set(iSucc, newSucc);
        // Where the cursor goes after a deletion depends on a user setting: either the previous
        // selectable item or the end of the day.
        if (currentTourItem == toDelete) {
            if (UserSettings.getInstance().key_PATH_ITEMDELETION_SELECTPREVIOUS.getBoolean()) {
                setCur(pred);
            } else {
                setCurrentDayToEnd();
            }
        }
        setModifiedAndRecalculate();
        return true;
    }

    /**
     * creates a custom path depending on the current settings (Brouter or
     * staraight line)
     * 
     * @param lastLandmark
     * @param nextLandmark
     * @return
     */
    private CustomPath createCustomPath(Landmark lastLandmark, Landmark nextLandmark) {
        boolean useBrouter = TourenplanerApp.getApplicationInstance() != null
                && TourenplanerApp.getApplicationInstance().uiState.isInsertBrouter();
        if (useBrouter) {
            return new UpdatingCustomPath(lastLandmark, nextLandmark, recalc::nowOrLater, null);
        } else {
            return new CustomPath(lastLandmark, nextLandmark);
        }

    }


    /**
     * retruns the regions, the day crossed over
     * 
     * @return
     */
    public List<String> getRegionIDs() {
        List<String> list = new ArrayList<>();
        HashSet<String> hsRegions = new HashSet<>();
        for (TourItem item : getTourItems()) {
            String region = item.getLandmark().getRegion();
            // Regions are deduplicated but kept in the order they first appear along the day.
            if (Nullsafe.hasText(region) && hsRegions.add(region)) {
                list.add(region);
            }
        }

        return list;
    }

    /**
     * connects a user landmark to the best fitting path by splitting that path at
     * the landmark
     * 
     * @param mark
     */
    public boolean ensureUserlandmarkConnected(Landmark mark) {
        // Only user landmarks that are not yet connected are snapped onto the best-fitting nearby
        // path. The flags and 0.1 are passed on to guessBestPathFit unchanged.
        if (!(mark instanceof UserLandmark)) {
            return false;
        }

        if (mark.isConnected()) {
            return false;
        }
        final MapList maplist = MapList.getInstance();
        final Path path = maplist.guessBestPathFit(mark.getPosition().getX(), mark.getPosition().getY(), false,
                0.1, true, false, null);
        if (path != null) {
            // The path is split at the landmark. Both halves are registered with the engine and
            // with their end landmarks, so routing can reach the new point.
            final List<Path> paths = path.splitAtWaypointNeu(mark);
            if (paths != null) {
                for (Path pathPart : paths) {
                    pathPart.extradist = 0.0001;
                    TourenplanerEngine.getInstance().registerPath(pathPart, false);
                    pathPart.getStartPoint().registerPath(pathPart);
                    pathPart.getEndPoint().registerPath(pathPart);
                }
                TourenplanerEngine.getInstance().registerLandmark(mark);
            }
            // true means a path was found, even if splitting returned no parts.
            return true;
        }
        return false;
    }

    /**
     * returns the maximum gradient of the day
     * 
     * @return
     */
    public double getMaxGradient() {
        return maxGradient;
    }

    /**
     * returns the minimum gradient of the day
     * 
     * @return
     */
    public double getMinGradient() {
        return minGradient;
    }

    /**
     * get hilliness ("stepiness") of the day
     * 
     * @return
     */
    public double getSQZ() {
        return sqz;
    }

    /**
     * get fatigue ("Ermüdung") of the day
     * 
     * @return
     */
    public double getQDHaerte() {
        return qdhaerte;
    }

    /**
     * returns the total ride time of the day (without breaks)
     * 
     * @return
     */
    public double getRideTime() {
        return rideTime;
    }

    /**
     * returns the average speed the day (based on the ride time, without breaks)
     * 
     * @return
     */
    public double getAvgSpeed() {
        return avgSpeed;
    }

    /**
     * searches the minimum and the maximum of the gradient profile (for scaling
     * purposes)
     * 
     * @return
     */
    public List<GradientProfileSection> calculateMinMaxGradient() {
        // Berechne noch die Steigung des Tages
        final List<GradientProfileSection> gradientprofile = profile.getGradientProfile(gradientScale, false);
        minGradient = Double.MAX_VALUE;
        maxGradient = -Double.MAX_VALUE;
        for (GradientProfileSection section : gradientprofile) {
            double gradient = section.getGradient();
            if (gradient < minGradient) {
                minGradient = gradient;
            }
            if (gradient > maxGradient) {
                maxGradient = gradient;
            }
        }
        if (minGradient == Double.MAX_VALUE) {
            minGradient = 0;
        }
        if (maxGradient == -Double.MAX_VALUE) {
            maxGradient = 0;
        }

        return gradientprofile;
    }

    /**
     * calculates the planned timing of the day, using the userdefined speed curves
     * 
     * @param gradientprofile
     */
    public void calcSchedule(List<GradientProfileSection> gradientprofile) {

        // speed parameters from the user settings
        final UserSettings settings = UserSettings.getInstance();
        // Time and speed use km and km/h. 3600 * dist / speed gives seconds; for example, 10 km at
        // 20 km/h gives 1800 s.
        final SpeedCalculator calc = new SpeedCalculator(
                UserSettings.getDoubleFromStringArray(settings.key_SPEEDCALC_V0, 0),
                UserSettings.getDoubleFromStringArray(settings.key_SPEEDCALC_CLIMB, 0),
                UserSettings.getDoubleFromStringArray(settings.key_SPEEDCALC_VMAX, 0));

        double speed;
        double time = 0;
        rideTime = 0;
        avgSpeed = 0;
        // The first item's time is just its own delay, because no riding precedes it.
        if (touritems.size() > 0) {
            TourItem item = touritems.get(0);
            time += item.getDelay();
            item.setTime(time);
        }
        for (int i = 1; i < touritems.size(); i++) {
            TourItem item = touritems.get(i);
            TourItem lastitem = touritems.get(i - 1);
            double timeForSection = 0;
            for (int j = 0; j < gradientprofile.size(); j++) {
                GradientProfileSection section = gradientprofile.get(j);
                // Only the section that contains the previous item's distance starts the sum.
                // Whole sections up to the next item are then added, and finally the part of the
                // section that contains the next item.
                if (lastitem.getDistance() >= section.getBegin() && lastitem.getDistance() < section.getEnd()) {
                    speed = calc.estimateSpeed(section.getGradient());
                    double dist = section.getEnd() - lastitem.getDistance();
                    timeForSection = 3600 * dist / speed;
                    // next item
                    j++;
                    while (j < gradientprofile.size() && gradientprofile.get(j).end <= item.getDistance()) {
                        section = gradientprofile.get(j);
                        speed = calc.estimateSpeed(section.getGradient());
                        dist = section.getEnd() - section.getBegin();
                        timeForSection += 3600 * dist / speed;
                        j++;
                    }
                    if (j < gradientprofile.size()) {
                        section = gradientprofile.get(j);
                        speed = calc.estimateSpeed(section.getGradient());
                        dist = item.getDistance() - section.getBegin();
                        timeForSection += 3600 * dist / speed;
                    }
                    // Setting j past the end stops the outer section loop once the segment has
                    // been timed.
                    j = gradientprofile.size() + 1;
                }

            }
            time += timeForSection;
            rideTime += timeForSection;
            item.setTime(time);
            // The item's delay counts after its arrival time, so it only shifts later items. It is
            // not part of rideTime, so breaks do not lower avgSpeed.
            time += item.getDelay();
        }
        // avgSpeed in km/h: for example, 30 km in 3600 s gives 30 / 3600 * 3600 = 30.
        if (rideTime > 0) {
            avgSpeed = getLength() / rideTime;
            avgSpeed *= 3600;
        }
    }

    /**
     * Set the altitude for custom landmarks that are not connected to BRouter
     * points (which already have an altitude).
     * Set altitude for all free-hand points before the first fixed altitude point
     * to the altitude of the first fixed point
     */
    public void setAltitudeForCustomLandmarks() {

        // search for the first non-custom or brouter point
        int idxFirstNonCustom = touritems.size();
        int i;
        for (i = 0; i < touritems.size(); i++) {
            TourItem touritem = touritems.get(i);
            if (!touritem.getLandmark().isCustom() || touritem.getLandmark().isBRouter()) {
                touritem.getLandmark().getAltitude();
                idxFirstNonCustom = i;
                break;
            }
        }
        // Custom points before the first fixed-altitude point copy its altitude. They have no
        // anchor on their left to interpolate from.
        if (idxFirstNonCustom > 0 && idxFirstNonCustom < touritems.size()) {
            Landmark fistnoncustom = touritems.get(idxFirstNonCustom).getLandmark();
            double altitude = fistnoncustom.getAltitude();
            // copy altitude to all custom points before
            for (i = 0; i < idxFirstNonCustom; i++) {
                touritems.get(i).getLandmark().setAltitude(altitude);
            }
        }

        // search for the last non-custom or brouter point and the altitude and
        // index of it
        int idxLastNonCustom = touritems.size() - 1;
        double altitude = 0;
        for (i = touritems.size() - 1; i > 0; i--) {
            TourItem touritem = touritems.get(i);
            if (!touritem.getLandmark().isCustom() || touritem.getLandmark().isBRouter()) {
                altitude = touritem.getLandmark().getAltitude();
                idxLastNonCustom = i;
                break;
            }
        }
        // Custom points after the last fixed-altitude point copy its altitude in the same way.
        if (idxLastNonCustom >= 0 && idxLastNonCustom < touritems.size() - 1) {
            // copy altitude to all custom points after
            for (i = touritems.size() - 1; i > idxLastNonCustom; i--) {
                touritems.get(i).getLandmark().setAltitude(altitude);
            }
        }

        // interpolate the altitude of custom points in between the found non-custom points
        for (i = idxFirstNonCustom + 1; i < idxLastNonCustom; i++) {
            TourItem touritem = touritems.get(i);
            if (touritem.getLandmark().isCustom() && !touritem.getLandmark().isBRouter()) {
                double distance = 0;
                int idxBefore = i;
                Landmark landmarkBefore = null;
                Landmark landmarkAfter = null;
                for (; idxBefore >= 0; idxBefore--) {
                    TourItem touritem2 = touritems.get(idxBefore);
                    if (!touritem2.getLandmark().isCustom() || touritem2.getLandmark().isBRouter()) {
                        landmarkBefore = touritem2.getLandmark();
                        break;
                    }
                    touritem2.getLandmark();
                }
                int idxAfter = idxBefore + 1;
                Landmark lastlandmark = landmarkBefore;
                for (; idxAfter < touritems.size(); idxAfter++) {
                    TourItem touritem2 = touritems.get(idxAfter);
                    distance += CoordinateUtils.getRealDistance(lastlandmark.getPosition(),
                            touritem2.getLandmark().getPosition());
                    if (!touritem2.getLandmark().isCustom() || touritem2.getLandmark().isBRouter()) {
                        landmarkAfter = touritem2.getLandmark();
                        break;
                    }
                    lastlandmark = touritem2.getLandmark();
                }
                double slope = (landmarkAfter.getAltitude() - landmarkBefore.getAltitude()) / distance;
                double distance2 = 0;
                for (int k = idxBefore + 1; k < idxAfter; k++) {
                    Landmark mark1 = touritems.get(k - 1).getLandmark();
                    Landmark mark2 = touritems.get(k).getLandmark();
                    distance2 += CoordinateUtils.getRealDistance(mark1.getPosition(),
                            mark2.getPosition());
                    mark2.setAltitude(landmarkBefore.getAltitude() + distance2 * slope);
                }
                // The loop jumps past the run it just interpolated, so each run of custom points
                // is handled once.
                i = idxAfter;
            }
        }

    }

    public void addDayListener(final DayListener newListener) {
        listener.add(newListener);
    }

    public void removeDayListener(final DayListener oldListener) {
        listener.remove(oldListener);
    }

    public void onChange() {
        for (DayListener element : listener) {
            element.onDayChange(this);
        }
    }

    /**
     * class for best fit operation
     */
    public static class BestFit {
        public final UserLandmark userLandmark;
        public final double distance;
        public final int pathIndex;

        public BestFit(UserLandmark userLandmark, double distance, int pathIndex) {
            this.userLandmark = userLandmark;
            this.distance = distance;
            this.pathIndex = pathIndex;
        }
    }

    /**
     * returns a list of best fitting points and the respective pathindex and
     * distance for a given map point
     * 
     * @param point
     * @param loc condition a fitting point has to fulfil
     * @return
     */
    public List<BestFit> getBestFits(Point2D.Double point, Predicate<Point2D.Double> loc) {
        // len is in metres, because the estimated length in km is multiplied by 1000. The
        // resulting fit distance is divided back to km.
        double len = 0;
        final Position3D clickpos = new Position3D(point.x, point.y);
        double mindistance = Double.MAX_VALUE;
        final List<BestFit> bestFits = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            final TourItem item = touritems.get(i);
            final Path path = paths.get(i);

            final Point2D.Double nearbyPos = path.getMinimalDistancePosition(clickpos);
            if (nearbyPos != null && loc.test(nearbyPos)) {

                double dist = CoordinateUtils.getRealDistance(nearbyPos, clickpos);
                // Equal distances are kept, so a point reached by several paths returns all of
                // them. A strictly closer hit discards the earlier ones.
                if (dist <= mindistance) {
                    if (dist < mindistance) {
                        // we have found a better fit, so dump the other markers
                        bestFits.clear();
                        mindistance = dist;
                    }
                    final double bestfitdistance = len
                            + path.getDistanceOnPath(nearbyPos, item.getLandmark());
                    bestFits.add(new BestFit(new UserLandmark(nearbyPos.getX(), nearbyPos.getY(), 0.0), bestfitdistance / 1000, i));
                }
            }
            len += Path.estimateLength(path) * 1000;
        }
        return bestFits;
    }

    /**
     * returns the landmark by distance for a given distance to the start
     *
     * @param distance
     */
    public Landmark getLandmarkByDistance(double distance) {

        // The returned landmark is new and carries the interpolated position, including the
        // altitude.
        final Position3D pos = getPosByDistance(distance);
        if (pos != null) {
            return new UserLandmark(pos.getX(), pos.getY(), pos.getZ());
        }

        return null;
    }

    /**
     * returns the position by distance for a given distance rom the tour start
     *
     * @param distance (in kilometers)
     */
    public Position3D getPosByDistance(double distance) {

        double len = 0;

        for (int i = 0; i < paths.size(); i++) {

            TourItem item = touritems.get(i);
            final Path path = paths.get(i);
            final double nextlen = Path.estimateLength(path);
            // Distances are in km. The remainder inside the matching path is converted to metres
            // for the lookup. If that lookup yields nothing, the search continues with later
            // paths.
            if ((len + nextlen) > distance) {
                // item is in between here
                final Position3D pos = path.gePositionByDistance((distance - len) * 1000, item.getLandmark());
                if (pos != null) {
                    return pos;
                }

            }
            len += nextlen;
        }

        return null;
    }

    /**
     * resets the alternative path
     */
    public void resetAlternative() {
        resetAlternativeWithoutOnChange();
        onChange();
    }

    /**
     * Listeners are not notified here, so tryAlternative can rebuild the alternative and notify
     * once at the end.
     */
    private void resetAlternativeWithoutOnChange() {
        if (alternativeDragItem != null) {
            alternativeDragItem.deregisterAllPeers();
            alternativeDragItem = null;
        }
        alternativetouritems.clear();
        alternativeProfile.reset();
        alternativeItemBefore = null;
        alternativeItemAfter = null;
        alternativeOriginalDistance = 0;
        alternativeOriginalClimb = 0;
        alternativeDistance = 0;
        alternativeClimb = 0;
        alternativePos = null;
    }

    /**
     * can be used to decide, if we have a drawable alternative
     * 
     * @return
     */
    public boolean hasAlternative() {
        if (alternativetouritems.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Create an alternative path. A path into the begin or the end of the path can
     * be defined with parameters
     * 
     * @param idxOfStartPath     the path that gets split at point idxOfStartTouritem
     * @param idxOfStartTourItem
     * @param alternativePath    the path the dragged point is placed on; if null,
     *                           the alternative is just a straight line
     * @param draggedPos         the place, the user has draged the item to
     * @return landmark of the dragged point, null if no alternative can be
     *         calculated
     */
    public UserLandmark tryAlternative(int idxOfStartPath, int idxOfStartTourItem,
            Path alternativePath,
            Point2D.Double draggedPos) {

        // Any earlier alternative is cleared first, including its drag point's registered paths,
        // so alternatives never pile up.
        resetAlternativeWithoutOnChange();
        TourItem selectedBefore = null;
        TourItem selectedAfter = null;
        int idxSelectedBefore = -1;
        int idxSelectedAfter = -1;
        if (idxOfStartPath != -1) {
            // find the selectable items around the start point of the path
            final Path path = paths.get(idxOfStartPath);
            final long startID = path.getStartID();
            for (int i = 0; i <= touritems.size(); i++) {

                final TourItem item = touritems.get(i);
                if (item.getType() == SELECTABLE) {
                    selectedBefore = item;
                    idxSelectedBefore = i;
                }
                if (item.getLandmark().getId() == startID) {
                    break;

                }
            }
            for (int i = idxSelectedBefore + 1; i < touritems.size(); i++) {
                final TourItem item = touritems.get(i);
                if (item.getType() == SELECTABLE) {
                    selectedAfter = item;
                    idxSelectedAfter = i;
                    break;
                }
            }

        } else if (idxOfStartTourItem != -1) {
            // find the selectable items around the start item

            TourItem item;
            for (int i = idxOfStartTourItem - 1; i >= 0; i--) {
                item = touritems.get(i);
                if (item.getType() == SELECTABLE) {
                    selectedBefore = item;
                    idxSelectedBefore = i;
                    break;
                }

            }
            for (int i = idxOfStartTourItem + 1; i < touritems.size(); i++) {
                item = touritems.get(i);
                if (item.getType() == SELECTABLE) {
                    selectedAfter = item;
                    idxSelectedAfter = i;
                    break;
                }
            }
        }

        alternativeItemBefore = selectedBefore;
        alternativeItemAfter = selectedAfter;
        if ((selectedBefore == null) && (selectedAfter == null)) {
            // no use drawing nothing
            return null;
        }
        // Without a selectable item on one side, the original stretch extends to the day's start
        // or end.
        int idxCalculateFrom = idxSelectedBefore;
        if (idxSelectedBefore == -1) {
            idxCalculateFrom = 0;
        }
        int idxCalculateTo = idxSelectedAfter;
        if (idxSelectedAfter == -1) {
            idxCalculateTo = touritems.size() - 1;
        }
        for (int i = idxCalculateFrom; i < idxCalculateTo; i++) { // i is the start of the path
            final TourItem item = touritems.get(i);
            final TourItem item2 = touritems.get(i + 1);
            final Path path = item.getLandmark().getPathTo(item2.getLandmark());
            if (path != null) {
                alternativeOriginalDistance += path.getLaenge();
                alternativeOriginalClimb += path.getClimb(item.getLandmark());
            }
        }

        // If there is a path under the dragged point, the point is split into that path and both
        // halves are routed with Dijkstra. Otherwise straight custom paths are used.
        if (alternativePath != null) { // we do have a path for drawing, snap to points on path

            alternativeDragItem = new UserLandmark(draggedPos.getX(), draggedPos.getY(),
                    Position3D.zFromPoint2D(draggedPos));
            final List<Path> paths = alternativePath.splitAtWaypointNeu(alternativeDragItem);
            if (paths != null) {
                for (final Path pathPart : paths) {
                    // A tiny extra distance is added to each half path, as when connecting user
                    // landmarks.
                    pathPart.extradist = 0.0001;
                    pathPart.getStartPoint().registerPath(pathPart);
                    pathPart.getEndPoint().registerPath(pathPart);
                }
            }
            alternativePos = draggedPos;

            if (selectedBefore != null) {
                final List<Path> bestPath = findBestPathDijkstra(selectedBefore.getLandmark(), alternativeDragItem, TourenplanerEngine.getLoadedMaps());
                final Landmark lastmark = selectedBefore.getLandmark();
                final int skipTestIdx = idxSelectedBefore;
                addBeforePointAlternatives(bestPath, lastmark, skipTestIdx);
            }
            if (selectedAfter != null) {
                List<Path> bestPath = findBestPathDijkstra(alternativeDragItem, selectedAfter.getLandmark(), TourenplanerEngine.getLoadedMaps());
                addAfterPointAlternatives(alternativeDragItem, bestPath, idxSelectedAfter);
            }
        } else {
            // custom path need to be created, and added blindly
            alternativePos = draggedPos;
            final CustomLandmark custom = new CustomLandmark(draggedPos.x, draggedPos.y,
                    Position3D.zFromPoint2D(draggedPos));
            alternativeDragItem = custom;

            CustomPath alternativeBefore = null;
            CustomPath alternativeAfter = null;
            if (selectedBefore != null) {
                alternativeBefore = new CustomPath(selectedBefore.getLandmark(), custom);
            }
            if (selectedAfter != null) {
                alternativeAfter = new CustomPath(custom, selectedAfter.getLandmark());
            }

            if (alternativeBefore != null) {
                alternativeProfile.addPath(alternativeBefore, alternativeBefore.getStartPoint(), alternativeDistance, false);
                alternativeDistance += alternativeBefore.getLaenge();
                alternativeClimb += alternativeBefore.getClimb(alternativeBefore.getStartPoint());

                alternativetouritems.add(selectedBefore);
                alternativetouritems.add(new TourItem(custom, alternativeBefore, SELECTABLE,
                        UserSettings.getInstance().key_ROUTING_MODE.getMode()));
                alternativeBefore.getStartPoint().registerPath(alternativeBefore);
                alternativeBefore.getEndPoint().registerPath(alternativeBefore);
            }
            if (alternativeAfter != null) {
                alternativeProfile.addPath(alternativeAfter, alternativeAfter.getStartPoint(), alternativeDistance, false);
                alternativeDistance += alternativeAfter.getLaenge();
                alternativeClimb += alternativeAfter.getClimb(alternativeAfter.getStartPoint());

                alternativetouritems.add(selectedAfter);
                alternativeAfter.getStartPoint().registerPath(alternativeAfter);
                alternativeAfter.getEndPoint().registerPath(alternativeAfter);
            }
        }

        // correct the distance according to the length of the tour part
        if ((alternativeDistance > 0) && (alternativeOriginalDistance > 0)) {
            // The alternative's profile distances are scaled to the original stretch's length, so
            // both profiles line up on one axis. For example, an original of 10 km and an
            // alternative of 12.5 km give a factor of 0.8.
            double correctionFactor = alternativeOriginalDistance / alternativeDistance;
            for (int i = 1; i < alternativeProfile.getSize(); i++) {
                final ProfilePoint point = alternativeProfile.get(i);
                point.setDistance(point.getDistance() * correctionFactor);
            }
        }
        if (alternativetouritems.size() > 0) {
            // Listeners are notified in both cases, so an earlier alternative disappears from the
            // display even when the new one fails.
            onChange(); // GUI-Redraw to remove the previous alternative
            return alternativeDragItem; // we have a tour
        } else {
            onChange(); // GUI-Redraw to remove the previous alternative
            return null;
        }
    }

    /**
     * adds alternatives after a point
     * 
     * @param alternativeLandmark
     * @param bestPath
     * @param idxSelectedAfter
     */
    private void addAfterPointAlternatives(Landmark alternativeLandmark, List<Path> bestPath, int idxSelectedAfter) {

        int skipTestIdx = idxSelectedAfter;

        boolean skipAfter = (idxSelectedAfter > -1);
        Landmark lastmark = alternativeLandmark;
        for (Path path : bestPath) {

            alternativeProfile.addPath(path, lastmark, alternativeDistance, false);
            alternativeDistance += path.getLaenge();
            alternativeClimb += path.getClimb(lastmark);

            if (path.getStartPoint() == lastmark) {
                lastmark = path.getEndPoint();
            } else {
                lastmark = path.getStartPoint();
            }

            alternativetouritems.add(new TourItem(lastmark, path, GENERATED,
                    UserSettings.getInstance().key_ROUTING_MODE.getMode()));
        }

        // now remove the tour items that match the original path, going back from the
        // destination point
        TourItem lastRemoved = null;
        if (skipTestIdx != -1) {
            // Items are compared backwards from the destination, and items matching the tour are
            // removed. At the first difference, the last removed item is put back, so the drawn
            // alternative rejoins the tour visibly.
            for (int k = alternativetouritems.size() - 1; (k > 0) && (skipAfter) && (skipTestIdx >= 0); skipTestIdx--, k--) {
                final TourItem testSkip = touritems.get(skipTestIdx);
                final TourItem testSkip2 = alternativetouritems.get(k);
                if (testSkip.getLandmark().getId() == testSkip2.getLandmark().getId()) {
                    lastRemoved = alternativetouritems.remove(k);
                } else {
                    // paths differ from here on, keep the last removed item
                    skipAfter = false;
                    if (lastRemoved != null) {
                        alternativetouritems.add(lastRemoved);
                    }
                }

            }

        }

    }

    /**
     * adds alternatives before a point
     * 
     * @param bestPath
     * @param startMark
     * @param skipFromStart
     */
    private void addBeforePointAlternatives(List<Path> bestPath, Landmark startMark, int skipFromStart) {
        // Leading paths that follow the existing tour are not added, so only the part where the
        // alternative leaves the tour is drawn. The point just before the split is kept, so the
        // drawing starts on the tour.
        boolean skipBeginning = skipFromStart > -1;
        for (Path path : bestPath) {
            alternativeProfile.addPath(path, startMark, alternativeDistance, false);
            alternativeDistance += path.getLaenge();
            alternativeClimb += path.getClimb(startMark);
            Landmark lastmarkbefore = startMark;
            if (path.getStartPoint() == startMark) {
                startMark = path.getEndPoint();
            } else {
                startMark = path.getStartPoint();
            }
            // selektiere ab dem Punkt, ab dem die Wege nicht mehr übereinstimmen
            if (skipBeginning) {
                // Once the comparison runs past the end of the tour, every remaining path is
                // added.
                if (skipFromStart + 1 >= touritems.size()) {
                    skipBeginning = false;
                } else {
                    final TourItem testSkip = touritems.get(++skipFromStart);
                    if (testSkip.getLandmark().getId() != startMark.getId()) {
                        // Alternative zum Pfad, ab hier fange ich wieder zu zeichnen an
                        alternativetouritems.add(new TourItem(lastmarkbefore, path, GENERATED,
                                UserSettings.getInstance().key_ROUTING_MODE.getMode()));
                        skipBeginning = false;
                    }
                }
            }
            if (!skipBeginning) {
                alternativetouritems.add(new TourItem(startMark, path, GENERATED,
                        UserSettings.getInstance().key_ROUTING_MODE.getMode()));
            }

        }

    }

    /**
     * get a formatted string describing the detour by the alternative
     */
    public String getAlternativeHTMLString() {
        StringBuffer rc = new StringBuffer();
        // Positive values mean a longer or hillier alternative. The sign is printed separately and
        // the absolute value is formatted.
        double detour = alternativeDistance - alternativeOriginalDistance;
        if (detour >= 0) {
            rc.append("+ ");
        } else {
            rc.append(" -");
        }
        rc.append(fmtDistance.format(Math.abs(detour)));
        rc.append(" km / ");
        double climb = alternativeClimb - alternativeOriginalClimb;
        if (climb >= 0) {
            rc.append("+ ");
        } else {
            rc.append(" -");
        }
        rc.append(fmtAltitude.format(Math.abs(climb)));
        rc.append(" Hm");
        return rc.toString();
    }

    /**
     * checks, if a landmark is used within this day's tour item list
     * 
     * @param mark
     * @return
     */
    public boolean isLandmarkUsed(Landmark mark) {
        for (TourItem item : getTourItems()) {
            if (item.getLandmark().getId() == mark.getId()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Iterator<TourItem> iterator() {
        return touritems.iterator();
    }

    /**
     * Reference-type to restore the markers of begin- and end-points.
     */
    public interface UndoMarkStartEndItems extends Runnable {
    }

    /**
     * Marks the first and last items of the day with start/end markers, if they
     * have no marker yet, and shows them in the roadbook
     * 
     * @return Runnable to restore the previous markers
     */
    public UndoMarkStartEndItems markStartEndItems() {
        // An empty day returns a no-op undo action.
        if (touritems.isEmpty()) {
            return () -> {
            };
        }
        final TourItem firstItem = touritems.get(0);
        final TourItem lastItem = touritems.get(touritems.size() - 1);

        final TourItemMarkerType firstBeforeMT = firstItem.getMarkerType();
        final TourItemMarkerType lastBeforeMT = lastItem.getMarkerType();
        final boolean firstBeforeSIRB = firstItem.isShowInRoadbook();
        final boolean lastBeforeSIRB = lastItem.isShowInRoadbook();

        // Existing markers are kept. Only missing start or finish markers are set.
        if (firstBeforeMT == null) {
            markItem(firstItem, ItemMarkerType.START);
        }
        if (lastBeforeMT == null) {
            markItem(lastItem, ItemMarkerType.ZIEL);
        }

        // The undo action restores both marker types and roadbook flags as captured before the
        // change.
        return () -> {
            firstItem.setMarkerType(firstBeforeMT);
            lastItem.setMarkerType(lastBeforeMT);
            firstItem.setShowInRoadbook(firstBeforeSIRB);
            lastItem.setShowInRoadbook(lastBeforeSIRB);
            setModified(true);
        };
    }

    private void markItem(TourItem item, ItemMarkerType markType) {
        item.setMarkerType(TourItemMarkerTypeList.getTourItemMarkerType(markType));
        item.setShowInRoadbook(true);
        setModified(true);
    }

    /**
     * helper to create a list of evenly spaced positions along this day, with respective distances
     * (from start)
     */
    public List<TippExport.MouseoverJsonLine> calcMouseoverJson(final int width) {
        final double total = getLength();
        final List<TippExport.MouseoverJsonLine> ret = new ArrayList<>(width);
        if (touritems.isEmpty()) {
            return ret;
        }
        {
            final Position3D start = touritems.get(0).getLandmark().getPosition();
            ret.add(new TippExport.MouseoverJsonLine(start.getY(), start.getX(), start.getZ(), 0.0));
        }
        // With width points, the two ends are fixed and width - 2 evenly spaced points lie between
        // them. For example, with width 5 and 40 km, the inner points are at 10, 20 and 30 km.
        final int nonendpoints = width - 1;
        for (int i = 1; i < nonendpoints; i++) {
            final double done = total * i / nonendpoints;
            final Position3D byDistance = getPosByDistance(done);
            if (byDistance != null) {
                ret.add(new TippExport.MouseoverJsonLine(byDistance.getY(), byDistance.getX(), byDistance.getZ(), done));
            }
        }
        {
            final Position3D end = touritems.get(touritems.size() - 1).getLandmark().getPosition();
            ret.add(new TippExport.MouseoverJsonLine(end.getY(), end.getX(), end.getZ(), total));
        }
        return ret;
    }
}
