/*
 * Command-line tool that connects to an embedded Derby database, reads every patient_no from the
 * patient table and overwrites each row's local ID, first name and last name with random
 * lower-case letters. Updates that touched at least one row count as ok and the rest as err, and
 * both counts are printed at the end.
 */
package pl.jaldano.ecdbc.export;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Random;
import java.util.Vector;

/** Utility that replaces names and local IDs of patients with random values.
 *
 */
public class RandomizePatients {
    static Random rnd = new Random();
    static String CHARS = "abcdefghijklmnopqrstuvwxyz";

    /** Creates string of given size filled with random letters.
     *
     * @param size
     * @return the generated string
     */
    static String generate(int size) {
        // Builds the result by repeated concatenation; a size of zero or less returns the empty
        // string.
        String s = "";

        for (int i = 0; i < size; i++) {
            // The bound is 26, giving indices 0 to 25, so every letter from a to z can occur.
            int d = rnd.nextInt(CHARS.length());
            s += CHARS.charAt(d);
        }

        return s;
    }


    public static void main(String[] argv) throws Exception {
        Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
        Connection connection = DriverManager.getConnection(
            "jdbc:derby:/home/demo/EactsCongenitalDatabase");
        Statement statement = connection.createStatement();

        /* Get all patient IDs */
        String query = "select patient_no from patient";
        ResultSet rs = statement.executeQuery(query);
        // All IDs are collected before any update because the same Statement runs the updates, and
        // re-executing a Statement closes its open ResultSet.
        Vector<String> ids = new Vector<String>();
        while (rs.next())
            ids.add(rs.getString("patient_no"));

        int ok = 0;
        int err = 0;

        /* Update all patients */
        for (int i = 0; i < ids.size(); i++)
        {
            // The lengths are fixed, so every first name has 10 letters and every last name and
            // local ID has 20.
            String first_name = generate(10);
            String last_name = generate(20);
            String local_id = generate(20);

            String sql = "update patient set patient_local_id='" + local_id +
                "'" +
                ", first_name='" + first_name +
                "'" +
                ", last_name='" + last_name +
                "'" +
                "where patient_no=" + ids.get(i);
            // executeUpdate returns the affected row count; zero rows, such as for an ID deleted
            // in the meantime, counts as an error.
            if ( ! (statement.executeUpdate(sql) >= 1) )
                err ++;
            else
                ok ++;
        }
        statement.close();

        System.out.println("ok: " + ok + ", err: " + err);
        connection.close();
    }
}
