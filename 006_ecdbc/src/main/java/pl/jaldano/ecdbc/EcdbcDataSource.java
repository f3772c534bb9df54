package pl.jaldano.ecdbc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

/**
 * Gives connections to the program's database, named by the settings "dbdriver" and "dbname" (a
 * Derby database in the user's home folder unless "dbname" is an absolute path). A new Derby database gets the schema and
 * the dictionaries from database/ecdbc_derby.sql on its first connection.
 */
public class EcdbcDataSource {
    private static final String schemaScript = "/pl/jaldano/ecdbc/database/ecdbc_derby.sql";
    private static EcdbcDataSource instance = null;
    private Set<String> checkedUrls = new HashSet<String>();

    private EcdbcDataSource() {
    }

    public static synchronized EcdbcDataSource getInstance() {
        if (instance == null)
            instance = new EcdbcDataSource();
        return instance;
    }

    public String getEngine() {
        String driver = EcdbcProperties.getProperty("dbdriver");
        return driver != null && driver.contains("postgresql") ? "postgresql" : "derby";
    }

    private String getUrl() {
        String dbname = EcdbcProperties.getProperty("dbname");
        if (getEngine().equals("postgresql"))
            return "jdbc:postgresql:" + dbname;
        if (new java.io.File(dbname).isAbsolute())
            return "jdbc:derby:" + dbname;
        return "jdbc:derby:" + System.getProperty("user.home") + "/" + dbname;
    }

    /**
     * A new connection on each call; the caller closes it. Failing to connect ends the program.
     */
    public Connection getConnection() {
        try {
            Class.forName(EcdbcProperties.getProperty("dbdriver"));
            String url = getUrl();
            synchronized (this) {
                if (!checkedUrls.contains(url)) {
                    Connection conn = DriverManager.getConnection(
                        getEngine().equals("derby") ? url + ";create=true" : url);
                    if (getEngine().equals("derby"))
                        createSchemaIfAbsent(conn);
                    checkedUrls.add(url);
                    return conn;
                }
            }
            return DriverManager.getConnection(url);
        } catch (SQLException e) {
            EcdbcMsg.criticalError(null, "EDS_61", EcdbcMsg.getSQLExceptionMessages(e));
        } catch (Exception e) {
            EcdbcMsg.criticalError(null, "EDS_63", e.toString());
        }
        return null;
    }

    private void createSchemaIfAbsent(Connection conn) throws Exception {
        Statement stat = conn.createStatement();
        ResultSet rs = stat.executeQuery(EcdbcSQL.getEgSQL());
        rs.next();
        boolean exists = rs.getInt("nr") > 0;
        rs.close();
        if (!exists) {
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(getClass().getResourceAsStream(schemaScript), "UTF-8"));
            conn.setAutoCommit(false);
            for (String sql : SQLScanner.scan(reader))
                stat.executeUpdate(sql);
            conn.commit();
            conn.setAutoCommit(true);
            reader.close();
        }
        stat.close();
    }

    /**
     * The code of the one row of table hospital, or null while there is none.
     */
    public String getHospitalCode() {
        String result = null;
        try {
            Connection conn = getConnection();
            try {
                Statement stat = conn.createStatement();
                ResultSet rs = stat.executeQuery("select hospital_code from hospital");
                if (rs.next())
                    result = rs.getString(1);
                rs.close();
                stat.close();
            } finally {
                conn.close();
            }
        } catch (SQLException e) {
            EcdbcMsg.nonCriticalError("EDS_99", EcdbcMsg.getSQLExceptionMessages(e));
        }
        return result;
    }
}
