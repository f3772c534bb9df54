/*
 * Validates every operation in the database while showing a Swing progress monitor. The operation
 * ids are read first on their own connection, then each is passed to one OperationValidator, and
 * progress advances until the list ends or the user cancels. Any failure is shown as a
 * non-critical error message, and the monitor and the validator are released in every case.
 */
package pl.jaldano.ecdbc.validation;

import java.awt.Component;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ProgressMonitor;

import pl.jaldano.ecdbc.EcdbcDataSource;
import pl.jaldano.ecdbc.EcdbcMsg;
import pl.jaldano.ecdbc.forms.operation.OperationID;

public class ValidateAllData {
    List<OperationID> idList = new ArrayList<OperationID>();
    OperationValidator ov;
    String sql = "select hospital_code, operation_no from operation";
    String msg = "Validating all data...";
    String note = null;
    ProgressMonitor pm;
    Component parent;

    public ValidateAllData() {
    }

    public ValidateAllData(Component parent) {
        this.parent = parent;
    }

    /**
     * A read error is wrapped unchecked and reaches validate after the connection is closed. A
     * failure to open or close the connection is only printed, which leaves the list as far as it
     * was filled.
     */
    private void createIDList() {
        try {
            Connection conn = EcdbcDataSource.getInstance().getConnection();
            try {
                Statement stat = conn.createStatement();
                ResultSet rs = stat.executeQuery(sql);

                while (rs.next()) {
                    idList.add(new OperationID(rs.getString("hospital_code"), rs.getInt("operation_no")));
                }

                rs.close();
                stat.close();
            } catch (SQLException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                conn.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void validate() {

        try {
            // The maximum of 1 is a placeholder until the number of ids is known.
            pm = new ProgressMonitor(parent, msg, note, 0, 1);

            ov = new OperationValidator();
            // Ids are read on a separate connection that is closed afterwards; read errors
            // stop the validation.
            createIDList();
            pm.setMaximum(idList.size());

            int progress = 0;
            for (OperationID id : idList) {
                ov.validateOperation(id);

                // Cancellation is checked after the current operation is validated, so that
                // operation is always finished and its flag written.
                if (pm.isCanceled()) break;

                // Post-increment reports the count of operations finished before this one, so with
                // three ids the values set are 0, 1 and 2.
                pm.setProgress(progress++);
            }

        } catch (Exception e) {
            e.printStackTrace();
            EcdbcMsg.nonCriticalError(parent, "VAD_81", e.getMessage());
        } finally {
            // pm is null here only if the ProgressMonitor constructor itself threw.
            if (pm != null) pm.close();

            // ov is null when its constructor failed; in that case the constructor already closed
            // its connection on a rule preparation error.
            if (ov != null) try {
                ov.dispose();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
