/*
 * Writes hospital data as a ZIP archive holding one CSV file per table. Each table in tables is
 * read only for the hospital code taken from the data source when the exporter is built, while
 * tables in dictTables are read in full. For each file, dumpTable or dumpDictTable writes a header
 * line of column names and then one line per row through DataExporter.processQuery.
 */
package pl.jaldano.ecdbc.export;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.jaldano.ecdbc.EcdbcDataSource;

public class CsvExporter extends DataExporter {
    String hospital_code = EcdbcDataSource.getInstance().getHospitalCode();

    // simple tables
    static HashMap<String, String[]> tables = new HashMap<String, String[]>();
    static {
        tables.put("hospital", new String[] { "hospital_code", "name", "address_1", "address_2", "zip_code", "city", "country_name", "phone", "fax" });
        tables.put("staff", new String[] { "first_name", "last_name", "staff_role_name", "staff_code" });
        tables.put("patient", new String[] { "patient_no", "first_name", "last_name", "former_patient_id", "patient_local_id", "gender_name", "date_of_birth", "date_of_death", "gestational_age", "pri_operation_no", "pri_procedure_code", "antenatal_diagnosis" });
        tables.put("admission", new String[] { "patient_no", "admission_no", "date_of_admission", "date_of_discharge" });
        tables.put("operation", new String[] { "admission_no", "operation_no", "former_operation_id", "date_of_surgery", "icu_discharge", "surgeon_code", "status_at_30_days", "weight", "height", "casecategory_name", "ippv", "push" });
        tables.put("participates", new String[] { "operation_no", "staff_code", "staff_role_name" });
        tables.put("patient_factor", new String[] { "patient_no", "factor_code", "priority" });
        tables.put("operation_factor", new String[] { "operation_no", "factor_code", "priority", "value" });
    }

    // dictionary tables
    static HashMap<String, String[]> dictTables = new HashMap<String, String[]>();
    static {
        dictTables.put("factor", new String[] { "factor_class_name", "factor_group_name", "factor_subgroup_name", "factor_code", "factor_name" });
    }

    public void export(final ZipOutputStream out) throws SQLException, IOException {
        // export tables to CSV format
        for (String table : tables.keySet()) {
            out.putNextEntry(new ZipEntry(table + ".csv"));
            dumpTable(out, table, tables.get(table));
        }
        for (String table : dictTables.keySet()) {
            out.putNextEntry(new ZipEntry(table + ".csv"));
            dumpDictTable(out, table, dictTables.get(table));
        }
        // finish completes the archive but leaves the underlying stream open for the caller to
        // close.
        out.finish();
    }
    
    void dumpTable(OutputStream out, String table, String[] fields) throws SQLException, IOException {
        final int count = fields.length;
        
        // write CSV header
        String s = fields[0];
        for (int i = 1; i < count; i++)
            s += "," + fields[i];
        writeln(out, s);
        
        // write CSV rows
        final String query = "select " + s + " from " + table + " where hospital_code = '"
                + (hospital_code == null ? null : hospital_code.replace("'", "''")) + "'";
        processQuery(query, new QueryProcessor() {
            @Override public void process_row(ResultSet rs) throws SQLException, IOException {
                // ResultSet columns are numbered from 1 and follow the select list, so column i
                // holds fields[i - 1].
                String s = csvField(rs.getString(1));
                for (int i = 2; i <= count; i++) {
                    s += "," + csvField(rs.getString(i));
                }
                writeln(out, s);
            }
        });
    }
    
    void dumpDictTable(OutputStream out, String table, String[] fields) throws SQLException, IOException {
        final int count = fields.length;
        
        // write CSV header
        String s = fields[0];
        for (int i = 1; i < count; i++)
            s += "," + fields[i];
        writeln(out, s);
        
        // write CSV rows
        final String query = "select " + s + " from " + table;
        processQuery(query, new QueryProcessor() {
            @Override public void process_row(ResultSet rs) throws SQLException, IOException {
                String s = csvField(rs.getString(1));
                for (int i = 2; i <= count; i++) {
                    s += "," + csvField(rs.getString(i));
                }
                writeln(out, s);
            }
        });
    }
    
    /**
     * Null becomes an empty, unquoted field. Any other value is quoted with inner quotes doubled,
     * so a"b is written as "a""b".
     */
    String csvField(String s) {
        if (s == null)
            return "";
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    void writeln(OutputStream out, String s) throws IOException{
        // getBytes uses the platform's default charset, and each line ends with a single \n.
        out.write(s.getBytes());
        out.write('\n');
    }
}
