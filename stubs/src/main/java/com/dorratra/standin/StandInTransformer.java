// Stand-in for the host agent's dynamic instrumentation transformer and its bytecode compiler
// settings. It builds the compiler settings from the directives the registered directives
// service reads from the database, and "redefines" a class by handing its class-file bytes to the
// redefinition callback (no bytecode is changed). It also owns the compiler log.
package com.dorratra.standin;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.IDirectiveCollection;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.diagnos.personality.NativePersonality;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionCallback;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicDirectivesService;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.util.ByteClassUtil;
import com.dorratra.introscope.autoprobe.IAutoProbeConfig;
import com.dorratra.introscope.autoprobe.ICompilerLogger;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.validate.ValidationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInTransformer implements IDynamicInstrumentationTransformer, ICompilerLogger, IAutoProbeConfig, IClassRedefinitionDelegate {

	private final IAgent fAgent;
	private final StandInInstrumentationService fService;
	private final ICompilerLog fLog;
	private volatile IDynamicDirectivesService fDirectivesService;
	private volatile DGCompilerSettings fSettings = new CompilerSettingsBuilder().getSettings();
	private final List<String> fRedefinedClasses = new CopyOnWriteArrayList<String>();

	public StandInTransformer(IAgent agent, StandInInstrumentationService service, ICompilerLog log) {
		fAgent = agent;
		fService = service;
		fLog = log;
		service.setTransformer(this);
	}

	/** Names of the classes redefined so far, in order. */
	public List<String> getRedefinedClasses() {
		return fRedefinedClasses;
	}

	public IDynamicInstrumentationService getDynamicInstrumentationService() { return fService; }
	public IClassRedefinitionDelegate getClassRedefinitionDelegate() { return this; }
	public IAgent getAgent() { return fAgent; }
	public ICompilerLog getCompilerLog() { return fLog; }
	public DGCompilerSettings getCompilerSettings() { return fSettings; }
	public void setDynamicDirectivesService(IDynamicDirectivesService service) { fDirectivesService = service; }
	public IDynamicDirectivesService getDynamicDirectivesService() { return fDirectivesService; }

	public Class getInstrumentableClass(String reflectionName) {
		try {
			return Class.forName(reflectionName, false, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}

	/**
	 * Accepts the directive when it turns into at least one tracer; then rebuilds the settings and
	 * redefines the classes it names.
	 */
	public boolean checkDynamicInstrumentationDirective(int id, InstrumentationInfoResult result) {
		IDynamicDirectivesService directives = fDirectivesService;
		if (directives == null) {
			return false;
		}
		final List collections = new ArrayList();
		DynamicDirectivesResult read = directives.addDynamicInstrumentationDirective(id, fService,
				NativePersonality.getNativePersonality().getClassSchemaPolicy(), () -> collections, fAgent.IAgent_getModuleFeedback());
		CompilerSettingsBuilder builder = new CompilerSettingsBuilder();
		if (read.isError() || !apply(collections, builder) || builder.getTracers().isEmpty()) {
			return false;
		}
		for (MethodTracerBuilder tracer : builder.getTracers()) {
			if (fService.getDelegate() instanceof IClassRedefinitionCallback) {
				redefineClassTree(tracer.getClassMatcher().getClassName(), (IClassRedefinitionCallback) fService.getDelegate());
			}
		}
		return true;
	}

	/** Rebuilds the settings from the database, then hands the class's bytes to the callback. */
	public boolean redefineClassTree(IClassName className, IClassRedefinitionCallback callback) {
		refreshSettings();
		Class cls = getInstrumentableClass(className.getReflectionFriendlyQualifiedNameString());
		if (cls == null) {
			return false;
		}
		try {
			byte[] bytes = ByteClassUtil.getBytesForClass(cls, Integer.MAX_VALUE, fAgent.IAgent_getModuleFeedback());
			fRedefinedClasses.add(cls.getName());
			callback.executeOnRedefinition(cls, new ByteArrayInputStream(bytes));
			return true;
		} catch (IOException e) {
			fAgent.IAgent_getModuleFeedback().warn("Cannot redefine " + cls.getName() + ": " + e.getMessage());
			return false;
		}
	}

	private void refreshSettings() {
		IDynamicDirectivesService directives = fDirectivesService;
		if (directives == null) {
			return;
		}
		List collections = new ArrayList();
		try {
			directives.addDynamicDirectiveCollection(fService, NativePersonality.getNativePersonality().getClassSchemaPolicy(), () -> collections,
					fAgent.IAgent_getModuleFeedback());
		} catch (Exception e) {
			fAgent.IAgent_getModuleFeedback().warn("Cannot read the dynamic directives: " + e);
			return;
		}
		CompilerSettingsBuilder builder = new CompilerSettingsBuilder();
		apply(collections, builder);
		fSettings = builder.getSettings();
	}

	/** Applies every directive; false when one of them is invalid (the others still apply). */
	private boolean apply(List collections, CompilerSettingsBuilder builder) {
		boolean valid = true;
		for (Object collection : collections) {
			for (Iterator i = ((IDirectiveCollection) collection).getDirectives(); i.hasNext();) {
				IDirective directive = (IDirective) i.next();
				try {
					directive.IDirective_applyToSettings(builder);
				} catch (ValidationException e) {
					fAgent.IAgent_getModuleFeedback().warn("Invalid directive at line " + directive.IDirective_getLineNumber() + ": " + e.getMessage());
					valid = false;
				}
			}
		}
		return valid;
	}
}
