/*
 * Supplies the query for one admission's operation list: the surgery date, the name of each
 * operation's priority-1 factor and the operation key, newest first.
 */
package pl.jaldano.ecdbc.forms.operation;

import pl.jaldano.ecdbc.forms.admission.AdmissionID;

public class OperationListTableModel {

    public static final int columnCount = 2;

    public static String getSQL(AdmissionID admissionID) {
        String sql;
        String sqlSelect;
        String sqlFilter;
        String sqlOrderBy;
        // The subquery gives null for an operation that has no priority-1 factor. The always-false
        // where 0 = 1 lets the filter be appended with or. Since and binds tighter than or, the
        // filter matches the hospital code and the admission number together.
        sqlSelect = "select "
                + "date_of_surgery, "
                + "(select factor_name from operation_factor, factor where operation_factor.factor_code = factor.factor_code and operation_factor.hospital_code = operation.hospital_code and operation_factor.operation_no = operation.operation_no and priority = 1), "
                + "operation.hospital_code, "
                + "operation.operation_no "
                + "from "
                + "operation "
                + "where 0 = 1 ";
        sqlFilter = "or operation.hospital_code = '" + admissionID.getHospitalCode() + "' "
                + "and "
                + "admission_no = " + admissionID.getAdmissionNo();
        sqlOrderBy = "order by date_of_surgery desc";

        sql = sqlSelect + " " + sqlFilter + " " + sqlOrderBy;
        return sql;
    }

    public static int getColumnCount() {
        return columnCount;
    }
}
