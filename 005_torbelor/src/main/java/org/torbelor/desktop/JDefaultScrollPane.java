package org.torbelor.desktop;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JScrollPane;

import org.torbelor.desktop.border.InsetLineBorder;

/**
 * A scroll pane with an {@link InsetLineBorder} and one background colour for its view.
 */
public class JDefaultScrollPane extends JScrollPane {

	private static final long serialVersionUID = 1L;

	private final Color background;

	public JDefaultScrollPane(Component view, Color background) {
		super(view);
		this.background = background;
		setBorder(new InsetLineBorder(2, 2, 2, 2, new Color(0x99, 0x99, 0x99)));
		setOpaque(false);
	}

	/** Gives the viewport and its view the background colour. */
	public void initializeBackground() {
		getViewport().setBackground(background);
		Component view = getViewport().getView();
		if (view != null)
			view.setBackground(background);
	}
}
