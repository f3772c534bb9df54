// Stand-in for the host's Java class name: parses "a.b.C" or "a/b/C" into a dotted name.
package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.InvalidClassNameException;

import java.io.Serializable;

public final class ClassName implements IClassName, Serializable {

	private static final long serialVersionUID = 1L;

	private final String fName;

	private ClassName(String name) {
		fName = name;
	}

	public static IClassName getClassName(String name) throws InvalidClassNameException {
		if (name == null || name.isEmpty()) {
			throw new InvalidClassNameException("Empty class name");
		}
		String dotted = name.replace('/', '.');
		for (String part : dotted.split("\\.", -1)) {
			if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
				throw new InvalidClassNameException("Invalid class name: " + name);
			}
			for (int i = 1; i < part.length(); i++) {
				if (!Character.isJavaIdentifierPart(part.charAt(i))) {
					throw new InvalidClassNameException("Invalid class name: " + name);
				}
			}
		}
		return new ClassName(dotted);
	}

	public String getReflectionFriendlyQualifiedNameString() {
		return fName;
	}

	public String getContainerAndPackageAndNameString() {
		return fName;
	}

	public String getPackageAndNameString() {
		return fName;
	}

	public boolean equals(Object other) {
		return other instanceof ClassName && ((ClassName) other).fName.equals(fName);
	}

	public int hashCode() {
		return fName.hashCode();
	}

	public String toString() {
		return fName;
	}
}
