/*
 * The title and the value label are looked up by the kind, so every kind used needs the Strings
 * keys DLG_FEEDBACK_<kind> and DLG_FEEDBACK_NEWVALUE_<kind>. The value field is filled with the
 * landmark's altitude. OK parses the value; bOK, newVal and sComment change only when parsing
 * succeeds, and otherwise a warning appears and the dialog stays open.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.common.map.Landmark;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Asks for a corrected value of a map object (e.g. object type "ORT", kind "ORTHOEHE": the
 * altitude of a place) and a comment. After OK, bOK is true, newVal holds the value and sComment
 * the comment.
 */
public class FeedbackDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	public boolean bOK = false;
	public double newVal = 0;
	public String sComment = "";

	public FeedbackDialog(JFrame owner, String objType, String kind, Landmark mark) {
		super(owner, TPStrings.get("DLG_FEEDBACK_" + kind));
		// Rounded to a whole number, e.g. altitude 812.6 shows as "813".
		final JTextField txtValue = new JTextField(new DecimalFormat("0").format(mark.getAltitude()), 8);
		final JTextArea txtComment = new JTextArea(4, 30);
		txtComment.setLineWrap(true);

		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		fields.add(new JLabel(TPStrings.get("LABEL_NAME") + ":"));
		fields.add(new JLabel(mark.getNameAndID()));
		fields.add(new JLabel(TPStrings.get("DLG_FEEDBACK_NEWVALUE_" + kind) + ":"));
		fields.add(txtValue);

		JPanel center = new JPanel(new BorderLayout(5, 5));
		center.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		center.add(fields, BorderLayout.NORTH);
		center.add(new JLabel(TPStrings.get("DLG_FEEDBACK_COMMENT") + ":"), BorderLayout.CENTER);
		center.add(new JScrollPane(txtComment), BorderLayout.SOUTH);

		JButton btnOK = DialogParts.button("BUTTON_OK", e -> {
			try {
				// A decimal comma is turned into a point, so "812,5" gives 812.5; empty or other
				// text throws and leads to the warning.
				newVal = Double.parseDouble(txtValue.getText().trim().replace(',', '.'));
			} catch (NumberFormatException ex) {
				JOptionPane.showMessageDialog(this, TPStrings.get("ERROR_NUMBER_INVALID"), TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.WARNING_MESSAGE);
				// The dialog stays open with bOK false and newVal unchanged, so the user can
				// correct the input.
				return;
			}
			sComment = txtComment.getText();
			bOK = true;
			dispose();
		});
		JButton btnCancel = DialogParts.button("BUTTON_CANCEL", e -> dispose());

		DialogParts.layout(this, center, btnOK, btnCancel);
		setLocationRelativeTo(owner);
	}
}
