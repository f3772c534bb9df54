package de.elbelio.tourenplaner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.waldura.tw.DijkstraEngine;

import de.elbelio.tourenplaner.common.util.Progress;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.tourenplaner.servers.TourenplanerServers;

/** Login, stored login, upload body, .qdtplink files and the settings the start reads. */
public class ClientPartsTest {
	@TempDir
	File dir;
	private String oldAppDir;

	@BeforeEach
	void setUp() {
		oldAppDir = RuntimeConfig.getInstance().applicationDir;
		RuntimeConfig.getInstance().applicationDir = dir.getPath() + File.separator;
		UserSettings.init(dir.getPath());
	}

	@AfterEach
	void tearDown() {
		RuntimeConfig.getInstance().applicationDir = oldAppDir;
		TourenplanerApp.getApplicationProperties().remove("feedback.login.url");
	}

	@Test
	void loginAtThePortalIsStoredReadAndRemoved() throws Exception {
		File accounts = new File(dir, "accounts.properties");
		Files.writeString(accounts.toPath(), "anna=geheim\nbert=x\n");
		HttpServer portal = TourenplanerServers.portal(0, accounts, new File(dir, "up"));
		portal.start();
		try {
			TourenplanerApp.getApplicationProperties().setProperty("feedback.login.url",
					"http://127.0.0.1:" + portal.getAddress().getPort() + "/tourenplaner/login");
			FeedbackClient client = new FeedbackClient(null);
			assertNull(client.checkAccountBlocking("anna", "falsch"));
			FeedbackClient.LoginData login = client.checkAccountBlocking("anna", "geheim");
			assertEquals(1, login.userId);
			assertEquals("anna", login.elbelioUser);
			assertTrue(login.cookie.startsWith("session="));
			assertTrue(login.expiresAtMillis > System.currentTimeMillis());

			assertNull(client.read());
			client.store(login);
			FeedbackClient.LoginData read = new FeedbackClient(null).read();
			assertEquals(login.userId, read.userId);
			assertEquals(login.cookie, read.cookie);
			assertEquals(login.expiresAtMillis, read.expiresAtMillis);
			client.unstore();
			assertNull(client.read());
		} finally {
			portal.stop(0);
		}
		TourenplanerApp.getApplicationProperties().setProperty("feedback.login.url", "http://127.0.0.1:1/none");
		assertThrows(IOException.class, () -> new FeedbackClient(null).checkAccountBlocking("anna", "geheim"));
	}

	@Test
	void uploadBodyReportsProgressAndStopsWhenCancelledLater() throws Exception {
		RequestBody content = RequestBody.create(new byte[100000], MediaType.parse("application/octet-stream"));
		List<Double> progress = new ArrayList<>();
		FeedbackClient.ProgressCancellableRequestBody body = new FeedbackClient.ProgressCancellableRequestBody(content, progress::add);
		Buffer sink = new Buffer();
		body.writeTo(sink);
		assertEquals(100000, sink.size());
		assertEquals(1.0, progress.get(progress.size() - 1), 1e-9);

		// the dialog's cancel comes before the upload body exists
		FeedbackClient.CancellableWithStateAndDelegate state = new FeedbackClient.CancellableWithStateAndDelegate();
		state.cancel();
		FeedbackClient.ProgressCancellableRequestBody late = new FeedbackClient.ProgressCancellableRequestBody(content, p -> {
		});
		state.setDelegate(late);
		assertTrue(state.isCancelled());
		assertThrows(IOException.class, () -> late.writeTo(new Buffer()));
	}

	@Test
	void linkFileNamesTheTourAndItsUpload() throws Exception {
		File tour = new File(dir, "touren/alpen.qdtp");
		tour.getParentFile().mkdirs();
		Files.writeString(tour.toPath(), "<x/>");
		File link = new File(dir, "alpen.qdtplink");
		Files.writeString(link.toPath(), "url=touren/alpen.qdtp\nuploadurl=http://127.0.0.1:1/neu\nkey=42\nfileset=tipp\n");
		QdtpLink.TourAttachment att = QdtpLink.read(link);
		assertEquals(tour.getCanonicalFile(), QdtpLink.fetch(att, null).getCanonicalFile());
		assertEquals("42", att.key);
		assertEquals(ExportUi.FileSet.tipp, att.fileset);

		Files.writeString(link.toPath(), "uploadurl=http://127.0.0.1:1/neu\n");
		assertThrows(IOException.class, () -> QdtpLink.read(link));
	}

	@Test
	void routingModeFromTheSettingsFileIsUsedForRouting() {
		UserSettings settings = UserSettings.getInstance();
		Map<String, String> file = new HashMap<>();
		file.put("routing.mode", Long.toString(DijkstraEngine.MODE_MINIMAL_CLIMB.modeNum));
		settings.consumeMap(file, false, true);
		assertEquals(DijkstraEngine.MODE_MINIMAL_CLIMB, settings.key_ROUTING_MODE.getMode());
	}

	@Test
	void classpathDefaultsNameEverySettingAndThePlaceSizesCarryTheirKey() throws Exception {
		UserSettings settings = UserSettings.getInstance();
		Map<String, String> defaults = settings.readFromClasspath(new HashMap<>());
		for (Field field : UserSettings.class.getFields()) {
			if (UserSettings.SettingsKey.class.isAssignableFrom(field.getType())) {
				String key = ((UserSettings.SettingsKey<?, ?>) field.get(settings)).key;
				assertTrue(defaults.containsKey(key), key);
			}
		}
		assertEquals(".", defaults.get("path.data"));
		// the landmark tooltip cuts the size text before " (F"
		for (int size = 0; size <= 10; size++) {
			assertTrue(TPStrings.get("MENU_FEEDBACK_PLACE_SIZE_" + size).contains(" (F"), "size " + size);
		}
	}
}
