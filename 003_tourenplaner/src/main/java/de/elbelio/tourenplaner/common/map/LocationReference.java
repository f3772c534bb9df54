package de.elbelio.tourenplaner.common.map;

import java.io.Serializable;

/**
 * Links a landmark id of the planner to a location id of the portal.
 */
public class LocationReference implements Serializable {

	public static final long serialVersionUID = 1L;

	private long elbelioID;
	private long qdtpID;

	public long getElbelioID() {
		return elbelioID;
	}

	public void setElbelioID(long elbelioID) {
		this.elbelioID = elbelioID;
	}

	public long getQdtpID() {
		return qdtpID;
	}

	public void setQdtpID(long qdtpID) {
		this.qdtpID = qdtpID;
	}
}
