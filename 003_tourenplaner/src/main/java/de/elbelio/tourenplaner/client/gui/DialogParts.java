package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * The parts the small dialogs share: buttons with a text from the Strings bundle, a form of label
 * and input rows, and the layout of content above a row of buttons.
 */
public final class DialogParts {

	private DialogParts() {
	}

	/** a button labelled with the text of a Strings key */
	public static JButton button(String key, ActionListener action) {
		JButton button = new JButton(TPStrings.get(key));
		button.addActionListener(action);
		return button;
	}

	/** a panel for rows of label and input, two columns */
	public static JPanel form() {
		JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
		form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		return form;
	}

	/** the content in the centre, the buttons in a row below it; the first button is the default */
	public static void layout(JDialog dialog, Component center, JButton... buttons) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (JButton button : buttons)
			row.add(button);
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(center, BorderLayout.CENTER);
		dialog.getContentPane().add(row, BorderLayout.SOUTH);
		if (buttons.length > 0)
			dialog.getRootPane().setDefaultButton(buttons[0]);
	}
}
