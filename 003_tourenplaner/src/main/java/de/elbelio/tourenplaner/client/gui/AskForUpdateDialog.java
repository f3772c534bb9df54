/*
 * Each file becomes one list line with its size in KB, and the byte sizes are summed for the total
 * in MB shown in the question above the list. The two buttons only set doUpdate and dispose the
 * dialog, so the caller reads doUpdate once the dialog is closed.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.common.map.Region;

import java.awt.BorderLayout;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * Lists the data files that are new or changed on the server and asks whether to load them.
 * doUpdate is true if the user agreed.
 */
public class AskForUpdateDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	public boolean doUpdate = false;

	public AskForUpdateDialog(JFrame owner, List<FileDataSource.QDFileInfo> files) {
		super(owner, TPStrings.get("COMMON_MSGBOX_TITLE"));
		// One decimal with thousands grouping in the default locale, e.g. 1536000 bytes / 1024 =
		// 1500.0, shown as "1,500.0" in an English locale.
		DecimalFormat fmtSize = new DecimalFormat("###,##0.0");
		DefaultListModel<String> model = new DefaultListModel<>();
		long total = 0;
		for (FileDataSource.QDFileInfo info : files) {
			Region region = info.getRegion();
			// Known regions show their name with the file name in parentheses; without a region
			// only the file name is shown.
			String name = region != null ? region.getName() + " (" + info.getName() + ")" : info.getName();
			model.addElement(name + ": " + fmtSize.format(info.getSize() / 1024.0) + " KB");
			// Summed in bytes and divided by 1024*1024 below, e.g. 1048576 + 524288 bytes gives
			// "1.5".
			total += info.getSize();
		}
		JLabel question = new JLabel(TPStrings.get("QUESTION_UPDATE_DATA", fmtSize.format(total / (1024.0 * 1024.0))));
		question.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JList<String> list = new JList<>(model);
		// Between 3 and 10 visible rows: 1 file still gets 3 rows, and 25 files get 10 rows with
		// the scroll pane for the rest.
		list.setVisibleRowCount(Math.min(10, Math.max(3, files.size())));

		JButton btnYes = DialogParts.button("BUTTON_UPDATE", e -> {
			doUpdate = true;
			dispose();
		});
		JButton btnNo = DialogParts.button("BUTTON_LATER", e -> dispose());

		DialogParts.layout(this, new JScrollPane(list), btnYes, btnNo);
		// Added after DialogParts.layout, which installs a new BorderLayout; a component added
		// before that would not be known to the new layout.
		getContentPane().add(question, BorderLayout.NORTH);
		// Packed only after every part is added, so the size fits the full content.
		pack();
		setLocationRelativeTo(owner);
	}
}
