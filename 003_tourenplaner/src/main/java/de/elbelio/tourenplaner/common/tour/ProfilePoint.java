/*
 * One point of a height profile at a distance along the tour, optionally linked to the tour item
 * or track point it came from.
 */
package de.elbelio.tourenplaner.common.tour;

import de.elbelio.tourenplaner.common.map.Position3D;

public class ProfilePoint {

	private double distance;
	private double altitude;
	/**
	 * Read directly by Profile when building gradient sections.
	 */
	boolean hasDetailedHeight = false;
	private Position3D srcPoint = null;
	private boolean isSectionBorder = false;
	private String name;
	/**
	 * Transient, so Java serialization leaves the tour item out.
	 */
	private transient TourItem touritem = null;

	public ProfilePoint(double distance, double altitude, String name) {
		this.distance = distance;
		this.altitude = altitude;
		this.name = name;
	}

	public void setSectionBorder(boolean sectionBorder) {
		isSectionBorder = sectionBorder;
	}

	public String getName() {
		return name;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double newdistance) {
		distance = newdistance;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double val) {
		altitude = val;
	}

	public Position3D getSrcPoint() {
		return srcPoint;
	}

	public void setSrcPoint(Position3D srcPoint) {
		this.srcPoint = srcPoint;
	}

	public void setHasDetailedHeight(boolean hasDetailedHeight) {
		this.hasDetailedHeight = hasDetailedHeight;
	}

	public void setTourItemReference(TourItem item) {
		touritem = item;
	}

	/**
	 * Resolved at call time from the linked tour item, preferring its custom name over the
	 * landmark name, so it can differ from the constructor's name; null without a tour item.
	 */
	public String getProfileName() {
		String name = null;
		if (touritem != null) {
			name = touritem.getCustomName();
			if (name == null) {
				name = touritem.getLandmark().getName();
			}
		}
		return name;
	}

	public TourItem getTourItemReference() {
		return touritem;
	}

	public TourItemMarkerType getMarkerType() {
		if (touritem == null)
			return null;
		return touritem.getMarkerType();
	}
}
