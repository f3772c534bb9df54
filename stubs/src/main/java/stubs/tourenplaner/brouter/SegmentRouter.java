package stubs.tourenplaner.brouter;

// Stand-in for the BRouter routing engine (which no package registry serves), used by the
// tour planner's BrouterFrontend. It routes over the ways of the segment files it is given.
// Segment file format of this stand-in (named like the real 5-degree tiles, e.g. E10_N45.rd5):
// UTF-8 text, one way per line as "lon,lat,ele lon,lat,ele ..."; empty lines and lines starting
// with '#' are ignored. Ways sharing a point (rounded to 1e-6 degrees) are connected. The route is
// the shortest way (Dijkstra over the great-circle length) between the points nearest to start
// and destination.

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class SegmentRouter {
	/** farthest a start or destination may lie from the network (metres) */
	private static final double MAX_SNAP_DISTANCE = 5000.0;

	private final Map<Long, double[]> nodes = new HashMap<>();
	private final Map<Long, List<Long>> edges = new HashMap<>();

	public SegmentRouter(List<File> segmentFiles) throws IOException {
		for (File file : segmentFiles) {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#")) {
						continue;
					}
					Long previous = null;
					for (String token : line.split("\\s+")) {
						String[] parts = token.split(",");
						double[] p = {Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
								parts.length > 2 ? Double.parseDouble(parts[2]) : 0.0};
						long id = key(p[0], p[1]);
						nodes.putIfAbsent(id, p);
						if (previous != null && previous != id) {
							edges.computeIfAbsent(previous, k -> new ArrayList<>()).add(id);
							edges.computeIfAbsent(id, k -> new ArrayList<>()).add(previous);
						}
						previous = id;
					}
				}
			}
		}
	}

	private static long key(double lon, double lat) {
		return Math.round((lon + 180.0) * 1e6) * 1_000_000_000L + Math.round((lat + 90.0) * 1e6);
	}

	/**
	 * @return the route as points {lon, lat, ele}, from start to destination
	 * @throws IOException when a point is off the network or the two are not connected
	 */
	public List<double[]> route(double fromLon, double fromLat, double toLon, double toLat) throws IOException {
		long start = nearest(fromLon, fromLat);
		long dest = nearest(toLon, toLat);
		Map<Long, Double> dist = new HashMap<>();
		Map<Long, Long> pred = new HashMap<>();
		PriorityQueue<Object[]> queue = new PriorityQueue<>((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
		dist.put(start, 0.0);
		queue.add(new Object[] {start, 0.0});
		while (!queue.isEmpty()) {
			Object[] head = queue.poll();
			long node = (Long) head[0];
			double d = (Double) head[1];
			if (d > dist.get(node)) {
				continue;
			}
			if (node == dest) {
				break;
			}
			for (long next : edges.getOrDefault(node, Collections.emptyList())) {
				double nd = d + distance(nodes.get(node), nodes.get(next));
				Double old = dist.get(next);
				if (old == null || nd < old) {
					dist.put(next, nd);
					pred.put(next, node);
					queue.add(new Object[] {next, nd});
				}
			}
		}
		if (!dist.containsKey(dest)) {
			throw new IOException("no route between the two points in the segment files");
		}
		List<double[]> rc = new ArrayList<>();
		for (Long node = dest; node != null; node = pred.get(node)) {
			rc.add(nodes.get(node));
		}
		Collections.reverse(rc);
		return rc;
	}

	private long nearest(double lon, double lat) throws IOException {
		double[] target = {lon, lat};
		long best = 0;
		double bestDist = Double.MAX_VALUE;
		for (Map.Entry<Long, double[]> node : nodes.entrySet()) {
			double d = distance(target, node.getValue());
			if (d < bestDist) {
				bestDist = d;
				best = node.getKey();
			}
		}
		if (bestDist > MAX_SNAP_DISTANCE) {
			throw new IOException("point " + lon + "," + lat + " is not near a way of the segment files");
		}
		return best;
	}

	/** great-circle distance in metres */
	static double distance(double[] a, double[] b) {
		double lat1 = Math.toRadians(a[1]);
		double lat2 = Math.toRadians(b[1]);
		double dlat = lat2 - lat1;
		double dlon = Math.toRadians(b[0] - a[0]);
		double h = Math.sin(dlat / 2) * Math.sin(dlat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dlon / 2) * Math.sin(dlon / 2);
		return 2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(h)));
	}
}
