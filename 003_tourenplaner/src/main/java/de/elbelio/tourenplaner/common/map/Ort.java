package de.elbelio.tourenplaner.common.map;

/**
 * Klasse fuer einen Ort, der auf der Karte aufscheint.
 */
public class Ort extends Landmark {
	public static final long serialVersionUID = 1;

	public Ort(double x, double y, double z) {
		super(x, y, z);
		// Type 2 marks an Ort.
		setType(2);
	}
}
