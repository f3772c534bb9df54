/*
 * Key of an operation_factor row: an OperationID plus a factor code, compared by value so
 * instances can act as keys in hashed collections.
 */
package pl.jaldano.ecdbc.forms.operation;

import pl.jaldano.ecdbc.forms.db.DBRowID;

public class OperationFactorID implements DBRowID{

    private OperationID operationID;
    private String factorCode;

    public String getFactorCode() {
        return factorCode;
    }

    public void setFactorCode(String factorCode) {
        this.factorCode = factorCode;
    }

    public OperationID getOperationID() {
        return operationID;
    }

    public void setOperationID(OperationID operationID) {
        this.operationID = operationID;
    }

    /**
     * Two keys are equal when both their OperationIDs and their factor codes are equal, and an
     * object of any other type gives false.
     */
    @Override
    public boolean equals(Object object) {
        //if instance of itself
        if(this == object) {
            return true;
        }
        //if instance of OperationFactorID
        if(object instanceof OperationFactorID) {
            OperationFactorID operationFactorID = (OperationFactorID)object;
            return ((this.operationID.equals(operationFactorID.getOperationID()) && this.factorCode.equals(operationFactorID.getFactorCode())));
        }
        else {
            return false;
        }
    }

    /**
     * Keys for the same factor under different operations land in the same hash bucket, and equals
     * alone tells them apart.
     */
    @Override
    public int hashCode() {
        //based on factorCode only, which equal instances always share
        return factorCode == null ? 0 : factorCode.hashCode();
    }
    
    
}
