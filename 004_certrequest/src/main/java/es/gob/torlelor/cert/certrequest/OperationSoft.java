package es.gob.torlelor.cert.certrequest;

import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;
import es.gob.torlelor.cert.certrequest.keystores.mozilla.MozillaKeyStoreUtilities;
import es.gob.torlelor.cert.certrequest.ui.AOCancelledOperationException;
import es.gob.torlelor.cert.certrequest.ui.AOUIFactory;
import es.gob.torlelor.cert.certrequest.ui.UIDoublePasswordCallback;
import es.gob.torlelor.cert.certrequest.ui.UIPasswordCallback;
import es.gob.torlelor.cert.certrequest.util.Base64;

import java.awt.Toolkit;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.logging.Level;

import javax.swing.JOptionPane;

/** 
 * Operaci&oacute;n del asistente, que opera con certificados de software.
 */
sealed class OperationSoft extends AbstractOperation permits OperationCard {
	
	private static final byte[] OK_RESULT = "OK".getBytes(); //$NON-NLS-1$
	
	/** Genera el par de claves, el PKCS#8 cifrado con contrase&ntilde;a y el PKCS#10 con la clave
	 * p&uacute;blica y env&iacute;a el CSR al servidor intermedio.
	 * @param keyType Algoritmo de clave a generar.
	 * @param keySize Tama&ntilde;o de clave a generar.
	 * @param uri URL completa donde debe de publicarse el CSR.
	 * @param cryptoOpid Identificador para cifrado de las comunicaciones con el servidor intermedio
	 * @param personalToken PersonalToken del servidor intermedio
	 * @throws IOException Cuando falla la comunicaci&oacute;n con el servidor intermedio. */
	@Override
	public void doRequest(final KeyType keyType, final int keySize, final URL uri, final String cryptoOpid, final String personalToken)
			throws IOException {

		Toolkit.getDefaultToolkit().beep();

		// Valor de clave simetrica para cifrado de la clave privada generada
		char[] password = null;

		final UIDoublePasswordCallback upc = new UIDoublePasswordCallback(CertRequestMessages.getString("OperationSoft.14"), CertRequestMessages.getString("OperationSoft.20"), CertRequestMessages.getString("OperationSoft.2"), CertRequestMessages.getString("OperationSoft.9")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The loop repeats until a non-empty password is given. Cancelling the prompt and then
		// answering no to the confirmation leaves password null, so the prompt is shown again.
		do {
			try {
				password = upc.getPassword();
			}
			catch (@SuppressWarnings("unused") final AOCancelledOperationException ex) {
				if (AOUIFactory.showConfirmDialog(
					null,
					CertRequestMessages.getString("OperationSoft.5"), //$NON-NLS-1$
					CertRequestMessages.getString("OperationSoft.6"), //$NON-NLS-1$
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE
				) == JOptionPane.YES_OPTION) {
					LOGGER.warning("Proceso cancelado por el usuario al pedirle contrasena"); //$NON-NLS-1$
					IntermediateSvrUtil.sendData(("ERR-230: " + CertRequestMessages.getString("ServiceOperationSoft.16")).getBytes(), uri, personalToken, cryptoOpid); //$NON-NLS-1$ //$NON-NLS-2$
					return;
				}
			}
		} while (password == null || password.length < 1);

		KeyPair kp;
		try {
			// The key pair is generated only after a password exists, because that password
			// encrypts the PKCS#8 stored below.
			kp = CryptoUtil.generateKeyPair(keySize, keyType, null);
		}
		catch (final Exception e) {
			LOGGER.severe(() -> "Error generando el par de claves: " + e);  //$NON-NLS-1$
			IntermediateSvrUtil.sendData(("ERR-201: " + CertRequestMessages.getString("ServiceOperationSoft.1")).getBytes(), uri, personalToken, cryptoOpid); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		LOGGER.info(() -> "Generado el par de claves correctamente con el algoritmo '" + keyType + "' y longitud de " + keySize + " bits"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		final byte[] csr;
		try {
			csr = CryptoUtil.encodePkcs10(kp, Security.getProvider("BCFIPS")); //$NON-NLS-1$
		}
		catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "Error final generando el PKCS#10", e); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(("ERR-202: " + CertRequestMessages.getString("ServiceOperationSoft.10")).getBytes(), uri, personalToken, cryptoOpid); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		LOGGER.info("Generado el CSR correctamente en formato PKCS#10"); //$NON-NLS-1$

		// Cifrado
		final String encodedPassword;
		try {
			// The private key is stored only as Base64 of a PKCS#8 encrypted with the user's
			// password.
			encodedPassword = Base64.encode(CryptoUtil.encodePkcs8(kp.getPrivate(), password));
		}
		catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "Error generando el PKCS#8", e); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(("ERR-204: " + CertRequestMessages.getString("ServiceOperationSoft.4")).getBytes(), uri, personalToken, cryptoOpid); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		LOGGER.info("Generado el PKCS#8 correctamente"); //$NON-NLS-1$

		try {
			// The stored entry is keyed by the public key; doInstallSoft later deletes it using
			// the certificate's public key.
			DerbyPrivateKeyDaoV3.storePrivateKey(encodedPassword, kp.getPublic());
		}
		catch (final Exception e) {
			LOGGER.severe(() -> "Error almacenando el PKCS#8: " + e);  //$NON-NLS-1$
			IntermediateSvrUtil.sendData(("ERR-205: " + CertRequestMessages.getString("ServiceOperationSoft.5")).getBytes(), uri, personalToken, cryptoOpid); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		DerbyPrivateKeyDaoV3.close();

		// The CSR is sent only after the encrypted key has been stored, so a failed store never
		// leaves the server with a CSR it has no matching key for.
		IntermediateSvrUtil.sendData(csr, uri, personalToken, cryptoOpid);

		LOGGER.info(() -> "CSR enviado al servidor intermedio:\n" + Base64.encode(csr)); //$NON-NLS-1$
	}

	/**
	 * Instala el certificado en el sistema y lo vincula a las claves privadas insertadas en las versiones de BBDD
	 * @param certificate Certificado electr&oacute;nico a instalar.
	 * @param certificates Cadena de certificados de confianza del certificado generado.
	 * @param privateKey Clave privada con la que se instalar&aacute; el certificado.
	 * @param password Contrase&ntilde;a para proteger la clave privada.
	 * @param url URL de respuesta al servicio intermedio
	 * @param cryptoOpid Identificador para cifrado de las comunicaciones con el servidor intermedio
	 * @param personalToken PersonalToken del servidor intermedio
	 * @throws IOException Cuando falla la comunicaci&oacute;n con el servidor intermedio. */
	@Override
	protected void doInstallSoft(final X509Certificate certificate, final X509Certificate[] certificates, final PrivateKey privateKey,
			final char[] password, final URL url, final String cryptoOpid, final String personalToken)
			throws IOException {

		final String algorithm = certificate.getPublicKey().getAlgorithm();

		LOGGER.info(() -> "Se instalaran las claves (de tipo " + algorithm +  ") en el sistema operativo y en los navegadores"); //$NON-NLS-1$ //$NON-NLS-2$

		final AbstractKeyInstaller ki = KeyInstallerFactory.getKeyInstaller(algorithm);
		try {
			// The full chain is passed to the installer here, whereas doInstallHard writes only
			// certificates[0].
			ki.install(privateKey, certificates, password);
		}
		catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "Ha fallado la instalacion del certificado", e); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(("ERR-211: " + CertRequestMessages.getString("ServiceOperationSoft.7")).getBytes(), url, personalToken, cryptoOpid); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		LOGGER.info("Certificado instalado y/o guardado correctamente"); //$NON-NLS-1$

		if (MozillaKeyStoreUtilities.isFirefoxInstalled()) {
			LOGGER.info("Firefox esta instalado, se intentara la instalacion del certificado en el"); //$NON-NLS-1$
			try {
				// A Firefox failure is shown to the user but does not abort: the process goes on
				// and still reports OK.
				ki.installMozilla(privateKey, certificates, new String(password));
			}
			catch (final Exception e) {
				LOGGER.log(Level.SEVERE, "Ha fallado la instalacion del certificado en Firefox", e); //$NON-NLS-1$
				AOUIFactory.showErrorMessage(
					null,
					CertRequestMessages.getString("ServiceOperationSoft.9"), //$NON-NLS-1$
					CertRequestMessages.getString("ServiceOperationSoft.18"), //$NON-NLS-1$
					JOptionPane.ERROR_MESSAGE
				);
			}
		}
		else {
			LOGGER.info("Firefox no esta instalado, se omite la instalacion del certificado en el"); //$NON-NLS-1$
		}

		try {
			// A failed delete is only logged. The OK result is sent anyway, so the encrypted key
			// may stay in the store.
			DerbyPrivateKeyDaoV3.deletePrivateKey(certificate.getPublicKey());
		}
		catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "Error borrando la clave de la base de datos", e); //$NON-NLS-1$
		}

		DerbyPrivateKeyDaoV3.close();

		IntermediateSvrUtil.sendData(OK_RESULT, url, personalToken, cryptoOpid);

		LOGGER.info("Proceso finalizado con exito"); //$NON-NLS-1$
	}

	/**
	 * Instala el certificado en la tarjeta y lo vincula a las claves privadas insertadas en las versiones de BBDD
	 * @param certificate Certificado electr&oacute;nico a instalar.
	 * @param certificates Cadena de certificados de confianza del certificado generado.
	 * @param url URL de respuesta al servicio intermedio
	 * @param cryptoOpid Identificador para cifrado de las comunicaciones con el servidor intermedio
	 * @param personalToken PersonalToken del servidor intermedio
	 * @param keyType Algoritmo de clave a instalar.
	 * @throws IOException Cuando falla la comunicaci&oacute;n con el servidor intermedio. */
	@Override
	protected void doInstallHard(final X509Certificate certificate, final X509Certificate[] certificates, final URL url,
			final String cryptoOpid, final String personalToken, final KeyType keyType)
					throws IOException {

		if (certificate == null) {
			throw new IllegalArgumentException("El certificado a instalar no puede ser nulo"); //$NON-NLS-1$
		}

		LOGGER.info("Se procede a obtener el CkaID de la BBDD"); //$NON-NLS-1$

		// Recuperamos el CkaID de la BBDD

		String cka;
		// The hash is computed once and used for both lookups: first the V3 store, then the legacy
		// store.
		final String publicKeyHash = Pkcs11Manager.getPublicKeyHash(certificate.getPublicKey());
		try {
			// Gestion de BBDD para la nueva version de la aplicacion
			cka = DerbyPrivateKeyDaoV3.getCkaId(publicKeyHash);
		}
		catch (final Exception e) {
			// A failure of the V3 lookup aborts with an exception. Only a null result falls
			// through to the legacy store.
			throw new IOException("No se ha podido recuperar el CkaID de las claves en tarjeta", e); //$NON-NLS-1$
		}

		if (cka == null) {
			// Se usa el flujo de recuperacion antiguo
			LOGGER.info("No se se ha encontrado en CkaId en BBDD V2, se buscara en la version antigua"); //$NON-NLS-1$
			cka = DerbyPrivateKeyDaoLegacy.getCkaId(publicKeyHash);
		}

		if (cka == null) {
			LOGGER.severe("No hay CkaID en BBDD para la clave publica indicada"); //$NON-NLS-1$
			throw new IOException("No hay CkaID en BBDD para la clave publica indicada"); //$NON-NLS-1$
		}

		// Si se ha recuperado, se convierte de cadena de caracteres a representacion hexadecimal
		final byte[] b = cka.getBytes(Charset.defaultCharset());
		// The CKA_ID string's bytes are shown as unsigned hex. Example: "AB" gives bytes 0x41
		// 0x42, which becomes "4142". Leading zero bytes are dropped.
		final String cka16 = String.format("%x", new BigInteger(1, b)); //$NON-NLS-1$

		LOGGER.info(() -> "CkaID recuperado de la BBDD: " + cka16); //$NON-NLS-1$

		LOGGER.info("Se va a mostrar el dialogo de espera de insercion de tarjeta"); //$NON-NLS-1$

		// Esperamos a que se inserte una tarjeta
		Toolkit.getDefaultToolkit().beep();

		final CardUtil cu = new CardUtil();
		if (!cu.waitForCard()) {
			LOGGER.warning("Operacion cancelada por no disponer de tarjeta compatible o lector de tarjetas"); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(("ERR-221: " + CertRequestMessages.getString("ServiceOperationSoft.15")).getBytes(), url, personalToken, cryptoOpid); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		LOGGER.info("Se inicia el proceso de carga del PKCS#11"); //$NON-NLS-1$

		// Cargamos el PKCS#11
		KeyStore ks;
		try {
			ks = Pkcs11Manager.loadPkcs11(new UIPasswordCallback(CertRequestMessages.getString("KeyInstallerCardExternal.1")), cka16, keyType); //$NON-NLS-1$
		}
		catch (final AbstractPkcs11Util.DriverNotFoundException e) {
			LOGGER.warning(() -> "No esta instalado el controlador de la tarjeta: " + e); //$NON-NLS-1$
			AOUIFactory.showErrorMessage(null,
					CertRequestMessages.getString("OperationSoft.21", e.getDriverName()), //$NON-NLS-1$
					CertRequestMessages.getString("OperationSoft.22"), //$NON-NLS-1$
					JOptionPane.ERROR_MESSAGE
				);
			IntermediateSvrUtil.sendData(("ERR-215: " + CertRequestMessages.getString("ServiceOperationSoft.11")).getBytes(), url, personalToken, cryptoOpid); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		catch (final AOCancelledOperationException e) {
			LOGGER.info("El usuario ha cancelado el proceso de descarga cuando se le solicitaba el PIN de la tarjeta"); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(("ERR-231: " + CertRequestMessages.getString("ServiceOperationSoft.17")).getBytes(), url, personalToken, cryptoOpid); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "No se ha podido acceder a la tarjeta", e); //$NON-NLS-1$
			final Pkcs11Error pe = Pkcs11Error.getPkcs11Error(e);
			if (AOUIFactory.showConfirmDialog(null,
					CertRequestMessages.getString("OperationSoft.12", pe.getLocalizedDescription()), //$NON-NLS-1$
					CertRequestMessages.getString("OperationSoft.13"), //$NON-NLS-1$
					JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION) {
				// A retry repeats the whole method, including the database lookup and the card
				// wait; each retry adds one level of recursion.
				doInstallHard(certificate, certificates, url, cryptoOpid, personalToken, keyType);
				return;
			}
			IntermediateSvrUtil.sendData(("ERR-226: " + CertRequestMessages.getString("ServiceOperationSoft.11")).getBytes(), url, personalToken, cryptoOpid); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		LOGGER.info("PKCS#11 cargado correctamente, se procede a recuperar la referencia de la clave privada en tarjeta"); //$NON-NLS-1$

		// Recuperamos la clave privada para asociarla al certificado (no nos hara falta la contrasena al no estar cifradas aqui)
		PrivateKey key;
		try {
			// The key is looked up by the raw cka alias, while loadPkcs11 received the hex form. A
			// null password is passed, relying on the PIN already entered for the PKCS#11 login.
			key = (PrivateKey) ks.getKey(cka, null);
		}
		catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "No se ha podido acceder a la clave privada existente en tarjeta", e); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(("ERR-216: " + CertRequestMessages.getString("ServiceOperationSoft.12")).getBytes(), url, personalToken, cryptoOpid); //$NON-NLS-1$ //$NON-NLS-2$
			AbstractPkcs11Util.closeProvider(ks.getProvider());
			return;
		}

		if (key == null) {
			// The provider is closed before the retry dialog, so the recursive call can load the
			// card again.
			AbstractPkcs11Util.closeProvider(ks.getProvider());
			// A result of 0 means YES_OPTION.
			if (0 == AOUIFactory.showConfirmDialog(
				null,
				CertRequestMessages.getString("OperationSoft.10"), //$NON-NLS-1$
				CertRequestMessages.getString("OperationSoft.11"), //$NON-NLS-1$
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE
			)) {
				LOGGER.info("Se reintenta, a peticion del usuario, la recuperacion de la referencia de la clave privada en tarjeta"); //$NON-NLS-1$
				doInstallHard(certificate, certificates, url, cryptoOpid, personalToken, keyType);
				return;
			}
			LOGGER.warning("No se ha encontrado la clave en la tarjeta, posiblemente sea una tarjeta distinta, se cancela el proceso"); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(("ERR-217: " + CertRequestMessages.getString("ServiceOperationSoft.13")).getBytes(), url, personalToken, cryptoOpid); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		LOGGER.info("Referencia de la clave privada obtenida correctamente, se procede a insertar el certificado en la tarjeta"); //$NON-NLS-1$

		// Si se ha recuperado la clave, se instala el certificado
		try {
			// Only the end-entity certificate is written to the card, under the same alias as the
			// key.
			ks.setKeyEntry(cka, key, null, new X509Certificate[] {
				certificates[0]
			});
		}
		catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "No se ha podido insertar el certificado en la tarjeta", e); //$NON-NLS-1$
			AbstractPkcs11Util.closeProvider(ks.getProvider());
			IntermediateSvrUtil.sendData(("ERR-218: " + CertRequestMessages.getString("ServiceOperationSoft.14")).getBytes(), url, personalToken, cryptoOpid); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		// Cerramos el proveedor de seguridad para liberar el lector de tarjetas
		AbstractPkcs11Util.closeProvider(ks.getProvider());

		LOGGER.info("Certificado instalado correctamente en la tarjeta inteligente"); //$NON-NLS-1$

		// Borramos el CkaId si todo ha funcionado correctamente
		DerbyPrivateKeyDaoV3.deleteCkaId(certificate.getPublicKey());

		DerbyPrivateKeyDaoV3.close();

		IntermediateSvrUtil.sendData(OK_RESULT, url, personalToken, cryptoOpid);

		LOGGER.info("Proceso finalizado con exito"); //$NON-NLS-1$
	}

}
