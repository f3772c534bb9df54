/*
 * Drives the running planner through its menus and checks the dialogs they open and what their
 * jobs leave behind: settings, clipboard text, files written, uploads received by local HTTP
 * servers and the tour state. The test thread does not work on Swing objects itself: onEdt runs a
 * call on the event dispatch thread and waits for it. Menu clicks that end in a modal dialog are
 * posted with invokeLater so the test thread stays free, and waitFor polls a condition on the EDT
 * until it holds. MoreMenuJobsTest shares the static helpers.
 */
package de.elbelio.tourenplaner.client;

import static de.elbelio.tourenplaner.client.TourenplanerAppTest.AUENDORF;
import static de.elbelio.tourenplaner.client.TourenplanerAppTest.BERGHEIM;
import static de.elbelio.tourenplaner.client.TourenplanerAppTest.MUEHLBACH;
import static de.elbelio.tourenplaner.client.TourenplanerAppTest.clickMenu;
import static de.elbelio.tourenplaner.client.TourenplanerAppTest.clickOn;
import static de.elbelio.tourenplaner.client.TourenplanerAppTest.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.gui.FeedbackAgreementDialog;
import de.elbelio.tourenplaner.client.gui.GPSExportDialog;
import de.elbelio.tourenplaner.client.gui.ImageSizeDialog;
import de.elbelio.tourenplaner.client.gui.LoginDialog;
import de.elbelio.tourenplaner.client.gui.RoadbookMapOptionDialog;
import de.elbelio.tourenplaner.client.gui.TourPanel;
import de.elbelio.tourenplaner.client.gui.SpeedOptionDialog;
import de.elbelio.tourenplaner.client.gui.UpdateDialog;
import de.elbelio.tourenplaner.client.gui.dialog.ProgressDialog;
import de.elbelio.tourenplaner.client.gui.options.TPOptionsDialog;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.tour.Day;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.text.DecimalFormat;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.tourenplaner.servers.TourenplanerServers;

/**
 * Dialogs the menus of the running planner open, with the jobs behind them: options, login and the
 * upload of a linked cloud tour, the GPX export and the export of all formats, feedback, the data
 * update and speed profiles.
 * Needs a display (xvfb-run).
 */
public class DialogJobsTest {
	@TempDir
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		// one planner per test run: started here unless TourenplanerAppTest has started it
		TourenplanerAppTest.startPlanner();
		// the browser the upload opens and the viewer of exported maps: a program that does nothing
		UserSettings.getInstance().key_PATH_BROWSER.set("true");
		UserSettings.getInstance().key_PATH_GOOGLEEARTH.set("true");
	}

	@BeforeEach
	void emptyTour() throws Exception {
		// Dialogs left open by an earlier test are closed first so they cannot catch the clicks
		// below.
		closeDialogs();
		edt(() -> {
			TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
			// The tour is flagged unmodified before the reset, then the Nordtal extent is chosen
			// and new points are set to go after the selected one.
			tpa.getCurrentTour().setModified(false);
			clickMenu(TPStrings.get("MENU_TOUR_RESET"));
			clickMenu(TPStrings.get("MENU_AUSSCHNITT_REGION"), "Nordtal");
			tpa.uiState.setInsertmode(UiState.Insertmode.INSERT_AFTER);
		});
	}

	@Test
	void pointerOverAPlaceShowsItsTooltip() throws Exception {
		String tip = onEdt(() -> {
			Landmark mark = TourenplanerEngine.getLoadedMaps().getLandmarkByID(BERGHEIM);
			IMapPanelInterface panel = TourenplanerApp.getApplicationInstance().getActiveMapPanel();
			// The landmark's map coordinates are turned into panel pixels so the synthetic
			// MOUSE_MOVED event lands on the place; the tooltip text is read in the same EDT call,
			// after the event has been handled.
			Point2D.Double scr = panel.userToScreen(new Point2D.Double(mark.getPosition().getX(), mark.getPosition().getY()));
			JComponent c = (JComponent) panel.asComponent();
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, (int) scr.x, (int) scr.y, 0, false));
			return c.getToolTipText();
		});
		assertTrue(tip != null && tip.contains("Bergheim"), tip);
	}

	@Test
	void waypointListOfTheWholeTourIsCopiedAsTable() throws Exception {
		edt(() -> {
			clickOn(AUENDORF);
			clickOn(MUEHLBACH);
		});
		String copied = onEdt(() -> {
			TourPanel panel = all(TourenplanerApp.getMainWnd().getContentPane(), TourPanel.class).get(0);
			// the list follows the tour when the panel is painted
			panel.setListItems();
			for (JButton button : all(panel, JButton.class))
				if (TPStrings.get("BUTTON_COPY_WAYPOINTS").equals(button.getToolTipText()))
					button.doClick();
			return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		});
		// Four rows are expected, with Auendorf in row 1 and Mühlbach in row 3. The km column of
		// the last row must equal the tour length in the pattern ###,##0.0, so 12.34 km reads
		// 12.3; grouping and decimal signs follow the default locale.
		String[] rows = copied.split("\n");
		assertEquals(4, rows.length, copied);
		// day, km from the start, name, altitude, climb
		assertEquals("Auendorf", rows[1].split("\t")[2]);
		String[] last = rows[3].split("\t");
		assertEquals("Mühlbach", last[2]);
		double length = TourenplanerApp.getApplicationInstance().getCurrentTour().getLength();
		assertEquals(new DecimalFormat("###,##0.0").format(length), last[1]);
	}

	@Test
	void startOptionsDialogWritesTheSettingOnOk() throws Exception {
		// The checkbox is set to the opposite of the stored value, so the assertion can only pass
		// if OK wrote the setting.
		boolean before = UserSettings.getInstance().key_STARTUP_TIPOFDAY.getBoolean();
		TPOptionsDialog dialog = open(TPOptionsDialog.class, TPStrings.get("MENU_OPTION"), TPStrings.get("MENU_OPTION_START"));
		onEdt(() -> {
			((AbstractButton) find(dialog, TPStrings.get("DLG_START_SHOWTIPOFDAY"))).setSelected(!before);
			((AbstractButton) find(dialog, TPStrings.get("BUTTON_OK"))).doClick();
			return null;
		});
		assertEquals(!before, UserSettings.getInstance().key_STARTUP_TIPOFDAY.getBoolean());
	}

	@Test
	void loginThenUploadALinkedTourThenLogout() throws Exception {
		File accounts = new File(dir, "accounts.properties");
		Files.writeString(accounts.toPath(), "anna=geheim\n");
		File uploads = new File(dir, "uploads");
		// Port 0 lets the system choose a free port, and base is built from the port actually
		// bound.
		HttpServer portal = TourenplanerServers.portal(0, accounts, uploads);
		portal.start();
		String base = "http://127.0.0.1:" + portal.getAddress().getPort();
		TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
		try {
			// The login url property is pointed at the local portal before the login dialog is
			// opened.
			TourenplanerApp.getApplicationProperties().setProperty("feedback.login.url", base + "/tourenplaner/login");
			logIn(open(LoginDialog.class, TPStrings.get("MENU_TOUR"), TPStrings.get("MENU_MYQD"), TPStrings.get("MENU_FEEDBACK_LOGIN")));
			waitFor(tpa::isLoggedIn);
			assertTrue(TourenplanerApp.getMainWnd().getTitle().contains("anna"));
			// The login file exists because logIn ticks the store option of the dialog.
			assertTrue(new File(tpa.getApplicationDir(), FeedbackClient.LOGIN_FILE).exists());

			// a link to a tour in the cloud, with the address the changed tour goes back to
			File qdtp = new File(dir, "wolke.qdtp");
			edt(() -> {
				clickOn(AUENDORF);
				clickOn(MUEHLBACH);
			});
			// Two clicks give three tour items on day 0; the same count after loading the link
			// shows the saved tour came back through it.
			assertEquals(3, tpa.getCurrentTour().getDay(0).getTourItems().size());
			QdtpFileFormat.save(qdtp.getPath(), tpa.getCurrentTour(), "anna", TourenplanerApp.VERSION);
			File link = new File(dir, "wolke.qdtplink");
			// The link names the saved tour, sends changes to the portal's upload path and carries
			// key 77, which reappears in the uploaded file name checked below.
			Files.writeString(link.toPath(), "url=wolke.qdtp\nuploadurl=" + base + "/touren/neu/\nkey=77\nfileset=none\n");
			edt(() -> tpa.loadFileIntoUi(false, link.getPath()));
			assertEquals(3, tpa.getCurrentTour().getDay(0).getTourItems().size());
			assertNotNull(tpa.getCurrentTour().qdtpLinkAttachment);

			// Posted with invokeLater because the upload ends in a modal message, which would
			// block an invokeAndWait call; the test thread waits for that message instead.
			SwingUtilities.invokeLater(() -> clickMenu(TPStrings.get("MENU_TOUR"), TPStrings.get("MENU_MYQD"), TPStrings.get("MENU_QDTPLINK_UPLOAD")));
			JOptionPane done = awaitOptionPane();
			assertEquals(TPStrings.get("MSG_UPLOAD_SUCCESS_BROWSER"), done.getMessage());
			closeDialogs();
			assertTrue(new File(uploads, "1/1_77.qdtp").exists(), "uploaded tour");

			edt(() -> clickMenu(TPStrings.get("MENU_TOUR"), TPStrings.get("MENU_MYQD"), TPStrings.get("MENU_FEEDBACK_LOGOUT")));
			// Logging out must clear both the logged-in state and the stored login file.
			assertFalse(tpa.isLoggedIn());
			assertFalse(new File(tpa.getApplicationDir(), FeedbackClient.LOGIN_FILE).exists());
		} finally {
			closeDialogs();
			portal.stop(0);
		}
	}

	@Test
	void uploadWhoseFilesCannotBeWrittenClosesItsProgressAndSaysSo() throws Exception {
		HttpServer portal = loggedInAtPortal();
		try {
			// the tipp files of an empty tour cannot be written
			SwingUtilities.invokeLater(() -> TourenplanerApp.getApplicationInstance().onUploadForType(ExportUi.FileSet.tipp, "http://127.0.0.1:1/neu/", "77"));
			assertEquals(TPStrings.get("ERROR_SAVING_TOUR"), awaitOptionPane().getMessage());
			closeNotices();
			waitFor(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof ProgressDialog && w.isShowing())
						return false;
				return true;
			});
		} finally {
			logOut(portal);
		}
	}

	@Test
	void uploadTheServerAnswersWithAnErrorIsReportedAsFailed() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each request body is read to the end before the 500 status is sent with length -1, which
		// in HttpServer means no response body.
		server.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		server.start();
		HttpServer portal = loggedInAtPortal();
		try {
			// One place is enough for a tour to upload with file set none; the expected message is
			// the upload error, not the saving error of the previous test.
			edt(() -> clickOn(AUENDORF));
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/touren/neu/";
			SwingUtilities.invokeLater(() -> TourenplanerApp.getApplicationInstance().onUploadForType(ExportUi.FileSet.none, url, "78"));
			assertEquals(TPStrings.get("ERROR_UPLOADING_TIPP"), awaitOptionPane().getMessage());
		} finally {
			logOut(portal);
			server.stop(0);
		}
	}

	@Test
	void linkToATourOnAnotherHostIsFetchedWithoutTheLoginCookie() throws Exception {
		TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
		edt(() -> clickOn(AUENDORF));
		File qdtp = new File(dir, "fremd.qdtp");
		QdtpFileFormat.save(qdtp.getPath(), tpa.getCurrentTour(), "anna", TourenplanerApp.VERSION);
		// Starting at "no request" lets null stand only for a request that arrived without a
		// Cookie header.
		AtomicReference<String> cookie = new AtomicReference<>("no request");
		// Bound on all interfaces so the link can reach it under the name localhost, while the
		// portal and its login cookie belong to 127.0.0.1.
		HttpServer other = HttpServer.create(new InetSocketAddress(0), 0);
		other.createContext("/", ex -> {
			cookie.set(ex.getRequestHeaders().getFirst("Cookie"));
			byte[] body = Files.readAllBytes(qdtp.toPath());
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		other.start();
		HttpServer portal = loggedInAtPortal();
		try {
			// the portal is 127.0.0.1, the tour is on localhost
			File link = new File(dir, "fremd.qdtplink");
			Files.writeString(link.toPath(), "url=http://localhost:" + other.getAddress().getPort() + "/fremd.qdtp\n");
			edt(() -> tpa.loadFileIntoUi(false, link.getPath()));
			// null shows the request came in and carried no Cookie header.
			assertNull(cookie.get());
		} finally {
			logOut(portal);
			other.stop(0);
		}
	}

	/** anna logged in at a portal stand-in on this machine (logOut ends both) */
	static HttpServer loggedInAtPortal() throws Exception {
		// A separate accounts file and upload folder keep this login apart from the files of the
		// other tests.
		File accounts = new File(dir, "accounts3.properties");
		Files.writeString(accounts.toPath(), "anna=geheim\n");
		HttpServer portal = TourenplanerServers.portal(0, accounts, new File(dir, "up3"));
		portal.start();
		TourenplanerApp.getApplicationProperties().setProperty("feedback.login.url",
				"http://127.0.0.1:" + portal.getAddress().getPort() + "/tourenplaner/login");
		// Logs in through the application call instead of the dialog; the assertion inside edt
		// fails the test if the login is refused.
		edt(() -> assertTrue(TourenplanerApp.getApplicationInstance().logIn("anna", "geheim", false)));
		return portal;
	}

	static void logOut(HttpServer portal) throws Exception {
		// Dialogs still open are closed before the logout click so each test leaves no window
		// behind.
		closeDialogs();
		edt(() -> clickMenu(TPStrings.get("MENU_TOUR"), TPStrings.get("MENU_MYQD"), TPStrings.get("MENU_FEEDBACK_LOGOUT")));
		portal.stop(0);
	}

	@Test
	void gpxExportOfADayWithNameAndStartTimeFromTheDialog() throws Exception {
		edt(() -> {
			clickOn(AUENDORF);
			clickOn(MUEHLBACH);
		});
		// Etappe #1 is the day item under the GPX export menu; the dialog's name field sets the
		// text searched for in the file.
		GPSExportDialog dialog = open(GPSExportDialog.class, TPStrings.get("MENU_TOUR"), TPStrings.get("MENU_EXPORT_GPX"), "Etappe #1");
		File gpx = new File(dir, "etappe.gpx");
		onEdt(() -> {
			dialog.txtBezeichnung.setText("Rund um Bergheim");
			((AbstractButton) find(dialog, TPStrings.get("BUTTON_OK"))).doClick();
			return null;
		});
		choose(gpx);
		// Waiting for the closing gpx tag keeps the test from reading a file still being written.
		// length() > 0 is tested first because a read that throws would end waitFor at once.
		waitFor(() -> gpx.length() > 0 && Files.readString(gpx.toPath()).contains("</gpx>"));
		String text = Files.readString(gpx.toPath());
		assertTrue(text.contains("Rund um Bergheim"));
		assertTrue(text.contains("<trkpt"));
		assertFalse(dialog.isCancelled);
	}

	@Test
	void exportOfAllFormatsIntoANewFolderWithProgress() throws Exception {
		edt(() -> {
			clickOn(AUENDORF);
			clickOn(MUEHLBACH);
		});
		GPSExportDialog dialog = open(GPSExportDialog.class, TPStrings.get("MENU_TOUR"), TPStrings.get("MENU_TOUR_EXPORT_ALL"));
		onEdt(() -> {
			((AbstractButton) find(dialog, TPStrings.get("BUTTON_OK"))).doClick();
			return null;
		});
		// After OK a file chooser asks for the target; the folder alles does not exist yet.
		JFileChooser chooser = awaitChooser();
		File folder = new File(dir, "alles");
		onEdt(() -> {
			chooser.setSelectedFile(folder);
			chooser.approveSelection();
			return null;
		});
		// Waiting for the ProgressDialog to appear first keeps the next wait from passing before
		// the export has begun.
		awaitWindow(ProgressDialog.class);
		// the progress dialog goes when the export is done
		waitFor(() -> {
			boolean progress = false;
			for (Window w : Window.getWindows())
				progress |= w instanceof ProgressDialog && w.isShowing();
			// closeNotices always returns true, so it runs on every poll and disposes notices that
			// would otherwise stay open.
			return closeNotices() && !progress;
		});
		// Each format lands in its own subfolder under a file named after day 1, and more than
		// 1000 bytes shows real content was written.
		for (String file : new String[] { "gpx/1.gpx", "tcx/1.tcx", "pdf/1.pdf" })
			assertTrue(new File(folder, file).length() > 1000, file);
	}

	@Test
	void mapImagesTakeSizeAndPartsFromTheirDialogs() throws Exception {
		edt(() -> {
			clickOn(AUENDORF);
			clickOn(MUEHLBACH);
		});
		String more = TPStrings.get("MENU_OUTPUT_MORE");
		ImageSizeDialog size = open(ImageSizeDialog.class, TPStrings.get("MENU_TOUR"), more, TPStrings.get("LABEL_MAP_TOTALPAGE_PNG") + "...", "Etappe #1");
		onEdt(() -> {
			// The first two spinners take width and height; the image read back must be exactly
			// 300 by 200 pixels.
			List<JSpinner> spinners = all(size, JSpinner.class);
			spinners.get(0).setValue(300);
			spinners.get(1).setValue(200);
			((AbstractButton) find(size, TPStrings.get("BUTTON_OK"))).doClick();
			return null;
		});
		File png = new File(dir, "karte.png");
		choose(png);
		waitFor(() -> closeNotices() && png.length() > 0);
		BufferedImage image = ImageIO.read(png);
		assertEquals(300, image.getWidth());
		assertEquals(200, image.getHeight());

		RoadbookMapOptionDialog parts = open(RoadbookMapOptionDialog.class, TPStrings.get("MENU_TOUR"), more, TPStrings.get("LABEL_MAP_PARTS_PNG") + "...",
				"Etappe #1");
		onEdt(() -> {
			// Day split settings given as a string. The asserts below expect the first part image
			// to be 320 pixels wide and the second 240 high, and the same string stored on day 0.
			parts.initFromDaySplitSettings("2;320;240;2;");
			((AbstractButton) find(parts, TPStrings.get("BUTTON_OK"))).doClick();
			return null;
		});
		// The chosen name teile.png yields numbered files teile_1.png and teile_2.png; waiting for
		// the second means both parts are written.
		choose(new File(dir, "teile.png"));
		File second = new File(dir, "teile_2.png");
		waitFor(() -> closeNotices() && second.length() > 0);
		assertEquals(320, ImageIO.read(new File(dir, "teile_1.png")).getWidth());
		assertEquals(240, ImageIO.read(second).getHeight());
		assertEquals("2;320;240;2;", TourenplanerApp.getApplicationInstance().getCurrentTour().getDay(0).getSplitSettings());
	}

	/** closes the notices about tiles that could not be loaded (there is no tile server here) */
	static boolean closeNotices() {
		// Any showing JDialog that contains a JOptionPane is disposed, so other option panes close
		// too; true is returned so calls can sit inside && conditions of waitFor.
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && find(w, JOptionPane.class) != null)
				w.dispose();
		return true;
	}

	static void choose(File file) throws Exception {
		// Waits for a file chooser in any showing dialog and approves the given file on the EDT,
		// as a user choosing it would.
		JFileChooser chooser = awaitChooser();
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
	}

	@Test
	void placeSizeFeedbackAfterAgreementAndLoginReachesTheServer() throws Exception {
		File accounts = new File(dir, "accounts2.properties");
		Files.writeString(accounts.toPath(), "anna=geheim\n");
		File log = new File(dir, "feedback.log");
		HttpServer portal = TourenplanerServers.portal(0, accounts, new File(dir, "up2"));
		HttpServer update = TourenplanerServers.update(0, dir, log);
		portal.start();
		update.start();
		// FEEDBACK_URL is a static shared by the whole planner, so the old value is put back in
		// finally.
		String oldFeedbackUrl = FileDataSource.FEEDBACK_URL;
		TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
		try {
			TourenplanerApp.getApplicationProperties().setProperty("feedback.login.url",
					"http://127.0.0.1:" + portal.getAddress().getPort() + "/tourenplaner/login");
			FileDataSource.FEEDBACK_URL = "http://127.0.0.1:" + update.getAddress().getPort() + "/TPServer/Feedback?";
			// Resetting the last approval makes the agreement dialog appear before the feedback is
			// sent.
			UserSettings.getInstance().key_LAST_FEEDBACKAPPROVAL.set(0);
			edt(() -> clickOn(BERGHEIM));
			FeedbackAgreementDialog agreement = open(FeedbackAgreementDialog.class, TPStrings.get("MENU_FEEDBACK"),
					TPStrings.get("MENU_FEEDBACK_PLACE_SIZE"), TPStrings.get("MENU_FEEDBACK_PLACE_SIZE_8"));
			onEdt(() -> {
				((AbstractButton) find(agreement, TPStrings.get("BUTTON_AGREE"))).doClick();
				return null;
			});
			// Agreeing leads to the login dialog here; once logged in, the feedback is sent and
			// the place size becomes 8.
			logIn((LoginDialog) awaitWindow(LoginDialog.class));
			waitFor(() -> TourenplanerEngine.getLandmarkByID(BERGHEIM).getSize() == 8);
			// The update server's log records the query that reached it, here for landmark
			// BERGHEIM with size 8.
			assertTrue(Files.readString(log.toPath()).contains("ID=" + BERGHEIM + "&MODE=ORTSIZE&VAL=8"));
			assertTrue(UserSettings.getInstance().key_LAST_FEEDBACKAPPROVAL.get() > 0);
			// with the function keys set to the place size, F5 sends the size 5
			edt(() -> {
				clickMenu(TPStrings.get("MENU_FEEDBACK"), TPStrings.get("MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY"),
						TPStrings.get("MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_ORTSIZE"));
				JFrame wnd = TourenplanerApp.getMainWnd();
				// The key event is dispatched to the main window directly, so it needs no keyboard
				// focus.
				wnd.dispatchEvent(new KeyEvent(wnd, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED));
			});
			waitFor(() -> TourenplanerEngine.getLandmarkByID(BERGHEIM).getSize() == 5);
			assertTrue(Files.readString(log.toPath()).contains("ID=" + BERGHEIM + "&MODE=ORTSIZE&VAL=5"));
		} finally {
			// Restoring, closing and logging out run even when an assertion failed, so later tests
			// start logged out with the old feedback url.
			FileDataSource.FEEDBACK_URL = oldFeedbackUrl;
			closeDialogs();
			edt(() -> clickMenu(TPStrings.get("MENU_TOUR"), TPStrings.get("MENU_MYQD"), TPStrings.get("MENU_FEEDBACK_LOGOUT")));
			portal.stop(0);
			update.stop(0);
		}
	}

	@Test
	void updateDialogLoadsTheListedFilesIntoTheDataFolder() throws Exception {
		File served = new File(dir, "served");
		served.mkdirs();
		// 5000 zero bytes are served as extra.gz; the target length below must match exactly.
		Files.write(new File(served, "extra.gz").toPath(), new byte[5000]);
		HttpServer update = TourenplanerServers.update(0, served, new File(dir, "fb.log"));
		update.start();
		String oldUrl = UpdateDialog.DATA_URL;
		TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
		FileDataSource fds = (FileDataSource) tpa.getDataSource();
		File target = new File(UpdateDialog.getValidDataDirectory(), "extra.gz");
		try {
			UpdateDialog.DATA_URL = "http://127.0.0.1:" + update.getAddress().getPort() + "/data/tp/6/";
			// The serial is reset to 0 so the check below shows the update wrote DATAFILE_VERSION.
			UserSettings.getInstance().key_UPDATE_LASTSERIAL.set(0);
			SwingUtilities.invokeLater(() -> {
				// The modal dialog is shown from invokeLater so the test thread can wait for its
				// closing message; QDFileInfo is an inner class and so needs the data source
				// instance fds.
				UpdateDialog dialog = new UpdateDialog(TourenplanerApp.getMainWnd(), List.of(fds.new QDFileInfo("extra", 5000, -1)));
				dialog.setModal(true);
				dialog.setVisible(true);
			});
			JOptionPane done = awaitOptionPane();
			assertEquals(TPStrings.get("MSG_UPDATE_DONE"), done.getMessage());
			closeDialogs();
			assertEquals(5000, target.length());
			assertEquals(TourenplanerApp.DATAFILE_VERSION, UserSettings.getInstance().key_UPDATE_LASTSERIAL.getLong());
		} finally {
			UpdateDialog.DATA_URL = oldUrl;
			// The downloaded file is removed from the planner's data folder so it does not affect
			// later runs.
			target.delete();
			update.stop(0);
		}
	}

	@Test
	void newSpeedProfileIsSelectedAndChangesTheRideTime() throws Exception {
		edt(() -> {
			clickOn(AUENDORF);
			clickOn(MUEHLBACH);
		});
		Day day = TourenplanerApp.getApplicationInstance().getCurrentTour().getDay(0);
		double before = day.getRideTime();
		UserSettings settings = UserSettings.getInstance();
		// The four speed settings are kept to be written back at the end of the test.
		String[] old = { settings.key_SPEEDCALC_PROFILES.get(), settings.key_SPEEDCALC_V0.get(), settings.key_SPEEDCALC_CLIMB.get(),
				settings.key_SPEEDCALC_VMAX.get() };
		SpeedOptionDialog dialog = open(SpeedOptionDialog.class, TPStrings.get("MENU_OPTION"), TPStrings.get("MENU_OPTION_SPEED"));
		onEdt(() -> {
			List<JTextField> fields = all(dialog, JTextField.class);
			// name, speed on the flat, climb per hour, top speed
			fields.get(fields.size() - 4).setText("Gemütlich");
			fields.get(fields.size() - 3).setText("15");
			fields.get(fields.size() - 2).setText("300");
			fields.get(fields.size() - 1).setText("40");
			((AbstractButton) find(dialog, TPStrings.get("BUTTON_OK"))).doClick();
			return null;
		});
		// The new profile comes first in the |-separated lists. 15 as speed on the flat must make
		// the day's ride time more than 1.5 times the old one.
		assertTrue(UserSettings.getInstance().key_SPEEDCALC_PROFILES.get().startsWith("Gemütlich|"));
		assertTrue(UserSettings.getInstance().key_SPEEDCALC_V0.get().startsWith("15.0|"));
		assertTrue(day.getRideTime() > before * 1.5, day.getRideTime() + " vs " + before);
		settings.key_SPEEDCALC_PROFILES.set(old[0]);
		settings.key_SPEEDCALC_V0.set(old[1]);
		settings.key_SPEEDCALC_CLIMB.set(old[2]);
		settings.key_SPEEDCALC_VMAX.set(old[3]);
	}

	static void logIn(LoginDialog login) throws Exception {
		// Fills the first text field and the password field, ticks the store option and presses
		// the login button, without waiting for the result.
		onEdt(() -> {
			((JTextField) find(login, JTextField.class)).setText("anna");
			((JPasswordField) find(login, JPasswordField.class)).setText("geheim");
			((AbstractButton) find(login, TPStrings.get("DLG_LOGIN_STORE"))).setSelected(true);
			((AbstractButton) find(login, TPStrings.get("BUTTON_LOGIN"))).doClick();
			return null;
		});
	}

	/**
	 * Collects matching components at any depth, each before its own descendants, so get(0) is the
	 * first match in that depth-first order.
	 */
	public static <T extends Component> List<T> all(Container c, Class<T> type) {
		List<T> rc = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				rc.add(type.cast(child));
			if (child instanceof Container)
				rc.addAll(all((Container) child, type));
		}
		return rc;
	}

	/** clicks the menu item and returns the dialog of that type it opens */
	static <T extends Window> T open(Class<T> type, String... menu) throws Exception {
		// invokeLater keeps the test thread free when the item opens a modal dialog, which would
		// block until closed; awaitWindow then polls for it.
		SwingUtilities.invokeLater(() -> clickMenu(menu));
		return awaitWindow(type);
	}

	/**
	 * Returns the last showing window of the type in Window.getWindows() order, since later
	 * matches overwrite earlier ones; fails after the waitFor timeout.
	 */
	static <T extends Window> T awaitWindow(Class<T> type) throws Exception {
		AtomicReference<T> found = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					found.set(type.cast(w));
			return found.get() != null;
		});
		return found.get();
	}

	static JOptionPane awaitOptionPane() throws Exception {
		return (JOptionPane) awaitInDialog(JOptionPane.class);
	}

	static JFileChooser awaitChooser() throws Exception {
		return (JFileChooser) awaitInDialog(JFileChooser.class);
	}

	/**
	 * Looks for the component inside any showing JDialog, so it finds option panes and file
	 * choosers whichever dialog wraps them.
	 */
	static Component awaitInDialog(Class<?> type) throws Exception {
		AtomicReference<Component> found = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && find(w, type) != null)
					found.set(find(w, type));
			return found.get() != null;
		});
		return found.get();
	}

	/**
	 * Disposes every showing JDialog, modal or not; other window types such as the main frame
	 * stay.
	 */
	static void closeDialogs() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					w.dispose();
			return null;
		});
	}

	/**
	 * Polls up to 300 times with 100 ms pauses, about 30 seconds plus the time of the checks. Each
	 * check runs on the EDT, and an exception from it ends the wait at once.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (onEdt(condition))
				return;
			Thread.sleep(100);
		}
		fail("timed out");
	}

	/**
	 * Exceptions thrown by the call are carried out of the EDT and rethrown here. Errors such as
	 * failed assertions are not caught, and invokeAndWait reports them as an
	 * InvocationTargetException.
	 */
	static <X> X onEdt(Callable<X> call) throws Exception {
		AtomicReference<X> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	/** the first component below c of that type, or with that text */
	static Component find(Container c, Object typeOrText) {
		// Depth-first: a child is tested before its descendants and the first hit ends the search.
		// Text is matched only against AbstractButton labels, so labels of other components are
		// never found.
		for (Component child : c.getComponents()) {
			if (typeOrText instanceof Class ? ((Class<?>) typeOrText).isInstance(child)
					: child instanceof AbstractButton && typeOrText.equals(((AbstractButton) child).getText()))
				return child;
			if (child instanceof Container) {
				Component found = find((Container) child, typeOrText);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
