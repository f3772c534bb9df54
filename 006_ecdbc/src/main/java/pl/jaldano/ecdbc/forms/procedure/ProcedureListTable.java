/*
 * Shows an operation's procedures with the first column centered. When the model has exactly two
 * columns, the first is made just wide enough for three wide characters and the rest of the table
 * width goes to the second column.
 */
package pl.jaldano.ecdbc.forms.procedure;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import pl.jaldano.ecdbc.forms.db.DBTable;

/**
 * Table to show operation procedures
 * 
 */
public class ProcedureListTable extends DBTable {
    DefaultTableCellRenderer tcr = new DefaultTableCellRenderer();

    public ProcedureListTable() {
        super();
        this.tcr.setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        // Only column 0 uses the centered renderer; other columns keep the table's default
        // renderer.
        if (column == 0) {
            return this.tcr;
        }
        else {
            return super.getCellRenderer(row, column);
        }
    }

    @Override
    public void doLayout() {
        // set column width 
        if (getModel().getColumnCount() == 2) {
            // table width
            int tableWidth = this.getWidth();
            // priority column width
            int dateColumnWidth = this.getFontMetrics(this.getFont()).stringWidth("WWW");
            // name column width
            int nameColumnWidth = tableWidth - dateColumnWidth;
            // apply preferred widths
            getColumnModel().getColumn(0).setPreferredWidth(dateColumnWidth);
            getColumnModel().getColumn(1).setPreferredWidth(nameColumnWidth);
        }
        // Widths are set before the standard layout so it uses them; e.g. a 400-pixel table with a
        // 30-pixel "WWW" gives columns of 30 and 370.
        super.doLayout();
    }
}
