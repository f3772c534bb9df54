/*
 * Export and import tests on the TST database. Each test arms the dialog helpers for the file
 * chooser, message box or import panel first, and only then runs the exporter or importer on the
 * event thread, because their modal dialogs block until a watcher answers them. The full export is
 * checked as gzip XML, as zipped CSV and as plain XML. SilentImporter runs in a child JVM with
 * user.home set to a fresh directory, where it builds its own Derby database, which the test then
 * opens directly.
 */
package pl.jaldano.ecdbc.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.jaldano.ecdbc.EcdbcTestSupport.*;

import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import pl.jaldano.ecdbc.EcdbcProperties;
import pl.jaldano.ecdbc.forms.MainWindowForm;

@Timeout(120)
class ExportImportTest {

    private void addPatient(String lastName) throws Exception {
        // The local id is "X-" plus the last name; the anonymous test expects that id in the
        // export but not the last name.
        update("insert into patient (hospital_code, first_name, last_name, patient_local_id, gender_name, date_of_birth) "
            + "values ('TST', 'Olga', ?, ?, 'Female', '2017-02-03')", lastName, "X-" + lastName);
    }

    /**
     * The filter must match a chooser description exactly; okNext expects one message box after
     * the export is written.
     */
    private File fullExport(String filter, String name) throws Exception {
        MainWindowForm main = mainWindow();
        File file = new File(dir, name);
        chooseNext(filter, file);
        okNext();
        // Returns only when the export ends, because the watcher threads answer its modal dialogs
        // from outside the event thread.
        SwingUtilities.invokeAndWait(() -> new FullExporterGUI(main).export());
        assertTrue(file.exists(), name);
        return file;
    }

    @Test
    void fullExportAsCompressedXmlAndZippedCsv() throws Exception {
        initDatabase();
        addPatient("Exported");
        File gz = fullExport("compressed XML", "full.xml.gz");
        String xml = new String(new GZIPInputStream(new FileInputStream(gz)).readAllBytes(), "UTF-8");
        assertTrue(xml.contains("<Hospital code=\"TST\""), xml);
        assertTrue(xml.contains("Exported"));
        assertTrue(xml.contains("<Dictionaries>"));

        File zip = fullExport("Zipped bunch of CSV files", "full.zip");
        String entries = "";
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Only entries whose names start with "patient" have their content read; the rest,
            // such as the operation entry, are checked by name alone.
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
                entries += e.getName() + " " + (e.getName().startsWith("patient") ? new String(in.readAllBytes()) : "") + "\n";
        }
        assertTrue(entries.contains("Exported"), entries);
        assertTrue(entries.contains("operation"), entries);
    }

    @Test
    void closingTheOverwriteQuestionKeepsTheFile() throws Exception {
        MainWindowForm main = mainWindow();
        File file = new File(dir, "kept.xml");
        // An existing file, so choosing it brings up the overwrite question.
        Files.writeString(file.toPath(), "old");
        chooseNext("XML", file);
        // Closes the question with the window's close event instead of a button; getExportFile
        // must then return null.
        onDialog(JOptionPane.class, d -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
        Object[] chosen = new Object[1];
        SwingUtilities.invokeAndWait(() -> chosen[0] = new FullExporterGUI(main).getExportFile());
        assertNull(chosen[0]);
    }

    @Test
    void anonymousExportCountsItsNumberUp() throws Exception {
        MainWindowForm main = mainWindow();
        addPatient("Anonymous");
        // For example, with export_no 4 beforehand the test expects 5 afterwards, one file
        // TST_..._5.xml.gz, and ExportNumber="5" inside it.
        int before = Integer.parseInt(EcdbcProperties.getProperty("export_no"));
        chooseNext(null, null);
        okNext();
        SwingUtilities.invokeAndWait(() -> new AnonymousExporterGUI(main).export());
        assertEquals(before + 1, Integer.parseInt(EcdbcProperties.getProperty("export_no")));
        File[] files = dir.listFiles((d, n) -> n.startsWith("TST_") && n.endsWith("_" + (before + 1) + ".xml.gz"));
        assertEquals(1, files.length);
        String xml = new String(new GZIPInputStream(new FileInputStream(files[0])).readAllBytes(), "UTF-8");
        assertTrue(xml.contains("ExportNumber=\"" + (before + 1) + "\""), xml);
        // The local id must appear, but the last name must not appear as element text.
        assertTrue(xml.contains("X-Anonymous") && !xml.contains(">Anonymous<"), xml);
    }

    @Test
    void importShowsTheSummaryThenWrites() throws Exception {
        MainWindowForm main = mainWindow();
        addPatient("Imported");
        File xml = fullExport("XML", "import.xml");
        // The patient is removed, so only the import can bring the row back.
        update("delete from patient where last_name = 'Imported'");
        chooseNext("import files", xml);
        // The import panel shows the summary, and nothing is written until Import is pressed.
        onDialog(ImportPanel.class, d -> pressButton(d, "Import"));
        SwingUtilities.invokeAndWait(() -> new Importer(main).importData());
        idle();
        assertEquals("Olga", query("select first_name from patient where last_name = 'Imported'"));
    }

    @Test
    void silentImporterLoadsAnExportHeadless() throws Exception {
        initDatabase();
        addPatient("Silent");
        File gz = fullExport("compressed XML", "silent.xml.gz");
        // A new home under dir for each test, so every SilentImporter run starts without a
        // database.
        File home = Files.createTempDirectory(dir.toPath(), "home").toFile();
        String out = runJava("pl.jaldano.ecdbc.export.SilentImporter", "-Duser.home=" + home, "-Djava.awt.headless=true",
            gz.getPath());
        assertTrue(out.contains("Importing hospital: TST"), out);
        try (Connection conn = DriverManager.getConnection("jdbc:derby:" + home + "/EactsCongenitalDatabase")) {
            ResultSet rs = conn.createStatement().executeQuery("select first_name from patient where last_name = 'Silent'");
            assertTrue(rs.next(), out);
            assertEquals("Olga", rs.getString(1));
        }
        assertTrue(new File(home, ".EactsCongenitalDatabase/ecdbc.properties").exists());
        // A query with no matching row gives null on the shared test database.
        assertNull(query("select first_name from patient where last_name = 'NotThere'"));
    }

    @Test
    void silentImporterAddsStaffWhoseCodeAnotherHospitalUses() throws Exception {
        initDatabase();
        File gz = fullExport("compressed XML", "first.xml.gz");
        String xml = new String(new GZIPInputStream(new FileInputStream(gz)).readAllBytes(), "UTF-8");
        File other = new File(dir, "other.xml");
        // Only the hospital code changes, so the second file carries the same staff code S1 under
        // hospital OTH.
        Files.writeString(other.toPath(), xml.replace("<Hospital code=\"TST\"", "<Hospital code=\"OTH\""));
        File home = Files.createTempDirectory(dir.toPath(), "home").toFile();
        // Both runs use the same home: the first creates TST with S1, and the second must still
        // add S1 for OTH.
        runJava("pl.jaldano.ecdbc.export.SilentImporter", "-Duser.home=" + home, "-Djava.awt.headless=true", gz.getPath());
        String out = runJava("pl.jaldano.ecdbc.export.SilentImporter", "-Duser.home=" + home, "-Djava.awt.headless=true",
            other.getPath());
        try (Connection conn = DriverManager.getConnection("jdbc:derby:" + home + "/EactsCongenitalDatabase")) {
            ResultSet rs = conn.createStatement().executeQuery("select last_name from staff where hospital_code = 'OTH'");
            assertTrue(rs.next(), out);
            assertEquals("Cutter", rs.getString(1));
        }
    }
}
