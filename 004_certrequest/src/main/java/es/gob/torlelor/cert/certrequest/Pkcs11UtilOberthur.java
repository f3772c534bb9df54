package es.gob.torlelor.cert.certrequest;

/** Controlador PKCS#11 de las tarjetas Oberthur AWP. */
final class Pkcs11UtilOberthur extends AbstractPkcs11Util {

	@Override
	protected String getPkcs11LibPath() throws DriverNotFoundException {
		return Pkcs11Manager.findLibrary("Oberthur AWP", "OcsCryptoki.dll", "/usr/local/AWP/lib/libOcsCryptoki.so", "/Applications/Oberthur/AWP/libOcsCryptoki.dylib"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
