package de.elbelio.tourenplaner.common.tour;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * A box with an HTML text drawn next to a point of the map, with a line to the point.
 */
public class VideoMarker {

	/** the box lies above left (0), above right (1), below left (2) or below right (3) of the point */
	private int position = 0;
	private final JLabel label;

	/**
	 * @param html the text
	 * @param pos the point in map coordinates
	 * @param width fixed width of the box, 0 for the text's width
	 * @param height fixed height of the box, 0 for the text's height
	 */
	public VideoMarker(String html, Point2D.Double pos, int width, int height) {
		label = new JLabel(html);
		label.setOpaque(true);
		label.setBackground(new Color(255, 255, 225));
		label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.DARK_GRAY),
				BorderFactory.createEmptyBorder(2, 4, 2, 4)));
		Dimension size = label.getPreferredSize();
		label.setSize(width > 0 ? width : size.width, height > 0 ? height : size.height);
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Draws the box next to the given screen point.
	 */
	public void draw(Graphics2D g2, Point2D scrpos) {
		final int gap = 12;
		int x = (int) scrpos.getX();
		int y = (int) scrpos.getY();
		int bx = (position == 1 || position == 3) ? x + gap : x - gap - label.getWidth();
		int by = (position == 2 || position == 3) ? y + gap : y - gap - label.getHeight();
		Color old = g2.getColor();
		g2.setColor(Color.DARK_GRAY);
		g2.drawLine(x, y, (position == 1 || position == 3) ? bx : bx + label.getWidth(),
				(position == 2 || position == 3) ? by : by + label.getHeight());
		g2.setColor(old);
		Graphics2D g = (Graphics2D) g2.create(bx, by, label.getWidth(), label.getHeight());
		label.paint(g);
		g.dispose();
	}
}
