/*
 * Builds a distance–height profile of a tour from tour items, paths and track points, keeping
 * points in insertion order with running height, length and gradient extremes. addDay and addPath
 * place points at distances offset by the caller's running total, so several days chain into one
 * profile, while addPathDirect profiles one track from zero. getGradientProfile cuts the points
 * into equal sections by linear interpolation, and the gradient and SQZ figures are derived from
 * sections of length 0.1. Points must be in ascending distance order.
 */
package de.elbelio.tourenplaner.common.tour;

import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Profile {

	final List<ProfilePoint> profilePoints = new ArrayList<>();
	double maxheight = 0;
	/**
	 * Starts very large so the first real height lowers it; reset restores the same start values.
	 */
	double minheight = 1000000000000000.0;
	double maxlength = 0;
	double minimalGradient = 0;
	double maximalGradient = 0;
	final DecimalFormat fmtHoeheDetail = new DecimalFormat("##0.00000");
	private Day day = null;


	public void reset() {
		profilePoints.clear();
		maxheight = 0;
		minheight = 1000000000000000.0;
		maxlength = 0;
		minimalGradient = 0;
		maximalGradient = 0;
	}

	public void setDay(Day day) {
		this.day = day;
	}

	public Day getDay() {
		return day;
	}

	/**
	 * For each item, the path from the previous landmark adds its points first, then the landmark
	 * is added at the new cumulative distance, keeping ascending order. Returns the day's own
	 * length, which the caller adds to totaldistance before the next day.
	 */
	public double addDay(Day day, double totaldistance) {
		Landmark item;
		Landmark lastitem = null;
		double altitude;
		double distance = 0;
		ProfilePoint point;
		Path path;
		int itemcount = day.getTourItems().size();

		for (int i = 0; i < itemcount; i++) {
			TourItem touritem = day.getTourItems().get(i);
			item = touritem.getLandmark();
			altitude = item.getAltitude();
			path = null;
			String name;
			if (lastitem != null) {
				path = lastitem.getPathTo(item);
			}
			if (path != null) {
				distance += addPath(path, lastitem, totaldistance + distance, true);
			}
			name = touritem.getCustomName();
			if (name == null) {
				name = item.getName();
			}

			point = new ProfilePoint(totaldistance + distance, altitude, name);
			point.setTourItemReference(touritem);
			if (path != null && path.getHeightmode() == 2) {
				point.setHasDetailedHeight(true);
			}
			if (i == 0 || i == itemcount - 1) {
				point.setSectionBorder(true);
			}
			addPoint(point);

			lastitem = item;
			maxheight = Math.max(maxheight, altitude);
			// Non-positive altitudes are left out of the minimum.
			if (altitude > 0)
				minheight = Math.min(minheight, altitude);
			maxlength = Math.max(maxlength, totaldistance + distance);
		}
		// Recomputes the gradient extremes over the whole profile, earlier days included.
		calculateMinimalMaximalGradient();
		return distance;
	}

	public double addPath(Path path, Landmark lastitem, double totaldistance, boolean bCorrect) {
		double distance = 0;
		double height;
		height = path.getMaxheight();
		// A height of -1 means unknown and leaves the extreme unchanged.
		if (height != -1) {
			maxheight = Math.max(maxheight, height);
		}
		height = path.getMinheight();
		if (height != -1) {
			minheight = Math.min(minheight, height);
		}

		double[][] detailedProfile;
		detailedProfile = path.getProfile(lastitem, bCorrect);
		ProfilePoint point;
		if (detailedProfile != null) {
			for (double[] element : detailedProfile) {
				if (Math.abs(element[0]) < 0.00000001 && Math.abs(element[1]) < 0.00000001)
					continue;
				point = new ProfilePoint(totaldistance + distance + element[0], element[1], null);
				if (path.getHeightmode() == 2) {
					point.setHasDetailedHeight(true);
				}
				addPoint(point);
			}
		}
		// The returned length comes from Path.estimateLength, not from the last profile offset.
		distance += Path.estimateLength(path);
		maxlength = Math.max(maxlength, totaldistance + distance);
		return distance;
	}

	public double addPathDirect(Path path) {
		double distance = 0;
		// Profile mit höherer Auflösung
		ProfilePoint profilepoint;
		path.parseHeightInformation();

		maxheight = Math.max(maxheight, path.getMaxheight());
		minheight = Math.min(minheight, path.getMinheight());
		Position3D lastpos = null;
		List<Position3D> points = path.getPoints();
		for (Position3D pos : points) {
			if (lastpos != null) {
				// Distance advances in kilometres for every pair of points, but only points with
				// positive height are added, so a point without height still moves the distance
				// on.
				distance += CoordinateUtils.getRealDistance(lastpos.getY(), lastpos.getX(), pos.getY(), pos.getX()) / 1000;
			}
			if (pos.getZ() > 0) {
				profilepoint = new ProfilePoint(distance, pos.getZ(), null);
				profilepoint.setSrcPoint(pos);
				addPoint(profilepoint);
			}
			lastpos = pos;
		}
		// Set, not maximised: this profile covers only the one path.
		maxlength = distance;
		return distance;
	}

	private boolean addPoint(ProfilePoint p) {
		return profilePoints.add(p);
	}

	public void addProfilePoint(ProfilePoint point) {
		addPoint(point);
	}

	public double getMaxheight() {
		return maxheight;
	}

	public double getMinheight() {
		return minheight;
	}

	public double getMaxlength() {
		return maxlength;
	}

	public int getSize() {
		return profilePoints.size();
	}

	public ProfilePoint get(int i) {
		return profilePoints.get(i);
	}

	public List<ProfilePoint> getProfilePoints() {
		return profilePoints;
	}

	public void remove(int i) {
		profilePoints.remove(i);
	}

	/**
	 * Picks the nearer of count or count+1 whole steps. For example, length 1.07 with interval 0.1
	 * gives count 10; 1.1 is closer than 1.0, so the result is 1.07/11 ≈ 0.0973. With one step or
	 * fewer the interval is kept.
	 */
	public static double getCorrectedInterval(double length, double interval) {
		// passt das Intervall bestmöglich auf die Länge
		double rc = interval;
		int count = (int) (length / interval);
		if (count > 1) {
			double testWeniger = count * interval;
			double testMehr = (count + 1) * interval;
			if (testMehr - length < length - testWeniger) {
				count++;
			}
			rc = length / count;
		}
		return rc;
	}

	/**
	 * liefert das profiel mit konstanten Intervallen (z.B. alle 100m)
	 */
	public List<GradientProfileSection> getGradientProfile(double interval, boolean bCorrect) {
		List<GradientProfileSection> rc = new ArrayList<>();

		double sectionStart = 0;
		double startHeight = 0;
		double lastGradient = 0;
		ProfilePoint point;
		boolean debug = false;

		if (bCorrect) {
			interval = getCorrectedInterval(maxlength, interval);
		}

		for (int i = 0; i < profilePoints.size(); i++) {
			point = profilePoints.get(i);
			if (i == 0) {
				startHeight = point.getAltitude();
			} else {
				double pointEnd = point.getDistance();
				if (Math.abs(pointEnd - sectionStart) > interval) {
					double loopStart = sectionStart;
					double loopTotal = (pointEnd - loopStart);
					// For example, with interval 0.1, a start at 0 and height 100, and a point at
					// 0.25 with height 110: this gives 2 steps covering 0.2 and a rise of 8. The
					// sections are 0–0.1 (100→104) and 0.1–0.2 (104→108), each with gradient 4.
					// The next section starts at 0.2 with height 108.
					int iterations = (int) Math.floor((loopTotal) / interval);

					double lenInSteps = interval * iterations;
					double altBeforeLoop = startHeight;
					double altDeltaInLoopTotal = point.getAltitude() - altBeforeLoop;
					double altDeltaInSteps = lenInSteps / loopTotal * altDeltaInLoopTotal;

					for (int step = 0; step < iterations; step++) {
						GradientProfileSection section;
						double sectionEndFraction = 1.0 * (step + 1) / iterations;
						double sectionEnd = loopStart + lenInSteps * sectionEndFraction;
						double altitude = altBeforeLoop + sectionEndFraction * altDeltaInSteps;
						section = new GradientProfileSection(sectionStart, sectionEnd, startHeight, altitude, point.hasDetailedHeight);
						rc.add(section);
						lastGradient = section.getGradient();

						sectionStart = sectionEnd;
						startHeight = altitude;
					}
					// The remainder after the last point becomes an incomplete section that
					// carries the previous gradient.
					if (i == profilePoints.size() - 1 && pointEnd > sectionStart) {
						// letzte Sektion ist unvollständig
						rc.add(new GradientProfileSection(sectionStart, pointEnd, startHeight, point.getAltitude(), lastGradient, point.hasDetailedHeight, true));
					}
				} else if (i == profilePoints.size() - 1) {
					// letzte Sektion ist unvollständig
					GradientProfileSection section =
						new GradientProfileSection(sectionStart, point.getDistance(), startHeight, point.getAltitude(), lastGradient, point.hasDetailedHeight, true);
					rc.add(section);
				}
			}
		}
		return rc;
	}

	/**
	 * calculate the gradients per 100m
	 */
	public double calculateMinimalMaximalGradient() {
		// Both extremes start at 0, so the minimum is never above 0 nor the maximum below 0. The
		// result sums (length × gradient)²/10 over uphill sections: a 0.1 section at 5 adds
		// 0.5²/10 = 0.025.
		minimalGradient = 0;
		maximalGradient = 0;
		List<GradientProfileSection> gradients = getGradientProfile(0.1, true);
		double val = 0;
		for (GradientProfileSection section : gradients) {
			if (section.getGradient() > 0) {
				double valSection = section.getLength() * section.getGradient();
				val += valSection * valSection / 10;
			}
			minimalGradient = Math.min(section.getGradient(), minimalGradient);
			maximalGradient = Math.max(section.getGradient(), maximalGradient);
		}
		return val;
	}

	public double getMaximalGradient() {
		return maximalGradient;
	}

	public double getMinimalGradient() {
		return minimalGradient;
	}

	public double[] calculateSQZ() {
		double steigung;
		double valD = 0;
		double valL = 0;
		double length;
		double rc[] = new double[]{0, 0};
		List<GradientProfileSection> values = getGradientProfile(0.1, true);
		for (GradientProfileSection section : values) {
			length = section.getEnd() - section.getBegin();
			if (length == 0)
				continue;
			// Steigung in % pro Streckenabschnitt ermitteln
			steigung = (section.getEndheight() - section.getStartheight()) / length;
			steigung /= 10;

			if (steigung > 0)
				valD += Math.pow(steigung, 2.0) * (length);
			valL += g(steigung) * (length);
		}
		rc[0] = valD / 10 + 1.8328445747800586 * valL;
		rc[1] = valD / 10;
		return rc;
	}

	/**
	 * Gives 1 for flat or uphill, 0 below -6, and linear in between, e.g. g(-3) = 1 - 3/6 = 0.5.
	 */
	public static double g(double steigung) {
		if (steigung < -6)
			return 0;
		if (steigung >= 0)
			return 1;
		double val = 1 + 0.16666666666666666 * steigung;
		return val;
	}
}
