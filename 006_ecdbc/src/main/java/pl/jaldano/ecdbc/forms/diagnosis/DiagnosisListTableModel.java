/*
 * Builds the SQL that lists one patient's diagnoses. It joins patient_factor to factor on factor
 * code, keeps only the diagnosis class, and filters by the patient's hospital code and number.
 * Rows are ordered by priority, so diagnoses added through DiagnosisAddForm, whose priority is one
 * above getMaxDiagnosisPriority(), come last.
 */
package pl.jaldano.ecdbc.forms.diagnosis;

import pl.jaldano.ecdbc.forms.patient.PatientID;

public class DiagnosisListTableModel  {
    
    private static final int columnCount = 1;
    
    public static String getSQL(PatientID patientID) {
        String sql =
                "select " +
                "factor_name, " +
                "patient_factor.hospital_code, " +
                "patient_factor.patient_no, " +
                "patient_factor.factor_code " +
                "from patient_factor, factor" +
                " where " +
                "patient_factor.factor_code = factor.factor_code and " +
                "factor_class_name = \'diagnosis\' and " +
                "hospital_code = \'" + String.valueOf(patientID.getHospitalCode()).replace("'", "''") + "\' " + "and " +
                "patient_no = " + patientID.getPatientNo() + " " +
                "order by priority";
        return sql;
    }
    public static int getColumnCount() {
        return columnCount;
    }
}
