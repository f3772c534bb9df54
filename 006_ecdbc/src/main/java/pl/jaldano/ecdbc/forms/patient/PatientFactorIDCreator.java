/*
 * Turns the current row of a result set into a PatientFactorID key, reading hospital_code and
 * patient_no into a new PatientID and factor_code as the factor part, without moving the cursor.
 */
package pl.jaldano.ecdbc.forms.patient;

import java.sql.ResultSet;
import java.sql.SQLException;

import pl.jaldano.ecdbc.forms.db.DBRowID;
import pl.jaldano.ecdbc.forms.db.DBRowIDCreator;

public class PatientFactorIDCreator implements DBRowIDCreator {

	public DBRowID getDBRowID(ResultSet rs) throws SQLException {
		PatientFactorID patientFactorID = new PatientFactorID();
		patientFactorID.setPatientID(new PatientID());
		patientFactorID.getPatientID().setHospitalCode(rs.getString("hospital_code"));
		patientFactorID.getPatientID().setPatientNo(rs.getInt("patient_no"));
		patientFactorID.setFactorCode(rs.getString("factor_code"));
		return patientFactorID;
	}

}
