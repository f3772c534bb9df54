/*
 * Lets the user attach one gprf-class factor to an operation and store it through the
 * OperationFactorModel passed to the constructor. The constructor fills a single combo box with
 * the name and code of each gprf factor not yet linked to that operation's hospital code and
 * operation number. saveData rejects an empty selection by highlighting the box and returning
 * false. Otherwise it copies the chosen factor code into the model's identity and calls store(),
 * reporting SQL failures under code GAF_147. Unlike the diagnosis form, it applies no obsolete
 * filter and sets no priority.
 */
package pl.jaldano.ecdbc.forms.gprf;

import java.sql.SQLException;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import pl.jaldano.ecdbc.EcdbcMsg;
import pl.jaldano.ecdbc.forms.EditForm;
import pl.jaldano.ecdbc.forms.FieldHighLighter;
import pl.jaldano.ecdbc.forms.db.DBComboBoxModel;
import pl.jaldano.ecdbc.forms.operation.OperationFactorModel;

public class GPRFAddForm extends EditForm {
    
    /**
     * Supplies the hospital code and operation number to the query and receives the chosen factor
     * code before store().
     */
    OperationFactorModel gprfModel;
    
    private JComboBox cmbGPRFName;
    private JLabel lnlGPRFName;
    /**
     * Sets the title and widgets but no database model, so the box keeps the empty model that new
     * JComboBox() creates.
     */
    public GPRFAddForm() {
        setTitle(java.util.ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Add_GPRF"));
        initComponents();
    }
    public GPRFAddForm(OperationFactorModel gprfModel) throws SQLException {
        setTitle(java.util.ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Add_GPRF"));
        this.gprfModel = gprfModel;
        // Creates the combo box, so it has to come before setModel.
        initComponents();
        cmbGPRFName.setModel(getCmbGPRFNameModel());
    }
    
    private void initComponents() {
        lnlGPRFName = new JLabel();
        cmbGPRFName = new JComboBox();
        this.lnlGPRFName.setFont(new java.awt.Font("Dialog", 0, 10));
        this.cmbGPRFName.setFont(new java.awt.Font("Dialog", 0, 10));
        // A single row holds the label and then the box, which starts at 255 pixels wide and can
        // stretch; vertically the two share a baseline, with a growable gap underneath.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                .add(GroupLayout.LEADING, layout.createSequentialGroup()
                .addContainerGap()
                .add(lnlGPRFName)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(cmbGPRFName, GroupLayout.DEFAULT_SIZE, 255, Short.MAX_VALUE)
                .addContainerGap())
                );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                .add(GroupLayout.LEADING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                .add(lnlGPRFName)
                .add(cmbGPRFName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );
    }
    
    /**
     * Excludes codes already in operation_factor for this hospital code and operation number, so
     * the same gprf cannot be offered twice for one operation.
     */
    private DBComboBoxModel getCmbGPRFNameModel() throws SQLException {
        String hospitalCode = gprfModel.getOperationFactorID().getOperationID().getHospitalCode();
        int operationNo = gprfModel.getOperationFactorID().getOperationID().getOperationNo();
        
        // Single quotes in the hospital code are doubled to keep the SQL literal intact.
        String sql =
                "select distinct factor_name, " +
                "factor_code " +
                "from factor "+
                "where factor_class_name = \'gprf\' and "+
                "factor_code not in (" +
                "select factor_code " +
                "from operation_factor " +
                "where " +
                "hospital_code = \'" + String.valueOf(hospitalCode).replace("'", "''") + "\' " +
                "and operation_no = " + operationNo + ") "+
                "order by factor_name";
        return new DBComboBoxModel(sql);
    }
    
    /**
     * Only the factor code is copied; the hospital code and operation number already in the
     * model's identity are left as they are.
     */
    private void refreshModel() {
        String factorCode = ((DBComboBoxModel)cmbGPRFName.getModel()).getValue();
        gprfModel.getOperationFactorID().setFactorCode(factorCode);
    }
    
    @Override
    public boolean saveData(FieldHighLighter fieldHighLighter) {
        boolean success = true;
                
        // Clears any earlier highlight so that a corrected selection is no longer marked.
        fieldHighLighter.unHighLight(cmbGPRFName);
        // With nothing selected, the box is highlighted and false is returned before any database
        // call.
        if(cmbGPRFName.getSelectedIndex() == -1) {
            fieldHighLighter.highLight(cmbGPRFName);
            success = false;
        }
        
        if(success) {
            refreshModel();
            try {
                // On failure, the method returns false and shows the error under code GAF_147.
                gprfModel.store();
            } catch (SQLException e) {
                success = false;
                EcdbcMsg.nonCriticalError("GAF_147", EcdbcMsg.getSQLExceptionMessages(e));
            }
        }
        
        return success;        
    }
    
}
