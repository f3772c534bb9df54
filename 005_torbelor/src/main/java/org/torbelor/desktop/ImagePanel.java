/*
 * Paints an optional image scaled by one factor to the largest size that fits inside the margin on
 * every side, centred in the remaining area; setImage stores the image and repaints, and all
 * sizing happens anew on each paint.
 */
package org.torbelor.desktop;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * Shows an image scaled to fit inside a margin, keeping its aspect ratio.
 */
public class ImagePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final int margin;
	private Image image = null;

	public ImagePanel(int margin) {
		this.margin = margin;
		setOpaque(false);
	}

	/** Null shows nothing. */
	public void setImage(Image image) {
		this.image = image;
		repaint();
	}

	public Image getImage() {
		return image;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image == null)
			return;
		int iw = image.getWidth(null), ih = image.getHeight(null);
		int w = getWidth() - 2 * margin, h = getHeight() - 2 * margin;
		// Skips painting while the image's size is still unknown (Image.getWidth gives -1 then) or
		// the panel is too small for its margins.
		if (iw <= 0 || ih <= 0 || w <= 0 || h <= 0)
			return;
		// Example: a 200x100 image in a 120x120 panel with margin 5 has a 110x110 area; scale is
		// min(0.55, 1.1) = 0.55, so it is drawn 110x55 at (5, 32).
		float scale = Math.min((float) w / iw, (float) h / ih);
		int dw = (int) (iw * scale), dh = (int) (ih * scale);
		g.drawImage(image, margin + (w - dw) / 2, margin + (h - dh) / 2, dw, dh, null);
	}
}
