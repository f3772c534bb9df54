package pl.jaldano.ecdbc.forms.patient;

import pl.jaldano.ecdbc.forms.db.DBRowID;

public class PatientFactorID implements DBRowID{
	private PatientID patientID;
	private String factorCode;
	/**
	 * Identifies a patient factor row by patient ID plus factor code.
	 */
	public PatientID getPatientID() {
		return patientID;
	}

	public void setPatientID(PatientID patientID) {
		this.patientID = patientID;
	}

	public String getFactorCode() {
		return factorCode;
	}

	public void setFactorCode(String factorCode) {
		this.factorCode = factorCode;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (object instanceof PatientFactorID) {
			PatientFactorID patientFactorID = (PatientFactorID) object;
			// Throws NullPointerException if this object's patientID or factorCode is null.
			// hashCode below uses the same fields, so equal instances share a hash bucket.
			return patientID.equals(patientFactorID.getPatientID()) && factorCode.equals(patientFactorID.getFactorCode());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return 31 * (patientID == null ? 0 : patientID.hashCode()) + (factorCode == null ? 0 : factorCode.hashCode());
	}

}
