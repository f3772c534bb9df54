/*
 * A straight path between two landmarks. The constructor records both ends and their ids, stores
 * the length, registers the path with both landmarks and with the engine's custom path list, and
 * adds the two end positions as its points.
 */
package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.util.List;

public class CustomPath extends Path {

	private static final long serialVersionUID = -1L;


	public CustomPath (Landmark startLandmark, Landmark endLandmark) {
		super();
		setStartPoint(startLandmark);
		setEndPoint(endLandmark);
		setStartID(startLandmark.getId());
		setEndID(endLandmark.getId());
		// The stored length is the distance divided by 1000; for example, 2500 gives 2.5.
		setLaenge( CoordinateUtils.getRealDistance(startLandmark.getPosition(), endLandmark.getPosition()) / 1000.0);
		startLandmark.registerPath(this);
		endLandmark.registerPath(this);
		List<Position3D> points = this.getPoints();
		// When getPoints returns null, the path keeps no points.
		if (points != null) {
			points.add(startLandmark.getPosition());
			points.add(endLandmark.getPosition());
		}
		// Construction alone makes the path visible in the engine's list, so the engine instance
		// must already exist.
		TourenplanerEngine.getInstance().getCustomPaths().add(this);
	}
}
