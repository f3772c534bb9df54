/*
 * Dialog content for attaching one more procedure to an operation: the user picks a procedure
 * group, then a procedure name, and saving writes the chosen factor code into the given
 * OperationFactorModel and stores it. Both combo boxes are filled by SQL that lists only
 * non-obsolete factors of class 'procedure' whose codes are not yet attached to the operation
 * named in the model. Choosing a group reloads the name list limited to that group. The new
 * procedure's priority is fixed when the form is built, one above the operation's current highest.
 */
package pl.jaldano.ecdbc.forms.procedure;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.jdesktop.layout.GroupLayout;

import pl.jaldano.ecdbc.EcdbcMsg;
import pl.jaldano.ecdbc.forms.EditForm;
import pl.jaldano.ecdbc.forms.FieldHighLighter;
import pl.jaldano.ecdbc.forms.db.DBComboBoxModel;
import pl.jaldano.ecdbc.forms.operation.OperationFactorModel;

public class ProcedureAddForm extends EditForm {
    /**
     * Model to be filled and stored; its operation ID supplies the hospital code and operation
     * number used in both queries.
     */
    OperationFactorModel procedureModel;
    /**
     * Priority given to the new procedure, computed once in the constructor.
     */
    int priority;
    private JComboBox cmbProcedureGroup;
    private JComboBox cmbProcedureName;
    private JLabel lblProcedureGroup;
    private JLabel lnlProcedureName;

    /**
     * Leaves procedureModel null and both combos with empty default models, so saveData on this
     * form finds no selection and returns false.
     */
    public ProcedureAddForm() {
        super();
        setTitle(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Add_procedure"));
        initComponents();
    }

    public ProcedureAddForm(OperationFactorModel procedureModel) throws SQLException {
        super();
        setTitle(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Add_procedure"));
        this.procedureModel = procedureModel;
        // Places the new procedure after the existing ones, e.g. a highest priority of 3 gives 4.
        this.priority = procedureModel.getMaxProcedurePriority() + 1;
        initComponents();
        // The group model must be set before the name model because the name query reads the group
        // combo's selection.
        this.cmbProcedureGroup.setModel(getCmbProcedureGroupModel());
        this.cmbProcedureName.setModel(getCmbProcedureNameModel());
    }

    private void initComponents() {
        this.lblProcedureGroup = new JLabel();
        this.lnlProcedureName = new JLabel();
        this.cmbProcedureGroup = new JComboBox<>();
        this.cmbProcedureName = new JComboBox<>();

        this.lblProcedureGroup.setFont(new Font("Dialog", Font.PLAIN, 10));
        this.lblProcedureGroup.setLabelFor(this.cmbProcedureGroup);
        this.lblProcedureGroup.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString(
                        "Procedure_group"));
        this.lnlProcedureName.setFont(new Font("Dialog", Font.PLAIN, 10));
        this.lnlProcedureName.setLabelFor(this.cmbProcedureName);
        this.lnlProcedureName.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString(
                        "Procedure_name"));
        this.cmbProcedureGroup.setFont(new Font("Dialog", Font.PLAIN, 10));
        // Each group change rebuilds the name list for the newly selected group.
        this.cmbProcedureGroup.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ProcedureAddForm.this.cmbProcedureGroupActionPerformed(evt);
            }
        });

        this.cmbProcedureName.setFont(new Font("Dialog", Font.PLAIN, 10));

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Swing-layout constants: parallel group 1 is leading, 2 trailing and 3 baseline, gap 0 is
        // related, and sizes -1, -2 and 32767 mean default, preferred and unbounded. Labels sit in
        // a right-aligned column and the combos stretch from 265 pixels to fill the width.
        layout.setHorizontalGroup(layout
                        .createParallelGroup(1)
                        .add(1,
                                        layout.createSequentialGroup()
                                                        .addContainerGap()
                                                        .add(layout.createParallelGroup(1).add(2, this.lnlProcedureName)
                                                                        .add(2, this.lblProcedureGroup))
                                                        .addPreferredGap(0)
                                                        .add(layout.createParallelGroup(1)
                                                                        .add(this.cmbProcedureGroup, -1, 265, 32767)
                                                                        .add(this.cmbProcedureName, -1, 265, 32767))
                                                        .addContainerGap()));
        // Two rows, group then name, each aligning label and combo on their baseline, with the
        // spare height left below.
        layout.setVerticalGroup(layout
                        .createParallelGroup(1)
                        .add(1,
                                        layout.createSequentialGroup()
                                                        .addContainerGap()
                                                        .add(layout.createParallelGroup(3).add(this.lblProcedureGroup)
                                                                        .add(this.cmbProcedureGroup, -2, -1, -2))
                                                        .addPreferredGap(0)
                                                        .add(layout.createParallelGroup(3).add(this.lnlProcedureName)
                                                                        .add(this.cmbProcedureName, -2, -1, -2))
                                                        .addContainerGap(-1, 32767)));
    }

    /**
     * A failed query is reported and the name combo keeps its previous model.
     */
    private void cmbProcedureGroupActionPerformed(ActionEvent evt) {
        try {
            this.cmbProcedureName.setModel(getCmbProcedureNameModel());
        }
        catch (SQLException e) {
            EcdbcMsg.nonCriticalError("PAF_99", e.getMessage());
        }
    }

    /**
     * Lists each group that still has at least one procedure not yet attached to this operation,
     * sorted by group name.
     */
    private DBComboBoxModel getCmbProcedureGroupModel() throws SQLException {
        String hospitalCode = this.procedureModel.getOperationFactorID().getOperationID().getHospitalCode();
        int operationNo = this.procedureModel.getOperationFactorID().getOperationID().getOperationNo();
        String sql = "select distinct factor_group_name from factor"
                        + " where factor_class_name = 'procedure' and (obsolete <> 't' or obsolete is null)"
                        + " and factor_code not in"
                        + " (select factor_code from operation_factor where hospital_code = '" + hospitalCode + "' "
                        + "and operation_no = " + operationNo + ") " + "order by " + "factor_group_name";
        DBComboBoxModel model = new DBComboBoxModel(sql);
        return model;
    }

    private DBComboBoxModel getCmbProcedureNameModel() throws SQLException {
        String hospitalCode = this.procedureModel.getOperationFactorID().getOperationID().getHospitalCode();
        int operationNo = this.procedureModel.getOperationFactorID().getOperationID().getOperationNo();
        String sql = "";

        // With a group selected, names are limited to that group. The group text has each single
        // quote doubled so it stays inside the SQL string literal, e.g. A'B becomes A''B.
        if (this.cmbProcedureGroup.getSelectedIndex() != -1) {
            String name = ((DBComboBoxModel) this.cmbProcedureGroup.getModel()).getValue();
            sql = "select distinct factor_name, factor_code from factor"
                            + " where factor_class_name = 'procedure' and (obsolete <> 't' or obsolete is null)"
                            + " and factor_group_name = '" + String.valueOf(name).replace("'", "''")
                            + "' and factor_code not in" + " (select "
                            + "factor_code" + " from " + "operation_factor" + " where "
                            + "hospital_code" + " = '" + hospitalCode + "' and "
                            + "operation_no" + " = " + operationNo + ") " + "order by "
                            + "factor_name";
        }
        else {
            // With no group selected, every eligible procedure name is listed.
            sql = "select distinct factor_name, factor_code from factor"
                            + " where factor_class_name = 'procedure' and (obsolete <> 't' or obsolete is null)"
                            + " and factor_code not in"
                            + " (select factor_code from operation_factor where hospital_code = '" + hospitalCode
                            + "' " + "and operation_no = " + operationNo + ") " + "order by "
                            + "factor_name";
        }
        DBComboBoxModel model = new DBComboBoxModel(sql);
        return model;
    }

    /**
     * Copies the value the name combo's model reports as the factor code, plus the precomputed
     * priority, into the model before it is stored.
     */
    private void refreshModel() {
        String factorCode = ((DBComboBoxModel) this.cmbProcedureName.getModel()).getValue();
        this.procedureModel.getOperationFactorID().setFactorCode(factorCode);
        this.procedureModel.setPriority(this.priority);
    }

    @Override
    public boolean saveData(FieldHighLighter fieldHighLighter) {
        boolean success = true;
        // Clears any earlier highlight first so only a current missing choice stays marked.
        fieldHighLighter.unHighLight(this.cmbProcedureName);
        // A procedure name is required; without one the combo is highlighted and nothing is
        // stored.
        if (this.cmbProcedureName.getSelectedIndex() == -1) {
            fieldHighLighter.highLight(this.cmbProcedureName);
            success = false;
        }
        if (success) {
            refreshModel();
            try {
                this.procedureModel.store();
            }
            catch (SQLException e) {
                // A store failure is reported and makes the method return false.
                success = false;
                EcdbcMsg.nonCriticalError("PAF_242", EcdbcMsg.getSQLExceptionMessages(e));
            }
        }
        return success;
    }
}
