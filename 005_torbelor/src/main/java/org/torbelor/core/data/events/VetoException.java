package org.torbelor.core.data.events;

/**
 * Thrown when a change to a catalog, stock or data basket is refused.
 */
public class VetoException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public VetoException(String message) {
		super(message);
	}
}
