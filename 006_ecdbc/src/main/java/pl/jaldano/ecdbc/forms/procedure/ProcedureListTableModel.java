package pl.jaldano.ecdbc.forms.procedure;

import pl.jaldano.ecdbc.forms.operation.OperationID;

/**
 * Supplies the SQL and column count for the procedure list table.
 * 
 */
public class ProcedureListTableModel {
    /**
     * Number of columns
     */
    static private final int columnCount = 2;

    /**
     * Get SQL to fill this kind of model
     * 
     * @param operationID operation which list shall be shown
     * @return sql string
     */
    public static String getSQL(OperationID operationID) {
        String sql = "select priority, factor_name, factor.factor_code, operation_factor.hospital_code, operation_factor.operation_no from operation_factor, factor where "
                        + "operation_factor.factor_code = factor.factor_code and factor_class_name = 'procedure' and hospital_code = '"
                        + operationID.getHospitalCode() + "' and operation_no = " + operationID.getOperationNo() + " "
                        + "order by " + "priority";
        return sql;
    }

    /**
     * @return number of columns
     */
    public static int getColumnCount() {
        return columnCount;
    }
}
