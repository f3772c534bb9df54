package de.elbelio.tourenplaner.client.gui.options;

import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.DialogParts;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Base of the option dialogs: OK and Cancel buttons below the subclass's panel (added at
 * BorderLayout.CENTER of the content pane). OK calls onOK, which writes the settings; Cancel closes without change.
 */
public abstract class TPOptionsDialog extends JDialog {

	private static final long serialVersionUID = -1L;

	final UserSettings settings = UserSettings.getInstance();

	public TPOptionsDialog(Frame owner) {
		super(owner);
		setSize(400, 200);
		setLocationRelativeTo(owner);

		JButton btnOK = DialogParts.button("BUTTON_OK", e -> onOK());
		JButton btnCancel = DialogParts.button("BUTTON_CANCEL", e -> dispose());
		// the subclass puts its panel into the centre
		DialogParts.layout(this, new JPanel(), btnOK, btnCancel);
	}

	/** takes over the inputs into the settings and closes the dialog */
	abstract void onOK();
}
