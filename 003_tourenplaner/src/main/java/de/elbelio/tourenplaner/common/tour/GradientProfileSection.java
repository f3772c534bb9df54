/*
 * Holds one stretch of a height profile between two distances, with start and end heights, its
 * gradient, and flags for a shortened final stretch and for heights taken from detailed data.
 */
package de.elbelio.tourenplaner.common.tour;

public class GradientProfileSection {

    final double begin;
    final double end;
    final double startheight;
    final double endheight;
    final double gradient;
    final boolean incomplete;
    final boolean hasDetailedHeight;

    public GradientProfileSection(double begin, double end, double startheight, double endheight, boolean hasDetailedHeight) {
        this(begin, end, startheight, endheight,
            calcGradient(begin, end, startheight, endheight),
            hasDetailedHeight, false);
    }

    /**
     * Takes the gradient as given; Profile uses this for a trailing incomplete section, passing
     * the gradient of the section before it instead of one from its own heights.
     */
    public GradientProfileSection(double begin, double end, double startheight, double endheight, double gradient, boolean hasDetailedHeight, boolean incomplete) {
        this.begin = begin;
        this.end = end;
        this.startheight = startheight;
        this.endheight = endheight;
        this.gradient = gradient;
        this.incomplete = incomplete;
        this.hasDetailedHeight = hasDetailedHeight;
    }

    public double getBegin() {
        return begin;
    }

    public double getEnd() {
        return end;
    }

    public double getStartheight() {
        return startheight;
    }

    public double getEndheight() {
        return endheight;
    }

    public boolean isIncomplete() {
        return incomplete;
    }

    public double getLength() {
        return end - begin;
    }

    public double getGradient() {
        return gradient;
    }

    /**
     * Divides the height change by the absolute length and by 10. With kilometre distances and
     * metre heights the result is a percentage: 5 m over 0.1 km gives 5/0.1/10 = 5. A near-zero
     * length returns 0 rather than dividing by zero.
     */
    static double calcGradient(double begin, double end, double startheight, double endheight) {
        double len = Math.abs(end - begin);
        if (len < 0.00000001) {
            return 0;
        }
        double ret = (endheight - startheight) / len / 10;
        return ret;
    }

    public boolean isHasDetailedHeight() {
        return hasDetailedHeight;
    }

    @Override
    public String
    toString() {
        return "GradientProfileSection{"
            + "begin=" + begin
            + ", end=" + end
            + ", startheight=" + startheight
            + ", endheight=" + endheight
            + ", gradient=" + gradient
            + ", incomplete=" + incomplete
            + ", hasDetailedHeight=" + hasDetailedHeight
            + '}';
    }
}
