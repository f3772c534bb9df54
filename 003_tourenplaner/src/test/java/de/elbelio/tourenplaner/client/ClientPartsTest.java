/*
 * Tests that a .qdtplink file is read into a tour attachment whose url resolves against the
 * application directory, and that a link without a url line is rejected. A further test checks
 * that the routing mode number in a settings map selects the matching routing mode. Each test
 * points the shared RuntimeConfig singleton at its temporary folder and initialises UserSettings
 * there; the previous directory is put back afterwards.
 */
package de.elbelio.tourenplaner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.waldura.tw.DijkstraEngine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** .qdtplink files and the routing mode of the settings file. */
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
	}

	@Test
	void linkFileNamesTheTourAndItsUpload() throws Exception {
		File tour = new File(dir, "touren/alpen.qdtp");
		tour.getParentFile().mkdirs();
		Files.writeString(tour.toPath(), "<x/>");
		File link = new File(dir, "alpen.qdtplink");
		Files.writeString(link.toPath(), "url=touren/alpen.qdtp\nuploadurl=http://127.0.0.1:1/neu\nkey=42\nfileset=tipp\n");
		QdtpLink.TourAttachment att = QdtpLink.read(link);
		// The relative url touren/alpen.qdtp ends up at the file under the temporary folder;
		// canonical files are compared so differing path spellings do not matter.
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
}
