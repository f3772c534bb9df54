package de.elbelio.tourenplaner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.elbelio.tourenplaner.client.data.DataSetTest;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The planner as started by its main on the sample data set (file source, classic map): the Map
 * menu, planning by clicks on the map, the Day menu, undo/redo and the tour file. Needs a display
 * (xvfb-run).
 */
class TourenplanerAppTest {

	static File appdir;
	static TourenplanerApp tpa;

	static final long AUENDORF = 2000001, BERGHEIM = 2000002, MUEHLBACH = 2000003, KREUZSTEIN = 2000004, HOCHJOCH = 1001;

	@BeforeAll
	static void startPlanner() throws Exception {
		// one planner per JVM (main sets statics); other main-window tests start it through here
		if (tpa != null)
			return;
		// the planner's folder stays for the whole JVM (a test class's @TempDir goes with that class)
		if (appdir == null)
			appdir = Files.createTempDirectory("tourenplaner").toFile();
		// the data files, written by the planner's own admin job from the sample database
		AuditService.init();
		TourenplanerEngine.getInstance().setDatasource(DataSetTest.sampleSource());
		TourenplanerEngine.getInstance().loadAllRegions();
		TourenplanerEngine.getInstance().serialize(appdir.getPath(), true, 6L);
		TourenplanerEngine.getInstance().resetLoadedMaps();
		Files.writeString(new File(appdir, "user.settings").toPath(), "path.data=" + appdir + "/6/\nstartup.tipofday=false\n");
		// the mapsforge cache made while the window is built stays out of the working directory
		UserSettings.init(appdir.getPath());
		UserSettings.getInstance().key_MAPSFORGE_CACHE_PERSISTENT.set(false);
		TourenplanerApp.main(new String[] { "-appdir:" + appdir + "/", "-classic" });
		tpa = TourenplanerApp.getApplicationInstance();
		assertNotNull(TourenplanerApp.getMainWnd());
		edt(() -> clickMenu(TPStrings.get("MENU_MAP"), "Nordtal"));
		assertNotNull(TourenplanerEngine.getLoadedMaps().getLandmarkByID(AUENDORF), "region loaded from the Map menu");
		edt(() -> clickMenu(TPStrings.get("MENU_MAP"), "Testland", TPStrings.get("MENU_ALLREGIONS")));
		assertNotNull(TourenplanerEngine.getLoadedMaps().getLandmarkByID(2000008), "the other region, loaded with the country");
	}

	@BeforeEach
	void emptyTour() throws Exception {
		edt(() -> {
			tpa.getCurrentTour().setModified(false);
			clickMenu(TPStrings.get("MENU_TOUR_RESET"));
			clickMenu(TPStrings.get("MENU_OPTION_ROUTING_SHORTEST"));
			tpa.uiState.setInsertmode(UiState.Insertmode.INSERT_AFTER);
			clickMenu(TPStrings.get("MENU_AUSSCHNITT_REGION"), "Nordtal");
		});
	}

	/** runs on the event thread; a dialog left open (which would block) fails the test */
	static void edt(Runnable r) throws Exception {
		FutureTask<Void> task = new FutureTask<>(r, null);
		SwingUtilities.invokeLater(task);
		try {
			task.get(30, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			StringBuilder open = new StringBuilder();
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					open.append(((JDialog) w).getTitle()).append(' ');
					for (Component c : ((JDialog) w).getContentPane().getComponents())
						if (c instanceof javax.swing.JOptionPane)
							open.append(((javax.swing.JOptionPane) c).getMessage()).append(' ');
					w.dispose();
				}
			}
			fail("blocked by a dialog: " + open);
		}
	}

	/** clicks the menu item with the last text, inside menus with the texts before it (in that order) */
	static void clickMenu(String... texts) {
		List<JMenuItem> found = new ArrayList<>();
		for (MenuElement menu : TourenplanerApp.getMainWnd().getJMenuBar().getSubElements())
			collect(menu, texts, 0, found);
		assertTrue(!found.isEmpty(), "menu item " + String.join(" > ", texts));
		found.get(0).doClick(0);
	}

	static void collect(MenuElement element, String[] texts, int matched, List<JMenuItem> found) {
		if (element instanceof JMenuItem) {
			String text = ((JMenuItem) element).getText();
			if (!(element instanceof JMenu) && matched == texts.length - 1 && texts[matched].equals(text))
				found.add((JMenuItem) element);
			if (element instanceof JMenu && matched < texts.length - 1 && texts[matched].equals(text))
				matched++;
		}
		for (MenuElement sub : element.getSubElements())
			collect(sub, texts, matched, found);
	}

	/** a click of the user on the landmark on the active map */
	static void clickOn(long landmarkId) {
		Landmark mark = TourenplanerEngine.getLoadedMaps().getLandmarkByID(landmarkId);
		IMapPanelInterface panel = tpa.getActiveMapPanel();
		Point2D.Double scr = panel.userToScreen(new Point2D.Double(mark.getPosition().getX(), mark.getPosition().getY()));
		Component c = panel.asComponent();
		// the user clicks on what the map shows: landmark hits are searched among the drawn ones
		((JComponent) c).paintImmediately(0, 0, c.getWidth(), c.getHeight());
		Point p = new Point((int) scr.x, (int) scr.y);
		long now = System.currentTimeMillis();
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, now, 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
	}

	static Day day() {
		return tpa.getCurrentTour().getCurrentday();
	}

	static List<Long> ids(Day day) {
		List<Long> rc = new ArrayList<>();
		for (TourItem item : day.getTourItems())
			rc.add(item.getLandmark().getId());
		return rc;
	}

	@Test
	void planByClicksUndoAndRedo() throws Exception {
		edt(() -> {
			clickOn(AUENDORF);
			clickOn(MUEHLBACH);
		});
		// the shortest way goes through Bergheim, added as a generated item
		assertEquals(List.of(AUENDORF, BERGHEIM, MUEHLBACH), ids(day()));
		double length = day().getLength();
		assertEquals(15.357 + 15.840, length, 0.01);

		edt(() -> clickMenu(TPStrings.get("MENU_UNDO")));
		assertEquals(List.of(AUENDORF), ids(day()));
		edt(() -> clickMenu(TPStrings.get("MENU_REDO")));
		assertEquals(List.of(AUENDORF, BERGHEIM, MUEHLBACH), ids(day()));

		// deleting the first or the last waypoint (with the generated items leading to it) is
		// undone as well
		edt(() -> {
			day().setCur(day().getTourItems().get(2));
			clickMenu(TPStrings.get("MENU_DAY_DELETEMARK"));
		});
		assertEquals(List.of(AUENDORF), ids(day()));
		edt(() -> clickMenu(TPStrings.get("MENU_UNDO")));
		assertEquals(List.of(AUENDORF, BERGHEIM, MUEHLBACH), ids(day()));
		edt(() -> {
			day().setCur(day().getTourItems().get(0));
			clickMenu(TPStrings.get("MENU_DAY_DELETEMARK"));
		});
		assertEquals(List.of(MUEHLBACH), ids(day()));
		edt(() -> clickMenu(TPStrings.get("MENU_UNDO")));
		assertEquals(List.of(AUENDORF, BERGHEIM, MUEHLBACH), ids(day()));
	}

	@Test
	void routingModeOfTheOptionsMenu() throws Exception {
		// Bergheim to Kreuzstein: over the Hochjoch (27 km, 940 m) or round by Auendorf (38 km, 330 m)
		edt(() -> {
			clickOn(BERGHEIM);
			clickOn(KREUZSTEIN);
		});
		assertEquals(List.of(BERGHEIM, HOCHJOCH, KREUZSTEIN), ids(day()));
		edt(() -> {
			tpa.getCurrentTour().setModified(false);
			clickMenu(TPStrings.get("MENU_TOUR_RESET"));
			clickMenu(TPStrings.get("MENU_OPTION_ROUTING_MINIMALCLIMB"));
			tpa.uiState.setInsertmode(UiState.Insertmode.INSERT_AFTER);
			clickOn(BERGHEIM);
			clickOn(KREUZSTEIN);
		});
		assertEquals(List.of(BERGHEIM, AUENDORF, KREUZSTEIN), ids(day()));
	}

	@Test
	void insertBeforeAndDeleteAWaypoint() throws Exception {
		edt(() -> {
			clickOn(AUENDORF);
			clickOn(BERGHEIM);
			day().setCur(day().getTourItems().get(0));
			tpa.uiState.setInsertmode(UiState.Insertmode.INSERT_BEFORE);
			clickOn(KREUZSTEIN);
		});
		assertEquals(List.of(KREUZSTEIN, AUENDORF, BERGHEIM), ids(day()));
		edt(() -> {
			day().setCur(day().getTourItems().get(1));
			clickMenu(TPStrings.get("MENU_DAY_DELETEMARK"));
		});
		// the neighbours are joined by the shortest way, now over the Hochjoch
		assertEquals(List.of(KREUZSTEIN, HOCHJOCH, BERGHEIM), ids(day()));
	}

	@Test
	void dayMenuSplitsReversesAndAddsDays() throws Exception {
		edt(() -> {
			clickOn(AUENDORF);
			clickOn(BERGHEIM);
			clickOn(MUEHLBACH);
			day().setCur(day().getTourItems().get(1));
			clickMenu(TPStrings.get("MENU_DAY_SPLIT"));
		});
		Tour tour = tpa.getCurrentTour();
		assertEquals(2, tour.getDays().size());
		assertEquals(List.of(AUENDORF, BERGHEIM), ids(tour.getDay(0)));
		assertEquals(List.of(BERGHEIM, MUEHLBACH), ids(tour.getDay(1)));
		assertEquals(day(), tour.getDay(1));
		// the day menus list both days, each labelled from its first to its last place
		assertTrue(tour.getDay(0).toLongString().startsWith("Etappe #1 Auendorf - Bergheim ("));
		edt(() -> clickMenu(TPStrings.get("MENU_DAY"), TPStrings.get("MENU_DAY_SELECT"), tour.getDay(0).toLongString()));
		assertEquals(day(), tour.getDay(0));
		edt(() -> clickMenu(TPStrings.get("MENU_DAY"), TPStrings.get("MENU_DAY_SELECT"), tour.getDay(1).toLongString()));

		edt(() -> clickMenu(TPStrings.get("MENU_DAY_REVERSE")));
		assertEquals(List.of(MUEHLBACH, BERGHEIM), ids(tour.getDay(1)));

		edt(() -> clickMenu(TPStrings.get("MENU_DAY_ADD_DAY")));
		assertEquals(3, tour.getDays().size());
		assertTrue(day().getTourItems().isEmpty());
		assertEquals(3, daySelector().getItemCount());
		assertEquals(15.357 + 15.840, tour.getLength(), 0.01);

		// the empty day is deleted without asking, and leaves the day selector too
		edt(() -> clickMenu(TPStrings.get("MENU_DAY_DELETE")));
		assertEquals(2, tour.getDays().size());
		assertEquals(2, daySelector().getItemCount());

		// a day emptied by the menu gets its items back by undo
		edt(() -> clickMenu(TPStrings.get("MENU_DAY"), TPStrings.get("MENU_DAY_SELECT"), tour.getDay(0).toLongString()));
		clickMenuAndAnswerYes(TPStrings.get("MENU_DAY_RESET"));
		DialogJobsTest.waitFor(() -> tour.getDay(0).getTourItems().isEmpty());
		edt(() -> clickMenu(TPStrings.get("MENU_UNDO")));
		assertEquals(List.of(AUENDORF, BERGHEIM), ids(tour.getDay(0)));
	}

	/** clicks the menu item, then answers its question with yes */
	static void clickMenuAndAnswerYes(String item) throws Exception {
		SwingUtilities.invokeLater(() -> clickMenu(item));
		JOptionPane ask = DialogJobsTest.awaitOptionPane();
		DialogJobsTest.onEdt(() -> {
			ask.setValue(JOptionPane.YES_OPTION);
			return null;
		});
	}

	static JComboBox<?> daySelector() {
		List<Component> all = new ArrayList<>(List.of(TourenplanerApp.getMainWnd().getContentPane().getComponents()));
		for (int i = 0; i < all.size(); i++) {
			Component c = all.get(i);
			if (c instanceof JComboBox && ((JComboBox<?>) c).getItemCount() > 0 && ((JComboBox<?>) c).getItemAt(0) instanceof Day.SelectorItem)
				return (JComboBox<?>) c;
			if (c instanceof java.awt.Container)
				all.addAll(List.of(((java.awt.Container) c).getComponents()));
		}
		return fail("no day selector");
	}

	@Test
	void tourFileRoundTrip() throws Exception {
		edt(() -> {
			clickOn(AUENDORF);
			clickOn(MUEHLBACH);
			day().setCur(day().getTourItems().get(1));
			clickMenu(TPStrings.get("MENU_DAY_SPLIT"));
		});
		// a tour never saved: Tour > Speichern asks for the file in the tours folder
		File file = new File(appdir, "tour.qdtp");
		UserSettings.getInstance().key_PATH_TOURENDIR.set(appdir.getPath());
		SwingUtilities.invokeLater(() -> clickMenu(TPStrings.get("MENU_TOUR"), TPStrings.get("MENU_TOUR_SAVE")));
		JFileChooser chooser = DialogJobsTest.awaitChooser();
		assertEquals(appdir.getAbsoluteFile(), chooser.getCurrentDirectory().getAbsoluteFile());
		DialogJobsTest.onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
		DialogJobsTest.waitFor(() -> file.exists() && !tpa.getCurrentTour().isModified());
		edt(() -> {
			tpa.getCurrentTour().setModified(false);
			clickMenu(TPStrings.get("MENU_TOUR_RESET"));
		});
		assertTrue(day().getTourItems().isEmpty());
		// the days are read in parallel, each recalculated, then the tour once
		edt(() -> tpa.loadFileIntoUi(false, file.getPath()));
		Tour tour = tpa.getCurrentTour();
		assertEquals(2, tour.getDays().size());
		assertEquals(List.of(AUENDORF, BERGHEIM), ids(tour.getDay(0)));
		assertEquals(List.of(BERGHEIM, MUEHLBACH), ids(tour.getDay(1)));
		assertEquals(15.840, tour.getDay(1).getLength(), 0.01);
		assertEquals(15.357 + 15.840, tour.getLength(), 0.01);
	}

	@Test
	void joinCopyAndShiftDays() throws Exception {
		edt(() -> {
			clickOn(AUENDORF);
			clickOn(BERGHEIM);
			clickOn(MUEHLBACH);
			day().setCur(day().getTourItems().get(1));
			clickMenu(TPStrings.get("MENU_DAY_SPLIT"));
		});
		Tour tour = tpa.getCurrentTour();
		// the second day starts where the first ends, so they join again
		edt(() -> clickMenu(TPStrings.get("MENU_DAY_JOIN_PREV")));
		assertEquals(1, tour.getDays().size());
		assertEquals(List.of(AUENDORF, BERGHEIM, MUEHLBACH), ids(tour.getDay(0)));
		assertEquals(1, daySelector().getItemCount());

		edt(() -> {
			clickMenu(TPStrings.get("MENU_DAY_COPY"));
			clickMenu(TPStrings.get("MENU_DAY_REVERSE"));
		});
		assertEquals(List.of(MUEHLBACH, BERGHEIM, AUENDORF), ids(tour.getDay(1)));
		// the copied (reversed) day moves in front of the first
		edt(() -> clickMenu(TPStrings.get("MENU_DAY_SHIFT_PREV")));
		assertEquals(List.of(MUEHLBACH, BERGHEIM, AUENDORF), ids(tour.getDay(0)));
		assertEquals(List.of(AUENDORF, BERGHEIM, MUEHLBACH), ids(tour.getDay(1)));
		assertEquals(2 * (15.357 + 15.840), tour.getLength(), 0.01);

		// deleting the selected first day leaves one entry for the one day left
		clickMenuAndAnswerYes(TPStrings.get("MENU_DAY_DELETE"));
		DialogJobsTest.waitFor(() -> tour.getDays().size() == 1);
		assertEquals(List.of(AUENDORF, BERGHEIM, MUEHLBACH), ids(day()));
		assertEquals(1, daySelector().getItemCount());
	}

	@Test
	void planOnTheTileMap() throws Exception {
		edt(() -> {
			clickMenu(TPStrings.get("MENU_VIEW_SWITCHMAP"));
			clickMenu(TPStrings.get("MENU_AUSSCHNITT_REGION"), "Nordtal");
		});
		try {
			assertTrue(tpa.getActiveMapPanel() instanceof de.elbelio.tourenplaner.client.gui.GMMapPanel);
			edt(() -> {
				clickOn(AUENDORF);
				clickOn(MUEHLBACH);
			});
			assertEquals(List.of(AUENDORF, BERGHEIM, MUEHLBACH), ids(day()));
		} finally {
			edt(() -> clickMenu(TPStrings.get("MENU_VIEW_SWITCHMAP")));
		}
	}

	@Test
	void dragARouteOntoAnotherRoad() throws Exception {
		edt(() -> {
			clickOn(BERGHEIM);
			clickOn(KREUZSTEIN);
		});
		assertEquals(List.of(BERGHEIM, HOCHJOCH, KREUZSTEIN), ids(day()));
		// the pass in between is dragged onto the road from Auendorf to Kreuzstein (a point of
		// it at 10.103, 46.775): the day is planned again through a new point there
		edt(() -> {
			IMapPanelInterface panel = tpa.getActiveMapPanel();
			Component c = panel.asComponent();
			((JComponent) c).paintImmediately(0, 0, c.getWidth(), c.getHeight());
			Landmark pass = TourenplanerEngine.getLoadedMaps().getLandmarkByID(HOCHJOCH);
			Point2D.Double from = panel.userToScreen(new Point2D.Double(pass.getPosition().getX(), pass.getPosition().getY()));
			Point2D.Double to = panel.userToScreen(new Point2D.Double(10.10299, 46.775));
			long now = System.currentTimeMillis();
			int mask = java.awt.event.InputEvent.BUTTON1_DOWN_MASK;
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, mask, (int) from.x, (int) from.y, 1, false, MouseEvent.BUTTON1));
			for (int i = 1; i <= 5; i++) {
				int x = (int) (from.x + (to.x - from.x) * i / 5), y = (int) (from.y + (to.y - from.y) * i / 5);
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, now + i, mask, x, y, 0, false, MouseEvent.NOBUTTON));
			}
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now + 6, 0, (int) to.x, (int) to.y, 1, false, MouseEvent.BUTTON1));
		});
		List<Long> ids = ids(day());
		assertEquals(BERGHEIM, ids.get(0));
		assertEquals(KREUZSTEIN, ids.get(ids.size() - 1));
		assertTrue(ids.contains(AUENDORF) && !ids.contains(HOCHJOCH), ids.toString());
	}

	@Test
	void planWithBrouter() throws Exception {
		// the segment file of the data set, as the BRouter download puts it into <appdir>/rd5
		File rd5 = new File(appdir, "rd5/E10_N45.rd5");
		rd5.getParentFile().mkdirs();
		try (java.io.InputStream in = getClass().getResourceAsStream("/stubs/tourenplaner/brouter/segments4/E10_N45.rd5")) {
			Files.copy(in, rd5.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		try {
			edt(() -> {
				// the toolbar's toggles: BRouter on, own network off
				tpa.uiState.setInsertBrouter(true);
				tpa.uiState.setInsertQdtp(false);
				clickOn(AUENDORF);
				clickOn(MUEHLBACH);
			});
			assertEquals(List.of(AUENDORF, MUEHLBACH), ids(day()));
			// the straight line is replaced when the route arrives (on the event thread)
			Path path = day().getTourItems().get(1).getPathTo();
			long until = System.currentTimeMillis() + 10000;
			while (path.getPoints().size() <= 2 && System.currentTimeMillis() < until) {
				Thread.sleep(100);
				edt(() -> {
				});
			}
			assertTrue(path.getPoints().size() > 2, "route of the roads");
			assertEquals(15.357 + 15.840, day().getLength(), 1.0);
		} finally {
			edt(() -> {
				tpa.uiState.setInsertBrouter(false);
				tpa.uiState.setInsertQdtp(true);
			});
		}
	}

	@Test
	void tileMapShowsTilesOfTheLocalTileServer() throws Exception {
		// the tiles of the network, rendered by the command-line generator (own JVM: it loads the
		// data into the engine's statics), served by the tile server stand-in the shipped
		// mapdefinitions.xml names (127.0.0.1:8782)
		File tiles = new File(appdir, "tiles");
		new File(tiles, "map").mkdirs();
		new File(tiles, "sat").mkdirs();
		Process gen = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), "de.elbelio.tourenplaner.tools.GMTileGenerator",
				"-data:" + appdir + "/6/", "-out:" + tiles + "/", "-zoom:11").redirectErrorStream(true)
				.redirectOutput(new File(appdir, "gmtiles.log")).start();
		assertEquals(0, gen.waitFor());
		com.sun.net.httpserver.HttpServer server = stubs.tourenplaner.servers.TourenplanerServers.tiles(8782, tiles);
		server.start();
		try {
			edt(() -> {
				clickMenu(TPStrings.get("MENU_VIEW_SWITCHMAP"));
				clickMenu(TPStrings.get("MENU_AUSSCHNITT_REGION"), "Nordtal");
			});
			assertEquals("LOCALTILES", tpa.currentMapTileProvider.id);
			long until = System.currentTimeMillis() + 15000;
			while (!tpa.getActiveMapPanel().asComponent().isShowing() || loadedTiles() == 0) {
				assertTrue(System.currentTimeMillis() < until, "no tile loaded: " + de.elbelio.tourenplaner.common.maptile.MapTileProviderList.getInstance());
				edt(() -> {
					Component c = tpa.getActiveMapPanel().asComponent();
					((JComponent) c).paintImmediately(0, 0, c.getWidth(), c.getHeight());
				});
				Thread.sleep(200);
			}
		} finally {
			server.stop(0);
			edt(() -> clickMenu(TPStrings.get("MENU_VIEW_SWITCHMAP")));
		}
	}

	/** tiles in the cache that were loaded (the list's summary "d:<n>") */
	static int loadedTiles() {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("d:(\\d+)").matcher(de.elbelio.tourenplaner.common.maptile.MapTileProviderList.getInstance().toString());
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	@Test
	void infoMenuOpensTheBrowserOfTheSettings() throws Exception {
		// a "browser" that notes the pages it is asked to show
		File log = new File(appdir, "browser.log");
		File browser = new File(appdir, "browser.sh");
		Files.writeString(browser.toPath(), "#!/bin/sh\necho \"$1\" >> " + log + "\n");
		assertTrue(browser.setExecutable(true));
		UserSettings.getInstance().key_PATH_BROWSER.set(browser.getPath());
		edt(() -> {
			tpa.uiState.setInsertmode(UiState.Insertmode.INSERT_NONE);
			clickOn(BERGHEIM);
			clickMenu(TPStrings.get("MENU_INFO_GOOGLE_SEARCH"));
			clickMenu(TPStrings.get("MENU_INFO_GOOGLE_MAPS"));
		});
		long until = System.currentTimeMillis() + 10000;
		while ((!log.exists() || Files.readAllLines(log.toPath()).size() < 2) && System.currentTimeMillis() < until)
			Thread.sleep(100);
		List<String> pages = Files.readAllLines(log.toPath());
		assertEquals("http://www.google.de/search?q=Bergheim", pages.get(0));
		assertTrue(pages.get(1).matches("http://maps.google.de/maps\\?.*ll=46\\.9[12]\\d*,10\\.25\\d*"), pages.get(1));
	}
}
