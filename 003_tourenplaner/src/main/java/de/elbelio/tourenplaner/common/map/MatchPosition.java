package de.elbelio.tourenplaner.common.map;

/**
 * The point of a path nearest to a given position.
 */
public class MatchPosition {
	public Position3D position = null;
	public int iTrackpointIndexBefore = -1;
	public int iTrackpointIndexAfter = -1;
	public boolean hasAltitude = false;
	/** distance from the start of the path in metres */
	public double pathlen = 0;
}
