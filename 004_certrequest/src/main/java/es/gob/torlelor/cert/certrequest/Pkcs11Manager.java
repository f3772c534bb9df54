package es.gob.torlelor.cert.certrequest;

import es.gob.torlelor.cert.certrequest.util.AOUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import javax.security.auth.callback.PasswordCallback;

/** Acceso a las tarjetas: elige el controlador PKCS#11 de la tarjeta insertada y le delega las operaciones. */
final class Pkcs11Manager {

	private static final Logger LOGGER = Logger.getLogger(Pkcs11Manager.class.getName());

	/** Controladores conocidos, en el orden en que se buscan. */
	private static final List<AbstractPkcs11Util> VENDORS = List.of(
		new Pkcs11UtilCeres(),
		new Pkcs11UtilGemalto(),
		new Pkcs11UtilBit4Id(),
		new Pkcs11UtilGyD(),
		new Pkcs11UtilOberthur(),
		new Pkcs11UtilSoftHsm()
	);

	private Pkcs11Manager() {
		// No instanciable
	}

	static String getPublicKeyHash(final PublicKey publicKey) {
		return AbstractPkcs11Util.getPublicKeyHash(publicKey);
	}

	/** Busca una tarjeta en los controladores instalados.
	 * @return Controlador con tarjeta, o {@code null} si no hay ninguna. */
	static AbstractPkcs11Util detectCard() {
		for (final AbstractPkcs11Util util : VENDORS) {
			final String lib;
			try {
				lib = util.getPkcs11LibPath();
			}
			catch (final Exception e) {
				continue;
			}
			File cfg = null;
			try {
				cfg = AOUtil.createTempFile("pkcs11_probe_", ".cfg"); //$NON-NLS-1$ //$NON-NLS-2$
				Files.write(cfg.toPath(), ("library=" + lib + "\r\nname=probe\r\n").getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
				final Provider p = Security.getProvider("SunPKCS11").configure(cfg.getAbsolutePath()); //$NON-NLS-1$
				// Sin tarjeta el proveedor no ofrece almacen de claves
				KeyStore.getInstance("PKCS11", p); //$NON-NLS-1$
				LOGGER.info(() -> "Detectada tarjeta con el controlador " + util.getClass().getSimpleName() + ": " + lib); //$NON-NLS-1$ //$NON-NLS-2$
				return util;
			}
			catch (final Exception | Error e) {
				LOGGER.fine(() -> "No hay tarjeta para el controlador " + lib + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
			}
			finally {
				if (cfg != null) {
					cfg.delete();
				}
			}
		}
		return null;
	}

	/** Controlador con tarjeta; si no hay tarjeta, el primero instalado, y si no hay ninguno, el primero
	 * conocido (que informar&aacute; de que falta su controlador). */
	private static AbstractPkcs11Util getUtil() {
		final AbstractPkcs11Util detected = detectCard();
		if (detected != null) {
			return detected;
		}
		for (final AbstractPkcs11Util util : VENDORS) {
			try {
				util.getPkcs11LibPath();
				return util;
			}
			catch (final Exception e) {
				// Controlador no instalado
			}
		}
		return VENDORS.get(0);
	}

	static KeyStore loadPkcs11(final PasswordCallback pwc, final String ckaIdHex, final KeyType type)
			throws IOException, KeyStoreException, AbstractPkcs11Util.DriverNotFoundException {
		return getUtil().loadPkcs11(pwc, ckaIdHex, type);
	}

	static AbstractPkcs11Util.CsrAndKeyPair createKeyPairOnCard(final int keySize, final KeyType type, final PasswordCallback pwc, final Integer ckaId)
			throws ExecutionException, InterruptedException {
		return getUtil().createKeyPairOnCard(keySize, type, pwc, ckaId);
	}

	/** Devuelve la ruta del controlador PKCS#11 para el sistema operativo actual si est&aacute; instalado.
	 * @param driverName Nombre del controlador (para el usuario).
	 * @param windowsLib Nombre de la biblioteca en <code>System32</code> de Windows.
	 * @param linuxLib Ruta en Linux.
	 * @param macLib Ruta en macOS.
	 * @return Ruta de la biblioteca.
	 * @throws AbstractPkcs11Util.DriverNotFoundException Si no est&aacute; instalada. */
	static String findLibrary(final String driverName, final String windowsLib, final String linuxLib, final String macLib)
			throws AbstractPkcs11Util.DriverNotFoundException {
		final String os = System.getProperty("os.name").toLowerCase(Locale.ROOT); //$NON-NLS-1$
		final File lib;
		if (os.startsWith("windows")) { //$NON-NLS-1$
			final String root = System.getenv("SystemRoot"); //$NON-NLS-1$
			lib = new File((root != null ? root : "C:\\Windows") + "\\System32", windowsLib); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else if (os.startsWith("mac")) { //$NON-NLS-1$
			lib = new File(macLib);
		}
		else {
			lib = new File(linuxLib);
		}
		if (!lib.isFile()) {
			throw new AbstractPkcs11Util.DriverNotFoundException(driverName, lib.getParent());
		}
		return lib.getAbsolutePath();
	}
}
