/*
 * Collects portal login data. OK copies the trimmed user name, the password and the cookie choice
 * into public fields and sets bOK, while Cancel only disposes, leaving bOK false and password
 * null. Preset values reach the input fields only in setVisible, so they must be set before the
 * dialog is shown.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Login at the portal. The caller may preset username and storeCookie before showing it; after
 * OK, bOK is true and username, password and storeCookie hold the input.
 */
public class LoginDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	public boolean bOK = false;
	public String username = "";
	public String password = null;
	public boolean storeCookie = false;

	private final JTextField txtUser = new JTextField(20);
	private final JPasswordField txtPassword = new JPasswordField(20);
	private final JCheckBox chkStore = new JCheckBox(TPStrings.get("DLG_LOGIN_STORE"));

	public LoginDialog(JFrame owner) {
		super(owner);
		JPanel fields = DialogParts.form();
		fields.add(new JLabel(TPStrings.get("DLG_LOGIN_USER") + ":"));
		fields.add(txtUser);
		fields.add(new JLabel(TPStrings.get("DLG_LOGIN_PASSWORD") + ":"));
		fields.add(txtPassword);
		fields.add(chkStore);
		fields.add(new JLabel(""));

		JButton btnOK = DialogParts.button("BUTTON_LOGIN", e -> {
			username = txtUser.getText().trim();
			// The password is not trimmed; the char array from the JPasswordField becomes a
			// String.
			password = new String(txtPassword.getPassword());
			storeCookie = chkStore.isSelected();
			bOK = true;
			dispose();
		});
		JButton btnCancel = DialogParts.button("BUTTON_CANCEL", e -> dispose());

		DialogParts.layout(this, fields, btnOK, btnCancel);
		getContentPane().add(new JLabel(TPStrings.get("DLG_LOGIN_TEXT")), BorderLayout.NORTH);
	}

	/** takes the preset values into the fields before showing */
	@Override
	public void setVisible(boolean b) {
		// The fields are filled before super.setVisible, which is the call that displays the
		// window.
		if (b) {
			txtUser.setText(username == null ? "" : username);
			chkStore.setSelected(storeCookie);
			setLocationRelativeTo(getOwner());
			// When a user name is already known, the focus goes straight to the password field.
			if (username != null && !username.isEmpty())
				txtPassword.requestFocusInWindow();
		}
		super.setVisible(b);
	}
}
