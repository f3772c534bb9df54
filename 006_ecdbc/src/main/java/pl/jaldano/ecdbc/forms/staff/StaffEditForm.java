/*
 * Shows a staff card for entering or editing one person's code, first name, last name and primary
 * role, and writes it to the database through a StaffModel. The model-taking constructor builds
 * the widgets, fills the role list from the role dictionary table and, for existing staff, locks
 * the code field and loads the model's values into the fields on the event thread. saveData checks
 * that every field is filled, marks each empty one through the FieldHighLighter, then copies the
 * fields back into the model with refreshModel and calls store. Any SQLException from store is
 * reported as a non-critical error and makes saveData return false.
 */
package pl.jaldano.ecdbc.forms.staff;

import java.awt.Dimension;
import java.awt.Font;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import pl.jaldano.ecdbc.EcdbcDataSource;
import pl.jaldano.ecdbc.EcdbcMsg;
import pl.jaldano.ecdbc.forms.EditForm;
import pl.jaldano.ecdbc.forms.FieldHighLighter;
import pl.jaldano.ecdbc.forms.db.DBComboBoxModel;

/**
 * Staff card form
 * 
 */

@SuppressWarnings("serial")
public class StaffEditForm extends EditForm {

	/**
	 * Read by refreshForm and written by refreshModel; stays null when the form is built with the
	 * no-argument constructor.
	 */
	StaffModel staffModel;

	private JTextField first_name;
	private JTextPane jTextPane1;
	private JTextField last_name;
	private JLabel lblFirstName;
	private JLabel lblLastName;
	private JLabel lblStaffCode;
	private JLabel lblStaffRoleName;
	private JTextField staff_code;
	private JComboBox staff_role_name;


	/** Creates new form StaffEditForm */

	public StaffEditForm()  {
		// Only the widgets are built here; no model is attached and the role combo keeps its
		// default model.
		initComponents();
	}


	public StaffEditForm(StaffModel model) throws SQLException {

		this.staffModel = model;

		// A model made by the no-argument StaffModel constructor has a null StaffID, so it gets
		// the new-staff title.
		if (model.getStaffID() == null)
			this.setTitle(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang")
				.getString("New_staff"));
		else		
			this.setTitle(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang")
				.getString("Edit_staff"));

		initComponents();

		// This must run before refreshForm, because the queued task casts the combo's model to
		// DBComboBoxModel to set the selected role.
		staff_role_name.setModel(getStaff_role_nameModel());

		// The code is part of the row's key, so it is locked for existing staff and only a new
		// record can choose it.
		if (model.isNewStaff() == false) {
			staff_code.setEnabled(false);
			// For new staff this is skipped, so the fields start empty.
			refreshForm();
		}		
	}


	@SuppressWarnings({ "unchecked", "unchecked" })
	private void initComponents() {

		staff_code = new JTextField();
		lblStaffCode = new JLabel();
		lblFirstName = new JLabel();
		lblLastName = new JLabel();
		lblStaffRoleName = new JLabel();
		first_name = new JTextField();
		staff_role_name = new JComboBox();
		last_name = new JTextField();
		jTextPane1 = new JTextPane();

		// Every widget uses plain 10-point Dialog type, with style 0 being Font.PLAIN.
		staff_code.setFont(new Font("Dialog", 0, 10));
		staff_code.setPreferredSize(new Dimension(200, 17));

		lblStaffCode.setFont(new Font("Dialog", 0, 10));
		lblStaffCode.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang")
				.getString("Staff_code"));

		lblFirstName.setFont(new Font("Dialog", 0, 10));
		lblFirstName.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang")
				.getString("First_name"));

		lblLastName.setFont(new Font("Dialog", 0, 10));
		lblLastName.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang")
				.getString("Last_name_(family_name)"));

		lblStaffRoleName.setFont(new Font("Dialog", 0, 10));
		lblStaffRoleName.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang")
				.getString("Primary_role"));

		first_name.setFont(new Font("Dialog", 0, 10));
		first_name.setPreferredSize(new Dimension(200, 17));

		staff_role_name.setFont(new Font("Dialog", 0, 10));

		last_name.setFont(new Font("Dialog", 0, 10));
		last_name.setPreferredSize(new Dimension(200, 17));

		// The note is read-only, cannot take focus and is transparent, so it reads as a notice
		// above the inputs rather than as a field.
		jTextPane1.setBorder(BorderFactory.createTitledBorder(null, "Warning!", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", 0, 12)));
		jTextPane1.setEditable(false);
		// This note tells users to give staff neutral letter codes instead of initials.
		jTextPane1.setText("The Staff code must not contain the initials!\nThis would break the anonymity within the database!\nThe codes should be: \"A\", \"B\", \"C\" and so on.");
		jTextPane1.setFocusable(false);
		jTextPane1.setOpaque(false);
		jTextPane1.setRequestFocusEnabled(false);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Labels sit right-aligned in one column, and the fields in a second column that stretches
		// from 199 pixels; the warning pane spans both columns.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(GroupLayout.LEADING, layout.createSequentialGroup()
				.addContainerGap()
				.add(layout.createParallelGroup(GroupLayout.LEADING)
					.add(jTextPane1, GroupLayout.DEFAULT_SIZE, 330, Short.MAX_VALUE)
					.add(GroupLayout.LEADING, layout.createSequentialGroup()
						.add(layout.createParallelGroup(GroupLayout.LEADING)
							.add(GroupLayout.TRAILING, lblStaffCode)
							.add(GroupLayout.TRAILING, lblFirstName)
							.add(GroupLayout.TRAILING, lblLastName)
							.add(GroupLayout.TRAILING, lblStaffRoleName))
						.addPreferredGap(LayoutStyle.RELATED)
						.add(layout.createParallelGroup(GroupLayout.LEADING)
							.add(staff_code, GroupLayout.DEFAULT_SIZE, 199, Short.MAX_VALUE)
							.add(first_name, GroupLayout.DEFAULT_SIZE, 199, Short.MAX_VALUE)
							.add(last_name, GroupLayout.DEFAULT_SIZE, 199, Short.MAX_VALUE)
							.add(staff_role_name, GroupLayout.DEFAULT_SIZE, 199, Short.MAX_VALUE))))
				.addContainerGap())
		);
		// The warning sits on top with a fixed 27-pixel gap, then four rows with each label
		// baseline-aligned to its field; spare height goes to the bottom gap.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(GroupLayout.LEADING, layout.createSequentialGroup()
				.addContainerGap()
				.add(jTextPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.add(27, 27, 27)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(lblStaffCode)
					.add(staff_code, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.RELATED)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(lblFirstName, GroupLayout.PREFERRED_SIZE, 13, GroupLayout.PREFERRED_SIZE)
					.add(first_name, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.RELATED)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(lblLastName)
					.add(last_name, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.RELATED)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(lblStaffRoleName)
					.add(staff_role_name, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}


	/*
	 * Returns combo model for selecting staff role
	 */

	private DBComboBoxModel getStaff_role_nameModel() throws SQLException  {

		// The ordering makes the combo list roles alphabetically.
		String sql = "select staff_role_name from dict_staff_role order by staff_role_name";


		return new DBComboBoxModel(sql);
	}


	/*
	 * Reads data from the model into the fields on the form, based on delayed action concept.
	 */

	private void refreshForm() {

		// The fill is queued to run after the current event-thread work, so it happens once
		// construction has finished.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				staff_code.setText(staffModel.getStaffID().getStaffCode());
				last_name.setText(staffModel.getLastName());
				first_name.setText(staffModel.getFirstName());
				((DBComboBoxModel)staff_role_name.getModel()).setValue(staffModel.getStaffRoleName());
			}
		});
	}


	/*
	 * Refreshes the model based on data currently found on the form
	 */

	private void refreshModel() {

		// The hospital code comes from the data source, not from the loaded ID, and store uses it
		// in the update's WHERE clause for existing staff.
		StaffID physId = new StaffID();
		physId.setHospitalCode(EcdbcDataSource.getInstance().getHospitalCode());
		physId.setStaffCode(staff_code.getText());

		staffModel.setStaffID(physId);
		staffModel.setLastName(last_name.getText());
		staffModel.setFirstName(first_name.getText());
		staffModel.setStaffRoleName(((DBComboBoxModel)staff_role_name.getModel()).getValue());
	}


	/*
	 *  Validates the form and stores its data to the underlying database
	 *
	 */		

	public boolean saveData(FieldHighLighter fieldHighLighter) {

		// Every check runs even after one fails, so all empty fields are highlighted at once
		// rather than one per attempt.
		boolean success = true;

		// Each check first clears the old highlight, so a field fixed since the last attempt no
		// longer shows as wrong.
		fieldHighLighter.unHighLight(staff_code);
		// Only a truly empty string fails here; a field holding spaces passes.
		if(staff_code.getText().equals("")) {
			fieldHighLighter.highLight(staff_code);
			success = false;
		}

		fieldHighLighter.unHighLight(last_name);
		if(last_name.getText().equals("")) {
			fieldHighLighter.highLight(last_name);
			success = false;
		}

		fieldHighLighter.unHighLight(first_name);
		if(first_name.getText().equals("")) {
			fieldHighLighter.highLight(first_name);
			success = false;
		}	

		fieldHighLighter.unHighLight(staff_role_name);
		// An index of -1 means no role is selected.
		if(staff_role_name.getSelectedIndex() == -1) {
			fieldHighLighter.highLight(staff_role_name);
			success = false;
		}

		// Read form data into staffModel object
		if (success == true) {
			// The model is changed only after all four checks pass, so invalid input leaves it
			// untouched.
			refreshModel();

			// Store staffModel object to the underlying database

			try {
				// StaffModel chooses an insert or an update from its newStaff flag.
				staffModel.store();
			} catch (SQLException e) {
				// The database message is shown under this fixed error code, and false tells the
				// caller the data was not saved.
				EcdbcMsg.nonCriticalError("SEF_sD_140", e.getMessage());
				success = false;
			}
		}

		return success;
	}
}
