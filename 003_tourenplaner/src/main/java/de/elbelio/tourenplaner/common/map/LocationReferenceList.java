package de.elbelio.tourenplaner.common.map;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Portal location ids of landmarks, countries and regions; stored in {@code locationreferences.gz}.
 */
public class LocationReferenceList implements Serializable {

	public static final long serialVersionUID = 1L;

	private final HashMap<Long, Long> byLandmark = new HashMap<>();
	private final List<LocationRegionReference> regionReferences = new ArrayList<>();

	public void add(LocationReference ref) {
		byLandmark.put(ref.getQdtpID(), ref.getElbelioID());
	}

	public void add(LocationRegionReference ref) {
		regionReferences.add(ref);
	}

	public void addAll(LocationReferenceList other) {
		byLandmark.putAll(other.byLandmark);
		regionReferences.addAll(other.regionReferences);
	}

	/**
	 * @return the portal location id of the landmark, null when there is none
	 */
	public Long getLocationID(long landmarkId) {
		return byLandmark.get(landmarkId);
	}
}
