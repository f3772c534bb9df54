package es.gob.torlelor.cert.certrequest;

import es.gob.torlelor.cert.certrequest.util.AOUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/** Instalador de claves para Linux: importa el PKCS#12 en la base de datos NSS compartida del
 * usuario (<code>~/.pki/nssdb</code>), la que usan Chromium y otras aplicaciones, con las
 * herramientas de NSS (<code>certutil</code>, <code>pk12util</code>). */
final class KeyInstallerLinux extends AbstractKeyInstaller {

	@Override
	protected void installInternal(final PrivateKey key, final X509Certificate[] certChain, final File pkcs12, final char[] password)
			throws IOException {
		KeyInstallerFactory.installThroughPkcs12File(this, key, certChain, pkcs12, password);
	}

	@Override
	protected void installFromP12File(final File p12File, final String password) throws IOException {
		final File nssDb = new File(System.getProperty("user.home"), ".pki/nssdb"); //$NON-NLS-1$ //$NON-NLS-2$
		final String db = "sql:" + nssDb.getAbsolutePath(); //$NON-NLS-1$
		if (!new File(nssDb, "cert9.db").exists()) { //$NON-NLS-1$
			nssDb.mkdirs();
			AOUtil.execProcess(List.of("certutil", "-N", "-d", db, "--empty-password")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		// La contrasena va en un fichero para que no aparezca en la lista de procesos
		final File pwFile = AOUtil.createTempFile("certrequest_", ".pw"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			Files.write(pwFile.toPath(), password.getBytes(StandardCharsets.UTF_8));
			AOUtil.execProcess(List.of("pk12util", "-i", p12File.getAbsolutePath(), "-d", db, "-w", pwFile.getAbsolutePath(), "-K", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		}
		finally {
			Files.deleteIfExists(pwFile.toPath());
		}
		LOGGER.info(() -> "Importado " + p12File + " en " + db); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
