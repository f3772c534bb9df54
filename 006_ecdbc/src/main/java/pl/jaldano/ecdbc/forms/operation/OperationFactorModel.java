/*
 * Inserts, updates, deletes and reorders one operation_factor row, keyed by an OperationFactorID,
 * over a connection taken from EcdbcDataSource at construction. The OperationID constructor marks
 * the row as new, so the first store() inserts and every later call updates. Priorities within one
 * operation form a ranking, and delete, moveUp and moveDown shift neighbouring rows inside one
 * transaction to keep that order. The cached maxProcedurePriority is re-read at construction,
 * after store and after delete, and it bounds moveDown. dispose() closes the result set, the
 * statement and the connection.
 */
package pl.jaldano.ecdbc.forms.operation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.ListIterator;

import pl.jaldano.ecdbc.EcdbcDataSource;
import pl.jaldano.ecdbc.forms.db.DBEntityModel;
import pl.jaldano.ecdbc.forms.db.DBField;

public class OperationFactorModel implements DBEntityModel {

    private OperationFactorID operationFactorID;
    /**
     * A null priority is left out of both the insert column list and the update set list.
     */
    private Integer priority;
    /**
     * Like priority, a null value is left out of the generated SQL.
     */
    private Double value;
    /**
     * Highest priority among the 'procedure' factors of this operation. It is 0 when there are
     * none, because max over no rows is SQL NULL and getInt maps NULL to 0.
     */
    private int maxProcedurePriority;
    /**
     * Stays true until the first successful store, and chooses between insert and update in both
     * getSQL and setSQLParameters.
     */
    private boolean newOperationFactor;
    private Connection conn;
    /**
     * Holds the last query's result set so dispose can close it.
     */
    private ResultSet rs;
    private Statement stat;

    public OperationFactorModel(OperationID operationID) throws SQLException {
        this.operationFactorID = new OperationFactorID();
        operationFactorID.setOperationID(operationID);
        this.newOperationFactor = true;
        init();
    }

    public OperationFactorModel(OperationFactorID operationFactorID) throws SQLException {
        this.operationFactorID = operationFactorID;
        this.newOperationFactor = false;
        init();
        restoreOrDispose();
    }

    /**
     * The null checks stop a second connection or statement from being opened. The max-priority
     * query needs the connection, so it runs last.
     */
    private void init() throws SQLException {
        if (conn == null) {
            conn = EcdbcDataSource.getInstance().getConnection();
        }
        if (stat == null) {
            stat = conn.createStatement();
        }
        restoreMaxProcedurePriority();
    }

    private void restoreMaxProcedurePriority() throws SQLException {
        String sql;
        String hospitalCode = operationFactorID.getOperationID().getHospitalCode();
        int operationNo = operationFactorID.getOperationID().getOperationNo();

        // Only factors of class 'procedure' count, found through the join with factor. For
        // example, procedure priorities 1, 2 and 3 give 3.
        sql = "select max(priority) as maxp "
                + "from operation_factor, factor "
                + "where operation_factor.factor_code = factor.factor_code "
                + "and factor_class_name = 'procedure' "
                + "and hospital_code = ? "
                + "and "
                + "operation_no = ?";

        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            ps.setString(1, hospitalCode);
            ps.setInt(2, operationNo);
            rs = ps.executeQuery();
            if (rs.next()) {
                maxProcedurePriority = rs.getInt("maxp");
            }

            rs.close();
        } finally {
            ps.close();
        }
    }

    @Override
    public void restore() throws SQLException {
        String hospitalCode = operationFactorID.getOperationID().getHospitalCode();
        int operationNo = operationFactorID.getOperationID().getOperationNo();
        String factorCode = operationFactorID.getFactorCode();

        String sql;
        sql = "select priority, value "
                + "from operation_factor "
                + "where "
                + getWhereSQL();

        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            setWhereParameters(ps, 1);
            rs = ps.executeQuery();

            // getInt and getDouble return 0 for SQL NULL, so wasNull turns that back into null. If
            // no row matches, both fields keep their current values.
            if (rs.next()) {
                setPriority(new Integer(rs.getInt("priority")));
                if (rs.wasNull()) {
                    setPriority(null);
                }
                setValue(new Double(rs.getDouble("value")));
                if (rs.wasNull()) {
                    setValue(null);
                }
            }
            rs.close();
        } finally {
            ps.close();
        }
    }

    @Override
    public void store() throws SQLException {
        // The SQL is built from the current state. While the row is new, it is an insert with the
        // key plus any non-null priority and value. Otherwise it is an update. The flag flips only
        // after executeUpdate succeeds, so a failed insert is retried as an insert. The maximum is
        // re-read because a stored priority may change it.
        PreparedStatement ps = conn.prepareStatement(getSQL());
        try {
            setSQLParameters(ps);
            ps.executeUpdate();
            newOperationFactor = false;
        } finally {
            ps.close();
        }
        restoreMaxProcedurePriority();
    }

    @Override
    public void delete() throws SQLException {
        String hospitalCode = operationFactorID.getOperationID().getHospitalCode();
        int operationNo = operationFactorID.getOperationID().getOperationNo();
        String sqlDelete;
        sqlDelete = "delete from operation_factor where "
                + getWhereSQL();

        // The delete and the shift of later priorities share one transaction. On error both roll
        // back, and auto-commit is restored in every case. The shift applies to every factor of
        // the same operation. For example, deleting priority 2 out of 1..4 turns 3 and 4 into 2
        // and 3.
        conn.setAutoCommit(false);
        try {
        executeRowUpdate(sqlDelete);

        String sqlUpdate;
        if (priority != null) {
            sqlUpdate = "update operation_factor "
                    + "set priority = priority - 1 "
                    + "where hospital_code = ? "
                    + "and "
                    + "operation_no = ? "
                    + "and "
                    + "priority > ?";

            executeNeighbourUpdate(sqlUpdate, hospitalCode, operationNo, priority.intValue());
        }
        conn.commit();
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } finally {
            conn.setAutoCommit(true);
        }
        restoreMaxProcedurePriority();
    }

    /**
     * Swaps this row with the row at priority minus 1, in one transaction. The neighbour is moved
     * down first, then this row is moved up. For example, at priority 3 the row at 2 becomes 3,
     * then this row becomes 2. Moving this row first would leave two rows at 2, and the neighbour
     * update would then move both. A priority of 1 or null does nothing, and restore reloads the
     * new priority afterwards.
     */
    public void moveUp() throws SQLException {
        String sqlUp;
        String sqlDown;

        if (priority != null && priority.intValue() > 1) {
            String hospitalCode = operationFactorID.getOperationID().getHospitalCode();
            int operationNo = operationFactorID.getOperationID().getOperationNo();
            int newPriority = priority.intValue() - 1;
            sqlUp = "update operation_factor set priority = priority - 1 where "
                    + getWhereSQL();

            sqlDown = "update operation_factor set priority = priority + 1 "
                    + "where hospital_code = ? "
                    + "and "
                    + "operation_no = ? "
                    + "and "
                    + "priority" + " = ?";

            conn.setAutoCommit(false);
            try {
                executeNeighbourUpdate(sqlDown, hospitalCode, operationNo, newPriority);
                executeRowUpdate(sqlUp);
                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }

            restore();

        }
    }

    /**
     * Mirror of moveUp, bounded by maxProcedurePriority: the row at priority plus 1 moves up
     * first, then this row moves down. For example, at priority 2 with a maximum of 3, the row at
     * 3 becomes 2 and then this row becomes 3.
     */
    public void moveDown() throws SQLException {
        String sqlUp;
        String sqlDown;

        if (priority != null && priority.intValue() < maxProcedurePriority) {
            String hospitalCode = operationFactorID.getOperationID().getHospitalCode();
            int operationNo = operationFactorID.getOperationID().getOperationNo();
            int newPriority = priority.intValue() + 1;
            sqlDown = "update operation_factor set priority = priority + 1 where "
                    + getWhereSQL();

            sqlUp = "update operation_factor set priority = priority - 1 "
                    + "where hospital_code = ? "
                    + "and "
                    + "operation_no = ? "
                    + "and "
                    + "priority" + " = ?";

            conn.setAutoCommit(false);
            try {
                executeNeighbourUpdate(sqlUp, hospitalCode, operationNo, newPriority);
                executeRowUpdate(sqlDown);
                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }

            restore();

        }
    }

    /**
     * Returns the key condition with three placeholders, which setWhereParameters binds in the
     * order hospital code, operation number, factor code.
     */
    private String getWhereSQL() {
        String hospitalCode = operationFactorID.getOperationID().getHospitalCode();
        int operationNo = operationFactorID.getOperationID().getOperationNo();
        String factorCode = operationFactorID.getFactorCode();

        String sql;
        sql = " hospital_code = ? "
                + "and "
                + "operation_no = ? "
                + "and "
                + "factor_code = ? ";

        return sql;
    }

    /**
     * Returns the next free index so more parameters can follow. For example, starting at 3 it
     * fills 3, 4 and 5 and returns 6.
     */
    private int setWhereParameters(PreparedStatement ps, int index) throws SQLException {
        ps.setString(index++, operationFactorID.getOperationID().getHospitalCode());
        ps.setInt(index++, operationFactorID.getOperationID().getOperationNo());
        ps.setString(index++, operationFactorID.getFactorCode());
        return index;
    }

    private void executeRowUpdate(String sql) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            setWhereParameters(ps, 1);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    private void executeNeighbourUpdate(String sql, String hospitalCode, int operationNo, int priorityValue) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            ps.setString(1, hospitalCode);
            ps.setInt(2, operationNo);
            ps.setInt(3, priorityValue);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * The binding order must match the column order that getSQL produces. An insert binds the key
     * first, then priority and value when they are non-null. An update binds priority and value
     * first, then the where key. For example, an update with only value set binds value at 1 and
     * the key at 2 to 4.
     */
    private void setSQLParameters(PreparedStatement ps) throws SQLException {
        int index = 1;
        if (newOperationFactor) {
            ps.setString(index++, operationFactorID.getOperationID().getHospitalCode());
            ps.setInt(index++, operationFactorID.getOperationID().getOperationNo());
            ps.setString(index++, operationFactorID.getFactorCode());
        }
        if (priority != null) {
            ps.setInt(index++, priority.intValue());
        }
        if (value != null) {
            ps.setDouble(index++, value.doubleValue());
        }
        if (!newOperationFactor) {
            setWhereParameters(ps, index);
        }
    }

    /**
     * For example, a new row with only a priority gives insert into operation_factor
     * (hospital_code, operation_no, factor_code, priority) values (?, ?, ?, ?).
     */
    private String getSQL() throws SQLException {

        DBField currentField;
        ArrayList<DBField> fields = new ArrayList<DBField>();
        if (newOperationFactor) {
            fields.add(new DBField("hospital_code", "?"));
            fields.add(new DBField("operation_no", "?"));
            fields.add(new DBField("factor_code", "?"));
        }
        if (priority != null) {
            fields.add(new DBField("priority", "?"));
        }
        if (value != null) {
            fields.add(new DBField("value", "?"));
        }

        String result = null;

        if (newOperationFactor) {
            ListIterator<DBField> it = fields.listIterator();
            currentField = it.next();
            String names = currentField.getName();
            String values = currentField.getValue();
            while (it.hasNext()) {
                currentField = it.next();
                names = names + ", " + currentField.getName();
                values = values + ", " + currentField.getValue();
            }
            result = "insert into operation_factor (" + names + ") values (" + values + ")";
        } else {
            // An update with both fields null still needs a set clause, so it writes priority =
            // null. That literal null takes no parameter, which keeps setSQLParameters in step.
            if (fields.isEmpty()) {
                fields.add(new DBField("priority", "null"));
            }
            ListIterator it = fields.listIterator();
            currentField = (DBField) it.next();
            String name = currentField.getName();
            String newValues = currentField.getName() + " = " + currentField.getValue();
            while (it.hasNext()) {
                currentField = (DBField) it.next();
                newValues = newValues + ", " + currentField.getName() + " = " + currentField.getValue();
            }
            result = "update operation_factor set " + newValues + " "
                    + "where " + getWhereSQL();
        }
        return result;
    }

    public OperationFactorID getOperationFactorID() {
        return operationFactorID;
    }

    public void setOperationFactorID(OperationFactorID operationFactorID) {
        this.operationFactorID = operationFactorID;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public int getMaxProcedurePriority() {
        return maxProcedurePriority;
    }
    
    /**
     * Closes resources in the reverse of their opening order: result set, statement, connection.
     */
    public void dispose()throws SQLException {
        if (rs != null) {
            rs.close();
        }
        if (stat != null) {
            stat.close();
        }
        if (conn != null) {
            conn.close();
        }
    }

}
