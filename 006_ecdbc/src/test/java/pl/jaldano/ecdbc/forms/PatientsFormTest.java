/*
 * Drives the patient panel through its buttons, tables and dialogs and then reads the stored rows
 * back with SQL. Each test opens its own patient by last name through the shared support helpers.
 * It registers the answer to any dialog a button will open (saveNext, confirmNext or onDialog)
 * before the click that opens it. query then returns one value as text, or null once the row is
 * gone. The expected counts rest on the rows each named patient already has, such as one admission
 * for Admitted and one operation for Operated.
 */
package pl.jaldano.ecdbc.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.jaldano.ecdbc.EcdbcTestSupport.*;

import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import pl.jaldano.ecdbc.forms.admission.AdmissionEditForm;
import pl.jaldano.ecdbc.forms.complication.ComplicationAddForm;
import pl.jaldano.ecdbc.forms.diagnosis.DiagnosisAddForm;
import pl.jaldano.ecdbc.forms.gprf.GPRFAddForm;
import pl.jaldano.ecdbc.forms.nca.NCAAddForm;
import pl.jaldano.ecdbc.forms.operation.OperationEditForm;
import pl.jaldano.ecdbc.forms.participate.ParticipateAddForm;
import pl.jaldano.ecdbc.forms.patient.PatientEditForm;
import pl.jaldano.ecdbc.forms.procedure.ProcedureAddForm;

/** The patient panel's jobs, clicked through as a user does, checked in the database. */
@Timeout(120)
class PatientsFormTest {

    /**
     * Each test passes a last name of its own, so the counts it checks are not disturbed by rows
     * other tests add.
     */
    private PatientsForm open(String lastName) throws Exception {
        return openPatient(lastName);
    }

    /**
     * Goes from operation through admission to the patient and returns the operation number as
     * text; callers turn it into an Integer for their parameterised queries.
     */
    private String operationNo(String lastName) throws Exception {
        return query("select operation_no from operation o, admission a, patient p where o.admission_no = a.admission_no "
            + "and a.patient_no = p.patient_no and p.last_name = ?", lastName);
    }

    @Test
    void addEditDeletePatient() throws Exception {
        PatientsForm form = mainWindow().getPatientsForm();
        // Combos are filled by index and dates as text; patient_local_id is the value read back
        // just below.
        saveNext(PatientEditForm.class, "last_name", "Zeta", "first_name", "Adam", "gender_name", 0,
            "date_of_birth", "2019-05-01", "patient_local_id", "L-77");
        click(form, "btnAddPatient");
        assertEquals("L-77", query("select patient_local_id from patient where last_name = 'Zeta'"));
        JTable list = get(form, "tblPatientList");
        // The new patient becomes the list's selection, shown as last name then first name in
        // column 0.
        assertEquals("Zeta Adam", list.getValueAt(list.getSelectedRow(), 0).toString());

        // Only first_name changes; the edit acts on Zeta, which is still selected.
        saveNext(PatientEditForm.class, "first_name", "Bert");
        click(form, "btnEditPatient");
        assertEquals("Bert", query("select first_name from patient where last_name = 'Zeta'"));

        // Delete asks for confirmation, so the answer is set up before the click; afterwards no
        // row matches and query gives null.
        confirmNext();
        click(form, "btnDeletePatient");
        assertNull(query("select first_name from patient where last_name = 'Zeta'"));
    }

    @Test
    void findPatientAndSwitchListToLocalIds() throws Exception {
        // Two patients are opened so the search has more than one to choose from; finding Findme
        // from "findm" shows that a lowercase prefix matches.
        PatientsForm form = open("Findme");
        open("Other");
        JTextField find = get(form, "txtFindPatient");
        SwingUtilities.invokeAndWait(() -> find.setText("findm"));
        idle();
        // postActionEvent fires the field's action as Enter would, on the event thread like every
        // Swing call in these tests.
        SwingUtilities.invokeAndWait(() -> find.postActionEvent());
        idle();
        JTable list = get(form, "tblPatientList");
        assertEquals("Findme Eve", list.getValueAt(list.getSelectedRow(), 0).toString());
        javax.swing.text.JTextComponent lastName = get(form, "lastname");
        assertTrue(lastName.getText().contains("Findme"));

        JComboBox<?> switcher = get(form, "cmbPatientListDisplaySwitcher");
        // Index 1 of the switcher lists local ids instead of names, so the same selected row now
        // reads ID-Findme; index 0 is set again so later tests on this form read names.
        SwingUtilities.invokeAndWait(() -> switcher.setSelectedIndex(1));
        idle();
        assertEquals("ID-Findme", list.getValueAt(list.getSelectedRow(), 0).toString());
        SwingUtilities.invokeAndWait(() -> switcher.setSelectedIndex(0));
        idle();
    }

    @Test
    void addEditDeleteAdmission() throws Exception {
        // Admitted starts with one admission: the count is 2 after the add and back to 1 after the
        // delete.
        PatientsForm form = open("Admitted");
        String patientNo = query("select patient_no from patient where last_name = 'Admitted'");
        saveNext(AdmissionEditForm.class, "date_of_admission", "2021-06-07", "date_of_discharge", "2021-06-20");
        click(form, "btnAdmissionAdd");
        assertEquals("2021-06-20", query("select date_of_discharge from admission where date_of_admission = '2021-06-07' and patient_no = ?",
            Integer.valueOf(patientNo)));
        select(form, "tblAdmissionList", 0);
        String first = get(form, "tblAdmissionList") == null ? null
            : query("select count(*) from admission where patient_no = ?", Integer.valueOf(patientNo));
        assertEquals("2", first);
        // Only the discharge date of the selected admission changes, so exactly one row then
        // carries 2021-06-25.
        saveNext(AdmissionEditForm.class, "date_of_discharge", "2021-06-25");
        click(form, "btnAdmissionEdit");
        assertEquals("1", query("select count(*) from admission where patient_no = ? and date_of_discharge = '2021-06-25'",
            Integer.valueOf(patientNo)));
        confirmNext();
        click(form, "btnAdmissionDelete");
        assertEquals("1", query("select count(*) from admission where patient_no = ?", Integer.valueOf(patientNo)));
    }

    @Test
    void addMoveDeleteDiagnosis() throws Exception {
        PatientsForm form = open("Diagnosed");
        String patientNo = query("select patient_no from patient where last_name = 'Diagnosed'");
        // Both adds take entry 0, yet the move checks below need two different codes, so the
        // second dialog must not offer the code just added at index 0.
        saveNext(DiagnosisAddForm.class, "factor_name", 0);
        click(form, "btnDiagnosisAdd");
        saveNext(DiagnosisAddForm.class, "factor_name", 0);
        click(form, "btnDiagnosisAdd");
        // Priority 1 marks the top of the list: moving row 1 up must change its code, and moving
        // the new top down must bring the first one back.
        String sql = "select factor_code from patient_factor where patient_no = ? and priority = 1";
        String top = query(sql, Integer.valueOf(patientNo));
        select(form, "tblDiagnosisList", 1);
        click(form, "btnDiagnosisMoveUp");
        assertNotEquals(top, query(sql, Integer.valueOf(patientNo)));
        select(form, "tblDiagnosisList", 0);
        click(form, "btnDiagnosisMoveDown");
        assertEquals(top, query(sql, Integer.valueOf(patientNo)));
        select(form, "tblDiagnosisList", 0);
        confirmNext();
        click(form, "btnDiagnosisDelete");
        // Diagnosed starts with none, so two adds and one delete leave one row.
        assertEquals("1", query("select count(*) from patient_factor where patient_no = ?", Integer.valueOf(patientNo)));
    }

    @Test
    void addDeleteNonCardiacAbnormality() throws Exception {
        PatientsForm form = open("Abnormal");
        String patientNo = query("select patient_no from patient where last_name = 'Abnormal'");
        // Non-cardiac abnormalities are patient_factor rows whose factor class is nca, so the
        // count joins factor to tell them apart from diagnoses.
        String sql = "select count(*) from patient_factor pf, factor f where pf.factor_code = f.factor_code "
            + "and factor_class_name = 'nca' and patient_no = ?";
        saveNext(NCAAddForm.class, "cmbNCAName", 0);
        click(form, "btnNCAAdd");
        assertEquals("1", query(sql, Integer.valueOf(patientNo)));
        select(form, "tblNCAList", 0);
        confirmNext();
        click(form, "btnNCADelete");
        assertEquals("0", query(sql, Integer.valueOf(patientNo)));
    }

    @Test
    void addEditDeleteOperation() throws Exception {
        PatientsForm form = open("Operated");
        String admissionNo = query("select admission_no from admission a, patient p where a.patient_no = p.patient_no and last_name = 'Operated'");
        // rbnOther picks the operation kind; the rest are text or combo indexes.
        saveNext(OperationEditForm.class, "rbnOther", true, "date_of_surgery", "2020-01-05", "surgeon_name", 0,
            "weight", "5.5", "status_at_30_days", 0);
        click(form, "btnOperationAdd");
        // Operated already has one operation in this admission, so the add makes 2 and the delete
        // brings it back to 1.
        assertEquals("2", query("select count(*) from operation where admission_no = ?", Integer.valueOf(admissionNo)));
        select(form, "tblOperationList", 0);
        // Only weight changes on the operation in row 0; exactly one row then has 6.25.
        saveNext(OperationEditForm.class, "weight", "6.25");
        click(form, "btnOperationEdit");
        assertEquals("1", query("select count(*) from operation where admission_no = ? and weight = 6.25", Integer.valueOf(admissionNo)));
        confirmNext();
        click(form, "btnOperationDelete");
        assertEquals("1", query("select count(*) from operation where admission_no = ?", Integer.valueOf(admissionNo)));
    }

    @Test
    void cpbOperationOfOneMinuteIsSaved() throws Exception {
        PatientsForm form = open("ShortCpb");
        String admissionNo = query("select admission_no from admission a, patient p where a.patient_no = p.patient_no and last_name = 'ShortCpb'");
        // onDialog is used here instead of saveNext because the CPB time is a JSpinner, which is
        // set directly to 1 after fill.
        onDialog(OperationEditForm.class, d -> {
            OperationEditForm edit = find(d, OperationEditForm.class);
            fill(edit, "rbnCPB", true, "date_of_surgery", "2020-01-05", "surgeon_name", 0, "weight", "5.5", "status_at_30_days", 0);
            ((javax.swing.JSpinner) get(edit, "cpb_time")).setValue(1);
            pressButton(d, "Save data");
            // If saving leaves the dialog open, it is disposed so that click can return and the
            // assertion reports the missing row instead of running into the timeout.
            if (d.isShowing())
                d.dispose();
        });
        click(form, "btnOperationAdd");
        assertEquals("1", query("select count(*) from operation where admission_no = ? and cpb_time = 1", Integer.valueOf(admissionNo)));
    }

    @Test
    void obsoleteDiagnosisIsNotOffered() throws Exception {
        PatientsForm form = open("Obsoleted");
        String patientNo = query("select patient_no from patient where last_name = 'Obsoleted'");
        // D0201 is made obsolete only for this add and reset in finally, even if the click fails,
        // because the factor table is shared by every test.
        update("update factor set obsolete = 't' where factor_code = 'D0201'");
        try {
            saveNext(DiagnosisAddForm.class, "factor_name", 0);
            click(form, "btnDiagnosisAdd");
        } finally {
            update("update factor set obsolete = 'f' where factor_code = 'D0201'");
        }
        // One row shows that the add still saved a factor; the next check shows that it was not
        // D0201.
        assertEquals("1", query("select count(*) from patient_factor where patient_no = ?", Integer.valueOf(patientNo)));
        assertNull(query("select factor_code from patient_factor where patient_no = ? and factor_code = 'D0201'", Integer.valueOf(patientNo)));
    }

    @Test
    void addMoveDeleteProcedure() throws Exception {
        PatientsForm form = open("Proceeded");
        Integer op = Integer.valueOf(operationNo("Proceeded"));
        saveNext(ProcedureAddForm.class, "cmbProcedureName", 0);
        click(form, "btnProcedureAdd");
        saveNext(ProcedureAddForm.class, "cmbProcedureName", 0);
        click(form, "btnProcedureAdd");
        // Same scheme as for diagnoses, on operation_factor: priority 1 is the first procedure,
        // and the moves swap it and swap it back.
        String sql = "select factor_code from operation_factor where operation_no = ? and priority = 1";
        String top = query(sql, op);
        select(form, "tblProcedureList", 1);
        click(form, "btnProcedureMoveUp");
        assertNotEquals(top, query(sql, op));
        select(form, "tblProcedureList", 0);
        click(form, "btnProcedureMoveDown");
        assertEquals(top, query(sql, op));
        select(form, "tblProcedureList", 0);
        confirmNext();
        click(form, "btnProcedureDelete");
        assertEquals("1", query("select count(*) from operation_factor where operation_no = ?", op));
    }

    @Test
    void addDeleteComplicationAndRiskFactor() throws Exception {
        PatientsForm form = open("Complicated");
        Integer op = Integer.valueOf(operationNo("Complicated"));
        // Both kinds are operation_factor rows, told apart by the class name passed as the second
        // parameter.
        String sql = "select count(*) from operation_factor o, factor f where o.factor_code = f.factor_code "
            + "and operation_no = ? and factor_class_name = ?";
        saveNext(ComplicationAddForm.class, "cmbComplicationName", 0);
        click(form, "btnComplicationAdd");
        saveNext(GPRFAddForm.class, "cmbGPRFName", 0);
        click(form, "btnGPRFAdd");
        assertEquals("1", query(sql, op, "complication"));
        assertEquals("1", query(sql, op, "gprf"));
        // Each delete acts on the selected row and needs its own confirmation set up first.
        select(form, "tblComplicationList", 0);
        confirmNext();
        click(form, "btnComplicationDelete");
        select(form, "tblGPRFList", 0);
        confirmNext();
        click(form, "btnGPRFDelete");
        assertEquals("0", query(sql, op, "complication"));
        assertEquals("0", query(sql, op, "gprf"));
    }

    @Test
    void addDeleteParticipant() throws Exception {
        PatientsForm form = open("Participated");
        Integer op = Integer.valueOf(operationNo("Participated"));
        saveNext(ParticipateAddForm.class, "cmbRole", 0, "cmbPerson", 0);
        click(form, "btnParticipateAdd");
        // Person 0 in the combo is staff S1, which this check relies on.
        assertEquals("S1", query("select staff_code from participates where operation_no = ?", op));
        select(form, "tblParticipatesList", 0);
        confirmNext();
        click(form, "btnParticipateDelete");
        assertNull(query("select staff_code from participates where operation_no = ?", op));
    }

    @Test
    void validationTabShowsTheFailedRules() throws Exception {
        PatientsForm form = open("Invalid");
        JTabbedPane tabs = get(form, "operationTabbedPane");
        javax.swing.text.JTextComponent text = get(form, "txtValidation");
        JTable ops = get(form, "tblOperationList");
        // the user clicks the operation (the details of the automatic first selection may come out blank, see README)
        SwingUtilities.invokeAndWait(() -> ops.clearSelection());
        select(form, "tblOperationList", 0);
        // The rule text may appear only after the selection is handled, so it is awaited; the
        // current text becomes the failure message.
        assertTrue(waitFor(() -> text.getText().contains("No procedure is given")), text.getText());
        // The failed validation is also stored on the operation as valid = 'f'.
        assertEquals("f", query("select valid from operation where operation_no = ?", Integer.valueOf(operationNo("Invalid"))));
        // The validation tab is marked: its tab background differs from the pane's own.
        assertNotEquals(tabs.getBackground(), tabs.getBackgroundAt(tabs.indexOfComponent(get(form, "pnlValidation"))));
    }
}
