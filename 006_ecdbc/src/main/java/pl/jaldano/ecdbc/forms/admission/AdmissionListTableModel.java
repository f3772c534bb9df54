/*
 * Builds the query listing one patient's admissions, newest admission date first, and reports a
 * single display column.
 */
package pl.jaldano.ecdbc.forms.admission;

import pl.jaldano.ecdbc.forms.patient.PatientID;

public class AdmissionListTableModel {

	private static final int columnCount=1;
	
	public static String getSQL(PatientID patientID) {
		String sql=	"select " +
						"date_of_admission, " +
						"hospital_code ," +
						"admission_no " +
					"from " +
						"admission " +
					"where " +
						"hospital_code = '" + quoteLiteral(patientID.getHospitalCode()) + "' " +
					"and " +
						"patient_no = " + patientID.getPatientNo() + " " +
					"order by " +
						"date_of_admission desc";
		return sql;
	}

	public static int getColumnCount(){
		return columnCount;
	}

	/**
	 * Doubles each single quote so the code stays inside its quoted literal, e.g. a'b becomes
	 * a''b; null passes through.
	 */
	private static String quoteLiteral(String value) {
		return (value == null) ? null : value.replace("'", "''");
	}

}
