package es.gob.torlelor.cert.certrequest;

/** Controlador PKCS#11 de las tarjetas G+D StarSign. */
final class Pkcs11UtilGyD extends AbstractPkcs11Util {

	@Override
	protected String getPkcs11LibPath() throws DriverNotFoundException {
		return Pkcs11Manager.findLibrary("G+D StarSign", "aetpkss1.dll", "/usr/lib/libaetpkss.so", "/usr/local/lib/libaetpkss.dylib"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
