package de.elbelio.tourenplaner.client.data;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.UserSettings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.tourenplaner.servers.TourenplanerServers;

/**
 * The host name the code fixes reaches the local stand-in through -Djdk.net.hosts.file (a child JVM):
 * the data version check of the file source against the update server (port 80, as the URL names no
 * port).
 */
class NamedHostsTest {
	@TempDir
	File dir;

	/** run in the child JVM: args = data folder to compare with */
	public static void main(String[] args) {
		UserSettings.init(args[0]);
		FileDataSource files = new FileDataSource();
		files.loadVersions();
		System.out.println("update:" + files.filesThatNeedUpdate.size());
	}

	@Test
	void versionCheckReachesTheUpdateStandIn() throws Exception {
		File served = new File(dir, "served");
		served.mkdirs();
		Files.writeString(new File(served, "version.xml").toPath(), "<version><currentversion>6</currentversion>"
				+ "<file_info><name>country.gz</name><size>3</size><id>0</id></file_info>"
				+ "<file_info><name>1.gz</name><size>5</size><id>1</id></file_info></version>");
		File local = new File(dir, "local");
		local.mkdirs();
		// country.gz is up to date, 1.gz differs in size
		Files.write(new File(local, "country.gz").toPath(), new byte[3]);
		Files.write(new File(local, "1.gz").toPath(), new byte[4]);

		HttpServer update;
		try {
			update = TourenplanerServers.update(80, served, new File(dir, "feedback.log"));
		} catch (java.net.BindException e) {
			Assumptions.abort("port 80 not free or not allowed: " + e.getMessage());
			return;
		}
		update.start();
		try {
			File hosts = new File(dir, "hosts");
			Files.writeString(hosts.toPath(), "127.0.0.1 www.tourdata.example\n");
			List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
					"-Djdk.net.hosts.file=" + hosts.getPath(), "-cp", System.getProperty("java.class.path"), NamedHostsTest.class.getName(),
					local.getPath()));
			Process child = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			String out = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(child.waitFor(60, TimeUnit.SECONDS));
			assertTrue(out.contains("update:1\n"), out);
		} finally {
			update.stop(0);
		}
	}
}
