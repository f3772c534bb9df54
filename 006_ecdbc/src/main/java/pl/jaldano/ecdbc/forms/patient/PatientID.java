/*
 * Value key of a patient row made of hospital code and patient number, with equality and hashing
 * over both so it can serve as a map or set key.
 */
package pl.jaldano.ecdbc.forms.patient;

import pl.jaldano.ecdbc.forms.db.DBRowID;

public class PatientID implements DBRowID {
    private String hospitalCode;
    private int patientNo;

    public PatientID() {
    }

    public PatientID(String hospitalCode, int patientNo) {
        this.hospitalCode = hospitalCode;
        this.patientNo = patientNo;
    }    

    public String getHospitalCode() {
        return hospitalCode;
    }

    public void setHospitalCode(String hospitalCode) {
        this.hospitalCode = hospitalCode;
    }

    public int getPatientNo() {
        return patientNo;
    }

    public void setPatientNo(int patientNo) {
        this.patientNo = patientNo;
    }

    @Override
    public String toString() {
        // Joins both parts with an underscore; hospital H1 and patient 7 give H1_7.
        return hospitalCode + "_" + patientNo;
    }

    @Override
    public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if ( !(object instanceof PatientID) ) {
      return false;
    }
    PatientID patientID = (PatientID) object;
    return (hospitalCode.equals(patientID.getHospitalCode()) && patientNo == patientID.getPatientNo());
  }

    @Override
    public int hashCode() {
        // Combines both fields so that equal keys hash alike, and a null hospital code counts as
        // 0. Example: patient number 7 adds 7 to 31 times the code's hash.
        return 31 * (hospitalCode == null ? 0 : hospitalCode.hashCode()) + patientNo;
    }
}
