package de.elbelio.tourenplaner.client;

import static de.elbelio.tourenplaner.client.TourenplanerAppTest.AUENDORF;
import static de.elbelio.tourenplaner.client.TourenplanerAppTest.MUEHLBACH;
import static de.elbelio.tourenplaner.client.TourenplanerAppTest.clickMenu;
import static de.elbelio.tourenplaner.client.TourenplanerAppTest.clickOn;
import static de.elbelio.tourenplaner.client.TourenplanerAppTest.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import de.elbelio.tourenplaner.client.gui.GPSExportDialog;
import de.elbelio.tourenplaner.client.gui.LoginDialog;
import de.elbelio.tourenplaner.client.gui.options.TPOptionsDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.tourenplaner.servers.TourenplanerServers;

/**
 * Dialogs the menus of the running planner open, with the jobs behind them: options, login and the
 * upload of a linked cloud tour, the GPX export. Needs a display (xvfb-run).
 */
class DialogJobsTest {
	@TempDir
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		// one planner per test run: started here unless TourenplanerAppTest has started it
		if (TourenplanerAppTest.tpa == null) {
			TourenplanerAppTest.appdir = new File(dir, "app");
			TourenplanerAppTest.appdir.mkdirs();
			TourenplanerAppTest.startPlanner();
		}
		// the browser the upload opens: a program that does nothing
		UserSettings.getInstance().key_PATH_BROWSER.set("true");
	}

	@BeforeEach
	void emptyTour() throws Exception {
		closeDialogs();
		edt(() -> {
			TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
			tpa.getCurrentTour().setModified(false);
			clickMenu(TPStrings.get("MENU_TOUR_RESET"));
			clickMenu(TPStrings.get("MENU_AUSSCHNITT_REGION"), "Nordtal");
			tpa.uiState.setInsertmode(UiState.Insertmode.INSERT_AFTER);
		});
	}

	@Test
	void startOptionsDialogWritesTheSettingOnOk() throws Exception {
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
		HttpServer portal = TourenplanerServers.portal(0, accounts, uploads);
		portal.start();
		String base = "http://127.0.0.1:" + portal.getAddress().getPort();
		TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
		try {
			TourenplanerApp.getApplicationProperties().setProperty("feedback.login.url", base + "/tourenplaner/login");
			LoginDialog login = open(LoginDialog.class, TPStrings.get("MENU_TOUR"), TPStrings.get("MENU_MYQD"), TPStrings.get("MENU_FEEDBACK_LOGIN"));
			onEdt(() -> {
				((JTextField) find(login, JTextField.class)).setText("anna");
				((JPasswordField) find(login, JPasswordField.class)).setText("geheim");
				((AbstractButton) find(login, TPStrings.get("DLG_LOGIN_STORE"))).setSelected(true);
				((AbstractButton) find(login, TPStrings.get("BUTTON_LOGIN"))).doClick();
				return null;
			});
			waitFor(tpa::isLoggedIn);
			assertTrue(TourenplanerApp.getMainWnd().getTitle().contains("anna"));
			assertTrue(new File(tpa.getApplicationDir(), FeedbackClient.LOGIN_FILE).exists());

			// a link to a tour in the cloud, with the address the changed tour goes back to
			File qdtp = new File(dir, "wolke.qdtp");
			edt(() -> {
				clickOn(AUENDORF);
				clickOn(MUEHLBACH);
			});
			assertEquals(3, tpa.getCurrentTour().getDay(0).getTourItems().size());
			QdtpFileFormat.save(qdtp.getPath(), tpa.getCurrentTour(), "anna", TourenplanerApp.VERSION);
			File link = new File(dir, "wolke.qdtplink");
			Files.writeString(link.toPath(), "url=wolke.qdtp\nuploadurl=" + base + "/touren/neu/\nkey=77\nfileset=none\n");
			edt(() -> tpa.loadFileIntoUi(false, link.getPath()));
			assertEquals(3, tpa.getCurrentTour().getDay(0).getTourItems().size());
			assertNotNull(tpa.getCurrentTour().qdtpLinkAttachment);

			SwingUtilities.invokeLater(() -> clickMenu(TPStrings.get("MENU_TOUR"), TPStrings.get("MENU_MYQD"), TPStrings.get("MENU_QDTPLINK_UPLOAD")));
			JOptionPane done = awaitOptionPane();
			assertEquals(TPStrings.get("MSG_UPLOAD_SUCCESS_BROWSER"), done.getMessage());
			closeDialogs();
			assertTrue(new File(uploads, "1/1_77.qdtp").exists(), "uploaded tour");

			edt(() -> clickMenu(TPStrings.get("MENU_TOUR"), TPStrings.get("MENU_MYQD"), TPStrings.get("MENU_FEEDBACK_LOGOUT")));
			assertFalse(tpa.isLoggedIn());
			assertFalse(new File(tpa.getApplicationDir(), FeedbackClient.LOGIN_FILE).exists());
		} finally {
			closeDialogs();
			portal.stop(0);
		}
	}

	@Test
	void gpxExportOfADayWithNameAndStartTimeFromTheDialog() throws Exception {
		edt(() -> {
			clickOn(AUENDORF);
			clickOn(MUEHLBACH);
		});
		GPSExportDialog dialog = open(GPSExportDialog.class, TPStrings.get("MENU_TOUR"), TPStrings.get("MENU_EXPORT_GPX"), "Etappe #1");
		File gpx = new File(dir, "etappe.gpx");
		onEdt(() -> {
			dialog.txtBezeichnung.setText("Rund um Bergheim");
			((AbstractButton) find(dialog, TPStrings.get("BUTTON_OK"))).doClick();
			return null;
		});
		JFileChooser chooser = awaitChooser();
		onEdt(() -> {
			chooser.setSelectedFile(gpx);
			chooser.approveSelection();
			return null;
		});
		waitFor(() -> gpx.length() > 0 && Files.readString(gpx.toPath()).contains("</gpx>"));
		String text = Files.readString(gpx.toPath());
		assertTrue(text.contains("Rund um Bergheim"));
		assertTrue(text.contains("<trkpt"));
		assertFalse(dialog.isCancelled);
	}

	/** clicks the menu item and returns the dialog of that type it opens */
	static <T extends Window> T open(Class<T> type, String... menu) throws Exception {
		SwingUtilities.invokeLater(() -> clickMenu(menu));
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

	static void closeDialogs() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					w.dispose();
			return null;
		});
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (onEdt(condition))
				return;
			Thread.sleep(100);
		}
		fail("timed out");
	}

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
