package es.gob.torlelor.cert.certrequest;

import es.gob.torlelor.cert.certrequest.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/** Comunicaci&oacute;n con el servidor intermedio. Cada llamada es un POST
 * <code>application/x-www-form-urlencoded</code> con la operaci&oacute;n (<code>op</code>), el
 * <i>personal token</i> (<code>token</code>), el identificador de la operaci&oacute;n
 * (<code>id</code>) y, al enviar, los datos en Base64 URL (<code>dat</code>). */
final class IntermediateSvrUtil {

	private static final Logger LOGGER = Logger.getLogger(IntermediateSvrUtil.class.getName());

	private static final int TIMEOUT = 30000;

	private IntermediateSvrUtil() {
		// No instanciable
	}

	/** Env&iacute;a datos (CSR, <code>OK</code> o <code>ERR-nnn: ...</code>) al servidor intermedio.
	 * @param data Datos a enviar.
	 * @param url URL del servicio.
	 * @param personalToken <i>Personal token</i> del servidor intermedio.
	 * @param cryptoOpid Identificador de la operaci&oacute;n.
	 * @throws IOException Si falla la comunicaci&oacute;n o el servidor no acepta los datos. */
	static void sendData(final byte[] data, final URL url, final String personalToken, final String cryptoOpid) throws IOException {
		post(url, "op=put&token=" + enc(personalToken) + "&id=" + enc(cryptoOpid) + "&dat=" + Base64.encode(data, true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		LOGGER.info(() -> "Enviados " + data.length + " octetos al servidor intermedio"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Descarga del servidor intermedio los datos firmados (el certificado emitido) de una solicitud.
	 * @param url URL del servicio.
	 * @param personalToken <i>Personal token</i> del servidor intermedio.
	 * @param cryptoOpid Identificador de la operaci&oacute;n.
	 * @return Datos firmados (PKCS#7 o certificado X.509).
	 * @throws IOException Si falla la comunicaci&oacute;n o no hay datos para la solicitud. */
	static byte[] receiveData(final URL url, final String personalToken, final String cryptoOpid) throws IOException {
		return Base64.decode(new String(post(url, "op=get&token=" + enc(personalToken) + "&id=" + enc(cryptoOpid)), StandardCharsets.US_ASCII).trim()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String enc(final String s) {
		return URLEncoder.encode(s != null ? s : "", StandardCharsets.UTF_8); //$NON-NLS-1$
	}

	private static byte[] post(final URL url, final String body) throws IOException {
		final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestMethod("POST"); //$NON-NLS-1$
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$
		try (OutputStream os = conn.getOutputStream()) {
			os.write(body.getBytes(StandardCharsets.US_ASCII));
		}
		catch (final IOException e) {
			conn.disconnect();
			throw e;
		}
		final int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("El servidor intermedio respondio con el codigo HTTP " + code); //$NON-NLS-1$
		}
		try (InputStream is = conn.getInputStream()) {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			is.transferTo(baos);
			return baos.toByteArray();
		}
		finally {
			conn.disconnect();
		}
	}
}
