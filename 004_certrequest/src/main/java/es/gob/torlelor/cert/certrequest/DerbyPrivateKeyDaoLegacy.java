package es.gob.torlelor.cert.certrequest;

import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;
import es.gob.torlelor.cert.certrequest.util.Base64;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Funciones de acceso al DAO de la V1 de BBDD. */
final class DerbyPrivateKeyDaoLegacy {

	private static final String TABLE_NAME_SOFTWARE       = "KEYS";
	private static final String COLUMN_PKCS8              = "PKCS8";
	private static final String TABLE_NAME_HARDWARE       = "CARDS";
	private static final String COLUMN_CKAID              = "CKA_ID";
	private static final String COLUMN_PUBLIC_KEY_HASH    = "PUBLIC_KEY";

	private static final Logger LOGGER = Logger.getLogger(DerbyPrivateKeyDaoLegacy.class.getName());

	private static final String SELECT_ALL_PRIVATE_KEYS =
			"SELECT " + COLUMN_PKCS8 + " FROM APP." + TABLE_NAME_SOFTWARE;

	private static PreparedStatement stmpSelectAllPrivateKeys;

	private static final String SELECT_CKAID =
			"SELECT " + COLUMN_CKAID + " FROM APP." + TABLE_NAME_HARDWARE + " WHERE " + COLUMN_PUBLIC_KEY_HASH + "=?";

	private static PreparedStatement stmpSelectCkaId;

	private static Connection connection;

	private DerbyPrivateKeyDaoLegacy() {
		// No instanciable
	}

	private static void initialize() throws SQLException {
		if (connection == null || connection.isClosed()) {
			connection = open();
		}
	}

    private static Connection open() throws SQLException {
		LOGGER.info("Se inicia la conexion con la BBDD V1"); //$NON-NLS-1$

		final String connectionString = "jdbc:derby:FnmtKeys;" //$NON-NLS-1$
				+ "user=fnmt;" //$NON-NLS-1$
				+ "dataEncryption=true;" //$NON-NLS-1$
				+ "encryptionAlgorithm=Blowfish/CBC/NoPadding;"  //$NON-NLS-1$
				+ "territory=es_ES;" //$NON-NLS-1$
				+ "bootPassword=BOOT_PASSWORD"; //$NON-NLS-1$

		final Connection connection = DriverManager.getConnection(connectionString);

		connection.setAutoCommit(true);

		// Preparamos las operaciones sobre la BBDD
		stmpSelectAllPrivateKeys = connection.prepareStatement(SELECT_ALL_PRIVATE_KEYS);
		stmpSelectCkaId          = connection.prepareStatement(SELECT_CKAID);

		LOGGER.info(() -> "Base de datos abierta (V1): " + connection.toString()); //$NON-NLS-1$

		return connection;
	}

	/** Recupera una clave privada por su clave p&uacute;blica en la base de datos de la versi&oacute;n anterior.
	 * @param pubKey Clave p&uacute;blica de la que recuperar su clave privada.
	 * @param pkcs8Password Contrase&ntilde;a para descifrar el PKCS#8 de la clave privada.
	 * @return Clave privada de la clave p&uacute;blica indicada. */
    static PrivateKey getPrivateKey(final PublicKey pubKey, final char[] pkcs8Password) {

    	if (pubKey == null) {
    		throw new IllegalArgumentException("La clave publica no puede ser nula"); //$NON-NLS-1$
    	}

    	if (pkcs8Password == null || pkcs8Password.length < 1) {
    		throw new IllegalArgumentException("Debe proporcionarse una contrasena para el PKCS#8"); //$NON-NLS-1$
        }

    	// Nos aseguramos de que la BBDD se ha abierto antes de consultarla
    	try {
    		if (connection == null || connection.isClosed()) {
    			initialize();
    		}
    	}
    	catch (final Exception e) {
    		return null;
    	}

    	try {

    		// Recuperamos la clave privada
    		String pkcs8B64;
    		stmpSelectAllPrivateKeys.clearParameters();
    		try (final ResultSet rs = stmpSelectAllPrivateKeys.executeQuery()) {
    			// Rows carry no public key hash, so every PKCS#8 is decrypted with the password
    			// and compared; the first match wins and the remaining rows are not read.
    			while (rs.next()) {
    				pkcs8B64 = rs.getString(1);
    				final byte[] pkcs8 = Base64.decode(pkcs8B64);
    				PrivateKey pk;
    				try {
    					// A row that fails to decode with this password is skipped silently, so a
    					// wrong password ends as "not found" (null), not as an error.
    					pk = CryptoUtil.decodePkcs8(pkcs8, pkcs8Password);
    					if (matches(pubKey, pk)) {
    						return pk;
    					}
    				}
    				catch (final Exception e) {
    					// Intentamos decodificar la clave para compararla, pero si falla con esta no encontramos nada
    				}
    			}
    		}
    	}
    	catch (final Exception e) {
    		LOGGER.log(Level.WARNING, "Error obteniendo una clave de BBDD v1", e); //$NON-NLS-1$
    	}

    	// Reached on no match or on any error; the database is shut down so the next lookup
    	// reopens it from scratch.
    	close();
    	return null;
    }

    /** Recupera el CkaID vinculado a una clave p&uacute;blica almacenado anteriormente.
     * @param publicKeyHash Hash de la clave p&uacute;blica.
     * @return CkaID almacenado previamente en base de datos (<code>null</code> si no hay valor para
     *         esa clave. */
    static String getCkaId(final String publicKeyHash) {

    	if (publicKeyHash == null || publicKeyHash.isEmpty()) {
    		throw new IllegalArgumentException("La huella de la clave publica no puede ser nula ni vacia"); //$NON-NLS-1$
    	}

    	// Nos aseguramos de que la BBDD se ha abierto antes de consultarla
    	try {
    		if (connection == null || connection.isClosed()) {
    			initialize();
    		}
    	}
    	catch (final Exception e) {
    		return null;
    	}

        String ckaId = null;
    	try {

    		// Recuperamos el CkaID
            stmpSelectCkaId.clearParameters();
	        stmpSelectCkaId.setString(1, publicKeyHash);
	        try (final ResultSet rs = stmpSelectCkaId.executeQuery()) {
	        	if (rs.next()) {
	        		ckaId = rs.getString(1);
	            }
	        }
		}
        catch (final Exception e) {
        	LOGGER.log(Level.WARNING, "Error buscando un CkaID en BBDD V1", e); //$NON-NLS-1$
        }

    	close();
        return ckaId;
    }

	static boolean isKeyOnSmartcard(final PublicKey publicKey) {

		if (publicKey == null) {
			throw new IllegalArgumentException("La clave publica a comprobar si esta en tarjeta no puede ser nula"); //$NON-NLS-1$
		}

    	// Nos aseguramos de que la BBDD se ha abierto antes de consultarla
    	try {
    		if (connection == null || connection.isClosed()) {
    			initialize();
    		}
    	}
    	catch (final Exception e) {
    		return false;
    	}

    	// Buscamos el CkaID de la clave publica indicada
    	return getCkaId(Pkcs11Manager.getPublicKeyHash(publicKey)) != null;
    }

    /** Cierra la base de datos en caso de estar abierta. */
    private static void close() {
    	try {
        	if (connection == null || connection.isClosed()) {
        		return;
        	}
        	connection.close();
		}
    	catch (final SQLException e) {
    		LOGGER.severe(() -> "Error cerrando la conexion con la BBDD V1: " + e); //$NON-NLS-1$
		}

    	// Cerramos Derby
    	try {
    		// Derby reports a completed shutdown by throwing SQLException, so the catch below is
    		// the normal path and is logged only at info level.
    		DriverManager.getConnection("jdbc:derby:FnmtKeys;user=fnmt;bootPassword=BOOT_PASSWORD;shutdown=true"); //$NON-NLS-1$
    	}
    	catch (final SQLException e) {
    		LOGGER.info(() -> "Cerrada BBDD V1: " + e); //$NON-NLS-1$
    	}

    	// Clearing the field makes the next call to initialize() reopen the connection and prepare
    	// the statements again.
    	connection = null;
    }

    private static boolean matches(final PublicKey publicKey, final PrivateKey privateKey) {

        if (publicKey == null || privateKey == null) {
            return false;
        }

        if (publicKey instanceof RSAPublicKey && privateKey instanceof RSAPrivateKey) {
           return compareRSAKeys((RSAPublicKey) publicKey, (RSAPrivateKey) privateKey);
        }

        return false;
    }

    private static boolean compareRSAKeys(final RSAPublicKey publicKey, final RSAPrivateKey privateKey) {

    	final BigInteger n2 = publicKey.getModulus();
        final BigInteger n1 = privateKey.getModulus();
        final BigInteger e = publicKey.getPublicExponent();
        final BigInteger d = privateKey.getPrivateExponent();

        // Besides equal moduli, checks 2^(e*d-1) mod n == 1, which holds when e*d is congruent to
        // 1 modulo the group order; e.g. n=33, e=3, d=7 gives e*d-1=20 and 2^20 mod 33 = 1.
        return n1.equals(n2) && BigInteger.valueOf(2).modPow(e.multiply(d).subtract(BigInteger.ONE), n1).equals(BigInteger.ONE);
    }
}
