/*
 * Identifies one participates row by its operation, its staff member and its role name, and
 * defines equality over all three so IDs can be compared as keys.
 */
package pl.jaldano.ecdbc.forms.participate;

import pl.jaldano.ecdbc.forms.db.DBRowID;
import pl.jaldano.ecdbc.forms.operation.OperationID;
import pl.jaldano.ecdbc.forms.staff.StaffID;

public class ParticipateID implements DBRowID {
    private OperationID operationID;
    private StaffID staffID;
    private String staffRoleName;

    public OperationID getOperationID() {
        return operationID;
    }

    public void setOperationID(OperationID operationID) {
        this.operationID = operationID;
    }

    public StaffID getStaffID() {
        return staffID;
    }

    public void setStaffID(StaffID staffID) {
        this.staffID = staffID;
    }

    public String getStaffRoleName() {
        return staffRoleName;
    }

    public void setStaffRoleName(String staffRoleName) {
        this.staffRoleName = staffRoleName;
    }
    
    @Override
    public boolean equals(Object object){
        if (this == object){
            return true;
        }
        else if (object instanceof ParticipateID){
            ParticipateID participateID = (ParticipateID)object;
            // Two IDs are equal only when operation, staff and role name all match, each compared
            // with its own equals.
            return  operationID.equals(participateID.getOperationID()) &&
                    staffID.equals(participateID.getStaffID()) &&
                    staffRoleName.equals(participateID.getStaffRoleName());
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode(){
        // Hashes only the operation and staff parts, with null counting as 0, so equal IDs always
        // hash alike while IDs differing only in role share a hash; e.g. part hashes 5 and 3 give
        // 31*5+3 = 158.
        return 31 * (operationID == null ? 0 : operationID.hashCode()) + (staffID == null ? 0 : staffID.hashCode());
    }
}
