/*
 * Drives further menus of the planner shared with DialogJobsTest, reusing its helpers for waiting,
 * choosing files and running code on the EDT; each test starts from the one-day tour built before
 * it. The Admin/Audit and highlight-list tests start a second JVM through child instead. There a
 * nested main class starts its own planner with its own options and prints results. The test reads
 * that output from child.out and checks it together with files the child left in its folder.
 */
package de.elbelio.tourenplaner.client;

import static de.elbelio.tourenplaner.client.DialogJobsTest.all;
import static de.elbelio.tourenplaner.client.DialogJobsTest.awaitChooser;
import static de.elbelio.tourenplaner.client.DialogJobsTest.choose;
import static de.elbelio.tourenplaner.client.DialogJobsTest.closeNotices;
import static de.elbelio.tourenplaner.client.DialogJobsTest.onEdt;
import static de.elbelio.tourenplaner.client.DialogJobsTest.waitFor;
import static de.elbelio.tourenplaner.client.TourenplanerAppTest.AUENDORF;
import static de.elbelio.tourenplaner.client.TourenplanerAppTest.MUEHLBACH;
import static de.elbelio.tourenplaner.client.TourenplanerAppTest.clickMenu;
import static de.elbelio.tourenplaner.client.TourenplanerAppTest.clickOn;
import static de.elbelio.tourenplaner.client.TourenplanerAppTest.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.net.httpserver.HttpServer;

import de.elbelio.tourenplaner.client.data.DBStructure;
import de.elbelio.tourenplaner.client.data.DataSetTest;
import de.elbelio.tourenplaner.client.gui.GPSPathEditDialog;
import de.elbelio.tourenplaner.client.gui.ProfilePanel;
import de.elbelio.tourenplaner.client.gui.TourPanel;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.tools.KMLGenerateTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.tourenplaner.servers.TourenplanerServers;

/**
 * More menus of the running planner: the GPS menu, the PDF exports, the profile view with its
 * options and the language option; in a child JVM each (own planner, own start options): the Admin
 * and Audit menus on the Derby database and the highlight lists of the lists service. Needs a
 * display (xvfb-run).
 */
class MoreMenuJobsTest {
	@TempDir
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		// the one planner of the test run
		TourenplanerAppTest.startPlanner();
		// The PDF viewer command is set to true, a program that only exits, so finished PDF
		// exports open nothing.
		UserSettings.getInstance().key_PATH_PDFVIEWER.set("true");
	}

	/** a tour of one day from Auendorf to Mühlbach */
	@BeforeEach
	void tour() throws Exception {
		// emptyTour is an instance method, so a new DialogJobsTest is made only to call it.
		new DialogJobsTest().emptyTour();
		edt(() -> {
			clickOn(AUENDORF);
			clickOn(MUEHLBACH);
		});
	}

	@Test
	void gpsMenuLoadsAndAddsTracksOfEachFormat() throws Exception {
		File gpx = write("fahrt.gpx", "<gpx xmlns='http://www.topografix.com/GPX/1/1'><trk><name>Fahrt</name><trkseg>"
				+ "<trkpt lat='46.90' lon='10.05'><ele>620</ele></trkpt><trkpt lat='46.89' lon='10.25'/><trkpt lat='46.88' lon='10.45'/></trkseg></trk></gpx>");
		File tcx = write("kurs.tcx", "<TrainingCenterDatabase><Courses><Course><Name>Kurs</Name><Track>"
				+ "<Trackpoint><Position><LatitudeDegrees>46.88</LatitudeDegrees><LongitudeDegrees>10.45</LongitudeDegrees></Position></Trackpoint>"
				+ "<Trackpoint><Position><LatitudeDegrees>46.80</LatitudeDegrees><LongitudeDegrees>10.30</LongitudeDegrees></Position></Trackpoint>"
				+ "</Track></Course></Courses></TrainingCenterDatabase>");
		File kml = write("linie.kml", "<kml xmlns='http://www.opengis.net/kml/2.2'><Document><Placemark><name>L</name>"
				+ "<LineString><coordinates>10.05,46.90,620 10.10,46.85,700</coordinates></LineString></Placemark></Document></kml>");
		// With the edit dialog switched off, loading a track only imports it, so the counts below
		// can be polled without a dialog in the way.
		UserSettings.getInstance().key_GPSDIALOG_SHOW.set(false);
		TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
		loadGps("MENU_MAP_SHOW_GPS_GPS", gpx);
		waitFor(() -> tpa.importeddata != null && tpa.importeddata.getImportedPaths().size() == 1);
		// The second item adds to what is imported: the gpx path, then the tcx course, then the
		// kml line give 1, 2 and 3 paths.
		loadGps("MENU_MAP_SHOW_GPS_GPS2", tcx);
		waitFor(() -> tpa.importeddata.getImportedPaths().size() == 2);
		loadGps("MENU_MAP_SHOW_GPS_GPS2", kml);
		waitFor(() -> tpa.importeddata.getImportedPaths().size() == 3);
		// The imported data keeps the name of the last file read.
		assertEquals("linie.kml", tpa.importeddata.getFilename());
		// loading (not adding) replaces what was imported
		loadGps("MENU_MAP_SHOW_GPS_GPS", gpx);
		waitFor(() -> tpa.importeddata.getImportedPaths().size() == 1);
		assertEquals(3, tpa.importeddata.getImportedPaths().get(0).getPath().getPoints().size());
		// the imported track written out again
		File out = new File(dir, "zurueck.gpx");
		SwingUtilities.invokeLater(() -> clickMenu(TPStrings.get("MENU_GPS"), TPStrings.get("MENU_MAP_GPS_EXPORT"), TPStrings.get("MENU_MAP_GPS_EXPORT_GPX")));
		choose(out);
		waitFor(() -> out.length() > 0 && Files.readString(out.toPath()).contains("</gpx>"));
		// Splitting at trkpt tags gives one piece more than there are points, so 4 pieces mean the
		// 3 points of fahrt.gpx were written back.
		assertEquals(3, Files.readString(out.toPath()).split("<trkpt").length - 1);
		// with the edit dialog switched on, loading opens it with the track
		UserSettings.getInstance().key_GPSDIALOG_SHOW.set(true);
		loadGps("MENU_MAP_SHOW_GPS_GPS", tcx);
		// Only the dialog's appearance is checked; the setting is switched back before closing so
		// later loads stay silent.
		DialogJobsTest.awaitWindow(GPSPathEditDialog.class);
		UserSettings.getInstance().key_GPSDIALOG_SHOW.set(false);
		DialogJobsTest.closeDialogs();
		edt(() -> clickMenu(TPStrings.get("MENU_GPS"), TPStrings.get("MENU_MAP_SHOW_GPS_RESET")));
		// Reset may either drop the imported data or leave it empty, and both pass.
		assertTrue(tpa.importeddata == null || tpa.importeddata.getImportedPaths().isEmpty());
	}

	private static File write(String name, String text) throws Exception {
		File file = new File(dir, name);
		Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
		return file;
	}

	private static void loadGps(String item, File file) throws Exception {
		SwingUtilities.invokeLater(() -> clickMenu(TPStrings.get("MENU_GPS"), TPStrings.get(item)));
		JFileChooser chooser = awaitChooser();
		onEdt(() -> {
			chooser.setSelectedFiles(new File[] { file });
			chooser.approveSelection();
			return null;
		});
	}

	@Test
	void dayProfileAndMapAreExportedAsPdf() throws Exception {
		String more = TPStrings.get("MENU_OUTPUT_MORE");
		exportPdf(new File(dir, "etappe.pdf"), TPStrings.get("MENU_TOUR"), TPStrings.get("MENU_EXPORT_PDF"), "Etappe #1");
		exportPdf(new File(dir, "profil.pdf"), TPStrings.get("MENU_TOUR"), more, TPStrings.get("LABEL_PROFILE") + "...", "Etappe #1");
		exportPdf(new File(dir, "karte.pdf"), TPStrings.get("MENU_TOUR"), more, TPStrings.get("LABEL_MAP_TOTALPAGE") + "...", "Etappe #1");
	}

	private static void exportPdf(File pdf, String... menu) throws Exception {
		SwingUtilities.invokeLater(() -> clickMenu(menu));
		choose(pdf);
		// A PDF counts as complete once it is over 1000 bytes and ends with %%EOF; ISO_8859_1 maps
		// every byte to one char, so the binary parts decode without error.
		waitFor(() -> closeNotices() && pdf.length() > 1000 && new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).trim().endsWith("%%EOF"));
		// Only after that must the first five bytes be the %PDF- header.
		byte[] head = Arrays.copyOf(Files.readAllBytes(pdf.toPath()), 5);
		assertEquals("%PDF-", new String(head, StandardCharsets.ISO_8859_1), pdf.getName());
	}

	@Test
	void profileOptionsOfTheViewMenuChangeTheDrawnProfile() throws Exception {
		UserSettings settings = UserSettings.getInstance();
		boolean lines = settings.key_PROFILE_SHOWALTITUDELINES.getBoolean();
		TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
		ProfilePanel profile = onEdt(() -> {
			TourPanel panel = all(TourenplanerApp.getMainWnd().getContentPane(), TourPanel.class).get(0);
			// The tour tab is selected so its profile panel belongs to the shown layout.
			tpa.tabbedPane.setSelectedComponent(panel);
			return all(panel, ProfilePanel.class).get(0);
		});
		// Pixels before and after the toggle must differ; toggling again restores the setting.
		int[] before = onEdt(() -> pixels(profile));
		edt(() -> clickMenu(TPStrings.get("MENU_VIEW_PROFILE"), TPStrings.get("LABEL_SHOWALTITUDELINES")));
		assertEquals(!lines, settings.key_PROFILE_SHOWALTITUDELINES.getBoolean());
		assertFalse(Arrays.equals(before, onEdt(() -> pixels(profile))), "altitude lines drawn or left out");
		edt(() -> clickMenu(TPStrings.get("MENU_VIEW_PROFILE"), TPStrings.get("LABEL_SHOWALTITUDELINES")));
		assertEquals(lines, settings.key_PROFILE_SHOWALTITUDELINES.getBoolean());
		edt(() -> tpa.tabbedPane.setSelectedIndex(0));
	}

	private static int[] pixels(ProfilePanel profile) {
		// The panel is painted off screen at no less than 400 by 200, so a panel that was never
		// laid out still yields a comparable image.
		int w = Math.max(profile.getWidth(), 400), h = Math.max(profile.getHeight(), 200);
		profile.setSize(w, h);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		profile.paint(image.getGraphics());
		return image.getRGB(0, 0, w, h, null, 0, w);
	}

	@Test
	void languageOptionIsKeptAndUsedForTheInfoPages() throws Exception {
		UserSettings settings = UserSettings.getInstance();
		String old = settings.key_LANGUAGE.get();
		TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
		try {
			// The French item must store fr and make the app report fr as its safe language; the
			// old setting is written back in finally.
			edt(() -> clickMenu(TPStrings.get("MENU_OPTION_LANG"), TPStrings.get("MENU_OPTION_LANG_FR")));
			assertEquals("fr", settings.key_LANGUAGE.get());
			assertEquals("fr", tpa.getSafeLanguage());
		} finally {
			settings.key_LANGUAGE.set(old);
		}
	}

	/** runs the main of the nested class in a new JVM (its own planner) in the folder, and returns what it printed */
	static String child(File folder, Class<?> main, String... jvmArgs) throws Exception {
		// The child uses the same java and class path, and derby.system.home puts its Derby
		// database in the folder.
		List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"-Dderby.system.home=" + folder));
		// Extra JVM options go before the class name; the folder follows it as args[0].
		cmd.addAll(List.of(jvmArgs));
		cmd.add(main.getName());
		cmd.add(folder.getPath());
		File out = new File(folder, "child.out");
		// Output and errors go together into child.out in the folder, which is also the working
		// directory.
		Process p = new ProcessBuilder(cmd).directory(folder).redirectErrorStream(true).redirectOutput(out).start();
		// After 150 seconds the child is killed; what it wrote so far is still returned for the
		// asserts.
		if (!p.waitFor(150, TimeUnit.SECONDS))
			p.destroyForcibly();
		// ISO_8859_1 decodes any bytes, so odd output cannot make the read fail.
		return Files.readString(out.toPath(), StandardCharsets.ISO_8859_1);
	}

	@Test
	void adminAndAuditMenusWorkOnTheDerbyDatabase() throws Exception {
		File app = new File(dir, "admin");
		app.mkdirs();
		String out = child(app, AdminChild.class);
		// The child prints the clicked item ids, the pass size read back from Derby and the audit
		// and path statistics; the files checked come from the data and GE generation menu items.
		assertTrue(out.contains("clicked [1001]"), out);
		assertTrue(out.contains("pass size in the database 4"), out);
		assertTrue(out.contains("<StatisticalCollector>"), "audit dump");
		assertTrue(out.contains("15 Wege geprueft"), "path statistics");
		for (String file : new String[] { "data/5/1.gz", "data/6/1.gz", "data/6/2.gz", "ge/elbelio_Paesse.kmz", "ge/elbelio_Bayern_4.kmz" })
			assertTrue(new File(app, file).length() > 0, file);
	}

	/** the planner with -admin on the Derby database qddata (made from the sample data) in the folder args[0] */
	static class AdminChild {
		public static void main(String[] args) throws Exception {
			File app = new File(args[0]);
			// The embedded Derby database qddata is created under derby.system.home, which child
			// sets to the folder; missing tables are then added and the sample data inserted.
			Connection c = DriverManager.getConnection("jdbc:derby:qddata;create=true;user=qdd_34bpe");
			DBStructure.required("derby").createMissingTables(c, DBStructure.current(c));
			DataSetTest.insertSampleData(c);
			new File(app, "data").mkdirs();
			new File(app, "ge").mkdirs();
			// user.settings sends the data files and GE files into data/ and ge/ of the folder,
			// where the test checks them, and turns the tip of the day off.
			Files.writeString(new File(app, "user.settings").toPath(), "admin.serializeroot=" + app + "/data/\nadmin.gefilesroot=" + app + "/ge/\nstartup.tipofday=false\n");
			AuditService.init();
			TourenplanerApp.main(new String[] { "-appdir:" + app + "/", "-datasource:derby", "-admin", "-classic" });
			// TourenplanerAppTest.tpa is set so its click helpers work on this planner.
			TourenplanerApp tpa = TourenplanerAppTest.tpa = TourenplanerApp.getApplicationInstance();
			edt(() -> {
				clickMenu(TPStrings.get("MENU_MAP"), "Nordtal");
				clickMenu(TPStrings.get("MENU_AUSSCHNITT_REGION"), "Nordtal");
				tpa.uiState.setInsertmode(UiState.Insertmode.INSERT_AFTER);
			});
			// the map is drawn at the new extent before the click
			edt(() -> {
				clickOn(TourenplanerAppTest.HOCHJOCH);
				System.out.println("clicked " + TourenplanerAppTest.ids(TourenplanerAppTest.day()));
				// the clicked pass is the selected one
				clickMenu("Administration", "Größe für ausgewählten Pass setzen", "Kleiner Pass oder Hochpunkt (Passo di Fletta) (F4)");
				clickMenu("Audit ...", "Add Audit Checkpoint ...", "LoadData.Map");
				clickMenu("Audit ...", "Dump Audit Information ...", "Alle");
				clickMenu("Audit ...", "Pfadstatistiken ausgeben");
				tpa.getCurrentTour().setModified(false);
				clickMenu(TPStrings.get("MENU_TOUR_RESET"));
			});
			// Reads back the size stored for pass 1001 after the admin menu set it; the test
			// expects 4.
			try (ResultSet r = c.createStatement().executeQuery("SELECT Size FROM Paesse WHERE PassID = 1001")) {
				r.next();
				System.out.println("pass size in the database " + r.getInt(1));
			}
			edt(() -> clickMenu("Administration", "Datendateien erzeugen"));
			// KMLGenerate reads an Access copy of the data set (its SQL is Access SQL)
			TourenplanerApp.getApplicationProperties().setProperty("kmlgenerate.jdbc.url", "jdbc:ucanaccess://" + KMLGenerateTest.sampleAccessFile(app));
			edt(() -> clickMenu("Administration", "GE-Dateien generieren"));
			// System.exit ends the child even though the planner's Swing threads are still
			// running.
			System.exit(0);
		}
	}

	@Test
	void highlightListsOfTheListsServiceMarkTheirPasses() throws Exception {
		// Opening and closing a server socket on 8757 checks that the port is free; if it is
		// taken, assumeTrue(false) skips the test instead of failing it.
		try (ServerSocket free = new ServerSocket(8757)) {
		} catch (Exception e) {
			assumeTrue(false, "port 8757 of the lists service is in use");
		}
		File folder = new File(dir, "lists");
		folder.mkdirs();
		// keytool makes a PKCS12 keystore with an RSA key pair for the host name the lists client
		// calls, and the child's lists server is started with it.
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keyalg", "RSA", "-alias",
				"lists", "-dname", "CN=tourservice.example", "-storetype", "PKCS12", "-keystore", new File(folder, "lists.p12").getPath(), "-storepass",
				"changeit").start();
		assertEquals(0, keytool.waitFor());
		// Two lists for the highlight menu and one climbed entry under key 1; the child prints the
		// marked passes for Alpen, Nord and none.
		Files.writeString(new File(folder, "lists.json").toPath(),
				"{\"lists\":[{\"name\":\"Alpen\",\"id\":1,\"group\":1,\"passes\":[1001,1002]},{\"name\":\"Nord\",\"id\":2,\"group\":2,\"passes\":[1003]}],"
						+ "\"climbed\":{\"1\":[1004]}}");
		Files.writeString(new File(folder, "accounts.properties").toPath(), "anna=geheim\n");
		// the host name the lists client names goes to this machine
		File hosts = new File(folder, "hosts");
		Files.writeString(hosts.toPath(), "127.0.0.1 tourservice.example\n");
		// jdk.net.hosts.file makes the child JVM resolve names from this file instead of the
		// system resolver.
		String out = child(folder, ListsChild.class, "-Djdk.net.hosts.file=" + hosts);
		assertTrue(out.contains("Alpen: [1001, 1002] climbed [1004]"), out);
		assertTrue(out.contains("Nord: [1003]"), out);
		assertTrue(out.contains("none: []"), out);
	}

	/** the planner on the data files, logged in at the portal stand-in, with the lists service stand-in on port 8757 */
	static class ListsChild {
		public static void main(String[] args) throws Exception {
			File folder = new File(args[0]);
			// The lists server takes the fixed port 8757 while the portal takes any free port.
			TourenplanerServers.lists(8757, new File(folder, "lists.p12"), "changeit".toCharArray(), new File(folder, "lists.json")).start();
			HttpServer portal = TourenplanerServers.portal(0, new File(folder, "accounts.properties"), new File(folder, "up"));
			portal.start();
			// appdir is set before startPlanner so this planner works in its own app folder.
			TourenplanerAppTest.appdir = new File(folder, "app");
			TourenplanerAppTest.appdir.mkdirs();
			TourenplanerAppTest.startPlanner();
			TourenplanerApp.getApplicationProperties().setProperty("feedback.login.url",
					"http://127.0.0.1:" + portal.getAddress().getPort() + "/tourenplaner/login");
			String view = TPStrings.get("MENU_VIEW"), cols = TPStrings.get("MENU_VIEW_HIGHLIGHT_COLS");
			edt(() -> {
				TourenplanerApp.getApplicationInstance().logIn("anna", "geheim", false);
				// The login item of the highlight submenu comes first; activation is clicked only
				// when the setting is off.
				clickMenu(view, cols, TPStrings.get("MENU_VIEW_HIGHLIGHT_COLS_LOGIN"));
				if (!UserSettings.getInstance().key_HIGHLIGHT_COLS_ACTIVE.getBoolean())
					clickMenu(view, cols, TPStrings.get("MENU_VIEW_HIGHLIGHT_COLS_ACTIVE"));
				clickMenu(view, cols, "Alpen");
				System.out.println("Alpen: " + TourenplanerApp.getHighlightCols() + " climbed " + TourenplanerApp.getMyClimbedCols());
				clickMenu(view, cols, "Nord");
				System.out.println("Nord: " + TourenplanerApp.getHighlightCols());
				clickMenu(view, cols, TPStrings.get("MENU_VIEW_HIGHLIGHT_NONE"));
				System.out.println("none: " + TourenplanerApp.getHighlightCols());
			});
			System.exit(0);
		}
	}
}
