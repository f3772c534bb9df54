// Stand-in for the host's class-file name exception of the same name.
package com.dorratra.util.classfile;

public class InvalidMethodNameException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidMethodNameException(String message) {
		super(message);
	}
}
