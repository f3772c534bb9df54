package de.elbelio.tourenplaner.client.gui.options;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.UserSettings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Base of the option dialogs: OK and Cancel buttons below the subclass's panel (added at
 * BorderLayout.CENTER). OK calls onOK, which writes the settings; Cancel closes without change.
 */
public abstract class TPOptionsDialog extends JDialog {

	private static final long serialVersionUID = -1L;

	final UserSettings settings = UserSettings.getInstance();

	public TPOptionsDialog(Frame owner) {
		super(owner);
		getContentPane().setLayout(new BorderLayout());
		setSize(400, 200);
		setLocationRelativeTo(owner);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnOK = new JButton(TPStrings.get("BUTTON_OK"));
		JButton btnCancel = new JButton(TPStrings.get("BUTTON_CANCEL"));
		btnOK.addActionListener(e -> onOK());
		btnCancel.addActionListener(e -> dispose());
		buttons.add(btnOK);
		buttons.add(btnCancel);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(btnOK);
	}

	/** takes over the inputs into the settings and closes the dialog */
	abstract void onOK();
}
