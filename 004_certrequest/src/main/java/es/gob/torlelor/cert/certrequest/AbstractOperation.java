package es.gob.torlelor.cert.certrequest;

import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;
import es.gob.torlelor.cert.certrequest.ui.AOCancelledOperationException;
import es.gob.torlelor.cert.certrequest.ui.AOUIFactory;
import es.gob.torlelor.cert.certrequest.ui.UIPasswordCallback;

import java.io.IOException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Shared install flow: decodes the signed response, finds the private key on a smartcard or in the
 * local database, and hands off to the hard or soft install. Every failure that is reported to the
 * service is sent as an error code through IntermediateSvrUtil.
 */
sealed abstract class AbstractOperation
    permits OperationSoft {

    protected static final Logger LOGGER = Logger.getLogger(AbstractOperation.class.getName());

    final void doInstall(final byte[] signedData,
                         final URL serviceURL,
                         final String sessionId,
                         final String keyId,
                         final KeyType kType) throws IOException {

        // Obtencion del certificado firmado
        X509Certificate[] idCertChain = null;
        try {
            // The signedData must be a PKCS#7 whose first certificate is the user's. If decoding
            // fails, ERR-207 is sent and the method returns normally instead of throwing.
            idCertChain = CryptoUtil.decodeSignedData(signedData);
        } catch (final Exception e) {
            // Error al cargar los datos, enviamos error de PKCS#7
            LOGGER.log(Level.SEVERE, "No se han podido extraer los certificados del PKCS#7 proporcionado", e); //$NON-NLS-1$
            IntermediateSvrUtil.sendData(
                ("ERR-207: " + CertRequestMessages.getString("ServiceOperation.0")).getBytes(), //$NON-NLS-1$ //$NON-NLS-2$
                serviceURL,
                keyId,
                sessionId
            );
            return;
        }

        // Index 0 is treated as the user certificate, and its public key is used to look up the
        // matching private key.
        final X509Certificate idCertificate = idCertChain[0];
        LOGGER.info(
    		() -> "Recuperado del Signed Data certificado de usuario con numero de serie " + idCertificate.getSerialNumber() //$NON-NLS-1$
		);

        // Recuperamos la clave privada para el certificado firmado
        final PublicKey pubKey = idCertificate.getPublicKey();

        // Comprobamos si la clave esta en tarjeta inteligente
        if (DerbyPrivateKeyDaoV3.isKeyOnSmartcard(pubKey)   ||
            DerbyPrivateKeyDaoLegacy.isKeyOnSmartcard(pubKey)) {
            LOGGER.info("La clave privada esta en tarjeta inteligente"); //$NON-NLS-1$
            doInstallHard(
        		idCertificate,
        		idCertChain,
        		serviceURL,
        		sessionId,
        		keyId,
        		kType
    		);
            return;
        }

        // La clave privada no esta en tarjeta inteligente, se intenta recuperar de la BBDD
        LOGGER.info("La clave privada no esta en tarjeta, se inicia la busqueda en BBDD"); //$NON-NLS-1$

        char[] password;
        PrivateKey privateKey = null;
        final UIPasswordCallback uiPc = new UIPasswordCallback(CertRequestMessages.getString("OperationSoft.15")); //$NON-NLS-1$
        // Repeats the password prompt until the key lookup succeeds or the user gives up. A wrong
        // password leads to ERR-232 only after the user declines to retry. A cancelled prompt
        // leads to ERR-233 only after the user confirms the cancellation.
        for (;;) {
          try {
              // Obtenemos el password
              password = uiPc.getPassword();
              // Obtenemos la clave privada
              privateKey = DerbyPrivateKeyDaoV3.getPrivateKey(pubKey, password);
          } catch(final CryptoUtil.BadPkcs8PasswordException e) {// Si la contrasena de la BBDD para el PKCS#8 no es valida
              LOGGER.warning(
        		  () -> "Contrasena invalida para el PKCS#8: " + e //$NON-NLS-1$
    		  );

              // Preguntamos si se quiere volver a intentar introducir los datos
              if (JOptionPane.YES_OPTION
                  != AOUIFactory.showConfirmDialog(
                         null,
                         CertRequestMessages.getString("Operation.0"), //$NON-NLS-1$
                         CertRequestMessages.getString("Operation.1"),  //$NON-NLS-1$
                         JOptionPane.YES_NO_OPTION,
                         JOptionPane.WARNING_MESSAGE
                )
              ) {
                  LOGGER.log(Level.SEVERE, "No se ha introducido una contrasena valida para el PKCS#8", e); //$NON-NLS-1$

                  // Enviamos error
                  IntermediateSvrUtil.sendData(
                      ("ERR-232: " + CertRequestMessages.getString("ServiceOperation.3")) //$NON-NLS-1$ //$NON-NLS-2$
                         .getBytes(),
                      serviceURL,
                      keyId,
                      sessionId
                  );

                  // Devolvemos el error
                  DerbyPrivateKeyDaoV3.close();
                  return;
              }
              // Se repite el proceso
              continue;
          }
          catch(final AOCancelledOperationException e) {// Si se cancela la entra del password se envia un error
              // Se pide confirmacion antes de cancelar la operacion
              if (JOptionPane.YES_OPTION
                  == AOUIFactory.showConfirmDialog(
                         null,
                         CertRequestMessages.getString("Operation.2"), //$NON-NLS-1$
                         CertRequestMessages.getString("Operation.3"),  //$NON-NLS-1$
                         JOptionPane.YES_NO_OPTION,
                         JOptionPane.WARNING_MESSAGE
                )
              ) {
                  LOGGER.warning("El usuario ha cancelado la introduccion de contrasena para el PKCS#8");  //$NON-NLS-1$

                  // Enviamos error
                  IntermediateSvrUtil.sendData(
                      ("ERR-233: " + CertRequestMessages.getString("ServiceOperation.4")) //$NON-NLS-1$ //$NON-NLS-2$
                         .getBytes(),
                      serviceURL,
                      keyId,
                      sessionId
                  );
                  DerbyPrivateKeyDaoV3.close();
                  return;
              }
              // Si no se quiere cancelar, se repite el proceso
              continue;
          }
          catch (final Exception e) {
              LOGGER.log(Level.SEVERE, "No se ha podido obtener la clave privada de la BBDD local", e); //$NON-NLS-1$

              // No se indica el error al usuario ni se envia de vuelta al servicio
              DerbyPrivateKeyDaoV3.close();
              return;
          }
          // Reached only when getPrivateKey returned without throwing, so password is always
          // assigned at this point. privateKey may still be null if no entry exists for the key.
          break;
        }
        // Closes the current-schema store on this path. Every return taken inside the loop
        // closes it before exiting.
        DerbyPrivateKeyDaoV3.close();

        // Comprobamos si la clave se recupero
        if (privateKey == null) {

            // Intentamos recuperar la clave de las bases de datos con otro esquema
            LOGGER.info("La clave privada no esta en la BBDD principal, se intenta recuperar de la BBDD antigua"); //$NON-NLS-1$

            // The legacy schema is searched with the same password that was entered for the
            // current schema. The user is not prompted again.
            privateKey = DerbyPrivateKeyDaoLegacy.getPrivateKey(pubKey, password);

            // Si no se obtuvo la clave, se envia error
            if (privateKey == null) {
                LOGGER.severe("No se ha encontrado la clave privada en la BBDD local"); //$NON-NLS-1$

                // Enviamos error
                IntermediateSvrUtil.sendData(
                    ("ERR-209: " + CertRequestMessages.getString("ServiceOperation.2")) //$NON-NLS-1$ //$NON-NLS-2$
                     .getBytes(),
                    serviceURL,
                    keyId,
                    sessionId
                );
                return;
            }
        }

        // Clave del PKCS8 recuperada.
        LOGGER.info("Recuperada correctamente la clave privada de la BBDD");

        // The password goes on to the soft install, which uses it to protect the PKCS#12 backup
        // and the installed key.
        doInstallSoft(
    		idCertificate,
        	idCertChain,
        	privateKey,
        	password,
        	serviceURL,
        	sessionId,
        	keyId
		);
    }

    /**
     * Realiza la solicitud del certificado.
     * @param type Tipo de clave.
     * @param certSize Tama&ntilde;o de la clave.
     * @param serviceURL URL del servicio intermedio.
     * @param sessionId Identificador de la sesi&oacute;n.
     * @param keyId Identificador de la clave.
     * @throws IOException Cuando ocurre un error en la operaci&oacute;n. */
    abstract void doRequest(final KeyType type, int certSize, final URL serviceURL, final String sessionId, final String keyId)
    throws IOException;

    /**
     * Called only with a private key recovered from the local database and the password that
     * decrypted it.
     */
    protected abstract void doInstallSoft(final X509Certificate idCertificate,
    									  final X509Certificate[] idCertChain,
    									  final PrivateKey privateKey,
    									  final char[] password,
    									  final URL serviceURL,
    									  final String sessionId,
    									  final String keyId) throws IOException;

    /**
     * Called when the key is on a smartcard. No private key or password is available on this path.
     */
    protected abstract void doInstallHard(final X509Certificate idCertificate,
				                          final X509Certificate[] idCertChain,
				                          final URL serviceURL,
				                          final String sessionId,
				                          final String keyId,
				                          final KeyType kType) throws IOException;

}
