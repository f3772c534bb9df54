package es.gob.torlelor.cert.certrequest;

import java.io.IOException;

/** Controlador PKCS#11 de SoftHSM2, un token por software que hace las veces de tarjeta donde no
 * hay lector (pruebas). La ruta de la biblioteca se puede indicar con la propiedad
 * <code>certrequest.softhsm.lib</code>. */
final class Pkcs11UtilSoftHsm extends AbstractPkcs11Util {

	@Override
	protected String getPkcs11LibPath() throws DriverNotFoundException {
		final String configured = System.getProperty("certrequest.softhsm.lib"); //$NON-NLS-1$
		if (configured != null) {
			return Pkcs11Manager.findLibrary("SoftHSM2", configured, configured, configured); //$NON-NLS-1$
		}
		return Pkcs11Manager.findLibrary("SoftHSM2", "softhsm2-x64.dll", "/usr/lib/softhsm/libsofthsm2.so", "/usr/local/lib/softhsm/libsofthsm2.so"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** SoftHSM2 no deja fijar al generar las claves los atributos que solo el token asigna
	 * (<code>CKA_LOCAL</code>, <code>CKA_ALWAYS_SENSITIVE</code>, <code>CKA_NEVER_EXTRACTABLE</code>:
	 * <code>CKR_ATTRIBUTE_READ_ONLY</code>); se quitan de la configuraci&oacute;n. */
	@Override
	protected String createPKCS11ConfigFile(final String ckaId, final KeyType keyType) throws IOException, DriverNotFoundException {
		return super.createPKCS11ConfigFile(ckaId, keyType).replaceAll(
			"attributes\\(\\*,CKO_PRIVATE_KEY,\\*\\) = \\{ CKA_(LOCAL|ALWAYS_SENSITIVE|NEVER_EXTRACTABLE) = true \\}\\r?\\n", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
