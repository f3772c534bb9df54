// Stand-in for the host compiler's matcher of exactly one class by name.
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.util.classfile.ClassFileUtilities;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

public class DGExactClassMatcher implements IClassMatcher {

	private final IClassName fClassName;

	public DGExactClassMatcher(IClassName className) {
		fClassName = className;
	}

	public boolean matches(IModeledClass modeledClass) {
		return ClassFileUtilities.looselyMatches(fClassName, modeledClass.getClassName());
	}

	public IClassName getClassName() {
		return fClassName;
	}
}
