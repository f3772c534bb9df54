// Stand-in for the host compiler's builder of a tracer from a conditional dynamic directive.
package com.dorratra.diagnos.cmp.tracer.builder;

import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

public class DynamicConditionalMethodTracerBuilder extends MethodTracerBuilder {

	public DynamicConditionalMethodTracerBuilder(String source, int line, IClassMatcher classMatcher, NamedMethodMatcher methodMatcher,
			TracerName tracerName, String resource, TracerGroupBuilder group, String label, boolean temporary, boolean permanent, IClassName className,
			IClassName callingClassName, IMethodName callingMethodName) {
		super(source, line, classMatcher, methodMatcher, tracerName, resource, group, label);
	}
}
