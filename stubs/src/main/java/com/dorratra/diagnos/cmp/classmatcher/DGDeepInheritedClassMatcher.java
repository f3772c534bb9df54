// Stand-in for the host compiler's matcher of every class that extends or implements the named one.
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.util.classfile.ClassFileUtilities;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

public class DGDeepInheritedClassMatcher implements IClassMatcher {

	private final IClassName fClassName;

	public DGDeepInheritedClassMatcher(IClassName className) {
		fClassName = className;
	}

	public boolean matches(IModeledClass modeledClass) {
		return !ClassFileUtilities.looselyMatches(fClassName, modeledClass.getClassName()) && modeledClass.isInstanceOf(fClassName);
	}

	public IClassName getClassName() {
		return fClassName;
	}
}
