package de.elbelio.tourenplaner.tools;

import java.awt.Color;

/**
 * Colours of the generated map tiles up to a zoom level: path colour on satellite and on map
 * backgrounds, and the colour of pass names. The default covers every zoom level.
 */
public class ZoomLevelStyle {
	public int zoomLevel = 18;
	public Color pathColorSat = new Color(255, 255, 0);
	public Color passColor = new Color(255, 255, 255);
	public Color pathColorMap = new Color(0, 0, 255);
}
