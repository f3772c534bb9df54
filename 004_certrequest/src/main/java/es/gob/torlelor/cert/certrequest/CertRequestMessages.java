package es.gob.torlelor.cert.certrequest;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Textos de la aplicaci&oacute;n. */
final class CertRequestMessages {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("es.gob.torlelor.cert.certrequest.messages"); //$NON-NLS-1$

	private CertRequestMessages() {
		// No instanciable
	}

	/** Obtiene un texto.
	 * @param key Clave del texto.
	 * @return Texto, o la clave entre signos de exclamaci&oacute;n si no existe. */
	static String getString(final String key) {
		try {
			return BUNDLE.getString(key);
		}
		catch (final MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/** Obtiene un texto con par&aacute;metros (<code>{0}</code>, <code>{1}</code>...).
	 * @param key Clave del texto.
	 * @param params Valores de los par&aacute;metros.
	 * @return Texto con los par&aacute;metros sustituidos. */
	static String getString(final String key, final String... params) {
		return MessageFormat.format(getString(key), (Object[]) params);
	}
}
