/*
 * Lists staff in a database-backed table and lets the user add, edit or delete one person.
 * Selecting a row enables the edit and delete buttons. Add and edit build a StaffModel, wrap it in
 * a StaffEditForm inside a modal EditDialog, close the model once the dialog returns, and re-query
 * the table if the dialog reports changed data. Delete asks for confirmation, removes the selected
 * row through a StaffModel and then re-queries. SQL errors in any of these actions are reported as
 * non-critical errors with a per-action code.
 */
package pl.jaldano.ecdbc.forms.staff;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import pl.jaldano.ecdbc.EcdbcMsg;
import pl.jaldano.ecdbc.forms.EditDialog;
import pl.jaldano.ecdbc.forms.MainWindowForm;
import pl.jaldano.ecdbc.forms.db.DBTable;

/**
 * Staff management form
 * 
 */

@SuppressWarnings("serial")
public class StaffManagementForm extends javax.swing.JPanel implements ListSelectionListener {

	/**
	 * This is the owner passed to each modal edit dialog; it is null when the no-argument
	 * constructor is used.
	 */
	private MainWindowForm mainForm;

	private JButton btnAddNewStaff;
	private JButton btnDeleteStaff;
	private JButton btnEditStaff;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private DBTable tblStaffList;


	/**
	 * Creates the form without an owning main window.
	 */

	public StaffManagementForm()  {
		// The table gets no SQL, row-ID creator or selection listener here, so the buttons stay
		// disabled.
		initComponents();
	}

	public void refresh()  {
		tblStaffList.requery();
	}


	public StaffManagementForm(MainWindowForm form) {

		this.mainForm = form;

		initComponents();

		// getDBRowID on the table turns the selected row into a StaffID through this creator.
		tblStaffList.setDBRowIDCreator(new StaffIDCreator());
		tblStaffList.getSelectionModel().addListSelectionListener(this);
		// The query fetches hospital_code beyond the three counted columns, and StaffIDCreator
		// reads it by column name.
		tblStaffList.setSQL(StaffListTableModel.getSQL(),StaffListTableModel.getColumnCount());		
	}


	private void initComponents() {

		jPanel1 = new JPanel();
		btnAddNewStaff = new JButton();
		btnEditStaff = new JButton();
		btnDeleteStaff = new JButton();
		jScrollPane1 = new JScrollPane();
		tblStaffList = new DBTable();

		btnAddNewStaff.setFont(new Font("Dialog", 0, 10));
		btnAddNewStaff.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang")
				.getString("Add_new_person"));
		btnAddNewStaff.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnAddNewStaffActionPerformed(evt);
			}
		});
		jPanel1.add(btnAddNewStaff);

		btnEditStaff.setFont(new Font("Dialog", 0, 10));
		btnEditStaff.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang")
				.getString("Edit_person"));
		// Edit and delete start disabled; valueChanged turns them on once a row is selected.
		btnEditStaff.setEnabled(false);
		btnEditStaff.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnEditStaffActionPerformed(evt);
			}
		});
		jPanel1.add(btnEditStaff);

		btnDeleteStaff.setFont(new Font("Dialog", 0, 10));
		btnDeleteStaff.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang")
				.getString("Delete_person"));
		btnDeleteStaff.setEnabled(false);
		btnDeleteStaff.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnDeleteStaffActionPerformed(evt);
			}
		});
		jPanel1.add(btnDeleteStaff);

		jScrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		jScrollPane1.setViewportView(tblStaffList);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// The table and the button panel share the same width, each stretching from 399 pixels.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 399, Short.MAX_VALUE)
				.addContainerGap())
			.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(jPanel1, GroupLayout.DEFAULT_SIZE, 399, Short.MAX_VALUE)
					.addContainerGap())
		);
		// Extra height goes to the table, while the button panel keeps its preferred height below
		// it.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 430, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap())
		);
	}


	/*
	 * Deletes selected staff after confirmation received.
	 */ 

	private void btnDeleteStaffActionPerformed(ActionEvent evt)  {

		int answer = JOptionPane.showConfirmDialog(this, ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang")
					.getString("You_are_going_to_delete_selected_staff._Proceed?"), ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang")
					.getString("Confirmation"), JOptionPane.YES_NO_OPTION);

		// Only YES deletes; NO or closing the dialog leaves the row alone.
		if (answer == JOptionPane.YES_OPTION) {

			try {

				// Constructing with an ID makes a model for existing staff and opens its own
				// database connection.
				StaffID id = (StaffID)tblStaffList.getDBRowID();
				StaffModel model = new StaffModel(id);

				// The model opens its own connection, which dispose closes after the delete, even
				// if delete throws.
				try {
					model.delete();
				} finally {
					model.dispose();
				}

				// An exception from the delete skips this step, so the table keeps showing the
				// row.
				tblStaffList.requery();			
			}
			catch (SQLException e) {
				EcdbcMsg.nonCriticalError("SMF_120", e.getMessage());
			}
		}
	}


	/*
	 * Edits selected staff
	 */

	private void btnEditStaffActionPerformed(ActionEvent evt)  {

		try {

			StaffID id = (StaffID)tblStaffList.getDBRowID();

			// The dialog is modal, so setVisible blocks until it closes, and only then are the
			// model closed and the change flag read.
			EditDialog physFormDialog = new EditDialog(this.mainForm, true);
			StaffModel physModel = new StaffModel(id);
			StaffEditForm physForm = new StaffEditForm(physModel);	
			physFormDialog.setEditForm(physForm);
			physFormDialog.setVisible(true);

			physModel.dispose();

			if (physFormDialog.isDataChanged())
				tblStaffList.requery();
		}	

		catch (SQLException e) {
			EcdbcMsg.nonCriticalError("SMF_141", e.getMessage());
		}			
	}


	/*
	 * Adds new staff
	 */

	private void btnAddNewStaffActionPerformed(ActionEvent evt) {

		try {

			EditDialog physFormDialog = new EditDialog(this.mainForm, true);

			StaffModel physModel;
			// The no-argument model has a null StaffID, so the edit form shows the new-staff title
			// and leaves the code field editable.
			physModel = new StaffModel();
			StaffEditForm physForm = new StaffEditForm(physModel);	
			physFormDialog.setEditForm(physForm);
			physFormDialog.setVisible(true);

			physModel.dispose();

			if (physFormDialog.isDataChanged())
				tblStaffList.requery();		
		}	

		catch (SQLException e) {
			EcdbcMsg.nonCriticalError("SMF_158", e.getMessage());
		}
	}


	/**
	 * Defines action to be performed on change of table row
	 *
	 * @param e list selection event
	 */

	public void valueChanged(ListSelectionEvent e) { 

		// Events fired while the selection is still being adjusted are ignored; only the final
		// state updates the buttons.
		if (e.getValueIsAdjusting() == false) {

			ListSelectionModel lsm = (ListSelectionModel)e.getSource();

			if (lsm == tblStaffList.getSelectionModel()) {

				// A maximum index of -1 means nothing is selected, for example after a re-query
				// clears the selection.
				if (lsm.getMaxSelectionIndex()==-1) {
					btnEditStaff.setEnabled(false);
					btnDeleteStaff.setEnabled(false);
				} else {
					btnEditStaff.setEnabled(true);
					btnDeleteStaff.setEnabled(true);
				}
			}
		}
	}
}
