/*
 * Base for table models that show the rows of a query supplied by a subclass. init opens a
 * scrollable read-only statement. requery runs getQuery, counts the rows and notifies listeners.
 * getValueAt reads cells by moving the cursor to the requested row.
 */
package pl.jaldano.ecdbc.forms.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import pl.jaldano.ecdbc.EcdbcDataSource;

public abstract class DBTableModel extends AbstractTableModel {

    Connection conn;
    Statement stat;
    public ResultSet data;
    public int rows;

    public abstract int getColumnCount();

    public int getRowCount() {
        return rows;
    }

    /**
     * Table indexes are 0-based and JDBC ones 1-based, so cell (0,0) reads column 1 of row 1; on a
     * SQL error the cell shows null.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {

        String result = null;

        try {
            data.absolute(rowIndex + 1);
            result = data.getString(columnIndex + 1);
        } catch (SQLException e) {
            System.err.println(e.getMessage());
        }

        return result;
    }

    public abstract String getQuery();

    protected void init() {

        conn = EcdbcDataSource.getInstance().getConnection();

        try {
            // The absolute and last calls need a scrollable result set; if it cannot be created,
            // the process ends.
            stat = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
        } catch(SQLException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    private void getData() {

        rows=0;

        try {
            data = stat.executeQuery(getQuery());
            // Moving to the last row and reading its number gives the row count; an empty or
            // failed query leaves 0.
            data.last();
            rows = data.getRow();
        } catch(SQLException e) {
            System.err.println(e.getMessage());
        }
    }

    public void requery() {
        getData();
        fireTableChanged(new TableModelEvent(this));
    }
}
