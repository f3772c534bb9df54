// Stand-in for the host compiler's directive-parsing exception of the same name.
package com.dorratra.diagnos.cmp.directives.parser;

public class DGInvalidTracerNameException extends Exception {

	private static final long serialVersionUID = 1L;

	public DGInvalidTracerNameException(String message) {
		super(message);
	}
}
