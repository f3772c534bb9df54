/*
 * Supplies the query and the column count for listing the 'nca' factors recorded for one patient.
 */
package pl.jaldano.ecdbc.forms.nca;

import pl.jaldano.ecdbc.forms.patient.PatientID;

public class NCAListTableModel {
    private static final int columnCount = 1;

    public static String getSQL(PatientID patientID) {
        String sql;
        // Joins patient_factor to factor to get the names, with the key columns after factor_name.
        // Quotes in the hospital code are doubled to keep it one literal, and rows sort by name.
        sql = "select factor_name, patient_factor.hospital_code, patient_factor.patient_no, patient_factor.factor_code "
                + "from patient_factor, factor "
                + "where patient_factor.factor_code = factor.factor_code "
                + "and factor_class_name = 'nca' "
                + "and hospital_code = '" + String.valueOf(patientID.getHospitalCode()).replace("'", "''") + "' "
                + "and "
                + "patient_no = "  + patientID.getPatientNo() + " "
                + "order "
                + "by factor_name";

        return sql;
    }

    public static int getColumnCount() {
        return columnCount;
    }

}
