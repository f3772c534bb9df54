package de.elbelio.tourenplaner.client.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only table of text rows under a fixed header (the waypoint lists).
 */
class StringRowsTableModel extends AbstractTableModel {
	private static final long serialVersionUID = -1;

	final String[] header;
	private final List<String[]> rows = new ArrayList<>();

	StringRowsTableModel(String[] header) {
		this.header = header;
	}

	/** takes the rows; nothing changes (the selection stays) if they equal the shown ones */
	void setRows(List<String[]> newRows) {
		if (newRows.size() == rows.size()) {
			boolean same = true;
			for (int i = 0; same && i < newRows.size(); i++)
				same = Arrays.equals(newRows.get(i), rows.get(i));
			if (same)
				return;
		}
		rows.clear();
		rows.addAll(newRows);
		fireTableDataChanged();
	}

	List<String[]> getRows() {
		return rows;
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return header.length;
	}

	@Override
	public String getColumnName(int column) {
		return header[column];
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return rows.get(rowIndex)[columnIndex];
	}
}
