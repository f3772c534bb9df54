/*
 * Models a map point that has a name, alternative names, a region, a position and an altitude, and
 * acts as a node in the route graph. registerPath records each attached path and, for unsplit
 * paths, the landmark at its other end; getShortestPath and getPathTo then pick the shortest
 * acceptable direct path to a neighbour. The same object draws itself on two kinds of map: draw
 * places it through DrawSettings, and drawGM through a Mercator projection with a zoom level and
 * pixel offset. Both draw a symbol image and then a label through drawText, which avoids earlier
 * labels by using the shared label Area in the settings. The screen position, path and reachable
 * fields are transient and start empty in both the constructor and readObject, so graph links must
 * be registered again after deserialisation.
 */
package de.elbelio.tourenplaner.common.map;

import com.waldura.tw.RouteNode;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.client.gui.ImageProvider;
import de.elbelio.tourenplaner.common.MercatorProjection;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.Debug;
import de.elbelio.tourenplaner.common.util.FormatUtils;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Landmark extends MapObject implements RouteNode, Extent.Contributor, Serializable {
	public final static long serialVersionUID = 1;
	private static final Logger LOG = LoggerFactory.getLogger(Landmark.class);
	
	/**
	 * Shared by all instances. highlightItem fills label backgrounds with it, and
	 * createHighlightTransparency replaces it, so a change affects every landmark drawn after it.
	 */
	private static AlphaComposite alphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f);
	   
	protected String name = "";
	/**
	 * Only setName writes this, and only when the new name is valid. It stays null until then, and
	 * it keeps its previous value when a later name is invalid.
	 */
	private String normalizedname = null;
	/**
	 * Both lists stay null until setAlternativenamesFromString gets a non-blank string. They are
	 * filled in step, so index i of the normalized list belongs to index i of the raw list.
	 */
	protected ArrayList<String> alternativenames = null;
	protected ArrayList<String> normalizedalternativenames = null;
	protected String region = "";
	protected String country = "";
	/**
	 * Final and changed in place: set and setAltitude write into it. The GM drawing code passes y
	 * as latitude and x as longitude, and z mirrors the altitude field.
	 */
	protected final Position3D position = new Position3D(0, 0);
	private double altitude = 0;
	private boolean pictures = false;
	private int type = 0;
	/**
	 * -1 marks an unknown size. draw uses 4 locally when the size is not positive, drawGM writes 4
	 * into this field, and the tooltip shows an undefined size for negative values.
	 */
	private int size = -1;
	/**
	 * Only values from 1 to 999999 count in getElbelioID. drawSymbols and drawText hide ids of
	 * 1000000 and above when only elbelio landmarks are shown.
	 */
	private long id = -1;
	//referenced landmark
	private long referenceid = -1;
	/**
	 * draw sets this to whether the last call got past all visibility and font checks. drawGM
	 * leaves it unchanged.
	 */
	public transient boolean bWasDrawn = false;
	/**
	 * When true, drawText draws the label even if it overlaps earlier labels or the 100-label
	 * limit is reached.
	 */
	protected transient boolean forceTextDraw = false;
	public long[] distanceALTLandmarks = { 0, 0, 0, 0 };

	/**
	 * Whole metres with grouping. For example, 2757.6 is formatted as 2,758 with the default
	 * locale's grouping symbol.
	 */
	private static final transient DecimalFormat fmtHoehe = new DecimalFormat("#,##0");

	/**
	 * A reusable output buffer that the projection methods overwrite in place. It holds only the
	 * result of the most recent draw or projection call.
	 */
	protected transient Position3D screenpos;
	protected transient ArrayList<Path> paths;
	/** List of all nodes with which the path is directly connected. The corresponding paths must not be splitpaths. */
	protected transient ArrayList<Landmark> reachable;
	private transient List<Facility> facilities = null;

	/**
	 * Called by the constructor and by readObject. Transient fields come back null after
	 * deserialisation, and registerPath, draw and the GM methods dereference them.
	 */
	private void initTransients() {
		screenpos = new Position3D(0, 0);
		paths = new ArrayList<Path>();
		reachable = new ArrayList<Landmark>();
	}

	/**
	 * Going through set makes altitude and position.z start equal.
	 */
	public Landmark(double x, double y, double z) {
		set(x, y, z);
		initTransients();
	}

	public void set(double x, double y, double z) {
		position.setX(x);
		position.setY(y);
		position.setZ(z);
		altitude = z;
	}

	/**
	 * defaultReadObject restores the serialised fields first. initTransients then gives empty path
	 * and reachable lists, so the old graph links are not restored.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		initTransients();
	}

	public String getName() {
		return name;
	}

	/**
	 * The validity test decides whether normalizedname follows. An invalid name is stored, but the
	 * normalized form keeps its previous value.
	 */
	public void setName(String name) {
		this.name = name;
		if (hasName())
			normalizedname = FormatUtils.normalizeName(name);
	}

	/**
	 * Falls back to the numeric id: an unnamed landmark with id 42 yields "42".
	 */
	public String getNameOrID() {
		if (!hasName())
			return String.valueOf(id);
		return name;
	}

	/**
	 * For id 42 and name "Alp", this yields "42 - Alp". An unnamed landmark gives just "42".
	 */
	public String getNameAndID() {
		if (!hasName())
			return String.valueOf(id);
		return String.valueOf(id) + " - " + name;
	}

	public boolean hasName() {
		return OtherUtils.isValid(name);
	}

	/**
	 * Null or blank input returns early and leaves any earlier lists untouched; otherwise both
	 * lists are replaced. StringTokenizer skips empty tokens, so "A;;B" yields two names. Tokens
	 * are not trimmed, so "A; B" keeps the leading space in " B".
	 */
	public void setAlternativenamesFromString(String alternativenames) {
		if (alternativenames == null)
			return;
		alternativenames = alternativenames.trim();
		if (alternativenames.length() == 0)
			return;

		this.alternativenames = new ArrayList<String>();
		normalizedalternativenames = new ArrayList<String>();
		StringTokenizer tok = new StringTokenizer(alternativenames, ";");
		while (tok.hasMoreElements()) {
			final String s = (String) tok.nextElement();
			this.alternativenames.add(s);
			normalizedalternativenames.add(FormatUtils.normalizeName(s));
		}
	}

	public ArrayList<String> getAlternativenames() {
		return alternativenames;
	}

	public ArrayList<String> getNormalizedAlternativenames() {
		return normalizedalternativenames;
	}

	public String getNormalizedname() {
		return normalizedname;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public Position3D getPosition() {
		return position;
	}

	/**
	 * Drawing and symbol choice go through this getter. isPass, isVisible and isChanged read the
	 * raw field, so an unnamed type 2 still compares as 2 there.
	 */
	public int getType() {
		//unnamed towns are treated as type 3
		if ((type == 2) && (!hasName()))
			return 3;
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isPass() {
		return type == 1;
	}

	/**
	 * this method is used when assembling the graph. Path-objects should only be assembled once, only number of references to path-objects
	 * in the nodes increases.
	 */
	public void registerPath(Path path) {
		// Checked with equals, so registering the same path twice neither stores it twice nor adds
		// its peer to reachable a second time.
		if (paths.contains(path)) {
			return;
		}
		paths.add(path);

		//only add start or end node to the reachable list if the path is not split!
		if (path.getSplitinto() == null) {
			Landmark peer;
			// Assumes this landmark is one end of the path: when this id is not the start id, the
			// start point is taken as the peer.
			if (path.getStartID() == id) {
				peer = path.getEndPoint();
			} else {
				peer = path.getStartPoint();
			}
			// deregisterPath removes only the path, so the peer added here stays in reachable.
			reachable.add(peer);
		}
	}

	public List<Path> getPaths() {
		return paths;
	}

	public Position3D getScreenpos() {
		return screenpos;
	}

	/**
	 * Writes into the existing screenpos instead of allocating, so isInScreen and drawText read
	 * the value set here.
	 */
	public void updateScreenpos(DrawSettings settings) {
		settings.userToScreen(position, screenpos);
	}

	/**
	 * Unless unclassified landmarks are marked, the font comes from the type, the size and the
	 * scale, with a non-positive size treated as 4 only for this lookup. When marking is on, no
	 * font is looked up here.
	 */
	public void draw(Graphics2D g2, DrawSettings settings, BufferedImage forceImg, Color forcecolor, Font forcefont) {
		updateScreenpos(settings);
		if (isVisible(settings) && isInScreen(settings)) {
			int typ = getType();
			int drawsize = size;
			Font font = null;
			if (!settings.isMarkNotclassifiedLandmarks()) {
				if (drawsize <= 0) {
					drawsize = 4;
				}
				font = LandmarkFontProvider.getFont(typ, drawsize, settings.scale);
			}
			// With no computed font and no forced font, a highlighted pass is still drawn in the
			// highlight foreground colour. When marking is on, an unsized landmark gets the medium
			// font in red. Every other case counts as not drawn.
			if ((font == null) && (forcefont == null)) {
				//Paesse mit Highlight anzeigen
				if ((!isPass() || !isHighlighted()))
					if (settings.isMarkNotclassifiedLandmarks() && !(size > 0)) {
						font = LandmarkFontProvider.fontMedium;
						forcecolor = Color.red;
					} else {
						bWasDrawn = false;
						return;
					}
				else {
					forcecolor = settings.highlightColForeground;
				}
			}
			// The symbol follows the computed font, even when forcefont later overrides the font
			// used for the text.
			drawSymbols(g2, settings, forceImg, font, typ);
			if (forcefont == null)
				forcefont = font;
			drawText(g2, settings, forcecolor, forcefont, typ, settings.scale);
			bWasDrawn = true;
		} else
			bWasDrawn = false;
	}

	/**
	 * Unlike draw, this performs no visibility or screen test of its own, looks up the font with
	 * ten times the settings scale, and draws when a font was found or the landmark is
	 * highlighted. It does not update bWasDrawn.
	 */
	public void drawGM(Graphics2D g2, DrawSettings settings, MercatorProjection projection, int zoomlevel, Color ortsColor, Color passColor,
			Color forceBkgndColor, long offsetx, long offsety, boolean bDrawText, BufferedImage forceImg, GMDrawSettings gmdrawsettings) {
		boolean bDebugTileGen = false;

		// apply viewoffset - this accounts for map position
		projection.fromLatLngToPixel(position.getY(), position.getX(), zoomlevel, screenpos);
		screenpos.addOffset(-offsetx, -offsety);

		int typ = getType();
		// Unlike draw, this writes 4 into the field itself. Later draws, the tooltip and isChanged
		// therefore see 4.
		if (size <= 0) {
			size = 4;
		}
		Font font = LandmarkFontProvider.getFont(typ, size, settings.scale * 10.0);
		boolean highlighted = isHighlighted();

		if ((font != null) || highlighted) {
			drawSymbolsGM(g2, gmdrawsettings, forceImg, font, typ, zoomlevel, projection, offsetx, offsety);
			if (bDrawText) {
				Color forcecolor = isPass() ? passColor : ortsColor; 
				// A found font switches on the outlined rendering. force=true skips the in-screen
				// test and widens the accepted label area by 256 pixels.
				drawText(g2, settings, gmdrawsettings, forcecolor, forceBkgndColor, font, typ, font != null, true, settings.scale * 10.0);
			}
		}
	}

	/**
	 * A forced image is drawn even when only elbelio landmarks are shown and the id is 1000000 or
	 * more. Without a forced image, such landmarks get no symbol.
	 */
	protected void drawSymbols(Graphics2D g2, DrawSettings settings, BufferedImage forceImg, Font font, int typ) {
		BufferedImage img;
		if (forceImg != null) {
			img = forceImg;
		} else {
			//hide symbols of landmarks outside the elbelio id range
			if (settings.getShowOnlyElbelio() && (getId() >= 1000000L)) {
				return;
			}
			img = getSymbolImage(typ, font, settings);
		}
		// Centres the image on the point: a 12x12 image at (100, 50) is drawn from (94, 44).
		if (img != null) {
			//center images
			g2.drawImage(img, (int) screenpos.x - (img.getWidth() / 2), (int) screenpos.y - (img.getHeight() / 2), null);
		}
	}
	
	

	/**
	 * Computes the same tile-relative screen position as drawGM and drawSymbolsGM, without drawing
	 * anything.
	 */
	public void setScreenPosGM(MercatorProjection projection, int zoomLevel, long offsetx,
			long offsety) {
		projection.fromLatLngToPixel(position.getY(), position.getX(), zoomLevel, screenpos);
		screenpos.addOffset(-offsetx, -offsety);
	}

	/**
	 * Recomputes screenpos itself, so it gives the right position even when called without drawGM.
	 */
	public void drawSymbolsGM(Graphics2D g2, GMDrawSettings gmdrawsettings, BufferedImage forceImg, Font font, int typ, int zoomLevel,
			MercatorProjection projection, long offsetx, long offsety) {
		projection.fromLatLngToPixel(position.getY(), position.getX(), zoomLevel, screenpos);
		screenpos.addOffset(-offsetx, -offsety);

		BufferedImage img;
		if (forceImg != null) {
			img = forceImg;
		} else {
			img = getSymbolImageGM(typ, font, gmdrawsettings, zoomLevel);
		}
		if (img != null) {
			//center images
			g2.drawImage(img, (int) screenpos.x - (img.getWidth() / 2), (int) screenpos.y - (img.getHeight() / 2), null);
		}
	}

	/**
	 * Matches the font by identity against LandmarkFontProvider's shared instances, so a font from
	 * anywhere else yields no image for types 1 and 2. Type 2 matches only the non-bold variants.
	 * Type 3 gets a dot only above scale 4000. Other types besides 4 and 5 get null.
	 */
	private static BufferedImage getSymbolImage(int type, Font font, DrawSettings settings) {
		BufferedImage img = null;
		if (type == 1) {
			if ((font == LandmarkFontProvider.fontBigBold) || (font == LandmarkFontProvider.fontBig)) {
				img = ImageProvider.getBufferedImage("bullet_ball_blue.gif");
			} else if ((font == LandmarkFontProvider.fontMediumBold) || (font == LandmarkFontProvider.fontMedium)) {
				img = ImageProvider.getBufferedImage("bullet_ball_blue_small.gif");
			} else if ((font == LandmarkFontProvider.fontSmallBold) || (font == LandmarkFontProvider.fontSmall)) {
				img = ImageProvider.getBufferedImage("bullet_ball_blue_small.gif");
			}
		} else if (type == 2) {
			if (font == LandmarkFontProvider.fontBig) {
				img = ImageProvider.getBufferedImage("bullet_ball_grey.gif");
			} else if (font == LandmarkFontProvider.fontMedium) {
				img = ImageProvider.getBufferedImage("bullet_ball_grey_small.gif");
			} else if (font == LandmarkFontProvider.fontSmall) {
				img = ImageProvider.getBufferedImage("bullet_ball_grey_verysmall.gif");
			}
		} else if (type == 3) {
			if (settings.scale > 4000.0) {
				img = ImageProvider.getBufferedImage("bullet_ball_grey_verysmall.gif");
			}
		} else if (type == 5) {
			img = ImageProvider.getBufferedImage("wrench_blue.gif");
		} else if (type == 4) {
			if (settings.scale > 6000.0) {
				img = ImageProvider.getBufferedImage("school_medium.gif");
			} else if (settings.scale > 3000.0) {
				img = ImageProvider.getBufferedImage("school_medium.gif");
			} else {
				img = ImageProvider.getBufferedImage("school.gif");
			}
		}
		return img;
	}

	/**
	 * When site text is off, type 2 is handled as type 3, so it gets only the small white dot from
	 * zoom 12 up. For types 1 and 2 a font match comes first, and without one a fallback dot
	 * appears only from zoom 12. Null settings are accepted.
	 */
	private static BufferedImage getSymbolImageGM(int type, Font font, GMDrawSettings settings, int zoomLevel) {
		BufferedImage img = null;

		if ((settings != null) && !settings.map_site_showtext && (type == 2)) {
			type = 3;
		}

		if (type == 1) {
			if (font != null) {
				if ((font == LandmarkFontProvider.fontBigBold) || (font == LandmarkFontProvider.fontBig)) {
					img = ImageProvider.getBufferedImage("bullet_ball_blue.gif");
				} else if ((font == LandmarkFontProvider.fontMediumBold) || (font == LandmarkFontProvider.fontMedium)) {
					img = ImageProvider.getBufferedImage("bullet_ball_blue_small.gif");
				} else if ((font == LandmarkFontProvider.fontSmallBold) || (font == LandmarkFontProvider.fontSmall)) {
					img = ImageProvider.getBufferedImage("bullet_ball_blue_small.gif");
				}
			}
			if ((img == null) && (zoomLevel >= 12)) {
					img = ImageProvider.getBufferedImage("bullet_ball_blue_small.gif");
			}
		} else if (type == 2) {
			if (font != null) {
				if (font == LandmarkFontProvider.fontBig) {
					img = ImageProvider.getBufferedImage("bullet_ball_grey.gif");
				} else if (font == LandmarkFontProvider.fontMedium) {
					img = ImageProvider.getBufferedImage("bullet_ball_grey_small.gif");
				} else if (font == LandmarkFontProvider.fontSmall) {
					img = ImageProvider.getBufferedImage("bullet_ball_grey_verysmall.gif");
				}
			}
			if ((img == null) && (zoomLevel >= 12)) {
				img = ImageProvider.getBufferedImage("bullet_ball_white_verysmall.gif");
			}
		} else if (type == 3) {
			if ((img == null) && (zoomLevel >= 12)) {
				img = ImageProvider.getBufferedImage("bullet_ball_white_verysmall.gif");
			}
		}
		return img;
	}

	/**
	 * Plain-map form: no GM colours, no outline and no forced placement.
	 */
	protected void drawText(Graphics2D g2, DrawSettings settings, Color forcecolor, Font font, int typ, double scale) {
		drawText(g2, settings, null, forcecolor, null, font, typ, false, false, scale);
	}

	/**
	 * Returns early on an empty name, on the elbelio-only filter (skipped when a colour is
	 * forced), when invisible, or when off screen (unless forced). A label type whose bit in the
	 * text display mode is clear also returns early: bit 0x1 for passes, 0x10 for type 2 and 0x100
	 * for type 3. Types 6 and 7 never get a label.
	 */
	protected void drawText(Graphics2D g2, DrawSettings settings, GMDrawSettings gmSettings, Color forcecolor, Color forceBkgndcolor, Font font, int typ, boolean bSat, boolean force, double scale) {
		boolean bDebugTileGen = false;

		boolean highlightItem = false;
		// This local shadows the field, so suffixes added below change only this label. For
		// example, a pass "Col" with size 5 and both options on becomes "Col*, S5".
		String name = getNameOrID();
		if (OtherUtils.isEmpty(name))
			return;
		//hide names of landmarks outside the elbelio id range unless a color is forced
		if ((forcecolor == null) && settings.getShowOnlyElbelio() && (getId() >= 1000000L)) {
			return;
		}
		if (isVisible(settings)) {
			if (force || isInScreen(settings)) {
				if (isPass()) {
					if ((settings.getTextDisplayMode() & 0x1) == 0) {
						return;
					}
				} else if (typ == 2) {
					if ((settings.getTextDisplayMode() & 0x10) == 0) {
						return;
					}
				} else if (typ == 3) {
					if ((settings.getTextDisplayMode() & 0x100) == 0) {
						return;
					}
				} else if ((typ == 6) || (typ == 7)) {
					return;
				}

				//inserting asterisk for elbelio-landmarks into name
				if (isPass() && settings.isMarkElbelioPaesse() && (getElbelioID() < 1000000L)) {
					// Only this branch can set the highlight flag. Highlighted label backgrounds
					// therefore appear only for passes, and only with the elbelio-pass marking
					// enabled.
					highlightItem = isHighlighted();
					name = name + "*";
				}

				if ((isPass() || typ == 2) && settings.getShowOrtSize()) {
					name = name + ", S" + size;
				}

				Font oldfont = g2.getFont();
				Color oldcolor = g2.getColor();
				g2.setFont(font);

				// Half the text width, so the label is centred 5 px right of the point with its
				// baseline one line below. For a point at (200, 100), width 60 and height 14:
				// x=175, y=114, rect (173, 100, 64, 18).
				double textwidth = g2.getFontMetrics(g2.getFont()).stringWidth(name) / 2.0;
				double textheight = g2.getFontMetrics(g2.getFont()).getHeight();
				double x = screenpos.x + 5 - 1 * textwidth;
				double y = screenpos.y + textheight;

				Rectangle rect = new Rectangle((int) x - 2, (int) (y - textheight), (int) (2 * textwidth) + 4, (int) textheight + 4);

				//forced labels may lie partly outside the screen
				int margin = (force ? 256 : 0);
				// Only the rectangle's top-left corner is tested against the screen extended by
				// the margin.
				if ((rect.x >= (0 - margin)) && (rect.y >= (0 - margin)) && (rect.x <= (settings.screenwidth + margin))
						&& (rect.y <= (settings.screenheight + margin))) {
					if (isPass()) {
						g2.setColor(settings.passColorText);
					} else if (typ == 2) {
						g2.setColor(settings.ortsColorText);
					} else if (typ == 3) {
						g2.setColor(settings.krzColorText);
					}
					if (forcecolor != null) {
						g2.setColor(forcecolor);
					}

					// Drawn when no label areas are tracked, when fewer than 100 labels are
					// recorded and this one overlaps none, or when forced or highlighted. After
					// 100 labels, only forced or highlighted labels still appear.
					if ((settings.textLabels == null) || ((settings.textLabelCount < 100) && !settings.textLabels.intersects(rect))
							|| forceTextDraw || highlightItem) {
						// Draws the name four times, shifted one pixel each way in the background
						// colour, so the foreground text drawn afterwards has an outline.
						if (bSat) {
							Color oldcol = g2.getColor();
							if (forceBkgndcolor != null) {
								g2.setColor(forceBkgndcolor);
							} else {
								g2.setColor(Color.DARK_GRAY);
							}
							g2.drawString(name, (float) x + 1, (float) y);
							g2.drawString(name, (float) x - 1, (float) y);
							g2.drawString(name, (float) x, (float) y + 1);
							g2.drawString(name, (float) x, (float) y - 1);
							g2.setColor(oldcol);
						}

						Color background = getBackground(settings, gmSettings);
						// An unfonted pass at scale 500 or below gets three nested squares, with
						// half-sizes 4 to 6 pixels, instead of text. Its rectangle is still
						// recorded below.
						if (font == null && isPass() && scale <= 500) {
							g2.setColor(background);
							int iy = (int) screenpos.y;
							int ix = (int) screenpos.x;
							for (int i = 4; i <= 6; i++) {
								g2.drawRect(ix - i, iy - i, 2 * i, 2 * i);
							}
						} else {
							highlightItem(g2, getForeground(settings, gmSettings), background, highlightItem, rect, name);
							g2.drawString(name, (float) x, (float) y);
						}

						// Forced and highlighted labels are also recorded here while under the
						// limit, so later labels avoid them.
						if ((settings.textLabels != null) && (settings.textLabelCount < 100)) {
							settings.textLabels.add(new Area(rect));
							settings.textLabelCount = settings.textLabelCount + 1;
						}
					}
				}
				// Font and colour are restored after the position test. The early returns
				// above happen before they are changed.
				g2.setFont(oldfont);
				g2.setColor(oldcolor);
			}
		}
	}

	/**
	 * Looks up getElbelioID, so a landmark whose own id is outside the range is matched through
	 * its referenceid.
	 */
	private boolean isHighlighted() {
		return TourenplanerApp.getHighlightCols().contains(getElbelioID());
	}

	private boolean isClimbedCol() {
		return TourenplanerApp.getMyClimbedCols().contains(getElbelioID());
	}

	/**
	 * Fills the label rectangle translucently and then restores the composite, but it leaves the
	 * colour set to the foreground. The following drawString therefore uses the highlight
	 * foreground instead of any forced colour. When the flag is false, nothing changes.
	 */
	private void highlightItem(Graphics2D g2, Color foreground, Color background, boolean highlightItem, Rectangle rect, String name) {
		if (highlightItem) {
			Composite compositeBefore = g2.getComposite();
			g2.setComposite(Landmark.alphaComposite);
			g2.setColor(background);
			g2.fillRect(rect.x, rect.y, rect.width, rect.height);
			g2.setColor(foreground);
			g2.setComposite(compositeBefore);
		}
	}

	/**
	 * Without GM settings, climbed and unclimbed cols both get highlightColForeground.
	 */
	private Color getForeground(DrawSettings settings, GMDrawSettings gmSettings) {
		if (isClimbedCol())
			return gmSettings != null ? gmSettings.col_climbed_highlight_foreground_color : settings.highlightColForeground;
		return gmSettings != null ? gmSettings.col_highlight_foreground_color : settings.highlightColForeground;
	}

	private Color getBackground(DrawSettings settings, GMDrawSettings gmSettings) {
		if (isClimbedCol())
			return gmSettings != null ? gmSettings.col_climbed_highlight_background_color : settings.highlightClimbedColBackground;
		return gmSettings != null ? gmSettings.col_highlight_background_color : settings.highlightColBackground;
	}

	/**
	 * In connection state mode 256, the hotel and shop filters are bypassed, and only landmarks
	 * whose altitude is exactly 0 are visible.
	 */
	public boolean isVisible(DrawSettings settings) {
		if (settings.getConnectionStateMode() == 256) {
			return (this.getAltitude() == 0);
		}
		if (type == 4 && !settings.isShowHotels())
			return false;
		if (type == 5 && !settings.isShowShops())
			return false;
		return true;
	}

	/**
	 * Uses inclusive bounds and trusts screenpos from the last projection, so a stale position
	 * gives a stale answer.
	 */
	public boolean isInScreen(DrawSettings settings) {
		return (screenpos.x >= 0) && (screenpos.x <= settings.screenwidth) && (screenpos.y >= 0) && (screenpos.y <= settings.screenheight);
	}

	/**
	 * Counts only paths registered since construction or deserialisation.
	 */
	public boolean isConnected() {
		return (paths != null) && !paths.isEmpty();
	}


	public double getAltitude() {
		return altitude;
	}

	/**
	 * Keeps position.z equal to altitude, as set does.
	 */
	public void setAltitude(double altitude) {
		this.altitude = altitude;
		position.setZ(altitude);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setReferenceid(long referenceid) {
		this.referenceid = referenceid;
	}

	public long getElbelioID() {
		// Only ids in 1..999999 count as elbelio ids, and the own id wins over referenceid.
		// Long.MAX_VALUE means neither qualifies, so any "< limit" test against the result fails.
		if ((id > 0) && (id < 1000000)) {
			return id;
		}
		if ((referenceid > 0) && (referenceid < 1000000)) {
			return referenceid;
		}
		return Long.MAX_VALUE;
	}

	public boolean isPictures() {
		return pictures;
	}

	public void setPictures(boolean pictures) {
		this.pictures = pictures;
	}

	/**
	 * Always starts with a name row. The id gets its own cell when the id setting is on and a name
	 * exists. Size, altitude and alternative names rows follow only when their conditions hold.
	 */
	public String getHTMLToolTipText(String tailHtml) {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><style type=\"text/css\">.atooltip {background-color:#ffffff;color:#555555}</style><body class=\"atooltip\"><table>");

		if (UserSettings.getInstance().key_TOOLTIP_SHOW_ID.getBoolean() && hasName()) {
			sb.append("<tr><td><b>").append(getName()).append("</b></td><td>").append(getId()).append("</td>");
		} else {
			sb.append("<tr><td colspan=\"2\"><b>");
			sb.append(getNameOrID());
			sb.append("</b></td>");
		}
		// Landmarks without an elbelio id yield Long.MAX_VALUE and so also pass this test. The
		// size text is cut before " (F": size -1 gives "undefiniert".
		if (UserSettings.getInstance().key_TOOLTIP_SHOW_LANDMARKSIZE.getBoolean() && (getElbelioID() >= 100000L)) {
			final String size = getSize() >= 0 ? TPStrings.get("MENU_FEEDBACK_PLACE_SIZE_" + getSize()) : "undefiniert (F)";
			sb.append("<tr><td>Ortsgröße:</td><td>").append(
					OtherUtils.isValid(size) ? (size.substring(0, size.indexOf(" (F"))) : getSize()).append("</td></tr>");
		}
		sb.append("<tr><td>Position:</td><td>");
		sb.append(CoordinateUtils.getPositionAsText(getPosition()));
		sb.append("</td></tr>");

		if (getAltitude() > 0.0) {
			sb.append("<tr><td>");
			sb.append(TPStrings.get("COMMON_ALTITIUDE"));
			sb.append(":</td><td>");
			sb.append(Landmark.fmtHoehe.format(getAltitude()));
			sb.append(" m</td></tr>");
		}
		ArrayList<String> listnames = getAlternativenames();
		if (listnames != null) {
			sb.append("<tr valign=\"top\"><td>");
			sb.append(TPStrings.get("COMMON_ALTERNATIVE_NAMES"));
			sb.append(":</td><td>");
			for (int i = 0; i < listnames.size(); i++) {
				String s = listnames.get(i);
				if (i > 0)
					sb.append("<br>");
				sb.append(s);
			}
			sb.append("</td></tr>");
		}

		sb.append("</table>");
		// Only elbelio ids below 100000 get the extra-information hint; Long.MAX_VALUE never does.
		if (getElbelioID() < 100000L) {
			sb.append("<hr>");
			sb.append(TPStrings.get("MSG_MORE_INFORMATION"));
			sb.append("<br>(");
			sb.append(TPStrings.get("MSG_HOWTO_SHOW_DESCRIPTION"));
			if (pictures) {
				sb.append("<br>");
				sb.append(TPStrings.get("MSG_HOWTO_SHOW_PICTURE"));
			}
			sb.append(")");
		}
		sb.append(Nullsafe.string(tailHtml));
		sb.append("</body></html>");
		return sb.toString();
	}

	/**
	 * Considers direct paths between the two ids in either direction. It skips paths whose state
	 * is positive but below the accepted-state setting, and returns the shortest one, or null if
	 * there is none.
	 */
	public Path getPathTo(Landmark mark2) {
		Path rc = null;
		if (paths != null) {
			// The start value also works as a cap: a path of length 1000.0 or more is never
			// returned.
			double len = 1000.0;
			long id2 = mark2.getId();
			for (Path path : paths) {
				if (((path.getStartID() == id) && (path.getEndID() == id2)) || ((path.getEndID() == id) && (path.getStartID() == id2))) {
					if ((path.getState() > 0) && (path.getState() < UserSettings.getInstance().key_PATH_ACCEPTEDSTATE.get())) {
						continue;
					}
					final double val = path.getLaenge();
					if (val < len) {
						rc = path;
						len = val;
					}
				}
			}
		}
		return rc;
	}

	@Override
	public int compareTo(RouteNode node) {
		// The ids are compared as longs, so the sign is right for any pair of ids.
		return Long.compare(this.id, ((Landmark) node).getId());
	}

	/**
	 * Unlike getPathTo, this also skips custom paths, paths excluded from routing, and direction
	 * or ferry and forbidden restrictions, before taking the shortest remaining path below length
	 * 1000.0.
	 */
	public Path getShortestPath(Landmark mark2) {
		if (paths == null)
			return null;
		Path rc = null;
		long id2 = mark2.getId();
		double len = 1000.0;
		for (Path path : paths) {
			if ((path instanceof CustomPath) || path.excludeFromRouting())
				continue;

			final int oneway = path.getOneWay();
			boolean bBlock = false;
			if (((path.getStartID() == id) && (path.getEndID() == id2)) || ((path.getEndID() == id) && (path.getStartID() == id2))) {
				// 1. If there is oneway info, it has precedence over anything.
				// 2. Only when the path is bidirectional (oneway == "0") we do care for ferry & co.
				if (oneway != 0) {
					// oneway 1 is passable only when this landmark is the start, and oneway 2 only
					// when it is the end. For example, a oneway 1 path starting at mark2 is
					// skipped. One-way paths never reach the ferry or forbidden checks.
					if ((1 == oneway) && (path.getStartID() != id)) {
						bBlock = true;
					}
					if ((2 == oneway) && (path.getEndID() != id)) {
						bBlock = true;
					}
				} else if ((path.getFerry() == 1) && !UserSettings.getInstance().key_PATH_ACCEPTFERRY.getBoolean())
					bBlock = true;
				else if ((path.getForbidden() == 1) && !UserSettings.getInstance().key_PATH_ACCEPTFORBIDDEN.getBoolean())
					bBlock = true;
				if (bBlock) {
					continue;
				}

				if ((path.getState() > 0) && (path.getState() < UserSettings.getInstance().key_PATH_ACCEPTEDSTATE.get())) {
					continue;
				}

				final double val = path.getLaenge();
				if (val < len) {
					len = val;
					rc = path;
				}
			}
		}
		// Only the chosen path is flagged, and only when it is a Path2.
		if ((rc != null) && (rc instanceof Path2)) {
			((Path2) rc).touchedByDijkstra = true;
		}
		return rc;
	}

	/**
	 * Returns the live list, so changes made by the caller affect this node.
	 */
	public List<Landmark> listReachable() {
		return reachable;
	}

	/**
	 * Creates the list on first use. The same facility can be added more than once.
	 */
	public void referenceFacility(Facility facility) {
		if (facilities == null) {
			facilities = new ArrayList<Facility>();
		}
		facilities.add(facility);
	}

	public List<Facility> getFacilities() {
		return facilities;
	}

	public void setFacilities(List<Facility> newfacilities) {
		facilities = newfacilities;
	}

	/**
	 * A missing list counts as 0. getFacility, by contrast, needs the list to exist.
	 */
	public long getFacilityCount() {
		if (facilities == null)
			return 0;
		return facilities.size();
	}

	public Facility getFacility(int idx) {
		return facilities.get(idx);
	}

	/**
	 * Repeatedly moves a randomly indexed element to a new list until one is left, then appends
	 * that last element and installs the new list. Callers still holding the old list see it
	 * reduced to that one element.
	 */
	public void randomizeFacilities() {
		//nothing to shuffle
		if ((facilities == null) || (facilities.size() < 2))
			return;
		final ArrayList<Facility> temp = new ArrayList<Facility>();
		final Random rnd = new Random();
		do {
			double val = rnd.nextDouble();
			// Rounds a uniform value over 0..size-1. With 3 elements and val 0.8, idx =
			// (int)(0.8*2+0.5) = 2.
			final int idx = (int) (val * (facilities.size() - 1) + 0.5);
			temp.add(facilities.get(idx));
			facilities.remove(idx);
		} while (facilities.size() > 1);
		temp.add(facilities.get(0));
		facilities = temp;
	}

	/**
	 * Compares the name, with null equal only to null, then the position via isIdentical, then
	 * altitude, type, size, id and referenceid. Region, alternative names, pictures and facilities
	 * are not compared.
	 */
	public boolean isChanged(Landmark other) {
		if (((other.name != null) || (this.name != null))) {
			if ((other.name != null) && (this.name != null)) {
				if (!other.name.equals(name))
					return true;
			} else if (!((other.name == null) && (this.name == null)))
				return true;
		}
		if (!position.isIdentical(other.position))
			return true;
		if (altitude != other.altitude)
			return true;
		if (type != other.type)
			return true;
		if (size != other.size)
			return true;
		if (id != other.id)
			return true;
		if (referenceid != other.referenceid)
			return true;
		return false;

	}

	/**
	 * Removes only the path: the peer added to reachable by registerPath stays there.
	 */
	public void deregisterPath(Path path) {
		LOG.debug("deregistering {}", path);
		paths.remove(path);
	}

	public boolean isCustom() {
		return false;
	}

	public boolean isBRouter() {
		return false;
	}

	public String shortString() {
		String land = "" + getId();
		// Takes the first two digits and the last three, joined by "#", so 1234567 becomes
		// "12#567".
		land = Debug.headString(land, 2) + "#" + land.substring(Math.max(0, land.length() - 3));
		return land;
	}

	public String shortStringName() {
		if (!hasName())
			return shortString();
		return shortString() + "(" + name + ")";
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + Debug.oid(this, 3) + ":" + shortStringName();
	}


	/**
	 * AlphaComposite.getInstance throws IllegalArgumentException for a factor outside 0 to 1. The
	 * new value applies to every landmark drawn afterwards.
	 */
	public static void createHighlightTransparency(float factor) {
		Landmark.alphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, factor);
	}

	@Override
	public void includeIn(Extent extent) {
		extent.include(position);
	}

	/**
	 * A landmark is a single point, so partial and complete containment give the same answer.
	 */
	@Override
	public boolean atLeastPartiallyInExtent(Extent extent) {
		return extent.contains(position);
	}

	@Override
	public boolean completelyInExtent(Extent extent) {
		return extent.contains(position);
	}

}
