// Stand-in for the host compiler's matcher of exactly one class by name, made for a dynamic directive.
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.util.classfile.IClassName;

public class DGDynamicExactClassMatcher extends DGExactClassMatcher {

	public DGDynamicExactClassMatcher(IClassName className) {
		super(className);
	}
}
