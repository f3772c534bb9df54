/*
 * Builds the display value of one patient-list row from a scrollable result set by reading the
 * label and the valid flag.
 */
package pl.jaldano.ecdbc.forms.patient;

import java.sql.ResultSet;
import java.sql.SQLException;

import pl.jaldano.ecdbc.forms.db.DBCellValueCreator;

public class PatientListCellValueCreator extends DBCellValueCreator {

    @Override
    public synchronized PatientListCellValue getValueAt(int rowIndex, int columnIndex, ResultSet rs) throws SQLException {
        PatientListCellValue result = new PatientListCellValue();

        // JDBC rows count from 1 and table rows from 0, so row 0 maps to absolute row 1; moving
        // the shared cursor and then reading is why the method is synchronized.
        rs.absolute(rowIndex + 1);
        
        result.setName(rs.getString(1));
        // Only the exact string t counts as valid; f or a null from the query reads as not valid.
        result.setValid("t".equals(rs.getString(2)));
        
        return result;
    }

}
