package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.common.tour.GradientColorScheme;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The legend of the gradient colours used in the profiles.
 */
public class LegendPanel extends JDialog {
	private static final long serialVersionUID = -1L;

	public LegendPanel(JFrame owner) {
		super(owner, TPStrings.get("LABEL_PROFILE_LEGEND"));
		JLabel legend = new JLabel(new ImageIcon(new GradientColorScheme().getImageVertical(160, 400, 0, 20)));
		legend.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnClose = new JButton(TPStrings.get("BUTTON_CLOSE"));
		btnClose.addActionListener(e -> dispose());
		buttons.add(btnClose);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JLabel(TPStrings.get("LABEL_GRADIENT") + " (%)"), BorderLayout.NORTH);
		getContentPane().add(legend, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(btnClose);
		pack();
		setLocationRelativeTo(owner);
	}
}
