package de.elbelio.tourenplaner.common.map;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Old landmark ids and the ids that replace them; stored in {@code landmarkreplacements.gz}.
 */
public class LandmarkReplacementList implements Serializable {

	public static final long serialVersionUID = 1L;

	private final HashMap<Long, Long> replacements = new HashMap<>();

	public void put(long oldID, long newID) {
		replacements.put(oldID, newID);
	}

	/**
	 * The id that stands for the given one now, following chains of replacements; the id itself
	 * when it was not replaced.
	 */
	public long getReplacement(long id) {
		long rc = id;
		for (int i = 0; i < replacements.size(); i++) {
			Long next = replacements.get(rc);
			if (next == null || next == rc)
				break;
			rc = next;
		}
		return rc;
	}
}
