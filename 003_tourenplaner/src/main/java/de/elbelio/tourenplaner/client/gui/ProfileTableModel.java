/*
 * Adapts a Profile to a JTable. Each row is computed on demand from a point and the point before
 * it, so the first row has no part length, climb or gradient. Only the altitude column takes
 * edits. setValueAt writes the new altitude into the profile point and its source point, marks the
 * model changed and asks the owning dialog to redraw. Numbers are formatted with German symbols,
 * and getDouble reverses that formatting.
 */
package de.elbelio.tourenplaner.client.gui;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.table.AbstractTableModel;

import de.elbelio.tourenplaner.client.gui.dialog.PathProfileEditDialog;
import de.elbelio.tourenplaner.common.tour.Profile;
import de.elbelio.tourenplaner.common.tour.ProfilePoint;

/**
 * The points of a profile as table rows: number, distance (km), length of the part before the
 * point (m), altitude (m), climb of that part (m) and its gradient (%). The altitude can be edited.
 */
public class ProfileTableModel extends AbstractTableModel {
    private static final long serialVersionUID = -1L;

    private static final String[] COLUMNS = { "Nr", "km", "Teil (m)", "Höhe", "Hm", "%" };
    private static final int COL_ALTITUDE = 3;

    /**
     * German symbols put a comma as the decimal separator, e.g. 12.3456 km is shown as "12,346".
     */
    private final DecimalFormat fmtKm = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.GERMANY));
    private final DecimalFormat fmtOne = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.GERMANY));

    private final Profile profile;
    private final PathProfileEditDialog dialog;
    /**
     * Set by every accepted altitude edit; only setIsChanged resets it.
     */
    private boolean changed = false;

    public ProfileTableModel(Profile profile, PathProfileEditDialog dialog) {
        this.profile = profile;
        this.dialog = dialog;
    }

    @Override
    public int getRowCount() {
        return profile.getSize();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return columnIndex == COL_ALTITUDE;
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Rows outside the profile give an empty cell instead of an exception.
        if (row < 0 || row >= profile.getSize()) {
            return null;
        }
        ProfilePoint point = profile.get(row);
        ProfilePoint before = row > 0 ? profile.get(row - 1) : null;
        switch (col) {
        case 0:
            return Integer.toString(row + 1);
        case 1:
            return fmtKm.format(point.getDistance());
        case 2:
            // Example: points at 1.200 km and 1.450 km give a part of "250,0" m.
            return before == null ? null : fmtOne.format(partLength(before, point));
        case 3:
            return fmtOne.format(point.getAltitude());
        case 4:
            return before == null ? null : fmtOne.format(point.getAltitude() - before.getAltitude());
        case 5:
            if (before == null) {
                return null;
            }
            double len = partLength(before, point);
            // Gradient = climb × 100 / part length. A 20 m climb over 250 m gives "8,0". Two
            // points at the same distance leave the cell empty instead of dividing by zero.
            return len <= 0 ? null : fmtOne.format((point.getAltitude() - before.getAltitude()) * 100.0 / len);
        default:
            return null;
        }
    }

    /** length in m of the part between two points (distances are in km) */
    private static double partLength(ProfilePoint before, ProfilePoint point) {
        // The distances are in km, so their difference is multiplied by 1000.
        return (point.getDistance() - before.getDistance()) * 1000.0;
    }

    /** the value of a cell as a number; null if the cell is empty */
    public Double getDouble(int row, int col) {
        Object val = getValueAt(row, col);
        if (val == null) {
            return null;
        }
        // Undoes the German format: grouping dots are dropped, then the comma becomes a dot, so
        // "8,0" gives 8.0.
        return Double.parseDouble(((String) val).replace(".", "").replace(',', '.'));
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        // Any column other than the altitude, and null values, are ignored.
        if (col != COL_ALTITUDE || value == null) {
            return;
        }
        double altitude;
        try {
            // A decimal comma or a decimal point is accepted; text that is not a number leaves the
            // altitude unchanged without a message.
            altitude = Double.parseDouble(value.toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return;
        }
        ProfilePoint point = profile.get(row);
        point.setAltitude(altitude);
        // When present, the source point gets the same altitude as its Z, so both hold the same
        // value.
        if (point.getSrcPoint() != null) {
            point.getSrcPoint().setZ(altitude);
        }
        changed = true;
        // the next rows' climb and gradient change with it
        fireTableRowsUpdated(row, Math.min(row + 1, profile.getSize() - 1));
        // Without a dialog, only the table itself refreshes.
        if (dialog != null) {
            dialog.updateView();
        }
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * Fires a full data change so the whole table repaints.
     */
    public void setIsChanged(boolean changed) {
        this.changed = changed;
        fireTableDataChanged();
    }
}
