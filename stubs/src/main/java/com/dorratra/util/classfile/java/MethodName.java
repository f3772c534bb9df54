// Stand-in for the host's Java method name: "name" or "name(descriptor)return", e.g. "run()V".
package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;

import java.io.Serializable;

public final class MethodName implements IMethodName, Serializable {

	private static final long serialVersionUID = 1L;

	private final String fName;

	private final String fDescriptor;

	private MethodName(String name, String descriptor) {
		fName = name;
		fDescriptor = descriptor;
	}

	public static IMethodName getMethodName(String text) throws InvalidMethodDescriptorException, InvalidMethodNameException {
		if (text == null || text.isEmpty()) {
			throw new InvalidMethodNameException("Empty method name");
		}
		int paren = text.indexOf('(');
		String name = paren < 0 ? text : text.substring(0, paren);
		String descriptor = paren < 0 ? "" : text.substring(paren);
		boolean special = name.equals("<init>") || name.equals("<clinit>");
		if (!special) {
			if (name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) {
				throw new InvalidMethodNameException("Invalid method name: " + text);
			}
			for (int i = 1; i < name.length(); i++) {
				if (!Character.isJavaIdentifierPart(name.charAt(i))) {
					throw new InvalidMethodNameException("Invalid method name: " + text);
				}
			}
		}
		int close = descriptor.indexOf(')');
		if (paren >= 0 && (close < 0 || close == descriptor.length() - 1 || descriptor.indexOf(' ') >= 0)) {
			throw new InvalidMethodDescriptorException("Invalid method descriptor: " + text);
		}
		return new MethodName(name, descriptor);
	}

	public String getName() {
		return fName;
	}

	public boolean hasDescriptor() {
		return !fDescriptor.isEmpty();
	}

	public String getNameAndSignatureString() {
		return fName + fDescriptor;
	}

	public boolean equals(Object other) {
		return other instanceof MethodName && ((MethodName) other).getNameAndSignatureString().equals(getNameAndSignatureString());
	}

	public int hashCode() {
		return getNameAndSignatureString().hashCode();
	}

	public String toString() {
		return getNameAndSignatureString();
	}
}
