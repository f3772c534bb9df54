package pl.jaldano.ecdbc.forms.staff;

/**
 * Provides data model for the StaffListTable associated 
 * with DBTable on the StaffManagement form
 * 
 */

public class StaffListTableModel  {

	/**
	 * Three visible columns, while the query returns four; hospital_code is the extra one read by
	 * the ID creator.
	 */
	private static final int columnCount = 3;


	/*
	 * Returns sql that gets underlying data
	 */

	public static String getSQL()  {

		// The second column joins last and first name with a space, e.g. "Smith John".
		String sql = "select " +

		"staff_code, " +
		"last_name || ' ' || first_name, " +
		"staff_role_name, " +
		"hospital_code " +

		"from staff order by last_name";

		return sql;
	}


	/*
	 * Returns column count
	 */

	public static int getColumnCount()  {

		return columnCount;
	}	
}
