package de.elbelio.tourenplaner.common.map;

import java.io.Serializable;

/**
 * Links a country or region id of the planner to a location id of the portal.
 */
public class LocationRegionReference implements Serializable {

	public static final long serialVersionUID = 1L;

	private long elbelioID;
	private String qdtpID;

	public long getElbelioID() {
		return elbelioID;
	}

	public void setElbelioID(long elbelioID) {
		this.elbelioID = elbelioID;
	}

	public String getQdtpID() {
		return qdtpID;
	}

	public void setQdtpID(String qdtpID) {
		this.qdtpID = qdtpID;
	}
}
