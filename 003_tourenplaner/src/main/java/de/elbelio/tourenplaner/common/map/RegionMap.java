/*
 * Keeps one region's landmarks, facilities and paths in memory with id lookup tables, and answers
 * spatial queries for drawing and for picking the object nearest a coordinate. Part maps are
 * merged through integrateMap, which resolves path endpoints against this map and the engine's
 * loaded maps and parks unresolved paths in a list that is retried on each later merge. User
 * additions and removals are tracked in added lists and removal sets, which the lazily built
 * Hierarchicals views share with the bounding hierarchy. repackageHierarchy rebuilds that
 * hierarchy from splits and swaps it in. Several mutating methods synchronize on the instance,
 * while all queries except guessBestPathFit read the lists without a lock.
 */
package de.elbelio.tourenplaner.common.map;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.LandmarkReplacementDialog;
import de.elbelio.tourenplaner.common.util.ArrayLists;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.IndexingIterable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegionMap {
	private final static Logger LOG = LoggerFactory.getLogger(RegionMap.class);
	
	/**
	 * Groups the filtered views over this region's objects; iterating an instance yields its
	 * ForRegion containers, which integrateMap and repackageHierarchy feed together. Each view is
	 * built from the outer map's nickname plus a suffix, the added list and removal set for its
	 * object kind, a function picking that kind out of a Map, and a filter.
	 */
	public class Hierarchicals extends BoundingContainer.Group
	{
        /**
         * Field initializers read the outer map's nickname and collections, so an instance needs a
         * fully constructed RegionMap; the added lists and removal sets are passed as references,
         * so later changes to them are seen by every view.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
		public final BoundingContainer.Group.ForRegion<Landmark> allLandmarks = new BoundingContainer.Group.ForRegion<Landmark>(RegionMap.this.nickname+":allmarks", RegionMap.this.addedLandmarks, RegionMap.this.removedPermanentLandmarks, m -> m.landmarks, (Landmark m) -> true);
        @SuppressWarnings({"unchecked", "rawtypes"})
		public final BoundingContainer.Group.ForRegion<Path> paths = new BoundingContainer.Group.ForRegion<Path>(RegionMap.this.nickname+":paths", RegionMap.this.addedPaths, RegionMap.this.removedPermanentPaths, m -> m.paths, (Path m) -> true);
        /**
         * Passes are selected by isPass rather than by a type code, whereas cities and crossroads
         * below test getType values 2 and 3.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public final BoundingContainer.Group.ForRegion<Landmark> cols = new BoundingContainer.Group.ForRegion<Landmark>(RegionMap.this.nickname+":cols", RegionMap.this.addedLandmarks, RegionMap.this.removedPermanentLandmarks, m -> m.landmarks, lm -> lm.isPass());
        @SuppressWarnings({"unchecked", "rawtypes"})
        public final BoundingContainer.Group.ForRegion<Landmark> cities = new BoundingContainer.Group.ForRegion<Landmark>(RegionMap.this.nickname+":cities", RegionMap.this.addedLandmarks, RegionMap.this.removedPermanentLandmarks, m -> m.landmarks, lm -> lm.getType() == 2);
        @SuppressWarnings({"unchecked", "rawtypes"})
        public final BoundingContainer.Group.ForRegion<Landmark> crossroads = new BoundingContainer.Group.ForRegion<Landmark>(RegionMap.this.nickname+":crossroads", RegionMap.this.addedLandmarks, RegionMap.this.removedPermanentLandmarks, m -> m.landmarks, lm -> lm.getType() == 3);

		/**
		 * Private, so only the outer map creates instances, through hierarchicals() or
		 * repackageHierarchy.
		 */
		private Hierarchicals() {
			super(RegionMap.this);
		}
	}

	/**
	 * Stays null until the first hierarchicals() call; repackageHierarchy later swaps in a freshly
	 * filled instance.
	 */
	private Hierarchicals hierarchicals = null;

	// be lazy and allow the map to stay inactive unless needed.
	public Hierarchicals hierarchicals() 
	{
		if(hierarchicals == null)
		{
			hierarchicals = new Hierarchicals();
		}
		return hierarchicals;
	}

	/**
	 * Master landmark list; id lookups go through hslandmarks, which must be kept in step with it,
	 * and rebuildHashmaps regenerates it from this list.
	 */
	private List<Landmark> allLandmarks = new ArrayList<Landmark>();
	private final HashMap<Long,Landmark>	hslandmarks = new HashMap<Long, Landmark>();	// performance cache to quickly lookup landmarks

	private List<Facility> facilities = new ArrayList<Facility>();
	private final HashMap<Long,Facility>	hsfacilities = new HashMap<Long, Facility>();	// performance cache to quickly lookup facilities

	private List<Path> allPaths = new ArrayList<Path>();
	private final HashMap<Long,Path>		hspaths = new HashMap<Long, Path>();			// performance cache to quickly lookup paths

	// this list collects broken pathes...
	private final ArrayList<Path> missingendpoints = new ArrayList<Path>();

	private final Region region;

	private final HashMap<Integer, Extent>	extents = new HashMap<Integer, Extent>();

	/**
	 * Non-custom landmarks taken out of this map; addLandmark drops an entry again when that
	 * landmark is re-added.
	 */
	private final HashSet<Landmark>	        removedPermanentLandmarks	    = new HashSet<Landmark>();		// permanent landmarks removed from this map
	
	/**
	 * Deserialized paths removed from this map, cleared again by addPermanentPath; addedPaths
	 * below holds the paths given to addTempPath.
	 */
	private final HashSet<Path>				removedPermanentPaths			= new HashSet<Path>();				// permanent paths removed from this map
	private       ArrayList<Path>			addedPaths						= new ArrayList<>();
    /**
     * Custom landmarks added through addLandmark; guessBestLandmarkFit searches only this list for
     * type 6 within a search area.
     */
    private       ArrayList<Landmark>	    addedLandmarks				    = new ArrayList<>();

	/**
	 * Part maps merged by integrateMap; repackageHierarchy replaces the contents with maps built
	 * from its splits.
	 */
	private ArrayList<Map> sourceMaps = new ArrayList<Map>();

	
	/**
	 * Prefix plus region id, e.g. prefix "m" and id 7 give "m7"; the hierarchical views append
	 * suffixes such as ":paths" to it.
	 */
	public final String nickname;
	
	public RegionMap(Region region, String prefix)
	{
		this.region = region;
		this.nickname = prefix + region.getID();
	}

	/**
	 * Appends without a duplicate check, so adding the same landmark twice lists it twice while
	 * hslandmarks keeps one entry per id. Custom landmarks are also tracked in addedLandmarks; a
	 * permanent one is removed from the removal set.
	 */
	public synchronized void addLandmark(Landmark mark)
	{
		allLandmarks.add(mark);
		if(mark.isCustom())
			addedLandmarks.add(mark);
		hslandmarks.put(mark.getId(),  mark);
		
		if(!mark.isCustom())
			removedPermanentLandmarks.remove(mark);	// if it was scheduled to be removed, resurrect it.
	}

    /**
     * Detaches every path of the landmark: each is removed from the other endpoint's path list,
     * from the path lookup and lists, and recorded as removed when deserialized. The landmark then
     * leaves all landmark collections, a non-custom one is recorded as removed, and the returned
     * value is the result of removing it from allLandmarks.
     */
    public synchronized boolean unregisterLandmark(Landmark mark)
    {
        boolean rc = true;
		for(Path path: mark.getPaths())
        {
            Landmark pathend;
            pathend = path.getStartPoint();
            // Ends are compared by id so the path list of the landmark being removed, which this
            // loop iterates, is left unmodified.
            if(pathend != null && pathend.getId() != mark.getId())
                pathend.getPaths().remove(path);
            
            if((pathend = path.getEndPoint()) != null && pathend.getId() != mark.getId())
                pathend.getPaths().remove(path);

            hspaths.remove(path.getId());
            addedPaths.remove(path);
            rc &= allPaths.remove(path);
            
            if(path.isDeserialized())
            	removedPermanentPaths.add(path);	// remember the removal of a loaded path
        }
        
        rc = allLandmarks.remove(mark);
        hslandmarks.remove(mark.getId());
        addedLandmarks.remove(mark);
        
		if(!mark.isCustom()) // remember the removal of a permanent landmark
			removedPermanentLandmarks.add(mark);
		
        return rc;
    }
	
	/**
	 * Clears and refills all three id lookups from their lists; if a list holds two objects with
	 * the same id, the later one wins.
	 */
	public synchronized void rebuildHashmaps()
	{
		hslandmarks.clear();
		for(Landmark mark: allLandmarks)
			hslandmarks.put(mark.getId(), mark);
		
		hsfacilities.clear();
		for(Facility facility: facilities)
			hsfacilities.put(facility.getId(),  facility);
		
		hspaths.clear();
		for(Path path: allPaths)
			hspaths.put(path.getId(), path);
	}


	/**
	 * Paths with both ends set go into allPaths and addedPaths; others wait in missingendpoints.
	 * Either way the id lookup gets the path, so getPathByID can return a path that is not in
	 * allPaths.
	 */
	public synchronized void addTempPath(Path path)
	{
		if(path.getStartPoint() != null && path.getEndPoint() != null)
        {
			addedPaths.add(path);
			allPaths.add(path);
        }
		else
			registerMissingEndpointPath(path);
		
		hspaths.put(path.getId(),  path);
	}

	/**
	 * Like addTempPath but without addedPaths, and it clears any earlier removal record;
	 * integrateMap uses it for paths whose ends it resolved.
	 */
	public synchronized void addPermanentPath(Path path)
	{
		if(path.getStartPoint() != null && path.getEndPoint() != null)
			allPaths.add(path);
		else
			registerMissingEndpointPath(path);
		
		hspaths.put(path.getId(),  path);
		removedPermanentPaths.remove(path);	// unmark it as "deleted by user action"
	}
	
	private void registerMissingEndpointPath(Path path)
	{
		missingendpoints.add(path);
	}

	public Landmark getLandmarkByID(long lID)
	{
		return hslandmarks.get(lID);
	}

	/**
	 * Not synchronized, unlike the landmark and path adders.
	 */
	public void addFacility(Facility facility)
	{
		facilities.add(facility);
		hsfacilities.put(facility.getId(), facility);
	}

	/**
	 * Linear scan that appends to the caller's list; type -1 accepts every type.
	 */
	public void findLandmarksInExtent(Extent extent, List<Landmark> liste, int type)
	{
		for(Landmark mark: allLandmarks)
			if(type == -1 || mark.getType() == type)
				if(extent.contains(mark.getPosition()))
					liste.add(mark);
	}

	/**
	 * Linear scan over allPaths by extent overlap, unlike getPathsInExtent, which asks the
	 * hierarchical paths view.
	 */
	public void findPathsInExtent(Extent extent, List<Path> liste)
	{
		for(Path path: allPaths)
			if(!path.getExtent().isDisjunct(extent))
				liste.add(path);
	}

	/**
	 * Compares each pair once (j starts after i), so n landmarks cost n(n-1)/2 distance calls.
	 * Pairs closer than 0.0001 are printed; pairs at exactly 0.0 are also handed to
	 * LandmarkReplacementDialog.removeDuplicate with the connection and both ids.
	 */
	public void findDuplicateWaypoint(Connection con)
	{
		for(int i = 0; i < allLandmarks.size(); i++)
		{
			Landmark mark = allLandmarks.get(i);
			for(int j = i+1; j < allLandmarks.size(); j++)
			{
				Landmark mark2 = allLandmarks.get(j);
				double dist=CoordinateUtils.getCoordDistance(mark.getPosition(), mark2.getPosition());
				if(dist < 0.0001)
					System.out.println("Duplicate: "+mark.getId()+" - "+mark2.getId()+" : " + dist);
				if(dist == 0.0)
				{
					System.out.println("Removing Duplicate: "+mark.getId()+" - "+mark2.getId()+" : " + dist);
					LandmarkReplacementDialog.removeDuplicate(null, con, mark.getId(), mark2.getId());
				}
			}
		}
	}

	public Path getPathByID(long lID)
	{
		return hspaths.get(lID);
	}

	public List<Path> getAllPaths()
	{
		return allPaths;
	}

	public List<Landmark> getAllLandmarks()
	{
		return allLandmarks;
	}

	/**
	 * A null settings counts every landmark; otherwise only those visible under the settings are
	 * counted.
	 */
	public long getLandmarkCount(DrawSettings settings)
	{
		if(settings == null)
			return allLandmarks.size();

		long count = 0;
		for(int i = 0; i < allLandmarks.size(); i++)
		{
			if(allLandmarks.get(i).isVisible(settings))
				count++;
		}
		return count;
	}

	/**
	 * Finds the next visible landmark whose normalized name or any normalized alternative name
	 * contains searchstring, starting after previouslandmark so that repeated calls step through
	 * the matches.
	 */
	public Landmark searchItem(String searchstring, Landmark previouslandmark, DrawSettings settings)
	{
		Landmark rc = null;
		int i = 0;
		boolean bFoundpreviouslandmark = false;

		// jump until we find the previous landmark in the item list
		if(previouslandmark != null)
			for(; i < allLandmarks.size(); i++)
			{
				Landmark test = allLandmarks.get(i);
				if(test.getId () == previouslandmark.getId ())
				{
					bFoundpreviouslandmark = true;
					// Example: a previous hit at index 4 resumes the search at 5. If
					// previouslandmark is not in the list, this loop ends with i at the list size
					// and the search below finds nothing.
					i++;		// continue searching at the next landmark
					break;
				}
			}

		// i contains either 0 or the index of the previously found landmark
		for(; i < allLandmarks.size(); i++)
		{
			Landmark landmark = allLandmarks.get(i);
			System.out.println("" + i + ": " + landmark.getNormalizedname());
			if(landmark.isVisible(settings))
			{
				String s = landmark.getNormalizedname();
				if(s != null && s.length() > 0 && s.indexOf(searchstring) >= 0)
				{
					rc = landmark;
					System.out.println("Found: " + rc.getName());
					break;
				}
				// The break inside the loop below only leaves the alternative-name loop; the rc
				// check after it stops the outer scan.
				List<String> list = landmark.getNormalizedAlternativenames();
				if(list != null)
					for(String element: list)
					{
						s = element;
						if(s.indexOf(searchstring) >= 0)
						{
							rc = landmark;
							System.out.println("Found: " + rc.getName());
							break;
						}
					}
				if(rc != null)
					break;
			}
		}

		// With no later match, the previous hit is returned again instead of null.
		if(rc == null && bFoundpreviouslandmark)
			rc = previouslandmark;

		return rc;
	}



	/**
	 * Skips the whole map when its boundary extent, widened by a margin of 0.1, does not touch the
	 * visible extent. Paths and landmarks come from the hierarchical views limited to that extent,
	 * while missing-endpoint paths and facilities are drawn from their full lists.
	 */
	public void drawClassicMap(Graphics2D g2, DrawSettings settings)
	{
		Extent visibleBox = settings.userextent;

		if(region.getBoundary() != null)
		{
			Extent extent = region.getBoundary().getExtent().getExtentWithMargin(0.1);

			if(extent.isDisjunct(visibleBox))
				return;  // nothing to draw for this map because it is far away ...
		}
		// Drawing order: paths, facilities, landmarks
		for(Path p:hierarchicals().paths.matching(visibleBox))
			p.draw(g2, settings, false);

		// Broken paths are drawn with the last flag set to true, the paths above with false.
		for(int i = 0; i < missingendpoints.size(); i++)
		{
			Path p = missingendpoints.get(i);
			p.draw(g2, settings, true);
		}

		for(Facility facility: facilities)
			facility.draw(g2, settings, null, Color.BLUE, null);
		
		for(Landmark mark: hierarchicals().cols.matching(visibleBox))
			mark.draw(g2, settings, null, null, null);
		
		for(Landmark mark: hierarchicals().cities.matching(visibleBox))
			mark.draw(g2, settings, null, null, null);
		
		// Crossroads are drawn only from scale 600 upwards; below that only passes and cities
		// appear.
		if(settings.scale >= 600)
			for(Landmark mark: hierarchicals().crossroads.matching(visibleBox))
				mark.draw(g2, settings, null, null, null);

		// draw facilities again on top of the landmarks
		for(Facility facility: facilities)
			facility.draw(g2, settings, null, Color.BLUE, null);

	}

	/**
	 * Returns bestfit unchanged when the point lies outside this region's valid boundary;
	 * otherwise the nearest drawn facility wins only if strictly closer than bestfit, which lets
	 * one map's result be passed as bestfit to another. Facilities are iterated as Landmark, so
	 * Facility is a Landmark subtype.
	 */
	public Landmark guessBestHotelFit(double x, double y, Landmark bestfit)
	{
		double dist;
		Landmark rcItem = bestfit;

		if(region != null && region.getBoundary() != null && region.getBoundary().getExtent() != null && region.getBoundary().getExtent().isValid())
		{
			if(!region.getBoundary().extent.contains(new Position3D(x,y)))
				return rcItem; // not on this map ...
		}
		else
			return rcItem; // no valid boundary

		// 1e15 stands for nothing found yet when bestfit is null.
		double bestFitDistance = 1e15;
		Position3D p1 = new Position3D(x,y);

		if(rcItem != null)
			bestFitDistance = CoordinateUtils.getCoordDistance(rcItem.getPosition(), p1);

		for(Landmark item : facilities)
		{
			if(!item.bWasDrawn)
				continue;

			dist = CoordinateUtils.getCoordDistance(item.getPosition(), p1);
			if(dist < bestFitDistance)
			{
				rcItem = item;
				bestFitDistance = dist;
			}
		}

		return rcItem;
	}

	/**
	 * Same boundary rule and strict-improvement rule as guessBestHotelFit. With a searchArea,
	 * types 1, 2 and 3 search the passes, cities and crossroads views inside it and type 6 only
	 * addedLandmarks; any other type, or no searchArea, scans all landmarks.
	 */
	public Landmark guessBestLandmarkFit(double x, double y, Landmark bestfit, int type, boolean ignoreDrawn, Extent searchArea)
	{
		double dist;
		Landmark rcItem = bestfit;

		if(region != null && region.getBoundary() != null && region.getBoundary().getExtent() != null && region.getBoundary().getExtent().isValid())
		{
			if(!region.getBoundary().extent.contains(new Position3D(x,y)))
				return rcItem; // not on this map ...
		}
		else
			return rcItem; // no valid boundary

		double bestFitDistance = 1e15;
		Position3D p1 = new Position3D(x,y);

		if(rcItem != null)
			bestFitDistance = CoordinateUtils.getCoordDistance(rcItem.getPosition(), p1);

		Iterable<Landmark> toSearch = null;
		if(searchArea != null)
        {
        	if(type == 1)
        		toSearch = hierarchicals().cols.matching(searchArea);
        	else if(type == 2)
        		toSearch = hierarchicals().cities.matching(searchArea);
        	else if(type == 3)
        		toSearch = hierarchicals().crossroads.matching(searchArea);
        	else if(type == 6)
        		toSearch = IndexingIterable.of(addedLandmarks);
        }
        
        if(toSearch == null)
        	toSearch = IndexingIterable.of(allLandmarks);
        
		for(Landmark item : toSearch)
		{
			// Undrawn landmarks count only when ignoreDrawn is true; type -1 accepts any type.
			// Example: type 1 over the passes view still keeps only items whose getType is 1.
			if(ignoreDrawn || item.bWasDrawn)
				if(type == -1 || item.getType() == type)
				{
					dist = CoordinateUtils.getCoordDistance(item.getPosition(), p1);
					if(dist < bestFitDistance)
					{
						rcItem = item;
						bestFitDistance = dist;
					}
				}
		}

		return rcItem;
	}

	/**
	 * Finds the nearest live path to (x, y) under a limit, starting from bestfit's distance. Paths
	 * in hsPathsToIgnore, paths whose valid extent excludes the point, paths with a split result
	 * and, unless considerUserSplits, paths touching a UserLandmark are skipped.
	 */
	public synchronized Path guessBestPathFit(double x, double y, Path bestfit, boolean bUseRealDistance, double scale, boolean considerUserSplits, HashSet<Object> hsPathsToIgnore, boolean includeMissingEndpoints, Extent searchArea)
	{
		double bestfitdistance = Double.MAX_VALUE;
		double dist;
		Position3D p1 = new Position3D(x,y);
		if(region != null && region.getBoundary() != null && region.getBoundary().getExtent() != null && region.getBoundary().getExtent().isValid())
		{
			if(!region.getBoundary().extent.contains(p1))
				return bestfit; // not on this map ...
		}
		else
			return bestfit; // no valid boundary

		// In coordinate mode the limit shrinks with zoom: scale 100 gives 10 / 100 = 0.1; in
		// real-distance mode scale itself is the limit. The bestfit passed in is not checked
		// against this limit.
		double limit = 10 / scale;
		if(bUseRealDistance)
			limit = scale;
		
		
		if(bestfit != null)
		{
			if(bUseRealDistance)
				bestfitdistance = CoordinateUtils.getRealDistance(p1, bestfit.getMinimalDistancePosition(p1));
			else
				bestfitdistance = CoordinateUtils.getCoordDistance(p1, bestfit.getMinimalDistancePosition(p1));
		}

		Iterable<Path> toSearch = null;
		if(searchArea == null)
			toSearch = IndexingIterable.of(allPaths);
		else
			toSearch = hierarchicals().paths.matching(searchArea);
		
		for(Path path : toSearch)
		{			
			if(hsPathsToIgnore != null)
				if(hsPathsToIgnore.contains(path))
					continue;

			if(path.getExtent().isValid() && !path.getExtent().contains(p1))
				continue; // not even near the coordinate

			if(path.getSplitinto() != null)
				continue; // We should only compare to live non-splitted items

			if(bUseRealDistance)
				dist = CoordinateUtils.getRealDistance(p1, path.getMinimalDistancePosition(p1));
			else
				dist = CoordinateUtils.getCoordDistance(p1, path.getMinimalDistancePosition(p1));

			if(dist >= limit)
				continue;

			// skip paths ending at user landmarks unless user splits are considered
			if(!considerUserSplits && (path.getStartPoint() != null && path.getStartPoint() instanceof UserLandmark || path.getEndPoint() != null && path.getEndPoint() instanceof UserLandmark))
				continue;

			// choose best fit
			if(dist < bestfitdistance)
			{
				bestfitdistance = dist;
				bestfit = path;
			}
			else if(Math.abs(dist - bestfitdistance) < 0.00001) // allow small rounding errors
			{
				// on a tie prefer paths at user landmarks
				if((path.getStartPoint() instanceof UserLandmark) || (path.getEndPoint() instanceof UserLandmark))
				{
					// Reached on a tie within 0.00001: the current best is replaced only by a path
					// touching a UserLandmark, which passes the filter above only when
					// considerUserSplits is true.
					bestfitdistance = dist;
					bestfit = path;
				}
			}
		}

		// Missing-endpoint paths are measured in coordinate distance in both modes against the
		// same limit, and the ignore set and UserLandmark rules do not apply; a null entry or a
		// null nearest position is passed over.
		if(includeMissingEndpoints)
			for(Path path : missingendpoints)
			{			
				if(path == null)
					continue;

				if(path.getExtent().isValid() && !path.getExtent().contains(p1))
					continue; // not even near the coordinate

				if(path.getSplitinto() != null)
					continue; // only compare to live items


				Point2D.Double p2 = path.getMinimalDistancePosition(p1);
				if(p2 == null)
					continue;

				dist = CoordinateUtils.getCoordDistance(p1, p2);

				if(dist >= limit)
					continue;

				// choose best fit
				if(dist < bestfitdistance)
				{
					bestfitdistance = dist;
					bestfit = path;
				}
			}

		return bestfit;
	}

	public Region getRegion() {
		return region;
	}

	public ArrayList<Path> getMissingendpoints() {
		return missingendpoints;
	}


	/* If the given list is null a new, empty list is created */
	public List<Pass> listAllCols(List<Pass> list)
	{
		if(list == null)
			list = new ArrayList<Pass>();

		// Appends to the caller's list, so several maps can fill one list; items need type 1 and
		// must also be Pass instances.
		for(Landmark item : allLandmarks)
			if(item.getType() == 1)
				if(item instanceof Pass)
					list.add( (Pass) item);

		return list;
	}

	/* If the given list is null a new, empty list is created */
	public List<Ort> listAllOrte(List<Ort> list)
	{
		if(list == null)
			list = new ArrayList<Ort>();

		for(Landmark item : allLandmarks)
			if(item.getType() == 2)
				if(item instanceof Ort)
					list.add( (Ort) item);

		return list;
	}

	/* If the given list is null a new, empty list is created */
	public List<Facility> listAllHotels(List<Facility> list)
	{
		if(list == null)
			list = new ArrayList<Facility>();

		for(Facility item : facilities)
			if(item.getType() == 4)
				list.add(item);

		return list;
	}


	/**
	 * Matches by id with a linear scan, so a different Path object with the same id counts as
	 * contained.
	 */
	public boolean containsPath(Path path)
	{
		for(Path path1 : allPaths)
		{
			if(path.getId() == path1.getId())
				return true;
		}
		return false;
	}

	/**
	 * Returns the first path joining the same two landmarks in either direction whose length lies
	 * within a relative tolerance of refpath's estimate. Every path scanned and refpath need both
	 * endpoints set; the adders route paths without them to missingendpoints.
	 */
	public Path findExistingPath(Path refpath, double tolerance)
	{
		Path rc = null;
		double reflen = Path.estimateLength(refpath);

		for(int i = 0; i < allPaths.size() && rc == null; i++)
		{
			Path path = allPaths.get(i);

			if((path.getStartPoint().getId() == refpath.getStartPoint().getId() && path.getEndPoint().getId() == refpath.getEndPoint().getId()) ||
					(path.getStartPoint().getId() == refpath.getEndPoint().getId() && path.getEndPoint().getId() == refpath.getStartPoint().getId()))
			{
				double len = path.getLaenge();
				// Example: reflen 1000 and len 1050 give 0.05, a match for tolerance 0.1. A reflen
				// of 0 yields infinity or NaN, which never passes a finite tolerance.
				double abw = Math.abs((len - reflen)/reflen);
				if(abw < tolerance)
				{
					rc = path;
				}
			}
		}
		return rc;
	}

	public boolean hasIdenticalLandmark(Position3D pos)
	{
		for(Landmark item : allLandmarks)
		{
			// Any landmark closer than 10.0, in the units getRealDistance returns, counts as
			// identical.
			double dist = CoordinateUtils.getRealDistance(pos, item.getPosition());
			if(dist < 10.0)
				return true;
		}
		return false;
	}


	/**
	 * Splits the extent into quadrants splitLevel times; each key lists the quadrant numbers of its levels.
	 */
	public static HashMap<String,Extent> splitExtentByQuadrants(Extent extent, int splitLevel)
	{
		// Each level replaces every extent by four halves in x and y, and only the last level is
		// returned: splitLevel 2 gives 16 entries keyed "11" to "44", splitLevel 0 returns the
		// input under the key "". Digit 1 keeps the ll corner, 2 is offset by height in y, 3 by
		// width in x, 4 by both.
		HashMap<String, Extent> hsExtents = new HashMap<String, Extent>();
		hsExtents.put("", extent);
		for(int iLevel = 0; iLevel < splitLevel; iLevel++)
		{
			HashMap<String, Extent> hsNewExtents = new HashMap<String, Extent>();
			for(String sExtentIndex: hsExtents.keySet())
			{
				Extent ext = hsExtents.get(sExtentIndex);
				double width  = (ext.getUr().getX() - ext.getLl().getX()) / 2.0;
				double height = (ext.getUr().getY() - ext.getLl().getY()) / 2.0;

				int iCount = 0;
				for(int i = 0; i < 2; i++)
					for(int j = 0; j < 2; j++)
					{
						iCount++;

						Position3D ll = new Position3D(ext.getLl().getX() + width * i, ext.getLl().getY() + height * j);
						Position3D ur = new Position3D(ll.getX() + width, ll.getY() + height);
						String sNewMapIndex = sExtentIndex + iCount;
						Extent newExtent = new Extent(ll, ur);
						hsNewExtents.put(sNewMapIndex, newExtent);
					}
			}
			hsExtents = hsNewExtents;
		}
		return hsExtents;
	}


	/**
	 * Does nothing when the id is not in hspaths. Otherwise removes the path from the lists,
	 * records the removal of a deserialized path and deregisters it from endpoints found by id in
	 * this map; an endpoint this map's lookup does not hold is not touched.
	 */
	public void deletePath(Path path)
	{
		if(hspaths.remove(path.id) == null)
			return;
		addedPaths.remove(path);
		allPaths.remove(path);
		if(path.isDeserialized())
			removedPermanentPaths.add(path); // remember that this path was removed.

		Landmark start = path.getStartPoint();
		if(start != null)
		{
			Landmark mark = getLandmarkByID(start.getId());
			if(mark != null)
				mark.deregisterPath(path);
		}

		Landmark end = path.getEndPoint();
		if(end != null)
		{
			Landmark mark = getLandmarkByID(end.getId());
			if(mark != null)
				mark.deregisterPath(path);
		}

	}

	/**
	 * Linear scan that stops at the first UserLandmark.
	 */
	public boolean hasUserLandmarks()
	{
		for(Landmark landmark: this.allLandmarks)
			if(landmark instanceof UserLandmark)
				return true;

		return false;
	}

	public void resetMarkedProfiles()
	{
		for(Path path: allPaths)
			path.resetMarkedProfiles();
	}

	/**
	 * Incorporates this map or map fragment into this region map
	 */
	public synchronized void integrateMap(Map partmap)
	{
		// Fetched once and used below as a fallback for path endpoints this map does not hold.
		MapList loadedmaps = TourenplanerEngine.getLoadedMaps();

		// add all landmarks to the internal landmarks list
		for(Landmark test: partmap.landmarks)
        {
            // Landmarks go in first so the retry of broken paths and the new paths below can
            // resolve their ends against them; a landmark that throws is printed and the rest
            // still load.
            try {
                addLandmark(test);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

		// try to fix some broken pathes
		int fixed = 0;
		for(int i = 0; i < missingendpoints.size(); i++)
		{
			Path missing = missingendpoints.get(i);
			if(missing.startPoint == null)
				missing.startPoint = hslandmarks.get(missing.startID);

			if(missing.endPoint == null)
				missing.endPoint = hslandmarks.get(missing.endID);

			if(missing.startPoint != null && missing.endPoint != null)
			{
				// Entries are nulled instead of removed so indices stay valid during the loop, and
				// removeNulls compacts the list afterwards. Since both ends are now set,
				// addPermanentPath puts the path into allPaths.
				missingendpoints.set(i, null);
				missing.startPoint.registerPath(missing);
				missing.endPoint.registerPath(missing);
				addPermanentPath(missing);
				fixed++;
			}
		}

		if(fixed > 0)
			ArrayLists.removeNulls(missingendpoints);

		for(Path path : partmap.paths)
		{
            // keep the imported height mode as import version and reset the height mode
            path.setImportVersionID(path.getHeightmode());
            path.setHeightmode(-1);

            long startID = path.getStartID();
            long endID = path.getEndID();

            Landmark start = getLandmarkByID(startID);
            if(start == null)
                start = loadedmaps.getLandmarkByID(startID);
            Landmark end = getLandmarkByID(endID);
            if(end == null)
                end = loadedmaps.getLandmarkByID(endID);

            if(start != null && end != null)
            {
                // required transient attributes
                path.setStartPoint(start);
                path.setEndPoint(end);

                // register path
                start.registerPath(path);
                end.registerPath(path);
                addPermanentPath(path);
            }
            else
            {
                // keep these paths; their endpoints may arrive with a later map
                registerMissingEndpointPath(path);
            }
		}

		// The part map is kept in sourceMaps and handed to each hierarchical view, after all lists
		// above are filled.
		this.sourceMaps.add(partmap);
		
		for(BoundingContainer.Group.ForRegion<?> h: hierarchicals())
			h.add(partmap);
	}

	/**
	 * Rebuilds the hierarchy that keeps all objects of this region in memory
	 */
	public void repackageHierarchy()
    {
        // Values below 10 leave the hierarchy as it is.
        int tuningParameter = UserSettings.getInstance().key_MAP_NETWORK_SUBDIVIDE_MAX_ELEMENTS_PER_NODE.get().intValue();
    
        if(tuningParameter <   10)
            return;
		Hierarchicals newHierarchicals = new Hierarchicals();
		Hierarchicals oldHierarchicals = hierarchicals();
        MapSplitter splitter;
        Stopwatch stoppie = Stopwatch.createStarted();
        // The removal sets are the same objects the views hold, so they are emptied while the
        // immutable parts are read for the splitter and refilled afterwards. The split work
        // between the two blocks runs outside the lock.
        synchronized (this)
        {
        	List<Path> removedPaths = ImmutableList.copyOf(removedPermanentPaths);
	        removedPermanentPaths.clear();
	        List<Landmark> removedLandmarks = ImmutableList.copyOf(removedPermanentLandmarks);
	        removedPermanentLandmarks.clear();
        	System.out.println("stoppie:repackage:start " + stoppie);
	        Iterable<Path> paths = Lists.newArrayList(oldHierarchicals.paths.immutablePart.matching(Extent.everywhere));
	        Iterable<Landmark> landmarks = Lists.newArrayList(oldHierarchicals.allLandmarks.immutablePart.matching(Extent.everywhere));
            splitter = new MapSplitter(region.getBoundary().extent, paths, landmarks);
        	System.out.println("stoppie:repackage:splitter built " + stoppie);


	        // restore the removed lists
	        removedPermanentPaths.addAll(removedPaths);	
	        removedPermanentLandmarks.addAll(removedLandmarks);	
        }

        System.out.println("stoppie:repackage:splitter build done " + stoppie);
        List<MapSplitter> splits = splitter.toDynamicSplits(tuningParameter);
        System.out.println("stoppie:repackage:splitter toDynamicSplits " + splits.size() + " " + stoppie);
        for(BoundingContainer.Group.ForRegion<?> container: newHierarchicals)
        	container.addSplitter(splitter);
        System.out.println("stoppie:repackage:splitter newHierarchicals made " + stoppie);
        
        synchronized (this)
        {
        	this.sourceMaps.clear();
        	
	        splits.stream()
	        	.map(MapSplitter::buildSerializableMap)
	        	.forEach(this.sourceMaps::add);
	        
	        this.sourceMaps  .addAll(splits.parallelStream()
	                .map(MapSplitter::buildOrGetSerializableMap)
	                .collect(Collectors.toList())
	                );
	        // The new hierarchy replaces the old one only at the end of this block, so
	        // hierarchicals() keeps returning the old views while the splits are built.
	        this.hierarchicals = newHierarchicals;
        }
	}

	/**
	 * Returns a new list, so callers can change it without affecting the views.
	 */
	public List<Path> getPathsInExtent(Extent ext) 
	{
		List<Path> rc = Lists.newArrayList(hierarchicals().paths.matching(ext));
		return rc;
	}
}
