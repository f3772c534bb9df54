package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.data.DBDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Administration functions on the database of the application's data source (admin mode).
 */
public class TPAdmin {
    private static final Logger LOG = LoggerFactory.getLogger(TPAdmin.class);

    private final Connection con;

    public TPAdmin() {
        Connection c = null;
        TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
        if (tpa != null && tpa.getDataSource() instanceof DBDataSource) {
            c = ((DBDataSource) tpa.getDataSource()).con;
        }
        this.con = c;
    }

    /** true if the data source has an open database connection */
    public boolean isValid() {
        try {
            return con != null && !con.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * The authors of the database, ordered by name. Each row: [ID, Name, qdID, "y" if the author
     * delivers altitudes, else "n"]; the table has no column for the last one, so it is "n".
     */
    public List<String[]> getAuthorInfo() {
        List<String[]> rc = new ArrayList<>();
        if (!isValid()) {
            return rc;
        }
        try (Statement stmt = con.createStatement();
                ResultSet rset = stmt.executeQuery("SELECT author.ID, author.Name, author.qdID FROM author ORDER BY author.Name")) {
            while (rset.next()) {
                String name = rset.getString(2);
                String qdid = rset.getString(3);
                rc.add(new String[] { rset.getString(1), name == null ? "" : name, qdid == null ? "" : qdid, "n" });
            }
        } catch (SQLException e) {
            LOG.error("Autoren konnten nicht gelesen werden", e);
        }
        return rc;
    }
}
