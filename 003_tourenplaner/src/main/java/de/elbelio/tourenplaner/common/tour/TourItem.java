/*
 * Represents one entry of a tour: a landmark, the path that leads to it, and a TYPE. It also
 * stores the accumulated distance, climb, gradient, time and delay, plus names and markers used
 * for roadbook and GPS output. The class draws itself on a plain or a Mercator map and builds
 * tooltip HTML. Items at the same landmark within a day share one cached geosynonym list, which
 * stays in place until resetGeosynonyms clears it on each item. Copies come from copyWithType or
 * the offset constructor, and withMetaCopy fills in metadata that is still unset.
 */
package de.elbelio.tourenplaner.common.tour;

import com.google.common.collect.ImmutableList;
import com.waldura.tw.DijkstraEngine;

import de.elbelio.tourenplaner.client.StatusOrTourItem;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.common.MercatorProjection;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class TourItem implements StatusOrTourItem {

    /**
     * Fills each of the five metadata fields only while it is still null here, so values already
     * set on this item win over those of that. showInRoadbook and position are not copied. Returns
     * this so it can be chained after a constructor, as copyWithType does.
     */
    public TourItem withMetaCopy(TourItem that) {
        this.customName = Nullsafe.fallback(this.customName, that.customName);
        this.roadbookName = Nullsafe.fallback(this.roadbookName, that.roadbookName);
        this.gpsName = Nullsafe.fallback(this.gpsName, that.gpsName);
        this.gpsMarkerType = Nullsafe.fallback(this.gpsMarkerType, that.gpsMarkerType);
        this.markerType = Nullsafe.fallback(this.markerType, that.markerType);
        return this;
    }

    /**
     * Creates an item with no path and type DISCONNECTED. It always uses the shortest routing
     * mode, whatever the user setting is.
     */
    public static TourItem disconnected(Landmark rcItem) {
        return new TourItem(rcItem, null, TYPE.DISCONNECTED, DijkstraEngine.DjkMode.shortest);
    }

    /**
     * As a StatusOrTourItem, a tour item itself always reports OK and returns itself from
     * asTourItem.
     */
    @Override
    public InsertStatus status() {
        return InsertStatus.OK;
    }

    @Override
    public TourItem asTourItem() {
        return this;
    }

    // items of the day at the same landmark; empty if there is no other one
    public ImmutableList<TourItem> getGeosynonyms(Day day) {
        // A cached list is returned without scanning again. The list is shared by every item of
        // the group, so after the day's items change it stays stale until resetGeosynonyms is
        // called on each member.
        if (geosynonyms!=null) return geosynonyms;
        List<TourItem> builder = new ArrayList<>();
        for (TourItem ti : day.getTourItems()) {
            // Identity comparison, so items match only when they hold the same Landmark object,
            // not an equal one. If this item belongs to the day, the result includes this item
            // itself.
            if (ti.landmark==this.landmark) {
                builder.add(ti);
            }
        }
        // Fewer than two matches means the item is alone or is not in the day, so the empty list
        // is cached. With three items at one landmark, one list of three is stored in all three,
        // and later calls from any of them return at once.
        if (builder.size()<2) {
            geosynonyms = ImmutableList.of();
        } else {
            geosynonyms = ImmutableList.copyOf(builder);
            for (TourItem ti : builder) {
                ti.geosynonyms = geosynonyms;
            }
        }
        return geosynonyms;
    }
    /**
     * Clears only this item's cache; the other members of its group keep the shared list.
     */
    public void resetGeosynonyms() {
        this.geosynonyms = null;
    }
    /**
     * Filter over tour items: all accepts every item, and selected accepts only SELECTABLE ones.
     */
    public interface TiMatcher {
        boolean matches(TourItem ti);

        TiMatcher all = ti -> true;
        TiMatcher selected = TourItem::isSelectable;
    }


    /**
     * Always prints one decimal and groups thousands with the default locale's symbols, e.g.
     * 12345.67 becomes "12,345.7" in an English locale and 0.04 becomes "0.0".
     */
    public final static DecimalFormat fmtDistance = new DecimalFormat("###,##0.0");

    /**
     * Draws the distance label turned 90 degrees so it reads upward, with its end at the
     * landmark's screen position. Non-selectable items get their label in parentheses. The
     * transform, font, color and stroke are saved first and restored at the end, so the caller's
     * Graphics2D state is left unchanged.
     */
    public void describteVerticallyBelow(Graphics2D g2, boolean isSelected, Font font) {
        String text;
        if (isSelectable()) text = fmtDistance.format(getDistance()) + " km   ";
        else text = "(" + fmtDistance.format(getDistance()) + " km)   ";

        AffineTransform before = g2.getTransform();
        Font fontBefore = g2.getFont();
        Color colorBefore = g2.getColor();
        Stroke strokeBefore = g2.getStroke();

        Position3D scrpos = landmark.getScreenpos();
        g2.rotate(Math.toRadians(-90), scrpos.x, scrpos.y);
        g2.setFont(font);
        FontMetrics fontMetrics = g2.getFontMetrics();
        Rectangle2D stringBounds = fontMetrics.getStringBounds(text, g2);
        double width = stringBounds.getWidth();
        // This translate happens in the rotated frame. Subtracting the width makes the text end at
        // the point, and a quarter of the height moves the baseline so the text sits roughly
        // centred on it.
        g2.translate((int) (scrpos.x - width), (int) scrpos.y + stringBounds.getHeight() / 4);

        // The glyph outline is stroked 4 px wide in white and then filled, which leaves a white
        // halo around the text so it stays readable over the map.
        Shape outline = g2.getFont().createGlyphVector(g2.getFontRenderContext(), text).getOutline();

        g2.setColor(Color.WHITE);
        g2.setStroke(new BasicStroke(4));
        g2.draw(outline);
        g2.setColor(isSelected ? Color.GREEN : Color.DARK_GRAY);
        g2.fill(outline);


        g2.setStroke(strokeBefore);
        g2.setColor(colorBefore);
        g2.setFont(fontBefore);
        g2.setTransform(before);
    }

    public enum TYPE {
        UNKNOWN,
        SELECTABLE,
        GENERATED,
        INTERPOLATED,
        DISCONNECTED
    }


    /**
     * Copy with a new type that shares the landmark, the path and the routing mode. The
     * constructor sets the type-1 landmark defaults first, and only then does withMetaCopy fill
     * the remaining nulls, so those defaults win over this item's marker values. Distance, climb,
     * time and the other figures start again at their initial values.
     */
    public TourItem copyWithType(TYPE type) {
        return new TourItem(landmark, pathTo, type, this.getRoutingMode()).withMetaCopy(this);
    }

    private final Landmark landmark;
    private final Path pathTo;
    private final TYPE type;

    private double distance = 0.0;                 // accumulated distance in km
    private double totalclimb = 0.0;                 // accumulated totalclimb
    /**
     * Stays at -Double.MAX_VALUE until setGradient is called; the same holds for
     * gradientLastNamed.
     */
    private double gradient = -Double.MAX_VALUE;
    private double gradientLastNamed = -Double.MAX_VALUE;

    private double time = 0.0;
    private long delay = 0;

    private String customName = null;             // custom name or null
    private String roadbookName = null;          // same as customName but for roadbook
    private String gpsName = null;               // same as customName but for gps
    private boolean showInRoadbook = false;

    private ImmutableList<TourItem> geosynonyms = null;

    private TourItemMarkerType markerType = null;

    private int position = 0;

    private String gpsMarkerType = null;

    /**
     * Both constructors overwrite this value, but the initializer still runs and reads the user
     * settings on each construction.
     */
    private DijkstraEngine.DjkMode routingMode = UserSettings.getInstance().key_ROUTING_MODE.getMode();


    public TourItem(Landmark landmark, Path pathTo, TYPE type, DijkstraEngine.DjkMode djkMode) {
        this.landmark = landmark;
        this.pathTo = pathTo;
        this.type = type;

        // summits are shown in the roadbook with a summit marker
        if (this.landmark.getType() == 1) {
            showInRoadbook = true;
            gpsMarkerType = TourItemMarkerTypeList.GPSMarkerType.Summit.getName();
            markerType = TourItemMarkerTypeList.getTourItemMarkerType(TourItemMarkerTypeList.ItemMarkerType.SUMMIT);
        }

        // Assigned after the landmark defaults; the djkMode argument is stored unchanged.
        this.routingMode = djkMode;
    }

    /**
     * Offset copy. Names, markers, gradients and routing mode are carried over, while time, delay,
     * position and the geosynonym cache start fresh. Distance and climb are shifted, e.g. 12.5 km
     * with offset 40 gives 52.5 km. The type-1 defaults are not applied here.
     */
    public TourItem(TourItem item, double distanceoffset, double totalclimboffset) {
        this.pathTo = item.pathTo;
        this.landmark = item.landmark;
        this.type = item.type;
        this.gradient = item.gradient;
        this.gradientLastNamed = item.gradientLastNamed;
        this.customName = item.customName;
        this.roadbookName = item.roadbookName;
        this.showInRoadbook = item.showInRoadbook;
        this.gpsMarkerType = item.getGPSMarkerType();
        this.gpsName = item.gpsName;
        this.routingMode = item.routingMode;

        if(item.markerType != null) {
            // The marker gets its own copy, so a later change to its symbolTCX does not affect the
            // source item.
            this.markerType = new TourItemMarkerType(item.markerType);
        }

        this.distance = item.distance + distanceoffset;
        this.totalclimb = item.totalclimb + totalclimboffset;
    }

    public Landmark getLandmark() {
        return landmark;
    }

    public boolean isSelectable() {
        return type == TYPE.SELECTABLE;
    }

    public TYPE getType() {
        return type;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getTotalclimb() {
        return totalclimb;
    }

    public void setTotalclimb(double totalclimb) {
        this.totalclimb = totalclimb;
    }


    public double getGradient() {
        return gradient;
    }

    public void setGradient(double gradient) {
        this.gradient = gradient;
    }


    public double getGradientLastNamed() {
        return gradientLastNamed;
    }

    public void setGradientLastNamed(double gradientLastNamed) {
        this.gradientLastNamed = gradientLastNamed;
    }


    public double getTime() {
        return time;
    }

    public void setTime(double time) {
        this.time = time;
    }


    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }


    public void setCustomName(String name) {
        customName = name;
    }

    public String getCustomName() {
        return customName;
    }

    public void setRoadbookName(String name) {
        roadbookName = name;
    }

    public String getRoadbookName() {
        return roadbookName;
    }

    public boolean isShowInRoadbook() {
        return showInRoadbook;
    }

    public void setShowInRoadbook(boolean val) {
        showInRoadbook = val;
    }

    public void setGPSName(String name) {
        this.gpsName = name;
    }

    public String getGPSName() {
        return gpsName;
    }

    public DijkstraEngine.DjkMode getRoutingMode() {
        return routingMode;
    }

    public Path getPathTo() {
        return pathTo;
    }

    /**
     * While the landmark draws, passColor is set to blue and then restored, because the settings
     * object is shared. forcedImg takes priority. Otherwise SELECTABLE and INTERPOLATED items get
     * the highlight image, the small one when scale is below 1000, and the other types get no
     * overlay.
     */
    public void draw(Graphics2D g2, DrawSettings settings, BufferedImage forcedImg) {

        Color oldPassColor = settings.passColor;
        settings.passColor = Color.BLUE;
        landmark.draw(g2, settings, null, null, null);
        settings.passColor = oldPassColor;

        BufferedImage img = null;
        if (forcedImg != null) {
            img = forcedImg;
        } else if (type == TYPE.SELECTABLE || type == TYPE.INTERPOLATED) {
            if (settings.scale < 1000) {
                img = settings.imgHighlightedSmall;
            } else {
                img = settings.imgHighlighted;
            }
        }
        if (img != null) {
            Position3D scrpos = landmark.getScreenpos();
            // Centres the image on the point, e.g. a 24 px image at (100,50) is drawn from
            // (88,38).
            g2.drawImage(img, (int) scrpos.x - img.getWidth() / 2, (int) scrpos.y - img.getHeight() / 2, null);
        }
    }

    /**
     * Same overlay rules as draw, but the landmark is rendered through the Mercator projection and
     * offsets. forcedImg is passed to the landmark and also drawn here.
     */
    public void drawGM(Graphics2D g2, DrawSettings settings,
                       MercatorProjection projection, int zoomlevel, long offsetx, long offsety,
                       BufferedImage forcedImg) {

        Color oldPassColor = settings.passColor;
        settings.passColor = Color.BLUE;
        landmark.drawGM(g2, settings, projection, zoomlevel, null, null, null,
                offsetx, offsety, false, forcedImg, null);
        settings.passColor = oldPassColor;

        BufferedImage img = null;
        if (forcedImg != null) {
            img = forcedImg;
        } else if (type == TYPE.SELECTABLE || type == TYPE.INTERPOLATED) {
            if (settings.scale < 1000) {
                img = settings.imgHighlightedSmall;
            } else {
                img = settings.imgHighlighted;
            }
        }
        if (img != null) {
            Position3D scrpos = landmark.getScreenpos();
            g2.drawImage(img, (int) scrpos.x - img.getWidth() / 2, (int) scrpos.y - img.getHeight() / 2, null);
        }
    }


    public void setMarkerType(TourItemMarkerType markerType) {
        this.markerType = markerType;
    }

    public TourItemMarkerType getMarkerType() {
        return this.markerType;
    }

    public void setGPSMarkerType(String GPSmarkerType) { this.gpsMarkerType = GPSmarkerType; }

    public String getGPSMarkerType() {
        return this.gpsMarkerType;
    }

    public void setMarkerPosition(int position) {
        this.position = position;
    }

    public int getMarkerPosition() {
        return this.position;
    }

    /**
     * With addHtmlTag the content is wrapped in a styled html/body. Without it, the table is
     * prefixed with a rule so it can be appended to other tooltip HTML. Content appears only when
     * showInRoadbook is true; otherwise the result is just the wrapper or an empty string.
     */
    public String getHtmlToolTipText(boolean addHtmlTag) {

        StringBuilder sb = new StringBuilder();
        sb.append(addHtmlTag ?
                        "<html>" +
                                "<style type=\"text/css\">" +
                                ".atooltip {background-color:#88ffffff;color:#555555}" +
                                "</style>" +
                                "<body class=\"atooltip\">"
                        : "");

        if (showInRoadbook) {
            sb.append(addHtmlTag ? "" : "<hr>").append("<table>");
            if (OtherUtils.isValid(customName)) {
                sb.append("<tr><td colspan=\"2\"><b>").append(customName).append("</b></td>");
            }
            if (markerType != null) {
                sb.append("<tr><td><b>").append(markerType.name).append("</b></td><td>").append("wird im Roadbook angezeigt").append("</td>");
            } else {
                sb.append("<tr><td colspan=\"2\">").append("wird im Roadbook angezeigt").append("</td>");
            }
            sb.append("</table>");
        }
        sb.append(addHtmlTag ? "</body></html>" : "");
        return sb.toString();
    }

    @Override
    public String toString() {
        // Leaves out names that are empty or null and a zero position, and writes "null" when
        // there is no path.
        return "TourItem{" +
                 landmark.shortStringName() + " " + type + " " + (pathTo != null ? pathTo.toStringFor(getLandmark()) : "null") +
                (Nullsafe.hasText(customName) ? ", customName='" + customName + "'" : "") +
                (Nullsafe.hasText(roadbookName) ? ", roadbookName='" + roadbookName + "'" : "") +
                (position != 0 ? ", position=" + position : "") +
                '}';
    }
}
