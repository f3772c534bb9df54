/*
 * Loads, saves and deletes one patient row and its dependent records. A null patientID means the
 * patient is new: getSQL then builds an insert carrying the data source's hospital code, and
 * otherwise an update keyed by the existing hospital code and patient number. Text columns go
 * through DBString wrappers that supply quoted literals, dates are written as yyyy-MM-dd strings,
 * and null fields become SQL null. delete removes the patient with its factors, admissions,
 * operations and operation-linked rows in one transaction on the model's own connection, which
 * dispose closes.
 */
package pl.jaldano.ecdbc.forms.patient;

import java.sql.Connection;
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
import pl.jaldano.ecdbc.forms.db.DBString;
import pl.jaldano.ecdbc.forms.operation.OperationID;

public class PatientModel implements DBEntityModel {

    private PatientID patientID;

    /**
     * Created in init, so setters and getSQL work before any row is loaded.
     */
    private DBString lastName;
    private DBString firstName;
    private DBString genderName;
    private Date dateOfBirth;
    private boolean antenatalDiagnosis;
    private Date dateOfDeath;

    /**
     * The patient's primary operation; null clears both pri_operation_no and pri_procedure_code on
     * save.
     */
    private OperationID priOperationID = null;
    private Integer gestationalAge = null;
    private DBString patientLocalId = null;

    private Connection conn;
    private ResultSet rs;
    private Statement stat;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    // constructor for new patient
    public PatientModel() throws SQLException {
        // A null key puts getSQL in insert mode.
        patientID = null;
        init();
    }

    /**
     * For an existing patient; store will update the row with this key.
     */
    public PatientModel(PatientID patientID) throws SQLException {
        this.patientID = patientID;
        init();
        restoreOrDispose();
    }

    public void store() throws SQLException {
        stat.executeUpdate(this.getSQL());
    }

    public void restore() throws SQLException {
        String sql = "select last_name, first_name, gender_name, date_of_birth, antenatal_diagnosis, " +
                     "date_of_death, pri_operation_no, gestational_age, patient_local_id from patient " +
                     "where hospital_code = '" + patientID.getHospitalCode() + "' " +
                     "and " +
                     "patient_no = " + patientID.getPatientNo();

        rs = stat.executeQuery(sql);

        // When no row matches, every field keeps its current value.
        if(rs.next()) {
            this.setLastName(rs.getString("last_name"));
            this.setFirstName(rs.getString("first_name"));
            this.setGenderName(rs.getString("gender_name"));
            this.setDateOfBirth(rs.getDate("date_of_birth"));
            this.setPatientLocalId(rs.getString("patient_local_id"));

            // The flag is stored as the text t or f, and anything other than t reads as false.
            if(rs.getString("antenatal_diagnosis").equals("t")) {
                this.setAntenatalDiagnosis(true);
            } else {
                this.setAntenatalDiagnosis(false);
            }

            this.setDateOfDeath(rs.getDate("date_of_death"));

            // getInt returns 0 for SQL null, so wasNull turns a missing gestational age back into
            // null.
            this.setGestationalAge(new Integer(rs.getInt("gestational_age")));

            if(rs.wasNull()) {
                this.setGestationalAge(null);
            }

            OperationID operationID = new OperationID();
            operationID.setOperationNo(rs.getInt("pri_operation_no"));

            // This wasNull refers to the pri_operation_no read just above; a null column means the
            // patient has no primary operation.
            if(!rs.wasNull()) {
                // caution: patient and operation are in one Hospital
                operationID.setHospitalCode(patientID.getHospitalCode());
            } else {
                operationID = null;
            }
            
            this.setPriOperationID(operationID);
        }

        rs.close();
    }

    public void delete() throws SQLException {

        int patient_no = patientID.getPatientNo();
        String hospital_code = patientID.getHospitalCode();

        //  ------------------patient---------------------
        String sqlDeletePatient = "delete from patient where hospital_code = '" + hospital_code + "'"
                + " and " + "patient_no = " + patient_no;

        //  ------------------patient_factor----------------
        String sqlDeletePatientFactor = "delete from patient_factor where hospital_code = '" + hospital_code + "' "
                + "and "
                + "patient_no = " + patient_no;

        //  -----------------admission---------------------
        String sqlDeleteAdmission = "delete from admission where hospital_code = '" + hospital_code + "' "
                + "and "
                + "patient_no = " + patient_no;

        //  -----------------operation-------------------
        String sqlDeleteOperation = "delete from operation where hospital_code = '" + hospital_code + "' "
                + "and "
                + "admission_no in " + "(select "
                + "admission_no "
                + "from "
                + "admission "
                + "where "
                + "hospital_code = '" + hospital_code + "' "
                + "and "
                + "patient_no = " + patient_no + ")";

        //  ------------------operation_factor-----------------
        String sqlDeleteOperationFactor = "delete from operation_factor where hospital_code = '" + hospital_code + "' "
                + "and "
                + "operation_no in " + "(select "
                + "operation_no "
                + "from "
                + "operation, "
                + "admission "
                + "where "
                + "operation.hospital_code = admission.hospital_code "
                + "and "
                + "operation.admission_no = admission.admission_no "
                + "and "
                + "admission.hospital_code = '" + hospital_code + "' "
                + "and "
                + "admission.patient_no = " + patient_no + ")";

        //  ------------------participates-----------------
        String sqlDeleteParticipates = "delete from participates where hospital_code = '" + hospital_code + "' "
                + "and "
                + "operation_no in " + "(select "
                + "operation_no "
                + "from "
                + "operation, "
                + "admission "
                + "where "
                + "operation.hospital_code = admission.hospital_code "
                + "and "
                + "operation.admission_no = admission.admission_no "
                + "and "
                + "admission.hospital_code = '" + hospital_code + "' "
                + "and "
                + "admission.patient_no = " + patient_no + ")";

        //  ---------- clear pri_procedure-----------------  
        String sqlClearPriProcedure = "update patient set pri_procedure_code = null, pri_operation_no = null where hospital_code = '" + hospital_code + "'"
                + " and " + "patient_no = " + patient_no;

        // Auto-commit is off so that all seven statements commit together or roll back together.
        conn.setAutoCommit(false);

        try {
            stat.clearBatch();
            // Children run before parents. pri_operation_no is cleared first so the patient no
            // longer points at an operation being removed. participates and operation_factor go
            // before operation and admission because their subqueries find operation numbers
            // through those rows, and operation in turn needs admission for its own subquery.
            stat.addBatch(sqlClearPriProcedure);
            stat.addBatch(sqlDeleteParticipates);
            stat.addBatch(sqlDeleteOperationFactor);
            stat.addBatch(sqlDeleteOperation);
            stat.addBatch(sqlDeleteAdmission);
            stat.addBatch(sqlDeletePatientFactor);
            stat.addBatch(sqlDeletePatient);
            stat.executeBatch();
            stat.clearBatch();

            conn.commit();
        } catch (SQLException e) {
            // The batch is cleared before rollback so a later batch on this statement does not
            // rerun these statements; the finally block restores auto-commit whether or not the
            // delete succeeded.
            stat.clearBatch();
            conn.rollback();
            throw e;
        } finally {
            conn.setAutoCommit(true);
        }
    }

    private String getSQL() {
        ArrayList<DBField> fields = new ArrayList<DBField>();
        // Only a new patient writes hospital_code; patient_no is not part of the insert.
        if(patientID == null) {
            fields.add(new DBField("hospital_code", "'" + EcdbcDataSource.getInstance().getHospitalCode() + "'"));
        }

        // getQuotedString supplies each text value as a ready SQL literal.
        fields.add(new DBField("last_name", lastName.getQuotedString()));
        fields.add(new DBField("first_name", firstName.getQuotedString()));
        fields.add(new DBField("gender_name", genderName.getQuotedString()));
        
        // The boolean is written as the text t or f, the same form restore reads.
        if(antenatalDiagnosis) {
            fields.add(new DBField("antenatal_diagnosis", "'t'"));
        } else {
            fields.add(new DBField("antenatal_diagnosis", "'f'"));
        }
        
        if(dateOfBirth != null) {
            fields.add(new DBField("date_of_birth", "'" + dateFormat.format(dateOfBirth) + "'"));
        } else {
            fields.add(new DBField("date_of_birth", "null"));
        }
        if(dateOfDeath != null) {
            fields.add(new DBField("date_of_death", "'" + dateFormat.format(dateOfDeath) + "'"));
        } else {
            fields.add(new DBField("date_of_death", "null"));
        }
        
        // With an operation, only pri_operation_no is written, and an update leaves the stored
        // pri_procedure_code as it is; without one, both columns are set to null.
        if(priOperationID != null) {
            fields.add(new DBField("pri_operation_no", String.valueOf(priOperationID.getOperationNo())));
        } else {
            fields.add(new DBField("pri_procedure_code", "null"));
            fields.add(new DBField("pri_operation_no", "null"));
        }

        if(gestationalAge != null) {
            fields.add(new DBField("gestational_age", gestationalAge.toString()));
        } else {
            fields.add(new DBField("gestational_age", "null"));
        }

        fields.add(new DBField("patient_local_id", patientLocalId.getQuotedString()));

        String result = null;
        if(patientID == null) {
            // Insert: the first field seeds names and values, and each later field is added after
            // a comma; the list always has fields. Example: a new patient gives insert into
            // patient (hospital_code, last_name, first_name, ...) values ('H1', 'X', ...).
            ListIterator it = fields.listIterator();

            DBField currentField = (DBField) it.next();

            String names = currentField.getName();
            String values = currentField.getValue();

            while(it.hasNext()) {
                currentField = (DBField) it.next();
                names += ", " + currentField.getName();
                values += ", " + currentField.getValue();
            }

            result = "insert into patient (" + names + ") values (" + values + ")";
        } else {
            // Update: each field becomes name = value, joined by commas, and the existing key
            // picks the row, as in update patient set last_name = 'X', ... where hospital_code =
            // 'H1' and patient_no = 7.
            ListIterator it = fields.listIterator();

            DBField currentField = (DBField) it.next();

            String name = currentField.getName();

            String newValues = currentField.getName() + " = " + currentField.getValue();

            while(it.hasNext()) {
                currentField = (DBField) it.next();
                newValues += ", " + currentField.getName() + " = " + currentField.getValue();
            }

            result = "update patient set "
                        + newValues + " "
                        + "where "
                        + "hospital_code = '" + patientID.getHospitalCode() + "' "
                        + "and "
                        + "patient_no = " + patientID.getPatientNo();
        }

        return result;
    }

    public boolean isPatientLocalIDUnique(String patientLocalID) {

        boolean result = true;
        return result;
    }

    public boolean isPatientNameUnique(String firstName, String lastName) {

        boolean result = true;
        return result;
    }

    private void init() throws SQLException {
        // Every model opens its own connection and statement, which dispose closes.
        conn = EcdbcDataSource.getInstance().getConnection();
        stat = conn.createStatement();

        lastName = new DBString();
        firstName = new DBString();
        genderName = new DBString();
        patientLocalId = new DBString();
    }

    public PatientID getPatientID() {
        return patientID;
    }

    public void setPatientID(PatientID patientID) {
        this.patientID = patientID;
    }

    /**
     * Text fields are read and written through their DBString wrappers rather than stored as plain
     * strings.
     */
    public String getLastName() {
        return lastName.getString();
    }

    public void setLastName(String lastName) {
        this.lastName.setString(lastName);
    }

    public String getFirstName() {
        return firstName.getString();
    }

    public void setFirstName(String firstName) {
        this.firstName.setString(firstName);
    }

    public String getGenderName() {
        return genderName.getString();
    }

    public void setGenderName(String genderName) {
        this.genderName.setString(genderName);
    }

    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public boolean isAntenatalDiagnosis() {
        return antenatalDiagnosis;
    }

    public void setAntenatalDiagnosis(boolean antenatalDiagnosis) {
        this.antenatalDiagnosis = antenatalDiagnosis;
    }

    public Date getDateOfDeath() {
        return dateOfDeath;
    }

    public void setDateOfDeath(Date dateOfDeath) {
        this.dateOfDeath = dateOfDeath;
    }

    public Integer getGestationalAge() {
        return gestationalAge;
    }

    public void setGestationalAge(Integer gestationalAge) {
        this.gestationalAge = gestationalAge;
    }

    public OperationID getPriOperationID() {
        return priOperationID;
    }

    public void setPriOperationID(OperationID priOperationID) {
        this.priOperationID = priOperationID;
    }

    public String getPatientLocalId() {
        return patientLocalId.getString();
    }

    public void setPatientLocalId(String patientLocalId) {
        this.patientLocalId.setString(patientLocalId);
    }

    /**
     * Closes the result set, statement and connection; the model cannot be used afterwards.
     */
    public void dispose() throws SQLException {
        if(rs != null) {
            rs.close();
        }
        if(stat != null) {
            stat.close();
        }
        if(conn != null) {
            conn.close();
        }
    }
}
