/*
 * Keeps the set of BRouter routing tiles and profile files that the map needs, and drives their
 * downloads one at a time. Two download folders are set up from a base URL plus a key, and a
 * lazily built default instance reads them from the user settings. checkLoadedFromState or
 * checkLoadedRegions turns regions into 5-degree tile keys and keeps TileInfo objects across
 * passes. It then publishes immutable snapshots and refreshes or opens a dialog. Each finished
 * download starts the next flagged tile in map order.
 */
package de.elbelio.tourenplaner.client.gui.brouter;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.elbelio.tourenplaner.client.RuntimeConfig;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.util.WeakrefCleaningIterable;
import de.elbelio.tourenplaner.downloader.Downloadable;
import de.elbelio.tourenplaner.downloader.FolderConfiguration;
import de.elbelio.tourenplaner.downloader.HttpUrlDownloadFactory;
import de.elbelio.tourenplaner.downloader.RunningDownload;
import de.elbelio.tourenplaner.downloader.Sidecar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrouterEmbedding {
    private static final Logger LOG = LoggerFactory.getLogger(BrouterEmbedding.class);

    public final FolderConfiguration rd5s;
    public final FolderConfiguration profiles;
    /**
     * Starts true so the first checkLoadedFromState call always recomputes; mayNeedRefresh sets it
     * again and checkLoadedRegions clears it.
     */
    private boolean needsRefresh = true;

    public final BrouterFrontend frontend = new BrouterFrontend(this);

    /**
     * Replaced as a whole by setTiles, never changed in place. Insertion order decides which
     * queued tile startNext and resumeEnqueued pick first.
     */
    private ImmutableMap<String,TileInfo> allTiles = ImmutableMap.of();
    /**
     * Tiles no longer needed by any region but kept because they are still queued or downloading.
     */
    private ImmutableSet<String> leftoverTiles = ImmutableSet.of();
    private ImmutableSet<String> currentTiles = ImmutableSet.of();
    /**
     * Tiles for unloaded regions that touch the view, restricted to the view's own tiles and
     * excluding currentTiles.
     */
    private ImmutableSet<String> viewTiles = ImmutableSet.of();

    private ImmutableList<TileInfo> allTilesList = ImmutableList.of();

    private final WeakrefCleaningIterable<BrLoaderUI> dialogs = new WeakrefCleaningIterable<>();
    private static BrouterEmbedding defaultInstance = null;
    /**
     * Built on the first call from the current user settings and then reused, so settings changed
     * later don't reach the cached instance.
     */
    public static BrouterEmbedding defaultInstance() {
        if (defaultInstance != null) {
            return defaultInstance;
        }
        UserSettings instance = UserSettings.getInstance();
        File rd5Path = getConfiguredPath(instance.key_BROUTER_RD5_DIR.get());
        String rd5base = instance.key_BROUTER_RD5_BASEURL.get();
        File profilePath = getConfiguredPath(instance.key_BROUTER_PROFILE_DIR.get());
        String profileBase = instance.key_BROUTER_PROFILE_BASEURL.get();
        defaultInstance = new BrouterEmbedding(rd5Path, rd5base, profilePath, profileBase);
        return defaultInstance;
    }

    private static File getConfiguredPath(String relativeOrAbsolute) {
        // Counts a value as absolute if it starts with a drive letter and colon, a slash or a
        // backslash. Anything else is joined to applicationDir by plain string concatenation, so
        // "segments" becomes applicationDir + "segments" with no separator added.
        Matcher isAbsoluteMatcher = Pattern.compile("^([A-Za-z]:|/|\\\\)").matcher(relativeOrAbsolute);
        return new File(isAbsoluteMatcher.find()
                ? relativeOrAbsolute
                : RuntimeConfig.getInstance().applicationDir + relativeOrAbsolute);
    }

    public BrouterEmbedding(File rd5folder, String rd5BaseUrl, File profilePath, String profileBaseUrl) {
        // A tile key such as "E5_N45" maps to rd5BaseUrl + "E5_N45.rd5", and the suffix mapping
        // gives the local file name from the same key.
        this.rd5s = new FolderConfiguration.Builder()
                .setKeyFunc((key) -> new FolderConfiguration.UrlAndHeaders(key){
                    @Override
                    public String getUrl() {
                        String url = rd5BaseUrl+this.key+".rd5";
                        return url;
                    }
                })
                .setFilenameMapping(FolderConfiguration.FilenameMapping.suffix(".rd5"))
                .setPath(rd5folder)
                .setDownloadFactory(new HttpUrlDownloadFactory())
                .build();
        // Profile keys map to profileBaseUrl + key + ".brf". No file name mapping is set here,
        // unlike the rd5 folder.
        this.profiles = new FolderConfiguration.Builder()
                .setKeyFunc((key) -> new FolderConfiguration.UrlAndHeaders(key){
                    @Override
                    public String getUrl() {
                        String url = profileBaseUrl+this.key+".brf";
                        return url;
                    }
                })
                .setPath(profilePath)
                .setDownloadFactory(new HttpUrlDownloadFactory())
                .build();
        // Runs on both folders before any TileInfo is created, since TileInfo looks its key up in
        // rd5s.
        rd5s.createIfNecessary();
        rd5s.promoteFinishedTemps();
        profiles.createIfNecessary();
        profiles.promoteFinishedTemps();
    }

    public void checkLoadedFromState(TourenplanerApp tourenplanerApp, TourenplanerEngine tourenplanerEngine, boolean alwaysShow) {
        // Unless forced, does nothing until a refresh has been requested.
        if (needsRefresh || alwaysShow) {
            List<Region> fromLoadedRegions = new ArrayList<>();
            List<Region> fromViewExtent = new ArrayList<>();
            Extent viewExtent = tourenplanerApp.getActiveMapPanel().getExtent();
            List<Country> countryList = tourenplanerEngine.getCountryList();
            for(Country country: countryList) {
                for (Region region: country.getRegions()) {
                    // Loaded regions always count. Unloaded ones count only if they have a
                    // boundary whose extent overlaps the current view.
                    if (region.isLoaded()) {
                        fromLoadedRegions.add(region);
                    } else {
                        Path boundary = region.getBoundary();
                        if (boundary != null && !boundary.getExtent().isDisjunct(viewExtent)) {
                            fromViewExtent.add(region);
                        }
                    }
                }
            }
            checkLoadedRegions(tourenplanerApp, fromLoadedRegions, fromViewExtent, alwaysShow);
        }
    }

    public ImmutableSet<String> getLeftoverTiles() {
        return leftoverTiles;
    }

    public ImmutableSet<String> getCurrentTiles() {
        return currentTiles;
    }

    public ImmutableSet<String> getViewTiles() {
        return viewTiles;
    }

    public void calculate(Position3D position, Position3D position1, BrouterFrontend.Receiver receiver) {
        // Wraps the receiver so the result and any error reach it on the Swing event thread.
        frontend.calculate(position, position1, (it, e) -> SwingUtilities.invokeLater(() -> receiver.gpxResult(it, e)));
    }

    public void waitForAll() {
        frontend.waitForAll();
    }

    /**
     * Download state of one tile. unfinishedBusiness means queued or running, and running is
     * non-null only while a download is in flight. regions collects the names of every region that
     * asked for the tile.
     */
    public class TileInfo {
        public final String key;
        public final LinkedHashSet<String> regions = new LinkedHashSet<>();
        public final Downloadable downloadable;
        private volatile boolean unfinishedBusiness;
        public double progress;
        private volatile RunningDownload running;
        private final WeakrefCleaningIterable<TilePresentation> uiCallbacks = new WeakrefCleaningIterable<>();
        private Sidecar remoteMeta = null;

        TileInfo(String key) throws IOException {
            this.downloadable = rd5s.get(key);
            this.key = key;
        }

        /**
         * Cancels any running download and clears the queue flag, so startNext and resumeEnqueued
         * skip this tile afterwards.
         */
        public void pause() {
            if (running != null) {
                running.cancel(false);
                running = null;
            }
            this.unfinishedBusiness = false;
        }

        public void requestRemoteMeta() {
            // While no remote data is known yet, the callbacks are notified at once, before the
            // request goes out.
            if (this.remoteMeta == null) {
                for (TilePresentation cb : uiCallbacks) {
                    cb.remoteInfoUpdated();
                }
            }
            // Only a successful reply stores the sidecar and notifies again. On failure remoteMeta
            // keeps its old value and no callback runs.
            this.downloadable.getRemoteTimestamp( (meta, fail) -> {
                if (meta != null) {
                    this.remoteMeta = meta;
                    for (TilePresentation cb : uiCallbacks) {
                        cb.remoteInfoUpdated();
                    }
                }
            });
        }

        public void enqueueDownload() {
            this.unfinishedBusiness = true;
        }

        /**
         * A tile already downloading stays flagged, so this only withdraws a queued request.
         */
        public void dequeueUnstartedDownload() {
            if (running == null) {
                unfinishedBusiness = false;
            }
        }

        public void startDownload() {
            // Resets every presentation to zero progress before the download is handed over.
            for (TilePresentation cb : uiCallbacks) {
                cb.onProgress(0.0, 0,0);
            }
            this.unfinishedBusiness = true;
            running = downloadable.loadIfYoungerThan(Long.MIN_VALUE, new RunningDownload.ClientCallback() {
                @Override
                public void onProgress(double progress, int loadedBytes, int expectedBytes) {
                    TileInfo.this.progress=progress;
                    for (TilePresentation cb: TileInfo.this.uiCallbacks) {
                        cb.onProgress(progress, loadedBytes, expectedBytes);
                    }
                }

                @Override
                public void onResult(int loadedBytes, boolean finished, IOException orException) {
                    // Clears the flags before startNext runs, so the tile that just finished is
                    // never picked again. Downloads therefore chain one after another.
                    TileInfo.this.unfinishedBusiness = false;
                    TileInfo.this.running = null;
                    if (orException != null) {
                        orException.getLocalizedMessage();
                    } else {
                        TileInfo.this.progress = 1.0;
                    }
                    // Callbacks learn whether another download was started, after this tile's
                    // state has been updated.
                    boolean startedNext = startNext();
                    for (TilePresentation cb: TileInfo.this.uiCallbacks) {
                        cb.onResult(loadedBytes, finished, orException, startedNext);
                    }
                }
            });
            // If onResult already ran during loadIfYoungerThan, the flag is false by now. The
            // returned handle would then overwrite the null set in onResult, so it is cleared
            // here.
            if (!unfinishedBusiness) {
                running = null;
            }
        }

        public RunningDownload getRunning() {
            return running;
        }

        public void addUiCallback(TilePresentation tileRenderer) {
            this.uiCallbacks.add(tileRenderer);
        }

        /**
         * @return Sidecar-Dateiinhalt der Remote-Datei.
         *         Wird mit requestRemoteMeta() angefordert,
         *         ist zuerst null,
         *         und kommt dann asynchron per TilePresentation.
         */
        public Sidecar getRemoteMeta() {
            return remoteMeta;
        }

        /** @return true, wenn dieser Download bald gestartet wird */
        public boolean isEnqueued() {
            return unfinishedBusiness && running == null;
        }
    }
        
    public interface BrLoaderUI {
        void showBrTiles();
    }

    public interface TilePresentation {
        void remoteInfoUpdated();
        void onProgress(double progress, int loadedBytes, int expectedBytes);
        void onResult(int loadedBytes, boolean finished, IOException orException, boolean startedNext);
    }

    /**
     * Starts the first tile in allTiles order that is still flagged and returns true, or returns
     * false when none is.
     */
    private boolean startNext() {
        for (TileInfo nextCandidate: allTiles.values()) {
            if (nextCandidate.unfinishedBusiness) {
                nextCandidate.startDownload();
                return true;
            }
        }
        return false;
    }

    /**
     * Turns each candidate region's boundary extent into tile keys, optionally limited to
     * tileSubset, and returns them in first-seen order. Each region must have a boundary. A key
     * already in addedTiles or allTiles reuses that TileInfo, gets the region name and is recorded
     * in keptTiles. Other keys get a new TileInfo in addedTiles, and a key whose TileInfo can't be
     * created is dropped from the result.
     */
    private LinkedHashSet<String> buildTileSet(
            Map<String, TileInfo> addedTiles,
            Set<String> keptTiles,
            Iterable<Region> candidateRegions,
            Set<String> tileSubset) {
        LinkedHashSet<String> forCurrentRegions = new LinkedHashSet<>();
        for (Region region: candidateRegions) {
            Path boundary = region.getBoundary();
            Extent extent = boundary.getExtent();
            Set<String> brouterTiles = requiredBrouterTiles(extent);
            if (tileSubset != null) {
                brouterTiles.retainAll(tileSubset);
            }
            for (String key : brouterTiles) {
                TileInfo existing = addedTiles.get(key);
                if (existing == null) { // wenn es noch nicht hinzugefügt wurde in aktuellem Durchlauf
                    existing = allTiles.get(key);
                }
                forCurrentRegions.add(key);
                if (existing != null) {
                    existing.regions.add(region.getName());
                    keptTiles.add(key);
                } else {
                    try {
                        TileInfo value = new TileInfo(key);
                        value.regions.add(region.getName());
                        addedTiles.put(key, value);
                    } catch (IOException e) {
                        forCurrentRegions.remove(key);
                        e.printStackTrace();
                    }
                }
            }
        }
        return forCurrentRegions;
    }

    /**
     * Tiles that earlier passes needed and no region still needs are kept only while flagged for
     * download, and are then listed as leftovers. For example, a finished E5_N45 that no region
     * covers any more disappears from allTiles. Kept old tiles come first in the new map and new
     * tiles follow.
     */
    public void checkLoadedRegions(TourenplanerApp app, List<Region> loadedRegions, List<Region> regionsOfView, boolean alwaysShow) {
        Map<String,TileInfo> addedTiles = new LinkedHashMap<>();
        Set<String> keptTiles = new HashSet<>();
        LinkedHashSet<String> forCurrentRegions = buildTileSet(addedTiles, keptTiles, loadedRegions, null);
        Extent viewExtent = app.getActiveMapPanel().getExtent();
        Set<String> viewTiles = requiredBrouterTiles(viewExtent);
        LinkedHashSet<String> forViewExtent = buildTileSet(addedTiles, keptTiles, regionsOfView, viewTiles);
        // A tile needed by a loaded region is listed only as current, never also as a view tile.
        forViewExtent.removeAll(forCurrentRegions);

        Map<String, TileInfo> nextTiles = new LinkedHashMap<>();
        Set<String> nextLeftoverTiles = new HashSet<>();
        for (TileInfo last: allTiles.values()) {
            // bearbeite alte Regionen, übernimm Kacheln, sofern noch von einer Region gebraucht
            if (keptTiles.contains(last.key)) {
                nextTiles.put(last.key, last);
            } else if (last.unfinishedBusiness) {
                nextTiles.put(last.key, last);
                nextLeftoverTiles.add(last.key);
            }
        }
        nextTiles.putAll(addedTiles);
        setTiles(nextTiles, forCurrentRegions, forViewExtent, nextLeftoverTiles);
        showDialog(alwaysShow);
        needsRefresh = false;
    }

    /**
     * Replaces all tiles with fresh TileInfo objects for exactly these keys, all counted as
     * current. Duplicate keys collapse into one entry, and any IOException aborts before anything
     * is replaced.
     */
    public void forceTiles(String... tiles) throws IOException {
        Map<String, TileInfo> map = new LinkedHashMap<>();
        for (String key: tiles) {
            map.put(key, new TileInfo(key));
        }
        setTiles(map, ImmutableSet.copyOf(tiles), ImmutableSet.of(), ImmutableSet.of());
    }

    /**
     * Publishes immutable copies of all four sets, then asks every registered dialog to redraw.
     */
    private void setTiles(Map<String, TileInfo> nextTiles, Set<String> forCurrentRegions, Set<String> forViewExtent, Set<String> nextLeftoverTiles) {
        allTiles = ImmutableMap.copyOf(nextTiles);
        currentTiles = ImmutableSet.copyOf(forCurrentRegions);
        viewTiles = ImmutableSet.copyOf(forViewExtent);
        leftoverTiles = ImmutableSet.copyOf(nextLeftoverTiles);
        allTilesList = ImmutableList.copyOf(allTiles.values());
        for (BrLoaderUI dialog : dialogs) {
            dialog.showBrTiles();
        }
    }

    public void showDialog(boolean alwaysShow) {
        LOG.debug("Show BRouter Dialog");
        // If any dialog is registered, only the first one is refreshed and no new one is created.
        for (BrLoaderUI dialog: dialogs) {
            dialog.showBrTiles();
            return;
        }
        // gibt keinen. Erzeuge einen.
        BrouterUpdateDialog dialog = new BrouterUpdateDialog(TourenplanerApp.getMainWnd(), this);
        // The new dialog is made visible only when forced or when it reports that an update is
        // needed.
        if (alwaysShow || dialog.updateNecessary()) {
            dialog.setVisible(true);
        } else {
            LOG.info("Kein BRouter update erforderlich");
        }
    }

    /**
     * Covers the extent with 5-degree cells named by their south-west corner. For longitudes 7.3
     * to 13.2 and latitudes 47.1 to 51.0, floor(x / 5) gives 1..2 and 9..10, so the keys are
     * E5_N45, E5_N50, E10_N45 and E10_N50. floor also works for negative values: -7.5 gives -2,
     * which is W10.
     */
    static Set<String> requiredBrouterTiles(Extent extent) {
        Position3D ll = extent.getLl();
        Position3D ur = extent.getUr();
        double lonlo = ll.x;
        double lonhi = ur.x;
        double latlo = ll.y;
        double lathi = ur.y;
        // An extent crossing the date line gets 360 added to its upper longitude. For 178 to -172
        // the cell indexes become 35..37, and the names below wrap them back.
        if (lonhi < lonlo) {
            lonhi+=360;
        }
        if (lathi < latlo) {
            double tmp = lathi;
            lathi = latlo;
            latlo = tmp;
        }
        LinkedHashSet<String> brouterKeys = new LinkedHashSet<>();
        int lonstart = (int) Math.floor(lonlo / 5.0);
        int lonend = (int) Math.floor(lonhi / 5.0);
        int latstart = (int) Math.floor(latlo / 5.0);
        int latend = (int) Math.floor(lathi / 5.0);
        for(int ilon = lonstart; ilon <= lonend; ++ ilon) {
            String slon;
            int nlon = ilon*5;
            if (nlon < 0) {
                slon = "W" + Math.abs(nlon);
            } else if (nlon > 175) {
                slon = "W" + Math.abs(nlon - 360);
            } else {
                slon = "E" + nlon;
            }

            for (int ilat = latstart; ilat <= latend; ++ ilat) {
                int nlat = ilat*5;
                String slat;
                if (nlat < 0) {
                    slat = "S"+Math.abs(nlat);
                } else {
                    slat = "N"+nlat;
                }
                brouterKeys.add(slon+"_"+slat);
            }
        }

        return brouterKeys;
    }

    /** Registers an open dialog; it is refreshed on tile changes instead of opening a new one. */
    public void addDialog(BrLoaderUI dialog) {
        dialogs.add(dialog);
    }

    public void mayNeedRefresh() {
        needsRefresh = true;
    }

    public boolean isLoading() {
        return rd5s.isLoading();
    }

    public boolean resumeEnqueued() {
        // While the rd5 folder reports a running load, returns true without starting anything.
        // Otherwise it starts the first flagged tile, and the result tells whether a download is
        // now active.
        if (isLoading()) {
            return true;
        }
        for (TileInfo tile : allTiles.values()) {
            if (tile.unfinishedBusiness) {
                tile.startDownload();
                return true;
            }
        }
        return false;
    }

    public void pauseAll() {
        for (TileInfo tile : allTiles.values()) {
            tile.pause();
        }
    }

    public ImmutableMap<String, TileInfo> getAllTiles() {
        return allTiles;
    }
}
