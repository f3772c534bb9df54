/*
 * Keeps the loaded RegionMap objects in one list and answers map-wide queries by asking each
 * RegionMap in list order. Those queries cover drawing, click hit testing, ID and region lookups,
 * text search and radius queries. Each query either stops at the first hit or threads a running
 * best candidate through all maps. Adding a map links pending paths whose endpoint landmarks lie
 * in other maps. The class also acts as the RoutesMap for the routing library, treating every
 * RouteNode as a Landmark. Each constructor call replaces the static instance, and searchItem and
 * drawClassicMap share the last search hit.
 */
package de.elbelio.tourenplaner.common.map;

import com.google.common.collect.ImmutableList;
import com.waldura.tw.RouteNode;
import com.waldura.tw.RoutesMap;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.util.ArrayLists;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.FormatUtils;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasse MapList
 */
public class MapList implements RoutesMap {

	private static final Logger LOG = LoggerFactory.getLogger(MapList.class);
	/**
	 * Get the value of maplist.
	 * @return value of maplist.
	 */
	public List<RegionMap> getMaplist() {
		return maplist;
	}

	/**
	 * This list is handed out directly by getMaplist and getList; maps added through it skip the
	 * endpoint linking that add performs.
	 */
	private final List<RegionMap> maplist;

	/**
	 * Holds the last hit of searchItem. drawClassicMap paints it highlighted, and searchItem
	 * resumes after it when the same text is searched again.
	 */
	private Landmark previousFoundItem;
	private String previousSearchString;

	/**
	 * Set by every constructor call, so it points at the newest MapList, or is null before the
	 * first one exists.
	 */
	private static MapList theInstance = null;

	public static MapList getInstance() {
		return theInstance;
	}

	public static void setInstance(MapList maplist) {
		MapList.theInstance = maplist;
	}

	public MapList() {
		maplist = new ArrayList<>();
		previousFoundItem = null;
		previousSearchString = null;
		MapList.setInstance(this);
	}

	public void add(RegionMap map){
		maplist.add(map);
		// Runs after the append so that getLandmarkByID, used while linking, also finds landmarks
		// of the new map.
		findUnresolvedPaths(map);
	}

	public void remove(RegionMap map){
		// Only drops the map; paths that add linked into other maps stay registered there.
		maplist.remove(map);
	}

	public void drawClassicMap(Graphics2D g2, DrawSettings settings) {
		// Paint the default highlight
		if(previousFoundItem!=null){
			Font oldfont = settings.passTextFont;
			Font oldortfont = settings.ortTextFont;

			settings.passTextFont = settings.passTextFontHi;
			settings.ortTextFont  = settings.ortTextFontHi;
			previousFoundItem.draw(g2, settings, null, null, null);

			settings.passTextFont = oldfont;
			settings.ortTextFont = oldortfont;
		}

		for(RegionMap map:maplist){
			// An exception in one map is printed, and the remaining maps are still drawn.
			try{map.drawClassicMap(g2, settings); }catch(Exception e){ e.printStackTrace(); }
		}
	}

	public Extent getExtent(){
		Extent extent = new Extent();

		for(RegionMap map:maplist){
			extent.include(map.getRegion().getBoundary().getExtent());
		}

		return extent;
	}

	/**
	 * Picks the object under a click. It first tries guessBestHotelFit over all maps, then
	 * guessBestLandmarkFit with the levels 1, 2, 3 and 6. The level-1 pass always runs, receiving
	 * the hotel result as its current best, while levels 2, 3 and 6 only run if everything before
	 * found nothing. A candidate must be visible under drawsettings and, in screen coordinates,
	 * lie within 10 pixels of the click on both axes. For a click at (200, 100), a candidate at
	 * (205, 96) passes and one at (212, 100) is dropped.
	 */
	public Landmark guessBestLandmarkFit(double x,
	                                     double y,
	                                     int xScreenpos,
	                                     int yScreenpos,
	                                     DrawSettings drawsettings, IMapPanelInterface mappanel,
	                                     Extent searchArea) {
		Landmark rcItem = null;
		// The application's active panel is preferred for the screen conversion; the mappanel
		// argument is only the fallback.
		IMapPanelInterface iPanel = TourenplanerApp.getApplicationInstance().getActiveMapPanel();
		if (iPanel == null) {
			iPanel = mappanel;
		}
		boolean bIgnoreDrawn = false;
		// For a GMMapPanel, true is passed as the bIgnoreDrawn flag to every landmark level below.
		if (mappanel instanceof GMMapPanel)
			bIgnoreDrawn = true;

		for (RegionMap element : maplist) {
			// rcItem carries the best so far into the next map, which may keep or replace it. In
			// these first two passes a rejected candidate is cleared before the next map is asked.
			rcItem = element.guessBestHotelFit(x, y, rcItem);
			if (rcItem != null && !rcItem.isVisible(drawsettings)) {
				rcItem = null;
			}

			if (rcItem != null) {
				Point2D screenpos = iPanel.userToScreen(rcItem.getPosition());
				if (Math.abs(screenpos.getX() - xScreenpos) > 10 || Math.abs(screenpos.getY() - yScreenpos) > 10)
					rcItem = null;
			}
		}

		for (RegionMap element : maplist) {
			rcItem = element.guessBestLandmarkFit(x, y, rcItem, 1, bIgnoreDrawn, searchArea);
			if (rcItem != null && !rcItem.isVisible(drawsettings)) {
				rcItem = null;
			}

			if (rcItem != null) {
				Point2D screenpos = iPanel.userToScreen(rcItem.getPosition());
				if (Math.abs(screenpos.getX() - xScreenpos) > 10 || Math.abs(screenpos.getY() - yScreenpos) > 10)
					rcItem = null;
			}
		}

		if (rcItem == null) {
			for (RegionMap element : maplist) {
				// From here on, the candidate is threaded through all maps first, and only the
				// final result is checked for visibility and pixel distance.
				rcItem = element.guessBestLandmarkFit(x, y, rcItem, 2, bIgnoreDrawn, searchArea);
			}
			if (rcItem != null && !rcItem.isVisible(drawsettings)) {
				rcItem = null;
			}

			if (rcItem != null) {
				Point2D screenpos = iPanel.userToScreen(rcItem.getPosition());
				if (Math.abs(screenpos.getX() - xScreenpos) > 10 || Math.abs(screenpos.getY() - yScreenpos) > 10)
					rcItem = null;
			}
		}

		if (rcItem == null) {
			for (RegionMap element : maplist) {
				rcItem = element.guessBestLandmarkFit(x, y, rcItem, 3, bIgnoreDrawn, searchArea);
			}
			if (rcItem != null && !rcItem.isVisible(drawsettings)) {
				rcItem = null;
			}

			if (rcItem != null) {
				Point2D screenpos = iPanel.userToScreen(rcItem.getPosition());
				if (Math.abs(screenpos.getX() - xScreenpos) > 10 || Math.abs(screenpos.getY() - yScreenpos) > 10)
					rcItem = null;
			}
		}

		if (rcItem == null) {
			for (RegionMap element : maplist) {
				rcItem = element.guessBestLandmarkFit(x, y, rcItem, 6, bIgnoreDrawn, searchArea);
			}
			if (rcItem != null && !rcItem.isVisible(drawsettings)) {
				rcItem = null;
			}

			if (rcItem != null) {
				Point2D screenpos = iPanel.userToScreen(rcItem.getPosition());
				if (Math.abs(screenpos.getX() - xScreenpos) > 10 || Math.abs(screenpos.getY() - yScreenpos) > 10)
					rcItem = null;
			}
		}

		return rcItem;
	}

	/**
	 * Threads the running best path through every map as guessBestLandmarkFit does, but without
	 * visibility or pixel checks; the result is what the last map returns.
	 */
	public Path guessBestPathFit(
			double x,
			double y,
			boolean bUseRealDistance,
			double scale,
			boolean considerUserSplits,
			boolean includeMissingEndpoints, Extent searchArea) {
		Path rcPath = null;

		for(RegionMap element:maplist){
			rcPath = element.guessBestPathFit(x,y,rcPath, bUseRealDistance, scale, considerUserSplits, null, includeMissingEndpoints, searchArea);
		}

		return rcPath;
	}

	public boolean containsRegion(String sCountry, long regionid){
		for(RegionMap map:maplist){
			Region region = map.getRegion();
			if(region!=null) {
				// A null or empty country matches any country, while the region ID must always
				// match.
				if ((sCountry == null || sCountry.length() <= 0 || sCountry.compareTo(region.getCountry().getID()) == 0) && regionid == region.getID())
					return true;
			}
		}

		return false;
	}

	public Landmark getLandmarkByID(long lID){
		Landmark rc = null;

		// The first map in list order that knows the ID wins.
		for(int i=0; i<maplist.size() && rc==null; i++){
			rc = maplist.get(i).getLandmarkByID(lID);
		}

		return rc;
	}

	public void findLandmarksInExtent(Extent extent,List<Landmark> liste, int type){
		for(RegionMap element:maplist){
			element.findLandmarksInExtent(extent, liste, type);
		}
	}

	public void findPathsInExtent(Extent extent,List<Path> liste){
		for(RegionMap element:maplist){
			element.findPathsInExtent(extent, liste);
		}
	}

	public void findDuplicateWaypoint(Connection con){
		for(RegionMap element:maplist){
			element.findDuplicateWaypoint(con);
		}
	}

	public Path getPathByID(long lID) {
		Path rc = null;

		for(int i=0; i<maplist.size() && rc==null; i++){
			rc = maplist.get(i).getPathByID(lID);
		}

		return rc;
	}

	/**
	 * Cycles through matches when the same normalized text is searched repeatedly. The previous
	 * hit is passed in so a map can return the next match, and a map returning the previous hit
	 * again counts as no result.
	 */
	public Landmark searchItem(String searchstring, DrawSettings settings) {
		Landmark rc = null;
		searchstring = FormatUtils.normalizeName(searchstring);

		// A different text starts over from the first match.
		if (previousSearchString == null || !previousSearchString.equals(searchstring)) {
			previousFoundItem = null;
		}

		for (int i = 0; i < maplist.size() && rc == null; i++) {
			RegionMap currentmap = maplist.get(i);

			rc = currentmap.searchItem(searchstring, previousFoundItem, settings);

			if (previousFoundItem != null && rc == previousFoundItem) {
				previousFoundItem = null;
				rc = null;
			}
		}

		// Wrap-around: nothing follows the previous hit, so the search restarts from the top. In
		// the recursive call previousFoundItem is null, so it cannot recurse again.
		if (previousFoundItem != null && rc == null) {
			previousFoundItem = null;
			rc = searchItem(searchstring, settings);
		}

		previousSearchString = searchstring;
		// A null result also clears the highlight drawn by drawClassicMap.
		previousFoundItem = rc;
		return rc;
	}

	/**
	 * Tries the new map's pending paths against each other map, and each other map's pending paths
	 * against the new map. Endpoints are looked up with getLandmarkByID across all loaded maps. A
	 * linked path leaves its pending list, so it is added to only one map. The method is
	 * synchronized on this MapList, so two calls never edit pending lists at the same time.
	 */
	public synchronized void findUnresolvedPaths (RegionMap map) {
		ArrayList<Path> missingendpoints = map.getMissingendpoints();
		int before = missingendpoints.size();

		for (RegionMap existingOrSelf : maplist) {
			if (existingOrSelf != map) {
				tryResolveMissingListForNewMap (missingendpoints, existingOrSelf);
				tryResolveMissingListForNewMap (existingOrSelf.getMissingendpoints(), map);
			}
		}

		LOG.debug ("findUnresolvedPaths {} -> {} in {}", before, missingendpoints.size(), map.nickname);
	}

	/**
	 * A resolved path receives its endpoint objects and is added as a permanent path to the map
	 * argument. That map is not necessarily the one whose list held the path.
	 */
	private void tryResolveMissingListForNewMap (ArrayList<Path> missinglist, RegionMap map) {
		for (int j = missinglist.size()-1; j >= 0; j--) { // reverse for removeNulls
			Path path = missinglist.get(j);
			if(path!=null){
				Landmark start = getLandmarkByID(path.getStartID());
				Landmark end = getLandmarkByID(path.getEndID());
				if(start!=null && end!=null){
					path.setStartPoint(start);
					path.setEndPoint(end);

					// cross-reference
					start.registerPath(path);
					end.registerPath(path);

					map.addPermanentPath(path);

					// flag for removeNulls below
					missinglist.set(j, null);
				}
			}
		}
		ArrayLists.removeNulls(missinglist);

	}

	public void resetPreviousSearch(){
		previousFoundItem = null;
		previousSearchString = null;
	}

	public RegionMap getRegion(long regionid, String country)
	{
		for (RegionMap map : maplist) {
			Region currentregion = map.getRegion();
			if (currentregion != null) {
				// Unlike containsRegion, the country must match exactly, so a null country never
				// matches.
				if ((currentregion.getID() == regionid) && (currentregion.getCountry().getID().equals(country))) {
					return map;
				}
			}
		}
		return null;
	}

	public Region getRegionByID(String id)
	{
		// Long.parseLong throws NumberFormatException for a non-numeric id; the match uses the
		// region ID alone and ignores the country.
		long lID = Long.parseLong(id);
		for (RegionMap map : maplist) {
			Region currentregion = map.getRegion();
			if (currentregion != null) {
				if (currentregion.getID() == lID) {
					return map.getRegion();
				}
			}
		}
		return null;
	}

	public boolean isRegionLoaded(long regionid, String country) {
		if(getRegion(regionid, country)!=null)
			return true;
		else
			return false;
	}

	public List<RegionMap> getList(){
		return maplist;
	}
	
	public String getRegionsAsString()	{
		StringBuilder sbLoadedRegions = new StringBuilder();
		for (int i=0; i<maplist.size(); i++) {
			if (i>0)
				sbLoadedRegions.append(';');
			
			// A map without a region leaves its slot empty; for example, maps with regions 12 and
			// 7 around one without a region give "12;;7".
			Region region = maplist.get(i).getRegion();
			if (region != null)
				sbLoadedRegions.append(region.getID());				
		}
		
		return sbLoadedRegions.toString();
	}
	
	@Override
	public Path getShortestPath(RouteNode start, RouteNode end) {
		// Both nodes must be Landmark instances, or the cast throws ClassCastException.
		return ((Landmark)start).getShortestPath((Landmark)end);
	}

	@Override
	public List<Landmark> getDestinations(RouteNode routeNode) {
		return ((Landmark)routeNode).listReachable();
	}

	public List<Pass> listAllCols (List<Pass> list) {
		// Appends into the given list, or into a new one when it is null, and returns that same
		// list.
		if (list == null)
			list = new ArrayList<>();

		for (RegionMap map : maplist)
			map.listAllCols(list);

		return list;
	}

	public List<Facility> listAllHotels (List<Facility> list) {
		if (list == null)
			list = new ArrayList<>();

		for (RegionMap map : maplist)
			map.listAllHotels(list);

		return list;
	}

	
	public List<RegionMap> getMapsContainingPath (Path path) {
		List<RegionMap> rc = new ArrayList<>();
		for (RegionMap map : maplist) {
			if (map.containsPath(path))
				rc.add(map);
		}

		return rc;
	}

	public RegionMap getMapByRegion (long regionid) {
		for (RegionMap map : maplist) {
			// Takes the first map whose region has this ID, whatever its country.
			if (map.getRegion().getID() == regionid)
				return map;
		}

		return null;
	}

	public Path findExistingPath (Path refpath, double tolerance) {
		Path rc = null;
		// Stops at the first map that returns a path.
		for (int i=0; i<maplist.size() && rc==null; i++) {
			RegionMap map = maplist.get(i);
			rc = map.findExistingPath(refpath, tolerance);
		}

		return rc;
	}

	public boolean hasUserLandmarks () {
		for (RegionMap map : maplist) {
			if(map.hasUserLandmarks())
				return true;
		}

		return false;
	}

	public void resetMarkedProfiles() {
		for (RegionMap element : maplist) {
			element.resetMarkedProfiles();
		}
	}
	
	/**
	 * Collects the paths reachable from mark by walking the path graph depth first, summing
	 * getLaenge along the walk. A path is added when first reached even if it runs past radius,
	 * but the walk only continues through it while the sum stays within radius. For example,
	 * radius 10 with paths of length 4 and 7 in a row adds both, but stops after the second
	 * because 11 > 10. Since each path is visited once, the first route to reach a path decides
	 * whether the walk goes on.
	 */
	public HashSet<Path> getPathsInRadius2(Landmark mark, double radius) {
		HashSet<Path> hsPaths = new HashSet<Path>();

		double len = 0;
		addPathsInRadius(mark, len, radius, hsPaths);
		return hsPaths;
	}

	private void addPathsInRadius(Landmark mark, double len, double radius, HashSet<Path> hsPaths) {
		for (Path path : mark.getPaths()) {
			if (!hsPaths.contains(path)) {
				hsPaths.add(path);
				if (radius >= len + path.getLaenge()) {
					Landmark othermark = path.getStartPoint();
					// The far end is the start point, unless that is missing or carries mark's ID.
					if (othermark == null || othermark.getId() == mark.getId()) {
						othermark = path.getEndPoint();
					}

					if (othermark != null) {
						addPathsInRadius(othermark, len + path.getLaenge(), radius, hsPaths);
					}
				}
			}
		}

	}

	/**
	 * Extends the walk result with paths whose routed distance to mark is below radius. Candidates
	 * come from each map's paths inside an extent around mark, bucketed by the straight-line
	 * distance of their nearer endpoint.
	 */
	public HashSet<Path> getPathsInRadius(Landmark mark, double radius) {
		HashSet<Path> hsPaths = getPathsInRadius2(mark, radius);
		radius = radius * 1000;		// convert to meters;
		Extent ext = Extent.guessExtentWithMinimumDistance(mark.getPosition(), radius);

		// sort into buckets by distance from the center
		int MAXBUCKETS = 10;
		List<ArrayList<Path>> listBrutto = new ArrayList<ArrayList<Path>>(MAXBUCKETS);
		for (int i=0; i<MAXBUCKETS; i++) 	// add MAXBUCKETS empty ArrayLists
			listBrutto.add(new ArrayList<Path>());

		for (RegionMap map : maplist) {
			List<Path> list = map.getPathsInExtent(ext);
			for (Path path : list) {
				// test if we already added this path
				if (hsPaths.contains(path))
					continue;

				// calculate distance from center to start+end point
				double dist1 = Double.MIN_VALUE;
				double dist2 = Double.MAX_VALUE;
				if (path.getStartPoint() != null)
					dist1 = CoordinateUtils.getRealDistance(mark.getPosition(), path.getStartPoint().getPosition());
				if (path.getEndPoint() != null) {
					dist2 = CoordinateUtils.getRealDistance(mark.getPosition(), path.getEndPoint().getPosition());
				}

				if (dist1 < radius || dist2 < radius) {
					// The index scales the nearer endpoint's distance to 0..9; with radius 5000
					// and a nearer endpoint at 2300, idx = (int)(10 * 2300 / 5000) = 4.
					int idx = (int)((double)MAXBUCKETS * Math.min(dist1, dist2) / radius);	// bucket index in list

					if (idx >= listBrutto.size())	// safety catch: this should be impossible
						idx = listBrutto.size()-1;

					listBrutto.get(idx).add(path);
				}
			}
		}

		// now process the buckets, start with the farthest ones
		for (int i=listBrutto.size()-1; i>=0; i--) {
			// A fitting path adds its whole route and the paths around it, so nearer paths already
			// in the set are skipped without running Dijkstra again.
			for (Path path : listBrutto.get(i)) {
				if (hsPaths.contains(path))
					continue;

				boolean bFit = false;
				List<Path> bestPath = ImmutableList.of();

				if (path.getStartPoint() != null) {
					// Dijkstra runs from the start point to mark over all loaded maps, and the
					// summed getLaenge times 1000 must stay below radius. The end point is tried
					// only when the start point fails.
					bestPath = Day.findBestPathDijkstra(path.getStartPoint(), mark, TourenplanerEngine.getLoadedMaps());
					if (bestPath.size() > 0) {
						double len = 0;
						for (Path routedpath : bestPath) {
							len += routedpath.getLaenge();
						}

						if ((len * 1000) < radius)
							bFit = true;
					}
				}

				if (!bFit) {
					// Hole die kürzeste Entfernung von Mittelpunkt bis Endpunkt
					if (path.getEndPoint() != null) {
						bestPath = Day.findBestPathDijkstra(path.getEndPoint(), mark, TourenplanerEngine.getLoadedMaps());
						if (bestPath.size() > 0) {
							double len = 0;
							for (Path routedpath : bestPath) {
								len += routedpath.getLaenge();
							}

							if ((len * 1000) < radius)
								bFit = true;
						}
					}
				}

				if (bFit) {
					hsPaths.add(path);
					for (Path best : bestPath) {
						hsPaths.add(best); // Path
						// Besides the routed paths, every path meeting a node on the route is
						// added without its own distance check.
						hsPaths.addAll(best.getStartPoint().getPaths());
						hsPaths.addAll(best.getEndPoint().getPaths());
					}
				}
			}
		}

		return hsPaths;
	}
	
	public void resetTouchedByDijkstra() {
		for (RegionMap map : getList()) {
			List<Path> paths = map.getAllPaths();
			for (Path path : paths) {
				// Only Path2 instances carry touchedByDijkstra; other Path types are skipped here
				// and in the two methods below.
				if (path instanceof Path2)
					((Path2)path).touchedByDijkstra = false;
			}
		}				
	}

	public long getTouchedByDijkstraCount() {
		long rc = 0;

		for (RegionMap map : getList()) {
			List<Path> paths = map.getAllPaths();
			for (Path o : paths) {
				if (o instanceof Path2) {
					if (((Path2) o).touchedByDijkstra)
						rc++;
				}
			}
		}

		return rc;
	}

	public void dumpTouchedByDijkstra() {
		for (RegionMap map : getList()) {
			List<Path> paths = map.getAllPaths();
			for (Path o : paths) {
				if (o instanceof Path2) {
					if (((Path2) o).touchedByDijkstra)
						System.out.println("Touched: " + ((Path2) o).getId());
				}
			}
		}
	}
}
