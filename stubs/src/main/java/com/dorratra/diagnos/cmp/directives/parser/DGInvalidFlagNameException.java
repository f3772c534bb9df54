// Stand-in for the host compiler's directive-parsing exception of the same name.
package com.dorratra.diagnos.cmp.directives.parser;

public class DGInvalidFlagNameException extends Exception {

	private static final long serialVersionUID = 1L;

	public DGInvalidFlagNameException(String message) {
		super(message);
	}
}
