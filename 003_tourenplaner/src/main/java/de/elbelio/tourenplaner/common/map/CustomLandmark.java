/*
 * A user-placed landmark of type 6 whose id comes from a class-wide counter.
 */
package de.elbelio.tourenplaner.common.map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomLandmark extends UserLandmark {
	private static final Logger LOG = LoggerFactory.getLogger(CustomLandmark.class);
	public static final long serialVersionUID = 1L;
	/**
	 * Static and not persisted, so each run hands out ids starting again at 6,000,000.
	 */
	private static long nextID = 6_000_000L;//first id given to custom landmarks

	public CustomLandmark(double x, double y, double z) {
		super(x, y, z);
		setType(6);
		setId(nextID++);
	}

	public void deregisterPath (Path path) {
		super.deregisterPath(path);
	}

	@Override public String toString() {
		return "CustomLandmark{" +
				getId() +
				" " + this.position +
				'}';
	}

	@Override public boolean isCustom() { return true; }
	/**
	 * The constructor sets type 6, so this is true only if the type is changed to 7 afterwards.
	 */
	@Override public boolean isBRouter() { return getType() == 7; }
}
