/*
 * Holds a region's landmark, facility, path and other lists and its info map as public fields. The
 * constructor copies each argument into a new ArrayList or HashMap, so later changes to the
 * caller's collections do not reach it. Null arguments throw a NullPointerException.
 */
package de.elbelio.tourenplaner.common.map;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serializable part of a region: its landmarks and paths, stored in {@code <region>.gz} and
 * {@code <region>_<key>.gz}.
 */
public class Map implements Serializable {

	public static final long serialVersionUID = 1L;

	public List<Landmark> landmarks;
	public List<Object> facilities;
	public List<Path> paths;
	public List<Object> others;
	public java.util.Map<Object, Object> info;

	public String nickname = null;

	public final Extent maxExtent = new Extent();

	public Map(List<Landmark> landmarks, List<?> facilities, List<Path> paths, List<?> others, java.util.Map<?, ?> info) {
		this.landmarks = new ArrayList<>(landmarks);
		this.facilities = new ArrayList<>(facilities);
		this.paths = new ArrayList<>(paths);
		this.others = new ArrayList<>(others);
		this.info = new HashMap<>(info);
	}
}
