/*
 * Turns one database row into a single method tracer. The constructor resolves class, method and
 * tracer names from the row, failing early on invalid ones. IDirective_applyToSettings may declare
 * and enable a tracer group for the flag name. It then adds one tracer on the named method, whose
 * class matcher is exact or inheritance-based according to fIsInterfaces. getText renders the
 * fields back as a single directive line, and getTextLines wraps it for grouping by label.
 */
package com.dorratra.introscope.agent.db.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGDeepInheritedClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.DGDynamicExactClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.DGExactClassMatcher;
import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.directives.parser.DGInvalidFlagNameException;
import com.dorratra.diagnos.cmp.directives.parser.DGInvalidTracerNameException;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.DynamicMethodTracerBuilder;
import com.dorratra.introscope.agent.db.IDynamicInstrumentationDatabaseConstants;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.validate.ValidationException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class DatabaseDirective implements IDatabaseDirective, IDynamicInstrumentationDatabaseConstants {
	private static final String kInvalidFlag = "Diagnos_Parsing_Invalid_Flag_Name_Key";
	/**
	 * Array order is class, method, tracer, resource, label, flag, but the text shows {0} class,
	 * {1} method, "{4}" label, {5} flag, {2} tracer, "{3}" resource. Adding an argument therefore
	 * needs a matching index in both formats.
	 */
	private static final MessageFormat kSmallTextFormat = new MessageFormat("TraceOneMethodWithlabelOfClass: {0} {1} \"{4}\" {5} {2} \"{3}\"");
	private static final MessageFormat kInheritTextFormat = new MessageFormat("TraceOneMethodWithlabelIfInherits: {0} {1} \"{4}\" {5} {2} \"{3}\"");
	/**
	 * Set by the collection for directive type 3; it chooses a deep-inherited class matcher over
	 * an exact one.
	 */
	final boolean fIsInterfaces;
	final int fLineNumber;
	final IMethodName fMethodName;
	final IClassName fClassName;
	final TracerName fTracerName;
	final String fFlagName;
	private final String fTracerResourceName;
	private final String fLabelName;
	private final boolean fPermanent;
	private final boolean fTemporary;

	/**
	 * Resolving names here means an invalid class, method or tracer name throws before the
	 * directive exists; the collection drops such rows after printing the stack trace. The row's
	 * calling class and method are not read by this type.
	 */
	public DatabaseDirective(IClassSchemaPolicy policy, IModuleFeedbackChannel moduleFeedbackChannel, DatabaseDirectiveInfo element) throws DGInvalidTracerNameException, InvalidClassNameException, InvalidMethodDescriptorException, InvalidMethodNameException {
		super();
		fLineNumber = element.getLineNumber();
		fClassName = policy.getClassName(element.getClassName());
		fMethodName = policy.getMethodName(element.getMethodName());
		fTracerResourceName = element.getResourceName();
		fTracerName = TracerName.getTracerName(element.getTracerType());
		fFlagName = element.getGroupName();
		fPermanent = element.isPermanent();
		fLabelName = element.getLabel();
		fTemporary = element.isTemporary();
		fIsInterfaces = element.isInterface();
	}
	
	/**
	 * The group must be resolved first because the tracer takes it; with no flag name, the tracer
	 * is added with a null group.
	 */
	public void IDirective_applyToSettings(CompilerSettingsBuilder builder) throws ValidationException {
		TracerGroupBuilder flag = null;
		try {
			// When a group is used, it is marked declared and enabled and matches the target class
			// exactly, even when the tracer itself matches by inheritance.
			if (getFlagName()!=null) {
				flag = builder.getTracerGroupBuilder(getFlagName());
				flag.setDeclared(true);
				flag.setEnabled(true);
				flag.addClassMatcher(new DGExactClassMatcher(getClassName()));			
			}
		} catch (DGInvalidFlagNameException e) {
			// The message carries the raw flag string from the row.
			throw new ValidationException(new FormattedLocalizableMessage(	kInvalidFlag, fFlagName));
		}
		// Both branches pass the same arguments except for the class matcher; the trailing class
		// name is the declared target class in either case.
		if (!fIsInterfaces) {
			builder.addTracer(new DynamicMethodTracerBuilder(IDirective_getSource(), IDirective_getLineNumber(), new DGDynamicExactClassMatcher(getClassName()), 
					new NamedMethodMatcher(getMethodName()), getTracerName(), getTracerResourceName(), flag, fLabelName, fTemporary, fPermanent,getClassName()));
		} else {
			builder.addTracer(new DynamicMethodTracerBuilder(IDirective_getSource(), IDirective_getLineNumber(), new DGDeepInheritedClassMatcher(getClassName()), 
					new NamedMethodMatcher(getMethodName()), getTracerName(), getTracerResourceName(), flag, fLabelName, fTemporary,fPermanent, getClassName()));
		}
	}

	private FlagName getFlagName() throws DGInvalidFlagNameException {
		return FlagName.getFlagName(fFlagName);
	}
	
	private TracerName getTracerName() {
		return fTracerName;
	}

	private IMethodName getMethodName() {
		return fMethodName;
	}

	private IClassName getClassName() {
		return fClassName;
	}
	
	public int IDirective_getLineNumber() {
		return fLineNumber;
	}

	public String IDirective_getSource() {
		return "Database";
	}

	private String getTracerResourceName() {
		return fTracerResourceName;
	}

	/**
	 * Uses the inherit keyword when fIsInterfaces is set; null fields print as "null".
	 */
	public String getText() {
		if (fIsInterfaces) {
			return kInheritTextFormat.format(new Object[]{fClassName.getReflectionFriendlyQualifiedNameString(), fMethodName, fTracerName, fTracerResourceName, fLabelName, fFlagName});		
		} else {
			return kSmallTextFormat.format(new Object[]{fClassName.getReflectionFriendlyQualifiedNameString(), fMethodName, fTracerName, fTracerResourceName, fLabelName, fFlagName});		
		}
	}

	/**
	 * One-element list, so each directive contributes exactly one line under its label.
	 */
	public List getTextLines() {
	    List result = new ArrayList();
	    result.add(getText());
	    return result;
	}
    
	public String getLabel() {
		return fLabelName;
	}
}
