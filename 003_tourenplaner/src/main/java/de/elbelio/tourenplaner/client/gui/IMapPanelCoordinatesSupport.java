/*
 * Declares conversions between screen and user coordinates. The one-argument defaults allocate a
 * new Point2D.Double and delegate to the x/y forms, which fill the caller's target, keep its
 * subtype X, and return it.
 */
package de.elbelio.tourenplaner.client.gui;

import java.awt.geom.Point2D;

public interface IMapPanelCoordinatesSupport {

    default Point2D.Double screenToUser(Point2D ptSrc) {
        return screenToUser(ptSrc.getX(), ptSrc.getY(), new Point2D.Double());
    }


    /**
	 * Convert the given point from screen- to user-coordinates.
     */
	<X extends Point2D.Double> X screenToUser(double x, double y, X writeto);

    default Point2D.Double userToScreen(Point2D ptSrc) {
        return userToScreen(ptSrc.getX(), ptSrc.getY(), new Point2D.Double());
    }

	<X extends Point2D.Double> X userToScreen(double x, double y, X writeto);

}
