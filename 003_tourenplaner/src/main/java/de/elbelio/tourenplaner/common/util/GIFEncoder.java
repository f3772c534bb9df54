package de.elbelio.tourenplaner.common.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes an image as GIF (through ImageIO, which builds the palette).
 */
public class GIFEncoder {

	private final BufferedImage image;

	public GIFEncoder(BufferedImage image) {
		this.image = image;
	}

	public void Write(OutputStream out) throws IOException {
		ImageIO.write(image, "gif", out);
	}
}
