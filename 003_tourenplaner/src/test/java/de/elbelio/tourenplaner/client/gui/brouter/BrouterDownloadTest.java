/*
 * A local HTTP server started on a free port serves the segment files from the test resources, and
 * a BrouterEmbedding is built with that server's URL as its base. The test first fetches a tile's
 * remote metadata, then downloads the tile and checks that the local metadata took over the remote
 * modification time. It then downloads a tile the server does not have and checks that the failure
 * arrives as an exception and leaves no file. Download results come back through callbacks, so
 * each one is turned into a CompletableFuture that the test waits on for at most 10 seconds.
 */
package de.elbelio.tourenplaner.client.gui.brouter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.downloader.Downloadable;
import de.elbelio.tourenplaner.downloader.RunningDownload;
import de.elbelio.tourenplaner.downloader.Sidecar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.tourenplaner.servers.TourenplanerServers;

/** A segment file is downloaded from the local file server into the rd5 folder. */
class BrouterDownloadTest {
	@TempDir
	File dir;

	@Test
	void segmentFileIsDownloadedAndA404EndsTheDownload() throws Exception {
		// Two steps up from the rd5 file reach the folder above segments4, so the URL path
		// /segments4/ maps onto it.
		File served = new File(getClass().getResource("/stubs/tourenplaner/brouter/segments4/E10_N45.rd5").toURI()).getParentFile().getParentFile();
		// Port 0 binds any free port; the actual one is read back when the base URL is built.
		HttpServer server = TourenplanerServers.files(0, served);
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/segments4/";
			BrouterEmbedding embedding = new BrouterEmbedding(new File(dir, "rd5"), base, new File(dir, "profiles"), base);

			Downloadable tile = embedding.rd5s.get("E10_N45");
			CompletableFuture<Sidecar> remote = new CompletableFuture<>();
			tile.getRemoteTimestamp((meta, e) -> remote.complete(meta));
			// The remote size in the sidecar must equal the served file's length.
			assertEquals(new File(served, "segments4/E10_N45.rd5").length(), remote.get(10, TimeUnit.SECONDS).size);
			CompletableFuture<Boolean> done = new CompletableFuture<>();
			// Long.MIN_VALUE lets any remote timestamp count as younger, so the download always
			// starts.
			tile.loadIfYoungerThan(Long.MIN_VALUE, new RunningDownload.ClientCallback() {
				@Override
				public void onProgress(double progress, int loadedBytes, int expectedBytes) {
				}

				@Override
				public void onResult(int loadedBytes, boolean finished, IOException orException) {
					// Success needs both a finished download and no exception.
					done.complete(finished && orException == null);
				}
			});
			assertTrue(done.get(10, TimeUnit.SECONDS));
			assertTrue(tile.getFile().isFile());
			assertEquals(remote.get().lastModified, tile.getLocalMeta().lastModified);

			// a 404 ends the download with the exception
			CompletableFuture<IOException> failed = new CompletableFuture<>();
			// E15_N45 is not in the served folder, so the server answers with 404.
			embedding.rd5s.get("E15_N45").loadIfYoungerThan(Long.MIN_VALUE, new RunningDownload.ClientCallback() {
				@Override
				public void onProgress(double progress, int loadedBytes, int expectedBytes) {
				}

				@Override
				public void onResult(int loadedBytes, boolean finished, IOException orException) {
					failed.complete(orException);
				}
			});
			assertNotNull(failed.get(10, TimeUnit.SECONDS));
			// A failed download must leave no file in the rd5 folder.
			assertTrue(!new File(dir, "rd5/E15_N45.rd5").exists());
		} finally {
			// stop(0) closes the server at once in both the passing and the failing case.
			server.stop(0);
		}
	}
}
