package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;

import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Program information: name, version, copyright and the data in use. The caller appends the
 * version to lblVersion and sets lblCopyright.
 */
public class AboutDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	public final JLabel lblVersion = new JLabel(TPStrings.get("LABEL_VERSION") + " ");
	public final JLabel lblCopyright = new JLabel();

	public AboutDialog(JFrame owner, TourenplanerDataSource datasource) {
		super(owner);
		JPanel info = new JPanel(new GridLayout(0, 1, 5, 5));
		info.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		info.add(new JLabel(TPStrings.get("COMMON_TPLTITLE"), TourenplanerApp.getImageIcon("offline-tourenplaner48x48.png"), JLabel.LEFT));
		info.add(lblVersion);
		info.add(lblCopyright);
		String data;
		if (datasource instanceof FileDataSource) {
			FileDataSource fds = (FileDataSource) datasource;
			data = fds.directory;
		} else {
			data = datasource == null ? "-" : datasource.getClass().getSimpleName();
		}
		info.add(new JLabel(TPStrings.get("LABEL_DATA") + ": " + data));

		JButton btnClose = DialogParts.button("BUTTON_CLOSE", e -> dispose());

		DialogParts.layout(this, info, btnClose);
	}

	/** fits the size to the texts the caller set, then shows the dialog over its owner */
	@Override
	public void setVisible(boolean b) {
		if (b) {
			pack();
			Window owner = getOwner();
			setLocationRelativeTo(owner);
		}
		super.setVisible(b);
	}
}
