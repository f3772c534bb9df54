package es.gob.torlelor.cert.certrequest;

/** Tipos de clave que se pueden solicitar. El nombre de cada constante es el del algoritmo JCA. */
public enum KeyType {

	/** Claves RSA. */
	RSA(null),

	/** Claves de curva el&iacute;ptica (NIST P-256). */
	EC("secp256r1"); //$NON-NLS-1$

	private final String ecCurveName;

	KeyType(final String ecCurveName) {
		this.ecCurveName = ecCurveName;
	}

	/** Obtiene el nombre de la curva el&iacute;ptica a usar.
	 * @return Nombre de la curva o {@code null} si el tipo no es de curva el&iacute;ptica. */
	public String getEcCurveName() {
		return this.ecCurveName;
	}
}
