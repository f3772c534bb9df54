/*
 * Lets the user attach one diagnosis factor to a patient and store it through the
 * PatientFactorModel passed to the constructor. The constructor works out the new priority, builds
 * the widgets, and then fills a group box and a name box from SQL queries. Those queries leave out
 * obsolete factors and any factor code the patient already has. Picking a group reloads the name
 * box so it holds only that group's names. saveData checks that a name is chosen, copies its code
 * and the priority into the model, stores it, and reports SQL failures as non-critical messages.
 */
package pl.jaldano.ecdbc.forms.diagnosis;

import java.awt.event.ActionEvent;
import java.sql.SQLException;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import pl.jaldano.ecdbc.EcdbcMsg;
import pl.jaldano.ecdbc.forms.EditForm;
import pl.jaldano.ecdbc.forms.FieldHighLighter;
import pl.jaldano.ecdbc.forms.db.DBComboBoxModel;
import pl.jaldano.ecdbc.forms.patient.PatientFactorModel;

public class DiagnosisAddForm extends EditForm {
    
    /**
     * Supplies the hospital code and patient number to both queries, and receives the chosen
     * factor code and priority just before store().
     */
    PatientFactorModel diagnosisModel;
    /**
     * Set once in the constructor as one more than getMaxDiagnosisPriority(); for example, a
     * highest existing priority of 3 gives 4.
     */
    int priority;
    private JComboBox factor_group_name;
    private JComboBox factor_name;
    private JLabel lblDiagnosisGroup;
    private JLabel lnlDiagnosisName; 
    /**
     * Builds only the widgets, with no title and no database models, so both combo boxes keep the
     * empty models that new JComboBox() creates.
     */
    public DiagnosisAddForm() throws SQLException {
        initComponents();
    }
    public DiagnosisAddForm(PatientFactorModel diagnosisModel) throws SQLException {
        this.diagnosisModel = diagnosisModel;
        // the new diagnosis is placed after the existing ones
        priority = diagnosisModel.getMaxDiagnosisPriority() + 1;	
        setTitle(java.util.ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Add_diagnosis"));
        // Must run before the setModel calls below, because the combo boxes are created here and
        // would still be null otherwise.
        initComponents();
        // The group model goes in first because getFactor_nameModel reads the group box's selected
        // index and model to choose its query.
        factor_group_name.setModel(getFactor_group_nameModel());
        factor_name.setModel(getFactor_nameModel());
        
    }
    
    /**
     * Creates the two labels and combo boxes, links each label to its box, and arranges them in a
     * two-row grid.
     */
    private void initComponents() {
        lblDiagnosisGroup = new JLabel();
        factor_group_name = new JComboBox();
        lnlDiagnosisName = new JLabel();
        factor_name = new JComboBox();
        
        // Style 0 is Font.PLAIN, so all four widgets use a plain 10-point Dialog font.
        lblDiagnosisGroup.setFont(new java.awt.Font("Dialog", 0, 10));
        lblDiagnosisGroup.setLabelFor(factor_group_name);
        lblDiagnosisGroup.setText(java.util.ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Diagnosis_group"));
        
        factor_group_name.setFont(new java.awt.Font("Dialog", 0, 10));
        // Each action on the group box, such as picking a group, rebuilds the name list through
        // factor_group_nameActionPerformed.
        factor_group_name.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                factor_group_nameActionPerformed(evt);
            }
        });
        
        lnlDiagnosisName.setFont(new java.awt.Font("Dialog", 0, 10));
        lnlDiagnosisName.setLabelFor(factor_name);
        lnlDiagnosisName.setText(java.util.ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Diagnosis_name"));
        
        factor_name.setFont(new java.awt.Font("Dialog", 0, 10));
        
        // Horizontally, the labels share one column aligned to its trailing edge, and the boxes
        // share a second column that starts at 263 pixels and can stretch to Short.MAX_VALUE.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, lblDiagnosisGroup)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, lnlDiagnosisName))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(factor_name, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 263, Short.MAX_VALUE)
                .add(factor_group_name, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 263, Short.MAX_VALUE))
                .addContainerGap())
                );
        // Vertically, each label sits on the same baseline as its box, and the closing gap can
        // grow so extra height collects below the second row.
        layout.setVerticalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(lblDiagnosisGroup)
                .add(factor_group_name, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(lnlDiagnosisName)
                .add(factor_name, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );
    }
    
    /**
     * If the query fails, the old name model is kept, because the exception is thrown before
     * setModel runs; the error is shown under code DAF_130.
     */
    private void factor_group_nameActionPerformed(ActionEvent evt) {
        try {
            factor_name.setModel(getFactor_nameModel());
        } catch (SQLException e) {
            EcdbcMsg.nonCriticalError("DAF_130", EcdbcMsg.getSQLExceptionMessages(e));
        }
    }
    
    /**
     * Lists a group only if it still has at least one non-obsolete diagnosis that the patient
     * lacks, so a group whose factors are all assigned drops out.
     */
    DBComboBoxModel getFactor_group_nameModel() throws SQLException {
        String hospitalCode = diagnosisModel.getPatientFactorID().getPatientID().getHospitalCode();
        int patientNo = diagnosisModel.getPatientFactorID().getPatientID().getPatientNo();
        
        // Single quotes in the hospital code are doubled so the SQL literal stays intact, for
        // example O'B becomes O''B. A null obsolete value counts as current, since null <> 't' is
        // not true on its own.
        String sql =
                "select distinct factor_group_name from factor "+
                "where factor_class_name = \'diagnosis\' and "+
                "(obsolete <> \'t\' or obsolete is null) and " +
                "factor_code not in ("+
                "select factor_code from patient_factor "+
                "where hospital_code = \'" + String.valueOf(hospitalCode).replace("'", "''") + "\' " +
                "and patient_no = " + patientNo + ") "+
                "order by " + "factor_group_name";
        return new DBComboBoxModel(sql);
    }
    
    /**
     * With a group selected, names are limited to it; with none selected, every non-obsolete
     * diagnosis the patient lacks is listed.
     */
    DBComboBoxModel getFactor_nameModel() throws SQLException {
        String hospitalCode = diagnosisModel.getPatientFactorID().getPatientID().getHospitalCode();
        int patientNo = diagnosisModel.getPatientFactorID().getPatientID().getPatientNo();
        
        String sql = "";
        // An index of -1 means no group is selected, and that selects the unfiltered query in the
        // else branch.
        if( factor_group_name.getSelectedIndex() != -1 ) {
            // The group model's getValue() result is used directly as the factor_group_name to
            // match.
            String name = ((DBComboBoxModel)factor_group_name.getModel()).getValue();
            // Selects both the name and the code; the filters match the group query, with an added
            // match on the chosen group.
            sql =
                    "select distinct factor_name, " +
                    "factor_code " +
                    "from factor "+
                    "where factor_class_name = \'diagnosis\' and "+
                    "(obsolete <> \'t\' or obsolete is null) and " +
                    "factor_group_name = \'" + String.valueOf(name).replace("'", "''") + "\' " +
                    "and factor_code not in (" +
                    "select factor_code " +
                    "from patient_factor " +
                    "where " +
                    "hospital_code = \'" + String.valueOf(hospitalCode).replace("'", "''") + "\' " +
                    "and patient_no = " + patientNo + ") "+
                    "order by factor_name";
        } else {
            // Same query without the group condition, so every group's remaining diagnoses appear,
            // ordered by name.
            sql =
                    "select distinct factor_name, " +
                    "factor_code " +
                    "from factor "+
                    "where factor_class_name = \'diagnosis\' and "+
                    "(obsolete <> \'t\' or obsolete is null) and " +
                    "factor_code not in ("+
                    "select factor_code from patient_factor "+
                    "where hospital_code = \'" + String.valueOf(hospitalCode).replace("'", "''") + "\' " +
                    "and patient_no = " + patientNo + ") "+
                    "order by factor_name";
        }
        return new DBComboBoxModel(sql);
    }
    
    /**
     * Takes the code of the selected name from the name model's getValue() and writes it, together
     * with the precomputed priority, into the model's identity.
     */
    private void refreshModel() {
        String factorCode = ((DBComboBoxModel)factor_name.getModel()).getValue();
        diagnosisModel.getPatientFactorID().setFactorCode(factorCode);
        diagnosisModel.setPriority(priority);
    }
    
    @Override
    public boolean saveData(FieldHighLighter fieldHighLighter) {
        boolean success = true;
                
        // Clears any highlight left from an earlier failed attempt, so a field the user has since
        // filled is no longer marked.
        fieldHighLighter.unHighLight(factor_name);
        // With no diagnosis chosen, the box is highlighted and the method returns false without
        // touching the model or the database.
        if(factor_name.getSelectedIndex() == -1) {
            fieldHighLighter.highLight(factor_name);
            success = false;
        }
        
        if(success) {
            refreshModel();
            try {
                // If store() fails, the method returns false and reports the error under code
                // DAF_242; the factor code and priority set by refreshModel stay in the model.
                diagnosisModel.store();
            } catch (SQLException e) {
                success = false;
                EcdbcMsg.nonCriticalError("DAF_242", EcdbcMsg.getSQLExceptionMessages(e));
            }
        }
        
        return success;        
    }
    
    
}
