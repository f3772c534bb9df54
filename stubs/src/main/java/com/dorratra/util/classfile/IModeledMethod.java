// Stand-in for the host compiler's model of a method.
package com.dorratra.util.classfile;

public interface IModeledMethod {

	IModeledClass getModeledClass();

	IMethodName getMethodName();
}
