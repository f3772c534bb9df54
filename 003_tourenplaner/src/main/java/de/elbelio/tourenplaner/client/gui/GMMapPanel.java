/*
 * Renders a tour-planning map in a Swing panel. The background is either 256-pixel tiles from an
 * online tile provider or an offline mapsforge renderer. On top of it the panel draws loaded
 * region maps, imported GPS tracks, tour days, selected paths and registered layers. The visible
 * area lives in ul/lr (x = longitude, y = latitude), extent and currentZoom. Zoom, pan and resize
 * calls either recompute these directly or leave a pending forcePos/forceExtent and request a
 * repaint; printMap resolves the pending target before drawing. Background and tour data go into
 * two WindowBuffers, which printMap then composites onto the target Graphics. The static getImage
 * builds a hidden panel for print output and, for mapsforge, waits until rendering has finished.
 */
package de.elbelio.tourenplaner.client.gui;

import com.google.common.collect.ImmutableList;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UiState;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.layer.MapPanelLayer;
import de.elbelio.tourenplaner.client.gui.layer.PrintSectionsLayer;
import de.elbelio.tourenplaner.common.MercatorProjection;
import de.elbelio.tourenplaner.common.QuadTreeTileSystem;
import de.elbelio.tourenplaner.common.map.Border;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.maptile.LoadedTile;
import de.elbelio.tourenplaner.common.maptile.MapTileLoaderObserver;
import de.elbelio.tourenplaner.common.maptile.MapTileLoaderObserverForUi;
import de.elbelio.tourenplaner.common.maptile.MapTileLoaderObserverFullRepaint;
import de.elbelio.tourenplaner.common.maptile.MapTileProvider;
import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;
import de.elbelio.tourenplaner.common.maptile.mapsforge.MapsforgeBackground;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.ImageUtils;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.common.util.QDebug;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import de.elbelio.tourenplaner.dataimport.ImportedPath;
import de.elbelio.tourenplaner.tools.GMTileGenerator;
import de.elbelio.tourenplaner.tools.ZoomLevelStyle;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.color.ColorSpace;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.RescaleOp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.model.Model;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract because every concrete panel must supply its tile-loader observer through
 * defineMapTileLoaderObserver. The constructor calls that method, so an override runs after the
 * field initialisers of this class (the buffers already exist) but before the subclass constructor
 * body.
 */
public abstract class GMMapPanel extends JPanel implements IMapPanelInterface {

    private static final long serialVersionUID = -1L;
    private static final Logger LOG = LoggerFactory.getLogger(GMMapPanel.class);

    /**
     * Tile zoom level of the view, starting at 14. ensureCurrentZoomIsInBounds clamps it to the
     * online provider's min/max on every paint, and updateBackgroundModel passes it to mapsforge
     * as currentZoom - 1.
     */
    private int currentZoom = 14;
    /**
     * Formats ruler distances and the scale factor with digit grouping and at most one decimal, so
     * 0.5 prints as 0.5 and 10 as 10. The separators follow the default locale.
     */
    final DecimalFormat fmtRuler = new DecimalFormat("###,##0.#");

    //Layers zum Zeichnen von zusaetzlichen Routen und dergleichen
    private final ArrayList<MapPanelLayer> listLayer = new ArrayList<>();
    /**
     * Key lookup for getLayer, while listLayer keeps the drawing order. Adding a second layer
     * under an existing key draws both layers, but only the later one can be looked up.
     */
    private final HashMap<String, MapPanelLayer> hsLayer = new HashMap<>();

    /**
     * Pending centre for the next printMap, kept at the current zoom. It has priority over
     * forceExtent and is cleared once applied.
     */
    protected Position3D forcePos = null;
    /**
     * When not -1 it overwrites currentZoom on every online-tile paint; printMap never resets it.
     */
    protected int forceZoom = -1;
    /**
     * Pending extent to fit. It stays set until calculateBoundsFromExtent succeeds, so a failed
     * fit is retried on the next paint.
     */
    protected Extent forceExtent = null;
    /**
     * True until the first paint has placed the view, either from a forced target or from the
     * stored, provider or default extent.
     */
    protected boolean firstDrawToFallbackExtent = true;

    /**
     * Set by zoomIn/zoomOut and cleared at the end of paintComponent, so each further zoom step is
     * ignored until the previous one has been painted.
     */
    protected boolean isZooming = false;
    /**
     * Corners of the visible area, mutated in place by the bound calculations. ul is the
     * upper-left (north-west) corner and is the origin for every screen/geo conversion.
     */
    protected final Position3D ul = new Position3D(0, 0), lr = new Position3D(10, 10);
    protected Extent extent = new Extent();

    /**
     * The following four values describe the XOR rubber-band rectangle last drawn by rectZoom. A
     * value of -1 means none is drawn.
     */
    private int yZoom = -1;
    private int xZoom = -1;
    private int zoomWidth = -1;
    private int zoomHeight = -1;

    /**
     * Screen position where the rectangle drag began, set through setStartPos and reset to -1 by
     * resetRectZoom.
     */
    private int xstartpos = -1;
    private int ystartpos = -1;

    private final ContextMenuHandler cmh;

    /**
     * null if online map tiles are used
     */
    private MapsforgeBackground mapsforge;

    /**
     * Monitor that the full-repaint observer in getImage notifies after the last tile. It is null
     * while online tiles are used.
     */
    protected Object getWaitOn() {
        return mapsforge == null ? null : mapsforge.waitOn;
    }

    /**
     * Called from the GMMapPanel constructor before the subclass constructor body runs. An
     * override must therefore rely only on fields of this class, not on its own.
     */
    protected abstract MapTileLoaderObserver defineMapTileLoaderObserver();

    /**
     * wenn true: nur die aktuelle Etappe zeichnen
     */
    public boolean bForceOnlyCurrentStage = false;

    public final Font rulerfont = new Font("SansSerif", Font.BOLD, 12);

    /**
     * Read-only table of 21 values. The first nine are 250, and the rest fall from 160 to 0.03.
     */
    public static final ImmutableList<Double> scaleForLimit = ImmutableList.of(
        250.0, 250., 250., 250., 250., 250., 250.,
        250., 250.,
        160., 80.,
        40., 20., 10., 3., 1., 0.5, 0.25, 0.125, 0.0625, 0.03
    );

    public final TourenplanerApp tpa;
    // true only for the tour printer (map images for PDF/printout, not the on-screen map)
    private final boolean ignoreVisibilitySettings;

    final GMMapPanelListener listener;

    /**
     * Panel for on-screen use. switchBySettings is true, so the user's view-suppression settings
     * apply, and tile arrivals are reported to an observer that works on both window buffers.
     */
    public static class ForUi extends GMMapPanel {
        public ForUi(TourenplanerApp tpa) {
            super(tpa, true);
        }

        @Override
        protected MapTileLoaderObserver defineMapTileLoaderObserver() {
            return new MapTileLoaderObserverForUi(this, backgroundBuf, qdtpBuf);
        }
    }

    @Override
    public String toString() {
        return QDebug.id(this);
    }

    /**
     * switchBySettings false makes the panel ignore the suppress-map, suppress-passes and
     * suppress-stage settings, which is how getImage builds print panels. The observer is created
     * first. The print-section layer is registered here, so it is always the first layer drawn.
     */
    public GMMapPanel(TourenplanerApp tpa, boolean switchBySettings) {
        this.tpa = tpa;
        this.ignoreVisibilitySettings = !switchBySettings;
        tileEventHandler = defineMapTileLoaderObserver();
        this.listener = new GMMapPanelListener(this);
        this.addMouseListener(this.listener);
        this.addKeyListener(this.listener);
        this.addMouseMotionListener(this.listener);
        this.addMouseWheelListener(this.listener);
        this.addLayer("PRINTSECTION", new PrintSectionsLayer(this));
        cmh = new ContextMenuHandler(this, tpa.uiState);
    }

    /**
     * Appends the layer to the drawing order and registers it under the key. Layers are drawn only
     * while isActive returns true.
     */
    public void addLayer(String key, MapPanelLayer layer) {
        listLayer.add(layer);
        hsLayer.put(key, layer);
    }

    public MapPanelLayer getLayer(String key) {
        return hsLayer.get(key);
    }

    @Override
    public Extent getExtent() {
        return extent;
    }

    WindowBuffer.MFWindowBuffer backgroundBuf = new WindowBuffer.MFWindowBuffer();
    /**
     * buffer for the tour data drawn on top of the map
     */
    WindowBuffer qdtpBuf = new WindowBuffer(true);

    /**
     * Paints the live view: no explicit tour or day (so the app's current tour is drawn), no
     * enforcer, and the transparency from user settings. Clearing isZooming afterwards unlocks the
     * next zoom step.
     */
    @Override
    public void paintComponent(Graphics g) {
        g.getClipBounds();
        Graphics2D g2 = (Graphics2D) g;
        g2.clearRect(0, 0, getWidth(), getHeight());
        double actTransparency = UserSettings.getInstance().key_VIEW_MAPTRANSPARENCY.getDouble();
        printMap(g2, getWidth(), getHeight(), null, null, false, actTransparency, false, false, null);
        isZooming = false;
    }

    /**
     * used for greyscale printing of online tiles
     */
    private final static ColorConvertOp grayScaleConversionOp = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);

    /**
     * Observer created by defineMapTileLoaderObserver; it is passed to every tile request and to a
     * new mapsforge background.
     */
    private final MapTileLoaderObserver tileEventHandler;

    /**
     * Draws the map background (mapsforge or online tiles) and the tour data.
     *
     * @see #paintComponent(Graphics)
     */
    public void printMap(Graphics2D parentG2d, int width, int height, Tour tourToPrint, Day dayToPrint,
        boolean bGreyscale, double mapTransparency, boolean useCurrentDayColour, boolean drawMarker,
        MapTileLoadEnforcer enforcer)

    {

        // With neither an online provider nor a mapsforge background there is nothing to draw, so
        // even the tour data is skipped.
        MapTileProvider provider = tpa.currentMapTileProvider;
        if (provider == null && mapsforge == null) {
            return;
        }
        // The panel's observer, passed to every tile request so that tiles arriving later trigger
        // the observer's repaint handling.
        MapTileLoaderObserver repaintAggregator = tileEventHandler;

        // Pending targets resolve in a fixed order: forcePos first, then forceExtent, then, only
        // on first draw, a fallback extent.
        if (forcePos != null) {
            calculateBoundsFromPosition(
                    forcePos,
                    width,
                    height
            );
            // Consumed here so the centre is applied once; later pans and zooms work from the
            // updated ul/lr.
            forcePos = null;
            firstDrawToFallbackExtent = false;
        } else if (forceExtent != null) {
            if (calculateBoundsFromExtent(
                    forceExtent,
                    width,
                    height
            )) {
                forceExtent = null;
                firstDrawToFallbackExtent = false;
            }
        } else if (firstDrawToFallbackExtent) {
            // Fallback chain: the stored extent, then the online provider's initial extent (only
            // when no mapsforge background exists), then Extent.defaultExtent. The flag stays true
            // while fitting fails, so fitting is tried again on the next paint.
            Extent firstDrawExtent = Extent.parseStored();
            if (firstDrawExtent == null && mapsforge == null) {
                firstDrawExtent = provider.initialextent;
            }
            if (firstDrawExtent == null) {
                firstDrawExtent = Extent.defaultExtent;
            }
            firstDrawToFallbackExtent = !calculateBoundsFromExtent(firstDrawExtent, width, height);
        }
        String copyright;
        GMDrawSettings gmdrawsettings;
        Graphics2D g2dVectors;
        // Mapsforge branch. The model is moved to the current centre and zoom first, then the
        // background buffer is painted. When getPaintTo returns null for the background, the
        // mapsforge paint is skipped.
        if (mapsforge != null) {
            mapsforge.checkConfig();
            copyright = "openstreetmaps";
            gmdrawsettings = MapTileProviderList.getInstance().getDrawSettings();
            updateBackgroundModel();
            Graphics2D g2dMapsforge = backgroundBuf.getPaintTo(this, width, height, parentG2d);
            g2dVectors = qdtpBuf.getPaintTo(this, width, height, parentG2d);
            if (g2dMapsforge != null) {
                mapsforge.paint();
            } else {
                LOG.debug("mapsforge paint skipped {}", this);
            }
            this.firstDrawToFallbackExtent = false;
        } else {
            copyright = provider.copyright;
            gmdrawsettings = provider.getDrawSettings();
            if (forceZoom != -1) {
                currentZoom = forceZoom;
            }
            this.firstDrawToFallbackExtent = false;
            // Clamping must happen before the corner pixel is computed; otherwise tiles would be
            // requested at a zoom the provider does not serve.
            ensureCurrentZoomIsInBounds(width, height);
            // pixel[0] is the horizontal and pixel[1] the vertical world-pixel coordinate of ul,
            // as in userToScreen. Dividing by 256 gives the tile index, and the remainder is how
            // far ul lies inside that tile. Example: pixel[0] = 1000 gives index 3 and remainder
            // 232, so pixel_x = 768 and the first tile column starts at offsetX = -232, partly
            // left of the panel.
            long[] pixel = MercatorProjection.getInstance().fromLatLngToPixel(ul.getY(), ul.getX(), currentZoom);
            long latTileCount = pixel[0] / 256;
            long latTileOffset = pixel[0] - (latTileCount * 256);
            long lonTileCount = pixel[1] / 256;
            long lonTileOffset = pixel[1] - (lonTileCount * 256);

            long pixel_x = pixel[0] - latTileOffset;
            long pixel_y = pixel[1] - lonTileOffset;
            int offsetX = (int) -latTileOffset;
            int offsetY = (int) -lonTileOffset;
            Graphics2D g2dTiles;
            // With an enforcer (printing) tiles and tour data go straight to the caller's
            // Graphics; otherwise they go into the two window buffers.
            if (enforcer != null) {
                g2dTiles = parentG2d;
                g2dVectors = parentG2d;
            } else {
                g2dTiles = parentG2d;
                g2dTiles = backgroundBuf.getPaintTo(this, width, height, parentG2d);

                //tour data is drawn into its own buffer on top of the map
                g2dVectors = qdtpBuf.getPaintTo(this, width, height, parentG2d);
            }
            Graphics2D g2ForMap = g2dTiles;

            if (g2ForMap != null) {
                // The suppress-map setting is honoured only for on-screen panels. It replaces the
                // tiles with a white fill, while the tour data is still drawn.
                if (!this.ignoreVisibilitySettings && UserSettings.getInstance().key_VIEW_SUPPRESSMAP.getBoolean()) {
                    g2ForMap.setColor(Color.white);
                    Rectangle rect = new Rectangle(0, 0, this.getWidth(), this.getHeight());
                    g2ForMap.fill(rect);
                } else {
                    paintOnlineTiles(width, height, bGreyscale, mapTransparency, enforcer,
                        provider,
                        repaintAggregator, latTileCount, lonTileCount, pixel_x, pixel_y,
                        offsetX, offsetY, g2ForMap);
                }
            }
        }
        // Tour data is drawn whenever a target Graphics exists, including when the map itself is
        // suppressed.
        if (g2dVectors != null) {
            paintQdtp(width, height, tourToPrint, dayToPrint, useCurrentDayColour, drawMarker, enforcer,
                gmdrawsettings,
                copyright,
                g2dVectors);
        }
        //lightens the background towards white according to the map transparency
        RescaleOp rop = null;
        // Lightens the background towards white: each colour channel c becomes c*t + (1-t)*256.
        // Example with t = 0.5: black 0 becomes 128, and white 255 becomes 255.5, which clips to
        // 255. At 0.99 and above no operation is built and the buffer is copied unchanged.
        if (mapTransparency < 0.99) {
            float self = (float) mapTransparency;
            float rest = 1 - self;
            float offset = rest * 256;
            float[] scales = new float[]{self, self, self};
            float[] offsets = new float[]{offset, offset, offset};
            rop = new RescaleOp(scales, offsets, null);
        }
        // Background first, then the tour buffer with SrcOver composite, so routes stay on top and
        // are not lightened.
        backgroundBuf.paintTo(parentG2d, rop);
        parentG2d.setComposite(AlphaComposite.SrcOver);
        qdtpBuf.paintTo(parentG2d, null);
        qdtpBuf.paintTo(parentG2d, null);
    }

    /**
     * Per-panel draw settings, reinitialised at the start of every paintQdtp and shared by the
     * landmark and day drawing of that pass.
     */
    private final DrawSettings drawsettings = new DrawSettings();
    /**
     * Copy of the app's provider, taken in updateTileProvider. printMap and the zoom methods read
     * tpa.currentMapTileProvider directly.
     */
    MapTileProvider currentMapTileProvider;

    private void paintQdtp(int width, int height, Tour tourToPrint, Day dayToPrint,
                           boolean useCurrentDayColour,
                           boolean drawMarker, MapTileLoadEnforcer enforcer,
                           GMDrawSettings gmdrawsettings,
                           String copyright,
                           Graphics2D g2) {
        drawCopyright(g2, copyright, width, height);
        drawRuler(g2, width, height);

        Extent tileExtent = new Extent();
        tileExtent.include(ul);
        tileExtent.include(lr);

        // Pixels per degree of longitude for a 256-pixel span. Example: a view 0.5° wide gives
        // 512. printLoadedMaps compares this value against 600 to decide whether to draw
        // crossroads.
        this.drawsettings.scale = 256 / (tileExtent.getUr().getX() - tileExtent.getLl().getX());
        // Label bookkeeping starts each pass with an empty area and a count of zero.
        this.drawsettings.textLabels = new Area(new Rectangle(0, 0, 0, 0));

        this.drawsettings.textLabelCount = 0;
        this.drawsettings.setConnectionStateMode(17);
        this.drawsettings.setShowNotAcceptedRoads(tpa.uiState.drawsettings.isShowNotAcceptedRoads());
        this.drawsettings.setShowOnlyCurrentStage(tpa.uiState.drawsettings.isShowOnlyCurrentStage() || bForceOnlyCurrentStage);

        MercatorProjection projection = MercatorProjection.getInstance();
        // World pixel of ul. Every draw call subtracts it to turn world pixels into panel
        // coordinates.
        long[] offset = projection.fromLatLngToPixel(ul.getY(), ul.getX(), currentZoom);
        long offsetx = offset[0];
        long offsety = offset[1];

        // Region maps are drawn only for the live view, not when a tour or day is passed in for
        // printing.
        if (dayToPrint == null && tourToPrint == null) {
            ZoomLevelStyle style = new ZoomLevelStyle();
            // On screen, the suppress setting reduces the region maps to the landmarks drawn by
            // printLoadedPasses.
            if (!this.ignoreVisibilitySettings && UserSettings.getInstance().key_VIEW_SUPPRESSTPMAP.getBoolean()) {
                printLoadedPasses(g2, style, this.drawsettings, gmdrawsettings);
            } else {
                printLoadedMaps(g2, style, this.drawsettings, gmdrawsettings);
            }
        }

        List<Landmark> taggedLandmarks = tpa.uiState.taggedLandmarks;
        // Each tagged landmark in view is drawn with size 10 and an orange pin. Its previous size
        // is restored afterwards, because the Landmark object belongs to the UI state.
        for (Landmark item : taggedLandmarks) {
            if (isInExtent(item.getPosition())) {
                int oldsize = item.getSize();
                item.setSize(10);
                item.drawGM(g2, this.drawsettings, projection, currentZoom, null, null, null, offsetx, offsety, false,
                    ImageProvider.getBufferedImage("pin_orange.gif"), null);
                item.setSize(oldsize);
            }
        }

        // imported data
        ImportedData importdata = tpa.importeddata;
        if (importdata != null && importdata.isVisible()) {
            List<ImportedPath> listGPS = importdata.getImportedPaths();
            ImportedPath selected = importdata.getSelectedPath();
            int iShowUpTo = importdata.getVisibleUpTo();
            // -1 means show all imported paths. Any other value limits drawing to the first
            // iShowUpTo entries.
            if (iShowUpTo == -1) {
                iShowUpTo = listGPS.size();
            }
            for (int i = 0; i < iShowUpTo; i++) {
                Path path = listGPS.get(i).getPath();
                // Non-selected tracks alternate between two colours by list index parity. The
                // selected track is skipped here and drawn afterwards, so it lies on top.
                if (selected == null || selected.getPath() != path) {
                    if (i % 2 == 0) {
                        g2.setColor(gmdrawsettings.gps_nonselectedpath_color);
                    } else {
                        g2.setColor(gmdrawsettings.gps_nonselectedpath_color2);
                    }
                    GMTileGenerator.drawPath(g2, path, tileExtent,
                        currentZoom,
                        projection, offsetx, offsety, gmdrawsettings.getStroke("STROKE_NONSELECTEDGPS"));
                }
            }
            // The selected track is drawn even beyond iShowUpTo, unless the import data suppresses
            // it.
            if (selected != null && !importdata.isSuppressPath()) {
                g2.setColor(gmdrawsettings.gps_selectedpath_color);
                GMTileGenerator.drawPath(g2, selected.getPath(), tileExtent,
                    currentZoom,
                    projection, offsetx, offsety, gmdrawsettings.getStroke("STROKE_SELECTEDGPS"));
            }

        }
        // The GPS edit marker is drawn with the UI's shared draw settings rather than this panel's
        // copy.
        Landmark gpsEditLandmark = tpa.uiState.gpsEditLandmark;
        if (gpsEditLandmark != null) {
            gpsEditLandmark.drawGM(g2, tpa.uiState.drawsettings, projection, currentZoom, null, null, null, offsetx, offsety, false,
                ImageProvider.getBufferedImage("bullet_ball_grey.gif"), null);
        }

        // When stages are suppressed (screen panels only), only the explicitly passed tour or day
        // is drawn. For a tour, each day is made current in turn so it draws as the current day,
        // and the previously current day is restored at the end.
        if (!this.ignoreVisibilitySettings && UserSettings.getInstance().key_VIEW_SUPPRESSSTAGE.getBoolean()) {
            if (tourToPrint != null) {
                Day oldcurrent = tourToPrint.getCurrentday();
                for (int i = 0; i < tourToPrint.getSize(); i++) {
                    Day day = tourToPrint.getDay(i);
                    tourToPrint.setCurrentday(day);
                    day.drawGM(false, enforcer != null, useCurrentDayColour, drawMarker, currentZoom, tileExtent,
                        this.drawsettings,
                        gmdrawsettings,
                        offsetx, offsety, projection, g2);
                }
                tourToPrint.setCurrentday(oldcurrent);
            } else if (dayToPrint != null) {
                dayToPrint.drawGM(true, enforcer != null, useCurrentDayColour, drawMarker, currentZoom, tileExtent, this.drawsettings,
                    gmdrawsettings,
                    offsetx, offsety, projection, g2);
            }
        } else {
            // In this branch a passed day is drawn with current-day colour and markers forced on.
            // Otherwise the app's current tour is drawn, and tourToPrint is not consulted.
            Tour tour = tpa.getCurrentTour();
            if (dayToPrint != null) {
                dayToPrint.drawGM(true, enforcer != null, true, true, currentZoom, tileExtent, this.drawsettings,
                    gmdrawsettings,
                    offsetx, offsety, projection, g2);
            } else {
                tour.drawGM(tour.getCurrentday(), g2, tpa.uiState.drawsettings,
                    tileExtent,
                    currentZoom, projection, offsetx, offsety, gmdrawsettings, enforcer != null);
            }
        }

        // Selected paths all share one colour and stroke, drawn over the tour.
        List<Path> selectedPaths = tpa.uiState.getSelectedPaths();
        if (selectedPaths.size() > 0) {
            g2.setColor(gmdrawsettings.map_selectedpath_color);
            Stroke selectedPathStroke = gmdrawsettings.getStroke("STROKE_SELECTEDPATH");

            for (Path path : selectedPaths) {
                GMTileGenerator.drawPath(g2, path, tileExtent, currentZoom, projection, offsetx, offsety, selectedPathStroke);
            }
        }

        // Layer
        for (MapPanelLayer layer : listLayer) {
            if (layer.isActive()) {
                layer.printGMMap(g2, width, height);
            }
        }
    }

    /**
     * draws the tiles of the online map provider, optionally with hillshading
     */
    private void paintOnlineTiles(int width, int height, boolean bGreyscale, double mapTransparency,
                                  MapTileLoadEnforcer enforcer, MapTileProvider provider,
                                  MapTileLoaderObserver repaintAggregator, long latTileCount, long lonTileCount,
                                  long pixel_x, long pixel_y, int offsetX, int offsetY, Graphics2D g2ForMap) {
        // With map shading enabled, each tile cell also gets a hillshade tile drawn over the base
        // tile at the same place.
        boolean isMapShading = UserSettings.getInstance().key_VIEW_MAPSHADING.getBoolean();
        MapTileProvider hillshadeprovider = isMapShading ? MapTileProviderList.getInstance().hillshadeProvider : null;

        int idx_x = 0;
        BufferedImage tempImage = null;
        Graphics2D tempGraphics = null;

        // Same lightening formula as in printMap, but with four components, so alpha is rescaled
        // too. With t = 0.5 an opaque pixel stays at 255 and a fully transparent one becomes 128.
        RescaleOp rop = null;
        if (mapTransparency < 0.99) {
            float self = (float) mapTransparency;
            float rest = 1 - self;
            float offset = rest * 256;
            float[] scales = new float[]{self, self, self, self};
            float[] offsets = new float[]{offset, offset, offset, offset};
            rop = new RescaleOp(scales, offsets, null);
        }
        // Fills the panel column by column and row by row in 256-pixel steps until the offset
        // reaches the panel size. Example: width 800 starting at offsetX -232 draws columns at
        // -232, 24, 280, 536 and 792, which is five tiles.
        long lat = latTileCount;
        while (offsetX < width) {
            int offsetY2 = offsetY;
            int idx_y = 0;
            long lon = lonTileCount;
            while (offsetY2 < height) {
                // The quadkey is derived from the world pixel of the tile's top-left corner. The
                // provider is also given the tile indices, so it can address the tile either way.
                String quadkey = QuadTreeTileSystem.PixelXYToQuadKey(pixel_x + idx_x * 256, pixel_y + idx_y * 256, currentZoom);
                LoadedTile tile = provider.getImage(lat, lon, quadkey, currentZoom, repaintAggregator, enforcer);
                // Only tiles whose status equals 2 are drawn. Other tiles are left blank in this
                // pass; the observer handles the later repaint.
                if (tile != null
                    && tile.getStatus() == 2) {
                    Icon icon = tile.getIcon();
                    // A tile with status 2 but no icon is reported to the enforcer, so a print job
                    // can react to tiles that failed to load.
                    if (icon == null) {
                        if (enforcer != null) {
                            enforcer.onFailedToLoad();
                        }
                    } else {
                        Image image = tile.getIcon().getImage();
                        if (image != null) {
                            if (bGreyscale == true) {
                                image = ImageUtils.greyScale(image, grayScaleConversionOp);
                            }
                            // AWT reports -1 while an image's width is not yet known; such images
                            // are skipped.
                            if (image.getWidth(null) != -1) {
                                if (rop != null) {
                                    // drawImage with a BufferedImageOp requires a BufferedImage,
                                    // so the tile is first copied into an ARGB scratch image. The
                                    // scratch image is reallocated only when the tile size
                                    // changes. Otherwise it is cleared to full transparency, so
                                    // transparent parts of a tile cannot show the previous tile.
                                    if (tempImage == null
                                        || tempImage.getWidth() != image.getWidth(null)
                                        || tempImage.getHeight() != image.getHeight(null)) {
                                        tempImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                                        if (tempGraphics != null) {
                                            tempGraphics.dispose();
                                        }
                                        tempGraphics = tempImage.createGraphics();
                                    } else {
                                        tempGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR));
                                        tempGraphics.setColor(Color.BLACK);
                                        tempGraphics.fillRect(0, 0, image.getWidth(null), image.getHeight(null));
                                        tempGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
                                    }
                                    tempGraphics.drawImage(image, 0, 0, image
                                        .getWidth(null), image
                                        .getHeight(null), null);
                                    g2ForMap.drawImage(tempImage, rop, offsetX, offsetY2);
                                } else {
                                    g2ForMap.drawImage(image, offsetX, offsetY2, null);
                                }
                            }
                        }
                    }
                }
                // The hillshade tile uses the same indices and quadkey as the base tile, and goes
                // through the same greyscale and lightening steps.
                LoadedTile shadeTile = hillshadeprovider == null ? null : hillshadeprovider.getImage(lat, lon, quadkey, currentZoom, repaintAggregator, enforcer);
                if (shadeTile != null
                    && shadeTile.getStatus() == 2) {
                    Icon icon = shadeTile.getIcon();
                    if (icon != null) {
                        Image image = shadeTile.getIcon().getImage();
                        if (image != null) {
                            if (bGreyscale == true) {
                                image = ImageUtils.greyScale(image, grayScaleConversionOp);
                            }
                            if (image.getWidth(null) != -1) {
                                if (rop != null) {
                                    if (tempImage == null
                                        || tempImage.getWidth() != image.getWidth(null)
                                        || tempImage.getHeight() != image.getHeight(null)) {
                                        tempImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                                        tempGraphics = tempImage.createGraphics();
                                    } else {
                                        tempGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR));
                                        tempGraphics.setColor(Color.BLACK);
                                        tempGraphics.fillRect(0, 0, image.getWidth(null), image.getHeight(null));
                                        tempGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
                                    }
                                    tempGraphics.drawImage(image, 0, 0, image
                                        .getWidth(null), image
                                        .getHeight(null), null);
                                    g2ForMap.drawImage(tempImage, rop, offsetX, offsetY2);
                                } else {
                                    g2ForMap.drawImage(image, offsetX, offsetY2, null);
                                }
                            }
                        }
                    }
                }
                // The row index and tile index advance together with the pixel offset; the same
                // happens for columns after the inner loop.
                lon++;
                offsetY2 += 256;
                idx_y++;
            }
            lat++;
            offsetX += 256;
            idx_x++;
        }
    }

    /**
     * draws the paths, landmarks and borders of the loaded region maps
     */
    private boolean printLoadedMaps(Graphics2D g2, ZoomLevelStyle style, DrawSettings settings, GMDrawSettings gmdrawsettings) {
        boolean rc = false;
        boolean bSat = true;
        MercatorProjection projection = MercatorProjection.getInstance();
        long[] offset = projection.fromLatLngToPixel(ul.getY(), ul.getX(), currentZoom);
        UserSettings userSettings = UserSettings.getInstance();
        long offsetx = offset[0];
        long offsety = offset[1];
        Stroke oldstroke = g2.getStroke();
        Color oldcolor = g2.getColor();

        Extent tileExtent = new Extent();
        tileExtent.include(ul);
        tileExtent.include(lr);

        final List<RegionMap> maplist = TourenplanerEngine.getLoadedMaps().getList();
        List<Border> borderlist = TourenplanerEngine.getInstance().getBorderlist();
        List<Border> regionborderlist = TourenplanerEngine.getInstance().getRegionborderlist();
        DrawSettings mappanel_drawsettings = this.tpa.uiState.drawsettings;
        int markPathMode = mappanel_drawsettings.getMarkPathMode();
        long[] tempPair1 = new long[2], tempPair2 = new long[2];
        Path2D.Double gpTempOpt = new Path2D.Double();
        BasicStroke strokePath = gmdrawsettings.getStroke("STROKE_PATH");
        BasicStroke strokeHighlighted = gmdrawsettings.getStroke("STROKE_HIGHLIGHTEDPATH");
        BasicStroke strokeUnpaved = gmdrawsettings.getStroke("STROKE_UNPAVEDPATH");
        for (RegionMap map : maplist) {
            Extent regionextent = map.getRegion().getBoundary().getExtent();
            // Maps whose boundary extent does not touch the view are skipped entirely.
            if (!tileExtent.isDisjunct(regionextent)) {
                Stroke forceStroke = null;
                for (Path path : map.hierarchicals().paths.matching(tileExtent)) {
                    // Split paths are never drawn. Unless not-accepted roads are shown, a path is
                    // also skipped when its state lies between 1 and the accepted threshold minus
                    // 1, or when it is a ferry and ferries are not accepted. Example: threshold 60
                    // skips state 40 but draws states 0 and 60.
                    if (path.isSplit()
                        || (settings.isShowNotAcceptedRoads() == false
                        && ((path.getState() > 0
                        && path.getState() < userSettings.key_PATH_ACCEPTEDSTATE.get())
                        || (path.getFerry() == 1
                        && userSettings.key_PATH_ACCEPTFERRY.getBoolean() == false)))) {
                        continue;
                    }
                    boolean bDontDrawRegular = false;
                    // In a mark mode, marked paths get the highlight colour and stroke. Unmarked
                    // paths are either drawn normally or skipped when non-highlighted paths are
                    // suppressed.
                    if (markPathMode != 0) {
                        if (path.isMarked(markPathMode, mappanel_drawsettings)) {
                            bDontDrawRegular = true;
                            g2.setColor(gmdrawsettings.map_highlightedpath_color);
                            forceStroke = strokeHighlighted;
                        } else if (mappanel_drawsettings.isSuppressNonHighlightedPaths()) {
                            continue;
                        }
                    }
                    if (!bDontDrawRegular) {
                        // States 1 to 49 are drawn in the unpaved colour and stroke; state 0 and
                        // states from 50 up use the regular style.
                        if (path.getState() > 0
                            && path.getState() < 50) {
                            g2.setColor(gmdrawsettings.map_unpavedpath_color);
                            forceStroke = strokeUnpaved;
                        } else {
                            g2.setColor(gmdrawsettings.map_path_color);
                            forceStroke = strokePath;
                        }
                    }
                    // A null extent is passed here, since paths come from matching(tileExtent).
                    // The two long pairs and the Path2D are shared scratch buffers for every call
                    // in this loop.
                    GMTileGenerator.drawPath(g2, path, null, currentZoom, projection, offsetx, offsety, forceStroke, tempPair1, tempPair2, gpTempOpt);
                }
            }
        }
        for (RegionMap map : maplist) {
            Extent regionextent = map.getRegion().getBoundary().getExtent();
            if (!tileExtent.isDisjunct(regionextent)) {
                Color oldcolor2 = g2.getColor();
                for (Landmark mark : map.hierarchicals().cols.matching(tileExtent)) {
                    mark.drawGM(g2, settings, projection, currentZoom, Color.white, gmdrawsettings.col_text_color, gmdrawsettings.col_text_backgroundcolor, offsetx, offsety, true, null, gmdrawsettings);
                }
                for (Landmark mark : map.hierarchicals().cities.matching(tileExtent)) {
                    mark.drawGM(g2, settings, projection, currentZoom, Color.white, style.passColor, null, offsetx, offsety, gmdrawsettings.map_site_showtext, null, gmdrawsettings);
                }
                // Crossroads appear only at scale 600 or more, which means the view is narrower
                // than about 0.43° per 256 pixels. Their text is shown when bit 0x100 of the UI
                // text display mode is set.
                if (settings.scale >= 600) {
                    boolean bShowText = (tpa.uiState.drawsettings.getTextDisplayMode() & 0x100) != 0;
                    settings.setTextDisplayMode(tpa.uiState.drawsettings.getTextDisplayMode());
                    for (Landmark mark : map.hierarchicals().crossroads.matching(tileExtent)) {
                        mark.drawGM(g2, settings, projection, currentZoom, Color.white, style.passColor, null, offsetx, offsety, bShowText, null, gmdrawsettings);
                    }
                }
                g2.setColor(oldcolor2);
            }
        }
        // Region borders are drawn from zoom 8 and entries of the border list from zoom 4. Entries
        // without a valid extent are skipped.
        if (gmdrawsettings.map_border_draw) {
            g2.setColor(gmdrawsettings.map_regionborder_color);
            Stroke regionboundstroke = gmdrawsettings.getStroke("STROKE_REGIONBORDER");
            if (currentZoom >= 8) {
                for (Path path : Nullsafe.iterable(regionborderlist)) {
                    if (path.getExtent() != null && path.getExtent().isValid()) {
                        GMTileGenerator.drawPath(g2, path, tileExtent, currentZoom, projection, offsetx, offsety, regionboundstroke);
                    }
                }
            }
            if (currentZoom >= 4) {
                g2.setColor(gmdrawsettings.map_border_color);
                regionboundstroke = gmdrawsettings.getStroke("STROKE_BORDER");
                for (Border path : Nullsafe.iterable(borderlist)) {
                    if (path.getExtent() != null && path.getExtent().isValid()) {
                        GMTileGenerator.drawPath(g2, path, tileExtent, currentZoom, projection, offsetx, offsety, regionboundstroke);
                    }
                }
            }
        }

        // Restores the stroke and colour that were active on entry, since the loops above change
        // both.
        g2.setStroke(oldstroke);
        g2.setColor(oldcolor);
        return false;
    }

    /**
     * draws only the passes of the loaded region maps
     */
    private boolean printLoadedPasses(Graphics2D g2, ZoomLevelStyle style, DrawSettings settings, GMDrawSettings gmdrawsettings) {
        boolean rc = false;
        boolean bSat = true;
        MercatorProjection projection = MercatorProjection.getInstance();
        long[] offset = projection.fromLatLngToPixel(ul.getY(), ul.getX(), currentZoom);
        long offsetx = offset[0];
        long offsety = offset[1];

        Color oldcolor = g2.getColor();

        Extent tileExtent = new Extent();
        tileExtent.include(ul);
        tileExtent.include(lr);

        List<RegionMap> maplist = TourenplanerEngine.getLoadedMaps().getList();

        for (RegionMap map : maplist) {
            Extent regionextent = map.getRegion().getBoundary().getExtent();
            if (tileExtent.isDisjunct(regionextent)) {
                continue;
            }
            List<Landmark> landmarks = map.getAllLandmarks();
            Color oldcolor2 = g2.getColor();
            for (Landmark mark : Nullsafe.iterable(landmarks)) {
                if (mark.getType() == 1 && extent.contains(mark.getPosition())) {

                    mark.drawGM(g2, settings, projection, currentZoom, Color.white, gmdrawsettings.col_text_color, gmdrawsettings.col_text_backgroundcolor, offsetx, offsety, true, null, gmdrawsettings);
                }
            }
            g2.setColor(oldcolor2);

        }
        g2.setColor(oldcolor);
        return rc;
    }

    /**
     * resolves forceExtent: sets zoom, ul, lr and extent so that ext fits into the given size
     *
     * @return false if ext can't be used
     */
    public boolean calculateBoundsFromExtent(Extent ext, int width, int height) {
        BoundsRecalcResult res = calculateBoundsFromExtent(currentZoom, ext, width, height);
        if (res == null) {
            return false;
        } else {
            currentZoom = res.zoom;
            extent = res.getAsExtentAndWriteToUlLr(ul, lr);
            return true;
        }
    }

    /**
     * Immutable fit result. The arrays from fromPixelToLatLng are [lat, lon], so index 1 goes to x
     * and index 0 to y.
     */
    public static class BoundsRecalcResult {

        private final double ulx;
        private final double uly;
        private final double lrx;
        private final double lry;
        private final int zoom;

        public BoundsRecalcResult(int currentZoom, double[] ul, double[] lr) {
            this.zoom = currentZoom;
            this.ulx = ul[1];
            this.uly = ul[0];
            this.lrx = lr[1];
            this.lry = lr[0];
        }

        /**
         * Writes the corners into the given positions when they are non-null. A null argument only
         * feeds the returned extent; the caller does not see the new object.
         */
        public Extent getAsExtentAndWriteToUlLr(Position3D ul, Position3D lr) {
            if (ul == null) {
                ul = new Position3D(ulx, uly);
            } else {
                ul.setLocation(ulx, uly);
            }
            if (lr == null) {
                lr = new Position3D(lrx, lry);
            } else {
                lr.setLocation(lrx, lry);
            }
            Extent extent = new Extent();
            extent.include(ul);
            extent.include(lr);
            return extent;
        }

        public int getZoom() {
            return zoom;
        }

    }

    /**
     * @return null OR the zoom and ul,lr showing @param ext centered in the given dimensions
     */
    public static BoundsRecalcResult calculateBoundsFromExtent(int currentZoom, Extent ext, int width, int height) {
        if (ext == null) {
            return null;
        }
        Position3D ll = ext.getLl();
        Position3D ur = ext.getUr();
        if (ll == null || ur == null) {
            return null;
        }
        long pixel1[] = MercatorProjection.getInstance().fromLatLngToPixel(ll.getY(), ll.getX(), currentZoom);
        long pixel2[] = MercatorProjection.getInstance().fromLatLngToPixel(ur.getY(), ur.getX(), currentZoom);

        double distx = Math.abs(pixel1[0] - pixel2[0]);
        double disty = Math.abs(pixel1[1] - pixel2[1]);

        // The 0.001 tolerance lets a span exactly equal to the panel size count as fitting.
        while (distx >= width + 0.001 || disty >= height + 0.001) {
            distx /= 2;
            disty /= 2;
            currentZoom--;
        }

        //each zoom level doubles the pixel distances
        while (distx < width / 2.0 - 0.001 && disty < height / 2.0 - 0.001) {
            if (currentZoom > 18) {
                break;
            }
            distx *= 2;
            disty *= 2;
            currentZoom++;
        }

        // Pixel spans are recomputed at the final zoom, because repeated halving or doubling only
        // approximates the rounded projection.
        pixel1 = MercatorProjection.getInstance().fromLatLngToPixel(ll.getY(), ll.getX(), currentZoom);
        pixel2 = MercatorProjection.getInstance().fromLatLngToPixel(ur.getY(), ur.getX(), currentZoom);

        distx = Math.abs(pixel1[0] - pixel2[0]);
        disty = Math.abs(pixel1[1] - pixel2[1]);

        // The world pixel of (latitude of ur, longitude of ll) is the extent's north-west corner.
        // Offsets centre the span: 800 - 750 leaves 25 px on each side.
        long pixel[] = MercatorProjection.getInstance().fromLatLngToPixel(ur.getY(), ll.getX(), currentZoom);

        int offsetX = (int) (width - distx) / 2;
        int offsetY = (int) (height - disty) / 2;

        // The view corners are the centred extent's north-west pixel, moved back by the offsets
        // and forward by the panel size.
        double ul[] = MercatorProjection.getInstance().fromPixelToLatLng(pixel[0] - offsetX, pixel[1] - offsetY, currentZoom);
        double lr[] = MercatorProjection.getInstance().fromPixelToLatLng(pixel[0] - offsetX + width, pixel[1] - offsetY + height, currentZoom);

        BoundsRecalcResult res = new BoundsRecalcResult(currentZoom, ul, lr);
        return res;

    }

    /**
     * resolves forcePos
     *
     * @see #calculateBoundsFromExtent(Extent, int, int)
     */
    private void calculateBoundsFromPosition(Position3D pos, int width, int height) {
        // Centres the view on pos at the unchanged zoom. Integer halving means an odd width of 801
        // puts ul 400 px left of the centre and lr 401 px right of it.
        long[] pixel = MercatorProjection.getInstance().fromLatLngToPixel(pos.getY(), pos.getX(), currentZoom);
        double[] ul = MercatorProjection.getInstance().fromPixelToLatLng(pixel[0] - (width / 2), pixel[1] - (height / 2), currentZoom);
        double[] lr = MercatorProjection.getInstance().fromPixelToLatLng(pixel[0] - (width / 2) + width, pixel[1] - (height / 2) + height, currentZoom);
        this.ul.setLocation(ul[1], ul[0]);
        this.lr.setLocation(lr[1], lr[0]);
        extent = new Extent();
        extent.include(this.ul);
        extent.include(this.lr);
    }

    /**
     * switches between online tiles and the mapsforge background according to the current tile provider
     */
    public void updateTileProvider(Dimension maxDimension) {
        // A provider present drops any mapsforge background. With no provider, a background is
        // created only once, sized to maxDimension and sharing this panel's background buffer and
        // observer.
        this.currentMapTileProvider = tpa.currentMapTileProvider;
        if (currentMapTileProvider != null) {
            setMapsforgeBackground(null);
        } else if (mapsforge == null) {
            MapsforgeBackground background = new MapsforgeBackground(tpa.mapsForgeConfig, maxDimension, backgroundBuf, tileEventHandler);
            setMapsforgeBackground(background);
        }
    }

    /**
     * Renders a tour or day into a new RGB image for print output. The hidden panel ignores the
     * view-suppression settings. Its observer reprints the whole map into the same Graphics
     * whenever tiles arrive, and notifies the mapsforge monitor after the last tile.
     */
    public static BufferedImage getImage(int width, int height, final Tour tour, final Day day,
        boolean bGreyscale, double mapTransparency, Extent forceExtent, boolean useCurrentDayColour, boolean drawMarker,
        MapTileLoadEnforcer enforcer) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        Graphics2D g2 = img.createGraphics();

        // Clear the image
        Paint oldpaint = g2.getPaint();
        g2.setPaint(Color.white);
        g2.setBackground(Color.white);
        g2.fill3DRect(0, 0, width, height, true);
        g2.setPaint(oldpaint);

        TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
        GMMapPanel panel = new GMMapPanel(tpa, false) {
            @Override
            protected MapTileLoaderObserver defineMapTileLoaderObserver() {
                return new MapTileLoaderObserverFullRepaint() {
                    @Override
                    protected void doOnTileCreated(Boolean complete) {
                        // A null or TRUE flag is treated as an intermediate tile; only FALSE marks
                        // the last one.
                        boolean intermediate = !Boolean.FALSE.equals(complete);
                        LOG.debug("REPRINTING for {}", intermediate ? "partial" : "last");
                        printMap(g2, width, height, tour, day, bGreyscale, mapTransparency, useCurrentDayColour, drawMarker, enforcer);
                        LOG.debug("REPRINTED  for {}", intermediate ? "partial" : "last");
                    }

                    @Override
                    protected void doOnAll() {
                        Object waitOn = getWaitOn();
                        LOG.debug("DONE for last tile {}", waitOn);
                        if (waitOn != null) {
                            synchronized (waitOn) {
                                LOG.debug("DONE for last tile");
                                LOG.debug("waitOn.notify() b/c FullRepaintObserver");
                                waitOn.notify();
                            }
                        }
                    }
                };
            }
        };

        // The tile provider must be resolved before zooming, because whether mapsforge exists
        // decides which paint path follows. The zoom target is chosen in the order forceExtent,
        // day extent, tour extent; zoomTo ignores an invalid extent.
        panel.updateTileProvider(new Dimension(width, height));
        if (forceExtent != null) {
            panel.zoomTo(forceExtent);
        } else if (day != null) {
            panel.zoomTo(day.getExtent());
        } else if (tour != null) {
            panel.zoomTo(tour.getExtent());
        }
        if (panel.mapsforge == null) {
            // Online tiles are painted once on the calling thread. Tiles delivered later trigger
            // reprints through the observer.
            panel.printMap(g2, width, height, tour, day, bGreyscale, mapTransparency, useCurrentDayColour, drawMarker, enforcer);
        } else {
            //mapsforge renders asynchronously: paint on a separate thread and wait until drawing is finished
            new Thread(() -> {
                // Enlarges mapsforge text for print. A setting above 1 maps to 2 + 2*(value - 1),
                // so 1.5 becomes 3.0; values up to 1 are used unchanged.
                double zoomForMapsforge = UserSettings.getInstance().key_PRINTMAP_TEXTZOOM.getDouble();
                if (zoomForMapsforge > 1.0) {
                    zoomForMapsforge = 2 + 2 * (zoomForMapsforge - 1);
                }
                panel.mapsforge.model.displayModel.setUserScaleFactor((float) zoomForMapsforge);

                LOG.debug("..starting paint printMapOnThread");
                panel.printMap(g2, width, height, tour, day, bGreyscale, mapTransparency, useCurrentDayColour, drawMarker, enforcer);
                LOG.debug("..returned from printMapOnThread");
            }, "painter").start();

            LOG.debug("waiting......");
            // Blocks the caller until mapsforge reports the background drawn. The final printMap
            // then composites the finished background and the tour data into the image.
            panel.mapsforge.blockUntilDrawn();
            LOG.debug(".......waited");
            panel.printMap(g2, width, height, tour, day, bGreyscale, mapTransparency, useCurrentDayColour, drawMarker, enforcer);
        }

        // Clean up
        g2.dispose();

        // Return image
        return img;
    }

    /**
     * Online zoom stops at the provider's minimum and cancels all pending tile loads; mapsforge
     * zoom stops below 1. With a mouse position, the geo point under the cursor stays under the
     * cursor. Otherwise the centre is kept through forcePos, and the next paint applies it at the
     * lowered zoom.
     */
    @Override
    public void zoomOut(int xPos, int yPos) {
        if (isZooming) {
            return;
        }
        if (mapsforge == null) {
            MapTileProvider provider = tpa.currentMapTileProvider;
            if (provider == null) {
                return;
            }
            if (currentZoom == provider.minzoom) {
                return;
            }
            MapTileProvider.cancelAll();
        } else if (currentZoom < 1) {
            return;
        }

        isZooming = true;
        if (xPos != -1 && yPos != -1) {
            Point2D pos = screenToUser(new Point2D.Float(xPos, yPos));
            currentZoom--;
            // After centring on the cursor's point at the new zoom, that point sits at the panel
            // centre. Centring instead on the point mirrored across the centre moves it back to
            // the cursor. Example: width 800 and cursor at x 600 give delta -200, so the point at
            // x 200 is centred and the original point lands at 600 again.
            calculateBoundsFromPosition(new Position3D(pos.getX(), pos.getY()), getWidth(), getHeight());

            int width_2 = getWidth() / 2;
            int height_2 = getHeight() / 2;

            int deltax = width_2 - xPos;
            int deltay = height_2 - yPos;

            pos = screenToUser(new Point2D.Float(width_2 + deltax, height_2 + deltay));

            calculateBoundsFromPosition(new Position3D(pos.getX(), pos.getY()), getWidth(), getHeight());
        } else {
            forcePos = new Position3D((lr.x + ul.x) / 2, (ul.y + lr.y) / 2);
            currentZoom--;
        }
        SwingUtilities.invokeLater(this::repaint);
    }

    /**
     * Requests above the provider's maximum are ignored silently. Values below the minimum are
     * accepted here and raised by ensureCurrentZoomIsInBounds on the next paint.
     */
    public void setCurrentZoom(int zoom) {
        // no tile provider (offline map): no provider limit
        MapTileProvider provider = this.tpa.currentMapTileProvider;
        if (provider != null && zoom > provider.maxzoom) {
            return;
        }

        this.currentZoom = zoom;
    }

    /**
     * Mirrors zoomOut: online zoom stops at the provider's maximum, mapsforge zoom stops above 18.
     * The same cursor-anchoring trace applies.
     */
    @Override
    public void zoomIn(int xPos, int yPos) {
        if (isZooming) {
            return;
        }
        if (mapsforge == null) {
            MapTileProvider provider = tpa.currentMapTileProvider;
            if (provider == null) {
                return;
            }
            if (currentZoom == provider.maxzoom) {
                //schon auf hoechster Ebene
                return;
            }
            MapTileProvider.cancelAll();
        } else if (currentZoom > 18) {
            return;
        }
        isZooming = true;
        if (xPos != -1 && yPos != -1) {
            Point2D pos = screenToUser(new Point2D.Float(xPos, yPos));
            currentZoom++;
            calculateBoundsFromPosition(new Position3D(pos.getX(), pos.getY()), getWidth(), getHeight());

            int width_2 = getWidth() / 2;
            int height_2 = getHeight() / 2;

            int deltax = width_2 - xPos;
            int deltay = height_2 - yPos;

            pos = screenToUser(new Point2D.Float(width_2 + deltax, height_2 + deltay));

            calculateBoundsFromPosition(new Position3D(pos.getX(), pos.getY()), getWidth(), getHeight());
        } else {
            forcePos = new Position3D((lr.x + ul.x) / 2, (ul.y + lr.y) / 2);
            currentZoom++;
        }
        repaint();
    }

    /**
     * @see #zoomTo(Position3D)
     */
    @Override
    public void zoomTo(Extent ext) {
        // The target is applied on the next paint. A pending forcePos still takes precedence over
        // it.
        setZoomExtent(ext);
        repaint();
    }

    /**
     * Null or invalid extents are ignored and leave any earlier pending extent in place.
     */
    public void setZoomExtent(Extent ext) {
        if (ext != null && ext.isValid()) {
            forceExtent = ext;
        }
    }

    /**
     * @see #zoomTo(Extent)
     */
    @Override
    public void zoomToItem(Landmark mark) {
        // Centres on the landmark at the current zoom; null is ignored.
        if (mark != null) {
            zoomTo(mark.getPosition());
        }
    }

    /**
     * @see #zoomTo(Extent)
     */
    @Override
    public void zoomToItem(Landmark item, double extent) {
        // Builds a square of plus/minus extent degrees around the landmark. Example: 0.01 gives a
        // box 0.02° wide and high, which the next paint fits into the panel.
        Position3D center = item.getPosition();
        Position3D pos1 = new Position3D(center.getX() - extent, center.getY() - extent);
        Position3D pos2 = new Position3D(center.getX() + extent, center.getY() + extent);
        zoomTo(new Extent(pos1, pos2));
    }

    /**
     * zoom to given position at current zoom level
     *
     * @see #zoomTo(Extent)
     */
    public void zoomTo(Position3D pos) {
        // Clearing forceExtent keeps an earlier pending extent from overriding this centre after
        // forcePos has been used.
        forcePos = pos;
        forceExtent = null;
        requestRepaint();
    }

    /**
     * @see #zoomTo(Extent)
     * @see IMapPanelInterface#repaintMap()
     */
    @Override
    public void repaintMap() {
        // Marks the tour-data buffer dirty so its content is redrawn; the background buffer is
        // left untouched.
        qdtpBuf.dirty();
        requestRepaint();
    }

    /**
     * Converts screen coordinates (XPos, YPos) to longitude / latitude coordinates
     */
    @Override
    public <X extends Point2D.Double> X screenToUser(double x, double y, X writeTo) {
        MercatorProjection projection = MercatorProjection.getInstance();

        long[] pixel;
        pixel = projection.fromLatLngToPixel(ul.getY(), ul.getX(), currentZoom);

        double[] pos = projection.fromPixelToLatLng(pixel[0] + (long) x, pixel[1] + (long) y, currentZoom);

        writeTo.setLocation(pos[1], pos[0]);
        return writeTo;
    }

    /**
     * Converts longitude / latitude coordinates to screen coordinates
     */
    @Override
    public <X extends Point2D.Double> X userToScreen(double x, double y, X writeTo) {
        long[] pixel = MercatorProjection.getInstance().fromLatLngToPixel(ul.getY(), ul.getX(), currentZoom);

        long[] pixelPos = MercatorProjection.getInstance().fromLatLngToPixel(y, x, currentZoom);

        writeTo.setLocation(((double) pixelPos[0]) - (double) pixel[0], ((double) pixelPos[1]) - (double) pixel[1]);
        return writeTo;
    }

    @Override
    public void setStartPos(int xpos, int ypos) {
        this.xstartpos = xpos;
        this.ystartpos = ypos;
    }

    @Override
    public void dragGraphic(float x1, float x2, float y1, float y2) {
        double dif_x = x2 - x1;
        double dif_y = y2 - y1;

        Position3D center = new Position3D((lr.getX() + ul.getX()) / 2.0 - (dif_x), (ul.getY() + lr.getY()) / 2.0 - (dif_y));

        zoomTo(center);
    }

    /**
     * Resets the rectangle and start position to the -1 sentinels, so the next rectZoom starts
     * with nothing to erase.
     */
    @Override
    public void resetRectZoom() {
        yZoom = -1;
        xZoom = -1;
        zoomWidth = -1;
        zoomHeight = -1;

        xstartpos = -1;
        ystartpos = -1;
    }

    /**
     * XOR drawing makes the first pair of drawRect calls erase the previous rectangle. The second
     * pair draws the new one, two pixels thick through the one-pixel offset. The rectangle is
     * clamped to the panel. Example: a start at x 100 with the mouse at 300 gives x 100 and width
     * 199; with the mouse at 50 it gives x 51 and width 50.
     */
    @Override
    public void rectZoom(MouseEvent me) {
        Graphics g = getGraphics();
        g.setXORMode(getBackground());

        // XOR mode: drawing the old rectangle again erases it
        g.setColor(Color.RED);
        g.drawRect(xZoom, yZoom, zoomWidth, zoomHeight);
        g.drawRect(xZoom + 1, yZoom + 1, zoomWidth, zoomHeight);
        if (xstartpos < me.getX()) {
            this.xZoom = xstartpos;
            if (me.getX() >= getWidth()) {
                this.zoomWidth = getWidth() - xstartpos - 2;
            } else {
                this.zoomWidth = me.getX() - xstartpos - 1;
            }
        } else {
            if (me.getX() <= 0) {
                this.xZoom = 0;
            } else {
                this.xZoom = me.getX() + 1;
            }
            this.zoomWidth = xstartpos - me.getX();
        }
        if (ystartpos < me.getY()) {
            this.yZoom = ystartpos;
            if (me.getY() >= getHeight()) {
                this.zoomHeight = getHeight() - yZoom - 2;
            } else {
                this.zoomHeight = me.getY() - yZoom - 1;
            }
        } else {
            if (me.getY() <= 0) {
                this.yZoom = 0;
            } else {
                this.yZoom = me.getY() + 1;
            }
            this.zoomHeight = ystartpos - me.getY();
        }
        g.drawRect(xZoom, yZoom, zoomWidth, zoomHeight);
        g.drawRect(xZoom + 1, yZoom + 1, zoomWidth, zoomHeight);
        g.dispose();
    }

    /**
     * Judges visibility from the two corners only: both on screen is complete, neither is none,
     * and exactly one is partial. An extent without corners counts as not visible.
     */
    @Override
    public UiState.MapVisibility isVisible(Extent extent) {
        if (extent.getLl() == null || extent.getUr() == null) {
            return UiState.MapVisibility.VISIBLE_NONE;
        }
        Point2D.Double ll = userToScreen(extent.getLl());
        Point2D.Double ur = userToScreen(extent.getUr());

        Rectangle rect = new Rectangle(getWidth(), getHeight());
        if (rect.contains(ll) && rect.contains(ur)) {
            return UiState.MapVisibility.VISIBLE_COMPLETE;
        }
        if (rect.contains(ll) == false && rect.contains(ur) == false) {
            return UiState.MapVisibility.VISIBLE_NONE;
        }
        return UiState.MapVisibility.VISIBLE_PART;
    }

    public boolean isInExtent(Position3D pos) {
        return extent.contains(pos);
    }

    /**
     * Only online providers are clamped. Below the minimum the zoom is raised, and the view is
     * refitted to the provider's initial extent when that extent is valid. Above the maximum only
     * the zoom is lowered, keeping the current ul/lr.
     */
    public void ensureCurrentZoomIsInBounds(int width, int height) {
        MapTileProvider provider = this.tpa.currentMapTileProvider;
        if (provider == null) {
            return;
        }

        if (currentZoom < provider.minzoom) {
            currentZoom = provider.minzoom;
            if (provider.initialextent != null && provider.initialextent.isValid()) {
                calculateBoundsFromExtent(provider.initialextent, width, height);
            }
        } else if (currentZoom > provider.maxzoom) {
            currentZoom = provider.maxzoom;
        }
    }

    /**
     * draws the copyright text with a light outline in the lower right corner
     */
    private void drawCopyright(Graphics2D g2, String copyright, int width, int height) {
        if (OtherUtils.isEmpty(copyright)) {
            copyright = "mapmaker.example";
        } else {
            copyright = copyright + ", mapmaker.example";
        }
        copyright = "© " + copyright;

        g2.setFont(this.rulerfont);
        double textwidth = g2.getFontMetrics(g2.getFont()).stringWidth(copyright);
        float xPos = width - 20f - (float) textwidth;
        g2.setColor(Color.lightGray);
        g2.drawString(copyright, xPos - 1f, height - 20);
        g2.drawString(copyright, xPos, height - 20 + 1f);
        g2.drawString(copyright, xPos, height - 20 - 1f);
        g2.drawString(copyright, xPos + 1f, height - 20);
        g2.setColor(Color.black);
        g2.drawString(copyright, xPos, height - 20);

    }

    /**
     * Scale is panel pixels per degree of longitude, and it selects a round ruler distance in km.
     * Example: 800 px showing 0.1° gives scale 8000, so dist is 1 km. getRulerLength converts that
     * distance at the ruler's latitude into degrees, and multiplying by scale gives pixels.
     */
    private void drawRuler(Graphics2D g2, int screenwidth, int screenheight) {
        double extentwidth = extent.getUr().getX() - extent.getLl().getX();
        double scale = screenwidth / extentwidth;
        double dist;
        if (scale > 24000) dist = 0.2;
        else if (scale > 12000) dist = 0.5;
        else if (scale > 6000) dist = 1;
        else if (scale > 3000) dist = 2;
        else if (scale > 1500) dist = 5;
        else if (scale > 700) dist = 10;
        else if (scale > 350) dist = 20;
        else if (scale > 140) dist = 50;
        else if (scale > 70) dist = 100;
        else if (scale > 35) dist = 200;
        else dist = 500;
        Point2D.Double pos = screenToUser(new Point2D.Float(20, screenheight - 20));

        double rulerlength = CoordinateUtils.getRulerLength(dist, pos.y) * scale;
        float width = 1.0F / (float) scale;

        float height = 5;
        Stroke oldstroke = g2.getStroke();
        g2.setStroke(new BasicStroke(width));
        Point2D scrpos = userToScreen(pos);
        g2.setColor(Color.white);
        // Nested rectangles shrinking by 0.5 px fill the first segment white. The black outline
        // follows, and then a second segment of the same length is filled black, giving a two-part
        // bar.
        while (height > 0) {
            g2.draw(new Rectangle2D.Double(scrpos.getX(), scrpos.getY(), rulerlength, height));
            height -= 0.5;
        }
        height = 5;
        g2.setColor(Color.black);
        g2.draw(new Rectangle2D.Double(scrpos.getX(), scrpos.getY(), rulerlength, height));
        height = 5;
        while (height > 0) {
            g2.draw(new Rectangle2D.Double(scrpos.getX() + rulerlength, scrpos.getY(), rulerlength, height));
            height -= 0.5;
        }
        g2.setStroke(oldstroke);
        // The label names one segment's distance. When the app's showScale flag is set, the
        // pixels-per-degree scale is appended.
        String s = fmtRuler.format(dist) + " km";
        if (this.tpa.showScale) {
            s = s + ", Skalierungsfaktor:  " + fmtRuler.format(scale);
        }
        g2.setFont(rulerfont);
        g2.setColor(Color.lightGray);

        g2.drawString(s, 19, screenheight - 30);
        g2.drawString(s, 20, screenheight - 29);
        g2.drawString(s, 20, screenheight - 31);
        g2.drawString(s, 21, screenheight - 30);
        g2.setColor(Color.black);
        g2.drawString(s, 20, screenheight - 30);

    }

    public void handleContextMenu(MouseEvent event) {
        this.cmh.handleContextMenu(event);
    }

    /**
     * The old centre is read before the new size has any effect: screenToUser depends only on ul
     * and zoom. The view is then recentred on that point for the new size, so resizing keeps the
     * map centre and zoom.
     */
    @Override
    public void reshape(int x, int y, int w, int h) {

        // keep the map center when the panel is resized
        final int oldw = this.getWidth();
        final int oldh = this.getHeight();
        super.reshape(x, y, w, h);
        Point2D pos = screenToUser(new Point2D.Float(oldw / 2f, oldh / 2f));
        calculateBoundsFromPosition(new Position3D(pos.getX(), pos.getY()), getWidth(), getHeight());
    }

    public MapsforgeBackground getMapsforgeBackground() {
        return mapsforge;
    }

    /**
     * A new background is synchronised with the current zoom and centre immediately. Passing null
     * switches painting back to online tiles.
     */
    public void setMapsforgeBackground(MapsforgeBackground background) {
        this.mapsforge = background;
        if (background != null) {
            updateBackgroundModel();
        }
    }

    /**
     * moves the mapsforge model to the current zoom and center
     */
    private void updateBackgroundModel() {
        Model model = mapsforge.model;
        byte mfZoomLevelDesired = (byte) Math.max(0, currentZoom - 1);
        byte mfZoomLevelCurrent = model.mapViewPosition.getZoomLevel();
        if (mfZoomLevelDesired != mfZoomLevelCurrent) {
            model.mapViewPosition.setZoomLevel(mfZoomLevelDesired, false);
        }

        double lat = (ul.getY() + lr.getY()) / 2.0;
        double lon = (ul.getX() + lr.getX()) / 2.0;
        while (lon < -180) {
            lon += 360;
        }
        while (lon > 180) {
            lon -= 360;
        }

        LatLong center = model.mapViewPosition.getCenter();
        if (center.getLatitude() != lat || center.getLongitude() != lon) {
            model.mapViewPosition.setCenter(new LatLong(lat, lon));
        }

    }

    @Override
    public Component asComponent() {
        return this;
    }

    @Override
    public TourenplanerApp getTpa() {
        return tpa;
    }

    /**
     * Panel pixels per degree of longitude of the current extent, the same value the ruler uses.
     */
    @Override
    public double getScaleForLimit() {
        double extentwidth = extent.getUr().getX() - extent.getLl().getX();
        double scale = getWidth() / extentwidth;
        return scale;
    }

    /**
     * Repaint requests go through this aggregator instead of calling repaint directly.
     */
    IMapPanelInterface.RepaintAggregator aggregator = new IMapPanelInterface.RepaintAggregator(this);

    @Override
    public void requestRepaint() {
        aggregator.requestRepaint();
    }

    /**
     * One transparent, borderless tooltip instance, returned for every tooltip of the panel.
     */
    JToolTip gmTooltip = new javax.swing.JToolTip() {
        // transparent tooltip without border
        {
            this.setBorder(null);
            this.setBackground(new Color(255, 255, 255, 0));
            this.setOpaque(false);
        }
    };

    @Override
    public JToolTip createToolTip() {
        return gmTooltip;
    }

    /**
     * Supplied for print rendering. Besides receiving failed-tile callbacks, a non-null enforcer
     * makes printMap draw straight to the target Graphics and is passed on as a flag to day and
     * tour drawing.
     */
    public interface MapTileLoadEnforcer {
        void onFailedToLoad();
    }

}
