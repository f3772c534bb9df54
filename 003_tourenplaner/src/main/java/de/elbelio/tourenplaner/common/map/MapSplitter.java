/*
 * Partitions the landmarks and paths of a region or extent into a quadtree. Each split moves every
 * item into the first of four equal quadrants that contains it: landmarks by position, paths by
 * the midpoint of their extent. Items that fit no quadrant stay in the parent. toFixedSplits
 * splits a fixed number of levels, while toDynamicSplits keeps splitting nodes whose item count
 * exceeds a limit. Each resulting node can be packed into a Map, which is cached after building.
 */
package de.elbelio.tourenplaner.common.map;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The MapSplitter divides maps into quadrants over several levels, limiting the number of places and paths per Map.
 * 
 */
public class MapSplitter {

    protected static final Logger LOG = LoggerFactory.getLogger(MapSplitter.class);
    
    /**
     * Quadrant numbers from the root, one digit 1..4 per level: the root is "", its children "1"
     * to "4", and the children of "3" are "31" to "34".
     */
    public final String key;
    public final int depth;
    protected List<Landmark> landmarks = new ArrayList<>();
    protected List<Path> paths = new ArrayList<>();
    protected final Extent extent = new Extent();

    public final List<MapSplitter> children = new ArrayList<>();
    protected Map built;
    
    /**
     * Returns the Map from the last build; buildSerializableMap always builds anew and replaces
     * it.
     */
    public Map buildOrGetSerializableMap () {
        if (built!=null)
            return built;
        return buildSerializableMap();
    }
    
    public Map buildSerializableMap () {
        Map map = new Map(landmarks, 
                ImmutableList.of(),
                paths, 
                ImmutableList.of(),
                ImmutableMap.of());
        // maxExtent covers this node's whole quadrant, not just the area its items occupy.
        map.maxExtent.include(extent);
        built = map;
        return map;
    }
    
    /**
     * threshold acts as both item limit and depth limit. With 200, a node at depth 201 stays whole
     * whatever it holds; otherwise 201 items trigger a split, while 200 do not.
     */
    boolean shouldBeDividedEvenMore (int threshold) {
        // A node deeper than the threshold is packed as it is and never split further.
        if (depth > threshold) {
            LOG.error("excessive map split (depth exceeding threshold "+threshold+"), packing " + paths.size() + " paths and " + landmarks.size() + " places into a single node", new RuntimeException());
            return false;
        }
        
        if (landmarks.size() + paths.size() > threshold)
            return true;
            
        return false;
    }

    boolean containsMoreThan (int threshold) {
        return landmarks.size() + paths.size() > threshold;
    }
    
    MapSplitter(String key,int depth) {
        this.key = key;
        this.depth = depth;
    }
    
    public MapSplitter (RegionMap regionMap) {
        Region region = regionMap.getRegion();
        depth = 0;
        this.key = "";

        // Starts at depth 0 with the region's boundary extent and all its paths and landmarks.
        extent.include(region.getBoundary().getExtent());
        paths.addAll(regionMap.getAllPaths());
        landmarks.addAll(regionMap.getAllLandmarks());
    }
    
    public MapSplitter (Extent boundary, Iterable<Path> pathsToInclude, Iterable<Landmark> landmarksToInclude) {
        depth = 0;
        this.key = "";

        extent.include(boundary);
        Iterables.addAll(paths, pathsToInclude);
        Iterables.addAll(landmarks, landmarksToInclude);
    }
    
    /**
     * Each round splits every node of the current level. Intermediate nodes are left out of the
     * result, which is why their leftover items are moved into the root.
     */
    public List<MapSplitter> toFixedSplits (int splitlevel) {
        MapSplitter root = this;
        
        ArrayList<MapSplitter> todo = Lists.newArrayList(root);
        ArrayList<MapSplitter> nextTodo = Lists.newArrayList();
        
        for (int i=0; i<splitlevel;i++) {
            for (MapSplitter cur:todo) {
                List<MapSplitter> split = cur.split();
                nextTodo.addAll(split);
                
                // Items that fit no quadrant stay in cur, and these are copied into root so they
                // are not lost; items the root itself keeps simply stay in its own lists.
                if (cur != root && cur.containsMoreThan(0)) {
                    LOG.warn("while splitting {}{} keeping {} paths and {} landmarks in root", root.key, cur.key, cur.paths.size(), cur.landmarks.size());
                    root.paths.addAll(cur.paths);
                    root.landmarks.addAll(cur.landmarks);
                }
            }
            
            todo.clear();
            todo.addAll(nextTodo);
            nextTodo.clear();
        }
        
        ArrayList<MapSplitter> done = Lists.newArrayList();
        done.addAll(todo);
        done.add(root);
        
        return done;
    }
    
    /**
     * Works breadth first, one level per round. The loop ends because nodes deeper than listLimit
     * are never split again. Unlike toFixedSplits, a node that did split is returned too, holding
     * only the items no quadrant took.
     */
    public List<MapSplitter> toDynamicSplits (int listLimit) {
        MapSplitter root = this;
        
        ArrayList<MapSplitter> todo = Lists.newArrayList(root);
        ArrayList<MapSplitter> done = Lists.newArrayList();
        ArrayList<MapSplitter> nextTodo = Lists.newArrayList();
        
        while (!todo.isEmpty()) {
            for (MapSplitter cur:todo) {
                if (cur.shouldBeDividedEvenMore(listLimit)) {
                    List<MapSplitter> split = cur.split();
                    nextTodo.addAll(split);
                    // A node that split into nothing still holds its items, so it is added to done.
                    if (split.size() > 0 || cur.containsMoreThan(0))
                        done.add(cur);                    
                } else if (cur==root||cur.containsMoreThan(0)) {
                    // An unsplit root is returned even when it holds no items.
                    done.add(cur);
                }
            }
            
            todo.clear();
            todo.addAll(nextTodo);
            nextTodo.clear();
        }
        
        return done;
    }
    
    /**
     * Halves the extent on both axes. i steps in x and j in y, so from the getLl corner, quadrant
     * 1 is at (0,0), 2 at (0,1), 3 at (1,0) and 4 at (1,1).
     */
    protected List<MapSplitter> split() {
        List<MapSplitter> ret = children;
        // ret is the children list itself, so clearing it also empties whatever the previous split
        // returned.
        children.clear();
        
        // An invalid extent yields no children and leaves every item in this node.
        if (!extent.isValid())
            return ret;
        
        double width = (extent.getUr().getX() - extent.getLl().getX())/2;
        double height = (extent.getUr().getY() - extent.getLl().getY())/2;
        
        int quadrantNumber = 0;
        for (int i=0; i<2; i++) {
            for (int j=0; j<2; j++) {
                ++quadrantNumber;
                MapSplitter sub = new MapSplitter(key+quadrantNumber, depth+1);
                sub.extent.include(extent.getLl().getX()+width*i, extent.getLl().getY()+height*j);
                sub.extent.include(sub.extent.getLl().x+width, sub.extent.getLl().y+height);
                
                // Taken items are nulled rather than removed, so indices stay valid and a later
                // quadrant cannot claim them; an item on a shared edge goes to the first quadrant
                // containing it.
                for (int l=landmarks.size()-1; l>=0; l--) {
                    Landmark cur = landmarks.get(l);
                    if (cur!=null && sub.extent.contains(cur.getPosition())) {
                        landmarks.set(l,null);
                        sub.landmarks.add(cur);
                    }
                }
                
                for (int l=paths.size()-1; l>=0; l--) {
                    Path cur = paths.get(l);
                    if (cur!=null && sub.extent.contains(cur.getExtent().getMidpoint())) {
                        paths.set(l,null);
                        sub.paths.add(cur);
                    }
                }
             
                // Empty quadrants are dropped, so a node yields between 0 and 4 children.
                if (sub.containsMoreThan(0))
                    ret.add(sub);
            }
        }
        
        // The lists are replaced by new ones holding only the items no quadrant took.
        landmarks = landmarks.stream().filter(Objects::nonNull).collect(Collectors.toList());
        paths = paths.stream().filter(Objects::nonNull).collect(Collectors.toList());
        
        return ret;
    }
    
}
