package de.elbelio.tourenplaner.client.data;

import de.elbelio.tourenplaner.common.tour.Profile;

/**
 * Hält Parameter zur Höhenskalierung eines Höhenprofils für die Ausgabe (nicht
 * zur Indizierung der Höhendaten!)
 */
public class ProfileScalingInfo {

	/**
	 * Offset des darzustellenden Bereiches
	 */
	public double offset;

	/**
	 * Maximale Höhe - Offset
	 */
	public double height;
	public final double step;

	/**
	 * Berechnet für ein Profil die Skalierung, gerundet auf ganze Schritte.
	 * 
	 * @param profile
	 *            Das zu skalierende Profil, null wenn kein Profil zur Hand.
	 * @param startAtZero
	 *            Gibt an, ob die Höhe 0 in jedem fall angezeigt werden soll.
	 */
	public ProfileScalingInfo(Profile profile, boolean startAtZero) {
		if (profile == null) {
			offset = 0;
			height = 500;
		} else {
			offset = startAtZero ? 0 : profile.getMinheight();
			height = profile.getMaxheight();
		}

		step = getProfileStep(height - offset);
		offset = Math.floor(offset / step) * step;
		height = Math.ceil((height - offset) / step) * step;
	}

	private double getProfileStep(double profileSpan) {
		if (profileSpan > 2000) {
			return 400;
		}
		if (profileSpan > 1000) {
			return 200;
		}
		if (profileSpan > 500) {
			return 100;
		}
		return 50;
	}
}
