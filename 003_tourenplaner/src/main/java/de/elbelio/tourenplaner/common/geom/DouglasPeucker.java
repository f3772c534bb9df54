package de.elbelio.tourenplaner.common.geom;

import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.util.ArrayList;
import java.util.List;

/**
 * Douglas-Peucker simplification of point lists, by tolerance or down to a number of points.
 */
public class DouglasPeucker {

	/**
	 * @param points the points (map coordinates)
	 * @param tolerance largest distance (map units) of a dropped point from the simplified line
	 * @param keepHeightPeaks also keep every point that is a local height maximum or minimum
	 * @return the simplified list (the first and last point are always kept)
	 */
	public static List<Position3D> reducePointList(List<Position3D> points, double tolerance, boolean keepHeightPeaks) {
		if (points == null || points.size() < 3)
			return points;
		double[] significance = significance(points);
		List<Position3D> rc = new ArrayList<>();
		for (int i = 0; i < points.size(); i++) {
			if (significance[i] > tolerance || (keepHeightPeaks && isHeightPeak(points, i)))
				rc.add(points.get(i));
		}
		return rc;
	}

	/**
	 * Reduces the points of the path in place to at most max points, keeping the most
	 * significant ones.
	 */
	public void reduceToMaxCount(Path path, long max) {
		List<Position3D> points = path.getPoints();
		if (max < 2 || points.size() <= max)
			return;
		double[] significance = significance(points);
		double[] sorted = significance.clone();
		java.util.Arrays.sort(sorted);
		// the max largest values survive; ties at the limit are cut by order
		double limit = sorted[sorted.length - (int) max];
		int aboveLimit = 0;
		for (double s : significance) {
			if (s > limit)
				aboveLimit++;
		}
		long atLimitAllowed = max - aboveLimit;
		List<Position3D> kept = new ArrayList<>();
		for (int i = 0; i < points.size(); i++) {
			if (significance[i] > limit || (significance[i] == limit && atLimitAllowed-- > 0))
				kept.add(points.get(i));
		}
		setPoints(path, kept);
	}

	/**
	 * Reduces the number of points of the path in place by the factor (1.05 keeps 1/1.05 of
	 * them).
	 */
	public void reduce(Path path, double factor) {
		if (factor <= 1)
			return;
		reduceToMaxCount(path, (long) (path.getPoints().size() / factor));
	}

	private static void setPoints(Path path, List<Position3D> kept) {
		List<Position3D> points = path.getPoints();
		points.clear();
		points.addAll(kept);
		path.resetExtent();
		path.resetDrawPoints();
	}

	private static boolean isHeightPeak(List<Position3D> points, int i) {
		if (i == 0 || i == points.size() - 1)
			return true;
		double z0 = points.get(i - 1).getZ(), z = points.get(i).getZ(), z1 = points.get(i + 1).getZ();
		return (z > z0 && z > z1) || (z < z0 && z < z1);
	}

	/**
	 * For each point the distance from the line at the step the Douglas-Peucker recursion keeps
	 * it; the end points get infinity.
	 */
	private static double[] significance(List<Position3D> points) {
		int n = points.size();
		double[] rc = new double[n];
		rc[0] = Double.POSITIVE_INFINITY;
		rc[n - 1] = Double.POSITIVE_INFINITY;
		java.util.ArrayDeque<int[]> stack = new java.util.ArrayDeque<>();
		stack.push(new int[] { 0, n - 1 });
		while (!stack.isEmpty()) {
			int[] seg = stack.pop();
			int first = seg[0], last = seg[1];
			if (last - first < 2)
				continue;
			double maxDist = -1;
			int index = -1;
			for (int i = first + 1; i < last; i++) {
				double d = distanceToSegment(points.get(i), points.get(first), points.get(last));
				if (d > maxDist) {
					maxDist = d;
					index = i;
				}
			}
			// a point is never more significant than the point whose split made its segment
			double bound = Math.min(maxDist, Math.min(rc[first], rc[last]));
			rc[index] = bound;
			stack.push(new int[] { first, index });
			stack.push(new int[] { index, last });
		}
		return rc;
	}

	private static double distanceToSegment(Position3D p, Position3D a, Position3D b) {
		double dx = b.x - a.x, dy = b.y - a.y;
		double len2 = dx * dx + dy * dy;
		if (len2 == 0)
			return p.distance(a);
		double t = ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2;
		t = Math.max(0, Math.min(1, t));
		double px = a.x + t * dx, py = a.y + t * dy;
		return Math.hypot(p.x - px, p.y - py);
	}
}
