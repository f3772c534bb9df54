/*
 * Lets the user add a staff member to an operation in a chosen role, using one combo box for the
 * role and one for the person, both filled from database queries. The person list is rebuilt each
 * time the role changes, so it leaves out staff who already hold that role in the operation. The
 * constructor that takes a ParticipateModel loads the role list first, because the person query
 * reads the role selection. saveData checks both selections, writes them into the model's
 * ParticipateID and inserts the row through ParticipateModel.store.
 */
package pl.jaldano.ecdbc.forms.participate;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import pl.jaldano.ecdbc.EcdbcMsg;
import pl.jaldano.ecdbc.forms.EditForm;
import pl.jaldano.ecdbc.forms.FieldHighLighter;
import pl.jaldano.ecdbc.forms.db.DBComboBoxModel;
import pl.jaldano.ecdbc.forms.operation.OperationID;
import pl.jaldano.ecdbc.forms.staff.StaffID;

public class ParticipateAddForm extends EditForm {
    /**
     * Holds the ParticipateID whose operation scopes the person query and which refreshModel fills
     * before storing; only the second constructor sets it.
     */
    ParticipateModel participateModel;
    private JComboBox cmbPerson;
    private JComboBox cmbRole;
    private JLabel lblPerson;
    private JLabel lblRole;

    public ParticipateAddForm() {
        setTitle("Add participate");
        initComponents();
    }
    
    public ParticipateAddForm(ParticipateModel participateModel) throws SQLException {
        setTitle("Add participate");
        this.participateModel = participateModel;
        initComponents();
        // Must run before the person model is built, since getCmbPersonModel branches on whether a
        // role is selected and reads that role's value.
        cmbRole.setModel(getCmbRoleModel());
        cmbPerson.setModel(getCmbPersonModel());
    }
    
    private DBComboBoxModel getCmbPersonModel() throws SQLException {
        String sql = "";
        // With a role selected, lists staff of the operation's hospital minus those who already
        // have a participates row for the same hospital, operation number and role; e.g. with
        // hospital H1, operation 12 and role value R, anyone already stored as (H1, 12, R) is left
        // out. With no role selected, every staff member of that hospital is listed.
        if (cmbRole.getSelectedIndex() != -1 ) {
            OperationID operationID = participateModel.getParticipateID().getOperationID();
            // staff of the hospital not yet taking part in this operation in the selected role
            sql =
                "select distinct last_name || ' ' || first_name as name, staff_code " +
                                "from staff " +
                                "where hospital_code = '" + operationID.getHospitalCode() + "' " +
                                    "and " +
                                    "staff_code not in (" +
                                                       "select " +
                                                       "staff_code " +
                                                       "from " +
                                                       "participates " +
                                                       "where " +
                                                           "hospital_code = '" + operationID.getHospitalCode() + "' " +
                                                           "and " +
                                                           "operation_no = " + operationID.getOperationNo() + " " +
                                                           "and " +
                                                           "staff_role_name = '" + ((DBComboBoxModel)cmbRole.getModel()).getValue() +"'" +
                                                       ")";
        }
        else {
            sql = "select distinct last_name || ' ' || first_name as name, staff_code from staff where hospital_code = '" + participateModel.getParticipateID().getOperationID().getHospitalCode() + "'";
        }
        return new DBComboBoxModel(sql);
    }
    
    private DBComboBoxModel getCmbRoleModel() throws SQLException {
        // Offers only roles whose can_participate flag is 't', without duplicates and sorted by
        // name.
        String sql = "select distinct staff_role_name from dict_staff_role where can_participate = \'t\' order by staff_role_name";
        return new DBComboBoxModel(sql);
    }
    
    private void initComponents() {
        lblRole = new JLabel();
        lblPerson = new JLabel();
        cmbRole = new JComboBox<>();
        cmbPerson = new JComboBox<>();

        // Style 0 is Font.PLAIN, so every label and combo box uses the same plain 10-point Dialog
        // font.
        lblRole.setFont(new Font("Dialog", 0, 10));
        lblRole.setText("Role");
        
        lblPerson.setFont(new Font("Dialog", 0, 10));
        lblPerson.setText("Person");
        
        cmbRole.setFont(new Font("Dialog", 0, 10));
        // The constructor that takes a ParticipateModel replaces this model with one loaded from
        // the database.
        cmbRole.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        // Every action event from the role box rebuilds the person list so it matches the selected
        // role.
        cmbRole.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmbRoleActionPerformed(evt);
            }
        });
        
        cmbPerson.setFont(new Font("Dialog", 0, 10));
        cmbPerson.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Labels sit in one column aligned to their right edge, and the combo boxes sit in a
        // second column with a preferred width of 284 that can stretch without limit.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.LEADING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, lblPerson)
                    .add(GroupLayout.TRAILING, lblRole))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(cmbPerson, GroupLayout.DEFAULT_SIZE, 284, Short.MAX_VALUE)
                    .add(cmbRole, GroupLayout.DEFAULT_SIZE, 284, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Each label shares a baseline with its combo box, the role row comes first, and the
        // trailing gap takes up any extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.LEADING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblRole)
                    .add(cmbRole, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblPerson)
                    .add(cmbPerson, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }
    
    private void cmbRoleActionPerformed(ActionEvent evt) {
        try {
            // If the query fails, the old person model stays in place and the error is shown as a
            // non-critical message tagged PaAF_161.
            cmbPerson.setModel(getCmbPersonModel());
        } catch (SQLException e) {
            EcdbcMsg.nonCriticalError("PaAF_161", EcdbcMsg.getSQLExceptionMessages(e));
        }
        
    }
    
    /**
     * Copies both selections into the shared ParticipateID; the staff member's hospital code comes
     * from the operation, which matches the person query listing only that hospital's staff.
     */
    private void refreshModel() {
        ParticipateID participateID = participateModel.getParticipateID();
        
        StaffID staffID = new StaffID();
        staffID.setHospitalCode(participateID.getOperationID().getHospitalCode());
        staffID.setStaffCode(((DBComboBoxModel)cmbPerson.getModel()).getValue());
        
        participateID.setStaffID(staffID);
        
        participateID.setStaffRoleName(((DBComboBoxModel)cmbRole.getModel()).getValue());
    }

    @Override
    public boolean saveData(FieldHighLighter fieldHighLighter) {
        boolean success = true;
        
        // Old marks are cleared first so a field fixed since the last attempt loses its highlight;
        // both boxes are checked before returning, so two empty boxes are both marked in one pass.
        fieldHighLighter.unHighLight(cmbRole);
        if (cmbRole.getSelectedIndex() == -1) {
            fieldHighLighter.highLight(cmbRole);
            success = false;
        }
        
        fieldHighLighter.unHighLight(cmbPerson);
        if (cmbPerson.getSelectedIndex() == -1) {
            fieldHighLighter.highLight(cmbPerson);
            success = false;
        }
        
        // The model is updated and stored only when both selections exist; a failed insert sets
        // the result to false and is reported as PaAF_200, so true means the row was inserted.
        if (success) {
            refreshModel();
            try {
                participateModel.store();
            } catch (SQLException e) {
                success = false;
                EcdbcMsg.nonCriticalError("PaAF_200", EcdbcMsg.getSQLExceptionMessages(e));
            }
        }
                
        return success;
    }
}
