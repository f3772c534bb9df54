package es.gob.torlelor.cert.certrequest;

/** Controlador PKCS#11 de las tarjetas FNMT-RCM Ceres. */
final class Pkcs11UtilCeres extends AbstractPkcs11Util {

	@Override
	protected String getPkcs11LibPath() throws DriverNotFoundException {
		return Pkcs11Manager.findLibrary("FNMT-RCM Ceres", "FNMT_P11.dll", "/usr/lib/libpkcs11-fnmtdnie.so", "/Library/Libpkcs11-fnmtdnie/lib/libpkcs11-fnmtdnie.so"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
