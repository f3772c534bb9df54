package pl.jaldano.ecdbc.forms.patient;

import java.awt.Color;
import java.awt.Component;
import java.sql.SQLException;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import pl.jaldano.ecdbc.EcdbcMsg;
import pl.jaldano.ecdbc.forms.db.DBTable;

/**
 * The list of patients: names (or local IDs) with invalid patients shown in red, searched by the
 * first letters of the shown text.
 */
@SuppressWarnings("serial")
public class PatientListTable extends DBTable {

    DefaultTableCellRenderer tcr = new DefaultTableCellRenderer() {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            boolean valid = !(value instanceof PatientListCellValue) || ((PatientListCellValue) value).isValid();
            if (!valid)
                c.setForeground(Color.RED);
            else if (isSelected)
                c.setForeground(table.getSelectionForeground());
            else
                c.setForeground(table.getForeground());
            return c;
        }
    };

    public PatientListTable() {
        getDBTableModel2().setDBCellValueCreator(new PatientListCellValueCreator());
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        return tcr;
    }

    /**
     * Selects the first patient whose shown text starts with the given text (case ignored).
     */
    public void findPatient(String text) {
        String prefix = text == null ? "" : text.toUpperCase();
        for (int row = 0; row < getRowCount(); row++) {
            Object value = getValueAt(row, 0);
            if (value != null && value.toString().toUpperCase().startsWith(prefix)) {
                selectRow(row);
                return;
            }
        }
    }

    /**
     * Selects the row of the given patient.
     */
    public void findPatient(PatientID patientID) {
        try {
            for (int row = 0; row < getRowCount(); row++) {
                if (patientID.equals(getDBRowID(row))) {
                    selectRow(row);
                    return;
                }
            }
        } catch (SQLException e) {
            EcdbcMsg.nonCriticalError(this, "PLT_63", EcdbcMsg.getSQLExceptionMessages(e));
        }
    }

    /**
     * Requeries the list (e.g. to show new validity) and selects the same patient again, without
     * telling the selection listeners.
     */
    public void requeryKeepSelection() {
        PatientID patientID = null;
        try {
            if (getSelectedRow() != -1)
                patientID = (PatientID) getDBRowID();
        } catch (SQLException e) {
            EcdbcMsg.nonCriticalError(this, "PLT_80", EcdbcMsg.getSQLExceptionMessages(e));
        }
        setSelectionLock(true);
        try {
            requery();
            if (patientID != null)
                findPatient(patientID);
        } finally {
            setSelectionLock(false);
        }
    }

    private void selectRow(int row) {
        setRowSelectionInterval(row, row);
        scrollRectToVisible(getCellRect(row, 0, true));
    }
}
