package de.elbelio.tourenplaner.client.gui;

import java.awt.BorderLayout;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.DayListener;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.OtherUtils;

/**
 * The course points of one day: the waypoints that carry a GPS marker type and go into the
 * course-point list of the GPS exports.
 */
public class DayWaypointTab extends JPanel implements DayListener {
	private static final long serialVersionUID = -1;

	private static final DecimalFormat fmtDistance = new DecimalFormat("###,##0.0");
	private static final DecimalFormat fmtAltitude = new DecimalFormat("###,##0");

	private Day day;
	private final List<String[]> rows = new ArrayList<>();
	private final String[] header = { "km", TPStrings.get("LABEL_NAME"), TPStrings.get("LABEL_TYPE"),
			TPStrings.get("COMMON_ALTITIUDE") + " (m)" };

	private final AbstractTableModel model = new AbstractTableModel() {
		private static final long serialVersionUID = -1;

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		public int getColumnCount() {
			return header.length;
		}

		@Override
		public String getColumnName(int column) {
			return header[column];
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			return rows.get(rowIndex)[columnIndex];
		}
	};

	public DayWaypointTab(Day day) {
		super(new BorderLayout());
		add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
		setDay(day);
	}

	public void setDay(Day day) {
		this.day = day;
		refresh();
	}

	@Override
	public void onDayChange(Day day) {
		refresh();
	}

	private void refresh() {
		rows.clear();
		if (day != null) {
			for (TourItem item : day.getTourItems()) {
				if (item.getGPSMarkerType() == null)
					continue;
				String name;
				if (OtherUtils.isValid(item.getGPSName()))
					name = item.getGPSName();
				else if (item.getCustomName() != null)
					name = item.getCustomName();
				else
					name = item.getLandmark().getNameOrID();
				rows.add(new String[] { fmtDistance.format(item.getDistance()), name, item.getGPSMarkerType(),
						fmtAltitude.format(item.getLandmark().getAltitude()) });
			}
		}
		model.fireTableDataChanged();
	}
}
