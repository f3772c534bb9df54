/*
 * Form for linking a complication to an operation. The one-argument constructor keeps the shared
 * OperationFactorModel and fills the combo with complications the operation does not have yet.
 * saveData checks that an item is chosen. It then copies that item's factor code into the model's
 * ID and stores the model. The no-argument constructor builds only the widgets and sets no list
 * model or OperationFactorModel.
 */
package pl.jaldano.ecdbc.forms.complication;

import java.awt.Font;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import pl.jaldano.ecdbc.EcdbcMsg;
import pl.jaldano.ecdbc.forms.EditForm;
import pl.jaldano.ecdbc.forms.FieldHighLighter;
import pl.jaldano.ecdbc.forms.db.DBComboBoxModel;
import pl.jaldano.ecdbc.forms.operation.OperationFactorModel;
import pl.jaldano.ecdbc.forms.operation.OperationID;

@SuppressWarnings("serial")
public class ComplicationAddForm extends EditForm {

	/**
	 * Shared with the caller: its ID gives the hospital code and operation number for the query,
	 * and saveData writes the chosen factor code into it before store().
	 */
	OperationFactorModel operationFactorModel;

	private JComboBox cmbComplicationName;
	private JLabel lnlComplicationName;

	/** Creates a new instance of ComplicationAddForm */
	public ComplicationAddForm() {
		setTitle(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Add_complication"));
		initComponents();
	}

	public ComplicationAddForm(OperationFactorModel operationFactorModel) throws java.sql.SQLException {
		setTitle(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Add_complication"));
		this.operationFactorModel = operationFactorModel;
		initComponents();
		// This runs after initComponents because the combo exists only from then on; building the
		// model runs the query at once, so an SQLException leaves the constructor.
		cmbComplicationName.setModel(getCmbComplicationNameModel());
	}

	private DBComboBoxModel getCmbComplicationNameModel() throws SQLException {
		// The subquery drops factor codes already linked to this hospital code and operation
		// number, so one complication can be added to an operation only once.
		OperationID operationID = operationFactorModel.getOperationFactorID().getOperationID();
		// quotes in the hospital code are doubled so it stays inside the SQL literal
		String sql = "select distinct factor_name, factor_code "
				+ "from factor where factor_class_name = 'complication' and factor_code not in (select factor_code from operation_factor where "
				+ "hospital_code = '" + String.valueOf(operationID.getHospitalCode()).replace("'", "''") + "' " + "and operation_no = "
				+ operationID.getOperationNo() + ") " + "order by " + "factor_name";
		return new DBComboBoxModel(sql);
	}

	private void refreshModel() {
		// getValue gives "" when nothing is selected; saveData calls this only after checking that
		// the index is not -1.
		String factorCode = ((DBComboBoxModel) cmbComplicationName.getModel()).getValue();
		operationFactorModel.getOperationFactorID().setFactorCode(factorCode);
	}

	@Override
	public boolean saveData(FieldHighLighter fieldHighLighter) {
		boolean success = true;

		// Clearing first means a field fixed since the last try is no longer marked.
		fieldHighLighter.unHighLight(cmbComplicationName);
		// -1 means no choice, which is also the case when the list is empty because every
		// complication is already linked.
		if (cmbComplicationName.getSelectedIndex() == -1) {
			fieldHighLighter.highLight(cmbComplicationName);
			success = false;
		}

		if (success) {
			refreshModel();
			try {
				// On SQLException the error is shown with code CAF_51 and false is returned.
				operationFactorModel.store();
			} catch (java.sql.SQLException e) {
				success = false;
				EcdbcMsg.nonCriticalError("CAF_51", e.getMessage());
			}
		}

		return success;
	}

	private void initComponents() {
		lnlComplicationName = new JLabel();
		cmbComplicationName = new JComboBox();

		// Style 0 is Font.PLAIN and 10 is the point size.
		lnlComplicationName.setFont(new java.awt.Font("Dialog", 0, 10));
		lnlComplicationName.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Complication_name"));
		cmbComplicationName.setFont(new java.awt.Font("Dialog", 0, 10));

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// The label is held at 94 px; the combo prefers 201 px and may stretch to Short.MAX_VALUE,
		// so it takes the spare width.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.LEADING,
				layout.createSequentialGroup().addContainerGap().add(lnlComplicationName, GroupLayout.PREFERRED_SIZE,
						94, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(cmbComplicationName,
						GroupLayout.DEFAULT_SIZE, 201, Short.MAX_VALUE).addContainerGap()));
		// The label and combo share a baseline; the combo's height is fixed at 22 px.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.LEADING,
				layout
						.createSequentialGroup()
						.addContainerGap()
						.add(
								layout.createParallelGroup(GroupLayout.BASELINE).add(lnlComplicationName).add(
										cmbComplicationName, GroupLayout.PREFERRED_SIZE, 22,
										GroupLayout.PREFERRED_SIZE)).addContainerGap()));
	}
}
