/*
 * The agreement text sits in a read-only, word-wrapped text area inside a scroll pane of fixed
 * preferred size 420 x 180. Agree sets bOK and disposes the dialog; Cancel only disposes it, so
 * bOK stays false.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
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
		// Not opaque, so the text area shows the dialog's background and does not look like an
		// input field.
		text.setOpaque(false);
		text.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JScrollPane scroll = new JScrollPane(text);
		scroll.setPreferredSize(new Dimension(420, 180));
		scroll.setBorder(null);

		JButton btnOK = DialogParts.button("BUTTON_AGREE", e -> {
			bOK = true;
			dispose();
		});
		JButton btnCancel = DialogParts.button("BUTTON_CANCEL", e -> dispose());

		DialogParts.layout(this, scroll, btnOK, btnCancel);
		setLocationRelativeTo(owner);
	}
}
