/*
 * Table for the operation list that centres column 0. When the model has two columns, it sizes
 * column 0 to fit a date-shaped sample and gives the rest of the width to column 1.
 */
package pl.jaldano.ecdbc.forms.operation;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import pl.jaldano.ecdbc.forms.db.DBTable;

public class OperationListTable extends DBTable {

    DefaultTableCellRenderer tcr = new DefaultTableCellRenderer();

    public OperationListTable() {
        tcr.setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        if (column == 0) {
            return tcr;
        } else {
            return super.getCellRenderer(row, column);
        }
    }

    @Override
    public void doLayout() {
        if (this.getModel().getColumnCount() == 2) {
            int tableWidth = this.getWidth();
            // The width of a ten-character sample in the table's font sets the date column. The
            // preferred widths are set before super.doLayout so that the layout applies them.
            int dateColumnWidth = this.getFontMetrics(this.getFont()).stringWidth("WWWW-WW-WW");
            int nameColumnWidth = tableWidth - dateColumnWidth;
            
            this.getColumnModel().getColumn(0).setPreferredWidth(dateColumnWidth);
            this.getColumnModel().getColumn(1).setPreferredWidth(nameColumnWidth);
        }
        super.doLayout();
    }
}
