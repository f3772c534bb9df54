// Stand-in for the host compiler's log interface: every method the plug-in's two logs implement.
package com.dorratra.diagnos.cmp.log;

import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledMethod;

import java.util.List;

public interface ICompilerLog {

	void ICompilerLog_logMethodTraced(IModeledMethod m);
	void ICompilerLog_logClassTraced(String classString);
	void ICompilerLog_logMethodCalls(IModeledMethod method, List methodCalls);
	void ICompilerLog_logMethodTracer(IModeledMethod method, int location, MethodTracer tracer);
	void ICompilerLog_close();
	void ICompilerLog_finishAborted(String msg);
	void ICompilerLog_finishArchive(String archiveName);
	void ICompilerLog_finishDirectory(String directoryName);
	void ICompilerLog_finishException(String msg);
	String ICompilerLog_getPath();
	ISummaryInfo ICompilerLog_getSummaryInfo();
	void ICompilerLog_logClassAlreadyInstrumented();
	void ICompilerLog_logClassSubstitution(IModeledMethod m, int instructionLocation, String oldClass, String newClass);
	void ICompilerLog_logErrorMessage(String msg);
	void ICompilerLog_logException(Throwable t);
	void ICompilerLog_logException(String msg, Throwable t);
	void ICompilerLog_logFileSettings(DGFileSettings settings);
	void ICompilerLog_logHeader(String copyright, String version, String fileSettings);
	void ICompilerLog_logInheritanceChange(IClassName oldClass, IClassName newClass);
	void ICompilerLog_logInstrumentation(IModeledMethod m, int instructionLocation, String info);
	void ICompilerLog_logInternalError(IModeledMethod m, int instructionLocation, String msg);
	void ICompilerLog_logInvalidSettings(String invalidFlag);
	void ICompilerLog_logMemberReferenceChange(String oldMember, String newMember);
	void ICompilerLog_logMessage(String msg);
	void ICompilerLog_logNoticeConstructorCompletion(IModeledMethod m, String constructorCompletionNoticeClass);
	void ICompilerLog_logNoticeFieldAssignment(IModeledMethod m, String fieldClass, String fieldName, IClassName noticeClass);
	void ICompilerLog_logNoticeObjectCreation(IModeledMethod m, String createdClass, IClassName noticeClass);
	void ICompilerLog_logSkippedBootstrapClass(String bootstrapClass);
	void ICompilerLog_logSkippedClass(String msg);
	void ICompilerLog_logSkippedClassForFlag(String flag);
	void ICompilerLog_logSkippedMethod(IClassName className, IMethodName methodName);
	void ICompilerLog_logStartupCallInsertion(IModeledMethod startupMethod, int location, IClassName whereInvoked);
	void ICompilerLog_logSubstituteResult(IModeledMethod m, String substituteClass);
	void ICompilerLog_logTitleMessage(String msg);
	void ICompilerLog_setCopiedFile(String msg);
	void ICompilerLog_setCurrentClass(IClassName className);
	void ICompilerLog_setCurrentMethod(IClassName className, IMethodName methodName);
	void ICompilerLog_setSkippedClass(IClassName className);
	void ICompilerLog_setSkippedFile(String skippedFile);
	void ICompilerLog_startArchive(String archiveName);
	void ICompilerLog_startDirectory(String directoryName);
	void ICompilerLog_dumpFile(String title, String fileName, List fileContents);
	void ICompilerLog_suggestFlush();
	boolean ICompilerLog_isLogDynamicInstrEnabled();
	void ICompilerLog_logDetails(CompilerLogDetails details);
}
