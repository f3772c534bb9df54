// Stand-in for the host compiler's common type of tracer builders (type name guessed): a tracer
// for the methods its matchers accept, built while its group (if any) is enabled.
package com.dorratra.diagnos.cmp.tracer.builder;

import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.java.ClassName;

public abstract class MethodTracerBuilder {

	private final String fSource;
	private final int fLine;
	private final IClassMatcher fClassMatcher;
	private final NamedMethodMatcher fMethodMatcher;
	private final TracerName fTracerName;
	private final String fResource;
	private final TracerGroupBuilder fGroup;
	private final String fLabel;

	protected MethodTracerBuilder(String source, int line, IClassMatcher classMatcher, NamedMethodMatcher methodMatcher, TracerName tracerName,
			String resource, TracerGroupBuilder group, String label) {
		fSource = source;
		fLine = line;
		fClassMatcher = classMatcher;
		fMethodMatcher = methodMatcher;
		fTracerName = tracerName;
		fResource = resource;
		fGroup = group;
		fLabel = label;
	}

	public boolean appliesTo(IModeledClass modeledClass, IMethodName methodName) {
		return (fGroup == null || fGroup.isEnabled()) && fClassMatcher.matches(modeledClass) && fMethodMatcher.matches(methodName);
	}

	public IClassMatcher getClassMatcher() {
		return fClassMatcher;
	}

	/** The tracer's class is named after the tracer. */
	public MethodTracer build() {
		IClassName tracerClass;
		try {
			tracerClass = ClassName.getClassName(fTracerName.getName());
		} catch (InvalidClassNameException e) {
			tracerClass = null;
		}
		return new MethodTracer(tracerClass, fTracerName, fResource, fGroup == null ? null : fGroup.getTracerGroup(),
				fSource + ":" + fLine + " label " + fLabel);
	}
}
