/*
 * A Swing form for creating or editing one patient. The constructor picks the title from whether
 * the PatientModel already has an ID and sets up date parsing and the gender list, then builds the
 * widgets. For an existing patient it also loads the primary-operation list and copies the model
 * into the fields. saveData checks every field and marks the bad ones through the
 * FieldHighLighter. Only when all checks pass does refreshModel copy the fields back into the
 * model, after which store() persists it. The hidden "More" panel holds the date of death; the
 * toggle button or refreshForm shows it.
 */
package pl.jaldano.ecdbc.forms.patient;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.text.MaskFormatter;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import pl.jaldano.ecdbc.EcdbcMsg;
import pl.jaldano.ecdbc.EcdbcProperties;
import pl.jaldano.ecdbc.forms.EditForm;
import pl.jaldano.ecdbc.forms.FieldHighLighter;
import pl.jaldano.ecdbc.forms.db.DBComboBoxModel;
import pl.jaldano.ecdbc.forms.operation.OperationID;

public class PatientEditForm extends EditForm {
	PatientModel patientModel;
	/**
	 * Stays null if the mask cannot be built; both date fields are then created with a null
	 * formatter, since copyDateFormatter also returns null.
	 */
	MaskFormatter dateFormatter = null;
	/**
	 * Parses the text of both date fields in refreshModel and saveData. That text has the mask's
	 * shape: four digits, a dash, two digits, a dash and two digits. The configured pattern has to
	 * accept this shape, or every typed date is reported as invalid.
	 */
	SimpleDateFormat dateFormat;
	/**
	 * Must exist before initComponents runs, because initComponents puts it on the gender combo
	 * box.
	 */
	DBComboBoxModel gender_nameModel;
	private JCheckBox antenatal_diagnosis;
	private JFormattedTextField date_of_birth;
	private JFormattedTextField date_of_death;
	private JTextField first_name;
	private JComboBox gender_name;
	private JTextField gestational_age;
	private JLabel jLabel2;
	private JPanel jPanel1;
	private JToggleButton jToggleButton1;
	private JTextField last_name;
	private JLabel lblAntenatalDiagnosis;
	private JLabel lblDateOfBirth;
	private JLabel lblDateOfDeath;
	private JLabel lblFirstName;
	private JLabel lblGender;
	private JLabel lblGestationalAge;
	private JLabel lblLastName;
	private JLabel lblPrimaryProcedure;
	private JTextField patient_local_id;
	private JPanel pnlMore;
	private JComboBox pri_operation;
    
	/**
	 * Builds the widgets only; no patient model, date format or gender list is prepared first.
	 */
	public PatientEditForm() {
		initComponents();
	}
	/** Creates new form PatientEditForm */
	public PatientEditForm(PatientModel patientModel) throws SQLException {
		this.patientModel = patientModel;
		// A null patient ID means the patient has not been stored yet; the same test later decides
		// whether the primary-operation list can be loaded.
		if (patientModel.getPatientID() == null) {
			this.setTitle(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("New_patient"));
		} else {
			this.setTitle(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Edit_patient"));
		}
		dateFormat = new SimpleDateFormat(EcdbcProperties.getProperty("date_format"));
		// Non-lenient parsing makes out-of-range parts fail instead of rolling over. A month of 13
		// gives null rather than January of the next year, and saveData then flags invalid_date.
		dateFormat.setLenient(false);
		try {
			// Each # takes one digit, so an untouched field shows "    -  -  ", the text saveData
			// treats as blank.
			dateFormatter = new MaskFormatter("####-##-##");			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		gender_nameModel = new DBComboBoxModel("select gender_name from dict_gender");
		initComponents();        
		// With COMMIT, text the formatter rejects stays in the field on focus loss instead of
		// being reverted. saveData can then see and highlight what the user actually typed.
		date_of_birth.setFocusLostBehavior(JFormattedTextField.COMMIT);
		date_of_death.setFocusLostBehavior(JFormattedTextField.COMMIT);      
		// The operation query needs the patient's hospital code and number, so only stored
		// patients get the list. For a new patient the combo stays disabled with no selection, and
		// refreshModel then skips the primary operation.
		if (patientModel.getPatientID() != null) {
			pri_operation.setModel(getPri_operationModel());
			// Must follow setModel, because refreshForm selects the patient's primary operation
			// inside that model.
			refreshForm();
		} else {
			pri_operation.setEnabled(false);
		}        
	}
    
	/**
	 * Creates every widget, takes label texts from the language bundle and lays them out with
	 * GroupLayout. The layout has a column of labels beside a column of fields, with a bottom row
	 * holding the More panel and the panel with the toggle button.
	 */
	private void initComponents() {
                     
        lblFirstName = new JLabel();
        lblLastName = new JLabel();
        jLabel2 = new JLabel();
        lblGender = new JLabel();
        lblDateOfBirth = new JLabel();
        lblAntenatalDiagnosis = new JLabel();
        lblPrimaryProcedure = new JLabel();
        lblGestationalAge = new JLabel();
        first_name = new JTextField();
        last_name = new JTextField();
        patient_local_id = new JTextField();
        gender_name = new JComboBox();
        // The birth field uses dateFormatter itself, while the death field gets its own copy of
        // the same mask.
        date_of_birth = new JFormattedTextField(dateFormatter);
        antenatal_diagnosis = new JCheckBox();
        pri_operation = new JComboBox();
        gestational_age = new JTextField();
        pnlMore = new JPanel();
        lblDateOfDeath = new JLabel();
        date_of_death = new JFormattedTextField(copyDateFormatter());
        jPanel1 = new JPanel();
        jToggleButton1 = new JToggleButton();

        lblFirstName.setFont(new Font("Dialog", 0, 10));
        lblFirstName.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("First_Name"));

        lblLastName.setFont(new Font("Dialog", 0, 10));
        lblLastName.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Last_Name"));

        jLabel2.setFont(new Font("Dialog", 0, 10));
        jLabel2.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Patient_Local_ID"));

        lblGender.setFont(new Font("Dialog", 0, 10));
        lblGender.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Gender"));

        lblDateOfBirth.setFont(new Font("Dialog", 0, 10));
        lblDateOfBirth.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Date_of_birth"));

        lblAntenatalDiagnosis.setFont(new Font("Dialog", 0, 10));
        lblAntenatalDiagnosis.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Antenatal_Diagnosis"));

        lblPrimaryProcedure.setFont(new Font("Dialog", 0, 10));
        lblPrimaryProcedure.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Outcome_assigned_to"));

        lblGestationalAge.setFont(new Font("Dialog", 0, 10));
        lblGestationalAge.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Gestational_Age_(weeks)"));

        first_name.setFont(new Font("Dialog", 0, 10));
        first_name.setPreferredSize(new Dimension(200, 17));

        last_name.setFont(new Font("Dialog", 0, 10));
        last_name.setPreferredSize(new Dimension(200, 17));

        patient_local_id.setFont(new Font("Dialog", 0, 10));
        patient_local_id.setPreferredSize(new Dimension(200, 17));

        gender_name.setFont(new Font("Dialog", 0, 10));
        gender_name.setModel(gender_nameModel);

        date_of_birth.setFont(new Font("Dialog", 0, 10));
        date_of_birth.setPreferredSize(new Dimension(200, 19));

        pri_operation.setFont(new Font("Dialog", 0, 10));

        gestational_age.setFont(new Font("Dialog", 0, 10));
        gestational_age.setPreferredSize(new Dimension(40, 19));

        // Starts hidden; it holds only the date-of-death label and field.
        pnlMore.setBorder(BorderFactory.createTitledBorder("More"));
        pnlMore.setFont(new Font("Dialog", 0, 10));
        pnlMore.setVisible(false);

        lblDateOfDeath.setFont(new Font("Dialog", 0, 10));
        lblDateOfDeath.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Date_of_death"));
        pnlMore.add(lblDateOfDeath);

        date_of_death.setFont(new Font("Dialog", 0, 10));
        date_of_death.setMinimumSize(new Dimension(100, 19));
        date_of_death.setPreferredSize(new Dimension(100, 19));
        pnlMore.add(date_of_death);

        jToggleButton1.setFont(new Font("Dialog", 0, 10));
        jToggleButton1.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("More"));
        jToggleButton1.setMargin(new Insets(1, 2, 1, 2));
        jToggleButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jToggleButton1ActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The leading container gap can grow up to Short.MAX_VALUE, which pushes the toggle button
        // to the far edge of its panel.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(2, jPanel1Layout.createSequentialGroup()
                .addContainerGap(-1, Short.MAX_VALUE)
                .add(jToggleButton1)
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jToggleButton1)
                .addContainerGap(22, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // pri_operation is the only field allowed to stretch, from 0 up to Short.MAX_VALUE with
        // 326 preferred. The other fields keep their preferred widths, such as 200 for the names
        // or 40 for gestational age.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(2, layout.createSequentialGroup()
                        .add(pnlMore, GroupLayout.DEFAULT_SIZE, 391, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(2, lblFirstName)
                            .add(2, lblLastName)
                            .add(2, jLabel2)
                            .add(2, lblGender)
                            .add(2, lblDateOfBirth)
                            .add(2, lblAntenatalDiagnosis)
                            .add(2, lblPrimaryProcedure)
                            .add(2, lblGestationalAge))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(antenatal_diagnosis)
                            .add(date_of_birth, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .add(patient_local_id, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .add(last_name, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .add(first_name, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .add(gender_name, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .add(pri_operation, 0, 326, Short.MAX_VALUE)
                            .add(gestational_age, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap())
        );
        // Each label shares a baseline with its field, and the rows are stacked with related gaps.
        // The last row places the button panel next to the More panel, which prefers a height of
        // 55.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblFirstName)
                    .add(first_name, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblLastName)
                    .add(last_name, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(patient_local_id, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblGender)
                    .add(gender_name, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblDateOfBirth)
                    .add(date_of_birth, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblAntenatalDiagnosis)
                    .add(antenatal_diagnosis))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblPrimaryProcedure)
                    .add(pri_operation, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblGestationalAge)
                    .add(gestational_age, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING, false)
                    .add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(pnlMore, GroupLayout.DEFAULT_SIZE, 55, Short.MAX_VALUE))
                .addContainerGap())
        );
    }

	/**
	 * Gives a separate mask formatter with the same mask, since one formatter can serve only one
	 * field at a time.
	 */
	private MaskFormatter copyDateFormatter() {
		// Without an original mask there is nothing to copy, so the death field gets no formatter,
		// just like the birth field.
		if (dateFormatter == null) {
			return null;
		}
		try {
			return new MaskFormatter(dateFormatter.getMask());
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Decides from the panel's visibility rather than the button's pressed state, so a click
	 * always flips whatever refreshForm last set.
	 */
	private void jToggleButton1ActionPerformed(java.awt.event.ActionEvent evt) {
		if (pnlMore.isVisible()) {
			hideMore();
		} else {
			showMore();
		}
	}

	/**
	 * Lists the patient's operations that have a procedure factor with priority 1, newest surgery
	 * first. Each item is labelled "date, factor name", and the operation number is the second
	 * column. Single quotes in the hospital code are doubled, so O'X becomes 'O''X' and stays one
	 * SQL literal. The patient ID must not be null.
	 */
	DBComboBoxModel getPri_operationModel() throws SQLException {
		String sql =
				"select date_of_surgery || ', ' || factor_name, operation.operation_no " +
				"from admission, operation, operation_factor, factor " +
				"where admission.hospital_code = operation.hospital_code " +
				"and admission.admission_no = operation.admission_no " +
				"and operation.hospital_code = operation_factor.hospital_code " +
				"and operation.operation_no = operation_factor.operation_no " +
				"and operation_factor.factor_code = factor.factor_code " +
				"and factor_class_name = 'procedure' " +
				"and priority = 1 " +
				"and admission.hospital_code = '" + String.valueOf(patientModel.getPatientID().getHospitalCode()).replace("'", "''") + "' " +
				"and admission.patient_no = " + patientModel.getPatientID().getPatientNo() + " " +
				"order by " + "date_of_surgery desc";
		return new DBComboBoxModel(sql);
	}
    
	/**
	 * Runs later on the event dispatch thread through invokeLater, so the fields are filled after
	 * the current event, such as the constructor call, has finished. The model fields are copied
	 * one by one into the widgets.
	 */
	private void refreshForm() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {                
				last_name.setText(patientModel.getLastName());
				first_name.setText(patientModel.getFirstName());
				patient_local_id.setText(patientModel.getPatientLocalId());
				((DBComboBoxModel) gender_name.getModel()).setValue(patientModel.getGenderName());
				date_of_birth.setValue(patientModel.getDateOfBirth());
				date_of_death.setValue(patientModel.getDateOfDeath());
				// A stored date of death opens the More panel so the value is visible; otherwise
				// the panel is hidden again.
				if (patientModel.getDateOfDeath() != null) {
					showMore();
				} else {
					hideMore();
				}
				antenatal_diagnosis.setSelected(patientModel.isAntenatalDiagnosis());
				if (patientModel.getGestationalAge() != null) {
					gestational_age.setText(patientModel.getGestationalAge().toString());
				} else {                    
					// A null text empties the field, so an unknown gestational age shows as blank.
					gestational_age.setText(null);
				}
				// Without a primary operation, the combo keeps whatever selection it already has.
				// The operation number is passed as text, matching how refreshModel parses the
				// value back.
				if (patientModel.getPriOperationID() != null) {
					int operationNo = patientModel.getPriOperationID().getOperationNo();
					((DBComboBoxModel) pri_operation.getModel()).setValue(String.valueOf(operationNo));
				}
			}            
		});

	}

	/**
	 * Copies the widgets back into patientModel. It is called only from saveData after every check
	 * has passed, so the number parse and the operation parse here work on validated text.
	 */
	private void refreshModel() {
		patientModel.setLastName(last_name.getText());
		patientModel.setFirstName(first_name.getText());
		patientModel.setPatientLocalId(patient_local_id.getText());
		patientModel.setGenderName(((DBComboBoxModel) gender_name.getModel()).getValue());
		if (date_of_birth.getText().equals("")) {
			patientModel.setDateOfBirth(null);
		} else {
			// A fresh ParsePosition(0) makes parse return null on bad text instead of throwing a
			// ParseException.
			patientModel.setDateOfBirth(dateFormat.parse(date_of_birth.getText(), new ParsePosition(0)));
		}

		if (date_of_death.getText().equals("")) {
			patientModel.setDateOfDeath(null);
		} else {
			patientModel.setDateOfDeath(dateFormat.parse(date_of_death.getText(), new ParsePosition(0)));        
		}
		patientModel.setAntenatalDiagnosis(antenatal_diagnosis.isSelected());
		if (!gestational_age.getText().equals("")) {
			// saveData has already confirmed that this text parses as an int, so this constructor
			// does not throw here.
			patientModel.setGestationalAge(new Integer(gestational_age.getText()));
		} else {
			patientModel.setGestationalAge(null);
		}
		// Sets the primary operation only when an item is selected and the patient exists.
		// Otherwise the model keeps its previous PriOperationID. The hospital code is taken from
		// the patient, not from the combo.
		if (pri_operation.getSelectedIndex() != -1 && patientModel.getPatientID() != null) {
			OperationID operationID = new OperationID();
			operationID.setHospitalCode(patientModel.getPatientID().getHospitalCode());
			// The combo value is read as the operation number in text form; refreshForm selects it
			// the same way with String.valueOf(operationNo).
			operationID.setOperationNo(Integer.parseInt(((DBComboBoxModel) pri_operation.getModel()).getValue()));
			patientModel.setPriOperationID(operationID);
		}
	}

	@Override
	public boolean saveData(FieldHighLighter fieldHighLighter) {
		boolean success = true;
		fieldHighLighter.unHighLight(last_name);
		if (last_name.getText().equals("")) {
			fieldHighLighter.highLight(last_name);
			success = false;
		}
		fieldHighLighter.unHighLight(first_name);
		if (first_name.getText().equals("")) {
			fieldHighLighter.highLight(first_name);
			success = false;
		}
		fieldHighLighter.unHighLight(gender_name);
		if (gender_name.getSelectedIndex() == -1) {
			fieldHighLighter.highLight(gender_name);
			success = false;
		}
		fieldHighLighter.unHighLight(date_of_birth);
		// Parsed before the blank test so the value can be reused in the later birth/death
		// comparison; null means the text did not fit dateFormat.
		Date dateOfBirth = dateFormat.parse(date_of_birth.getText(), new ParsePosition(0));
		// "    -  -  " is the text of an empty date mask
		if (date_of_birth.getText().equals("    -  -  ")) {
			fieldHighLighter.highLight(date_of_birth);
			success = false;
		} else if (dateOfBirth == null) {
			fieldHighLighter.highLight(date_of_birth, ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("invalid_date"));
			success = false;
		}
		fieldHighLighter.unHighLight(gestational_age);
		// Gestational age is optional: empty passes, while a value like "3a" throws
		// NumberFormatException and is marked invalid_number.
		if (!gestational_age.getText().equals("")) {
			try {
				Integer.parseInt(gestational_age.getText());
			} catch (NumberFormatException e) {
				fieldHighLighter.highLight(gestational_age, ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("invalid_number"));
				success = false;
			}
		}
		fieldHighLighter.unHighLight(date_of_death);
		fieldHighLighter.unHighLight(pri_operation);
		Date dateOfDeath = dateFormat.parse(date_of_death.getText(), new ParsePosition(0));
		// The date of death is optional: the blank mask is accepted, and any other text has to
		// parse.
		if (!date_of_death.getText().equals("    -  -  ")) {
			if (dateOfDeath == null) {
				fieldHighLighter.highLight(date_of_death, ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("invalid_date"));
				success = false;
			}
		}
		// Checked only when both dates parsed. Birth 2020-05-10 with death 2020-05-09 marks both
		// fields. The same day passes, because before() is false for equal dates.
		if (dateOfBirth != null && dateOfDeath != null && dateOfDeath.before(dateOfBirth)) {
			fieldHighLighter.highLight(date_of_death, ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("must_not_be_prior_to_date_of_birth"));
			fieldHighLighter.highLight(date_of_birth, ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("must_not_be_posterior_to_date_of_death"));
			success = false;
		}
		if (success) {
			refreshModel();
			try {
				patientModel.store();

				success = true;
			} catch (SQLException e) {
				// A failed store is reported under the code PEF_sD_421 with the database message,
				// and saveData returns false.
				EcdbcMsg.nonCriticalError("PEF_sD_421", e.getMessage());
				success = false;
			}
		}
		return success;
	}
	/**
	 * Called by the toggle button and by refreshForm; it only changes the More panel's visibility.
	 */
	public void hideMore() {
		pnlMore.setVisible(false);        
	}
	public void showMore() {        
		pnlMore.setVisible(true);
	}
}
