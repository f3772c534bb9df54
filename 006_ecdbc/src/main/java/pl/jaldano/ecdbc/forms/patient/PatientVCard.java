/*
 * Shows one patient's first and last name, gender and date of birth in a bordered panel, loading
 * them from the patient table whenever a patient ID is set. Setting the ID clears the four value
 * labels at once. For a non-null ID it then starts a SwingWorker that queries the database off the
 * event thread and writes the results back to the labels in done(). Each worker remembers the ID
 * it was started for, so when IDs are set in quick succession only the result matching the current
 * ID reaches the screen.
 */
package pl.jaldano.ecdbc.forms.patient;

import java.awt.BorderLayout;
import java.awt.Font;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.jdesktop.swingworker.SwingWorker;

import pl.jaldano.ecdbc.EcdbcDataSource;
import pl.jaldano.ecdbc.EcdbcMsg;

/**
 * Patient data panel. Shows patient name, gender and date of birth.
 * 
 */
public class PatientVCard extends JPanel {
    /**
     * Current patient; null means the card is empty. The worker's done() compares its own saved ID
     * with this one by reference to drop results that no longer apply.
     */
    PatientID patientID;
    private JLabel date_of_birth;
    private JLabel first_name;
    private JLabel gender_name;
    private JPanel jPanel1;
    private JLabel last_name;
    private JLabel lblBirth;
    private JPanel pnlPatientData;
    private JPanel pnlPatientName;

    public PatientVCard() {
        initComponents();
    }

    /**
     * Builds a bold name row on top (first name, then last name) and a small-font row below with
     * gender, the localized birth caption and the birth date. Only the caption gets text here; the
     * other labels stay empty until fillData runs.
     */
    private void initComponents() {
        this.jPanel1 = new JPanel();
        this.pnlPatientName = new JPanel();
        this.first_name = new JLabel();
        this.last_name = new JLabel();
        this.pnlPatientData = new JPanel();
        this.gender_name = new JLabel();
        this.lblBirth = new JLabel();
        this.date_of_birth = new JLabel();

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        this.jPanel1.setLayout(new BorderLayout());

        this.jPanel1.setBorder(BorderFactory.createLineBorder(UIManager.getDefaults()
                        .getColor("InternalFrame.borderShadow")));
        this.first_name.setFont(new Font("Dialog", Font.BOLD, 18));
        this.pnlPatientName.add(this.first_name);
        this.last_name.setFont(new Font("Dialog", Font.BOLD, 18));
        this.pnlPatientName.add(this.last_name);
        this.jPanel1.add(this.pnlPatientName, "North");
        this.gender_name.setFont(new Font("Dialog", Font.PLAIN, 10));
        this.pnlPatientData.add(this.gender_name);
        this.lblBirth.setFont(new Font("Dialog", Font.PLAIN, 10));
        this.lblBirth.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Birth"));
        this.pnlPatientData.add(this.lblBirth);
        this.date_of_birth.setFont(new Font("Dialog", Font.BOLD, 10));
        this.pnlPatientData.add(this.date_of_birth);
        this.jPanel1.add(this.pnlPatientData, "Center");
        add(this.jPanel1, "Center");
    }

    public void setLast_name(JLabel last_name) {
        this.last_name = last_name;
    }

    public PatientID getPatientID() {
        return this.patientID;
    }

    /**
     * Clearing comes first so the old patient's data is not shown while the new query runs, and is
     * removed entirely when null is passed.
     */
    public void setPatientID(PatientID patientID) {
        this.patientID = patientID;
        clearData();
        if (patientID != null) {
            fillData();
        }
    }

    private void clearData() {
        this.last_name.setText("");
        this.first_name.setText("");
        this.gender_name.setText("");
        this.date_of_birth.setText("");
    }

    private void fillData() {
        SwingWorker worker = new SwingWorker<Boolean, Boolean>() {
            String sql = "select last_name, first_name, gender_name, date_of_birth from patient where hospital_code = ? "
                                    + "and " + "patient_no = ?";
            // query parameters captured when the worker is created
            String hospitalCode = PatientVCard.this.patientID.getHospitalCode();
            Object patientNo = PatientVCard.this.patientID.getPatientNo();
            // Kept for the check in done(): if the card's ID has changed since this worker was
            // created, the fetched values belong to another patient.
            PatientID requestedID = PatientVCard.this.patientID;
            String firstName;
            String lastName;
            String genderName;
            String dateOfBirth;

            @Override
            protected Boolean doInBackground() throws Exception {
                try {
                    Connection conn = EcdbcDataSource.getInstance().getConnection();
                    try {
                        // fetch data
                        PreparedStatement stat = conn.prepareStatement(sql);
                        try {
                            stat.setString(1, hospitalCode);
                            stat.setObject(2, patientNo);
                            ResultSet rs = stat.executeQuery();
                            // Only the first matching row is used; with no row the four strings
                            // stay null and the labels end up blank.
                            if (rs.next()) {
                                lastName = rs.getString("last_name");
                                firstName = rs.getString("first_name");
                                // The stored gender value is used as a key into the dictionaries
                                // bundle, so the label shows its translated text rather than the
                                // raw value.
                                genderName = ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/dictionaries").getString(
                                                rs.getString("gender_name"));
                                dateOfBirth = rs.getString("date_of_birth");
                            }
                            rs.close();
                        }
                        finally {
                            stat.close();
                        }
                    }
                    catch (SQLException e) {
                        // Errors while preparing or running the query are reported here, and the
                        // connection is still closed by the finally below.
                        EcdbcMsg.nonCriticalError("PF_2413", EcdbcMsg.getSQLExceptionMessages(e));
                    }
                    finally {
                        conn.close();
                    }
                }
                catch (SQLException e) {
                    // Reached when getting or closing the connection fails.
                    EcdbcMsg.nonCriticalError("PF_2419", EcdbcMsg.getSQLExceptionMessages(e));
                }
                // Always returns true and done() never reads it, so failures show only through the
                // error messages above.
                return true;
            }

            @Override
            protected void done() {
                // Runs on the event thread after the query. Skips the update when setPatientID has
                // been called again meanwhile, including with null, so a slower earlier query
                // cannot overwrite newer data.
                if (requestedID != PatientVCard.this.patientID) {
                    return;
                }
                PatientVCard.this.last_name.setText(lastName);
                PatientVCard.this.first_name.setText(firstName);
                PatientVCard.this.gender_name.setText(genderName);
                PatientVCard.this.date_of_birth.setText(dateOfBirth);
            }
        };
        worker.execute();
    }
}
