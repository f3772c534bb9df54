/*
 * Swing combo box model filled once, when built, from an SQL query. Each row becomes an item with
 * a display name and a stored value. The name is looked up in the dictionaries bundle by the first
 * column, or is the raw text when the lookup fails. With one column the value is that column,
 * otherwise the second column. Selection is set by name from Swing or by value through setValue,
 * and each change sends contentsChanged over the whole list to the listeners.
 */
package pl.jaldano.ecdbc.forms.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.ResourceBundle;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import pl.jaldano.ecdbc.EcdbcDataSource;

public class DBComboBoxModel implements ComboBoxModel {

	String sql;
	ArrayList<DBDictionaryItem> data;
	/**
	 * Null means nothing is selected: getSelectedItem then returns null and getValue returns "".
	 */
	DBDictionaryItem selectedItem = null;
	ArrayList<ListDataListener> listDataListeners;

	public DBComboBoxModel(String sql) throws SQLException {
		this.sql = sql;
		listDataListeners = new ArrayList<ListDataListener>();
		getData();
	}

	private void getData() throws SQLException {
		Connection conn = EcdbcDataSource.getInstance().getConnection();
		try {
		Statement stat = conn.createStatement();
		try {
		ResultSet rs = stat.executeQuery(sql);
		try {
		data = new ArrayList<DBDictionaryItem>();
		while (rs.next()) {
			// With one column, the same text is both the lookup key and the stored value.
			if (rs.getMetaData().getColumnCount() == 1) {
				try {
					// ResourceBundle throws MissingResourceException for a missing key or bundle,
					// and NullPointerException for a null column; the catch keeps the raw text.
					data.add(new DBDictionaryItem(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/dictionaries").getString(rs.getString(1)), rs.getString(1)));
				} catch (Exception e) {
					data.add(new DBDictionaryItem(rs.getString(1), rs.getString(1)));
				}
			} else {
				try {
					data.add(new DBDictionaryItem(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/dictionaries").getString(rs.getString(1)), rs.getString(2)));
				} catch (Exception e) {
					data.add(new DBDictionaryItem(rs.getString(1), rs.getString(2)));
				}
			}
		}
		} finally {
			// Nested finally blocks close the result set, then the statement, then the connection,
			// even when reading a row fails.
			rs.close();
		}
		} finally {
			stat.close();
		}
		} finally {
			conn.close();
		}

		ListIterator it = listDataListeners.listIterator();
		while (it.hasNext()) {
			((ListDataListener) it.next()).contentsChanged(new ListDataEvent(this, 0, 0, data.size() - 1));
		}
	}

	public void setValue(String value) {
		ListIterator it = data.listIterator();
		selectedItem = null;
		// The loop stops at the first match, so with duplicate values the earliest row wins; with
		// no match the selection stays null.
		while (it.hasNext() && selectedItem == null) {
			DBDictionaryItem currentItem = (DBDictionaryItem) it.next();
			if (currentItem.getValue().equals(value)) {
				selectedItem = currentItem;
			}
		}

		it = listDataListeners.listIterator();
		while (it.hasNext()) {
			((ListDataListener) it.next()).contentsChanged(new ListDataEvent(this, 0, 0, data.size() - 1));
		}
	}

	public String getValue() {
		String result = "";
		if (selectedItem != null) {
			result = selectedItem.getValue();
		}
		return result;
	}

	public void addListDataListener(ListDataListener l) {
		listDataListeners.add(l);
	}

	public Object getElementAt(int index) {
		return data.get(index).getName();
	}

	public Object getSelectedItem() {
		String result = null;
		if (selectedItem != null) {
			result = selectedItem.getName();
		}
		return result;
	}

	public int getSize() {
		return data.size();
	}

	public void removeListDataListener(ListDataListener l) {
		listDataListeners.remove(l);
	}

	public void setSelectedItem(Object anItem) {
		String item = (String) anItem;
		ListIterator it = data.listIterator();
		selectedItem = null;
		while (it.hasNext() && selectedItem == null) {
			DBDictionaryItem currentItem = (DBDictionaryItem) it.next();
			// The lookup is by display name, so two rows with the same translated name always
			// select the first.
			if (currentItem.getName().equals(item)) {
				selectedItem = currentItem;
			}
		}

		it = listDataListeners.listIterator();
		while (it.hasNext()) {
			((ListDataListener) it.next()).contentsChanged(new ListDataEvent(this, 0, 0, data.size() - 1));
		}
	}
}
