package org.torbelor.core;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Finds the framework's resources on the class path: type "gif" and name "icon.icon_closetab_16x16"
 * is /org/torbelor/resource/gif/icon/icon_closetab_16x16.gif.
 */
public class ResourceManager {

	private static final String ROOT = "/org/torbelor/resource/";
	private static ResourceManager instance = null;

	private final Map<URL, Image> images = new HashMap<URL, Image>();

	public static synchronized ResourceManager getInstance() {
		if (instance == null)
			instance = new ResourceManager();
		return instance;
	}

	/** The resource's URL, or null if it is not there. */
	public URL getResource(String type, String name) {
		return ResourceManager.class.getResource(ROOT + type + "/" + name.replace('.', '/') + "." + type);
	}

	/** The image at url, read once; null if it cannot be read. */
	public synchronized Image getCachedImageRessource(URL url) {
		if (!images.containsKey(url)) {
			Image img = null;
			try {
				img = ImageIO.read(url);
			} catch (IOException e) {
				e.printStackTrace();
			}
			images.put(url, img);
		}
		return images.get(url);
	}
}
