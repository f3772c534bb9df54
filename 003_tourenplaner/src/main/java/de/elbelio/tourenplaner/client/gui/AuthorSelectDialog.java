/*
 * The author names come from the data source as an id-to-name map, empty when there is no data
 * source or it returns null. The ids are sorted by name and the combo box is filled in that same
 * order, so combo index i always belongs to ids.get(i), and OK maps the chosen index back to an
 * id. The dialog is modal, so selectedAuthor can be read as soon as setVisible(true) returns.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal choice of the author whose paths are highlighted. selectedAuthor holds the author id after
 * OK, and stays null on cancel.
 */
public class AuthorSelectDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	public String selectedAuthor = null;

	public AuthorSelectDialog(JFrame owner, String currentAuthor, TourenplanerDataSource datasource) {
		super(owner, TPStrings.get("DLG_AUTHORSELECT_TITLE"), true);
		Map<String, String> names = datasource == null ? null : datasource.getAuthorNames();
		if (names == null)
			names = new HashMap<>();
		final List<String> ids = new ArrayList<>(names.keySet());
		final Map<String, String> finalNames = names;
		// Case-insensitive by name, so "bob" comes after "Anna"; String.valueOf turns a missing
		// name into "null" so the comparison never gets a null.
		ids.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(finalNames.get(a)), String.valueOf(finalNames.get(b))));
		final JComboBox<String> combo = new JComboBox<>();
		for (String id : ids)
			combo.addItem(names.get(id) + " (" + id + ")");
		// The current author is preselected only if its id is in the list; otherwise the combo box
		// keeps its default selection.
		int current = currentAuthor == null ? -1 : ids.indexOf(currentAuthor);
		if (current >= 0)
			combo.setSelectedIndex(current);

		JPanel center = new JPanel(new FlowLayout(FlowLayout.LEFT));
		center.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		center.add(new JLabel(TPStrings.get("DLG_AUTHORSELECT_AUTHOR") + ":"));
		center.add(combo);

		JButton btnOK = DialogParts.button("BUTTON_OK", e -> {
			int idx = combo.getSelectedIndex();
			// An empty combo box gives -1, which leaves selectedAuthor null as on cancel.
			if (idx >= 0)
				selectedAuthor = ids.get(idx);
			dispose();
		});
		JButton btnCancel = DialogParts.button("BUTTON_CANCEL", e -> dispose());

		DialogParts.layout(this, center, btnOK, btnCancel);
		pack();
		setLocationRelativeTo(owner);
	}
}
