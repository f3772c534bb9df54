/*
 * Checks two ways a key and certificate reach NSS: a soft request installed into a Firefox profile
 * found through profiles.ini, and a PKCS#12 file imported into ~/.pki/nssdb. Each test starts a Ui
 * script before CertRequest.execute and reads its result with finish, so the dialogs that execute
 * shows must come in the script's order.
 */
package es.gob.torlelor.cert.certrequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;

class FirefoxAndImportTest extends WithServer {

	@Test
	void softInstallGoesIntoTheFirefoxProfile() throws Exception {
		final File firefox = new File(TestHome.HOME, ".mozilla/firefox");
		final File profile = new File(firefox, "abcd1234.default-release");
		// The profile is built once per temporary home: profiles.ini marks it as the default
		// relative profile, and certutil -N gives it an empty-password NSS database.
		if (!profile.isDirectory()) {
			profile.mkdirs();
			Files.writeString(new File(firefox, "profiles.ini").toPath(),
				"[Profile0]\nName=default-release\nIsRelative=1\nPath=abcd1234.default-release\nDefault=1\n\n[General]\nStartWithLastProfile=1\nVersion=2\n");
			TestHome.nss("certutil", "-N", "-d", "sql:" + profile, "--empty-password");
		}
		server.setSubject("CN=USUARIO FIREFOX, C=ES");
		final Ui req = Ui.play(Ui.password(m("OperationSoft.2"), "zorro-123"));
		assertEquals(0, CertRequest.execute("request", "soft", "EC", "256", server.getUrl().toString(), "op-ff", "ff"));
		assertNull(req.finish());
		// Install asks for the request password, then the backup file, then a confirmation; any
		// other order leaves the script waiting until finish gives up.
		final Ui inst = Ui.play(
			Ui.password(m("OperationSoft.15"), "zorro-123"),
			Ui.file(m("OperationSoft.3"), new File(TestHome.HOME, "ff.p12")),
			Ui.press(m("OperationSoft.1"), JOptionPane.OK_OPTION));
		assertEquals(0, CertRequest.execute("install", "EC", server.getUrl().toString(), "op-ff", "ff"));
		assertNull(inst.finish());
		assertEquals(List.of("OK"), server.getAnswers("ff"));
		assertTrue(TestHome.nss("certutil", "-K", "-d", "sql:" + profile).contains("USUARIO FIREFOX"),
			"the key and certificate are in Firefox's store under the CN");
	}

	@Test
	void importsAPkcs12File() throws Exception {
		server.setSubject("CN=IMPORTADO DE FICHERO, C=ES");
		final KeyPair kp = CryptoUtil.generateKeyPair(2048, KeyType.RSA, null);
		IntermediateSvrUtil.sendData(CryptoUtil.encodePkcs10(kp, null), server.getUrl(), "p12", "op-p12");
		final File p12 = new File(TestHome.HOME, "importar.p12");
		// The file holds the new key with the chain the server signed for p12, so no request step
		// is run first.
		Files.write(p12.toPath(), CryptoUtil.encodePkcs12(
			new KeyStore.PrivateKeyEntry(kp.getPrivate(), CryptoUtil.decodeSignedData(server.getSignedData("p12"))), "fichero-1".toCharArray()));

		final Ui ui = Ui.play(Ui.password(m("CertRequest.0"), "fichero-1"));
		assertEquals(0, CertRequest.execute("import", p12.getPath()));
		assertNull(ui.finish());
		// The key list is expected to show the CN with underscores in place of its spaces.
		assertTrue(TestHome.nss("certutil", "-K", "-d", "sql:" + new File(TestHome.HOME, ".pki/nssdb")).contains("IMPORTADO_DE_FICHERO"));
	}
}
