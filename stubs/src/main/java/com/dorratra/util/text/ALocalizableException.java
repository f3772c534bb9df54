// Stand-in for the host's base of localizable checked exceptions.
package com.dorratra.util.text;

public abstract class ALocalizableException extends Exception {

	private static final long serialVersionUID = 1L;

	protected ALocalizableException(String message) {
		super(message);
	}
}
