/*
 * Buffers compilation-log events from the instrumentation compiler in in-memory lists and writes
 * them to a database in batches through CompilerLogDatabaseTransaction. Each entry point that
 * records data first obtains the connection manager, bumps a counter and appends to a list,
 * synchronizing on that list. When a list grows past kBatchSize, it is written at once on the
 * calling thread. A heartbeat behavior registered in the constructor periodically flushes all five
 * lists, through the execution queue when one exists, and ICompilerLog_suggestFlush flushes them
 * synchronously. Each store method moves its list into a private copy and clears the original, so
 * logging can refill the list while the copy is written.
 */
package com.dorratra.introscope.agent.db;

import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.log.ISummaryInfo;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.task.IExecutableItem;
import com.dorratra.util.task.IExecutionQueue;
import com.dorratra.util.text.IStringLocalizer;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class store all compilation log on database
 * 
 * 
 */
public class DGCompilerDatabaseLog implements ICompilerLog {

    /**
     * Compilation Statistics
     */
    private int countLogMethodNotTraced;
    /**
     * Running totals, each raised by one only after its entry point has passed its guard; they are
     * kept per instance and are not written to the database.
     */
    private int countLogMethodTraced;
    private int countLogClassTraced;
    private int countLogSkippedMethodDetails;
    private int countLogSkippedClassDetails;
    /**
     * Raised once per tracer event, although each such event adds two elements to fMethodTracers.
     */
    private int countLogMethodTracer;

    /**
     * Logger
     */
    private IModuleFeedbackChannel fModuleFeedback;
    /**
     * Localizer strings
     */
    private IStringLocalizer fLocalizer;
    /**
     * executionQueue
     */
    private IExecutionQueue fQueue;

    /**
     * Lists of compilation details
     */
    private List fMethodsTraced;
    /**
     * Holds pairs: an IModeledMethod followed by its List of method calls, so its size is twice
     * the number of events. storeMethodsNotTraced reads it two elements at a time and depends on
     * this order.
     */
    private List fMethodsNotTraced;
    private List fSkipClassDetails;
    private List fClassTraced;
    /**
     * Also holds pairs, an IModeledMethod followed by the MethodTracer applied to it, read back
     * two at a time by storeMethodTracers.
     */
    private List fMethodTracers;

    /**
     * the manager to get connection and prepared statements
     */
    private IConnectionManager manager = null;
    /**
     * use to for the size of batch to commit
     */
    private int kBatchSize = 2500;
    /**
     * whether traced classes and class skip details are stored
     */
    private boolean kStoreClassSkip = false;

    /**
     * Constructor
     * 
     * @param localizer the localizer to use
     * @param feedback the feedback and trace to use
     * @param heartbeatSource the agent giving the common heartbeat and the properties
     * @param queue the executionQueue
     */
    public DGCompilerDatabaseLog(IStringLocalizer localizer, IModuleFeedbackChannel feedback,
            IAgent heartbeatSource, IExecutionQueue queue) {
        this.fModuleFeedback = feedback;
        this.fLocalizer = localizer;
        this.fQueue = queue;
        // The lists are created before the heartbeat behavior is registered, because the behavior
        // calls executeDatabaseFlush, which synchronizes on every one of them.
        fMethodsTraced = new ArrayList();
        fMethodsNotTraced = new ArrayList();
        fClassTraced = new ArrayList();
        fSkipClassDetails = new ArrayList();
        fMethodTracers = new ArrayList();

        // Registers DatabaseFlushBehavior on the agent's shared heartbeat with an interval
        // argument of 1000 * 5, so buffered entries are written periodically even when no list
        // reaches the batch size.
        IntervalHeartbeat heartbeat = heartbeatSource.IAgent_getCommonHeartbeat();
        heartbeat.addBehavior(new DatabaseFlushBehavior(), "database dump", true, 1000 * 5, false);
        // The property overrides the field initializer and falls back to the same 2500. A list is
        // written once its size exceeds this value: 2501 elements for single-entry lists, or 1251
        // events (2502 elements) for the pair lists.
        kBatchSize = heartbeatSource.IAgent_getIndexedProperties().safeGetIntProperty(
                "introscope.agent.remoteagentdynamicinstrumentation.logBatchSize", 2500,
                heartbeatSource.IAgent_getModuleFeedback(), heartbeatSource.IAgent_getStringLocalizer());

        // Defaults to false; while false, traced class names and skip details are never buffered,
        // so neither storeClassTraced nor storeSkipClassDetails has anything to write.
        kStoreClassSkip = heartbeatSource.IAgent_getIndexedProperties().safeGetBooleanProperty(
                "introscope.agent.remoteagentdynamicinstrumentation.storeSkips", false,
                heartbeatSource.IAgent_getModuleFeedback(), heartbeatSource.IAgent_getStringLocalizer());

    }

    /**
     * add new method instrumented to list
     */
    public void ICompilerLog_logMethodTraced(IModeledMethod m) {
        // If getManager yields null, the event is dropped and not counted; the lookup is retried
        // on the next event because the field stays null.
        if (getManager() != null) {
            setCountLogMethodNotTraced(getCountLogMethodNotTraced() + 1);
            logMethodTraced(m);

        }
    }

    /**
     * Nothing is flushed on close; buffered entries reach the database only through the heartbeat,
     * an overflowing batch or ICompilerLog_suggestFlush.
     */
    public void ICompilerLog_close() {
    }

    public void ICompilerLog_dumpFile(String context, String filename, List contents) {
    }

    /**
     * add new traced class to list
     */
    public void ICompilerLog_logClassTraced(String className) {
        // Both the manager and the storeSkips property are required; otherwise the class name is
        // discarded.
        if (getManager() != null && kStoreClassSkip) {
            setCountLogClassTraced(getCountLogClassTraced() + 1);
            logClassTraced(className);

        }
    }

    /**
     * add new method not traced to list
     */
    public void ICompilerLog_logMethodCalls(IModeledMethod method, List methodCalls) {
        // The method and its call list are buffered together as one "not traced" event.
        if (getManager() != null) {
            setCountLogMethodTraced(getCountLogMethodTraced() + 1);
            logMethodNotTraced(method, methodCalls);

        }
    }

    /**
     * add new skip details to list
     */
    public void ICompilerLog_logDetails(CompilerLogDetails details) {
        // Only details whose isSkip() is true are kept, and only when storeSkips is enabled; all
        // other details are ignored.
        if (getManager() != null && details.isSkip() && kStoreClassSkip) {
            setCountLogSkippedClassDetails(getCountLogSkippedClassDetails() + 1);
            logSkipClassDetails(details);

        }

    }

    /**
     * add new method tracer to list
     */
    public void ICompilerLog_logMethodTracer(IModeledMethod method, int lineNumber, MethodTracer tracer) {
        // The line number is not used; only the method and the tracer are buffered.
        if (getManager() != null) {
            setCountLogMethodTracer(getCountLogMethodTracer() + 1);
            logMethodTracers(method, tracer);

        }
    }

    public void ICompilerLog_finishAborted(String file) {
    }

    public void ICompilerLog_finishArchive(String archive) {
    }

    public void ICompilerLog_finishDirectory(String directory) {
    }

    public void ICompilerLog_finishException(String file) {
    }

    /**
     * Database logging has no file path or summary, so both getters return null and callers must
     * handle that.
     */
    public String ICompilerLog_getPath() {
        return null;
    }

    public ISummaryInfo ICompilerLog_getSummaryInfo() {
        return null;
    }

    /**
     * From here on, the callbacks accept their arguments and do nothing; only the five logging
     * entry points above send anything to the database.
     */
    public void ICompilerLog_logClassAlreadyInstrumented() {
    }

    public void ICompilerLog_logClassSubstitution(IModeledMethod method, int lineNumber, String originalClassName,
            String substituteClassName) {
    }

    public void ICompilerLog_logErrorMessage(String msg) {
    }

    public void ICompilerLog_logException(Throwable e) {
    }

    public void ICompilerLog_logException(String msg, Throwable e) {
    }

    public void ICompilerLog_logFileSettings(DGFileSettings setting) {
    }

    public void ICompilerLog_logHeader(String copyright, String releaseAndBuildVersion, String dgVersion) {
    }

    public void ICompilerLog_logInheritanceChange(IClassName originalSuperClass, IClassName newSuperClass) {
    }

    public void ICompilerLog_logInstrumentation(IModeledMethod method, int lineNumber, String elementName) {
    }

    public void ICompilerLog_logInternalError(IModeledMethod method, int lineNumber, String msg) {

    }

    public void ICompilerLog_logInvalidSettings(String specifics) {

    }

    public void ICompilerLog_logMemberReferenceChange(String originalMethodName, String newMethodName) {

    }

    public void ICompilerLog_logMessage(String msg) {

    }

    public void ICompilerLog_logNoticeConstructorCompletion(IModeledMethod method, String noticeMethodName) {

    }

    public void ICompilerLog_logNoticeFieldAssignment(IModeledMethod method, String ownerType, String fieldType,
            IClassName className) {
    }

    public void ICompilerLog_logNoticeObjectCreation(IModeledMethod method, String typeName, IClassName noticeClassName) {
    }

    public void ICompilerLog_logSkippedBootstrapClass(String className) {

    }

    public void ICompilerLog_logSkippedClass(String className) {

    }

    public void ICompilerLog_logSkippedClassForFlag(String offendingFlagName) {

    }

    public void ICompilerLog_logSkippedMethod(IClassName inClassName, IMethodName methodName) {

    }

    public void ICompilerLog_logStartupCallInsertion(IModeledMethod method, int lineNumber, IClassName implAgentClass) {

    }

    public void ICompilerLog_logSubstituteResult(IModeledMethod method, String substitutionMethodName) {

    }

    public void ICompilerLog_logTitleMessage(String msg) {

    }

    public void ICompilerLog_setCopiedFile(String file) {

    }

    public void ICompilerLog_setCurrentClass(IClassName className) {

    }

    public void ICompilerLog_setCurrentMethod(IClassName className, IMethodName methodName) {

    }

    public void ICompilerLog_setSkippedClass(IClassName className) {

    }

    public void ICompilerLog_setSkippedFile(String file) {

    }

    public void ICompilerLog_startArchive(String archive) {

    }

    public void ICompilerLog_startDirectory(String directory) {

    }

    /**
     * Always returns true, so callers that consult this flag keep sending dynamic-instrumentation
     * events here.
     */
    public boolean ICompilerLog_isLogDynamicInstrEnabled() {
        return !false;
    }

    private void setManager(IConnectionManager aManager) {
        this.manager = aManager;
    }

    /**
     * Returns the connection manager, taking the shared instance on first use.
     */
    private IConnectionManager getManager() {
        // The shared ConnectionManager instance is looked up lazily on first use. A null result
        // leaves the field null, so the lookup repeats on the next call.
        if (manager == null) {
            this.manager = ConnectionManager.Instance();
        }
        return this.manager;
    }

    /**
     * Set countLogMethodNotTraced
     * 
     * @param countLogMethodNotTraced
     */
    private void setCountLogMethodNotTraced(int countLogMethodNotTraced) {
        this.countLogMethodNotTraced = countLogMethodNotTraced;
    }

    /**
     * get countLogMethodNotTraced
     * 
     * @return countLogMethodNotTraced
     */
    private int getCountLogMethodNotTraced() {
        return this.countLogMethodNotTraced;
    }

    /**
     * Set countLogMethodTraced
     * 
     * @param countLogMethodTraced
     */
    private void setCountLogMethodTraced(int countLogMethodTraced) {
        this.countLogMethodTraced = countLogMethodTraced;
    }

    /**
     * get countLogMethodTraced
     * 
     * @return countLogMethodTraced
     */
    private int getCountLogMethodTraced() {
        return this.countLogMethodTraced;
    }

    /**
     * Set countLogClassTraced
     * 
     * @param countLogClassTraced
     */
    private void setCountLogClassTraced(int countLogClassTraced) {
        this.countLogClassTraced = countLogClassTraced;
    }

    /**
     * get countLogClassTraced
     * 
     * @return countLogClassTraced
     */
    private int getCountLogClassTraced() {
        return this.countLogClassTraced;
    }

    /**
     * Set countLogSkippedMethodDetails
     * 
     * @param countLogSkippedMethodDetails
     */
    private void setCountLogSkippedMethodDetails(int countLogSkippedMethodDetails) {
        this.countLogSkippedMethodDetails = countLogSkippedMethodDetails;
    }

    /**
     * get countLogSkippedMethodDetails
     * 
     * @return countLogSkippedMethodDetails
     */
    private int getCountLogSkippedMethodDetails() {
        return this.countLogSkippedMethodDetails;
    }

    /**
     * Set countLogSkippedClassDetails
     * 
     * @param countLogSkippedClassDetails
     */
    private void setCountLogSkippedClassDetails(int countLogSkippedClassDetails) {
        this.countLogSkippedClassDetails = countLogSkippedClassDetails;
    }

    /**
     * get countLogSkippedClassDetails
     * 
     * @return countLogSkippedClassDetails
     */
    private int getCountLogSkippedClassDetails() {
        return this.countLogSkippedClassDetails;
    }

    /**
     * Set countLogMethodTracer
     * 
     * @param countLogMethodTracer
     */
    private void setCountLogMethodTracer(int countLogMethodTracer) {
        this.countLogMethodTracer = countLogMethodTracer;
    }

    /**
     * get countLogMethodTracer
     * 
     * @return countLogMethodTracer
     */
    private int getCountLogMethodTracer() {
        return this.countLogMethodTracer;
    }

    /**
     * Add new instrumented method to list It calls the private method.
     * 
     * @param m method instrumented
     */
    private void logMethodTraced(IModeledMethod m) {
        // Synchronizes on the list itself, the same lock executeDatabaseFlush takes, so an append
        // and a flush of this list never interleave.
        synchronized (fMethodsTraced) {
            fMethodsTraced.add(m);
            // Passes immediate = true, so an overflowing batch is written on the logging thread
            // while this lock is held, and other loggers of the same list wait until that write
            // finishes.
            if (fMethodsTraced.size() > kBatchSize) {
                storeMethodsTraced(true, fMethodsTraced);
            }
        }
    }

    /**
     * Add new method not traced. With the method update also the method calls in the list It calls the private method.
     * 
     * @param m method not traced
     */
    private void logMethodNotTraced(IModeledMethod m, List methodCalls) {
        // The method is added before its call list; storeMethodsNotTraced depends on this order.
        // Both adds happen under one lock, so a flush never splits a pair.
        synchronized (fMethodsNotTraced) {
            fMethodsNotTraced.add(m);
            fMethodsNotTraced.add(methodCalls);
            // Counts elements, not events: with the default 2500, the 1251st event makes the size
            // 2502 and triggers the write.
            if (fMethodsNotTraced.size() > kBatchSize) {
                storeMethodsNotTraced(true, fMethodsNotTraced);
            }
        }
    }

    /**
     * Add new class traced in the list
     * 
     * @param className name of the class traced
     */
    private void logClassTraced(String className) {
        // Same batching rule as the method lists, one element per class name.
        synchronized (fClassTraced) {
            fClassTraced.add(className);
            if (fClassTraced.size() > kBatchSize) {
                storeClassTraced(true, fClassTraced);
            }
        }
    }

    /**
     * Add new class details in the list
     * 
     * @param detail the Class Details object
     */
    private void logSkipClassDetails(CompilerLogDetails detail) {
        // One element per skip detail; the write is triggered at kBatchSize + 1 details.
        synchronized (fSkipClassDetails) {
            fSkipClassDetails.add(detail);
            if (fSkipClassDetails.size() > kBatchSize) {
                storeSkipClassDetails(true, fSkipClassDetails);
            }
        }
    }

    /**
     * Add new method tracer in the list
     * 
     * @param method the traced method
     * @param tracer the tracer applied to the method
     */
    private void logMethodTracers(IModeledMethod method, MethodTracer tracer) {
        // Method and tracer are appended under one lock, so storeMethodTracers always sees them as
        // adjacent elements.
        synchronized (fMethodTracers) {
            fMethodTracers.add(method);
            fMethodTracers.add(tracer);
            if (fMethodTracers.size() > kBatchSize) {
                storeMethodTracers(true, fMethodTracers);
            }
        }
    }

    /**
     * Store Traced methods in the database
     */
    private void storeMethodsTraced(boolean immediate, final List methodsTraced) {
        // The work item gets its own copy, so the caller's list can be cleared and refilled while
        // the item runs later on the queue. Copying and clearing happen while the caller still
        // holds the list's lock.
        final List methodsToBeTraced = new ArrayList();
        methodsToBeTraced.addAll(methodsTraced);
        methodsTraced.clear();
        IExecutableItem item = new IExecutableItem() {
            public void IExecutableItem_execute() {
                long start = System.currentTimeMillis();
                // Each element is written inside the defineTransaction body, which
                // executeTransaction runs against the manager from getManager.
                new CompilerLogDatabaseTransaction(getManager()) {
                    protected void defineTransaction() throws SQLException {
                        int k = 0;
                        long start = System.currentTimeMillis();
                        if (fModuleFeedback.isTraceEnabled()) {
                            fModuleFeedback.trace("start stored " + methodsToBeTraced.size() + " methods");
                        }
                        Iterator i = methodsToBeTraced.iterator();

                        while (i.hasNext()) {
                            IModeledMethod method = (IModeledMethod) i.next();
                            // Each element is removed from the copy as soon as it is read, so the
                            // copy shrinks while the loop runs.
                            i.remove();
                            // Passes no call list and 1, 1 as the last two arguments;
                            // storeMethodsNotTraced passes the call list and 1, 2.
                            tryStoreClassAndMethod(method, null, 1, 1);
                            k++;
                        }
                        long end = System.currentTimeMillis();
                        if (fModuleFeedback.isTraceEnabled()) {
                            fModuleFeedback.trace("Stored " + k + " method in " + (end - start));
                        }
                    }
                }.executeTransaction();
                long end = System.currentTimeMillis();
                if (fModuleFeedback.isTraceEnabled()) {
                    fModuleFeedback.trace("Stored methods in " + (end - start));
                }
            }

            // An aborted item only logs a debug message; the copied entries it held are not put
            // back into the live list.
            public void IExecutableItem_executionAborted() {
                fModuleFeedback.debug("IExecutableItem_executionAborted");
            }

            public boolean IExecutableItem_shouldStillExecute() {
                return true;
            }
        };

        // Periodic heartbeat flushes (immediate = false) go to the execution queue when one was
        // supplied. Overflowing batches, suggested flushes and any flush without a queue run
        // inline.
        if (fQueue != null && !immediate) {
            fQueue.IExecutionQueue_addExecutableItem(item);
        } else {
            item.IExecutableItem_execute();
        }
    }

    /**
     * Store not Traced methods in the database
     */
    private void storeMethodsNotTraced(boolean immediate, final List methodsNotTraced) {
        
        // Same snapshot-and-clear step as storeMethodsTraced, so the copy holds method/call-list
        // pairs in logging order.
        final List methodsToBeTraced = new ArrayList();
        methodsToBeTraced.addAll(methodsNotTraced);
        methodsNotTraced.clear();
        IExecutableItem item = new IExecutableItem() {
            public void IExecutableItem_execute() {
                long start = System.currentTimeMillis();
                new CompilerLogDatabaseTransaction(getManager()) {
                    protected void defineTransaction() throws SQLException {
                        int k = 0;
                        long start = System.currentTimeMillis();
                        if (fModuleFeedback.isTraceEnabled()) {
                            fModuleFeedback.trace("start stored " + methodsToBeTraced.size()
                                    + " methods not traced");
                        }
                        Iterator i = methodsToBeTraced.iterator();

                        while (i.hasNext()) {
                            IModeledMethod method = (IModeledMethod) i.next();
                            i.remove();

                            // The second next() relies on the pair order built by
                            // logMethodNotTraced; a method without its list would make it throw
                            // NoSuchElementException.
                            List methodCalls = (List) i.next();
                            i.remove();
                            // The call list is passed with the method, and the last argument is 2
                            // instead of the 1 used for traced methods.
                            tryStoreClassAndMethod(method, methodCalls, 1, 2);

                            k++;
                        }
                        long end = System.currentTimeMillis();
                        if (fModuleFeedback.isTraceEnabled()) {
                            fModuleFeedback.trace("Stored " + k + " method not traced in " + (end - start));
                        }
                    }
                }.executeTransaction();
                long end = System.currentTimeMillis();
                if (fModuleFeedback.isTraceEnabled()) {
                    fModuleFeedback.trace("Stored methods not traced in " + (end - start));
                }
            }

            public void IExecutableItem_executionAborted() {
                fModuleFeedback.debug("IExecutableItem_executionAborted");
            }

            public boolean IExecutableItem_shouldStillExecute() {
                return true;
            }
        };
        if (fQueue != null && !immediate) {
            fQueue.IExecutionQueue_addExecutableItem(item);
        } else {
            item.IExecutableItem_execute();
        }
    }

    /**
     * Store traced classes in the database
     */
    private void storeClassTraced(boolean immediate, final List classTraced) {
        // The copy holds plain class-name strings, each written separately inside one transaction.
        final List classToBeTraced = new ArrayList();
        classToBeTraced.addAll(classTraced);
        classTraced.clear();
        IExecutableItem item = new IExecutableItem() {
            public void IExecutableItem_execute() {
                long start = System.currentTimeMillis();
                new CompilerLogDatabaseTransaction(getManager()) {
                    protected void defineTransaction() throws SQLException {
                        int k = 0;
                        long start = System.currentTimeMillis();
                        if (fModuleFeedback.isTraceEnabled()) {
                            fModuleFeedback.trace("start storing " + classToBeTraced.size()
                                    + " classes");
                        }
                        Iterator i = classToBeTraced.iterator();

                        while (i.hasNext()) {
                            String className = (String) i.next();
                            // The class is first stored or found to get its ClassMethodId, and
                            // that id is then passed to tryUpdateClass with 1. Skip details call
                            // the same pair with 2.
                            ClassMethodId id = tryStoreClass(className);
                            tryUpdateClass(className, 1, id);
                            i.remove();
                            k++;
                        }
                        long end = System.currentTimeMillis();
                        if (fModuleFeedback.isTraceEnabled()) {
                            fModuleFeedback.trace("Stored " + k + " classes in " + (end - start));
                        }
                    }
                }.executeTransaction();
                long end = System.currentTimeMillis();
                if (fModuleFeedback.isTraceEnabled()) {
                    fModuleFeedback.trace("Stored classes in " + (end - start));
                }
            }

            public void IExecutableItem_executionAborted() {
                fModuleFeedback.debug("IExecutableItem_executionAborted");
            }

            public boolean IExecutableItem_shouldStillExecute() {
                return true;
            }
        };
        if (fQueue != null && !immediate) {
            fQueue.IExecutionQueue_addExecutableItem(item);
        } else {
            item.IExecutableItem_execute();
        }
    }

    /**
     * Store Class details in the database
     */
    private void storeSkipClassDetails(boolean immediate, final List skipClassDetails) {
        // The copy holds CompilerLogDetails objects; each one produces a row in skip plus one row
        // in skip_details per entry of its details map.
        final List detailsToBeTraced = new ArrayList();
        detailsToBeTraced.addAll(skipClassDetails);
        skipClassDetails.clear();
        IExecutableItem item = new IExecutableItem() {
            public void IExecutableItem_execute() {
                long start = System.currentTimeMillis();
                new CompilerLogDatabaseTransaction(getManager()) {
                    protected void defineTransaction() throws SQLException {
                        int k = 0;
                        long start = System.currentTimeMillis();
                        // These trace messages are built and sent without the isTraceEnabled check
                        // that the other store methods use.
                        fModuleFeedback.trace("start storing " + detailsToBeTraced.size()
                                + " details");
                        Iterator i = detailsToBeTraced.iterator();

                        while (i.hasNext()) {
                            CompilerLogDetails details = (CompilerLogDetails) i.next();
                            String className = details.getClassName();
                            // Before the skip row is inserted, the class is stored or found and
                            // updated with 2, the value used for skips.
                            ClassMethodId id = tryStoreClass(className);
                            tryUpdateClass(className, 2, id);
                            int skipCause = details.getSkipCause();
                            Date skipTime = details.getCreationTime();
                            String methodName = details.getMethodName();
                            // The first column is DEFAULT, so the database generates the skip id;
                            // the remaining four columns are class name, method name, creation
                            // date and skip cause, set below in that order.
                            PreparedStatement s = getPreparedStatement("insertSkips",
                                    "insert into skip values (DEFAULT, ?, ?, ?, ?)");
                            s.setString(1, className);
                            s.setString(2, methodName);
                            // The detail's creation time goes in as a java.sql.Date built from its
                            // epoch milliseconds.
                            s.setDate(3, new java.sql.Date(skipTime.getTime()));
                            s.setInt(4, skipCause);
                            s.execute();
                            // The generated id must be read after execute() and before any other
                            // insert, because the detail rows below are linked to it.
                            int skipId = getLastIdCreated();
                            PreparedStatement s1 = getPreparedStatement("insertSkipDetails",
                                    "insert into skip_details values (?,?," + skipId + ")");
                            // Inserts one row per map entry; keys and values are cast to String,
                            // and clearParameters runs between rows so each row is bound from
                            // scratch.
                            Iterator j = details.getDetails().entrySet().iterator();
                            while (j.hasNext()) {
                                Map.Entry entry = (Map.Entry) j.next();
                                s1.setString(1, (String) entry.getKey());
                                s1.setString(2, (String) entry.getValue());
                                s1.execute();
                                s1.clearParameters();
                            }
                            // A detail is removed from the copy only after its skip row and all
                            // its detail rows have been executed.
                            i.remove();
                            k++;
                        }
                        long end = System.currentTimeMillis();
                        fModuleFeedback.trace("Stored " + k + " details in " + (end - start));
                    }
                }.executeTransaction();
                long end = System.currentTimeMillis();
                fModuleFeedback.trace("Stored details in " + (end - start));
            }

            public void IExecutableItem_executionAborted() {
                fModuleFeedback.debug("IExecutableItem_executionAborted");
            }

            public boolean IExecutableItem_shouldStillExecute() {
                return true;
            }
        };
        if (fQueue != null && !immediate) {
            fQueue.IExecutionQueue_addExecutableItem(item);
        } else {
            item.IExecutableItem_execute();
        }
    }

    /**
     * Store method tracers in the database
     */
    private void storeMethodTracers(boolean immediate, final List methodTracers) {
        // The copy holds method/tracer pairs in the order logMethodTracers appended them.
        final List detailsToBeTraced = new ArrayList();
        detailsToBeTraced.addAll(methodTracers);
        methodTracers.clear();
        IExecutableItem item = new IExecutableItem() {
            public void IExecutableItem_execute() {
                long start = System.currentTimeMillis();
                new CompilerLogDatabaseTransaction(getManager()) {
                    protected void defineTransaction() throws SQLException {
                        int k = 0;
                        long start = System.currentTimeMillis();
                        fModuleFeedback.trace("start storing " + detailsToBeTraced.size()
                                + " tracers");
                        Iterator i = detailsToBeTraced.iterator();

                        while (i.hasNext()) {
                            final IModeledMethod method = (IModeledMethod) i.next();
                            i.remove();
                            // Like the not-traced loop, this second next() relies on the pair
                            // order and would throw NoSuchElementException on an odd-sized copy.
                            MethodTracer tracer = (MethodTracer) i.next();
                            i.remove();
                            // Tracer class name, parameters and group name are read before the
                            // nested transaction, so its body only binds ready-made strings.
                            final String tracerName = tracer.getTracerClass()
                                    .getContainerAndPackageAndNameString();
                            final String tracerParameters = tracer.getTracerParameters();
                            // An empty string is stored when the tracer has no group or the group
                            // has no name; a null group name is never bound.
                            String tracerGroupNameBuffer = "";
                            TracerGroup group = tracer.getTracerGroup();
                            if (group != null) {
                                FlagName name = group.getName();
                                if (name != null) {
                                    tracerGroupNameBuffer = name.getName();
                                }
                            }
                            final String tracerGroupName = tracerGroupNameBuffer;

                            // Each tracer is written in its own nested transaction, and the
                            // manager comes explicitly from this log's getManager.
                            new CompilerLogDatabaseTransaction(DGCompilerDatabaseLog.this.getManager()) {
                                protected void defineTransaction() throws SQLException {
                                    // A method that has no stored id yet is stored as a traced
                                    // method with the same arguments storeMethodsTraced uses, so a
                                    // tracer row always refers to a method id.
                                    ClassMethodId methodIdInfo = getClassMethodId(method);
                                    if (methodIdInfo == null) {
                                        methodIdInfo = tryStoreClassAndMethod(method, null, 1, 1);
                                    }

                                    // This overload takes only the SQL text. The columns are
                                    // tracer name, group name, method id and tracer parameters.
                                    PreparedStatement s = getPreparedStatement("insert into method_trace values (?, ?, ?, ?)");
                                    s.setString(1, tracerName);
                                    s.setString(2, tracerGroupName);
                                    s.setInt(3, methodIdInfo.getMethodId());
                                    s.setString(4, tracerParameters);
                                    s.execute();
                                }
                            }.executeTransaction();
                            k++;
                        }
                        long end = System.currentTimeMillis();
                        fModuleFeedback.trace("Stored " + k + " tracers in " + (end - start));
                    }
                }.executeTransaction();
                long end = System.currentTimeMillis();
                fModuleFeedback.trace("Stored details in " + (end - start));
            }

            public void IExecutableItem_executionAborted() {
                fModuleFeedback.debug("IExecutableItem_executionAborted");
            }

            public boolean IExecutableItem_shouldStillExecute() {
                return true;
            }
        };
        if (fQueue != null && !immediate) {
            fQueue.IExecutionQueue_addExecutableItem(item);
        } else {
            item.IExecutableItem_execute();
        }
    }

    /**
     * HeartBeat runnable used to flush all pending compilation logs to the database
     */
    private final class DatabaseFlushBehavior implements ITimestampedRunnable {
        /**
         * The heartbeat flushes with immediate = false, so the writes are queued when an execution
         * queue exists and do not block the heartbeat thread.
         */
        public void ITimestampedRunnable_execute(long timestamp) {
            executeDatabaseFlush(false);
        }
    }

    /**
     * An explicit flush request writes every list synchronously on the caller's thread.
     */
    public void ICompilerLog_suggestFlush() {
        executeDatabaseFlush(true);
    }

    /**
     * Lists are flushed one at a time in this order, each under its own lock. With immediate =
     * true, a list's lock is held until its database write finishes, but the other lists stay open
     * to logging meanwhile.
     */
    private void executeDatabaseFlush(boolean immediate) {
        synchronized (fClassTraced) {
            storeClassTraced(immediate, fClassTraced);
        }
        synchronized (fMethodsNotTraced) {
            storeMethodsNotTraced(immediate, fMethodsNotTraced);
        }
        synchronized (fMethodsTraced) {
            storeMethodsTraced(immediate, fMethodsTraced);
        }
        synchronized (fSkipClassDetails) {
            storeSkipClassDetails(immediate, fSkipClassDetails);
        }
        synchronized (fMethodTracers) {
            storeMethodTracers(immediate, fMethodTracers);
        }
    }
}
