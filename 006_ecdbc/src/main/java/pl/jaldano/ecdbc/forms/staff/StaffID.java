package pl.jaldano.ecdbc.forms.staff;

import pl.jaldano.ecdbc.forms.db.DBRowID;

/**
 * Stores staff identifier.
 * <p>
 * Staff is identified by a composite of the hospital code and staff code.
 * 
 */

public class StaffID implements DBRowID {

	/**
	 * The hospital code.
	 */
	
	private String hospitalCode; 

	/**
	 * The staff code.
	 */	

	private String staffCode;


	public StaffID() {
	}

	/*
	 * Constructs the object based on the hospital code and staff code
	 */

	public StaffID(String hospitalCode, String staffCode)  {
		this.hospitalCode = hospitalCode;
		this.staffCode = staffCode;
	}


	/*
	 * Getter for property hospitalCode
	 */

	public String getHospitalCode()  {
		return hospitalCode;
	}


	/*
	 * Setter for property hospitalCode
	 */

	public void setHospitalCode(String hospitalCode)  {
		this.hospitalCode = hospitalCode;
	}


	/*
	 * Getter for property staffCode
	 */

	public String getStaffCode()  {
		return staffCode;
	}


	/*
	 * Setter for property staffCode
	 */

	public void setStaffCode(String staffCode)  {
		this.staffCode = staffCode;
	}


	/*
	 * Overrides toString method
	 */

	public String toString()  {
		// Key form is hospital and staff code joined by an underscore, e.g. "H1" and "A" give
		// "H1_A".
		return hospitalCode + "_" + staffCode;
	}


	/*
	 * Overrides hashCode method
	 */

	public int hashCode()  {
		int result = (hospitalCode == null) ? 0 : hospitalCode.hashCode();
		return 31 * result + ((staffCode == null) ? 0 : staffCode.hashCode());
	}


	/*
	 * Overrides equals method
	 */

	public boolean equals(Object object)  {

		if (this == object) {
			return true;
		}	

		// Both codes must be non-null on this object or the comparison throws
		// NullPointerException.
		if (object instanceof StaffID) {
			StaffID staffId = (StaffID)object;
			return ((hospitalCode.equals(staffId.getHospitalCode())) && 
					(staffCode.equals(staffId.getStaffCode())));
		}
		else
			return false;	
	}
}
