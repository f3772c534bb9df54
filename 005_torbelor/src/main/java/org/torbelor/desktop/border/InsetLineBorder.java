/*
 * Reserves an empty margin plus one pixel on each side and draws a rectangle outline at the inner
 * edge of that margin in a fixed colour.
 */
package org.torbelor.desktop.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * A one-pixel line drawn inside an empty margin; the margin's sides can be changed.
 */
public class InsetLineBorder extends AbstractBorder {

	private static final long serialVersionUID = 1L;

	private int top, left, bottom, right;
	private final Color lineColor;

	public InsetLineBorder(int top, int left, int bottom, int right, Color lineColor) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		this.lineColor = lineColor;
	}

	public void setTop(int top) {
		// The new margin counts from the next time insets are asked for or the border is painted.
		this.top = top;
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		// Each inset is one more than its margin, the extra pixel being the line itself; margins
		// of 2 give insets of 3.
		insets.set(top + 1, left + 1, bottom + 1, right + 1);
		return insets;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Color old = g.getColor();
		g.setColor(lineColor);
		// drawRect covers one pixel more than the width it is given, hence the minus one: the line
		// ends at x + width - right - 1, just inside the right margin.
		g.drawRect(x + left, y + top, width - left - right - 1, height - top - bottom - 1);
		g.setColor(old);
	}
}
