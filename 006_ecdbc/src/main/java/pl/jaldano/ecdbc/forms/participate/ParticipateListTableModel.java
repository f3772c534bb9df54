/*
 * Builds the query for the participants list: staff joined to participates on hospital and staff
 * code, with each name shown as last then first, optionally limited to one operation and sorted by
 * name.
 */
package pl.jaldano.ecdbc.forms.participate;

import pl.jaldano.ecdbc.forms.operation.OperationID;

public class ParticipateListTableModel {
    private final static int columnCount = 2;

    public static String getSQL(OperationID operationID) {
        // Besides the name and role, the select carries the three key columns that
        // ParticipateIDCreator reads.
        String sqlSelect =  "select last_name || \' \' || first_name as name, " +
                            "participates.staff_role_name, " +
                            "participates.hospital_code, " +
                            "participates.staff_code, " +
                            "participates.operation_no " +
                            "from staff, participates " +
                            "where staff.hospital_code = participates.hospital_code and staff.staff_code = participates.staff_code";
        String sqlWhere = "";
        // A null operation gives the participations of every operation; otherwise the filter is
        // appended with quotes doubled, e.g. hospital O'X and operation 7 give "and
        // participates.hospital_code = 'O''X' and participates.operation_no = 7".
        if (operationID != null) {
            sqlWhere =   "and participates.hospital_code = \'" + String.valueOf(operationID.getHospitalCode()).replace("'", "''") + "\' " +
                            "and " +
                            "participates.operation_no = " + operationID.getOperationNo();
        }
        String sqlOrderBy = "order by name";
        return sqlSelect + " " + sqlWhere + " " + sqlOrderBy;
    }
    
    public static int getColumnCount() {
        return columnCount;
    }
}
