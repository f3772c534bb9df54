// Stand-in for the host compiler's constant-pool reference to a called method: owner, name, descriptor.
package com.dorratra.diagnos.personality.java.classfile.constants;

public class DGFieldMethodRefConstant {

	private final String fClassName;
	private final String fName;
	private final String fType;

	public DGFieldMethodRefConstant(String className, String name, String type) {
		fClassName = className;
		fName = name;
		fType = type;
	}

	public String getClassName() {
		return fClassName;
	}

	public String getName() {
		return fName;
	}

	public String getType() {
		return fType;
	}
}
