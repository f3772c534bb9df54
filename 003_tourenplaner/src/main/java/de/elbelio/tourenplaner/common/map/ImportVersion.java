package de.elbelio.tourenplaner.common.map;

import java.io.Serializable;

/**
 * One import version of the path data; the list is stored in {@code versions.gz}.
 */
public class ImportVersion implements Serializable {

	public static final long serialVersionUID = 1L;

	private int versionID;
	private String datum;

	public int getVersionID() {
		return versionID;
	}

	public void setVersionID(int versionID) {
		this.versionID = versionID;
	}

	public String getDatum() {
		return datum;
	}

	public void setDatum(String datum) {
		this.datum = datum;
	}

	@Override
	public String toString() {
		return versionID + " (" + datum + ")";
	}
}
