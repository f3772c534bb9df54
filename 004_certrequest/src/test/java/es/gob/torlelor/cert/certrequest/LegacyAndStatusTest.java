/*
 * Covers two paths that read state the current request step did not make: installing a key kept
 * only in the V1 Derby database, and the status report of pending soft and card requests. Both
 * tests drive CertRequest.execute against this class's server and answer its dialogs through Ui.
 */
package es.gob.torlelor.cert.certrequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;
import es.gob.torlelor.cert.certrequest.util.Base64;

class LegacyAndStatusTest extends WithServer {

	@Test
	void installsAKeyKeptByTheLegacyDatabase() throws Exception {
		// A request made by the previous version: its key is only in the V1 database
		final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		final KeyPair kp = kpg.generateKeyPair();
		// The V1 database has its own boot password and encryption settings; create=true makes it
		// in the Derby home that TestHome set.
		final String v1 = "jdbc:derby:FnmtKeys;user=fnmt;bootPassword=BOOT_PASSWORD";
		try (Connection c = DriverManager.getConnection(v1 + ";create=true;dataEncryption=true;encryptionAlgorithm=Blowfish/CBC/NoPadding;territory=es_ES");
				Statement st = c.createStatement()) {
			st.execute("CREATE TABLE APP.KEYS (PKCS8 VARCHAR(4069))");
			st.execute("CREATE TABLE APP.CARDS (PUBLIC_KEY VARCHAR(2048), CKA_ID VARCHAR(255))");
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO APP.KEYS (PKCS8) VALUES (?)")) {
				// The key is stored as Base64 of a PKCS#8 encrypted with antigua-99, which is why
				// the install below is answered with that password.
				ps.setString(1, Base64.encode(CryptoUtil.encodePkcs8(kp.getPrivate(), "antigua-99".toCharArray())));
				ps.executeUpdate();
			}
		}
		// Derby reports a successful database shutdown by throwing SQLException, so the catch is
		// the normal path.
		try {
			DriverManager.getConnection(v1 + ";shutdown=true");
		}
		catch (final SQLException e) {
			// shut down
		}
		IntermediateSvrUtil.sendData(CryptoUtil.encodePkcs10(kp, null), server.getUrl(), "legacy", "op-legacy");

		final File backup = new File(TestHome.HOME, "antigua.p12");
		final Ui ui = Ui.play(
			Ui.password(m("OperationSoft.15"), "antigua-99"),
			Ui.file(m("OperationSoft.3"), backup),
			Ui.press(m("OperationSoft.1"), JOptionPane.OK_OPTION));
		assertEquals(0, CertRequest.execute("install", "RSA", server.getUrl().toString(), "op-legacy", "legacy"));
		assertNull(ui.finish());
		assertEquals(List.of("OK"), server.getAnswers("legacy"));
		assertTrue(backup.length() > 0);
	}

	@Test
	void statusListsPendingRequestsAndCounts() throws Exception {
		final int soft = DerbyPrivateKeyDaoV3.countSoftPrivateKeys();
		final int hard = DerbyPrivateKeyDaoV3.countHardPrivateKeys();
		final Ui ui = Ui.play(Ui.password(m("OperationSoft.2"), "estado-1"));
		assertEquals(0, CertRequest.execute("request", "soft", "EC", "256", server.getUrl().toString(), "op-st", "status"));
		assertNull(ui.finish());
		// The first certificate of the signed chain carries the public key whose hash the report
		// lists for this pending request.
		final X509Certificate issued = CryptoUtil.decodeSignedData(server.getSignedData("status"))[0];
		// Storing a CKA_ID adds a card request, which the report should show by its id and in a
		// card count raised by one.
		DerbyPrivateKeyDaoV3.initialize();
		DerbyPrivateKeyDaoV3.storeCkaId("hash-de-tarjeta", "123456789");
		DerbyPrivateKeyDaoV3.close();

		final PrintStream out = System.out;
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Output is captured as UTF-8 and System.out is put back in finally, so a failing status
		// call does not leave later tests writing into the buffer.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			assertEquals(0, CertRequest.execute("status"));
		}
		finally {
			System.setOut(out);
		}
		final String report = buf.toString("UTF-8");
		assertTrue(report.contains("[" + Pkcs11Manager.getPublicKeyHash(issued.getPublicKey()) + "]"), report);
		assertTrue(report.contains("[123456789]"), report);
		assertTrue(report.contains("Solicitudes software: " + (soft + 1)), report);
		assertTrue(report.contains("Solicitudes para tarjeta: " + (hard + 1)), report);
	}
}
