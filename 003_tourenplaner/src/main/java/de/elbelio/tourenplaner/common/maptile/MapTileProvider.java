/*
 * Resolves a map provider's URL template to tile URLs, downloads tiles over HTTP with OkHttp and
 * writes the provider's settings back out as XML. getImage looks up a shared tile cache, creates a
 * LoadedTile on a miss and hands it to load, which either runs the request synchronously when a
 * load enforcer is given or queues it and later notifies the observer. onResponseOrError moves
 * each tile through status 1 (loading), 2 (loaded), 0 (cancelled, reload on next request) or 3
 * (failed). HTTP clients are kept in a static map, one per provider and blocking flag, built from
 * a shared template with disk cache and timeouts.
 */
package de.elbelio.tourenplaner.common.maptile;

import com.google.common.collect.Maps;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.util.QDebug;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ein Kartenanbieter - Parameter [ - Bilderholcode ]
 */
public class MapTileProvider {
    private static final Logger LOG = LoggerFactory.getLogger(MapTileProvider.class);

    /**
     * Drops failed tiles from the shared tile list and cancels queued and running calls on every
     * cached client's dispatcher; cancelled tiles end in status 0 and are loaded again the next
     * time getImage asks for them.
     */
    public static void cancelAll() {
        MapTileProviderList memcache = MapTileProviderList.getInstance();
        LOG.debug("cancelling on zooom: {} {}", okClientStatus, memcache);
        memcache.removeFailed();
        for (OkHttpClient okClient : okClient.values()) {
            okClient.dispatcher().cancelAll();
        }
    }

    /**
     * Die ID des Kartenanbieters
     */
    public String id = null;

    /**
     * Der "Titel" des Kartenanbieters
     */
    public String name = null;

    /**
     * Die Copyright Notiz des Kartenanbieters
     */
    public String copyright = null;

    /**
     * Base-URL des Servers mit Platzhaltern - z.B. {X}{Y}{Z}
     */
    public String baseurl = null;
    public String referer = null;

    /**
     * Builds the RefererAdder on first use and reuses it afterwards, so a referer changed later is
     * not picked up; while baseurl is null nothing is cached and null is returned. The returned
     * handler is null when the referer is null or empty, which tells load to send no Referer
     * header.
     */
    private RefererAdder.ReferrerAddingURLStreamHandler matchedReferrer() {
        if (referrerAdder != null) {
            return referrerAdder.urlStreamHandler;
        }
        if(baseurl == null){
            return null;
        }
        referrerAdder = new RefererAdder(referer);

        return referrerAdder.urlStreamHandler;
    }

    // Holds a handler that sets the configured Referer header, or null if no referer is configured
    static class RefererAdder {
        final ReferrerAddingURLStreamHandler urlStreamHandler;

        private RefererAdder(String referer) {
            if (referer != null && !referer.isEmpty()) {
                urlStreamHandler = new ReferrerAddingURLStreamHandler(referer);
            } else {
                urlStreamHandler = null;
            }
        }

        /**
         * URL stream handler that opens connections through the default handler for the same URL
         * and adds the stored Referer to HTTP connections; load reads only its referer field.
         */
        static class ReferrerAddingURLStreamHandler extends URLStreamHandler {
            public final String referer;

            public ReferrerAddingURLStreamHandler(String referer) {
                this.referer = referer;
            }

            URLConnection applyToConnection(URLConnection connection) {
                if (connection instanceof HttpURLConnection) {
                    HttpURLConnection conn = (HttpURLConnection) connection;
                    conn.setRequestProperty("Referer", referer);
                }
                return connection;
            }

            /**
             * Re-parsing the external form yields a URL bound to the default handler, so opening
             * it does not loop back into this handler.
             */
            private URL defaultStreamSourceUrl(URL u) throws MalformedURLException {
                return new URL(u.toExternalForm());
            }

            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return applyToConnection(defaultStreamSourceUrl(url).openConnection());
            }

            @Override
            protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                return applyToConnection(defaultStreamSourceUrl(url).openConnection(proxy));
            }
        }
        ;
    }

    private RefererAdder referrerAdder;

    /**
     * minimaler Zoom
     */
    public int minzoom = 2;
    /**
     * maximaler Zoom
     */
    public int maxzoom = 18;
    /**
     * Mehr als ein Kartenserver?
     */
    public boolean multipleserver = false;
    /**
     * Servernummer min
     */
    public int multipleserver_min = 0;
    /**
     * Servernummer max
     */
    public int multipleserver_max = 1;

    /**
     * Anfängliche Erstreckung
     */
    public Extent initialextent = null;

    /**
     * Rendersettings
     */
    public GMDrawSettings drawSettings = null;

    /**
     * Maximale Anzahl gleichzeitiger Downloads von Kacheln
     */
    public Integer maxparallel;

    /**
     * User-Agent für Kachel-Anfragen, {VERSION} wird ersetzt
     */
    public String useragent;

    /**
     * Hash with at least 4 bits; only its int value is used, to spread tiles over the configured
     * server range.
     */
    private static final HashFunction hashFunction = Hashing.goodFastHash(4);

    /**
     * Placeholders recognised in baseurl: tile X, Y and zoom Z, numeric server S, letter server
     * AS, application language L and quadkey Q; other brace text is left as it is.
     */
    private static final Pattern placeholderUrlPattern = Pattern.compile("\\{(X|Y|Z|S|AS|L|Q)}");

    /**
     * Calculates a host number
     */
    private int multiHostRand(Integer existing, long lat, long lon, long zoom) {
        // Passing the number already computed for this URL keeps S and AS in one URL on the same
        // server and avoids hashing twice.
        if (existing != null) {
            return existing;
        }
        // Mixes tile coordinates and zoom into one long, hashes it and folds it into the inclusive
        // range [multipleserver_min, multipleserver_max]. With min 0 and max 1 the range size is
        // 2, so abs(hash) % 2 picks server 0 or 1 and the same tile always maps to the same
        // server.
        long num = lat + 31 * lon + 7 * zoom;
        int hashCode = hashFunction.hashLong(num).asInt();
        return (multipleserver_min + (Math.abs(hashCode) % (1 + multipleserver_max - multipleserver_min)));
    }

    /**
     * Berechnet den URL der Kachen
     */
    public String getURL(long lat, long lon, String quadkey, long zoom) {
        // Replaces each placeholder in turn while copying the text between matches; for the
        // template {Z}/{X}/{Y} with lat 3, lon 5, zoom 4 the result is 4/3/5.
        final Matcher matcher = placeholderUrlPattern.matcher(baseurl);

        StringBuffer sb = new StringBuffer();

        Integer randHostNum = null;

        while (matcher.find()) {
            String key = matcher.group(1).toUpperCase();

            String replacement = null;
            if ("X".equals(key)) {
                replacement = lat + "";
            } else if ("Y".equals(key)) {
                replacement = lon + "";
            } else if ("Z".equals(key)) {
                replacement = zoom + "";
            } else if ("S".equals(key)) {
                replacement = "" + (randHostNum = multiHostRand(randHostNum, lat, lon, zoom));
            } else if ("AS".equals(key)) {
                // Maps the server number onto a letter: server 0 gives a, server 1 gives b.
                char c = (char) ('a' + (randHostNum = multiHostRand(randHostNum, lat, lon, zoom)));
                replacement = "" + c;
            } else if ("L".equals(key)) {
                replacement = TourenplanerApp.getApplicationInstance().getSafeLanguage();
            } else if ("Q".equals(key)) {
                replacement = quadkey;
            } else {
                replacement = "{" + key + "}";
            }

            matcher.appendReplacement(sb, replacement);
        }
        matcher.appendTail(sb);

        return sb.toString();
    }

    /**
     * Lädt ein Image oder holt eine gepufferte Version
     *
     * @param lat   X
     * @param lon   Y
     * @param zoom  Z
     * @return Die Kachel oder null, wenn sie asynchron geladen wird (in dem
     * Fall wird der Observer später benachrichtigt) oder fehlgeschlagen ist
     */
    public LoadedTile getImage(long lat, long lon, String quadkey, long zoom, MapTileLoaderObserver observer, GMMapPanel.MapTileLoadEnforcer enforcer) {
        // Cache key made of provider id and tile coordinates; the quadkey is not part of it since
        // it follows from the coordinates.
        final String imgID = id + "_" + lat + "_" + lon + "_" + zoom;

        MapTileProviderList mapTileProviderList = MapTileProviderList.getInstance();
        LoadedTile tile = mapTileProviderList.getTile(imgID);

        if (tile == null) {
            // nothing yet, create tile
            tile = new LoadedTile(imgID);
            // The tile is registered before loading starts, so a second request for the same key
            // finds it in status 1 instead of starting another download.
            mapTileProviderList.putTile(imgID, tile);
            String filename = getURL(lat, lon, quadkey, zoom);

            // load image
            load(observer, filename, tile, matchedReferrer(), (int) zoom, enforcer);
            // With an enforcer the load has already finished by now, so the tile is returned in
            // status 2, 3 or 0; without one the method falls through to null and the observer is
            // called once the download ends.
            if (enforcer != null) {
                // sync execute, result should be available
                return tile;
            }
        } else {
            int status = tile.getStatus();
            // Status 2 is loaded, 1 is still loading, 0 is empty after a cancelled call and is
            // loaded again; status 3 (failed) falls through to null and is not retried here.
            if (status == 2) {
                // return loaded tile
                return tile;
            } else if (status == 1) {
                return tile;
            } else if (status == 0) {
                // if tile is empty reload it
                String filename = getURL(lat, lon, quadkey, zoom);
                load(observer, filename, tile, matchedReferrer(), (int) zoom, enforcer);
                return tile;
            }
        }

        return null;
    }

    /**
     * Rendersettings zurückgeben. Wenn nicht definiert, gleich default
     *
     * @return Rendersettings
     */
    public GMDrawSettings getDrawSettings() {
        // Provider-specific render settings win; otherwise the shared defaults from the provider
        // list are used.
        if (drawSettings != null) {
            return drawSettings;
        }
        return MapTileProviderList.getInstance().getDrawSettings();
    }

    /**
     * URL nach XML normalisieren -> amps werden escaped
     *
     * @param in Eingabe
     */
    public String normalizeForXML(String in) {
        // The ampersand is escaped first so the entities produced for angle brackets are not
        // escaped a second time: a<b&c becomes a&lt;b&amp;c.
        String rc = in.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return rc;
    }

    /**
     * Eine XML Zeile ausgeben
     *
     * @param out Ausgabestrom
     * @param pre Präfix
     * @param id  ID des Elements
     * @param txt Die Daten
     */
    public void dumpText(OutputStreamWriter out, String pre, String id, String txt) throws Exception {
        // Writes one element as prefix, opening tag, text, closing tag and line feed; txt is
        // written unchanged, so callers escape it beforehand where needed.
        if (pre != null) {
            out.write(pre);
        }
        out.write("<");
        out.write(id);
        out.write(">");
        out.write(txt);
        out.write("</");
        out.write(id);
        out.write(">");
        out.write(TourenplanerApp.LINEFEED);
    }

    /**
     * Konfiguration als XML ausgeben
     *
     * @param out             Ausgabe
     * @param pre             Präfix
     * @param defaultSettings optionale Default-Render-Settings
     */
    public void dump(OutputStreamWriter out, String pre, GMDrawSettings defaultSettings) throws Exception {
        if (pre == null) {
            pre = "";
        }
        // Child elements are indented four spaces deeper than the enclosing mapdefinition element,
        // and the server range one level deeper still.
        final String pre2 = pre + "    ";
        out.write(pre);
        out.write("<mapdefinition>");
        out.write(TourenplanerApp.LINEFEED);
        dumpText(out, pre2, "id", id);
        dumpText(out, pre2, "name", normalizeForXML(name));
        if (copyright != null) {
            dumpText(out, pre2, "copyright", normalizeForXML(copyright));
        }
        dumpText(out, pre2, "baseurl", normalizeForXML(baseurl));
        if(referer != null && !referer.trim().isEmpty()){
            dumpText(out, pre2, "referer", referer);
        }
        dumpText(out, pre2, "minzoom", Integer.toString(minzoom));
        dumpText(out, pre2, "maxzoom", Integer.toString(maxzoom));
        if (initialextent != null) {
            dumpText(out, pre2, "initialextent", initialextent.toString());
        }
        if (useragent != null) {
            dumpText(out, pre2, "useragent", useragent);
        }
        // maxparallel is only written when set to a positive number, matching the default of 4
        // parallel requests used when it is absent.
        if (maxparallel != null && maxparallel > 0) {
            dumpText(out, pre2, "maxparallel", "" + maxparallel);
        }
        if (multipleserver) {
            final String pre3 = pre2 + "    ";
            out.write(pre2);
            out.write("<multipleserver>");
            out.write(TourenplanerApp.LINEFEED);
            dumpText(out, pre3, "min", Integer.toString(multipleserver_min));
            dumpText(out, pre3, "max", Integer.toString(multipleserver_max));
            out.write(pre2);
            out.write("</multipleserver>");
            out.write(TourenplanerApp.LINEFEED);
        }
        if (drawSettings != null) {
            drawSettings.dump(out, pre2, defaultSettings);
        }
        out.write(pre);
        out.write("</mapdefinition>");
        out.write(TourenplanerApp.LINEFEED);
    }

    /**
     * One client per provider and blocking flag, all sharing the template's cache and pool
     * settings but each with its own dispatcher. The map is concurrent, and computeIfAbsent is
     * entered recursively for blocking clients only to read the existing non-blocking client.
     */
    public static final Map<Map.Entry<MapTileProvider, Boolean>, OkHttpClient> okClient = new ConcurrentHashMap<>();
    /**
     * Base client holding pool, timeouts, redirects and the optional disk cache; each per-provider
     * client is derived from it through newBuilder.
     */
    private static final OkHttpClient unspecificOkClientTemplate;

    private static Cache cache;

    static {
        // Disk cache size and cache lifetime both come from user settings; a value of 0 or less
        // turns the respective feature off.
        final UserSettings userSettings = UserSettings.getInstance();
        final int maxCacheDays = (int) userSettings.key_VIEW_TILECACHE_DISK_MAX_DAYS.getLong();
        // Keeps at most 4 idle connections for 1000 ms, and a whole call, including redirects, may
        // take at most 20000 ms.
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(4, 1000, TimeUnit.MILLISECONDS))
                .callTimeout(20000, TimeUnit.MILLISECONDS)
                .followSslRedirects(true)
                .followRedirects(true);
        final long mb = userSettings.key_VIEW_TILECACHE_DISK_MAX_MB.getLong();
        if (mb > 0) {
            // The size setting is in megabytes: 50 gives a cache of 50 * 1024 * 1024 = 52428800
            // bytes in the tilecache folder of the application directory.
            cache = new Cache(new File(TourenplanerApp.getApplicationInstance().getApplicationDir() + "/tilecache"), mb
                    * 1024 * 1024);

            builder.cache(cache);
        } else {
            cache = null;
        }
        if (maxCacheDays > 0) {
            // Replaces the server's Cache-Control on every network response so tiles stay cached
            // for the configured days regardless of server headers: 7 days gives max-age=604800
            // seconds.
            builder.addNetworkInterceptor(
                    chain -> chain.proceed(chain.request())
                            .newBuilder()
                            .header("Cache-Control",
                                    "max-age=" + (60 * 60 * 24 * maxCacheDays))
                            .build());
        }
        unspecificOkClientTemplate = builder.build();

        // Status text built from the cache's hit, network and request counters and the running and
        // queued call counts summed over all clients, used in the log messages of cancelAll and
        // onResponseOrError.
        okClientStatus = QDebug.lazy(() -> {
            int running = 0, queued = 0;
            for (OkHttpClient ok : okClient.values()) {
                Dispatcher dispatcher = ok.dispatcher();
                running += dispatcher.runningCallsCount();
                queued += dispatcher.queuedCallsCount();
            }
            return ((cache == null ? "" : "[Cache hit:" + cache.hitCount() + " net:" + cache.networkCount() + " req:"
                    + cache.requestCount() + "]")) + "[Queue running:" + running + " waiting:" + queued + "]";
        });
    }

    public static final Object okClientStatus;

    /**
     * Returns the client for a provider and mode, creating it on first use with its own
     * dispatcher, so the maxparallel limit and cancellation apply per provider and mode.
     */
    static OkHttpClient okClientForProvider(MapTileProvider provider, boolean blocking) {
       // Creating the non-blocking client beforehand means the nested call inside computeIfAbsent
       // below only finds an existing entry, because ConcurrentHashMap does not allow the mapping
       // function to insert into the same map.
       if (blocking) {
           // the blocking client derives its timeouts from the non-blocking one, create it outside computeIfAbsent
           okClientForProvider(provider, false);
       }
       return okClient.computeIfAbsent(Maps.immutableEntry(provider, blocking), entry -> {
            final Dispatcher dispatcher = new Dispatcher();
            // Up to maxparallel requests run at once, 4 when unset; further calls wait in the
            // dispatcher queue.
            dispatcher.setMaxRequests(provider.maxparallel == null ? 4 : provider.maxparallel);
            final OkHttpClient.Builder builder = unspecificOkClientTemplate.newBuilder().dispatcher(dispatcher);

             if(blocking) {
                 OkHttpClient nonblocking = okClientForProvider(provider, false);

                 // Synchronous loads get four times the non-blocking timeouts, for example a 20000
                 // ms call timeout becomes 80000 ms, and also retry after connection failures.
                 final int factor = 4;

                 builder
                     .retryOnConnectionFailure(true)
                     .callTimeout(factor * nonblocking.callTimeoutMillis(), TimeUnit.MILLISECONDS)
                     .connectTimeout(factor * nonblocking.connectTimeoutMillis(), TimeUnit.MILLISECONDS)
                     .readTimeout(factor * nonblocking.readTimeoutMillis(), TimeUnit.MILLISECONDS)
                     .build();
             }

            if (provider.useragent != null) {
                // The configured user agent with {VERSION} replaced by the application version
                // overwrites the User-Agent header on every request of this client.
                final String ua = provider.useragent.replace("{VERSION}", TourenplanerApp.VERSION);
                builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("User-Agent", ua).build()));
            }

            return builder.build();
        });
    }



    /***
     * Lädt die Map-Kachel, asynchron via Observer oder synchron mit Enforcer
     */
    private void load(MapTileLoaderObserver observer, String url, LoadedTile tile, RefererAdder.ReferrerAddingURLStreamHandler optionalUrlStreamHandler, int zoom, GMMapPanel.MapTileLoadEnforcer enforcer) {
        final Request.Builder builder = new Request.Builder()
                .get()
                .url(url);

        // A non-null handler always carries a non-empty referer, so the header is only added when
        // a referer is configured.
        if(optionalUrlStreamHandler != null){
            builder.addHeader("Referer",optionalUrlStreamHandler.referer);
        }

        long start = System.currentTimeMillis();

        // An enforcer selects the blocking client with longer timeouts; queued loads use the
        // non-blocking client.
        final OkHttpClient client = okClientForProvider(this, enforcer != null);
        final Call call = client.newCall(builder.build());


        // Marking the tile as loading before the call runs makes getImage return it instead of
        // starting a duplicate download.
        tile.setStatus(1);

        if(enforcer != null){
            // try-with-resources closes the response after processing; an IOException from execute
            // goes down the same error path as a failed queued call.
            try (Response resp = call.execute()) {
                onResponseOrError(call, url, tile, resp, null, null, start, enforcer);
            } catch (IOException e) {
                onResponseOrError(call, url, tile, null, e, null, start, enforcer);
            }
        }else{
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call c, IOException e) {
                    onResponseOrError(c, url, tile, null, e, observer, start, enforcer);
                }

                @Override
                public void onResponse(Call c, Response response) {
                    try {
                        onResponseOrError(c, url, tile, response, null, observer, start, enforcer);
                    } finally {
                        // Body and response are closed whatever onResponseOrError did, so the
                        // connection returns to the pool even when decoding threw.
                        ResponseBody body = response.body();
                        if (body != null) {
                            body.close();
                        }
                        response.close();
                    }
                }
            });
        }
    }

    private void onResponseOrError(Call c, String url, LoadedTile tile, Response resp, IOException e, MapTileLoaderObserver observer, long start, GMMapPanel.MapTileLoadEnforcer enforcer) {
        long millis = System.currentTimeMillis() - start;
        // Only a successful HTTP status without exception decodes the body; every other outcome
        // takes the error branch below.
        if (e == null && resp != null && resp.isSuccessful()) {
            //OK
            try(ResponseBody body = resp.body()){
                if (body == null) {
                    // A missing body is turned into an IOException and handled by the same method
                    // again, which ends the tile in status 0 or 3.
                    onResponseOrError(c, url, tile, null, new IOException("null body"), observer, start, enforcer);
                } else {
                    // The whole body is read into memory and decoded by ImageIcon; the tile only
                    // counts as loaded after the icon is set.
                    byte[] bytes = body.bytes();
                    ImageIcon icon = new ImageIcon(bytes);
                    tile.setIcon(icon);
                    tile.setStatus(2);
                    LOG.trace("Tile {} loaded after {} ms", url, millis);
                }
            } catch (IOException ioException) {
                onResponseOrError(c, url, tile, null, ioException, observer, start, enforcer);
            }
        } else {
            // Cancelled calls, as from cancelAll, set status 0 so the tile is loaded again later;
            // a log entry is only written when the call ran longer than the client's call timeout.
            if (c.isCanceled()) {
                if(millis > okClientForProvider(this, enforcer != null).callTimeoutMillis()) {
                    LOG.error("Tile {} timed out, {}ms cancelled:{} status: {} {}", url, millis, c.isCanceled(), e == null ? "double null" : e.getMessage(),
                            okClientStatus);
                }
                tile.setStatus(0);
            } else {
                LOG.error("Tile {} could not be loaded {}, {}ms cancelled:{} status: {} {}", url, resp == null ? "[no-resp]" : resp.code(),
                        millis, c.isCanceled(),e == null ? "double null" : e.getClass().getSimpleName() + ":" + e.getMessage(),
                        okClientStatus);
                // Any other failure marks the tile as failed, which getImage does not retry, and
                // tells the enforcer so a synchronous caller can react.
                tile.setStatus(3);

                if(enforcer != null){
                    enforcer.onFailedToLoad();
                }
            }
        }

        // The observer is only set for queued loads and is notified after every outcome, success
        // or failure, so the UI can repaint; synchronous loads pass null and return the tile
        // directly instead.
        if (observer != null) {
            LOG.debug("-> onTileAvailable from MapTileProvider");
            observer.onTileAvailable(null);
        }
    }
}
