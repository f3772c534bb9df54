/*
 * Custom path whose points come from a Brouter route, or from a supplied point list, between two
 * landmarks. The constructor registers a receiver that, on the Swing event thread, replaces the
 * points, sums the length, and tracks min/max height. It also moves custom start/end landmarks
 * onto the route, then resets extent and profiles and calls the callback. The points stay empty
 * until that deferred update runs.
 */
package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.client.gui.brouter.BrouterEmbedding;
import de.elbelio.tourenplaner.client.gui.brouter.BrouterFrontend;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.util.List;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatingCustomPath extends CustomPath {
    private static final long serialVersionUID = -1;
    private static final Logger LOG = LoggerFactory.getLogger(UpdatingCustomPath.class);

    /**
     * Called only after a non-null result has been applied.
     */
    public interface OnBrouterResult {
        //posted to EDT
        void onResult();
    }

    public UpdatingCustomPath(final Landmark start, final Landmark end,
                              final OnBrouterResult onBrouterResult, final Iterable<Position3D> optionalKnownPath) {
        super(start, end);
        // A null path, e.g. a failure, leaves the path unchanged and never calls the callback.
        BrouterFrontend.Receiver receiver = (path, failure) -> {
            if (path != null) {
                // Deferred even for a known path, so the constructor always returns before the
                // points are filled.
                SwingUtilities.invokeLater(() -> {
                    List<Position3D> points = getPoints();
                    points.clear();
                    double len = 0;
                    Position3D last = null;
                    LOG.debug("S: {}, E: {}", start.getNameOrID(), end.getNameOrID());
                    //Brouter always delivers the height at points again (at least in gpx format)
                    this.maxheight = 0;
                    for (Position3D cur : path) {
                        points.add(cur);

                        if (last != null) {
                            // Segments of 1200 and 800 sum to 2.0.
                            len += CoordinateUtils.getRealDistance(last, cur) / 1000.0;
                            minheight = Math.min(minheight, cur.z);
                            maxheight = Math.max(maxheight, cur.z);
                        } else {
                            //update height on start and end point
                            Landmark startPoint = getStartPoint();
                            // A custom start is moved onto the first routed point with type 7 and
                            // seeds min/max from that z. Otherwise the landmark's altitude seeds
                            // min/max, and the first point's z is not counted.
                            if (startPoint instanceof CustomLandmark) {
                                startPoint.set(cur.x, cur.y, cur.z);
                                startPoint.setType(7);
                                LOG.debug("S H: {}", startPoint.getAltitude());
                                minheight = cur.z;
                                maxheight = cur.z;
                            } else {
                                minheight = startPoint.getAltitude();
                                maxheight = startPoint.getAltitude();
                            }
                        }
                        last = cur;
                    }
                    // last is non-null only when at least one point arrived, and only a custom end
                    // is moved.
                    if (last != null) {
                        Landmark endPoint = getEndPoint();
                        if (endPoint instanceof CustomLandmark) {
                            endPoint.set(last.x, last.y, last.z);
                            endPoint.setType(7);
                            LOG.debug("E H: {}", endPoint.getAltitude());
                        }
                    }

                    // Runs after the loop so extent and profiles are rebuilt from the final
                    // points, and the callback sees them.
                    setLaenge(len);
                    setHeightmode(3);
                    resetExtent();
                    resetMarkedProfiles();
                    if (onBrouterResult != null)
                        onBrouterResult.onResult();
                });
            }
        };
        // A supplied list skips routing but goes through the same receiver.
        if (optionalKnownPath != null) {
            receiver.gpxResult(optionalKnownPath, null);
        } else {
            BrouterEmbedding.defaultInstance().calculate(
                    start.getPosition(),
                    end.getPosition(),
                    receiver);
        }
    }
}
