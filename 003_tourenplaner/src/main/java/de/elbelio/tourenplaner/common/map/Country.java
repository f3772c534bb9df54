package de.elbelio.tourenplaner.common.map;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A country with its regions; the list of countries is stored in {@code country.gz}.
 */
public class Country implements Serializable {

	public static final long serialVersionUID = 1L;

	private final String id;
	private String name;
	private final List<Region> regions = new ArrayList<>();

	public Country(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Region> getRegions() {
		return regions;
	}

	public void addRegion(Region region) {
		regions.add(region);
	}

	/**
	 * The extent of the boundaries of all regions; not valid when no region has a boundary.
	 */
	public Extent getExtent() {
		Extent extent = new Extent();
		for (Region region : regions) {
			if (region.getBoundary() != null)
				extent.include(region.getBoundary().getExtent());
		}
		return extent;
	}

	@Override
	public String toString() {
		return name;
	}
}
