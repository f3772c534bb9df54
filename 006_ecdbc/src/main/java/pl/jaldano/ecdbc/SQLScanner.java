/*
 * Splits an SQL script into statements. Text after "--" is cut from each line, each line is
 * trimmed and appended after a space, and a statement ends at a line ending in ";".
 */
package pl.jaldano.ecdbc;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

public class SQLScanner {
    public static ArrayList<String> scan(BufferedReader source) throws IOException {
        ArrayList<String> target = new ArrayList<String>();
        String sql = "";
        for (String line = source.readLine(); line != null; line = source.readLine()) {
            int remarkIndex = line.indexOf("--");
            if (remarkIndex != -1)
                line = line.substring(0, remarkIndex);
            line = line.trim();
            sql += " " + line;
            // For example, "select 1" followed by "from t;" yields " select 1 from t", with a
            // leading space. Text after the last semicolon is never added.
            if (sql.endsWith(";")) {
                sql = sql.substring(0, sql.length() - 1);
                target.add(sql);
                sql = "";
            }
        }
        return target;
    }
}
