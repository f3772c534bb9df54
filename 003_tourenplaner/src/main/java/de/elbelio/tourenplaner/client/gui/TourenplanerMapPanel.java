/*
 * Base for map panels that converts between user coordinates and screen pixels and draws shared
 * landscape layers. A subclass sets ll and ur and calls calcTransformation with the window size.
 * That call fills scale, offsetx, offsety and extent, which screenToUser, userToScreen and
 * drawRuler then read, so conversions only make sense after a successful call. paintLandscape
 * takes lake, river, border, region and city lists from the TourenplanerEngine singleton, draws
 * them in that order and reports the time spent to AuditService. The subclass chooses the margin
 * around the extent through getBorderFac.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Border;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Lake;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.River;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.JPanel;

public abstract class TourenplanerMapPanel extends JPanel implements IMapPanelCoordinatesSupport {
    private static final long serialVersionUID = -1L;

    /**
     * Group separators and at most one decimal, used for the ruler distance and scale labels.
     */
    final DecimalFormat fmtRuler = new DecimalFormat("###,##0.#");

    /**
     * Null until calcTransformation first succeeds; after that, the fitted view extent widened to
     * the screen's aspect.
     */
    protected Extent extent = null;

    /**
     * Corners of the area to fit; subclasses overwrite them before calling calcTransformation.
     */
    protected Position3D ll = new Position3D(0.0, 0.0);
    protected Position3D ur = new Position3D(100.0, 100.0);
    /**
     * Pixels per user unit, and the user coordinates of the screen's top-left corner (x minimum, y
     * maximum), all set by calcTransformation.
     */
    protected double scale = 1.0;
    protected double offsetx = 0.0;
    protected double offsety = 0.0;

    protected boolean showRuler = false;

    public Extent getExtent() {
        return extent;
    }

    abstract public double getBorderFac();

    public void setShowRuler(boolean tf) {
        showRuler = tf;
    }

    /** Method to draw -all- landscape contents (above relief, below/behind tracks). */
    protected void paintLandscape(final Graphics2D g2, final DrawSettings drawsettings) {
        // The lake timing also covers rivers, because its end time is taken after the river loop.
        final long startPaintComponentLandscape = System.currentTimeMillis();
        final long startPaintComponentLakes = System.currentTimeMillis();
        final Object oldAntiAliasingHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        final List<Lake> lakelist = TourenplanerEngine.getInstance().getLakelist();
        for (final Lake lake : Nullsafe.iterable(lakelist)) {
            // When lakes are turned off, only lakes flagged with isShowborder are still drawn.
            if (!drawsettings.isShowLakes() && !lake.isShowborder()) {
                continue;
            }
            lake.draw(g2, drawsettings);
        }
        // Rivers follow the lake setting; they have no separate switch.
        if (drawsettings.isShowLakes()) {
            final List<River> riverlist = TourenplanerEngine.getInstance().getRiverlist();

            for (final River river : Nullsafe.iterable(riverlist)) {
                river.draw(g2, drawsettings);
            }
        }
        final long endPaintComponentLakes = System.currentTimeMillis();

        final long startPaintComponentBorders = System.currentTimeMillis();
        // Everything in this block, including important cities and the ruler, depends on the
        // region-boundary setting.
        if (drawsettings.isShowRegionBoundaries()) {
            final Stroke oldstroke = g2.getStroke();
            final Color oldcolor = g2.getColor();
            final Paint oldpaint = g2.getPaint();

            float width = drawsettings.borderwidth;
            List<Border> borderlist = TourenplanerEngine.getInstance().getBorderlist();
            // A negative border width skips the regions and country borders only.
            if (width >= 0f) {
                g2.setStroke(new BasicStroke(width));
                g2.setColor(Border.BORDER_COLOR);

                final List<Country> countryList = TourenplanerEngine.getInstance().getCountryList();
                // Each country's regions are drawn first and the border list after them, both with
                // the stroke and colour set just above.
                for (final Country country : countryList) {
                    final List<Region> regions = country.getRegions();
                    for (final Region region : regions) {
                        region.draw(g2, drawsettings, null);
                    }
                }
                for (final Border border : Nullsafe.iterable(borderlist)) {
                    border.draw(g2, drawsettings);
                }
            }

            width = drawsettings.regionborderwidth;
            // A preset regionstroke overrides regionborderwidth, so a negative width only skips
            // region borders when no stroke is set.
            Stroke stroke = drawsettings.regionstroke;
            if (stroke == null && width >= 0f) {
                stroke = new BasicStroke(width);
            }

            // Region borders come from a separate list and are drawn in Region.REGIONCOLOR with
            // the chosen stroke.
            borderlist = TourenplanerEngine.getInstance().getRegionborderlist();

            if (stroke != null) {
                for (final Border border : Nullsafe.iterable(borderlist)) {
                    border.draw(g2, drawsettings, Region.REGIONCOLOR, null, stroke, true);
                }
            }
            List<Landmark> importantCities = TourenplanerEngine.getInstance().getImportantCities();
            for (final Landmark importantCity : Nullsafe.iterable(importantCities)) {
                importantCity.draw(g2, drawsettings, null, null, null);
            }

            // Black applies to the ruler outline and label drawn next.
            g2.setColor(Color.BLACK);

            if (showRuler) {
                drawRuler(g2, drawsettings);
            }

            // Stroke, colour and paint are restored inside this block because only this block
            // changes them.
            g2.setStroke(oldstroke);
            g2.setColor(oldcolor);
            g2.setPaint(oldpaint);
        }
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntiAliasingHint);
        final long endPaintComponentBorders = System.currentTimeMillis();
        final long endPaintComponentLandscape = System.currentTimeMillis();
        // Elapsed milliseconds are recorded under three keys; lakes and borders are sub-timings of
        // the landscape total.
        AuditService.getInstance().addInformation("MapPanel.paintComponent.Landscape.Lakes",
                (double) (endPaintComponentLakes - startPaintComponentLakes), null);
        AuditService.getInstance().addInformation("MapPanel.paintComponent.Landscape.Borders",
                (double) (endPaintComponentBorders - startPaintComponentBorders), null);
        AuditService.getInstance().addInformation("MapPanel.paintComponent.Landscape",
                (double) (endPaintComponentLandscape - startPaintComponentLandscape), null);

    }

    /**
     * Draws a scale bar near the lower-left corner: a hollow segment followed by a filled one,
     * each dist kilometres long at the bar's latitude.
     */
    private void drawRuler(Graphics2D g2, final DrawSettings drawsettings) {
        double dist;

        // Higher scale means more pixels per unit, so a shorter step is chosen: scale 5000 fails
        // the test above 6000 but passes the one above 3000, giving 2 km.
        if (drawsettings.scale > 24000.0)
            dist = 0.2;
        else if (drawsettings.scale > 12000.0)
            dist = 0.5;
        else if (drawsettings.scale > 6000.0)
            dist = 1;
        else if (drawsettings.scale > 3000.0)
            dist = 2;
        else if (drawsettings.scale > 1500.0)
            dist = 5;
        else if (drawsettings.scale > 700.0)
            dist = 10;
        else if (drawsettings.scale > 350.0)
            dist = 20;
        else if (drawsettings.scale > 140.0)
            dist = 50;
        else if (drawsettings.scale > 70.0)
            dist = 100;
        else if (drawsettings.scale > 35.0)
            dist = 200;
        else
            dist = 500;

        // The point 20 pixels from the left and bottom edges, converted so its user y can serve as
        // the latitude for the length calculation.
        Point2D.Double pos = drawsettings.screenToUser(new Point2D.Float(20f, getHeight() - 20));

        // getRulerLength gives the distance in user units; multiplying by scale turns it into
        // pixels.
        final double rulerlength = CoordinateUtils.getRulerLength(dist, pos.y) * drawsettings.scale;
        float width = Math.abs(1.f / (float) drawsettings.scale);
        float height = 5;

        final Stroke oldstroke = g2.getStroke();
        g2.setStroke(new BasicStroke(width));

        // Converting back gives the screen start point of the bar.
        final Point2D scrpos = drawsettings.userToScreen(pos);
        g2.draw(new Rectangle2D.Double(scrpos.getX(), scrpos.getY(), rulerlength, height));

        // Outlining the second segment at heights 5, 4.5, ... 0.5 (ten passes) stacks the outlines
        // so it looks filled next to the hollow first segment.
        while (height > 0.0) {
            g2.draw(new Rectangle2D.Double(scrpos.getX() + rulerlength, scrpos.getY(), rulerlength, height));
            height -= 0.5f;
        }

        g2.setStroke(oldstroke);

        // The label gives the segment length; the scale factor is added only when the
        // application's showScale flag is set.
        String s = fmtRuler.format(dist) + " km";
        if (TourenplanerApp.getApplicationInstance().showScale) {
            s += ", Skalierungsfaktor:  " + fmtRuler.format(drawsettings.scale);
        }

        // The baseline sits 10 pixels above the top of the bar, at the same left x of 20.
        g2.drawString(s, 20f, getHeight() - 30);

    }

    // Calculates scale and offsets for fitting the map extent given by ll and ur
    // (plus a border) onto the screen window; the resulting extent, widened to
    // the screen aspect, is stored in extent
    protected void calcTransformation(double screenwidth, double screenheight) {

        // A negative size means the component's own width or height, so callers can pass -1 to use
        // it.
        if (screenwidth < 0.0) {
            screenwidth = getWidth();
        }
        if (screenheight < 0.0) {
            screenheight = getHeight();
        }

        // With no drawing area, scale, offsets and extent keep their previous values.
        if ((screenwidth == 0) || (screenheight == 0)) {
            System.out.println("calcTransformation(): No output window, skipping");
            return;
        }

        double xDrawMin = ll.x;
        double xDrawMax = ur.x;
        double yDrawMin = ll.y;
        double yDrawMax = ur.y;

        final double fBorderFac = getBorderFac();

        double xExt = xDrawMax - xDrawMin;
        double yExt = yDrawMax - yDrawMin;

        // Adds the margin: x from 10 to 12 with factor 0.1 widens by 0.2 on each side to
        // 9.8..12.2, 2.4 wide.
        xDrawMin -= fBorderFac * xExt;
        xDrawMax += fBorderFac * xExt;

        yDrawMin -= fBorderFac * yExt;
        yDrawMax += fBorderFac * yExt;

        xExt = xDrawMax - xDrawMin;
        yExt = yDrawMax - yDrawMin;

        // A degenerate extent, such as a single point or a flat line, also leaves the previous
        // transformation in place.
        if ((Math.abs(xExt) < 0.0001) || (Math.abs(yExt) < 0.0001)) {
            System.out.println("calcTransformation(): No extent, skipping");
            return;
        }

        double xDrawExt = xDrawMax - xDrawMin;
        double yDrawExt = yDrawMax - yDrawMin;
        if (Math.abs(xDrawExt) < 0.00000001) {
            xDrawMax += 0.01;
            xDrawMin -= 0.01;
            xDrawExt = xDrawMax - xDrawMin;
        }
        if (Math.abs(yDrawExt) < 0.00000001) {
            yDrawMax += 0.01;
            yDrawMin -= 0.01;
            yDrawExt = yDrawMax - yDrawMin;
        }

        // The smaller ratio makes both axes fit, and the other axis gets extra space split evenly.
        // With a 512 by 300 screen and a 2.4 by 1.2 extent, ScaleX 213.3 is below ScaleY 250, so
        // scale is 213.3. y then grows by (300/213.3 - 1.2)/2 ≈ 0.103 on each side.
        final double ScaleX = screenwidth / (xDrawMax - xDrawMin);
        final double ScaleY = screenheight / (yDrawMax - yDrawMin);
        if (ScaleX > ScaleY) {
            scale = ScaleY;
            final double delta = ((screenwidth / scale) - xDrawExt) / 2.0;
            xDrawMax += delta;
            xDrawMin -= delta;

        } else {
            scale = ScaleX;
            final double delta = ((screenheight / scale) - yDrawExt) / 2.0;
            yDrawMax += delta;
            yDrawMin -= delta;
        }

        // The stored extent now has the screen's aspect ratio, so it matches exactly what is
        // visible.
        this.extent = new Extent(new Position3D(xDrawMin, yDrawMin), new Position3D(xDrawMax, yDrawMax));

        // Screen y grows downward, so the top-left pixel maps to the smallest x and the largest y.
        final double Offsetx = xDrawMin;
        final double Offsety = yDrawMax;

        this.offsetx = Offsetx;
        this.offsety = Offsety;
    }

    /**
     * Transforms a screen point into a user point.
     *
     * @param screenX
     *            The x screen coordinate to transform.
     * @param screenY
     *            The y screen coordinate to transform.
     * @param userCoords
     *            Where to write the result to.
     * @return userCoords for easier chaining.
     */
    @Override
    public <X extends Point2D.Double> X screenToUser(double screenX, double screenY, X userCoords) {
        // The result keeps double precision, matching userToScreen.
        userCoords.x = (screenX / scale) + offsetx;
        // Negating y undoes the downward screen axis: at scale 213.3, screen y 213.3 lies one unit
        // below offsety.
        userCoords.y = (-(screenY) / scale) + offsety;
        return userCoords;
    }

    @Override
    public <X extends Point2D.Double> X userToScreen(double userX, double userY, X screenCoords) {
        // Inverse of screenToUser: subtracting the offsets puts the view corner at pixel (0,0),
        // and the negation flips y.
        double x = (userX - offsetx) * scale;
        double y = -((userY - offsety) * scale);

        screenCoords.setLocation(x, y);
        return screenCoords;
    }

    /**
     * Empty here, so context-menu mouse events do nothing unless a subclass overrides this method.
     */
    public void handleContextMenu(MouseEvent e) {
    }
}
