/*
 * Serialises one private key entry and its certificate chain into a password-protected PKCS#12
 * keystore held in memory. It prefers the BCFIPS provider and falls back to the default PKCS#12
 * implementation when that provider is unavailable.
 */
package es.gob.torlelor.cert.certrequest.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.logging.Level;
import java.util.logging.Logger;

final class Pkcs12Maker {

	private static final String PKCS12 = "PKCS12";

	private static final Logger LOGGER = Logger.getLogger(Pkcs12Maker.class.getName());

	private Pkcs12Maker() {
	}

	static byte[] encodePkcs12(final KeyStore.PrivateKeyEntry pke, final char[] password, final String alias)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

		if (pke == null) {
			throw new IllegalArgumentException(
				"El par de claves no puede ser nulo"
			);
		}

		if (password == null || password.length < 1) {
			throw new IllegalArgumentException(
				"La contrasena del PKCS#12 no puede ser nula ni vacia"
			);
		}

		KeyStore outP12;

		try {
			outP12 = KeyStore.getInstance(PKCS12, "BCFIPS");
		}
		catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "Error instanciando el KeyStore PKCS#12 con BouncyCastle, se intenta usar el proveedor por defecto", e);
			outP12 = KeyStore.getInstance(PKCS12);
		}

		// Loading with null initialises an empty keystore, which setKeyEntry requires.
		outP12.load(null, null);

		outP12.setKeyEntry(alias, pke.getPrivateKey(), null, pke.getCertificateChain());

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// The given password protects the whole keystore file that is written out.
		outP12.store(baos, password);

		return baos.toByteArray();
	}
}
