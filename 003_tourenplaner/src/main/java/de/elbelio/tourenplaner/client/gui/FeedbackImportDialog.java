/*
 * The constructor turns the state filter into plain state letters, and load fills a read-only
 * table from FeedbackInfos with those states. The button handlers read the row by column index (0
 * ID, 1 type, 2 subtype, 3 object id, 4 value), so the order of the SELECT and the table columns
 * must stay the same. Show zooms the active map to the row's path or landmark. Apply writes the
 * value into the data source through apply and then sets state 'A'; Reject sets 'R'. setState
 * writes the state to the database and removes the row when the new state is not among the
 * filtered states.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;

import java.awt.Dimension;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin: the feedback in the table FeedbackInfos with the given states (e.g. "'N'" = new). A
 * feedback can be shown on the map, applied to the data (state 'A') or rejected (state 'R').
 */
public class FeedbackImportDialog extends JDialog {
	private static final long serialVersionUID = -1L;
	private static final Logger LOG = LoggerFactory.getLogger(FeedbackImportDialog.class);

	private final TourenplanerApp tpa;
	private final Connection con;
	/**
	 * Plain state letters without quotes; they are bound as query parameters, not pasted into the
	 * SQL.
	 */
	private final List<String> states = new ArrayList<>();
	/**
	 * Not editable, because edits in the table would never reach the database.
	 */
	private final DefaultTableModel model = new DefaultTableModel(new Object[] { "ID", "Typ", "Art", "Objekt", "Wert", "Datum", "Autor" }, 0) {
		private static final long serialVersionUID = -1L;

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	private final JTable table = new JTable(model);

	public FeedbackImportDialog(TourenplanerApp tpa, JFrame owner, Connection con, String stateFilter) {
		super(owner);
		this.tpa = tpa;
		this.con = con;
		// the filter is a list of quoted states, e.g. "'N'" or "'N','A'"
		for (String s : stateFilter.split(",")) {
			// E.g. "'N', 'A'" gives N and A; empty pieces are dropped, so an empty filter leaves
			// no states and load shows nothing.
			String state = s.trim().replace("'", "");
			if (!state.isEmpty())
				states.add(state);
		}
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(800, 400));

		JButton btnShow = DialogParts.button("BUTTON_SHOW", e -> onShow());
		JButton btnApply = DialogParts.button("BUTTON_APPLY", e -> onApply());
		JButton btnReject = DialogParts.button("BUTTON_REJECT", e -> setState(selectedRow(), "R"));
		JButton btnClose = DialogParts.button("BUTTON_CLOSE", e -> dispose());

		DialogParts.layout(this, scroll, btnShow, btnApply, btnReject, btnClose);
		load();
	}

	/** reads the feedback rows with the filtered states */
	void load() {
		// Cleared first, so each load replaces the rows instead of adding to them.
		model.setRowCount(0);
		if (con == null || states.isEmpty())
			return;
		StringBuilder sql = new StringBuilder(
				"SELECT ID, Type, Subtype, ObjektID, ValueString, DateReceived, Author FROM FeedbackInfos WHERE State IN (");
		// One placeholder per state, e.g. two states give "IN (?,?)".
		for (int i = 0; i < states.size(); i++)
			sql.append(i == 0 ? "?" : ",?");
		sql.append(") ORDER BY ID");
		try (PreparedStatement pstmt = con.prepareStatement(sql.toString())) {
			for (int i = 0; i < states.size(); i++)
				pstmt.setString(i + 1, states.get(i));
			try (ResultSet rset = pstmt.executeQuery()) {
				while (rset.next()) {
					// The ids are stored as Long, which the casts in the handlers rely on; by JDBC
					// rules getLong gives 0 for SQL NULL.
					model.addRow(new Object[] { rset.getLong(1), rset.getString(2), rset.getString(3), rset.getLong(4),
							rset.getString(5), rset.getString(6), rset.getLong(7) });
				}
			}
		} catch (SQLException e) {
			LOG.error("FeedbackInfos nicht lesbar", e);
		}
	}

	int getRowCount() {
		return model.getRowCount();
	}

	private int selectedRow() {
		int row = table.getSelectedRow();
		// The warning is shown here, and -1 is still returned so each caller stops on its own.
		if (row < 0) {
			JOptionPane.showMessageDialog(this, TPStrings.get("ERROR_NOTHING_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE);
		}
		return row;
	}

	private void onShow() {
		int row = selectedRow();
		if (row < 0)
			return;
		String type = (String) model.getValueAt(row, 1);
		long id = (Long) model.getValueAt(row, 3);
		IMapPanelInterface panel = tpa.getActiveMapPanel();
		if (panel == null)
			return;
		// A "PFAD" row replaces the path selection with that path and zooms to its extent; every
		// other type is looked up as a landmark.
		if ("PFAD".equals(type)) {
			Path path = TourenplanerEngine.getPathByID(id);
			if (path != null) {
				tpa.uiState.getSelectedPaths().clear();
				tpa.uiState.getSelectedPaths().add(path);
				panel.zoomTo(path.getExtent());
			}
		} else {
			Landmark mark = TourenplanerEngine.getLandmarkByID(id);
			if (mark != null)
				panel.zoomToItem(mark);
		}
		panel.repaintMap();
	}

	private void onApply() {
		int row = selectedRow();
		if (row < 0)
			return;
		// Subtype from column 2, object id from column 3, value string from column 4.
		if (apply(tpa.getDataSource(), (String) model.getValueAt(row, 2), (Long) model.getValueAt(row, 3), (String) model.getValueAt(row, 4))) {
			// The state changes only when apply succeeds; on failure the user is warned and the
			// row keeps its state.
			setState(row, "A");
		} else {
			JOptionPane.showMessageDialog(this, TPStrings.get("ERROR_FEEDBACK_APPLY"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Writes one feedback value into the data source. Kinds without a setter (e.g. PATHNOTSPLIT)
	 * need manual work and count as done.
	 */
	static boolean apply(TourenplanerDataSource ds, String subtype, long id, String value) {
		try {
			switch (subtype) {
			case "ORTSIZE":
				return ds.setLandmarkSize(id, Integer.parseInt(value.trim()));
			case "ORTHOEHE": {
				// Height and text are split at "]_[" into at most two parts, e.g. "812]_[measured"
				// gives height 812 and text "measured", and "812" gives text "".
				String[] parts = value.split("\\]_\\[", 2);
				return ds.setLandmarkHeight(id, Integer.parseInt(parts[0].trim()), parts.length > 1 ? parts[1] : "");
			}
			case "PATHSTATE":
				return ds.setPathState(id, Integer.parseInt(value.trim()));
			case "PATH_FERRY":
				return ds.setPathFerry(id, Integer.parseInt(value.trim()));
			case "PATH_ONEWAY":
				return ds.setPathOneWay(id, Integer.parseInt(value.trim()));
			case "PATH_FORBIDDEN":
				return ds.setPathForbidden(id, Integer.parseInt(value.trim()));
			case "PATH_EXCLUDEFROMROUTING":
				return ds.setPathExcludeFromRouting(id, Integer.parseInt(value.trim()));
			default:
				return true;
			}
		} catch (NumberFormatException e) {
			// E.g. "12.5" for an integer setter ends here and returns false, so the row is not
			// marked applied.
			LOG.error("Feedback {} {} nicht lesbar: {}", subtype, id, value);
			return false;
		}
	}

	private void setState(int row, String state) {
		// -1 from selectedRow means nothing was selected, and no update runs.
		if (row < 0)
			return;
		try (PreparedStatement pstmt = con.prepareStatement("UPDATE FeedbackInfos SET State = ? WHERE ID = ?")) {
			pstmt.setString(1, state);
			pstmt.setLong(2, (Long) model.getValueAt(row, 0));
			pstmt.executeUpdate();
			// With filter "'N'", setting 'A' or 'R' removes the row; if the new state is in the
			// filter the row stays visible.
			if (!states.contains(state))
				model.removeRow(row);
		} catch (SQLException e) {
			// On a database error the row stays in the table.
			LOG.error("Status nicht gesetzt", e);
		}
	}
}
