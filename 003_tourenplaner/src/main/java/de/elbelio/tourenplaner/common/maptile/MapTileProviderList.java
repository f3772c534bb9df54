/*
 * Loads tile-provider definitions from an XML stream into a process-wide singleton, and keeps an
 * in-memory cache of loaded tiles that evicts the least recently used entry. initProviderList must
 * run before the lookup and cycling methods, because it creates the ordered list and the id map
 * they read. It also sets the default draw settings, the fixed hillshade provider and the internal
 * provider. The cache methods share one LinkedHashMap whose iteration order is the recency order,
 * and they synchronize on the instance. dump writes the default settings and the listed providers
 * back as XML, in the element layout the parser reads.
 */
package de.elbelio.tourenplaner.common.maptile;

import com.google.common.collect.Iterables;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.common.map.Extent;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class MapTileProviderList {

  /**
   * Created lazily by getInstance; the static initProviderList and every instance method work on
   * this one object.
   */
  private static MapTileProviderList theInstance = null;

  /**
   * Read once when the singleton is built, so later changes to the setting do not resize the tile
   * cache; putTile compares the map size against it.
   */
  private final long maxInMemory = UserSettings.getInstance().key_VIEW_TILECACHE_MAXINMEMORY.get();
  
  /**
   * Providers in file order, used by getNext, getPrev and dump. Only parsed providers with an id
   * are added here, so every element has a non-null upper-case id.
   */
  public List<MapTileProvider> listMapTileProvider;
  /**
   * Id-to-provider index for getProvider. Besides the parsed providers it holds the internal
   * provider, which the list does not. With duplicate ids the later definition wins here, while
   * both stay in the list.
   */
  public HashMap<String, MapTileProvider> hsMapTileProvider;

  /**
   * Tile cache keyed by image id. Insertion order doubles as recency order, oldest first, because
   * getTile re-inserts hits and putTile evicts the first key.
   */
  private final LinkedHashMap<String, LoadedTile> hsLoadedMaps = new LinkedHashMap<>();
  
  /**
   * Replaced wholesale by a root-level drawsettings element; provider-specific settings are copies
   * of whatever value this held when their mapdefinition was parsed.
   */
  private GMDrawSettings defaultDrawSettings = new GMDrawSettings();

  public TPMapTileProvider tpMaptileProvider = null;
  /**
   * Built by initHillShadeProvider after a successful parse and kept in neither provider
   * collection, so it is neither cycled through nor dumped.
   */
  public MapTileProvider hillshadeProvider = null;
  
  public static MapTileProviderList getInstance() {
    if (theInstance == null)
      theInstance = new MapTileProviderList();
    return theInstance;
  }
  
  /**
   * Replaces both provider collections before parsing, so a second call discards previously loaded
   * providers. Returns true only if at least one mapdefinition with an id was parsed; on a parse
   * error the providers read so far are kept and the stream is still closed.
   */
  public static boolean initProviderList(InputStream in) {
    MapTileProviderList.getInstance().listMapTileProvider = new ArrayList<>();
    MapTileProviderList.getInstance().hsMapTileProvider = new HashMap<>();
    
    try {
      SAXBuilder parser = new SAXBuilder();
      // Turning off both external entity features keeps the parser from pulling in content that
      // external entities in the XML refer to.
      parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      Document doc = parser.build(in);
      Element root = doc.getRootElement();
      List<Element> children = root.getChildren();
      List<Element> children2;
      String childname;
      String val;
      // Children are handled in document order, so a root drawsettings element only affects the
      // providers that follow it.
      for (Element child : children) {
        childname = child.getName();
        if ("mapdefinition".equals(childname)) {
          MapTileProvider tileprovider = new MapTileProvider();
          for (Element att : child.getChildren()) {
            String attname = att.getName();
            if ("id".equals(attname)) {
              // Ids are stored upper-case, while getProvider, getNext and getPrev compare exactly,
              // so callers must pass upper-case ids.
              tileprovider.id=FileDataSource.getInhalt(att).toUpperCase();
              continue;
            }
            if ("name".equals(attname)) {
              tileprovider.name=FileDataSource.getInhalt(att);
              continue;
            }
            if ("copyright".equals(attname)) {
              tileprovider.copyright=FileDataSource.getInhalt(att);
              continue;
            }
            if ("baseurl".equals(attname)) {
              tileprovider.baseurl=FileDataSource.getInhalt(att);
              continue;
            }
            if ("referer".equals(attname)) {
              tileprovider.referer=FileDataSource.getInhalt(att);
              continue;
            }
            if ("minzoom".equals(attname)) {
              val=FileDataSource.getInhalt(att);
              // An empty or absent value leaves the provider's default zoom in place; a
              // non-numeric value throws and ends parsing for the rest of the document.
              if (val != null && val.length() > 0)
                tileprovider.minzoom = Integer.parseInt(val);
              continue;
            }
            if ("maxzoom".equals(attname)) {
              val=FileDataSource.getInhalt(att);
              if (val != null && val.length() > 0)
                tileprovider.maxzoom = Integer.parseInt(val);
              continue;
            }
            if ("initialextent".equals(attname)) {
              val=FileDataSource.getInhalt(att);
              tileprovider.initialextent = Extent.parse(val);
              continue;
            }
            if ("useragent".equals(attname)) {
              tileprovider.useragent=FileDataSource.getInhalt(att);
              continue;
            }
            if ("maxparallel".equals(attname)) {
              val=FileDataSource.getInhalt(att);
              // Unlike the zoom values, this is parsed without an emptiness check, so an empty
              // element also throws and stops the parse, dropping the current provider.
              tileprovider.maxparallel=Integer.parseInt(val);
              continue;
            }
            if ("multipleserver".equals(attname)) {
              children2 = att.getChildren();
              for (Element child2 : children2) {
                childname = child2.getName();
                if ("min".equals(childname)) {
                  val=FileDataSource.getInhalt(child2);
                  if (val != null && val.length() > 0)
                    tileprovider.multipleserver_min = Integer.parseInt(val);
                  continue;
                }
                if ("max".equals(childname)) {
                  val=FileDataSource.getInhalt(child2);
                  if (val != null && val.length() > 0)
                    tileprovider.multipleserver_max = Integer.parseInt(val);
                  continue;
                }
              }
              // The flag is only ever switched on here, and only when both bounds are
              // non-negative; for example, min 0 and max 3 set it.
              if (tileprovider.multipleserver_min >= 0 && tileprovider.multipleserver_max >= 0)
                tileprovider.multipleserver=true;
              continue;
            }
            if ("drawsettings".equals(attname)) {
              // Starts from a copy of the current default settings, so elements missing from the
              // provider block keep the default values.
              tileprovider.drawSettings = new GMDrawSettings(MapTileProviderList.getInstance().defaultDrawSettings);
              tileprovider.drawSettings = evaluateDrawSettings(att, tileprovider.drawSettings);
              continue;
            }
          }
          // A mapdefinition without an id element is dropped silently.
          if (tileprovider.id != null) {
            MapTileProviderList.getInstance().listMapTileProvider.add(tileprovider);
            MapTileProviderList.getInstance().hsMapTileProvider.put(tileprovider.id, tileprovider);
          }
          continue;
        }
        if ("drawsettings".equals(childname)) {
          // Passing null makes evaluateDrawSettings start from fresh GMDrawSettings, so a second
          // root drawsettings element replaces the first rather than extending it.
          MapTileProviderList.getInstance().defaultDrawSettings = evaluateDrawSettings(child, null);
          continue;
        }
      }
      in.close();
      // These steps run only when the whole document parsed; the internal provider goes into the
      // id map but not into the list.
      MapTileProviderList.getInstance().initHillShadeProvider();
      MapTileProviderList.getInstance().tpMaptileProvider = new TPMapTileProvider();
      MapTileProviderList.getInstance().hsMapTileProvider.put(MapTileProviderList.getInstance().tpMaptileProvider.id, MapTileProviderList.getInstance().tpMaptileProvider);
      
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        in.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // The list was assigned at the start of the method, so the result depends only on whether it
    // is empty. A file with two valid mapdefinitions returns true; one whose only mapdefinition
    // lacks an id returns false.
    return (MapTileProviderList.getInstance().listMapTileProvider != null && !MapTileProviderList.getInstance().listMapTileProvider.isEmpty());
  }

  /**
   * Builds a fixed provider with a zoom range of 3 to 16 that does not depend on the XML.
   */
  private void initHillShadeProvider() {
    hillshadeProvider = new MapTileProvider();
    hillshadeProvider.id = "HILLSHADE";
    hillshadeProvider.baseurl = "http://{AS}.tiles.wmflabs.org/hillshading/{Z}/{X}/{Y}.png";
    hillshadeProvider.name = "Hillshade";
    hillshadeProvider.minzoom = 3;
    hillshadeProvider.maxzoom = 16;
  }

  /**
   * Applies each known child element of a drawsettings block to settings and returns that same
   * object, creating a new one when settings is null; unknown element names are skipped. The
   * color, float and boolean helpers receive the field's current value alongside the element text.
   */
  private static GMDrawSettings evaluateDrawSettings(Element child, GMDrawSettings settings) {
    if (settings == null)
      settings = new GMDrawSettings();
    String val;
    for (Element att : child.getChildren()) {
      String attname = att.getName();
      if ("map_border_draw".equals(attname)) {
        settings.map_border_draw = GMDrawSettings.setSafeBoolean(FileDataSource.getInhalt(att), settings.map_border_draw);
        continue;
      }
      if ("map_border_color".equals(attname)) {
        settings.map_border_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.map_border_color);
        continue;
      }
      if ("map_border_linewidth".equals(attname)) {
        settings.map_border_linewidth = GMDrawSettings.setSafeFloat(FileDataSource.getInhalt(att),settings.map_border_linewidth);
        continue;
      }
      if ("map_border_linetype".equals(attname)) {
        // Line types store both the raw text and the parsed style.
        val = FileDataSource.getInhalt(att);
        settings.map_border_linetypename = val;
        settings.map_border_linetype = GMDrawSettings.setSafeLinestyle(val);
        continue;
      }
      if ("map_regionborder_color".equals(attname)) {
        settings.map_regionborder_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.map_regionborder_color);
        continue;
      }
      if ("map_regionborder_linewidth".equals(attname)) {
        settings.map_regionborder_linewidth = GMDrawSettings.setSafeFloat(FileDataSource.getInhalt(att),settings.map_regionborder_linewidth);
        continue;
      }
      if ("map_regionborder_linetype".equals(attname)) {
        val = FileDataSource.getInhalt(att);
        settings.map_regionborder_linetypename = val;
        settings.map_regionborder_linetype = GMDrawSettings.setSafeLinestyle(val);
        continue;
      }
      if ("map_path_color".equals(attname)) {
        settings.map_path_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.map_path_color);
        continue;
      }
      if ("map_path_linewidth".equals(attname)) {
        settings.map_path_linewidth = GMDrawSettings.setSafeFloat(FileDataSource.getInhalt(att),settings.map_path_linewidth);
        continue;
      }
      if ("map_path_linetype".equals(attname)) {
        val = FileDataSource.getInhalt(att);
        settings.map_path_linetypename = val;
        settings.map_path_linetype = GMDrawSettings.setSafeLinestyle(val);
        continue;
      }
      if ("map_unpavedpath_color".equals(attname)) {
        settings.map_unpavedpath_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.map_unpavedpath_color);
        continue;
      }
      if ("map_unpavedpath_linewidth".equals(attname)) {
        settings.map_unpavedpath_linewidth = GMDrawSettings.setSafeFloat(FileDataSource.getInhalt(att),settings.map_unpavedpath_linewidth);
        continue;
      }
      if ("map_unpavedpath_linetype".equals(attname)) {
        val = FileDataSource.getInhalt(att);
        settings.map_unpavedpath_linetypename = val;
        settings.map_unpavedpath_linetype = GMDrawSettings.setSafeLinestyle(val);
        continue;
      }
      if ("map_highlightedpath_color".equals(attname)) {
        settings.map_highlightedpath_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.map_highlightedpath_color);
        continue;
      }
      if ("map_highlightedpath_linewidth".equals(attname)) {
        settings.map_highlightedpath_linewidth = GMDrawSettings.setSafeFloat(FileDataSource.getInhalt(att),settings.map_highlightedpath_linewidth);
        continue;
      }
      if ("map_highlightedpath_linetype".equals(attname)) {
        val = FileDataSource.getInhalt(att);
        settings.map_highlightedpath_linetypename = val;
        settings.map_highlightedpath_linetype = GMDrawSettings.setSafeLinestyle(val);
        continue;
      }
      if ("map_selectedpath_color".equals(attname)) {
        settings.map_selectedpath_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.map_selectedpath_color);
        continue;
      }
      if ("map_selectedpath_linewidth".equals(attname)) {
        settings.map_selectedpath_linewidth = GMDrawSettings.setSafeFloat(FileDataSource.getInhalt(att),settings.map_selectedpath_linewidth);
        continue;
      }
      if ("map_selectedpath_linetype".equals(attname)) {
        val = FileDataSource.getInhalt(att);
        settings.map_selectedpath_linetypename = val;
        settings.map_selectedpath_linetype = GMDrawSettings.setSafeLinestyle(val);
        continue;
      }
      if ("map_col_showtext".equals(attname)) {
        settings.map_col_showtext = GMDrawSettings.setSafeBoolean(FileDataSource.getInhalt(att), settings.map_col_showtext);
        continue;
      }
      if ("map_site_showtext".equals(attname)) {
        settings.map_site_showtext = GMDrawSettings.setSafeBoolean(FileDataSource.getInhalt(att), settings.map_site_showtext);
        continue;
      }
      if ("tour_selectedstage_color".equals(attname)) {
        settings.tour_selectedstage_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.tour_selectedstage_color);
        continue;
      }
      if ("tour_selectedstage_linewidth".equals(attname)) {
        settings.tour_selectedstage_linewidth = GMDrawSettings.setSafeFloat(FileDataSource.getInhalt(att),settings.tour_selectedstage_linewidth);
        continue;
      }
      if ("tour_selectedstage_linetype".equals(attname)) {
        val = FileDataSource.getInhalt(att);
        settings.tour_selectedstage_linetypename = val;
        settings.tour_selectedstage_linetype = GMDrawSettings.setSafeLinestyle(val);
        continue;
      }
      if ("tour_nonselectedstage_color".equals(attname)) {
        settings.tour_nonselectedstage_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.tour_nonselectedstage_color);
        continue;
      }
      if ("tour_nonselectedstage_linewidth".equals(attname)) {
        settings.tour_nonselectedstage_linewidth = GMDrawSettings.setSafeFloat(FileDataSource.getInhalt(att),settings.tour_nonselectedstage_linewidth);
        continue;
      }
      if ("tour_nonselectedstage_linetype".equals(attname)) {
        val = FileDataSource.getInhalt(att);
        settings.tour_nonselectedstage_linetypename = val;
        settings.tour_nonselectedstage_linetype = GMDrawSettings.setSafeLinestyle(val);
        continue;
      }
      if ("gps_selectedpath_color".equals(attname)) {
        settings.gps_selectedpath_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.gps_selectedpath_color);
        continue;
      }
      if ("gps_selectedpath_linewidth".equals(attname)) {
        settings.gps_selectedpath_linewidth = GMDrawSettings.setSafeFloat(FileDataSource.getInhalt(att),settings.gps_selectedpath_linewidth);
        continue;
      }
      if ("gps_selectedpath_linetype".equals(attname)) {
        val = FileDataSource.getInhalt(att);
        settings.gps_selectedpath_linetypename = val;
        settings.gps_selectedpath_linetype = GMDrawSettings.setSafeLinestyle(val);
        continue;
      }
      if ("gps_nonselectedpath_color".equals(attname)) {
        settings.gps_nonselectedpath_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.gps_nonselectedpath_color);
        continue;
      }
      if ("gps_nonselectedpath_color2".equals(attname)) {
        settings.gps_nonselectedpath_color2 = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.gps_nonselectedpath_color2);
        continue;
      }
      if ("gps_nonselectedpath_linewidth".equals(attname)) {
        settings.gps_nonselectedpath_linewidth = GMDrawSettings.setSafeFloat(FileDataSource.getInhalt(att),settings.gps_nonselectedpath_linewidth);
        continue;
      }
      if ("gps_nonselectedpath_linetype".equals(attname)) {
        val = FileDataSource.getInhalt(att);
        settings.gps_nonselectedpath_linetypename = val;
        settings.gps_nonselectedpath_linetype = GMDrawSettings.setSafeLinestyle(val);
        continue;
      }
      if ("col_text_color".equals(attname)) {
        settings.col_text_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.col_text_color);
        continue;
      }
      if ("col_text_backgroundcolor".equals(attname)) {
        settings.col_text_backgroundcolor = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.col_text_backgroundcolor);
        continue;
      }
      if ("col_highlight_foreground_color".equals(attname)) {
        settings.col_highlight_foreground_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.col_highlight_foreground_color);
        continue;
      }
      if ("col_climbed_highlight_foreground_color".equals(attname)) {
        settings.col_climbed_highlight_foreground_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.col_climbed_highlight_foreground_color);
        continue;
      }
      if ("col_highlight_background_color".equals(attname)) {
        settings.col_highlight_background_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.col_highlight_background_color);
        continue;
      }
      if ("col_climbed_highlight_background_color".equals(attname)) {
        settings.col_climbed_highlight_background_color = GMDrawSettings.colorFromString(FileDataSource.getInhalt(att), settings.col_climbed_highlight_background_color);
        continue;
      }
    }
    return settings;
  }

  /**
   * Returns null on a miss; a hit is moved to the end of the map, so it becomes the last candidate
   * for eviction.
   */
  public synchronized LoadedTile getTile(String imgID) {
    LoadedTile loadedTile = hsLoadedMaps.get(imgID);
    if (loadedTile != null) {
      // Re-insert to mark the tile as most recently used
      hsLoadedMaps.remove(imgID);
      hsLoadedMaps.put(imgID, loadedTile);
      return loadedTile;
    }
    
    return null;
  }

  public synchronized void removeFailed() {
    // Removes tiles with status 3, the status toString counts as errors, so later getTile calls
    // miss them.
    hsLoadedMaps.values().removeIf(next -> next.getStatus() == 3);
  }
  
  public synchronized void putTile(String imgID, LoadedTile tile) {
    // Evicts at most one entry per call: the first key, which is the least recently stored or
    // read. With a limit of 2, storing A and B and then reading A leaves the order B, A, so
    // storing C evicts B.
    if (hsLoadedMaps.size() >= maxInMemory) {
      // Remove least used item
      String leastUsed = Iterables.getFirst(hsLoadedMaps.keySet(), null);
      hsLoadedMaps.remove(leastUsed);
    }
    
    hsLoadedMaps.put(imgID, tile);
  }

  public synchronized void clearLoadedMaps() {
    MapTileProviderList.getInstance().hsLoadedMaps.clear();
  }

  /**
   * Also finds the internal provider; returns null for unknown or lower-case ids.
   */
  public MapTileProvider getProvider(String id) {
    return hsMapTileProvider.get(id);
  }

  /**
   * Returns the provider after id in list order, wrapping from the last to the first; an unknown
   * id yields the first. With A, B, C, getNext of C gives A. An empty list makes get(0) throw
   * IndexOutOfBoundsException.
   */
  public MapTileProvider getNext(String id) {
    int current = -1;
    for (int i = 0; i < listMapTileProvider.size(); i++) {
      if (listMapTileProvider.get(i).id.equals(id)) {
        current = i;
        break;
      }
    }

    if (current != -1) {
      current ++;
      if (current > listMapTileProvider.size()-1) 
        current = 0;
    }
    else
      current = 0;

    return listMapTileProvider.get(current);
  }

  /**
   * Mirrors getNext, wrapping from the first to the last: with A, B, C, getPrev of A gives C. An
   * unknown id also yields the first entry, not the last.
   */
  public MapTileProvider getPrev(String id) {
    int current = -1;
    for (int i = 0; i < listMapTileProvider.size(); i++) {
      if (listMapTileProvider.get(i).id.equals(id)) {
        current = i;
        break;
      }
    }

    if (current != -1) {
      current--;
      if (current < 0)
        current = listMapTileProvider.size()-1;
    }
    else
      current = 0;

    return listMapTileProvider.get(current);
  }


  
  /**
   * Drops every cached tile whose id starts with the internal provider's id so they get reloaded.
   * Synchronized like the other cache methods.
   */
  public synchronized void resetQDTPTiles() {
    // Keys are gathered first and removed afterwards, since removing from the map while iterating
    // its key set would throw ConcurrentModificationException. The prefix equals the
    // TPMapTileProvider id.
    List<String> QDTPTilesToDelete = new ArrayList<>();
    for (String id : hsLoadedMaps.keySet())
      if (id.startsWith("QDTP_INTERNAL"))
        QDTPTilesToDelete.add(id);
    for (String element : QDTPTilesToDelete) {
      hsLoadedMaps.remove(element);
    }    
  }

  /**
   * Returns the live default object, not a copy, so changes to it show up in later dumps.
   */
  public GMDrawSettings getDrawSettings() {
    return defaultDrawSettings;
  }

  /**
   * Returns false after printing the stack trace when opening or writing the file fails.
   */
  public boolean dump(String filename) {
    try {
      // The writer uses ISO-8859-1 to match the header; the stream is closed even if the
      // write fails.
      OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(filename), StandardCharsets.ISO_8859_1);
      try {
        dump(out);
      } finally {
        out.close();
      }
      return true;
    } catch(Exception e) {
      e.printStackTrace();
    }
    return false;
  }
  
  /**
   * Throws on write errors; closing out is left to the caller.
   */
  public void dump(OutputStreamWriter out) throws Exception {
    String prefix = "    ";
    out.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>");
    out.write(TourenplanerApp.LINEFEED);
    out.write("<mapdefinitionlist>");
    out.write(TourenplanerApp.LINEFEED);
   
    // The default block is written before any mapdefinition, the order initProviderList needs for
    // providers to inherit it. Each provider receives the defaults as a third argument, while the
    // default block gets null. Only listed providers are written, so the internal and hillshade
    // providers are not.
    defaultDrawSettings.dump(out, prefix, null);
    for (MapTileProvider provider : listMapTileProvider)
      provider.dump(out, prefix, defaultDrawSettings);
    out.write("</mapdefinitionlist>");
    out.write(TourenplanerApp.LINEFEED);
  }

  @Override
  public synchronized String toString() {  
  	// Tallies cached tiles by status: 3 counts as error, 1 as requested, 2 as done and any other
  	// value as init. For example, two tiles with status 2 and one with status 0 give [RAM i:1 r:0
  	// d:2 e:0].
  	int error=0;
  	int init=0;
  	int req=0;
  	int done=0;
  	for (LoadedTile v : hsLoadedMaps.values()) {
  		int status=v.getStatus();
  		if (status == 3)
  			error++;
  		else if (status == 1)
  			req++;
  		else if (status == 2)
  			done++;
  		else
  			init++;
  		
  	}
    return "[RAM i:"+init+" r:"+req+" d:"+done+" e:"+error+ "]" ;

  }
}
