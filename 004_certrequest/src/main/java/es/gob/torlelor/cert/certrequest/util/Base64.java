package es.gob.torlelor.cert.certrequest.util;

import java.io.IOException;

/** Codificaci&oacute;n y decodificaci&oacute;n Base64 sobre la del JDK. */
public final class Base64 {

	private Base64() {
		// No instanciable
	}

	/** Codifica en Base64 est&aacute;ndar.
	 * @param data Datos a codificar.
	 * @return Datos en Base64. */
	public static String encode(final byte[] data) {
		return encode(data, false);
	}

	/** Codifica en Base64.
	 * @param data Datos a codificar.
	 * @param urlSafe Si se usa el alfabeto seguro para URL y nombres de fichero ('-' y '_').
	 * @return Datos en Base64. */
	public static String encode(final byte[] data, final boolean urlSafe) {
		return (urlSafe ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder()).encodeToString(data);
	}

	/** Decodifica datos Base64, en cualquiera de los dos alfabetos y con o sin saltos de l&iacute;nea.
	 * @param data Datos en Base64.
	 * @return Datos decodificados.
	 * @throws IOException Si los datos no son Base64 v&aacute;lido. */
	public static byte[] decode(final String data) throws IOException {
		if (data == null) {
			throw new IOException("No se pueden decodificar datos nulos"); //$NON-NLS-1$
		}
		try {
			return java.util.Base64.getMimeDecoder().decode(data.replace('-', '+').replace('_', '/'));
		}
		catch (final IllegalArgumentException e) {
			throw new IOException("Los datos no son Base64 valido", e); //$NON-NLS-1$
		}
	}
}
