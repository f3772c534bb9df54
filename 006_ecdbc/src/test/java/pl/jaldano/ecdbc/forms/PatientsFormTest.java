package pl.jaldano.ecdbc.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static pl.jaldano.ecdbc.EcdbcTestSupport.*;

import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import pl.jaldano.ecdbc.forms.patient.PatientEditForm;

class PatientsFormTest {

    @Test
    void addEditDeletePatient() throws Exception {
        PatientsForm form = mainWindow().getPatientsForm();
        saveNext(PatientEditForm.class, "last_name", "Zeta", "first_name", "Adam", "gender_name", 0,
            "date_of_birth", "2019-05-01", "patient_local_id", "L-77");
        click(form, "btnAddPatient");
        assertEquals("L-77", query("select patient_local_id from patient where last_name = 'Zeta'"));
        JTable list = get(form, "tblPatientList");
        assertEquals("Zeta Adam", list.getValueAt(list.getSelectedRow(), 0).toString());

        saveNext(PatientEditForm.class, "first_name", "Bert");
        click(form, "btnEditPatient");
        assertEquals("Bert", query("select first_name from patient where last_name = 'Zeta'"));

        confirmNext();
        click(form, "btnDeletePatient");
        assertNull(query("select first_name from patient where last_name = 'Zeta'"));
    }
}
