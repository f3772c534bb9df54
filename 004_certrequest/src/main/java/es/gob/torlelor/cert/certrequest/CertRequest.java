package es.gob.torlelor.cert.certrequest;

import es.gob.torlelor.cert.certrequest.ui.AOCancelledOperationException;
import es.gob.torlelor.cert.certrequest.ui.UIPasswordCallback;

import java.io.File;
import java.net.URL;
import java.net.URI;
import java.security.Security;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

/** Arranque del cliente de solicitud de certificados.
 * <pre>
 *  request soft|card RSA|EC TAMANO URL_SERVICIO ID_OPERACION PERSONAL_TOKEN
 *  install RSA|EC URL_SERVICIO ID_OPERACION PERSONAL_TOKEN
 *  status
 *  import FICHERO.p12
 * </pre>
 * <code>request</code> genera las claves (en software o en la tarjeta) y env&iacute;a la petici&oacute;n
 * al servidor intermedio; <code>install</code> descarga de &eacute;l el certificado emitido y lo instala;
 * <code>status</code> lista las solicitudes pendientes de la base de datos local; <code>import</code>
 * instala en el sistema un PKCS#12 del usuario. Los datos se guardan en <code>~/.certrequest</code>
 * (o en el directorio de la propiedad <code>certrequest.home</code>). */
public final class CertRequest {

	private static final Logger LOGGER = Logger.getLogger(CertRequest.class.getName());

	/** Directorio de la aplicaci&oacute;n: preferencias y <code>logs/</code>. */
	public static final String APPLICATION_HOME_PARENT = System.getProperty(
		"certrequest.home", System.getProperty("user.home") + File.separator + ".certrequest"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/** Directorio de las bases de datos de claves (<code>derby.system.home</code>). */
	public static final String APPLICATION_HOME = APPLICATION_HOME_PARENT + File.separator + "db"; //$NON-NLS-1$

	static {
		new File(APPLICATION_HOME_PARENT, "logs").mkdirs(); //$NON-NLS-1$
		new File(APPLICATION_HOME).mkdirs();
	}

	private CertRequest() {
		// No instanciable
	}

	/** Punto de entrada.
	 * @param args Operaci&oacute;n y datos (ver la documentaci&oacute;n de la clase). */
	public static void main(final String[] args) {
		System.exit(execute(args));
	}

	/** Ejecuta una operaci&oacute;n.
	 * @param args Operaci&oacute;n y datos.
	 * @return 0 si la operaci&oacute;n se ha llevado a cabo (los errores de la operaci&oacute;n se
	 *         notifican al servidor intermedio), 1 si no se ha podido ejecutar, 2 si los argumentos
	 *         no son v&aacute;lidos. */
	static int execute(final String... args) {
		if (Security.getProvider("BCFIPS") == null) { //$NON-NLS-1$
			Security.addProvider(new BouncyCastleFipsProvider());
		}
		final String op = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : ""; //$NON-NLS-1$
		try {
			switch (op) {
				case "request" -> { //$NON-NLS-1$
					if (args.length != 7) {
						return usage();
					}
					final OperationSoft operation = "card".equalsIgnoreCase(args[1]) ? new OperationCard() : new OperationSoft(); //$NON-NLS-1$
					DerbyPrivateKeyDaoV3.initialize();
					operation.doRequest(KeyType.valueOf(args[2].toUpperCase(Locale.ROOT)), Integer.parseInt(args[3]),
						URI.create(args[4]).toURL(), args[5], args[6]);
				}
				case "install" -> { //$NON-NLS-1$
					if (args.length != 5) {
						return usage();
					}
					final URL url = URI.create(args[2]).toURL();
					final byte[] signedData = IntermediateSvrUtil.receiveData(url, args[4], args[3]);
					DerbyPrivateKeyDaoV3.initialize();
					new OperationSoft().doInstall(signedData, url, args[3], args[4], KeyType.valueOf(args[1].toUpperCase(Locale.ROOT)));
				}
				case "status" -> { //$NON-NLS-1$
					System.out.print(DerbyPrivateKeyDaoV3.checkDatabaseHealth());
					System.out.println("Solicitudes software: " + DerbyPrivateKeyDaoV3.countSoftPrivateKeys()); //$NON-NLS-1$
					System.out.println("Solicitudes para tarjeta: " + DerbyPrivateKeyDaoV3.countHardPrivateKeys()); //$NON-NLS-1$
					DerbyPrivateKeyDaoV3.close();
				}
				case "import" -> { //$NON-NLS-1$
					if (args.length != 2) {
						return usage();
					}
					final char[] pwd = new UIPasswordCallback(CertRequestMessages.getString("CertRequest.0")).getPassword(); //$NON-NLS-1$
					KeyInstallerFactory.getKeyInstaller(null).installFromP12File(new File(args[1]), new String(pwd));
				}
				default -> {
					return usage();
				}
			}
		}
		catch (final AOCancelledOperationException e) {
			LOGGER.info("Operacion cancelada por el usuario"); //$NON-NLS-1$
			return 1;
		}
		catch (final IllegalArgumentException e) {
			LOGGER.severe(() -> "Argumentos no validos: " + e); //$NON-NLS-1$
			return usage();
		}
		catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "Error en la operacion " + op, e); //$NON-NLS-1$
			return 1;
		}
		return 0;
	}

	private static int usage() {
		System.err.println("Uso:\n" //$NON-NLS-1$
			+ "  request soft|card RSA|EC TAMANO URL_SERVICIO ID_OPERACION PERSONAL_TOKEN\n" //$NON-NLS-1$
			+ "  install RSA|EC URL_SERVICIO ID_OPERACION PERSONAL_TOKEN\n" //$NON-NLS-1$
			+ "  status\n" //$NON-NLS-1$
			+ "  import FICHERO.p12"); //$NON-NLS-1$
		return 2;
	}
}
