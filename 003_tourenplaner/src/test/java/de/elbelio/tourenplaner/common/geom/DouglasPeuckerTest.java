package de.elbelio.tourenplaner.common.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The point reduction of the GPS exports (a maximum number of points) and of the map drawing (a
 * tolerance): the end points always stay, the points farthest off the line stay longest.
 */
class DouglasPeuckerTest {

	private static Path path(double... xy) {
		Path path = new Path();
		for (int i = 0; i < xy.length; i += 2)
			path.getPoints().add(new Position3D(xy[i], xy[i + 1], 100 + i));
		return path;
	}

	@Test
	void reduceToMaxCountKeepsTheEndsAndTheFarthestPoints() {
		// a straight line with one small and one large bend
		Path path = path(0, 0, 1, 0.1, 2, 0, 3, 0, 4, 2, 5, 0, 6, 0);
		new DouglasPeucker().reduceToMaxCount(path, 3);
		assertEquals(List.of(new Position3D(0, 0), new Position3D(4, 2), new Position3D(6, 0)), path.getPoints());
		assertEquals(108.0, path.getPoints().get(1).getZ());

		Path same = path(0, 0, 1, 1, 2, 0);
		new DouglasPeucker().reduceToMaxCount(same, 5);
		assertEquals(3, same.getPoints().size());
	}

	@Test
	void toleranceDropsOnlyPointsCloseToTheLine() {
		Path path = path(0, 0, 1, 0.1, 2, 0, 3, 0, 4, 2, 5, 0, 6, 0);
		List<Position3D> reduced = DouglasPeucker.reducePointList(path.getPoints(), 0.5, false);
		assertEquals(List.of(new Position3D(0, 0), new Position3D(3, 0), new Position3D(4, 2), new Position3D(5, 0), new Position3D(6, 0)), reduced);
		assertEquals(7, DouglasPeucker.reducePointList(path.getPoints(), 0.01, false).size());
	}
}
