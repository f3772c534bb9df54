package es.gob.torlelor.cert.certrequest;

import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;
import es.gob.torlelor.cert.certrequest.util.Base64;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;

/**
 * Current key store: PKCS#8 keys and card CKA_IDs are looked up by public key hash. Tables are
 * created on first open. Statements are static and tied to the single shared connection, so they
 * must be prepared by open() before any query.
 */
final class DerbyPrivateKeyDaoV3 {

	private static final String CONNECTION_STRING = "jdbc:derby:FnmtKeysV2;create=true;user=fnmt;" //$NON-NLS-1$
			+ "dataEncryption=true;" //$NON-NLS-1$
			+ "encryptionAlgorithm=AES/CBC/NoPadding;" //$NON-NLS-1$
			+ "encryptionKeyLength=256;" //$NON-NLS-1$
			+ "territory=es_ES;" //$NON-NLS-1$
			+ "bootPassword=" + getDefaultPassword(); //$NON-NLS-1$

	private static final String TABLE_NAME_SOFTWARE       = "KEYS"; //$NON-NLS-1$
	private static final String COLUMN_PKCS8              = "PKCS8"; //$NON-NLS-1$
	private static final String TABLE_NAME_HARDWARE       = "CARDS"; //$NON-NLS-1$
	private static final String COLUMN_CKAID              = "CKA_ID"; //$NON-NLS-1$
	private static final String COLUMN_PUBLIC_KEY_HASH    = "PUBLIC_KEY"; //$NON-NLS-1$
	private static final String COLUMN_PUBLIC_KEY_HASH_V2 = "PUBLIC_KEY_HASH"; //$NON-NLS-1$
	private static final String COLUMN_DATE_V2            = "DATE"; //$NON-NLS-1$

	private static final String CREATE_TABLE_V3 = "CREATE table APP." + TABLE_NAME_SOFTWARE //$NON-NLS-1$
			+ " ( " //$NON-NLS-1$
			+ COLUMN_PKCS8 + " VARCHAR(4069), " //clave privada en pkcs8 //$NON-NLS-1$
			+ " " + COLUMN_PUBLIC_KEY_HASH_V2 + " VARCHAR(64),  " //$NON-NLS-1$ //$NON-NLS-2$
			+ COLUMN_DATE_V2      + " VARCHAR(255))"; //fecha de creación //$NON-NLS-1$

	private static final String CREATE_TABLE_CKA_V2 = "CREATE table APP." + TABLE_NAME_HARDWARE //$NON-NLS-1$
			+ " ( " //$NON-NLS-1$
			+ COLUMN_PUBLIC_KEY_HASH + " VARCHAR(2048), " //$NON-NLS-1$
			+ COLUMN_CKAID  + " VARCHAR(255),  " //$NON-NLS-1$
			+ COLUMN_DATE_V2      + " VARCHAR(255))"; //fecha de creación //$NON-NLS-1$

	private static final String SELECT_ALL_SOFTWARE =
			"SELECT * FROM APP." + TABLE_NAME_SOFTWARE; //$NON-NLS-1$

	private static Statement stmtSelectAllSoftware;

	private static final String SELECT_ALL_HARDWARE =
			"SELECT * FROM APP." + TABLE_NAME_HARDWARE; //$NON-NLS-1$

	private static Statement stmtSelectAllHardware;

	private static final String SELECT_PRIVATE_KEY_V2 =
			"SELECT " + COLUMN_PKCS8 + //$NON-NLS-1$
			" FROM APP." + TABLE_NAME_SOFTWARE + //$NON-NLS-1$
			" WHERE " + COLUMN_PUBLIC_KEY_HASH_V2 + "=?"; //$NON-NLS-1$ //$NON-NLS-2$

	private static PreparedStatement stmpSelectPrivateKeyV2;
	private static PreparedStatement stmpSelectPrivateKeyForDeletionV2;

	private static final String INSERT_PRIVATE_KEY_V2 =
			"INSERT INTO APP." + TABLE_NAME_SOFTWARE + //$NON-NLS-1$
			" (" + COLUMN_PKCS8 + ", " + COLUMN_PUBLIC_KEY_HASH_V2 + ", " + COLUMN_DATE_V2 + ")" + //$NON-NLS-1$ //$NON-NLS-2$
			"  VALUES (?,?,?)"; //$NON-NLS-1$

	private static PreparedStatement stmpInsertPrivateKeyV2;

	private static final String INSERT_CKAID_V2 =
			"INSERT INTO APP." + TABLE_NAME_HARDWARE + //$NON-NLS-1$
			" (" + COLUMN_PUBLIC_KEY_HASH + ", " + COLUMN_CKAID +  ", " + COLUMN_DATE_V2 + ")" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"  VALUES (?,?,?)"; //$NON-NLS-1$

	private static PreparedStatement stmpInsertCkaIdV2;

	private static final String SELECT_CKAID =
			"SELECT " + COLUMN_CKAID + //$NON-NLS-1$
			" FROM APP." + TABLE_NAME_HARDWARE + //$NON-NLS-1$
			" WHERE " + COLUMN_PUBLIC_KEY_HASH + "=?"; //$NON-NLS-1$ //$NON-NLS-2$

	private static PreparedStatement stmpSelectCkaId;
	private static PreparedStatement stmpSelectCkaIdForDeletion;

	private static final String COUNT_SOFT_PRIVATE_KEYS =
			"SELECT COUNT (" + COLUMN_PKCS8 + ") FROM APP." + TABLE_NAME_SOFTWARE; //$NON-NLS-1$ //$NON-NLS-2$

	private static Statement stmtCountSoftPrivateKeys;

	private static final String COUNT_HARD_PRIVATE_KEYS =
			"SELECT COUNT (" + COLUMN_CKAID + ") FROM APP." + TABLE_NAME_HARDWARE; //$NON-NLS-1$ //$NON-NLS-2$

	private static Statement stmtCountHardPrivateKeys;

	private static Connection connection;

	private static final Logger LOGGER = Logger.getLogger(DerbyPrivateKeyDaoV3.class.getName());

	private DerbyPrivateKeyDaoV3() {
		// No instanciable
	}

	static String checkDatabaseHealth() throws SQLException {

		initialize();

		final StringBuilder sb = new StringBuilder("Entradas de solicitudes software en BBDD:\n"); //$NON-NLS-1$
		// Columns 2 and 3 are the hash and date in KEYS, and the CKA_ID and date in CARDS, per the
		// CREATE TABLE column order; the PKCS8 and PUBLIC_KEY columns are never printed.
		try (final ResultSet rs = stmtSelectAllSoftware.executeQuery(SELECT_ALL_SOFTWARE)) {
			while (rs.next()) {
				sb.append("  [") //$NON-NLS-1$
				.append(rs.getString(2))
				.append("], [") //$NON-NLS-1$
				.append(rs.getString(3))
				.append("]\n"); //$NON-NLS-1$
			}
		}

		try (final ResultSet rs = stmtSelectAllHardware.executeQuery(SELECT_ALL_HARDWARE)) {
			sb.append("Entradas de solicitudes para tarjeta en BBDD:\n"); //$NON-NLS-1$
			while (rs.next()) {
				sb.append("  [") //$NON-NLS-1$
				.append(rs.getString(2))
				.append("], [") //$NON-NLS-1$
				.append(rs.getString(3))
				.append("]\n"); //$NON-NLS-1$
			}
		}

		return sb.toString();
	}

	/** Inicializa la base de datos si no lo estaba ya. En cualquier otro caso, no produce
	 * ning&uacute;n efecto.
	 * @throws SQLException Cuando ocurre cualquier error durante la inicializaci&oacute;n. */
	static void initialize() throws SQLException {
		if (connection == null || connection.isClosed()) {

			// Propiedades generales de Derby
			System.setProperty("derby.system.home", CertRequest.APPLICATION_HOME); //$NON-NLS-1$
			System.setProperty("derby.stream.error.file", //$NON-NLS-1$
					CertRequest.APPLICATION_HOME_PARENT + File.separator +
					"logs" + File.separator + "ConfiguradorFnmt.derby.log"); //$NON-NLS-1$ //$NON-NLS-2$

			// Cargamos el driver
			try {
				Class.forName("org.apache.derby.jdbc.EmbeddedDriver"); //$NON-NLS-1$
			}
			catch (final ClassNotFoundException e) {
				throw new SQLException("No se encuentra el controlador JDBC", e); //$NON-NLS-1$
			}
			connection = open();
		}
	}

    /**
     * Obtiene una conexi&oacute;n abierta a la base de datos de claves.
     * @return Conexi&oacute;n a la base de datos de claves.
     * @throws SQLException Cuando no se pudo crear, inicializar o abrir la base de datos
     * de claves.
     */
    private static Connection open() throws SQLException {
		LOGGER.info("Se inicia la conexion con la BBDD"); //$NON-NLS-1$

		Connection conn;
		try {
			conn = DriverManager.getConnection(CONNECTION_STRING);
		}
		catch (final SQLException e) {
			// The error handler is given one chance to act on the failure; the second attempt is
			// not caught, so its exception goes to the caller.
			DerbyErrorManager.manageSqlException(e);
			conn = DriverManager.getConnection(CONNECTION_STRING);
		}

		conn.setAutoCommit(true);

		// Creamos las tablas si no existen
		try {
			createTables(conn);
		}
		catch (final Exception e) {
			throw new SQLException("No se han podido crear las tablas de la BBDD", e); //$NON-NLS-1$
		}

		try {
			createCkaIdTable(conn);
		}
		catch (final Exception e) {
			throw new SQLException("No se ha podido crear la tabla de CKA_IDs", e); //$NON-NLS-1$
		}

		LOGGER.info("Preparando las consultas SQL"); //$NON-NLS-1$

		// Preparamos las operaciones sobre la BBDD
		stmpSelectPrivateKeyV2    = conn.prepareStatement(SELECT_PRIVATE_KEY_V2);
		// Scroll-insensitive and updatable, so the delete methods can position on the row and call
		// deleteRow on the result set itself.
		stmpSelectPrivateKeyForDeletionV2 = conn.prepareStatement(SELECT_PRIVATE_KEY_V2, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
		stmpInsertPrivateKeyV2    = conn.prepareStatement(INSERT_PRIVATE_KEY_V2);
		stmpSelectCkaId           = conn.prepareStatement(SELECT_CKAID);
		stmpSelectCkaIdForDeletion = conn.prepareStatement(SELECT_CKAID, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
		stmpInsertCkaIdV2         = conn.prepareStatement(INSERT_CKAID_V2);
		stmtCountSoftPrivateKeys  = conn.createStatement();
		stmtCountHardPrivateKeys  = conn.createStatement();
		stmtSelectAllSoftware     = conn.createStatement();
		stmtSelectAllHardware     = conn.createStatement();

		LOGGER.log(Level.INFO, "BBDD abierta (V2): {0}", conn); //$NON-NLS-1$

		return conn;
	}

	/** Recupera la contrase&ntilde;a por defecto para la base de datos de las preferencias.
	 * @return Clave de la base de datos. */
	private static String getDefaultPassword() {
		return PreferencesManager.get("dbBootPassword");  //$NON-NLS-1$
	}

	/** Crea la tabla de la base de datos si no est&aacute; creada.
	 * @param conn Conexi&oacute;n a la base de datos Derby.
	 * @throws SQLException Si hay problemas en la comunicaci&oacute;n o creaci&oacute;n de la tabla. */
	private static void createTables(final Connection conn) throws SQLException {

		// Miramos a ver si nos hace falta crear las tablas
		boolean found = false;
		// Unquoted Derby names are stored in upper case, so the search uses the upper-case table
		// name; the exact-name check then filters out pattern matches from the metadata search.
		try (final ResultSet rs = conn.getMetaData().getTables(null, null, TABLE_NAME_SOFTWARE, new String[] {"TABLE"})) { //$NON-NLS-1$
			while (rs.next()) {
				if (TABLE_NAME_SOFTWARE.equals(rs.getString("TABLE_NAME"))) { //$NON-NLS-1$
					found = true;
					break;
				}
			}
		}

		if (!found) {
			LOGGER.info("No se ha encontrado la BBDD, se creara una nueva"); //$NON-NLS-1$
            try (final Statement statement = conn.createStatement()) {
                statement.execute(CREATE_TABLE_V3);
            }
		}
	}

	/** Crea la tabla de CKA_IDs de la base de datos si no est&aacute; creada.
	 * @param conn Conexi&oacute;n a la base de datos Derby. */
	private static void createCkaIdTable(final Connection conn) throws SQLException {

		// Miramos a ver si nos hace falta crear las tablas
		boolean found = false;
		try (final ResultSet rs = conn.getMetaData().getTables(null, null, TABLE_NAME_HARDWARE, new String[] {"TABLE"})) { //$NON-NLS-1$
			while (rs.next()) {
				if (TABLE_NAME_HARDWARE.equals(rs.getString("TABLE_NAME"))) { //$NON-NLS-1$
					found = true;
					break;
				}
			}
		}

		if (!found) {
			LOGGER.info("No se ha encontrado la tabla de CKA_IDs, se creara una nueva"); //$NON-NLS-1$
            try (final Statement statement = conn.createStatement()) {
                statement.execute(CREATE_TABLE_CKA_V2);
            }
		}
	}

	/** Almacena una clave privada en la base de datos.
	 * @param pkcs8 PKCS#8 de la clave privada, en Base64.
	 * @param publicKey Clave p&uacute;blica correspondiente a la privada y cuya huella se usar&aacute;
	 *                  para referirse a la clave.
	 * @throws SQLException Cuando ocurre cualquier error al almacenar la clave. */
	static void storePrivateKey(final String pkcs8, final PublicKey publicKey) throws SQLException {

		if (pkcs8 == null || pkcs8.isEmpty()) {
			throw new IllegalArgumentException("El PKCS#8 no puede ser nulo ni vacio"); //$NON-NLS-1$
		}

		if (publicKey == null) {
			throw new IllegalArgumentException("La clave publica correspondiente al PKCS#8 no puede ser nula"); //$NON-NLS-1$
		}

		// Uses the prepared statement without calling initialize(), so the database must already
		// be open.
		stmpInsertPrivateKeyV2.clearParameters();
		stmpInsertPrivateKeyV2.setString(1, pkcs8);
		stmpInsertPrivateKeyV2.setString(2, Pkcs11Manager.getPublicKeyHash(publicKey));

		// Establecer la fecha en el formato deseado
		final Date ahora = new Date();

		// The date is stored as text in dd/MM/yyyy HH:mm:ss, e.g. "05/03/2024 14:07:09", so it
		// sorts as a string rather than by time.
		stmpInsertPrivateKeyV2.setString(3, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(ahora)); //$NON-NLS-1$

		final int n = stmpInsertPrivateKeyV2.executeUpdate();
		// Autocommit is on, so a successful insert is already persisted once this check passes.
		if (n != 1) {
			throw new SQLException("La clave no se ha guardado adecuadamente"); //$NON-NLS-1$
		}

		LOGGER.info("PKCS#8 almacenado correctamente en BBDD local"); //$NON-NLS-1$
	}

	/** Comprueba si una clave p&uacute;blica es la de una clave almacenada en tarjeta o token.
	 * La comprobaci&oacute;n se hace en base al CkaID almacenado previamente para la huella de
	 * la clave p&uacute;blica.
	 * @param publicKey Clave de la que comprobar si se encuentra en tarjeta o token.
	 * @return {@code true} si se trata de una clave en tarjeta o token, {@code false} en caso
	 *         contrario. */
	static boolean isKeyOnSmartcard(final PublicKey publicKey) {

		if (publicKey == null) {
			throw new IllegalArgumentException("La clave publica a comprobar si es de tarjeta no puede ser nula"); //$NON-NLS-1$
		}

    	// Buscamos el CkaID de la clave publica indicada
		try {
			// Any failure, including an unopened database, is logged and treated as "not on a
			// card".
			return getCkaId(Pkcs11Manager.getPublicKeyHash(publicKey)) != null;
		}
		catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "No se ha podido comprobar si una clave publica de tarjeta esta en BBDD", e); //$NON-NLS-1$
			return false;
		}
	}

	/** Efect&uacute;a el borrado de los datos de una solicitud hecha para tarjeta en la base
	 * de datos. Si los datos no se encuentran, no se hara nada.
	 * @param publicKey Clave p&uacute;blica de la solicitud a borrar. */
	static void deleteCkaId(final PublicKey publicKey) {

		if (publicKey == null) {
			throw new IllegalArgumentException("La clave publica no puede ser nula ni vacia"); //$NON-NLS-1$
		}

		final String publicKeyHash = Pkcs11Manager.getPublicKeyHash(publicKey);

		// Buscamos la clave en la BBDD
        try {
        	stmpSelectCkaIdForDeletion.clearParameters();
        	stmpSelectCkaIdForDeletion.setString(1, publicKeyHash);
        }
        catch (final Exception e) {
        	LOGGER.log(Level.WARNING, "No se ha podido iniciar el borrado de la huella de la clave publica y su CkaId", e); //$NON-NLS-1$
        	return;
        }

        try {

        	// Nos posicionamos en la entrada correspondiente a la clave en la
        	// base de datos y la borramos
        	try (final ResultSet rs = stmpSelectCkaIdForDeletion.executeQuery()) {
        		// Only the first matching row is deleted; further rows with the same hash stay.
        		if (rs.next()) {
        			rs.deleteRow();
        			LOGGER.info("Datos de solicitud para tarjeta inteligente borrados de la BBDD interna"); //$NON-NLS-1$
        		}
        	}

        	// Si no se encontro la entrada, no se hace nada y no salta ninguna advertencia ni excepcion
        }
        catch (final Exception e) {
        	LOGGER.log(Level.WARNING, "No se han podido borrar los datos de solicitud para tarjeta inteligente", e); //$NON-NLS-1$
        }
	}

	/** Cuenta cuantas claves privadas (no solicitudes para tarjeta) se almacenaban hasta el momento en
	 * la base de datos.
	 * @return N&uacute;mero de claves privadas almacenadas en base de datos. */
	static int countSoftPrivateKeys() {

		try {
			initialize();
		}
		catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "No se ha podido abrir la BBDD para contar las claves privadas (software)", e); //$NON-NLS-1$
			return 0;
		}

		// COUNT always returns exactly one row, so the trailing return of 0 is reached only after
		// a SQL error.
		try (final ResultSet rs = stmtCountSoftPrivateKeys.executeQuery(COUNT_SOFT_PRIVATE_KEYS)) {
			if (rs.next()) {
				return rs.getInt(1);
			}
		}
		catch (final SQLException e) {
			LOGGER.log(Level.WARNING, "No hay claves privadas (software) en la BBDD", e); //$NON-NLS-1$
		}

		return 0;
	}

	/** Cuenta cuantas solicitudes para tarjeta se almacenaban hasta el momento en la base de datos.
	 * @return N&uacute;mero de solicitudes para tarjeta almacenadas en base de datos. */
	static int countHardPrivateKeys() {

		try {
			initialize();
		}
		catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "No se ha podido abrir la BBDD para contar las claves privadas (en tarjeta)", e); //$NON-NLS-1$
			return 0;
		}

		try (final ResultSet rs = stmtCountHardPrivateKeys.executeQuery(COUNT_HARD_PRIVATE_KEYS)) {
			if (rs.next()) {
				return rs.getInt(1);
			}
		}
		catch (final SQLException e) {
			LOGGER.log(Level.WARNING, "No hay claves privadas (en tarjeta) en la BBDD", e); //$NON-NLS-1$
		}

		return 0;
	}

    /** Recupera el CkaID vinculado a una clave p&uacute;blica almacenado anteriormente.
     * @param publicKeyHash Hash de la clave p&uacute;blica.
     * @return CkaID almacenado previamente en base de datos (<code>null</code> si no hay valor para
     *         esa clave. */
    static String getCkaId(final String publicKeyHash) throws SQLException {

    	if (publicKeyHash == null || publicKeyHash.isEmpty()) {
    		throw new IllegalArgumentException("La huella de la clave publica no puede ser nula ni vacia"); //$NON-NLS-1$
    	}

    	// Recuperamos el CkaID
        stmpSelectCkaId.clearParameters();
        stmpSelectCkaId.setString(1, publicKeyHash);
        try (final ResultSet rs = stmpSelectCkaId.executeQuery()) {
        	if (rs.next()) {
        		// With duplicate hashes, the first row the database returns is used.
        		return rs.getString(1);
            }
        }

        // No se encontro el CkaID
        return null;
    }

	/** Almacena el CkaID de una clave privada en tarjeta o token.
	 * @param publicKeyHash Hash de la clave p&uacute;blica correspondiente al certificado autofirmado.
	 *                      de dicha clave privada de la tarjeta o token.
	 * @param ckaId CkaID de la clave privada en el almac&eacute;n de la tarjeta o token desde el
	 *              que podr&aacute; accederse a ella.
	 * @throws SQLException Cuando ocurre cualquier problema al almacenar el CkaID. */
	static void storeCkaId(final String publicKeyHash, final String ckaId) throws SQLException {

		if (publicKeyHash == null || publicKeyHash.isEmpty()) {
			throw new IllegalArgumentException("La clave publica no puede ser nula ni vacia"); //$NON-NLS-1$
		}

		if (ckaId == null || ckaId.isEmpty()) {
			throw new IllegalArgumentException("El CKA_ID no puede ser nulo ni vacio"); //$NON-NLS-1$
		}

		stmpInsertCkaIdV2.clearParameters();
		stmpInsertCkaIdV2.setString(1, publicKeyHash);
		stmpInsertCkaIdV2.setString(2, ckaId);

		// Establecer la fecha en el formato deseado
		final Date ahora = new Date();

		stmpInsertCkaIdV2.setString(3, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(ahora)); //$NON-NLS-1$

		// The row count is not checked; success is judged by reading the CKA_ID back. If an older
		// row with another CKA_ID for this hash is read first, the check fails even though the
		// insert worked.
		stmpInsertCkaIdV2.executeUpdate();
		if (!ckaId.equals(getCkaId(publicKeyHash))) {
			throw new SQLException("El CKA_ID no se ha guardado adecuadamente"); //$NON-NLS-1$
		}

		LOGGER.info(() -> "Guardado CkaID '" + ckaId + "' en BBDD para la clave " + publicKeyHash); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Efect&uacute;a el borrado de una clave privada en la base de datos.
	 *
	 * @param publicKey Clave p&uacute;blica asociada a la clave privada que se quiere borrar.
	 * @throws SQLException Cuando ocurre cualquier problema al borrar la clave privada. */
	static void deletePrivateKey(final PublicKey publicKey) throws SQLException {

		if (publicKey == null) {
			throw new IllegalArgumentException("La clave publica no puede ser nula"); //$NON-NLS-1$
		}

		// Asegurarse de que se ha inicializado la BBDD
    	initialize();

		// Buscamos la clave en la BBDD
    	stmpSelectPrivateKeyForDeletionV2.clearParameters();
    	stmpSelectPrivateKeyForDeletionV2.setString(1, Pkcs11Manager.getPublicKeyHash(publicKey));

        // Nos posicionamos en la entrada correspondiente a la clave en la
        // base de datos
        try (final ResultSet rsFound = stmpSelectPrivateKeyForDeletionV2.executeQuery()) {
            // first() needs the scrollable result set prepared in open(); only that first matching
            // row is removed.
            if (rsFound != null && rsFound.first()) {
            	// Borramos la clave
            	rsFound.deleteRow();
            	LOGGER.info("Clave privada borrada correctamente de la BBDD"); //$NON-NLS-1$
            }
            else {
            	LOGGER.warning("No se ha encontrado la clave a borrar de la BBDD"); //$NON-NLS-1$
            }
        }
	}

	/**
	 * Recupera una clave privada de la base de datos desde su clave p&uacute;blica.
	 * @param publicKey Clave p&uacute;blica para buscar su correspondiente clave privada.
	 * @param pkcs8Password Contrase&ntilde;a para descifrar el PKCS#8.
	 * @return Clave privada o {@code null} si no se encontr&oacute;.
	 * @throws IOException Cuando ocurren problemas con la codificaci&oacute;n del pkcs#8 o de las claves.
	 * @throws BadPkcs8PasswordException Cuando la contrase&ntilde;a para el PKCS#8 es incorrecta.
	 * @throws SQLException Cuando ocurren problemas accediendo a la base de datos. */
	static PrivateKey getPrivateKey(final PublicKey publicKey, final char[] pkcs8Password)
			throws SQLException, IOException, CryptoUtil.BadPkcs8PasswordException {

		if (publicKey == null) {
			throw new IllegalArgumentException("La clave publica no puede ser nula"); //$NON-NLS-1$
		}

		if (pkcs8Password == null || pkcs8Password.length < 1) {
    		throw new IllegalArgumentException("Debe proporcionarse una contrasena para el PKCS#8"); //$NON-NLS-1$
		}

		// Recuperamos la clave privada
		stmpSelectPrivateKeyV2.clearParameters();
		stmpSelectPrivateKeyV2.setString(1, Pkcs11Manager.getPublicKeyHash(publicKey));

		try (final ResultSet rs = stmpSelectPrivateKeyV2.executeQuery()) {

		    // Only the first row for the hash is tried; later duplicates are ignored.
		    if (!rs.next()){
		    	LOGGER.severe("No se ha encontrado la clave privada en la BBDD"); //$NON-NLS-1$
		    	return null;
			}

		    final byte[] pkcs8 = Base64.decode(rs.getString(1));
			try {
				return CryptoUtil.decodePkcs8(pkcs8, pkcs8Password);
			}
			catch (final Exception e) {
				// A wrong password shows up as InvalidKeyException caused by BadPaddingException, or,
				// when the padding happens to check out, by IOException (the decrypted bytes are not
				// a key); it is reported to the caller as a distinct exception. Any other decode
				// failure is logged and gives null.
				if (e instanceof InvalidKeyException && (e.getCause() instanceof BadPaddingException || e.getCause() instanceof IOException)) {
					LOGGER.info(() -> "Contrasena invalida para el PKCS#8: " + e); //$NON-NLS-1$
					throw new CryptoUtil.BadPkcs8PasswordException(e);
				}
				LOGGER.log(Level.SEVERE, "Error desconocido decodificando la clave privada", e); //$NON-NLS-1$
			}
		}

        return null;
	}

    /** Cierra la base de datos en caso de estar abierta. */
    static void close() {

    	if (connection == null) {
    		return;
    	}

    	try {
        	if (connection.isClosed()) {
        		LOGGER.info("Se ha pedido cerrar la BBDD, pero ya estaba cerrada"); //$NON-NLS-1$
        		return;
        	}
		}
    	catch (final Exception e) {
    		LOGGER.severe(() -> "Error en la conexion con la BBDD: " + e); //$NON-NLS-1$
		}

    	try {
        	connection.close();
		}
    	catch (final SQLException e) {
    		LOGGER.severe(() -> "Error cerrando la conexion con la BBDD: " + e); //$NON-NLS-1$
		}

    	// Despues de cerrar la conexion a Derby debemos cerrar Derby
    	try {
    		// As with the connection, a successful Derby shutdown is signalled by SQLException, so
    		// the catch logs at info.
    		DriverManager.getConnection("jdbc:derby:FnmtKeysV2;user=fnmt;bootPassword=BOOT_PASSWORD;shutdown=true"); //$NON-NLS-1$
    	}
    	catch (final SQLException e) {
    		LOGGER.info(() -> "Cerrada BBDD: " + e); //$NON-NLS-1$
    	}

    	// Always cleared, even after a close error, so initialize() will reopen the database and
    	// prepare new statements.
    	connection = null;
    }
}
