/*
 * Builds a read-only display summary of one Path in the constructor and keeps no link back to it.
 * Fields are filled from the path's points, length, landmarks and heights. The author is swapped
 * for a display name from the application's author map, and the state becomes a localized text
 * with an undefined fallback.
 */
package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.util.HashMap;

public class PathInfo {

	public final long pathid;
	
	//start, ziel - IDs, Names
	public long startid = -1;
	public long endid = -1;
	public String startname = "";
	public String endname = "";
	
	// Punktanzahl, Gesamtlänge, Punktdichte(bezogen auf Gesamtlänge), Serpentinität
	public final long pointcount;
	public final double length;
	public double precision = 0;
	public final double serpentinitaet;
	
	// Anstieg Start -> Ziel (Höhe Ziel - Höhe Start), ab, Durchschnittsanstieg (bezogen auf Gesamtlänge)
	public double ascent1 = 0;	
	public double ascent2 = 0;	
	public final boolean hasHeightInformation;
	public double avgGradient = 0;
	public double maxGradient = 0;
	public double minGradient = 0;
	public final double minHeight;
	public final double maxHeight;

	
	public String size = "";

	public String author;
	
	public String priority = "";
	public String state;
	
	public PathInfo(Path path) {
		pathid = path.getId();
		pointcount = path.getPoints().size();
		length = path.getLaenge();
		if (length > 0)
			precision = pointcount / length;
		serpentinitaet = path.getSerpentinitaet();

		Landmark start = path.getStartPoint();
		if (start != null) {
			startid = start.getId();
			startname = start.getName();
			// ascent1 and ascent2 are measured from the start and end landmark. Each stays 0 when
			// its landmark is null.
			ascent1 = path.getClimb(start);
		}
		Landmark end = path.getEndPoint();
		if (end != null) {
			endid = end.getId();
			endname = end.getName();
			ascent2 = path.getClimb(end);
		}
		if (length > 0)
			avgGradient = ascent1 / length;
		minHeight = path.getMinheight();
		maxHeight = path.getMaxheight();

		this.author = path.getAuthor();
		HashMap<String,String> authornames = TourenplanerApp.getApplicationInstance().getAuthorNames();
		if (authornames != null) {
			// Falls back to the raw author value when the map is null or has no entry for it.
			String name = authornames.get(author);
			if (name != null)
				author = name;
		}
		// Only height mode 2 counts as having height information.
		hasHeightInformation = (path.getHeightmode() == 2);
	
		state = TPStrings.get("PATH_STATE_" + path.getState());

		
		// Covers states that have no localized entry.
		if (OtherUtils.isEmpty(state))
			state = TPStrings.get("PATH_STATE_UNDEFINED");
	}
	
}
