package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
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
		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		fields.add(new JLabel(TPStrings.get("DLG_LOGIN_USER") + ":"));
		fields.add(txtUser);
		fields.add(new JLabel(TPStrings.get("DLG_LOGIN_PASSWORD") + ":"));
		fields.add(txtPassword);
		fields.add(chkStore);
		fields.add(new JLabel(""));

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnOK = new JButton(TPStrings.get("BUTTON_LOGIN"));
		JButton btnCancel = new JButton(TPStrings.get("BUTTON_CANCEL"));
		btnOK.addActionListener(e -> {
			username = txtUser.getText().trim();
			password = new String(txtPassword.getPassword());
			storeCookie = chkStore.isSelected();
			bOK = true;
			dispose();
		});
		btnCancel.addActionListener(e -> dispose());
		buttons.add(btnOK);
		buttons.add(btnCancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JLabel(TPStrings.get("DLG_LOGIN_TEXT")), BorderLayout.NORTH);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(btnOK);
	}

	/** takes the preset values into the fields before showing */
	@Override
	public void setVisible(boolean b) {
		if (b) {
			txtUser.setText(username == null ? "" : username);
			chkStore.setSelected(storeCookie);
			setLocationRelativeTo(getOwner());
			if (username != null && !username.isEmpty())
				txtPassword.requestFocusInWindow();
		}
		super.setVisible(b);
	}
}
