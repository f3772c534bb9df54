/*
 * The table lists only the tour items of the day that have a GPS marker type, one row each with
 * distance, name, type and altitude. setDay and onDayChange both run refresh, which rebuilds every
 * row from day.getTourItems() and swaps them into the model in one call, so the table always
 * matches the day's latest state.
 */
package de.elbelio.tourenplaner.client.gui;

import java.awt.BorderLayout;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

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
	private final StringRowsTableModel model = new StringRowsTableModel(new String[] { "km", TPStrings.get("LABEL_NAME"),
			TPStrings.get("LABEL_TYPE"), TPStrings.get("COMMON_ALTITIUDE") + " (m)" });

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
		List<String[]> rows = new ArrayList<>();
		// With no day the table is emptied.
		if (day != null) {
			for (TourItem item : day.getTourItems()) {
				if (item.getGPSMarkerType() == null)
					continue;
				String name;
				// The name is the GPS name if it is valid, else the custom name, else the
				// landmark's name or id.
				if (OtherUtils.isValid(item.getGPSName()))
					name = item.getGPSName();
				else if (item.getCustomName() != null)
					name = item.getCustomName();
				else
					name = item.getLandmark().getNameOrID();
				// Distance gets one decimal and altitude whole metres, e.g. distance 12345.67
				// gives "12,345.7" and altitude 812.6 gives "813" in an English locale.
				rows.add(new String[] { fmtDistance.format(item.getDistance()), name, item.getGPSMarkerType(),
						fmtAltitude.format(item.getLandmark().getAltitude()) });
			}
		}
		model.setRows(rows);
	}
}
