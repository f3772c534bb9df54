/*
 * Static helpers for images: loading a picture from the client's image folder on the classpath,
 * converting any Image with a colour conversion, and putting an image on the system clipboard.
 */
package de.elbelio.tourenplaner.common.util;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Loading, converting and copying images.
 */
public class ImageUtils {

	/**
	 * The leading slash makes the path absolute from the classpath root rather than relative to
	 * this class's package.
	 */
	private static final String IMAGE_FOLDER = "/de/elbelio/tourenplaner/client/images/";

	/**
	 * Loads an image of the client's image folder on the classpath.
	 *
	 * @return the image, null when it is missing or unreadable
	 */
	public static BufferedImage loadGIFAsBufferedImage(String name) {
		try (InputStream in = ImageUtils.class.getResourceAsStream(IMAGE_FOLDER + name)) {
			// A missing resource gives a null stream, which is returned as null just like a read
			// failure.
			if (in == null)
				return null;
			return ImageIO.read(in);
		} catch (IOException e) {
			return null;
		}
	}

	public static Image greyScale(Image image, ColorConvertOp op) {
		BufferedImage src;
		if (image instanceof BufferedImage) {
			src = (BufferedImage) image;
		} else {
			// Images that are not BufferedImages are first drawn onto an ARGB copy, because
			// ColorConvertOp filters only BufferedImages.
			src = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			src.getGraphics().drawImage(image, 0, 0, null);
		}
		return op.filter(src, null);
	}

	public static void setClipboard(final BufferedImage image) {
		Transferable transferable = new Transferable() {
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.imageFlavor };
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.imageFlavor.equals(flavor);
			}

			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(flavor))
					throw new UnsupportedFlavorException(flavor);
				return image;
			}
		};
		// A null owner means nothing is notified when another program replaces the clipboard
		// contents.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
	}
}
