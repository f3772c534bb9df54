/*
 * Asks for an image width and height in a modal dialog. Because the constructor makes the dialog
 * modal, setVisible(true) returns only after OK or Cancel has disposed it, and then the public
 * fields can be read.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.UserSettings;


import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Modal input of an image size in pixels, starting from the last size used (user settings). After
 * OK, isCancelled is false and iWidth/iHeight hold the size, which is also stored.
 */
public class ImageSizeDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	public boolean isCancelled = true;
	public int iWidth = 1024;
	public int iHeight = 768;

	public ImageSizeDialog(JFrame owner) {
		super(owner, true);
		final UserSettings settings = UserSettings.getInstance();
		// Stored sizes are clamped to the spinner range 16..10000 (0 becomes 16, for example)
		// since SpinnerNumberModel rejects a start value outside it. After Cancel, iWidth and
		// iHeight keep these clamped values.
		iWidth = (int) Math.max(16, Math.min(10000, settings.key_IMAGESIZE_MAPPNG_WIDTH.getLong()));
		iHeight = (int) Math.max(16, Math.min(10000, settings.key_IMAGESIZE_MAPPNG_HEIGHT.getLong()));
		final JSpinner spinWidth = new JSpinner(new SpinnerNumberModel(iWidth, 16, 10000, 1));
		final JSpinner spinHeight = new JSpinner(new SpinnerNumberModel(iHeight, 16, 10000, 1));

		JPanel fields = DialogParts.form();
		fields.add(new JLabel(TPStrings.get("LABEL_WIDTH") + " (px):"));
		fields.add(spinWidth);
		fields.add(new JLabel(TPStrings.get("LABEL_HEIGHT") + " (px):"));
		fields.add(spinHeight);

		JButton btnOK = DialogParts.button("BUTTON_OK", e -> {
			// The spinner models hold Integers, which are read here through Number.
			iWidth = ((Number) spinWidth.getValue()).intValue();
			iHeight = ((Number) spinHeight.getValue()).intValue();
			settings.key_IMAGESIZE_MAPPNG_WIDTH.set(iWidth);
			settings.key_IMAGESIZE_MAPPNG_HEIGHT.set(iHeight);
			isCancelled = false;
			dispose();
		});
		JButton btnCancel = DialogParts.button("BUTTON_CANCEL", e -> dispose());

		DialogParts.layout(this, fields, btnOK, btnCancel);
		setLocationRelativeTo(owner);
	}
}
