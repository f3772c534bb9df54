/*
 * Command-line entry that renders per-hotel outputs from map data that a caller must first place
 * in the static maplist. main reads -outdir: and -type: and then takes one of two routes. It
 * either hands the neighbour HTML to Generation with only the hotel-neighbour output root set, or
 * it calls writeHotelMaps with a half-height of 0.4 or 0.04 degrees. writeHotelMaps frames each
 * hotel in a fixed 400x300 image and projects paths and landmarks into it through px and py.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Facility;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.util.CommonUtils;
import de.elbelio.tourenplaner.tools.generation.Generation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * Erzeugt die Hotel-Schnipsel fuer das Portal aus den geladenen Karten (statisch in maplist):
 * <ul>
 * <li>-type:hotelneighbour: HTML-Liste der naechsten Paesse je Hotel (Nachbarn_&lt;id&gt;.html)</li>
 * <li>-type:hotellocationmap: Lagekarte (ca. 60 km) je Hotel, &lt;id&gt;.png</li>
 * <li>-type:hoteldetailmap: Detailkarte (ca. 6 km) je Hotel, &lt;id&gt;.png</li>
 * </ul>
 * Ausgabe nach -outdir:&lt;dir&gt;.
 */
public class ElbelioTool {
	public static MapList maplist = null;

	private static final int IMAGE_WIDTH = 400;
	private static final int IMAGE_HEIGHT = 300;

	public static void main(String[] args) {
		String outdir = null;
		String type = null;
		for (String arg : args) {
			// Option prefixes match case-insensitively. The outdir value keeps its case, while the
			// type value is lowercased, so -type:HotelDetailMap also works.
			if (arg.toLowerCase().startsWith("-outdir:")) {
				outdir = arg.substring("-outdir:".length());
			} else if (arg.toLowerCase().startsWith("-type:")) {
				type = arg.substring("-type:".length()).toLowerCase();
			}
		}
		// maplist is never loaded here, so a caller that did not assign it gets only the usage
		// line.
		if (outdir == null || type == null || maplist == null) {
			System.out.println("Aufruf: -outdir:<dir> -type:hotelneighbour|hotellocationmap|hoteldetailmap (maplist muss gesetzt sein)");
			return;
		}
		// The trailing separator is ensured here because image file names are built by plain
		// concatenation of outdir and the hotel id.
		outdir = CommonUtils.makeSureDirEndsWithSepchar(outdir);
		CommonUtils.makeSureDirExists(outdir);
		try {
			if ("hotelneighbour".equals(type)) {
				Properties props = new Properties();
				props.setProperty("hotelneighbours.outputroot", outdir);
				// Only hotelneighbours.outputroot is set, so runGenerators adds just the
				// hotel-neighbour generator, with time limit 0 and update fraction 1.0 from its
				// defaults.
				new Generation(props).runGenerators(maplist);
			} else if ("hotellocationmap".equals(type)) {
				writeHotelMaps(outdir, 0.4);
			} else if ("hoteldetailmap".equals(type)) {
				writeHotelMaps(outdir, 0.04);
			} else {
				System.out.println("Unbekannter Typ: " + type);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Zeichnet fuer jedes Hotel die Wege und Landmarks in einem Ausschnitt von +/- halfHeight Grad
	 * Breite um das Hotel; das Hotel ist rot markiert.
	 */
	static void writeHotelMaps(String outdir, double halfHeight) throws Exception {
		// Widens the frame to the 4:3 image so both axes share one scale. For example, halfHeight
		// 0.4 gives halfWidth 0.4*400/300 = 0.533.
		double halfWidth = halfHeight * IMAGE_WIDTH / IMAGE_HEIGHT;
		for (Facility hotel : maplist.listAllHotels(null)) {
			Position3D center = hotel.getPosition();
			Extent extent = new Extent(new Position3D(center.x - halfWidth, center.y - halfHeight),
					new Position3D(center.x + halfWidth, center.y + halfHeight));
			BufferedImage img = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = img.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(Color.WHITE);
			g2.fillRect(0, 0, IMAGE_WIDTH, IMAGE_HEIGHT);

			List<Path> paths = new ArrayList<>();
			maplist.findPathsInExtent(extent, paths);
			g2.setColor(Color.BLUE);
			g2.setStroke(new BasicStroke(2f));
			for (Path path : paths) {
				List<Position3D> points = path.getPoints();
				// Segments join consecutive points, so a path with fewer than two points draws
				// nothing.
				for (int i = 1; i < points.size(); i++) {
					g2.drawLine(px(points.get(i - 1), extent), py(points.get(i - 1), extent), px(points.get(i), extent), py(points.get(i), extent));
				}
			}
			List<Landmark> marks = new ArrayList<>();
			maplist.findLandmarksInExtent(extent, marks, -1);
			g2.setColor(Color.DARK_GRAY);
			for (Landmark mark : marks) {
				g2.fillOval(px(mark.getPosition(), extent) - 3, py(mark.getPosition(), extent) - 3, 6, 6);
			}
			g2.setColor(Color.RED);
			// The hotel is the centre of the extent, so its marker always sits at pixel (200,
			// 150).
			g2.fillOval(IMAGE_WIDTH / 2 - 6, IMAGE_HEIGHT / 2 - 6, 12, 12);
			g2.dispose();
			ImageIO.write(img, "png", new File(outdir + hotel.getId() + ".png"));
		}
	}

	private static int px(Position3D pos, Extent extent) {
		// Linear map from the extent to pixel columns: a point at center.x gives halfWidth /
		// (2*halfWidth) * 400 = 200.
		return (int) Math.round((pos.x - extent.getLl().x) / (extent.getUr().x - extent.getLl().x) * IMAGE_WIDTH);
	}

	private static int py(Position3D pos, Extent extent) {
		// Measured down from the upper edge because pixel rows grow southward. A point at ur.y
		// maps to row 0 and one at ll.y maps to row 300.
		return (int) Math.round((extent.getUr().y - pos.y) / (extent.getUr().y - extent.getLl().y) * IMAGE_HEIGHT);
	}
}
