package es.gob.torlelor.cert.certrequest;

import es.gob.torlelor.cert.certrequest.ui.AOUIFactory;

import javax.swing.JOptionPane;

/** Espera a que haya una tarjeta en alguno de los controladores PKCS#11 instalados. */
final class CardUtil {

	/** Comprueba si hay tarjeta y, mientras no la haya, pide al usuario que la inserte.
	 * @return {@code true} si hay tarjeta, {@code false} si el usuario cancela. */
	boolean waitForCard() {
		while (Pkcs11Manager.detectCard() == null) {
			if (AOUIFactory.showConfirmDialog(
					null,
					CertRequestMessages.getString("CardUtil.0"), //$NON-NLS-1$
					CertRequestMessages.getString("CardUtil.1"), //$NON-NLS-1$
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.INFORMATION_MESSAGE) != JOptionPane.OK_OPTION) {
				return false;
			}
		}
		return true;
	}
}
