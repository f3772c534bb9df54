package de.elbelio.tourenplaner.common.util;

import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.map.Position3D;

/**
 * Smoothing of height profiles: heights are pulled towards the straight line of the average
 * gradient, the more the larger the smoothing factor of the settings.
 */
public class ProfileSmoothingHelper {

	public static boolean smoothProfileGradient = false;
	private static double profileFactor = 1.0;

	/** the same for profiles calculated by BRouter */
	public static boolean smoothBrouterGradient = false;
	public static double brouterFactor = 1.0;

	public static void initProfileSettings() {
		UserSettings settings = UserSettings.getInstance();
		smoothProfileGradient = settings.key_PROFILE_SMOOTHGRADIENT.getBoolean();
		profileFactor = settings.key_PROFILE_SMOOTHFACTOR.getDouble();
	}

	public static void initBrouterSettings() {
		UserSettings settings = UserSettings.getInstance();
		smoothBrouterGradient = settings.key_BROUTER_SMOOTHGRADIENT.getBoolean();
		brouterFactor = settings.key_BROUTER_SMOOTHFACTOR.getDouble();
	}

	/**
	 * @param p0z height at the start of the path
	 * @param pos point whose height is corrected
	 * @param avgGradient average gradient of the path (height per distance)
	 * @param dist distance of the point from the start
	 * @return the height of the point moved towards {@code p0z + avgGradient * dist}
	 */
	public static double correctProfileElev(double p0z, Position3D pos, double avgGradient, double dist) {
		double z = pos.getZ();
		double line = p0z + avgGradient * dist;
		double weight = Math.max(0, profileFactor) / (1 + Math.max(0, profileFactor));
		return z + (line - z) * weight;
	}
}
