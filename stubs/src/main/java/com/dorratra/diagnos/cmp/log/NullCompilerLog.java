// Stand-in for the host compiler's log that records nothing; its path is null.
package com.dorratra.diagnos.cmp.log;

import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledMethod;

import java.util.List;

public class NullCompilerLog implements ICompilerLog {

	public void ICompilerLog_logMethodTraced(IModeledMethod m) {
	}

	public void ICompilerLog_logClassTraced(String classString) {
	}

	public void ICompilerLog_logMethodCalls(IModeledMethod method, List methodCalls) {
	}

	public void ICompilerLog_logMethodTracer(IModeledMethod method, int location, MethodTracer tracer) {
	}

	public void ICompilerLog_close() {
	}

	public void ICompilerLog_finishAborted(String msg) {
	}

	public void ICompilerLog_finishArchive(String archiveName) {
	}

	public void ICompilerLog_finishDirectory(String directoryName) {
	}

	public void ICompilerLog_finishException(String msg) {
	}

	public void ICompilerLog_logClassAlreadyInstrumented() {
	}

	public void ICompilerLog_logClassSubstitution(IModeledMethod m, int instructionLocation, String oldClass, String newClass) {
	}

	public void ICompilerLog_logErrorMessage(String msg) {
	}

	public void ICompilerLog_logException(Throwable t) {
	}

	public void ICompilerLog_logException(String msg, Throwable t) {
	}

	public void ICompilerLog_logFileSettings(DGFileSettings settings) {
	}

	public void ICompilerLog_logHeader(String copyright, String version, String fileSettings) {
	}

	public void ICompilerLog_logInheritanceChange(IClassName oldClass, IClassName newClass) {
	}

	public void ICompilerLog_logInstrumentation(IModeledMethod m, int instructionLocation, String info) {
	}

	public void ICompilerLog_logInternalError(IModeledMethod m, int instructionLocation, String msg) {
	}

	public void ICompilerLog_logInvalidSettings(String invalidFlag) {
	}

	public void ICompilerLog_logMemberReferenceChange(String oldMember, String newMember) {
	}

	public void ICompilerLog_logMessage(String msg) {
	}

	public void ICompilerLog_logNoticeConstructorCompletion(IModeledMethod m, String constructorCompletionNoticeClass) {
	}

	public void ICompilerLog_logNoticeFieldAssignment(IModeledMethod m, String fieldClass, String fieldName, IClassName noticeClass) {
	}

	public void ICompilerLog_logNoticeObjectCreation(IModeledMethod m, String createdClass, IClassName noticeClass) {
	}

	public void ICompilerLog_logSkippedBootstrapClass(String bootstrapClass) {
	}

	public void ICompilerLog_logSkippedClass(String msg) {
	}

	public void ICompilerLog_logSkippedClassForFlag(String flag) {
	}

	public void ICompilerLog_logSkippedMethod(IClassName className, IMethodName methodName) {
	}

	public void ICompilerLog_logStartupCallInsertion(IModeledMethod startupMethod, int location, IClassName whereInvoked) {
	}

	public void ICompilerLog_logSubstituteResult(IModeledMethod m, String substituteClass) {
	}

	public void ICompilerLog_logTitleMessage(String msg) {
	}

	public void ICompilerLog_setCopiedFile(String msg) {
	}

	public void ICompilerLog_setCurrentClass(IClassName className) {
	}

	public void ICompilerLog_setCurrentMethod(IClassName className, IMethodName methodName) {
	}

	public void ICompilerLog_setSkippedClass(IClassName className) {
	}

	public void ICompilerLog_setSkippedFile(String skippedFile) {
	}

	public void ICompilerLog_startArchive(String archiveName) {
	}

	public void ICompilerLog_startDirectory(String directoryName) {
	}

	public void ICompilerLog_dumpFile(String title, String fileName, List fileContents) {
	}

	public void ICompilerLog_suggestFlush() {
	}

	public void ICompilerLog_logDetails(CompilerLogDetails details) {
	}

	public String ICompilerLog_getPath() {
		return null;
	}

	public ISummaryInfo ICompilerLog_getSummaryInfo() {
		return null;
	}

	public boolean ICompilerLog_isLogDynamicInstrEnabled() {
		return false;
	}
}
