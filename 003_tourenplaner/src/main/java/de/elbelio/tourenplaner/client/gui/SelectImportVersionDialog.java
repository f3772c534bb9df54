/*
 * Non-modal dialog that lists the engine's import versions in a combo box. It preselects the
 * version whose id equals the drawing settings' current mark version. fromVersion only chooses the
 * title text. Apply writes the chosen id both to the drawing settings and to the user setting
 * key_VIEW_HIGHLIGHTPATHS_MIN, then repaints. Both calls are the same in either mode, and the
 * dialog stays open afterwards.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.map.ImportVersion;

import java.awt.FlowLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Choice of the import version for highlighting paths: from this version on (fromVersion) or up to
 * it. Apply sets the version for the drawing and the user settings and repaints the map; the
 * dialog stays open for trying other versions.
 */
public class SelectImportVersionDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	public SelectImportVersionDialog(JFrame owner, boolean fromVersion) {
		super(owner, TPStrings.get(fromVersion ? "DLG_IMPORTVERSION_FROM" : "DLG_IMPORTVERSION_UPTO"));
		final JComboBox<ImportVersion> combo = new JComboBox<>();
		List<ImportVersion> versions = TourenplanerEngine.getInstance().getImportVersionList();
		// Without a running app, current is -1.
		int current = TourenplanerApp.getApplicationInstance() == null ? -1
				: TourenplanerApp.getApplicationInstance().uiState.drawsettings.getMarkMinImportedVersion();
		// A null list leaves the combo empty; Apply then does nothing because nothing is selected.
		if (versions != null) {
			for (ImportVersion version : versions) {
				combo.addItem(version);
				// If no id matches, the combo keeps the first item, which Swing selects when the
				// first item is added.
				if (version.getVersionID() == current)
					combo.setSelectedItem(version);
			}
		}

		JPanel center = new JPanel(new FlowLayout(FlowLayout.LEFT));
		center.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		center.add(new JLabel(TPStrings.get("DLG_IMPORTVERSION_VERSION") + ":"));
		center.add(combo);

		JButton btnApply = DialogParts.button("BUTTON_APPLY", e -> {
			ImportVersion version = (ImportVersion) combo.getSelectedItem();
			TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
			// With nothing selected or no app instance, nothing is changed.
			if (version == null || tpa == null)
				return;
			tpa.uiState.drawsettings.setMarkMinImportedVersion(version.getVersionID());
			UserSettings.getInstance().key_VIEW_HIGHLIGHTPATHS_MIN.set(version.getVersionID());
			// Repaints so the new highlighting becomes visible.
			tpa.repaintActivePane();
		});
		// Close only hides the dialog, so it keeps its combo and selection.
		JButton btnClose = DialogParts.button("BUTTON_CLOSE", e -> setVisible(false));

		DialogParts.layout(this, center, btnApply, btnClose);
		setLocationRelativeTo(owner);
	}
}
