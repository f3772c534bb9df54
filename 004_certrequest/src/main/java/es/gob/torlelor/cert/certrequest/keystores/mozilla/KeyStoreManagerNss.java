package es.gob.torlelor.cert.certrequest.keystores.mozilla;

import es.gob.torlelor.cert.certrequest.keystores.AOKeyStore;
import es.gob.torlelor.cert.certrequest.util.AOUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.logging.Logger;

import javax.security.auth.callback.PasswordCallback;

/** Acceso al almac&eacute;n NSS del perfil de Firefox mediante SunPKCS11 en modo NSS. */
public final class KeyStoreManagerNss {

	private static final Logger LOGGER = Logger.getLogger(KeyStoreManagerNss.class.getName());

	/** Directorios donde se buscan las bibliotecas de NSS si no se indica otro con la propiedad
	 * <code>certrequest.nss.lib</code>. */
	private static final List<String> NSS_LIB_DIRS = List.of(
		"/usr/lib/x86_64-linux-gnu", "/usr/lib/aarch64-linux-gnu", "/usr/lib64", "/usr/lib", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		"/usr/lib/firefox", "/Applications/Firefox.app/Contents/MacOS", //$NON-NLS-1$ //$NON-NLS-2$
		"C:\\Program Files\\Mozilla Firefox" //$NON-NLS-1$
	);

	/** Solo se puede inicializar NSS una vez por proceso: se reutiliza el proveedor. */
	private static Provider nssProvider;

	private KeyStoreManagerNss() {
		// No instanciable
	}

	/** Abre el almac&eacute;n NSS del perfil de Firefox del usuario.
	 * @param store Almac&eacute;n ({@link AOKeyStore#FIREFOX_NSS}).
	 * @param pwc Contrase&ntilde;a principal del perfil; solo se pide si el perfil la tiene.
	 * @return Almac&eacute;n cargado, que admite nuevas entradas.
	 * @throws IOException Si no hay perfil, no se encuentra NSS o no se puede abrir. */
	public static synchronized KeyStore init(final AOKeyStore store, final PasswordCallback pwc) throws IOException {
		if (store != AOKeyStore.FIREFOX_NSS) {
			throw new IllegalArgumentException("Almacen no soportado: " + store); //$NON-NLS-1$
		}
		final File profile = MozillaKeyStoreUtilities.getMozillaUserProfileDirectory();
		if (profile == null) {
			throw new IOException("No se ha encontrado el perfil de Firefox"); //$NON-NLS-1$
		}
		if (nssProvider == null) {
			final String libDir = getNssLibDir();
			// Los perfiles actuales usan la base de datos SQLite (cert9.db); los antiguos, cert8.db
			final String dbDir = new File(profile, "cert9.db").exists() ? "sql:" + profile.getAbsolutePath() : profile.getAbsolutePath(); //$NON-NLS-1$ //$NON-NLS-2$
			final String config = "name=NSSCrypto-CertRequest\n" //$NON-NLS-1$
				+ "nssLibraryDirectory=\"" + libDir + "\"\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "nssSecmodDirectory=\"" + dbDir + "\"\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "nssDbMode=readWrite\n" //$NON-NLS-1$
				+ "nssModule=keystore\n"; //$NON-NLS-1$
			final File cfg = AOUtil.createTempFile("nss_", ".cfg"); //$NON-NLS-1$ //$NON-NLS-2$
			Files.write(cfg.toPath(), config.getBytes(StandardCharsets.UTF_8));
			try {
				nssProvider = Security.getProvider("SunPKCS11").configure(cfg.getAbsolutePath()); //$NON-NLS-1$
			}
			catch (final Exception e) {
				throw new IOException("No se ha podido cargar NSS desde " + libDir + " para el perfil " + profile, e); //$NON-NLS-1$ //$NON-NLS-2$
			}
			Security.addProvider(nssProvider);
			LOGGER.info(() -> "Cargado NSS para el perfil de Firefox " + profile); //$NON-NLS-1$
		}
		try {
			final KeyStore ks = KeyStore.getInstance("PKCS11", nssProvider); //$NON-NLS-1$
			try {
				// Un perfil sin contrasena principal se abre con la contrasena vacia
				ks.load(null, new char[0]);
			}
			catch (final IOException e) {
				LOGGER.info(() -> "El perfil de Firefox tiene contrasena principal: " + e); //$NON-NLS-1$
				ks.load(null, pwc.getPassword());
			}
			return ks;
		}
		catch (final IOException e) {
			throw e;
		}
		catch (final Exception e) {
			throw new IOException("No se ha podido abrir el almacen de Firefox", e); //$NON-NLS-1$
		}
	}

	private static String getNssLibDir() throws IOException {
		final String configured = System.getProperty("certrequest.nss.lib"); //$NON-NLS-1$
		if (configured != null) {
			return configured;
		}
		for (final String dir : NSS_LIB_DIRS) {
			if (new File(dir, System.mapLibraryName("softokn3")).exists()) { //$NON-NLS-1$
				return dir;
			}
		}
		throw new IOException("No se han encontrado las bibliotecas de NSS"); //$NON-NLS-1$
	}
}
