/*
 * Holds the mapsforge settings shared by all map views: the map, theme and elevation folders, the
 * chosen render theme and the hillshading config. Every effective change raises a version counter
 * and purges the shared tile cache and all per-view caches, so views comparing the version know to
 * rebuild. Theme keys with the MAPSFORGE: prefix pick a built-in theme by name or a theme file in
 * the theme folder. When an elevation folder is set, a file theme without a hillshading element
 * gets one added before rendering. Settings are read from and written to UserSettings by load and
 * store.
 */
package de.elbelio.tourenplaner.common.maptile.mapsforge;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import org.apache.tools.ant.util.ReaderInputStream;
import org.mapsforge.map.awt.graphics.AwtGraphicFactory;
import org.mapsforge.map.layer.hills.DiffuseLightShadingAlgorithm;
import org.mapsforge.map.layer.hills.HillsRenderConfig;
import org.mapsforge.map.layer.hills.MemoryCachingHgtReaderTileSource;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.StreamRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapsForgeConfig {
  private static final Logger LOG = LoggerFactory.getLogger(MapsForgeConfig.class);
        
  private XmlRenderTheme selectedTheme = null;
  private String selectedThemeKey = null;
  private String mapsFolder = null;
  private String demFolder = null;  
  private String themeFolder = null;
  
  /**
   * Starts without a tile source; setDemFolder installs one.
   */
  public final HillsRenderConfig hillsCfg = new HillsRenderConfig(null);
  
  /**
   * Raised on each change; MapsforgeBackground compares it with the version it was built for and
   * reinitialises when they differ.
   */
  private long version = 0;

  /**
   * Tile cache shared by all views; it is given a disk directory only when the persistent cache
   * setting is on, else null.
   */
  private final QdMfTileCache parentCache = 
      new QdMfTileCache(1024,        
        UserSettings.getInstance().key_MAPSFORGE_CACHE_PERSISTENT.get() ? new File("tilecache/mapsforge") : null, 
        AwtGraphicFactory.INSTANCE, 512, 1.5d);
  
  /**
   * Only the keys matter; weak keys let per-view caches of discarded views be dropped without
   * explicit removal, and onChange purges whichever are still present.
   */
  private WeakHashMap<QdMfTileCache.PerViewCache, Void> perViewCaches = new WeakHashMap<>();
  
  /**
   * Registers the returned cache so later config changes purge its memory cache too.
   */
  public QdMfTileCache.PerViewCache getCacheForView(MapsforgeBackground mfbg) {
    QdMfTileCache.PerViewCache pvc = parentCache.forView(mfbg);
    perViewCaches.put(pvc, null);
    return pvc;
  }
      
  String readFromUserSettings(UserSettings.StringKey key) {
    String ret = key.get();
    if (  Nullsafe.hasText(ret) ) return ret;
    return null;
  }
  /**
   * Blank setting values become null folders; the theme key is applied only when present, and
   * applying it may build the theme right away.
   */
  public void  load(UserSettings uset) {
      setThemeFolder(readFromUserSettings(uset.key_MAPSFORGE_THEMEFOLDER));
      setMapsFolder(readFromUserSettings(uset.key_MAPSFORGE_MAPFOLDER));
      setDemFolder(readFromUserSettings(uset.key_MAPSFORGE_DEMFOLDER));
      String tkey = uset.key_VIEW_TILEMAP.get();
      if ( tkey != null )
        setSelectedThemeKey(tkey);
  }
  
  /**
   * Unset folders are written as empty strings, which load maps back to null; the theme key is not
   * written here.
   */
  public void store(UserSettings uset) {
      uset.key_MAPSFORGE_THEMEFOLDER.set(Nullsafe.defaultIfEmpty(getThemeFolder(), ""));
      uset.key_MAPSFORGE_MAPFOLDER.set(Nullsafe.defaultIfEmpty(getMapsFolder(), ""));
      uset.key_MAPSFORGE_DEMFOLDER.set(Nullsafe.defaultIfEmpty(getDemFolder(), ""));
  }
  
  public XmlRenderTheme getSelectedTheme() {
    return selectedTheme;
  } 
    
  public String getSelectedThemeKey() {
    return selectedThemeKey;
  }
  
  /**
   * Example: "MAPSFORGE:OSMARENDER" selects the built-in theme of that name, "MAPSFORGE:my.xml"
   * loads my.xml from the theme folder, and a key without the prefix selects the default theme.
   */
  public void setSelectedThemeKey(String selectedThemeKey) {
    String src = null;
    // An unchanged key leaves theme, version and caches untouched.
    if ( Objects.equals(this.selectedThemeKey, selectedThemeKey) ) return;
    
    {
      // The version is raised here and again by onChange on every path below.
      this.version++;
      this.selectedThemeKey = selectedThemeKey;
      
      if ( selectedThemeKey.startsWith("MAPSFORGE:") )
        src = selectedThemeKey.substring("MAPSFORGE".length()+1);
      
      // If src is null no constant name equals it, so the loop falls through to the default case.
      for ( InternalRenderTheme irt : InternalRenderTheme.values() ) {
        if ( irt.name().equals(src) ) {        
          selectedTheme = irt;
          onChange();
          return;
        }
      }
      
      if ( src == null ) {
        selectedTheme = InternalRenderTheme.DEFAULT;
        onChange();
        return;
      }
      
      // Resolved against the theme folder as it is set now, so the folder should be set before the
      // key, as load does.
      final File selectedFile = new File(themeFolder, src);
      // with elevation data available, add a default hillshading to themes that have none
      if ( this.demFolder != null ) {         
        // Finds any opening hillshading tag; a theme that already has one is loaded unchanged
        // further down.
        Pattern existing = Pattern.compile("<\\s*hillshading", Pattern.MULTILINE);
        // Captures the closing rendertheme tag at the end of a line with only whitespace after it,
        // so the added element lands inside the root element.
        Pattern insertAtEnd = Pattern.compile("(<\\s*/\\s*rendertheme\\s*>\\s*$)", Pattern.MULTILINE);
        try {
          String content = 
              Files.asCharSource(selectedFile, Charsets.UTF_8).read();
          
          // If the file cannot be read, the catch below lets the code fall through to loading the
          // file directly.
          if ( ! existing.matcher(content).find() ) {            
            final String withAddedHillshading = insertAtEnd.matcher(content).replaceAll("<hillshading zoom-min=\"9\"/>$1");
            // The theme's own folder, with a trailing slash, is passed as base path so relative
            // references in the theme still resolve; each call to getRenderThemeAsStream returns a
            // new stream over the edited text.
            StreamRenderTheme ret = new StreamRenderTheme(selectedFile.getParentFile().getPath()+"/", null) {
              @Override
              public InputStream getRenderThemeAsStream() {
                ReaderInputStream inputStream = new ReaderInputStream(new StringReader(withAddedHillshading), Charsets.UTF_8.name());
                return inputStream;
              }
            };
            
            LOG.debug("added default hillshading on top of {}", selectedFile);
            selectedTheme = ret;
            onChange();
            return;
          }
          
        } catch (IOException e) {
          e.printStackTrace();
        }        
      }
      
      // Reached when no elevation folder is set, the theme already has hillshading, or reading
      // failed; a missing file falls back to the default theme.
      try {
        selectedTheme = new ExternalRenderTheme(selectedFile);
      } catch (FileNotFoundException e) {
        LOG.error("theme not found, falling back to default", e);
        selectedTheme = InternalRenderTheme.DEFAULT;
      }
      onChange();
    }
  }

  public String getThemeFolder() {
    return themeFolder;
  }

  /**
   * onChange runs before the field is assigned; version and caches change whenever the value
   * differs, with no theme reload here.
   */
  public void setThemeFolder(String themeFolder) {
    if ( ! Objects.equals(themeFolder, this.themeFolder) ) onChange();
    this.themeFolder = themeFolder;
  }
  
  public String getMapsFolder() {
    return mapsFolder;
  }

  public void setMapsFolder(String mapFolder) {
    if ( ! Objects.equals(mapFolder,this.mapsFolder) ) onChange();
    this.mapsFolder = mapFolder;
  }
  
  public String getDemFolder() {
    return demFolder;
  }
  
  /**
   * Any change, including to null, replaces the tile source; with null the source is built without
   * a folder.
   */
  public void setDemFolder(String demFolder) {
    if ( Objects.equals(demFolder,this.demFolder) ) return;
	this.demFolder = demFolder;
	
	MemoryCachingHgtReaderTileSource demTileSource =
  	    new MemoryCachingHgtReaderTileSource(demFolder==null?null:new File(demFolder) , 
  	        new DiffuseLightShadingAlgorithm(), 
  	        AwtGraphicFactory.INSTANCE);
  	// Lets tiles borrow neighbouring elevation data at their edges so shading lines up across tile
  	// borders.
  	demTileSource.setEnableInterpolationOverlap(true);
	  	
  	hillsCfg.setTileSource(demTileSource);
  	// Asks the config to index the new source on a separate thread, so this setter does not wait
  	// for the folder scan.
  	hillsCfg.indexOnThread();
  	
	onChange();
  }
  
  public long getVersion() {
    return version;
  }
  
  /**
   * Purges both the shared cache and each per-view memory cache so tiles drawn with old settings
   * are not reused.
   */
  private void onChange() {
    version++;
    parentCache.purge();
    for ( Iterator<QdMfTileCache.PerViewCache> it = perViewCaches.keySet().iterator(); it.hasNext(); ) {
      QdMfTileCache.PerViewCache pvc = it.next();
      pvc.memCache.purge();
    }
  }
  
  /**
   * The body of the loop runs at most once: finding any .map file in the maps folder is enough to
   * return the two built-in theme names followed by the .xml file names in the theme folder. With
   * no maps folder, no such directory or no map file, the result is an empty immutable list.
   */
  public List<String> getAvailableThemes() {
    if ( mapsFolder != null ) {
      File mf = new File(mapsFolder);
      if ( mf.isDirectory() ) {        
        for ( File map: Nullsafe.iterable(mf.listFiles(
              (File file) -> file.isFile() && ( file.getName().toLowerCase().endsWith(".map") )
              ))) {
          List<String> ret = new ArrayList<>();
          ret.add(InternalRenderTheme.DEFAULT.name());
          ret.add(InternalRenderTheme.OSMARENDER.name());          
          if ( themeFolder != null ) {
            File tf = new File(themeFolder);
            if ( tf.isDirectory() )
              for ( File xml: Nullsafe.iterable(tf.listFiles(
                  (File file) -> file.isFile() && ( file.getName().toLowerCase().endsWith(".xml") )
                  ))) {              
                ret.add(xml.getName());
              }
          }
          return ret;
        }
      }
    }
    
    return ImmutableList.of();
  }
}
