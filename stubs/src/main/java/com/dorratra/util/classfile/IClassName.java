// Stand-in for the host's parsed class name. Equal names are equal objects.
package com.dorratra.util.classfile;

public interface IClassName {

	String getReflectionFriendlyQualifiedNameString();

	String getContainerAndPackageAndNameString();

	String getPackageAndNameString();
}
