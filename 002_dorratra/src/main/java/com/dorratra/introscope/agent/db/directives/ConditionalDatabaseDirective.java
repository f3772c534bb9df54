/*
 * Turns one database row into a pair of tracers, so that tracing of a target method is tied to a
 * calling (anchor) method. The constructor resolves the row's raw strings into class, method and
 * tracer names up front, so a bad name fails before any settings are touched.
 * IDirective_applyToSettings may first declare and enable a tracer group. It then adds an anchor
 * tracer on the calling class and method, followed by the target tracer, which matches its class
 * exactly or by inheritance depending on fIsInterfaces. getText and getTextLines render the same
 * fields back into a single directive line for display.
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
import com.dorratra.diagnos.cmp.tracer.builder.DynamicConditionalMethodTracerBuilder;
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

public class ConditionalDatabaseDirective implements IDatabaseDirective, IDynamicInstrumentationDatabaseConstants {
	/**
	 * Message keys used when a flag name or the fixed anchor tracer name is rejected; the
	 * offending name is passed as the message argument.
	 */
	private static final String kInvalidFlag = "Diagnos_Parsing_Invalid_Flag_Name_Key";
	private static final String kInvalidTracer = "Diagnos_Parsing_Invalid_Tracer_Name_Key";	
	/**
	 * Arguments come from an array ordered class, method, tracer, resource, label, flag, calling
	 * class, calling method. The text therefore reads class {0}, method {1}, quoted label {4},
	 * flag {5}, tracer {2}, quoted resource {3}, then calling class {6} and calling method {7}.
	 * The inherit variant differs only in its keyword.
	 */
	private static final MessageFormat kSmallTextFormat = new MessageFormat("ConditionallyTraceOneMethodWithlabelOfClass: {0} {1} \"{4}\" {5} {2} \"{3}\" {6} {7}");
	private static final MessageFormat kInheritTextFormat = new MessageFormat("ConditionallyTraceOneMethodWithlabelIfInherits: {0} {1} \"{4}\" {5} {2} \"{3}\" {6} {7}");
	/**
	 * True when the target class is matched by inheritance rather than exactly; the collection
	 * sets it for directive type 5.
	 */
	final boolean fIsInterfaces;
	final int fLineNumber;
	final IMethodName fMethodName;
	final IClassName fClassName;
	final IMethodName fCallingMethodName;
	final IClassName fCallingClassName;
	final TracerName fTracerName;
	final String fFlagName;
	private final String fTracerResourceName;
	private final String fLabelName;
	private final boolean fPermanent;
	private final boolean fTemporary;

	/**
	 * Every name is resolved here, so an invalid class, method or tracer name throws and no
	 * directive is created; the collection catches these and drops the row.
	 */
	public ConditionalDatabaseDirective(IClassSchemaPolicy policy, IModuleFeedbackChannel moduleFeedbackChannel, DatabaseDirectiveInfo element) throws DGInvalidTracerNameException, InvalidClassNameException, InvalidMethodDescriptorException, InvalidMethodNameException {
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
		fCallingClassName = policy.getClassName(element.getCallingClassName());
		fCallingMethodName = policy.getMethodName(element.getCallingMethodName());
	}
	
	/**
	 * Order matters: the group builder must be resolved before the tracers are built, because both
	 * tracers receive it. When no flag name resolves, both tracers get a null group.
	 */
	public void IDirective_applyToSettings(CompilerSettingsBuilder builder) throws ValidationException {
		TracerGroupBuilder flag = null;
		try {
			// getFlagName is evaluated again on each call. A group is declared, enabled and given
			// an exact matcher on the target class only when it returns non-null, and this holds
			// even in the inheritance case.
			if (getFlagName()!=null) {
				flag = builder.getTracerGroupBuilder(getFlagName());
				flag.setDeclared(true);
				flag.setEnabled(true);
				flag.addClassMatcher(new DGExactClassMatcher(getClassName()));			
			}
		} catch (DGInvalidFlagNameException e) {
			// Reports the raw flag string from the row, not the parsed name.
			throw new ValidationException(new FormattedLocalizableMessage(	kInvalidFlag, fFlagName));
		}
		try {
		    // Anchor tracer: placed on the calling class and method under the fixed tracer name
		    // ConditionalAnchorTracer. It shares the group, label and lifetime flags with the
		    // target tracer.
		    builder.addTracer(new DynamicConditionalMethodTracerBuilder(IDirective_getSource(), IDirective_getLineNumber(), new DGDynamicExactClassMatcher(getCallingClassName()), new NamedMethodMatcher(getCallingMethodName()), TracerName.getTracerName("ConditionalAnchorTracer"), getTracerResourceName(), flag, fLabelName, fTemporary, fPermanent, getCallingClassName(), getCallingClassName(), getCallingMethodName()));
		} catch (DGInvalidTracerNameException e) {
			throw new ValidationException(new FormattedLocalizableMessage(kInvalidTracer, "ConditionalAnchorTracer"));
		}
		
		// Target tracer: uses the directive's own tracer name and resource on the target method,
		// with an exact class matcher for plain classes and a deep-inherited matcher otherwise.
		// Both branches also carry the calling class and method.
		if (!fIsInterfaces) {
			builder.addTracer(new DynamicConditionalMethodTracerBuilder(IDirective_getSource(), IDirective_getLineNumber(), new DGDynamicExactClassMatcher(getClassName()), 
					new NamedMethodMatcher(getMethodName()), getTracerName(), getTracerResourceName(), flag, fLabelName, fTemporary, fPermanent, getClassName(), getCallingClassName(), getCallingMethodName()));
		} else {
			builder.addTracer(new DynamicConditionalMethodTracerBuilder(IDirective_getSource(), IDirective_getLineNumber(), new DGDeepInheritedClassMatcher(getClassName()), 
					new NamedMethodMatcher(getMethodName()), getTracerName(), getTracerResourceName(), flag, fLabelName, fTemporary, fPermanent, getClassName(), getCallingClassName(), getCallingMethodName()));
		}
	}

	/**
	 * Parsed on demand from the stored string; it may throw for an invalid name, which
	 * IDirective_applyToSettings maps to a ValidationException.
	 */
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

	private IMethodName getCallingMethodName() {
		return fCallingMethodName;
	}

	private IClassName getCallingClassName() {
		return fCallingClassName;
	}
	
	public int IDirective_getLineNumber() {
		return fLineNumber;
	}

	/**
	 * Fixed source tag handed to the tracer builders alongside the line number.
	 */
	public String IDirective_getSource() {
		return "Database";
	}

	private String getTracerResourceName() {
		return fTracerResourceName;
	}

	/**
	 * Null fields print as "null" through MessageFormat. Class names use their reflection-friendly
	 * form, while the other names rely on their string conversion.
	 */
	public String getText() {
		if (fIsInterfaces) {
			return kInheritTextFormat.format(new Object[]{fClassName.getReflectionFriendlyQualifiedNameString(), fMethodName, fTracerName, fTracerResourceName, fLabelName, fFlagName, 
					fCallingClassName.getReflectionFriendlyQualifiedNameString(), fCallingMethodName});		
		} else {
			return kSmallTextFormat.format(new Object[]{fClassName.getReflectionFriendlyQualifiedNameString(), fMethodName, fTracerName, fTracerResourceName, fLabelName, fFlagName,
					fCallingClassName.getReflectionFriendlyQualifiedNameString(), fCallingMethodName});		
		}
	}

	/**
	 * Always a one-element list holding getText, which the collection merges under this
	 * directive's label.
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
