/*
 * Tests the soft request and install cycle: request keeps a pending key in the V3 Derby table and
 * sends its CSR, install fetches the signed result, answers the server and removes the row. One
 * test retries after a wrong password and checks the PKCS#12 backup and NSS entry; the other
 * cancels the password and checks the error answer and the kept key.
 */
package es.gob.torlelor.cert.certrequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

class SoftRequestTest extends WithServer {

	/**
	 * Runs a soft RSA 2048 request for token with op- plus the token as operation; the password
	 * dialog gets pwd, which install must later repeat.
	 */
	private static void request(final String token, final String pwd) throws Exception {
		final Ui ui = Ui.play(Ui.password(m("OperationSoft.2"), pwd));
		assertEquals(0, CertRequest.execute("request", "soft", "RSA", "2048", server.getUrl().toString(), "op-" + token, token));
		assertNull(ui.finish());
	}

	@Test
	void requestThenInstallAfterAWrongPassword() throws Exception {
		final int pending = DerbyPrivateKeyDaoV3.countSoftPrivateKeys();
		request("soft1", "clave-1234");
		assertNotNull(server.getSignedData("soft1"), "the CSR reached the server and was signed");
		assertEquals(pending + 1, DerbyPrivateKeyDaoV3.countSoftPrivateKeys());

		final File backup = new File(TestHome.HOME, "copia.p12");
		// A wrong password brings up Operation.1, answered YES to retry; then the right password,
		// the backup path and the final confirmation follow.
		final Ui ui = Ui.play(
			Ui.password(m("OperationSoft.15"), "otra-clave"),
			Ui.press(m("Operation.1"), JOptionPane.YES_OPTION),
			Ui.password(m("OperationSoft.15"), "clave-1234"),
			Ui.file(m("OperationSoft.3"), backup),
			Ui.press(m("OperationSoft.1"), JOptionPane.OK_OPTION));
		assertEquals(0, CertRequest.execute("install", "RSA", server.getUrl().toString(), "op-soft1", "soft1"));
		assertNull(ui.finish());

		assertEquals(List.of("OK"), server.getAnswers("soft1"));
		assertEquals(pending, DerbyPrivateKeyDaoV3.countSoftPrivateKeys(), "the row is deleted");
		final KeyStore p12 = KeyStore.getInstance("PKCS12");
		try (FileInputStream is = new FileInputStream(backup)) {
			p12.load(is, "clave-1234".toCharArray());
		}
		final String alias = p12.aliases().nextElement();
		assertNotNull(p12.getKey(alias, "clave-1234".toCharArray()), "the backup opens with the user's password");
		// The chain holds two certificates, and the subject is the one this class's server issues,
		// as this class never sets one.
		assertEquals(2, p12.getCertificateChain(alias).length);
		assertTrue(((X509Certificate) p12.getCertificateChain(alias)[0]).getSubjectX500Principal().getName().contains("USUARIO DE PRUEBA"));
		assertTrue(TestHome.nss("certutil", "-L", "-d", "sql:" + new File(TestHome.HOME, ".pki/nssdb")).contains("USUARIO_DE_PRUEBA"),
			"the Linux installer put it in the shared NSS database");
	}

	@Test
	void cancelledPasswordIsReportedAndKeyKept() throws Exception {
		request("soft2", "clave-5678");
		final int pending = DerbyPrivateKeyDaoV3.countSoftPrivateKeys();
		// Cancelling the password is followed by Operation.3, answered YES; the server then gets a
		// single answer starting with ERR-233 and the pending row stays.
		final Ui ui = Ui.play(
			Ui.press(m("OperationSoft.15"), JOptionPane.CANCEL_OPTION),
			Ui.press(m("Operation.3"), JOptionPane.YES_OPTION));
		assertEquals(0, CertRequest.execute("install", "RSA", server.getUrl().toString(), "op-soft2", "soft2"));
		assertNull(ui.finish());
		assertEquals(1, server.getAnswers("soft2").size());
		assertTrue(server.getAnswers("soft2").get(0).startsWith("ERR-233"));
		assertEquals(pending, DerbyPrivateKeyDaoV3.countSoftPrivateKeys());
	}
}
