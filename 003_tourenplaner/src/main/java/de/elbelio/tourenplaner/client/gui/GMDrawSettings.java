/*
 * Holds one drawing style per map element (colour, line width, dash pattern and its name) as
 * public fields, which getStroke, the copy constructor and dump all reach by reflection through
 * the field names. getStroke turns a STROKE_ key into a field prefix, reads the width and dash
 * pattern, and caches the BasicStroke per instance until resetStrokes clears it. The static
 * setSafe and colour helpers parse text values with a fallback, and dump writes the values back in
 * the same text forms: colours as r,g,b,a and line types by name.
 */
package de.elbelio.tourenplaner.client.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import de.elbelio.tourenplaner.client.TourenplanerApp;

/**
 * Colors, line widths and line types used to draw on the tile map. The public fields are read and
 * written by name (reflection in the map-settings menu, element names in mapdefinitions.xml).
 */
public class GMDrawSettings {

    public Color map_border_color = new Color(160, 0, 160);
    public float map_border_linewidth = 3f;
    /**
     * Line types are dash patterns measured in line widths (see getStroke), and null draws a solid
     * line. Each _linetype field pairs with a _linetypename field that dump writes in its place,
     * so the two must be changed together.
     */
    public float[] map_border_linetype = null;
    public String map_border_linetypename = "SOLID";
    public boolean map_border_draw = true;

    public Color map_regionborder_color = new Color(160, 0, 160, 128);
    public float map_regionborder_linewidth = 2f;
    /**
     * setSafeLinestyle returns a fresh array on each call, so the regionborder and unpavedpath
     * patterns are separate arrays.
     */
    public float[] map_regionborder_linetype = setSafeLinestyle("DASH");
    public String map_regionborder_linetypename = "DASH";

    public Color map_path_color = new Color(0, 0, 255, 160);
    public float map_path_linewidth = 2f;
    public float[] map_path_linetype = null;
    public String map_path_linetypename = "SOLID";

    public Color map_unpavedpath_color = new Color(140, 90, 40, 160);
    public float map_unpavedpath_linewidth = 2f;
    public float[] map_unpavedpath_linetype = setSafeLinestyle("DASH");
    public String map_unpavedpath_linetypename = "DASH";

    public Color map_highlightedpath_color = new Color(255, 128, 0, 200);
    public float map_highlightedpath_linewidth = 3f;
    public float[] map_highlightedpath_linetype = null;
    public String map_highlightedpath_linetypename = "SOLID";

    public Color map_selectedpath_color = new Color(0, 200, 255);
    public float map_selectedpath_linewidth = 4f;
    public float[] map_selectedpath_linetype = null;
    public String map_selectedpath_linetypename = "SOLID";

    public Color tour_selectedstage_color = new Color(255, 0, 0, 200);
    public float tour_selectedstage_linewidth = 5f;
    public float[] tour_selectedstage_linetype = null;
    public String tour_selectedstage_linetypename = "SOLID";

    public Color tour_nonselectedstage_color = new Color(128, 0, 0, 160);
    public float tour_nonselectedstage_linewidth = 4f;
    public float[] tour_nonselectedstage_linetype = null;
    public String tour_nonselectedstage_linetypename = "SOLID";

    public Color gps_selectedpath_color = new Color(0, 160, 0, 220);
    public float gps_selectedpath_linewidth = 4f;
    public float[] gps_selectedpath_linetype = null;
    public String gps_selectedpath_linetypename = "SOLID";

    public Color gps_nonselectedpath_color = new Color(0, 128, 0, 140);
    public Color gps_nonselectedpath_color2 = new Color(0, 90, 160, 140);
    public float gps_nonselectedpath_linewidth = 3f;
    public float[] gps_nonselectedpath_linetype = null;
    public String gps_nonselectedpath_linetypename = "SOLID";

    public Color col_text_color = Color.black;
    public Color col_text_backgroundcolor = new Color(255, 255, 255, 180);
    public Color col_highlight_foreground_color = Color.white;
    public Color col_highlight_background_color = new Color(255, 0, 0, 200);
    public Color col_climbed_highlight_foreground_color = Color.white;
    public Color col_climbed_highlight_background_color = new Color(0, 160, 0, 200);

    public boolean map_col_showtext = true;
    public boolean map_site_showtext = true;

    /** stroke key → field prefix of its line width and line type */
    private static final Map<String, String> STROKES = new HashMap<>();
    static {
	// Each prefix needs public fields named <prefix>_linewidth and <prefix>_linetype, or getStroke
	// fails with IllegalStateException.
	STROKES.put("STROKE_BORDER", "map_border");
	STROKES.put("STROKE_REGIONBORDER", "map_regionborder");
	STROKES.put("STROKE_PATH", "map_path");
	STROKES.put("STROKE_UNPAVEDPATH", "map_unpavedpath");
	STROKES.put("STROKE_HIGHLIGHTEDPATH", "map_highlightedpath");
	STROKES.put("STROKE_SELECTEDPATH", "map_selectedpath");
	STROKES.put("STROKE_SELECTEDSTAGE", "tour_selectedstage");
	STROKES.put("STROKE_NONSELECTEDSTAGE", "tour_nonselectedstage");
	STROKES.put("STROKE_SELECTEDGPS", "gps_selectedpath");
	STROKES.put("STROKE_NONSELECTEDGPS", "gps_nonselectedpath");
    }

    /**
     * This per-instance cache is filled lazily by getStroke and keeps old strokes until
     * resetStrokes. The copy constructor copies only public fields, so a copy starts with an empty
     * cache.
     */
    private final Map<String, BasicStroke> strokes = new HashMap<>();

    public GMDrawSettings() {
    }

    /** copy of the given settings; with null the defaults */
    public GMDrawSettings(GMDrawSettings other) {
	// The field initializers have already run, so a null source leaves the defaults in place.
	if (other == null) {
	    return;
	}
	try {
	    // Every public field is copied. Dash arrays are cloned so that changing a pattern in one
	    // object leaves the other unchanged, while Colors and Strings are immutable and can be
	    // shared.
	    for (Field field : GMDrawSettings.class.getFields()) {
		Object val = field.get(other);
		if (val instanceof float[]) {
		    val = ((float[]) val).clone();
		}
		field.set(this, val);
	    }
	} catch (IllegalAccessException e) {
	    throw new IllegalStateException(e);
	}
    }

    /** the stroke for one of the STROKE_ keys, built from the matching line width and line type */
    public synchronized BasicStroke getStroke(String key) {
	// A change to a width or line type field is not seen here until resetStrokes has been called.
	BasicStroke stroke = strokes.get(key);
	if (stroke == null) {
	    String prefix = STROKES.get(key);
	    if (prefix == null) {
		throw new IllegalArgumentException("Unbekannter Stroke " + key);
	    }
	    try {
		float width = GMDrawSettings.class.getField(prefix + "_linewidth").getFloat(this);
		float[] dash = (float[]) GMDrawSettings.class.getField(prefix + "_linetype").get(this);
		if (dash != null) {
		    float[] scaled = new float[dash.length];
		    for (int i = 0; i < dash.length; i++) {
			// Dash lengths scale with the width, never by a factor below 1. DASH {4,3} at width 2
			// gives {8,6}, and at width 0.5 it stays {4,3}.
			scaled[i] = dash[i] * Math.max(1f, width);
		    }
		    // Butt caps keep each drawn dash at its set length, whereas round caps would lengthen
		    // every dash by the line width. Here 10 is the miter limit and 0 the dash phase.
		    stroke = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, scaled, 0f);
		} else {
		    stroke = new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		}
	    } catch (ReflectiveOperationException e) {
		throw new IllegalStateException(e);
	    }
	    strokes.put(key, stroke);
	}
	return stroke;
    }

    /** drops the cached strokes after a line width or type changed */
    public synchronized void resetStrokes() {
	strokes.clear();
    }

    /**
     * Writes the settings as a drawsettings element, as read by MapTileProviderList. With
     * defaults given, only the values differing from them are written.
     */
    public void dump(OutputStreamWriter out, String prefix, GMDrawSettings defaultsOrNull) throws Exception {
	String pre = prefix == null ? "" : prefix;
	String pre2 = pre + "    ";
	StringBuilder sb = new StringBuilder();
	for (Field field : GMDrawSettings.class.getFields()) {
	    String name = field.getName();
	    // Line type names are written inside the _linetype element below, not as elements of their
	    // own.
	    if (name.endsWith("_linetypename")) {
		continue;
	    }
	    Object val = field.get(this);
	    // deepEquals compares dash arrays element by element, so equal patterns held in separate
	    // arrays count as unchanged.
	    if (defaultsOrNull != null && Objects.deepEquals(val, field.get(defaultsOrNull))) {
		continue;
	    }
	    String text;
	    if (val instanceof Color) {
		text = colorToString((Color) val);
	    } else if (val instanceof float[] || name.endsWith("_linetype")) {
		text = (String) GMDrawSettings.class.getField(name + "name").get(this);
		if (text == null) {
		    continue;
		}
	    } else {
		// Floats and booleans are written as, for example, 3.0 or true, forms that setSafeFloat
		// and setSafeBoolean read back.
		text = String.valueOf(val);
	    }
	    sb.append(pre2).append('<').append(name).append('>').append(text).append("</").append(name).append('>')
		    .append(TourenplanerApp.LINEFEED);
	}
	// With defaults and no differing value, no drawsettings element is written at all. Without
	// defaults the element is always written, with every value.
	if (defaultsOrNull != null && sb.length() == 0) {
	    return;
	}
	out.write(pre);
	out.write("<drawsettings>");
	out.write(TourenplanerApp.LINEFEED);
	out.write(sb.toString());
	out.write(pre);
	out.write("</drawsettings>");
	out.write(TourenplanerApp.LINEFEED);
    }

    public static boolean setSafeBoolean(String val, boolean def) {
	if (val == null) {
	    return def;
	}
	val = val.trim();
	// Case is ignored for the words, so " Yes" gives true; any other text gives def.
	if ("true".equalsIgnoreCase(val) || "1".equals(val) || "yes".equalsIgnoreCase(val)) {
	    return true;
	}
	if ("false".equalsIgnoreCase(val) || "0".equals(val) || "no".equalsIgnoreCase(val)) {
	    return false;
	}
	return def;
    }

    public static float setSafeFloat(String val, float def) {
	if (val == null) {
	    return def;
	}
	try {
	    // A decimal comma is accepted: "2,5" gives 2.5.
	    return Float.parseFloat(val.trim().replace(',', '.'));
	} catch (NumberFormatException e) {
	    return def;
	}
    }

    /** dash pattern (in line widths) of a line type name; null for SOLID or an unknown name */
    public static float[] setSafeLinestyle(String name) {
	if (name == null) {
	    return null;
	}
	// Case and surrounding blanks are ignored. Each case returns a new array of alternating dash
	// and gap lengths.
	switch (name.trim().toUpperCase()) {
	case "DASH":
	    return new float[] { 4f, 3f };
	case "LONGDASH":
	    return new float[] { 9f, 3f };
	case "DOT":
	    return new float[] { 1f, 2f };
	case "DASHDOT":
	    return new float[] { 4f, 2f, 1f, 2f };
	case "DASHDOTDOT":
	    return new float[] { 4f, 2f, 1f, 2f, 1f, 2f };
	case "DASHDOTDOTDOT":
	    return new float[] { 4f, 2f, 1f, 2f, 1f, 2f, 1f, 2f };
	default:
	    return null;
	}
    }

    /** reads "r,g,b" or "r,g,b,a" (0..255) or "#rrggbb" / "#rrggbbaa"; def if it can't be read */
    public static Color colorFromString(String val, Color def) {
	if (val == null) {
	    return def;
	}
	val = val.trim();
	try {
	    if (val.startsWith("#")) {
		String hex = val.substring(1);
		if (hex.length() == 6) {
		    // Color(int) ignores the top byte, so a six-digit value is always opaque.
		    return new Color(Integer.parseInt(hex, 16));
		}
		if (hex.length() == 8) {
		    // The value is parsed as a long because eight hex digits above 7fffffff overflow an
		    // int. For example, #ff000080 gives red 255, green 0, blue 0 and alpha 128.
		    long rgba = Long.parseLong(hex, 16);
		    return new Color((int) (rgba >> 24) & 0xff, (int) (rgba >> 16) & 0xff, (int) (rgba >> 8) & 0xff, (int) rgba & 0xff);
		}
		return def;
	    }
	    String[] parts = val.split(",");
	    if (parts.length != 3 && parts.length != 4) {
		return def;
	    }
	    // A component outside 0..255 makes the Color constructor throw IllegalArgumentException,
	    // and a non-number throws NumberFormatException (a subclass). Both are caught and answered
	    // with def. Without a fourth part the colour is opaque.
	    int[] v = Arrays.stream(parts).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
	    return new Color(v[0], v[1], v[2], parts.length == 4 ? v[3] : 255);
	} catch (IllegalArgumentException e) {
	    return def;
	}
    }

    /** "r,g,b,a", read back by colorFromString */
    public static String colorToString(Color color) {
	// Alpha is always written, so a translucent colour survives the round trip through
	// colorFromString.
	return color.getRed() + "," + color.getGreen() + "," + color.getBlue() + "," + color.getAlpha();
    }
}
