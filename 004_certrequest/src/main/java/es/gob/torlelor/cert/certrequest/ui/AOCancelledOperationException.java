package es.gob.torlelor.cert.certrequest.ui;

/** Excepci&oacute;n que indica que el usuario ha cancelado una operaci&oacute;n. */
public final class AOCancelledOperationException extends RuntimeException {

	private static final long serialVersionUID = 4447842480432712246L;

	/** Crea la excepci&oacute;n. */
	public AOCancelledOperationException() {
		super();
	}

	/** Crea la excepci&oacute;n con un mensaje.
	 * @param msg Mensaje. */
	public AOCancelledOperationException(final String msg) {
		super(msg);
	}
}
