// Stand-in for the host's exception when a class cannot be redefined.
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

public class UnsupportedDIOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsupportedDIOperationException(String message) {
		super(message);
	}
}
