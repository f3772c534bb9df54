package pl.jaldano.ecdbc.forms.staff;

import java.sql.ResultSet;
import java.sql.SQLException;

import pl.jaldano.ecdbc.forms.db.DBRowID;
import pl.jaldano.ecdbc.forms.db.DBRowIDCreator;

/**
 * Creator of the staff identifier based on the current row of the result set on input.
 * 
 */

public class StaffIDCreator implements DBRowIDCreator {

	/**
	 * Returns created staff identifier.
	 *
	 * @param rs a result set that identifies the staff.
	 * @return created staff identifier.
	 * @exception SQLException
	 */

	public DBRowID getDBRowID(ResultSet rs) throws SQLException {

		StaffID staffId = new StaffID();

		// The result set must contain hospital_code and staff_code columns, as the staff list
		// query provides.
		staffId.setHospitalCode(rs.getString("hospital_code"));
		staffId.setStaffCode(rs.getString("staff_code"));

		return staffId;
	}
}
