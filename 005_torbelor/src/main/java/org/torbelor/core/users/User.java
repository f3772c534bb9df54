package org.torbelor.core.users;

import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.torbelor.core.ResourceManager;

/**
 * A user that logs on at a sales point, with a picture.
 */
public class User {

	/** URL of the picture of users who have none. */
	public static String defaultUserImage = String.valueOf(ResourceManager.getInstance().getResource("png", "user.default_user"));

	private final String name;
	private final BufferedImage userImage;

	/** With image null the user gets the default picture. */
	public User(String name, BufferedImage image) {
		this.name = name;
		if (image == null) {
			image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			try {
				java.awt.Image def = ResourceManager.getInstance().getCachedImageRessource(new java.net.URL(defaultUserImage));
				if (def instanceof BufferedImage)
					image = (BufferedImage) def;
			} catch (java.net.MalformedURLException e) {
			}
		}
		this.userImage = image;
	}

	public String getName() {
		return name;
	}

	public BufferedImage getUserImage() {
		return userImage;
	}

	/** Fills the tab pop-up's info area; subclasses show more about the user. */
	public void renderAdditionalInfoArea(JPanel panel, boolean selected) {
		panel.add(new JLabel("user: " + name));
	}
}
