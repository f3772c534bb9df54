package pl.jaldano.ecdbc.forms.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.table.AbstractTableModel;

import pl.jaldano.ecdbc.EcdbcDataSource;
import pl.jaldano.ecdbc.EcdbcMsg;

/**
 * DBTableModel2 is the model of DBTable, reading cell values directly from the result set without a cell cache
 */
@SuppressWarnings("serial")
public class DBTableModel2 extends AbstractTableModel {

	private String sql;
	private int rowCount;
	private int columnCount;

	private DBRowIDCreator dBRowIDCreator;
	private DBCellValueCreator dBCellValueCreator = new DBCellValueCreator();

	/**
	 * The connection and statement are created on the first requery and reused by every later one.
	 * Each requery replaces rs.
	 */
	private Connection conn;
	private Statement stat;
	private ResultSet rs;

	/** Creates a new instance of DBTableModel2 */
	public DBTableModel2() {
		this.columnCount = 0;
		this.rowCount = 0;
	}

	/** Creates a new instance of DBTableModel2 */
	public DBTableModel2(String sql, int columnCount) {
		// The query runs at construction.
		this.sql = sql;
		this.columnCount = columnCount;
		this.requery();
	}

	public int getColumnCount() {
		return this.columnCount;
	}

	private void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	public int getRowCount() {
		return this.rowCount;
	}

	/**
	 * Method creates cell values by using DBCellValueCreator.getValueAt(int rowIndex, int columnIndex, ResultSet rs). The creator can be
	 * replaced by setDBCellValueCreator(DBCellValueCreator) method
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {

		// When a read fails, the error is shown and the cell displays null.
		Object result = null; // default value when execution problem occured
		try {
			// Every cell read moves the shared cursor, which is why the statement is scrollable.
			result = this.dBCellValueCreator.getValueAt(rowIndex, columnIndex, rs);
		} catch (SQLException e) {
			EcdbcMsg.nonCriticalError(null, "DBTM2_60", e.getMessage());
		}

		return result;
	}

	/** Method creates DBRowID by using DBRowIDCreator set by setDBRowIDCreator(DBRowIDCreator) */
	public DBRowID getDBRowID(int rowIndex) throws SQLException {
		// Row index 0 maps to result row 1.
		rs.absolute(rowIndex + 1);

		return this.dBRowIDCreator.getDBRowID(rs);
	}

	/**
	 * Method for passing SQL string to the Model.
	 * 
	 * @param sql
	 *            sql query that will be executed
	 * @param columnCount
	 *            number of columns returned by sql
	 */

	public void setSQL(String sql, int columnCount) {
		this.columnCount = columnCount;
		this.sql = sql;
		this.requery();
	}

	/** Method makes model empty, deleting all the rows. */
	public void clearSQL() {
		// rs is left as it is. With rowCount 0 the table requests no cells.
		this.sql = "";
		this.rowCount = 0;
		this.fireTableStructureChanged();
	}

	/**
	 * Method responsible for querying database and getting the result set.<br />
	 * ResultSet is scrollable and read only.
	 * 
	 * @see ResultSet
	 */
	public synchronized void requery() {
		// The method is synchronized so that concurrent requeries cannot both create a connection
		// or statement, or interleave cursor moves.
		if (conn == null) {
			conn = EcdbcDataSource.getInstance().getConnection();
		}

		try {
			if (stat == null) {
				// A scroll-insensitive, read-only result set allows the last() and absolute()
				// jumps used for counting and cell reads.
				stat = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			}
			rs = stat.executeQuery(sql);
			// last() plus getRow() gives the row count: 25 rows give 25, and an empty result gives
			// 0.
			rs.last();
			this.rowCount = rs.getRow();
		} catch (SQLException e) {
			// On failure rowCount is reset to 0, and the structure change is still
			// fired.
			this.rowCount = 0;
			EcdbcMsg.criticalError(null, "DBTM2_96", e.getMessage());
		}
		// A structure change rather than a data change is fired, because columnCount may have
		// changed.
		this.fireTableStructureChanged();
	}

	/** get DBRowIDCreator, that will be used for creating DBRowIDs */
	public DBRowIDCreator getDBRowIDCreator() {
		return dBRowIDCreator;
	}

	/** set DBRowIDCreator, that will be used for creating DBRowIDs */
	public void setDBRowIDCreator(DBRowIDCreator dBRowIDCreator) {
		this.dBRowIDCreator = dBRowIDCreator;
	}

	/** get DBCellValueCreator, that will be used for creating cell values of this DBTableModel2 */
	public DBCellValueCreator getDBCellValueCreator() {
		return dBCellValueCreator;
	}

	/** set DBCellValueCreator, that will be used for creating cell values of this DBTableModel2 */
	public void setDBCellValueCreator(DBCellValueCreator dBCellValueCreator) {
		this.dBCellValueCreator = dBCellValueCreator;
	}
}
