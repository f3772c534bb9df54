/*
 * Edit form that lets the user pick one factor of class 'nca' that a patient does not yet have,
 * and store it through a PatientFactorModel. The model-taking constructor builds a label and a
 * combo box, then fills the combo from a query. That query leaves out every factor code already in
 * patient_factor for the patient's hospital code and number. On save, the form checks that
 * something is selected, writes the chosen code into the model's PatientFactorID and stores the
 * model. A failure shows either as a field highlight or as a non-critical error message.
 */
package pl.jaldano.ecdbc.forms.nca;

import java.awt.Font;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.jdesktop.layout.GroupLayout;

import pl.jaldano.ecdbc.EcdbcMsg;
import pl.jaldano.ecdbc.forms.EditForm;
import pl.jaldano.ecdbc.forms.FieldHighLighter;
import pl.jaldano.ecdbc.forms.db.DBComboBoxModel;
import pl.jaldano.ecdbc.forms.patient.PatientFactorModel;

public class NCAAddForm extends EditForm {

    PatientFactorModel ncaModel;
    private JComboBox cmbNCAName;
    private JLabel lnlNCAName;

    /**
     * Lays out the label and an empty combo box only: the combo gets no database model, and
     * ncaModel stays unset, although the other methods read it.
     */
    public NCAAddForm() throws SQLException {
        initComponents();
    }

    /**
     * The combo model is set after initComponents because the combo box must exist first, and
     * ncaModel is assigned before both because getCmbNCANameModel reads the patient key from it.
     */
    public NCAAddForm(PatientFactorModel ncaModel) throws SQLException {
        this.ncaModel = ncaModel;
        this.setTitle(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Add_non_cardiac_abnormality"));
        initComponents();
        cmbNCAName.setModel(getCmbNCANameModel());
    }

    private void initComponents() {
        lnlNCAName = new JLabel();
        cmbNCAName = new JComboBox();

        lnlNCAName.setFont(new java.awt.Font("Dialog", 0, 10));
        lnlNCAName.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Non_cardiac_abnormality_name"));

        cmbNCAName.setFont(new java.awt.Font("Dialog", 0, 10));

        // The label has a fixed preferred width of 148 px. The combo box starts at 244 px and may
        // grow to fill the row. Vertically, both share one baseline and the combo box is held at
        // 22 px.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup().addContainerGap().add(lnlNCAName, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 148, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(cmbNCAName, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 244, Short.MAX_VALUE).addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(lnlNCAName).add(cmbNCAName, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 22, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

    }

    DBComboBoxModel getCmbNCANameModel() throws SQLException {
        String sql;
        String hospitalCode = ncaModel.getPatientFactorID().getPatientID().getHospitalCode();
        int patientNo = ncaModel.getPatientFactorID().getPatientID().getPatientNo();
        // Single quotes in the hospital code are doubled so the value stays one SQL string
        // literal, and a null code becomes the text null. The subquery drops every factor the
        // patient already has, so each code can be added only once. Rows are sorted by
        // factor_name.
        sql = "select distinct factor_name, factor_code "
                + "from factor "
                + "where factor_class_name = 'nca' "
                + "and factor_code not in (select factor_code from patient_factor where hospital_code = '" + String.valueOf(hospitalCode).replace("'", "''") + "' "
                + "and patient_no = " + patientNo + ") "
                + "order by "
                + "factor_name";

        DBComboBoxModel cmbModel = new DBComboBoxModel(sql);
        return cmbModel;
    }

    private void refreshModel() {
        String factorCode;
        // getValue of the DBComboBoxModel gives the key of the selected row, which becomes the
        // factor code that ncaModel.store() will persist.
        factorCode = ((DBComboBoxModel) cmbNCAName.getModel()).getValue();
        ncaModel.getPatientFactorID().setFactorCode(factorCode);
    }

    @Override
    public boolean saveData(FieldHighLighter fieldHighLighter) {
        boolean success = true;
        // Any earlier highlight is cleared first so a retry shows no stale mark. An index of -1
        // means nothing is selected, for example when the query returned no rows.
        fieldHighLighter.unHighLight(cmbNCAName);
        if (cmbNCAName.getSelectedIndex() == -1) {
            fieldHighLighter.highLight(cmbNCAName);
            success = false;
        }

        if (success) {
            refreshModel();
            try {
                // If store throws an SQLException, the save reports failure and the error text is
                // shown under code NAF_147. The factor code has already been written into the
                // model by then.
                ncaModel.store();
            } catch (SQLException e) {
                success = false;
                EcdbcMsg.nonCriticalError("NAF_147", EcdbcMsg.getSQLExceptionMessages(e));
            }
        }
        return success;
    }
}
