/*
 * Reads the hospital_code and patient_no columns of the result set's current row into a PatientID
 * without moving the cursor.
 */
package pl.jaldano.ecdbc.forms.patient;

import java.sql.ResultSet;
import java.sql.SQLException;

import pl.jaldano.ecdbc.forms.db.DBRowID;
import pl.jaldano.ecdbc.forms.db.DBRowIDCreator;

public class PatientIDCreator implements DBRowIDCreator {

    public DBRowID getDBRowID(ResultSet rs) throws SQLException {
        PatientID patientID = new PatientID();
        patientID.setHospitalCode(rs.getString("hospital_code"));
        patientID.setPatientNo(rs.getInt("patient_no"));
        return patientID;
    }

}
