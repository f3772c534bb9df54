package es.gob.torlelor.cert.certrequest;

import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;
import es.gob.torlelor.cert.certrequest.util.AOUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Locale;

/** Elige el instalador de claves del sistema operativo. */
final class KeyInstallerFactory {

	private KeyInstallerFactory() {
		// No instanciable
	}

	/** Obtiene el instalador de claves del sistema operativo actual.
	 * @param keyAlgorithm Algoritmo de la clave a instalar (todos los instaladores admiten RSA y EC).
	 * @return Instalador de claves. */
	static AbstractKeyInstaller getKeyInstaller(final String keyAlgorithm) {
		final String os = System.getProperty("os.name").toLowerCase(Locale.ROOT); //$NON-NLS-1$
		AbstractKeyInstaller.LOGGER.info(() -> "Instalador de claves " + keyAlgorithm + " para " + os); //$NON-NLS-1$ //$NON-NLS-2$
		if (os.startsWith("windows")) { //$NON-NLS-1$
			return new KeyInstallerWindows();
		}
		if (os.startsWith("mac")) { //$NON-NLS-1$
			return new KeyInstallerMac();
		}
		return new KeyInstallerLinux();
	}

	/** Instala mediante un fichero PKCS#12 (para los instaladores que importan ficheros): la copia de
	 * seguridad si el usuario la guard&oacute;, o si no un PKCS#12 temporal que se borra despu&eacute;s. */
	static void installThroughPkcs12File(final AbstractKeyInstaller ki, final PrivateKey key, final X509Certificate[] certChain,
			final File pkcs12, final char[] password) throws IOException {
		if (pkcs12 != null) {
			ki.installFromP12File(pkcs12, new String(password));
			return;
		}
		final File tmp = AOUtil.createTempFile("certrequest_", ".p12"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			Files.write(tmp.toPath(), CryptoUtil.encodePkcs12(new KeyStore.PrivateKeyEntry(key, certChain), password));
			ki.installFromP12File(tmp, new String(password));
		}
		catch (final IOException e) {
			throw e;
		}
		catch (final Exception e) {
			throw new IOException("No se ha podido crear el PKCS#12 a instalar", e); //$NON-NLS-1$
		}
		finally {
			Files.deleteIfExists(tmp.toPath());
		}
	}
}
