package pl.jaldano.ecdbc.forms.db;

import java.awt.Dimension;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;

/**
 * DBTable is responsible for showing user a query performed on database.<br />
 * <br />
 * Methods called by clients:<br />
 * setSQL(String sql, int columnCount)<br />
 * clearSQL() - it makes table empty<br />
 * requery()<br />
 * getDBRowID()<br />
 * getDBRowID(int row)<br />
 * addDBTableSelectionListener(DBTableSelectionListener)<br />
 * removeDBTableSelectionListener(DBTableSelectionListener)<br />
 */
@SuppressWarnings("serial")
public class DBTable extends JTable {

	/**
	 * Iterating a synchronized list requires holding its lock, which valueChanged does.
	 */
	private List<DBTableSelectionListener> listeners = Collections.synchronizedList(new ArrayList<DBTableSelectionListener>());
	private DBTableModel2 dBTableModel2;
	private boolean selectionLock;

	/** Creates a new instance of DBTable */
	public DBTable() {
		init();
	}

	/**
	 * Setting the SQL runs the query immediately.
	 */
	public DBTable(String sql, int columnCount) {
		init();
		dBTableModel2.setSQL(sql, columnCount);

	}

	private void init() {
		this.setIntercellSpacing(new Dimension(0, 0));
		this.setShowGrid(false);
		this.setTableHeader(null);

		dBTableModel2 = new DBTableModel2();
		this.setModel(dBTableModel2);

		// With single selection, the selected row and the maximum selection index are the same
		// row.
		this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); // set selection mode
	}

	/**
	 * Client responsible for specifying sql that will be used for creating rows of the table. Number of the columns returned by the sql must
	 * also be specified.
	 * 
	 * @param sql
	 *            - the query string to access database
	 * @param columnCount
	 *            - number of column returned by the query, meaning number of columns in the table
	 */
	public void setSQL(String sql, int columnCount) {
		this.dBTableModel2.setSQL(sql, columnCount);
	}

	/** This method makes the table empty */
	public void clearSQL() {
		this.dBTableModel2.clearSQL();
	}

	/** Client can requery database */
	public void requery() {
		this.dBTableModel2.requery();
	}

	public void setDBRowIDCreator(DBRowIDCreator dBRowIDCreator) {
		((DBTableModel2) this.getModel()).setDBRowIDCreator(dBRowIDCreator);
	}

	/**
	 * The selected view row is passed straight to the model as its row index. With no selection it
	 * is -1.
	 */
	public DBRowID getDBRowID() throws SQLException {
		return this.dBTableModel2.getDBRowID(this.getSelectedRow());
	}

	public DBRowID getDBRowID(int row) throws SQLException {
		return this.dBTableModel2.getDBRowID(row);
	}

	/** Method adds DBTableSelectionListeners */
	public void addDBTableSelectionListener(DBTableSelectionListener listener) {
		listeners.add(listener);
	}

	/** Method removes DBTableSelectionListeners */
	public void removeDBTableSelectionListener(DBTableSelectionListener listener) {
		listeners.remove(listener);
	}

	/** This method overrides the JTable valueChanged(ListSelectionEvent e) method */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// The JTable handling is kept so the selection still repaints.
		super.valueChanged(e); // for the proper table render

		// update listener when selection is changed
		if (!e.getValueIsAdjusting() && !isSelectionLock()) {
			DBTableSelectionEvent evt = new DBTableSelectionEvent();
			// The row is -1 when the selection is empty, so listeners should check selectionEmpty.
			evt.setRow(this.getSelectionModel().getMaxSelectionIndex());
			evt.setSource(this);
			evt.setSelectionEmpty(this.getSelectionModel().isSelectionEmpty());
			synchronized (listeners) {
				for (DBTableSelectionListener listener : listeners) {
					listener.valueChanged(evt);
				}
			}
		}

	}

	public boolean isSelectionLock() {
		return selectionLock;
	}

	public void setSelectionLock(boolean selectionLock) {
		this.selectionLock = selectionLock;
	}

	public DBTableModel2 getDBTableModel2() {
		return dBTableModel2;
	}

	/**
	 * Replaces only the model used by setSQL, requery and getDBRowID. The JTable model installed
	 * in init is not changed.
	 */
	public void setDBTableModel2(DBTableModel2 dBTableModel2) {
		this.dBTableModel2 = dBTableModel2;
	}
}
