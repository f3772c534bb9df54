/*
 * Builds a ParticipateID from the current result-set row by reading the hospital_code,
 * operation_no, staff_code and staff_role_name columns, the key columns that
 * ParticipateListTableModel's query selects.
 */
package pl.jaldano.ecdbc.forms.participate;

import java.sql.ResultSet;
import java.sql.SQLException;

import pl.jaldano.ecdbc.forms.db.DBRowID;
import pl.jaldano.ecdbc.forms.db.DBRowIDCreator;
import pl.jaldano.ecdbc.forms.operation.OperationID;
import pl.jaldano.ecdbc.forms.staff.StaffID;

public class ParticipateIDCreator implements DBRowIDCreator {
    @Override
    public DBRowID getDBRowID(ResultSet rs) throws SQLException {
        ParticipateID participateID = new ParticipateID();
        
        participateID.setOperationID(new OperationID());
        participateID.getOperationID().setHospitalCode(rs.getString("hospital_code"));
        participateID.getOperationID().setOperationNo(rs.getInt("operation_no"));
        
        participateID.setStaffID(new StaffID());
        // The single hospital_code column fills both the operation's hospital and the staff
        // member's hospital, because a participates row carries one hospital code that the list
        // query joins to staff.
        participateID.getStaffID().setHospitalCode(rs.getString("hospital_code"));
        participateID.getStaffID().setStaffCode(rs.getString("staff_code"));
        
        participateID.setStaffRoleName(rs.getString("staff_role_name"));
        
        return participateID;
    }
}
