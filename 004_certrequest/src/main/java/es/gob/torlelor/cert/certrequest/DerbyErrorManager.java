package es.gob.torlelor.cert.certrequest;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Tratamiento de los errores al abrir la base de datos de claves. */
final class DerbyErrorManager {

	private static final Logger LOGGER = Logger.getLogger(DerbyErrorManager.class.getName());

	/** Carpeta de la base de datos de claves dentro de <code>derby.system.home</code>. */
	private static final String DB_FOLDER = "FnmtKeysV2"; //$NON-NLS-1$

	private DerbyErrorManager() {
		// No instanciable
	}

	/** Trata el error de apertura de la base de datos para que se pueda reintentar. Si la base de
	 * datos no se puede arrancar porque est&aacute; da&ntilde;ada o su contrase&ntilde;a de arranque
	 * ya no es la de las preferencias, se aparta a una carpeta con fecha (no se borra) para que se
	 * cree una nueva. En cualquier otro caso se relanza el error.
	 * @param e Error de la apertura.
	 * @throws SQLException Si el error no se puede tratar. */
	static void manageSqlException(final SQLException e) throws SQLException {
		LOGGER.log(Level.WARNING, "Error abriendo la BBDD de claves", e); //$NON-NLS-1$
		boolean unbootable = false;
		for (Throwable t = e; t != null; t = t.getCause() != null ? t.getCause() : t instanceof SQLException ? ((SQLException) t).getNextException() : null) {
			if (t instanceof SQLException) {
				final String state = ((SQLException) t).getSQLState();
				// XBM06: contrasena de arranque incorrecta; XSDG, XSLA, XBM0: almacenamiento danado
				if (state != null && (state.equals("XBM06") || state.startsWith("XSDG") || state.startsWith("XSLA") || state.startsWith("XBM0"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					unbootable = true;
				}
			}
		}
		final File db = new File(CertRequest.APPLICATION_HOME, DB_FOLDER);
		if (!unbootable || !db.isDirectory()) {
			throw e;
		}
		final File aside = new File(CertRequest.APPLICATION_HOME, DB_FOLDER + ".danada-" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())); //$NON-NLS-1$ //$NON-NLS-2$
		if (!db.renameTo(aside)) {
			throw e;
		}
		LOGGER.severe(() -> "La BBDD de claves no se podia abrir y se ha apartado a " + aside); //$NON-NLS-1$
	}
}
