package de.elbelio.tourenplaner.common.map;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * One relief image of a step-width level. The file name holds the lower left corner in map
 * coordinates, {@code <x>_<y>.jpg|gif}; the image covers a square of the step width.
 */
public class ReliefPart {

	private final String path;
	private final Extent extent;

	public ReliefPart(String absPath, String fileName, int stepwidth) {
		this.path = absPath;
		String base = fileName.substring(0, fileName.lastIndexOf('.'));
		int sep = base.indexOf('_', 1);
		double x = Double.parseDouble(base.substring(0, sep));
		double y = Double.parseDouble(base.substring(sep + 1));
		this.extent = new Extent(new Position3D(x, y), new Position3D(x + stepwidth, y + stepwidth));
	}

	public Extent getExtent() {
		return extent;
	}

	public String getPath() {
		return path;
	}

	public BufferedImage getBufferedImage() {
		try {
			return ImageIO.read(new File(path));
		} catch (IOException e) {
			e.printStackTrace();
			return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		}
	}

	public Image getImage() {
		return Toolkit.getDefaultToolkit().getImage(path);
	}
}
