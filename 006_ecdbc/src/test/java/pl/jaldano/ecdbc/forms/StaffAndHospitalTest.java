/*
 * Covers adding, editing and deleting staff, and the hospital record, both when edited from the
 * main window and when asked for on a first start. As in the patient tests, dialog answers are
 * registered before the action that opens the dialog, and the results are read back with SQL. The
 * first-start test points the properties at a new database and puts the shared properties file
 * back in finally, so that later tests keep the common database.
 */
package pl.jaldano.ecdbc.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static pl.jaldano.ecdbc.EcdbcTestSupport.*;

import java.io.File;
import java.io.FileWriter;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import pl.jaldano.ecdbc.EcdbcDataSource;
import pl.jaldano.ecdbc.EcdbcProperties;
import pl.jaldano.ecdbc.database.HospitalCodeCheck;
import pl.jaldano.ecdbc.forms.hospital.HospitalEditForm;
import pl.jaldano.ecdbc.forms.staff.StaffEditForm;
import pl.jaldano.ecdbc.forms.staff.StaffManagementForm;

@Timeout(120)
class StaffAndHospitalTest {

    @Test
    void addEditDeleteStaff() throws Exception {
        StaffManagementForm staff = mainWindow().getStaffForm();
        saveNext(StaffEditForm.class, "staff_code", "N7", "first_name", "Nina", "last_name", "Nurse", "staff_role_name", 0);
        click(staff, "btnAddNewStaff");
        assertEquals("Nurse", query("select last_name from staff where staff_code = 'N7'"));
        // Edit and delete act on the selected row, so N7 is selected again before each of them.
        selectN7(staff);
        saveNext(StaffEditForm.class, "first_name", "Nora");
        click(staff, "btnEditStaff");
        assertEquals("Nora", query("select first_name from staff where staff_code = 'N7'"));
        selectN7(staff);
        confirmNext();
        click(staff, "btnDeleteStaff");
        assertNull(query("select first_name from staff where staff_code = 'N7'"));
    }

    /**
     * Compares the staff code in column 0 on each row; with no match nothing is selected, and with
     * several matches the last one stays selected.
     */
    private void selectN7(StaffManagementForm staff) throws Exception {
        JTable list = get(staff, "tblStaffList");
        for (int row = 0; row < list.getRowCount(); row++)
            if ("N7".equals(list.getValueAt(row, 0)))
                select(staff, "tblStaffList", row);
    }

    @Test
    void editHospitalDataFromTheMenu() throws Exception {
        MainWindowForm main = mainWindow();
        saveNext(HospitalEditForm.class, "name", "Children's Heart Centre", "city", "Krakow");
        // Calls the menu's action directly on the event thread.
        SwingUtilities.invokeAndWait(() -> main.editHospitalData());
        idle();
        assertEquals("Krakow", query("select city from hospital where hospital_code = 'TST'"));
        // The edit leaves the hospital code alone, so the data source still reports TST.
        assertEquals("TST", EcdbcDataSource.getInstance().getHospitalCode());
    }

    @Test
    void firstStartAsksForTheHospitalCode() throws Exception {
        initDatabase();
        File props = new File(dir, "first.properties");
        try (FileWriter w = new FileWriter(props)) {
            // The file holds only dbname, which points at a new database under the test directory,
            // so no hospital row exists yet.
            w.write("dbname=" + new File(dir, "firstdb").getAbsolutePath() + "\n");
        }
        // The shared file is read from the private static field so that finally can restore it.
        File shared = get(EcdbcProperties.class, "propertiesFile");
        EcdbcProperties.setPropertiesFile(props);
        try {
            assertNull(EcdbcDataSource.getInstance().getHospitalCode());
            // The check is expected to open this dialog, answered with code ABC and the first
            // country.
            saveNext(HospitalEditForm.class, "hospital_code", "ABC", "country_name", 0);
            SwingUtilities.invokeAndWait(() -> new HospitalCodeCheck().execute());
            assertEquals("ABC", EcdbcDataSource.getInstance().getHospitalCode());
            // once the code is there, the check passes without asking
            SwingUtilities.invokeAndWait(() -> new HospitalCodeCheck().execute());
            // The second run added no hospital, so the count stays at one.
            assertEquals("1", query("select count(*) from hospital"));
        } finally {
            EcdbcProperties.setPropertiesFile(shared);
        }
    }
}
