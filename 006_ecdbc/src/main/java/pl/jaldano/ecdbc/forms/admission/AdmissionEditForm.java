/*
 * Swing edit panel for one admission's admission and discharge dates, backed by an AdmissionModel.
 * The model constructor picks an add or edit title, builds a ####-##-## digit mask and a parser,
 * lays out the fields, then fills them from the model on the event thread. saveData checks the
 * admission text, marks errors through the FieldHighLighter, and only if it passes copies both
 * texts into the model via refreshModel and stores it. Parsing uses the date_format property, so
 * it succeeds only when that pattern reads text in the mask's layout.
 */
package pl.jaldano.ecdbc.forms.admission;

import java.awt.Dimension;
import java.awt.Font;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.MaskFormatter;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import pl.jaldano.ecdbc.EcdbcMsg;
import pl.jaldano.ecdbc.EcdbcProperties;
import pl.jaldano.ecdbc.forms.EditForm;
import pl.jaldano.ecdbc.forms.FieldHighLighter;

public class AdmissionEditForm extends EditForm{
	
	AdmissionModel admissionModel;
	/**
	 * Non-lenient, so an out-of-range part such as month 13 makes parse return null instead of
	 * rolling over into the next year.
	 */
	SimpleDateFormat dateFormat;
	MaskFormatter dateFormatter=null;
	private JFormattedTextField date_of_admission;
	private JFormattedTextField date_of_discharge;
	private JLabel lblDateOfAdmission;
	private JLabel lblDateOfDischarge;
    
	public AdmissionEditForm(){
		this.setTitle(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Edit_admission"));
		initComponents();
	}
	
	/**
	 * A model without an AdmissionID is a new admission, hence the add title. The parser and mask
	 * must exist before initComponents, which hands the mask to the fields.
	 */
	public AdmissionEditForm(AdmissionModel admissionModel) throws SQLException {
		this.admissionModel = admissionModel;
		if(admissionModel.getAdmissionID() == null){
			this.setTitle(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Add_admission"));
		}else{
			this.setTitle(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Edit_admission"));
		}
		dateFormat = new SimpleDateFormat(EcdbcProperties.getProperty("date_format"));
		dateFormat.setLenient(false);
		try {
			dateFormatter=new MaskFormatter("####-##-##");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		initComponents();
		// COMMIT keeps typed text that fails to parse instead of reverting it on focus loss, so
		// saveData still sees what the user typed and can flag it.
		date_of_admission.setFocusLostBehavior(JFormattedTextField.COMMIT);
		date_of_discharge.setFocusLostBehavior(JFormattedTextField.COMMIT);
		refreshForm();
	}

	private void initComponents() {
		lblDateOfAdmission = new JLabel();
		lblDateOfDischarge = new JLabel();
		date_of_admission = new JFormattedTextField(dateFormatter);
		// Each field gets its own formatter instance, since a formatter installs itself on one
		// text field at a time.
		date_of_discharge = new JFormattedTextField(copyOf(dateFormatter));

		lblDateOfAdmission.setFont(new Font("Dialog", 0, 10));
		lblDateOfAdmission.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Date_of_admission"));

		lblDateOfDischarge.setFont(new Font("Dialog", 0, 10));
		lblDateOfDischarge.setText(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Date_of_discharge"));

		date_of_admission.setFont(new Font("Dialog", 0, 10));
		date_of_admission.setPreferredSize(new Dimension(100, 19));
		date_of_admission.setVerifyInputWhenFocusTarget(false);

		date_of_discharge.setFont(new Font("Dialog", 0, 10));
		date_of_discharge.setPreferredSize(new Dimension(100, 19));

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup()
						.addContainerGap()
						.add(layout.createParallelGroup(GroupLayout.LEADING)
								.add(lblDateOfDischarge)
								.add(lblDateOfAdmission))
								.addPreferredGap(LayoutStyle.RELATED)
								.add(layout.createParallelGroup(GroupLayout.TRAILING)
										.add(date_of_discharge, GroupLayout.DEFAULT_SIZE, 144, Short.MAX_VALUE)
										.add(date_of_admission, GroupLayout.DEFAULT_SIZE, 144, Short.MAX_VALUE))
										.addContainerGap())
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.LEADING)
				.add(GroupLayout.TRAILING, layout.createSequentialGroup()
						.addContainerGap()
						.add(layout.createParallelGroup(GroupLayout.BASELINE)
								.add(lblDateOfAdmission)
								.add(date_of_admission, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(LayoutStyle.RELATED)
								.add(layout.createParallelGroup(GroupLayout.BASELINE)
										.add(lblDateOfDischarge)
										.add(date_of_discharge, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
										.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}
	
	/**
	 * Deferred with invokeLater, so the model values land on the event dispatch thread after the
	 * constructor has returned.
	 */
	private void refreshForm(){
		SwingUtilities.invokeLater(new Runnable(){
            public void run(){
				date_of_admission.setValue(admissionModel.getDateOfAdmission());
				date_of_discharge.setValue(admissionModel.getDateOfDischarge());
            }
        });
	}
	
	private MaskFormatter copyOf(MaskFormatter formatter){
		if(formatter == null){
			return null;
		}
		try {
			return (MaskFormatter) formatter.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Empty text maps to a null date; other text is parsed from position 0, and a parse failure
	 * also stores null because parse with a ParsePosition returns null rather than throwing.
	 */
	private void refreshModel(){
		if(date_of_admission.getText().equals("")){
			admissionModel.setDateOfAdmission(null);
		}else{
			admissionModel.setDateOfAdmission(dateFormat.parse(date_of_admission.getText(),new ParsePosition(0)));
		}
		if(date_of_discharge.getText().equals("")){
			admissionModel.setDateOfDischarge(null);
		}else{
			admissionModel.setDateOfDischarge(dateFormat.parse(date_of_discharge.getText(),new ParsePosition(0)));
		}
	}
	
	/**
	 * Returns true only when the admission date parsed and the store succeeded; only the admission
	 * field is validated.
	 */
	public boolean saveData(FieldHighLighter fieldHighLighter){
		boolean result=true;
		fieldHighLighter.unHighLight(date_of_admission);
		
		Date dateOfAdmission=dateFormat.parse(date_of_admission.getText(),new ParsePosition(0));
		
		// An untouched mask shows spaces in every digit slot, so this text means no date was
		// entered and the field is marked without a message; text that fails to parse gets the
		// invalid_date message.
		if(date_of_admission.getText().equals("    -  -  ")){
			fieldHighLighter.highLight(date_of_admission);
			result=false;
		}else if(dateOfAdmission == null)
		{
			fieldHighLighter.highLight(date_of_admission, ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("invalid_date"));
			result=false;
		}
		
		// The model is written only after validation passed; a failed store is reported as a
		// non-critical error and turns the result to false.
		if(result){
			refreshModel();
			try {
				admissionModel.store();
			} catch (SQLException e) {
				EcdbcMsg.nonCriticalError("AEF_sD_135",e.getMessage());
				result=false;
			}
		}
		return result;
	}
	
}
