package es.gob.torlelor.cert.certrequest;

/** Controlador PKCS#11 de las tarjetas Gemalto IDPrime. */
final class Pkcs11UtilGemalto extends AbstractPkcs11Util {

	@Override
	protected String getPkcs11LibPath() throws DriverNotFoundException {
		return Pkcs11Manager.findLibrary("Gemalto IDPrime", "IDPrimePKCS11.dll", "/usr/lib/libIDPrimePKCS11.so", "/usr/local/lib/libIDPrimePKCS11.dylib"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
