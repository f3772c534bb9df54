/*
 * Inserts and deletes one participates row for the ParticipateID it holds. Building the model from
 * an OperationID leaves staff and role unset, and store reads them, so a caller such as
 * ParticipateAddForm.refreshModel must fill them first. store and delete both open the connection
 * on demand through init and bind the four key values as parameters in the same order. dispose
 * closes what init opened.
 */
package pl.jaldano.ecdbc.forms.participate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.ListIterator;

import pl.jaldano.ecdbc.EcdbcDataSource;
import pl.jaldano.ecdbc.forms.db.DBEntityModel;
import pl.jaldano.ecdbc.forms.db.DBField;
import pl.jaldano.ecdbc.forms.operation.OperationID;

public class ParticipateModel implements DBEntityModel {
    private ParticipateID participateID;
    private Connection conn;
    private Statement stat;
    private ResultSet rs;

    public ParticipateModel(ParticipateID participateID) {
        this.participateID = participateID;
    }
    
    public ParticipateModel(OperationID operationID) {
        this.participateID = new ParticipateID();
        this.participateID.setOperationID(operationID);
    }
    
    /**
     * Opens the connection and statement only on first use, so repeated store or delete calls
     * reuse them.
     */
    private void init() throws SQLException {
        if (conn == null) {
            conn = EcdbcDataSource.getInstance().getConnection();
        }
        if (stat == null) {
            stat = conn.createStatement();
        }
    }
    
    /**
     * Joins the field names and placeholders into one insert, giving "insert into participates
     * (hospital_code, operation_no, staff_code, staff_role_name) values (?, ?, ?, ?)"; the first
     * field is taken before the loop so commas fall only between entries.
     */
    private String getStoreSQL() {
        String sql = "";
        
        ArrayList<DBField> fields = new ArrayList<>();
        fields.add(new DBField("hospital_code", "?"));
        fields.add(new DBField("operation_no", "?"));
        fields.add(new DBField("staff_code", "?"));
        fields.add(new DBField("staff_role_name", "?"));
        
        ListIterator<DBField> it = fields.listIterator();
        DBField currentField = it.next();
        String names = currentField.getName();
        String values = currentField.getValue();
        while (it.hasNext()) {
            currentField = it.next();
            names = names + ", " + currentField.getName();
            values = values + ", " + currentField.getValue();
        }
        
        sql = "insert into participates (" + names + ") values (" + values + ")";
        
        return sql;
    }
    
    @Override
    public void store() throws SQLException {
        init();
        try (PreparedStatement ps = conn.prepareStatement(getStoreSQL())) {
            // Parameter positions follow the field order in getStoreSQL; the staff member's own
            // hospital code is not bound, since the row holds only the operation's hospital code.
            ps.setString(1, participateID.getOperationID().getHospitalCode());
            ps.setInt(2, participateID.getOperationID().getOperationNo());
            ps.setString(3, participateID.getStaffID().getStaffCode());
            ps.setString(4, participateID.getStaffRoleName());
            ps.executeUpdate();
        }
    }

    /**
     * Has no body, so calling it leaves the ID unchanged.
     */
    @Override
    public void restore() throws SQLException {
    }

    @Override
    public void delete() throws SQLException {
        init();
        // Removes only the row matching all four key values, so other roles of the same person in
        // the same operation remain.
        String sql = "delete from participates where hospital_code = ? " +
                        "and " +
                        "operation_no = ? " +
                        "and " +
                        "staff_code = ? " +
                        "and " +
                        "staff_role_name = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, participateID.getOperationID().getHospitalCode());
            ps.setInt(2, participateID.getOperationID().getOperationNo());
            ps.setString(3, participateID.getStaffID().getStaffCode());
            ps.setString(4, participateID.getStaffRoleName());
            ps.executeUpdate();
        }
    }

    public ParticipateID getParticipateID() {
        return participateID;
    }

    public void setParticipateID(ParticipateID participateID) {
        this.participateID = participateID;
    }
    
    /**
     * Closes the result set, then the statement, then the connection, skipping any that is null.
     */
    @Override
    public void dispose() throws SQLException {
        if (rs != null) {
            rs.close();
        }
        if (stat != null) {
            stat.close();
        }
        if (conn != null) {
            conn.close();
        }
    }
}
