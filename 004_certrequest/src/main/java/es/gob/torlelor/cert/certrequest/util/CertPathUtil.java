package es.gob.torlelor.cert.certrequest.util;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Utilidades de cadenas de certificados. */
public final class CertPathUtil {

	private CertPathUtil() {
		// No instanciable
	}

	/** Ordena una colecci&oacute;n de certificados como cadena: primero el de usuario (el que no
	 * emite a ning&uacute;n otro) y despu&eacute;s sus emisores hasta la ra&iacute;z. Los que no
	 * forman parte de la cadena van al final en el orden recibido.
	 * @param certs Certificados en cualquier orden.
	 * @return Cadena ordenada. */
	public static X509Certificate[] buildCertPath(final X509Certificate[] certs) {
		if (certs == null || certs.length < 2) {
			return certs;
		}
		final List<X509Certificate> pending = new ArrayList<>(Arrays.asList(certs));
		X509Certificate current = null;
		for (final X509Certificate c : certs) {
			if (!issuesAnother(c, certs)) {
				current = c;
				break;
			}
		}
		if (current == null) {
			return certs;
		}
		final List<X509Certificate> path = new ArrayList<>(certs.length);
		while (current != null && pending.remove(current)) {
			path.add(current);
			final X509Certificate child = current;
			current = null;
			if (child.getIssuerX500Principal().equals(child.getSubjectX500Principal())) {
				break;
			}
			for (final X509Certificate c : pending) {
				if (c.getSubjectX500Principal().equals(child.getIssuerX500Principal())) {
					current = c;
					break;
				}
			}
		}
		path.addAll(pending);
		return path.toArray(new X509Certificate[0]);
	}

	private static boolean issuesAnother(final X509Certificate issuer, final X509Certificate[] certs) {
		for (final X509Certificate c : certs) {
			if (c != issuer && c.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
				return true;
			}
		}
		return false;
	}

	/** Indica si un certificado es de autoridad (CA).
	 * @param cert Certificado.
	 * @return {@code true} si tiene BasicConstraints de CA. */
	public static boolean isAuthority(final X509Certificate cert) {
		return cert != null && cert.getBasicConstraints() != -1;
	}
}
