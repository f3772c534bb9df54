/*
 * Non-modal dialog listing a path's figures as label/value rows. setPathInfo builds a PathInfo
 * from the path, replaces every row, then revalidates and packs so the dialog fits the new texts.
 * Close only hides the dialog, so the same instance can be refreshed and shown again.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.PathInfo;

import java.awt.GridLayout;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Admin: the data of the selected path (ids, length, points, altitudes, gradients, author,
 * state). setPathInfo refreshes it while it is open.
 */
public class PathInfoDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	private static final DecimalFormat fmt1 = new DecimalFormat("###,##0.0");
	private static final DecimalFormat fmt0 = new DecimalFormat("###,##0");

	/**
	 * With 0 rows, the GridLayout grows with each added component; the two columns pair each label
	 * with its value.
	 */
	private final JPanel values = new JPanel(new GridLayout(0, 2, 10, 3));

	public PathInfoDialog(JFrame owner) {
		super(owner, TPStrings.get("DLG_PATHINFO_TITLE"));
		values.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JButton btnClose = DialogParts.button("BUTTON_CLOSE", e -> setVisible(false));
		DialogParts.layout(this, values, btnClose);
	}

	public void setPathInfo(Path path) {
		PathInfo info = new PathInfo(path);
		// The old rows are removed first; otherwise every call would append another full set.
		values.removeAll();
		add("ID", String.valueOf(info.pathid));
		add("Start", info.startid + " " + info.startname);
		add("Ziel", info.endid + " " + info.endname);
		add(TPStrings.get("LABEL_TOTAL_LENGTH"), fmt1.format(info.length) + " km");
		add("Punkte", info.pointcount + " (" + fmt1.format(info.precision) + " / km)");
		add("Serpentinität", fmt1.format(info.serpentinitaet));
		add(TPStrings.get("LABEL_CLIMB") + " Start → Ziel", fmt0.format(info.ascent1) + " Hm");
		add(TPStrings.get("LABEL_CLIMB") + " Ziel → Start", fmt0.format(info.ascent2) + " Hm");
		// The altitude range is shown only when the path has height information, otherwise a dash.
		add("Höhen", info.hasHeightInformation ? fmt0.format(info.minHeight) + " - " + fmt0.format(info.maxHeight) + " m" : "-");
		// avgGradient is divided by 10 before being shown as a percentage, so a stored 45 is shown
		// as 4.5 (with the locale's decimal separator).
		add("Ø " + TPStrings.get("LABEL_GRADIENT"), fmt1.format(info.avgGradient / 10.0) + " %");
		add("Autor", info.author == null ? "-" : info.author);
		add("Status", info.state);
		values.revalidate();
		// pack resizes the dialog to the widths of the new labels.
		pack();
	}

	private void add(String label, String value) {
		values.add(new JLabel(label + ":"));
		values.add(new JLabel(value));
	}
}
