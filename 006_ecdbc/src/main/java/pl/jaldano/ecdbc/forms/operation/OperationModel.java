/*
 * Keeps one row of the operation table in step with an in-memory object: a new record is built
 * from an admission, and an existing one is loaded by its operation key. Both constructors call
 * init, which opens a connection and creates the text holders. Setters fill the fields, and store
 * asks getSQL for an insert or an update, choosing by whether operationID is null. restore reads
 * the row back, delete removes it and its dependent rows in one transaction, and dispose must be
 * called to close the connection.
 */
package pl.jaldano.ecdbc.forms.operation;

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
import pl.jaldano.ecdbc.forms.admission.AdmissionID;
import pl.jaldano.ecdbc.forms.db.DBEntityModel;
import pl.jaldano.ecdbc.forms.db.DBField;
import pl.jaldano.ecdbc.forms.db.DBString;
import pl.jaldano.ecdbc.forms.patient.PatientID;

public class OperationModel implements DBEntityModel {
	
	/**
	 * A null operationID marks a record not yet stored, so store inserts instead of updating.
	 */
	private OperationID operationID;
	private AdmissionID admissionID;
	private PatientID patientID;
	private DBString casecategoryName;
	private boolean minInvSurg;
	private boolean intervCard;
	private Date dateOfSurgery;
	private Date icuDischarge;
	private DBString surgeonCode;
	/**
	 * Null in any numeric field means no value: getSQL writes SQL null for it and restore puts
	 * null back when the column was null.
	 */
	private Double weight = null;
	private Integer height = null;
	private DBString statusAt30Days;
	private Integer priorOperNum = null;
	private DBString priorOperHospName;
	private DBString priorOperHospDetail;
	private Integer cpbTime = null;
	private Integer ippv = null;
	private Integer aoxTime = null;
	private Integer cArrestTime = null;
	private DBString comment;
	/**
	 * The connection, statement and result set live as long as the object and are released only in
	 * dispose.
	 */
	private Connection conn;
	private ResultSet rs;
	private Statement stat;
	/**
	 * Dates are written as year-month-day text inside single quotes when getSQL builds the
	 * statement.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	// new record belonging to the given admission
	public OperationModel(AdmissionID admissionID) throws SQLException {
		// operationID stays null here, so a later store inserts a new row for this admission.
		this.admissionID = admissionID;
		init();
	}
	
	// restoring an existing record if ID given
	public OperationModel (OperationID operationID) throws SQLException {
		// init has to run before restoreOrDispose because the restore path uses conn.
		this.operationID = operationID;
		init();
		restoreOrDispose();
	}
	
	// overriding DBEntityModel
	public void store() throws SQLException {
		// The placeholder count depends on the branch in getSQL: the insert has one ?
		// (hospital_code) and the update has two (hospital_code and operation_no in its where
		// clause).
		PreparedStatement ps = conn.prepareStatement(getSQL());
		try {
			if (operationID == null) {
				// On insert only the hospital code is bound, from the admission; operation_no is
				// not among the inserted columns.
				ps.setObject(1, admissionID.getHospitalCode());
			} else {
				ps.setObject(1, operationID.getHospitalCode());
				ps.setObject(2, operationID.getOperationNo());
			}
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
	
	// overriding DBEntityModel
	public void restore() throws SQLException {
		// The join on hospital code and admission number brings in patient_no, which is selected
		// alongside the operation's own columns.
		String sql = "select patient_no, operation.admission_no, casecategory_name, min_inv_surg, interv_card, date_of_surgery," +
				" icu_discharge, surgeon_code, weight, height, status_at_30_days, prior_oper_num, prior_oper_hospital_name," +
				" prior_oper_hospital_detail, cpb_time, ippv, aox_time, c_arrest_time, comment" +
				" from operation, admission " +
				"where operation.hospital_code = admission.hospital_code " +
				"and operation.admission_no = admission.admission_no " +
				"and operation.hospital_code = ? " +
				"and " +
				"operation.operation_no = ?";
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
		ps.setObject(1, operationID.getHospitalCode());
		ps.setObject(2, operationID.getOperationNo());
		rs = ps.executeQuery();
		// If no row matches, nothing is set and the fields keep their init values: empty holders
		// and null numbers.
		if (rs.next()) {
			setAdmissionID(new AdmissionID(operationID.getHospitalCode(), rs.getInt("admission_no")));
			setPatientID(new PatientID(operationID.getHospitalCode(), rs.getInt("patient_no")));
			setCasecategoryName(rs.getString("casecategory_name"));
			// Flags are stored as text; only "t" gives true, and any other value gives false.
			if (rs.getString("min_inv_surg").equals("t"))
				setMinInvSurg(true);
			else
				setMinInvSurg(false);
			if (rs.getString("interv_card").equals("t"))
				setIntervCard(true);
			else
				setIntervCard(false);
			setDateOfSurgery(rs.getDate("date_of_surgery"));
			setIcuDischarge(rs.getDate("icu_discharge"));
			setSurgeonCode(rs.getString("surgeon_code"));
			// getDouble returns 0 for an SQL null, so wasNull is checked right after it; a missing
			// weight then becomes null rather than 0.0. The same pattern follows for each Integer
			// column.
			setWeight(new Double(rs.getDouble("weight")));
			if (rs.wasNull())
				setWeight(null);
			setHeight(new Integer(rs.getInt("height")));
			if (rs.wasNull())
				setHeight(null);
			setStatusAt30Days(rs.getString("status_at_30_days"));
			setPriorOperNum(new Integer(rs.getInt("prior_oper_num")));
			if (rs.wasNull())
				setPriorOperNum(null);
			setPriorOperHospName(rs.getString("prior_oper_hospital_name"));
			setPriorOperHospDetail(rs.getString("prior_oper_hospital_detail"));
			setCpbTime(new Integer(rs.getInt("cpb_time")));
			if (rs.wasNull())
				setCpbTime(null);
			setIppv(new Integer(rs.getInt("ippv")));
			if (rs.wasNull())
				setIppv(null);
			setAoxTime(new Integer(rs.getInt("aox_time")));
			if (rs.wasNull())
				setAoxTime(null);
			setCArrestTime(new Integer(rs.getInt("c_arrest_time")));
			if (rs.wasNull())
				setCArrestTime(null);
			setComment(rs.getString("comment"));
		}
		rs.close();
		} finally {
			ps.close();
		}
	}
	
	// produces complete (valid) SQL statement; hospital code and operation number are parameters
	private String getSQL() {
		
		// The order fields are added in is the column order of the insert and of the set clause of
		// the update.
		ArrayList<DBField> fields = new ArrayList<DBField>();
		if (operationID == null) {
			fields.add(new DBField("hospital_code", "?"));
			// The admission number goes in as literal digits, not as a parameter, so it needs no
			// binding in store.
			fields.add(new DBField("admission_no", new Integer(admissionID.getAdmissionNo()).toString()));
		}
		fields.add(new DBField("casecategory_name", casecategoryName.getQuotedString()));
		if (minInvSurg)
			fields.add(new DBField("min_inv_surg", "'t'"));
		else
			fields.add(new DBField("min_inv_surg", "'f'"));
		if (intervCard)
			fields.add(new DBField("interv_card", "'t'"));
		else
			fields.add(new DBField("interv_card", "'f'"));
		// A missing date becomes the bare word null; a present one is formatted and wrapped in
		// quotes.
		if (dateOfSurgery != null)
			fields.add(new DBField("date_of_surgery", "'" + dateFormat.format(dateOfSurgery) + "'"));
		else
			fields.add(new DBField("date_of_surgery", "null"));
		if (icuDischarge != null)
			fields.add(new DBField("icu_discharge", "'" + dateFormat.format(icuDischarge) + "'"));
		else
			fields.add(new DBField("icu_discharge", "null"));
		fields.add(new DBField("surgeon_code", surgeonCode.getQuotedString()));
		if (weight != null)
			fields.add(new DBField("weight", weight.toString()));
		else
			fields.add(new DBField("weight", "null"));
		if (height != null)
			fields.add(new DBField("height", height.toString()));
		else
			fields.add(new DBField("height", "null"));
		fields.add(new DBField("status_at_30_days", statusAt30Days.getQuotedString()));
		if (priorOperNum != null)
			fields.add(new DBField("prior_oper_num", priorOperNum.toString()));
		else
			fields.add(new DBField("prior_oper_num", "null"));
		fields.add(new DBField("prior_oper_hospital_name", priorOperHospName.getQuotedString()));
		fields.add(new DBField("prior_oper_hospital_detail", priorOperHospDetail.getQuotedString()));
		if (cpbTime != null)
			fields.add(new DBField("cpb_time", cpbTime.toString()));
		else
			fields.add(new DBField("cpb_time", "null"));
		if (ippv != null)
			fields.add(new DBField("ippv", ippv.toString()));
		else
			fields.add(new DBField("ippv", "null"));
		if (aoxTime != null)
			fields.add(new DBField("aox_time", aoxTime.toString()));
		else
			fields.add(new DBField("aox_time", "null"));
		if (cArrestTime != null)
			fields.add(new DBField("c_arrest_time", cArrestTime.toString()));
		else
			fields.add(new DBField("c_arrest_time", "null"));
		fields.add(new DBField("comment", comment.getQuotedString()));

		String result = null;
		
		// For an insert, the names and values are joined with ", ". For example, the first two
		// fields give "hospital_code, admission_no" and "?, 7" when the admission number is 7. The
		// list always holds at least the text fields, so the first it.next() cannot fail.
		if (operationID == null) {
			ListIterator it = fields.listIterator();
			DBField currentField = (DBField) it.next();
			String names = currentField.getName();
			String values = currentField.getValue();
			while (it.hasNext()) {
				currentField = (DBField) it.next();
				names = names + ", " + currentField.getName();
				values = values + ", " + currentField.getValue();
			}
			result = "insert into operation (" + names + ") values (" + values + ")";
		} else {
			// For an update, each field becomes "name = value". Because hospital_code and
			// admission_no are added only on insert, an update never changes them.
			ListIterator it = fields.listIterator();
			DBField currentField = (DBField) it.next();
			String names = currentField.getName();
			String newValues = currentField.getName() + " = " + currentField.getValue();
			while (it.hasNext()) {
				currentField = (DBField) it.next();
				newValues = newValues + ", " + currentField.getName() + " = " + currentField.getValue();
			}
			result = "update operation set " +
					newValues + " where " +
					"hospital_code = ? " +
					"and " +
					"operation_no = ?";
		}
		
		return result;
	}
	
	// opens the connection and creates the string fields
	private void init() throws SQLException {
		// The connection is taken from the shared EcdbcDataSource instance and kept until dispose.
		conn = EcdbcDataSource.getInstance().getConnection();
		stat = conn.createStatement();
		// The holders are created once, and setters change their contents instead of replacing
		// them, so getters always find a non-null holder.
		casecategoryName = new DBString(); 
		surgeonCode = new DBString();
		statusAt30Days = new DBString();
		priorOperHospName = new DBString();
		priorOperHospDetail = new DBString();
		comment = new DBString();
	}
	
	public OperationID getOperationID() {
		return operationID;
	}

	public void setOperationID(OperationID operationID) {
		this.operationID = operationID;
	}

	public AdmissionID getAdmissionID() {
		return admissionID;
	}

	public void setAdmissionID(AdmissionID admissionID) {
		this.admissionID = admissionID;
	}

	public String getCasecategoryName() {
		return casecategoryName.getString();
	}

	public void setCasecategoryName(String casecategoryName) {
		this.casecategoryName.setString(casecategoryName);
	}

	public boolean isMinInvSurg() {
		return minInvSurg;
	}

	public void setMinInvSurg(boolean minInvSurg) {
		this.minInvSurg = minInvSurg;
	}

	public boolean isIntervCard() {
		return intervCard;
	}

	public void setIntervCard(boolean intervCard) {
		this.intervCard = intervCard;
	}

	public Date getDateOfSurgery() {
		return dateOfSurgery;
	}

	public void setDateOfSurgery(Date dateOfSurgery) {
		this.dateOfSurgery = dateOfSurgery;
	}

	public Date getIcuDischarge() {
		return icuDischarge;
	}

	public void setIcuDischarge(Date icuDischarge) {
		this.icuDischarge = icuDischarge;
	}

	public String getSurgeonCode() {
		return surgeonCode.getString();
	}

	public void setSurgeonCode(String surgeonCode) {
		this.surgeonCode.setString(surgeonCode);
	}

	public String getStatusAt30Days() {
		return statusAt30Days.getString();
	}

	public void setStatusAt30Days(String statusAt30Days) {
		this.statusAt30Days.setString(statusAt30Days);
	}

	public String getPriorOperHospName() {
		return priorOperHospName.getString();
	}

	public void setPriorOperHospName(String priorOperHospName) {
		this.priorOperHospName.setString(priorOperHospName);
	}

	public String getPriorOperHospDetail() {
		return priorOperHospDetail.getString();
	}

	public void setPriorOperHospDetail(String priorOperHospDetail) {
		this.priorOperHospDetail.setString(priorOperHospDetail);
	}
	
	public String getComment() {
		return comment.getString();
	}

	public void setComment(String comment) {
		this.comment.setString(comment);
	}

	public PatientID getPatientID() {
		return patientID;
	}

	public void setPatientID(PatientID patientID) {
		this.patientID = patientID;
	}

	public Double getWeight() {
		return weight;
	}

	public void setWeight(Double weight) {
		this.weight = weight;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public Integer getPriorOperNum() {
		return priorOperNum;
	}

	public void setPriorOperNum(Integer priorOperNum) {
		this.priorOperNum = priorOperNum;
	}

	public Integer getCpbTime() {
		return cpbTime;
	}

	public void setCpbTime(Integer cpbTime) {
		this.cpbTime = cpbTime;
	}

	public Integer getIppv() {
		return ippv;
	}

	public void setIppv(Integer ippv) {
		this.ippv = ippv;
	}

	public Integer getAoxTime() {
		return aoxTime;
	}

	public void setAoxTime(Integer aoxTime) {
		this.aoxTime = aoxTime;
	}

	public Integer getCArrestTime() {
		return cArrestTime;
	}

	public void setCArrestTime(Integer cArrestTime) {
		this.cArrestTime = cArrestTime;
	}

	// overriding DBEntityModel
	public void delete() throws SQLException {
		// Patient rows pointing at this operation through pri_operation_no are cleared, not
		// deleted.
		String sqlUpdateOutcome = "update patient set pri_operation_no = null where hospital_code = ?" +
				" and " +
				"pri_operation_no = ?";
		String sqlDeleteOperation = "delete from operation where hospital_code = ?" +
				" and " +
				"operation_no = ?";
		String sqlDeleteOperationFactor = "delete from operation_factor where hospital_code = ?" +
				" and " +
				"operation_no = ?";
		String sqlDeleteParticipates = "delete from participates where hospital_code = ?" +
				" and " +
				"operation_no = ?";
		// With auto-commit off, the four statements succeed together or are all rolled back. The
		// order clears the references and the operation_factor and participates rows before the
		// operation row itself.
		conn.setAutoCommit(false);
		try {
			executeForOperation(sqlUpdateOutcome);
			executeForOperation(sqlDeleteOperationFactor);
			executeForOperation(sqlDeleteParticipates);
			executeForOperation(sqlDeleteOperation);
			conn.commit();
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			// Auto-commit is turned back on whatever the outcome, so later store calls on this
			// shared connection commit at once.
			conn.setAutoCommit(true);
		}
	}
	
	/**
	 * Every delete statement takes the same two parameters, hospital code then operation number,
	 * so operationID must be set before delete is called.
	 */
	private void executeForOperation(String sql) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			ps.setObject(1, operationID.getHospitalCode());
			ps.setObject(2, operationID.getOperationNo());
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
	
	// closes db stuff
	public void dispose() throws SQLException {
		// Resources are closed in the reverse order of their creation: result set, then statement,
		// then connection.
		if (rs != null)
			rs.close();
		if (stat != null)
			stat.close();
		if (conn != null)
			conn.close();
	}
	
}
