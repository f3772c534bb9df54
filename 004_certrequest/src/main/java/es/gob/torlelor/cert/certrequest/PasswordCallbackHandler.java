/*
 * Adapts a PasswordCallback into a CallbackHandler: handle asks the wrapped callback for a
 * password and copies it into each PasswordCallback it receives, turning a cancellation into a
 * flag instead of an exception, so callers must check isCancelled after handle returns.
 */
package es.gob.torlelor.cert.certrequest;

import es.gob.torlelor.cert.certrequest.ui.AOCancelledOperationException;

import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/** 
 * Manejador de callbacks que obtiene la contrase&ntilde;a
 * de un <code>PasswordCallback</code> dado.
 */
final class PasswordCallbackHandler implements CallbackHandler {

	private static final Logger LOGGER = Logger.getLogger(PasswordCallbackHandler.class.getName());

	private final PasswordCallback pssCallBack;
	/**
	 * Never reset, so once set it stays true for every later handle call on this instance.
	 */
	private boolean cancelled = false;

	PasswordCallbackHandler(final PasswordCallback pssCallBack) {
		this.pssCallBack = pssCallBack;
	}

	@Override
	public void handle(final Callback[] callbacks) throws UnsupportedCallbackException {
		for (final Callback callback : callbacks) {
			// Any other callback type aborts the whole array, though earlier callbacks already
			// hold their password.
			if (!(callback instanceof PasswordCallback)) {
				throw new UnsupportedCallbackException(callback, "Recibido tipo de callback desconocido: " + callback.getClass().getName()); //$NON-NLS-1$
			}
			final PasswordCallback pc = (PasswordCallback) callback;
			// On cancellation this callback's password stays unset and the loop goes on, so later
			// callbacks prompt again.
			try {
				pc.setPassword(this.pssCallBack.getPassword());
			}
			catch (@SuppressWarnings("unused") final AOCancelledOperationException e) {
				LOGGER.info("Se ha cancelado la introduccion de contrasena"); //$NON-NLS-1$
				this.cancelled = true;
			}
		}
	}

	boolean isCancelled() {
		return this.cancelled;
	}
}
