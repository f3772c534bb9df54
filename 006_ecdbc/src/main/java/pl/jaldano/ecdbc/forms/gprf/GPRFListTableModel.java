/*
 * Builds the SQL that lists the gprf factors of one operation. It joins operation_factor to factor
 * on factor code, keeps only the gprf class, and filters by the operation's hospital code and
 * number. Results are sorted by factor name, and getColumnCount returns the fixed value 1.
 */
package pl.jaldano.ecdbc.forms.gprf;

import pl.jaldano.ecdbc.forms.operation.OperationID;

public class GPRFListTableModel  {
    
    private static final int columnCount = 1;
    
    /**
     * Single quotes in the hospital code are doubled, so O'B becomes O''B and the literal stays
     * valid.
     */
    public static String getSQL(OperationID operationID) {
        String sql =
                "select " +
                "factor_name, " +
                "factor.factor_code, " +
                "operation_factor.hospital_code, " +
                "operation_factor.operation_no " +
                "from operation_factor, factor" +
                " where " +
                "operation_factor.factor_code = factor.factor_code and " +
                "factor_class_name = \'gprf\' and " +
                "hospital_code = \'" + String.valueOf(operationID.getHospitalCode()).replace("'", "''") + "\' " + "and " +
                "operation_no = " + operationID.getOperationNo() + " " +
                "order by factor_name";
        return sql;
    }
    public static int getColumnCount() {
        return columnCount;
    }
}
