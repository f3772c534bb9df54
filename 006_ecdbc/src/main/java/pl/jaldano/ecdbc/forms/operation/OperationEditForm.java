/*
 * Provides a Swing form for entering and editing one operation record and writing it back through
 * an OperationModel. The constructor that takes a model sets up date parsing, builds the widgets,
 * attaches two database-backed combo box models and, for a record that already has an ID, copies
 * the model's values into the widgets with refreshForm. saveData is the exit path. It checks each
 * field and marks failures through the FieldHighLighter. Only when every check passes does it copy
 * the widget values into the model with refreshModel and call the model's store method. The model,
 * the date format and the mask formatter are shared state that the constructor sets before these
 * methods run.
 */
package pl.jaldano.ecdbc.forms.operation;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.text.MaskFormatter;

import pl.jaldano.ecdbc.EcdbcMsg;
import pl.jaldano.ecdbc.EcdbcProperties;
import pl.jaldano.ecdbc.forms.ColorSpinner;
import pl.jaldano.ecdbc.forms.EditForm;
import pl.jaldano.ecdbc.forms.FieldHighLighter;
import pl.jaldano.ecdbc.forms.db.DBComboBoxModel;

/**
 * Operation edit form
 */
public class OperationEditForm extends EditForm
{

    /**
     * Record being edited: refreshForm reads from it to fill the widgets, and refreshModel writes
     * the widget values back into it before saveData stores it.
     */
    OperationModel operationModel;

    /**
     * Mask used by the surgery date field; it stays null if the mask cannot be built, and the
     * discharge field gets a separate copy through copyDateFormatter.
     */
    MaskFormatter dateFormatter = null;

    /**
     * Parses the text of both date fields; its pattern comes from the date_format property and it
     * is made non-lenient in the constructor.
     */
    SimpleDateFormat dateFormat;

    /**
     * The three timing spinners and prior_oper_num get Integer models starting at 0 in
     * initComponents, which the Integer casts in refreshModel and saveData depend on.
     */
    private ColorSpinner aox_time;

    /**
     * Holds the four case category radio buttons, so selecting one deselects the others.
     */
    private ButtonGroup btnGrpCC;

    private ColorSpinner c_arrest_time;

    private JEditorPane comment;

    private ColorSpinner cpb_time;

    private JFormattedTextField date_of_surgery;

    private JTextField height;

    private JFormattedTextField icu_discharge;

    private JCheckBox inter_card;

    private JTextField ippv;

    private JLabel jLabel1;

    private JLabel jLabel10;

    private JLabel jLabel2;

    private JLabel jLabel3;

    private JLabel jLabel7;

    private JLabel jLabel8;

    private JLabel jLabel9;

    private JPanel jPanel1;

    private JPanel jPanel3;

    private JSeparator jSeparator1;

    private JLabel lblDateOfSurgery;

    private JLabel lblICUDischarge;

    private JLabel lblNumberPriorOps;

    private JLabel lblPriorHospDetail;

    private JLabel lblPriorOperHospName;

    private JLabel lblSurgeon;

    private JCheckBox min_inv_surg;

    /**
     * Highlighted together with its four buttons when saveData finds no case category chosen.
     */
    private JPanel pnlCCRadioButtons;

    private JPanel pnlCaseCategory;

    private JPanel pnlCaseCategoryBoolean;

    private JPanel pnlComments;

    private JPanel pnlOperationDetail;

    private JPanel pnlRightPanel;

    private JTextField prior_oper_hosp_detail;

    private JTextField prior_oper_hosp_name;

    private ColorSpinner prior_oper_num;

    private JRadioButton rbnCPB;

    private JRadioButton rbnNonCPB;

    private JRadioButton rbnOther;

    private JRadioButton rbnThoracic;

    /**
     * Its model is replaced after initComponents by one built from the status dictionary query;
     * saveData treats selected index -1 as missing.
     */
    private JComboBox status_at_30_days;

    /**
     * Its model is replaced after initComponents by one built from the surgeon query; refreshModel
     * stores the model's getValue result rather than the displayed text.
     */
    private JComboBox surgeon_name;

    private JTextField weight;

    /**
     * new operation
     */
    public OperationEditForm()
    {
        // Only the title and the layout are set up here; no model, date format or mask formatter
        // is created, so the date fields are built with a null formatter.
        setTitle(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("New_operation"));
        initComponents();
    }

    /**
     * edit form for specified operation
     * @param operationModel
     * @throws SQLException
     */
    public OperationEditForm(OperationModel operationModel) throws SQLException
    {
        // Kept for the lifetime of the form; refreshForm, refreshModel and saveData all work on
        // this same instance.
        this.operationModel = operationModel;

        // A null ID marks a record that has not been stored yet, so it gets the same title as the
        // no-argument constructor; any other ID gets the edit title.
        if (operationModel.getOperationID() == null)
        {
            setTitle(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("New_operation"));
        }
        else
        {
            setTitle(ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("Edit_operation"));
        }

        // set date format
        dateFormat = new SimpleDateFormat(EcdbcProperties.getProperty("date_format"));
        // Strict parsing makes parse return null for out-of-range parts such as a month of 13
        // instead of rolling them into the next year; saveData relies on that null to flag bad
        // dates.
        dateFormat.setLenient(false);
        try
        {
            // Four digits, a dash, two digits, a dash and two digits, each # accepting only a
            // digit. It must exist before initComponents runs, because that method passes it to
            // the surgery date field's constructor. An untouched field therefore shows spaces
            // around the dashes, the text saveData compares against.
            dateFormatter = new MaskFormatter("####-##-##");
        }
        catch ( ParseException e )
        {
            // On failure dateFormatter stays null, and both date fields are then built without a
            // mask, since copyDateFormatter also returns null.
            e.printStackTrace();
        }
        // end of date format settings

        initComponents();

        // The combo boxes exist only after initComponents, so their models are attached here; a
        // SQLException from either query propagates out of the constructor.
        status_at_30_days.setModel(getStatus_at_30_daysModel());
        surgeon_name.setModel(getSurgeon_nameModel());
        // On focus loss the field commits its text when the formatter accepts it and otherwise
        // keeps the typed text instead of reverting, so saveData validates what the user actually
        // entered.
        date_of_surgery.setFocusLostBehavior(JFormattedTextField.COMMIT);
        icu_discharge.setFocusLostBehavior(JFormattedTextField.COMMIT);

        if (operationModel.getOperationID() != null)
        {
            // Only a stored record has values to load; a new one keeps the widgets' defaults, such
            // as 0 in every spinner and no radio button selected.
            refreshForm();
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {
        // Creates every widget first and then lays them out in the form's BorderLayout: case
        // category on the west, operation details in the centre, and prior operations with
        // comments on the east.
        btnGrpCC = new ButtonGroup();
        pnlCaseCategory = new JPanel();
        jPanel1 = new JPanel();
        pnlCCRadioButtons = new JPanel();
        rbnCPB = new JRadioButton();
        rbnNonCPB = new JRadioButton();
        rbnThoracic = new JRadioButton();
        rbnOther = new JRadioButton();
        jSeparator1 = new JSeparator();
        pnlCaseCategoryBoolean = new JPanel();
        min_inv_surg = new JCheckBox();
        inter_card = new JCheckBox();
        pnlOperationDetail = new JPanel();
        lblDateOfSurgery = new JLabel();
        lblICUDischarge = new JLabel();
        lblSurgeon = new JLabel();
        date_of_surgery = new JFormattedTextField(dateFormatter);
        surgeon_name = new JComboBox();
        // The discharge field gets its own MaskFormatter with the same mask, so the two date
        // fields never share one formatter instance.
        icu_discharge = new JFormattedTextField(copyDateFormatter());
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        weight = new JTextField();
        height = new JTextField();
        jLabel3 = new JLabel();
        jLabel7 = new JLabel();
        jLabel8 = new JLabel();
        jLabel9 = new JLabel();
        jLabel10 = new JLabel();
        status_at_30_days = new JComboBox();
        cpb_time = new ColorSpinner();
        aox_time = new ColorSpinner();
        c_arrest_time = new ColorSpinner();
        ippv = new JTextField();
        pnlRightPanel = new JPanel();
        jPanel3 = new JPanel();
        lblNumberPriorOps = new JLabel();
        prior_oper_num = new ColorSpinner();
        lblPriorOperHospName = new JLabel();
        prior_oper_hosp_name = new JTextField();
        lblPriorHospDetail = new JLabel();
        prior_oper_hosp_detail = new JTextField();
        pnlComments = new JPanel();
        comment = new JEditorPane();

        setLayout( new BorderLayout() );

        pnlCaseCategory.setLayout( new BorderLayout() );

        // Font style 0 is Font.PLAIN; the same 10-point Dialog font is repeated on most widgets
        // below.
        pnlCaseCategory.setBorder( BorderFactory.createTitledBorder( null, "Case Category",
            TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font( "Dialog", 0, 10 )));
        pnlCaseCategory.setFont( new Font( "Dialog", 0, 10 ) );
        jPanel1.setLayout( new GridBagLayout() );

        pnlCCRadioButtons.setLayout( new BoxLayout( pnlCCRadioButtons, BoxLayout.Y_AXIS ) );

        // Each radio button joins the group before it is added to the panel, and each has its own
        // mnemonic letter.
        btnGrpCC.add( rbnCPB );
        rbnCPB.setFont( new Font( "Dialog", 0, 10 ) );
        rbnCPB.setMnemonic( 'c' );
        rbnCPB.setText( ResourceBundle.getBundle( "pl/jaldano/ecdbc/lang/ecdbc_lang" ).getString( "CPB" ));
        pnlCCRadioButtons.add( rbnCPB );

        btnGrpCC.add( rbnNonCPB );
        rbnNonCPB.setFont( new Font( "Dialog", 0, 10 ) );
        rbnNonCPB.setMnemonic( 'n' );
        rbnNonCPB.setText( ResourceBundle.getBundle( "pl/jaldano/ecdbc/lang/ecdbc_lang" ).getString( "non-CPB" ));
        pnlCCRadioButtons.add( rbnNonCPB );

        btnGrpCC.add( rbnThoracic );
        rbnThoracic.setFont( new Font( "Dialog", 0, 10 ) );
        rbnThoracic.setMnemonic( 't' );
        rbnThoracic.setText( ResourceBundle.getBundle( "pl/jaldano/ecdbc/lang/ecdbc_lang" ).getString( "Thoracic" ));
        pnlCCRadioButtons.add( rbnThoracic );

        btnGrpCC.add( rbnOther );
        rbnOther.setFont( new Font( "Dialog", 0, 10 ) );
        rbnOther.setMnemonic( 'o' );
        rbnOther.setText( ResourceBundle.getBundle( "pl/jaldano/ecdbc/lang/ecdbc_lang" ).getString( "Other" ));
        pnlCCRadioButtons.add( rbnOther );

        // With gridx and gridy left at RELATIVE, the radio panel takes the first cell, above the
        // separator at row 1 and the check boxes at row 2.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jPanel1.add( pnlCCRadioButtons, gridBagConstraints );

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel1.add( jSeparator1, gridBagConstraints );

        pnlCaseCategoryBoolean.setLayout( new BoxLayout( pnlCaseCategoryBoolean, BoxLayout.Y_AXIS ) );

        min_inv_surg.setFont( new Font( "Dialog", 0, 10 ) );
        min_inv_surg.setText( ResourceBundle.getBundle( "pl/jaldano/ecdbc/lang/ecdbc_lang" ).getString( "Minimally_Invasive_Surgery" ));
        pnlCaseCategoryBoolean.add( min_inv_surg );

        inter_card.setFont( new Font( "Dialog", 0, 10 ) );
        inter_card.setMnemonic( 'i' );
        inter_card.setText( ResourceBundle.getBundle( "pl/jaldano/ecdbc/lang/ecdbc_lang" ).getString( "Interventional_Cardiology" ));
        pnlCaseCategoryBoolean.add( inter_card );

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jPanel1.add( pnlCaseCategoryBoolean, gridBagConstraints );

        pnlCaseCategory.add( jPanel1, BorderLayout.CENTER );

        add( pnlCaseCategory, BorderLayout.WEST );

        pnlOperationDetail.setLayout( new GridBagLayout() );

        pnlOperationDetail.setBorder( BorderFactory.createTitledBorder( null, "Operation Details",
            TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font( "Dialog", 0, 10 )));
        pnlOperationDetail.setFont( new Font( "Dialog", 0, 10 ) );
        // Minimum and preferred size are both 330 by 320, so the centre panel does not shrink
        // below that when the form is packed.
        pnlOperationDetail.setMinimumSize( new Dimension( 330, 320 ) );
        pnlOperationDetail.setPreferredSize( new Dimension( 330, 320 ) );
        lblDateOfSurgery.setDisplayedMnemonic( 'd' );
        lblDateOfSurgery.setFont( new Font( "Dialog", 0, 10 ) );
        // Links the label to the date field, so pressing its mnemonic 'd' moves focus to the
        // field.
        lblDateOfSurgery.setLabelFor( date_of_surgery );
        lblDateOfSurgery.setText( ResourceBundle.getBundle( "pl/jaldano/ecdbc/lang/ecdbc_lang" ).getString( "Date_of_surgery" ));
        // In the details panel labels sit in column 0 and inputs in column 1, each with insets of
        // 2 pixels above and below and 4 pixels left and right.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 2, 4, 2, 4 );
        pnlOperationDetail.add( lblDateOfSurgery, gridBagConstraints );

        lblICUDischarge.setDisplayedMnemonic( 'i' );
        lblICUDischarge.setFont( new Font( "Dialog", 0, 10 ) );
        lblICUDischarge.setLabelFor( icu_discharge );
        lblICUDischarge.setText( ResourceBundle.getBundle( "pl/jaldano/ecdbc/lang/ecdbc_lang" ).getString( "ICU_Discharge" ));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 2, 4, 2, 4 );
        pnlOperationDetail.add( lblICUDischarge, gridBagConstraints );

        lblSurgeon.setDisplayedMnemonic( 's' );
        lblSurgeon.setFont( new Font( "Dialog", 0, 10 ) );
        lblSurgeon.setLabelFor( surgeon_name );
        lblSurgeon.setText( ResourceBundle.getBundle( "pl/jaldano/ecdbc/lang/ecdbc_lang" ).getString( "Surgeon" ));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 2, 4, 2, 4 );
        pnlOperationDetail.add( lblSurgeon, gridBagConstraints );

        date_of_surgery.setFont( new Font( "Dialog", 0, 10 ) );
        date_of_surgery.setPreferredSize( new Dimension( 250, 17 ) );
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 2, 4, 2, 4 );
        pnlOperationDetail.add( date_of_surgery, gridBagConstraints );

        surgeon_name.setFont( new Font( "Dialog", 0, 10 ) );
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 2, 4, 2, 4 );
        pnlOperationDetail.add( surgeon_name, gridBagConstraints );

        icu_discharge.setFont( new Font( "Dialog", 0, 10 ) );
        icu_discharge.setPreferredSize( new Dimension( 250, 17 ) );
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 2, 4, 2, 4 );
        pnlOperationDetail.add( icu_discharge, gridBagConstraints );

        jLabel1.setDisplayedMnemonic( 'w' );
        jLabel1.setFont( new Font( "Dialog", 0, 10 ) );
        jLabel1.setText( ResourceBundle.getBundle( "pl/jaldano/ecdbc/lang/ecdbc_lang" ).getString( "Weight" ));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 2, 4, 2, 4 );
        pnlOperationDetail.add( jLabel1, gridBagConstraints );

        jLabel2.setDisplayedMnemonic( 'h' );
        jLabel2.setFont( new Font( "Dialog", 0, 10 ) );
        jLabel2.setText( ResourceBundle.getBundle( "pl/jaldano/ecdbc/lang/ecdbc_lang" ).getString( "Height" ));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 2, 4, 2, 4 );
        pnlOperationDetail.add( jLabel2, gridBagConstraints );

        weight.setFont( new Font( "Dialog", 0, 10 ) );
        weight.setPreferredSize( new Dimension( 250, 17 ) );
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 2, 4, 2, 4 );
        pnlOperationDetail.add( weight, gridBagConstraints );

        height.setFont( new Font( "Dialog", 0, 10 ) );
        height.setPreferredSize( new Dimension( 250, 17 ) );
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 2, 4, 2, 4 );
        pnlOperationDetail.add( height, gridBagConstraints );

        jLabel3.setFont( new Font( "Dialog", 0, 10 ) );
        jLabel3.setText( ResourceBundle.getBundle( "pl/jaldano/ecdbc/lang/ecdbc_lang" ).getString( "Status_at_30_days" ));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 2, 4, 2, 4 );
        pnlOperationDetail.add( jLabel3, gridBagConstraints );

        jLabel7.setFont( new Font( "Dialog", 0, 10 ) );
        jLabel7.setText( ResourceBundle.getBundle( "pl/jaldano/ecdbc/lang/ecdbc_lang" ).getString( "CPB_Time_(minutes)" ));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // The timing rows use gridy 10 to 13 while the rows above stop at 5; GridBagLayout gives
        // empty rows no height, so rows 6 to 9 leave no visible gap.
        gridBagConstraints.gridy = 10;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 2, 4, 2, 4 );
        pnlOperationDetail.add( jLabel7, gridBagConstraints );

        jLabel8.setFont( new Font( "Dialog", 0, 10 ) );
        jLabel8.setText( ResourceBundle.getBundle( "pl/jaldano/ecdbc/lang/ecdbc_lang" ).getString( "IPPV_(hours)" ));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 13;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 2, 4, 2, 4 );
        pnlOperationDetail.add( jLabel8, gridBagConstraints );

        jLabel9.setFont( new Font( "Dialog", 0, 10 ) );
        jLabel9.setText( ResourceBundle.getBundle( "pl/jaldano/ecdbc/lang/ecdbc_lang" ).getString( "AoX_Time_(minutes)" ));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 11;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 2, 4, 2, 4 );
        pnlOperationDetail.add( jLabel9, gridBagConstraints );

        jLabel10.setFont( new Font( "Dialog", 0, 10 ) );
        jLabel10.setText( ResourceBundle.getBundle( "pl/jaldano/ecdbc/lang/ecdbc_lang" ).getString( "Circulatory_arrest_time_(minutes)" ));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 2, 4, 2, 4 );
        pnlOperationDetail.add( jLabel10, gridBagConstraints );

        status_at_30_days.setFont( new Font( "Dialog", 0, 10 ) );
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 2, 4, 2, 4 );
        pnlOperationDetail.add( status_at_30_days, gridBagConstraints );

        // Start value 0, minimum 0, no maximum and step 1, so the spinner cannot go negative.
        cpb_time.setModel( new SpinnerNumberModel( new Integer( 0 ), new Integer( 0 ), null, new Integer( 1 ) ) );
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 2, 4, 2, 4 );
        pnlOperationDetail.add( cpb_time, gridBagConstraints );

        aox_time.setModel( new SpinnerNumberModel( new Integer( 0 ), new Integer( 0 ), null, new Integer( 1 ) ) );
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 11;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 2, 4, 2, 4 );
        pnlOperationDetail.add( aox_time, gridBagConstraints );

        c_arrest_time.setModel( new SpinnerNumberModel( new Integer( 0 ), new Integer( 0 ), null, new Integer( 1 ) ) );
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 2, 4, 2, 4 );
        pnlOperationDetail.add( c_arrest_time, gridBagConstraints );

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 13;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 2, 4, 2, 4 );
        pnlOperationDetail.add( ippv, gridBagConstraints );

        add( pnlOperationDetail, BorderLayout.CENTER );

        pnlRightPanel.setLayout( new BorderLayout() );

        jPanel3.setLayout( new GridBagLayout() );

        jPanel3.setBorder( BorderFactory.createTitledBorder( "Prior operations" ) );
        lblNumberPriorOps.setFont( new Font( "Dialog", 0, 10 ) );
        lblNumberPriorOps.setText( ResourceBundle.getBundle( "pl/jaldano/ecdbc/lang/ecdbc_lang" ).getString( "Number_of_prior_operations" ));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 2, 4, 2, 4 );
        jPanel3.add( lblNumberPriorOps, gridBagConstraints );

        // Same unbounded non-negative Integer model as the timing spinners, fixed at 40 by 20
        // pixels.
        prior_oper_num.setModel( new SpinnerNumberModel( new Integer( 0 ), new Integer( 0 ), null, new Integer( 1 ) ) );
        prior_oper_num.setMinimumSize( new Dimension( 40, 20 ) );
        prior_oper_num.setPreferredSize( new Dimension( 40, 20 ) );
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets( 2, 4, 2, 4 );
        jPanel3.add( prior_oper_num, gridBagConstraints );

        lblPriorOperHospName.setFont( new Font( "Dialog", 0, 10 ) );
        lblPriorOperHospName.setText( ResourceBundle.getBundle( "pl/jaldano/ecdbc/lang/ecdbc_lang" ).getString( "Prior_oper._hospital_name" ));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        // The hospital name and detail rows span both columns beneath the count row, so the text
        // fields take the panel's full width.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel3.add( lblPriorOperHospName, gridBagConstraints );

        prior_oper_hosp_name.setFont( new Font( "Dialog", 0, 10 ) );
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel3.add( prior_oper_hosp_name, gridBagConstraints );

        lblPriorHospDetail.setFont( new Font( "Dialog", 0, 10 ) );
        lblPriorHospDetail.setText( ResourceBundle.getBundle( "pl/jaldano/ecdbc/lang/ecdbc_lang" ).getString( "Prior_oper._hospital_detail" ));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel3.add( lblPriorHospDetail, gridBagConstraints );

        prior_oper_hosp_detail.setFont( new Font( "Dialog", 0, 10 ) );
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel3.add( prior_oper_hosp_detail, gridBagConstraints );

        pnlRightPanel.add( jPanel3, BorderLayout.CENTER );

        pnlComments.setBorder( BorderFactory.createTitledBorder( "Comments" ) );
        // The comments panel keeps JPanel's default FlowLayout, so the editor stays at its
        // preferred 200 by 120 instead of stretching.
        comment.setPreferredSize( new Dimension( 200, 120 ) );
        pnlComments.add( comment );

        pnlRightPanel.add( pnlComments, BorderLayout.SOUTH );

        add( pnlRightPanel, BorderLayout.EAST );

    }

    /**
     * Builds a fresh MaskFormatter from dateFormatter's mask, for example another "####-##-##"
     * formatter; it returns null when there is nothing to copy or the mask is rejected.
     */
    private MaskFormatter copyDateFormatter()
    {
        if (dateFormatter == null)
        {
            return null;
        }
        try
        {
            return new MaskFormatter(dateFormatter.getMask());
        }
        catch ( ParseException e )
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lists every status name from the dictionary table in alphabetical order; a SQLException
     * propagates to the constructor.
     */
    private DBComboBoxModel getStatus_at_30_daysModel() throws SQLException
    {
        String sql = "select status_at_30_days_name from dict_status_at_30_days"
                + " order by status_at_30_days_name";
        return new DBComboBoxModel(sql);
    }

    /**
     * Lists only staff whose role name is exactly 'Surgeon'. The display name is the last name, a
     * space and the first name, joined with SQL's || concatenation and sorted by that name, and
     * staff_code is selected as a second column.
     */
    private DBComboBoxModel getSurgeon_nameModel() throws SQLException
    {
        String sql = "select last_name || ' ' || first_name as name, staff_code"
                + " from staff where staff_role_name = 'Surgeon' order by name";
        return new DBComboBoxModel(sql);
    }

    /**
     * Copies every widget into operationModel without checking it. saveData calls this only after
     * its checks pass, because the Double and Integer constructors below throw
     * NumberFormatException on text they cannot read.
     */
    private void refreshModel()
    {
        // Stays null when no button is selected. The four strings match those refreshForm compares
        // against, so a category round-trips to the same button.
        String casecategoryName = null;
        if (rbnCPB.isSelected())
        {
            casecategoryName = "CPB";
        }
        else if (rbnNonCPB.isSelected())
        {
            casecategoryName = "non-CPB";
        }
        else if (rbnThoracic.isSelected())
        {
            casecategoryName = "Thoracic";
        }
        else if (rbnOther.isSelected())
        {
            casecategoryName = "Other";
        }

        operationModel.setCasecategoryName(casecategoryName);
        operationModel.setMinInvSurg(min_inv_surg.isSelected());
        operationModel.setIntervCard(inter_card.isSelected());

        if (date_of_surgery.getText().equals(""))
        {
            operationModel.setDateOfSurgery(null);
        }
        else
        {
            // parse with a ParsePosition returns null instead of throwing when the text does not
            // match dateFormat, so unreadable text reaches the model as a null date.
            operationModel.setDateOfSurgery(dateFormat.parse(date_of_surgery.getText(),
                    new ParsePosition(0)));
        }

        if (icu_discharge.getText().equals(""))
        {
            operationModel.setIcuDischarge(null);
        }
        else
        {
            operationModel.setIcuDischarge(dateFormat.parse(icu_discharge.getText(),
                    new ParsePosition(0)));
        }

        // The surgeon and status values come from the combo models' getValue, not from the text
        // shown in the box.
        operationModel.setSurgeonCode(((DBComboBoxModel) surgeon_name.getModel()).getValue());
        operationModel.setStatusAt30Days(((DBComboBoxModel) status_at_30_days.getModel()).getValue());

        if (!weight.getText().equals(""))
        {
            // Commas become dots and are written back into the field, so "72,5" is stored as 72.5
            // and the field afterwards shows "72.5".
            weight.setText(weight.getText().replace(',', '.'));
            operationModel.setWeight(new Double(weight.getText()));
        }
        else
        {
            operationModel.setWeight(null);
        }

        if (!height.getText().equals(""))
        {
            // Height must be a whole number: "175" becomes 175, while "175.5" would throw here,
            // which saveData's check prevents.
            operationModel.setHeight(new Integer(height.getText()));
        }
        else
        {
            operationModel.setHeight(null);
        }

        // The Integer casts hold because every spinner model built in initComponents holds Integer
        // values.
        operationModel.setPriorOperNum((Integer) prior_oper_num.getValue());
        operationModel.setCpbTime((Integer) cpb_time.getValue());

        if (!ippv.getText().equals(""))
        {
            // Blank IPPV is stored as null; otherwise the value is already known to lie between 0
            // and 35040 from saveData.
            operationModel.setIppv(new Integer(ippv.getText()));
        }
        else
        {
            operationModel.setIppv(null);
        }

        operationModel.setAoxTime((Integer) aox_time.getValue());
        operationModel.setCArrestTime((Integer) c_arrest_time.getValue());
        // Hospital name, detail and comment are stored as typed, including empty strings.
        operationModel.setPriorOperHospName(prior_oper_hosp_name.getText());
        operationModel.setPriorOperHospDetail(prior_oper_hosp_detail.getText());
        operationModel.setComment(comment.getText());
    }

    /**
     * Does the reverse of refreshModel, loading each widget from operationModel. The case category
     * name must be non-null because equals is called on it, and a name other than the four known
     * ones leaves every button unselected.
     */
    private void refreshForm()
    {
        rbnCPB.setSelected(false);
        rbnNonCPB.setSelected(false);
        rbnThoracic.setSelected(false);
        rbnOther.setSelected(false);

        if (operationModel.getCasecategoryName().equals("CPB"))
        {
            rbnCPB.setSelected(true);
        }
        else if (operationModel.getCasecategoryName().equals("non-CPB"))
        {
            rbnNonCPB.setSelected(true);
        }
        else if (operationModel.getCasecategoryName().equals("Thoracic"))
        {
            rbnThoracic.setSelected(true);
        }
        else if (operationModel.getCasecategoryName().equals("Other"))
        {
            rbnOther.setSelected(true);
        }

        // Check boxes take the model's boolean flags directly.
        min_inv_surg.setSelected(operationModel.isMinInvSurg());
        inter_card.setSelected(operationModel.isIntervCard());
        // The stored Date objects are handed to the fields as values, so each field's formatter
        // renders them.
        date_of_surgery.setValue(operationModel.getDateOfSurgery());
        icu_discharge.setValue(operationModel.getIcuDischarge());
        ((DBComboBoxModel) surgeon_name.getModel()).setValue(operationModel.getSurgeonCode());
        ((DBComboBoxModel) status_at_30_days.getModel()).setValue(operationModel.getStatusAt30Days());

        // A null number clears the text field, so an optional weight, height or IPPV shows as
        // blank rather than as 0.
        if (operationModel.getWeight() != null)
        {
            weight.setText(operationModel.getWeight().toString());
        }
        else
        {
            weight.setText(null);
        }

        if (operationModel.getHeight() != null)
        {
            height.setText(operationModel.getHeight().toString());
        }
        else
        {
            height.setText(null);
        }

        // Spinners cannot show a blank, so a null count or time is shown as 0; saving again then
        // stores 0 where there was null.
        if (operationModel.getPriorOperNum() != null)
        {
            prior_oper_num.setValue(operationModel.getPriorOperNum());
        }
        else
        {
            prior_oper_num.setValue(new Integer(0));
        }

        prior_oper_hosp_name.setText(operationModel.getPriorOperHospName());
        prior_oper_hosp_detail.setText(operationModel.getPriorOperHospDetail());

        if (operationModel.getCpbTime() != null)
        {
            cpb_time.setValue(operationModel.getCpbTime());
        }
        else
        {
            cpb_time.setValue(new Integer(0));
        }

        if (operationModel.getIppv() != null)
        {
            ippv.setText(operationModel.getIppv().toString());
        }
        else
        {
            ippv.setText(null);
        }

        if (operationModel.getAoxTime() != null)
        {
            aox_time.setValue(operationModel.getAoxTime());
        }
        else
        {
            aox_time.setValue(new Integer(0));
        }

        if (operationModel.getCArrestTime() != null)
        {
            c_arrest_time.setValue(operationModel.getCArrestTime());
        }
        else
        {
            c_arrest_time.setValue(new Integer(0));
        }

        // The comment text is loaded last, as stored, into the editor pane.
        comment.setText(operationModel.getComment());
    }

    /**
     * Validates each field in turn, clearing its highlight first so marks from an earlier attempt
     * disappear, and keeps checking after a failure so every bad field is marked in one pass. It
     * returns true only when all checks pass and the store call succeeds.
     */
    @Override
    public boolean saveData(FieldHighLighter fieldHighLighter)
    {
        boolean success = true;

        // CasecategoryName
        fieldHighLighter.unHighLight(pnlCCRadioButtons);
        fieldHighLighter.unHighLight(rbnCPB);
        fieldHighLighter.unHighLight(rbnNonCPB);
        fieldHighLighter.unHighLight(rbnOther);
        fieldHighLighter.unHighLight(rbnThoracic);
        // A case category is required: when none of the four buttons is selected, the panel and
        // every button are highlighted.
        if (!rbnCPB.isSelected()
                && !rbnNonCPB.isSelected()
                & !rbnOther.isSelected()
                & !rbnThoracic.isSelected())
        {
            fieldHighLighter.highLight(pnlCCRadioButtons);
            fieldHighLighter.highLight(rbnCPB);
            fieldHighLighter.highLight(rbnNonCPB);
            fieldHighLighter.highLight(rbnOther);
            fieldHighLighter.highLight(rbnThoracic);
            success = false;
        }

        // Parsed once and reused by the discharge check below, which needs it for the date order
        // comparison.
        Date dateOfSurgery = dateFormat.parse(date_of_surgery.getText(), new ParsePosition(0));

        // dateOfSurgery
        fieldHighLighter.unHighLight(date_of_surgery);
        // An untouched masked field reads as spaces around the dashes and is marked as missing
        // without a message. Partly filled or impossible dates, such as a month of 13, fail the
        // strict parse and get the invalid_date message.
        if (date_of_surgery.getText().equals("    -  -  "))
        {
            fieldHighLighter.highLight(date_of_surgery);
            success = false;
        }
        else if (dateOfSurgery == null)
        {
            fieldHighLighter.highLight(date_of_surgery,
                    ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("invalid_date"));
            success = false;
        }

        // surgeon
        fieldHighLighter.unHighLight(surgeon_name);
        // Index -1 means no surgeon is selected, and a surgeon is required.
        if (surgeon_name.getSelectedIndex() == -1)
        {
            fieldHighLighter.highLight(surgeon_name);
            success = false;
        }

        // weight
        fieldHighLighter.unHighLight(weight);
        // Weight is required. A comma is accepted as the decimal point, so "72,5" passes, matching
        // the conversion refreshModel applies later.
        if (weight.getText().equals(""))
        {
            fieldHighLighter.highLight(weight);
            success = false;
        }
        else
        {
            try
            {
                Double.parseDouble(weight.getText().replace(',', '.'));
            }
            catch ( NumberFormatException e )
            {
                fieldHighLighter.highLight(weight,
                        ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("invalid_number"));
                success = false;
            }
        }


        // height
        fieldHighLighter.unHighLight(height);
        // Height is optional but must be a whole number: "175" passes, while "175.5" or "1,75" are
        // marked invalid.
        if (!height.getText().equals(""))
        {
            try
            {
                Integer.parseInt(height.getText());
            }
            catch ( NumberFormatException e )
            {
                fieldHighLighter.highLight(height,
                        ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("invalid_number"));
                success = false;
            }
        }

        // ippv
        fieldHighLighter.unHighLight(ippv);
        if (!ippv.getText().equals(""))
        {
            try
            {
                int ippvValue = Integer.parseInt(ippv.getText());
                // IPPV must be a whole number from 0 to 8760 * 4 = 35040: "-1" and "35041" fail,
                // while "0" and "35040" pass. Throwing NumberFormatException sends a range failure
                // into the same catch block as unreadable text.
                if (ippvValue < 0 || ippvValue > 8760 * 4)
                {
                    throw new NumberFormatException();
                }
            }
            catch ( NumberFormatException e )
            {
                fieldHighLighter.highLight(ippv,
                        ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("invalid_number"));
                success = false;
            }
        }

        // status at 30 days
        fieldHighLighter.unHighLight(status_at_30_days);
        // A status at 30 days is required; index -1 means nothing is chosen.
        if (status_at_30_days.getSelectedIndex() == -1)
        {
            fieldHighLighter.highLight(status_at_30_days);
            success = false;
        }

        // ICU discharge
        Date icuDischarge = dateFormat.parse(icu_discharge.getText(), new ParsePosition(0));
        fieldHighLighter.unHighLight(icu_discharge);
        // The discharge date is optional, so a blank mask skips every check. A filled date must
        // parse and must not be earlier than the surgery date. before is strict, so the same day
        // passes and one day earlier is flagged. Without a valid surgery date the order check is
        // skipped.
        if (!icu_discharge.getText().equals("    -  -  "))
        {
            if (icuDischarge == null)
            {
                fieldHighLighter.highLight(icu_discharge,
                        ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang").getString("invalid_date"));
                success = false;
            }
            else if (dateOfSurgery != null)
            {
                if (icuDischarge.before(dateOfSurgery))
                {
                    fieldHighLighter.highLight(icu_discharge,
                            ResourceBundle
                                    .getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang")
                                    .getString("must_not_be_prior_to_date_of_surgery"));
                    success = false;
                }
            }
        }

        // cpbTime
        fieldHighLighter.unHighLight(cpb_time.getEditor());
        // Only when CPB is the category must the CPB time be at least 1, so 0 fails with CPB and
        // passes with any other category; the spinner's editor is highlighted rather than the
        // spinner itself.
        if (rbnCPB.isSelected() && ((Integer) cpb_time.getValue()).intValue() < 1)
        {
            fieldHighLighter.highLight(cpb_time.getEditor(),
                    ResourceBundle
                            .getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang")
                            .getString("must_be_greater_than_0_if_case_category_CPB_is_selected"));
            success = false;
        }

        // save data
        if (success)
        {
            // refreshModel runs only after every check has passed, so the weight, height and IPPV
            // conversions get text already checked above.
            refreshModel();
            try
            {
                operationModel.store();
            }
            catch ( SQLException e )
            {
                success = false;
                // A database failure is reported as a non-critical error carrying the exception's
                // message, and the result turns false so the caller can tell the save did not
                // happen.
                EcdbcMsg.nonCriticalError("OEF_sD_642", e.getMessage());
            }
        }

        return (success);
    }

}
