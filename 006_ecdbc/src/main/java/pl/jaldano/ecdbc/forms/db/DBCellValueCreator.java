/*
 * Returns one cell as text by moving the result set to the row; indexes are zero-based here.
 */
package pl.jaldano.ecdbc.forms.db;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DBCellValueCreator {

	public Object getValueAt(int rowIndex, int columnIndex, ResultSet rs) throws SQLException {

		rs.absolute(rowIndex + 1);
		return rs.getString(columnIndex + 1);// zaczynamy indeksować od 1
	}
}
