package de.elbelio.tourenplaner.common.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes an image as PNG (through ImageIO).
 */
public class PngEncoder {

	private final BufferedImage image;
	private final boolean encodeAlpha;

	/**
	 * @param image the image
	 * @param encodeAlpha keep the alpha channel
	 * @param filter PNG filter (ImageIO chooses its own; may be null)
	 * @param compressionLevel 0..9 (ImageIO chooses its own)
	 */
	public PngEncoder(BufferedImage image, boolean encodeAlpha, Integer filter, int compressionLevel) {
		this.image = image;
		this.encodeAlpha = encodeAlpha;
	}

	public void encode(OutputStream out) throws IOException {
		BufferedImage img = image;
		if (!encodeAlpha && image.getColorModel().hasAlpha()) {
			img = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			img.getGraphics().drawImage(image, 0, 0, null);
		}
		ImageIO.write(img, "png", out);
	}
}
