package pl.jaldano.ecdbc.forms.db;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Interface used by DBTable for creating DBRowIDs. Used by clients of DBTable
 */
public interface DBRowIDCreator {
    /**
     * The result set is already positioned on the wanted row, so read from the current row.
     */
    public DBRowID getDBRowID(ResultSet rs) throws SQLException;
}
