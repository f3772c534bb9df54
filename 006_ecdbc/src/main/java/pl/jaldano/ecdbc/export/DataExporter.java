/*
 * Base for data exporters. processQuery runs one query on a fresh connection from EcdbcDataSource
 * and hands the result set to a QueryProcessor, whose process calls process_row for each row.
 * Subclasses override process_row. The statement and the connection are closed in finally blocks
 * even when a row fails.
 */
package pl.jaldano.ecdbc.export;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import pl.jaldano.ecdbc.EcdbcDataSource;

public class DataExporter {
    protected class QueryProcessor {
        public void process(ResultSet rs) throws SQLException, IOException {
            while (rs.next())
            process_row(rs);
        }

        public void process_row(ResultSet rs) throws SQLException, IOException {
        }
    }
    
    protected void processQuery(String query, QueryProcessor processor) throws SQLException, IOException {
        Connection connection = EcdbcDataSource.getInstance().getConnection();
        try {
            Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            try {
                ResultSet rs = statement.executeQuery(query);
                processor.process(rs);
            } finally {
                statement.close();
            }
        } finally {
            connection.close();
        }
    }

    /**
     * Does nothing; subclasses write their output here.
     */
    public void export(OutputStream out) throws SQLException, IOException {
    }
}
