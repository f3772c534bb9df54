/*
 * Tests the card flow against the test server. In the first case a key is generated and the CSR is
 * signed on the token, and the issued certificate then replaces the temporary one. In the second
 * case the stored key identifier is not on the token, and the server must get an error answer.
 */
package es.gob.torlelor.cert.certrequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.AuthProvider;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;

/** The smart card is the SoftHSM2 token "certrequest" (PIN 1234) that .ci/run makes. */
class CardTest extends WithServer {

	private static final String PIN = "1234";

	/**
	 * The steps are set up before the install command runs with operation id "op-" plus the token,
	 * and the Ui is returned so the caller can call finish() afterwards; exit code 0 is required.
	 */
	private static Ui install(final String token, final Ui.Step... steps) throws Exception {
		final Ui ui = Ui.play(steps);
		assertEquals(0, CertRequest.execute("install", "RSA", server.getUrl().toString(), "op-" + token, token));
		return ui;
	}

	@Test
	void cardRequestThenInstallOnTheCard() throws Exception {
		server.setSubject("CN=TITULAR DE TARJETA, C=ES");
		// Taken first so the checks below compare against this count rather than an absolute
		// number.
		final int hard = DerbyPrivateKeyDaoV3.countHardPrivateKeys();
		final Ui req = Ui.play(
			Ui.password(m("KeyInstallerCardExternal.1"), PIN),
			Ui.press(m("KeyInstallerCardExternal.3"), JOptionPane.OK_OPTION));
		assertEquals(0, CertRequest.execute("request", "card", "RSA", "2048", server.getUrl().toString(), "op-card1", "card1"));
		assertNull(req.finish());
		assertNotNull(server.getSignedData("card1"), "the CSR signed on the card reached the server");
		assertEquals(hard + 1, DerbyPrivateKeyDaoV3.countHardPrivateKeys(), "the CKA_ID is stored");
		final X509Certificate issued = CryptoUtil.decodeSignedData(server.getSignedData("card1"))[0];
		// getName() gives the RFC 2253 form, and the replace turns "CN=TEMPORAL" into
		// "cn=TEMPORAL"; the lookup is by public key, so this is the entry holding the generated
		// key.
		assertEquals("cn=TEMPORAL", certificateOnCard(issued).getSubjectX500Principal().getName().replace("CN=", "cn="),
			"the key waits on the card with the temporary certificate");

		assertNull(install("card1", Ui.password(m("KeyInstallerCardExternal.1"), PIN)).finish());
		assertEquals(List.of("OK"), server.getAnswers("card1"));
		// Installation removes the row the request added, so the count is back to its starting
		// value.
		assertEquals(hard, DerbyPrivateKeyDaoV3.countHardPrivateKeys(), "the CKA_ID row is deleted");
		assertEquals(issued, certificateOnCard(issued), "the issued certificate replaced the temporary one");
	}

	@Test
	void keyNotOnThisCard() throws Exception {
		// A software key pair signs the CSR sent to the server, and a CKA_ID is stored under the
		// hash of its public key, so the install finds an identifier for a key this token lacks.
		final KeyPair kp = CryptoUtil.generateKeyPair(2048, KeyType.RSA, null);
		IntermediateSvrUtil.sendData(CryptoUtil.encodePkcs10(kp, null), server.getUrl(), "card2", "op-card2");
		DerbyPrivateKeyDaoV3.initialize();
		DerbyPrivateKeyDaoV3.storeCkaId(Pkcs11Manager.getPublicKeyHash(kp.getPublic()), "199999999");
		DerbyPrivateKeyDaoV3.close();

		assertNull(install("card2",
			Ui.password(m("KeyInstallerCardExternal.1"), PIN),
			Ui.press(m("OperationSoft.11"), JOptionPane.NO_OPTION)).finish());
		assertEquals(1, server.getAnswers("card2").size());
		// Exactly one answer is expected, an error code starting with ERR-217.
		assertTrue(server.getAnswers("card2").get(0).startsWith("ERR-217"), server.getAnswers("card2").toString());
	}

	/** The certificate stored on the token with the key of the given certificate. */
	private static X509Certificate certificateOnCard(final X509Certificate issued) throws Exception {
		// SunPKCS11 configure takes a file path, so the configuration goes through a temp file,
		// deleted once the provider is built.
		final File cfg = File.createTempFile("softhsm", ".cfg");
		Files.writeString(cfg.toPath(), "library=/usr/lib/softhsm/libsofthsm2.so\nname=CardTest\n");
		final Provider p = Security.getProvider("SunPKCS11").configure(cfg.getPath());
		cfg.delete();
		final KeyStore ks = KeyStore.getInstance("PKCS11", p);
		ks.load(null, PIN.toCharArray());
		try {
			for (final String alias : Collections.list(ks.aliases())) {
				final X509Certificate c = (X509Certificate) ks.getCertificate(alias);
				// Matching on the public key finds the key entry whichever certificate it carries,
				// temporary or issued.
				if (ks.isKeyEntry(alias) && c != null && c.getPublicKey().equals(issued.getPublicKey())) {
					return c;
				}
			}
			// No key entry on the token holds that public key.
			return null;
		}
		finally {
			// the login holds for the whole token: log out so that the program asks for the PIN again
			((AuthProvider) p).logout();
		}
	}
}
