/*
 * Builds an AdmissionID from the admission_no and hospital_code columns of the current result-set
 * row, serving as the DBRowIDCreator for admission rows.
 */
package pl.jaldano.ecdbc.forms.admission;

import java.sql.ResultSet;
import java.sql.SQLException;

import pl.jaldano.ecdbc.forms.db.DBRowID;
import pl.jaldano.ecdbc.forms.db.DBRowIDCreator;

public class AdmissionIDCreator implements DBRowIDCreator{

	public DBRowID getDBRowID(ResultSet rs) throws SQLException {
		AdmissionID admissionID=new AdmissionID();
		admissionID.setAdmissionNo(rs.getInt("admission_no"));
		admissionID.setHospitalCode(rs.getString("hospital_code"));
		return admissionID;
	}

}
