package es.gob.torlelor.cert.certrequest.keystores;

import es.gob.torlelor.cert.certrequest.ui.UIPasswordCallback;

import javax.security.auth.callback.PasswordCallback;

/** Almacenes de claves que usa la aplicaci&oacute;n. */
public enum AOKeyStore {

	/** Tarjeta inteligente o token a trav&eacute;s de PKCS#11. */
	PKCS11("Introduzca el PIN de la tarjeta"), //$NON-NLS-1$

	/** Almac&eacute;n NSS del perfil de Mozilla Firefox. */
	FIREFOX_NSS("Introduzca la contrasena principal de Firefox"); //$NON-NLS-1$

	private final String defaultPrompt;

	AOKeyStore(final String defaultPrompt) {
		this.defaultPrompt = defaultPrompt;
	}

	/** Obtiene el <code>PasswordCallback</code> con el que se pide la contrase&ntilde;a del almac&eacute;n.
	 * @param parent Texto a mostrar al usuario, o {@code null} para el texto por defecto del almac&eacute;n.
	 * @return <code>PasswordCallback</code> que pregunta al usuario. */
	public PasswordCallback getStorePasswordCallback(final Object parent) {
		return new UIPasswordCallback(parent instanceof String ? (String) parent : this.defaultPrompt);
	}
}
