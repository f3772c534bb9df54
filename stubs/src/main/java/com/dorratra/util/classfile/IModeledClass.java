// Stand-in for the host compiler's model of a class.
package com.dorratra.util.classfile;

public interface IModeledClass {

	IClassName getClassName();

	boolean isInstanceOf(IClassName className);

	boolean hasSuperClass();

	IClassName getSuperClassName();

	boolean inheritsDirectlyFromInterface(IClassName interfaceName);
}
