package es.gob.torlelor.cert.certrequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.logging.Logger;

/** Preferencias de la aplicaci&oacute;n, guardadas en <code>certrequest.properties</code> junto a
 * los datos de la aplicaci&oacute;n. La contrase&ntilde;a de arranque de la base de datos
 * (<code>dbBootPassword</code>) se genera al azar la primera vez que se pide. */
final class PreferencesManager {

	private static final Logger LOGGER = Logger.getLogger(PreferencesManager.class.getName());

	private static final String DB_BOOT_PASSWORD = "dbBootPassword"; //$NON-NLS-1$

	private PreferencesManager() {
		// No instanciable
	}

	private static File getFile() {
		return new File(CertRequest.APPLICATION_HOME_PARENT, "certrequest.properties"); //$NON-NLS-1$
	}

	/** Obtiene el valor de una preferencia.
	 * @param key Clave de la preferencia.
	 * @return Valor o {@code null} si no est&aacute; establecida. */
	static synchronized String get(final String key) {
		final Properties props = new Properties();
		final File f = getFile();
		if (f.isFile()) {
			try (InputStream is = Files.newInputStream(f.toPath())) {
				props.load(is);
			}
			catch (final IOException e) {
				LOGGER.warning(() -> "No se han podido leer las preferencias de " + f + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		String value = props.getProperty(key);
		if (value == null && DB_BOOT_PASSWORD.equals(key)) {
			final byte[] rnd = new byte[24];
			new SecureRandom().nextBytes(rnd);
			value = es.gob.torlelor.cert.certrequest.util.Base64.encode(rnd, true);
			props.setProperty(key, value);
			f.getParentFile().mkdirs();
			try (OutputStream os = Files.newOutputStream(f.toPath())) {
				props.store(os, null);
			}
			catch (final IOException e) {
				LOGGER.severe(() -> "No se ha podido guardar la contrasena de la BBDD en " + f + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return value;
	}
}
