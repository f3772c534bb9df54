/*
 * Landmark for a mountain or pass, created with type 1, whose toString prints only its position.
 */
package de.elbelio.tourenplaner.common.map;

/**
 * Berg oder Bergpass
 */
public class Pass extends Landmark {
	public static final long serialVersionUID = 1;

	public Pass(double x, double y, double z) {
		super(x, y, z);
		setType(1);
	}

    @Override
    public String toString() {
        return "Pass{" +
                "position=" + position +
                '}';
    }
}
