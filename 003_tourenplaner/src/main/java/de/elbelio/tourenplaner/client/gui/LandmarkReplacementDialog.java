package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;

import java.awt.Component;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin work on landmarks and paths by id, in the database of the connection. Modes:
 * 0 replace a landmark by another one, 1 remove a duplicate landmark, 2 find a landmark,
 * 3 delete (disable) a landmark, 4 find a path.
 * <p>
 * Landmark ids below 2,000,000 are passes (table Paesse), the others places (table Orte).
 */
public class LandmarkReplacementDialog extends JDialog {
	private static final long serialVersionUID = -1L;
	private static final Logger LOG = LoggerFactory.getLogger(LandmarkReplacementDialog.class);

	private final TourenplanerApp tpa;
	private final Connection con;
	private final int mode;
	private final JTextField txtId1 = new JTextField(10);
	private final JTextField txtId2 = new JTextField(10);
	private final JCheckBox chkCreateEntry = new JCheckBox(TPStrings.get("DLG_REPLACE_CREATEENTRY"), true);

	public LandmarkReplacementDialog(TourenplanerApp tpa, JFrame owner, Connection con, int mode) {
		super(owner);
		this.tpa = tpa;
		this.con = con;
		this.mode = mode;

		JPanel fields = DialogParts.form();
		fields.add(new JLabel(TPStrings.get("DLG_REPLACE_MODE_" + mode)));
		fields.add(new JLabel(""));
		fields.add(new JLabel(TPStrings.get(mode == 4 ? "DLG_REPLACE_PATHID" : (mode <= 1 ? "DLG_REPLACE_OLDID" : "DLG_REPLACE_ID")) + ":"));
		fields.add(txtId1);
		if (mode <= 1) {
			fields.add(new JLabel(TPStrings.get("DLG_REPLACE_NEWID") + ":"));
			fields.add(txtId2);
		}
		if (mode == 0) {
			fields.add(chkCreateEntry);
			fields.add(new JLabel(""));
		}

		JButton btnOK = DialogParts.button("BUTTON_OK", e -> onOK());
		JButton btnCancel = DialogParts.button("BUTTON_CANCEL", e -> dispose());

		DialogParts.layout(this, fields, btnOK, btnCancel);
		setLocationRelativeTo(owner);
	}

	private void onOK() {
		long id1, id2 = 0;
		try {
			id1 = Long.parseLong(txtId1.getText().trim());
			if (mode <= 1)
				id2 = Long.parseLong(txtId2.getText().trim());
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this, TPStrings.get("ERROR_NUMBER_INVALID"), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		boolean ok = true;
		switch (mode) {
		case 0:
			ok = replaceLandmarks(this, con, id1, id2, chkCreateEntry.isSelected(), "", "");
			break;
		case 1:
			ok = removeDuplicate(this, con, id2, id1);
			break;
		case 2: {
			Landmark mark = TourenplanerEngine.getLandmarkByID(id1);
			ok = mark != null;
			if (ok && tpa.getActiveMapPanel() != null)
				tpa.getActiveMapPanel().zoomToItem(mark);
			break;
		}
		case 3:
			ok = disableLandmark(this, con, id1);
			break;
		case 4: {
			Path path = TourenplanerEngine.getPathByID(id1);
			ok = path != null;
			if (ok && tpa.getActiveMapPanel() != null) {
				tpa.uiState.getSelectedPaths().clear();
				tpa.uiState.getSelectedPaths().add(path);
				tpa.getActiveMapPanel().zoomTo(path.getExtent());
			}
			break;
		}
		default:
			break;
		}
		if (!ok) {
			JOptionPane.showMessageDialog(this, TPStrings.get(mode == 2 || mode == 4 ? "ERROR_ID_NOTFOUND" : "ERROR_DB_UPDATE"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		dispose();
	}

	/**
	 * Replaces landmark oldId by newId in the database: paths starting or ending at oldId are moved
	 * to newId. If newId is a pass that does not exist yet and oldId is a place, the pass is made
	 * from the place, and the place is disabled. With createEntry, a row in LandmarkReplacements
	 * keeps the replacement (tours saved with the old id still load). A non-empty newName or
	 * alternativeNames is written to the new landmark.
	 *
	 * @param parent component for error messages, may be null
	 * @return true if all statements ran
	 */
	public static boolean replaceLandmarks(Component parent, Connection con, long oldId, long newId, boolean createEntry,
			String newName, String alternativeNames) {
		try {
			boolean autoCommit = con.getAutoCommit();
			con.setAutoCommit(false);
			try {
				try (PreparedStatement pstmt = con.prepareStatement("UPDATE Wege SET StartID = ? WHERE StartID = ?")) {
					pstmt.setLong(1, newId);
					pstmt.setLong(2, oldId);
					pstmt.executeUpdate();
				}
				try (PreparedStatement pstmt = con.prepareStatement("UPDATE Wege SET EndID = ? WHERE EndID = ?")) {
					pstmt.setLong(1, newId);
					pstmt.setLong(2, oldId);
					pstmt.executeUpdate();
				}
				if (newId < 2000000 && oldId >= 2000000 && !exists(con, newId)) {
					try (PreparedStatement pstmt = con.prepareStatement(
							"INSERT INTO Paesse (PassID, Passname, Longitude, Latitude, Hoehe, Size, AlternativeNames, Region) "
									+ "SELECT ?, Ortsname, Longitude, Latitude, Hoehe, Size, AlternativeNames, Region FROM Orte WHERE OrtsID = ?")) {
						pstmt.setLong(1, newId);
						pstmt.setLong(2, oldId);
						pstmt.executeUpdate();
					}
					setDisabled(con, oldId);
				}
				if (newName != null && !newName.isEmpty()) {
					String sql = newId < 2000000 ? "UPDATE Paesse SET Passname = ? WHERE PassID = ?" : "UPDATE Orte SET Ortsname = ? WHERE OrtsID = ?";
					try (PreparedStatement pstmt = con.prepareStatement(sql)) {
						pstmt.setString(1, newName);
						pstmt.setLong(2, newId);
						pstmt.executeUpdate();
					}
				}
				if (alternativeNames != null && !alternativeNames.isEmpty()) {
					String sql = newId < 2000000 ? "UPDATE Paesse SET AlternativeNames = ? WHERE PassID = ?"
							: "UPDATE Orte SET AlternativeNames = ? WHERE OrtsID = ?";
					try (PreparedStatement pstmt = con.prepareStatement(sql)) {
						pstmt.setString(1, alternativeNames);
						pstmt.setLong(2, newId);
						pstmt.executeUpdate();
					}
				}
				if (createEntry) {
					try (PreparedStatement pstmt = con.prepareStatement("INSERT INTO LandmarkReplacements (oldID, newID) VALUES (?, ?)")) {
						pstmt.setLong(1, oldId);
						pstmt.setLong(2, newId);
						pstmt.executeUpdate();
					}
				}
				con.commit();
			} catch (SQLException e) {
				con.rollback();
				throw e;
			} finally {
				con.setAutoCommit(autoCommit);
			}
			return true;
		} catch (SQLException e) {
			LOG.error("Umschlüsseln von {} nach {} fehlgeschlagen", oldId, newId, e);
			showError(parent, e);
			return false;
		}
	}

	/**
	 * Removes landmark duplicateId that lies on the same spot as keepId: its paths are moved to
	 * keepId, a replacement entry is made and the duplicate is disabled.
	 */
	public static boolean removeDuplicate(Component parent, Connection con, long keepId, long duplicateId) {
		if (!replaceLandmarks(parent, con, duplicateId, keepId, true, "", ""))
			return false;
		return disableLandmark(parent, con, duplicateId);
	}

	/** sets disabled = '1' on a pass or place */
	static boolean disableLandmark(Component parent, Connection con, long id) {
		try {
			return setDisabled(con, id) > 0;
		} catch (SQLException e) {
			LOG.error("Deaktivieren von {} fehlgeschlagen", id, e);
			showError(parent, e);
			return false;
		}
	}

	private static int setDisabled(Connection con, long id) throws SQLException {
		String sql = id < 2000000 ? "UPDATE Paesse SET disabled = '1' WHERE PassID = ?" : "UPDATE Orte SET disabled = '1' WHERE OrtsID = ?";
		try (PreparedStatement pstmt = con.prepareStatement(sql)) {
			pstmt.setLong(1, id);
			return pstmt.executeUpdate();
		}
	}

	private static boolean exists(Connection con, long passId) throws SQLException {
		try (PreparedStatement pstmt = con.prepareStatement("SELECT PassID FROM Paesse WHERE PassID = ?")) {
			pstmt.setLong(1, passId);
			try (ResultSet rset = pstmt.executeQuery()) {
				return rset.next();
			}
		}
	}

	private static void showError(Component parent, SQLException e) {
		if (parent != null) {
			JOptionPane.showMessageDialog(parent, TPStrings.get("ERROR_DB_UPDATE") + "\n" + e.getMessage(), TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
