package de.elbelio.tourenplaner.common.util;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.awt.geom.Point2D;
import java.text.DecimalFormat;

/**
 * 
 * Koordinatberechnungen
 * 
 */
public class CoordinateUtils {

    private static final DecimalFormat fmtSimple = new DecimalFormat("00");
    private static final DecimalFormat fmtSimple2 = new DecimalFormat("00.##");

    /**
     * Berechnet die Entfernung zwischen zwei Punkten in Meter
     * @param lat1 Latitude 1
     * @param long1 Longitude 1
     * @param lat2 Latitude 2
     * @param long2 Longitude 2
     * @return Entfernung in Meter
     */
    public static double getRealDistance(double lat1,
                                         double long1,
                                         double lat2,
                                         double long2) {
        double rc;

        // Exactly equal coordinates return 0 at once, so acos never sees a value that rounding
        // pushed just above 1.
        if (lat1 == lat2 && long1 == long2)
            return 0;

        double L1r = long1 * Math.PI / 180;
        double B1r = lat1 * Math.PI / 180;

        double L2r = long2 * Math.PI / 180;
        double B2r = lat2 * Math.PI / 180;

        // Spherical law of cosines: the cosine of the central angle between the two points, with
        // the inputs in radians (degrees * PI / 180).
        rc = Math.sin(B1r) * Math.sin(B2r) + Math.cos(B1r) * Math.cos(B2r)
             * Math.cos(L2r - L1r);

        // Rounding can give a value slightly above 1 for points very close together, and acos of
        // that would be NaN, so it is clamped to 1.
        if (rc > 1)
            rc = 1;
        rc = Math.acos(rc);

        // Arc in radians times the radius 6378137 m. Example: 1 degree along the equator is about
        // 0.01745 rad, or about 111319 m.
        rc = rc * 6378137;

        return rc;
    }

    /**
     * Berechnet die Entfernung zwischen zwei Punkten in Meter
     * @param p1 Punkt 1 (x=Longitude, y=Latitude)
     * @param p2 Punkt 2 (x=Longitude, y=Latitude)
     * @return Entfernung in Meter
     */
    public static double getRealDistance(Point2D.Double p1, Point2D.Double p2) {
        // Either point null gives a distance of 0 instead of an exception.
        if (p1 == null || p2 == null)
            return 0;
        // Point2D holds x=longitude and y=latitude, so the arguments are swapped into lat/long
        // order.
        return getRealDistance(p1.getY(), p1.getX(), p2.getY(), p2.getX());
    }

    /**
     * Angle of p2 as seen from p1 in degrees, counter-clockwise from the positive x axis (east),
     * in the range -180..180.
     */
    public static double getWinkel(Position3D p1, Position3D p2) {

        // Berechnung des Winkels gegen die x-Achse (Osten) in Grad
        double rc, d;

        double dx = p2.getX() - p1.getX();
        double dy = p2.getY() - p1.getY();

        // Distanz zwischen den 2 Punkten
        d = Math.sqrt(dx * dx + dy * dy);

        // asin covers the right half (-90..90). acos covers the left half, and the sign comes from
        // dy.
        if (dx > 0) {
            rc = Math.asin(dy / d);
        }
        else {
            rc = Math.acos(dx / d);
            if (dy < 0) {
                rc = -rc;
            }
        }

        // This comparison is always true, because NaN never equals anything, so identical points
        // (d == 0) give NaN.
        if (rc != Double.NaN) {
            rc = rc / Math.PI;
            rc = rc * 180;
            rc *= 1.0;
        }

        return rc;
    }

    /**
     * Gibt zu einem Winkel die Himmelsrichtung zurück
     * 
     * @param Winkel Winkel in Grad
     * @return Himmelsrichtung
     */
    public static String getHimmelsrichtung(double Winkel) {
        // Negative angles from getWinkel are shifted into 0..360. Example: -45 becomes 315, which
        // is "SO".
        if (Winkel < 0)
            Winkel += 360;

        // Each sector is 45 degrees wide and centred on its direction. 0 is east, so the letters
        // follow the German compass (O = Ost).
        if (Winkel < 22.5) {
            return "O";
        }
        else if (Winkel < 67.5) {
            return "NO";
        }
        else if (Winkel < 112.5) {
            return "N";
        }
        else if (Winkel < 157.5) {
            return "NW";
        }
        else if (Winkel < 202.5) {
            return "W";
        }
        else if (Winkel < 247.5) {
            return "SW";
        }
        else if (Winkel < 292.5) {
            return "S";
        }
        else if (Winkel < 337.5) {
            return "SO";
        }
        else if (Winkel <= 360) {
            return "O";
        }
        else {
            // Angles above 360 after the shift, and NaN, fall through to the empty string.
            return "";
        }
    }

    /**
     * Ermittelt den abstand zwischen zwei Koordinaten
     * @param p1 Koordinate 1
     * @param p2 Koordinate 2
     * @return Abstand in Grad
     */
    public static double getCoordDistance(Point2D.Double p1, Point2D.Double p2) {
        double rc;

        // Plain Euclidean distance in degrees. It ignores that longitude degrees shrink towards
        // the poles.
        rc = (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y);

        rc = Math.sqrt(rc);

        return rc;
    }

    /**
     * Berechnet die Laenge einer Strecke/X-Koordinate, anhand von Breitengrad und Abstand zwischen den zwei Punkten
     * @param length Laenge der Strecke in der angegebenen Dimension
     * @param latitude Breitengrad der Strecke
     * @return Laenge in Grad/X-Koordinate
     */
    public static double getRulerLength(double length, double latitude) {

        // Distanz fuer einen Grad/X-Koordinate ermitteln.
        // Die Rueckgabewerte von getRealDistance sind Entfernungen in Metern.
        // Ich brauche aber KM.
        double rc = getRealDistance(latitude, 0, latitude, 1) / 1000;

        // Laenge der Strecke in Grad/X Koordinate
        return length / rc;
    }

    /**
     * Berechnet die Genauigkeit davon, wie oft ein Meter fuer die uebergebene Hoehe/Y-Koordinate in Grad/X-Koordinate passt
     * @param latitude Hoehe/Y-Koordinate
     * @return Genauigkeit von 1 Meter als Grad/X-Koordinate
     */
    public static double get1mAccuracy(double latitude) {

        // Distanz fuer einen Grad/X-Koordinate in Metern erhalten
        double rc = getRealDistance(latitude, 0, latitude, 1);

        // Genauigkeit == Wie oft passt ein Meter in eine Grad/X-Koordinate hinein
        return 1 / rc;
    }

    /**
     * Erzeugt einen String mit Degree:Minute:Second direkt fuer's GUI
     * @param pos Koordinate
     * @return Informationsstring
     */
    public static String getPositionAsText(Position3D pos) {
        StringBuffer sbRes = new StringBuffer();
        // x takes the latitude and y the longitude, the reverse of the names.
        double x = pos.getY();
        double y = pos.getX();

        int grad;
        int min;

        String northsouth = "N";
        if (x < 0) {
            x = -x;
            northsouth = "S";
        }

        // Truncates to whole degrees. The remainder times 60 gives minutes, and that remainder
        // times 60 gives seconds. Example: 48.5125 gives 48, 30 and 45.
        grad = (int)x;
        sbRes.append(fmtSimple.format(grad));
        sbRes.append(TPStrings.get("COMMON_GRAD"));
        sbRes.append(" ");

        x = (x - grad) * 60;
        min = (int)x;
        sbRes.append(fmtSimple.format(min));
        x = (x - min) * 60;
        sbRes.append("\' ");
        // Seconds keep up to two decimals. Minutes and degrees are padded to two digits.
        sbRes.append(fmtSimple2.format(x));
        sbRes.append("\'\' " + northsouth + ", ");

        String westeast = "E";
        if (y < 0) {
            y = -y;
            westeast = "W";
        }

        grad = (int)y;
        // The longitude has no space after the degree sign and none between minutes and seconds,
        // unlike the latitude.
        sbRes.append(fmtSimple.format(grad));
        sbRes.append(TPStrings.get("COMMON_GRAD"));

        y = (y - grad) * 60;
        min = (int)y;
        sbRes.append(fmtSimple.format(min));
        y = (y - min) * 60;
        sbRes.append('\'');
        sbRes.append(fmtSimple2.format(y));
        sbRes.append("\'\' ");
        sbRes.append(westeast);

        return sbRes.toString();
    }
}
