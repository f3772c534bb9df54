// Stand-in for the host compiler's exception for a class file it cannot read.
package com.dorratra.diagnos.cmp.classfile;

public class DGClassLoadingException extends Exception {

	private static final long serialVersionUID = 1L;

	public DGClassLoadingException(String message, Throwable cause) {
		super(message, cause);
	}
}
