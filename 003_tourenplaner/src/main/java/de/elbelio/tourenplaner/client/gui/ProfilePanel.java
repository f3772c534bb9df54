/*
 * Renders a tour's altitude-over-distance profile into this Swing panel, onto a printer page, or
 * into an off-screen image. Two static pipelines, printProfile and printProfileNew, work out
 * margins and pixel scales from the profile and a ProfileScalingInfo, clear the area, then draw
 * axes, tick labels, the profile filled in one of three modes, marker lines, point names and a
 * title string. Afterwards they restore the font, color, stroke and antialiasing hint they
 * changed. The panel instance holds display options and the margins and horizontal scale returned
 * by its last paint; contains() uses them to turn the mouse x back into a distance on the day and
 * mark the landmark there, and a double-click then moves or zooms the associated map panel.
 * Display settings come from UserSettings unless a force flag overrides them.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.data.ProfileScalingInfo;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.GradientColorScheme;
import de.elbelio.tourenplaner.common.tour.GradientProfileSection;
import de.elbelio.tourenplaner.common.tour.Profile;
import de.elbelio.tourenplaner.common.tour.ProfilePoint;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerType;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfilePanel extends JPanel implements Printable {
	private static final long serialVersionUID = -1L;
	private static final Logger LOG = LoggerFactory.getLogger(ProfilePanel.class);
	
	/**
	 * Profile drawn by paint, print and getImage; when it is null, printProfile returns an
	 * all-zero result and draws nothing.
	 */
	private Profile profile = null; 
	
	/**
	 * Used only for the mouse-over landmark lookup; while it is null, contains() marks nothing and
	 * double-clicks are ignored.
	 */
	private Day day = null;
	public static final Color PROFILE_COLOR_1 = new Color(0,0,255, 255);
	public static final Color PROFILE_COLOR_2 = new Color(0,0,255, 255);
	/**
	 * Both strokes are dashed with 3 px dashes: ITEM_STROKE (1 px) for the white lines under named
	 * points, MARKER_STROKE (2 px) for the mouse-over and current-item lines.
	 */
	public static final Stroke ITEM_STROKE =  new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, new float[] {3.0f}, 0);
	public static final Stroke MARKER_STROKE =  new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, new float[] {3.0f}, 0);
	private boolean forceStartAtZero = false;
	private boolean forceShowNoNames = false;
	private boolean forceShowNoAlitutdeLines = false;
	private boolean bHighResolution  = false;
	/**
	 * Selects the fill style in drawProfileByMode: 1 colours sections by gradient, 2 colours
	 * rising and falling segments, and any other value draws a plain filled profile with an
	 * outline.
	 */
	private int mode = 1;
	/**
	 * Passed unchanged as the first argument of Profile.getGradientProfile when mode is 1.
	 */
	private double gradientScale = 0.1;
	private static final DecimalFormat fmtAltitude = new DecimalFormat("###,##0");
	private static final DecimalFormat fmtLength = new DecimalFormat("###,##0");
	private static final DecimalFormat fmtLengthDetailed = new DecimalFormat("###,##0.0");

	/**
	 * Mutable and shared by all panels; base font for point names, which setProfilePointFont
	 * scales for points that have a marker type.
	 */
	public static Font profileFont = new Font("SansSerif", Font.PLAIN, 12);
	public static final Font copyrightFont = new Font("SansSerif", Font.BOLD, 9);
	public static int textOffsetLeft = 4;
	public static int textOffsetRight = 4;
	/**
	 * Minimum horizontal pixel gap between the x positions of two consecutive drawn names; a
	 * closer name is skipped, although its icon is still drawn.
	 */
	public static int textMinDistance = 8;
	/**
	 * A value of -1 means no highlight; printProfile draws the band only when both bounds are zero
	 * or greater.
	 */
	private double highlightRegionMin = -1;
	private double highlightRegionMax = -1;
	private Profile alternativeProfile = null;
	private static final Color highlightColor = new Color (187, 224, 227);
	private static final Color highlightColorTransparent = new Color (187, 224, 227, 128);
	private TourItem currentItem = null;
	/**
	 * Created lazily on first use in gradient mode and then shared by every panel and image
	 * render.
	 */
	private static GradientColorScheme colorscheme = null;
	
	/**
	 * When set, stops drawVerticalWhiteLines even if names are shown; drawNames does not check it.
	 */
	public static boolean globallyNoNames = false;
	/**
	 * Distance at which the blue mouse-over line is drawn; only values above zero produce a line.
	 */
	public double distMouseOverMarker = -1.0;
	/**
	 * Margins and horizontal scale from the last successful paint, read by contains(); the
	 * defaults equal the margins printProfile uses with axes, so hit testing works before the
	 * first paint.
	 */
	double lastleftmargin = 55;
	double lastrightmargin = 15;
	double lastscalex = 1.0;
	public GMMapPanel associatedMappanel = null;
	
	/**
	 * Remembered so that a second double-click on the same landmark zooms the map instead of
	 * centring it again.
	 */
	private Landmark lastClickedLandmark = null;
	

	/**
	 * Registers a component listener with empty handlers and a mouse listener that forwards only
	 * clicks with a click count of exactly 2; a triple click reports count 3 and is ignored.
	 */
	public ProfilePanel() {
		ComponentListener comp = new ComponentListener() {
			 public void componentHidden(ComponentEvent e) {}
	         public void componentMoved(ComponentEvent e) {}
	         public void componentResized(ComponentEvent e) {}
	         public void componentShown(ComponentEvent e) {}
		};
		addComponentListener(comp);
		
	    MouseListener mouseListener  = new MouseAdapter() {
	        public void mouseClicked(MouseEvent e) {
	        	if(e.getClickCount() == 2) {
	        		onDoubleClicked(e.getX(), e.getY(), e);
	            }
	        }
	    };
	    addMouseListener(mouseListener);

	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}
	public Profile getProfile() {
		return this.profile;
	}
	public void setDay(Day day) {
		this.day  = day;
	}
	public void setCurrentItem(TourItem currentItem) {
		this.currentItem = currentItem;
	}
	public TourItem getCurrentItem() {
		return this.currentItem;
	}
	public void setbHighResolution(boolean bHighResolution) {
		this.bHighResolution = bHighResolution;
	}

	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	/**
	 * Only page index 0 exists. The profile is drawn at a fixed 300 by 300 size whatever the page
	 * format, with bscreen false, so the area is not cleared and no current-item line is drawn; no
	 * panel, mouse marker, highlight or alternative profile is passed.
	 */
	@Override
	public int print(Graphics g, PageFormat pageFormat, int pageIndex)
			throws PrinterException {
		if(pageIndex >= 1) return Printable.NO_SUCH_PAGE;
		printProfile(g, getShowNames(), true, getShowAltitudeLines(), profile, false, 300, 300, new ProfileScalingInfo(profile, getStartatzero()), bHighResolution, mode, gradientScale, currentItem, null, -1.0, -1.0, -1.0, null);
		return Printable.PAGE_EXISTS;
	}
	
	/**
	 * Renders the panel's current profile and options into a new image, using the same name and
	 * altitude-line settings as the screen view.
	 */
	public BufferedImage getImage(int width, int height) {
		return getImage(width, height, getShowNames(), true, getShowAltitudeLines(), profile, new ProfileScalingInfo(profile, getStartatzero()), bHighResolution, mode, gradientScale, currentItem, false);
	}
	public BufferedImage getImageNew(int width, int height) {
		return getImageNew(width, height, getShowNames(), true, getShowAltitudeLines(), profile, getStartatzero(), bHighResolution, mode, gradientScale, currentItem);
	}
	/**
	 * Fills a new RGB image with white, then draws through printProfileNew with bscreen true, so
	 * clearRect also runs and the current item's red line is drawn; -1.0 for the mouse-over
	 * distance means no blue marker.
	 */
	public static BufferedImage getImageNew(int width, int height, boolean showNames, boolean showAxes, boolean bShowLevel, final Profile profile, boolean startatzero, boolean bHighResolution, int mode, double gradientScale, TourItem currentItem) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = img.createGraphics();
        Paint oldpaint = g2.getPaint();
        g2.setPaint(Color.white);
        g2.setBackground(java.awt.Color.white);
        g2.fill3DRect(0, 0, width, height, true);
        g2.setPaint(oldpaint);
        printProfileNew(g2, showNames, showAxes, bShowLevel, profile, true, width, height, startatzero, bHighResolution, mode, gradientScale, currentItem, -1.0, false);
        g2.dispose();

        return img;
	}
	/**
	 * Same white-filled image setup as getImageNew but drawn through printProfile with the given
	 * scaling info and no highlight or mouse marker; the graphics context is disposed before the
	 * image is returned.
	 */
	public static BufferedImage getImage(int width, int height, boolean showNames, boolean showAxes, boolean bShowLevel, final Profile profile, ProfileScalingInfo psi, boolean bHighResolution, int mode, double gradientScale, TourItem currentItem, boolean bTotalClimb) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = img.createGraphics();
        Paint oldpaint = g2.getPaint();
        g2.setPaint(Color.white);
        g2.setBackground(java.awt.Color.white);
        g2.fill3DRect(0, 0, width, height, true);
        g2.setPaint(oldpaint);
        printProfile(g2, showNames, showAxes, bShowLevel, profile, true, width, height, psi, bHighResolution, mode, gradientScale, currentItem, null, -1.0, -1.0, -1.0, null);
        g2.dispose();

        return img;
	}
	/**
	 * The force flag wins over the user setting and cannot be cleared again.
	 */
	public boolean getStartatzero() {
		if(forceStartAtZero) return true;
		return UserSettings.getInstance().key_PROFILE_SETZEROALTITUDE.getBoolean();
	}
	public boolean getShowNames() {
		// The names force flag turns names off; the altitude lines force flag turns lines on.
		if(forceShowNoNames) return false;
		return UserSettings.getInstance().key_PROFILE_SHOWNAMES.getBoolean();
	}
	public boolean getShowAltitudeLines() {
		if(forceShowNoAlitutdeLines) return true;
		return UserSettings.getInstance().key_PROFILE_SHOWALTITUDELINES.getBoolean();
	}	
	/**
	 * Besides the normal hit test, updates the day's mouse-over landmark. x is mapped to a
	 * distance with the margins and scale from the last paint, e.g. left margin 55 and scale 2.0
	 * px per unit give distance (155 - 55) / 2.0 = 50 for x = 155. Only x strictly between the
	 * margins is looked up.
	 */
	@Override
	public boolean contains(int x, int y) {
		Landmark mark = null;
		if(x >= 0 && y >=0 && x <= this.getWidth() && y <= this.getHeight() && day != null) {
			if(x > lastleftmargin && x < this.getWidth()-lastrightmargin) {
				double distance = (x - lastleftmargin)/lastscalex;
				mark = day.getLandmarkByDistance(distance);
				if(mark != null) {
					day.setMouseOverMarker(mark, distance, -1);
				}
			}
		}
		// Clears the marker whenever no landmark was found, including for points outside the plot
		// area.
		if(mark == null && day != null) day.resetMouseOverMarker();
		return super.contains(x, y);
	}
	
	/**
	 * Acts on the landmark that contains() last marked, not on the click coordinates, so it needs
	 * a preceding hit test over the plot.
	 */
	public void onDoubleClicked(int xScreenpos, int yScreenpos, MouseEvent e) {
		if(day == null) return;
		Landmark mark = day.getMouseOverMarker();
		if(mark != null && associatedMappanel != null) {
			// Positions closer than 0.000001 count as the same landmark clicked again: the left
			// button zooms in and any other button zooms out; a different landmark sets zoom 13
			// and centres the map on it.
			if(lastClickedLandmark != null && CoordinateUtils.getRealDistance(lastClickedLandmark.getPosition(), mark.getPosition()) < 0.000001) {
				if(e.getButton() == MouseEvent.BUTTON1) {
					this.associatedMappanel.zoomIn(-1, -1);
				}
				else
				{
					this.associatedMappanel.zoomOut(-1, -1);
				}
			}
			else
			{
				this.associatedMappanel.setCurrentZoom(13);
				this.associatedMappanel.zoomTo(mark.getPosition());
			}
			this.lastClickedLandmark = mark;
		}
	}
	
    /**
     * Clearing happens inside printProfile because bscreen is true; the returned margins and scale
     * are kept for contains().
     */
    @Override
    public void paintComponent(Graphics g) { 
    	double[] rc = printProfile(g, getShowNames(), true, getShowAltitudeLines(), profile, true, this.getWidth(), this.getHeight(), new ProfileScalingInfo(profile, getStartatzero()), bHighResolution, mode, gradientScale, currentItem, this, distMouseOverMarker, highlightRegionMin, highlightRegionMax, alternativeProfile);
    	// A null result means the profile was invalid, so the margins and scale from the previous
    	// paint stay in force.
    	if(rc != null) {
    		lastleftmargin = rc[0];
    		lastrightmargin = rc[1];
    		lastscalex = rc[2];
    	}
    }
    /**
     * Variant renderer: reserves a 30 px band under the distance labels for cumulative-climb
     * labels when the profile has a day, always sizes the top margin for road-book names, and
     * draws the axis frame even when showAxes is false. It returns an all-zero array for a null
     * profile and null for an invalid one.
     */
    public static double[] printProfileNew(Graphics g, boolean showNames, boolean showAxes, boolean bShowLevel, Profile profile, boolean bscreen, int width, int height, boolean startatzero, boolean bHighResolution, int mode, double gradientScale, TourItem currentItem, double distMouseOverMarker, boolean bTotalClimb) {
    	double[] rc = new double[3];
 		if(profile == null) return rc;
 		Graphics2D g2 = (Graphics2D) g;
 		Font oldfont = g2.getFont();
 		final Object oldAntiAliasingHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
 		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
 		boolean bShowTransparent = UserSettings.getInstance().key_PROFILE_PRINTTRANSPARENT.getBoolean();
 		boolean bShowGradientDownwards = UserSettings.getInstance().key_PROFILE_SHOWGRADIENTDOWN.getBoolean(); 

		boolean bDrawClimb = profile.getDay() != null ? true : false;
		// With a day the bottom margin becomes 27 + 30 = 57 px so drawClimb has room below the
		// distance labels.
		int climbmargin = bDrawClimb ? 30 : 0;
		int topmargin = 20;
		int bottommargin = 27 + climbmargin;
		int leftmargin = 55;
		int rightmargin = 15;
		
 		ProfileScalingInfo psi = new ProfileScalingInfo(profile, startatzero);
 		LOG.debug("W: {}, H: {}, PO: {}, PH: {}, S: {}", width, height, psi.offset, psi.height, psi.step);
 		
 		// Pixels per distance unit; for example a width of 400 and a maximum length of 100 give
 		// (400 - 55 - 15) / 100 = 3.3.
 		double scalex =  (width - leftmargin - rightmargin) / profile.getMaxlength();
 		// The top margin must be known before scaley, because reserving room for rotated names
 		// shrinks the vertical scale.
 		topmargin = optimizeTopMargin(profile, height, g2, oldfont, topmargin, bottommargin, psi, true);
 		double scaley =  (height - topmargin - bottommargin) / psi.height;

 		// The panel is cleared before the validity check so the error text appears on a blank
 		// background.
 		clearPanel(bscreen, width, height, g2);

 		if(!isProfileValid(profile)) {
 			drawErrorInfo(width, height, g2);
 			return null;
 		}	
 		
		g2.setColor(Color.black);
		g2.setStroke(new BasicStroke(1f));
		// Drawn outside the showAxes check, unlike in printProfile.
		drawAxes(width, height, g2, topmargin, bottommargin, leftmargin, rightmargin);
		if (showAxes) {
			drawAltitudeMarks(width, height, g2, bottommargin, leftmargin, rightmargin, psi, scaley);
			double lengthstep = drawDistances(profile, bHighResolution, height, g2, bottommargin, leftmargin, scalex);
			// Receives the label step chosen by drawDistances, so climb labels switch to one
			// decimal exactly when distance labels do.
			drawClimb(profile, width, height, g2, bDrawClimb, climbmargin, bottommargin, leftmargin, rightmargin, scalex, lengthstep);
		}
		drawAltitudeLines(bShowLevel, width, height, g2, bottommargin, leftmargin, rightmargin, psi, scaley);
		// True only when gradient mode wrote gradient numbers along the baseline; drawCopyright
		// then lifts the title text above them.
		boolean gradientTextDrawn = drawProfileByMode(profile, height, mode, gradientScale, g2, bShowTransparent, bShowGradientDownwards, bottommargin, leftmargin, psi, scaley, scalex);
		Color oldcolor = g2.getColor();
		Stroke oldstroke = g2.getStroke();
		// Drawn after the fill so the white lines show on top of the coloured profile.
		drawVerticalWhiteLines(showNames, profile, height, g2, bottommargin, leftmargin, psi.offset, scaley, scalex, oldstroke);
		drawMouseOverMarker(height, distMouseOverMarker, g2, topmargin, bottommargin, leftmargin, scalex, oldstroke);
		g2.setColor(ProfilePanel.PROFILE_COLOR_1);
		drawActualWayPoint(bscreen, height, currentItem, g2, topmargin, bottommargin, leftmargin, scalex);
		drawActualWayPoint(bscreen, height, currentItem, g2, topmargin, bottommargin, leftmargin, scalex);
		g2.setColor(oldcolor);
		g2.setStroke(oldstroke);
		if(showNames) {
			drawNames(profile, height, g2, oldfont, bottommargin, leftmargin, psi.offset, scalex, scaley, true);
		}
		drawCopyright(showAxes, width, height, mode, g2, bottommargin, rightmargin, gradientTextDrawn);
		g2.setFont(oldfont);
		g2.setColor(oldcolor);
		g2.setStroke(oldstroke);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntiAliasingHint);
		fillResult(rc, leftmargin, rightmargin, scalex);
		return rc;
    }

	/**
	 * Draws the outline as a polyline through all profile points, shifting every distance by the
	 * given offset before scaling. The loop starts at point 0, so its first segment has zero
	 * length. The saved paint is restored at the end.
	 */
	private static void drawProfileBoundaryLine(Profile profile, int height, Graphics2D g2, double bottommargin, double leftmargin, ProfileScalingInfo psi, double scalex, double scaley, Paint oldpaint, double highlightRegionMin) {
		ProfilePoint startpoint = profile.get(0);
		double startlength = (startpoint.getDistance()+highlightRegionMin)*scalex;
		double startheight = (startpoint.getAltitude()-psi.offset)*scaley;
		for(ProfilePoint point : profile.getProfilePoints()) {
			double length = (point.getDistance()+highlightRegionMin)*scalex;
			double pointheight = (point.getAltitude()-psi.offset)*scaley;
			g2.draw(new Line2D.Double(
					leftmargin +startlength,
					height - startheight - bottommargin, 
					leftmargin + length, 
					height - pointheight - bottommargin)
				);
			startlength = length;
			startheight = pointheight;
		}
		g2.setPaint(oldpaint);
	}

	/**
	 * Writes each valid name rotated 270 degrees around an anchor just above its point, so the
	 * text runs upward. A name is skipped when its x is not more than textMinDistance plus
	 * addMinDist pixels right of the last drawn name; after a two-line name with font size 12,
	 * delta is (12 - 1) / 2 = 5, so the next one needs a gap above 13 px. Icons are drawn at every
	 * named point.
	 */
	private static void drawNames(Profile profile, int height, Graphics2D g2, Font oldfont, double bottommargin, double leftmargin, double profileoffset, double scalex, double scaley, boolean roadBookNamesOnly) {
		g2.setColor(Color.black);
		g2.setStroke(new BasicStroke(1f));
		g2.setFont(profileFont);
		AffineTransform oldtransform = g2.getTransform();
		double lastlength = 0;
		int addMinDist = 0;
		for(ProfilePoint point : profile.getProfilePoints()) {
			String name = getPointName(roadBookNamesOnly, point);
			if(OtherUtils.isValid(name)) {
				ImageIcon iconSymbol = getProfilePointImage(point);
				Point2D iconMetrics = getProfilePointImageMetrics(iconSymbol);
				setProfilePointFont(g2, point);
				// The x includes the left margin, so the comparison with lastlength, which starts
				// at 0, works in panel coordinates.
				double length = leftmargin + point.getDistance() * scalex + ProfilePanel.textOffsetLeft;
	      
				// Anchor sits 5 px above the profile line at this point.
				double pointheight = height - bottommargin - (point.getAltitude()-profileoffset)*scaley - 5.0;
				if(length - lastlength > ProfilePanel.textMinDistance + addMinDist) {
					AffineTransform trans = AffineTransform.getRotateInstance( Math.toRadians(270), length, pointheight - iconMetrics.getY() - 5.0);
					g2.transform(trans);
					String[] nameSplit = splitName(name);
					if(nameSplit.length > 1) {
						// Integer division; the two lines are placed delta pixels either side of
						// the single-line baseline, which in the rotated view shifts them left and
						// right.
						int delta = (g2.getFont().getSize()-1) / 2;
						g2.drawString(nameSplit[0], (float) length, (float)(pointheight - iconMetrics.getY() - delta -5.0));
						g2.drawString(nameSplit[1], (float) length, (float)(pointheight - iconMetrics.getY() + delta -5.0));
						addMinDist =  delta;
					}
					else
					{
						g2.drawString(name, (float) length, (float)(pointheight - iconMetrics.getY() -5.0));
						addMinDist =  0;
					}
					// Restored after each name so rotations do not accumulate from point to point.
					g2.setTransform(oldtransform);
					lastlength = length;
				}
				if(iconSymbol != null) {
					g2.drawImage(iconSymbol.getImage(), (int) (length - iconMetrics.getX()/2.0 - 3.0), (int) (pointheight - iconMetrics.getY()), null);
				}
				// A marker type may have changed the font in setProfilePointFont, so it is reset
				// before the next point.
				if(point.getMarkerType() != null) {
					g2.setFont(profileFont);
				}
			}
		}
		g2.setFont(oldfont);
		g2.setTransform(oldtransform);
	}
	/**
	 * With roadBookNamesOnly, returns the profile name only for points whose tour item is flagged
	 * for the road book, and null otherwise; without it, returns the point's plain name.
	 */
	private static String getPointName(boolean roadBookNamesOnly, ProfilePoint point) {
		String name = null;
		if(roadBookNamesOnly) {
			TourItem touritem = point.getTourItemReference();
			if (touritem != null && touritem.isShowInRoadbook()) { 
				name = point.getProfileName();
			}
		}
		else
		{
			name = point.getName();
		}
		return name;
	}
	/**
	 * Labels cumulative climb along the distance axis. For each multiple of climbStep below the
	 * day's total climb, the day supplies the distance at which that climb is reached; a tick and
	 * a rotated label are drawn there in the band below the distance labels, headed by a rotated
	 * "Hm" left of the axis.
	 */
	private static void drawClimb(Profile profile, int width, int height, Graphics2D g2, boolean bDrawClimb,
			double climbmargin, double bottommargin, double leftmargin, double rightmargin, double scalex, double lengthstep) {
		if(bDrawClimb) {
			String s = "Hm";
			int textwidth = g2.getFontMetrics(g2.getFont()).stringWidth(s);
			double textheight = 12.0;

			g2.setColor(Color.gray);
			int x = (int) (leftmargin - 8.0);
			int y = (int) (height - bottommargin + climbmargin + textheight + 10.0); 
			AffineTransform oldtransform = g2.getTransform();
			AffineTransform trans = AffineTransform.getRotateInstance( Math.toRadians(270), x, y);
			g2.setTransform(trans);
			g2.drawString(s, x, y);
			g2.setTransform(oldtransform);
			
			double totalclimb = profile.getDay().getTotalclimb();
			double climbStep = getClimbStep(totalclimb);
			double climb = 0.0;
			for(climb = 0.0; climb < totalclimb; climb += climbStep) {
				double climbDistance = 0.0; 
				// Climb 0 is not looked up and stays at distance 0; the 1e-8 test guards against
				// floating-point remainders.
				if(climb > 1e-8) climbDistance = profile.getDay().getClimbDistance(climb);
				double markdist = climbDistance * scalex;
				// No tick at climb 0 because the left axis is already there.
				if(climb > 0.0) {
					g2.draw(new Line2D.Double(leftmargin  + markdist,  height - bottommargin  + 15.0, leftmargin  + markdist, height - bottommargin));
				}				
				
				// The decimal format follows the distance label step, not the size of the climb
				// values.
				if(lengthstep < 0.9999) {
					s = fmtLengthDetailed.format(climb);
				}
				else
				{
					s = fmtLength.format(climb);
				}
				textwidth = g2.getFontMetrics(g2.getFont()).stringWidth(s);
				x = (int) (leftmargin  + markdist + 6.0);
				y = (int) (height - bottommargin + climbmargin + textheight + 10.0); 
				oldtransform = g2.getTransform();
				trans = AffineTransform.getRotateInstance( Math.toRadians(270), x, y);
				g2.setTransform(trans);
				g2.drawString(s, x, y);
				g2.setTransform(oldtransform);
			}
			// After the loop climb is the first multiple at or above the total, so one step is
			// taken back to get the last labelled value. With total 760 and step 100 that is 700,
			// and 760 - 700 = 60 exceeds 30, so the total is also labelled; with total 730 the gap
			// 30 is not above 30 and the total is not labelled.
			if(climb > 0.0) climb -= climbStep;
			// label the total climb at the right edge unless the last step mark is too close
			if(totalclimb-climb > 0.3 * climbStep) {
				g2.draw(new Line2D.Double(width - rightmargin, height - bottommargin  + 15.0, width - rightmargin, height - bottommargin));
				if(lengthstep < 0.9999) {
					s = fmtLengthDetailed.format(totalclimb);
				}
				else
				{
					s = fmtLength.format(totalclimb);
				}
				textwidth = g2.getFontMetrics(g2.getFont()).stringWidth(s);
				x = (int) (width - rightmargin + 6.0);
				y = (int) (height - bottommargin + climbmargin + textheight + 10.0);
				oldtransform = g2.getTransform();
				trans = AffineTransform.getRotateInstance( Math.toRadians(270), x, y);
				g2.setTransform(trans);
				g2.drawString(s, x, y);
				g2.setTransform(oldtransform);
			}
			g2.setColor(Color.black);
		}
	}
	/**
	 * Below 700 the step is 50, from 700 up to 2000 it is 100, and above 2000 it is 200.
	 */
	private static double getClimbStep(double totalclimb) {
		if(totalclimb < 700 ) return 50.0;
		if(totalclimb <= 2000.0 ) return 100.0;
		return 200.0;
	}
	/**
	 * Names longer than 15 characters are split at the separator after the middle token, where
	 * tokens are separated by '-', ' ' or '_', and the separator itself is dropped. For
	 * "Alpha-Beta Gamma Delta" there are 4 tokens, p = 1, pos = -1 + 6 + 5 = 10, giving
	 * "Alpha-Beta" and "Gamma Delta". Shorter names, single-token names and null come back as a
	 * one-element array.
	 */
	private static String[] splitName(String name) {
		if(name!=null)
		if(name.length()>15) {
			String[] split = name.split("[- _]");
			int splitLen = split.length;
			if(splitLen >= 2) {
				int p = (splitLen - 1) / 2; 
				int pos = -1;
				for(int i = 0; i <= p; i++) {
					pos += split[i].length() + 1;
				}
				return new String[] {name.substring(0, pos), name.substring(pos+1)};
			}
		}
		return new String[] {name};
	}
	// Shrinks the vertical scale so that the rotated point names fit above the profile
	private static int optimizeTopMargin(Profile profile, int height, Graphics2D g2, Font oldfont, int topmargin, int bottommargin, ProfileScalingInfo psi, boolean roadBookNamesOnly) {
		int availableHeight = height - (topmargin + bottommargin);	
		int minHillsPixels = 20;
		int textwidth;
		double metersPerPixel = availableHeight / psi.height;
		
		g2.setFont(profileFont);
		int symbolwidth;
		for(ProfilePoint point : profile.getProfilePoints()) {
			String name = getPointName(roadBookNamesOnly, point);
			if(OtherUtils.isValid(name)) {
				setProfilePointFont(g2, point);
				FontMetrics fontMetrics = g2.getFontMetrics(g2.getFont());
				symbolwidth = (int) Math.ceil(getProfilePointImageMetrics(point).getX());
				String[] nameSplit = splitName(name);
				if(nameSplit.length > 1) {
					int first = fontMetrics.stringWidth(nameSplit[0]);
					int second = fontMetrics.stringWidth(nameSplit[1]);
					textwidth = Math.max(first, second) + symbolwidth;
				}
				else
				{
					textwidth = fontMetrics.stringWidth(name) + symbolwidth;
				}
		  
				if(point.getMarkerType() != null) {
					g2.setFont(profileFont);
				}
	   
				double availablePixels = availableHeight - textwidth;
				double minRequiredMetersPerPixel = availablePixels / (point.getAltitude() - psi.offset);
				if(metersPerPixel > minRequiredMetersPerPixel) {
					metersPerPixel = minRequiredMetersPerPixel;
				}
			}
		}
		g2.setFont(oldfont);
		int heightWithoutTextOfHighestAllowed = (int) (metersPerPixel * psi.height);
		int retTopMargin = height - (Math.max(minHillsPixels, heightWithoutTextOfHighestAllowed) + bottommargin);
		return retTopMargin;
	}
	/**
	 * Centres the localized message horizontally at mid-height, using the current font's metrics.
	 */
	private static void drawErrorInfo(int width, int height, Graphics2D g2) {
		String s = TPStrings.get("ERROR_NOTOUR_COMBO");
		double textwidth = g2.getFontMetrics(g2.getFont()).stringWidth(s);
		int x = width / 2  - (int)(textwidth / 2.0);
		int y = height / 2;
		g2.drawString(s, x, y);
	}
	/**
	 * Only screen drawing is cleared; images are prefilled with white and printed pages are drawn
	 * onto as given.
	 */
	private static void clearPanel(boolean bscreen, int width, int height, Graphics2D g2) {
		if(bscreen) {
			g2.clearRect(0, 0, width, height);
		}
	}
	/**
	 * Index order (left margin, right margin, x scale) is what paintComponent reads back.
	 */
	private static void fillResult(double[] rc, double leftmargin, double rightmargin, double scalex) {
		rc[0] = leftmargin;
		rc[1] = rightmargin;
		rc[2] = scalex;
	}
	/**
	 * A distance of 0 or below draws nothing, so -1.0 is used to mean no marker.
	 */
	private static void drawMouseOverMarker(int height, double distMouseOverMarker, Graphics2D g2, double topmargin, double bottommargin, double leftmargin, double scalex, Stroke oldstroke) {
		if(distMouseOverMarker > 0) {
			g2.setStroke(MARKER_STROKE);
			g2.setColor(Color.blue);
			double length = distMouseOverMarker * scalex;
			g2.draw(new Line2D.Double(leftmargin + length, height - bottommargin, leftmargin + length, topmargin));
			g2.setStroke(oldstroke);
		}
	}
	/**
	 * Horizontal grid lines every psi.step from the offset to the top of the scale; the 0.0001
	 * tolerance keeps the top line when the summed steps land just above it.
	 */
	private static void drawAltitudeLines(boolean bShowLevel, int width, int height, Graphics2D g2, double bottommargin,
			double leftmargin, double rightmargin, ProfileScalingInfo psi, double scaley) {
		if(bShowLevel) {
			final Color colorLines = new Color(192, 192, 192, 128);
			for(double h = psi.offset; h <= psi.offset + psi.height + 0.0001; h += psi.step) {
				final double markheight = height -(h-psi.offset)*scaley - bottommargin;
				g2.setColor(colorLines);
				g2.draw(new Line2D.Double(leftmargin, markheight, width - rightmargin, markheight));
			}
		}
	}
	/**
	 * Draws ticks on both vertical axes at every psi.step but labels only the left one. The loop
	 * also stops when adding the step leaves h unchanged, which prevents an endless loop for a
	 * zero step.
	 */
	private static void drawAltitudeMarks(int width, int height, Graphics2D g2, double bottommargin, double leftmargin,
			double rightmargin, ProfileScalingInfo psi, double scaley) {
		int textHeight = g2.getFontMetrics(g2.getFont()).getHeight();
		double marklen = 3;
		int y, x;
		String s;
		double textwidth;
		int lastTextY = Integer.MAX_VALUE;
		for(double h = psi.offset, lasth = Double.NaN; h <= psi.offset + psi.height + 0.0001 && h!=lasth; lasth=h,h += psi.step) {
			final double markheight = height -(h-psi.offset)*scaley - bottommargin;
			g2.draw(new Line2D.Double(leftmargin-(marklen*2), markheight, leftmargin+marklen, markheight));
			g2.draw(new Line2D.Double(width - rightmargin-marklen, markheight, width-rightmargin+(marklen*2), markheight));
			y = (int)(markheight + 4.0);
			// Labels are placed from the bottom up, so y falls; a label is drawn only when its
			// extent stays clear of the previous baseline, e.g. with text height 15 and the last
			// label at y 200, a label at y 190 is skipped.
			if(y + textHeight < lastTextY) {
				s = fmtAltitude.format(h);
				textwidth = g2.getFontMetrics(g2.getFont()).stringWidth(s);
				x = (int) ( leftmargin - 8.0 - textwidth + 0.5);
				g2.drawString(s, x, y);
				lastTextY = y;
			}
		}
	}
	/**
	 * Draws the left, bottom and right axes; there is no top line.
	 */
	private static void drawAxes(int width, int height, Graphics2D g2, double topmargin, double bottommargin,
			double leftmargin, double rightmargin) {
		g2.draw(new Line2D.Double(leftmargin, height - bottommargin, leftmargin, topmargin));
		g2.draw(new Line2D.Double(leftmargin, height - bottommargin, width - rightmargin, height - bottommargin));
		g2.draw(new Line2D.Double(width - rightmargin, height - bottommargin, width - rightmargin, topmargin));
	}
	private static final BasicStroke px1Stroke = new BasicStroke(1f);
    /**
     * Main renderer for the panel, printing and getImage. It returns an all-zero array for a null
     * profile and null for an invalid one, and otherwise the margins and x scale used. Without
     * axes all margins are zero so the profile fills the area; with axes and names, the top margin
     * is sized for all point names rather than only road-book ones.
     */
    public static double[] printProfile(Graphics g, boolean showNames, boolean showAxes, boolean bShowLevel, final Profile profile, boolean bscreen, int width, int height, ProfileScalingInfo psi, boolean bHighResolution, int mode, double gradientScale, TourItem currentItem, ProfilePanel panel, double distMouseOverMarker, double highlightRegionMin, double highlightRegionMax, Profile alternativeProfile) {
    	double[] rc = new double[3];
    	
 		if(profile == null) return rc;
    	LOG.debug("Hmin: {}, HMax: {}", profile.getMinheight(), profile.getMaxheight());
 		Graphics2D g2 = (Graphics2D) g;
 		Font oldfont = g2.getFont();
 		boolean bShowTransparent = UserSettings.getInstance().key_PROFILE_PRINTTRANSPARENT.getBoolean();
 		boolean bShowGradientDownwards = UserSettings.getInstance().key_PROFILE_SHOWGRADIENTDOWN.getBoolean(); 

 		final Object oldAntiAliasingHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int topmargin = 20;
		int bottommargin = 27;
		int leftmargin = 55;
		int rightmargin = 15;
		LOG.debug(String.format("W: %d, H: %d, PO: %.0f, PH: %.0f, S: %.0f", width, height, psi.offset, psi.height, psi.step));
		if(!showAxes) {
			leftmargin = 0;
			bottommargin = 0;
			rightmargin = 0;
			topmargin = 0;
		}
		else
		{
			if(showNames == false) {
				topmargin = 20;
			}
			else
			{
				topmargin = optimizeTopMargin(profile, height, g2, oldfont, topmargin, bottommargin, psi, false);
			}
		}
		// Computed after the margins are final; psi.height is the altitude span the drawing height
		// is mapped to.
		double scaley =  (height - topmargin - bottommargin) / psi.height;
		
		clearPanel(bscreen, width, height, g2);
		if(!isProfileValid(profile)) {
			drawErrorInfo(width, height, g2);
			return null;
		}
		g2.setColor(Color.black);
		g2.setStroke(px1Stroke);
		
		LOG.debug("W: {}, H: {}, T: {}, B: {}, L: {}, R: {}", width, height, topmargin, bottommargin, leftmargin, rightmargin);
		double scalex =  (width - leftmargin - rightmargin) / profile.getMaxlength();
		if(showAxes) {
			drawAxes(width, height, g2, topmargin, bottommargin, leftmargin, rightmargin);
			drawAltitudeMarks(width, height, g2, bottommargin, leftmargin, rightmargin, psi, scaley); 
			drawDistances(profile, bHighResolution, height, g2, bottommargin, leftmargin, scalex);
		}
		drawAltitudeLines(bShowLevel, width, height, g2, bottommargin, leftmargin, rightmargin, psi, scaley);
		boolean gradientTextDrawn  = drawProfileByMode(profile, height, mode, gradientScale, g2, bShowTransparent, bShowGradientDownwards, bottommargin, leftmargin, psi, scaley, scalex);
		Color oldcolor = g2.getColor();
		Stroke oldstroke = g2.getStroke();
		drawVerticalWhiteLines(showNames, profile, height, g2, bottommargin, leftmargin, psi.offset, scaley, scalex, oldstroke);
		// The highlight is a translucent band with edge lines between the two distances. The
		// alternative profile is drawn in red with its distances shifted by highlightRegionMin, so
		// it starts at the band's left edge.
		if(highlightRegionMin >=0 && highlightRegionMax >= 0) {
			g2.setColor(highlightColor);
			g2.setStroke(px1Stroke);
			double length1 = highlightRegionMin * scalex;
			double length2 = highlightRegionMax * scalex;
			Paint oldpaint = g2.getPaint();
			g2.setPaint(highlightColorTransparent);
			g2.fill3DRect((int)(leftmargin+length1), topmargin, (int)(length2-length1), height - bottommargin - topmargin , true);
			g2.setPaint(oldpaint);
			g2.draw(new Line2D.Double(leftmargin + length1, height - bottommargin, leftmargin + length1, topmargin));
			g2.draw(new Line2D.Double(leftmargin + length2, height - bottommargin, leftmargin + length2, topmargin));
			if(alternativeProfile != null && alternativeProfile.getSize()!=0) {
				g2.setColor(Color.red);
				ProfilePoint startpoint = alternativeProfile.get(0);
				double startlength = (startpoint.getDistance()+highlightRegionMin)*scalex;
				double startheight = (startpoint.getAltitude()-psi.offset)*scaley;
				// Starts at index 1 because point 0 only seeds the first segment.
				for(int i = 1; i <  alternativeProfile.getSize(); i++) {
					ProfilePoint point = alternativeProfile.get(i);
					double length = (point.getDistance()+highlightRegionMin)*scalex;
					double pointheight = (point.getAltitude()-psi.offset)*scaley;
					g2.draw(new Line2D.Double(
							leftmargin +startlength,
							height - startheight - bottommargin, 
							leftmargin + length, 
							height - pointheight - bottommargin)
						);
					startlength = length;
					startheight = pointheight;
				}
			}
		}
		drawMouseOverMarker(height, distMouseOverMarker, g2, topmargin, bottommargin, leftmargin, scalex, oldstroke);
		g2.setColor(ProfilePanel.PROFILE_COLOR_1);
		drawActualWayPoint(bscreen, height, currentItem, g2, topmargin, bottommargin, leftmargin, scalex);
		drawActualWayPoint(bscreen, height, currentItem, g2, topmargin, bottommargin, leftmargin, scalex);
		g2.setColor(oldcolor);
		g2.setStroke(oldstroke);
		if(showNames) {
			drawNames(profile, height, g2, oldfont, bottommargin, leftmargin, psi.offset, scalex, scaley, false);
		}
		drawCopyright(showAxes, width, height, mode, g2, bottommargin, rightmargin, gradientTextDrawn);
		g2.setFont(oldfont);
		g2.setColor(oldcolor);
		g2.setStroke(oldstroke);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntiAliasingHint);
		fillResult(rc, leftmargin, rightmargin, scalex);
		return rc;
    }
	/**
	 * Mode 1 returns whether gradient labels were written; the other modes always return false.
	 * The default branch saves the paint first so the outline pass can restore it after the
	 * gradient fill.
	 */
	private static boolean drawProfileByMode(final Profile profile, int height, int mode, double gradientScale, Graphics2D g2, boolean bShowTransparent, boolean bShowGradientDownwards, double bottommargin, double leftmargin, ProfileScalingInfo psi, double scaley, double scalex) {
		if(mode == 1) {
	    	return drawProfileModeGradient(profile, height, gradientScale, g2, bShowTransparent, bShowGradientDownwards, bottommargin, leftmargin, psi, scaley, scalex);
		} else if(mode == 2) {
			drawProfileModeUpDown(profile, height, g2, bottommargin, leftmargin, psi, scaley, scalex);
		}
		else
		{
			Paint oldpaint = g2.getPaint();
			drawGradientProfile(profile, height, g2, bottommargin, leftmargin, psi, scaley, scalex);
	    	drawProfileBoundaryLine(profile, height, g2, bottommargin, leftmargin, psi, scalex, scaley, oldpaint, 0.0);
		}
		return false;
	}
	/**
	 * Fills one trapezoid per segment down to the baseline, coloured by whether altitude rises or
	 * falls. Segments 1 px wide or narrower are not drawn and the start point is not advanced, so
	 * they merge into the next wider span. With scale 0.5 and points at distances 0, 1, 2 and 3,
	 * the first fill spans from point 0 to point 3, coloured by the altitude change between them.
	 */
	private static void drawProfileModeUpDown(final Profile profile, int height, Graphics2D g2, double bottommargin, double leftmargin, ProfileScalingInfo psi, double scaley, double scalex) {
		Paint oldpaint = g2.getPaint();
		double lastlength = profile.get(0).getDistance();
		double lastpointheight = profile.get(0).getAltitude();
		for(int i = 1; i < profile.getSize(); i++) {
			ProfilePoint point = profile.get(i);
			double length = point.getDistance();
			double pointheight = point.getAltitude();
			double delta = pointheight - lastpointheight;
			g2.setPaint(delta >= 0 ? ProfilePanel.PROFILE_COLOR_1 : Color.yellow);
			double x1 = leftmargin + lastlength*scalex;
			double x2 = leftmargin + length*scalex;
			if(x2 - x1 > 1.0) {
				double y0 = height - bottommargin;
				double y1 = height - bottommargin - (lastpointheight-psi.offset)*scaley;
				double y2 = height - bottommargin - (pointheight-psi.offset)*scaley;
				GeneralPath gpath = new GeneralPath();
				gpath.moveTo(x1, y0);
				gpath.lineTo(x2, y0);
				gpath.lineTo(x2, y2);
				gpath.lineTo(x1, y1);
				gpath.lineTo(x1, y0);
				g2.fill(gpath);
				lastpointheight = pointheight;
				lastlength = length;
			}
		}
		g2.setPaint(oldpaint);
	}
	/**
	 * Fills each gradient section as a trapezoid coloured by the shared colour scheme and draws a
	 * line at each section's end. The gradient numbers are written centred near the baseline only
	 * when the first section's pixel width is greater than the width of "20.0". Incomplete
	 * sections get no number, and the return value says whether numbers were written.
	 */
	private static boolean drawProfileModeGradient(final Profile profile, int height, double gradientScale, Graphics2D g2, boolean bShowTransparent, boolean bShowGradientDownwards, double bottommargin, double leftmargin, ProfileScalingInfo psi, double scaley, double scalex) {
		boolean retValue = false;
		List<GradientProfileSection> gradientprofile = profile.getGradientProfile(gradientScale, false);

		if(colorscheme == null) {
			colorscheme = new GradientColorScheme();
		}
    	Paint oldpaint = g2.getPaint();
		
    	double sectionwidth = 0.0;
    	for(GradientProfileSection section : gradientprofile) {
    		double gradient = getGradient(bShowGradientDownwards, section);
    		g2.setPaint(getColorFromSchema(bShowTransparent, section, gradient));
    		
			double x1 = leftmargin + section.getBegin()*scalex;
			double x2 = leftmargin + section.getEnd()*scalex;
			double y0 = height - bottommargin;
			double y1 = height - bottommargin - (section.getStartheight()-psi.offset)*scaley;
			double y2 = height - bottommargin - (section.getEndheight()-psi.offset)*scaley;
			if(x2 - x1 > 1.0) {
				GeneralPath gpath = new GeneralPath();
				gpath.moveTo(x1, y0);
				gpath.lineTo(x2, y0);
				gpath.lineTo(x2, y2);
				gpath.lineTo(x1, y1);
				gpath.lineTo(x1, y0);
				g2.fill(gpath);
			}
			// Only the first section with a non-zero width sets this, so label space is judged
			// from that section alone.
			if(sectionwidth == 0.0) sectionwidth = (section.getEnd()*scalex-section.getBegin()*scalex);
			
			g2.draw(new Line2D.Double(leftmargin + section.getEnd()*scalex,  height - bottommargin, leftmargin + section.getEnd()*scalex, height - bottommargin - (section.getEndheight()-psi.offset)*scaley));
    	}
		
		g2.setPaint(oldpaint);
		String sGradient;
		double x;
		double y;
		int textwidth;
		// The empty branch means sections are too narrow for labels and none are written.
		if(sectionwidth <= (textwidth =  g2.getFontMetrics(g2.getFont()).stringWidth("20.0"))) {
		}
		else
		{
			retValue = true;
			for(GradientProfileSection section : gradientprofile) {
				if(!section.isIncomplete()) {
					sGradient = fmtLengthDetailed.format(section.getGradient());
					textwidth = g2.getFontMetrics(g2.getFont()).stringWidth(sGradient);
					// x is the midpoint of the section in pixels minus half the label width, so
					// the text is centred.
					x = (leftmargin + section.getBegin()*scalex + (leftmargin + section.getEnd()*scalex))/2.0 - (double)textwidth/2;
					y = height - bottommargin - 4.0; 
					g2.setColor(getGradientColor(section, bShowGradientDownwards, bShowTransparent));
					g2.drawString(sGradient, (float)x, (float)y);
				}
			}
		}
		g2.setPaint(oldpaint);
		return retValue;
	}	
	/**
	 * With downward gradients shown, descents are treated like climbs of the same size, e.g. -12
	 * becomes 12.
	 */
	private static double getGradient(boolean bShowGradientDownwards, GradientProfileSection section) {
		return bShowGradientDownwards ? Math.abs(section.getGradient()) : section.getGradient();
	}
	/**
	 * Gradients above 10 get a light label, white on sections drawn transparently because they
	 * lack detailed height, and light gray otherwise; everything else is gray. With downward
	 * gradients off, -12 counts as 10 or less and gets gray.
	 */
	private static Color getGradientColor(GradientProfileSection section, boolean bShowGradientDownwards, boolean showTransparent) {
		if(getGradient(bShowGradientDownwards, section) > 10.0 ) {
			return (showTransparent && ( !section.isHasDetailedHeight()) ) ? Color.WHITE : Color.LIGHT_GRAY;
		}
		else
		{
			return Color.GRAY;
		}
	}
	/**
	 * With the transparent setting on, sections lacking detailed height use the scheme's overload
	 * that takes 64 as a second argument; all other sections use the one-argument lookup.
	 */
	private static Color getColorFromSchema(boolean bShowTransparent, GradientProfileSection section, double gradient) {
		if(bShowTransparent &&  ( !section.isHasDetailedHeight()) ) {
			return colorscheme.getColor(gradient, (short)(64));
		}
		else
		{
			return colorscheme.getColor(gradient);
		}
	}
	/**
	 * Builds one polygon from the bottom-left corner up to the first point, through every point,
	 * and down to the baseline under the last point, then fills it with a vertical gradient paint
	 * from the baseline to the top of the altitude scale. The paint is left set, and the caller's
	 * outline pass restores it.
	 */
	private static void drawGradientProfile(final Profile profile, int height, Graphics2D g2, double bottommargin, double leftmargin, ProfileScalingInfo psi, double scaley, double scalex) {
		GradientPaint paint = new GradientPaint(0, (float)(height - bottommargin), PROFILE_COLOR_1, 0, (float) (height - (psi.height*scaley) - bottommargin), PROFILE_COLOR_2);
		g2.setPaint(paint);
		GeneralPath gpath = new GeneralPath();
		gpath.moveTo(leftmargin, height - bottommargin);
		for(int i = 0; i < profile.getSize(); i++ ) 
		{
			ProfilePoint point = profile.get(i);
			double length = point.getDistance() * scalex;						
			double pointheight = (point.getAltitude()-psi.offset)*scaley;
			if(i==0) gpath.lineTo(leftmargin, height - pointheight - bottommargin);
			gpath.lineTo(leftmargin + length, height - pointheight - bottommargin);
			if(i == profile.getSize()-1) gpath.lineTo(leftmargin + length, height - bottommargin);				
		}
		g2.fill(gpath);
		gpath.closePath();
	}
	/**
	 * Draws 3 px minor ticks every markerstep and 8 px major ticks with centred labels every
	 * lengthstep, and returns lengthstep for drawClimb. Because the steps are summed as doubles, a
	 * tick exactly at the full length can be lost to rounding.
	 */
	private static double drawDistances(final Profile profile,  boolean bHighResolution, int height, Graphics2D g2,
			double bottommargin, double leftmargin, double scalex) {
		double markerstep;			
		final double profilelength =  profile.getMaxlength();
		double lengthstep = (getLengthStep(profilelength, bHighResolution));
		markerstep = getMarkerStep(profilelength, bHighResolution); 
		for(double dist = 0; dist <=  profilelength; dist += markerstep) {
			double markdist = dist * scalex;			
			
			g2.draw(new Line2D.Double(leftmargin  + markdist, height - bottommargin + 3.0, leftmargin  + markdist, height - bottommargin));				
		}
		String s;
		double textwidth;
		int x;
		int y;
			
		for(double dist = 0; dist <=  profilelength; dist += lengthstep) {
			double markdist = dist * scalex;
			g2.draw(new Line2D.Double(leftmargin  + markdist, height - bottommargin + 8.0, leftmargin  + markdist, height - bottommargin));
			// Steps below 1 get one decimal place so labels such as 0.5 stay distinct.
			if(lengthstep < 0.9999) {
				s = fmtLengthDetailed.format(dist);
			}
			else
			{
				s = fmtLength.format(dist);
			}
			textwidth = g2.getFontMetrics(g2.getFont()).stringWidth(s);
			x = (int) (leftmargin  + markdist - textwidth/2);
			y = (int) (height - bottommargin + 20.0);
			g2.drawString(s, x, y);
			
		}
		return lengthstep;
	}
	/**
	 * Writes the localized title text at the bottom right inside the plot, only when axes are
	 * shown. It is white outside mode 1 so it shows on the filled profile and gray in mode 1, and
	 * is raised 18 px instead of 10 when gradient numbers occupy the baseline.
	 */
	private static void drawCopyright(boolean showAxes, int width, int height, int mode, Graphics2D g2, double bottommargin, double rightmargin, boolean gradientTextDrawn) {
		if(showAxes) {
			g2.setFont(copyrightFont);
			g2.setColor(mode != 1 ? Color.white : Color.GRAY);
			int textwidth = g2.getFontMetrics(g2.getFont()).stringWidth(TPStrings.get("COMMON_MSGBOX_TITLE"));
			g2.drawString(TPStrings.get("COMMON_MSGBOX_TITLE"), (float)(width - rightmargin - textwidth - 10.0), (float)(height - bottommargin - (gradientTextDrawn ? 18.0 : 10.0)));
		}
	}
	/**
	 * The red dashed line at the current item's distance appears only on screen renders.
	 */
	private static void drawActualWayPoint(boolean bscreen, int height, TourItem currentItem, Graphics2D g2, double topmargin, double bottommargin, double leftmargin, double scalex) {
		if(bscreen && currentItem != null) {
			g2.setStroke(MARKER_STROKE);
			double length = currentItem.getDistance() * scalex;
			g2.setColor(Color.red);
			g2.draw(new Line2D.Double(leftmargin + length, height - bottommargin, leftmargin + length, topmargin));
		}
	}
	/**
	 * Draws a white dashed line from the baseline up to the profile under every point with a valid
	 * profile name, except items whose custom name is a single space. This checks the profile name
	 * for every point, not the road-book filter used by drawNames.
	 */
	private static void drawVerticalWhiteLines(boolean showNames, final Profile profile, int height, Graphics2D g2, double bottommargin, double leftmargin, double profileoffset, double scaley, double scalex, Stroke oldstroke) {
		if(showNames && globallyNoNames ==false) {
			g2.setStroke(ITEM_STROKE);
			g2.setColor(Color.white);
			for(ProfilePoint point : profile.getProfilePoints()) {
				String name = point.getProfileName();
				if(OtherUtils.isValid(name)) {
					TourItem touritem = point.getTourItemReference();
					if(touritem != null && " ".equals(touritem.getCustomName())) {
						continue;
					}
					double length = point.getDistance() * scalex;
					double pointheight = (point.getAltitude()-profileoffset)*scaley;
					g2.draw(new Line2D.Double(leftmargin + length, height - bottommargin, leftmargin + length, height - pointheight - bottommargin));
				}
			}
			g2.setStroke(oldstroke);
		}
	}

	/**
	 * One-way switch; nothing in this class resets it.
	 */
	public void forceStartAtZero() {
		this.forceStartAtZero  = true;
	}

	public void forceShowNoNames() {
		this.forceShowNoNames = true;
	}	
	public void setGradientScale(double gradientScale) {
		this.gradientScale = gradientScale;
	}
	public double getGradientScale() {
		return gradientScale;
	}
	public boolean hasValidProfile() {
		return isProfileValid(profile);
	}
	/**
	 * A profile needs at least two points, a maximum length of at least 0.0001 and a maximum
	 * height of at least 0.0001, so a profile whose highest point is at or below zero is rejected.
	 */
	public static boolean isProfileValid(Profile profile) {
		if( profile == null) return false;
		if(profile.getSize() < 2 ) return false;
		if(profile.getMaxlength() < 0.0001) return false;
		if(profile.getMaxheight() < 0.0001) return false;
		return true;
	}
	/**
	 * Picks the labelled distance step. Dividing by ten while the length is above 10 brings it
	 * into (1, 10] and multiplies the base 0.1 by ten each time. For 137 this gives 1.37 and a
	 * base of 10, and no factor applies, so the step is 10. For 60 it gives 6 and a base of 1, so
	 * the step is 10, or 2 when detailed. Lengths of 1 or less keep a step of 0.1.
	 */
	private static double getLengthStep(double length, boolean bDetailed) {
		double dimension = 0.1;
		while(length / 10.0 > 1.0) {
			dimension *= 10.0;
			length /= 10.0;
		}
		if(bDetailed == false) {
			if(length>=9.9999) {
				dimension = dimension * 20.0;
				}
			else if(length >= 4.9999) {
				dimension = dimension * 10.0;
				}
			else if (length >= 1.9999) {
				dimension = dimension * 5.0;		
				}
		}
		else
		{
			if(length>=9.9999) {
				dimension = dimension * 5.0;
				}
			else if(length >= 4.9999) {
				dimension = dimension * 2.0;
				}
			else if(length >= 1.9999) {
				dimension = dimension * 1.0;
				}
		}
		return dimension;
	}

	/**
	 * Same normalisation as getLengthStep with smaller factors, giving the unlabelled tick step;
	 * for length 60 this is 2 (0.5 when detailed), so there are five minor ticks per labelled step
	 * of 10.
	 */
	private static double getMarkerStep(double length, boolean bDetailed) {
		double dimension = 0.1;
		while(length / 10.0 > 1.0) {
			dimension *= 10.0;
			length /= 10.0;
		}
		if(bDetailed == false) {
			if(length>=9.9999) {
				dimension = dimension * 5.0;
				}
			else if (length >= 4.9999) {
				dimension = dimension * 2.0;		
				}
			else if (length >= 1.9999) {
				dimension = dimension * 1.0;		
				}
		}
		else
		{
			if(length>=9.9999) {
				dimension = dimension * 1.0;
				}
			else if(length >= 4.9999) {
				dimension = dimension * 0.5;
				}
			else if(length >= 1.9999) {
				dimension = dimension * 0.2;
				}
		}
		return dimension;
	}

	/**
	 * Stores the band and the profile to overlay, then repaints; paintComponent reads them in
	 * printProfile.
	 */
	public void setHighlightRegion(double min, double max, Profile profile) {
		this.highlightRegionMin = min;
		this.highlightRegionMax = max;
		this.alternativeProfile = profile;
		this.repaint();
	}
	/**
	 * Back to the -1 values that disable the band, then repaints.
	 */
	public void resetHighlightRegion() {
		this.highlightRegionMin = -1;
		this.highlightRegionMax = -1;
		this.alternativeProfile = null;
		this.repaint();
	}
	/**
	 * Only points with a marker type change the font, to the marker's face at the base size times
	 * its factor, truncated, e.g. 12 × 1.5 = 18; callers reset to profileFont afterwards.
	 */
	private static void setProfilePointFont(Graphics2D g2, ProfilePoint point) {
		TourItemMarkerType markerType = point.getMarkerType();
		if(markerType != null) {
			Font newFont = new Font("SansSerif", markerType.fontFace, (int)(ProfilePanel.profileFont.getSize() * markerType.fontSizeFactor));
            g2.setFont(newFont);
		}
	}
	private static Point2D getProfilePointImageMetrics(ProfilePoint point) {
		return getProfilePointImageMetrics(getProfilePointImage(point));
	}
	/**
	 * Returns the icon's width and height as x and y, or (0, 0) without an icon, so callers can
	 * add the result without a null check.
	 */
	private static Point2D getProfilePointImageMetrics(ImageIcon icon) {
		Point2D result = new Point2D.Double(0.0, 0.0);
        if(icon != null) {
            result.setLocation(icon.getIconWidth(), icon.getIconHeight());
        }
        return result;
	}
	/**
	 * The icon comes from the marker type's symbol through TourenplanerApp; points without a
	 * marker type or symbol get null.
	 */
	private static ImageIcon getProfilePointImage(ProfilePoint point) {
		TourItemMarkerType markerType = point.getMarkerType();
		if(markerType != null) {
			if(markerType.symbol != null) {
				return TourenplanerApp.getImageIcon(markerType.symbol);
			}
		}
		return null;
	}
}
