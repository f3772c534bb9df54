/*
 * Holds one admission row and reads or writes it over a connection taken from EcdbcDataSource in
 * init. A null AdmissionID marks a new admission: store then inserts a row for the held patient,
 * otherwise it updates the row keyed by hospital code and admission number. delete removes the
 * admission together with its operations and their dependent rows in one transaction. dispose
 * closes the result set, statement and connection this object opened.
 */
package pl.jaldano.ecdbc.forms.admission;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ListIterator;

import pl.jaldano.ecdbc.EcdbcDataSource;
import pl.jaldano.ecdbc.forms.db.DBEntityModel;
import pl.jaldano.ecdbc.forms.db.DBField;
import pl.jaldano.ecdbc.forms.patient.PatientID;

public class AdmissionModel implements DBEntityModel{

	/**
	 * Null until the row exists; decides insert versus update in getSQL and which hospital code
	 * store binds.
	 */
	private AdmissionID admissionID;
	private PatientID patientID;
	private Date dateOfAdmission;
	private Date dateOfDischarge;

	private Connection conn;
	private ResultSet rs;
	private Statement stat;
	/**
	 * Fixed pattern for rendering dates as SQL literals, independent of the form's display format.
	 */
	private SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");

	public AdmissionModel(PatientID patientID) throws SQLException {
		this.patientID=patientID;
		init();
	}
	
	/**
	 * init must run first because loading the row needs the connection.
	 */
	public AdmissionModel(AdmissionID admissionID) throws SQLException {
		this.admissionID=admissionID;
		init();
		restoreOrDispose();
	}

	/**
	 * Every statement from getSQL has exactly one placeholder, the hospital code: taken from the
	 * patient for an insert and from the AdmissionID for an update.
	 */
	public void store() throws SQLException {
		String hospitalCode = (admissionID == null) ? patientID.getHospitalCode() : admissionID.getHospitalCode();
		executeUpdate(getSQL(), hospitalCode);
	}

	/**
	 * Binds each parameter as a string to positions 1..n in order, so the count must match the
	 * placeholders; the statement is closed even when execution fails.
	 */
	private void executeUpdate(String sql, String... params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
	
	/**
	 * Fills the dates and rebuilds the PatientID from the admission's hospital code and stored
	 * patient_no; if no row matches, the fields stay as they were. An SQL null date comes back as
	 * null.
	 */
	public void restore() throws SQLException{
		String sql=	"select " +
						"patient_no, " +
						"date_of_admission, " +
						"date_of_discharge " +
					"from " +
						"admission " +
					"where " +
						"hospital_code = ? " +
					"and " +
						"admission_no = " + admissionID.getAdmissionNo();
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			ps.setString(1, admissionID.getHospitalCode());
			rs=ps.executeQuery();
			if(rs.next()){
				setDateOfAdmission(rs.getDate("date_of_admission"));
				setDateOfDischarge(rs.getDate("date_of_discharge"));
				setPatientID(new PatientID(admissionID.getHospitalCode(),rs.getInt("patient_no")));
			}
			rs.close();
		} finally {
			ps.close();
		}
	}

	/**
	 * Both date fields are added in every case, so the list is never empty and the first it.next()
	 * below is safe. Example: a new admission for patient 7 with an admission date and no
	 * discharge gives insert into admission (hospital_code, patient_no, date_of_admission,
	 * date_of_discharge) values (?, 7, 'formatted date', null); an existing admission 12 gives
	 * update admission set date_of_admission = 'formatted date', date_of_discharge = null where
	 * hospital_code = ? and admission_no = 12.
	 */
	private String getSQL() {
		
		ArrayList<DBField> fields = new ArrayList<DBField>();
		
		if(admissionID == null){
			fields.add(new DBField("hospital_code","?"));
			// Numeric, so the value goes into the SQL unquoted.
			fields.add(new DBField("patient_no",new Integer(patientID.getPatientNo()).toString()));
		}

		if(dateOfAdmission != null){
			fields.add(new DBField("date_of_admission","'"+dateFormat.format(dateOfAdmission)+"'"));
		}else{
			fields.add(new DBField("date_of_admission","null"));
		}

		if(dateOfDischarge != null){
			fields.add(new DBField("date_of_discharge","'"+dateFormat.format(dateOfDischarge)+"'"));
		}else{
			fields.add(new DBField("date_of_discharge","null"));
		}
		
		String result=null;
		
		if(admissionID == null){ // Insert
			ListIterator<DBField> it=fields.listIterator();
			DBField currentField = it.next();
			String names=currentField.getName();
			String values=currentField.getValue();
			while(it.hasNext()){
				currentField = it.next();
				names=names + ", " + currentField.getName();
				values=values + ", " + currentField.getValue();
			}
			result= 	"insert into " +
							"admission (" + names + ") " +
						"values " +
							"(" + values + ")"; 
			
		}else{ // Update
			ListIterator<DBField> it=fields.listIterator();
			DBField currentField = it.next();
			currentField.getName();
			String newValues=currentField.getName() + " = " + currentField.getValue();
			while(it.hasNext()){
				currentField = it.next();
				newValues=newValues + ", " + currentField.getName() + " = " + currentField.getValue();
			}
			result=		"update " +
							"admission " +
						"set " +
							newValues + " " +
						"where " +
							"hospital_code = ? " +
						"and " +
							"admission_no = " + admissionID.getAdmissionNo();
		}

		return result;
	}

	/**
	 * Opens the connection and statement that dispose later closes.
	 */
	private void init() throws SQLException {
		conn=EcdbcDataSource.getInstance().getConnection();
		stat= conn.createStatement();
	}

	public Date getDateOfAdmission() {
		return dateOfAdmission;
	}

	public void setDateOfAdmission(Date dateOfAdmission) {
		this.dateOfAdmission = dateOfAdmission;
	}

	public Date getDateOfDischarge() {
		return dateOfDischarge;
	}

	public void setDateOfDischarge(Date dateOfDischarge) {
		this.dateOfDischarge = dateOfDischarge;
	}

	public PatientID getPatientID() {
		return patientID;
	}

	public void setPatientID(PatientID patientID) {
		this.patientID = patientID;
	}

	public AdmissionID getAdmissionID() {
		return admissionID;
	}

	public void setAdmissionID(AdmissionID admissionID) {
		this.admissionID = admissionID;
	}

	public void delete() throws SQLException {
		// In one transaction: clear patient references to this admission's operations,
		// then delete operation factors, participants, operations and the admission itself

		int admission_no = admissionID.getAdmissionNo();
		String hospital_code = admissionID.getHospitalCode();
		
		String sqlUpdateOutcome = 	"update " +
										"patient " +
									"set " +
										"pri_operation_no = null " +
									"where " +
										"hospital_code = ? " +
									"and " +
										"pri_operation_no " +
									"in " +
										"(select " +
											"operation_no " +
										"from " +
											"operation " +
										"where " +
											"hospital_code = ? " +
										"and " +
											"admission_no = " + admission_no + ")";
		
		String sqlDeleteAdmission =	"delete from " +
										"admission " +
									"where " +
										"hospital_code = ? " +
									"and " +
										"admission_no = " + admission_no;
			
		String sqlDeleteOperation =	"delete from " +
										"operation " +
									"where " +
										"hospital_code = ? " +
									"and " +
										"admission_no = " + admission_no;
		
		String sqlDeleteOperationFactor = 	"delete from " +
												"operation_factor " +
											"where " +
												"hospital_code = ? " +
											"and " +
												"operation_no " +
											"in " +
												"(select " +
													"operation_no " +
												"from " +
													"operation " +
												"where " +
													"hospital_code = ? " +
												"and " +
													"admission_no = " + admission_no + ")";
		
		String sqlDeleteParticipates = 	"delete from " +
											"participates " +
										"where " +
											"hospital_code = ? " +
										"and " +
											"operation_no " +
										"in " +
											"(select " +
												"operation_no " +
											"from " +
												"operation " +
											"where " +
												"hospital_code = ? " +
											"and " +
												"admission_no = " + admission_no + ")";
	
		// With auto-commit off the five statements succeed or fail together; any SQLException
		// rolls back and is rethrown, and auto-commit is restored either way.
		conn.setAutoCommit(false);

		try {
			// Statements with an operation subquery bind the hospital code twice, once for the
			// outer table and once for the subquery.
			executeUpdate(sqlUpdateOutcome, hospital_code, hospital_code);
			executeUpdate(sqlDeleteOperationFactor, hospital_code, hospital_code);
			executeUpdate(sqlDeleteParticipates, hospital_code, hospital_code);
			// Operation rows go only after the statements whose subqueries find rows through
			// operation, and the admission goes last.
			executeUpdate(sqlDeleteOperation, hospital_code);
			executeUpdate(sqlDeleteAdmission, hospital_code);

			conn.commit();
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			conn.setAutoCommit(true);
		}
	}

	/**
	 * Each handle is null-checked, so fields never set, such as rs when restore did not run, are
	 * skipped.
	 */
	public void dispose() throws SQLException {
		if(rs != null) rs.close();
		if(stat != null) stat.close();
		if(conn != null) conn.close();
	}

}
