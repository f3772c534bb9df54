package es.gob.torlelor.cert.certrequest;

/** Controlador PKCS#11 de las tarjetas Bit4id. */
final class Pkcs11UtilBit4Id extends AbstractPkcs11Util {

	@Override
	protected String getPkcs11LibPath() throws DriverNotFoundException {
		return Pkcs11Manager.findLibrary("Bit4id", "bit4xpki.dll", "/usr/lib/bit4id/libbit4xpki.so", "/Library/bit4id/pkcs11/libbit4xpki.dylib"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
