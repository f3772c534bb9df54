package es.gob.torlelor.cert.certrequest;

import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;
import es.gob.torlelor.cert.certrequest.keystores.AOKeyStore;
import es.gob.torlelor.cert.certrequest.keystores.mozilla.KeyStoreManagerNss;
import es.gob.torlelor.cert.certrequest.ui.AOCancelledOperationException;
import es.gob.torlelor.cert.certrequest.ui.AOUIFactory;
import es.gob.torlelor.cert.certrequest.ui.GenericFileFilter;
import es.gob.torlelor.cert.certrequest.util.AOUtil;
import es.gob.torlelor.cert.certrequest.util.CertPathUtil;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Instalador de la clave privada y los certificados X.509. */
sealed abstract class AbstractKeyInstaller
    permits KeyInstallerLinux, KeyInstallerMac, KeyInstallerWindows {

    protected static final Logger LOGGER = Logger.getLogger(AbstractKeyInstaller.class.getName());

    /**
     * Called only after the backup loop ends. pkcs12 is null when the user confirmed skipping the
     * backup, so implementations must accept a null file.
     */
    protected abstract void installInternal(PrivateKey key,
                                            X509Certificate[] certChain,
                                            File pkcs12,
                                            char[] password) throws IOException;

    /**
     * Makes and saves the PKCS#12 backup before installing, so the platform installer gets the
     * saved file (or null if the user chose to skip the backup) together with the key.
     */
    void install(final PrivateKey key, final X509Certificate[] certChain, final char[] password)
            throws IOException {

        File pkcs12;
        try {
            // The backup step handles a cancelled save dialog itself by asking the user. This
            // catch turns any cancellation that still gets out into an IOException, so
            // installation never goes ahead after it.
            pkcs12 = backupKeysAsPkcs12File(certChain, key, password);
        } catch(final AOCancelledOperationException e) {
            throw new IOException("El usuario cancelo la copia de seguridad de las claves", e); //$NON-NLS-1$
        }
        installInternal(key, certChain, pkcs12, password);
    }

    /**
     * Instala el certificado de un usuario en el KeyStore de Mozilla Firefox.
     * @param key Clave privada asociada al certificado de usuario mediante clave p&uacute;blica.
     * @param certChain Cadena de certificaci&oacute;n del certificado de usuario.
     * @param alias No se utiliza; la entrada se guarda con el CN del certificado de usuario.
     * @throws IOException Cuando ocurre un error al instalar el certificado. */
    void installMozilla(final PrivateKey key, final X509Certificate[] certChain, final String alias)
            throws IOException {

        // Opens the Firefox NSS store with the store's own password callback. A null parent means
        // no owner window is passed for the prompt.
        final KeyStore mozillaKeyStore = KeyStoreManagerNss.init(AOKeyStore.FIREFOX_NSS,
                AOKeyStore.FIREFOX_NSS.getStorePasswordCallback(null));

        try {
            // The entry alias is the CN of certChain[0], so the chain must hold the user
            // certificate first and must not be empty. Passing a null password relies on the NSS
            // store's own protection for the key entry.
            mozillaKeyStore.setKeyEntry(AOUtil.getCN(certChain[0]), key, null, certChain);
        }
        catch (final KeyStoreException e) {
            throw new IOException(
        		"Error instalando el certificado en el almacen de Mozilla Firefox", e //$NON-NLS-1$
    		);
        }

        LOGGER.info(
    		"Certificado instalado correctamente en Mozilla Firefox" //$NON-NLS-1$
		);
    }

    /**
     * Instala la clave privada de usuario y su cadena de certificaci&oacute;n
     * desde un fichero PKCS#12.
     * @param p12File Fichero PKCS#12.
     * @param password Password de acceso al PKCS#12.
     * @throws IOException Cuando ocurre un error al importar la clave privada. */
    protected abstract void installFromP12File(File p12File, String password) throws IOException;

    /**
     * Genera un PKCS#12 a partir de la clave privada y la cadena de certificados
     * y pide al usuario que lo guarde en disco.
     * @param chain Cadena de certificados.
     * @param pk Clave privada.
     * @param password Password para la protecci&oacute;n de las claves.
     * @return Fichero PKCS#12, o {@code null} si el usuario cancela el guardado.
     * @throws IOException Cuando no se puede crear el PKCS#12. */
    private static final File backupKeysAsPkcs12File(final X509Certificate[] chain,
                                                     final PrivateKey pk,
                                                     final char[] password) throws IOException {

        final byte[] pkcs12;
        try {
            // Encodes the same key and chain that will be installed, under the caller's password,
            // so the backup restores exactly what is installed.
            pkcs12 = CryptoUtil.encodePkcs12(
                new KeyStore.PrivateKeyEntry(pk, chain),
                password
            );
        }
        catch (final Exception e) {
            throw new IOException(
        		"No se ha podido crear el PKCS#12", e //$NON-NLS-1$
    		);
        }

        final StringBuilder buffer = new StringBuilder();
        buffer.append("Cadena de certificados generada para la copia de seguridad:\n"); //$NON-NLS-1$
        // Authority certificates are logged by subject name, while the end-entity certificate is
        // logged only by a fixed label.
        for (final X509Certificate cert : chain) {
            buffer.append("   ") //$NON-NLS-1$
        	      .append(
    	    		  CertPathUtil.isAuthority(cert) ?
    	    				  cert.getSubjectX500Principal() :
    	    					  "Certificado de usuario" //$NON-NLS-1$
		    	  )
        	      .append('\n');
        }
        // The supplier form builds the message only if INFO logging is enabled.
        LOGGER.info(buffer::toString);

        File savedFile = null;
        boolean savedOk = false;
        // Repeats until a file is saved or the user confirms going without a backup. Declining the
        // confirmation, or any save error, shows the save dialog again.
        do {
            try {
                savedFile = AOUIFactory.getSaveDataToFile(
                        pkcs12,
                        CertRequestMessages.getString("OperationSoft.3"), //$NON-NLS-1$
                        null,
                        CryptoUtil.getAlias(chain[0]) + ".p12", //$NON-NLS-1$
                        Collections.singletonList(
                             new GenericFileFilter(new String[] { "pfx", "p12" }, CertRequestMessages.getString("OperationSoft.4")) //$NON-NLS-1$ //$NON-NLS-2$
                        )
                );
            } catch(final AOCancelledOperationException e) {
                if (AOUIFactory.showConfirmDialog(
                        null,
                        CertRequestMessages.getString("OperationSoft.16"), //$NON-NLS-1$
                        CertRequestMessages.getString("OperationSoft.17"), //$NON-NLS-1$
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE
                    ) == JOptionPane.YES_OPTION) {
                    // The user confirmed going without a backup, so the loop ends with savedFile
                    // still null and that null is returned.
                    savedOk = true;
                    LOGGER.info("El usuario ha cancelado la creacion de la copia de seguridad"); //$NON-NLS-1$
                }
            }
            catch (final Exception | Error e) {
                LOGGER.log(Level.SEVERE, "Error creando la copia de seguridad PKCS#12 en disco", e); //$NON-NLS-1$
                AOUIFactory.showMessageDialog(
                    null,
                    CertRequestMessages.getString("OperationSoft.7"), //$NON-NLS-1$
                    CertRequestMessages.getString("OperationSoft.8"),  //$NON-NLS-1$
                    JOptionPane.ERROR_MESSAGE
                );
            }

            // Only a non-null file counts as saved. A save call that returns null without throwing
            // brings the dialog back.
            if (savedFile != null) {
                savedOk = true;
                final String absolutePath = savedFile.getAbsolutePath();
                LOGGER.info(() -> "Copia de seguridad PKCS#12 guardada en: " + absolutePath); //$NON-NLS-1$
                AOUIFactory.showMessageDialog(
                    null, 
                    CertRequestMessages.getString("OperationSoft.18", absolutePath), //$NON-NLS-1$
                    CertRequestMessages.getString("OperationSoft.1"), //$NON-NLS-1$
                    JOptionPane.INFORMATION_MESSAGE
                );
            }
        } while (!savedOk);

        return savedFile;
    }

}
