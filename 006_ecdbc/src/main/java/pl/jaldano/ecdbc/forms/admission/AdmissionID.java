/*
 * Identifies an admission by hospital code and admission number. equals and hashCode both use the
 * two fields, so two instances with the same code and number are interchangeable as map keys.
 * toString joins the fields with an underscore, so code "A" and number 7 give "A_7". The
 * no-argument constructor leaves the code null and the number 0 until the setters are called.
 */
package pl.jaldano.ecdbc.forms.admission;

import pl.jaldano.ecdbc.forms.db.DBRowID;

public class AdmissionID implements DBRowID {
    private String hospitalCode;
    private int admissionNo;

    public AdmissionID() {
    }

    public AdmissionID(String hospitalCode, int admissionNo) {
        this.hospitalCode = hospitalCode;
        this.admissionNo = admissionNo;
    }

    public String getHospitalCode() {
        return hospitalCode;
    }

    public void setHospitalCode(String hospitalCode) {
        this.hospitalCode = hospitalCode;
    }

    public int getAdmissionNo() {
        return admissionNo;
    }

    public void setAdmissionNo(int admissionNo) {
        this.admissionNo = admissionNo;
    }

    @Override
    public String toString() {
        return(hospitalCode + "_" + admissionNo);
    }

    @Override
    public boolean equals(Object object) {
        if(this == object) {
            return true;
        }
        if(object instanceof AdmissionID) {
            AdmissionID admissionID = (AdmissionID)object;
            return (this.hospitalCode.equals(admissionID.getHospitalCode()) && this.admissionNo == admissionID.getAdmissionNo());
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // A null code hashes as 0, so the hash is 31 times the code's hash plus the number, for
        // example 31 * 0 + 7 = 7.
        int result = (hospitalCode == null) ? 0 : hospitalCode.hashCode();
        return 31 * result + admissionNo;
    }
}
