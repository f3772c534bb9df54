/*
 * Collects once, at construction, the passes of all loaded region maps that have no paths, and
 * steps through them with the < and > buttons, zooming the active map panel to each one shown. The
 * delete button disables the current pass in the database through the given connection, drops it
 * from the list and shows whatever now sits at that position. The list is never reloaded while the
 * dialog is open. The index field is the shared cursor and stays -1 while the list is empty.
 */
package de.elbelio.tourenplaner.client.gui.options;

import de.elbelio.tourenplaner.client.gui.DialogParts;
import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.RegionMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin: steps through the passes of the loaded regions that no path connects. Each is shown on
 * the map (paths with altitudes are highlighted meanwhile); it can be left, or disabled in the
 * database (disabled = '1').
 */
public class ProcessUnconnectedLandmarksDialog extends JDialog {

	private static final long serialVersionUID = -1L;
	private static final Logger LOG = LoggerFactory.getLogger(ProcessUnconnectedLandmarksDialog.class);

	private final TourenplanerApp tpa;
	private final Connection con;
	private final List<Landmark> unconnected = new ArrayList<>();
	private final JLabel lblCurrent = new JLabel(" ");
	private int index = -1;

	public ProcessUnconnectedLandmarksDialog(TourenplanerApp tpa, JFrame owner, Connection con) {
		super(owner, TPStrings.get("DLG_UNCONNECTED_TITLE"));
		this.tpa = tpa;
		this.con = con;
		unconnected.addAll(findUnconnected());

		lblCurrent.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JButton btnPrev = new JButton("<");
		JButton btnNext = new JButton(">");
		JButton btnDisable = DialogParts.button("BUTTON_DELETE", e -> onDisable());
		JButton btnClose = DialogParts.button("BUTTON_CLOSE", e -> dispose());
		btnPrev.addActionListener(e -> show(index - 1));
		btnNext.addActionListener(e -> show(index + 1));

		DialogParts.layout(this, lblCurrent, btnPrev, btnNext, btnDisable, btnClose);
		show(0);
		pack();
		setLocationRelativeTo(owner);
	}

	/** the passes of the loaded regions without any path */
	static List<Landmark> findUnconnected() {
		List<Landmark> rc = new ArrayList<>();
		for (RegionMap map : TourenplanerEngine.getLoadedMaps().getMaplist()) {
			for (Landmark mark : map.getAllLandmarks()) {
				// A pass counts when its path list is null or empty; the contains check lists a
				// landmark only once when several loaded maps hold it.
				if (mark.isPass() && (mark.getPaths() == null || mark.getPaths().isEmpty()) && !rc.contains(mark))
					rc.add(mark);
			}
		}
		return rc;
	}

	private void show(int idx) {
		if (unconnected.isEmpty()) {
			index = -1;
			lblCurrent.setText(TPStrings.get("DLG_UNCONNECTED_NONE"));
			return;
		}
		// Clamps the request into the list, so < on the first entry and > on the last stay put;
		// e.g. with 5 entries show(5) shows index 4 and the label "5 / 5: ...".
		index = Math.max(0, Math.min(unconnected.size() - 1, idx));
		Landmark mark = unconnected.get(index);
		lblCurrent.setText((index + 1) + " / " + unconnected.size() + ": " + mark.getNameAndID());
		IMapPanelInterface panel = tpa.getActiveMapPanel();
		if (panel != null) {
			panel.zoomToItem(mark);
			panel.repaintMap();
		}
	}

	private void onDisable() {
		if (index < 0)
			return;
		Landmark mark = unconnected.get(index);
		// Ids below 2000000 are updated in table Paesse, all others in Orte.
		String sql = mark.getId() < 2000000 ? "UPDATE Paesse SET disabled = '1' WHERE PassID = ?" : "UPDATE Orte SET disabled = '1' WHERE OrtsID = ?";
		try (PreparedStatement pstmt = con.prepareStatement(sql)) {
			pstmt.setLong(1, mark.getId());
			pstmt.executeUpdate();
			// Removed only after the update succeeds; show(index) then displays the following
			// entry, the new last one when the removed entry was last, or the none text once the
			// list is empty.
			unconnected.remove(index);
			show(index);
		} catch (SQLException e) {
			LOG.error("Deaktivieren von {} fehlgeschlagen", mark.getId(), e);
			JOptionPane.showMessageDialog(this, TPStrings.get("ERROR_DB_UPDATE") + "\n" + e.getMessage(), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
