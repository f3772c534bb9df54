/*
 * Table model listing the staff who take part in one operation, with their roles, from a join of
 * staff and participates. It starts with a filter that matches nothing. setFilter narrows the
 * query to one operation and requeries. removeFilter empties the table again without running a
 * query.
 */
package pl.jaldano.ecdbc.forms;

import java.sql.SQLException;

import javax.swing.event.TableModelEvent;

import pl.jaldano.ecdbc.forms.db.DBTableModel;
import pl.jaldano.ecdbc.forms.operation.OperationID;
import pl.jaldano.ecdbc.forms.staff.StaffID;

public class OtherStaffListTableModel extends DBTableModel {
    
    String sqlSelect = "select last_name, participates.staff_role_name, "
    + "staff.hospital_code, staff.staff_code "
    + "from staff, participates "
    + "where staff.hospital_code = participates.hospital_code "
    + "and staff.staff_code = participates.staff_code";
    
    /**
     * The always-false condition keeps the table empty until setFilter is called.
     */
    String sqlFilter = "and 1 = 0";
    
    String sqlOrderBy = "order by participates.staff_role_name";
    
    /**
     * Only last_name and staff_role_name are shown; hospital_code and staff_code stay in the
     * result set for getStaffID.
     */
    int cols = 2;
    
    /** Creates a new instance of OtherStaffListTableModel */
    public OtherStaffListTableModel() {
        
        // init only prepares the statement; no rows are loaded until requery runs from setFilter.
        init();
    }
    
    public int getColumnCount() {
        return cols;
    }
    
    public String getQuery() {
        return sqlSelect + " " + sqlFilter + " " + sqlOrderBy;
    }
    
    public void setFilter(OperationID id) {
        sqlFilter = "and participates.hospital_code = '" + escapeLiteral(id.getHospitalCode()) + "' "
                + "and participates.operation_no = " + id.getOperationNo();
        requery();
    }
    
    private static String escapeLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }
    
    /**
     * Sets rows to 0 instead of querying, so the old result set is kept but hidden from the table.
     */
    public void removeFilter() {
        sqlFilter = "and 1 = 0";
        rows = 0;
        fireTableChanged(new TableModelEvent(this));
    }
    
    public StaffID getStaffID(int rowIndex) {
        
        StaffID result = null;
        
        // An index outside 0..rows-1 gives null; a SQL failure also gives null.
        if (rowIndex >= 0 && rowIndex < rows) {
            
            result = new StaffID();
            
            try {
                
                // Result set rows are 1-based, so table row 0 is result row 1.
                data.absolute(rowIndex + 1);
                
                result.setHospitalCode(data.getString("hospital_code"));
                result.setStaffCode(data.getString("staff_code"));
                
            } catch (SQLException e) {
                System.err.println(e.getMessage());
                result = null;
            }
            
        }
        
        return result;
        
    }
    
}
