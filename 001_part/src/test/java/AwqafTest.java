/*
 * Checks each user job by running AwqafDriver in a fresh JVM and then reading the Derby tables it
 * left behind. Each test gets a temporary folder holding copies of the label files and an empty
 * run folder. The driven program creates the database on its first start, so two runs within one
 * test share that database. rows opens the database only after the child process has exited.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job runs the program in its own JVM (AwqafDriver) from dir/run, so that ../language and
 * ../awqafDatabase resolve inside the temp folder.
 */
class AwqafTest
{
    @TempDir
    Path dir;

    /**
     * The copy happens once per test; a second run in the same folder finds language already
     * present.
     */
    String run(String job, int exitCode) throws Exception
    {
        Path language = dir.resolve("language");
        if (!Files.exists(language))
        {
            Files.createDirectories(dir.resolve("run"));
            Files.createDirectories(language);
            for (File f : new File("001_part/language").listFiles())
                Files.copy(f.toPath(), language.resolve(f.getName()));
        }
        // The child uses this JVM's java binary and class path, so it sees the same classes and
        // Derby driver.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "AwqafDriver", job)
                .directory(dir.resolve("run").toFile()).redirectError(dir.resolve("err.txt").toFile()).start();
        // Stdout is read to its end before waiting, so a full pipe cannot stall the child; stderr
        // goes to a file.
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String err = Files.readString(dir.resolve("err.txt"));
        assertEquals(exitCode, p.exitValue(), out + err);
        // only the refused duplicate is reported on stderr
        assertEquals(job.equals("masjed") ? 2 : 1, err.split("SQLException").length, err);
        return out;
    }

    List<String> rows(String query) throws SQLException
    {
        String url = "jdbc:derby:" + dir.resolve("awqafDatabase");
        List<String> rows = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(url, "root", "secret"); ResultSet rs = conn.createStatement().executeQuery(query))
        {
            while (rs.next())
                rows.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
        }
        // The shutdown frees the database for the next child process. Derby reports success by
        // throwing, so the exception is ignored.
        try { DriverManager.getConnection(url + ";shutdown=true"); } catch (SQLException expected) { }
        return rows;
    }

    @Test
    void firstStartCreatesTheTablesAndLaterStartsReuseThem() throws Exception
    {
        assertEquals("tables=2\n", run("start", 0));
        assertEquals("tables=2\n", run("start", 0));
        // Reads each user table's column names in position order from Derby's system tables, one
        // row per table, sorted by table name.
        assertEquals(List.of("MASJEDNAME|CLASS|DESCRIPTION", "SHEEKHNAME|CLASS|DESCRIPTION"),
                rows("SELECT MAX(CASE WHEN c.COLUMNNUMBER = 1 THEN c.COLUMNNAME END), MAX(CASE WHEN c.COLUMNNUMBER = 2 THEN c.COLUMNNAME END),"
                   + " MAX(CASE WHEN c.COLUMNNUMBER = 3 THEN c.COLUMNNAME END) FROM SYS.SYSCOLUMNS c JOIN SYS.SYSTABLES t ON c.REFERENCEID = t.TABLEID"
                   + " WHERE t.TABLETYPE = 'T' GROUP BY t.TABLENAME ORDER BY t.TABLENAME"));
    }

    @Test
    void addMasjedStoresItsClassAndRefusesADuplicateName() throws Exception
    {
        String out = run("masjed", 0);
        assertTrue(out.contains("refused=you entered this name"), out);
        assertTrue(out.contains("rows=1"), out);
        assertEquals(List.of("B|SECOND_CLASS|d1\nd2"), rows("SELECT * FROM Masjed"));
    }

    @Test
    void addSheekhStoresTheChosenCategory() throws Exception
    {
        assertTrue(run("sheekh", 0).contains("rows=1"));
        assertEquals(List.of("W|WEZARAH_PAID|w"), rows("SELECT * FROM Sheekh"));
    }

    @Test
    void showSheekhMasjedListsBothTablesWithTheirDescriptions() throws Exception
    {
        // Descriptions appear in the tooltips as HTML, with each newline turned into <br>.
        assertEquals("box=P <HTML>p1<br>p2\nbox=A <HTML>a\n", run("list", 0));
    }

    @Test
    void firstClassMasjedsEachGetADaerahNonPaidSheekhInTurn() throws Exception
    {
        assertEquals("label=A1(P1)\nlabel=A2(P2)\nlabel=A3(P1)\n", run("firstclass", 0));
    }

    @Test
    void aboutOpensADialogOwnedByTheMainWindowOnEachClick() throws Exception
    {
        assertEquals("owner=true\n", run("about", 0));
    }

    @Test
    void exitFromTheMenuAndByClosingTheWindowShutsDerbyDown() throws Exception
    {
        String out = run("exit", 0);
        assertTrue(out.startsWith("asked=") && out.contains("open=true"), out);
        // The lock file is gone only if Derby was shut down before the process ended.
        assertFalse(Files.exists(dir.resolve("awqafDatabase/db.lck")));
        run("close", 0);
        assertFalse(Files.exists(dir.resolve("awqafDatabase/db.lck")));
    }
}
