/*
 * Shows the gradient colour scale as a single image label, with a percent caption and a close
 * button.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.common.tour.GradientColorScheme;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * The legend of the gradient colours used in the profiles.
 */
public class LegendPanel extends JDialog {
	private static final long serialVersionUID = -1L;

	public LegendPanel(JFrame owner) {
		super(owner, TPStrings.get("LABEL_PROFILE_LEGEND"));
		JLabel legend = new JLabel(new ImageIcon(new GradientColorScheme().getImageVertical(160, 400, 0, 20)));
		legend.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JButton btnClose = DialogParts.button("BUTTON_CLOSE", e -> dispose());

		DialogParts.layout(this, legend, btnClose);
		// The caption is added after DialogParts.layout, into the north region of the content
		// pane. pack then sizes the window so that it includes the caption.
		getContentPane().add(new JLabel(TPStrings.get("LABEL_GRADIENT") + " (%)"), BorderLayout.NORTH);
		pack();
		setLocationRelativeTo(owner);
	}
}
