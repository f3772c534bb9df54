/*
 * Stand-in for the route library com.waldura.tw (no artifact is served): a node of the route
 * graph. Written from its callers in 003_tourenplaner (Landmark implements it).
 */
package com.waldura.tw;

public interface RouteNode extends Comparable<RouteNode> {
}
