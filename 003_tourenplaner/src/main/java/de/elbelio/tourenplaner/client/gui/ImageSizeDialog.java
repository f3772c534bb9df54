package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.UserSettings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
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
		iWidth = (int) Math.max(16, Math.min(10000, settings.key_IMAGESIZE_MAPPNG_WIDTH.getLong()));
		iHeight = (int) Math.max(16, Math.min(10000, settings.key_IMAGESIZE_MAPPNG_HEIGHT.getLong()));
		final JSpinner spinWidth = new JSpinner(new SpinnerNumberModel(iWidth, 16, 10000, 1));
		final JSpinner spinHeight = new JSpinner(new SpinnerNumberModel(iHeight, 16, 10000, 1));

		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		fields.add(new JLabel(TPStrings.get("LABEL_WIDTH") + " (px):"));
		fields.add(spinWidth);
		fields.add(new JLabel(TPStrings.get("LABEL_HEIGHT") + " (px):"));
		fields.add(spinHeight);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnOK = new JButton(TPStrings.get("BUTTON_OK"));
		JButton btnCancel = new JButton(TPStrings.get("BUTTON_CANCEL"));
		btnOK.addActionListener(e -> {
			iWidth = ((Number) spinWidth.getValue()).intValue();
			iHeight = ((Number) spinHeight.getValue()).intValue();
			settings.key_IMAGESIZE_MAPPNG_WIDTH.set(iWidth);
			settings.key_IMAGESIZE_MAPPNG_HEIGHT.set(iHeight);
			isCancelled = false;
			dispose();
		});
		btnCancel.addActionListener(e -> dispose());
		buttons.add(btnOK);
		buttons.add(btnCancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(btnOK);
		setLocationRelativeTo(owner);
	}
}
