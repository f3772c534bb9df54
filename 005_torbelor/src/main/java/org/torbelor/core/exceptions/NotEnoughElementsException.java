package org.torbelor.core.exceptions;

/**
 * Thrown when more items are to be taken than a stock or data basket holds.
 */
public class NotEnoughElementsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NotEnoughElementsException() {
		super();
	}

	public NotEnoughElementsException(String message) {
		super(message);
	}
}
