package de.elbelio.tourenplaner.client;

import static de.elbelio.tourenplaner.client.DialogJobsTest.all;
import static de.elbelio.tourenplaner.client.DialogJobsTest.find;
import static de.elbelio.tourenplaner.client.DialogJobsTest.onEdt;
import static de.elbelio.tourenplaner.client.DialogJobsTest.open;
import static de.elbelio.tourenplaner.client.TourenplanerAppTest.clickMenu;
import static de.elbelio.tourenplaner.client.TourenplanerAppTest.edt;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.options.MapsforgeSettingsDialog;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mapsforge.map.awt.graphics.AwtGraphicFactory;

/**
 * View settings: the offline mapsforge map, set up with a map file of the sample data set's roads
 * (made with the mapsforge map writer, see README). Needs a display (xvfb-run).
 */
class OfflineMapJobTest {
	@TempDir
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		TourenplanerAppTest.startPlanner();
	}

	@Test
	void offlineMapShowsTheRoadsOfTheMapFile() throws Exception {
		File maps = new File(dir, "maps");
		maps.mkdirs();
		try (InputStream in = getClass().getResourceAsStream("sample-data.map")) {
			Files.copy(in, new File(maps, "sample-data.map").toPath());
		}
		String online = TourenplanerAppTest.tpa.currentMapTileProvider.name;
		// View → Karte wählen → Offline-Karten einrichten: the maps folder, then the map with the default theme
		MapsforgeSettingsDialog dialog = open(MapsforgeSettingsDialog.class, TPStrings.get("MENU_VIEW_MAPSFORGE_CONFIGURE"));
		edt(() -> {
			all(dialog, JTextField.class).get(0).setText(maps.getPath());
			((AbstractButton) find(dialog, TPStrings.get("BUTTON_OK"))).doClick();
			clickMenu(TPStrings.get("MENU_VIEW_MAPSFORGE", "DEFAULT"));
			clickMenu(TPStrings.get("MENU_AUSSCHNITT_REGION"), "Nordtal");
		});
		try {
			GMMapPanel panel = (GMMapPanel) TourenplanerAppTest.tpa.getActiveMapPanel();
			int[] rgb = new int[2];
			long until = System.currentTimeMillis() + 30000;
			do {
				Thread.sleep(200);
				onEdt(() -> {
					panel.paintImmediately(0, 0, panel.getWidth(), panel.getHeight());
					BufferedImage img = AwtGraphicFactory.getBitmap(background(panel));
					// the road from Auendorf to Bergheim passes 10.16, 46.91; no road runs near 10.3, 46.8
					Point2D.Double road = panel.userToScreen(new Point2D.Double(10.16, 46.91));
					Point2D.Double field = panel.userToScreen(new Point2D.Double(10.3, 46.8));
					rgb[1] = img.getRGB((int) field.x, (int) field.y);
					// the road's line is thin: a pixel near the point that is not the land's
					rgb[0] = rgb[1];
					for (int dx = -3; dx <= 3; dx++)
						for (int dy = -3; dy <= 3; dy++)
							if (img.getRGB((int) road.x + dx, (int) road.y + dy) != rgb[1])
								rgb[0] = img.getRGB((int) road.x + dx, (int) road.y + dy);
					return null;
				});
			} while ((rgb[0] == rgb[1] || rgb[1] == 0xffffffff) && System.currentTimeMillis() < until);
			assertNotEquals(0xffffffff, rgb[1], "the map's land is drawn");
			assertNotEquals(rgb[1], rgb[0], "the road is drawn");
		} finally {
			// back over the online tiles, so that switching the map view leads there again
			edt(() -> {
				clickMenu(online);
				clickMenu(TPStrings.get("MENU_VIEW_CLASSIC"));
			});
		}
	}

	/** the panel's mapsforge layer (the planner's own drawing lies in another buffer) */
	static org.mapsforge.core.graphics.Bitmap background(GMMapPanel panel) throws Exception {
		java.lang.reflect.Field f = GMMapPanel.class.getDeclaredField("backgroundBuf");
		f.setAccessible(true);
		return ((de.elbelio.tourenplaner.client.gui.WindowBuffer.MFWindowBuffer) f.get(panel)).getMapsforgeBuf();
	}
}
