/*
 * Landmark placed by the user, typed 6 and numbered from a static counter. It can detach itself
 * from all its paths.
 */
package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.common.util.Nullsafe;

/**
 * A landmark set by the user.
 */
public class UserLandmark extends Landmark {

    public static final long serialVersionUID = 1;
    /**
     * Each constructor call takes the next value, 5000000 then 5000001; the counter restarts at
     * every class load.
     */
    private static long nextID = 5000000;

    public UserLandmark(double x, double y, double z) {
        super(x, y, z);
        setType(6);
        setId(nextID++);
    }

    @Override
    public String toString() {
        return "UserLandmark{" +
                "" + getId() +
                " alt=" + getAltitude() +
                " position=" + position +
                '}';
    }

    public void deregisterAllPeers() {
        for (Path p : Nullsafe.iterable(paths)) {
            Landmark startPoint = p.getStartPoint();
            // Only other endpoints deregister here; this landmark's own list is cleared once after
            // the loop.
            if (startPoint != this) {
                startPoint.deregisterPath(p);
            }
            Landmark endPoint = p.getEndPoint();
            if (endPoint != this) {
                endPoint.deregisterPath(p);
            }
        }
        paths.clear();
    }
}
