/*
 * Lays out a caption, the search field and a hit-count label in one row, and with a model wires
 * every document edit of the field to the model. Each edit passes the whole current text to
 * setFilter, then reads the model's size for the count.
 */
package org.torbelor.desktop;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.torbelor.desktop.models.FilterableModel;

/**
 * A search field that filters a model as the user types, and a label with the number of hits.
 * Without a model the field is disabled.
 */
public class JModelFilter extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JTextField searchField = new JTextField();
	private final JLabel resultLabel = new JLabel();

	public JModelFilter(final FilterableModel model) {
		super(new BorderLayout(5, 0));
		setOpaque(false);
		add(new JLabel("search"), BorderLayout.WEST);
		add(searchField, BorderLayout.CENTER);
		add(resultLabel, BorderLayout.EAST);
		// Returning here attaches no listener, so typing changes neither the model nor the result
		// label.
		if (model == null) {
			searchField.setEnabled(false);
			return;
		}
		searchField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				filter();
			}

			public void removeUpdate(DocumentEvent e) {
				filter();
			}

			public void changedUpdate(DocumentEvent e) {
				filter();
			}

			private void filter() {
				model.setFilter(searchField.getText());
				// The size is read after setFilter so it counts the newly filtered elements, e.g.
				// "3 found"; an empty text clears the label instead of showing the full count.
				resultLabel.setText(searchField.getText().isEmpty() ? "" : model.getSize() + " found");
			}
		});
	}

	public JTextField getSearchField() {
		return searchField;
	}

	public JLabel getResultLabel() {
		return resultLabel;
	}
}
