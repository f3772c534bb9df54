// Stand-in for the host compiler's class matcher type (type name guessed).
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

public interface IClassMatcher {

	boolean matches(IModeledClass modeledClass);

	/** The class the matcher names. */
	IClassName getClassName();
}
