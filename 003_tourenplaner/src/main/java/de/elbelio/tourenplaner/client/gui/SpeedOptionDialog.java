/*
 * Edits the speed profiles held in a SpeedCalculationHelper. Choosing a name in the combo copies
 * that profile's values into the text fields. OK parses the fields, then either creates a profile
 * under the typed name or updates the existing profile of that name. It then saves the profiles,
 * recalculates the open tour and repaints. Delete removes the chosen profile from the helper and
 * from the combo at once. Cancel only disposes the dialog.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.tools.SpeedCalculationHelper;


import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The speed profiles for the ride-time estimate (speed on the flat, climb per hour, top speed).
 * A profile is chosen, edited or added under a new name; OK stores the profiles and makes the
 * shown one the selected one, Cancel changes nothing.
 */
public class SpeedOptionDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	private final SpeedCalculationHelper helper = new SpeedCalculationHelper();
	private final JComboBox<String> comboProfile = new JComboBox<>();
	private final JTextField txtName = new JTextField(15);
	private final JTextField txtV0 = new JTextField(6);
	private final JTextField txtClimb = new JTextField(6);
	private final JTextField txtVMax = new JTextField(6);

	public SpeedOptionDialog(JFrame owner) {
		super(owner, TPStrings.get("DLG_SPEED_TITLE"));
		for (String name : helper.getItems())
			comboProfile.addItem(name);
		// The fields are filled directly here because the combo listener is added only afterwards,
		// so this first selection fires nothing.
		comboProfile.setSelectedItem(helper.getSelected().getName());
		show(helper.getSelected());
		comboProfile.addActionListener(e -> {
			SpeedCalculationHelper.ProfileInfo info = helper.getItem((String) comboProfile.getSelectedItem());
			// An unknown name leaves the fields as they are.
			if (info != null)
				show(info);
		});

		JPanel fields = DialogParts.form();
		fields.add(new JLabel(TPStrings.get("DLG_SPEED_PROFILE") + ":"));
		fields.add(comboProfile);
		fields.add(new JLabel(TPStrings.get("LABEL_NAME") + ":"));
		fields.add(txtName);
		fields.add(new JLabel(TPStrings.get("DLG_SPEED_V0") + " (km/h):"));
		fields.add(txtV0);
		fields.add(new JLabel(TPStrings.get("DLG_SPEED_CLIMB") + " (Hm/h):"));
		fields.add(txtClimb);
		fields.add(new JLabel(TPStrings.get("DLG_SPEED_VMAX") + " (km/h):"));
		fields.add(txtVMax);

		JButton btnDelete = DialogParts.button("BUTTON_DELETE", e -> onDelete());
		JButton btnOK = DialogParts.button("BUTTON_OK", e -> onOK());
		JButton btnCancel = DialogParts.button("BUTTON_CANCEL", e -> dispose());

		DialogParts.layout(this, fields, btnOK, btnDelete, btnCancel);
		pack();
		setLocationRelativeTo(owner);
	}

	private void show(SpeedCalculationHelper.ProfileInfo info) {
		txtName.setText(info.getName());
		txtV0.setText(Double.toString(info.getV0()));
		txtClimb.setText(Double.toString(info.getClimb()));
		txtVMax.setText(Double.toString(info.getVMax()));
	}

	private void onDelete() {
		String name = (String) comboProfile.getSelectedItem();
		// the last profile stays
		if (name == null || comboProfile.getItemCount() <= 1)
			return;
		// The profile is removed from the helper before the combo. Removing the selected combo
		// item selects another one, whose values the listener then shows.
		helper.removeItem(name);
		comboProfile.removeItem(name);
	}

	private void onOK() {
		// The typed name, not the combo selection, decides between new and existing. Changing the
		// name therefore creates a second profile instead of renaming the first.
		String name = txtName.getText().trim();
		double v0, climb, vmax;
		// All three numbers are parsed before anything changes, so one bad value aborts with a
		// warning and leaves the profiles untouched.
		try {
			v0 = Double.parseDouble(txtV0.getText().trim().replace(',', '.'));
			climb = Double.parseDouble(txtClimb.getText().trim().replace(',', '.'));
			vmax = Double.parseDouble(txtVMax.getText().trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this, TPStrings.get("ERROR_NUMBER_INVALID"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		// the profile list is stored separated by '|'
		if (name.isEmpty() || name.contains("|"))
			return;
		// An empty name or one containing '|' was rejected above without a message, and the dialog
		// stays open.
		SpeedCalculationHelper.ProfileInfo info = helper.getItem(name);
		if (info == null) {
			// A new profile goes through setItem, whose return value becomes info. An existing
			// profile is changed in place and then made the selected one explicitly.
			info = helper.setItem(helper.new ProfileInfo(name, v0, climb, vmax, true));
		} else {
			info.setV0(v0);
			info.setClimb(climb);
			info.setVMax(vmax);
			helper.setSelected(name);
		}
		helper.saveProfiles();
		TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
		// The tour is recalculated only when one is open, so its times follow the new speeds.
		if (tpa != null && tpa.getCurrentTour() != null) {
			tpa.getCurrentTour().recalcTour(true);
			tpa.repaintActivePane();
		}
		// The dialog closes only after a successful save; invalid input keeps it open.
		dispose();
	}
}
