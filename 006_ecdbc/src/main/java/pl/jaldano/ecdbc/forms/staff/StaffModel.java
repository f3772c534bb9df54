package pl.jaldano.ecdbc.forms.staff;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ListIterator;

import pl.jaldano.ecdbc.EcdbcDataSource;
import pl.jaldano.ecdbc.forms.db.DBEntityModel;
import pl.jaldano.ecdbc.forms.db.DBField;
import pl.jaldano.ecdbc.forms.db.DBString;

/**
 * This class represents a simple model for staff
 * 
 */

public class StaffModel implements DBEntityModel {

	boolean newStaff;  // Indicates if this is a new staff or not
	private StaffID staffID;  // Stores the object identifier
	private DBString lastName;  // Stores the person's last name
	private DBString firstName; // Provides person's first name
	private DBString staffRoleName;  // Keeps the person's primary role

	private java.sql.Connection conn;
	private java.sql.ResultSet rs;
	private java.sql.Statement stat;


	/*
	 * Constructs the object for the new staff
	 */

	public StaffModel() throws SQLException {

		// A null ID tells the edit form this is a new record; the form supplies the ID before
		// store.
		this.newStaff = true;
		this.staffID = null;

		init();
	}	


	/*
	 * Constructs the object for the existing staff
	 */

	public StaffModel(StaffID staffID) throws SQLException {

		this.staffID = staffID;
		this.newStaff = false;

		init();
		// Loads the current column values; if no row matches, the fields stay empty.
		restoreOrDispose();
	}	


	/*
	 * Stores the model values in the staff table
	 */

	public void store() throws SQLException {

		// Write data to the staff table

		PreparedStatement ps = conn.prepareStatement(getSQL());
		// Parameter order must match getSQL: for insert the key comes first, for update the key
		// binds the trailing where clause.
		try {
			int index = 1;

			// Insert binds hospital_code, staff_code, last_name, first_name, staff_role_name as
			// parameters 1 to 5.
			if (newStaff == true) {
				ps.setString(index++, staffID.getHospitalCode());
				ps.setString(index++, staffID.getStaffCode());
			}

			ps.setString(index++, lastName.getString());
			ps.setString(index++, firstName.getString());
			ps.setString(index++, staffRoleName.getString());

			// Update binds the three data columns as 1 to 3 and the key as 4 and 5.
			if (newStaff == false) {
				ps.setString(index++, staffID.getHospitalCode());
				ps.setString(index++, staffID.getStaffCode());
			}

			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}	


	/*
	 * Restores the model from the underlying staff table
	 */

	public void restore() throws SQLException {

		String sql =

			"select last_name, first_name, staff_role_name " +  
			"from staff where " + 
			"hospital_code = ? " + "and " + 
			"staff_code = ? ";

		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			ps.setString(1, staffID.getHospitalCode());
			ps.setString(2, staffID.getStaffCode());

			rs = ps.executeQuery();

			// Only the first matching row is read; hospital and staff code together identify one
			// record.
			if (rs.next())  {

				this.setLastName(rs.getString("last_name"));
				this.setFirstName(rs.getString("first_name"));
				this.setStaffRoleName(rs.getString("staff_role_name"));
			}

			rs.close();
		} finally {
			ps.close();
		}
	}


	/*
	 * Based on the data contained in model, it produces either insert or update sql
	 */

	private String getSQL() {

		// First put passed entities into the list

		ArrayList<DBField> fields = new ArrayList<DBField>();

		// Key columns are only in the insert list, so an update never changes the key.
		if (this.newStaff == true) {

			// The primary key fields are only added for the insert

			fields.add(new DBField("hospital_code", "?"));
			fields.add(new DBField("staff_code", "?"));				 
		}

		fields.add(new DBField("last_name", "?"));
		fields.add(new DBField("first_name", "?"));
		fields.add(new DBField("staff_role_name", "?"));

		String result = null;

		if (newStaff == true) {

			// The list always has at least three entries, so the first next call cannot fail.
			ListIterator it = fields.listIterator();
			DBField currentField = (DBField)it.next();

			String names = currentField.getName();
			String values = currentField.getValue();

			while (it.hasNext()) {

				currentField = (DBField)it.next();
				names = names + ", " + currentField.getName();
				values = values + ", " + currentField.getValue(); 
			}

			// Form insert statement

			result = "insert into staff (" + names + ") " +
				"values (" + values + ")";
		}

		else {  // this.newStaff == false

			ListIterator it = fields.listIterator();
			DBField currentField = (DBField)it.next();

			String names = currentField.getName();
			// Update form, e.g. "last_name = ?, first_name = ?, staff_role_name = ?".
			String newValues = currentField.getName() + " = " + currentField.getValue();

			while (it.hasNext()) {

				currentField = (DBField)it.next();
				names = names + ", " + currentField.getName();
				newValues = newValues + ", " + currentField.getName() + " = " + 
				currentField.getValue(); 
			}

			// Form update statement

			result = "update staff " +
			"set " + newValues + " " +
			"where " +
			"hospital_code = ? " + "and " +
			"staff_code = ? ";
		}

		return result;
	}


	/*
	 * Creates the database connection and the empty field values.
	 * Called from the constructors.
	 */

	private void init() throws SQLException  {

		// Each model holds its own connection, which stays open until dispose is called.
		conn = EcdbcDataSource.getInstance().getConnection();
		stat = conn.createStatement();

		lastName = new DBString();
		firstName = new DBString();
		staffRoleName = new DBString();
	}


	/*
	 * Getter for property lastName
	 */

	public String getLastName()  {
		return lastName.getString();
	}
	
	/*
	 * Setter for property lastName
	 */

	public void setLastName(String lastName)  {
		this.lastName.setString(lastName);
	}
	
	/*
	 * Getter for property firstName
	 */

	public String getFirstName()  {
		return firstName.getString();
	}
	
	/*
	 * Setter for property firstName
	 */

	public void setFirstName(String firstName)  {
		this.firstName.setString(firstName);
	}
	
	/*
	 * Getter for primary role name
	 */

	public String getStaffRoleName()  {
		return this.staffRoleName.getString();
	}

	/*
	 * Setter for primary role name
	 */

	public void setStaffRoleName(String staffRoleName)  {
		this.staffRoleName.setString(staffRoleName);
	}

	/*
	 * Getter for property staffID
	 */

	public StaffID getStaffID()  {
		return staffID;
	}

	/*
	 * Setter for property staffID
	 */

	public void setStaffID(StaffID staffID)  {
		this.staffID = staffID;
	}
	
	/*
	 * Getter for property newStaff
	 */

	public boolean isNewStaff()  {
		return newStaff;
	}

	/*
	 * Setter for property newStaff
	 */

	public void setNewStaff(boolean newStaff)  {
		this.newStaff = newStaff;
	}


	/*
	 * Deletes the staff identified by the given staffID
	 */

	public void delete() throws SQLException  {

		String hospitalCode = staffID.getHospitalCode();
		String staffCode = staffID.getStaffCode();

		String sql = "delete from staff where " + 
		"hospital_code = ? " + "and " + 
		"staff_code = ?";

		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			ps.setString(1, hospitalCode);
			ps.setString(2, staffCode);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}


	/** 
	 * Cleans up resources used, the method is typically called before forgotten
	 */

	public void dispose() throws SQLException  {

		// Each resource is closed only if it was created, so dispose also works when init failed
		// partway.
		if (rs != null)
			rs.close();

		if (stat != null)
			stat.close();

		if (conn != null)
			conn.close();
	}
}
