/*
 * Builds an OperationFactorID from the current row of a ResultSet by reading operation_no,
 * hospital_code and factor_code by column name, so any query it serves must return columns with
 * those names.
 */
package pl.jaldano.ecdbc.forms.operation;

import java.sql.ResultSet;
import java.sql.SQLException;

import pl.jaldano.ecdbc.forms.db.DBRowID;
import pl.jaldano.ecdbc.forms.db.DBRowIDCreator;

public class OperationFactorIDCreator implements DBRowIDCreator {

    @Override
    public DBRowID getDBRowID(ResultSet rs) throws SQLException {
        OperationFactorID operationFactorID = new OperationFactorID();
        operationFactorID.setOperationID(new OperationID());
        operationFactorID.getOperationID().setOperationNo(rs.getInt("operation_no"));
        operationFactorID.getOperationID().setHospitalCode(rs.getString("hospital_code"));
        operationFactorID.setFactorCode(rs.getString("factor_code"));
        return operationFactorID;
    }

}
