package de.elbelio.tourenplaner.client.gui;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;

/**
 * The waypoints of a whole tour as a table (day, km from the tour start, name, altitude, climb).
 * Selecting a row marks the waypoint in the profile.
 */
public class TourItemList extends JPanel {
	private static final long serialVersionUID = -1;

	private static final DecimalFormat fmtDistance = new DecimalFormat("###,##0.0");
	private static final DecimalFormat fmtAltitude = new DecimalFormat("###,##0");

	private final ProfilePanel profilepanel;
	private final TourRoutePanel routepanel;
	/** with true only the km and name columns are shown */
	private final boolean compact;

	private final List<TourItem> items = new ArrayList<>();
	private final StringRowsTableModel model;
	private final JTable table;

	public TourItemList(ProfilePanel profilepanel, TourRoutePanel routepanel, boolean compact) {
		super(new BorderLayout());
		this.profilepanel = profilepanel;
		this.routepanel = routepanel;
		this.compact = compact;
		if (compact) {
			model = new StringRowsTableModel(new String[] { "km", TPStrings.get("LABEL_NAME") });
		} else {
			model = new StringRowsTableModel(new String[] { TPStrings.get("MENU_DAY"), "km", TPStrings.get("LABEL_NAME"),
					TPStrings.get("COMMON_ALTITIUDE") + " (m)", TPStrings.get("LABEL_CLIMB") + " (Hm)" });
		}
		table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(e -> {
			if (e.getValueIsAdjusting())
				return;
			int row = table.getSelectedRow();
			this.profilepanel.setCurrentItem(row >= 0 && row < items.size() ? items.get(row) : null);
			this.profilepanel.repaint();
			this.routepanel.repaint();
		});
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/**
	 * Fills the list from the tour. Waypoints without a name are listed only with showUnnamed.
	 * The table is only rebuilt when its content changed, so the selection stays.
	 */
	public void setData(Tour tour, boolean showUnnamed) {
		List<TourItem> newItems = new ArrayList<>();
		List<String[]> newRows = new ArrayList<>();
		double offset = 0.0;
		double climbOffset = 0.0;
		if (tour != null) {
			for (Day day : tour.getDays()) {
				for (TourItem item : day.getTourItems()) {
					String name = getName(item);
					if (name == null && !showUnnamed)
						continue;
					if (name == null)
						name = item.getLandmark().getNameOrID();
					String km = fmtDistance.format(offset + item.getDistance());
					newItems.add(item);
					if (compact) {
						newRows.add(new String[] { km, name });
					} else {
						newRows.add(new String[] { String.valueOf(day.getDaynumber()), km, name,
								fmtAltitude.format(item.getLandmark().getAltitude()),
								fmtAltitude.format(climbOffset + item.getTotalclimb()) });
					}
				}
				offset += day.getLength();
				climbOffset += day.getTotalclimb();
			}
		}
		items.clear();
		items.addAll(newItems);
		model.setRows(newRows);
	}

	/** the name shown for a waypoint, null if it has none */
	private static String getName(TourItem item) {
		if (item.getCustomName() != null && !item.getCustomName().isEmpty())
			return item.getCustomName();
		if (item.getLandmark().hasName())
			return item.getLandmark().getName();
		return null;
	}

	/** the list with a header row, columns separated by colSep, rows ended by rowSep */
	public String getContent(String colSep, String rowSep) {
		StringBuilder sb = new StringBuilder();
		sb.append(String.join(colSep, model.header)).append(rowSep);
		for (String[] row : model.getRows()) {
			sb.append(String.join(colSep, row)).append(rowSep);
		}
		return sb.toString();
	}

	/** writes the list to a text file (ISO-8859-1), columns separated by sep */
	public void saveToFile(File file, String sep) {
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.ISO_8859_1)) {
			out.write(getContent(sep, TourenplanerApp.LINEFEED));
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, TPStrings.get("ERROR_SAVE_FILE") + ": " + e.getMessage(),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
		}
	}
}
