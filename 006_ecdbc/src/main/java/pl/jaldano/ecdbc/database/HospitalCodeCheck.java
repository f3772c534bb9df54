/*
 * Checks that the database holds exactly one well-formed hospital code, and asks the user for one
 * when it does not. execute opens a connection kept in the conn field and runs checkHospitalCode,
 * which sets hospitalCode and signals problems by throwing HospitalCodeException. Only after that
 * does it run checkHospitalTable, which reads hospitalCode. A code problem leads to the hospital
 * edit dialog, and the program exits if the user leaves that dialog without changing data. SQL
 * errors go to EcdbcMsg.criticalError.
 */
package pl.jaldano.ecdbc.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JOptionPane;

import pl.jaldano.ecdbc.EcdbcDataSource;
import pl.jaldano.ecdbc.EcdbcMsg;
import pl.jaldano.ecdbc.forms.EditDialog;
import pl.jaldano.ecdbc.forms.hospital.HospitalEditForm;
import pl.jaldano.ecdbc.forms.hospital.HospitalModel;

public class HospitalCodeCheck {
    /**
     * UNION removes duplicates across all the tables, so the result has one row for each distinct
     * code in use anywhere.
     */
    String sqlAllTables =
            "select distinct hospital_code from hospital " +
            "union " +
            "select distinct hospital_code from admission " +
            "union " +
            "select distinct hospital_code from admission_factor " +
            "union " +
            "select distinct hospital_code from declared_ops " +
            "union " +
            "select distinct hospital_code from operation " +
            "union " +
            "select distinct hospital_code from operation_cause_result " +
            "union " +
            "select distinct hospital_code from operation_factor " +
            "union " +
            "select distinct hospital_code from participates " +
            "union " +
            "select distinct hospital_code from patient " +
            "union " +
            "select distinct hospital_code from patient_factor " +
            "union " +
            "select distinct hospital_code from staff";

    String sqlHospitalTable =
            "select count(*) from hospital";

    String msgMissing;
    String msgInvalid;
    
    Connection conn;
    String hospitalCode = null;
    
    public HospitalCodeCheck() {
        msgInvalid =
            "Your hospital code is invalid.\n" +
            "Please provide correct hospital code.";
    }
    
    public void execute() {
        try {
            conn = EcdbcDataSource.getInstance().getConnection();
            checkHospitalCode();
            checkHospitalTable();
            conn.close();
        } catch (HospitalCodeException e) {
            try {
                conn.close();
                
                // Only an invalid code gets this extra message; a missing or ambiguous code goes
                // straight to the form.
                if (e.getCode().equals(HospitalCodeException.Code.INVALID))
                    JOptionPane.showMessageDialog(
                            EcdbcMsg.getDefaultParent(), msgInvalid, "Error", JOptionPane.ERROR_MESSAGE);
                
                // present Hospital Edit Form
                HospitalEditForm hospitalEditForm = new HospitalEditForm();
                // Several codes are in use, so the form is told to clear its code and the user
                // must enter one.
                if (e.getCode().equals(HospitalCodeException.Code.AMBIGUOUS))
                    hospitalEditForm.clearHospitalCode();
                EditDialog editDialog = new EditDialog(EcdbcMsg.getDefaultParent(), true);
                editDialog.setEditForm(hospitalEditForm);
                editDialog.setVisible(true);
                
                // The dialog is modal, so this check runs only after it closes.
                if (! editDialog.isDataChanged())
                    System.exit(0);
            } catch (SQLException ex) {
                EcdbcMsg.criticalError(null, "HCC_106", EcdbcMsg.getSQLExceptionMessages(ex));
            }
        } catch (SQLException e) {
            // conn is still null here when getConnection itself failed.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    // the original error is reported below
                }
            }
            EcdbcMsg.criticalError(null, "HCC_111", EcdbcMsg.getSQLExceptionMessages(e));
        }
    }
    
    private void checkHospitalCode() throws HospitalCodeException, SQLException {
        Statement stat = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = stat.executeQuery(sqlAllTables);
        // The scroll-insensitive result set lets last() and getRow() count the rows; with no rows,
        // last() returns false and getRow() gives 0.
        rs.last();
        int rows = rs.getRow();
        if (rows == 1) {
            hospitalCode = rs.getString("hospital_code");
        }
        rs.close();
        stat.close();
        
        if (rows == 0)
            throw new HospitalCodeException(HospitalCodeException.Code.MISSING);
        else if (rows > 1)
            throw new HospitalCodeException(HospitalCodeException.Code.AMBIGUOUS);
        else if (hospitalCode != null && ! hospitalCode.matches("^[A-Z]{3}+"))
            throw new HospitalCodeException(HospitalCodeException.Code.INVALID);
    }

    private void checkHospitalTable() throws SQLException {
        Statement stat = conn.createStatement();
        ResultSet rs = stat.executeQuery(sqlHospitalTable);
        rs.next();
        int rows = rs.getInt(1);

        rs.close();
        stat.close();

        // Stores a hospital row with the found code when the hospital table does not hold exactly
        // one row. This happens, for example, when the code appears only in other tables and the
        // hospital table is empty.
        if (rows != 1 && hospitalCode != null) {
            HospitalModel hospitalModel = new HospitalModel();
            hospitalModel.setHospitalCode(hospitalCode);
            hospitalModel.store();
        }

    }
        
}
