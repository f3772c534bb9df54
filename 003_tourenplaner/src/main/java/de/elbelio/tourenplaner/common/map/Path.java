package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.ImageProvider;
import de.elbelio.tourenplaner.common.geom.DouglasPeucker;
import de.elbelio.tourenplaner.common.tour.GradientColorScheme;
import de.elbelio.tourenplaner.common.tour.GradientProfileSection;
import de.elbelio.tourenplaner.common.tour.Profile;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.Debug;
import de.elbelio.tourenplaner.common.util.ProfileSmoothingHelper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modelliert einen Weg, also einen Weg, der zwei Orte miteinander verbindet. Dabei kann der Weg geradlinig sein, oder
 * aus einer Folge von Punkten bestehen, die eine Straße nachbilden. Aber auch bei geradligen Straßen sollten, um eine
 * Höhenberechnung zu ermöglichen, mehrere Punkte vorhanden sein.
 */
public class Path implements Extent.Contributor, Serializable {

    private static final Logger LOG = LoggerFactory.getLogger(Path.class);
    private static double MIN_ALTITUDE = 0.00000001;
    private static double MIN_DISTNACE = 0.00000001;

    /**
     * Startpunkt des Wegs; kann auch NULL sein, wenn wir nicht referenziert werden.
     */
    protected transient Landmark startPoint = null;

    /**
     * Endpunkt des Wegs; kann auch NULL sein, wenn wir nicht referenziert werden.
     */
    protected transient Landmark endPoint = null;

    /**
     * Modellierung eines Straßenstücks, die Punkte zwischen Start- und Endpunkt.
     */
    protected List<Position3D> points = new ArrayList<Position3D>();

    protected final static BasicStroke dashStroke = new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1f, new float[]{3f, 3f}, 0f);
    protected final static BasicStroke dottedStroke = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, new float[]{2}, 0);

    protected transient MarkedProfileInformation[] markedProfiles = null;


    /**
     * Merker für die Anpassung der Darstellungs-Punkte.
     */
    transient double drawscale = -1;

    /**
     * Menge der Punkte, die zum Zeichnen verwendet werden sollen. Wenn nicht NULL, dann wird <code>points</code>
     * nicht verwendet.
     */
    protected transient List<Position3D> drawpoints = null;

    /**
     * Zusätzliche Länge, die beim Errechnen der Ergebnisse einbezogen werden soll (z.B. TSP).
     */
    public transient double extradist = 0;

    /**
     * ID des Startpunktes der Strecke (bei Graphen). Dies kann andere ID als der Startpunkt haben.
     */
    protected long startID = -1;

    /**
     * ID des Endpunktes der Strecke (bei Graphen). Dies kann andere ID als der Startpunkt haben.
     */
    protected long endID = -1;

    /**
     * ID des Wegs.
     */
    protected long id = -1;

    /**
     * Länge des Wegs.
     */
    protected double laenge = 0;

    /**
     * Priorität des Pfades; -1 steht für unklassifiziert.
     */
    protected long priority = -1;

    /**
     * Zustand des Wegs. Wege mit einem Zustand zwischen 0 und 50 werden gestrichelt gezeichnet.
     */
    protected long state = 0;

    /**
     * Art der Höhenwerte der 3D-Punkte.
     * 1: keine Höhendaten
     * 2: aufgezeichnete Höhendaten
     * -1: noch nicht bestimmt
     */
    protected int heightmode = -1;
    protected transient double maxheight = -1;
    protected transient double minheight = -1;

    protected transient boolean heightCorrected = false;

    /**
     * Import-Versions-ID; nur für Datenbankversion notwendig.
     */
    protected transient int importVersionID = -1;

    /**
     * Name des Wegs.
     */
    protected String name = null;

    /**
     * Authors des Pfades, hier sind Änderungen möglich.
     */
    protected String author = null;

    /**
     * Liste mit den IDs der Wege, auf die dieser Wege aufgeteilt wurde. Der Weg ist unter dieser ID nicht mehr vorhanden
     * (wenn eine serialisierte Route gespeichert wird muss aber der Pfad vorhanden sein).
     */
    protected transient ArrayList<Long> splitinto = null;

    /**
     * Cache für das Bounding Rectangle des Wegs. Es muss bei Veränderungen innerhalb der Wegs zurückgesetzt werden!
     */
    protected transient Extent extent = null;

    protected final transient Extent screenextent = new Extent(new Position3D(0, 0), new Position3D(0, 0));

    transient double heightInfoRatio = 0.0;

    protected HashMap<String, String> hsAdditionalInfo = null;

    /**
     * flag, das gesetzt wird, sobald Dijkstra diesen weg bereits mal als Knoten sah
     */
    public transient boolean touchedByDijkstra = false;

    public static final long serialVersionUID = 1L;


    public class MarkedProfileInformation {
        int idxStart = -1;
        int idxEnd = -1;
        int iDirection = 0;
        boolean bIgnore = false;
        boolean bVerySteep = false;
        Position3D markpos = null;
        Position3D directionPos = null;
    }

    /**
     * Erzeugt einen Teilpfad, der die Eigenschaften des gegebenen Pfads übernimmt (ohne Punkte).
     */
    private Path(Path path) {
        this.split = true;
        this.state = path.state;
        this.heightmode = path.heightmode;
        this.heightCorrected = path.heightCorrected;
        this.heightInfoRatio = path.heightInfoRatio;
        this.author = path.author;
        this.name = path.name;
    }

    public Path() {
        this.split = false;
    }


    /**
     * Erzeugt einen Dummy-Pfad für den ersten Punkt einer Tour: Start- und Endpunkt sind identisch, die Länge ist 0.
     */
    public static Path dummyPathForStartTourItem(Landmark newmark) {
        // The same landmark serves as both ends with length 0, so the path has no extent in
        // distance.
        Path dummyPathForFirst = new Path();
        dummyPathForFirst.setStartPoint(newmark);
        dummyPathForFirst.setEndPoint(newmark);
        dummyPathForFirst.setLaenge(0);
        return dummyPathForFirst;
    }


    public String toString() {


        return toStringFor(null);
    }


    /**
     * Diese Funktion dient dazu, den Pfad vom Gesichtspunkt des Startpunktes anzuzeigen; ist <code>to</code> der
     * Startpunkt, so drehen wir Start- und Endpunkte, sowie die Koordinaten.
     *
     * @param to Landmark, in dessen Richtung der Pfad dargestellt werden soll.
     * @return Zeichenkette zur Darstellung des Pfads.
     */
    public String toStringFor(Landmark to) {
        // The positions are compared with the landmark positions below. A "!" in the output marks
        // a path whose end point does not lie exactly on its landmark.
        Position3D first = points.isEmpty() ? null : points.get(0);
        Position3D last = points.isEmpty() ? null : points.get(points.size() - 1);
        String link = "-";
        Landmark lastM = endPoint;
        Landmark firstM = startPoint;
        if (to != null) {
            // Seen from the start point, the path is shown reversed with "~" as the link sign, so
            // the given landmark appears last.
            if (to == firstM) {
                link = "~";
                Position3D tmp = last;
                last = first;
                first = tmp;
                Landmark tmpM = lastM;
                lastM = firstM;
                firstM = tmpM;
            }
        }
        String idstr = id + "";
        // Only the head and tail of the id are shown, to keep debug lines short.
        StringBuilder sb = new StringBuilder().append("[").append(Debug.headString(idstr, 2)).append('~').append(Debug.tailString(idstr, 3)).append("[").append(points.size()).append("]=");
        sb.append(firstM == null ? "(null:" + startID + ")" : firstM.shortString());
        if (firstM != null && !firstM.position.equals(first))
            sb.append("!");
        sb.append(link).append(">");
        sb.append(lastM == null ? "(null:" + endID + ")" : lastM.shortString());
        if (lastM != null && !lastM.position.equals(last))
            sb.append("!");
        sb.append("]");
        return sb.toString();
    }

    public Landmark getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(Landmark startPoint) {
        this.startPoint = startPoint;
    }

    public Landmark getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(Landmark endPoint) {
        this.endPoint = endPoint;
    }

    public Position3D getFirstPosition() {
        List<Position3D> points = getPoints();
        if (points == null || points.size() == 0)
            return null;
        return points.get(0);
    }

    public Position3D getLastPosition() {
        List<Position3D> points = getPoints();
        if (points == null || points.size() == 0)
            return null;
        return points.get(points.size() - 1);
    }

    /**
     * Create a html tooltip with the gradient of the path on given matchposition.
     *
     * @param pointOnPath The matchposition to get the right gradient from
     * @return Object-array: [0] html-String for tooltip, [1] absolute gradient as double
     */
    public Object[] getHTMLToolTipText(MatchPosition pointOnPath) {
        Object[] rc = {null, null};
        if (getHeightmode() != 2)
            return getNoHeightHtmlToolTip(rc);
        // Create gradientprofile for the path
        Profile profile = new Profile();
        profile.addPath(this, this.startPoint, 0.0, true);
        List<GradientProfileSection> gradientprofile = profile.getGradientProfile(0.1, true);
        // The profile steps are 0.1 km, so each section covers 100 m of pathlen. For example, 250
        // m maps to index 2. The index is then clamped to the valid range.
        int idx = (int) (pointOnPath.pathlen / 100);
        if (idx >= gradientprofile.size())
            idx = gradientprofile.size() - 1;
        if (idx < 0)
            idx = 0;
        // This check comes after the clamping, where an empty profile would have set idx to -1 and
        // then 0. Only here is the empty case caught, before any get.
        if (gradientprofile.size() == 0)
            return getNoHeightHtmlToolTip(rc);
        GradientProfileSection section = gradientprofile.get(idx);
        double gradient = Math.abs(section.getGradient());
        GradientColorScheme scheme = new GradientColorScheme();
        Color backgroundcolor = scheme.getColor(gradient);
        DecimalFormat fmt = new DecimalFormat("#,##0.0");
        // getRGB of an opaque colour gives eight hex digits with a leading alpha byte of ff.
        // substring(2) keeps only rrggbb.
        String rgb = Integer.toHexString(backgroundcolor.getRGB());
        rgb = rgb.substring(2);
        StringBuilder sb = new StringBuilder();
        sb.append("<html>" + "<style type=\"text/css\">" + ".atooltip " + "{" + "background-color:#");
        sb.append(rgb);
        // Text turns white on colours with little green, since those are dark enough that black
        // would be hard to read.
        String foreground = Integer.toHexString((backgroundcolor.getGreen() < 100) ? Color.WHITE.getRGB() : Color.BLACK.getRGB()).substring(2);
        // The "88" appended to the six-digit colour forms an eight-digit CSS colour, making the
        // tooltip background about half transparent.
        sb.append("88;" + "color:#" + foreground + ";" + "}" + "</style>" + "<table class=\"atooltip\">");
        if (UserSettings.getInstance().key_TOOLTIP_SHOW_ID.getBoolean())
            sb.append("<tr><td colspan=\"2\">").append("<b>").append(this.getId()).append("</td></tr>");
        sb.append("<tr><td>").append(TPStrings.get("COMMON_ALTITIUDE")).append(":</td><td>").append(fmt.format(pointOnPath.position.getZ()) + " m").append("</td></tr>");
        sb.append("<tr><td>").append(TPStrings.get("COMMON_GRADIENT")).append(":</td><td>").append(fmt.format(gradient) + " %").append("</td></tr>");
        sb.append("</table>");
        sb.append("</html>");
        rc[0] = sb.toString();
        rc[1] = gradient;
        return rc;
    }

    private Object[] getNoHeightHtmlToolTip(Object[] rc) {
        if (UserSettings.getInstance().key_TOOLTIP_SHOW_ID.getBoolean()) {
            StringBuilder sb = new StringBuilder();
            sb.append("<html><table>").append("<tr><td><b>").append(this.getId()).append("</b></td></tr>").append("<tr><td>").append(TPStrings.get("MSG_NOHEIGHTINFO")).append("</td></tr>").append("</table></html>");
            rc[0] = sb.toString();
        } else {
            rc[0] = TPStrings.get("MSG_NOHEIGHTINFO");
        }
        return rc;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public double getLaenge() {
        // The transient extra distance is always added, so the stored laenge and the reported
        // length differ whenever extradist is set.
        return laenge + extradist;
    }

    public void setLaenge(double laenge) {
        this.laenge = laenge;
    }

    public long getPriority() {
        return priority;
    }

    public void setPriority(long priority) {
        this.priority = priority;
    }

    public long getState() {
        return state;
    }

    public void setState(long state) {
        this.state = state;
    }

    public void setKoordinaten(String koordinaten) {
        Position3D startpos = null;
        Position3D endpos = null;

        // The landmark positions frame the parsed points. A first point within 0.001 of the start
        // is dropped, and a last point within 0.001 of the end is replaced by it.
        Landmark mark = this.getStartPoint();
        if (mark != null)
            startpos = mark.getPosition();
        mark = this.getEndPoint();
        if (mark != null)
            endpos = mark.getPosition();

        setPointsFromKoordinatenString(koordinaten, null, startpos, endpos);
    }


    public void addPoint(String koordinaten) {
        try {
            Position3D next = new Position3D(koordinaten, " ");
            add(next, null);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e);
        }

    }

    public List<Long> getSplitinto() {
        return splitinto;
    }

    /**
     * Hinzufügen eines Punktes zu diesem Weg.
     *
     * @param o Hinzuzufügender Position3D.
     */
    public boolean add(Position3D o, List<Position3D> pointlist) {
        // A null list means this path's own points. Callers building points for another list pass
        // it explicitly.
        if (pointlist == null)
            return this.points.add(o);
        else
            return pointlist.add(o);
    }

    /**
     * Ersetzt einen Punkt in diesem Weg.
     *
     * @param objToReplace Zu ersetzender Position3D (identifiziert).
     * @param objReplace   Einzusetzender Position3D.
     */
    public boolean replace(Position3D objToReplace, Position3D objReplace, List<Position3D> pointlist) {
        Position3D obj = null;
        if (pointlist == null) {
            // Points are matched with equals, so the first equal position is replaced, not
            // necessarily the same object.
            int idx = this.points.indexOf(objToReplace);
            if (idx == -1)
                return false;
            obj = this.points.set(idx, objReplace);
        } else {
            int idx = pointlist.indexOf(objToReplace);
            if (idx != -1)
                obj = pointlist.set(idx, objReplace);
        }
        // The result is true only when the replaced element was not null.
        return obj != null;
    }

    public void draw(Graphics2D g2, DrawSettings settings, boolean bTestExtent) {

        draw(g2, settings, null, null, null, bTestExtent);
    }

    public List<Position3D> getPoints() {
        return points;
    }

    /**
     * Diese Funktion gibt eine Liste mit den Punkten des Wegs. Von den Punkten wird die Richtung geprüft, so dass die
     * Liste an dem Ende beginnt, das dem gegebenen Landmark näher liegt.
     *
     * @param from Landmark, von dem aus gesehen wir starten.
     * @return Liste mit Position3D-Punkten der Strecke.
     */
    public List<Position3D> getPointsDirected(Landmark from) {
        // When the end is closer to from, a reversed copy is returned. Otherwise the path's own
        // list is returned, so changes to the result then change this path.
        List<Position3D> rc = getPoints();
        if (from == null || rc.size() < 2)
            return rc;
        Position3D posfrom = from.getPosition();

        Position3D pos1 = rc.get(0);
        Position3D pos2 = rc.get(rc.size() - 1);
        double dist1 = CoordinateUtils.getCoordDistance(posfrom, pos1);
        double dist2 = CoordinateUtils.getCoordDistance(posfrom, pos2);
        if (dist2 < dist1) {
            List<Position3D> newlist = new ArrayList<Position3D>();
            for (int i = rc.size() - 1; i >= 0; i--)
                newlist.add(rc.get(i));

            rc = newlist;
        }

        return rc;
    }

    /**
     * Diese Überprüft, ob der Weg zwischen den gegebenen Punkten verläuft.
     *
     * @param mark1 Erster Punkt.
     * @param mark2 Zweiter Punkt.
     * @return TRUE, wenn die Strecke diese Punkte verbindet.
     */
    public boolean connects(Landmark mark1, Landmark mark2) {
        // Only the ids of the landmarks are compared, in both directions. Without both end points
        // the path never connects anything.
        if (startPoint == null || endPoint == null)
            return false;

        if (startPoint.getId() == mark1.getId() && endPoint.getId() == mark2.getId())
            return true;

        return startPoint.getId() == mark2.getId() && endPoint.getId() == mark1.getId();
    }

    /**
     * Zeichnet den Weg.
     *
     * @param g2          Graphics-Objekt, in das wir zeichnen sollen
     * @param settings    Einstellungen für die Darstellung
     * @param forcecolor  Farbe, die zur Darstellung verwendet werden sollen, wenn nicht NULL; andernfalls wird die
     *                    Standard-Farbe
     * @param forcewidth  Breite, die genutzt werden soll, wenn nicht NULL; andernfalls wird die
     *                    Standard-Breite
     * @param forcestroke Strichart, die genutzt werden soll, wenn nicht NULL
     * @param bTestExtent TRUE, wenn Wege außerhalb des sichtbaren Bereichs übersprungen werden sollen
     */
    public void draw(Graphics2D g2, DrawSettings settings, Color forcecolor, Float forcewidth, Stroke
            forcestroke, boolean bTestExtent) {

        if (forcecolor == null)
            // die markierte Farbe erzwingen
            if (settings.getMarkPathMode() != 0) {
                if (isMarked(settings.getMarkPathMode(), settings)) {
                    forcecolor = DrawSettings.markedPathColor;
                } else if (settings.isSuppressNonHighlightedPaths()) {
                    return;
                }
            }

        // Ohne erzwungene Farbe werden bei großem Maßstab manche Wege ausgeblendet
        if (forcecolor == null && settings.scale > 30000) {
            // This branch sits inside the scale > 30000 check, so the scale < 300 condition can
            // never hold here.
            if (!settings.showAllPaths && priority <= 30 && settings.scale < 300) {
                LOG.debug("PATH NOT VISIBLE: settings.scale");
                return;
            }
            // Wege zu Nutzer-Landmarks werden dann nicht gezeichnet
            if (this.getStartPoint() instanceof UserLandmark || this.getEndPoint() instanceof
                    UserLandmark) {
                LOG.debug("PATH NOT VISIBLE: UserLandmark");
                return;
            }
        }
        // Nicht akzeptierte Strecken und Fähren ausblenden
        if (!settings.isShowNotAcceptedRoads()) {
            if (this.getState() > 0 && this.getState() < UserSettings.getInstance().key_PATH_ACCEPTEDSTATE.get()) {
                LOG.debug("PATH NOT VISIBLE: ACCEPTEDSTATE");
                return;
            } else if (this.getFerry() == 1 && !UserSettings.getInstance().key_PATH_ACCEPTFERRY.getBoolean()) {
                LOG.debug("PATH NOT VISIBLE: FERRY");
                return;
            }
        }


        // A path that has been split into successors is never drawn, even when a colour or stroke
        // is forced.
        if (splitinto != null)
            return; // Wege, die einen "Nachfolger" haben, werden gar nicht gezeichnet

        // Wenn wir ausserhalb des sichtbaren Bildschirms liegen, abbrechen.
        if (extent == null)
            getExtent();
        // The extent is only trusted when valid. A path with no points gives an invalid extent and
        // is then never skipped here.
        if (bTestExtent && extent.isValid() && extent.isDisjunct(settings.userextent)) {
            return;
        }

        float width = forcewidth != null ? forcewidth : 1;
        // Unclassified paths are shown red in this mode and override any marked colour chosen
        // above.
        if (settings.isMarkNotclassifiedPaths() && priority == -1) {
            forcecolor = Color.red;
        }

        // Stroke and colour are saved here and restored at the end of the method. Any early return
        // added after this point would leave the Graphics2D changed.
        Stroke oldstroke = g2.getStroke();
        Color oldcolor = g2.getColor();

        // Farbe setzen, wenn notwendig
        if (forcecolor != null)
            g2.setColor(forcecolor);
        else {
            // Fähren und gesperrte Wege heller darstellen
            if (getFerry() == 1 || getForbidden() == 1)
                g2.setColor(Color.lightGray);
            else
                g2.setColor(Color.gray);
        }
        if (forcestroke != null) {
            g2.setStroke(forcestroke);
        } else if (getFerry() == 1 || getForbidden() == 1) {
            g2.setStroke(dottedStroke);
        } else {
            // einfache Breite
            if (getState() > 0 && getState() < 50) {
                g2.setStroke(dashStroke);
            } else {
                g2.setStroke(new BasicStroke(width));
            }
        }
        // Punkte für zukünftiges Zeichnen ermitteln, falls notwendig
        setDrawPoints(settings);

        List<Position3D> currentlist = this.drawpoints;

        // Squared size of one pixel in world units. It is compared with distanceSq in drawSection,
        // so there is no square root per point.
        double maxdrawabledistance = settings.gradperpixel * settings.gradperpixel;
        drawSection(g2, settings, 0, currentlist.size(), currentlist, maxdrawabledistance);

        // Steile Abschnitte hervorheben
        if (UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS.getBoolean()) {
            // sind die Steigungsdaten ggf noch nicht gesammelt wurden
            if (markedProfiles == null) {
                // Steep sections are computed lazily once per path and cached. resetMarkedProfiles
                // must be called for a changed limit or changed points to take effect.
                compileMarkedProfiles(0.1, UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS_LIMIT.getDouble());
            }

            if (markedProfiles != null) {
                g2.setStroke(settings.highlightGradientStroke);
                g2.setColor(Color.orange);

                for (MarkedProfileInformation markedProfile : markedProfiles) {
                    // Marked sections use the full point list, not drawpoints, because the stored
                    // indices refer to getPoints().
                    drawSection(g2, settings, markedProfile.idxStart, markedProfile.idxEnd, getPoints(), maxdrawabledistance);

                    // Den Steigungs-Marker zeichnen wir erst ab einem bestimmten Maßstab
                    if (settings.scale >= 5000) {
                        Position3D pos = markedProfile.markpos;
                        Point2D scrpos3 = settings.userToScreen(pos);
                        Point2D scrposX = settings.userToScreen(markedProfile.directionPos);
                        // The angle is measured clockwise from screen-up, with the y difference
                        // inverted because screen y grows downwards.
                        double angle = Math.atan2(scrposX.getX() - scrpos3.getX(), scrpos3.getY() - scrposX.getY()) * 180.0 / Math.PI;
                        if (markedProfile.iDirection == 2)
                            angle += 180.0; // Gefälle: Symbol umdrehen
                        BufferedImage img;

                        if (markedProfile.bVerySteep)
                            img = ImageProvider.getBufferedImage("SteigungDoppelt.gif");
                        else
                            img = ImageProvider.getBufferedImage("Steigung.gif");
                        AffineTransform oldat = g2.getTransform();
                        AffineTransform at = new AffineTransform();
                        // The image is placed centred on the marker position and rotated about its
                        // own centre. The previous transform is put back right after drawing.
                        int x = (int) scrpos3.getX() - img.getWidth() / 2;
                        int y = (int) scrpos3.getY() - img.getHeight() / 2;
                        at.translate(x, y);
                        at.rotate(angle * Math.PI / 180.0, img.getWidth() / 2.0, img.getHeight() / 2.0);
                        g2.setTransform(at);
                        g2.drawImage(img, 0, 0, null);
                        g2.setTransform(oldat);
                    }
                }
            }
        }

        g2.setStroke(oldstroke);
        g2.setColor(oldcolor);
    }

    /**
     * Zeichnet einen Linienzug ab der angegebenen Position in der Punktliste
     *
     * @param g2                  Paint-Objekt
     * @param settings            Einstellungen, in denen die Transformation vom Welt- ins Bildschirmkoordinatensystem steht
     * @param startpos            Start-Position (idx in der pointlist)
     * @param endpos              End-Position (idx in der pointlist, exklusiv)
     * @param pointlist           Punkte der Linie
     * @param maxdrawabledistance Quadrat der Ausdehnung eines Pixels in Weltkoordinaten
     */
    public void drawSection(Graphics2D g2, DrawSettings settings, int startpos, int endpos, List<Position3D> pointlist, double maxdrawabledistance) {
        Point2D scrpos;
        Point2D scrpos2;
        int col;

        if (startpos < 0 || startpos >= pointlist.size())
            return;

        Position3D p1 = pointlist.get(startpos);

        for (col = startpos + 1; col < endpos && col < pointlist.size(); col++) {
            Position3D test = pointlist.get(col);
            Position3D p2;
            // The last point of the range is always drawn to, so a section never ends short of its
            // final point.
            if (col == endpos - 1)
                p2 = test;
            else
                p2 = p1.distanceSq(test) > 5 * maxdrawabledistance ? test : null; // nur Punkte, die weit genug weg liegen
            if (p2 != null) {

                scrpos = settings.userToScreen(p1);
                scrpos2 = settings.userToScreen(p2);
                // Screen y below 0 is above the visible area. Segments entirely above it are not
                // drawn.
                if (scrpos.getY() < 0 && scrpos2.getY() <= 0) {
                    // beide Punkt außerhalb; nicht zeichnen (y=0 ist schon oberhalb des Sichtfelds
                } else if (scrpos.getY() < 0 || scrpos2.getY() <= 0) {
                    // The points are ordered so that scrpos is the one above the top edge. The
                    // clipping below can then always interpolate from scrpos towards scrpos2.
                    if (scrpos2.getY() < 0.1) { // tauschen
                        Point2D temp = scrpos;
                        scrpos = scrpos2;
                        scrpos2 = temp;
                    }
                    if (scrpos.getY() < 0.1) {
                        // wir müssen von y=0 aus die Linie zeichnen
                        double deltay = scrpos2.getY() - scrpos.getY();
                        double deltax = scrpos2.getX() - scrpos.getX();
                        // frac is the share of the segment that lies above y = 0. For example, y
                        // from -10 to 30 gives frac = 10 / 40 = 0.25, so the drawn line starts a
                        // quarter of the way along x.
                        double frac = -scrpos.getY() / deltay;
                        double newx = scrpos.getX() + frac * deltax;
                        g2.draw(new Line2D.Double(newx, 0, scrpos2.getX(), scrpos2.getY()));
                    }
                } else {
                    g2.draw(new Line2D.Double(scrpos.getX(), scrpos.getY(), scrpos2.getX(), scrpos2.getY()));
                }
                // p1 only advances when a segment was actually handled. Skipped points therefore
                // merge into the next longer segment instead of being lost.
                p1 = p2;
            }
        }

    }

    /**
     * erzeugt, ggf. nocutz einem veränderten Maßstab, die Liste der zum Zeichnen benötigten Punkte. Die Punkte werden
     * mit dem DouglasPeuker-Verfahren reduziert. Das Ergebnis wird unter <code>drawpoints</code> abgelegt. Kann die
     * Reduktion nicht stattfinden, so wird <code>drawpoints</code> einfach auf <code>points</code> gesetzt.
     *
     * @param settings gibt den Maßstab an, der zur Reduktion verwendet werden soll.
     * @return die Punkte zum Zeichnen
     */
    public List<Position3D> setDrawPoints(DrawSettings settings) {
        if (settings.scale != 0) {
            double change = settings.scale / drawscale;
            // drawscale starts at -1, so the first ratio is negative and always triggers a
            // reduction. After that the points are only reduced again once the scale has more than
            // doubled or halved. At scale 1000 that means above 2000 or below 500.
            if (change > 2 || change < 0.5) {
                drawscale = settings.scale;
                // The tolerance 1 / scale shrinks as the scale grows, so larger scales keep more
                // points. The result replaces drawpoints and is reused until the scale changes by
                // a factor of two or resetDrawPoints is called.
                drawpoints = DouglasPeucker.reducePointList(this.points, 1 / settings.scale, false);
            }
        }
        // With scale 0 no reduction is done, and drawing falls back to the full point list.
        if (drawpoints == null)
            drawpoints = points;
        return drawpoints;
    }

    /**
     * Zürcksetzen der draw-points; auch notwendig, wenn wir die Punkte des Wegs nachträglich geändert haben
     */
    public void resetDrawPoints() {
        this.drawpoints = null;
        this.drawscale = -1;
    }

    /**
     * Errechnung der Länge des Wegs durch paarweises Ausrechnen der Entferungen. Dies entspricht sinngemäß der
     * Entfernungsmessung in openStreetMap.
     *
     * @return Geschätzte Länge in Kilometer.
     */
    public double estimateLength() {
        return estimateLength(this, true);
    }

    /**
     * Errechnung der Länge des Wegs durch paarweises Ausrechnen der Entferungen. Dies entspricht sinngemäß der
     * Entfernungsmessung in openStreetMap.
     *
     * @return Geschätzte Länge in Kilometer.
     */
    public static double estimateLength(Path path) {
        return estimateLength(path, true);
    }

    /**
     * Errechnung der Länge des Wegs durch paarweises Ausrechnen der Entferungen. Dies entspricht sinngemäß der
     * Entfernungsmessung in openStreetMap.
     *
     * @return Geschätzte Länge; mit bRound in Kilometer.
     */
    public static double estimateLength(Path path, boolean bRound) {
        double len = 0;
        List<Position3D> points = path.getPoints();
        for (int i = 0; i < points.size() - 1; i++) {
            Position3D p1 = points.get(i);
            Position3D p2 = points.get(i + 1);
            double simplelen = CoordinateUtils.getRealDistance(p1.getY(), p1.getX(), p2.getY(), p2.getX());
            if (Double.isNaN(simplelen))
                continue;
            len += simplelen;
        }
        if (bRound) {
            // The multiply and divide by 1000 cancel, so this truncates the metre total to whole
            // metres and returns kilometres. For example, 1234.9 m becomes 1234 and then 1.234; it
            // is never rounded up.
            len = ((int) (len * 1000.0 / 1000.0)) / 1000.0;
        }
        return len;
    }

    /**
     * Fügt die Punkte aus der Koordinaten-Zeichenkette hinzu.
     *
     * @param koordinaten Koordinaten, durch Leerzeichen oder Zeilenumbrüche getrennt
     * @param pointlist   Liste, die verwendet werden soll; NULL für "unsere" Liste
     */
    public void setPointsFromKoordinatenString(String koordinaten, List<Position3D> pointlist) {
        this.setPointsFromKoordinatenString(koordinaten, pointlist, null, null);
    }


    public String getReducedPathAsString(int maxPoints, double distanceperpoint) {
        String strReducedPath;
        boolean bDebug = false;
        // With neither a count nor a spacing given, the path is reduced to 10 points.
        if (maxPoints <= 0 && distanceperpoint <= 0.0001) {
            maxPoints = 10;
        } else if (maxPoints <= 0) {
            double estimatedlength = this.estimateLength(this);
            if (estimatedlength > 0.0001) {
                // estimateLength returns kilometres, so distanceperpoint is in kilometres too. For
                // example, 12.3 km at 0.5 gives 24.6 + 0.5 = 25.1, which becomes 25 points.
                maxPoints = ((int) (estimatedlength / distanceperpoint + 0.5));
                System.out.println("Geschätzte Länge: " + estimatedlength);
                System.out.println("Anzahl Stützpunkte: " + maxPoints);
            }
        }
        // At least the two end points are always kept.
        maxPoints = Math.max(2, maxPoints);
        StringBuilder sbReducedPath = new StringBuilder(100);
        List<Position3D> points = this.getPoints();
        List<Position3D> neuerWeg = new ArrayList<Position3D>(points);
        // Each pass removes one point next to the shortest remaining segment until maxPoints is
        // reached. The first and last points are never removed.
        while (neuerWeg.size() > maxPoints) {
            int idxKleinsterAbstand = -1;
            double dblKleinsterAbstand = 1E12;
            double dblAbstandDavor = 0;
            double dblAbstandDanach = 0;
            double dblLetzterAbstand = 0;
            for (int i = 0; i < neuerWeg.size() - 1; i++) {
                Position3D p1 = neuerWeg.get(i);
                Position3D p2 = neuerWeg.get(i + 1);
                // Squared planar distance in coordinate units. It is enough for finding the
                // minimum and needs no square root.
                double Abstand = (p2.x - p1.x) * (p2.x - p1.x) + (p2.y - p1.y) * (p2.y - p1.y);
                if (Abstand < dblKleinsterAbstand) {
                    dblKleinsterAbstand = Abstand;
                    dblAbstandDavor = dblLetzterAbstand;
                    idxKleinsterAbstand = i;
                } else if (i == idxKleinsterAbstand + 1) {
                    dblAbstandDanach = Abstand;
                }
                dblLetzterAbstand = Abstand;
            }
            // Ist der kürzeste Abstand zwischen den ersten 2 Punkt
            if (idxKleinsterAbstand == 0) {
                neuerWeg.remove(1);
            }
            // Ist der kürzeste Abstand zwischen den letzten 2 Punkt
            else if (idxKleinsterAbstand == neuerWeg.size() - 2) {
                neuerWeg.remove(neuerWeg.size() - 2);
            }
            // Entfernen des kürzeren Abstands
            else if (dblAbstandDavor < dblAbstandDanach) {
                neuerWeg.remove(idxKleinsterAbstand);
            } else {
                neuerWeg.remove(idxKleinsterAbstand + 1);
            }

        }
        DecimalFormat fmt = new DecimalFormat("0.0####");
        for (Position3D p1 : neuerWeg) {
            // The replace guards against locales that format decimals with a comma.
            sbReducedPath.append(fmt.format(p1.x).replaceAll(",", "."));
            sbReducedPath.append(",");
            sbReducedPath.append(fmt.format(p1.y).replaceAll(",", "."));
            // Each point is written as x,y,0 followed by a space, with the height always zero.
            sbReducedPath.append(",0 ");
        }

        strReducedPath = sbReducedPath.toString();
        return strReducedPath;
    }


    public void setPointsFromKoordinatenString(String koordinaten, List<Position3D> pointlist,
                                               Position3D start, Position3D end) {
        if (koordinaten == null)
            return;

        int count = 0;
        Position3D next = null;

        if (start != null) {
            add(start, pointlist);
        }
        List<Position3D> targetlist = pointlist == null ? this.points : pointlist;
        int sizeBeforeParse = targetlist.size();

        try {
            // Tokens are first split on spaces. If any token fails to parse, the points added so
            // far are removed again and parsing restarts on line breaks.
            StringTokenizer tok = new StringTokenizer(koordinaten, " ");
            String s;
            while (tok.hasMoreTokens()) {
                s = tok.nextToken();
                s = s.trim();
                if (s.length() == 0)
                    continue;
                next = new Position3D(s);
                // Bei den ersten coordinaten prüfen wir, ob der Punkt nicht vielleicht in der Nähe des Vaters ist
                if (count == 0 && start != null) {
                    // Es kann vorkommen, daß das Kind (wegen Rundungsfehlern) *fast* auf dem Elter liegt.
                    // Eine kleine Distanz ist aber nicht schädlich. Wir prüfen das daher einfach mal.
                    double dist = CoordinateUtils.getCoordDistance(start, next);
                    // A first point closer than 0.001 to the start is left out, so the start is
                    // not stored twice. The distance unit is that of getCoordDistance.
                    if (dist >= 0.001)
                        add(next, pointlist);
                } else {
                    add(next, pointlist);
                }
                count++;
            }
        } catch (Exception e) {
            while (targetlist.size() > sizeBeforeParse)
                targetlist.remove(targetlist.size() - 1);
            count = 0;
            next = null;
            try {
                StringTokenizer tok = new StringTokenizer(koordinaten, "\n");
                String s;
                while (tok.hasMoreTokens()) {
                    s = tok.nextToken();
                    s = s.trim();
                    if (s.length() == 0)
                        continue;

                    next = new Position3D(s);
                    // Bei den ersten coordinaten prüfen wir, ob der Punkt nicht vielleicht in der Nähe des Vaters ist
                    if (count == 0 && start != null) {
                        // Es kann vorkommen, daß das Kind (wegen Rundungsfehlern) *fast* auf dem Elter liegt.
                        // Eine kleine Distanz ist aber nicht schädlich. Wir prüfen das daher einfach mal.
                        double dist = CoordinateUtils.getCoordDistance(start, next);
                        if (dist >= 0.001)
                            add(next, pointlist);
                    } else
                        add(next, pointlist);
                    count++;
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                System.out.println("#### Exception für Path: " + this.id);
            }
        }

        // next is the last parsed point. If it lies within 0.001 of the end, it is replaced by the
        // end position itself. Otherwise the end is not appended, and it is appended only when no
        // point was parsed at all.
        if (end != null) {
            if (next != null) {
                double dist = CoordinateUtils.getCoordDistance(end, next);
                // Wird der neue Endpunkt nahe genug am aktuellen Punkt liegen?
                if (dist < 0.001)
                    replace(next, end, pointlist);
            } else
                add(end, pointlist);
        }

    }

    /**
     * Diese Funktion dreht den Weg um, d.h. wir drehen einfach das Positionarray um.
     */
    public void reverse() {
        List<Position3D> newpoints = new ArrayList<Position3D>();
        for (int i = points.size() - 1; i >= 0; i--)
            newpoints.add(points.get(i));

        this.points = newpoints;
    }


    /**
     * Erzeugt über die Punktliste des Wegs eine Zeichenkette, die die Koordinaten des Wegs
     * beinhaltet.
     *
     * @return Zeichenkette der Form x1,y1,z1 x2,y2,z2 ...
     */
    public String getPointsAsKoordinatenString() {
        StringBuilder rc = new StringBuilder(100);
        List<Position3D> points = this.getPoints();
        // Up to six decimals are kept. The comma replacement makes the output independent of the
        // default locale.
        DecimalFormat fmtPosition = new DecimalFormat("##0.0#####");
        for (Position3D point : points) {
            if (rc.length() > 0) {
                rc.append(' ');
            }
            rc.append(fmtPosition.format(point.getX()).replaceAll(",", "."));
            rc.append(',');
            rc.append(fmtPosition.format(point.getY()).replaceAll(",", "."));
            rc.append(',');
            String s = fmtPosition.format(point.getZ()).replaceAll(",", ".");
            rc.append(s);
        }
        return rc.toString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the author
     */
    public String getAuthor() {
        return author;
    }

    /**
     * @param author the author to set
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * ID des Startpunktes der Strecke (bei Graphen). Dies kann andere ID als der Startort haben.
     */
    public long getStartID() {
        return startID;
    }

    /**
     * ID des Startpunktes der Strecke (bei Graphen). Dies kann andere ID als der Startort haben.
     */
    public void setStartID(long startID) {
        this.startID = startID;
    }

    /**
     * ID des Endpunktes der Strecke (bei Graphen). Dies kann andere ID als der Startort haben.
     */
    public long getEndID() {
        return endID;
    }

    /**
     * ID des Endpunktes der Strecke (bei Graphen). Dies kann andere ID als der Startort haben.
     */
    public void setEndID(long endID) {
        this.endID = endID;
    }

    /**
     * Diese Funktion liefert die Entfernung des Punkts vom Straßenzug (über die nächstgelegene Position auf dem Weg).
     *
     * @param point Punkt, dessen Entfernung bestimmt werden soll
     * @return Entfernung; Double.MAX_VALUE, wenn keine Position gefunden wurde
     */
    public double getMinimalDistance(Point2D.Double point) {
        double rc = Double.MAX_VALUE;

        Point2D.Double pos = getMinimalDistancePosition(point);
        if (pos != null)
            rc = CoordinateUtils.getRealDistance(point, pos);

        return rc;
    }

    /**
     * Diese Funktion liefert die Position, die von point am nächsten auf der Linie liegt. Bei zwei Punkten berechnen
     * wir die Strecke zwischen den Punkten (OHNE Sonderfälle, d.h. es kann sein, daß wir den falschen Punkt zurückgeben).
     *
     * @param point Punkt, zu dem die nächste Position gesucht wird
     * @return Position3D mit der Position; NULL bei Problemen
     */
    public Point2D.Double getMinimalDistancePosition(Point2D.Double point) {
        double mindistance = Double.MAX_VALUE;
        Position3D rc = null;

        List<? extends Point2D.Double> actpoints = getPoints();
        if (actpoints.size() < 2)
            return null; // Besser statt exception...

        // Al die Punkte durchlaufen, wir bestimmen jeweils die Distanz zur nächsten Linie.
        for (int i = 0; i < actpoints.size() - 1; i++) {
            Point2D.Double p1 = actpoints.get(i);
            Point2D.Double p2 = actpoints.get(i + 1);

            double dist = Double.MAX_VALUE;

            double Sx, Sy;
            // A vertical or horizontal segment would give an infinite or zero slope. These cases
            // use the axis-aligned foot point directly.
            if (p1.getX() == p2.getX()) { // Hilfslinie vertikal
                Sx = p1.getX();
                Sy = point.getY();
            } else if (p1.getY() == p2.getY()) { // Hilfslinie horizontal
                Sx = point.getX();
                Sy = p1.getY();
            } else {
                // Lotfußpunkt auf der Geraden durch p1 und p2
                double X2 = p2.getX() - p1.getX();
                double Y2 = p2.getY() - p1.getY();
                // m1 is the slope of the segment and m2 that of the perpendicular through point.
                // (Sx, Sy) is where the two lines meet.
                double m1 = Y2 / X2;
                double m2 = -1 / m1;
                double t1 = p1.getY() - m1 * p1.getX();
                double t2 = point.getY() - m2 * point.getX();
                Sx = (t2 - t1) / (m1 - m2);

                Sy = (m1 * t2 - m2 * t1) / (m1 - m2);
            }

            // Wir prüfen, ob die direkte Verbindung vom Punkt auf der Linie liegt, oder aber nur mit einer der Endpunkte verbunden werden kann,
            // dann auch der Endpunkt verwendet wird.
            if (!(Sx < p1.getX() && Sx < p2.getX() || Sx > p1.getX() && Sx > p2.getX()
                    || Sy < p1.getY() && Sy < p2.getY() || Sy > p1.getY() && Sy > p2.getY()))
                dist = CoordinateUtils.getCoordDistance(point, new Position3D(Sx, Sy));
            else {
                dist = Math.min(dist, CoordinateUtils.getCoordDistance(point, p1));
                Sx = p1.getX();
                Sy = p1.getY();

                // dist starts at MAX_VALUE, so the first end point always wins first. p2 replaces
                // it only if strictly closer.
                double dist2 = Math.min(dist, CoordinateUtils.getCoordDistance(point, p2));
                if (dist2 < dist) {
                    dist = dist2;
                    Sx = p2.getX();
                    Sy = p2.getY();
                }
            }

            // The first segment with the smallest distance wins ties, and later equal segments are
            // ignored.
            if (dist < mindistance) {
                mindistance = dist;
                rc = new Position3D(Sx, Sy);
            }
        }

        return rc;
    }

    public MatchPosition getMatchPosition(Position3D point) {
        double mindistance = Double.MAX_VALUE;
        MatchPosition rc = null;
        // Heights are corrected first, so the interpolated altitude below uses corrected point
        // heights.
        correctHeight();

        double len = 0;

        List<Position3D> actpoints = getPoints();
        if (actpoints.size() < 2)
            return null; // Besser statt exception...

        // Al die Punkte durchlaufen, wir bestimmen jeweils die Distanz zur nächsten Linie.
        for (int i = 0; i < actpoints.size() - 1; i++) {
            Position3D p1 = actpoints.get(i);
            Position3D p2 = actpoints.get(i + 1);

            // Für die Entfernung errechnen wir sicherheitshalber jedesmal die Distanz neu
            if (i > 0) {
                double dist = CoordinateUtils.getRealDistance(actpoints.get(i - 1), p1);
                len += dist;
            }

            double dist = Double.MAX_VALUE;

            double Sx, Sy;
            if (p1.getX() == p2.getX()) { // Hilfslinie vertikal
                Sx = p1.getX();
                Sy = point.getY();
            } else if (p1.getY() == p2.getY()) { // Hilfslinie horizontal
                Sx = point.getX();
                Sy = p1.getY();
            } else {
                // Lotfußpunkt auf der Geraden durch p1 und p2
                double X2 = p2.getX() - p1.getX();
                double Y2 = p2.getY() - p1.getY();
                double m1 = Y2 / X2;
                double m2 = -1 / m1;
                double t1 = p1.getY() - m1 * p1.getX();
                double t2 = point.getY() - m2 * point.getX();
                Sx = (t2 - t1) / (m1 - m2);
                Sy = (m1 * t2 - m2 * t1) / (m1 - m2);
            }

            // Wir prüfen, ob die direkte Verbindung vom Punkt auf der Linie liegt, oder aber nur mit einer der Endpunkte verbunden werden kann,
            // dann auch der Endpunkt verwendet wird.
            if (!(Sx < p1.getX() && Sx < p2.getX() || Sx > p1.getX() && Sx > p2.getX()
                    || Sy < p1.getY() && Sy < p2.getY() || Sy > p1.getY() && Sy > p2.getY()))
                dist = CoordinateUtils.getCoordDistance(point, new Position3D(Sx, Sy));
            else {
                dist = Math.min(dist, CoordinateUtils.getCoordDistance(point, p1));
                Sx = p1.getX();
                Sy = p1.getY();

                double dist2 = Math.min(dist, CoordinateUtils.getCoordDistance(point, p2));
                if (dist2 < dist) {
                    dist = dist2;
                    Sx = p2.getX();
                    Sy = p2.getY();
                }
            }

            if (dist < mindistance) {
                mindistance = dist;
                rc = new MatchPosition();
                rc.position = new Position3D(Sx, Sy);
                rc.iTrackpointIndexBefore = i;
                rc.iTrackpointIndexAfter = i + 1;
                if (this.heightmode == 2) {
                    double x2 = CoordinateUtils.getRealDistance(p1, p2);
                    double x1 = CoordinateUtils.getRealDistance(p1, rc.position);
                    rc.hasAltitude = true;
                    // Altitude is interpolated linearly along the real distance. For example, p1
                    // at 500 m, p2 at 520 m, and x1 = 25 of x2 = 100 give 505 m.
                    double altitude = p1.getZ() + (p2.getZ() - p1.getZ()) * x1 / x2;
                    rc.position.setZ(altitude);
                    // pathlen is only set when height data exist. Without heights it keeps its
                    // default, and the tooltip then uses the first profile section.
                    rc.pathlen = len + x1;
                }
            }
        }

        return rc;
    }

    public Extent getExtent() {
        if (this.extent != null)
            return this.extent;

        // The extent is cached until resetExtent. Any change to the points must go through a
        // reset, or drawing tests a stale extent.
        Extent extent = new Extent();
        List<Position3D> points = this.getPoints();
        try {
            for (Position3D pos : points) {
                extent.include(pos);
            }
        } catch (NullPointerException npe) {
            System.out.println("npe extent.ur = null Pfad: " + this.getId() + ":" + points + " : " + extent.getUr());
        }

        return (this.extent = extent);
    }

    public void resetExtent() {
        extent = null;
        // Clearing drawpoints here keeps the reduced drawing points in step with the changed
        // points. drawscale stays, so the next reduction waits for a scale change.
        this.drawpoints = null;
    }

    /**
     * Diese Funktion summiert die Anstiege (in Meter) zwischen den Landmarks, die entlang der Pfadliste ab dem
     * gegebenen Landmark durchlaufen werden.
     *
     * @param pathlist Liste der aufeinanderfolgenden Pfade
     * @param start    Startpunkt
     * @return Double-Wert, der den Anstieg, die Addition der Differenzen jeweils mit Beachtung der Richtung, beinhaltet;
     * 0, wenn die Pfade nicht zusammenhängen
     */
    public static double getClimb(List<Path> pathlist, Landmark start) {
        double climb = 0.0;
        double lastvalidheight = 0;
        if (pathlist == null)
            return 0.0;
        for (Path path : pathlist) {
            if (path.getStartPoint() == null || path.getEndPoint() == null)
                return 0.0;

            Landmark next = null;
            // Each path must touch the current landmark. Otherwise the list is not a connected
            // chain and the total climb is reported as 0.
            if (path.getStartPoint().getId() == start.getId())
                next = path.getEndPoint();
            else if (path.getEndPoint().getId() == start.getId())
                next = path.getStartPoint();

            if (next == null)
                return 0.0;

            // Die folgenden Zeilen sind sinnvoll, wenn wir von Startpunkten geroutet haben, die zwar eine
            // Koordinate haben, aber keine Höhe. Solange wir nicht auf dem ersten Abschnitt sind, können wir
            // die letzte errechnete Höhe als Startpunkt errechnen.
            double startheight = start.getAltitude();
            // A start height near zero counts as missing and is replaced by the last known height.
            // On the first path that is 0.
            if (startheight < 0.0001) {
                startheight = lastvalidheight;
            }

            // Only positive heights count. The climb only grows on ascents, and descents are not
            // subtracted.
            if (next.getAltitude() > 0) {
                double diff = next.getAltitude() - startheight;
                if (diff > 0)
                    climb += diff;
                lastvalidheight = next.getAltitude();
            }
            start = next;
        }

        return climb;
    }

    /**
     * Diese Funktion gibt den Anstieg (in Meter) ab dem gegebenen Landmark bis zum anderen Ende des Wegs. Ohne
     * Höhendaten wird die Differenz zwischen Start- und Endpunkt geliefert.
     *
     * @param start Landmark, an dem der Weg begonnen wird
     * @return Double-Wert, der den Anstieg, die Addition der Differenzen jeweils mit Beachtung der Richtung, beinhaltet
     */
    public double getClimb(Landmark start) {
        this.correctHeight();
        double rc = 0.0;

        // Without height data only the height difference between start and end counts, never
        // negative.
        if (getHeightmode() == 1) {
            if (start.getId() == this.startPoint.getId())
                rc = Math.max(this.endPoint.getAltitude() - this.startPoint.getAltitude(), 0);
            else
                rc = Math.max(this.startPoint.getAltitude() - this.endPoint.getAltitude(), 0);
        } else {
            boolean direct = start.getId() == this.startPoint.getId();
            if (ProfileSmoothingHelper.smoothProfileGradient)
                rc = calcSmoothClimb(direct);
            else
                rc = calcClimb(direct);
        }

        return rc;
    }


    private double calcClimb(boolean direct) {
        double rc = 0.0;
        if (direct) {
            double lastheight = this.startPoint.getAltitude();
            for (Position3D pos : this.points) {
                if (pos.getZ() > MIN_ALTITUDE) {
                    // Rises of 2 m or less are ignored until they add up to more than 2 m above
                    // the last low point. Any descent lowers the reference. This stops noise from
                    // inflating the climb.
                    if (pos.getZ() - lastheight > 2) {
                        rc += (pos.getZ() - lastheight);
                        lastheight = pos.getZ();
                    } else if (pos.getZ() < lastheight)
                        lastheight = pos.getZ();
                }
            }
            if (this.endPoint.getAltitude() - lastheight > 2)
                rc += (this.endPoint.getAltitude() - lastheight);
            // The result is never less than the net rise between the two end landmarks.
            rc = Math.max(rc, this.endPoint.getAltitude() - this.startPoint.getAltitude());
        } else {
            double lastheight = this.endPoint.getAltitude();
            for (int i = this.points.size() - 1; i >= 0; i--) {
                Position3D pos = this.points.get(i);
                if (pos.getZ() > MIN_ALTITUDE) {
                    if (pos.getZ() - lastheight > 2) {
                        rc += (pos.getZ() - lastheight);
                        lastheight = pos.getZ();
                    } else if (pos.getZ() < lastheight)
                        lastheight = pos.getZ();
                }
            }

            if (this.startPoint.getAltitude() - lastheight > 2)
                rc += (this.startPoint.getAltitude() - lastheight);
            rc = Math.max(rc, this.startPoint.getAltitude() - this.endPoint.getAltitude());
        }
        return rc;
    }

    private double calcSmoothClimb(boolean direct) {
        double rc = 0.0;
        if (direct) {
            double p0z = this.points.get(0).getZ();
            Position3D pOld = null;
            double dist = 0;
            // The average gradient is taken over the whole path. getAverageGradient first fills
            // missing heights at both ends, which changes the points themselves.
            double avgGradient = getAverageGradient(0, this.points.size() - 1);
            double lastheight = this.startPoint.getAltitude();
            for (Position3D pos : this.points) {
                if (pos.getZ() > MIN_ALTITUDE) {
                    // For the first point pOld is null. The call must return 0 for it, or the
                    // distance would be wrong from the start.
                    dist += CoordinateUtils.getRealDistance(pOld, pos);
                    double z = ProfileSmoothingHelper.correctProfileElev(p0z, pos, avgGradient, dist);
                    if (z - lastheight > 2) {
                        rc += (z - lastheight);
                        lastheight = z;
                    } else if (z < lastheight)
                        lastheight = z;
                }
                pOld = pos;
            }
            if (this.endPoint.getAltitude() - lastheight > 2)
                rc += (this.endPoint.getAltitude() - lastheight);
            rc = Math.max(rc, this.endPoint.getAltitude() - this.startPoint.getAltitude());
        } else {
            double p0z = this.points.get(this.points.size() - 1).getZ();
            Position3D pOld = null;
            double dist = 0;
            double avgGradient = getAverageGradient(this.points.size() - 1, 0);
            double lastheight = this.endPoint.getAltitude();
            for (int i = this.points.size() - 1; i >= 0; i--) {
                Position3D pos = this.points.get(i);
                if (pos.getZ() > MIN_ALTITUDE) {
                    dist += CoordinateUtils.getRealDistance(pOld, pos);
                    double z = ProfileSmoothingHelper.correctProfileElev(p0z, pos, avgGradient, dist);
                    if (z - lastheight > 2) {
                        rc += (z - lastheight);
                        lastheight = z;
                    } else if (z < lastheight)
                        lastheight = z;
                }
                pOld = pos;
            }

            if (this.startPoint.getAltitude() - lastheight > 2)
                rc += (this.startPoint.getAltitude() - lastheight);
            rc = Math.max(rc, this.startPoint.getAltitude() - this.endPoint.getAltitude());
        }
        return rc;
    }

    private double getAverageGradient(int idx1, int idx2) {
        adaptZeroAltitude();
        if (idx2 > idx1) {
            // Fewer than three points give gradient 0. The gradient is height per unit of real
            // distance, from idx1 towards idx2.
            if (idx2 - idx1 >= 2) {
                double length = calcLength(this.points, idx1, idx2);
                return (this.points.get(idx2).getZ() - this.points.get(idx1).getZ()) / length;
            }
        } else {
            if (idx1 > idx2 && idx1 - idx2 >= 2) {
                double length = calcLength(this.points, idx2, idx1);
                return (this.points.get(idx2).getZ() - this.points.get(idx1).getZ()) / length;
            }
        }
        return 0;
    }

    /**
     * Setzt fehlende Höhen am Anfang und Ende der Punktliste auf die Höhe des Start- bzw. Endpunkts.
     */
    private void adaptZeroAltitude() {
        int i = 0;
        // Leading and trailing points without height take the start or end altitude. If every
        // point lacks height, i runs past the list end.
        while (this.points.get(i).getZ() <= MIN_ALTITUDE) {
            this.points.get(i).setZ(this.startPoint.getAltitude());
            i++;
        }
        i = this.points.size() - 1;
        while (this.points.get(i).getZ() <= MIN_ALTITUDE) {
            this.points.get(i).setZ(this.endPoint.getAltitude());
            i += -1;
        }
    }

    private double calcLength(List<Position3D> path, int idx1, int idx2) {
        double length = 0.0D;
        // idx1 must not exceed idx2. The sum covers the segments from idx1 to idx2 inclusive.
        for (int i = idx1 + 1; i <= idx2; i++)
            length += CoordinateUtils.getRealDistance(path.get(i - 1), path.get(i));
        return length;
    }

    /**
     * Stellt fest, wie lang der Weg ab dem gegebenen Landmark ist, bis ein maximaler Anstieg erreicht ist.
     *
     * @param start Startpunkt
     * @param climb Anstieg
     * @return Länge, die diesen Höhenzuwachs ab dem Startpunkt ergibt; sonst die Gesamtlänge
     */
    public double getLaengeForClimb(Landmark start, double climb) {
        double rc = 0;
        double len = 0;
        this.correctHeight();
        // Without height data rc is set but the method then always returns the full length.
        if (getHeightmode() == 1) {
            if (start.getId() == this.startPoint.getId())
                rc = Math.max(this.endPoint.getAltitude() - this.startPoint.getAltitude(), 0);
            else
                rc = Math.max(this.startPoint.getAltitude() - this.endPoint.getAltitude(), 0);
        } else {
            if (start.getId() == this.startPoint.getId()) {
                double lastheight = this.startPoint.getAltitude();
                Position3D lastpos = null;
                for (Position3D pos : this.points) {
                    if (!(pos.getZ() <= MIN_ALTITUDE)) {
                        if (pos.getZ() - lastheight > 2) {
                            rc += (pos.getZ() - lastheight);
                            lastheight = pos.getZ();
                        } else if (pos.getZ() < lastheight)
                            lastheight = pos.getZ();
                        if (lastpos != null)
                            len += CoordinateUtils.getRealDistance(pos, lastpos);
                        lastpos = pos;
                        // Returns the distance walked once the accumulated climb exceeds the
                        // wanted climb. It counts only along points with height, so skipped points
                        // shorten len.
                        if (rc > climb)
                            return len;
                    }
                }
            } else {
                double lastheight = this.endPoint.getAltitude();
                Position3D lastpos = null;
                for (int i = this.points.size() - 1; i >= 0; i--) {
                    Position3D pos = this.points.get(i);
                    if (!(pos.getZ() <= MIN_ALTITUDE)) {
                        if (pos.getZ() - lastheight > 2) {
                            rc += (pos.getZ() - lastheight);
                            lastheight = pos.getZ();
                        } else if (pos.getZ() < lastheight)
                            lastheight = pos.getZ();
                        if (lastpos != null)
                            len += CoordinateUtils.getRealDistance(pos, lastpos);
                        lastpos = pos;
                        if (rc > climb)
                            return len;
                    }
                }
            }
        }
        // schafft man eine Steigung von climb auf der Strecke nicht, bleibt nur die Gesamtlänge
        return this.getLaenge();
    }

    /**
     * Teilt den Weg an der Position des gegebenen Landmarks in zwei neue Wege mit neuen IDs.
     * WENN WIR DEN PFAD ZERSCHNEIDEN, MÜSSEN WIR DIE REFERENZIERENDEN TOUREN
     * NEU DURCHLAUFEN UND DIE UNTERPFADE EINFÜGEN!!!
     *
     * @param item Landmark, an dem geteilt wird
     * @return Liste mit den beiden Teilwegen; NULL, wenn nicht geteilt werden konnte
     */
    public List<Path> splitAtWaypointNeu(Landmark item) {

        // Mit dieser Info werden wir später entscheiden, ob der Pfad/die Strecken-Punkte mit Höhen-Informationen
        // ausgetüttet werden sollen.
        boolean bHabeHeight = this.getHeightmode() == 2;

        // Höhen vor dem Teilen korrigieren
        this.correctHeight();

        List<Path> paths = new ArrayList<Path>();
        List<Position3D> points = getPoints();

        Path path1 = new Path(this);
        Path path2 = new Path(this);
        List<Position3D> points1 = path1.getPoints();
        List<Position3D> points2 = path2.getPoints();

        path1.setStartPoint(this.getStartPoint());
        path2.setStartPoint(this.getStartPoint());
        path1.setEndPoint(this.getEndPoint());
        path2.setEndPoint(this.getEndPoint());

        // For each segment a two-point path measures its distance to the landmark. The nearest
        // segment is where the split happens.
        double[] distances = new double[points.size() - 1];
        for (int i = 0; i < points.size() - 1; i++) {
            Path test = new Path();
            List<Position3D> testpoints = test.getPoints();
            testpoints.add(points.get(i));
            testpoints.add(points.get(i + 1));
            distances[i] = test.getMinimalDistance(item.getPosition());
        }

        double minDistance = Double.MAX_VALUE;
        int idxMinDistance = -1;
        for (int i = 0; i < distances.length; i++) {
            if (distances[i] < minDistance) {
                minDistance = distances[i];
                idxMinDistance = i;
            }
        }
        if (idxMinDistance != -1) {
            Position3D startpos = this.getStartPoint().getPosition();
            Position3D endpos = this.getEndPoint().getPosition();

            // path1 runs from the start landmark through the points up to the nearest segment and
            // ends at the landmark. The first point is skipped if it equals the start.
            points1.add(startpos);
            for (int i = 0; i <= idxMinDistance; i++) {
                if (i == 0 && CoordinateUtils.getRealDistance(points.get(i), startpos) < MIN_DISTNACE) {
                    // Startpunkt nicht doppelt aufnehmen
                } else
                    points1.add(points.get(i));

            }
            points1.add(item.getPosition());

            path1.setEndPoint(item);
            path2.setStartPoint(item);

            // path2 starts at the landmark and takes the remaining points, then the end position.
            // The points themselves are shared with this path, not copied.
            points2.add(item.getPosition());

            for (int i = idxMinDistance + 1; i < points.size(); i++) {
                points2.add(points.get(i));
                if (i == points.size() - 1 && CoordinateUtils.getRealDistance(points.get(i), endpos) < MIN_DISTNACE) {
                }
            }
            points2.add(endpos);

        }
        // points2 always holds at least the landmark position, so this check does not reject a
        // split. An empty path with no segments would already fail on the index of -1 further
        // down.
        if (points2.size() <= 0)
            return (null);

        paths.add(path1);
        paths.add(path2);

        // Both parts get fresh ids. The original path keeps its id, and references to it must be
        // replaced by the caller.
        path1.setId(MapObjectIDProvider.getNextPathID());
        path2.setId(MapObjectIDProvider.getNextPathID());

        path1.setStartID(path1.getStartPoint().getId());
        path1.setEndID(path1.getEndPoint().getId());
        path2.setStartID(path2.getStartPoint().getId());
        path2.setEndID(path2.getEndPoint().getId());

        // Unsere Länge ist falsch; die muß noch korrigiert werden!
        path1.setLaenge(Path.estimateLength(path1));
        path2.setLaenge(Path.estimateLength(path2));

        // Falls wir im Moment keine Höhe haben, können wir diese interpolieren (wir gehen dann davon aus, daß
        // wir uns in Mitten der an der Höhe interpolierten Punkte befinden, d.h. nur wenig zurück-/vorwärts
        // gehen müssen
        if (item.getAltitude() < 0.001) {
            Position3D posHeight1 = points.get(idxMinDistance);
            Position3D posHeight2 = points.get(idxMinDistance + 1);
            double dist1 = CoordinateUtils.getRealDistance(item.getPosition(), posHeight1);
            double dist2 = CoordinateUtils.getRealDistance(item.getPosition(), posHeight2);
            double height1 = posHeight1.getZ();
            double height2 = posHeight2.getZ();
            // Without height data the interpolation uses the end landmarks and the lengths of the
            // two parts instead of the neighbouring points.
            if (this.getHeightmode() != 2) {
                dist1 = path1.getLaenge();
                dist2 = path2.getLaenge();
                height1 = this.getStartPoint().getAltitude();
                height2 = this.getEndPoint().getAltitude();
            }
            // Linear interpolation of the landmark height by distance. For example, heights 400
            // and 460 with distances 30 and 90 give 400 + 60 * 30 / 120 = 415.
            double newHeight = height1 + (height2 - height1) * dist1 / (dist1 + dist2);
            item.setAltitude(newHeight);
        }

        if (!bHabeHeight) {
            // es kann vorkommen, daß noch Höhenpunkte im weg stehen, z.B. als Teil des neuen Pfads. Wir wollen diese aber dann nicht, da wir nicht mit Höhen rechnen wollen
            path1.setHeightToZero();
            path2.setHeightToZero();
        }

        return (paths);
    }

    /**
     * Teilt den Weg an dem Punkt, der auf dem gegebenen Landmark liegt.
     * WENN WIR DEN PFAD ZERSCHNEIDEN, MÜSSEN WIR DIE REFERENZIERENDEN TOUREN
     * NEU DURCHLAUFEN UND DIE UNTERPFADE EINFÜGEN!!!
     *
     * @param item Landmark, an dem geteilt wird
     * @return Liste mit den beiden Teilwegen; NULL, wenn nicht geteilt werden konnte
     */
    public List<Path> splitAtWaypoint(Landmark item) {
        List<Path> paths = new ArrayList<Path>();
        List<Position3D> points = getPoints();

        Path path1 = new Path();
        Path path2 = new Path();
        List<Position3D> points1 = path1.getPoints();
        List<Position3D> points2 = path2.getPoints();

        path1.setStartPoint(this.getStartPoint());
        path2.setStartPoint(this.getStartPoint());
        path1.setEndPoint(this.getEndPoint());
        path2.setEndPoint(this.getEndPoint());

        boolean bHabeSplit = false;
        for (int i = 0; i < points.size(); i++) {
            Position3D pos = points.get(i);
            double dist = CoordinateUtils.getRealDistance(pos, item.getPosition());
            // A point within 0.01 of the landmark is the cut. It goes into both parts, so path1
            // ends and path2 begins there.
            if (dist < 0.01) {
                bHabeSplit = true;
                Position3D newpos = new Position3D(item.getPosition().getX(), item.getPosition().getY());

                // Am Teilungspunkt endet path1 und beginnt path2
                path1.setEndPoint(item);
                path2.setStartPoint(item);
                points1.add(newpos);
                points2.add(newpos);
            } else if (!bHabeSplit)
                points1.add(pos);
            else
                points2.add(pos);
        }

        // If no point was near the landmark, path2 stays empty and no split is returned.
        if (points2.size() > 0) {
            paths.add(path1);
            paths.add(path2);

            return (paths);
        }

        return (null);
    }

    /**
     * Diese Funktion passt die Punkte für den Split an: liegt die nächste Position auf einem Punkt, wird dieser
     * ersetzt, liegt sie zwischen zwei Punkten, wird die Position des Objekts eingefügt.
     *
     * @param item Objekt an der Split-Position
     */
    public void prepareSplitAtWaypoint(Landmark item) {

        try {
            Point2D.Double nearest = this.getMinimalDistancePosition(item.getPosition());

            int idxbefore = -1;
            int idxafter = -1;
            int idxat = -1;

            List<Position3D> points = this.getPoints();

            // The loop stops at the first point or segment found. i starts at 1 so that pos1 is
            // always the previous point.
            for (int i = 1; i < points.size() && idxat == -1 && idxbefore == -1 && idxafter == -1; i++) { // start bei 1 damit pos1=points[i-1]
                Position3D pos1 = points.get(i - 1);
                Position3D pos2 = points.get(i);

                // am Punkt?
                if (CoordinateUtils.getCoordDistance(pos2, nearest) < 0.000000000001)
                    idxat = i;
                else {
                    // For a vertical segment m is infinite, testy becomes NaN, and the comparison
                    // below is false, so no insertion happens there.
                    double m = (pos2.getY() - pos1.getY()) / (pos2.getX() - pos1.getX());
                    double testy = pos1.getY() + m * (nearest.getX() - pos1.getX());
                    // innerhalb?
                    Extent ext = new Extent();
                    ext.include(pos1);
                    ext.include(pos2);
                    if (Math.abs(nearest.getY() - testy) < 0.00001 && ext.contains(nearest)) {
                        idxbefore = i - 1;
                        idxafter = i;
                    }
                }
            }

            if (idxat != -1) {
                Position3D toreplace = points.get(idxat);
                // A matching point is replaced by the landmark position itself, so the landmark
                // and the path share the object afterwards.
                points.set(idxat, item.getPosition());
            } else if (idxbefore != -1 && idxafter != -1) {
                // Inserting at idxafter places the landmark between its two neighbours without
                // changing their order.
                points.add(idxafter, item.getPosition());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Korrigiert die Höhen der Punkte: die Höhen werden an die Höhen von Start- und Endpunkt angeglichen und fehlende
     * Höhen werden interpoliert.
     */
    public void correctHeight() {
        // Without both end landmarks nothing is corrected and heightCorrected stays false.
        if (this.startPoint == null || this.endPoint == null) {
            return;
        }
        if (heightmode == -1)
            parseHeightInformation();

        // Wenn wir bereits korrigiert haben, brauchen wir das auch nicht nochmal tun.
        if (this.heightCorrected)
            return;

        // totaldistance is the unrounded length in metres, used for all gradients below.
        double totaldistance = estimateLength(this, false);

        double distanceFirstWithAltitude = Double.MAX_VALUE;
        double distanceLastWithAltitude = Double.MAX_VALUE;

        double firstAltitude = Double.MAX_VALUE;
        double lastAltitude = Double.MAX_VALUE;

        double totalclimb;
        double gradient;
        int indexFirstWithAltitude = -1;
        int indexLastWithAltitude = -1;

        Position3D lastpos = this.startPoint.getPosition();
        double dist = 0;

        try {
            // Duplicates are removed before any distances are measured. A failure is only logged
            // and the correction continues.
            this.removeDuplicatePoints(startPoint, endPoint);
        } catch (Exception e) {
            LOG.error("Fehler in removeDuplicatePoints: {}", id);
            e.printStackTrace();
        }

        // Duplikate, die auf einem vorherigen Punkt mit Höhe liegen, verlieren ihre Höhe
        for (int i = 0; i < points.size(); i++) {
            Position3D pos = points.get(i);
            double singledistance = CoordinateUtils.getRealDistance(pos, lastpos);
            dist += singledistance;
            // A point on top of an earlier point with height loses its own height, so the
            // duplicate gets interpolated instead of counted twice.
            if (i > 0 && singledistance < MIN_DISTNACE) {
                double distToLastWithHeight = 0;
                for (int j = i - 1; j >= 0; j--) {
                    Position3D pos2 = points.get(j);
                    distToLastWithHeight += CoordinateUtils.getRealDistance(pos, pos2);
                    if (pos2.getZ() > MIN_ALTITUDE) {
                        if (distToLastWithHeight < MIN_DISTNACE)
                            pos.setZ(0);
                        break;
                    }
                }
            }
        }

        // Nun stellen wir fest, ob die erste und/oder letzte Höhe nicht auf 0 ist (also Wert hat)
        dist = 0;
        lastpos = this.startPoint.getPosition();
        for (int i = 0; i < points.size(); i++) {
            Position3D pos = points.get(i);
            dist += CoordinateUtils.getRealDistance(pos, lastpos);
            // Points that lie on the start landmark are skipped, so the start landmark's own
            // height is not taken as the first measured height.
            if (dist < MIN_DISTNACE)
                continue; // Duplikat
            if (pos.getZ() > MIN_ALTITUDE) {
                distanceFirstWithAltitude = dist;
                firstAltitude = pos.getZ();
                indexFirstWithAltitude = i;
                break;
            }

            lastpos = pos;
        }

        dist = 0;
        lastpos = this.endPoint.getPosition();
        for (int i = points.size() - 1; i >= 0; i--) {
            Position3D pos = points.get(i);
            dist += CoordinateUtils.getRealDistance(pos, lastpos);
            if (dist < MIN_DISTNACE)
                continue; // Duplikat
            if (pos.getZ() > MIN_ALTITUDE) {
                distanceLastWithAltitude = dist;
                lastAltitude = pos.getZ();
                indexLastWithAltitude = i;
                break;
            }

            lastpos = pos;
        }

        // Die gefundenen Punkte wollen wir jeweils korrigieren, wir verändern dadurch aber vielleicht Punkte, die wir
        // besser nicht verändern sollten!
        if (indexFirstWithAltitude != -1
                && Math.abs(distanceLastWithAltitude - distanceFirstWithAltitude) > 0.000001
                && this.startPoint.getAltitude() > 0 && this.endPoint.getAltitude() > 0) {
            totalclimb = this.endPoint.getAltitude() - this.startPoint.getAltitude();
            gradient = totalclimb / totaldistance;

            // Each correction is how far the measured height lies above the straight line from
            // start to end altitude, at that point's distance.
            double correctionForFirstWithHeight =
                    firstAltitude - (this.startPoint.getAltitude() + distanceFirstWithAltitude
                            * gradient);
            double correctionForLastWithHeight =
                    lastAltitude - (this.startPoint.getAltitude() + (totaldistance
                            - distanceLastWithAltitude) * gradient);

            dist = 0;
            lastpos = null;
            double disthelp = totaldistance - distanceLastWithAltitude
                    - distanceFirstWithAltitude;
            for (int i = indexFirstWithAltitude; i <= indexLastWithAltitude; i++) {
                Position3D pos = points.get(i);
                // The correction blends linearly from the first to the last measured point. For
                // example, corrections +10 and -4 at the middle of disthelp give 10 * 0.5 - 4 *
                // 0.5 = 3.
                double correction = correctionForFirstWithHeight * (disthelp - dist) / disthelp
                        + correctionForLastWithHeight * dist / disthelp;
                // Only points that have a height are shifted. Missing heights are filled in the
                // interpolation pass below.
                if (pos.getZ() > MIN_ALTITUDE)
                    pos.setZ(pos.getZ() - correction);
                if (lastpos != null)
                    dist += CoordinateUtils.getRealDistance(pos, lastpos);
                lastpos = pos;
            }
        }

        // fehlende Höhen interpolieren
        dist = 0;
        lastpos = this.startPoint.getPosition();
        double lastheight = this.startPoint.getAltitude();
        double lastheightdist = 0;
        for (int i = 0; i < points.size(); i++) {
            Position3D pos = points.get(i);
            dist += CoordinateUtils.getRealDistance(pos, lastpos);
            double nextheightdist = dist;
            double nextheight = 0;
            Position3D lastpos2 = pos;
            if (pos.getZ() < MIN_ALTITUDE) { // keine Höhe
                // nach einer Höhe suchen...
                for (int j = i + 1; j < points.size() && nextheight < MIN_ALTITUDE; j++) {
                    Position3D pos2 = points.get(j);
                    nextheightdist += CoordinateUtils.getRealDistance(pos2, lastpos2);
                    if (pos2.getZ() > MIN_ALTITUDE)
                        nextheight = pos2.getZ();
                    lastpos2 = pos2;
                }

                // Wenn wir keine nächste Höhe gefunden haben, errechnen wir diese graderaus bis zum
                // unserem Ende...
                if (nextheight < MIN_ALTITUDE) {
                    nextheight = this.endPoint.getAltitude();
                    nextheightdist = totaldistance;
                }

                if (nextheight > MIN_ALTITUDE) {
                    // Linear interpolation between the last and next known heights. For example,
                    // 300 m at 0 and 340 m at 400 give 320 m at distance 200.
                    gradient = (nextheight - lastheight) / (nextheightdist - lastheightdist);
                    double height = lastheight + gradient * (dist - lastheightdist);
                    // A zero-length gap gives NaN, and the point then keeps its missing height.
                    if (!Double.isNaN(height))
                        pos.setZ(height);
                }
            } else {
                lastheight = pos.getZ();
                lastheightdist = dist; // Wir merken uns den letzten Punkt mit Höhe
            }
            lastpos = pos;
        }

        this.setMinMaxHeight();
        this.heightCorrected = true;
    }

    /**
     * Liefert ein Höhenprofil, wenn wir uns auf das Objekt "begin" beziehen.
     *
     * @param begin          Landmark, an dem das Profil beginnt
     * @param bCorrectHeight TRUE, wenn die Höhen vorher korrigiert werden sollen
     * @return Feld mit Paaren aus Distanz (km) und Höhe; NULL, wenn kein Profil erstellt werden kann
     */
    public double[][] getProfile(Landmark begin, boolean bCorrectHeight) {
        // Wenn wir den Startpunkt nicht gegeben haben, nehmen wir einfach den geroutenenen...
        Landmark start = this.startPoint;
        if (start == null)
            start = begin;

        boolean bDebug = false;
        DecimalFormat fmtDebug = null;
        DecimalFormat fmtDebug2 = null;

        if (bCorrectHeight)
            this.correctHeight();

        Landmark end = this.endPoint;
        if (end == null) {
            Position3D pos = this.getPoints().get(this.getPoints().size() - 1);
            end = new Ort(pos.getX(), pos.getY(), pos.getZ());
            end.setName("Ende");
        }

        if (begin == null)
            return (null);

        List<Position3D> pathpoints = points;
        // A profile from the far end runs over a reversed copy, so the stored points keep their
        // order.
        if (begin.getId() != start.getId()) {
            pathpoints = new ArrayList<Position3D>(points.size());
            for (int j = points.size() - 1; j >= 0; j--) {
                pathpoints.add(points.get(j));
            }
            end = start;
            start = end;
        }

        int pointcount = pathpoints.size();
        if (pointcount <= 0)
            return (null);

        double[][] rc = new double[pointcount][2];

        double dist = 0;
        Position3D lastpos = begin.getPosition();
        int j = 0;
        for (int i = 0; i < pathpoints.size(); i++) {
            Position3D pos = pathpoints.get(i);

            double distFirst = 0;
            if (begin != null)
                distFirst = CoordinateUtils.getRealDistance(pos, begin.getPosition());

            double distLast = 0;
            if (end != null)
                distLast = CoordinateUtils.getRealDistance(pos, end.getPosition());

            dist += CoordinateUtils.getRealDistance(pos, lastpos);

            // Wir verwerfen Null-Höhen (etwa wenn Start-/Zielposition sich auf dem Weg befinden), oder Position, die exakt auf unserem Start-
            // oder Endpunkt liegen.
            if (distFirst > MIN_DISTNACE && distLast > MIN_DISTNACE && java.lang.Math.abs(pos.getZ()) > MIN_ALTITUDE) {
                // The distance is converted from metres to kilometres. It counts from the begin
                // landmark, including skipped points.
                rc[j][0] = dist / 1000.0;
                rc[j][1] = pos.getZ();
                j++;
            }
            lastpos = pos;
        }
        // Wir haben nun alle Punkte erfaßt, nun haben wir noch die Distanz von unserem letzten Punkt bis zum Zielpunkt
        if (end != null)
            dist += CoordinateUtils.getRealDistance(end.getPosition(), lastpos);

        return (rc);
    }

    /**
     * Bestimmt anhand der Punkte, ob Höhendaten vorhanden sind, und setzt heightmode entsprechend.
     */
    public void parseHeightInformation() {
        this.heightmode = 1;
        int countWithHeight = 0;
        for (Position3D pos : this.points) {
            // Points on the start or end landmark are not counted, so their heights alone never
            // make a path count as having height data.
            if (this.startPoint != null && CoordinateUtils.getCoordDistance(this.startPoint.getPosition(),
                    pos) < 0.000001)
                continue; // Start- oder Endpunkte nicht prüfen
            else if (this.endPoint != null && CoordinateUtils.getCoordDistance(this.endPoint.getPosition(),
                    pos) < 0.000001)
                continue; // Start- oder Endpunkte nicht prüfen
            else if (Math.abs(pos.getZ()) > 0.000001) {
                countWithHeight++;
            }
        }
        if (countWithHeight > 0) {
            this.heightmode = 2;
            // The ratio is the share of points with height, in percent with one decimal. For
            // example, 37 of 50 points gives 37 * 1000 / 50 = 740, plus 0.5 truncates to 740,
            // divided by 10 gives 74.0. Start and end points are skipped in the count but still
            // count in the denominator.
            heightInfoRatio = (((int) (countWithHeight * 1000.0 / this.points.size() + 0.5))) / 10.0;
        }
        // We possibly need the min- and maxheight for the profile
        setMinMaxHeight();
    }

    public void setMinMaxHeight() {
        maxheight = -1;
        // Only positive heights are considered. If there are none, both values end up as -1.
        minheight = Double.MAX_VALUE;
        for (Position3D pos : this.points) {
            if (this.startPoint != null && CoordinateUtils.getCoordDistance(this.startPoint.getPosition(),
                    pos) < 0.000001)
                continue; // Start- oder Endpunkte nicht prüfen
            else if (this.endPoint != null && CoordinateUtils.getCoordDistance(this.endPoint.getPosition(),
                    pos) < 0.000001)
                continue; // Start- oder Endpunkte nicht prüfen
            else {
                if(pos.getZ() > 0) {
                    maxheight = Math.max(maxheight, pos.getZ());
                    minheight = Math.min(minheight, pos.getZ());
                }
            }
        }
        if(minheight == Double.MAX_VALUE) {
            minheight = -1;
        }
    }

    /**
     * @param heightmode the heightmode to set
     */
    public void setHeightmode(int heightmode) {
        this.heightmode = heightmode;
    }

    /**
     * Anzeige der Höheninformation:
     * -1: noch nicht bestimmt (wird dann ermittelt)
     * 1: keine Höhendaten
     * 2: Höhendaten vorhanden
     *
     * @return the heightmode
     */
    public int getHeightmode() {
        if (this.heightmode == -1)
            this.parseHeightInformation();

        return heightmode;
    }

    /**
     * Liefert die maximale Höhe; -1, wenn keine bekannt ist.
     *
     * @return the height
     */
    public double getMaxheight() {
        // Both min and max are filled by correctHeight, which needs both landmarks. Without them
        // the values keep their last state.
        if (this.heightmode == -1)
            this.correctHeight();
        return maxheight;
    }

    /**
     * Liefert die minimale Höhe; -1, wenn keine bekannt ist.
     *
     * @return the height
     */
    public double getMinheight() {
        if (this.heightmode == -1)
            this.correctHeight();
        return minheight;
    }

    /**
     * Falls i.d. Weg Höhenpunkte stehen, die nicht gehen sollen.
     */
    public void setHeightToZero() {
        for (Position3D pos : this.points) {
            pos.setZ(0);
        }
        // After zeroing, heightmode must be determined again. The next parse then finds no heights
        // and sets it to 1.
        this.heightmode = -1;
    }

    /**
     * Ausgabe zu Debugzwecken; derzeit leer.
     */
    public void dump() {

    }

    /**
     * Prüfe, ob ein Pfad gesucht wird. Anders als bei Landmarks gibt es bei Pfaden kein Marker. Aus diesem
     * Grunde funktioniert das ganze etwas unsauber.
     *
     * @param markmode Markierungsmodus, der überprüft wird
     * @param settings Einstellungen mit den Markierungsparametern
     * @return TRUE, wenn die nachgefragte Eigenschaft zutrifft
     */
    public boolean isMarked(int markmode, DrawSettings settings) {
        if (markmode == 0)
            return false;
        // Mode 1 marks paths with height data and mode 2 those without. Modes 3 and 7 add the
        // condition that no author is set.
        if (markmode == 2) {
            int hasheight = getHeightmode();
            if (hasheight == 1)
                return true;
        } else if (markmode == 1) {
            int hasheight = getHeightmode();
            if (hasheight == 2)
                return true;
        } else if (markmode == 3) {
            int hasheight = getHeightmode();
            if (hasheight == 2
                    && (this.author == null || this.author.length() == 0))
                return true;
        } else if (markmode == 7) {
            int hasheight = getHeightmode();
            if (hasheight == 1
                    && (this.author == null || this.author.length() == 0))
                return true;
        } else if (markmode == 4) {
            if (this.priority == -1)
                return true;
        } else if (markmode == 5) {
            if (this.state == 0)
                return true;
        } else if (markmode == 6) {
            if (this.author != null && this.author.length() > 0)
                if (this.author.equals(settings.getMarkAuthor()))
                    return true;
        } else if (markmode == 8) { // ab der gegebenen Import-Version
            // Modes 8 and 9 compare against the same setting, so 8 marks versions from it on and 9
            // up to it, each including the value itself.
            if (this.importVersionID >= settings.getMarkMinImportedVersion())
                return true;
        } else if (markmode == 9) { // bis zur gegebenen Import-Version
            if (this.importVersionID <= settings.getMarkMinImportedVersion())
                return true;
        } else if (markmode == 10) { // Wege im Umkreis
            if (TourenplanerApp.getApplicationInstance().hsPathsInRadius.contains(this))
                return true;
        } else if (markmode == 11) {
            if (this.excludeFromRouting())
                return true;
        } else if (markmode == 12) {
            if (this.getOneWay() != 0)
                return true;
        }


        return false;
    }

    /**
     * Hier wird eine zusätzliche Information zum Weg gesetzt.
     *
     * @param key Schlüssel
     * @param val Wert
     */
    public void addAdditionalData(String key, String val) {
        if (this.hsAdditionalInfo == null)
            this.hsAdditionalInfo = new HashMap<String, String>();
        this.hsAdditionalInfo.put(key, val);
    }

    public short getOneWay() {
        return 0;
    }

    public short getForbidden() {
        return 0;
    }

    public short getCobblestone() {
        return 0;
    }

    public boolean excludeFromRouting() {
        if (this.hsAdditionalInfo == null || this.hsAdditionalInfo.size() == 0)
            return false;
        // Only the exact value "1" under the key EXRT excludes a path from routing.
        String val = this.hsAdditionalInfo.get("EXRT");
        if ("1".equals(val))
            return true;
        return false;
    }

    public short getFerry() {
        return 0;
    }


    /**
     * Vergleicht Status, Priorität, Autor und Anzahl der Punkte mit dem Referenzpfad.
     *
     * @param refPath Referenzpfad
     * @return TRUE, wenn sich der Pfad vom Referenzpfad unterscheidet
     */
    public boolean isChanged(Path refPath) {
        if (refPath.getState() != this.state)
            return true;
        if (refPath.getPriority() != this.priority)
            return true;
        String refauthor = refPath.getAuthor();
        // Two null authors count as equal. Exactly one null author counts as a change.
        if (refauthor != null || this.author != null) {
            if (refauthor != null && this.author != null) {
                if (!refauthor.equals(this.author))
                    return true;
            } else // einer ist null, daher sind sie unterschiedlich
            {
                if (refauthor != null || this.author != null)
                    return true;
            }
        }

        List<Position3D> refpoints = refPath.getPoints();

        // Only the number of points is compared, so moved points with an unchanged count are not
        // detected.
        if (this.points.size() != refpoints.size())
            return true;
        return false;
    }

    public double getHeightinfoRatio() {
        return heightInfoRatio;
    }

    /**
     * Prüfung, ob der Pfad gehbar ist.
     *
     * @return {-1, 0}: wenn gehbar, sonst {Distanz (in km) ab Start des Pfads, Steigung in Prozent}
     */
    public double[] getSteps() {
        return getSteps(20);
    }


    /**
     * Prüfung, ob der Pfad gehbar ist.
     *
     * @param maxGradient Parameter der Maximalsteigung
     * @return {-1, 0}: wenn gehbar, sonst {Distanz (in km) ab Start des Pfads, Steigung in Prozent}
     */
    public double[] getSteps(double maxGradient) {
        double[] rc = {-1, 0};
        double totaldist = 0;

        int idxStart = 1;
        int idxEnd = this.points.size();

        // Liegt der erste bzw. letzte Punkt auf dem Start- bzw. Endpunkt, lassen wir das Segment dorthin aus
        if (this.startPoint != null && this.points.size() > 0) {
            Position3D startpos = this.startPoint.getPosition();
            Position3D firstpos = this.points.get(0);
            // Exact coordinate equality, including height, is required to skip the segment to a
            // landmark.
            if (startpos.getX() == firstpos.getX() && startpos.getY() == firstpos.getY() && startpos.getZ() == firstpos.getZ())
                idxStart = 2;
        }
        if (this.endPoint != null && this.points.size() > 0) {
            Position3D endpos = this.endPoint.getPosition();
            Position3D lastpos = this.points.get(this.points.size() - 1);
            if (endpos.getX() == lastpos.getX() && endpos.getY() == lastpos.getY() && endpos.getZ() == lastpos.getZ())
                idxEnd = this.points.size() - 1;
        }


        for (int i = idxStart; i < idxEnd; i++) {
            Position3D pos = this.points.get(i - 1);
            Position3D pos2 = this.points.get(i);
            double dist = CoordinateUtils.getRealDistance(pos.getY(), pos.getX(), pos2.getY(), pos2.getX());
            // Distances are in kilometres here, so totaldist and the returned position are in
            // kilometres too.
            dist /= 1000.0; // wir wollen km
            totaldist += dist;

            // Komplett-Duplikate sind unwichtig
            if (dist < 0.00001)
                continue;

            // Wir ignorieren Nullstellen, da diese auf dem Pfad uns nicht aus dem Konzept bringen
            if (pos2.getZ() == 0 || pos.getZ() == 0) {
                continue;
            }


            // With dist in kilometres and heights in metres, 0.1 * dz / dist gives percent. For
            // example, 50 m over 0.25 km gives 20 percent.
            double gradient = 0.1 * (pos2.getZ() - pos.getZ()) / dist;
            if (gradient > maxGradient || gradient < -maxGradient) {
                rc[0] = totaldist;
                rc[1] = gradient;
                return rc;
            }
        }

        return rc;
    }


    /**
     * Entfernt Punkte, die (nahezu) auf ihrem Vorgänger liegen.
     */
    public void eliminateDuplicatePoints() {
        // The loop runs from the end backwards, so removing point i does not shift the indices
        // still to be checked.
        for (int i = (this.points.size() - 1); i > 0; i--) {
            Position3D pos2 = this.points.get(i - 1);
            Position3D pos = this.points.get(i);

            double dist = CoordinateUtils.getRealDistance(pos.getY(), pos.getX(), pos2.getY(), pos2.getX());
            // Distances are converted to kilometres, so MIN_DISTNACE here is a tiny fraction of a
            // millimetre.
            dist /= 1000.0; // wir wollen Kilometer

            if (dist < MIN_DISTNACE) {
                this.points.remove(i);
            }
        }
    }


    /**
     * Import-Versions-ID; nur für Datenbankversion notwendig.
     */
    public int getImportVersionID() {
        return importVersionID;
    }

    /**
     * Import-Versions-ID; nur für Datenbankversion notwendig.
     */
    public void setImportVersionID(int importVersionID) {
        this.importVersionID = importVersionID;
    }


    /**
     * Berechnung von markanten Stellen im Profil.
     *
     * @param stepwidth Schrittweite, mit welcher das Profil gebildet wird
     * @param limit     Limit, das zum Markieren erreicht hat. Über- und unterschreitungen werden gesammelt.
     */
    public void compileMarkedProfiles(double stepwidth, double limit) {
        if (this.startPoint == null)
            return;
        this.correctHeight();

        boolean debug = false;
        Profile profile = new Profile();
        profile.addPath(this, this.startPoint, 0.0, true);
        List<GradientProfileSection> gradientprofile = profile.getGradientProfile(stepwidth, true);
        List<MarkedProfileInformation> tempInfos = new ArrayList<MarkedProfileInformation>();
        for (GradientProfileSection section : gradientprofile) {
            double gradient = section.getGradient();
            double absGradient = Math.abs(gradient);
            // Both ascents and descents beyond the limit are marked. A negative gradient gives
            // direction 2 and turns the symbol in draw.
            if (absGradient > limit) {
                int idx1 = this.getPointIndexFromLength(section.getBegin(), true);
                int idx2 = this.getPointIndexFromLength(section.getEnd(), false);
                int idxBefore = Math.min(idx1, idx2);
                int idxAfter = Math.max(idx1, idx2);
                MarkedProfileInformation info = new MarkedProfileInformation();
                info.idxStart = idxBefore;
                info.idxEnd = idxAfter;
                if (-gradient > limit) {
                    info.iDirection = 2;
                } else {
                    info.iDirection = 1;
                }
                // Sections steeper than one and a half times the limit use the double symbol. For
                // example, with a limit of 10 that means above 15 percent.
                if (absGradient > 1.5 * limit)
                    info.bVerySteep = true;
                tempInfos.add(info);
            }
        }

        // Wir fassen bei gleicher Richtung alle Steigungen zusammen, die sich überschneiden:
        for (int i = tempInfos.size() - 1; i > 0; i--) {
            MarkedProfileInformation info = tempInfos.get(i);
            MarkedProfileInformation info2 = tempInfos.get(i - 1);
            if (info.idxStart <= info2.idxEnd && info.iDirection == info2.iDirection) {
                info2.idxEnd = info.idxEnd;
                if (info.bVerySteep)
                    info2.bVerySteep = true;
                info.bIgnore = true;
                tempInfos.remove(i);
            }
        }


        // Merged entries are removed from the list, so every entry kept here is used and the array
        // has no gaps.
        this.markedProfiles = new MarkedProfileInformation[tempInfos.size()];
        for (int i = 0; i < tempInfos.size(); i++) {
            MarkedProfileInformation info = tempInfos.get(i);
            if (!info.bIgnore)
                this.markedProfiles[i] = info;
        }

        // Marker-Position und Richtung für die Anzeige bestimmen:
        for (int i = 0; i < this.markedProfiles.length; i++) {
            // Wir müssen uns den Punkt auf der halben Distanz suchen.
            double dist = 0;
            Position3D posBefore = null;
            for (int j = this.markedProfiles[i].idxStart; j <= this.markedProfiles[i].idxEnd; j++) {
                if (j == this.markedProfiles[i].idxStart)
                    posBefore = this.getPoints().get(j);
                else {
                    dist += CoordinateUtils.getRealDistance(posBefore, this.getPoints().get(j));
                    posBefore = this.getPoints().get(j);
                }
            }
            // The marker goes on the first point at or past half the section's length, measured
            // along the path.
            double halfdist = dist / 2;

            dist = 0;
            for (int j = this.markedProfiles[i].idxStart; j <= this.markedProfiles[i].idxEnd && this.markedProfiles[i].markpos == null; j++) {
                if (j == this.markedProfiles[i].idxStart && j < this.markedProfiles[i].idxEnd)
                    posBefore = this.getPoints().get(j);
                else {
                    dist += CoordinateUtils.getRealDistance(posBefore, this.getPoints().get(j));
                    posBefore = this.getPoints().get(j);
                    if (dist >= halfdist) {
                        this.markedProfiles[i].markpos = posBefore;
                        // Wir wollen zusätzlich noch eine Richtung mitgeben
                        double x, y;
                        if (j < this.getPoints().size() - 1) {
                            Position3D helppos = this.getPoints().get(j + 1);
                            x = helppos.getX() - posBefore.getX();
                            y = helppos.getY() - posBefore.getY();
                            this.markedProfiles[i].directionPos = this.getPoints().get(j + 1);
                        } else {
                            Position3D helppos = this.getPoints().get(j - 1);
                            x = posBefore.getX() - helppos.getX();
                            y = posBefore.getY() - helppos.getY();
                        }
                        // The direction point lies 20 times the next segment's offset ahead, so
                        // the screen angle in draw is taken over a longer line. On the last point
                        // the previous segment gives the direction.
                        this.markedProfiles[i].directionPos = new Position3D(posBefore.getX() + 20 * x,
                                posBefore.getY() + 20 * y);
                    }
                }
            }
        }
    }

    /**
     * Errechnet den Index des Punktes, ab dessen die Distanz überschritten wird
     *
     * @param length  Distanz, die vom Start bis zum Punkt benötigt wird (in km)
     * @param bBefore TRUE: Index, der noch vor der Länge liegt, andernfalls den, der noch dahinter liegt
     */
    protected int getPointIndexFromLength(double length, boolean bBefore) {
        double dist = 0;
        int idx = 0;
        // Section bounds come in kilometres and the point distances are in metres.
        length *= 1000.0; // wir brauchen Meter
        if (!bBefore)
            idx = this.points.size() - 1;

        for (int i = 0; i < this.points.size() - 1; i++) {
            Position3D p1 = points.get(i);
            Position3D p2 = points.get(i + 1);

            // Für die Entfernung errechnen wir sicherheitshalber jedesmal die Distanz neu
            double singledist = CoordinateUtils.getRealDistance(p1.getY(), p1.getX(), p2.getY(), p2.getX());
            if (Double.isNaN(singledist))
                continue;
            dist += singledist;

            if (dist > length) {
                // das hier ist der Punkt, der länge erreicht
                if (bBefore)
                    return (Math.max(0, i - 1));

                return (Math.min(this.points.size() - 1, i));
            }
        }
        // If the length is never reached, the before index stays at 0 and the after index at the
        // last point.
        return (idx);
    }

    public void resetMarkedProfiles() {
        this.markedProfiles = null;
    }

    private final transient boolean split;

    public boolean isSplit() {
        return split;
    }

    @Override
    public void includeIn(Extent extent) {
        extent.include(getExtent());
    }

    @Override
    public boolean atLeastPartiallyInExtent(Extent extent) {
        // True when the two extents overlap at all, using the cached extent.
        return !(extent.isDisjunct(getExtent()));
    }

    @Override
    public boolean completelyInExtent(Extent extent) {
        return extent.contains(getExtent().getLl()) && extent.contains(getExtent().getUr());
    }

    /* Die Funktion getSerpentinitaet() rechnet aus der Punkteliste die Serpentinität der Strecke
     * alpha = Winkel zwischen aufeinander folgenden Vektoren
     * a_vec = zwischen p1 und p2
     * b_vec = zwischen p2 und p3
     *
     * cos(alpha)=(x1*x2+y1*y2)/(sqrt(x1*x1+y1*y1)*sqrt(x2*x2+y2*y2))
     *
     * Summiere alpha_1+alpha_2+...+alpha_n
     *
     * Teile Summe durch die Länge der Strecke
     *
     * return Serpentinität der Strecke
     */

    public double getSerpentinitaet() {
        double sumalpha = 0;

        if (points.size() < 3)
            return 0;
        Position3D p1 = points.get(0);
        Position3D p2 = null;
        Position3D p3 = null;

        int i = 1;

        // Suche p2
        while (i < points.size() && p2 == null) { // alle Zwischenpunkte durchgehen bis p2 gefunden
            Position3D temp = points.get(i);
            double dist = CoordinateUtils.getRealDistance(p1, temp);

            // Only points more than 20 m apart form the vectors. This keeps tiny jitter from
            // adding up to large angles.
            if (dist > 20) {
                p2 = temp;
            }
            i++;
        }

        // Suche p3
        while (i < points.size() && p3 == null) { // über die anderen Zwischenpunkte iterieren bis p3 gefunden
            Position3D temp = points.get(i);
            double dist = CoordinateUtils.getRealDistance(p2, temp);

            if (dist > 20) {
                p3 = temp;
            }
            i++;
        }

        // solange wir aufeinanderfolgende Vektoren finden
        for (; i < points.size() && p2 != null && p3 != null; i++) {
            double v1_x = p2.x - p1.x; //vektor zwischen p1 und p2
            double v1_y = p2.y - p1.y;
            double v2_x = p3.x - p2.x; //vektor zwischen p2 und p3
            double v2_y = p3.y - p2.y;

            double v1_Betrag = Math.sqrt((v1_x * v1_x) + (v1_y * v1_y));
            double v2_Betrag = Math.sqrt((v2_x * v2_x) + (v2_y * v2_y));

            if (v1_Betrag < 0.000001 || v1_Betrag < 0.000001)
                continue;

            double val = ((v1_x * v2_x) + (v1_y * v2_y)) / (v1_Betrag * v2_Betrag);
            // alpha is the turning angle in radians between consecutive directions. A NaN from
            // rounding outside [-1, 1] skips the step.
            double alpha = Math.acos(val);

            // Add alpha
            if (!(Double.isNaN(alpha))) {
                sumalpha += alpha;
                // Nächste Iteration vorbereiten
                p1 = p2;
                p2 = p3;
                p3 = null;
                // suche neues p3
                while (i < points.size() && p3 == null) {
                    Position3D temp = points.get(i);

                    double dist = CoordinateUtils.getRealDistance(p2, temp);

                    if (dist > 20) {
                        p3 = temp;
                    }
                    i++;
                }
            }
        }

        // The result is radians of turning per unit of the reported length, which includes
        // extradist.
        double serpentinitaet = sumalpha / (this.getLaenge());
        return serpentinitaet;
    }


    /**
     * Liefert die Entfernung entlang des Wegs vom Startpunkt bis zu dem Punkt des Wegs, der pos2 am nächsten liegt.
     * Ist <code>start</code> der Endpunkt des Wegs, wird die Entfernung vom Endpunkt aus gemessen.
     *
     * @param pos2  Position, deren Entfernung auf dem Weg errechnet werden soll
     * @param start Startpunkt, von dem aus wir unsere Berechnungen durchführen...
     * @return Entfernung auf dem Weg
     */
    public double getDistanceOnPath(Point2D.Double pos2, Landmark start) {
        double rc = 0.0;

        double len = 0;

        double bestpointdist = Double.MAX_VALUE;

        for (int i = 0; i < points.size() - 1; i++) {
            Position3D p1 = points.get(i);
            Position3D p2 = points.get(i + 1);

            double pointdist = CoordinateUtils.getRealDistance(pos2, p1);
            // The nearest path point, not the nearest segment position, decides the distance. Ties
            // keep the first point.
            if (pointdist < bestpointdist) {
                // Da es nun mal näher geworden ist, merken wir uns diese Entfernung.
                rc = len;
                bestpointdist = pointdist;
            }

            // Für die Entfernung errechnen wir sicherheitshalber jedesmal die Distanz neu
            double simplelen = CoordinateUtils.getRealDistance(p1.getY(), p1.getX(), p2.getY(), p2.getX());
            if (Double.isNaN(simplelen))
                continue;
            len += simplelen;
        }

        if (!points.isEmpty() && CoordinateUtils.getRealDistance(pos2, points.get(points.size() - 1)) < bestpointdist)
            rc = len;

        // Beginnen wir am Endpunkt, zählen wir von dort aus
        if (start != null && this.getEndPoint() != null) {
            if (start.getId() == this.getEndPoint().getId()) {
                // Seen from the end landmark, the distance is measured from the other end.
                rc = len - rc;
            }
        }

        return rc;
    }

    /**
     * Liefert die Entfernung entlang des Wegs vom Startpunkt bis zu dem Punkt des Wegs, der pos2 am nächsten liegt.
     *
     * @param pos2 Position, deren Entfernung auf dem Weg errechnet werden soll
     * @return Entfernung auf dem Weg
     */
    public double getDistanceOnPath(Position3D pos2) {
        return this.getDistanceOnPath(pos2, this.getStartPoint());
    }

    public Position3D gePositionByDistance(double distance, Landmark start) {
        Position3D rc = null;

        if (start != null && this.getStartPoint() != null) {
            if (this.getStartPoint().getId() != start.getId()) {
                // estimateLength returns kilometres, so it is scaled to metres to mirror a
                // distance counted from the end.
                double pathlen = Path.estimateLength(this) * 1000;
                distance = pathlen - distance;
            }
        }
        if (distance <= 0)
            return (rc);

        double len = 0;
        List<Position3D> points = getPoints();
        for (int i = 0; i < points.size() - 1; i++) {
            Position3D p1 = points.get(i);
            Position3D p2 = points.get(i + 1);

            // Für die Entfernung errechnen wir sicherheitshalber jedesmal die Distanz neu
            double simplelen = CoordinateUtils.getRealDistance(p1.getY(), p1.getX(), p2.getY(), p2.getX());
            if (Double.isNaN(simplelen))
                continue;
            // The next point after the distance is crossed is returned, not an interpolated
            // position.
            if (len + simplelen > distance)
                return (p2);
            len += simplelen;
        }

        return rc;
    }

    public Position3D getHighestPoint() {
        if (this.getHeightmode() != 2)
            return null;

        double maxaltitude = -Double.MAX_VALUE;
        Position3D highestpoint = null;
        for (Position3D point : points) {
            if (point.getZ() > maxaltitude) {
                maxaltitude = point.getZ();
                highestpoint = point;
            }
        }

        return highestpoint;
    }

    /**
     * Entfernt Punkte, die (nahezu) auf dem Startpunkt liegen, sowie Gruppen zusammenfallender Punkte am Ende des Wegs.
     */
    private void removeDuplicatePoints(Landmark start, Landmark end) {
        if (this.points.size() == 0)
            return;

        int idtotest = -1;

        if (this.id == idtotest)
            dump();

        int iCountToRemove = 0;
        boolean bFound = false;

        int[] pointsToRemove = new int[points.size()];
        for (int i = 0; i < points.size(); i++)
            pointsToRemove[i] = -1;

        double bestfit = 0;
        int i = 1;

        // prüfen, ob die ersten Punkte nahe genug am Start liegen, wenn ja diese löschen
        for (i = 1; i < points.size() - 1 && !bFound; i++) {
            double dist = CoordinateUtils.getRealDistance(points.get(i), start.getPosition());
            if (dist < MIN_DISTNACE) {
                if (this.id == idtotest)
                    System.out.println("Removing A: " + i);
                pointsToRemove[iCountToRemove] = i;
                iCountToRemove++;
            } else {
                bFound = true;
            }
        }
        for (; i < points.size() - 1; i++) {
            Position3D pos1 = points.get(i - 1);
            Position3D pos2 = points.get(i);

            double dist = CoordinateUtils.getRealDistance(pos1, pos2);
            bFound = false;
            if (dist < MIN_DISTNACE) {

                // wir haben dieses Element als Bezugspunkt
                int[] pointsToRemove2 = new int[points.size()];
                int iCountToRemove2 = 0;

                for (int m = 0; m < points.size(); m++)
                    pointsToRemove2[m] = -1;

                pointsToRemove2[iCountToRemove2++] = i - 1;
                pointsToRemove2[iCountToRemove2++] = i;

                int j;
                // wir suchen nach dem nächsten Punkt
                for (j = i + 1; j < points.size() - 1; j++) {
                    Position3D pos3 = points.get(j);

                    double dist2 = CoordinateUtils.getRealDistance(pos1, pos3);
                    if (!(dist2 < MIN_DISTNACE))
                        break; // Ist nicht mehr im Kreis
                    pointsToRemove2[iCountToRemove2++] = j;
                }

                // A group of coinciding points is only removed if the path's last two points also
                // coincide. Otherwise the group stays.
                double dist2 = 100000000000000000.0;
                if (j == points.size() - 1)
                    dist2 = CoordinateUtils.getRealDistance(points.get(points.size() - 2), points.get(points.size() - 1));

                // ist der Punkt nahe genug am Ende, dann entfernen wir die Gruppe
                if (dist2 < MIN_DISTNACE) {
                    for (int k = 0; k < iCountToRemove2; k++) {
                        if (this.id == idtotest)
                            System.out.println("Removing B: " + pointsToRemove2[k]);
                        pointsToRemove[iCountToRemove++] = pointsToRemove2[k];
                    }
                } else {
                    // Bezug zu Nachfolge- und Vorgängerpunkt
                    double heightBefore;
                    if (pointsToRemove2[0] == 0)
                        heightBefore = start.getPosition().getZ();
                    else
                        heightBefore = this.points.get(pointsToRemove2[0] - 1).getZ();

                    double heightAfter;
                    if (pointsToRemove2[iCountToRemove2 - 1] == this.points.size() - 1)
                        heightAfter = end.getPosition().getZ();
                    else
                        heightAfter = this.points.get(pointsToRemove2[0] - 1).getZ();


                    bestfit = 1000000000000000000.0;


                    for (int k = 0; k < iCountToRemove2; k++) {
                        Position3D pos4 = this.points.get(pointsToRemove2[k]);
                        double fit = (pos4.getZ() - heightBefore) * (pos4.getZ() - heightBefore)
                                + (pos4.getZ() - heightAfter) * (pos4.getZ() - heightAfter);

                        if (fit < bestfit) {
                            bestfit = fit;
                        }
                    }
                }
                // überspringe alle gefundenen Punkte, diese müssen nicht berücksichtigt werden.
                i = j;
            }
        }
        if (this.id == idtotest) {
            for (int m = 0; m < iCountToRemove; m++) {
                System.out.println("   Removing: " + pointsToRemove[m]);
            }
        }

        if (iCountToRemove > 0) {
            // von hinten entfernen, damit die Indizes gültig bleiben
            for (int m = iCountToRemove - 1; m >= 0; m--) {
                this.points.remove(pointsToRemove[m]);
            }
        }

        if (this.id == idtotest)
            dump();
    }

    /**
     * Zerschneidet den Weg in Teilwege gleicher Länge.
     *
     * @param numberOfSplits Anzahl der Teilwege
     * @return die Teilwege; NULL bei weniger als 2 Teilen oder zu wenigen Punkten
     */
    public Path[] splitToEqualDistance(int numberOfSplits) {
        if (numberOfSplits < 2)
            return null;
        // Each part needs at least two points of its own, so the point count must exceed the
        // number of parts by two.
        if (this.points.size() < numberOfSplits + 2)
            return null;

        Path[] rc = new Path[numberOfSplits];
        double totalLength = estimateLength(this);

        // split is the target length of each part in metres. For example, 3.0 km in 3 parts gives
        // 1000 m each.
        double split = totalLength * 1000 / numberOfSplits;
        int k = 1;
        for (int i = 0; i < numberOfSplits; i++) {
            Path newpath = new Path();
            rc[i] = newpath;
            // Each part starts with the last point of the previous part, so consecutive parts
            // share their boundary point.
            newpath.getPoints().add(points.get(k - 1));
            double pathlen = 0;
            for (; k < points.size(); k++) {
                Position3D pos1 = points.get(k - 1);
                Position3D pos2 = points.get(k);
                pathlen += CoordinateUtils.getRealDistance(pos1, pos2);
                newpath.getPoints().add(points.get(k));
                // The last part never breaks early and takes all remaining points.
                if (i < numberOfSplits - 1 && pathlen > split)
                    break;
            }
        }

        return rc;
    }


    /**
     * Zerschneiden eines Path in einzelne Segmente, deren Längen im Verhältnis der Werte in "splits" stehen.
     *
     * @param splits Längen, wie lang die Segmente sind; numberOfSplits ergibt sich aus der Anzahl der Werte.
     * @return die Teilwege; NULL bei weniger als 2 Teilen oder zu wenigen Punkten
     */
    public Path[] splitToGivenDistance(double[] splits) {
        if (splits == null)
            return null;
        int numberOfSplits = splits.length;
        if (numberOfSplits < 2)
            return null;
        if (this.points.size() < numberOfSplits + 2)
            return null;

        double totalsplitlength = 0;
        for (double split : splits)
            totalsplitlength += split;

        double totalLength = estimateLength(this);
        double[] splitlength = new double[splits.length];
        for (int i = 0; i < splits.length; i++) {
            // The weights are scaled to metres of the real length. For example, weights 1 and 3 on
            // 2.0 km give 500 m and 1500 m.
            splitlength[i] = splits[i] * 1000.0 * totalLength / totalsplitlength;
        }

        Path[] rc = new Path[numberOfSplits];
        int k = 1;
        for (int i = 0; i < numberOfSplits; i++) {
            Path newpath = new Path();
            rc[i] = newpath;
            newpath.getPoints().add(points.get(k - 1));
            double pathlen = 0;
            for (; k < points.size(); k++) {
                Position3D pos1 = points.get(k - 1);
                Position3D pos2 = points.get(k);
                pathlen += CoordinateUtils.getRealDistance(pos1, pos2);
                newpath.getPoints().add(points.get(k));
                if (i < numberOfSplits - 1 && pathlen > splitlength[i])
                    break;
            }
        }

        return rc;
    }


    /**
     * Erlaubt die Errechnung eines Steigungsprofils des Wegs
     *
     * @param maxlength max. Länge, die zur Korrektur des Intervalls verwendet wird
     * @param start     der Ort, von dem aus (vom Start oder Ende des Wegs) das Profil errechnet werden soll
     * @param interval  Länge der Profilabschnitte in km
     * @param bCorrect  TRUE, wenn das Intervall korrigiert werden soll
     * @return Liste von double-Arrays mit Abschnittslänge und Steigung
     */
    public List<double[]> getGradientProfile(double maxlength, Landmark start, double interval, boolean bCorrect) {
        List<double[]> rc = new ArrayList<double[]>();

        double sectionStart = 0; // Anfang des jeweiligen Steigungsabschnitts
        double startHeight = 0;  // Höhe am Start des Steigungsabschnitts
        double dist = 0; // errechnete Distanz bis zum aktuellen Punkt
        double lastDistance = 0; // Distanz bis zum letzten Punkt

        boolean debug = false;

        // Optimiren des Intervalls; wir wollen möglichst mit gleichen Abständen Rechnen...
        if (bCorrect)
            interval = Profile.getCorrectedInterval(maxlength, interval);

        List<Position3D> pathpoints = this.points;
        // The landmark is compared by identity. Any other object, including null, gives the
        // reversed point order.
        if (start != this.getStartPoint()) {
            pathpoints = new ArrayList<Position3D>();
            for (int i = points.size() - 1; i >= 0; i--) {
                pathpoints.add(points.get(i));
            }
        }

        // The interval is given in kilometres and used in metres from here on.
        interval *= 1000.0;

        Position3D lastpos = null;
        for (int i = 0; i < pathpoints.size(); i++) {
            Position3D pos = pathpoints.get(i);

            if (i == 0) {
                // Startwerte am Anfang des Pfads merken
                startHeight = pos.getZ();
                lastpos = pos;
            } else {
                dist += CoordinateUtils.getRealDistance(lastpos, pos);
                // mehrere identische Punkte hintereinander würden zu NaN führen
                if (!(Math.abs(dist - lastDistance) < 0.001)) {
                    if (Math.abs(dist - sectionStart) > interval) { // Marke ist über
                        // A long segment can cross several boundaries. The loop emits one section
                        // per interval passed.
                        do {
                            // Neue Grenze für Steigung im Profil gefunden
                            double sectionEnd = sectionStart + interval;
                            // The height at the section boundary is interpolated between the two
                            // surrounding points, so sections end exactly on the interval.
                            double Altitude = lastpos.getZ() + (pos.getZ() - lastpos.getZ()) / (dist
                                    - lastDistance) * (sectionEnd - lastDistance);
                            double sectionLength = sectionEnd - sectionStart;
                            double gradient = 0;
                            if (sectionLength > MIN_DISTNACE)
                                gradient = (Altitude - startHeight) / sectionLength;
                            double[] section = {
                                    sectionLength, gradient * 100};
                            rc.add(section);

                            // Startwerte für nächste Iteration setzen
                            sectionStart = sectionEnd;
                            startHeight = Altitude;
                        } while (dist - sectionStart > interval);
                    } else if (i == pathpoints.size() - 1) {
                        // Letzter Abschnitt bis zum Ende des Pfads, kürzer als das Intervall
                        double sectionLength = dist - sectionStart;
                        double gradient = 0;
                        if (sectionLength > MIN_DISTNACE)
                            gradient = (pos.getZ() - startHeight) / sectionLength;
                        double[] section = {
                                sectionLength, gradient * 100};
                        rc.add(section);
                    }
                }
            }
            lastpos = pos;
            lastDistance = dist;
        }

        return (rc);
    }


    private transient boolean isDeserialized = false;

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // Marks objects that came from a stream. All transient fields then hold their Java
        // defaults, such as null end points and a false split flag, and not the values set at
        // declaration.
        isDeserialized = true;
    }

    public boolean isDeserialized() {
        return isDeserialized;
    }
}
