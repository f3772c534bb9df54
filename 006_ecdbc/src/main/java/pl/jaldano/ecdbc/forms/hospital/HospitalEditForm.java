/*
 * Shows the single hospital record as an editable Swing form and writes it back to the database.
 * The constructor loads a HospitalModel and a country list, builds the widgets, then queues a copy
 * of the model's values into them on the event thread. saveData checks the hospital code and the
 * country selection, highlighting each failing field through the given FieldHighLighter. Only when
 * both checks pass does it copy the widgets into the model and store it. clearHospitalCode blanks
 * the code field and flags the model so the next store rewrites the code in dependent tables.
 */
package pl.jaldano.ecdbc.forms.hospital;

import java.awt.Dimension;
import java.awt.Font;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import pl.jaldano.ecdbc.EcdbcDataSource;
import pl.jaldano.ecdbc.EcdbcMsg;
import pl.jaldano.ecdbc.forms.EditForm;
import pl.jaldano.ecdbc.forms.FieldHighLighter;
import pl.jaldano.ecdbc.forms.db.DBComboBoxModel;

public class HospitalEditForm extends EditForm {
    /**
     * Country list for the country_name combo box; it must exist before initComponents, which
     * installs it as that box's model.
     */
    private DBComboBoxModel country_nameModel;
    /**
     * Holds the hospital row: refreshForm fills the widgets from it, and refreshModel copies them
     * back just before a store.
     */
    private HospitalModel hospitalModel;
    private JTextField address_1;
    private JTextField address_2;
    private JTextField city;
    private JComboBox country_name;
    private JTextField fax;
    private JTextField hospital_code;
    private JLabel lblAddress1;
    private JLabel lblAddress2;
    private JLabel lblCity;
    private JLabel lblCountry;
    private JLabel lblFax;
    private JLabel lblHospitalCode;
    private JLabel lblHospitalName;
    private JLabel lblPhone;
    private JLabel lblPostalCode;
    private JTextField name;
    private JTextField phone;
    private JTextField zip_code;

    public HospitalEditForm() throws SQLException {
        // The title comes from the language bundle under the Edit_Hospital_Data key, so a missing
        // bundle or key makes the constructor throw a runtime exception.
        setTitle(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Edit_Hospital_Data"));
        // Order matters: both models exist before initComponents uses country_nameModel, and
        // refreshForm runs last because it reads widgets that initComponents creates.
        hospitalModel = new HospitalModel();
        country_nameModel = new CountryNameComboBoxModel();
        initComponents();
        refreshForm();
    }

    private void refreshForm() {
        // Widget updates are queued on the Swing event thread, so the fields are filled only after
        // the constructor returns and pending events run.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Each model value goes into its widget; the country is selected through
                // DBComboBoxModel.setValue by name rather than by index.
                hospital_code.setText(hospitalModel.getHospitalCode());
                name.setText(hospitalModel.getName());
                address_1.setText(hospitalModel.getAddress1());
                address_2.setText(hospitalModel.getAddress2());
                zip_code.setText(hospitalModel.getZipCode());
                city.setText(hospitalModel.getCity());
                ((DBComboBoxModel) country_name.getModel()).setValue(hospitalModel.getCountryName());
                phone.setText(hospitalModel.getPhone());
                fax.setText(hospitalModel.getFax());
            }
        });
    }

    private void refreshModel() {
        // Runs on the caller's thread and does no validation itself, which is why saveData calls
        // it only after its checks pass; the country is read through getValue, the counterpart of
        // setValue in refreshForm.
        hospitalModel.setHospitalCode(hospital_code.getText());
        hospitalModel.setName(name.getText());
        hospitalModel.setAddress1(address_1.getText());
        hospitalModel.setAddress2(address_2.getText());
        hospitalModel.setZipCode(zip_code.getText());
        hospitalModel.setCity(city.getText());
        hospitalModel.setCountryName(((DBComboBoxModel) country_name.getModel()).getValue());
        hospitalModel.setPhone(phone.getText());
        hospitalModel.setFax(fax.getText());
    }

    /**
     * Returns true only when both checks pass and the store succeeds. Each field is unhighlighted
     * before its check, so a field fixed since the last attempt loses its mark. Both checks run
     * even after one fails, so every bad field is marked at once.
     */
    @Override
    public boolean saveData(FieldHighLighter fhl) {
        boolean success = true;

        fhl.unHighLight(hospital_code);
        // matches needs the whole text to fit, and {3}+ means exactly three, so only three
        // uppercase ASCII letters pass: ABC passes, while AB, abc, AB1, ABCD and the blank left by
        // clearHospitalCode fail.
        if(!hospital_code.getText().matches("^[A-Z]{3}+")) {
            success = false;
            fhl.highLight(hospital_code);            
        }
        fhl.unHighLight(country_name);
        // An index of -1 means no item is selected, so a save without a chosen country is refused.
        if(country_name.getSelectedIndex()==-1) {
            success = false;
            fhl.highLight(country_name);
        }

        if (success) {
            // The model is overwritten from the widgets only after the checks pass, so a rejected
            // save leaves it holding the values last loaded or stored.
            refreshModel();
            try {
                hospitalModel.store();
            } catch (SQLException e) {
                // On PostgreSQL any store failure is reported as a request to upgrade the database
                // rather than with the driver's messages; other engines show the SQLException
                // messages under the HEF_sD_78 code, and both paths return false.
                if (EcdbcDataSource.getInstance().getEngine().equals("postgresql")) {
                    String errorMessage = "This software requires newer database version.\nPlease ask your database administrator for upgrade.";
                    JOptionPane.showMessageDialog(EcdbcMsg.getDefaultParent(), errorMessage, "Error", JOptionPane.ERROR_MESSAGE);
                } else {
                    EcdbcMsg.nonCriticalError("HEF_sD_78", EcdbcMsg.getSQLExceptionMessages(e));
                }
                success = false;
            }
        }

        return success;
    }

    public void clearHospitalCode() {
        // The flag makes the next HospitalModel.store rewrite hospital_code in the dependent
        // tables even if the code typed afterwards equals the old one. The field itself is cleared
        // later on the event thread, and the blank then fails saveData's format check until a new
        // code is entered.
        hospitalModel.setForceCodeUpdate(true);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                hospital_code.setText("");
            }
        });
    }

    private void initComponents() {
        lblHospitalCode = new JLabel();
        hospital_code = new JTextField();
        lblHospitalName = new JLabel();
        name = new JTextField();
        lblAddress1 = new JLabel();
        address_1 = new JTextField();
        lblAddress2 = new JLabel();
        address_2 = new JTextField();
        lblPostalCode = new JLabel();
        zip_code = new JTextField();
        lblCity = new JLabel();
        city = new JTextField();
        lblCountry = new JLabel();
        country_name = new JComboBox<>();
        lblPhone = new JLabel();
        phone = new JTextField();
        lblFax = new JLabel();
        fax = new JTextField();

        // Every label and text field gets a plain (style 0) 10-point Dialog font; the combo box
        // keeps its default font.
        lblHospitalCode.setFont(new Font("Dialog", 0, 10));
        lblHospitalCode.setText("Hospital Code");

        hospital_code.setFont(new Font("Dialog", 0, 10));
        // Horizontally these preferred widths are replaced by the GroupLayout sizes below, where
        // the code field is pinned at 77 pixels and the others prefer 194. The heights of 17, and
        // 24 for the combo, still apply because the vertical group uses each component's own
        // preferred size.
        hospital_code.setPreferredSize(new Dimension(40, 17));

        lblHospitalName.setFont(new Font("Dialog", 0, 10));
        lblHospitalName.setText("Hospital Name");

        name.setFont(new Font("Dialog", 0, 10));
        name.setPreferredSize(new Dimension(250, 17));

        lblAddress1.setFont(new Font("Dialog", 0, 10));
        lblAddress1.setText("Adress Line 1");

        address_1.setFont(new Font("Dialog", 0, 10));
        address_1.setPreferredSize(new Dimension(250, 17));

        lblAddress2.setFont(new Font("Dialog", 0, 10));
        lblAddress2.setText("Address Line 2");

        address_2.setFont(new Font("Dialog", 0, 10));
        address_2.setPreferredSize(new Dimension(250, 17));

        lblPostalCode.setFont(new Font("Dialog", 0, 10));
        lblPostalCode.setText("Postal Code");

        zip_code.setFont(new Font("Dialog", 0, 10));
        zip_code.setPreferredSize(new Dimension(250, 17));

        lblCity.setFont(new Font("Dialog", 0, 10));
        lblCity.setText("City");

        city.setFont(new Font("Dialog", 0, 10));
        city.setPreferredSize(new Dimension(250, 17));

        lblCountry.setFont(new Font("Dialog", 0, 10));
        lblCountry.setText("Country");

        // refreshForm and refreshModel cast this box's model back to DBComboBoxModel, so a model
        // of another type would break those casts.
        country_name.setModel(country_nameModel);
        country_name.setPreferredSize(new Dimension(250, 24));

        lblPhone.setFont(new Font("Dialog", 0, 10));
        lblPhone.setText("Phone");

        phone.setFont(new Font("Dialog", 0, 10));
        phone.setPreferredSize(new Dimension(250, 17));

        lblFax.setFont(new Font("Dialog", 0, 10));
        lblFax.setText("Fax");

        fax.setFont(new Font("Dialog", 0, 10));
        fax.setPreferredSize(new Dimension(250, 17));

        // Two columns: labels right-aligned in a trailing group and fields in a leading group.
        // Every field except the code field may stretch without limit as the panel widens, and the
        // country box may shrink to zero width.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(lblFax)
                    .add(lblPhone)
                    .add(lblCountry)
                    .add(lblCity)
                    .add(lblPostalCode)
                    .add(lblAddress1)
                    .add(lblAddress2)
                    .add(lblHospitalName)
                    .add(lblHospitalCode))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(hospital_code, GroupLayout.PREFERRED_SIZE, 77, GroupLayout.PREFERRED_SIZE)
                    .add(address_2, GroupLayout.DEFAULT_SIZE, 194, Short.MAX_VALUE)
                    .add(zip_code, GroupLayout.DEFAULT_SIZE, 194, Short.MAX_VALUE)
                    .add(country_name, 0, 194, Short.MAX_VALUE)
                    .add(city, GroupLayout.DEFAULT_SIZE, 194, Short.MAX_VALUE)
                    .add(phone, GroupLayout.DEFAULT_SIZE, 194, Short.MAX_VALUE)
                    .add(fax, GroupLayout.DEFAULT_SIZE, 194, Short.MAX_VALUE)
                    .add(name, GroupLayout.DEFAULT_SIZE, 194, Short.MAX_VALUE)
                    .add(address_1, GroupLayout.DEFAULT_SIZE, 194, Short.MAX_VALUE))
                .addContainerGap())
        );
        // One baseline-aligned row per label and field, in the order refreshForm fills them; the
        // final container gap can grow, so extra height collects below the fax row.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblHospitalCode)
                    .add(hospital_code, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblHospitalName)
                    .add(name, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblAddress1)
                    .add(address_1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblAddress2)
                    .add(address_2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblPostalCode)
                    .add(zip_code, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblCity)
                    .add(city, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblCountry)
                    .add(country_name, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblPhone)
                    .add(phone, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(lblFax)
                    .add(fax, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }
}
