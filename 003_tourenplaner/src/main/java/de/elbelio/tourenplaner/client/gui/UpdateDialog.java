/*
 * Downloads a list of data files on a background thread while a progress bar runs, then reloads
 * the affected regions and reports the result. Opening the window calls start, which starts the
 * worker. The worker sums the file sizes and fetches each file through download into a .part file,
 * which is then moved over the target. It hands the finished files and any error text to finish on
 * the event thread. The cancelled flag is shared by the Cancel button, the window close and the
 * worker, which checks it between files and between buffers.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.common.map.Region;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the data files that the update server lists as new or changed into the data folder.
 * The files lie next to the server's version.xml. The download starts when the dialog opens;
 * loaded regions whose file changed are loaded again afterwards.
 */
public class UpdateDialog extends JDialog {
	private static final long serialVersionUID = -1L;
	private static final Logger LOG = LoggerFactory.getLogger(UpdateDialog.class);

	/** folder of the data files on the update server (the one holding version.xml) */
	public static String DATA_URL = "http://www.tourdata.example/data/tp/6/";

	private final List<FileDataSource.QDFileInfo> files;
	private final JProgressBar progressBar = new JProgressBar(0, 1000);
	private final JLabel lblFile = new JLabel(" ");
	private final JButton btnCancel = DialogParts.button("BUTTON_CANCEL", e -> cancelled = true);
	/**
	 * Volatile because the event thread sets it and the download thread reads it.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Checked and set inside the synchronized start, so the worker is started only once.
	 */
	private boolean started = false;

	public UpdateDialog(JFrame owner, List<FileDataSource.QDFileInfo> files) {
		super(owner, TPStrings.get("COMMON_MSGBOX_TITLE"));
		this.files = files;
		JPanel center = new JPanel(new BorderLayout(5, 5));
		center.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		center.add(new JLabel(TPStrings.get("MSG_UPDATE_PROGRESS")), BorderLayout.NORTH);
		center.add(progressBar, BorderLayout.CENTER);
		center.add(lblFile, BorderLayout.SOUTH);
		progressBar.setStringPainted(true);


		DialogParts.layout(this, center, btnCancel);
		// Closing the window only sets cancelled; finish disposes the dialog once the worker has
		// stopped.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				start();
			}

			@Override
			public void windowClosing(WindowEvent e) {
				cancelled = true;
			}
		});
		setSize(450, 150);
		setLocationRelativeTo(owner);
	}

	/**
	 * The folder the data files go to: the data folder of the application's FileDataSource if it
	 * exists (or can be made) and is writable, else null.
	 */
	public static String getValidDataDirectory() {
		TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
		if (tpa == null || !(tpa.getDataSource() instanceof FileDataSource)) {
			return null;
		}
		File dir = new File(((FileDataSource) tpa.getDataSource()).directory);
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		return dir.isDirectory() && dir.canWrite() ? dir.getAbsolutePath() : null;
	}

	private synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		final String dir = getValidDataDirectory();
		new Thread(() -> {
			List<FileDataSource.QDFileInfo> done = new ArrayList<>();
			String error = null;
			try {
				long total = 0;
				for (FileDataSource.QDFileInfo info : files) {
					// The sum of all sizes is the base of the progress bar, so the bar covers the
					// whole update rather than a single file.
					total += info.getSize();
				}
				long loaded = 0;
				for (FileDataSource.QDFileInfo info : files) {
					if (cancelled) {
						break;
					}
					// Files are always fetched and stored compressed; a name without .gz gets the
					// suffix appended.
					String name = info.getName().endsWith(".gz") ? info.getName() : info.getName() + ".gz";
					// A name that contains a path part differs from its last element. For example,
					// sub/a.gz is rejected and the whole update stops with an error, so stored
					// files stay directly in the data folder.
					if (!new File(name).getName().equals(name)) {
						throw new IOException("Ungültiger Dateiname: " + name);
					}
					SwingUtilities.invokeLater(() -> lblFile.setText(name));
					// The bytes loaded so far are passed in and returned, so progress carries on
					// across files. Math.max keeps the divisor in download above 0 when all sizes
					// are 0.
					loaded = download(DATA_URL + name, new File(dir, name), loaded, Math.max(1, total));
					done.add(info);
				}
			} catch (IOException e) {
				LOG.error("Update fehlgeschlagen", e);
				error = e.getMessage();
			}
			final String finalError = error;
			// finish touches Swing components and settings, so it is posted to the event thread.
			SwingUtilities.invokeLater(() -> finish(done, finalError));
		}, "update").start();
	}

	/** loads one file into a temp file beside the target, then replaces the target */
	private long download(String url, File target, long loaded, long total) throws IOException {
		// Writing to a .part file first means an interrupted transfer leaves the existing target
		// untouched.
		File temp = new File(target.getPath() + ".part");
		URLConnection con = new URL(url).openConnection();
		con.setConnectTimeout(20000);
		con.setReadTimeout(60000);
		try (InputStream in = con.getInputStream(); OutputStream out = Files.newOutputStream(temp.toPath())) {
			byte[] buf = new byte[16384];
			int n;
			while ((n = in.read(buf)) > 0) {
				if (cancelled) {
					break;
				}
				out.write(buf, 0, n);
				loaded += n;
				// Per mille of the overall total, capped at the bar's maximum. With 2,000,000
				// bytes in total and 500,000 loaded, the bar shows 250.
				final int value = (int) Math.min(1000, loaded * 1000 / total);
				SwingUtilities.invokeLater(() -> progressBar.setValue(value));
			}
		}
		// On cancel the partial file is deleted and the target is left as it was.
		if (cancelled) {
			Files.deleteIfExists(temp.toPath());
			return loaded;
		}
		Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return loaded;
	}

	private void finish(List<FileDataSource.QDFileInfo> done, String error) {
		UserSettings settings = UserSettings.getInstance();
		// The last update serial and time are stored only for a run that ended with neither an
		// error nor a cancel.
		if (error == null && !cancelled) {
			settings.key_UPDATE_LASTSERIAL.set(TourenplanerApp.DATAFILE_VERSION);
			settings.key_UPDATE_LAST.set(System.currentTimeMillis());
		}
		// loaded regions show their new data at once
		for (FileDataSource.QDFileInfo info : done) {
			Region region = info.getRegion();
			if (region != null && region.getCountry() != null && TourenplanerEngine.isRegionLoaded(region.getID(), region.getCountry().getID())) {
				TourenplanerEngine.getInstance().reloadRegion(region);
			}
		}
		dispose();
		// An error message takes precedence; a cancelled run ends without any message.
		if (error != null) {
			JOptionPane.showMessageDialog(getOwner(), TPStrings.get("MSG_UPDATE_CONNERROR") + "\n" + error, TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.ERROR_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
		} else if (!cancelled) {
			JOptionPane.showMessageDialog(getOwner(), TPStrings.get("MSG_UPDATE_DONE"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.INFORMATION_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
		}
	}
}
