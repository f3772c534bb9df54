/*
 * Keeps one patient_factor row, keyed by hospital code, patient number and factor code, in step
 * with the database, and maintains the per-patient priority order of factors. Each model opens its
 * own connection and statement in init, reuses them for every query, and releases them only in
 * dispose. store inserts while newPatientFactor is true and updates after that, and restore
 * reloads the priority. delete, moveUp and moveDown run their statements as one batch in a
 * transaction through executeBatchAndCommit, so the priority sequence is not left half-changed.
 * store and delete refresh maxDiagnosisPriority, which bounds moveDown.
 */
package pl.jaldano.ecdbc.forms.patient;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.ListIterator;

import pl.jaldano.ecdbc.EcdbcDataSource;
import pl.jaldano.ecdbc.forms.db.DBEntityModel;
import pl.jaldano.ecdbc.forms.db.DBField;

public class PatientFactorModel implements DBEntityModel {
    /**
     * Key of the row; a new model starts with only the patient part set, so the factor code must
     * be in place before store or any query built from getWhereSQL.
     */
    private PatientFactorID patientFactorID;
    /**
     * Position of this factor in the patient's ordering, with 1 at the top since moveUp stops
     * there; null means the row has no priority, and then delete, moveUp and moveDown skip any
     * reordering.
     */
    private Integer priority;
    /**
     * Highest priority among the patient's diagnosis-class factors; 0 when there are none, because
     * max over no rows is SQL null and getInt maps that to 0.
     */
    private int maxDiagnosisPriority;
    /**
     * Selects insert or update in store; cleared once the first store has executed.
     */
    private boolean newPatientFactor;

    /**
     * Owned by this model: opened in init, closed in dispose, and taken out of auto-commit only
     * while a batch runs.
     */
    private Connection conn;
    private Statement stat;
    private ResultSet rs;

    /**
     * For a factor not yet in the database: only the patient is known, so the factor code and
     * priority are set afterwards and store will insert.
     */
    public PatientFactorModel(PatientID patientID) throws SQLException {
        patientFactorID = new PatientFactorID();
        patientFactorID.setPatientID(patientID);
        newPatientFactor = true;
        init();
    }

    /**
     * For an existing row, so store will update it rather than insert.
     */
    public PatientFactorModel(PatientFactorID patientFactorID) throws SQLException {
        this.patientFactorID = patientFactorID;
        newPatientFactor = false;
        init();
        restoreOrDispose();
    }

    /**
     * Opens the shared connection and statement if they are not already open, then loads
     * maxDiagnosisPriority, which needs only the patient part of the key.
     */
    private void init() throws SQLException {
        if(conn == null) {
            conn = EcdbcDataSource.getInstance().getConnection();
        }
        if(stat == null) {
            stat = conn.createStatement();
        }
        restoreMaxDiagnosisPriority();
    }

    private void restoreMaxDiagnosisPriority() throws SQLException {
        String hospitalCode = patientFactorID.getPatientID().getHospitalCode();
        int patientNo = patientFactorID.getPatientID().getPatientNo();
        // Only factors whose class is diagnosis count, so priorities of other classes do not raise
        // the bound that moveDown uses.
        String sql = "select max(priority) as maxd from patient_factor, factor where patient_factor.factor_code = factor.factor_code and factor_class_name = 'diagnosis' "
                + "and hospital_code = '" + hospitalCode + "' "
                + "and "
                + "patient_no = " + patientNo;
        rs = stat.executeQuery(sql);
        // An aggregate without group by returns exactly one row even when nothing matches, so this
        // branch normally runs and a null max becomes 0.
        if(rs.next()) {
            maxDiagnosisPriority = rs.getInt("maxd");
        }
        rs.close();
    }

    /**
     * Builds the condition that matches this single row by all three key columns; the leading
     * space lets it follow a where keyword directly. Example: hospital H1, patient 7, factor F2
     * give hospital_code = 'H1' and patient_no = 7 and factor_code = 'F2'.
     */
    private String getWhereSQL() {
        String hospitalCode = patientFactorID.getPatientID().getHospitalCode();
        int patientNo = patientFactorID.getPatientID().getPatientNo();
        String factorCode = patientFactorID.getFactorCode();

        String whereSQL = " hospital_code = '" + hospitalCode + "' "
                + "and "
                + "patient_no = " + patientNo + " "
                + "and "
                + "factor_code = '" + factorCode + "' ";

        return whereSQL;
    }

    public void store() throws SQLException {

        ArrayList<DBField> fields = new ArrayList<DBField>();
        
        // A new row needs its full key in the insert; an existing row's key is used only in the
        // where clause.
        if(newPatientFactor) {
            String hospitalCode = patientFactorID.getPatientID().getHospitalCode();
            int patientNo = patientFactorID.getPatientID().getPatientNo();
            String factorCode = patientFactorID.getFactorCode();

            fields.add(new DBField("hospital_code", "'" + hospitalCode + "'"));
            fields.add(new DBField("patient_no", String.valueOf(patientNo)));
            fields.add(new DBField("factor_code", "'" + factorCode + "'"));
        }

        // A null priority is left out, so a new row is inserted without a priority value.
        if(priority != null) {
            fields.add(new DBField("priority", String.valueOf(priority)));
        }

        String sql = null;

        if(newPatientFactor) {
            ListIterator<DBField> it = fields.listIterator();

            // The first field seeds both lists and each later field is added after a comma; the
            // list is never empty here because the three key fields were added. Example: key H1,
            // 7, F2 with priority 2 gives insert into patient_factor (hospital_code, patient_no,
            // factor_code, priority) values ('H1', 7, 'F2', 2).
            DBField currentField = it.next();
                        
            String names = currentField.getName();
            String values = currentField.getValue();

            while(it.hasNext()) {
                currentField = it.next();
                names += ", " + currentField.getName();
                values += ", " + currentField.getValue();
            }

            sql = "insert into patient_factor (" + names + ") values (" + values + ")";

        } else {

            // For an existing row, priority is the only column set, so a null priority becomes an
            // explicit priority = null instead of an empty set list.
            if(fields.isEmpty()) {
                fields.add(new DBField("priority", "null"));
            }

            ListIterator it = fields.listIterator();

            DBField currentField = (DBField) it.next();

            String name = currentField.getName();

            String newValues = currentField.getName() + " = " + currentField.getValue();

            while(it.hasNext()) {
                currentField = (DBField) it.next();
                newValues += ", " + currentField.getName() + " = " + currentField.getValue();
            }

            sql = "update patient_factor set "
                        + newValues + " "
                        + "where "
                        + this.getWhereSQL();            
        }

        stat.executeUpdate(sql);
        // Later calls to store on this model now update the row just written.
        newPatientFactor = false;
        // The write may have changed the highest diagnosis priority, which moveDown relies on.
        restoreMaxDiagnosisPriority();
    }

    public void restore() throws SQLException {
        String sql = "select priority from patient_factor where " + this.getWhereSQL();

        rs = stat.executeQuery(sql);
        // getInt yields 0 for SQL null, so wasNull keeps null apart from a real 0; when no row
        // matches, priority keeps its previous value.
        if(rs.next()) {
            this.setPriority(new Integer(rs.getInt("priority")));
            if(rs.wasNull()) {
                this.setPriority(null);
            }
        }
        rs.close();
    }

    public void delete() throws SQLException {
        
        String hospitalCode = patientFactorID.getPatientID().getHospitalCode();
        int patientNo = patientFactorID.getPatientID().getPatientNo();

        String sqlDelete = "delete from patient_factor where " + this.getWhereSQL();

        // Auto-commit is switched off before the batch, so the delete and the renumbering commit
        // or roll back together.
        conn.setAutoCommit(false);
        stat.clearBatch();
        stat.addBatch(sqlDelete);

        // Closes the gap in the numbering by moving every later factor of the patient up one,
        // across all factor classes. Example: priorities 1, 2, 3, 4 with this row at 2 leave 1, 2,
        // 3 after the delete.
        if(priority != null) {

            String sqlUpdate = "update patient_factor set priority = priority - 1 "
                    + "where hospital_code = '" + hospitalCode + "' "
                    + "and "
                    + "patient_no = " + patientNo + " "
                    + "and "
                    + "priority > " + priority.intValue();
            stat.addBatch(sqlUpdate);
        }

        executeBatchAndCommit();

        restoreMaxDiagnosisPriority();
    }

    /**
     * Swaps this factor with the one directly above it; a priority of 1 or null leaves everything
     * unchanged.
     */
    public void moveUp() throws SQLException {
        if(priority != null) {
            if(priority.intValue() > 1) {
                String hospitalCode = patientFactorID.getPatientID().getHospitalCode();
                int patientNo = patientFactorID.getPatientID().getPatientNo();

                int newPriority = priority.intValue() - 1;

                String sqlUp = "update patient_factor set priority = priority - 1 "
                        + "where "
                        + this.getWhereSQL();

                String sqlDown = "update patient_factor set priority = priority + 1 "
                        + "where hospital_code = '" + hospitalCode + "' "
                        + "and "
                        + "patient_no = " + patientNo + " "
                        + "and "
                        + "priority = " + newPriority;

                conn.setAutoCommit(false);
                stat.clearBatch();
                // Order matters: the neighbour at newPriority is pushed down first, then this row,
                // found by its key, moves up. Example at priority 3: the neighbour goes from 2 to
                // 3, then this row goes from 3 to 2. In reverse order both rows would sit at 2,
                // and the second statement would move both to 3.
                stat.addBatch(sqlDown);
                stat.addBatch(sqlUp);
                executeBatchAndCommit();
                // Reloads the priority from the database instead of adjusting the field locally.
                this.restore();
            }
            
        }
    }

    public void moveDown() throws SQLException {
        if(priority != null) {
            // Bounded by the highest diagnosis priority; with maxDiagnosisPriority at 0, as when
            // the patient has no diagnosis rows, nothing moves.
            if(priority.intValue() < maxDiagnosisPriority) {
                String hospitalCode = patientFactorID.getPatientID().getHospitalCode();
                int patientNo = patientFactorID.getPatientID().getPatientNo();

                int newPriority = priority.intValue() + 1;

                String sqlDown = "update patient_factor set priority = priority + 1 "
                        + "where "
                        + this.getWhereSQL();
                

                String sqlUp = "update patient_factor set priority = priority - 1 "
                        + "where hospital_code = '" + hospitalCode + "' "
                        + "and "
                        + "patient_no = " + patientNo + " "
                        + "and "
                        + "priority = " + newPriority;

                conn.setAutoCommit(false);
                stat.clearBatch();
                // Mirror of moveUp: the row at newPriority is pulled up first, then this row moves
                // down by key. Example at priority 2: the neighbour goes from 3 to 2, then this
                // row becomes 3.
                stat.addBatch(sqlUp);
                stat.addBatch(sqlDown);
                executeBatchAndCommit();
                this.restore();
            }
        }
    }

    /**
     * Runs the batch as one transaction: a failure rolls it back. The batch is cleared and
     * auto-commit turned back on either way.
     */
    private void executeBatchAndCommit() throws SQLException {
        try {
            stat.executeBatch();
            conn.commit();
        } catch(SQLException e) {
            conn.rollback();
            throw e;
        } finally {
            stat.clearBatch();
            conn.setAutoCommit(true);
        }
    }

    public PatientFactorID getPatientFactorID() {
        return patientFactorID;
    }

    public void setPatientFactorID(PatientFactorID patientFactorID) {
        this.patientFactorID = patientFactorID;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public int getMaxDiagnosisPriority() {
        return maxDiagnosisPriority;
    }

    /**
     * Closes the result set, statement and connection in reverse order of creation; the model
     * cannot run queries afterwards.
     */
    public void dispose() throws SQLException {
        if(rs != null) {
            rs.close();
        }
        if(stat != null) {
            stat.close();
        }
        if(conn != null) {
            conn.close();
        }
    }

}
