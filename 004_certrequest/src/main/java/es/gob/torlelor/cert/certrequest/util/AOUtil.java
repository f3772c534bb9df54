package es.gob.torlelor.cert.certrequest.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/** Utilidades generales. */
public final class AOUtil {

	private static final Logger LOGGER = Logger.getLogger(AOUtil.class.getName());

	private static final char[] HEX = "0123456789ABCDEF".toCharArray(); //$NON-NLS-1$

	private AOUtil() {
		// No instanciable
	}

	/** Obtiene el CN del titular de un certificado.
	 * @param c Certificado.
	 * @return CN del titular o {@code null} si no tiene. */
	public static String getCN(final X509Certificate c) {
		return c == null ? null : getCN(c.getSubjectX500Principal().toString());
	}

	/** Obtiene el CN de un nombre X.500.
	 * @param dn Nombre distinguido.
	 * @return Valor del CN o {@code null} si no tiene. */
	public static String getCN(final String dn) {
		if (dn == null) {
			return null;
		}
		try {
			for (final Rdn rdn : new LdapName(dn).getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) { //$NON-NLS-1$
					return rdn.getValue().toString();
				}
			}
		}
		catch (final InvalidNameException e) {
			LOGGER.warning(() -> "Nombre X.500 no valido '" + dn + "': " + e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return null;
	}

	/** Crea un fichero temporal que se borra al terminar la aplicaci&oacute;n.
	 * @param prefix Prefijo del nombre.
	 * @param suffix Sufijo del nombre.
	 * @return Fichero creado.
	 * @throws IOException Si no se puede crear. */
	public static File createTempFile(final String prefix, final String suffix) throws IOException {
		final File f = File.createTempFile(prefix, suffix);
		f.deleteOnExit();
		return f;
	}

	/** Obtiene la forma corta (8.3) de una ruta de Windows. En otros sistemas la devuelve tal cual.
	 * @param path Ruta.
	 * @return Ruta corta. */
	public static String getShort(final String path) {
		if (!System.getProperty("os.name").toLowerCase(Locale.ROOT).startsWith("windows")) { //$NON-NLS-1$ //$NON-NLS-2$
			return path;
		}
		try {
			final String s = execProcess(List.of("cmd.exe", "/c", "for %I in (\"" + path + "\") do @echo %~sI")).trim(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return s.isEmpty() ? path : s;
		}
		catch (final IOException e) {
			LOGGER.warning(() -> "No se ha podido obtener la ruta corta de " + path + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
			return path;
		}
	}

	/** Convierte datos binarios a hexadecimal.
	 * @param abyte0 Datos.
	 * @param separator Si se separan los octetos con '-'.
	 * @return Cadena hexadecimal en may&uacute;sculas. */
	public static String hexify(final byte[] abyte0, final boolean separator) {
		if (abyte0 == null) {
			return "null"; //$NON-NLS-1$
		}
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < abyte0.length; i++) {
			if (separator && i > 0) {
				sb.append('-');
			}
			sb.append(HEX[abyte0[i] >> 4 & 0xF]).append(HEX[abyte0[i] & 0xF]);
		}
		return sb.toString();
	}

	/** Ejecuta un proceso externo y espera a que termine.
	 * @param cmd Comando y argumentos.
	 * @return Salida est&aacute;ndar del proceso.
	 * @throws IOException Si no se puede ejecutar o termina con error. */
	public static String execProcess(final List<String> cmd) throws IOException {
		final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		final String out;
		try (InputStream is = p.getInputStream()) {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			is.transferTo(baos);
			out = baos.toString(Charset.defaultCharset());
		}
		final int exit;
		try {
			exit = p.waitFor();
		}
		catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrumpida la ejecucion de " + cmd.get(0), e); //$NON-NLS-1$
		}
		if (exit != 0) {
			throw new IOException("El proceso " + cmd.get(0) + " termino con codigo " + exit + ": " + out); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return out;
	}
}
