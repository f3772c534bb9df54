/*
 * Shows one operation as a printable HTML form filled from the form.html template with JDynamiTe,
 * or shows an empty form to fill by hand. Labels come from the language resource bundle, and every
 * chk_ placeholder starts as "( )". setVariables then reads the operation, its patient and its
 * factors from the database and fills the fields, marks and repeated lists. The parsed HTML is
 * shown in an editor pane and printed as one page scaled to the paper width. The window's size and
 * position are kept in user preferences between runs.
 */
package pl.jaldano.ecdbc.print;

import cb.jdynamite.JDynamiTe;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import pl.jaldano.ecdbc.EcdbcDataSource;

public class PrintOperation extends JFrame implements Printable {
    /**
     * Preferences are kept under this class's package node, so the stored window geometry is per
     * user and survives restarts.
     */
    private Preferences preferences = Preferences.userNodeForPackage(this.getClass());
    private ResourceBundle resource = ResourceBundle.getBundle("pl/jaldano/ecdbc/lang/ecdbc_lang");

    /**
     * Each lbl_ key maps to the resource of the same name without the prefix, e.g. lbl_name reads
     * resource key name; a missing resource throws MissingResourceException.
     */
    void setLabels(JDynamiTe dynamite) {
        Enumeration keys = dynamite.getVariableKeys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            if (key.startsWith("lbl_")) {
                String resourceKey = key.substring(4);
                dynamite.setVariable(key, resource.getString(resourceKey));
            }
        }
    }

    /**
     * Only the current row of rs is read, so the caller must have moved it onto a row first.
     */
    void setFields(JDynamiTe dynamite, ResultSet rs) throws SQLException {
        Enumeration keys = dynamite.getVariableKeys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            if (key.startsWith("fld_")) {
                String field = key.substring(4);
                String val = rs.getString(field);
                // A null column leaves the placeholder unset.
                if (val != null)
                    dynamite.setVariable(key, val);
            }
            else if (key.startsWith("fldt_")) { // translation, use resource bundle
                String field = key.substring(5);
                String val = rs.getString(field);
                // The column value itself is the resource key, so the printed text is its
                // translation.
                if (val != null)
                    dynamite.setVariable(key, resource.getString(val));
            }
            else if (key.startsWith("chk_fld_")) {
                // The key part after chk_fld_ must be column.value, e.g. chk_fld_sex.M gives
                // column sex and value M; without a dot, ary[1] throws.
                String[] ary = key.substring(8).split("\\.");
                String field = ary[0];
                String value = ary[1];
                // A null column marks the Unknown option; otherwise the mark goes to the option
                // whose value equals the column. Unmatched keys keep the ( ) set earlier by
                // setCheckmarks.
                if (rs.getString(field) == null && "Unknown".equals(value))
                    dynamite.setVariable(key, "(*)");
                else if (value.equals(rs.getString(field)))
                    dynamite.setVariable(key, "(*)");
            }
        }
    }

    /**
     * chk_fld_ keys also start with chk_, so this must run before setFields, which overwrites the
     * matching ones with (*).
     */
    void setCheckmarks(JDynamiTe dynamite) {
        Enumeration keys = dynamite.getVariableKeys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            if (key.startsWith("chk_")) {
                String categoryName = key.substring(4);
                dynamite.setVariable(key, "( )");
            }
        }
    }

    /**
     * Gets a connection and closes it when done. Runs four queries in turn on one statement
     * variable: the operation with its admission, patient and case category; the primary
     * operation's priority-1 factor; the patient's factors; and this operation's factors. If the
     * operation is not found, only labels and marks are filled.
     */
    void setVariables(JDynamiTe dynamite, String hospital_code, int operation_no) throws SQLException {
        Connection conn = EcdbcDataSource.getInstance().getConnection();

        try {
            // The same hospital code is bound for all three tables, so rows from other hospitals
            // with the same numbers are not joined.
            String query = "select * from operation o, admission a, patient p, dict_casecategory dc " +
                          "where o.admission_no = a.admission_no and a.patient_no = p.patient_no and " +
                          "o.casecategory_name = dc.casecategory_name and " +
                          "o.operation_no = ? and o.hospital_code = ?" +
                          " and a.hospital_code = ?" +
                          " and p.hospital_code = ?";
            PreparedStatement stat = conn.prepareStatement(query);

            try {
                stat.setInt(1, operation_no);
                stat.setString(2, hospital_code);
                stat.setString(3, hospital_code);
                stat.setString(4, hospital_code);
                ResultSet rs = stat.executeQuery();
                if (rs.next()) {
                    setFields(dynamite, rs);
                    int patient_no = rs.getInt("patient_no");
                    // rs.getInt returns 0 for a SQL NULL, so an operation with no primary
                    // operation looks up operation 0.
                    int pri_operation_no = rs.getInt("pri_operation_no");
                    String outcomeAssignedTo = "";
                    query = "select date_of_surgery, factor_name from operation o, operation_factor oof, factor f " +
                            "where o.operation_no = oof.operation_no and " +
                            "oof.factor_code = f.factor_code and " +
                            "o.operation_no = ? and o.hospital_code = ?" +
                            " and oof.priority = 1";
                    // The previous statement is closed before a new one is prepared, which also
                    // closes its result set.
                    stat.close();
                    stat = conn.prepareStatement(query);
                    stat.setInt(1, pri_operation_no);
                    stat.setString(2, hospital_code);
                    rs = stat.executeQuery();
                    // Builds text such as the surgery date, a comma and the factor name; it stays
                    // empty when the lookup finds no row.
                    if (rs.next()) {
                        outcomeAssignedTo += rs.getString("date_of_surgery") + ", " + rs.getString("factor_name");
                    }
                    dynamite.setVariable("val_outcome", outcomeAssignedTo);
                    query = "select * from patient_factor pf, factor f where pf.factor_code = f.factor_code and pf.hospital_code = ?" +
                            " and pf.patient_no = ?" +
                            " order by factor_name" ;
                    stat.close();
                    stat = conn.prepareStatement(query);
                    stat.setString(1, hospital_code);
                    stat.setInt(2, patient_no);
                    rs = stat.executeQuery();
                    while (rs.next()) {
                        String  factor_class_name = rs.getString("factor_class_name");
                        String factor_name = rs.getString("factor_name");
                        // Each matching row sets the value and then parses the repeated block,
                        // adding one list entry; factors of other classes are skipped.
                        if ("diagnosis".equals(factor_class_name)) {
                            dynamite.setVariable("val_diagnose", factor_name);
                            dynamite.parseDynElem("rep_diagnoses");
                        }
                        else if ("nca".equals(factor_class_name)) {
                            dynamite.setVariable("val_nca", factor_name);
                            dynamite.parseDynElem("rep_ncas");
                        }
                    }
                    query = "select * from operation_factor pf, factor f where pf.factor_code = f.factor_code and pf.hospital_code = ?" +
                            " and pf.operation_no = ?" +
                            " order by factor_name" ;
                    stat.close();
                    stat = conn.prepareStatement(query);
                    stat.setString(1, hospital_code);
                    stat.setInt(2, operation_no);
                    rs = stat.executeQuery();
                    while (rs.next()) {
                        String  factor_class_name = rs.getString("factor_class_name");
                        String factor_name = rs.getString("factor_name");
                        // Procedure, gprf and complication factors go to their own repeated lists
                        // in the same way.
                        if ("procedure".equals(factor_class_name)) {
                            dynamite.setVariable("val_procedure", factor_name);
                            dynamite.parseDynElem("rep_procedures");
                        }
                        else if ("gprf".equals(factor_class_name)) {
                            dynamite.setVariable("val_gprf", factor_name);
                            dynamite.parseDynElem("rep_gprfs");
                        }
                        else if ("complication".equals(factor_class_name)) {
                            dynamite.setVariable("val_complication", factor_name);
                            dynamite.parseDynElem("rep_complications");
                        }
                    }
                }
            }
            finally {
                // Closes whichever statement is current, including after an exception.
                stat.close();
            }
        }
        finally {
            conn.close();
        }
    }

    /**
     * Defaults of 400 by 600 at (100, 100) apply until storeDimensions has saved a geometry.
     */
    void restoreDimensions() {
    setSize(
        preferences.getInt("printframe_width", 400),
        preferences.getInt("printframe_height", 600));
    setLocation(
        preferences.getInt("printframe_x", 100),
        preferences.getInt("printframe_y", 100));
    }

    void storeDimensions() {
    preferences.putInt("printframe_width", (int)getSize().getWidth());
    preferences.putInt("printframe_height", (int)getSize().getHeight());
    preferences.putInt("printframe_x", getX());
    preferences.putInt("printframe_y", getY());
    }

    /** Creates new form PrintOperation */
    public PrintOperation(String hospital_code, int operation_no) throws IOException, SQLException {
        // Order matters: labels and ( ) marks are set before setVariables so database values can
        // overwrite them, and parse runs only once all variables and repeated blocks are in place.
        initComponents();
        JDynamiTe dynamite = new JDynamiTe();
        dynamite.setInput(this.getClass().getResourceAsStream("/pl/jaldano/ecdbc/print/form.html"));
        setLabels(dynamite);
        setCheckmarks(dynamite);
        setVariables(dynamite, hospital_code, operation_no);
        dynamite.parse();
        StyleSheet styleSheet = ((HTMLEditorKit)jEditorPane1.getEditorKit()).getStyleSheet();
        // The filled form uses 8pt text, smaller than the 10pt of the blank form.
        styleSheet.addRule("Body { font-size: 8pt; }");
        jEditorPane1.setText(dynamite.toString());
        // Runs after pack in initComponents, so the saved geometry replaces the packed size.
        restoreDimensions();
    }

    /**
     * Builds the blank form: no database access, and each list gets one empty entry.
     */
    public PrintOperation() throws IOException {
        initComponents();
        JDynamiTe dynamite = new JDynamiTe();
        dynamite.setInput(this.getClass().getResourceAsStream("/pl/jaldano/ecdbc/print/form.html"));
        setLabels(dynamite);
        setCheckmarks(dynamite);
        // Two line breaks leave writing space in each blank entry and in the comment field.
        String emptySpace = "<br></br><br></br>";
        String []items = {"diagnose", "nca", "complication", "procedure", "gprf"};
        // Names are built as rep_ + item + s, e.g. diagnose gives rep_diagnoses, matching the
        // block names setVariables uses.
        for (int i = 0; i < items.length; i++) {
            dynamite.setVariable("val_" + items[i], emptySpace);
            dynamite.parseDynElem("rep_" + items[i] + "s");
        }
        dynamite.setVariable("fld_comment", emptySpace);
        dynamite.parse();
        StyleSheet styleSheet = ((HTMLEditorKit)jEditorPane1.getEditorKit()).getStyleSheet();
        styleSheet.addRule("Body { font-size: 10pt; }");
        jEditorPane1.setText(dynamite.toString());
        restoreDimensions();
    }

    public void print() {
        try {
            final PrinterJob printJob = PrinterJob.getPrinterJob();
            printJob.setPrintable(this);
            // printDialog returns false when the user cancels, and then nothing is printed.
            if (printJob.printDialog()) {
                printJob.print();
            }
        }
        catch (PrinterException e) {
            // PrinterException is checked, so it is rethrown unchecked for the button handler.
            throw new RuntimeException(e);
        }
    }

    public int print(Graphics g, PageFormat pf, int pageIndex) {
        // Only page index 0 exists, so the whole form goes on a single page.
        if( pageIndex > 0 ) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g2 = (Graphics2D)g;
        Dimension d = jEditorPane1.getSize();
        double panelWidth = d.width;
        double panelHeight = d.height;
        double pageHeight = pf.getImageableHeight();
        double pageWidth = pf.getImageableWidth();
        // scale the editor pane to fit the page width
        double scale = pageWidth / panelWidth;
        // Translating before scaling keeps the imageable origin in page units; e.g. an imageable
        // width of 468 and a pane 600 wide give a scale of 0.78.
        g2.translate(pf.getImageableX(), pf.getImageableY());
        g2.scale(scale, scale);
        jEditorPane1.paint(g2);
        return PAGE_EXISTS;
    }

  /** This method is called from within the constructor to
     * initialize the form. */

  // <editor-fold defaultstate="collapsed" desc="Generated Code//GEN-BEGIN:initComponents ">//GEN-BEGIN:initComponents
  private void initComponents() {
    jToolBar1 = new javax.swing.JToolBar();
    printButton = new javax.swing.JButton();
    jButton2 = new javax.swing.JButton();
    jScrollPane1 = new javax.swing.JScrollPane();
    jEditorPane1 = new javax.swing.JEditorPane();
    // Closing disposes only this frame; the listener below saves its geometry first.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        formWindowClosing(evt);
      }
    });

    jToolBar1.setFloatable(false);
    printButton.setText("Print");
    printButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        printButtonActionPerformed(evt);
      }
    });

    jToolBar1.add(printButton);

    jButton2.setText("Save");
    // The Save button is shown but disabled and has no action attached.
    jButton2.setEnabled(false);
    jToolBar1.add(jButton2);

    getContentPane().add(jToolBar1, java.awt.BorderLayout.NORTH);

    jEditorPane1.setEditable(false);
    jEditorPane1.setContentType("text/html");
    jScrollPane1.setViewportView(jEditorPane1);

    getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

    pack();
  }
  // </editor-fold>//GEN-END:initComponents

    private void printButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_printButtonActionPerformed
    print();
    }//GEN-LAST:event_printButtonActionPerformed

    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
    storeDimensions();
    }//GEN-LAST:event_formWindowClosing


  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JToolBar jToolBar1;
  private JButton printButton;
  private JButton jButton2;
  private JEditorPane jEditorPane1;
  private JScrollPane jScrollPane1;
  // End of variables declaration//GEN-END:variables

}
