package de.elbelio.tourenplaner.common.map;

import java.io.Serializable;

/**
 * Common base of the objects placed on the map.
 */
public abstract class MapObject implements Serializable {

	public static final long serialVersionUID = 1L;
}
