/*
 * The tests cover map draw settings, the profile table, the roadbook map options, admin database
 * dialogs and a few panels. Before each test the user settings are pointed at a temp folder, and
 * the tile disk cache is turned off. Tests that need data take a fresh sample database from
 * DataSetTest.sampleSource. Swing dialogs are built and clicked inside
 * SwingUtilities.invokeAndWait, so their code runs on the event thread while the test waits;
 * button finds a dialog's button by its text.
 */
package de.elbelio.tourenplaner.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.DialogJobsTest;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.DataSetTest;
import de.elbelio.tourenplaner.client.data.FeedbackInfo;
import de.elbelio.tourenplaner.client.gui.dialog.PathProfileEditDialog;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Lake;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Profile;
import de.elbelio.tourenplaner.common.tour.Tour;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Map draw settings, the profile table, roadbook options and the admin DB dialogs. */
public class GuiPartsTest {
	@TempDir
	File dir;

	@BeforeEach
	void setUp() {
		// Settings read and written by the tests go to the temp folder instead of the user's own.
		UserSettings.init(dir.getPath());
		// no disk cache for the tile client (it would need the running application's folder)
		UserSettings.getInstance().key_VIEW_TILECACHE_DISK_MAX_MB.set(0);
	}

	@Test
	void changedMapDrawSettingsSurviveSaveAndLoad() throws Exception {
		assertTrue(MapTileProviderList.initProviderList(TourenplanerApp.class.getResourceAsStream("mapdefinitions.xml")));
		// The LOCALTILES provider points at the loopback address, so no outside tile server is
		// needed.
		assertTrue(MapTileProviderList.getInstance().getProvider("LOCALTILES").baseurl.startsWith("http://127.0.0.1:"));
		GMDrawSettings settings = MapTileProviderList.getInstance().getDrawSettings();
		float width = settings.getStroke("STROKE_PATH").getLineWidth();
		// as the map-settings menu does it: fields by name
		GMDrawSettings.class.getField("map_path_color").set(settings, new Color(1, 2, 3, 4));
		GMDrawSettings.class.getField("map_path_linewidth").setFloat(settings, width + 2);
		GMDrawSettings.class.getField("map_border_linetype").set(settings, GMDrawSettings.setSafeLinestyle("DOT"));
		GMDrawSettings.class.getField("map_border_linetypename").set(settings, "DOT");
		// Strokes are built from the fields, so without resetStrokes getStroke would keep the old
		// width.
		settings.resetStrokes();
		assertEquals(width + 2, settings.getStroke("STROKE_PATH").getLineWidth(), 1e-6);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The dump is written as ISO-8859-1 and read back from the same bytes by initProviderList,
		// which replaces the current instance.
		try (OutputStreamWriter out = new OutputStreamWriter(bytes, StandardCharsets.ISO_8859_1)) {
			MapTileProviderList.getInstance().dump(out);
		}
		MapTileProviderList.initProviderList(new ByteArrayInputStream(bytes.toByteArray()));
		GMDrawSettings read = MapTileProviderList.getInstance().getDrawSettings();
		assertEquals(new Color(1, 2, 3, 4), read.map_path_color);
		assertEquals(width + 2, read.map_path_linewidth, 1e-6);
		assertEquals("DOT", read.map_border_linetypename);
		// The DOT style must come back as a dashed stroke, not a solid one.
		assertTrue(read.getStroke("STROKE_BORDER").getDashArray() != null);
	}

	@Test
	void editedAltitudeChangesClimbGradientAndThePathPoint() {
		Path path = new Path();
		// Points 0.001 degrees of latitude apart are about 111 m apart, rising 10 m and then 20 m.
		Position3D a = new Position3D(10.0, 46.0, 1000);
		Position3D b = new Position3D(10.0, 46.001, 1010);
		Position3D c = new Position3D(10.0, 46.002, 1030);
		path.getPoints().add(a);
		path.getPoints().add(b);
		path.getPoints().add(c);
		Profile profile = new Profile();
		profile.addPathDirect(path);
		ProfileTableModel model = new ProfileTableModel(profile, null);
		assertEquals(3, model.getRowCount());
		// Row 1 is point b: column 2 is the distance from a, about 111 m, column 4 the altitude
		// change, 10 m, and column 5 the gradient in percent, 100*10/111 ≈ 9.0.
		double part = model.getDouble(1, 2);
		assertEquals(111, part, 1.0);
		assertEquals(10.0, model.getDouble(1, 4), 0.05);
		assertEquals(100.0 * 10 / part, model.getDouble(1, 5), 0.1);

		// Column 3 takes the altitude as text and writes it into the Position3D itself, not into a
		// copy.
		model.setValueAt("1020", 1, 3);
		assertTrue(model.isChanged());
		assertEquals(1020, b.getZ(), 1e-9);
		// With b at 1020, the rise from a is 20 m and the rise on to c at 1030 is 10 m.
		assertEquals(20.0, model.getDouble(1, 4), 0.05);
		assertEquals(10.0, model.getDouble(2, 4), 0.05);
	}

	@Test
	void roadbookOptionsGoIntoTheDayAndComeBack() throws Exception {
		// A4 at 150 dpi gives 297/25.4*150 ≈ 1754 pixels for one side and 210/25.4*150 ≈ 1240 for
		// the other, as checked below.
		UserSettings.getInstance().key_PIXELCALC_PAGEFORMAT.set("A4");
		UserSettings.getInstance().key_PIXELCALC_RESOLUTION.set("150");
		Day day = Tour.createEmpty(null).getDay(0);
		SwingUtilities.invokeAndWait(() -> {
			RoadbookMapOptionDialog dialog = new RoadbookMapOptionDialog(null, day, null);
			assertEquals(1754, dialog.iWidth);
			assertEquals(1240, dialog.iHeight);
			// The string is semicolon-separated with the split count first and the split lengths,
			// space-separated, last.
			dialog.initFromDaySplitSettings("3;800;600;2;10 20.5 30");
			button(dialog, "OK").doClick();
			assertFalse(dialog.cancelled);
			assertEquals(3, dialog.countSplits);
			assertEquals(20.5, dialog.splitLengths[1], 1e-9);
		});
		// OK writes the settings back into the day, with the lengths formatted as doubles: "10"
		// becomes "10.0".
		assertEquals("3;800;600;2;10.0 20.5 30.0", day.getSplitSettings());
		// The split count is also stored in the user settings.
		assertEquals(3, UserSettings.getInstance().key_SPLIT_MAPPNG_SPLITCOUNT.getLong());
	}

	@Test
	void landmarkReplacementAndFeedbackWriteTheDatabase() throws Exception {
		DBDataSource ds = DataSetTest.sampleSource();
		// the place Kreuzstein becomes pass 1005; its paths follow
		assertTrue(LandmarkReplacementDialog.replaceLandmarks(null, ds.con, 2000004, 1005, true, "", ""));
		// Checks in turn: the pass row exists under the place's name, no path uses the old id,
		// some path uses the new one, the old place is disabled, and the replacement is recorded.
		assertEquals(1, count(ds, "SELECT COUNT(*) FROM Paesse WHERE PassID = 1005 AND Passname = 'Kreuzstein'"));
		assertEquals(0, count(ds, "SELECT COUNT(*) FROM Wege WHERE StartID = 2000004 OR EndID = 2000004"));
		assertNotEquals(0, count(ds, "SELECT COUNT(*) FROM Wege WHERE StartID = 1005 OR EndID = 1005"));
		assertEquals(1, count(ds, "SELECT COUNT(*) FROM Orte WHERE OrtsID = 2000004 AND disabled = '1'"));
		assertEquals(1, count(ds, "SELECT COUNT(*) FROM LandmarkReplacements WHERE oldID = 2000004 AND newID = 1005"));

		// Feedback for place 2000003 with kind ORTSIZE and value 7 is stored in state N.
		ds.saveFeedbackInfo(new FeedbackInfo("ORT", "ORTSIZE", 2000003, "7"));
		// The dialog filters on state 'N' and lists just the one stored row.
		SwingUtilities.invokeAndWait(() -> assertEquals(1, new FeedbackImportDialog(null, null, ds.con, "'N'").getRowCount()));
		// apply writes the value into the Size column of the place.
		assertTrue(FeedbackImportDialog.apply(ds, "ORTSIZE", 2000003, "7"));
		assertEquals(7, count(ds, "SELECT Size FROM Orte WHERE OrtsID = 2000003"));
		// For this feedback kind and value, apply reports false.
		assertFalse(FeedbackImportDialog.apply(ds, "PATHSTATE", 3, "gut"));
	}

	@Test
	void duplicateRemovalKeepsTheNewIdAndDisablesTheOldOne() throws Exception {
		DBDataSource ds = DataSetTest.sampleSource();
		// as the admin menu does it: old id Kreuzstein, new id Muehlbach
		SwingUtilities.invokeAndWait(() -> {
			LandmarkReplacementDialog dialog = new LandmarkReplacementDialog(null, null, ds.con, 1);
			// The first text field takes the old id and the second the new id.
			List<JTextField> ids = DialogJobsTest.all(dialog, JTextField.class);
			ids.get(0).setText("2000004");
			ids.get(1).setText("2000003");
			button(dialog, "OK").doClick();
		});
		assertEquals(1, count(ds, "SELECT COUNT(*) FROM Orte WHERE OrtsID = 2000004 AND disabled = '1'"));
		assertEquals(0, count(ds, "SELECT COUNT(*) FROM Orte WHERE OrtsID = 2000003 AND disabled = '1'"));
		assertEquals(0, count(ds, "SELECT COUNT(*) FROM Wege WHERE StartID = 2000004 OR EndID = 2000004"));
	}

	@Test
	void closePointsAreThinnedNotAllRemoved() throws Exception {
		// 11 points 2 m apart: each close point is measured from the last kept one
		Path path = new Path();
		// 0.000018 degrees of latitude is about 2 m, so each point is close to the one before.
		for (int i = 0; i <= 10; i++)
			path.getPoints().add(new Position3D(10.0, 46.0 + i * 0.000018, 1000 + i));
		SwingUtilities.invokeAndWait(() -> {
			PathProfileEditDialog dialog = new PathProfileEditDialog(null, path);
			dialog.onRemoveMinDistPoints();
			List<JTable> tables = DialogJobsTest.all(dialog, JTable.class);
			// Two rows are left in the first table, not zero, after thinning.
			assertEquals(2, tables.get(0).getRowCount());
			dialog.dispose();
		});
	}

	@Test
	void typedDayTitleIsNotResetByARepaint() {
		Day day = Tour.createEmpty(null).getDay(0);
		DayInfoTab tab = new DayInfoTab(null, day);
		Graphics2D g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics();
		// The panel is painted once before the title is typed and once after, so a repaint that
		// refills the field from the day would overwrite the typed text.
		tab.paintComponent(g);
		tab.txtName.setText("Rund um Bergheim");
		tab.paintComponent(g);
		assertEquals("Rund um Bergheim", tab.txtName.getText());
	}

	@Test
	void lakesTurnedOffLeaveOnlyTheBorderLakes() throws Exception {
		DBDataSource ds = DataSetTest.sampleSource();
		try (Statement stmt = ds.con.createStatement()) {
			// Two square lakes: one from x 1 to 9, and a border lake from x 11 to 19 with
			// showborder set.
			stmt.executeUpdate("INSERT INTO Lakes (ID, name, coordinates, showborder) VALUES (1, 'See', '1,1,0 9,1,0 9,9,0 1,9,0', false)");
			stmt.executeUpdate("INSERT INTO Lakes (ID, name, coordinates, showborder) VALUES (2, 'Grenzsee', '11,1,0 19,1,0 19,9,0 11,9,0', true)");
		}
		AuditService.init();
		TourenplanerEngine.getInstance().setDatasource(ds);
		DrawSettings settings = new DrawSettings();
		settings.offsety = 10;
		// An extent 20 by 10 units on a 20 by 10 pixel image gives one unit per pixel.
		settings.userextent = new Extent(new Position3D(0, 0), new Position3D(20, 10));
		settings.setShowRegionBoundaries(false);
		settings.setShowLakes(false);
		BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		new TourRoutePanel(null, null).paintLandscape(img.createGraphics(), settings);
		// Pixel (5,5) lies in the first lake and (15,5) in the border lake; with lakes turned off,
		// only the border lake is drawn.
		assertNotEquals(Lake.LAKE_COLOR.getRGB(), img.getRGB(5, 5));
		assertEquals(Lake.LAKE_COLOR.getRGB(), img.getRGB(15, 5));
	}

	/**
	 * Reads the first column of the first row as an int.
	 */
	private static int count(DBDataSource ds, String sql) throws Exception {
		try (Statement stmt = ds.con.createStatement(); ResultSet rset = stmt.executeQuery(sql)) {
			rset.next();
			return rset.getInt(1);
		}
	}

	/**
	 * Depth-first search through nested containers; returns the first button with exactly this
	 * text, or null if there is none.
	 */
	static JButton button(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof JButton && text.equals(((JButton) c).getText()))
				return (JButton) c;
			if (c instanceof Container) {
				JButton found = button((Container) c, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
