package es.gob.torlelor.cert.certrequest;

import es.gob.torlelor.cert.certrequest.keystores.mozilla.MozillaKeyStoreUtilities;
import es.gob.torlelor.cert.certrequest.ui.AOUIFactory;
import es.gob.torlelor.cert.certrequest.ui.UIPasswordCallback;

import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.logging.Level;

import javax.swing.JOptionPane;

/** 
 * Operaci&oacute;n del asistente, que opera con certificados de tarjeta inteligente.
 */
final class OperationCard extends OperationSoft {
	
	/** Genera el par de claves en la tarjeta y env&iacute;a el CSR al servidor intermedio.
	 * @param keyType Algoritmo de clave a generar.
	 * @param keySize Tama&ntilde;o de clave a generar.
	 * @param uri URL completa donde debe de publicarse el CSR.
	 * @param cryptoOpid Identificador para cifrado de las comunicaciones con el servidor intermedio
	 * @param personalToken PersonalToken del servidor intermedio
	 * @throws IOException Cuando falla la comunicaci&oacute;n con el servidor intermedio. */
	@Override
	public void doRequest(final KeyType keyType, final int keySize, final URL uri, final String cryptoOpid, final String personalToken) throws IOException {

		LOGGER.info("Se va a mostrar el dialogo de espera de insercion de tarjeta"); //$NON-NLS-1$
		Toolkit.getDefaultToolkit().beep();

		// Solicitamos que se inserte la tarjeta
		final CardUtil cu = new CardUtil();
		if (!cu.waitForCard()) {
			LOGGER.warning("Se ha cancelado manualmente el proceso de solicitud"); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(("ERR-228: " + CertRequestMessages.getString("OperationCard.2")).getBytes(), uri, personalToken, cryptoOpid); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		// nextInt(88888889) yields 0..88888888, so the PIN always falls in 111111111..199999999:
		// nine digits, leading digit 1.
		final Integer pin = Integer.valueOf(new SecureRandom().nextInt(88888889) + 111111111);
		AbstractPkcs11Util.CsrAndKeyPair csrBytes;
		try {
			csrBytes = Pkcs11Manager.createKeyPairOnCard(keySize, keyType, new UIPasswordCallback(CertRequestMessages.getString("KeyInstallerCardExternal.1")), pin); //$NON-NLS-1$
		}
		catch (final Exception e) {
			// The catch takes every Exception, so an interruption is caught here too; the
			// interrupt flag is restored before the error is reported.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			LOGGER.log(Level.SEVERE, "No se ha podido generar el par de claves en la tarjeta", e); //$NON-NLS-1$
			IntermediateSvrUtil.sendData(("ERR-219: " + CertRequestMessages.getString("OperationCard.0")).getBytes(), uri, personalToken, cryptoOpid); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		// Cerramos el proveedor de seguridad para liberar el lector de tarjetas
		AbstractPkcs11Util.closeProvider(csrBytes.provider());

		// Generation can fail without throwing: the failure comes back inside the result and has
		// to be checked before the CSR is used.
		final Exception ex = csrBytes.error();
		if (ex != null) {
			LOGGER.log(Level.SEVERE, "No se ha podido generar el par de claves en la tarjeta", ex); //$NON-NLS-1$
			if (ex instanceof AbstractPkcs11Util.DriverNotFoundException) {
				AOUIFactory.showErrorMessage(null,
						CertRequestMessages.getString("OperationSoft.21", ((AbstractPkcs11Util.DriverNotFoundException) ex).getDriverName()), //$NON-NLS-1$
						CertRequestMessages.getString("OperationSoft.22"), //$NON-NLS-1$
						JOptionPane.ERROR_MESSAGE
						);
			}
			else {
				final Pkcs11Error pe = Pkcs11Error.getPkcs11Error(ex);
				String errMsg;
				// A different message is chosen only for an unclassified PKCS#11 error while
				// Firefox is running.
				if (Pkcs11Error.OTHER.equals(pe) && MozillaKeyStoreUtilities.isFirefoxRunning()) {
					errMsg = CertRequestMessages.getString("OperationSoft.19", pe.getLocalizedDescription()); //$NON-NLS-1$
				}
				else {
					errMsg = CertRequestMessages.getString("OperationSoft.12", pe.getLocalizedDescription()); //$NON-NLS-1$
				}
				if (AOUIFactory.showConfirmDialog(null, errMsg, CertRequestMessages.getString("OperationSoft.13"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION) { //$NON-NLS-1$
					// Si el usuario pulsa el boton te redirigimos de nuevo al principio
					doRequest(keyType, keySize, uri, cryptoOpid, personalToken);
					return;
				}
			}
			// This is reached when the driver is missing, or when the user declines the retry.
			IntermediateSvrUtil.sendData(("ERR-227: " + CertRequestMessages.getString("OperationCard.0")).getBytes(), uri, personalToken, cryptoOpid); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		LOGGER.info("Generado correctamente el par de claves en tarjeta"); //$NON-NLS-1$

		// The store is closed before the CSR is sent, on the only path that reaches here.
		DerbyPrivateKeyDaoV3.close();

		IntermediateSvrUtil.sendData(csrBytes.csr(), uri, personalToken, cryptoOpid);

		LOGGER.info("CSR enviado al servidor intermedio"); //$NON-NLS-1$

		AOUIFactory.showMessageDialog(null,
				CertRequestMessages.getString("KeyInstallerCardExternal.2"), //$NON-NLS-1$
				CertRequestMessages.getString("KeyInstallerCardExternal.3"), //$NON-NLS-1$
				JOptionPane.INFORMATION_MESSAGE);
	}

}
