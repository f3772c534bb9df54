package de.elbelio.tourenplaner.common.map;

/**
 * The boundary of a portal location (place, region, district); the list is stored in
 * {@code locationRegions.gz}.
 */
public class LocationRegion extends Path {

	public static final long serialVersionUID = 1L;

	private String type;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
