/*
 * Lets the user pick one tour item from a list and hands the choice back to the caller.
 * setPossibleLandmarks fills the items list and the string model side by side, so a row index in
 * the list is also an index into items. The OK handler uses that index to map the selected row
 * back to its TourItem. The caller reads isCancelled and getSelectedItem after the dialog is
 * disposed.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.common.tour.TourItem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Choice of one of several waypoints (e.g. where a day is split when the landmark occurs more
 * than once).
 */
public class TourItemSelectDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	private final List<TourItem> items = new ArrayList<>();
	private final DefaultListModel<String> model = new DefaultListModel<>();
	private final JList<String> list = new JList<>(model);
	/**
	 * Starts true, so closing the window or pressing Cancel counts as a cancel. Only OK with a row
	 * selected clears it.
	 */
	private boolean cancelled = true;
	private TourItem selected = null;

	public TourItemSelectDialog(JFrame owner) {
		super(owner);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JLabel text = new JLabel(TPStrings.get("DLG_TOURITEMSELECT_TEXT"));
		text.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));

		JButton btnOK = DialogParts.button("BUTTON_OK", e -> {
			int idx = list.getSelectedIndex();
			// With no row selected, OK does nothing and the dialog stays open.
			if (idx < 0)
				return;
			selected = items.get(idx);
			cancelled = false;
			dispose();
		});
		JButton btnCancel = DialogParts.button("BUTTON_CANCEL", e -> dispose());

		DialogParts.layout(this, new JScrollPane(list), btnOK, btnCancel);
		getContentPane().add(text, BorderLayout.NORTH);
	}

	public void setPossibleLandmarks(List<TourItem> possible) {
		items.clear();
		model.clear();
		for (TourItem item : possible) {
			items.add(item);
			// A custom name takes precedence over the landmark's own name or ID.
			String name = item.getCustomName() != null ? item.getCustomName() : item.getLandmark().getNameOrID();
			model.addElement(String.format("%s (%.1f km)", name, item.getDistance()));
		}
		if (!items.isEmpty())
			list.setSelectedIndex(0);
		// Shows between 3 and 10 rows: one item gives 3 rows, 25 items give 10.
		list.setVisibleRowCount(Math.min(10, Math.max(3, items.size())));
	}

	public void centerWindow() {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 2);
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public TourItem getSelectedItem() {
		return selected;
	}
}
