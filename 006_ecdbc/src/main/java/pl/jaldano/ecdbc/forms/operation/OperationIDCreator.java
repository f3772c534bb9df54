/*
 * Builds an OperationID from the current ResultSet row by reading hospital_code and operation_no
 * by column name, so the query it serves must return both.
 */
package pl.jaldano.ecdbc.forms.operation;

import java.sql.ResultSet;
import java.sql.SQLException;

import pl.jaldano.ecdbc.forms.db.DBRowID;
import pl.jaldano.ecdbc.forms.db.DBRowIDCreator;

public class OperationIDCreator implements DBRowIDCreator {

    @Override
    public DBRowID getDBRowID(ResultSet rs) throws SQLException {
        OperationID operationID = new OperationID();
        operationID.setHospitalCode(rs.getString("hospital_code"));
        operationID.setOperationNo(rs.getInt("operation_no"));
        return operationID;
    }

}
