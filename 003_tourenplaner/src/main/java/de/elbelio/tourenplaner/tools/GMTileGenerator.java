/*
 * Renders transparent 256×256 PNG map tiles in two variants, "sat" and "map", for every tile at
 * zoom levels up to endZoom that a loaded path, landmark or border touches. evaluateArgs reads the
 * command line, any style and region files, and creates the output folders. findAffectedTiles then
 * loads the data and walks a quadtree of Tile objects down from one root tile. Tiles at endZoom
 * are rendered as soon as they are reached, and any other tile touched on the way is registered in
 * its ZoomLevel and rendered afterwards, level by level. Each render runs printMap twice in
 * parallel threads and deletes PNGs that came out blank.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.common.MercatorProjection;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Border;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.RegionMap;
import de.elbelio.tourenplaner.common.util.PngEncoder;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;

import org.jdesktop.swingx.util.OS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GMTileGenerator
{
	private static final Logger LOG = LoggerFactory.getLogger(GMTileGenerator.class);

	/** Length of the PNG the encoder writes for a tile with nothing drawn. */
	private static final long EMPTY_TILE_LENGTH = emptyTileLength();

	/**
	 * Encodes a blank transparent 256×256 image with the same PngEncoder arguments that
	 * MapGenerationThread uses, so a written tile of exactly this length is taken to contain
	 * nothing. On an IOException it returns -1, which no file length can match, so no tile is then
	 * deleted.
	 */
	private static long emptyTileLength() {
		final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		try {
			new PngEncoder(new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB), true, null, 3).encode(out);
		} catch (IOException e) {
			return -1;
		}
		return out.size();
	}

	/**
	 * The constructor replaces this with "\n" on systems other than Windows; it ends each line
	 * written to the part files.
	 */
	private String lineSeparator = "\r\n";

	/**
	 * Karte in Tiles
	 */
	private int				minx;
	private int				miny;
	private int				maxx;
	private int				maxy;

	/**
	 * Einstiegs-Zoomlevel
	 */
	private int				startzoom	= 0;
	/**
	 * startzoom, startx and starty are the zoom level and x/y tile index of the root tile the
	 * traversal starts from; all are 0 unless set with -part:zoom:x:y.
	 */
	private long			startx		= 0;
	private long			starty		= 0;

	/**
	 * When set, findAffectedTiles opens these paths, and every tile rendered at endZoom appends
	 * one line to each open writer.
	 */
	private String			partfile	= null;
	private String			partfile2	= null;
	private String			partprefix	= "";
	private OutputStreamWriter partfileOut = null;
	private OutputStreamWriter partfileOut2 = null;

	/**
	 * Deepest zoom level rendered. Output folders and styles exist only for levels 0 to 18, so
	 * larger values fail when a tile is saved.
	 */
	private int				endZoom		= 8;
	private String			dataroot;
	private String			outdir;
	/**
	 * When true, no tile is registered in a ZoomLevel and no parent is merged, so only tiles at
	 * endZoom are rendered.
	 */
	private boolean			onlyLastZoomLevel = false;
	private String[]		zoomDirSat = null;
	private String[]		zoomDirMap = null;
	private String 			stylefile = null;
	/**
	 * Style chosen per zoom level 0–18 by getStyle. It is filled at the end of evaluateArgs, which
	 * must therefore run before any tile is rendered.
	 */
	private ZoomLevelStyle[]	styles = null;
	private final List<ZoomLevelStyle>	zoomLevelStyles = new ArrayList<ZoomLevelStyle>();
	private final List<Extent>			regionsOfInterest = new ArrayList<Extent>();

	/**
	 * Indexed by zoom level; findAffectedTiles fills entries 0..endZoom before the traversal calls
	 * get(zoomlevel + 1).
	 */
	final List<ZoomLevel> zoomlevels = new ArrayList<ZoomLevel>();
	
	/**
	 * Incremented once per Tile render, where one render covers both the sat and the map image.
	 */
	private int				generatedCount = 0;
	private final boolean	countOnly	= false;

	private static final Stroke	solidStroke	= new BasicStroke(1);
	private static final Stroke	solidStroke2	= new BasicStroke(2);
	/**
	 * 2-pixel stroke with round caps and 5-on/5-off dashes; drawPath uses it for paths whose state
	 * lies between 1 and 49.
	 */
	private static final Stroke	dashedStroke	= new BasicStroke(2.0f, BasicStroke.CAP_ROUND,
															BasicStroke.JOIN_ROUND, 1.0f,
															new float[] { 5f, 5f },
															0f);

	public boolean	bDataAlreadyInitialized	= false;

	/**
	 * The map list passed here is read from the engine before findAffectedTiles calls initData.
	 */
	public static void main(final String[] args)
	{
		final GMTileGenerator tile = new GMTileGenerator();
		tile.evaluateArgs(args);
		tile.findAffectedTiles(TourenplanerEngine.getLoadedMaps().getList(),true);
	}
	public GMTileGenerator()
	{
		if(OS.isWindows())
			dataroot = "c:\\QD\\Tourenplaner\\bin\\";
		else
			dataroot = "/opt/tourenplaner/";
		
		if(OS.isWindows())
			outdir	= "C:\\QD\\server\\gm\\";
		else
			outdir	= "/srv/www/vhosts/tileserver.example/httpdocs/gm/";
		
		if(!OS.isWindows())
			lineSeparator = "\n";

		minx = -18;
		miny = 27;
		maxx = 40;
		maxy = 65;
		// These four assignments replace the four just above, so the default extent is 6,40 to
		// 12,50 unless -extent sets it.
		minx = 6;
		miny = 40;
		maxx = 12;
		maxy = 50;
	}
	/**
	 * Runs once per instance because of the flag. It loads user settings from dataroot, opens the
	 * file data source and loads all regions into the engine singleton, whose map and border lists
	 * printMap and findAffectedTiles read.
	 */
	public void initData()
	{
		if(bDataAlreadyInitialized)
			return;
		
		UserSettings.init(dataroot);
		AuditService.init();
		final FileDataSource datasource = new FileDataSource();
		datasource.open(true);
		
		TourenplanerEngine.getInstance().setDatasource(datasource);
		TourenplanerEngine.getInstance().loadAllRegions();
		
		bDataAlreadyInitialized = true;
	}
	/**
	 * Draws one tile onto g2, whose origin stands for world pixel (offsetx, offsety) at zoomlevel.
	 * It draws paths of every region whose extent meets the tile, then place landmarks, then
	 * border lines (sat mode only). It restores the caller's stroke and colour at the end. It
	 * returns true only if drawPath reported a drawn polyline; short paths that drawPath draws as
	 * one straight line do not change the result.
	 */
	public static boolean printMap(	Graphics2D g2, MercatorProjection projection, long offsetx,
									long offsety, int zoomlevel, final ZoomLevelStyle style, String mode)
	{
		boolean rc = false;

		final boolean bSat = "sat".equals(mode);
		boolean bDebugTileGen = false;
		boolean bOldSat = bSat;

		final Stroke oldstroke = g2.getStroke();
		final Color oldcolor = g2.getColor();

		/* Transparenz der Schraffur einstellen */
		int alpha = 255;
		// Path alpha rises with zoom: 64 up to zoom 8, 96 at 9, 128 at 10, 192 at 11 and fully
		// opaque from 12 on.
		if(zoomlevel <= 8)
			alpha = 64;
		else if(zoomlevel == 9)
			alpha = 96;
		else if(zoomlevel == 10)
			alpha = 128;
		else if(zoomlevel == 11)
			alpha = 192;

		/* Strecken-Pinsel setzen */
		
		if(bSat)
			g2.setColor(new Color(style.pathColorSat.getRed(), style.pathColorSat.getGreen(), style.pathColorSat.getBlue(), alpha));
		else
			g2.setColor(new Color(0, 0, 255, alpha));

		final List<RegionMap> maplist = TourenplanerEngine.getLoadedMaps().getList();
		final List<Border> borderlist = TourenplanerEngine.getInstance().getBorderlist();
		final List<Border> regionborderlist = TourenplanerEngine.getInstance().getRegionborderlist();

		final Extent tileExtent = new Extent();
		// Pixel corners (offsetx, offsety) and (+256, +256) are turned into the tile's lat/lng
		// box. Element 1 becomes X and element 0 becomes Y, matching the fromLatLngToPixel(Y, X)
		// calls elsewhere.
		double[] pos = projection.fromPixelToLatLng(offsetx, offsety, zoomlevel);
		tileExtent.include(new Position3D(pos[1], pos[0]));
		pos = projection.fromPixelToLatLng(offsetx + 256, offsety + 256, zoomlevel);
		tileExtent.include(new Position3D(pos[1], pos[0]));

		DrawSettings settings = new DrawSettings();
		// Pixels per degree of longitude across the tile. If the projection spreads 256·2^z pixels
		// over 360 degrees, zoom 9 gives about 364 and zoom 10 about 728, so the check against 600
		// below passes from zoom 10 on.
		settings.scale = 256 / (tileExtent.getUr().getX() - tileExtent.getLl().getX());
		settings.textLabels = new Area(new Rectangle());
		settings.textLabelCount = 0;
		settings.setConnectionStateMode(17);
		
		/* Strecken zeichnen */
		for(final RegionMap map : maplist)
		{
			final Extent regionextent = map.getRegion().getBoundary().getExtent();

			// Regions whose boundary box misses the tile are skipped in both passes, so no path or
			// landmark of them is looked at.
			if(tileExtent.isDisjunct(regionextent))
				continue;

			final List<Path> pathlist = map.getAllPaths();
			for(final Path path : pathlist)
			{
				rc |= drawPath(g2, path, tileExtent, zoomlevel, projection, offsetx, offsety,
								null);
			}
		}

		/* Landmarken zeichnen */
		for(final RegionMap map : maplist)
		{
			final Extent regionextent = map.getRegion().getBoundary().getExtent();
			if(tileExtent.isDisjunct(regionextent))
				continue;

			final List<Landmark> landmarks = map.getAllLandmarks();
			final Color oldcolor2 = g2.getColor();

			for(final Landmark mark : landmarks)	
			{
				// Type 1 landmarks are drawn in both modes, type 2 only in sat mode, and type 3
				// only once the scale reaches 600.
				if(mark.getType() == 1)//Ort
					mark.drawGM(g2,settings,projection,zoomlevel,Color.white,style.passColor,null,offsetx,offsety,bSat, null, null);
			}
			if(bSat)
			{
				for(final Landmark mark : landmarks)	
				{
					if(mark.getType() == 2)//Einsattlung
						mark.drawGM(g2,settings,projection,zoomlevel,Color.white,style.passColor,null,offsetx,offsety,bSat, null, null);
				}
			}
			if(settings.scale >= 600)
				for(final Landmark mark : landmarks)	
				{
					if(mark.getType() == 3)//Gipfelspitze
						mark.drawGM(g2,settings,projection,zoomlevel,Color.white,style.passColor,null,offsetx,offsety,bSat, null, null);
				}
			
			g2.setColor(oldcolor2);
		}

		/* Grenzen zeichnen */
		
		if(bSat)
		{
			// Borders are yellow and only drawn in sat mode. Region borders appear from zoom 8
			// with a 1-pixel stroke. The other borders appear from zoom 4, with 1 pixel below zoom
			// 8 and 2 pixels from zoom 8.
			g2.setColor(Color.yellow);

			if(zoomlevel >= 8)
				for(final Path path : regionborderlist)	
				{
					if((path.getExtent() != null) && path.getExtent().isValid())

						rc |= drawPath(g2, path, tileExtent, zoomlevel, projection, offsetx, offsety,
								solidStroke);
				}
			if(zoomlevel >= 4)
				for(final Border path : borderlist)	
				{
					if((path.getExtent() != null) && path.getExtent().isValid())
					{
						if(zoomlevel >= 8)
							rc |= drawPath(g2, path, tileExtent, zoomlevel, projection, offsetx,
									offsety, solidStroke2);
						else
							rc |= drawPath(g2, path, tileExtent, zoomlevel, projection, offsetx,
									offsety, solidStroke);
					}
				}
		}

		g2.setStroke(oldstroke);
		g2.setColor(oldcolor);

		return rc;
	}
	/**
	 * Zeichne einen Strang in die Karte
	 * 
	 * @param g2
	 * @param path
	 * @param tileExtent
	 */
	public static boolean drawPath( final Graphics2D g2,
							        final Path path,
							        final Extent tileExtent,
							        final int zoomlevel,
							        final MercatorProjection projection,
							        final long offsetx,
							        final long offsety,
							        Stroke forcestroke)
	{
		// Convenience overload that allocates fresh pixel buffers and lets the other overload
		// create its own Path2D.
		return drawPath( g2, path,tileExtent,zoomlevel,projection,offsetx,offsety,forcestroke,new long[2],new long[2],null);
	}
	/**
	 * Zeichne einen Strang in die Karte
	 * 
	 * @param g2
	 * @param path
	 * @param tileExtent
	 */
	public static boolean drawPath( final Graphics2D g2,
									final Path path,
									final Extent tileExtent,
									final int zoomlevel,
									final MercatorProjection projection,
									final long offsetx,
									final long offsety,
									Stroke forcestroke,
									final long[] tempPair1,
									final long[] tempPair2,
									final Path2D.Double gpTempOpt)
	{
		// Paths with an invalid extent, or one disjoint from a non-null tileExtent, are skipped
		// and false is returned. A null tileExtent disables the tile check.
		final Extent pathExtent = path.getExtent();
		if(!pathExtent.isValid())
			return false;

		if((tileExtent != null) && pathExtent.isDisjunct(tileExtent))
			return false;

		// debug:
		final boolean bDebug = false;

		boolean rc = false;
		if(forcestroke != null)
			g2.setStroke(forcestroke);
		else
		{
			if(path.getState() > 0 && path.getState() < 50) //geplanter Strang
				g2.setStroke(dashedStroke);
			else
				g2.setStroke(solidStroke);
		}
		// fromLatLngToPixel fills and returns the temp arrays, and the same arrays are reused for
		// the point pixels below. The extent spans x and y must therefore be taken before those
		// calls overwrite extP1 and extP2.
		final long[] extP1 = projection.fromLatLngToPixel(pathExtent.getLl().getY(), pathExtent
				.getLl().getX(), zoomlevel,tempPair1);
		final long[] extP2 = projection.fromLatLngToPixel(pathExtent.getUr().getY(), pathExtent
				.getUr().getX(), zoomlevel,tempPair2);
		final long x = Math.abs(extP2[0] - extP1[0]);
		final long y = Math.abs(extP2[1] - extP1[1]);

		boolean bStepAlreadyReset = false;
		// A path whose whole extent falls on one pixel at this zoom draws nothing.
		if((x != 0) || (y != 0))
		{
			// When the extent is at most 3 pixels each way, the path is drawn as one straight line
			// from its first to its last point.
			if((x <= 3) && (y <= 3))
			{
				final Position3D p1 = path.getPoints().get(0);
				final Position3D p2 = path.getPoints().get(
						path.getPoints().size() - 1);
				final long[] scrP1 = projection.fromLatLngToPixel(p1.getY(), p1.getX(), zoomlevel,tempPair1);
				final long[] scrP2 = projection.fromLatLngToPixel(p2.getY(), p2.getX(), zoomlevel,tempPair2);
				g2.draw(new Line2D.Double(scrP1[0] - offsetx, scrP1[1] - offsety, scrP2[0] - offsetx,
						scrP2[1] - offsety));
			}
			else if(path.getPoints().size() == 2)
			{
				// A two-point path is drawn as one segment. Like the short case above, this leaves
				// the result false.
				final Position3D p1 = path.getPoints().get(0);
				final Position3D p2 = path.getPoints().get(1);
				final long[] scrP1 = projection.fromLatLngToPixel(p1.getY(), p1.getX(), zoomlevel,tempPair1);
				final long[] scrP2 = projection.fromLatLngToPixel(p2.getY(), p2.getX(), zoomlevel,	tempPair2);
				g2.draw(new Line2D.Double(scrP1[0] - offsetx, scrP1[1] - offsety,scrP2[0] - offsetx, scrP2[1] - offsety));
			}
			else
			{
				Path2D.Double gp;
				// A caller-supplied Path2D is reset and reused rather than allocated anew for
				// every path.
				if(gpTempOpt== null)
					gp = new Path2D.Double();
				else
				{
					gp = gpTempOpt;
					gp.reset();
				}
				
				final List<Position3D> points = path.getPoints();
				// The step thins out the points to about one per pixel of the larger extent span.
				// For example, 1000 points over a 100-pixel span give step 10, and 50 points over
				// 200 pixels give 0, which becomes 1.
				int step = (int) ((double) points.size() / (double) Math.max(x,y));

				if(step == 0)
					step = 1;

				// Long.MIN_VALUE ensures the first computed pixel always differs, so the first
				// lineTo is never skipped.
				long lastx = Long.MIN_VALUE;
				long lasty = Long.MIN_VALUE;
				final int lastIdx = points.size() - 1;
				int iGPCount = 0;
				for(int k = 0; k < lastIdx; )
				{
					// The start point is moved to only once, on the first pass, before k first
					// advances.
					if(k == 0)
					{
						final Position3D p1 = points.get(0);
						final long[] scrP1 = projection.fromLatLngToPixel(p1.getY(),p1.getX(),zoomlevel,tempPair1);
						final long x1 = scrP1[0] - offsetx;
						final long y1 = scrP1[1] - offsety;
						gp.moveTo(x1, y1);
					}
					// The loop index advances by step, capped at the last index, before the point
					// at that index is read, so the final point is always reached.
					k = Math.min(lastIdx, k + step);
					final Position3D p2 = points.get(k);
					final long[] scrP2 = projection.fromLatLngToPixel(p2.getY(), p2.getX(), zoomlevel,tempPair2);
					final long x2 = scrP2[0] - offsetx;
					final long y2 = scrP2[1] - offsety;

					// Consecutive points that land on the same pixel add no segment and do not run
					// the end-of-path step change below.
					if((lastx != x2) || (lasty != y2))
					{
						lastx = x2;
						lasty = y2;
						gp.lineTo(x2, y2);
						iGPCount++;
						rc = true;

						// wenn wir das Ende fast erreicht haben,
						// wollen wir in minimalen Schritten verfahren,
						// um die Referenzpunkte möglichst gut zu treffen.
						// Nur ein Scan pro Strang.
						if(step > 2 && (k > points.size() - 2 - step) && (k < points.size() - 1))
						{
							// For 1000 points with step 10, k = 990 passes the test (990 > 988),
							// and step becomes 9 so the next jump lands exactly on index 999. If
							// the test passes again, step becomes the point count, and the min()
							// above caps the jump at the last index.
							step = points.size() - 1 - k;
							if(bStepAlreadyReset)
								step = points.size();
							bStepAlreadyReset = true;
						}
					}
				}
				// Nothing is drawn if every sampled point shared one pixel.
				if(iGPCount > 0)
					g2.draw(gp);
			}
		}
		return rc;
	}
	
	/**
	 * Options are matched case-insensitively by prefix, but their values keep their original case.
	 * Bad numbers or missing fields in -extent, -part or -zoom throw out of this method. Errors
	 * while reading the style or ROI file are only printed, and any lines read before the error
	 * stay in effect.
	 */
	protected void evaluateArgs(String[] args)
	{
		for(final String arg : args)
			{
				// "-part:" and "-partfile:" differ at the sixth character and "-partfile:" and
				// "-partfile2:" at the tenth, so these prefix tests never catch each other's
				// options. Any argument beginning with "-lastonly" sets that flag.
				if(arg.toLowerCase().startsWith("-data:"))
					dataroot = arg.substring("-data:".length());
				else if(arg.toLowerCase().startsWith("-extent:"))
				{
					// The extent is given as four colon-separated integers in the order
					// minx:miny:maxx:maxy.
					final String extent = arg.substring("-extent:".length());
					final StringTokenizer tok = new StringTokenizer(extent, ":");
					minx = Integer.parseInt(tok.nextToken());
					miny = Integer.parseInt(tok.nextToken());
					maxx = Integer.parseInt(tok.nextToken());
					maxy = Integer.parseInt(tok.nextToken());
					
				}
				else if(arg.toLowerCase().startsWith("-part:"))
				{
					final String part = arg.substring("-part:".length());
					final StringTokenizer tok = new StringTokenizer(part, ":");
					startzoom	= Integer.parseInt(tok.nextToken());
					startx   	= Long.parseLong(tok.nextToken());
					starty   	= Long.parseLong(tok.nextToken());
				}
				else if(arg.toLowerCase().startsWith("-zoom:"))
				{
					final String zoom = arg.substring("-zoom:".length());
					endZoom = Integer.parseInt(zoom);
				}
				else if(arg.toLowerCase().startsWith("-partfile:"))
					partfile	= arg.substring("-partfile:".length());
				else if(arg.toLowerCase().startsWith("-partfile2:"))
					partfile2   = arg.substring("-partfile2:".length());
				else if(arg.toLowerCase().startsWith("-partprefix:"))
					partprefix = arg.substring("-partprefix:".length());
				else if(arg.toLowerCase().startsWith("-out:"))
					outdir = arg.substring("-out:".length());
				else if(arg.toLowerCase().startsWith("-lastonly"))
					onlyLastZoomLevel = true;
				else if(arg.toLowerCase().startsWith("-style:"))
				{
					//Style-Datei einlesen
					stylefile = arg.substring("-style:".length());
					// Each style line that is not blank and does not start with '#' needs ten
					// semicolon-separated integers: zoom level, then three RGB triples for the sat
					// path colour, pass colour and map path colour. Each value is divided by 255,
					// so a value outside 0–255 makes Color throw and ends the reading.
					try
					{
						final LineNumberReader filein = new LineNumberReader(new FileReader(stylefile));
						String sZeile;
						while ((sZeile = filein.readLine()) != null) 
						{
							sZeile = sZeile.trim();
							if(sZeile.startsWith("#") || (sZeile.length() == 0))
								continue;
							final StringTokenizer tok = new StringTokenizer(sZeile, ";");
							final ZoomLevelStyle style = new ZoomLevelStyle();

							style.zoomLevel = Integer.parseInt(tok.nextToken().trim());
							float red = Integer.parseInt(tok.nextToken().trim()) / 255f;
							float green = Integer.parseInt(tok.nextToken().trim()) / 255f;
							float blue = Integer.parseInt(tok.nextToken().trim()) / 255f;
							style.pathColorSat = new Color(red,green,blue,1.0f);
							red = Integer.parseInt(tok.nextToken().trim()) / 255f;
							green = Integer.parseInt(tok.nextToken().trim()) / 255f;
							blue = Integer.parseInt(tok.nextToken().trim()) / 255f;
							style.passColor = new Color(red,green,blue,1.0f);
							red = Integer.parseInt(tok.nextToken().trim()) / 255f;
							green = Integer.parseInt(tok.nextToken().trim()) / 255f;
							blue = Integer.parseInt(tok.nextToken().trim()) / 255f;
							style.pathColorMap = new Color(red,green,blue,1.0f);
							
							zoomLevelStyles.add(style);
						}				
						filein.close();
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				else if(arg.toLowerCase().startsWith("-roi:"))
				{
					//Roi-Datei einlesen
					final String roifile = arg.substring("-roi:".length());
					try
					{
						final LineNumberReader filein = new LineNumberReader(new FileReader(roifile));
						String sZeile;
						while ((sZeile = filein.readLine()) != null) 
						{
							sZeile = sZeile.trim();
							if(sZeile.startsWith("#") || (sZeile.length() == 0))
								continue;
							
							// Each line that is not blank and does not start with '#' is parsed
							// with Extent.parse and added to regionsOfInterest.
							regionsOfInterest.add(Extent.parse(sZeile));
						}				
						filein.close();
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		
		// A default style is always appended after the parsed ones, so getStyle can fall back to
		// it. Parsed styles win a tie on zoom level because they come first.
		zoomLevelStyles.add(new ZoomLevelStyle());
		
		/* Ziel-Verzeichnis sicherstellen */

		zoomDirSat = new String[19];//bei 19  Schluss
		zoomDirMap = new String[19];
		styles = new ZoomLevelStyle[19];
		
		for(int i = 0; i < 19; i++)
		{
			zoomDirMap[i] = outdir + "map" + File.separatorChar + "zoom" + i + File.separatorChar;
			zoomDirSat[i] = outdir + "sat" + File.separatorChar + "zoom" + i + File.separatorChar;
			File dir = new File(zoomDirMap[i]);
			// mkdir creates only the last folder, so outdir and its map and sat subfolders must
			// already exist for the zoom folders to be created.
			if(!dir.exists())
				dir.mkdir();
			dir = new File(zoomDirSat[i]);
			if(!dir.exists())
				dir.mkdir();
			
			styles[i] = getStyle(i);
		}
	}
	/**
	 * Picks the style with the smallest zoomLevel that is at least level, keeping the first one
	 * found when several tie. With styles for 8 and 12, level 10 gets 12 and level 5 gets 8. A
	 * level above every style's zoomLevel, or styles at 999 or more, yield null.
	 */
	private ZoomLevelStyle getStyle(int level)
	{
		int currentSelected = 999;
		ZoomLevelStyle selected = null;
		
		for(int i=0;i<zoomLevelStyles.size();i++)
		{
			final ZoomLevelStyle style = zoomLevelStyles.get(i);
			if(style.zoomLevel >= level && style.zoomLevel < currentSelected)
			{
				selected = style;
				currentSelected = style.zoomLevel; 
			}
		}
		
		return selected;
	}

	/**
	 * Quadtree node for one tile, with its tile index, zoom level and lat/lng extent. Children are
	 * created lazily, and only where a feature falls inside them.
	 */
	private class Tile
	{
		final long			idxX;
		final long			idxY;
		final int zoomlevel;
		final Extent extent;
		boolean generated = false;
		boolean registered = false;
		/**
		 * Child order is 0 top-left, 1 top-right, 2 bottom-left and 3 bottom-right, as the index
		 * methods below map them.
		 */
		final Tile[] children = new Tile[4];
		
		public Tile(Tile parent, long idxX, long idxY, int zoomlevel, Extent extent)
		{
			this.idxX = idxX;
			this.idxY = idxY;
			
			for(int i=0;i <4;i++)
				this.children[i] = null;

			this.zoomlevel = zoomlevel;
			
			this.extent = extent;
		}
		/**
		 * Berechne die geographische Ausdehnung der Kind-Kachel im nächsten Zoomlevel
		 * @param which Nummer der Kind-Kachel (0..3)
		 * @param projection
		 * @return
		 */
		public Extent getChildExtent(int which, final MercatorProjection projection)
		{
			// Child tile indexes times 256 give its pixel corner at zoomlevel + 1, which is turned
			// into a lat/lng box the same way printMap does it.
			final long x1 = getIdxXFromParent(which) * 256;
			final long y1 = getIdxYFromParent(which) * 256;
			
			Extent rc = new Extent();
			double[] pos = projection.fromPixelToLatLng(x1,y1,zoomlevel+1);
			rc.include(new Position3D(pos[1], pos[0]));
			pos = projection.fromPixelToLatLng(x1 + 256, y1 + 256, zoomlevel + 1);
			rc.include(new Position3D(pos[1], pos[0]));
			
			return rc;
		}		
		/**
		 * Berechne den X-Index der Kind-Kachel im nächsten Zoomlevel
		 * @param which Nummer der Kind-Kachel (0..3)
		 * @return
		 */
		public long getIdxXFromParent(int which)
		{
			// Doubles the index and adds 1 for the right-hand children, so child 3 of tile (3,5)
			// has x 7 and, from the next method, y 11.
			long x1 = 0;
			switch(which)
			{
			case 0:
				x1 = idxX*2;
				break;
			case 1:
				x1 = idxX*2 + 1;
				break;
			case 2:
				x1 = idxX*2;
				break;
			case 3:
				x1 = idxX*2 + 1;
				break;				
			}
			return x1;
		}
		public long getIdxYFromParent(int which)
		{
			long y1 = 0;
			switch(which)
			{
			case 0:
				y1 = idxY*2;
				break;
			case 1:
				y1 = idxY*2;
				break;
			case 2:
				y1 = idxY*2 + 1;
				break;
			case 3:
				y1 = idxY*2 + 1;
				break;				
			}			
			return y1;
		}
		/**
		 * Routes one landmark down the tree to the single-tile path its position lies in. It
		 * returns true when a tile below or at this one was rendered during this call. Tiles
		 * already rendered are never entered again.
		 */
		public boolean findAffectedChildren(final Landmark mark, final MercatorProjection projection,final int maxZoomLevel,final List<ZoomLevel> zoomlevels)
		{
			if(generated)
				return false;
			
			// At the deepest level the tile is rendered right away, and its index is logged to the
			// open part files.
			if(zoomlevel == maxZoomLevel)
			{//Level erreicht, wir können rendern
				generateTile(projection);
				if(partfileOut != null)
					try
					{
						// The line repeats the -style and -part options in the form evaluateArgs
						// parses, with this tile as the start tile.
						partfileOut.write(partprefix + " -style:" + stylefile + " -part:"+maxZoomLevel + ":" + idxX + ":" + idxY + "  " + lineSeparator);
					} catch(final Exception e)
					{
						e.printStackTrace();
					}
				if(partfileOut2 != null)
					try
					{
						// The leading unary plus leaves the int unchanged. The line is just
						// zoom:x:y.
						partfileOut2.write( +maxZoomLevel + ":" + idxX + ":" + idxY + "  " + lineSeparator);
					} catch(final Exception e)
					{
						e.printStackTrace();
					}
				return true;
			}

			boolean childrenchanged = false;
			for(int i=0;i < 4;i++)
			{
				Tile testTile = null;
				//Untergeordnete Kachel existiert noch nicht
				if(children[i] == null)
				{
					final Extent ext = getChildExtent(i,projection);
					// A missing child is only created when the landmark position lies inside its
					// extent; untouched quadrants stay null.
					if(ext.contains(mark.getPosition()))
					{
						children[i] = new Tile(this,this.getIdxXFromParent(i),this.getIdxYFromParent(i),zoomlevel + 1,ext);
						// Registered tiles are rendered later by their ZoomLevel unless a merge
						// renders them first; registerTile ignores repeats.
						if(!onlyLastZoomLevel)
							zoomlevels.get(zoomlevel + 1).registerTile(children[i]);
						testTile = children[i];
					}
				}
				else //Untergeordnete Kachel existiert bereits
				{
					// Children already rendered are skipped, so a feature can never cause a tile
					// to be rendered twice.
					if(children[i].generated)
						continue;
					if(children[i].extent.contains(mark.getPosition()))
						testTile = children[i];
				}
				
				if(testTile != null)
				{
					childrenchanged |= testTile.findAffectedChildren(mark,projection,maxZoomLevel,zoomlevels);
				}
			}
			
			//Wenn die unteren Tiles geändert wurden, dann kann ich eventuell meine untergeordneten Tiles komprimieren
			if(childrenchanged)
			{
				if(!onlyLastZoomLevel)
				{
					// When all four children exist and have been rendered, this tile is rendered
					// now too. Its child slots are cleared and true is passed up, so the parent
					// can make the same check.
					boolean complete = true;
					for(int i=0;i < 4;i++)
					{
						if(children[i] == null)
							complete = false;
						else
							complete &= children[i].generated;				
					}
					if(complete)
					{
						generateTile(projection);
						for(int i=0;i < 4;i++)
							children[i] = null;
						return true;
					}
				}
			}
			return false;
		}
		/**
		 * Same traversal as the landmark version, but a child is entered when its extent overlaps
		 * the path's extent rather than containing one point. Paths or children with invalid
		 * extents are skipped.
		 */
		public boolean findAffectedChildren(final Path path, final MercatorProjection projection,final int maxZoomLevel,final List<ZoomLevel> zoomlevels)
		{
			if(generated)
				return false;
				
			if(zoomlevel == maxZoomLevel)
			{//Level erreicht, wir können rendern
				generateTile(projection);
				if(partfileOut != null)
					try
					{
						partfileOut.write(partprefix + " -style:" + stylefile + " -part:"+maxZoomLevel + ":" + idxX + ":" + idxY + "  " + lineSeparator);
					} catch(final Exception e)
					{
						e.printStackTrace();
					}
				if(partfileOut2 != null)
					try
					{
						partfileOut2.write( +maxZoomLevel + ":" + idxX + ":" + idxY + "  " + lineSeparator);
					} catch(final Exception e)
					{
						e.printStackTrace();
					}
				return true;
			}
			
			boolean childrenchanged = false;
			for(int i=0;i < 4;i++)
			{
				Tile testTile = null;
				//Untergeordnete Kachel existiert noch nicht
				if(children[i] == null)
				{
					final Extent ext = getChildExtent(i,projection);
					if(path.getExtent().isValid() && !ext.isDisjunct(path.getExtent()))
					{
						children[i] = new Tile(this,this.getIdxXFromParent(i),this.getIdxYFromParent(i),zoomlevel + 1,ext);
						if(!onlyLastZoomLevel)
							zoomlevels.get(zoomlevel + 1).registerTile(children[i]);
						testTile = children[i];
					}
				}
				else //Untergeordnete Kachel existiert bereits
				{
					// Unlike the landmark version, an existing child with an invalid extent is
					// also passed over here.
					if(children[i].generated || !children[i].extent.isValid() || !path.getExtent().isValid())
						continue;
					if(!children[i].extent.isDisjunct(path.getExtent()))
						testTile = children[i];
				}
				
				if(testTile != null)
				{
					childrenchanged |= testTile.findAffectedChildren(path,projection,maxZoomLevel,zoomlevels);
				}
			}
			
			//Wenn die unteren Tiles geändert wurden, dann kann ich eventuell meine untergeordneten Tiles komprimieren
			if(childrenchanged)
			{
				if(!onlyLastZoomLevel)
				{
					boolean complete = true;
					for(int i=0;i < 4;i++)
					{
						if(children[i] == null)
							complete = false;
						else
							complete &= children[i].generated;				
					}
					if(complete)
					{
						generateTile(projection);
							for(int i=0;i < 4;i++)
								children[i] = null;
						return true;
					}
				}
			}
			return false;
		}
		/**
		 * Renders this tile once. The sat and map images are drawn in two threads that run at the
		 * same time, and both are joined before the count goes up.
		 */
		private void generateTile(MercatorProjection projection)
		{
			if(generated)
				return;
			
			final String filename = "x" + idxX + "y"	+ idxY;
			// Tile index times 256 gives the world-pixel origin that printMap and the file name
			// both use, for example tile (7,11) becomes offset (1792, 2816) and file x7y11.png.
			final long offsetx = idxX*256;
			final long offsety = idxY*256;

			try
			{
				// An InterruptedException while joining is swallowed, and the tile is still marked
				// generated below.
				final Thread satThread = new Thread(new MapGenerationThread(projection,offsetx,offsety,zoomlevel,filename,"sat"));
				final Thread mapThread = new Thread(new MapGenerationThread(projection,offsetx,offsety,zoomlevel,filename,"map"));
				satThread.start();
				mapThread.start();
				satThread.join();
				mapThread.join();
			}catch(final InterruptedException e)
			{
			}
			generatedCount++;

			// Every 100th render prints a timestamp, the running count, the zoom level and heap
			// totals.
			if((generatedCount % 100) == 0)
			{
				final GregorianCalendar today = (GregorianCalendar) GregorianCalendar.getInstance();
				final SimpleDateFormat dateformat = new SimpleDateFormat(
																"yyyy-MM-dd HH:mm:ss");
				final String sDate = dateformat.format(today.getTime());

				final long lTotalMem = Runtime.getRuntime().totalMemory();
				final long lFreeMem = Runtime.getRuntime().freeMemory();
				final long lUsedMem = lTotalMem - lFreeMem;
				final StringBuilder sbMessage = new StringBuilder(35);
				sbMessage.append(";Total: ");
				sbMessage.append(lTotalMem);
				sbMessage.append(";Free: ");
				sbMessage.append(lFreeMem);
				sbMessage.append(";Used: ");
				sbMessage.append(lUsedMem);
				System.out.println(sDate + " - " + generatedCount + " -  zoomlevel: " + zoomlevel + " - " + sbMessage.toString());
			}
			// Set last, so a repeated call is a no-op and the traversal treats this tile as done.
			generated = true;
		}
	}
	/**
	 * Renders and saves one image of a tile in the given mode ("sat" or "map"), using the style
	 * picked for its zoom level, and prints the drawing and saving times.
	 */
	private class MapGenerationThread implements Runnable
	{
		private final MercatorProjection projection;
		final long offsetx;
		final long offsety;
		final int zoomlevel;
		final String filename;
		final String mapmode;
		long startTime = 0;
		long printingTime = 0;
		long savingTime = 0;
		public MapGenerationThread(MercatorProjection projection,long offsetx,long offsety,int zoomlevel,String filename,String mapmode)
		{
			this.projection = projection;
			this.offsetx = offsetx;
			this.offsety = offsety;
			this.zoomlevel = zoomlevel;
			this.filename = filename;
			this.mapmode = mapmode;
		}
		@Override
		public void run()
		{
			startTime = System.currentTimeMillis();
			final BufferedImage imgMap = new BufferedImage(256, 256,	BufferedImage.TYPE_INT_ARGB);
			final Graphics2D g2Map = imgMap.createGraphics();
			// Clearing with CLEAR makes every pixel transparent; SRC_OVER is then restored so
			// later drawing blends normally.
			g2Map.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR,0.0f));
			final Rectangle2D r2d = new Rectangle2D.Double(0.0,0.0,256.0,256.0);
			g2Map.fill(r2d);
			g2Map.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1.0f));
			g2Map.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			
			// Both threads of a tile call this at the same time and read the same engine lists and
			// static strokes.
			printMap(g2Map, projection, offsetx, offsety, zoomlevel,styles[zoomlevel],mapmode);
			g2Map.dispose();
			printingTime = System.currentTimeMillis() - startTime;
			
			try
			{
				final StringBuilder sbOutputfile = new StringBuilder();

				// Any mode other than "sat" is written under the map folder.
				if("sat".equals(mapmode))
					sbOutputfile.append(zoomDirSat[zoomlevel]);
				else//map oder konturlinien
					sbOutputfile.append(zoomDirMap[zoomlevel]);
				sbOutputfile.append(filename);
				sbOutputfile.append(".png");
				final String path = sbOutputfile.toString();
				final FileOutputStream out = new FileOutputStream(path);

				final PngEncoder encoder = new PngEncoder(imgMap,true, null, 3);

				encoder.encode(out);
				out.close();
				savingTime = System.currentTimeMillis() - startTime - printingTime;
				final File testfile = new File(path);
				// Only the file length is compared, so a tile whose PNG has exactly the blank-tile
				// length is deleted as empty. A failed delete is ignored.
				if(testfile.length() == EMPTY_TILE_LENGTH)//Leeres 256x256 Tile
				{
					final boolean ok = testfile.delete();
					if(!ok)
					{
					}
				}
				System.out.println("     Processed 9 '" + path + "' : p " + printingTime + " : s " + savingTime);
			}catch(final Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Holds the tiles registered for one zoom level, in registration order, until generateTiles
	 * renders those not yet done.
	 */
	private class ZoomLevel
	{
		public final List<Tile> tiles = new ArrayList<Tile>();
		public final int zoomlevel;
		
		public ZoomLevel(int zoomlevel)
		{
			this.zoomlevel = zoomlevel;
		}
		public void registerTile(Tile tile)
		{
			// The tile's own flag stops it from being listed twice.
			if(tile.registered)
				return;
			tiles.add(tile);
			tile.registered = true;
		}
		public void generateTiles(MercatorProjection projection)
		{
			// Tiles rendered earlier, either at endZoom during traversal or by a merge, are
			// skipped here.
			for(int i=0;i<tiles.size();i++)
			{
				final Tile tile = tiles.get(i);
				if(!tile.generated)
					tile.generateTile(projection);
			}
		}
	}
	/**
	 * Drives a whole run. It opens the part files, loads data, builds the root tile and sends
	 * every path and landmark of reflist, plus both border lists when bPrintBorder is set, down
	 * the tree. Registered tiles are then rendered level by level and the part files closed. A
	 * part file that cannot be opened is reported, and the run goes on without it.
	 */
	public void findAffectedTiles(final List<RegionMap> reflist,boolean bPrintBorder)
	{
		final long slTimeStart = System.currentTimeMillis();

		if(partfile != null)
		{
			try
			{
				partfileOut = new OutputStreamWriter(new FileOutputStream(partfile));
			} catch(final FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		if(partfile2 != null)
		{
			try
			{
				partfileOut2 = new OutputStreamWriter(new FileOutputStream(partfile2));
			} catch(final FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		
		// Data must be loaded before traversal because the border lists and printMap read the
		// engine. One ZoomLevel is added for each level 0..endZoom, so startzoom must not exceed
		// endZoom.
		this.initData();
		
		//foreach ZoomLevel initialisieren
		for(int i=0;i <= endZoom;i++)
			zoomlevels.add(new ZoomLevel(i));
		
		final MercatorProjection projection = MercatorProjection.getInstance();

		// The root extent spans from pixel (startx, starty) at startzoom to pixel (256, 256) at
		// zoom 0. With the defaults 0,0,0 this is the whole zoom-0 tile.
		final Extent rc = new Extent();
		double[] pos = projection.fromPixelToLatLng(startx, starty, startzoom);
		
		rc.include(new Position3D(pos[1], pos[0]));
		pos = projection.fromPixelToLatLng(256, 256, 0);

		rc.include(new Position3D(pos[1], pos[0]));
		
		final Tile firsttile = new Tile(null,startx,starty,startzoom,rc);
		// The root is registered at startzoom, but the loop below starts at startzoom + 1, so the
		// root is rendered only when a merge reaches it.
		if(!onlyLastZoomLevel)
			zoomlevels.get(startzoom).registerTile(firsttile);
		// Paths go through the tree before landmarks for each region, so tiles that paths already
		// rendered are skipped when landmarks reach them.
		for(final RegionMap o : reflist)
		{
			final RegionMap map = o;

			final List<Path> pathlist = map.getAllPaths();
			for(final Path path : pathlist)
			{
				firsttile.findAffectedChildren(path,projection,endZoom,zoomlevels);
			}
			
			final List<Landmark> landmarks = map.getAllLandmarks();
			for(final Landmark mark : landmarks )
			{
				firsttile.findAffectedChildren(mark,projection,endZoom,zoomlevels);
			}
		}
		if(bPrintBorder)
		{
			final List<Border> borderlist = TourenplanerEngine.getInstance().getBorderlist();
			final List<Border> regionborderlist = TourenplanerEngine.getInstance().getRegionborderlist();
			for(final Border path : regionborderlist)
				firsttile.findAffectedChildren(path,projection,endZoom,zoomlevels);
			for(final Border path : borderlist)
				firsttile.findAffectedChildren(path,projection,endZoom,zoomlevels);
		}
		// Levels are rendered from shallow to deep. With onlyLastZoomLevel set, no tile was
		// registered, so this loop renders nothing.
		final long slTimebeforeCalculation = System.currentTimeMillis();

		//Jetzt noch die letzten Levels rendern
		for(int i=startzoom+1;i<=endZoom;i++)
		{
			final long slTimeStartZoom = System.currentTimeMillis();
			zoomlevels.get(i).generateTiles(projection);
			final long slTimeEndZoom = System.currentTimeMillis();
		}
		// Closing flushes the buffered part-file lines; a failure is only printed.
		if(partfileOut != null)
			try
			{
				partfileOut.close();
			} catch(final IOException e)
			{
				e.printStackTrace();
			}
		
		if(partfileOut2 != null)
			try
			{
				partfileOut2.close();
			} catch(final IOException e)
			{
				e.printStackTrace();
			}
	}
	/**
	 * Number of Tile renders so far in this instance, each covering one sat and one map image.
	 */
	public int getGeneratedCount()
	{
		return generatedCount;
	}
}
