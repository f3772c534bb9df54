/*
 * Buffers instrumentation events reported by the compiler in four in-memory lists and hands each
 * list to DatabaseStoreDelegate in batches. Each buffered ICompilerLog callback accepts an event
 * only once getManager yields a connection manager. It then passes the event to a private helper
 * that appends under that list's own lock and stores and clears the list once its size passes
 * kBatchSize. ICompilerLog_close and ICompilerLog_suggestFlush push out whatever remains in all
 * four lists regardless of size, while the remaining void ICompilerLog_ callbacks have empty
 * bodies, so those events are dropped.
 */
package com.dorratra.introscope.agent.db;

import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.log.ISummaryInfo;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledMethod;

import java.util.ArrayList;
import java.util.List;

public class DGCompilerMemoryLog implements ICompilerLog {
	/**
	 * Holds one IModeledMethod per traced method until the next batch store.
	 */
	private List fMethodsTraced;
	/**
	 * Holds pairs in alternating slots: an IModeledMethod at each even index and the List of its
	 * method calls right after it. The store delegate receives this flat list, so the pairing
	 * holds only while every append adds both entries together.
	 */
	private List fMethodsNotTraced;
	/**
	 * Holds the class name strings reported as traced.
	 */
	private List fClassTraced;
	/**
	 * Holds pairs in alternating slots: an IModeledMethod followed by its MethodTracer. The
	 * instruction location passed to ICompilerLog_logMethodTracer is not kept.
	 */
	private List fMethodTracers;
	
	/**
	 * Filled lazily by getManager. While it stays null, every buffered log call does nothing.
	 */
	private IConnectionManager manager = null;
	
	/**
	 * The constructor always replaces this initializer, using 2500 rather than 25000 as its
	 * property default. A list is stored when its size exceeds this value, that is, on reaching
	 * kBatchSize + 1 entries.
	 */
	private int kBatchSize = 25000;
	private boolean kStoreClassSkip = false;
	
	private int countLogMethodNotTraced;
	private int countLogMethodTraced;
	private int countLogClassTraced;
	private int countLogSkippedMethodDetails; 
	private int countLogSkippedClassDetails;
	private int countLogMethodTracer;
	
	public DGCompilerMemoryLog (IAgent agent) {
		fMethodsTraced = new ArrayList ();
		fMethodsNotTraced = new ArrayList ();
		fClassTraced = new ArrayList ();
		fMethodTracers = new ArrayList ();
		
		// The batch size is read through the agent's indexed properties, with 2500 as the default
		// value handed to safeGetIntProperty.
		kBatchSize = agent.IAgent_getIndexedProperties ().safeGetIntProperty ("introscope.agent.remoteagentdynamicinstrumentation.logBatchSize", 2500, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
		kStoreClassSkip = agent.IAgent_getIndexedProperties ().safeGetBooleanProperty ("introscope.agent.remoteagentdynamicinstrumentation.storeSkips", false, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
	}
	
	// -------------------------------------------------------------------------------------------------------------------------
	public void ICompilerLog_logMethodTraced (IModeledMethod m) {
		// The manager is only tested for presence and writes nothing here. When it is null the
		// event is discarded rather than buffered, so events reported before a connection manager
		// exists are lost.
		if (getManager () != null) {
			setCountLogMethodNotTraced (getCountLogMethodNotTraced() + 1);
			logMethodTraced (m);
		}
	}
	// -------------------------------------------------------------------------------------------------------------------------
	public void ICompilerLog_logClassTraced (String classString) {
		if (getManager () != null) {
			setCountLogClassTraced (getCountLogClassTraced () + 1);
			logClassTraced (classString);
		}
	}
	// -------------------------------------------------------------------------------------------------------------------------
	public void ICompilerLog_logMethodCalls (IModeledMethod method, List methodCalls) {
		if (getManager () != null) {
			setCountLogMethodTraced (getCountLogMethodTraced() + 1);
			// Method calls reported for a method go into the not-traced buffer together with the
			// method, as one method-then-list pair.
			logMethodNotTraced (method, methodCalls);
		}
	}
	// -------------------------------------------------------------------------------------------------------------------------
	public void ICompilerLog_logMethodTracer (IModeledMethod method, int location, MethodTracer tracer) {
		if (getManager () != null) {
			setCountLogMethodTracer (getCountLogMethodTracer () + 1);
			logMethodTracers (method, tracer);
		}
	}
	// -------------------------------------------------------------------------------------------------------------------------
	public void logPermanentDirectiveInfo (IClassName className, String methodName, 
			String type, String group,String parameterName, String tracerClass, String resource) {
		// Unlike the four buffered events, directive info goes straight to the store delegate,
		// with no batching and no check for a connection manager.
		DatabaseStoreDelegate.storeSpecialMethodsTracers(className, methodName, type, group, parameterName, tracerClass, resource);
	}
	// ------------------------------------------------------------------------------------------------------------------------
	private void logMethodTraced (final IModeledMethod m) {
		// Locking on the list itself lets the four event kinds proceed independently. The store
		// call runs while the lock is held, so other threads logging traced methods wait until the
		// database write returns.
		synchronized (fMethodsTraced) {
			fMethodsTraced.add (m);
			// With the default of 2500, the 2501st traced method triggers the store, and the
			// cleared list then starts over from zero.
			if (fMethodsTraced.size() > kBatchSize) {
				DatabaseStoreDelegate.storeMethodsTraced (fMethodsTraced);
				// Clearing runs on the same list object right after the store call returns. Any
				// reference the delegate kept to it would therefore see an empty list.
				fMethodsTraced.clear();
			}
		}
	}
	// ------------------------------------------------------------------------------------------------------------------------
	private void logMethodNotTraced (final IModeledMethod m, final List methodcalls) {
		synchronized (fMethodsNotTraced) {
			fMethodsNotTraced.add (m);
			// Each call adds two entries. With kBatchSize 2500 the store fires on the 1251st call
			// (size 2502 > 2500). Because the check runs only after both adds, a batch never
			// splits a pair.
			fMethodsNotTraced.add (methodcalls);
			if (fMethodsNotTraced.size() > kBatchSize) {
				DatabaseStoreDelegate.storeMethodsNotTraced (fMethodsNotTraced);
				fMethodsNotTraced.clear();
			}
		}		
	}
	// ------------------------------------------------------------------------------------------------------------------------
	private void logClassTraced (final String s) {
		synchronized (fClassTraced) {
			fClassTraced.add (s);
			if (fClassTraced.size() > kBatchSize) {
				DatabaseStoreDelegate.storeClassesTraced (fClassTraced);
				fClassTraced.clear();
			}
		}		
	}
	// ------------------------------------------------------------------------------------------------------------------------
	private void logMethodTracers (final IModeledMethod m, final MethodTracer tracer) {
		synchronized (fMethodTracers) {
			fMethodTracers.add (m);
			// The tracer is added right after its method inside one synchronized block, so the
			// size check never sees half a pair.
			fMethodTracers.add (tracer);
			if (fMethodTracers.size() > kBatchSize) {
				DatabaseStoreDelegate.storeMethodsTracers (fMethodTracers);
				fMethodTracers.clear();
			}
		}
	}
	// -------------------------------------------------------------------------------------------------------------------------
	
	public void ICompilerLog_close () {
		// Flushing is all that closing does here. Entries logged afterwards are buffered again and
		// wait for another flush or a full batch.
		executeDatabaseFlush (false);
	}

	/**
	 * This and the other empty callbacks below discard their arguments. Among the ICompilerLog_
	 * callbacks, only traced classes, traced methods, method calls and method tracers reach the
	 * database from this log.
	 */
	public void ICompilerLog_finishAborted (String msg) {
	}

	public void ICompilerLog_finishArchive (String archiveName) {
	}

	public void ICompilerLog_finishDirectory (String directoryName) {
	}

	public void ICompilerLog_finishException (String msg) {
	}

	/**
	 * A caller that hands this value on, for example to ConnectionManager.setPath, gets null from
	 * this log.
	 */
	public String ICompilerLog_getPath () {
		return null;
	}

	public ISummaryInfo ICompilerLog_getSummaryInfo () {
		return null;
	}

	public void ICompilerLog_logClassAlreadyInstrumented () {
	}

	public void ICompilerLog_logClassSubstitution (IModeledMethod m, int instructionLocation, String oldClass, String newClass) {
	}

	public void ICompilerLog_logErrorMessage (String msg) {
	}

	public void ICompilerLog_logException (Throwable t) {
	}

	public void ICompilerLog_logException (String msg, Throwable t) {
	}

	public void ICompilerLog_logFileSettings (DGFileSettings settings) {
	}

	public void ICompilerLog_logHeader (String copyright, String version, String fileSettings) {
	}

	public void ICompilerLog_logInheritanceChange (IClassName oldClass, IClassName newClass) {
	}

	public void ICompilerLog_logInstrumentation (IModeledMethod m, int instructionLocation, String info) {
	}

	public void ICompilerLog_logInternalError (IModeledMethod m, int instructionLocation, String msg) {
	}

	public void ICompilerLog_logInvalidSettings (String invalidFlag) {
	}

	public void ICompilerLog_logMemberReferenceChange (String oldMember, String newMember) {
	}

	public void ICompilerLog_logMessage (String msg) {
	}

	public void ICompilerLog_logNoticeConstructorCompletion (IModeledMethod m, String constructorCompletionNoticeClass) {
	}

	public void ICompilerLog_logNoticeFieldAssignment (IModeledMethod m, String fieldClass, String fieldName, IClassName noticeClass) {
	}

	public void ICompilerLog_logNoticeObjectCreation (IModeledMethod m, String createdClass, IClassName noticeClass) {
	}

	public void ICompilerLog_logSkippedBootstrapClass (String bootstrapClass) {
	}

	public void ICompilerLog_logSkippedClass (String msg) {
	}

	public void ICompilerLog_logSkippedClassForFlag (String flag) {
	}

	public void ICompilerLog_logSkippedMethod (IClassName className, IMethodName methodName) {
	}

	public void ICompilerLog_logStartupCallInsertion (IModeledMethod startupMethod, int location, IClassName whereInvoked) {
	}

	public void ICompilerLog_logSubstituteResult (IModeledMethod m, String substituteClass) {
	}

	public void ICompilerLog_logTitleMessage (String msg) {
	}

	public void ICompilerLog_setCopiedFile (String msg) {
	}

	public void ICompilerLog_setCurrentClass (IClassName className) {
	}

	public void ICompilerLog_setCurrentMethod (IClassName className, IMethodName methodName) {
	}

	public void ICompilerLog_setSkippedClass (IClassName className) {
	}

	public void ICompilerLog_setSkippedFile (String skippedFile) {
	}

	public void ICompilerLog_startArchive (String archiveName) {
	}

	public void ICompilerLog_startDirectory (String directoryName) {
	}
	// ------------------------------------------------------------------------------------------------------------------------
	public void ICompilerLog_dumpFile (String title, String fileName, List fileContents) {
	}
	// ------------------------------------------------------------------------------------------------------------------------
	public void ICompilerLog_suggestFlush () {
		// A suggested flush empties all four buffers at once, even those far below the batch size.
		executeDatabaseFlush (true);
	}
	// ------------------------------------------------------------------------------------------------------------------------
	private IConnectionManager getManager () {
		// The lookup is repeated on every call while it keeps returning null, so a connection
		// manager created later is picked up without re-creating the log.
		if (manager == null) {
			manager = ConnectionManager.Instance ();
		}
		return manager;
	}
	// ------------------------------------------------------------------------------------------------------------------------
	private void setCountLogMethodNotTraced (int countLogMethodNotTraced) {
		this.countLogMethodNotTraced = countLogMethodNotTraced;
	}
	// ------------------------------------------------------------------------------------------------------------------------
	private int getCountLogMethodNotTraced () {
		return this.countLogMethodNotTraced;
	}
	// ------------------------------------------------------------------------------------------------------------------------
	private void setCountLogMethodTraced (int countLogMethodTraced) {
		this.countLogMethodTraced = countLogMethodTraced;
	}
	// ------------------------------------------------------------------------------------------------------------------------
	private int getCountLogMethodTraced () {
		return this.countLogMethodTraced;
	}
	// ------------------------------------------------------------------------------------------------------------------------
	private void setCountLogClassTraced (int countLogClassTraced) {
		this.countLogClassTraced = countLogClassTraced;
	}
	// ------------------------------------------------------------------------------------------------------------------------
	private int getCountLogClassTraced () {
		return this.countLogClassTraced;
	}
	// ------------------------------------------------------------------------------------------------------------------------
	private void setCountLogMethodTracer (int countLogMethodTracer) {
		this.countLogMethodTracer = countLogMethodTracer;
	}
	// ------------------------------------------------------------------------------------------------------------------------
	private int getCountLogMethodTracer () {
		return this.countLogMethodTracer;
	}
	// ------------------------------------------------------------------------------------------------------------------------
	private void executeDatabaseFlush (boolean suggest) {
		// Flush the ClassTraced list
		synchronized (fClassTraced) {
			// Each list is stored even when empty, under its own lock, in turn: classes,
			// not-traced methods, traced methods, then tracers. The four stores are not one atomic
			// step, so an entry may land in an already flushed list while a later list is still
			// being written.
			DatabaseStoreDelegate.storeClassesTraced (fClassTraced);
			fClassTraced.clear();
		}
		// Flush the MethodsNotTraced list
		synchronized (fMethodsNotTraced) {
			DatabaseStoreDelegate.storeMethodsNotTraced (fMethodsNotTraced);
			fMethodsNotTraced.clear();
		}
		// Flush the MethodsTraced list
		synchronized (fMethodsTraced) {
			DatabaseStoreDelegate.storeMethodsTraced (fMethodsTraced);
			fMethodsTraced.clear();
		}
		// Flush the MethodTracers list
		synchronized (fMethodTracers) {
			DatabaseStoreDelegate.storeMethodsTracers (fMethodTracers);
			fMethodTracers.clear();
		}
	}
	// ------------------------------------------------------------------------------------------------------------------------
	public boolean ICompilerLog_isLogDynamicInstrEnabled () {
		// Reports dynamic-instrumentation logging as on, whether or not a connection manager
		// exists.
		return true;
	}
	// ------------------------------------------------------------------------------------------------------------------------
	public void ICompilerLog_logDetails(CompilerLogDetails details) {
	}
}
