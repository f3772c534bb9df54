/*
 * Loads images by name once and caches them in a static map for later calls. A failed load is
 * replaced by a 1x1 transparent ARGB image, which is cached as well, so that name is never loaded
 * again.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.common.util.ImageUtils;

import java.awt.image.BufferedImage;
import java.util.HashMap;

public class ImageProvider {

	private static final HashMap<String, BufferedImage> hsLoadedImages = new HashMap<>();
	
	public static BufferedImage getBufferedImage(String name)
	{
		BufferedImage img = hsLoadedImages.get(name);
		if (img == null)
		{
			img = ImageUtils.loadGIFAsBufferedImage(name);
			/* Failsave */
			if (img == null) {
				img = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);
			}
			hsLoadedImages.put(name, img);
		}
		return img;
	}
}
