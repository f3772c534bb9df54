/*
 * Key of an operation row: a hospital code and an operation number, with value equality and a text
 * form that joins the two with an underscore, so code H and number 5 give H_5.
 */
package pl.jaldano.ecdbc.forms.operation;

import pl.jaldano.ecdbc.forms.db.DBRowID;

public class OperationID implements DBRowID {
    private String hospitalCode;
    private int operationNo;

    public OperationID() {
    }

    public OperationID(String hospitalCode, int operationNo) {
        this.hospitalCode = hospitalCode;
        this.operationNo = operationNo;
    }

    public String getHospitalCode() {
        return hospitalCode;
    }

    public void setHospitalCode(String hospitalCode) {
        this.hospitalCode = hospitalCode;
    }

    public int getOperationNo() {
        return operationNo;
    }

    public void setOperationNo(int operationNo) {
        this.operationNo = operationNo;
    }

    @Override
    public String toString() {
        return(hospitalCode + "_" + operationNo);
    }

    /**
     * Two keys are equal when their hospital codes are equal and their numbers match, and an
     * object of any other type gives false.
     */
    @Override
    public boolean equals(Object object) {
        //if instance of itself
        if(this == object) {
            return true;
        }
        //if instance of OperationID
        if(object instanceof OperationID) {
            OperationID operationID = (OperationID)object;
            return (this.hospitalCode.equals(operationID.getHospitalCode()) && this.operationNo == operationID.getOperationNo());
        }
        else {
            return false;
        }
    }

    /**
     * Combines the parts as 31 times the code's hash plus the number, so equal keys always get
     * equal hashes. A null code counts as 0, so null with number 7 hashes to 7.
     */
    @Override
    public int hashCode() {
        return 31 * (hospitalCode == null ? 0 : hospitalCode.hashCode()) + operationNo;
    }


}
