package es.gob.torlelor.cert.certrequest;

/** Errores de PKCS#11 que se explican al usuario. */
enum Pkcs11Error {

	/** PIN incorrecto. */
	PIN_INCORRECT("CKR_PIN_INCORRECT"), //$NON-NLS-1$
	/** PIN bloqueado. */
	PIN_LOCKED("CKR_PIN_LOCKED"), //$NON-NLS-1$
	/** La tarjeta se ha retirado. */
	TOKEN_NOT_PRESENT("CKR_TOKEN_NOT_PRESENT", "CKR_DEVICE_REMOVED"), //$NON-NLS-1$ //$NON-NLS-2$
	/** No queda espacio en la tarjeta. */
	DEVICE_MEMORY("CKR_DEVICE_MEMORY"), //$NON-NLS-1$
	/** Otro error. */
	OTHER();

	private final String[] codes;

	Pkcs11Error(final String... codes) {
		this.codes = codes;
	}

	/** Clasifica una excepci&oacute;n buscando el c&oacute;digo PKCS#11 en ella o en sus causas.
	 * @param e Excepci&oacute;n.
	 * @return Error PKCS#11, {@link #OTHER} si no se reconoce. */
	static Pkcs11Error getPkcs11Error(final Exception e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			final String msg = t.getMessage();
			if (msg != null) {
				for (final Pkcs11Error err : values()) {
					for (final String code : err.codes) {
						if (msg.contains(code)) {
							return err;
						}
					}
				}
			}
		}
		return OTHER;
	}

	/** Descripci&oacute;n para el usuario.
	 * @return Texto del error. */
	String getLocalizedDescription() {
		return CertRequestMessages.getString("Pkcs11Error." + name()); //$NON-NLS-1$
	}
}
