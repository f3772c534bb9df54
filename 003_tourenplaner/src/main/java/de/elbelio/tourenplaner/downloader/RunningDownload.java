package de.elbelio.tourenplaner.downloader;

import java.io.IOException;
import java.util.concurrent.Future;

/**
 * Ein laufender Download; kann abgebrochen werden.
 */
public class RunningDownload {
	public interface ClientCallback {
		/** progress 0..1 (0, wenn die Groesse unbekannt ist) */
		void onProgress(double progress, int loadedBytes, int expectedBytes);

		/** Ende des Downloads: finished = Datei vollstaendig, sonst abgebrochen oder Fehler */
		void onResult(int loadedBytes, boolean finished, IOException orException);
	}

	volatile boolean cancelled = false;
	volatile Future<?> future;

	public void cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		Future<?> f = future;
		if (f != null) {
			f.cancel(mayInterruptIfRunning);
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
