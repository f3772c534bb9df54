/*
 * Holds the two patient-list queries, one labelled by full name and one by local ID. Each returns
 * the label, min(valid) and the patient key, with one row per patient, sorted case-insensitively
 * by the label.
 */
package pl.jaldano.ecdbc.forms.patient;

public class PatientListTableModel {
    private static final int columnCount = 1;
    /**
     * The left outer joins keep patients with no admissions or operations. min over the text
     * values puts f before t, so one f row makes the patient f, and a patient with no non-null
     * value gets null.
     */
    private static final String sqlName = "select last_name || ' ' || first_name, min(valid),patient.hospital_code, patient.patient_no from patient left outer join admission "
            + "on "
            + "patient.hospital_code = admission.hospital_code "
            + "and "
            + "patient.patient_no = admission.patient_no "
            + "left outer join operation "
            + "on "
            + "admission.hospital_code = operation.hospital_code "
            + "and "
            + "admission.admission_no = operation.admission_no "
            + "group by last_name, first_name, patient.hospital_code, patient.patient_no "
            + "order by upper(last_name || ' ' || first_name)";

    /**
     * Same shape as the name query, with patient_local_id in column 1 so the same cell value
     * creator can read either query.
     */
    private static final String sqlLocalID = "select patient_local_id, min(valid),patient.hospital_code, patient.patient_no from patient left outer join admission "
            + "on "
            + "patient.hospital_code = admission.hospital_code "
            + "and "
            + "patient.patient_no = admission.patient_no "
            + "left outer join operation "
            + "on "
            + "admission.hospital_code = operation.hospital_code "
            + "and "
            + "admission.admission_no = operation.admission_no "
            + "group by patient_local_id, patient.hospital_code, patient.patient_no "
            + "order by upper(patient_local_id)";
    public static String getNamesSQL() { return sqlName; }
    public static String getLocalIDSQL() { return sqlLocalID; }
    public static int getColumnCount() { return columnCount; }
}
