/*
 * Stand-in for the route library com.waldura.tw (no artifact is served): a Dijkstra search over
 * a RoutesMap whose edges are the planner's paths. Written from its callers in 003_tourenplaner.
 * The cost of an edge depends on the mode: its length (shortest), its riding time from length
 * and climb (fastest) or its climb (least climb, length breaks ties).
 */
package com.waldura.tw;

import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public class DijkstraEngine {

	public enum DjkMode {
		shortest(0), fastest(1), minimalClimb(2), external(3), none(4);

		public final long modeNum;

		DjkMode(long modeNum) {
			this.modeNum = modeNum;
		}

		/**
		 * @return the mode with this number; shortest for an unknown number
		 */
		public static DjkMode parse(long modeNum) {
			for (DjkMode mode : values()) {
				if (mode.modeNum == modeNum)
					return mode;
			}
			return shortest;
		}

		/**
		 * Parses a mode number or a mode name; shortest for anything else.
		 */
		public static DjkMode parse(String s) {
			if (s == null)
				return shortest;
			s = s.trim();
			for (DjkMode mode : values()) {
				if (mode.name().equalsIgnoreCase(s))
					return mode;
			}
			try {
				return parse(Long.parseLong(s));
			} catch (NumberFormatException e) {
				return shortest;
			}
		}
	}

	public static final DjkMode MODE_SHORTEST = DjkMode.shortest;
	public static final DjkMode MODE_FASTEST = DjkMode.fastest;
	public static final DjkMode MODE_MINIMAL_CLIMB = DjkMode.minimalClimb;

	/** riding speed on the flat in km/h, for the fastest mode */
	private static final double FLAT_SPEED = 25.0;
	/** metres of climb ridden per hour, for the fastest mode */
	private static final double CLIMB_PER_HOUR = 600.0;
	/** a kilometre counts like this many metres of climb in the least-climb mode */
	private static final double TIE_BREAK_PER_KM = 0.01;

	public DjkMode mode = MODE_SHORTEST;

	private final RoutesMap map;
	private final Map<RouteNode, RouteNode> predecessors = new HashMap<>();
	private final Map<RouteNode, Double> costs = new HashMap<>();

	private record Entry(RouteNode node, double cost) {
	}

	public DijkstraEngine(RoutesMap map) {
		this.map = map;
	}

	/**
	 * Searches the cheapest route from start; stops once dest is settled (dest may be null to
	 * search everything reachable).
	 */
	public void execute(RouteNode start, RouteNode dest) {
		predecessors.clear();
		costs.clear();
		Set<RouteNode> settled = new HashSet<>();
		PriorityQueue<Entry> queue = new PriorityQueue<>((a, b) -> Double.compare(a.cost, b.cost));
		costs.put(start, 0.0);
		queue.add(new Entry(start, 0.0));
		while (!queue.isEmpty()) {
			Entry entry = queue.poll();
			RouteNode node = entry.node;
			if (!settled.add(node))
				continue;
			if (node.equals(dest))
				break;
			List<? extends RouteNode> destinations = map.getDestinations(node);
			if (destinations == null)
				continue;
			for (RouteNode next : destinations) {
				if (settled.contains(next))
					continue;
				Path path = map.getShortestPath(node, next);
				if (path == null)
					continue;
				double cost = entry.cost + edgeCost(path, node);
				Double known = costs.get(next);
				if (known == null || cost < known) {
					costs.put(next, cost);
					predecessors.put(next, node);
					queue.add(new Entry(next, cost));
				}
			}
		}
	}

	/**
	 * @return the node before the given one on the route found, null for the start and for nodes
	 *         not reached
	 */
	public RouteNode getPredecessor(RouteNode node) {
		return predecessors.get(node);
	}

	double edgeCost(Path path, RouteNode from) {
		double length = path.getLaenge();
		switch (mode) {
		case fastest:
			return length / FLAT_SPEED + climb(path, from) / CLIMB_PER_HOUR;
		case minimalClimb:
			return climb(path, from) + length * TIE_BREAK_PER_KM;
		default:
			return length;
		}
	}

	private static double climb(Path path, RouteNode from) {
		if (path.getStartPoint() == null || path.getEndPoint() == null || !(from instanceof Landmark))
			return 0;
		return path.getClimb((Landmark) from);
	}
}
