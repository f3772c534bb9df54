package com.dorratra.introscope.agent.db;

import com.dorratra.diagnos.personality.java.classfile.constants.DGFieldMethodRefConstant;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.feedback.Module;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * This base class provides access to utility methods on the database.
 * 
 */
public abstract class CompilerLogDatabaseTransaction extends DatabaseTransaction {
    // used for statistics purpose only
    private static int countClassMethodInserted;
    private static int countClassMethodRetrieved;

    /**
     * Method skip status.
     */
    protected static final int kTraced = 1;
    
    /**
     * Method skip status.
     */
    protected static final int kSkipped = 2;
    
    //module for feedback
    private static final Module kModule = new Module("CompilerLogDatabaseTransaction");
    
    /**
     * @param s
     *            which provides access to the database
     */
    public CompilerLogDatabaseTransaction(IConnectionManager s) {
        super(s);
    }

    /**
     * Update a class skip status if the parameter is different from the current value.
     *
     * @param className
     *            the class name to update
     * @param classSkipStatus
     *            the skip status
     * @param current
     *            the current definition from the database.
     */
    protected void tryUpdateClass(String className, int classSkipStatus, ClassMethodId current) throws SQLException {
        // Writes only when the status differs, so a repeated call with the same status costs no
        // statement; the cached status in current is updated afterwards so later calls compare
        // against the stored value.
        if (current.getClassSkipStatus() != classSkipStatus) {
            // Parameter indexes follow the placeholders in the SQL, not the order of the setInt
            // calls: 1 is skip_status and 2 is class_id. The className argument is not used; the
            // row is found by class id only.
            PreparedStatement createClass = getPreparedStatement("classUpdate", "update class set skip_status = ? where class_id = ?");
            createClass.setInt(2, current.getClassId());
            createClass.setInt(1, classSkipStatus);
            createClass.execute();
            current.setClassSkipStatus(classSkipStatus);
        }
    }

    /**
     * Update a class (classProcessedStatus and isInterface).
     *
     * @param className
     *            the class name to update
     * @param classProcessedStatus
     *            flag to indicate if the methods of the class have been processed or not
     * @param isInterface
     *            flag to indicate if the class is an interface
     */
    protected void tryUpdateProcessedClass(String className, int classProcessedStatus, boolean isInterface) throws SQLException {
        // This reuses the "classUpdate" cache key that tryUpdateClass uses for a different SQL
        // text, so which statement is returned depends on how getPreparedStatement caches by key.
        PreparedStatement createClass = getPreparedStatement("classUpdate", "update class set class_methods_processed = ?, is_interface = ? where class_name = ?");
        createClass.setString(3, className);
        createClass.setInt(1, classProcessedStatus);
        // The boolean is stored as 1 or 0 because the is_interface column is an int.
        createClass.setInt(2, isInterface ? 1 : 0);
        createClass.execute();
    }

    /**
     * Check the value of class methods processed flag for a class
     *
     * @param className
     *            the class name to search
     * @return true if processed false otherwise
     */
    protected boolean checkProcessedClass(String className) throws SQLException {
        int classId = -1;
        // Shares the "classSelect" key with tryStoreClass, whose query returns skip_status in
        // column 3 rather than class_methods_processed.
        PreparedStatement selectStatement = getPreparedStatement("classSelect", "select class_id, class_name, class_methods_processed from class where class_name = ?");
        selectStatement.setString(1, className);
        ResultSet rs = selectStatement.executeQuery();
        // An unknown class counts as not processed; no row is created here.
        if (!rs.next()) {
            return false;
        } else {
            int isMethodsProcessed = rs.getInt(3);
            // Only the value 1 means processed; 0, -1 or any other value reads as false.
            return (isMethodsProcessed == 1);
        }
    }

    /**
     * Look up a class in the database, storing it if it is not there yet. The class id
     * will be included in the result.
     * 
     * @param className
     *            the class name to store
     * @return the value of the class id.
     * @throws SQLException
     *             if a database exception occurs
     */
    protected ClassMethodId tryStoreClass(String className) throws SQLException {
        int classId = -1;
        int skipStatus = -1;
        // Column 3 is skip_status and is read into the result when the class already exists.
        PreparedStatement selectStatement = getPreparedStatement("classSelect", "select class_id, class_name, skip_status from class where class_name = ?");
        selectStatement.setString(1, className);
        ResultSet rs = selectStatement.executeQuery();
        if (!rs.next()) {
            // The column order is class_id (generated), class_name, skip_status,
            // class_methods_processed, is_interface, matching the table created in
            // ConnectionManager.createDatabase. A new class starts as skipped, with methods
            // processed set to -1 and is_interface set to 0.
            PreparedStatement createClass = getPreparedStatement("classInsert", "insert into class values (DEFAULT, ?, ?, ?, ?)");
            createClass.setString(1, className);
            createClass.setInt(2, kSkipped);
            createClass.setInt(3, -1);
            createClass.setInt(4, 0);
            createClass.execute();
            // The new id is read back straight after the insert; no other insert may run between
            // them or the wrong id is returned.
            classId = getLastIdCreated();
        } else {
            classId = rs.getInt(1);
            // For a newly inserted class, skipStatus stays -1 even though the row was stored as
            // kSkipped, so a later tryUpdateClass with kSkipped will still write once.
            skipStatus = rs.getInt(3);
        }
        ClassMethodId result = new ClassMethodId(classId);
        result.setClassSkipStatus(skipStatus);
        return result;
    }

    /**
     * Try to store a new class and method in the database. If successful, the class and
     * method id will be included in the result.
     * 
     * @param method
     *            modeled method to store
     * @param methodCalls
     *            calls for the method
     * @param classSkipStatus
     *            the skip status for the class 
     * @param methodSkipStatus
     *            the skip status for the method
     * @return the value of the class and method ids.
     * @throws SQLException
     *             if a database exception occurs
     */
    protected ClassMethodId tryStoreClassAndMethod(IModeledMethod method, List methodCalls, int classSkipStatus, int methodSkipStatus)
            throws SQLException {
        String className = method.getModeledClass().getClassName().getContainerAndPackageAndNameString();
        String methodName = method
                .getMethodName().getNameAndSignatureString();
        return tryStoreClassAndMethod(className, methodName, methodCalls, classSkipStatus, methodSkipStatus);
    }

    /**
     * Try to store a new class and method in the database. If successful, the class and
     * method id will be included in the result. An existing method has its skip status
     * updated unless it is traced.
     * 
     * @param className
     *            class to which the method belongs
     * @param methodName
     *            method to store
     * @param methodCalls
     *            calls for the method
     * @param classSkipStatus
     *            the skip status for the class 
     * @param methodSkipStatus
     *            integer value stored as the skip status for the method
     * @return the value of the class and method ids.
     * @throws SQLException
     *             if a database exception occurs
     */
    protected ClassMethodId tryStoreClassAndMethod(String className, String methodName, List methodCalls, int classSkipStatus, int methodSkipStatus)
            throws SQLException {
        // getClassMethodId creates the class row if it is missing, so result always has a class id
        // here and only the method may be absent.
        ClassMethodId result = getClassMethodId(className, methodName);
        if (result.hasNoMethod()) {
            setCountClassMethodInserted(getCountClassMethodInserted() + 1);
            int methodId = -1;
            int classId = result.getClassId();
            // The method row is inserted with the class id from the lookup, and the call list is
            // stored under the new method id.
            methodId = storeMethod(methodSkipStatus, methodName, classId);
            result.setMethodId(methodId);
            tryStoreMethodCalls(methodCalls, methodId);
        } else {
            // The skip_status <> kTraced condition means a method already marked traced is never
            // downgraded; any other status is overwritten by methodSkipStatus.
            PreparedStatement methodInsertStatement = getPreparedStatement("methodUpdate", 
                    "update method set skip_status = ? where method_id = ? and skip_status <> ?");
            methodInsertStatement.setInt(2, result.getMethodId());
            methodInsertStatement.setInt(1, methodSkipStatus);
            methodInsertStatement.setInt(3, kTraced);
            methodInsertStatement.execute();
            // A new call list for an existing method replaces its stored methodcall rows; a null
            // list keeps them.
            if (methodCalls != null) {
                PreparedStatement methodCallDeleteStatement = getPreparedStatement("methodCallDelete", "delete from methodcall where method_id = ?");
                methodCallDeleteStatement.setInt(1, result.getMethodId());
                methodCallDeleteStatement.execute();
            }
            tryStoreMethodCalls(methodCalls, result.getMethodId());
        }
        return result;
    }

    /**
     * Store a new method in the database.
     * 
     * @param methodSkipStatus
     *            the skip status for the method
     * @param methodName
     *            the method name
     * @param classId
     *            the linked class id
     * @return the method id generated
     * @throws SQLException
     *             if a database exception occurs
     */
    private int storeMethod(int methodSkipStatus, String methodName, int classId) throws SQLException {
        // Columns are method_id (generated), method_Name, class_id, skip_status, matching the
        // method table definition.
        PreparedStatement methodInsertStatement = getPreparedStatement("methodInsert", "insert into method values (DEFAULT, ?, ?, ?)");
        methodInsertStatement.setString(1, methodName);
        methodInsertStatement.setInt(2, classId);
        methodInsertStatement.setInt(3, methodSkipStatus);
        methodInsertStatement.execute();
        int methodId = getLastIdCreated();
        return methodId;
    }

    /**
     * Store a sequence of method calls associated with the method.
     * 
     * @param methodCalls
     *            that get called by the given method
     * @param methodId
     *            method that has the methodCalls originating from it
     * @throws SQLException
     *             if a database exception occurs
     */
    private void tryStoreMethodCalls(List methodCalls, int methodId) throws SQLException {
        // A null list stores no calls; an empty list also stores none.
        if (methodCalls != null) {
            PreparedStatement methodCallInsertStatement = getPreparedStatement("methodCallInsert", "insert into methodcall values (DEFAULT, ?, ?, ?, ?, ?)");
            for (int i = 0; i < methodCalls.size(); i++) {
                // Every element must be a DGFieldMethodRefConstant, or the cast throws
                // ClassCastException part way through, after earlier rows have been inserted.
                DGFieldMethodRefConstant ref = (DGFieldMethodRefConstant) methodCalls.get(i);
                methodCallInsertStatement.setInt(1, methodId);
                // The list index is stored as call_order so the calls can be read back in their
                // original order, from 0 upward.
                methodCallInsertStatement.setInt(2, i);
                methodCallInsertStatement.setString(3, ref.getClassName());
                methodCallInsertStatement.setString(4, ref.getName());
                methodCallInsertStatement.setString(5, ref.getType());
                methodCallInsertStatement.execute();

            }
        }
    }

    /**
     * Retrieve the id values for a class name and method name pair.
     * If neither are found, creates a preliminary class definition.
     * The result will not have subsequently created method definitions for
     * existing class definitions.
     * 
     * @param className
     *            of the method
     * @param methodName
     *            for the class
     * @return the value of the class and method ids.
     * @throws SQLException
     *             if a database exception occurs
     */
    protected ClassMethodId getClassMethodId(String className, String methodName) throws SQLException {
        setCountClassMethodRetrieved(getCountClassMethodRetrieved() + 1);
        ClassMethodId result = null;

        if (feedback.isTraceEnabled()) {
            feedback.trace(kModule, "Trying to get " + methodName + " in class " + className);
        }

        // The inner join returns a row only when both the class and a method with this name in
        // that class exist; a class with no such method falls through to tryStoreClass.
        PreparedStatement selectStatement = getPreparedStatement("classMethodIdSelect",
                "select class.class_id, class.class_name, class.skip_status, method.method_id, method.method_name from class join method on (method.class_id = class.class_id) where class.class_name = ?  and method.method_name = ?");
        // Index 2 is method_name and 1 is class_name, following the placeholder order in the SQL.
        selectStatement.setString(2, methodName);
        selectStatement.setString(1, className);
        ResultSet rs = selectStatement.executeQuery();
        if (rs.next()) {
            int classId = rs.getInt(1);
            result = new ClassMethodId(classId);
            result.setClassSkipStatus(rs.getInt(3));
            result.setMethodId(rs.getInt(4));
        } else {
            //this looks up the class, creating a class entry with the skipped status if needed.
            result = tryStoreClass(className);
        }
        return result;
    }

    /**
     * Retrieve the id values for a class name.
     * 
     * @param className
     *            of the class
     * @return the value of the class id.
     * @throws SQLException
     *             if a database exception occurs
     */
    protected ClassMethodId getClassId(String className) throws SQLException {
        setCountClassMethodRetrieved(getCountClassMethodRetrieved() + 1);
        ClassMethodId result = null;

        if (feedback.isTraceEnabled()) {
            feedback.trace(kModule, "Trying to get class " + className);
        }

        // This reuses the "classMethodIdSelect" key of getClassMethodId for a different SQL text
        // with one parameter, so which statement is returned depends on how getPreparedStatement
        // caches by key.
        PreparedStatement selectStatement = getPreparedStatement("classMethodIdSelect",
                "select class.class_id, class.class_name, class.skip_status from class where class.class_name = ?");
        selectStatement.setString(1, className);
        ResultSet rs = selectStatement.executeQuery();
        // The method id stays -1, so hasNoMethod is true on every result.
        if (rs.next()) {
            int classId = rs.getInt(1);
            result = new ClassMethodId(classId);
            result.setClassSkipStatus(rs.getInt(3));
        } else {
            //this creates a class entry with the skipped status.
            result = tryStoreClass(className);
        }
        return result;
    }

    /**
     * Retrieve the id values for a method by passing a {@link com.dorratra.util.classfile.IModeledMethod}.
     * If neither are found, creates a preliminary class definition.
     * The result will not have subsequently created method definitions for
     * existing class definitions.
     * 
     * @param method
     *            to be used to extract a class name and method name pair
     * @return the value of the class and method ids.
     * @throws SQLException
     *             if a database exception occurs
     */
    protected ClassMethodId getClassMethodId(IModeledMethod method) throws SQLException {
        // get the full class name
        String className = method
                .getModeledClass().getClassName().getContainerAndPackageAndNameString();
        // Builds the same name strings as tryStoreClassAndMethod(IModeledMethod, ...), so lookups
        // and stores agree on the keys.
        String methodName = method
                .getMethodName().getNameAndSignatureString();
        return getClassMethodId(className, methodName);
    }

    /**
     * Set the count of class methods inserted into the database.
     * This is used strictly to provide run-time information.
     * 
     * @param count
     *            the number of class methods stored in the database
     */
    private static void setCountClassMethodInserted(int count) {
        // The counters are static and updated without synchronization, so with several threads
        // counts can be lost; they are meant for reporting only.
        countClassMethodInserted = count;
    }

    /**
     * Get the count of class methods inserted into the database.
     * 
     * @return the number of class methods inserted during the VM run
     */
    private static int getCountClassMethodInserted() {
        return countClassMethodInserted;
    }
    
    /**
     * Set the count of class methods retrieved from the database.
     * This is used strictly to provide run-time information.
     * 
     * @param count
     *            the number of class methods retrieved from the database
     */
    private static void setCountClassMethodRetrieved(int count) {
        countClassMethodRetrieved = count;
    }

    /**
     * Get the count of class methods retrieved from the database.
     * 
     * @return the number of class methods retrieved during the VM run
     */
    private static int getCountClassMethodRetrieved() {
        return countClassMethodRetrieved;
    }
}
