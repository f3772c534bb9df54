package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Asks the user to agree that the corrections are sent to the map server. bOK is true if the
 * user agreed.
 */
public class FeedbackAgreementDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	public boolean bOK = false;

	public FeedbackAgreementDialog(JFrame owner) {
		super(owner);
		JTextArea text = new JTextArea(TPStrings.get("DLG_FEEDBACKAGREEMENT_TEXT"));
		text.setEditable(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setOpaque(false);
		text.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JScrollPane scroll = new JScrollPane(text);
		scroll.setPreferredSize(new Dimension(420, 180));
		scroll.setBorder(null);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnOK = new JButton(TPStrings.get("BUTTON_AGREE"));
		JButton btnCancel = new JButton(TPStrings.get("BUTTON_CANCEL"));
		btnOK.addActionListener(e -> {
			bOK = true;
			dispose();
		});
		btnCancel.addActionListener(e -> dispose());
		buttons.add(btnOK);
		buttons.add(btnCancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(scroll, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(btnOK);
		setLocationRelativeTo(owner);
	}
}
