// Stand-in for the host's parser of class and method names.
package com.dorratra.util.classfile;

public interface IClassSchemaPolicy {

	IClassName getClassName(String name) throws InvalidClassNameException;

	IMethodName getMethodName(String name) throws InvalidMethodDescriptorException, InvalidMethodNameException;
}
