// Stand-in for the host's parsed method name: a name, optionally followed by its descriptor.
package com.dorratra.util.classfile;

public interface IMethodName {

	String getNameAndSignatureString();
}
