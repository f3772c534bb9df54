/*
 * Holds the mutable parameters used when drawing the map: the view transform (scale and x/y
 * offsets), symbol sizes, fonts, colours, marker images and a set of user-controlled display
 * switches. The transform fields feed screenToUser and userToScreen, which invert each other apart
 * from rounding, so changing scale or an offset shifts every later conversion. Most switches are
 * private with get, set and sometimes invert methods, while a few are public fields that callers
 * may also write directly. Marker images are fetched from ImageProvider when an instance is
 * created.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

public class DrawSettings {
		
	/**
	 * Multiplies user distances in userToScreen and divides screen distances in screenToUser, so a
	 * value of zero makes screenToUser yield infinite or NaN coordinates.
	 */
	public double		scale = 1;				// pixel per length unit
	public double		gradperpixel = 0;
	/**
	 * offsetx and offsety give the user coordinate that lands on screen point (0,0); userToScreen
	 * shows a worked case.
	 */
	public double		offsetx = 0;
	public double		offsety = 0;
	
	public int 			LandmarkSize = 8;
	public int 			OrtSize = 8;
	public int 			PassSize = 8;
	
	public Font			passTextFont	= new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public Font		 	ortTextFont		= new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public final Font			passTextFontHi	= new Font(Font.SANS_SERIF, Font.BOLD, 12);
	public final Font		 	ortTextFontHi		= new Font(Font.SANS_SERIF, Font.BOLD, 12);
	public Font			passTextFont_small	= new Font(Font.SANS_SERIF, Font.PLAIN, 9);
	final public Font		 	ortTextFont_small		= new Font(Font.SANS_SERIF, Font.PLAIN, 9);
	
	public Color 		ortsColor		= new Color(2, 190, 253);
	public Color 		passColor		= new Color(250, 142, 0);
	public Color 		krzColor		= new Color(180, 180, 180, 128);

	public Color 		ortsColorHi		= new Color(25, 118, 209);
	public Color 		passColorHi		= new Color(184, 0, 71);
	public Color 		krzColorHi		= new Color(180, 180, 180, 128);

	public final Color 			passColorText	= new Color(25, 118, 209);
	public final Color 			krzColorText	= Color.DARK_GRAY;
	public final Color 			ortsColorText	= Color.DARK_GRAY;
	public Color 		landmarkTextColor	= new Color(2, 190, 253);
	
	public final static Color DARKGREEN = new Color(0,128,0);

	public final Color 			highlightColForeground	= Color.LIGHT_GRAY;
	
	public final Color 			highlightColBackground	= Color.RED;
	public final Color 			highlightClimbedColBackground	= DARKGREEN;
	public Color 			highlightGradient	= new Color(128,128,255);
	public final Stroke 			highlightGradientStroke	= new BasicStroke(3f);
	
	/**
	 * Static and not final, so assigning it changes the colour for every DrawSettings instance at
	 * once.
	 */
	public static Color	 markedPathColor = new Color(255,128,0);

	public float					borderwidth = 2;
	public float					regionborderwidth = 1;
	public final Stroke 			regionstroke = null;
	
	public Color 		selectedColorText		= Color.RED;
	
	
	// user settable:
	
	private int 		textDisplayMode = 17;
	private int			connectionStateMode = 1;
	private int 		markPathMode = 0;
	private String		markAuthor = null;
	private boolean		showOnlyElbelio = false;
	private boolean		showOrtSize = false;
	private boolean		showHotels = true;
	private boolean		showShops = false;
	private boolean   	textDisplayRegion = true;
	private boolean		markElbelioPaesse = true;
	private boolean		showRegionBoundaries =  true;
	/**
	 * Public, like showAllPaths and the two version bounds below, so callers can write it directly
	 * as well as through the setter and the invert method.
	 */
	public boolean      suppressNonHighlightedPaths = false;
	private boolean		showLakes =  true;
	private boolean		showPathIDs =  false;
	private boolean		showRelief = true;
	private boolean		showNotAcceptedRoads = false;
	private boolean		showOnlyCurrentStage = false;
	private boolean		markNotclassifiedPaths = false;
	private boolean		markNotclassifiedLandmarks = false;
	public boolean		showAllPaths = false;
	public int 			markMinImportedVersion = 1;
	public int 			markMaxImportedVersion = Integer.MAX_VALUE;
	


	
	/**
	 * Each image goes through ImageProvider's cache, so all instances share the same image
	 * objects. imgHighlighted and imgHighlightedSmall use the same name and therefore hold the
	 * identical image. A file that fails to load yields a 1x1 placeholder, never null.
	 */
	public BufferedImage 	imgOrt = ImageProvider.getBufferedImage("bullet_ball_grey.gif");
    public BufferedImage	imgOrtOhneName = ImageProvider.getBufferedImage("3.gif");
    public final BufferedImage 		imgHighlighted = ImageProvider.getBufferedImage("bullet_ball_red.png");
    public final BufferedImage 		imgHighlightedSmall = ImageProvider.getBufferedImage("bullet_ball_red.png");
    public final BufferedImage 		imgSelectedItem = ImageProvider.getBufferedImage("bullet_ball_green.png");
    public final BufferedImage 		imgYellowBullet = ImageProvider.getBufferedImage("bullet_ball_yellow.png");
    public final BufferedImage 		imgSmalGreyBullet = ImageProvider.getBufferedImage("bullet_ball_grey_verysmall.gif");
    public final BufferedImage 		imgSelectedItemPeer = ImageProvider.getBufferedImage("bullet_ball_transparent.png");
	
	
	public Area 		textLabels = null;
	public int			textLabelCount = 0;
	public int			screenwidth = 10000;
	public int			screenheight = 10000;
	
	public final Extent 		screenextent = new Extent(new Position3D(0,0),	new Position3D(0,0));	
	public Extent 		userextent = new Extent(new Position3D(0,0),	new Position3D(0,0));
	public double		accuracy = 0.0d;

	
	public int getTextDisplayMode() {
		return textDisplayMode;
	}
	
	/**
	 * Replaces the whole bit mask at once, unlike the two-argument form.
	 */
	public void setTextDisplayMode(int textDisplayMode) {
		this.textDisplayMode = textDisplayMode;
	}
	/**
	 * Sets or clears only the given bits and leaves the rest untouched: from the default 17,
	 * passing (4, true) gives 17 | 4 = 21, and then (16, false) gives 21 & ~16 = 5. A value with
	 * several bits set changes all of them together.
	 */
	public void setTextDisplayMode(int textDisplayMode, boolean bSelected) {
		if (bSelected)
			this.textDisplayMode |= textDisplayMode;
		else
			this.textDisplayMode &= ~textDisplayMode;
		
	}
	
	
	public boolean isTextDisplayRegion() {
		return textDisplayRegion;
	}

	public void setTextDisplayRegion(boolean textDisplayRegion) {
		this.textDisplayRegion = textDisplayRegion;
	}

	public int getConnectionStateMode() {
		return connectionStateMode;
	}
	public void setConnectionStateMode(int connectionStateMode) {
		this.connectionStateMode = connectionStateMode;
	}


	public void setShowOnlyElbelio(boolean showOnlyElbelio) {
		this.showOnlyElbelio = showOnlyElbelio;
	}
	
	public boolean getShowOnlyElbelio() {
		return showOnlyElbelio;
	}

	
	public void setShowOrtSize(boolean showOrtSize)
	{
		this.showOrtSize = showOrtSize;
	}
	public boolean getShowOrtSize() {
		return showOrtSize;
	}
	public boolean isShowHotels() {
		return showHotels;
	}
	public void setShowHotels(boolean showHotels) {
		this.showHotels = showHotels;
	}
	public boolean isShowShops() {
		return showShops;
	}
	public void setShowShops(boolean showShops) {
		this.showShops = showShops;
	}
	


	public boolean isShowRegionBoundaries() {
		return showRegionBoundaries;
	}
	public void setShowRegionBoundaries(boolean showRegionBoundaries) {
		this.showRegionBoundaries = showRegionBoundaries;
	}
	/**
	 * Flips the current value, so calling it twice restores the starting state; the other invert
	 * methods work the same way.
	 */
	public void invertShowRegionBoundaries() {
		this.showRegionBoundaries = !showRegionBoundaries;
	}

	public boolean isSuppressNonHighlightedPaths() {
		return suppressNonHighlightedPaths;
	}
	public void setSuppressNonHighlightedPaths(boolean suppressNonHighlightedPaths) {
		this.suppressNonHighlightedPaths = suppressNonHighlightedPaths;
	}
	public void invertSuppressNonHighlightedPaths() {
		this.suppressNonHighlightedPaths = !suppressNonHighlightedPaths;
	}


	
	public boolean isShowLakes() {
		return showLakes;
	}
	public void setShowLakes(boolean showLakes) {
		this.showLakes = showLakes;
	}
	public void invertShowLakes() {
		showLakes = !showLakes;
	}
	
	public boolean isShowRelief() {
		return showRelief;
	}
	public void setShowRelief(boolean showRelief) {
		this.showRelief = showRelief;
	}
	public void invertShowRelief() {
		showRelief = !showRelief;
	}
	
	

	public boolean isShowNotAcceptedRoads()
	{
		return this.showNotAcceptedRoads;
	}
	public void setShowNotAcceptedRoads(boolean b)
	{
		this.showNotAcceptedRoads = b;
	}
	public void invertShowNotAcceptedRoads()
	{
		this.showNotAcceptedRoads = !showNotAcceptedRoads;
	}

	
	public boolean isShowOnlyCurrentStage()
	{
		return this.showOnlyCurrentStage;
	}
	
	public void setShowOnlyCurrentStage(boolean b)
	{
		this.showOnlyCurrentStage = b;
	}
	public void invertShowOnlyCurrentStage()
	{
		this.showOnlyCurrentStage = !showOnlyCurrentStage;
	}
	
	
	public boolean isMarkElbelioPaesse() {
		return markElbelioPaesse;
	}
	public void setMarkElbelioPaesse(boolean markElbelioPaesse) {
		this.markElbelioPaesse = markElbelioPaesse;
	}

	public boolean isMarkNotclassifiedPaths() {
		return markNotclassifiedPaths;
	}

	public void setMarkNotclassifiedPaths(boolean markNotclassifiedPaths) {
		this.markNotclassifiedPaths = markNotclassifiedPaths;
	}
	public boolean isMarkNotclassifiedLandmarks() {
		return markNotclassifiedLandmarks;
	}
	public void setMarkNotclassifiedLandmarks(boolean markNotclassifiedLandmarks) {
		this.markNotclassifiedLandmarks = markNotclassifiedLandmarks;
	}



	/**
	 * Convert the given point from screen- to user-coordinates.
	 */
	public Point2D.Double screenToUser(Point2D ptSrc)
	{
		// Undoes userToScreen by dividing by scale and adding the offset; y is negated because
		// screen y grows downward while user y grows upward. With scale 2 and offsets (10, 5),
		// screen (4, 4) becomes user (12, 3). Both values pass through float before being widened
		// into the returned Point2D.Double.
		float x = (float) ( ptSrc.getX()/ scale +offsetx );
		float y = (float) ( -ptSrc.getY()/ scale +offsety );
		return new Point2D.Double(x, y);
	}
	
	public Point2D.Double userToScreen(Point2D ptSrc)
	{
		// Allocates a new point on every call; the two-argument overload lets a caller reuse one
		// target object.
		return userToScreen(ptSrc, new Point2D.Double());
	}
	
	public Point2D.Double userToScreen(Point2D ptSrc, Point2D.Double writeto) {
		// Subtracts the offset, then scales. With scale 2 and offsets (10, 5), user (12, 3) gives
		// x = (12-10)*2 = 4 and y = -((3-5)*2) = 4. The result is written into writeto, which is
		// also the return value.
		writeto.x = (( ptSrc.getX() -offsetx)* scale);
		writeto.y = (-((ptSrc.getY() -offsety)* scale));
		return writeto;
	}
	
	public Extent screenToUser(Extent extSrc)
	{
		// Converts the two corners one at a time. Since y is negated, the corner with the smaller
		// screen y maps to the larger user y, so the two converted points swap their vertical
		// order. Both are therefore passed to include on a fresh Extent rather than used as its
		// corners directly.
		Extent ext = new Extent();
		ext.include( new Position3D( screenToUser(extSrc.getLl())) );
		ext.include( new Position3D( screenToUser(extSrc.getUr())) );
		return ext;
	}
	
	public void setMarkPathMode(int markPathMode) {
		this.markPathMode = markPathMode;
	}

	public int getMarkPathMode() {
		return markPathMode;
	}
	


	public String getMarkAuthor() {
		return markAuthor;
	}

	public void setMarkAuthor(String markAuthor) {
		this.markAuthor = markAuthor;
	}
	


	public void setMarkMaxImportedVersion(int markMaxImportedVersion) {
		this.markMaxImportedVersion = markMaxImportedVersion;
	}

	public int getMarkMinImportedVersion() {
		return markMinImportedVersion;
	}

	public void setMarkMinImportedVersion(int markMinImportedVersion) {
		this.markMinImportedVersion = markMinImportedVersion;
	}
}
