/*
 * A Swing panel for browsing and editing patient records, organised as a chain of master lists.
 * The selected row of the searchable patient list fills the personal data, admissions, diagnoses
 * and NCA. The selected admission fills its operation list, and the selected operation fills a
 * tabbed panel of details, procedures, complications, GPRF, participates and validation text.
 * Selection changes reach valueChanged, which calls refreshPatient, refreshAdmission or
 * refreshOperation; each of these clears its own level, fills it from the database in a
 * SwingWorker, and resets the table queries below it. Button handlers open EditDialog forms or
 * delete rows, then re-check the patient and refresh the affected level.
 */
package pl.jaldano.ecdbc.forms;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.swingworker.SwingWorker;

import pl.jaldano.ecdbc.EcdbcDataSource;
import pl.jaldano.ecdbc.EcdbcMsg;
import pl.jaldano.ecdbc.forms.admission.AdmissionEditForm;
import pl.jaldano.ecdbc.forms.admission.AdmissionID;
import pl.jaldano.ecdbc.forms.admission.AdmissionIDCreator;
import pl.jaldano.ecdbc.forms.admission.AdmissionListTableModel;
import pl.jaldano.ecdbc.forms.admission.AdmissionModel;
import pl.jaldano.ecdbc.forms.complication.ComplicationAddForm;
import pl.jaldano.ecdbc.forms.complication.ComplicationListTableModel;
import pl.jaldano.ecdbc.forms.db.DBTable;
import pl.jaldano.ecdbc.forms.db.DBTableSelectionEvent;
import pl.jaldano.ecdbc.forms.db.DBTableSelectionListener;
import pl.jaldano.ecdbc.forms.diagnosis.DiagnosisAddForm;
import pl.jaldano.ecdbc.forms.diagnosis.DiagnosisListTableModel;
import pl.jaldano.ecdbc.forms.gprf.GPRFAddForm;
import pl.jaldano.ecdbc.forms.gprf.GPRFListTableModel;
import pl.jaldano.ecdbc.forms.nca.NCAAddForm;
import pl.jaldano.ecdbc.forms.nca.NCAListTableModel;
import pl.jaldano.ecdbc.forms.operation.OperationEditForm;
import pl.jaldano.ecdbc.forms.operation.OperationFactorID;
import pl.jaldano.ecdbc.forms.operation.OperationFactorIDCreator;
import pl.jaldano.ecdbc.forms.operation.OperationFactorModel;
import pl.jaldano.ecdbc.forms.operation.OperationID;
import pl.jaldano.ecdbc.forms.operation.OperationIDCreator;
import pl.jaldano.ecdbc.forms.operation.OperationListTable;
import pl.jaldano.ecdbc.forms.operation.OperationListTableModel;
import pl.jaldano.ecdbc.forms.operation.OperationModel;
import pl.jaldano.ecdbc.forms.participate.ParticipateAddForm;
import pl.jaldano.ecdbc.forms.participate.ParticipateID;
import pl.jaldano.ecdbc.forms.participate.ParticipateIDCreator;
import pl.jaldano.ecdbc.forms.participate.ParticipateListTableModel;
import pl.jaldano.ecdbc.forms.participate.ParticipateModel;
import pl.jaldano.ecdbc.forms.patient.PatientEditForm;
import pl.jaldano.ecdbc.forms.patient.PatientFactorID;
import pl.jaldano.ecdbc.forms.patient.PatientFactorIDCreator;
import pl.jaldano.ecdbc.forms.patient.PatientFactorModel;
import pl.jaldano.ecdbc.forms.patient.PatientID;
import pl.jaldano.ecdbc.forms.patient.PatientIDCreator;
import pl.jaldano.ecdbc.forms.patient.PatientListTable;
import pl.jaldano.ecdbc.forms.patient.PatientListTableModel;
import pl.jaldano.ecdbc.forms.patient.PatientModel;
import pl.jaldano.ecdbc.forms.patient.PatientVCard;
import pl.jaldano.ecdbc.forms.procedure.ProcedureAddForm;
import pl.jaldano.ecdbc.forms.procedure.ProcedureListTable;
import pl.jaldano.ecdbc.forms.procedure.ProcedureListTableModel;
import pl.jaldano.ecdbc.validation.OperationValidator;

/**
 * The panel is its own listener twice over: init registers it on every DBTable as a
 * DBTableSelectionListener and on the search field's document as a DocumentListener. Both
 * registrations happen inside init, so neither reacts before init has run in the constructor.
 */
public class PatientsForm extends javax.swing.JPanel implements DBTableSelectionListener, DocumentListener {
    /**
     * Owner window. It is the parent of the edit dialogs and of most error messages, and every
     * background worker calls its lockGUI at start and end. The no-argument constructor leaves it
     * null.
     */
    MainWindowForm mainForm;
    /**
     * Carries the ID of the patient now shown. fillPatientData sets it before its worker starts
     * and clearPatientData sets it to null. Every edit dialog except the new-patient one receives
     * it through setPatientVCard.
     */
    PatientVCard patientVCard;
    /**
     * Stays null when its constructor throws in init. In that case validateCurrentPatient does
     * nothing, and fillOperationData puts the bundle's 'Validation disabled.' text into the
     * Validation tab.
     */
    OperationValidator operationValidator;
    /**
     * True while the search field is being edited. The three document listener methods set it, and
     * while it is set valueChanged ignores every table selection event. As a result, the selection
     * jumps made by findPatient on each keystroke do not reload the details.
     * txtFindPatientActionPerformed and focus loss clear it again.
     */
    boolean updateLock = false;
    /**
     * Background colours of the Validation tab. init reads validNormal from the tab as built, and
     * clearOperationData restores it. fillOperationData switches to validHigh whenever it receives
     * a non-null validation text.
     */
    Color validNormal, validHigh;

    /** Creates new form PatientsForm */
    public PatientsForm() {
        // Both constructors end in init, which builds the components, wires the tables and, by
        // selecting the display mode, loads the first patient list query.
        init();
    }


    public PatientsForm(MainWindowForm mainForm) {
        // mainForm is assigned before init because init's display-mode selection loads the patient
        // list. Any refresh that follows from this reaches mainForm.lockGUI inside its workers.
        this.mainForm = mainForm;
        init();

    }


    public void refresh() {
        // Reloads the patient list and, when it has rows, selects the first one. With an empty
        // list nothing is selected. If the table reports the new selection, valueChanged reloads
        // the details, unless updateLock is set at that moment.
        this.tblPatientList.requery();
        if(this.tblPatientList.getRowCount()>0) tblPatientList.setRowSelectionInterval(0, 0);
    }


    /**
     * The operation selected in the operation list, or null when none is selected.
     */
    public OperationID getSelectedOperationID() {
        // Returns null both when no operation row is selected and when reading the row ID fails.
        // In the failure case, the SQL messages have already been shown to the user with code
        // PF_178 and mainForm as parent.
        try {
            if(this.tblOperationList.getSelectedRow()!=-1) return (OperationID) this.tblOperationList.getDBRowID();
        }
        catch(SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_178", EcdbcMsg.getSQLExceptionMessages(e)); }
        return null;
    }


    /**
     * Implementation of DocumentListener interface
     */
    @Override
    public void changedUpdate(DocumentEvent documentEvent) {
        // Each document change, insertion or removal sets updateLock first and then searches with
        // the field's whole current text. Because the lock is set first, the selection moves that
        // findPatient makes do not start a detail reload for every keystroke.
        this.updateLock = true;
        tblPatientList.findPatient(txtFindPatient.getText());
    }


    @Override
    public void insertUpdate(DocumentEvent documentEvent) {
        // Runs for each inserted character or pasted block. For example, typing 'a' and then 'b'
        // calls findPatient with 'a' and then with 'ab', with the lock held both times.
        this.updateLock = true;
        tblPatientList.findPatient(txtFindPatient.getText());
    }


    @Override
    public void removeUpdate(DocumentEvent documentEvent) {
        // Removing text also searches. Clearing the field completely calls findPatient with an
        // empty string.
        this.updateLock = true;
        tblPatientList.findPatient(txtFindPatient.getText());
    }



    /**
     * Omit lock of findPatient event when focus has been lost
     */
    private void txtFindPatientFocusLost(FocusEvent evt) {//GEN-FIRST:event_txtFindPatientFocusLost
        // Only clears the lock. Unlike pressing Enter, it does not call refreshPatient, so a
        // patient found by typing shows its details only after the next selection event or an
        // Enter in the field.
        if(this.updateLock==true) this.updateLock = false;
    }//GEN-LAST:event_txtFindPatientFocusLost

    /**
     * Removing selected participate
     */
    private void btnParticipateDeleteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnParticipateDeleteActionPerformed
        int answer;

        // The question and title come from the ecdbc_lang bundle. Any answer other than YES,
        // including closing the dialog, leaves the data untouched.
        answer = JOptionPane.showConfirmDialog(this, ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("You_are_going_to_delete_selected_participate._Proceed?"), ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Confirmation"), JOptionPane.YES_NO_OPTION);
        if(answer==JOptionPane.YES_OPTION)
            {
            // The row ID is cast to ParticipateID. This cast holds because init gave this table a
            // ParticipateIDCreator.
            try { ParticipateID participateID = (ParticipateID) this.tblParticipatesList.getDBRowID();

                  (new ParticipateModel(participateID)).delete();
                // The patient is validated before the refresh, so the operation panel, Validation
                // tab included, is rebuilt after the check. refreshOperation also clears and
                // reloads the participates list together with the other operation data.
                this.validateCurrentPatient();
                  refreshOperation();
                }
                catch(SQLException e) { EcdbcMsg.nonCriticalError("PF_1406", EcdbcMsg.getSQLExceptionMessages(e));
                }
            }
    }//GEN-LAST:event_btnParticipateDeleteActionPerformed

    /**
     * Adding participate
     */
    private void btnParticipateAddActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnParticipateAddActionPerformed
        // The new participate belongs to the selected operation: that operation's OperationID
        // seeds the ParticipateModel that ParticipateAddForm edits. The cast matches the
        // OperationIDCreator set on the operation table in init.
        try { OperationID operationID = (OperationID) this.tblOperationList.getDBRowID();

              // EditDialog gets mainForm as owner and true as its second argument. The code below
              // reads isDataChanged once setVisible has returned.
              EditDialog editDialog = new EditDialog(mainForm, true);
              ParticipateModel participateModel = new ParticipateModel(operationID);
              ParticipateAddForm participateAddForm = new ParticipateAddForm(participateModel);

              editDialog.setEditForm(participateAddForm);
              editDialog.setPatientVCard(this.patientVCard);
              editDialog.setVisible(true);
              // Validation and refresh run only when the dialog reports a change. Closing it
              // without saving leaves the current view as it is.
              if(editDialog.isDataChanged())
                 {
                 this.validateCurrentPatient();
                   refreshOperation();
                 }
            }
            catch(SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_1399", EcdbcMsg.getSQLExceptionMessages(e)); }
    }//GEN-LAST:event_btnParticipateAddActionPerformed

    private void cmbPatientListDisplaySwitcherActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cmbPatientListDisplaySwitcherActionPerformed
        // Index 0 selects the names query and any other index the local ID query. This matches the
        // two entries, 'Display names' and 'Display local IDs', given to the model in
        // initComponents.
        int index = this.cmbPatientListDisplaySwitcher.getSelectedIndex();
        PatientID patientID = null;

        // The selected patient's ID is captured before the query is swapped, so the same patient
        // can be found again afterwards. If reading it fails, only a stack trace is printed and no
        // reselect happens.
        try { if(this.tblPatientList.getSelectedRow()!=-1) patientID = (PatientID) this.tblPatientList.getDBRowID(); }
        catch(SQLException e) { e.printStackTrace(); }

        // Both queries are paired with PatientListTableModel.getColumnCount, so only the SQL
        // differs between the two modes.
        if(index==0) this.tblPatientList.setSQL(PatientListTableModel.getNamesSQL(), PatientListTableModel.getColumnCount());
        else this.tblPatientList.setSQL(PatientListTableModel.getLocalIDSQL(), PatientListTableModel.getColumnCount());

        // Here the PatientID form of findPatient is used, not the text search the field uses. With
        // no earlier selection, nothing is reselected.
        if(patientID!=null) this.tblPatientList.findPatient(patientID);
    }//GEN-LAST:event_cmbPatientListDisplaySwitcherActionPerformed

    private void btnComplicationAddMouseWheelMoved(MouseWheelEvent evt) {//GEN-FIRST:event_btnComplicationAddMouseWheelMoved
    }//GEN-LAST:event_btnComplicationAddMouseWheelMoved

    /**
     * Deletion the selected complication
     */
    private void btnComplicationDeleteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnComplicationDeleteActionPerformed
        int answer;

        answer = JOptionPane.showConfirmDialog(this, ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("You_are_going_to_delete_selected_complication._Proceed?"), ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Confirmation"), JOptionPane.YES_NO_OPTION);
        if(answer==JOptionPane.YES_OPTION)
            {
            // Complications use the same OperationFactorID and OperationFactorModel as procedures
            // and GPRF entries. The OperationFactorIDCreator set on this table in init makes the
            // cast valid.
            try { OperationFactorID complicationID = (OperationFactorID) this.tblComplicationList.getDBRowID();
                  OperationFactorModel complicationModel = new OperationFactorModel(complicationID);

                  // After the delete the patient is re-checked, and then refreshOperation clears
                  // the operation panel and reloads the complication list with the other operation
                  // lists. The selected operation itself stays selected, since no level above it
                  // is refreshed.
                  complicationModel.delete();
                  this.validateCurrentPatient();
                  refreshOperation();
                }
                catch(SQLException e) { EcdbcMsg.nonCriticalError("PF_1448", EcdbcMsg.getSQLExceptionMessages(e)); }
            }
    }//GEN-LAST:event_btnComplicationDeleteActionPerformed

    /**
     * Adding complication
     */
    private void btnComplicationAddActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnComplicationAddActionPerformed
        // The complication is attached to the selected operation: its OperationID seeds the
        // OperationFactorModel that ComplicationAddForm fills in.
        try { OperationID operationID = (OperationID) this.tblOperationList.getDBRowID();
              EditDialog editDialog = new EditDialog(mainForm, true);
              OperationFactorModel operationFactorModel = new OperationFactorModel(operationID);
              ComplicationAddForm complicationAddForm = new ComplicationAddForm(operationFactorModel);

              editDialog.setEditForm(complicationAddForm);
              editDialog.setPatientVCard(this.patientVCard);
              editDialog.setVisible(true);
              if(editDialog.isDataChanged())
                 {
                 this.validateCurrentPatient();
                   refreshOperation();
                 }
            }
            catch(SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_1515", EcdbcMsg.getSQLExceptionMessages(e)); }
    }//GEN-LAST:event_btnComplicationAddActionPerformed

    /**
     * Deletion selected GPRF
     */
    private void btnGPRFDeleteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnGPRFDeleteActionPerformed
        int answer;

        answer = JOptionPane.showConfirmDialog(this, ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("You_are_going_to_delete_selected_GPRF._Proceed?"), ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Confirmation"), JOptionPane.YES_NO_OPTION);
        if(answer==JOptionPane.YES_OPTION)
        {
            // Same delete path as for complications; only the table, the message key and the error
            // code PF_1554 differ. Errors here are shown with mainForm as parent.
            try { OperationFactorID gprfID = (OperationFactorID) this.tblGPRFList.getDBRowID();
                  OperationFactorModel gprfModel = new OperationFactorModel(gprfID);
                  gprfModel.delete();
                  this.validateCurrentPatient();
                  refreshOperation();
            }
            catch(SQLException e)
            { EcdbcMsg.nonCriticalError(mainForm, "PF_1554", EcdbcMsg.getSQLExceptionMessages(e)); }
        }
    }//GEN-LAST:event_btnGPRFDeleteActionPerformed

    /**
     * Adding new GPRF
     */
    private void btnGPRFAddActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnGPRFAddActionPerformed
        try { OperationID operationID = (OperationID) this.tblOperationList.getDBRowID();
              OperationFactorModel gprfModel = new OperationFactorModel(operationID);
              EditDialog editDialog = new EditDialog(mainForm, true);
              GPRFAddForm gPRFAddForm = new GPRFAddForm(gprfModel);

              editDialog.setEditForm(gPRFAddForm);
              editDialog.setPatientVCard(this.patientVCard);
              editDialog.setVisible(true);
              // GPRF entries hang off the selected operation, so a saved addition refreshes only
              // the operation level and leaves the admission and operation selections in place.
              if(editDialog.isDataChanged())
                 {
                 this.validateCurrentPatient();
                   refreshOperation();
                 }
            }
            catch(SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_1567", EcdbcMsg.getSQLExceptionMessages(e)); }
    }//GEN-LAST:event_btnGPRFAddActionPerformed

    /**
     *  Moving down of selected procedure on the list
     */
    private void btnProcedureMoveDownActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnProcedureMoveDownActionPerformed
        // moveDown changes the stored position of the selected procedure. The refresh then starts
        // at the admission level. fillAdmissionData selects row 0 of the operation list, so after
        // a move in a later operation, the first operation becomes the selected one.
        try { OperationFactorID procedureID = (OperationFactorID) this.tblProcedureList.getDBRowID();
              OperationFactorModel procedureModel = new OperationFactorModel(procedureID);

              procedureModel.moveDown();
              this.validateCurrentPatient();
              refreshAdmission();
        }
        catch(SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_1591", EcdbcMsg.getSQLExceptionMessages(e)); }
    }//GEN-LAST:event_btnProcedureMoveDownActionPerformed

    /**
     * Moving up of selected procedure on list
     */
    private void btnProcedureMoveUpActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnProcedureMoveUpActionPerformed
        // valueChanged disables this button while the first procedure row is selected, so moveUp
        // is only reachable from row 1 or lower.
        try { OperationFactorID procedureID = (OperationFactorID) this.tblProcedureList.getDBRowID();
              OperationFactorModel procedureModel = new OperationFactorModel(procedureID);

              procedureModel.moveUp();
              this.validateCurrentPatient();
              refreshAdmission();
        }
        catch(SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_1609", EcdbcMsg.getSQLExceptionMessages(e)); }
    }//GEN-LAST:event_btnProcedureMoveUpActionPerformed

    /**
     * Deleting of selected procedure
     */
    private void btnProcedureDeleteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnProcedureDeleteActionPerformed
        int answer;

        answer = JOptionPane.showConfirmDialog(this, ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("You_are_going_to_delete_selected_procedure._Proceed?"), ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Confirmation"), JOptionPane.YES_NO_OPTION);
        if(answer==JOptionPane.YES_OPTION)
        {
            // The procedure ID comes from the procedure table, whose OperationFactorIDCreator from
            // init fixes the ID type.
            try { OperationFactorID procedureID = (OperationFactorID) this.tblProcedureList.getDBRowID();
                  OperationFactorModel procedureModel = new OperationFactorModel(procedureID);

                  // After deletion, refreshAdmission rebuilds the operation list and selects its
                  // first row, and through that row the operation panel and its procedure list are
                  // reloaded.
                  procedureModel.delete();
                  this.validateCurrentPatient();
                  refreshAdmission();
            }
            catch(SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_1635", EcdbcMsg.getSQLExceptionMessages(e)); }
        }
    }//GEN-LAST:event_btnProcedureDeleteActionPerformed

    /**
     * Adding new procedure to operation
     */
    private void btnProcedureAddActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnProcedureAddActionPerformed
        // ProcedureAddForm edits a model seeded with the selected operation's ID. Here the dialog
        // gets the patient card before the form; the order does not matter because neither call
        // reads the other.
        try { OperationID operationID = (OperationID) this.tblOperationList.getDBRowID();
              OperationFactorModel procedureModel = new OperationFactorModel(operationID);
              ProcedureAddForm procedureAddForm = new ProcedureAddForm(procedureModel);
              EditDialog editDialog = new EditDialog(mainForm, true);

              editDialog.setPatientVCard(this.patientVCard);
              editDialog.setEditForm(procedureAddForm);
              editDialog.setVisible(true);

              // A saved procedure refreshes from the admission level, the same as a procedure move
              // or delete, so the operation selection returns to the first row.
              if(editDialog.isDataChanged())
                 {
                 this.validateCurrentPatient();
                   refreshAdmission();
                 }
        }
        catch(SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_1663", EcdbcMsg.getSQLExceptionMessages(e)); }
    }//GEN-LAST:event_btnProcedureAddActionPerformed

    /**
     * Deletion of selected operation
     */
    private void btnOperationDeleteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnOperationDeleteActionPerformed
        int answer;

        answer = JOptionPane.showConfirmDialog(this, ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("You_are_going_to_delete_selected_operation_and_all_related_data._Proceed?"), ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Confirmation"), JOptionPane.YES_NO_OPTION);
        if(answer==JOptionPane.YES_OPTION)
        {
            // Deletes the operation and, per the confirmation text, all of its related data. The
            // operation panel is not cleared directly here; that happens as part of the admission
            // refresh below.
            try { OperationID operationID = (OperationID) this.tblOperationList.getDBRowID();
                  OperationModel operationModel = new OperationModel(operationID);

                  // The patient is re-validated, as after the other deletions. The admission
                  // refresh then reloads the operation list.
                  operationModel.delete();
                  this.validateCurrentPatient();
                  refreshAdmission();
            }
            catch(SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_1759", EcdbcMsg.getSQLExceptionMessages(e)); }
        }
    }//GEN-LAST:event_btnOperationDeleteActionPerformed

    /**
     * Editing selected operation data
     */
    private void btnOperationEditActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnOperationEditActionPerformed
        // Building OperationModel from an OperationID edits an existing operation. The add handler
        // instead builds it from an AdmissionID to create a new one, and both use
        // OperationEditForm.
        try { OperationID operationID = (OperationID) this.tblOperationList.getDBRowID();
              EditDialog editDialog = new EditDialog(mainForm, true);
              OperationModel operationModel = new OperationModel(operationID);
              OperationEditForm operationEditForm = new OperationEditForm(operationModel);

              editDialog.setPatientVCard(this.patientVCard);
              editDialog.setEditForm(operationEditForm);
              editDialog.setVisible(true);
              // The refresh starts one level up: refreshAdmission reloads the operation list and
              // then selects its first row.
              if(editDialog.isDataChanged())
                 {
                 this.validateCurrentPatient();
                   refreshAdmission();
                 }
        }
        catch(SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_1698", EcdbcMsg.getSQLExceptionMessages(e)); }
    }//GEN-LAST:event_btnOperationEditActionPerformed

    /**
     * Editing of selected admission
     */
    private void btnAdmissionEditActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAdmissionEditActionPerformed
        // The admission ID comes from the admission table, whose AdmissionIDCreator from init
        // matches the cast.
        try { AdmissionID admissionID = (AdmissionID) this.tblAdmissionList.getDBRowID();
              EditDialog editDialog = new EditDialog(mainForm, true);
              AdmissionModel admissionModel = new AdmissionModel(admissionID);
              AdmissionEditForm admissionEditForm = new AdmissionEditForm(admissionModel);

              editDialog.setPatientVCard(this.patientVCard);
              editDialog.setEditForm(admissionEditForm);
              editDialog.setVisible(true);
              // Admission edits refresh the whole patient level. That reloads the admission list
              // and selects its first row again, which is not necessarily the admission that was
              // edited.
              if(editDialog.isDataChanged())
                 {
                 this.validateCurrentPatient();
                   refreshPatient();
                 }
        }
        catch(SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_1721", EcdbcMsg.getSQLExceptionMessages(e)); }
    }//GEN-LAST:event_btnAdmissionEditActionPerformed

    /**
     * Edition of currently selected patient
     */
    private void btnEditPatientActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEditPatientActionPerformed
        // PatientEditForm edits a model loaded for the selected PatientID. This is the same form
        // the add handler uses with a model that has no ID.
        try { PatientID patientID = (PatientID) this.tblPatientList.getDBRowID();
              PatientModel patientModel = new PatientModel(patientID);
              EditDialog editDialog = new EditDialog(mainForm, true);
              PatientEditForm patientEditForm = new PatientEditForm(patientModel);

              editDialog.setPatientVCard(this.patientVCard);
              editDialog.setEditForm(patientEditForm);
              editDialog.setVisible(true);
              // After a saved edit only validateCurrentPatient runs. It requeries the patient list
              // while keeping the selection; the detail fields are not rebuilt here.
              if(editDialog.isDataChanged())
                 {
                 this.validateCurrentPatient();
                 }
        }
        catch(SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_1668", EcdbcMsg.getSQLExceptionMessages(e)); }
    }//GEN-LAST:event_btnEditPatientActionPerformed

    /**
     * Adding operation to selected admission
     */
    private void btnOperationAddActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnOperationAddActionPerformed
        // The new operation's parent is the selected admission, because OperationModel is built
        // from its AdmissionID.
        try { AdmissionID admissionID = (AdmissionID) this.tblAdmissionList.getDBRowID();
              EditDialog editDialog = new EditDialog(mainForm, true);
              OperationModel operationModel = new OperationModel(admissionID);
              OperationEditForm operationEditForm = new OperationEditForm(operationModel);

              editDialog.setPatientVCard(this.patientVCard);
              editDialog.setEditForm(operationEditForm);
              editDialog.setVisible(true);
              // A saved operation refreshes the admission level, so the reloaded operation list
              // selects its first row.
              if(editDialog.isDataChanged())
                 {
                 this.validateCurrentPatient();
                 refreshAdmission();
                 }
        }
        catch(SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_1764", EcdbcMsg.getSQLExceptionMessages(e)); }
    }//GEN-LAST:event_btnOperationAddActionPerformed

    /**
     * Deletion of selected NCA
     */
    private void btnNCADeleteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnNCADeleteActionPerformed
        int answer;

        answer = JOptionPane.showConfirmDialog(this, ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("You_are_going_to_delete_selected_NCA._Proceed?"), ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Confirmation"), JOptionPane.YES_NO_OPTION);
        if(answer==JOptionPane.YES_OPTION)
        {
            try {
                // NCA entries use PatientFactorID like diagnoses do, and both tables get a
                // PatientFactorIDCreator in init.
                PatientFactorID ncaID = (PatientFactorID) this.tblNCAList.getDBRowID();
                PatientFactorModel ncaModel = new PatientFactorModel(ncaID);
                ncaModel.delete();
                this.validateCurrentPatient();
                // NCA rows belong to the patient, so refreshPatient reloads them together with the
                // admissions, diagnoses and personal data.
                refreshPatient();
            }
            catch(SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_1790", EcdbcMsg.getSQLExceptionMessages(e)); }
        }
    }//GEN-LAST:event_btnNCADeleteActionPerformed

    /**
     * Adding new NCA
     */
    private void btnNCAAddActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnNCAAddActionPerformed
        // The new NCA entry is attached to the selected patient through a PatientFactorModel built
        // from that patient's PatientID.
        try { PatientID patientID = (PatientID) this.tblPatientList.getDBRowID();
              PatientFactorModel ncaModel = new PatientFactorModel(patientID);
              EditDialog editDialog = new EditDialog(mainForm, true);
              NCAAddForm nCAAddForm = new NCAAddForm(ncaModel);

              editDialog.setPatientVCard(this.patientVCard);
              editDialog.setEditForm(nCAAddForm);
              editDialog.setVisible(true);

              if(editDialog.isDataChanged())
                 {
                 this.validateCurrentPatient();
                 refreshPatient();
                 }
        }
        catch(SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_1813", EcdbcMsg.getSQLExceptionMessages(e)); }
    }//GEN-LAST:event_btnNCAAddActionPerformed

    /**
     * Reordering asks for no confirmation. The patient level is refreshed because fillPatientData
     * re-reads the priority 1 diagnosis into the Fund. Diag. field, and the note above this table
     * says the top diagnosis is the fundamental one, so a move can change that field.
     */
    private void btnDiagnosisMoveDownActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDiagnosisMoveDownActionPerformed
        try { PatientFactorID diagnosisID = (PatientFactorID) this.tblDiagnosisList.getDBRowID();
              PatientFactorModel diagnosisModel = new PatientFactorModel(diagnosisID);

                diagnosisModel.moveDown();
                this.validateCurrentPatient();
                refreshPatient();
            }
            catch(SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_1873", EcdbcMsg.getSQLExceptionMessages(e)); }
    }//GEN-LAST:event_btnDiagnosisMoveDownActionPerformed

    /**
     * Uses the same error code, PF_1873, as moving down, so the message alone does not show which
     * direction failed. In the list, this button is disabled on the first row.
     */
    private void btnDiagnosisMoveUpActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDiagnosisMoveUpActionPerformed
       try { PatientFactorID diagnosisID = (PatientFactorID) this.tblDiagnosisList.getDBRowID();
              PatientFactorModel diagnosisModel = new PatientFactorModel(diagnosisID);

                diagnosisModel.moveUp();
                this.validateCurrentPatient();
                refreshPatient();
            }
            catch(SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_1873", EcdbcMsg.getSQLExceptionMessages(e)); }
    }//GEN-LAST:event_btnDiagnosisMoveUpActionPerformed

    /**
     * Deletion of selected diagnosis
     */
    private void btnDiagnosisDeleteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDiagnosisDeleteActionPerformed
        int answer;

        answer = JOptionPane.showConfirmDialog(this, ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("You_are_going_to_delete_selected_diagnosis._Proceed?"), ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Confirmation"), JOptionPane.YES_NO_OPTION);
        if(answer==JOptionPane.YES_OPTION)
        {
            try {
                // The diagnosis ID is cast to PatientFactorID, which matches the ID creator init
                // gave this table.
                PatientFactorID diagnosisID = (PatientFactorID) this.tblDiagnosisList.getDBRowID();
                PatientFactorModel diagnosisModel = new PatientFactorModel(diagnosisID);
                // Deleting the top diagnosis can change the Fund. Diag. field, which
                // refreshPatient reads again.
                diagnosisModel.delete();
                this.validateCurrentPatient();
                refreshPatient();
            }
            catch(SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_1922", EcdbcMsg.getSQLExceptionMessages(e)); }
        }
    }//GEN-LAST:event_btnDiagnosisDeleteActionPerformed

    /**
     * Adding new diagnosis
     */
    private void btnDiagnosisAddActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDiagnosisAddActionPerformed
        // DiagnosisAddForm edits a PatientFactorModel built from the selected PatientID. NCA
        // entries use the same model class.
        try { PatientID patientID = (PatientID) this.tblPatientList.getDBRowID();
              PatientFactorModel diagnosisModel = new PatientFactorModel(patientID);
              EditDialog editDialog = new EditDialog(mainForm, true);
              DiagnosisAddForm diagnosisAddForm = new DiagnosisAddForm(diagnosisModel);

              editDialog.setPatientVCard(patientVCard);
              editDialog.setEditForm(diagnosisAddForm);
              editDialog.setVisible(true);

              // A saved diagnosis refreshes the patient level, which reloads the diagnosis list
              // and the Fund. Diag. field.
              if(editDialog.isDataChanged())
                 {
                 this.validateCurrentPatient();
                 refreshPatient();
                 }
        }
        catch(SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_1947", EcdbcMsg.getSQLExceptionMessages(e)); }
    }//GEN-LAST:event_btnDiagnosisAddActionPerformed

    /**
     * Deletion of selected admission
     */
    private void btnAdmissionDeleteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAdmissionDeleteActionPerformed
        int answer;

        answer = JOptionPane.showConfirmDialog(this, ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("You_are_going_to_delete_selected_admission_and_all_related_data._Proceed?"), ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Confirmation"), JOptionPane.YES_NO_OPTION);
        if(answer==JOptionPane.YES_OPTION)
        {
            // The admission ID comes from the admission table; a SQLException during delete is
            // shown without a parent component under PF_1988.
            try { AdmissionID admissionID = (AdmissionID) this.tblAdmissionList.getDBRowID();
                  AdmissionModel admissionModel = new AdmissionModel(admissionID);
                  // Deleting an admission removes its related data per the confirmation text.
                  // refreshPatient then reloads the admission list and selects its first remaining
                  // row, if there is one.
                  admissionModel.delete();
                  this.validateCurrentPatient();
                  refreshPatient();
            }
            catch(SQLException e)
            { EcdbcMsg.nonCriticalError("PF_1988", EcdbcMsg.getSQLExceptionMessages(e)); }
        }
    }//GEN-LAST:event_btnAdmissionDeleteActionPerformed

    /**
     * Adding new admission
     */
    private void btnAdmissionAddActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAdmissionAddActionPerformed
        // The new admission is attached to the selected patient: AdmissionModel is built from that
        // patient's PatientID, and AdmissionEditForm edits it.
        try { PatientID patientID = (PatientID) this.tblPatientList.getDBRowID();
              EditDialog editDialog = new EditDialog(mainForm, true);
              AdmissionModel admissionModel = new AdmissionModel(patientID);
              AdmissionEditForm admissionEditForm = new AdmissionEditForm(admissionModel);

              editDialog.setPatientVCard(patientVCard);
              editDialog.setEditForm(admissionEditForm);
              editDialog.setVisible(true);

              if(editDialog.isDataChanged())
                 {
                 // A saved admission reloads the patient level, which requeries the admission list
                 // and selects its first row.
                 refreshPatient();
                 }
        }
        catch(SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_2004", e.getMessage()); }
    }//GEN-LAST:event_btnAdmissionAddActionPerformed

    /**
     * Deletion of currently selected patient
     */
    private void btnDeletePatientActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDeletePatientActionPerformed
        int answer;

        answer = JOptionPane.showConfirmDialog(this, ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("You_are_going_to_delete_selected_patient_and_all_related_data._Proceed?"), ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Confirmation"), JOptionPane.YES_NO_OPTION);
        if(answer==JOptionPane.YES_OPTION)
        {
            // The ID is read from the current selection after the confirmation dialog has closed,
            // and the model deletes the patient with all related data, per the question text.
            try { PatientID patientID = (PatientID) this.tblPatientList.getDBRowID();
                  PatientModel patientModel = new PatientModel(patientID);
                  patientModel.delete();
                  // The list is requeried, then the patient details are rebuilt from the new
                  // selection.
                  tblPatientList.requery();
                  // refreshPatient also reloads the total count, so the 'Total no. of patients'
                  // label drops by one after a successful delete.
                  refreshPatient();
            }
            catch(SQLException e)
            { EcdbcMsg.nonCriticalError("PF_2247", EcdbcMsg.getSQLExceptionMessages(e)); }
        }
    }//GEN-LAST:event_btnDeletePatientActionPerformed

    /**
     * Adding new patient
     */
    private void btnAddPatientActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddPatientActionPerformed
        // A PatientModel built without an ID is passed to PatientEditForm. No patient card is
        // given to this dialog.
        try { EditDialog editDialog = new EditDialog(mainForm, true);
              PatientModel patientModel = new PatientModel();
              PatientEditForm patientEditForm = new PatientEditForm(patientModel);
              String currentPatient = "";

              editDialog.setEditForm(patientEditForm);
              editDialog.setVisible(true);

              if(editDialog.isDataChanged()==true)
              {
                  if(editDialog.isDataChanged()==true)
                  {
                      // The list is requeried so that the new row exists before it is searched
                      // for.
                      tblPatientList.requery();
                      patientModel.getPatientID();

                      // The search text has to match what the list shows now. In names mode this
                      // is the last name, a space, then the first name: for example, last name 'A'
                      // and first name 'B' give 'A B'.
                      if(cmbPatientListDisplaySwitcher.getSelectedIndex()==0)
                      {
                          currentPatient = patientModel.getLastName()+" "+patientModel.getFirstName();
                      }
                      else
                      {
                          // In local ID mode, a new patient with an empty local ID gives nothing
                          // to search by, so the switcher goes back to names. setSelectedIndex
                          // fires the combo box's action event, which installs the names query
                          // before the name search runs.
                          if(patientModel.getPatientLocalId().equals(""))
                          {
                              cmbPatientListDisplaySwitcher.setSelectedIndex(0);
                              currentPatient = patientModel.getLastName()+" "+patientModel.getFirstName();
                          }
                          else currentPatient = patientModel.getPatientLocalId();
                      }
                      // This is the text form of findPatient, the same one the search field uses.
                      // It moves the selection to the matching row.
                      this.tblPatientList.findPatient(currentPatient);
                  }
              }
        }
        catch(SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_2116", e.getMessage()); }
    }//GEN-LAST:event_btnAddPatientActionPerformed

    /**
     * Finding patient using text field
     */
    private void txtFindPatientActionPerformed(ActionEvent evt) {//GEN-FIRST:event_txtFindPatientActionPerformed
        // If the lock is off, the search runs while the lock is held, so its selection jumps are
        // ignored. If the lock is already on, typing has already run the search for this text. In
        // both cases the lock is then cleared and a single refreshPatient loads the patient that
        // was found.
        if(this.updateLock==false)
        {
            this.updateLock = true;
            tblPatientList.findPatient(txtFindPatient.getText());
        }

        this.updateLock = false;
        refreshPatient();
    }//GEN-LAST:event_txtFindPatientActionPerformed

    /**
     * Implementation of method from DBTableSelectionListener interface
     */
    @Override
    public void valueChanged(DBTableSelectionEvent evt) {
        // While updateLock is set, nothing happens. Otherwise the event source decides: the
        // patient, admission and operation tables refresh their level, and the other six tables
        // only update the enabled state of their own buttons. A SQLException from a refresh is
        // shown under PF_2150.
        try {if(this.updateLock==false) {
                // Tables are compared by identity, so each branch matches exactly one of the
                // fields.
                DBTable dbTable = evt.getSource();
                // Refresh patient
                if(dbTable==this.tblPatientList) refreshPatient();
                // Refresh admissions
                else if(dbTable==this.tblAdmissionList) refreshAdmission();
                // If selected operation changed, update all the operation data fields
                else if(dbTable==this.tblOperationList) refreshOperation();
                // If selected diagnosis changed change state of action buttons
                else if(dbTable==this.tblDiagnosisList) {int selectedRow = evt.getRow();
                                                         // maxRow is the index of the last row. With three
                                                         // diagnoses, maxRow is 2: row 0 disables only move
                                                         // up, row 2 disables only move down, and row 1
                                                         // enables all three buttons.
                                                         int maxRow = this.tblDiagnosisList.getRowCount()-1;

                    // Selection inactive
                    if(selectedRow==-1){ btnDiagnosisDelete.setEnabled(false);
                                         // A selectedRow of -1 means nothing is selected, so
                                         // delete and both moves are switched off together.
                                         btnDiagnosisMoveUp.setEnabled(false);
                                         btnDiagnosisMoveDown.setEnabled(false);
                    }
                    // Selection on the top of list - first row
                    else if(selectedRow==0) { btnDiagnosisDelete.setEnabled(true);
                                               // The first-row branch is tested before the last-row
                                               // branch, so a one-row list, where maxRow is 0,
                                               // lands here. The test selectedRow!=maxRow then
                                               // turns move down off as well, leaving only delete
                                               // enabled.
                                               btnDiagnosisMoveUp.setEnabled(false);
                                               btnDiagnosisMoveDown.setEnabled(selectedRow!=maxRow);
                    }
                    // Selection on the bottom of the list - last row
                    else if(selectedRow==maxRow){ btnDiagnosisDelete.setEnabled(true);
                                                  // The last row of a list with at least two rows can
                                                  // move up but not down.
                                                  btnDiagnosisMoveUp.setEnabled(true);
                                                  btnDiagnosisMoveDown.setEnabled(false);
                    }
                    // Selection at the middle of the list
                    else { btnDiagnosisDelete.setEnabled(true);
                           btnDiagnosisMoveUp.setEnabled(true);
                           btnDiagnosisMoveDown.setEnabled(true);
                    }
                }
                // If selected NCA changed change state NCA delete button
                else if(dbTable==this.tblNCAList) { if(evt.isSelectionEmpty()==true) this.btnNCADelete.setEnabled(false);
                                                    else this.btnNCADelete.setEnabled(true);
                }
                // If selected procedure changed, change move up and move down button state
                else if(dbTable==this.tblProcedureList) { int selectedRow = evt.getRow();
                                                          // Same rules as for the diagnosis buttons. For
                                                          // example, with a single procedure selected, only
                                                          // delete stays enabled.
                                                          int maxRow = this.tblProcedureList.getRowCount()-1;

                    // No selection in table
                    if(selectedRow==-1) {this.btnProcedureDelete.setEnabled(false);
                                         // No procedure is selected, so delete and both moves are
                                         // disabled.
                                         this.btnProcedureMoveUp.setEnabled(false);
                                         this.btnProcedureMoveDown.setEnabled(false);
                    }
                    // Selection on the top of the table - first row
                    else if(selectedRow==0) {this.btnProcedureDelete.setEnabled(true);
                                             this.btnProcedureMoveUp.setEnabled(false);
                                             // As for diagnoses, the comparison with maxRow
                                             // handles a one-row list, where the first row is also
                                             // the last.
                                             this.btnProcedureMoveDown.setEnabled(selectedRow!=maxRow);
                    }
                    // Selection on the bottom of table - last row
                    else if(selectedRow==maxRow) {this.btnProcedureDelete.setEnabled(true);
                                                  // The last row can only move up.
                                                  this.btnProcedureMoveUp.setEnabled(true);
                                                  this.btnProcedureMoveDown.setEnabled(false);
                    }
                    // Selection at the middle of the table
                    else{ this.btnProcedureDelete.setEnabled(true);
                          // Any row between the first and the last enables all three procedure
                          // buttons.
                          this.btnProcedureMoveUp.setEnabled(true);
                          this.btnProcedureMoveDown.setEnabled(true);
                    }
                }
                // If selected row changed, change GPRF delete button
                else if(dbTable==this.tblGPRFList) { if(evt.isSelectionEmpty()==true) this.btnGPRFDelete.setEnabled(false);
                                                     else this.btnGPRFDelete.setEnabled(true);
                }
                // If selected row changed, change complications delete button
                else if(dbTable==this.tblComplicationList) { if(evt.isSelectionEmpty()==true) this.btnComplicationDelete.setEnabled(false);
                                                             else this.btnComplicationDelete.setEnabled(true);
                }
                // If selected row changed, change participate delete button
                else if(dbTable==this.tblParticipatesList) { if(evt.isSelectionEmpty()==true) this.btnParticipateDelete.setEnabled(false);
                                                             else this.btnParticipateDelete.setEnabled(true);
                }
        }}
        catch(SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_2150", EcdbcMsg.getSQLExceptionMessages(e)); }
    }


    private void init() {
        try{
            // Any exception from the validator's constructor is printed and leaves
            // operationValidator null, so validation is turned off instead of the panel failing to
            // build.
            operationValidator = new OperationValidator();
        }catch(Exception e){e.printStackTrace(); }


        // Every component field is null until this call. The ID creators, listeners and colour
        // reads below depend on it.
        initComponents();

        // Set row ID creators and selection listeners for all tables
        this.tblComplicationList.setDBRowIDCreator(new OperationFactorIDCreator());
        // Each table gets the ID creator whose ID type the handlers cast getDBRowID to.
        // Complications, procedures and GPRF get OperationFactorIDCreator, diagnoses and NCA get
        // PatientFactorIDCreator, and the others get one creator each for their own type.
        this.tblComplicationList.addDBTableSelectionListener(this);
        this.tblParticipatesList.setDBRowIDCreator(new ParticipateIDCreator());
        this.tblParticipatesList.addDBTableSelectionListener(this);
        this.tblOperationList.setDBRowIDCreator(new OperationIDCreator());
        this.tblOperationList.addDBTableSelectionListener(this);
        this.tblPatientList.setDBRowIDCreator(new PatientIDCreator());
        this.tblPatientList.addDBTableSelectionListener(this);
        this.tblProcedureList.setDBRowIDCreator(new OperationFactorIDCreator());
        this.tblProcedureList.addDBTableSelectionListener(this);
        this.tblGPRFList.setDBRowIDCreator(new OperationFactorIDCreator());
        this.tblGPRFList.addDBTableSelectionListener(this);
        this.tblAdmissionList.setDBRowIDCreator(new AdmissionIDCreator());
        this.tblAdmissionList.addDBTableSelectionListener(this);
        this.tblDiagnosisList.setDBRowIDCreator(new PatientFactorIDCreator());
        this.tblDiagnosisList.addDBTableSelectionListener(this);
        this.tblNCAList.setDBRowIDCreator(new PatientFactorIDCreator());
        this.tblNCAList.addDBTableSelectionListener(this);

        // The card is created before the display mode is selected, because a patient selection
        // that reaches fillPatientData sets the ID on it.
        this.patientVCard = new PatientVCard();
        // JComboBox fires its action event on setSelectedIndex even when index 0 is already
        // selected. So cmbPatientListDisplaySwitcherActionPerformed runs here and installs the
        // names query on the patient list.
        this.cmbPatientListDisplaySwitcher.setSelectedIndex(0);

        // The normal colour is read from the Validation tab as built, before any highlight can
        // exist, so clearOperationData can restore it later. The tab is found by component, not by
        // a fixed index.
        this.validNormal = operationTabbedPane.getBackgroundAt(operationTabbedPane.indexOfComponent(pnlValidation));
        // A fully opaque pale red, with alpha 255, used to mark the Validation tab.
        this.validHigh = new Color(255, 204, 204, 255);
        // Attached last. From this point on, every edit of the search text runs a search through
        // the DocumentListener methods.
        txtFindPatient.getDocument().addDocumentListener(this);
    }


    /**
     * Builds the whole component tree. It first creates every field, then configures each one and
     * nests it into its parent panel, and finally adds the two top-level panels to this one.
     */
    private void initComponents() {
        pnlPatientsList = new JPanel();
        jspPatientList = new JScrollPane();
        tblPatientList = new PatientListTable();
        pnlPatientListButtons = new JPanel();
        btnAddPatient = new JButton();
        pnlFindPatients = new JPanel();
        lblTotalNumberOfPatients = new JLabel();
        jPanel21 = new JPanel();
        txtFindPatient = new JTextField();
        lblSearch = new JLabel();
        jPanel20 = new JPanel();
        cmbPatientListDisplaySwitcher = new JComboBox<>();
        pnlPatient = new JPanel();
        pnlPatientChildren = new JPanel();
        pnlPatientBoxes = new JPanel();
        pnlPatientAdmissions = new JPanel();
        jScrollPane6 = new JScrollPane();
        tblAdmissionList = new DBTable();
        pnlAdmissionsButtons = new JPanel();
        jPanel12 = new JPanel();
        btnAdmissionAdd = new JButton();
        btnAdmissionEdit = new JButton();
        btnAdmissionDelete = new JButton();
        tpnPatientsFactors = new JTabbedPane();
        pnlPatientDiagnoses = new JPanel();
        jScrollPane5 = new JScrollPane();
        tblDiagnosisList = new DBTable();
        pnlDiagnosesButtons = new JPanel();
        jPanel11 = new JPanel();
        btnDiagnosisAdd = new JButton();
        btnDiagnosisDelete = new JButton();
        btnDiagnosisMoveUp = new JButton();
        btnDiagnosisMoveDown = new JButton();
        jLabel2 = new JLabel();
        pnlPatientNCA = new JPanel();
        jScrollPane7 = new JScrollPane();
        tblNCAList = new DBTable();
        pnlNCAButtons = new JPanel();
        jPanel14 = new JPanel();
        btnNCAAdd = new JButton();
        btnNCADelete = new JButton();
        jPanel4 = new JPanel();
        pnlAdmissionDetail = new JPanel();
        lblDateOfAdmission = new JLabel();
        lblDateOfDischarge = new JLabel();
        date_of_admission = new JLabel();
        date_of_discharge = new JLabel();
        pnlAdmissionOperationsList = new JPanel();
        jScrollPane2 = new JScrollPane();
        tblOperationList = new OperationListTable();
        jPanel5 = new JPanel();
        pnlOperationsButtons = new JPanel();
        jPanel13 = new JPanel();
        btnOperationAdd = new JButton();
        btnOperationEdit = new JButton();
        btnOperationDelete = new JButton();
        pnlOperation = new JPanel();
        operationTabbedPane = new JTabbedPane();
        pnlOperationDetailTab = new JPanel();
        lbl_casecategory = new JLabel();
        casecategory_name = new JLabel();
        lnlIntervCardiol = new JLabel();
        interv_card = new JLabel();
        lblMinInvasSurg = new JLabel();
        min_inv_surg = new JLabel();
        lblIPPV = new JLabel();
        ippv = new JLabel();
        lblCPBTime = new JLabel();
        cpb_time = new JLabel();
        lbl_AOX = new JLabel();
        aox_time = new JLabel();
        lblCardiacArrest = new JLabel();
        c_arrest_time = new JLabel();
        lblHeight = new JLabel();
        height = new JLabel();
        weight = new JLabel();
        lblDateOfSurgery = new JLabel();
        lblICUDischarge = new JLabel();
        date_of_surgery = new JLabel();
        lblWeight = new JLabel();
        icu_discharge = new JLabel();
        lbSurgeon = new JLabel();
        surgeon_name = new JLabel();
        pnlOperationProcedures = new JPanel();
        jScrollPane3 = new JScrollPane();
        tblProcedureList = new ProcedureListTable();
        jPanel6 = new JPanel();
        jPanel15 = new JPanel();
        btnProcedureAdd = new JButton();
        btnProcedureDelete = new JButton();
        btnProcedureMoveUp = new JButton();
        btnProcedureMoveDown = new JButton();
        pnlOperationComplications = new JPanel();
        jPanel18 = new JPanel();
        jPanel3 = new JPanel();
        btnComplicationAdd = new JButton();
        btnComplicationDelete = new JButton();
        jPanel19 = new JPanel();
        jScrollPane8 = new JScrollPane();
        tblComplicationList = new DBTable();
        pnlOperationGPRF = new JPanel();
        jScrollPane4 = new JScrollPane();
        tblGPRFList = new DBTable();
        jPanel7 = new JPanel();
        jPanel16 = new JPanel();
        btnGPRFAdd = new JButton();
        btnGPRFDelete = new JButton();
        pnlParticipates = new JPanel();
        jPanel17 = new JPanel();
        jPanel22 = new JPanel();
        btnParticipateAdd = new JButton();
        btnParticipateDelete = new JButton();
        jScrollPane1 = new JScrollPane();
        tblParticipatesList = new DBTable();
        pnlValidation = new JPanel();
        jPanel23 = new JPanel();
        jLabel5 = new JLabel();
        jPanel24 = new JPanel();
        jScrollPane9 = new JScrollPane();
        txtValidation = new JTextPane();
        pnlOperationBoxes = new JPanel();
        pnlOperationDetailAlwaysVisible = new JPanel();
        jPanel8 = new JPanel();
        pnlPatientPersonalInfo = new JPanel();
        lblFundDiagStatic = new JLabel();
        lnlMortalityAssignedTo = new JLabel();
        lblPatientLocalId = new JLabel();
        lblDeath = new JLabel();
        lblBirth = new JLabel();
        lastname = new JTextField();
        gender_name = new JTextField();
        date_of_birth = new JTextField();
        patient_local_id = new JTextField();
        date_of_death = new JTextField();
        lblFundDiag = new JTextField();
        mortality_assigned_to = new JTextField();
        jPanel9 = new JPanel();
        jPanel10 = new JPanel();
        btnEditPatient = new JButton();
        btnDeletePatient = new JButton();

        // The root uses BorderLayout, with the patient list panel on the WEST side and the patient
        // panel in the CENTER. The preferred size is 737 by 560 pixels.
        setLayout(new BorderLayout());

        setName(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Patients_Management"));
        setPreferredSize(new Dimension(737, 560));
        pnlPatientsList.setLayout(new BorderLayout());

        // The panel titles here and for admissions, operations and personal information are
        // literal English strings, while most captions and tooltips come from the ecdbc_lang
        // bundle.
        pnlPatientsList.setBorder(BorderFactory.createTitledBorder(null, "List of patients", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 10)));
        pnlPatientsList.setPreferredSize(new Dimension(160, 400));
        // Every list in this panel keeps its vertical scroll bar always visible, so the scroll bar
        // never appears or disappears as rows change.
        jspPatientList.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        // Font style 0 is Font.PLAIN. Value labels elsewhere use style 1, Font.BOLD, which sets
        // them apart from their plain captions.
        tblPatientList.setFont(new Font("Dialog", 0, 10));
        jspPatientList.setViewportView(tblPatientList);

        pnlPatientsList.add(jspPatientList, BorderLayout.CENTER);

        // Add patient is the only action button left enabled at start. All the others begin
        // disabled and are switched on by the refresh methods or by valueChanged once something is
        // selected.
        btnAddPatient.setFont(new Font("Dialog", 0, 10));
        btnAddPatient.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/list-add.png")));
        btnAddPatient.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Add_Patient"));
        btnAddPatient.setMargin(new Insets(0, 1, 0, 1));
        btnAddPatient.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAddPatientActionPerformed(evt);
            }
        });
        pnlPatientListButtons.add(btnAddPatient);

        pnlPatientsList.add(pnlPatientListButtons, BorderLayout.SOUTH);

        pnlFindPatients.setLayout(new BorderLayout());

        lblTotalNumberOfPatients.setFont(new Font("Dialog", 0, 10));
        lblTotalNumberOfPatients.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Total_no._of_patients:"));
        pnlFindPatients.add(lblTotalNumberOfPatients, BorderLayout.NORTH);

        jPanel21.setLayout(new BorderLayout());

        txtFindPatient.setFont(new Font("Dialog", 0, 10));
        txtFindPatient.setToolTipText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Type_first_few_letters_of_patient's_last_name_and_press_ENTER"));
        txtFindPatient.setPreferredSize(new Dimension(40, 17));
        // Enter in the field fires this action listener, which ends the search and loads the
        // patient that was found. The focus listener below clears the search lock when the user
        // leaves the field.
        txtFindPatient.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                txtFindPatientActionPerformed(evt);
            }
        });
        txtFindPatient.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                txtFindPatientFocusLost(evt);
            }
        });

        jPanel21.add(txtFindPatient, BorderLayout.CENTER);

        lblSearch.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/system-search.png")));
        jPanel21.add(lblSearch, BorderLayout.WEST);

        pnlFindPatients.add(jPanel21, BorderLayout.CENTER);

        jPanel20.setLayout(new BorderLayout());

        cmbPatientListDisplaySwitcher.setFont(new Font("Dialog", 0, 10));
        // The order of the items defines the mode: index 0 is names and index 1 is local IDs. Both
        // cmbPatientListDisplaySwitcherActionPerformed and btnAddPatientActionPerformed test this
        // index.
        cmbPatientListDisplaySwitcher.setModel(new DefaultComboBoxModel<>(new String[] {"Display names", "Display local IDs"}));
        cmbPatientListDisplaySwitcher.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmbPatientListDisplaySwitcherActionPerformed(evt);
            }
        });
        jPanel20.add(cmbPatientListDisplaySwitcher, BorderLayout.CENTER);

        pnlFindPatients.add(jPanel20, BorderLayout.SOUTH);

        pnlPatientsList.add(pnlFindPatients, BorderLayout.NORTH);

        // The list panel holds the total count and the search controls at NORTH, the list at
        // CENTER and the add button at SOUTH.
        add(pnlPatientsList, BorderLayout.WEST);

        pnlPatient.setLayout(new BorderLayout());

        // GridLayout(0, 1) stacks its children in one column with equal heights. Top to bottom
        // they are the patient boxes, the admission dates with the operation list, and the
        // selected operation panel.
        pnlPatientChildren.setLayout(new GridLayout(0, 1));

        pnlPatientBoxes.setLayout(new BorderLayout());

        pnlPatientAdmissions.setLayout(new BorderLayout());

        pnlPatientAdmissions.setBorder(BorderFactory.createTitledBorder(null, "List of admissions", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 10)));
        // Admissions take the WEST side of the patient boxes, with a preferred width of 150
        // pixels. The diagnosis and NCA tabs fill the CENTER.
        pnlPatientAdmissions.setPreferredSize(new Dimension(150, 55));
        jScrollPane6.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        jScrollPane6.setPreferredSize(new Dimension(120, 50));
        tblAdmissionList.setFont(new Font("Dialog", 0, 10));
        jScrollPane6.setViewportView(tblAdmissionList);

        pnlPatientAdmissions.add(jScrollPane6, BorderLayout.CENTER);

        pnlAdmissionsButtons.setLayout(new GridBagLayout());

        pnlAdmissionsButtons.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        jPanel12.setLayout(new GridLayout(0, 1, 2, 2));

        btnAdmissionAdd.setFont(new Font("Dialog", 0, 10));
        btnAdmissionAdd.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/list-add.png")));
        btnAdmissionAdd.setToolTipText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Add_admission"));
        btnAdmissionAdd.setEnabled(false);
        btnAdmissionAdd.setMargin(new Insets(0, 1, 0, 1));
        btnAdmissionAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAdmissionAddActionPerformed(evt);
            }
        });
        jPanel12.add(btnAdmissionAdd);

        btnAdmissionEdit.setFont(new Font("Dialog", 0, 10));
        btnAdmissionEdit.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/edit.png")));
        btnAdmissionEdit.setToolTipText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Edit_admission"));
        btnAdmissionEdit.setEnabled(false);
        btnAdmissionEdit.setMargin(new Insets(0, 1, 0, 1));
        btnAdmissionEdit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAdmissionEditActionPerformed(evt);
            }
        });
        jPanel12.add(btnAdmissionEdit);

        btnAdmissionDelete.setFont(new Font("Dialog", 0, 10));
        btnAdmissionDelete.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/list-remove.png")));
        btnAdmissionDelete.setToolTipText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Delete_admission"));
        btnAdmissionDelete.setEnabled(false);
        btnAdmissionDelete.setMargin(new Insets(0, 1, 0, 1));
        btnAdmissionDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAdmissionDeleteActionPerformed(evt);
            }
        });
        jPanel12.add(btnAdmissionDelete);

        // The buttons sit in a one-column GridLayout with 2-pixel gaps. That column is wrapped in
        // a GridBagLayout panel with default constraints, which keeps it at its preferred size and
        // centred beside the list.
        pnlAdmissionsButtons.add(jPanel12, new GridBagConstraints());

        pnlPatientAdmissions.add(pnlAdmissionsButtons, BorderLayout.EAST);

        pnlPatientBoxes.add(pnlPatientAdmissions, BorderLayout.WEST);

        tpnPatientsFactors.setFont(new Font("Dialog", 0, 10));
        pnlPatientDiagnoses.setLayout(new BorderLayout());

        jScrollPane5.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        // Inside a BorderLayout CENTER the pane is stretched to the space available, so the width
        // of 3 in its preferred size has little effect; the 50 gives the preferred height.
        jScrollPane5.setPreferredSize(new Dimension(3, 50));
        tblDiagnosisList.setFont(new Font("Dialog", 0, 10));
        jScrollPane5.setViewportView(tblDiagnosisList);

        pnlPatientDiagnoses.add(jScrollPane5, BorderLayout.CENTER);

        pnlDiagnosesButtons.setLayout(new GridBagLayout());

        pnlDiagnosesButtons.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        jPanel11.setLayout(new GridLayout(0, 1, 2, 2));

        btnDiagnosisAdd.setFont(new Font("Dialog", 0, 10));
        btnDiagnosisAdd.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/list-add.png")));
        btnDiagnosisAdd.setToolTipText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Add_diagnosis"));
        btnDiagnosisAdd.setEnabled(false);
        btnDiagnosisAdd.setMargin(new Insets(0, 1, 0, 1));
        btnDiagnosisAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDiagnosisAddActionPerformed(evt);
            }
        });
        jPanel11.add(btnDiagnosisAdd);

        btnDiagnosisDelete.setFont(new Font("Dialog", 0, 10));
        btnDiagnosisDelete.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/list-remove.png")));
        btnDiagnosisDelete.setToolTipText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Delete_diagnosis"));
        btnDiagnosisDelete.setEnabled(false);
        btnDiagnosisDelete.setMargin(new Insets(0, 1, 0, 1));
        btnDiagnosisDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDiagnosisDeleteActionPerformed(evt);
            }
        });
        jPanel11.add(btnDiagnosisDelete);

        btnDiagnosisMoveUp.setFont(new Font("Dialog", 0, 10));
        btnDiagnosisMoveUp.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/go-up.png")));
        btnDiagnosisMoveUp.setToolTipText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Move_Diagnosis_Up"));
        btnDiagnosisMoveUp.setEnabled(false);
        btnDiagnosisMoveUp.setMargin(new Insets(0, 1, 0, 1));
        btnDiagnosisMoveUp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDiagnosisMoveUpActionPerformed(evt);
            }
        });
        jPanel11.add(btnDiagnosisMoveUp);

        btnDiagnosisMoveDown.setFont(new Font("Dialog", 0, 10));
        btnDiagnosisMoveDown.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/go-down.png")));
        btnDiagnosisMoveDown.setToolTipText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Move_Diagnosis_Down"));
        btnDiagnosisMoveDown.setEnabled(false);
        btnDiagnosisMoveDown.setMargin(new Insets(0, 1, 0, 1));
        btnDiagnosisMoveDown.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDiagnosisMoveDownActionPerformed(evt);
            }
        });
        jPanel11.add(btnDiagnosisMoveDown);

        pnlDiagnosesButtons.add(jPanel11, new GridBagConstraints());

        pnlPatientDiagnoses.add(pnlDiagnosesButtons, BorderLayout.EAST);

        jLabel2.setFont(new Font("Dialog", 0, 10));
        jLabel2.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Diagnosis_on_the_top_is_the_Fundamental_Diagnosis"));
        // The note above the diagnoses says the top diagnosis is the fundamental one.
        // fillPatientData shows the priority 1 diagnosis in the Fund. Diag. field.
        pnlPatientDiagnoses.add(jLabel2, BorderLayout.NORTH);

        tpnPatientsFactors.addTab(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Diagnoses"), pnlPatientDiagnoses);

        pnlPatientNCA.setLayout(new BorderLayout());

        jScrollPane7.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        jScrollPane7.setFont(new Font("Dialog", 0, 10));
        jScrollPane7.setPreferredSize(new Dimension(3, 50));
        jScrollPane7.setViewportView(tblNCAList);

        pnlPatientNCA.add(jScrollPane7, BorderLayout.CENTER);

        pnlNCAButtons.setLayout(new GridBagLayout());

        jPanel14.setLayout(new GridLayout(0, 1, 2, 2));

        btnNCAAdd.setFont(new Font("Dialog", 0, 10));
        btnNCAAdd.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/list-add.png")));
        btnNCAAdd.setToolTipText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Add_NCA"));
        btnNCAAdd.setEnabled(false);
        btnNCAAdd.setMargin(new Insets(0, 1, 0, 1));
        btnNCAAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnNCAAddActionPerformed(evt);
            }
        });
        jPanel14.add(btnNCAAdd);

        btnNCADelete.setFont(new Font("Dialog", 0, 10));
        btnNCADelete.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/list-remove.png")));
        btnNCADelete.setToolTipText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Delete_NCA"));
        btnNCADelete.setEnabled(false);
        btnNCADelete.setMargin(new Insets(0, 1, 0, 1));
        btnNCADelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnNCADeleteActionPerformed(evt);
            }
        });
        jPanel14.add(btnNCADelete);

        pnlNCAButtons.add(jPanel14, new GridBagConstraints());

        pnlPatientNCA.add(pnlNCAButtons, BorderLayout.EAST);

        // The NCA tab is the second tab of tpnPatientsFactors, after Diagnoses.
        tpnPatientsFactors.addTab(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("NCA"), pnlPatientNCA);

        pnlPatientBoxes.add(tpnPatientsFactors, BorderLayout.CENTER);

        pnlPatientChildren.add(pnlPatientBoxes);

        jPanel4.setLayout(new BorderLayout());

        pnlAdmissionDetail.setLayout(new GridBagLayout());

        pnlAdmissionDetail.setBorder(BorderFactory.createEmptyBorder(5, 0, 1, 0));
        lblDateOfAdmission.setFont(new Font("Dialog", 0, 10));
        lblDateOfAdmission.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Date_of_admission:"));
        // The admission dates form one GridBag row: the admission caption in column 0, its date in
        // column 1, the discharge caption in column 2 and its date in column 3. The first caption
        // uses the default RELATIVE position and so lands in column 0.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 0, 0, 2);
        pnlAdmissionDetail.add(lblDateOfAdmission, gridBagConstraints);

        lblDateOfDischarge.setFont(new Font("Dialog", 0, 10));
        lblDateOfDischarge.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Date_of_discharge:"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        // A left inset of 8 pixels separates the discharge pair from the admission date.
        gridBagConstraints.insets = new Insets(0, 8, 0, 2);
        pnlAdmissionDetail.add(lblDateOfDischarge, gridBagConstraints);

        date_of_admission.setFont(new Font("Dialog", 1, 10));
        // Minimum, maximum and preferred sizes are all 70 by 13, so the row keeps its shape
        // whether a date is shown or cleared.
        date_of_admission.setMaximumSize(new Dimension(70, 13));
        date_of_admission.setMinimumSize(new Dimension(70, 13));
        date_of_admission.setPreferredSize(new Dimension(70, 13));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        pnlAdmissionDetail.add(date_of_admission, gridBagConstraints);

        date_of_discharge.setFont(new Font("Dialog", 1, 10));
        date_of_discharge.setMaximumSize(new Dimension(70, 13));
        date_of_discharge.setMinimumSize(new Dimension(70, 13));
        date_of_discharge.setPreferredSize(new Dimension(70, 13));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        pnlAdmissionDetail.add(date_of_discharge, gridBagConstraints);

        jPanel4.add(pnlAdmissionDetail, BorderLayout.NORTH);

        pnlAdmissionOperationsList.setLayout(new BorderLayout());

        pnlAdmissionOperationsList.setBorder(BorderFactory.createTitledBorder(null, "List of operations", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 10)));
        jScrollPane2.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        jScrollPane2.setName(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Operation_List_Scroll_Pane"));
        jScrollPane2.setPreferredSize(new Dimension(3, 50));
        tblOperationList.setFont(new Font("Dialog", 0, 10));
        jScrollPane2.setViewportView(tblOperationList);

        pnlAdmissionOperationsList.add(jScrollPane2, BorderLayout.CENTER);

        jPanel5.setLayout(new GridBagLayout());

        pnlAdmissionOperationsList.add(jPanel5, BorderLayout.EAST);

        pnlOperationsButtons.setLayout(new GridBagLayout());

        pnlOperationsButtons.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        jPanel13.setLayout(new GridLayout(0, 1, 2, 2));

        btnOperationAdd.setFont(new Font("Dialog", 0, 10));
        btnOperationAdd.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/list-add.png")));
        btnOperationAdd.setToolTipText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Add_operation"));
        btnOperationAdd.setEnabled(false);
        btnOperationAdd.setMargin(new Insets(0, 1, 0, 1));
        btnOperationAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOperationAddActionPerformed(evt);
            }
        });
        jPanel13.add(btnOperationAdd);

        btnOperationEdit.setFont(new Font("Dialog", 0, 10));
        btnOperationEdit.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/edit.png")));
        btnOperationEdit.setToolTipText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Edit_operation"));
        btnOperationEdit.setEnabled(false);
        btnOperationEdit.setMargin(new Insets(0, 1, 0, 1));
        btnOperationEdit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOperationEditActionPerformed(evt);
            }
        });
        jPanel13.add(btnOperationEdit);

        btnOperationDelete.setFont(new Font("Dialog", 0, 10));
        btnOperationDelete.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/list-remove.png")));
        btnOperationDelete.setToolTipText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Delete_operation"));
        btnOperationDelete.setEnabled(false);
        btnOperationDelete.setMargin(new Insets(0, 1, 0, 1));
        btnOperationDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOperationDeleteActionPerformed(evt);
            }
        });
        jPanel13.add(btnOperationDelete);

        pnlOperationsButtons.add(jPanel13, new GridBagConstraints());

        pnlAdmissionOperationsList.add(pnlOperationsButtons, BorderLayout.EAST);

        // The operation list panel goes in the CENTER below the admission date row, so it takes
        // whatever height the middle grid cell leaves.
        jPanel4.add(pnlAdmissionOperationsList, BorderLayout.CENTER);

        pnlPatientChildren.add(jPanel4);

        pnlOperation.setLayout(new BorderLayout());

        pnlOperation.setBorder(BorderFactory.createTitledBorder(null, "Selected Operation", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 10)));
        // The selected operation panel. Its tabbed pane holds six tabs in this order: Detail,
        // Procedures, Complications, GPRF, Participates and Validation.
        pnlOperation.setPreferredSize(new Dimension(563, 200));
        operationTabbedPane.setFont(new Font("Dialog", 0, 10));
        pnlOperationDetailTab.setLayout(new GridBagLayout());

        pnlOperationDetailTab.setFont(new Font("Dialog", 0, 10));
        lbl_casecategory.setFont(new Font("Dialog", 0, 10));
        lbl_casecategory.setHorizontalAlignment(SwingConstants.RIGHT);
        lbl_casecategory.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Case_category"));
        lbl_casecategory.setPreferredSize(new Dimension(100, 15));
        // Detail tab grid: columns 0 and 1 hold surgeon, case category, interv_card and
        // min_inv_surg in rows 0 to 3; columns 2 and 3 hold ippv, cpb_time, aox_time and
        // c_arrest_time; columns 4 and 5 hold date of surgery, ICU discharge, weight and height.
        // Captions are anchored EAST.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pnlOperationDetailTab.add(lbl_casecategory, gridBagConstraints);

        casecategory_name.setFont(new Font("Dialog", 1, 10));
        casecategory_name.setMaximumSize(new Dimension(100, 13));
        casecategory_name.setMinimumSize(new Dimension(100, 13));
        casecategory_name.setPreferredSize(new Dimension(100, 13));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pnlOperationDetailTab.add(casecategory_name, gridBagConstraints);

        lnlIntervCardiol.setFont(new Font("Dialog", 0, 10));
        lnlIntervCardiol.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Interv._Cardiology"));
        lnlIntervCardiol.setToolTipText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Interventional_Cardiology"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pnlOperationDetailTab.add(lnlIntervCardiol, gridBagConstraints);

        interv_card.setFont(new Font("Dialog", 1, 10));
        interv_card.setHorizontalAlignment(SwingConstants.LEFT);
        interv_card.setMaximumSize(new Dimension(100, 13));
        interv_card.setMinimumSize(new Dimension(100, 13));
        interv_card.setPreferredSize(new Dimension(100, 13));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pnlOperationDetailTab.add(interv_card, gridBagConstraints);

        lblMinInvasSurg.setFont(new Font("Dialog", 0, 10));
        lblMinInvasSurg.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Min._invas._surg."));
        lblMinInvasSurg.setToolTipText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Minimally_Invasive_Surgery"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pnlOperationDetailTab.add(lblMinInvasSurg, gridBagConstraints);

        min_inv_surg.setFont(new Font("Dialog", 1, 10));
        min_inv_surg.setHorizontalAlignment(SwingConstants.LEFT);
        min_inv_surg.setMaximumSize(new Dimension(100, 13));
        min_inv_surg.setMinimumSize(new Dimension(100, 13));
        min_inv_surg.setPreferredSize(new Dimension(100, 13));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pnlOperationDetailTab.add(min_inv_surg, gridBagConstraints);

        lblIPPV.setFont(new Font("Dialog", 0, 10));
        lblIPPV.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("IPPV"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pnlOperationDetailTab.add(lblIPPV, gridBagConstraints);

        ippv.setFont(new Font("Dialog", 1, 10));
        // The values in column 3 are anchored EAST, and ippv and cpb_time are also right-aligned,
        // so their right edges line up at the column edge.
        ippv.setHorizontalAlignment(SwingConstants.RIGHT);
        ippv.setPreferredSize(new Dimension(90, 13));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pnlOperationDetailTab.add(ippv, gridBagConstraints);

        lblCPBTime.setFont(new Font("Dialog", 0, 10));
        lblCPBTime.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("CPB_Time"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pnlOperationDetailTab.add(lblCPBTime, gridBagConstraints);

        cpb_time.setFont(new Font("Dialog", 1, 10));
        cpb_time.setHorizontalAlignment(SwingConstants.RIGHT);
        cpb_time.setPreferredSize(new Dimension(90, 13));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pnlOperationDetailTab.add(cpb_time, gridBagConstraints);

        lbl_AOX.setFont(new Font("Dialog", 0, 10));
        lbl_AOX.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("AoX_Time"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pnlOperationDetailTab.add(lbl_AOX, gridBagConstraints);

        aox_time.setFont(new Font("Dialog", 1, 10));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pnlOperationDetailTab.add(aox_time, gridBagConstraints);

        lblCardiacArrest.setFont(new Font("Dialog", 0, 10));
        lblCardiacArrest.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Circ._Arr._T."));
        lblCardiacArrest.setToolTipText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Circulatory_Arrest_Time"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pnlOperationDetailTab.add(lblCardiacArrest, gridBagConstraints);

        c_arrest_time.setFont(new Font("Dialog", 1, 10));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pnlOperationDetailTab.add(c_arrest_time, gridBagConstraints);

        lblHeight.setFont(new Font("Dialog", 0, 10));
        lblHeight.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Height"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pnlOperationDetailTab.add(lblHeight, gridBagConstraints);

        height.setFont(new Font("Dialog", 1, 10));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pnlOperationDetailTab.add(height, gridBagConstraints);

        weight.setFont(new Font("Dialog", 1, 10));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pnlOperationDetailTab.add(weight, gridBagConstraints);

        lblDateOfSurgery.setFont(new Font("Dialog", 0, 10));
        lblDateOfSurgery.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Date_of_Surgery"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pnlOperationDetailTab.add(lblDateOfSurgery, gridBagConstraints);

        lblICUDischarge.setFont(new Font("Dialog", 0, 10));
        lblICUDischarge.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("ICU_discharge"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pnlOperationDetailTab.add(lblICUDischarge, gridBagConstraints);

        date_of_surgery.setFont(new Font("Dialog", 1, 10));
        date_of_surgery.setHorizontalAlignment(SwingConstants.RIGHT);
        date_of_surgery.setMaximumSize(new Dimension(90, 13));
        // The surgery date may grow from 80 to 90 pixels wide, while the ICU discharge value is
        // fixed at 80.
        date_of_surgery.setMinimumSize(new Dimension(80, 13));
        date_of_surgery.setPreferredSize(new Dimension(80, 13));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pnlOperationDetailTab.add(date_of_surgery, gridBagConstraints);

        lblWeight.setFont(new Font("Dialog", 0, 10));
        lblWeight.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Weight"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pnlOperationDetailTab.add(lblWeight, gridBagConstraints);

        icu_discharge.setFont(new Font("Dialog", 1, 10));
        icu_discharge.setHorizontalAlignment(SwingConstants.RIGHT);
        icu_discharge.setMaximumSize(new Dimension(80, 13));
        icu_discharge.setMinimumSize(new Dimension(80, 13));
        icu_discharge.setPreferredSize(new Dimension(80, 13));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pnlOperationDetailTab.add(icu_discharge, gridBagConstraints);

        lbSurgeon.setFont(new Font("Dialog", 0, 10));
        lbSurgeon.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Surgeon"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pnlOperationDetailTab.add(lbSurgeon, gridBagConstraints);

        surgeon_name.setFont(new Font("Dialog", 1, 10));
        surgeon_name.setMaximumSize(new Dimension(100, 13));
        surgeon_name.setMinimumSize(new Dimension(100, 13));
        surgeon_name.setPreferredSize(new Dimension(100, 13));
        // surgeon_name keeps the RELATIVE grid defaults, so it is placed right after lbSurgeon, in
        // column 1 of row 0.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 4, 2, 4);
        pnlOperationDetailTab.add(surgeon_name, gridBagConstraints);

        operationTabbedPane.addTab(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Detail"), pnlOperationDetailTab);

        pnlOperationProcedures.setLayout(new BorderLayout());

        jScrollPane3.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        jScrollPane3.setPreferredSize(new Dimension(3, 50));
        tblProcedureList.setFont(new Font("Dialog", 0, 10));
        jScrollPane3.setViewportView(tblProcedureList);

        pnlOperationProcedures.add(jScrollPane3, BorderLayout.CENTER);

        jPanel6.setLayout(new GridBagLayout());

        jPanel6.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        jPanel15.setLayout(new GridLayout(0, 1, 2, 2));

        btnProcedureAdd.setFont(new Font("Dialog", 0, 10));
        btnProcedureAdd.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/list-add.png")));
        btnProcedureAdd.setToolTipText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Add_procedure"));
        btnProcedureAdd.setEnabled(false);
        btnProcedureAdd.setMargin(new Insets(0, 1, 0, 1));
        btnProcedureAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnProcedureAddActionPerformed(evt);
            }
        });
        jPanel15.add(btnProcedureAdd);

        btnProcedureDelete.setFont(new Font("Dialog", 0, 10));
        btnProcedureDelete.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/list-remove.png")));
        btnProcedureDelete.setToolTipText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Delete_procedure"));
        btnProcedureDelete.setEnabled(false);
        btnProcedureDelete.setMargin(new Insets(0, 1, 0, 1));
        btnProcedureDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnProcedureDeleteActionPerformed(evt);
            }
        });
        jPanel15.add(btnProcedureDelete);

        btnProcedureMoveUp.setFont(new Font("Dialog", 0, 10));
        btnProcedureMoveUp.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/go-up.png")));
        btnProcedureMoveUp.setToolTipText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Move_Procedure_Up"));
        btnProcedureMoveUp.setEnabled(false);
        btnProcedureMoveUp.setMargin(new Insets(0, 1, 0, 1));
        btnProcedureMoveUp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnProcedureMoveUpActionPerformed(evt);
            }
        });
        jPanel15.add(btnProcedureMoveUp);

        btnProcedureMoveDown.setFont(new Font("Dialog", 0, 10));
        btnProcedureMoveDown.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/go-down.png")));
        btnProcedureMoveDown.setToolTipText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Move_Procedure_Down"));
        btnProcedureMoveDown.setEnabled(false);
        btnProcedureMoveDown.setMargin(new Insets(0, 1, 0, 1));
        btnProcedureMoveDown.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnProcedureMoveDownActionPerformed(evt);
            }
        });
        jPanel15.add(btnProcedureMoveDown);

        jPanel6.add(jPanel15, new GridBagConstraints());

        pnlOperationProcedures.add(jPanel6, BorderLayout.EAST);

        // Procedures is the second tab of the operation pane, after Detail.
        operationTabbedPane.addTab(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Procedures"), pnlOperationProcedures);

        pnlOperationComplications.setLayout(new BorderLayout());

        jPanel18.setLayout(new GridBagLayout());

        jPanel3.setLayout(new GridLayout(0, 1, 2, 2));

        jPanel3.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        btnComplicationAdd.setFont(new Font("Dialog", 0, 10));
        btnComplicationAdd.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/list-add.png")));
        btnComplicationAdd.setEnabled(false);
        btnComplicationAdd.setMargin(new Insets(0, 2, 0, 2));
        btnComplicationAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnComplicationAddActionPerformed(evt);
            }
        });
        btnComplicationAdd.addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent evt) {
                btnComplicationAddMouseWheelMoved(evt);
            }
        });
        jPanel3.add(btnComplicationAdd);

        btnComplicationDelete.setFont(new Font("Dialog", 0, 10));
        btnComplicationDelete.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/list-remove.png")));
        btnComplicationDelete.setEnabled(false);
        btnComplicationDelete.setMargin(new Insets(0, 2, 0, 2));
        btnComplicationDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnComplicationDeleteActionPerformed(evt);
            }
        });
        jPanel3.add(btnComplicationDelete);

        jPanel18.add(jPanel3, new GridBagConstraints());

        pnlOperationComplications.add(jPanel18, BorderLayout.EAST);

        jPanel19.setLayout(new BorderLayout());

        jScrollPane8.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        tblComplicationList.setFont(new Font("Dialog", 0, 10));
        jScrollPane8.setViewportView(tblComplicationList);

        jPanel19.add(jScrollPane8, BorderLayout.CENTER);

        pnlOperationComplications.add(jPanel19, BorderLayout.CENTER);

        operationTabbedPane.addTab(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Complications"), pnlOperationComplications);

        pnlOperationGPRF.setLayout(new BorderLayout());

        jScrollPane4.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        jScrollPane4.setPreferredSize(new Dimension(3, 50));
        tblGPRFList.setFont(new Font("Dialog", 0, 10));
        jScrollPane4.setViewportView(tblGPRFList);

        pnlOperationGPRF.add(jScrollPane4, BorderLayout.CENTER);

        jPanel7.setLayout(new GridBagLayout());

        jPanel16.setLayout(new GridLayout(0, 1, 2, 2));

        jPanel16.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        btnGPRFAdd.setFont(new Font("Dialog", 0, 10));
        btnGPRFAdd.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/list-add.png")));
        btnGPRFAdd.setToolTipText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Add_GPRF_to_the_operation"));
        btnGPRFAdd.setEnabled(false);
        btnGPRFAdd.setMargin(new Insets(0, 2, 0, 2));
        btnGPRFAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnGPRFAddActionPerformed(evt);
            }
        });
        jPanel16.add(btnGPRFAdd);

        btnGPRFDelete.setFont(new Font("Dialog", 0, 10));
        btnGPRFDelete.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/list-remove.png")));
        btnGPRFDelete.setToolTipText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Delete_GPRF_from_operation"));
        btnGPRFDelete.setEnabled(false);
        btnGPRFDelete.setMargin(new Insets(0, 2, 0, 2));
        btnGPRFDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnGPRFDeleteActionPerformed(evt);
            }
        });
        jPanel16.add(btnGPRFDelete);

        jPanel7.add(jPanel16, new GridBagConstraints());

        pnlOperationGPRF.add(jPanel7, BorderLayout.EAST);

        operationTabbedPane.addTab(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("GPRF"), pnlOperationGPRF);

        pnlParticipates.setLayout(new BorderLayout());

        jPanel17.setLayout(new GridBagLayout());

        jPanel22.setLayout(new GridLayout(0, 1, 2, 2));

        jPanel22.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        btnParticipateAdd.setFont(new Font("Dialog", 0, 10));
        btnParticipateAdd.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/list-add.png")));
        btnParticipateAdd.setEnabled(false);
        btnParticipateAdd.setMargin(new Insets(0, 2, 0, 2));
        btnParticipateAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnParticipateAddActionPerformed(evt);
            }
        });
        jPanel22.add(btnParticipateAdd);

        btnParticipateDelete.setFont(new Font("Dialog", 0, 10));
        btnParticipateDelete.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/list-remove.png")));
        btnParticipateDelete.setEnabled(false);
        btnParticipateDelete.setMargin(new Insets(0, 2, 0, 2));
        btnParticipateDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnParticipateDeleteActionPerformed(evt);
            }
        });
        jPanel22.add(btnParticipateDelete);

        jPanel17.add(jPanel22, new GridBagConstraints());

        pnlParticipates.add(jPanel17, BorderLayout.EAST);

        jScrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        tblParticipatesList.setFont(new Font("Dialog", 0, 10));
        jScrollPane1.setViewportView(tblParticipatesList);

        pnlParticipates.add(jScrollPane1, BorderLayout.CENTER);

        operationTabbedPane.addTab("Participates", pnlParticipates);

        pnlValidation.setLayout(new BorderLayout());

        jPanel23.setLayout(new BorderLayout());

        jLabel5.setFont(new Font("Dialog", 0, 10));
        jLabel5.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Operation_validity_message"));
        jPanel23.add(jLabel5, BorderLayout.CENTER);

        pnlValidation.add(jPanel23, BorderLayout.NORTH);

        jPanel24.setLayout(new BorderLayout());

        // Read-only. fillOperationData writes the validator's text here, and clearOperationData
        // empties it.
        txtValidation.setEditable(false);
        txtValidation.setFont(new Font("Dialog", 0, 10));
        jScrollPane9.setViewportView(txtValidation);

        jPanel24.add(jScrollPane9, BorderLayout.CENTER);

        pnlValidation.add(jPanel24, BorderLayout.CENTER);

        // clearOperationData and fillOperationData find this tab with
        // indexOfComponent(pnlValidation), so changing the tab order does not break the highlight.
        operationTabbedPane.addTab("Validation", pnlValidation);

        pnlOperation.add(operationTabbedPane, BorderLayout.CENTER);

        pnlOperationBoxes.setLayout(new BoxLayout(pnlOperationBoxes, BoxLayout.Y_AXIS));

        pnlOperationDetailAlwaysVisible.setLayout(new GridBagLayout());

        pnlOperationBoxes.add(pnlOperationDetailAlwaysVisible);

        pnlOperation.add(pnlOperationBoxes, BorderLayout.NORTH);

        // The operation panel is the third and last cell of the one-column grid.
        pnlPatientChildren.add(pnlOperation);

        pnlPatient.add(pnlPatientChildren, BorderLayout.CENTER);

        jPanel8.setLayout(new BorderLayout());

        pnlPatientPersonalInfo.setBorder(BorderFactory.createTitledBorder(null, "Personal Information", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 10)));
        pnlPatientPersonalInfo.setPreferredSize(new Dimension(567, 110));
        lblFundDiagStatic.setFont(new Font("Dialog", 0, 10));
        lblFundDiagStatic.setText("Fund. Diag.");

        lnlMortalityAssignedTo.setFont(new Font("Dialog", 0, 10));
        lnlMortalityAssignedTo.setText("Pri. proc.");

        lblPatientLocalId.setFont(new Font("Dialog", 0, 10));
        lblPatientLocalId.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Patient_Local_ID"));

        lblDeath.setFont(new Font("Dialog", 0, 10));
        lblDeath.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Date_of_death"));

        lblBirth.setFont(new Font("Dialog", 0, 10));
        lblBirth.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Birth"));

        // The personal fields are non-editable JTextFields without borders, so they look like
        // labels but their text can still be selected.
        lastname.setEditable(false);
        lastname.setFont(new Font("Dialog", 1, 18));
        lastname.setHorizontalAlignment(SwingConstants.CENTER);
        // Initial texts such as 'lastname' stay only until clearPatientData blanks the fields on
        // the first refreshPatient.
        lastname.setText("lastname");
        lastname.setBorder(null);

        gender_name.setEditable(false);
        gender_name.setFont(new Font("Dialog", 1, 10));
        gender_name.setText("gender_name");
        gender_name.setBorder(null);

        date_of_birth.setEditable(false);
        date_of_birth.setFont(new Font("Dialog", 1, 10));
        date_of_birth.setText("date_of_birth");
        date_of_birth.setBorder(null);

        patient_local_id.setEditable(false);
        patient_local_id.setFont(new Font("Dialog", 1, 10));
        patient_local_id.setText("patient_local_id");
        patient_local_id.setBorder(null);

        date_of_death.setEditable(false);
        date_of_death.setFont(new Font("Dialog", 1, 10));
        date_of_death.setText("date_of_death");
        date_of_death.setBorder(null);

        lblFundDiag.setEditable(false);
        lblFundDiag.setFont(new Font("Dialog", 1, 10));
        lblFundDiag.setText("fund_diag");
        lblFundDiag.setBorder(null);

        mortality_assigned_to.setEditable(false);
        mortality_assigned_to.setFont(new Font("Dialog", 1, 10));
        mortality_assigned_to.setText("mortality_assigned_to");
        mortality_assigned_to.setAutoscrolls(false);
        mortality_assigned_to.setBorder(null);

        GroupLayout pnlPatientPersonalInfoLayout = new GroupLayout(pnlPatientPersonalInfo);
        pnlPatientPersonalInfo.setLayout(pnlPatientPersonalInfoLayout);
        // Horizontally, lastname spans the full width above two columns. The left column holds the
        // local ID, Fund. Diag. and Pri. proc. captions with their fields, followed by the Birth
        // and Death captions. The right column holds gender, birth and death.
        pnlPatientPersonalInfoLayout.setHorizontalGroup(
            pnlPatientPersonalInfoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlPatientPersonalInfoLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlPatientPersonalInfoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(lastname, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 471, Short.MAX_VALUE)
                    .add(pnlPatientPersonalInfoLayout.createSequentialGroup()
                        .add(pnlPatientPersonalInfoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(pnlPatientPersonalInfoLayout.createSequentialGroup()
                                .add(lblPatientLocalId)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(patient_local_id, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 297, Short.MAX_VALUE))
                            .add(2, pnlPatientPersonalInfoLayout.createSequentialGroup()
                                .add(pnlPatientPersonalInfoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                    .add(lblFundDiagStatic)
                                    .add(lnlMortalityAssignedTo))
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(pnlPatientPersonalInfoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                    .add(2, lblFundDiag, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 229, Short.MAX_VALUE)
                                    .add(2, mortality_assigned_to, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 229, Short.MAX_VALUE))
                                .add(23, 23, 23)
                                .add(pnlPatientPersonalInfoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                                    .add(lblBirth)
                                    .add(lblDeath))))
                        .add(12, 12, 12)
                        .add(pnlPatientPersonalInfoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(gender_name, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 74, Short.MAX_VALUE)
                            .add(date_of_birth, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, -1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(date_of_death, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 74, Short.MAX_VALUE))))
                .addContainerGap())
        );
        // Vertically, the name comes first, then three baseline-aligned rows: local ID with
        // gender, Fund. Diag. with birth, and Pri. proc. with death. Stretchable gaps after the
        // first row and at the bottom absorb any extra height.
        pnlPatientPersonalInfoLayout.setVerticalGroup(
            pnlPatientPersonalInfoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlPatientPersonalInfoLayout.createSequentialGroup()
                .add(lastname, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, -1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlPatientPersonalInfoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblPatientLocalId)
                    .add(gender_name, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, -1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(patient_local_id, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 13, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(pnlPatientPersonalInfoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lblFundDiagStatic)
                    .add(date_of_birth, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, -1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(lblBirth)
                    .add(lblFundDiag, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, -1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlPatientPersonalInfoLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lnlMortalityAssignedTo)
                    .add(date_of_death, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, -1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(lblDeath)
                    .add(mortality_assigned_to, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, -1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel8.add(pnlPatientPersonalInfo, BorderLayout.CENTER);

        jPanel9.setLayout(new GridBagLayout());

        // GridLayout(1, 0) places the edit and delete buttons side by side in one row, with
        // 2-pixel gaps.
        jPanel10.setLayout(new GridLayout(1, 0, 2, 2));

        jPanel10.setMaximumSize(null);
        btnEditPatient.setFont(new Font("Dialog", 0, 10));
        btnEditPatient.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/edit.png")));
        btnEditPatient.setText("Edit patient");
        btnEditPatient.setToolTipText("Edit patient");
        btnEditPatient.setEnabled(false);
        btnEditPatient.setMargin(new Insets(1, 3, 1, 3));
        btnEditPatient.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnEditPatientActionPerformed(evt);
            }
        });
        jPanel10.add(btnEditPatient);

        btnDeletePatient.setFont(new Font("Dialog", 0, 10));
        btnDeletePatient.setIcon(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/list-remove.png")));
        btnDeletePatient.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Delete_Patient"));
        btnDeletePatient.setEnabled(false);
        btnDeletePatient.setMargin(new Insets(0, 1, 0, 1));
        btnDeletePatient.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDeletePatientActionPerformed(evt);
            }
        });
        jPanel10.add(btnDeletePatient);

        jPanel9.add(jPanel10, new GridBagConstraints());

        jPanel8.add(jPanel9, BorderLayout.SOUTH);

        pnlPatient.add(jPanel8, BorderLayout.NORTH);

        add(pnlPatient, BorderLayout.CENTER);

    }


    /**
     * Method is used to clear all of the data fields connected with operation
     */
    private void clearOperationData() {
        // The four operation lists are cleared at once on the calling thread, while the label
        // resets are queued with invokeLater. They are queued before any fill worker is started,
        // so on the event thread they run ahead of that worker's done and do not wipe fresh
        // values.
        this.tblProcedureList.clearSQL();
        this.tblGPRFList.clearSQL();
        this.tblComplicationList.clearSQL();
        this.tblParticipatesList.clearSQL();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                casecategory_name.setText(null);
                interv_card.setText(null);
                min_inv_surg.setText(null);
                ippv.setText(null);
                cpb_time.setText(null);
                aox_time.setText(null);
                c_arrest_time.setText(null);
                date_of_surgery.setText(null);
                icu_discharge.setText(null);
                weight.setText(null);
                height.setText(null);
                surgeon_name.setText(null);
                txtValidation.setText("");
                // Puts the Validation tab back to the colour captured in init, removing any
                // highlight left by the previous operation.
                operationTabbedPane.setBackgroundAt(operationTabbedPane.indexOfComponent(pnlValidation), validNormal);
            }
        });
    }


    /**
     * Method is used to set new sql for the operation's list tables and fill all of the operation data fields
     */
    private void fillOperationData(OperationID id) {

        // The worker reads the operation row, the surgeon and the validation text off the event
        // thread and keeps them in its own fields; done copies them into the labels on the event
        // thread. Any field not read, for example after a SQLException or when no row matches,
        // stays null and blanks its label.
        new SwingWorker<Boolean, Boolean>() {
            // The hospital code is bound as the single parameter, and the operation number from
            // the ID is appended to the SQL text.
            String sqlData = "select casecategory_name, interv_card, min_inv_surg, ippv, cpb_time, aox_time, c_arrest_time, date_of_surgery, icu_discharge, weight, height from operation where operation.hospital_code = ? "+"and operation.operation_no = "+id.getOperationNo();
            // The surgeon is found by joining staff on the same hospital code and on surgeon_code
            // equal to staff_code.
            String sqlSurgeon = "select first_name, last_name from operation, staff where operation.hospital_code = staff.hospital_code and operation.surgeon_code = staff.staff_code and operation.hospital_code = ? " + "and operation.operation_no = " + id.getOperationNo();

            String casecategoryName, intervCard, minInvSurg, ippvValue, cpbTime, aoxTime, cArrestTime, dateOfSurgery, icuDischarge, weightValue, heightValue, validationInfo, surgeonName;


            @Override
            protected Boolean doInBackground()
            {
                // The lockGUI(true) here and the lockGUI(false) at the end bracket all of the
                // queries. Both lie outside the try blocks, so the unlock also runs after a
                // SQLException has been caught.
                mainForm.lockGUI(true);
                try
                {
                    // The inner try covers the statements, and its finally closes the connection.
                    // Failure to obtain or close the connection ends up in the outer catch with
                    // code PF_2210.
                    Connection conn = EcdbcDataSource.getInstance().getConnection();

                    try
                    {
                        PreparedStatement stat = conn.prepareStatement(sqlData);
                        stat.setString(1, id.getHospitalCode());
                        ResultSet rs = stat.executeQuery();
                        if(rs.next())
                        {
                           casecategoryName = rs.getString("casecategory_name");
                           // An interv_card text equal to 't' gives the bundle's Yes, and anything
                           // else gives No. wasNull then checks this same column and turns a SQL
                           // NULL into null, so the label stays empty instead of showing No.
                           if("t".equals(rs.getString("interv_card"))) intervCard = ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Yes");
                           else intervCard = ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("No");
                           if(rs.wasNull()==true) intervCard=null;
                           if("t".equals(rs.getString("min_inv_surg"))) minInvSurg = ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Yes");
                           else minInvSurg = ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("No");
                           if(rs.wasNull()==true) minInvSurg=null;
                           // The unit is appended before the null check. A NULL ippv first builds
                           // text starting with 'null', and wasNull then replaces it with null.
                           // For example, an ippv of 12 shows 12, a space and the bundle's 'hrs.'
                           // text.
                           ippvValue = rs.getString("ippv")+" "+ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("hrs.");
                           if(rs.wasNull()==true) ippvValue = null;
                           // The ' min.' suffix is a literal, not taken from the bundle. For
                           // example, a cpb_time of 95 shows '95 min.'. The same pattern applies
                           // to aox_time and c_arrest_time.
                           cpbTime = rs.getString("cpb_time")+" min.";
                           if(rs.wasNull()==true) cpbTime=null;
                           aoxTime = rs.getString("aox_time")+" min.";
                           if(rs.wasNull()==true) aoxTime=null;
                           cArrestTime = rs.getString("c_arrest_time")+" min.";
                           if(rs.wasNull()==true) cArrestTime=null;
                           // Dates are shown as the strings the driver returns. A NULL gives null
                           // and an empty label directly, without a wasNull check.
                           dateOfSurgery = rs.getString("date_of_surgery");
                           icuDischarge = rs.getString("icu_discharge");
                           // Weight and height follow the same append-then-check pattern. For
                           // example, 70 shows '70 kg' and 175 shows '175 cm'.
                           weightValue = rs.getString("weight")+" kg";
                           if(rs.wasNull()==true) weightValue=null;
                           heightValue = rs.getString("height")+" cm";
                           if(rs.wasNull()==true) heightValue=null;
                        }
                        // The result set and statement are closed before the statement variable is
                        // reused for the surgeon query on the same connection.
                        rs.close();
                        stat.close();
                        stat = conn.prepareStatement(sqlSurgeon);
                        stat.setString(1, id.getHospitalCode());
                        rs = stat.executeQuery();
                        // First and last name are joined with a space. With no staff match,
                        // surgeonName stays null and the label is blank.
                        if(rs.next()) surgeonName = rs.getString("first_name")+" "+rs.getString("last_name");
                        rs.close();
                        stat.close();
                    }
                    catch(SQLException e) { EcdbcMsg.nonCriticalError("PF_2204", EcdbcMsg.getSQLExceptionMessages(e)); }
                    finally { conn.close(); }
                }
                catch(SQLException e) { EcdbcMsg.nonCriticalError("PF_2210", EcdbcMsg.getSQLExceptionMessages(e)); }

                // The validator runs on the worker thread. Any exception becomes the 'Validation
                // info unavailable' text, and a null validator gives the 'Validation disabled.'
                // text. Both are non-null and so highlight the tab.
                if(operationValidator != null)
                {
                    try {
                        validationInfo = operationValidator.validateOperation(id);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        validationInfo = ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Validation_info_unavailable...");
                    }
                }
                else validationInfo = ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Validation_disabled.");

                mainForm.lockGUI(false);
                return true;
            }


            @Override
            protected  void done()
            {
                // Runs on the event thread after doInBackground has returned, so the Swing
                // components are only touched here.
                casecategory_name.setText(casecategoryName);
                interv_card.setText(intervCard);
                min_inv_surg.setText(minInvSurg);
                ippv.setText(ippvValue);
                cpb_time.setText(cpbTime);
                aox_time.setText(aoxTime);
                c_arrest_time.setText(cArrestTime);
                date_of_surgery.setText(dateOfSurgery);
                icu_discharge.setText(icuDischarge);
                weight.setText(weightValue);
                height.setText(heightValue);
                surgeon_name.setText(surgeonName);
                txtValidation.setText(validationInfo);
                // Only a non-null text sets validHigh. The normal colour comes back only through
                // clearOperationData on the next operation refresh.
                if(validationInfo != null)  operationTabbedPane.setBackgroundAt(operationTabbedPane.indexOfComponent(pnlValidation), validHigh);
            }
        }.execute();


        // Set new SQL for procedure list table
        this.tblProcedureList.setSQL(ProcedureListTableModel.getSQL(id), ProcedureListTableModel.getColumnCount());
        // Set new SQL for GPRF list table
        this.tblGPRFList.setSQL(GPRFListTableModel.getSQL(id), GPRFListTableModel.getColumnCount());
        // Set new SQL for complication list table
        this.tblComplicationList.setSQL(ComplicationListTableModel.getSQL(id), ComplicationListTableModel.getColumnCount());
        // Set new SQL for participate list table
        this.tblParticipatesList.setSQL(ParticipateListTableModel.getSQL(id), ParticipateListTableModel.getColumnCount());
    }


    /**
     * Method is used to clear all of the data fields connected with admission
     */
    private void clearAdmissionData() {
        // Clears only the operation list and the two admission dates. The operation panel below is
        // not touched here.
        this.tblOperationList.clearSQL();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                date_of_admission.setText(null);
                date_of_discharge.setText(null);
            }
        });
    }


    /**
     * Method is used to set new sql for operation list table and fill all of the admission data fields
     */
    private void fillAdmissionData(AdmissionID admissionID) {

        // Same worker pattern as the operation fill: the two dates are read in the background and
        // copied into the labels in done. A failed or empty query leaves both null, which blanks
        // them.
        new SwingWorker<Boolean, Boolean>() {
            String dateOfAdmission;
            String dateOfDischarge;


            @Override
            protected Boolean doInBackground()
            {
                mainForm.lockGUI(true);
                // The hospital code is bound as the parameter, and the admission number is
                // appended to the text.
                String sqlAdmission = "select date_of_admission, date_of_discharge from admission where hospital_code = ? "+"and admission_no = "+admissionID.getAdmissionNo();
                try
                {
                    Connection conn = EcdbcDataSource.getInstance().getConnection();
                    try
                    {
                        PreparedStatement stat = conn.prepareStatement(sqlAdmission);
                        stat.setString(1, admissionID.getHospitalCode());
                        ResultSet rs = stat.executeQuery();

                        if(rs.next())
                        {
                            dateOfAdmission = rs.getString("date_of_admission");
                            dateOfDischarge = rs.getString("date_of_discharge");
                        }
                        rs.close();
                        stat.close();
                    }
                    catch(SQLException e) { EcdbcMsg.nonCriticalError("PF_2267", EcdbcMsg.getSQLExceptionMessages(e)); }
                    finally { conn.close(); }
                }
                catch(SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_2452", EcdbcMsg.getSQLExceptionMessages(e)); }
                // Unlocks the main form whether or not the query succeeded, because each
                // SQLException is caught above.
                mainForm.lockGUI(false);
                return true;
            }

            @Override
            protected void done() {
                date_of_admission.setText(dateOfAdmission);
                date_of_discharge.setText(dateOfDischarge);
            }
        }.execute();

        // Set new SQL for operation list table
        this.tblOperationList.setSQL(OperationListTableModel.getSQL(admissionID), OperationListTableModel.getColumnCount());
        // The row count is read on this thread right after setSQL. An admission with no operations
        // therefore leaves nothing selected, and the operation panel keeps whatever state the
        // earlier clears gave it.
        if(this.tblOperationList.getRowCount() > 0)
        {
            // If the table reports this selection, valueChanged calls refreshOperation for the
            // first operation, unless updateLock is set.
            this.tblOperationList.getSelectionModel().setSelectionInterval(0,0);
        }
    }


    /**
     * Clears the patient level and everything below it. The texts are queued for the event thread,
     * the patient card loses its ID at once, and then the admission, diagnosis and NCA lists and
     * the admission level are cleared.
     */
    private void clearPatientData() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                lastname.setText("");
                gender_name.setText("");
                date_of_birth.setText("");
                date_of_death.setText("");
                lblFundDiag.setText("");
                mortality_assigned_to.setText("");
                patient_local_id.setText("");
            }
        });
        // With a null ID on the card, any dialog opened before the next fill sees no patient.
        patientVCard.setPatientID(null);
        this.tblAdmissionList.clearSQL();
        this.tblDiagnosisList.clearSQL();
        this.tblNCAList.clearSQL();
        clearAdmissionData();
    }


    /**
     * Runs on the calling thread, not in a worker, and checks the patient selected at this moment.
     * If getDBRowID throws, the SQLException is only printed and the list is not requeried.
     */
    private void validateCurrentPatient() {
        if(operationValidator!=null)
            try {
                operationValidator.validatePatient((PatientID)this.tblPatientList.getDBRowID());
                // requeryKeepSelection reloads the patient list after the validator has run,
                // keeping the same row selected.
                this.tblPatientList.requeryKeepSelection();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
    }


    private void fillPatientData(PatientID id) {

        // The card gets the new ID before the worker starts, so dialogs opened from now on see
        // this patient even while the texts are still loading.
        patientVCard.setPatientID(id);
        // The worker runs three queries on one connection: the personal data, the patient's
        // priority 1 diagnosis, and the priority 1 factor of the operation named in
        // pri_operation_no.
        new SwingWorker<Boolean, Boolean>() {
            String lastName, genderName, dateOfBirth, dateOfDeath, patientLocalID, fundDiag, mortalityAssignedTo;


            @Override
            protected Boolean doInBackground()
            {
                mainForm.lockGUI(true);
                String sqlInfo = "select last_name, first_name, gender_name, date_of_birth, date_of_death, patient_local_id from patient where hospital_code = ? "+"and patient_no = "+id.getPatientNo();
                // Only the first row is read, so a single factor name ends up in the Fund. Diag.
                // field.
                String sqlDiagnosis = "select factor_name from patient_factor, factor where patient_factor.factor_code = factor.factor_code and hospital_code = ? "+"and patient_no = "+id.getPatientNo()+" "+"and priority = 1";
                // Joins patient.pri_operation_no to operation and takes that operation's priority
                // 1 factor together with its surgery date.
                String sqlMortality = "select date_of_surgery, factor_name from patient, operation, operation_factor, factor where patient.hospital_code = operation.hospital_code and patient.pri_operation_no = operation.operation_no and operation.hospital_code = operation_factor.hospital_code and operation.operation_no = operation_factor.operation_no and operation_factor.factor_code = factor.factor_code and operation_factor.priority = 1 and patient.hospital_code = ? "+"and patient.patient_no = "+id.getPatientNo();
                try
                {
                    Connection conn = EcdbcDataSource.getInstance().getConnection();
                    try
                    {
                        PreparedStatement stat = conn.prepareStatement(sqlInfo);
                        stat.setString(1, id.getHospitalCode());
                        ResultSet rs = stat.executeQuery();

                        if(rs.next())
                        {
                            // Despite its name, lastName holds the first name, a space, then the
                            // last name. For example, first name 'B' and last name 'A' give 'B A',
                            // shown in the large centred lastname field.
                            lastName = rs.getString("first_name")+" "+rs.getString("last_name");
                            // The stored gender is a key into the dictionaries bundle. A null
                            // gender is shown blank, and a key missing from the bundle is shown
                            // as stored.
                            String genderKey = rs.getString("gender_name");
                            if(genderKey==null) genderName = null;
                            else {
                                try { genderName = ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/dictionaries").getString(genderKey); }
                                catch(MissingResourceException e) { genderName = genderKey; }
                            }
                            dateOfBirth = rs.getString("date_of_birth");
                            dateOfDeath = rs.getString("date_of_death");
                            patientLocalID = rs.getString("patient_local_id");
                        }
                        rs.close();

                        stat.close();

                        stat = conn.prepareStatement(sqlDiagnosis);
                        stat.setString(1, id.getHospitalCode());
                        rs = stat.executeQuery();
                        if(rs.next())
                        {
                            fundDiag = rs.getString("factor_name");
                        }
                        rs.close();

                        stat.close();

                        stat = conn.prepareStatement(sqlMortality);
                        stat.setString(1, id.getHospitalCode());
                        rs = stat.executeQuery();
                        if(rs.next())
                        {
                            // The outcome text is the surgery date, a comma and a space, then the
                            // factor name. When no row matches, the bundle's 'Please assign
                            // outcome' prompt is shown instead.
                            mortalityAssignedTo = rs.getString("date_of_surgery")+", "+rs.getString("factor_name");
                        }
                        else {
                            mortalityAssignedTo = ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Please_assign_outcome");
                        }
                        rs.close();
                        stat.close();
                    }
                    catch(SQLException e) { EcdbcMsg.nonCriticalError("PF_2395", EcdbcMsg.getSQLExceptionMessages(e)); }
                    finally
                    {
                        conn.close();
                    }
                }
                catch(SQLException e) { EcdbcMsg.nonCriticalError("PF_2401", EcdbcMsg.getSQLExceptionMessages(e)); }
                // Always reached after the queries, because each SQLException is caught above.
                mainForm.lockGUI(false);
                return true;
            }


            @Override
            protected void done()
            {
                // fundDiag and mortalityAssignedTo pass through StringTrimmer together with the
                // field they go into before they are displayed. The other values are shown as they
                // were read.
                lastname.setText(lastName);
                gender_name.setText(genderName);
                date_of_birth.setText(dateOfBirth);
                date_of_death.setText(dateOfDeath);
                patient_local_id.setText(patientLocalID);
                StringTrimmer st = new StringTrimmer();
                fundDiag = st.trim(lblFundDiag, fundDiag);
                lblFundDiag.setText(fundDiag);
                mortalityAssignedTo = st.trim(mortality_assigned_to, mortalityAssignedTo);
                mortality_assigned_to.setText(mortalityAssignedTo);
            }

        }.execute();

        // Set new SQL for admission list table
        this.tblAdmissionList.setSQL(AdmissionListTableModel.getSQL(id), AdmissionListTableModel.getColumnCount());
        // Same pattern as in fillAdmissionData: the first admission is selected when the reloaded
        // list has rows, which carries the refresh down to the admission and operation levels.
        if(this.tblAdmissionList.getRowCount() > 0)
        {
            this.tblAdmissionList.getSelectionModel().setSelectionInterval(0,0);
        }

        // Set new SQL for diagnosis list table
        this.tblDiagnosisList.setSQL(DiagnosisListTableModel.getSQL(id), DiagnosisListTableModel.getColumnCount());
        // Set new SQL for NCA list table
        this.tblNCAList.setSQL(NCAListTableModel.getSQL(id), NCAListTableModel.getColumnCount());
    }


    /**
     * Counts all rows of patient in the background. nr starts as an empty string, so after a
     * failure the label shows the caption and a space with no number. For example, 42 rows show
     * the caption, a space and 42.
     */
    private void fillTotalNumberOfPatients() {
        new SwingWorker<Boolean, Boolean>() {
            // A plain Statement is used because this query has no parameters.
            String sql = "select count(*) as nr from patient";
            String nr = "";

            @Override
            protected Boolean doInBackground()
            {
                mainForm.lockGUI(true);
                try
                {
                    Connection conn = EcdbcDataSource.getInstance().getConnection();
                    try
                    {
                        Statement stat = conn.createStatement();
                        ResultSet  rs = stat.executeQuery(sql);
                        if(rs.next())
                        {
                           // The count is read as a string, so the label shows it exactly as the
                           // driver formats it.
                           nr = rs.getString("nr");
                        }
                        rs.close();
                        stat.close();
                    }
                    catch(SQLException e) { EcdbcMsg.nonCriticalError("PF_2413", EcdbcMsg.getSQLExceptionMessages(e)); }
                    finally
                    {
                        conn.close();
                    }
                }
                catch(SQLException e) { EcdbcMsg.nonCriticalError("PF_2419", EcdbcMsg.getSQLExceptionMessages(e)); }
                mainForm.lockGUI(false);
                return true;
            }

            @Override
            protected void done() {
                // Runs on the event thread once the count worker has finished.
                lblTotalNumberOfPatients.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Total_no._of_patients:")+" "+nr);
            }
        }.execute();
    }


    /**
     * Patient-level refresh. The total count is reloaded on every call; then the details are
     * cleared and, if a patient is selected, filled again. The five patient buttons follow whether
     * a patient is selected: delete, edit, and add admission, diagnosis and NCA.
     */
    public void refreshPatient()
    {
        fillTotalNumberOfPatients();
        clearPatientData();
        try
            {
                boolean state;
                // The row ID is read only when the selection is not empty. With no selection the
                // panel stays cleared and every patient button is disabled.
                if(this.tblPatientList.getSelectionModel().isSelectionEmpty() == false)
                {
                    fillPatientData((PatientID) this.tblPatientList.getDBRowID());
                    state = true;
                }
                else state = false;

                final boolean stat = state;
                // The button states are applied through invokeLater, queued after the text clear
                // from clearPatientData.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        btnDeletePatient.setEnabled(stat);
                        btnEditPatient.setEnabled(stat);
                        btnAdmissionAdd.setEnabled(stat);
                        btnDiagnosisAdd.setEnabled(stat);
                        btnNCAAdd.setEnabled(stat);
                    }
                });
            }
            catch (SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_2634", EcdbcMsg.getSQLExceptionMessages(e)); }
    }


    /**
     * Admission-level refresh. Edit, delete and add operation are enabled only while an admission
     * is selected, and a SQLException from getDBRowID is shown under PF_2491.
     */
    public void refreshAdmission() throws SQLException
    {
        // The operation list is emptied first, so the list of a previous admission does not stay
        // next to a new one.
        clearAdmissionData();
        try
        {
            boolean state;
            if(this.tblAdmissionList.getSelectionModel().isSelectionEmpty() == false)
            {
                fillAdmissionData((AdmissionID) this.tblAdmissionList.getDBRowID());
                state = true;
            }
            else state = false;

            final boolean stat = state;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    btnAdmissionEdit.setEnabled(stat);
                    btnAdmissionDelete.setEnabled(stat);
                    btnOperationAdd.setEnabled(stat);
                }
            });
        }
        catch (SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_2491", EcdbcMsg.getSQLExceptionMessages(e)); }
    }


    /**
     * Operation-level refresh. Six buttons follow whether an operation is selected: edit, delete
     * and the add buttons of the Procedures, Complications, GPRF and Participates tabs.
     */
    public void refreshOperation()
    {
        clearOperationData();
        try
            {
                boolean state;
                // With no operation selected, the panel stays as clearOperationData left it: empty
                // lists, blank labels and the normal tab colour.
                if(this.tblOperationList.getSelectionModel().isSelectionEmpty() == false)
                {
                    fillOperationData((OperationID) this.tblOperationList.getDBRowID());
                    state = true;
                }
                else state = false;

                final boolean stat = state;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        btnOperationEdit.setEnabled(stat);
                        btnOperationDelete.setEnabled(stat);
                        btnProcedureAdd.setEnabled(stat);
                        btnComplicationAdd.setEnabled(stat);
                        btnGPRFAdd.setEnabled(stat);
                        btnParticipateAdd.setEnabled(stat);
                    }
                });
            }
            catch (SQLException e) { EcdbcMsg.nonCriticalError(mainForm, "PF_2678", EcdbcMsg.getSQLExceptionMessages(e)); }
    }



    /**
     * Operation detail value labels such as this one are filled by fillOperationData's done and
     * blanked by clearOperationData.
     */
    private javax.swing.JLabel aox_time;
    private javax.swing.JButton btnAddPatient;
    private javax.swing.JButton btnAdmissionAdd;
    private javax.swing.JButton btnAdmissionDelete;
    private javax.swing.JButton btnAdmissionEdit;
    private javax.swing.JButton btnComplicationAdd;
    private javax.swing.JButton btnComplicationDelete;
    private javax.swing.JButton btnDeletePatient;
    private javax.swing.JButton btnDiagnosisAdd;
    private javax.swing.JButton btnDiagnosisDelete;
    private javax.swing.JButton btnDiagnosisMoveDown;
    private javax.swing.JButton btnDiagnosisMoveUp;
    private javax.swing.JButton btnEditPatient;
    private javax.swing.JButton btnGPRFAdd;
    private javax.swing.JButton btnGPRFDelete;
    private javax.swing.JButton btnNCAAdd;
    private javax.swing.JButton btnNCADelete;
    private javax.swing.JButton btnOperationAdd;
    private javax.swing.JButton btnOperationDelete;
    private javax.swing.JButton btnOperationEdit;
    private javax.swing.JButton btnParticipateAdd;
    private javax.swing.JButton btnParticipateDelete;
    private javax.swing.JButton btnProcedureAdd;
    private javax.swing.JButton btnProcedureDelete;
    private javax.swing.JButton btnProcedureMoveDown;
    private javax.swing.JButton btnProcedureMoveUp;
    private javax.swing.JLabel c_arrest_time;
    private javax.swing.JLabel casecategory_name;
    private javax.swing.JComboBox cmbPatientListDisplaySwitcher;
    private javax.swing.JLabel cpb_time;
    private javax.swing.JLabel date_of_admission;
    private javax.swing.JTextField date_of_birth;
    private javax.swing.JTextField date_of_death;
    private javax.swing.JLabel date_of_discharge;
    private javax.swing.JLabel date_of_surgery;
    private javax.swing.JTextField gender_name;
    private javax.swing.JLabel height;
    private javax.swing.JLabel icu_discharge;
    private javax.swing.JLabel interv_card;
    private javax.swing.JLabel ippv;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JPanel jPanel10;
    private javax.swing.JPanel jPanel11;
    private javax.swing.JPanel jPanel12;
    private javax.swing.JPanel jPanel13;
    private javax.swing.JPanel jPanel14;
    private javax.swing.JPanel jPanel15;
    private javax.swing.JPanel jPanel16;
    private javax.swing.JPanel jPanel17;
    private javax.swing.JPanel jPanel18;
    private javax.swing.JPanel jPanel19;
    private javax.swing.JPanel jPanel20;
    private javax.swing.JPanel jPanel21;
    private javax.swing.JPanel jPanel22;
    private javax.swing.JPanel jPanel23;
    private javax.swing.JPanel jPanel24;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JPanel jPanel8;
    private javax.swing.JPanel jPanel9;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JScrollPane jScrollPane4;
    private javax.swing.JScrollPane jScrollPane5;
    private javax.swing.JScrollPane jScrollPane6;
    private javax.swing.JScrollPane jScrollPane7;
    private javax.swing.JScrollPane jScrollPane8;
    private javax.swing.JScrollPane jScrollPane9;
    private javax.swing.JScrollPane jspPatientList;
    /**
     * Shows the first and last name together, as fillPatientData builds them.
     */
    private javax.swing.JTextField lastname;
    private javax.swing.JLabel lbSurgeon;
    private javax.swing.JLabel lblBirth;
    private javax.swing.JLabel lblCPBTime;
    private javax.swing.JLabel lblCardiacArrest;
    private javax.swing.JLabel lblDateOfAdmission;
    private javax.swing.JLabel lblDateOfDischarge;
    private javax.swing.JLabel lblDateOfSurgery;
    private javax.swing.JLabel lblDeath;
    /**
     * Despite its prefix, lblFundDiag is a read-only JTextField holding the Fund. Diag. value;
     * lblFundDiagStatic is its caption.
     */
    private javax.swing.JTextField lblFundDiag;
    private javax.swing.JLabel lblFundDiagStatic;
    private javax.swing.JLabel lblHeight;
    private javax.swing.JLabel lblICUDischarge;
    private javax.swing.JLabel lblIPPV;
    private javax.swing.JLabel lblMinInvasSurg;
    private javax.swing.JLabel lblPatientLocalId;
    private javax.swing.JLabel lblSearch;
    private javax.swing.JLabel lblTotalNumberOfPatients;
    private javax.swing.JLabel lblWeight;
    private javax.swing.JLabel lbl_AOX;
    private javax.swing.JLabel lbl_casecategory;
    private javax.swing.JLabel lnlIntervCardiol;
    private javax.swing.JLabel lnlMortalityAssignedTo;
    private javax.swing.JLabel min_inv_surg;
    private javax.swing.JTextField mortality_assigned_to;
    /**
     * Holds the six operation tabs. Only the Validation tab's background is ever changed, through
     * indexOfComponent.
     */
    private javax.swing.JTabbedPane operationTabbedPane;
    private javax.swing.JTextField patient_local_id;
    private javax.swing.JPanel pnlAdmissionDetail;
    private javax.swing.JPanel pnlAdmissionOperationsList;
    private javax.swing.JPanel pnlAdmissionsButtons;
    private javax.swing.JPanel pnlDiagnosesButtons;
    private javax.swing.JPanel pnlFindPatients;
    private javax.swing.JPanel pnlNCAButtons;
    private javax.swing.JPanel pnlOperation;
    private javax.swing.JPanel pnlOperationBoxes;
    private javax.swing.JPanel pnlOperationComplications;
    private javax.swing.JPanel pnlOperationDetailAlwaysVisible;
    private javax.swing.JPanel pnlOperationDetailTab;
    private javax.swing.JPanel pnlOperationGPRF;
    private javax.swing.JPanel pnlOperationProcedures;
    private javax.swing.JPanel pnlOperationsButtons;
    private javax.swing.JPanel pnlParticipates;
    private javax.swing.JPanel pnlPatient;
    private javax.swing.JPanel pnlPatientAdmissions;
    private javax.swing.JPanel pnlPatientBoxes;
    private javax.swing.JPanel pnlPatientChildren;
    private javax.swing.JPanel pnlPatientDiagnoses;
    private javax.swing.JPanel pnlPatientListButtons;
    private javax.swing.JPanel pnlPatientNCA;
    private javax.swing.JPanel pnlPatientPersonalInfo;
    private javax.swing.JPanel pnlPatientsList;
    private javax.swing.JPanel pnlValidation;
    private javax.swing.JLabel surgeon_name;
    /**
     * The patient, operation and procedure lists use their own table classes; the patient list
     * class provides findPatient and requeryKeepSelection. The other tables are plain DBTable.
     */
    private DBTable tblAdmissionList;
    private DBTable tblComplicationList;
    private DBTable tblDiagnosisList;
    private DBTable tblGPRFList;
    private DBTable tblNCAList;
    private OperationListTable tblOperationList;
    private DBTable tblParticipatesList;
    private PatientListTable tblPatientList;
    private ProcedureListTable tblProcedureList;
    private javax.swing.JTabbedPane tpnPatientsFactors;
    /**
     * The source of the search text. Its document notifies this panel on every change.
     */
    private javax.swing.JTextField txtFindPatient;
    /**
     * Read-only pane for the validation text, set in fillOperationData's done.
     */
    private JTextPane txtValidation;
    private javax.swing.JLabel weight;
    // End of variables declaration//GEN-END:variables

}
