/*
 * Edits three folder paths of a MapsForgeConfig in text fields, each with a "..." button that
 * opens a folder chooser. The fields start with the config's current folders. OK writes the
 * trimmed fields into the config, with a blank field becoming null, stores the config in the user
 * settings, closes the dialog and only then runs the optional onChange callback. Cancel only
 * disposes, and nothing reaches the config before OK.
 */
package de.elbelio.tourenplaner.client.gui.options;

import de.elbelio.tourenplaner.client.gui.DialogParts;
import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.maptile.mapsforge.MapsForgeConfig;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The folders of the offline (mapsforge) maps: map files, elevation data (hillshading) and render
 * themes. OK hands them to the configuration, stores them in the user settings and calls onChange
 * (the menu lists the themes found); Cancel changes nothing.
 */
public class MapsforgeSettingsDialog extends JDialog {

	private static final long serialVersionUID = -1L;

	public MapsforgeSettingsDialog(JFrame owner, MapsForgeConfig config, Runnable onChange) {
		super(owner, TPStrings.get("DLG_MAPSFORGE_TITLE"));
		final JTextField txtMaps = new JTextField(Nullsafe.string(config.getMapsFolder()), 35);
		final JTextField txtDem = new JTextField(Nullsafe.string(config.getDemFolder()), 35);
		final JTextField txtThemes = new JTextField(Nullsafe.string(config.getThemeFolder()), 35);

		JPanel fields = new JPanel(new GridLayout(0, 1, 5, 5));
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		fields.add(row(TPStrings.get("DLG_MAPSFORGE_MAPS"), txtMaps));
		fields.add(row(TPStrings.get("DLG_MAPSFORGE_DEM"), txtDem));
		fields.add(row(TPStrings.get("DLG_MAPSFORGE_THEMES"), txtThemes));

		// onChange runs after store and dispose, so the callback sees the saved folders and the
		// dialog is already closed.
		JButton btnOK = DialogParts.button("BUTTON_OK", e -> {
			config.setMapsFolder(folderOrNull(txtMaps));
			config.setDemFolder(folderOrNull(txtDem));
			config.setThemeFolder(folderOrNull(txtThemes));
			config.store(UserSettings.getInstance());
			dispose();
			if (onChange != null)
				onChange.run();
		});
		JButton btnCancel = DialogParts.button("BUTTON_CANCEL", e -> dispose());

		DialogParts.layout(this, fields, btnOK, btnCancel);
		setLocationRelativeTo(owner);
	}

	/**
	 * A cleared or whitespace-only field gives null, so the folder is unset instead of being
	 * stored as an empty path.
	 */
	private static String folderOrNull(JTextField field) {
		String text = field.getText().trim();
		return text.isEmpty() ? null : text;
	}

	/**
	 * The label gets a fixed 200 x 20 size so the three fields line up. The "..." button passes
	 * the label and the current text to TourenplanerApp.getOutputDirectory and writes the chosen
	 * directory's absolute path into the field; a null result leaves the text unchanged.
	 */
	private JPanel row(String label, final JTextField field) {
		JPanel row = new JPanel(new BorderLayout(5, 0));
		JLabel lbl = new JLabel(label + ": ");
		lbl.setPreferredSize(new Dimension(200, 20));
		JButton btnSelect = new JButton("...");
		btnSelect.addActionListener(e -> {
			File dir = TourenplanerApp.getOutputDirectory(label, field.getText().trim());
			if (dir != null)
				field.setText(dir.getAbsolutePath());
		});
		row.add(lbl, BorderLayout.WEST);
		row.add(field, BorderLayout.CENTER);
		row.add(btnSelect, BorderLayout.EAST);
		return row;
	}
}
