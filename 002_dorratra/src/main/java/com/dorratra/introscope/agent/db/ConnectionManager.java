package com.dorratra.introscope.agent.db;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;

/**
 * Class that creates and manages connections to the database for the dynamic instrumentation service.
 *
 */
public class ConnectionManager implements IConnectionManager, IDynamicInstrumentationDatabaseConstants {

    static class NullConnectionManager implements IConnectionManager {

        static NullConnectionManager instance = new NullConnectionManager();

        /**
         * Returns the single instance of NullConnectionManager, used when the database
         * could not be initialized.
         *
         * @return the null connection manager.
         */
        public static IConnectionManager Instance() {
            return instance;
        }

        /**
         * {@inheritDoc}
         */
        public Connection getConnection() throws SQLException {
            throw new SQLException("Initialization of dynamic instrumentation database was not successfull");
        }

        /**
         * {@inheritDoc}
         */
        public Connection getSerializedTransactionConnection() throws SQLException {
            throw new SQLException("Initialization of dynamic instrumentation database was not successfull");
        }

        /**
         * {@inheritDoc}
         */
        public IModuleFeedbackChannel getFeedback() {
            try {
                IAgent myAgent = AgentShim.getAgent();
                IModuleFeedbackChannel feedback = myAgent.IAgent_getModuleFeedback();
                return feedback;
            } catch (AgentNotAvailableException e) {
                // Returns null when no agent is present, so callers must handle a missing feedback
                // channel.
                return null;
            }
        }

        /**
         * Always fails, since the database was not initialized.
         *
         * @return never returns normally
         * @exception SQLException always
         */
        public Connection getPrivateConnection() throws SQLException {
            throw new SQLException("Initialization of dynamic instrumentation database was not successfull");
        }

        /**
         * {@inheritDoc}
         */
        public boolean isInitialized() {
            return false;
        }

    }

    // flag to indicate whether the initialization is succesfull or not
    private static volatile boolean kInitializationResult = false;
    /**
     * These flags are static and shared by all instances. Started and CanRerun together decide
     * whether isInitialized starts initialization again.
     */
    private static volatile boolean kHasFinishedInitializetion = false;
    private static volatile boolean kHasStartedInitializetion = false;
    private static volatile boolean kCanRerunInitialization = false;

    private static ConnectionManager sInstance;

    /**
     * Default name for the dynamic database.
     */
    private static final String kDefaultDatabaseName = "dynamicDB";

    /*
     * Suffix passed to the database to create it on connection.
     */
    private static final String kCreateSuffix = ";create=true";


    /*
     * The derby specific values to utilize with the database to create a connection
     */
    private static final String kDriver = "org.apache.derby.jdbc.EmbeddedDriver";
    private static final String kLogProperty = "derby.stream.error.file";
    private static final String kProtocol = "jdbc:derby:";

    /**
     * The path whose parent directory holds the database and its log.
     */
    private static String kPath;

    /*
     * Shared connection returned by getConnection().
     */
    Connection c;
    Object connectionLock = new Object();
    
    /**
     * Location of the derby database on disk
     */
    String url;
    
    /**
     * Feedback channel on which all messages are sent.
     */
    IModuleFeedbackChannel fFeedback;

    /**
     * Construct the connection manager.
     *
     * @param feedback the channel on which error messages are sent.
     * @param databaseConnectionString location of the database on disk
     */
    private ConnectionManager(IModuleFeedbackChannel feedback, String databaseConnectionString) throws Exception {
        this.fFeedback = feedback;
        this.url = databaseConnectionString;
        if (!loadDriver(feedback)) {
            throw new Exception("Unable to create a Connection Manager to Derby");
        }
    }

    /**
     * {@inheritDoc}
     */
    public Connection getConnection() throws SQLException {
        // The shared connection is created lazily, without taking connectionLock, so two threads
        // calling at the same time may each open one.
        if (c == null) {
            c = getPrivateConnection();
        }
        return c;
    }

    /**
     * Opens a new connection to the database with auto-commit disabled.
     */
    private Connection getPrivateConnection() throws SQLException {
        Connection newConn = getDriverManagerConnection();
        newConn.setAutoCommit(false);
        return newConn;
    }

    /**
     * Helper method to open a connection to the database, retrying once on failure.
     *
     * @return the new connection
     * @exception SQLException if the second attempt fails too
     */
    private Connection getDriverManagerConnection() throws SQLException {
        try {
            // A single retry on any SQLException; if the second attempt fails, that exception goes
            // to the caller and the first one is lost.
            Connection newConn = DriverManager.getConnection(kProtocol + url);
            return newConn;
        } catch (SQLException e) {
            Connection newConn = DriverManager.getConnection(kProtocol + url);
            return newConn;
        }
    }

    /**
     * Method that actually shuts down the database engine.
     */
    void shutdownDatabase() {
        try {
            // the shutdown=true attribute shuts down Derby
            DriverManager.getConnection(kProtocol + url + ";shutdown=true");
        } catch (SQLException se) {
            // Derby signals a successful shutdown by throwing: XJ015 with error 50000 for the
            // whole engine and 08006 with 45000 for one database. Any other code is a real
            // failure.
            if (se.getErrorCode() == 50000 && "XJ015".equals(se.getSQLState())) {
                // we got the expected exception
                fFeedback.info("Derby shut down normally");
            } else if (se.getErrorCode() == 45000 && "08006".equals(se.getSQLState())) {
                // expected exception for single database shutdown
                fFeedback.info("Derby shut down normally");
            } else {
                // if the error code or SQLState is different, we have
                // an unexpected exception (shutdown failed)
                fFeedback.error("Derby did not shut down normally: " + se.getErrorCode());
                fFeedback.debug(se);
            }
        } finally {
            // The cached connection is closed and cleared either way, so the next getConnection
            // opens a fresh one, which also restarts Derby.
            cleanConnections(fFeedback);
        }
    }

    /**
     * Method to close the connections that are part of the Connection Manager
     */
    private void cleanConnections(IModuleFeedbackChannel feedback) {
        try {
            if (c != null) {
               c.close();
            }
        } catch (SQLException e) {
            feedback.error(e.getMessage());
            feedback.debug(e);
        }
        c = null;
    }

    /**
     * Method that actually initiates the database creation.
     *
     * @return the result of the creation
     */
    private DatabaseResult createDatabase() {
        DatabaseResult result = null;

        Connection newConn = null;

        try {
            fFeedback.info("Creating database " + url);
            newConn = DriverManager.getConnection(kProtocol + url + kCreateSuffix, new Properties());
        } catch (SQLException e) {
            // A failure to even connect is marked recoverable, which lets isInitialized try
            // initialization again later.
            result = new DatabaseResult(e);
            result.setRecoverable(true);
            return result;
        }
        try {
            fFeedback.info("Connected to and created database " + url);
            // Auto-commit is off so every create statement runs in one transaction that can be
            // rolled back as a whole.
            newConn.setAutoCommit(false);

            listExistingTables(newConn);

            DatabaseTransaction candidate = new DatabaseTransaction(fFeedback, newConn) {

                /**
                 * {@inheritDoc}
                 */
                protected void defineTransaction() throws SQLException {
                    Statement s = getStatement();
                    // The column order here must match the positional inserts in
                    // CompilerLogDatabaseTransaction: "insert into class values (DEFAULT, ?, ?, ?,
                    // ?)" and "insert into method values (DEFAULT, ?, ?, ?)".
                    s.execute("create table class(class_id int generated by default as identity, class_name varChar(5120), skip_status int, class_methods_processed int, is_interface int)");
                    s.execute("create index classNameIndex on class (class_name)");
                    s.execute("create index classIdIndex on class (class_id)");
                    s.execute("create table method(method_id int generated by default as identity, method_Name varChar(5120), class_id int, skip_status int)");
                    s.execute("create index methodNameIndex on method (method_Name)");
                    s.execute("create index methodClassIdIndex on method (class_id)");
                    s.execute("create index methodIdIndex on method (method_id)");
                    s.execute("create table method_trace(tracer_name varChar(5120), tracer_group_name varChar(5120), class_id int, method_id int, tracer_parameters varChar(2024), tracer_class varChar(2024), tracer_resource varchar(2048))");
                    s.execute("create index methodIdTraceIndex on method_trace (class_id)");
                    s.execute("create table methodcall(method_call_id int generated by default as identity, method_id int, call_order int, class_name varChar(5120), method_name varchar(5120), method_Type varChar(5120))");
                    s.execute("create table di_skip(skip_id int generated by default as identity, class_Name varchar(5120), method_Name varchar(5120), skip_Time timestamp, skip_Cause int )");
                    s.execute("create table di_skip_details(detail_Name varchar(5120), detail_Value varchar(512), skip_id int)");
                    s.execute("create table directive(directive_id int generated by default as identity, directive_type int, class_id int, method_id int, resource_name varchar(512), tracer_type varchar(512), group_name varchar(512), label varchar(512), is_active int, is_permanent int, is_static_active int, calling_method_id int)");
                    feedback.info("Created tables");
                }

            };
            result = candidate.executeTransaction();
        } catch (SQLException e) {
            fFeedback.debug(e);
            try {
                // A failure after connecting is not marked recoverable, so initialization will not
                // be retried for it.
                newConn.rollback();
            } catch (Exception e1) {
                fFeedback.debug(e1);
            }
            result = new DatabaseResult(e);
            return result;
        } finally {
            try {
                if (newConn != null) {
                    newConn.close();
                }
                newConn = null;
            } catch (Exception e) {
                fFeedback.debug(e);
            }
        }

        return result;
    }

    /**
     * Help method to list all of the tables that exist in the database.
     *
     * @param conn the connection to the database to retrieve the meta data
     * @exception SQLException if access is not possible to the database
     */
    private void listExistingTables(Connection conn) throws SQLException {
        // Meta data is read only at debug level, so in normal runs this does no database work.
        if (fFeedback.isDebugEnabled()) {
            ResultSet set = conn.getMetaData().getTables(null, null, null, null);
            int max = set.getMetaData().getColumnCount();
            boolean wroteHeader = false;
            while (set.next()) {
                if (!wroteHeader) {
                    fFeedback.debug("List of Tables existing in the database");
                    wroteHeader = true;
                }
                StringBuffer sb = new StringBuffer();
                for (int i = 1; i <= max; i++) {
                    sb.append(set.getObject(i)).append(";");
                }
                fFeedback.debug(sb.toString());
            }
            if (!wroteHeader) {
                fFeedback.debug("No tables in the database");
                wroteHeader = true;
            }
        }
    }

    /**
     * Helper method that loads the embedded Derby JDBC driver.
     *
     * @param feedback the channel on which all feedback messages are sent.
     * @return true if the driver has been created successfully.  False if encountered an error.
     */
    private boolean loadDriver(IModuleFeedbackChannel feedback) {
        boolean success = false;

        try {
            // Loads the Derby driver through this class's own loader so it is found even when the
            // thread's context loader cannot see it.
            Class.forName(kDriver, true, ConnectionManager.class.getClassLoader()).newInstance();

            feedback.info("Loaded the appropriate driver");
            success = true;
        } catch (ClassNotFoundException cnfe) {
            feedback.error("\nUnable to load the JDBC driver " + kDriver);
            feedback.error("Please check your CLASSPATH.");
            feedback.verbose(cnfe);
        } catch (InstantiationException ie) {
            feedback.error("\nUnable to instantiate the JDBC driver " + kDriver);
            feedback.verbose(ie);
        } catch (IllegalAccessException iae) {
            feedback.error("\nNot allowed to access the JDBC driver " + kDriver);
            feedback.verbose(iae);
        }
        return success;
    }

    /**
     * Helper method to set the file to which Derby writes its error log.
     *
     * @param value the log file
     */
    private static void setLogDirectory(String value) {
        Properties p = System.getProperties();

        // Sets a JVM-wide system property, so it applies to every Derby database in the process,
        // not just this one.
        p.put(kLogProperty, value);
    }

    /**
     * Set the path
     *
     * @param input the path whose parent directory holds the database
     */
    static void setPath(String input) {
        kPath = input;
    }

    /**
     * Initializes the database using the repository name of the dynamic instrumentation service.
     */
    static void initialize() throws AgentNotAvailableException {
        IAgent myAgent = AgentShim.getAgent();
        IModuleFeedbackChannel feedback = myAgent.IAgent_getModuleFeedback();
        String name = myAgent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer().getDynamicInstrumentationService().getRepositoryName();
        initialize(feedback, name, kPath);
    }

    /**
     * Initializes the database with the given name.
     */
    static void initialize(String name) throws AgentNotAvailableException {
        IAgent myAgent = AgentShim.getAgent();
        IModuleFeedbackChannel feedback = myAgent.IAgent_getModuleFeedback();
        initialize(feedback, name, kPath);
    }

    /**
     * Initializes the database with the given name next to the given path.
     */
    static void initialize(String name, String path) throws AgentNotAvailableException {
        IAgent myAgent = AgentShim.getAgent();
        IModuleFeedbackChannel feedback = myAgent.IAgent_getModuleFeedback();
        initialize(feedback, name, path);
    }

    /**
     * Creates the connection manager and either cleans an existing database or creates a new one.
     */
    private static void initialize(IModuleFeedbackChannel feedback, String applicationName, String path) {
        // Set before any work so that a concurrent isInitialized does not start a second run.
        // CanRerun is cleared and is set again only by a recoverable failure below; the result is
        // set again only by a success.
        kHasStartedInitializetion = true;
        kCanRerunInitialization = false;
        kInitializationResult = false;

        feedback.info("Agent Connection Manager is initializing");
        if (feedback.isDebugEnabled()) {
            feedback.debug("Agent Connection Manager is initializing by thread " + Thread.currentThread().getName());
        }
        // A null name falls back to "dynamicDB".
        String dbName = (applicationName == null) ? kDefaultDatabaseName : applicationName;

        // The database lives in the parent directory of path, not in path itself; a bare file
        // name uses the directory it resolves in. A null path, or one without a parent, gives no
        // directory and ends in the error below.
        File currentLogPath = (path == null) ? null : new File(path).getAbsoluteFile();
        String pathParent = (currentLogPath == null) ? null : currentLogPath.getParent();

        feedback.info("Agent Connection Manager thinks that it will find the database here:" + pathParent);
        File currentLogDir = (pathParent == null) ? null : new File(pathParent);
        if ((currentLogDir != null) && currentLogDir.isDirectory()) {
            feedback.info("Agent Connection Manager has the location:" + pathParent);
            feedback.info("Setting derby log:[" + pathParent + File.separatorChar + "Derby.log]");
            setLogDirectory(pathParent + File.separatorChar + "Derby.log");
            // An existing entry whose name equals the database name means the database is reused
            // and emptied instead of created.
            File files [] = currentLogDir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return ((dbName != null) && (dbName.equals(name)));
                }
            });
            boolean reuse = false;
            String name = dbName;
            if ((files != null) && (files.length > 0)) {
                reuse = true;
            } else if ((files != null) && (files.length == 0)) {
                reuse = false;
            } else {
                // listFiles returned null, meaning the directory could not be read, so a name with
                // the current time in milliseconds appended is used and a fresh database is
                // created.
                reuse = false;
                // directory could not be listed; use a unique database name
                name = dbName + "-" + new Date().getTime();
            }

            try {
                sInstance = new ConnectionManager(feedback, pathParent + File.separatorChar + name);
            } catch (Exception e) {
                // If construction fails, sInstance keeps whatever value it had before, which may
                // be an older manager.
                feedback.info("Agent Connection Manager is unable to use database log", e);
            }
            if (sInstance != null) {
                if (reuse) {
                    DatabaseResult cleanResult = sInstance.cleanDatabase();
                    if (!cleanResult.isError()) {
                        // After a successful clean or create, the engine is shut down, which also
                        // closes and clears the cached connection.
                        sInstance.shutdownDatabase();
                        kInitializationResult = true;
                    } else {
                        kCanRerunInitialization = cleanResult.isRecoverable();
                        feedback.error("Unable to clean dynamic instrumentation database");
                    }
                } else {
                    DatabaseResult createResult = sInstance.createDatabase();
                    if (!createResult.isError()) {
                        sInstance.shutdownDatabase();
                        kInitializationResult = true;
                    } else {
                        kCanRerunInitialization = createResult.isRecoverable();
                        feedback.error("Unable to create dynamic instrumentation database");
                    }
                }
                try {
                    // Opens the shared connection again so that a failure to reconnect marks
                    // initialization as failed even after a successful clean or create.
                    sInstance.getConnection();
                } catch (SQLException e) {
                    feedback.error("Unable to create dynamic instrumentation database");
                    kInitializationResult = false;
                }
            }
        } else {
            feedback.error("Unable to find a place for database log");
        }
        // Set even when initialization failed, so this means finished, not succeeded.
        kHasFinishedInitializetion = true;
    }

    /**
     * Deletes the content of all tables of an existing database.
     *
     * @return the result of the cleaning
     */
    DatabaseResult cleanDatabase() {
        DatabaseResult result = null;
        Connection newConn = null;
        try {
            fFeedback.info("Cleaning database " + url);
            newConn = DriverManager.getConnection(kProtocol + url, new Properties());
        } catch (SQLException e) {
            result = new DatabaseResult(e);
            result.setRecoverable(true);
            return result;
        }
        try {
            fFeedback.info("Connected to database " + url);
            newConn.setAutoCommit(false);

            listExistingTables(newConn);

            DatabaseTransaction candidate = new DatabaseTransaction(fFeedback, newConn) {

                /**
                 * {@inheritDoc}
                 */
                protected void defineTransaction() throws SQLException {
                    Statement s = getStatement();
                    // Clears every table but keeps the schema, in one transaction; if any delete
                    // fails, the result is an error that is not marked recoverable.
                    s.execute("delete from class");
                    s.execute("delete from method");
                    s.execute("delete from method_trace");
                    s.execute("delete from methodCall");
                    s.execute("delete from di_skip");
                    s.execute("delete from di_skip_details");
                    s.execute("delete from directive");
                }
            };
            result = candidate.executeTransaction();
        } catch (SQLException e) {
            fFeedback.debug(e);
            result = new DatabaseResult(e);
            return result;
        } finally {
            try {
                if (newConn != null) {
                    newConn.close();
                }
                newConn = null;
            } catch (SQLException e) {
                fFeedback.debug(e);
            }
        }
        return result;

    }


    /**
     * Returns the single instance of ConnectionManager.  If ConnectionManager has not been
     * initialized, then initialize() is called.
     *
     * @return the dynamic instrumentation connection manager.
     */
    public static IConnectionManager Instance() {
        // isInitialized may itself run initialization, which can replace sInstance. The value
        // returned is still the one read before that call.
        if (sInstance == null || !sInstance.isInitialized()) {
            return NullConnectionManager.Instance();
        }
        return sInstance;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized boolean isInitialized() {
        // Runs initialization on the first query and again after a recoverable failure.
        if (!kHasStartedInitializetion || kCanRerunInitialization) {
            try {
                initialize();
            } catch (AgentNotAvailableException e) {
                // Without an agent, nothing was started and the flags are unchanged, so the next
                // call tries again.
                kInitializationResult = false;
            }
        }
        return kInitializationResult;
    }

    /**
     * {@inheritDoc}
     */
    public IModuleFeedbackChannel getFeedback() {
        return fFeedback;
    }

}
