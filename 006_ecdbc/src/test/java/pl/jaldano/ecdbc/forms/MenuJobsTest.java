/*
 * Tests for main window menu actions (validate all, printing the selected operation and the blank
 * form) and for RandomizePatients in a child JVM. The print actions start with invokeLater, so
 * this thread stays free to find and close the preview window. The RandomizePatients test points
 * the properties at a database at a fixed path for its duration, then restores the shared file and
 * deletes that database.
 */
package pl.jaldano.ecdbc.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static pl.jaldano.ecdbc.EcdbcTestSupport.*;

import java.awt.Window;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileWriter;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import pl.jaldano.ecdbc.EcdbcDataSource;
import pl.jaldano.ecdbc.EcdbcProperties;
import pl.jaldano.ecdbc.print.EmptyFormPrinter;
import pl.jaldano.ecdbc.print.PrintOperation;

/** Validate all, printing and RandomizePatients. */
@Timeout(120)
class MenuJobsTest {

    /**
     * Joins operation to admission to patient by last name and returns the first operation number.
     */
    private String operationNo(String lastName) throws Exception {
        return query("select operation_no from operation o, admission a, patient p where o.admission_no = a.admission_no "
            + "and a.patient_no = p.patient_no and p.last_name = ?", lastName);
    }

    /** The text of the print preview window that is showing, which is then closed. */
    private String previewText() throws Exception {
        String[] text = new String[1];
        // Polls for up to ten seconds for a showing PrintOperation window; its HTML is read and
        // the window disposed in the same event-thread call.
        assertTrue(waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof PrintOperation && w.isShowing()) {
                    text[0] = ((JEditorPane) get(w, "jEditorPane1")).getText();
                    w.dispose();
                    return true;
                }
            return false;
        }));
        return text[0];
    }

    @Test
    void validateAllMarksEveryOperation() throws Exception {
        MainWindowForm main = mainWindow();
        openPatient("Unchecked");
        Integer op = Integer.valueOf(operationNo("Unchecked"));
        update("insert into operation_factor (hospital_code, operation_no, factor_code, priority) values ('TST', ?, 'P0101', 1)", op);
        // Clears valid on every operation, so validateAll has to set them all: this one to "t" and
        // none left null.
        update("update operation set valid = null");
        SwingUtilities.invokeAndWait(() -> main.validateAll());
        assertEquals("t", query("select valid from operation where operation_no = ?", op));
        assertEquals("0", query("select count(*) from operation where valid is null"));
    }

    @Test
    void printSelectedOperationShowsTheFilledForm() throws Exception {
        MainWindowForm main = mainWindow();
        PatientsForm form = openPatient("Printed");
        Integer op = Integer.valueOf(operationNo("Printed"));
        update("insert into operation_factor (hospital_code, operation_no, factor_code, priority) values ('TST', ?, 'P0302', 1)", op);
        update("insert into patient_factor (hospital_code, patient_no, factor_code, priority) "
            + "select hospital_code, patient_no, 'D0302', 1 from patient where last_name = 'Printed'");
        javax.swing.JTable ops = get(form, "tblOperationList");
        // Clearing first makes the next select a real change, so the form reloads the operation's
        // details.
        SwingUtilities.invokeAndWait(() -> ops.clearSelection());
        select(form, "tblOperationList", 0);
        assertEquals("Anna Cutter", ((javax.swing.JLabel) get(form, "surgeon_name")).getText());
        SwingUtilities.invokeLater(() -> main.printOperation());
        String html = previewText();
        assertTrue(html.contains("Printed") && html.contains("Arterial switch operation")
            && html.contains("Transposition of the great arteries") && html.contains("2020-01-03"), html);
        // (?s) lets .* cross line breaks; the pattern needs "(*)" followed, after optional
        // whitespace, by Other.
        assertTrue(html.matches("(?s).*\\(\\*\\)\\s*Other.*"), html);
    }

    @Test
    void printBlankFormWithoutPrinterShowsThePreview() throws Exception {
        // Skipped when a print service exists.
        assumeTrue(PrinterJob.lookupPrintServices().length == 0, "a printer is there");
        MainWindowForm main = mainWindow();
        SwingUtilities.invokeLater(() -> main.printBlankForm());
        String html = previewText();
        assertTrue(html.contains("Procedures") && html.contains("( )"), html);
        // Reads the private pe_ pane of a new EmptyFormPrinter; &#160; is a non-breaking space.
        JEditorPane blank = get(new EmptyFormPrinter(), "pe_");
        assertTrue(blank.getText().contains("Date of surgery") && blank.getText().contains(".&#160;&#160;."), blank.getText());
    }

    @Test
    void randomizePatientsRewritesNamesAtItsPath() throws Exception {
        File db = new File("/home/demo/EactsCongenitalDatabase");
        // Skipped if anything is at the path, so no existing database is touched; madeHome records
        // whether the parent folder was missing so that cleanup removes it too.
        assumeFalse(db.exists(), "a database is already at " + db);
        boolean madeHome = !db.getParentFile().exists();
        initDatabase();
        File props = new File(dir, "demo.properties");
        try (FileWriter w = new FileWriter(props)) {
            w.write("dbname=" + db + "\n");
        }
        // Saves the static propertiesFile so the finally block can restore it.
        File shared = get(EcdbcProperties.class, "propertiesFile");
        EcdbcProperties.setPropertiesFile(props);
        try {
            update("insert into patient (hospital_code, first_name, last_name, patient_local_id) values ('TST', 'Real', 'Name', 'R1')");
            update("insert into patient (hospital_code, first_name, last_name, patient_local_id) values ('TST', 'Real', 'Other', 'R2')");
            // Shuts the database down so that the child JVM can boot it.
            shutdown(db);
            String out = runJava("pl.jaldano.ecdbc.export.RandomizePatients");
            // Both inserted patients must be rewritten without errors.
            assertTrue(out.contains("ok: 2, err: 0"), out);
            assertEquals("0", query("select count(*) from patient where first_name = 'Real' or patient_local_id in ('R1', 'R2')"));
            // The two patients must end up with different last names.
            assertNotEquals(query("select last_name from patient where patient_no = 1"), query("select last_name from patient where patient_no = 2"));
        } finally {
            EcdbcProperties.setPropertiesFile(shared);
            // Shut down again before the files are deleted.
            shutdown(db);
            org.apache.commons.io.FileUtils.deleteDirectory(madeHome ? db.getParentFile() : db);
        }
    }

    private static void shutdown(File db) {
        try {
            // Derby reports a successful shutdown by throwing SQLException, so the exception is
            // expected.
            DriverManager.getConnection("jdbc:derby:" + db + ";shutdown=true");
        } catch (SQLException e) {
            // Derby says "shut down" with an exception
        }
    }
}
