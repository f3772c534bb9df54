/*
 * Stand-in for the route library com.waldura.tw (no artifact is served): the graph the
 * DijkstraEngine searches. Written from its callers in 003_tourenplaner (MapList implements it).
 */
package com.waldura.tw;

import de.elbelio.tourenplaner.common.map.Path;

import java.util.List;

public interface RoutesMap {

	/**
	 * @return the usable edge between two neighbouring nodes, null when there is none
	 */
	Path getShortestPath(RouteNode start, RouteNode end);

	/**
	 * @return the nodes reachable directly from the given node (may be null)
	 */
	List<? extends RouteNode> getDestinations(RouteNode node);
}
