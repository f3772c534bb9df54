/*
 * Implements the dynamic-instrumentation delegate on a relational store of directives, classes,
 * methods and method traces, reached through ConnectionManager. Each database step runs inside an
 * anonymous CompilerLogDatabaseTransaction whose defineTransaction holds the SQL. Each public
 * operation builds a result object, folds the transaction outcome into it with importAll, and
 * fills in data only when that outcome is not an error. Before a class is queried or changed,
 * checkAndInitializeClass parses its bytes once, logs its tracers into the store and records the
 * class as processed. initialize must run first: it stores the transformer that later calls read,
 * opens the connection manager and installs a DatabaseDynamicDirectivesService. In directive rows,
 * is_active 0 means active, is_permanent 0 means permanent and 1 temporary, and directive_type 1
 * marks group rows.
 */
package com.dorratra.introscope.agent.db;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.diagnos.cmp.directives.apply.ClassSettingsApplier;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.log.NullCompilerLog;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.diagnos.personality.NativePersonality;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.db.directives.DatabaseDirectiveInfo;
import com.dorratra.introscope.agent.db.directives.DatabaseDynamicDirectivesService;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionCallback;
import com.dorratra.introscope.agent.transformer.dynamic.IDeepInheritanceHelper;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicDirectivesService;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationDelegate;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.util.ByteClassUtil;
import com.dorratra.introscope.autoprobe.IAutoProbeConfig;
import com.dorratra.introscope.autoprobe.ICompilerLogger;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.ConditionalInstrumentationInfo;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfo;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfo;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.MethodCallsResult;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.UnsupportedDIOperationException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.wilyassert.Assertion;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Besides answering queries and updates, the class acts as the class-redefinition callback:
 * executeOnRedefinition rebuilds the stored method traces of a redefined class. Several interface
 * methods are fixed stubs that return a constant, do nothing, or return a result with status 105.
 */
public class DatabaseQueryDelegate implements IDynamicInstrumentationDelegate, IClassRedefinitionCallback , IDynamicInstrumentationDatabaseConstants {
	/**
	 * Used in place of a null label when infos are built from method_trace rows and when infos are
	 * grouped by label, so label keys are never null.
	 */
	private static final String kUndefinedLabelName = "Undefined";
	/**
	 * Holds the same text that logAggregateMethodTracer compares against literally; tracers with
	 * this name are not written to the store.
	 */
	private static final String kAnchorTracerName = "ConditionalAnchorTracer";
	/**
	 * Tag passed with every feedback message from this class, so its trace, debug and error output
	 * can be switched and filtered as one unit.
	 */
	private static final Module kModule = new Module("DatabaseQueryDelegate");
	/**
	 * directive_id takes its DEFAULT, then eleven placeholders follow in a fixed order: type,
	 * class id, method id, resource, tracer type, group, label, is_active, is_permanent, a tenth
	 * value, and the calling method id or NULL. addInstrumentation, createPermanentDirective and
	 * setGroupDirective all depend on this order. Tracer directives bind -1 as the tenth value,
	 * and groups bind their static-active value there.
	 */
	private static final String kInsertIntoDirectivesValuesDefault = "insert into directive values (DEFAULT, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * Yields twelve columns in the order getDatabaseTracerDirectiveInfo reads them. The only
	 * placeholder is is_active, and every caller binds 0, so only active directives come back.
	 * Type 1 (group rows) is left out here. The left joins keep directives that have no calling
	 * method; their two calling columns are then null.
	 */
	private static final String kSelectDirectives = "select directive.directive_id, calledClassTable.class_name, calledMethodTable.method_name, directive.resource_name, directive.tracer_type, directive.group_name, directive.is_permanent, directive.label, directive.directive_type, calledClassTable.is_Interface, callingClassTable.class_name as calling_Class_name, callingMethodTable.method_name as calling_method_name from directive join method as calledMethodTable on directive.method_id = calledMethodTable.method_id join class as calledClassTable on calledClassTable.class_id = calledMethodTable.class_id left join method as callingMethodTable on directive.calling_method_id = callingMethodTable.method_id left join class as callingClassTable on callingClassTable.class_id = callingMethodTable.class_id where directive.is_active = ? and (directive.directive_type = 0 or directive.directive_type = 2 or directive.directive_type = 3 or directive.directive_type = 4 or directive.directive_type = 5 or directive.directive_type = 6)";
	/**
	 * Each derived query appends placeholders after the is_active one. Group name, id and label
	 * each go at index 2. For the class-and-method variant, class goes at 2 and method at 3.
	 */
	private static final String kSelectDirectivesByGroupName = kSelectDirectives + " and directive.Group_name = ?";
	/**
	 * Yields six columns for getDatabaseGroupDirectiveInfo. It has no placeholder and no is_active
	 * filter, so inactive group rows are listed too.
	 */
	private static final String kSelectGroupDirectives = "select directive.directive_id, directive.Group_name, directive.label, directive.is_Permanent, directive.is_Active, directive.is_static_active from directive where directive.directive_type = 1";
	private static final String kSelectGroupDirectivesByName = kSelectGroupDirectives + " and directive.Group_Name = ?";
	private static final String kSelectDirectivesById = kSelectDirectives + " and directive.directive_id = ?";
	private static final String kSelectDirectivesByLabel = kSelectDirectives + " and directive.label = ? ";
	private static final String kSelectDirectivesByClassAndMethod = kSelectDirectives + " and calledClassTable.class_name = ? and calledMethodTable.method_name = ? ";
	private static final String kSelectGroupDirectivesByLabel =  kSelectGroupDirectives + " and directive.label = ? ";
	
	/**
	 * Yields fourteen columns in the order extractFullInstrumentationInfoFromResultSet reads them.
	 * directive is left-joined on resource, tracer name and method, so a method_trace row with no
	 * matching directive still appears, with null directive columns. Callers append " where " plus
	 * one or more clause constants.
	 */
	private static final String kSelectInstrumentationInfo = "select distinct method_trace.tracer_name, method_trace.tracer_resource, method_trace.tracer_group_name, method_trace.tracer_parameters, directive.Label, class.Class_name, method.Method_name, directive.is_active, directive.is_permanent, directive.directive_id, class.is_Interface, directive.directive_type, callingClassTable.class_name as calling_Class_name, callingMethodTable.method_name as calling_method_name "
		+ " from method_trace left join directive on directive.resource_name = method_trace.tracer_resource and method_trace.tracer_name = directive.tracer_type and directive.method_id = method_trace.method_id "
		+ " join method on method_trace.method_id = method.method_id join class on class.class_id = method.class_id"
		+ " left join method as callingMethodTable on directive.calling_method_id = callingMethodTable.method_id left join class as callingClassTable on callingClassTable.class_id = callingMethodTable.class_id";
	/**
	 * Binds the method name before the class name, so each setStatementParameters must bind in
	 * that order.
	 */
	private static final String kSelectInstrumentationInfoByClassAndMethodClause = " method.method_name = ? and class.class_name = ? ";
	/**
	 * Five placeholders in order: method, class, tracer name, tracer resource, tracer group.
	 */
	private static final String kSelectInstrumentationInfoByAllDetailsClause = " method.method_name = ? and class.class_name = ?  and method_trace.tracer_name = ? and method_trace.tracer_resource = ? and method_trace.tracer_group_name = ?";
	private static final String kSelectInstrumentationInfoByLabelClause = " directive.label = ? ";
	private static final String kSelectInstrumentationInfoByGroupClause = " method_trace.tracer_group_name = ? ";
	/**
	 * Callers bind 0 here to keep only active directives.
	 */
	private static final String kSelectInstrumentationInfoActiveClause = " directive.is_active = ? ";
	private static final String kSelectInstrumentationInfoActiveClauseForByClassAndMethodClause = " directive.is_active = ? ";
	/**
	 * Paired with the class-and-method clause so that, when inactive directives are filtered out,
	 * trace rows that have no directive at all are still returned.
	 */
	private static final String kSelectInstrumentationInfoNullActiveClauseForByClassAndMethodClause = " directive.is_active is null ";
	
	//------------------------------------------------------------
	//- Class PermanentDirectiveInfo
	//------------------------------------------------------------
	
	private static class PermanentDirectiveInfo {
		private final IClassName iClassName;
		private final IMethodName iMethodName;
		private final String labelName;
		private final String resourceName;
		private final String tracerType;
		private final String groupName;
		private final IClassName iCallingClassName;
		private final IMethodName iCallingMethodName;

		/**
		 * Immutable bundle of the createPermanentDirective arguments, handed to
		 * checkAndInitializeClass. When the class cannot be found for instrumentation, its class,
		 * method, tracer type, group and resource are written to a memory log as a permanent
		 * directive.
		 */
		public PermanentDirectiveInfo(IClassName iClassName, IMethodName iMethodName, String labelName, String resourceName,
				String tracerType, String groupName, IClassName iCallingClassName,
				IMethodName iCallingMethodName) {
			super();
			this.iClassName = iClassName;
			this.iMethodName = iMethodName;
			this.labelName = labelName;
			this.resourceName = resourceName;
			this.tracerType = tracerType;
			this.groupName = groupName;
			this.iCallingClassName = iCallingClassName;
			this.iCallingMethodName = iCallingMethodName;
		}
	}
	
	//------------------------------------------------------------
	//- Class GetInstrumentationInfoHelper
	//------------------------------------------------------------
	
	private abstract class GetInstrumentationInfoHelper {
		
		/**
		 * getInstrumentationWithHelper calls these steps in order: preflight, getStatementString,
		 * setStatementParameters, extractInfo, postflight. An error from preflight stops the run
		 * before any SQL runs. postflight runs only when the transaction succeeded.
		 * setStatementParameters must bind exactly the placeholders that getStatementString
		 * produced.
		 */
		public abstract InstrumentationInfoResult preflight();
		public abstract String getStatementString();
		public abstract void setStatementParameters(PreparedStatement s) throws SQLException;
		public abstract void extractInfo(List<InstrumentationInfo> infos, ResultSet rs) throws SQLException;
		public abstract void postflight(InstrumentationInfoResult result, List<InstrumentationInfo> infos);
		
		/**
		 * Reads every row of a kSelectInstrumentationInfo result into one InstrumentationInfo
		 * each, appending to infos in row order.
		 */
		protected void extractFullInstrumentationInfoFromResultSet(List<InstrumentationInfo> infos, ResultSet rs) throws SQLException {
			while (rs.next()) {
				// Types 4, 5 and 6 get the conditional subclass so the calling class and method
				// from columns 13 and 14 can be attached.
				int directiveType = rs.getInt(12);
				InstrumentationInfo info = null;
				if (directiveType == 4 || directiveType == 5 || directiveType == 6) {
					info = new ConditionalInstrumentationInfo();
				} else {
					info = new InstrumentationInfo();
				}
				
				String className = rs.getString(6);
				String methodName = rs.getString(7);
				// JDBC getInt returns 0 for SQL NULL, so a trace row with no matching directive
				// reads as active here.
				boolean isActive = rs.getInt(8) == 0;
				//note: if is_Permanent is NULL or anything but permanent (0) or temporary (1), it is preserved.
				int instrumentationStatus = rs.getInt(9);
				// 0 gives permanent and 1 gives temporary; any other stored value leaves both
				// flags false.
				boolean isPermanent = instrumentationStatus == 0 ? true : false;
				boolean isTemporary = instrumentationStatus == 1 ? true : false;
				
				info.setActive(isActive);
				info.setPermanent(isPermanent);
				info.setTemporary(isTemporary);
				info.setClassName(className);
				info.setMethodName(methodName);
				String labelName = rs.getString(5);
				if (labelName == null) {
					labelName = kUndefinedLabelName;
				}
				info.setLabelName(labelName);
				// Columns 1 to 3 come from method_trace: tracer name becomes the tracer type,
				// tracer resource becomes the resource name, and tracer group becomes the group.
				String tracerName = rs.getString(1);
				info.setTracerType(tracerName);
				String tracerParameter = rs.getString(2);
				info.setResourceName(tracerParameter);
				String tracerGroup = rs.getString(3);
				info.setGroupName(tracerGroup);
				// The directive id from column 10 is stored as the line number. Later updates such
				// as label, status and permanence use that value as directive_id.
				int lineNumber = rs.getInt(10);
				info.setLineNumber(lineNumber);
				
				// Types 2 and 6 are inherited, and types 3 and 5, or any interface class, affect
				// the class tree. So 5 and 6 combine the conditional form with one of these
				// traits.
				info.setInherited(directiveType == 2 || directiveType == 6);
				boolean isInterface = rs.getInt(11) == 1;
				info.setAffectingClassTree(isInterface || directiveType == 3 || directiveType == 5);
				if (info instanceof ConditionalInstrumentationInfo) {
					((ConditionalInstrumentationInfo) info).setCallingClassName(rs.getString(13));
					((ConditionalInstrumentationInfo) info).setCallingMethodName(rs.getString(14));
				}
				infos.add(info);
			}
		}

	}
	
	//------------------------------------------------------------
	//- Class DatabaseQueryDelegate
	//------------------------------------------------------------
	
	private boolean fCanRun = true;
	/**
	 * Set by initialize through setTransformer. getRepositoryName, isEnabled, logClassTracers and
	 * checkAndInitializeClass read it, and checkAndInitializeClass returns status 106 while it is
	 * null.
	 */
	private IDynamicInstrumentationTransformer fTransformer;

	/**
	 * Method getMethodCalls.
	 * @param metric
	 * @return DynamicInstrumentationResult
	 */
	public DynamicInstrumentationResult getMethodCalls(String metric) {
		// Filled inside the transaction and attached to the result only if the transaction
		// reported no error, so a failed query never publishes a partial list.
		final List list = new ArrayList();
		final MethodCallsResult result = new MethodCallsResult();
		result.importAll(new CompilerLogDatabaseTransaction(ConnectionManager.Instance()) {

			protected void defineTransaction() throws SQLException {
				ICompilerPersonality personality = NativePersonality.getNativePersonality();

				// LIKE is used without adding wildcards, so a row matches when tracer_parameters
				// equals "name=" plus metric, unless metric itself contains % or _.
				String tracerName = "name=" + metric;
				String statement = "select distinct methodcall.class_name, methodcall.method_name, methodcall.METHOD_TYPE from method_trace join method on method_trace.method_id = method.method_id join class on method.class_id = class.class_id join methodcall on methodcall.method_id = method.method_id where method_trace.tracer_parameters like ?";

				PreparedStatement s = getPreparedStatement(statement);
				s.setString(1, tracerName);
				ResultSet rs = s.executeQuery();
				while (rs.next()) {
					String className = rs.getString(1);
					String methodName = rs.getString(2);
					String methodType = rs.getString(3);
					try {
						// Names are parsed through the native personality. A row whose class or
						// method name is invalid is printed and skipped, and the remaining rows
						// are still read.
						IClassName iClassName = personality.getClassSchemaPolicy().getClassName(className);
						IMethodName iMethodName = personality.getClassSchemaPolicy().getMethodName(methodName);
						// The second element is the name-and-signature string with the METHOD_TYPE
						// column text appended directly, with no separator.
						DynamicInstrumentationResult.ClassMethodPair pair = new DynamicInstrumentationResult.ClassMethodPair(iClassName.getReflectionFriendlyQualifiedNameString(), iMethodName.getNameAndSignatureString() + methodType);
						list.add(pair);
					} catch (InvalidClassNameException e) {
						e.printStackTrace();
					} catch (InvalidMethodDescriptorException e) {
						e.printStackTrace();
					} catch (InvalidMethodNameException e) {
						e.printStackTrace();
					}
				}
				feedback.trace(kModule, "getMethodCalls complete");
			}

		}.executeTransaction());
		if (!result.isError()) {
			result.setMethodCalls(list);
		}
		return result;

	}

	/**
	 * Method getDynamicDirectiveCollection.
	 * @return DynamicDirectivesResult
	 */
	public DynamicDirectivesResult getDynamicDirectiveCollection() {
		// Both queries run in one transaction. Active tracer directives come first in the list,
		// followed by every group directive whatever its active state.
		final List list = new ArrayList();
		DynamicDirectivesResult result = new DynamicDirectivesResult();
		result.importAll(new CompilerLogDatabaseTransaction(ConnectionManager.Instance()) {
			protected void defineTransaction() throws SQLException {
				PreparedStatement s = getPreparedStatement(kSelectDirectives);
				// 0 selects only active tracer directives.
				s.setInt(1, 0);
				ResultSet rs = s.executeQuery();
				while (rs.next()) {
					DatabaseDirectiveInfo info = getDatabaseTracerDirectiveInfo(rs);
					list.add(info);
				}
				s = getPreparedStatement(kSelectGroupDirectives);
				rs = s.executeQuery();
				
				while (rs.next()) {
					DatabaseDirectiveInfo info = getDatabaseGroupDirectiveInfo(rs);
					list.add(info);
				}
				
				feedback.trace(kModule, "getDynamicDirectiveCollection complete");
			}
			
		}.executeTransaction());
		if (!result.isError()) {
			result.setDynamicDirectiveCollection(list);
		}
		return result;
	}

	/**
	 * Returns the single active, non-group directive with this id. Group rows cannot be found this
	 * way because kSelectDirectives excludes type 1.
	 */
	public DynamicDirectivesResult getDynamicDirectiveById(final int id) {
		
		final List list = new ArrayList();
		DynamicDirectivesResult result = new DynamicDirectivesResult();
		result.importAll(new CompilerLogDatabaseTransaction(ConnectionManager.Instance()) {
			protected void defineTransaction() throws SQLException {
				
				PreparedStatement s = getPreparedStatement(kSelectDirectivesById);
				s.setInt(1, 0);
				s.setInt(2, id);
				ResultSet rs = s.executeQuery();
				while (rs.next()) {
					DatabaseDirectiveInfo info = getDatabaseTracerDirectiveInfo(rs);
					list.add(info);
				}
				feedback.trace(kModule, "getDynamicDirectiveById complete");
			}
			
		}.executeTransaction());
		// An empty list becomes an error carrying an SQLException, so callers can tell a missing
		// or inactive id apart from a failed query, which keeps its own error.
		if (!result.isError() && list.size() > 0) {
			result.setDynamicDirectiveCollection(list);
		}
		else if (!result.isError() && list.size() == 0) {
			result.setException(new SQLException("Cannot find directive with id = " + id));
		}
		return result;
	}
	
	public DynamicDirectivesResult getDynamicDirectiveCollectionByLabel(final String label) {
		
		// A null label means no filter, and the full collection, groups included, is returned.
		if (label == null) {
			return getDynamicDirectiveCollection();
		}
		
		final List list = new ArrayList();
		DynamicDirectivesResult result = new DynamicDirectivesResult();
		result.importAll(new CompilerLogDatabaseTransaction(ConnectionManager.Instance()) {
			protected void defineTransaction() throws SQLException {
				
				PreparedStatement s = getPreparedStatement(kSelectDirectivesByLabel);
				s.setInt(1, 0);
				s.setString(2, label);
				
				ResultSet rs = s.executeQuery();
				while (rs.next()) {
					DatabaseDirectiveInfo info = getDatabaseTracerDirectiveInfo(rs);
					list.add(info);
				}
		    	
				// Group directives with the same label are appended after the tracer directives.
				s = getPreparedStatement(kSelectGroupDirectivesByLabel);
				s.setString(1, label);
				rs = s.executeQuery();
		    	
				while (rs.next()) {
					DatabaseDirectiveInfo info = getDatabaseGroupDirectiveInfo(rs);
					list.add(info);
				}
				
				feedback.trace(kModule, "getDynamicDirectiveByLabel complete");
			}
			
		}.executeTransaction());
		// With no match the collection stays unset rather than empty, so callers such as
		// makePermanent test it for null.
		if (!result.isError() && list.size() > 0) {
			result.setDynamicDirectiveCollection(list);
		}
		
		return result;
	}
	
	/**
	 * Matches class_name and method_name exactly against the package-and-name string and the
	 * name-and-signature string. Only active tracer directives are searched; group rows are not.
	 */
	public DynamicDirectivesResult getDynamicDirectiveCollectionByClassMethod(IClassName iClassName, IMethodName iMethodName) {
		
		final List list = new ArrayList();
		final String className = iClassName.getPackageAndNameString();
		final String methodName = iMethodName.getNameAndSignatureString();
		DynamicDirectivesResult result = new DynamicDirectivesResult();
		result.importAll(new CompilerLogDatabaseTransaction(ConnectionManager.Instance()) {
			protected void defineTransaction() throws SQLException {
				
				PreparedStatement s = getPreparedStatement(kSelectDirectivesByClassAndMethod);
				s.setInt(1, 0);
				s.setString(2, className);
				s.setString(3, methodName);
				
				ResultSet rs = s.executeQuery();
				while (rs.next()) {
					DatabaseDirectiveInfo info = getDatabaseTracerDirectiveInfo(rs);
					list.add(info);
				}
				
				feedback.trace(kModule, "getDynamicDirectiveCollectionByClassMethod complete");
			}
			
		}.executeTransaction());
		if (!result.isError() && list.size() > 0) {
			result.setDynamicDirectiveCollection(list);
		}
		return result;
	}

	/**
	 * Sets the label of a directive.
	 * @param id
	 * @param label
	 */
	public DynamicDirectivesResult setDynamicDirectiveLabel(final int id, final String label) {
		// The update is not checked for an affected row, so an unknown id still gives a success
		// result.
		DynamicDirectivesResult result = new DynamicDirectivesResult();
		result.importAll(new CompilerLogDatabaseTransaction(ConnectionManager.Instance()) {
			protected void defineTransaction() throws SQLException {
				final String statementName = "update directive set label = ? where directive_id = ?";
				PreparedStatement createClass = getPreparedStatement(statementName);
				
				createClass.setInt(2, id);	//where clause
				createClass.setString(1, label);	//set clause
				
				createClass.execute();
				feedback.trace(kModule, "setDynamicDirectiveLabel complete");
			}
		}.executeTransaction());
		return result;
	}
	
	/**
	 * Sets the active status of a directive.
	 * @param id
	 * @param status
	 */
	public DynamicDirectivesResult setDynamicDirectiveStatus(final int id, final int status) {
		
		// status is written unchanged into is_active; the rest of the class uses 0 for active and
		// 1 for inactive.
		DynamicDirectivesResult result = new DynamicDirectivesResult();
		result.importAll(new CompilerLogDatabaseTransaction(ConnectionManager.Instance()) {
			protected void defineTransaction() throws SQLException {
				final String statementName = "update directive set is_active = ? where directive_id = ?";
				PreparedStatement createClass = getPreparedStatement(statementName);
				
				createClass.setInt(2, id);	//where clause
				createClass.setInt(1, status);	//set clause
				
				createClass.execute();
				
				feedback.trace(kModule, "setDynamicDirectiveStatus complete");
			}
			
		}.executeTransaction());
		return result;
	}
	
	/**
	 * Deactivates the directive only if it is stored as temporary (is_Permanent 1). A permanent or
	 * preserved directive is left untouched.
	 */
	public DynamicDirectivesResult setTemporaryDynamicDirectiveNotActive(final int id) {
		DynamicDirectivesResult result = new DynamicDirectivesResult();
		// A one-element array lets the anonymous transaction hand its update count back out, since
		// it cannot assign a local variable.
		final int[] updateCount = new int[1];
		result.importAll(new CompilerLogDatabaseTransaction(ConnectionManager.Instance()) {
			protected void defineTransaction() throws SQLException {
				final String statementName = "update directive set is_active = ? where directive_id = ? and is_Permanent = ?";
				PreparedStatement createClass = getPreparedStatement(statementName);
				
				createClass.setInt(2, id);	//where clause
				createClass.setInt(1, 1);	//set clause
				createClass.setInt(3, 1);	//where clause
				updateCount[0] = createClass.executeUpdate();
				
				feedback.trace(kModule, "setDynamicDirectiveStatus complete");
			}
		}.executeTransaction());
		// Zero updated rows covers a non-temporary directive, an unknown id and a failed
		// transaction alike; each gets status 114.
		if (updateCount[0] == 0){
			result.setStatus(114);
		}
		return result;
	}
	
	public DynamicDirectivesResult setDynamicDirectivePermanent(final DatabaseDirectiveInfo info) {
		DynamicDirectivesResult result = new DynamicDirectivesResult();
		// Computed before the transaction from the info's tracer type and whether it has a calling
		// class. makePermanent recomputes the same value to refresh its in-memory copy.
		final String newDirectiveType = getPermanentDirectiveType(info);
		
		result.importAll(new CompilerLogDatabaseTransaction(ConnectionManager.Instance()) {
			protected void defineTransaction() throws SQLException {
				// The info's line number holds the directive id. Clearing calling_method_id
				// detaches the directive from its calling method once it is permanent.
				final String statementName = "update directive set is_permanent = ?, tracer_type = ?, calling_method_id = null where directive_id = ?";
				PreparedStatement createClass = getPreparedStatement(statementName);
				
				createClass.setInt(1, 0);	//set clause
				createClass.setString(2, newDirectiveType); //set clause
				createClass.setInt(3, info.getLineNumber());	//where clause
				createClass.execute();

				// One statement runs three times, and each run changes the row only if its current
				// type matches: 4 becomes 0, 6 becomes 2, and 5 becomes 3. None of the new types
				// is one of the old ones, so at most one run changes a row. For example, type 6
				// ends as 2, and type 3 is left alone.
				createClass = getPreparedStatement("Update directive type", "update directive set directive_type = ? where directive_id = ? and directive_type = ?");
				createClass.setInt(1, 0);	//set clause
				createClass.setInt(3, 4);	//where clause
				createClass.setInt(2, info.getLineNumber());	//where clause
				createClass.execute();

				createClass.setInt(1, 2);	//set clause
				createClass.setInt(3, 6);	//where clause
				createClass.setInt(2, info.getLineNumber());	//where clause
				createClass.execute();

				createClass.setInt(1, 3);	//set clause
				createClass.setInt(3, 5);	//where clause
				createClass.setInt(2, info.getLineNumber());	//where clause
				createClass.execute();
				
				feedback.trace(kModule, "setDynamicDirectivePermanent complete");
			}
			
		}.executeTransaction());
		return result;
	}

	private String getPermanentDirectiveType(final DatabaseDirectiveInfo info) {
		String dynamicType = info.getTracerType();
		boolean isConditional = info.getCallingClassName() != null;
		return getPermanentDirectiveType(dynamicType, isConditional);
	}

	/**
	 * Strips a leading "Dynamic" and adds "Conditional" when there is a calling class. For
	 * example, "DynamicX" gives "X", or "ConditionalX" if conditional. null and names without the
	 * prefix come back unchanged.
	 */
	private String getPermanentDirectiveType(String dynamicType, boolean isConditional) {
		if (dynamicType != null && dynamicType.startsWith("Dynamic")) {
			dynamicType = dynamicType.substring("Dynamic".length());
			if (isConditional) {
				dynamicType = "Conditional" + dynamicType;
			}
		}
		return dynamicType;
	}

	/**
	 * Shared driver for every helper-based query: check, build and bind the statement, read rows
	 * into infos in one transaction, then let the helper publish them.
	 */
	private InstrumentationInfoResult getInstrumentationWithHelper(final GetInstrumentationInfoHelper helper) {
		// preflight returns either the class check result or a fresh status-0 result. An error
		// there is returned as is, with no query run.
		InstrumentationInfoResult result = helper.preflight();
		if (result.isError()) {
			return result;
		}
		final List<InstrumentationInfo> infos = new ArrayList<InstrumentationInfo>();
		
		result.importAll(new CompilerLogDatabaseTransaction(ConnectionManager.Instance()) {
			protected void defineTransaction() throws SQLException {
				
				PreparedStatement s = getPreparedStatement(helper.getStatementString());
				helper.setStatementParameters(s);
				ResultSet rs = s.executeQuery();
				helper.extractInfo(infos, rs);
				
				feedback.trace(kModule, "getInstrumentationInfo complete");
			}
			
		}.executeTransaction());
		
		// postflight runs only after a clean transaction, so a failed read never adds infos to the
		// result.
		if (!result.isError()) {
			helper.postflight(result, infos);
		}

		return result;
	}
	

	/**
	 * Finds the trace rows for one exact class, method, tracer, resource and group.
	 * removeInstrumentation calls it with alsoInactive true to report the directives it just
	 * switched off.
	 */
	public InstrumentationInfoResult getInstrumentationInfo(final IClassName iClassName, final IMethodName iMethodName, final String tracerType, final String ResourceName, final String GroupName, final boolean alsoInactive) {
	
		GetInstrumentationInfoHelper helper = new GetInstrumentationInfoHelper() {
		
			public String getStatementString() {
				String result = kSelectInstrumentationInfo + " where " + kSelectInstrumentationInfoByAllDetailsClause;
				if (!alsoInactive) {
					result = result + " and " + kSelectInstrumentationInfoActiveClause;
				}
				return result;
			}

			public void postflight(InstrumentationInfoResult result, List<InstrumentationInfo> infos) {
				result.addIntrumentationInfo(infos);
			}

			public InstrumentationInfoResult preflight() {
				// Makes sure the class has been parsed and its method_trace rows written before
				// they are queried.
				InstrumentationInfoResult result = checkAndInitializeClass(new InstrumentationInfoResult(), iClassName);
				return result;
			}

			public void extractInfo(List<InstrumentationInfo> infos, ResultSet rs) throws SQLException {
				extractFullInstrumentationInfoFromResultSet(infos, rs);
			}

			public void setStatementParameters(PreparedStatement s) throws SQLException {
				final String className = iClassName.getPackageAndNameString();
				final String methodName = iMethodName.getNameAndSignatureString();
				// Binding follows kSelectInstrumentationInfoByAllDetailsClause: method first, then
				// class. Index 6 exists only when the active clause was appended.
				s.setString(1, methodName);
				s.setString(2, className);
				s.setString(3, tracerType);
				s.setString(4, ResourceName);
				s.setString(5, GroupName);
				if (!alsoInactive) {
					s.setInt(6, 0);
				}
			}
					
		};
		return getInstrumentationWithHelper(helper);
	}
	
	/**
	 * Lists everything known for one method: its trace rows, plus any active directive whose
	 * resource did not appear among them.
	 */
	public InstrumentationInfoResult getInstrumentationInfo(final IClassName iClassName, final IMethodName iMethodName, final boolean alsoInactive) {
	
		GetInstrumentationInfoHelper helper = new GetInstrumentationInfoHelper() {
		
			public String getStatementString() {
				String result = kSelectInstrumentationInfo + " where ";
				if (!alsoInactive) {
					// When alsoInactive is false there are five placeholders, bound as method,
					// class, 0, method, class. The second branch keeps trace rows with no
					// directive, whose is_active is null.
					result = result + "(" + kSelectInstrumentationInfoByClassAndMethodClause + " and " + kSelectInstrumentationInfoActiveClause + " ) or ( "
						+ kSelectInstrumentationInfoByClassAndMethodClause + " and " + kSelectInstrumentationInfoNullActiveClauseForByClassAndMethodClause + " )";
				} else {
					result = result + kSelectInstrumentationInfoByClassAndMethodClause;
				}
				return result;

			}

			// Adds each active directive of the method whose resource name matches none of the
			// infos already read. Added entries are marked inactive and carry their permanent,
			// temporary, inherited and tree flags. Matching looks only at resource name.
			public void postflight(InstrumentationInfoResult result, List<InstrumentationInfo> target) {
				
				DynamicDirectivesResult resultFromDirectives = getDynamicDirectiveCollectionByClassMethod(iClassName, iMethodName);
				
				if (!resultFromDirectives.isError() && resultFromDirectives.getDynamicDirectiveCollection() != null) {
					Iterator<DatabaseDirectiveInfo> i = resultFromDirectives.getDynamicDirectiveCollection().iterator();
					while (i.hasNext()) {
						
						DatabaseDirectiveInfo info = i.next();
						boolean activeNotContainedInInfo = true;
						Iterator<InstrumentationInfo> j = target.iterator();
						
						//check if info is already in target
						while (j.hasNext()) {
							InstrumentationInfo infoInTracerResult = j.next();
							if (infoInTracerResult.getResourceName().equals(info.getResourceName())) {
								activeNotContainedInInfo = false;
								break;
							}
						}
						if (activeNotContainedInInfo) {
							InstrumentationInfo additionalInfo = null;
							// Types 4, 5 and 6 need the conditional subclass so the calling class
							// and method can be attached.
							if (info.getDirectiveType() == 4 || info.getDirectiveType() == 5 || info.getDirectiveType() == 6) {
								additionalInfo = new ConditionalInstrumentationInfo();
							} else {
								additionalInfo = new InstrumentationInfo();
							}
							additionalInfo.setActive(false);
							additionalInfo.setClassName(info.getClassName());
							additionalInfo.setGroupName(info.getGroupName());
							additionalInfo.setLabelName(info.getLabel());
							additionalInfo.setLineNumber(info.getLineNumber());
							additionalInfo.setMethodName(info.getMethodName());
							
							additionalInfo.setPermanent(info.isPermanent());
							additionalInfo.setTemporary(info.isTemporary());
	
							additionalInfo.setResourceName(info.getResourceName());
							additionalInfo.setTracerType(info.getTracerType());
							additionalInfo.setInherited(info.getDirectiveType() == 2 || info.getDirectiveType() == 6);
							// Tree-affecting when the class is an interface or the type is 3 or 5,
							// the same rule that extractFullInstrumentationInfoFromResultSet
							// applies to query rows.
							additionalInfo.setAffectingClassTree(info.isInterface() || isAffectingTreeByType(info));
							if (additionalInfo instanceof ConditionalInstrumentationInfo) {
								((ConditionalInstrumentationInfo) additionalInfo).setCallingClassName(info.getCallingClassName());
								((ConditionalInstrumentationInfo) additionalInfo).setCallingMethodName(info.getCallingMethodName());
							}
							target.add(additionalInfo);
						}
					}
				}

				result.addIntrumentationInfo(target);
			}

			public InstrumentationInfoResult preflight() {
				InstrumentationInfoResult result = checkAndInitializeClass(new InstrumentationInfoResult(), iClassName);
				return result;
			}

			public void extractInfo(List<InstrumentationInfo> infos, ResultSet rs) throws SQLException {
				extractFullInstrumentationInfoFromResultSet(infos, rs);
			}

			public void setStatementParameters(PreparedStatement s) throws SQLException {
				final String className = iClassName.getPackageAndNameString();
				final String methodName = iMethodName.getNameAndSignatureString();
				if (!alsoInactive) {
					s.setString(1, methodName);
					s.setString(2, className);
					s.setInt(3, 0);
					s.setString(4, methodName);
					s.setString(5, className);
				} else {
					s.setString(1, methodName);
					s.setString(2, className);
				}
			}
			
		};
		return getInstrumentationWithHelper(helper);
	}

	/**
	 * Method getInstrumentationInfo.
	 * @param alsoInactive
	 * @return InstrumentationInfoResult
	 */
	public InstrumentationInfoResult getInstrumentationInfo(final boolean alsoInactive) {
		// Lists all trace rows, or only those with an active directive when alsoInactive is false.
		GetInstrumentationInfoHelper helper = new GetInstrumentationInfoHelper() {
		
			public String getStatementString() {
				String result = kSelectInstrumentationInfo;
				if (!alsoInactive) {
					result = result + " where " + kSelectInstrumentationInfoActiveClause;
				}
				return result;
			}

			public void postflight(InstrumentationInfoResult result, List<InstrumentationInfo> infos) {
				result.addIntrumentationInfo(infos);
			}

			public InstrumentationInfoResult preflight() {
				// No class is named, so there is nothing to check, and preflight just returns a
				// status-0 result.
				InstrumentationInfoResult result = new InstrumentationInfoResult(0);
				return result;
			}

			public void setStatementParameters(PreparedStatement s) throws SQLException {
				if (!alsoInactive) {
					s.setInt(1, 0);
				}
			}

			public void extractInfo(List<InstrumentationInfo> infos, ResultSet rs) throws SQLException {
				extractFullInstrumentationInfoFromResultSet(infos, rs);
			}
		};
		return getInstrumentationWithHelper(helper);
	}
	

	public InstrumentationInfoResult getInstrumentationInfoByGroup(final String group, final boolean alsoInactive) {
		
		GetInstrumentationInfoHelper helper = new GetInstrumentationInfoHelper() {
		
			// Example: group "G" with alsoInactive false builds "... where tracer_group_name = ?
			// and is_active = ?", with "G" bound at 1 and 0 at 2. A null group drops the group
			// clause.
			public String getStatementString() {
				String result = kSelectInstrumentationInfo;
				if (group != null) {
					result = result + " where " + kSelectInstrumentationInfoByGroupClause;
					if (!alsoInactive) {
						result = result + " and " + kSelectInstrumentationInfoActiveClause;
					}
				} else if (!alsoInactive) {
					result = result + " where " + kSelectInstrumentationInfoActiveClause;
				}
				return result;
			}

			public void postflight(InstrumentationInfoResult result, List<InstrumentationInfo> infos) {
				result.addIntrumentationInfo(infos);
			}

			public InstrumentationInfoResult preflight() {
				InstrumentationInfoResult result = new InstrumentationInfoResult(0);
				return result;
			}

			public void setStatementParameters(PreparedStatement s) throws SQLException {
				if (group != null) {
					s.setString(1, group);
					if (!alsoInactive) {
						s.setInt(2, 0);
					}
				} else if (!alsoInactive) {
					s.setInt(1, 0);
				}
			}

			public void extractInfo(List<InstrumentationInfo> infos, ResultSet rs) throws SQLException {
				extractFullInstrumentationInfoFromResultSet(infos, rs);
			}
		};
		return getInstrumentationWithHelper(helper);
	}
	
	/**
	 * Method getInstrumentationInfoByLabel.
	 * @param label
	 * @param alsoInactive
	 * @return InstrumentationInfoResult
	 */
	public InstrumentationInfoResult getInstrumentationInfoByLabel(final String label, final boolean alsoInactive) {
		// With a label, returns that label's infos keyed by label. Without a label, returns only
		// the set of label names.
		GetInstrumentationInfoHelper helper = new GetInstrumentationInfoHelper() {
		
			public String getStatementString() {
				String result = kSelectInstrumentationInfo;
				if (label != null) {
					result = result + " where " + kSelectInstrumentationInfoByLabelClause;
					if (!alsoInactive) {
						result = result + " and " + kSelectInstrumentationInfoActiveClause;
					}
				} else if (!alsoInactive) {
					result = result + " where " + kSelectInstrumentationInfoActiveClause;
				}
				return result;
			}

			// extractFullInstrumentationInfoFromResultSet has already replaced null labels with
			// "Undefined", so the null checks here act as a second guard.
			public void postflight(InstrumentationInfoResult result, List<InstrumentationInfo> infos) {
				if (label != null) {
					Iterator<InstrumentationInfo> i = infos.iterator();
					while (i.hasNext()) {
						InstrumentationInfo info = i.next();
						String key = info.getLabelName();
						if (key == null) {
							key = kUndefinedLabelName;
						}
						result.addInstrumentationInfo(key, info);
					}
				} else {
					Set<String> labels = new HashSet<String>();
					Iterator<InstrumentationInfo> i = infos.iterator();
					while (i.hasNext()) {
						InstrumentationInfo info = i.next();
						String key = info.getLabelName();
						if (key == null) {
							key = kUndefinedLabelName;
						}
						// The label given to directives added without an explicit label is left
						// out of the label list.
						if (!key.equals(getTemporaryLabel())) {
							labels.add(key);
						}
					}
					result.setLabels(labels);
				}
			}

			public InstrumentationInfoResult preflight() {
				InstrumentationInfoResult result = new InstrumentationInfoResult(0);
				return result;
			}

			public void setStatementParameters(PreparedStatement s) throws SQLException {
				if (label != null) {
					s.setString(1, label);
					if (!alsoInactive) {
						s.setInt(2, 0);
					}
				} else if (!alsoInactive) {
					s.setInt(1, 0);
				}
			}

			public void extractInfo(List<InstrumentationInfo> infos, ResultSet rs) throws SQLException {
				extractFullInstrumentationInfoFromResultSet(infos, rs);
			}
		};
		return getInstrumentationWithHelper(helper);
	}
	
	/**
	 * Runs the class check first, then deletes method_trace rows by class id. Every trace row of
	 * the class goes, and the method name is used only to resolve the ids.
	 */
	public DynamicInstrumentationResult cleanTransientData(final IClassName className, final IMethodName methodName) {
		DynamicInstrumentationResult result = checkAndInitializeClass(new DynamicInstrumentationResult(), className);
		if (result.isError()) {
			return result;
		}
		result.importAll(new CompilerLogDatabaseTransaction(ConnectionManager.Instance()) {
			protected void defineTransaction() throws SQLException {
				ClassMethodId id = getClassMethodId(className.getContainerAndPackageAndNameString(), methodName.getNameAndSignatureString());
				PreparedStatement s = null;
				s = getPreparedStatement("delete from method_trace where class_id = ?");
				s.setInt(1, id.getClassId());
				s.execute();
				// The update count is read only when tracing is on, since it is used only for the
				// message.
				if (feedback.isTraceEnabled(kModule)) {
					int deletedRows = s.getUpdateCount();
					feedback.trace(kModule, "cleanTransientData complete: " + deletedRows + " rows deleted");
				}
			}
		}.executeTransaction());
		return result;
	}

	/**
	 * Deletes every method_trace row of the class. executeOnRedefinition calls it before
	 * re-logging the tracers of a redefined class.
	 */
	public DynamicInstrumentationResult cleanTransientClassData(final IClassName className) {
		DynamicInstrumentationResult result = checkAndInitializeClass(new DynamicInstrumentationResult(), className);
		if (result.isError()) {
			return result;
		}
		result.importAll(new CompilerLogDatabaseTransaction(ConnectionManager.Instance()) {
			protected void defineTransaction() throws SQLException {
				ClassMethodId id = getClassId(className.getContainerAndPackageAndNameString());
				PreparedStatement s = null;
				s = getPreparedStatement("delete from method_trace where class_id = ?");
				s.setInt(1, id.getClassId());
				s.execute();
				if (feedback.isTraceEnabled(kModule)) {
					int deletedRows = s.getUpdateCount();
					feedback.trace(kModule, "cleanTransientClassData complete: " + deletedRows + " rows deleted");
				}
			}
		}.executeTransaction());
		return result;
	}


	/**
	 * Relabels every active, non-interface directive matching all six fields exactly. The result
	 * lists each one under the new label as active and, if it had one, under the old label as
	 * inactive, so a caller can move it between labels. With no match the result is empty with
	 * status 0.
	 */
	public InstrumentationInfoResult assignLabel(IClassName className, IMethodName methodName, final String labelName, String resourceName, String tracerType, String groupName) {
		InstrumentationInfoResult result = null;
		DynamicDirectivesResult collectionResult = getDynamicDirectiveCollection();
		if (!collectionResult.isError()) {
			result = new InstrumentationInfoResult(0);
			Iterator<DatabaseDirectiveInfo> i = collectionResult.getDynamicDirectiveCollection().iterator();
			while (i.hasNext()) {
				DatabaseDirectiveInfo info = i.next();
				if (!info.isInterface() && info.getClassName().equals(className.getPackageAndNameString()) && info.getMethodName().equals(methodName.getNameAndSignatureString())
					&& info.getResourceName().equals(resourceName) && info.getTracerType().equals(tracerType) && info.getGroupName().equals(groupName)) {
					
					//the new label should contain the directive, and the old one should lose it.
					String oldLabel = info.getLabel();
					// Each match is relabelled in its own transaction, and the returned result is
					// not checked.
					setDynamicDirectiveLabel(info.getLineNumber(), labelName);
					InstrumentationInfo infoResult = null;
					if (info.getDirectiveType() == 4 || info.getDirectiveType() == 5 || info.getDirectiveType() == 6) {
						infoResult = new ConditionalInstrumentationInfo();
					} else {
						infoResult = new InstrumentationInfo();
					}
					infoResult.setActive(true);
					infoResult.setPermanent(info.isPermanent());
					infoResult.setTemporary(info.isTemporary());
					infoResult.setClassName(info.getClassName());
					infoResult.setMethodName(info.getMethodName());
					infoResult.setLabelName(labelName);
					infoResult.setTracerType(info.getTracerType());
					infoResult.setResourceName(info.getResourceName());
					infoResult.setGroupName(info.getGroupName());
					infoResult.setLineNumber(info.getLineNumber());
					result.addInstrumentationInfo(labelName, infoResult);
					
					if (infoResult instanceof ConditionalInstrumentationInfo) {
						((ConditionalInstrumentationInfo) infoResult).setCallingClassName(info.getCallingClassName());
						((ConditionalInstrumentationInfo) infoResult).setCallingMethodName(info.getCallingMethodName());
					}
					if (oldLabel != null) {
						InstrumentationInfo infoOldLabel = null;
						if (info.getDirectiveType() == 4 || info.getDirectiveType() == 5 || info.getDirectiveType() == 6) {
							infoOldLabel = new ConditionalInstrumentationInfo();
						} else {
							infoOldLabel = new InstrumentationInfo();
						}
						infoOldLabel.setActive(false);
						infoOldLabel.setPermanent(info.isPermanent());
						infoOldLabel.setClassName(info.getClassName());

						infoOldLabel.setMethodName(info.getMethodName());
						infoOldLabel.setLabelName(oldLabel);
						infoOldLabel.setTracerType(info.getTracerType());
						infoOldLabel.setResourceName(info.getResourceName());
						infoOldLabel.setGroupName(info.getGroupName());
						infoOldLabel.setLineNumber(info.getLineNumber());
						if (infoOldLabel instanceof ConditionalInstrumentationInfo) {
							((ConditionalInstrumentationInfo) infoOldLabel).setCallingClassName(info.getCallingClassName());
							((ConditionalInstrumentationInfo) infoOldLabel).setCallingMethodName(info.getCallingMethodName());
						}
						result.addInstrumentationInfo(oldLabel, infoOldLabel);
					}

				}
			}
		} else {
			// When the directives cannot be read, the status is 100 and the underlying errors are
			// imported.
			result = new InstrumentationInfoResult(100);
			result.importAll(collectionResult);
		}
		return result;
	}

	public DynamicInstrumentationResult getAvailableTracers(IClassName className, IMethodName methodName) {
		// Returns the shared not-implemented result without running any query.
		return DynamicInstrumentationResult.kNotImplemented;
	}

	public InstrumentationInfoResult addInstrumentation(IClassName iClassName, IMethodName iMethodName, final String resourceName, String tracerType, final String groupName, final int status, final int type, IClassName callingClassName, IMethodName callingMethodName) {
		// Callers that give no label get the temporary label, which getInstrumentationInfoByLabel
		// hides from its label list.
		return addInstrumentation(iClassName, iMethodName, getTemporaryLabel(), resourceName, tracerType, groupName, status, type, callingClassName, callingMethodName);
	}
	
	private String getTemporaryLabel() {
		return "@Temporary Label Prefix@";
	}

	/**
	 * Stores a new active directive, asks the transformer to apply it and reports both it and any
	 * active directive already present for the same method, resource and group. Status 0 stores a
	 * permanent directive, and 1 a temporary one.
	 */
	public InstrumentationInfoResult addInstrumentation(final IClassName iClassName, final IMethodName iMethodName, final String labelName, final String resourceName, String tracerType, final String groupName, final int status, final int type, IClassName iCallingClassName, IMethodName iCallingMethodName) {
		final InstrumentationInfoResult result = checkAndInitializeClass(new InstrumentationInfoResult(), iClassName);
		if (result.isError()) {
			return result;
		}
		final String className = iClassName.getContainerAndPackageAndNameString();
		final String methodName = iMethodName.getNameAndSignatureString();
		// A non-null calling class makes the directive conditional for tracer-type naming. A
		// calling id is stored only when both calling names are given.
		final String callingClassName = (iCallingClassName == null ? null : iCallingClassName.getContainerAndPackageAndNameString());
		final String callingMethodName = (iCallingMethodName == null? null : iCallingMethodName.getNameAndSignatureString());
		// One-element holders let the anonymous transaction pass an error message and the new
		// directive id back out.
		final String[] errors = new String[1];
		final int[] ids = new int[1];
		final List duplicatedIds = new ArrayList();
		String filteredTracerType = tracerType;
		// Permanent directives are stored under the prefix-stripped tracer type, though the
		// returned info still reports the tracerType passed in.
		if (status == 0) {
			//permanent directives are stored with the non-dynamic tracer type
			boolean isConditional = callingClassName != null;
			filteredTracerType = getPermanentDirectiveType(filteredTracerType, isConditional);
		}
		final String directiveTracerType = filteredTracerType;
		
		result.importAll(new CompilerLogDatabaseTransaction(ConnectionManager.Instance()) {
			protected void defineTransaction() throws SQLException {
				// tryStoreClassAndMethod looks up or stores the class and method and returns their
				// ids. A null id turns into the "Unable to find class" error.
				ClassMethodId id = tryStoreClassAndMethod(className, methodName, null, 1, 1);
				ClassMethodId callingId = null;
				if (callingClassName != null && callingMethodName != null) {
					callingId = tryStoreClassAndMethod(callingClassName, callingMethodName, null, 1, 1);
				}
				//we have obtained the class and method number, now we must insert
				if (id != null) {
					//collect the active directives that already exist for this method
					PreparedStatement s = getPreparedStatement("Select directive_id,  tracer_type, label, is_permanent, directive_type from directive where class_id = ? and method_id = ? and resource_name = ? and group_name = ? and is_active = ?");
					s.setInt(1, id.getClassId());
					s.setInt(2, id.getMethodId());
					s.setString(3, resourceName);
					s.setString(4, groupName);
					s.setInt(5, 0);
					
					ResultSet existingDirectives = s.executeQuery();
					while (existingDirectives.next()) {
						// Five entries per row in a fixed order: type, id, tracer type, label,
						// is_permanent. The loop that builds duplicate infos reads them back in
						// exactly this order, so the two must change together.
						duplicatedIds.add(new Integer(existingDirectives.getInt(5)));
						duplicatedIds.add(new Integer(existingDirectives.getInt(1)));
						duplicatedIds.add(existingDirectives.getString(2));
						duplicatedIds.add(existingDirectives.getString(3));
						duplicatedIds.add(new Integer(existingDirectives.getInt(4)));
					}
					
					s = getPreparedStatement(kInsertIntoDirectivesValuesDefault);
					s.setInt(1, type);
					s.setInt(2, id.getClassId());
					s.setInt(3, id.getMethodId());
					s.setString(4, resourceName);
					s.setString(5, directiveTracerType);
					s.setString(6, groupName);
					s.setString(7, labelName);
					// The directive is inserted active (0), with status as is_permanent and -1 as
					// the tenth value.
					s.setInt(8, 0);
					s.setInt(9, status);
					s.setInt(10, -1);
					
					if (callingId == null) {
						s.setNull(11, Types.INTEGER);
					} else {
						s.setInt(11, callingId.getMethodId());
					}
					s.execute();
					// The generated id is used both for the transformer check and as the line
					// number of the returned info.
					ids[0] = getLastIdCreated();
				} else {
					feedback.debug(kModule, "addDynamicDirective failed for class " + className);
					errors[0] = "Unable to find class " + className + " and method " + methodName;
				}
				
				feedback.trace(kModule, "addDynamicDirective complete");
			}
			
		}.executeTransaction());
		
		if (!result.isError()) {
			// A missing class or method becomes an exception with status 104, and the transformer
			// is not asked.
			if (errors[0] != null) {
				result.setException(new Exception(errors[0]));
				result.setStatus(104);
			}
			//and perform the directive
			else if (!getTransformer().checkDynamicInstrumentationDirective(ids[0], result)) {
				//need to turn it off
				setDynamicDirectiveStatus(ids[0], 1);
				// If the transformer rejects the directive it is switched inactive in a separate
				// transaction and the status becomes 113. The stored row stays.
				result.setStatus(113);
			} else {
				// On success the new directive is reported active, keyed by group name.
				InstrumentationInfo info = null;
				if (type == 4 || type == 5 || type == 6) {
					info = new ConditionalInstrumentationInfo();
				} else {
					info = new InstrumentationInfo();
				}
				info.setActive(true);
				info.setClassName(className);
				info.setGroupName(groupName);
				info.setLabelName(labelName);
				info.setMethodName(methodName);
				info.setPermanent(status == 0);
				info.setTemporary(status == 1);
				info.setResourceName(resourceName);
				info.setTracerType(tracerType);
				info.setLineNumber(ids[0]);
				
				if (info instanceof ConditionalInstrumentationInfo) {
					((ConditionalInstrumentationInfo) info).setCallingClassName(callingClassName);
					((ConditionalInstrumentationInfo) info).setCallingMethodName(callingMethodName);
				}
				
				result.addInstrumentationInfo(groupName, info);
				
				//add in duplicates, but set appropriately where status and duplicate status are permanent or not.
				
				Iterator i = duplicatedIds.iterator();
				// Consumes five list entries per pass, matching the order in which the duplicate
				// rows were collected.
				while (i.hasNext()) {
					InstrumentationInfo infoDuplicate = null;
					Integer duplicatedDirectiveType = (Integer) i.next();
					int duplicatedType = duplicatedDirectiveType.intValue();
					if (duplicatedType == 4 || duplicatedType == 5 || duplicatedType == 6) {
						infoDuplicate = new ConditionalInstrumentationInfo();
					} else {
						infoDuplicate = new InstrumentationInfo();
					}
					Integer duplicateDirectiveId = (Integer) i.next();
					
					infoDuplicate.setClassName(className);
					infoDuplicate.setGroupName(groupName);
					infoDuplicate.setTracerType(i.next().toString());
					infoDuplicate.setLabelName(i.next().toString());
					infoDuplicate.setMethodName(methodName);

					Integer duplicateDirectiveStatus = (Integer) i.next();
					infoDuplicate.setPermanent(duplicateDirectiveStatus.intValue() == 0);
					infoDuplicate.setResourceName(resourceName);
					infoDuplicate.setLineNumber(duplicateDirectiveId);
					
					// A duplicate that may be replaced is switched inactive in the store and
					// reported inactive. Otherwise it stays active alongside the new directive.
					if (allowUpgrade(status, duplicateDirectiveStatus)) {
						setDynamicDirectiveInactive(duplicateDirectiveId);
						infoDuplicate.setActive(false);
					} else {
						infoDuplicate.setActive(true);
					}
					
					if (infoDuplicate instanceof ConditionalInstrumentationInfo) {
					}
					result.addInstrumentationInfo(groupName, infoDuplicate);
				}
				
			}
		}
		return result;
	}

	/**
	 * Decides from the duplicate's is_permanent value. For example, a new permanent (0) replaces a
	 * preserved (2), a new temporary (1) does not replace a preserved one, any new directive
	 * replaces a temporary (1), and a permanent (0) duplicate is kept.
	 */
	private boolean allowUpgrade(int status,
			int duplicateDirectiveStatus) {
		if (duplicateDirectiveStatus == 1) {
			return true; //we upgrade the temporary - no need to keep double
		} else if (duplicateDirectiveStatus == 2) 
		{
			return status == 0; //a preserved directive is only replaced by a permanent one
		}
		return false;
	}

	/**
	 * Lists the methods called from one method, taken from the methodcall rows stored when the
	 * class was processed.
	 */
	public MethodCallsResult getMethodCalls(final IClassName className, final IMethodName methodName) {
		MethodCallsResult result = checkAndInitializeClass(new MethodCallsResult(), className);
		if (result.isError()) {
			return result;
		}
		final List list = new ArrayList();

		result.importAll(new CompilerLogDatabaseTransaction(ConnectionManager.Instance()) {
			protected void defineTransaction() throws SQLException {
				ICompilerPersonality personality = NativePersonality.getNativePersonality();

				// Matches class_name against the package-and-name string, unlike the inserts,
				// which use the container-qualified name.
				PreparedStatement s = getPreparedStatement("select distinct methodcall.class_name, methodcall.method_name, methodcall.METHOD_TYPE from method join class on method.class_id = class.class_id join methodcall on methodcall.method_id = method.method_id where method.method_name = ? and class.class_name = ?");

				s.setString(1, methodName.getNameAndSignatureString());
				s.setString(2, className.getPackageAndNameString());
				ResultSet rs = s.executeQuery();
				while (rs.next()) {
					String className = rs.getString(1);
					String methodName = rs.getString(2);
					String methodType = rs.getString(3);
					try {
						IClassName iClassName = personality.getClassSchemaPolicy().getClassName(className);
						IMethodName iMethodName = personality.getClassSchemaPolicy().getMethodName(methodName);
						DynamicInstrumentationResult.ClassMethodPair pair = new DynamicInstrumentationResult.ClassMethodPair(iClassName.getReflectionFriendlyQualifiedNameString(), iMethodName.getNameAndSignatureString() + methodType);
						list.add(pair);
					} catch (InvalidClassNameException e) {
						e.printStackTrace();
					} catch (InvalidMethodDescriptorException e) {
						e.printStackTrace();
					} catch (InvalidMethodNameException e) {
						e.printStackTrace();
					}
				}
				feedback.trace(kModule, "getMethodCalls complete");
			}

		}.executeTransaction());
		if (!result.isError()) {
			result.setMethodCalls(list);
		}
		return result;

	}

	/**
	 * Always reports active with status 0, without touching the database.
	 */
	public DynamicInstrumentationResult isActive() {
		return new DynamicInstrumentationResult(0).setActive(Boolean.TRUE);
	}

	/**
	 * Switches off (is_active 1) every directive matching the class, method, resource, tracer type
	 * and group. When any row changed, the result carries the matching infos re-read with inactive
	 * ones included.
	 */
	public InstrumentationInfoResult removeInstrumentation(final IClassName iClassName, final IMethodName iMethodName, final String resourceName, final String tracerType, final String groupName, final boolean redefineTree) {
		InstrumentationInfoResult result = checkAndInitializeClass(new InstrumentationInfoResult(), iClassName);
		if (result.isError()) {
			return result;
		}
		final String className = iClassName.getContainerAndPackageAndNameString();
		final String methodName = iMethodName.getNameAndSignatureString();
		CompilerLogDatabaseTransaction transaction = new CompilerLogDatabaseTransaction(ConnectionManager.Instance()) {

			protected void defineTransaction() throws SQLException {
				// Resolves ids through the same store-or-look-up call as addInstrumentation, so an
				// unknown class or method gets rows created rather than an error.
				ClassMethodId id = tryStoreClassAndMethod(className, methodName, null, 1, 1);
				PreparedStatement s = getPreparedStatement("remove instrumentation", "update directive set is_active = ? where class_id = ? and method_id = ? and resource_name = ? and tracer_type = ? and group_name = ?");
				s.setInt(1, 1);
				s.setInt(2, id.getClassId());
				s.setInt(3, id.getMethodId());
				s.setString(4, resourceName);
				s.setString(5, tracerType);
				s.setString(6, groupName);
				
				int updateCount = s.executeUpdate();
				// The data map carries the update count out of the transaction; it is read with
				// getNumberDataMap after executeTransaction returns.
				putDataMap("updateCount", new Integer(updateCount));
				feedback.trace(kModule, "removeDynamicDirective complete");
			}
		};
		DynamicInstrumentationResult resultFromTransaction = transaction.executeTransaction();
		result.importAll(resultFromTransaction);
		if (!resultFromTransaction.isError()) {
			int updateCountFromTransaction = transaction.getNumberDataMap("updateCount").intValue();
			// Re-reads only when something changed. alsoInactive is true so the directives just
			// switched off still show.
			if (updateCountFromTransaction > 0) {
				
				InstrumentationInfoResult info = getInstrumentationInfo(iClassName, iMethodName, tracerType, resourceName, groupName, true);
				if (!info.isError()) {
					result.addIntrumentationInfo(info.getInstrumentationInfos());
				}
			}
		}
		return result;
	}

	public boolean initialize(IDynamicInstrumentationTransformer transformer) {
		// Must come first, because initializeDatabase reads the repository name through
		// fTransformer.
		setTransformer(transformer);
		boolean initializeDatabase = initializeDatabase(transformer.getAgent());
		// The database is initialized even when one of the other checks fails. Any of the three
		// failures logs an error and returns false before the directives service is installed.
		if (!fCanRun || (!(transformer instanceof ICompilerLogger)) || !initializeDatabase) {
			transformer.getAgent().IAgent_getModuleFeedback().error(kModule, "Unable to initialize dynamic instrumentation: no ICompilerLogger available or no database connection available");
			return false;
		}
		//register the database directives service with the transformer
		IAgent agent = transformer.getAgent();
		if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
			agent.IAgent_getModuleFeedback().trace(kModule, "Adding database directives service to dynamic transformer");
		}

		// From here on the transformer reads directives through the database-backed service.
		IDynamicDirectivesService directiveService = new DatabaseDynamicDirectivesService();
		transformer.setDynamicDirectivesService(directiveService);
		if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
			agent.IAgent_getModuleFeedback().trace(kModule, "Added database directives service to dynamic transformer");
		}

		return true;
	}

	/**
	 * Clearing the flag makes initialize fail and makes getDynamicInstrumentationStatusCode return
	 * 0.
	 */
	public void setNotInitialized() {
		fCanRun = false;
	}

	/**
	 * Returns true only if the connection manager reports itself initialized after
	 * initialize(repository name). An agent-availability failure also marks the transformer's
	 * dynamic instrumentation service as not initialized.
	 */
	private boolean initializeDatabase(IAgent agent) {

		//initialize connection manager
		boolean result = false;
		agent.IAgent_getModuleFeedback().info(kModule, "Initializing Connection manager");
		try {
			ConnectionManager.initialize(getRepositoryName());
			if (ConnectionManager.Instance().isInitialized()) {
				result = true;
			}
		} catch (AgentNotAvailableException e) {
			agent.IAgent_getModuleFeedback().error(kModule, "Agent not available when initializing Connection Manager");
			agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer().getDynamicInstrumentationService().setNotInitialized();
		}
		if (result) {
			agent.IAgent_getModuleFeedback().info(kModule, "Initialized Connection manager");
		} else {
			agent.IAgent_getModuleFeedback().warn(kModule, "failed to initialize Connection manager");
		}
		return result;
	}

	/**
	 * Does nothing; the repository name always comes from the transformer's dynamic
	 * instrumentation service.
	 */
	public void setRepositoryName(String name) {
	}

	public String getRepositoryName() {
		// Needs setTransformer to have run first, since it reads fTransformer directly.
		return fTransformer.getDynamicInstrumentationService().getRepositoryName();
	}

	public <T extends DynamicInstrumentationResult> T  checkAndInitializeClass(T result, IClassName className) {
		return checkAndInitializeClass(result, className, null);
	}

	/**
	 * Writes the class's tracer data to the store once, then records it as processed so later
	 * calls only check the flag. Both the processed and the not-found outcomes give status 0. An
	 * unreadable class gives 104, and a missing transformer gives 106.
	 */
	public <T extends DynamicInstrumentationResult> T checkAndInitializeClass(T result, IClassName className, PermanentDirectiveInfo info) {
		if (getTransformer() != null) {
			String classNameReflectionFriendly = className.getReflectionFriendlyQualifiedNameString();
			// The buffer is a flag the anonymous transaction can set: an "Y" means the class was
			// already processed. The check transaction's own result is not imported.
			final StringBuffer sb = new StringBuffer();

			new CompilerLogDatabaseTransaction(ConnectionManager.Instance()) {
				protected void defineTransaction() throws SQLException {
					if (checkProcessedClass(className.getContainerAndPackageAndNameString())) {
						sb.append("Y");//class has already been processed
					}
				}
			}.executeTransaction();

				if (sb.length() == 0) {
					// Looks up the loaded class by its reflection-friendly name; null means no
					// instrumentable class is loaded under that name.
					final Class cls = getTransformer().getClassRedefinitionDelegate().getInstrumentableClass(classNameReflectionFriendly);
					if (cls != null) {
						try {
							// Integer.MAX_VALUE is passed as the byte limit to getBytesForClass.
							byte[] codeBytes = ByteClassUtil.getBytesForClass(cls, Integer.MAX_VALUE, getTransformer().getAgent().IAgent_getModuleFeedback());
							ByteArrayInputStream stream = new ByteArrayInputStream(codeBytes);
							DGCompilerMemoryLog log = new DGCompilerMemoryLog(getTransformer().getAgent());

							DGClass dgCls = new DGClass(stream, log);
							// The class is logged as traced, then its tracers, then a flush is
							// suggested, so the memory log can write them to the store.
							log.ICompilerLog_logClassTraced(dgCls.getClassName().getContainerAndPackageAndNameString());
							logClassTracers(log, dgCls);
							log.ICompilerLog_suggestFlush();

							getTransformer().getAgent().IAgent_getModuleFeedback().trace(kModule, "Class " + className.getContainerAndPackageAndNameString() + " has been checked");
							new CompilerLogDatabaseTransaction(ConnectionManager.Instance()) {
								protected void defineTransaction() throws SQLException {
									// Records the class as processed together with its interface
									// flag, which later feeds the is_Interface column the
									// directive queries read.
									tryUpdateProcessedClass(className.getContainerAndPackageAndNameString(), 1, cls.isInterface());
								}
							}.executeTransaction();

							result.setStatus(0);
						} catch (DGClassLoadingException e) {
							getTransformer().getAgent().IAgent_getModuleFeedback().debug(kModule, "Class " + className.getContainerAndPackageAndNameString() + " cannot be instrumented");
							getTransformer().getAgent().IAgent_getModuleFeedback().debug(e);
							// A class that cannot be parsed is still marked processed, so later
							// calls do not retry it.
							markProcessed(className);
							result.setStatus(104);
						} catch (IOException e) {
							getTransformer().getAgent().IAgent_getModuleFeedback().debug(kModule, "Class " + className.getContainerAndPackageAndNameString() + " cannot be instrumented");
							getTransformer().getAgent().IAgent_getModuleFeedback().debug(e);
							markProcessed(className);
							result.setStatus(104);
						}

					} else {
						getTransformer().getAgent().IAgent_getModuleFeedback().debug(kModule, "Class " + className.getContainerAndPackageAndNameString() + " not found in instrumentation repository");
						// info is non-null only when createPermanentDirective calls this method.
						// Its directive is then logged even though the class is not loaded.
						if (info != null) {
							DGCompilerMemoryLog log = new DGCompilerMemoryLog(getTransformer().getAgent());
							log.logPermanentDirectiveInfo(info.iClassName, info.iMethodName.getNameAndSignatureString(), info.tracerType, info.groupName, null, null, info.resourceName);
						}
						result.setStatus(0);
					}

				} else {
					getTransformer().getAgent().IAgent_getModuleFeedback().trace(kModule, "Class has been processed");
					result.setStatus(0);
				}

		} else {
			(new Exception()).printStackTrace();
			result.setStatus(106);
		}
		return result;
	}

	/**
	 * Runs only when the transformer also supplies compiler settings. Those settings are applied
	 * to the parsed class to get a map from method to tracers, which is then logged.
	 */
	private void logClassTracers(DGCompilerMemoryLog log, IModeledClass dgCls) {
		if (fTransformer instanceof IAutoProbeConfig) {
			IAutoProbeConfig configurer = (IAutoProbeConfig) fTransformer;
			DGCompilerSettings settings = configurer.getCompilerSettings();
			ClassSettingsApplier applier = new ClassSettingsApplier(settings, log, dgCls, null);
			
			Map tracers = applier.getTracersMap();
			
			logAggregateMethodTracer(log, tracers);
		}
	}
	
	   /**
	    * Writes every tracer in the method-to-tracers map to the log, skipping anchor tracers.
	    * When debug is on, it reports tracers whose name, or whose name string, is null; those are
	    * still logged.
	    */
	   public void logAggregateMethodTracer(ICompilerLog log, Map m)
	    {
			IModuleFeedbackChannel feedback = getTransformer().getAgent().IAgent_getModuleFeedback();
			boolean isDebugEnabled = feedback.isDebugEnabled(kModule);
	        for(Iterator entries = m.entrySet().iterator(); entries.hasNext();)
	        {
	            java.util.Map.Entry entry = (java.util.Map.Entry)entries.next();
	            IModeledMethod method = (IModeledMethod)entry.getKey();
	            java.util.Collection tracers = (java.util.Collection)entry.getValue();
	            Iterator tracerIterator = tracers.iterator();
	            while(tracerIterator.hasNext()) 
	            {
	                MethodTracer tracer = (MethodTracer)tracerIterator.next();
	                TracerName tracerName = tracer.getTracerName();
	                // Anchor tracers are skipped, so they never become method_trace rows.
	                if (tracerName != null && ("ConditionalAnchorTracer".equals(tracerName.getName()))) {
	                	continue;
	                }
	                if (isDebugEnabled) {
	                	if (tracerName == null) {
	                		feedback.debug(kModule, "For tracer " + tracer.getInfo() + ";" +  tracer.getTracerResource() + ";" + 
	                				tracer.getTracerParameters() + " tracerName is null");
	                	} else if (tracerName.getName() == null) {
	                		feedback.debug(kModule, "For tracer " + tracer.getInfo() + ";" +  tracer.getTracerResource() + ";" + 
	                				tracer.getTracerParameters() + " tracerName.getName() is null");
	                	}
	                }
	                log.ICompilerLog_logMethodTracer(method, 0, tracer);
	            }
	        }
	    }

	/**
	 * Inserts a class row so checkProcessedClass will find the class and not try it again.
	 */
	private void markProcessed(final IClassName className) {
		new CompilerLogDatabaseTransaction(ConnectionManager.Instance()) {
			protected void defineTransaction() throws SQLException {
				//insert into class table
				final String statementName = "classInsert";
				PreparedStatement createClass = getPreparedStatement(statementName, "insert into class values (DEFAULT, ?, ?, ?, ?)");
				createClass.setString(1, className.getContainerAndPackageAndNameString());
				createClass.setInt(2, 2);
				createClass.setInt(3, 1);
				createClass.setInt(4, 0); //the interface flag, which we have not yet ascertained
				createClass.execute();
			}
		}.executeTransaction();
		
	}

	/**
	 * Package-private so initialize and code in the same package can inject the transformer.
	 */
	void setTransformer(IDynamicInstrumentationTransformer transformer) {
		fTransformer = transformer;
	}

	private IDynamicInstrumentationTransformer getTransformer() {
		return fTransformer;
	}

	/**
	 * Parses the redefined bytes, deletes the class's old trace rows, and logs the tracers again.
	 * Any exception is caught and reported, so class redefinition itself is never interrupted.
	 */
	public void executeOnRedefinition(Class cls, ByteArrayInputStream stream) {
		try {
			// NullCompilerLog discards parse messages, since only the class model is needed here.
			DGClass dgCls = new DGClass(stream, new NullCompilerLog());
			cleanTransientClassData(dgCls.getClassName());
			DGCompilerMemoryLog log = new DGCompilerMemoryLog(getTransformer().getAgent());
			logClassTracers(log, dgCls);
			log.ICompilerLog_suggestFlush();

		} catch (Exception e) {
			try {
				AgentShim.getAgent().IAgent_getModuleFeedback().error(kModule, "Unable to execute callback on class redefintion");
				AgentShim.getAgent().IAgent_getModuleFeedback().trace(kModule, "Unable to execute callback on class redefintion", e);
			} catch (Exception e1) {
				//so we dont propagate back
			}
		}

	}

	/**
	 * Turns every non-permanent directive under the label into a permanent one and returns them
	 * all keyed by label. A null label takes in every active directive and every group. The first
	 * failed update stops the loop and is returned as the error.
	 */
	public InstrumentationInfoResult makePermanent(final String labelName) {
		DynamicDirectivesResult directivesByLabel = getDynamicDirectiveCollectionByLabel(labelName);
		if (!directivesByLabel.isError()) {
			Collection<DatabaseDirectiveInfo> directives = directivesByLabel.getDynamicDirectiveCollection();
			if (directives != null) {
				Iterator<DatabaseDirectiveInfo> i = directives.iterator();
				while (i.hasNext()) {
					DatabaseDirectiveInfo info = i.next();
					if (!info.isPermanent()) {
						DynamicDirectivesResult updateResult = setDynamicDirectivePermanent(info);
						if (updateResult.isError()) {
							directivesByLabel.setStatus(updateResult.getStatus());
							directivesByLabel.setException(updateResult.getException());
							break;
						}
						// Refreshes the in-memory copy to match what setDynamicDirectivePermanent
						// wrote, so the returned infos show the permanent tracer type.
						info.setTracerType(getPermanentDirectiveType(info));
						info.setPermanent(true);
					}
				}
			}
			if (!directivesByLabel.isError()) {
				InstrumentationInfoResult labelInfo = new InstrumentationInfoResult(directivesByLabel);
				directives = directivesByLabel.getDynamicDirectiveCollection();
				if (directives != null) {
					Iterator<DatabaseDirectiveInfo> i = directives.iterator();
					while (i.hasNext()) {
						DatabaseDirectiveInfo info = i.next();
						InstrumentationInfo info2 = getInstrumentationInfoFromDatabaseInfo(info);
						// Results here are reported as not inherited, whatever their directive
						// type.
						info2.setInherited(false);
						labelInfo.addInstrumentationInfo(info.getLabel(), info2);
					}
				}
				return labelInfo;
			}
		}
		return new InstrumentationInfoResult(directivesByLabel);
	}

	/**
	 * Types 3 and 5 affect the class tree on their own; interface classes are checked separately
	 * by callers.
	 */
	private boolean isAffectingTreeByType(DatabaseDirectiveInfo info) {
		return info.getDirectiveType() == 3 || info.getDirectiveType() == 5;
	}

	/**
	 * Returns null instead of throwing when the name is invalid.
	 */
	public IClassName getClassName(String className) {
		try {
			return ClassName.getClassName(className);
		} catch (InvalidClassNameException e) {
			return null;
		}
	}

	/**
	 * Returns null for either invalid descriptor or invalid name.
	 */
	public IMethodName getMethodName(String methodName) {
		try {
			return MethodName.getMethodName(methodName);
		} catch (InvalidMethodDescriptorException e) {
			return null;
		} catch (InvalidMethodNameException e) {
			return null;
		}
	}

	/**
	 * Marks a directive inactive (is_active 1); the line number is the directive id.
	 */
	public void setDynamicDirectiveInactive(int lineNumber) {
		setDynamicDirectiveStatus(lineNumber, 1);
		
	}

	/**
	 * Same flag rules as the query-row path: conditional for 4 to 6, inherited for 2 and 6,
	 * tree-affecting for interfaces or 3 and 5.
	 */
	private InstrumentationInfo getInstrumentationInfoFromDatabaseInfo(DatabaseDirectiveInfo info) {
		InstrumentationInfo info2 = null;
		if (info.getDirectiveType() == 4 || info.getDirectiveType() == 5 || info.getDirectiveType() == 6) {
			info2 = new ConditionalInstrumentationInfo();
		} else {
			info2 = new InstrumentationInfo();
		}
		info2.setActive(info.isActive());
		info2.setClassName(info.getClassName());
		info2.setGroupName(info.getGroupName());
		info2.setInherited(info.getDirectiveType() == 2 || info.getDirectiveType() == 6);
		info2.setLabelName(info.getLabel());
		info2.setLineNumber(info.getLineNumber());
		info2.setMethodName(info.getMethodName());
		info2.setPermanent(info.isPermanent());
		info2.setTemporary(info.isTemporary());
		info2.setResourceName(info.getResourceName());
		info2.setTracerType(info.getTracerType());
		info2.setAffectingClassTree(info.isInterface() || isAffectingTreeByType(info));
		if (info2 instanceof ConditionalInstrumentationInfo) {
			((ConditionalInstrumentationInfo) info2).setCallingClassName(info.getCallingClassName());
			((ConditionalInstrumentationInfo) info2).setCallingMethodName(info.getCallingMethodName());
		}
		return info2;
	}

	/**
	 * Column order follows kSelectDirectives. Every caller binds is_active to 0, so marking the
	 * info active matches the filter. Only permanent directives count as statically active.
	 */
	private DatabaseDirectiveInfo getDatabaseTracerDirectiveInfo(ResultSet rs) throws SQLException {
		DatabaseDirectiveInfo info = new DatabaseDirectiveInfo();

		info.setLineNumber(rs.getInt(1));
		info.setClassName(rs.getString(2));
		info.setMethodName(rs.getString(3));
		info.setResourceName(rs.getString(4));
		info.setTracerType(rs.getString(5));
		info.setGroupName(rs.getString(6));
		info.setPermanent(rs.getInt(7) == 0);
		info.setTemporary(rs.getInt(7) == 1);
		info.setLabel(rs.getString(8));
		info.setDirectiveType(rs.getInt(9));
		info.setInterface(rs.getInt(10) == 1);
		info.setCallingClassName(rs.getString(11));
		info.setCallingMethodName(rs.getString(12));
		info.setActive(true);
		info.setStaticActive(info.isPermanent());
		return info;
	}
	
	/**
	 * Column order follows kSelectGroupDirectives. Static-active requires both a stored
	 * static-active of 0 and permanence.
	 */
	private DatabaseDirectiveInfo getDatabaseGroupDirectiveInfo(ResultSet rs) throws SQLException {
		DatabaseDirectiveInfo info = new DatabaseDirectiveInfo();

		info.setLineNumber(rs.getInt(1));
		info.setGroupName(rs.getString(2));
		info.setLabel(rs.getString(3));
		info.setPermanent(rs.getInt(4) == 0);
		info.setActive(rs.getInt(5) == 0);
		info.setStaticActive(rs.getInt(6) == 0 && info.isPermanent());
		info.setDirectiveType(1);
		// Group rows have no class, method, resource, tracer or caller, so empty strings stand in
		// for them. Code that compares these fields, such as assignLabel, then gets no match
		// instead of a null.
		info.setClassName("");
		info.setMethodName("");
		info.setResourceName("");
		info.setTracerType("");
		info.setCallingClassName("");
		info.setCallingMethodName("");
		return info;
	}

	/**
	 * Stores a permanent, active directive directly, without asking the transformer to apply it.
	 * The class check receives the directive details, and a calling class is checked on its own.
	 */
	public DynamicInstrumentationResult createPermanentDirective(final IClassName iClassName, final IMethodName iMethodName, final String labelName, String resourceName, final String tracerType, final String groupName, IClassName iCallingClassName, IMethodName iCallingMethodName) {
		PermanentDirectiveInfo info = new PermanentDirectiveInfo(iClassName, iMethodName, labelName, resourceName, tracerType, groupName, iCallingClassName, iCallingMethodName);
		InstrumentationInfoResult result = checkAndInitializeClass(new InstrumentationInfoResult(), iClassName, info);
		if (result.isError()) {
			return result;
		}
		if (iCallingClassName != null) {
			InstrumentationInfoResult result2 = checkAndInitializeClass(new InstrumentationInfoResult(), iCallingClassName);
			if (result2.isError()) {
				return result2;
			}
		}
		final String className = iClassName.getContainerAndPackageAndNameString();
		final String methodName = iMethodName.getNameAndSignatureString();
		final String callingClassName = (iCallingClassName == null ? null : iCallingClassName.getContainerAndPackageAndNameString());
		final String callingMethodName = (iCallingMethodName == null? null : iCallingMethodName.getNameAndSignatureString());
		final String[] errors = new String[1];
		
		result.importAll(new CompilerLogDatabaseTransaction(ConnectionManager.Instance()) {
			protected void defineTransaction() throws SQLException {
				ClassMethodId id = tryStoreClassAndMethod(className, methodName, null, 1, 1);
				ClassMethodId callingId = null;
				if (callingClassName != null && callingMethodName != null) {
					callingId = tryStoreClassAndMethod(callingClassName, callingMethodName, null, 1, 1);
				}
				//we have obtained the class and method number, now we must insert
				if (id != null) {
					// Type 4 when a calling class is given, otherwise 0; the other types cannot be
					// created here.
					int type = 0;
					if (callingClassName != null) {
						type = 4;
					}
					PreparedStatement s = getPreparedStatement(kInsertIntoDirectivesValuesDefault);
					s.setInt(1, type);
					s.setInt(2, id.getClassId());
					s.setInt(3, id.getMethodId());
					s.setString(4, resourceName);
					// The tracer type is stored as passed, not run through
					// getPermanentDirectiveType.
					s.setString(5, tracerType);
					s.setString(6, groupName);
					s.setString(7, labelName);
					s.setInt(8, 0);
					s.setInt(9, 0);
					s.setInt(10, -1);
					
					if (callingId == null) {
						s.setNull(11, Types.INTEGER);
					} else {
						s.setInt(11, callingId.getMethodId());
					}
					s.execute();
				} else {
					feedback.debug(kModule, "addDynamicDirective failed for class " + className);
					errors[0] = "Unable to find class " + className + " and method " + methodName;
				}
				
				feedback.trace(kModule, "addDynamicDirective complete");
			}
			
		}.executeTransaction());
		
		if (!result.isError()) {
			if (errors[0] != null) {
				result.setException(new Exception(errors[0]));
				result.setStatus(104);
			}
		}
		return result;
	}
	
	public InstrumentationInfoResult removeTemporaryInstrumentation(final int lineNumber, final IClassName className, final IMethodName methodName) {
		// Only the directive id is used; the class and method arguments are ignored.
		return new InstrumentationInfoResult(setTemporaryDynamicDirectiveNotActive(lineNumber)); 
	}

	/**
	 * Builds a sum of flags. 1 is added when the delegate can run, 2 and 4 when at least one
	 * directive of any kind exists, and 8 when a temporary one exists. For example, a running
	 * delegate with one temporary directive gives 15, only permanent ones give 7, and none gives
	 * 1. A failed read also leaves 1.
	 */
	public int getDynamicInstrumentationStatusCode(boolean refresh) {
		int status = 0;
		if (fCanRun) {
			status++;
			DynamicDirectivesResult result = getDynamicDirectiveCollection();
			boolean hasPermanent = false;
			boolean hasPreserved = false;
			boolean hasTemporary = false;
			if (!result.isError()) {
				Collection<DatabaseDirectiveInfo> directives = result.getDynamicDirectiveCollection();
				if (directives != null) {
					Iterator<DatabaseDirectiveInfo> i = directives.iterator();
					while (i.hasNext()) {
						DatabaseDirectiveInfo info = i.next();
						if (!hasPermanent && info.isPermanent()) {
							hasPermanent = true;
						}
						if (!hasTemporary && info.isTemporary()) {
							hasTemporary = true;
						}
						if (!hasPreserved && !info.isTemporary() && !info.isPermanent()) {
							hasPreserved = true;
						}
						// Stops scanning once all three kinds have been seen.
						if (hasTemporary && hasPermanent && hasPreserved) break;
					}
				}
				if (hasPermanent || hasTemporary || hasPreserved) {
					status += 2;
					status += 4;
				}
				if (hasTemporary) {
					status += 8;
				}
			} 
		}
		return status;
	}

	public boolean isEnabled() {
		return fTransformer.getDynamicInstrumentationService().isEnabled();
	}

	public GroupInstrumentationInfoResult getGroupsDirectives() {
		return getGroupsDirectives(null);
	}
	
	/**
	 * Builds the group list in two passes. First the stored group rows are added. Then active
	 * tracer directives are grouped by name, to mark groups holding permanent instrumentation and
	 * to add entries for groups that have no stored row.
	 */
	public GroupInstrumentationInfoResult getGroupsDirectives(final String filterGroupName) {
		final List<DatabaseDirectiveInfo> list = new ArrayList<DatabaseDirectiveInfo>();
		GroupInstrumentationInfoResult result = new GroupInstrumentationInfoResult();
		result.importAll(new CompilerLogDatabaseTransaction(ConnectionManager.Instance()) {
			
			// A null name means all groups, otherwise one group bound at index 1.
			private PreparedStatement getGroupPreparedStatement(String groupName) throws SQLException {
				if (groupName == null) {
					return getPreparedStatement(kSelectGroupDirectives);
				}
				PreparedStatement result = getPreparedStatement(kSelectGroupDirectivesByName);
				result.setString(1, groupName);
				return result;
			}

			protected void defineTransaction() throws SQLException {
				PreparedStatement s = getGroupPreparedStatement(filterGroupName);
				ResultSet rs = s.executeQuery();
				
				while (rs.next()) {
					DatabaseDirectiveInfo info = getDatabaseGroupDirectiveInfo(rs);
					list.add(info);
				}
				
				feedback.trace(kModule, "getGroupsDirectives.SelectGroupDirectives complete");
			}
			
		}.executeTransaction());
		if (!result.isError()) {
			Iterator<DatabaseDirectiveInfo> i = list.iterator();
			while (i.hasNext()) {
				DatabaseDirectiveInfo info = i.next();
				//there will be no null group names in this list - we don't show the current temporary group
				Assertion.wilyAssert(info.getGroupName() != null && !info.getGroupName().equals("TemporaryGroup"));
				result.addGroupIntrumentationInfo(info.getLineNumber(),info.getGroupName(), info.isActive(), info.isStaticActive(), info.isPermanent(), info.getLabel(), true, info.isPermanent());
			}
		}
		
		// The list is reused for the second pass, so it is cleared first.
		list.clear();
		InstrumentationInfoResult result2 = new InstrumentationInfoResult();
		result2.importAll(new CompilerLogDatabaseTransaction(ConnectionManager.Instance()) {
			private PreparedStatement getGroupPreparedStatement(String groupName) throws SQLException {
				if (groupName == null) {
					// is_active is bound to 0, so only active tracer directives count toward a
					// group.
					PreparedStatement s = getPreparedStatement(kSelectDirectives);
					s.setInt(1, 0);
					return s;
				}
				
				PreparedStatement s = getPreparedStatement(kSelectDirectivesByGroupName);
				s.setInt(1, 0);
				s.setString(2, groupName);
				return s;
			}

			protected void defineTransaction() throws SQLException {
				PreparedStatement s = getGroupPreparedStatement(filterGroupName);
				ResultSet rs = s.executeQuery();
				while (rs.next()) {
					DatabaseDirectiveInfo info = getDatabaseTracerDirectiveInfo(rs);
					list.add(info);
				}
				
				feedback.trace(kModule, "getGroupsDirectives.SelectAllDirectives complete");
			}
			
		}.executeTransaction());
		if (!result2.isError()) {
			// Directives with a null group name are left out of the grouping.
			Map<String, List<DatabaseDirectiveInfo>> map = new HashMap<String, List<DatabaseDirectiveInfo>>();
			Iterator<DatabaseDirectiveInfo> i = list.iterator();
			while (i.hasNext()) {
				DatabaseDirectiveInfo info = i.next();
				String groupName = info.getGroupName();
				List<DatabaseDirectiveInfo> listFromMap = null;
				if (groupName != null) {
					if (!map.containsKey(groupName)) {
						listFromMap = new ArrayList<DatabaseDirectiveInfo>();
						map.put(groupName, listFromMap);
					} else {
						listFromMap = map.get(groupName);
					}
					listFromMap.add(info);
				}
			}
			Iterator<Map.Entry<String, List<DatabaseDirectiveInfo>>> i1 = map.entrySet().iterator();
			while (i1.hasNext()) {
				Map.Entry<String, List<DatabaseDirectiveInfo>> entry = i1.next();
				// Looks up the entry from the first pass, keyed by group name.
				GroupInstrumentationInfo infoAlreadyGot  = (GroupInstrumentationInfo) result.getIntrumentationInfo().get(entry.getKey());
				boolean isPermanent = false;
				Iterator<DatabaseDirectiveInfo> j = entry.getValue().iterator();
				while (j.hasNext()) {
					DatabaseDirectiveInfo info = j.next();
					if (info.isPermanent()) {
						isPermanent = true;
						break;
					}
				}
				if (infoAlreadyGot == null) {
					if (!entry.getKey().equals("TemporaryGroup")) { //unless it is the temporary group
						// A group with no stored row is added with id 0, label "DynamicGroups" and
						// active true; its permanent and static-active flags come from its
						// directives.
						result.addGroupIntrumentationInfo(0, entry.getKey(), true, isPermanent, isPermanent, "DynamicGroups", true, false);
					}
				} else {
					//a group containing permanent instrumentation is shown as permanent
					infoAlreadyGot.setHasPermanentInstrumentation(isPermanent);
					// A stored non-permanent group that holds permanent directives is shown as
					// permanent and statically active. A permanent group is never shown as less
					// permanent.
					boolean newPermanentSetting = infoAlreadyGot.isPermanent();
					if (!infoAlreadyGot.isPermanent() && isPermanent) {
						newPermanentSetting = true;
						infoAlreadyGot.setStaticActive(true);
					} 
					infoAlreadyGot.setPermanent(newPermanentSetting);
				}
			}
		}
		return result;
	}

	/**
	 * Makes every group row permanent and copies each one's current active state into
	 * is_static_active. It then returns the fresh group listing instead of the update result.
	 */
	public GroupInstrumentationInfoResult makePermanentGroupDirectives() {
		GroupInstrumentationInfoResult result = new GroupInstrumentationInfoResult();
		result.importAll(new CompilerLogDatabaseTransaction(ConnectionManager.Instance()) {
			protected void defineTransaction() throws SQLException {
				//set all of the group directives to be permanent
				PreparedStatement s = getPreparedStatement("update directive set is_permanent = ? , is_static_active = is_active where directive_type = ?");
				s.setInt(2, 1);
				s.setInt(1, 0);
				s.execute();
				feedback.trace(kModule, "makePermanentGroupDirectives complete");
			}
			
		}.executeTransaction());
		if (!result.isError()) {
			// On success the result is replaced by a new listing, not merged into the update
			// result.
			result = getGroupsDirectives();
		}
		return result;
	}

	/**
	 * Creates or updates the group row for groupName, then returns that group's current listing.
	 * turnOn writes is_active 0, otherwise 1. A status of 0 also makes the group permanent and
	 * copies the active value into static-active.
	 */
	public GroupInstrumentationInfoResult setGroupDirective( final String groupName, final boolean turnOn, final int status) {
		GroupInstrumentationInfoResult result = new GroupInstrumentationInfoResult();
		
		result.importAll(new CompilerLogDatabaseTransaction(ConnectionManager.Instance()) {
			protected void defineTransaction() throws SQLException {
				//check if it exists
				PreparedStatement s = getPreparedStatement("select directive_id, is_permanent, is_static_active, is_active from directive where directive_type = ? and group_name = ?");
				s.setInt(1, 1);
				s.setString(2, groupName);
				
				ResultSet rs = s.executeQuery();
				// Integer.MIN_VALUE marks that no group row was found, which the directiveId < 0
				// test relies on.
				int directiveId = Integer.MIN_VALUE;
				int directiveCurrentStatus = Integer.MIN_VALUE;
				int directiveCurrentStaticActiveStatus = Integer.MIN_VALUE;
				int directiveCurrentActiveStatus = Integer.MIN_VALUE;
				
				if (rs.next()) {
					directiveId = rs.getInt(1);
					directiveCurrentStatus = rs.getInt(2);
					directiveCurrentStaticActiveStatus =  rs.getInt(3);
					directiveCurrentActiveStatus = rs.getInt(4);
				}
				
				if (directiveId < 0) {
					s = getPreparedStatement(kInsertIntoDirectivesValuesDefault);
					s.setInt(1, 1);			//type
					s.setInt(2, -1);
					s.setInt(3, -1);
					s.setString(4, null);
					s.setString(5, null);
					s.setString(6, groupName);
					s.setString(7, "DynamicGroups");
					int activeValue = (turnOn ? 0 : 1);
					s.setInt(8, activeValue);
					s.setInt(9, status);
					// A new non-permanent group gets static-active 1. Only a permanent request
					// copies the active value.
					int staticActiveValue = 1;
					if (status == 0) {
						staticActiveValue = activeValue;
					}
					s.setInt(10, staticActiveValue);
					s.setNull(11, Types.INTEGER);
					s.execute();
				
				} else {
					s = getPreparedStatement("update directive set label = ?, is_permanent = ?, is_active = ?, is_static_active = ? where directive_id = ?");
					s.setString(1, "DynamicGroups");
					// A non-permanent request never lowers an existing permanence. For example, an
					// existing permanent group (0) asked with status 1 stays 0, and only is_active
					// changes.
					int newStatus = directiveCurrentStatus;
					if (status == 0) {
						newStatus = status;
					}
					s.setInt(2, newStatus);
					int activeValue = (turnOn ? 0 : 1);
					s.setInt(3, activeValue);
					int staticActiveValue = directiveCurrentStaticActiveStatus;
					if (status == 0) {
						staticActiveValue = activeValue;
					}
					s.setInt(4, staticActiveValue);
					s.setInt(5, directiveId);
					s.execute();
				}
				
				feedback.trace(kModule, "setGroupDirective complete");
			}
			
		}.executeTransaction());
		if (!result.isError()) {
			// The group's state is re-read after the write so the caller sees the stored result.
			GroupInstrumentationInfoResult currentGroupStatus = getGroupsDirectives(groupName);
			result.importAll(currentGroupStatus);
		}
		
		return result;
		
	}
	
	public void getDynamicInstrumentationPBD(IDynamicInstrumentationListener listener, String label, boolean permanentOnly) {
		// Delivers a result with status 105 to the listener at once, without any query.
		listener.deliverResult(new DynamicDirectivesResult(105));
	}

	public DynamicInstrumentationResult getClasses(String methodPattern) {
		// Returns a status-105 result without any query.
		return new DynamicDirectivesResult(105);
	}

	public DynamicInstrumentationResult getMethods(String classPattern) {
		// Returns a status-105 result without any query.
		return new DynamicDirectivesResult(105);
	}

	public DynamicInstrumentationResult getPackagesOrAssemblies() {
		// Returns a status-105 result without any query.
		return new DynamicDirectivesResult(105);
	}
	
	public GroupInstrumentationInfoResult createPermanentGroupDirective(String name, boolean isActive) {
		// Status 0 makes the new or updated group permanent.
		return setGroupDirective(name, isActive, 0);
	}

	public boolean isForcedBroadcast() {
		// Always false; forceBroadcast below does nothing.
		return false;
	}

	public void notifyTransformed(String className, Class classBeingRedefined) {
	}

	public void forceBroadcast() {
	}

	public void addServiceDelegate(IDynamicInstrumentationDelegate service) {
	}

	/**
	 * Returns null, and setDeepInheritanceHelper discards what it is given.
	 */
	public IDeepInheritanceHelper getDeepInheritanceHelper() {
		return null;
	}
	
	public void setDeepInheritanceHelper(IDeepInheritanceHelper  helper) {
	}

	public GroupInstrumentationInfoResult setGroupDirectiveWithoutBusy(String groupName, boolean turnOn, int status) {
		// Same as setGroupDirective, with nothing extra done.
		return setGroupDirective(groupName, turnOn, status);
	}

	/**
	 * Does nothing when an operation is unsupported for a candidate class.
	 */
	public void executeOnUnsupportedOperation(UnsupportedDIOperationException exception, Class candidate, ByteArrayInputStream stream) {
	}
}
