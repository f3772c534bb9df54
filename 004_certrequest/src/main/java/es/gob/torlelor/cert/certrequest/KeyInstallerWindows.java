/*
 * Installs a private key and its certificate chain into the user's Windows-MY store.
 * installInternal writes the given key directly and ignores the PKCS#12 file and password.
 * installFromP12File opens a PKCS#12 file and copies its key entries. Both paths end in store,
 * which wraps any failure in an IOException.
 */
package es.gob.torlelor.cert.certrequest;

import es.gob.torlelor.cert.certrequest.util.AOUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

/** Instalador de claves para Windows: guarda la clave y su cadena en el almac&eacute;n personal
 * del usuario (CAPI, <code>Windows-MY</code> de SunMSCAPI). */
final class KeyInstallerWindows extends AbstractKeyInstaller {

	@Override
	protected void installInternal(final PrivateKey key, final X509Certificate[] certChain, final File pkcs12, final char[] password)
			throws IOException {
		store(AOUtil.getCN(certChain[0]), key, certChain);
	}

	@Override
	protected void installFromP12File(final File p12File, final String password) throws IOException {
		try (InputStream is = Files.newInputStream(p12File.toPath())) {
			final KeyStore p12 = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
			p12.load(is, password.toCharArray());
			// Certificate-only entries are skipped. Each key entry keeps its PKCS#12 alias, and
			// the file password also unlocks each key.
			for (final String alias : Collections.list(p12.aliases())) {
				if (p12.isKeyEntry(alias)) {
					store(alias, (PrivateKey) p12.getKey(alias, password.toCharArray()), p12.getCertificateChain(alias));
				}
			}
		}
		catch (final IOException e) {
			// An IOException, such as a wrong password reported by load, passes through unchanged.
			throw e;
		}
		catch (final Exception e) {
			throw new IOException("No se ha podido leer el PKCS#12 " + p12File, e); //$NON-NLS-1$
		}
	}

	private static void store(final String alias, final PrivateKey key, final Certificate[] chain) throws IOException {
		try {
			final KeyStore ks = KeyStore.getInstance("Windows-MY"); //$NON-NLS-1$
			// Windows-MY has no file or password, so it loads with nulls and takes a null key
			// password.
			ks.load(null, null);
			ks.setKeyEntry(alias, key, null, chain);
		}
		catch (final Exception e) {
			throw new IOException("No se ha podido instalar el certificado en el almacen de Windows", e); //$NON-NLS-1$
		}
		LOGGER.info(() -> "Certificado instalado en el almacen de Windows con alias " + alias); //$NON-NLS-1$
	}
}
