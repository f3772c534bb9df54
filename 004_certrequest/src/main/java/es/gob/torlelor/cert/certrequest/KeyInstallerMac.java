package es.gob.torlelor.cert.certrequest;

import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** Instalador de claves para macOS: importa el PKCS#12 en el llavero de inicio de sesi&oacute;n
 * con <code>security import</code>. */
final class KeyInstallerMac extends AbstractKeyInstaller {

	@Override
	protected void installInternal(final PrivateKey key, final X509Certificate[] certChain, final File pkcs12, final char[] password)
			throws IOException {
		KeyInstallerFactory.installThroughPkcs12File(this, key, certChain, pkcs12, password);
	}

	@Override
	protected void installFromP12File(final File p12File, final String password) throws IOException {
		final String keychain = System.getProperty("user.home") + "/Library/Keychains/login.keychain-db"; //$NON-NLS-1$ //$NON-NLS-2$
		AppleScript.run(
			"/usr/bin/security import '" + p12File.getAbsolutePath() + "' -f pkcs12 -k '" + keychain //$NON-NLS-1$ //$NON-NLS-2$
				+ "' -P '" + password.replace("'", "'\\\\''") + "'", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			false
		);
		LOGGER.info(() -> "Importado " + p12File + " en el llavero de macOS"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
